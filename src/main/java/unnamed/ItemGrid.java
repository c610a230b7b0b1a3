/*
 * Lays out a board of 50-pixel square cells, at most 6 columns by 5 rows, and fills it with items
 * from one of four sources chosen by mode. A keypad or touch moves a cursor across the board. The
 * constructor fixes the visible size, the total number of rows (pageCount) and whether vertical
 * scrolling is allowed. scrollPage counts the rows scrolled off the top. paintGrid draws each
 * visible cell, asks getItemAt for its content and records the cell's rectangle in cellRects,
 * which findCellKey searches to turn a touch into a key. moveCursor, updateIndex and syncCursor
 * keep cursorRow, cursorCol and the absolute cursorIndex in step.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemGrid {
    /**
     * Column and row kept by saveCursor; -1 in both means nothing is saved, and paintGrid then
     * draws no second outline.
     */
    public int savedCol = -1;
    public int savedRow = -1;
    /**
     * Selects the item source: 1 reads tiles, 2 indexes items by cell, 3 searches items by tier, 4
     * indexes items and crosses out slots that are not open.
     */
    byte mode = 1;
    private Inventory tiles;
    private Vector items;
    private int originX = 0;
    private int originY = 0;
    private int width = 176;
    private int height = 208;
    private int offsetX;
    private int offsetY;
    /**
     * Upper limits only; the constructor lowers them to what fits in width and height at 50 pixels
     * per cell.
     */
    public int cols = 6;
    public int rows = 5;
    int cursorCol = 0;
    int cursorRow = 0;
    /**
     * Absolute cell number that counts scrolled rows: cursorCol + (scrollPage + cursorRow) * cols.
     */
    int cursorIndex = 0;
    int baseIndex = 0;
    private boolean scrollable;
    /**
     * Total number of rows the grid can scroll through; moveCursor stops scrolling down once
     * scrollPage + rows reaches it.
     */
    int pageCount = 3;
    /**
     * Number of rows scrolled off the top, so visible row i shows data row scrollPage + i.
     */
    int scrollPage = 0;
    /**
     * Counter for the pulsing cursor outline; paintGrid runs it 1..14 and then wraps it to 0.
     */
    private int animTick = 0;
    /**
     * Set by vertical cursor moves; the next paintGrid then clears cellRects before recording the
     * rectangles again.
     */
    boolean dirty = false;
    public boolean selectable = false;
    public boolean showBorder = false;
    public boolean showMarker = false;
    /**
     * Maps Integer keys to HitArea rectangles: a cell's absolute index, 1001 and 1002 for the
     * slider track above and below the thumb, and 10001 for the thumb itself.
     */
    private Hashtable cellRects = new Hashtable();

    public final void saveCursor() {
        savedCol = this.cursorCol;
        savedRow = this.cursorRow;
    }

    /**
     * Expects saveCursor to have run; the cursor returns to the saved row and column under the
     * current scrollPage, and the saved marker is cleared.
     */
    public final void restoreCursor() {
        this.cursorCol = savedCol;
        this.cursorRow = savedRow;
        savedCol = -1;
        savedRow = -1;
        this.updateIndex();
    }

    /**
     * 初始化格子
     */
    public ItemGrid(int baseIndex, int y, int width, int height, byte mode,
                    Inventory tiles, Vector items) {
        this.tiles = tiles;
        this.items = items;
        this.mode = mode;
        this.originX = 0;
        if (y >= 0) {
            this.originY = y;
        }
        if (this.width > 0) {
            this.width = width;
        }

        if (this.height > 0) {
            this.height = height;
        }

        // Example: width 176 gives 176 / 50 = 3 columns and height 208 gives 4 rows; a 400 by 300
        // area stays at the 6 by 5 limit.
        this.cols = this.width / 50 > this.cols ? this.cols : this.width / 50;
        this.rows = this.height / 50 > this.rows ? this.rows : this.height / 50;

        // Bag mode shows at most 3 rows at a time and scrolls over all bagRowCount rows.
        if (mode == 4) {
            this.rows = GameState.bagRowCount > 3 ? 3 : GameState.bagRowCount;
            this.pageCount = GameState.bagRowCount;
        }

        if (mode == 3) {
            this.pageCount = 9;
        }

        int tiles_count = this.cols * this.rows;
        boolean scrollable = false;
        if (this.mode == 1) {
            if (this.tiles != null) {
                int down_size = 0;
                // 30 cells is the full 6 by 5 board, so any smaller tile board scrolls over 5 rows
                // in total.
                if (tiles_count < 30) {
                    this.pageCount = 5;
                    scrollable = true;
                } else {
                    scrollable = false;
                }
            } else {
                scrollable = false;
            }
        } else if (this.mode == 2) {
            if (this.items != null) {
                int count = this.items.size();
                // Example: 14 items in 3 columns give pageCount 14 / 3 + 1 = 5; with 4 visible
                // rows only 12 cells show, fewer than 14, so the grid scrolls.
                this.pageCount = count / this.cols + 1;
                if (count > this.cols * this.rows) {
                    scrollable = true;
                } else {
                    scrollable = false;
                }
            } else {
                scrollable = false;
            }
        } else if (this.mode == 3) {
            scrollable = true;
        } else if (this.mode == 4 && GameState.bagRowCount > 3) {
            scrollable = true;
        } else {
            scrollable = false;
        }
        this.scrollable = scrollable;
        // Centers the cells, because the shift binds after the subtraction: with width 176 and 3
        // columns, offsetX = (176 - 150) >> 1 = 13.
        this.offsetX = this.width - this.cols * 50 >> 1;
        this.offsetY = this.height - this.rows * 50 >> 1;
    }

    public final void paintGrid(Graphics graphics, boolean blink, boolean timer_color) {
        if (this.dirty) {
            this.dirty = false;
            // Rectangles from earlier scroll positions are dropped only here; otherwise each paint
            // overwrites the same keys.
            this.cellRects.clear();
        }
        graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        int row_y = this.originY + this.offsetY;
        for (int i = 0; i < this.rows; i++) {
            int col_x = this.originX + this.offsetX;
            for (int j = 0; j < this.cols; j++) {
                // 画底色
                graphics.setColor(((i + j) & 1) == 0 ? 14734761 : 16708034);
                graphics.fillRect(col_x, row_y, 50, 50);
                // 画边框
                graphics.setColor(1179678);
                graphics.drawRect(col_x, row_y, 50, 50);
                // 超出已开放格子数时画个叉
                int item_pos = (i + this.scrollPage) * this.cols + j;
                if (item_pos >= GameState.openSlotCount && this.mode == 4) {
                    graphics.setColor(16711680);
                    graphics.drawLine(col_x + 3, row_y + 3, col_x + 50 - 3, row_y + 50 - 3);
                    graphics.drawLine(col_x + 3, row_y + 50 - 3, col_x + 50 - 3, row_y + 3);
                }

                // 这个格子的索引
                int cell_index = j + (this.scrollPage + i) * this.cols;
                HitArea rect = new HitArea(col_x, row_y, 50, 50);
                this.cellRects.put(new Integer(cell_index), rect);
                // 画道具
                Item2 item = getItemAt(i, j);
                if (item != null) {
                    GameRenderer.drawIndicatorTile(graphics, item.value, item.count, col_x + 5, row_y + 5);
                    // The full-screen clip is set again before the pending overlay, which is drawn
                    // 2 pixels inside the cell at 46 by 46.
                    graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                    if (timer_color && item.pending) {
                        GameRenderer.tileImage(graphics, col_x + 2, row_y + 2, 46, 46, GameRenderer.skillIconD);
                    }
                }
                col_x += 50;
            }
            row_y += 50;
        }
        // 画滚动条
        if (this.scrollable) {
            // The slider is a 20-pixel strip at the right edge of the grid area, as tall as the
            // visible rows. The returned thumb offset is measured from the grid's top, and a
            // negative value records no slider hit areas.
            int slider_thumb_starty = GameRenderer.drawSliderValue(graphics, this.originX + this.width - 20, this.originY + this.offsetY,
                    20, 50 * this.rows, this.scrollPage, this.cursorRow, this.rows, this.pageCount,
                    GameRenderer.extraImageC, 16773787, 19539);
            if (slider_thumb_starty >= 0) {
                int h = GameRenderer.extraImageC.getHeight();
                // Track above the thumb, starting 2 pixels higher and ending where the thumb
                // begins.
                HitArea rect2 = new HitArea(this.originX + this.width - 20, this.originY + this.offsetY - 2,
                        20, slider_thumb_starty + 2);
                this.cellRects.put(new Integer(1001), rect2);
                // Track below the thumb, from its bottom edge (thumb offset plus the thumb image
                // height) to 2 pixels past the last row.
                rect2 = new HitArea(this.originX + this.width - 20, this.originY + this.offsetY + slider_thumb_starty + h,
                        20, 50 * this.rows - slider_thumb_starty - h + 2);
                this.cellRects.put(new Integer(1002), rect2);
                rect2 = new HitArea(this.originX + this.width - 20, this.originY + this.offsetY + slider_thumb_starty,
                        20, h);
                this.cellRects.put(new Integer(10001), rect2);
            }
        }
        // 动画处理：
        if (blink) {
            this.animTick++;
            // f steps 0, 1, 2 as animTick goes 1..4, 5..9, 10..14. The outline moves from 1 pixel
            // inside the cell at 48 pixels square (f = 0) to 1 pixel outside at 52 (f = 2), which
            // makes it pulse.
            int f = this.animTick / 5;
            if (this.animTick == 14) {
                this.animTick = 0;
            }
            GameRenderer.drawRectOutline(graphics, this.originX + this.offsetX + this.cursorCol * 50 + (1 - f),
                    this.originY + this.offsetY + this.cursorRow * 50 + (1 - f), 50 + (f << 1) - 2, 50 + (f << 1) - 2, 16716288, 14810623);
            // 标出已保存的光标位置
            if(savedCol!=-1&&savedRow!=-1){
                GameRenderer.drawRectOutline(graphics, this.originX + this.offsetX + this.savedCol * 50 + (1 - f),
                        this.originY + this.offsetY + this.savedRow * 50 + (1 - f), 50 + (f << 1) - 2, 50 + (f << 1) - 2, 16716288, 14810623);
            }

        }
    }

    // 获取指定行列处的 Item2
    public final Item2 getItemAt(int row, int col) {
        // row is a visible row, so each mode adds scrollPage before computing the absolute cell
        // number; each branch returns null when its source is null or holds nothing at that
        // number.
        switch (this.mode) {
            case 1: {
                if (this.tiles == null) {
                    return null;
                }
                // Tile slots are offset by baseIndex + 20. Example: baseIndex 0, 3 columns,
                // scrollPage 1, row 0, col 2 gives 20 + 2 + 3 = 25. A sum past the short range
                // wraps negative and yields null.
                short item_index = (short) (this.baseIndex + 20 + col + (this.scrollPage + row) * this.cols);
                if (item_index < 0) {
                    return null;
                } else {
                    return this.tiles.getItem(item_index);
                }
            }
            case 2: {
                if (this.items == null) {
                    return null;
                } else {
                    int index = col + (this.scrollPage + row) * this.cols;
                    if (index < 0 || index >= this.items.size()) {
                        return null;
                    }
                    Item2 t = (Item2) this.items.elementAt(index);
                    return t;
                }
            }
            case 3: {
                if (this.items == null) {
                    return null;
                }
                // Items are matched by tier, not by position: cell n holds the first non-null item
                // whose tier is n + 140, so later items with the same tier are never shown.
                int index = col + (this.scrollPage + row) * this.cols + 140;
                Item2 item = null;
                for (int i = 0; i < this.items.size(); i++) {
                    Item2 each_item = (Item2) this.items.elementAt(i);
                    if (each_item != null) {
                        if (each_item.tier == index) {
                            item = each_item;
                            break;
                        }
                    }
                }
                return item;
            }
            case 4: {
                if (this.items == null) {
                    return null;
                }
                int index = col + (this.scrollPage + row) * this.cols;
                // Indices at or past the end of items, and null entries, read as empty slots.
                Item2 item = index < this.items.size() ? (Item2) this.items.elementAt(index) : null;
                if (item == null) {
                    return null;
                } else {
                    return item;
                }
            }
            default:
                break;
        }
        return null;
    }

    /**
     * Recomputes cursorIndex after any change to the cursor or the scroll; moveCursor, resetCursor
     * and restoreCursor all call it.
     */
    private void updateIndex() {
        this.cursorIndex = this.cursorCol + (this.scrollPage + this.cursorRow) * this.cols;
    }

    /**
     * Inverse of updateIndex that leaves scrollPage alone. Example: cols 3, scrollPage 2,
     * cursorIndex 10 gives row 10 / 3 - 2 = 1 and column 1. The row is on screen only when
     * scrollPage already shows that index.
     */
    public final void syncCursor() {
        int cy = this.cursorIndex / this.cols - this.scrollPage;
        this.cursorRow = cy;
        this.cursorCol = this.cursorIndex % this.cols;
    }

    /**
     * 1.调整光标 2.控制分页 3.保证滚动条自适应
     *
     * @return 未越界返回 0；越过上/下边界返回 1/2，越过左/右边界返回 3/4
     */
    public final int moveCursor(int keyCode) {
        // Key codes 50, 56, 52 and 54 are the keypad digits 2, 8, 4 and 6.
        switch (keyCode) {
            case 50://向上
                this.dirty = true;
                this.cursorRow--;
                if (this.cursorRow < 0) {
                    // At the top edge a scrollable grid scrolls up one row and keeps the cursor on
                    // row 0; otherwise the cursor is clamped and 1 reports that the upper edge was
                    // crossed.
                    if (this.scrollable && this.scrollPage > 0) {
                        this.scrollPage--;
                        this.cursorRow = 0;
                        updateIndex();
                        break;
                    } else {
                        this.cursorRow = 0;
                        updateIndex();
                        return 1;
                    }
                }
                updateIndex();
                break;
            case 56: {// "向下"
                this.dirty = true;
                this.cursorRow++;
                if (this.cursorRow >= this.rows) {
                    // Example: 3 visible rows and pageCount 5 let scrollPage reach 2, showing rows
                    // 2..4; after that the cursor stays on the last row and 2 is returned.
                    if (this.scrollable && this.scrollPage + this.rows < this.pageCount) {
                        this.scrollPage++;
                        this.cursorRow = this.rows - 1;
                        updateIndex();
                        break;
                    } else {
                        this.cursorRow = this.rows - 1;
                        updateIndex();
                        return 2;
                    }
                }
                updateIndex();
                break;
            }
            case 52://向左
                // Horizontal moves never scroll or set dirty; past either side the column wraps to
                // the opposite edge, and 3 or 4 reports which side was crossed.
                this.cursorCol--;
                if (this.cursorCol < 0) {
                    this.cursorCol = this.cols - 1;
                    updateIndex();
                    return 3;
                }
                updateIndex();
                break;
            case 54: // "向右"
                this.cursorCol++;
                if (this.cursorCol >= this.cols) {
                    this.cursorCol = 0;
                    updateIndex();
                    return 4;
                }
                updateIndex();
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * 重置光标
     */
    public final void resetCursor() {
        // Keeps scrollPage, so cursorIndex becomes the first cell of the current scroll position.
        this.cursorRow = 0;
        this.cursorCol = 0;
        updateIndex();
    }

    /*
    每次Grid需要重绘时，
    paint函数都会重新记录一次坐标，
    只要根据用户点击触屏的位置，就可以把光标移动到刚才屏幕帮助记录过的格子
     */
    public final int findCellKey(int touchX, int touchY) {
        if (touchX < 0 || touchX < 0) {
            return -1;
        }
        HitArea rect;
        // Searches only rectangles recorded by paintGrid, so a touch before the first paint finds
        // nothing; returns the first containing key met in Hashtable order, or -1.
        for (Enumeration e = this.cellRects.keys(); e.hasMoreElements(); ) {
            Integer key = (Integer) e.nextElement();
            if ((rect = (HitArea) this.cellRects.get(key)) != null && rect.contains(touchX, touchY)) {
                return key.intValue();
            }
        }
        return -1;
    }
}
