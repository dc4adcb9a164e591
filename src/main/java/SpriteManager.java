import java.io.IOException;

/**
 * Per resource: the record that closes each object.dat block (records, indexed by actor type),
 * and per actor placed by a scene file: its scene values (cells[layer][index], see SpriteState).
 * The actor engine (ActorManager) takes its boxes and actions from the sprite files and the
 * block's rows instead; this record is read and kept, and the generated data writes it as 0.
 */
public class SpriteManager {
    protected static AnimationData[] records;
    protected static SpriteState[][] cells;

    public static void allocRecords(int size) {
        records = new AnimationData[size];
    }

    public static void allocCells(int size) {
        cells = new SpriteState[size][];
    }

    /**
     * Fields must be read in file order. The unnamed reads skip bytes and shorts that are not
     * stored. partCount also gives the number of parts that follow, each taking 3 bytes plus 4
     * shorts.
     */
    public static void readRecord(int index, DataReader reader) throws IOException {
        records[index] = new AnimationData();
        AnimationData record = records[index];
        record.mode = reader.readByte();
        record.kind = reader.readByte();
        record.group = reader.readByte();
        reader.readByte();
        record.layer = reader.readByte();
        record.flip = reader.readByte();
        record.originX = reader.readShort();
        record.originY = reader.readShort();
        record.offsetX = reader.readShort();
        record.offsetY = reader.readShort();
        record.rotation = reader.readByte();
        record.scale = reader.readByte();
        reader.readShort();
        reader.readShort();
        reader.readShort();
        record.hitX = reader.readByte();
        record.hitY = reader.readByte();
        record.hitW = reader.readByte();
        record.hitH = reader.readByte();
        record.partCount = reader.readByte();
        if (record.partCount > 0) {
            record.parts = new FramePart[record.partCount];

            for (int i = 0; i < record.partCount; ++i) {
                record.parts[i] = new FramePart();
                FramePart part = record.parts[i];
                part.kind = reader.readByte();
                part.group = reader.readByte();
                part.layer = reader.readByte();
                part.x = reader.readShort();
                part.y = reader.readShort();
                part.width = reader.readShort();
                part.height = reader.readShort();
            }

        }
    }

    public static void releaseRecord(int index) {
        if (records[index] != null) {
            records[index].clearParts();
            records[index] = null;
        }

    }

    public static void allocCellRow(int row, int col) {
        cells[row] = new SpriteState[col];
    }

    /**
     * Always resets from record 76. Its position is shifted back by 25 in both directions, and its
     * size is fixed at 50 by 50.
     */
    public static void drawSprite(int row, int col, int curFrame, int dir, int moveLeftIdx, int nextAnimId, int animFlags) {
        if (cells[row][col] == null) {
            cells[row][col] = new SpriteState();
        }

        cells[row][col].reset(76, dir, moveLeftIdx, records[76].hitX, dir - 25, moveLeftIdx - 25, 50, 50, records[76].hitY, records[76].hitW);
    }

    public static void setSceneValues(int layer, int index, int type, int x, int y, int hp, int areaX, int areaY, int areaW, int areaH, int unused1, int unused2) {
        if (cells[layer][index] == null) {
            cells[layer][index] = new SpriteState();
        }

        cells[layer][index].reset(type, x, y, hp, areaX, areaY, areaW, areaH, unused1, unused2);
    }

    public static void releaseAll() {
        if (records != null) {
            for (int i = 0; i < records.length; ++i) {
                if (records[i] != null) {
                    records[i].clearParts();
                    records[i] = null;
                }
            }

            records = null;
        }

        if (cells != null) {
            for (int i = 0; i < cells.length; ++i) {
                int row = i;
                if (cells[row] != null) {
                    for (int j = 0; j < cells[row].length; ++j) {
                        if (cells[row][j] != null) {
                            SpriteState state;
                            (state = cells[row][j]).frameTable = null;
                            cells[row][j] = null;
                        }
                    }

                    cells[row] = null;
                }
            }

            cells = null;
        }

    }
}
