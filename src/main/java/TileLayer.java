import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The tile map of a scene and the camera over it (World.tiles). SceneMap.enter loads the map the
 * scene file names; GameController2.updateScene moves the camera and paintScene draws the map.
 *
 * Map file /sc/&lt;name&gt;.map (numbers little endian):
 * <pre>
 * u8   header length n, then n header bytes:
 *        [0]  0: the tiles are drawn straight to the screen every frame;
 *             1: they are kept in a wrapping buffer image, and only the strip that scrolls
 *                into view is drawn into it (tile layer 0 only)
 *        [1], [2]  map width and height in tiles
 *        [7], [8]  tile columns and rows drawn to cover the view (24 for 360 pixels)
 *        [9]  number of background entries
 *        [10] number of tile layers
 *        [11] number of image layers; positions holds their x at [layer] and y at [layer + n]
 *        others 0
 * [9] x 4 bytes  background entries, drawn in order by paintScene: byte 0 flags (high nibble,
 *        48 hides) and scroll mode (low nibble), bytes 1 and 2 the x and y scroll factors, byte 3
 *        the kind (16 tile layer, 32 image layer) in the high nibble and the layer number in the
 *        low nibble
 * str  tile set: /da/&lt;name&gt;.dat, whose frame t is the picture of tile t
 * [10] x (w * h) u8  tile numbers of each tile layer, row by row; 255 draws nothing
 * w * h u8  collision values (setCell): 0 walkable, any other value blocks
 * if [11] &gt; 0: str image set whose frame L is image layer L, then [11] x 4 i16: the layer's
 *        x, y (added to its scroll position) and width, height (layerRects)
 * </pre>
 *
 * dims[axis] (axis 0 = x, 1 = y), in pixels unless noted:
 * <pre>
 * [0]  screen offset of the map area: a map smaller than the view is centred in it, else 0
 * [1]  view size (setViewport)
 * [2]  map size
 * [3]  camera: the map pixel at the top left of the view, 0 .. [2] - [1]
 * [4]  buffer mode: buffer pixel of the camera, saved with the strip to redraw
 * [5]  buffer mode: tile column (row) of the strip to redraw
 * [6]  screen position of the view (setViewport; a shake moves it)
 * [7]  first tile column (row) in view
 * [8]  tile columns (rows) drawn to cover the view, header [7] ([8])
 * [9]  map size in tiles
 * [10] buffer mode: buffer size
 * [11] buffer mode: buffer pixel of the camera, where the wrapping buffer is cut
 * [12] buffer mode: 1 while the strip [5] waits to be drawn into the buffer
 * [13] the camera step of this frame
 * </pre>
 * A map pixel p is drawn at screen p - [3] + [0] + [6] (toPixelX/Y).
 *
 * Camera cell rows, each {x, y}: 0 lowest and 1 highest camera position (set by load), 2 largest
 * step per frame, 3 the screen point a followed actor is kept at, 4 size (unused here), 5 the
 * target of a move (moveMode 1), 6 layer and index of the followed actor (moveMode 2, set by
 * sync).
 */
public final class TileLayer {
	static short[][] dims = new short[2][14];
	/** A tile is 1 << shift pixels: 16. */
	static int shiftX = 4;
	static int shiftY = 4;

	short[][] cell = new short[7][2];
	/** 0 still, 1 towards cell row 5, 2 following the actor of cell row 6. */
	int moveMode;
	int shakeMode;
	int shakeTimer;
	int shakeDuration;
	int shakeX;
	int shakeY;
	byte shakeDampX;
	byte shakeDampY;
	/** The view as it is without a shake: size and screen position. */
	int clipW;
	int clipH;
	int offsetX;
	int offsetY;
	byte lastOffX;
	byte lastOffY;
	byte[] header;
	byte[] entries;
	/** Buffer mode: the wrapping buffer that paintScene draws (the same image as buffer). */
	Image image;
	Image buffer;
	ImageSet overlay;
	short[] layerRects;
	short[] positions;
	boolean flipped;
	/** Tile pictures, the tile numbers of each tile layer and the collision values. */
	private ImageSet tileSet;
	private byte[][] tileMap;
	private byte[] collision;
	private int columns;
	private int rows;

	public TileLayer() {
	}

	/** Sets the view: screen position x, y and size w, h. */
	static void setViewport(int x, int y, int w, int h) {
		dims[0][6] = (short) x;
		dims[1][6] = (short) y;
		dims[0][1] = (short) w;
		dims[1][1] = (short) h;
	}

	/**
	 * Buffer mode: moves the camera along one axis by this frame's step and, when a new tile
	 * column (row) comes into view, marks it in [5] to be drawn into the buffer. A step is at most
	 * one tile, so at most one strip per axis is new.
	 */
	static void scroll(byte axis) {
		short[] d = dims[axis];
		int shift = axis == 0 ? shiftX : shiftY;
		int first = d[7];
		d[3] = (short) (d[3] + d[13]);
		d[7] = (short) (d[3] >> shift);
		d[11] = (short) (d[3] % d[10]);
		if (d[7] != first) {
			d[5] = (short) (d[7] > first ? d[7] + d[8] - 1 : d[7]);
			d[4] = d[11];
			d[12] = 1;
		}
	}

	static int toPixelX(int x) {
		return x - dims[0][3] + dims[0][0] + dims[0][6];
	}

	static int toPixelY(int y) {
		return y - dims[1][3] + dims[1][0] + dims[1][6];
	}

	/** Reads /sc/name.map (see the class comment) and fits the camera bounds to the map. */
	void load(String name) throws IOException {
		release();
		if (shakeMode != 0) {
			stopShake();
		}
		DataReader r = new DataReader();
		r.open(new StringBuffer("/sc/").append(name).append(".map").toString());
		header = new byte[r.readCompactShort()];
		r.readBytes(header, 0, header.length);
		entries = new byte[header[9] << 2];
		r.readBytes(entries, 0, entries.length);
		tileSet = ImageSet.load(r.readString() + ".dat");
		columns = header[1] & 0xFF;
		rows = header[2] & 0xFF;
		tileMap = new byte[header[10]][columns * rows];
		for (int i = 0; i < tileMap.length; i++) {
			r.readBytes(tileMap[i], 0, tileMap[i].length);
		}
		collision = new byte[columns * rows];
		r.readBytes(collision, 0, collision.length);
		if (header[11] > 0) {
			overlay = ImageSet.load(r.readString() + ".dat");
			layerRects = new short[header[11] << 2];
			for (int i = 0; i < layerRects.length; i++) {
				layerRects[i] = r.readShort();
			}
			positions = new short[header[11] << 1];
		}
		r.close();
		offsetX = dims[0][6];
		offsetY = dims[1][6];
		clipW = dims[0][1];
		clipH = dims[1][1];
		fit(0, columns, header[7] & 0xFF);
		fit(1, rows, header[8] & 0xFF);
		if (header[0] != 0) {
			buffer = Image.createImage(dims[0][10], dims[1][10]);
			image = buffer;
		}
	}

	/** Map size, centring offset, camera bounds and buffer size of one axis. */
	private void fit(int axis, int tiles, int drawn) {
		short[] d = dims[axis];
		int shift = axis == 0 ? shiftX : shiftY;
		d[9] = (short) tiles;
		d[2] = (short) (tiles << shift);
		d[0] = (short) (d[1] > d[2] ? (d[1] - d[2]) >> 1 : 0);
		d[8] = (short) drawn;
		// One tile more than is drawn, so a new strip never lands on a column still in view.
		d[10] = (short) ((drawn + 1) << shift);
		d[3] = 0;
		d[12] = 0;
		d[13] = 0;
		cell[0][axis] = 0;
		cell[1][axis] = (short) (d[2] > d[1] ? d[2] - d[1] : 0);
	}

	/** Puts the camera at x, y (kept inside the map) and, in buffer mode, redraws the buffer. */
	void setPosition(int x, int y) {
		dims[0][3] = (short) Math.max(cell[0][0], Math.min(cell[1][0], x));
		dims[1][3] = (short) Math.max(cell[0][1], Math.min(cell[1][1], y));
		dims[0][13] = 0;
		dims[1][13] = 0;
		tick();
		if (header[0] != 0) {
			for (int axis = 0; axis < 2; axis++) {
				dims[axis][11] = (short) (dims[axis][3] % dims[axis][10]);
				dims[axis][12] = 0;
			}
			drawRegion(buffer, 0, dims[0][11], dims[1][11], dims[0][7], dims[1][7], dims[0][8],
					dims[1][8], 0, 0, dims[0][10], dims[1][10], true);
		}
	}

	void release() {
		header = null;
		entries = null;
		if (tileSet != null) {
			tileSet.unload();
			tileSet = null;
		}
		if (overlay != null) {
			overlay.unload();
			overlay = null;
		}
		tileMap = null;
		collision = null;
		image = null;
		buffer = null;
		layerRects = null;
		positions = null;
	}

	/** Ends a shake: the view goes back to where it was. */
	void stopShake() {
		shakeMode = 0;
		shakeTimer = 0;
		shakeX = 0;
		shakeY = 0;
		lastOffX = 0;
		lastOffY = 0;
		setViewport(offsetX, offsetY, clipW, clipH);
	}

	/** True once a move has no step left: the target is reached, or a map edge stops it. */
	boolean isDone() {
		return dims[0][13] == 0 && dims[1][13] == 0;
	}

	/** Direct drawing: the first tile column and row in view follow the camera. */
	void tick() {
		dims[0][7] = (short) (dims[0][3] >> shiftX);
		dims[1][7] = (short) (dims[1][3] >> shiftY);
	}

	/** The step that would bring the followed point target to its screen point (cell row 3). */
	void setSpeed(int axis, int target) {
		dims[axis][13] = (short) (focus(axis, target) - dims[axis][3]);
	}

	/** The camera position that shows map point target at the screen point of cell row 3. */
	private int focus(int axis, int target) {
		return target + dims[axis][0] + (axis == 0 ? offsetX : offsetY) - cell[3][axis];
	}

	/** Follows the actor from now on (moveMode 2), with the camera put on it at once. */
	void follow(int layer, int index) {
		cell[6][0] = (short) layer;
		cell[6][1] = (short) index;
		moveMode = 2;
		setPosition(focus(0, World.scene.getX(layer, index)), focus(1, World.scene.getY(layer, index)));
	}

	/** Sets the collision value of tile x, y: 0 walkable, other values block. */
	void setCell(int x, int y, byte value) {
		if (x >= 0 && x < columns && y >= 0 && y < rows) {
			collision[y * columns + x] = value;
		}
	}

	/** True when the map rectangle x, y, w, h leaves the map or touches a blocking tile. */
	boolean isBlocked(int x, int y, int w, int h) {
		if (x < 0 || y < 0 || x + w > dims[0][2] || y + h > dims[1][2]) {
			return true;
		}
		for (int ty = y >> shiftY; ty <= (y + h - 1) >> shiftY; ty++) {
			for (int tx = x >> shiftX; tx <= (x + w - 1) >> shiftX; tx++) {
				if (collision[ty * columns + tx] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	/** Draws image layer `layer` (overlay frame `layer`) at x, y plus its rectangle's corner. */
	void drawLayerImage(GraphicsWrapper g, int layer, int x, int y) {
		drawImageLayer(g, layer, x + layerRects[layer << 2], y + layerRects[(layer << 2) + 1], 0);
	}

	/** As drawLayerImage, mirrored: flipX left to right, flipY top to bottom. pos[0] + pos[1] is the corner. */
	void drawLayerImageFlipped(GraphicsWrapper g, int layer, int[][] pos, byte flipX, byte flipY) {
		int transform = flipX != 0 ? (flipY != 0 ? 3 : 2) : (flipY != 0 ? 1 : 0);
		drawImageLayer(g, layer, pos[0][0] + pos[1][0], pos[0][1] + pos[1][1], transform);
	}

	private void drawImageLayer(GraphicsWrapper g, int layer, int x, int y, int transform) {
		g.drawFrame(overlay, layer, x + dims[0][6] + dims[0][0], y + dims[1][6] + dims[1][0], 0, transform);
	}

	/**
	 * Buffer mode: draws cols x rows tiles of tile layer `layer`, from tile col, row, into buf.
	 * The camera's map pixel goes to buffer pixel x + areaX, y + areaY; a tile lands relative to
	 * it, wrapped inside the areaW x areaH buffer when wrap is set (a tile cut by the buffer edge
	 * is drawn on both sides). The cells are cleared to black first.
	 */
	void drawRegion(Image buf, int layer, int x, int y, int col, int row, int cols, int rows, int areaX, int areaY, int areaW, int areaH, boolean wrap) {
		drawBlock(buf.getGraphics(), layer, x + areaX, y + areaY, col, row, cols, rows, areaW, areaH, wrap);
	}

	/**
	 * Direct drawing: draws cols x rows tiles of tile layer `layer`, from tile col, row, to the
	 * screen. The camera's map pixel is at screen x + areaX, y + areaY; the caller's clip keeps
	 * the tiles inside the areaW x areaH view.
	 */
	void drawTiles(GraphicsWrapper g, int layer, int x, int y, int col, int row, int cols, int rows, int areaX, int areaY, int areaW, int areaH, boolean wrap) {
		drawBlock(g.graphics, layer, x + areaX, y + areaY, col, row, cols, rows, areaW, areaH, wrap);
	}

	private void drawBlock(Graphics g, int layer, int baseX, int baseY, int col, int row, int cols, int rows, int areaW, int areaH, boolean wrap) {
		int size = 1 << shiftX;
		int sizeY = 1 << shiftY;
		for (int ty = row; ty < row + rows && ty < this.rows; ty++) {
			for (int tx = col; tx < col + cols && tx < columns; tx++) {
				int px = baseX + (tx << shiftX) - dims[0][3];
				int py = baseY + (ty << shiftY) - dims[1][3];
				int tile = tileMap[layer][ty * columns + tx] & 0xFF;
				if (!wrap) {
					if (tile != 255) {
						g.drawImage(tileSet.images[tile], px, py, Graphics.TOP | Graphics.LEFT);
					}
					continue;
				}
				px = (px % areaW + areaW) % areaW;
				py = (py % areaH + areaH) % areaH;
				// A tile cut by the right (bottom) edge is drawn again one buffer size to the left (up).
				for (int sx = px; sx + size > 0; sx -= areaW) {
					for (int sy = py; sy + sizeY > 0; sy -= areaH) {
						g.setColor(0);
						g.fillRect(sx, sy, size, sizeY);
						if (tile != 255) {
							g.drawImage(tileSet.images[tile], sx, sy, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
	}
}
