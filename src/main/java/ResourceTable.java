/*
 * Loads one named table from three resources under ResourcePath.root. A .stn string list goes into
 * names, and a binary .sct file supplies sizes, flags, keys and raw data. Then either a string
 * list goes into texts or a short table goes into frames, chosen by isStringArray. releaseAll
 * drops the references so the memory can be reclaimed.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ResourceTable
{
    int[] offsets;
    int[] sizes;
    String[] names;
    String name;
    byte[] dataBytes;
    private String[] texts;
    short[][] frames;
    private int[] keys;
    byte[] flags;

    protected final void releaseAll()
    {
        if(this.offsets != null) {
            this.offsets = null;
        }
        if(this.sizes != null) {
            this.sizes = null;
        }
        if(this.names != null)
        {
            for(int i = 0; i < this.names.length; i++)
            {
                if(this.names[i] != null) {
                    this.names[i] = null;
                }
            }
            this.names = null;
        }
        if(this.name != null) {
            this.name = null;
        }
        if(this.dataBytes != null) {
            this.dataBytes = null;
        }
        if(this.texts != null)
        {
            for(int i = 0; i < this.texts.length; i++)
            {
                if(this.texts[i] != null) {
                    this.texts[i] = null;
                }
            }
            this.texts = null;
        }
        if(this.keys != null) {
            this.keys = null;
        }
        if(this.flags != null) {
            this.flags = null;
        }
    }

    /**
     * Format: a byte giving the length of offsets (allocated and left zero), an int count, count
     * ints of sizes, then count more ints. The first count-1 of those become flags[1] onward (low
     * 8 bits) and the last is skipped. Next come an int key count with its ints, then an int
     * length and that many data bytes. With count 3 the three flag ints go to flags[1], flags[2]
     * and nowhere. count must be at least 1 because flags[0] is always written. The stream is
     * closed even when reading fails.
     */
    private void readFile(String path)
    throws IOException
    {
        InputStream inputStream = getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(inputStream);
        try
        {
            this.offsets = new int[dis.readByte()];
            int stringCount = dis.readInt();
            this.sizes = new int[stringCount];
            for(int i = 0; i < stringCount; i++) {
                this.sizes[i] = dis.readInt();
            }
            this.flags = new byte[stringCount];
            this.flags[0] = 0;
            for(int i = 0; i < stringCount; i++){
                if(i != stringCount - 1){
                    this.flags[(i + 1)] = ((byte)dis.readInt());
                    continue;
                }
                dis.readInt();
            }
            int keyCount = dis.readInt();
            this.keys = new int[keyCount];
            for(int i = 0; i < keyCount; i++) {
                this.keys[i] = dis.readInt();
            }
            int dataLength = dis.readInt();
            this.dataBytes = new byte[dataLength];
            dis.readFully(this.dataBytes, 0, dataLength);
        }
        finally
        {
            inputStream.close();
        }
    }

    protected ResourceTable(String name, boolean isStringArray)
    throws IOException
    {
        this.name = name;
        String path = new StringBuffer().append(ResourcePath.root).append(name).append(".stn").toString();
        this.names = StringTable.load(this.names, path, true);
        readFile(new StringBuffer().append(ResourcePath.root).append(name).append(".sct").toString());
        // Only one of texts and frames is filled; the other stays null.
        if(isStringArray) {
            this.texts = StringTable.load(this.texts, new StringBuffer(String.valueOf(
                ResourcePath.root)).append(name).append(ResourcePath.suffix).toString(),
                true);
        }else {
            this.frames = TextLayout.loadShortTable(new StringBuffer().append(
                ResourcePath.root).append(name).append(ResourcePath.suffix).toString());
        }
    }
}
