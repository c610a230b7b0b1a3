/*
 * A unit record: its place on the map in grid cells and in pixels (24 per cell), a 32-bit
 * appearance word, a private flags byte, reference data, and a group formed through parent and
 * children. The appearance word is either derived from inventory items by computePacked or read
 * from a stream by readUnit. readPacked slices the word into fields, and buildFrameFull turns
 * those slices into a Sprite2. A twin object stays on the column next to its unit through
 * syncTwin. The static ability arrays are searched and cleared by findSlot, countInPool and the
 * removeFromPool methods: the player's array has 25 slots, split 0–19 and 20–24.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A placed unit whose fields carry a packed appearance word, grid position, reference data and a
 * parent/children grouping; the static arrays hold the player's and the pet's abilities.
 */
public class Unit2 {
    /**
     * inGroup indexes this table with group-1, so group 1 holds the keys 1 and 2, and group 4
     * holds only 5.
     */
    public static final byte[][] groupTable = { {1, 2}, {1, 3}, {4}, {5} };
    public static final byte KIND_BASIC = 0;
    public static final byte KIND_SCENERY = 1;
    public static final byte KIND_OBJECT = 2;
    public static final byte KIND_NETWORK = 4;
    public static final byte MODE_ACTIVE = 1;
    public int id;
    public byte kind = KIND_OBJECT;
    public String label = "";
    public String name = "";
    public byte level = 0;
    public String title = "";
    // Extra caption line drawn above the name.
    public String subLabel = "";
    /**
     * Job (class) index of a role, into GameUtils.jobNameIds (moved up from Unit: the rent lists
     * and the friend list of reply 85 both show it).
     */
    public byte job;
    /** Friend list (reply 85, GameState.parseFriendList): online flag, the sort value and a status code (GameUtils.errorText). */
    public boolean online;
    public int sortValue;
    public byte status;
    public byte tier = 0;
    public byte mode = MODE_ACTIVE;
    /**
     * When the unit is at rest, pixelX is gridX*24 and pixelY is gridY*24. setGrid keeps them that
     * way, and isMoving tests for the difference.
     */
    public byte gridX;
    public byte gridY;
    public short pixelX;
    public short pixelY;
    /**
     * All three values are set from one byte by unpackFlags. A marker of 99 is the value
     * markHidden writes and isMarked tests.
     */
    public byte marker;
    public byte sizeCode;
    public byte depth;
    /**
     * Bits 0–1 hold the layer, bits 2–4 hold the level and bits 5–6 hold the phase. Each setter
     * clears only its own bits.
     */
    private byte flags;
    public byte aux = 0;
    /**
     * The high nibble is read by readPacked mode 13 and the low nibble by mode 14. buildFrameFull
     * uses the low nibble as the tail value and the high nibble as the suffix.
     */
    public byte packedByte = 0;
    /**
     * Layout: bits 30–31 layer, 28–29 and 23–27 the first part, 21–22 and 16–20 the second, 14–15
     * and 11–13 the third, 9–10 and 1–8 the fourth, and bit 0 a single flag.
     */
    public int packedInfo;
    /**
     * readUnit replaces a mask of 0 with a fixed value. describeFlags turns bits 3–15 of a mask
     * into text.
     */
    public int mask = 0;
    public byte extra = 0;
    public int refId = -1;
    public int refValue = -1;
    public String refText = "";
    public byte refKind = 0;
    /**
     * A root unit has parent == this, and its members point to it as their parent. nextSibling
     * walks the parent's list.
     */
    public Vector children = null;
    public Unit2 parent = null;
    public Unit2 twin = null;
    public byte bits;
    public Inventory info = null;
    public Sprite2 frame;
    /** Transform form 1..4 (0 = none) and the gender that picks its sprite file (npc_9013/15/17/19 or 9014/16/18/20). */
    public byte transformId = 0;
    public byte gender = 0;
    /** The loaded transform sprite, and the own frame kept while the transform is shown. */
    public Sprite2 transformSprite = null;
    public Sprite2 savedSprite = null;
    /**
     * Slots 0–19 are searched by default, and slots 20–24 when findSlot gets bigSlots or
     * removeFromPool gets secondSlot.
     */
    public static Ability[] playerAbilities = new Ability[25];
    public static Ability[] companionAbilities = null;

    /**
     * Stores the lowest 2 bits of v in bits 5–6 of flags. updateFrames moves the phase on from 1
     * to 2 and then to 0.
     */
    public final void setPhase(byte v) {
        flags &= ~(3 << 5);
        flags |= (v & 3) << 5;
    }

    /**
     * Only 3 bits are kept, so 9 is stored as 1.
     */
    public final void setLevel(byte v) {
        flags &= ~(7 << 2);
        flags |= (v & 7) << 2;
    }

    public final byte getLevel() {
        return (byte)((flags >> 2) & 7);
    }

    public final void setLayer(byte v) {
        flags &= ~3;
        flags |= (v & 3);
    }

    public final byte getLayer() {
        return (byte)(flags & 3);
    }

    /**
     * The low 8 bits of packedInfo, which buildFrameFromPacked passes on as its first sprite
     * argument.
     */
    public final byte getPackedLow() {
        return (byte)(packedInfo & 0xff);
    }

    /**
     * Both conditions must hold: the reference value is equal and refKind is 4.
     */
    public final boolean matches(int value) {
        return refValue == value && refKind == 4;
    }

    /**
     * The unit belongs to a country (refValue, named refText) with a rank above 1 (refKind; 4
     * leads it, as matches tests): the player menu's whisper (T4_64) goes only to such a player.
     */
    public final boolean hasRef() {
        return refValue > 0 && refKind > 1;
    }

    /**
     * The inventory item in slot 13. The result is null when the unit has no inventory or that
     * slot is empty.
     */
    public final Item2 getHeadInfo() {
        if (info == null) {
            return null;
        }
        Item2 it = info.getItem((short)13);
        if (it == null) {
            return null;
        }
        return it;
    }

    public final Item2 getTailInfo() {
        if (info == null) {
            return null;
        }
        Item2 it = info.getItem((short)14);
        if (it == null) {
            return null;
        }
        return it;
    }

    /**
     * For a root this returns the first child. For a member it returns the entry after its own
     * place in the parent's list. For the last member, or a member not in the list, it returns
     * null. Example: in [A, B, C], B gives C and C gives null.
     */
    public final Unit2 nextSibling() {
        if (parent == null) {
            return null;
        }
        Vector v = parent.children;
        if (v == null || v.size() <= 0) {
            return null;
        }
        if (parent == this) {
            return (Unit2)v.elementAt(0);
        }
        for (int i = 0; i < v.size() - 1; i++) {
            if (v.elementAt(i) == this) {
                return (Unit2)v.elementAt(i + 1);
            }
        }
        return null;
    }

    /** A friend record (reply 85) whose role is logged in. */
    public final boolean isOnline() {
        return online;
    }

    public final boolean isChild() {
        return !(parent == null || parent == this);
    }

    public final boolean isRoot() {
        return parent == this;
    }

    public final int getId() {
        return id;
    }

    public final boolean isOrphan() {
        return parent == null;
    }

    /**
     * A summoned creature: it carries the id of the unit that owns it in refId (as the pets of the
     * local player do, Unit.hasRangedBonus).
     */
    public final boolean isSummoned() {
        return refId > 0;
    }

    /**
     * True while a move is under way: a move command shifts pixelX/pixelY step by step and sets
     * the grid cell only at the end, so the pixel position is off the cell until then.
     */
    public final boolean isMoving() {
        return pixelX != gridX * 24 || pixelY != gridY * 24;
    }

    /**
     * Two non-orphans share a group when their parents are the same object. A root and its own
     * child qualify, since the root's parent is itself.
     */
    public static boolean sameGroup(Unit2 a, Unit2 b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.isOrphan() || b.isOrphan()) {
            return false;
        }
        return a.parent == b.parent;
    }

    public final boolean hasTwin() {
        return kind == KIND_OBJECT && twin != null;
    }

    /**
     * group must be 1 to 4, or the array index runs out of range. The method returns whether key
     * appears in that row.
     */
    public static boolean inGroup(byte group, byte key) {
        for (int i = 0; i < groupTable[group - 1].length; i++) {
            if (groupTable[group - 1][i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each mode returns one field of the appearance word, and any mode not listed (11 included)
     * returns -1. Modes 6, 8 and 10 add 32, 64 and 72 to the stored bits. For example, 3 in bits
     * 16–20 makes mode 6 return 35. Modes 6 and 10 add back the 32 and 72 that computePacked
     * subtracts from the sprite ids of slots 2 and 3.
     */
    public final int readPacked(byte mode, boolean signed) {
        int v = packedInfo;
        switch (mode) {
            case 0:
                return sizeCode;
            case 1:
                return sizeCode;
            case 2:
                return (v >> 30) & 3;
            case 3:
                return (v >> 28) & 3;
            case 4:
                return (v >> 23) & 0x1f;
            case 5:
                return (v >> 21) & 3;
            case 6:
                return ((v >> 16) & 0x1f) + 32;
            case 7:
                return (v >> 14) & 3;
            case 8:
                return ((v >> 11) & 7) + 64;
            case 9:
                return (v >> 9) & 3;
            case 10:
                return ((v >> 1) & 0xff) + 72;
            case 12:
                return v & 1;
            case 13:
                return (packedByte >> 4) & 0xf;
            case 14:
                return packedByte & 0xf;
        }
        return -1;
    }

    /**
     * The tail item's variant becomes the high nibble and its spriteId the low nibble. For
     * example, variant 2 and spriteId 5 give 0x25, or 37.
     */
    public final byte computeTag() {
        if (isFixed() || isNetwork()) {
            return 0;
        }
        // A unit without an inventory has no tail item, as in computePacked.
        if (info == null) {
            return 0;
        }
        Item2 it = info.getItem((short)14);
        if (it == null) {
            return 0;
        }
        return (byte)(((it.variant & 0xf) << 4) | (it.spriteId & 0xf));
    }

    // Builds the packed appearance word; parts of the look item (15) win over the single items.
    public final int computePacked() {
        int layer = 0;
        if (isFixed() || isNetwork()) {
            return packedInfo;
        }
        // The word starts with only the layer from flags in bits 30–31. A unit with no inventory
        // returns just this.
        layer |= ((byte)(flags & 3) & 0x3) << 30;
        if (info == null) {
            return layer;
        }
        Item2 look = info.getItem((short)15);
        int layerBits = 0, id1 = 0, variant1 = 0, id2 = 0, variant2 = 0;
        int id3 = 0, variant3 = 0, id4 = 0, variant4 = 0, lowBit = 0;
        if (look != null) {
            // The look item's two 16-bit halves are joined into one word that has the same layout
            // as packedInfo.
            int packed = ((look.lookHigh << 16) & 0xFFFF0000) | (look.lookLow & 0xFFFF);
            layerBits = (packed >> 30) & 3;
            variant1 = (packed >> 28) & 3;
            id1 = (packed >> 23) & 0x1f;
            variant2 = (packed >> 21) & 3;
            id2 = (packed >> 16) & 0x1f;
            variant3 = (packed >> 14) & 3;
            id3 = (packed >> 11) & 7;
            variant4 = (packed >> 9) & 3;
            id4 = (packed >> 1) & 0xff;
            lowBit = packed & 1;
        }
        // A non-zero layer in the look item replaces the layer taken from flags.
        if (layerBits != 0) {
            layer = (layerBits & 3) << 30;
        }
        // The slot 1 item is used only when there is no look item at all. The later parts also
        // fall back to their own slot when the look item's id for that part is 0.
        if (look != null) {
            layer |= (variant1 & 3) << 28;
            layer |= (id1 & 0x1f) << 23;
        } else {
            Item2 item;
            if ((item = info.getItem((short)1)) != null) {
                layer |= (item.variant & 3) << 28;
                layer |= (item.spriteId & 0x1f) << 23;
            }
        }
        if (id2 != 0) {
            layer |= (variant2 & 3) << 21;
            layer |= (id2 & 0x1f) << 16;
        } else {
            Item2 item;
            if ((item = info.getItem((short)2)) != null) {
                layer |= (item.variant & 3) << 21;
                // Subtracting 32 fits the slot 2 sprite id into 5 bits. A spriteId of 40 is stored
                // as 8, and readPacked mode 6 returns 40.
                layer |= (item.spriteId - 32 & 0x1f) << 16;
            }
        }
        if (id3 != 0) {
            layer |= (variant3 & 3) << 14;
            layer |= (id3 & 7) << 11;
        } else {
            Item2 item;
            // The slot 4 item counts only when its type is 11.
            if ((item = info.getItem((short)4)) != null && item.type == 11) {
                layer |= (item.variant & 3) << 14;
                layer |= (item.spriteId & 7) << 11;
            }
        }
        if (id4 != 0) {
            layer |= (variant4 & 3) << 9;
            layer |= (id4 & 0xff) << 1;
            // When the look item gives the fourth part but not bit 0, a slot 3 item of grade 7 or
            // more still sets bit 0.
            if (lowBit == 0) {
                Item2 item;
                if ((item = info.getItem((short)3)) != null && item.grade >= 7) {
                    layer |= 1;
                }
            }
        } else {
            Item2 item;
            if ((item = info.getItem((short)3)) != null) {
                layer |= (item.variant & 3) << 9;
                // A slot 3 spriteId of 100 is stored as 28, and readPacked mode 10 returns 100.
                layer |= (item.spriteId - 72 & 0xff) << 1;
                if (item.grade >= 7) {
                    layer |= 1;
                }
            }
        }
        if (lowBit != 0) {
            layer |= 1;
        }
        return layer;
    }

    /**
     * Units of kinds 0 and 1 count as fixed. computePacked and computeTag do not derive anything
     * for them or for network units.
     */
    public final boolean isFixed() {
        if (kind == KIND_SCENERY) {
            return true;
        }
        if (kind == KIND_BASIC) {
            return true;
        }
        return false;
    }

    /**
     * Each set bit from 3 to 15 whose index lies inside GameUtils.statIds adds that stat's text,
     * and the texts are joined with ", ". A mask with only bits 3 and 4 set gives two names, and a
     * mask with none of those bits set gives an empty string.
     */
    public static String describeFlags(int mask) {
        StringBuffer sb = new StringBuffer();
        for (int i = 3; i <= 15; i++) {
            if (((mask >> i) & 1) != 0 && i < GameUtils.statIds.length) {
                if (sb.length() != 0) {
                    sb.append(", ");
                }
                sb.append(GameUtils.text(GameUtils.statIds[i]));
            }
        }
        String s = sb.toString();
        return s;
    }

    /**
     * Keeps the layer bits in flags equal to the top 2 bits of the new word.
     */
    public final void setPacked(int v) {
        packedInfo = v;
        setLayer((byte)readPacked((byte)2, false));
    }

    /**
     * Builds a new frame with skipSmall false, then applies the current mode again so the new
     * frame shows the right key and flip.
     */
    public final void reset() {
        frame = buildFrame(false);
        applyMode(mode);
    }

    /**
     * Example: f = 0xA5 (1010 0101) gives marker 1, sizeCode 2 and depth 5.
     */
    public final void unpackFlags(byte f) {
        marker = (byte)((f >> 7) & 1);
        sizeCode = (byte)((f >> 4) & 7);
        depth = (byte)(f & 0xf);
    }

    /**
     * The pixel position snaps to the cell, so isMoving is false afterwards, and the twin is then
     * moved to follow.
     */
    public final void setGrid(byte col, byte row) {
        gridX = col;
        gridY = row;
        pixelX = (short)(gridX * 24);
        pixelY = (short)(gridY * 24);
        syncTwin();
    }

    /**
     * The twin goes one column to the right when gridX is 0 or less, otherwise one column to the
     * left. gridX 0 puts it at 1, and gridX 5 puts it at 4. It shares the row and pixelY.
     */
    public final void syncTwin() {
        if (!hasTwin()) {
            return;
        }
        if (gridX <= 0) {
            twin.gridX = (byte)(gridX + 1);
        } else {
            twin.gridX = (byte)(gridX - 1);
        }
        twin.pixelX = (short)(twin.gridX * 24);
        twin.gridY = gridY;
        twin.pixelY = pixelY;
    }

    /**
     * Passes marker, sizeCode and the flags layer bits in the order buildFrameAt takes them.
     */
    public final Sprite2 buildFrame(boolean s) {
        return buildFrameAt(marker, sizeCode, (byte)(flags & 3), s);
    }

    /**
     * Phase 1 becomes 2 on one call. On the next call, phase 2 selects key 0 on the frame (modes
     * 0–3) and clears the phase. The twin is updated on each call as well.
     */
    public final void updateFrames() {
        byte phase = (byte)((flags >> 5) & 3);
        if (phase != 0) {
            if (phase == 1) {
                setPhase((byte)2);
            } else if (phase == 2) {
                switch (mode) {
                    case 0:
                    case 1:
                    case 2:
                        if (frame != null) {
                            frame.selectByKey(0);
                        }
                        break;
                    case 3:
                        if (frame != null) {
                            frame.selectByKey(0);
                        }
                        break;
                }
                setPhase((byte)0);
            }
        }
        if (hasTwin()) {
            twin.updateFrames();
        }
    }

    /**
     * When the mode changes, applyMode runs and every kind except 4 stops there. A kind 4 unit, or
     * any unit whose mode is unchanged, then selects key 2 for modes 0–3.
     */
    public final void setModeFrame(byte mode) {
        if (this.mode != mode) {
            applyMode(mode);
            if (kind != 4) {
                return;
            }
        }
        if (frame == null) {
            return;
        }
        switch (mode) {
            case 1:
                frame.selectByKey(2);
                return;
            case 0:
                frame.selectByKey(2);
                return;
            case 2:
                frame.selectByKey(2);
                return;
            case 3:
                frame.selectByKey(2);
                return;
            default:
                break;
        }
    }

    /**
     * The mode is stored even when there is no frame. Modes 1 and 0 try key 0 and then key 4, with
     * mode 0 flipped and mode 1 not. Modes 2 and 3 select key 0 only.
     */
    public final void applyMode(byte mode) {
        this.mode = mode;
        if (frame == null) {
            return;
        }
        switch (mode) {
            case 1: {
                if (frame.selectByKey(0)) {
                    frame.setFlipped(false);
                    return;
                }
                if (frame.selectByKey(4)) {
                    frame.setFlipped(false);
                    return;
                }
            } break;
            case 0: {
                if (frame.selectByKey(0)) {
                    frame.setFlipped(true);
                    return;
                }
                if (frame.selectByKey(4)) {
                    frame.setFlipped(true);
                }
            } break;
            case 2:
                frame.selectByKey(0);
                return;
            case 3:
                frame.selectByKey(0);
                return;
        }
    }

    public final Sprite2 buildFrameAt(int layer, int size, int variant, boolean skipSmall) {
        return buildFrameFull(layer, size, variant, skipSmall, true);
    }

    /**
     * The tail nibble is read only when includeTail is set and either this is the local player or
     * DataLoader's flag 536870912 is clear. With skipSmall false and a tail above 0, the sprite is
     * built as an item sprite; otherwise it is built as a character sprite.
     */
    public final Sprite2 buildFrameFull(int layer, int size, int variant, boolean skipSmall, boolean includeTail) {
        int mask1 = readPacked((byte)4, false);
        int f1e = readPacked((byte)3, false);
        int f1ms = readPacked((byte)6, false);
        int f1nc = readPacked((byte)5, false);
        int f2mask = readPacked((byte)8, false);
        int f2e = readPacked((byte)7, false);
        int f2ms = readPacked((byte)10, false);
        int f2nc = readPacked((byte)9, false);
        int extra = readPacked((byte)12, false);
        int tail = 0;
        if (includeTail) {
            if (isLocalPlayer() || !DataLoader.hasFlag(536870912)) {
                tail = readPacked((byte)14, false);
            }
        }
        int suffix = readPacked((byte)13, false);
        if (!skipSmall && tail > 0) {
            return Sprite2.createItemSprite(layer, size, variant, mask1, f1ms, f2ms, f1e, f1nc, f2nc, extra, tail, suffix);
        }
        return Sprite2.createCharSprite(layer, size, variant, mask1, f1ms, f2mask, f2ms, f1e, f1nc, f2e, f2nc, extra, skipSmall);
    }

    /**
     * Passes the low byte of packedInfo and bits 8–15 of it, taken as a byte.
     */
    public final Sprite2 buildFrameFromPacked(boolean skipSmall) {
        byte layer = getPackedLow();
        int hi16 = packedInfo >> 8 & 0xFFFF;
        byte secondByte = (byte)hi16;
        return Sprite2.createActor(layer, secondByte, skipSmall);
    }

    /**
     * Passes true when the owner has no tail item in slot 14 and false when it has one. So a
     * character sprite is built unless a tail item exists and the tail nibble is above 0.
     */
    public static Sprite2 buildFrameFor(Unit2 owner) {
        if (owner == null) {
            return null;
        }
        boolean addTail = true;
        if ((owner.getTailInfo()) != null) {
            addTail = false;
        }
        return owner.buildFrame(addTail);
    }

    public static byte countPoolA() {
        return countInPool(playerAbilities, (byte)-1);
    }

    public static byte countPoolB() {
        return countInPool(companionAbilities, (byte)-1);
    }

    /**
     * A cat of -1 counts every non-null entry, and a null pool counts 0.
     */
    public static byte countInPool(Ability[] pool, byte cat) {
        if (pool == null) {
            return 0;
        }
        byte count = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] == null) {
                continue;
            }
            if (cat == -1 || pool[i].category == cat) {
                count++;
            }
        }
        return count;
    }

    /**
     * Scans slots 20–24 when secondSlot is set, otherwise 0–24. Only the first entry with that
     * baseId is cleared.
     */
    public static boolean removeFromPool(int itemId, boolean secondSlot) {
        if (playerAbilities == null) {
            return false;
        }
        int from = 0;
        if (secondSlot) {
            from = 20;
        }
        for (int i = from; i <= 24 && i < playerAbilities.length; i++) {
            Ability a;
            if ((a = playerAbilities[i]) == null) {
                continue;
            }
            if (a.baseId != itemId) {
                continue;
            }
            playerAbilities[i] = null;
            return true;
        }
        return false;
    }

    public static boolean removeFromPoolB(int itemId) {
        if (companionAbilities == null) {
            return false;
        }
        for (int i = 0; i < companionAbilities.length; i++) {
            Ability a;
            if ((a = companionAbilities[i]) == null) {
                continue;
            }
            if (a.baseId != itemId) {
                continue;
            }
            companionAbilities[i] = null;
            return true;
        }
        return false;
    }

    /**
     * The local player keeps its own mode. Every other unit takes the other unit's mode through
     * applyMode, which also updates the frame.
     */
    public final void copyDisplay(Unit2 other) {
        if (other == null) {
            return;
        }
        label = other.label;
        // The role's name is its label; the screens read it as name.
        name = other.label;
        refValue = other.refValue;
        refText = other.refText;
        refKind = other.refKind;
        aux = other.aux;
        if (this != DataLoader.localPlayer) {
            applyMode(other.mode);
        }
        // label and aux are the unit's name and level; the screens read them as name and level (a
        // guest's name starts with text 1153).
        name = label;
        level = aux;
    }

    /**
     * Copies position (moving the twin through setGrid), appearance and only the layer bits of
     * flags. Level, phase, label and kind are not copied.
     */
    public final void copyAll(Unit2 other) {
        if (other == null) {
            return;
        }
        setGrid(other.gridX, other.gridY);
        marker = other.marker;
        sizeCode = other.sizeCode;
        depth = other.depth;
        packedInfo = other.packedInfo;
        setLayer((byte)(other.flags & 3));
        packedByte = other.packedByte;
        refId = other.refId;
        tier = other.tier;
        mask = other.mask;
        extra = other.extra;
    }

    /**
     * The stream starts with an int id, and an id of 0 or less returns null after only that int is
     * read. Bit 0 of v adds refId, gridX, gridY, the word, packedByte, the flags byte, tier, mask
     * and extra, which is 18 bytes in that order. Bit 1 adds label, aux, refValue, refText,
     * refKind and mode. A v of 3 reads both sections.
     */
    public static Unit2 readUnit(DataInputStream in, byte v) throws IOException {
        if (in == null) {
            return null;
        }
        int id;
        if ((id = in.readInt()) <= 0) {
            return null;
        }
        Unit2 u;
        u = new Unit2();
        u.id = id;
        u.kind = KIND_OBJECT;
        if ((v & 1) != 0) {
            u.refId = in.readInt();
            u.setGrid(in.readByte(), in.readByte());
            int info = in.readInt();
            int hiByte = in.readByte();
            int f = in.readByte();
            byte tier = in.readByte();
            int mask = in.readInt();
            byte extra = in.readByte();
            u.unpackFlags((byte)f);
            u.packedByte = (byte)hiByte;
            u.packedInfo = info;
            // This must follow the assignment to packedInfo, because the layer comes from the top
            // 2 bits of the new word.
            u.setLayer((byte)u.readPacked((byte)2, false));
            u.tier = tier;
            u.mask = mask;
            if (u.mask == 0) {
                u.mask = 4524361;
            }
            u.extra = extra;
        }
        if ((v & 2) != 0) {
            u.label = in.readUTF();
            u.aux = in.readByte();
            u.refValue = in.readInt();
            u.refText = in.readUTF();
            u.refKind = in.readByte();
            u.mode = in.readByte();
            u.name = u.label;
            u.level = u.aux;
        }
        return u;
    }

    public final boolean isMarkedBit() {
        if ((bits & 1) == 1) {
            return true;
        }
        return false;
    }

    public final boolean hasMask(int f) {
        if ((mask & f) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Masking with 15 drops the sign bits, so 0xA5 (-91 as a byte) gives 10.
     */
    public static byte highNibble(byte value) {
        return (byte)(value >> 4 & 15);
    }

    public static byte lowNibble(byte value) {
        return (byte)(value & 0xf);
    }

    /**
     * Returns -3 for a null item or a null pool, and -1 for a network unit when bigSlots is set.
     * Network units search the whole companion array. Others search player slots 0–19, or 20–24
     * with bigSlots. The result is the first slot whose baseId equals smallSlots, otherwise the
     * first empty slot, otherwise -1. Example: slot 0 filled, slot 1 with baseId 7 and slot 2
     * empty give 1 for 7 and 2 for 9.
     */
    public static int findSlot(Unit2 item, int smallSlots, boolean bigSlots) {
        if (item == null) {
            return -3;
        }
        Ability[] pool;
        int poolSize;
        if (item.isNetwork()) {
            if (bigSlots) {
                return -1;
            }
            pool = companionAbilities;
            poolSize = companionAbilities != null ? companionAbilities.length : 0;
        } else {
            pool = Unit2.playerAbilities;
            poolSize = 20;
        }
        if (pool == null) {
            return -3;
        }
        int startSlot = 0;
        int endSlot = poolSize - 1;
        if (bigSlots) {
            startSlot = 20;
            endSlot = 24;
        }
        if (endSlot >= pool.length) {
            endSlot = pool.length - 1;
        }
        int firstEmpty = -1;
        for (int i = startSlot; i <= endSlot; i++) {
            Ability entry;
            if ((entry = pool[i]) == null) {
                if (firstEmpty == -1) {
                    firstEmpty = i;
                }
            } else if (entry.baseId == smallSlots) {
                return i;
            }
        }
        return firstEmpty;
    }

    /**
     * Sets marker to 99, the value isMarked and isSpecial test. unpackFlags or copyAll can
     * overwrite it later.
     */
    public final void markHidden(boolean isScenery) {
        marker = 99;
    }

    public final boolean isMarked() {
        if (marker == 99) {
            return true;
        }
        return false;
    }

    /**
     * True for a marked unit, the local player, or the local player's twin.
     */
    public final boolean isSpecial() {
        if (isMarked()) {
            return true;
        }
        if (!isLocalPlayer() && !isLocalPlayerTwin()) {
            return false;
        }
        return true;
    }

    public final boolean isLocalPlayer() {
        if (this == DataLoader.localPlayer) {
            return true;
        }
        return false;
    }

    /**
     * When there is no local player or it has no twin, playerTwin stays null, and since this is
     * never null the result is false.
     */
    public final boolean isLocalPlayerTwin() {
        Unit2 playerTwin;
        playerTwin = null;
        if (DataLoader.localPlayer != null) {
            playerTwin = DataLoader.localPlayer.twin;
        }
        if (this == playerTwin) {
            return true;
        }
        return false;
    }

    /**
     * Field 30 sets tier, cut to a byte, and field 32 sets mask. Any other field changes nothing
     * and returns false.
     */
    public boolean setField(byte field, int val) {
        switch (field) {
            case 30:
                tier = (byte)val;
                break;
            case 32:
                mask = val;
                break;
            default:
                return false;
        }
        return true;
    }

    public final boolean isNetwork() {
        if (kind == KIND_NETWORK) {
            return true;
        }
        return false;
    }

    /**
     * Only the baseId is compared against the first companion slot, so a different Ability with
     * the same baseId also counts.
     */
    public static boolean isPoolHead(Ability a) {
        if (a == null) {
            return false;
        }
        if (companionAbilities == null || companionAbilities.length < 1) {
            return false;
        }
        if (companionAbilities[0] == null) {
            return false;
        }
        if (a.baseId != companionAbilities[0].baseId) {
            return false;
        }
        return true;
    }

    // Guild rank of a player (GameCanvas/27): 4 leader and 3 deputy may promote, demote,
    // expel and invite (GameUtils.upgradeTarget / downgradeTarget / typeName). Social marks of a
    // player in the lists of others (GameCanvas wedding guests, GameCanvas country invite).
    // GameState.parseFriendList fills guildRank, GameState.readFriendList invited; no reader
    // fills married yet.
    public byte guildRank = 0;
    public boolean invited = false;
    public boolean married = false;

    /**
     * The status of a row of the GameCanvas.showInvitations tables: the friend is online (the
     * friend menu's whisper needs it), or a wedding invitation was already sent to this friend.
     */
    public final boolean hasInvitation() {
        return invited;
    }

    public final boolean isMarried() {
        return married;
    }
}
