/**
 * Byte helpers for the little-endian data files and RMS records. The boolean argument picks big
 * endian (true) or little endian (false) byte order.
 */
public final class ByteUtil {

	public static int toUnsigned(byte b) {
		return b & 0xFF;
	}

	public static int unsigned(byte b) {
		return b & 0xFF;
	}

	public static short toShort(byte a, byte b, boolean bigEndian) {
		if (bigEndian) {
			return (short) ((a & 0xFF) << 8 | (b & 0xFF));
		}
		return (short) ((b & 0xFF) << 8 | (a & 0xFF));
	}

	public static int toInt(byte a, byte b, byte c, byte d, boolean bigEndian) {
		if (bigEndian) {
			return (a & 0xFF) << 24 | (b & 0xFF) << 16 | (c & 0xFF) << 8 | (d & 0xFF);
		}
		return (d & 0xFF) << 24 | (c & 0xFF) << 16 | (b & 0xFF) << 8 | (a & 0xFF);
	}
}
