/**
 * The actor layers of a scene (World.scene): every actor's place, motion, state and animation.
 * drawLayer is the only call the play screen makes per frame and layer, so it both updates and
 * draws the layer's actors.
 *
 * Layers (game.dat gives their number and sizes): 0 NPCs (the hero talks to the one he faces),
 * 1 enemies, 2 the party (World.playerLayer; only World.playerIndex is updated and drawn), 3 the
 * portrait that resumeGame puts there (addFixedSprite), 4 objects, 5 markers. The draw order is
 * set by paintScene: 0, 1, 5, 2, World.renderQueue, 3, 4. An NPC or enemy standing lower on the
 * screen than the hero (a greater y) is queued in World.renderQueue, so that it is drawn over him.
 *
 * An actor's type is its object.dat resource index: World.resourceIds[type] is its SpriteCache
 * slot, World.resourceX/Y/W/H[type] its foot box (the part that tiles stop; relative to its
 * position, which is the point between its feet; a width of 0 lets it pass everywhere), and the
 * resource's rows (World.tileTypes/tileDirs/tileSubs/tileIds[type]: state, direction or -1 for
 * any, transform, action) say which sprite action each state and direction plays. The first row
 * that fits the state and direction wins; without one the idle (state 0) row of the direction is
 * taken. Transform 2 mirrors the action left to right.
 *
 * States: 0 idle, 1 walk. Party: 2, 3 and 4 the three strikes of the combo, 5 the special attack.
 * Enemies (Renderer): 2 strike, 3 stagger. Any state but walk stops the actor. The pose of an
 * attacking party member is the strike queued after the running one (GameController2.handleKey):
 * when an action ends into a state, a pose other than 0 is taken as that state instead, and
 * cleared. The steered party member's speed lasts one frame, since the held direction key gives
 * it again every frame (World.dispatchKey); when it is not given he stops walking.
 *
 * Sprite data (SpriteCache, after loading):
 * <pre>
 * action (.act, 8-byte entry): step offset, then the 5 kept bytes: [0] what happens when the
 *     last step ends: -1 start again, -2 stay on the last step, 0 or more go to that state;
 *     [1..4] 0; then the step count
 * step (12 kept bytes): [0] frame number (u8), [1] duration in frames, [2], [3] x and y offset
 *     (i8) added to the frame, [4..11] 0
 * frame (.frm, 8 + 7n bytes): [0..3] body box x, y (i8), width, height (u8), relative to the
 *     actor's position; [4..7] attack box, the same way, width 0 for none; then n parts of 7
 *     bytes: picture (frame of the sprite's /da/&lt;name&gt;.dat, u8), x, y (i16) of its top left
 *     corner, transform (javax.microedition.lcdui.game.Sprite TRANS_*, u8), 0
 * </pre>
 *
 * Fights (Renderer): once a frame every active actor of layers 1 and 4 gets renderer.update
 * before it moves. When the steered member's frame has an attack box that overlaps the body box
 * of an active actor of layer 1 or 4 that is not done, renderer.hit is called, once per swing
 * (a swing starts whenever his state or pose changes). When a layer-1 actor's attack box
 * overlaps his body box while his timer is 0, renderer.hurt is called, once per swing of that
 * actor. timers[layer][index] count down by one a frame (the hero's is his protection). Done
 * actors are no longer moved, animated or drawn.
 */
public final class ActorManager {
	static final byte IDLE = 0;
	static final byte WALK = 1;
	/** The layer whose actors can be talked to. */
	static final int NPC_LAYER = 0;
	/** How far in front of the hero's foot box a faced NPC may stand, in pixels. */
	static final int TALK_REACH = 12;

	Renderer renderer;
	int groupCount;
	int layerCount;
	/** Set by World.load for every layer; a disabled layer is neither updated nor drawn. */
	boolean[] groupEnabled;
	/** Kept as game.dat gives it. */
	int startGroup;
	/** Per layer and slot: the actor's type, -1 for an empty slot. */
	short[][] types;
	int[][] timers;
	/** One byte per layer for the game rules (Renderer marks layer 1 set up); cleared by reset. */
	byte[] layerStates;
	private int[][] xs;
	private int[][] ys;
	private byte[][] speedXs;
	private byte[][] speedYs;
	private byte[][] states;
	private byte[][] poses;
	private byte[][] directions;
	private byte[][] kinds;
	private short[][] cells;
	private boolean[][] active;
	private boolean[][] done;
	/** The sprite action playing, its transform, the step and the frames left on the step. */
	private byte[][] actions;
	private byte[][] transforms;
	private byte[][] steps;
	private byte[][] stepTimes;
	/** Swing counter (raised when state or pose changes), and the swings already counted. */
	private int[][] swings;
	private int[][] hitSwings;
	private int[][] hurtSwings;
	/** Actors put by addFixedSprite stay at this offset from the view's top left corner. */
	private boolean[][] fixed;
	private int[][] anchorX;
	private int[][] anchorY;
	private final int[] boxA = new int[4];
	private final int[] boxB = new int[4];

	void allocate(int groups) {
		groupCount = groups;
		layerCount = groups;
		groupEnabled = new boolean[groups];
		layerStates = new byte[groups];
		types = new short[groups][];
		timers = new int[groups][];
		xs = new int[groups][];
		ys = new int[groups][];
		speedXs = new byte[groups][];
		speedYs = new byte[groups][];
		states = new byte[groups][];
		poses = new byte[groups][];
		directions = new byte[groups][];
		kinds = new byte[groups][];
		cells = new short[groups][];
		active = new boolean[groups][];
		done = new boolean[groups][];
		actions = new byte[groups][];
		transforms = new byte[groups][];
		steps = new byte[groups][];
		stepTimes = new byte[groups][];
		swings = new int[groups][];
		hitSwings = new int[groups][];
		hurtSwings = new int[groups][];
		fixed = new boolean[groups][];
		anchorX = new int[groups][];
		anchorY = new int[groups][];
		SpriteManager.allocCells(groups);
	}

	/** Gives layer `group` room for `capacity` actors, all empty. */
	void setTemplate(int group, int capacity) {
		types[group] = new short[capacity];
		timers[group] = new int[capacity];
		xs[group] = new int[capacity];
		ys[group] = new int[capacity];
		speedXs[group] = new byte[capacity];
		speedYs[group] = new byte[capacity];
		states[group] = new byte[capacity];
		poses[group] = new byte[capacity];
		directions[group] = new byte[capacity];
		kinds[group] = new byte[capacity];
		cells[group] = new short[capacity];
		active[group] = new boolean[capacity];
		done[group] = new boolean[capacity];
		actions[group] = new byte[capacity];
		transforms[group] = new byte[capacity];
		steps[group] = new byte[capacity];
		stepTimes[group] = new byte[capacity];
		swings[group] = new int[capacity];
		hitSwings[group] = new int[capacity];
		hurtSwings[group] = new int[capacity];
		fixed[group] = new boolean[capacity];
		anchorX[group] = new int[capacity];
		anchorY[group] = new int[capacity];
		SpriteManager.allocCellRow(group, capacity);
		clearLayer(group);
	}

	/** Empties every layer. */
	void reset() {
		for (int layer = 0; layer < layerCount; layer++) {
			clearLayer(layer);
			layerStates[layer] = 0;
		}
	}

	void release() {
		types = null;
		timers = null;
		xs = null;
		ys = null;
		speedXs = null;
		speedYs = null;
		states = null;
		poses = null;
		directions = null;
		kinds = null;
		cells = null;
		active = null;
		done = null;
		actions = null;
		transforms = null;
		steps = null;
		stepTimes = null;
		swings = null;
		hitSwings = null;
		hurtSwings = null;
		fixed = null;
		anchorX = null;
		anchorY = null;
		groupEnabled = null;
		layerStates = null;
		renderer = null;
	}

	void clearLayer(int layer) {
		for (int i = 0; i < types[layer].length; i++) {
			types[layer][i] = -1;
			active[layer][i] = false;
			done[layer][i] = false;
			fixed[layer][i] = false;
			timers[layer][i] = 0;
			speedXs[layer][i] = 0;
			speedYs[layer][i] = 0;
			SpriteManager.cells[layer][i] = null;
		}
	}

	/** World.renderQueue: draws the actor queued by drawLayer. */
	void draw(int index, GraphicsWrapper g, int layer) {
		drawActor(layer, index, g);
	}

	/**
	 * Updates and draws the layer's actors for this frame; after the party layer, the faced NPC
	 * (GameState.talkIndex/talkLayer) and the blows of the frame are worked out.
	 */
	void drawLayer(int layer, GraphicsWrapper g) {
		if (!groupEnabled[layer]) {
			return;
		}
		int heroY = ys[World.playerLayer][World.playerIndex];
		for (int i = 0; i < types[layer].length; i++) {
			if (types[layer][i] < 0 || !active[layer][i]
					|| (layer == World.playerLayer && i != World.playerIndex)) {
				continue;
			}
			update(layer, i);
			if (done[layer][i]) {
				continue;
			}
			short slot;
			if (layer < World.playerLayer && ys[layer][i] > heroY && (slot = World.renderQueue.list.add()) >= 0) {
				World.renderQueue.ids[slot] = i;
				World.renderQueue.layers[slot] = layer;
			} else {
				drawActor(layer, i, g);
			}
		}
		if (layer == World.playerLayer) {
			findTalk();
			fight();
		}
	}

	private void update(int layer, int i) {
		if (layer == 1 || layer == 4) {
			renderer.update(layer, i);
		}
		if (timers[layer][i] > 0) {
			timers[layer][i]--;
		}
		if (done[layer][i]) {
			return;
		}
		if (fixed[layer][i]) {
			xs[layer][i] = TileLayer.dims[0][3] - TileLayer.dims[0][0] + anchorX[layer][i];
			ys[layer][i] = TileLayer.dims[1][3] - TileLayer.dims[1][0] + anchorY[layer][i];
		}
		boolean steered = layer == World.playerLayer && i == World.playerIndex;
		if (steered && states[layer][i] == WALK && speedXs[layer][i] == 0 && speedYs[layer][i] == 0) {
			setState(layer, i, IDLE);
		}
		move(layer, i);
		if (steered) {
			speedXs[layer][i] = 0;
			speedYs[layer][i] = 0;
		}
		animate(layer, i);
	}

	/** Moves by the speed one pixel at a time, each axis on its own, until a tile blocks the foot box. */
	private void move(int layer, int i) {
		int sx = speedXs[layer][i];
		int sy = speedYs[layer][i];
		if (sx == 0 && sy == 0) {
			return;
		}
		int type = types[layer][i];
		int bx = World.resourceX[type];
		int by = World.resourceY[type];
		int bw = World.resourceW[type];
		int bh = World.resourceH[type];
		if (bw <= 0) {
			xs[layer][i] += sx;
			ys[layer][i] += sy;
			return;
		}
		TileLayer tiles = World.tiles;
		int dx = sx < 0 ? -1 : 1;
		for (int n = Math.abs(sx); n > 0 && !tiles.isBlocked(xs[layer][i] + dx + bx, ys[layer][i] + by, bw, bh); n--) {
			xs[layer][i] += dx;
		}
		int dy = sy < 0 ? -1 : 1;
		for (int n = Math.abs(sy); n > 0 && !tiles.isBlocked(xs[layer][i] + bx, ys[layer][i] + dy + by, bw, bh); n--) {
			ys[layer][i] += dy;
		}
	}

	/** Counts down the step; past the last step the action loops, holds or ends into a state. */
	private void animate(int layer, int i) {
		if (--stepTimes[layer][i] > 0) {
			return;
		}
		byte[] data = SpriteCache.actionData[World.resourceIds[types[layer][i]]];
		int entry = 2 + (actions[layer][i] << 3);
		int next = steps[layer][i] + 1;
		if (next >= (data[entry + 7] & 0xFF)) {
			byte end = data[entry + 2];
			if (end == -2) {
				stepTimes[layer][i] = 1;
				return;
			}
			if (end >= 0) {
				byte state = poses[layer][i] != 0 ? poses[layer][i] : end;
				poses[layer][i] = 0;
				if (state != states[layer][i]) {
					setState(layer, i, state);
				} else {
					// Ending into its own state starts the action again as a new swing.
					swings[layer][i]++;
					setAction(layer, i, actions[layer][i]);
				}
				return;
			}
			next = 0;
		}
		steps[layer][i] = (byte) next;
		stepTimes[layer][i] = data[stepOffset(layer, i)];
	}

	/** Offset in the action data of byte 1 (the duration) of the actor's current step. */
	private int stepOffset(int layer, int i) {
		byte[] data = SpriteCache.actionData[World.resourceIds[types[layer][i]]];
		int entry = 2 + (actions[layer][i] << 3);
		return ((data[entry] & 0xFF) | (data[entry + 1] & 0xFF) << 8) + steps[layer][i] * 12 + 1;
	}

	/** Offset in the frame data of the current step's frame record. */
	private int frameOffset(int layer, int i) {
		int slot = World.resourceIds[types[layer][i]];
		int frame = SpriteCache.actionData[slot][stepOffset(layer, i) - 1] & 0xFF;
		byte[] frames = SpriteCache.frameData[slot];
		return (frames[2 + frame * 3] & 0xFF) | (frames[3 + frame * 3] & 0xFF) << 8;
	}

	private void drawActor(int layer, int i, GraphicsWrapper g) {
		int slot = World.resourceIds[types[layer][i]];
		byte[] frames = SpriteCache.frameData[slot];
		ImageSet pictures = SpriteCache.sprites[slot];
		int step = stepOffset(layer, i);
		int frame = SpriteCache.actionData[slot][step - 1] & 0xFF;
		int dx = SpriteCache.actionData[slot][step + 1];
		int dy = SpriteCache.actionData[slot][step + 2];
		int offset = frameOffset(layer, i) + 8;
		int parts = frames[4 + frame * 3] & 0xFF;
		int x = TileLayer.toPixelX(xs[layer][i]);
		int y = TileLayer.toPixelY(ys[layer][i]);
		boolean mirror = transforms[layer][i] == 2;
		for (int p = 0; p < parts; p++, offset += 7) {
			int picture = frames[offset] & 0xFF;
			int px = (frames[offset + 1] & 0xFF | frames[offset + 2] << 8) + dx;
			int py = (frames[offset + 3] & 0xFF | frames[offset + 4] << 8) + dy;
			int transform = frames[offset + 5];
			if (mirror) {
				// The drawn width is the picture's height when the transform turns it by 90 degrees.
				int w = (transform & 4) != 0 ? pictures.getHeight(picture) : pictures.getWidth(picture);
				px = -px - w;
				transform ^= 2;
			}
			g.drawFrame(pictures, picture, x + px, y + py, 0, transform);
		}
	}

	/**
	 * Puts box `which` (0 body, 1 attack) of the actor's current frame into out as map x, y, w, h;
	 * false when the frame has no such box.
	 */
	private boolean box(int layer, int i, int which, int[] out) {
		byte[] frames = SpriteCache.frameData[World.resourceIds[types[layer][i]]];
		int offset = frameOffset(layer, i) + (which << 2);
		int w = frames[offset + 2] & 0xFF;
		if (w == 0) {
			return false;
		}
		int step = stepOffset(layer, i);
		int bx = frames[offset] + SpriteCache.actionData[World.resourceIds[types[layer][i]]][step + 1];
		out[0] = xs[layer][i] + (transforms[layer][i] == 2 ? -bx - w : bx);
		out[1] = ys[layer][i] + frames[offset + 1] + SpriteCache.actionData[World.resourceIds[types[layer][i]]][step + 2];
		out[2] = w;
		out[3] = frames[offset + 3] & 0xFF;
		return true;
	}

	private static boolean overlaps(int[] a, int[] b) {
		return a[0] < b[0] + b[2] && b[0] < a[0] + a[2] && a[1] < b[1] + b[3] && b[1] < a[1] + a[3];
	}

	/** Puts the foot box of the actor into out as map x, y, w, h. */
	private void footBox(int layer, int i, int[] out) {
		int type = types[layer][i];
		out[0] = xs[layer][i] + World.resourceX[type];
		out[1] = ys[layer][i] + World.resourceY[type];
		out[2] = World.resourceW[type];
		out[3] = World.resourceH[type];
	}

	/** The NPC whose foot box lies within TALK_REACH pixels in front of the hero's, or -1. */
	private void findTalk() {
		GameState.talkIndex = -1;
		GameState.talkLayer = -1;
		int[] probe = boxA;
		footBox(World.playerLayer, World.playerIndex, probe);
		switch (directions[World.playerLayer][World.playerIndex]) {
			case 0:
				probe[1] += probe[3];
				probe[3] = TALK_REACH;
				break;
			case 1:
				probe[1] -= TALK_REACH;
				probe[3] = TALK_REACH;
				break;
			case 2:
				probe[0] -= TALK_REACH;
				probe[2] = TALK_REACH;
				break;
			default:
				probe[0] += probe[2];
				probe[2] = TALK_REACH;
				break;
		}
		for (int i = 0; i < types[NPC_LAYER].length; i++) {
			if (types[NPC_LAYER][i] >= 0 && active[NPC_LAYER][i] && !done[NPC_LAYER][i]) {
				footBox(NPC_LAYER, i, boxB);
				if (overlaps(probe, boxB)) {
					GameState.talkIndex = i;
					GameState.talkLayer = NPC_LAYER;
					return;
				}
			}
		}
	}

	/** The blows of this frame between the steered party member and layers 1 and 4. */
	private void fight() {
		int hl = World.playerLayer;
		int hi = World.playerIndex;
		if (box(hl, hi, 1, boxA)) {
			for (int layer = 1; layer <= 4; layer += 3) {
				for (int i = 0; i < types[layer].length; i++) {
					if (types[layer][i] >= 0 && active[layer][i] && !done[layer][i]
							&& hitSwings[layer][i] != swings[hl][hi] && box(layer, i, 0, boxB)
							&& overlaps(boxA, boxB)) {
						hitSwings[layer][i] = swings[hl][hi];
						renderer.hit(layer, i);
					}
				}
			}
		}
		if (!box(hl, hi, 0, boxA)) {
			return;
		}
		for (int i = 0; i < types[1].length && timers[hl][hi] == 0; i++) {
			if (types[1][i] >= 0 && active[1][i] && !done[1][i] && hurtSwings[1][i] != swings[1][i]
					&& box(1, i, 1, boxB) && overlaps(boxA, boxB)) {
				hurtSwings[1][i] = swings[1][i];
				renderer.hurt(1, i);
			}
		}
	}

	/**
	 * Puts an actor in slot `index` of the layer: type (object.dat resource), state, direction,
	 * kind (its talk line, "talk_" + kind), pose, action (0 plays the one its rows give) and cell
	 * (the value missions match it by).
	 */
	void addSprite(int layer, int index, int x, int y, short type, byte state, byte dir, byte kind, byte pose, byte action, short cell) {
		types[layer][index] = type;
		xs[layer][index] = x;
		ys[layer][index] = y;
		speedXs[layer][index] = 0;
		speedYs[layer][index] = 0;
		states[layer][index] = state;
		directions[layer][index] = dir;
		kinds[layer][index] = kind;
		poses[layer][index] = pose;
		cells[layer][index] = cell;
		active[layer][index] = true;
		done[layer][index] = false;
		fixed[layer][index] = false;
		timers[layer][index] = 0;
		swings[layer][index]++;
		hitSwings[layer][index] = -1;
		hurtSwings[layer][index] = -1;
		chooseAction(layer, index, true);
		if (action != 0) {
			setAction(layer, index, action);
		}
	}

	/** As addSprite, but the actor keeps its place on the screen while the camera moves. */
	void addFixedSprite(int layer, int index, int x, int y, short type, byte state, byte dir, byte kind, byte pose, byte action, short cell) {
		addSprite(layer, index, x, y, type, state, dir, kind, pose, action, cell);
		fixed[layer][index] = true;
		anchorX[layer][index] = x - (TileLayer.dims[0][3] - TileLayer.dims[0][0]);
		anchorY[layer][index] = y - (TileLayer.dims[1][3] - TileLayer.dims[1][0]);
	}

	/** addSprite into the first empty slot of the layer; returns the slot, or -1 when it is full. */
	int spawnSprite(int layer, int x, int y, short type, byte state, byte dir, byte kind, byte pose, byte action, short cell) {
		for (int i = 0; i < types[layer].length; i++) {
			if (types[layer][i] < 0) {
				addSprite(layer, i, x, y, type, state, dir, kind, pose, action, cell);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Takes the action of the first row that fits state and direction (else the idle row of the
	 * direction, else row 0). The animation starts over when the action changes or restart is set.
	 */
	private void chooseAction(int layer, int i, boolean restart) {
		int type = types[layer][i];
		byte[] rowStates = World.tileTypes[type];
		byte[] rowDirs = World.tileDirs[type];
		byte state = states[layer][i];
		byte dir = directions[layer][i];
		int found = -1;
		for (int pass = 0; pass < 2 && found < 0; pass++) {
			for (int r = 0; r < rowStates.length; r++) {
				if (rowStates[r] == state && (rowDirs[r] == dir || rowDirs[r] == -1)) {
					found = r;
					break;
				}
			}
			state = IDLE;
		}
		byte action = 0;
		byte transform = 0;
		if (found < 0 && rowStates.length > 0) {
			found = 0;
		}
		if (found >= 0) {
			action = (byte) World.tileIds[type][found];
			transform = World.tileSubs[type][found];
		}
		transforms[layer][i] = transform;
		if (restart || action != actions[layer][i]) {
			setAction(layer, i, action);
		}
	}

	byte getType(int layer, int index) {
		return (byte) types[layer][index];
	}

	int getKind(int layer, int index) {
		return kinds[layer][index];
	}

	byte getState(int layer, int index) {
		return states[layer][index];
	}

	byte getPose(int layer, int index) {
		return poses[layer][index];
	}

	byte getDirection(int layer, int index) {
		return directions[layer][index];
	}

	int getAction(int layer, int index) {
		return actions[layer][index];
	}

	short getCell(int layer, int index) {
		return cells[layer][index];
	}

	int getX(int layer, int index) {
		return xs[layer][index];
	}

	int getY(int layer, int index) {
		return ys[layer][index];
	}

	int getSpeedX(int layer, int index) {
		return speedXs[layer][index];
	}

	int getSpeedY(int layer, int index) {
		return speedYs[layer][index];
	}

	boolean isDone(int layer, int index) {
		return done[layer][index];
	}

	void setX(int layer, int index, int x) {
		xs[layer][index] = x;
	}

	void setY(int layer, int index, int y) {
		ys[layer][index] = y;
	}

	void setPosition(int layer, int index, int x, int y) {
		xs[layer][index] = x;
		ys[layer][index] = y;
	}

	/** Puts the actor at x, y, standing, and makes it active. */
	void moveTo(int layer, int index, int x, int y) {
		xs[layer][index] = x;
		ys[layer][index] = y;
		speedXs[layer][index] = 0;
		speedYs[layer][index] = 0;
		active[layer][index] = true;
	}

	void setSpeed(int layer, int index, byte sx, byte sy) {
		speedXs[layer][index] = sx;
		speedYs[layer][index] = sy;
	}

	void setSpeedX(int layer, int index, byte sx) {
		speedXs[layer][index] = sx;
	}

	void setSpeedY(int layer, int index, byte sy) {
		speedYs[layer][index] = sy;
	}

	/** A new state starts a swing and its action; every state but walk stops the actor. */
	void setState(int layer, int index, byte state) {
		if (state != states[layer][index]) {
			states[layer][index] = state;
			swings[layer][index]++;
			chooseAction(layer, index, true);
		}
		if (state != WALK) {
			speedXs[layer][index] = 0;
			speedYs[layer][index] = 0;
		}
	}

	/** A new pose starts a swing. */
	void setPose(int layer, int index, byte pose) {
		if (pose != poses[layer][index]) {
			poses[layer][index] = pose;
			swings[layer][index]++;
		}
	}

	void setDirection(int layer, int index, byte dir) {
		if (dir != directions[layer][index]) {
			directions[layer][index] = dir;
			chooseAction(layer, index, false);
		}
	}

	/** Plays sprite action `action` from its first step, until the state or direction changes. */
	void setAction(int layer, int index, byte action) {
		actions[layer][index] = action;
		steps[layer][index] = 0;
		stepTimes[layer][index] = SpriteCache.actionData[World.resourceIds[types[layer][index]]][stepOffset(layer, index)];
	}

	void setActive(int layer, int index, boolean active) {
		this.active[layer][index] = active;
	}

	void setDone(int layer, int index, boolean done) {
		this.done[layer][index] = done;
	}

	/** Gives the steered part to party member `to`: it takes the place and facing of `from`. */
	void handOver(int layer, int from, int to) {
		xs[layer][to] = xs[layer][from];
		ys[layer][to] = ys[layer][from];
		setDirection(layer, to, directions[layer][from]);
		setState(layer, to, IDLE);
		active[layer][to] = true;
	}
}
