/**
 * Combat rules of the play screen. STUB: fields only, to be written.
 */
public final class Renderer {
	static int[][] enemyState;
	static int gridMode;
	static boolean fullGrid;
	static int markerId;
	static int bossIndex;
	static int shakeCount;
	static boolean playerDead;
	int[][] layerState;

	public Renderer() {
	}
}
