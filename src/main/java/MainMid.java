/*
 * MIDlet entry point: the constructor gets the Display and builds the game canvas. startApp starts
 * the canvas thread when none exists and shows the canvas, and pauseApp forwards to the canvas's
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMid extends MIDlet {

	private MainCanvas gameView; // 游戏的View类
	private boolean initialized;
	Display display;

	public MainMid() {
		gameView = null;
		initialized = false;
		display = Display.getDisplay(this);
		gameView = new MainCanvas(this);
		initialized = true;
	}

	protected void destroyApp(boolean flag) throws MIDletStateChangeException {
		notifyDestroyed();
	}

	protected void pauseApp() {
		gameView.hideNotify();
	}

	protected void startApp() throws MIDletStateChangeException {
		if (initialized) {
			// While the thread field is set, a later startApp, such as one after a pause, only
			// shows the canvas again.
			if (gameView.thread == null) {
				gameView.keyCode = 125;
				gameView.keyDownCode = 125;
				gameView.keyUpCode = 125;

				gameView.thread = new Thread(gameView);
				gameView.thread.start();
			}
		}

		display.setCurrent(gameView);
	}

}
