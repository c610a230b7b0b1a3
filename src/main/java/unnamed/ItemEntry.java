package unnamed;

/**
 * One sub-item of a group in ExpandableMenu / GroupedList (for example a server under a region).
 * type identifies the entry; the menus search and return it. The menus show getDisplayName().
 */
public final class ItemEntry {
    public int type;
    public String name;

    public final String getDisplayName() {
        return name;
    }
}
