/*
 * Holds one player's state as decoded from a network stream and turns it into an animated sprite.
 * parsePlayerInfo reads a player id plus optional base and extra sections; unpackLook and
 * setPackedLook split the compact appearance values, and getPart pulls the equipment fields out of
 * packedLook for createAppearance to pass to Sprite.createAvatar. setState and applyState choose
 * the sprite's animation and mirroring from the stance. Group links run through the leader
 * reference and the leader's group vector, and the static helpers share one 20-entry globalSlots
 * array of Skill.
 */
package game;

import anim.Sprite;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class PlayerInfo {
    public int playerId;
    public String name = "";
    public byte kind = 0;
    public byte variant = 0;
    public Sprite appearance;

    public int worldX;
    public int worldY;
    public byte tileX;
    public byte tileY;
    public byte gender;
    public byte hairStyle;
    public byte colour;
    /**
     * Only 0 and 1 make isMode true, so the default of 2 means false until the mode is set.
     */
    public byte mode = 2;
    public byte rank = 0;
    public byte stance = 1;
    public byte modelType = 0;
    public short title = 0;

    public int packedLook;
    public int flags = 0;
    public int groupId = -1;
    public int accountId = -1;
    public String tag = "";
    public Vector group = null;
    /**
     * Null when not grouped, this object when leading, and another player when following; the
     * membership tests below depend on these three cases.
     */
    public PlayerInfo leader = null;
    public byte privs;

    public ItemBag bag = null;


    /**
     * Walks the leader's group vector. A leader gets element 0 and a follower gets the element
     * after its own. The last member, or a player not found in the vector, gets null. With group
     * [A, B, C], the leader yields A, A yields B and C yields null.
     */
    public final PlayerInfo getNext() {
        if (leader == null) {
            return null;
        } else {
            Vector members;
            if ((members = leader.group) != null && members.size() > 0) {
                if (leader == this) {
                    return (PlayerInfo)members.elementAt(0);
                } else {
                    // The bound stops one short of the end so that elementAt(i + 1) stays inside
                    // the vector.
                    for (int i = 0; i < members.size() - 1; ++i) {
                        if (members.elementAt(i) == this) {
                            return (PlayerInfo)members.elementAt(i + 1);
                        }
                    }
                    return null;
                }
            } else {
                return null;
            }
        }
    }


    public final boolean isFollower() {
        return this.leader != null && this.leader != this;
    }

    public final boolean isLeader() {
        return this.leader == this;
    }

    public final boolean isAlone() {
        return this.leader == null;
    }

    public static boolean sameGroup(PlayerInfo first, PlayerInfo second) {
        // Both players must be non-null and grouped, and they must share the same leader object;
        // equal ids on different objects do not count.
        return first != null && second != null && !first.isAlone() && !second.isAlone() ? first.leader == second.leader : false;
    }

    public final int getPart(byte part, boolean flag) {


        // Parts 0 and 1 both return hairStyle. The other cases undo packIconValue's offsets, so a
        // slot-2 extra of 40 is stored as 8 in bits 16 to 20, and part 6 returns 8 + 32 = 40.
        switch(part) {
            case 0:

            case 1:
                return this.hairStyle;
            case 2:
                return this.packedLook >> 30 & 3;
            case 3:
                return this.packedLook >> 28 & 3;
            case 4:
                return this.packedLook >> 23 & 31;
            case 5:
                return this.packedLook >> 21 & 3;
            case 6:
                return (this.packedLook >> 16 & 31) + 32;
            case 7:
                return this.packedLook >> 14 & 3;
            case 8:
                return (this.packedLook >> 11 & 7) + 64;
            case 9:
                return this.packedLook >> 9 & 3;
            case 10:
                return (this.packedLook >> 1 & 255) + 72;
            default:
                return -1;
        }
    }

    // Packs the model type and the equipped items of bag slots 1, 2, 4 and 3 into the layout read by getPart.
    public final int packIconValue() {
        int packed = 0;
        // The model type occupies the top two bits. Bit 0 is never written.
        packed |= (this.modelType & 3) << 30;
        // Without a bag, only the model type is packed, so every equipment field reads back as its
        // base offset.
        if (this.bag == null) {
            Log.d("getIconValue: player bag == null");
            return packed;
        } else {
            Card itemSlot1 = this.bag.getItem((short)1);
            if (itemSlot1 != null) {
                packed |= (itemSlot1.reservedM & 3) << 28;
                packed |= (itemSlot1.extra & 31) << 23;
            }

            Card itemSlot2 = this.bag.getItem((short)2);
            if (itemSlot2 != null) {
                packed |= (itemSlot2.reservedM & 3) << 21;
                packed |= (itemSlot2.extra - 32 & 31) << 16;
            }

            Card itemSlot4 = this.bag.getItem((short)4);
            // Slot 4 is packed only when its item has category 11; otherwise its bits stay zero.
            if (itemSlot4 != null && itemSlot4.category == 11) {
                packed |= (itemSlot4.reservedM & 3) << 14;
                packed |= (itemSlot4.extra - 64 & 7) << 11;
            }

            Card itemSlot3 = this.bag.getItem((short)3);
            if (itemSlot3 != null) {
                packed |= (itemSlot3.reservedM & 3) << 9;
                packed |= (itemSlot3.extra - 72 & 255) << 1;
            }

            return packed;
        }
    }

    public final boolean isMode() {
        return this.mode == 1 || this.mode == 0;
    }

    /**
     * Scans only bits 3 to 15. Each set bit whose index has an entry in Log.flagNames adds that
     * name, passed through Log.d, with ", " between names. For flags = 8, only bit 3 is set, so
     * the result is the single name at flagNames[3].
     */
    public static String describeFlags(int flags) {
        StringBuffer sb = new StringBuffer();
        for(int i = 3; i <= 15; ++i) {
            if ((flags >> i & 1) != 0) {
                if (i < Log.flagNames.length) {
                    if (sb.length() != 0) {
                        sb.append(", ");
                    }
                    sb.append(Log.d(Log.flagNames[i]));
                }
            }
        }
        return sb.toString();
    }

    public final void setPackedLook(int lookIndex) {
        this.packedLook = lookIndex;
        // Copies the top two bits into modelType so that it matches the layout packIconValue
        // writes.
        this.modelType = (byte)this.getPart((byte)2, false);
    }

    public final void refreshAppearance() {
        this.appearance = this.buildAppearance(false);
        // setState does nothing visible while appearance is null, so the sprite must be built
        // first for the stored stance to select its animation on the new sprite.
        this.setState(this.stance);
    }

    /**
     * The masks cancel sign extension. For 0xA5 (1010 0101), gender is 1, hairStyle is 2 and
     * colour is 5.
     */
    public final void unpackLook(byte packedAppearance) {
        this.gender = (byte)(packedAppearance >> 7 & 1);
        this.hairStyle = (byte)(packedAppearance >> 4 & 7);
        this.colour = (byte)(packedAppearance & 15);
    }

    public final Sprite buildAppearance(boolean flag) {
        return createAppearance(this.gender, this.hairStyle, this.modelType, flag);
    }

    /**
     * A new stance goes through setState. Repeating stance 0 to 3 instead selects animation 2
     * without changing mirroring.
     */
    public final void applyState(byte newState) {
        if (this.stance != newState) {
            this.setState(newState);
        } else if (this.appearance != null) {
            switch(newState) {
                case 0:
                case 1:
                case 2:
                case 3:
                    this.appearance.selectAnimation(2);
                    break;
                default:
                    break;
            }
        }

    }

    public final void setState(byte newState) {
        this.stance = newState;
        if (this.appearance != null) {
            switch(newState) {
                case 0:
                    boolean selected;
                    // Stance 0 tries animation 0 and falls back to 4, mirroring the sprite. Stance
                    // 1 does the same unmirrored, and stances 2 and 3 select animation 0 without
                    // touching mirroring. Any other value is stored but changes nothing on the
                    // sprite.
                    if (selected = this.appearance.selectAnimation(0)) {
                        this.appearance.setMirrored(true);
                    } else if (selected = this.appearance.selectAnimation(4)) {
                        this.appearance.setMirrored(true);
                    }
                    break;
                case 1:
                    if (this.appearance.selectAnimation(0)) {
                        this.appearance.setMirrored(false);
                    } else if (this.appearance.selectAnimation(4)) {
                        this.appearance.setMirrored(false);
                    }
                    break;
                case 2:
                case 3:
                    this.appearance.selectAnimation(0);
            }
        }

    }


    /**
     * The gender, hair and model come from the arguments, but every equipment value is decoded
     * from this object's packedLook.
     */
    public final Sprite createAppearance(int gender, int hairStyle, int modelType, boolean flag) {
        int slot1Extra;
        int slot1Reserved;
        int slot2Extra;
        int slot2Reserved;
        int slot4Extra;
        int slot4Reserved;
        int slot3Extra;
        slot1Extra = this.getPart((byte)4, false);
        slot1Reserved = this.getPart((byte)3, false);
        slot2Extra = this.getPart((byte)6, false);
        slot2Reserved = this.getPart((byte)5, false);
        slot4Extra = this.getPart((byte)8, false);
        slot4Reserved = this.getPart((byte)7, false);
        slot3Extra = this.getPart((byte)10, false);
        return Sprite.createAvatar(gender, hairStyle, modelType, slot1Extra, slot2Extra, slot4Extra, slot3Extra,
                slot1Reserved, slot2Reserved, slot4Reserved, this.getPart((byte)9, false),
                this.getPart((byte)11, false), flag);
    }

    public final boolean isAdmin() {
        // Only bit 0 of privs is tested.
        return (this.privs & 1) == 1;
    }

    /**
     * Indexed by group minus one, so valid groups are 1 to 4. Any other value indexes past the
     * array and throws.
     */
    public static final byte[][] slotGroups = new byte[][]{{1, 2}, {1, 3}, {4, 5}, {4, 6, 1, 3}};

     public static boolean slotGroupContains(byte group, byte slot) {
        for(int i = 0; i < slotGroups[group - 1].length; ++i) {
            if (slotGroups[group - 1][i] == slot) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shared by every caller of the static slot helpers. An empty entry is null.
     */
    public static Skill[] globalSlots = new Skill[20];

    public static byte countSlots(Skill[] slots) {
        if(slots == null) {
            return 0;
        } else {
            byte count = 0;

            for(int i = 0; i < slots.length; ++i) {
                if(slots[i] != null) {
                    ++count;
                }
            }

            return count;
        }
    }

    public static byte countGlobalSlots() {
        return countSlots(globalSlots);
    }

    /**
     * Counts the non-null entries whose category equals type. A null array counts as 0.
     */
    public static byte countSlotsOfType(Skill[] slots, byte type) {
        if(slots == null) {
            return 0;
        } else {
            byte count = 0;

            for(int i = 0; i < slots.length; ++i) {
                if(slots[i] != null && slots[i].category == type) {
                    ++count;
                }
            }

            return count;
        }
    }


    public static boolean removeSlot(int serial) {
        if(globalSlots == null) {
            return false;
        } else {
            // Clears only the first entry with the serial and reports whether one was found.
            for(int i = 0; i < 20; ++i) {
                Skill slot;
                if((slot = globalSlots[i]) != null && slot.serial == serial) {
                    globalSlots[i] = null;
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Copies the identity fields. The stance is applied through setState for every player except
     * the local one, whose own stance is kept.
     */
    public final void updateExtra(PlayerInfo other) {
        if (other == null) {
            Log.d("updateExtra: modelInfo == null");
        } else {
            name = other.name;
            accountId = other.accountId;
            tag = other.tag;
            title = other.title;
            if (this != TOPConnector.player) {
                setState(other.stance);
            }

        }
    }

    /**
     * Copies position, look, group, flags and rank without rebuilding the sprite;
     * refreshAppearance builds it from these fields.
     */
    public final void updateBase(PlayerInfo other) {
        if (other == null) {
            Log.d("updateBase: modelInfo == null");
        } else {
            tileX = other.tileX;
            tileY = other.tileY;
            worldX = other.worldX;
            worldY = other.worldY;
            gender = other.gender;
            hairStyle = other.hairStyle;
            colour = other.colour;
            packedLook = other.packedLook;
            modelType = other.modelType;
            groupId = other.groupId;
            flags = other.flags;
            rank = other.rank;
        }
    }

    /**
     * sections is a bit mask: bit 0 adds the base block and bit 1 the name block. The player id is
     * always read first. Fields must be read in exactly this order and width, or every later read
     * in the stream is misaligned.
     */
    public static PlayerInfo parsePlayerInfo(DataInputStream dis, byte sections) throws IOException {
        if (dis == null) {
            Log.d("parsePlayerInfo: dis is null");
            return null;
        } else {
            PlayerInfo info = new PlayerInfo();
            info.mode = 2;
            info.playerId = dis.readInt();


            if ((sections & 1) != 0) {
                int look;
                info.groupId = dis.readInt();
                info.tileX = dis.readByte();
                info.tileY = dis.readByte();
                look = dis.readInt();
                // The byte read into gender is the whole packed appearance byte, which unpackLook
                // splits into gender, hair and colour.
                byte gender = dis.readByte();
                byte rank = dis.readByte();
                int flagBits = dis.readInt();
                info.unpackLook(gender);
                info.setPackedLook(look);
                // World coordinates are 24 units per tile, so tile 3 maps to 72.
                info.worldX = info.tileX * 24;
                info.worldY = info.tileY * 24;
                info.rank = rank;
                info.flags = flagBits;
                // No flags sent: fall back to the default flag set.
                if (info.flags == 0) {
                    info.flags = 1378601;
                }
            }

            if ((sections & 2) != 0) {
                info.name = dis.readUTF();
                // The title arrives as one signed byte and is widened to a short, so values above
                // 127 become negative.
                info.title = (short)dis.readByte();
                info.accountId = dis.readInt();
                info.tag = dis.readUTF();
                info.stance = dis.readByte();
            }

            return info;
        }
    }

    public final boolean isLocal() {
        return this == TOPConnector.player;
    }

    public final boolean hasFlag(int flag) {
        // True if any bit of the mask is set, not only when all of them are.
        return (this.flags & flag) != 0;
    }

    public static byte highNibble(byte value) {
        // Masking with 255 before the shift stops sign extension, so 0xF3 gives 15 rather than -1.
        return (byte)((value & 255) >> 4);
    }

    public static byte lowNibble(byte value) {
        return (byte)(value & 15);
    }

    // Returns the index of the slot holding the serial, else the first free index, else -1.
    public static int findSlot(int serial) {
        // A matching serial is returned even when it sits after a free index. With serial 5 at
        // index 0, index 1 empty and serial 9 at index 2, findSlot(9) gives 2 and findSlot(7)
        // gives 1.
        int firstFree = -1;

        for(int i = 0; i < globalSlots.length; ++i) {
            Skill slot;
            if((slot = globalSlots[i]) == null) {
                if(firstFree == -1) {
                    firstFree = i;
                }
            } else if(slot.serial == serial) {
                return i;
            }
        }

        return firstFree;
    }
}
