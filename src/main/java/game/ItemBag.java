package game;

/**
 * ItemBag manages the 140-slot item container belonging to a player.
 * The layout is split into three regions:
 * <ul>
 * <li>slots 0-19: equipment</li>
 * <li>slots 20-49: bag (30 slots by default, grows by 10 per bag tier)</li>
 * <li>slots 50-139: store/warehouse (3 stores of 30 slots each)</li>
 * </ul>
 *
 * @see Card
 * @see MonsterModel
 */
public final class ItemBag {

    /**
     * Maps equipment category IDs to their corresponding slot indices.
     * Special values: -1 = not equippable, -3 = ambiguous (hand slot),
     * -11 = ambiguous (accessory slots).
     */
    private static byte[] equipSlotMap = {-1, 0, 1, 2, 10, 9, 5, 6, 7, 8, -11, 4, 3, -3,
    -3, 3, -3, -3, 3, -3, -3, -3, -3, -3, 4, -3, -1, -1, -1};

    /** The owner player's ID. */
    private int playerId = 0;
    /** The bag tier. Determines bag slot count: bagTier*10. */
    private int bagTier = 3;
    /** The store/warehouse tier. */
    public int storeTier = 3;
    /** Last usable bag slot index (bagTier*10 + 20 - 1). */
    private int bagEnd = (byte)(bagTier * 10 + 20 - 1);
    /** Last usable store slot index; {@link #setStoreTier} sets it to storeTier*30 + 50 - 1. */
    private int storeEnd = storeTier * 30 + 50 - 1;

    /** The underlying 140-element card array covering all 3 sections (equip + bag + store). */
    public Card[] slots = new Card[140];
    /** Back-reference to the owning MonsterModel. */
    private MonsterModel player = null;

    static public byte unusedMarker = -1;

    /**
     * Default constructor with default tier settings (bagTier=3, storeTier=3).
     */
    public ItemBag() {
    }
    /**
     * Constructs an ItemBag linked to the given MonsterModel.
     * Reads player ID, bag tier, and store tier from the model, handling nulls.
     *
     * @param mm the owning MonsterModel
     */
    public ItemBag(MonsterModel mm) {
        this.player = mm;
        if (this.player != null) {
            this.playerId = this.player.playerId;
            setBagTier(this.player.bagTier);
            // The store tier is taken from the model's race field, not from a tier field; storeEnd
            // becomes race*30 + 49, so race 3 gives 139.
            setStoreTier(this.player.race);
        }
    }
    /**
     * Sets the bag tier and recalculates {@link #bagEnd}.
     * Bag size = bagTier * 10 slots, starting at slot 20.
     *
     * @param tier the bag tier
     */
    public final void setBagTier(int tier) {
        this.bagTier = tier;
        // Example: tier 3 gives bagEnd 49 (slots 20-49, 30 slots); tier 4 gives 59, which runs
        // into the store region starting at 50.
        this.bagEnd = this.bagTier * 10 + 20 - 1;
    }
    /**
     * Sets the store tier and recalculates {@link #storeEnd}.
     *
     * @param tier the store tier
     */
    public final void setStoreTier(int tier) {
        this.storeTier = tier;
        // Example: tier 1 gives storeEnd 79 and tier 3 gives 139; every loop bounded by storeEnd
        // indexes slots directly, so a tier above 3 leads to an ArrayIndexOutOfBoundsException.
        this.storeEnd = this.storeTier * 30 + 50 - 1;
    }
    /**
     * Places an item into the slot specified by its own {@code tier} field.
     *
     * @param card the card to place (must have a valid {@code tier} set)
     * @return 0 on success, -2 if the slot is already occupied or invalid, -3 if storage or item is null
     */
    public final int setItem(Card card) {
        int ret = 0;
        if (this.slots == null) {
            Log.log("setItem: storage == null; pid=" +
                          playerId);
            ret = -3;
        } else if (card == null) {
            Log.log("setItem: item == null; pid=" +
                          playerId);
            ret = -3;
        } else {
            // The card's tier field holds its absolute slot index, so the card decides where it
            // goes.
            short p = card.tier;
            if (p < 0 || p >= 140) {

                Log.log("setItem: invalid slotPos: p=" +
                              playerId +
                              " slotPos=" + p);
                ret = -2;
            } else if (this.slots[p] != null) {
                Log.log("setItem: duplicate item: p=" +
                              playerId +
                              " slotPos=" + p);
                ret = -2;
            } else {
                this.slots[p] = card;
            }

        }
        return ret;
    }
    /**
     * Bulk-loads a list of items into their respective slots.
     *
     * @param itemList vector of Card objects, each with a valid {@code tier} field
     * @return 0 on success, -3 if storage or list is null
     */
    public final int initBagItems(java.util.Vector itemList) {
        int ret = 0;
        if (this.slots == null) {
            Log.log("initBagItem: storage == null; pid=" +
                          playerId);
            ret = -3;
        } else if (itemList == null) {
            Log.log("initBagItem: itemList == null; pid=" +
                          playerId);
            ret = -3;
        } else {
            // Bad entries are logged and skipped rather than aborting, so the method returns 0
            // even when some items were not placed.
            for (int i = 0; i < itemList.size(); i++) {
                Card item = (Card)itemList.elementAt(i);
                if (item == null) {
                    Log.log("initBagItem: Null item: p=" +
                                  playerId +
                                  " itemlist idx=" +
                                  i);
                } else {
                    short p = item.tier;
                    if (p < 0 || p >= 140) {
                        Log.log("initBagItem: invalid slotPos: p=" +
                                      playerId +
                                      " slotPos=" + p);
                    } else if (this.slots[p] != null) {
                        Log.log("initBagItem: duplicate item: p=" +
                                      playerId +
                                      " slotPos=" + p);

                    } else {
                        this.slots[p] = item;
                    }
                }
            }
        }
        return ret;
    }
    /**
     * Searches the bag section for an item with a nonzero quantity whose kind1 or kind2
     * equals attribute 92. The given attribute is not used.
     *
     * @param atr1 ignored
     * @return the bag slot index of the first matching item, or -1 if none found
     */
    final public byte findSlotByAttribute(byte atr1) {
        // The argument is ignored and the code 92 is always searched for; only cards with a
        // nonzero rarity (quantity) count.
        int atr = 92;
        for (int i = 20; i <= this.bagEnd; i++) {
            Card item = this.slots[i];
            // rarity serves as the stack quantity throughout this class.
            if (item != null && item.rarity != 0) {
                if (item.kind1 == atr || item.kind2 == atr) {
                    return (byte)i;
                }

            }
        }
        return -1;
    }
    /**
     * Finds the first empty accessory slot (11 or 12).
     * Note: the parameters {@code pos} and {@code pos0} are unused.
     *
     * @param pos  unused
     * @param pos0 unused
     * @return the slot index of the first free slot, or -1 if both are occupied
     */
    private short findFreeAccessorySlot(short pos, short pos0) {
        // The parameters are ignored; the range is fixed to the two accessory slots, and the lower
        // one is preferred.
        for (short i = 11; i <= 12; i++) {
            if (this.slots[i] == null) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Removes slot marker cards (code 10000) from the bag section and
     * resets the scratch state of the remaining checked cards.
     */
    final public void removeExpired() {
        for (int i = 20; i <= this.bagEnd; i++) {
            if (this.slots[i] != null) {
                // Code 10000 marks a placeholder card, left by removeFromSlot when a checked
                // card's stack runs out.
                if (this.slots[i].code == 10000) { // not a real card
                    this.slots[i] = null;
                } else { // refresh the card's checked state
                    if (this.slots[i].checked) {
                        this.slots[i].resetScratch();
                    }
                }
            }

        }
    }
    /**
     * Finds the best slot to place a card: first tries to stack with an existing
     * identical card, then falls back to the first empty bag slot.
     *
     * @param card  the card to place
     * @param inQty the quantity to be added
     * @return the slot index, or -1 if the bag is full and no stackable slot exists
     */
    final public short findFreePos(Card card, int inQty) {
        if (card == null) {
            Log.log("PlayerBag.nextFreePos: item == null");
            return -1;
        }
        short ret = -1;
        //first check if this card can stack with any other card in current inventory bag
        if (card.isSpecialCategory()) {
            for (short i = 20; i <= this.bagEnd; i++) {
                if (this.slots[i] == null) { //empty slot
                    continue;
                }
                if (this.slots[i].code != card.code) { //different item type
                    continue;
                }
                // Keeps each stack at 99 or fewer. Example: a stack of 95 plus 5 is skipped, while
                // 95 plus 4 is accepted.
                if (this.slots[i].rarity + inQty > 99) { //over max stacking quantity
                    continue;
                }
                //this card can stack with an existing card in inventory bag
                ret = i;
                break;
            }
        }
        //if this card can stack with a card already existing in inventory bag
        //then we don't need new slot for this card
        if (ret >= 0) {
            return ret;
        }
        short freeIndex = findFreeBagSlot();
        return freeIndex;
    }
    /**
     * Finds the index of the first empty slot in the bag section (slots 20 to {@code bagEnd}).
     *
     * @return the free slot index, or -1 if the bag is full
     */
    final public short findFreeBagSlot() {
        for (short i = 20; i <= this.bagEnd; i++) {
            if (this.slots[i] == null) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Counts the number of non-null cards in the given slot range [start, end].
     *
     * @param pos  start slot index (inclusive)
     * @param pos0 end slot index (inclusive)
     * @return the number of occupied slots in the range
     */
    private short countItemsInRange(short pos, short pos0) {
        // The counter is a byte, so this is correct only for ranges with at most 127 occupied
        // slots; equipItem passes two-slot ranges.
        byte count = 0;

        for (int i = pos; i <= pos0; i++) {
            if (this.slots[i] != null) {
                count++;
            }
        }
        return (short)count;
    }
    /**
     * Counts the number of empty slots in the bag section (slots 20 to {@code bagEnd}).
     *
     * @return the number of free slots
     */
    final public short countFreeBagSlots() {
        short c = 0;
        for (short i = 20; i <= this.bagEnd; i++) {
            if (this.slots[i] == null) {
                ++c;
            }
        }
        return c;
    }
    /**
     * Finds the best slot to place a card within a specific store: first tries to stack
     * with an existing identical card, then falls back to the first empty store slot.
     *
     * @param card    the card to place
     * @param store   the store index (0, 1, or 2)
     * @param inQty   the quantity to be added
     * @return the slot index, or -1 if the store is full and no stackable slot exists
     */
    final public short findFreeStorePos(Card card, byte store, int inQty) {
        if (card == null) {
            Log.log("PlayerBag.nextFreeStorePos: item == null");
            return -1;
        }
        short ret = -1;
        // Example: store 1 starts at slot 80. Both loops stop at the end of this store or at
        // storeEnd, whichever comes first.
        short storePos = (short)(50 + store * 30);
        //first check if this card can stack with any other card in current store
        if (card.isSpecialCategory()) {
            for (short i = storePos; i <= this.storeEnd && i < storePos + 30; i++) {
                if (this.slots[i] == null) { //empty slot
                    continue;
                }
                if (this.slots[i].code != card.code) { //different item type
                    continue;
                }
                if (this.slots[i].rarity + inQty > 99) { //over max stacking quantity
                    continue;
                }
                //this card can stack with an existing card in this store
                ret = i;
                break;
            }
        }
        //if this card can stack with a card already existing in this store
        //then we don't need new slot for this card
        if (ret >= 0) {
            return ret;
        }
        //look for a free slot in this store
        for (short i = storePos; i <= this.storeEnd && i < storePos + 30; i++) {
            if (this.slots[i] != null) { //somebody already in this slot
                continue;
            }
            return i;
        }
        return -1;
    }
    /**
     * Returns the card at the given absolute slot index, or null if empty or invalid.
     *
     * @param p the absolute slot index (0-139)
     * @return the Card at the slot, or null
     */
    final public Card getItem(short p) {
        Card item = null;
        // Bounds are checked before the null storage check, so an out-of-range index never reaches
        // the array.
        if (p < 0 || p >= 140) {
            Log.log("getItem: invalid slot=" +
                          p);
            return null;
        }
        if (this.slots == null) {
            Log.log("getItem: storage == null; slot=" +
                          p);
            item = null;
        } else {
            Card card = this.slots[p];
            item = card;
        }
        return item;

    }
    /**
     * Counts the total quantity of a specific item across the entire bag (slots 0-139).
     *
     * @param itemID the item/card code to count
     * @return the total number of that item in the bag
     */
    final public int countItemById(int itemID) {
        int amount = 0;
        // Includes equipment and every store, unlike countBagItemById, which counts only slots 20
        // to bagEnd.
        for (short i = 0; i < 140; i++) {
            if (this.slots[i] != null) {
                if (this.slots[i].code == itemID) {
                    amount += this.slots[i].rarity;
                }
            }
        }
        return amount;
    }
    /**
     * Returns the card at the given slot if it is within the bag section (slots 20 to {@code bagEnd}).
     *
     * @param p the slot index
     * @return the Card at the slot, or null if out of range or empty
     */
    final public Card getBagItem(short p) {
        Card item = null;
        // Equipment and store slots return null here, even when they hold a card.
        if (p < 20 || p > this.bagEnd) {
            Log.log("getBagItem: invalid slot=" +
                          p);
            return null;
        }
        if (this.slots == null) {
            Log.log("getBagItem: storage == null; slot=" +
                          p);
            item = null;
        } else {
            Card card = this.slots[p];
            item = card;
        }
        return item;

    }
    /**
     * Removes a quantity of items from a slot. If quantity reaches zero, the slot is cleared.
     * For checked items, updates the scratch counter and, once the slot is empty, puts
     * a marker card (code 10000) in it.
     * Also records the item change via {@link GameWorld#recordItemChange}.
     *
     * @param pos the slot index
     * @param qty the quantity to remove
     * @return 0 on success, -1 if quantity is negative, -2 if quantity exceeds stored amount, -3 if slot is empty
     * @see GameWorld#recordItemChange
     */
    final public int removeFromSlot(short pos, int qty) {
       Card item = getItem(pos);
       if (item == null) {
          return -3;
       }
       // The checks run in this order, so a negative qty that is also larger than the stack cannot
       // happen; a negative qty reaches the -1 check only after the -2 check passes.
       if (qty > item.rarity) {
          return -2;
       }
       if (qty < 0) {
          return -1;
       }
       item.rarity -= qty;

       // The slot is cleared first, so the checked branch below can tell from the null slot that
       // the stack ran out.
       if (item.rarity <= 0) {
          this.slots[pos] = null;
       }
       if (item.checked) { // track removal of checked cards

          // scratch4 tracks how many checked units were removed, and it is decremented even when
          // the card is about to be replaced.
          item.scratch4 -= qty;
          if (this.slots[pos] == null) {

             // The emptied slot gets a quantity-0 placeholder that copies label, slotCount and
             // grade, so the position stays occupied until removeExpired clears code 10000 cards.
             Card card = new Card();
             card.code = 10000;
             card.label = item.label;
             card.slotCount = item.slotCount;
             card.grade = item.grade;
             card.checked = true;
             card.scratch4 = 0;
             card.rarity = 0;
             card.tier = pos;
             this.slots[pos] = card;
          }
       }
       // The change is recorded with the removed card's code as a negative delta, even when a
       // placeholder now fills the slot.
       GameWorld.recordItemChange(this.player, item.code, -qty);

       return 0;
    }
    /**
     * Removes up to {@code qty} units of a specific item from the bag section.
     * For non-stackable items, clears one slot per unit. For stackable items,
     * reduces the stack by up to qty per slot.
     *
     * @param itemID the item/card code to remove
     * @param qty    the quantity to remove
     * @return 0 on success, -1 if qty is negative, -2 if the bag holds fewer than qty
     */
    final public int removeItemById(int itemID, int qty) {
        if (qty < 0) {
            return -1; //amount cannot be negative
        }
        // Only bag slots are counted, so the loop below can always remove the full qty from the
        // bag region.
        int bagAmount = countBagItemById(itemID);
        if (qty > bagAmount) {
            return -2; // there is not enough of this item in bag to remove
        }
        int tobeRemove = qty;
        // The byte index is correct while bagEnd stays at or below 127, so the bag tier must stay
        // at 10 or less.
        for (byte i = 20; i <= this.bagEnd; i++) {

            if (this.slots[i] != null) {
                    if (this.slots[i].code == itemID) { // we get to this slot
                    // Each non-stackable card counts as one unit regardless of its rarity, while
                    // the precheck summed rarity; the two only agree when non-stackable cards hold
                    // rarity 1.
                    if (!this.slots[i].isSpecialCategory()) { // non-stackable item

                        this.slots[i] = null;
                        tobeRemove--;
                    } else { // stackable items
                        //remove as many as possible, but not over quantity
                        int maxRemove = this.slots[i].rarity < tobeRemove ? (int)this.slots[i].rarity : tobeRemove;
                        tobeRemove -= maxRemove;
                        this.slots[i].rarity -= maxRemove;
                        if (this.slots[i].rarity == 0) {
                            //we remove all items of this slot entirely
                            this.slots[i] = null;
                        }
                    }
                    if (tobeRemove <= 0) {
                            break; //if we have removed the desired number, stop
                    }
                    }

            }
        }
        // The full requested qty is recorded, even when qty is 0 and nothing was removed.
        GameWorld.recordItemChange(this.player, itemID, -qty);

        return 0;
    }

    /**
     * Counts the total quantity of a specific item within the bag section only (slots 20 to {@code bagEnd}).
     *
     * @param itemID the item/card code to count
     * @return the total number of that item in the bag section
     */
    final public int countBagItemById(int itemID) {
        int amount = 0;
        for (byte i = 20; i <= this.bagEnd; i++) {
            if (this.slots[i] != null) {
                if (this.slots[i].code == itemID) {
                    amount += this.slots[i].rarity;
                }
            }
        }
        return amount;
    }

    /**
     * Swaps the two slots and rewrites each card's tier so the stored index matches its new slot;
     * either slot may be empty. Section boundaries are not checked here.
     */
    private synchronized boolean swapItems(short p1, short p2) {
        if (!isValidPos(p1)) {
            Log.log("isValidPos pos1=" +
                          p1);
            return false;
        }
        if (!isValidPos(p2)) {
            Log.log("isValidPos pos2=" +
                          p2);
            return false;
        }
        Card item1 = this.slots[p1];
        Card item2 = this.slots[p2];
        this.slots[p2] = item1;
        if (this.slots[p2] != null) {
            this.slots[p2].tier = p2; //set new position
        }
        this.slots[p1] = item2;
        if (this.slots[p1] != null) {
            this.slots[p1].tier = p1; //set new position
        }
        return true;
    }

    /**
     * Equips an item from the bag by determining the correct equipment slot from the
     * card's category. Categories mapped to -3 go to the hand slots 3 and 4,
     * categories mapped to -11 to the accessory slots 11 and 12.
     *
     * @param p the bag slot index of the item to equip
     * @return 0 on success, -1 if the item has no equipment slot, -2 if slot 4 is
     *         blocked by the item in slot 3, -3 if the position or item is invalid or
     *         the bag has insufficient free slots
     */
    final public synchronized int equipItem(short p) {
        // The item to equip must come from the bag region.
        if (!(p >= 20 && p <= this.bagEnd)) {
            Log.log("equipItem: invalid pos=" +
                          p +
                          " bagEnd=" + this.bagEnd);
            return -3;
        }
        Card item = this.slots[p];
        if (item == null) {
            Log.log("equipItem: null item at pos=" +
                          p);
            return -3;
        }
        short eqIdx = getEquipTarget((short)item.category);
        if (eqIdx == -1) {
            return -1;
        }
        // Hand items share slots 3 and 4. The new item always ends up in slot 3, and whatever it
        // displaces goes back to the bag.
        if (eqIdx == -3) { // 2 hands/ 1 hand + 1 shield

            int ret;
            short numEquip = countItemsInRange((short)3, (short)4);
            // Free bag slots are compared with numEquip - 1 because one displaced item can take
            // the slot the new item leaves behind.
            if (countFreeBagSlots() < numEquip - 1) { // not enough free bag slots
                ret = -3;
            } else if (numEquip == 2) { //unequip both hands
                short slot0 = findFreeBagSlot();
                if (slot0 < 0) {
                    ret = -3;
                } else {
                    // The order matters: slot 4 is emptied into a free bag slot first, then slot 3
                    // is swapped with the new item, and the old slot-3 item lands at p.
                    swapItems((short)4, slot0); // item in slot 4 -> free pos
                    swapItems((short)3, p); // new item -> slot 3
                    ret = 0;
                }
            } else if (numEquip == 1) {
                if (this.slots[3] != null) {
                    swapItems((short)3, p);
                    ret = 0;
                } else if (this.slots[4] != null) { // move the item of slot 4 over to slot 3
                        // The new item first goes into slot 4 and the old slot-4 item lands at p;
                        // then slots 3 and 4 swap, so the new item sits in slot 3 and slot 4 is
                        // empty.
                        swapItems((short)4, p);
                    swapItems((short)4, (short)3);
                    ret = 0;
                } else {
                    Log.log("equipItem: invalid case! numEquip=0");
                    ret = -1;
                }
            } else {
                swapItems((short)3, p); // new item -> slot 3
                ret = 0;
            }
            if (this.player != null) {
                // Hand changes alter the visible look, so the packed icon value is rebuilt; the
                // accessory branch returns without doing this.
                this.player.packedLook = this.player.packIconValue();
            }
            return ret;
        } else if (eqIdx == -11) {
            short numEquip = countItemsInRange((short)11, (short)12);
            short slot = 11;
            // Both accessory slots are full: the new item takes slot 11, and the old slot-11 item
            // moves to 12 while the old slot-12 item goes back to p.
            if (numEquip == 2) {
                swapItems((short)11, p);
                swapItems((short)12, (short)11);
                return 0;
            }
            if (numEquip == 1) {
                slot = findFreeAccessorySlot((short)11, (short)12);
            }

            swapItems(slot, p);
            return 0;
        }
        if (eqIdx == 4) {
            // An item mapped to slot 4 is refused while slot 3 holds a hand-type (-3) item, so -2
            // means slot 4 is blocked by the item in slot 3.
            if (this.slots[3] != null && getEquipTarget((short)this.slots[3].category) == -3) {
                return -2; // 2 hand

            }
        }

        swapItems(eqIdx, p);
        if (this.player != null) {
            this.player.packedLook = this.player.packIconValue();

        }
        return 0;
    }
    /**
     * Adds a quantity of items to the bag. Stackable items go onto an existing stack
     * with room (max 99) or an empty slot; non-stackable items always get a new empty
     * slot with quantity 1. New slots get a copy made by {@link #createPlayerItem}.
     *
     * @param card the card definition to add (copied, not shared)
     * @param qty  the amount to add
     * @return the slot index used, -1 if the found slot cannot stack, -2 if the
     *         quantity is invalid, -3 if the card is null or no slot is free
     */
    final public short addItem(Card card, short qty) {
        if (card == null) {
            return -3;
        }
        if (qty == 0) {
            return -2;
        }
        // Stackable quantities above 99 cannot fit in any stack. A negative qty passes this check
        // and is added as is.
        if (card.isSpecialCategory() && qty > 99) {
            return -2;
        }
        short freeSlot = findFreePos(card, qty);
        if (freeSlot < 0) {
            return -3;
        }
        // An occupied slot from findFreePos can only be a stack with room, which only stackable
        // cards get; the non-stackable branch is a consistency guard.
        if (this.slots[freeSlot] != null) { //stack is not null
            //assert that freeSlot can stack with card
            if (!card.isSpecialCategory()) {
                Log.log(
                    "PlayerBag: BUG, stackable or nextFreePos has bug. freeSlot=" +
                    freeSlot +
                    " stackable=" + card.isSpecialCategory());
                return -1;
            }
            this.slots[freeSlot].rarity += qty;
            GameWorld.recordItemChange(this.player, card.code, qty);

            return freeSlot;
        }
        //slot is free
        if (!card.isSpecialCategory()) {
            // A non-stackable card takes one slot per unit, so any larger qty is reduced to 1 and
            // the rest is dropped.
            qty = 1; //non-stackable items always have quantity 1
        }
        Card pItem = createPlayerItem(this.playerId, freeSlot, card,
                                      qty);
        this.slots[freeSlot] = pItem;
        GameWorld.recordItemChange(this.player, pItem.code, qty);
        return freeSlot;

    }
    /**
     * Creates a copy of an item definition owned by the given player at the given slot.
     *
     * @param pid  the owner player's ID
     * @param slot the slot the copy is placed in
     * @param item the item definition to copy
     * @param qty  the quantity of the copy
     * @return the new Card, or null if the item is null
     */
    private static Card createPlayerItem(int pid, short slot, Card item, short qty) {
        if (item == null) {
            Log.log("createPlayerItem: item==null");
            return null;
        }
        if (item.lifetime > 0) {
            // The timestamp is read but not used, so lifetime has no effect on the copy.
            System.currentTimeMillis();
        }
        int flags = 0;
        if (item.isBindOnPickup()) {
            // Bind-on-pickup items start with statusFlags bit value 2, the same bit bindItem sets.
            flags = 2;
        }
        Card pItem = new Card();
        // setItem copies the definition; the fields after it are then set for this owner, slot and
        // quantity.
        pItem.setItem(item);
        pItem.ownerId = pid;
        pItem.tier = slot;
        pItem.rarity = qty;
        pItem.statusFlags = (byte)flags;
        pItem.level = item.level;
        pItem.enchant = item.enchant;
        pItem.bonusType = item.bonusType;
        pItem.bonusValue = item.bonusValue;
        pItem.expireTime = item.expireTime;
        return pItem;
    }
    /**
     * Unequips an item from an equipment slot and moves it to the first available bag slot.
     *
     * @param p the equipment slot index (0-19)
     * @return the bag slot index the item was moved to, -2 if the bag is full,
     *         -3 if the slot is empty, -6 if the position is invalid
     */
    final synchronized public int unequipItem(short p) {
        // Equipment occupies slots 0-19; the log text reads "equipItem" although this is
        // unequipItem.
        if (!(p >= 0 && p <= 19)) {
            Log.log("equipItem: invalid pos=" +
                          p);
            return -6;
        }
        Card item = this.slots[p];
        if (item == null) {
            Log.log("equipItem: null item at pos=" +
                          p);
            return -3;
        }
        short freeSlot = findFreeBagSlot();
        if (freeSlot < 0) {
            return -2;
        }
        swapItems(p, freeSlot);

        if (this.player != null) {
            this.player.packedLook = this.player.packIconValue();

        }
        return freeSlot;
    }
    /**
     * Uses (consumes) an item at the given slot, reducing its quantity by the given amount.
     *
     * @param p      the slot index
     * @param digFlg the quantity to consume
     * @return 0 on success, -1 if pos is invalid, -2 if no player, -3 if slot empty, -4 if quantity insufficient
     */
    final public int useItem(short p, byte digFlg) {
        if (p < 0 || p >= 140) {
            Log.log("useItem: invalid pos=" +
                          p);
            return -1;
        }

        if (this.player == null) {
            Log.log("useItem: null player at pos=" +
                          p);
            return -2;

        }
        Card item = this.slots[p];
        if (item == null) {
            Log.log("useItem: null item at pos=" +
                          p);
            return -3;
        }

        // The byte digFlg is the quantity to consume; any failure from removeFromSlot, including a
        // quantity too large, is reported as -4.
        int ret = removeFromSlot(p, digFlg);
        if (ret < 0) {
            Log.log("useItem: item quanity =" +
                          item.rarity + " itemID=" +
                          item.code);
            return -4;
        }
        return 0;
    }
    /**
     * Moves an item to the bag.
     * Combines findFreePos + moveItem to place the item in the bag.
     *
     * @param card   the card to move
     * @param amount the quantity to move
     * @return the result of moveItem, or -2 if no free bag slot available
     */
    final synchronized public short moveItemToBag(Card card, short amount) {
        short pos2 = findFreePos(card, amount);
        if (pos2 < 0) {
            Log.log("moveItemToBag: no free slot freeSlot=" +
                          pos2);
            return -2;

        }
        // The move starts at the card's current slot, read from its tier field; a null card
        // already made findFreePos return -1.
        return moveItem(card.tier, pos2, amount);
    }

    /**
     * Moves an item to a specific store.
     * Combines findFreeStorePos + moveItem to place the item into the target store.
     *
     * @param card  the card to move
     * @param store the store index (0, 1, or 2)
     * @param qtym  the quantity to move
     * @return the result of moveItem, or -2 if no free store slot available
     */
    final synchronized public short moveItemToStore(Card card, byte store, short qtym) {
        short freeSlot = findFreeStorePos(card, store, qtym);
        if (freeSlot < 0) {
            Log.log("moveItemToStore: no free slot freeSlot=" +
                          freeSlot);
            return -2;
        }
        return moveItem(card.tier, freeSlot, qtym);
    }
    /**
     * Moves an item from one slot to another:
     * swap if the target is empty and the whole stack moves or if the item types differ,
     * combine (stack) if same type.
     *
     * @param p1 source slot index
     * @param p2 destination slot index
     * @param qtym quantity to move
     * @return 0 on success, -1 on swap/combine failure, -3 on invalid positions
     */
    private final synchronized short moveItem(short p1, short p2, short qtym) {
        if (!isValidPos(p1)) {
            Log.log("moveItem: invalid pos1=" +
                          p1);
            return -3;
        }
        if (!isValidPos(p2)) {
            Log.log("moveItem: invalid invalid pos2=" +
                          p2);
            return -3;
        }
        Card item1 = this.slots[p1];
        Card item2 = this.slots[p2];
        if (item1 == null) {
            Log.log("moveItem: invalid item1=null");
            return -3;
        }
        if (item2 == null) {
            // An empty target accepts only the whole stack. A partial amount is not split into a
            // new slot, and -1 is returned.
            if (item1.rarity == qtym) {
                boolean ok = swapItems(p1, p2);
                return ok ? (short)0 : (short)-1;
            } else if (item1.rarity > qtym) {
                return -1; // a part of a stack is not moved into an empty slot
            } else {
                Log.log("item2=null & item1.quantity<amount");
                return -1; // failed
            }

        } else {
            // Different item types swap places whatever the quantity.
            if (item1.code != item2.code) { // different item type
                boolean ok = swapItems(p1, p2);
                return ok ? (short)0 : (short)-1;
            } else {
                boolean ok = combineItem(p1, p2, qtym);
                return ok ? (short)0 : (short)-1;
            }
        }
    }
    /**
     * Combines two identical stacks. Moves amount units from slot pos1 to slot pos2,
     * respecting the max stacking limit (99). If the source slot becomes empty, it is cleared.
     *
     * @param p1  source slot index
     * @param p2  destination slot index
     * @param qtym quantity to combine
     * @return true on success, false on error
     */
    private final synchronized boolean combineItem(short p1, short p2, short qtym) {
        if (!isValidPos(p1)) {
            Log.log("combineItem: invalid pos1=" +
                          p1);
            return false;
        }
        if (!isValidPos(p2)) {
            Log.log("combineItem: invalid pos2=" +
                          p2);
            return false;
        }
        Card item1 = this.slots[p1];
        Card item2 = this.slots[p2];
        if (item1 == null || item2 == null) {
            Log.log("combineItem: item1==null || item2==null");
            return false;
        }
        // The check above has already returned when either card is null, so this branch and the
        // next one never run.
        if (item1 != null && item2 == null) {
            this.slots[p2] = item1;
            item1.tier = p2;
            this.slots[p1] = null;
            return true;
        } else if (item1 == null && item2 != null) {
            this.slots[p1] = item2;
            item2.tier = p1;
            this.slots[p2] = null;
            return true;
        } else {

            if (qtym > 0 && item1.rarity >= qtym) { // qtym > 0
                // The destination is capped at 99 and the rest stays in the source. Example:
                // source 50, destination 80, qtym 30 gives destination 99 and source 50+80-99=31.
                int am2 = qtym + item2.rarity;
                int toBag = am2 < 99 ? am2 : 99;
                // The source keeps everything that did not fit, not just its original amount minus
                // qtym, so units beyond qtym that fit are not moved. Example: source 50,
                // destination 10, qtym 20 gives 30 and 30.
                int toStack = item1.rarity + item2.rarity - toBag;
                // The values are stored as bytes; 99 is the highest value produced, so a negative
                // value only shows up if the inputs already exceeded that limit.
                this.slots[p2].rarity = (byte)toBag;
                this.slots[p1].rarity = (byte)toStack;
                if (this.slots[p1].rarity == 0) {
                    this.slots[p1] = null;
                } else if (this.slots[p1].rarity < 0) {
                    Log.log(
                        "combineItem: amount1 overflow; value=" +
                        this.slots[p1].rarity);
                }
                if (this.slots[p2].rarity == 0) {
                    this.slots[p2] = null;
                } else if (this.slots[p2].rarity < 0) {
                    Log.log(
                        "combineItem: amount2 overflow; value=" +
                        this.slots[p2].rarity);
                }
                return true;
            } else {
                Log.log(
                    "combineItem: item1.quantity < amount amount=" +
                    qtym + " item1.quant=" + item1.rarity);
                return false;
            }

        }

    }
    /**
     * Returns true if the given slot index is within the valid range [0, 139].
     * Does NOT check for null card or section boundaries.
     */
    private static boolean isValidPos(short p) {
        // Only the array bounds are checked; null cards and section limits are left to the caller.
        return p < 0 || p >= 140 ? false : true;
    }
    /**
     * Aggregates an attribute value from equipped items, depending on the attribute type:
     * <ul>
     * <li>40: read from slot 4</li>
     * <li>41, 42: sum from equip slots 0-19</li>
     * <li>75, 76, 77: read from slot 3; if it is empty, 77 gives 1 and the others 0</li>
     * <li>all others: 0</li>
     * </ul>
     *
     * @param atn the attribute type to aggregate
     * @return the summed attribute value
     */
    final public int getAttribute(byte atn) {
        byte atr = atn;
        int value = 0;
        switch (atr) {
        case 40:
            // Only slot 4 counts for attribute 40.
            value = sumAttributeRange(atn, 4, 4);
            break;

        case 75:
        case 76:
        case 77: {
            int idx = 3;
            int atr_x = atr;
            if (this.slots[idx] == null) {
                // With slot 3 empty, attribute 77 gives 1 and attributes 75 and 76 give 0.
                value = atr_x == 77 ? (byte)1 : 0;
            } else {
                value = this.slots[idx].getAttribute(atn);
            }

        }
        break;
        case 41:
        case 42:
            value = sumAttributeRange(atn, 0, 19);
            break;
        default:
            value = 0;
            Log.log("PlayerBag.get: unknown attribute=" +
                          atn);
        }
        return value;
    }

    private int sumAttributeRange(byte atn, int pos, int pos0) {
        int sum = 0;
        for (int i = pos; i <= pos0; i++) {
            if (this.slots[i] != null) {
                sum += this.slots[i].getAttribute(atn);
            }
        }
        return sum;
    }
    /**
     * Sums a specific attribute value across all active (level &gt; 0) equipped items.
     * Considers kind1, kind2 and the bonus attribute; kind3 and kind4 only if
     * isBitTwo() is set.
     *
     * @param atn the attribute index to sum
     * @return the total attribute value from all active equipment
     */
    final public int sumAttribute(byte atn) {
        int sum = 0;
        for (int i = 0; i <= 19; i++) { //consider equip items
            if (this.slots[i] != null) {
                sum += getAttributeValue(this.slots[i], atn);
            }

        }
        return sum;
    }
    /**
     * Returns the value of a single attribute from a card, or 0 if the card is damaged
     * (level &le; 0). Checks kind1, kind2 and the bonus attribute, and kind3 and kind4
     * only if isBitTwo() is set.
     *
     * @param card  the Card to inspect
     * @param atName the attribute index to look for
     * @return the attribute value (0 if card is broken or attribute not found)
     */
    private static int getAttributeValue(Card card, byte atName) {
        byte atr = atName;
        int sum = 0;
        int attTotal = 0;
        Card card_x = card;
        // Cards with a level of 0 or below add nothing to any attribute.
        if (card_x.level <= 0) { // item is damaged

            return 0;
        }
        if (card_x.kind1 == atr) {
            attTotal += card_x.value1;
        }
        if (card_x.kind2 == atr) {
            attTotal += card_x.value2;
        }
        // kind3 and kind4 count only when isBitTwo() is set on the card.
        if (card_x.isBitTwo()) {
            if (card_x.kind3 == atr) {
                attTotal += card_x.value3;
            }
            if (card_x.kind4 == atr) {
                attTotal += card_x.value4;
            }
        }
        if (card_x.bonusType == atr) { // bonus attribute
            attTotal += card_x.bonusValue;

        }
        sum = attTotal;
        return sum;
    }
    /**
     * Adjusts the durability/level of all equipment items (categories &le; 25) by delta.
     * Clamps each item's level to [0, maxLevel]. Updates the equipment view flag.
     *
     * @param delta positive to restore durability, negative to damage equipment
     */
    final public void adjustDurability(int delta) {
        for (short j = 0; j <= 19; j++) { //only consider equip items
            if (this.slots[j] == null) {
                continue;
            }
            // Only equipment categories 25 and below lose or regain durability.
            if (this.slots[j].category > 25) {
                continue;
            }
            int level = this.slots[j].level + delta;
            // Level is clamped to the range 0 to maxLevel before the byte cast, so the stored
            // value stays in range as long as maxLevel fits a byte.
            level = level < 0 ? 0 : level;
            level = level > this.slots[j].maxLevel ? this.slots[j].maxLevel : level;
            this.slots[j].level = (byte)level;
        }

        GameWorld.updateEquipFlag();
    }
    /**
     * Populates the shop item list with all items in the bag that are marked as checked
     * (i.e., shop-tradeable items). Clears the target vector before filling.
     *
     * @param v the Vector to fill with matching Card objects
     */
    final public void fillShopItems(java.util.Vector v) {
        if (v == null) {
            Log.log("updateShopItemList, null list");
            return;

        }
        // The vector is emptied first, so it ends up holding only the checked bag cards.
        v.removeAllElements();
        for (short i = 20; i <= this.bagEnd; i++) {
            if (this.slots[i] != null) {
                if (this.slots[i].checked) { // only fill items marked as checked

                    v.addElement(this.slots[i]);
                }

            }
        }
    }

    /**
     * Returns the display name of an item by looking up in the itemNameKeys array.
     *
     * @param itemID index into the itemNameKeys array
     * @return the item name string, or "" if itemID is out of array bounds
     */
    static public String getItemName(short itemID) {
        int ID = itemID;
        // Out-of-range IDs return an empty string instead of throwing.
        return ID >= 0 && ID < Log.itemNameKeys.length ?
               Log.log(Log.itemNameKeys[ID]) : "";

    }
    /**
     * Binds an item to the player.
     * Sets bit 1 (value 2) of the card's statusFlags.
     *
     * @param pos the slot index
     * @return 0 on success, -1 if the slot is empty
     */
    final public int bindItem(short pos) {
        int ret = 0;
        // The index is not checked, so an index outside 0-139 throws here instead of returning -1.
        Card item = this.slots[pos];
        if (item == null) {
            Log.log("bindItem: null item at pos=" +
                          pos);

            return -1;
        }
        // OR keeps any other flag bits and is idempotent on repeat calls.
        item.statusFlags |= 2;
        return ret;
    }

    /**
     * Clears all 3 store/warehouse sections completely (slots 50-139).
     */
    final public void clearAllStores() {
        for (short i = 50; i <= 139; i++) {
            this.slots[i] = null;
        }
    }
    /**
     * Clears all slots within the specified store section.
     * Each store section spans 30 slots starting at 50 + storeID * 30.
     *
     * @param storeID the store index (0, 1, or 2)
     */
    final public void clearStore(byte storeID) {
        if (storeID < 0 || storeID >= 3) {
            Log.log("clearStore, storeID=" + storeID);
            return;

        }
        short stPos = (short)(50 + storeID * 30);
        // Example: store 2 covers slots 110 through 139.
        short ed = (short)(stPos + 30 - 1);
        for (short i = stPos; i <= ed; i++) {
            this.slots[i] = null;
        }
    }
    /**
     * Calculates the total repair cost of the equipped items in slots 0-18 that
     * need repair. Sums each item's calcCost() value. Does not modify any items.
     *
     * @return the total repair cost across those items
     */
    final public int totalRepairCost() {

      int cost = 0;
      // The loop stops at 18, so slot 19 is never included in the repair cost;
      // countNeedRepairInEquip and repairAllItem use the same range.
      for (short i = 0; i < 19; i++) {
         Card item = getItem(i);

         int costi = 0;
         if (item != null && item.canLevelUp()) {

            costi = item.calcCost();
            cost += costi;

         }

      }

     return cost;
     }
    /**
     * Returns the equipment slot index for a given equipment category.
     * Uses the {@link #equipSlotMap} lookup table.
     *
     * @param etype the equipment category ID
     * @return the slot index (or -1/-3/-11 for special values), or -1 if out of range
     */
    static final public short getEquipTarget(short etype) {
        // Negative or too-large categories give -1, the same as not equippable.
        return etype >= 0 && etype < equipSlotMap.length ?
               (short)equipSlotMap[etype] : -1;

    }
    /**
     * Returns all equipment categories that map to the given equipment slot.
     * Slot 3 also takes the categories mapped to -3, and slots 11 and 12 those
     * mapped to -11.
     *
     * @param etype the equipment slot index
     * @return an array of matching category IDs; empty if none
     */
    static public short[] getSlotsFor(short etype) {
        short[] slotArray = new short[0];
        if (etype >= 0 && etype <= 19) {
            short[] arrayb = new short[equipSlotMap.length];
            short count = 0;
            // Starts at 1, so category 0 is never listed.
            for (short j = 1; j < equipSlotMap.length; j++) {
                short eqid = equipSlotMap[j];
                if (eqid == etype) {
                    arrayb[count] = j;
                    count++;
                } else if (etype == 3 && eqid == -3) { // 2h + 1h + shield

                    arrayb[count] = j;
                    count++;
                } else if ( (etype == 11 || etype == 12) &&
                           (eqid == -11)) {
                    //all ring
                    arrayb[count] = j;
                    count++;
                }
            }
            slotArray = new short[count];
            // The result is trimmed to the number of matches, so an unmatched slot gives an empty
            // array.
            System.arraycopy(arrayb, 0, slotArray, 0, count);

        }
        return slotArray;
    }

    /**
     * Repairs a single item at the given slot, restoring its durability to max.
     * Only items passing isLowCategory() can be repaired. The cost is deducted
     * from the player's attribute 17. Updates the equipment view flag.
     *
     * @param mma  the owning MonsterModel (player)
     * @param pos  the slot index of the item to repair
     * @return 0 on success, -3 if player or item is null, -6 if item cannot be repaired,
     *         -1 if cost is negative, -2 if the player cannot pay
     */
    final public int repairItem(MonsterModel mma, short pos) {
        int ret = 0;
        MonsterModel mm = mma;
        if (mm == null) {
            Log.log("repairItem: null player");
            return -3;
        }
        Card item = getItem(pos);
        if (item == null) {
            Log.log("repairItem: null item at pos=" +
                          pos);

            return -3;
        }
        if (!item.isLowCategory()) {
            Log.log("repairItem: not a weapon");
            return -6;
        }

        int cost = item.calcCost();
        if (cost < 0) {
            Log.log("repairItem: cost<0, cost = " + cost);
            return -1;

        }
        // Attribute 17 holds the funds that pay for repair; they are compared as a long before the
        // deduction.
        long playerGold = mm.getAttribute((byte) 17);

        if (cost > playerGold) {
            ret = -2;
            return ret;
        } else {
            mm.addValue((byte) 17, -cost);
        }

        // The repair always restores maxLevel, even when the item was not worn down.
        item.level = item.maxLevel;
        GameWorld.updateEquipFlag();
        return ret;
    }
    /**
     * Counts the equipped items (slots 0-18) that pass isLowCategory() and
     * canLevelUp(). Does not mutate any items.
     *
     * @param pi the PlayerInfo, only checked for null
     * @return the count of items needing repair, or -3 if the PlayerInfo is null
     */
    final public int countNeedRepairInEquip(PlayerInfo pi) {
        int ret = 0;
        if (pi == null) {
            Log.log("countNeedRepairInEquip: null player");
            return -3;
        }
        for (short j = 0; j < 19; j++) {
            Card item = this.slots[j];
            if (item == null) {
                continue;
            }

            if (!item.isLowCategory()) {
                continue;
            }
            if (item.canLevelUp()) {
                ret++;
            }

        }
        return ret;
    }
    /**
     * Repairs all equipped items (slots 0-18) that pass isLowCategory(), calling
     * {@link #repairItem} for each. Stops and returns the error code if any repair fails.
     *
     * @param mma the owning MonsterModel (player)
     * @return 0 on success (or if no items to repair), -3 if player is null, or the
     *         error code from a failed repairItem call
     */
    final public int repairAllItem(MonsterModel mma) {
        int ret = 0;
        MonsterModel mm = mma;
        if (mm == null) {
            Log.log("repairAllItem: null player");
            return -3;
        }
        for (short p = 0; p < 19; p++) {
            Card item = this.slots[p];
            if (item == null) {
                continue;
            }
            if (!item.isLowCategory()) {
                continue;
            }
            // Every repairable item is repaired whether or not it needs it; the first failure,
            // such as running out of funds, stops the loop and leaves the earlier repairs in
            // place.
            ret = repairItem(mm, p);
            if (ret < 0) {
                Log.log("repairAllItem: NOT OK in repair item pos" +
                              p);
                break;
            }
        }
        return ret;
    }
}
