import java.io.IOException;

public final class GameState
{
    static byte mode;
    public static byte[] buffer;
    public static int selectedIndex = -1;
    public static int hoverIndex = -1;
    static int stage = 0;
    static int tickA;
    static int tickB;
    static int tickC;
    static int tickD;
    static int tickE;
    static int tickF;
    static int lives = 200;
    public static int score = 0;
    public static int maxItems = 10;
    public static int level = 5;
    static int phase = 0;
    public static boolean paused;
    public static int turnCount;
    public static boolean active;
    public static int[][] gridCells;
    public static int hitX;
    public static int hitY;
    public static int hitZ;
    public static boolean finished;
    public static int bonus;
    public static int wave;
    static int totalKills;
    static boolean cleared;
    static int spawnCount;
    static int resetCount;
    static int comboCount;
    static int pauseTimer;
    static int resultState;
    /**
     * Four rows of four values each; rows are read by index elsewhere.
     */
    static final int[][] gradeTable = { { 90, 35, 50, 10 }, { 80, 25, 40, 15 }, { 70, 20, 30, 20 }, { 60, 15, 20, 25 } };
    public static int slotCount;
    public static ImageSet[] popupImages;
    public static int[] popupX;
    public static int[] popupY;
    public static int[] popupTimers;
    public static int queued;
    public static int queuedCount;
    public static boolean ready;
    public static int lastSelectA = -1;
    public static int lastSelectB = -1;
    public static int combo = 0;
    /** The fight on the play screen: hit points, rage (full at 30), spirit (full at 10) and gold. */
    static int hp;
    static int maxHp;
    static int rage;
    static int spirit;
    static int gold;
    /** The stats that the upgrade screen raises, their levels and the pending upgrade counters. */
    static int attack;
    static int critRate;
    static int hpLevel;
    static int attackLevel;
    static int critLevel;
    static int hpUpgrade;
    static int attackUpgrade;
    static int critUpgrade;
    /** The party member or NPC the hero faces (layer and index), or -1. */
    static int talkIndex = -1;
    static int talkLayer = -1;
    static boolean actionHeld;
    static boolean specialActive;
    static int specialTimer;
    static int comboTimer;
    static int maxCombo;
    static int killCount;
    static int hitCount;
    static int missCount;
    static int reviveTimer;
    static boolean sceneReady;
    /** The result page and the counters it shows while they count up. */
    static boolean showResult;
    static int shownHp;
    static int shownCombo;
    static int shownKills;
    static Object effects;
    static Object effectBuffer;

    public final void startNewGame(GameController2 owner)
    {
        active = true;
        World.playerLayer = 2;

        // Rounds Settings.startY down to a multiple of 16, then subtracts 1; for example 50 becomes
        // 48, then 47.
        Settings.startY /= 16;
        Settings.startY = (Settings.startY << 4);
        Settings.startY -= 1;
        selectedIndex = -1;
        hoverIndex = -1;
        World.playerIndex = 0;
        if (!GameController2.compactLayout) {
            World.scene.addSprite(2, 0, Settings.startX, Settings.startY+30, (short)3, (byte)0, (byte)0, (byte)35, (byte)0, (byte)0, (short)1);
        } else {
            World.scene.addSprite(2, 0, 0, 0, (short)3, (byte)0, (byte)0, (byte)35, (byte)0, (byte)0, (short)1);
        }

        World.scene.addSprite(2, 1, 0, 0, (short)18, (byte)0, (byte)0, (byte)36, (byte)0, (byte)0, (short)2);
        World.scene.addSprite(2, 2, 0, 0, (short)19, (byte)0, (byte)0, (byte)37, (byte)0, (byte)0, (short)3);

        stage = 10;
        // These increments are overwritten further down, so lives, maxItems and level end at 200,
        // 10 and 5.
        lives += tickA;
        maxItems += 5;
        level++;
        lives = 200;
        score = 200;
        phase = 0;
        // Must be allocated before resetState(), which fills every cell with -1.
        gridCells = new int[20][4];
        resetState();
        finished = false;
        bonus = 0;
        totalKills = 0;
        wave = 0;
        spawnCount = 0;
        cleared = false;
        paused = false;
        resultState = 0;
        resetCount = 0;
        comboCount = 0;
        pauseTimer = 0;
        GameState.slotCount = 0;
        GameState.popupImages = new ImageSet[10];
        GameState.popupX = new int[100];
        GameState.popupY = new int[100];
        GameState.popupTimers = new int[100];
        queued = 0;
        combo = 0;
        queuedCount = 0;
        maxItems = 10;
        level = 5;
        tickA = 0;
        tickB = 0;
        tickC = 0;
        tickD = 0;
        tickE = 0;
        tickF = 0;
        // Loads b1.dat to b9.dat into popupImages 0 to 8; slot 9 stays null, and a failed load
        // leaves its slot null and continues.
        for (int i = 1; i < 10; i++) {
            try {
                popupImages[i - 1] = ImageSet.load(new StringBuffer().append("b").append(i).append(".dat").toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        buffer = new byte[2];
    }

    static void resetState() {
        slotCount = 0;
        hitX = 0;
        hitY = 0;
        hitZ = 0;
        for (int i = 0; i < gridCells.length; i++) {
            for (int j = 0; j < gridCells[0].length; j++) {
                // -1 marks an empty grid cell.
                gridCells[i][j] = -1;
            }
        }
        finished = false;
        paused = false;
        bonus = 0;
        wave = 0;
        resetCount = 0;
        comboCount = 0;
        // popupX, popupY and popupTimers are cleared only once allocated; the loop assumes all
        // three hold at least 100 entries.
        if (popupX != null) {
            for (int i = 0; i < 100; i++) {
                popupX[i] = 0;
                popupY[i] = 0;
                popupTimers[i] = 0;
            }
        }
        World.scene.layerStates[2] = (byte)0;
        World.scene.layerStates[1] = (byte)0;
        selectedIndex = -1;
        hoverIndex = -1;
    }

    /**
     * Starts a hit popup at screen point (x, y) in the first free entry of popupTimers, popupX and
     * popupY. paintScene draws popupImages[popupTimers[i] / 2], so the timer starts at 17 (picture
     * b9) and counts down to b1. With all 100 entries busy the popup is dropped.
     */
    static void showPopup(int x, int y) {
        for (int i = 0; i < 100; i++) {
            if (popupTimers[i] == 0) {
                popupTimers[i] = 17;
                popupX[i] = x;
                popupY[i] = y;
                return;
            }
        }
    }

    public static void updateSlot(int slotIndex, int dataIndex) {
        int x = World.scene.getX(2, slotIndex);
        int y = World.scene.getY(2, slotIndex);
        int r1 = World.scene.getSpeedX(2, World.playerIndex);
        int r2 = World.scene.getSpeedY(2, World.playerIndex);
        // While the active sprite moves, this slot snaps to its stored cell and stops; with field
        // 2 equal to 1 it also takes the stored action and state 1.
        if ((r1 != 0) || (r2 != 0)) {
            if ((x != gridCells[dataIndex][0]) || (y != gridCells[dataIndex][1])) {
                World.scene.setPosition(2, slotIndex, gridCells[dataIndex][0],
                    gridCells[dataIndex][1]);
                World.scene.setSpeed(2, slotIndex, (byte)0, (byte)0);
                if (gridCells[dataIndex][2] == 1) {
                    World.scene.setAction(2, slotIndex, (byte)
                        gridCells[dataIndex][3]);
                    World.scene.setState(2, slotIndex, (byte)1);
                }
            }
        } else if ((gridCells[dataIndex][2] == 0) || ((
            (r1 == 0) && (r2 == 0)))) {
            World.scene.setState(2, slotIndex, (byte)0);
        }
    }
}
