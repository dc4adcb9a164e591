/** STAND-IN skeleton. */
public final class RankForum {
	boolean isInForumBBS() { return false; }
}
