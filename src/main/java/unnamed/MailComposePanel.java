/*
 * Builds a mail draft in a PetStats object and shows it as a form: recipient row with a select
 * button, attachment slot with a count, two rows of three values, and a body edited through a
 * MessageBox. When the title equals text 751 the panel runs in service mode, which drops the
 * attachment and value rows and keeps focus on the body. focusIndex numbers the fields 0 to 10,
 * and paint registers touch regions under the same numbers, so keys and taps share one focus
 * model. Confirm, back and send reach the listener as fireAction 0, 1 and 6.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

//
// 邮件编辑面板
//
// 用于撰写邮件或发给客服的邮件，包含：
// - 收件人选择
// - 附件及数量
// - 两组数值编辑
// - 邮件内容文本编辑
//
public final class MailComposePanel extends Screen {

// 布局常量 - 布局尺寸
private static int lineHeight;
private static int headerHeight;  // 标题栏高度
private static int serviceHeight;  // 收件人标签高度
private static int contactHeight;  // 收件人高度
private static int rowHeight;  // 行高
private static int bodyHeight;  // 正文区高度
private static int gapHeight;  // 间距
private static int attachHeight;  // 附件区高度
private static int smallHeight;  // 小标签高度
private static int sendHeight;  // 数值行高度
private static int bottomBarHeight;  // 底部栏高度

// 状态
private int textY;
private int focusIndex;  // 0=选择按钮 1=收件人 2=附件 3=附件数量 4-9=数值 10=正文
/**
 * Text shown in the attachment slot once an attachment is set, and repeated before the count in
 * the send confirmation.
 */
public String body = "";
private String title = "撰写邮件";
/**
 * The draft itself; edits made here and through save are read back with getMail.
 */
private PetStats mail;
private MessageBox bodyBox;
/**
 * While non-null the popup takes keys and touches before the form does.
 */
private ListWidget popupMenu = null;

// 客服模式
public final boolean isServiceMode() {
// The mode follows only the title string, so a caller selects service mode by passing text 751 as
// the title.
if (title.equals(GameUtils.text(751)))
    return true;
return false;
}

// 通用构造
private MailComposePanel(int senderId, String senderName, int recipientId,
    String recipientName, String bodyText,
    int w, int h, String titleStr) {
super((short) 207);
mail = new PetStats();
mail.count = senderId;
mail.tag = senderName;
// A null recipient leaves mail.label as it was, while a null body becomes an empty string.
if (recipientName != null) {
mail.label = recipientName;
}
if (bodyText != null) {
mail.url = bodyText;
} else {
mail.url = "";
}
if (titleStr != null) {
title = titleStr;
}

padding = w;
counter = h;
// Precedence makes this (screenWidth - w) >> 1, which centres the panel; a width equal to the
// screen gives 0.
posX = GameRenderer.screenWidth - w >> 1;
posY = GameRenderer.screenHeight - h >> 1;

// bodyHeight is static, so each new panel overwrites the value shared by every instance; it is the
// height left after all fixed rows.
bodyHeight = counter - headerHeight - serviceHeight - contactHeight
    - rowHeight - gapHeight - attachHeight - smallHeight - sendHeight
    - bottomBarHeight;
bodyBox = new MessageBox(3);
bodyBox.setColors(-1, -1, 0x604b48, 0xfef5d4);
// Service mode has no gap, attachment, small or value rows, so the body gets their height and
// starts higher.
if (isServiceMode()) {
bodyHeight = counter - headerHeight - serviceHeight - contactHeight
    - rowHeight - bottomBarHeight;
textY = headerHeight + serviceHeight + contactHeight + rowHeight + 1;
} else {
// With lineHeight 16, textY is 16+18+18+16+18+16+10+16+16+1 = 145 in normal mode and 16+18+18+16+1
// = 69 in service mode.
textY = headerHeight + serviceHeight + contactHeight + gapHeight
    + attachHeight + sendHeight + (gapHeight / 3 * 2) + smallHeight
    + rowHeight + 1;
}
// The box is inset 2 pixels from the left, 4 pixels narrower and 2 pixels shorter than the body
// area.
bodyBox.showAt(mail.url, 2, textY, padding - 4, bodyHeight - 2);
// The indicator icons are loaded once into a GameRenderer static and reused by later panels.
if (GameRenderer.indicatorIcons == null) {
GameRenderer.indicatorIcons = GameRenderer.loadIndicatorIcons();
}
}

/**
 * The shorter constructors pass -1 and nulls for recipient and body, giving an empty draft with
 * the default title unless one is given.
 */
public MailComposePanel(int senderId, String senderName, int w, int h) {
this(senderId, senderName, -1, null, null, w, h, null);
}

public MailComposePanel(int senderId, String senderName, int w, int h, String titleStr) {
this(senderId, senderName, -1, null, null, w, h, titleStr);
}

public MailComposePanel(int senderId, String senderName, int recipientId, String recipientName, String bodyText,
    int w, int h) {
this(senderId, senderName, recipientId, recipientName, bodyText, w, h, null);
}

public final void onShow() {
}

public final void paint(Graphics g, int scrollY, int offsetY) {
// 背景清除 - fill background
GameRenderer.clearScreenWithColor(g, 0xfef5d4);

// 标题栏 - title bar with border
GameRenderer.drawTitledPanel(g, null, 0, 0,
    GameRenderer.screenWidth, headerHeight, 1);
g.setColor(0x000000);
// Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, and precedence makes y equal (headerHeight +
// lineHeight) >> 1, which is the header's bottom since both heights are equal.
g.drawString(title, GameRenderer.screenWidth >> 1,
    headerHeight + GameUtils.lineHeight >> 1, 33);

int currY = posY + headerHeight;

// 根据模式：客服标签 vs 收件人+附件
if (isServiceMode()) {
    // 客服模式 - service mode tab
    g.setColor(0xffce4b);
    g.fillRect(posX, currY, padding, serviceHeight);
    g.setColor(0x604b48);
    g.drawString(GameUtils.text(258) + ":acmegames客服", posX + 5, currY + serviceHeight - 1, 36);
    currY += serviceHeight;
    
    // 主题行 - subject
    g.setColor(0xfef5d4);
    g.fillRect(posX, currY, padding, contactHeight);
    g.setColor(0x604b48);
    // In service mode the subject line shows the canvas's shared input text, not a field of the
    // draft.
    g.drawString(GameCanvas.inputText, posX + 5, currY + contactHeight - 1, 36);
    currY += contactHeight;
} else {
    // 收件人行 - recipient row
    g.setColor(0xffce4b);
    g.fillRect(posX, currY, padding, serviceHeight);
    g.setColor(0x604b48);
    g.drawString(GameUtils.text(258), posX + 5, currY + serviceHeight - 1, 36);
    // 选择按钮
    int btnColor = focusIndex == 0 ? 0xffb638 : 0xf6d975;
    g.setColor(btnColor);
    // The select button and its region take x from padding rather than posX, so they sit at the
    // right edge of a panel placed at x 0.
    g.fillRect(padding - 75, currY, 75, serviceHeight);
    // Region ids equal focusIndex values, so onTouch can set focus straight from the tapped
    // region.
    addRegion(new Integer(0), padding - 75, currY, 75, serviceHeight);
    g.setColor(0x604b48);
    g.drawString(GameUtils.text(71), padding - 37, currY + serviceHeight - 1, 33);
    if (focusIndex == 0) {
        g.setColor(0xea7400);
        g.drawRect(padding - 75, currY, 75, serviceHeight - 1);
    }
    currY += serviceHeight;

    // 收件人名称 - recipient name
    g.setColor(0xfef5d4);
    g.fillRect(posX, currY, padding, contactHeight);
    addRegion(new Integer(1), posX, currY, padding, contactHeight);
    g.setColor(0x604b48);
    g.drawString(mail.label, posX + 5, currY + contactHeight - 1, 36);
    if (focusIndex == 1) {
        g.setColor(0x604b48);
        g.drawRect(posX, currY, padding - 1, contactHeight - 1);
    }
    currY += contactHeight;

    // 附件区 - attachment area
    g.setColor(0xdbdea3);
    // One shaded band covers the gap, attachment and first value rows; innerY leaves a third of
    // the gap above the slots.
    int attachRegionH = gapHeight + attachHeight + sendHeight;
    g.fillRect(posX, currY, padding, attachRegionH);
    int innerY = currY + (gapHeight / 3);

    // 附件图标区 - attachment icon area
    int eggW = 20;
    int eggX = posX + 10;
    g.setColor(0xfef5d4);
    g.fillRect(eggX, innerY, eggW, attachHeight);
    // The tile is drawn only for a positive level; level 0 shows no tile but still shows body and
    // the count, while a negative level shows the add-attachment prompt and an empty count.
    if (mail.level > 0) {
        // 附件图标
        GameRenderer.drawIndicatorTile(g, mail.cost, mail.price, posX + 12 + 2,
            innerY + (attachHeight - 50) / 2 + 2);
        // The clip is reset to the whole screen after the tile so the rows below are not cut.
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
    }

    // 附件槽 - attachment slot
    int slotX = posX + eggW + 20;
    int slotW = GameRenderer.slotWidth;
    g.setColor(0xfef5d4);
    g.fillRect(slotX, innerY, slotW, attachHeight);
    addRegion(new Integer(2), slotX, innerY, slotW, attachHeight);
    g.setColor(0x604b48);
    g.drawString(mail.level < 0 ? "添加附件" : body,
        slotX + (slotW >> 1), innerY + attachHeight - 1, 33);
    if (focusIndex == 2) {
        g.setColor(0x604b48);
        g.drawRect(slotX, innerY, slotW, attachHeight - 1);
    }

    // 附件数量 - attachment count slot
    int attrSlotW = 30;
    g.setColor(0xfef5d4);
    g.fillRect(slotX + slotW + 30, innerY, attrSlotW, attachHeight);
    addRegion(new Integer(3), slotX + slotW + 30, innerY, attrSlotW, attachHeight);
    g.setColor(0x604b48);
    g.drawString(mail.level < 0 ? "" : "" + mail.strength,
        slotX + slotW + 30 + attrSlotW / 2, innerY + attachHeight - 1, 33);
    if (focusIndex == 3) {
        g.setColor(0x604b48);
        g.drawRect(slotX + slotW + 30, innerY, attrSlotW, attachHeight - 1);
    }

    // "X" 符号 - "X" separator
    g.setColor(0x604b48);
    g.drawString("X", slotX + slotW + 15, innerY + attachHeight - 1, 33);

    currY = innerY + attachHeight;

    // 数值编辑 - value editor
    currY += gapHeight / 3;
    g.setColor(0x604b48);
    String fireLabel = GameUtils.text(262);
    int labelW = GameUtils.smallFont.stringWidth(fireLabel);
    g.drawString(fireLabel, posX, currY + smallHeight, 36);

    // -2 means no highlighted cell; fields 4 to 6 become cells 1 to 3, so focus 5 highlights cell
    // 2.
    int focus3wayFire = -2;
    if (focusIndex >= 4 && focusIndex <= 6) {
        focus3wayFire = focusIndex - 3;
    }
    int fireVals = mail.fireBonus;
    int waterVals = mail.waterBonus;
    int windVals = mail.windBonus;
    Vector fireRegions = new Vector();
    // drawStatTriple fills fireRegions with the cells' hit areas, and the first three are
    // registered as regions 4 to 6; with fewer than three entries elementAt would throw.
    GameRenderer.drawStatTriple(g, 0xe4b64f, posX + labelW, currY,
        padding - labelW, sendHeight, fireVals, waterVals, windVals,
        focus3wayFire, false, fireRegions);
    addRegion(new Integer(4), (HitArea) fireRegions.elementAt(0));
    addRegion(new Integer(5), (HitArea) fireRegions.elementAt(1));
    addRegion(new Integer(6), (HitArea) fireRegions.elementAt(2));
    currY += sendHeight;

    // 间距 - gap between value rows
    currY += gapHeight / 3;
    g.setColor(0xfef5d4);
    g.fillRect(posX, currY, padding, gapHeight / 3);
    currY += gapHeight / 3;

    g.setColor(0xfef8b6);
    g.fillRect(posX, currY, padding, smallHeight);
    g.setColor(0x604b48);
    String intelLabel = GameUtils.text(261);
    labelW = GameUtils.smallFont.stringWidth(intelLabel);
    g.drawString(intelLabel, posX, currY + smallHeight, 36);

    int focus3wayIntel = -2;
    // Same mapping for the second row: focus 7 to 9 gives cells 1 to 3.
    if (focusIndex >= 7 && focusIndex <= 9) {
        focus3wayIntel = focusIndex - 6;
    }
    int intelVals = mail.agility;
    int hpVals = mail.intellect;
    int mpVals = mail.stamina;
    Vector intelRegions = new Vector();
    // This row is smallHeight tall where the first used sendHeight.
    GameRenderer.drawStatTriple(g, 0x91bae5, posX + labelW, currY,
        padding - labelW, smallHeight, intelVals, hpVals, mpVals,
        focus3wayIntel, false, intelRegions);
    addRegion(new Integer(7), (HitArea) intelRegions.elementAt(0));
    addRegion(new Integer(8), (HitArea) intelRegions.elementAt(1));
    addRegion(new Integer(9), (HitArea) intelRegions.elementAt(2));
    currY += smallHeight;
    g.setColor(0xfef5d4);
    g.fillRect(posX, currY, padding, gapHeight / 3);
    currY += gapHeight / 3;
}

// 邮件内容标签 - body text area label
String bodyLabel = GameUtils.text(1038);
g.setColor(0xdbdea3);
g.fillRect(posX, currY, padding, rowHeight);
g.setColor(0x604b48);
g.drawString(bodyLabel, posX + 5, currY + rowHeight - 1, 36);
currY += rowHeight;

// 邮件内容编辑区背景 - body edit area background
g.setColor(0xe4d596);
g.fillRect(posX, currY, padding, bodyHeight);
// The whole body area is region 10, so a tap there focuses the body.
addRegion(new Integer(10), posX, currY, padding, bodyHeight);
if (bodyBox != null) {
    bodyBox.paintBox(g, false);
}
if (focusIndex == 10) {
    g.setColor(0x604b48);
    g.drawRect(posX, currY - 1, padding - 1, bodyHeight - 2);
}
currY += bodyHeight;

// 底部栏 - bottom bar
g.setColor(0xb2be80);
g.fillRect(posX, currY, padding, bottomBarHeight);

// 弹出菜单 - popup option menu
if (popupMenu != null) {
    // Drawn last so the confirmation popup overlays the form.
    popupMenu.paint(g);
}
}


/**
 * The panel offers no selection text; its results leave through getMail and fireAction.
 */
public final String getSelection() {
return null;
}

public final int getFocus() {
return focusIndex;
}

public final PetStats getMail() {
return mail;
}

// The field the text form edits: the focused row (GameCanvas, screen 207).
public final int fieldIndex() {
return focusIndex;
}

// An editable copy of the draft's fields for the text form; save writes it back.
public final ProfileData profile() {
// Returns a new ProfileData built from the draft, or null without one; changes reach the draft
// only through save.
return mail == null ? null : new ProfileData(mail);
}

public final void refresh() {
refreshEditor();
}

public final void save(ProfileData profile) {
// After the edits are copied back, the body box is refreshed so it shows the new mail.url.
profile.applyTo(mail);
refreshEditor();
}

// 键盘输入处理
public final void onKey(int keyCode, int detail) {
// 弹出菜单优先 - popup menu intercepts keys first
if (popupMenu != null) {
    // 0x35 is the same key as 53. Choice text 54 sends through action 6 and text 55 just closes;
    // any other choice falls through to the popup's own key handling.
    if (keyCode == 65536 || keyCode == 0x35) {
        String choice = popupMenu.getSelection();
        if (GameUtils.text(54).equals(choice)) {
            fireAction(6);
            popupMenu = null;
            return;
        } else if (GameUtils.text(55).equals(choice)) {
            popupMenu = null;
            return;
        }
    } else if (keyCode == 65537) {
        popupMenu = null;
        return;
    }
    popupMenu.onKey(keyCode, detail);
    return;
}

// Service mode has only the body to edit, so focus is pinned to 10 and only confirm and back keys
// act.
if (isServiceMode()) {
    focusIndex = 10;
    switch (keyCode) {
        case 53:
        case 65536:
            fireAction(0);
            break;
        case 65537:
        case 65540:
            fireAction(1);
            break;
    }
    return;
}

// 普通模式键盘导航
switch (keyCode) {
case 50:  // UP
    // Up and down move between the rows {0}, {1}, {2,3}, {4,5,6}, {7,8,9} and {10}, keeping the
    // column between the two value rows (8 up gives 5) and wrapping between 0 and 10.
    if (focusIndex == 10) {
        focusIndex = 7;
    } else if (focusIndex >= 7 && focusIndex <= 9) {
        focusIndex -= 3;
    } else if (focusIndex >= 4 && focusIndex <= 6) {
        focusIndex = 2;
    } else if (focusIndex >= 2 && focusIndex <= 3) {
        focusIndex = 1;
    } else if (focusIndex == 1) {
        focusIndex = 0;
    } else if (focusIndex == 0) {
        focusIndex = 10;
    }
    break;
case 56:  // DOWN
    // Down from either 2 or 3 lands on 4, the first value cell.
    if (focusIndex == 0) {
        focusIndex = 1;
    } else if (focusIndex == 1) {
        focusIndex = 2;
    } else if (focusIndex >= 2 && focusIndex <= 3) {
        focusIndex = 4;
    } else if (focusIndex >= 4 && focusIndex <= 6) {
        focusIndex += 3;
    } else if (focusIndex >= 7 && focusIndex <= 9) {
        focusIndex = 10;
    } else if (focusIndex == 10) {
        focusIndex = 0;
    }
    break;
case 52:  // LEFT
    // Left and right move only within a row and stop at its ends, so 2, 4 and 7 do not move left.
    if (focusIndex == 3) {
        focusIndex = 2;
    } else if (focusIndex == 5 || focusIndex == 6
        || focusIndex == 8 || focusIndex == 9) {
        focusIndex--;
    }
    break;
case 54:  // RIGHT
    if (focusIndex == 2) {
        focusIndex = 3;
    } else if (focusIndex == 4 || focusIndex == 5
        || focusIndex == 7 || focusIndex == 8) {
        focusIndex++;
    }
    break;
case 53:  // SELECT
case 65536:
    fireAction(0);
    break;
case 65537:
case 65540:
    fireAction(1);
    break;
case 65541:
    // 发送邮件 - send mail
    if (mail.isPowerful()) {
        // Only a draft where mail.isPowerful holds asks for confirmation; the message lists the
        // attachment and the two value groups, each in its own colour, leaving out any group whose
        // text is empty.
        String msg = GameUtils.text(54) + GameUtils.text(257) + "?" + "\n";
        if (mail.hasElementBonus()) {
            String bonusMsg = body + "x" + mail.strength;
            msg += ColoredText.wrapColor(bonusMsg, 0xff);
        }
        String attrStr = GameUtils.buildCountText(
            mail.agility, mail.intellect, mail.stamina,
            ":", " ", false);
        if (attrStr.length() > 0) {
            String attrMsg = "\n" + GameUtils.text(261) + ": " + attrStr;
            msg += ColoredText.wrapColor(attrMsg, 0xff00);
        }
        attrStr = GameUtils.buildCountText(
            mail.fireBonus, mail.waterBonus, mail.windBonus,
            ":", " ", false);
        if (attrStr.length() > 0) {
            String elemMsg = "\n" + GameUtils.text(471) + ": " + attrStr;
            msg += ColoredText.wrapColor(elemMsg, 0xff0000);
        }
        int dialogY = GameRenderer.centerY - 75;
        int dialogX = dialogY + 100 + 5;
        String[] options = { msg };
        // The popup holds the message as its single item and is given GameUtils.pairLabelsC;
        // confirming it is handled by the popup branch at the top of onKey.
        popupMenu = new ListWidget(
            -1, dialogX, -1, -1,
            GameUtils.pairLabelsC, null,
            -1, dialogY, -1, 100,
            options, null);
        popupMenu.setParentWidget(this);
        popupMenu.needsScroll = false;
    } else {
        // Otherwise the draft is sent at once with the same action 6 that the popup's text 54
        // choice fires.
        fireAction(6);
    }
    break;
}
}

// 编辑正文区
public final void refreshEditor() {
// Re-shows mail.url with the constructor's geometry, so text changed from outside becomes visible.
bodyBox.showAt(mail.url, 2, textY, padding - 4, bodyHeight - 2);
}

public final void onTick() {
// Forwarding the tick to the body box is the panel's only per-tick work.
if (bodyBox != null) {
    bodyBox.onTick();
}
}

// 触摸事件处理
public final void onTouch(int x, int y, byte eventType) {
// Event 0 and negative coordinates are dropped before the popup sees them.
if (eventType == 0 || x < 0 || y < 0) {
    return;
}
if (popupMenu != null) {
    popupMenu.onTouch(x, y, eventType);
    return;
}
// Only event 3 changes focus; other events reach only the popup.
if (eventType != 3) {
    return;
}

Object obj = findRegionAt(x, y);
int regionId = -1;
if (obj != null) {
    regionId = ((Integer) obj).intValue();
}
if (regionId >= 0) {
    // A first tap on a field focuses it, and a second tap on the same field acts as the select
    // key, firing action 0.
    if (focusIndex == regionId) {
        onKey(53, 0);
    } else {
        focusIndex = regionId;
    }
}
}

static {
// Heights are taken from GameUtils.lineHeight once, when the class loads, and later changes to it
// are not seen; with lineHeight 16 the plain rows are 16 and the padded rows 18.
lineHeight = GameUtils.lineHeight;
headerHeight = lineHeight;
serviceHeight = lineHeight + 2;
contactHeight = lineHeight + 2;
rowHeight = lineHeight;
gapHeight = lineHeight;
attachHeight = lineHeight + 2;
smallHeight = lineHeight;
sendHeight = lineHeight;
// The bottom bar takes the renderer's command panel height.
bottomBarHeight = GameRenderer.cmdPanelHeight;
}
}
