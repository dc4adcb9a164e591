import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the outside ranking client. Skeleton; to be written.
 */
public final class RankManager {
	static int mainPage = 0;
	static int RANK_BOARD = 1;
	static int STATUS_LOGOUT = 2;
	boolean received;
	boolean loaded;
	boolean loggedIn;
	long requestTime;
	long timeout;
	long lastTime;
	RankClient client = new RankClient();
	RankForum forum = new RankForum();
	String response;
	String[][] entries;
	int status;
	int resultCode;

	RankManager(MIDlet m, Display d, MainCanvas c, int leftKey, int rightKey, int w, int h, int a, int b) {}
	void open(int page) {}
	void submit(int what) {}
}
