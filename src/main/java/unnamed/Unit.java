/*
 * Holds one unit's record and turns its stored fields into the stats the game reads. getStat
 * derives a stat from a code. When isSpecial() is true, stats 2, 3, 48 to 59, 72 and 73 come from
 * formulas over the primary stats (codes 4 to 9), plus flat and percent bonuses from getBonusFor
 * and info.countValue, plus a stored flat part; other units return the stored field alone.
 * setField changes a stat by code with clamping, and where the change moves max hp or max mp it
 * pulls hp or mp back under the new maximum. Item slots, owned-ability lookups through
 * DataLoader's cache or Unit2's shared pools, and the action checks read the same fields.
 */
package unnamed;

import java.util.Vector;

/**
 * Fields are public and filled by readers elsewhere; getStat, setField and copyFrom are the
 * methods here that tie them to stat codes.
 */
public final class Unit extends Unit2
{
   public byte kind2;
   /**
    * Returned as stat 42 when kind is 4; other units take stat 42 from info.countKind(42), and
    * stat 56 builds on stat 42.
    */
   public int rage = 0;
   /**
    * Flat part of stat 48; it is the whole stat when isSpecial() is false. setField 48 adds to it
    * and resetTempStats zeroes it.
    */
   public int baseAttackBonus;
   /**
    * Returned as stat 77 when kind is 4, and used by getWeaponCategory, which turns a 0 here into
    * category 1.
    */
   public byte weaponType;
   /**
    * Bravery and wisdom feed stats 75 and 76 only for units that are not the local player, raised
    * by the percent of bonus type 31.
    */
   public int bravery;
   public int wisdom;
   /**
    * Flat parts of stats 49 to 59, 72 and 73, added after the formula when isSpecial() is true and
    * returned alone otherwise. setField adds to them and resetTempStats zeroes them.
    */
   public int attackBase;
   public int defenseBase;
   public int speedBase;
   public int hitRate;
   public int dodgeRate;
   public int criticalRate;
   public int magicBase;
   public int moraleBase;
   public int tacticsBase;
   public int fireResist;
   public int waterResist;
   public int iceResist;
   public int lightningResist;
   public short strengthPoints = 0;
   public short agilityPoints = 0;
   public short intellectPoints = 0;
   public short charmPoints = 0;
   /**
    * The statusFlags value from before the last setField 27 or 28, so the caller can see which
    * bits that call changed.
    */
   public int previousFlags = 0;
   /**
    * Stats 15 to 17, the currencies paid through applyCost. setField keeps them at 0 or above and
    * saturates at Integer.MAX_VALUE when a gain overflows.
    */
   public int fireAffinity = 0;
   public int waterAffinity = 0;
   public int earthAffinity = 0;
   /**
    * Raw primary stats behind codes 4 to 9 (strength 4, agility 5, intellect 6, charm 7, fire
    * armor 8, water armor 9). setField caps each to 0..500, and codes 34 to 39 read them without
    * bonuses.
    */
   public short strengthBonus = 0;
   public short agilityBonus = 0;
   public short intellectBonus = 0;
   public short charmBonus = 0;
   public short fireArmor = 0;
   public short waterArmor = 0;
   /**
    * Kept within -100000..100000 by setField 33 and zeroed by resetTempStats.
    */
   public int morale = 0;
   /**
    * Current hp and mp; setField keeps them within 0 and getStat(2) or getStat(3). isDead and
    * canAct test hp directly or as stat 0.
    */
   public short hp = 0;
   public short mp = 0;
   /**
    * setField 11 adds to energy and subtracts maxEnergy once when the sum passes it; setField 29
    * sets energy outright.
    */
   public int energy = 0;
   public int maxEnergy = 0;
   /**
    * Two buff slots of a type and a value. getBonusFor adds buffValueA or buffValueB whenever
    * buffTypeA or buffTypeB equals the bonus type asked for, and hasSpecialBuff checks these
    * types.
    */
   public int buffTypeA = 0;
   public int buffValueA = 0;
   public long extraBits = 0L;
   public int buffTypeB = 0;
   public int buffValueB = 0;
   public long extraBits2 = 0L;
   /**
    * copyFrom hands posX to info.setRows and posY to info.setWeight after copying them.
    */
   public byte posX = 1;
   public byte posY = 1;
   /**
    * Bit 1 stops canAct; setField 27 sets bits, 28 clears bits, and a revive through setField 91
    * clears them all.
    */
   public int statusFlags;
   /**
    * Four item codes where 0 marks a free slot; insertItem fills the first free one and removeItem
    * keeps the filled ones packed at the front.
    */
   public int[] items = new int[4];
   /**
    * Stat 95, kept in 0..10000000 by setField.
    */
   public int coins = 0;
   public short rankPoints = 0;
   public short prestige = 0;
   /**
    * ownedIds and ownedLevels are read in pairs at the same index; getItemAt and findItemById look
    * up an ability in DataLoader's cache by that id and level.
    */
   public int[] ownedIds = null;
   public byte[] ownedLevels = null;
   public byte[] ownedFlags = null;
   /**
    * Multipliers in percent starting at 100, changed by setField 66 and 67.
    */
   private short attackRatio = 100;
   private short defenseRatio = 100;
   public byte sideId = 0;
   public byte rowId = 0;
   private int baseMoraleCount = 0;
   /**
    * Stat 22, which setField replaces rather than adds to.
    */
   private int tactic = 0;
   /**
    * Stat 96, kept in 0..10000000 by setField and shown by labelFor 96 as "H-" followed by the
    * number.
    */
   public int fame = 0;
   /**
    * Tested by hasMoveFlag with a bit mask.
    */
   public int statusBits2 = 0;
   /**
    * Flat parts of max hp (stat 2) and max mp (stat 3); when isSpecial() is false each one is the
    * whole maximum.
    */
   public short attackValue;
   public short dodgeValue;
   public int hitBonus;
   public int evadeBonus;
   /**
    * canAttack allows an attack only while rankLimit is at most scaleByLevel(level).
    */
   public short rankLimit = 0;
   public short attrA = 0;
   public short attrB = 0;
   public short attrC = 0;
   public short attrD = 0;
   public short attrE = 0;
   public short attrF = 0;
   /**
    * setField 102 keeps ammo within 0..maxAmmo, and canAttack needs ammo above 0.
    */
   public byte ammo = 0;
   public byte maxAmmo = 0;
   public short counterBonus = 0;
   public short doubleStrikeBonus = 0;
   public short pierceBonus = 0;
   public short blockBonus = 0;
   public short magicBonus = 0;
   public short resistBonus = 0;
   public short ambushBonus = 0;
   public Sprite2 battleSprite;
   public Sprite2 deathMarker;
   public Vector itemList;
   // Record fields that only some readers and screens use.
   public int extraValue;
   public int hidden;
   public int yield;
   public byte typeIndex;
   public byte idIndex;
   public int health;
   public int mana;
   /**
    * hasSpriteId treats any positive value as set.
    */
   public short spriteId;
   public byte rank;
   public short rageLimit;
   public int bounty;
   public int poisonResist;
   public int stunResist;
   public int sleepResist;
   public byte attackElement;
   public byte defenseElement;
   public int spirit;
   public byte faction;
   public int countryId;
   public String roleName = "";
   public int stageCount;
   // Hire price in the three currencies (stats 15, 16 and 17).
   public int costA;
   public int costB;
   public int costC;
   public int remainingTime;
   public int slot1Attr;
   public int slot1Skill;
   public int slot2Attr;
   public int slot2Skill;
   public int slot3Attr;
   public int slot3Skill;
   public int skillLevel;
   public byte skillState;
   /**
    * 1 hides this unit's hp and max hp of 30000 or more ("????" in the battle status text of a pet,
    * GameCanvas): a boss whose numbers stay hidden. No reader fills it yet.
    */
   public byte hideStats = 0;
   /**
    * Tick counters of a unit in the field mini-game (BattleScene2, GameCanvas state 40): the ticks
    * left before a beaten unit leaves (deathTimer), before it may attack again (cooldown), before
    * it walks again (idleTimer) and the steps left of its walk (wanderSteps); moveStep counts the
    * steps since its last attack.
    */
   public int deathTimer = 0;
   public int cooldown = 0;
   public int idleTimer = 0;
   public int wanderSteps = 0;
   public int moveStep = 0;
   public byte selectedSlot;
   // Running total of the mission-progress alter commands (type 99) applied to this unit.
   public int alterTotal;
   public byte countryCode;
   public String countryName = "";
   public int marriageState;
   public String partnerName = "";
   public byte photo;
   public byte gender;
   public String guildName = "";
   public byte profession;
   /**
    * Id of the unit a battle copy stands for (GameCanvas sortContacts places copies of the
    * mercenaries that joined the party); 0 for a unit that is itself. After each turn a copy hands
    * its hp and mp back to that unit (GameCanvas).
    */
   public int linkedId = 0;



   /**
    * Inserts the given item code into the first free slot
    * of the item array. Existing items keep their slots.
    * Returns -3 when the item array itself is missing, -1
    * when there is no free slot, and otherwise the slot
    * index that received the item.
    */
   public final int insertItem(int item)
   {
      // A missing array gives -3 so callers can tell it apart from a full array, which gives -1.
      if (this.items == null)
         return -3;
      else
      {
         for (int slot = 0; slot < this.items.length; ++slot)
         {
            int current;
            if ((current = this.items[slot]) == 0)
            {
               // For example, items {5,0,7,0} and item 9 give {5,9,7,0} and the method returns 1.
               this.items[slot] = item;
               return slot;
            }
         }

         return -1;
      }
   }

   /**
    * Removes the matching item from the item array and
    * compacts later slots one position to the left.
    */
   public final int removeItem(int item)
   {
      // Returns -3 without an array, -1 when nothing matches (the array is then left as it was),
      // and otherwise the matched slot.
      if (this.items == null)
         return -3;
      else
      {
         int removedSlot = -1;
         int shifting = 0;

         for (int slot = 0; slot < this.items.length; ++slot)
         {
            int current;
            if ((current = this.items[slot]) == item)
            {
               // Once a match is seen, each later step copies the next slot down and the last slot
               // becomes 0. For example, {5,9,7,0} minus 9 gives {5,7,0,0} and returns 1.
               shifting = 1;
               removedSlot = slot;
               this.items[slot] = 0;
            }

            // Each slot compares its own value before it is overwritten, so a second match also
            // sets removedSlot. For example, {9,9,7,0} minus 9 gives {9,7,0,0} and returns 1.
            if (shifting != 0)
               if (slot < this.items.length - 1)
                  this.items[slot] = this.items[slot + 1];
               else
                  this.items[slot] = 0;
         }

         return removedSlot;
      }
   }

   /**
    * Returns the slot index of the matching item reference,
    * or -1 when the item is not present.
    */
   public final int indexOfItem(int item)
   {
      // Searching for 0 gives the first free slot, the one insertItem would fill.
      for (int slot = 0; slot < this.items.length; ++slot)
      {
         int current;
         if ((current = this.items[slot]) == item)
            return slot;
      }

      return -1;
   }

   /**
    * Display text for a stat code. Codes 81 and 93 show refText or, when it is empty, text 322;
    * code 97 shows the name or text 323. Codes other than 81, 93, 94, 96 and 97 give "".
    */
   public final String labelFor(byte code)
   {
      switch (code)
      {
         case 81:
         case 93:
            if (this.refText != null && !this.refText.equals(""))
               return this.refText;

            return GameUtils.text(322);
         case 94:
            // Shows refKind, which getStat 94 returns as a number, as the character
            // GameUtils.toTypeCode maps it to.
            return String.valueOf((char)GameUtils.toTypeCode(this.refKind));
         case 96:
            return "H-".concat(String.valueOf(this.fame));
         case 97:
            if (this.name != null && !this.name.equals(""))
               return this.name;

            return GameUtils.text(323);
         default:
            return "";
      }
   }

   /**
    * Level cap used by canAttack: level 3 gives 100 and level 5 gives 120.
    */
   public static short scaleByLevel(byte level)
   {
      return (short)(70 + level * 10);
   }

   /**
    * Returns the stat identified by the given code, combining base
    * values with buff and equipment bonuses where they apply.
    */
   public final int getStat(byte code)
   {
      int result;
      // Codes 0 and 1 are current hp and mp and codes 2 and 3 are their maximums. Codes 4 to 9 are
      // primary stats with bonuses, 34 to 39 are the same stats without bonuses, and 48 to 59, 72
      // and 73 are combat stats. Codes not listed return 0.
      switch (code)
      {
      case 0:
         return this.hp;
      case 1:
         return this.mp;
      case 2:
         // The formula branch calls getStat for other codes, and each of those also falls back to
         // stored fields for a unit whose isSpecial() is false.
         if (!this.isSpecial())
            result = this.attackValue;
         else
         {
            // Max hp base uses agility (5), strength (4) and stat 10 (aux): agility 20, strength
            // 10 and aux 3 give 100+30+100+40 = 270.
            int maxHpBase = 5 * this.getStat((byte)5) + 3 * this.getStat((byte)4) + 100 + 20 * (this.getStat((byte)10) - 1);
            // Bonus type 7 adds flat points and type 8 adds percent, each from the unit's own
            // bonuses and from info.
            int maxHpTotal = maxHpBase + this.getBonusFor(7);
            int maxHpPercent = this.getBonusFor(8);
            if (this.info != null)
            {
               maxHpTotal += this.info.countValue((byte)7);
               maxHpPercent += this.info.countValue((byte)8);
            }

            // With 10 percent, 270 × 110 / 100 = 297; attackValue is then added.
            result = (maxHpTotal = maxHpTotal * (maxHpPercent + 100) / 100) + this.attackValue;
         }

         // Max hp stays in 1..32767 so it fits the short hp field that setField clamps against.
         if (result <= 0)
            result = 1;

         if (result > 32767)
            result = 32767;

         return result;
      case 3:
         if (!this.isSpecial())
            result = this.dodgeValue;
         else
         {
            // Max mp base uses intellect (6), charm (7) and aux: intellect 10, charm 8 and aux 3
            // give 50+24+40+10 = 124. Bonus type 9 adds flat points and type 10 adds percent.
            int maxMpBase = 5 * this.getStat((byte)6) + 3 * this.getStat((byte)7) + 40 + 5 * (this.getStat((byte)10) - 1);
            int maxMpTotal = maxMpBase + this.getBonusFor(9);
            int maxMpPercent = this.getBonusFor(10);
            if (this.info != null)
            {
               maxMpTotal += this.info.countValue((byte)9);
               maxMpPercent += this.info.countValue((byte)10);
            }

            if (maxMpPercent != 0)
               maxMpTotal = maxMpTotal * (maxMpPercent + 100) / 100;

            result = maxMpTotal + this.dodgeValue;
         }

         int value;
         // Unlike max hp, max mp may fall to 0.
         if ((value = result) < 0)
            value = 0;

         if (value > 32767)
            value = 32767;

         return value;
      case 4:
         // Raw value plus flat bonus type 1, then percentOf adds only the percent share of type
         // 73. For example, 40 + 10 = 50, and 20 percent adds 10 to make 60; info's flat count is
         // then added without scaling.
         value = this.strengthBonus + this.getBonusFor(1);
         value += this.percentOf(value, 73);

         if (this.info != null)
            value += this.info.countValue((byte)1);

         return value;
      case 5:
         value = this.agilityBonus + this.getBonusFor(2);
         value += this.percentOf(value, 74);

         if (this.info != null)
            value += this.info.countValue((byte)2);

         return value;
      case 6:
         // The bonus types do not follow the code order: intellect uses 5 and 77, charm 6 and 78,
         // fire armor 3 and 75, water armor 4 and 76.
         value = this.intellectBonus + this.getBonusFor(5);
         value += this.percentOf(value, 77);

         if (this.info != null)
            value += this.info.countValue((byte)5);

         return value;
      case 7:
         value = this.charmBonus + this.getBonusFor(6);
         value += this.percentOf(value, 78);

         if (this.info != null)
            value += this.info.countValue((byte)6);

         return value;
      case 8:
         value = this.fireArmor + this.getBonusFor(3);
         value += this.percentOf(value, 75);

         if (this.info != null)
            value += this.info.countValue((byte)3);

         return value;
      case 9:
         value = this.waterArmor + this.getBonusFor(4);
         value += this.percentOf(value, 76);

         if (this.info != null)
            value += this.info.countValue((byte)4);

         return value;
      // Codes 10 to 19, 30 and 32 return stored fields, several of them from Unit2, with no
      // bonuses.
      case 10:
         return this.aux;
      case 11:
         return this.energy;
      case 12:
         return this.marker;
      case 13:
         return this.depth;
      case 14:
         return this.sizeCode;
      case 15:
         return this.fireAffinity;
      case 16:
         return this.waterAffinity;
      case 17:
         return this.earthAffinity;
      case 18:
         return this.gridX;
      case 19:
         return this.gridY;
      case 20:
         // Codes 20, 21, 25 to 28 and 31 are placeholders that read as 0.
         return 0;
      case 21:
         return 0;
      case 22:
         return this.tactic;
      // Codes 23 and 24 read the same values as 49 and 52, while setField 23 and 24 each add to
      // three base fields at once.
      case 23:
         return this.getStat((byte)49);
      case 24:
         return this.getStat((byte)52);
      case 25:
         return 0;
      case 26:
         return 0;
      case 27:
         return 0;
      case 28:
         return 0;
      default:
         return 0;
      case 30:
         return this.tier;
      case 31:
         return 0;
      case 32:
         return this.mask;
      case 34:
         return this.strengthBonus;
      case 35:
         return this.agilityBonus;
      case 36:
         return this.fireArmor;
      case 37:
         return this.waterArmor;
      case 38:
         return this.intellectBonus;
      case 39:
         return this.charmBonus;
      case 40:
         value = 0;
         Item2 equippedItem;
         // Stat 40 is the power of the item in info slot 4, raised by the percent of bonus type
         // 19. Power 30 with 20 percent gives 36; with no info or no item it is 0.
         if ((equippedItem = this.info == null ? null : this.info.getItem((short)4)) != null)
         {
            value = equippedItem.power;
            int equippedPercent = this.getBonusFor(19);
            if (this.info != null)
               equippedPercent += this.info.countValue((byte)19);

            if (equippedPercent != 0)
               value = value * (equippedPercent + 100) / 100;
         }

         if (value < 0)
            value = 0;

         return value;
      case 41:
         if (this.info == null)
            return 0;

         // Stat 41 adds stat 40 to info's count of kind 41, and is 0 when info is missing.
         value = this.info.countKind((byte)41);
         int equippedPower = this.getStat((byte)40);

         return value + equippedPower;
      case 42:
         if (this.kind == 4)
            return this.rage;

         if (this.info == null)
            return 0;

         return this.info.countKind((byte)42);
      case 48:
         if (!this.isSpecial())
            result = this.baseAttackBonus;
         else
         {
            // Stat 48 is 2 × fire armor + charm, so fire armor 10 and charm 6 give 26, before
            // bonus type 41 adds flat points and type 20 adds percent.
            int bonusSum = 2 * this.getStat((byte)8) + this.getStat((byte)7);
            int bonusTotal = bonusSum + this.getBonusFor(41);
            value = this.getBonusFor(20);
            if (this.info != null)
            {
               bonusTotal += this.info.countValue((byte)41);
               value += this.info.countValue((byte)20);
            }

            if (value != 0)
               bonusTotal = bonusTotal * (value + 100) / 100;

            result = bonusTotal + this.baseAttackBonus;
         }

         if (result < 0)
            result = 0;

         return result;
      case 49:
         if (!this.isSpecial())
            result = this.attackBase;
         else
         {
            // The shift binds after the addition, so the sum is doubled: strength 10 and fire
            // armor 5 give (15 + 5) << 1 = 40.
            int attackSum = 15 * this.getStat((byte)4) / 10 + this.getStat((byte)8) << 1;
            int attackTotal = attackSum + this.getBonusFor(54);
            value = this.getBonusFor(25);
            int attackExtra;
            // The percent of bonus type 14 counts only when info has no item in slot 3, the slot
            // getMountBonus reads; with no info at all the unit's own type-14 bonus still counts.
            if ((attackExtra = this.getBonusFor(14)) != 0 && (this.info == null || this.info.getItem((short)3) == null))
               value += attackExtra;

            if (this.info != null)
            {
               attackTotal += this.info.countValue((byte)54);
               value += this.info.countValue((byte)25);
               int infoAttackExtra;
               if ((infoAttackExtra = this.info.countValue((byte)14)) != 0 && this.info.getItem((short)3) == null)
                  value += infoAttackExtra;
            }

            if (value != 0)
               attackTotal = attackTotal * (value + 100) / 100;

            result = attackTotal + this.attackBase;
         }

         if (result < 0)
            result = 0;

         return result;
      case 50:
         if (!this.isSpecial())
            result = this.defenseBase;
         else
         {
            // Mirror of the attack formula with the two stats swapped: fire armor 10 and strength
            // 5 give (15 + 5) << 1 = 40. Bonus type 14 follows the same slot 3 rule.
            int defenseSum = 15 * this.getStat((byte)8) / 10 + this.getStat((byte)4) << 1;
            int defenseTotal = defenseSum + this.getBonusFor(55);
            value = this.getBonusFor(26);
            int defenseExtra;
            if ((defenseExtra = this.getBonusFor(14)) != 0 && (this.info == null || this.info.getItem((short)3) == null))
               value += defenseExtra;

            if (this.info != null)
            {
               defenseTotal += this.info.countValue((byte)55);
               value += this.info.countValue((byte)26);
               int infoDefenseExtra;
               if ((infoDefenseExtra = this.info.countValue((byte)14)) != 0 && this.info.getItem((short)3) == null)
                  value += infoDefenseExtra;
            }

            if (value != 0)
               defenseTotal = defenseTotal * (value + 100) / 100;

            result = defenseTotal + this.defenseBase;
         }

         if (result < 0)
            result = 0;

         return result;
      case 51:
         if (!this.isSpecial())
            result = this.speedBase;
         else
         {
            // Speed is 1.5 × intellect + charm with no doubling, so intellect 10 and charm 4 give
            // 19.
            int speedSum = 15 * this.getStat((byte)6) / 10 + this.getStat((byte)7);
            int speedTotal = speedSum + this.getBonusFor(56);
            value = this.getBonusFor(27);
            if (this.info != null)
            {
               speedTotal += this.info.countValue((byte)56);
               value += this.info.countValue((byte)27);
            }

            if (value != 0)
               speedTotal = speedTotal * (value + 100) / 100;

            result = speedTotal + this.speedBase;
         }

         if (result < 0)
            result = 0;

         return result;
      case 52:
         if (!this.isSpecial())
            result = this.hitRate;
         else
         {
            // Hit is (2 × agility + water armor) × 5, so agility 10 and water armor 4 give 120.
            int hitSum = 2 * this.getStat((byte)5) + this.getStat((byte)9);
            int hitScaled = hitSum * 5;
            int hitTotal = hitScaled + this.getBonusFor(58);
            value = this.getBonusFor(28);
            if (this.info != null)
            {
               hitTotal += this.info.countValue((byte)58);
               value += this.info.countValue((byte)28);
            }

            if (value != 0)
               hitTotal = hitTotal * (value + 100) / 100;

            result = hitTotal + this.hitRate;
         }

         if (result < 0)
            result = 0;

         return result;
      case 53:
         if (!this.isSpecial())
            result = this.dodgeRate;
         else
         {
            // Dodge is (2 × water armor + charm) × 5.
            int dodgeSum = 2 * this.getStat((byte)9) + this.getStat((byte)7);
            int dodgeScaled = dodgeSum * 5;
            int dodgeTotal = dodgeScaled + this.getBonusFor(59);
            value = this.getBonusFor(29);
            if (this.info != null)
            {
               dodgeTotal += this.info.countValue((byte)59);
               value += this.info.countValue((byte)29);
            }

            if (value != 0)
               dodgeTotal = dodgeTotal * (value + 100) / 100;

            result = dodgeTotal + this.dodgeRate;
         }

         if (result < 0)
            result = 0;

         return result;
      case 54:
         if (!this.isSpecial())
            result = this.criticalRate;
         else
         {
            // Critical is 2 × charm + intellect, and it is also the base of stats 58 and 59.
            int criticalSum = 2 * this.getStat((byte)7) + this.getStat((byte)6);
            int criticalTotal = criticalSum + this.getBonusFor(57);
            value = this.getBonusFor(30);
            if (this.info != null)
            {
               criticalTotal += this.info.countValue((byte)57);
               value += this.info.countValue((byte)30);
            }

            if (value != 0)
               criticalTotal = criticalTotal * (value + 100) / 100;

            result = criticalTotal + this.criticalRate;
         }

         if (result < 0)
            result = 0;

         return result;
      case 55:
         if (!this.isSpecial())
            result = this.magicBase;
         else
         {
            // Integer division, so fire armor 10 and water armor 8 give 18 / 3 = 6.
            int magicSum = (this.getStat((byte)8) + this.getStat((byte)9)) / 3;
            int magicTotal = magicSum + this.getBonusFor(53);
            value = this.getBonusFor(22);
            if (this.info != null)
            {
               magicTotal += this.info.countValue((byte)53);
               value += this.info.countValue((byte)22);
            }

            if (value != 0)
               magicTotal = magicTotal * (value + 100) / 100;

            result = magicTotal + this.magicBase;
         }

         if (result < 0)
            result = 0;

         return result;
      case 56:
         if (!this.isSpecial())
            result = this.moraleBase;
         else
         {
            // Morale starts from stat 42, so it depends on rage for kind 4 and on info's count
            // otherwise.
            int moraleSum = this.getStat((byte)42);
            int moraleTotal = moraleSum + this.getBonusFor(52);
            value = this.getBonusFor(21);
            if (this.info != null)
            {
               moraleTotal += this.info.countValue((byte)52);
               value += this.info.countValue((byte)21);
            }

            if (value != 0)
               moraleTotal = moraleTotal * (value + 100) / 100;

            result = moraleTotal + this.moraleBase;
         }

         if (result < 0)
            result = 0;

         return result;
      case 57:
         if (!this.isSpecial())
            result = this.tacticsBase;
         else
         {
            // Tactics has no formula part, only bonus type 46 and the stored tacticsBase.
            int tacticsTotal = 0 + this.getBonusFor(46);
            if (this.info != null)
               tacticsTotal += this.info.countValue((byte)46);

            result = tacticsTotal + this.tacticsBase;
         }

         if (result < 0)
            result = 0;

         return result;
      case 58:
         if (!this.isSpecial())
            result = this.fireResist;
         else
         {
            // Fire resist is critical / 7 and water resist is critical / 8, so critical 50 gives 7
            // and 6.
            int fireBase = this.getStat((byte)54);
            int fireScaled = fireBase / 7;
            int fireTotal = fireScaled + this.getBonusFor(47);
            if (this.info != null)
               fireTotal += this.info.countValue((byte)47);

            result = fireTotal + this.fireResist;
         }

         if (result < 0)
            result = 0;

         return result;
      case 59:
         if (!this.isSpecial())
            result = this.waterResist;
         else
         {
            int waterBase = this.getStat((byte)54);
            int waterScaled = waterBase / 8;
            int waterTotal = waterScaled + this.getBonusFor(48);
            if (this.info != null)
               waterTotal += this.info.countValue((byte)48);

            result = waterTotal + this.waterResist;
         }

         if (result < 0)
            result = 0;

         return result;
      case 72:
         if (!this.isSpecial())
            result = this.iceResist;
         else
         {
            // Ice and lightning resist start at 100 before their flat bonus types 49 and 50 and
            // percent types 23 and 24.
            int iceBase = 0 + 100;
            int iceTotal = iceBase + this.getBonusFor(49);
            value = this.getBonusFor(23);
            if (this.info != null)
            {
               iceTotal += this.info.countValue((byte)49);
               value += this.info.countValue((byte)23);
            }

            if (value != 0)
               iceTotal = iceTotal * (value + 100) / 100;

            result = iceTotal + this.iceResist;
         }

         if (result < 0)
            result = 0;

         return result;
      case 73:
         if (!this.isSpecial())
            result = this.lightningResist;
         else
         {
            int lightningBase = 0 + 100;
            int lightningTotal = lightningBase + this.getBonusFor(50);
            value = this.getBonusFor(24);
            if (this.info != null)
            {
               lightningTotal += this.info.countValue((byte)50);
               value += this.info.countValue((byte)24);
            }

            if (value != 0)
               lightningTotal = lightningTotal * (value + 100) / 100;

            result = lightningTotal + this.lightningResist;
         }

         if (result < 0)
            result = 0;

         return result;
      case 75:
         if (!this.isLocalPlayer())
         {
            // Bravery raised by the percent of bonus type 31: 40 with 10 percent gives 44.
            int braveryExtra = this.scaleByBase(this.bravery, 31);
            return this.bravery + braveryExtra;
         } else
         {
            int braveryInfo = 0;
            if (this.info != null)
               braveryInfo = this.info.countKind((byte)75);

            // For the local player the mount value chooses which percent applies in
            // applyPercentBonus, and info's count of kind 75 is the value scaled. A mount value of
            // 12 uses bonus type 11, so 40 with 25 percent gives 50, and then 10 percent of type
            // 31 adds 5 to make 55.
            int braveryMount = this.getMountBonus();
            int braveryScaled;
            int braveryTotal = (braveryScaled = this.applyPercentBonus(braveryMount, braveryInfo)) + this.scaleByBase(braveryScaled, 31);
            return braveryTotal;
         }
      case 76:
         if (!this.isLocalPlayer())
         {
            int wisdomExtra = this.scaleByBase(this.wisdom, 31);
            return this.wisdom + wisdomExtra;
         } else
         {
            int wisdomInfo = 0;
            if (this.info != null)
               wisdomInfo = this.info.countKind((byte)76);

            int wisdomMount = this.getMountBonus();
            int wisdomScaled;
            int wisdomTotal = (wisdomScaled = this.applyPercentBonus(wisdomMount, wisdomInfo)) + this.scaleByBase(wisdomScaled, 31);
            return wisdomTotal;
         }
      case 77:
         // Kind 4 keeps its weapon category in weaponType; other kinds take it from info.
         if (this.kind == 4)
            return this.weaponType;

         if (this.info == null)
            return 0;

         return this.info.countKind((byte)77);
      case 78:
         return this.rankPoints;
      case 79:
         return this.prestige;
      case 80:
         return this.maxEnergy;
      case 81:
         return this.refValue;
      case 94:
         return this.refKind;
      case 95:
         return this.coins;
      case 96:
         return this.fame;
      case 98:
         return this.hitBonus;
      case 99:
         return this.evadeBonus;
      case 107:
         return this.extra;
      }
   }

   /**
    * Maps the selector to a percent bonus type: 12 to 14 use 11, 15 to 17 use 12, 18 to 20 use 15,
    * 21 uses 13, 22 uses 16, 23 uses 17 and 25 uses 18. Any other selector, such as 0 when there
    * is no mount, leaves the value unscaled.
    */
   private int applyPercentBonus(int type, int value)
   {
      int percent = 0;
      switch (type)
      {
      case 12:
      case 13:
      case 14:
         percent = this.getBonusFor(11);
         if (this.info != null)
            percent += this.info.countValue((byte)11);
         break;
      case 15:
      case 16:
      case 17:
         percent = this.getBonusFor(12);
         if (this.info != null)
            percent += this.info.countValue((byte)12);
         break;
      case 18:
      case 19:
      case 20:
         percent = this.getBonusFor(15);
         if (this.info != null)
            percent += this.info.countValue((byte)15);
         break;
      case 21:
         percent = this.getBonusFor(13);
         if (this.info != null)
            percent += this.info.countValue((byte)13);
         break;
      case 22:
         percent = this.getBonusFor(16);
         if (this.info != null)
            percent += this.info.countValue((byte)16);
         break;
      case 23:
         percent = this.getBonusFor(17);
         if (this.info != null)
            percent += this.info.countValue((byte)17);
         break;
      case 24:
      default:
         break;
      case 25:
         percent = this.getBonusFor(18);
         if (this.info != null)
            percent += this.info.countValue((byte)18);
      }

      // Returns the whole scaled value, unlike percentOf, which returns only the added share.
      if (percent == 0)
         return value;
      else
         return value * (percent + 100) / 100;
   }

   public final byte getWeaponCategory(Ability ability)
   {
      // Without an ability the category comes from the unit: info's count of kind 77 for the local
      // player unless its kind is 4, and weaponType otherwise. A 0 in either place becomes 1.
      if (ability == null || ability == Ability.EMPTY)
      {
         if (this.isLocalPlayer() && this.kind != 4)
            if (this.info == null)
               return 1;
            else
            {
               byte category = 0;
               if ((category = (byte)this.info.countKind((byte)77)) == 0)
                  return 1;
               else
                  return category;
            }
         else if (this.weaponType == 0)
            return 1;
         else
            return this.weaponType;
      } else
      {
         byte trigger;
         // With an ability its trigger class decides, and 0 again becomes 1.
         if ((trigger = ability.classifyTrigger()) == 0)
            return 1;
         else
            return trigger;
      }
   }

   /**
    * Adds a change to a short stat and keeps it in 0..32767: 100 - 150 gives 0 and 32000 + 1000
    * gives 32767.
    */
   private static short clampAdd(int value, int delta)
   {
      int sum;
      if ((sum = value + delta) > 32767)
         return 32767;
      else
         return (sum < 0 ? 0 : (short)sum);
   }

   public final boolean setField(byte code, int amount)
   {
      int value;
      // Returns true for each code it handles and false for any other code, with nothing changed.
      switch (code)
      {
         case 0:
            // Heals or damages within 0 and max hp.
            this.hp = clampAdd(this.hp, amount);
            if (this.hp > this.getStat((byte)2))
               this.hp = (short)this.getStat((byte)2);

            return true;
         case 1:
            this.mp = clampAdd(this.mp, amount);
            if (this.mp >= this.getStat((byte)3))
               this.mp = (short)this.getStat((byte)3);

            if (this.mp < 0)
               this.mp = 0;

            return true;
         case 2:
            // attackValue feeds max hp, so hp is pulled under the new maximum: max 300 at full hp
            // with -50 leaves both at 250.
            this.attackValue = clampAdd(this.attackValue, amount);
            if (this.hp >= this.getStat((byte)2))
               this.hp = (short)this.getStat((byte)2);

            return true;
         case 3:
            this.dodgeValue = clampAdd(this.dodgeValue, amount);
            if (this.mp >= this.getStat((byte)3))
               this.mp = (short)this.getStat((byte)3);

            return true;
         case 4:
            // Primary stats are capped to 0..500, so 490 + 20 gives 500. Strength and agility feed
            // max hp and intellect and charm feed max mp, so the matching current value is
            // re-clamped; fire and water armor feed neither.
            if ((value = this.strengthBonus + amount) > 500)
               value = 500;
            else if (value < 0)
               value = 0;

            this.strengthBonus = (short)value;
            if (this.hp > this.getStat((byte)2))
               this.hp = (short)this.getStat((byte)2);

            return true;
         case 5:
            if ((value = this.agilityBonus + amount) > 500)
               value = 500;
            else if (value < 0)
               value = 0;

            this.agilityBonus = (short)value;
            if (this.hp > this.getStat((byte)2))
               this.hp = (short)this.getStat((byte)2);

            return true;
         case 6:
            if ((value = this.intellectBonus + amount) > 500)
               value = 500;
            else if (value < 0)
               value = 0;

            this.intellectBonus = (short)value;
            if (this.mp > this.getStat((byte)3))
               this.mp = (short)this.getStat((byte)3);

            return true;
         case 7:
            if ((value = this.charmBonus + amount) > 500)
               value = 500;
            else if (value < 0)
               value = 0;

            this.charmBonus = (short)value;
            if (this.mp > this.getStat((byte)3))
               this.mp = (short)this.getStat((byte)3);

            return true;
         case 8:
            if ((value = this.fireArmor + amount) > 500)
               value = 500;
            else if (value < 0)
               value = 0;

            this.fireArmor = (short)value;
            return true;
         case 9:
            if ((value = this.waterArmor + amount) > 500)
               value = 500;
            else if (value < 0)
               value = 0;

            this.waterArmor = (short)value;
            return true;
         case 10:
            // Stat 10 only grows; a zero or negative amount is ignored.
            if (amount > 0)
               this.aux += amount;

            return true;
         case 11:
            // The wrap subtracts maxEnergy once: max 100, energy 90 and +30 give 20.
            this.energy += amount;
            if (this.energy > this.maxEnergy)
               this.energy -= this.maxEnergy;

            return true;
         default:
            return false;
         case 15:
            value = this.fireAffinity + amount;
            // A positive amount that turns the sum negative has overflowed int, so the value
            // saturates at Integer.MAX_VALUE; a plain negative result becomes 0.
            if (amount > 0 && value < 0)
               value = Integer.MAX_VALUE;
            else if (value < 0)
               value = 0;

            this.fireAffinity = value;
            return true;
         case 16:
            value = this.waterAffinity + amount;
            if (amount > 0 && value < 0)
               value = Integer.MAX_VALUE;
            else if (value < 0)
               value = 0;

            this.waterAffinity = value;
            return true;
         case 17:
            value = this.earthAffinity + amount;
            if (amount > 0 && value < 0)
               value = Integer.MAX_VALUE;
            else if (value < 0)
               value = 0;

            this.earthAffinity = value;
            return true;
         case 22:
            this.tactic = amount;
            return true;
         case 23:
            this.attackBase += amount;
            this.defenseBase += amount;
            this.speedBase += amount;
            return true;
         case 24:
            this.hitRate += amount;
            this.dodgeRate += amount;
            this.criticalRate += amount;
            return true;
         case 27:
            // Bit changes keep the old flags first: flags 0101 with amount 0010 become 0111 under
            // 27, and under 28 amount 0100 turns 0101 into 0001.
            this.previousFlags = this.statusFlags;
            this.statusFlags |= amount;
            return true;
         case 28:
            this.previousFlags = this.statusFlags;
            this.statusFlags &= ~amount;
            return true;
         case 29:
            this.energy = amount;
            return true;
         case 30:
            this.tier = (byte)amount;
            return true;
         case 32:
            this.mask = amount;
            return true;
         case 33:
            // Morale is clamped to -100000..100000.
            this.morale += amount;
            if (this.morale > 100000)
            {
               this.morale = 100000;
               return true;
            }

            if (this.morale < -100000)
               this.morale = -100000;

            return true;
         case 48:
            // Flat base changes; getStat adds them after the formula part, and resetTempStats
            // clears them.
            this.baseAttackBonus += amount;
            return true;
         case 49:
            this.attackBase += amount;
            return true;
         case 50:
            this.defenseBase += amount;
            return true;
         case 51:
            this.speedBase += amount;
            return true;
         case 52:
            this.hitRate += amount;
            return true;
         case 53:
            this.dodgeRate += amount;
            return true;
         case 54:
            this.criticalRate += amount;
            return true;
         case 55:
            this.magicBase += amount;
            return true;
         case 56:
            this.moraleBase += amount;
            return true;
         case 57:
            this.tacticsBase += amount;
            return true;
         case 58:
            this.fireResist += amount;
            return true;
         case 59:
            this.waterResist += amount;
            return true;
         case 66:
            // A positive amount multiplies by (100 + amount) / 100 and a zero or negative one
            // divides by (100 - amount) / 100, so +50 then -50 take 100 to 150 and back to 100.
            if (amount > 0)
               this.attackRatio = (short)(this.attackRatio * (amount + 100) / 100);
            else
               this.attackRatio = (short)(100 * this.attackRatio / (100 - amount));

            return true;
         case 67:
            if (amount > 0)
               this.defenseRatio = (short)(this.defenseRatio * (amount + 100) / 100);
            else
               this.defenseRatio = (short)(100 * this.defenseRatio / (100 - amount));

            return true;
         case 72:
            this.iceResist += amount;
            return true;
         case 73:
            this.lightningResist += amount;
            return true;
         case 78:
            this.rankPoints += amount;
            return true;
         case 79:
            this.prestige += amount;
            return true;
         case 80:
            this.maxEnergy = amount;
            return true;
         case 91:
            // Revives a unit that is down with the given percentage of its maximum hp.
            if (this.hp <= 0)
            {
               // 50 percent of a max hp of 300 revives with 150; a unit still above 0 hp is left
               // as it is, and true is returned either way.
               value = this.getStat((byte)2);
               if ((value = amount * value / 100) > 32767)
                  value = 32767;

               if (value > this.getStat((byte)2))
                  value = this.getStat((byte)2);

               if (value < 0)
                  value = 0;

               this.hp = (short)value;
               this.statusFlags = 0;
            }

            return true;
         case 95:
            // Coins stay in 0..10000000; fame below uses the same range.
            this.coins += amount;
            if (this.coins > 10000000)
            {
               this.coins = 10000000;
               return true;
            }

            if (this.coins < 0)
               this.coins = 0;

            return true;
         case 96:
            this.fame += amount;
            if (this.fame > 10000000)
            {
               this.fame = 10000000;
               return true;
            }

            if (this.fame < 0)
               this.fame = 0;

            return true;
         case 98:
            this.hitBonus += amount;
            return true;
         case 99:
            this.evadeBonus += amount;
            return true;
         case 100:
            // Both maximums are read before hp and mp change. An amount of 20 with max hp 300 and
            // max mp 124 restores 60 hp and 24 mp, and a negative amount drains by the same
            // shares.
            int maxHp = this.getStat((byte)2);
            int maxMp = this.getStat((byte)3);
            short hpGain = (short)(amount * maxHp / 100);
            short mpGain = (short)(amount * maxMp / 100);
            this.hp = clampAdd(this.hp, hpGain);
            this.mp = clampAdd(this.mp, mpGain);
            if (this.hp > maxHp)
               this.hp = (short)maxHp;
            else if (this.hp < 0)
               this.hp = 0;

            if (this.mp > maxMp)
            {
               this.mp = (short)maxMp;
               return true;
            }

            if (this.mp < 0)
               this.mp = 0;

            return true;
         case 102:
            // Ammo stays within 0..maxAmmo.
            if ((value = this.ammo + amount) < 0)
               value = 0;

            if (value > this.maxAmmo)
               value = this.maxAmmo;

            this.ammo = (byte)value;
            return true;
         case 103:
            // Adds the same flat amount to hp and mp, each clamped to 0 and its own maximum.
            int hpLimit = this.getStat((byte)2);
            int mpLimit = this.getStat((byte)3);
            this.hp = clampAdd(this.hp, amount);
            this.mp = clampAdd(this.mp, amount);
            if (this.hp > hpLimit)
               this.hp = (short)hpLimit;
            else if (this.hp < 0)
               this.hp = 0;

            if (this.mp > mpLimit)
            {
               this.mp = (short)mpLimit;
               return true;
            }

            if (this.mp < 0)
               this.mp = 0;

            return true;
      }
   }

   public final void resetTempStats()
   {
      // Clears the flat stat parts and morale; hp and mp keep their values. After this, a unit
      // whose isSpecial() is false reads max hp 1 and max mp 0 until the fields are set again.
      this.morale = 0;
      this.attackValue = 0;
      this.dodgeValue = 0;
      this.baseAttackBonus = 0;
      this.attackBase = 0;
      this.defenseBase = 0;
      this.speedBase = 0;
      this.hitRate = 0;
      this.dodgeRate = 0;
      this.criticalRate = 0;
      this.magicBase = 0;
      this.moraleBase = 0;
      this.tacticsBase = 0;
      this.fireResist = 0;
      this.waterResist = 0;
      this.iceResist = 0;
      this.lightningResist = 0;
   }

   /**
    * Pays (pay true) or gives back a cost {stat code, amount} on this unit's stat, as Trade does
    * with setField((byte)15, -2) for one bought feed point and +2 when it is undone.
    */
   public final void applyCost(int[] cost, boolean pay)
   {
      this.setField((byte)cost[0], pay ? -cost[1] : cost[1]);
   }

   public final boolean hasStatusFlag(int flag)
   {
      // True when any bit of flag is set, so a mask of several bits matches on any one of them.
      if ((this.statusFlags & flag) != 0)
         return true;
      else
         return false;
   }

   public final byte[] findAttackTarget(int points)
   {
      // Scans the four owned-ability slots in order and returns at the first category-2 ability
      // that either has an elemental level, which returns {slot, turns, 1, level}, or has maxValue
      // at or below points, which returns {slot, turns, 0, 0}. It returns null when no slot
      // qualifies.
      for (byte slot = 0; slot < 4; ++slot)
      {
         Ability ability;
         if ((ability = this.getItemAt(slot)) != null && ability.category == 2)
         {
            byte elementLevel;
            if ((elementLevel = ability.elementalLevel()) > 0)
               return new byte[] {slot, ability.turns, 1, elementLevel};

            if (ability.maxValue <= points)
               return new byte[] {slot, ability.turns, 0, 0};
         }
      }

      return null;
   }

   public final int getActiveSkillValue()
   {
      for (byte slot = 0; slot < 4; ++slot)
      {
         Ability ability;
         byte elementLevel;
         // Same scan as findAttackTarget but only for elemental abilities, giving the first one's
         // slot1Value, or 0 when there is none.
         if ((ability = this.getItemAt(slot)) != null && ability.category == 2 && (elementLevel = ability.elementalLevel()) > 0)
            return ability.slot1Value;
      }

      return 0;
   }

   public final Ability getItemAt(byte index)
   {
      // Needs DataLoader's item cache loaded and both owned arrays present; the index is checked
      // against ownedIds only.
      if (DataLoader.itemCacheById == null)
         return null;
      else if (this.ownedIds != null && this.ownedLevels != null)
         if (index >= 0 && index < this.ownedIds.length)
         {
            int id = this.ownedIds[index];
            byte itemLevel = this.ownedLevels[index];
            return DataLoader.findCachedItem(id, itemLevel);
         } else
            return null;
      else
         return null;
   }

   public final Ability getEquipAt(byte index)
   {
      // Units other than the local player and network units read their own owned list; network
      // units use the companion pool and the local player the player pool, by index.
      if (!this.isLocalPlayer() && !this.isNetwork())
         return this.getItemAt(index);
      else
      {
         Ability[] pool;
         if (this.isNetwork())
            pool = Unit2.companionAbilities;
         else
            pool = Unit2.playerAbilities;

         if (pool == null)
            return null;
         else
            return index >= 0 && index < pool.length ? pool[index] : null;
      }
   }

   /**
    * Searches the same pool getEquipAt would use, by baseId, and returns the first match's index
    * or -1.
    */
   public final byte indexOfEquip(int id)
   {
      Ability[] pool;
      if (this.isNetwork())
         pool = Unit2.companionAbilities;
      else
         pool = Unit2.playerAbilities;

      if (pool == null)
         return -1;
      else
      {
         for (int i = 0; i < pool.length; ++i)
            if (pool[i] != null && pool[i].baseId == id)
               return (byte)i;

         return -1;
      }
   }

   public final Ability findItemById(int id)
   {
      // Here the companion pool is chosen by isLocalPlayerTwin, while getEquipAt and indexOfEquip
      // choose it by isNetwork.
      boolean localPlayer = this.isLocalPlayer();
      boolean localTwin = this.isLocalPlayerTwin();
      if (!localPlayer && !localTwin)
      {
         if (this.ownedIds != null && this.ownedLevels != null)
         {
            for (int i = 0; i < this.ownedIds.length; ++i)
               if (id == this.ownedIds[i])
               {
                  byte itemLevel = this.ownedLevels[i];
                  return DataLoader.findCachedItem(id, itemLevel);
               }

            return null;
         } else
            return null;
      } else
      {
         Ability[] pool;
         if (localTwin)
            pool = Unit2.companionAbilities;
         else
            pool = Unit2.playerAbilities;

         if (pool == null)
            return null;
         else
         {
            for (int i = 0; i < pool.length; ++i)
               if (pool[i] != null && pool[i].baseId == id)
                  return pool[i];

            return null;
         }
      }
   }

   /**
    * The value of the info item in slot 3, counted only while its count is above 0; 0 otherwise.
    */
   public final int getMountBonus()
   {
      if (this.info == null)
         return 0;
      else
      {
         Item2 mount;
         if ((mount = this.info.getItem((short)3)) == null)
            return 0;
         else if (mount.count <= 0)
            return 0;
         else
            return mount.value;
      }
   }

   /**
    * Returns only the share added by the percent: value 50 at 20 percent gives 10, and a negative
    * percent gives a negative share.
    */
   private int percentOf(int value, int bonusType)
   {
      int percent = this.getBonusFor(bonusType);
      if (this.info != null)
         percent += this.info.countValue((byte)bonusType);

      if (percent == 0)
         return 0;
      else
         return value * percent / 100;
   }

   // Always scales by bonus type 31; the second parameter is not used.
   private int scaleByBase(int value, int bonusType)
   {
      int percent;
      // value 40 with a type-31 bonus of 10 gives 4.
      return (percent = this.getBonusFor(31)) == 0 ? 0 : value * percent / 100;
   }

   private int getBonusFor(int bonusType)
   {
      // Units other than the local player, its twin or a marked unit get no bonuses, so their
      // formulas use only stored fields and info.
      if (!this.isLocalPlayer() && !this.isLocalPlayerTwin() && !this.isMarked())
         return 0;
      else
      {
         int total = 0;
         if (this.buffTypeA == bonusType)
            total += this.buffValueA;

         if (this.buffTypeB == bonusType)
            total += this.buffValueB;

         // The twin check comes first, so a unit that is both twin and marked reads the companion
         // pool.
         Ability[] pool = Unit2.playerAbilities;
         if (this.isLocalPlayerTwin())
            pool = Unit2.companionAbilities;
         else if (this.isMarked())
            pool = DataLoader.slotArray;

         if (pool == null)
            return total;
         else
         {
            for (int i = 0; i < pool.length; ++i)
            {
               Ability ability;
               if ((ability = pool[i]) != null && ability.category == 1)
               {
                  // Each category-1 ability can add through both of its slots. With buffTypeA 7
                  // worth 20 and one ability whose slot1Kind is 7 worth 15, bonus type 7 totals
                  // 35.
                  if (ability.slot1Kind == bonusType)
                     total += ability.slot1Value;

                  if (ability.slot2Kind == bonusType)
                     total += ability.slot2Value;
               }
            }

            return total;
         }
      }
   }

   /**
    * True for a member of a guild: hitBonus holds the guild id (readItem2 order), 0 without one.
    */
   public final boolean inGuild()
   {
      return this.hitBonus > 0;
   }

   /**
    * True when this unit belongs to the group (guild) with that id, as hitBonus holds it.
    */
   public final boolean isAllied(int groupId)
   {
      return this.hitBonus > 0 && this.hitBonus == groupId;
   }

   /** Soldier records of the hire lists (HireScreen/HireListPanel): the template sent with
    * xbuysoldier, the hired soldier's id sent with xrecyclesoldier and its self-introduction (""
    * or null = none). */
   public int templateId;
   public int soldierId;
   public String introduction;
   /** Id of the player's home (marriage house), sent with the r=83 request of the home. */
   public int homeId;
   /** Column of the display-mode rows of settings menu 116 (GameUtils.modeOptions). */
   public byte displayMode;

   /**
    * Detail text of a soldier: name and level, then its main stats (2 to 9, by their names), and
    * with extended also its owned skills by title.
    */
   public final String buildDetails(boolean extended)
   {
      // Name, then level followed by text 242, then one line per stat 2 to 9, each computed with
      // getStat, so bonuses are included.
      StringBuffer sb = new StringBuffer().append(this.name).append(" ").append(this.level).append(GameUtils.text(242));
      for (byte stat = 2; stat <= 9; ++stat)
         sb.append("\n").append(GameUtils.localizedAt(stat)).append(":").append(this.getStat(stat));
      if (extended && this.ownedIds != null)
      {
         for (int i = 0; i < this.ownedIds.length; ++i)
         {
            // Owned skills the cache cannot resolve give null and are left out.
            Ability skill = this.getItemAt((byte) i);
            if (skill != null)
               sb.append("\n").append(skill.title);
         }
      }
      return sb.toString();
   }

   public final boolean canAct()
   {

      // Acting needs hp above 0 and status bit 1 clear.
      if (this.getStat((byte)0) <= 0)
         return false;

      if (this.hasStatusFlag(1))
         return false;
      else
         return true;
   }

   public final void copyFrom(Unit other)
   {
      // A null source changes nothing.
      if (other == null)
      {
         return;
      } else
      {
         this.strengthBonus = other.strengthBonus;
         this.agilityBonus = other.agilityBonus;
         this.waterArmor = other.waterArmor;
         this.fireArmor = other.fireArmor;
         this.charmBonus = other.charmBonus;
         this.intellectBonus = other.intellectBonus;
         this.hp = other.hp;
         this.mp = other.mp;
         this.rankPoints = other.rankPoints;
         this.prestige = other.prestige;
         this.aux = other.aux;
         this.energy = other.energy;
         this.maxEnergy = other.maxEnergy;
         this.fireAffinity = other.fireAffinity;
         this.waterAffinity = other.waterAffinity;
         this.earthAffinity = other.earthAffinity;
         // Item codes are copied into this unit's existing four-slot array rather than sharing the
         // source's array.
         if (other.items != null)
            for (int i = 0; i < 4; ++i)
               this.items[i] = other.items[i];

         this.refKind = other.refKind;
         this.coins = other.coins;
         this.fame = other.fame;
         this.hitBonus = other.hitBonus;
         this.evadeBonus = other.evadeBonus;
         this.buffTypeA = other.buffTypeA;
         this.buffValueA = other.buffValueA;
         this.extraBits = other.extraBits;
         this.buffTypeB = other.buffTypeB;
         this.buffValueB = other.buffValueB;
         this.extraBits2 = other.extraBits2;
         this.posX = other.posX;
         this.posY = other.posY;
         this.attrA = other.attrA;
         this.attrB = other.attrB;
         this.attrC = other.attrC;
         this.attrD = other.attrD;
         this.attrE = other.attrE;
         this.attrF = other.attrF;
         this.counterBonus = other.counterBonus;
         this.doubleStrikeBonus = other.doubleStrikeBonus;
         this.pierceBonus = other.pierceBonus;
         this.ambushBonus = other.ambushBonus;
         this.resistBonus = other.resistBonus;
         this.magicBonus = other.magicBonus;
         this.blockBonus = other.blockBonus;
         this.ammo = other.ammo;
         this.maxAmmo = other.maxAmmo;
         this.rankLimit = other.rankLimit;
         // The stored flat parts and the bonuses behind max hp and max mp are not copied, so hp
         // and mp are clamped to this unit's own maximums.
         if (this.hp > this.getStat((byte)2))
            this.hp = (short)this.getStat((byte)2);

         if (this.mp > this.getStat((byte)3))
            this.mp = (short)this.getStat((byte)3);

         if (this.info != null)
         {
            this.info.setRows(this.posX);
            this.info.setWeight(this.posY);
         }
      }
   }

   /**
    * True for a pet of the local player: its owner id (refId) is the local player's id.
    */
   public final boolean hasRangedBonus()
   {
      // False when no local player is loaded.
      return DataLoader.localPlayer != null && this.refId == DataLoader.localPlayer.id;
   }

   public final boolean hasSpriteId()
   {
      return this.spriteId > 0;
   }

   /**
    * Number of filled ability slots: the non-zero entries of items.
    */
   public final int getSlotCount()
   {
      int n = 0;
      for (int i = 0; this.items != null && i < this.items.length; ++i)
         if (this.items[i] != 0)
            ++n;

      return n;
   }

   /** A battle copy (linkedId) whose hp and mp go back to the unit it stands for after a turn. */
   public final boolean hasPendingEvent()
   {
      return linkedId > 0;
   }

   public final boolean isDead()
   {
      if (this.hp <= 0)
         return true;
      else
         return false;
   }

   public final boolean hasMoveFlag(int flag)
   {
      if ((this.statusBits2 & flag) != 0)
         return true;
      else
         return false;
   }

   public final boolean hasSpecialBuff()
   {
      // Buff types 1 to 6 are the flat bonus types of the six primary stats in getStat.
      for (int type = 1; type <= 6; ++type)
         if (this.buffTypeA == type || this.buffTypeB == type)
            return true;

      return false;
   }

   public final boolean canAttack()
   {
      // Needs hp and ammo above 0, rankLimit at most 70 + 10 × level, and aux no higher than the
      // local player's aux. DataLoader.localPlayer must be set before this is called.
      if (this.hp <= 0)
         return false;
      else if (this.ammo <= 0)
         return false;
      else if (this.rankLimit > scaleByLevel(this.level))
         return false;
      else if (this.aux > DataLoader.localPlayer.aux)
         return false;
      else
         return true;
   }

   public final int getMoveCost()
   {
      // A fixed 25 unless isNetwork() is true, in which case it is level + 9: level 5 gives 14.
      if (!this.isNetwork())
         return 25;
      else
         return 8 + this.level + 1;
   }

   // Point balances outside the three currencies (GameCanvas): credit and bonus points buy in
   // the shops of NPC type 11, farm points in the farm shop. No reader fills them yet.
   public int creditPoints;
   public int bonusPoints;
   public int farmPoints;
}
