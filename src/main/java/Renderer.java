/**
 * Combat rules of the play screen. World.scene (ActorManager) calls update once a frame for every
 * active actor of layer 1 (enemies) and layer 4 (objects) before it moves them, hit when the
 * hero's attack frame touches one of them (once per swing) and hurt when an enemy's attack frame
 * touches the hero while the hero's protection timer is 0.
 *
 * Every actor of layers 1 and 4 has a row of 15 ints, in enemyState (layer 1) and objectState
 * (layer 4). Both tables are made once per game in GameController2.startGame, so their rows are
 * cleared when the first update or tick of a new scene finds World.scene.layerStates[1] at 0
 * (GameState.resetState clears it at every scene entry); a row is then set up from the actor's
 * type the first time the actor is seen. Row fields: HP, MAX_HP, ATTACK, BOSS, STEP, TIMER,
 * COOLDOWN, MARKER, LIVE and FACING below; 10 to 14 are unused.
 *
 * The rules that run once per frame (special attack, shake pause, end of the fight) are in tick.
 * It runs from the first update of each frame and from BackgroundDrawer.drawAll, which the play
 * screen paints every frame, so it also runs in a scene without enemies or objects.
 */
public final class Renderer {
	/** Row field: hit points left. */
	static final int HP = 0;
	/** Row field: hit points when full; 0 for an object that cannot be broken. */
	static final int MAX_HP = 1;
	/** Row field: hit points the hero loses when this actor's attack frame touches him. */
	static final int ATTACK = 2;
	/** Row field: 1 for a boss: 3 rage when killed, no stagger, and the grid of its scene. */
	static final int BOSS = 3;
	/** Row field: the enemy's step, which is also the state it is given: STAND, WALK, STRIKE or STAGGER. */
	static final int STEP = 4;
	/** Row field: frames left in a STRIKE or STAGGER step. */
	static final int TIMER = 5;
	/** Row field: frames before the enemy may strike again. */
	static final int COOLDOWN = 6;
	/** Row field: index of the layer-5 marker (type 83 or 84) that follows the actor, or -1. */
	static final int MARKER = 7;
	/** Row field: 0 before the row is set up in this scene, 1 while the actor fights, 2 once it is finished. */
	static final int LIVE = 8;
	/** Row field: the direction the enemy was last turned to, -1 before the first turn. */
	static final int FACING = 9;

	/** Enemy states given to World.scene: stand, walk toward the hero, strike, reel from a hit. */
	static final byte STAND = 0;
	static final byte WALK = 1;
	static final byte STRIKE = 2;
	static final byte STAGGER = 3;

	/** An enemy walks toward a hero nearer than SIGHT pixels on both axes, SPEED pixels a frame. */
	static final int SIGHT = 150;
	static final int SPEED = 2;
	/** An enemy strikes when the hero is within REACH_X and REACH_Y pixels. */
	static final int REACH_X = 40;
	static final int REACH_Y = 20;
	/** A strike lasts STRIKE_TIME frames; the next may start PAUSE frames after it ends. */
	static final int STRIKE_TIME = 10;
	static final int PAUSE = 20;
	/** Frames an enemy reels after a hit. */
	static final int STAGGER_TIME = 6;
	/** Frames the hero is protected after a blow. */
	static final int PROTECT = 20;
	/** Frames the combo counter stays after a hit. */
	static final int COMBO_TIME = 40;
	/** Rage is full at 30; the special attack needs it full. */
	static final int RAGE_FULL = 30;
	/** During the special attack every enemy on screen is struck once every SPECIAL_STEP frames. */
	static final int SPECIAL_STEP = 10;
	/** Frames after a shake before the next may start. */
	static final int SHAKE_PAUSE = 20;

	/**
	 * Per actor type: type, hit points, damage to the hero, boss flag. Other layer-1 types fight
	 * as ENEMY, other layer-4 types are the unbreakable OBJECT.
	 */
	private static final int[][] TYPES = { { 76, 1000, 60, 1 }, { 89, 1500, 80, 1 } };
	private static final int[] ENEMY = { -1, 150, 30, 0 };
	private static final int[] OBJECT = { -1, 0, 0, 0 };

	/** One row per layer-1 actor; made in GameController2.startGame. */
	static int[][] enemyState;
	/**
	 * 1 while the scene's boss lives: paintScene then draws the blinking grid lines of its arena,
	 * with the centre cross (fullGrid) once the boss is down to half its hit points.
	 */
	static int gridMode;
	static boolean fullGrid;
	/** The last marker resumeGame spawned on layer 5. */
	static int markerId;
	/** Layer-1 index + 1 of the scene's boss, 0 when the scene has none or it is dead. */
	static int bossIndex;
	/** Frames before the next shake may start; 0 at scene entry. */
	static int shakeCooldown;
	/** Set when the hero's hit points run out; stops every attack until the paid revive clears it. */
	static boolean playerDead;
	/** One row per layer-4 actor; made in GameController2.startGame. */
	int[][] objectState;

	/** True from the first enemy seen in a scene until that scene's fight is won. */
	private static boolean fightOpen;

	public Renderer() {
	}

	/** Once a frame for every active actor of layers 1 and 4, before World.scene moves it. */
	void update(int layer, int index) {
		enterScene();
		if (World.scene.isDone(layer, index)) {
			return;
		}
		int[] row = row(layer, index);
		if (row[LIVE] == 0) {
			setUp(layer, index);
		}
		if (layer != 1 || row[LIVE] != 1) {
			return;
		}
		ActorManager scene = World.scene;
		int x = scene.getX(1, index);
		int y = scene.getY(1, index);
		if (row[MARKER] >= 0) {
			scene.setPosition(5, row[MARKER], x, y);
		}
		if (row[COOLDOWN] > 0) {
			row[COOLDOWN]--;
		}
		// The fight stops while the hero is dead, during his special attack and while a talk is
		// shown; a strike then breaks off.
		boolean free = !playerDead && !GameState.specialActive && !GameMode.blocked;
		// A strike or a stagger runs out its frames before the enemy looks for the hero again.
		if (row[TIMER] > 0) {
			if (row[STEP] == STRIKE && !free) {
				row[TIMER] = 0;
			} else if (--row[TIMER] > 0) {
				return;
			}
		}
		int dx = scene.getX(World.playerLayer, World.playerIndex) - x;
		int dy = scene.getY(World.playerLayer, World.playerIndex) - y;
		byte step = STAND;
		int sx = 0;
		int sy = 0;
		if (free && Math.abs(dx) <= SIGHT && Math.abs(dy) <= SIGHT) {
			// Turns to the axis the hero is farther along: 0 down, 1 up, 2 left, 3 right.
			int dir = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0);
			if (row[FACING] != dir) {
				row[FACING] = dir;
				scene.setDirection(1, index, (byte) dir);
			}
			if (Math.abs(dx) <= REACH_X && Math.abs(dy) <= REACH_Y) {
				if (row[COOLDOWN] == 0) {
					step = STRIKE;
					row[TIMER] = STRIKE_TIME;
					row[COOLDOWN] = STRIKE_TIME + PAUSE;
				}
			} else {
				step = WALK;
				if (Math.abs(dx) > REACH_X) {
					sx = dx < 0 ? -SPEED : SPEED;
				}
				if (Math.abs(dy) > REACH_Y) {
					sy = dy < 0 ? -SPEED : SPEED;
				}
			}
		}
		row[STEP] = step;
		if (scene.getState(1, index) != step) {
			scene.setState(1, index, step);
		}
		scene.setSpeed(1, index, (byte) sx, (byte) sy);
	}

	/**
	 * The hero's attack frame touched this actor: the hero's attack in damage, doubled by a
	 * critical hit (critRate percent of the hits), which also shakes the screen.
	 */
	void hit(int layer, int index) {
		if (playerDead) {
			return;
		}
		boolean crit = MathUtil.randomRange(0, 100) < GameState.critRate;
		strike(layer, index, crit ? GameState.attack * 2 : GameState.attack, crit);
	}

	/**
	 * This actor's attack frame touched the hero: he loses its attack in hit points and is
	 * protected for PROTECT frames. At 0 hit points he is dead, which GameMode takes on through
	 * GameMode.dying.
	 */
	void hurt(int layer, int index) {
		int[] row = row(layer, index);
		if (playerDead || GameState.specialActive || row[LIVE] != 1) {
			return;
		}
		GameState.hp -= row[ATTACK];
		GameState.missCount++;
		World.scene.timers[World.playerLayer][World.playerIndex] = PROTECT;
		if (GameState.hp <= 0) {
			GameState.hp = 0;
			playerDead = true;
			GameMode.dying = true;
			GameState.actionHeld = false;
			World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
			World.scene.setSpeed(World.playerLayer, World.playerIndex, (byte) 0, (byte) 0);
		}
	}

	/**
	 * The rules that run once a frame: the scene entry check, the shake pause, the special attack
	 * (it strikes every enemy on screen every SPECIAL_STEP frames and ends after specialTimer
	 * frames) and the end of the fight, which opens the result page. BackgroundDrawer.drawAll
	 * calls it once every play frame.
	 */
	static void tick() {
		enterScene();
		if (shakeCooldown > 0) {
			shakeCooldown--;
		}
		if (GameState.specialActive) {
			if (GameState.specialTimer % SPECIAL_STEP == 0) {
				for (int i = 0; i < enemyState.length; i++) {
					if (enemyState[i][LIVE] == 1 && !World.scene.isDone(1, i) && onScreen(1, i)) {
						strike(1, i, GameState.attack * 2, true);
					}
				}
			}
			if (--GameState.specialTimer <= 0) {
				GameState.specialTimer = 0;
				GameState.specialActive = false;
				World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
			}
		}
		if (fightOpen && !GameState.showResult) {
			for (int i = 0; i < enemyState.length; i++) {
				if (enemyState[i][LIVE] == 1 && !World.scene.isDone(1, i)) {
					return;
				}
			}
			// Every enemy of the scene is down: the result page counts up hp, best combo and kills.
			fightOpen = false;
			if (GameState.combo > GameState.maxCombo) {
				GameState.maxCombo = GameState.combo;
			}
			GameState.resultState = 0;
			GameState.shownHp = 0;
			GameState.shownCombo = 0;
			GameState.shownKills = 0;
			GameState.showResult = true;
		}
	}

	/** Clears both tables once per scene and sets up the rows of the enemies the scene starts with. */
	private static void enterScene() {
		if (World.scene.layerStates[1] != 0) {
			return;
		}
		World.scene.layerStates[1] = 1;
		int[][] objects = World.scene.renderer.objectState;
		for (int i = 0; i < objects.length; i++) {
			clear(objects[i]);
		}
		for (int i = 0; i < enemyState.length; i++) {
			clear(enemyState[i]);
		}
		fightOpen = false;
		gridMode = 0;
		fullGrid = false;
		// A hero who enters a scene with hit points left is alive, whatever ended the last game.
		if (GameState.hp > 0) {
			playerDead = false;
		}
		for (int i = 0; i < enemyState.length; i++) {
			if (World.scene.types[1][i] >= 0 && !World.scene.isDone(1, i)) {
				setUp(1, i);
			}
		}
	}

	private static void clear(int[] row) {
		for (int i = 0; i < row.length; i++) {
			row[i] = 0;
		}
	}

	private static int[] row(int layer, int index) {
		return layer == 1 ? enemyState[index] : World.scene.renderer.objectState[index];
	}

	/**
	 * Fills the row from the actor's type. A boss becomes the scene's boss (bossIndex, grid
	 * lines), and an enemy of type 76 or 89 takes the marker resumeGame spawned at its place.
	 */
	private static void setUp(int layer, int index) {
		int[] row = row(layer, index);
		int type = World.scene.getType(layer, index);
		int[] stats = layer == 1 ? ENEMY : OBJECT;
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i][0] == type) {
				stats = TYPES[i];
			}
		}
		clear(row);
		row[HP] = stats[1];
		row[MAX_HP] = stats[1];
		row[ATTACK] = stats[2];
		row[BOSS] = stats[3];
		row[MARKER] = -1;
		row[FACING] = -1;
		row[LIVE] = 1;
		if (layer != 1) {
			return;
		}
		fightOpen = true;
		if (row[BOSS] == 1 && bossIndex == 0) {
			bossIndex = index + 1;
			gridMode = 1;
		}
		if (type == 76 || type == 89) {
			int x = World.scene.getX(1, index);
			int y = World.scene.getY(1, index);
			for (int i = 0; i < World.scene.types[5].length; i++) {
				int marker = World.scene.getType(5, i);
				if ((marker == 83 || marker == 84) && !World.scene.isDone(5, i)
						&& World.scene.getX(5, i) == x && World.scene.getY(5, i) == y) {
					row[MARKER] = i;
					break;
				}
			}
		}
	}

	private static boolean onScreen(int layer, int index) {
		int x = TileLayer.toPixelX(World.scene.getX(layer, index));
		int y = TileLayer.toPixelY(World.scene.getY(layer, index));
		return x >= 0 && x < World.screenWidth && y >= 0 && y < World.screenHeight;
	}

	/**
	 * Takes damage off the actor: a popup and particles where it stands, the combo, the hit count
	 * and a point of rage. A big strike (critical hit, special attack) throws more particles and
	 * shakes the screen. An enemy that lives on reels, unless it is a boss.
	 */
	private static void strike(int layer, int index, int damage, boolean big) {
		int[] row = row(layer, index);
		if (row[LIVE] == 0) {
			setUp(layer, index);
		}
		if (row[LIVE] != 1 || row[MAX_HP] == 0) {
			return;
		}
		row[HP] -= damage;
		int x = TileLayer.toPixelX(World.scene.getX(layer, index));
		int y = TileLayer.toPixelY(World.scene.getY(layer, index));
		GameState.showPopup(x - 10, y - 50);
		GameState.combo++;
		GameState.comboTimer = COMBO_TIME;
		GameState.hitCount++;
		if (GameState.rage < RAGE_FULL) {
			GameState.rage++;
		}
		BackgroundDrawer.spawn(x, y - 20, big ? 6 : 3, big ? 5 : 0);
		if (big) {
			shake();
		}
		if (row[HP] <= 0) {
			finish(layer, index);
		} else if (layer == 1) {
			if (row[BOSS] == 1) {
				if (row[HP] * 2 <= row[MAX_HP] && bossIndex == index + 1) {
					fullGrid = true;
				}
			} else {
				row[STEP] = STAGGER;
				row[TIMER] = STAGGER_TIME;
				World.scene.setState(1, index, STAGGER);
				World.scene.setSpeed(1, index, (byte) 0, (byte) 0);
			}
		}
	}

	/**
	 * The actor is finished: it is done in World.scene, an enemy counts as a kill (killCount,
	 * killScore for this game and a kill point for the upload page; a boss also counts in
	 * bossKillScore/bossKillPoints, gives 3 rage and ends its arena), one of type 76 or 89 lowers
	 * bossesLeft and its marker goes, and a kill mission that needed its type plays its text and
	 * finish talk and is released.
	 */
	private static void finish(int layer, int index) {
		int[] row = row(layer, index);
		row[HP] = 0;
		row[LIVE] = 2;
		ActorManager scene = World.scene;
		int type = scene.getType(layer, index);
		scene.setDone(layer, index, true);
		if (layer == 1) {
			GameState.killCount++;
			GameController2.killScore++;
			GameController2.killPoints++;
			if (row[BOSS] == 1) {
				GameState.rage = Math.min(RAGE_FULL, GameState.rage + 3);
				GameController2.bossKillScore++;
				GameController2.bossKillPoints++;
				if (bossIndex == index + 1) {
					bossIndex = 0;
					gridMode = 0;
					fullGrid = false;
				}
			}
		}
		// resumeGame counted every enemy of type 76 or 89 in bossesLeft (in the scenes that hold
		// their exits) and spawned a marker over those of kind 1 or 2.
		if (row[MARKER] >= 0) {
			scene.setDone(5, row[MARKER], true);
		}
		if ((type == 76 || type == 89) && GameController2.bossesLeft > 0) {
			GameController2.bossesLeft--;
		}
		int found = ObjectPool.consume(type);
		if (found >= 0) {
			GameController2.engine.setSpeaker(ObjectPool.getLabel(found));
			GameController2.engine.startTalk(ObjectPool.getFinishName(found));
			ObjectPool.release(found);
		}
		BackgroundDrawer.spawn(TileLayer.toPixelX(scene.getX(layer, index)),
				TileLayer.toPixelY(scene.getY(layer, index)) - 20, 8, 5);
		shake();
	}

	/** Starts a shake of the view (mode 1, 5 pixels, 10 frames) unless the last one is too recent. */
	private static void shake() {
		if (shakeCooldown > 0) {
			return;
		}
		shakeCooldown = SHAKE_PAUSE;
		TileLayer tiles = World.tiles;
		tiles.shakeMode = 1;
		tiles.shakeX = 5;
		tiles.shakeY = 5;
		tiles.shakeDuration = 10;
		tiles.shakeTimer = 0;
	}
}
