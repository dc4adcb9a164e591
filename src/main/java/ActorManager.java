/**
 * The actor layers of a scene (World.scene). STUB: signatures only, to be written.
 */
public final class ActorManager {
	Renderer renderer;
	int groupCount;
	int layerCount;
	boolean[] groupEnabled;
	int startGroup;
	Object[][] layers;
	int[][] timers;
	byte[] layerStates;

	void allocate(int groups) {}
	void setTemplate(int group, int capacity) {}
	void reset() {}
	void release() {}
	void draw(int id, GraphicsWrapper g, int flag) {}
	void drawLayer(int layer, GraphicsWrapper g) {}
	void clearLayer(int layer) {}
	void addSprite(int layer, int index, int x, int y, short type, byte state, byte dir, byte kind, byte pose, byte action, short cell) {}
	void setupScene(int layer, int index, int x, int y, short type, byte state, byte dir, byte kind, byte pose, byte action, short cell) {}
	int spawnSprite(int layer, int x, int y, short type, byte state, byte dir, byte kind, byte pose, byte action, short cell) { return -1; }
	byte getType(int layer, int index) { return 0; }
	int getKind(int layer, int index) { return 0; }
	byte getState(int layer, int index) { return 0; }
	byte getPose(int layer, int index) { return 0; }
	short getCell(int layer, int index) { return 0; }
	int getX(int layer, int index) { return 0; }
	int getY(int layer, int index) { return 0; }
	int getSpeedX(int layer, int index) { return 0; }
	int getSpeedY(int layer, int index) { return 0; }
	boolean isDone(int layer, int index) { return false; }
	void setX(int layer, int index, int x) {}
	void setY(int layer, int index, int y) {}
	void setPosition(int layer, int index, int x, int y) {}
	void moveTo(int layer, int index, int x, int y) {}
	void setSpeed(int layer, int index, byte sx, byte sy) {}
	void setSpeedX(int layer, int index, byte sx) {}
	void setSpeedY(int layer, int index, byte sy) {}
	void setState(int layer, int index, byte state) {}
	void setPose(int layer, int index, byte pose) {}
	void setDirection(int layer, int index, byte dir) {}
	void setAction(int layer, int index, byte action) {}
	void setActive(int layer, int index, boolean active) {}
}
