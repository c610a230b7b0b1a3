/*
 * Lays out a title and styled body text inside a box and paints it in one of three display modes.
 * Mode 1 scrolls line by line with a side scrollbar, mode 2 pages through the text with a page
 * counter, and mode 3 scrolls the body upward by itself as ticks arrive. setupPage wraps the text
 * and lets splitText work out how many lines fit; when they do not fit, it re-wraps with room
 * taken for the scrollbar or page counter. The popup waits in state 1 until its first onTick, then
 * accepts keys in state 2 and fires an update once its timeout has passed. The static factories
 * choose a mode, size and position, and paintBody also draws boxes embedded in other screens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPopup extends Screen {
    /**
     * When 1, key 5 or 65536 turns pages before firing action 0, and the raw key is used even when
     * a mapped key is given.
     */
    public byte autoAdvance;
    /**
     * 1 until the first tick records startTime, then 2; keys are ignored outside state 2.
     */
    private int state;
    /**
     * 1, 2 or 3, set at construction or through setDisplayMode; setupPage has to run again
     * afterwards for the layout to match the mode.
     */
    private int displayMode;
    private int borderStyle;
    /**
     * Graphics horizontal anchor for body lines: 4 is left, and 1 centers each line on the text
     * area's middle.
     */
    private int alignment;
    /**
     * Set by splitText when there are more body lines than fit.
     */
    private boolean needsScroll;
    /**
     * When set, a one-line hint strip is drawn under the box if the screen has room for it.
     */
    public boolean hintVisible;
    private int textColor;
    private int scrollColor;
    private int itemColor;
    private int frameColor;
    /**
     * Milliseconds from the first tick until fireUpdate fires; -1 means never.
     */
    private long timeout;
    private long startTime;
    private String[] titleLines;
    private StyledText[] bodyItems;
    /**
     * Index of the first body line drawn in modes 1 and 2.
     */
    private int scrollOffset;
    private int visibleLines;
    /** Most body lines shown at once; 0 = as many as fit. */
    public int maxLines;
    private int totalLines;
    private int pageIndex;
    private int pageCount;
    /**
     * Mode 3 only: the body area's height, where scrollY restarts once the text has scrolled fully
     * off the top.
     */
    private int contentStart;
    /**
     * Mode 3 only: the pixel offset of the first body line below the title; it starts at 5 and
     * falls.
     */
    private int scrollY;
    private int contentHeight;
    private int lineHeight;
    /**
     * When non-zero, setupPage replaces the given size with these values and then shrinks and
     * centers the box to its content.
     */
    private int forcedWidth;
    private int forcedHeight;
    /**
     * Frame counter cycling from 0 to 99; mode 3 moves one pixel on even values.
     */
    private int tick;

    public final void setDisplayMode(final int displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * An argument of -1 keeps the current color, so callers can change only some of the colors.
     */
    public final void setColors(final int textColor, final int scrollColor, final int itemColor, final int frameColor) {
        if (textColor != -1) {
            this.textColor = textColor;
        }
        if (scrollColor != -1) {
            this.scrollColor = scrollColor;
        }
        if (itemColor != -1) {
            this.itemColor = itemColor;
        }
        if (frameColor != -1) {
            this.frameColor = frameColor;
        }
    }

    /**
     * Sets every default first, then applies the given mode and border style; no layout exists
     * until setupPage runs.
     */
    public TextPopup(final int displayMode, final int borderStyle) {
        super((short)5);
        this.autoAdvance = 0;
        this.state = 1;
        this.displayMode = 1;
        this.borderStyle = 0;
        this.alignment = 4;
        this.needsScroll = false;
        this.hintVisible = false;
        this.textColor = 14210481;
        this.scrollColor = 6310728;
        this.itemColor = 16709814;
        this.frameColor = 8875091;
        this.timeout = -1L;
        this.startTime = 0L;
        this.titleLines = null;
        this.bodyItems = null;
        this.tick = 0;
        this.displayMode = displayMode;
        this.borderStyle = borderStyle;
    }

    public TextPopup() {
        this(1, 0);
    }

    public TextPopup(final int displayMode) {
        this(displayMode, 0);
    }

    /**
     * Stores the position and size, wraps the body to the width minus 8 and works out the visible
     * lines. The 8 and 6 pads match paintBody's 4-pixel side insets and its 3-pixel top and bottom
     * insets. It has to run before painting, because bodyItems stays null until then.
     */
    public final void setupPage(final String title, final String body, final int x, final int y, final int width, final int height, final int timeoutMs) {
        this.lineHeight = GameUtils.lineHeight;
        this.titleLines = null;
        this.posX = x;
        this.posY = y;
        this.padding = width;
        this.counter = height;
        if (this.forcedWidth != 0) {
            this.padding = this.forcedWidth;
        }
        if (this.forcedHeight != 0) {
            this.counter = this.forcedHeight;
        }
        final int hPad = 8;
        final int vPad = 6;
        int textWidth = this.padding - hPad;
        int textHeight = this.counter - vPad;
        this.bodyItems = StyledText.wrap(body, textWidth);
        if (this.forcedWidth != 0 || this.forcedHeight != 0) {
            // shrink the forced box to fit its content and center it on screen
            int fullHeight = this.bodyItems.length * this.lineHeight;
            if (title != null) {
                this.titleLines = GameUtils.wrapText(title, GameUtils.smallFont, textWidth);
                fullHeight += this.titleLines.length * this.lineHeight;
            }
            // Height only shrinks: a box taller than its content is cut to the content plus the
            // 6-pixel pad.
            if (textHeight > fullHeight) {
                textHeight = fullHeight;
                this.counter = textHeight + vPad;
            }
            int maxWidth = 0;
            for (int i = 0; i < this.bodyItems.length; ++i) {
                final int stringWidth;
                if ((stringWidth = GameUtils.smallFont.stringWidth(this.bodyItems[i].text)) > maxWidth) {
                    maxWidth = stringWidth;
                }
            }
            if (this.titleLines != null) {
                for (int j = 0; j < this.titleLines.length; ++j) {
                    final int stringWidth;
                    if ((stringWidth = GameUtils.smallFont.stringWidth(this.titleLines[j])) > maxWidth) {
                        maxWidth = stringWidth;
                    }
                }
            }
            // Width shrinks to the widest wrapped line, but not below HudRenderer.centerX: a
            // widest line of 90 with centerX 120 gives textWidth 120 and padding 128. Lines
            // wrapped at the old width still fit, since none is wider than the new width.
            if (textWidth > maxWidth) {
                if (maxWidth < HudRenderer.centerX) {
                    maxWidth = HudRenderer.centerX;
                }
                textWidth = maxWidth;
                this.padding = textWidth + hPad;
            }
            this.posY = (HudRenderer.screenHeight - this.counter) / 2;
            this.posX = (HudRenderer.screenWidth - this.padding) / 2;
        }
        // splitText re-wraps the title at the final width and counts the lines that fit below it.
        this.splitText(title, this.bodyItems, textWidth, textHeight);
        // Mode 3 skips the re-wrap: its text starts 5 pixels below the title and restarts at
        // contentStart after scrolling contentHeight past the top.
        if (this.displayMode == 3) {
            this.contentStart = textHeight;
            if (this.titleLines != null) {
                this.contentStart -= this.titleLines.length * this.lineHeight;
            }
            this.scrollY = 5;
            this.contentHeight = this.bodyItems.length * this.lineHeight;
        }
        else if (this.needsScroll) {
            // Mode 1 gives up the scrollbar's width and mode 2 a row for the page counter, and
            // then the text is wrapped and split again.
            if (this.displayMode == 1) {
                textWidth -= HudRenderer.shapeKind;
            }
            else if (this.displayMode == 2) {
                textHeight -= HudRenderer.charHeight(0) + 2;
            }
            this.bodyItems = StyledText.wrap(body, textWidth);
            this.splitText(title, this.bodyItems, textWidth, textHeight);
            this.pageIndex = 0;
            // The page count rounds up, so 23 lines with 5 visible gives 4 full pages plus 1,
            // making 5.
            this.pageCount = this.totalLines / this.visibleLines;
            if (this.totalLines % this.visibleLines != 0) {
                ++this.pageCount;
            }
        }
        this.timeout = timeoutMs;
    }

    public final void showMessage(final String body, final int x, final int y, final int width, final int height) {
        this.setupPage(null, body, x, y, width, height, -1);
    }

    /**
     * Replaces the body text but keeps the current box and timeout; any title is dropped.
     */
    public final void showContent(final String body) {
        this.setupPage(null, body, this.posX, this.posY, this.padding, this.counter, (int)this.timeout);
    }

    /**
     * Builds a mode-2 popup with centered text, and border style 1 when it has a title. Its forced
     * size is the screen minus 4 each way, which setupPage shrinks to the content and centers, so
     * the -1 position and size passed in are all replaced.
     */
    public static TextPopup createPopup(final String title, final String body, final int option) {
        final int width = HudRenderer.screenWidth - 4;
        final int height = HudRenderer.screenHeight - 4;
        final int timeoutMs = -1;
        boolean hasTitle = false;
        if (title != null) {
            hasTitle = true;
        }
        final TextPopup textPopup = new TextPopup(2, hasTitle ? 1 : 0);
        textPopup.alignment = 1;
        textPopup.forcedWidth = width;
        textPopup.forcedHeight = height;
        textPopup.setupPage(title, body, -1, -1, -1, -1, timeoutMs);
        return textPopup;
    }

    /**
     * Returns null for a null body, and a blank title counts as none and sets border style 0. The
     * box is two thirds of the screen, or screen width minus 10 by centerY plus 10 when large, and
     * at least 120 wide. It is then trimmed to the wrapped body plus 6 plus the title, but kept at
     * least three lines tall and no taller than the screen.
     */
    public static TextPopup createDialog(String title, final String body, final boolean large) {
        if (body == null) {
            return null;
        }
        final TextPopup textPopup;
        (textPopup = new TextPopup(2, 1)).autoAdvance = 1;
        if (title != null && title.trim().equals("")) {
            title = null;
        }
        if (title == null) {
            textPopup.borderStyle = 0;
        }
        int width;
        if (large) {
            width = HudRenderer.screenWidth - 10;
        }
        else {
            width = HudRenderer.screenWidth / 3 << 1;
        }
        if (width < 120) {
            width = 120;
        }
        int height;
        if (large) {
            height = HudRenderer.centerY + 10;
        }
        else {
            height = HudRenderer.screenHeight / 3 << 1;
        }
        final int textWidth = width - 8;
        final int minBodyHeight = 3 * GameUtils.lineHeight + 6;
        int titleHeight = 0;
        if (title != null) {
            titleHeight = GameUtils.wrapText(title, GameUtils.smallFont, textWidth).length * GameUtils.lineHeight;
        }
        int minHeight;
        if ((minHeight = minBodyHeight + titleHeight) > HudRenderer.screenHeight) {
            minHeight = HudRenderer.screenHeight;
        }
        final int fitHeight = GameUtils.wrapText(body, GameUtils.smallFont, textWidth).length * GameUtils.lineHeight + 6 + titleHeight;
        // On a 240 by 320 screen with line height 12 and large false, width is 160 and height 212.
        // A two-line body with no title gives fitHeight 30, which is raised to the 42 minimum and
        // placed at y 139.
        if (fitHeight < height) {
            height = fitHeight;
        }
        if (height < minHeight) {
            height = minHeight;
        }
        textPopup.setupPage(title, body, (HudRenderer.screenWidth - width) / 2, (HudRenderer.screenHeight - height) / 2, width, height, -1);
        return textPopup;
    }

    /**
     * Covers the whole screen in paged mode, where key 5 turns pages before firing action 0; a
     * null body gives null.
     */
    public static TextPopup createFullscreen(final String title, final String body) {
        if (body == null) {
            return null;
        }
        final TextPopup textPopup;
        (textPopup = new TextPopup(2, 1)).autoAdvance = 1;
        textPopup.setupPage(title, body, 0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight, -1);
        return textPopup;
    }

    /**
     * Resets to the first line and counts how many body lines fit in availableHeight after the
     * wrapped title: 70 pixels with line height 12 gives 5. If fewer lines fit than exist,
     * needsScroll is set; if there is more room than lines, visibleLines is clamped to the line
     * count.
     */
    private void splitText(final String title, final StyledText[] bodyItems, final int textWidth, int availableHeight) {
        this.scrollOffset = 0;
        this.needsScroll = false;
        this.bodyItems = bodyItems;
        if (title != null) {
            this.titleLines = GameUtils.wrapText(title, GameUtils.smallFont, textWidth);
            availableHeight -= this.titleLines.length * this.lineHeight;
        }
        this.totalLines = bodyItems.length;
        if ((this.visibleLines = availableHeight / this.lineHeight) > this.bodyItems.length) {
            this.visibleLines = this.bodyItems.length;
        }
        else if (this.visibleLines < this.bodyItems.length) {
            this.needsScroll = true;
        }
    }

    @Override
	public final void onShow() {
    }

    @Override
	public final String getSelection() {
        return null;
    }

    /**
     * Moves one page on in mode 2 only, returning false on the last page so the caller can fire
     * its action instead.
     */
    private boolean nextPage() {
        if (this.displayMode != 2 || this.pageIndex >= this.pageCount - 1) {
            return false;
        }
        ++this.pageIndex;
        this.scrollOffset += this.visibleLines;
        return true;
    }

    /**
     * In mode 1, keys 2 and 8 step one line and wrap between the top and the last full window;
     * when all lines fit, that window starts at 0, so the view stays put. Keys 4 and 6 page back
     * and forward in mode 2.
     */
    @Override
	public final void onKey(int key, final int mappedKey) {
        if (this.state != 2) {
            return;
        }
        // unless auto-advancing, a mapped key replaces the raw key
        if (this.autoAdvance != 1 && mappedKey != 0) {
            key = mappedKey;
        }
        switch (key) {
            case 50: {
                if (this.displayMode == 1) {
                    if (--this.scrollOffset < 0) {
                        this.scrollOffset = this.totalLines - this.visibleLines;
                    }
                }
                return;
            }
            case 52: {
                if (this.displayMode == 2 && this.pageIndex > 0) {
                    --this.pageIndex;
                    this.scrollOffset -= this.visibleLines;
                }
                return;
            }
            case 53:
            case 65536: {
                // With autoAdvance, the key turns the page and is used up; on the last page, or
                // without autoAdvance, it fires action 0.
                if (this.autoAdvance == 1 && this.nextPage()) {
                    break;
                }
                super.fireAction(0);
                return;
            }
            case 54: {
                this.nextPage();
                return;
            }
            case 56: {
                if (this.displayMode == 1) {
                    if (++this.scrollOffset > this.totalLines - this.visibleLines) {
                        this.scrollOffset = 0;
                    }
                }
                return;
            }
            case 65537:
            case 65540: {
                // Keys 65537 and 65540 fire action 1 for screen types 32, 33, 34, 75 and 76, and
                // fireUpdate for any other type.
                if (this.type != 32 && this.type != 33 && this.type != 75 && this.type != 76 && this.type != 34) {
                    super.fireUpdate();
                    break;
                }
                super.fireAction(1);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Toggles the shared blink on each tick. The first tick starts the timeout clock and enables
     * keys. Later ticks check the timeout before scrolling, so an expired popup fires fireUpdate
     * on each tick and no longer scrolls.
     */
    @Override
	public final void onTick() {
        HudRenderer.toggleBlink();
        switch (this.state) {
            case 1: {
                this.startTime = System.currentTimeMillis();
                this.state = 2;
                return;
            }
            case 2: {
                ++this.tick;
                // The counter wraps at 100, an even number, so the every-other-tick pace continues
                // across the wrap.
                if (this.tick == 100) {
                    this.tick = 0;
                }
                if (this.timeout != -1L && System.currentTimeMillis() > this.startTime + this.timeout) {
                    super.fireUpdate();
                    return;
                }
                if (this.displayMode == 3 && this.needsScroll) {
                    if (this.tick % 2 == 0) {
                        --this.scrollY;
                    }
                    // Once the last line has passed above the body top, the text restarts at
                    // contentStart, at the bottom of the body area.
                    if (this.scrollY < -this.contentHeight) {
                        this.scrollY = this.contentStart;
                    }
                }
                break;
            }
            default:
            	break;
        }
    }

    /**
     * Draws the whole popup at posX and posY with the tiled frame.
     */
    @Override
	public final void paint(final Graphics graphics, final int x, final int y) {
        this.paintBody(graphics, true);
    }

    /**
     * Paints the frame, title band, body lines, scroll indicator, corner flags and optional hint
     * inside a clip on the box, then resets the clip to the full screen so later drawing is not
     * cut off. Passing false draws an inset rounded frame instead of the tiled one.
     */
    public final void paintBody(final Graphics graphics, final boolean tiledFrame) {
        // A line cap set after the layout (ItemScreen sets 15) applies here: fewer lines per page,
        // the rest scrolls.
        if (this.maxLines > 0 && this.visibleLines > this.maxLines) {
            this.visibleLines = this.maxLines;
            this.needsScroll = true;
            // 40 lines with a cap of 15 gives (40 + 14) / 15 = 3 pages.
            this.pageCount = (this.totalLines + this.visibleLines - 1) / this.visibleLines;
        }
        final int left = super.posX;
        final int top = super.posY;
        graphics.setClip(left, top, super.padding, super.counter);
        if (tiledFrame) {
            HudRenderer.drawTiledFrame(graphics, left, top, super.padding, super.counter, this.frameColor);
        }
        else {
            graphics.setColor(this.frameColor);
            HudRenderer.drawRoundedRect(graphics, left + 2, top, super.padding - 4, super.counter);
        }
        final int textX = left + 4;
        int textWidth = super.padding - 8;
        int lineY = top + 3;
        if (this.titleLines != null) {
            graphics.setColor(this.scrollColor);
            graphics.fillRect(textX, lineY, textWidth, this.lineHeight * this.titleLines.length);
            graphics.setColor(this.textColor);
            for (int i = 0; i < this.titleLines.length; ++i) {
                graphics.drawString(this.titleLines[i], textX + (textWidth >> 1), lineY, 17);
                lineY += this.lineHeight;
            }
        }
        final int bodyTop = lineY;
        // Mode 3 draws from bodyTop + scrollY, and lines wholly above bodyTop are skipped but
        // still counted so itemIndex matches each line's place. With scrollY -30 and line height
        // 12, the first two lines are skipped and the third is drawn at bodyTop - 6, partly
        // clipped.
        if (this.needsScroll && this.displayMode == 3) {
            graphics.setClip(left, bodyTop, super.padding, super.posY + super.counter - 3 - bodyTop);
            int itemIndex = 0;
            for (int drawY = bodyTop + this.scrollY; drawY < super.posY + super.counter; drawY += this.lineHeight) {
                if (drawY + this.lineHeight <= bodyTop) {
                    ++itemIndex;
                }
                else {
                    if (itemIndex >= this.bodyItems.length) {
                        break;
                    }
                    int drawX = textX;
                    if (this.alignment == 1) {
                        drawX = textX + textWidth / 2;
                    }
                    graphics.setColor(this.itemColor);
                    this.bodyItems[itemIndex].draw(graphics, drawX, drawY, this.alignment | 0x10);
                    ++itemIndex;
                }
            }
            graphics.setClip(left, top, super.padding, super.counter);
        }
        else {
            // Modes 1 and 2, and mode 3 when everything fits, draw one window starting at
            // scrollOffset; the length check stops early on a short last page. OR-ing in 0x10
            // anchors each line at its top.
            for (int j = this.scrollOffset; j < this.scrollOffset + this.visibleLines && j < this.bodyItems.length; ++j) {
                int drawX = textX;
                if (this.alignment == 1) {
                    drawX = textX + textWidth / 2;
                }
                graphics.setColor(this.itemColor);
                this.bodyItems[j].draw(graphics, drawX, lineY, this.alignment | 0x10);
                lineY += this.lineHeight;
            }
        }
        // Mode 1 draws a scrollbar shapeKind wide at the right edge, sized from the window, line
        // count and offset. Mode 2 draws a page/count label centered at the bottom, with a box on
        // each side at half the glyph height.
        if (this.needsScroll) {
            if (this.displayMode == 1) {
                final int barX = super.posX + super.padding - 4 - HudRenderer.shapeKind;
                final int barHeight = super.posY + super.counter - 3 - bodyTop;
                HudRenderer.drawBeveledBox(graphics, barX, bodyTop, HudRenderer.shapeKind, barHeight, this.visibleLines, this.totalLines, this.scrollOffset);
            }
            else if (this.displayMode == 2) {
                final StringBuffer sb;
                final String pageLabel = (sb = new StringBuffer(new StringBuffer().append(this.pageIndex + 1).toString())).append("/").append(this.pageCount).toString();
                final int labelWidth = HudRenderer.textWidth(0, pageLabel);
                final int labelX = textX + textWidth / 2;
                final int labelY = super.posY + super.counter - 3 - 1;
                HudRenderer.drawGlyphText(graphics, pageLabel, labelX, labelY, 0, 33);
                final int arrowY = labelY - HudRenderer.charHeight(0) / 2 - 1;
                final int leftArrowX = labelX - labelWidth / 2 - 1;
                final int rightArrowX = labelX + labelWidth / 2 + 2;
                HudRenderer.drawBox(graphics, leftArrowX, arrowY, 10, 0);
                HudRenderer.drawBox(graphics, rightArrowX, arrowY, 6, 1);
            }
        }
        HudRenderer.drawCornerFlags(graphics, left, top, super.padding, super.counter, this.borderStyle);
        if (this.hintVisible) {
            final int hintY = top + super.counter;
            // The hint strip is drawn under the box only if a full line fits on screen, with the
            // clip grown by one line so it can be reached.
            if (hintY + GameUtils.lineHeight <= HudRenderer.screenHeight) {
                graphics.setClip(left, top, super.padding, super.counter + GameUtils.lineHeight);
                HudRenderer.drawTiledFrame(graphics, left, hintY, super.padding, GameUtils.lineHeight, this.scrollColor);
                graphics.setColor(this.textColor);
                graphics.drawString("按'5'键继续", left + (super.padding >> 1), hintY, 17);
            }
        }
        graphics.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }

    /**
     * Builds a paged, auto-advancing notice laid out with no title, 4/5 of the screen wide,
     * centered horizontally at the top and HudRenderer.centerY tall; a 240-wide screen gives width
     * 192 at x 24.
     */
    public static TextPopup createNotice(final String title, final String body) {
        final TextPopup textPopup;
        (textPopup = new TextPopup(2, 0)).autoAdvance = 1;
        final int width = HudRenderer.screenWidth / 5 << 2;
        textPopup.setupPage(null, body, HudRenderer.screenWidth - width >> 1, 0, width, HudRenderer.centerY, -1);
        return textPopup;
    }
}
