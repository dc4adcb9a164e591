/*
 * Runs the top-level screen flow of a MIDP game. A static state byte selects the screen: a pause
 * screen (0), a loading transition (1), the front-end menu (2), the game screen (3) or an
 * overlay-only mode (4). update, paint and the three key methods each branch on that byte. In
 * state 3 they forward to the game screen object, and in state 2 keyPressed and paint drive the
 * menu through the static GameEngine.phase, with paint also advancing timed phases. switchState
 * never swaps screens itself: it enters state 1, and later update calls free the old screen, build
 * the new one and fill a progress bar before the new state takes over.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Holds at most one menu screen and one game screen at a time. The transition steps in update
 * create and drop them, while the menu phase and the volume step live as statics on GameEngine.
 */
public final class GameController {

    /**
     * Shared helper for image sets, the loading bar and soft-key labels. It is built in init and
     * dropped in release.
     */
    private GameEngine2 gameCore;
    public MainCanvas host;
    /**
     * Screen objects stay null until a transition builds them, and only the one matching state
     * receives keys and drawing.
     */
    private GameEngine menuScreen;
    private GameController2 gameScreen;

    /**
     * Static, so every instance shares it. 0 shows the pause screen, 1 runs the loading
     * transition, 2 the menu, 3 the game, and 4 draws only the overlay. It starts at 0, so the
     * switchState call in init records 0 as the previous state.
     */
    static byte state;
    Renderer renderer;

    private ImageSet keyboardImage;

    /**
     * Set by switchState and read by update. previousState decides what transition phase 1 frees,
     * and nextState decides what phase 2 builds and which state is entered at the end.
     */
    private byte previousState = 0;
    private byte nextState = 0;
    /**
     * Transition step from 0 to 4. transitionProgress runs from 0 to 100 and feeds the loading
     * bar.
     */
    private byte transitionPhase = 0;
    private byte transitionProgress = 0;
    /**
     * Becomes true the first time a transition completes. Until then state 1 paints nothing, so
     * the first load started by init shows no progress bar.
     */
    private boolean loaded = false;
    /**
     * The state restored when a key is pressed on the pause screen, unless paused is set.
     */
    byte counter = 0;
    boolean paused = false;
    /**
     * Seven public soft-key captions.
     */
    public static String[] buttonLabels = {"确认", "返回", "是", "否", "跳过", "退出", "变更"};

    /**
     * Static and read only by drawSoftKey; true puts the first label on the left.
     */
    private static boolean firstOnLeft = true;
    private byte selectedIndex = 0;
    /**
     * -1 means idle. drawOverlay moves it from 1 to 2 and from 0 back to -1.
     */
    private byte pendingAction = -1;
    private int scrollOffset = 0;
    private byte animFrame = 0;
    private byte flags = 0;

    /**
     * Loads shared resources in a fixed order: palette and world first, then the image sets, then
     * text, fonts and platform services. ImageSet.basePath has to be set before any ImageSet load.
     * The whole body sits in one try, so any exception skips every later step. That is why
     * keyboardImage, loaded last, may stay null, and why paint checks it for null.
     */
    protected final void init(MainCanvas host)
    {
        try {
            this.host = host;
            ImageSet.basePath = "/da/";
            ImageSet.loadPalette("pt.plte");
            World.load();
            World.ready = true;
            this.renderer = new Renderer();
            World.scene.renderer = this.renderer;

            this.gameCore = new GameEngine2();
            // keyPressed reads this back-reference through gameCore.controller on the pause
            // screen, so there it resolves to this object.
            this.gameCore.controller = this;
            
            // One slot per name. A file that fails with IOException is logged, its slot is left
            // null, and the loop goes on with the rest.
            GameEngine2.imageSets = new ImageSet[gameCore.names.length];
            for (int i = 0; i < gameCore.names.length; i++)
            {
                try
                {
                    GameEngine2.imageSets[i] = ImageSet.load(gameCore.names[i] + ".dat");
                }
                catch (IOException e)
                {
                    System.out.println("图片错误跳过");
                }
            }
            
            // Queued early, so even if a later step throws, the controller is already heading for
            // the menu. With state still 0, previousState is 0 and the freeing step finds nothing
            // to release.
            switchState((byte) 2);
           
            GameController2.texts = TextLayout.loadShortTable("/wenzi.str");

            int[] textColors =
            {
                16777215
            };
            // Passes a one-entry colour table holding 16777215, which is 0xFFFFFF, white.
            TextLayout.loadResources(textColors, 14, 14);
            MIDlet midlet = host.midlet;
            Display display = host.midlet.display;
            ResourceLoader.painter = new GameMenu();
            ResourceLoader.panelState = 0;

            int[] menuColors =
            {
                16777215, 16777215, 16776960, 65280, 255
            };
            // Settings and the colour table are copied only when MainCanvas already holds a font
            // holder. Otherwise GameMenu keeps whatever values it had.
            if (MainCanvas.fontHolder != null)
            {
                GameMenu.settings = MainCanvas.fontHolder;
                GameMenu.colors = menuColors;
                GameMenu.cellWidth = GameMenu.settings.cellWidth;
                GameMenu.lineHeight = GameMenu.settings.lineHeight;
            }
            // Created only once, so a second init reuses the existing manager.
            if (ResourceLoader.rankManager == null)
            {
                ResourceLoader.rankManager = new RankManager(midlet, display, host,-6,-7,360,360,17,122);
            }
            // debugFlag follows the second raw byte: zero turns it on and any other value turns it
            // off. It is passed to the sound setup below.
            if (ResourceLoader.rawBytes[1] == 0)
            {
                ResourceLoader.debugFlag = true;
            }
            else
            {
                ResourceLoader.debugFlag = false;
            }
            midlet.getAppProperty("GameCenterUrl");

            ResourceLoader.emptyText = ResourceLoader.textLines[3];
            // Integer.parseInt throws on a non-numeric line. That lands in the outer catch and
            // skips the sound setup, the about text and the keyboard image.
            ResourceLoader.countA = Integer.parseInt(ResourceLoader.textLines[4]);
            if (ResourceLoader.soundTable == null) {
                ResourceLoader.soundTable = new ScriptPlayer();
            }

            // The two file names are the tag with the suffixes .smc2 and .smt2.
            ResourceLoader.soundTable.setup(midlet, ResourceLoader.versionCode, ResourceLoader.modelName, ResourceLoader.tag + "" + ".smc2", ResourceLoader.tag + "" + ".smt2", ResourceLoader.emptyText, ResourceLoader.debugFlag, ResourceLoader.countA, ResourceLoader.countB,360,360);
            ResourceLoader.soundTable.textColor = 16777215;
            ScriptPlayer.prepare();
            // About text for menu phase 8, with its fields joined by #r markers. The text box
            // receives it unchanged when that phase lays it out.
            ResourceLoader.aboutText = "游戏名称：#r" + ResourceLoader.title + "#r代理发行：#r" + ResourceLoader.textLines[2] + "#r内容提供：#r示例游戏工作室#r客服电话：" + ResourceLoader.textLines[3] + "#r客服邮箱：" + ResourceLoader.textLines[8];

            keyboardImage = ImageSet.load("keyboard.dat");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Drops both screens and the static image sets, then unloads world and palette data. Each
     * screen is stopped or released before its reference is cleared. The null checks let this run
     * even when a screen was never built.
     */
    protected final void release()
    {
        if (gameCore != null)
        {
            GameEngine2.imageSets = null;
            gameCore = null;
        }
        if (menuScreen != null)
        {
            menuScreen.release();
            menuScreen = null;
        }
        if (gameScreen != null)
        {
            gameScreen.stopGame();
            gameScreen = null;
        }
        
        World.unloadAll();
        ImageSet.releasePalettes();
    }

    /**
     * Routes a key code by state. The game screen gets every key in state 3, the menu phase
     * machine handles keys in state 2, and the pause screen can resume in state 0. Keys in state 1
     * or 4 are ignored.
     */
    protected final void keyPressed(int paramInt)
    {
        if (state == 3) {
            this.gameScreen.handleKey(paramInt);
            return;
        }
        if (state == 2)
        {
            GameEngine localGameEngine = this.menuScreen;
            // Switches on the static GameEngine.phase, which paint also changes for timed phases.
            // A key therefore acts on whatever phase the last frame left.
            switch (GameEngine.phase) {
                case 0:
                    // Any key during the opening wait moves subState one step toward 0 and
                    // restarts the frame counter. paint leaves phase 0 as soon as subState reaches
                    // 0.
                    localGameEngine.counter = 0;
                    localGameEngine.subState = (byte)(localGameEngine.subState + 1);
                    break;
                case 1:
                    if (paramInt == 12)
                    {
                        GameEngine.phase = 3;
                    }
                    else if (paramInt == 13)
                    {
                        localGameEngine.controller.exitGame();
                    }
                    break;
                // Sound prompt: both keys lead to the title (phase 4) and set channel flag 0,
                // which playPendingMedia needs before it starts player 0. Key 12 sets musicIndex 4
                // (4 × 25 = 100 volume) and starts playback. Key 13 sets it to 0 and only loads
                // the tune.
                case 2:
                    if (paramInt == 12)
                    {
                        GameEngine.phase = 4;
                        MusicPlayer.channelFlags[0] = 1;
                        GameEngine.musicIndex = 4;
                        GameEngine.playMusic("/1.mid");
                        try
                        {
                            MusicPlayer.play();
                        }
                        catch (Exception localException1)
                        {
                        }
                    }
                    else if (paramInt == 13)
                    {
                        MusicPlayer.channelFlags[0] = 1;
                        GameEngine.phase = 4;
                        GameEngine.musicIndex = 0;
                        GameEngine.playMusic("/1.mid");
                    }
                    break;
                // Keys are ignored here. Phase 3 ends on its own frame timer in paint.
                case 3:
                case 13:
                case 15:
                case 16:
                    break;
                // Any key on the title screen opens the main menu.
                case 4:
                    GameEngine.phase = 5;
                    break;
                // Main menu: keys 2 and 3 move the selection along the row with wrap-around, and
                // keys 12, 18 and 4 activate it.
                case 5:
                    if (paramInt != 2)
                    {
                        if (paramInt != 3)
                        {
                            if ((paramInt == 12) || (paramInt == 18) || (paramInt == 4))
                            {
                                System.out.println("menuData[mMenuIndex]" + localGameEngine.menuOrder[localGameEngine.subState]);
                                // menuOrder maps the selected slot to an action id, so the row's
                                // order can differ from the id order below.
                                int b = localGameEngine.menuOrder[localGameEngine.subState];
                                // Ids 0 to 4, 7 and 8 open menu phases 12, 6, 7, 8, 19, 17 and 18.
                                // Id 5 opens the GameCenterUrl property through platformRequest
                                // and then quits, and id 6 opens the rank manager's main page.
                                // Help and about clear the shared text box first, so their pages
                                // are laid out fresh.
                                switch (b) {
                                    case 0:
                                        GameEngine.phase = 12;
                                        break;
                                    case 1:
                                        GameEngine.phase = 6;
                                        break;
                                    case 2:
                                        GameController2.textBox.clear();
                                        GameEngine.phase = 7;
                                        break;
                                    case 3:
                                        GameController2.textBox.clear();
                                        GameEngine.phase = 8;
                                        break;
                                    case 4:
                                        GameEngine.phase = 19;
                                        break;
                                    case 5:
                                        try {
                                            MIDlet midlet = localGameEngine.controller.host.midlet;
                                            // Quits even when the request throws, because exitGame
                                            // follows the catch.
                                            midlet.platformRequest(midlet.getAppProperty("GameCenterUrl"));
                                        } catch (ConnectionNotFoundException localConnectionNotFoundException) {
                                            localConnectionNotFoundException.printStackTrace();
                                        }
                                        localGameEngine.controller.exitGame();
                                        break;
                                    case 6:
                                        ResourceLoader.rankManager.open(RankManager.mainPage);
                                        break;
                                    case 7:
                                        GameEngine.phase = 17;
                                        // Starts a ranking fetch. It marks that no reply has
                                        // arrived, stamps the request time with a 10000 ms (10 s)
                                        // timeout, and asks the client for data, passing the
                                        // manager as the second argument. drawState is reset to 0
                                        // before phase 17 draws.
                                        RankManager rank = ResourceLoader.rankManager;
                                        rank.received = false;
                                        rank.requestTime = System.currentTimeMillis();
                                        rank.timeout = 10000L;
                                        rank.client.getRankData(3, rank);
                                        localGameEngine.drawState = 0;
                                        break;
                                    case 8:
                                        GameEngine.phase = 18;
                                }
                            }
                        }
                        else {
                            // Pre-increments, then wraps: with nine entries, slot 8 moves to 0.
                            localGameEngine.subState = (byte)(++localGameEngine.subState > localGameEngine.menuOrder.length - 1 ? 0 : localGameEngine.subState);
                        }
                    }
                    else {
                        // Moves the other way with wrap-around, so slot 0 goes to the last slot,
                        // menuOrder.length - 1.
                        localGameEngine.subState = (byte)(--localGameEngine.subState < 0 ? localGameEngine.menuOrder.length - 1 : localGameEngine.subState);
                    }
                    break;
                case 6:
                    try {
                        if ((paramInt == 17) || (paramInt == 3))
                        {
                            // Volume step up, capped at 4. The player is stopped, set to
                            // musicIndex × 25 (step 3 gives 75) and restarted.
                            GameEngine.musicIndex = ++GameEngine.musicIndex > 4 ? 4 : GameEngine.musicIndex;
                            MusicPlayer.stop(0);
                            MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                            MusicPlayer.play();
                        }
                        else if ((paramInt == 16) || (paramInt == 2))
                        {
                            // Step down, floored at 0. At 0 the music is only stopped, so step 0
                            // means silence rather than playback at zero volume.
                            GameEngine.musicIndex = --GameEngine.musicIndex < 0 ? 0 : GameEngine.musicIndex;
                            if (GameEngine.musicIndex == 0)
                            {
                                MusicPlayer.stop(0);
                            }
                            else
                            {
                                MusicPlayer.stop(0);
                                MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                                MusicPlayer.play();
                            }
                        }
                        else if (paramInt == 13)
                        {
                            GameEngine.phase = 5;
                        }
                    } catch (MediaException localMediaException) {
                        localMediaException.printStackTrace();
                    }
                    break;
                case 7:
                    // Help pages: keys 14 or 0 page back, 15 or 1 page forward, and 13 returns to
                    // the menu.
                    if ((paramInt != 14) && (paramInt != 0)) {
                        if ((paramInt != 15) && (paramInt != 1))
                        {
                                if (paramInt == 13) {
                                    GameEngine.phase = 5;
                                }
                        } else {
                                GameController2.textBox.nextPage();
                        }
                    } else {
                            GameController2.textBox.prevPage();
                    }
                    break;
                case 8:
                    // About screen: key 12 does nothing, 0 or 14 and 1 or 15 scroll. Key 13
                    // returns to the menu and clears the text box so the about text is laid out
                    // again on the next visit.
                    if (paramInt != 12)
                    {
                        if (paramInt != 13)
                        {
                            if ((paramInt == 0) || (paramInt == 14))
                            {
                                localGameEngine.textBox.scrollUp();
                            }
                            else if ((paramInt == 1) || (paramInt == 15))
                            {
                                localGameEngine.textBox.scrollDown();
                            }
                        }
                        else {
                            GameEngine.phase = 5;
                            localGameEngine.textBox.clear();
                        }
                    }
                    break;
                case 9:
                    if (paramInt == 13)
                    {
                        GameEngine.phase = 5;
                    }
                    break;
                // The no-save notice returns to the start choice (phase 12), not to the main menu.
                case 10:
                    if (paramInt == 13)
                    {
                        GameEngine.phase = 12;
                    }
                    break;
                // Exit confirmation: 12 quits and 13 returns to the menu.
                case 11:
                    if (paramInt == 12)
                    {
                        localGameEngine.controller.exitGame();
                    }
                    else if (paramInt == 13)
                    {
                        GameEngine.phase = 5;
                    }
                    break;
                case 12:
                    if ((paramInt == 12) || (paramInt == 18) || (paramInt == 4))
                    {
                        // cursorPos 0 means continue, which needs an existing save. cursorPos 1
                        // means new game. With a save present, new game first shows a warning
                        // (overwriteWarning 1) and the confirm key must be pressed a second time.
                        if (localGameEngine.cursorPos == 0)
                        {
                            // Continue with no save present shows the no-save notice (phase 10).
                            if (!SaveManager.exists(GameMode.saveSlot))
                            {
                                GameEngine.phase = 10;
                            }
                            else
                            {
                                // enterGame only queues the transition, so wantRetry, set after
                                // it, is already in place before update builds the game screen.
                                GameController2.wantReturn = true;
                                GameController2.textBox.clear();
                                localGameEngine.controller.enterGame();
                                GameController2.wantRetry = true;
                            }
                        }
                        else if (!SaveManager.exists(GameMode.saveSlot))
                        {
                            // New game with no save: the flags are cleared and the story pages
                            // start (phase 14). Their tune plays only when the volume step is
                            // above 0.
                            GameController2.wantReturn = false;
                            GameController2.wantRetry = false;
                            GameEngine.phase = 14;
                            localGameEngine.showStoryPage();
                            GameEngine.playMusic("/2.mid");
                            if (GameEngine.musicIndex > 0) {
                                try
                                {
                                    MusicPlayer.play();
                                }
                                catch (Exception localException2)
                                {
                                }
                            }
                        }
                        else if (localGameEngine.overwriteWarning == 0)
                        {
                            // The first confirm with a save present only raises the warning, and
                            // paint phase 12 then shows the overwrite text.
                            localGameEngine.overwriteWarning = 1;
                        }
                        else if (localGameEngine.overwriteWarning == 1)
                        {
                            GameController2.wantReturn = false;
                            GameController2.wantRetry = false;
                            GameEngine.phase = 14;
                            localGameEngine.showStoryPage();
                            GameEngine.playMusic("/2.mid");
                            if (GameEngine.musicIndex > 0) {
                                try
                                {
                                    MusicPlayer.play();
                                }
                                catch (Exception localException3)
                                {
                                }
                            }
                            // Cleared so that a later visit to phase 12 starts without the
                            // warning.
                            localGameEngine.overwriteWarning = 0;
                        }
                    }
                    else if ((paramInt == 14) || (paramInt == 0))
                    {
                        // cursorPos has two values and wraps both ways, so 0 up goes to 1 and 1
                        // down goes to 0.
                        localGameEngine.cursorPos = --localGameEngine.cursorPos < 0 ? 1 : localGameEngine.cursorPos;
                    }
                    else if ((paramInt == 15) || (paramInt == 1))
                    {
                        localGameEngine.cursorPos = ++localGameEngine.cursorPos > 1 ? 0 : localGameEngine.cursorPos;
                    }
                    else if (paramInt == 13) {
                        // Back first dismisses the warning, and only a second back leaves for the
                        // menu.
                        if (localGameEngine.overwriteWarning == 1) {
                            localGameEngine.overwriteWarning = 0;
                        } else {
                            GameEngine.phase = 5;
                        }
                    }
                    break;
                case 14:
                    // Only the left soft key skips the story; otherwise paint advances it on its
                    // timers.
                    if (paramInt == World.leftSoftKey)
                    {
                        GameController2.textBox.clear();
                        localGameEngine.controller.enterGame();
                    }
                    break;
                case 17:
                        // Ranking screen: only key 13 acts, returning to the menu and clearing the
                        // text box.
                        if ((paramInt != 12) && (paramInt == 13))
                        {
                            GameEngine.phase = 5;
                            localGameEngine.textBox.clear();
                        }
                    break;
                case 18:
                    if ((paramInt == 0) || (paramInt == 14) || (paramInt == 1) || (paramInt == 15))
                    {
                        // Switches recommendPage between 0 and 1, the two recommendation pages, and
                        // clears the text so that paint lays it out again.
                        localGameEngine.recommendPage = ((localGameEngine.recommendPage + 1) % 2);
                        localGameEngine.textBox.clear();
                    }
                    else if ((paramInt != 12) && (paramInt == 13))
                    {
                        GameEngine.phase = 5;
                        localGameEngine.textBox.clear();
                    }
                    break;
                case 19:
                        // Exit prompt reached from the menu: same keys as phase 11.
                        if (paramInt == 12) {
                            localGameEngine.controller.exitGame();
                        } else if (paramInt == 13) {
                            GameEngine.phase = 5;
                        }
                    break;
                default:
                    break;
                }
        }
        else if ((state == 0) || (state == 1))
        {
            // Pause screen: unless paused is set, a key restores the state kept in counter. It
            // restarts the music at musicIndex × 25 when the volume step is above 0.
            GameEngine2 localGameEngine2 = this.gameCore;
            if (state == 0)
            {
                GameController localGameController2 = localGameEngine2.controller;
                if ((!localGameController2.paused) && (state == 0))
                {
                    state = localGameController2.counter;
                    if (GameEngine.musicIndex > 0)
                    {
                        MusicPlayer.play();
                        MusicPlayer.setVolume(GameEngine.musicIndex * 25);
                    }
                }
            }
        }
    }

    /**
     * Only the game screen receives key releases; the menu reacts to presses alone.
     */
    protected final void keyReleased(int paramInt)
    {
        if (state == 3) {
            this.gameScreen.handleKeyRelease(paramInt);
        }
    }

    /**
     * Held-key repeats also go only to the game screen.
     */
    protected final void keyRepeated(int paramInt)
    {
        if (state == 3) {
            this.gameScreen.handleKeyHold(paramInt);
        }
    }

    /**
     * Per-tick step: in state 3 the game screen updates itself, and in state 1 one transition
     * phase runs per call. Other states do nothing here.
     */
    protected final void update()
    {
        if (state == 3) {
            gameScreen.updateScene();
            return;
        }
        // Equivalent to state != 1.
        if ((state == 0) || (state != 1)) {
            return;
        }

        // Loading transition: stop music, free the old screen, build the new one, then fill the progress bar
        if (transitionPhase == 0)
        {
            // Phase 0 only stops music playing at a non-zero volume step, then moves on.
            transitionPhase = 1;
            try
            {
                if (GameEngine.musicIndex > 0) {
                    MusicPlayer.stop(0);
                }
            }
            catch (MediaException localMediaException1)
            {
                localMediaException1.printStackTrace();
            }
        }
        else if (transitionPhase == 1)
        {
            // Phase 1 frees according to where the transition came from. Leaving the menu releases
            // it. Going from game to menu clears the scene and stops and drops the game screen.
            // Going from game to game only clears the scene and keeps the object for reuse.
            byte k1 = previousState;
            if (k1 == 2)
            {
                if (menuScreen != null)
                {
                    menuScreen.release();
                    menuScreen = null;
                }
            }
            else if (k1 == 3) {
                if (nextState == 2)
                {
                    if (gameScreen != null)
                    {
                        GameController2.clearScene();
                        gameScreen.stopGame();
                        gameScreen = null;
                    }
                }
                else if (nextState == 3)
                {
                    if (gameScreen != null) {
                        GameController2.clearScene();
                    }
                }
            }
            // Collects garbage between freeing the old screen and building the new one, which
            // happen on separate ticks.
            System.gc();
            transitionPhase = 2;
        }
        else if (transitionPhase == 2)
        {
            // Phase 2 builds the target. A fresh menu is built every time. A game screen is
            // created only when none survives, and it is then resumed whether it is new or reused.
            byte k2 = nextState;
            if (k2 == 2)
            {
                menuScreen = new GameEngine();
                menuScreen.initialize(this);
            }
            else if (k2 == 3)
            {
                if (gameScreen == null)
                {
                    gameScreen = new GameController2();
                    gameScreen.attachScene(this);
                }
                gameScreen.resumeGame();
            }
            System.gc();
            transitionPhase = 3;
        }
        else if (transitionPhase == 3)
        {
            // Phase 3 only animates the bar, and with the increment after the branches each call
            // adds 11. Phases 0 to 2 leave progress at 3, so it runs 14, 25 … 91. The ninth call
            // reaches 101, enters phase 4 and is clamped to 100.
            transitionProgress = ((byte)(transitionProgress + 10));
            if (transitionProgress >= 100) {
                transitionPhase = 4;
            }
        }
        else if ((transitionProgress >= 100) && (transitionPhase == 4))
        {
            // Phase 4 hands over: state becomes nextState, so later calls return early unless that
            // state is 1 again.
            state = nextState;
            // returnToMenu() made the menu's tune before the loading, which stops the music: ask
            // again
            if (state == 2 && GameEngine.musicIndex > 0) {
                MusicPlayer.play();
            }
            if (!loaded)
            {
                loaded = true;
            }
        }
        // Runs after every transition step and clamps at 100. Each clamping call also calls
        // GameEngine.stopMusic when the volume step is above 0.
        transitionProgress++;
        if (transitionProgress > 100)
        {
            transitionProgress = 100;
            if (GameEngine.musicIndex > 0) {
                GameEngine.stopMusic();
            }
        }
    }

    /**
     * On each call, lets the game screen run its logic in state 3, then starts any music player
     * whose request slot is set.
     */
    protected final void playPendingMedia()
    {
        if (state == 3) {
            this.gameScreen.updateLogic();
        }
        // Exceptions are swallowed, and the loop stops at the first one, leaving the remaining
        // players until the next call.
        try
        {
            if (MusicPlayer.players == null) {
                return;
            }

            for (int i = 0; i < MusicPlayer.players.length; i++)
            {
                // Player 0 reads channel flags 0 and 1, and every other player reads flags 2 and
                // 3, so players 1 and 2 share them.
                int j = i == 0 ? 0 : 2;

                // A player starts only when its slot 0 holds a request (1) and its channel enable
                // flag is 1. Slot 1 gives the loop count and the next channel flag gives the
                // volume. The request is cleared before the start, so it is consumed once.
                if ((MusicPlayer.getSlot(i, 0) == 1) && (MusicPlayer.channelFlags[(0 + j)] == 1))
                {
                    int k = MusicPlayer.getSlot(i, 1);
                    byte b = MusicPlayer.channelFlags[(1 + j)];
                    MusicPlayer.setSlot(i, 0, 0);

                    // A player already running is left alone, and only its request slot is cleared
                    // above.
                    if(MusicPlayer.players[i].getState() != Player.STARTED)
                    {
                        MusicPlayer.players[i].realize();
                        MusicPlayer.players[i].setLoopCount(k);
                        MusicPlayer.players[i].start();
                        MusicPlayer.setChannelVolume(i, b);
                    }
                }
            }
        }
        catch (Exception localException)
        {
        }
    }

    /**
     * Draws the current state. In state 2 it also advances the menu's timed phases, so menu timing
     * follows the frame rate.
     */
    protected final void paint(GraphicsWrapper gfx)
    {
        if (state == 3)
        {
            this.gameScreen.paintScene(gfx);
        } else if (state == 2) {
            GameEngine localGameEngine = this.menuScreen;
            switch (GameEngine.phase) {
                case 0:
                if (localGameEngine.subState >= 0)
                {
                    localGameEngine.counter = 0;
                    localGameEngine.subState = 0;
                    GameController2.textBox.clear();
                    GameEngine.phase = 1;
                }
                else if (localGameEngine.counter < 45)
                {
                    localGameEngine.counter += 1;
                }
                else if (localGameEngine.subState < 0)
                {
                    localGameEngine.counter = 0;
                    localGameEngine.subState = (byte)(localGameEngine.subState + 1);
                }
                break;
                case 1:
                    gfx.clear(0, 0, 0);
                    gfx.setColorRgb(255, 255, 255);
                    gfx.drawString("版权信息", World.centerX, 10, 17); 
                    // The text is set on every frame with width screenWidth - 30 and height 310,
                    // then drawn from (20, 45).
                    GameController2.textBox.setText(GameController2.texts[28], World.screenWidth - 30, 310, false,0);
                    gfx.setColor(16777215);
                    GameController2.textBox.drawFrom(gfx, 20, 45);
                    localGameEngine.controller.drawSoftKeys(gfx, (byte)0, (byte)5, 0, 0, World.screenWidth, World.screenHeight);
                    break;
                case 2:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, World.screenWidth,World.screenHeight);
                    // Images 0 and 1 are stacked, and the second is centred 5 pixels further down
                    // than the first's height.
                    gfx.drawImage(localGameEngine.images[0], World.centerX, World.centerY, 3);
                    gfx.drawImage(localGameEngine.images[1], World.centerX, World.centerY + localGameEngine.images[0].getHeight() + 5, 3);
                    gfx.setColor(16777215);
                    localGameEngine.controller.drawSoftKeys(gfx, (byte)2, (byte)3, 0, 0, World.screenWidth, World.screenHeight);
                    break;
                case 3:
                    // Splash timing by frame. Frames 0 and 1 show the loader's splash image on its
                    // background colour, and frames 2 to 21 show menu image 20. Frame 22 moves to
                    // phase 2 and drops the splash image reference.
                    if (localGameEngine.splashTimer < 2)
                    {
                        MainCanvas.graphics.setColor(ResourceLoader.bgRed, ResourceLoader.bgGreen, ResourceLoader.bgBlue);
                        MainCanvas.graphics.fillRect(0, 0, World.screenWidth, 640);
                        MainCanvas.graphics.drawImage(ResourceLoader.splashImage, World.centerX, World.centerY + 140, 3);
                    }
                    else if (localGameEngine.splashTimer < 22)
                    {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, World.screenWidth, 640);
                        gfx.drawImage(localGameEngine.images[20], World.centerX, World.centerY + 140, 3);
                    }
                    else
                    {
                        GameEngine.phase = 2;
                        if (ResourceLoader.splashImage != null) {
                            ResourceLoader.splashImage = null;
                        }
                    }
                    localGameEngine.splashTimer += 1;
                    break;
                case 4:
                    gfx.setClip(0, 0, World.screenWidth, World.screenHeight);
                    gfx.setColor(16777215);
                    gfx.drawImage(localGameEngine.images[2], World.centerX, World.centerY, 3);
                    // frameCounter / 2 % 2 alternates images 3 and 4 every two frames: frames 0–1
                    // show image 3 and frames 2–3 show image 4.
                    gfx.drawImage(localGameEngine.images[(3 + localGameEngine.frameCounter / 2 % 2)], World.centerX, World.screenHeight - 30, 17);
                    break;
                case 5:
                    gfx.setClip(0, 0, World.screenWidth, World.screenHeight);
                    gfx.setColor(16777215);
                    gfx.drawImage(localGameEngine.images[2], World.centerX, World.centerY, 3);
                    // Icons sit 25 pixels apart starting from centerX - 90. The selected one is
                    // raised by 15 or 16 pixels, alternating every four frames. Each symbol is
                    // image 6 plus its action id.
                    for (int i = 0; i < localGameEngine.menuOrder.length; i++)
                    {
                        int j = 0;
                        if (localGameEngine.subState == i) {
                            j = 15 + localGameEngine.frameCounter / 4 % 2;
                        }
                        gfx.drawImage(localGameEngine.images[15], World.centerX - 90 + i * 25, World.screenHeight - 90 - j, 0);
                        gfx.drawImage(localGameEngine.images[(6 + localGameEngine.menuOrder[i])], World.centerX - 90 + 5 + i * 25, World.screenHeight - 85 - j, 0);
                    }
                    // Frame 30 of the UI image draws an arrow at each end of the row, each
                    // shifting one pixel every four frames.
                    gfx.drawFrame(localGameEngine.uiData.image, 30, World.centerX - 90 + localGameEngine.frameCounter / 4 % 2 - 10, World.screenHeight - 60, 0);
                    gfx.drawFrame(localGameEngine.uiData.image, 30, World.centerX + 90 - localGameEngine.frameCounter / 4 % 2, World.screenHeight - 60, 0, 2);
                    break;
                case 6:
                    // Panels are laid out for a 240 by 320 area centred on the screen: a
                    // 360-pixel-wide screen gives j = (360 - 240) / 2 = 60.
                    int k = World.screenWidth;
                    int m = World.screenHeight;
                    int j = (k - 240) / 2;
                    int i = (m - 320) / 2;
                    gfx.setColor(30121);
                    gfx.fillRect(0, 0, k, m);
                    localGameEngine.uiData.draw(gfx, 17, null, j, i);
                    gfx.setColor(16777215);
                    // Draws four bar outlines and fills as many bars as musicIndex. Bar m1 starts
                    // 5·m1 pixels higher and is 5·m1 taller, so every bar ends at i + 165.
                    for (int m1 = 0; m1 < 4; m1++) {
                        gfx.drawRect(j + 80 + m1 * 20, i + 135 - m1 * 5, 12, 30 + m1 * 5);
                    }
                    gfx.setColor(16777215);
                    for (int m1 = 0; m1 < GameEngine.musicIndex; m1++) {
                        gfx.fillRect(j + 80 + m1 * 20, i + 135 - m1 * 5, 12, 30 + m1 * 5);
                    }
                    break;
                case 7:
                    m = World.screenWidth;
                    int n = World.screenHeight;
                    j = (m - 240) / 2;
                    i = (n - 320) / 2;
                    gfx.setColor(30121);
                    gfx.fillRect(0, 0, m, n);
                    localGameEngine.uiData.draw(gfx, 19, null, j, i);
                    gfx.setColor(16777215);
                    // Help text fills a 220-wide area whose height is the screen height minus both
                    // vertical margins minus 70. The two strings below are helpData entries picked
                    // by the current page and the page count.
                    GameController2.textBox.setText(GameEngine.helpData[0], 220, n - i * 2 - 70, false,0);
                    GameController2.textBox.drawFrom(gfx, 20 + j, 45 + i);

                    TextLayout.drawString(gfx, GameEngine.helpData[GameController2.textBox.currentPage], World.centerX - 10, World.screenHeight - 10 - i, 3);
                    TextLayout.drawString(gfx, GameEngine.helpData[GameController2.textBox.pageCount], World.centerX + 10, World.screenHeight - 10 - i, 3);
                    break;
                case 8:
                    m = World.screenWidth;
                    n = World.screenHeight;
                    j = (m - 240) / 2;
                    i = (n - 320) / 2;
                    int i1 = 15 + j;
                    gfx.setColor(30121);
                    gfx.fillRect(0, 0, m, n);
                    localGameEngine.uiData.draw(gfx, 20, null, j, i);
                    gfx.setColor(16777215);
                    // The about text is laid out on the first frame after the box is cleared and
                    // drawn only from the next frame on. Its width is screenWidth - 2 × (15 + j).
                    if (localGameEngine.textBox.text == null) {
                        localGameEngine.textBox.setText(ResourceLoader.aboutText, World.screenWidth - (i1 << 1), World.screenHeight - 40 - 70, false,0);
                    } else {
                        localGameEngine.textBox.draw(gfx, i1, 65);
                    }
                    // Page count goes right of centre and the current page left of it.
                    gfx.drawString(String.valueOf(localGameEngine.textBox.pageCount), World.screenWidth / 2 + 15, World.screenHeight - 3 - i, 36);
                    gfx.drawString(String.valueOf(localGameEngine.textBox.currentPage), World.screenWidth / 2 - 15, World.screenHeight - 3 - i, 40);
                    break;
                case 9:
                    gfx.clear(0, 0, 0);
                    gfx.setColorRgb(255, 255, 255);
                    gfx.drawString("更多", World.centerX, 10, 17);
                    localGameEngine.controller.drawSoftKeys(gfx, (byte)0, (byte)1, 0, 0, World.screenWidth, World.screenHeight);
                    break;
                case 10:
                    gfx.clear(0, 0, 0);
                    gfx.setColorRgb(255, 255, 255);
                    // The no-save notice draws its box with image sets 6 and 5 loaded in init.
                    BackgroundDrawer.drawBox(gfx, 8199194, 0, 0, World.screenWidth, World.screenHeight, GameEngine2.imageSets[6], GameEngine2.imageSets[5]);
                    gfx.setColor(16777215);
                    gfx.drawString("无存档", World.centerX, World.centerY - 10, 17);
                    gfx.drawString("请返回菜单开始新游戏", World.centerX, World.centerY + 20, 17);
                    localGameEngine.controller.drawSoftKeys(gfx, (byte)-1, (byte)1, 0, 0, World.screenWidth, World.screenHeight);
                    break;
                case 11:
                    localGameEngine.drawExitPrompt(gfx);
                    break;
                case 12:
                    m = World.screenWidth;
                    n = World.screenHeight;
                    j = (m - 240) / 2;
                    i = (n - 320) / 2;
                    gfx.setColor(30121);
                    gfx.fillRect(0, 0, m, n);
                    // Start choice: the cursor arrows sit 37 pixels apart, at i + 90 for cursor 0
                    // and i + 127 for cursor 1, and wobble one pixel every two frames. With the
                    // warning raised, the overwrite text replaces the panel.
                    if (localGameEngine.overwriteWarning == 0)
                    {
                        localGameEngine.uiData.draw(gfx, 18, null, j, i);
                        gfx.drawFrame(localGameEngine.uiData.image, 30, j + localGameEngine.frameCounter / 2 % 2 + 200, i + 90 + localGameEngine.cursorPos * 37, 0);
                        gfx.drawFrame(localGameEngine.uiData.image, 30, j - localGameEngine.frameCounter / 2 % 2 + 30, i + 90 + localGameEngine.cursorPos * 37, 0, 2);
                    }
                    else
                    {
                        gfx.setColor(30121);
                        gfx.fillRect(0, 0, m, n);
                        gfx.setColor(16777215);
                        gfx.drawString("新建游戏将", m / 2, n / 2 - 15, 17);
                        gfx.drawString("会覆盖进度", m / 2, n / 2 + 15, 17);
                        gfx.drawString("确定", 5, n - 5, 36);
                        gfx.drawString("返回", m - 5, n - 5, 40);
                    }
                    break;
                case 13:
                    break;
                case 14:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, World.screenWidth, World.screenHeight);
                    // Story image 17 + storyPage is drawn at scrollOffset, which slides 8 pixels
                    // per frame toward 0: pages 0 and 2 come from the left, page 1 from the right.
                    gfx.drawImage(localGameEngine.images[(17 + localGameEngine.storyPage)], localGameEngine.scrollOffset, 0, 0);
                    gfx.setColor(16777215);
                    gfx.drawString("跳过", World.screenWidth, World.screenHeight, 40);
                    if ((localGameEngine.storyPage == 0) || (localGameEngine.storyPage == 2))
                    {
                        if (localGameEngine.scrollOffset < 0) {
                            localGameEngine.scrollOffset += 8;
                        } else {
                            localGameEngine.slideDone = true;
                        }
                    }
                    else if (localGameEngine.storyPage == 1) {
                        if (localGameEngine.scrollOffset > 0) {
                            localGameEngine.scrollOffset -= 8;
                        } else {
                            localGameEngine.slideDone = true;
                        }
                    }
                    if (localGameEngine.slideDone)
                    {
                        gfx.setColor(16777215);
                        GameController2.textBox.drawFrom(gfx, 20, World.centerY);
                        // Each page's text stays for 60 frames. The third page then goes on to the
                        // game screen through enterGame.
                        if (localGameEngine.textTimer < 60)
                        {
                            localGameEngine.textTimer += 1;
                        }
                        else if (localGameEngine.storyPage < 2)
                        {
                            localGameEngine.storyPage += 1;
                            localGameEngine.showStoryPage();
                        }
                        else
                        {
                            GameController2.textBox.clear();
                            localGameEngine.controller.enterGame();
                        }
                    }
                    break;
                case 17:
                    localGameEngine.drawRankingScreen(gfx);
                    break;
                case 18:
                    // Recommendations: frames 13 and 12 of the UI image go in the bottom corners.
                    // The picture and the text follow recommendPage, and the text is set on every
                    // frame.
                    BackgroundDrawer.drawBox(gfx, 8199194, 0, 0, World.screenWidth, World.screenHeight, GameEngine2.imageSets[6], GameEngine2.imageSets[5]);
                    gfx.setColor(16776960);
                    gfx.drawString("推荐游戏", World.centerX, 10, 17);
                    gfx.drawFrame(localGameEngine.uiData.image, 13, World.screenWidth - 5, World.screenHeight - 5, 40);
                    gfx.drawFrame(localGameEngine.uiData.image, 12, 5, World.screenHeight - 5, 36);

                    gfx.drawImage(localGameEngine.recommendImages[localGameEngine.recommendPage], (World.screenWidth - 240) / 2, 35, 0);
                    localGameEngine.textBox.setText(localGameEngine.recommendTexts[localGameEngine.recommendPage], World.screenWidth - 30, World.screenHeight - 105 - 30, true, 25);
                    localGameEngine.textBox.draw(gfx, 15, 105);
                    MainCanvas.graphics.setColor(16777215);

                    MainCanvas.graphics.drawString("↑↓", World.screenWidth / 2, World.screenHeight - 2, 33);
                    break;
                case 19:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, World.screenWidth, World.screenHeight);
                    localGameEngine.drawExitPrompt(gfx);
                    break;
                default:
                    break;
            }
            // Advances once per menu frame and drives every blink and wobble above.
            localGameEngine.frameCounter += 1;
            // Runs after the menu drawing, so a blackout covers it.
            drawOverlay(gfx);
            
        } else if (state == 0) {
            gfx.clear(0, 0, 0);
            gfx.setColor(16777215);
            gfx.drawString("暂停", World.centerX, World.centerY, 17);
            gfx.drawString("触摸任意键恢复", World.centerX, World.centerY + 35, 17);
        } else if (state == 1) {
            // Nothing is drawn during the first transition, before loaded is set.
            if (loaded)
            {
                this.gameCore.drawLoading(gfx, this.transitionProgress, 100);
            }
        } else if (state == 4) {
            drawOverlay(gfx);
        }
        // Drawn at y 360 with a clip that starts at screenHeight, so only the part below the game
        // area appears. It is skipped while the menu phase is 3 and when its load failed.
        if ((GameEngine.phase != 3) && (this.keyboardImage != null)) {
            gfx.setClip(0, World.screenHeight, World.screenWidth, World.screenHeight);
            gfx.drawImage(this.keyboardImage, 0, 360, 0);
        }
    }

    /**
     * Acts only from the menu; the switch itself happens later, through update.
     */
    public final void enterGame()
    {
        if (state == 2) {
            switchState((byte) 3);
        }
    }

    /**
     * Acts only from the game. The menu tune is requested here, before the transition frees the
     * game screen.
     */
    public final void returnToMenu()
    {
        if (state == 3)
        {
            switchState((byte) 2);
            GameEngine.playMusic("/1.mid");
        }
    }

    /**
     * Only clears the host's running flag; nothing is released here.
     */
    public final void exitGame()
    {
        this.host.running = false;
    }

    /**
     * Records where the transition starts and where it goes, resets its phase and progress, and
     * enters state 1. Calling it mid-transition records 1 as the previous state, so phase 1 then
     * frees nothing.
     */
    void switchState(byte newState)
    {
        this.previousState = state;
        this.nextState = newState;
        this.transitionPhase = 0;
        this.transitionProgress = 0;
        state = 1;
    }

    /**
     * A label of -1 hides that soft key, as phase 10 does for its first one.
     */
    public final void drawSoftKeys(GraphicsWrapper g, byte firstLabel, byte secondLabel, int x, int y, int width, int height)
    {
        g.setClip(0, 0, width, height);
        if (firstLabel != -1) {
            drawSoftKey(g, firstLabel, true, 0, 0, width, height);
        }
        if (secondLabel != -1) {
            drawSoftKey(g, secondLabel, false, 0, 0, width, height);
        }
    }

    /**
     * firstOnLeft sets the sides: when it is set, the first label goes to the left and the second
     * to the right, and when it is clear this is reversed.
     */
    private void drawSoftKey(GraphicsWrapper g, byte label, boolean first, int x, int y, int width, int height)
    {
        if (firstOnLeft)
        {
            if (!first)
            {
                GameEngine2.drawRightLabel(g, label);
                return;
            }
        }
        else if (first)
        {
            GameEngine2.drawRightLabel(g, label);
            return;
        }
        GameEngine2.drawLeftLabel(g, label);
    }

    /**
     * pendingAction steps a blackout. 1 fills the screen black, moves to 2 and starts the
     * blackout. 2 keeps filling the screen black on each call. 0 ends the blackout and returns to
     * -1, which draws nothing.
     */
    private void drawOverlay(GraphicsWrapper g)
    {
        switch (pendingAction) {
            case 0:
                pendingAction = -1;
                GameEngine2.endBlackout();
                break;
            case 1:
                g.fillScreen(0);
                pendingAction = 2;
                GameEngine2.startBlackout();
                break;
            case 2:
                g.fillScreen(0);
        }
    }
}
