/**
 * 用于绘画时候当前状态中的对象的 类似于在web游戏中的sprite
 *
 */
final class SpriteState {
	/** 当前的动作的编号 */
	int actionId;
	int facing;
	int speed;
	int hitPoints;
	public int posX;
	public int posY;
	public int width;
	public int height;
	int animTime;
	int animCount;
	int pauseTimer;
	int flags;
	int[] frameTable;
	public int delay = 0;

	public SpriteState() {
	}

	/*
	 * SpriteManager.setSceneValues fills it from the scene file: action = the actor's type,
	 * facing and speed = its start x and y, hitPoints = the hit-point byte, posX, posY, width and
	 * height = the area given to the actor, and the last two bytes are not kept.
	 */

	/**
	 * Resets timers and position; the frame table is resized only when the action has frames,
	 * otherwise the old one stays.
	 */
	public final void reset(int action, int dir, int spd, int hp, int x, int y, int w, int h, int reserved1, int reserved2) {
		delay = 0;
		actionId = action;
		facing = dir;
		speed = spd;
		hitPoints = hp;
		posX = x;
		posY = y;
		width = w;
		height = h;
		animTime = 0;
		animCount = 0;
		pauseTimer = 0;
		if (SpriteManager.records[actionId].partCount > 0) {
			frameTable = null;
			frameTable = new int[SpriteManager.records[actionId].partCount];

		}
	}
}
