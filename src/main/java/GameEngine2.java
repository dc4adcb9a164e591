/**
 * Shared frame pieces of every screen: the image sets named in names (loaded by
 * GameController.init into imageSets), the soft-key labels, the loading bar and the blackout
 * between screens. imageSets[5] and [6] are the edge and corner of the boxes BackgroundDrawer
 * draws; imageSets[0] is the label plate and [1] to [4] make the loading screen.
 */
public final class GameEngine2 {
	static ImageSet[] imageSets;
	private static boolean blackout;

	GameController controller;
	String[] names = {"label", "loadbar", "loadfill", "loadbg", "logo", "box_edge", "box_corner"};

	public GameEngine2() {
	}

	/** Draws GameController.buttonLabels[label] at the bottom left of the play area. */
	static void drawLeftLabel(GraphicsWrapper g, byte label) {
		drawLabel(g, label, 0, 4 | 32);
	}

	/** Draws GameController.buttonLabels[label] at the bottom right of the play area. */
	static void drawRightLabel(GraphicsWrapper g, byte label) {
		drawLabel(g, label, World.screenWidth, 8 | 32);
	}

	private static void drawLabel(GraphicsWrapper g, byte label, int x, int anchor) {
		if (blackout || label < 0 || label >= GameController.buttonLabels.length) {
			return;
		}
		int y = World.screenHeight;
		if (imageSets != null && imageSets[0] != null) {
			g.drawImage(imageSets[0], x, y, anchor);
			x += (anchor & 8) != 0 ? -imageSets[0].getWidth() / 2 : imageSets[0].getWidth() / 2;
			y -= imageSets[0].getHeight() / 2;
			g.setColor(16777215);
			g.drawString(GameController.buttonLabels[label], x, y, 1 | 2);
		} else {
			g.setColor(16777215);
			g.drawString(GameController.buttonLabels[label], x + ((anchor & 8) != 0 ? -5 : 5), y - 2, anchor);
		}
	}

	/**
	 * The loading screen: the background imageSets[3], the logo [4] and the bar frame [1] with
	 * its fill [2] cut to progress out of max.
	 */
	void drawLoading(GraphicsWrapper g, int progress, int max) {
		g.fillScreen(0);
		g.drawImage(imageSets[3], World.centerX, World.centerY, 1 | 2);
		g.drawImage(imageSets[4], World.centerX, World.centerY - 20, 1 | 32);
		int x = World.centerX - imageSets[1].getWidth() / 2;
		int y = World.centerY + 20;
		g.drawImage(imageSets[1], x, y, 0);
		g.drawFrameRegion(imageSets[2], 0, x, y, 0, 0, 0, 0, imageSets[2].getWidth() * Math.min(progress, max) / max, imageSets[2].getHeight());
	}

	static void startBlackout() {
		blackout = true;
	}

	static void endBlackout() {
		blackout = false;
	}
}
