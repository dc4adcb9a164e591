/*
 * Drives the front-end menu screens. initialize loads the UI sprite, every image set named in
 * resourceNames, the two recommendation images and the menu and help string tables, and release
 * drops most of them again. The drawing and page methods read those fields, so initialize must run
 * before them, and release only after it. Static fields such as phase, firstRun, musicIndex and
 * helpData outlive an instance. The static music helpers wrap MusicPlayer and discard any
 * exception it throws.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;

public final class GameEngine {

	GameController controller;
	static byte phase = 0;
	static boolean firstRun = true;
	private byte mode = 0;
	int selectedIndex = 0;
	byte subState = 0;
	ImageSet[] recommendImages = new ImageSet[2];
	GameMenu textBox = new GameMenu();
	int recommendPage = 0;
	String[] recommendTexts = {
			"秉承1代精华，添加新鲜元素，快来体验全新的感受吧",
			"跌宕起伏的剧情，华丽的技能，特殊的机关设置，宏大的谜宫，带给您全新的感受！"
	};
	int screenIndex = 0;
	int lastState = 0;
	public ImageSet[] images;
	public String[] resourceNames = {"sound_0", "sound_1",
			"menu", "an_0", "an_1",
			"00", "01", "02", "03", "04",
			"05", "06", "07", "08", "09",
			"10", "11",
			"donghua1", "donghua2", "donghua3",
			"sphinx_0"};
	public int[] menuOrder;
	public int frameCounter;
	public int cursorPos;
	public ItemSprite uiData;
	public int scrollOffset = 0;
	public int storyPage;
	public int textTimer;
	public short[][] storyTexts;
	static short[][] helpData;
	public boolean slideDone;
	/** Frames of the opening in phase 0. */
	int counter;
	/** Frames of the splash in phase 3. */
	int splashTimer;
	/** 1 while phase 12 shows the warning that a new game overwrites the save. */
	int overwriteWarning;

	public GameEngine() {
	}


	protected final void initialize(GameController controller) {
		this.controller = controller;
		// firstRun is static, so only the first initialize in the process starts music with
		// MusicPlayer.init. Later calls stop the music when musicIndex is above zero and jump to
		// phase 5.
		if (firstRun) {
			firstRun = false;
			// 开机第一首音乐为""
			MusicPlayer.init("", 1);
		} else {
			if (musicIndex > 0) {
				try {
					MusicPlayer.stopAll();
				} catch (Exception _ex) {
				}
			}
			phase = 5;
		}
		screenIndex = 0;
		menuOrder = new int[7];
		menuOrder[0] = 0;
		menuOrder[1] = 5;
		menuOrder[2] = 8;
		menuOrder[3] = 1;
		menuOrder[4] = 2;
		menuOrder[5] = 3;
		menuOrder[6] = 4;
		subState = 0;
		cursorPos = 0;
		drawState = 0;
		// A failed UI load is only printed. uiData is then a non-null object that may be partly
		// filled, and release depends on it being non-null.
		try {
			uiData = new ItemSprite();
			uiData.load("ui.dat", "/da/ui.bin");
		} catch (IOException _ex) {
			System.out.println("在载UI错误");
		}
		images = new ImageSet[resourceNames.length];
		// Each name gets ".dat" appended. A failed load leaves that slot null, so indexes still
		// line up with resourceNames; for example, 17 is "donghua1", which showStoryPage uses.
		for (int i = 0; i < resourceNames.length; i++) {
			try {
				images[i] = ImageSet.load(resourceNames[i] + ".dat");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < recommendImages.length; i++) {
			try {
				recommendImages[i] = ImageSet.load("tj" + (i + 1) + ".dat");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		storyPage = 0;
		textTimer = 0;
		storyTexts = TextLayout.loadShortTable("/menu.str");
		helpData = TextLayout.loadShortTable("/help.str");
		slideDone = false;
	}

	/**
	 * Must follow initialize, since it dereferences uiData. It clears the UI sprite's arrays,
	 * unloads its image and zeroes its counts, but leaves helpData, recommendImages and the static
	 * fields as they are.
	 */
	protected final void release() {
		controller = null;
		images = null;
		ItemSprite ui;
		(ui = uiData).palette = null;
		if (ui.proFrames != null) {
			for (int i = 0; i < ui.proFrames.length; i++) {
				ui.proFrames[i] = null;
			}
			ui.proFrames = null;
		}
		if (ui.slotData != null) {
			for (int i = 0; i < ui.slotData.length; i++) {
				if (ui.slotData[i] != null) {
					for (int j = 0; j < ui.slotData[i].length; j++) {
						ui.slotData[i][j] = null;
					}
					ui.slotData[i] = null;
					ui.slotLengths[i] = null;
				}
			}
			ui.slotData = null;
			ui.slotLengths = null;
		}
		if (ui.groupSprites != null) {
			for (int i = 0; i < ui.groupSprites.length; i++) {
				if (ui.groupSprites[i] != null) {
					for (int j = 0; j < ui.groupSprites[i].length; j++) {
						ui.groupSprites[i][j] = null;
					}
					ui.groupSprites[i] = null;
				}
			}
			ui.groupSprites = null;
		}
		if (ui.tapPageCount > 0) {
			ui.tapPageData = null;
		}
		ui.proFrameCount = 0;
		ui.frameCount = 0;
		ui.spriteGroupCount = 0;
		ui.paletteCount = 0;
		ui.tapPageCount = 0;
		if (ui.image != null) {
			ui.image.unload();
			ui.image = null;
		}
		uiData = null;
		menuOrder = null;
		frameCounter = 0;
		subState = 0;
		cursorPos = 0;
		storyTexts = null;
	}


	void drawExitPrompt(GraphicsWrapper g) {
		g.fillScreen(0, 0, 0);
		g.setColorRGB(255, 255, 255);
		g.drawString("是否退出", World.centerX, 10, 17);
		controller.drawSoftKeys(g, (byte) 0, (byte) 1, 0, 0, World.screenWidth, World.screenHeight);
	}
	static int musicIndex;

	/** 排行榜绘制状态： 0，等待下载 ，1，显示榜单 */
	byte drawState;


	/**
	 * In state 0 it shows a waiting message until rankManager.loaded turns true. In state 1 it
	 * rebuilds the entries table from the response text on every call and then draws it.
	 */
	public final void drawRankingScreen(GraphicsWrapper g) {
		BackgroundDrawer.draw(g, 8199194, 0, 0, World.screenWidth, World.screenHeight, GameEngine2.imageSets[6], GameEngine2.imageSets[5]);
		if (drawState == 0) {
			g.setColor(16777215);
			g.drawString("下载信息", World.centerX, World.centerY, 17);
			if (ResourceLoader.rankManager.loaded) {
				drawState = 1;
			}
		} else if (drawState == 1) {
			RankManager rank = ResourceLoader.rankManager;
			String text = rank.response;
			RankManager table = rank;
			if (rank.entries != null) {
				for (int idx = 0; idx < table.entries.length; idx++) {
					if (table.entries[idx] != null) {
						table.entries[idx] = null;
					}
				}
				table.entries = null;
			}
			// 解析排行数据：按 '#' 计数条目，每条为 分数|昵称
			if (!text.toLowerCase().endsWith("null")) {
				// Counts '#' marks, searching from index 1 while pos stays below length minus 2.
				// Each row then takes the score before the first '|' and the name before the next
				// '|', then drops that '|' plus two more characters. For example,
				// "100|Tom|#;90|Ann|#;" counts 2 rows and yields 100/Tom, then 90/Ann.
				int count = 0;
				int pos = 0;
				while (pos < text.length() - 2) {
					pos = text.indexOf('#', pos + 1);
					if (pos < 0) {
						break;
					}
					count++;
				}
				table.entries = new String[count][2];
				for (int row = 0; row < table.entries.length; row++) {
					int indexOf = text.indexOf('|');
					table.entries[row][0] = text.substring(0, indexOf);
					String piece;
					int indexOf1 = (piece = text.substring(indexOf + 1, text.length())).indexOf('|');
					table.entries[row][1] = piece.substring(0, indexOf1);
					text = piece.substring(indexOf1 + 3, piece.length());
				}
			}
			if (ResourceLoader.rankManager.entries != null) {
				g.setColor(16776960);
				g.drawString("积分榜单", World.centerX, 10, 17);
				g.drawString("排名   分数   QQ昵称", 10, 35, 0);
				g.setColor(16777215);
				String[][] list;
				// Draws at most 10 rows, 25 pixels apart, starting at y 60.
				int rows = (list = ResourceLoader.rankManager.entries).length > 10 ? 10 : list.length;
				for (int row = 0; row < rows; row++) {
					g.drawString((row + 1) + "        " + list[row][0] + "     " + list[row][1], 15, 60 + row * 25, 0);
				}
			} else {
				g.setColor(16777215);
				g.drawString("网路连接失败", World.centerX, World.centerY, 33);
			}
		}
		ItemSprite ui;
		g.drawFrame((ui = uiData).image, 13, World.screenWidth - 5, World.screenHeight - 5, 40);
	}


	/**
	 * Pages 0 and 2 start their picture, images[17 + page], fully left of the screen by its own
	 * width. Other pages start it at the right edge. The shared text box is refilled at
	 * screenWidth - 40 wide.
	 */
	public final void showStoryPage() {
		slideDone = false;
		textTimer = 0;
		if (storyPage == 0 || storyPage == 2) {
			scrollOffset = 0 - images[17 + storyPage].getWidth();
		} else {
			scrollOffset = World.screenWidth;
		}
		GameController2.textBox.clear();
		GameController2.textBox.setText(storyTexts[storyPage], World.screenWidth - 40, 50, true, -2);
	}


	/**
	 * Tears down slot 0's player and stream, ignoring errors, and reinitialises MusicPlayer. It
	 * then builds a MIDI player from MusicPlayer.basePath + s at volume musicIndex * 25, so index
	 * 4 gives 100. Any exception ends the call silently.
	 */
	static void playMusic(String s) {
		try {
			try {
				if (MusicPlayer.players[0] != null) {
					MusicPlayer.stop(0);
					MusicPlayer.players[0].deallocate();
					MusicPlayer.players[0] = null;
					if (MusicPlayer.streams[0] != null) {
						MusicPlayer.streams[0].close();
						MusicPlayer.streams[0] = null;
					}
				}
				MusicPlayer.setSlot(0, 2, 0);
			} catch (Exception _ex) {
			}
			MusicPlayer.init("", 1);
			String mime = "audio/midi";
			InputStream[] streams = MusicPlayer.streams;
			String fullPath = new StringBuffer(String.valueOf(MusicPlayer.basePath)).append(s).toString();
			streams[0] = "".getClass().getResourceAsStream(fullPath);
			MusicPlayer.players[0] = Manager.createPlayer(MusicPlayer.streams[0], mime);
			MusicPlayer.setSlot(0, 2, 1);
			MusicPlayer.channelFlags[0] = 1;
			MusicPlayer.setVolume(musicIndex * 25);
			return;
		} catch (Exception _ex) {
			return;
		}
	}

	/**
	 * Like the two helpers below, it discards any exception from MusicPlayer.
	 */
	static void stopMusic() {
		try {
			MusicPlayer.stopAll();
		} catch (Exception _ex) {
		}
	}


	static void resumeMusic() {
		try {
			MusicPlayer.play();
		} catch (Exception _ex) {
		}
	}

	public static void stopSound() {
		try {
			MusicPlayer.stop(0);
		} catch (Exception _ex) {
		}
	}


}
