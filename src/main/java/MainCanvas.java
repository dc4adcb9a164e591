/*
 * Runs the game on a MIDP full-screen canvas. run() builds the renderer, the font settings and the
 * GameController, then loops, taking at least 55 ms per frame. Each frame it hands buffered key
 * events to the controller, updates it, repaints and plays pending media. When running turns false
 * it releases the controller and destroys the MIDlet. Key and pointer callbacks only record codes,
 * which the loop picks up on its own thread, and touches inside the button rectangles become key
 * presses. paint draws a splash before the loop starts and the scene afterward. paint, hideNotify
 * and showNotify pause play by moving GameController.state into the controller's counter.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MainCanvas extends Canvas implements Runnable
{
    Thread thread = null;
    boolean running = false;

    public MainMid midlet;
    private GameController scene = null;

    static Graphics graphics;
    private static GraphicsWrapper renderer;
    static GameSettings fontHolder;

    /**
     * 125 is the no-key value: keyDownCode and keyUpCode each hold one pending press or release
     * until run() delivers it, and keyCode holds the key currently down for repeat handling.
     */
    int keyCode = 125;
    int keyDownCode = 125;
    int keyUpCode = 125;

    /**
     * Touch buttons as x, y, width and height; pointerPressed compares them against the touch
     * point with 360 taken off y.
     */
    private int[][] buttonRects = {
        {54, 99, 54, 48},
        {54, 201, 54, 48},
        {6, 147, 49, 54},
        {107, 147, 45, 54},
        {59, 152, 44, 44},
        {155, 89, 62, 41},
        {223, 89, 62, 41},
        {291, 89, 62, 41},
        {155, 132, 62, 41},
        {223, 132, 62, 41},
        {291, 132, 62, 41},
        {155, 175, 62, 41},
        {223, 175, 62, 41},
        {291, 175, 62, 41},
        {155, 218, 62, 41},
        {223, 218, 62, 41},
        {291, 218, 62, 41},
        {7, 21, 122, 42},
        {231, 21, 122, 42}
    };
    /**
     * Each entry is the key code sent for the rectangle at the same index in buttonRects, so both
     * arrays must keep the same length and order.
     */
    private int[] buttonKeys = {50, 56, 52, 54, 53, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35, -6, -7};
    private int pressedKey = 0;
    private long lastFrameTime;
    private long frameStartTime;
    /**
     * Minimum frame length in milliseconds; run() yields until it has passed.
     */
    private int frameDelay = 55;
    private int frameCount;

    public MainCanvas(MainMid midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        ResourceLoader.splashImage = ResourceLoader.loadData("/sms.dat");
    }

    protected final void keyPressed(int code)
    {
        // Only records the press; run() forwards it to the scene on the game thread.
        this.keyDownCode = World.translateKey(code);
        this.keyCode = this.keyDownCode;
    }

    protected final void keyReleased(int code)
    {
        this.keyUpCode = World.translateKey(code);
        this.keyCode = 125;
    }

    private static int absValue(int value)
    {
        return (value >= 0)? value : -value;
    }

    protected final void pointerPressed(int x, int y)
    {
        int buttonIndex = -1;
        // A point hits a rectangle when its distance from the centre is below half the size,
        // rounded up, on both axes. For {54, 99, 54, 48} the centre is (81, 123) with half sizes
        // 27 and 24, so x from 55 to 107 and y from 460 to 506 hit. The first matching rectangle
        // wins.
        for (int i = 0; i < this.buttonRects.length; i++) {
            int rectX = this.buttonRects[i][0];
            int rectY = this.buttonRects[i][1];
            int rectW = this.buttonRects[i][2];
            int rectH = this.buttonRects[i][3];
            // 按键区域位于屏幕下方 360 像素处
            boolean inside = absValue(rectX + (rectW >> 1) - x)
                < absValue((rectW + 1) >> 1)
                && absValue((rectY + (rectH >> 1)) - (y - 360))
                < absValue((rectH + 1) >> 1);
            if (inside) {
                buttonIndex = i;
                this.pressedKey = this.buttonKeys[buttonIndex];
                break;
            }
        }
        // A touch outside every rectangle sends nothing and pressedKey keeps its previous value,
        // which pointerReleased still releases.
        if (buttonIndex != -1) {
            keyPressed(this.pressedKey);
        }
    }

    protected final void pointerReleased(int x, int y)
    {
        keyReleased(this.pressedKey);
    }

    protected final void paint(Graphics g)
    {
        graphics = g;
        if (this.running)
        {
            // The resize is applied once per change, because the flag is cleared right after.
            if (World.sizeChanged)
            {
                World.resize(360, 360);
                World.sizeChanged = false;
            }
            renderer.begin(graphics, World.screenWidth, World.screenHeight);
            renderer.applySettings(fontHolder);
            this.scene.paint(renderer);
            renderer.setColorRgb(0, 0, 255);
            renderer.setColorRgb(255, 255, 255);
            // In landscape the scene just drawn is covered with black and two centred lines of
            // text: anchor 33 is bottom-centre and 17 is top-centre, around y 180.
            if (getWidth() > getHeight())
            {
                graphics.setClip(0, 0, 640, 360);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 640, 360);
                graphics.setColor(16777215);
                graphics.drawString("仅支持竖屏游戏", 320, 180, 33);
                graphics.drawString("请切屏继续游戏", 320, 183, 17);
                // The first landscape frame during play mutes music if any is on, moves the state
                // into counter and sets it to 0; later frames see state 0 and skip this.
                if (GameController.state != 0)
                {
                    if (GameEngine.musicIndex != 0) {
                        MusicPlayer.setVolume(0);
                    }
                    this.scene.counter = GameController.state;
                    GameController.state = 0;
                    return;
                }
            }
        }
        else
        {
            g.setColor(0);
            g.fillRect(0, 0, 640, 640);
            // Before the loop runs, the splash from the constructor is drawn centred (anchor 3) on
            // the background colour read by loadData; with no splash the screen stays black.
            if (ResourceLoader.splashImage != null)
            {
                graphics.setColor(ResourceLoader.bgRed, ResourceLoader.bgGreen, ResourceLoader.bgBlue);
                graphics.fillRect(0, 0, 640, 640);
                graphics.drawImage(ResourceLoader.splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
        }
    }

    public final void run()
    {
        System.out.print("启动剩余内存："+Runtime.getRuntime().freeMemory());
        renderer = new GraphicsWrapper();
        fontHolder = new GameSettings(Font.getFont(0, 0, 8));
        fontHolder.enabled = true;
        fontHolder.setMetrics((byte)16, (byte)12, (byte)8, (byte)20);
        this.scene = new GameController();
        this.scene.init(this);

        renderer = new GraphicsWrapper();
        this.running = true;
        this.lastFrameTime = System.currentTimeMillis();
        while (this.running)
        {
            this.frameStartTime = System.currentTimeMillis();
            if (this.scene != null)
            {
                // When no new press is pending, the held key (125 once released) goes to
                // keyRepeated each frame.
                if (this.keyDownCode == 125) {
                    this.scene.keyRepeated(this.keyCode);
                }
                // Press is delivered before release so a quick tap within one frame still arrives
                // as press then release.
                if (this.keyDownCode != 125)
                {
                    this.scene.keyPressed(this.keyDownCode);
                    this.keyDownCode = 125;
                }
                if (this.keyUpCode != 125)
                {
                    this.scene.keyReleased(this.keyUpCode);
                    this.keyUpCode = 125;
                }
            }
            this.scene.update();
            repaint();
            serviceRepaints();
            this.scene.playPendingMedia();
            // Busy-waits with yield so each frame lasts at least frameDelay ms; work that takes
            // longer simply overruns.
            while (System.currentTimeMillis() - this.frameStartTime < this.frameDelay) {
                Thread.yield();
            }
            // frameCount counts frames and restarts about once a second.
            if (System.currentTimeMillis() - this.lastFrameTime >= 1000L)
            {
                this.frameCount = 0;
                this.lastFrameTime = System.currentTimeMillis();
            }
            else
            {
                this.frameCount += 1;
            }
        }
        this.scene.release();
        this.scene = null;
        System.out.print("退出剩余内存："+Runtime.getRuntime().freeMemory());
        try
        {
            this.midlet.destroyApp(true);
        }
        catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    protected final void hideNotify()
    {
        if (!this.running) {
            return;
        }
        GameController GameController = this.scene;
        // Only states 1 to 3 pause: music is muted, state 3 also sets the player sprite's state to
        // 0, and the controller is flagged paused. On screens 8 and 9, or while resultState is 5,
        // the state is left as it is; otherwise it moves into counter and becomes 0.
        switch (GameController.state) {
            case 0:
            break;
            case 1:
            case 2:
            case 3:
            try
            {
                MusicPlayer.setVolume(0);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            if (GameController.state == 3) {
                World.scene.setState(World.playerLayer, World.playerIndex, (byte)0);
            }
            GameController.paused = true;
            if ((GameController2.screenState == 8) || (GameController2.screenState == 9) || (GameState.resultState == 5)) {
                return;
            }
            this.scene.counter = GameController.state;
            GameController.state = 0;
        }
    }

    protected final void showNotify()
    {
        if (!this.running) {
            return;
        }
        GameController GameController = this.scene;
        if (GameController.paused) {
            GameController.paused = false;
        }
        // paused is cleared every time, but the volume (musicIndex × 25) is restored only on
        // screen 8 with modeMarker 0; the saved state stays in counter.
        if ((GameController2.screenState == 8) && (GameController2.modeMarker == 0)) {
            try
            {
                MusicPlayer.setVolume(GameEngine.musicIndex * 25);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
