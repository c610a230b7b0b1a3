/*
 * Shows one PetStats record as a panel of fixed-height rows over a MessageBox holding its url
 * text, and turns the confirm key into a context menu whose choice goes out through fireAction.
 * The constructor sizes the MessageBox from the height left over after every other row, so paint
 * must advance contentY by the same heights in the same order. onKey runs in two modes. With no
 * popupMenu, confirm builds an option list from the record's flags. With popupMenu set, every key
 * goes to that menu, and some confirmed options replace it with a confirmation dialog first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

public final class MailDetailView extends Screen
{
    /**
     * Every row height comes from GameUtils.lineHeight at class load; valueRowHeight gets 4 extra
     * pixels so the rounded box inset 2 pixels top and bottom still fits a line.
     */
    private static int baseline = GameUtils.lineHeight;
    private static int headerHeight = baseline;
    private static int rowHeight = baseline;
    private static int gapHeight = baseline;
    private static int valueRowHeight = baseline + 4;
    private static int itemRowHeight = baseline;
    private static int lastRowHeight = baseline;
    private static int footerHeight = baseline;
    /**
     * Static and rewritten by each constructor, so every instance paints with the body height of
     * the most recently built view.
     */
    private static int bodyHeight;
    private static int bottomHeight = GameRenderer.cmdPanelHeight;

    static
    {
        // measured at class load; the result is not kept
        GameUtils.smallFont.stringWidth(GameUtils.pairLabelsB[0]);
    }

    /**
     * Returned by getSelection; it keeps the last confirmed option and is not cleared when the
     * menu closes.
     */
    private String selectedText;
    private ListWidget popupMenu;
    /**
     * Type tags for popupMenu: resultSelectMode marks the option list, subDialogMode a
     * confirmation dialog built by showDialog.
     */
    private static byte resultSelectMode = 1;
    private static byte subDialogMode = 2;
    private MessageBox listView;

    public PetStats mail;

    public MailDetailView(PetStats mailData, int width, int height)
    {
        super((short) 113);
        this.mail = mailData;
        this.padding = width;
        this.counter = height;
        // Subtraction binds tighter than the shift, so this is (screenWidth - padding) / 2: a
        // 240-wide screen and width 200 give posX 20.
        this.posX = GameRenderer.screenWidth - this.padding >> 1;
        this.posY = GameRenderer.screenHeight - this.counter >> 1;
        // Example with lineHeight 16 and cmdPanelHeight 30: the fixed rows total 16*6 + 20 = 116,
        // plus 30 gives 146, so a height of 300 leaves bodyHeight 154.
        bodyHeight = this.counter - headerHeight - rowHeight - gapHeight - valueRowHeight - itemRowHeight - lastRowHeight - footerHeight - bottomHeight;
        this.listView = new MessageBox(3);
        this.listView.setColors(0xFFFFFFFF, 0xFFFFFFFF, 0x604B48, 0xE4D596);
        // Places the message text just below the footer row, inset 2 pixels at the sides and 1 at
        // top and bottom.
        this.listView.showAt(mailData.url, this.posX + 2, this.posY + this.counter - bottomHeight - bodyHeight + 1, this.padding - 4, bodyHeight - 2);
        // Loads the shared icon sheet once; paint needs it for drawIndicatorTile.
        if (GameRenderer.indicatorIcons == null)
        {
            GameRenderer.indicatorIcons = GameRenderer.loadIndicatorIcons();
        }
    }

    public final void onShow()
    {
    }

    public final void paint(Graphics g, int clipX, int clipY)
    {
        int x = this.posX;
        int y = this.posY;
        GameRenderer.clearScreenWithColor(g, 0x604B48);
        // The title bar is drawn at the screen origin, while the rows below start from posY.
        GameRenderer.drawTitledPanel(g, null, 0, 0, GameRenderer.screenWidth, headerHeight, 1);
        g.setColor(0);
        // Anchor 33 is HCENTER|BOTTOM; addition binds before the shift, so the text bottom sits at
        // (headerHeight + lineHeight) / 2.
        g.drawString(GameUtils.text(394), GameRenderer.screenWidth >> 1, headerHeight + GameUtils.lineHeight >> 1, 33);
        int contentY = y + headerHeight;
        drawRow(g, GameUtils.text(395), this.mail.tag, x, contentY, this.padding, rowHeight);
        contentY += rowHeight;
        // The second row is split into two half-width cells drawn with the same helper.
        drawRow(g, "\u53d1\u4ef6ID", this.mail.count + "", x, contentY, this.padding / 2, rowHeight);
        drawRow(g, "\u65f6\u6548", (this.mail.isDefaultTag() ? GameUtils.text(888) : GameUtils.text(889)) + "", x + this.padding / 2, contentY, this.padding / 2, rowHeight);
        g.drawLine(x, contentY, this.padding, contentY);

        // The second row's height is advanced with gapHeight; both equal baseline, so the layout
        // matches the constructor's sum.
        contentY += gapHeight;
        g.setColor(0xE4D596);
        g.fillRect(x, contentY, this.padding, valueRowHeight);
        g.setColor(0x604B48);
        String attachLabel = GameUtils.text(260);
        g.drawString(attachLabel, x + 5, contentY + valueRowHeight, 36);
        // Leaves 2 pixels of margin, a 20-pixel icon cell and 5 pixels of space after the label;
        // the icon cell spans attachLeft - 20 to attachLeft.
        int attachLeft = x + 2 + 20 + 5 + GameUtils.smallFont.stringWidth(GameUtils.text(260));
        g.setColor(0xFEF5D4);
        GameRenderer.fillRoundRect(g, attachLeft, contentY + 2, this.padding - attachLeft - 2, valueRowHeight - 4);
        g.setColor(0x604B48);
        String attachText;

        // Without an item the box shows text(318); otherwise it shows the name, " X " and
        // strength, plus a text(782) suffix for key items.
        if (this.mail.item == null)
        {
            attachText = GameUtils.text(318);
        }
        else
        {
            attachText = this.mail.item.displayName + " X " + this.mail.strength;
            if (this.mail.item != null && this.mail.item.isKeyItem())
            {
                attachText += "(" + GameUtils.text(782) + ")";
            }
            g.setColor(0xFEF5D4);
            g.fillRect(attachLeft - 20, contentY, 20, valueRowHeight);
            GameRenderer.drawIndicatorTile(g, this.mail.item.iconIndex, this.mail.item.variant, attachLeft - 20 + 4, contentY + (valueRowHeight - 40) / 2 + 1);
            // Resets the clip to the full screen so the rows drawn later are not cut by whatever
            // clip the tile draw left.
            g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        }

        g.setColor(0xFF);
        // Text bottom sits at the middle of the row: with valueRowHeight 20 and baseline 16 that
        // is contentY + 18.
        GameRenderer.drawTextFit(g, attachText, attachLeft, contentY + (valueRowHeight + baseline >> 1), this.padding - attachLeft - 2, true);

        contentY += valueRowHeight;
        g.setColor(0x91BAE5);
        g.fillRect(x, contentY, this.padding, itemRowHeight);
        g.setColor(0x604B48);
        String statLabel = GameUtils.text(261);
        int statLabelWidth = GameUtils.smallFont.stringWidth(statLabel);
        g.drawString(statLabel, x, contentY + itemRowHeight, 36);
        // The gauge fills the space right of the label and is fed agility, intellect and stamina.
        GameRenderer.drawGaugeBar(g, 0x91BAE5, x + statLabelWidth, contentY, this.padding - statLabelWidth, itemRowHeight, this.mail.agility, this.mail.intellect, this.mail.stamina, false);

        contentY += itemRowHeight;
        g.setColor(0xE4B64F);
        g.fillRect(x, contentY, this.padding, itemRowHeight);
        g.setColor(0x604B48);
        String bonusLabel = GameUtils.text(262);
        int bonusLabelWidth = GameUtils.smallFont.stringWidth(bonusLabel);
        g.drawString(bonusLabel, x, contentY + itemRowHeight, 36);
        // Same layout as the row above, fed the fire, water and wind bonuses.
        GameRenderer.drawGaugeBar(g, 0xE4B64F, x + bonusLabelWidth, contentY, this.padding - bonusLabelWidth, lastRowHeight, this.mail.fireBonus, this.mail.waterBonus, this.mail.windBonus, false);

        contentY += lastRowHeight;
        g.setColor(0xB2BE80);
        g.fillRect(x, contentY, this.padding, footerHeight);
        g.setColor(0x604B48);
        g.drawString(GameUtils.text(1038), x + 5, contentY + footerHeight, 36);

        contentY += footerHeight;
        g.setColor(0xB2BE80);
        // Fills the body background first, because the MessageBox paints over the area set in the
        // constructor.
        g.fillRect(x, contentY, this.padding, bodyHeight);
        if (this.listView != null)
        {
            this.listView.paintBox(g, false);
        }

        contentY += bodyHeight;
        g.setColor(0xB2BE80);
        g.fillRect(x, contentY, this.padding, bottomHeight);
        // The popup is painted last so it covers the panel.
        if (this.popupMenu != null)
        {
            this.popupMenu.paint(g);
        }
    }

    public final String getSelection()
    {
        return this.selectedText;
    }

    public final void onKey(int keyCode, int gameAction)
    {
        // While a popup is open it takes every key; the panel's own key handling is skipped.
        if (this.popupMenu != null)
        {
            // 53 is the MIDP KEY_NUM5 code; both it and 65536 act as confirm.
            if (keyCode == 65536 || keyCode == 53)
            {
                String menuText = this.popupMenu.getSelection();
                // The plain text(105) option needs an element-bonus check, so it builds a summary
                // dialog instead of firing at once; the combined text(105) option is a longer
                // string and does not match here.
                if (GameUtils.text(105).equals(menuText) && this.mail.hasElementBonus())
                {
                    this.selectedText = this.popupMenu.getSelection();
                    String dialogText = new StringBuffer().append(GameUtils.text(1166)).append("\n").toString();
                    // Bonus lines come from the three element bonuses and are wrapped in red.
                    String bonusText = GameUtils.buildCountText(this.mail.fireBonus, this.mail.waterBonus, this.mail.windBonus, ":", "\n", false);
                    dialogText = new StringBuffer().append(dialogText).append(ColoredText.wrapColor(bonusText, 0xFF0000)).toString();

                    // Defaults to the text(1026) label in blue when the record has no item.
                    String attachText = ColoredText.wrapColor(GameUtils.text(1026), 0xFF);
                    if (this.mail.item != null)
                    {
                        attachText = this.mail.item.displayName + " X " + this.mail.strength;
                        if (this.mail.item.isKeyItem())
                        {
                            attachText = attachText + "(" + GameUtils.text(782) + ")";
                        }
                        attachText = ColoredText.wrapColor(attachText, 0xFF);
                    }
                    dialogText = new StringBuffer().append(dialogText).append(GameUtils.text(1219)).append("\n").append(attachText).append("\n").toString();

                    dialogText = new StringBuffer().append(dialogText).append(GameUtils.text(260)).append(GameUtils.text(380)).append(":").append("\n").toString();
                    String statText = "";
                    if (this.mail.agility > 0)
                    {
                        statText = new StringBuffer().append(statText).append(GameUtils.text(397)).append(":").append(this.mail.agility).append("\n").toString();
                    }
                    if (this.mail.intellect > 0)
                    {
                        statText = new StringBuffer().append(statText).append(GameUtils.text(398)).append(":").append(this.mail.intellect).append("\n").toString();
                    }
                    if (this.mail.stamina > 0)
                    {
                        // The stamina line gets no trailing newline because it is the last stat
                        // line.
                        statText = new StringBuffer().append(statText).append(GameUtils.text(399)).append(":").append(this.mail.stamina).toString();
                    }
                    dialogText = new StringBuffer().append(dialogText).append(ColoredText.wrapColor(statText, 0xDC3CDC)).toString();

                    // Fire is checked first: with fireAffinity 3 against fireBonus 5 the result is
                    // 0 even if water is also short; otherwise a water or earth shortfall gives 1.
                    int errorType = -1;
                    if (DataLoader.localPlayer.fireAffinity < this.mail.fireBonus)
                    {
                        errorType = 0;
                    }
                    else if (DataLoader.localPlayer.waterAffinity < this.mail.waterBonus || DataLoader.localPlayer.earthAffinity < this.mail.windBonus)
                    {
                        errorType = 1;
                    }
                    if (errorType != -1)
                    {
                        // The error dialog is created while popupMenu stays set, so the option
                        // menu is still open behind it.
                        MainMidlet.gameCanvas.createDialog((short) 102, GameUtils.text(267) + GameUtils.text(756), GameUtils.pairLabelsB, false, new int[]
                                {
                                    errorType, 0
                                });
                        return;
                    }
                    // Replaces the option menu with a subDialogMode dialog. A later confirm runs
                    // the same checks on the dialog's own selection. If none match, the type check
                    // leaves selectedText holding the menu option and fireAction(0) reports it.
                    showDialog(dialogText, GameUtils.pairLabelsC, 100);
                    return;
                }
                if (GameUtils.text(1230).equals(menuText))
                {
                    this.selectedText = this.popupMenu.getSelection();
                    // The record's extracted url is placed into the text(1231) template for
                    // confirmation.
                    showDialog(StringTables.replacePlaceholder(GameUtils.text(1231), this.mail.extractUrl()), GameUtils.pairLabelsC, 100);
                    return;
                }
                // The text(55) entry only closes the menu and fires nothing.
                if (GameUtils.text(55).equals(menuText))
                {
                    this.popupMenu = null;
                    return;
                }
                if (this.popupMenu.type == resultSelectMode)
                {
                    this.selectedText = this.popupMenu.getSelection();
                }
                this.popupMenu = null;
                fireAction(0);
                return;
            }
            if (keyCode == 65537)
            {
                this.popupMenu = null;
                return;
            }
            // Any other key, such as navigation, is passed to the menu.
            this.popupMenu.onKey(keyCode, gameAction);
            return;
        }
        switch (keyCode)
        {
            case 53:
            case 65536:
                PetStats mail = this.mail;
                String[] menuOptions;
                // A null record gives ListWidget a null option array.
                if (mail == null)
                {
                    menuOptions = null;
                }
                else
                {
                    Vector optionList = new Vector();
                    // Records without the default tag get the four text(101), text(102), text(99)
                    // and text(100) options first.
                    if (!mail.isDefaultTag())
                    {
                        optionList.addElement(GameUtils.text(101));
                        optionList.addElement(GameUtils.text(102));
                        optionList.addElement(GameUtils.text(99));
                        optionList.addElement(GameUtils.text(100));
                    }
                    // Only powerful records whose rarity is neither 2 nor 3 get these options. The
                    // combined option is left out when the tag equals text(26) + text(0), and the
                    // two literal entries need both isStrong and a key item.
                    if (mail.isPowerful() && mail.rarity != 2 && mail.rarity != 3)
                    {
                        optionList.addElement(GameUtils.text(105));
                        if (!(GameUtils.text(26) + GameUtils.text(0)).equals(mail.tag))
                        {
                            optionList.addElement(GameUtils.text(105) + "\u5e76" + GameUtils.text(103));
                        }
                        if (mail.isStrong())
                        {
                            optionList.addElement(GameUtils.text(154));
                            if (mail.item != null && mail.item.isKeyItem())
                            {
                                optionList.addElement("\u5ba0\u7269\u8d44\u6599");
                                optionList.addElement("\u5ba0\u7269\u6280\u80fd");
                            }
                        }
                        if (!mail.isDefaultTag())
                        {
                            optionList.addElement(GameUtils.text(106));
                        }
                    }
                    // Example: a default-tag record that is not powerful and has a url gets just
                    // text(1230) and text(155).
                    if (mail.isDefaultTag())
                    {
                        String url = mail.extractUrl();
                        if (url != null)
                        {
                            optionList.addElement(GameUtils.text(1230));
                        }
                    }
                    // The text(155) entry is added in every branch and is always last.
                    optionList.addElement(GameUtils.text(155));
                    String[] temp = new String[optionList.size()];
                    optionList.copyInto(temp);
                    menuOptions = temp;
                }
                this.popupMenu = new ListWidget(menuOptions);
                this.popupMenu.setParentWidget(this);
                this.popupMenu.type = resultSelectMode;
                this.popupMenu.applyAltColors();
                return;
            // Without a menu, 65537 and 65540 fire action 1 directly.
            case 65537:
            case 65540:
                fireAction(1);
                break;
            default:
                break;
        }
    }

    public final void onTick()
    {
        if (this.listView != null)
        {
            this.listView.onTick();
        }
    }

    private static void drawRow(Graphics g, String label, String value, int x, int y, int totalWidth, int contentHeight)
    {
        // The label goes in a fixed 60-pixel cell centred at x + 30, and the value is centred in
        // the remaining width.
        g.setColor(0xB2BE80);
        g.fillRect(x, y, 60, contentHeight);
        g.setColor(0x604B48);
        g.drawString(label, x + 30, y + contentHeight, 33);
        g.setColor(0xE4D596);
        g.fillRect(x + 60, y, totalWidth - 60, contentHeight);
        g.setColor(0x604B48);
        // Values equal to text(26), text(26) + text(0) or "GM" are drawn in red.
        if (GameUtils.text(26).equals(value) || (GameUtils.text(26) + GameUtils.text(0)).equals(value) || "GM".equals(value))
        {
            g.setColor(0xFF0000);
        }
        g.drawString(value, x + 60 + (totalWidth - 60 >> 1), y + contentHeight, 33);
    }

    private void showDialog(String text, String[] menuOptions, int width)
    {
        int y = GameRenderer.centerY - 75;
        // The x position is derived from y (y + 105), not from the screen width.
        int x = y + 100 + 5;
        this.popupMenu = new ListWidget(-1, x, -1, -1, menuOptions, null, -1, y, -1, 100, new String[]
                {
                    text
                }, null);
        this.popupMenu.setParentWidget(this);
        this.popupMenu.type = subDialogMode;
        // The dialog is marked as needing no scrolling.
        this.popupMenu.needsScroll = false;
    }

    public final void onTouch(int x, int y, byte event)
    {
        // Event 0 and negative coordinates are ignored.
        if (event == 0 || x < 0 || y < 0)
        {
            return;
        }
        if (this.popupMenu != null)
        {
            this.popupMenu.onTouch(x, y, event);
        }
        else
        {
            // With no menu open, event 3 acts like pressing key 53, which opens the option menu.
            if (event == 3)
            {
                onKey(53, -1);
            }
            return;
        }
    }
}
