/*
 * Plays one new town game from a single launch, with each test starting on the screen the previous
 * one left, so the name order is required. For example, t09 pays in the gold the later tests
 * spend, t13 records the state in left, and t14 checks it against the save. Keys go in through
 * Phone.press, and state is read from the game's static fields or by name through Peek.
 * Phone.waitFor is used where a result only appears after later frames.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One new game in the town (scene 0), driven by touches, in name order: the lists and menus of
 * the play screen, the talk that hands in mission 0, the dice game, the shop and the upgrades,
 * then exit to the main menu, continue from the save, and "More games", which quits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
	/** What the game held when it was left for the main menu: continue must bring it back. */
	private static int[] left;

	/**
	 * Runs once for the whole class, so every test shares this launch and game.
	 */
	@BeforeClass
	public static void launch() {
		Phone.launch();
		Peek.newGame(true);
	}

	/**
	 * Screen numbers as the asserts use them: 0 play, 1 system menu, 2 case records, 3 task list,
	 * 4 achievements, 6 upgrades, 7 treasures, 8 shop.
	 */
	static int screen() {
		return GameController2.screenState;
	}

	static boolean detail() {
		return (Boolean) Peek.screen("overlayOpen");
	}

	@Test
	public void t01_taskListWithoutTaskOpensNoDetail() {
		Phone.press(7);
		assertEquals(3, screen());
		assertEquals(0, GameController2.listCount);
		// Select on an empty list must leave the detail overlay closed.
		Phone.press(4);
		assertFalse(detail());
		Phone.press(13);
		assertEquals(0, screen());
	}

	@Test
	public void t02_key6ListsCaseRecordsAndOpensNoneReachedOnce() {
		TaskBook book = GameController2.scoreTable;
		Phone.press(6);
		assertEquals(2, screen());
		// 64..124 is 61 records, plus mission 0's record 62, which gives 62.
		assertEquals("64..124 and mission 0's 62", 62, book.size());
		assertEquals(64, book.selectedItem());
		Phone.press(1);
		assertEquals(65, book.selectedItem());
		assertEquals(1, book.selectedState());
		Phone.press(4);
		assertFalse("state 1: no detail", detail());
		Phone.press(13);
		assertEquals(0, screen());
	}

	@Test
	public void t03_key8ListsAchievementsAndOpensEvenLockedOnesWithMovesIgnored() {
		TaskBook book = GameController2.scoreTable;
		Phone.press(8);
		assertEquals(4, screen());
		// 5..20 is 16 entries and 30..32 is 3, which gives 19.
		assertEquals("5..20, 30..32", 19, book.size());
		assertEquals(1, book.selectedState());
		Phone.press(4);
		assertTrue(detail());
		Phone.press(1);
		assertEquals("no move under the detail", 5, book.selectedItem());
		Phone.press(13);
		assertFalse(detail());
		Phone.press(1);
		assertEquals(6, book.selectedItem());
		Phone.press(13);
		assertEquals(0, screen());
	}

	@Test
	public void t04_key11ListsTreasuresAndOpensWhenFirstRowCounts() {
		TaskBook book = GameController2.scoreTable;
		Phone.press(11);
		assertEquals(7, screen());
		// 21..29 is 9 entries and 33..35 is 3, which gives 12.
		assertEquals("21..29, 33..35", 12, book.size());
		assertEquals(21, book.selectedItem());
		Phone.press(4);
		assertTrue(detail());
		Phone.press(13);
		Phone.press(13);
		assertEquals(0, screen());
	}

	@Test
	public void t05_systemMenuWrapsSetsVolumeWithinZeroToFourPagesHelpAndResumes() {
		Object play = Peek.play();
		Phone.press(12);
		assertEquals(1, screen());
		Phone.press(0);
		// The cursor starts on 0, so up wraps to the last entry, 3.
		assertEquals("wraps up to exit", (byte) 3, Peek.get(play, "menuCursor"));
		// Down from 3 wraps to 0 and then moves to 1, the volume entry.
		Phone.press(1);
		Phone.press(1);
		Phone.press(12);
		assertEquals("volume", (byte) 1, Peek.get(play, "subState"));
		Phone.press(3);
		assertEquals(4, GameEngine.musicIndex);
		// Starting from 4, four presses reach 0 and the fifth shows that the volume stops there.
		for (int i = 0; i < 5; i++) {
			Phone.press(2);
		}
		assertEquals(0, GameEngine.musicIndex);
		Phone.press(3);
		assertEquals(1, GameEngine.musicIndex);
		assertEquals(25, MusicPlayer.channelFlags[1]);
		// Back out of volume, then down moves the cursor from 1 to help, 2.
		Phone.press(13);
		Phone.press(1);
		Phone.press(12);
		assertEquals("help", (byte) 2, Peek.get(play, "subState"));
		TextLayout help = GameController2.textBox;
		Phone.waitFor("help laid out", () -> help.currentPage == 1);
		assertTrue(help.pageCount >= 2);
		Phone.press(1);
		assertEquals(2, help.currentPage);
		// From page 2, up reaches page 1 and then wraps to the last page.
		Phone.press(0);
		Phone.press(0);
		assertEquals("wraps to the last page", help.pageCount, help.currentPage);
		Phone.press(13);
		// After back, up twice moves the cursor from 2 to 0, where select resumes play.
		Phone.press(0);
		Phone.press(0);
		Phone.press(4);
		assertEquals("resumed", 0, screen());
	}

	@Test
	public void t06_shortOfGoldUpgradeAndPotionOpenThePromptThatBackCloses() {
		Phone.press(10);
		assertEquals(6, screen());
		// With 0 gold, the first upgrade opens the short-of-gold prompt, and the level stays at 0.
		Phone.press(3);
		assertTrue("prompt", (Boolean) Peek.screen("introMode"));
		Phone.press(13);
		assertFalse((Boolean) Peek.screen("introMode"));
		assertEquals(6, screen());
		assertEquals(0, GameState.hpLevel);
		Phone.press(13);
		assertEquals(0, screen());
		// Back on the play screen opens the shop, where buying a potion without gold leaves the
		// count at 2.
		Phone.press(13);
		assertEquals("shop", 8, screen());
		Phone.press(4);
		assertTrue("prompt", (Boolean) Peek.screen("introMode"));
		Phone.press(13);
		assertFalse((Boolean) Peek.screen("introMode"));
		assertEquals(2, GameController2.potionCount);
		Phone.press(13);
		assertEquals(0, screen());
	}

	@Test
	public void t07_missionNpcTalkBlocksKeysThenHandsInMission0AndOpensMission1() {
		Peek.walkTo(1, 0);
		assertEquals("mission 0 in progress", 2, ObjectPool.states[0]);
		Phone.press(4);
		assertTrue(Peek.shows("m0_finish"));
		assertSame("speaker", Peek.row("m0", 1), Peek.get(GameController2.engine, "speaker"));
		// A key pressed while the talk runs must not open the task list.
		Phone.press(7);
		assertEquals("play keys blocked", 0, screen());
		Peek.readTalk();
		assertEquals("released", 4, ObjectPool.states[0]);
		assertEquals(1, ObjectPool.activeCount);
		assertEquals(1, ObjectPool.getId(0));
		assertEquals("in progress", 2, ObjectPool.states[1]);
		assertEquals("!hero:1", 1, World.playerIndex);
		assertEquals("!task:0", 0, GameController2.taskStatus[0]);
		// With no mission for him and a task listed, the plot NPC tells a plot line.
		Peek.walkTo(1, 0);
		Phone.press(4);
		Phone.waitFor("talk", () -> GameMode.blocked);
		boolean plot = false;
		for (int n = 21; n < 29; n++) {
			plot |= Peek.shows("t_plot" + n);
		}
		assertTrue(plot);
		Peek.readTalk();
	}

	@Test
	public void t08_taskListShowsTheTaskAndItsDetail() {
		Phone.press(7);
		assertEquals(1, GameController2.listCount);
		short[][] task = ((short[][][]) Peek.screen("stageMissions"))[0];
		// Row 7 of the listed task must equal the quest bank's title row for mission 0.
		assertArrayEquals("title", GameController2.questBank.getEntry(0, 7), task[7]);
		Phone.press(4);
		assertTrue(detail());
		Phone.press(13);
		assertFalse(detail());
		Phone.press(13);
		assertEquals(0, screen());
	}

	@Test
	public void t09_diceOpensForItsStakeWithItsIntroDeclineGivesItBackAndRoundScoresGold() {
		// Above the dice NPC; the walk there (east, then down past the square) shows nothing new.
		World.scene.setPosition(World.playerLayer, World.playerIndex, 328, 380);
		Peek.walkTo(1, 3);
		Phone.press(4);
		assertTrue(Peek.shows("talk_3"));
		Peek.readTalk();
		// With 0 gold, the talk ends with message 36 and no board.
		assertFalse("short of the stake", GameController2.dialogActive);
		assertSame(GameController2.texts[36], Peek.message());
		assertEquals(0, GameState.gold);
		// The shop's 8888 gold (item 2), paid by the tests alone; the shop leaves its text in the
		// box the board's intro shares.
		Phone.press(13);
		// From the shop, down selects item 2. The select and payment add 8888 gold, and the
		// waitFor lets both messages clear before back returns to play.
		Phone.press(1);
		Phone.press(4);
		PaymentTest.payPaid();
		Phone.press(12);
		Phone.waitFor("the save's and the item's messages", () -> Peek.message() == null);
		Phone.press(13);
		openDice();
		Phone.press(13);
		assertFalse(GameController2.dialogActive);
		// Declining the opened board returns the 200 that openDice took.
		assertEquals("decline gives the stake back", 8888, GameState.gold);
		openDice();
		Phone.press(12);
		Phone.press(4);
		Phone.press(4);
		assertEquals("picking", 1, Peek.screen("dialogPhase"));
		Phone.press(4);
		assertEquals("round over", 2, Peek.screen("dialogPhase"));
		int result = (Integer) Peek.call("evaluateDice");
		// The stake leaves 8688 before the result, and evaluateDice indexes the change: a win
		// gives 9188, a loss takes another 200 to 8488, and a tie leaves 8688.
		assertEquals("tie, win, loss", 8688 + new int[] {0, 500, -200}[result], GameState.gold);
		Phone.waitFor("result shown", () -> (Integer) Peek.screen("dialogWait") <= 0);
		Phone.press(13);
		assertFalse(GameController2.dialogActive);
		openDice();
		Phone.press(13);
	}

	/** Talks to the dice NPC: the board opens for 200 gold and shows its own intro. */
	private static void openDice() {
		// The gold is read first so the check can require exactly 200 taken.
		int gold = GameState.gold;
		Phone.press(4);
		Peek.readTalk();
		assertTrue("!dice:0", GameController2.dialogActive);
		assertEquals("stake", gold - 200, GameState.gold);
		Phone.waitFor("the board's intro", () -> Peek.get(GameController2.textBox, "text") == GameController2.texts[15]);
	}

	@Test
	public void t10_diceTripleBeatsPairBeatsAllDifferent() {
		// Each row holds six dice, then the expected result. The first three are compared with the
		// last three: 1 when the first three win, 2 when the last three win, 0 for a tie.
		int[] dice = (int[]) Peek.screen("dialogDice");
		// The first row is a triple against a pair (1), the second a pair against a triple (2),
		// the third all different on both sides (0), and the fourth a pair against all different
		// (1).
		int[][] rounds = {{130, 130, 130, 131, 131, 132, 1}, {131, 132, 131, 135, 135, 135, 2},
				{130, 131, 132, 133, 134, 135, 0}, {133, 133, 130, 130, 131, 132, 1}};
		for (int[] r : rounds) {
			System.arraycopy(r, 0, dice, 0, 6);
			assertEquals(r[6], Peek.call("evaluateDice"));
		}
		// The board's dice are cleared so no test value is left in them.
		java.util.Arrays.fill(dice, 0);
	}

	@Test
	public void t11_shopSellsPotionsForTwoHundredUpToNinetyNineWithItsMessagesInTurn() {
		Phone.press(13);
		assertEquals(8, screen());
		// The stock after 96 more buys.
		GameController2.potionCount = 98;
		int gold = GameState.gold;
		Phone.press(4);
		assertEquals(99, GameController2.potionCount);
		assertEquals(gold - 200, GameState.gold);
		assertSame(GameController2.texts[34], Peek.message());
		// A second buy while message 34 is still showing keeps it on screen, and the cap's message
		// 37 follows it.
		Phone.press(4);
		assertSame("the first message keeps its frames", GameController2.texts[34], Peek.message());
		Phone.waitFor("then the cap's", () -> Peek.message() == GameController2.texts[37]);
		assertEquals(99, GameController2.potionCount);
		assertEquals(gold - 200, GameState.gold);
		Phone.press(13);
	}

	@Test
	public void t12_upgradesRaiseLevelAndStatForTheirCostAndBackSaves() {
		int gold = GameState.gold;
		int hp = GameState.maxHp;
		int attack = GameState.attack;
		Phone.press(10);
		// At level 0, each upgrade costs 200: hp gains 1, and attack, one row down, gains 5.
		Phone.press(3);
		assertEquals(1, GameState.hpLevel);
		assertEquals(hp + 1, GameState.maxHp);
		assertEquals(gold - 200, GameState.gold);
		Phone.press(1);
		Phone.press(3);
		assertEquals(1, GameState.attackLevel);
		assertEquals(attack + 5, GameState.attack);
		assertEquals(gold - 400, GameState.gold);
		Phone.press(13);
		assertEquals(0, screen());
		Phone.waitFor("saved", () -> Peek.message() == GameController2.texts[38]);
	}

	@Test
	public void t12a_diceRoundThatLeavesLessThanTheStakeEndsOnAnyKeyWithoutTakingIt() {
		// Upgrades spend the gold down to less than 200 above the next one's cost.
		Phone.press(10);
		// Takes 200 plus 15 per hp level as the next upgrade's cost. For example, 1000 gold at
		// level 2 costs 230 and leaves 770, which is still at least 200, so it buys again.
		while (GameState.gold - 200 - GameState.hpLevel * 15 >= 200) {
			Phone.press(3);
		}
		Phone.press(13);
		openDice();
		Phone.press(12);
		// Rounds until one leaves less than 200; with more left, any key starts the next for 200.
		for (int i = 0; i < 12; i++) {
			Phone.press(4);
			Phone.press(4);
			Phone.press(4);
			Phone.waitFor("result shown", () -> (Integer) Peek.screen("dialogWait") <= 0);
			if (GameState.gold < 200) {
				break;
			}
			Phone.press(4);
		}
		int gold = GameState.gold;
		assertTrue("a round left less than 200", gold < 200);
		// Below the stake, any key closes the board without charging.
		Phone.press(4);
		assertFalse("ended", GameController2.dialogActive);
		assertEquals("no new stake", gold, GameState.gold);
		// Back from the upgrades saves what t13 leaves and t14 continues.
		Phone.press(10);
		Phone.press(13);
		Phone.waitFor("saved", () -> Peek.message() == GameController2.texts[38]);
	}

	@Test
	public void t13_exitAsksThenReturnsToTheMainMenu() {
		// Taken before leaving, so that t14 can compare the continued game with it.
		left = progress();
		// The system menu opens, up wraps to exit, and select asks. Back declines to the menu, and
		// the two selects that follow reopen the prompt and confirm it.
		Phone.press(12);
		Phone.press(0);
		Phone.press(12);
		assertEquals("prompt", (byte) 5, Peek.get(Peek.play(), "subState"));
		Phone.press(13);
		assertEquals((byte) 0, Peek.get(Peek.play(), "subState"));
		assertEquals(1, screen());
		Phone.press(12);
		Phone.press(12);
		Phone.waitFor("main menu", () -> Phone.at(5));
		assertEquals("main list", 0, Phone.menu().subState);
	}

	@Test
	public void t14_continueRestoresTheSavedGame() {
		// On the main menu, select keeps the cursor on continue, and a second select loads the
		// save, which shows message 39.
		Phone.press(12);
		assertEquals("continue", 0, Phone.menu().cursorPos);
		Phone.press(12);
		Phone.waitFor("play screen", () -> GameController.state == 3);
		assertSame("restored", GameController2.texts[39], Peek.message());
		assertArrayEquals(left, progress());
	}

	@Test
	public void t15_moreGamesAsksThePlatformAndQuits() {
		// Leaves for the main menu the same way as t13. Entry 1 there is "More games", and its
		// select ends the app.
		Phone.press(12);
		Phone.press(0);
		Phone.press(12);
		Phone.press(12);
		Phone.waitFor("main menu", () -> Phone.at(5));
		Phone.select(1);
		Phone.quitOn(12);
	}

	/**
	 * Gold, potions, levels and stats, missions, the task, the steered hero, scene and place, dice
	 * wins and their points (the "jifen" record).
	 */
	static int[] progress() {
		// The order matters, because assertArrayEquals compares the two snapshots position by
		// position.
		return new int[] {GameState.gold, GameController2.potionCount, GameState.hpLevel, GameState.attackLevel,
				GameState.critLevel, GameState.maxHp, GameState.attack, GameState.critRate, ObjectPool.activeCount,
				ObjectPool.getId(0), ObjectPool.states[0], ObjectPool.states[1], GameController2.listCount,
				GameController2.taskStatus[0], World.playerIndex, World.sceneMap.sceneId(), Peek.hx(), Peek.hy(),
				GameController2.diceWins, GameController2.smallGamePoints};
	}
}
