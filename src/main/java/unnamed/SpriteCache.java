/*
 * Keeps a fixed-size table of character sprites in parallel static arrays indexed by slot: the
 * image bank, packed frame data, packed action data, a flag, the file name and the id. allocate
 * must run first to size the arrays. loadCharacter then fills a chosen slot from three files named
 * after one base name, and findFreeSlot finds the next unused slot. An id of 1000 marks a slot as
 * free, and destroy returns slots to that state, either all of them or only those at or above
 * spriteCount. release resets every slot and drops every static reference.
 */
package unnamed;

import java.io.IOException;

public final class SpriteCache
{
    /**
     * All slot arrays are created together by allocate with the same length, and entry i of each
     * describes the same sprite.
     */
    static ImageBank[] sprites = null;
    static byte[][] frames = null;
    static byte[][] actions = null;
    static byte[] spriteFlags = null;
    static String[] spriteNames = null;
    /**
     * Each slot's id, where 1000 means empty; loadCharacter and findFreeSlot both search it.
     */
    private static short[] spriteIds = null;
    /**
     * Slots below this index survive destroy(false); allocate sets it from its second argument.
     */
    static int spriteCount = 0;

    protected SpriteCache()
    {

    }

    protected static void release()
    {
        destroy(true);
 
        sprites = null;
        frames = null;
        actions = null;
        spriteFlags = null;
        spriteNames = null;
        spriteIds = null;
        loadedIds = null;
        pixelData = null;
        paletteData = null;
        extraData = null;
        pixelData = null;
        paletteData = null;
        extraData = null;
        basePath = null;
        
        System.gc();
    }

    /**
     * Replaces every slot array with a fresh one of newTotal entries, each marked free. The
     * previous arrays are dropped without unload being called, so run destroy first if images are
     * still held.
     */
    protected static void allocate(int newTotal, int allocateCount)
    {
        try
        {
            spriteCount = allocateCount;
            sprites = new ImageBank[newTotal];
            spriteFlags = new byte[newTotal];
            frames = new byte[newTotal][];
            actions = new byte[newTotal][];
            spriteNames = new String[newTotal];
            spriteIds = new short[newTotal];

            // Without this every id would start at 0, which reads as a sprite with id 0 rather
            // than a free slot.
            for (int i = 0; i < spriteIds.length; i++)
            {
                spriteIds[i] = 1000;
            }
        }
        catch (Exception ex)
        {
            new StringBuffer("NewSpriteTypeList Err: ").append(ex.toString()).toString();
        }
    }

    /**
     * With all false only slots from spriteCount to the end are reset; with all true every slot
     * is. A reset slot gets id 1000 and null data, and its image bank is unloaded before the
     * reference is dropped.
     */
    protected static void destroy(boolean all)
    {
        try
        {
            if (sprites == null)
            {
                return;
            }

            if (!all)
            {
                for (int i = spriteCount; i < sprites.length; i++)
                {
                    frames[i] = null;
                    actions[i] = null;
                    spriteNames[i] = null;
                    spriteIds[i] = 1000;
                    if (sprites[i] != null)
                    {
                        sprites[i].unload();
                        sprites[i] = null;

                        if (spriteFlags[i] != -1)
                        {
                  
                            byte flag = spriteFlags[i];
                            spriteFlags[i] = -1;
                        }
                    }
                }
            }
            else
            {
                for (int i = 0; i < sprites.length; i++)
                {
                    frames[i] = null;
                    actions[i] = null;
                    spriteNames[i] = null;
                    spriteIds[i] = 1000;
                    if (sprites[i] != null)
                    {
                        sprites[i].unload();
                        sprites[i] = null;

                        if (spriteFlags[i] != -1)
                        {
                        
                            byte flag = spriteFlags[i];
                            spriteFlags[i] = -1;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            new StringBuffer("DestoryCharacterData Err: ").append(ex.toString()).toString();
        }
    }

    /**
     * Loads file into slot loadIndex unless some slot already holds id. If the id is found, or the
     * target slot already has an image, the call returns with nothing changed, so loading the same
     * id twice is harmless. The image comes from file plus .dat as given, while frames and actions
     * are read from basePath plus file with .frm and .act.
     */
    protected static void loadCharacter(short id, String file, int loadIndex) throws IOException
    {
        try
        {
            short loadedIndex = id;
            byte flag = -1;

            // An id of 999 never counts as found, so it is always loaded anew; an id of 1000
            // matches the free marker of any empty slot.
            for (int i = 0; i < spriteIds.length; i++)
            {
                if (spriteIds[i] == loadedIndex && spriteIds[i] != 999)
                {
                    flag = (byte)i;
                    break;
                }
            }

            if (flag == -1)
            {
                if (sprites[loadIndex] != null)
                {
                    new StringBuffer("LoadCharacterData Err: SpriteImg[").append(loadIndex).append("] is not empty").toString();
                    return;
                }

                short temp = id;
                sprites[loadIndex] = ImageBank.loadImage(new StringBuffer(String.valueOf(file)).append(".dat").toString());
                spriteFlags[loadIndex] = -1;
                frames[loadIndex] = loadFrames(new StringBuffer(String.valueOf(basePath)).append(file).append(".frm").toString());
                actions[loadIndex] = loadActions(new StringBuffer(String.valueOf(basePath)).append(file).append(".act").toString());
                spriteNames[loadIndex] = file;
                spriteIds[loadIndex] = id;
            }
        }
        catch (Exception ex)
        {
            new StringBuffer("LoadCharacterData Err").append(ex.toString()).append("FileName: ").append(file).toString();
            throw ex;
        }
    }

    /**
     * Returns the first slot at or after offset whose id is 1000, or -1 if there is none; e.g. ids
     * {5, 1000, 1000} with offset 2 give 2.
     */
    protected static int findFreeSlot(int offset)
    {
        short target = 1000;
        int result = -1;

        for (int i = offset; i < sprites.length; i++)
        {
            if (spriteIds[i] == target)
            {
                result = i;
                break;
            }
        }

        return result;
    }

    static byte[] pixelData;
    static byte[] paletteData;
    static byte[] extraData;
    public static String basePath;
    private static short[] loadedIds;

    // Reads the file twice: once to size the buffer, once to fill it behind a table of record offsets.
    private static byte[] loadFrames(String path) throws IOException
    {
        // Result layout: the record count in two bytes, a 3-byte entry per record (body offset low
        // byte first, then high byte, then the record's length byte), then the bodies of len*7+8
        // bytes each, packed in file order.
        byte[] data = null;
        byte[] chunkSize = new byte[2];

        try
        {
            DataReader reader = new DataReader();
            reader.open(path);
            reader.skipBytes(20);
            short totalLen;
            short recordSize;
            // Room for the count and the offset table; e.g. 2 records need 2*3+2 = 8 bytes before
            // the first body.
            totalLen = (short)((recordSize = reader.readShort()) * 3 + 2);

            for (int i = 0; i < recordSize; i++)
            {
                short len = reader.readByteAsShort();
                // Each record in the file is one length byte followed by len*7+8 body bytes. For
                // example, lengths 1 and 0 add 15 and 8 to the 8-byte header, for 31 bytes in all,
                // and place the bodies at offsets 8 and 23.
                totalLen += len * 7 + 8;
                reader.skipBytes(len * 7 + 8);
            }

            reader.close();
            reader.open(path);
            data = new byte[totalLen];
            reader.skipBytes(20);
            chunkSize[0] = reader.readByte();
            chunkSize[1] = reader.readByte();
            // The count is rebuilt from its two raw bytes, low byte first, and those same bytes
            // open the result.
            short remaining = (short)((chunkSize[1] << 8) | ((chunkSize[0] & 255)));
            data[0] = chunkSize[0];
            data[1] = chunkSize[1];
            short dataOffset = (short)(remaining * 3 + 2);

            for (int i = 0; i < remaining; i++)
            {
                short len = reader.readByteAsShort();
                data[i * 3 + 2] = (byte)(dataOffset << 8 >> 8);
                data[i * 3 + 3] = (byte)(dataOffset >> 8);
                data[i * 3 + 4] = (byte)len;
                reader.readBytes(data, dataOffset, len * 7 + 8);
                dataOffset += len * 7 + 8;
            }

            reader.close();
        }
        catch (Exception ex)
        {
            new StringBuffer("LoadFrames Err: ").append(ex.toString()).append(path).toString();
            throw ex;
        }

        return data;
    }

    private static byte[] loadActions(String actionPath) throws IOException
    {
        // Result layout: the action count in two bytes, an 8-byte entry per action (body offset
        // low byte first, five bytes copied from the file, frame count), then 12 bytes per frame
        // for all actions in order.
        byte[] actionData = null;
        byte[] sizeBuffer = new byte[2];

        try
        {
            DataReader reader = new DataReader();
            reader.open(actionPath);
            reader.skipBytes(20);
            short totalSize;
            short actionCount;
            // Table size is 8 bytes per action plus 2; e.g. 1 action gives 10, which is also where
            // its frames start.
            totalSize = (short)(((actionCount = reader.readShort()) << 3) + 2);

            for (int i = 0; i < actionCount; i++)
            {
                // In the file each action is 20 unused bytes, a frame-count byte, 5 bytes kept for
                // the table and 22 bytes per frame.
                reader.skipBytes(20);
                short frameCount = reader.readByteAsShort();
                // Only 12 of each frame's 22 bytes are kept; e.g. one action with 2 frames gives
                // 10 + 24 = 34 bytes.
                totalSize += frameCount * 12;
                reader.skipBytes(frameCount * 22 + 5);
            }

            reader.close();
            reader.open(actionPath);
            actionData = new byte[totalSize];
            reader.skipBytes(20);
            sizeBuffer[0] = reader.readByte();
            sizeBuffer[1] = reader.readByte();
            short availableSize = (short)((sizeBuffer[1] << 8) | ((sizeBuffer[0] & 255)));
            actionData[0] = sizeBuffer[0];
            actionData[1] = sizeBuffer[1];
            short dataOffset = (short)((availableSize << 3) + 2);

            for (int i = 0; i < availableSize; i++)
            {
                reader.skipBytes(20);
                short frameSize = reader.readByteAsShort();
                actionData[(i << 3) + 2] = (byte)(dataOffset << 8 >> 8);
                actionData[(i << 3) + 3] = (byte)(dataOffset >> 8);
                reader.readBytes(actionData, (i << 3) + 4, 5);
                actionData[(i << 3) + 9] = (byte)frameSize;

                // from the fourth value on, each value in the file is followed by a byte that is dropped
                for (int j = 0; j < frameSize; j++)
                {
                    // A frame's 22 file bytes become 12: the first two are copied as they are, and
                    // each of the next ten is followed by a byte that is read and dropped.
                    actionData[dataOffset + j * 12] = reader.readByte();
                    actionData[dataOffset + j * 12 + 1] = reader.readByte();
                    actionData[dataOffset + j * 12 + 2] = reader.readByte();
                    byte skipByte = reader.readByte();
                    actionData[dataOffset + j * 12 + 3] = reader.readByte();
                    skipByte = reader.readByte();
                    actionData[dataOffset + j * 12 + 4] = reader.readByte();
                    skipByte = reader.readByte();
                    actionData[dataOffset + j * 12 + 5] = reader.readByte();
                    skipByte = reader.readByte();
                    actionData[dataOffset + j * 12 + 6] = reader.readByte();
                    skipByte = reader.readByte();
                    actionData[dataOffset + j * 12 + 7] = reader.readByte();
                    skipByte = reader.readByte();
                    actionData[dataOffset + j * 12 + 8] = reader.readByte();
                    skipByte = reader.readByte();
                    actionData[dataOffset + j * 12 + 9] = reader.readByte();
                    skipByte = reader.readByte();
                    actionData[dataOffset + j * 12 + 10] = reader.readByte();
                    skipByte = reader.readByte();
                    actionData[dataOffset + j * 12 + 11] = reader.readByte();
                    skipByte = reader.readByte();
                }

                dataOffset += frameSize * 12;
            }

            reader.close();
        }
        catch (Exception ex)
        {
            new StringBuffer("LoadAction Err: ").append(ex.toString()).append(actionPath).toString();
            throw ex;
        }

        return actionData;
    }
}
