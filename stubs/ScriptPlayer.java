import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the outside SMS billing module. Skeleton; to be written.
 */
public final class ScriptPlayer implements Runnable {
	int textColor;
	int state;
	int stateConfirm = 2;
	int stateFailed = 3;
	int stateDone = 4;
	int stateFinished = 5;
	int feeIndex;
	int feeArg;
	int width;
	int height;
	int feeCap;
	int layout;
	int[] counts = new int[8];

	static void prepare() {}
	void setup(MIDlet m, String version, String model, String smcFile, String smtFile, String hotline, boolean debug, int countA, int countB, int w, int h) {}
	void start(int feeIndex, int feeArg) {}
	boolean isPaidUp() { return false; }
	void drawText(GraphicsWrapper g, String text, int w, int x, int y, int lineHeight) {}
	int segments(int feeIndex) { return 1; }
	int feePer(int feeIndex) { return 2; }
	String getText(int index) { return ""; }
	public void run() {}
}
