import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.impl.Rectangle;

/**
 * The play screen (GameController state 3, screenState 0) of one new game, driven by touches:
 * the town (scene 0) at the debug start, its port into the woods (scene 1) and the fight with
 * the woods' bandits, then the temple (scene 2), where the hero dies, and the landscape notice
 * back at the main menu. The tests run in name order on the same running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/** Colour paintScene covers the empty part of the hp and rage gauges with. */
	private static final int GAUGE_GAP = 3802922;

	@BeforeClass
	public static void launch() {
		Phone.launch();
	}

	@Test
	public void t01_newGameEntersDebugStartSceneWithHeroAndItsMusic() throws Exception {
		Phone.toStory();
		Player storyTune = MusicPlayer.players[0];
		Phone.press(12);
		Phone.waitFor("play screen", () -> GameController.state == 3);
		DataInputStream in = new DataInputStream(PlayTest.class.getResourceAsStream("/gd/debug.dat"));
		int x = le(in);
		int y = le(in);
		le(in);
		int scene = le(in);
		assertEquals(scene, World.sceneMap.sceneId());
		assertEquals(0, GameController2.screenState);
		assertEquals(2, World.playerLayer);
		assertEquals("Bao Zheng steered", 3, World.scene.getType(2, World.playerIndex));
		assertEquals(x, hx());
		assertEquals("y on a tile's last row, 30 lower", y / 16 * 16 - 1 + 30, hy());
		assertTrue("the scene's NPCs", World.scene.types[0][0] >= 0);
		assertTrue("the scene's ports", World.sceneMap.portCount > 0);
		assertEquals("portrait of stage 1", 75, World.scene.getType(3, 3));
		assertEquals(1, Peek.play().stage);
		assertEquals("camera on the hero", Math.max(0, x - World.centerX), TileLayer.dims[0][3]);
		assertNotSame("the scene's tune", storyTune, MusicPlayer.players[0]);
		Phone.frames(5);
		assertEquals("scene tune started", Player.STARTED, MusicPlayer.players[0].getState());
	}

	@Test
	public void t02_heldKeyWalksAndTurnsHeroReleaseStopsHim() {
		int x = hx();
		Phone.hold(2, "walked left", () -> hx() <= x - 4);
		assertEquals("faces left", 2, World.scene.getDirection(2, World.playerIndex));
		Phone.frames(2);
		int stop = hx();
		assertEquals(0, state());
		Phone.frames(2);
		assertEquals("stopped", stop, hx());
		// Down to the plot NPC of the first mission (found by the mission's target cell).
		int npcY = World.scene.getY(0, npc());
		Phone.hold(1, "walked down", () -> hy() >= npcY - 16);
		assertEquals("faces down", 0, World.scene.getDirection(2, World.playerIndex));
		Phone.waitFor("faces the NPC", () -> GameState.talkIndex == npc());
	}

	@Test
	public void t03_potionHealsHundredUpToMaxOnlyWhenHurtAndShopOpensWhenNoneLeft() {
		Phone.press(9);
		assertEquals("full hp: none used", 2, GameController2.potionCount);
		// The town has no enemy to wound the hero.
		GameState.hp = GameState.maxHp - 150;
		Phone.press(9);
		assertEquals(GameState.maxHp - 50, GameState.hp);
		assertEquals(1, GameController2.potionCount);
		Phone.press(9);
		assertEquals("capped", GameState.maxHp, GameState.hp);
		assertEquals(0, GameController2.potionCount);
		Phone.press(9);
		assertEquals("shop", 8, GameController2.screenState);
		Phone.press(13);
		assertEquals(0, GameController2.screenState);
	}

	@Test
	public void t04_cameraFollowsAJumpAtFifteenPixelsAFrameInsideMapAndFirstMissionBarsThePort() {
		byte[] port = World.sceneMap.data;
		int x = hx();
		int y = hy();
		// No key moves the hero more than 4 px a frame; a jump onto the port shows the camera's
		// limit, and waiting there shows the first mission's exit rule.
		World.scene.setPosition(2, World.playerIndex, (port[0] << 4) + 8, (port[1] << 4) + 8);
		assertEquals("camera steps at most 15 px", 15, largestCameraStep(24));
		assertEquals("camera stops at the map's right edge", TileLayer.dims[0][2] - TileLayer.dims[0][1],
				TileLayer.dims[0][3]);
		assertEquals("camera keeps the hero's row centred", hy() - World.centerY, TileLayer.dims[1][3]);
		assertEquals("no scene change", 3, GameController.state);
		assertEquals(0, World.sceneMap.sceneId());
		// Renderer sets these on a big hit; mode 3 moves the view by the amplitude on odd ticks.
		TileLayer tiles = World.tiles;
		tiles.shakeX = 4;
		tiles.shakeY = 4;
		tiles.shakeDuration = 6;
		tiles.shakeTimer = 0;
		tiles.shakeMode = 3;
		Phone.waitFor("view shaken", () -> TileLayer.dims[0][6] == -4);
		Phone.waitFor("shake over", () -> tiles.shakeMode == 0);
		assertEquals("view back", 0, TileLayer.dims[0][6]);
		World.scene.setPosition(2, World.playerIndex, x, y);
		Phone.waitFor("faces the NPC", () -> GameState.talkIndex == npc());
	}

	@Test
	public void t05_portLoadsTargetSceneWithHeroOnTargetTileAndFacing() {
		// The first mission's talk opens the next mission, whose rule leaves the exits open.
		Phone.press(4);
		Peek.readTalk();
		byte[] port = World.sceneMap.data.clone();
		// The road to the port is 420 px long; walking it shows nothing t02 has not.
		World.scene.setPosition(2, World.playerIndex, (port[0] << 4) - 12, (port[1] << 4) + 8);
		Phone.hold(3, "loading", () -> GameController.state == 1);
		Phone.waitFor("play screen", () -> GameController.state == 3);
		assertEquals(port[4], World.sceneMap.sceneId());
		assertEquals("the fighter steered", 18, World.scene.getType(2, World.playerIndex));
		assertEquals(port[6] << 4, hx());
		assertEquals(((port[7] << 4) - 1) / 16 * 16 - 1, hy());
		assertEquals(port[8], World.scene.getDirection(2, World.playerIndex));
		assertEquals(3, Peek.play().stage);
	}

	@Test
	public void t06_blockingTileStopsHeldWalk() {
		Phone.hold(3, "walked east", () -> hx() >= 150);
		int[] last = {hy(), 0};
		Phone.hold(1, "stopped by a tile", () -> {
			Phone.frames(1);
			last[1] = last[0] == hy() ? last[1] + 1 : 0;
			last[0] = hy();
			return last[1] == 3;
		});
		int type = World.scene.getType(2, World.playerIndex);
		assertTrue(World.tiles.isBlocked(hx() + World.resourceX[type], hy() + 1 + World.resourceY[type],
				World.resourceW[type], World.resourceH[type]));
	}

	@Test
	public void t07_fireChainsTheThreeStrikesAndReleaseEndsAHeldOneAlsoInItsFrame() {
		Phone.hold(3, "faces east", () -> World.scene.getDirection(2, World.playerIndex) == 3);
		Phone.waitFor("standing", () -> state() == 0);
		Phone.press(4);
		assertEquals(2, state());
		assertFalse("release ends the held strike", GameState.actionHeld);
		assertEquals(0, pose());
		Phone.press(4);
		assertEquals("second strike queued", 3, pose());
		Phone.waitFor("second strike", () -> state() == 3);
		Phone.press(4);
		assertEquals(4, pose());
		Phone.waitFor("third strike", () -> state() == 4);
		Phone.waitFor("chain over", () -> state() == 0);
		Phone.tap(4);
		assertEquals(2, state());
		assertFalse("a release in the press's frame ends it too", GameState.actionHeld);
		assertEquals(0, pose());
		Phone.waitFor("strike over", () -> state() == 0);
	}

	@Test
	public void t08_hitsRaiseComboHitsRageAndPopupsUntilTheBanditFalls() {
		int hits = GameState.hitCount;
		strikeUntil("a hit", () -> GameState.hitCount > hits);
		assertTrue("combo shown", GameState.combo > 0 && GameState.comboTimer > 0);
		assertTrue("damage popup", Arrays.stream(GameState.popupTimers).anyMatch(t -> t > 0));
		strikeUntil("a kill", () -> GameState.killCount > 0);
		assertEquals(1, GameState.killCount);
		assertTrue("hp 150 takes two hits or more", GameState.hitCount >= 2);
		assertEquals("a point of rage a hit", GameState.hitCount, GameState.rage);
	}

	@Test
	public void t09_directionKeyCancelsStrikeAndTurnsHero() {
		Phone.waitFor("standing", () -> state() == 0);
		Phone.press(4);
		assertEquals(2, state());
		Phone.press(0);
		assertEquals(0, state());
		assertEquals("faces up", 1, World.scene.getDirection(2, World.playerIndex));
		Phone.hold(3, "faces east", () -> World.scene.getDirection(2, World.playerIndex) == 3);
	}

	@Test
	public void t10_hudDrawsHpAndRageGaugesAndPotionCount() throws Exception {
		// The bandits' blows come at random; the gauge is read at a known hp.
		GameState.hp = GameState.maxHp * 2 / 5;
		int digit = colour(ImageSet.load("number5.dat").images[GameController2.potionCount]);
		Phone.waitFor("no shake", () -> World.tiles.shakeMode == 0);
		afterPaint();
		assertEquals("hp gauge", 61 + GameState.hp * 1000 / GameState.maxHp * 65 / 1000, gapStart(10));
		assertEquals("rage gauge", 61 + GameState.rage * 1000 / 30 * 65 / 1000, gapStart(26));
		assertEquals("potion count", digit, pixel(342, 10));
	}

	@Test
	public void t11_cameraScrollsTheWoodsBufferAndTheMapShowsWhereItScrolledTo() {
		// East until the other bandits are on screen (for the special attack next).
		Phone.hold(3, "walked east", () -> hx() >= 345);
		Phone.waitFor("camera on the hero", () -> TileLayer.dims[0][3] == hx() - World.centerX);
		assertEquals("the woods keep their tiles in a wrapping buffer", 1, World.tiles.header[0]);
		afterPaint();
		// Columns that came into view while scrolling, below the HUD and away from the actors.
		for (int x = 300; x < 360; x += 20) {
			assertEquals("tile at " + x, tileColour(x, 300), pixel(x, 300));
		}
	}

	@Test
	public void t12_specialAttackNeedsFullRageRunsFiftyFramesAndEmptiesRage() {
		int rage = GameState.rage;
		Phone.press(5);
		assertFalse("rage below 30: nothing", GameState.specialActive);
		assertEquals(rage, GameState.rage);
		// Each hit gives a point of rage; the four bandits give about twelve, not thirty.
		GameState.rage = 30;
		int hits = GameState.hitCount;
		Phone.press(5);
		assertEquals(5, state());
		assertTrue(GameState.specialActive);
		assertEquals("emptied, then a point a hit", GameState.hitCount - hits, GameState.rage);
		assertTrue("timer from 50", GameState.specialTimer > 40 && GameState.specialTimer <= 50);
		// The hero cannot be hurt now; the result page counts his hp up a point a frame.
		GameState.hp = 40;
		int x = hx();
		Phone.hold(2, "three frames", () -> {
			Phone.frames(3);
			return true;
		});
		assertEquals("no walking during the special attack", x, hx());
		// A full gauge again: the special attack's later strikes must not raise it past 30.
		GameState.rage = 30;
		int later = GameState.hitCount;
		Phone.waitFor("special over", () -> !GameState.specialActive);
		assertEquals(0, GameState.specialTimer);
		assertEquals(0, state());
		assertTrue(GameState.hitCount > later);
		assertEquals("rage capped", 30, GameState.rage);
	}

	@Test
	public void t13_wonFightOpensResultPageThatCountsUpAndGradesByTable() {
		Phone.waitFor("result page", () -> GameState.showResult);
		int enemies = 0;
		for (int i = 0; i < World.scene.types[1].length; i++) {
			enemies += World.scene.types[1][i] >= 0 ? 1 : 0;
		}
		assertEquals("every bandit killed", enemies, GameState.killCount);
		Phone.waitFor("counted up", () -> GameState.resultState == 4);
		assertEquals(GameState.hp, GameState.shownHp);
		assertEquals(GameState.maxCombo, GameState.shownCombo);
		assertEquals(GameState.killCount, GameState.shownKills);
		Phone.frames(1);
		assertEquals("no row met", 4, GameController2.chosenLevel);
		// The scene holds too few bandits for any row; targets that just meet the last row.
		int[] row = GameState.gradeTable[3];
		int maxHp = GameState.maxHp;
		GameState.maxHp = GameState.hp * 100 / row[0];
		GameState.maxCombo = row[1];
		GameState.killCount = row[2];
		assertTrue("counting up", GameState.shownKills < GameState.killCount);
		Phone.waitFor("grade of the last row", () -> GameController2.chosenLevel == 3);
		GameState.maxHp = maxHp;
	}

	@Test
	public void t14_uploadPageTimesOutWithTheRefusingServerAndBackCloses() {
		Phone.press(13);
		assertEquals(5, GameState.resultState);
		Phone.waitFor("points listed", () -> ResourceLoader.painter.text != null);
		assertTrue(ResourceLoader.painter.text.contains("本次杀敌积分：" + GameController2.killPoints));
		Phone.press(13);
		assertEquals("uploading", 1, ResourceLoader.uploadState);
		// GameMode waits 10 s for the server; the stand-in never answers.
		ResourceLoader.rankManager.timeout = 200;
		Phone.waitFor("上传超时", () -> ResourceLoader.uploadState == 3);
		Phone.press(12);
		assertFalse(GameState.showResult);
	}

	@Test
	public void t15_deathOpensReviveOfferAndBackPlaysOverThenMenu() {
		byte[] port = World.sceneMap.data;
		int east = port.length - 9;
		// To the woods' east port (the temple): its path shows nothing t06 has not.
		World.scene.setPosition(2, World.playerIndex, (port[east] << 4) - 12, (port[east + 1] << 4) + 8);
		Phone.hold(3, "loading", () -> GameController.state == 1);
		Phone.waitFor("next scene", () -> GameController.state == 3);
		// One blow kills; waiting for thirty would take a minute.
		GameState.hp = 30;
		int blows = GameState.missCount;
		Phone.hold(3, "walked east", () -> hx() >= 200);
		Phone.waitFor("killed", () -> Renderer.playerDead);
		assertEquals(0, GameState.hp);
		assertEquals(blows + 1, GameState.missCount);
		assertTrue(GameMode.dying);
		Phone.waitFor("revive offer", () -> GameController2.screenState == 10);
		assertEquals(6, GameController2.menuMode);
		assertEquals(0, GameController2.introPhase);
		Phone.press(13);
		assertEquals(0, GameController2.screenState);
		assertTrue("the over talk", Peek.shows("over"));
		Peek.readTalk();
		Phone.waitFor("main menu", () -> GameController.state == 2);
	}

	@Test
	public void t16_landscapeShowsTheNoticeAndAKeyResumesOnceTurnedBack() {
		Rectangle portrait = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayRectangle();
		turn(new Rectangle(0, 0, portrait.height, portrait.width));
		Phone.waitFor("notice", () -> GameController.state == 0);
		turn(portrait);
		Phone.frames(2);
		Phone.press(4);
		assertEquals("the main menu again", 2, GameController.state);
	}

	/** Gives the device's screen that size, as the emulator's Resize button does. */
	static void turn(Rectangle screen) {
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(screen);
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	static int state() {
		return World.scene.getState(2, World.playerIndex);
	}

	static int pose() {
		return World.scene.getPose(2, World.playerIndex);
	}

	static int hx() {
		return World.scene.getX(World.playerLayer, World.playerIndex);
	}

	static int hy() {
		return World.scene.getY(World.playerLayer, World.playerIndex);
	}

	/** The layer-0 index of the NPC whose cell the first active mission targets. */
	static int npc() {
		int cell = ObjectPool.missions[ObjectPool.active[0]].target;
		for (int i = 0; i < World.scene.types[0].length; i++) {
			if (World.scene.types[0][i] >= 0 && World.scene.getCell(0, i) == cell) {
				return i;
			}
		}
		throw new AssertionError("no NPC with cell " + cell);
	}

	/** Presses fire every other frame until done. */
	static void strikeUntil(String what, BooleanSupplier done) {
		Phone.waitFor(what, () -> {
			if (!done.getAsBoolean()) {
				Phone.press(4);
				Phone.frames(1);
			}
			return done.getAsBoolean();
		});
	}

	/** Follows the camera for n frames; the largest step it took from one frame to the next. */
	static int largestCameraStep(int n) {
		int largest = 0;
		int[] seen = new int[3];
		for (int i = 0; i <= n; i++) {
			int f = GameController2.frameCount;
			Phone.waitFor("next frame", () -> GameController2.frameCount != f);
			int x = TileLayer.dims[0][3];
			int y = TileLayer.dims[1][3];
			if (i > 0 && GameController2.frameCount == seen[0] + 1) {
				largest = Math.max(largest, Math.max(Math.abs(x - seen[1]), Math.abs(y - seen[2])));
			}
			seen[0] = GameController2.frameCount;
			seen[1] = x;
			seen[2] = y;
		}
		return largest;
	}

	/** The colour of the device's screen at x, y, as the last frame left it. */
	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Waits until a frame has been painted a moment ago. */
	static void afterPaint() {
		int f = GameController2.frameCount;
		Phone.waitFor("a frame", () -> GameController2.frameCount != f);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** x where the gauge drawn on screen row y turns to the empty colour (126 for a full one). */
	static int gapStart(int y) {
		int x = 53;
		while (x < 126 && pixel(x, y) != GAUGE_GAP) {
			x++;
		}
		return x;
	}

	/** The colour of the map's tile (tile layer 0) that paintScene shows at screen x, y. */
	static int tileColour(int x, int y) {
		int mx = x - TileLayer.toPixelX(0);
		int my = y - TileLayer.toPixelY(0);
		byte[][] tiles = (byte[][]) Peek.get(World.tiles, "tileMap");
		int tile = tiles[0][(my >> TileLayer.shiftY) * TileLayer.dims[0][9] + (mx >> TileLayer.shiftX)];
		return colour(((ImageSet) Peek.get(World.tiles, "tileSet")).images[tile & 0xFF]);
	}

	static int colour(Image image) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static int le(DataInputStream in) throws Exception {
		return Integer.reverseBytes(in.readInt());
	}
}
