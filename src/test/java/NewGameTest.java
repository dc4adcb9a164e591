import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A launch that answers no to sound, then starts a new game with no save: the story pages and
 * the loading into the play screen. Runs in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	@BeforeClass
	public static void launch() {
		Phone.launch();
	}

	@Test
	public void t1_noAnswerKeepsMusicOff() {
		Phone.waitFor("copyright page", () -> Phone.at(1));
		Phone.press(12);
		Phone.waitFor("sound question", () -> Phone.at(2));
		Phone.press(13);
		assertTrue(Phone.at(4));
		assertEquals(0, GameEngine.musicIndex);
		Phone.frames(3);
		assertNotEquals(Player.STARTED, MusicPlayer.players[0].getState());
	}

	@Test
	public void t2_newGamePlaysStoryPagesAndSkipStartsLoading() {
		Phone.toStory();
		GameEngine menu = Phone.menu();
		assertTrue("page text laid out", GameController2.textBox.pageCount > 0);
		Phone.waitFor("second page", () -> menu.storyPage == 1);
		Phone.press(12);
		assertNotEquals("skip leaves the menu", 2, GameController.state);
	}

	@Test
	public void t3_loadingEndsOnPlayScreen() {
		Phone.waitFor("play screen", () -> GameController.state == 3);
	}
}
