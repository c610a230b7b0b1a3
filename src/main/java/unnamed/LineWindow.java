package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A full-screen list of text lines of type 15 (GuildWindow, PetWindow). Keys 2 and 8 move the
 * selection, which the shown rows follow; 5 or the left soft key confirms (action 0), the right
 * soft key goes back (action 1).
 */
public abstract class LineWindow extends Screen {
    protected String[] lines = new String[0];
    protected int selectedIndex = 0;
    private int firstShown = 0;

    protected LineWindow() {
        super((short) 15);
    }

    public final void onTick() {
    }

    public final void onKey(int keyCode, int state) {
        int rows = (GameRenderer.screenHeight - top() - 4) / GameUtils.lineHeight;
        switch (keyCode) {
            case 50:
                if (selectedIndex > 0) {
                    selectedIndex--;
                }
                break;
            case 56:
                if (selectedIndex < lines.length - 1) {
                    selectedIndex++;
                }
                break;
            case 53:
            case 65536:
                fireAction(0);
                return;
            case 65537:
                fireAction(1);
                return;
            default:
                return;
        }
        // keep the selected line inside the shown rows
        if (selectedIndex < firstShown) {
            firstShown = selectedIndex;
        } else if (selectedIndex >= firstShown + rows) {
            firstShown = selectedIndex - rows + 1;
        }
    }

    public final void paint(Graphics g, int w, int h) {
        // the screen below may have left its clip (a menu's rows)
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        GameRenderer.drawPanelFrame(g, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, 16708034);
        g.setFont(GameUtils.smallFont);
        int y = top();
        for (int i = firstShown; i < lines.length && y + GameUtils.lineHeight <= GameRenderer.screenHeight; i++) {
            g.setColor(i == selectedIndex ? 5253155 : 6310728);
            g.drawString(lines[i], 20, y, Graphics.TOP | Graphics.LEFT);   // inside the frame's 16-pixel edge
            y += GameUtils.lineHeight;
        }
    }

    /** The first line's y: below the soft-key bars that GameCanvas draws over the top corners. */
    private static int top() {
        return (GameCanvas.leftKeyArea == null ? 0 : GameCanvas.leftKeyArea.height) + 4;
    }

    public final void onShow() {
    }

    public final String getSelection() {
        if (selectedIndex < 0 || selectedIndex >= lines.length) {
            return null;
        }
        return lines[selectedIndex];
    }
}
