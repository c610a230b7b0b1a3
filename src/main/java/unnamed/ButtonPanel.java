/*
 * Lays out a grid of 16-pixel cells centred inside the panel and draws one item per cell, taken
 * from an Inventory in mode 1 or from a Vector of Item2 in mode 2. It can also draw a vertical
 * slider when more rows exist than fit, and a pulsing cursor frame. The constructor fixes the grid
 * size, whether rows can scroll, and the margins. paint uses the current pageOffset to pick the
 * item for each cell. onKey moves the cursor, scrolls and keeps cursorIndex in step through
 * updateIndex, returning a code when the cursor crosses an edge so the caller can move focus.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 按钮面板，以网格形式显示物品
 * 支持网格布局和滚动
 */
public final class ButtonPanel {
    // Inventory mode constant
    private static final byte MODE_INVENTORY = 1;
    /**
     * Chooses the item source in paint: 1 reads slots from source, 2 reads elements of items, and
     * any other value leaves every cell empty.
     */
    byte mode = MODE_INVENTORY;

    // 设置
    private Inventory source;
    private Vector items;
    private int originX = 0;  // 起始 X 坐标
    private int originY = 0;  // 起始 Y 坐标
    private int width = 176, height = 208;  // 面板尺寸
    private int marginX, marginY;  // 居中边距
    int cols = 10;  // 网格列数
    private int rows = 3;  // 网格行数
    int cursorCol = 0;  // 光标列
    private int cursorRow = 0;  // 光标行
    int cursorIndex = 0;  // 当前选中项的索引
    /**
     * Added together with a fixed 20 to form the inventory slot number in paint; list mode ignores
     * it.
     */
    int baseIndex = 0;  // 物品栏模式下的索引偏移

    // 滚动条
    private boolean hasMore;  // 是否有更多内容（需要滚动）
    /**
     * Row limit for scrolling in onKey, also passed to the slider; in list mode it is the item
     * count rounded up to whole rows.
     */
    private int pageCount = 3;  // 总行数
    private int pageOffset = 0;  // 滚动的行偏移
    /** 光标闪烁计数 */
    private int blinkTick = 0;

    /**
     * 构造函数
     * @param x 起始 X 坐标（未使用，originX 固定为 0）
     * @param y 起始 Y 坐标
     * @param w 面板宽度
     * @param h 面板高度
     * @param mode 模式（1 为物品栏，2 为列表）
     * @param source 物品栏数据源
     * @param items 列表数据源
     */
    public ButtonPanel(int x, int y, int w, int h, byte mode, Inventory source, Vector items) {
        this.source = source;
        this.items = items;
        this.mode = mode;
        originX = 0;
        if (y >= 0) {
            originY = y;
        }
        if (w > 0) {
            this.width = w;
        }
        if (h > 0) {
            this.height = h;
        }
        // Keeps the preset 10 columns and 3 rows unless fewer 16-pixel cells fit, e.g. a width of
        // 120 gives 120/16 = 7 columns.
        cols = this.width / 16 > cols ? cols : this.width / 16;
        rows = this.height / 16 > rows ? rows : this.height / 16;
        // n3 becomes hasMore. In inventory mode scrolling is enabled only when the grid holds
        // fewer than 30 cells, with pageCount set to 3 rows; the default 176x208 panel gives 10x3
        // = 30 cells and no scrolling.
        int n3 = 0;
        final int n4 = cols * rows;
        if (this.mode == MODE_INVENTORY) {
            if (this.source == null) {
                n3 = 0;
            } else {
                n3 = 0;
                if (n4 >= 30) {
                    n3 = 0;
                } else {
                    pageCount = 3;
                    n3 = 1;
                }
            }
        } else if (this.items == null) {
            n3 = 0;
        } else {
            final int size = this.items.size();
            // Ceiling division, e.g. 23 items in 10 columns give (23+9)/10 = 3 rows; scrolling is
            // enabled only when the items outnumber the visible cells.
            pageCount = (size + cols - 1) / cols;
            n3 = ((size > cols * rows) ? 1 : 0);
        }
        hasMore = (n3 != 0);
        // Splits the leftover space evenly to centre the grid, e.g. (176 - 10*16) >> 1 = 8 pixels
        // on each side.
        marginX = (this.width - (cols << 4)) >> 1;
        marginY = (this.height - (rows << 4)) >> 1;
    }

    /**
     * 绘制按钮面板
     * @param g Graphics 对象
     * @param blink 是否闪烁光标（焦点在面板时）
     * @param darkMode 是否为带标记的物品绘制覆盖图
     */
    public final void paint(final Graphics g, final boolean blink, final boolean darkMode) {
        // 重置裁剪区域为全屏
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        final int localOriginY = originY + marginY;
        for (int row = 0; row < rows; row++) {
            final int localOriginX = originX + marginX;
            for (int col = 0; col < cols; col++) {
                final int x = localOriginX + col * 16;
                final int y = localOriginY + row * 16;
                // Checkerboard: cells whose column plus row is even get one fill colour, odd ones
                // the other, then a dark outline.
                g.setColor(((col + row & 0x1) == 0x0) ? 14734761 : 16708034);
                g.fillRect(x, y, 16, 16);
                g.setColor(1179678);
                g.drawRect(x, y, 16, 16);
                final int n2 = col;
                final int n3 = row;
                Item2 item;
                switch (mode) {
                    case MODE_INVENTORY: {
                        short itemValue;
                        if (source == null
                                || (itemValue = (short) (baseIndex + 20 + n2 + (n3 + pageOffset) * cols)) < 0) {
                            item = null;
                            break;
                        } else {
                            final Item2 item2;
                            item = (item2 = source.getItem(itemValue));
                            break;
                        }
                    }
                    case 2: {
                        Item2 item3;
                        // Same row-major formula without the offsets; an index outside the Vector
                        // leaves the cell empty instead of throwing.
                        if (items == null || (n2 + (n3 + pageOffset) * cols < 0
                                || n2 + (n3 + pageOffset) * cols >= items.size())) {
                            item3 = null;
                        } else {
                            item3 = (Item2) items.elementAt(n2 + (n3 + pageOffset) * cols);
                        }
                        final Item2 value = item3;
                        if (value == null) {
                            item = null;
                        } else {
                            item = value;
                        }
                        break;
                    }
                    default: {
                        item = null;
                        break;
                    }
                }
                final Item2 item4 = item;
                if (item4 == null) {
                    continue;
                }
                HudRenderer.drawDigit(g, item4.value, item4.count, x + 2, y + 2);
                // 恢复全屏裁剪区域
                g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                // The overlay image is drawn only when darkMode is on and the item is marked
                // pending.
                if (!darkMode || !item4.pending) {
                    continue;
                }
                HudRenderer.drawTiledImage(g, x + 2, y + 2, 12, 12, HudRenderer.arrowImage);
            }
        }
        if (hasMore) {
            // The slider sits just right of the grid and spans the height of the visible rows.
            HudRenderer.drawVerticalSlider(g, originX + width - marginX, originY + marginY,
                    10, 16 * rows, pageOffset, cursorRow, rows, pageCount,
                    HudRenderer.frameImage, 16773787, 19539);
        }
        if (blink) {
            // blinkTick runs 1 to 14 and then wraps to 0, so blinkOffset = tick/5 cycles through
            // 0, 1 and 2. The frame grows from 14x14, inset 1 pixel, to 18x18, outset 1 pixel.
            final int blinkOffset = (++blinkTick) / 5;
            if (blinkTick == 14) {
                blinkTick = 0;
            }

            HudRenderer.drawRectFrame(g, originX + marginX + (cursorCol << 4) + (1 - blinkOffset),
                    originY + marginY + (cursorRow << 4) + (1 - blinkOffset),
                    16 + (blinkOffset << 1) - 2, 16 + (blinkOffset << 1) - 2, 16716288, 14810623);
        }
    }

    /**
     * 更新当前选中项的索引
     */
    private void updateIndex() {
        // Row-major index counting scrolled rows, e.g. pageOffset 2, cursorRow 1, cursorCol 3 and
        // 10 columns give 33; it does not include baseIndex or the 20 that paint adds.
        cursorIndex = cursorCol + (pageOffset + cursorRow) * cols;
    }

    /**
     * 处理按键
     * @param keyCode 按键码
     * @return 按键处理结果（0=正常, 1=越出上边, 2=越出下边, 3=越出左边, 4=越出右边）
     */
    public final int onKey(final int keyCode) {
        // The character codes of '2', '8', '4' and '6' act as up, down, left and right; any other
        // key is ignored and returns 0.
        switch (keyCode) {
            case 50: {
                if (--cursorRow < 0) {
                    // Above the top row, the view scrolls up one row when possible and the cursor
                    // stays on row 0; otherwise the cursor is clamped and 1 tells the caller it
                    // left the top.
                    if (hasMore && pageOffset > 0) {
                        pageOffset--;
                        cursorRow = 0;
                        break;
                    } else {
                        cursorRow = 0;
                        updateIndex();
                        return 1;
                    }
                } else {
                    updateIndex();
                    return 0;
                }
            }
            case 56: {
                if (++cursorRow >= rows) {
                    // Scrolls while pageOffset + rows < pageCount, e.g. 5 rows with 3 visible
                    // allow offsets 0 to 2; past that the cursor clamps and 2 is returned.
                    if (hasMore && pageOffset + rows < pageCount) {
                        pageOffset++;
                        cursorRow = rows - 1;
                        break;
                    } else {
                        cursorRow = rows - 1;
                        updateIndex();
                        return 2;
                    }
                } else {
                    updateIndex();
                    return 0;
                }
            }
            case 52: {
                if (--cursorCol < 0) {
                    // Horizontal moves wrap the cursor to the opposite column and report 3 or 4;
                    // they never scroll.
                    cursorCol = cols - 1;
                    updateIndex();
                    return 3;
                } else {
                    updateIndex();
                    return 0;
                }
            }
            case 54: {
                if (++cursorCol >= cols) {
                    cursorCol = 0;
                    updateIndex();
                    return 4;
                }
                break;
            }
            default: {
                return 0;
            }
        }
        // Scroll branches break to here so the index is recomputed with the new pageOffset.
        updateIndex();
        return 0;
    }

    /**
     * 重置光标位置
     */
    public final void reset() {
        // pageOffset is kept, so the cursor returns to the top-left of the rows currently shown.
        cursorRow = 0;
        cursorCol = 0;
        updateIndex();
    }
}
