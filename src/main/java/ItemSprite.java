/*
 * Loads a binary UI description (a colour palette, nine-slot frames, paired frames called pro
 * frames, and sprite groups) and draws sprite groups through a GraphicsWrapper. load must run
 * before draw. draw walks one group and sends each entry to a single image tile, to
 * drawFrameLayers, or to drawProFrame, which draws two nine-slot frames side by side.
 * drawFrameLayers fills the centre and draws the four corners, cut to fit by computeSplit. It then
 * draws each edge, either as a repeated tile through drawTiledRange or as palette-coloured lines
 * through drawEdgeRun. The corner size fields and splitX and splitY are scratch state that every
 * frame draw overwrites.
 */
import java.io.IOException;

/**
 * Renders SEUI/SEUiFrame data with ProFrames and sprite groups.
 */
public final class ItemSprite {
    public byte proFrameCount;
    /**
     * Six bytes per entry: left frame index, right frame index, left width, right width, shared
     * height, and the gap between the two halves. A negative frame index skips that half.
     */
    public byte[][] proFrames;
    public byte frameCount;
    /**
     * Byte length of each frame's nine slot arrays, set by load from the slot's mode byte. A
     * length of 1 means the slot holds only its mode.
     */
    public byte[][] slotLengths;
    /**
     * Indexed [frame][slot][byte] with nine slots per frame. Slots 0, 2, 6 and 8 are drawn at the
     * corners, 1 and 7 along the top and bottom, 3 and 5 along the left and right, and 4 fills the
     * inside. Byte 0 of every slot is its mode, and mode 0 draws nothing.
     */
    public byte[][][] slotData;
    public byte spriteGroupCount;
    /**
     * Entries used per group; draw reads only this many rows of groupSprites.
     */
    private byte[] groupSpriteCount;
    /**
     * Six shorts per sprite: kind (0 single image tile, 1 nine-slot frame, 2 pro frame, -1
     * skipped), index, x offset and y offset. For kind 1 the last two are width and height; for
     * kind 0 the fifth value is the alpha.
     */
    public short[][][] groupSprites;
    public ImageSet image;
    /**
     * Colours built from three bytes each. Edge runs index this array with an unsigned byte, so
     * each colour byte must be below paletteCount.
     */
    public int[] palette;
    public byte paletteCount;
    public byte tapPageCount;
    /**
     * Raw block of tapPageCount plus 7 bytes, kept exactly as read.
     */
    public byte[] tapPageData;
    /**
     * Output of computeSplit, the fitted first and second size, read back right after each call.
     */
    private int splitX;
    private int splitY;
    /**
     * Corner tile sizes for the frame being drawn. Each drawFrameLayers call sets them first to
     * the tile size and then to the fitted size.
     */
    private int topLeftWidth;
    private int topLeftHeight;
    private int topRightWidth;
    private int topRightHeight;
    private int bottomLeftWidth;
    private int bottomLeftHeight;
    private int bottomRightWidth;
    private int bottomRightHeight;

    /**
     * Draws two nine-slot frames that share height [4]. The left one goes at x with width [2]; the
     * right one starts after the left width plus gap [5] and has width [3]. Example: widths 40 and
     * 30 with gap 4 at x 10 put the right frame at x 54.
     */
    private void drawProFrame(GraphicsWrapper painter, int frameIndex, int x, int y) {
        int frame = frameIndex;
        if (this.proFrames[frame][0] >= 0) {
            drawFrameLayers(painter, this.proFrames[frame][0], x, y, this.proFrames[frame][2], this.proFrames[frame][4]);
        }
        if (this.proFrames[frame][1] >= 0) {
            drawFrameLayers(painter, this.proFrames[frame][1], x + this.proFrames[frame][2] + this.proFrames[frame][5], y, this.proFrames[frame][3], this.proFrames[frame][4]);
        }
    }

    /**
     * Repeats one tile from start toward end, along x when vertical is 0 and along y otherwise, at
     * the fixed other coordinate. Whole tiles come first, then one tile cut to the space left.
     * Example: start 10, end 45 and tile width 16 draw whole tiles at 10 and 26, then a 3-pixel
     * slice at 42. An empty or reversed range draws nothing.
     */
    private void drawTiledRange(GraphicsWrapper painter, int tileIndex, int vertical, int fixed, int start, int end, int alpha, int anchor) {
        int tile = tileIndex;
        int orientation = vertical;
        int constant = fixed;
        int clipStart = start;
        int clipEnd = end;
        if (clipStart >= clipEnd) {
            return;
        }
        int a = alpha;
        int m = anchor;
        GraphicsWrapper g = painter;
        int pos = clipStart;
        int step;
        if (orientation == 0) {
            step = this.image.getWidth(tile);
        } else {
            step = this.image.getHeight(tile);
        }

        while (pos + step <= clipEnd) {
            if (orientation == 0) {
                g.drawFrame(this.image, tile, pos, constant, m, a);
            } else {
                g.drawFrame(this.image, tile, constant, pos, m, a);
            }

            pos += step;
        }

        int remain;
        // After the loop fewer than step pixels remain, so the remainder equals end minus pos;
        // zero means the whole tiles fitted exactly.
        if ((remain = (clipEnd - pos) % step) > 0) {
            if (orientation == 0) {
                g.drawFrameRegion(this.image, tile, pos, constant, m, a, 0, 0, remain, this.image.getHeight(tile));
            } else {
                g.drawFrameRegion(this.image, tile, constant, pos, m, a, 0, 0, this.image.getWidth(tile), remain);
            }
        }

    }

    /**
     * Draws one line per colour byte (slot bytes from index 2 on), each in its palette colour.
     * After each line the whole line shifts by (stepX, stepY), so the lines stack inward from the
     * edge. Example: three colour bytes on the top edge with stepY 1 draw lines at edgePos,
     * edgePos+1 and edgePos+2.
     */
    private void drawEdgeRun(GraphicsWrapper painter, int frameIndex, int edgeIndex, int x1, int y1, int x2, int y2, int stepX, int stepY) {
        int frame = frameIndex;
        int edge = edgeIndex;
        int startX = x1;
        int startY = y1;
        int endX = x2;
        int endY = y2;
        int offX = stepX;
        int offY = stepY;
        // This test skips a vertical run whose start is not above its end, and the next test skips
        // a horizontal run whose start is not left of its end, so corners that meet or overlap
        // leave no line.
        if (startX != endX || startY < endY) {
            if (startY != endY || startX < endX) {
                // A slot of 2 bytes or less holds no colour bytes after the two header bytes.
                if (this.slotLengths[frame][edge] > 2) {
                    GraphicsWrapper g = painter;
                    int px1 = startX;
                    int py1 = startY;
                    int px2 = endX;
                    int py2 = endY;

                    for (int i = 2; i < this.slotData[frame][edge].length; ++i) {
                        g.setColor(this.palette[ByteUtil.toUnsigned(this.slotData[frame][edge][i])]);
                        g.drawLine(px1, py1, px2, py2);
                        px1 += offX;
                        py1 += offY;
                        px2 += offX;
                        py2 += offY;
                    }

                }
            }
        }
    }

    // Fits two corner sizes into the total; the results go to splitX and splitY.
    private void computeSplit(int startA, int startB, int total) {
        // Sizes that already fit the total are kept. Otherwise equal sizes each get half. For
        // unequal sizes, the larger is cut to half the total and then grown by however much the
        // smaller falls short of that half; a smaller size at or above half is also cut to half.
        // Example: 20 and 6 in 20 give 14 and 6; 30 and 12 in 20 give 10 and 10; 11 and 11 in 21
        // give 10 and 10.
        int a = startA;
        int b = startB;
        int sum = total;
        if (a + b > sum) {
            int a1;
            if (a == b) {
                a1 = sum / 2;
                b = a1;
                a = a1;
            } else if (a > b) {
                a = sum / 2;
                if (b >= a) {
                    b = a;
                } else {
                    a += a - b;
                }
            } else {
                b = sum / 2;
                if (a >= b) {
                    a = b;
                } else {
                    b += b - a;
                }
            }
        }

        this.splitX = a;
        this.splitY = b;
    }

    /**
     * Draws nine-slot frame frameIndex into the box x, y, width, height in a fixed order: centre,
     * four corners, then the top, bottom, left and right edges, so later parts paint over the
     * fill. Nothing is drawn when width or height is 0 or less, or when no image is loaded.
     */
    private void drawFrameLayers(GraphicsWrapper painter, int frameIndex, int x, int y, int width, int height) {
        int frame = frameIndex;
        int sx = x;
        int sy = y;
        int sw = width;
        int sh = height;
        if (sw > 0 && sh > 0) {
            if (this.image != null) {
                // Centre mode 1 tiles image [5] with alpha [6] over the box shrunk by the insets
                // [1] left, [2] top, [3] right and [4] bottom.
                if (this.slotData[frame][4][0] == 1) {
                    int fillId = this.slotData[frame][4][5];
                    int fillAlpha = this.slotData[frame][4][6];
                    int innerLeft = sx + this.slotData[frame][4][1];
                    int innerTop = sy + this.slotData[frame][4][2];
                    int innerRight = sx + sw - this.slotData[frame][4][3];
                    int innerBottom = sy + sh - this.slotData[frame][4][4];
                    int stepX = this.image.getWidth(fillId);
                    int stepY = this.image.getHeight(fillId);

                    for (int py = innerTop; py < innerBottom; py += stepY) {
                        for (int px = innerLeft; px < innerRight; px += stepX) {
                            int clipped = 0;
                            int w = stepX;
                            int h = stepY;
                            // A tile that reaches the inner bottom or right edge is cut to what is
                            // left. Example: inner left 4, inner right 40 and tile width 16 draw
                            // full tiles at 4 and 20, and at 36 a tile only 4 pixels wide.
                            if (py + stepY >= innerBottom) {
                                clipped = 1;
                                h = innerBottom - py;
                            }

                            if (px + stepX >= innerRight) {
                                clipped = 1;
                                w = innerRight - px;
                            }

                            if (clipped != 0) {
                                painter.drawFrameRegion(this.image, fillId, px, py, 0, fillAlpha, 0, 0, w, h);
                            } else {
                                painter.drawFrame(this.image, fillId, px, py, 0, fillAlpha);
                            }
                        }
                    }
                } else if (this.slotData[frame][4][0] == 2) {
                    // Centre mode 2 fills the same inset box with the RGB colour in bytes 5 to 7,
                    // each masked to 0..255.
                    int r = this.slotData[frame][4][5] & 255;
                    int g1 = this.slotData[frame][4][6] & 255;
                    int b = this.slotData[frame][4][7] & 255;
                    painter.setColorRgb(r, g1, b);
                    painter.fillRect(sx + this.slotData[frame][4][1], sy + this.slotData[frame][4][2], sw - this.slotData[frame][4][1] - this.slotData[frame][4][3], sh - this.slotData[frame][4][2] - this.slotData[frame][4][4]);
                }

                // A corner with mode 1 takes its size from its tile [1]. Any other mode counts as
                // size 0, which lets the opposite corner on that side keep up to the full length
                // when fitted.
                if (this.slotData[frame][0][0] == 1) {
                    this.topLeftWidth = this.image.getWidth(this.slotData[frame][0][1]);
                    this.topLeftHeight = this.image.getHeight(this.slotData[frame][0][1]);
                } else {
                    this.topLeftWidth = 0;
                    this.topLeftHeight = 0;
                }

                if (this.slotData[frame][6][0] == 1) {
                    this.bottomLeftWidth = this.image.getWidth(this.slotData[frame][6][1]);
                    this.bottomLeftHeight = this.image.getHeight(this.slotData[frame][6][1]);
                } else {
                    this.bottomLeftWidth = 0;
                    this.bottomLeftHeight = 0;
                }

                if (this.slotData[frame][2][0] == 1) {
                    this.topRightWidth = this.image.getWidth(this.slotData[frame][2][1]);
                    this.topRightHeight = this.image.getHeight(this.slotData[frame][2][1]);
                } else {
                    this.topRightWidth = 0;
                    this.topRightHeight = 0;
                }

                if (this.slotData[frame][8][0] == 1) {
                    this.bottomRightWidth = this.image.getWidth(this.slotData[frame][8][1]);
                    this.bottomRightHeight = this.image.getHeight(this.slotData[frame][8][1]);
                } else {
                    this.bottomRightWidth = 0;
                    this.bottomRightHeight = 0;
                }

                // The full corner sizes, kept for the tiled edges below.
                int fullTopLeftWidth = this.topLeftWidth, fullTopRightWidth = this.topRightWidth;
                int fullBottomLeftWidth = this.bottomLeftWidth, fullBottomRightWidth = this.bottomRightWidth;
                int fullTopLeftHeight = this.topLeftHeight, fullBottomLeftHeight = this.bottomLeftHeight;
                int fullTopRightHeight = this.topRightHeight, fullBottomRightHeight = this.bottomRightHeight;
                // Fits each pair of corners that share a side: widths against the box width for
                // the top and bottom rows, and heights against the box height for the left and
                // right columns. Each result must be copied out before the next call replaces
                // splitX and splitY.
                this.computeSplit(this.topLeftWidth, this.topRightWidth, sw);
                this.topLeftWidth = this.splitX;
                this.topRightWidth = this.splitY;
                this.computeSplit(this.bottomLeftWidth, this.bottomRightWidth, sw);
                this.bottomLeftWidth = this.splitX;
                this.bottomRightWidth = this.splitY;
                this.computeSplit(this.topLeftHeight, this.bottomLeftHeight, sh);
                this.topLeftHeight = this.splitX;
                this.bottomLeftHeight = this.splitY;
                this.computeSplit(this.topRightHeight, this.bottomRightHeight, sh);
                this.topRightHeight = this.splitX;
                this.bottomRightHeight = this.splitY;
                // Corner tiles are cut from their top-left source pixel to the fitted size. Byte
                // [2] is the alpha, and bytes [3] and [4] are the offsets in from the box sides.
                if (this.slotData[frame][0][0] == 1) {
                    painter.drawFrameRegion(this.image, this.slotData[frame][0][1], sx + this.slotData[frame][0][3], sy + this.slotData[frame][0][4], 0, this.slotData[frame][0][2], 0, 0, this.topLeftWidth, this.topLeftHeight);
                }

                if (this.slotData[frame][2][0] == 1) {
                    // The anchor values 24, 20 and 40 are passed so the corner lines up on its own
                    // side, using the GraphicsWrapper's anchor meaning.
                    painter.drawFrameRegion(this.image, this.slotData[frame][2][1], sx + sw - this.slotData[frame][2][3], sy + this.slotData[frame][2][4], 24, this.slotData[frame][2][2], 0, 0, this.topRightWidth, this.topRightHeight);
                }

                if (this.slotData[frame][6][0] == 1) {
                    // Bottom-left subtracts its fitted height from the bottom itself. Top-right
                    // and bottom-right pass the box side directly together with anchors 24 and 40.
                    painter.drawFrameRegion(this.image, this.slotData[frame][6][1], sx + this.slotData[frame][6][3], sy + sh - this.slotData[frame][6][4] - this.bottomLeftHeight, 20, this.slotData[frame][6][2], 0, 0, this.bottomLeftWidth, this.bottomLeftHeight);
                }

                if (this.slotData[frame][8][0] == 1) {
                    painter.drawFrameRegion(this.image, this.slotData[frame][8][1], sx + sw - this.slotData[frame][8][3], sy + sh - this.slotData[frame][8][4], 40, this.slotData[frame][8][2], 0, 0, this.bottomRightWidth, this.bottomRightHeight);
                }

                int edgePos;
                if (this.slotData[frame][1][0] == 1) {
                    // The tiled edge runs between the full corner tile widths (0 for a corner
                    // without a tile), not the shrunk split widths.
                    this.drawTiledRange(painter, this.slotData[frame][1][1], 0, sy + this.slotData[frame][1][3], sx + fullTopLeftWidth, sx + sw - fullTopRightWidth, this.slotData[frame][1][2], 0);
                } else if (this.slotData[frame][1][0] == 2) {
                    // Mode 2 edges read byte 1 as an inset from the box side, so the first line
                    // lies at the side plus the inset minus 1. Unlike the tiled edges, these runs
                    // span between the fitted corner sizes.
                    edgePos = sy + this.slotData[frame][1][1] - 1;
                    this.drawEdgeRun(painter, frame, 1, sx + this.topLeftWidth, edgePos, sx + sw - this.topRightWidth, edgePos, 0, 1);
                }

                if (this.slotData[frame][7][0] == 1) {
                    // The bottom and right tiled edges measure their fixed coordinate back from
                    // the far box side by byte 3, and they pass anchors 36 and 24.
                    this.drawTiledRange(painter, this.slotData[frame][7][1], 0, sy + sh - this.slotData[frame][7][3], sx + fullBottomLeftWidth, sx + sw - fullBottomRightWidth, this.slotData[frame][7][2], 36);
                } else if (this.slotData[frame][7][0] == 2) {
                    edgePos = sy + sh - this.slotData[frame][7][1] - 1;
                    // The bottom run starts above the bottom side and steps upward (stepY -1), so
                    // its lines also move into the box.
                    this.drawEdgeRun(painter, frame, 7, sx + this.bottomLeftWidth, edgePos, sx + sw - this.bottomRightWidth, edgePos, 0, -1);
                }

                if (this.slotData[frame][3][0] == 1) {
                    this.drawTiledRange(painter, this.slotData[frame][3][1], 1, sx + this.slotData[frame][3][3], sy + fullTopLeftHeight, sy + sh - fullBottomLeftHeight, this.slotData[frame][3][2], 0);
                } else if (this.slotData[frame][3][0] == 2) {
                    edgePos = sx + this.slotData[frame][3][1] - 1;
                    this.drawEdgeRun(painter, frame, 3, edgePos, sy + this.topLeftHeight, edgePos, sy + sh - this.bottomLeftHeight, 1, 0);
                }

                if (this.slotData[frame][5][0] == 1) {
                    this.drawTiledRange(painter, this.slotData[frame][5][1], 1, sx + sw - this.slotData[frame][5][3], sy + fullTopRightHeight, sy + sh - fullBottomRightHeight, this.slotData[frame][5][2], 24);
                } else if (this.slotData[frame][5][0] == 2) {
                    edgePos = sx + sw - this.slotData[frame][5][1] - 1;
                    // The right run steps left (stepX -1), into the box.
                    this.drawEdgeRun(painter, frame, 5, edgePos, sy + this.topRightHeight, edgePos, sy + sh - this.bottomRightHeight, -1, 0);
                }
            }

        }
    }

    /**
     * Draws every sprite of one group at (xPos, yPos) plus that sprite's own offset, in stored
     * order, so later entries paint over earlier ones. Kind 0 draws a single image tile with
     * anchor 0 and takes its alpha from the fifth value. The outer loop runs once, because the
     * inner loop leaves only by return.
     */
    public final void draw(GraphicsWrapper painter, int group, int[] xy, int xPos, int yPos) {
        while (true) {
            int index = 0;

            while (true) {
                // A group with a count of 0 or less returns here, before its null row array is
                // touched.
                if (index >= this.groupSpriteCount[group]) {
                    return;
                }

                // Null rows, kind -1 and kinds other than 0, 1 and 2 draw nothing.
                if (this.groupSprites[group][index] != null && this.groupSprites[group][index][0] != -1) {
                    if (this.groupSprites[group][index][0] == 1) {
                        this.drawFrameLayers(painter, this.groupSprites[group][index][1], xPos + this.groupSprites[group][index][2], yPos + this.groupSprites[group][index][3], this.groupSprites[group][index][4], this.groupSprites[group][index][5]);
                    } else if (this.groupSprites[group][index][0] == 0) {
                        painter.drawFrame(this.image, this.groupSprites[group][index][1], xPos + this.groupSprites[group][index][2], yPos + this.groupSprites[group][index][3], 0, this.groupSprites[group][index][4]);
                    } else if (this.groupSprites[group][index][0] == 2) {
                        this.drawProFrame(painter, this.groupSprites[group][index][1], xPos + this.groupSprites[group][index][2], yPos + this.groupSprites[group][index][3]);
                    }
                }

                ++index;
            }
        }
    }

    /**
     * Loads the tile image, then reads the sections in a fixed order: palette, frames, pro frames,
     * sprite groups, tap pages. The data is read only when the header string is "SEUI" followed by
     * the short 10000. The reader is closed in either case, also when an exception is thrown.
     */
    public final void load(String imagePath, String dataPath) throws IOException {
        // The image is replaced before the header check, so a data file that fails the check still
        // changes image while the other fields keep their earlier values.
        this.image = ImageSet.load(imagePath);
        DataReader reader = new DataReader();
        reader.open(dataPath);
        try {
            if (reader.readString().equals("SEUI") && reader.readShort() == 10000) {
                this.paletteCount = reader.readByte();
                "color count:".concat(String.valueOf(this.paletteCount));
                // A count of 0 or less (a count byte above 127 reads negative) reads no entries
                // and leaves any array from an earlier load in place; the same holds for each
                // section below.
                if (this.paletteCount > 0) {
                    this.palette = new int[this.paletteCount];

                    for (int index = 0; index < this.paletteCount; ++index) {
                        // Each colour is three stream bytes combined with a leading zero byte by
                        // ByteUtil.toInt.
                        this.palette[index] = ByteUtil.toInt((byte) 0, reader.readByte(), reader.readByte(), reader.readByte(), true);
                    }
                }

                this.frameCount = reader.readByte();
                "SEUiFrame:".concat(String.valueOf(this.frameCount));
                if (this.frameCount > 0) {
                    this.slotData = new byte[this.frameCount][9][];
                    this.slotLengths = new byte[this.frameCount][9];

                    for (int index = 0; index < this.frameCount; ++index) {
                        for (int slot = 0; slot < 9; ++slot) {
                            // The mode byte decides the slot length. Mode 0 gives 1 (the mode
                            // alone); corners give 5; the centre gives 7 for mode 1 or 8 for mode
                            // 2; edges give 4 for any nonzero mode other than 2.
                            byte mode = reader.readByte();
                            int headerLength = 1;
                            byte type = 0;
                            if (mode == 0) {
                                this.slotLengths[index][slot] = 1;
                            } else if (slot != 0 && slot != 2 && slot != 6 && slot != 8) {
                                if (slot != 3 && slot != 5 && slot != 1 && slot != 7) {
                                    if (slot == 4) {
                                        if (mode == 2) {
                                            this.slotLengths[index][slot] = 8;
                                        } else if (mode == 1) {
                                            this.slotLengths[index][slot] = 7;
                                        }
                                    }
                                } else if (mode == 2) {
                                    // Mode 2 edges read two more header bytes: the inset kept at
                                    // index 1, then a colour count, with length count plus 2.
                                    // Example: count 3 makes a 5-byte slot whose bytes 2 to 4 are
                                    // read next.
                                    type = reader.readByte();
                                    this.slotLengths[index][slot] = (byte) (reader.readByte() + 2);
                                    headerLength = 2;
                                } else {
                                    this.slotLengths[index][slot] = 4;
                                }
                            } else {
                                this.slotLengths[index][slot] = 5;
                            }

                            this.slotData[index][slot] = new byte[this.slotLengths[index][slot]];
                            this.slotData[index][slot][0] = mode;
                            if (headerLength == 2) {
                                this.slotData[index][slot][1] = type;
                            }

                            // Only the bytes past the header come from the stream here; the mode,
                            // and for mode 2 edges the inset, were read already.
                            if (this.slotLengths[index][slot] > headerLength) {
                                this.slotData[index][slot] = reader.readBytes(this.slotData[index][slot], headerLength, this.slotLengths[index][slot] - headerLength);
                            }
                        }
                    }
                }

                this.proFrameCount = reader.readByte();
                "SEUiProFrame:".concat(String.valueOf(this.proFrameCount));
                if (this.proFrameCount > 0) {
                    // Six bytes per pro frame, in the layout drawProFrame reads.
                    this.proFrames = new byte[this.proFrameCount][6];

                    for (int index = 0; index < this.proFrameCount; ++index) {
                        this.proFrames[index] = reader.readBytes(this.proFrames[index], 0, 6);
                    }
                }

                this.spriteGroupCount = reader.readByte();
                if (this.spriteGroupCount > 0) {
                    this.groupSprites = new short[this.spriteGroupCount][][];
                    this.groupSpriteCount = new byte[this.spriteGroupCount];

                    for (int index = 0; index < this.spriteGroupCount; ++index) {
                        this.groupSpriteCount[index] = reader.readByte();
                        if (this.groupSpriteCount[index] > 0) {
                            // Six shorts per sprite, read row by row into the layout draw expects.
                            this.groupSprites[index] = new short[this.groupSpriteCount[index]][6];

                            for (int sprite = 0; sprite < this.groupSpriteCount[index]; ++sprite) {
                                for (int i = 0; i < 6; ++i) {
                                    this.groupSprites[index][sprite][i] = reader.readShort();
                                }
                            }
                        }
                    }
                }

                this.tapPageCount = reader.readByte();
                "mTapPageCount:".concat(String.valueOf(this.tapPageCount));
                if (this.tapPageCount > 0) {
                    // The block is tapPageCount plus 7 bytes long; for example 3 pages read 10
                    // bytes.
                    this.tapPageData = new byte[this.tapPageCount + 7];
                    this.tapPageData = reader.readBytes(this.tapPageData, 0, this.tapPageCount + 7);
                }
            }
        } finally {
            reader.close();
        }
    }
}
