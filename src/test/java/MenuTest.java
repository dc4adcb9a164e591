import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start-up and the main menu (GameController state 2, GameEngine phases) of one launch, driven by
 * touches on the keypad picture. The tests run in name order on the same running game: t01 to
 * t04 follow the start pages (t01a-t01c lay out and draw text with spaces on the copyright page's
 * font meanwhile), the last one quits. Main-menu entries (menuOrder):
 * 0 start, 1 more games, 2 recommended, 3 volume, 4 help, 5 about, 6 exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void launch() {
		// Phone.launch fails if a midlet already exists, so this runs once for the whole class.
		Phone.launch();
	}

	@Test
	public void t01_launchShowsCopyrightPageThatOnlyTakesSoftKeys() {
		// The first page appears some time after launch, so waitFor polls for up to 20 seconds
		// instead of asserting at once.
		Phone.waitFor("copyright page", () -> Phone.at(1));
		Phone.waitFor("copyright text laid out", () -> GameController2.textBox.pageCount > 0);
		// Key 4 is fire, not a soft key (t05 shows 12 is the left soft key and 13 the right), so
		// the page must stay where it is.
		Phone.press(4);
		assertTrue(Phone.at(1));
	}

	/** Text whose last character is a space is laid out, as setText lays out the game's texts. */
	@Test(timeout = 10000)
	public void t01a_textEndingInSpaceIsLaidOut() {
		TextLayout box = new TextLayout();
		// The 10 s timeout turns a layout that never finishes on the trailing space into a failure
		// instead of a run that hangs.
		assertTrue(box.setText(glyphs("OK "), 220, 100, false, 0));
		assertEquals(1, box.pageCount);
	}

	/** A space in drawString moves on half a cell and draws nothing. */
	@Test
	public void t01b_drawStringLeavesSpaceBlank() {
		// The expected picture draws b 14 px to the right of a as a separate string, which is what
		// "a b" must give if the space only advances.
		int[] apart = draw(g -> {
			TextLayout.drawString(g, glyphs("a"), 0, 0, 0);
			TextLayout.drawString(g, glyphs("b"), 14, 0, 0);
		});
		assertArrayEquals(apart, draw(g -> TextLayout.drawString(g, glyphs("a b"), 0, 0, 0)));
	}

	/** A word followed by a space is laid out and drawn from its first letter, as drawString draws it. */
	@Test
	public void t01c_wordBeforeSpaceDrawnFromItsFirstLetter() {
		TextLayout box = new TextLayout();
		// In a 100x28 box, drawing the laid-out text from the origin must match drawString of the
		// whole text pixel for pixel.
		assertTrue(box.setText(glyphs("ab c"), 100, 28, false, 0));
		assertArrayEquals(draw(g -> TextLayout.drawString(g, glyphs("ab c"), 0, 0, 0)),
				draw(g -> box.drawFrom(g, 0, 0)));
	}

	/** ASCII text as glyph numbers (ASCII characters are their own codes). */
	private static short[] glyphs(String s) {
		short[] t = new short[s.length()];
		for (int i = 0; i < t.length; i++) {
			// Each char is cast straight to short, so the glyph number is the character code for
			// the ASCII the callers pass.
			t[i] = (short) s.charAt(i);
		}
		return t;
	}

	/** The pixels of a 40x14 picture after painting in red. */
	private static int[] draw(java.util.function.Consumer<GraphicsWrapper> paint) {
		Image img = Image.createImage(40, 14);
		GraphicsWrapper g = new GraphicsWrapper();
		// begin binds the wrapper to the image's Graphics at the picture's 40x14 size before
		// anything is drawn.
		g.begin(img.getGraphics(), 40, 14);
		g.setColor(0xFF0000);
		paint.accept(g);
		int[] px = new int[40 * 14];
		// Reads all 560 pixels row by row (scanlength 40), so two drawings can be compared with
		// assertArrayEquals.
		img.getRGB(px, 0, 40, 0, 0, 40, 14);
		return px;
	}

	@Test
	public void t02_confirmShowsSplashThenSoundQuestion() {
		Phone.press(12);
		assertTrue(Phone.at(3));
		Phone.waitFor("sound question", () -> Phone.at(2));
		assertNull("splash picture dropped", ResourceLoader.splashImage);
	}

	@Test
	public void t03_yesPlaysMenuTuneAtFullVolume() {
		// Yes to the sound question leads to the title page, phase 4.
		Phone.press(12);
		assertTrue(Phone.at(4));
		// Volume step 4 gives channel 1 the value 4 * 25 = 100, the same step-times-25 rule that
		// t09 and t13 check.
		assertEquals(4, GameEngine.musicIndex);
		assertEquals(100, MusicPlayer.channelFlags[1]);
		assertNotNull("/1.mid player", MusicPlayer.players[0]);
		// The player may start a frame after the phase change, so its state is polled.
		Phone.waitFor("tune started", () -> MusicPlayer.players[0].getState() == Player.STARTED);
	}

	@Test
	public void t04_titleOpensMainMenuOnAnyKey() {
		Phone.press(9);
		assertTrue(Phone.at(5));
	}

	@Test
	public void t05_keyTranslationFromConfigMap() {
		// Raw codes as the device sends them: keypad characters, -6 and -7 for the soft keys, and
		// 'A', which the map does not list and which gives 125.
		int[] raw = {'2', '8', '4', '6', '5', '0', '1', '3', '7', '9', '*', '#', -6, -7, 'A'};
		int[] code = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 125};
		for (int i = 0; i < raw.length; i++) {
			assertEquals("raw key " + raw[i], code[i], World.translateKey(raw[i]));
		}
		assertEquals(12, World.leftSoftKey);
		assertEquals(13, World.rightSoftKey);
	}

	@Test
	public void t06_mainMenuMovesOn2And3AndWrapsBothEnds() {
		Phone.toMenu();
		Phone.select(0);
		// Key 2 on entry 0 wraps back to entry 6, and key 3 on entry 6 wraps forward to 0.
		Phone.press(2);
		assertEquals(6, Phone.menu().subState);
		Phone.press(3);
		assertEquals(0, Phone.menu().subState);
		Phone.press(13);
		assertTrue("13 does nothing here", Phone.at(5));
		assertEquals(0, Phone.menu().subState);
	}

	@Test
	public void t07_continueWithoutSaveShowsNoSavePage() {
		Phone.toMenu();
		Phone.select(0);
		Phone.press(12);
		// Phase 12 is the continue/new-game choice; its first entry with no save opens phase 10.
		assertTrue(Phone.at(12));
		Phone.press(12);
		assertTrue("无存档 page", Phone.at(10));
		// Each 13 steps back one page: from 10 to 12, then from 12 to the main menu.
		Phone.press(13);
		assertTrue(Phone.at(12));
		Phone.press(13);
		assertTrue(Phone.at(5));
	}

	@Test
	public void t08_newGameOverSaveWarnsFirstAndBackCancels() throws Exception {
		// A one-byte record in the save slot counts as an existing save, which is what makes new
		// game warn.
		SaveManager.writeRecord(GameMode.saveSlot, new byte[1], 1);
		try {
			Phone.toMenu();
			Phone.select(0);
			Phone.press(12);
			// Key 1 moves the cursor from continue (0) down to new game (1).
			Phone.press(1);
			assertEquals("cursor on new game", 1, Phone.menu().cursorPos);
			Phone.press(12);
			assertTrue(Phone.at(12));
			assertEquals("overwrite warning", 1, Phone.menu().overwriteWarning);
			Phone.press(13);
			assertTrue(Phone.at(12));
			assertEquals(0, Phone.menu().overwriteWarning);
		} finally {
			// Deleting the store lets later tests see no save again; the finally block does this
			// even when an assertion fails.
			RecordStore.deleteRecordStore(GameMode.saveSlot);
		}
	}

	@Test
	public void t09_volumeClampsAt4And0StopsAt0AndRestartsAtStepTimes25() {
		Phone.toMenu();
		Phone.select(3);
		Phone.press(12);
		assertTrue(Phone.at(6));
		// Five steps up from 4 would pass the top, but the index stays clamped at 4.
		for (int i = 0; i < 5; i++) {
			Phone.press(3);
		}
		assertEquals(4, GameEngine.musicIndex);
		// Five steps down go past 0 and stay at 0, where the tune stops.
		for (int i = 0; i < 5; i++) {
			Phone.press(2);
		}
		assertEquals(0, GameEngine.musicIndex);
		Phone.waitFor("music stopped", () -> MusicPlayer.players[0].getState() != Player.STARTED);
		// One step up from 0 restarts the tune at 1 * 25 = 25 on channel 1.
		Phone.press(3);
		assertEquals(1, GameEngine.musicIndex);
		assertEquals(25, MusicPlayer.channelFlags[1]);
		Phone.waitFor("music restarted", () -> MusicPlayer.players[0].getState() == Player.STARTED);
		Phone.press(13);
		assertTrue(Phone.at(5));
	}

	@Test
	public void t10_helpPagesUpAndDownWithWrap() {
		Phone.toMenu();
		Phone.select(4);
		Phone.press(12);
		assertTrue(Phone.at(7));
		// Help uses the shared GameController2.textBox, whose pages count from 1.
		TextLayout help = GameController2.textBox;
		Phone.waitFor("help laid out", () -> help.currentPage == 1);
		assertTrue("help fills two pages", help.pageCount >= 2);
		// Key 1 turns a page down and key 0 turns one up; up on page 1 wraps to pageCount.
		Phone.press(1);
		assertEquals(2, help.currentPage);
		Phone.press(0);
		assertEquals(1, help.currentPage);
		Phone.press(0);
		assertEquals("up on page 1 wraps to the last", help.pageCount, help.currentPage);
		Phone.press(13);
		assertTrue(Phone.at(5));
	}

	@Test
	public void t11_aboutShowsTextBuiltFromSmsDatLines() {
		Phone.toMenu();
		Phone.select(5);
		Phone.press(12);
		assertTrue(Phone.at(8));
		GameMenu box = Phone.menu().textBox;
		// The about text is set after the phase change, so the test polls for it.
		Phone.waitFor("about text laid out", () -> box.text != null);
		String[] sms = ResourceLoader.textLines;
		assertEquals(ResourceLoader.aboutText, box.text);
		assertTrue(box.text.contains(sms[2]) && box.text.contains(sms[3]) && box.text.contains(sms[8]));
		assertEquals(1, box.currentPage);
		Phone.press(13);
		assertTrue(Phone.at(5));
		assertNull("back clears the text", box.text);
	}

	@Test
	public void t12_recommendedGamesSwitchTwoPages() {
		Phone.toMenu();
		Phone.select(2);
		Phone.press(12);
		assertTrue(Phone.at(18));
		GameEngine menu = Phone.menu();
		// recommendTexts holds one text per page; the page on show is found by comparing it with
		// the text box's text using equals.
		Phone.waitFor("page 1 text", () -> menu.recommendTexts[0].equals(menu.textBox.text));
		Phone.press(1);
		Phone.waitFor("page 2 text", () -> menu.recommendTexts[1].equals(menu.textBox.text));
		// 12 here neither leaves phase 18 nor changes recommendPage from 1.
		Phone.press(12);
		assertTrue(Phone.at(18));
		assertEquals(1, menu.recommendPage);
		Phone.press(0);
		Phone.waitFor("page 1 again", () -> menu.recommendTexts[0].equals(menu.textBox.text));
		Phone.press(13);
		assertTrue(Phone.at(5));
	}

	@Test
	public void t13_hiddenGamePausesAndAnyKeyResumesOnceShown() {
		Phone.toMenu();
		assertTrue(GameEngine.musicIndex > 0);
		// hideNotify drops to state 0 and silences channel 1 at once, without waiting for a frame.
		Phone.canvas.hideNotify();
		assertEquals(0, GameController.state);
		assertEquals(0, MusicPlayer.channelFlags[1]);
		Phone.press(4);
		assertEquals("keys do nothing while hidden", 0, GameController.state);
		Phone.canvas.showNotify();
		// Only after showNotify does a key bring back the main menu, with channel 1 back at
		// musicIndex * 25.
		Phone.press(4);
		assertTrue(Phone.at(5));
		assertEquals("music back", GameEngine.musicIndex * 25, MusicPlayer.channelFlags[1]);
	}

	@Test
	public void t14_exitAsksThenEndsGameLoopAndDestroysMidlet() {
		Phone.toMenu();
		Phone.select(6);
		Phone.press(12);
		// Phase 19 is the exit question; 13 declines it.
		assertTrue(Phone.at(19));
		Phone.press(13);
		assertTrue(Phone.at(5));
		Phone.press(12);
		// quitOn presses 12 without releasing it and waits until the loop thread has ended with no
		// crash recorded.
		Phone.quitOn(12);
	}
}
