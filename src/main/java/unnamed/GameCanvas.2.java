package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

/**
 * Screens here are driven by numbered phases: 1 sets up, 2 handles input, 3 cleans up and 4
 * paints. Handlers return 0 when input was handled without leaving the screen. State is mostly
 * static, so it is shared and outlives any single screen.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {

    private boolean resetAreas = false;

    public static String serverUrl = "http://203.0.113.10:9090/m/h?";
    private static Command cmdLeft = null;
    private static Command cmdRight = null;
    private static byte pendingKey = -1;
    private static Command cmdOk;
    private static Command cmdCancel2;
    private static int screenState = 0;
    public static int selectedIndex = 0;
    public static int pageIndex = 0;
    private static String pendingLabel = "";
    private Form form = null;
    public static long lastTick = 0;
    private static long lastFetchTime = 0;
    private static long waitDeadline = 0;
    private static boolean busy = false;
    private static boolean busy2 = false;
    public static long startTime = 0;
    private static int[] excepCodes;
    private static byte menuState3;
    private static String[] menuItems = null;
    private Unit2 activeTab;
    private Unit2[] buttons;
    private Sprite2 board;
    private static byte pendingState = 0;
    private static boolean waitingForAccount = false;
    private static int activeIndex = 0;
    private Unit2 cursor;
    public static String statusText2 = "";
    public static int[] buffer = null;
    public static String pendingText = null;
    private static boolean closing = false;
    private static Graphics screenGraphics;
    private static int frameCounter = 0;
    public static int frameCounter2 = 0;
    public static int pageIndex2 = 0;
    public static int itemPage = 0;
    private static int touchX = -1;
    private static int touchY = -1;
    public static boolean touchActive = false;
    private static int touchZoneState = -1;
    public static HitArea bgImage = null;
    private static byte pendingState2 = 0;
    public static String bannerText = "";
    public static Vector messageList = new Vector();
    private boolean leftSoftToggled;
    public static short playerLevel;
    public static Vector messageQueue;
    private static Hashtable imageCache;

    /**
     * Handles keys in the title menu.
     */
    private int handleKeyEvent(int key) {
        // menuState2[0] is the cursor and menuState2[2] the item count. Up and down clamp at the
        // ends and never wrap. With a count of 0, down leaves the cursor at -1, which the range
        // check on confirm then rejects.
        switch (key) {
            case KEY_NUM2: // up
                excepCodes[0]--;
                if (excepCodes[0] < 0) {
                    excepCodes[0] = 0;
                }
                resetAreas = true;
                break;
            case KEY_NUM5:
            // 65536 is handled like KEY_NUM5, here and in handleTabKey.
            case 65536:
                // The byte cast wraps indexes above 127 to negatives, for example 130 becomes
                // -126. The range check below then treats them as no selection.
                menuState3 = (byte) excepCodes[0];
                // Items are matched by display text, not by position, so reordering menuItems is
                // harmless. Text that matches no entry falls through and returns 0.
                if (menuItems != null && menuState3 >= 0 && menuState3 < menuItems.length) {
                    String selectedItem = menuItems[menuState3];
                    if (selectedItem.equals(GameUtils.text(1201))) {
                        return checkLogin(6);
                    }
                    if (selectedItem.equals(GameUtils.text(15))) {
                        return checkLogin(31);
                    }
                    if (selectedItem.equals(GameUtils.text(511))) {
                        return checkLogin(34);
                    }
                    if (selectedItem.equals(GameUtils.text(1004))) {
                        // Returning 99 carries the chosen action in pendingState2, so this must be
                        // set before returning.
                        pendingState2 = 2;
                        return 99;
                    }
                    if (selectedItem.equals(GameUtils.text(1005))) {
                        pendingState2 = 1;
                        return 99;
                    }
                    // Matched against a literal rather than a Strings entry, so the menu label
                    // must equal this text exactly.
                    if (selectedItem.equals("触摸设定")) {
                        showControlSettings(0, GameUtils.touchKeypadMode, GameUtils.numpadMode);
                        createMessage(GameUtils.text(327), "触摸屏操作说明：\n(可以在标题画面选择/cff00/i'触摸设定'/c设置)\n/c/i1)方式1/c\n全触摸方式,触摸屏幕相应位置操作\n1、[常规]点击菜单项，光标移动到目标位置，再点击该菜单项进入操作。\n2、[常规]有滑条栏目的时候，按住屏幕上下移动则滑条随之移动。\n3、[游戏中]轻点地图上任意位置，角色将会自动寻路到该位置。\n4、[游戏中]长按地图上任意位置，将会弹出目标点周围的玩家名字。\n/c/i2)方式2/c\n屏幕会被划分为\n左软键 OK 右软键\n1 2 3\n4 5 6\n7 8 9\n* 0  #\n15个部分，触摸屏幕相应位置即可操作，\n3)开启/c/i导航键盘/c,屏幕下方会有个固定小键盘，触摸相应的键即可操作\n", false, true);
                        return 0;
                    }
                    if (selectedItem.equals(GameUtils.text(1006))) {
                        String msgText = StringTables.readStringAt("/t1", 4);
                        msgText = "如果您在游戏中碰到系统频繁出现/c/i是否需要网络连接/c的问题，请打开您的手机上的：“/c/i程序管理-选择帝国OL/c，按左软键弹出菜单，选择“打开”，然后把网络和连接功能两个选项设置为:/c/i第一次询问/c”即可解决。\n\n" + msgText;
                        Screen msgScreen2;
                        (msgScreen2 = MessageBox.createWithType(2, selectedItem, "触摸屏操作说明：\n(可以在标题画面选择/cff00/i'触摸设定'/c设置)\n/c/i1)方式1/c\n全触摸方式,触摸屏幕相应位置操作\n1、[常规]点击菜单项，光标移动到目标位置，再点击该菜单项进入操作。\n2、[常规]有滑条栏目的时候，按住屏幕上下移动则滑条随之移动。\n3、[游戏中]轻点地图上任意位置，角色将会自动寻路到该位置。\n4、[游戏中]长按地图上任意位置，将会弹出目标点周围的玩家名字。\n/c/i2)方式2/c\n屏幕会被划分为\n左软键 OK 右软键\n1 2 3\n4 5 6\n7 8 9\n* 0  #\n15个部分，触摸屏幕相应位置即可操作，\n3)开启/c/i导航键盘/c,屏幕下方会有个固定小键盘，触摸相应的键即可操作\n\n\n" + msgText)).setVisible(false);
                        msgScreen2.type = 15;
                        msgScreen2.setListener(this);
                        msgScreen2.setOffset((byte) 0, (byte) 1);
                        pushScreen(msgScreen2);
                        return 0;
                    }
                    if (selectedItem.equals(GameUtils.text(1008))) {
                        pushScreen(MessageBox.createSimple(null, GameUtils.text(535), -1));
                        pendingState2 = 1;
                        pendingState2 = 6;
                        return 99;
                    }
                    if (selectedItem.equals(GameUtils.text(22))) {
                        showSkillMenu(0);
                        return 0;
                    }
                }
                break;
            case KEY_NUM8: // down
                excepCodes[0]++;
                if (excepCodes[0] >= excepCodes[2]) {
                    excepCodes[0] = excepCodes[2] - 1;
                }
                resetAreas = true;
                break;
        }
        return 0;
    }

    /**
     * Moves the focus to the avatar at activeIndex.
     */
    private final void refreshTabs() {
        // Every avatar is unfocused first so that only the one at activeIndex ends up focused.
        // activeIndex must lie within buttons.length; handleTabKey wraps it.
        if (buttons == null) {
            return;
        }
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) {
                buttons[i].applyMode((byte) 0);
            }
        }
        activeTab = buttons[activeIndex];
        if (activeTab != null) {
            activeTab.applyMode((byte) 1);
        }
    }

    /**
     * Avatar selection screen: 1 sets it up, 2 handles input, 3 cleans up, 4 paints.
     */
    private final int runPhase(int phase, int key) {
        switch (phase) {
            case 1: {
                Command leftCommand = cmdOk;
                Command rightCommand = cmdCancel2;
                Command cmdOk2 = leftCommand;
                Command cmdBack = rightCommand;
                setCommands(cmdOk2, cmdBack, true);
                // The cursor resets on every visit. The board and the avatars are created once and
                // kept, because phase 3 only clears imageCache.
                activeIndex = 0;
                initRowValues();
                if (board == null) {
                    board = Sprite2.loadAnim(1, false);
                    board.selectByKey(0);
                }
                if (buttons == null) {
                    buttons = new Unit2[2];
                    for (int i = 0; i < buttons.length; i++) {
                        int[] selection = initSelection();
                        Unit2 player3;
                        (player3 = new Unit2()).sizeCode = (byte) selection[0];
                        player3.marker = 0;
                        // The first avatar gets side 0 and the second side 1.
                        if (i == 1) {
                            player3.marker = 1;
                        }
                        player3.setLayer((byte) selection[2]);
                        player3.level = (byte) selection[3];
                        player3.frame = player3.buildFrameAt(player3.marker, player3.sizeCode, player3.getLayer(), false);
                        buttons[i] = player3;
                    }
                }
                refreshTabs();
                break;
            }
            case 2:
                // A pending tap takes precedence over the key. touchX and touchY of -1 mean no
                // tap.
                if (touchX >= 0 && touchY >= 0 && touchActive) {
                    Object touchAreaHit;
                    int touchResult;
                    int keyResult;
                    // findArea returns the Integer index registered by putArea during painting. A
                    // miss or a negative value does nothing.
                    if ((touchAreaHit = findArea(touchX, touchY)) != null && (touchResult = ((Integer) touchAreaHit).intValue()) >= 0) {
                        // a tap on the focused avatar confirms it
                        if (touchResult == activeIndex) {
                            keyResult = handleTabKey(KEY_NUM5);
                        } else {
                            activeIndex = touchResult;
                            refreshTabs();
                            keyResult = 0;
                        }
                    } else {
                        keyResult = 0;
                    }
                    // Cleared after use so the same tap is not handled again on the next frame.
                    resetTouch();
                    return keyResult;
                }
                return handleTabKey(key);
            case 3:
                imageCache.clear();
                break;

            case 4: {
                screenGraphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                GameRenderer.clearScreenWithColor(screenGraphics, 6310728);
                screenGraphics.setColor(16709814);
                screenGraphics.drawString(GameUtils.text(1146), 0, 10, 0);
                screenGraphics.drawString(GameUtils.text(1147), 0, 10 + GameUtils.lineHeight, 0);

                // Each preview is half a cell wide and starts a quarter cell in. With cellWidth
                // 200: width 100, x 50, then 250 for the next avatar.
                int zoneWidth = GameRenderer.centerX / 2;
                short phaseBottom = GameRenderer.centerY;
                int zoneX = zoneWidth / 2;
                int zoneY = phaseBottom / 2;
                for (int i = 0; i < buttons.length; i++) {
                    if (buttons[i] != null) {
                        GameRenderer.drawEntityPreview(screenGraphics, zoneX, zoneY, zoneWidth, phaseBottom, buttons[i]);
                        putArea(new Integer(i), zoneX, zoneY, zoneWidth, phaseBottom);
                        if (i == activeIndex && board != null) {
                            board.advance();
                            // The overlay is drawn 40 px above the preview centre and the label 20
                            // px below it.
                            board.paint(screenGraphics, zoneX + zoneWidth / 2, zoneY + phaseBottom / 2 - 40);
                        }
                        screenGraphics.setColor(16709814);
                        if (i == 0) {
                            screenGraphics.drawString(GameUtils.text(1150), zoneX + zoneWidth / 2, zoneY + phaseBottom / 2 + 20, 17);
                        } else {
                            screenGraphics.drawString(GameUtils.text(1151), zoneX + zoneWidth / 2, zoneY + phaseBottom / 2 + 20, 17);
                        }
                        // x advances only for non-null avatars, so a null slot leaves no gap.
                        zoneX += GameRenderer.centerX;
                    }
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Handles keys on the avatar selection screen; confirming picks the server address.
     */
    private int handleTabKey(int key) {
        switch (key) {
            case KEY_NUM4: // left
                activeIndex--;
                if (activeIndex < 0) {
                    activeIndex = buttons.length - 1;
                }
                refreshTabs();
                break;
            case KEY_NUM5:
            case 65536:
                byte point;
                if (GameUtils.serverNames != null && GameUtils.serverNames.length > 0) {
                    // When server keys exist, the first one is always chosen. Otherwise the
                    // previous selectedServer is kept.
                    GameUtils.currentServer = GameUtils.serverNames[0];
                }
                // The index must also be valid for serverHosts. Otherwise the error message is
                // shown and the screen stays.
                if ((point = GameUtils.indexOf2(GameUtils.serverNames, GameUtils.currentServer)) >= 0
                        && point < GameUtils.serverUrls.length) {
                    GameUtils.connectMode = 2;
                    GameUtils.saveSettings();
                    serverUrl = GameUtils.serverUrls[point];
                    popCurrentScreen();
                    return 33;
                }
                showMessage(GameUtils.text(328), GameUtils.text(1076), true);
                break;
            case KEY_NUM6: // right
                activeIndex++;
                if (activeIndex >= buttons.length) {
                    activeIndex = 0;
                }
                refreshTabs();
                break;
            case 65537: // back
                return 1;
        }
        return 0;
    }

    /**
     * Quick registration: 1 sends the request, 2 waits for the reply.
     */
    private final int handleLoginKey(int key) {
        switch (key) {
            case 1:
                clearCommands(true);
                startWaiting(true);
                busy2 = true;
                // six random digits as the password
                StringBuffer nameBuilder;
                (nameBuilder = new StringBuffer()).append(GameUtils.randomInRange(0, 9));
                nameBuilder.append(GameUtils.randomInRange(0, 9));
                nameBuilder.append(GameUtils.randomInRange(0, 9));
                nameBuilder.append(GameUtils.randomInRange(0, 9));
                nameBuilder.append(GameUtils.randomInRange(0, 9));
                nameBuilder.append(GameUtils.randomInRange(0, 9));
                DataLoader.password = nameBuilder.toString();
                DataLoader.currentUrl = DataLoader.buildRegisterRequest(GameUtils.lastName, DataLoader.password, DataLoader.handset);
                break;
            case 2:
                int responseCode = 0;
                // 199 means no reply yet, so phase 2 keeps polling. Negative values and 1 return
                // 1, 0 stays, and any other code is passed through.
                if ((responseCode = pollData(true)) != 199) {
                    if (responseCode < 0) {
                        return 1;
                    }
                    if (responseCode == 1) {
                        return 1;
                    }
                    if (responseCode == 0) {
                        return 0;
                    }
                    return responseCode;
                }
                break;
        }
        return 0;
    }

    /**
     * Logs in with the registered account: 1 sends the request, 2 waits, 3 cleans up.
     */
    private final int handleMenuKey(int key) {
        switch (key) {
            case 1:
                startWaiting(false);
                busy2 = true;
                DataLoader.userName = GameUtils.lastName;
                DataLoader.hintText = DataLoader.password;
                GameUtils.saveSettings();
                DataLoader.currentUrl = DataLoader.buildLoginUrl();
                break;
            case 2:
                int loginResult = 0;
                // 199 means still waiting. Failure and success both return 39; they differ only in
                // pendingState (4 or 2), which handleRenderKey reads.
                if ((loginResult = pollData(true)) != 199) {
                    if (loginResult < 0) {
                        pendingState = 4;
                    } else {
                        pendingState = 2;
                    }
                    return 39;
                }
                break;
            case 3:
                stopWaiting();
                break;
        }
        return 0;
    }

    /**
     * Waits until the pending login has finished; 4 paints the background.
     */
    private final int handleRenderKey(int key) {
        switch (key) {
            case 2:
                // States 2 and 4 wait until getFirstEntry() is null, then move to 3. State 3
                // returns 8, so a failed login also ends in 8.
                switch (pendingState) {
                    case 2:
                    case 4:
                        if (peekScreen() == null) {
                            pendingState = 3;
                        }
                        return 0;
                    case 3:
                        return 8;
                    default:
                        return 0;
                }
            case 4:
                screenGraphics.setColor(6310728);
                screenGraphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                break;
        }
        return 0;
    }

    /**
     * Handles the answer of a message box; type 33 logs in again.
     */
    private void onDialogResult(MessageBox dialog, int result) {
        // 0 sets pendingState 1 and, for type 33, resends the login built by buildKey. 1 sets
        // pendingState 3, which lets handleRenderKey return 8. Other results are ignored.
        if (result == 0) {
            popCurrentScreen();
            pendingState = 1;
            if (dialog.type == 33) {
                String request = null;
                DataLoader.sendRequest(request = DataLoader.buildLoginUrl());
                int retKey = 58;
                startWaiting(false);
                return;
            }
        } else if (result == 1) {
            popCurrentScreen();
            pendingState = 3;
        }
    }

    private static void submitSelection(int value, byte mode) {
        String query = null;
        DataLoader.sendRequest(query = DataLoader.buildHideUrl(value, mode));
        int retKey = 96;
        startWaiting(false);
    }

    /**
     * Handles a choice in the list dialog.
     */
    private void onListChoice(ListView listView, int action) {
        Object selected = null;
        if (action == 1) {
            popScreen(false);
            return;
        }
        if (action != 0) {
            return;
        }
        String option = listView.getSelection();
        // These entries close the list instead of submitting anything.
        if ((GameUtils.text(43) + GameUtils.text(98)).equals(option) || GameUtils.text(94).equals(option)) {
            popScreen(false);
            return;
        }
        if ((selected = listView.getSelectedItem()) != null && selected instanceof DataRecord) {
            DataRecord selection;
            // The label is kept in inputPrefix before the request is sent with the record's start
            // and kind.
            pendingLabel = (selection = (DataRecord) selected).label;
            submitSelection(selection.start, selection.kind);
        }
    }

    /**
     * Fetches the protection lock change code from the server and passes it on.
     */
    private void onCommandSelected(ListWidget menu, int action) {
        if (action == 1) {
            popCurrentScreen();
            return;
        }
        if (action != 0) {
            return;
        }
        String selected = menu.getSelection();
        if (GameUtils.text(1328).equals(selected)) {
            // A request is started only when no code is held yet. Only then is a new deadline set
            // 30 s ahead; otherwise the earlier deadline still governs the wait below.
            if (AccountService.account == null || AccountService.account.equals("")) {
                AccountService.configure(DataLoader.userName, DataLoader.hintText, DataLoader.channelId, DataLoader.version);
                AccountService.start(MainMidlet.instance, GameUtils.productId, "");
                waitDeadline = System.currentTimeMillis() + 30000L;
            }
            waitingForAccount = true;
            // Forces the connecting state to be drawn now, because the loop below blocks this
            // thread.
            repaint();
            serviceRepaints();
            // wait at most 30 seconds for the reply
            boolean timeout = false;
            // Polls every 50 ms, at most about 600 times in 30 s. It stops at the deadline or once
            // the session is null or inactive.
            while (!(timeout = System.currentTimeMillis() > waitDeadline) && AccountService.request != null && AccountService.request.active) {
                sleepMillis(50L);
            }
            GameUtils.lockCode = AccountService.account;
            // A null or empty code shows the text form and returns without closing the menu.
            // Otherwise the code is passed to sendSms.
            if (GameUtils.lockCode == null || GameUtils.lockCode.equals("")) {
                waitingForAccount = false;
                showTextForm("", GameUtils.text(512) + GameUtils.text(21), "", 20, 0);
                if (form != null) {
                    form.append("请妥善保管您的保护锁修改码，若遗忘保护锁密码，可凭修改码在官网设重置密码。");
                }
                setDisplay(form);
                return;
            }
            sendSms(GameUtils.lockCode, GameUtils.smsNumber);
            waitingForAccount = false;
        } else if (GameUtils.text(1334).equals(selected)) {
            showMessage(GameUtils.text(7), GameUtils.text(1336), true);
            return;
        }
        popCurrentScreen();
    }

    /**
     * Toggles the option or sends the chosen setting to the server.
     */
    private void onItemAction(ListWidget menu, int action) {
        String selected = menu.getSelection();
        int index = menu.getSelectedIndex();
        // Cancelling or choosing entry 54 closes the menu and sends the toggle: side 3 if
        // leftSoftToggled is set, 4 if not.
        if (action == 1 || (action == 0 && GameUtils.text(54).equals(selected))) {
            popCurrentScreen();
            String request = null;
            int side = 3;
            if (!leftSoftToggled) {
                side = 4;
            }
            DataLoader.sendRequest(request = DataLoader.buildRequest28((byte) side, (String) null));
            int retKey = 28;
            startWaiting(false);
            return;
        }
        if (selected.equals(GameUtils.text(1334))) {
            showMessage(GameUtils.text(7), GameUtils.text(1336), true);
            return;
        }
        if (selected.equals(GameUtils.text(1332))) {
            showMessage(GameUtils.text(1332), GameUtils.noticeText, true);
            return;
        }
        // Actions 5, 4 and 0 flip the flag. The menu is then rebuilt at the same index so the
        // cursor does not move.
        if (action == 5 || action == 4 || action == 0) {
            leftSoftToggled = !leftSoftToggled;
        }
        showToggleMenu(index);
    }

    /**
     * Shows the details of the selected list entry.
     */
    private void showItemDetails(ListView listView, int action) {
        if (action == 1) {
            removeItem(listView);
            return;
        }
        if (action != 0) {
            return;
        }
        Object selected = null;
        if ((selected = listView.getSelectedItem()) != null && selected instanceof MailInfo) {
            MailInfo mail = (MailInfo) selected;
            String title = GameUtils.text(124);
            StringBuffer details = null;
            MailInfo mailInfo = mail;
            (details = new StringBuffer()).append(GameUtils.text(765));
            details.append("：");
            details.append(ColoredText.wrapColor(mailInfo.title, 40764));
            details.append("\n");
            details.append(GameUtils.text(766));
            details.append("：");
            details.append(ColoredText.wrapColor(mailInfo.sender, 40764));
            details.append("\n");
            details.append(GameUtils.text(776));
            details.append("：");
            details.append(ColoredText.wrapColor(mailInfo.content, 255));
            details.append("\n");
            details.append(GameUtils.text(775));
            details.append("：");
            details.append(ColoredText.wrapColor(mailInfo.receiver, 255));
            details.append("\n");
            details.append(GameUtils.text(1179));
            details.append("：");
            details.append("\n");
            details.append(ColoredText.wrapColor(mailInfo.describeTimeLeft(true), 16711680));
            details.append("\n");
            details.append(GameUtils.text(763));
            details.append("：");
            String status = null;
            // The status follows the pay mode that matches: first price, second price, or, if
            // neither matches, state 1 against any other state.
            if (mailInfo.minutesLeft == mailInfo.days) {
                status = mailInfo.content + "(" + GameUtils.text(776) + ")" + GameUtils.text(271);
            } else if (mailInfo.minutesLeft == mailInfo.hoursLeft) {
                status = mailInfo.receiver + "(" + GameUtils.text(775) + ")" + GameUtils.text(271);
            } else {
                if (mailInfo.flagged == 1) {
                    status = GameUtils.text(772);
                } else {
                    status = GameUtils.text(773);
                }
            }
            details.append(ColoredText.wrapColor(status, 16711680));
            details.append("\n");
            Screen detailScreen;
            ((MessageBox) (detailScreen = createMessage(title, details.toString(), true, true))).setColors(-1, -1, 4865844, 16710070);
            return;
        }
    }

    private void onAlertDismissed(ListView listView, int action) {
        if (action == 1) {
            removeItem(listView);
        }
    }

    private void onOptionSelected(ListWidget menu, int action) {
        if (action != 0) {
            return;
        }
        String selected = menu.getSelection();
        // The menu closes before the null check, so it closes even when nothing was selected.
        popCurrentScreen();
        if (selected == null) {
            return;
        }
        if (GameUtils.text(916).equals(selected)) {
            String query = null;
            int flag1 = -1;
            // Entries 916 and 917 send the same request with modes 2 and 3, both with flag -1.
            DataLoader.sendRequest(query = DataLoader.buildWarRequest((byte) 2, flag1, null));
            int retKey = 27;
            startWaiting(false);
            return;
        }
        if (GameUtils.text(917).equals(selected)) {
            String query = null;
            int flag1 = -1;
            DataLoader.sendRequest(query = DataLoader.buildWarRequest((byte) 3, flag1, null));
            int retKey = 27;
            startWaiting(false);
        }
    }
}
