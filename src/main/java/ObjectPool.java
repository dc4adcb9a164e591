import java.io.IOException;

public final class ObjectPool
{
    public static byte[] data;
    public static short count;
    public static ResourceEntry[] entries;
    public static int capacity;
    public static byte activeCount;
    public static short[] activeIndices;
    public static short[][] activeStates;
    public static byte activeSize;

    private static boolean inRange(int value, int low, int high)
    {
        return (value >= low) && (value < high);
    }
    public static short combineBytes(byte byteA, byte byteB)
    {
        // Little-endian: byteA is the low byte, byteB the high byte; for example 0x34 and 0x12
        // give 0x1234.
        return (short)((byteA & 0xFF) | (byteB << 8 & 0xFF00));
    }
    /**
     * The parameters are not read; sizes are fixed at 80 object ids, 2 entries and 2 active slots.
     */
    public static void init(int first, int second, int third) throws IOException
    {
        /*通用内存管理*/
        count=(short)80;
        if(80>0){
            data=new byte[count];
        }
        /*资源管理*/
        capacity=(byte)2;
        if((byte)2>0){
            entries=new ResourceEntry[capacity];
        }
        /*任务管理器*/
        activeCount=(byte)2;
        if((byte)2>0){
            activeIndices=new short[activeCount];
            activeStates=new short[activeCount][];
            for(int i=0;i<activeCount;i++)
            {
                // -1 marks a free active slot.
                activeIndices[i]=-1;
            }
        }
    }
    public static int allocate(String url, int objId)
    {
        // 已存在的对象以负数记录其槽位
        int foundSlot = -1;
        boolean found = false;
        int useSlot = capacity;
        for(int i=0;i<capacity;i++)
        {
            if(((entries[i])!=null)&&(entries[i].id == objId))
            {
                foundSlot = -i;
                found = true;
                break;
            }
            if(((entries[i])==null)&&(i < useSlot)) {
                useSlot=i;
            }
        }
        if(!found)
        {
            // When full, useSlot equals capacity: the message is printed and nothing is
            // allocated (-1).
            if(useSlot== capacity)
            {
                System.out.println("error: -------------任务容器满了---------");
                return -1;
            }
            foundSlot= useSlot;
        }
        if(found)
        {
            return -foundSlot;
        }
        entries[foundSlot]=new ResourceEntry();
        try
        {
            entries[foundSlot].load(url, objId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A failed load leaves nothing in the pool.
            entries[foundSlot]=null;
            return -1;
        }
        // Object state in data: 0 unseen, 1 allocated, 2 active, 3 done, 4 released. Only 0 moves
        // to 1 here.
        if(data[objId]==0)
        {
            data[objId]=1;
        }
        return foundSlot;
    }
    public static String getText(int slotIndex)
    {
        return entries[activeIndices[slotIndex]].label;
    }
    public static int findMatch(int matchType, int matchKey, int mapId,
        int posX, int posY)
    {
        try
        {
            for(int i=0;i<activeSize;i++)
            {
                // Only active slots whose object is in state 2 take part.
                if((activeIndices[i]< 0)||(data[(entries[activeIndices[i]]).id] != 2))
                {
                    continue;
                }
                if(((matchType == 0) && (entries[(activeIndices[i])].type == 0))||
                    ((matchType == 1) && (entries[(activeIndices[i])].type == 1)))
                {
                    // Types 0 and 1 store key/count pairs in data; each matching key lowers its
                    // counter, and the entry completes when every counter reaches zero.
                    for(int j=0;j<(entries[(activeIndices[i])]).data.length;j+=2)
                    {
                        if((matchKey != (entries[(activeIndices[i])]).data[j])||(
                            activeStates[i][(j / 2)] <= 0)) continue;
                        short[] states=activeStates[i];int stateIndex=(j/2);states[stateIndex]=((short)(states[stateIndex]-1));
                        if(activeStates[i][(j / 2)] > 0) {
                            continue;
                        }
                        boolean done=true;
                        for(int k=0;k<activeStates[i].length;k++)
                        {
                            if(activeStates[i][k]>0)
                            {
                                done=false;
                                break;
                            }
                        }
                        if(done)
                        {
                            markDone(i);
                            return i;
                        }
                    }
                }
                else
                {
                    if((matchType==2)&&((entries[(activeIndices[i])]).type==2))
                    {
                        if(matchKey==(entries[(activeIndices[i])]).height)
                        {
                            markDone(i);
                            return i;
                        }
                    }
                    else
                    {
                        // Type 3 stores key, map, centre x, centre y and radius; a hit needs the
                        // position inside the square of half-side r, upper edges excluded.
                        if((matchType==3)&&((entries[(activeIndices[i])]).type==3))
                        {
                            if((matchKey==(entries[(activeIndices[i])]).data[0])&&(
                                mapId==(entries[(activeIndices[i])]).data[1]))
                            {
                                int cx=((entries[(activeIndices[i])]).data[2]);
                                int cy=((entries[(activeIndices[i])]).data[3]);
                                int r=((entries[(activeIndices[i])]).data[4]);
                                int left=cx-r;
                                int right=cx+r;
                                int up=cy-r;
                                int down=cy+r;
                                if((inRange(posX,left,right))&&(inRange(posY,up,down)))
                                {
                                    markDone(i);
                                    return i;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return -1;
    }
    public static int consume(int matchKey)
    {
        return findMatch(0, matchKey, 0, 0, 0);
    }
    private static void markDone(int index)
    {
        data[(entries[activeIndices[index]]).id] = 3;
    }
    public static int getId(int slotIndex)
    {
        return (entries[activeIndices[slotIndex]]).id;
    }
    public static String getFinishName(int slotIndex) {
        if((entries[(activeIndices[slotIndex])]).label==null)
        {
            return null;
        }
        return new StringBuffer(
            String.valueOf((entries[(activeIndices[slotIndex])]).label)).append(
            "_finish").toString();
    }
    /**
     * Only done (state 3) entries are released; the tail of the active list then shifts down one
     * so active entries stay contiguous.
     */
    public static void release(int slotIndex)
    {
        if(data[(entries[activeIndices[slotIndex]]).id] == 3)
        {
            data[(entries[activeIndices[slotIndex]]).id] = 4;
            entries[(activeIndices[slotIndex])].clear();
            entries[(activeIndices[slotIndex])]=null;
            activeIndices[slotIndex]=-1;
            if(activeStates[slotIndex]!=null)
            {
                activeStates[slotIndex]=null;
            }
            activeSize=((byte)(activeSize - 1));
            for(int i=slotIndex;i<activeSize;i++)
            {
                activeIndices[i]=activeIndices[(i+1)];
                activeStates[i]=activeStates[(i+1)];
                activeIndices[(i+1)]=-1;
                if(activeStates[(i+1)]!=null)
                {
                    activeStates[(i+1)]=null;
                }
            }
        }
    }
}
