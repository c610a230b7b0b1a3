/*
 * Draws a horizontal row of equal-width cells, highlights the selected one and maps touch points
 * back to cell indices. paint records one HitArea per cell in the cells table, so cellAt finds
 * cells only after a paint, and setItems clears the table. next and previous wrap the index at
 * either end and return 1 when they wrap, so callers can react to crossing an end.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 分段选择控件：横向排列若干选项，支持按键切换与触摸命中。
 */
public final class SegmentBar
{
    /**
     * 选项文本数组。
     */
    private String[] items;

    /**
     * 文本颜色。
     */
    private int textColor = 6310728;

    /**
     * 未选中背景颜色。
     */
    private int normalColor = 11444074;

    /**
     * 选中背景颜色。
     */
    private int selectedColor = 16708034;

    /**
     * 单元格边界绘制颜色。
     */
    private int arrowColor = 6310728;

    /**
     * 当前选中索引。
     */
    private int selected = 0;

    /**
     * 控件左上角坐标与单元格尺寸。
     * - left/top 为整体起点；
     * - cellWidth 每个选项的宽度；
     * - cellHeight 当前被用于控件高度（整体高度）。
     */
    private int left, top, cellWidth, cellHeight;

    /**
     * 单元格命中区域映射：Integer(index) -> HitArea。
     */
    private Hashtable cells;

    /**
     * 构造 SegmentBar。
     * @param items 选项文字
     * @param left 左上角 X
     * @param top 左上角 Y
     * @param cellWidth 单元格宽度（总宽度等于 cellWidth * items.length）
     * @param cellHeight 当前用作控件高度（整体高度）
     */
    public SegmentBar(String[] items, int left, int top, int cellWidth, int cellHeight)
    {
        this.cells = new Hashtable();
        // With null items the position and size stay 0; getCount returns -1 and paint draws
        // nothing until setItems supplies items.
        if (items == null)
        {
            return;
        }
        this.left = left;
        this.top = top;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.items = items;
    }

    /**
     * 更新选项数组。
     */
    public final void setItems(String[] items)
    {
        this.items = items;
        this.cells.clear();
    }

    /**
     * 设置当前选中索引。
     */
    public final void setSelected(int selected)
    {
        // No range check here; while the index is out of range paint draws nothing.
        this.selected = selected;
    }

    /**
     * 获取当前选中索引。
     */
    public final int getSelected()
    {
        return this.selected;
    }

    /**
     * 返回选项总数；未设置选项时返回 -1。
     */
    public final int getCount()
    {
        if (this.items == null)
        {
            return -1;
        }
        return this.items.length;
    }

    /**
     * 绘制所有单元格、边界与文本，并登记命中区域。
     */
    public final void paint(Graphics graphics)
    {
        if (this.items == null)
        {
            return;
        }
        int n = this.items.length;
        // An out-of-range selection skips the whole paint, so no hit areas are recorded either.
        if (selected < 0 || selected >= n)
        {
            return;
        }
        for (int i = 0; i < n; ++i)
        {
            graphics.setColor((i == this.selected) ? this.selectedColor : this.normalColor);
            // Cell i starts at left + i * cellWidth, and fill and hit area are inset 1px on each
            // side; e.g. left 10 and cellWidth 40 put cell 2 at x 91 with width 38.
            graphics.fillRect(this.left + i * this.cellWidth + 1, this.top, this.cellWidth - 2, this.cellHeight);

            // 记录命中区域（左右留 1px 分隔）
            HitArea hitArea = new HitArea(this.left + i * this.cellWidth + 1, this.top, this.cellWidth - 2, this.cellHeight);
            // Entries are replaced by index on each paint and removed only when setItems replaces the items.
            this.cells.put(new Integer(i), hitArea);

            // 单元格左边界；最后一格再补右边界
            GameRenderer.drawBarSegment(graphics, this.arrowColor, this.left + i * this.cellWidth, this.top + 5, -5, 6);
            // The last cell also gets a border on its right edge, at left + n * cellWidth.
            if (i == n - 1)
            {
                GameRenderer.drawBarSegment(graphics, this.arrowColor, this.left + n * this.cellWidth, this.top + 5, -5, 6);
            }

            // 居中显示文本
            graphics.setColor(this.textColor);
            // Anchor 17 is TOP|HCENTER, centring the text in its cell at the top edge.
            graphics.drawString(items[i], this.left + i * cellWidth + (this.cellWidth >> 1), this.top, 17);
        }
    }

    /**
     * 选中下一个索引，若越界则回到 0 并返回 1，否则返回 0。
     */
    public final int next()
    {
        // E.g. with 3 items, selected 2 becomes 0 and the call returns 1; selected 0 becomes 1 and
        // it returns 0.
        selected = selected + 1;
        // 边界：到达末尾时回到开头
        if (selected >= this.items.length)
        {
            selected = 0;
            return 1;
        }
        return 0;
    }

    /**
     * 选中上一个索引，若越界则跳到末尾并返回 1，否则返回 0。
     */
    public final int previous()
    {
        selected = selected - 1;
        // 边界：小于 0 则跳到末尾
        if (selected < 0)
        {
            // E.g. with 3 items, selected 0 becomes 2 and the call returns 1.
            selected = this.items.length - 1;
            return 1;
        }
        return 0;
    }

    /**
     * 根据坐标返回 Cell 索引；未命中返回 -1。
     */
    public final int cellAt(int x, int y)
    {
        if (x < 0 || x < 0)
        {
            return -1;
        }
        // Scans every recorded cell; cells sit 2px apart and never overlap, so the first match is
        // the only one.
        Enumeration keys = this.cells.keys();
        while (keys.hasMoreElements())
        {
            Integer key = (Integer)keys.nextElement();
            HitArea ha;
            if ((ha = (HitArea)this.cells.get(key)) != null && ha.contains(x, y))
            {
                return key.intValue();
            }
        }
        return -1;
    }
}
