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
}
