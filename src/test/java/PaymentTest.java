/*
 * Takes one new game with sound off through the shop's paid offers, the payment pages and the paid
 * map features. After each touch it reads GameController2's screen fields, the ScriptPlayer in
 * ResourceLoader.soundTable and the score book. State carries from test to test: t02 and t03 leave
 * gold at 0, t04 pays items 2-4 and so funds t05's upgrades, t06 adds mission 17, t07 pays through
 * its exit, and t08 dies in the woods that t07 reached. In t02 the sending fails each time, and
 * payPaid makes a payment succeed by writing stateDone on the confirmation page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pay offers and the payment pages of one new game with the billing stand-in
 * (ResourceLoader.soundTable), driven by touches, in name order: the shop's offers, the pages
 * that always fail, the not-enough-gold prompts; then, with the stand-in set to paid by the tests
 * alone, the rewards of items 2-4, upgrades bought with them, the town's paid exit gate of
 * mission 17 (item 0) and, in the woods behind it, the death prompt's revive offer (item 6).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {
	@BeforeClass
	public static void launch() {
		Phone.launch();
		// Answers no to sound and leaves the game on the play screen, where t01 starts.
		Peek.newGame(false);
	}

	/**
	 * Values the tests use: 0 play, 8 shop list or offer, 9 payment page, 10 death prompt.
	 */
	static int screen() {
		return GameController2.screenState;
	}

	static boolean prompt() {
		// introMode is private, so it is read by reflection; it is true while a not-enough-gold
		// prompt shows.
		return (Boolean) Peek.screen("introMode");
	}

	/** Accepts the offer on show; on the confirmation page the stand-in is set to paid. */
	static void payPaid() {
		// Key 4 on an offer opens the payment page, whose state 1 is the confirmation.
		Phone.press(4);
		assertEquals(9, screen());
		assertEquals("confirmation page", 1, ResourceLoader.soundTable.state);
		// Writing stateDone skips sending; the game then pays the reward and moves the state to
		// stateFinished.
		ResourceLoader.soundTable.state = ResourceLoader.soundTable.stateDone;
		Phone.waitFor("reward paid", () -> ResourceLoader.soundTable.state == ResourceLoader.soundTable.stateFinished);
	}

	@Test
	public void t01_shopRowsOneToThreeOfferItemsTwoToFourAndBackReturnsToTheList() {
		// 13 on the play screen opens the shop list.
		Phone.press(13);
		assertEquals(8, screen());
		for (int row = 1; row <= 3; row++) {
			// Key 1 moves down a row and key 4 opens its offer, with menuMode row + 1: for
			// example, row 3 offers item 4.
			Phone.press(1);
			Phone.press(4);
			assertEquals(1, GameController2.modeMarker);
			assertEquals(row + 1, GameController2.menuMode);
			Phone.press(13);
			assertEquals("the list", 0, GameController2.modeMarker);
			assertEquals(8, screen());
		}
		Phone.press(1);
	}

	@Test
	public void t02_paymentAlwaysFailsOnItsThreadRetrySendsAgainBackRestartsThenLeaves() {
		ScriptPlayer bill = ResourceLoader.soundTable;
		Phone.press(1);
		Phone.press(4);
		Phone.press(4);
		assertEquals(9, screen());
		assertEquals(1, bill.state);
		assertEquals(2, bill.feeIndex);
		// 12 sends, which shows state 100 and then stateFailed.
		Phone.press(12);
		Phone.waitFor("sending", () -> bill.state == 100);
		Phone.waitFor("failed", () -> bill.state == bill.stateFailed);
		// 12 on the failure page sends again.
		Phone.press(12);
		Phone.waitFor("sending again", () -> bill.state == 100);
		Phone.waitFor("failed again", () -> bill.state == bill.stateFailed);
		// Each 13 steps back one level: failure to confirmation, confirmation to offer, offer to
		// list.
		Phone.press(13);
		assertEquals("confirmation page again", 1, bill.state);
		Phone.press(13);
		assertEquals("the offer", 8, screen());
		assertEquals(1, GameController2.modeMarker);
		Phone.press(13);
		assertEquals(0, GameController2.modeMarker);
		// Nothing was paid, so gold is still 0 and no points were gained.
		assertEquals(0, GameState.gold);
		assertEquals(0, (int) Peek.screen("pointsGained"));
	}

	@Test
	public void t03_notEnoughGoldPromptsOfShopAndUpgradesConfirmToTheOfferOfItemTwo() {
		Phone.press(0);
		// With 0 gold, buying shows the prompt, and 12 on it opens the offer of item 2 instead of
		// buying.
		Phone.press(4);
		assertTrue(prompt());
		Phone.press(12);
		assertFalse(prompt());
		assertEquals(2, GameController2.menuMode);
		assertEquals(1, GameController2.modeMarker);
		Phone.press(13);
		Phone.press(13);
		assertEquals(0, screen());
		// Key 10 opens the upgrades and key 3 tries one; that prompt also leads to item 2's offer
		// in the shop.
		Phone.press(10);
		Phone.press(3);
		assertTrue(prompt());
		Phone.press(12);
		assertEquals("the shop", 8, screen());
		assertEquals(2, GameController2.menuMode);
		assertEquals(1, GameController2.modeMarker);
		Phone.press(13);
		Phone.press(13);
		assertEquals(0, screen());
	}

	@Test
	public void t04_paidItemsTwoToFourPayTheirRewardsAndShopPointsGrantAchievements() {
		short[][] texts = GameController2.texts;
		TaskBook book = GameController2.scoreTable;
		Phone.press(13);
		Phone.press(1);
		Phone.press(4);
		payPaid();
		// Item 2 pays 8888 gold, counted up from 0.
		assertEquals(8888, GameState.gold);
		Phone.press(12);
		assertEquals("the list", 8, screen());
		assertEquals(0, GameController2.modeMarker);
		// The item's message, text 34, follows the save's message, so it is polled.
		Phone.waitFor("its message after the save's", () -> Peek.message() == texts[34]);
		Phone.press(1);
		Phone.press(4);
		payPaid();
		assertEquals(4, GameController2.rewardCount);
		// Book state 2 is unlocked; 4 points reach item 30.
		assertEquals("4 points: item 30", 2, book.stateOf(30));
		assertEquals(5, GameController2.achievePoints);
		Phone.press(12);
		// Row 3 again opens no offer once item 3 is bought.
		Phone.press(4);
		assertEquals("bought: no offer", 0, GameController2.modeMarker);
		Phone.waitFor("its message after the save's", () -> Peek.message() == texts[35]);
		Phone.press(1);
		Phone.press(4);
		payPaid();
		// Item 4 sets rewardFlag and fills rage to 30, and 6 points reach book item 31.
		assertEquals(1, GameController2.rewardFlag);
		assertEquals(30, GameState.rage);
		assertEquals("6 points: item 31", 2, book.stateOf(31));
		Phone.press(12);
		Phone.press(13);
		assertEquals(0, screen());
	}

	@Test
	public void t05_upgradeCostsTwoHundredPlusFifteenALevelAndStopsAtFifty() {
		Phone.press(10);
		int gold = GameState.gold;
		int hp = GameState.maxHp;
		// From level 0, the first buy costs 200 and adds 1 hp, and the second costs 200 + 15 * 1 =
		// 215 and adds 2 hp.
		Phone.press(3);
		Phone.press(3);
		assertEquals(2, GameState.hpLevel);
		assertEquals(hp + 1 + 2, GameState.maxHp);
		assertEquals(gold - 200 - 215, GameState.gold);
		// The level 47 more buys would reach.
		GameState.hpLevel = 49;
		// From 49, one buy costs 200 + 15 * 49 = 935 and adds 50 hp.
		gold = GameState.gold;
		hp = GameState.maxHp;
		Phone.press(3);
		assertEquals(50, GameState.hpLevel);
		assertEquals(hp + 50, GameState.maxHp);
		assertEquals(gold - 935, GameState.gold);
		// At 50 a press changes neither level, hp nor gold.
		Phone.press(3);
		assertEquals("at the cap", 50, GameState.hpLevel);
		assertEquals(hp + 50, GameState.maxHp);
		assertEquals("nothing charged", gold - 935, GameState.gold);
		Phone.press(13);
	}

	@Test
	public void t06_roadGuardOpensMission17AndKey6ScrollsToItsDecadeAndOpensItsPage() {
		// Below the road guard by the town's east port; the walk there shows nothing new.
		World.scene.setPosition(World.playerLayer, World.playerIndex, 600, 250);
		// Walks up (key 0) until the hero faces NPC 4, then fire starts the talk.
		Peek.walkTo(0, 4);
		Phone.press(4);
		assertTrue(Peek.shows("talk_5"));
		Peek.readTalk();
		// The talk adds mission 17 as the newest active mission.
		assertEquals(17, ObjectPool.getId(ObjectPool.activeCount - 1));
		TaskBook book = GameController2.scoreTable;
		Phone.press(6);
		// Key 6 opens the book on item 74, and five presses of 1 reach item 79.
		assertEquals("the decade of kind 17", 74, book.selectedItem());
		for (int i = 0; i < 5; i++) {
			Phone.press(1);
		}
		assertEquals(79, book.selectedItem());
		assertEquals("unlocked again by mission 17", 2, book.selectedState());
		Phone.press(4);
		assertTrue((Boolean) Peek.screen("overlayOpen"));
		Phone.press(13);
		Phone.press(13);
		assertEquals(0, screen());
	}

	@Test
	public void t07_kind17ExitPlaysFeeTalkPushesBackOffersItemZeroAndOpensOncePaid() {
		int y = Peek.hy();
		// Holding east into the port starts the fee talk and pushes the hero 32 px back up.
		Phone.hold(3, "fee talk at the port", () -> GameMode.blocked);
		assertTrue(Peek.shows("shoufei_1"));
		assertEquals("pushed back", y - 32, Peek.hy());
		Peek.readTalk();
		assertEquals("the offer", 8, screen());
		assertEquals(0, GameController2.menuMode);
		assertEquals(1, GameController2.modeMarker);
		Phone.press(13);
		assertEquals(0, screen());
		// rewardGold reads 3 after declining and 1 after paying.
		assertEquals("declined", 3, (int) Peek.screen("rewardGold"));
		// West, back down to the road's row, then east again reaches the same port in scene 0.
		Phone.hold(2, "west of the port", () -> Peek.hx() <= 600);
		Phone.hold(1, "down to the road", () -> Peek.hy() >= y);
		Phone.hold(3, "fee talk again", () -> GameMode.blocked);
		assertEquals(0, World.sceneMap.sceneId());
		Peek.readTalk();
		int gold = GameState.gold;
		payPaid();
		// Item 0 pays 5000 gold, and its 10 points unlock book item 32.
		assertEquals(gold + 5000, GameState.gold);
		assertEquals(1, (int) Peek.screen("rewardGold"));
		assertEquals("10 points: item 32", 2, GameController2.scoreTable.stateOf(32));
		Phone.press(12);
		assertEquals(0, screen());
		// Paid, the port now loads scene 1.
		Phone.hold(1, "through the port", () -> GameController.state != 3);
		Phone.waitFor("the woods", () -> GameController.state == 3);
		assertEquals(1, World.sceneMap.sceneId());
		assertTrue("kind 17's entry talk", Peek.shows("lod"));
		Peek.readTalk();
	}

	@Test
	public void t08_deathPromptLeadsToTheReviveOfferWhosePaymentRevives() {
		// Beside the first bandit; one blow kills.
		World.scene.setPosition(World.playerLayer, World.playerIndex, World.scene.getX(1, 0) - 30, World.scene.getY(1, 0));
		GameState.hp = 30;
		// Death opens the prompt for item 6 at introPhase 0.
		Phone.waitFor("revive prompt", () -> screen() == 10);
		assertEquals(0, GameController2.introPhase);
		assertEquals(6, GameController2.menuMode);
		// 12 turns the prompt into the offer and 12 again opens payment; 13 there goes back to
		// screen 10, not to play.
		Phone.press(12);
		assertEquals("the offer", 1, GameController2.introPhase);
		Phone.press(12);
		assertEquals(9, screen());
		Phone.press(13);
		assertEquals("back to the prompt screen", 10, screen());
		Phone.press(12);
		assertEquals(9, screen());
		// The paid reward restores hp to maxHp and clears both death flags.
		ResourceLoader.soundTable.state = ResourceLoader.soundTable.stateDone;
		Phone.waitFor("reward paid", () -> ResourceLoader.soundTable.state == ResourceLoader.soundTable.stateFinished);
		assertEquals(GameState.maxHp, GameState.hp);
		assertFalse(GameMode.dying);
		assertFalse(Renderer.playerDead);
		assertEquals(1, GameMode.specialMode);
		Phone.press(12);
		assertEquals(0, screen());
		assertTrue("protected", GameState.reviveTimer > 0);
	}
}
