package unnamed;

/**
 * The guild list of reply 26: one line per record that DataLoader.parseRecords left in
 * DataLoader.hidden (its title, its author and its win/loss counts). Keys 2 and 8 move the
 * selection; 5 or the left soft key confirms (action 0), the right soft key goes back (action 1).
 * It is built with type 15, whose handler closes it on either action.
 */
public final class GuildWindow extends LineWindow {
    public GuildWindow() {
        int count = DataLoader.hidden == null ? 0 : DataLoader.hidden.size();
        lines = new String[count];
        for (int i = 0; i < count; i++) {
            DataStore entry = (DataStore) DataLoader.hidden.elementAt(i);
            lines[i] = entry == null ? "--" : new StringBuffer().append(entry.title).append(" (").append(entry.author).append(") ")
                    .append(entry.wins).append("/").append(entry.losses).toString();
        }
    }

    /** The record of the selected line, or null. */
    public final DataStore getSelected() {
        if (DataLoader.hidden == null || selectedIndex < 0 || selectedIndex >= DataLoader.hidden.size()) {
            return null;
        }
        return (DataStore) DataLoader.hidden.elementAt(selectedIndex);
    }
}
