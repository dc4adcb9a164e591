/*
 * Keeps a small fixed pool of missions as ResourceEntry objects. states holds one progress byte
 * per object id, missions holds the loaded entries, and active and targets hold the tracked slots
 * with their remaining counts. init must run first to size the arrays. allocate loads an entry
 * into a free slot, findMatch (and consume) checks reported events against active missions and
 * marks one done, and release frees a done mission and compacts the active list. active holds
 * indexes into missions, so the getters read missions[active[slot]].
 */
import java.io.IOException;

public final class ObjectPool
{
    public static byte[] states;
    public static short count;
    public static ResourceEntry[] missions;
    public static int capacity;
    public static byte activeCapacity;
    public static short[] active;
    public static short[][] targets;
    public static byte activeCount;

    private static boolean inRange(int value, int low, int high)
    {
        return (value >= low) && (value < high);
    }
    /**
     * Joins two bytes with byteA as the low byte: byteA 0xFF and byteB 0x01 give 0x01FF, 511.
     */
    public static short combineBytes(byte byteA, byte byteB)
    {
        return (short)((byteA & 0xFF) | (byteB << 8 & 0xFF00));
    }
    /**
     * The parameters are not read; sizes are fixed at 80 object ids, 2 missions and 2 active slots.
     */
    public static void init(int first, int second, int third) throws IOException
    {
        /*通用内存管理*/
        count=(short)80;
        if(80>0){
            states=new byte[count];
        }
        /*资源管理*/
        capacity=(byte)2;
        if((byte)2>0){
            missions=new ResourceEntry[capacity];
        }
        /*任务管理器*/
        activeCapacity=(byte)2;
        if((byte)2>0){
            active=new short[activeCapacity];
            targets=new short[activeCapacity][];
            for(int i=0;i<activeCapacity;i++)
            {
                active[i]=-1;
            }
        }
    }
    /**
     * Returns the slot index: the existing slot when an entry with objId is already loaded
     * (without reloading it), or -1 when the pool is full or loading fails. Example with capacity
     * 2: missions[0] holds id 7 and missions[1] is null; allocate for 7 returns 0, and allocate
     * for 9 loads into slot 1.
     */
    public static int allocate(String url, int objId)
    {
        // 已存在的对象以负数记录其槽位
        int foundSlot = -1;
        boolean found = false;
        int useSlot = capacity;
        for(int i=0;i<capacity;i++)
        {
            if(((missions[i])!=null)&&(missions[i].id == objId))
            {
                foundSlot = -i;
                found = true;
                break;
            }
            // useSlot ends as the lowest empty slot seen before any match.
            if(((missions[i])==null)&&(i < useSlot)) {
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
        missions[foundSlot]=new ResourceEntry();
        try
        {
            missions[foundSlot].load(url, objId);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // A failed load leaves nothing in the pool.
            missions[foundSlot]=null;
            return -1;
        }
        // Object states: 0 unseen, 1 allocated, 2 active, 3 done, 4 released. Only 0 moves
        // to 1 here.
        if(states[objId]==0)
        {
            states[objId]=1;
        }
        return foundSlot;
    }
    public static String getLabel(int slotIndex)
    {
        return missions[active[slotIndex]].label;
    }
    /**
     * Returns the active index of the first mission this event completes, or -1; an exception
     * while scanning also gives -1. Only entries with a valid index whose object state is 2 are
     * checked.
     */
    public static int findMatch(int matchType, int matchKey, int mapId,
        int posX, int posY)
    {
        try
        {
            for(int i=0;i<activeCount;i++)
            {
                if((active[i]< 0)||(states[(missions[active[i]]).id] != 2))
                {
                    continue;
                }
                // For types 0 and 1 the even entries of data are keys, and targets[i][j/2] counts
                // down hits of that key. With targets {2, 0} and matchKey equal to data[0], the
                // first call leaves 1; the second reaches 0 with every count at zero, so the
                // mission is marked done and i is returned. One event can lower counts in several
                // missions before one of them completes.
                if(((matchType == 0) && (missions[(active[i])].type == 0))||
                    ((matchType == 1) && (missions[(active[i])].type == 1)))
                {
                    for(int j=0;j<(missions[(active[i])]).data.length;j+=2)
                    {
                        if((matchKey != (missions[(active[i])]).data[j])||(
                            targets[i][(j / 2)] <= 0)) continue;
                        targets[i][j / 2]--;
                        if(targets[i][(j / 2)] > 0) {
                            continue;
                        }
                        boolean done=true;
                        for(int k=0;k<targets[i].length;k++)
                        {
                            if(targets[i][k]>0)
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
                    // Type 2 completes when matchKey equals the entry's target.
                    if((matchType==2)&&((missions[(active[i])]).type==2))
                    {
                        if(matchKey==(missions[(active[i])]).target)
                        {
                            markDone(i);
                            return i;
                        }
                    }
                    else
                    {
                        if((matchType==3)&&((missions[(active[i])]).type==3))
                        {
                            if((matchKey==(missions[(active[i])]).data[0])&&(
                                mapId==(missions[(active[i])]).data[1]))
                            {
                                // Type 3 reads data as key, map, centre x, centre y and radius.
                                // The square is half-open, so with cx 100 and r 10, x from 90 to
                                // 109 qualifies.
                                int cx=((missions[(active[i])]).data[2]);
                                int cy=((missions[(active[i])]).data[3]);
                                int r=((missions[(active[i])]).data[4]);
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
    /**
     * Shorthand for a type 0 event that carries only a key.
     */
    public static int consume(int matchKey)
    {
        return findMatch(0, matchKey, 0, 0, 0);
    }
    /**
     * State 3 is the state that release looks for.
     */
    private static void markDone(int index)
    {
        states[(missions[active[index]]).id] = 3;
    }
    public static int getId(int slotIndex)
    {
        return (missions[active[slotIndex]]).id;
    }
    /**
     * Gives the label with "_finish" appended, or null when the entry has no label.
     */
    public static String getFinishName(int slotIndex) {
        if((missions[(active[slotIndex])]).label==null)
        {
            return null;
        }
        return new StringBuffer(
            String.valueOf((missions[(active[slotIndex])]).label)).append(
            "_finish").toString();
    }
    /**
     * Only done (state 3) missions are released; the tail of the active list then shifts down one
     * so active missions stay contiguous.
     */
    public static void release(int slotIndex)
    {
        if(states[(missions[active[slotIndex]]).id] == 3)
        {
            states[(missions[active[slotIndex]]).id] = 4;
            missions[(active[slotIndex])].clear();
            missions[(active[slotIndex])]=null;
            active[slotIndex]=-1;
            if(targets[slotIndex]!=null)
            {
                targets[slotIndex]=null;
            }
            // Example: active {3, 5} with activeCount 2; release(0) leaves active {5, -1} and
            // activeCount 1.
            activeCount=((byte)(activeCount - 1));
            for(int i=slotIndex;i<activeCount;i++)
            {
                active[i]=active[(i+1)];
                targets[i]=targets[(i+1)];
                active[(i+1)]=-1;
                if(targets[(i+1)]!=null)
                {
                    targets[(i+1)]=null;
                }
            }
        }
    }
}
