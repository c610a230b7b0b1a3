/*
 * Paints a row of equal-width tabs with separator lines and tracks which tab is selected.
 * selectNext and selectPrevious wrap around and return 1 when they do, so callers can react to the
 * wrap.
 */
package app.ui;

import game.HudRenderer;

import javax.microedition.lcdui.Graphics;

/**
 * 标签栏：绘制一排标签并记录当前选中项。
 */
public final class TabBar {
    private String[] labels;
    private int textColor; private int tabColor; private int selectedColor; private int borderColor;
    private int selected;
    private int originX; private int originY; private int tabWidth; private int tabHeight;

    public TabBar(String[] titles, int x, int y, int w, int h) {
        textColor = 0x604B48; tabColor = 0xAE9F6A; selectedColor = 0xFEF1C2; borderColor = 0x604B48;
        selected = 0;
        // With null titles, position and size stay zero and the labels stay unset.
        if (titles == null) return;
        originX = x; originY = y; tabWidth = w; tabHeight = h;
        labels = titles;
    }

    public final void setSelected(int i) { selected = i; }

    public final int getSelected() { return selected; }

    public final void paint(Graphics g) {
        if (labels == null) return;
        int count = labels.length;
        // An out-of-range selection draws nothing at all.
        if (selected < 0 || selected >= count) return;
        for (int i = 0; i < count; i++) {
            g.setColor(i == selected ? selectedColor : tabColor);
            // Tab i starts at originX + i * tabWidth and is filled 1 px in from each side. A
            // separator is drawn at each tab's left edge and once more at the right edge of the
            // last tab.
            g.fillRect(originX + i * tabWidth + 1, originY, tabWidth - 2, tabHeight);
            HudRenderer.drawRadialLines(g, borderColor, originX + i * tabWidth, originY + 5, -5, 6);
            if (i == count - 1) {
                HudRenderer.drawRadialLines(g, borderColor, originX + count * tabWidth, originY + 5, -5, 6);
            }
            g.setColor(textColor);
            // Anchor 17 is TOP | HCENTER, which centres the label in its tab.
            g.drawString(labels[i], originX + i * tabWidth + (tabWidth >> 1), originY, 17);
        }
    }

    public final int selectNext() {
        // Both this method and selectPrevious read labels.length, so they need a bar built with a
        // non-null titles array.
        if (++selected >= labels.length) {
            selected = 0;
            return 1;
        }
        return 0;
    }

    public final int selectPrevious() {
        if (--selected < 0) {
            selected = labels.length - 1;
            return 1;
        }
        return 0;
    }
}
