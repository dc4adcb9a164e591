import java.io.IOException;

/**
 * The tail of /gd/game.dat: where a new game starts.
 */
public final class LevelData {
	static int startScene;
	static int startEntry;
	static int startX;
	static int startY;

	/** Reads the start scene and entry (one byte each) and the start position (two shorts). */
	static void load(DataReader r) throws IOException {
		startScene = r.readByte();
		startEntry = r.readByte();
		startX = r.readShort();
		startY = r.readShort();
	}
}
