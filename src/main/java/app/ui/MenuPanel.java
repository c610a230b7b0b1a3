/*
 * Draws a bordered block of wrapped styled text, optionally under a centered title, in one of
 * three layouts: 1 scrolls row by row with a vertical bar, 2 moves by whole pages with a page
 * counter, and 3 scrolls the text upward as a ticker when it overflows. init lays the panel out:
 * it wraps the text to the inner width, can shrink the panel to fit its content and center it, and
 * then calls layoutItems to count how many rows fit and whether scrolling is needed. refresh must
 * run once to move state from 1 to 2 before keys take effect, then every frame to drive the ticker
 * and the timeout.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import game.GameText;
import game.HudRenderer;
import game.StyledText;

public final class MenuPanel extends Widget {
    /**
     * Mode 1 is set by the alert and full-screen factories; in that mode confirm first turns the
     * page, and altKey is never substituted.
     */
    byte mode;
    /**
     * 1 until the first refresh, 2 afterwards; handleKey does nothing in state 1.
     */
    private int state;
    private int layoutMode;
    private int borderStyle;
    private int alignment;
    private boolean scrollable;
    private int textColor;
    private int headerColor;
    private int highlightColor;
    private int borderColor;
    /**
     * -1 means no timeout; any other value is the lifetime in milliseconds, counted from the first
     * refresh.
     */
    private long timeoutMillis;
    private long startTime;
    private String[] lines;
    private StyledText[] items;
    /**
     * Index of the first visible item row.
     */
    private int scrollTop;
    private int visibleRows;
    private int totalRows;
    private int pageIndex;
    private int pageCount;
    /**
     * tickerMax is the offset the ticker restarts from, tickerOffset is the current y offset of
     * the first row from the body top, and tickerWidth holds the total text height.
     */
    private int tickerMax;
    private int tickerOffset;
    private int tickerWidth;
    private int rowHeight;
    /**
     * A nonzero forced size overrides the size given to init and makes init shrink the panel to
     * its content and center it.
     */
    private int forcedWidth;
    private int forcedHeight;
    /**
     * Runs from 0 to 99; because 100 is even, wrapping keeps the ticker's every-other-frame
     * rhythm.
     */
    private int frameCounter;

    /**
     * The first two arguments are ignored, and a border of -1 keeps the current border color.
     */
    public final void setColors(int unused1, int unused2, int highlight, int border) {
        this.highlightColor = highlight;
        if (border != -1) {
            this.borderColor = border;
        }
    }

    public MenuPanel(int layoutMode, int borderStyle) {
        super((byte) 5);
        this.mode = 0;
        this.state = 1;
        this.layoutMode = 1;
        this.borderStyle = 0;
        this.alignment = 4;
        this.scrollable = false;
        this.textColor = 14210481;
        this.headerColor = 6310728;
        this.highlightColor = 16709814;
        this.borderColor = 8875091;
        this.timeoutMillis = -1L;
        this.startTime = 0L;
        this.lines = null;
        this.items = null;
        this.frameCounter = 0;
        // These override the defaults of 1 and 0 set above.
        this.layoutMode = layoutMode;
        this.borderStyle = borderStyle;
    }

    public MenuPanel() {
        this(1, 0);
    }

    /**
     * The argument is ignored, so this always builds a ticker-layout panel.
     */
    public MenuPanel(int ignored) {
        this(3, 0);
    }

    public final void init(String title, String text, int x, int y, int width, int height, int timeout) {
        this.rowHeight = GameText.lineHeight;
        this.lines = null;
        this.setX(x);
        this.setY(y);
        this.width = width;
        this.height = height;
        if (this.forcedWidth != 0) {
            this.width = this.forcedWidth;
        }

        if (this.forcedHeight != 0) {
            this.height = this.forcedHeight;
        }

        // The inner text box is 8 pixels narrower (6 + 2) and 6 pixels shorter (3 top, 3 bottom);
        // a width of 196 gives a text width of 188.
        int textWidth = this.width - 6 - 2;
        int textHeight = this.height - 3 - 3;
        this.items = StyledText.wrap(text, textWidth);
        if (this.forcedHeight != 0 || this.forcedWidth != 0) {
            // Shrink the panel to its content and center it on screen
            int contentHeight = this.items.length * this.rowHeight;
            if (title != null) {
                this.lines = GameText.wrapText(title, GameText.font, textWidth);
                contentHeight += this.lines.length * this.rowHeight;
            }

            // The height only ever shrinks, down to the content height plus padding.
            if (textHeight > contentHeight) {
                textHeight = contentHeight;
                this.height = textHeight + 3 + 3;
            }

            int maxWidth = 0;
            for (int i = 0; i < this.items.length; ++i) {
                int lineWidth = GameText.font.stringWidth(this.items[i].text);
                if (lineWidth > maxWidth) {
                    maxWidth = lineWidth;
                }
            }

            if (this.lines != null) {
                for (int i = 0; i < this.lines.length; ++i) {
                    int lineWidth = GameText.font.stringWidth(this.lines[i]);
                    if (lineWidth > maxWidth) {
                        maxWidth = lineWidth;
                    }
                }
            }

            // The width shrinks to the widest line but not below HudRenderer.centerX; with a
            // widest line of 50 and centerX 120, textWidth becomes 120 and width 128.
            if (textWidth > maxWidth) {
                if (maxWidth < HudRenderer.centerX) {
                    maxWidth = HudRenderer.centerX;
                }

                textWidth = maxWidth;
                this.width = textWidth + 6 + 2;
            }

            this.setY((HudRenderer.screenHeight - this.height) / 2);
            this.setX((HudRenderer.screenWidth - this.width) / 2);
        }

        // First pass; it sets scrollable, which decides whether the text is wrapped a second time
        // below.
        this.layoutItems(title, this.items, textWidth, textHeight);
        // Example: a text height of 64 with a one-line title of 16 gives tickerMax 48, and ten
        // rows of 16 give tickerWidth 160.
        if (this.layoutMode == 3) {
            this.tickerMax = textHeight;
            if (this.lines != null) {
                this.tickerMax -= this.lines.length * this.rowHeight;
            }

            this.tickerOffset = 5;
            this.tickerWidth = this.items.length * this.rowHeight;
        } else if (this.scrollable) {
            // Layout 1 keeps 5 pixels for the scroll bar, and layout 2 keeps one digit height plus
            // 2 for the page counter, so the text is wrapped again in the smaller box.
            if (this.layoutMode == 1) {
                textWidth -= 5;
            } else if (this.layoutMode == 2) {
                textHeight -= HudRenderer.getCharHeight(0) + 2;
            }

            this.items = StyledText.wrap(text, textWidth);
            this.layoutItems(title, this.items, textWidth, textHeight);
            this.pageIndex = 0;
            // Ceiling division: 23 rows with 5 visible give 4 full pages plus 1, so 5 pages.
            this.pageCount = this.totalRows / this.visibleRows;
            if (this.totalRows % this.visibleRows != 0) {
                ++this.pageCount;
            }
        }

        this.timeoutMillis = (long) timeout;
    }

    public final void show(String text, int x, int y, int width, int height) {
        this.init((String) null, text, x, y, width, height, -1);
    }

    /**
     * This reuses the current position, size and timeout, so a forced size is applied again.
     */
    public final void setText(String text) {
        this.init((String) null, text, this.getX(), this.getY(), this.width, this.height, (int) this.timeoutMillis);
    }

    /**
     * The forced size of the screen minus 4 makes init shrink and center the panel, so the -1
     * position and size are replaced; alignment 1 (HCENTER) centers each line.
     */
    public static MenuPanel createMessage(String title, String text, int unused) {
        int width = HudRenderer.screenWidth - 4;
        int height = HudRenderer.screenHeight - 4;
        MenuPanel panel = new MenuPanel(2, title == null ? 0 : 1);
        panel.alignment = 1;
        panel.forcedWidth = width;
        panel.forcedHeight = height;
        panel.init(title, text, -1, -1, -1, -1, -1);
        return panel;
    }

    /**
     * Returns null for null text, and treats a blank title as no title, which also drops the
     * border style.
     */
    public static MenuPanel createAlert(String title, String text) {
        if (text == null) {
            return null;
        }
        MenuPanel panel = new MenuPanel(2, 1);
        panel.mode = 1;
        if (title != null && title.trim().equals("")) {
            title = null;
        }

        if (title == null) {
            panel.borderStyle = 0;
        }

        int minHeight = 3 * GameText.lineHeight + 3 + 3;
        if (title != null) {
            minHeight += GameText.lineHeight;
        }

        // Two thirds of the screen, and at least 120 wide; a 240x320 screen gives 160 by 212
        // before fitting.
        int width = HudRenderer.screenWidth / 3 << 1;
        if (width < 120) {
            width = 120;
        }

        int height = HudRenderer.screenHeight / 3 << 1;
        String[] wrapped = GameText.wrapText(text, GameText.font, width - 6 - 2);
        int contentHeight = wrapped.length * GameText.lineHeight + 3 + 3;
        if (title != null) {
            contentHeight += GameText.lineHeight;
        }

        // The height fits the wrapped text but never drops below three lines plus padding; four
        // lines of 16 give 70, which is above the minimum of 54.
        if (contentHeight < height) {
            height = contentHeight;
        }

        if (height < minHeight) {
            height = minHeight;
        }

        panel.init(title, text, (HudRenderer.screenWidth - width) / 2, (HudRenderer.screenHeight - height) / 2, width, height, -1);
        return panel;
    }

    public static MenuPanel createFullScreen(String title, String text) {
        if (text == null) {
            return null;
        }
        MenuPanel panel = new MenuPanel(2, 1);
        panel.mode = 1;
        panel.init(title, text, 0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight, -1);
        return panel;
    }

    /**
     * Resets the scroll position, rewraps the title, and finds how many rows fit; a text height of
     * 64 with a one-line title and a row height of 16 leaves 48, so 3 rows, and 5 items then make
     * the panel scrollable.
     */
    private void layoutItems(String title, StyledText[] items, int textWidth, int textHeight) {
        this.scrollTop = 0;
        this.scrollable = false;
        this.items = items;
        int available = textHeight;
        if (title != null) {
            this.lines = GameText.wrapText(title, GameText.font, textWidth);
            available -= this.lines.length * this.rowHeight;
        } else {
            this.lines = null;
        }

        this.totalRows = items.length;
        this.visibleRows = available / this.rowHeight;
        if (this.visibleRows > this.items.length) {
            this.visibleRows = this.items.length;
        } else if (this.visibleRows < this.items.length) {
            this.scrollable = true;
        }
    }

    public final void reset() {
    }

    public final String getTitle() {
        return null;
    }

    /**
     * Only layout 2 pages; scrollTop moves by one full window so paint shows the next block of
     * rows.
     */
    private final boolean nextPage() {
        if (this.layoutMode == 2 && this.pageIndex < this.pageCount - 1) {
            ++this.pageIndex;
            this.scrollTop += this.visibleRows;
            return true;
        } else {
            return false;
        }
    }

    public final void handleKey(int key, int altKey) {
        if (this.state != 2) {
            return;
        }
        // Outside mode 1, a nonzero altKey replaces key.
        if (this.mode != 1 && altKey != 0) {
            key = altKey;
        }
        switch (key) {
            // In layout 1 the window moves up one row and wraps from the top to the last full
            // window; with 10 rows and 3 visible, 0 becomes 7.
            case 50:
                if (this.layoutMode == 1) {
                    --this.scrollTop;
                    if (this.scrollTop < 0) {
                        this.scrollTop = this.totalRows - this.visibleRows;
                    }
                }
                return;
            case 52:
                if (this.layoutMode == 2 && this.pageIndex > 0) {
                    --this.pageIndex;
                    this.scrollTop -= this.visibleRows;
                }
                return;
            // In mode 1, confirm turns the page while pages remain and reports action 0 only on
            // the last page; other modes report it at once.
            case 53:
            case 65536:
                if (this.mode == 1 && this.nextPage()) {
                    break;
                }
                this.notifyAction(0);
                return;
            case 54:
                this.nextPage();
                return;
            // Moves down one row and wraps back to 0 after the last full window.
            case 56:
                if (this.layoutMode == 1) {
                    ++this.scrollTop;
                    if (this.scrollTop > this.totalRows - this.visibleRows) {
                        this.scrollTop = 0;
                    }
                }
                return;
            case 65537:
            case 65540:
                this.notifyChanged();
                break;
            default:
                break;
        }
    }

    public final void refresh() {
        switch (this.state) {
            case 1:
                this.startTime = System.currentTimeMillis();
                this.state = 2;
                return;
            case 2:
                ++this.frameCounter;
                if (this.frameCounter == 100) {
                    this.frameCounter = 0;
                }

                // The timeout is measured from the time stored on the first refresh.
                if (this.timeoutMillis != -1L && System.currentTimeMillis() > this.startTime + this.timeoutMillis) {
                    this.notifyChanged();
                    return;
                }

                // Ticker mode scrolls the text upward every other frame and wraps around
                if (this.layoutMode == 3 && this.scrollable) {
                    // The ticker moves up one pixel every other frame; once the whole text has
                    // passed above the body top, it restarts at tickerMax, the bottom of the body.
                    if (this.frameCounter % 2 == 0) {
                        --this.tickerOffset;
                    }
                    if (this.tickerOffset < -this.tickerWidth) {
                        this.tickerOffset = this.tickerMax;
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void paint(Graphics graphics, int unusedX, int unusedY) {
        this.paint(graphics, true);
    }

    public final void paint(Graphics graphics, boolean framed) {
        int left = this.getX();
        int top = this.getY();
        // Everything is clipped to the panel until the clip is reset at the end.
        graphics.setClip(left, top, this.width, this.height);
        // Framed panels get a tiled frame; unframed ones get a rounded fill inset 2 pixels on each
        // side.
        if (framed) {
            HudRenderer.drawTiledFrame(graphics, left, top, this.width, this.height, this.borderColor);
        } else {
            graphics.setColor(this.borderColor);
            HudRenderer.fillRoundRect(graphics, left + 2, top, this.width - 4, this.height);
        }

        int textX = left + 4;
        int textWidth = this.width - 6 - 2;
        int rowY = top + 3;
        if (this.lines != null) {
            graphics.setColor(this.headerColor);
            graphics.fillRect(textX, rowY, textWidth, this.rowHeight * this.lines.length);
            graphics.setColor(this.textColor);

            for (int i = 0; i < this.lines.length; ++i) {
                // Anchor 17 is TOP|HCENTER, so each title line is centered in the text box.
                graphics.drawString(this.lines[i], textX + (textWidth >> 1), rowY, 17);
                rowY += this.rowHeight;
            }
        }

        int bodyTop = rowY;
        if (this.scrollable && this.layoutMode == 3) {
            // The clip limits ticker rows to the area between the title and the bottom padding.
            graphics.setClip(left, rowY, this.width, this.getY() + this.height - 3 - rowY);
            int index = 0;
            for (int lineY = rowY + this.tickerOffset; lineY < this.getY() + this.height; lineY += this.rowHeight) {
                // Rows that have scrolled fully above the body are skipped but still counted, so
                // index always matches the row at lineY.
                if (lineY + this.rowHeight <= rowY) {
                    ++index;
                } else {
                    if (index >= this.items.length) {
                        break;
                    }

                    int drawX = textX;
                    if (this.alignment == 1) {
                        drawX = textX + textWidth / 2;
                    }
                    graphics.setColor(this.highlightColor);
                    // OR-ing 0x10 adds the TOP anchor to the horizontal alignment, 4 for LEFT or 1
                    // for HCENTER, which is why HCENTER moves x to the middle of the box.
                    this.items[index].draw(graphics, drawX, lineY, this.alignment | 0x10);
                    ++index;
                }
            }

            graphics.setClip(left, top, this.width, this.height);
        } else {
            // Draws only the window from scrollTop, stopping early if the items run out.
            for (int row = this.scrollTop; row < this.scrollTop + this.visibleRows && row < this.items.length; ++row) {
                int drawX = textX;
                if (this.alignment == 1) {
                    drawX = textX + textWidth / 2;
                }
                graphics.setColor(this.highlightColor);
                this.items[row].draw(graphics, drawX, rowY, this.alignment | 0x10);
                rowY += this.rowHeight;
            }
        }

        if (this.scrollable) {
            if (this.layoutMode == 1) {
                // The bar is 5 pixels wide inside the right border and runs from the first body
                // row to the bottom padding.
                HudRenderer.drawVerticalBar(graphics, this.getX() + this.width - 4 - 5, bodyTop, 5, this.getY() + this.height - 3 - bodyTop, this.visibleRows, this.totalRows, this.scrollTop);
            } else if (this.layoutMode == 2) {
                // A counter such as "2/5" is centered at the bottom, with an arrow button on each
                // side.
                String pageText = new StringBuffer().append(this.pageIndex + 1).append("/").append(this.pageCount).toString();
                int pageTextWidth = HudRenderer.getTextWidth(0, pageText);
                int centerX = textX + textWidth / 2;
                int baseY = this.getY() + this.height - 3 - 1;
                HudRenderer.drawNumber(graphics, pageText, centerX, baseY, 0, 33);
                HudRenderer.drawArrowButton(graphics, centerX - pageTextWidth / 2 - 1, baseY - HudRenderer.getCharHeight(0) / 2 - 1, 10, 0);
                HudRenderer.drawArrowButton(graphics, centerX + pageTextWidth / 2 + 2, baseY - HudRenderer.getCharHeight(0) / 2 - 1, 6, 1);
            }
        }

        HudRenderer.drawFrameCorners(graphics, left, top, this.width, this.height, this.borderStyle);
        // Resets the clip to the full screen so later drawing is not cut to this panel.
        graphics.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }
}
