import javax.microedition.lcdui.Image;

/**
 * The tile map of a scene and the camera over it (World.tiles). STUB: signatures only.
 */
public final class TileLayer {
	static short[][] dims = new short[2][14];
	static int shiftX = 4;
	static int shiftY = 4;

	short[][] cell = new short[7][2];
	int moveMode;
	int shakeMode;
	int shakeTimer;
	int shakeDuration;
	int shakeX;
	int shakeY;
	byte shakeDampX;
	byte shakeDampY;
	int clipW;
	int clipH;
	int offsetX;
	int offsetY;
	byte lastOffX;
	byte lastOffY;
	byte[] header;
	byte[] entries;
	Image image;
	Image buffer;
	ImageSet overlay;
	short[] layerRects;
	short[] positions;
	boolean flipped;

	static void setViewport(int x, int y, int w, int h) {}
	static void scroll(byte axis) {}
	static int toPixelX(int x) { return x; }
	static int toPixelY(int y) { return y; }
	void load(String name) throws java.io.IOException {}
	void setPosition(int x, int y) {}
	void release() {}
	void stopShake() {}
	boolean isDone() { return true; }
	void tick() {}
	void setSpeed(int axis, int target) {}
	void sync(int layer, int index) {}
	void setCell(int x, int y, byte value) {}
	void drawSprite(GraphicsWrapper g, int layer, int x, int y) {}
	void drawSpriteFlip(GraphicsWrapper g, int layer, int[][] pos, byte flipX, byte flipY) {}
	void drawRegion(Image buf, int layer, int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, boolean z) {}
	void drawTiles(GraphicsWrapper g, int layer, int a, int b, int c, int d, int e, int f, int h, int i, int j, int k, boolean z) {}
}
