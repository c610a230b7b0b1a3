/*
 * Shows one item's details as a centred panel of stacked bands: a title bar, an option button, a
 * subtitle, a scrolling text list of the item's note, a count row and two gauge rows. The
 * constructor fills an ItemInfo from its arguments, centres the panel on the screen, gives the
 * text-list band whatever height is left, and places the MenuPanel inside that band. paint then
 * draws the bands top to bottom with the same heights, so the two must stay in step. handleKey
 * moves a focus index across the bands and passes confirm and other keys to the listener as action
 * codes.
 */
package app.ui;

import game.HudRenderer;
import game.ItemInfo;
import game.Log;

import javax.microedition.lcdui.Graphics;

/**
 * 详情面板控件 (kind 114)。
 */
public final class ItemDetailPanel extends Widget {
    public String label;          // 数值行左侧格中显示的文本
    private int selected;         // 焦点项: 0=选项, 1=副标题, 2=列表, 3-4=数值, 5-10=属性
    private ItemInfo info;

    private MenuPanel list;       // 文本列表

    /**
     * Every band height is static and is set once from the log font's line height when the class
     * loads. Each band except the body and the footer is one line tall, or one line plus two
     * pixels.
     */
    private static int headerHeight = Log.lineHeight;
    private static int tabHeight = headerHeight + 2;
    private static int nameRowHeight = headerHeight + 2;
    private static int labelHeight = headerHeight;
    /**
     * Because it is static, bodyHeight is shared by every panel and set again by each
     * construction, so the most recently built panel decides the body band of all instances.
     */
    private static int bodyHeight; // 构造时按面板高度计算
    private static int footerLabelHeight = headerHeight;
    private static int statRowHeight = headerHeight + 2;
    private static int attrRowHeight = headerHeight;
    private static int extraRowHeight = headerHeight;
    private static int footerHeight = HudRenderer.commandPanelHeight;

    public ItemDetailPanel(int itemId, String title, int titleColor, String subtitle, String description, int w, int h) {
        super((byte) 114);
        label = "";
        selected = 0;
        info = new ItemInfo();

        info.id = itemId;
        info.name = title;
        // A null subtitle or description leaves whatever the new ItemInfo starts with. This is how
        // the four-argument constructor builds a panel.
        if (subtitle != null) info.subtitle = subtitle;
        if (description != null) info.note = description;
        width = w;
        height = h;
        // Centres the panel on the screen; for example, a 240x320 screen with a 200x180 panel
        // gives x = 20 and y = 70.
        x = (HudRenderer.screenWidth - w) >> 1;
        y = (HudRenderer.screenHeight - h) >> 1;
        
        // The body takes the height left after the nine fixed bands. A panel shorter than their
        // sum gives a negative body height.
        bodyHeight = height - headerHeight - tabHeight - nameRowHeight - labelHeight - footerLabelHeight - statRowHeight - attrRowHeight - extraRowHeight - footerHeight;

        list = new MenuPanel(3);
        list.setColors(-1, -1, 0x604B48, 0xFEF5D4);
        // The list sits 2 px inside the body band on each side and 1 px below its top, with 2 px
        // cut from its height. It uses the panel position at this moment, and layoutList repeats
        // the placement after the panel moves.
        list.show(info.note, getX() + 2, getY() + headerHeight + tabHeight + nameRowHeight + labelHeight + 1, width - 4, bodyHeight - 2);
    }

    public ItemDetailPanel(int itemId, String title, int w, int h) {
        this(itemId, title, -1, null, null, w, h);
    }

    public final void refresh() {
        if (list != null) list.refresh();
    }
    public final void reset() {}

    /**
     * Clears the screen to black, then fills each band and moves oy down by that band's height, in
     * the same order and with the same heights the constructor used to place the list.
     */
    public final void paint(Graphics g, int mx, int my) {
        int ox = getX() + 0;
        int oy = getY() + 0;
        HudRenderer.clearToBlack(g);

        // 标题栏
        g.setColor(0xA7C764);
        g.fillRect(ox, oy, width, headerHeight);
        g.setColor(0xFEF8B6);
        // Anchor 36 is Graphics.BOTTOM | LEFT, so the text sits on the band's lower edge. Anchor
        // 33, used further down, is BOTTOM | HCENTER.
        HudRenderer.drawOutlinedText(g, 0x604B48, 0xFEF8B6, Log.d(292), ox + 10, oy + headerHeight, 36);
        oy += headerHeight;

        // 选项行
        g.setColor(0xDBDEA3);
        g.fillRect(ox, oy, width, tabHeight);
        g.setColor(0x604B48);
        g.drawString(Log.d(293), ox + 5, oy + tabHeight - 1, 36);
        g.setColor(selected == 0 ? 0xFFB638 : 0xF6D975);
        // The option button is 75 px wide and starts at the panel's middle. Its label is centred
        // at (width + 75) / 2; for example, width 200 puts the button at 100-175 and the text at
        // 137.
        g.fillRect(ox + (width >> 1), oy, 75, tabHeight);
        g.setColor(0x604B48);
        g.drawString(Log.d(82), ox + ((width + 75) >> 1), oy + tabHeight - 1, 33);
        if (selected == 0) {
            g.setColor(0xEA7400);
            g.drawRect(ox + (width >> 1), oy, 75, tabHeight - 1);
        }
        oy += tabHeight;

        // 副标题行
        g.setColor(0xFEF5D4);
        g.fillRect(ox, oy, width, nameRowHeight);
        g.setColor(0x604B48);
        g.drawString(info.subtitle, ox + 5, oy + nameRowHeight - 1, 36);
        if (selected == 1) {
            g.setColor(0x604B48);
            g.drawRect(ox, oy, width - 1, nameRowHeight - 1);
        }
        oy += nameRowHeight;

        // 列表标签
        drawRow(g, Log.d(294), ox, oy, width, labelHeight);
        oy += labelHeight;

        // 文本列表
        g.setColor(0xE4D596);
        g.fillRect(ox, oy, width, bodyHeight);
        // The list paints itself at the position set by the constructor or layoutList, not at oy,
        // so this fill only serves as its background.
        if (list != null) list.paint(g, false);
        if (selected == 2) {
            g.setColor(0x604B48);
            // The focus frame starts one pixel above the body band and is two pixels shorter than
            // it.
            g.drawRect(ox, oy - 1, width - 1, bodyHeight - 2);
        }
        oy += bodyHeight;

        // 数值标签
        drawRow(g, Log.d(295), ox, oy, width, footerLabelHeight);
        oy += footerLabelHeight;

        // 数值行
        g.setColor(0xE4D596);
        g.fillRect(ox, oy, width, statRowHeight);
        // The label cell's width comes from the screen's centre coordinate, not from the panel
        // width.
        int halfW = HudRenderer.centerX;
        g.setColor(0xFEF5D4);
        g.fillRect(ox + 10, oy, halfW, statRowHeight);
        g.setColor(0x604B48);
        // A negative level leaves both cells of this row blank.
        g.drawString(info.level < 0 ? "" : label, ox + 10 + (halfW >> 1), oy + statRowHeight - 1, 33);
        if (selected == 3) {
            g.setColor(0x604B48);
            g.drawRect(ox + 10, oy, halfW, statRowHeight - 1);
        }
        g.setColor(0xFEF5D4);
        // The count cell is 30 px wide and sits 30 px to the right of the label cell. The "X" is
        // centred in that gap, 15 px in.
        g.fillRect(ox + 10 + halfW + 30, oy, 30, statRowHeight);
        g.setColor(0x604B48);
        g.drawString(info.level < 0 ? "" : ("" + info.count), ox + 10 + halfW + 30 + 15, oy + statRowHeight - 1, 33);
        if (selected == 4) {
            g.setColor(0x604B48);
            g.drawRect(ox + 10 + halfW + 30, oy, 30, statRowHeight - 1);
        }
        g.setColor(0x604B48);
        g.drawString("X", ox + 10 + halfW + 15, oy + statRowHeight - 1, 33);
        oy += statRowHeight;

        // 第一属性行
        g.setColor(0x91BAE5);
        g.fillRect(ox, oy, width, attrRowHeight);
        g.setColor(0x604B48);
        String stat1 = Log.d(296);
        int statLabelWidth = Log.font.stringWidth(stat1);
        g.drawString(stat1, ox, oy + attrRowHeight, 36);
        // Focus 5-7 maps to gauge sub-focus 1-3 and every other value maps to -1, so at most one
        // gauge highlights a part. For example, focus 6 gives 2 here and -1 for the second gauge.
        int subFocus = selected >= 5 && selected <= 7 ? selected - 4 : -1;
        HudRenderer.drawGauge(g, 0x91BAE5, ox + statLabelWidth, oy, width - statLabelWidth,
                attrRowHeight, info.statValue, info.statMax, info.statBonus, subFocus);
        oy += attrRowHeight;

        // 第二属性行
        g.setColor(0xE4B64F);
        g.fillRect(ox, oy, width, attrRowHeight);
        g.setColor(0x604B48);
        String stat2 = Log.d(297);
        int stat2Width = Log.font.stringWidth(stat2);
        g.drawString(stat2, ox, oy + attrRowHeight, 36);
        subFocus = selected >= 8 && selected <= 10 ? selected - 7 : -1;
        HudRenderer.drawGauge(g, 0xE4B64F, ox + stat2Width, oy, width - stat2Width,
                extraRowHeight, info.attrValue, info.attrMax, info.attrBonus, subFocus);
        oy += extraRowHeight;

        // 底栏
        g.setColor(0xB2BE80);
        g.fillRect(ox, oy, width, footerHeight);
    }

    /**
     * Draws a plain caption band with the same colours as the option row's background.
     */
    private static void drawRow(Graphics g, String text, int x, int y, int w, int h) {
        g.setColor(0xDBDEA3);
        g.fillRect(x, y, w, h);
        g.setColor(0x604B48);
        g.drawString(text, x + 5, y + h - 1, 36);
    }

    public final String getTitle() { return null; }

    public final int getSelected() { return selected; }

    public final ItemInfo getInfo() { return info; }

    /**
     * Keys 52, 54, 50 and 56 are the keypad 4, 6, 2 and 8 codes, and they act as left, right, up
     * and down over the focus index.
     */
    public final void handleKey(int key, int action) {
        switch (key) {
            case 52:
                // Left and right only move within a row that has several cells: 4 goes to 3, 6-7
                // go to 5-6 and 9-10 go to 8-9. The leftmost cells stay where they are.
                if (selected == 4) { selected = 3; break; }
                if (selected == 6 || selected == 7 || selected == 9 || selected == 10) {
                    --selected;
                }
                break;
            case 54:
                if (selected == 3) { selected = 4; break; }
                if (selected == 5 || selected == 6 || selected == 8 || selected == 9) {
                    ++selected;
                }
                break;
            case 50:
                // Up from the second gauge keeps the same column, so 9 goes to 6. Every
                // first-gauge cell goes up to the count label 3, and 0 stays at 0.
                if (selected >= 8 && selected <= 10) { selected -= 3; break; }
                if (selected >= 5 && selected <= 7) { selected = 3; break; }
                if (selected >= 3 && selected <= 4) { selected = 2; break; }
                if (selected == 2) { --selected; break; }
                if (selected == 1) { selected = 0; break; }
                break;
            case 56:
                if (selected == 0) { selected = 1; break; }
                if (selected == 1) { selected = 2; break; }
                if (selected == 2) { selected = 3; break; }
                // Down from either count cell lands on the first part of the first gauge. The
                // second gauge is the bottom row, so down leaves it unchanged.
                if (selected >= 3 && selected <= 4) { selected = 5; break; }
                if (selected >= 5 && selected <= 7) { selected += 3; break; }
                break;
            case 53:
            // Keypad 5 (code 53) and 65536 both report action 0. 65537 and 65540 report 1, 65541
            // reports 6, and any other key is dropped.
            case 65536:
                notifyAction(0);
                break;
            case 65537:
            case 65540:
                notifyAction(1);
                break;
            case 65541:
                notifyAction(6);
                break;
        }
    }

    /**
     * Call this after setX or setY so the text list follows the panel. It also reads info.note and
     * the shared bodyHeight again.
     */
    public final void layoutList() {
        list.show(info.note, getX() + 2, getY() + headerHeight + tabHeight + nameRowHeight + labelHeight + 1, width - 4, bodyHeight - 2);
    }
}
