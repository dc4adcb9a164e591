/**
 * Game-wide settings: the tile size, and the start scene, entry and player position that
 * GameController2.attachScene reads from /gd/debug.dat.
 */
public final class Settings {
	public static int tileSize = 16;
	public static int startScene;
	public static int startEntry;
	public static int startX;
	public static int startY;
}
