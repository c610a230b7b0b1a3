/*
 * Draws a centered form for one ItemState as stacked rows: a title bar, a row with a focusable
 * button, the item label, a detail area whose text an inner TextPopup shows in auto-scroll mode,
 * an amount row with value text and quantity, two three-cell value strips and a bottom bar.
 * focusIndex, from 0 to 10, picks which row or cell is outlined, and keys 2, 4, 6 and 8 move it.
 * Key 5 or 65536 fires action 0, and 65537 or 65540 fires action 1. Key 65541 either fires action
 * 6 at once or opens a confirmation ItemMenu, which takes every key until it closes. Row heights
 * are static and set once from the font line height, and each constructor recomputes the detail
 * height from the form height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProfileForm extends Screen {
    /**
     * Row heights shared by every form: the static block sets all of them except bodyHeight from
     * the font line height, and each constructor overwrites bodyHeight.
     */
    private static int fontHeight;
    private static int headerHeight;
    private static int labelHeight;
    private static int fieldHeight;
    private static int rowHeight;
    private static int bodyHeight;
    private static int footerHeight;
    private static int buttonHeight;
    private static int separatorHeight;
    private static int spacerHeight;
    private static int bottomBarHeight;
    /**
     * Which row or cell is outlined: 0 is the button in the second row, 1 the label row, 2 the
     * detail box, 3 the value field, 4 the quantity box, 5 to 7 the first strip's cells and 8 to
     * 10 the second strip's cells.
     */
    private int focusIndex;
    private ItemState entry;
    /**
     * Inner text box that paints entry.url inside the detail area; it gets its ticks from this
     * form's onTick.
     */
    private TextPopup textBox;
    /**
     * Confirmation menu opened by key 65541; while it is non-null it is painted last and receives
     * every key.
     */
    private ItemMenu popup;
    /**
     * Text drawn in the value field; it is hidden while entry.wrapWidth is negative.
     */
    public String valueText;

    /**
     * Copies offsetY and kind into a new ItemState and keeps that state's own label and url unless
     * non-null ones are given. It then centers a width-by-height box on screen: width 200 on a
     * 240-wide screen gives posX (240 - 200) >> 1 = 20.
     */
    public ProfileForm(final int offsetY, final String kind, final int index, final String label, final String url, final int width, final int height) {
        super((short)114);
        this.valueText = "";
        this.popup = null;
        this.entry = new ItemState();
        this.entry.offsetY = offsetY;
        this.entry.kind = kind;
        if (label != null) {
            this.entry.itemLabel = label;
        }
        if (url != null) {
            this.entry.url = url;
        }
        this.padding = width;
        this.counter = height;
        this.posX = HudRenderer.screenWidth - width >> 1;
        this.posY = HudRenderer.screenHeight - height >> 1;
        // The detail area gets whatever height the fixed rows leave. With font height f those rows
        // take 8f + 6 plus the bottom-bar height, so f = 12 leaves the form height minus 102 minus
        // that bar. The value is static, so every form shares it and the next constructor replaces
        // it.
        ProfileForm.bodyHeight = this.counter - ProfileForm.headerHeight - ProfileForm.labelHeight - ProfileForm.fieldHeight - ProfileForm.rowHeight - ProfileForm.footerHeight - ProfileForm.buttonHeight - ProfileForm.separatorHeight - ProfileForm.spacerHeight - ProfileForm.bottomBarHeight;
        (this.textBox = new TextPopup(3)).setColors(-1, -1, 6310728, 16709076);
        // The box is made in display mode 3 with only its item and frame colors changed. It is
        // laid out at x 2, one pixel below the rows above the detail area, 4 pixels narrower than
        // the form and 2 pixels shorter than the detail area.
        this.textBox.showMessage(this.entry.url, 2, ProfileForm.headerHeight + ProfileForm.labelHeight + ProfileForm.fieldHeight + ProfileForm.rowHeight + 1, this.padding - 4, ProfileForm.bodyHeight - 2);
    }

    /**
     * Builds a form that keeps the new ItemState's default label and url.
     */
    public ProfileForm(final int offsetY, final String kind, final int width, final int height) {
        this(offsetY, kind, -1, null, null, width, height);
    }

    @Override
	public final void onShow() {
    }

    /**
     * Paints the rows top to bottom, each row's y being the one above plus that row's static
     * height, so reordering rows means moving both the fill and the offset. Anchor 36 is
     * bottom-left, so each left-aligned string sits on the row's bottom pixel line.
     */
    @Override
	public final void paint(final Graphics graphics, final int px, final int py) {
        final int x = this.posX;
        final int y = this.posY;
        HudRenderer.clearScreen(graphics);
        graphics.setColor(10995556);
        graphics.fillRect(x, y, this.padding, ProfileForm.headerHeight);
        graphics.setColor(16709814);
        HudRenderer.drawOutlinedText(graphics, 6310728, 16709814, GameUtils.text(257), x + 10, y + ProfileForm.headerHeight, 36);
        final int kindRowY = y + ProfileForm.headerHeight;
        graphics.setColor(14409379);
        graphics.fillRect(x, kindRowY, this.padding, ProfileForm.labelHeight);
        graphics.setColor(6310728);
        graphics.drawString(GameUtils.text(258), x + 5, kindRowY + ProfileForm.labelHeight - 1, 36);
        // The 75-pixel button starts at the form's horizontal middle and gets a brighter fill when
        // focused. Its label uses anchor 33, bottom-centered, at (padding + 75) / 2, which is the
        // button's middle.
        graphics.setColor((this.focusIndex == 0) ? 16758328 : 16177525);
        graphics.fillRect(x + (this.padding >> 1), kindRowY, 75, ProfileForm.labelHeight);
        graphics.setColor(6310728);
        graphics.drawString(GameUtils.text(71), x + ((this.padding + 75) >> 1), kindRowY + ProfileForm.labelHeight - 1, 33);
        if (this.focusIndex == 0) {
            graphics.setColor(15365120);
            graphics.drawRect(x + (this.padding >> 1), kindRowY, 75, ProfileForm.labelHeight - 1);
        }
        final int labelRowY = kindRowY + ProfileForm.labelHeight;
        graphics.setColor(16709076);
        graphics.fillRect(x, labelRowY, this.padding, ProfileForm.fieldHeight);
        graphics.setColor(6310728);
        graphics.drawString(this.entry.itemLabel, x + 5, labelRowY + ProfileForm.fieldHeight - 1, 36);
        if (this.focusIndex == 1) {
            graphics.setColor(6310728);
            graphics.drawRect(x, labelRowY, this.padding - 1, ProfileForm.fieldHeight - 1);
        }
        final int detailHeaderY = labelRowY + ProfileForm.fieldHeight;
        drawLabelRow(graphics, GameUtils.text(259), x, detailHeaderY, this.padding, ProfileForm.rowHeight);
        final int detailBoxY = detailHeaderY + ProfileForm.rowHeight;
        graphics.setColor(14996886);
        graphics.fillRect(x, detailBoxY, this.padding, ProfileForm.bodyHeight);
        // The inner box paints at its own position with the rounded frame rather than the tiled
        // one.
        if (this.textBox != null) {
            this.textBox.paintBody(graphics, false);
        }
        if (this.focusIndex == 2) {
            graphics.setColor(6310728);
            graphics.drawRect(x, detailBoxY - 1, this.padding - 1, ProfileForm.bodyHeight - 2);
        }
        final int amountHeaderY = detailBoxY + ProfileForm.bodyHeight;
        drawLabelRow(graphics, GameUtils.text(260), x, amountHeaderY, this.padding, ProfileForm.footerHeight);
        final int amountRowY = amountHeaderY + ProfileForm.footerHeight;
        graphics.setColor(14996886);
        graphics.fillRect(x, amountRowY, this.padding, ProfileForm.buttonHeight);
        // The value field is HudRenderer.centerX wide. The quantity box sits 30 pixels to its
        // right, and the X mark is centered in that gap at fieldWidth + 15.
        final short fieldWidth = HudRenderer.centerX;
        graphics.setColor(16709076);
        graphics.fillRect(x + 10, amountRowY, fieldWidth, ProfileForm.buttonHeight);
        graphics.setColor(6310728);
        // A negative entry.wrapWidth blanks both the value text and the quantity but still draws
        // their boxes.
        graphics.drawString((this.entry.wrapWidth < 0) ? "" : this.valueText, x + 10 + (fieldWidth >> 1), amountRowY + ProfileForm.buttonHeight - 1, 33);
        if (this.focusIndex == 3) {
            graphics.setColor(6310728);
            graphics.drawRect(x + 10, amountRowY, fieldWidth, ProfileForm.buttonHeight - 1);
        }
        graphics.setColor(16709076);
        graphics.fillRect(x + 10 + fieldWidth + 30, amountRowY, 30, ProfileForm.buttonHeight);
        graphics.setColor(6310728);
        graphics.drawString((this.entry.wrapWidth < 0) ? "" : ""+this.entry.qty, x + 10 + fieldWidth + 30 + 15, amountRowY + ProfileForm.buttonHeight - 1, 33);
        if (this.focusIndex == 4) {
            graphics.setColor(6310728);
            graphics.drawRect(x + 10 + fieldWidth + 30, amountRowY, 30, ProfileForm.buttonHeight - 1);
        }
        graphics.setColor(6310728);
        graphics.drawString("X", x + 10 + fieldWidth + 15, amountRowY + ProfileForm.buttonHeight - 1, 33);
        final int bonusRowY = amountRowY + ProfileForm.buttonHeight;
        graphics.setColor(9550565);
        graphics.fillRect(x, bonusRowY, this.padding, ProfileForm.separatorHeight);
        graphics.setColor(6310728);
        final String bonusLabel = GameUtils.text(261);
        // The strip starts right after the label's measured width and fills the rest of the row.
        final int stringWidth = GameUtils.smallFont.stringWidth(bonusLabel);
        graphics.drawString(bonusLabel, x, bonusRowY + ProfileForm.separatorHeight, 36);
        // focus indices 5..7 map to the three bonus cells, -2 means none
        int bonusFocus;
        if (this.focusIndex >= 5 && this.focusIndex <= 7) {
            bonusFocus = this.focusIndex - 4;
        }
        else {
            bonusFocus = -2;
        }
        HudRenderer.drawValueStrip(graphics, 9550565, x + stringWidth, bonusRowY, this.padding - stringWidth, ProfileForm.separatorHeight, this.entry.expNeeded, this.entry.expReward, this.entry.coinCost, bonusFocus, false);
        final int rewardRowY = bonusRowY + ProfileForm.separatorHeight;
        graphics.setColor(14988879);
        graphics.fillRect(x, rewardRowY, this.padding, ProfileForm.separatorHeight);
        graphics.setColor(6310728);
        final String rewardLabel = GameUtils.text(262);
        final int stringWidth2 = GameUtils.smallFont.stringWidth(rewardLabel);
        graphics.drawString(rewardLabel, x, rewardRowY + ProfileForm.separatorHeight, 36);
        // focus indices 8..10 map to the three reward cells, -2 means none
        int rewardFocus;
        if (this.focusIndex >= 8 && this.focusIndex <= 10) {
            rewardFocus = this.focusIndex - 7;
        }
        else {
            rewardFocus = -2;
        }
        // This strip's height and the next row's offset use spacerHeight, which the static block
        // makes equal to the separatorHeight used for the fill.
        HudRenderer.drawValueStrip(graphics, 14988879, x + stringWidth2, rewardRowY, this.padding - stringWidth2, ProfileForm.spacerHeight, this.entry.reviveTier, this.entry.useTier, this.entry.eventTier, rewardFocus, false);
        final int bottomBarY = rewardRowY + ProfileForm.spacerHeight;
        graphics.setColor(11714176);
        graphics.fillRect(x, bottomBarY, this.padding, ProfileForm.bottomBarHeight);
        // The popup is drawn last so it covers the form.
        if (this.popup != null) {
            this.popup.paint(graphics);
        }
    }

    /**
     * Fills a full-width header row in the shared header color and draws its text 5 pixels in, on
     * the row's bottom pixel line.
     */
    private static void drawLabelRow(final Graphics graphics, final String text, final int x, final int y, final int width, final int height) {
        graphics.setColor(14409379);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(6310728);
        graphics.drawString(text, x + 5, y + height - 1, 36);
    }

    @Override
	public final String getSelection() {
        return null;
    }

    public final int getFocusIndex() {
        return this.focusIndex;
    }

    /**
     * Returns the form's own ItemState, so changes made through it show on the next paint; call
     * relayout after changing its url.
     */
    public final ItemState getEntry() {
        return this.entry;
    }

    /**
     * While the popup is open it gets every key, except key 5 or 65536, which is checked against
     * the two known choices first, and key 65537, which closes it. Otherwise keys 2, 4, 6 and 8
     * move focus through the grid described on focusIndex, and a press with no target leaves focus
     * unchanged.
     */
    @Override
	public final void onKey(final int key, final int mappedKey) {
        if (this.popup != null) {
            // Choosing text 54 fires action 6 and closes the popup, and text 55 only closes it.
            // Any other selection falls through to the popup's own key handling.
            if (key == 65536 || key == 53) {
                final String title = this.popup.getSelection();
                if (GameUtils.text(54).equals(title)) {
                    super.fireAction(6);
                    this.popup = null;
                    return;
                }
                if (GameUtils.text(55).equals(title)) {
                    this.popup = null;
                    return;
                }
            }
            else if (key == 65537) {
                this.popup = null;
                return;
            }
            this.popup.onKey(key, mappedKey);
            return;
        }
        switch (key) {
            // Key 2: from the second strip to the same column of the first (9 goes to 6), from any
            // cell of the first strip to the value field, and from the value field or quantity box
            // to the detail box. Then it steps up the single rows, and focus 0 stays.
            case 50: {
                if (this.focusIndex >= 8 && this.focusIndex <= 10) {
                    this.focusIndex -= 3;
                    return;
                }
                if (this.focusIndex >= 5 && this.focusIndex <= 7) {
                    this.focusIndex = 3;
                    return;
                }
                if (this.focusIndex >= 3 && this.focusIndex <= 4) {
                    this.focusIndex = 2;
                    return;
                }
                if (this.focusIndex == 2) {
                    this.focusIndex = 1;
                    return;
                }
                if (this.focusIndex == 1) {
                    this.focusIndex = 0;
                    return;
                }
                break;
            }
            // Key 4: from the quantity box back to the value field, and one cell left within
            // either strip; the first cells 5 and 8 and the single rows stay.
            case 52: {
                if (this.focusIndex == 4) {
                    this.focusIndex = 3;
                    return;
                }
                if (this.focusIndex == 6 || this.focusIndex == 7 || this.focusIndex == 9 || this.focusIndex == 10) {
                    --this.focusIndex;
                    return;
                }
                break;
            }
            case 53:
            case 65536: {
                super.fireAction(0);
                return;
            }
            // Key 6: from the value field to the quantity box, and one cell right within either
            // strip, stopping at the last cells 7 and 10.
            case 54: {
                if (this.focusIndex == 3) {
                    this.focusIndex = 4;
                    return;
                }
                if (this.focusIndex == 5 || this.focusIndex == 6 || this.focusIndex == 8 || this.focusIndex == 9) {
                    ++this.focusIndex;
                    return;
                }
                break;
            }
            // Key 8: down through rows 0 to 3, from the value field or quantity box to the first
            // strip's first cell, and from the first strip to the cell below it, so 6 goes to 9;
            // the second strip stays.
            case 56: {
                if (this.focusIndex == 0) {
                    this.focusIndex = 1;
                    return;
                }
                if (this.focusIndex == 1) {
                    this.focusIndex = 2;
                    return;
                }
                if (this.focusIndex == 2) {
                    this.focusIndex = 3;
                    return;
                }
                if (this.focusIndex >= 3 && this.focusIndex <= 4) {
                    this.focusIndex = 5;
                    return;
                }
                if (this.focusIndex >= 5 && this.focusIndex <= 7) {
                    this.focusIndex += 3;
                    return;
                }
                break;
            }
            case 65537:
            case 65540: {
                super.fireAction(1);
                break;
            }
            // Without a quantity limit, action 6 fires at once. With a limit, a popup message is
            // built from a question line, the value text times the quantity when the entry is
            // active, and each non-empty count text on its own line.
            case 65541: {
                if (!this.entry.hasQuantityLimit()) {
                    super.fireAction(6);
                    return;
                }
                String message;
                final String heading = message = new StringBuffer().append(GameUtils.text(54)).append(GameUtils.text(257)).append("?").append("\n").toString();
                if (this.entry.isActive()) {
                    message = new StringBuffer().append(heading).append(StyledText.makeColored(new StringBuffer().append(this.valueText).append("x").append(this.entry.qty).toString(), 255)).toString();
                }
                String bonusText;
                // Each count line is added only when buildCountText returns non-empty text, so an
                // empty one leaves no label behind.
                if ((bonusText = GameUtils.buildCountText(this.entry.expNeeded, this.entry.expReward, this.entry.coinCost, ":", " ", false)).length() > 0) {
                    bonusText = new StringBuffer().append("\n").append(GameUtils.text(261)).append(": ").append(bonusText).toString();
                    message = new StringBuffer().append(message).append(StyledText.makeColored(bonusText, 65280)).toString();
                }
                String rewardText;
                if ((rewardText = GameUtils.buildCountText(this.entry.reviveTier, this.entry.useTier, this.entry.eventTier, ":", " ", false)).length() > 0) {
                    // This line is labelled with text 471, not the text 262 shown beside the strip
                    // in paint.
                    rewardText = new StringBuffer().append("\n").append(GameUtils.text(471)).append(": ").append(rewardText).toString();
                    message = new StringBuffer().append(message).append(StyledText.makeColored(rewardText, 16711680)).toString();
                }
                // popupY is 75 pixels above the screen's vertical center, and the menu turns off
                // scrolling of its detail area.
                final int popupY = HudRenderer.centerY - 75;
                (this.popup = new ItemMenu(-1, popupY + 100 + 5, -1, -1, GameUtils.pairLabelsB, null, -1, popupY, -1, 100, new String[] { message }, null)).detailScrollable = false;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Re-lays out the inner box with the current entry.url. It reads the static bodyHeight, so it
     * uses the height set by the most recently constructed form.
     */
    public final void relayout() {
        this.textBox.showMessage(this.entry.url, 2, ProfileForm.headerHeight + ProfileForm.labelHeight + ProfileForm.fieldHeight + ProfileForm.rowHeight + 1, this.padding - 4, ProfileForm.bodyHeight - 2);
    }

    /**
     * Forwards ticks so the inner box leaves its start state and its mode-3 auto-scroll advances;
     * without these ticks the detail text never moves.
     */
    @Override
	public final void onTick() {
        if (this.textBox != null) {
            this.textBox.onTick();
        }
    }

    static {
        // Runs once when the class loads, so GameUtils.lineHeight and HudRenderer.edgeHeight must
        // already hold their final values. Rows that hold a boxed value get 2 extra pixels, so
        // line height 12 gives 14.
        ProfileForm.headerHeight = ProfileForm.fontHeight = GameUtils.lineHeight;
        ProfileForm.labelHeight = ProfileForm.fontHeight + 2;
        ProfileForm.fieldHeight = ProfileForm.fontHeight + 2;
        ProfileForm.rowHeight = ProfileForm.fontHeight;
        ProfileForm.footerHeight = ProfileForm.fontHeight;
        ProfileForm.buttonHeight = ProfileForm.fontHeight + 2;
        ProfileForm.separatorHeight = ProfileForm.fontHeight;
        ProfileForm.spacerHeight = ProfileForm.fontHeight;
        ProfileForm.bottomBarHeight = HudRenderer.edgeHeight;
    }
}
