import java.io.IOException;

/**
 * Scene loader for scene binary files.
 */
public final class SceneMap {
    private byte sceneId;
    public byte portCount;
    public byte[] data;
    public int pos;

    public final byte sceneId() {
        return this.sceneId;
    }

    /**
     * The file path is /sc/scene_<scene>_<sub>.dat. The order is: input name, resources, layer
     * sprites, then 9 bytes for each grid entry, then the party member steered in this scene.
     * <pre>
     * str  tile map name (TileLayer.load reads /sc/&lt;name&gt;.map)
     * i8   resource count; per resource: i8 object.dat index, then its block (World.loadResource)
     * per layer (World.scene.layerCount): i8 actor count; per actor 23 bytes:
     *      i16 x, i16 y, i8 type, i8 state, i8 direction, i8 kind, i8 pose, i8 action, i16 cell
     *      (ActorManager.addSprite), then i8 hit points, i16 x, y, w, h of its area, i8, i8
     *      (SpriteManager.setSceneValues, kept in SpriteManager.cells)
     * i8   port count; per port 9 bytes: tile x, y (u8), width, height in tiles, target scene,
     *      target entry, target tile x, y (u8), facing
     * i8   party member steered here (World.playerIndex), -1 to keep the one steered before
     * </pre>
     */
    public final void enter(int sceneIndex, int subIndex) throws IOException {
        this.sceneId = (byte)sceneIndex;
        int sceneNo = sceneIndex;
        int subStage = subIndex;
        DataReader dataIs = new DataReader();
        dataIs.open((new StringBuffer("/sc/scene_")).append(sceneNo).append("_").append(subStage).append(".dat").toString());
        World.tiles.load(dataIs.readString());
        World.tiles.setPosition(0, 0);
        readLayers(dataIs);
        this.clearPorts();
        this.portCount = dataIs.readByte();
        int portBytes = this.portCount * 9;
        if (portBytes > 0) {
            this.data = new byte[portBytes];
            this.data = dataIs.readBytes(this.data, 0, portBytes);
        }
        // The newly steered member takes over the place and facing of the one steered before.
        byte member = dataIs.readByte();
        if (member >= 0 && member != World.playerIndex) {
            World.scene.handOver(World.playerLayer, World.playerIndex, member);
            World.playerIndex = member;
        }
        dataIs.close();
    }

    public static void clearCache() {
        World.releaseAllResources();
        SpriteCache.releaseSprites(false);
    }

    public final void unload() {
        this.clearPorts();
        World.tiles.release();
        World.scene.reset();
        World.releaseAllResources();
        SpriteCache.releaseSprites(false);
    }

    public final void release() {
        this.clearPorts();
        World.tiles.release();
        World.scene.reset();
        World.releaseAllResources();
        // The only difference from unload is the true flag passed to SpriteCache.releaseSprites.
        SpriteCache.releaseSprites(true);
    }

    /**
     * The number of layers comes from World.scene, so the map must be loaded before this runs.
     * Argument order matters here, because each readByte and readShort call takes the next value
     * from the stream in order.
     */
    private static void readLayers(DataReader dataIs) throws IOException {
        byte resCount = dataIs.readByte();

        for(int i = 0; i < resCount; ++i) {
            byte resId = dataIs.readByte();
            World.loadResource(dataIs, resId);
        }

        for(int layer = 0; layer < World.scene.layerCount; ++layer) {
            byte spriteCount = dataIs.readByte();
            new StringBuffer("\u5c42").append(layer).append(" \u573a\u666f\u7cbe\u7075\u6570:").append(spriteCount).toString();
            if (spriteCount > 0) {

                for(int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
                    short mapX = dataIs.readShort();
                    short mapY = dataIs.readShort();
                    byte spriteId = dataIs.readByte();
                    World.scene.addSprite(layer, spriteIndex, mapX, mapY, spriteId, dataIs.readByte(), dataIs.readByte(), dataIs.readByte(), dataIs.readByte(), dataIs.readByte(), dataIs.readShort());
                    SpriteManager.setSceneValues(layer, spriteIndex, spriteId, mapX, mapY, dataIs.readByte(), dataIs.readShort(), dataIs.readShort(), dataIs.readShort(), dataIs.readShort(), dataIs.readByte(), dataIs.readByte());
                }
            }
        }

    }

    private void clearPorts() {
        this.data = null;
        this.portCount = 0;
    }
}
