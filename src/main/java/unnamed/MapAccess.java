package unnamed;

/**
 * Static access to the shared tile grid.
 */
public final class MapAccess {

    /** The grid read by the accessors below. */
    public static TileGrid map;

    /**
     * Returns the raw value stored at the given cell.
     */
    public static int getTile(int col, int row) {
        // The first index is the column, not the row.
        return map.cells[col][row];
    }

    /**
     * Returns the tile data for the given cell.
     */
    public static short[] getTileRow(int col, int row) {
        return map.getTileData(col, row);
    }
}
