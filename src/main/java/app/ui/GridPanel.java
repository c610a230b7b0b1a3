/*
 * Shows two 100-pixel slot grids side by side inside a framed, optionally titled panel, and lets
 * the keypad scroll them when they are larger than the visible area. The constructor works out the
 * visible area from the panel size and centres the 205×100 content in it through scrollX and
 * scrollY. handleKey moves those offsets in 10-pixel steps. paint subtracts them from the grid
 * origin and calls drawSlots once per grid, and drawSlots places five numbered slots on a 3×3 cell
 * layout chosen by mode.
 */
package app.ui;

import game.HudRenderer;
import game.StyledText;
import logic.SlotLayout;

import javax.microedition.lcdui.Graphics;

public final class GridPanel extends Widget {
    /**
     * Row of slotTable used by drawSlots to turn a slot number into a cell position.
     */
    private int mode;
    /**
     * Each row maps a slot number to a cell position from 0 to 8, read as column position % 3 and
     * row position / 3. Only rows 1 and 2 hold entries, so drawSlots needs mode to be 1 or 2.
     */
    private byte[][] slotTable = new byte[][]{
            {},
            {4, 1, 3, 5, 6, 0, 1, 2, 3, 4},
            {1, 0, 3, 5, 6, 1, 2, 4, 5, 7}
    };
    /**
     * Pixel offsets subtracted from the grid origin in paint. When the content is larger than the
     * view, handleKey keeps each offset between 0 and content size minus view size.
     */
    private int scrollY;
    private int scrollX;
    private int viewWidth;
    private int viewHeight;
    private int contentWidth;
    private int contentHeight;
    private StyledText title;
    private int titleColor = 6310728;

    public GridPanel(int mode, String model, int height) {
        super((byte) 17);
        this.mode = mode;
        this.width = HudRenderer.screenWidth;
        this.height = height;
        if (model != null) {
            this.title = StyledText.parse(model);
        }
        // The frame takes 6 + 4 pixels vertically, the title band another 25 and the sides 8 + 4
        // pixels horizontally.
        this.viewHeight = this.height - 6 - 4;
        if (model != null) {
            this.viewHeight -= 25;
        }
        this.viewWidth = this.width - 8 - 4;
        // The content is two 100-pixel grids plus the 5-pixel gap between them, so it is 205 wide
        // and 100 high.
        this.contentWidth = 205;
        this.contentHeight = 100;
        if (this.contentWidth > this.viewWidth) {
            // Centres wide content. For example, a 176-pixel screen gives viewWidth 164 and
            // scrollX (205 - 164) / 2 = 20.
            this.scrollX = (this.contentWidth - this.viewWidth) / 2;
        }
        // This is computed even when the view is taller than the content. In that case it goes
        // negative and pushes the grid down: height 150 with no title gives viewHeight 140 and
        // scrollY -20. handleKey only moves scrollY when the content is taller, so the negative
        // value stays.
        this.scrollY = (this.contentHeight - this.viewHeight) / 2;
    }

    /**
     * A nonzero altCode replaces code. The codes 50, 52, 54 and 56 are the MIDP key codes of
     * keypad digits 2, 4, 6 and 8, and they scroll up, left, right and down.
     */
    public final void handleKey(int code, int altCode) {
        if (altCode != 0) {
            code = altCode;
        }
        switch (code) {
            case 50:
                if (this.viewHeight < this.contentHeight) {
                    this.scrollY -= 10;
                    if (this.scrollY <= 0) {
                        this.scrollY = 0;
                    }
                }
                break;
            case 52:
                if (this.viewWidth < this.contentWidth) {
                    this.scrollX -= 10;
                    if (this.scrollX <= 0) {
                        this.scrollX = 0;
                    }
                }
                break;
            case 54:
                if (this.viewWidth < this.contentWidth) {
                    this.scrollX += 10;
                    if (this.scrollX + this.viewWidth >= this.contentWidth) {
                        this.scrollX = this.contentWidth - this.viewWidth;
                    }
                }
                break;
            case 56:
                if (this.viewHeight < this.contentHeight) {
                    this.scrollY += 10;
                    if (this.scrollY + this.viewHeight >= this.contentHeight) {
                        // Clamps to the last full view. With viewHeight 80 the limit is 20, so
                        // scrollY 15 plus a step of 10 gives 20.
                        this.scrollY = this.contentHeight - this.viewHeight;
                    }
                }
        }
    }

    /**
     * When outer is set, draws a black outline of w×h and shifts the fill origin one pixel inward.
     * It then fills the inside with a fixed colour.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h, boolean outer) {
        if (outer) {
            g.setColor(0);
            g.drawRect(x, y, w, h);
            ++x;
            ++y;
        }
        g.setColor(16775607);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * filter picks the layout passed to SlotLayout.slotAt. Every filter draws the frame, but only
     * filters 0 and 1 draw slots.
     */
    private final void drawSlots(Graphics g, int x, int y, int filter) {
        drawFrame(g, x, y, 100, 100, true);
        ++x;
        ++y;
        if (filter > 1) {
            return;
        }
        // The second step right adds one more pixel of inset horizontally only.
        ++x;
        for (byte i = 0; i < 5; ++i) {
            byte slot = SlotLayout.slotAt((byte) filter, i);
            byte position = this.slotTable[this.mode][slot];
            // Each cell is 32 pixels (shift by 5). Position 5, for example, lands at column 2, row
            // 1, so dx = x + 64 and dy = y + 32.
            int dx = x + (position % 3 << 5);
            int dy = y + (position / 3 << 5);
            // Slot 0 of the left grid gets a two-tone highlight. Every other slot gets a single
            // flat square.
            if (filter == 0 && slot == 0) {
                g.setColor(13959425);
                g.fillRect(dx + 2, dy + 2, 28, 28);
                g.setColor(16760832);
                g.fillRect(dx + 3, dy + 3, 26, 26);
            } else {
                g.setColor(13352837);
                g.fillRect(dx + 2, dy + 2, 28, 28);
            }
            // The slot is shown numbered from 1, centred in its 32-pixel cell.
            HudRenderer.drawNumber(g, String.valueOf(slot + 1), dx + 16, dy + 16, 1, 3);
        }
    }

    public final void paint(Graphics g, int sx, int sy) {
        int x = this.getX();
        int y = this.getY();
        HudRenderer.drawTiledFrame(g, x, y, this.width, this.height, 6310728);
        int left = x + 4;
        int top = y + 3;
        if (this.title != null) {
            g.setColor(this.titleColor);
            HudRenderer.drawPanel(g, this.title.text, x, y, this.width, 25, 1);
            top = y + 25;
        }
        // Clips to the frame interior below the title band, so grids scrolled off the view are cut
        // off.
        g.setClip(left, top, this.width - 8, this.height - (top - y) - 3);
        int gridX = left + 1 - this.scrollX;
        int gridY = top + 2 - this.scrollY;
        this.drawSlots(g, gridX, gridY, 0);
        this.drawSlots(g, gridX + 100 + 5, gridY, 1);
        // Fills a small band across the 5-pixel gap between the two grids at their vertical middle
        // (grid y + 45). It is clipped to 8×10 pixels.
        g.setClip(gridX + 100 - 1, gridY + 50 - 5, 8, 10);
        GridPanel.drawFrame(g, gridX + 100 - 3, gridY + 50 - 5, 11, 10, false);
    }

    public final String getTitle() {
        return null;
    }

    public final void refresh() {
    }

    public final void reset() {
    }
}
