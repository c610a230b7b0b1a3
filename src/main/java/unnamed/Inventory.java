/*
 * Holds a unit's items in a fixed 140-entry array split by index: slots 0 to 19 are read by the
 * equipment-style methods (stat sums, selling, locking), slots 20 to lastSlot form a main area
 * whose size follows the row count, and slots 50 to 139 form three 30-slot ranges chosen by a bag
 * index. Lookup, stacking and removal methods scan these ranges. applyItem and placeItem move
 * items only through swapSlots and mergeSlots, which keep each item's slot field equal to its
 * array index. Count changes are reported through DataLoader.recordItemChange with the owner. Most
 * methods return 0 or a slot index on success and negative codes on failure.
 */
package unnamed;

import java.util.Vector;

public final class Inventory {
    /**
     * Indexed by an item's typeCode through slotKindOf. An entry of -1 means the type has no
     * target slot, and -3 and -11 select the multi-slot rules in applyItem. Any other entry is
     * used directly as the target slot index.
     */
    private static final byte[] slotKinds = {-1, 0, 1, 2, 10, 9, 5, 6, 7, 8, -11, 4, 3, -3, -3, 3, -3, -3, 3, -3, -3, -3, -3, -3, 4, -3, 14, 13, -1, -1, -1, -1, 15};
    public int selected = 0;
    private int rows = 3;
    public int weight = 3;
    /**
     * Last index of the main area, 20 + rows*10 - 1, so the default 3 rows give slots 20 to 49.
     * setRows keeps it in step, and rows must stay at most 12 so that it stays within the array.
     */
    private int lastSlot = (byte)(rows * 10 + 20 - 1);
    /**
     * Every stored item sits at the index held in its own slot field. addItem relies on that
     * field, and swapSlots rewrites it.
     */
    public Item2[] slots = new Item2[140];
    private Unit owner = null;
    public static byte emptyMarker = -1;

    public Inventory() {
    }

    /**
     * Copies the owner's unitId into selected, its posX into the row count and its posY into
     * weight. With a null owner the defaults of 3 rows and weight 3 remain.
     */
    public Inventory(Unit owner) {
        this.owner = owner;
        if (this.owner != null) {
            this.selected = this.owner.id;
            this.setRows((int)this.owner.posX);
            this.weight = this.owner.posY;
        }
    }

    public final void setRows(int rows) {
        this.rows = rows;
        this.lastSlot = this.rows * 10 + 20 - 1;
    }

    public final void setWeight(int weight) {
        this.weight = weight;
    }

    /**
     * Places the item at the index its own slot field names, without moving or merging anything.
     * Returns -3 for a null item, -2 when that index is outside 0 to 139 or already occupied, and
     * 0 on success.
     */
    public final int addItem(Item2 item) {
        if (this.slots == null) {
            return -3;
        } else if (item == null) {
            return -3;
        } else {
            short slot = item.tier;
            if (slot >= 0 && slot < 140) {
                if (this.slots[slot] != null) {
                    return -2;
                } else {
                    this.slots[slot] = item;
                    return 0;
                }
            } else {
                return -2;
            }
        }
    }

    /**
     * Adds each element through addItem and ignores per-item failures, so an item whose slot is
     * taken is dropped while the result is still 0. Every element must be an Item2, or the cast
     * throws.
     */
    public final int addAll(Vector items) {
        if (this.slots == null) {
            return -3;
        } else if (items == null) {
            return -3;
        } else {
            int i = 0;

            while (i < items.size()) {
                Item2 item = (Item2)items.elementAt(i);
                this.addItem(item);
                ++i;
            }

            return 0;
        }
    }

    /**
     * Scans slots 20 to lastSlot for the first item with a nonzero count whose attrType1 or
     * attrType2 equals 92, and returns that slot as a byte, or -1.
     */
    public final byte findSlot(byte itemType) {
        int type = 92;
        int slot = 20;

        while (slot <= this.lastSlot) {
            Item2 item;
            if ((item = this.slots[slot]) != null && item.count != 0 && (item.slotKind == type || item.slotKind2 == type)) {
                return (byte)slot;
            }

            ++slot;
        }

        return -1;
    }

    /**
     * Linear search for the first null slot in the inclusive range. Returns -1 when all are filled
     * or when start exceeds end. Callers must pass indexes inside the array.
     */
    private short findEmptySlot(short startSlot, short endSlot) {
        short i = startSlot;

        while (true) {
            if (i > endSlot) {
                return -1;
            }

            if (this.slots[i] == null) {
                break;
            }

            ++i;
        }

        return i;
    }

    /**
     * Drops placeholders with itemId 10000, which removeFromSlot leaves behind, and calls update
     * on the other persistent items of the main area.
     */
    public final void removeExpired() {
        for (int i = 20; i <= this.lastSlot; ++i) {
            if (this.slots[i] != null) {
                if (this.slots[i].itemId == 10000) {
                    this.slots[i] = null;
                } else if (this.slots[i].pending) {
                    this.slots[i].clearPending();
                }
            }
        }
    }

    /**
     * Prefers the first main-area slot with the same itemId whose count plus the requested count
     * stays at 99 or less; e.g. a stack of 95 accepts 4 but not 5. Non-stackable items skip that
     * search. Falls back to the first empty main-area slot, so -1 means neither kind of slot was
     * found.
     */
    public final short findStackable(Item2 item, int count) {
        if (item == null) {
            return -1;
        } else {
            short result = -1;
            if (item.isConsumable()) {
                for (short i = 20; i <= this.lastSlot; ++i) {
                    if (this.slots[i] != null && this.slots[i].itemId == item.itemId && this.slots[i].count + count <= 99) {
                        result = i;
                        break;
                    }
                }
            }

            if (result >= 0) {
                return result;
            } else {
                return this.firstEmptySlot();
            }
        }
    }

    public final short firstEmptySlot() {
        return this.findEmptySlot((short)20, (short)this.lastSlot);
    }

    /**
     * Counts occupied slots in the inclusive range; applyItem uses it on the pairs 11 to 12 and 3
     * to 4.
     */
    private short countItems(short start, short end) {
        byte i = 0;

        for (int j = start; j <= end; ++j) {
            if (this.slots[j] != null) {
                ++i;
            }
        }

        return (short)i;
    }

    public final short countEmpty() {
        short empty = 0;

        for (short i = 20; i <= this.lastSlot; ++i) {
            if (this.slots[i] == null) {
                ++empty;
            }
        }

        return empty;
    }

    /**
     * Same search as findStackable, limited to the 30 slots of one bag: bag b covers 50 + 30b to
     * 79 + 30b, so bag 1 is slots 80 to 109. bag is not range-checked here, and values outside 0
     * to 2 index beyond those ranges and can throw.
     */
    public final short findStackableInRange(Item2 item, byte bag, int count) {
        if (item == null) {
            return -1;
        } else {
            short startSlot = -1;
            short range_start;
            short range_end = (short)((range_start = (short)(50 + bag * 30)) + 30 - 1);
            if (item.isConsumable()) {
                for (short i = range_start; i <= range_end; ++i) {
                    if (this.slots[i] != null && this.slots[i].itemId == item.itemId && this.slots[i].count + count <= 99) {
                        startSlot = i;
                        break;
                    }
                }
            }

            if (startSlot >= 0) {
                return startSlot;
            } else {
                return this.findEmptySlot(range_start, (short)(range_start + 30 - 1));
            }
        }
    }

    /**
     * Bounds-checked read over the whole array; an out-of-range slot gives null instead of
     * throwing.
     */
    public final Item2 getItem(short slot) {
        if (slot >= 0 && slot < 140) {
            return this.slots == null ? null : this.slots[slot];
        } else {
            return null;
        }
    }

    /**
     * Searches all 140 slots, including the equipped and bag ranges, whereas findItem searches
     * only the main area.
     */
    public final Item2 getItemById(int itemId) {
        for (int i = 0; i < 140; ++i) {
            if (this.slots[i] != null && this.slots[i].itemId == itemId) {
                return this.slots[i];
            }
        }

        return null;
    }

    public final int getCount(short slot) {
        Item2 item;
        return (item = this.getItem(slot)) == null ? 0 : item.count;
    }

    /**
     * Totals the counts of every main-area item whose itemId equals the argument. removeByType
     * checks this total before removing anything.
     */
    public final int sumCount(int type) {
        int total = 0;
        int slot = 20;

        while (slot <= this.lastSlot) {
            if (this.slots[slot] != null && this.slots[slot].itemId == type) {
                total += this.slots[slot].count;
            }

            ++slot;
        }

        return total;
    }

    /**
     * Like getItem, but it accepts only main-area indexes, 20 to lastSlot.
     */
    public final Item2 getSlot(short slot) {
        if (slot >= 20 && slot <= this.lastSlot) {
            return this.slots == null ? null : this.slots[slot];
        } else {
            return null;
        }
    }

    public final Item2 findItem(int itemId) {
        for (int i = 20; i <= this.lastSlot; ++i) {
            if (this.slots[i] != null && this.slots[i].itemId == itemId) {
                return this.slots[i];
            }
        }

        return null;
    }

    public final short findSlotOf(int itemId) {
        for (short i = 20; i <= this.lastSlot; ++i) {
            if (this.slots[i] != null && this.slots[i].itemId == itemId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Subtracts count from the item in slot and clears the slot once the count reaches zero.
     * Returns -3 when there is no item, -2 when count exceeds the stack, -1 for a negative count,
     * and 0 on success. The change is reported as a negative delta.
     */
    public final int removeFromSlot(short slot, int count) {
        Item2 item;
        if ((item = this.getItem(slot)) == null) {
            return -3;
        } else if (count > item.count) {
            return -2;
        } else if (count < 0) {
            return -1;
        } else {
            item.count -= count;
            if (item.count <= 0) {
                this.slots[slot] = null;
            }

            // For persistent items with a negative maxCharge, charge drops by the same count. An
            // emptied slot then gets a placeholder with itemId 10000 that keeps label, category
            // and kind, and removeExpired clears it later.
            if (item.pending && item.pendingC < 0) {
                item.pendingValue -= count;
                if (this.slots[slot] == null) {
                    // keep an empty placeholder in the slot
                    Item2 emptyItem = new Item2();
                    emptyItem.itemId = 10000;
                    emptyItem.displayName = item.displayName;
                    emptyItem.category = item.category;
                    emptyItem.period = item.period;
                    emptyItem.pending = true;
                    emptyItem.pendingValue = 0;
                    emptyItem.count = 0;
                    emptyItem.tier = slot;
                    this.slots[slot] = emptyItem;
                }
            }

            DataLoader.applyStatBonus(this.owner, item.itemId, -count);
            return 0;
        }
    }

    /**
     * Removes amount units of the given itemId from main-area slots in ascending order. The
     * sumCount check comes first, so the removal is never partial. A non-stackable match counts as
     * one unit and is cleared whole. A stack gives up min(count, remaining); e.g. removing 7 from
     * stacks of 5 and 4 empties the first and leaves 2 in the second.
     */
    public final int removeByType(int type, int amount) {
        if (amount < 0) {
            return -1;
        } else if (amount > this.sumCount(type)) {
            return -2;
        } else {
            int remaining = amount;

            for (int slot = 20; slot <= this.lastSlot; ++slot) {
                if (this.slots[slot] != null && this.slots[slot].itemId == type) {
                    if (!this.slots[slot].isConsumable()) {
                        this.slots[slot] = null;
                        --remaining;
                    } else {
                        int toRemove = this.slots[slot].count < remaining ? (int)this.slots[slot].count : remaining;
                        // Counts are stored as bytes; the subtraction cannot go below zero because
                        // toRemove never exceeds the stack.
                        this.slots[slot].count = (byte)(this.slots[slot].count - toRemove);
                        if (this.slots[slot].count == 0) {
                            this.slots[slot] = null;
                        }

                        remaining -= toRemove;
                    }

                    if (remaining <= 0) {
                        break;
                    }
                }
            }

            DataLoader.applyStatBonus(this.owner, type, -amount);
            return 0;
        }
    }

    /**
     * Exchanges two slots and rewrites each moved item's slot field, so index and field stay
     * equal; either slot may be empty. Returns false only for indexes outside 0 to 139. Every swap
     * also refreshes the counts in Slot.slots.
     */
    private synchronized boolean swapSlots(short a, short b) {
        if (!isValidSlot(a)) {
            return false;
        } else if (!isValidSlot(b)) {
            return false;
        } else {
            Item2 temp = this.slots[a];
            Item2 item2 = this.slots[b];
            this.slots[b] = temp;
            if (this.slots[b] != null) {
                this.slots[b].tier = b;
            }

            this.slots[a] = item2;
            if (this.slots[a] != null) {
                this.slots[a].tier = a;
            }

            Slot.refreshCounts(Slot.slots);
            return true;
        }
    }

    /**
     * Returns 0 when applyItem produced a move list, and -1 otherwise.
     */
    public final int tryUse(short slot) {
        return this.applyItem(slot) == null ? -1 : 0;
    }

    /**
     * Equips the main-area item at slot by moving it to the slot its typeCode maps to through
     * slotKindOf. Returns up to three affected slots, padded with -1, or null when nothing moved.
     * For plain kinds it swaps directly with the target, so an item already there goes back to the
     * source slot.
     */
    private synchronized short[] applyItem(short slot) {
        if (!(slot >= 20 && slot <= this.lastSlot)) {
            return null;
        }

        Item2 item;
        if ((item = this.slots[slot]) == null) {
            return null;
        }

        short kind;
        if ((kind = slotKindOf((short)item.type)) == -1) {
            return null;
        }

        short[] items;
        if (kind == -11) {
            // kind -11 goes into one of the paired slots 11 and 12
            short count = this.countItems((short)11, (short)12);
            short[] result = {-1, -1, -1};
            // With both paired slots full, the new item first enters 11 and the old 11 item goes
            // to the source slot. Slots 11 and 12 then swap, so the new item ends in 12 and the
            // old 12 item in 11.
            if (count == 2) {
                this.swapSlots((short)11, slot);
                this.swapSlots((short)12, (short)11);
                result[0] = 12;
                result[1] = slot;
            } else {
                // With neither slot filled, slot 11 is used; with one filled, findEmptySlot picks
                // the empty one of the pair.
                short bodySlot = 11;
                if (count == 1) {
                    bodySlot = this.findEmptySlot((short)11, (short)12);
                }

                this.swapSlots(bodySlot, slot);
                result[0] = bodySlot;
                result[1] = slot;
            }

            items = result;
        } else if (kind == -3) {
            // kind -3 takes slot 3 and clears slot 4
            short count = this.countItems((short)3, (short)4);
            // Needs count - 1 free main-area slots: when 3 and 4 are both full, the item from 4
            // needs somewhere to go, while the item from 3 goes to the source slot.
            if (this.countEmpty() < count - 1) {
                items = null;
            } else {
                short[] result = {-1, -1, -1};
                // The item in 4 moves to the first empty main-area slot and the item in 3 trades
                // places with the new one. result[2] records that extra slot.
                if (count == 2) {
                    short freeSlot;
                    if ((freeSlot = this.firstEmptySlot()) < 0) {
                        items = null;
                    } else {
                        this.swapSlots((short)4, freeSlot);
                        this.swapSlots((short)3, slot);
                        result[0] = 3;
                        result[1] = slot;
                        result[2] = freeSlot;
                        items = result;
                    }
                } else if (count == 1) {
                    if (this.slots[3] != null) {
                        this.swapSlots((short)3, slot);
                        result[0] = 3;
                        result[1] = slot;
                        items = result;
                    } else if (this.slots[4] == null) {
                        items = null;
                    } else {
                        // Only slot 4 is filled. Its item goes to the source slot, and the new
                        // item passes through 4 into 3, leaving 4 empty.
                        this.swapSlots((short)4, slot);
                        this.swapSlots((short)4, (short)3);
                        result[0] = 3;
                        result[1] = slot;
                        items = result;
                    }
                } else {
                    this.swapSlots((short)3, slot);
                    result[0] = 3;
                    result[1] = slot;
                    items = result;
                }
            }
        } else {
            // An item of kind 4 is refused while slot 3 holds an item of kind -3, because that
            // kind takes slot 3 and keeps slot 4 clear.
            if (kind == 4 && this.slots[3] != null && slotKindOf((short)this.slots[3].type) == -3) {
                return null;
            }

            if (!this.swapSlots(kind, slot)) {
                return null;
            }

            items = new short[] {kind, slot, -1};
        }

        // Unlocks the items now in the second and third recorded slots, which are the items
        // displaced from the equipped slots.
        if (items != null && items.length >= 3) {
            short warpSlot = items[1];
            short bodySlot = items[2];
            if (warpSlot >= 0 && this.slots[warpSlot] != null) {
                this.slots[warpSlot].setLocked(false);
            }

            if (bodySlot >= 0 && this.slots[bodySlot] != null) {
                this.slots[bodySlot].setLocked(false);
            }
        }

        // The owner's packed status and flags are recomputed after the equipment moves.
        if (this.owner != null) {
            this.owner.packedInfo = this.owner.computePacked();
            this.owner.packedByte = this.owner.computeTag();
        }

        return items;
    }

    /**
     * Adds count units of item to the main area. A matching stack is topped up in place; otherwise
     * a copy goes into the first empty slot, so the caller's object itself is never stored.
     * Returns the slot used, -3 for a null item or no room, and -2 for a zero count or a stackable
     * count above 99.
     */
    public final short addToSlot(Item2 item, short count) {
        if (item == null) {
            return -3;
        } else if (count == 0) {
            return -2;
        } else if (item.isConsumable() && count > 99) {
            return -2;
        } else {
            short slot;
            if ((slot = this.findStackable(item, count)) < 0) {
                return -3;
            } else if (this.slots[slot] != null) {
                if (!item.isConsumable()) {
                    return -1;
                } else {
                    // findStackable already made sure the existing stack plus count stays at 99 or
                    // less.
                    this.slots[slot].count += count;
                    DataLoader.applyStatBonus(this.owner, item.itemId, count);
                    return slot;
                }
            } else {
                // Non-stackable items always take one slot each with count 1, whatever count was
                // requested.
                if (!item.isConsumable()) {
                    count = 1;
                }

                if (item.expiresAt > 0) {
                    System.currentTimeMillis();
                }

                Item2 copy = new Item2();
                copy.copyFrom(item);
                copy.tier = slot;
                copy.count = (byte)count;
                // The copy gets flag 2 only when the source is enhanced; markActive sets the same
                // bit.
                copy.flags = (byte)(item.hasFlagB() ? 2 : 0);
                copy.durability = item.durability;
                copy.grade = item.grade;
                copy.classId = item.classId;
                copy.bonusValue = item.bonusValue;
                copy.code = item.code;
                copy.extraValue = item.extraValue;
                copy.extraType = item.extraType;
                copy.tag = item.tag;
                this.slots[slot] = copy;
                DataLoader.applyStatBonus(this.owner, copy.itemId, count);
                return slot;
            }
        }
    }

    /**
     * Unequips a slot from 0 to 19 by swapping it with the first empty main-area slot, and returns
     * that slot. Returns -6 for an index outside 0 to 19, -3 for an empty slot and -2 when the
     * main area is full. The moved item is unlocked after the owner's packed values are refreshed.
     */
    public final synchronized int moveToFree(short item) {
        if (item >= 0 && item <= 19) {
            Item2 item2;
            if ((item2 = this.slots[item]) == null) {
                return -3;
            } else {
                short emptySlot;
                if ((emptySlot = this.firstEmptySlot()) < 0) {
                    return -2;
                } else {
                    this.swapSlots(item, emptySlot);
                    if (this.owner != null) {
                        this.owner.packedInfo = this.owner.computePacked();
                        this.owner.packedByte = this.owner.computeTag();
                    }

                    item2.setLocked(false);
                    return emptySlot;
                }
            }
        } else {
            return -6;
        }
    }

    /**
     * Consumes count units through removeFromSlot and folds all of its error codes into -4.
     * Returns -1 for an out-of-range slot, -2 without an owner and -3 for an empty slot.
     */
    public final int useSlot(short slot, byte count) {
        if (slot >= 0 && slot < 140) {
            if (this.owner == null) {
                return -2;
            } else {
                if (this.slots[slot] == null) {
                    return -3;
                } else {
                    int err;
                    if ((err = this.removeFromSlot(slot, count)) < 0) {
                        return -4;
                    } else {
                        return 0;
                    }
                }
            }
        } else {
            return -1;
        }
    }

    /**
     * Charges the seller the item's getSellValue through setField on field 17, then restores the
     * item's durability to maxDurability. Refuses with -6 for an unusable item, -1 for a negative
     * value and -2 when the seller's stat 17 is below the value.
     */
    public final int sellSlot(Unit seller, short slot) {
        if (seller == null) {
            return -3;
        } else {
            Item2 item;
            if ((item = this.getItem(slot)) == null) {
                return -3;
            } else if (!item.isUsable()) {
                return -6;
            } else {
                int saleValue;
                if ((saleValue = item.upgradeCost()) < 0) {
                    return -1;
                } else if (saleValue > seller.getStat((byte)17)) {
                    return -2;
                } else {
                    seller.setField((byte)17, -saleValue);
                    item.durability = item.maxCount;
                    DataLoader.updateFlags();
                    return 0;
                }
            }
        }
    }

    /**
     * Counts the items in slots 0 to 18 that are both usable and consumable; the argument is only
     * checked for null.
     */
    public final int countMatching(Unit2 owner) {
        if (owner == null) {
            return -3;
        } else {
            int count = 0;

            for (short i = 0; i < 19; ++i) {
                Item2 item;
                if ((item = this.slots[i]) != null && item.isUsable() && item.isUpgradable()) {
                    ++count;
                }
            }

            return count;
        }
    }

    /**
     * Applies sellSlot to each usable item in slots 0 to 18, in order, and stops at the first
     * failure, returning its code. Items handled before the failure keep their charge.
     */
    public final int sellAll(Unit seller) {
        if (seller == null) {
            return -3;
        } else {
            for (short i = 0; i < 19; ++i) {
                Item2 item;
                int err;
                if ((item = this.slots[i]) != null && item.isUsable() && (err = this.sellSlot(seller, i)) < 0) {
                    return err;
                }
            }

            return 0;
        }
    }

    /**
     * Maps a type code to its slotKinds entry, giving -1 for codes outside the table.
     */
    public static short slotKindOf(short slot) {
        return slot >= 0 && slot < slotKinds.length ? slotKinds[slot] : (short)-1;
    }

    /**
     * Lists every type code, from 1 upward, whose table entry matches the kind. Kind 3 also
     * collects -3 entries, and kinds 11 and 12 also collect -11 entries, matching where applyItem
     * places those types. Kinds outside 0 to 19 give an empty array. The table-sized buffer is
     * trimmed to the number of matches.
     */
    public static short[] slotsForKind(short targetKind) {
        if (targetKind >= 0 && targetKind <= 19) {
            short[] result = new short[slotKinds.length];
            int count = 0;

            for (short i = 1; i < slotKinds.length; ++i) {
                short kind = (short)slotKinds[i];
                if (targetKind == kind) {
                    result[count] = i;
                    ++count;
                } else if (targetKind == 3 && kind == -3) {
                    result[count] = i;
                    ++count;
                } else if ((targetKind == 11 || targetKind == 12) && kind == -11) {
                    result[count] = i;
                    ++count;
                }
            }

            short[] finalResult = new short[count];
            System.arraycopy(result, 0, finalResult, 0, count);
            return finalResult;
        } else {
            return new short[0];
        }
    }

    /**
     * Finds a main-area target with findStackable and moves count units there from the item's
     * current slot through placeItem. Returns -2 when there is no target.
     */
    public final synchronized short stackItem(Item2 item, short count) {
        short target = this.findStackable(item, count);
        if (target < 0) {
            return -2;
        } else {
            short source = item.tier;
            return this.placeItem(source, target, count);
        }
    }

    /**
     * Same as stackItem, but the target is searched only within the given bag's 30 slots.
     */
    public final synchronized short placeItem(Item2 item, byte bag, short count) {
        short target = this.findStackableInRange(item, bag, count);
        if (target < 0) {
            return -2;
        } else {
            short source = item.tier;
            return this.placeItem(source, target, count);
        }
    }

    /**
     * Moves the whole stack of source to target through placeItem: an empty target takes it, an
     * item of another id swaps places with it, and one of the same id is merged. Returns 0, -1, or
     * -3 for bad indexes or an empty source.
     */
    public final synchronized int moveItem(short source, short target) {
        Item2 item = this.getItem(source);
        if (item == null) {
            return -3;
        }
        return this.placeItem(source, target, item.count);
    }

    /**
     * Dispatches a move by the target's contents. An empty target takes the whole stack by swap
     * when count equals the source count. A target with a different itemId is swapped, and one
     * with the same itemId is merged. Returns 0 or -1, or -3 for bad indexes or an empty source.
     */
    private synchronized short placeItem(short source, short target, short count) {
        if (!isValidSlot(source)) {
            return -3;
        } else if (!isValidSlot(target)) {
            return -3;
        } else {
            Item2 src = this.slots[source];
            Item2 dst = this.slots[target];
            if (src == null) {
                return -3;
            } else if (dst == null) {
                if (src.count == count) {
                    return (short)(this.swapSlots(source, target) ? 0 : -1);
                } else {
                    return -1;
                }
            } else if (src.itemId != dst.itemId) {
                return (short)(this.swapSlots(source, target) ? 0 : -1);
            } else {
                return (short)(this.mergeSlots(source, target, count) ? 0 : -1);
            }
        }
    }

    /**
     * Moves count units from source onto target, capping the target at 99 and leaving the overflow
     * in source. E.g. moving all 10 of a source stack onto 95 gives a target of 99 and a source of
     * 6. Needs both slots filled and distinct, and count positive and no larger than the source.
     * An emptied slot becomes null.
     */
    private synchronized boolean mergeSlots(short source, short target, short count) {
        if (!isValidSlot(source)) {
            return false;
        } else if (!isValidSlot(target)) {
            return false;
        } else if (source == target) {
            return false;
        } else {
            Item2 src;
            Item2 dst;
            if ((src = this.slots[source]) != null && (dst = this.slots[target]) != null) {
                if (src != null && dst == null) {
                    this.slots[target] = src;
                    this.slots[target].tier = target;
                    this.slots[source] = null;
                    return true;
                } else if (src == null && dst != null) {
                    this.slots[source] = dst;
                    this.slots[source].tier = source;
                    this.slots[target] = null;
                    return true;
                } else if (count > 0 && src.count >= count) {
                    int additiveCount = count + dst.count;
                    if (additiveCount > 99) {
                        additiveCount = 99;
                    }

                    int remainder = src.count + dst.count - additiveCount;
                    this.slots[target].count = (byte)additiveCount;
                    this.slots[source].count = (byte)remainder;
                    if (this.slots[source].count == 0) {
                        this.slots[source] = null;
                    }

                    if (this.slots[target].count == 0) {
                        this.slots[target] = null;
                    }

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    private static boolean isValidSlot(short slot) {
        return slot >= 0 && slot < 140;
    }

    /**
     * Sums labelFor(kind) over a fixed range per kind: slot 4 for 40, slots 0 to 19 for 41 and 42,
     * and slot 3 alone for 75 to 77. For 75 to 77, an empty slot 3 gives 1 for 77 and 0 otherwise.
     * All other kinds give 0.
     */
    public final int countKind(byte kind) {
        switch(kind) {
            case 40:
                return this.sumRange(kind, 4, 4);
            case 41:
            case 42:
                return this.sumRange(kind, 0, 19);
            case 75:
            case 76:
            case 77:
                return this.slots[3] == null ? (kind == 77 ? 1 : 0) : this.slots[3].getStat(kind);
            default:
                return 0;
        }
    }

    private int sumRange(byte attribute, int startIdx, int endIdx) {
        int sum = 0;

        for (int i = startIdx; i <= endIdx; ++i) {
            if (this.slots[i] != null) {
                sum += this.slots[i].getStat(attribute);
            }
        }

        return sum;
    }

    /**
     * Sums what each item in slots 0 to 19 carries for attrType across its two base attributes,
     * the extra pair when hasExtraAttrs is true, the bonus and the special attribute. An item
     * matching in two places adds both values; e.g. 3 and 4 give 7.
     */
    public final int countValue(byte attrType) {
        int sum = 0;

        for (int i = 0; i <= 19; ++i) {
            if (this.slots[i] != null) {
                Item2 item = this.slots[i];
                int value;
                // items without durability add nothing
                if (item.durability <= 0) {
                    value = 0;
                } else {
                    value = 0;
                    if (item.slotKind == attrType) {
                        value += item.slotValue;
                    }

                    if (item.slotKind2 == attrType) {
                        value += item.slotValue2;
                    }

                    if (item.isLocked()) {
                        if (item.slot3Kind == attrType) {
                            value += item.slot3Value;
                        }

                        if (item.slot4Kind == attrType) {
                            value += item.slot4Value;
                        }
                    }

                    if (item.classId == attrType) {
                        value += item.bonusValue;
                    }

                    if (item.hasFlagB2() && item.pairKind == attrType) {
                        value += item.pairValue;
                    }
                }

                sum += value;
            }
        }

        return sum;
    }

    /**
     * Locks or unlocks every item in slots 0 to 19 whose ownerId equals state.
     */
    public final void setEnabled(int state, boolean locked) {
        for (short i = 0; i <= 19; ++i) {
            if (this.slots[i] != null && this.slots[i].ownerId == state) {
                this.slots[i].setLocked(locked);
            }
        }
    }

    /**
     * Adds delta to the durability of items in slots 0 to 19 with typeCode up to 25, clamped to
     * 0..maxDurability. E.g. 5 plus -8 gives 0, and 5 plus 100 with a maximum of 60 gives 60.
     * DataLoader.updateFlags then runs once.
     */
    public final void adjustCharge(int delta) {
        for (short i = 0; i <= 19; ++i) {
            if (this.slots[i] != null && this.slots[i].type <= 25) {
                int newCharge = this.slots[i].durability + delta;
                if (newCharge < 0) {
                    newCharge = 0;
                }

                if (newCharge > this.slots[i].maxCount) {
                    newCharge = this.slots[i].maxCount;
                }

                this.slots[i].durability = (byte)newCharge;
            }
        }

        DataLoader.updateFlags();
    }

    /**
     * Clears result and refills it with the main area's persistent items in slot order; a null
     * vector is ignored.
     */
    public final void listStackables(Vector result) {
        if (result == null) {
            return;
        }

        result.removeAllElements();

        for (short i = 20; i <= this.lastSlot; ++i) {
            Item2 item;
            if ((item = this.slots[i]) != null && item.pending) {
                result.addElement(item);
            }
        }

    }

    /**
     * Looks up the text for the matching skillIds entry, falling back to an empty string outside
     * the table.
     */
    public static String getSlotName(short slotType) {
        if (slotType >= 0 && slotType < GameUtils.skillIds.length) {
            return GameUtils.text(GameUtils.skillIds[slotType]);
        }
        return "";
    }

    /**
     * Sets flag bit 2 on the item when canEnhance allows it. Returns -1 for an empty slot and -2
     * when refused. The slot is not range-checked, so it must be 0 to 139.
     */
    public final int markActive(short slot) {
        Item2 item;
        if ((item = this.slots[slot]) == null) {
            return -1;
        } else if (!item.isUsable()) {
            return -2;
        } else {
            item.flags |= 2;
            return 0;
        }
    }

    /**
     * Empties all three bag ranges, slots 50 to 139, and leaves the equipped and main-area slots
     * untouched.
     */
    public final void clearSlots() {
        for (short i = 50; i <= 139; ++i) {
            this.slots[i] = null;
        }
    }

    /**
     * Empties one bag's 30 slots; bag values outside 0 to 2 are ignored.
     */
    public final void clearRange(byte bag) {
        if (bag < 0 || bag >= 3) {
            return;
        }

        short range_start;
        short range_end = (short)((range_start = (short)(50 + bag * 30)) + 30 - 1);
        for (short i = range_start; i <= range_end; ++i) {
            this.slots[i] = null;
        }

    }

    /**
     * Totals getSellValue over the consumable items in slots 0 to 18.
     */
    public final int totalValue() {
        int total = 0;

        for (short i = 0; i < 19; ++i) {
            Item2 item;
            if ((item = this.getItem(i)) != null && item.isUpgradable()) {
                total += item.upgradeCost();
            }
        }

        return total;
    }
}
