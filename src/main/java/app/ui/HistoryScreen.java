/*
 * Keeps a shared, newest-first history of up to 40 styled messages and shows it as a full-screen
 * list with a strip of mode tabs across the top. addEntry writes to the three static parallel
 * vectors (text, value, mode), and also inserts into the live view if its mode matches the active
 * tab. loadItems rebuilds the view's own parallel vectors, displayItems and itemValues, from those
 * statics, and updateLayout then recomputes the row count and the scrollbar. handleKey moves the
 * selection or switches tabs, and paint draws the tabs, the rows, a sideways-scrolling selected
 * row and the scrollbar.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.HudRenderer;
import game.Log;
import game.StyledText;

/**
 * Scrollable list of the last 40 messages, filtered by mode tabs.
 */
public final class HistoryScreen extends Widget {
    private int rowHeight = 26;
    private boolean showScrollbar = false;
    /**
     * Absolute index into displayItems, not relative to topIndex.
     */
    private int selectedIndex;
    private int topIndex;
    private int visibleRows;
    /**
     * Cached copy of displayItems.size(), refreshed only by updateLayout, so any change to the
     * view must be followed by updateLayout before painting or key handling.
     */
    private int itemCount;
    private int lineHeight;
    private int pageSize;
    private int itemWidth;
    /**
     * Height of the list area below the tabs, which is also the length of the scrollbar.
     */
    private int scrollbarHeight;
    private int charWidth;
    public static HistoryScreen instance = null;
    
    /**
     * displayItems and itemValues are parallel: the same index gives a row's parsed text and its
     * value, so they must always be inserted and removed together.
     */
    private Vector displayItems = new Vector();
    private Vector itemValues = new Vector();
    
    // Mode code of each tab and the character drawn on it
    private short[] modeChars = {'a', 'q', 'g', 'm', 'd', 't', 'x'};
    private int[] modeLabels = {20840, 19990, 22269, 23494, 38431, 21306, 31995};
    
    /**
     * Static so that history survives reset(); index 0 is always the newest entry.
     */
    private static Vector entryTexts = new Vector();
    private static Vector entryValues = new Vector();
    private static Vector entryModes = new Vector();
    private int modeIndex;
    private int modeCount;
    /**
     * Horizontal pixel shift of the selected row's text, driven by scrollTicks in paint and zeroed
     * whenever the selection or tab changes.
     */
    private int scrollOffset = 0;
    private int scrollTicks = 0;

    public HistoryScreen() {
        super((byte)99);
        this.lineHeight = Log.fontHeight;
        this.setX(0);
        this.setY(0);
        this.width = HudRenderer.screenWidth;
        this.height = HudRenderer.screenHeight;
        // The tab strip is fontHeight + 8 pixels tall, replacing the field's initial 26; the list
        // starts directly below it.
        this.rowHeight = Log.fontHeight + 4 + 2 + 2;
        this.scrollbarHeight = this.height - this.rowHeight - 12;
        
        // Rows per page, e.g. height 320 and fontHeight 16 give rowHeight 24, scrollbarHeight 284
        // and pageSize 17.
        this.pageSize = this.scrollbarHeight / this.lineHeight;
        this.charWidth = Log.font.stringWidth("\u4e16");
        this.modeCount = this.modeChars.length;
        // Loads the first tab's entries, since modeIndex starts at 0.
        this.loadItems(this.getMode());
    }

    public static HistoryScreen getInstance() {
        if (instance == null) {
            instance = new HistoryScreen();
            instance.setNavigation((byte)0, (byte)1);
        }
        return instance;
    }

    /**
     * Clamps visibleRows to min(pageSize, itemCount) and, only when there are more items than fit,
     * turns on the scrollbar and narrows rows by its 5-pixel width.
     */
    private void updateLayout() {
        this.showScrollbar = false;
        this.itemWidth = this.width;
        this.visibleRows = this.pageSize;
        HistoryScreen historyScreen = this;
        this.itemCount = this.displayItems.size();
        if (this.visibleRows > this.itemCount) {
            this.visibleRows = this.itemCount;
        } else if (this.visibleRows < this.itemCount) {
            this.showScrollbar = true;
        }
        if (this.showScrollbar) {
            this.itemWidth = this.itemWidth - 5;
        }
    }

    public final int getCount() {
        return this.displayItems.size();
    }

    /**
     * Mode 'a' copies every stored entry; any other mode keeps only entries whose stored mode
     * equals c, preserving newest-first order. New vectors are built, so the lists are never
     * shared with the statics.
     */
    private void loadItems(char c) {
        this.displayItems = new Vector();
        this.itemValues = new Vector();
        String text;
        if (c == 'a') {
            for (int i = 0; i < entryTexts.size(); ++i) {
                text = (String)entryTexts.elementAt(i);
                this.displayItems.addElement(StyledText.parse(text));
            }
            for (int i = 0; i < entryValues.size(); ++i) {
                text = (String)entryValues.elementAt(i);
                this.itemValues.addElement(text);
            }
        } else {
            for (int i = 0; i < entryModes.size(); ++i) {
                Short mode = (Short)entryModes.elementAt(i);
                if (mode != null && mode.shortValue() == c) {
                    text = (String)entryTexts.elementAt(i);
                    this.displayItems.addElement(StyledText.parse(text));
                    text = (String)entryValues.elementAt(i);
                    this.itemValues.addElement(text);
                }
            }
        }
        this.updateLayout();
    }

    /**
     * Entries with mode 'k' are never stored. The text is wrapped in the mode's colour tag and the
     * suffix is appended outside that tag.
     */
    public static void addEntry(char c, String text, String value, String suffix) {
        if (c == 'k') {
            return;
        }
        if (value == null) {
            value = "";
        }
        int color = Log.getColor(c);
        text = new StringBuffer().append(StyledText.colorTag(text, color)).append(suffix).toString();
        Short mode = new Short((short)c);
        // Dropping index 39 before inserting at 0 keeps at most 40 entries, discarding the oldest.
        if (entryModes.size() >= 40) {
            entryTexts.removeElementAt(39);
            entryValues.removeElementAt(39);
            entryModes.removeElementAt(39);
        }
        entryTexts.insertElementAt(text, 0);
        entryValues.insertElementAt(value, 0);
        entryModes.insertElementAt(mode, 0);
        // Keeps an open view in step without a full reload, but only for its own mode or the all
        // tab; other tabs pick the entry up on the next loadItems.
        if (instance != null && (c == instance.getMode() || instance.getMode() == 'a')) {
            instance.displayItems.insertElementAt(StyledText.parse(text), 0);
            instance.itemValues.insertElementAt(value, 0);
            // The view can hold up to 40 rows, just like the store, so index 40 is the oldest row
            // once it overflows.
            if (instance.displayItems.size() > 40) {
                instance.displayItems.removeElementAt(40);
                instance.itemValues.removeElementAt(40);
            }
            instance.updateLayout();
        }
    }

    public final char getMode() {
        return (char)this.modeChars[this.modeIndex];
    }

    /**
     * Returns "" when the selection is past the end, which covers an empty list where
     * selectedIndex is 0.
     */
    public final String getValue() {
        if (this.selectedIndex >= this.itemValues.size()) {
            return "";
        }
        return (String)this.itemValues.elementAt(this.selectedIndex);
    }

    public final String getText() {
        if (this.selectedIndex >= this.displayItems.size()) {
            return "";
        }
        StyledText styledText;
        if ((styledText = (StyledText)this.displayItems.elementAt(this.selectedIndex)) == null) {
            return "";
        }
        return styledText.text;
    }

    public final void paint(Graphics g, int cameraX, int cameraY) {
        int x = this.getX();
        int y = this.getY();
        g.setClip(x, y, this.width, this.height);
        g.setColor(5982543);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(14734761);
        g.fillRect(x, y, this.width, this.rowHeight - 2);
        // Tabs are centred with up to 3 pixels of spare spacing each, e.g. width 240, fontHeight
        // 16 and 7 tabs give tabsWidth 126, spacing min(114/7, 3) = 3, tabWidth 21 and a first
        // tabX 46 pixels in.
        int tabsWidth = (Log.fontHeight + 2) * this.modeCount;
        int spacing = this.width > tabsWidth ? (this.width - tabsWidth) / this.modeCount : 0;
        spacing = spacing > 3 ? 3 : spacing;
        int tabWidth = Log.fontHeight + 2 + spacing;
        int tabX = x + (this.width - tabWidth * this.modeCount) / 2;
        for (int i = 0; i < this.modeCount; ++i, tabX += tabWidth) {
            char label = (char)this.modeLabels[i];
            int boxY = 1;
            int boxX = tabX;
            boolean selected = false;
            if (this.modeIndex == i) {
                selected = true;
            }
            int boxWidth = Log.fontHeight + 2;
            int boxHeight = Log.fontHeight + 4;
            // The selected tab is drawn 2 pixels lower and 2 pixels shorter than the others.
            if (selected) {
                boxY = boxY + 2;
                boxHeight = boxHeight - 2;
            }
            int inset;
            // Centres the box within its slot; with spacing 3 the inset is 1.
            if ((inset = (tabWidth - boxWidth) / 2) > 0) {
                boxX = boxX + inset;
            }
            g.setColor(5308804);
            g.fillRect(boxX, boxY, boxWidth, boxHeight);
            ++boxX;
            ++boxY;
            boxWidth = boxWidth - 2;
            boxHeight = boxHeight - 2;
            if (selected) {
                g.setColor(16747008);
                g.fillRect(boxX, 4, boxWidth, boxHeight);
                g.setColor(16773761);
                g.drawLine(boxX, 4, boxX + boxWidth - 1, 4);
                g.drawLine(boxX, 4, boxX, 4 + boxHeight - 1);
                g.setColor(14701568);
                g.drawLine(boxX, 4 + boxHeight - 1, boxX + boxWidth - 1, 4 + boxHeight - 1);
                g.drawLine(boxX + boxWidth - 1, 4, boxX + boxWidth - 1, 4 + boxHeight - 1);
            } else {
                g.setColor(23121);
                g.fillRect(boxX, 2, boxWidth, boxHeight);
                g.setColor(626048);
                g.fillRect(boxX, 2, boxWidth, boxHeight - 2);
            }
            g.setColor(16580547);
            // Centres the glyph using charWidth, the measured width of the sample string, against
            // the fontHeight-wide box.
            g.drawChar(label, boxX + (Log.fontHeight - this.charWidth) / 2, boxY, 0);
        }
        int listY = y + this.rowHeight;
        int rowY = listY;
        // rowY advances only for non-null items, so a null entry leaves no gap.
        for (int i = this.topIndex; i < this.topIndex + this.visibleRows && i < this.itemCount; ++i) {
            int stringWidth;
            if (i == this.selectedIndex) {
                g.setColor(5129056);
                // The highlight extends 10 pixels past each side, but the clip set at the top cuts
                // it to the widget bounds.
                g.fillRect(x - 10, rowY, this.itemWidth + 20, this.lineHeight);
                g.setColor(16764491);
                g.drawRect(x - 10, rowY, this.itemWidth + 20, this.lineHeight);
            }
            g.setColor(16709814);
            StyledText styledText;
            if ((styledText = (StyledText)this.displayItems.elementAt(i)) != null) {
                if (i == this.selectedIndex) {
                    stringWidth = Log.font.stringWidth(styledText.text);
                    // Marquee for text wider than the row: after 10 painted frames it shifts 6
                    // pixels on every 4th frame (ticks 10, 14, 18, ...). Once the offset passes
                    // the full text width, it restarts at -itemWidth so the text re-enters from
                    // the right.
                    if (stringWidth > this.itemWidth) {
                        ++this.scrollTicks;
                        if (this.scrollTicks >= 10 && (this.scrollTicks - 10 & 3) == 0) {
                            this.scrollOffset += 6;
                            if (this.scrollOffset >= stringWidth) {
                                this.scrollOffset = -this.itemWidth;
                            }
                        }
                    }
                    styledText.draw(g, x - this.scrollOffset, rowY, 0);
                } else {
                    styledText.draw(g, x, rowY, 0);
                }
                rowY += this.lineHeight;
            }
        }
        if (this.showScrollbar) {
            HudRenderer.drawVerticalBar(g, this.getX() + this.width - 5, listY, 5, this.scrollbarHeight, this.visibleRows, this.itemCount, this.topIndex);
        }
        // Restores a full-screen clip so later drawing is not limited to this widget.
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }

    public final void handleKey(int key, int extra) {
        HistoryScreen historyScreen;
        switch (key) {
            case 65537: 
            case 65540: {
                this.performAction(1);
                break;
            }
            case 53: 
            case 65536: {
                this.performAction(0);
                break;
            }
            case 50: {
                // Moving up from the first row wraps to the last item and scrolls so that the last
                // page is shown; otherwise the view scrolls by one row only when the selection
                // leaves the top.
                this.selectedIndex = (historyScreen = this).selectedIndex - 1;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemCount > 0 ? this.itemCount - 1 : 0;
                    this.topIndex = this.itemCount - this.visibleRows;
                    if (this.topIndex < 0) {
                        this.topIndex = 0;
                    }
                } else if (this.selectedIndex < this.topIndex) {
                    historyScreen = this;
                    historyScreen.topIndex = historyScreen.topIndex - 1;
                }
                this.scrollOffset = 0;
                this.scrollTicks = 0;
                break;
            }
            case 56: {
                // Moving down past the last row wraps to the first row and the top of the list.
                this.selectedIndex = (historyScreen = this).selectedIndex + 1;
                if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = 0;
                    this.topIndex = 0;
                } else if (this.selectedIndex >= this.topIndex + this.visibleRows) {
                    historyScreen = this;
                    historyScreen.topIndex = historyScreen.topIndex + 1;
                }
                this.scrollOffset = 0;
                this.scrollTicks = 0;
                break;
            }
            case 52: {
                // Switching tabs wraps around at either end and always returns to the first row
                // with a freshly filtered list.
                --this.modeIndex;
                if (this.modeIndex < 0) {
                    this.modeIndex = this.modeCount - 1;
                }
                this.scrollOffset = 0;
                this.scrollTicks = 0;
                this.topIndex = 0;
                this.selectedIndex = 0;
                this.loadItems(this.getMode());
                break;
            }
            case 54: {
                ++this.modeIndex;
                if (this.modeIndex == this.modeCount) {
                    this.modeIndex = 0;
                }
                this.scrollOffset = 0;
                this.scrollTicks = 0;
                this.topIndex = 0;
                this.selectedIndex = 0;
                this.loadItems(this.getMode());
            }
        }
    }

    public final String getTitle() {
        return null;
    }

    /**
     * Only drops the cached instance, so the next getInstance builds a new screen on the all tab,
     * while the static history is kept.
     */
    public final void reset() {
        instance = null;
    }

    public final void refresh() {
    }
}
