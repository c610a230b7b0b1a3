package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A tip box that explains one item. While one is on screen it is ItemTip.current, and the item
 * detail of reply 81 goes into it (compared with the item equipped in the same slot) instead of
 * a message box. Any key closes it (type 15); closing (onShow) drops current.
 */
public final class ItemTip extends Screen {
    public static ItemTip current = null;
    private String text = "";

    public ItemTip() {
        super((short) 15);
        current = this;
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public final void onTick() {
    }

    public final void onKey(int keyCode, int state) {
        if (keyCode == 53 || keyCode == 65536) {
            fireAction(0);
        } else if (keyCode == 65537) {
            fireAction(1);
        }
    }

    public final void paint(Graphics g, int w, int h) {
        ColoredText[] lines = ColoredText.splitWrapped(text, GameRenderer.screenWidth - 24);
        int count = lines == null ? 0 : lines.length;
        int boxH = count * GameUtils.lineHeight + 8;
        int boxY = GameRenderer.screenHeight - boxH >> 1;
        GameRenderer.drawPanelFrame(g, 6, boxY, GameRenderer.screenWidth - 12, boxH, 16708034);
        g.setFont(GameUtils.smallFont);
        g.setColor(6310728);
        for (int i = 0; i < count; i++) {
            if (lines[i] != null && lines[i].text != null) {
                g.drawString(lines[i].text, 12, boxY + 4 + i * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public final void onShow() {
        if (current == this) {
            current = null;
        }
    }

    public final String getSelection() {
        return null;
    }
}
