/*
 * Keeps a filterable, scrollable list of recent message lines, split into tabs by each line's
 * first character. A single shared instance is built by getInstance; it fills items from
 * GameCanvas.messages or GameCanvas.messageList through filterItems. addRecent pushes new lines
 * onto the front, capped at maxHistory. paint draws the tab strip, rows and scrollbar, and
 * registers touch regions that onTouch resolves. Region ids below tabCount are tabs, tabCount plus
 * a row index is a list row, and 10001 is the scrollbar thumb. Keys and taps change tabIndex,
 * topIndex and selectedIndex; onShow drops the instance and clears the per-line caches.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RecentListScreen extends Screen

{
    /**
     * Recomputed in the constructor as the line height plus 8; it separates the tab strip from the
     * first row.
     */
    private int headerHeight;
    private boolean scrollable;
    /**
     * Index into items of the highlighted row. topIndex is the first row drawn, and visibleCount
     * is how many rows are drawn from there.
     */
    private int selectedIndex;
    private int topIndex;
    private int visibleCount;
    private int itemCount;
    private int rowHeight;
    private int visibleRows;
    /**
     * Y of the first row, saved by paint so that scrollbar touches can map positions back to rows.
     */
    private int listTop;
    private int scrollBarHeight;
    private int itemWidth;
    private int listHeight;
    private int cjkCharWidth;
    /**
     * Shared instance. addRecent only records lines while it exists, and onShow sets it back to
     * null.
     */
    public static RecentListScreen instance;
    private Vector items;
    /**
     * Parallel to tabLabels: tabCodes holds the character a line must start with to appear in that
     * tab, and tabLabels holds the glyph drawn on the tab.
     */
    private static short[] tabCodes;
    private static int[] tabLabels;
    private static int maxHistory;
    private static int tabIndex;
    private int tabCount;
    /**
     * Marquee state for the selected row. It is reset whenever the selection or the tab changes,
     * so a new row starts unscrolled.
     */
    private int textScrollOffset;
    private int textScrollTicks;
    /**
     * Scrollbar drag keeps the touch's distance from the thumb top. List drag keeps the last y
     * already turned into whole rows.
     */
    private int dragStartOffset;
    private int dragStartY;
    private boolean draggingScrollbar;
    private boolean draggingList;
    /**
     * Set by any movement during a list drag, so the release that ends a drag is not also treated
     * as a tap.
     */
    private boolean dragMoved;

    public RecentListScreen()
    {
        super((short)99);
        headerHeight = 26;
        scrollable = false;
        items = new Vector();
        textScrollOffset = 0;
        textScrollTicks = 0;
        dragStartOffset = 0;
        dragStartY = -1;
        draggingScrollbar = false;
        draggingList = false;
        dragMoved = false;
        rowHeight = GameUtils.lineHeight;
        int ipos = 0;
        RecentListScreen screen = this;
        posX = ipos;
        ipos = 0;
        screen = this;
        posY = ipos;
        padding = GameRenderer.screenWidth;
        counter = GameRenderer.screenHeight;
        headerHeight = GameUtils.lineHeight + 4 + 2 + 2;
        // Example: a 320-pixel screen with a 16-pixel line and a 20-pixel command panel gives
        // header 24 and list height 320 - 24 - 12 - 20 = 264, so 16 whole rows fit.
        listHeight = (counter - headerHeight) - 12;
        listHeight -= GameRenderer.cmdPanelHeight;
        visibleRows = listHeight / rowHeight;
        // Tab labels are single CJK glyphs, so this width is used to centre each glyph in its
        // tile.
        cjkCharWidth = GameUtils.smallFont.stringWidth("\u4E16");
        tabCount = tabCodes.length;
        // The static tables are already set up by the class initializer before this runs, so
        // tabCount and the current tab are valid here.
        filterItems(getCurrentTab());
    }

    public static RecentListScreen getInstance()
    {
        if(instance == null)
        {
            instance = new RecentListScreen();
            instance.setOffset((byte)0, (byte)1);
        }
        return instance;
    }

    /**
     * Caps visibleCount at the item count and marks the list as scrollable only when there are
     * more items than rows; a scrollable list also gives up panelPadding of row width for the bar.
     */
    private void updateLayout()
    {
        scrollable = false;
        itemWidth = padding - 12 - 2;
        visibleCount = visibleRows;
        RecentListScreen screen = this;
        itemCount = items.size();
        if(visibleCount > itemCount)
        	visibleCount = itemCount;
        else
        if(visibleCount < itemCount)
        	scrollable = true;
        if(scrollable)
        	itemWidth -= GameRenderer.panelPadding;
    }

    public final int getItemCount()
    {
        return items.size();
    }

    /**
     * The tab code 'a' keeps every line, and 'z' reads from messageList instead of messages; any
     * other code keeps lines whose first character matches. A null source leaves the current items
     * untouched.
     */
    private void filterItems(char cname)
    {
        Object source = GameCanvas.messages;
        if(cname == 'z')
        	source = GameCanvas.messageList;
        if(source == null)
        	return;
        // Each rebuild also clears the cached text on the shared message lines.
        clearItemCaches();
        items = new Vector();
        int nlen = ((Vector) (source)).size();
        for(int i = 0; i < nlen; i++)
        {
            ColoredLine line = (ColoredLine)((Vector) (source)).elementAt(i);
            if(cname == 'a' || cname == line.getFirstChar())
            	items.addElement(line);
        }

        updateLayout();
    }

    public static void addRecent(ColoredLine cline)
    {
        if(instance == null)
        	return;
        if(cline == null)
        	return;
        // Lines whose first character code is 107 are never added.
        int i = cline.getFirstChar();
        if(i == 107)
        	return;
        if(i == getCurrentTab() || getCurrentTab() == 'a')
        {
            // Trimming the tail before inserting at the front keeps at most maxHistory entries.
            // For example, with 40 items, index 39 is removed and the new line becomes index 0.
            while(instance.items.size() >= maxHistory)
            	instance.items.removeElementAt(maxHistory - 1);
            instance.items.insertElementAt(cline, 0);
            instance.updateLayout();
            // Inserting at the front shifts every row down by one, so advancing the selection
            // keeps it on the same line. The selection wraps to 0 if it runs past the end.
            instance.selectNext();
        }
    }

    public static char getCurrentTab()
    {
        // An out-of-range tab index is reset to 0, so the lookup below cannot fail.
        if(tabIndex < 0 || tabIndex >= tabCodes.length)
        	tabIndex = 0;
        return (char)tabCodes[tabIndex];
    }

    /**
     * Returns an empty string instead of null when nothing valid is selected or the line has no
     * label.
     */
    public final String getSelectedName()
    {
        if(selectedIndex >= 0 && selectedIndex < items.size())
        {
            ColoredLine cline = (ColoredLine)items.elementAt(selectedIndex);
            if(cline == null)
            	return "";
            if(cline.label == null)
            	return "";
            return cline.label;
        } else
        {
            return "";
        }
    }

    public final ColoredLine getSelectedItem()
    {
        if(selectedIndex >= 0 && selectedIndex < items.size())
        	return (ColoredLine)items.elementAt(selectedIndex);
        else
        	return null;
    }

    public final void paint(Graphics g, int i, int j)
    {
        RecentListScreen screen = this;
        int left = posX;
        screen = this;
        int top = posY;
        g.setClip(left, top, padding, counter);
        g.setColor(5982543);
        g.fillRect(left, top, padding, counter);
        g.setColor(14734761);
        g.fillRect(left, top, padding, headerHeight + GameRenderer.cmdPanelHeight - 2);
        // Each tab needs the line height plus 2, and spare width is shared out as a gap of at most
        // 3. For example, width 240 with an 18-pixel tab over 8 tabs gives a spare of 96, so the
        // gap is 3, the slot is 21 and the strip starts at 36.
        int tabsWidth = (GameUtils.lineHeight + 2) * tabCount;
        int tabGap = 0;
        if(padding > tabsWidth)
        	tabGap = (padding - tabsWidth) / tabCount;
        if(tabGap > 3)
        	tabGap = 3;
        int tabWidth = (GameUtils.lineHeight + 2) + tabGap;
        int tabX = left + (padding - tabWidth * tabCount) / 2;
        int tabY = 1 + GameRenderer.cmdPanelHeight;
        for(int c = 0; c < tabCount; c++)
        {
        	char label = (char)tabLabels[c];
        	int slotWidth = tabWidth;
        	char labelChar = label;
        	int tabNo = c;
        	
        	int tileY = tabY;
        	int tileX = tabX;
        	Graphics g1 = g;
        	screen = this;
        	int selected = 0;
            if(tabIndex == tabNo)
            	selected = 1;
            int tileW = GameUtils.lineHeight+2;
            int tileH = GameUtils.lineHeight+4;
            // The selected tab is drawn 2 pixels lower and shorter, then filled with light top and
            // left edges and dark bottom and right edges. Unselected tabs get a two-tone fill
            // instead.
            if(selected !=0){
            	tileY +=2;
            	tileH -=2;
            }
                
            int tileOffset = (slotWidth - tileW) / 2;
            if(tileOffset > 0)
            	tileX += tileOffset;
            g1.setColor(5308804);
            g1.fillRect(tileX, tileY, tileW, tileH);
            tileX++;
            tileY++;
            tileW -=2;
            tileH -=2;
            if(selected!=0){
                g1.setColor(16747008);
                g1.fillRect(tileX, tileY, tileW, tileH);
                g1.setColor(16773761);
                g1.drawLine(tileX, tileY, (tileX + tileW) - 1, tileY);
                g1.drawLine(tileX, tileY, tileX, (tileY + tileH) - 1);
                g1.setColor(14701568);
                g1.drawLine(tileX, (tileY + tileH) - 1, (tileX + tileW) - 1, (tileY + tileH) - 1);
                g1.drawLine((tileX + tileW) - 1, tileY, (tileX + tileW) - 1, (tileY + tileH) - 1);
            }else{
                g1.setColor(23121);
                g1.fillRect(tileX, tileY, tileW, tileH);
                g1.setColor(626048);
                g1.fillRect(tileX, tileY, tileW, tileH-2);
            }
            g1.setColor(16580547);
            g1.drawString((new StringBuffer()).append("").append(labelChar).toString(), tileX + (GameUtils.lineHeight - cjkCharWidth) / 2, tileY, 0);
            int innerW = tileW;
            // The touch region covers the whole slot including the gap, with the tab number as its
            // id.
            addRegion(new Integer(c), tabX, tabY, tabWidth, GameUtils.lineHeight+4);
            tabX += tabWidth;
        }

        left += 14;
        int rowY = tabY + headerHeight;
        listTop = rowY;
        for(int index = topIndex; index < topIndex + visibleCount && index < itemCount; index++)
        {
            if(index == selectedIndex)
            {
                g.setColor(5129056);
                int inset = 10 + 10;
                g.fillRect(left - inset, rowY, itemWidth + inset*2, rowHeight);
                g.setColor(16764491);
                g.drawRect(left - inset, rowY, itemWidth + inset*2, rowHeight);
            }
            // Row regions are offset by tabCount so that they never collide with the tab ids.
            addRegion(new Integer(tabCount + index), left, rowY, itemWidth - 2, rowHeight);
            g.setColor(16709814);
            ColoredText cs;
            if((cs = ((ColoredLine)items.elementAt(index)).getParts()) != null)
            {
                if(index == selectedIndex)
                {
                    int textWidth = 0;
                    // marquee: after a short delay, shift long text left every fourth tick
                    if((textWidth = GameUtils.smallFont.stringWidth(cs.text)) > itemWidth)
                    {
                        textScrollTicks++;
                        // Counting starts on the selected row's paints. After 10 paints, the text
                        // shifts 6 pixels on every fourth paint. Once the offset reaches the text
                        // width, it jumps to -itemWidth so the text re-enters from the right.
                        if(textScrollTicks >= 10 && (textScrollTicks - 10 & 3) == 0)
                        {
                        	textScrollOffset += 6;
                        	if(textScrollOffset >= textWidth)
                        		textScrollOffset = -itemWidth;
                        }
                    }
                    cs.draw(g, left - textScrollOffset, rowY, 0);
                } else
                {
                    cs.draw(g, left, rowY, 0);
                }
                if(((ColoredLine)items.elementAt(index)).color >= 0)
                {
                    int icon = ((ColoredLine)items.elementAt(index)).color;
                    int iconX = posX + 1;
                    // The icon scrolls with the selected row's marquee text; the full panel clip
                    // is set again after drawing it.
                    if(index == selectedIndex)
                    	iconX -= textScrollOffset;
                    int iconSize = 12;
                    GameRenderer.drawSmallIcon(g, icon, iconX, rowY + (GameUtils.lineHeight - iconSize >> 1));
                    g.setClip(posX, posY, padding, counter);
                }
                rowY += rowHeight;
            }
        }

        if(scrollable)
        {
            screen = this;
            int barX = (posX + padding) - GameRenderer.panelPadding;
            scrollBarHeight = listHeight;
            // The thumb's offset and length are proportional to the hidden rows. Example: list
            // height 264, 40 items, 16 visible and topIndex 10 give offset 66 and length 262*16/40
            // = 104.
            int thumbY = (scrollBarHeight * topIndex) / itemCount;
            int thumbHeight = (scrollBarHeight - 2) * visibleCount / itemCount;
            int barTop = listTop;
            thumbY += barTop;
            // Only the thumb gets a touch region, so presses on the rest of the bar do nothing.
            addRegion(new Integer(10001), barX, thumbY, GameRenderer.panelPadding, thumbHeight);
            GameRenderer.drawFramedBar(g, barX, barTop, GameRenderer.panelPadding, listHeight, visibleCount, itemCount, topIndex);
        }
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
    }

    /**
     * Moving past the last item wraps to the top. Moving past the bottom of the view scrolls it by
     * exactly one row.
     */
    private final void selectNext()
    {
        selectedIndex++;
        if(selectedIndex >= itemCount)
        {
            selectedIndex = 0;
            topIndex = 0;
            return;
        }
        if(selectedIndex >= topIndex + visibleCount)
        	topIndex++;
    }

    private void setSelectedIndex(int i)
    {
        // An index inside the view just moves the highlight, while an index above the view scrolls
        // that row to the top.
        if(i < topIndex + visibleCount && i >= topIndex)
        {
            selectedIndex = i;
            return;
        }
        if(i < topIndex)
        {
            selectedIndex = i;
            topIndex = selectedIndex;
            return;
        }
        if(i >= topIndex + visibleCount)
        {
            selectedIndex = i + visibleCount;
            topIndex = selectedIndex;
        }
    }

    public final void onTouch(int x, int y, byte event)
    {
        // Event 1 starts a drag, 2 continues it and 3 ends it. Event 0 and negative coordinates
        // are ignored.
        if(event == 0 || x < 0 || y < 0)
        	return;
        int regionId = -1;
        Integer identifier;
        if((identifier = (Integer)findRegionAt(x, y)) != null)
        	regionId = identifier.intValue();
        switch(event)
        {
        case 1: // '\001'
            if(regionId == 10001)
            {
                draggingScrollbar = true;
                // Recomputes the thumb top the same way paint does, so the thumb keeps its grip
                // point while it is dragged.
                int thumbTop = (listTop + (scrollBarHeight * topIndex) / itemCount);
                dragStartOffset = y - thumbTop;
                return;
            }
            // A drag can start only on a row region, not on a tab.
            if(regionId - tabCount < 0 || regionId - tabCount >= itemCount)
                break;
            draggingList = true;
            dragStartY = y;
            return;

        case 3: // '\003'
            draggingList = false;
            draggingScrollbar = false;
            boolean wasDragged = dragMoved;
            dragMoved = false;
            if(regionId < 0)
            	break;
            if(regionId == 1001)
            {
                onKey(50, 0);
                return;
            }
            if(regionId == 1002)
            {
                onKey(56, 0);
                return;
            }
            if(regionId == 10001)
            {
                break;
            }
            // A release that ends a moved drag is not a tap, so it neither changes tabs nor
            // selects a row.
            if(wasDragged)
            	break;
            if(regionId < tabCount && regionId >= 0)
            {
                if(regionId == tabIndex)
                	break;
                tabIndex = regionId;
                textScrollOffset = 0;
                textScrollTicks = 0;
                topIndex = 0;
                selectedIndex = 0;
                filterItems(getCurrentTab());
                // Regions are cleared because the old rows no longer match the new list; paint
                // registers fresh ones.
                regions.clear();
                return;
            }
            if(regionId >= tabCount)
            {
                // Tapping the row that is already selected acts like key 5 and fires the primary
                // action. A tap on any other row only selects it.
                if(regionId - tabCount == selectedIndex)
                {
                    onKey(53, 0);
                    break;
                }
                selectedIndex = regionId - tabCount;
                textScrollOffset = 0;
                textScrollTicks = 0;
            }
            break;

        case 2: // '\002'
            if(draggingScrollbar)
            {
                int thumbHeight = (scrollBarHeight - 2) * visibleCount / itemCount;
                int thumbY = y - dragStartOffset;
                int thumbBottom = thumbY + thumbHeight;
                if(thumbY < listTop)
                	thumbY = listTop;
                if(thumbBottom > listTop + scrollBarHeight)
                	thumbY = (listTop + scrollBarHeight) - thumbHeight;
                // Maps the clamped thumb position linearly onto the range of top rows. Example:
                // thumb length 104 on a 264 bar with 40 items and 16 visible gives 80*24/160 = 12
                // for a thumb 80 pixels down.
                int newTop = (thumbY - listTop) * (itemCount - visibleCount) / (scrollBarHeight - thumbHeight);
                topIndex = newTop;
                // Pulls the selection back into the new view, so keyboard moves continue from a
                // visible row.
                if(selectedIndex < newTop)
                {
                    setSelectedIndex(newTop);
                } else
                if(selectedIndex >= newTop + visibleCount)
                	setSelectedIndex((newTop + visibleCount) - 1);
                topIndex = newTop;
                regions.clear();
                return;
            }
            if(draggingList)
            {
                int delta;
                int rowDelta;
                if((delta = y - dragStartY) != 0)
                	dragMoved = true;
                // Only whole rows are consumed, and dragStartY advances by the consumed pixels so
                // the remainder carries over. Example: with 16-pixel rows, a 37-pixel move scrolls
                // 2 rows and keeps 5 pixels.
                rowDelta = delta / rowHeight;
                dragStartY += rowDelta * rowHeight;
                int newTop = topIndex;
                newTop += rowDelta;
                if(newTop < 0)
                	newTop = 0;
                // visibleCount never exceeds itemCount after updateLayout, so this upper bound is
                // never negative.
                if(newTop >= itemCount - visibleCount)
                	newTop = itemCount - visibleCount;
                topIndex = newTop;
                regions.clear();
                return;
            }
            break;
        }
    }

    public final void onKey(int i, int j)
    {
        // Only the first argument is looked at. Keys 4 and 6 cycle the tabs with wrap-around, and
        // keys 2 and 8 move the selection.
        switch(i)
        {
        case 52: // '4'
            tabIndex--;
            if(tabIndex < 0)
            	tabIndex = tabCount - 1;
            textScrollOffset = 0;
            textScrollTicks = 0;
            topIndex = 0;
            selectedIndex = 0;
            filterItems(getCurrentTab());
            return;

        case 54: // '6'
            tabIndex++;
            if(tabIndex == tabCount)
            	tabIndex = 0;
            textScrollOffset = 0;
            textScrollTicks = 0;
            topIndex = 0;
            selectedIndex = 0;
            filterItems(getCurrentTab());
            return;

        case 56: // '8'
            selectNext();
            textScrollOffset = 0;
            textScrollTicks = 0;
            regions.clear();
            return;

        case 50: // '2'
            selectedIndex--;
            if(selectedIndex < 0)
            {
                selectedIndex = itemCount - 1;
                // Wrapping from the first row to the last also scrolls so that the final page is
                // shown.
                topIndex = itemCount - visibleCount;
                if(topIndex < 0)
                	topIndex = 0;
            } else
            if(selectedIndex < topIndex)
            	topIndex--;
            textScrollOffset = 0;
            textScrollTicks = 0;
            regions.clear();
            return;

        case 53: // '5'
        case 65536:
            // Key 5 and code 65536 fire action 0; codes 65537 and 65540 fire action 1.
            fireAction(0);
            return;

        case 65537:
        case 65540:
            fireAction(1);
            return;
        }
    }

    public final String getSelection()
    {
        return null;
    }

    public final void onTick()
	{
	}

	public final void onShow()
    {
        // Besides the caches, the shared instance is dropped, so addRecent does nothing until
        // getInstance builds a new list.
        clearItemCaches();
        instance = null;
        GameState.itemCache = null;
    }

    /**
     * Nulls the cached text fields on each line in GameCanvas.messages. Lines that are only in
     * messageList are not touched.
     */
    public static void clearItemCaches()
    {
        if(GameCanvas.messages == null)
        	return;
        for(int i = 0; i < GameCanvas.messages.size(); i++)
        {
            ColoredLine line;
            if((line = (ColoredLine)GameCanvas.messages.elementAt(i)) != null)
            {
            	line.lastText = null;
            	line.texts = null;
            }
        }

    }

    static
    {
        instance = null;
        tabCodes = (new short[] {
            97, 113, 103, 109, 100, 116, 120, 122
        });
        tabLabels = (new int[] {
            20840, 19990, 22269, 23494, 38431, 21306, 31995, 25112
        });
        // Cap on the list length kept by addRecent.
        maxHistory = 40;
        tabIndex = 0;
    }
}
