/*
 * Shows a scrollable list of named groups, drawn as a framed panel with a title bar, a scroll bar
 * and a down arrow. Each group is a header row that can be expanded to list its child entries
 * beneath it. The parallel per-group arrays are flattened by rebuildRows into the rows text array
 * plus groupRows, the row index of each header, and every change to them rebuilds. onKey moves
 * cursor and scrollTop and toggles groups, while paint reads them and stores visibleRows, which
 * onKey needs for scrolling, so scrolling only behaves after a first paint. Callers read the
 * choice through getSelection, getCurrentName and getCurrentValue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GroupedList extends Screen
{

    /**
     * The title bar is one text line plus 6 pixels, and the list area starts below it.
     */
    private static final int headerHeight = GameUtils.lineHeight + 6;
    private static final int footerHeight = HudRenderer.edgeHeight;

    private static final int rowHeight = GameUtils.lineHeight;

    private String[] names;
    private String[] subtitles;
    private ItemEntry[][] subItems;
    /**
     * Per-group expanded flag: a header shows a full-width minus when it is set and a plus when it
     * is clear, and only expanded groups get child rows.
     */
    private boolean[] checked;
    /**
     * Per-group flag that is consulted only when a collapsed header is selected; a clear flag
     * blocks expansion and fires action 9 instead.
     */
    private boolean[] enabled;

    /**
     * Flattened display text with one entry per list row, rebuilt by rebuildRows and indexed by
     * cursor.
     */
    private String[] rows;
    /**
     * Row index of each group's header within rows, ascending in group order; it stays null while
     * names is null.
     */
    private int[] groupRows;
    private int cursor;
    private int scrollTop;
    private int rowCount;
    /**
     * Number of whole rows that fit in the list area, written by paint and read by onKey; it is
     * zero until the first paint.
     */
    private int visibleRows;

    public GroupedList(int x, int y, int width, int height, String[] names, String[] subtitles, ItemEntry[][] subItems)
    {
        super((short) 23);

        this.posX = x;
        this.posY = y;
        // Screen's padding and counter fields hold the panel width and height here.
        this.padding = width;
        this.counter = height;

        this.names = names;
        this.subtitles = subtitles;
        // sub items start empty; setSubItems fills them
        this.subItems = null;
        if (names != null)
        {
            checked = new boolean[names.length];
            enabled = new boolean[names.length];
            for (var i = 0; i < names.length; ++i)
            {
                checked[i] = false;
                enabled[i] = false;
            }
            // Gives every group an empty child slot, so rebuildRows and setSubItems can index
            // subItems by group.
            if (this.subItems == null) this.subItems = new ItemEntry[names.length][];
        }

        // With names null, subItems stays null and rebuildRows yields the single placeholder row.
        rebuildRows();
    }

    public final void onShow()
    {
    }



    public final void paint(Graphics g, int g0, int t)
    {
        var y_ = posY;

        // 背景
        g.setColor(0xFEF1C2);
        g.fillRect(posX, y_, padding, counter);

        //绘制边框
        HudRenderer.drawTiledFrame(g, posX, y_, padding, counter, -1);

        // 标题栏底色
        HudRenderer.drawInsetBox(g, posX + 2, y_ + 2, padding - 4, headerHeight - 4, 0xA23844, 0xFF9E9E, 2);

        // 轮廓
        HudRenderer.drawCornerFlags(g, posX, y_, padding, counter, 1);

        //标题
        g.setColor(0xA5323F);
        g.drawString(GameUtils.text(1213), posX + (padding >> 1), y_ + (headerHeight / 2) + (GameUtils.lineHeight / 2), Graphics.BOTTOM | Graphics.HCENTER);

        //列表
        y_ += headerHeight;
        // The list area is what remains between the title bar and the footer.
        var  height_ = counter - headerHeight - footerHeight;
        var x_ = posX + 2;
        var width_ = padding - 4;
        var cursor_ = cursor;
        var scrollTop_ = scrollTop;

        if (rows != null)
        {
            int length;
            length = this.rows.length;
            visibleRows = (height_ - 2) / rowHeight;
            // When the cursor is below the window, the drawn window is recentred on it in this
            // local copy only; e.g. visibleRows 8, cursor 12 and scrollTop 0 draw from row 8,
            // while the stored scrollTop stays 0.
            if (cursor_ >= scrollTop_ + visibleRows) {
                scrollTop_ = cursor_ - (visibleRows >> 1);
            }
            // The row pitch spreads the whole list height over the visible rows, so it can be
            // slightly larger than rowHeight.
            var h = height_ / visibleRows;
            // Leaves 10 pixels for the scroll bar, but only when there are more rows than fit in
            // the window.
            var w = width_ - (visibleRows < length ? 10 : 0);
            for (int i = 0; i < visibleRows; ++i)
            {
                // Skips slots past the last row, which leaves the rest of a short list empty.
                if (scrollTop_ + i < 0 || scrollTop_ + i >= this.rows.length)
                    continue;
                var isGroupRow = false;
                // Header rows are found by scanning groupRows for the absolute row index.
                if (groupRows != null)
                {
                    for (var gi = 0;  gi <  groupRows.length; ++gi)
                    {
                        if ((scrollTop_ + i) == groupRows[gi])
                        {
                            isGroupRow = true;
                            break;
                        }
                    }
                }
                // Headers are inset 1 pixel on every side, while child rows are indented 8 pixels
                // and use the full pitch.
                var px = isGroupRow ? 1 : 8;
                var py = isGroupRow ? 1 : 0;
                if (cursor_ == scrollTop_ + i)
                {
                    g.setColor(0xFFCE4B);
                    g.fillRect(x_ + px, y_ + h * i + 1 + py, w - (px << 1), h - (py << 1));
                    // Text sits on the bottom edge of its slot, 10 pixels in from the left edge of
                    // the list.
                    HudRenderer.drawOutlinedText(g, 0xFF0000, 0xFFFFFF, this.rows[scrollTop_ + i], x_ + 10, y_ + h * (i + 1), Graphics.BOTTOM | Graphics.LEFT);
                }
                else if (isGroupRow)
                {
                    g.setColor(0xD4BA93);
                    g.fillRect(x_ + px, y_ + h * i + 1 + py, w - (px << 1), h - (py << 1));
                    HudRenderer.drawOutlinedText(g, 0x604B48, 0xFFFFFF, this.rows[scrollTop_ + i], x_ + 10, y_ + h * (i + 1), Graphics.BOTTOM | Graphics.LEFT);
                }
                else
                {
                    g.setColor(0xC0BA97);
                    g.fillRect(x_ + px, y_ + h * i + 1 + py, w - (px << 1), h - (py << 1));
                    g.setColor(0x604B48);
                    g.drawString(this.rows[scrollTop_ + i], x_ + 10, y_ + h * (i + 1), Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            //滚动条
            HudRenderer.drawVerticalSlider(g, x_ + width_ - 12, y_, 10, height_, scrollTop_, cursor_ - scrollTop_, visibleRows, length, HudRenderer.frameImage, 0xFFF29B, 0x4C53);
            //向下箭头
            if ((scrollTop_ + visibleRows) < length)
            {
                // The arrow below the list appears only while rows remain beneath the drawn
                // window.
                HudRenderer.drawBox(g, x_ + (width_ >> 1), y_ + height_, Graphics.TOP | Graphics.HCENTER, 3);
            }
        }

    }

    public final void setSubItems(String name, ItemEntry[] subs)
    {
        // Null or empty child arrays are ignored, so a group's children cannot be cleared through
        // this method.
        if (names == null || subs == null || subs.length <= 0) return;
        byte idx;
        // An unknown name makes indexOf2 return a negative value, which ends the call.
        if ((idx = GameUtils.indexOf2(names, name)) < 0
                || idx >= names.length)
            return;
        if (subItems == null)
            subItems = new ItemEntry[names.length][];
        // Replaces the group's children, then rebuilds so the change shows whenever the group is
        // expanded.
        subItems[idx] = subs;

        rebuildRows();
    }

    public final void selectSubItem(String name, int id)
    {
        if (names == null || subItems == null || groupRows == null) return;
        byte idx;
        if ((idx = GameUtils.indexOf2(names, name)) < 0
                || idx >= names.length || idx >= groupRows.length)
            return;

        ItemEntry[] subs;
        if ((subs = subItems[idx]) == null) return;

        // found ends as the index of the first child whose type equals id, or stays -1.
        var found = -1;
        for (var j = 0;  j <  subs.length;  j++)
        {
            ItemEntry si;
            if ((si = subs[j]) != null
                    && id == si.type)
            {
                found = j;
                break;
            }
        }

        // Children have rows only while their group is expanded.
        if (!checked[idx]) return;
        var row = groupRows[idx];
        if (found < 0)
        {
            // When no child has the requested id, the cursor goes to the group's first child row;
            // rows are only built for expanded groups, so collapsed groups are skipped above.
            if (subs.length >= 1) cursor = row + 1;
            return;
        }
        // Child j sits j+1 rows after its header; e.g. a header at row 3 and found 2 give cursor
        // 6. Only cursor moves here, and paint recentres the drawn window if needed.
        row = row + (found + 1);
        if (row < 0 || row >= rows.length) return;
        cursor = row;
    }

    private void rebuildRows()
    {
        // The placeholder row starts with '*', which the select branch of onKey ignores.
        if (names == null || subItems == null || checked == null)
        {
            rows = new String[1];
            rows[0] = "*" + GameUtils.text(405);
            return;
        }
        var n = names.length;
        groupRows = new int[n];


        Vector list = new Vector();
        for (var i = 0;  i <  n; ++i)
        {
            // The markers are full-width characters, which onKey matches to tell a collapse from
            // an expand.
            var plus = checked[i] ? "－" : "＋";
            var s = plus + names[i];
            if (subtitles != null && i >= 0 && i < subtitles.length)
                s += subtitles[i];
            // The size is recorded before adding, so it is the header's own row index.
            groupRows[i] = list.size();
            list.addElement(s);

            // A collapsed group, or one without children, contributes only its header row.
            if (!(checked[i] && subItems[i] != null)) continue;

            for (var j = 0;  j <  subItems[i].length; ++j)
            {
                // The last child gets an elbow connector and the others a tee; e.g. A expanded
                // with x and y, then B collapsed, gives rows '－A', '  |-x', '  |_y', '＋B' and
                // groupRows {0, 3}.
                if (j == subItems[i].length - 1)
                    list.addElement("  |_" + subItems[i][j].getDisplayName());
                else
                    list.addElement("  |-" + subItems[i][j].getDisplayName());
            }
        }

        rows = new String[list.size()];
        list.copyInto(this.rows);
        // rowCount is the bound that onKey uses for wrapping the cursor.
        rowCount = rows.length;
    }

    public final String getSelection()
    {
        if (rows == null) return null;
        if (cursor >= 0 && cursor < rows.length)
            return rows[cursor];
        return null;
    }

    private int groupIndexOfCursor()
    {
        // Returns the group whose header is at or above the cursor, relying on groupRows being
        // ascending; e.g. groupRows {0, 3} and cursor 2 stop at i 1 and give group 0.
        if (groupRows == null || groupRows.length <= 0) return -1;
        if (groupRows.length == 1) return 0;

        for (var i = 0;  i <  groupRows.length;  i++)
        {
            if (groupRows[i] > cursor) return i - 1;
        }
        // A cursor at or past the last header belongs to the last group.
        return groupRows.length - 1;
    }

    private int cursorHeaderIndex()
    {
        // Unlike groupIndexOfCursor, this matches header rows only, so it gives -1 on a child row.
        if (groupRows == null) return -1;
        for (var i = 0;  i <  groupRows.length;  i++)
        {
            if (cursor == groupRows[i]) return i;
        }
        return -1;
    }

    public final void onKey(int key, int gameAction)
    {
        switch (key)
        {
            // Keypad 2 moves up one row, and wrapping from the top goes to the last row with the
            // last page shown; e.g. rowCount 12 and visibleRows 8 give cursor 11 and scrollTop 4.
            case 50:

                if (--cursor < 0)
                {
                    cursor = rowCount - 1;
                    scrollTop = (rowCount - visibleRows >= 0)
                            ? (rowCount - visibleRows) : 0;
                }

                // Scrolls up just enough to keep the cursor at the top of the window.
                if (cursor < scrollTop)
                {
                    scrollTop = cursor;
                }
                return;

            // Keypad 8 moves down one row, wrapping to the first row.
            case 56:

                if (++cursor >= rowCount)
                {
                    cursor = 0;
                    scrollTop = 0;
                }

                // A single step down leaves the cursor at most one row below the window, so one
                // step of scrolling is enough.
                if (cursor >= scrollTop + visibleRows)
                {
                    scrollTop++;
                }
                return;


            case 65537:
            case 65540:

                fireAction(1);
                break;

            // Keypad 5 or 65536 selects; the trimmed row text tells headers (full-width markers),
            // the placeholder ('*') and child rows apart.
            case 53:
            case 65536:

            {
                String t;
                if ((t = getSelection()) == null) return;
                // Collapsing leaves the cursor on the same header, because only rows after it are
                // removed.
                if (t.trim().startsWith("－")) {
                    int idx;
                    if ((idx = cursorHeaderIndex()) < 0 || idx >= checked.length) return;
                    checked[idx] = false;

                    rebuildRows();


                    // When all rows now fit, scrolling back to the top shows the whole list.
                    if (rows.length <= visibleRows) {
                        scrollTop = 0;
                    }
                }
                else if (t.trim().startsWith("＋")) {
                    int idx;
                    if ((idx = cursorHeaderIndex()) < 0 || idx >= checked.length) return;
                    if (!(enabled[idx])) {
                        this.fireAction(9);
                        return;
                    }
                    checked[idx] = true;

                    rebuildRows();
                }
                else if (!t.trim().startsWith("*")) {
                    fireAction(0);
                }
            }
            return;
            default:
                break;
        }
    }

    public final void onTick()
    {
    }

    public final void setChecked(int index, boolean checked) {
        if (this.checked == null) return;
        if (index < 0 || index >= this.checked.length) return;
        // Sets the flag value passed.
        this.checked[index] = checked;
        // Rebuilding makes the new expanded state appear at once.
        rebuildRows();
    }

    public final void setEnabled(int index, boolean enabled) {
        if (this.enabled == null) return;
        if (index < 0 || index >= this.enabled.length) return;
        // Sets the flag value passed.
        this.enabled[index] = enabled;
        // enabled does not change any row text; it only matters when a collapsed header is
        // selected.
        rebuildRows();
    }

    public final String getCurrentName() {
        int l;
        // Gives a name only when the cursor is on a header row; child rows, or no groups at all,
        // give an empty string.
        if ((l = cursorHeaderIndex()) < 0
                || l >= names.length)
            return "";
        return names[l];
    }

    public final int getCurrentValue() {
        var grpIdx = groupIndexOfCursor();
        // The child index is the offset below the group's header minus one, so a header row gives
        // -1; e.g. groupRows {0, 3} and cursor 2 give group 0 and child 1.
        var subIdx = groupRows == null ? -1 : (groupIndexOfCursor() < 0 ? -1 : cursor - groupRows[groupIndexOfCursor()] - 1);

        // Negative results tell failures apart: -1 for no data, -2 for no group, -3 for a group
        // without children, -4 for the cursor on a header or past the children, and -5 for an
        // empty entry.
        if (names == null || subItems == null)
            return -1;
        if (grpIdx < 0 || grpIdx >= names.length)
        {
            return -2;
        }
        ItemEntry[] subs;
        if ((subs = subItems[grpIdx]) == null)
            return -3;
        if (subIdx < 0 || subIdx >= subs.length)
            return -4;
        ItemEntry si;
        if ((si = subs[subIdx]) == null)
            return -5;
        return si.type;
    }
}
