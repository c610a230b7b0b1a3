package unnamed;

/**
 * Plain holder for an item's id, name, short hint and kind byte.
 */
public final class ItemInfo2
{
    /** 物品id */
    public int id;
    /** 物品名称 */
    public String name;
    /** 物品简介 */
    public String hint;
    /** 物品类型 */
    public byte kind;
}
