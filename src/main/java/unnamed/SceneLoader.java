package unnamed;

import java.io.IOException;

/**
 * Scene loader for scene binary files.
 */
public final class SceneLoader {
    private byte sceneId;
    public byte gridCount;
    public byte[] gridData;
    public int sceneOffset;

    public final byte getSceneId() {
        return this.sceneId;
    }

    /**
     * The file path is /sc/scene_<scene>_<sub>.dat. The order is: input name, resources, layer
     * sprites, then 9 bytes for each grid entry.
     */
    public final void loadScene(int sceneIndex, int subIndex) throws IOException {
        this.sceneId = (byte)sceneIndex;
        int sceneNo = sceneIndex;
        int subStage = subIndex;
        DataReader dataIs = new DataReader();
        dataIs.open((new StringBuffer("/sc/scene_")).append(sceneNo).append("_").append(subStage).append(".dat").toString());
        SceneData.input.load(dataIs.readString());
        SceneData.input.setPosition(0, 0);
        readLayers(dataIs);
        this.clearGrid();
        this.gridCount = dataIs.readByte();
        int gridSize = this.gridCount * 9;
        if (gridSize > 0) {
            this.gridData = new byte[gridSize];
            this.gridData = dataIs.readBytes(this.gridData, 0, gridSize);
        }
        dataIs.close();
    }

    public static void enterMap() {
        SceneData.releaseAllResources();
        SpriteCache.destroy(false);
    }

    public final void refreshScene() {
        this.clearGrid();
        SceneData.input.release();
        SceneData.map.reset();
        SceneData.releaseAllResources();
        SpriteCache.destroy(false);
    }

    public final void showScene() {
        this.clearGrid();
        SceneData.input.release();
        SceneData.map.reset();
        SceneData.releaseAllResources();
        // The only difference from refreshScene is the true flag passed to SpriteCache.destroy.
        SpriteCache.destroy(true);
    }

    /**
     * The number of layers comes from SceneData.map, so the map must be loaded before this runs.
     * Argument order matters here, because each readByte and readShort call takes the next value
     * from the stream in order.
     */
    private static void readLayers(DataReader dataIs) throws IOException {
        byte resCount = dataIs.readByte();

        for(int i = 0; i < resCount; ++i) {
            byte resId = dataIs.readByte();
            SceneData.loadResource(dataIs, resId);
        }

        for(int layer = 0; layer < SceneData.map.layerCount; ++layer) {
            byte spriteCount = dataIs.readByte();
            new StringBuffer("\u5c42").append(layer).append(" \u573a\u666f\u7cbe\u7075\u6570:").append(spriteCount).toString();
            if (spriteCount > 0) {

                for(int spriteIndex = 0; spriteIndex < spriteCount; ++spriteIndex) {
                    short mapX = dataIs.readShort();
                    short mapY = dataIs.readShort();
                    byte spriteId = dataIs.readByte();
                    SceneData.map.addSprite(layer, spriteIndex, mapX, mapY, spriteId, dataIs.readByte(), dataIs.readByte(), dataIs.readByte(), dataIs.readByte(), dataIs.readByte(), dataIs.readShort());
                    SpriteManager.drawCellSprite(layer, spriteIndex, spriteId, mapX, mapY, dataIs.readByte(), dataIs.readShort(), dataIs.readShort(), dataIs.readShort(), dataIs.readShort(), dataIs.readByte(), dataIs.readByte());
                }
            }
        }

    }

    private void clearGrid() {
        this.gridData = null;
        this.gridCount = 0;
    }
}
