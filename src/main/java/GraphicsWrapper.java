import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps the canvas Graphics for one frame: colours, rectangles, strings, ImageSet frames with
 * anchors and transforms, image regions and the clip. begin() must run before each frame.
 */
public final class GraphicsWrapper {
	Graphics graphics;
	private int width;
	private int height;
	private int background;

	public GraphicsWrapper() {
	}

	/**
	 * Moves a position by the anchor: the centre flag takes off half the size, the far-edge flag
	 * the whole size. TextLayout passes 1 and 8 for x, 2 and 32 for y.
	 */
	public static int alignToAnchor(int pos, int size, int anchor, int centerFlag, int farFlag) {
		if ((anchor & centerFlag) != 0) {
			return pos - size / 2;
		}
		if ((anchor & farFlag) != 0) {
			return pos - size;
		}
		return pos;
	}

	public final void begin(Graphics g, int w, int h) {
		graphics = g;
		width = w;
		height = h;
		resetClip();
	}

	public final void applySettings(GameSettings settings) {
		if (settings != null && settings.font != null) {
			graphics.setFont(settings.font);
		}
	}

	public final void setColor(int rgb) {
		graphics.setColor(rgb);
	}

	public final void setColor(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public final void setColorRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public final void setColorRGB(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	/** Kept for the play screen, which sets it before each frame. */
	public final void setBackground(int r, int g, int b) {
		background = (r << 16) | (g << 8) | b;
	}

	public final void fillScreen(int rgb) {
		graphics.setColor(rgb);
		graphics.fillRect(0, 0, width, height);
	}

	public final void fillScreen(int r, int g, int b) {
		fillScreen((r << 16) | (g << 8) | b);
	}

	public final void clear(int r, int g, int b) {
		resetClip();
		fillScreen(r, g, b);
	}

	/** MIDP text has no vertical centre anchor, so a centred string is moved up by half a line. */
	public final void drawString(String s, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= graphics.getFont().getHeight() / 2;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		graphics.drawString(s, x, y, anchor);
	}

	public final void drawImage(ImageSet img, int x, int y, int anchor) {
		drawFrame(img, 0, x, y, anchor);
	}

	public final void drawRect(int x, int y, int w, int h) {
		graphics.drawRect(x, y, w, h);
	}

	public final void fillRect(int x, int y, int w, int h) {
		graphics.fillRect(x, y, w, h);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public final void resetClip() {
		graphics.setClip(0, 0, width, height);
	}

	public final void drawFrame(ImageSet sheet, int frame, int x, int y, int anchor) {
		drawFrame(sheet, frame, x, y, anchor, 0);
	}

	/** transform is a javax.microedition.lcdui.game.Sprite transform, 2 being the mirror. */
	public final void drawFrame(ImageSet sheet, int frame, int x, int y, int anchor, int transform) {
		Image img = sheet.images[frame];
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/** Draws part (sx, sy, w, h) of one frame; the part is cut to the frame's size. */
	public final void drawFrameRegion(ImageSet sheet, int frame, int x, int y, int anchor, int transform, int sx, int sy, int w, int h) {
		Image img = sheet.images[frame];
		drawRegion(img, sx, sy, Math.min(w, img.getWidth() - sx), Math.min(h, img.getHeight() - sy), transform, x, y, anchor);
	}

	public final void drawRegion(Image img, int x, int y, int anchor, int sx, int sy, int w, int h) {
		drawRegion(img, sx, sy, w, h, 0, x, y, anchor);
	}

	private void drawRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		if (w > 0 && h > 0) {
			graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}
}
