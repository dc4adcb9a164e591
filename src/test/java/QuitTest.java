import org.junit.Test;

/** The copyright page's right soft key quits the game (a launch of its own). */
public class QuitTest {

	@Test
	public void backOnCopyrightPageQuits() {
		Phone.launch();
		Phone.waitFor("copyright page", () -> Phone.at(1));
		Phone.quitOn(13);
	}
}
