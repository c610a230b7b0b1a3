package unnamed;

import java.util.Vector;

/**
 * A unit type as the detail, list and shape replies describe it (the name Monster2 stands for
 * the same class). Each reader fills the fields of its own record.
 */
public final class UnitInfo {
    public int unitId;
    public byte flags;
    public String name = "";
    public String description = "";
    public int hitBonus;
    public int dodgeBonus;
    public int critBonus;
    public int guardBonus;
    public int speedBonus;
    public int spiritBonus;
    public int luckBonus;
    public int weightValue;
    public int rankA;
    public byte rankB;
    public int minDamage;
    public int maxDamage;
    public int defense;
    public byte group;
    public short type;
    public int attack;
    public String subtitle = "";
    public String note = "";
    public String extraA = "";
    public String extraB = "";
    public String extraC = "";
    public String extraD = "";
    public String extraE = "";
    public int level;
    public byte category;
    public byte kind;
    public String tooltip = "";
    public int health;
    public String label = "";
    public int rangeMin;
    public int rangeMax;
    public int cost;
    /** int[4] entries read by DataLoader.readShapeData. */
    public Vector shapePoints;
    public Vector shapeParts;

    // The group page (SlotMenu mode 1, GameCanvas handleSlotMenu; GameState.currentGuild): its
    // settings (forms 55 and 53), the war it takes part in (the target, who declared it, whether
    // it is decided) and the two amounts it needs and holds (texts 397/398).
    public byte singleSetting;
    public int firstSetting;
    public int secondSetting;
    public int thirdSetting;
    public String targetName = "";
    public boolean initiator;
    public boolean resolved;
    public int requiredFirst;
    public int requiredSecond;
    public int currentFirst;
    public int currentSecond;
    public int pendingCount;

    /** A group record that came with its id. */
    public final boolean isValid() {
        return unitId > 0;
    }

    /** True when this group declared the war against targetName. */
    public final boolean isInitiator() {
        return initiator;
    }

    public final boolean isResolved() {
        return resolved;
    }

    // The detail page of a record of type 1 (GameState.parseDetailRecord, GameCanvas.showDetail).
    /** Set from a type-3 detail reply, copied onto the record bound to the open slot menu. */
    public int status;

    /** The damage range of the record, "min-max". */
    public final String getFormattedA() {
        return new StringBuffer().append(minDamage).append("-").append(maxDamage).toString();
    }

    /** The range of the record, "min-max". */
    public final String getFormattedB() {
        return new StringBuffer().append(rangeMin).append("-").append(rangeMax).toString();
    }

    /** The record carries a bonus: its two bonus texts (subtitle, tooltip) replace the "--" lines. */
    public final boolean hasBonus() {
        return (subtitle != null && subtitle.length() > 0) || (tooltip != null && tooltip.length() > 0);
    }

    /** The text between the two bonus texts: the record's label. */
    public final String describeBonus() {
        return label == null ? "" : label;
    }

    /**
     * The state of the record as text: the status text of its kind (GameUtils.statusIds), "--"
     * outside that table. The two flags ask for the short forms, which this record does not have.
     */
    public final String describeStatus(boolean shortForm, boolean plain) {
        if (kind < 0 || kind >= GameUtils.statusIds.length) {
            return "--";
        }
        return GameUtils.text(GameUtils.statusIds[kind]);
    }

    /**
     * The group's requirements as text (GameCanvas join dialog 96): the three amounts a member
     * needs (minDamage, maxDamage, defense in the three currencies, texts 397-399); with detail,
     * the group's description follows.
     */
    public final String describe(boolean withCost, boolean detail) {
        StringBuffer sb = new StringBuffer();
        if (withCost) {
            sb.append(GameUtils.buildCountText(minDamage, maxDamage, defense, "", " ", false));
        }
        if (detail && description != null && !"".equals(description)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(description);
        }
        return sb.toString();
    }

    /**
     * Entries of the group lists 179/180 (GameCanvas handleListCommand / handleLearnCommand).
     * Their names are not in the program: the list is empty.
     */
    public static String[] craftOptions = {};
    private boolean[] learned;

    public final String getTip(int index) {
        return tooltip;
    }

    /** The unit holds the three amounts the group asks (texts 397-399). */
    public final boolean meetsRequirements(Unit unit) {
        return unit != null && unit.fireAffinity >= minDamage && unit.waterAffinity >= maxDamage
                && unit.earthAffinity >= defense;
    }

    public final boolean canLearn(int index, Unit unit) {
        return index >= 0 && index < craftOptions.length && meetsRequirements(unit);
    }

    public final boolean isLearned(int index) {
        return learned != null && index >= 0 && index < learned.length && learned[index];
    }

    public final void setLearned(int index, boolean value) {
        if (learned == null) {
            learned = new boolean[craftOptions.length];
        }
        if (index >= 0 && index < learned.length) {
            learned[index] = value;
        }
    }
}
