import java.util.Random;

/**
 * Random numbers, rectangle tests and the camera's stepping rule.
 */
public final class MathUtil {
	private static Random random = new Random();

	/** A value from lo up to but not including hi; lo itself when the range is empty. */
	public static int randomRange(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + (random.nextInt() >>> 1) % (hi - lo);
	}

	/** True when (x, y) lies in the rectangle of width w and height h at (rx, ry). */
	public static boolean inRect(int x, int y, int rx, int ry, int w, int h) {
		return x >= rx && x < rx + w && y >= ry && y < ry + h;
	}

	/**
	 * The step the camera takes this frame: the wanted step, held inside the maximum speed and
	 * kept from carrying the position past the bounds min..max.
	 */
	public static int approach(int pos, int step, int min, int max, int speed) {
		if (step > speed) {
			step = speed;
		} else if (step < -speed) {
			step = -speed;
		}
		if (pos + step < min) {
			step = min - pos;
		}
		if (pos + step > max) {
			step = max - pos;
		}
		return step;
	}
}
