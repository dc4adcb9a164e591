import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * The play session's script engine (GameController2.engine). It sees every play-screen key first,
 * shows talks and item messages over the play screen, runs the hero's death, takes the keys of
 * the result and upload pages, and saves and restores the game.
 *
 * Talks. GameController2 plays a talk as a pair of names: setSpeaker names who speaks (the title
 * drawn over the talk box, e.g. "npctalk", "bisha", "loding" or a mission label) and startTalk
 * names the text ("talk_<kind>", "t_plot<n>", "over", "lod", "<label>_finish", ...). Both are
 * looked up in /talk.str, a short table that tools/res.py makes from tools/text/talk.txt (one row
 * a line, glyph codes; ASCII stays ASCII):
 *   "@name"     starts the entry called name (ASCII, no spaces); it runs to the next "@" row;
 *   "!cmd:arg"  a command row (below);
 *   other rows  text. A speaker entry's first text row is the title. Each text row of a
 *               talk is laid out in the talk box and read page by page.
 * A name the table does not hold (or null) shows nothing. While a talk shows, blocked is set and
 * the talk takes the play keys: fire (4, 18) or the left soft key shows the rest of a page that
 * is still typing out, or turns the page; after the last page of the last text row the talk ends
 * and the entry's commands run in their order:
 *   !open:N   GameController2.openMission(N), unless mission N was opened before (its
 *             ObjectPool.states state is not 0): openMission would take a second pool entry for a
 *             finished mission, and the next one opened would find the pool full
 *   !item:N   GameController2.rewardItem(N): goods entry N, with its message
 *   !task:N   puts question bank entry N into the task list (key 7), once
 *   !dice:M   opens the dice game in mode M (dialogActive with setDialogMode(M)) for a stake
 *             of 200 gold; with less gold it shows texts[36] instead
 *   !hero:N   party member N becomes the steered hero (World.playerIndex) in the place of the
 *             last one (World.scene.handOver, as a scene file's member byte does), and the HUD
 *             stage follows (1, 3 or 5, as resumeGame picks it)
 *   !pay:M    opens the payment offer for menuMode M (the shop screen 8 with modeMarker 1), as
 *             the shop rows open theirs; the offer's keys decide where the player goes on
 *             (for M = 0, the paid exit gate of mission 17: declining returns to play with
 *             rewardGold 3)
 *   !save     saves the game (as saveAndNotify does, without the message)
 *   !quit     ends the game: back to the main menu through sceneHost.returnToMenu(), as the system
 *             menu's exit does
 * An entry with commands but no text row runs them at once.
 *
 * Death. When the hero's hit points run out the combat code sets dying. The keys are then locked
 * (inputLocked) while the screen closes in black for DEATH_FRAMES frames; then the revive offer
 * opens (prompt screen 10 at introPhase 0 with menuMode 6, the paid revive). Backing out of it
 * plays "bisha"/"over", and the "over" talk ends with !quit: the game goes back to the main
 * menu, from where "continue" resumes at the last save.
 *
 * specialMode 1 (paid items 5 and 6, which also fill the spirit gauge): the spirit gauge stays
 * full; every play frame tops GameState.spirit up to 10.
 *
 * Result page (GameState.showResult): its keys come here first. Until the counters have counted
 * up (resultState 4) keys do nothing. At the grade, fire or the left soft key closes the page and
 * the right soft key opens the upload page (resultState 5). There, "返回" (left soft key, right
 * when World.softKeysSwapped) closes the page, "上传" starts the upload (uploadState 1,
 * RankManager.submit(RANK_BOARD) with lastTime now and timeout 10 s; paintScene then shows the
 * outcome or "上传超时"), up and down turn the summary's pages, "更多战况" opens the ranking's
 * main page, and after a timeout either soft key closes the page.
 *
 * Saving. The save points are the first play frame after every scene entry (resumeGame sets
 * fadeStep to 45), saveAndNotify() (after the upgrade screen and after a payment reward; it shows
 * texts[38] when every record was written) and !save. The RMS record saveSlot holds, little endian:
 *   i32 gold, i16 potions, i32 hp, i32 maxHp, i32 attack, i32 critRate,
 *   i8 hpLevel, i8 attackLevel, i8 critLevel, i8 rage, i8 spirit, i8 specialMode,
 *   i8 rewardFlag, i8 rewardCount, i8 rewardGold, i8 rewardSilver,
 *   i16 diceWins, i16 bonusCount, i16 pointsGained,
 *   i8 scene, i8 hero (playerIndex), i16 x, i16 y (the hero's position),
 *   80 x i8 mission states (ObjectPool.states),
 *   i8 active missions, then for each: i8 id, i8 n, n x i16 remaining counts,
 *   i8 listCount, 30 x i8 task list (taskStatus, -1 = empty).
 * The TaskBook entries go to its own record through scoreTable.saveBag, and the five point
 * totals to "<userId>jifen" (5 x i32, the order startGame reads them in). restore() reads all of
 * it back before begin(); resumeGame then enters the saved scene at the saved position (through
 * pendingSlot, so the scene needs a file for Settings.startEntry).
 */
public final class GameMode {
	static boolean blocked;
	static boolean inputLocked;
	static int fadeStep;
	static int specialMode;
	static boolean dying;
	static String saveSlot = "save";
	static String userId = "0";

	EngineMenu menu = new EngineMenu();
	/** The GameController2 this engine serves. */
	Object context;
	/** The number of rows read from /talk.str. */
	int loaded;
	/** Not used by this engine; stopGame clears them with the rest. */
	Object scoreTable;
	Object overlay;

	/** Frames the screen takes to close in black before the revive offer opens. */
	private static final int DEATH_FRAMES = 30;
	/** Frames an item message stays. */
	private static final int MESSAGE_FRAMES = 40;
	/** Text lines in the talk box. */
	private static final int TALK_LINES = 3;

	/** Set by restore when a save was read, so begin keeps what it brought. */
	private static boolean restored;
	/** Frames of the death sequence shown so far; past DEATH_FRAMES the offer has been opened. */
	private static int deathTimer;

	private final GameController2 owner;
	/** The rows of /talk.str and the row of each "@name". */
	private final short[][] rows;
	private final Hashtable names = new Hashtable();
	/** The title set by the last setSpeaker, or null. */
	private short[] speaker;
	/** The talk on show: its rows run from talkFirst to talkEnd, talkRow is the text row shown. */
	private int talkFirst;
	private int talkEnd;
	private int talkRow;
	private final TextLayout talkBox = new TextLayout();
	/** The menu slot of the talk box while a talk shows, else -1. */
	private int talkSlot = -1;
	private final TextLayout messageBox = new TextLayout();
	private int messageSlot = -1;
	private int messageTimer;
	/** The texts given to showMessage while another message showed, in the order given. */
	private final Vector waiting = new Vector();

	GameMode(GameController2 owner) {
		this.owner = owner;
		context = owner;
		rows = TextLayout.loadShortTable("/talk.str");
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].length > 1 && rows[i][0] == '@') {
				names.put(ascii(rows[i]), new Integer(i));
			}
		}
		loaded = rows.length;
	}

	/** The ASCII text of a row after its first character ('@' or '!'). */
	private static String ascii(short[] row) {
		StringBuffer text = new StringBuffer();
		for (int i = 1; i < row.length; i++) {
			text.append((char) row[i]);
		}
		return text.toString();
	}

	/** The "@name" row of an entry, or -1 (also for null, a mission without a label). */
	private int find(String name) {
		if (name == null) {
			return -1;
		}
		Integer at = (Integer) names.get(name);
		return at == null ? -1 : at.intValue();
	}

	private boolean isText(int row) {
		return rows[row].length > 0 && rows[row][0] != '@' && rows[row][0] != '!';
	}

	void setSpeaker(String name) {
		int at = find(name);
		speaker = null;
		if (at >= 0) {
			for (int row = at + 1; row < rows.length && rows[row].length > 0 && rows[row][0] != '@'; row++) {
				if (isText(row)) {
					speaker = rows[row];
					break;
				}
			}
		}
	}

	void startTalk(String name) {
		int at = find(name);
		if (at < 0) {
			return;
		}
		talkFirst = at + 1;
		talkEnd = talkFirst;
		while (talkEnd < rows.length && !(rows[talkEnd].length > 0 && rows[talkEnd][0] == '@')) {
			talkEnd++;
		}
		talkRow = at;
		// The hero stops where he is, as every screen GameController2 opens stops him.
		World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
		nextRow();
	}

	/** Shows the next text row of the talk, or ends the talk and runs its commands. */
	private void nextRow() {
		talkBox.clear();
		do {
			talkRow++;
		} while (talkRow < talkEnd && !isText(talkRow));
		if (talkRow < talkEnd) {
			talkBox.setText(rows[talkRow], World.screenWidth - 40, TALK_LINES * 14, true, 0);
			if (talkSlot < 0) {
				talkSlot = menu.add(talkBox);
			}
			blocked = true;
			return;
		}
		int first = talkFirst;
		int end = talkEnd;
		stopTalk();
		for (int row = first; row < end; row++) {
			if (rows[row].length > 0 && rows[row][0] == '!') {
				run(ascii(rows[row]));
			}
		}
	}

	private void run(String command) {
		int colon = command.indexOf(':');
		int arg = colon < 0 ? 0 : Integer.parseInt(command.substring(colon + 1));
		String name = colon < 0 ? command : command.substring(0, colon);
		if (name.equals("open")) {
			if (ObjectPool.states[arg] == 0) {
				GameController2.openMission(arg);
			}
		} else if (name.equals("pay")) {
			ResourceLoader.painter.close();
			GameEngine.stopSound();
			MusicPlayer.setVolume(0);
			GameController2.menuMode = (byte) arg;
			GameController2.modeMarker = 1;
			GameController2.screenState = 8;
		} else if (name.equals("item")) {
			GameController2.rewardItem(arg);
		} else if (name.equals("task")) {
			addTask(arg);
		} else if (name.equals("dice")) {
			// The board holds the 200 gold stake from its opening: declining at the intro gives it back.
			if (GameState.gold < 200) {
				showMessage(GameController2.texts[36], 0);
				return;
			}
			GameState.gold -= 200;
			GameController2.textBox.clear();
			GameController2.setDialogMode(arg);
			GameController2.dialogActive = true;
		} else if (name.equals("hero")) {
			steer(arg);
		} else if (name.equals("save")) {
			save();
		} else if (name.equals("quit")) {
			GameController2.sceneHost.returnToMenu();
		}
	}

	private static void addTask(int entry) {
		int[] tasks = GameController2.taskStatus;
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i] == entry) {
				return;
			}
		}
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i] == -1) {
				tasks[i] = entry;
				GameController2.listCount++;
				return;
			}
		}
	}

	private void steer(int index) {
		int layer = World.playerLayer;
		if (index == World.playerIndex) {
			return;
		}
		World.scene.handOver(layer, World.playerIndex, index);
		World.playerIndex = index;
		World.tiles.follow(layer, index);
		owner.stage = index * 2 + 1;
		// the portrait resumeGame set up on layer 3 shows the member by its state
		World.scene.setState(3, 3, (byte) owner.stage);
	}

	/** Ends the talk on show, if any; its commands do not run. */
	static void stopTalk() {
		GameMode mode = GameController2.engine;
		if (mode.talkSlot >= 0) {
			mode.menu.release(mode.talkSlot);
			mode.talkSlot = -1;
		}
		mode.talkBox.clear();
		blocked = false;
	}

	/**
	 * Shows a glyph text (e.g. a shop reply or "you obtained ...") for MESSAGE_FRAMES frames; a text
	 * given while another shows waits for its turn.
	 */
	void showMessage(short[] text, int arg) {
		// arg is 0 at every call and has no use here.
		if (holds(messageSlot, messageBox) && messageTimer > 0) {
			waiting.addElement(text);
			return;
		}
		messageBox.clear();
		messageBox.setText(text, World.screenWidth - 80, 28, false, 0);
		if (!holds(messageSlot, messageBox)) {
			messageSlot = menu.add(messageBox);
		}
		messageTimer = MESSAGE_FRAMES;
	}

	/** True while the menu still holds the box in that slot (clearScene releases every slot). */
	private boolean holds(int slot, TextLayout box) {
		return slot >= 0 && slot < menu.size && menu.entries[slot] == box;
	}

	void handleKey(int key) {
		boolean used = true;
		if (talkSlot >= 0) {
			if (key == 4 || key == 18 || key == World.leftSoftKey) {
				if (talkBox.tryNextPage()) {
					nextRow();
				}
			}
		} else if (GameState.showResult) {
			resultKey(key);
		} else {
			used = dying;
		}
		// A used key goes no further in GameController2.handleKey.
		GameController2.paused = used;
	}

	private static void resultKey(int key) {
		boolean left = key == World.leftSoftKey;
		boolean right = key == World.rightSoftKey;
		// The upload page draws "返回" over the left soft key and its action over the right one,
		// the other way round when the soft keys are swapped.
		boolean back = World.softKeysSwapped ? right : left;
		boolean action = World.softKeysSwapped ? left : right;
		if (GameState.resultState == 4) {
			if (left || key == 4 || key == 18) {
				closeResult();
			} else if (right) {
				GameState.resultState = 5;
				ResourceLoader.uploadState = 0;
				ResourceLoader.painter.reset();
			}
		} else if (GameState.resultState == 5) {
			switch (ResourceLoader.uploadState) {
				case 0:
					if (back) {
						closeResult();
					} else if (action) {
						RankManager rank = ResourceLoader.rankManager;
						ResourceLoader.uploadState = 1;
						rank.lastTime = System.currentTimeMillis();
						rank.timeout = 10000L;
						rank.submit(RankManager.RANK_BOARD);
					} else if (key == 0 || key == 14) {
						ResourceLoader.painter.scrollUp();
					} else if (key == 1 || key == 15) {
						ResourceLoader.painter.scrollDown();
					}
					break;
				case 1:
					if (back) {
						closeResult();
					}
					break;
				case 2:
					if (back) {
						closeResult();
					} else if (action) {
						ResourceLoader.rankManager.open(RankManager.mainPage);
					}
					break;
				case 3:
					if (left || right) {
						closeResult();
					}
					break;
			}
		}
	}

	private static void closeResult() {
		GameState.showResult = false;
		GameState.resultState = 0;
		ResourceLoader.uploadState = 0;
		ResourceLoader.painter.reset();
	}

	void paint(GraphicsWrapper g) {
		if (GameController2.screenState == 0) {
			if (fadeStep == 45) {
				save();
				// resumeGame has made the scene's tune; like the menu, ask for it to be played
				if (GameEngine.musicIndex > 0) {
					MusicPlayer.play();
				}
			}
			if (fadeStep > 0) {
				fadeStep--;
			}
			if (specialMode == 1 && GameState.spirit < 10) {
				GameState.spirit = 10;
			}
			if (dying) {
				die(g);
			} else {
				deathTimer = 0;
			}
			inputLocked = dying;
		}
		// Walking (handleKeyHold) waits while a talk, the result page or the death is shown.
		GameController2.paused = blocked || dying || GameState.showResult;
		g.setClip(0, 0, World.screenWidth, World.screenHeight);
		if (talkSlot >= 0) {
			int y = World.screenHeight - 90;
			box(g, 10, y, World.screenWidth - 20, 80);
			if (speaker != null) {
				g.setColor(0xFFFF00);
				TextLayout.drawString(g, speaker, 20, y + 6, 0);
			}
			g.setColor(0xFFFFFF);
			talkBox.drawFrom(g, 20, y + 26);
		}
		if (holds(messageSlot, messageBox) && messageTimer > 0) {
			messageTimer--;
			int y = World.screenHeight / 2 - 22;
			box(g, 30, y, World.screenWidth - 60, 44);
			g.setColor(0xFFFFFF);
			messageBox.drawFrom(g, 40, y + 8);
		} else if (messageSlot >= 0 || !waiting.isEmpty()) {
			if (holds(messageSlot, messageBox)) {
				menu.release(messageSlot);
			}
			messageSlot = -1;
			if (!waiting.isEmpty()) {
				showMessage((short[]) waiting.firstElement(), 0);
				waiting.removeElementAt(0);
			}
		}
	}

	private static void box(GraphicsWrapper g, int x, int y, int w, int h) {
		g.setColor(0x102040);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFFFFF);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The death sequence: the screen closes in black, then the revive offer opens. */
	private static void die(GraphicsWrapper g) {
		if (deathTimer > DEATH_FRAMES) {
			return;
		}
		deathTimer++;
		int h = World.screenHeight / 2 * deathTimer / DEATH_FRAMES;
		g.setColor(0);
		g.fillRect(0, 0, World.screenWidth, h);
		g.fillRect(0, World.screenHeight - h, World.screenWidth, h);
		if (deathTimer == DEATH_FRAMES) {
			deathTimer++;
			stopTalk();
			GameController2.textBox.clear();
			ResourceLoader.painter.close();
			GameController2.menuMode = 6;
			GameController2.introPhase = 0;
			GameController2.screenState = 10;
		}
	}

	/** Saves the game (see the class comment) and shows texts[38] when it was saved. */
	static void saveAndNotify() {
		if (save()) {
			GameController2.engine.showMessage(GameController2.texts[38], 0);
		}
	}

	/** Returns false when a record could not be written. */
	static boolean save() {
		// 44 bytes up to the position, the mission states, the active list, the task list.
		int size = 44 + ObjectPool.states.length + 1 + 1 + GameController2.taskStatus.length;
		for (int i = 0; i < ObjectPool.activeCount; i++) {
			size += 2 + (ObjectPool.targets[i] == null ? 0 : ObjectPool.targets[i].length * 2);
		}
		SaveManager.openForWrite(saveSlot, size);
		SaveManager.writeInt(GameState.gold);
		SaveManager.writeShort(GameController2.potionCount);
		SaveManager.writeInt(GameState.hp);
		SaveManager.writeInt(GameState.maxHp);
		SaveManager.writeInt(GameState.attack);
		SaveManager.writeInt(GameState.critRate);
		SaveManager.writeByte(GameState.hpLevel);
		SaveManager.writeByte(GameState.attackLevel);
		SaveManager.writeByte(GameState.critLevel);
		SaveManager.writeByte(GameState.rage);
		SaveManager.writeByte(GameState.spirit);
		SaveManager.writeByte(specialMode);
		SaveManager.writeByte(GameController2.rewardFlag);
		SaveManager.writeByte(GameController2.rewardCount);
		SaveManager.writeByte(GameController2.rewardGold);
		SaveManager.writeByte(GameController2.rewardSilver);
		SaveManager.writeShort(GameController2.diceWins);
		SaveManager.writeShort(GameController2.bonusCount);
		SaveManager.writeShort(GameController2.pointsGained);
		SaveManager.writeByte(World.sceneMap.sceneId());
		SaveManager.writeByte(World.playerIndex);
		SaveManager.writeShort(World.scene.getX(World.playerLayer, World.playerIndex));
		SaveManager.writeShort(World.scene.getY(World.playerLayer, World.playerIndex));
		for (int i = 0; i < ObjectPool.states.length; i++) {
			SaveManager.writeByte(ObjectPool.states[i]);
		}
		SaveManager.writeByte(ObjectPool.activeCount);
		for (int i = 0; i < ObjectPool.activeCount; i++) {
			short[] counts = ObjectPool.targets[i];
			SaveManager.writeByte(ObjectPool.getId(i));
			SaveManager.writeByte(counts == null ? 0 : counts.length);
			for (int j = 0; counts != null && j < counts.length; j++) {
				SaveManager.writeShort(counts[j]);
			}
		}
		SaveManager.writeByte(GameController2.listCount);
		for (int i = 0; i < GameController2.taskStatus.length; i++) {
			SaveManager.writeByte(GameController2.taskStatus[i]);
		}
		boolean saved = SaveManager.flush() & GameController2.scoreTable.saveBag(0);
		SaveManager.openForWrite(new StringBuffer(String.valueOf(userId)).append("jifen").toString(), 20);
		SaveManager.writeInt(GameController2.killPoints);
		SaveManager.writeInt(GameController2.bossKillPoints);
		SaveManager.writeInt(GameController2.smallGamePoints);
		SaveManager.writeInt(GameController2.riddlePoints);
		SaveManager.writeInt(GameController2.achievePoints);
		return SaveManager.flush() && saved;
	}

	/**
	 * Reads the save back over the new session startGame has built (mission 0 open, the default
	 * TaskBook entries). Without a save it does nothing and begin starts a new game.
	 */
	static void restore() {
		if (!SaveManager.exists(saveSlot)) {
			return;
		}
		GameState.gold = SaveManager.readInt();
		GameController2.potionCount = SaveManager.readShort();
		GameState.hp = SaveManager.readInt();
		GameState.maxHp = SaveManager.readInt();
		GameState.attack = SaveManager.readInt();
		GameState.critRate = SaveManager.readInt();
		GameState.hpLevel = SaveManager.readByte();
		GameState.attackLevel = SaveManager.readByte();
		GameState.critLevel = SaveManager.readByte();
		GameState.rage = SaveManager.readByte();
		GameState.spirit = SaveManager.readByte();
		specialMode = SaveManager.readByte();
		GameController2.rewardFlag = SaveManager.readByte();
		GameController2.rewardCount = SaveManager.readByte();
		GameController2.rewardGold = SaveManager.readByte();
		GameController2.rewardSilver = SaveManager.readByte();
		GameController2.diceWins = SaveManager.readShort();
		GameController2.bonusCount = SaveManager.readShort();
		GameController2.pointsGained = SaveManager.readShort();
		// resumeGame's first entry takes the scene and the position through its redirect.
		GameController2.pendingSlot = SaveManager.readByte();
		World.playerIndex = SaveManager.readByte();
		GameController2.pendingX = SaveManager.readShort();
		GameController2.pendingY = SaveManager.readShort();
		// The mission pool is emptied and each saved active mission is opened again in its old
		// order, then given back its state and remaining counts.
		for (int i = 0; i < ObjectPool.capacity; i++) {
			if (ObjectPool.missions[i] != null) {
				ObjectPool.missions[i].clear();
				ObjectPool.missions[i] = null;
			}
		}
		for (int i = 0; i < ObjectPool.active.length; i++) {
			ObjectPool.active[i] = -1;
			ObjectPool.targets[i] = null;
		}
		ObjectPool.activeCount = 0;
		for (int i = 0; i < ObjectPool.states.length; i++) {
			ObjectPool.states[i] = SaveManager.readByte();
		}
		int active = SaveManager.readByte();
		for (int i = 0; i < active; i++) {
			int id = SaveManager.readByte();
			byte state = ObjectPool.states[id];
			ObjectPool.states[id] = 1;
			GameController2.openMission(id);
			ObjectPool.states[id] = state;
			int counts = SaveManager.readByte();
			for (int j = 0; j < counts; j++) {
				ObjectPool.targets[i][j] = SaveManager.readShort();
			}
		}
		GameController2.listCount = SaveManager.readByte();
		for (int i = 0; i < GameController2.taskStatus.length; i++) {
			GameController2.taskStatus[i] = SaveManager.readByte();
		}
		SaveManager.flush();
		// After openMission, whose unlocks the saved entries replace.
		try {
			GameController2.scoreTable.loadBag(0);
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		restored = true;
	}

	/**
	 * Starts the session: a new game gets a fresh hero (1000 hp, attack 50, crit 5, empty rage,
	 * full spirit, level 0 everywhere); a restored one keeps what restore read and says so with
	 * texts[39]. Talks, the death and the fade start cleared either way.
	 */
	static void begin() {
		blocked = false;
		inputLocked = false;
		dying = false;
		fadeStep = 0;
		deathTimer = 0;
		if (restored) {
			restored = false;
			GameController2.engine.showMessage(GameController2.texts[39], 0);
			return;
		}
		GameState.maxHp = 1000;
		GameState.hp = GameState.maxHp;
		GameState.attack = 50;
		GameState.critRate = 5;
		GameState.rage = 0;
		GameState.spirit = 10;
		GameState.hpLevel = 0;
		GameState.attackLevel = 0;
		GameState.critLevel = 0;
		specialMode = 0;
	}
}
