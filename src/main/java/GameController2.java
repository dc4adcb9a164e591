/*
 * Runs one play session of a tile-based action game: setup, scene entry, input, camera, exit
 * checks and drawing for the play screen and every menu layered over it. attachScene must run
 * first. It stores the host and calls startGame, which loads banks, images and save points and
 * builds the shared static arrays. resumeGame places the player in a scene. After that, the host's
 * key, update and paint calls all branch on screenState, so one static byte decides which menu,
 * shop, payment page, prompt or mini-game gets each key and frame. Nearly all state is static and
 * shared with GameState, World, ObjectPool and GameMode. stopGame clears it again, so startGame
 * must run before the play screen is used once more.
 */
import java.io.IOException;

import javax.microedition.media.MediaException;

public final class GameController2 {
    /**
     * Drives the blinking colour of the grid lines in paintScene. It rises while frameCount / 4 is
     * even and wraps from 5 to 0. Values 0 to 3 each pick a colour; at 4 no branch runs, so the
     * grid keeps the last colour set.
     */
    private int tickCounter = 0;// 闪烁颜色计数
    /**
     * Created in startGame and nulled in stopGame. It receives play-screen keys first, paints its
     * own layer, and plays the speaker/talk name pairs used for talks and prompts.
     */
    public static GameMode engine;
    /**
     * Filled from /tiku.bin and /tiku.str in startGame. prepareList copies nine fields per active
     * task out of it into stageMissions.
     */
    public static ResourceBank questBank;// 题库
    /**
     * Created fresh by attachScene through startNewGame before startGame runs.
     */
    public static GameState gameState;
    /**
     * A TaskBook of 130 entries laid out as one column by ten visible rows. unlock marks entries,
     * setCategory picks which group screens 2, 4 and 7 list, and the state of an entry (below 2 or
     * not) decides grey versus white text.
     */
    public static TaskBook scoreTable;
    /**
     * The host controller set in attachScene. clearScene and the menus use it for the renderer
     * state arrays, quit and switchState.
     */
    public static GameController sceneHost;
    public ItemSprite fontSet;
    /**
     * One shared text layout used by every paged text panel. Callers call clear() when they change
     * screens so the next setText lays out new text instead of keeping the old pages.
     */
    public static TextLayout textBox = new TextLayout();// 文本框
    /**
     * 0 is the play screen, 1 the system menu, 2 the category-4 list, 3 the task list, 4 the
     * category-1 list, 5 a static panel, 6 attribute upgrades, 7 the category-2 list, 8 the shop,
     * 9 the payment pages, and 10 and 11 two prompt screens. handleKey, updateScene, updateLogic
     * and paintScene all branch on it.
     */
    public static byte screenState = 0;// 当前界面
    // 首次进入场景标志
    boolean loaded = false;
    /**
     * Shared by the system menu and the shop list. Up and down wrap it inside 0..3.
     */
    private byte menuCursor = 0;// 菜单当前项
    /**
     * System menu page: 0 is the main list, 1 volume, 2 help and 5 exit confirmation. handleKey
     * and paintSystemMenu both switch on it.
     */
    private byte subState = 0;// 系统菜单子界面
    /**
     * Incremented once at the end of every paintScene call. Blinking arrows use frameCount / 2 % 2
     * and the grid colour uses frameCount / 4 % 2.
     */
    public static int frameCount = 0;
    public static boolean paused = false;
    /**
     * Never assigned in this class. Its rows are used as ready-made short-coded text: rows 13 and
     * 14 wrap reward names, rows 15 to 23 are mini-game texts, rows 30 to 37 shop texts, and 40 to
     * 43 prompt texts.
     */
    public static short[][] texts;
    /**
     * Loaded from /renwu.str in startGame.
     */
    public static short[][] taskTitles;
    /**
     * HUD variant picked in resumeGame from playerIndex (0 gives 1, 1 gives 3, 2 gives 5). Stages
     * 1 and 5 draw the single spirit gauge instead of the hp and rage gauges, and stage 3 also
     * prints hp as a number.
     */
    public int stage;
    /**
     * Loaded in uiNames order, so paintScene's fixed indexes rely on that order: 0, 1 and 2 are
     * gauge frames, 5 combo digits, 6 and 8 the combo icons, 7 general digits, 9 the tiled
     * overlay, 10 small digits.
     */
    private ImageSet[] uiImages;
    /**
     * Index 0 is drawn at the bottom-left and index 1 at the bottom-right of the play-screen bar.
     */
    private ImageSet[] panelImages;
    private String[] panelNames = {
            "GameMenu", "shop" };
    /**
     * Each name gets ".dat" added and is loaded into uiImages at the same index. Reordering the
     * names moves every image paintScene draws.
     */
    private String[] uiNames = { "luoji", "hp", "mp", "baozheng",
            "gongsuce", "number_4", "zhan", "number_2", "zhan2", "ye",
            "number5" };
    /**
     * rankIconX and rankIconY are the x positions of the two combo icons. paintScene moves them
     * between 167/178 and 170/175 so the icons jitter while a combo is shown.
     */
    private int rankIconX;
    private int rankIconY;
    /**
     * Combo icon animation step 0..3. Each step waits until rankTimer passes 1, 2 and then 3
     * before advancing; the step is reset when the combo timer runs out.
     */
    public static int rankStep;
    public static int rankTimer;
    /**
     * Counts unfinished objects of type 76 or 89 on layer 1 when a scene is entered. While it is
     * non-zero, updateLogic ignores exits unless a pending redirect is set.
     */
    public static int bossesLeft = 0;
    /**
     * Cleared after each key event and on scene change; nothing shown here reads it.
     */
    private static int busy;
    /**
     * Scene to enter on the next resumeGame instead of the port target, or -1 for none.
     * pendingX and pendingY hold the player's pixel x and y there, as tile counts times
     * Settings.tileSize.
     */
    static byte pendingSlot;
    static int pendingX;
    static int pendingY;
    /**
     * When it is 1 and the current scene is 1, paintScene tiles uiImages[9] over the whole screen.
     */
    static byte sceneFlag = 0;
    /**
     * While true, all play-screen keys go to the mini-game branch and paintDiceGame draws the board
     * over the play screen.
     */
    static boolean dialogActive = false;
    private static int dialogMode;// 小游戏模式
    private static int dialogPhase;// 小游戏阶段
    /**
     * Index into dialogSlots that paintDiceGame moves every frame during phase 1. A key press
     * records whichever slot the cursor is on at that moment.
     */
    private static int dialogCursor;
    /**
     * Slots 0..2 hold the player's three picks and slots 3..5 the second triple. Each value is a
     * frame id from dialogSlots, and 0 means empty.
     */
    private static int[] dialogDice = new int[6];
    private static int dialogDiceCount;
    /**
     * Frames left before the round result is shown. It is set to 30 when the third pick lands and
     * counted down by paintDiceGame, and keys in phase 2 are ignored until it reaches 0.
     */
    private static int dialogWait;
    /**
     * Pattern of the player's triple, written by evaluateDice: 1 for three equal, 0 for one
     * pair, 2 for all different.
     */
    private static int dialogResult;
    /**
     * Sixteen entries of {x, y, frame} forming a ring on the board: the left column at x 33, the
     * bottom row at y 205, the right column at x 181, the top row at y 25. Frames repeat between
     * 130 and 137, so two picks can match.
     */
    private static int[][] dialogSlots = { // 格子坐标和图块
            { 33, 25, 130 }, { 33, 70, 132 }, { 33, 115, 133 },
            { 33, 160, 130 }, { 33, 205, 131 }, { 70, 205, 135 },
            { 107, 205, 136 }, { 144, 205, 137 }, { 181, 205, 134 },
            { 181, 160, 133 }, { 181, 115, 132 }, { 181, 70, 135 },
            { 181, 25, 137 }, { 144, 25, 136 }, { 107, 25, 134 },
            { 70, 25, 131 } };
    /**
     * Speaker and talk names queued by rewardItem. paintScene plays them once GameMode.blocked is
     * false and then nulls both, so each queued talk plays once.
     */
    private static String pendingTalk;
    private static String pendingTalkSub;
    public static boolean busyFlag = false;
    /**
     * True while a list screen shows the detail text of the selected row. Up and down are ignored
     * then, and the back key closes the detail before it leaves the screen.
     */
    private static boolean overlayOpen = false;// 是否显示详情层
    /**
     * Thirty slots. -1 marks an empty slot; otherwise the value is a questBank entry copied by
     * prepareList and listed by paintTaskList.
     */
    static int[] taskStatus;
    /**
     * Thirty task rows of ten fields each. prepareList fills fields 0..8, and paintTaskList draws
     * field 7 as the title and field 8 as the detail.
     */
    private static short[][][] stageMissions;
    /**
     * listIndex is the highlighted visible row (0..9), listScroll the number of rows scrolled
     * past, and listCount the total. The selected task is listIndex + listScroll.
     */
    private static int listIndex;
    public static int listCount;
    private static int listScroll;
    /**
     * Ten entries, all set to -1 in startGame.
     */
    public static int[] stageScores;
    public static int killScore = 0;
    public static int bossKillScore = 0;
    public static int bonusCount = 0;
    public static int missionTarget;
    public static int missionTarget2;
    public static int missionTarget3;
    /**
     * Counts mini-game wins. Reaching exactly 10 unlocks scoreTable entry 17.
     */
    public static int diceWins;
    public static int levelGoal;
    public static int reserved;
    /**
     * Upgrade row in screen 6: 0 is hp, 1 attack, 2 crit. The cursor wraps inside 0..2.
     */
    private static int bonusIndex;
    /**
     * Grade 0..4 chosen on the result page from the first gradeTable row the shown counters meet;
     * 4 means no row matched.
     */
    public static int chosenLevel;
    /**
     * When true, startGame restores saved progress through GameMode.restore before begin, and then
     * clears the flag.
     */
    public static boolean wantReturn;
    public static boolean wantRetry;
    /** When set, startNewGame puts the first party member at (0, 0) instead of the debug start. */
    public static boolean compactLayout;
    /**
     * modeMarker 1 makes the shop draw the payment offer for menuMode instead of its item list.
     * menuMode picks both the payment item and the reward paid out in screen 9.
     */
    static byte modeMarker;
    public static byte menuMode;
    /**
     * rewardGold and rewardSilver become 1 after payment for menuMode 0 or 1 and 3 when the offer
     * is declined. For lastKind 17, updateLogic only lets the player leave through an exit when
     * rewardGold is 1.
     */
    static int rewardGold = 0;
    static int rewardSilver = 0;
    /**
     * Set to 4 by payment item 3. While non-zero, shop row 2 shows text instead of offering the
     * payment again.
     */
    public static int rewardCount = 0;
    /**
     * Set to 1 by payment item 4. From then on the special attack does not empty rage, and
     * startGame fills rage when a restored game still has it.
     */
    static int rewardFlag = 0;
    /**
     * Starts at 2 in startGame. Key 9 spends one, and the shop sells more up to 99.
     */
    static int potionCount; // 血瓶
    /**
     * When true, paintScene draws the texts[40] prompt over everything and screens 6 and 8 send
     * keys to handleMenuKey. startCooldown turns it on.
     */
    private static boolean introMode;
    /**
     * Step inside screens 10 and 11: 0 shows the prompt text, 1 the payment dialog. Screen 11
     * resets any other value to 0.
     */
    public static byte introPhase = 0;
    /**
     * Points added by each completed payment (4 or 2). Reaching exactly 4, 6 or 10 grants reward
     * item 30, 31 or 32.
     */
    static int pointsGained = 0;
    /**
     * These five totals are read from the save record in startGame and listed on the upload page
     * of the result screen.
     */
    static int killPoints = 0;
    public static int bossKillPoints = 0;
    static int smallGamePoints = 0;
    static int riddlePoints = 0;
    static int achievePoints = 0;

    // 绑定场景并初始化镜头
    protected final void attachScene(GameController controller) {
        // The camera cells are filled first: row 3 is the start position (screen centre), rows 2
        // and 4 are 15 by 15. updateScene uses row 2 as the largest camera step per frame, so the
        // camera moves at most 15 pixels per axis each frame.
        sceneHost = controller;
        TileLayer.setViewport(0, 0, World.screenWidth, World.screenHeight);
        TileLayer tiles = World.tiles;
        int startX = World.centerX;
        int startY = World.centerY;
        int sizeW = 15;
        int sizeH = 15;
        tiles.cell[3][0] = (short) startX;
        tiles.cell[3][1] = (short) startY;
        tiles.cell[4][0] = (short) sizeW;
        tiles.cell[4][1] = (short) sizeH;
        tiles.cell[2][0] = (short) sizeW;
        tiles.cell[2][1] = (short) sizeH;
        // moveMode 0 keeps the camera still until later code starts a move.
        tiles.moveMode = 0;
        new StringBuffer("设置镜头位置:").append(startX).append(",").append(
                startY).toString();
        new StringBuffer("设置镜头大小:").append(sizeW).append(",").append(
                sizeH).toString();
        try {
            // The world is reset before the debug values are read, so they are the last values
            // written into Settings.
            World.reset();
            DataReader reader;
            (reader = new DataReader()).open("/gd/debug.dat");
            Settings.startX = reader.readInt();
            Settings.startY = reader.readInt();
            // The third int is read only so that the start scene and entry land in the right
            // fields.
            reader.readInt();
            Settings.startScene = reader.readInt();
            Settings.startEntry = reader.readInt();
            reader.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        (gameState = new GameState()).startNewGame(this);
        loaded = true;

        startGame();
    }

    // 初始化游戏数据与加载资源
    public final void startGame() {
        // Slot 0 of the five-entry table is left at 0. The table and the 14 by 14 size are handed
        // to TextLayout before any text is laid out.
        final int[] palette1 = new int[5];
        palette1[1] = 16777215;
        palette1[2] = 16776960;
        palette1[3] = 65280;
        palette1[4] = 255;
        TextLayout.loadResources(palette1, 14, 14);
        sceneFlag = 0;
        pendingSlot = -1;
        GameState.talkIndex = -1;
        GameState.talkLayer = -1;
        stage = 0;
        // Both state tables need World.scene already loaded. Each has one row of 15 ints per
        // object on scene layer 4 (renderer) and layer 1 (enemies).
        sceneHost.renderer.objectState = new int[World.scene.types[4].length][15];
        Renderer.enemyState = new int[World.scene.types[1].length][15];
        engine = new GameMode(this);
        taskStatus = new int[30];
        stageMissions = new short[30][10][];
        fontSet = new ItemSprite();
        stageScores = new int[10];
        paused = false;
        pointsGained = 0;
        try {
            (GoodsTable.bank = new ResourceBank()).loadBin("/goods.bin");
            GoodsTable.bank.loadStr("/goods.str");
            TaskBook book = new TaskBook(130, 1);
            scoreTable = book;
            book.columns = 1;
            book.rows = 10;
            book.scrollRow = 0;
            book.scrollCol = 0;
            book.wrap = false;
            (questBank = new ResourceBank()).loadBin("/tiku.bin");
            questBank.loadStr("/tiku.str");
            // Entries 5..35 (31 entries) and 64..124 (61 entries) start unlocked with state 1.
            for (int idx = 5; idx < 36; idx++) {
                scoreTable.unlock(idx, 1);
            }
            for (int idx = 64; idx < 125; idx++) {
                scoreTable.unlock(idx, 1);
            }
        } catch (IOException e1) {
            System.out.println(new StringBuffer(
                    "===================================加载题库错误")
                    .append(e1).toString());
        }
        // Clears every mini-game field: mode 0, phase 0 and all six dice.
        setDialogMode(0);
        busy = 0;
        listIndex = 0;
        listCount = 0;
        listScroll = 0;
        rewardFlag = 0;
        rewardCount = 0;
        rewardSilver = 0;
        rewardGold = 0;
        killScore = 0;
        bossKillScore = 0;
        bonusCount = 0;
        GameState.gold = 0;
        missionTarget = 0;
        missionTarget2 = 0;
        missionTarget3 = 0;
        diceWins = 0;
        levelGoal = 0;
        killPoints = 0;
        bossKillPoints = 0;
        smallGamePoints = 0;
        riddlePoints = 0;
        achievePoints = 0;
        // ObjectPool.init must run before openMission(0), which allocates mission 0, adds it to
        // the active list and unlocks scoreTable entry 62. That unlock needs scoreTable from the
        // block above.
        taskTitles = TextLayout.loadShortTable("/renwu.str");
        try {
            ObjectPool.init(80, 2, 2);
            openMission(0);
            fontSet.load("ui.dat", "/da/ui.bin");
            uiImages = new ImageSet[uiNames.length];
            // Each particle array has 100 slots, matching the fixed loop of 100 in resumeGame.
            BackgroundDrawer.xs = new int[100]; // 粒子数据
            BackgroundDrawer.ys = new int[100];
            BackgroundDrawer.speedX = new int[100];
            BackgroundDrawer.speedY = new int[100];
            BackgroundDrawer.sizes = new int[100];
            BackgroundDrawer.kinds = new int[100];
            BackgroundDrawer.images = new ImageSet[10];
            // Particle images have their own try, so one missing file leaves the later slots null
            // without stopping the UI images below.
            try {
                BackgroundDrawer.images[0] = ImageSet.load("tx30.dat");
                BackgroundDrawer.images[1] = ImageSet.load("tx40.dat");
                BackgroundDrawer.images[2] = ImageSet.load("tx60.dat");
                BackgroundDrawer.images[3] = ImageSet.load("tx80.dat");
                BackgroundDrawer.images[4] = ImageSet.load("tx100.dat");
                BackgroundDrawer.images[5] = ImageSet.load("r20.dat");
                BackgroundDrawer.images[6] = ImageSet.load("r40.dat");
                BackgroundDrawer.images[7] = ImageSet.load("r60.dat");
                BackgroundDrawer.images[8] = ImageSet.load("r80.dat");
                BackgroundDrawer.images[9] = ImageSet.load("r100.dat");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            for (int idx = 0; idx < uiNames.length; idx++) {
                uiImages[idx] = ImageSet.load(new StringBuffer(String.valueOf(
                        uiNames[idx])).append(".dat").toString());
            }
            // -1 means no score has been recorded for that stage yet.
            for (int idx = 0; idx < stageScores.length; idx++) {
                stageScores[idx] = -1;
            }
            panelImages = new ImageSet[panelNames.length];
            for (int idx = 0; idx < panelNames.length; idx++) {
                panelImages[idx] = ImageSet.load(new StringBuffer(String
                        .valueOf(panelNames[idx])).append(".dat").toString());
            }
        } catch (IOException e1) {
            System.out.println("在载UI错误");
        }
        // Every task slot starts empty (-1). prepareList skips empty slots.
        for (int idx = 0; idx < taskStatus.length; idx++) {
            taskStatus[idx] = -1;
        }
        pendingTalk = null;
        pendingTalkSub = null;
        potionCount = 2;
        // A returning game restores its saved state first and keeps whatever gold it brings. A new
        // game starts with 0 gold.
        if (wantReturn) {
            GameMode.restore();
            GameMode.begin();
        } else {
            GameState.gold = 0;
            GameMode.begin();
        }
        introMode = false;
        introPhase = 0;
        GameState.reviveTimer = 0;
        screenState = 0;
        // rewardFlag was cleared above, so rage only starts full when restore or begin has set the
        // flag again.
        if (rewardFlag == 1) {
            GameState.rage = 30;
        }
        // Cleared so that the next startGame starts a new game unless the flag is set again.
        wantReturn = false;
        // The save record is keyed by user id plus "jifen". The five ints are read in the same
        // order they are listed on the result page.
        if (SaveManager.exists(new StringBuffer(String.valueOf(GameMode.userId))
                .append("jifen").toString())) {
            killPoints = SaveManager.readInt();
            bossKillPoints = SaveManager.readInt();
            smallGamePoints = SaveManager.readInt();
            riddlePoints = SaveManager.readInt();
            achievePoints = SaveManager.readInt();
        }
    }

    // 退出游戏
    protected final void stopGame() {
        // Tears down what startGame built and resets GameState's battle counters. Arrays nulled
        // here (taskStatus, stageScores, particles, engine) must be rebuilt by startGame before
        // the play screen paints or takes keys again.
        pendingSlot = -1;
        GameState.effects = null;
        GameState.popupTimers = null;
        GameState.effectBuffer = null;
        GameState.actionHeld = false;
        GameState.comboTimer = 0;
        GameState.combo = 0;
        GameState.maxCombo = 0;
        GameState.killCount = 0;
        GameState.showResult = false;
        GameState.specialActive = false;
        GameState.resultState = 0;
        GameState.shownHp = 0;
        GameState.hitCount = 0;
        GameState.missCount = 0;
        GameState.reviveTimer = 0;
        GameState.shownCombo = 0;
        GameState.shownKills = 0;
        GameState.rage = 0;
        GameState.specialTimer = 0;
        GameState.talkIndex = -1;
        GameState.talkLayer = -1;
        GameState.popupX = null;
        GameState.popupY = null;
        // The scene map is unloaded before the engine and pools are cleared, and released at the
        // very end.
        World.sceneMap.unload();
        frameCount = 0;
        busy = 0;
        sceneFlag = 0;
        listIndex = 0;
        listCount = 0;
        GameMode engine1;
        (engine1 = engine).menu.clear();
        engine1.menu = null;
        engine1.context = null;
        engine1.loaded = 0;
        engine1.scoreTable = null;
        engine1.overlay = null;
        BackgroundDrawer.xs = null;
        BackgroundDrawer.ys = null;
        BackgroundDrawer.speedX = null;
        BackgroundDrawer.speedY = null;
        BackgroundDrawer.sizes = null;
        BackgroundDrawer.kinds = null;
        BackgroundDrawer.images = null;
        // scoreTable is released here and nulled further down. openMission and rewardItem use it,
        // so neither may run after this.
        scoreTable.release();
        engine = null;
        sceneHost.renderer.objectState = null;
        Renderer.enemyState = null;
        questBank = null;
        uiImages = null;
        scoreTable = null;
        setDialogMode(0);
        pendingTalk = null;
        pendingTalkSub = null;
        introMode = false;
        introPhase = 0;
        pointsGained = 0;
        taskStatus = null;
        stageScores = null;
        // Pool arrays are nulled and every mission is disposed one by one. The counters are then
        // zeroed so the next ObjectPool.init and openMission start from an empty pool.
        if (ObjectPool.states != null) {
            ObjectPool.states = null;
        }
        if (ObjectPool.active != null) {
            ObjectPool.active = null;
        }
        if (ObjectPool.targets != null) {
            for (int idx = 0; idx < ObjectPool.targets.length; idx++) {
                if (ObjectPool.targets[idx] != null) {
                    ObjectPool.targets[idx] = null;
                }
            }
            ObjectPool.targets = null;
        }
        if (ObjectPool.missions != null) {
            for (int idx = 0; idx < ObjectPool.missions.length; idx++) {
                if (ObjectPool.missions[idx] != null) {
                    ObjectPool.missions[idx].clear();
                    ObjectPool.missions[idx] = null;
                }
            }
        }
        ObjectPool.count = 0;
        ObjectPool.capacity = 0;
        ObjectPool.activeCapacity = 0;
        ObjectPool.activeCount = 0;
        Renderer.gridMode = 0;
        GameState.critUpgrade = 0;
        GameState.attackUpgrade = 0;
        GameState.hpUpgrade = 0;
        GameState.critLevel = 0;
        GameState.attackLevel = 0;
        GameState.hpLevel = 0;
        textBox.clear();
        GameState.reviveTimer = 0;
        World.sceneMap.release();
    }

    // 恢复游戏场景
    protected final void resumeGame() {
        // The first entry after attachScene and every later entry differ only when no redirect is
        // pending. The first uses Settings.startScene; a later one follows the port record that
        // updateLogic left at map.pos. IOException is ignored in the first branch and printed in
        // the second.
        if (loaded) {
            try {
                loaded = false;
                // A redirect from updateLogic enters the given scene at the debug start entry and
                // puts the player at the stored pixel coordinates.
                if (pendingSlot != -1) {
                    World.sceneMap.enter(pendingSlot, Settings.startEntry);
                    World.scene.setX(World.playerLayer, World.playerIndex, pendingX);
                    World.scene.setY(World.playerLayer, World.playerIndex, pendingY);
                } else {
                    World.sceneMap.enter(Settings.startScene, Settings.startEntry);
                }
            } catch (IOException e1) {
            }
        } else {
            try {
                if (pendingSlot != -1) {
                    World.sceneMap.enter(pendingSlot, Settings.startEntry);
                    World.scene.setX(World.playerLayer, World.playerIndex, pendingX);
                    World.scene.setY(World.playerLayer, World.playerIndex, pendingY);
                } else {
                    SceneMap map;
                    // Each port is a 9-byte record. Bytes 4 and 5 name the target scene and entry,
                    // bytes 6 and 7 the tile x and y (read as unsigned, so 0..255), and byte 8 the
                    // facing. Tiles become pixels by shifting: with a shift of 4, tile 10 gives
                    // 160, and posY then becomes 159.
                    int posX = ByteUtil.unsigned((map = World.sceneMap).data[map.pos
                            + 6]) << TileLayer.shiftX;
                    int posY = ByteUtil.unsigned(map.data[map.pos + 7]) << TileLayer.shiftY;
                    posY--;
                    byte dir = map.data[map.pos + 8];
                    new StringBuffer("se_loadSceneByPort: UID:").append(
                            map.data[map.pos + 4]).append(" SID:").append(
                            map.data[map.pos + 5]).append(" x:").append(posX).append(
                            " y:").append(posY).toString();
                    map.enter(map.data[map.pos + 4],
                            map.data[map.pos + 5]);
                    // The player is deactivated before it is moved and turned, and the camera is
                    // synced to its new position.
                    World.scene.setActive(World.playerLayer, World.playerIndex, false);
                    World.scene.moveTo(World.playerLayer, World.playerIndex, posX, posY);
                    World.scene.setDirection(World.playerLayer, World.playerIndex, dir);
                    World.tiles.follow(World.playerLayer, World.playerIndex);
                    // Snaps y to a multiple of 16 minus one: y 173 gives 173 / 16 = 10, then 160,
                    // then 159.
                    int fY = World.scene.getY(World.playerLayer, World.playerIndex);
                    int divY = fY / 16;
                    int roundY = divY << 4;
                    roundY--;
                    World.scene.setY(World.playerLayer, World.playerIndex, roundY);
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // Both branches continue here. The camera is synced to the player on layer 2 and the
        // player state is set to 0.
        World.tiles.follow(2, World.playerIndex);
        World.scene.setState(2, World.playerIndex, (byte) 0);
        GameState.sceneReady = false;
        if (World.playerIndex == 0) {
            stage = 1;
        } else if (World.playerIndex == 1) {
            stage = 3;
        } else if (World.playerIndex == 2) {
            stage = 5;
        }
        // The object built on layer 3 gets the camera offset from dims[.][0] as its size, and
        // stage as its variant.
        final int spanX = TileLayer.dims[0][3] - TileLayer.dims[0][0];
        final int spanY = TileLayer.dims[1][3] - TileLayer.dims[1][0];
        World.scene.addFixedSprite(3, 3, spanX, spanY, (short) 75, (byte) stage,
                (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 4);
        GameState.resetState();
        rankIconX = 165;
        rankIconY = 170;
        rankStep = 0;
        rankTimer = 0;
        bossesLeft = 0;
        pendingSlot = -1;
        busy = 0;
        GameState.reviveTimer = 0;
        Renderer.bossIndex = 0;
        setDialogMode(0);
        Renderer.markerId = 0;
        // Only the kind of the last active mission survives the loop; it is 0 when no mission is
        // active. That kind decides the loading effect here and the exit rules in updateLogic.
        int lastKind = 0;
        for (int idx = 0; idx < ObjectPool.activeCount; idx++) {
            lastKind = ObjectPool.getId(idx);
        }
        // Clears the x of all 100 particles.
        for (int idx = 0; idx < 100; idx++) {
            BackgroundDrawer.xs[idx] = 0;
        }
        // The loading talk plays only in scenes below 30, and only when the last
        // mission kind is one of the listed kinds.
        if ((World.sceneMap.sceneId() < 30)
                && (lastKind == 2 || lastKind == 3 || lastKind == 5
                || lastKind == 6 || lastKind == 7 || lastKind == 13
                || lastKind == 17 || lastKind == 18 || lastKind == 19
                || lastKind == 20 || lastKind == 21 || lastKind == 22
                || lastKind == 23 || lastKind == 23 || lastKind == 28
                || lastKind == 31 || lastKind == 46 || lastKind == 47 || lastKind == 48)) {
            engine.setSpeaker("loding");
            engine.startTalk("lod");
        }
        int sceneId = World.sceneMap.sceneId();
        // In the listed scenes, each unfinished layer-1 object of type 76 or 89 adds 1 to
        // bossesLeft. Its kind (1 or 2) picks marker sprite 83 or 84, spawned on layer 5 at the
        // object's position. markerId keeps the last marker spawned.
        if ((sceneId == 4 || sceneId == 5 || sceneId == 6
                || sceneId == 7 || sceneId == 8 || sceneId == 9
                || sceneId == 10 || sceneId == 14 || sceneId == 15
                || sceneId == 16 || sceneId == 17 || sceneId == 20
                || sceneId == 21 || sceneId == 19 || sceneId == 22
                || sceneId == 23 || sceneId == 24 || sceneId == 26
                || sceneId == 27 || sceneId == 28 || sceneId == 30
                || sceneId == 31 || sceneId == 32 || sceneId == 33
                || sceneId == 34 || sceneId == 35)) {
            for (int idx = 0; idx < World.scene.types[1].length; idx++) {
                if ((World.scene.getType(1, idx) == 76 || World.scene.getType(1, idx) == 89)
                        && !World.scene.isDone(1, idx)) {
                    bossesLeft++;
                    if (World.scene.getKind(1, idx) == 1) {
                        Renderer.markerId = World.scene.spawnSprite(5,
                                World.scene.getX(1, idx), World.scene.getY(1, idx),
                                (short) 83, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0, (byte) 0, (short) 0);
                    }
                    if (World.scene.getKind(1, idx) == 2) {
                        Renderer.markerId = World.scene.spawnSprite(5,
                                World.scene.getX(1, idx), World.scene.getY(1, idx),
                                (short) 84, (byte) 0, (byte) 0, (byte) 0,
                                (byte) 0, (byte) 0, (short) 0);
                    }
                }
            }
        }
        // Starts the circular fade drawn in paintScene. At 45 the circle sits at (-135, -75) and
        // is 675 pixels wide.
        GameMode.fadeStep = 45;
        busyFlag = false;
        introMode = false;
        introPhase = 0;
        int curE = World.scene.getX(World.playerLayer, World.playerIndex);
        int curF = World.scene.getY(World.playerLayer, World.playerIndex);
        // The camera step cells are seeded with the player's coordinates. updateScene writes new
        // values whenever the tile header is present.
        TileLayer.dims[0][13] = (short) curE;
        TileLayer.dims[1][13] = (short) curF;
        Renderer.shakeCooldown = 0;
        // 启动BGM
        if (World.sceneMap.sceneId() == 0
                || World.sceneMap.sceneId() == 1
                || World.sceneMap.sceneId() == 2)
            GameEngine.playMusic("/5.mid");
        else
        if (World.sceneMap.sceneId() == 12
                || World.sceneMap.sceneId() == 29)
            GameEngine.playMusic("/4.mid");
        else
            GameEngine.playMusic("/3.mid");
    }

    // 清理场景中除玩家层外的对象并停止声音
    protected static void clearScene() {
        // Layer 2 holds the players and is kept. The three player objects 0..2 on it are moved to
        // (0, 0), and talk, music and all engine menu entries are stopped. engine must be non-null
        // when this runs.
        textBox.clear();
        for (int idx = 0; idx < World.scene.layerCount; idx++) {
            if (idx != 2) {
                World.scene.clearLayer(idx);
            }
        }
        SceneMap.clearCache();
        World.scene.setX(2, 0, 0);
        World.scene.setY(2, 0, 0);
        World.scene.setX(2, 1, 0);
        World.scene.setY(2, 1, 0);
        World.scene.setX(2, 2, 0);
        World.scene.setY(2, 2, 0);
        GameMode.stopTalk();
        introMode = false;
        introPhase = 0;
        try {
            MusicPlayer.stop(0);
        } catch (MediaException e1) {
            e1.printStackTrace();
        }
        GameState.reviveTimer = 0;
        // Entries still present after stopAll are released one by one, by index, up to menu.size.
        engine.menu.stopAll();
        EngineMenu menu;
        (menu = engine.menu).stopAll();
        for (int idx = 0; idx < menu.size; idx++) {
            if (menu.entries[idx] != null) {
                menu.release(idx);
            }
        }
    }

    // 金钱不足提示框的按键
    private void handleMenuKey(final int key) {
        // Key 12 accepts the prompt. From the upgrade screen (6) it switches to the shop and mutes
        // music. In every case it opens the payment offer for item 2 (menuMode 2, modeMarker 1).
        // Key 13 closes the prompt, and in the shop (8) starts the music the potion row stopped
        // again; any other key leaves it open.
        if (key == 12) {
            ResourceLoader.painter.close();
            textBox.clear();
            if (screenState == 6) {
                screenState = 8;
                MusicPlayer.setVolume(0);
            }
            menuMode = 2;
            modeMarker = 1;
            introMode = false;
            return;
        }
        if (key == 13) {
            introMode = false;
            ResourceLoader.painter.close();
            textBox.clear();
            if (screenState == 8 && GameEngine.musicIndex > 0) {
                GameEngine.resumeMusic();
                MusicPlayer.setVolume(GameEngine.musicIndex * 25);
            }
        }
    }

    // 按键按下
    protected final void handleKey(final int key) {
        // Keys are routed by screenState. Pairs such as 14/0, 15/1, 16/2 and 17/3 are the same
        // direction from two key sets, 18 and 4 act as fire, and 12 and 13 confirm and go back in
        // menus.
        switch (screenState) {
            case 0: {
                if (dialogActive) {
                    switch (dialogMode) {
                        // Mini-game mode 0 plays against a random triple. Phase 0 is the intro,
                        // phase 1 the picking, and phase 2 the result.
                        case 0:
                            if (dialogPhase == 0) {
                                // Declining at the intro closes the game and adds 200 gold.
                                if (key == World.rightSoftKey) {
                                    setDialogMode(0);
                                    dialogActive = false;
                                    GameState.gold += 200;
                                    return;
                                }
                                if (key == World.leftSoftKey) {
                                    dialogPhase = 1;
                                    return;
                                }
                                break;
                            }
                            if (dialogPhase == 1) {
                                // Each fire key records the frame under the moving cursor until
                                // three picks are in. The press that makes three also resolves the
                                // round straight away.
                                if (dialogDiceCount < 3 && (key == 18
                                        || key == World.leftSoftKey || key == 4)) {
                                    dialogDice[dialogDiceCount] = dialogSlots[dialogCursor][2];
                                    dialogDiceCount++;
                                }
                                if (dialogDiceCount >= 3) {
                                    for (int idx = 0; idx < 3; idx++) {
                                        // Dice slots 3..5 get random frames from
                                        // MathUtil.randomRange(130, 138), the same range the board
                                        // frames use.
                                        dialogDice[dialogDiceCount] = MathUtil.randomRange(130, 138);
                                        dialogDiceCount++;
                                    }
                                    final int result;
                                    // A win (1) pays 500 gold and counts toward diceWins and
                                    // smallGamePoints. A loss (2) costs 200, and a tie (0) changes
                                    // nothing.
                                    if ((result = evaluateDice()) != 0) {
                                        if (result == 1) {
                                            GameState.gold += 500;
                                            diceWins++;
                                            smallGamePoints++;
                                            if (diceWins == 10) {
                                                scoreTable.unlock(17, 1);
                                            }
                                        } else {
                                            GameState.gold -= 200;
                                        }
                                    }
                                    // Phase 2 waits 30 painted frames before keys do anything.
                                    dialogPhase = 2;
                                    textBox.clear();
                                    dialogWait = 30;
                                    return;
                                }
                                break;
                            }
                            // After the wait, any key ends the game below 200 gold. The right soft
                            // key leaves; any other key clears the dice and starts a new round in
                            // phase 1 for 200 gold.
                            if (dialogWait <= 0) {
                                if (GameState.gold < 200) {
                                    setDialogMode(0);
                                    dialogActive = false;
                                    return;
                                }
                                if (key == World.rightSoftKey) {
                                    setDialogMode(0);
                                    dialogActive = false;
                                    return;
                                }
                                dialogPhase = 0;
                                dialogCursor = 0;
                                dialogDiceCount = 0;
                                dialogWait = 0;
                                dialogResult = 0;
                                dialogDice[0] = 0;
                                dialogDice[1] = 0;
                                dialogDice[2] = 0;
                                dialogDice[3] = 0;
                                dialogDice[4] = 0;
                                dialogDice[5] = 0;
                                dialogPhase = 1;
                                GameState.gold -= 200;
                                return;
                            }
                            break;
                        // Mode 1 picks three slots the same way but draws no second triple and
                        // pays nothing. The result text in paintDiceGame depends only on the
                        // pattern of the player's own triple.
                        case 1:
                            if (dialogPhase == 0) {
                                if (key == World.rightSoftKey) {
                                    setDialogMode(0);
                                    dialogActive = false;
                                    GameState.gold += 200;
                                    return;
                                }
                                if (key == World.leftSoftKey) {
                                    dialogPhase = 1;
                                    return;
                                }
                                break;
                            }
                            if (dialogPhase == 1) {
                                if (dialogDiceCount < 3 && (key == 18
                                        || key == World.leftSoftKey || key == 4)) {
                                    dialogDice[dialogDiceCount] = dialogSlots[dialogCursor][2];
                                    dialogDiceCount++;
                                }
                                if (dialogDiceCount >= 3) {
                                    dialogPhase = 2;
                                    textBox.clear();
                                    dialogWait = 30;
                                    return;
                                }
                                break;
                            }
                            if (dialogWait <= 0) {
                                if (GameState.gold < 200) {
                                    setDialogMode(0);
                                    dialogActive = false;
                                    return;
                                }
                                if (key == World.rightSoftKey) {
                                    setDialogMode(0);
                                    dialogActive = false;
                                    return;
                                }
                                dialogPhase = 0;
                                dialogCursor = 0;
                                dialogDiceCount = 0;
                                dialogWait = 0;
                                dialogResult = 0;
                                dialogDice[0] = 0;
                                dialogDice[1] = 0;
                                dialogDice[2] = 0;
                                dialogDice[3] = 0;
                                dialogDice[4] = 0;
                                dialogDice[5] = 0;
                                dialogPhase = 1;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // While input is locked the engine gets the key and nothing else runs.
                if (GameMode.inputLocked) {
                    engine.handleKey(key);
                    return;
                }
                // The engine sees every key first. A pause it sets stops the game keys below.
                engine.handleKey(key);
                if (paused) {
                    return;
                }
                // The right soft key opens the shop list, the left opens the system menu. Both
                // first return the player to state 0.
                if (key == World.rightSoftKey) {
                    World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
                    textBox.clear();
                    screenState = 8;
                    menuMode = 0;
                    modeMarker = 0;
                } else if (key == World.leftSoftKey) {
                    World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
                    screenState = 1;
                } else if (!GameState.specialActive && !paused) {
                    final byte curScene = World.sceneMap.sceneId();
                    if (key == 18 || key == 4) {
                        // Talking needs a facing NPC (talkIndex set) and an unblocked engine.
                        // Missions owned by 0 in this scene whose target equals the NPC's cell
                        // value are searched: state 3 (completable) gives match 0 and stops, state
                        // 2 (in progress) gives match 1.
                        if (GameState.talkIndex != -1 && !GameMode.blocked) {
                            short talkVal = World.scene.getCell(GameState.talkLayer, GameState.talkIndex);
                            // 0: 有可完成的任务, 1: 有进行中的任务, -1: 无
                            int match = -1;
                            for (int idx = 0; idx < ObjectPool.activeCount; idx++) {
                                short entry;
                                if ((entry = ObjectPool.active[idx]) >= 0) {
                                    if (ObjectPool.states[ObjectPool.missions[entry].id] == 3) {
                                        if (0 == ObjectPool.missions[entry].owner
                                                && curScene == ObjectPool.missions[entry].scene
                                                && talkVal == ObjectPool.missions[entry].target) {
                                            match = 0;
                                            break;
                                        }
                                    } else if (ObjectPool.states[ObjectPool.missions[entry].id] == 2
                                            && 0 == ObjectPool.missions[entry].owner
                                            && curScene == ObjectPool.missions[entry].scene
                                            && talkVal == ObjectPool.missions[entry].target) {
                                        match = 1;
                                    }
                                }
                            }
                            // With no matching mission, an NPC of type 67 says a random plot line
                            // t_plot21..29 (only when the task list is non-empty). Other NPCs say
                            // talk_ plus their kind.
                            if (match == -1) {
                                if (World.scene.getType(GameState.talkLayer, GameState.talkIndex) == 67) {
                                    if (listCount > 0) {
                                        engine.setSpeaker("npctalk");
                                        engine.startTalk("t_plot" + MathUtil.randomRange(21, 29));
                                    }
                                } else {
                                    engine.setSpeaker("npctalk");
                                    engine.startTalk("talk_" + World.scene.getKind(GameState.talkLayer, GameState.talkIndex));
                                }
                                World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
                            } else {
                                // A matching mission plays its text and finish talk from the
                                // first type-2 entry found for this NPC, and then releases that
                                // entry.
                                int found;
                                if ((found = ObjectPool.findMatch(2, talkVal, 0, 0, 0)) >= 0) {
                                    engine.setSpeaker(ObjectPool.getLabel(found));
                                    engine.startTalk(ObjectPool.getFinishName(found));
                                    ObjectPool.release(found);
                                }
                            }
                        } else if (World.scene.getType(2, World.playerIndex) == 18 && !GameMode.blocked) {
                            byte phaseX = World.scene.getState(2, World.playerIndex);
                            byte subY = World.scene.getPose(2, World.playerIndex);
                            if (phaseX == 0) {
                                if (!GameState.actionHeld) {
                                    GameState.actionHeld = true;
                                    World.scene.setState(2, World.playerIndex, (byte) 2);
                                }
                            } else if (phaseX == 2) {
                                World.scene.setPose(2, World.playerIndex, (byte) 3);
                            } else if (phaseX == 3 && subY != 4) {
                                World.scene.setPose(2, World.playerIndex, (byte) 4);
                            } else if (phaseX == 4 && subY != 2) {
                                World.scene.setPose(2, World.playerIndex, (byte) 2);
                            }
                        }
                    } else if (key == 5) {
                        // The special attack needs a full rage of 30 and a type-18 player. It runs
                        // for 50 frames and empties rage unless payment item 4 has been bought.
                        if (GameState.rage >= 30 && World.scene.getType(2, World.playerIndex) == 18 && !GameMode.blocked) {
                            World.scene.setState(2, World.playerIndex, (byte) 5);
                            if (rewardFlag == 0) {
                                GameState.rage = 0;
                            }
                            GameState.specialActive = true;
                            GameState.specialTimer = 50;
                        }
                    } else if (key == 14 || key == 0) {
                        // A direction key during attack states 2..5 cancels the attack and turns
                        // the player: 14/0 faces 1, 15/1 faces 0, 16/2 faces 2, 17/3 faces 3.
                        byte phase;
                        if ((phase = World.scene.getState(2, World.playerIndex)) > 1
                                && phase < 6) {
                            World.scene.setState(2, World.playerIndex, (byte) 0);
                            World.scene.setDirection(2, World.playerIndex, (byte) 1);
                        }
                    } else if (key == 15 || key == 1) {
                        byte phase;
                        if ((phase = World.scene.getState(2, World.playerIndex)) > 1
                                && phase < 6) {
                            World.scene.setState(2, World.playerIndex, (byte) 0);
                            World.scene.setDirection(2, World.playerIndex, (byte) 0);
                        }
                    } else if (key == 16 || key == 2) {
                        byte phase;
                        if ((phase = World.scene.getState(2, World.playerIndex)) > 1
                                && phase < 6) {
                            World.scene.setState(2, World.playerIndex, (byte) 0);
                            World.scene.setDirection(2, World.playerIndex, (byte) 2);
                        }
                    } else if (key == 17 || key == 3) {
                        byte phase;
                        if ((phase = World.scene.getState(2, World.playerIndex)) > 1
                                && phase < 6) {
                            World.scene.setState(2, World.playerIndex, (byte) 0);
                            World.scene.setDirection(2, World.playerIndex, (byte) 3);
                        }
                    }
                }
                // Keys 6 to 11 are shortcuts from the play screen. They are checked even during
                // the special attack and each opens a screen or uses a potion.
                if (key == 6) {
                    World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
                    screenState = 2;
                    overlayOpen = false;
                    scoreTable.setCategory(4);
                    int lastKind = 0;
                    for (int idx = 0; idx < ObjectPool.activeCount; idx++) {
                        lastKind = ObjectPool.getId(idx);
                    }
                    // The list is scrolled to the decade of the last mission kind, for example
                    // kind 37 scrolls down 30 rows.
                    scoreTable.scrollDown(lastKind / 10 * 10);
                } else if (key == 7) {
                    World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
                    screenState = 3;
                    prepareList();
                    overlayOpen = false;
                } else if (key == 8) {
                    World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
                    screenState = 4;
                    scoreTable.setCategory(1);
                    overlayOpen = false;
                } else if (key == 9) {
                    World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
                    // A potion heals 100, capped at maxHp: hp 950 of 1000 becomes 1000. At full hp
                    // nothing is used, and with no potions left the shop opens.
                    if (potionCount > 0) {
                        if (GameState.hp < GameState.maxHp) {
                            potionCount--;
                            GameState.hp += 100;
                            if (GameState.hp >= GameState.maxHp) {
                                GameState.hp = GameState.maxHp;
                            }
                        }
                    } else {
                        textBox.clear();
                        screenState = 8;
                        menuMode = 0;
                        modeMarker = 0;
                    }
                } else if (key == 10) {
                    World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
                    screenState = 6;
                    bonusIndex = 0;
                    overlayOpen = false;
                } else if (key == 11) {
                    World.scene.setState(World.playerLayer, World.playerIndex, (byte) 0);
                    screenState = 7;
                    scoreTable.setCategory(2);
                    overlayOpen = false;
                }
            }
            break;
            case 1:
                switch (subState) {
                    case 0: {
                        // The cursor wraps inside 0..3, so the menu offers resume, volume, help
                        // and exit.
                        if (key == 0) {
                            menuCursor--;
                            menuCursor = menuCursor < 0 ? (byte) 3
                                    : menuCursor;
                        } else if (key == 1) {
                            menuCursor++;
                            menuCursor = menuCursor > 3 ? (byte) 0
                                    : menuCursor;
                        } else if (key == World.leftSoftKey || key == 4) {
                            switch (menuCursor) {
                                case 0:
                                    screenState = 0;
                                    break;
                                case 1:
                                    subState = 1;
                                    break;
                                case 2:
                                    subState = 2;
                                    textBox.clear();
                                    break;
                                case 3:
                                    subState = 5;
                                    break;
                                case 4:
                                    ResourceLoader.rankManager.submit(RankManager.RANK_BOARD);
                                    break;
                            }
                        } else if (key == 13) { // 返回主界面
                            subState = 0;
                            menuCursor = 0;
                            screenState = 0;
                        }
                        break;
                    }
                    case 1:
                        try {
                            // Volume steps musicIndex inside 0..4 and sets the volume to index
                            // times 25 (0..100). Playback is stopped and restarted for the new
                            // level, and at 0 it simply stays stopped.
                            if (key == 17 || key == 3) {
                                GameEngine.musicIndex++;
                                GameEngine.musicIndex = GameEngine.musicIndex > 4 ? 4
                                        : GameEngine.musicIndex;
                                MusicPlayer.stop(0);
                                MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                                MusicPlayer.play();
                            } else if (key == 16 || key == 2) {
                                GameEngine.musicIndex--;
                                GameEngine.musicIndex = GameEngine.musicIndex < 0 ? 0
                                        : GameEngine.musicIndex;
                                if (GameEngine.musicIndex == 0) {
                                    MusicPlayer.stop(0);
                                } else {
                                    MusicPlayer.stop(0);
                                    MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                                    MusicPlayer.play();
                                }
                            } else if (key == 13) {
                                subState = 0;
                            }
                        } catch (MediaException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        if (key == 14 || key == 0) {
                            textBox.prevPage();
                        } else if (key == 15 || key == 1) {
                            textBox.nextPage();
                        } else if (key == 13) {
                            textBox.clear();
                            subState = 0;
                        }
                        break;
                    case 5:
                        // Keys 12 and 4 confirm the exit and quit through the host; 13 returns to
                        // the menu.
                        if (key == 12 || key == 4) {
                            sceneHost.returnToMenu();
                        } else if (key == 13) {
                            subState = 0;
                        }
                        break;
                }
                break;
            case 2:
                // List screens move by scoreTable.columns (1) per press and ignore movement while
                // the detail is open. Screen 2 only opens the detail for entries with state above
                // 1.
                if (key == 14 || key == 0) {
                    if (overlayOpen) {
                        return;
                    }
                    scoreTable.scrollUp(scoreTable.columns);
                } else if (key == 15 || key == 1) {
                    if (overlayOpen) {
                        return;
                    }
                    scoreTable.scrollDown(scoreTable.columns);
                } else if (key == 18 || key == 4
                        || key == World.leftSoftKey) {
                    if (scoreTable.selectedState() > 1) {
                        textBox.clear();
                        overlayOpen = true;
                    }
                } else if (key == 13) {
                    if (overlayOpen) {
                        overlayOpen = false;
                    } else {
                        screenState = 0;
                        textBox.clear();
                    }
                }
                break;
            case 3:
                // Down moves the highlight until row 9 and then scrolls. With listCount 14 the
                // highlight stops at row 9 and listScroll reaches 4, selecting task 13. Up moves
                // the highlight first and scrolls back only at row 0.
                if (key == 14 || key == 0) {
                    if (overlayOpen) {
                        return;
                    }
                    if (listIndex > 0) {
                        listIndex--;
                    } else if (listScroll > 0) {
                        listScroll--;
                    }
                } else if (key == 15 || key == 1) {
                    if (overlayOpen) {
                        return;
                    }
                    if (listIndex + listScroll < listCount - 1) {
                        if (listIndex < 9) {
                            listIndex++;
                        } else {
                            listScroll++;
                        }
                    }
                } else if (key == 18 || key == 4
                        || key == World.leftSoftKey) {
                    if (overlayOpen) {
                        return;
                    }
                    // The detail only opens when there is at least one task.
                    if (listCount > 0) {
                        overlayOpen = true;
                        textBox.clear();
                    }
                } else if (key == 13) {
                    if (overlayOpen) {
                        overlayOpen = false;
                    } else {
                        screenState = 0;
                    }
                }
                break;
            case 4:
                if (key == 14 || key == 0) {
                    if (overlayOpen) {
                        return;
                    }
                    scoreTable.scrollUp(scoreTable.columns);
                } else if (key == 15 || key == 1) {
                    if (overlayOpen) {
                        return;
                    }
                    scoreTable.scrollDown(scoreTable.columns);
                } else if (key == 18 || key == 4
                        || key == World.leftSoftKey) {
                    // Screen 4 opens the detail for any selection, even a locked one.
                    textBox.clear();
                    overlayOpen = true;
                } else if (key == 13) {
                    if (overlayOpen) {
                        overlayOpen = false;
                    } else {
                        screenState = 0;
                    }
                }
                break;
            case 5:
                if (key == 13) {
                    screenState = 0;
                }
                break;
            case 6: {
                // 属性升级
                if (introMode) {
                    handleMenuKey(key);
                    return;
                }
                // The upgrade cursor wraps inside 0..2.
                if (key == 14 || key == 0) {
                    bonusIndex--;
                    bonusIndex = bonusIndex < 0 ? 2 : bonusIndex;
                } else if (key == 15 || key == 1) {
                    bonusIndex++;
                    bonusIndex = bonusIndex > 2 ? 0 : bonusIndex;
                } else if (key == 17 || key == 3) {
                    // Each upgrade costs 200 + level * 15 gold, so level 4 costs 260. Levels stop
                    // at 50. Without enough gold, startCooldown shows the prompt that leads to the
                    // payment offer.
                    if (bonusIndex == 0) {
                        if (GameState.gold >= 200 + GameState.hpLevel * 15) {
                            if (GameState.hpLevel < 50) {
                                GameState.hpUpgrade = 11;
                                GameState.gold -= 200 + GameState.hpLevel * 15;
                            }
                        } else {
                            startCooldown();
                        }
                    } else if (bonusIndex == 1) {
                        if (GameState.gold >= 200 + GameState.attackLevel * 15) {
                            if (GameState.attackLevel < 50) {
                                GameState.attackUpgrade = 11;
                                GameState.gold -= 200 + GameState.attackLevel * 15;
                            }
                        } else {
                            startCooldown();
                        }
                    } else if (bonusIndex == 2) {
                        if (GameState.gold >= 200 + GameState.critLevel * 15) {
                            if (GameState.critLevel < 50) {
                                GameState.critUpgrade = 11;
                                GameState.gold -= 200 + GameState.critLevel * 15;
                            }
                        } else {
                            startCooldown();
                        }
                    }
                    // The progress counter is set to 11 above, so the upgrade is applied during
                    // the same key press. Hp raises maxHp by the new level (level 3 to 4 adds 4),
                    // attack adds 5, and crit adds 1.
                    if (GameState.hpUpgrade > 10) {
                        GameState.hpUpgrade = 0;
                        GameState.hpLevel++;
                        GameState.maxHp += GameState.hpLevel;
                    } else if (GameState.attackUpgrade > 10) {
                        GameState.attackUpgrade = 0;
                        GameState.attackLevel++;
                        GameState.attack += 5;
                    } else if (GameState.critUpgrade > 10) {
                        GameState.critUpgrade = 0;
                        GameState.critLevel++;
                        GameState.critRate++;
                    }
                } else if (key == 13) {
                    // 返回
                    screenState = 0;
                    GameMode.saveAndNotify();
                }
                break;
            }
            case 7:
                if (key == 14 || key == 0) {
                    if (overlayOpen) {
                        return;
                    }
                    scoreTable.scrollUp(scoreTable.columns);
                } else if (key == 15 || key == 1) {
                    if (overlayOpen) {
                        return;
                    }
                    scoreTable.scrollDown(scoreTable.columns);
                } else if (key == 18 || key == 4
                        || key == World.leftSoftKey) {
                    // Screen 7 opens the detail only when the first cell of the table holds a
                    // count above 0.
                    if (scoreTable.countAt(0, 0) > 0) {
                        textBox.clear();
                        overlayOpen = true;
                    }
                } else if (key == 13) {
                    if (overlayOpen) {
                        overlayOpen = false;
                    } else {
                        screenState = 0;
                    }
                }
                break;
            case 8: {
                // 商城
                if (introMode) {
                    handleMenuKey(key);
                    return;
                }
                // While the payment offer is shown, left soft or 4 starts the payment. Key 13
                // declines: items 0 and 1 return to play and mark the reward as declined (3),
                // items 2..4 return to the shop list, item 5 returns to play. Music restarts when
                // its volume index is above 0.
                if (modeMarker == 1) {
                    if (key == World.leftSoftKey || key == 4) {
                        enterMission();
                        return;
                    }
                    if (key == 13) {
                        if (menuMode == 0) {
                            screenState = 0;
                            rewardGold = 3;
                            ResourceLoader.painter.close();
                        } else if (menuMode == 1) {
                            screenState = 0;
                            rewardSilver = 3;
                            ResourceLoader.painter.close();
                        } else if (menuMode >= 2 && menuMode <= 4) {
                            resetMenuMode();
                        } else if (menuMode == 5) {
                            screenState = 0;
                        }
                        if (GameEngine.musicIndex > 0) {
                            try {
                                MusicPlayer.play();
                            } catch (Exception e1) {
                            }
                            MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                        }
                    }
                    return;
                }
                if (key == 0) {
                    menuCursor--;
                    menuCursor = menuCursor < 0 ? (byte) 3
                            : menuCursor;
                    // Each move clears the text so the description of the new row is laid out
                    // again.
                    textBox.clear();
                } else if (key == 1) {
                    menuCursor++;
                    menuCursor = menuCursor > 3 ? (byte) 0
                            : menuCursor;
                    textBox.clear();
                } else if (key == World.leftSoftKey || key == 4) {
                    GameMode.stopTalk();
                    switch (menuCursor) {
                        case 0:
                            // Row 0 sells a potion for 200 gold up to a stock of 99; at the cap
                            // only texts[37] is shown. Without the gold, the prompt opens and
                            // sound is muted.
                            if (GameState.gold >= 200) {
                                if (potionCount < 99) {
                                    engine.showMessage(texts[34], 0);
                                    potionCount++;
                                    GameState.gold -= 200;
                                } else {
                                    engine.showMessage(texts[37], 0);
                                }
                            } else {
                                startCooldown();
                                GameEngine.stopSound();
                                MusicPlayer.setVolume(0);
                            }
                            break;
                        case 1:
                            // Row 1 shows texts[35] only when gold is at least 990000;
                            // otherwise it opens payment item 2.
                            if (GameState.gold >= 990000) {
                                engine.showMessage(texts[35], 0);
                            } else {
                                menuMode = 2;
                                modeMarker = 1;
                                ResourceLoader.painter.close();
                                GameEngine.stopSound();
                                MusicPlayer.setVolume(0);
                            }
                            break;
                        case 2:
                            // Rows 2 and 3 offer payment items 3 and 4 until they have been
                            // bought, and show texts[35] after that.
                            if (rewardCount == 0) {
                                menuMode = 3;
                                modeMarker = 1;
                                ResourceLoader.painter.close();
                                GameEngine.stopSound();
                                MusicPlayer.setVolume(0);
                            } else {
                                engine.showMessage(texts[35], 0);
                            }
                            break;
                        case 3:
                            if (rewardFlag == 0) {
                                menuMode = 4;
                                modeMarker = 1;
                                ResourceLoader.painter.close();
                                GameEngine.stopSound();
                                MusicPlayer.setVolume(0);
                            } else {
                                engine.showMessage(texts[35], 0);
                            }
                            break;
                        case 4:
                            menuMode = 6;
                            modeMarker = 1;
                            ResourceLoader.painter.close();
                            GameEngine.stopSound();
                            MusicPlayer.setVolume(0);
                            break;
                    }
                } else if (key == 13) {
                    // 返回主界面
                    subState = 0;
                    menuCursor = 0;
                    screenState = 0;
                    GameMode.stopTalk();
                }
                break;
            }
            case 9:
                // Screen 9 follows the payment player's state. In state 1, key 12 confirms and 13
                // returns to the screen saved by enterMission. In the failed state, 12 goes back
                // to confirm and 13 restarts sending with the same fee index and argument.
                switch (ResourceLoader.soundTable.state) {
                    case 1:
                        if (key != 14 && key != 0 && key != 15 && key != 1) {
                            if (key == 12) {
                                ResourceLoader.soundTable.state = ResourceLoader.soundTable.stateConfirm;
                            } else if (key == 13) {
                                resumeFromPayment();
                            }
                        }
                        break;
                    case 3:
                        if (key == 12) {
                            if (ResourceLoader.soundTable.state == ResourceLoader.soundTable.stateFailed) {
                                ResourceLoader.soundTable.state = ResourceLoader.soundTable.stateConfirm;
                            }
                        } else if (key == 13) {
                            if (ResourceLoader.soundTable.state == ResourceLoader.soundTable.stateFailed) {
                                ResourceLoader.soundTable.state = 0;
                                ResourceLoader.soundTable.start(ResourceLoader.soundTable.feeIndex, ResourceLoader.soundTable.feeArg);
                            }
                        }
                        break;
                    case 4: {
                        if (GameEngine.musicIndex > 0) {
                            GameEngine.resumeMusic();
                            MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                        }
                        break;
                    }
                    case 5: {
                        // In the final state, key 12 finishes. Items 2..4 go back to the shop list
                        // with the offer cleared and show texts[34]; all other items return to
                        // play. Music resumes when its volume index is above 0.
                        if (key == 12) {
                            if (menuMode == 0 || menuMode == 1) {
                                screenState = 0;
                            } else if (menuMode >= 2 && menuMode <= 4) {
                                resumeFromPayment();
                                resetMenuMode();
                                engine.showMessage(texts[34], 0);
                            } else if (menuMode == 6) {
                                screenState = 0;
                            } else if (menuMode == 5) {
                                screenState = 0;
                            }
                            if (GameEngine.musicIndex > 0) {
                                GameEngine.resumeMusic();
                                MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                            }
                            ResourceLoader.painter.close();
                        }
                        break;
                    }
                }
                break;
            case 10:
                // Screens 10 and 11 show a prompt first: 13 returns to play and 12 moves to the
                // payment dialog with sound muted. In phase 1, 13 returns with music restored and
                // 12 starts the payment.
                if (introPhase == 0) {
                    if (key == 13) {
                        screenState = 0;
                        textBox.clear();
                        engine.setSpeaker("bisha");
                        engine.startTalk("over");
                    } else if (key == 12) {
                        MusicPlayer.setVolume(0);
                        GameEngine.stopSound();
                        introPhase = 1;
                    }
                } else {
                    if (key == 13) {
                        screenState = 0;
                        textBox.clear();
                        engine.setSpeaker("bisha");
                        engine.startTalk("over");
                        if (GameEngine.musicIndex > 0) {
                            try {
                                MusicPlayer.play();
                            } catch (Exception e1) {
                            }
                            MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                        }
                    } else if (key == 12) {
                        enterMission();
                    }
                }
                break;
            case 11:
                if (introPhase == 0) {
                    if (key == 13) {
                        screenState = 0;
                        textBox.clear();
                    } else if (key == 12) {
                        introPhase = 1;
                        MusicPlayer.setVolume(0);
                        GameEngine.stopSound();
                    }
                } else {
                    if (key == 13) {
                        screenState = 0;
                        textBox.clear();
                        if (GameEngine.musicIndex > 0) {
                            try {
                                MusicPlayer.play();
                            } catch (Exception e1) {
                            }
                            MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                        }
                    } else if (key == 12) {
                        enterMission();
                    }
                }
                break;
        }
        // Cleared after every key, whatever branch handled it.
        busy = 0;
    }

    // 按键释放
    protected final void handleKeyRelease(int key) {
        // Releasing a non-soft key ends a held attack (pose 0) and sends a release event for the
        // player to World.dispatchKey. Nothing happens while the mini-game is open, paused or in a
        // special attack.
        switch (screenState) {
            case 0:
                if (dialogActive) {
                    return;
                }
                if (key != World.rightSoftKey
                        && key != World.leftSoftKey) {
                    if (!GameState.specialActive
                            && !paused) {
                        if (World.scene.getType(2, World.playerIndex) == 18
                                && GameState.actionHeld) {
                            GameState.actionHeld = false;
                            World.scene.setPose(2, World.playerIndex, (byte) 0);
                        }
                        World.dispatchKey(World.releaseEvent, key, World.playerLayer,
                                World.playerIndex);
                    }
                }
                break;
        }
        busy = 0;
    }

    // 按键持续
    protected final void handleKeyHold(int key) {
        // A held non-soft key sends repeat events for the player to World.dispatchKey, except
        // while paused, in the mini-game or in a special attack.
        switch (screenState) {
            case 0:
                if (paused) {
                    return;
                }
                if (dialogActive) {
                    return;
                }
                if (key != World.rightSoftKey
                        && key != World.leftSoftKey) {
                    if (!GameState.specialActive
                            && !paused) {
                        World.dispatchKey(World.repeatEvent, key, World.playerLayer,
                                World.playerIndex);
                        break;
                    }
                    return;
                }
                break;
        }
    }

    // 更新镜头
    protected final void updateScene() {
        switch (screenState) {
            case 0: {
                TileLayer tiles = World.tiles;
                int shakeW = 0;
                int shakeH = 0;
                // Shake ends once shakeTimer passes a positive duration; a duration of 0 means it
                // runs until its amplitude is gone.
                if (tiles.shakeMode != 0) {
                    if (tiles.shakeTimer > tiles.shakeDuration
                            && tiles.shakeDuration > 0) {
                        tiles.stopShake();
                    } else {
                        tiles.shakeTimer++;
                        if (tiles.shakeX > 0 || tiles.shakeY > 0) {
                            // Mode 2 damps on even ticks and draws no offset on odd ticks. Each
                            // damped tick subtracts the step and halves it, never below 1, so
                            // shakeX 10 with step 4 goes 10, 6, 4, 3, 2, 1, 0 and then stops.
                            if (tiles.shakeMode == 2) {
                                if ((tiles.shakeTimer & 1) == 1) {
                                    shakeW = 0;
                                    shakeH = 0;
                                } else {
                                    if (tiles.shakeX > 0) {
                                        tiles.shakeX -= tiles.shakeDampX;
                                        tiles.shakeDampX >>= 1;
                                        tiles.shakeDampX = tiles.shakeDampX == 0 ? (byte) 1
                                                : tiles.shakeDampX;
                                    } else {
                                        tiles.shakeX = 0;
                                    }
                                    if (tiles.shakeY > 0) {
                                        tiles.shakeY -= tiles.shakeDampY;
                                        tiles.shakeDampY >>= 1;
                                        tiles.shakeDampY = tiles.shakeDampY == 0 ? (byte) 1
                                                : tiles.shakeDampY;
                                    } else {
                                        tiles.shakeY = 0;
                                    }
                                    shakeW = -tiles.shakeX;
                                    shakeH = -tiles.shakeY;
                                }
                                if (tiles.shakeX <= 0 && tiles.shakeY <= 0) {
                                    tiles.stopShake();
                                }
                            } else if (tiles.shakeMode == 1) {
                                // Mode 1 picks random offsets between minus the amplitude and 0
                                // each frame. Mode 3 applies the x offset on odd ticks and the y
                                // offset when bit 1 of the timer is set.
                                shakeW = MathUtil.randomRange(-tiles.shakeX, 0);
                                shakeH = MathUtil.randomRange(-tiles.shakeY, 0);
                            } else if (tiles.shakeMode == 3) {
                                if ((tiles.shakeTimer & 1) == 1) {
                                    shakeW = -tiles.shakeX;
                                }
                                if ((tiles.shakeTimer & 2) == 2) {
                                    shakeH = -tiles.shakeY;
                                }
                            }
                            // The clip is widened by the size of the offset so the moved viewport
                            // still reaches the screen edge: an offset of -6 adds 6 to clipW.
                            int clipW = tiles.clipW;
                            int clipH = tiles.clipH;
                            if (shakeW < 0) {
                                clipW -= shakeW;
                            }
                            if (shakeH < 0) {
                                clipH -= shakeH;
                            }
                            TileLayer.setViewport(shakeW + tiles.offsetX,
                                    shakeH + tiles.offsetY, clipW, clipH);
                        }
                        // The offsets are kept as bytes. paintScene adds them to the HUD and
                        // background positions so those shake along.
                        tiles.lastOffX = (byte) shakeW;
                        tiles.lastOffY = (byte) shakeH;
                    }
                }
                if (tiles.header != null) {
                    if (tiles.moveMode != 0) {
                        if (tiles.moveMode == 1) {
                            // 每帧移动量限制在最大速度内
                            final int diffX = tiles.cell[5][0] - TileLayer.dims[0][3];
                            final short limitX = tiles.cell[2][0];
                            TileLayer.dims[0][13] = (byte) (Math.abs(diffX) > limitX ? diffX < 0 ? -limitX
                                    : limitX
                                    : diffX);
                            final int diffY = tiles.cell[5][1] - TileLayer.dims[1][3];
                            final short limitY = tiles.cell[2][1];
                            TileLayer.dims[1][13] = (byte) (Math.abs(diffY) > limitY ? diffY < 0 ? -limitY
                                    : limitY
                                    : diffY);
                        } else if (tiles.moveMode == 2) {
                            // Mode 2 follows the object whose layer and index are stored in cell
                            // row 6.
                            tiles.setSpeed(0, World.scene.getX(tiles.cell[6][0],
                                    tiles.cell[6][1]));
                            tiles.setSpeed(1, World.scene.getY(tiles.cell[6][0],
                                    tiles.cell[6][1]));
                            new StringBuffer("速度:").append(TileLayer.dims[0][13])
                                    .append(",").append(TileLayer.dims[1][13])
                                    .toString();
                        }
                        // The step is then passed through MathUtil.approach with cell rows 0, 1
                        // and 2 for each axis before it is applied.
                        TileLayer.dims[0][13] = (short) MathUtil.approach(TileLayer.dims[0][3],
                                TileLayer.dims[0][13], tiles.cell[0][0],
                                tiles.cell[1][0], tiles.cell[2][0]);
                        TileLayer.dims[1][13] = (short) MathUtil.approach(TileLayer.dims[1][3],
                                TileLayer.dims[1][13], tiles.cell[0][1],
                                tiles.cell[1][1], tiles.cell[2][1]);
                        if (tiles.moveMode == 1) {
                            new StringBuffer("速度:").append(TileLayer.dims[0][13]).append(
                                    ",").append(TileLayer.dims[1][13]).toString();
                            // A targeted move ends (mode 0) once the tile layer reports it has
                            // arrived.
                            if (tiles.isDone()) {
                                tiles.moveMode = 0;
                            }
                        }
                    } else {
                        // Without movement the step is 0, so the camera stays put.
                        TileLayer.dims[0][13] = 0;
                        TileLayer.dims[1][13] = 0;
                    }
                    // When header byte 0 is 0, the tiles are drawn directly: the step is added to
                    // the camera position, tiles.tick runs, and the buffered scrolling below is
                    // skipped.
                    if (tiles.header[0] == 0) {
                        final short[] dimsX2 = TileLayer.dims[0];
                        dimsX2[3] = (short) (dimsX2[3] + TileLayer.dims[0][13]);
                        final short[] dimsY2 = TileLayer.dims[1];
                        dimsY2[3] = (short) (dimsY2[3] + TileLayer.dims[1][13]);
                        tiles.tick();
                        return;
                    }
                    // Otherwise both axes scroll the wrapping buffer. When a flag at index 12 is
                    // set, the newly exposed column or row strip is redrawn into the buffer and
                    // the flag is cleared, so each strip is drawn once.
                    TileLayer.scroll((byte) 0);
                    TileLayer.scroll((byte) 1);
                    if (TileLayer.dims[0][12] == 1) {
                        tiles.drawRegion(tiles.buffer, 0,
                                TileLayer.dims[0][4], TileLayer.dims[1][11],
                                TileLayer.dims[0][5], TileLayer.dims[1][7], 1,
                                TileLayer.dims[1][8], 0, 0, TileLayer.dims[0][10],
                                TileLayer.dims[1][10], true);
                        TileLayer.dims[0][12] = 0;
                    }
                    if (TileLayer.dims[1][12] == 1) {
                        tiles.drawRegion(tiles.buffer, 0,
                                TileLayer.dims[0][11], TileLayer.dims[1][4],
                                TileLayer.dims[0][7], TileLayer.dims[1][5],
                                TileLayer.dims[0][8], 1, 0, 0,
                                TileLayer.dims[0][10], TileLayer.dims[1][10], true);
                        TileLayer.dims[1][12] = 0;
                    }
                }
                break;
            }
        }
    }

    // 检查出口与任务触发
    protected final void updateLogic() {
        switch (screenState) {
            case 0: {
                // The kind of the last active mission picks the exit rule in the switch below.
                int lastKind = 0;
                for (int idx = 0; idx < ObjectPool.activeCount; idx++) {
                    lastKind = ObjectPool.getId(idx);
                }
                SceneMap map = World.sceneMap;
                int posX = World.scene.getX(World.playerLayer, World.playerIndex);
                int posY = World.scene.getY(World.playerLayer, World.playerIndex);
                // 查找玩家所在的出口，每个出口占 9 字节
                int offset = 0;
                int found = -1;
                for (int idx = 0; idx < map.portCount; idx++) {
                    if (MathUtil.inRect(posX >> TileLayer.shiftX, posY >> TileLayer.shiftY,
                            ByteUtil.unsigned(map.data[offset]), ByteUtil.unsigned(map.data[offset + 1]),
                            map.data[offset + 2], map.data[offset + 3])) {
                        found = offset;
                        break;
                    }
                    offset += 9;
                }
                int port;
                if (found == -1) {
                    port = -1;
                } else {
                    // The record offset is kept in map.pos for resumeGame, and the port number is
                    // the record index: offset 18 is port 2.
                    map.pos = found;
                    port = found / 9;
                }
                switch (lastKind) {
                    // Kinds in this group never leave through an exit.
                    case 0:
                    case 3:
                    case 26:
                    case 27:
                    case 35:
                    case 36:
                    case 45:
                    case 47:
                        return;
                    // These kinds may not use port 2 of scene 1; kind 14 may use no exit in scene
                    // 2.
                    case 2:
                    case 5:
                    case 6:
                    case 7:
                    case 13:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 31:
                    case 46:
                        if (World.sceneMap.sceneId() == 1 && port == 2) {
                            return;
                        }
                        break;
                    case 14:
                        if (World.sceneMap.sceneId() == 2) {
                            return;
                        }
                        break;
                    // Kinds 24, 32, 41 and 50 turn port 2 of scene 1 into a fixed redirect. Kind
                    // 24, for example, goes to scene 7 at tile (11, 27).
                    case 24:
                        if (World.sceneMap.sceneId() == 1 && port == 2) {
                            pendingSlot = 7;
                            pendingX = 11 * Settings.tileSize;
                            pendingY = 27 * Settings.tileSize;
                        }
                        break;
                    case 32:
                        if (World.sceneMap.sceneId() == 1 && port == 2) {
                            pendingSlot = 14;
                            pendingX = 14 * Settings.tileSize;
                            pendingY = 24 * Settings.tileSize;
                        }
                        break;
                    case 41:
                        if (World.sceneMap.sceneId() == 1 && port == 2) {
                            pendingSlot = 22;
                            pendingX = 4 * Settings.tileSize;
                            pendingY = 24 * Settings.tileSize;
                        }
                        break;
                    case 50:
                        if (World.sceneMap.sceneId() == 1 && port == 2) {
                            pendingSlot = 26;
                            pendingX = 11 * Settings.tileSize;
                            pendingY = 27 * Settings.tileSize;
                        }
                        break;
                    default:
                        break;
                }
                // Without a redirect, nothing happens while bossesLeft is set or the player stands
                // on no port.
                if (pendingSlot == -1 && (bossesLeft != 0 || port == -1)) {
                    break;
                }
                // Any case other than kind 17 without a paid reward asks the host to switch state:
                // switchState(3) is called when the host is already in state 3.
                if ((rewardGold != 0 && rewardGold != 3) || lastKind != 17) {
                    System.out.println(new StringBuffer("任务是：").append(lastKind)
                            .toString());
                    if (GameController.state == 3) {
                        sceneHost.switchState((byte) 3);
                    }
                    break;
                }
                // Kind 17 without the paid reward plays a fee prompt and pushes the player 32
                // pixels up, out of the exit rectangle, so the check does not fire again on the
                // next frame.
                if (!GameMode.blocked) {
                    engine.setSpeaker("bisha");
                    engine.startTalk("shoufei_1");
                    World.scene.setY(World.playerLayer, World.playerIndex,
                            World.scene.getY(World.playerLayer, World.playerIndex) - 32);
                }
                return;
            }
        }
    }

    // 绘制
    protected final void paintScene(GraphicsWrapper gfx) {
        switch (screenState) {
            // The play screen is drawn bottom to top: background layers, grid, scene layers 0, 1
            // and 5, popups, layer 2, HUD, layer 3, bars and counters, result page, fade mask,
            // layer 4, particles, queued talk, engine layer, and the mini-game.
            case 0: {
                gfx.setBackground(255, 255, 255);
                gfx.setColor(0);
                gfx.fillRect(0, 0, World.screenWidth, World.screenHeight);
                if (!GameState.specialActive) {
                    TileLayer tiles = World.tiles;
                    // The clip is the overlap of two rectangles on each axis: the larger of the
                    // two left edges and the smaller of the two right edges.
                    final short clipX1 = TileLayer.dims[0][0] > TileLayer.dims[0][6] ? TileLayer.dims[0][0] : TileLayer.dims[0][6];
                    final short clipX2 = TileLayer.dims[0][1] > TileLayer.dims[0][2] ? TileLayer.dims[0][2] : TileLayer.dims[0][1];
                    gfx.setClip(clipX1,
                            TileLayer.dims[1][0] > TileLayer.dims[1][6] ? (int) TileLayer.dims[1][0] : (int) TileLayer.dims[1][6],
                            clipX2,
                            TileLayer.dims[1][1] > TileLayer.dims[1][2] ? (int) TileLayer.dims[1][2] : (int) TileLayer.dims[1][1]);
                    if (tiles.header != null) {
                        for (int idx = 0; idx < tiles.header[9]; idx++) {
                            // Each background entry is 4 bytes. Byte 3 holds the entry kind (16
                            // for tiles, 32 for an image) in its high nibble and the layer in its
                            // low nibble; byte 0 holds flag bits and the scroll mode; bytes 1 and
                            // 2 hold the x and y scroll factors.
                            int kind = tiles.entries[(idx << 2) + 3] & 240;
                            int layer = tiles.entries[(idx << 2) + 3] & 15;
                            int flags = tiles.entries[idx << 2] & 240;
                            int mode = tiles.entries[idx << 2] & 15;
                            if (kind == 16) {
                                if (tiles.header[0] == 0) {
                                    tiles.drawTiles(gfx, layer, TileLayer.dims[0][6], TileLayer.dims[1][6], TileLayer.dims[0][7], TileLayer.dims[1][7],
                                            ByteUtil.unsigned(tiles.header[7]), ByteUtil.unsigned(tiles.header[8]),
                                            TileLayer.dims[0][0], TileLayer.dims[1][0], TileLayer.dims[0][1], TileLayer.dims[1][1],
                                            false);
                                } else {
                                    // The buffer wraps around, so it is drawn in up to four pieces
                                    // split at offset index 11. An image 256 wide with a wrap at
                                    // 40 draws 216 pixels from source x 40, then the 40 pixels
                                    // from x 0 to their right.
                                    final int partW = tiles.image.getWidth() - TileLayer.dims[0][11];
                                    final int partH = tiles.image.getHeight() - TileLayer.dims[1][11];
                                    gfx.drawRegion(tiles.image, TileLayer.dims[0][6] + tiles.lastOffX, TileLayer.dims[1][6] + tiles.lastOffY,
                                            0, TileLayer.dims[0][11], TileLayer.dims[1][11], partW, partH);
                                    if (TileLayer.dims[1][11] > 0) {
                                        gfx.drawRegion(tiles.image, TileLayer.dims[0][6] + tiles.lastOffX,
                                                partH + TileLayer.dims[1][6] + tiles.lastOffY, 0, TileLayer.dims[0][11], 0, partW,
                                                TileLayer.dims[1][11]);
                                    }
                                    if (TileLayer.dims[0][11] > 0) {
                                        gfx.drawRegion(tiles.image, partW + TileLayer.dims[0][6] + tiles.lastOffX,
                                                TileLayer.dims[1][6] + tiles.lastOffY, 0, 0,
                                                TileLayer.dims[1][11], TileLayer.dims[0][11], partH);
                                        if (TileLayer.dims[1][11] > 0) {
                                            gfx.drawRegion(tiles.image, partW + TileLayer.dims[0][6] + tiles.lastOffX,
                                                    partH + TileLayer.dims[1][6] + tiles.lastOffY, 0, 0,
                                                    0, TileLayer.dims[0][11], TileLayer.dims[1][11]);
                                        }
                                    }
                                }
                            } else if (kind == 32 && tiles.overlay != null) {
                                // pos row 0 is the draw position; rows 1 and 2 come from the layer
                                // rectangle. Mode 0 stays fixed and mode 1 follows the camera,
                                // with y held at 0 when flipped.
                                final int negX = -TileLayer.dims[0][3];
                                final int negY = -TileLayer.dims[1][3];
                                final byte dirX = tiles.entries[(idx << 2) + 1];
                                final byte dirY = tiles.entries[(idx << 2) + 2];
                                final int[][] pos;
                                (pos = new int[3][2])[0][0] = negX;
                                pos[0][1] = negY;
                                pos[1][0] = tiles.layerRects[layer << 2];
                                pos[1][1] = tiles.layerRects[(layer << 2) + 1];
                                pos[2][0] = tiles.layerRects[(layer << 2) + 2];
                                pos[2][1] = tiles.layerRects[(layer << 2) + 3];
                                if (mode == 0) {
                                    pos[0][0] = 0;
                                    pos[0][1] = 0;
                                } else if (mode == 1) {
                                    pos[0][0] = negX;
                                    pos[0][1] = negY;
                                    if (tiles.flipped) {
                                        pos[0][1] = 0;
                                    }
                                } else if (mode == 2) {
                                    // Mode 2 scrolls on its own by the per-entry factors every
                                    // frame. positions holds x at [layer] and y at [layer + header
                                    // byte 11].
                                    final short[] ePosX = tiles.positions;
                                    ePosX[layer] = (short) (ePosX[layer] + dirX);
                                    final short[] ePosY = tiles.positions;
                                    int slotY = layer + tiles.header[11];
                                    ePosY[slotY] = (short) (ePosY[slotY] + dirY);
                                    pos[0][0] = tiles.positions[layer];
                                    pos[0][1] = tiles.positions[layer + tiles.header[11]];
                                } else if (mode == 3) {
                                    // Mode 3 is parallax. A positive factor divides the camera
                                    // step by 2 to that power and adds 1 for a positive step, so a
                                    // step of 6 with factor 1 moves 4. A negative factor
                                    // multiplies. A factor of 0 pins the layer to the camera.
                                    int dX = 0;
                                    if (dirX > 0) {
                                        dX = TileLayer.dims[0][13] >> dirX;
                                        if (TileLayer.dims[0][13] > 0) {
                                            dX++;
                                        }
                                    } else if (dirX < 0) {
                                        dX = TileLayer.dims[0][13] << -dirX;
                                    } else if (dirX == 0) {
                                        tiles.positions[layer] = (short) negX;
                                    }
                                    int dY = 0;
                                    if (tiles.flipped) {
                                        tiles.positions[layer + tiles.header[11]] = 0;
                                    } else if (dirY > 0) {
                                        dY = TileLayer.dims[1][13] >> dirY;
                                        if (TileLayer.dims[1][13] > 0) {
                                            dY++;
                                        }
                                    } else if (dirY < 0) {
                                        dY = TileLayer.dims[1][13] << -dirY;
                                    } else {
                                        tiles.positions[layer + tiles.header[11]] = (short) negY;
                                    }
                                    final short[] ePosX2 = tiles.positions;
                                    ePosX2[layer] = (short) (ePosX2[layer] - dX);
                                    final short[] ePosY2 = tiles.positions;
                                    int slotY2 = layer + tiles.header[11];
                                    ePosY2[slotY2] = (short) (ePosY2[slotY2] - dY);
                                    pos[0][0] = tiles.positions[layer];
                                    pos[0][1] = tiles.positions[layer + tiles.header[11]];
                                } else if (mode == 4) {
                                    // Mode 4 places the layer in proportion to the camera's
                                    // progress across the span between dims index 1 and 2.
                                    pos[0][0] = -(pos[2][0] - TileLayer.dims[0][1])
                                            * TileLayer.dims[0][3]
                                            / (TileLayer.dims[0][2] - TileLayer.dims[0][1]);
                                }
                                // Having both flag bits (48) hides the layer. Bit 16 or 32 alone
                                // draws it mirrored along one axis.
                                if ((flags & 48) != 48) {
                                    if ((flags & 16) == 16) {
                                        tiles.drawLayerImageFlipped(gfx, layer, pos, (byte) 0, (byte) 1);
                                    } else if ((flags & 32) == 32) {
                                        tiles.drawLayerImageFlipped(gfx, layer, pos, (byte) 1, (byte) 0);
                                    } else {
                                        tiles.drawLayerImage(gfx, layer, pos[0][0], pos[0][1]);
                                    }
                                }
                            }
                        }
                    }
                    gfx.resetClip();
                } else {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, World.screenWidth, World.screenHeight);
                }
                if (frameCount / 4 % 2 == 0) {
                    this.tickCounter++;
                }
                if (this.tickCounter > 4) {
                    this.tickCounter = 0;
                }
                if (this.tickCounter == 0) {
                    gfx.setColor(16777215);
                } else if (this.tickCounter == 1) {
                    gfx.setColor(255, 0, 0);
                } else if (this.tickCounter == 2) {
                    gfx.setColor(0, 255, 0);
                } else if (this.tickCounter == 3) {
                    gfx.setColor(0, 0, 255);
                }
                // Grid mode 1 draws each line three times, one pixel apart. With fullGrid it adds
                // vertical and horizontal centre lines.
                if (!Renderer.fullGrid) {
                    if (Renderer.gridMode == 1) {
                        for (int idx = 0; idx < 3; idx++) {
                            gfx.drawLine(TileLayer.toPixelX(97 + idx), TileLayer.toPixelY(292), TileLayer.toPixelX(225 + idx), TileLayer.toPixelY(164));
                            gfx.drawLine(TileLayer.toPixelX(101 + idx), TileLayer.toPixelY(304), TileLayer.toPixelX(229 + idx), TileLayer.toPixelY(432));
                            gfx.drawLine(TileLayer.toPixelX(236 + idx), TileLayer.toPixelY(164), TileLayer.toPixelX(364 + idx), TileLayer.toPixelY(292));
                            gfx.drawLine(TileLayer.toPixelX(237 + idx), TileLayer.toPixelY(433), TileLayer.toPixelX(367 + idx), TileLayer.toPixelY(303));
                        }
                    }
                } else if (Renderer.gridMode == 1) {
                    for (int idx = 0; idx < 3; idx++) {
                        gfx.drawLine(TileLayer.toPixelX(97 + idx), TileLayer.toPixelY(292), TileLayer.toPixelX(225 + idx), TileLayer.toPixelY(164));
                        gfx.drawLine(TileLayer.toPixelX(101 + idx), TileLayer.toPixelY(304), TileLayer.toPixelX(229 + idx), TileLayer.toPixelY(432));
                        gfx.drawLine(TileLayer.toPixelX(236 + idx), TileLayer.toPixelY(164), TileLayer.toPixelX(364 + idx), TileLayer.toPixelY(292));
                        gfx.drawLine(TileLayer.toPixelX(237 + idx), TileLayer.toPixelY(433), TileLayer.toPixelX(367 + idx), TileLayer.toPixelY(303));
                        gfx.drawLine(TileLayer.toPixelX(227 + idx), TileLayer.toPixelY(160), TileLayer.toPixelX(227 + idx), TileLayer.toPixelY(288));
                        gfx.drawLine(TileLayer.toPixelX(227 + idx), TileLayer.toPixelY(288), TileLayer.toPixelX(227 + idx), TileLayer.toPixelY(432));
                        gfx.drawLine(TileLayer.toPixelX(96), TileLayer.toPixelY(288 + idx), TileLayer.toPixelX(222), TileLayer.toPixelY(288 + idx));
                        gfx.drawLine(TileLayer.toPixelX(222), TileLayer.toPixelY(288 + idx), TileLayer.toPixelX(368), TileLayer.toPixelY(288 + idx));
                    }
                }
                if (!GameState.specialActive) {
                    World.scene.drawLayer(0, gfx);
                }
                World.scene.drawLayer(1, gfx);
                World.scene.drawLayer(5, gfx);
                gfx.setColor(255, 0, 0);
                for (int idx = 0; idx < 100; idx++) {
                    // The popup frame is chosen by timer / 2, so popupImages needs timer / 2 + 1
                    // frames. Each frame y grows by a random 2..10 and the timer drops by 1.
                    if (GameState.popupTimers[idx] > 0) {
                        // 伤害数字上飘
                        gfx.drawImage(GameState.popupImages[GameState.popupTimers[idx] / 2],
                                GameState.popupX[idx], GameState.popupY[idx], 0);
                        GameState.popupY[idx] = GameState.popupY[idx] + MathUtil.randomRange(2, 10);
                        GameState.popupTimers[idx]--;
                    }
                }
                World.scene.drawLayer(2, gfx);
                World.renderQueue.draw(gfx);
                World.scene.drawLayer(3, gfx);
                fontSet.draw(gfx, 15, null, 60, World.screenHeight - 25);
                // 底栏
                gfx.drawImage(this.panelImages[1], World.screenWidth, World.screenHeight - 25, 24);
                gfx.drawImage(this.panelImages[0], 0, World.screenHeight - 25, 20);

                // 状态栏
                final int screenH = World.screenHeight;
                // The gauges draw the missing part over a 65-pixel bar ending at x 126: hp 600 of
                // 1000 gives 39 filled, so a 26-pixel patch covers x 100 to 126. Rage uses 30 as
                // full and spirit uses 10.
                if (this.stage != 1 && this.stage != 5) {
                    gfx.drawImage(this.uiImages[1],
                            53 + World.tiles.lastOffX,
                            5 + World.tiles.lastOffY, 0);
                    gfx.drawImage(this.uiImages[2], 53 + World.tiles.lastOffX,
                            20 + World.tiles.lastOffY, 0);

                    gfx.setColor(3802922);
                    int hpBar = GameState.hp * 1000 / GameState.maxHp * 65 / 1000;
                    gfx.fillRect(126 - (65 - hpBar) + World.tiles.lastOffX, 7 + World.tiles.lastOffY, 65 - hpBar, 8);
                    int rageBar = GameState.rage * 1000 / 30 * 65 / 1000;
                    gfx.fillRect(126 - (65 - rageBar) + World.tiles.lastOffX, 23 + World.tiles.lastOffY, 65 - rageBar, 8);
                    // A full rage gauge blinks, switching frames every 2 frames and outlining the
                    // bar on the alternate frame.
                    if (GameState.rage >= 30) {
                        if (frameCount / 2 % 2 == 0) {
                            gfx.drawFrame(this.fontSet.image, 72, 48 + World.tiles.lastOffX, 33 + World.tiles.lastOffY, 3);
                        } else {
                            gfx.drawFrame(this.fontSet.image, 118, 48 + World.tiles.lastOffX, 33 + World.tiles.lastOffY, 3);
                            gfx.setColor(65535);
                            gfx.drawRect(52, 19, 82, 13);
                        }
                    }
                } else {
                    gfx.drawImage(this.uiImages[0], 53, 5, 0);
                    gfx.setColor(3802922);
                    final int spiritBar = GameState.spirit * 1000 / 10 * 65 / 1000;
                    gfx.fillRect(126 - (65 - spiritBar), 7, 65 - spiritBar, 8);
                }

                this.fontSet.draw(gfx, 33, null,
                        World.screenWidth - 35 + World.tiles.lastOffX,
                        5 + World.tiles.lastOffY);
                gfx.drawFrame(this.fontSet.image, 163, World.screenWidth - 30 + World.tiles.lastOffX,
                        10 + World.tiles.lastOffY, 0);
                BackgroundDrawer.drawNumber(gfx, this.uiImages[10],
                        potionCount, World.screenWidth - 20 + World.tiles.lastOffX,
                        7 + World.tiles.lastOffY, 2,
                        10, false);

                // While comboTimer runs, the combo count and two icons are shown and the icons
                // step through their jitter. When it runs out, maxCombo keeps the best combo and
                // the count resets.
                if (GameState.comboTimer > 0) {
                    GameState.comboTimer--;
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[5],
                            GameState.combo, 120, 80, 2, 10, true);
                    gfx.drawImage(this.uiImages[8], this.rankIconY, 70, 0);
                    gfx.drawImage(this.uiImages[6], this.rankIconX, 70, 0);
                    if (rankStep == 0) {
                        this.rankIconY = 178;
                        this.rankIconX = 167;
                        if (rankTimer < 1)
                            ++rankTimer;
                        else
                            rankStep = 1;
                    } else if (rankStep == 1) {
                        this.rankIconY = 175;
                        this.rankIconX = 170;
                        if (rankTimer < 2)
                            ++rankTimer;
                        else
                            rankStep = 2;
                    } else if (rankStep == 2) {
                        this.rankIconY = 178;
                        this.rankIconX = 167;
                        if (rankTimer < 3)
                            ++rankTimer;
                        else
                            rankStep = 3;
                    } else if (rankStep == 3) {
                        this.rankIconY = 175;
                        this.rankIconX = 170;
                    }
                } else {
                    if (GameState.combo >= GameState.maxCombo)
                        GameState.maxCombo = GameState.combo;
                    GameState.combo = 0;
                    rankStep = 0;
                    rankTimer = 0;
                }
                // The result page counts the shown hp, best combo and kills up by 1 per frame.
                // When all three reach their targets and the page is not in state 4 or 5, it moves
                // to state 4 and resets the painter.
                if (GameState.showResult) {
                    this.fontSet.draw(gfx, 21, null, 60, 20);
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[7],
                            GameState.shownHp, 230, 78, 4, 10, false);
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[7],
                            GameState.shownCombo, 230, 105, 4, 10, false);
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[7],
                            GameState.shownKills, 230, 135, 4, 10, false);
                    if (GameState.shownHp < GameState.hp) {
                        GameState.shownHp++;
                    }
                    if (GameState.shownCombo < GameState.maxCombo) {
                        GameState.shownCombo++;
                    }
                    if (GameState.shownKills < GameState.killCount) {
                        GameState.shownKills++;
                    }
                    if (GameState.resultState != 4
                            && GameState.resultState != 5
                            && GameState.shownHp >= GameState.hp
                            && GameState.shownCombo >= GameState.maxCombo
                            && GameState.shownKills >= GameState.killCount) {
                        GameState.resultState = 4;
                        ResourceLoader.painter.reset();
                    }
                    // State 5 is the score upload page. uploadState 0 shows the point summary, 1
                    // waits for the upload, 2 shows the outcome and 3 a timeout. Soft-key labels
                    // swap sides when World.softKeysSwapped is set.
                    if (GameState.resultState == 5) {
                        gfx.setClip(0, 0, World.screenWidth, World.screenHeight);
                        BackgroundDrawer.drawGradient(gfx, 8199194, 0, 0, World.screenWidth,
                                World.screenHeight, GameEngine2.imageSets[6],
                                GameEngine2.imageSets[5]);
                        System.out.println(new StringBuffer("UpLoadState:").append(
                                ResourceLoader.uploadState).toString());
                        if (ResourceLoader.uploadState == 0) {
                            ResourceLoader.painter.showText(new StringBuffer("本次杀敌积分：").append(killPoints)
                                    .append("#r本次击杀首领积分：").append(bossKillPoints)
                                    .append("#r小游戏积分：").append(smallGamePoints)
                                    .append("#r猜谜积分：").append(riddlePoints)
                                    .append("#r成就积分：").append(achievePoints)
                                    .append("#r#t#t您可以免费上传QQ游戏积分（不含通信费）参与排名。与本游戏的其他玩家和QQ好友进行挑战，还有机会赢得游戏奖励！进入游戏论坛产看更多详细PK战况。").toString(),
                                    World.screenWidth - 20, World.screenHeight - 30, false, 0);

                            gfx.setColor(255, 255, 255);
                            ResourceLoader.painter.drawHeader(gfx, 10, 10);

                            if (ResourceLoader.painter.pageCount > 1) {
                                gfx.drawString(new StringBuffer(String.valueOf(
                                        ResourceLoader.painter.currentPage))
                                        .append(" / ").append(
                                                ResourceLoader.painter.pageCount)
                                        .toString(), World.screenWidth / 2, World.screenHeight - 25, 17);
                            }

                            gfx.setClip(0, 0, World.screenWidth, World.screenHeight);
                            gfx.setColor(255, 255, 255);

                            if (World.softKeysSwapped) {
                                gfx.drawString("上传", 5, World.screenHeight, 36);
                                gfx.drawString("返回", World.screenWidth - 5, World.screenHeight, 40);
                            } else {
                                gfx.drawString("返回", 5, World.screenHeight, 36);
                                gfx.drawString("上传", World.screenWidth - 5, World.screenHeight, 40);
                            }
                        } else if (ResourceLoader.uploadState == 1) {
                            if (ResourceLoader.rankManager.loggedIn) {
                                if (ResourceLoader.rankManager.status == RankManager.STATUS_LOGOUT) {
                                    ResourceLoader.painter.reset();
                                    ResourceLoader.painter.showText("登录时退出", World.screenWidth - 16, World.screenHeight - 33, false, 0);
                                } else if (ResourceLoader.rankManager.status == 0) {
                                    ResourceLoader.painter.reset();
                                    ResourceLoader.painter.showText(new StringBuffer("获取成功").append(ResourceLoader.rankManager.resultCode).toString(),
                                            World.screenWidth - 16, World.screenHeight - 33, false, 0);
                                }
                                ResourceLoader.uploadState = 2;
                            } else {
                                RankManager rank = ResourceLoader.rankManager;
                                boolean tx;
                                // After rank.timeout milliseconds the wait ends as a timeout (3)
                                // unless the forum view is active, in which case the timer
                                // restarts with 120000 ms.
                                if (System.currentTimeMillis() - rank.lastTime > rank.timeout) {
                                    if (!rank.forum.isInForumBBS()) {
                                        tx = true;
                                    } else {
                                        rank.lastTime = System.currentTimeMillis();
                                        rank.timeout = 120000L;
                                        tx = false;
                                    }
                                } else {
                                    tx = false;
                                }
                                if (tx) {
                                    ResourceLoader.uploadState = 3;
                                    ResourceLoader.painter.reset();
                                }
                            }
                            gfx.setColor(255, 255, 255);
                            gfx.setClip(0, 0, World.screenWidth, World.screenHeight);
                            gfx.drawString("上传中", World.screenWidth / 2, World.screenHeight / 2, 33);
                        } else if (ResourceLoader.uploadState == 2) {
                            gfx.setColor(255, 255, 255);
                            ResourceLoader.painter.drawHeader(gfx, 10, 10);
                            if (ResourceLoader.painter.pageCount > 1) {
                                gfx.drawString(new StringBuffer(String.valueOf(ResourceLoader.painter.currentPage))
                                                .append(" / ")
                                                .append(ResourceLoader.painter.pageCount).toString(), World.screenWidth / 2,
                                        World.screenHeight - 25, 17);
                            }

                            gfx.setColor(255, 255, 255);
                            if (World.softKeysSwapped) {
                                gfx.drawString("更多战况", 0, World.screenHeight, 36);
                                gfx.drawString("返回", World.screenWidth - 5, World.screenHeight, 40);
                            } else {
                                gfx.drawString("返回", 5, World.screenHeight, 36);
                                gfx.drawString("更多战况", World.screenWidth, World.screenHeight, 40);
                            }
                        } else if (ResourceLoader.uploadState == 3) {
                            gfx.setColor(255, 255, 255);
                            if (World.softKeysSwapped) {
                                gfx.drawString("上传超时", World.screenWidth / 2, World.screenHeight / 2, 33);
                                gfx.drawString("返回", World.screenWidth - 5, World.screenHeight, 40);
                            } else {
                                gfx.drawString("上传超时", World.screenWidth / 2, World.screenHeight / 2, 33);
                                gfx.drawString("返回", 5, World.screenHeight, 36);
                            }
                        }
                    }
                    if (GameState.resultState == 4) {
                        // The grade is the first gradeTable row whose three thresholds are all
                        // met: hp as a percent of maxHp, best combo and kills. With maxHp 1000 and
                        // a row value of 80, shownHp must reach 800. No match gives grade 4.
                        if (GameState.shownHp >= GameState.maxHp * GameState.gradeTable[0][0] / 100
                                && GameState.shownCombo >= GameState.gradeTable[0][1]
                                && GameState.shownKills >= GameState.gradeTable[0][2]) {
                            gfx.drawFrame(this.fontSet.image, 107, 160, 220, 0);
                            chosenLevel = 0;
                        } else if (GameState.shownHp >= GameState.maxHp * GameState.gradeTable[1][0] / 100
                                && GameState.shownCombo >= GameState.gradeTable[1][1]
                                && GameState.shownKills >= GameState.gradeTable[1][2]) {
                            gfx.drawFrame(this.fontSet.image, 108, 160, 220, 0);
                            chosenLevel = 1;
                        } else if (GameState.shownHp >= GameState.maxHp * GameState.gradeTable[2][0] / 100
                                && GameState.shownCombo >= GameState.gradeTable[2][1]
                                && GameState.shownKills >= GameState.gradeTable[2][2]) {
                            gfx.drawFrame(this.fontSet.image, 109, 160, 220, 0);
                            chosenLevel = 2;
                        } else if (GameState.shownHp >= GameState.maxHp * GameState.gradeTable[3][0] / 100
                                && GameState.shownCombo >= GameState.gradeTable[3][1]
                                && GameState.shownKills >= GameState.gradeTable[3][2]) {
                            gfx.drawFrame(this.fontSet.image, 110, 160, 220, 0);
                            chosenLevel = 3;
                        } else {
                            gfx.drawFrame(this.fontSet.image, 111, 160, 220, 0);
                            chosenLevel = 4;
                        }
                    }
                    if (GameState.resultState != 5) {
                        gfx.drawFrame(this.fontSet.image, 12, 74, screenH - 30, 3);
                    }
                }
                if (this.stage == 3 && !GameState.showResult) {
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[10], GameState.hp, 80 + World.tiles.lastOffX,
                            8 + World.tiles.lastOffY, 4, 10, false);
                }
                // 渐变圆形遮罩
                gfx.setColor(0 + GameMode.fadeStep, 0 + GameMode.fadeStep,
                        0 + GameMode.fadeStep);
                MainCanvas.graphics.fillArc(-135 + (45 - GameMode.fadeStep) * 5,
                        -75 + (45 - GameMode.fadeStep) * 5,
                        GameMode.fadeStep * 15, GameMode.fadeStep * 15, 0, 360);
                World.scene.drawLayer(4, gfx);
                gfx.setColor(16711680);
                BackgroundDrawer.drawAll(gfx);
                // A talk queued by rewardItem waits here until the engine is unblocked, then plays
                // once.
                if (!GameMode.blocked
                        && pendingTalk != null) {
                    engine.setSpeaker(pendingTalk);
                    engine.startTalk(pendingTalkSub);
                    pendingTalk = null;
                    pendingTalkSub = null;
                }
                // The revive timer counts down one per painted frame.
                if (GameState.reviveTimer > 0) {
                    GameState.reviveTimer--;
                }
                if (sceneFlag == 1 && World.sceneMap.sceneId() == 1) {
                    // The overlay is tiled in 32-pixel steps with one extra column and row: a 240
                    // by 320 screen gets 8 by 11 tiles.
                    for (int idx = 0; idx < World.screenWidth / 32 + 1; idx++) {
                        for (int idx2 = 0; idx2 < World.screenHeight / 32 + 1; idx2++) {
                            gfx.drawImage(this.uiImages[9], idx << 5, idx2 << 5, 0);
                        }
                    }
                }
                engine.paint(gfx);
                paintDiceGame(gfx);
                break;
            }
            case 1:
                paintSystemMenu(gfx);
                break;
            case 2:
                paintCaseList(gfx);
                break;
            case 3:
                paintTaskList(gfx);
                break;
            case 4:
                paintAchievementList(gfx);
                break;
            case 5: {
                this.fontSet.draw(gfx, 10, null, 0, 0);
                break;
            }
            case 6: {
                // 属性升级界面
                final int viewW = World.screenWidth;
                final int viewH = World.screenHeight;
                // Panels are laid out for 240 by 320 and centred by these offsets, which can be
                // negative on smaller screens.
                final int offX = (viewW - 240) / 2;
                final int offY = (viewH - 320) / 2;
                gfx.setColor(30121);
                gfx.fillRect(0, 0, viewW, viewH);
                this.fontSet.draw(gfx, 11, null, offX, offY);
                gfx.drawFrame(this.fontSet.image, 30, World.screenWidth - 20 - offX + frameCount / 2 % 2, 75 + bonusIndex * 63, 0);
                gfx.drawFrame(this.fontSet.image, 30, 10 - frameCount / 2 % 2 + offX, 75 + bonusIndex * 63, 0, 2);
                BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.maxHp, offX + 85, offY + 56, 4, 10, false);
                if (GameState.hpLevel < 50) {
                    // The preview shows the value after one more upgrade: maxHp + level + 1,
                    // matching the level added after the increment. At level 50 it repeats the
                    // current value.
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.maxHp + GameState.hpLevel + 1, offX + 140, offY + 56, 4, 10, false);
                } else {
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.maxHp, offX + 140, offY + 56, 4, 10, false);
                }
                BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.attack, offX + 85, offY + 115, 4, 10, false);
                if (GameState.attackLevel < 50) {
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.attack + 5, offX + 130, offY + 115, 4, 10, false);
                } else {
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.attack, offX + 130, offY + 115, 4, 10, false);
                }
                BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.critRate, offX + 85, offY + 174, 4, 10, false);
                if (GameState.critLevel < 50) {
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.critRate + 1, offX + 120, offY + 174, 4, 10, false);
                } else {
                    BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.critRate, offX + 120, offY + 174, 4, 10, false);
                }
                // 升级费用
                int n = 0;
                if (bonusIndex == 0) {
                    n = 200 + GameState.hpLevel * 15;
                }
                if (bonusIndex == 1) {
                    n = 200 + GameState.attackLevel * 15;
                }
                if (bonusIndex == 2) {
                    n = 200 + GameState.critLevel * 15;
                }
                BackgroundDrawer.drawNumber(gfx, this.uiImages[7], n,
                        offX + 100, offY + 235, 7, 10, true);
                BackgroundDrawer.drawNumber(gfx, this.uiImages[7],
                        GameState.gold, offX + 100, offY + 264, 7, 10, true);
                gfx.setColor(16755200);
                // Level bars are 104 pixels at level 50: level 25 draws 52.
                gfx.fillRect(67 + offX, 88 + offY, GameState.hpLevel * 1000 / 50 * 104 / 1000, 6);
                gfx.fillRect(67 + offX, 149 + offY, GameState.attackLevel * 1000 / 50 * 104 / 1000, 6);
                gfx.fillRect(67 + offX, 206 + offY, GameState.critLevel * 1000 / 50 * 104 / 1000, 6);
                break;
            }
            case 7:
                paintTreasureList(gfx);
                break;
            case 8: {
                final int viewW2 = World.screenWidth;
                final int viewH2 = World.screenHeight;
                final int offX2 = (viewW2 - 240) / 2;
                final int offY2 = (viewH2 - 320) / 2;
                gfx.setColor(30121);
                gfx.fillRect(0, 0, viewW2, viewH2);
                if (modeMarker == 0) {
                    this.fontSet.draw(gfx, 30, null, offX2, offY2);
                    BackgroundDrawer.drawNumber(gfx,
                            this.uiImages[7], GameState.gold, offX2 + 90,
                            offY2 + 10, 7, 10, true);
                    gfx.drawFrame(this.fontSet.image, 30,
                            offX2 + frameCount / 2 % 2 + 210,
                            offY2 + 43 + this.menuCursor * 35, 0);
                    gfx.drawFrame(this.fontSet.image, 30,
                            offX2 - frameCount / 2 % 2 + 15,
                            offY2 + 43 + this.menuCursor * 35, 0, 2);
                    // The description of the highlighted row comes from texts[30 + cursor]; it
                    // is not laid out while the prompt overlay is showing. A mark of -1 is passed
                    // when the text has more than one page.
                    if (!introMode) {
                        textBox.setText(texts[30 + this.menuCursor],
                                viewW2 - 80 - (offX2 << 1), 80, false, 0);
                    }
                    int mark = 0;
                    if (textBox.pageCount > 1) {
                        mark = -1;
                    }
                    gfx.setColor(16777215);
                    textBox.drawPage(gfx, 45 + offX2, 190 + offY2,
                            mark, 50, true);
                } else {
                    ResourceLoader.drawDialog(gfx, menuMode, true);
                }
                if (!GameMode.blocked) {
                    engine.paint(gfx);
                }
                break;
            }
            case 9: {
                // The payment player is also the Runnable started in state 2. Moving to state 100
                // at once means the thread is started only once.
                final ScriptPlayer lp = ResourceLoader.soundTable;
                gfx.setColor(0);
                gfx.fillRect(0, 0, lp.width, lp.height);
                switch (lp.state) {
                    case 1: {
                        gfx.setClip(0, 0, lp.width, lp.height);
                        if (lp.isPaidUp()) {
                            lp.drawText(gfx,
                                    new StringBuffer("您已经付满")
                                            .append(lp.feeCap).append(
                                            "元的付费上限，可以免费购买此功能，点击'确定'继续。").toString(),
                                    lp.width - 20, 10, 10, 25);
                        } else {
                            lp.drawText(gfx,
                                    new StringBuffer("共需发送")
                                            .append(lp.segments(lp.feeIndex)).append(
                                            "条短信，信息费")
                                            .append(lp.feePer(lp.feeIndex)).append(
                                            "元/条(不含通信费)。\n已成功发送")
                                            .append(lp.counts[lp.feeIndex])
                                            .append("条，\n将要发送第").append(
                                            lp.counts[lp.feeIndex] + 1).append(
                                            "条,点击'确定'继续。").toString(),
                                    lp.width - 20, 10, 10, 25);
                        }
                        if (lp.layout == 0) {
                            gfx.drawString("返回", lp.width - 25, lp.height - 25, 17);
                            gfx.drawString("确定", 25, lp.height - 25, 17);
                        } else {
                            gfx.drawString("返回", 25, lp.height - 25, 17);
                            gfx.drawString("确定", lp.width - 25, lp.height - 25, 17);
                        }
                        break;
                    }
                    case 2: {
                        new Thread(lp).start();
                        lp.state = 100;
                        break;
                    }
                    case 3: {
                        gfx.setClip(0, 0, lp.width, lp.height);
                        lp.drawText(gfx,
                                new StringBuffer("发送第").append(
                                                lp.counts[lp.feeIndex] + 1)
                                        .append("条信息失败,需要重新发送么?").toString(),
                                lp.width - 20, 10, 10, 25);
                        if (lp.layout == 0) {
                            gfx.drawString("返回", lp.width - 25, lp.height - 25, 17);
                            gfx.drawString("确定", 25, lp.height - 25, 17);
                        } else {
                            gfx.drawString("返回", 25, lp.height - 25, 17);
                            gfx.drawString("确定", lp.width - 25, lp.height - 25, 17);
                        }
                        break;
                    }
                    case 4: {
                        gfx.setClip(0, 0, lp.width, lp.height);
                        if (lp.isPaidUp()) {
                            lp.drawText(gfx, "请返回游戏!", lp.width - 20, 10, 10, 25);
                        } else {
                            lp.drawText(gfx, "信息发送成功!请返回游戏!", lp.width - 20, 10, 10, 25);
                        }
                        break;
                    }
                    case 5: {
                        gfx.setClip(0, 0, lp.width, lp.height);
                        if (lp.isPaidUp()) {
                            lp.drawText(gfx, "请返回游戏!", lp.width - 20, 10, 10, 25);
                        } else {
                            lp.drawText(gfx, "信息发送成功!请返回游戏!", lp.width - 20, 10, 10, 25);
                        }
                        if (lp.layout == 0) {
                            gfx.drawString("确定", 25, lp.height - 25, 17);
                        } else {
                            gfx.drawString("确定", lp.width - 25, lp.height - 25, 17);
                        }
                        break;
                    }
                    case 100: {
                        gfx.setClip(0, 0, lp.width, lp.height);
                        lp.drawText(gfx, "发送中...", lp.width - 20, 10, 10, 25);
                        break;
                    }
                }

                // 付费完成后发放奖励
                if (ResourceLoader.soundTable.state == ResourceLoader.soundTable.stateDone) {
                    ResourceLoader.soundTable.state = ResourceLoader.soundTable.stateFinished;
                    // Rewards by item: 0 gives 5000 gold, 1 gives 2000, 2 gives 8888, 3 sets
                    // rewardCount, 4 fills rage, 5 sets the special mode. Item 6 revives a dead
                    // player with full hp and 60 frames of protection and tops spirit up to 10.
                    // Item 0 adds 4 points, the rest 2.
                    if (menuMode == 0) {
                        rewardGold = 1;
                        GameState.gold += 5000;
                        pointsGained += 4;
                    } else if (menuMode == 1) {
                        rewardSilver = 1;
                        GameState.gold += 2000;
                        pointsGained += 2;
                    } else if (menuMode == 2) {
                        GameState.gold += 8888;
                        pointsGained += 2;
                    } else if (menuMode == 3) {
                        rewardCount = 4;
                        pointsGained += 2;
                    } else if (menuMode == 4) {
                        rewardFlag = 1;
                        GameState.rage = 30;
                        pointsGained += 2;
                    } else if (menuMode == 5) {
                        GameMode.specialMode = 1;
                        textBox.clear();
                        ResourceLoader.painter.close();
                        pointsGained += 2;
                    } else if (menuMode == 6) {
                        if (GameState.hp <= 0) {
                            GameState.hp = GameState.maxHp;
                            GameState.reviveTimer = 60;
                            World.scene.timers[World.playerLayer][World.playerIndex] = 60;
                            Renderer.playerDead = false;
                        }
                        if (GameState.spirit <= 10) {
                            GameState.spirit = 10;
                            GameMode.specialMode = 1;
                        }
                        GameMode.dying = false;
                        textBox.clear();
                        ResourceLoader.painter.close();
                        pointsGained += 2;
                    }
                    // Point milestones are matched exactly, so 4, 6 and 10 each grant their item
                    // once as the total passes through them.
                    if (pointsGained == 4) {
                        rewardItem(30);
                    } else if (pointsGained == 6) {
                        rewardItem(31);
                    } else if (pointsGained == 10) {
                        rewardItem(32);
                    }
                    GameMode.saveAndNotify();
                }
                break;
            }
            case 10:
                // Screen 10 shows the texts[41] prompt, and screen 11 shows texts[42],
                // before phase 1 switches to the payment dialog for menuMode.
                if (introPhase == 0) {
                    BackgroundDrawer.drawGradient(gfx, 8199194, 0, 0,
                            World.screenWidth, World.screenHeight, GameEngine2.imageSets[6],
                            GameEngine2.imageSets[5]);
                    textBox.setText(texts[41],
                            World.screenWidth - 30, 260, false, 0);
                    gfx.setColor(16777215);
                    textBox.drawFrom(gfx, 20, 45);
                    gfx.drawFrame(this.fontSet.image, 12, 16,
                            World.screenHeight - 10, 3);
                    gfx.drawFrame(this.fontSet.image, 13,
                            World.screenWidth - 18, World.screenHeight - 10, 3);
                    break;
                }
                gfx.setColor(0);
                gfx.fillRect(0, 0, World.screenWidth, World.screenHeight);
                ResourceLoader.drawDialog(gfx, menuMode, true);
                break;
            case 11: {
                if (introPhase == 0) {
                    BackgroundDrawer.drawGradient(gfx, 8199194, 0, 0, World.screenWidth, World.screenHeight, GameEngine2.imageSets[6], GameEngine2.imageSets[5]);
                    textBox.setText(texts[42], World.screenWidth - 30, 260, false, 0);
                    gfx.setColor(16777215);
                    textBox.drawFrom(gfx, 20, 45);
                    gfx.drawFrame(this.fontSet.image, 12, 16, World.screenHeight - 10, 3);
                    gfx.drawFrame(this.fontSet.image, 13, World.screenWidth - 18, World.screenHeight - 10, 3);
                } else if (introPhase == 1) {
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, World.screenWidth, World.screenHeight);
                    ResourceLoader.drawDialog(gfx, menuMode, true);
                } else {
                    introPhase = 0;
                    textBox.clear();
                }
                break;
            }
        }
        // frameCount advances once per painted frame on every screen.
        frameCount++;
        // The prompt opened by startCooldown is drawn last so it covers any screen.
        if (introMode) {
            BackgroundDrawer.drawGradient(gfx, 8199194, 0, 0, World.screenWidth, World.screenHeight, GameEngine2.imageSets[6], GameEngine2.imageSets[5]);
            textBox.setText(texts[40], World.screenWidth - 30, 260, false, 0);
            gfx.setColor(16777215);
            textBox.drawFrom(gfx, 20, 45);
            gfx.drawFrame(this.fontSet.image, 12, 16, World.screenHeight - 10, 3);
            gfx.drawFrame(this.fontSet.image, 13, World.screenWidth - 18, World.screenHeight - 10, 3);
        }
    }

    // 系统菜单
    private void paintSystemMenu(final GraphicsWrapper gfx) {
        final int viewW = World.screenWidth;
        final int viewH = World.screenHeight;
        final int offX = (viewW - 240) / 2;
        final int offY = (viewH - 320) / 2;

        // Each system menu page fills the background and draws its frame from fontSet.
        switch (this.subState) {
            case 0: {
                gfx.setColor(30121);
                gfx.fillRect(0, 0, viewW, viewH);
                this.fontSet.draw(gfx, 16, null, offX, offY);
                gfx.drawFrame(this.fontSet.image, 30,
                        offX + frameCount / 2 % 2 + 210, offY + 43 + this.menuCursor * 35, 0);
                gfx.drawFrame(this.fontSet.image, 30,
                        offX - frameCount / 2 % 2 + 15, offY + 43 + this.menuCursor * 35, 0, 2);
                return;
            }
            case 1: {
                // 音量设置
                gfx.setColor(30121);
                gfx.fillRect(0, 0, viewW, viewH);
                this.fontSet.draw(gfx, 17, null, offX, offY);
                gfx.setColor(16777215);
                // Four volume bars, each 20 pixels further right and 5 pixels taller than the
                // last. The first musicIndex bars are filled, so index 4 fills all four.
                for (int idx = 0; idx < 4; idx++) {
                    gfx.drawRect(offX + 80 + idx * 20,
                            offY + 140 - idx * 5, 12, 30 + idx * 5);
                }
                gfx.setColor(16777215);
                for (int idx = 0; idx < GameEngine.musicIndex; idx++) {
                    gfx.fillRect(offX + 80 + idx * 20,
                            offY + 140 - idx * 5, 12, 30 + idx * 5);
                }
                return;
            }
            case 2: {
                // 帮助
                gfx.setColor(30121);
                gfx.fillRect(0, 0, viewW, viewH);
                this.fontSet.draw(gfx, 19, null, offX, offY);
                gfx.setColor(16777215);
                // Help text pages through textBox. The GameEngine.helpData entries picked by
                // currentPage and pageCount are drawn either side of the screen centre.
                textBox.setText(GameEngine.helpData[0],
                        World.screenWidth - 30 - (offX << 1), 260, false, 0);
                textBox.drawFrom(gfx, 20 + offX, 65);
                TextLayout.drawString(gfx,
                        GameEngine.helpData[textBox.currentPage],
                        World.centerX - 10,
                        World.screenHeight - 10 - offY,
                        3);
                TextLayout.drawString(gfx,
                        GameEngine.helpData[textBox.pageCount],
                        World.centerX + 10,
                        World.screenHeight - 10 - offY,
                        3);
                return;
            }
            case 5: {
                // 退出确认
                BackgroundDrawer.drawGradient(gfx, 8199194,
                        0, 0, World.screenWidth, World.screenHeight, GameEngine2.imageSets[6],
                        GameEngine2.imageSets[5]);
                gfx.drawFrame(this.fontSet.image, 12, 5, World.screenHeight - 5, 36);
                gfx.drawFrame(this.fontSet.image, 13, World.screenWidth - 5,
                        World.screenHeight - 5, 40);
                gfx.setColor(16777215);
                TextLayout.drawString(gfx, texts[43],
                        World.centerX, World.centerY, 3);
                break;
            }
        }
    }

    private void paintCaseList(final GraphicsWrapper gfx) {
        final int viewW = World.screenWidth;
        final int viewH = World.screenHeight;
        final int offX = (viewW - 240) / 2;
        final int offY = (viewH - 320) / 2;
        int curMission;
        gfx.setColor(30121);
        gfx.fillRect(0, 0, viewW, viewH);
        // The list shows each row of the table grid: entries with state below 2 in grey, the rest
        // in white. The arrows mark the selected row. With the detail open, the selected entry's
        // long text is paged instead.
        if (!overlayOpen) {
            this.fontSet.draw(gfx, 6, null, offX, offY);
            if (scoreTable.itemCount() > 0) {
                curMission = scoreTable.selectedItem();
                textBox.setText(
                        GoodsTable.getText(curMission, 2), viewW - 50,
                        80, false, -2);
                for (int row = 0; row < scoreTable.rows; row++) {
                    for (int col = 0; col < scoreTable.columns; col++) {
                        int item;
                        // itemAt returns a negative value for empty cells, and those rows draw no
                        // text.
                        if ((item = scoreTable.itemAt(col, row)) >= 0) {
                            if (scoreTable.stateOf(item) < 2) {
                                // 未完成显示为灰色
                                gfx.setColor(11184810);
                                TextLayout.drawString(gfx, GoodsTable.getText(item, 1),
                                        35 + offX, 72 + row * 25, 0);
                            } else {
                                gfx.setColor(16777215);
                                TextLayout.drawString(gfx, GoodsTable.getText(item, 1),
                                        35 + offX, 72 + row * 25, 0);
                            }
                        }
                        // 选择箭头
                        if (scoreTable.selectedRow() == row) {
                            gfx.drawFrame(this.fontSet.image, 30,
                                    World.screenWidth - 25 - offX + frameCount / 2 % 2,
                                    76 + row * 25, 0);
                            gfx.drawFrame(this.fontSet.image, 30,
                                    15 - frameCount / 2 % 2 + offX,
                                    76 + row * 25, 0, 2);
                        }
                    }
                }
                return;
            }
        } else {
            this.fontSet.draw(gfx, 28, null, offX, offY);
            textBox.setText(
                    GoodsTable.getText(scoreTable.selectedItem(), 2),
                    World.screenWidth - 20 - (offX << 1),
                    World.screenHeight - 50 - (offY << 1), false, 0);
            gfx.setColor(16777215);
            int mark2 = 0;
            if (textBox.pageCount > 1) {
                mark2 = -1;
            }
            textBox.drawPage(gfx, 10 + offX, 50 + offY,
                    mark2, 50, true);
        }
    }

    private void paintTaskList(final GraphicsWrapper gfx) {
        final int viewW = World.screenWidth;
        final int viewH = World.screenHeight;
        final int offX = (viewW - 240) / 2;
        final int offY = (viewH - 320) / 2;
        gfx.setColor(30121);
        gfx.fillRect(0, 0, viewW, viewH);
        // Tasks are drawn at their slot position, 25 pixels per slot, shifted up by listScroll
        // rows and clipped to a 240-pixel box from y 70. Empty slots leave a gap.
        if (!overlayOpen) {
            this.fontSet.draw(gfx, 7, null, offX, offY);
            gfx.setColor(16777215);
            gfx.setClip(offX, 70, 240, 240);
            for (int idx = 0; idx < stageMissions.length; idx++) {
                if (taskStatus[idx] != -1) {
                    TextLayout.drawString(gfx, stageMissions[idx][7], World.centerX + 5,
                            idx * 25 + 45 + 25 - listScroll * 25, 17);
                }
            }
            gfx.drawFrame(this.fontSet.image, 30, World.screenWidth - 30 + frameCount / 2 % 2 - 50, 72 + listIndex * 25, 0);
            gfx.drawFrame(this.fontSet.image, 30, 65 - frameCount / 2 % 2, 72 + listIndex * 25, 0, 2);
            return;
        }
        // The detail shows field 8 of the selected task, listIndex + listScroll.
        this.fontSet.draw(gfx, 8, null, offX, offY);
        textBox.setText(
                stageMissions[listIndex + listScroll][8],
                World.screenWidth - 20 - (offX << 1),
                World.screenHeight - 50 - (offY << 1), false, 0);
        int n2 = 0;
        if (textBox.pageCount > 1) {
            n2 = -1;
        }
        gfx.setColor(16777215);
        textBox.drawPage(gfx, 10 + offX, 50 + offY, n2, 50, true);
    }

    private void paintAchievementList(final GraphicsWrapper gfx) {
        final int viewW = World.screenWidth;
        final int viewH = World.screenHeight;
        final int offX = (viewW - 240) / 2;
        final int offY = (viewH - 320) / 2;
        int curShop;
        int item = 0;
        gfx.setColor(30121);
        gfx.fillRect(0, 0, viewW, viewH);
        // Locked entries show frame 10. Unlocked entries show the frame stored in GoodsTable info
        // field 4 next to their name.
        if (!overlayOpen) {
            this.fontSet.draw(gfx, 9, null, offX, offY);
            if (scoreTable.itemCount() > 0) {
                curShop = scoreTable.selectedItem();
                textBox.setText(
                        GoodsTable.getText(curShop, 2),
                        viewW - 50, 80, false, -2);
                for (int row = 0; row < scoreTable.rows; row++) {
                    for (int col = 0; col < scoreTable.columns; col++) {
                        if ((item = scoreTable.itemAt(col, row)) >= 0) {
                            if (scoreTable.stateOf(item) < 2) {
                                gfx.setColor(11184810);
                                gfx.drawFrame(this.fontSet.image, 10, World.centerX + 50,
                                        73 + row * 25, 17);
                            } else {
                                gfx.setColor(16777215);
                                gfx.drawFrame(this.fontSet.image,
                                        GoodsTable.getInfo(item, 4),
                                        World.centerX + 50,
                                        71 + row * 25, 17);
                            }
                            TextLayout.drawString(gfx,
                                    GoodsTable.getText(item, 1),
                                    World.centerX - 30, 73 + row * 25,
                                    17);
                        }
                        if (scoreTable.selectedRow() == row) {
                            gfx.drawFrame(this.fontSet.image,
                                    30,
                                    World.screenWidth - 30 + frameCount / 2 % 2 - offX,
                                    75 + row * 25, 0);
                            gfx.drawFrame(this.fontSet.image,
                                    30,
                                    10 - frameCount / 2 % 2 + offX,
                                    75 + row * 25, 0, 2);
                        }
                    }
                }
                return;
            }
        } else {
            // The detail text width is not reduced by the offset here, unlike the other list
            // details.
            this.fontSet.draw(gfx, 24, null, offX, offY);
            textBox.setText(
                    GoodsTable.getText(scoreTable.selectedItem(), 2),
                    World.screenWidth - 20, World.screenHeight - 50, false, 0);
            gfx.setColor(16777215);
            int n3 = 0;
            if (textBox.pageCount > 1) {
                n3 = -1;
            }
            textBox.drawPage(gfx, 10 + offX, 50 + offY,
                    n3, 50, true);
        }
    }

    private void paintTreasureList(final GraphicsWrapper gfx) {
        final int viewW = World.screenWidth;
        final int viewH = World.screenHeight;
        final int offX = (viewW - 240) / 2;
        final int offY = (viewH - 320) / 2;
        int curMission2;
        gfx.setColor(30121);
        gfx.fillRect(0, 0, viewW, viewH);
        // Every row is white here, without a locked state, and the detail text may be up to 270
        // pixels tall.
        if (!overlayOpen) {
            this.fontSet.draw(gfx, 13, null, offX, offY);
            if (scoreTable.itemCount() > 0) {
                curMission2 = scoreTable.selectedItem();
                textBox.setText(GoodsTable.getText(curMission2, 2), viewW
                        - 50 - (offX << 1), 80, false, -2);
                for (int row = 0; row < scoreTable.rows; row++) {
                    for (int col = 0; col < scoreTable.columns; col++) {
                        int item;
                        if ((item = scoreTable.itemAt(col, row)) >= 0) {
                            gfx.setColor(16777215);
                            TextLayout.drawString(gfx, GoodsTable.getText(item, 1),
                                    World.centerX, 73 + row * 25, 17);
                        }
                        // 选择箭头
                        if (scoreTable.selectedRow() == row) {
                            gfx.drawFrame(this.fontSet.image, 30,
                                    World.screenWidth - 30 + frameCount / 2 % 2 - offX, 75 + row * 25, 0);
                            gfx.drawFrame(this.fontSet.image, 30,
                                    10 - frameCount / 2 % 2 + offX, 75 + row * 25, 0, 2);
                        }
                    }
                }
                return;
            }
        } else {
            this.fontSet.draw(gfx, 14, null, offX, offY);
            textBox.setText(GoodsTable.getText(scoreTable.selectedItem(), 2), viewW
                    - 50 - (offX << 1), 270, false, 0);
            gfx.setColor(16777215);
            int n59 = 0;
            if (textBox.pageCount > 1) {
                n59 = -1;
            }
            textBox.drawPage(gfx, 10 + offX,
                    50 + offY, n59, 50, true);
        }
    }

    public static boolean openMission(final int missionId) {
        // The mission is allocated first so that its state can be read. Only a state-1 mission
        // with room in the active list is activated.
        ObjectPool.allocate("/mission.dat", missionId);
        final int missionIdx = missionId;
        if (ObjectPool.states[missionIdx] == 1) {
            if (ObjectPool.activeCount < ObjectPool.active.length) {
                // The pool slot with the matching id is written into the next active entry. The
                // type check below reads that entry.
                for (int idx = 0; idx < ObjectPool.capacity; idx++) {
                    if (ObjectPool.missions[idx] != null) {
                        if (ObjectPool.missions[idx].id == missionIdx) {
                            ObjectPool.active[ObjectPool.activeCount] = (short) idx;
                            break;
                        }
                    }
                }
                // Type 0 and 1 missions copy the odd positions of their data as targets: data of
                // length 6 gives 3 targets from indexes 1, 3 and 5.
                if (ObjectPool.missions[ObjectPool.active[ObjectPool.activeCount]].type == 0
                        || ObjectPool.missions[ObjectPool.active[ObjectPool.activeCount]].type == 1) {
                    ObjectPool.targets[ObjectPool.activeCount] = new short[ObjectPool.missions[ObjectPool.active[ObjectPool.activeCount]].data.length / 2];
                    for (int idx = 1; idx < ObjectPool.missions[ObjectPool.active[ObjectPool.activeCount]].data.length; idx += 2) {
                        ObjectPool.targets[ObjectPool.activeCount][idx / 2] = ObjectPool.missions[ObjectPool.active[ObjectPool.activeCount]].data[idx];
                    }
                }
                // The mission becomes state 2 (in progress) and the active count grows, which the
                // talk search in handleKey relies on.
                ObjectPool.states[missionIdx] = 2;
                ObjectPool.activeCount++;
            }
        }
        // Runs even when nothing was activated: mission 0 unlocks entry 62. Always returns true.
        scoreTable.unlock(62 + missionId, 1);
        return true;
    }

    static void rewardItem(final int itemId) {
        // Info field 0 of value 1 builds head + name + tail and adds 5 achievement points. Other
        // values build head + name only.
        int headLen = texts[13].length;
        int nameLen = GoodsTable.getText(itemId, 1).length;
        int tailLen = texts[14].length;
        short[] message;
        if (GoodsTable.getInfo(itemId, 0) == 1) {
            message = new short[headLen + nameLen + tailLen];
            for (int idx = 0; idx < headLen; idx++) {
                message[idx] = texts[13][idx];
            }
            for (int idx = 0; idx < nameLen; idx++) {
                message[idx + headLen] = GoodsTable.getText(itemId, 1)[idx];
            }
            for (int idx = 0; idx < tailLen; idx++) {
                message[idx + headLen + nameLen] = texts[14][idx];
            }
            achievePoints += 5;
        } else {
            message = new short[headLen + nameLen];
            for (int idx = 0; idx < headLen; idx++) {
                message[idx] = texts[13][idx];
            }
            for (int idx = 0; idx < nameLen; idx++) {
                message[idx + headLen] = GoodsTable.getText(itemId, 1)[idx];
            }
        }
        // An item with info above 1 raises bonusCount, and the first, second and third such
        // rewards also grant items 12, 13 and 14 through a nested call.
        if (GoodsTable.getInfo(itemId, 0) > 1) {
            if (++bonusCount == 1) {
                rewardItem(12);
            } else if (bonusCount == 2) {
                rewardItem(13);
            } else if (bonusCount == 3) {
                rewardItem(14);
            }
        }
        // Info value 3 unlocks the item without showing a message.
        if (GoodsTable.getInfo(itemId, 0) != 3) {
            engine.showMessage(message, 0);
        }
        scoreTable.unlock(itemId, 1);
        System.out.println(new StringBuffer("确认")
                .append(scoreTable.itemCount()).toString());
        int lastKind = 0;
        for (int idx = 0; idx < ObjectPool.activeCount; idx++) {
            lastKind = ObjectPool.getId(idx);
        }
        int ff;
        // In scenes 11 and 25 with a last mission kind of 26, 27 or 43, a type-1 mission matching
        // this item queues its talk for paintScene and releases that mission.
        if ((lastKind == 26
                || lastKind == 27 || lastKind == 43)
                && (World.sceneMap.sceneId() == 11 || World.sceneMap.sceneId() == 25)
                && (ff = ObjectPool.findMatch(1, itemId, 0, 0, 0)) >= 0) {
            pendingTalk = ObjectPool.getLabel(ff);
            pendingTalkSub = ObjectPool.getFinishName(ff);
            ObjectPool.release(ff);
        }
    }

    // 小游戏界面
    private void paintDiceGame(final GraphicsWrapper gfx) {
        final int viewW = World.screenWidth;
        final int viewH = World.screenHeight;
        final int offX = (viewW - 240) / 2;
        final int offY = (viewH - 320) / 2;
        // Nothing is drawn unless the mini-game is open. The board is drawn on top of the play
        // screen.
        if (!dialogActive) {
            return;
        }
        switch (dialogMode) {
            case 0: {
                this.fontSet.draw(gfx, 25, null, offX, offY);
                // Mode 0 draws the player's triple on the upper row and the second triple on the
                // lower row, 32 pixels apart.
                for (int idx = 0; idx < 6; ++idx) {
                    if (dialogDice[idx] != 0) {
                        if (idx < 3) {
                            gfx.drawFrame(this.fontSet.image,
                                    dialogDice[idx], 73 + (idx << 5)
                                            + offX, 95 + offY, 0);
                        } else {
                            gfx.drawFrame(this.fontSet.image,
                                    dialogDice[idx], 73 + (idx - 3 << 5)
                                            + offX, 140 + offY, 0);
                        }
                    }
                }
                BackgroundDrawer.drawNumber(gfx, this.uiImages[7],
                        GameState.gold, 100 + offX, 268 + offY, 7, 10, true);
                if (dialogPhase == 0) {
                    textBox.setText(texts[15], World.screenWidth - 10 - (offX << 1), 90, true, -2);
                    this.fontSet.draw(gfx, 26, null, offX, World.centerY - 55);
                    gfx.setColor(16777215);
                    textBox.drawFrom(gfx, 5 + offX, World.centerY - 30);
                    return;
                }
                if (dialogPhase == 1) {
                    // The cursor frame cycles through three colours every 2 frames. Mode 0 moves
                    // the cursor back two slots each frame and wraps to 15, so after the first
                    // frame it stops only on odd slots.
                    int n2 = 16777215;
                    if (frameCount / 2 % 3 == 0) {
                        n2 = 16385302;
                    } else if (frameCount / 2 % 3 == 1) {
                        n2 = 16777215;
                    } else if (frameCount / 2 % 3 == 2) {
                        n2 = 376314;
                    }
                    gfx.setColor(n2);
                    gfx.drawRect(dialogSlots[dialogCursor][0] - 1 + offX,
                            dialogSlots[dialogCursor][1] + offY, 29, 38);
                    if (dialogCursor > 1) {
                        dialogCursor -= 2;
                        return;
                    }
                    dialogCursor = 15;
                    return;
                }
                // After the wait, the text shows the outcome. A tie uses texts[19]; a win uses
                // texts[16] for a player triple and texts[17] otherwise; a loss uses
                // texts[18]. While waiting, only the counter drops.
                int result = evaluateDice();
                if (dialogWait <= 0) {
                    BackgroundDrawer.drawGradient(gfx, 8199194,
                            0, World.centerY - 30, World.screenWidth, 50,
                            GameEngine2.imageSets[6], GameEngine2.imageSets[5]);
                    if (result == 0) {
                        textBox.setText(texts[19], World.screenWidth - 10 - (offX << 1), 90, true, -2);
                    } else if (result == 1) {
                        if (dialogResult == 1) {
                            textBox.setText(texts[16], World.screenWidth - 10 - (offX << 1), 90, true, -2);
                        } else {
                            textBox.setText(texts[17], World.screenWidth - 10 - (offX << 1), 90, true, -2);
                        }
                    } else {
                        textBox.setText(texts[18], World.screenWidth - 10 - (offX << 1), 90, true, -2);
                    }
                    gfx.setColor(16777215);
                    textBox.drawFrom(gfx, 80 + offX, World.centerY - 20);
                    gfx.drawFrame(this.fontSet.image, 12, World.centerX - 160, World.centerY + 10, 3);
                    gfx.drawFrame(this.fontSet.image, 13, World.centerX + 160, World.centerY + 10, 3);
                    return;
                }
                dialogWait--;
                return;
            }
            case 1: {
                this.fontSet.draw(gfx, 27, null, offX, offY);
                BackgroundDrawer.drawNumber(gfx, this.uiImages[7], GameState.gold, 100 + offX, 268 + offY, 7, 10, true);
                // Mode 1 shows all six slots on one row, and its cursor visits every slot,
                // stepping back one per frame.
                for (int idx = 0; idx < 6; ++idx) {
                    if (dialogDice[idx] != 0) {
                        gfx.drawFrame(this.fontSet.image, dialogDice[idx], 74 + (idx << 5) + offX, 119 + offY, 0);
                    }
                }
                if (dialogPhase == 0) {
                    textBox.setText(texts[20], World.screenWidth - 10 - (offX << 1),
                            90, true, -2);
                    this.fontSet.draw(gfx, 26, null, offX, World.centerY - 55);
                    gfx.setColor(16777215);
                    textBox.drawFrom(gfx, 5 + offX, World.centerY - 30);
                    return;
                }
                if (dialogPhase == 1) {
                    int n3 = 16777215;
                    if (frameCount / 2 % 3 == 0) {
                        n3 = 16385302;
                    } else if (frameCount / 2 % 3 == 1) {
                        n3 = 16777215;
                    } else if (frameCount / 2 % 3 == 2) {
                        n3 = 376314;
                    }
                    gfx.setColor(n3);
                    gfx.drawRect(dialogSlots[dialogCursor][0] - 1 + offX,
                            dialogSlots[dialogCursor][1] + offY, 29, 38);
                    if (dialogCursor > 0) {
                        dialogCursor--;
                        return;
                    }
                    dialogCursor = 15;
                    return;
                }
                // Mode 1 reads only dialogResult: a triple shows texts[21], a pair
                // texts[22], all different texts[23].
                evaluateDice();
                if (dialogWait <= 0) {
                    BackgroundDrawer.drawGradient(gfx, 8199194,
                            0, World.centerY - 30, World.screenWidth, 50, GameEngine2.imageSets[6], GameEngine2.imageSets[5]);
                    if (dialogResult == 1) {
                        textBox.setText(texts[21], World.screenWidth - 10 - (offX << 1), 90, true, -2);
                    } else if (dialogResult == 0) {
                        textBox.setText(texts[22], World.screenWidth - 10 - (offX << 1), 90, true, -2);
                    } else {
                        textBox.setText(texts[23], World.screenWidth - 10 - (offX << 1), 90, true, -2);
                    }
                    gfx.setColor(16777215);
                    textBox.drawFrom(gfx, 80, World.centerY - 20);
                    gfx.drawFrame(this.fontSet.image, 12, World.centerX - 160, World.centerY + 10, 3);
                    gfx.drawFrame(this.fontSet.image, 13, World.centerX + 160, World.centerY + 10, 3);
                    return;
                }
                dialogWait--;
                break;
            }
        }
    }

    public static void setDialogMode(final int mode) {
        // Resets every mini-game field and chooses the mode. It does not change dialogActive.
        dialogMode = mode;
        dialogPhase = 0;
        dialogCursor = 0;
        dialogDiceCount = 0;
        dialogWait = 0;
        dialogDice[0] = 0;
        dialogDice[1] = 0;
        dialogDice[2] = 0;
        dialogDice[3] = 0;
        dialogDice[4] = 0;
        dialogDice[5] = 0;
        dialogResult = 0;
    }

    // 比较玩家与电脑的三个格子：2 电脑胜，1 玩家胜，0 平
    private static int evaluateDice() {
        // Triples rank 3, pairs 2 and all-different 1. Player 130, 130, 131 (a pair, 2) against
        // 132, 133, 134 (all different, 1) returns 1. In mode 1 slots 3..5 stay 0 and count as a
        // triple.
        int scoreA;
        int scoreB;
        if (dialogDice[0] == dialogDice[1] && dialogDice[0] == dialogDice[2]) {
            scoreA = 3;
            dialogResult = 1;
        } else if (dialogDice[0] != dialogDice[1]
                && dialogDice[0] != dialogDice[2]
                && dialogDice[1] != dialogDice[2]) {
            scoreA = 1;
            dialogResult = 2;
        } else {
            scoreA = 2;
            dialogResult = 0;
        }
        if (dialogDice[3] == dialogDice[4] && dialogDice[3] == dialogDice[5]) {
            scoreB = 3;
        } else if ((dialogDice[3] != dialogDice[4])
                && (dialogDice[3] != dialogDice[5])
                && (dialogDice[4] != dialogDice[5])) {
            scoreB = 1;
        } else {
            scoreB = 2;
        }
        if (scoreB > scoreA) {
            return 2;
        }
        if (scoreB < scoreA) {
            return 1;
        }
        return 0;
    }

    private static void prepareList() {
        // Resets the cursor and copies fields 0..8 of each filled task slot from questBank. Empty
        // slots keep whatever they held before.
        listIndex = 0;
        listScroll = 0;
        overlayOpen = false;
        for (int idx = 0; idx < taskStatus.length; idx++) {
            if (taskStatus[idx] > -1) {
                for (int idx2 = 0; idx2 < 9; idx2++) {
                    stageMissions[idx][idx2] = questBank.getEntry(taskStatus[idx],
                            idx2);
                }
            }
        }
    }

    public static void setTiles(final int mode) {
        // Mode 0 clears the four diagonals of a diamond running from (14, 9) out to x 6 and 22 and
        // down to (14, 27), plus column 14 and row 18 inside it. Mode 1 sets only the diagonals
        // back to 1.
        if (mode == 0) {
            for (int i = 0; i < 9; i++) {
                World.tiles.setCell(14 - i, 9 + i, (byte) 0);
                World.tiles.setCell(14 + i, 9 + i, (byte) 0);
                World.tiles.setCell(6 + i, 19 + i, (byte) 0);
                World.tiles.setCell(22 - i, 19 + i, (byte) 0);
                World.tiles.setCell(14, 9 + i, (byte) 0);
                World.tiles.setCell(14, 18 + i, (byte) 0);
                World.tiles.setCell(6 + i, 18, (byte) 0);
                World.tiles.setCell(22 - i, 18, (byte) 0);
            }
        } else if (mode == 1) {
            for (int idx = 0; idx < 9; idx++) {
                World.tiles.setCell(14 - idx, 9 + idx, (byte) 1);
                World.tiles.setCell(14 + idx, 9 + idx, (byte) 1);
                World.tiles.setCell(6 + idx, 19 + idx, (byte) 1);
                World.tiles.setCell(22 - idx, 19 + idx, (byte) 1);
            }
        }
    }

    private static void enterMission() {
        // Starts the payment for the current menuMode and saves the current screen, so
        // resumeFromPayment can return to it.
        ResourceLoader.soundTable.start(menuMode, 0);
        ResourceLoader.flagByte = screenState;
        screenState = 9;
    }

    private static void resumeFromPayment() {
        // Goes back to the saved screen with the offer dialog still shown (modeMarker 1).
        screenState = ResourceLoader.flagByte;
        modeMarker = 1;
    }

    private static void resetMenuMode() {
        menuMode = 0;
        modeMarker = 0;
    }

    private static void startCooldown() {
        // Opens the texts[40] prompt; keys then go to handleMenuKey. Clearing the text makes
        // paintScene lay the prompt out again.
        introMode = true;
        textBox.clear();
    }
}
