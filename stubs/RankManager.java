import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the outside ranking and score upload client. The client itself cannot be had, so
 * this class does only what the game calls, and its server always refuses: the rank page does
 * not open, a download finishes with no entries and an upload never logs in, so the game's
 * upload page times out.
 */
public final class RankManager {
	/** Pages open() can show, and what submit() can upload. */
	static final int mainPage = 0;
	static final int RANK_BOARD = 1;
	/** status when the player left during the log-in. */
	static final int STATUS_LOGOUT = 2;
	/** Set when a download has been answered; loaded once its data is ready to be read. */
	boolean received;
	boolean loaded;
	/** Set when an upload has logged in; status and resultCode then tell how it went. */
	boolean loggedIn;
	/** When the last download was asked for, and how long the game waits for an answer (ms). */
	long requestTime;
	long timeout = 10000L;
	/** When the last upload started. */
	long lastTime;
	RankClient client = new RankClient();
	RankForum forum = new RankForum();
	/** The downloaded ranking as "score|nick|..#" rows, or a text ending in "null" for none. */
	String response;
	String[][] entries;
	int status = STATUS_LOGOUT;
	int resultCode;

	/** The arguments given to the client. */
	MIDlet midlet;
	Display display;
	MainCanvas canvas;
	int leftKey;
	int rightKey;
	int width;
	int height;
	int gameId;
	int channelId;

	/**
	 * Stores the game's MIDlet, display and canvas, the raw codes of its two soft keys, the size
	 * of the client's pages, and the two numbers the game names itself with to the server.
	 */
	RankManager(MIDlet m, Display d, MainCanvas c, int leftKey, int rightKey, int w, int h, int a, int b) {
		this.midlet = m;
		this.display = d;
		this.canvas = c;
		this.leftKey = leftKey;
		this.rightKey = rightKey;
		this.width = w;
		this.height = h;
		this.gameId = a;
		this.channelId = b;
	}

	/** Opens a page of the ranking site. The server refuses, so nothing opens. */
	void open(int page) {
	}

	/**
	 * Starts uploading the score to the board what. The server refuses the log-in, so loggedIn
	 * stays false and the game's upload page times out timeout ms after lastTime.
	 */
	void submit(int what) {
		loggedIn = false;
		lastTime = System.currentTimeMillis();
	}
}
