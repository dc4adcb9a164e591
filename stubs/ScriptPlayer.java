import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the outside SMS billing module (an SDK that charges by sending premium SMS). The
 * module itself cannot be had, so this class does only what the game calls, and it never takes
 * money: the phone's SMS API (javax.wireless.messaging) and the module's service number are not
 * here, so every send fails.
 *
 * The game drives it through state: start() opens the fee confirmation page (1); the game sets
 * stateConfirm (2) when the player confirms; the payment page then starts this Runnable and sets
 * 100 ("sending"); run() ends in stateFailed (3). stateDone (4) and stateFinished (5) are the
 * success states the game's rewards wait for; this stand-in never reaches them.
 */
public final class ScriptPlayer implements Runnable {
	/** The offer texts of the payment items; getText adds the price. */
	private static final String[] ITEMS = {
		"开启前方的收费出口，继续冒险，并赠送5000金币。",
		"购买2000金币。",
		"购买8888金币。",
		"购买商城宝物。",
		"永久保留怒气：施放必杀技后怒气不再清空。",
		"开启特殊模式。",
		"原地复活：生命全满，灵气补满10点。"
	};
	/** Messages each payment item needs, by item. Item 0 costs 2 messages, the others 1. */
	private static final int[] SEGMENTS = { 2, 1, 1, 1, 1, 1, 1 };
	/** Fee in yuan of each message, by item. */
	private static final int[] FEE_PER = { 2, 2, 2, 2, 2, 2, 2 };
	/** How long a send attempt takes before the failure shows, in milliseconds. */
	private static final long SEND_TIME = 1500L;

	int textColor;
	/** 0 idle, 1 confirmation page, 2 confirmed, 100 sending, 3 failed, 4/5 paid. */
	volatile int state;
	final int stateConfirm = 2;
	final int stateFailed = 3;
	final int stateDone = 4;
	final int stateFinished = 5;
	/** The payment item being paid, and the argument start() was given with it. */
	int feeIndex;
	int feeArg;
	int width;
	int height;
	/** The monthly fee cap in yuan; once reached, items are free until the month ends. */
	int feeCap = 30;
	/** 0 puts "确定" on the left and "返回" on the right, 1 the other way round. */
	int layout;
	/** Messages sent so far, by payment item. Only a successful send adds to it. */
	int[] counts = new int[ITEMS.length];

	/** The configuration setup() stores. */
	MIDlet midlet;
	String version;
	String model;
	String smcFile;
	String smtFile;
	String hotline;
	boolean debug;
	int countA;
	int countB;

	/**
	 * The module prepares itself here once its configuration is set. The stand-in keeps nothing
	 * between runs and has no files to read, so there is nothing to prepare.
	 */
	static void prepare() {
	}

	/**
	 * Stores the configuration: game version, phone model, the names of the module's two
	 * configuration files, the service hotline, the debug switch, the two counts from /sms.dat
	 * and the size of the payment pages.
	 */
	void setup(MIDlet m, String version, String model, String smcFile, String smtFile, String hotline, boolean debug, int countA, int countB, int w, int h) {
		this.midlet = m;
		this.version = version;
		this.model = model;
		this.smcFile = smcFile;
		this.smtFile = smtFile;
		this.hotline = hotline;
		this.debug = debug;
		this.countA = countA;
		this.countB = countB;
		this.width = w;
		this.height = h;
	}

	/** Begins paying for an item: the fee confirmation page (state 1) shows. */
	void start(int feeIndex, int feeArg) {
		this.feeIndex = feeIndex;
		this.feeArg = feeArg;
		state = 1;
	}

	/**
	 * True once the fees paid (messages sent times their fee) reach feeCap. The stand-in keeps no
	 * record between runs and no send succeeds, so it is never paid up.
	 */
	boolean isPaidUp() {
		int paid = 0;
		for (int i = 0; i < counts.length; i++) {
			paid += counts[i] * FEE_PER[i];
		}
		return paid >= feeCap;
	}

	/**
	 * Draws text in textColor from (x, y), one line every lineHeight pixels: a line breaks at
	 * '\n' and before a character that would pass w pixels in the current font.
	 */
	void drawText(GraphicsWrapper g, String text, int w, int x, int y, int lineHeight) {
		Font font = g.graphics.getFont();
		g.setColor(textColor);
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			int cw = c == '\n' ? 0 : font.charWidth(c);
			if (c == '\n' || (lineWidth + cw > w && i > start)) {
				g.drawString(text.substring(start, i), x, y, 20);
				y += lineHeight;
				start = c == '\n' ? i + 1 : i;
				lineWidth = 0;
			}
			lineWidth += cw;
		}
	}

	/** Messages payment item feeIndex needs. */
	int segments(int feeIndex) {
		return SEGMENTS[feeIndex];
	}

	/** Fee in yuan of one message of payment item feeIndex. */
	int feePer(int feeIndex) {
		return FEE_PER[feeIndex];
	}

	/**
	 * The offer text of payment item index with its price. An index past the last item (the
	 * dialog asks for index + 1 while GameState.stage is 0) has no text, and null leaves the text
	 * box empty.
	 */
	String getText(int index) {
		if (index >= ITEMS.length) {
			return null;
		}
		return new StringBuffer(ITEMS[index]).append("#r共需信息费").append(SEGMENTS[index] * FEE_PER[index])
				.append("元（不含通信费），是否购买？").toString();
	}

	/**
	 * Sends the next message of the item. The stand-in has neither the phone's messaging API nor
	 * the module's service number, so after the time an attempt takes it reports the failure
	 * (stateFailed); only the player's keys leave that state.
	 */
	public void run() {
		try {
			Thread.sleep(SEND_TIME);
		} catch (InterruptedException e) {
		}
		state = stateFailed;
	}
}
