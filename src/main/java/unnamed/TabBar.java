/*
 * Full-screen message list with a row of tabs, each tab filtering GameCanvas.messages by a code
 * character. filterTab() copies up to maxEntries matching messages into entries, and
 * updateLayout() then works out how many rows fit and whether a scrollbar is needed. addEntry()
 * pushes new messages onto the front of the shared instance. onKey() moves the selection or
 * changes tab, and paint() draws the tabs and the visible rows. While the selected row's text is
 * too wide, each paint also scrolls it sideways. Cached StyledText on each message is cleared by
 * clearCache() so that it is rebuilt on the next paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TabBar extends Screen {
    private int selected;
    /**
     * Index of the first entry shown; paint() draws from here for visibleRows rows.
     */
    private int scrollTop;
    private int visibleRows;
    private int rowHeight;
    private int rowSpacing;
    private int entryCount;
    private int pageSize;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int charWidth;
    private boolean scrolling;
    public static TabBar instance;
    private Vector entries;
    /**
     * Filter code of each tab, matched against ListItem.getCode(); 97 equals 'a', which
     * filterTab() and addEntry() treat as "show all".
     */
    private static short[] tabChars;
    /**
     * Label character drawn on each tab, in the same order as tabChars.
     */
    private static int[] tabCodes;
    private static int maxEntries;
    private static int tabIndex;
    private int tabCount;
    /**
     * Sideways marquee shift of the selected row in pixels; a negative value starts the text to
     * the right of its usual position.
     */
    private int scrollOffset;
    private int scrollTicks;

    /**
     * With lineHeight 16 and screen height 320: rowHeight = 24, listHeight = 320 - 24 - 12 = 284,
     * and pageSize = 284 / 16 = 17 rows.
     */
    public TabBar() {
        super((short)99);
        this.rowHeight = 26;
        this.scrolling = false;
        this.entries = new Vector();
        this.scrollOffset = 0;
        this.scrollTicks = 0;
        this.rowSpacing = GameUtils.lineHeight;
        this.posX = 0;
        this.posY = 0;
        this.padding = HudRenderer.screenWidth;
        this.counter = HudRenderer.screenHeight;
        this.rowHeight = GameUtils.lineHeight + 4 + 2 + 2;
        this.listHeight = this.counter - this.rowHeight - 12;
        this.pageSize = this.listHeight / this.rowSpacing;
        // Width of one glyph in the small font, used in paint() to centre each tab label.
        this.charWidth = GameUtils.smallFont.stringWidth("\u4e16");
        this.tabCount = TabBar.tabChars.length;
        this.filterTab(currentTab());
    }

    public static TabBar getInstance() {
        if (TabBar.instance == null) {
            (TabBar.instance = new TabBar()).setOffset((byte)0, (byte)1);
        }
        return TabBar.instance;
    }

    /**
     * visibleRows becomes the smaller of pageSize and the entry count. Only when there are more
     * entries than pageSize is scrolling set, and the list narrows by shapeKind pixels for the
     * scrollbar.
     */
    private void updateLayout() {
        this.scrolling = false;
        this.listWidth = this.padding - 12 - 2;
        this.visibleRows = this.pageSize;
        this.entryCount = this.entries.size();
        if (this.visibleRows > this.entryCount) {
            this.visibleRows = this.entryCount;
        } else if (this.visibleRows < this.entryCount) {
            this.scrolling = true;
        }
        if (this.scrolling) {
            this.listWidth -= HudRenderer.shapeKind;
        }
    }

    public final int size() {
        return this.entries.size();
    }

    /**
     * Starts a new entries vector rather than clearing the old one, and keeps the message order,
     * stopping after maxEntries matches.
     */
    private void filterTab(final char c) {
        if (GameCanvas.messages == null) {
            return;
        }
        clearCache();
        this.entries = new Vector();
        int n3 = 0;
        for (int n4 = GameCanvas.messages.size(), i = 0; i < n4 && n3 < TabBar.maxEntries; ++i) {
            final ListItem a = (ListItem)GameCanvas.messages.elementAt(i);
            if (c == 'a' || c == a.getCode()) {
                ++n3;
                this.entries.addElement(a);
            }
        }
        this.updateLayout();
    }

    /**
     * Ignores items with code 107. An item is added only when it matches the current tab or the
     * tab is 'a'. The list is first cut back to maxEntries - 1 by removing from index maxEntries -
     * 1, so the new item at index 0 keeps the size at 40 at most.
     */
    public static void addEntry(final ListItem listItem) {
        if (TabBar.instance == null) {
            return;
        }
        if (listItem == null) {
            return;
        }
        final int code;
        if ((code = listItem.getCode()) == 107) {
            return;
        }
        if (code == currentTab() || currentTab() == 'a') {
            while (TabBar.instance.entries.size() >= TabBar.maxEntries) {
                TabBar.instance.entries.removeElementAt(TabBar.maxEntries - 1);
            }
            TabBar.instance.entries.insertElementAt(listItem, 0);
            TabBar.instance.updateLayout();
            // Inserting at index 0 shifts every row down by one; advancing the selection keeps the
            // same item selected, unless it moves past the end, where it wraps to 0.
            TabBar.instance.advanceSelection();
        }
    }

    /**
     * Resets an out-of-range tabIndex to 0 before reading, so the result is always one of the
     * tabChars.
     */
    public static char currentTab() {
        if (TabBar.tabIndex < 0 || TabBar.tabIndex >= TabBar.tabChars.length) {
            TabBar.tabIndex = 0;
        }
        return (char)TabBar.tabChars[TabBar.tabIndex];
    }

    public final String getSelectedText() {
        if (this.selected >= 0 && this.selected < this.entries.size()) {
            final ListItem listItem;
            if ((listItem = (ListItem)this.entries.elementAt(this.selected)) == null) {
                return "";
            }
            if (listItem.sender == null) {
                return "";
            }
            return listItem.sender;
        }
        else {
            return "";
        }
    }

    public final ListItem getSelected() {
        if (this.selected >= 0 && this.selected < this.entries.size()) {
            return (ListItem)this.entries.elementAt(this.selected);
        }
        return null;
    }

    public final void paint(final Graphics graphics, final int n, final int n2) {
        final int x;
        final int left = (x = this.posX);
        final int y;
        final int top = (y = this.posY);
        graphics.setClip(x, y, this.padding, this.counter);
        graphics.setColor(5982543);
        graphics.fillRect(left, top, this.padding, this.counter);
        final int n3 = left;
        final int n4 = top;
        graphics.setColor(14734761);
        graphics.fillRect(n3, n4, this.padding, this.rowHeight - 2);
        // Each tab needs lineHeight + 2 pixels plus up to 3 spare pixels. With width 240,
        // lineHeight 16 and 7 tabs: 126 pixels needed, spare (240 - 126) / 7 = 16 is capped at 3,
        // slots are 21 wide, and the first starts at (240 - 147) / 2 = 46.
        final int n5 = (GameUtils.lineHeight + 2) * this.tabCount;
        int n6 = 0;
        if (this.padding > n5) {
            n6 = (this.padding - n5) / this.tabCount;
        }
        if (n6 > 3) {
            n6 = 3;
        }
        final int n7 = GameUtils.lineHeight + 2 + n6;
        final int n9 = n3 + (this.padding - n7 * this.tabCount) / 2;
        for (int n10 = 0, n11 = n9; n10 < this.tabCount; ++n10, n11 += n7) {
            final char c = (char)TabBar.tabCodes[n10];
            final Graphics graphics2 = graphics;
            final int n15 = 0;
            int n16 = 0;
            if (TabBar.tabIndex == n10) {
                n16 = 1;
            }
            int n18 = n11;
            int n20 = 1;
            int n21 = GameUtils.lineHeight + 2;
            int n22 = GameUtils.lineHeight + 4;
            // The selected tab starts 2 pixels lower and is 2 pixels shorter than the others.
            if (n16 != 0) {
                n20 += 2;
                n22 -= 2;
            }
            final int n23;
            if ((n23 = (n7 - n21) / 2) > 0) {
                n18 += n23;
            }
            graphics2.setColor(5308804);
            graphics2.fillRect(n18, n20, n21, n22);
            ++n18;
            ++n20;
            n21 -= 2;
            n22 -= 2;
            if (n16 != 0) {
                graphics2.setColor(16747008);
                graphics2.fillRect(n18, 4, n21, n22);
                graphics2.setColor(16773761);
                graphics2.drawLine(n18, 4, n18 + n21 - 1, 4);
                graphics2.drawLine(n18, 4, n18, 4 + n22 - 1);
                graphics2.setColor(14701568);
                graphics2.drawLine(n18, 4 + n22 - 1, n18 + n21 - 1, 4 + n22 - 1);
                graphics2.drawLine(n18 + n21 - 1, 4, n18 + n21 - 1, 4 + n22 - 1);
            }
            else {
                graphics2.setColor(23121);
                graphics2.fillRect(n18, 2, n21, n22);
                graphics2.setColor(626048);
                graphics2.fillRect(n18, 2, n21, n22 - 2);
            }
            graphics2.setColor(16580547);
            graphics2.drawString(new StringBuffer().append("").append(c).toString(), n18 + ((GameUtils.lineHeight - this.charWidth) / 2), n20, n15);
        }
        final int n24 = left + 14;
        final int n25 = 1 + this.rowHeight;
        // The list's top edge is saved so that the scrollbar below lines up with the first row.
        this.listY = n25;
        int n26 = n25;
        for (int i = this.scrollTop; i < this.scrollTop + this.visibleRows && i < this.entryCount; ++i) {
            if (i == this.selected) {
                graphics.setColor(5129056);
                graphics.fillRect(n24 - 20, n26, this.listWidth + 40, this.rowSpacing);
                graphics.setColor(16764491);
                graphics.drawRect(n24 - 20, n26, this.listWidth + 40, this.rowSpacing);
            }
            graphics.setColor(16709814);
            final ListItem listItem = (ListItem)this.entries.elementAt(i);
            final StyledText styledText;
            if (listItem.nameStyle != null) {
                styledText = listItem.nameStyle;
            }
            else {
                // The styled text is built on first paint and kept until clearCache() drops it.
                listItem.nameStyle = StyledText.create(listItem.format());
                styledText = listItem.nameStyle;
            }
            if (styledText != null) {
                if (i == this.selected) {
                    final int stringWidth;
                    // Marquee: while the selected text is wider than the list, the tick count goes
                    // up on every paint. From tick 10 the offset grows by 6 on every fourth tick
                    // (10, 14, 18 give 6, 12, 18). At the full text width it restarts at
                    // -listWidth. The speed therefore follows the repaint rate.
                    if ((stringWidth = GameUtils.smallFont.stringWidth(styledText.text)) > this.listWidth) {
                        ++this.scrollTicks;
                        if (this.scrollTicks >= 10 && ((this.scrollTicks - 10) & 0x3) == 0x0) {
                            this.scrollOffset += 6;
                            if (this.scrollOffset >= stringWidth) {
                                this.scrollOffset = -this.listWidth;
                            }
                        }
                    }
                    styledText.draw(graphics, n24 - this.scrollOffset, n26, 0);
                }
                else {
                    styledText.draw(graphics, n24, n26, 0);
                }
                if (listItem.colorCode >= 0) {
                    int n27 = x + 1;
                    if (i == this.selected) {
                        n27 -= this.scrollOffset;
                    }
                    HudRenderer.drawIconFrame(graphics, listItem.colorCode, n27, n26 + (GameUtils.lineHeight - 12 >> 1));
                    // Resets the clip to the whole panel before the next row is drawn.
                    graphics.setClip(x, y, this.padding, this.counter);
                }
                // Rows whose styled text is null take no vertical space.
                n26 += this.rowSpacing;
            }
        }
        if (this.scrolling) {
            HudRenderer.drawBeveledBox(graphics, this.posX + this.padding - HudRenderer.shapeKind, this.listY, HudRenderer.shapeKind, this.listHeight, this.visibleRows, this.entryCount, this.scrollTop);
        }
        graphics.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }

    /**
     * Wraps from the last entry back to the top. Otherwise the view scrolls down one row once the
     * selection passes the bottom visible row.
     */
    private final void advanceSelection() {
        if (++this.selected >= this.entryCount) {
            this.selected = 0;
            this.scrollTop = 0;
        }
        else if (this.selected >= this.scrollTop + this.visibleRows) {
            ++this.scrollTop;
        }
    }

    public final void onKey(final int n, final int n2) {
        switch (n) {
            case 50: {
                // Moving up from the first entry wraps to the last one and sets scrollTop so the
                // final page fills the view, but never below 0.
                if (--this.selected < 0) {
                    this.selected = this.entryCount - 1;
                    this.scrollTop = this.entryCount - this.visibleRows;
                    if (this.scrollTop < 0) {
                        this.scrollTop = 0;
                    }
                }
                else if (this.selected < this.scrollTop) {
                    --this.scrollTop;
                }
                this.scrollOffset = 0;
                this.scrollTicks = 0;
                return;
            }
            case 52: {
                // Changing tab wraps around the tabCount tabs, returns to the top with no marquee
                // shift, and rebuilds entries for the new filter.
                if (--TabBar.tabIndex < 0) {
                    TabBar.tabIndex = this.tabCount - 1;
                }
                this.scrollOffset = 0;
                this.scrollTicks = 0;
                this.scrollTop = 0;
                this.selected = 0;
                this.filterTab(currentTab());
                return;
            }
            case 53:
            case 65536: {
                this.fireAction(0);
                return;
            }
            case 54: {
                if (++TabBar.tabIndex == this.tabCount) {
                    TabBar.tabIndex = 0;
                }
                this.scrollOffset = 0;
                this.scrollTicks = 0;
                this.scrollTop = 0;
                this.selected = 0;
                this.filterTab(currentTab());
                return;
            }
            case 56: {
                this.advanceSelection();
                this.scrollOffset = 0;
                this.scrollTicks = 0;
                return;
            }
            case 65537:
            case 65540: {
                this.fireAction(1);
                break;
            }
            default:
                break;
        }
    }

    public final String getSelection() {
        return null;
    }

    public final void onTick() {
    }

    /**
     * Drops the shared instance, so the next getInstance() builds a new one from the current
     * messages and tab.
     */
    public final void onShow() {
        clearCache();
        TabBar.instance = null;
        DataLoader.leader = null;
    }

    /**
     * Clears the cached nameStyle and segments of every message, so they are rebuilt the next time
     * they are drawn.
     */
    public static void clearCache() {
        if (GameCanvas.messages == null) {
            return;
        }
        for (int n = 0; n < GameCanvas.messages.size(); ++n) {
            final ListItem listItem;
            if ((listItem = (ListItem)GameCanvas.messages.elementAt(n)) != null) {
                listItem.nameStyle = null;
                listItem.segments = null;
            }
        }
    }

    static {
        TabBar.instance = null;
        TabBar.tabChars = new short[] { 97, 113, 103, 109, 100, 116, 120 };
        TabBar.tabCodes = new int[] { 20840, 19990, 22269, 23494, 38431, 21306, 31995 };
        // Cap on the number of entries that filterTab() and addEntry() keep.
        TabBar.maxEntries = 40;
    }
}
