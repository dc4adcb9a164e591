/**
 * Box and gradient backgrounds for the menus and prompts, digit strips, and the hit particles of
 * the play screen. A particle i is live while xs[i] is not 0; kinds[i] picks its picture set (0 the
 * tx pictures, 5 the r pictures of images) and it moves by speedX/speedY each frame.
 */
public final class BackgroundDrawer {
	static int[] xs;
	static int[] ys;
	static int[] speedX;
	static int[] speedY;
	static int[] sizes;
	static int[] kinds;
	static ImageSet[] images;
	private static int cursor;

	/** A box in colour with the corner picture a at each corner and the edge picture b along the top and bottom. */
	static void drawBox(GraphicsWrapper g, int color, int x, int y, int w, int h, ImageSet a, ImageSet b) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		int step = b.getWidth();
		for (int px = x; px < x + w; px += step) {
			g.drawImage(b, px, y, 20);
			g.drawImage(b, px, y + h, 36);
		}
		g.drawImage(a, x, y, 20);
		g.drawFrame(a, 0, x + w, y, 24, 2);
		g.drawFrame(a, 0, x, y + h, 36, 1);
		g.drawFrame(a, 0, x + w, y + h, 40, 3);
	}

	static void draw(GraphicsWrapper g, int color, int x, int y, int w, int h, ImageSet a, ImageSet b) {
		drawBox(g, color, x, y, w, h, a, b);
	}

	/** Like drawBox, with the colour darkening from the top down to a third of it. */
	static void drawGradient(GraphicsWrapper g, int color, int x, int y, int w, int h, ImageSet a, ImageSet b) {
		drawBox(g, color, x, y, w, h, a, b);
		int r = color >> 16 & 255;
		int gr = color >> 8 & 255;
		int bl = color & 255;
		for (int i = 0; i < h; i += 4) {
			int k = 3 * h - 2 * i;
			g.setColor(r * k / (3 * h), gr * k / (3 * h), bl * k / (3 * h));
			g.fillRect(x, y + i, w, Math.min(4, h - i));
		}
	}

	/**
	 * Draws value with one frame per digit (frame d of the strip shows digit d), digitWidth apart
	 * from x on. pad keeps all digits places, with leading zeros.
	 */
	static void drawNumber(GraphicsWrapper g, ImageSet digits, int value, int x, int y, int places, int digitWidth, boolean pad) {
		if (value < 0) {
			value = 0;
		}
		String s = String.valueOf(value);
		while (pad && s.length() < places) {
			s = "0" + s;
		}
		if (s.length() > places) {
			s = s.substring(s.length() - places);
		}
		for (int i = 0; i < s.length(); i++) {
			g.drawFrame(digits, s.charAt(i) - '0', x + i * digitWidth, y, 0);
		}
	}

	/** Starts count particles at (x, y) with picture set kind (0 or 5) and sizes 0 to 4. */
	static void spawn(int x, int y, int count, int kind) {
		for (int i = 0; i < count; i++) {
			xs[cursor] = x == 0 ? 1 : x;
			ys[cursor] = y;
			speedX[cursor] = MathUtil.randomRange(-8, 9);
			speedY[cursor] = MathUtil.randomRange(-10, 3);
			sizes[cursor] = MathUtil.randomRange(0, 5);
			kinds[cursor] = kind;
			cursor = (cursor + 1) % xs.length;
		}
	}

	/**
	 * Draws and moves every live particle; each shrinks on the way and dies below size 0. The play
	 * screen calls this once every frame, so it also runs the combat rules of the frame (Renderer.tick).
	 */
	static void drawAll(GraphicsWrapper g) {
		if (xs == null) {
			return;
		}
		Renderer.tick();
		for (int i = 0; i < xs.length; i++) {
			if (xs[i] != 0) {
				g.drawImage(images[kinds[i] + sizes[i]], xs[i], ys[i], 3);
				xs[i] += speedX[i];
				ys[i] += speedY[i];
				speedY[i] += 2;
				if (MathUtil.randomRange(0, 3) == 0 && --sizes[i] < 0) {
					xs[i] = 0;
				}
			}
		}
	}
}
