/*
 * Draws a grid of 16-pixel item cells and moves a cursor over it. Each cell's Card comes either
 * from an ItemBag slot (mode 1) or from a Vector list (mode 2). The constructor limits the grid to
 * 10 columns and 3 rows, centres it in the given area and, for a list longer than one screen,
 * turns on scrolling by whole rows. handleKey moves the cursor, keeps selectedIndex in step and
 * returns a code when the cursor runs off an edge, so the caller can move focus elsewhere. paint
 * reads the same cursor and scroll state.
 */
package app.ui;

import game.Card;
import game.HudRenderer;
import game.ItemBag;
import game.Log;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 物品网格面板:
 *   模式 1: 从背包中按格子位置取物品
 *   模式 2: 从列表中取物品 (超出一屏时可滚动)
 */
public final class ItemGridPanel {
    byte mode;
    private ItemBag bag;
    private Vector items;
    private int scrollX;
    private int scrollY;
    private int width;
    private int height;
    private int marginX;
    private int marginY;
    private int columns;
    private int rows;
    private int cursorCol;
    private int cursorRow;
    int selectedIndex;
    /**
     * In mode 1 this is added, together with a fixed 20, to a cell's grid position to find its bag
     * slot.
     */
    int bagOffset;
    private boolean scrollable;
    /**
     * When the list scrolls, this holds the total number of content rows; otherwise it stays at 3.
     */
    private int pageCount;
    /**
     * The content row shown at the top of the grid.
     */
    private int pageRow;
    private int animFrame;

    public ItemGridPanel(int startCol, int offsetY, int w, int h, byte type, ItemBag bag, Vector list) {
        mode = 1;
        scrollX = 0;
        scrollY = 0;
        width = 176;
        height = 208;
        columns = 10;
        rows = 3;
        cursorCol = 0;
        cursorRow = 0;
        selectedIndex = 0;
        bagOffset = 0;
        pageCount = 3;
        pageRow = 0;
        animFrame = 0;
        this.bag = bag;
        items = list;
        mode = type;
        scrollX = 0;
        if (offsetY >= 0) {
            scrollY = offsetY;
        }
        // w and h are taken only when positive; otherwise the defaults 176 and 208 are kept.
        if (w > 0) {
            width = w;
        }
        if (h > 0) {
            height = h;
        }
        // Columns and rows are capped at 10 and 3 by how many 16 px cells fit. For example, width
        // 176 fits 11, which gives 10 columns, and height 40 fits 2 rows.
        columns = width / 16 > columns ? columns : width / 16;
        rows = height / 16 > rows ? rows : height / 16;

        boolean grid1;
        // Only a list with more items than there are visible cells scrolls; bag mode never
        // scrolls.
        if (mode == 1) {
            grid1 = false;
        } else if (items == null) {
            grid1 = false;
        } else {
            int count = items.size();
            if (count <= columns * rows) {
                grid1 = false;
            } else {
                // Counts rows of content, rounding up; e.g. 25 items in 6 columns gives
                // (25 + 5) / 6 = 5.
                pageCount = (count + columns - 1) / columns;
                grid1 = true;
            }
        }
        scrollable = grid1;
        // Centres the grid; for example, 176 px with 10 columns leaves (176 - 160) / 2 = 8 px on
        // each side.
        marginX = (width - (columns << 4)) >> 1;
        marginY = (height - (rows << 4)) >> 1;
    }

    public final void paint(Graphics g, boolean hasCursor, boolean showChecks) {
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        int row = scrollY + marginY, r = 0;
        while (r < rows) {
            int col = scrollX + marginX, c = 0;
            while (c < columns) {
                // c + r & 1 parses as (c + r) & 1, which alternates the two colours in a
                // checkerboard.
                int bgColor = (c + r & 1) == 0 ? 0xE0D5A9 : 0xFEF1C2;
                g.setColor(bgColor);
                g.fillRect(col, row, 16, 16);
                g.setColor(0x12001E);
                g.drawRect(col, row, 16, 16);
                int panelIdx = r;
                byte modeType = mode;
                Card card = null;
                int slotCol = c;
                switch (modeType) {
                    case 1:
                        if (bag == null) {
                            Log.d("getItemByPanelPos: bag is null");
                            break;
                        }
                        // The slot is bagOffset + 20 + column + row * columns; for example, offset
                        // 0, row 1, column 2 and 10 columns give slot 32. A negative value after
                        // the short cast draws no item.
                        short bagSlot = (short) (bagOffset + 20 + slotCol + panelIdx * columns);
                        if (bagSlot < 0) break;
                        card = bag.getItem(bagSlot);
                        break;
                    case 2:
                        if (items == null) break;
                        // This is the same formula as updateIndex, so selectedIndex names the item
                        // under the cursor. Indexes past the end of the list draw empty cells.
                        int listIdx = slotCol + (pageRow + panelIdx) * columns;
                        if (listIdx < 0 || listIdx >= items.size()) break;
                        card = (Card) items.elementAt(listIdx);
                        break;
                    default:
                        break;
                }
                if (card != null) {
                    HudRenderer.drawItemIcon(g, card.slotCount, card.grade, col + 2, row + 2);
                    // Restores the full-screen clip before the check mark and the following cells
                    // are drawn.
                    g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                    if (showChecks && card.checked) {
                        HudRenderer.drawTiledImage(g, col + 2, row + 2, 12, 12, HudRenderer.alphaIcon);
                    }
                }
                col += 16;
                ++c;
            }
            row += 16;
            ++r;
        }
        if (scrollable) {
            // The scroll gauge sits just right of the grid, 10 px wide and as tall as the visible
            // rows.
            HudRenderer.drawVerticalGauge(g, scrollX + width - marginX, scrollY + marginY, 10, 16 * rows, pageRow, cursorRow, rows, pageCount, HudRenderer.scrollIcon, 16773787, 19539);
        }
        if (hasCursor) {
            // Each paint advances the pulse. Frames 1-4 give delta 0 (a 14 px frame, 1 px inside
            // the cell), 5-9 give 1 (16 px), and 10-14 give 2 (18 px, 1 px outside the cell); then
            // the count restarts.
            ++animFrame;
            int delta = animFrame / 5;
            if (animFrame == 14) {
                animFrame = 0;
            }
            HudRenderer.drawRectBorder(g, scrollX + marginX + (cursorCol << 4) + (1 - delta), scrollY + marginY + (cursorRow << 4) + (1 - delta), 16 + (delta << 1) - 2, 16 + (delta << 1) - 2, 0xFF1200, 0xE1FDFF);
        }
    }

    private void updateIndex() {
        selectedIndex = cursorCol + (pageRow + cursorRow) * columns;
    }

    /**
     * Returns 0 when the cursor moved or the view scrolled. It returns 3 or 4 when the cursor
     * wrapped past the left or right edge, and 1 or 2 when it hit the top or bottom with nothing
     * left to scroll. Any other key returns 0.
     */
    public final int handleKey(int key) {
        int result = 0;
        switch (key) {
            case 52:
                --cursorCol;
                if (cursorCol < 0) {
                    cursorCol = columns - 1;
                    updateIndex();
                    return 3;
                }
                updateIndex();
                return 0;
            case 54:
                ++cursorCol;
                if (cursorCol >= columns) {
                    cursorCol = 0;
                    updateIndex();
                    return 4;
                }
                updateIndex();
                return 0;
            case 50:
                --cursorRow;
                if (cursorRow < 0) {
                    // On the top row, up first scrolls the view back one row while earlier rows
                    // remain, and only reports an edge after that.
                    if (scrollable && pageRow > 0) {
                        --pageRow;
                        cursorRow = 0;
                        updateIndex();
                        return 0;
                    }
                    cursorRow = 0;
                    updateIndex();
                    return 1;
                }
                updateIndex();
                return 0;
            case 56:
                ++cursorRow;
                if (cursorRow >= rows) {
                    // Scrolling stops once the last content row is visible; for example, with 5
                    // content rows and 3 shown, pageRow can reach 2.
                    if (scrollable && pageRow + rows < pageCount) {
                        ++pageRow;
                        cursorRow = rows - 1;
                        updateIndex();
                        return 0;
                    }
                    cursorRow = rows - 1;
                    updateIndex();
                    return 2;
                }
                updateIndex();
                return 0;
        }
        return result;
    }

    public final void reset() {
        // pageRow is kept, so after a reset selectedIndex points at the first cell of the current
        // view.
        cursorCol = 0;
        cursorRow = 0;
        updateIndex();
    }
}
