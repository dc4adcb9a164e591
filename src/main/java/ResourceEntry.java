/**
 * 从索引数据文件中读取的资源条目
 *
 */
public final class ResourceEntry {
	public ResourceEntry() {
	}

	public int id;
	private String title;
	private String description;
	/** data 的类型 */
	public byte type;
	public short[] data;
	private String source;
	public String label;
	public short owner, target;
	public byte scene;

	/**
	 * Drops the strings and the data array; id, type, owner, target and scene keep their values.
	 */
	public final void clear() {
		if (title != null) {
			title = null;
		}
		if (description != null) {
			description = null;
		}
		if (data != null) {
			data = null;
		}
		if (source != null) {
			source = null;
		}
		if (label != null) {
			label = null;
		}
	}

	/**
	 * The file starts with a short, then a table of 4-byte offsets. After reading the offset for
	 * this index, it skips what remains up to it. For example, index 3 has consumed 2 + 12 + 4 =
	 * 18 bytes, so an offset of 100 skips 82.
	 */
	public final void load(String path, int index) throws Exception {
		id = index;
		DataReader reader;
		(reader = new DataReader()).open(path);
		reader.readShort();
		reader.skipBytes(index << 2);
		int size;
		reader.skipBytes((size = reader.readInt()) - ((index << 2) + 2 + 4));
		DataReader r = reader;
		ResourceEntry entry = this;
		title = r.readString();
		entry.type = r.readByte();
		entry.owner = r.readShort();
		entry.scene = r.readByte();
		entry.target = r.readShort();
		entry.label = r.readString();
		// A label of "n" means none.
		if (entry.label.equals("n")) {
			entry.label = null;
		}
		entry.description = r.readString();
		entry.source = "none";
		r.readByte();
		r.readByte();
		int i = 0;
		// Types 0 and 1 hold count pairs of (short, byte) at data[2i] and data[2i+1]. Type 3 holds
		// five fixed values. Other types read no payload and leave data as it was.
		if (entry.type == 0 || entry.type == 1) {
			byte count = r.readByte();
			entry.data = new short[count << 1];
			for (int idx = 0; idx < count; idx++) {
				entry.data[idx << 1] = r.readShort();
				entry.data[(idx << 1) + 1] = r.readByte();
			}
		} else if (entry.type == 3) {
			entry.data = new short[5];
			entry.data[0] = r.readByte();
			entry.data[1] = r.readByte();
			entry.data[2] = r.readShort();
			entry.data[3] = r.readShort();
			entry.data[4] = r.readByte();
		}
		reader.close();
	}
}
