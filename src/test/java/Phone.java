import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Assert;

/**
 * Runs the game as MicroEmulator's headless device runs it: the emulator builds the MIDlet and
 * calls startApp, MainCanvas.run then runs the real game loop (55 ms a frame, each repaint
 * painted into the device's offscreen image). Tests touch the keypad picture through
 * MainCanvas.pointerPressed/pointerReleased and wait for the states the loop reaches.
 * The game's statics live as long as the JVM, so there is one launch per JVM: each test class
 * that calls launch() needs a JVM of its own (surefire reuseForks=false).
 */
final class Phone {
	static MainMid midlet;
	static MainCanvas canvas;
	/** The first exception that ended a thread (the game loop dies on any uncaught one). */
	static volatile Throwable crash;

	/**
	 * Touch point of each key code 0..13 that World.translateKey gives: the centre of the
	 * MainCanvas.buttonRects entry whose raw key ('2','8','4','6','5','0','1','3','7','9','*',
	 * '#', left soft, right soft) config.dat maps to that code.
	 */
	private static final int[][] TOUCH = {{81, 483}, {81, 585}, {30, 534}, {129, 534}, {81, 534},
			{254, 598}, {186, 469}, {322, 469}, {186, 555}, {322, 555}, {186, 598}, {322, 598},
			{68, 402}, {292, 402}};

	/**
	 * The game's MIDlet. On Java 9+ under the system class loader the lookup that
	 * ResourceLoader.loadData uses (new Object().getClass().getResourceAsStream) cannot see the
	 * game's resources, so /sms.dat comes back unread although a phone would read it. After
	 * MainMid's constructor has tried, this fills in what loadData would have read, before the
	 * emulator calls startApp and GameController.init uses it.
	 */
	public static class Mid extends MainMid {
		public Mid() throws Exception {
			DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/sms.dat"));
			ResourceLoader.rawBytes = new byte[] {in.readByte(), in.readByte()};
			for (int i = 0; i < 9; i++) {
				ResourceLoader.textLines[i] = new String(chunk(in), "UTF-8").trim();
			}
			byte[] png = chunk(in);
			ResourceLoader.splashImage = png.length == 0 ? null : Image.createImage(png, 0, png.length);
			ResourceLoader.bgRed = Integer.parseInt(ResourceLoader.textLines[5]);
			ResourceLoader.bgGreen = Integer.parseInt(ResourceLoader.textLines[6]);
			ResourceLoader.bgBlue = Integer.parseInt(ResourceLoader.textLines[7]);
			midlet = this;
		}

		private static byte[] chunk(DataInputStream in) throws Exception {
			byte[] b = new byte[in.readUnsignedByte() | in.readUnsignedByte() << 8];
			in.readFully(b);
			return b;
		}
	}

	static void launch() {
		Assert.assertNull("one launch per JVM: give each test class its own JVM", midlet);
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			crash = e;
			e.printStackTrace();
		});
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "360", "640", Mid.class.getName()});
		long end = System.currentTimeMillis() + 20000;
		while ((canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent()) == null) {
			Assert.assertTrue("canvas shown", System.currentTimeMillis() < end);
			Thread.yield();
		}
	}

	/**
	 * Holds the keypad button of key code key down until until() holds (the loop sends the held
	 * key every frame), then lifts it and waits until the loop took the release.
	 */
	static void hold(int key, String what, BooleanSupplier until) {
		canvas.pointerPressed(TOUCH[key][0], TOUCH[key][1]);
		try {
			waitFor(what, until);
		} finally {
			canvas.pointerReleased(TOUCH[key][0], TOUCH[key][1]);
		}
		waitFor("release of key " + key + " taken", () -> canvas.keyUpCode == 125);
	}

	/** Touches the keypad button of key code key, waits until the loop took the press and the release. */
	static void press(int key) {
		canvas.pointerPressed(TOUCH[key][0], TOUCH[key][1]);
		waitFor("press of key " + key + " taken", () -> canvas.keyDownCode == 125);
		canvas.pointerReleased(TOUCH[key][0], TOUCH[key][1]);
		waitFor("release of key " + key + " taken", () -> canvas.keyUpCode == 125);
	}

	/** Touches key and lifts it at once, so the loop takes the press and the release in one frame. */
	static void tap(int key) {
		canvas.pointerPressed(TOUCH[key][0], TOUCH[key][1]);
		canvas.pointerReleased(TOUCH[key][0], TOUCH[key][1]);
		waitFor("tap of key " + key + " taken", () -> canvas.keyDownCode == 125 && canvas.keyUpCode == 125);
	}

	/**
	 * Touches key and expects the game to quit: the loop ends, the scene is released and
	 * destroyApp runs, all without an exception.
	 */
	static void quitOn(int key) {
		canvas.pointerPressed(TOUCH[key][0], TOUCH[key][1]);
		waitFor("game loop ended", () -> !canvas.thread.isAlive());
		Assert.assertFalse(canvas.running);
		Assert.assertNull("release and destroyApp ran", crash);
	}

	static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (crash != null) {
				throw new AssertionError("a game thread (loop or paint) died waiting for " + what, crash);
			}
			if (System.currentTimeMillis() > end) {
				Assert.fail("timed out waiting for " + what + " (state " + GameController.state
						+ ", phase " + GameEngine.phase + ", loop alive " + canvas.thread.isAlive() + ")");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits the given number of frames (55 ms each) plus a margin. */
	static void frames(int n) {
		long end = System.currentTimeMillis() + n * 55L + 60;
		waitFor(n + " frames", () -> System.currentTimeMillis() > end);
	}

	static boolean at(int phase) {
		return GameController.state == 2 && GameEngine.phase == phase;
	}

	/** The menu screen GameController builds in the loading state (its private menuScreen). */
	static GameEngine menu() {
		return (GameEngine) field(field(canvas, "scene"), "menuScreen");
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Brings the game to the main menu (phase 5) as a user would: 12 through the start pages
	 * (answering yes to sound), any key on the title or pause page, 13 out of a sub-page.
	 */
	static void toMenu() {
		for (int i = 0; i < 12 && !at(5); i++) {
			waitFor("a page that takes keys", () -> GameController.state == 0
					|| (GameController.state == 2 && GameEngine.phase != 0 && GameEngine.phase != 3));
			int p = GameEngine.phase;
			press(GameController.state == 0 || p == 4 ? 4 : p <= 2 ? 12 : 13);
		}
		Assert.assertTrue("main menu reached", at(5));
	}

	/** From wherever the menu is to the story pages of a new game (start, new game, confirm). */
	static void toStory() {
		toMenu();
		select(0);
		press(12);
		press(1);
		press(12);
		waitFor("story", () -> at(14));
	}

	/** Moves the main-menu highlight forward (key 3) to entry index i of menuOrder. */
	static void select(int i) {
		for (int n = 0; n < 7 && menu().subState != i; n++) {
			press(3);
		}
		Assert.assertEquals(i, menu().subState);
	}
}
