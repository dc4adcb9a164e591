/*
 * Reads binary resources from the class path through one DataInputStream, decoding bytes, shorts,
 * ints, two variable-length number forms, length-prefixed UTF-8 strings and text lines. open must
 * run before any read and replaces a stream left open, and close releases it. Every read goes
 * through readFully, so a stream that is too short throws EOFException instead of returning
 * partial data.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 读取字节的帮助类
 *
 */
public final class DataReader {
	private DataInputStream input;
	private static int version = 2;
	private static boolean debug = false;

	public DataReader() {
	}

	public final void open(String path) throws IOException {
		if (input != null) {
			input.close();
			input = null;
		}
		input = new DataInputStream(getClass().getResourceAsStream(path));
	}

	public final void close() throws IOException {
		if (input != null) {
			input.close();
			input = null;
		}
	}

	/**
	 * Skips by reading length bytes into a throwaway array, so it throws EOFException when fewer
	 * bytes remain.
	 */
	public final void skipBytes(int length) throws IOException {
		int count = length;
		DataReader reader = this;
		byte[] bs = new byte[count];
		reader.input.readFully(bs);
	}

	public final byte[] readBytes(byte[] buffer, int offset, int length) throws IOException {
		input.readFully(buffer, offset, length);
		return buffer;
	}

	public final byte readByte() throws IOException {
		byte[] bs = new byte[1];
		input.readFully(bs);
		return bs[0];
	}

	public final short readCompactShort() throws IOException {
		return (short) ByteUtil.toUnsigned(readByte());
	}

	public final short readShort() throws IOException {
		return ByteUtil.toShort(readByte(), readByte(), false);
	}

	public final int readInt() throws IOException {
		return ByteUtil.toInt(readByte(), readByte(), readByte(), readByte(), false);
	}

	/**
	 * Reads one or two bytes. A first value of 127 or less is the result. Otherwise its low 7 bits
	 * are joined to the second byte shifted left by 7, so 0x85 0x02 gives 5 | 2<<7 = 261. A second
	 * byte of 0 or 1 returns the first value alone, high bit included.
	 */
	public final int readVarInt() throws IOException {
		short first;
		if ((first = readCompactShort()) > 127) {
			short second;
			if ((second = readCompactShort()) != 0 && second != 1) {
				return first & 127 | second << 7;
			}
			return first;
		}
		return first;
	}

	/**
	 * A non-negative first byte is the value. Otherwise the second byte's low 7 bits form the high
	 * part and its sign bit negates the result, so 0x81 0x01 gives 129 and 0x81 0x81 gives -129.
	 */
	public final short readVarShort() throws IOException {
		byte b;
		if ((b = readByte()) < 0) {
			byte high;
			short value = (short) (((high = readByte()) & 127) << 7 | b & 127);
			if (high < 0) {
				return (short) -value;
			}
			return value;
		}
		return b;
	}

	public final String readString() throws IOException {
		int len = readVarInt();
		DataReader reader = this;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (int i = 0; i < len; i++) {
			stream.write(reader.readByte());
		}
		byte[] bs = stream.toByteArray();
		stream.reset();
		stream.close();
		String text;
		return text = new String(bs, "UTF-8");
	}

	/**
	 * Returns the next line that holds a non-space character, without its CR or LF. Empty or
	 * all-space lines do not end the scan, but their spaces stay in the result. A 0xFF byte at the
	 * start of a line returns null, and inside a line it ends the line.
	 */
	public final String readLine() throws IOException {
		byte b = -1;
		int blank = 1;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		while (true) {
			if (b == -1) {
				if ((b = readByte()) == -1) {
					return null;
				}
			} else {
				b = readByte();
			}
			if (b == -1) {
				break;
			}
			if (b != 10 && b != 13) {
				if (b != 32) {
					blank = 0;
				}
				stream.write(b);
				continue;
			}
			if (blank == 0) {
				break;
			}
			b = -1;
		}
		byte[] bs = stream.toByteArray();
		stream.reset();
		stream.close();
		String text;
		return text = new String(bs, "UTF-8");
	}

}
