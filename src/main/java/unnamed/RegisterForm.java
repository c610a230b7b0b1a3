/*
 * Lays out and draws an account form and tracks which field or option is focused. Type 21 shows an
 * account box, a masked password box, a checkbox and an info line that scrolls when too wide,
 * followed by four options; type 22 shows only the account box and two options, plus wrapped help
 * text on screens at least 200 high. The constructor derives vertical spacing from the available
 * height, and paint draws rows top-down and registers each focusable row under the index that
 * selected uses. Confirm keys and a second tap on the focused row go to fireAction, while the
 * field values stay public for callers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 账号页面。
 *
 * <p>类型 21 含账号、密码输入框、勾选项与信息行；类型 22 仅含账号输入框。页面底部提供选项。</p>
 */
public final class RegisterForm extends Screen
{
    private String hint;
    private String[] options;
    /**
     * Focused row: for type 21, 0 is the account box, 1 the password box, 2 the checkbox and 3 to
     * 6 the options; for type 22, 0 is the account box and 1 to 2 the options.
     */
    public int selected;
    /**
     * Number of focusable rows, the upper bound for key navigation.
     */
    private int rowCount;
    private static int rowHeight;
    /**
     * Width of the input boxes, fifteen widths of "B" unless the screen is too narrow.
     */
    private int valueWidth;
    /**
     * Vertical step between rows; below lineHeight only when rows must be squeezed.
     */
    private int rowSpacing;
    /**
     * Extra gap added above and below each row, at most 8, or 6 on type 22.
     */
    private int innerGap;
    private ColoredText[] notes;
    public String accountName;
    public String password;
    public boolean agreed;
    private String summary;
    private String idLabel;
    private String passwordLabel;
    private String infoLabel;
    private String agreeLabel;
    /**
     * Set only when a server and line are already known; focus then starts on the first option.
     */
    public boolean locked;
    /**
     * Counts paints while the info line scrolls and sets its offset.
     */
    private int scrollTick;

    static
    {
        RegisterForm.rowHeight = GameUtils.lineHeight + 6;
    }

    public RegisterForm(byte kind, int width, int height)
    {
        super((short)kind);
        this.hint = "";
        this.valueWidth = GameUtils.smallFont.stringWidth("B") * 15;
        this.rowSpacing = GameUtils.lineHeight;
        this.innerGap = 8;
        this.summary = GameUtils.text(546);
        this.idLabel = "示例ID";
        this.passwordLabel = GameUtils.text(1072);
        this.infoLabel = GameUtils.text(1205);
        this.agreeLabel = GameUtils.text(1074);
        this.locked = false;
        if (kind == 21)
        {
            this.hint = GameUtils.text(1201);
        }
        else if (kind == 22)
        {
            this.hint = "注册帐号";
            if (height >= 200)
            {
                this.notes = ColoredText.splitWrapped("按/cff/i确定键或者5键/c输入您想注册的账号。输入完成后点击/cff/i注册账号/c即可轻松完成注册。", width - 6);
            }
        }
        // padding and counter, inherited from Screen, hold this form's width and height for paint.
        this.padding = width;
        this.counter = height;
        // If the box would leave under 15px, it shrinks to the width minus five widths of "B".
        if (this.valueWidth >= width - 15)
        {
            this.valueWidth = width - GameUtils.smallFont.stringWidth("B") * 5;
        }
        if (kind == 21)
        {
            this.accountName = DataLoader.userName;
            this.password = DataLoader.hintText;
            this.agreed = GameUtils.rememberMe;
            // Only when both the server and the line label are non-empty does the summary show
            // them and focus jump to row 3, the first option.
            if (GameUtils.currentServer != null && !GameUtils.currentServer.equals(""))
            {
                if (GameUtils.currentLineLabel != null && !GameUtils.currentLineLabel.equals(""))
                {
                    this.summary = GameUtils.currentServer + GameUtils.currentLineLabel;
                    this.selected = 3;
                    this.locked = true;
                }
            }
            this.options = new String[] { GameUtils.text(1070), GameUtils.text(1202), GameUtils.text(1203), GameUtils.text(1204) };
            this.rowCount = 7;
        }
        else if (kind == 22)
        {
            this.options = new String[] { "注册帐号", GameUtils.text(1203) };
            this.rowCount = 3;
        }
        // Height left below the title row, less the command panel on screens taller than 240, is
        // spread over rowCount + 1 rows; e.g. type 21, height 320, lineHeight 20, rowHeight 26,
        // cmdPanelHeight 30 give x 264 and n 160, so innerGap is 104 / 8 = 13, capped to 8.
        int x = height - RegisterForm.rowHeight;
        if (height > 240)
        {
            x -= GameRenderer.cmdPanelHeight;
        }
        this.innerGap = 0;
        this.rowSpacing = GameUtils.lineHeight;
        final int n = GameUtils.lineHeight * (this.rowCount + 1);
        if (x >= n)
        {
            this.innerGap = (x - n) / (this.rowCount + 1);
        }
        else
        {
            // When space is short rows are squeezed: rowSpacing drops below lineHeight and
            // innerGap stays 0.
            this.rowSpacing = x / (this.rowCount + 1);
        }
        if (this.innerGap > 8)
        {
            this.innerGap = 8;
        }
        // Type 22 always uses a gap of 6, whatever was computed above.
        if (kind == 22)
        {
            this.innerGap = 6;
        }
    }

    /**
     * 显示时回调。
     */
    public final void onShow()
    {
    }

    /**
     * 绘制页面，包括表单域、选项与提示文本。
     */
    public final void paint(final Graphics graphics, final int n, final int n2)
    {
        graphics.setColor(16708034);
        graphics.fillRect(0, 0, this.padding, this.counter);
        GameRenderer.drawPanelFrame(graphics, this.posX, this.posY, this.padding, this.counter, 16708034);
        GameRenderer.drawRectFrame(graphics, this.posX + 2, this.posY + 2, this.padding - 4, RegisterForm.rowHeight - 4, 5021645, 6212848, 2);
        GameRenderer.drawPanelCorners(graphics, this.posX, this.posY, this.padding, this.counter, 1);
        if (this.hint != null)
        {
            GameRenderer.drawOutlinedText(graphics, 6212848, 3611274, this.hint, this.posX + (this.padding >> 1), this.posY + RegisterForm.rowHeight / 2 + GameUtils.lineHeight / 2, 33);
        }
        int n3 = 0 + RegisterForm.rowHeight;
        final int n4 = n3 + this.innerGap;
        String idLabel = this.idLabel;
        int stringWidth;
        // Label and box are centred as one group: n5 = (width - (labelWidth + valueWidth + 5)) /
        // 2; later rows reuse this x and the account label's width so their boxes line up.
        int n5 = (this.padding - ((stringWidth = GameUtils.smallFont.stringWidth(idLabel)) + this.valueWidth + 5) >> 1);
        graphics.setColor(0);
        graphics.drawString(idLabel, n5, n4, 20);
        int n6 = 6381191;
        if (this.selected == 0)
        {
            n6 = 16764491;
        }
        // A null account name is drawn as an empty box.
        drawField(graphics, n5 + stringWidth + 5, n4, this.valueWidth, GameUtils.lineHeight, n6, 16775068, (this.accountName == null) ? "" : this.accountName, false);
        this.addRegion(new Integer(0), n5 + stringWidth + 5, n4, this.valueWidth, GameUtils.lineHeight);
        n3 = n4 + this.rowSpacing + this.innerGap;
        if (this.type == 21)
        {
            final String passwordLabel = this.passwordLabel;
            graphics.setColor(0);
            graphics.drawString(passwordLabel, n5, n3, 20);
            int n7 = 6381191;
            if (this.selected == 1)
            {
                n7 = 16764491;
            }
            drawField(graphics, n5 + stringWidth + 5, n3, this.valueWidth, GameUtils.lineHeight, n7, 16775068, this.password, true);
            this.addRegion(new Integer(1), n5 + stringWidth + 5, n3, this.valueWidth, GameUtils.lineHeight);
            n3 = n3 + this.rowSpacing + this.innerGap;
            int n8 = 6310728;
            if (this.selected == 2)
            {
                n8 = 16764491;
            }
            // Centres the 10px checkbox on the text line.
            final int n9 = n3 + (GameUtils.lineHeight - 10 >> 1);
            final boolean agreed = this.agreed;
            graphics.setColor(n8);
            graphics.fillRect(n5, n9, 10, 10);
            // A checked box gets a cross drawn corner to corner.
            if (agreed)
            {
                graphics.setColor(16708034);
                graphics.drawLine(n5, n9, n5 + 10, n9 + 10);
                graphics.drawLine(n5, n9 + 10, n5 + 10, n9);
            }
            this.addRegion(new Integer(2), n5, n3 + (GameUtils.lineHeight - 10 >> 1), 10, 10);
            graphics.setColor(6769736);
            graphics.drawString(this.agreeLabel, n5 + 15, n3, 20);
            n3 = n3 + this.rowSpacing + this.innerGap;
            final int n11 = n3;
            final int n12 = 3;
            final String string = this.infoLabel + this.summary;
            final int stringWidth2 = GameUtils.smallFont.stringWidth(string);
            final int n13 = this.padding - 6;
            if (stringWidth2 < n13)
            {
                // Anchor 17 is TOP|HCENTER, centring the short text within the area inset 3px from
                // each side.
                graphics.drawString(string, n12 + (n13 >> 1), n11, 17);
            }
            else
            {
                // 文本过长时在裁剪区内横向滚动
                ++this.scrollTick;
                // The offset grows in 5px steps, e.g. scrollTick 13 gives 10; once it reaches the
                // text width the counter restarts at 0, so the text loops, advancing once per
                // paint.
                final int n14 = this.scrollTick / 5 * 5;
                if (n14 >= stringWidth2)
                {
                    this.scrollTick = 0;
                }
                graphics.setClip(n12, n11, n13, GameUtils.lineHeight);
                // Anchor 36 is BOTTOM|LEFT, so drawing at n11 + lineHeight keeps the text inside
                // the one-line clip, starting at the area's centre and moving left; the clip is
                // then reset to the whole screen.
                graphics.drawString(string, n12 + (n13 >> 1) - n14, n11 + GameUtils.lineHeight, 36);
                graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            }
            n3 = n3 + this.rowSpacing + this.innerGap;
        }
        if (this.options != null)
        {
            for (int i = 0; i < this.options.length; ++i)
            {
                final int n15 = n3;
                final int fontHeight = GameUtils.lineHeight;
                final String s = this.options[i];
                // Options follow the fields, so option i has row index i + 3 on type 21 and i + 1
                // on type 22, matching what onKey and onTouch store in selected.
                final boolean b = this.selected == i + ((this.type == 21) ? 3 : 1);
                graphics.setColor(13879710);
                if (b)
                {
                    graphics.setColor(16764491);
                }
                graphics.fillRect(this.posX + 5, n15, this.padding - 10, fontHeight);
                graphics.setColor(6769736);
                if (s != null)
                {
                    // Option text starts at the same x as the field labels, its bottom on the
                    // row's bottom edge.
                    graphics.drawString(s, n5, n15 + fontHeight, 36);
                }
                this.addRegion(new Integer(i + ((this.type == 21) ? 3 : 1)), this.posX + 5, n3, this.padding - 10, GameUtils.lineHeight);
                n3 = n3 + this.rowSpacing + this.innerGap;
            }
        }
        if (this.notes != null)
        {
            // Clips the help lines to the form so long text does not spill past it.
            graphics.setClip(0, 0, this.padding, this.counter);
            graphics.setColor(0);
            for (int j = 0; j < this.notes.length; ++j)
            {
                this.notes[j].draw(graphics, 3, n3, 20);
                n3 += GameUtils.lineHeight;
            }
        }
    }

    /**
     * Fills the box, outlines it and draws the text 5px in with its bottom on the box's bottom
     * edge (anchor 36).
     */
    private static void drawField(final Graphics graphics, final int n, int y, final int n2, final int n3, final int n4, final int n5, final String s, final boolean b)
    {
        graphics.setColor(n4);
        graphics.fillRect(n, y, n2, n3);
        graphics.setColor(n5);
        graphics.drawRect(n, y, n2, n3);
        String s2 = "";
        // When b is true each character becomes "*", so only the length of s shows.
        if (b)
        {
            for (int i = 0; i < s.length(); ++i)
            {
                s2 = s2 + "*";
            }
        }
        else
        {
            s2 = s;
        }
        y += n3 + 0;
        graphics.drawString(s2, n + 5, y, 36);
    }

    /**
     * 本页没有可返回的选中文本，始终返回 null。
     *
     * @return null
     */
    public final String getSelection()
    {
        return null;
    }

    /**
     * 处理触摸事件：点击表单字段或选项来聚焦或触发确认。
     */
    public final void onTouch(final int n, final int n2, final byte b)
    {
        // Only the end of a touch (phase 3) acts; other phases are ignored.
        if (b != 3)
        {
            return;
        }
        if (n < 0 || n2 < 0)
        {
            return;
        }
        Object index = null;
        if ((index = this.findRegionAt(n, n2)) != null)
        {
            final int intValue = (int)index;
            // A tap on the already focused row confirms as key 53 does; a tap elsewhere only moves
            // the focus.
            if (this.selected == intValue)
            {
                this.onKey(53, 0);
                return;
            }
            this.selected = intValue;
        }
    }

    /**
     * 处理键盘事件：上下移动或触发菜单处理。
     */
    public final void onKey(final int n, final int n2)
    {
        switch (n)
        {
            case 50:
                // Key 50 moves focus up and key 56 down, clamped to 0 and rowCount - 1 without
                // wrapping.
                if (--this.selected < 0)
                {
                    this.selected = 0;
                    return;
                }
                break;

            case 53:
            case 65536:
                this.fireAction(0);
                return;

            case 56:
                if (++this.selected >= this.rowCount)
                {
                    this.selected = this.rowCount - 1;
                    return;
                }
                break;

            case 65537:
            case 65540:
                this.fireAction(1);
                break;

            default:
                break;
        }
    }

    /**
     * 本页无 tick 行为。
     */
    public final void onTick()
    {
    }
}
