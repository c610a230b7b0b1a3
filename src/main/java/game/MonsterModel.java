/*
 * Holds the combat numbers of one entity and turns numeric attribute IDs into values. getAttribute
 * is the read side: when the inherited isMode() is false it mostly returns a stored field as-is.
 * When isMode() is true it builds a base from other attributes, adds flat bonuses from
 * getSkillBonus and the bag, scales by a percent bonus and adds the stored field last. addValue is
 * the write side: by ID it adds to or sets the same fields, then re-caps hp and mp against
 * getAttribute results. Skill lookups use the per-instance skillIds and skillLevels arrays in one
 * mode and the shared static PlayerInfo.globalSlots in the other.
 */
package game;

import anim.Sprite;
import java.util.Vector;

public final class MonsterModel extends PlayerInfo {
    public byte monsterKind;
    /**
     * Returned as-is for ID 48 when isMode() is false, and added after the percent scaling when it
     * is true; addValue ID 48 adds to it and resetBonuses zeroes it.
     */
    public int magicPower;
    /**
     * Read by getAttackType only when no skill is given and isMode() is false; a 0 here is logged
     * and read as 1.
     */
    public byte attackType;
    /**
     * damageMin and damageMax are returned for IDs 75 and 76 only when isMode() is false; the
     * other mode derives both from the bag and the weapon type.
     */
    public int damageMin;
    public int damageMax;
    /**
     * fireResist through dodgeRate each serve getAttribute twice: returned directly when isMode()
     * is false, and added after the percent scaling when it is true. addValue increments them and
     * resetBonuses zeroes them.
     */
    public int fireResist;
    public int waterResist;
    public int windResist;
    public int earthResist;
    public int lightResist;
    public int darkResist;
    public int poisonResist;
    public int mentalResist;
    public int curseResist;
    public int paralysisResist;
    public int stunResist;
    public int blockRate;
    public int dodgeRate;
    public short strFromItem = 0;
    public short conFromItem = 0;
    public short iltFromItem = 0;
    public short wilFromItem = 0;
    /**
     * Copy of flags2 taken just before addValue IDs 27 or 28 change it, so the previous bit set
     * stays readable.
     */
    public int prevFlags = 0;
    /**
     * addValue keeps each money field within 0 to Integer.MAX_VALUE, saturating instead of
     * wrapping when a positive amount overflows.
     */
    public int money1 = 0;
    public int money2 = 0;
    public int money3 = 0;
    /**
     * Raw stats. addValue clamps all six of them to 0..500. getAttribute IDs 4 to 9 add bag and
     * skill bonuses to them, while IDs 34 to 39 return them raw.
     */
    public short str = 0;
    public short con = 0;
    public short ilt = 0;
    public short wil = 0;
    public short agi = 0;
    public short dex = 0;
    /**
     * Kept within -100000..100000 by addValue ID 33 and set back to 0 by resetBonuses.
     */
    public int karma = 0;
    /**
     * Stored as short. addValue caps hp at the ID 2 value and mp at the ID 3 value, so raising
     * those fields is the only way to raise the caps.
     */
    public short hp = 0;
    public short mp = 0;
    /**
     * addValue ID 11 wraps sp by subtracting maxSp once it passes maxSp; IDs 29 and 80 overwrite
     * sp and maxSp.
     */
    public int sp = 0;
    public int maxSp = 0;
    /**
     * Two effect slots, each an effect ID plus a value. getSkillBonus adds the value when the ID
     * matches the effect it is asked for, and hasStatusEffect checks whether either ID is in 1..6.
     */
    public int stateA = 0;
    public int stateAValue = 0;
    public long timeStamp = 0L;
    public int stateB = 0;
    public int stateBValue = 0;
    public long lastUpdate = 0L;
    public byte facing = 1;
    public byte race = 1;
    /**
     * Bit set tested by hasFlag2. Bit 1 stops canAct, and addValue IDs 27 and 28 set or clear
     * bits.
     */
    public int flags2;
    public int chatLevel = 0;
    public byte state = 0;
    public int ticket = 0;
    public short fame = 0;
    public short honor = 0;
    /**
     * Parallel arrays indexed by skill position. Lookups index skillLevels with any position valid
     * for skillIds, so skillLevels must be at least as long.
     */
    public int[] skillIds = null;
    public byte[] skillLevels = null;
    public byte[] skillFlags = null;
    /**
     * Both start at 100. Only addValue IDs 66 and 67 change them, and they scale them
     * multiplicatively instead of adding.
     */
    private short attackRateMod = 100;
    private short defenseRateMod = 100;
    public byte actionFlag = 0;
    public byte kind6 = 0;
    private int pendingHp = 0;
    /**
     * Set outright, not accumulated, by addValue ID 22 and read back by getAttribute ID 22.
     */
    private int targetLevel = 0;
    /**
     * Shown by getLabel ID 96 as "H-" plus the number, returned by getAttribute ID 96 and added to
     * by addValue ID 96.
     */
    public int hpRank = 0;
    /**
     * Bits tested by isFlagSet; nothing in this class writes them.
     */
    public int immuneFlags = 0;
    /**
     * Flat parts added last to IDs 2 and 3. When isMode() is false they are the whole value,
     * clamped to 1..9999 and 0..9999 respectively.
     */
    public short attackBase;
    public short defenseBase;
    public int lifeSteal;
    public int manaSteal;
    /**
     * Display text for getLabel ID 97; null or empty falls back to a GameText string.
     */
    public String name3 = "";
    public Sprite leftItem;
    public Sprite rightItem;
    public Vector effectList;

    /**
     * True only when accountId is positive and state is above 1. A zero or negative accountId
     * gives false whatever state holds.
     */
    public final boolean isActive() {
        return (this.accountId <= 0 || this.state <= 1) ? false : true;
    }

    /**
     * Text counterpart of getAttribute for the few IDs that have a display string. Any other ID
     * gives an empty string rather than a log line.
     */
    public final String getLabel(byte attributeID) {
        switch (attributeID) {
            // This case has no return or break, so ID 81 falls through into case 93 and yields the
            // tag or its fallback text as well.
            case 81: {
            }
            case 93: {
                if (this.tag != null && !this.tag.equals("")) {
                    return this.tag;
                }
                return GameText.getString(381);
            }
            case 94: {
                // The bounds check guards the array index, so a negative state or one past the
                // name table shows as "--" instead of throwing.
                if (this.state >= 0 && this.state < GameText.stateNames.length) {
                    return GameText.stateNames[this.state];
                }
                return "--";
            }
            case 96: {
                // Example: hpRank 3 gives "H-3"; a negative rank such as -2 gives "H--2".
                return new StringBuffer().append("H-").append(this.hpRank).toString();
            }
            case 97: {
                if (this.name3 != null && !this.name3.equals("")) {
                    return this.name3;
                }
                return GameText.getString(382);
            }
        }
        return "";
    }

    /**
     * Most IDs follow one shape: the stored field when isMode() is false, otherwise stat-derived
     * base plus flat bonuses, times (100 + percent) / 100, plus the stored field. Several IDs call
     * getAttribute recursively, so a change to a base stat flows into every value built from it.
     * Unlisted IDs log and return 0.
     */
    public final int getAttribute(byte attributeID) {
        switch (attributeID) {
            case 0:
                return this.hp;
            case 1:
                return this.mp;
            case 2: {
                int num;
                if (!this.isMode()) {
                    num = this.attackBase;
                } else {
                    // Example: ID 5 = 10, ID 4 = 8, ID 10 = 1 and no skill bonus give 50 + 24 +
                    // 100 + 0 = 174. A 10 percent bonus then gives 174 * 110 / 100 = 191, since
                    // integer division drops the .4.
                    int base = 5 * this.getAttribute((byte) 5) + 3 * this.getAttribute((byte) 4) + 100 + 20 * (this.getAttribute((byte) 10) - 1) + this.getSkillBonus(7);
                    int percent = this.getSkillBonus(8);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 7);
                        percent += this.bag.getBonus((byte) 8);
                    }
                    // Here the percent is applied even when zero, which leaves base unchanged;
                    // attackBase is added after scaling, so it is never multiplied.
                    num = base * (100 + percent) / 100 + this.attackBase;
                }
                // ID 2 is clamped to 1..9999, so it never reaches 0. addValue uses it as the hp
                // cap, which keeps a positive cap.
                if (num <= 0) {
                    num = 1;
                }
                if (num > 9999) {
                    num = 9999;
                }
                return num;
            }
            case 3: {
                int num;
                if (!this.isMode()) {
                    num = this.defenseBase;
                } else {
                    // Example: ID 6 = 10, ID 7 = 6, ID 10 = 1 and no bonuses give 50 + 18 + 40 + 0
                    // = 108, then defenseBase is added.
                    int base = 5 * this.getAttribute((byte) 6) + 3 * this.getAttribute((byte) 7) + 40 + 5 * (this.getAttribute((byte) 10) - 1) + this.getSkillBonus(9);
                    int percent = this.getSkillBonus(10);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 9);
                        percent += this.bag.getBonus((byte) 10);
                    }
                    if (percent != 0) {
                        base = base * (100 + percent) / 100;
                    }
                    num = base + this.defenseBase;
                }
                // Unlike ID 2, ID 3 may fall to 0, which makes the mp cap in addValue 0 as well;
                // both stop at 9999.
                if (num < 0) {
                    num = 0;
                }
                if (num > 9999) {
                    num = 9999;
                }
                return num;
            }
            case 4: {
                // IDs 4 to 9 pair each stat with a bonus effect in an order that does not follow
                // the ID: str uses 1, con 2, ilt 5, wil 6, agi 3 and dex 4 for both the bag and
                // getSkillBonus.
                int num = this.str;
                if (this.bag != null) {
                    num += this.bag.getBonus((byte) 1);
                }
                return num + this.getSkillBonus(1);
            }
            case 5: {
                int num = this.con;
                if (this.bag != null) {
                    num += this.bag.getBonus((byte) 2);
                }
                return num + this.getSkillBonus(2);
            }
            case 6: {
                int num = this.ilt;
                if (this.bag != null) {
                    num += this.bag.getBonus((byte) 5);
                }
                return num + this.getSkillBonus(5);
            }
            case 7: {
                int num = this.wil;
                if (this.bag != null) {
                    num += this.bag.getBonus((byte) 6);
                }
                return num + this.getSkillBonus(6);
            }
            case 8: {
                int num = this.agi;
                if (this.bag != null) {
                    num += this.bag.getBonus((byte) 3);
                }
                return num + this.getSkillBonus(3);
            }
            case 9: {
                int num = this.dex;
                if (this.bag != null) {
                    num += this.bag.getBonus((byte) 4);
                }
                return num + this.getSkillBonus(4);
            }
            // IDs 10 to 19 return inherited or local fields directly, with no mode check and no
            // bonuses.
            case 10:
                return this.title;
            case 11:
                return this.sp;
            case 12:
                return this.gender;
            case 13:
                return this.colour;
            case 14:
                return this.hairStyle;
            case 15:
                return this.money1;
            case 16:
                return this.money2;
            case 17:
                return this.money3;
            case 18:
                return this.tileX;
            case 19:
                return this.tileY;
            // These IDs are accepted but always read as 0, so they do not reach the default branch
            // and produce no log line.
            case 20:
                return 0;
            case 21:
                return 0;
            case 22:
                return this.targetLevel;
            // Reading ID 23 gives only the ID 49 value, while addValue ID 23 adds to the fire,
            // water and wind fields together. ID 24 mirrors this with ID 52 and the earth, light
            // and dark fields.
            case 23:
                return this.getAttribute((byte) 49);
            case 24:
                return this.getAttribute((byte) 52);
            case 25:
                return 0;
            case 26:
                return 0;
            case 27:
                return 0;
            case 28:
                return 0;
            case 30:
                return this.rank;
            case 31:
                return 0;
            case 32:
                return this.flags;
            case 34:
                return this.str;
            case 35:
                return this.con;
            case 36:
                return this.agi;
            case 37:
                return this.dex;
            case 38:
                return this.ilt;
            case 39:
                return this.wil;
            // Non-zero only when the bag has a card in slot 4: its countN is scaled by the
            // combined effect-19 percent. Example: countN 40 with 25 percent gives 40 * 125 / 100
            // = 50. There is no isMode() check here; getSkillBonus then contributes 0, so only the
            // bag bonus applies.
            case 40: {
                int num = 0;
                Card card;
                if (this.bag != null && (card = this.bag.getEquipped((short) 4)) != null) {
                    num = card.countN;
                    int n = this.getSkillBonus(19);
                    if (this.bag != null) {
                        n += this.bag.getBonus((byte) 19);
                    }
                    if (n != 0) {
                        num = num * (100 + n) / 100;
                    }
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            // ID 41 adds ID 40 on top of the bag stat, so the slot-4 card counts toward both.
            case 41: {
                if (this.bag == null) {
                    return 0;
                }
                int b = this.bag.getStat((byte) 41);
                return b + this.getAttribute((byte) 40);
            }
            case 42:
                if (this.bag == null) {
                    return 0;
                }
                return this.bag.getStat((byte) 42);
            case 48: {
                int num;
                if (!this.isMode()) {
                    num = this.magicPower;
                } else {
                    int base = 2 * this.getAttribute((byte) 8) + this.getAttribute((byte) 7) + this.getSkillBonus(41);
                    int n = this.getSkillBonus(20);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 41);
                        n += this.bag.getBonus((byte) 20);
                    }
                    if (n != 0) {
                        base = base * (100 + n) / 100;
                    }
                    num = base + this.magicPower;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 49: {
                int num;
                if (!this.isMode()) {
                    num = this.fireResist;
                } else {
                    // The shift binds more loosely than the additions, so the whole sum is doubled
                    // before the skill bonus is added. Example: ID 4 = 10 and ID 8 = 5 give (15 *
                    // 10 / 10 + 5) << 1 = 40.
                    int base = (15 * this.getAttribute((byte) 4) / 10 + this.getAttribute((byte) 8) << 1) + this.getSkillBonus(54);
                    int n2 = this.getSkillBonus(25);
                    int skillBonus;
                    // bonus 14 only counts when nothing is equipped in slot 3
                    if ((skillBonus = this.getSkillBonus(14)) != 0 && (this.bag == null || this.bag.getEquipped((short) 3) == null)) {
                        n2 += skillBonus;
                    }
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 54);
                        n2 += this.bag.getBonus((byte) 25);
                        int b2;
                        if ((b2 = this.bag.getBonus((byte) 14)) != 0 && this.bag.getEquipped((short) 3) == null) {
                            n2 += b2;
                        }
                    }
                    if (n2 != 0) {
                        base = base * (100 + n2) / 100;
                    }
                    num = base + this.fireResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 50: {
                int num;
                if (!this.isMode()) {
                    num = this.waterResist;
                } else {
                    // Same shape as ID 49 with the two stats swapped, including the doubling and
                    // the slot-3 condition on bonus 14. Example: ID 8 = 10 and ID 4 = 5 give (15 +
                    // 5) << 1 = 40.
                    int base = (15 * this.getAttribute((byte) 8) / 10 + this.getAttribute((byte) 4) << 1) + this.getSkillBonus(55);
                    int n3 = this.getSkillBonus(26);
                    int skillBonus2;
                    if ((skillBonus2 = this.getSkillBonus(14)) != 0 && (this.bag == null || this.bag.getEquipped((short) 3) == null)) {
                        n3 += skillBonus2;
                    }
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 55);
                        n3 += this.bag.getBonus((byte) 26);
                        int b3;
                        if ((b3 = this.bag.getBonus((byte) 14)) != 0 && this.bag.getEquipped((short) 3) == null) {
                            n3 += b3;
                        }
                    }
                    if (n3 != 0) {
                        base = base * (100 + n3) / 100;
                    }
                    num = base + this.waterResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 51: {
                int num;
                if (!this.isMode()) {
                    num = this.windResist;
                } else {
                    // No doubling here. Example: ID 6 = 10 and ID 7 = 4 give 15 + 4 = 19 before
                    // bonuses.
                    int base = 15 * this.getAttribute((byte) 6) / 10 + this.getAttribute((byte) 7) + this.getSkillBonus(56);
                    int n4 = this.getSkillBonus(27);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 56);
                        n4 += this.bag.getBonus((byte) 27);
                    }
                    if (n4 != 0) {
                        base = base * (100 + n4) / 100;
                    }
                    num = base + this.windResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 52: {
                int num;
                if (!this.isMode()) {
                    num = this.earthResist;
                } else {
                    // Example: ID 5 = 10 and ID 9 = 4 give (20 + 4) * 5 = 120 before bonuses.
                    int base = (2 * this.getAttribute((byte) 5) + this.getAttribute((byte) 9)) * 5 + this.getSkillBonus(58);
                    int n5 = this.getSkillBonus(28);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 58);
                        n5 += this.bag.getBonus((byte) 28);
                    }
                    if (n5 != 0) {
                        base = base * (100 + n5) / 100;
                    }
                    num = base + this.earthResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 53: {
                int num;
                if (!this.isMode()) {
                    num = this.lightResist;
                } else {
                    // Same shape as ID 52 with dex doubled instead. Example: ID 9 = 4 and ID 7 = 6
                    // give (8 + 6) * 5 = 70.
                    int base = (2 * this.getAttribute((byte) 9) + this.getAttribute((byte) 7)) * 5 + this.getSkillBonus(59);
                    int n6 = this.getSkillBonus(29);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 59);
                        n6 += this.bag.getBonus((byte) 29);
                    }
                    if (n6 != 0) {
                        base = base * (100 + n6) / 100;
                    }
                    num = base + this.lightResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 54: {
                int num;
                if (!this.isMode()) {
                    num = this.darkResist;
                } else {
                    // Example: ID 7 = 6 and ID 6 = 10 give 12 + 10 = 22 before bonuses.
                    int base = 2 * this.getAttribute((byte) 7) + this.getAttribute((byte) 6) + this.getSkillBonus(57);
                    int n7 = this.getSkillBonus(30);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 57);
                        n7 += this.bag.getBonus((byte) 30);
                    }
                    if (n7 != 0) {
                        base = base * (100 + n7) / 100;
                    }
                    num = base + this.darkResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 55: {
                int num;
                if (!this.isMode()) {
                    num = this.poisonResist;
                } else {
                    // The sum is divided by 3 before any bonus is added, and the division
                    // truncates. Example: 10 + 8 = 18 gives 6, but 10 + 7 = 17 gives 5.
                    int base = (this.getAttribute((byte) 8) + this.getAttribute((byte) 9)) / 3 + this.getSkillBonus(53);
                    int n8 = this.getSkillBonus(22);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 53);
                        n8 += this.bag.getBonus((byte) 22);
                    }
                    if (n8 != 0) {
                        base = base * (100 + n8) / 100;
                    }
                    num = base + this.poisonResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 56: {
                int num;
                if (!this.isMode()) {
                    num = this.mentalResist;
                } else {
                    // Built on ID 42, which is a plain bag stat; with no bag that part is 0 and
                    // only the skill bonuses remain.
                    int base = this.getAttribute((byte) 42) + this.getSkillBonus(52);
                    int n9 = this.getSkillBonus(21);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 52);
                        n9 += this.bag.getBonus((byte) 21);
                    }
                    if (n9 != 0) {
                        base = base * (100 + n9) / 100;
                    }
                    num = base + this.mentalResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 57: {
                int num;
                if (!this.isMode()) {
                    num = this.curseResist;
                } else {
                    // ID 57 has no stat-derived part and no percent step, only the flat bonuses
                    // from skills and the bag.
                    int base = this.getSkillBonus(46);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 46);
                    }
                    num = base + this.curseResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 58: {
                int num;
                if (!this.isMode()) {
                    num = this.paralysisResist;
                } else {
                    // IDs 58 and 59 derive from ID 54, divided by 7 and 8 respectively. Example:
                    // ID 54 = 50 gives 7 here and 6 for ID 59.
                    int base = this.getAttribute((byte) 54) / 7 + this.getSkillBonus(47);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 47);
                    }
                    num = base + this.paralysisResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 59: {
                int num;
                if (!this.isMode()) {
                    num = this.stunResist;
                } else {
                    int base = this.getAttribute((byte) 54) / 8 + this.getSkillBonus(48);
                    if (this.bag != null) {
                        base += this.bag.getBonus((byte) 48);
                    }
                    num = base + this.stunResist;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 72: {
                int num;
                if (!this.isMode()) {
                    num = this.blockRate;
                } else {
                    // Starts from a flat 100 instead of a stat. Example: skill 49 adds 0, and 20
                    // percent from effect 23 gives 100 * 120 / 100 = 120, then blockRate is added.
                    // ID 73 works the same way with effects 50 and 24.
                    int n13 = 100 + this.getSkillBonus(49);
                    int skillBonus3 = this.getSkillBonus(23);
                    if (this.bag != null) {
                        n13 += this.bag.getBonus((byte) 49);
                        skillBonus3 += this.bag.getBonus((byte) 23);
                    }
                    if (skillBonus3 != 0) {
                        n13 = n13 * (100 + skillBonus3) / 100;
                    }
                    num = n13 + this.blockRate;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            case 73: {
                int num;
                if (!this.isMode()) {
                    num = this.dodgeRate;
                } else {
                    int n14 = 100 + this.getSkillBonus(50);
                    int skillBonus4 = this.getSkillBonus(24);
                    if (this.bag != null) {
                        n14 += this.bag.getBonus((byte) 50);
                        skillBonus4 += this.bag.getBonus((byte) 24);
                    }
                    if (skillBonus4 != 0) {
                        n14 = n14 * (100 + skillBonus4) / 100;
                    }
                    num = n14 + this.dodgeRate;
                }
                if (num < 0) {
                    num = 0;
                }
                return num;
            }
            // When isMode() is true the bag stat is scaled by the percent that applyPercent picks
            // for the weapon type. getWeaponPower supplies that type from the slot 3 card, so with
            // no usable card the stat comes back unscaled.
            case 75: {
                if (!this.isMode()) {
                    return this.damageMin;
                }
                if (this.bag == null) {
                    return 0;
                }
                int b5 = this.bag.getStat((byte) 75);
                return this.applyPercent(this.getWeaponPower(), b5);
            }
            // Same as ID 75 but with bag stat 76, so both ends of the range use the same
            // weapon-type percent.
            case 76: {
                if (!this.isMode()) {
                    return this.damageMax;
                }
                if (this.bag == null) {
                    return 0;
                }
                int b4 = this.bag.getStat((byte) 76);
                return this.applyPercent(this.getWeaponPower(), b4);
            }
            // Also read by getAttackType, which treats a 0 here as 1.
            case 77:
                if (this.bag == null) {
                    return 0;
                }
                return this.bag.getStat((byte) 77);
            case 78:
                return this.fame;
            case 79:
                return this.honor;
            case 80:
                return this.maxSp;
            case 81:
                return this.accountId;
            case 95:
                return this.ticket;
            case 96:
                return this.hpRank;
            case 98:
                return this.lifeSteal;
            case 99:
                return this.manaSteal;
            // Unknown IDs do not throw: they are logged and read as 0, so a caller cannot tell an
            // unknown ID from a real 0.
            default:
                GameText.log(new StringBuffer().append("Model.get(): unknown attribute-").append(attributeID).toString());
                return 0;
        }
    }

    // scales a value by the skill and equipment bonus that belongs to the given weapon type
    private int applyPercent(final int weaponType, final int value) {
        int skillBonus;
        // Types 12 to 14, 15 to 17 and 18 to 20 each share one effect, and 21, 22, 23 and 25 have
        // their own. Any other type, including 24 and the 0 that getWeaponPower returns with no
        // card, gets no bonus.
        switch (weaponType) {
            case 12:
            case 13:
            case 14: {
                skillBonus = this.getSkillBonus(11);
                if (this.bag != null) {
                    skillBonus += this.bag.getBonus((byte) 11);
                }
                break;
            }
            case 15:
            case 16:
            case 17: {
                skillBonus = this.getSkillBonus(12);
                if (this.bag != null) {
                    skillBonus += this.bag.getBonus((byte) 12);
                }
                break;
            }
            case 18:
            case 19:
            case 20: {
                skillBonus = this.getSkillBonus(15);
                if (this.bag != null) {
                    skillBonus += this.bag.getBonus((byte) 15);
                }
                break;
            }
            case 21: {
                skillBonus = this.getSkillBonus(13);
                if (this.bag != null) {
                    skillBonus += this.bag.getBonus((byte) 13);
                }
                break;
            }
            case 22: {
                skillBonus = this.getSkillBonus(16);
                if (this.bag != null) {
                    skillBonus += this.bag.getBonus((byte) 16);
                }
                break;
            }
            case 23: {
                skillBonus = this.getSkillBonus(17);
                if (this.bag != null) {
                    skillBonus += this.bag.getBonus((byte) 17);
                }
                break;
            }
            case 25: {
                skillBonus = this.getSkillBonus(18);
                if (this.bag != null) {
                    skillBonus += this.bag.getBonus((byte) 18);
                }
                break;
            }
            default: {
                skillBonus = 0;
                break;
            }
        }
        // Example: type 13 with an effect-11 total of 20 turns 50 into 50 * 120 / 100 = 60. A
        // total of -100 would give 0.
        if (skillBonus == 0) {
            return value;
        }
        return value * (100 + skillBonus) / 100;
    }

    /**
     * A non-empty skill decides the result through its tier. Otherwise the stored attackType or
     * bag stat 77 is used, and on those paths a 0 is logged and replaced by 1, so they never
     * return 0.
     */
    public final byte getAttackType(final Skill skill) {
        if (skill != null && skill != Skill.EMPTY) {
            return skill.getTier();
        }
        if (!this.isMode()) {
            if (this.attackType == 0) {
                GameText.log(new StringBuffer().append("getAttackType: atkType=0; id=").append(this.playerId).append(" name=").append(this.name).toString());
                return 1;
            }
            return this.attackType;
        }
        else {
            // With no bag the fallback 1 is returned without a log line, unlike the zero-stat case
            // below.
            if (this.bag == null) {
                return 1;
            }
            final byte b;
            // The byte cast keeps only the low 8 bits of the stat before the zero test.
            if ((b = (byte) this.bag.getStat((byte) 77)) == 0) {
                GameText.log(new StringBuffer().append("getAttackType: atkType=0; id=").append(this.playerId).append(" name=").append(this.name).toString());
                return 1;
            }
            return b;
        }
    }

    /**
     * Write side of getAttribute. By ID it adds amount to a field, or for IDs 22, 29, 30, 32 and
     * 80 overwrites it, then applies that case's clamp. It returns false and logs only for IDs it
     * does not handle, which include IDs readable through getAttribute such as 12 to 14 and 40 to
     * 42.
     */
    public final boolean addValue(final byte attributeID, final int amount) {
        switch (attributeID) {
            case 0: {
                // The compound += narrows the int sum back to short, then hp is kept within 0 and
                // the ID 2 value. Example: hp 90, cap 100 and amount 25 give 115, trimmed to 100.
                this.hp += amount;
                if (this.hp >= this.getAttribute((byte) 2)) {
                    this.hp = (short) this.getAttribute((byte) 2);
                }
                if (this.hp < 0) {
                    this.hp = 0;
                }
                break;
            }
            case 1: {
                this.mp += amount;
                if (this.mp >= this.getAttribute((byte) 3)) {
                    this.mp = (short) this.getAttribute((byte) 3);
                }
                if (this.mp < 0) {
                    this.mp = 0;
                }
                break;
            }
            case 2: {
                // ID 2 includes attackBase, so changing it can lower the hp cap; hp is pulled down
                // to match but never raised.
                this.attackBase += amount;
                if (this.hp >= this.getAttribute((byte) 2)) {
                    this.hp = (short) this.getAttribute((byte) 2);
                }
                break;
            }
            case 3: {
                // Likewise ID 3 includes defenseBase, so mp is re-capped after it changes.
                this.defenseBase += amount;
                if (this.mp >= this.getAttribute((byte) 3)) {
                    this.mp = (short) this.getAttribute((byte) 3);
                }
                break;
            }
            case 4: {
                int n4;
                // The sum is formed in int and clamped to 0..500 before narrowing to short.
                // Example: str 495 plus 10 gives 505, stored as 500 with a log line.
                if ((n4 = this.str + amount) > 500) {
                    GameText.log("str overflow");
                    n4 = 500;
                }
                else if (n4 < 0) {
                    GameText.log("str negative");
                    n4 = 0;
                }
                this.str = (short) n4;
                // In the isMode() branch ID 2 is built from IDs 4 and 5, so a lower str or con can
                // lower the cap; hp is trimmed to the new cap here.
                int maxHp = this.getAttribute((byte) 2);
                if (this.hp > maxHp) {
                    this.hp = (short) maxHp;
                }
                break;
            }
            case 5: {
                int n5;
                if ((n5 = this.con + amount) > 500) {
                    GameText.log("con overflow");
                    n5 = 500;
                }
                else if (n5 < 0) {
                    GameText.log("con negative");
                    n5 = 0;
                }
                this.con = (short) n5;
                int maxHp = this.getAttribute((byte) 2);
                if (this.hp > maxHp) {
                    this.hp = (short) maxHp;
                }
                break;
            }
            case 6: {
                int n6;
                if ((n6 = this.ilt + amount) > 500) {
                    GameText.log("ilt overflow");
                    n6 = 500;
                }
                else if (n6 < 0) {
                    GameText.log("ilt negative");
                    n6 = 0;
                }
                this.ilt = (short) n6;
                // IDs 6 and 7 feed ID 3, so after ilt or wil changes mp is trimmed to the new cap.
                int maxMp = this.getAttribute((byte) 3);
                if (this.mp > maxMp) {
                    this.mp = (short) maxMp;
                }
                break;
            }
            case 7: {
                int n7;
                if ((n7 = this.wil + amount) > 500) {
                    GameText.log("wil overflow");
                    n7 = 500;
                }
                else if (n7 < 0) {
                    GameText.log("wil negative");
                    n7 = 0;
                }
                this.wil = (short) n7;
                int maxMp = this.getAttribute((byte) 3);
                if (this.mp > maxMp) {
                    this.mp = (short) maxMp;
                }
                break;
            }
            case 8: {
                int n8;
                if ((n8 = this.agi + amount) > 500) {
                    GameText.log("agi overflow");
                    n8 = 500;
                }
                else if (n8 < 0) {
                    GameText.log("agi negative");
                    n8 = 0;
                }
                // agi and dex feed neither ID 2 nor ID 3, so these cases need no hp or mp re-cap.
                this.agi = (short) n8;
                break;
            }
            case 9: {
                int n9;
                if ((n9 = this.dex + amount) > 500) {
                    GameText.log("dex overflow");
                    n9 = 500;
                }
                else if (n9 < 0) {
                    GameText.log("dex negative");
                    n9 = 0;
                }
                this.dex = (short) n9;
                break;
            }
            case 10: {
                this.title += amount;
                break;
            }
            case 11: {
                // sp wraps instead of saturating. Example: maxSp 100, sp 90 and amount 30 give
                // 120, then 120 - 100 = 20. Only one maxSp is subtracted, so a very large amount
                // can still leave sp above maxSp.
                this.sp += amount;
                if (this.sp > this.maxSp) {
                    this.sp -= this.maxSp;
                }
                break;
            }
            case 15: {
                // A positive amount that turns the sum negative means the int wrapped, so the
                // value saturates at Integer.MAX_VALUE instead of becoming a large debt.
                int n10 = this.money1 + amount;
                if (amount > 0 && n10 < 0) {
                    GameText.log("Money1 overflow!!! Contact GM");
                    n10 = Integer.MAX_VALUE;
                }
                else if (n10 < 0) {
                    n10 = 0;
                }
                this.money1 = n10;
                break;
            }
            case 16: {
                int n11 = this.money2 + amount;
                if (amount > 0 && n11 < 0) {
                    GameText.log("Money2 overflow!!! Contact GM");
                    n11 = Integer.MAX_VALUE;
                }
                else if (n11 < 0) {
                    n11 = 0;
                }
                this.money2 = n11;
                break;
            }
            case 17: {
                int n12 = this.money3 + amount;
                if (amount > 0 && n12 < 0) {
                    GameText.log("Money3 overflow!!! Contact GM");
                    n12 = Integer.MAX_VALUE;
                }
                else if (n12 < 0) {
                    n12 = 0;
                }
                this.money3 = n12;
                break;
            }
            case 22: {
                // Stored as given, not added, so repeated calls keep only the last amount.
                this.targetLevel = amount;
                break;
            }
            case 23: {
                // One call adds the same amount to three resistances at once; ID 24 does the same
                // for the other three.
                this.fireResist += amount;
                this.waterResist += amount;
                this.windResist += amount;
                break;
            }
            case 24: {
                this.earthResist += amount;
                this.lightResist += amount;
                this.darkResist += amount;
                break;
            }
            case 27: {
                // prevFlags is saved before the bits are set, so the state before this call stays
                // available.
                this.prevFlags = this.flags2;
                this.flags2 |= amount;
                break;
            }
            case 28: {
                this.prevFlags = this.flags2;
                // Clears every bit that is set in amount and leaves the others unchanged.
                this.flags2 &= ~amount;
                break;
            }
            case 29: {
                this.sp = amount;
                break;
            }
            case 30: {
                this.rank = (byte) amount;
                break;
            }
            case 32: {
                this.flags = amount;
                break;
            }
            case 33: {
                // Karma accumulates but stays within -100000..100000. Example: 99990 plus 50 gives
                // 100000.
                this.karma += amount;
                if (this.karma > 100000) {
                    this.karma = 100000;
                    break;
                }
                if (this.karma < -100000) {
                    this.karma = -100000;
                }
                break;
            }
            case 48: {
                this.magicPower += amount;
                break;
            }
            case 49: {
                this.fireResist += amount;
                break;
            }
            case 50: {
                this.waterResist += amount;
                break;
            }
            case 51: {
                this.windResist += amount;
                break;
            }
            case 52: {
                this.earthResist += amount;
                break;
            }
            case 53: {
                this.lightResist += amount;
                break;
            }
            case 54: {
                this.darkResist += amount;
                break;
            }
            case 55: {
                this.poisonResist += amount;
                break;
            }
            case 56: {
                this.mentalResist += amount;
                break;
            }
            case 57: {
                this.curseResist += amount;
                break;
            }
            case 58: {
                this.paralysisResist += amount;
                break;
            }
            case 59: {
                this.stunResist += amount;
                break;
            }
            case 66: {
                // Positive amounts multiply and others divide, so a change and its negative
                // roughly cancel. Example: 100 with +25 gives 125, and -25 then gives 100 * 125 /
                // 125 = 100. For amount 0 or below the divisor is at least 100, so it is never
                // zero.
                if (amount > 0) {
                    this.attackRateMod = (short) (this.attackRateMod * (100 + amount) / 100);
                    break;
                }
                this.attackRateMod = (short) (100 * this.attackRateMod / (100 - amount));
                break;
            }
            case 67: {
                if (amount > 0) {
                    this.defenseRateMod = (short) (this.defenseRateMod * (100 + amount) / 100);
                    break;
                }
                this.defenseRateMod = (short) (100 * this.defenseRateMod / (100 - amount));
                break;
            }
            case 72: {
                this.blockRate += amount;
                break;
            }
            case 73: {
                this.dodgeRate += amount;
                break;
            }
            case 78: {
                this.fame += amount;
                break;
            }
            case 79: {
                this.honor += amount;
                break;
            }
            case 80: {
                this.maxSp = amount;
                break;
            }
            case 91: {
                final int attribute = this.getAttribute((byte) 2);
                // Changes hp by a percent of the ID 2 cap. Example: cap 200 and amount 25 give
                // +50; amount -10 gives -20. The result is floored at 1, so this ID alone never
                // brings hp to 0.
                this.hp += (short) (amount * attribute / 100);
                if (this.hp > attribute) {
                    this.hp = (short) attribute;
                }
                if (this.hp <= 0) {
                    this.hp = 1;
                }
                break;
            }
            case 96: {
                this.hpRank += amount;
                break;
            }
            case 98: {
                this.lifeSteal += amount;
                break;
            }
            case 99: {
                this.manaSteal += amount;
                break;
            }
            case 100: {
                // Changes hp and mp by the same percent of their own caps, each clamped within 0
                // and its cap. Example: caps 200 and 80 with amount 10 give +20 hp and +8 mp.
                final int attribute2 = this.getAttribute((byte) 2);
                final int attribute3 = this.getAttribute((byte) 3);
                final short n2 = (short) (amount * attribute2 / 100);
                final short n3 = (short) (amount * attribute3 / 100);
                this.hp += n2;
                this.mp += n3;
                if (this.hp > attribute2) {
                    this.hp = (short) attribute2;
                }
                else if (this.hp < 0) {
                    this.hp = 0;
                }
                if (this.mp > attribute3) {
                    this.mp = (short) attribute3;
                    break;
                }
                if (this.mp < 0) {
                    this.mp = 0;
                }
                break;
            }
            default: {
                // Unhandled IDs change nothing; the false return is the only signal to the caller
                // besides the log line.
                GameText.log(new StringBuffer().append("BUG: Model addValue, unknow attributeID=").append(attributeID).toString());
                return false;
            }
        }
        return true;
    }

    /**
     * Zeroes karma and the flat fields that addValue accumulates into and getAttribute adds last.
     * Base stats, hp, mp, money, lifeSteal, manaSteal and hpRank keep their values.
     */
    public final void resetBonuses() {
        this.karma = 0;
        this.attackBase = 0;
        this.defenseBase = 0;
        this.magicPower = 0;
        this.fireResist = 0;
        this.waterResist = 0;
        this.windResist = 0;
        this.earthResist = 0;
        this.lightResist = 0;
        this.darkResist = 0;
        this.poisonResist = 0;
        this.mentalResist = 0;
        this.curseResist = 0;
        this.paralysisResist = 0;
        this.stunResist = 0;
        this.blockRate = 0;
        this.dodgeRate = 0;
    }

    /**
     * True when any bit of mask is set in flags2, not only when all of them are.
     */
    public final boolean hasFlag2(final int mask) {
        return (this.flags2 & mask) != 0x0;
    }

    /**
     * Scans positions 0 to 3 for the first category-2 skill whose range is at most maxRange and
     * returns its position and element. It returns null if none qualifies. Positions past
     * skillIds.length make getMonsterSkill log and return null, and are skipped.
     */
    public final byte[] findSkillBelow(final int maxRange) {
        for (byte pos = 0; pos < 4; ++pos) {
            final Skill monsterSkill;
            if ((monsterSkill = this.getMonsterSkill(pos)) != null && monsterSkill.category == 2 && monsterSkill.range <= maxRange) {
                return new byte[] { pos, monsterSkill.element };
            }
        }
        return null;
    }

    /**
     * Resolves a position through the per-instance arrays. A null skill table returns null without
     * a log line; null arrays or an out-of-range position are logged first.
     */
    public final Skill getMonsterSkill(final byte pos) {
        if (GameWorld.skillTable == null) {
            return null;
        }
        if (this.skillIds == null || this.skillLevels == null) {
            GameText.log("getMonsterSkill: skill or skillLevel is null");
            return null;
        }
        if (pos < 0 || pos >= this.skillIds.length) {
            GameText.log(new StringBuffer().append("getMonsterSkill: skillPos out of bound,skillPos=").append(pos).toString());
            return null;
        }
        return GameWorld.getSkillById(this.skillIds[pos], this.skillLevels[pos]);
    }

    /**
     * When isMode() is false the entity's own arrays are used. Otherwise the static
     * PlayerInfo.globalSlots is used, which every instance shares.
     */
    public final Skill getSkill(final byte pos) {
        if (!this.isMode()) {
            return this.getMonsterSkill(pos);
        }
        if (PlayerInfo.globalSlots == null) {
            GameText.log("getSkill: skillList == null");
            return null;
        }
        if (pos < 0 || pos >= PlayerInfo.globalSlots.length) {
            GameText.log("getSkill: pos out of bound");
            return null;
        }
        return PlayerInfo.globalSlots[pos];
    }

    /**
     * Returns the index of the first slot holding the skill ID, or -1 when it is not there or the
     * slot list is missing. Null slots are skipped.
     */
    public static byte getSkillPosById(final int skillId) {
        if (PlayerInfo.globalSlots == null) {
            GameText.log("getSkillPosByID: skillList == null");
            return -1;
        }
        for (int i = 0; i < PlayerInfo.globalSlots.length; ++i) {
            if (PlayerInfo.globalSlots[i] != null && PlayerInfo.globalSlots[i].id == skillId) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Finds a skill by ID instead of by position, using the same two sources as getSkill. On
     * duplicate IDs the first match wins.
     */
    public final Skill getSkillById(final int skillId) {
        if (!this.isMode()) {
            if (this.skillIds != null && this.skillLevels != null) {
                for (int i = 0; i < this.skillIds.length; ++i) {
                    if (skillId == this.skillIds[i]) {
                        return GameWorld.getSkillById(skillId, this.skillLevels[i]);
                    }
                }
            } else {
                GameText.log("getMonsterSkill: skill or skillLevel is null");
            }
            return null;
        }
        if (PlayerInfo.globalSlots == null) {
            GameText.log("getSkill: skillList == null");
            return null;
        }
        for (int j = 0; j < PlayerInfo.globalSlots.length; ++j) {
            if (PlayerInfo.globalSlots[j] != null && PlayerInfo.globalSlots[j].id == skillId) {
                return PlayerInfo.globalSlots[j];
            }
        }
        return null;
    }

    /**
     * The slot 3 card's category serves as the weapon type for applyPercent. A missing card or one
     * with level 0 or below gives 0, which applyPercent treats as no bonus.
     */
    public final int getWeaponPower() {
        if (this.bag == null) {
            return 0;
        }
        Card card;
        if ((card = this.bag.getEquipped((short) 3)) == null) {
            return 0;
        }
        if (card.level <= 0) {
            return 0;
        }
        return card.category;
    }

    // sums the bonus for an effect from both active states and all passive skills
    private int getSkillBonus(final int effect) {
        // Returns 0 when isMode() is false. ID 40 and applyPercent still call it in that mode, so
        // they then get only the bag bonuses.
        if (!this.isMode()) {
            return 0;
        }
        int bonus = 0;
        // Example: stateA 7 with value 15, plus one category-1 skill whose primary effect is 7
        // with value 10, gives 25 for effect 7.
        if (this.stateA == effect) {
            bonus += this.stateAValue;
        }
        if (this.stateB == effect) {
            bonus += this.stateBValue;
        }
        if (PlayerInfo.globalSlots == null) {
            return bonus;
        }
        for (int i = 0; i < PlayerInfo.globalSlots.length; ++i) {
            Skill skill;
            // Only category-1 skills count, and one skill can add twice if both its effects match
            // the one asked for.
            if ((skill = PlayerInfo.globalSlots[i]) != null && skill.category == 1) {
                if (skill.primaryEffect == effect) {
                    bonus += skill.primaryValue;
                }
                if (skill.secondaryEffect == effect) {
                    bonus += skill.secondaryValue;
                }
            }
        }
        return bonus;
    }

    public final boolean canAct() {
        // ID 0 is the hp field itself, so this needs hp above 0 and bit 1 of flags2 clear.
        return this.getAttribute((byte) 0) > 0 && !this.hasFlag2(1);
    }

    public final boolean isDead() {
        // Reads hp directly. Because addValue ID 91 floors hp at 1, that ID alone never makes this
        // true.
        return this.hp <= 0;
    }

    public final boolean isFlagSet(final int flag) {
        // True when any bit of flag is set in immuneFlags.
        return (this.immuneFlags & flag) != 0x0;
    }

    public final boolean hasStatusEffect() {
        // True when either state slot holds an effect ID from 1 to 6 inclusive; other IDs,
        // including 0, do not count.
        for (int i = 1; i <= 6; ++i) {
            if (this.stateA == i || this.stateB == i) {
                return true;
            }
        }
        return false;
    }
}
