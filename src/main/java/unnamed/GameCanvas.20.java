package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that acts as listener for every popup and dialog in this part of the game. Each popup
 * carries a numeric type and user data, and the handlers below read both back.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    /**
     * Starts at -1. The other state bytes start at 0 or 4.
     */
    private static byte actionState = -1;

    private static Command cmdOk;
    private static Command cmdCancel;
    private static Command cmdMenu;
    private static Command cmdCancel2;

    public static int selectedIndex = 0;
    public static int pageIndex = 0;
    private Form form = null;
    public static long lastTick = 0L;
    private static Screen activeDialog;
    public static long startTime;
    private int scrollOffset = 0;
    public static String statusText2 = "";
    public static int[] buffer;
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    /**
     * Passed as the second argument of every pageCommand request built in this class.
     */
    private static byte mode = 4;
    public static int pageIndex2 = 0;
    public static String lastMessage2 = "";
    private static byte pendingState2 = 0;
    public static String bannerText = "";
    private int cursorRow2 = 0;
    private int batchDone = 0;
    private boolean batchActive = false;
    private static boolean busy4;
    public static short playerLevel;
    private int chatIndex = 0;
    // set while trade-house mails are received in a batch (receive and delete)
    private static boolean batchReceiving;
    // the entries of menu 31 (showMainMenu), filled by the reply that lists them
    private static String[] menuOptions;

    private void showTradeMenu(final ListView view, final int action) {
        if (action == 1) {
            view.onShow();
            removeItem(view);
        } else if (action == 0) {
            final PetStats mail1 = (PetStats) view.getSelectedItem();
            final Vector vector = new Vector();
            vector.addElement(GameUtils.text(42));
            this.cursorRow2 = 0;
            this.batchDone = 0;
            this.batchActive = false;
            // count the trade-house mails, which enable the batch options
            for (int i = 0; i < DataLoader.pending.size(); ++i) {
                if (((PetStats) DataLoader.pending
                        .elementAt(i)).category.equals("market_sell")) {
                    ++this.cursorRow2;
                }
            }
            // The two batch options are offered only when at least one trade-house mail exists.
            // Their text is matched literally in handleTradeCommand.
            if (this.cursorRow2 > 0) {
                vector.addElement("批量接收并删除");
                vector.addElement("批量接收");
            }
            int n = 0;
            // The option for Strings.get(103) is hidden when the mail is both default-tagged and
            // powerful. Either condition alone leaves it shown.
            if (mail1.isDefaultTag()
                && mail1.isPowerful()) {
                n = 1;
            }
            if (n == 0) {
                vector.addElement(GameUtils.text(103));
            }
            // The previous-page option appears only when frameCounter2 is past page 0.
            if (frameCounter2 > 0) {
                vector.addElement(GameUtils.text(98));
            }
            int length = 0;
            final Object[] items = view.items;
            if (items != null) {
                length = items.length;
            }
            // The next-page option appears only when the list holds exactly 10 items, a full page
            // here. A list with more or fewer than 10 gets no next-page option.
            if (length == 10) {
                vector.addElement(GameUtils.text(97));
            }
            final String[] options = new String[vector.size()];
            vector.copyInto(options);
            final ListWidget menu = new ListWidget(options);
            menu.type = 111;
            menu.setUserData(mail1);
            menu.setOffset((byte) 0, (byte) 1);
            menu.setListener(this);
            pushScreen(menu);
        }
    }

    /**
     * The labels tested here must match, character for character, the labels that showTradeMenu
     * put into the popup. This includes the two literal batch labels. A label changed in one place
     * and not the other makes that option do nothing.
     */
    private void handleTradeCommand(final ListWidget listWidget, final int n) {
        if (n == 0) {
            final String selection = listWidget.getSelection();
            final Object userData = listWidget.getUserData();
            if (userData != null && userData instanceof PetStats) {
                final PetStats mail = (PetStats) userData;
                // The popup is closed before the selection is acted on, so every branch below,
                // including the early returns, leaves it closed.
                removeItem(listWidget);
                if (GameUtils.text(42).equals(selection)) {
                    this.openMail(mail);
                } else if ("批量接收".equals(selection)) {
                    if (DataLoader.pending == null) {
                        return;
                    }
                    if (GameUtils.isOperational()) {
                        this.showHelp();
                        return;
                    }
                    // One receive request (mail command 2) is sent for each trade-house mail, and
                    // startLoading runs again for each one. Other mail types are skipped.
                    for (int i = 0; i < DataLoader.pending.size(); ++i) {
                        final PetStats mail2 = (PetStats) DataLoader.pending
                            .elementAt(i);
                        if (mail2.category.equals("market_sell")) {
                            this.batchActive = true;
                            final String request = DataLoader.buildOpUrl((byte) 2,
                                mail2.index);
                            startWaiting(false);
                            DataLoader.sendRequest(request);
                        }
                    }
                } else if ("批量接收并删除".equals(selection)) {
                    if (DataLoader.pending == null) {
                        return;
                    }
                    // The confirmation dialog (type 226) carries the original popup as user data,
                    // so the handler for the answer can find its way back to it.
                    final ListWidget list = this.createDialog((short) 226,
                        new String[] { "是否确定批量接收并删除邮件(仅为交易所的邮件)" },
                        GameUtils.pairLabelsC, false, null, false);
                    list.applyAltColors();
                    list.setUserData((Object) listWidget);
                } else if (GameUtils.text(103).equals(selection)) {
                    if (GameUtils.isOperational()) {
                        this.showHelp();
                        return;
                    }
                    final String request2 = DataLoader.buildOpUrl((byte) 4,
                        mail.index);
                    startWaiting(false);
                    DataLoader.sendRequest(request2);
                } else if (GameUtils.text(97).equals(selection)) {
                    // Pre-increment: the request asks for the next page and also records it. From
                    // page 0 the request is for page 1, and frameCounter2 becomes 1.
                    final String request = DataLoader.buildPageRequestUrl(++frameCounter2,
                        mode);
                    startWaiting(false);
                    DataLoader.sendRequest(request);
                } else if (GameUtils.text(98).equals(selection)) {
                    // frameCounter2 must never go below 0. The guard stops the pre-decrement from
                    // asking for page -1.
                    if (frameCounter2 <= 0) {
                        return;
                    }
                    // Pre-decrement: the request asks for the previous page and also records it.
                    // From page 2 the request is for page 1.
                    final String request2 = DataLoader.buildPageRequestUrl(--frameCounter2,
                        mode);
                    startWaiting(false);
                    DataLoader.sendRequest(request2);
                }
            }
        }
    }

    /**
     * Input is refused when it is empty, equals the player's own name, or equals Strings.get(26)
     * after trimming. The own-name test uses the input untrimmed.
     */
    private void handleChatInput(final String s) {
        if (s != null && !"".equals(s)) {
            if (s.equals(DataLoader.localPlayer.name)) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1022), true);
            } else if (GameUtils.text(26).equals(s.trim())) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1023), true);
            } else {
                // The restriction check runs only after the input has passed validation, so
                // invalid input gets its own message first.
                if (GameUtils.isOperational()) {
                    this.showHelp();
                    return;
                }
                appendLogLine(new StringBuffer()
                    .append(GameUtils.text(357)).append(" ")
                    .append(s).toString());
                this.showMessage(GameUtils.text(327),
                    new StringBuffer().append(GameUtils.text(514)).append(s)
                        .append(GameUtils.text(99)).toString(),
                    true);
            }
        } else {
            this.showMessage(GameUtils.text(327),
                GameUtils.text(1021), true);
        }
    }

    /**
     * This follows the same rules as handleChatInput. It uses its own messages (1024, 1025), log
     * prefix (358) and suffix (100).
     */
    private void handleWhisperInput(final String s) {
        if (s != null && !"".equals(s)) {
            if (s.equals(DataLoader.localPlayer.name)) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1024), true);
            } else if (GameUtils.text(26).equals(s.trim())) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1025), true);
            } else {
                if (GameUtils.isOperational()) {
                    this.showHelp();
                    return;
                }
                appendLogLine(new StringBuffer()
                    .append(GameUtils.text(358)).append(" ")
                    .append(s).toString());
                this.showMessage(GameUtils.text(327),
                    new StringBuffer().append(GameUtils.text(514)).append(s)
                        .append(GameUtils.text(100)).toString(),
                    true);
            }
        } else {
            this.showMessage(GameUtils.text(327),
                GameUtils.text(1021), true);
        }
    }

    /**
     * Only the option matching Strings.get(54) starts the batch. Any other choice, or n other than
     * 0, just closes the dialog.
     */
    private void handleSellAllConfirm(final ListWidget listWidget, final int n) {
        if (n == 0) {
            final String selection = listWidget.getSelection();
            if (GameUtils.text(54).equals(selection)) {
                if (DataLoader.pending == null) {
                    return;
                }
                if (GameUtils.isOperational()) {
                    this.showHelp();
                    return;
                }
                for (int i = 0; i < DataLoader.pending.size(); ++i) {
                    final PetStats mail = (PetStats) DataLoader.pending
                        .elementAt(i);
                    if (mail.category.equals("market_sell")) {
                        // Unlike the plain batch receive, this path also sets
                        // GameState.batchReceiving. That flag is set before the first request goes
                        // out.
                        batchReceiving = true;
                        this.batchActive = true;
                        final String request = DataLoader.buildOpUrl((byte) 2,
                            mail.index);
                        startWaiting(false);
                        DataLoader.sendRequest(request);
                    }
                }
            }
        }
        // The dialog is closed on every path that gets this far. The early returns above leave it
        // open.
        removeItem(listWidget);
    }

    /**
     * Two separate if-chains test the selection. The first handles close, receive, delete, item
     * and pet info. The second handles chat, whisper, reply, forward and option 1230.
     */
    private void handleItemMenu(final MailDetailView mailDetailView, final int n) {
        if (n == 1) {
            removeItem(mailDetailView);
            this.showMailbox();
        } else if (n == 0) {
            final String selection = mailDetailView.getSelection();
            final PetStats mail = mailDetailView.mail;
            if (mail == null) {
                return;
            }
            if (GameUtils.text(155).equals(selection)) {
                removeItem(mailDetailView);
                this.showMailbox();
            } else if (GameUtils.text(105).equals(selection)) {
                if (GameUtils.isOperational()) {
                    this.showHelp();
                    return;
                }
                final String request = DataLoader.buildOpUrl((byte) 2,
                    mail.index);
                startWaiting(false);
                DataLoader.sendRequest(request);
            } else if (new StringBuffer().append(GameUtils.text(105)).append("并")
                .append(GameUtils.text(103)).toString()
                .equals(selection)) {
                // Dialog 204 carries the detail view as user data, so the handler for the answer
                // knows which mail is meant.
                final ListWidget dialog = this.createDialog(
                    (short) 204,
                    new String[] { "是否确定接收并删除该邮件" },
                    GameUtils.pairLabelsC, false, null, false);
                dialog.applyAltColors();
                dialog.setUserData((Object) mailDetailView);
            } else if (GameUtils.text(106).equals(selection)) {
                final String request2 = DataLoader.buildOpUrl((byte) 3,
                    mail.index);
                startWaiting(false);
                DataLoader.sendRequest(request2);
            } else if (GameUtils.text(154).equals(selection)) {
                final Item2 item = mailDetailView.mail.item;
                if (item == null) {
                    this.showMessage(GameUtils.text(327),
                        GameUtils.text(318),
                        true);
                    return;
                }
                this.showMessage(GameUtils.text(327), item.describe(),
                    true);
            } else if ("宠物资料".equals(selection)
                || "宠物技能".equals(selection)) {
                final Item2 item2 = mailDetailView.mail.item;
                if (item2 == null) {
                    this.showMessage(GameUtils.text(327),
                        GameUtils.text(1026), true);
                    return;
                }
                // Items without details are ignored silently, unlike a missing item, which shows a
                // message.
                if (!item2.isKeyItem()) {
                    return;
                }
                applyPetOption(-1, item2.linkId,
                    selection);
                // The status suffix is set only after applyPetOption has run.
                petOwnerName = " --";
            }
            if (GameUtils.text(99).equals(selection)) {
                this.handleChatInput(mail.label);
            } else if (GameUtils.text(100).equals(selection)) {
                this.handleWhisperInput(mail.label);
            } else if (GameUtils.text(101).equals(selection)) {
                // A reply is addressed to the sender and starts with no content.
                final MailComposePanel pane = new MailComposePanel(
                    DataLoader.localPlayer.id,
                    DataLoader.localPlayer.name, mail.count,
                    mail.label, null, GameRenderer.screenWidth,
                    GameRenderer.screenHeight);
                pane.setOffset((byte) 5, (byte) 1);
                pane.setListener(this);
                this.pushScreen(pane);
            } else if (GameUtils.text(102).equals(selection)) {
                // A forward has no recipient (-1, null) and copies the mail's content.
                final MailComposePanel pane2 = new MailComposePanel(
                    DataLoader.localPlayer.id,
                    DataLoader.localPlayer.name, -1, null,
                    mail.url, GameRenderer.screenWidth,
                    GameRenderer.screenHeight);
                pane2.setOffset((byte) 5, (byte) 1);
                pane2.setListener(this);
                this.pushScreen(pane2);
            } else if (GameUtils.text(1230).equals(selection)) {
                // A null key aborts before input begins. pendingState2 and chatIndex are set only
                // after beginInput has been called.
                lastMessage2 = mail.extractUrl();
                if (lastMessage2 == null) {
                    return;
                }
                stopConnection();
                pendingState2 = 3;
                this.chatIndex = 99;
            }
        }
    }

    /**
     * Send (n == 6) checks the mail in a fixed order. The first failed check shows its message and
     * returns, so the user sees one error at a time and nothing is sent until all checks pass.
     */
    private void handlePetMenu(final MailComposePanel pane, final int n) {
        final int focus = pane.getFocus();
        final PetStats mail = pane.getMail();
        if (mail == null) {
            return;
        }
        if (n == 1) {
            removeItem(pane);
        } else if (n == 6) {
            // validate the form before it is sent
            if (mail.title == null
                || "".equals(mail.title)) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1031), true);
                return;
            }
            if (mail.url == null
                || "".equals(mail.url)) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1032), true);
                return;
            }
            // Quantity must be 1 to 99 only when an attachment is chosen (attachmentIndex >= 0).
            // The quantity field allows at most 2 characters, which matches the upper bound.
            if (mail.level >= 0
                && (mail.strength < 1 || mail.strength > 99)) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1033), true);
                return;
            }
            // Every amount, including price, deposit and fee, must be zero or more. A negative
            // value blocks the send.
            if (mail.agility < 0 || mail.intellect < 0
                || mail.stamina < 0 || mail.fireBonus < 0 || mail.waterBonus < 0
                || mail.windBonus < 0) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1034), true);
                return;
            }
            // Gold and gems over the player's balance open prompt 102 rather than a plain message.
            // The two prompts differ only in the first element of the int array, 0 for gold and 1
            // for gems.
            if (mail.agility > DataLoader.localPlayer.fireAffinity) {
                this.createDialog((short) 102,
                    new StringBuffer().append(GameUtils.text(1035))
                        .append(GameUtils.text(756)).toString(),
                    GameUtils.pairLabelsB, false, new int[] { 0, 0 });
                return;
            }
            if (mail.intellect > DataLoader.localPlayer.waterAffinity) {
                this.createDialog((short) 102,
                    new StringBuffer().append(GameUtils.text(1036))
                        .append(GameUtils.text(756)).toString(),
                    GameUtils.pairLabelsB, false, new int[] { 1, 0 });
                return;
            }
            if (mail.stamina > DataLoader.localPlayer.earthAffinity) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1037), true);
                return;
            }
            // With an element bonus, the mail also needs a positive gold, gem or point amount, or
            // must be strong. If none of these holds, it is refused.
            if (mail.hasElementBonus()
                && mail.agility <= 0 && mail.intellect <= 0 && mail.stamina <= 0
                && !mail.isStrong()) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1002), true);
                return;
            }
            final String request = DataLoader.buildAttachmentUrl(mail);
            startWaiting(false);
            DataLoader.sendRequest(request);
        } else if (n == 0) {
            switch (focus) {
                case 2: {
                    if (GameUtils.isOperational()) {
                        this.showHelp();
                        return;
                    }
                    this.showItemSelection((byte) 115);
                    break;
                }
                case 10: {
                    if (pane.isServiceMode()) {
                        this.clearScreens();
                        this.buildForm((short) 107, true,
                            null);
                        break;
                    }
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(1038), mail.url, 100, 0);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                // pageIndex2 is reset so the list opens at page 0, with 20 entries per page. The
                // page number is cast to byte.
                case 0: {
                    busy4 = true;
                    pageIndex2 = 0;
                    final String request = DataLoader.buildItemListUrl((byte) 1,
                        (byte) 0, (byte) pageIndex2, (byte) 20, 0);
                    // Here the request is sent before startLoading is called. Elsewhere in this
                    // class the order is the other way round.
                    DataLoader.sendRequest(request);
                    startWaiting(false);
                    break;
                }
                case 9: {
                    final int limit = DataLoader.localPlayer.getStat((byte) 15);
                    this.showTextForm(GameUtils.text(512),
                        new StringBuffer().append(GameUtils.text(1174))
                            .append(limit).append(")").toString(),
                        new StringBuffer().append("").append(mail.agility)
                            .toString(),
                        20, 2);
                    this.setDisplay((Displayable) this.form);
                    if (GameUtils.isOperational()) {
                        this.showHelp();
                        return;
                    }
                    break;
                }
                case 8: {
                    if (GameUtils.isOperational()) {
                        this.showHelp();
                        return;
                    }
                    final int limit2 = DataLoader.localPlayer.getStat((byte) 16);
                    this.showTextForm(GameUtils.text(512),
                        new StringBuffer().append(GameUtils.text(1175))
                            .append(limit2).append(")").toString(),
                        new StringBuffer().append("").append(mail.intellect)
                            .toString(),
                        20, 2);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 6: {
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(1176), new StringBuffer().append("")
                            .append(mail.fireBonus).toString(),
                        20, 2);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 5: {
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(1177), new StringBuffer().append("")
                            .append(mail.waterBonus).toString(),
                        20, 2);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 1: {
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(258), mail.title, 20, 0);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 4: {
                    this.showMessage(GameUtils.text(327),
                        GameUtils.text(1173), true);
                    break;
                }
                case 3: {
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(337), new StringBuffer().append("")
                            .append(mail.strength).toString(),
                        2, 2);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 7: {
                    this.showMessage(GameUtils.text(327),
                        GameUtils.text(1172), true);
                    break;
                }
            }
        }
    }

    /**
     * This handler does the same work as handlePetMenu, but its field numbers are mapped
     * differently. For example, item selection is 3 here and 2 there, and gold is 7 here and 9
     * there. A change to one mapping does not carry over to the other.
     */
    private void handlePetStatMenu(final FormScreen formScreen, final int n) {
        final int selectedIndex = formScreen.getSelectedIndex();
        final PetStats extra = formScreen.getItem();
        if (extra == null) {
            return;
        }
        if (n == 1) {
            removeItem(formScreen);
        } else if (n == 6) {
            // validate the form before it is sent
            if (extra.title == null
                || "".equals(extra.title)) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1031), true);
                return;
            }
            if (extra.url == null
                || "".equals(extra.url)) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1032), true);
                return;
            }
            if (extra.level >= 0
                && (extra.strength < 1 || extra.strength > 99)) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1033), true);
                return;
            }
            if (extra.agility < 0 || extra.intellect < 0
                || extra.stamina < 0 || extra.fireBonus < 0 || extra.waterBonus < 0
                || extra.windBonus < 0) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1034), true);
                return;
            }
            if (extra.agility > DataLoader.localPlayer.fireAffinity) {
                this.createDialog((short) 102,
                    new StringBuffer().append(GameUtils.text(1035))
                        .append(GameUtils.text(756)).toString(),
                    GameUtils.pairLabelsB, false, new int[] { 0, 0 });
                return;
            }
            if (extra.intellect > DataLoader.localPlayer.waterAffinity) {
                this.createDialog((short) 102,
                    new StringBuffer().append(GameUtils.text(1036))
                        .append(GameUtils.text(756)).toString(),
                    GameUtils.pairLabelsB, false, new int[] { 1, 0 });
                return;
            }
            if (extra.stamina > DataLoader.localPlayer.earthAffinity) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1037), true);
                return;
            }
            if (extra.hasElementBonus()
                && extra.agility <= 0 && extra.intellect <= 0 && extra.stamina <= 0
                && !extra.isStrong()) {
                this.showMessage(GameUtils.text(327),
                    GameUtils.text(1002), true);
                return;
            }
            final String request = DataLoader.buildAttachmentUrl(extra);
            startWaiting(false);
            DataLoader.sendRequest(request);
        } else if (n == 0) {
            switch (selectedIndex) {
                case 10: {
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(1176), new StringBuffer().append("")
                            .append(extra.fireBonus).toString(),
                        20, 2);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 8: {
                    this.showMessage(GameUtils.text(327),
                        GameUtils.text(1173), true);
                    break;
                }
                case 9: {
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(1177), new StringBuffer().append("")
                            .append(extra.waterBonus).toString(),
                        20, 2);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 7: {
                    final int limit = DataLoader.localPlayer.getStat((byte) 15);
                    this.showTextForm(GameUtils.text(512),
                        new StringBuffer().append(GameUtils.text(1174))
                            .append(limit).append(")").toString(),
                        new StringBuffer().append("").append(extra.agility)
                            .toString(),
                        20, 2);
                    this.setDisplay((Displayable) this.form);
                    if (GameUtils.isOperational()) {
                        this.showHelp();
                        return;
                    }
                    break;
                }
                case 6: {
                    if (GameUtils.isOperational()) {
                        this.showHelp();
                        return;
                    }
                    final int limit2 = DataLoader.localPlayer.getStat((byte) 16);
                    this.showTextForm(GameUtils.text(512),
                        new StringBuffer().append(GameUtils.text(1175))
                            .append(limit2).append(")").toString(),
                        new StringBuffer().append("").append(extra.intellect)
                            .toString(),
                        20, 2);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 0: {
                    busy4 = true;
                    pageIndex2 = 0;
                    final String request = DataLoader.buildItemListUrl((byte) 1,
                        (byte) 0, (byte) pageIndex2, (byte) 20, 0);
                    DataLoader.sendRequest(request);
                    startWaiting(false);
                    break;
                }
                case 3: {
                    if (GameUtils.isOperational()) {
                        this.showHelp();
                        return;
                    }
                    this.showItemSelection((byte) 115);
                    break;
                }
                case 4: {
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(337), new StringBuffer().append("")
                            .append(extra.strength).toString(),
                        2, 2);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 1: {
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(258), extra.title, 20, 0);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 2: {
                    this.showTextForm(GameUtils.text(512),
                        GameUtils.text(1038), extra.url, 100, 0);
                    this.setDisplay((Displayable) this.form);
                    break;
                }
                case 5: {
                    this.showMessage(GameUtils.text(327),
                        GameUtils.text(1172), true);
                    break;
                }
            }
        }
    }

    /**
     * The dialog is closed before the selection is tested, so declining closes it just as
     * confirming does.
     */
    private void handleRemoveConfirm(final ListWidget listWidget, final int n) {
        if (n == 0) {
            final String selection = listWidget.getSelection();
            removeItem(listWidget);
            if (!GameUtils.text(54).equals(selection)) {
                return;
            }
            // The action is prepared before it is queued. flushActions(true, 4) then sends
            // everything pending, this action included.
            final Command2 action = Command2.newModelAlterOp(
                (byte) 7, (short) 0,
                DataLoader.localPlayer.id, -1);
            action.execute();
            Command2.alertList.addElement(action);
            DataLoader.sendUpdateSimple(true, (byte) 4);
        }
    }

    private void handleSellConfirm(final ListWidget listWidget, final int n) {
        if (n == 0) {
            final String selection = listWidget.getSelection();
            removeItem(listWidget);
            if (!GameUtils.text(54).equals(selection)) {
                return;
            }
            final Object userData = listWidget.getUserData();
            if (userData != null && !(userData instanceof Item2)) {
                return;
            }
            final Item2 item = (Item2) userData;
            final Command2 action = Command2.newModelAlterOp((byte) 8,
                (short) 0, DataLoader.localPlayer.id,
                item.tier);
            action.execute();
            Command2.alertList.addElement(action);
            DataLoader.sendUpdateSimple(true, (byte) 4);
        }
    }

    /**
     * The dialog type picks the action. 136 moves from the item's slot to the cursor item's slot,
     * using flush mode 4. 137 builds a type-5 move with source and target swapped, so the cursor
     * item comes first, using flush mode 3. 170 builds a type-16 action on the cursor item, using
     * flush mode 4.
     */
    private void handleTransferConfirm(final ListWidget listWidget, final int n) {
        if (n == 0) {
            final Object userData = listWidget.getUserData();
            if (userData != null && !(userData instanceof Item2)) {
                return;
            }
            final Item2 item = (Item2) userData;
            final Object cursorData = listWidget.getSelectedData();
            if (cursorData != null && !(cursorData instanceof Item2)) {
                return;
            }
            Command2 action = null;
            byte flushMode = 0;
            if (listWidget.type == 136) {
                final Item2 item2 = (Item2) cursorData;
                action = Command2.create((byte) 0,
                    (byte) item.tier, (byte) item2.tier, (short) item2.grade, (short) item2.itemId,
                    DataLoader.localPlayer.id);
                flushMode = 4;
            } else if (listWidget.type == 137) {
                final Item2 item3 = (Item2) cursorData;
                action = Command2.create((byte) 5,
                    (byte) item3.tier, (byte) item.tier, (short) item3.itemId, (short) item.itemId,
                    DataLoader.localPlayer.id);
                flushMode = 3;
            } else if (listWidget.type == 170) {
                // This restriction check returns before removeItem, so on this path the dialog
                // stays open.
                if (GameUtils.isOperational()) {
                    this.showHelp();
                    return;
                }
                final Item2 item4 = (Item2) cursorData;
                action = Command2.newTradeOp((byte) 16, (byte) 0,
                    (byte) item4.tier, DataLoader.localPlayer.id, item4.itemId);
                flushMode = 4;
            }
            // The dialog is closed for every type. An unknown type leaves action null and returns
            // just after this.
            removeItem(listWidget);
            if (listWidget.type == 170) {
                final Screen currentScreen = this.peekScreen();
                // After a type-170 action, a panel of type 71 on screen is reset.
                if (currentScreen != null && currentScreen.type == 71) {
                    this.clearScreens();
                }
            }
            if (action == null) {
                return;
            }
            // The selected slot is cleared before the action is queued. flushActions is called
            // with false here, unlike the true used by the remove and sell handlers.
            selectedSlot = -1;
            Command2.alertList.addElement(action);
            DataLoader.sendUpdateSimple(false, flushMode);
            startWaiting(false);
        }
    }

    /**
     * Each list type gets its own fixed set of options. Strings.get(982) is added only for a
     * non-null player with rank above 0.
     */
    private void handleSlotMenu(final ListView view, final int n) {
        if (n == 1) {
            view.onShow();
            removeItem(view);
            return;
        }
        if (n == 0) {
            final Unit player = (Unit) view
                .getSelectedItem();
            final Vector vector = new Vector();
            switch (view.type) {
                case 80: {
                    vector.addElement(GameUtils.text(64));
                    vector.addElement(GameUtils.text(146));
                    vector.addElement(GameUtils.text(147));
                    if (player != null && player.rank > 0) {
                        vector.addElement(GameUtils.text(982));
                    }
                    vector.addElement(GameUtils.text(933));
                    vector.addElement(GameUtils.text(109));
                    break;
                }
                case 163: {
                    vector.addElement(GameUtils.text(64));
                    vector.addElement(GameUtils.text(70));
                    vector.addElement(GameUtils.text(146));
                    vector.addElement(GameUtils.text(147));
                    if (player != null && player.rank > 0) {
                        vector.addElement(GameUtils.text(982));
                    }
                    break;
                }
                case 82: {
                    vector.addElement(GameUtils.text(110));
                    break;
                }
                case 214: {
                    vector.addElement("邀请");
                    break;
                }
                case 83: {
                    vector.addElement(GameUtils.text(146));
                    vector.addElement(GameUtils.text(147));
                    if (player != null && player.rank > 0) {
                        vector.addElement(GameUtils.text(982));
                    }
                    vector.addElement(GameUtils.text(933));
                    vector.addElement(GameUtils.text(64));
                    vector.addElement(GameUtils.text(70));
                    vector.addElement(GameUtils.text(100));
                    break;
                }
                case 84: {
                    vector.addElement(GameUtils.text(111));
                    break;
                }
            }
            // Previous-page and next-page options are added after the type-specific ones. Next
            // page appears when the list holds 20 or more items, the page size that listCommand
            // requests.
            if (pageIndex2 > 0) {
                vector.addElement(GameUtils.text(98));
            }
            int length = 0;
            final Object[] items = view.items;
            if (items != null) {
                length = items.length;
            }
            if (length >= 20) {
                vector.addElement(GameUtils.text(97));
            }
            final String[] options = new String[vector.size()];
            vector.copyInto(options);
            final ListWidget menu = new ListWidget(options);
            menu.type = 81;
            menu.setUserData(player);
            menu.setOffset((byte) 0, (byte) 1);
            menu.setListener(this);
            pushScreen(menu);
        }
    }

    /**
     * Going back resets pageIndex2 to page 0, so the list reopens at its start.
     */
    private void showMainMenu(final ListView view, final int action) {
        if (action == 1) {
            view.onShow();
            removeItem(view);
            pageIndex2 = 0;
        } else if (action == 0) {
            final Object selected = view.getSelectedItem();
            final Vector vector = new Vector();
            // Here the previous-page option comes first, before GameState.menuOptions, which are
            // copied in their own order.
            if (pageIndex2 > 0) {
                vector.addElement(GameUtils.text(98));
            }
            for (int length = menuOptions.length, i = 0; i < length; ++i) {
                vector.addElement(menuOptions[i]);
            }
            int length2 = 0;
            final Object[] items = view.items;
            if (items != null) {
                length2 = items.length;
            }
            if (length2 >= 20) {
                vector.addElement(GameUtils.text(97));
            }
            final String[] options = new String[vector.size()];
            vector.copyInto(options);
            final ListWidget menu = new ListWidget(options);
            menu.type = 31;
            menu.setUserData(selected);
            menu.setOffset((byte) 0, (byte) 1);
            menu.setListener(this);
            pushScreen(menu);
        }
    }
}
