/**
 * The browsing part of a list of slots: the slots of one category are gathered in cells, shown
 * columns wide and rows high from scrollRow on, with a cursor over them.
 */
public abstract class BaseStore {
	int columns = 1;
	int rows = 1;
	int scrollRow;
	int scrollCol;
	boolean wrap;
	protected short[] cells;
	protected int cellCount;
	protected int cursor = -1;

	/** The category of the item in a slot. */
	abstract int categoryAt(int slotIndex);

	/** The number of filled slots. */
	abstract int getCount();

	/** Gathers the slots whose item is of this category and puts the cursor on the first. */
	public final void setCategory(int category) {
		cells = new short[getCount()];
		cellCount = 0;
		for (int i = 0; i < getCount(); i++) {
			if (categoryAt(i) == category) {
				cells[cellCount++] = (short) i;
			}
		}
		scrollRow = 0;
		scrollCol = 0;
		setCursor(cellCount > 0 ? 0 : -1);
	}

	public final void setCursor(int index) {
		cursor = index;
		if (cursor < 0) {
			return;
		}
		int row = cursor / columns;
		if (row < scrollRow) {
			scrollRow = row;
		} else if (row >= scrollRow + rows) {
			scrollRow = row - rows + 1;
		}
	}

	public final int size() {
		return cellCount;
	}

	/** The slot shown at a visible position (column + row * columns), or -1 for none. */
	public final int slotAt(int position) {
		int index = position + scrollRow * columns;
		return index >= 0 && index < cellCount ? cells[index] : -1;
	}

	public final int currentSlot() {
		return cells[cursor];
	}

	/** The visible row of the cursor. */
	public final int selectedRow() {
		return cursor < 0 ? -1 : cursor / columns - scrollRow;
	}

	/** Moves the cursor n places back; it stops at the first, or wraps to the last with wrap. */
	public final void scrollUp(int n) {
		if (cellCount == 0) {
			return;
		}
		int index = cursor - n;
		setCursor(index >= 0 ? index : wrap ? cellCount - 1 : 0);
	}

	/** Moves the cursor n places on; it stops at the last, or wraps to the first with wrap. */
	public final void scrollDown(int n) {
		if (cellCount == 0) {
			return;
		}
		int index = cursor + n;
		setCursor(index < cellCount ? index : wrap ? 0 : cellCount - 1);
	}
}
