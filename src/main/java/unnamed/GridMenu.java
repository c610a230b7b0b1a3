/*
 * Shows a 4×4 grid of icons, 24 pixels per cell, centred on the screen, with a white cursor
 * rectangle on one cell. Number keys move the cursor and wrap at the edges, and each move stores
 * the row-major cell number in cursorIndex. Two groups of keys call fireAction, one with 1 and one
 * with 0. Each onTick toggles the HudRenderer blink and copies blinkPhase into inset, so the
 * cursor rectangle shrinks and grows as the blink changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridMenu extends Screen {
    private int cursorRow;
    private int cursorCol;
    private int rows;
    private int cols;
    private int inset;
    public int cursorIndex;

    /**
     * Row-major cell number: with 4 columns, row 1 and column 2 give 1*4+2 = 6, which is the same
     * index paint passes to drawIconFrame.
     */
    private int cellIndex() {
        return cursorRow * cols + cursorCol;
    }

    public GridMenu() {
        super((short)42);
        inset = 0;
        cursorIndex = 0;
        rows = 4;
        cols = 4;
    }

    public final void onShow() {
    }

    public final void paint(Graphics g, int x, int y) {
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        // The grid is 96 pixels (4 cells of 24) in each direction, so on a screen 240 wide baseX
        // is (240-96)/2 = 72.
        int baseX = (HudRenderer.screenWidth - 96) / 2;
        int baseY = (HudRenderer.screenHeight - 96) / 2;
        int px = baseX, py = baseY;
        for (int gy = 0; gy < rows; gy++) {
            for (int gx = 0; gx < cols; gx++) {
                // Icons are drawn 6 pixels into each cell, and the icon number is the same
                // row-major index the cursor uses.
                HudRenderer.drawIconFrame(g, gy * cols + gx, px + 6, py + 6);
                if (gy == cursorRow && gx == cursorCol) {
                    g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                    g.setColor(16777215);
                    // inset 0 gives a 19×20 box at offset 2, and inset 1 gives a 17×18 box at
                    // offset 3, so the box shrinks by one pixel on each side as the blink phase
                    // changes.
                    g.drawRect(px + inset + 2, py + inset + 2, 24 - (inset << 1) - 5, 24 - (inset << 1) - 4);
                }
                px += 24;
            }
            px = baseX;
            py += 24;
        }
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }

    public final void onKey(int key, int keyParam) {
        switch (key) {
            // These are the character codes of the digits 2, 8, 4 and 6. Each one steps the cursor
            // up, down, left or right, and leaving one edge re-enters from the opposite edge.
            case 50:
                cursorRow--;
                if (cursorRow < 0) {
                    cursorRow = rows - 1;
                }
                cursorIndex = cellIndex();
                return;
            case 56:
                cursorRow++;
                if (cursorRow >= rows) {
                    cursorRow = 0;
                }
                cursorIndex = cellIndex();
                return;
            case 52:
                cursorCol--;
                if (cursorCol < 0) {
                    cursorCol = cols - 1;
                }
                cursorIndex = cellIndex();
                return;
            case 54:
                cursorCol++;
                if (cursorCol >= cols) {
                    cursorCol = 0;
                }
                cursorIndex = cellIndex();
                return;
            // Key codes 65537 and 65540 fire action 1, while the 5 key (53) and 65536 fire action
            // 0. Any other key is ignored.
            case 65537:
            case 65540:
                fireAction(1);
                return;
            case 53:
            case 65536:
                fireAction(0);
                return;
        }
    }

    public final String getSelection() {
        return null;
    }

    public final void onTick() {
        HudRenderer.toggleBlink();
        inset = HudRenderer.blinkPhase;
    }

}
