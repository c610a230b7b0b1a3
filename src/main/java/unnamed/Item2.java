/*
 * Holds one item's template data (requirements, effect slots, ranges, bonuses) together with
 * per-instance state (count, durability, flags, expiry, pending action, market order), and turns
 * it into display text and rule checks. create builds a bare record, and copyFrom fills the
 * template part from another record while leaving count, durability, flags and expiry untouched.
 * describe and compare build multi-line tooltip text from GameUtils texts and
 * Ability.formatEffect, and colour values through StyledText. compare puts the other item on the
 * left and this one on the right. The type field decides the category that usability, selling and
 * upgrade cost depend on. checkStats tests a Unit's level and stats against the requirement
 * fields, and every timed check reads the system clock when it is called.
 */
package unnamed;

public class Item2 {
  /**
   * These fields down to expiresAt belong to the owned instance. copyFrom does not copy code,
   * count, tier, flags or expiresAt, so they keep their values when template data is refreshed.
   */
  public short code = 0;

  public short count = 0;

  /**
   * packedId packs these three fields into one int for key items. When hasFlagA holds, describe
   * shows groupId out of 20, and classId picks the effect that is formatted with bonusValue.
   */
  public byte groupId = 0;
  public byte classId = 0;
  public int itemId = 0;

  /**
   * describe adds a link line only when linkId is above 0, shown as linkName followed by linkLevel
   * and text 242 in brackets.
   */
  public short linkId = 0;
  public byte linkLevel = 0;
  public String linkName = "";

  /**
   * isBasic accepts tier values 0 through 19 inclusive.
   */
  public short tier = 0;
  /**
   * Bit 2 is the lock bit, written by setLocked and read by isLocked. Bit 4 is written by setBound
   * and read by hasFlagB2, which turns the pair effect green in describe.
   */
  public byte flags = 0;
  /**
   * Millisecond timestamp compared with System.currentTimeMillis. isExpired treats 0 or below as
   * no expiry, which covers the -1 default. For key items describe counts whole days since this
   * moment.
   */
  public long expiresAt = -1L;
  /** When the item's detail was last shown (GameCanvas reply 81 sets it for a timed item). */
  public long viewTime = 0L;
  /**
   * Trailing bytes of the item record (DataLoader.readItem): flagD after stateCode (kinds 1-3),
   * tailH after pairValue (kind 2), extraF (kinds 3 and 4) and extraE after count (kind 4).
   */
  public byte flagD = 0;
  public short tailH = 0;
  public byte extraE = 0;
  public byte extraF = 0;

  /**
   * Item template id. describe stops early for 10000, ids 40000 to 40199 count as placeholders,
   * and isSellable refuses a few fixed id ranges.
   */
  public int id = 0;
  /**
   * create replaces this default with "F" followed by the id, so item 123 gets "F123".
   */
  public String displayName = "--";
  public short power = 0;
  public byte quality;
  public byte extra = 0;
  public String note = "--";
  /**
   * getCategory maps type to a category. 27 marks a key item and 28 to 31 can be consumable. For
   * 11, getStat reports bonusB as stat 40 instead of stat 41.
   */
  public byte type = 0;

  /**
   * Index into the period and state label arrays; out-of-range values show as the bare number. It
   * is also a multiplier in upgradeCost, isReady wants 2 or more, and for key items
   * Unit.scaleByLevel turns it into a day limit.
   */
  public byte period = 0;

  /**
   * These requirement fields are checked by checkStats against unit.getStat codes 4, 5, 9, 8, 7
   * and 6, in the order strength, agility, intellect, charm, affinityA, affinityB.
   */
  public byte reqLevel = 0;
  public short reqStrength = 0;
  public short reqAgility = 0;
  public short reqIntellect = 0;

  public short reqCharm = 0;
  public short reqAffinityA = 0;
  public short reqAffinityB = 0;

  /**
   * Bit 2 is read by hasFlagA, bit 4 by hasFlagB and bit 8 by hasFlagC. Bit 8 makes the item
   * timed: it is then never consumable, and describe shows its remaining time.
   */
  public byte flagBits = 0;

  public int value = 0;

  public byte subType = 0;

  /**
   * Four effect slots, each a kind and a value formatted by Ability.formatEffect; a kind of 0 or
   * below means empty. slotKind 100 shortens describe, 95 in either of the first two slots blocks
   * selling, and slotKind 83 allows it.
   */
  public byte slotKind = 0;
  public short slotValue = 0;

  public byte slotKind2 = 0;

  public short slotValue2 = 0;

  public byte slot3Kind = 0;
  public short slot3Value = 0;

  public byte slot4Kind = 0;
  public short slot4Value = 0;

  /**
   * getStat reports this as stat 77. With durability spent, stat 77 reads as 1 whatever this
   * holds.
   */
  public byte maxUses = 1;

  /**
   * getStat reports these as stats 75 and 76. describe shows the range only when both are
   * positive.
   */
  public short rangeMin = 0;
  public short rangeMax = 0;

  /**
   * getStat reports bonusA as stats 42 and 56, and bonusB as stat 40 or 41 depending on whether
   * type is 11.
   */
  public byte bonusA = 0;
  public short bonusB = 0;

  private byte hiddenFlags;

  public byte maxCount = 100;
  private byte hiddenFlags2 = 0;

  public byte weight = 0;

  /**
   * For type 29 and above, describe names this code through Ability.formatStatName.
   */
  public byte stateCode = 0;
  /**
   * isValuable reads only timeA and timeB.
   */
  public int timeA;
  public int timeB;
  public int timeC;

  /**
   * setPending fills this group and clearPending zeroes it. pendingValue holds the stack count
   * only for consumables.
   */
  public boolean pending = false;
  public short pendingValue = 0;
  public int pendingA = 0;
  public int pendingB = 0;
  public int pendingC = 0;

  public int spare = 0;

  /**
   * Third effect line: pairLevel above 0 shows it, pairKind and pairValue form the formatted
   * effect.
   */
  public short pairLevel = 0;
  public byte pairKind;
  public int pairValue;

  // Current durability of an equipped item; count is the stack size, maxCount the durability cap.
  public byte durability = 0;
  // Value of the bonus attribute named by classId, counted by Inventory.countValue.
  public short bonusValue = 0;
  public byte category = 0;
  // Refinement grade of an instance; 7 or more lights the glow bit of the packed look.
  public byte grade = 0;
  public byte extraType = 0;
  public short extraValue = 0;
  public int tag = 0;
  // Id of the unit the instance belongs to, matched by Inventory.setEnabled.
  public int ownerId = 0;
  // Sprite and colour variant drawn for the item on a unit; the look item (slot 15) carries a
  // whole packed look word in lookHigh and lookLow instead.
  public short spriteId = 0;
  public byte variant = 0;
  public short lookHigh = 0;
  public short lookLow = 0;
  public short iconIndex = 0;
  // Shop stock and the sell price in the three currencies.
  public int stock = 0;
  public int sellGold = 0;
  public int sellSilver = 0;
  public int sellCopper = 0;
  // A market order on this item, and the local copy that mirrors it.
  public int orderId = 0;
  public int orderDate = 0;
  public boolean owned = false;
  public String ownerName = "";
  public int storedA = 0;
  public int storedOrderId = 0;
  public int storedOrderDate = 0;
  /**
   * Set from the status of a GameState.parseUpdate reply on the bag item an opcode-14 kind-9
   * command names (the item the command hands over); nothing reads it yet.
   */
  public int expiry = 0;

  /**
   * Returns a record whose template fields stay at their defaults; only id and the generated name
   * are set.
   */
  public static Item2 create(int id) {
    Item2 item = new Item2();
    item.id = id;
    item.displayName = new StringBuffer().append("F").append(id).toString();

    return item;
  }

  /**
   * A null source is ignored. Only template fields are copied, plus the group, class, item and
   * link fields at the end, so instance state such as durability, count, flags, expiresAt and
   * bonusValue survives.
   */
  public final void copyFrom(Item2 other) {
    if (other == null) {
      return;
    }

    id = other.id;
    displayName = other.displayName;
    power = other.power;
    quality = other.quality;
    extra = other.extra;
    note = other.note;
    type = other.type;
    period = other.period;
    reqLevel = other.reqLevel;
    reqStrength = other.reqStrength;
    reqAgility = other.reqAgility;
    reqIntellect = other.reqIntellect;
    reqCharm = other.reqCharm;
    reqAffinityA = other.reqAffinityA;
    reqAffinityB = other.reqAffinityB;
    flagBits = other.flagBits;
    value = other.value;
    subType = other.subType;
    slotKind = other.slotKind;
    slotValue = other.slotValue;
    slotKind2 = other.slotKind2;
    slotValue2 = other.slotValue2;
    slot3Kind = other.slot3Kind;
    slot3Value = other.slot3Value;
    slot4Kind = other.slot4Kind;
    slot4Value = other.slot4Value;
    maxUses = other.maxUses;
    rangeMin = other.rangeMin;
    rangeMax = other.rangeMax;
    bonusB = other.bonusB;
    bonusA = other.bonusA;
    hiddenFlags = other.hiddenFlags;
    maxCount = other.maxCount;
    hiddenFlags2 = other.hiddenFlags2;
    pairLevel = other.pairLevel;
    pairKind = other.pairKind;
    pairValue = other.pairValue;
    weight = other.weight;
    stateCode = other.stateCode;
    timeA = other.timeA;
    timeB = other.timeB;
    timeC = other.timeC;
    value = other.value;

    // These instance-identifying fields are copied too, so a refreshed record takes the source's
    // packed id and link.
    groupId = other.groupId;
    classId = other.classId;
    itemId = other.itemId;
    linkId = other.linkId;
    linkLevel = other.linkLevel;
    linkName = other.linkName;
  }

  /**
   * True for types 28 to 31 unless flagBits bit 8 marks the item as timed. A timed type 30 item is
   * therefore not consumable, and setPending records a count of 1 for it.
   */
  public final boolean isConsumable() {
    if (hasFlagC()) {
      return false;
    }

    if (type < 28 || type > 31) {
      return false;
    }

    return true;
  }

  /**
   * getCategory yields 1 or 2 for any type outside 27 to 31, so types 0 to 26 and 32 upward are
   * usable. Type 26 falls through to category 2 and counts.
   */
  public final boolean isUsable() {
    byte category;

    category = getCategory();

    if (category != 1 && category != 2) {
      return false;
    }

    return true;
  }

  /** Items whose hidden flags are set are left out of the item pickers. */
  public final boolean isHidden() {
    return hiddenFlags != 0;
  }

  /** An item without a durability cap (maxCount 0 or below) has no use limit to show. */
  public final boolean isUnlimited() {
    return maxCount <= 0;
  }

  /**
   * Key items take their own branch in describe and packedId, and checkStats only checks their
   * level when called from canEquip.
   */
  public final boolean isKeyItem() {
    if (type != 27) {
      return false;
    }

    return true;
  }

  public final boolean isBasic() {
    if (tier < 0 || tier > 19) {
      return false;
    }

    return true;
  }

  /**
   * The range is half-open: 40000 qualifies, 40200 does not.
   */
  public final boolean isPlaceholder() {
    if (id < 40000 || id >= 40200) {
      return false;
    }

    return true;
  }

  /**
   * Spent durability (0 or below) switches off every stat except 77, which then reads 1.
   */
  public final int getStat(byte stat) {
    if (durability <= 0) {
      if (stat == 77) {
        return 1;
      }

      return 0;
    }

    // The bonusB split: a type 11 item with bonusB 15 gives stat 40 = 15 and stat 41 = 0, while
    // any other type gives stat 40 = 0 and stat 41 = 15.
    switch (stat) {
      case 76:
        return rangeMax;
      case 40:
        if (type == 11) {
          return bonusB;
        }

        return 0;
      case 41:
        if (type == 11) {
          return 0;
        }

        return bonusB;
      case 42:
      case 56:
        return bonusA;
      case 75:
        return rangeMin;
      case 77:
        return maxUses;
      default:
        return 0;
    }
  }

  /**
   * Builds the item's tooltip. Key items get a layout with level colouring, day limit and a full
   * requirement table. Other items list state, flags, timing, effects and requirements, each line
   * skipped when its value is empty or zero. Each path but the early returns trims trailing
   * whitespace.
   */
  public final String describe() {
    String keyMark;
    StringBuffer sb;
    String status;
    String timeText;

    // The level tag is green when DataLoader.localPlayer meets reqLevel and red otherwise. For
    // example, level 20 against reqLevel 25 shows red.
    if (this.isKeyItem()) {
      int color;

      sb = new StringBuffer();
      sb.append(this.displayName);

      // green when the local player meets the level requirement, red otherwise
      color = 65280;
      if (DataLoader.localPlayer.level < this.reqLevel) {
        color = 16711680;
      }

      keyMark = StyledText.makeColored(new StringBuffer().append("（").append(this.reqLevel).append(GameUtils.text(242)).append("）").toString(), color);

      sb.append(keyMark);
      sb.append("\n");

      // Spent durability adds a red line stating durability is 0 before the rest of the details.
      if (this.durability == 0) {
        status = new StringBuffer().append(GameUtils.text(789)).append("为").append(0).toString();
        sb.append(StyledText.makeColored(new StringBuffer().append("（").append(status).append("）").toString(), 16711680));
        sb.append("\n");
      }

      // whole days elapsed since the stored timestamp
      int expiredBy = (int) ((System.currentTimeMillis() - this.expiresAt) / 86400000L);

      // Compared with whole days since expiresAt. With 5 days elapsed and a limit of 5, the red
      // text 1219 line appears, because reaching the limit counts.
      short custom = Unit.scaleByLevel(this.period);

      if (expiredBy >= custom) {
        sb.append(StyledText.makeColored(new StringBuffer().append("（").append(GameUtils.text(1219)).append("）").toString(), 16711680));
        sb.append("\n");
      }

      // This status line uses periodLabel (texts 478, 806, 480, 807), not the stateLabel set used
      // for ordinary items.
      sb.append(GameUtils.text(464));
      sb.append("：");
      sb.append(new StringBuffer().append(periodLabel(this.period)).append(GameUtils.text(782)).toString());

      sb.append("\n");

      // Item 10000 stops after the status line, so the string is returned untrimmed and keeps its
      // trailing newline.
      if (this.id == 10000) {
        sb.append(new StringBuffer().append("(").append(GameUtils.text(449)).append(")").toString());
        return sb.toString();
      }

      // A note of "0" is treated like an empty note and not shown.
      if (this.note.length() > 0 && !"0".equals(this.note)) {
        sb.append(this.note);
        sb.append("\n");
      }

      // Elapsed days over the day limit, then current durability over maxCount, e.g. "3/7" and
      // "40/100".
      sb.append(new StringBuffer().append(GameUtils.text(787)).append("：").append(expiredBy).append("/").append(custom).toString());
      sb.append("\n");

      sb.append(new StringBuffer().append(GameUtils.text(789)).append("：").append(this.durability).append("/").append(this.maxCount).toString());
      sb.append("\n");

      // All six requirement values are printed here even when zero, two per line, labelled with
      // the same localizedAt codes checkStats uses.
      sb.append(new StringBuffer().append(GameUtils.localizedAt(4)).append(":").append(this.reqStrength).toString());
      sb.append(" ");
      sb.append(new StringBuffer().append(GameUtils.localizedAt(5)).append(":").append(this.reqAgility).toString());
      sb.append("\n");

      sb.append(new StringBuffer().append(GameUtils.localizedAt(9)).append(":").append(this.reqIntellect).toString());
      sb.append(" ");
      sb.append(new StringBuffer().append(GameUtils.localizedAt(8)).append(":").append(this.reqCharm).toString());
      sb.append("\n");

      sb.append(new StringBuffer().append(GameUtils.localizedAt(7)).append(":").append(this.reqAffinityA).toString());
      sb.append(" ");
      sb.append(new StringBuffer().append(GameUtils.localizedAt(6)).append(":").append(this.reqAffinityB).toString());
      sb.append("\n");

      // The range line needs both ends positive; a 0-10 range is not shown.
      if (this.rangeMin > 0 && this.rangeMax > 0) {
        sb.append(GameUtils.text(805));
        sb.append(GameUtils.text(465));
        sb.append("：");
        sb.append(new StringBuffer().append(this.rangeMin).append("-").append(this.rangeMax).toString());
        sb.append("\n");
      }

      return sb.toString().trim();
    }

    // Ordinary item path. The header line gets a marker for spent durability on usable items and
    // another for timed items that have run out.
    sb = new StringBuffer();
    sb.append(this.displayName);

    if (isUsable() && this.durability == 0) {
      sb.append(new StringBuffer().append("（").append(GameUtils.text(447)).append("）").toString());
    }

    if (hasFlagC() && isExpired()) {
      sb.append(new StringBuffer().append("（").append(GameUtils.text(448)).append("）").toString());
    }

    sb.append("\n");

    // State label through stateLabel (texts 478 to 481), unlike the key item path.
    sb.append(new StringBuffer().append(GameUtils.text(460)).append("：").append(this.stateLabel(this.period)).toString());
    sb.append("\n");

    if (id == 10000) {
      sb.append(new StringBuffer().append("(").append(GameUtils.text(449)).append(")").toString());
      return sb.toString();
    }

    if (note.length() > 0 && !"0".equals(note)) {
      sb.append(note);
      sb.append("\n");
    }

    // The flag lines come in a fixed order: flagB text 452, then the lock text 451, then the flagA
    // group counter.
    if (hasFlagB()) {
      sb.append(new StringBuffer().append("(").append(GameUtils.text(452)).append(")").toString());
      sb.append("\n");
    }

    if (isLocked()) {
      sb.append(new StringBuffer().append("(").append(GameUtils.text(451)).append(")").toString());
      sb.append("\n");
    }

    if (hasFlagA()) {
      sb.append(GameUtils.text(453));
      sb.append("：");
      sb.append(new StringBuffer().append(groupId).append("/").append(20).toString());
      sb.append("\n");

      // With groupId 0 only the counter "0/20" appears; the bonus line needs at least one point.
      if (groupId > 0) {
        sb.append(GameUtils.text(455));
        sb.append("：");
        sb.append(Ability.formatEffect(classId, bonusValue));
        sb.append("\n");
      }
    }

    // Integer seconds left, truncated. 90500 ms left gives 90, and any amount under one second
    // gives 0, which shows text 450.
    if (hasFlagC()) {
      int secondsLeft = (int) ((this.expiresAt - System.currentTimeMillis()) / 1000L);
      timeText = GameUtils.formatDuration(secondsLeft);

      if (secondsLeft <= 0) {
        timeText = GameUtils.text(450);
      } else if (timeText == null || timeText.length() == 0) {
        timeText = GameUtils.text(463);
      }

      sb.append(new StringBuffer().append(GameUtils.text(462)).append("：").append(timeText).toString());
      sb.append("\n");
    }

    // Slot kind 100 shows only the requirement block after this point and returns without
    // trimming.
    if (slotKind == 100) {
      appendStats(sb);
      return sb.toString();
    }

    // timeText is reused as scratch for each later line. statusText returns null when type is
    // outside GameUtils.unitIds, and the line is then left out.
    timeText = statusText(type);

    if (timeText != null) {
      sb.append(GameUtils.text(464));
      sb.append("：");
      sb.append(timeText);
      sb.append("\n");
    }

    if (rangeMin > 0 && rangeMax > 0) {
      sb.append(new StringBuffer().append(GameUtils.text(465)).append("：").append(rangeMin).append("-").append(rangeMax).toString());
      sb.append("\n");
    }

    if (bonusA != 0) {
      sb.append(new StringBuffer().append(GameUtils.text(466)).append("：").append(bonusA).toString());
      sb.append("\n");
    }

    if (bonusB != 0) {
      sb.append(new StringBuffer().append(GameUtils.text(467)).append("：").append(bonusB).toString());
      sb.append("\n");
    }

    // The assignment inside the condition formats the effect once. A slot whose formatted text is
    // empty is skipped even though its kind is positive.
    if (slotKind > 0 && (timeText = Ability.formatEffect(slotKind, slotValue)).length() != 0) {
      sb.append(GameUtils.text(461));
      sb.append("：");
      sb.append(timeText);
      sb.append("\n");
    }

    if (slotKind2 > 0 && (timeText = Ability.formatEffect(slotKind2, slotValue2)).length() != 0) {
      sb.append(GameUtils.text(461));
      sb.append("：");
      sb.append(timeText);
      sb.append("\n");
    }

    // Slots 3 and 4 are coloured 11576954 unless the item is locked, in which case they are plain.
    if (slot3Kind > 0 && (timeText = Ability.formatEffect(slot3Kind, slot3Value)).length() != 0) {
      sb.append(GameUtils.text(456));
      sb.append("：");
      if (!isLocked()) {
        sb.append(StyledText.makeColored(timeText, 11576954));
      } else {
        sb.append(timeText);
      }
      sb.append("\n");
    }

    if (slot4Kind > 0 && (timeText = Ability.formatEffect(slot4Kind, slot4Value)).length() != 0) {
      sb.append(GameUtils.text(456));
      sb.append("：");

      if (!isLocked()) {
        sb.append(StyledText.makeColored(timeText, 11576954));
      } else {
        sb.append(timeText);
      }
      sb.append("\n");
    }

    if (pairLevel > 0) {
      sb.append(GameUtils.text(901));
      sb.append("：");

      // A pair line always appears once pairLevel is positive. It reads " -- " without a kind, and
      // is left blank when the kind formats to empty text.
      if (pairKind <= 0) {
        sb.append(" -- ");
      } else if ((timeText = Ability.formatEffect(pairKind, pairValue)).length() != 0) {
        if (hasFlagB2()) {
          sb.append(StyledText.makeColored(timeText, 65280)); // green
        } else {
          sb.append(StyledText.makeColored(timeText, 11576954));
        }
      }

      sb.append("\n");
    }

    if (linkId > 0) {
      sb.append(GameUtils.text(902));
      sb.append("：");
      sb.append(new StringBuffer().append(linkName).append("(").append(linkLevel).append(GameUtils.text(242)).append(")").toString());
      sb.append("\n");
    }

    if (weight > 0) {
      sb.append(GameUtils.text(468));
      sb.append("：");
      sb.append(weight);
      sb.append("\n");
    }

    // Types 29 and above name their stateCode through Ability.formatStatName.
    if (type >= 29) {
      sb.append(GameUtils.text(470));
      sb.append("：");
      sb.append(Ability.formatStatName(stateCode));
      sb.append("\n");
    }

    // The requirement block comes before the durability line, which only usable items get.
    appendStats(sb);

    if (isUsable()) {
      sb.append(GameUtils.text(473));
      sb.append("：");
      sb.append(this.durability);
      sb.append("/");
      sb.append(maxCount);
      sb.append("\n");
    }

    return sb.toString().trim();
  }

  /**
   * Writes one line listing every positive requirement, or nothing at all when none is positive.
   */
  private void appendStats(StringBuffer sb) {
    if (reqLevel > 0
        || reqStrength > 0
        || reqAgility > 0
        || reqIntellect > 0
        || reqCharm > 0
        || reqAffinityB > 0
        || reqAffinityA > 0) {
      sb.append(GameUtils.text(471));
      sb.append("：");

      // firstStat keeps commas between entries only. reqLevel 10 and reqAgility 5 give "10" plus
      // text 242, a comma, then "5" plus localizedAt(5).
      boolean firstStat = true;

      if (reqLevel > 0) {
        firstStat = false;
        sb.append(new StringBuffer().append(reqLevel).append(GameUtils.text(242)).toString());
      }

      if (reqStrength > 0) {
        if (!firstStat) {
          sb.append(",");
        }
        firstStat = false;
        sb.append(new StringBuffer().append(reqStrength).append(GameUtils.localizedAt(4)).toString());
      }

      if (reqAgility > 0) {
        if (!firstStat) {
          sb.append(",");
        }
        firstStat = false;
        sb.append(new StringBuffer().append(reqAgility).append(GameUtils.localizedAt(5)).toString());
      }

      if (reqIntellect > 0) {
        if (!firstStat) {
          sb.append(",");
        }
        firstStat = false;
        sb.append(new StringBuffer().append(reqIntellect).append(GameUtils.localizedAt(9)).toString());
      }

      if (reqCharm > 0) {
        if (!firstStat) {
          sb.append(",");
        }
        firstStat = false;
        sb.append(new StringBuffer().append(reqCharm).append(GameUtils.localizedAt(8)).toString());
      }

      if (reqAffinityA > 0) {
        if (!firstStat) {
          sb.append(",");
        }
        firstStat = false;
        sb.append(new StringBuffer().append(reqAffinityA).append(GameUtils.localizedAt(7)).toString());
      }

      // As the last entry it does not need to clear firstStat.
      if (reqAffinityB > 0) {
        if (!firstStat) {
          sb.append(",");
        }
        sb.append(new StringBuffer().append(reqAffinityB).append(GameUtils.localizedAt(6)).toString());
      }

      sb.append("\n");
    }
  }

  /**
   * Maps a type to its label through GameUtils.unitIds, or null for an index outside that array.
   */
  private static String statusText(int index) {
    if (index >= 0 && index < GameUtils.unitIds.length) {
      return GameUtils.text(GameUtils.unitIds[index]);
    }

    return null;
  }

  /**
   * Builds the four labels on each call; any period outside 0 to 3 is returned as its digits, e.g.
   * 7 gives "7".
   */
  public static String periodLabel(int period) {
    final String[] labels;

    labels =
        new String[] {
          GameUtils.text(478),
          GameUtils.text(806),
          GameUtils.text(480),
          GameUtils.text(807)
        };

    if (period < 0 || period >= labels.length) {
      return new StringBuffer().append("").append(period).toString();
    }

    return labels[period];
  }

  /**
   * Same lookup as periodLabel, but entries 1 and 3 use texts 479 and 481.
   */
  private static String stateLabel(int state) {
    final String[] labels =
        new String[] {
          GameUtils.text(478), GameUtils.text(479), GameUtils.text(480), GameUtils.text(481)
        };

    if (state < 0 || state >= labels.length) {
      return new StringBuffer().append("").append(state).toString();
    }
    return labels[state];
  }

  /**
   * Marks the item with an action waiting on a reply. Consumables record the given count; every
   * other item records 1 regardless of count.
   */
  public final void setPending(int pendingKind, int pendingValue, int mode, short count) {
    this.pending = true;
    this.pendingA = pendingKind;
    this.pendingB = pendingValue;
    this.pendingC = mode;

    if (isConsumable()) {
      this.pendingValue = count;
    } else {
      this.pendingValue = 1;
    }
  }

  public final void clearPending() {
    this.pending = false;
    this.pendingA = 0;
    this.pendingB = 0;
    this.pendingC = 0;
    this.pendingValue = 0;
  }

  /**
   * The exclusions run first, so a type 31 item with slotKind 95, or one that has expired, still
   * cannot be sold. After them only types 30 and 31 and slot kinds 83 or 100 qualify.
   */
  public final boolean isSellable() {
    if (slotKind == 95 || slotKind2 == 95) {
      return false;
    }

    if (id >= 46060 && id <= 46062) {
      return false;
    }

    if (id >= 47001 && id <= 47007) {
      return false;
    }

    if (isExpired()) {
      return false;
    }

    if (type == 31) {
      return true;
    }

    if (type == 30) {
      return true;
    }

    if (slotKind == 83) {
      return true;
    }

    if (slotKind == 100) {
      return true;
    }

    return false;
  }

  /**
   * The header text 320 is appended even when unit is null and false is returned. checkStats runs
   * with buyOnly false, so key items get all six stat checks as well.
   */
  public final boolean meetsRequirements(Unit unit, StringBuffer out) {
    out.append(GameUtils.text(320));
    out.append("\n");

    if (unit == null) {
      return false;
    }

    return checkStats(unit, this, out, false);
  }

  public final boolean isLocked() {
    if ((flags & 2) > 0) {
      return true;
    }

    return false;
  }

  /**
   * Bit 4 is the one setBound writes.
   */
  public final boolean hasFlagB2() {
    if ((flags & 4) > 0) {
      return true;
    }

    return false;
  }

  public final boolean isNotKeyItem() {
    if (this.isKeyItem()) {
      return false;
    }

    return true;
  }

  /**
   * The item is used with a text the player types first (GameCanvas.useItem opens text form 512
   * and sends the text with the use): the first trailing byte of a usable item's record (kind 4,
   * extraE) marks it (probable: no other field of that record is left for it).
   */
  public final boolean needsTarget() {
    return extraE > 0;
  }

  /**
   * hasFlagA, hasFlagB and hasFlagC test bits 2, 4 and 8 of flagBits; flags holds a separate set
   * of bits.
   */
  public final boolean hasFlagA() {
    if ((flagBits & 2) > 0) {
      return true;
    }

    return false;
  }

  public final boolean hasFlagB() {
    return (flagBits & 4) > 0;
  }

  /**
   * An expiry of 0 or below never expires; otherwise the item expires once the clock reaches
   * expiresAt exactly.
   */
  private boolean isExpired() {
    if (expiresAt <= 0L) {
      return false;
    }

    if (expiresAt - System.currentTimeMillis() > 0L) {
      return false;
    }

    return true;
  }

  public final boolean hasFlagC() {
    if ((flagBits & 8) > 0) {
      return true;
    }

    return false;
  }

  /**
   * Only usable items with a positive cap and durability below it qualify; at 100 of 100 there is
   * nothing to restore.
   */
  public final boolean isUpgradable() {
    if (!isUsable()) {
      return false;
    }

    if (maxCount <= 0 || durability >= maxCount) {
      return false;
    }

    return true;
  }

  /**
   * Missing durability times (period + 1) times a level step. maxCount 100, durability 60, period
   * 1 and reqLevel 25 give 40 × 2 × 3 = 240.
   */
  public final int upgradeCost() {
    int price;

    price = reqLevel / 10 + 1;

    return (maxCount - durability) * (period + 1) * price;
  }

  /**
   * Sets or clears bit 4 of flags, the bit hasFlagB2 reads.
   */
  public final void setBound(boolean b) {
    if (b) {
      flags |= 4;
    } else {
      flags &= ~4;
    }
  }

  /**
   * Sets or clears bit 2 of flags, the bit isLocked reads.
   */
  public final void setLocked(boolean b) {
    if (b) {
      flags |= 2;
    } else {
      flags &= ~2;
    }
  }

  /**
   * Shorthand that shows both numbers as plain digits joined by " -> ".
   */
  private static String formatDelta(int oldValue, int newValue) {
    return formatDelta(
        oldValue,
        newValue,
        new StringBuffer().append("").append(oldValue).toString(),
        new StringBuffer().append("").append(newValue).toString(),
        " -> ");
  }

  /**
   * The old text stays plain. The new text is green when the new value is higher, plain when equal
   * and red when lower: 5 to 8 shows "5 -> " with a green 8.
   */
  private static String formatDelta(
      int oldValue, int newValue, String oldText, String newText, String separator) {
    StringBuffer sb;

    sb = new StringBuffer();
    sb.append("");
    sb.append(oldText);
    sb.append(separator);

    if (newValue > oldValue) {
      sb.append(StyledText.makeColored(new StringBuffer().append(newText).toString(), 65280));
      return sb.toString();
    }

    if (newValue == oldValue) {
      sb.append(newText);
      return sb.toString();
    }

    sb.append(StyledText.makeColored(new StringBuffer().append(newText).toString(), 16711680));
    return sb.toString();
  }

  /**
   * Builds a side-by-side text for swapping the other item (left) for this one (right). The state,
   * flag group, type label, durability and cap lines always appear; the range, bonus and slot
   * lines appear when either item has a value.
   */
  public final String compare(Item2 other) {
    String str;
    StringBuffer sb;
    String currentText;
    String otherText;
    int oldValue;
    int newValue;

    // Without an item to compare, or when this item is not usable, the plain tooltip is returned
    // instead.
    if (other == null || !this.isUsable()) {
      return describe();
    }

    str = "";
    str = new StringBuffer().append(str).append(other.displayName).append(" -> ").append(this.displayName).append("\n").toString();
    sb = new StringBuffer();
    sb.append(str);
    sb.append(GameUtils.text(460));
    sb.append("：");
    sb.append(formatDelta((int) other.period, (int) this.period, stateLabel(other.period), stateLabel(this.period), " -> "));
    sb.append("\n");
    str = sb.toString();

    // The group line compares capacity only: 20 with flagA, else 0, so gaining the flag shows "0
    // -> 20" in green.
    oldValue = other.hasFlagA() ? 20 : 0;
    newValue = this.hasFlagA() ? 20 : 0;
    sb = new StringBuffer();
    sb.append(str);
    sb.append(GameUtils.text(453));
    sb.append("：");
    sb.append(formatDelta(oldValue, newValue));
    sb.append("\n");
    str = sb.toString();

    sb = new StringBuffer();
    sb.append(str);
    sb.append(GameUtils.text(464));
    sb.append("：");
    sb.append(statusText((int) other.type));
    sb.append(" -> ");
    sb.append(statusText((int) this.type));
    sb.append("\n");
    str = sb.toString();

    // Both range bounds are shown as soon as either item has a full range, even when the other
    // side reads 0.
    if ((this.rangeMin > 0 && this.rangeMax > 0) || (other.rangeMin > 0 && other.rangeMax > 0)) {
      sb = new StringBuffer();
      sb.append(str);
      sb.append(GameUtils.text(465));
      sb.append("(");
      sb.append(GameUtils.text(476));
      sb.append(")");
      sb.append("：");
      sb.append(formatDelta((int) other.rangeMin, (int) this.rangeMin));
      sb.append("\n");
      sb.append(GameUtils.text(465));
      sb.append("(");
      sb.append(GameUtils.text(475));
      sb.append(")");
      sb.append("：");
      sb.append(formatDelta((int) other.rangeMax, (int) this.rangeMax));
      sb.append("\n");
      str = sb.toString();
    }

    if (this.bonusA != 0 || other.bonusA != 0) {
      sb = new StringBuffer();
      sb.append(str);
      sb.append(GameUtils.text(466));
      sb.append("：");
      sb.append(formatDelta((int) other.bonusA, (int) this.bonusA));
      sb.append("\n");
      str = sb.toString();
    }

    if (this.bonusB != 0 || other.bonusB != 0) {
      sb = new StringBuffer();
      sb.append(str);
      sb.append(GameUtils.text(467));
      sb.append("：");
      sb.append(formatDelta((int) other.bonusB, (int) this.bonusB));
      sb.append("\n");
      str = sb.toString();
    }

    // currentText holds the other item's effect and otherText this item's; an empty effect shows
    // as text 321 in brackets.
    if (this.slotKind > 0 || other.slotKind > 0) {
      currentText = Ability.formatEffect(other.slotKind, (int) other.slotValue);
      otherText = Ability.formatEffect(this.slotKind, (int) this.slotValue);

      if (currentText.length() == 0) {
        currentText = new StringBuffer().append("(").append(GameUtils.text(321)).append(")").toString();
      }

      if (otherText.length() == 0) {
        otherText = new StringBuffer().append("(").append(GameUtils.text(321)).append(")").toString();
      }

      sb = new StringBuffer();
      sb.append(str);
      sb.append(GameUtils.text(461));
      sb.append("：");

      // With equal kinds the values are coloured. With two different kinds neither is coloured.
      // When one side is empty the kinds are compared, so gaining an effect reads green and losing
      // one reads red.
      if ((int) this.slotKind == (int) other.slotKind) {
        sb.append(formatDelta((int) other.slotValue, (int) this.slotValue, currentText, otherText, "\n -> "));
      } else if ((int) this.slotKind != 0 && (int) other.slotKind != 0) {
        sb.append(currentText);
        sb.append("\n");
        sb.append(" -> ");
        sb.append(otherText);
      } else {
        sb.append(formatDelta((int) other.slotKind, (int) this.slotKind, currentText, otherText, "\n -> "));
      }

      sb.append("\n");
      str = sb.toString();
    }

    if (this.slotKind2 > 0 || other.slotKind2 > 0) {
      currentText = Ability.formatEffect(other.slotKind2, other.slotValue2);
      otherText = Ability.formatEffect(this.slotKind2, this.slotValue2);

      if (currentText.length() == 0) {
        currentText = new StringBuffer().append("(").append(GameUtils.text(321)).append(")").toString();
      }

      if (otherText.length() == 0) {
        otherText = new StringBuffer().append("(").append(GameUtils.text(321)).append(")").toString();
      }

      sb = new StringBuffer();
      sb.append(str);
      sb.append(GameUtils.text(461));
      sb.append("：");

      if (this.slotKind2 == other.slotKind2) {
        sb.append(formatDelta(other.slotValue2, this.slotValue2, currentText, otherText, "\n -> "));
      } else if (this.slotKind2 != 0 && other.slotKind2 != 0) {
        sb.append(currentText);
        sb.append("\n");
        sb.append(" -> ");
        sb.append(otherText);
      } else {
        sb.append(formatDelta(other.slotKind2, this.slotKind2, currentText, otherText, "\n -> "));
      }

      sb.append("\n");
      str = sb.toString();
    }

    // Slots 3 and 4 follow the same three cases, but show an empty effect as text 477.
    if (this.slot3Kind > 0 || other.slot3Kind > 0) {
      currentText = Ability.formatEffect(other.slot3Kind, other.slot3Value);
      otherText = Ability.formatEffect(this.slot3Kind, this.slot3Value);

      if (currentText.length() == 0) {
        currentText = new StringBuffer().append("(").append(GameUtils.text(477)).append(")").toString();
      }

      if (otherText.length() == 0) {
        otherText = new StringBuffer().append("(").append(GameUtils.text(477)).append(")").toString();
      }

      sb = new StringBuffer();
      sb.append(str);
      sb.append(GameUtils.text(456));
      sb.append("：");

      if (this.slot3Kind == other.slot3Kind) {
        sb.append(formatDelta(other.slot3Value, this.slot3Value, currentText, otherText, "\n -> "));
      } else if (this.slot3Kind != 0 && other.slot3Kind != 0) {
        sb.append(currentText);
        sb.append("\n");
        sb.append(" -> ");
        sb.append(otherText);
      } else {
        sb.append(formatDelta(other.slot3Kind, this.slot3Kind, currentText, otherText, "\n -> "));
      }

      sb.append("\n");
      str = sb.toString();
    }

    if (this.slot4Kind > 0 || other.slot4Kind > 0) {
      currentText = Ability.formatEffect(other.slot4Kind, other.slot4Value);
      otherText = Ability.formatEffect(this.slot4Kind, this.slot4Value);

      if (currentText.length() == 0) {
        currentText = new StringBuffer().append("(").append(GameUtils.text(477)).append(")").toString();
      }

      if (otherText.length() == 0) {
        otherText = new StringBuffer().append("(").append(GameUtils.text(477)).append(")").toString();
      }

      sb = new StringBuffer();
      sb.append(str);
      sb.append(GameUtils.text(456));
      sb.append("：");

      if (this.slot4Kind == other.slot4Kind) {
        sb.append(formatDelta(other.slot4Value, this.slot4Value, currentText, otherText, "\n -> "));
      } else if (this.slot4Kind != 0 && other.slot4Kind != 0) {
        sb.append(currentText);
        sb.append("\n");
        sb.append(" -> ");
        sb.append(otherText);
      } else {
        sb.append(formatDelta(other.slot4Kind, this.slot4Kind, currentText, otherText, "\n -> "));
      }

      sb.append("\n");
      str = sb.toString();
    }

    // Durability and cap are always compared, even when both items are equal on them.
    sb = new StringBuffer();
    sb.append(str);
    sb.append(GameUtils.text(473));
    sb.append("：");
    sb.append(formatDelta(other.durability, this.durability));
    sb.append("\n");
    str = sb.toString();

    sb = new StringBuffer();
    sb.append(str);
    sb.append(GameUtils.text(474));
    sb.append("：");
    sb.append(formatDelta(other.maxCount, this.maxCount));
    sb.append("\n");
    str = sb.toString();

    return str.trim();
  }

  /**
   * Appends one line per unmet requirement instead of stopping at the first, so the caller sees
   * every shortfall. Each line holds the stat name, text 471, the required value, text 472, the
   * unit's value and ")".
   */
  private static boolean checkStats(Unit unit, Item2 item, StringBuffer out, boolean buyOnly) {
    boolean ok;

    ok = true;

    if (unit.level < item.reqLevel) {
      out.append(new StringBuffer().append(GameUtils.localizedAt(10)).append(GameUtils.text(471)).append(item.reqLevel).append(GameUtils.text(472)).append(unit.level).append(")").append("\n").toString());
      ok = false;
    }
    // With buyOnly set, a key item is judged on level alone.
    if (buyOnly && item.isKeyItem()) {
      return ok;
    }

    if (unit.getStat((byte) 4) < item.reqStrength) {
      out.append(new StringBuffer().append(GameUtils.localizedAt(4)).append(GameUtils.text(471)).append(item.reqStrength).append(GameUtils.text(472)).append(unit.getStat((byte) 4)).append(")").append("\n").toString());
      ok = false;
    }

    if (unit.getStat((byte) 5) < item.reqAgility) {
      out.append(new StringBuffer().append(GameUtils.localizedAt(5)).append(GameUtils.text(471)).append(item.reqAgility).append(GameUtils.text(472)).append(unit.getStat((byte) 5)).append(")").append("\n").toString());
      ok = false;
    }

    if (unit.getStat((byte) 9) < item.reqIntellect) {
      out.append(new StringBuffer().append(GameUtils.localizedAt(9)).append(GameUtils.text(471)).append(item.reqIntellect).append(GameUtils.text(472)).append(unit.getStat((byte) 9)).append(")").append("\n").toString());
      ok = false;
    }

    if (unit.getStat((byte) 8) < item.reqCharm) {
      out.append(new StringBuffer().append(GameUtils.localizedAt(8)).append(GameUtils.text(471)).append(item.reqCharm).append(GameUtils.text(472)).append(unit.getStat((byte) 8)).append(")").append("\n").toString());
      ok = false;
    }

    if (unit.getStat((byte) 7) < item.reqAffinityA) {
      out.append(new StringBuffer().append(GameUtils.localizedAt(7)).append(GameUtils.text(471)).append(item.reqAffinityA).append(GameUtils.text(472)).append(unit.getStat((byte) 7)).append(")").append("\n").toString());
      ok = false;
    }

    if (unit.getStat((byte) 6) < item.reqAffinityB) {
      out.append(new StringBuffer().append(GameUtils.localizedAt(6)).append(GameUtils.text(471)).append(item.reqAffinityB).append(GameUtils.text(472)).append(unit.getStat((byte) 6)).append(")").append("\n").toString());
      ok = false;
    }
    return ok;
  }

  /**
   * A null buffer is replaced by a scratch one so checkStats can still append. An item that is
   * neither usable nor a key item fails, but the stat check still runs and adds its messages.
   */
  public static boolean canEquip(Unit unit, Item2 item, StringBuffer out) {
    boolean ok;

    if (unit == null || item == null) {
      return false;
    }

    if (out == null) {
      out = new StringBuffer();
    }

    ok = true;

    if (!item.isUsable() && !item.isKeyItem()) {
      ok = false;
    }

    if (!checkStats(unit, item, out, true)) {
      ok = false;
    }

    return ok;
  }

  /**
   * Key items only: classId in the top byte, groupId in the next, itemId in the low 16 bits.
   * classId 2, groupId 3 and itemId 500 give 0x020301F4. The masks keep negative bytes from
   * spreading their sign bits.
   */
  public final int packedId() {
    if (type != 27) {
      return 0;
    }

    return (classId << 24) & 0xFF000000 |
        (groupId << 16) & 0xFF0000 |
        (itemId) & 0xFFFF;
  }

  /**
   * 27 and 28 are tested before the ranges. Types 12 to 25 give 1, 29 to 31 give 4, and every
   * other type, including 26 and anything negative, gives 2.
   */
  public final byte getCategory() {
    if (type == 27) {
      return 3;
    }

    if (type == 28) {
      return 5;
    }

    if (type >= 12 && type <= 25) {
      return 1;
    }

    if (type >= 29 && type <= 31) {
      return 4;
    }

    return 2;
  }

  /**
   * Time left before a timed item expires, as describe shows it: text 450 once it has run out,
   * text 463 when the formatted time is empty.
   */
  public final String getExpiryText() {
    // Truncated to whole seconds, so 999 ms left already counts as run out.
    int secondsLeft = (int) ((this.expiresAt - System.currentTimeMillis()) / 1000L);
    String timeText = GameUtils.formatDuration(secondsLeft);

    if (secondsLeft <= 0) {
      return GameUtils.text(450);
    }
    if (timeText == null || timeText.length() == 0) {
      return GameUtils.text(463);
    }
    return timeText;
  }

  /**
   * Needs a period of at least 2, except for placeholder ids, which are always ready: period 1
   * with id 40050 passes.
   */
  public final boolean isReady() {
    if (period < 2 && !isPlaceholder()) {
      return false;
    }

    return true;
  }

  // Farm shop (GameCanvas): the item belongs to the farm (farm store, farm shop) and its price
  // in farm points (0 = free). No reader fills them yet.
  public boolean farmItem = false;
  public int farmPrice = 0;

  public final boolean isFarmItem() {
    return farmItem;
  }

  /**
   * Bought with the first or second currency: selling or storing it asks for the protection lock,
   * as buying such an item does (GameCanvas).
   */
  public final boolean isValuable() {
    return timeA > 0 || timeB > 0;
  }

  /**
   * A farm building (FarmWorld) as TaskInfo prices a plot's task with it: bonusValue is the
   * building's bonus, in percent of the base cost or duration, and in minutes for bonusMinutes.
   */
  public final int costBonus(int baseCost) {
    // Integer arithmetic truncates: baseCost 250 with bonusValue 15 gives 3750 / 100 = 37.
    return baseCost * bonusValue / 100;
  }

  /**
   * Same percentage as costBonus, applied to a duration: 600 with bonusValue 20 gives 120.
   */
  public final int timeBonus(int duration) {
    return duration * bonusValue / 100;
  }

  /**
   * Returns bonusValue unscaled, read as minutes.
   */
  public final int bonusMinutes() {
    return bonusValue;
  }
}
