/**
 * STUB: the play session's talk, message and save engine.
 */
public final class GameMode {
	static boolean blocked;
	static boolean inputLocked;
	static int fadeStep;
	static int specialMode;
	static boolean dying;
	static String saveSlot = "save";
	static String userId = "0";

	EngineMenu menu = new EngineMenu();
	Object context;
	int loaded;
	Object scoreTable;
	Object overlay;

	GameMode(GameController2 owner) {}
	static void restore() {}
	static void begin() {}
	static void refresh() {}
	static void stopTalk() {}
	void handleKey(int key) {}
	void paint(GraphicsWrapper g) {}
	void playEffect(String name) {}
	void playVoice(String name) {}
	void addItems(short[] text, int arg) {}
}
