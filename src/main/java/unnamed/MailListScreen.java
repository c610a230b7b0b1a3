/*
 * Shows a scrollable list of mail categories in which group-title rows are skipped by key
 * movement. Row texts live in rowLabels, the title row positions in specialRows, and the
 * highlighted row and first visible row in cursor and topRow. Each paint recomputes pageSize and
 * pageRows from the screen height and registers a touch region per visible row plus scrollbar
 * regions; onTouch resolves touches through those regions. Keys and touches both move the cursor
 * through moveUp and moveDown, which keep topRow following it, and a confirm reaches the owner
 * through fireAction. Until the first paint pageSize and pageRows are 0, and pageRows is a divisor
 * in drag handling, so a drag needs a prior paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 邮件列表屏幕。
 *
 * <p>维护邮件分类列表、分页与上下滚动；特殊行为分组标题，光标会跳过它们。
 * 每次绘制时通过 addRegion 登记每行及滚动条的点击区域。</p>
 */
public final class MailListScreen extends Screen
{
    /**
     * Row indices of title rows; slot 0 is always row 0 and there are always at least three slots,
     * of which only the first three are checked.
     */
    private int[] specialRows;
    /**
     * Index into rowLabels of the highlighted row; it starts at 1 because row 0 is a title row.
     */
    private int cursor;
    private String[] rowLabels;
    private int[] rowCodes;
    /**
     * Set while a press that began on the scrollbar thumb (region 10001) is held.
     */
    private boolean dragging;
    /**
     * Set by a press on a list row; later moves then scroll the list by whole rows.
     */
    private boolean dragArmed;
    /**
     * Records that a drag actually scrolled, so the release that ends it is not taken as a tap.
     */
    private boolean dragMoved;
    /**
     * Y of the last applied drag step, or -1 when no row drag is in progress.
     */
    private int dragStartY;
    private static final int headerHeight;
    private static final int itemHeight;
    /**
     * Number of visible rows, recomputed by every paint.
     */
    private int pageSize;
    private int topRow;
    private int rowTotal;
    /**
     * Pixel height given to each row by paint, not a count of rows.
     */
    private int pageRows;

    /**
     * Skips the three fixed rows at the top; e.g. row 5 gives rowCodes[2], while rows 0 to 2 or
     * rows past the array give -1.
     */
    public final int getRowCode(final int n)
    {
        final int n2;
        if ((n2 = n - 3) < 0 || n2 >= this.rowCodes.length)
        {
            return -1;
        }
        return this.rowCodes[n - 3];
    }

    static
    {
        headerHeight = GameUtils.lineHeight + 4;
        itemHeight = GameUtils.lineHeight - 2;
    }

    /**
     * array holds the entry labels, array2 marks title entries with 1 and rowCodes is read
     * parallel to array; the number of title entries must not exceed max(n, 2), the room left in
     * specialRows after slot 0. Unfilled slots stay 0, which repeats row 0 and marks no other row.
     */
    public MailListScreen(final String[] array, final int[] array2, final int n, final int[] rowCodes)
    {
        super((short)206);
        this.specialRows = new int[2];
        this.cursor = 1;
        this.dragging = false;
        this.dragArmed = false;
        this.dragMoved = false;
        this.dragStartY = -1;
        // The cursor range and paging use rowTotal, which matches the number of labels.
        this.rowTotal = 3 + array.length;
        this.rowLabels = new String[3 + array.length];
        this.rowLabels[0] = "撰写邮件";
        this.rowLabels[1] = "  *联系玩家";
        this.rowLabels[2] = "  *" + GameUtils.text(751);
        this.specialRows = new int[Math.max(n + 1, 3)];
        this.specialRows[0] = 0;
        this.rowCodes = rowCodes;
        int n2 = 0;
        for (int i = 0; i < array.length; ++i)
        {
            String s;
            if (array2[i] == 1)
            {
                // 标记为 1 的条目作为分组标题行
                s = array[i];
                ++n2;
                this.specialRows[n2] = i + 3;
            }
            else
            {
                s = "  *" + array[i];
            }
            // Entries land after the three fixed rows, so entry i becomes row i + 3.
            this.rowLabels[i + 3] = s;
        }
    }

    /**
     * Fixed eleven-row layout with title rows 0, 3 and 8; rowCodes is left null by this
     * constructor.
     */
    public MailListScreen()
    {
        super((short)206);
        this.specialRows = new int[2];
        this.cursor = 1;
        this.dragging = false;
        this.dragArmed = false;
        this.dragMoved = false;
        this.dragStartY = -1;
        this.rowTotal = 11;
        this.rowLabels = new String[11];
        this.rowLabels[0] = "撰写邮件";
        this.rowLabels[1] = "  *联系玩家";
        this.rowLabels[2] = "  *" + GameUtils.text(751);
        this.rowLabels[3] = GameUtils.text(75);
        this.rowLabels[4] = "  *" + GameUtils.text(928);
        this.rowLabels[5] = "  *" + GameUtils.text(927);
        this.rowLabels[6] = "  *客服邮件";
        this.rowLabels[7] = "  *玩家邮件";
        this.rowLabels[8] = "退信回执";
        this.rowLabels[9] = "  *过期邮件";
        this.rowLabels[10] = "  *回执邮件";
        this.specialRows = new int[] { 0, 3, 8 };
    }

    /**
     * Only the first three slots count, so at most three rows are treated as titles by cursor
     * movement and by paint.
     */
    private boolean isSpecialRow(final int n)
    {
        return n == this.specialRows[0] || n == this.specialRows[1] || n == this.specialRows[2];
    }

    public final void onShow()
    {
    }

    /**
     * b is the touch phase as handled below: 1 starts, 2 moves and 3 ends a touch; 0 and negative
     * coordinates are ignored. Region ids are row indices, 1001 for the track above the thumb,
     * 1002 for the track below it and 10001 for the thumb itself.
     */
    public final void onTouch(final int n, final int n2, final byte b)
    {
        if (b == 0 || n < 0 || n2 < 0)
        {
            return;
        }
        // -1 means the point hit no registered region.
        int intValue = -1;
        Object index = null;
        if ((index = this.findRegionAt(n, n2)) != null)
        {
            intValue = (int)index;
        }
        switch (b)
        {
            case 1:
                if (intValue == 10001)
                {
                    this.dragging = true;
                }
                else if (intValue >= 0 && intValue < this.rowTotal)
                {
                    this.dragStartY = n2;
                    this.dragArmed = true;
                }
                // The registered regions are dropped; the next paint adds them again.
                this.regions.clear();
                break;

            case 3:
                this.dragStartY = -1;
                this.dragArmed = false;
                this.dragging = false;
                // dragMoved is read before it is reset, so a release that ended a scrolling drag
                // does not also act as a tap on the row.
                final boolean dragMoved = this.dragMoved;
                this.dragMoved = false;
                if (intValue < 0)
                {
                    break;
                }
                if (intValue == 1001)
                {
                    this.moveUp(false, false);
                    this.regions.clear();
                    break;
                }
                if (intValue == 1002)
                {
                    this.moveDown(false, false);
                    this.regions.clear();
                    break;
                }
                // Tapping another row moves the cursor there, ignoring title rows and ids at or
                // past rowTotal; tapping the row already under the cursor confirms like key 53
                // unless the finger dragged.
                if (intValue != this.cursor)
                {
                    if (intValue >= 0 && intValue < this.rowTotal && !this.isSpecialRow(intValue))
                    {
                        this.moveCursorTo(intValue);
                    }
                    break;
                }
                if (!dragMoved)
                {
                    this.onKey(53, 0);
                    break;
                }
                break;

            case 2:
                if (this.dragging)
                {
                    if (intValue == 1001)
                    {
                        this.moveUp(false, false);
                        this.regions.clear();
                    }
                    if (intValue == 1002)
                    {
                        this.moveDown(false, false);
                        this.regions.clear();
                    }
                }
                else if (this.dragArmed)
                {
                    final int n3;
                    // Scrolls one row per pageRows pixels moved; e.g. pageRows 20 and a 45px move
                    // give n3 = 2, and dragStartY advances by 40 so the remaining 5px carry into
                    // the next move. Integer division also gives negative steps for upward moves.
                    if ((n3 = (n2 - this.dragStartY) / this.pageRows) != 0)
                    {
                        this.dragMoved = true;
                        this.dragStartY += n3 * this.pageRows;
                        this.topRow += n3;
                        // When clamped at the top the target becomes row 0, at the bottom
                        // rowTotal, so moveCursorTo pulls the cursor to that end; otherwise it
                        // goes to the row under the finger.
                        if (this.topRow < 0)
                        {
                            this.topRow = 0;
                            intValue = 0;
                        }
                        // Largest topRow that still fills a page, or 0 when every row fits.
                        int max = this.rowTotal - this.pageSize;
                        if (this.pageSize >= this.rowTotal)
                        {
                            max = 0;
                        }
                        if (this.topRow > max)
                        {
                            this.topRow = max;
                            intValue = this.rowTotal;
                        }
                        this.moveCursorTo(intValue);
                        this.regions.clear();
                    }
                    break;
                }
                break;
        }
    }

    /**
     * Steps one row at a time with b2 true, so a title row counts as one step instead of being
     * jumped over; the walk takes |n - cursor| steps and topRow scrolls along, ending on row n
     * unless an edge clamps it.
     */
    private void moveCursorTo(final int n)
    {
        final int abs = Math.abs(n - this.cursor);
        final boolean b = n - this.cursor < 0;
        for (int i = 0; i < abs; ++i)
        {
            if (b)
            {
                this.moveUp(false, true);
            }
            else
            {
                this.moveDown(false, true);
            }
        }
    }

    public final void paint(final Graphics graphics, final int n, final int n2)
    {
        GameRenderer.clearScreenWithColor(graphics, 6310728);
        GameRenderer.drawTitledPanel(graphics, null, 0, 0, GameRenderer.screenWidth, MailListScreen.headerHeight, 1);
        graphics.setColor(0);
        graphics.drawString("邮件系统", GameRenderer.screenWidth >> 1, MailListScreen.headerHeight + GameUtils.lineHeight >> 1, 33);
        final int headerHeight = MailListScreen.headerHeight;
        final short screenWidth = GameRenderer.screenWidth;
        final int n3 = GameRenderer.screenHeight - MailListScreen.headerHeight;
        final int cursor = this.cursor;
        final int topRow = this.topRow;
        // pageSize is how many itemHeight rows fit in the body and pageRows the pixel height each
        // row actually gets; e.g. body 280 and itemHeight 18 give pageSize 278 / 18 = 15 and
        // pageRows 280 / 15 = 18.
        this.pageSize = (n3 - 2) / MailListScreen.itemHeight;
        this.pageRows = n3 / this.pageSize;
        // The 10px left over (280 - 18 * 15) is split, so in that example rows start 5px below the
        // header.
        final int y = headerHeight + (n3 - this.pageRows * this.pageSize >> 1);
        // 文本在行内垂直居中的偏移
        final int textOffset = this.pageRows - GameUtils.lineHeight >> 1;
        for (int i = 0; i < this.pageSize; ++i)
        {
            final int n8 = topRow + i;
            final boolean b = cursor == n8;
            // Rows alternate two fills by screen position; the cursor fill and then the title fill
            // override it, so a title row keeps its own colour even under the cursor.
            graphics.setColor((i & 0x1) == 0x0 ? 16709814 : 14409379);
            if (b)
            {
                graphics.setColor(16764491);
            }
            if (n8 == this.specialRows[0] || n8 == this.specialRows[1] || n8 == this.specialRows[2])
            {
                graphics.setColor(9738082);
            }
            graphics.fillRect(1, y + this.pageRows * i + 1, screenWidth - 2, this.pageRows);
            // The touch region stops 16px short of the right edge, leaving that column to the
            // scrollbar regions; rows past the end still get a region, and onTouch filters them
            // out with rowTotal.
            this.addRegion(new Integer(n8), 1, y + this.pageRows * i + 1, screenWidth - 16, this.pageRows);
            if (topRow + i < this.rowLabels.length)
            {
                if (n8 != this.specialRows[0] && n8 != this.specialRows[1] && n8 != this.specialRows[2])
                {
                    if (n8 >= 0 && n8 < this.rowLabels.length && this.rowLabels[n8] != null)
                    {
                        graphics.setColor(6310728);
                        graphics.drawString(this.rowLabels[n8], 10, y + this.pageRows * i + textOffset + 2, 20);
                    }
                }
                else
                {
                    graphics.setColor(16772526);
                    graphics.drawString(this.rowLabels[n8], 10, y + this.pageRows * i + textOffset + 2, 20);
                }
            }
        }
        final int thumbY;
        // A negative result registers no scrollbar regions.
        if ((thumbY = GameRenderer.drawSliderValue(graphics, screenWidth - 12, y, 10, this.pageRows * this.pageSize, topRow, cursor - topRow, this.pageSize, this.rowTotal, GameRenderer.extraImageC, 16773787, 19539)) >= 0)
        {
            // 滚动条：滑块上方、下方与滑块本身的点击区域
            final int thumbHeight = GameRenderer.extraImageC.getHeight();
            this.addRegion(new Integer(1001), screenWidth - 14, y, 14, thumbY);
            this.addRegion(new Integer(1002), screenWidth - 14, y + thumbY + thumbHeight, 14, this.pageRows * this.pageSize - thumbY - thumbHeight);
            this.addRegion(new Integer(10001), screenWidth - 14, y + thumbY, 14, thumbHeight);
        }
        // The arrow is shown while rows below the page remain.
        if (topRow + this.pageSize < this.rowTotal)
        {
            GameRenderer.drawIconByType(graphics, screenWidth >> 1, y + n3, 17, 3);
        }
    }

    /**
     * Returns the label as displayed, including the "  *" prefix of non-title rows.
     */
    public final String getSelection()
    {
        return this.rowLabels[this.cursor];
    }

    public final int getCursor()
    {
        return this.cursor;
    }

    /**
     * 响应按键事件，负责上下移动与触发处理（跳过特殊行）。
     */
    public final void onKey(final int n, final int n2)
    {
        // 50, 56 and 53 are the MIDP Canvas codes for the 2, 8 and 5 number keys; key movement
        // wraps at both ends and steps over title rows, 53 and 65536 fire action 0, and 65537 and
        // 65540 fire action 1.
        switch (n)
        {
            case 56:
                this.moveDown(true, false);
                this.regions.clear();
                return;

            case 50:
                this.moveUp(true, false);
                this.regions.clear();
                return;

            case 53:
            case 65536:
                this.fireAction(0);
                return;

            case 65537:
            case 65540:
                this.fireAction(1);
                break;

            default:
                break;
        }
    }

    /*
     * 光标下移：b 为真时越界回到开头，否则停在末行；
     * b2 为真时遇到特殊行直接停下，否则跳过一个特殊行。
     */
    private final void moveDown(final boolean b, final boolean b2)
    {
        // E.g. in the eleven-row layout, cursor 7 goes to 8, a title row, and on to 9 unless b2
        // stops it there; from 10 with b true it passes the end and wraps to 1 with topRow 0.
        ++this.cursor;
        if (this.isSpecialRow(this.cursor) && b2)
        {
            return;
        }
        if (this.isSpecialRow(this.cursor))
        {
            ++this.cursor;
        }
        if (this.cursor >= this.rowTotal)
        {
            if (b)
            {
                this.cursor = 1;
                if (this.isSpecialRow(this.cursor))
                {
                    ++this.cursor;
                }
                if (this.isSpecialRow(this.cursor))
                {
                    ++this.cursor;
                }
                this.topRow = 0;
            }
            else
            {
                this.cursor = this.rowTotal - 1;
            }
        }
        // Scrolls by one row once the cursor passes the last visible row.
        if (this.cursor >= this.topRow + this.pageSize)
        {
            ++this.topRow;
        }
    }

    /*
     * 光标上移：b 为真时越界跳到末尾，否则回到第 1 行；
     * b2 为真时遇到特殊行直接停下，否则跳过一个特殊行。
     */
    private final void moveUp(final boolean b, final boolean b2)
    {
        // With exactly four rows an upward move does nothing at all, not even the scrollOffset
        // reset at the end.
        if (this.rowTotal == 4)
        {
            return;
        }
        --this.cursor;
        final boolean special;
        if ((special = this.isSpecialRow(this.cursor)) && b2)
        {
            return;
        }
        if (special)
        {
            --this.cursor;
        }
        // E.g. eleven rows: from 1, row 0 is a title so the cursor reaches -1 and, with b true,
        // wraps to 10 with topRow 11 - pageSize, or 0 when every row fits.
        if (this.cursor < 0)
        {
            if (b)
            {
                this.cursor = this.rowTotal - 1;
                if (this.isSpecialRow(this.cursor))
                {
                    --this.cursor;
                }
                if (this.isSpecialRow(this.cursor))
                {
                    --this.cursor;
                }
                int topRow;
                if ((topRow = this.rowTotal - this.pageSize) < 0)
                {
                    topRow = 0;
                }
                this.topRow = topRow;
            }
            else
            {
                // Without wrapping the cursor stops on row 1, the first row below title row 0.
                this.cursor = 1;
            }
        }
        // Scrolls up so the cursor row becomes the first visible row.
        if (this.cursor < this.topRow)
        {
            this.topRow = this.cursor;
        }
        // The shared renderer offset is reset on every upward move that passes the four-row check.
        GameRenderer.scrollOffset = 0;
    }

    /**
     * 本页无 tick 行为。
     */
    public final void onTick()
    {
    }
}
