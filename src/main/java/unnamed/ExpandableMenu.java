/*
 * Shows a scrolling list in which each named group is a header row that can be expanded to reveal
 * its sub-items beneath it. rebuildLines flattens names, hints, the expanded flags and the
 * sub-item table into the lines array, and records each header's row in lineStarts. paint draws
 * those rows and registers touch regions. onTouch and onKey then move the shared cursor and
 * topLine, or toggle a group and rebuild. Any change to groups or flags has to be followed by
 * rebuildLines, because row indexes from before it no longer match. Choosing a sub-item, choosing
 * a locked group, and keys 65537 and 65540 are passed on through fireAction with codes 0, 9 and 1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Collapsible list of named groups, each of which can show its sub-items.
public final class ExpandableMenu extends Screen
{
    /**
     * Header band height, one text line plus 6 pixels; the static block at the end of the class
     * assigns this field and the two below.
     */
    private static final int headerHeight;
    /**
     * Space left below the list area, equal to HudRenderer.edgeHeight.
     */
    private static final int bottomMargin;
    /**
     * Minimum row height, used to work out how many rows fit; the height actually drawn is
     * pixelRowHeight.
     */
    private static final int rowHeight;

    private String[] names;
    private String[] hints;
    /**
     * Sub-items per group, indexed like names; a null entry is a group that has no sub-items yet.
     */
    private ItemEntry[][] subItems;
    /**
     * Per-group flags, indexed like names and reset to false by setArrays. expanded decides
     * whether a group's sub-items get rows; unlocked decides whether selecting a collapsed header
     * expands it or fires action 9.
     */
    private boolean[] expanded;
    private boolean[] unlocked;
    /**
     * Flattened display rows built by rebuildLines: one header row per group, followed by its
     * sub-item rows when the group is expanded.
     */
    private String[] lines;
    /**
     * Row index in lines of each group's header, indexed like names; used to tell header rows
     * apart and to map a cursor row back to its group.
     */
    private int[] lineStarts;
    /**
     * Row index of the selected line; paint, onTouch and getSelectedValue all read it as an index
     * into lines.
     */
    private int cursor;
    /**
     * First row shown at the top of the list; moveUp, moveDown and touch drags adjust it so that
     * it follows the cursor.
     */
    private int topLine;
    /**
     * Cached lines.length from the last full rebuild; the cursor and drag clamps use it.
     */
    private int lineCount;
    /**
     * Rows that fit, recomputed on each paint; it stays 0 until the first paint, so key and touch
     * scrolling before then sees a zero-row window.
     */
    private int visibleLines;
    /**
     * Drawn row height from the last paint; onTouch divides finger movement by it to turn a drag
     * into whole rows.
     */
    private int pixelRowHeight;
    /**
     * Set when a touch starts on the scroll-bar thumb; later moves then step through regions 1001
     * and 1002 instead of dragging the list.
     */
    private boolean scrollBarPressed = false;
    private boolean dragging = false;
    /**
     * Set once a drag has moved the list by at least one row, so that lifting the finger on the
     * cursor row does not also activate it.
     */
    private boolean scrolled = false;
    /**
     * Y position from which the current drag was last counted; -1 when no drag is active.
     */
    private int dragStartY = -1;

    /**
     * Stores the bounds in the inherited fields: x and y in posX and posY, the width in padding
     * and the height in counter. Then resets every group to collapsed and locked, and builds the
     * first rows.
     */
    public ExpandableMenu(final int x, final int y, final int width, final int height, final String[] names, final String[] hints, final ItemEntry[][] subItems) {
        super((short)23);
        this.posX = x;
        this.posY = y;
        this.padding = width;
        this.counter = height;
        // the sub-item table starts empty; groups are filled through setSubItems
        this.setArrays(names, hints, null);
        // With names null this gives a single placeholder row beginning with '*', which onKey
        // refuses to activate.
        this.rebuildLines();
    }

    @Override
    public final void onShow() {
    }

    @Override
    public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        // Draws the background, frame, header box and title; anchor 33 is Graphics.BOTTOM |
        // HCENTER, so the title is centred horizontally and its bottom sits at the given y.
        graphics.setColor(16708034);
        graphics.fillRect(this.posX, this.posY, this.padding, this.counter);
        HudRenderer.drawTiledFrame(graphics, this.posX, this.posY, this.padding, this.counter, -1);
        HudRenderer.drawInsetBox(graphics, this.posX + 2, this.posY + 2, this.padding - 4, this.headerHeight - 4, 10631236, 16752286, 2);
        HudRenderer.drawCornerFlags(graphics, this.posX, this.posY, this.padding, this.counter, 1);
        graphics.setColor(10826303);
        graphics.drawString(GameUtils.text(1215), this.posX + (this.padding >> 1), this.posY + this.headerHeight / 2 + GameUtils.lineHeight / 2, 33);
        // The list area lies between the header band and bottomMargin, inset 2 pixels on each
        // side.
        final int listTop = this.posY + this.headerHeight;
        final int listHeight = this.counter - this.headerHeight - this.bottomMargin;
        final int listLeft = this.posX + 2;
        final int listWidth = this.padding - 4;
        final int cursor = this.cursor;
        int topLine = this.topLine;
        paintList: {
            if (this.lines != null) {
                final int length = this.lines.length;
                // Counts the rows that fit, leaving 2 pixels spare, then spreads the leftover
                // pixels across them. A 130-pixel list with rowHeight 20 gives 128 / 20 = 6 rows
                // of 130 / 6 = 21 pixels.
                this.visibleLines = (listHeight - 2) / this.rowHeight;
                // When the cursor lies below the window, this local topLine is shifted so the
                // cursor is drawn mid-window; with 6 visible rows and cursor 10, drawing starts at
                // row 7.
                if (cursor >= topLine + this.visibleLines) {
                    topLine = cursor - (this.visibleLines >> 1);
                }
                final int pixelRowHeight = listHeight / this.visibleLines;
                this.pixelRowHeight = pixelRowHeight;
                // Rows give up 10 pixels on the right for the scroll bar only when not every row
                // fits.
                final int rowWidth = listWidth - ((this.visibleLines >= length) ? 0 : 10);
                for (int i = 0; i < this.visibleLines; ++i) {
                    if (topLine + i >= 0) {
                        if (topLine + i < this.lines.length) {
                            final int line = topLine + i;
                            boolean isHeader = false;
                            // A row is a header when its index appears in lineStarts; this takes
                            // one scan over the groups for each drawn row.
                            findHeader: {
                                if (this.lineStarts != null) {
                                    for (int j = 0; j < this.lineStarts.length; ++j) {
                                        if (line == this.lineStarts[j]) {
                                            isHeader = true;
                                            break findHeader;
                                        }
                                    }
                                }
                                isHeader = false;
                            }
                            // Header rows are drawn nearly full width with a 1-pixel vertical
                            // inset, while sub-item rows are indented 8 pixels on each side.
                            // verticalInset also serves as the header test in the branch below.
                            final int inset = isHeader ? 1 : 8;
                            final int verticalInset = isHeader ? 1 : 0;
                            // The cursor row gets the highlight fill and outlined text, other
                            // header rows a second fill with outlined text, and plain sub-item
                            // rows a third fill with ordinary text. Anchor 36 is Graphics.BOTTOM |
                            // LEFT, so the text sits on the row's bottom edge.
                            if (cursor == topLine + i) {
                                graphics.setColor(16764491);
                                graphics.fillRect(listLeft + inset, listTop + pixelRowHeight * i + 1 + verticalInset, rowWidth - (inset << 1), pixelRowHeight - (verticalInset << 1));
                                HudRenderer.drawOutlinedText(graphics, 16711680, 16777215, this.lines[topLine + i], listLeft + 10, listTop + pixelRowHeight * (i + 1), 36);
                            }
                            else if (verticalInset != 0) {
                                graphics.setColor(13941395);
                                graphics.fillRect(listLeft + inset, listTop + pixelRowHeight * i + 1 + verticalInset, rowWidth - (inset << 1), pixelRowHeight - (verticalInset << 1));
                                HudRenderer.drawOutlinedText(graphics, 6310728, 16777215, this.lines[topLine + i], listLeft + 10, listTop + pixelRowHeight * (i + 1), 36);
                            }
                            else {
                                graphics.setColor(12630679);
                                graphics.fillRect(listLeft + inset, listTop + pixelRowHeight * i + 1 + verticalInset, rowWidth - (inset << 1), pixelRowHeight - (verticalInset << 1));
                                graphics.setColor(6310728);
                                graphics.drawString(this.lines[topLine + i], listLeft + 10, listTop + pixelRowHeight * (i + 1), 36);
                            }
                            // Each drawn row registers a hit region keyed by its row index, which
                            // onTouch compares against lineCount and cursor.
                            this.addRegion(new Integer(topLine + i), listLeft + inset, listTop + pixelRowHeight * i, rowWidth - (inset << 1), pixelRowHeight - (verticalInset << 1));
                        }
                    }
                }
                // scroll bar regions: 1001 above the thumb, 1002 below it, 10001 the thumb itself
                final int thumbPos = HudRenderer.drawVerticalSlider(graphics, listLeft + listWidth - 12, listTop, 10, listHeight, topLine, cursor - topLine, this.visibleLines, length, HudRenderer.frameImage, 16773787, 19539);
                if (thumbPos >= 0) {
                    final int thumbHeight = HudRenderer.frameImage.getHeight();
                    this.addRegion(new Integer(1001), listLeft + listWidth - 12, listTop, 10, thumbPos);
                    this.addRegion(new Integer(1002), listLeft + listWidth - 12, listTop + thumbPos + thumbHeight, 10, this.visibleLines * pixelRowHeight - thumbPos - thumbHeight);
                    this.addRegion(new Integer(10001), listLeft + listWidth - 12, listTop + thumbPos, 10, thumbHeight);
                }
                // HudRenderer.drawBox at the bottom centre is reached only while rows remain below
                // the window.
                if (topLine + this.visibleLines >= length) {
                    break paintList;
                }
                HudRenderer.drawBox(graphics, listLeft + (listWidth >> 1), listTop + listHeight, 17, 3);
            }
        }
    }

    /**
     * Attaches sub-items to the group with the matching name and rebuilds the rows; unknown names
     * and null or empty arrays are ignored and leave the old items in place. The cursor index is
     * not changed, so after the rebuild it may point at a different row.
     */
    public final void setSubItems(final String name, final ItemEntry[] items) {
        if (this.names == null) {
            return;
        }
        if (items == null || items.length <= 0) {
            return;
        }
        final int index;
        if ((index = GameUtils.indexOf2(this.names, name)) < 0 || index >= this.names.length) {
            return;
        }
        if (this.subItems == null) {
            this.subItems = new ItemEntry[this.names.length][];
        }
        this.subItems[index] = items;
        this.rebuildLines();
    }

    /**
     * Moves the cursor to the first sub-item of the named group whose type equals type, or to the
     * group's first sub-item when none matches. Example: a header on row 4 and a match at item 2
     * put the cursor on row 4 + 2 + 1 = 7.
     */
    public final void selectSubItem(final String name, final int type) {
        if (this.names == null || this.subItems == null || this.lineStarts == null) {
            return;
        }
        final int index;
        if ((index = GameUtils.indexOf2(this.names, name)) < 0 || index >= this.names.length || index >= this.lineStarts.length) {
            return;
        }
        final ItemEntry[] items = this.subItems[index];
        if (items == null) {
            return;
        }
        int found = -1;
        for (int i = 0; i < items.length; ++i) {
            final ItemEntry entry;
            if ((entry = items[i]) != null && type == entry.type) {
                found = i;
                break;
            }
        }
        // Sub-items have rows only while their group is expanded.
        if (!this.expanded[index]) {
            return;
        }
        final int groupStart = this.lineStarts[index];
        if (found < 0) {
            if (items.length < 1) {
                return;
            }
            this.cursor = groupStart + 1;
        }
        else {
            final int cursor;
            // The computed row has to lie within lines, otherwise the cursor is left where it was.
            if ((cursor = groupStart + (found + 1)) < 0 || cursor >= this.lines.length) {
                return;
            }
            this.cursor = cursor;
        }
    }

    /**
     * Replaces the group data and gives every group fresh collapsed and locked flags. A null
     * subItems becomes an empty per-group table, so rebuildLines can index it. With names null,
     * the flag arrays keep whatever they held before.
     */
    private void setArrays(final String[] names, final String[] hints, final ItemEntry[][] subItems) {
        this.names = names;
        this.hints = hints;
        this.subItems = subItems;
        if (names != null) {
            this.expanded = new boolean[names.length];
            this.unlocked = new boolean[names.length];
            for (int i = 0; i < this.expanded.length; ++i) {
                this.expanded[i] = false;
                this.unlocked[i] = false;
            }
            if (this.subItems == null) {
                this.subItems = new ItemEntry[names.length][];
            }
        }
    }

    /**
     * Flattens the groups into rows. Each header starts with a fullwidth minus when expanded or a
     * fullwidth plus when collapsed, then the name and its hint. An expanded group adds one row
     * per sub-item, the last drawn with '|_' and the others with '|-'. Example: groups A
     * (expanded, with items x and y) and B give rows '－A', '  |-x', '  |_y', '＋B' and lineStarts
     * {0, 3}.
     */
    private void rebuildLines() {
        if (this.names == null || this.subItems == null || this.expanded == null) {
            this.lines = new String[] { "*" + GameUtils.text(405) };
            return;
        }
        final int length;
        this.lineStarts = new int[length = this.names.length];
        final Vector vector = new Vector<String>();
        for (int i = 0; i < length; ++i) {
            String line;
            if (this.expanded[i]) {
                line = "\uff0d" + this.names[i];
            }
            else {
                line = "\uff0b" + this.names[i];
            }
            if (this.hints != null && i >= 0 && i < this.hints.length) {
                line += this.hints[i];
            }
            // Recorded before the header is added, so it holds the header's own row index.
            this.lineStarts[i] = vector.size();
            vector.addElement(line);
            if (this.expanded[i]) {
                if (this.subItems[i] != null) {
                    for (int j = 0; j < this.subItems[i].length; ++j) {
                        if (j == this.subItems[i].length - 1) {
                            vector.addElement("  |_" + this.subItems[i][j].getDisplayName());
                        }
                        else {
                            vector.addElement("  |-" + this.subItems[i][j].getDisplayName());
                        }
                    }
                }
            }
        }
        vector.copyInto(this.lines = new String[vector.size()]);
        this.lineCount = this.lines.length;
    }

    /**
     * Returns the raw text of the cursor row, including its fullwidth prefix or tree marker and
     * any hint, or null when the cursor lies outside lines.
     */
    public final String getSelection() {
        if (this.lines == null) {
            return null;
        }
        if (this.cursor < 0 || this.cursor >= this.lines.length) {
            return null;
        }
        return this.lines[this.cursor];
    }

    /**
     * Finds the group that owns the cursor row: the group just before the first header that lies
     * beyond the cursor. With lineStarts {0, 3}, cursor 2 gives group 0 and cursor 3 or more gives
     * group 1; with a single group the result is always 0.
     */
    private int findParentRow() {
        if (this.lineStarts == null || this.lineStarts.length <= 0) {
            return -1;
        }
        if (this.lineStarts.length == 1) {
            return 0;
        }
        for (int i = 0; i < this.lineStarts.length; ++i) {
            if (this.lineStarts[i] > this.cursor) {
                return i - 1;
            }
        }
        return this.lineStarts.length - 1;
    }

    /**
     * Returns the group whose header is exactly the cursor row, or -1 when the cursor is on a
     * sub-item row or no rows were built.
     */
    private int indexOfCursorItem() {
        if (this.lineStarts == null) {
            return -1;
        }
        for (int i = 0; i < this.lineStarts.length; ++i) {
            if (this.cursor == this.lineStarts[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Handles touch by action code. 0 is ignored; 1 arms either a thumb press or a list drag; 2
     * scrolls while one of them is armed; 3 clears both and acts on the row or scroll-bar region
     * under the finger. Hit regions come from the last paint, and the branches that change the
     * list clear them; paint adds them again.
     */
    @Override
    public final void onTouch(final int x, final int y, final byte action) {
        if (action == 0) {
            return;
        }
        if (x < 0 || y < 0) {
            return;
        }
        int regionId = -1;
        final Object region;
        if ((region = this.findRegionAt(x, y)) != null) {
            regionId = (Integer)region;
        }
        switch (action) {
            case 1: {
                if (regionId == 10001) {
                    this.scrollBarPressed = true;
                }
                else if (regionId >= 0 && regionId < this.lineCount) {
                    this.dragStartY = y;
                    this.dragging = true;
                }
                this.regions.clear();
                break;
            }
            case 3: {
                this.dragStartY = -1;
                this.dragging = false;
                this.scrollBarPressed = false;
                // Read and reset together, so that the next gesture starts unscrolled.
                final boolean scrolled = this.scrolled;
                this.scrolled = false;
                if (regionId < 0 || regionId == 10001) {
                    break;
                }
                if (regionId == 1001) {
                    this.onKey(50, 0);
                    this.regions.clear();
                    break;
                }
                if (regionId == 1002) {
                    this.onKey(56, 0);
                    this.regions.clear();
                    break;
                }
                // Lifting on the cursor row activates it like key 53, unless this gesture dragged
                // the list; lifting on another row only walks the cursor there.
                if (regionId == this.cursor) {
                    if (!scrolled) {
                        this.onKey(53, 0);
                        break;
                    }
                    break;
                }
                else {
                    this.scrollTo(regionId);
                    break;
                }
            }
            case 2: {
                if (this.scrollBarPressed) {
                    // While the thumb is held, each move event over the track above or below it
                    // steps the cursor one row, on the same path as keys 2 and 8.
                    if (regionId == 1001) {
                        this.onKey(50, 0);
                        this.regions.clear();
                    }
                    if (regionId == 1002) {
                        this.onKey(56, 0);
                        this.regions.clear();
                    }
                    break;
                }
                if (!this.dragging) {
                    break;
                }
                final int rowsMoved;
                // Counts the whole rows covered since the last counted position. Division
                // truncates toward zero, so a 45-pixel move with 20-pixel rows counts 2 rows and
                // advances dragStartY by only 40, keeping the 5-pixel remainder.
                if ((rowsMoved = (y - this.dragStartY) / this.pixelRowHeight) == 0) {
                    break;
                }
                this.scrolled = true;
                this.dragStartY += rowsMoved * this.pixelRowHeight;
                // topLine moves by the same number of rows and is clamped to 0..lineCount -
                // visibleLines. At either clamp the target becomes row 0 or lineCount, and
                // moveDown's non-wrapping clamp turns lineCount into the last row.
                this.topLine += rowsMoved;
                if (this.topLine < 0) {
                    this.topLine = 0;
                    regionId = 0;
                }
                if (this.topLine > Math.max(0, this.lineCount - this.visibleLines)) {
                    this.topLine = Math.max(0, this.lineCount - this.visibleLines);
                    regionId = this.lineCount;
                }
                // The cursor then walks one row at a time to the target, and moveUp and moveDown
                // adjust topLine as it goes.
                this.scrollTo(regionId);
                this.regions.clear();
                break;
            }
        }
    }

    @Override
    public final void onKey(final int key, final int param) {
        // 50, 56 and 53 are the codes of the number keys 2, 8 and 5
        switch (key) {
            case 50: {
                this.moveUp(true);
                this.regions.clear();
                break;
            }
            // Key 65536 shares the activate path with key 5. The row's leading character picks the
            // action: a minus collapses the group, a plus expands an unlocked group or fires
            // action 9 for a locked one, '*' does nothing, and any other row, a sub-item, fires
            // action 0.
            case 65536:
            case 53: {
                final String selection;
                if ((selection = this.getSelection()) == null) {
                    break;
                }
                if (selection.trim().startsWith("\uff0d")) {
                    final int groupIndex;
                    if ((groupIndex = this.indexOfCursorItem()) >= 0 && groupIndex < this.expanded.length) {
                        this.expanded[groupIndex] = false;
                        this.rebuildLines();
                        // After collapsing, a list that now fits is scrolled back to the top,
                        // because the shorter list can leave topLine past its end.
                        if (this.lines.length <= this.visibleLines) {
                            this.topLine = 0;
                        }
                    }
                    this.regions.clear();
                    break;
                }
                if (selection.trim().startsWith("\uff0b")) {
                    final int groupIndex;
                    if ((groupIndex = this.indexOfCursorItem()) >= 0 && groupIndex < this.expanded.length) {
                        if (!this.unlocked[groupIndex]) {
                            this.fireAction(9);
                        }
                        else {
                            this.expanded[groupIndex] = true;
                            this.rebuildLines();
                        }
                    }
                    this.regions.clear();
                    break;
                }
                if (selection.trim().startsWith("*")) {
                    break;
                }
                this.fireAction(0);
                break;
            }
            case 56: {
                this.moveDown(true);
                this.regions.clear();
                break;
            }
            // Keys 65537 and 65540 fire action 1 without changing the list.
            case 65537:
            case 65540: {
                this.fireAction(1);
                break;
            }
        }
    }

    /**
     * Moves the cursor to target one row at a time without wrapping, so topLine follows just as it
     * does for single steps; cursor 2 with target 6 runs moveDown four times.
     */
    private void scrollTo(final int target) {
        int steps = target - this.cursor;
        boolean up;
        if (target - this.cursor < 0) {
            up = true;
        }
        else {
            up = false;
        }
        if (steps < 0) {
            steps = -steps;
        }
        for (int i = 0; i < steps; ++i) {
            if (up) {
                this.moveUp(false);
            }
            else {
                this.moveDown(false);
            }
        }
    }

    @Override
    public final void onTick() {
    }

    /**
     * Moves the cursor up one row. At the top, wrap jumps to the last row and shows the last full
     * window (topLine = lineCount - visibleLines, or 0 when all rows fit); without wrap the cursor
     * stays on row 0. Moving above topLine pulls the window up with it.
     */
    private final void moveUp(final boolean wrap) {
        if (--this.cursor < 0) {
            if (wrap) {
                this.cursor = this.lineCount - 1;
                if (this.lineCount - this.visibleLines >= 0) {
                    this.topLine = this.lineCount - this.visibleLines;
                }
                else {
                    this.topLine = 0;
                }
            }
            else {
                this.cursor = 0;
            }
        }
        if (this.cursor < this.topLine) {
            this.topLine = this.cursor;
        }
    }

    /**
     * Moves the cursor down one row. Past the end, wrap returns to row 0 with topLine 0; without
     * wrap the cursor stays on the last row. When the cursor passes the bottom of the window,
     * topLine advances by exactly one row.
     */
    private final void moveDown(final boolean wrap) {
        ++this.cursor;
        if (this.cursor >= this.lineCount) {
            if (wrap) {
                this.cursor = 0;
                this.topLine = 0;
            }
            else {
                this.cursor = this.lineCount - 1;
            }
        }
        if (this.cursor >= this.topLine + this.visibleLines) {
            ++this.topLine;
        }
    }

    /**
     * Marks the group expanded or collapsed as flag says; out-of-range indexes are ignored.
     */
    public final void expand(final int index, final boolean flag) {
        if (this.expanded == null) {
            return;
        }
        if (index >= 0 && index < this.expanded.length) {
            this.expanded[index] = flag;
            this.rebuildLines();
        }
    }

    /**
     * Sets whether selecting the group's header expands it; while locked, the header fires action
     * 9 instead. Like expand, it ignores out-of-range indexes.
     */
    public final void unlock(final int index, final boolean flag) {
        if (this.unlocked == null) {
            return;
        }
        if (index >= 0 && index < this.unlocked.length) {
            this.unlocked[index] = flag;
            this.rebuildLines();
        }
    }

    /**
     * Returns the group's name only when the cursor sits on a header row; sub-item rows and an
     * empty list give an empty string.
     */
    public final String getSelectedName() {
        final int groupIndex;
        if ((groupIndex = this.indexOfCursorItem()) >= 0 && groupIndex < this.names.length) {
            return this.names[groupIndex];
        }
        return "";
    }

    /**
     * Returns the type of the sub-item under the cursor, or a negative code for the first check
     * that failed: -1 no data, -2 no owning group, -3 group without items, -4 cursor on the header
     * or past the items, -5 null entry. With lineStarts {0, 3} and cursor 2, group 0 and offset 2
     * - 0 - 1 = 1 give items[1].type.
     */
    public final int getSelectedValue() {
        final int group = this.findParentRow();
        int offset = -1;
        if (this.lineStarts != null) {
            final int parentRow;
            if ((parentRow = this.findParentRow()) < 0) {
                offset = -1;
            }
            else {
                offset = this.cursor - this.lineStarts[parentRow] - 1;
            }
        }
        if (this.names == null || this.subItems == null) {
            return -1;
        }
        if (group < 0 || group >= this.names.length) {
            return -2;
        }
        final ItemEntry[] items;
        if ((items = this.subItems[group]) == null) {
            return -3;
        }
        if (offset < 0 || offset >= items.length) {
            return -4;
        }
        final ItemEntry entry;
        if ((entry = items[offset]) == null) {
            return -5;
        }
        return entry.type;
    }

    static {
        // GameUtils.lineHeight and HudRenderer.edgeHeight are read once, when this class is
        // initialised, so later changes to them do not reach these fields.
        headerHeight = GameUtils.lineHeight + 6;
        bottomMargin = HudRenderer.edgeHeight;
        rowHeight = GameUtils.lineHeight;
    }
}
