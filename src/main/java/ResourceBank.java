import java.io.IOException;

/**
 * A table of entries with number fields (a .bin file) and text fields (a .str file), as used for
 * /goods.* and /tiku.*. The .bin file holds an i16 entry count, an i16 field count and then the
 * fields of each entry as i16 values. The .str file holds an i16 count of text fields per entry
 * and an i16 entry count, then entry by entry and field by field an i16 length and that many i16 glyph values
 * (the text encoding of TextLayout). All numbers are little endian.
 */
public final class ResourceBank {
	/** cells[entry][field]: the number fields. */
	int[][] cells;
	private short[][] texts;
	private int textFields;

	public ResourceBank() {
	}

	public final void loadBin(String path) throws IOException {
		DataReader r = new DataReader();
		r.open(path);
		cells = new int[r.readShort()][r.readShort()];
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				cells[i][j] = r.readShort();
			}
		}
		r.close();
	}

	public final void loadStr(String path) throws IOException {
		DataReader r = new DataReader();
		r.open(path);
		textFields = r.readShort();
		texts = new short[r.readShort() * textFields][];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = new short[r.readShort()];
			for (int j = 0; j < texts[i].length; j++) {
				texts[i][j] = r.readShort();
			}
		}
		r.close();
	}

	/** The text of one field of an entry. */
	public final short[] getEntry(int entry, int field) {
		return texts[entry * textFields + field];
	}
}
