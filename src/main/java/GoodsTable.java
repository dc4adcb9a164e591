/**
 * Static access to the shared tile grid.
 */
public final class GoodsTable {

    /** The grid read by the accessors below. */
    public static ResourceBank bank;

    /**
     * Returns the raw value stored at the given cell.
     */
    public static int getInfo(int col, int row) {
        // The first index is the column, not the row.
        return bank.cells[col][row];
    }

    /**
     * Returns the tile data for the given cell.
     */
    public static short[] getText(int col, int row) {
        return bank.getEntry(col, row);
    }
}
