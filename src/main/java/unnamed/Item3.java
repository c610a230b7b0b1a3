/*
 * Holds an item's count, name, icon text and short kind code.
 */
package unnamed;

public final class Item3 {
    public int count;
    public String name = "";
    public String icon = "";
    public short kind;
}
