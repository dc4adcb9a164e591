/*
 * Keeps a bag of item stacks in parallel arrays indexed by slot: item id, stack amount and an
 * optional attribute array. Slots 0 to count-1 are in use, up to capacity. unlock adds an amount
 * by first topping up stacks of the same item to the stack limit in GoodsTable column 5, then
 * appending new slots; stateOf totals an item over all its stacks. saveBag and loadBag write and
 * read the whole bag, with the static bagTotal, as one record named bag0. Grid lookups map
 * positions to slots through the base class's slotAt.
 */
import javax.microedition.rms.RecordStoreException;

/**
 * Item bag storage and item add/query helpers.
 */
public final class TaskBook extends BaseStore {
    /**
     * Maximum number of slots; the constructor sizes the slot arrays to it.
     */
    private short capacity = 130;
    private short count;
    private short[] slotIds;
    private short[] slotLevels;
    private short[][] slotAttrs;
    private short[] freeSlots;
    private byte slotGroupCount = (byte) 1;
    private static int bagTotal;

    final int categoryAt(int slotIndex) {
        return GoodsTable.getInfo(this.slotIds[slotIndex], 0);
    }

    final int getCount() {
        return this.count;
    }

    /**
     * Record layout, low byte first: bagTotal in 4 bytes, count in 2, then per slot the id in 2,
     * the amount in 2, the attribute count in 1, and 2 bytes per attribute. Example: two slots,
     * one with 3 attributes, give 6 + 10 + 6 = 22 bytes.
     */
    public final boolean saveBag(int x) {
        int size = 6 + this.count * 5;

        int y;
        for(y = 0; y < this.count; ++y) {
            if (this.slotAttrs[y] != null) {
                size += this.slotAttrs[y].length << 1;
            }
        }

        byte[] data = new byte[size];
        y = 0;
        data[y++] = (byte)bagTotal;
        data[y++] = (byte)(bagTotal >> 8);
        data[y++] = (byte)(bagTotal >> 16);
        data[y++] = (byte)(bagTotal >> 24);
        data[y++] = (byte)this.count;
        data[y++] = (byte)(this.count >> 8);

        for(x = 0; x < this.count; ++x) {
            data[y++] = (byte)this.slotIds[x];
            data[y++] = (byte)(this.slotIds[x] >> 8);
            data[y++] = (byte)this.slotLevels[x];
            data[y++] = (byte)(this.slotLevels[x] >> 8);
            if (this.slotAttrs[x] != null) {
                data[y++] = (byte)this.slotAttrs[x].length;

                for(int i = 0; i < this.slotAttrs[x].length; ++i) {
                    data[y++] = (byte)this.slotAttrs[x][i];
                    data[y++] = (byte)(this.slotAttrs[x][i] >> 8);
                }
            } else {
                data[y++] = 0;
            }
        }

        return SaveManager.writeRecord((new StringBuffer("bag")).append(0).toString(), data, size);
    }

    /**
     * Reads record bag0 back into the existing arrays in the order saveBag writes it, so the
     * constructor must have run and release must not have. A missing store throws
     * RecordStoreException.
     */
    public final void loadBag(int x) throws RecordStoreException {
        byte[] stream = SaveManager.readRecord((new StringBuffer("bag")).append(0).toString());
        int y = 0;
        bagTotal = ByteUtil.toInt(stream[y++], stream[y++], stream[y++], stream[y++], false);
        this.count = ByteUtil.toShort(stream[y++], stream[y++], false);

        for(x = 0; x < this.count; ++x) {
            this.slotIds[x] = ByteUtil.toShort(stream[y++], stream[y++], false);
            this.slotLevels[x] = ByteUtil.toShort(stream[y++], stream[y++], false);
            byte attrCount;
            // A zero attribute count leaves the slot without attributes.
            if ((attrCount = stream[y++]) > 0) {
                if (this.slotAttrs[x] != null) {
                    this.slotAttrs[x] = null;
                }

                this.slotAttrs[x] = new short[attrCount];

                for(int i = 0; i < attrCount; ++i) {
                    this.slotAttrs[x][i] = ByteUtil.toShort(stream[y++], stream[y++], false);
                }
            } else {
                this.slotAttrs[x] = null;
            }
        }

    }

    /**
     * release() runs before the arrays are created, so the new arrays made here replace anything it
     * cleared.
     */
    public TaskBook(int capacityHint, int defaultLevel) {
        this.freeSlots = new short[this.slotGroupCount];
        this.release();
        this.slotIds = new short[this.capacity];
        this.slotLevels = new short[this.capacity];
        this.slotAttrs = new short[this.capacity][];

        for(int i = 0; i < this.slotGroupCount; ++i) {
            this.freeSlots[i] = -1;
        }

        this.count = 0;
        this.setCursor(-1);
    }

    public final void release() {
        if (this.slotIds != null) {
            this.slotIds = null;
        }

        if (this.slotLevels != null) {
            this.slotLevels = null;
        }

        if (this.slotAttrs != null) {
            for(int i = 0; i < this.slotAttrs.length; ++i) {
                if (this.slotAttrs[i] != null) {
                    this.slotAttrs[i] = null;
                }
            }

            this.slotAttrs = null;
        }

        if (this.cells != null) {
            this.cells = null;
        }

        this.cellCount = 0;
        this.cursor = -1;
    }

    public final int itemCount() {
        return this.size();
    }

    public final int itemAt(int posX, int posY) {
        int slotIndex;
        // Turns a grid position into a cell index, posX + posY * columns (with 5 columns, column 2
        // of row 1 is 7). It maps that cell to a slot through slotAt and gives -1 for a slot
        // outside 0..count-1.
        return (slotIndex = this.slotAt(posX + posY * this.columns)) >= 0 && slotIndex < this.count ? this.slotIds[slotIndex] : -1;
    }

    public final int countAt(int posX, int posY) {
        int slotIndex;
        return (slotIndex = this.slotAt(posX + posY * this.columns)) >= 0 && slotIndex < this.count ? this.slotLevels[slotIndex] : -1;
    }

    /**
     * Appends at index count without a capacity check; unlock checks for room first. Items whose
     * GoodsTable column 6 is above 0 get a zeroed attribute array of that length.
     */
    private void addSlot(int itemId, int amount) {
        int newItemIndex = this.count;
        this.slotIds[newItemIndex] = (short)itemId;
        this.slotLevels[newItemIndex] = (short)amount;
        if (GoodsTable.getInfo(itemId, 6) > 0) {
            this.slotAttrs[newItemIndex] = null;
            this.slotAttrs[newItemIndex] = new short[GoodsTable.getInfo(itemId, 6)];
        }

        ++this.count;
    }

    /**
     * Inside this method count is the parameter, the amount to add; this.count is the number of
     * used slots.
     */
    public final boolean unlock(int itemId, int count) {
        int required = count;
        int spaceNum = required;
        // 0: no room, 1: needs new slots only, 2: fill existing stacks first
        int mode;
        decided: {
            hasRoom: {
                if (GoodsTable.getInfo(itemId, 5) > 1) {
                    for(int i = 0; i < this.count; ++i) {
                        if (this.slotIds[i] == itemId && GoodsTable.getInfo(itemId, 5) > this.slotLevels[i]) {
                            spaceNum -= GoodsTable.getInfo(itemId, 5) - this.slotLevels[i];
                        }

                        // Free space in partial stacks is subtracted first. Once it covers the
                        // whole amount, room is certain and the full-bag checks are skipped, so a
                        // full bag still accepts items that fit existing stacks.
                        if (spaceNum <= 0) {
                            break hasRoom;
                        }
                    }
                }

                if (this.count >= this.capacity) {
                    mode = 0;
                    break decided;
                }

                // New slots needed, rounded up. Example: limit 10, one stack of 7, adding 15
                // leaves spaceNum 12, which needs 2 slots.
                int slotsNeeded = spaceNum / GoodsTable.getInfo(itemId, 5);
                if (spaceNum % GoodsTable.getInfo(itemId, 5) != 0) {
                    ++slotsNeeded;
                }

                if (this.count + slotsNeeded > this.capacity) {
                    mode = 0;
                    break decided;
                }

                // Mode 1 when no partial stack took any of the amount; otherwise mode 2.
                if (spaceNum == required) {
                    mode = 1;
                    break decided;
                }
            }

            mode = 2;
        }

        if (mode == 0) {
            return false;
        }

        int toAdd = count;
        if (mode == 2) {
            // Stacks are topped up in slot order, and the stack that takes the rest ends the call.
            // In the example above the stack of 7 becomes 10, leaving 12 to add.
            for(int j = 0; j < this.count; ++j) {
                if (this.slotIds[j] == itemId && GoodsTable.getInfo(itemId, 5) > this.slotLevels[j]) {
                    if (this.slotLevels[j] + toAdd <= GoodsTable.getInfo(itemId, 5)) {
                        this.slotLevels[j] = (short)(this.slotLevels[j] + toAdd);
                        return true;
                    }

                    toAdd -= GoodsTable.getInfo(itemId, 5) - this.slotLevels[j];
                    this.slotLevels[j] = (short)GoodsTable.getInfo(itemId, 5);
                }
            }
        }

        // What is left becomes full stacks plus one partial stack: 12 with limit 10 gives one slot
        // of 10 and one of 2, so the bag then holds 22 of the item.
        int fullSlots = toAdd / GoodsTable.getInfo(itemId, 5);

        for(int i = 0; i < fullSlots; ++i) {
            this.addSlot(itemId, GoodsTable.getInfo(itemId, 5));
        }

        int rest;
        if ((rest = toAdd % GoodsTable.getInfo(itemId, 5)) != 0) {
            this.addSlot(itemId, rest);
        }

        return true;
    }

    /**
     * Total amount of the item summed over all its stacks; 0 when the item is absent.
     */
    public final int stateOf(int itemId) {
        int total = 0;

        for(int i = 0; i < this.count; ++i) {
            if (this.slotIds[i] == itemId) {
                total += this.slotLevels[i];
            }
        }

        return total;
    }

    public final int selectedItem() {
        return this.slotIds[this.currentSlot()];
    }

    public final int selectedState() {
        return this.slotLevels[this.currentSlot()];
    }
}
