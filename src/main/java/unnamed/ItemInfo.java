/*
 * Plain record of public item fields with no methods; callers read and assign every value
 * directly, and each starts at its Java default.
 */
package unnamed;

public final class ItemInfo {

    public String label;
    public String iconName;
    public short level;
    public short rank;
    public int cost;
    public int weight;
    public int durability;
    public short slot;
    public String description;
    public short quality;
    public String effect;
    public short stackLimit;
    public byte category;
    public byte flags;
    public int count;

    public int id;
    public String name;
}
