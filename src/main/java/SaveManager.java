/*
 * Holds one static byte buffer and a shared cursor for reading or writing a RecordStore record.
 * exists loads a record's bytes for reading, and openForWrite allocates a zeroed buffer for
 * writing. The read and write methods then move position forward, and flush stores the buffer only
 * in write mode before dropping it. Only one record is open at a time, and every read or write
 * call must follow exists or openForWrite.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * RecordStore buffer IO helper.
 */
public final class SaveManager {
    private static int position;
    private static byte[] buffer;
    private static String recordName;
    /**
     * 1 after exists (read), 2 after openForWrite (write); flush checks for 2.
     */
    private static byte mode;

    /**
     * True when record 1 of the named store could be read. Any RecordStoreException, including a
     * missing store, gives false and leaves the buffer null.
     */
    public static boolean exists(String name) {
        if (buffer != null) {
            buffer = null;
        }
        mode = 1;
        recordName = name;
        position = 0;
        try {
            buffer = readRecord(recordName);
            return true;
        } catch (RecordStoreException ignored) {
            return false;
        }
    }

    public static void openForWrite(String name, int size) {
        if (buffer != null) {
            buffer = null;
        }
        mode = 2;
        recordName = name;
        System.gc();
        buffer = new byte[size];
        position = 0;
    }

    /**
     * Only write mode saves the buffer. Either mode then drops the buffer. Returns false when the
     * save failed.
     */
    public static boolean flush() {
        boolean saved = true;
        if (mode == 2) {
            saved = writeRecord(recordName, buffer, buffer.length);
        }
        buffer = null;
        recordName = null;
        position = 0;
        System.gc();
        return saved;
    }

    public static short readShort() {
        return ByteUtil.toShort(buffer[position++], buffer[position++], false);
    }

    /** Four bytes, low byte first. */
    public static int readInt() {
        return ByteUtil.toInt(buffer[position++], buffer[position++], buffer[position++], buffer[position++], false);
    }

    /**
     * Writes two shorts, low half first, so the four bytes come out low byte first, matching
     * readInt.
     */
    public static void writeInt(int value) {
        writeShort(value);
        writeShort(value >> 16);
    }

    public static byte readByte() {
        return buffer[position++];
    }

    /**
     * Writes 2 bytes, low byte first; any higher bits of value are dropped.
     */
    public static void writeShort(int value) {
        buffer[position++] = (byte) (value & 0xFF);
        buffer[position++] = (byte) ((value >> 8) & 0xFF);
    }

    public static void writeByte(int value) {
        buffer[position++] = (byte) (value & 0xFF);
    }

    /**
     * Reads only record 1. The store must already exist, because it is opened without create.
     */
    public static byte[] readRecord(String name) throws RecordStoreException {
        RecordStore store = null;
        store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Returns false when a RecordStore error kept the data from being written. */
    public static boolean writeRecord(String name, byte[] data, int size) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // In a new store, addRecord creates record 1, and setRecord then writes the same data
                // again.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, size);
                }
                store.setRecord(1, data, 0, size);
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }
}
