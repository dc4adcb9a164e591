/*
 * Holds the game's global state and loads it from files under /gd/. load reads config.dat (screen
 * size, option bits, key map, soft keys) and game.dat (sprite cache sizes, actor groups, optional
 * render queue, level data). loadObjectData reads object.dat: each resource's tables, name and
 * box, fully loading those with flag bit 0 set, then the item key table and its effects.
 * translateKey turns device key codes into key indexes, and dispatchKey uses those indexes with
 * the item tables to change an actor's state, action, direction or speed. unloadAll drops what
 * load and loadObjectData built.
 */
import java.io.IOException;

public final class World {

    public static SceneMap   sceneMap;
    public static TileLayer        tiles;
    public static ActorManager scene;
    public static RenderQueue   renderQueue;
    /**
     * Taken from a game.dat byte in load; when true, the render queue and visitedFlags exist and
     * one visited byte is read per group.
     */
    public static boolean sceneLoaded = false;
    private static String gameFileName = "game.dat";
    private static String objectFileName = "object.dat";
    public static boolean[] visitedFlags;
    public static byte difficulty = 0;
    public static byte level = 0;
    /**
     * Read as an unsigned byte, so it ranges from 0 to 255.
     */
    private static short resourceCount;
    private static byte[] resourceKinds;
    private static byte[] resourceFlags;
    public static byte[] resourceIds;
    private static String[] resourceNames;
    public static byte[] resourceSubCounts;
    private static byte[] resourceSizes;
    public static short[] resourceX;
    public static short[] resourceY;
    public static short[] resourceW;
    public static short[] resourceH;
    public static byte[][] tileKinds;
    public static short[][] tileData;
    public static byte[][] tileTypes;
    public static byte[][] tileDirs;
    public static byte[][] tileSubs;
    public static short[][] tileIds;
    /**
     * itemTable[type][key] holds an effect number plus 1 for each of the 19 key indexes, so 0
     * means no effect; a type with no table has a null row.
     */
    private static byte[][] itemTable;
    public static byte moveSpeed = 2;
    public static byte jumpSpeed = 3;
    /**
     * Five bytes per effect: trigger event, packed flag byte, action or direction, X speed, Y
     * speed.
     */
    private static byte[][] itemEffects;
    private static int configBits;
    private static boolean numberKeysAsArrows = true;
    public static boolean debugMode = false;
    public static boolean soundOn = true;
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int centerX = 120;
    public static int centerY = 160;
    /**
     * The default soft key indexes 12 and 13 point at entries -6 and -7 of the default key map.
     */
    public static byte leftSoftKey = 12;
    public static byte rightSoftKey = 13;
    /** Set once load() has run. */
    public static boolean ready;
    /** Set when the screen size changes; MainCanvas then resizes the play area to 360 by 360. */
    public static boolean sizeChanged = true;
    /** The party member the player steers: layer 2, member 0 to 2. */
    public static int playerLayer = 2;
    public static int playerIndex;
    /** When set, the two soft keys trade sides on the score upload page. */
    public static boolean softKeysSwapped;
    /** Byte 0 of a key reaction in object.dat: 1 acts while the key is held, 2 when it is released. */
    public static int repeatEvent = 1;
    public static int releaseEvent = 2;
    /**
     * Nineteen device key codes; a code's position in this array is its key index. load replaces
     * the array with the one from config.dat.
     */
    private static byte[] keyMap = {1, 6, 2, 5, 8, 48, 49, 51, 55, 57, 42, 35, -6, -7, 50, 56, 52, 54, 53};

    public static void resize(int width, int height) {
        World.screenWidth = width;
        World.screenHeight = height;
        // Halving by shift; for example, 240 by 320 gives a center of 120, 160.
        centerX = World.screenWidth >> 1;
        centerY = World.screenHeight >> 1;
    }

    /**
     * Returns the position of keyCode in keyMap, or 125 when the code is not there.
     */
    public static int translateKey(int keyCode) {
        int limit;
        if (numberKeysAsArrows) {
            // When the number keys act as arrows, the five keys at entries 14 to 18 win first and
            // map to indexes 0 to 4, so only entries 0 to 13 are searched after.
            for (int index = 14; index <= 18; ++index) {
                if (keyMap[index] == keyCode) {
                    // With the default map, code 50 sits at entry 14 and comes back as 0.
                    return index - 14;
                }
            }
            limit = 14;
        } else {
            // Otherwise all 19 entries are searched in order, so code 50 would come back as 14.
            limit = 19;
        }

        for (int index = 0; index < limit; ++index) {
            if (keyMap[index] == keyCode) {
                return index;
            }
        }

        // 125 is the "no key" index; dispatchKey also refuses it.
        return 125;
    }

    /**
     * Empties every actor layer and reads /gd/object.dat again, then takes the start scene, entry
     * and position from the level data; /gd/debug.dat may override them afterwards.
     */
    public static void reset() throws IOException {
        scene.reset();
        // loadObjectData allocates fresh resource and tile arrays and loads the resources with
        // flag bit 0 set into them again.
        loadObjectData();
        Settings.startScene = LevelData.startScene;
        Settings.startEntry = LevelData.startEntry;
        Settings.startX = LevelData.startX;
        Settings.startY = LevelData.startY;
    }

    /**
     * slot is a key index from translateKey. An effect runs only if the actor's type has one for
     * that key and effectKey equals the effect's trigger byte.
     */
    public static void dispatchKey(int effectKey, int slot, int group, int index) {
        // Returns before anything is read when the item table is not loaded or the key index is
        // outside 0 to 18.
        if (itemTable == null || slot < 0 || slot >= 19 || slot == 125) {
            return;
        }

        byte num = scene.getType(group, index);
        int keyIndex = slot;
        // A type past the end of the table, or one without a row, does nothing.
        if (num < itemTable.length && itemTable[num] != null && itemTable[num][keyIndex] > 0) {
            int effectIndex = itemTable[num][keyIndex] - 1;
            if (effectKey != itemEffects[effectIndex][0]) {
                return;
            }

            // Example flag byte 0x2D: bits 2-4 give 3, so status 2; bits 0-1 give 1, so byte 2
            // sets the action; bits 5-6 give 1, so byte 3 sets X speed.
            int flags;
            int num2;
            int num3;
            // bits 2-4: status + 1
            if ((flags = itemEffects[effectIndex][1] >> 2 & 7) > 0) {
                scene.setState(group, index, (byte) (flags - 1));
            }

            // bits 0-1: which value byte 2 is applied to
            if ((num2 = itemEffects[effectIndex][1] & 3) == 1) {
                scene.setAction(group, index, itemEffects[effectIndex][2]);
            } else if (num2 == 2) {
                scene.setDirection(group, index, itemEffects[effectIndex][2]);
            }

            // bits 5-6: which of bytes 3 and 4 are applied
            if ((num3 = itemEffects[effectIndex][1] >> 5 & 3) == 1) {
                scene.setSpeedX(group, index, itemEffects[effectIndex][3]);
            } else if (num3 == 2) {
                scene.setSpeedY(group, index, itemEffects[effectIndex][4]);
            } else if (num3 == 3) {
                scene.setSpeed(group, index, itemEffects[effectIndex][3], itemEffects[effectIndex][4]);
            }

        }
    }

    /**
     * Stream layout: item count, then for each item a presence byte followed by 19 key bytes when
     * it is 1; then the effect count and 5 bytes per effect.
     */
    private static void loadItemTable(DataReader r) throws IOException {
        byte itemCount;
        itemTable = new byte[itemCount = r.readByte()][];

        for (int itemIdx = 0; itemIdx < itemCount; ++itemIdx) {
            byte hasTable;
            if ((hasTable = r.readByte()) == 1) {
                // Items whose presence byte is not 1 keep a null row, which dispatchKey skips.
                itemTable[itemIdx] = new byte[19];
                itemTable[itemIdx] = r.readBytes(itemTable[itemIdx], 0, 19);
            }
        }

        byte effectCount;
        // Each row is allocated at 5 bytes before it is filled from the stream.
        itemEffects = new byte[effectCount = r.readByte()][5];

        for (int effectIdx = 0; effectIdx < effectCount; ++effectIdx) {
            itemEffects[effectIdx] = r.readBytes(itemEffects[effectIdx], 0, 5);
        }
    }

    public static void load() throws IOException {
        DataReader configReader;
        (configReader = new DataReader()).open("/gd/config.dat");
        // Width and height are variable-length ints cut to short; resize then derives the center
        // from them.
        short width = (short) configReader.readVarInt();
        resize(width, (short) configReader.readVarInt());
        // config byte: bit0 = numberKeysAsArrows, bit1 = soundOn
        numberKeysAsArrows = ((configBits = configReader.readByte()) & 1) == 1;
        soundOn      = (configBits & 2) == 2;
        // leftSoftKey and rightSoftKey below are key indexes worked out from this map, so this map
        // must be read before them.
        keyMap = new byte[19];
        keyMap = configReader.readBytes(keyMap, 0, 19);
        leftSoftKey = (byte) translateKey(configReader.readByte());
        rightSoftKey = (byte) translateKey(configReader.readByte());
        configReader.close();
        ImageSet.loadPalette("pt.plte");
        // These must exist before game.dat is read, because the group data below is written into
        // scene.
        scene = new ActorManager();
        sceneMap = new SceneMap();
        tiles = new TileLayer();
        SpriteCache.pathPrefix = "/sp/";
        SpriteCache.auxData = new byte[8];
        SpriteCache.auxIndex = new byte[12];
        SpriteCache.sharedData = new byte[8];
        DataReader gameDat;
        (gameDat = new DataReader()).open("/gd/" + gameFileName);
        // Java evaluates arguments left to right, so the two bytes are taken in file order.
        SpriteCache.init(gameDat.readByte(), gameDat.readByte());
        scene.allocate(gameDat.readByte());
        if (sceneLoaded = gameDat.readByte() == 1) {
            renderQueue = new RenderQueue();
            // Capacity is the product of two bytes; for example, 8 and 12 give room for 96 queued
            // draws.
            int capacity = gameDat.readByte() * gameDat.readByte();
            RenderQueue queue = renderQueue;
            queue.ids = new int[capacity];
            queue.layers = new int[capacity];
            queue.list = new IndexList((short) capacity);
            queue.active = true;
            // One visited flag per actor group.
            visitedFlags = new boolean[scene.groupCount];
        }

        // For each group: a compact short for its template, then, only when sceneLoaded is set, a
        // visited byte.
        for (int i = 0; i < scene.groupCount; ++i) {
            scene.setTemplate(i, gameDat.readCompactShort());
            scene.groupEnabled[i] = true;
            if (sceneLoaded) {
                visitedFlags[i] = gameDat.readByte() == 1;
            }
        }

        scene.startGroup = gameDat.readByte();
        // These two bytes are read and dropped so that LevelData.load starts at its own data.
        gameDat.readByte();
        gameDat.readByte();
        LevelData.load(gameDat);
        gameDat.close();
    }

    /**
     * Releases everything load and loadObjectData set up. tiles and scene are dereferenced,
     * so load must have run first.
     */
    public static void unloadAll() {
        // The render queue exists only when sceneLoaded was set in load.
        if (sceneLoaded) {
            RenderQueue queue;
            (queue = World.renderQueue).ids = null;
            queue.layers = null;
            IndexList list;
            (list = queue.list).head = 0;
            list.tail = 0;
            list.size = 0;
            list.nextLinks = null;
            list.prevLinks = null;
            World.renderQueue = null;
        }

        sceneMap = null;
        SpriteCache.destroy();
        // resourceKinds is null until object.dat has been read with at least one resource, so the
        // per-resource arrays are walked only when they exist.
        if (resourceKinds != null) {
            for (int index = 0; index < resourceCount; ++index) {
                resourceNames[index] = null;
                releaseResource(index);
            }

            resourceKinds = null;
            resourceFlags = null;
            resourceSizes = null;
            resourceSubCounts = null;
            resourceIds = null;
            resourceNames = null;
            tileData = null;
            tileTypes = null;
            tileDirs = null;
            tileSubs = null;
        }

        tiles.release();
        tiles = null;
        scene.release();
        scene = null;
        ImageSet.releasePalettes();
        keyMap = null;
    }

    /**
     * Reuses a sprite slot already named like this resource; otherwise it takes a free slot.
     * Resident resources (flag bit 0 set) search from slot 0, and scene resources search from
     * SpriteCache.firstSceneSlot.
     */
    static void loadResource(DataReader r, int resIndex) throws IOException {
        int index = resIndex;
        String targetName = resourceNames[index];
        byte matchIndex = -1;

        // Linear search over slot names; the first equal name wins.
        for (int slot = 0; slot < SpriteCache.spriteNames.length; ++slot) {
            if (targetName.equals(SpriteCache.spriteNames[slot])) {
                matchIndex = (byte) slot;
                break;
            }
        }

        byte foundIndex = matchIndex;
        if (matchIndex == -1) {
            if ((resourceFlags[index] & 1) == 0) {
                resourceIds[index] = (byte) SpriteCache.findFreeSlot(SpriteCache.firstSceneSlot);
                SpriteCache.loadCharacter((short) index, resourceNames[index], resourceIds[index]);
                new StringBuffer("加载场景资源 ").append(resourceNames[index]).append(",").append(resourceIds[index]).toString();
            } else if ((resourceFlags[index] & 1) == 1) {
                resourceIds[index] = (byte) SpriteCache.findFreeSlot(0);
                SpriteCache.loadCharacter((short) index, resourceNames[index], resourceIds[index]);
                new StringBuffer("加载常驻资源 ").append(resourceNames[index]).append(",").append(resourceIds[index]).toString();
            }
        } else {
            resourceIds[index] = foundIndex;
        }

        // From here on the data comes from r: the sub-count shorts of tile data, then four bytes
        // and a short per tile, then the sprite record. r must therefore be positioned just after
        // this resource's box.
        int i;
        if (resourceSubCounts[resIndex] > 0) {
            // With a sub count of zero or less, tileData[resIndex] is left as it was.
            tileData[resIndex] = new short[resourceSubCounts[resIndex]];

            for (i = 0; i < resourceSubCounts[resIndex]; ++i) {
                tileData[resIndex][i] = r.readShort();
            }
        }

        // Five parallel arrays with one element per tile.
        tileTypes[resIndex] = new byte[resourceSizes[resIndex]];
        tileDirs[resIndex] = new byte[resourceSizes[resIndex]];
        tileSubs[resIndex] = new byte[resourceSizes[resIndex]];
        tileIds[resIndex] = new short[resourceSizes[resIndex]];
        tileKinds[resIndex] = new byte[resourceSizes[resIndex]];

        for (i = 0; i < resourceSizes[resIndex]; ++i) {
            // The per-tile stream order is type, direction, sub, kind, then the short id.
            tileTypes[resIndex][i] = r.readByte();
            tileDirs[resIndex][i] = r.readByte();
            tileSubs[resIndex][i] = r.readByte();
            tileKinds[resIndex][i] = r.readByte();
            tileIds[resIndex][i] = r.readShort();
        }

        SpriteManager.readRecord(resIndex, r);
    }

    /**
     * loadResource always sets the five tile arrays together, so a check on tileTypes alone
     * decides whether to clear them.
     */
    private static void releaseResource(int r) {
        if (tileData[r] != null) {
            tileData[r] = null;
        }

        if (tileTypes[r] != null) {
            tileTypes[r] = null;
            tileDirs[r] = null;
            tileSubs[r] = null;
            tileIds[r] = null;
            tileKinds[r] = null;
        }

        SpriteManager.releaseRecord(r);
    }

    /**
     * Releases only resources with flag bit 0 clear; those with it set stay loaded.
     */
    static void releaseAllResources() {
        for (int type = 0; type < resourceCount; ++type) {
            if ((resourceFlags[type] & 1) == 0) {
                new StringBuffer("释放场景资源:").append(type).append(" ").append(resourceNames[type]).toString();
                releaseResource(type);
            }
        }

    }

    public static void loadObjectData() throws IOException {
        DataReader reader;
        (reader = new DataReader()).open("/gd/" + objectFileName);
        // With a count of 0, no arrays are allocated and the previous ones stay in place.
        if ((resourceCount = (short) ByteUtil.toUnsigned(reader.readByte())) > 0) {
            resourceKinds = new byte[resourceCount];
            resourceFlags = new byte[resourceCount];
            resourceSizes = new byte[resourceCount];
            resourceSubCounts = new byte[resourceCount];
            resourceIds = new byte[resourceCount];
            resourceNames = new String[resourceCount];
            tileData = new short[resourceCount][];
            tileTypes = new byte[resourceCount][];
            tileDirs = new byte[resourceCount][];
            tileSubs = new byte[resourceCount][];
            tileKinds = new byte[resourceCount][];
            tileIds = new short[resourceCount][];
            resourceX = new short[resourceCount];
            resourceY = new short[resourceCount];
            resourceW = new short[resourceCount];
            resourceH = new short[resourceCount];
            SpriteManager.allocRecords(resourceCount);
            // The four per-resource byte tables come as whole blocks of resourceCount bytes each,
            // before any names.
            resourceKinds = reader.readBytes(resourceKinds, 0, resourceCount);
            resourceFlags = reader.readBytes(resourceFlags, 0, resourceCount);
            resourceSizes = reader.readBytes(resourceSizes, 0, resourceCount);
            resourceSubCounts = reader.readBytes(resourceSubCounts, 0, resourceCount);
            for (int resIdx = 0; resIdx < resourceCount; ++resIdx) {
                resourceNames[resIdx] = reader.readString();
                resourceX[resIdx] = reader.readShort();
                resourceY[resIdx] = reader.readShort();
                resourceW[resIdx] = reader.readShort();
                resourceH[resIdx] = reader.readShort();
                // Resources with flag bit 0 set are loaded inline because their tile data follows
                // their box in the stream; the others read nothing more here.
                if ((resourceFlags[resIdx] & 1) == 1) {
                    loadResource(reader, resIdx);
                }
            }

        }

        // One byte between the resources and the item table is read and ignored.
        reader.readByte();
        loadItemTable(reader);
        reader.close();
    }
}
