/*
 * A text panel screen that wraps a message into ColoredText lines inside a framed box, with an
 * optional title band. Text that does not fit is shown in one of three ways chosen by layout: 1
 * scrolls line by line beside a scrollbar, 2 moves a page at a time with a counter and arrow
 * icons, and 3 auto-scrolls continuously. The static factories pick the geometry and call
 * configure, which wraps, optionally shrinks and centres the box, and uses setItems to count
 * visible lines and pages. onTick must run once before input is accepted. paintBox records the
 * touch areas that onTouch tests and maps to the key codes onKey handles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox extends Screen {
    /**
     * Mode 1: confirm turns to the next page and fires action 0 only on the last. Mode 2: confirm
     * turns with wrap-around and fires every time.
     */
    public byte mode = 0;
    /**
     * 1 until the first onTick stamps startTime; onKey ignores input until it becomes 2.
     */
    private int state = 1;
    private int layout = 1;
    private int frameStyle = 0;
    /**
     * Graphics anchor for text lines: 4 is LEFT, and 1 (HCENTER, set by createList) makes paintBox
     * draw from the middle of the inner width.
     */
    private int textAnchor = 4;
    private boolean scrollable = false;
    public boolean showHint = false;
    /** Marks the message of a refused login or role list; closing it only closes it (type 15), as any message. */
    public boolean quitOnClose = false;
    private boolean fixedWidth = false;
    public int selectionY = -1;
    public int anchorY = -1;
    private int textColor = 14210481;
    private int selectColor = 6310728;
    private int cursorColor = 16709814;
    private int frameColor = 8875091;
    /**
     * -1 means no timeout; otherwise the milliseconds after the first tick before fireUpdate is
     * called.
     */
    private long timeoutMillis = -1;
    private long startTime = 0;
    private String[] titleLines = null;
    private String titleText = null;
    private ColoredText[] items = null;
    /**
     * Index of the first drawn line; layout 1 moves it by one, layout 2 by visibleCount.
     */
    private int scrollOffset;
    private int visibleCount;
    private int itemCount;
    private int pageIndex;
    int pageCount;
    private int scrollStart;
    private int scrollY;
    private int scrollRange;
    private int lineHeight;
    /**
     * Nonzero fixedW or fixedH, set only by createList, makes configure override the given size,
     * shrink the box to its text and centre it.
     */
    private int fixedW;
    private int fixedH;
    private HitArea upArea;
    private HitArea downArea;
    private HitArea leftArea;
    private HitArea rightArea;
    private HitArea hitArea;
    private int tick = 0;

    public final void setLayout(int layout) {
        this.layout = layout;
    }

    /**
     * -1 for any argument keeps that colour.
     */
    public final void setColors(int textColor, int selectColor, int cursorColor, int frameColor) {

        if (textColor != -1) this.textColor = textColor;
        if (selectColor != -1) this.selectColor = selectColor;
        if (cursorColor != -1) this.cursorColor = cursorColor;
        if (frameColor != -1) this.frameColor = frameColor;
    }

    /**
     * The first argument sets layout and the second the corner style handed to drawPanelCorners;
     * the inherited padding and counter later hold the box width and height.
     */
    public MessageBox(int thickness, int corners) {
        super((short)5);
        layout = thickness;
        frameStyle = corners;
    }

    public MessageBox() {
        this(1, 0);
    }

    public MessageBox(int thickness) {
        this(thickness, 0);
    }

    public final void configure(String title, String text, int x, int y, int viewW, int viewH, int timeout) {

        lineHeight = GameUtils.lineHeight;
        titleText = title;

        posX = x;
        posY = y;

        padding = viewW;
        counter = viewH;

        if (fixedW != 0) {
            padding = fixedW;
        }
        if (fixedH != 0) {
            counter = fixedH;
        }

        final int pad = 4;


        // The inner text area is 4 pixels in from each side, with 2 extra pixels of height, so a
        // 200 by 100 box leaves 192 by 94.
        int w0 = padding - pad - pad;
        int h0 = counter - pad - pad + 2;


        items = ColoredText.splitWrapped(text, w0);

        // Shrink-to-fit: height drops to the text plus title lines when they need less, with
        // counter = h0 + 6. Width drops to the widest line, but not below centerX unless
        // fixedWidth is set, with 8 pixels added back. The x and y arguments are then replaced by
        // screen centring.
        if (fixedH != 0 || fixedW != 0) {

            int h = items.length * lineHeight;


            int size = 0;
            if (title != null) {
                titleLines = GameUtils.wrapText(title, GameUtils.smallFont, w0);
                size = titleLines.length;

                h += size * lineHeight;
            }

            if (h0 > h) {
                h0 = h;
                counter = h0 + 6;
            }


            int w = 0;

            for (int i = 0; i < items.length; i++) {
                int width = GameUtils.smallFont.stringWidth(items[i].text);
                if (width > w) {
                    w = width;
                }
            }

            if (titleLines != null) {
                for (int i = 0; i < titleLines.length; i++) {
                    int width = GameUtils.smallFont.stringWidth(titleLines[i]);
                    if (width > w) {
                        w = width;
                    }
                }
            }

            if (w0 > w) {
                if (!fixedWidth && w < GameRenderer.centerX) {
                    w = GameRenderer.centerX;
                }

                w0 = w;
                padding = w0 + 4 + 4;
            }

            posY = (GameRenderer.screenHeight - counter) / 2;
            posX = (GameRenderer.screenWidth - padding) / 2;
        }


        // First pass fixes visibleCount and whether the text overflows.
        setItems(title, items, w0, h0);


        // Layout 3 ticker: scrollStart is the height of the area under the title, so a restarted
        // ticker enters from the bottom, the first pass starts at offset 5, and scrollRange is the
        // full text height onTick must scroll past.
        if (layout == 3) {
            scrollStart = h0;
            if (titleLines != null) {
                scrollStart -= titleLines.length * lineHeight;
            }
            scrollY = 5;
            scrollRange = items.length * lineHeight;
        } else if (scrollable) {

            // Overflow in layouts 1 and 2 needs room for the scrollbar width or for the page
            // counter's digit height plus 2, so the text is rewrapped narrower or counted into
            // fewer rows before pages are computed.
            if (layout == 1) {
                w0 -= GameRenderer.panelPadding;
            } else if (layout == 2) {
                h0 -= GameRenderer.digitHeight(0) + 2;
            }


            items = ColoredText.splitWrapped(text, w0);

            setItems(title, items, w0, h0);

            pageIndex = 0;
            // Pages round up: 23 lines at 5 per page give 4 full pages plus a partial one, so 5.
            pageCount = itemCount / visibleCount;

            if (itemCount % visibleCount != 0) {
                pageCount++;
            }
        }

        timeoutMillis = timeout;
    }

    public final void showAt(String text, int x, int y, int width, int height) {
        configure(null, text, x, y, width, height, -1);
    }

    public final void setText(String text) {
        // Re-runs configure with the current title, position, size and timeout; a box already
        // shrunk to fit starts from its shrunk size unless fixedW or fixedH override it.
        configure(titleText, text, posX, posY, padding, counter, (int) timeoutMillis);
    }

    public static MessageBox createCentered(String title, String text) {

        MessageBox dialog = new MessageBox(2, 0);
        dialog.mode = 1;
        // Four fifths of the screen width, centred: a 240-pixel screen gives width 192 at x 24,
        // with the box spanning from cmdFrameHeight down to centerY.
        int w = (GameRenderer.screenWidth / 5) << 2;
        int x = (GameRenderer.screenWidth - w) >> 1;
        int y = GameRenderer.cmdFrameHeight;
        int h = GameRenderer.centerY - GameRenderer.cmdFrameHeight;
        dialog.configure(null, text, x, y, w, h, -1);
        return dialog;
    }

    public static MessageBox createDialog(String title, String text, boolean largeSize) {
        if (text == null) return null;

        MessageBox dialog = new MessageBox(2, 1);
        dialog.mode = 1;

        // A blank title counts as none, and without a title the corners use style 0.
        if (title != null && title.trim().equals("")) title = null;
        if (title == null) dialog.frameStyle = 0;

        int w;
        if (largeSize) {
            w = GameRenderer.screenWidth - 10;
        } else {
            w = (GameRenderer.screenWidth / 3) << 1;
        }

        // Width is screenWidth - 10 when large, otherwise two thirds of the screen, and never
        // under 120.
        if (w < 120) w = 120;


        int h;
        if (largeSize) {
            h = GameRenderer.centerY + 10;
        } else {
            h = (GameRenderer.screenHeight / 3) << 1;
        }


        int minW = w - 4 - 4;
        int minH = 3 * GameUtils.lineHeight + 6;
        int titleH = 0;

        if (title != null) {

            String[] lines = GameUtils.wrapText(title, GameUtils.smallFont, minW);
            titleH = GameUtils.lineHeight * lines.length;
        }

        // Height shrinks to text plus title but not below three lines plus 6 plus the title, a
        // floor capped at the screen height. With lineHeight 16, a one-line untitled text needs 22
        // yet gets 54.
        minH += titleH;
        if (minH > GameRenderer.screenHeight) {
            minH = GameRenderer.screenHeight;
        }

        String[] textLines = GameUtils.wrapText(text, GameUtils.smallFont, minW);
        int textH = GameUtils.lineHeight * textLines.length + 6;

        if (textH + titleH < h) {
            h = textH + titleH;
        }

        if (h < minH) {
            h = minH;
        }

        int x = (GameRenderer.screenWidth - w) / 2;
        int y = (GameRenderer.screenHeight - h) / 2;

        dialog.configure(title, text, x, y, w, h, -1);

        return dialog;
    }

    public static MessageBox createSimple(String text, String text2, int duration) {

        // Nearly full-screen fixed size, so configure shrinks the box to its text and centres it;
        // text is the title and text2 the body.
        return createList(GameRenderer.screenWidth - 4, GameRenderer.screenHeight - 4, text, text2, duration, false);
    }

    public static MessageBox createAt(String text, String text2, int width, int height, int pos, int unused, byte pad) {
        if (text2 == null) return null;
        MessageBox dialog = new MessageBox(2, 1);
        dialog.mode = 2;

        if (text != null && text.trim().equals("")) text = null;
        if (text == null) dialog.frameStyle = 0;

        // text becomes the title, text2 the body, and pos and unused the x and y position; the
        // size is used as given.
        dialog.configure(text, text2, pos, unused, width, height, -1);

        return dialog;
    }

    public static MessageBox createWithType(int thickness, String title, String content) {
        if (content == null) return null;
        MessageBox dialog = new MessageBox(thickness, 1);
        dialog.mode = 1;

        int x = 0;
        int y = 0;
        int w = GameRenderer.screenWidth;
        int h = GameRenderer.screenHeight;
        dialog.configure(title, content, x, y, w, h, -1);

        return dialog;
    }

    public static MessageBox createList(int width, int height, String title, String content, int timeout, boolean fixedWidth) {
        int corners = 0;
        if (title != null) {
            corners = 1;
        }

        MessageBox list = new MessageBox(2, corners);
        // Lines are centred, and the fixed sizes are stored before configure so its shrink-to-fit
        // branch runs and replaces the -1 position and size whenever width or height is nonzero.
        list.textAnchor = 1;
        list.fixedWidth = fixedWidth;
        list.fixedW = width;
        list.fixedH = height;
        list.configure(title, content, -1, -1, -1, -1, timeout);

        return list;
    }

    private final void setItems(String title, ColoredText[] widget, int widgetWidth, int availableHeight) {


        // Each call returns to the first line and re-derives scrollable.
        scrollOffset = 0;
        scrollable = false;
        items = widget;

        int headerHeight = 0;

        if (title != null) {

            titleLines = GameUtils.wrapText(title, GameUtils.smallFont, widgetWidth);
            headerHeight = titleLines.length * lineHeight;

            availableHeight -= headerHeight;

        }


        itemCount = widget.length;

        // Whole lines only: 80 pixels at lineHeight 16 give 5. Text is scrollable only when
        // strictly more lines exist than fit, and visibleCount never exceeds the line count.
        visibleCount = availableHeight / lineHeight;

        if (visibleCount > items.length) {

            visibleCount = items.length;

            return;

        } else if (visibleCount < items.length) {

            scrollable = true;

        }
    }

    public final void onShow() {
    }

    public final String getSelection() {
        return null;
    }

    private final boolean advancePage() {
        if (layout == 2) {
            // Only layout 2 turns pages. In mode 2 on the last of several pages, pageIndex -1 and
            // offset -visibleCount make the increment below land on page 0 at offset 0. Returns
            // whether a page turned.
            if (mode == 2 && pageIndex >= pageCount - 1 && pageCount > 1) {
                pageIndex = -1;
                scrollOffset = -visibleCount;
            }
            if (pageIndex < pageCount - 1) {
                pageIndex++;
                scrollOffset += visibleCount;
                return true;
            }
        }
        return false;
    }

    public final void onTouch(int x, int y, byte eventType) {
        // Only event type 3 counts. Areas recorded by paintBox become key codes 52, 54, 50, 56 and
        // 53; the arrow areas are tested before hitArea because hitArea can cover the whole box.
        if (eventType != 3) return;
        if (x < 0 || y < 0) return;

        if (leftArea != null && leftArea.contains(x, y)) {
            onKey(52, 0);
        } else if (rightArea != null && rightArea.contains(x, y)) {
            onKey(54, 0);
        } else if (upArea != null && upArea.contains(x, y)) {
            onKey(50, 0);
        } else if (downArea != null && downArea.contains(x, y)) {
            onKey(56, 0);
        } else if (hitArea != null && hitArea.contains(x, y)) {
            onKey(53, 0);
        }
    }

    public final void onKey(int keyCode, int repeatCount) {
        if (state != 2) return;

        // In any mode but 1, a nonzero second argument replaces the key code.
        if (mode != 1 && repeatCount != 0) keyCode = repeatCount;

        switch (keyCode) {
            case 65537:
            case 65540:
                // For these types back fires action 1; all others report through fireUpdate.
                if (type == 32 || type == 33 || type == 75 || type == 76 || type == 36 || type == 34 || type == 167) {
                    fireAction(1);
                    return;
                }

                fireUpdate();
                break;
            case 52:
                if (layout == 2 && pageIndex > 0) {
                    pageIndex--;
                    scrollOffset -= visibleCount;
                }
                break;
            case 54:
                advancePage();
                break;
            case 50:
                // Layout 1 scrolling wraps: with 12 lines and 5 visible, up from 0 jumps to 7 and
                // down past 7 returns to 0.
                if (layout == 1) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = itemCount - visibleCount;
                    }
                }
                break;
            case 56:
                if (layout == 1) {
                    scrollOffset++;
                    if (scrollOffset > itemCount - visibleCount) {
                        scrollOffset = 0;
                    }
                }
                break;
            case 53:
            case 65536:
                // Mode 1 turns a page instead of firing while pages remain; mode 2 turns with wrap
                // and fires; other modes fire at once.
                if (mode == 1 && advancePage()) {
                    break;
                }
                if (mode == 2) advancePage();
                fireAction(0);
                break;
        }
    }

    public final void onTick() {
        GameRenderer.advanceBlink();

        switch (state) {
            case 1:
                startTime = System.currentTimeMillis();
                state = 2;
                break;
            case 2:
                tick++;
                // tick cycles 0 to 99 and only paces the every-other-tick ticker step.
                if (tick == 100) tick = 0;

                // Once expired, the timeout calls fireUpdate on this and every later tick while
                // state stays 2.
                if (timeoutMillis != -1 && System.currentTimeMillis() > startTime + timeoutMillis) {
                    fireUpdate();
                } else if (layout == 3 && scrollable) {
                    if (tick % 2 == 0) {
                        scrollY--;
                    }
                    // After the whole text has scrolled above the start, it restarts at
                    // scrollStart.
                    if (scrollY < -scrollRange) {
                        scrollY = scrollStart;
                    }
                }
        }
    }

    public final void paint(Graphics g, int clipY, int clipH) {
        paintBox(g, true);
    }

    public final void paintBox(Graphics _g, boolean drawBox) {

        Graphics g = _g;
        int x = posX;
        int y = posY;


        int pad = 4;


        // Keeps text inside the box; the clip is reset to the whole screen at the end so later
        // drawing is not cut.
        g.setClip(x, y, padding, counter);


        // fixedWidth boxes are drawn as a two-tone rounded bubble with fan lines toward selectionY
        // and anchorY, on a full-screen clip since the lines reach outside the box; the text
        // colour is then forced to the dark tone.
        if (fixedWidth) {
            g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);

            g.setColor(0x594b6c);

            GameRenderer.fillRoundRect(g, x, y, padding - 2, counter);

            int x1, y1, x2;
            int h = 4;
            int h0;

            // With anchorY above the box top the lines span from anchorY to the top plus 4;
            // otherwise from the bottom edge minus 4 up to anchorY, with negated offsets.
            if (anchorY < y) {
                h = y - anchorY + 4;

                h0 = h - 2;

                x1 = h;
                y1 = h0 - 1;

                x2 = anchorY + 2;
            } else {
                h = y + counter - anchorY - 4;

                h0 = h + 2;

                x1 = -h;
                y1 = -h0 - 1;

                x2 = anchorY - 2;
            }

            if (selectionY != -1) {
                GameRenderer.drawFanLines(g, 0x594b6c, selectionY, anchorY, h, x1, x + (padding >> 1));
            }

            g.setColor(0xfaecb4);

            GameRenderer.fillRoundRect(g, x + 2, y + 1, padding - 5, counter - 3);

            if (selectionY != -1) {
                GameRenderer.drawFanLines(g, 0xfaecb4, selectionY, x2, h0, y1, x + (padding >> 1));
            }

            g.setClip(x, y, padding, counter);

            cursorColor = 0x6d594d;
        } else if (drawBox) {
            GameRenderer.drawPanelFrame(g, x, y, padding, counter, frameColor);
        } else {
            g.setColor(frameColor);
            GameRenderer.fillRoundRect(g, x + 2, y, padding - 4, counter);
        }

        // Content starts 4 pixels in and 3 down; the title band is filled with selectColor and its
        // lines centred.
        x += pad;
        int w = padding - pad - pad;
        y++;
        y += 2;

        if (titleLines != null) {
            g.setColor(selectColor);
            g.fillRect(x, y, w, lineHeight * titleLines.length);

            g.setColor(textColor);

            for (int i = 0; i < titleLines.length; i++) {

                g.drawString(titleLines[i], x + (w >> 1), y, Graphics.HCENTER | Graphics.TOP);

                y += lineHeight;
            }
        }


        // Top of the text area, reused for the scrollbar position.
        int yAnchor = y;

        if (scrollable && layout == 3) {

            // The ticker clips to the area under the title and walks rows from y + scrollY; rows
            // wholly above the area only advance the index, so each drawn line stays matched to
            // its position.
            g.setClip(x - pad, y, padding, posY + counter - 3 - y);

            int i = 0;
            for (int itemY = y + scrollY; itemY < posY + counter; itemY += lineHeight) {
                if (itemY + lineHeight <= y) {
                    i++;
                } else if (i < items.length) {

                    int xw = x;
                    if (textAnchor == 1) {
                        xw += w / 2;
                    }

                    g.setColor(cursorColor);
                    items[i].draw(g, xw, itemY, textAnchor
                            | Graphics.TOP);

                    i++;
                } else break;
            }

            g.setClip(x - pad, posY, padding, counter);

        } else {

            // The last page may be partial, so the loop also stops at items.length.
            for (int j = scrollOffset;
                 j < scrollOffset + visibleCount && j < items.length;
                 j++) {

                int xw = x;

                if (textAnchor == 1) xw += w / 2;

                g.setColor(cursorColor);
                items[j].draw(g, xw, y, textAnchor | Graphics.TOP);
                y += lineHeight;
            }
        }


        if (layout == 2) {
            // In layout 2 a tap anywhere in the box confirms.
            hitArea = new HitArea(x - pad, posY, padding, counter);
        }


        if (scrollable) {
            if (layout == 1) {
                // The scrollbar sits on the right inside edge, panelPadding wide; its top and
                // bottom quarters are the up and down touch areas, 20 pixels each for an 80-pixel
                // bar.
                int arrowX0 = posX + padding - 4 - GameRenderer.panelPadding;
                int arrowH = posY + counter - 3 - yAnchor;

                int arrowW = arrowH / 4;

                upArea = new HitArea(arrowX0, yAnchor, GameRenderer.panelPadding, arrowW);

                downArea = new HitArea(arrowX0, yAnchor + arrowH - arrowW, GameRenderer.panelPadding, arrowW);

                GameRenderer.drawFramedBar(g, arrowX0, yAnchor, GameRenderer.panelPadding, arrowH, visibleCount, itemCount, scrollOffset);

            } else if (layout == 2) {

                // Page counter such as 2/5 centred at the bottom; the left and right touch areas
                // beside it take the iconLeft size when it is loaded, else 10 by 10.
                String text = (pageIndex + 1) + "/" + pageCount;

                int pageTextW = GameRenderer.measureText(0, text);

                int pageTextMidX = x + w / 2;

                int pageTextMidY = posY + counter - 3 - 1;

                GameRenderer.drawDigitString(g, text, pageTextMidX, pageTextMidY, 0, Graphics.HCENTER | Graphics.BOTTOM);

                int digitH = GameRenderer.digitHeight(0);

                y = pageTextMidY - digitH / 2 - 1;

                x = pageTextMidX - pageTextW / 2 - 1;

                int imgLeftW = 10;

                int imgLeftH = 10;

                int imgRightX = pageTextMidX + pageTextW / 2 + 2;

                if (GameRenderer.iconLeft != null) {
                    imgLeftW = GameRenderer.iconLeft.getWidth();
                    imgLeftH = GameRenderer.iconLeft.getHeight();
                }

                leftArea = new HitArea(x - imgLeftW, y - imgLeftH / 2, imgLeftW, imgLeftH);

                rightArea = new HitArea(imgRightX, y - imgLeftH / 2, imgLeftW, imgLeftH);

                GameRenderer.drawIconByType(g, x, y, 10, 0);

                GameRenderer.drawIconByType(g, imgRightX, y, 6, 1);

            }
        }

        GameRenderer.drawPanelCorners(g, posX, posY, padding, counter, frameStyle);

        if (showHint) {
            // showHint extends the tap area one line below the box, and the hint strip is drawn
            // there only when it fits on screen.
            hitArea = new HitArea(posX, posY, padding, counter + GameUtils.lineHeight);

            int hintY = posY + counter;

            if (hintY + GameUtils.lineHeight <= GameRenderer.screenHeight) {

                g.setClip(posX, posY, padding, counter + GameUtils.lineHeight);

                GameRenderer.drawPanelFrame(g, posX, hintY, padding, GameUtils.lineHeight, selectColor);

                g.setColor(textColor);

                g.drawString("\u70b9\u51fb\u7ee7\u7eed", posX + (padding >> 1), hintY, Graphics.HCENTER | Graphics.TOP);
            }

        }

        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
    }

}
