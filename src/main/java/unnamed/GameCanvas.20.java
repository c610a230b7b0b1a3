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

    private void showTradeMenu(final ListView view, final int action) {
        if (action == 1) {
            view.onShow();
            removeItem(view);
        } else if (action == 0) {
            final PetStats mail1 = (PetStats) view.getSelectedItem();
            final Vector vector = new Vector();
            vector.addElement(Strings.get(42));
            this.cursorRow2 = 0;
            this.batchDone = 0;
            this.batchActive = false;
            // count the trade-house mails, which enable the batch options
            for (int i = 0; i < GameState.mails.size(); ++i) {
                if (((PetStats) GameState.mails
                        .elementAt(i)).type.equals("market_sell")) {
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
                vector.addElement(Strings.get(103));
            }
            // The previous-page option appears only when frameCounter2 is past page 0.
            if (frameCounter2 > 0) {
                vector.addElement(Strings.get(98));
            }
            int length = 0;
            final Object[] items = view.items;
            if (items != null) {
                length = items.length;
            }
            // The next-page option appears only when the list holds exactly 10 items, a full page
            // here. A list with more or fewer than 10 gets no next-page option.
            if (length == 10) {
                vector.addElement(Strings.get(97));
            }
            final String[] options = new String[vector.size()];
            vector.copyInto(options);
            final ListWidget menu = new ListWidget(options);
            menu.type = 111;
            menu.setUserData(mail1);
            menu.setOffset((byte) 0, (byte) 1);
            menu.setListener(this);
            showPopupMenu(menu);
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
                if (Strings.get(42).equals(selection)) {
                    this.openMail(mail);
                } else if ("批量接收".equals(selection)) {
                    if (GameState.mails == null) {
                        return;
                    }
                    if (Strings.isRestricted()) {
                        this.showHelp();
                        return;
                    }
                    // One receive request (mail command 2) is sent for each trade-house mail, and
                    // startLoading runs again for each one. Other mail types are skipped.
                    for (int i = 0; i < GameState.mails.size(); ++i) {
                        final PetStats mail2 = (PetStats) GameState.mails
                            .elementAt(i);
                        if (mail2.type.equals("market_sell")) {
                            this.batchActive = true;
                            final String request = GameState.mailCommand((byte) 2,
                                mail2.id);
                            startLoading(false);
                            GameState.send(request);
                        }
                    }
                } else if ("批量接收并删除".equals(selection)) {
                    if (GameState.mails == null) {
                        return;
                    }
                    // The confirmation dialog (type 226) carries the original popup as user data,
                    // so the handler for the answer can find its way back to it.
                    final ListWidget list = this.createDialog((short) 226,
                        new String[] { "是否确定批量接收并删除邮件(仅为交易所的邮件)" },
                        Strings.confirmButtons, false, null, false);
                    list.applyAltColors();
                    list.setUserData((Object) listWidget);
                } else if (Strings.get(103).equals(selection)) {
                    if (Strings.isRestricted()) {
                        this.showHelp();
                        return;
                    }
                    final String request2 = GameState.mailCommand((byte) 4,
                        mail.id);
                    startLoading(false);
                    GameState.send(request2);
                } else if (Strings.get(97).equals(selection)) {
                    // Pre-increment: the request asks for the next page and also records it. From
                    // page 0 the request is for page 1, and frameCounter2 becomes 1.
                    final String request = GameState.pageCommand(++frameCounter2,
                        mode, -1);
                    startLoading(false);
                    GameState.send(request);
                } else if (Strings.get(98).equals(selection)) {
                    // frameCounter2 must never go below 0. The guard stops the pre-decrement from
                    // asking for page -1.
                    if (frameCounter2 <= 0) {
                        return;
                    }
                    // Pre-decrement: the request asks for the previous page and also records it.
                    // From page 2 the request is for page 1.
                    final String request2 = GameState.pageCommand(--frameCounter2,
                        mode, -1);
                    startLoading(false);
                    GameState.send(request2);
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
            if (s.equals(GameState.player.name)) {
                this.showMessage(Strings.get(327),
                    Strings.get(1022), true);
            } else if (Strings.get(26).equals(s.trim())) {
                this.showMessage(Strings.get(327),
                    Strings.get(1023), true);
            } else {
                // The restriction check runs only after the input has passed validation, so
                // invalid input gets its own message first.
                if (Strings.isRestricted()) {
                    this.showHelp();
                    return;
                }
                appendLogLine(new StringBuffer()
                    .append(Strings.get(357)).append(" ")
                    .append(s).toString());
                this.showMessage(Strings.get(327),
                    new StringBuffer().append(Strings.get(514)).append(s)
                        .append(Strings.get(99)).toString(),
                    true);
            }
        } else {
            this.showMessage(Strings.get(327),
                Strings.get(1021), true);
        }
    }

    /**
     * This follows the same rules as handleChatInput. It uses its own messages (1024, 1025), log
     * prefix (358) and suffix (100).
     */
    private void handleWhisperInput(final String s) {
        if (s != null && !"".equals(s)) {
            if (s.equals(GameState.player.name)) {
                this.showMessage(Strings.get(327),
                    Strings.get(1024), true);
            } else if (Strings.get(26).equals(s.trim())) {
                this.showMessage(Strings.get(327),
                    Strings.get(1025), true);
            } else {
                if (Strings.isRestricted()) {
                    this.showHelp();
                    return;
                }
                appendLogLine(new StringBuffer()
                    .append(Strings.get(358)).append(" ")
                    .append(s).toString());
                this.showMessage(Strings.get(327),
                    new StringBuffer().append(Strings.get(514)).append(s)
                        .append(Strings.get(100)).toString(),
                    true);
            }
        } else {
            this.showMessage(Strings.get(327),
                Strings.get(1021), true);
        }
    }

    /**
     * Only the option matching Strings.get(54) starts the batch. Any other choice, or n other than
     * 0, just closes the dialog.
     */
    private void handleSellAllConfirm(final ListWidget listWidget, final int n) {
        if (n == 0) {
            final String selection = listWidget.getSelection();
            if (Strings.get(54).equals(selection)) {
                if (GameState.mails == null) {
                    return;
                }
                if (Strings.isRestricted()) {
                    this.showHelp();
                    return;
                }
                for (int i = 0; i < GameState.mails.size(); ++i) {
                    final PetStats mail = (PetStats) GameState.mails
                        .elementAt(i);
                    if (mail.type.equals("market_sell")) {
                        // Unlike the plain batch receive, this path also sets
                        // GameState.batchReceiving. That flag is set before the first request goes
                        // out.
                        GameState.batchReceiving = true;
                        this.batchActive = true;
                        final String request = GameState.mailCommand((byte) 2,
                            mail.id);
                        startLoading(false);
                        GameState.send(request);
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
            if (Strings.get(155).equals(selection)) {
                removeItem(mailDetailView);
                this.showMailbox();
            } else if (Strings.get(105).equals(selection)) {
                if (Strings.isRestricted()) {
                    this.showHelp();
                    return;
                }
                final String request = GameState.mailCommand((byte) 2,
                    mail.id);
                startLoading(false);
                GameState.send(request);
            } else if (new StringBuffer().append(Strings.get(105)).append("并")
                .append(Strings.get(103)).toString()
                .equals(selection)) {
                // Dialog 204 carries the detail view as user data, so the handler for the answer
                // knows which mail is meant.
                final ListWidget dialog = this.createDialog(
                    (short) 204,
                    new String[] { "是否确定接收并删除该邮件" },
                    Strings.confirmButtons, false, null, false);
                dialog.applyAltColors();
                dialog.setUserData((Object) mailDetailView);
            } else if (Strings.get(106).equals(selection)) {
                final String request2 = GameState.mailCommand((byte) 3,
                    mail.id);
                startLoading(false);
                GameState.send(request2);
            } else if (Strings.get(154).equals(selection)) {
                final Item2 item = mailDetailView.mail.item;
                if (item == null) {
                    this.showMessage(Strings.get(327),
                        Strings.get(318),
                        true);
                    return;
                }
                this.showMessage(Strings.get(327), item.getDescription(),
                    true);
            } else if ("宠物资料".equals(selection)
                || "宠物技能".equals(selection)) {
                final Item2 item2 = mailDetailView.mail.item;
                if (item2 == null) {
                    this.showMessage(Strings.get(327),
                        Strings.get(1026), true);
                    return;
                }
                // Items without details are ignored silently, unlike a missing item, which shows a
                // message.
                if (!item2.hasDetails()) {
                    return;
                }
                applyPetOption(-1, item2.getInfo(),
                    selection);
                // The status suffix is set only after applyPetOption has run.
                GameState.statusSuffix = " --";
            }
            if (Strings.get(99).equals(selection)) {
                this.handleChatInput(mail.senderName);
            } else if (Strings.get(100).equals(selection)) {
                this.handleWhisperInput(mail.senderName);
            } else if (Strings.get(101).equals(selection)) {
                // A reply is addressed to the sender and starts with no content.
                final MailComposePanel pane = new MailComposePanel(
                    GameState.player.id,
                    GameState.player.name, mail.senderId,
                    mail.senderName, null, GameRenderer.screenWidth,
                    GameRenderer.screenHeight);
                pane.setOffset((byte) 5, (byte) 1);
                pane.setListener(this);
                this.openScreen(pane);
            } else if (Strings.get(102).equals(selection)) {
                // A forward has no recipient (-1, null) and copies the mail's content.
                final MailComposePanel pane2 = new MailComposePanel(
                    GameState.player.id,
                    GameState.player.name, -1, null,
                    mail.content, GameRenderer.screenWidth,
                    GameRenderer.screenHeight);
                pane2.setOffset((byte) 5, (byte) 1);
                pane2.setListener(this);
                this.openScreen(pane2);
            } else if (Strings.get(1230).equals(selection)) {
                // A null key aborts before input begins. pendingState2 and chatIndex are set only
                // after beginInput has been called.
                lastMessage2 = mail.getMessageKey();
                if (lastMessage2 == null) {
                    return;
                }
                GameState.beginInput();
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
                this.showMessage(Strings.get(327),
                    Strings.get(1031), true);
                return;
            }
            if (mail.content == null
                || "".equals(mail.content)) {
                this.showMessage(Strings.get(327),
                    Strings.get(1032), true);
                return;
            }
            // Quantity must be 1 to 99 only when an attachment is chosen (attachmentIndex >= 0).
            // The quantity field allows at most 2 characters, which matches the upper bound.
            if (mail.attachmentIndex >= 0
                && (mail.quantity < 1 || mail.quantity > 99)) {
                this.showMessage(Strings.get(327),
                    Strings.get(1033), true);
                return;
            }
            // Every amount, including price, deposit and fee, must be zero or more. A negative
            // value blocks the send.
            if (mail.goldAmount < 0 || mail.gemAmount < 0
                || mail.pointAmount < 0 || mail.priceAmount < 0 || mail.depositAmount < 0
                || mail.feeAmount < 0) {
                this.showMessage(Strings.get(327),
                    Strings.get(1034), true);
                return;
            }
            // Gold and gems over the player's balance open prompt 102 rather than a plain message.
            // The two prompts differ only in the first element of the int array, 0 for gold and 1
            // for gems.
            if (mail.goldAmount > GameState.player.gold) {
                this.showPrompt((short) 102,
                    new StringBuffer().append(Strings.get(1035))
                        .append(Strings.get(756)).toString(),
                    Strings.noticeButtons, false, new int[] { 0, 0 });
                return;
            }
            if (mail.gemAmount > GameState.player.gems) {
                this.showPrompt((short) 102,
                    new StringBuffer().append(Strings.get(1036))
                        .append(Strings.get(756)).toString(),
                    Strings.noticeButtons, false, new int[] { 1, 0 });
                return;
            }
            if (mail.pointAmount > GameState.player.points) {
                this.showMessage(Strings.get(327),
                    Strings.get(1037), true);
                return;
            }
            // With an element bonus, the mail also needs a positive gold, gem or point amount, or
            // must be strong. If none of these holds, it is refused.
            if (mail.hasElementBonus()
                && mail.goldAmount <= 0 && mail.gemAmount <= 0 && mail.pointAmount <= 0
                && !mail.isStrong()) {
                this.showMessage(Strings.get(327),
                    Strings.get(1002), true);
                return;
            }
            final String request = GameState.composeCommand(mail);
            startLoading(false);
            GameState.send(request);
        } else if (n == 0) {
            switch (focus) {
                case 2: {
                    if (Strings.isRestricted()) {
                        this.showHelp();
                        return;
                    }
                    this.showItemSelection((byte) 115);
                    break;
                }
                case 10: {
                    if (pane.isServiceMode()) {
                        this.resetPanel();
                        this.buildForm((short) 107, true,
                            null);
                        break;
                    }
                    this.showTextForm(Strings.get(512),
                        Strings.get(1038), mail.content, 100, 0);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                // pageIndex2 is reset so the list opens at page 0, with 20 entries per page. The
                // page number is cast to byte.
                case 0: {
                    busy4 = true;
                    pageIndex2 = 0;
                    final String request = GameState.listCommand((byte) 1,
                        (byte) 0, (byte) pageIndex2, (byte) 20, 0);
                    // Here the request is sent before startLoading is called. Elsewhere in this
                    // class the order is the other way round.
                    GameState.send(request);
                    startLoading(false);
                    break;
                }
                case 9: {
                    final int limit = GameState.player.getStat((byte) 15);
                    this.showTextForm(Strings.get(512),
                        new StringBuffer().append(Strings.get(1174))
                            .append(limit).append(")").toString(),
                        new StringBuffer().append("").append(mail.goldAmount)
                            .toString(),
                        20, 2);
                    this.showDisplay((Displayable) this.form);
                    if (Strings.isRestricted()) {
                        this.showHelp();
                        return;
                    }
                    break;
                }
                case 8: {
                    if (Strings.isRestricted()) {
                        this.showHelp();
                        return;
                    }
                    final int limit2 = GameState.player.getStat((byte) 16);
                    this.showTextForm(Strings.get(512),
                        new StringBuffer().append(Strings.get(1175))
                            .append(limit2).append(")").toString(),
                        new StringBuffer().append("").append(mail.gemAmount)
                            .toString(),
                        20, 2);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 6: {
                    this.showTextForm(Strings.get(512),
                        Strings.get(1176), new StringBuffer().append("")
                            .append(mail.priceAmount).toString(),
                        20, 2);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 5: {
                    this.showTextForm(Strings.get(512),
                        Strings.get(1177), new StringBuffer().append("")
                            .append(mail.depositAmount).toString(),
                        20, 2);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 1: {
                    this.showTextForm(Strings.get(512),
                        Strings.get(258), mail.title, 20, 0);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 4: {
                    this.showMessage(Strings.get(327),
                        Strings.get(1173), true);
                    break;
                }
                case 3: {
                    this.showTextForm(Strings.get(512),
                        Strings.get(337), new StringBuffer().append("")
                            .append(mail.quantity).toString(),
                        2, 2);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 7: {
                    this.showMessage(Strings.get(327),
                        Strings.get(1172), true);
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
                this.showMessage(Strings.get(327),
                    Strings.get(1031), true);
                return;
            }
            if (extra.content == null
                || "".equals(extra.content)) {
                this.showMessage(Strings.get(327),
                    Strings.get(1032), true);
                return;
            }
            if (extra.attachmentIndex >= 0
                && (extra.quantity < 1 || extra.quantity > 99)) {
                this.showMessage(Strings.get(327),
                    Strings.get(1033), true);
                return;
            }
            if (extra.goldAmount < 0 || extra.gemAmount < 0
                || extra.pointAmount < 0 || extra.priceAmount < 0 || extra.depositAmount < 0
                || extra.feeAmount < 0) {
                this.showMessage(Strings.get(327),
                    Strings.get(1034), true);
                return;
            }
            if (extra.goldAmount > GameState.player.gold) {
                this.showPrompt((short) 102,
                    new StringBuffer().append(Strings.get(1035))
                        .append(Strings.get(756)).toString(),
                    Strings.noticeButtons, false, new int[] { 0, 0 });
                return;
            }
            if (extra.gemAmount > GameState.player.gems) {
                this.showPrompt((short) 102,
                    new StringBuffer().append(Strings.get(1036))
                        .append(Strings.get(756)).toString(),
                    Strings.noticeButtons, false, new int[] { 1, 0 });
                return;
            }
            if (extra.pointAmount > GameState.player.points) {
                this.showMessage(Strings.get(327),
                    Strings.get(1037), true);
                return;
            }
            if (extra.hasElementBonus()
                && extra.goldAmount <= 0 && extra.gemAmount <= 0 && extra.pointAmount <= 0
                && !extra.isStrong()) {
                this.showMessage(Strings.get(327),
                    Strings.get(1002), true);
                return;
            }
            final String request = GameState.composeCommand(extra);
            startLoading(false);
            GameState.send(request);
        } else if (n == 0) {
            switch (selectedIndex) {
                case 10: {
                    this.showTextForm(Strings.get(512),
                        Strings.get(1176), new StringBuffer().append("")
                            .append(extra.priceAmount).toString(),
                        20, 2);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 8: {
                    this.showMessage(Strings.get(327),
                        Strings.get(1173), true);
                    break;
                }
                case 9: {
                    this.showTextForm(Strings.get(512),
                        Strings.get(1177), new StringBuffer().append("")
                            .append(extra.depositAmount).toString(),
                        20, 2);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 7: {
                    final int limit = GameState.player.getStat((byte) 15);
                    this.showTextForm(Strings.get(512),
                        new StringBuffer().append(Strings.get(1174))
                            .append(limit).append(")").toString(),
                        new StringBuffer().append("").append(extra.goldAmount)
                            .toString(),
                        20, 2);
                    this.showDisplay((Displayable) this.form);
                    if (Strings.isRestricted()) {
                        this.showHelp();
                        return;
                    }
                    break;
                }
                case 6: {
                    if (Strings.isRestricted()) {
                        this.showHelp();
                        return;
                    }
                    final int limit2 = GameState.player.getStat((byte) 16);
                    this.showTextForm(Strings.get(512),
                        new StringBuffer().append(Strings.get(1175))
                            .append(limit2).append(")").toString(),
                        new StringBuffer().append("").append(extra.gemAmount)
                            .toString(),
                        20, 2);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 0: {
                    busy4 = true;
                    pageIndex2 = 0;
                    final String request = GameState.listCommand((byte) 1,
                        (byte) 0, (byte) pageIndex2, (byte) 20, 0);
                    GameState.send(request);
                    startLoading(false);
                    break;
                }
                case 3: {
                    if (Strings.isRestricted()) {
                        this.showHelp();
                        return;
                    }
                    this.showItemSelection((byte) 115);
                    break;
                }
                case 4: {
                    this.showTextForm(Strings.get(512),
                        Strings.get(337), new StringBuffer().append("")
                            .append(extra.quantity).toString(),
                        2, 2);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 1: {
                    this.showTextForm(Strings.get(512),
                        Strings.get(258), extra.title, 20, 0);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 2: {
                    this.showTextForm(Strings.get(512),
                        Strings.get(1038), extra.content, 100, 0);
                    this.showDisplay((Displayable) this.form);
                    break;
                }
                case 5: {
                    this.showMessage(Strings.get(327),
                        Strings.get(1172), true);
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
            if (!Strings.get(54).equals(selection)) {
                return;
            }
            // The action is prepared before it is queued. flushActions(true, 4) then sends
            // everything pending, this action included.
            final ActionQueue action = ActionQueue.create(
                (byte) 7, (byte) 0, (byte) -1,
                GameState.player.id, -1);
            action.prepare();
            ActionQueue.pending.addElement(action);
            GameState.flushActions(true, (byte) 4);
        }
    }

    private void handleSellConfirm(final ListWidget listWidget, final int n) {
        if (n == 0) {
            final String selection = listWidget.getSelection();
            removeItem(listWidget);
            if (!Strings.get(54).equals(selection)) {
                return;
            }
            final Object userData = listWidget.getUserData();
            if (userData != null && !(userData instanceof Item2)) {
                return;
            }
            final Item2 item = (Item2) userData;
            final ActionQueue action = ActionQueue.create((byte) 8,
                (byte) 0, (byte) item.slot, GameState.player.id,
                item.itemId);
            action.prepare();
            ActionQueue.pending.addElement(action);
            GameState.flushActions(true, (byte) 4);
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
            final Object cursorData = listWidget.getCursorData();
            if (cursorData != null && !(cursorData instanceof Item2)) {
                return;
            }
            ActionQueue action = null;
            byte flushMode = 0;
            if (listWidget.type == 136) {
                final Item2 item2 = (Item2) cursorData;
                action = ActionQueue.createMove((byte) 0,
                    (byte) item.slot, (byte) item2.slot, item2.slotKey, item2.stackKey,
                    GameState.player.id);
                flushMode = 4;
            } else if (listWidget.type == 137) {
                final Item2 item3 = (Item2) cursorData;
                action = ActionQueue.createMove((byte) 5,
                    (byte) item3.slot, (byte) item.slot, (short) item3.itemId, (short) item.itemId,
                    GameState.player.id);
                flushMode = 3;
            } else if (listWidget.type == 170) {
                // This restriction check returns before removeItem, so on this path the dialog
                // stays open.
                if (Strings.isRestricted()) {
                    this.showHelp();
                    return;
                }
                final Item2 item4 = (Item2) cursorData;
                action = ActionQueue.create((byte) 16, (byte) 0,
                    (byte) item4.slot, GameState.player.id, item4.itemId);
                flushMode = 4;
            }
            // The dialog is closed for every type. An unknown type leaves action null and returns
            // just after this.
            removeItem(listWidget);
            if (listWidget.type == 170) {
                final Screen currentScreen = this.getCurrentScreen();
                // After a type-170 action, a panel of type 71 on screen is reset.
                if (currentScreen != null && currentScreen.type == 71) {
                    this.resetPanel();
                }
            }
            if (action == null) {
                return;
            }
            // The selected slot is cleared before the action is queued. flushActions is called
            // with false here, unlike the true used by the remove and sell handlers.
            GameState.selectedSlot = -1;
            ActionQueue.pending.addElement(action);
            GameState.flushActions(false, flushMode);
            startLoading(false);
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
            final Player3 player = (Player3) view
                .getSelectedItem();
            final Vector vector = new Vector();
            switch (view.type) {
                case 80: {
                    vector.addElement(Strings.get(64));
                    vector.addElement(Strings.get(146));
                    vector.addElement(Strings.get(147));
                    if (player != null && player.rank > 0) {
                        vector.addElement(Strings.get(982));
                    }
                    vector.addElement(Strings.get(933));
                    vector.addElement(Strings.get(109));
                    break;
                }
                case 163: {
                    vector.addElement(Strings.get(64));
                    vector.addElement(Strings.get(70));
                    vector.addElement(Strings.get(146));
                    vector.addElement(Strings.get(147));
                    if (player != null && player.rank > 0) {
                        vector.addElement(Strings.get(982));
                    }
                    break;
                }
                case 82: {
                    vector.addElement(Strings.get(110));
                    break;
                }
                case 214: {
                    vector.addElement("邀请");
                    break;
                }
                case 83: {
                    vector.addElement(Strings.get(146));
                    vector.addElement(Strings.get(147));
                    if (player != null && player.rank > 0) {
                        vector.addElement(Strings.get(982));
                    }
                    vector.addElement(Strings.get(933));
                    vector.addElement(Strings.get(64));
                    vector.addElement(Strings.get(70));
                    vector.addElement(Strings.get(100));
                    break;
                }
                case 84: {
                    vector.addElement(Strings.get(111));
                    break;
                }
            }
            // Previous-page and next-page options are added after the type-specific ones. Next
            // page appears when the list holds 20 or more items, the page size that listCommand
            // requests.
            if (pageIndex2 > 0) {
                vector.addElement(Strings.get(98));
            }
            int length = 0;
            final Object[] items = view.items;
            if (items != null) {
                length = items.length;
            }
            if (length >= 20) {
                vector.addElement(Strings.get(97));
            }
            final String[] options = new String[vector.size()];
            vector.copyInto(options);
            final ListWidget menu = new ListWidget(options);
            menu.type = 81;
            menu.setUserData(player);
            menu.setOffset((byte) 0, (byte) 1);
            menu.setListener(this);
            showPopupMenu(menu);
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
                vector.addElement(Strings.get(98));
            }
            for (int length = GameState.menuOptions.length, i = 0; i < length; ++i) {
                vector.addElement(GameState.menuOptions[i]);
            }
            int length2 = 0;
            final Object[] items = view.items;
            if (items != null) {
                length2 = items.length;
            }
            if (length2 >= 20) {
                vector.addElement(Strings.get(97));
            }
            final String[] options = new String[vector.size()];
            vector.copyInto(options);
            final ListWidget menu = new ListWidget(options);
            menu.type = 31;
            menu.setUserData(selected);
            menu.setOffset((byte) 0, (byte) 1);
            menu.setListener(this);
            showPopupMenu(menu);
        }
    }
}
