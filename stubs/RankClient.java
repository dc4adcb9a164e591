/**
 * STAND-IN for the network part of the outside ranking client (RankManager.client). Its server
 * always refuses.
 */
public final class RankClient {
	/**
	 * Asks for ranking list type and tells listener when the answer is in. The server refuses, so
	 * the listener finishes loading with the answer "null" and no entries.
	 */
	void getRankData(int type, RankManager listener) {
		listener.response = "null";
		listener.entries = null;
		listener.received = true;
		listener.loaded = true;
	}
}
