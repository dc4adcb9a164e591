/** STAND-IN skeleton. */
public final class RankClient {
	void getRankData(int type, RankManager listener) {}
}
