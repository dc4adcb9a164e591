/**
 * STAND-IN for the forum view of the outside ranking client (RankManager.forum). The stand-in has
 * no forum to show.
 */
public final class RankForum {
	/** True while the player reads the forum; the stand-in never shows it. */
	boolean isInForumBBS() {
		return false;
	}
}
