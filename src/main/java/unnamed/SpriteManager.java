package unnamed;

import java.io.IOException;

public class SpriteManager {
    protected static Frame[] records;
    protected static SpriteState[][] cells;

    public static void allocRecords(int size) {
        records = new Frame[size];
    }

    public static void allocCells(int size) {
        cells = new SpriteState[size][];
    }

    /**
     * Fields must be read in file order. The unnamed reads skip bytes and shorts that are not
     * stored. rotation also gives the number of parts that follow, each taking 3 bytes plus 4
     * shorts.
     */
    public static void readRecord(int index, DataReader r) throws IOException {
        records[index] = new Frame();
        Frame frame = records[index];
        DataReader reader = r;
        Frame record = frame;
        frame.hitType = reader.readByte();
        record.offsetXByte = reader.readByte();
        record.offsetYByte = reader.readByte();
        reader.readByte();
        record.colorIndex = reader.readByte();
        record.alpha = reader.readByte();
        record.boxX = reader.readShort();
        record.boxY = reader.readShort();
        record.boxW = reader.readShort();
        record.boxH = reader.readShort();
        record.mirrorX = reader.readByte();
        record.mirrorY = reader.readByte();
        reader.readShort();
        reader.readShort();
        reader.readShort();
        record.moveY = reader.readByte();
        record.moveZ = reader.readByte();
        record.moveW = reader.readByte();
        record.moveX = reader.readByte();
        record.rotation = reader.readByte();
        if (record.rotation > 0) {
            record.parts = new FramePart[record.rotation];

            for (int i = 0; i < record.rotation; ++i) {
                record.parts[i] = new FramePart();
                FramePart part = record.parts[i];
                DataReader reader2 = reader;
                FramePart reader3 = part;
                part.kind = reader2.readByte();
                reader3.originX = reader2.readByte();
                reader3.originY = reader2.readByte();
                reader3.srcX = reader2.readShort();
                reader3.srcY = reader2.readShort();
                reader3.srcW = reader2.readShort();
                reader3.srcH = reader2.readShort();
            }

        }
    }

    public static void releaseRecord(int index) {
        if (records[index] != null) {
            records[index].release();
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

        cells[row][col].reset(76, dir, moveLeftIdx, records[76].moveY, dir - 25, moveLeftIdx - 25, 50, 50, records[76].moveZ, records[76].moveW);
    }

    public static void drawCellSprite(int row, int col, int numCells, int stateId, int cellW, int cellH, int startIndex, int moveW, int moveH, int animMode, int nextAnim, int animSpeed) {
        if (cells[row][col] == null) {
            cells[row][col] = new SpriteState();
        }

        cells[row][col].reset(numCells, stateId, cellW, cellH, startIndex, moveW, moveH, animMode, nextAnim, animSpeed);
    }

    public static void releaseAll() {
        if (records != null) {
            for (int i = 0; i < records.length; ++i) {
                if (records[i] != null) {
                    records[i].release();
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
                            (state = cells[row][j]).frameSeq = null;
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
