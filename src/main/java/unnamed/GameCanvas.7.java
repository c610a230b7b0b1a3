package unnamed;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import mi.MainMidlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {

    //指令常量
    private static Command cmdLeft = null;
    private static Command cmdRight = null;
    private static byte pendingKey = -1;
    private static byte actionState = -1;
    private static Command cmdOk;
    private static Command cmdCancel;
    private static Command cmdMenu;
    private static Command cmdDelete;
    private static Command cmdSecondary;
    private static Command cmdAction;
    private static Command cmdExit;
    private static Command backCommand;
    private static Command cmdCancel3;
    private static Command cmdBack;
    private static int frameCounter = 0;
    private static int menuState = 0;
    private static long lastTickTime = 0L;
    public static int pendingState3 = 0;
    public static int selectedIndex = 0;
    public static int pageIndex = 0;
    private static String pendingLabel = "";
    private Form form = null;
    public static long lastTick = 0L;
    private static long lastFetchTime = 0L;
    private static boolean busy;
    public static long startTime;
    private int scrollOffset = 0;
    private static boolean firstRun = true;
    private static boolean paused = false;
    private int focusIndex;
    public static String statusText2 = "";
    public static int[] buffer;
    private Form detailForm;
    private boolean canRefresh = true;
    private boolean autoConnect = true;
    private static boolean paused2 = false;
    public static String accountInfo = null;
    private static String helpText = null;
    private static byte connectMode = 0;
    private static boolean closing = false;
    public static final String[] spriteNamesA = new String[]{"npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"};
    public static final String[] spriteNamesB = new String[]{"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    public static int pageIndex2 = 0;
    public static int cursorY = 0;
    public static int retries = 0;
    private static short lastKey = -1;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private static boolean canMove = true;
    private static byte gameSpeed = 3;
    private boolean dirtyFlag = false;
    public static long pressTime = 0L;
    public static long lastReleaseTime = 0L;
    private static int actionCode = 0;
    private static int dirFlag = 0;
    private static long holdStart = 0L;
    private static int touchX = -1;
    private static int touchY = -1;
    private static int focusIndex2 = -1;
    private byte dirtyFlag2 = 0;

    public static boolean renderEnabled = true;
    public static ImageLayer leftKeyArea = null;
    public static ImageLayer rightKeyArea = null;

    private static boolean fullScreen = false;
    private static int canvasWidth;
    private static int canvasHeight;
    public static String bannerText = "";
    private static int itemHeight = 40;
    private static int bonusBase;
    public static Vector cachedRecords;
    public static Catalog catalog;
    private Form dialogForm;
    private static TextField dialogField;
    private byte category;
    private Alert alert;
    public static short playerLevel;
    private static String chatText;
    public static byte currentTab;
    public static Vector messageQueue;
    /** Menu selection kept while a menu is open; dropped when the dead player's menu opens. */
    private static Vector selectionList;
    /** Request id waiting to be sent from the world view, and the one sent (-1 = none). */
    private static int pendingRequestId = -1;
    private static int activeRequestId = -1;
    private static long requestDeadline = 0L;
    /** Result code of the last event, -18 to -10 show a notice when the event ends; -1 = none. */
    private static int errorCode = -1;
    private static boolean needsRefresh = false;
    /** Walking options: keep collisions in ghost mode, run, ride. */
    private static boolean strictCollision = false;
    private static boolean runEnabled = false;
    private static boolean mountEnabled = false;

    /**
     * Dispatches on the canvas state. 1 enters the play view, 2 runs one frame of play, 3 leaves
     * the view, and 4 draws it. A nonzero return is the next state to switch to, and 0 means stay.
     * param carries the key or command code for this frame.
     */
    private int handleState(int state, int param) {
        switch (state) {
            case 1: {
                releaseResources();
                pendingRequestId = -1;
                setCommands(cmdCancel, cmdExit, true);
                GameRenderer.focusActor = DataLoader.localPlayer;
                if (renderEnabled) {
                    // The play area is shortened by the bottom bar height, leaving room for the
                    // bar drawn in state 4. State 3 gives the full height back.
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight - GameRenderer.cmdPanelHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }

                if (isChatVisible()) {
                    if (DataLoader.currentMap != null) {
                        addSystemMessage(GameUtils.text(755) + DataLoader.currentMap.title);
                    }
                } else {
                    setDisplay(this);
                }

                Enumeration characters;
                Unit2 character;
                if (GameState.isSpecialState()) {
                    characters = DataLoader.getObjects();

                    while (characters.hasMoreElements()) {
                        character = (Unit2) characters.nextElement();
                        if (!(character instanceof Hero)) {
                            int spriteIndex;
                            // Only outfitType 1 to 4 gets an alt sprite, mapped to index 0 to 3 of
                            // the four-entry name arrays. For example, outfitType 3 with variant 0
                            // loads spriteNamesA[2]. Any other variant uses spriteNamesB. Monsters
                            // are never swapped.
                            if ((spriteIndex = character.transformId - 1) >= 0 && character.transformId <= 4) {
                                // The alt sprite is loaded once per character and cached, so
                                // repeated swaps do not reload the file.
                                if (character.transformSprite == null) {
                                    if (character.gender == 0) {
                                        character.transformSprite = Sprite2.loadFile("/ani/spr/", spriteNamesA[spriteIndex]);
                                    } else {
                                        character.transformSprite = Sprite2.loadFile("/ani/spr/", spriteNamesB[spriteIndex]);
                                    }
                                }

                                // Only the first swap records the original sprite. If this ran
                                // every time, a second entry into this state would save the alt
                                // sprite as the original, and the real one could never be
                                // restored.
                                if (character.savedSprite == null) {
                                    character.savedSprite = character.frame;
                                }

                                character.frame = character.transformSprite;
                            }
                        }
                    }
                } else {
                    characters = DataLoader.getObjects();

                    while (characters.hasMoreElements()) {
                        // Restoring also clears savedSprite, so the next swap records the original
                        // again instead of keeping a stale one.
                        if ((character = (Unit2) characters.nextElement()).savedSprite != null) {
                            character.frame = character.savedSprite;
                            character.savedSprite = null;
                        }
                    }
                }
                break;
            }
            case 2: {
                // Not ready for play yet: poll the session and keep waiting
                if (!autoConnect || !canRefresh) {
                    if (hasConnection()) {
                        reshowScreen(false);
                        int sessionState;
                        // Session code 199 keeps waiting without returning 11. Any code other than
                        // 0, 10 or 199 resets the dialog and is returned as the next state.
                        if ((sessionState = pollData(false)) == 199) {
                            return 0;
                        }
                        if (sessionState != 10 && sessionState != 0) {
                            stopWaiting();
                            return sessionState;
                        }
                    }
                    // The start action is queued only once, because the flag is set before the
                    // action is queued.
                    if (!autoConnect) {
                        autoConnect = true;
                        Command2 startAction = Command2.newSkillAlterOp((byte) 0, (byte) 0, DataLoader.localPlayer.id, 1);
                        Command2.queue.addElement(startAction);
                    }
                    return 11;
                }

                if (!hasConnection()) {
                    openConnection();
                }

                if (chatText != null) {
                    showMessage(GameUtils.text(551), chatText, false);
                    chatText = null;
                }

                // pendingText is shown once and cleared. A copy is kept in helpText so key 7 can
                // reopen it later.
                if (accountInfo != null) {
                    // The panel is 4/5 wide and 7/10 high, centred with the leftover split on both
                    // sides. For a 240x320 area this gives x 24, y 48, and size 192x224.
                    SocialPanel textPanel = new SocialPanel(GameRenderer.screenWidth / 5 / 2, GameRenderer.screenHeight * 3 / 10 / 2, GameRenderer.screenWidth * 4 / 5, GameRenderer.screenHeight * 7 / 10, accountInfo);
                    textPanel.setOffset((byte) 2, (byte) 1);
                    textPanel.showHint(1);
                    textPanel.setListener(this);
                    pushScreen(textPanel);
                    helpText = accountInfo;
                    accountInfo = null;
                }

                // connectMode waits until no screen is open. Mode 2 also stays set until the
                // player level is above 0.
                if (connectMode != 0 && peekScreen() == null) {
                    if (connectMode == 2 && DataLoader.localPlayer.level > 0) {
                        if (DataLoader.localPlayer.level >= 15) {
                            showTipDialog();
                        }

                        connectMode = 0;
                    } else if (connectMode == 1) {
                        Screen prompt = showPrompt((byte) 33, GameUtils.text(1208), StringTables.replaceEach(GameUtils.text(1209), new String[]{ColoredText.wrapColor(GameUtils.text(694), 16768550), ColoredText.wrapColor(GameUtils.text(696), 16768550)}), false);
                        prompt.setOffset((byte) 0, (byte) 4);
                        connectMode = 0;
                    }
                }

                if (closing) {
                    showMessage(GameUtils.text(1208), "如果您在游戏中碰到系统频繁出现/c/i是否需要网络连接/c的问题，请打开您的手机上的：“/c/i程序管理-选择帝国OL/c，按左软键弹出菜单，选择“打开”，然后把网络和连接功能两个选项设置为:/c/i第一次询问/c”即可解决。操作方法也可以在游戏中的/c/i“帮助”/c中查询。", true);
                    closing = false;
                }

                // The notice is shown once. Bit 0 and the urgent flag are cleared afterwards, and
                // the other bits of noticeFlags are kept. Null notice text shows as an empty body.
                if ((GameUtils.noticeFlags & 1) != 0 || GameUtils.noticeUrgent) {
                    String notice;
                    if ((notice = GameUtils.noticeText) == null) {
                        notice = "";
                    }

                    if (GameUtils.noticeUrgent) {
                        notice = ColoredText.wrapColor("(" + GameUtils.text(1319) + ")", 16711680) + "\n" + notice;
                    }

                    ListWidget noticeMenu = createDialog((short) 165, notice, GameUtils.pairLabelsC, false);
                    noticeMenu.applyAltColors();
                    GameUtils.noticeFlags &= ~1;
                    GameUtils.noticeUrgent = false;
                }

                // A pending request is sent only when not busy, with a deadline 15000 ms from now.
                // It moves to activeRequestId and is cleared, so it is sent once.
                if (!busy && pendingRequestId > 0) {
                    requestDeadline = System.currentTimeMillis() + 15000L;
                    activeRequestId = pendingRequestId;
                    queueAction(0, pendingRequestId, (short) -3);
                    pendingRequestId = -1;
                }

                TileMap currentMap;
                // The map ticks only while no screen, overlay or busy state is present.
                if ((currentMap = DataLoader.currentMap) != null && peekScreen() == null && !busy && !isNotCurrent()) {
                    currentMap.updateAnimations();
                }

                // Result 1 drops this frame's input. Result 2 ends the battle and shows one notice
                // for error codes -18 to -10; other codes end it silently.
                switch (Step.getStatus()) {
                    case 1:
                        param = 0;
                        menuState = 0;
                        resetTouch();
                        break;
                    case 2: {
                        lastTick = 0L;
                        Step.instance = null;
                        DataLoader.sendUpdateSimple(true, (byte) 1);
                        switch (errorCode) {
                            case -18:
                                showMessage(null, GameUtils.text(131), false);
                                break;
                            case -17:
                                showMessage(null, GameUtils.text(127), false);
                                break;
                            case -16:
                                showMessage(null, GameUtils.text(134), false);
                                break;
                            case -15:
                                showMessage(null, GameUtils.text(82), false);
                                break;
                            case -14:
                                showMessage(null, GameUtils.text(12), false);
                                break;
                            case -13:
                                showMessage(null, GameUtils.text(951), false);
                                break;
                            case -12:
                                showMessage(null, GameUtils.text(928), false);
                                break;
                            case -11:
                                showMessage(null, GameUtils.text(3), false);
                                break;
                            case -10:
                                showMessage(null, GameUtils.text(33), false);
                                break;
                            default:
                                break;
                        }

                        // Resetting to -1 keeps the same error notice from showing after a later
                        // battle.
                        errorCode = -1;
                        if (needsRefresh) {
                            needsRefresh = false;
                            reshowScreen(false);
                        }

                        param = 0;
                        menuState = 0;
                        resetTouch();
                        if (pendingState3 != 0) {
                            // Dialogs are closed and the repaint is forced through serviceRepaints
                            // before the state change is returned, so the cleared screen is drawn
                            // first.
                            clearScreens();
                            repaint();
                            serviceRepaints();
                            int nextState = pendingState3;
                            pendingState3 = 0;
                            if (nextState == 11) {
                                // A pending state of 11 is not returned directly. Clearing
                                // canRefresh routes the next frame through the waiting branch at
                                // the top of this case, and that branch returns 11 itself.
                                canRefresh = false;
                                return 0;
                            }

                            return nextState;
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (MainMidlet.display.getCurrent() == dialogForm) {
                    boolean done = false;
                    // Code 65536 runs the checks for the form's category. Code 65537 closes the
                    // form without them. paintAll runs only when done is set, so a rejected entry
                    // leaves the form open with the message appended.
                    if (param == 65536) {
                        switch (category) {
                            case 1:
                                if (dialogField != null) {
                                    String name;
                                    if (!GameUtils.isValidName(name = dialogField.getString().trim())) {
                                        dialogForm.append("名字不能以空格或/开头");
                                    } else if (name == null || name.equals("")) {
                                        dialogForm.append("\n" + GameUtils.text(1077));
                                    } else {
                                        appendLogLine(GameUtils.text(364) + name);
                                        done = true;
                                    }
                                }
                                break;
                            case 5:
                                if (dialogField != null) {
                                    // A non-number parses to -1 and is rejected. The amount must
                                    // be from 1 up to the player's money.
                                    int amount = GameUtils.parseIntOr(dialogField.getString().trim(), -1);
                                    int limit = DataLoader.localPlayer.fireAffinity;
                                    if (amount > 0 && amount <= limit) {
                                        // The accepted amount is kept in bonusBase before the
                                        // confirmation opens.
                                        bonusBase = amount;
                                        openConfirm((byte) 66);
                                        done = true;
                                    } else {
                                        showAlert(GameUtils.text(1013) + limit, dialogForm);
                                    }
                                }
                                break;
                            case 6:
                                if (dialogField != null) {
                                    int amount = GameUtils.parseIntOr(dialogField.getString().trim(), -1);
                                    int limit = DataLoader.localPlayer.fireAffinity;
                                    if (amount > 0 && amount <= limit) {
                                        bonusBase = amount;
                                        openConfirm((byte) 67);
                                        done = true;
                                    } else {
                                        showAlert(GameUtils.text(1013) + limit, dialogForm);
                                    }
                                }
                                break;
                            case 7:
                                if (dialogField != null) {
                                    int amount = GameUtils.parseIntOr(dialogField.getString().trim(), -1);
                                    // This category is limited by points instead of money.
                                    int limit = DataLoader.localPlayer.waterAffinity;
                                    if (amount > 0 && amount <= limit) {
                                        bonusBase = amount;
                                        openConfirm((byte) 68);
                                        done = true;
                                    } else {
                                        showAlert(GameUtils.text(1014) + limit, dialogForm);
                                    }
                                }
                                break;
                            case 8: {
                                int amount;
                                // Here a non-number parses to 0 and is ignored with no message.
                                if (dialogField != null && (amount = GameUtils.parseIntOr(dialogField.getString().trim(), 0)) > 0) {
                                    // pageIndex picks which balance is checked. 0 is money, 1
                                    // points, 2 credits, and 3 to 5 item counts. Any other page
                                    // skips the check. A failed check breaks out with done still
                                    // false.
                                    if (pageIndex == 0) {
                                        if (DataLoader.localPlayer.fireAffinity < amount) {
                                            showAlert(GameUtils.text(1035), dialogForm);
                                            break;
                                        }
                                    } else if (pageIndex == 1) {
                                        if (DataLoader.localPlayer.waterAffinity < amount) {
                                            showAlert(GameUtils.text(1036), dialogForm);
                                            break;
                                        }
                                    } else if (pageIndex == 2) {
                                        if (DataLoader.localPlayer.earthAffinity < amount) {
                                            showAlert(GameUtils.text(1037), dialogForm);
                                            break;
                                        }
                                    } else if (pageIndex == 3) {
                                        if (DataLoader.localPlayer.info.sumCount(46060) < amount) {
                                            showAlert(GameUtils.text(400) + GameUtils.text(521), dialogForm);
                                            break;
                                        }
                                    } else if (pageIndex == 4) {
                                        if (DataLoader.localPlayer.info.sumCount(46061) < amount) {
                                            showAlert(GameUtils.text(401) + GameUtils.text(521), dialogForm);
                                            break;
                                        }
                                    } else if (pageIndex == 5 && DataLoader.localPlayer.info.sumCount(46062) < amount) {
                                        showAlert(GameUtils.text(402) + GameUtils.text(521), dialogForm);
                                        break;
                                    }

                                    done = true;
                                    appendLogLine(pendingLabel + amount);
                                }
                                break;
                            }
                            case 9: {
                                String coupon;
                                if (dialogField != null && (coupon = dialogField.getString().trim()) != null && !coupon.equals("")) {
                                    appendLogLine("xcoupon " + coupon);
                                    done = true;
                                }
                                break;
                            }
                            case 51: {
                                String[] values;
                                if ((values = readFormValues(dialogForm)).length >= 2) {
                                    String password = values[0].trim();
                                    String confirmation = values[1].trim();
                                    if (password != null && !"".equals(password) && confirmation != null && !"".equals(confirmation)) {
                                        // Both fields must be non-empty, must match, and must be
                                        // at least 6 characters before the request is sent.
                                        if (!password.equals(confirmation)) {
                                            showAlert(GameUtils.text(1327), dialogForm);
                                            break;
                                        }

                                        if (password.length() >= 6 && confirmation.length() >= 6) {
                                            if (GameUtils.isValidName(password) && GameUtils.isAlphanumeric(password)) {
                                                DataLoader.sendRequest(DataLoader.buildRequest28((byte) 1, password));
                                                reshowScreen(false);
                                                done = true;
                                            } else {
                                                showAlert(GameUtils.text(1079), dialogForm);
                                            }
                                        } else {
                                            showAlert(GameUtils.text(1323), dialogForm);
                                        }
                                    }
                                }
                                break;
                            }
                            case 52: {
                                String text;
                                if (dialogField != null && (text = dialogField.getString().trim()) != null && !text.equals("")) {
                                    DataLoader.sendRequest(DataLoader.buildRequest28((byte) 2, text));
                                    reshowScreen(false);
                                    done = true;
                                }
                                break;
                            }
                            case 53: {
                                String[] values;
                                if ((values = readFormValues(dialogForm)).length >= 3) {
                                    int first = GameUtils.parseIntOr(values[0].trim(), 0);
                                    int second = GameUtils.parseIntOr(values[1].trim(), 0);
                                    int third = GameUtils.parseIntOr(values[2].trim(), 0);
                                    String error = null;
                                    int maximum = 0;
                                    // Only the first out-of-range field is reported, with its
                                    // allowed range appended. For example, a second value of 150
                                    // gives the message for 398 with "(0,100)". A non-number
                                    // parses to 0 and passes.
                                    if (first >= 0 && first <= 10) {
                                        if (second >= 0 && second <= 100) {
                                            if (third < 0 || third > 100000) {
                                                error = GameUtils.text(399);
                                                maximum = 100000;
                                            }
                                        } else {
                                            error = GameUtils.text(398);
                                            maximum = 100;
                                        }
                                    } else {
                                        error = GameUtils.text(397);
                                        maximum = 10;
                                    }

                                    if (error != null) {
                                        error = error + GameUtils.text(1091) + "(" + 0 + "," + maximum + ")";
                                    }

                                    if (error != null) {
                                        showAlert(error, dialogForm);
                                    } else {
                                        String command = GameUtils.text(366) + first + " " + second + " " + third;
                                        clearScreens();
                                        appendLogLine(command);
                                        done = true;
                                    }
                                }
                                break;
                            }
                            case 54:
                                if (dialogField != null) {
                                    String text = dialogField.getString().trim();
                                    clearScreens();
                                    // Page 0 adds no suffix, and other pages add their one-based
                                    // number. For example, pageIndex 2 appends "3".
                                    String suffix = pageIndex == 0 ? "" : "" + (pageIndex + 1);
                                    appendLogLine(GameUtils.text(367) + suffix + " " + text);
                                    done = true;
                                }
                                break;
                            case 55:
                                if (dialogField != null) {
                                    int value;
                                    // The value must be 0 to 99. A non-number parses to 0 and is
                                    // accepted.
                                    if ((value = GameUtils.parseIntOr(dialogField.getString().trim(), 0)) >= 0 && value <= 99) {
                                        clearScreens();
                                        appendLogLine(GameUtils.text(365) + value);
                                        done = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (param == 65537) {
                        done = true;
                    }

                    if (done) {
                        setDisplay(this);
                    }

                    // Clearing param keeps the form's command code from also being handled as a
                    // game key below.
                    param = 0;
                }

                if (MainMidlet.display.getCurrent() == detailForm) {
                    if (param == 65536) {
                        String password = "";
                        String code = "";
                        String name = "";
                        String extra = "";
                        boolean valid = true;
                        // Action 1 reads a password, 2 a name, and 4 a code. The request is sent
                        // only when valid is still true.
                        switch (DataLoader.language) {
                            case 1:
                                password = getFieldText(0);
                                (extra = getFieldText(1)).trim();
                                if (!GameUtils.isValidName(password) || password.equals("") || !GameUtils.isAlphanumeric(password)) {
                                    showAlert(GameUtils.text(1075), detailForm);
                                    valid = false;
                                }

                                DataLoader.channel = password;
                                break;
                            case 2:
                                if (!GameUtils.isValidName(name = getFieldText(0)) || name.startsWith(GameUtils.text(1153)) || !GameUtils.isValidName(name)) {
                                    showAlert(GameUtils.text(1079), detailForm);
                                    valid = false;
                                }

                                // An empty name blocks the request without adding a message.
                                if (name.equals("")) {
                                    valid = false;
                                }

                                DataLoader.label2 = name;
                                break;
                            case 4:
                                if ((code = getFieldText(0)).equals("") || !GameUtils.isAlphanumeric(code)) {
                                    showAlert(GameUtils.text(1079), detailForm);
                                    valid = false;
                                }

                                DataLoader.keyA = code;
                                break;
                            default:
                                break;
                        }

                        if (valid) {
                            setDisplay(this);
                            DataLoader.sendRequest(DataLoader.buildChangePasswordRequest(DataLoader.language, DataLoader.localPlayer.id, password, name, code, extra));
                            reshowScreen(false);
                        }
                    } else if (param == 65537) {
                        setDisplay(this);
                    }

                    param = 0;
                }

                // The value 99 means no direction this frame.
                byte direction = 99;
                if (param != 0) {
                    // Any key press drops the queued walk path, so direct input overrides tap
                    // walking.
                    DataLoader.moveQueue.removeAllElements();
                }

                switch (param) {
                    case 35:
                        reshowScreen(true);
                        break;
                    case 42:
                        showMessage(null, GameUtils.text(71), false);
                        break;
                    case 48:
                        showMessage(null, GameUtils.text(134), false);
                        break;
                    case 49: // '1'
                    case 65539:
                        // Lock checks come first, then death, then player state 3. Each shows a
                        // different menu or message.
                        if (DataLoader.closed && GameState.isSpecialState()) {
                            showMessage(GameUtils.text(7), GameUtils.text(1183), false);
                        } else if (DataLoader.closed && DataLoader.blocked) {
                            showMessage(GameUtils.text(7), GameUtils.text(1279), false);
                        } else if (DataLoader.localPlayer.isDead()) {
                            if (selectionList != null && selectionList.size() > 0) {
                                selectionList.removeAllElements();
                            }

                            createMainMenu(5, 5, GameUtils.maxTextWidth(GameUtils.deadMenu) + 12, -1, GameUtils.deadMenu);
                        } else if (DataLoader.localPlayer.tier != 3) {
                            String[] tips = null;
                            String[] menu = GameUtils.cityMenuLabels;
                            byte level;
                            // Level 5 or below gets the beginner menu, and 6 or 7 the junior one,
                            // each with tips. Those menus and the main menu get 10 extra pixels
                            // over the widest entry plus 12.
                            if ((level = DataLoader.localPlayer.level) <= 5) {
                                menu = GameUtils.beginnerMenu;
                                tips = GameUtils.beginnerMenuTips;
                            } else if (level <= 7) {
                                menu = GameUtils.juniorMenu;
                                tips = GameUtils.juniorMenuTips;
                            }

                            int menuWidth = GameUtils.maxTextWidth(menu) + 12;
                            menuWidth += 10;
                            ListWidget popup;
                            (popup = createMainMenu(5, 5, menuWidth, -1, menu)).tips = tips;
                        } else {
                            createMainMenu(5, 5, GameUtils.maxTextWidth(GameUtils.specialStateMenu) + 12, -1, GameUtils.specialStateMenu);
                        }
                        break;
                    case 51: { // '3'
                        boolean locked = GameState.isSpecialState() || DataLoader.blocked;
                        boolean blocked = DataLoader.closed && locked;
                        if (!blocked && !DataLoader.localPlayer.isDead()) {
                            showMessage(null, GameUtils.text(3), false);
                        }
                        break;
                    }
                    case 53: // '5'
                        if (DataLoader.closed && GameState.isSpecialState()) {
                            showMessage(GameUtils.text(7), GameUtils.text(1183), false);
                        } else if (DataLoader.closed && DataLoader.blocked) {
                            showMessage(GameUtils.text(7), GameUtils.text(1279), false);
                        } else if (DataLoader.localPlayer.isDead()) {
                            if (selectionList != null && selectionList.size() > 0) {
                                selectionList.removeAllElements();
                            }

                            createMainMenu(5, 5, GameUtils.maxTextWidth(GameUtils.deadMenu) + 12, -1, GameUtils.deadMenu);
                        } else if (Step.instance == null) {
                            // Key 5 acts on the tile in front of the player. A talkable monster
                            // there gets an interact request and nothing else. Any other monster
                            // starts a battle.
                            byte[] front = DataLoader.stepPosition(DataLoader.localPlayer.gridX, DataLoader.localPlayer.gridY, DataLoader.localPlayer.mode);
                            boolean mapLoaded = DataLoader.canAct();
                            Hero monster = null;
                            if (mapLoaded && (monster = DataLoader.currentMap.findObjectAt(front[0], front[1])) != null) {
                                if (monster.isTalkable()) {
                                    DataLoader.sendRequest(DataLoader.buildNpcUrl(new short[]{(short) monster.id}, 16384));
                                    reshowScreen(false);
                                    break;
                                }

                                Step.instance = DataLoader.interactWith(monster, DataLoader.localPlayer.mode);
                            }

                            // With no battle, a tile event is tried first, then a monster event,
                            // and the target menu opens only if neither handled it.
                            if (Step.instance == null) {
                                boolean handled;
                                if (!(handled = showMapCellMenu(front[0], front[1]))) {
                                    handled = showMonsterMenu(monster);
                                }

                                if (!handled) {
                                    selectedIndex = 0;
                                    findNearest(DataLoader.localPlayer, 5);
                                }
                            }
                        }
                        break;
                    case 55: // '7'
                        clearScreens();
                        if (helpText != null) {
                            SocialPanel helpPanel = new SocialPanel(GameRenderer.screenWidth / 5 / 2, GameRenderer.screenHeight * 3 / 10 / 2, GameRenderer.screenWidth * 4 / 5, GameRenderer.screenHeight * 7 / 10, helpText);
                            helpPanel.setTab(3);
                            helpPanel.setOffset((byte) 2, (byte) 1);
                            helpPanel.showHint(1);
                            helpPanel.setListener(this);
                            pushScreen(helpPanel);
                        }
                        break;
                    case 57: { // '9'
                        DataLoader.cycleBitmask(1, 1);
                        Command2 targetAction = Command2.newSkillAlterOp((byte) 32, (short) 0, DataLoader.localPlayer.id, DataLoader.localPlayer.refValue);
                        Command2.queue.addElement(targetAction);
                        break;
                    }
                    case 65542: {
                        boolean locked = GameState.isSpecialState() || DataLoader.blocked;
                        boolean blocked = DataLoader.closed && locked;
                        if (!DataLoader.localPlayer.isDead() && !blocked && DataLoader.localPlayer.tier != 3) {
                            showItemList();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Touch input and walking are processed only in frames with no key code.
                if (param == 0) {
                    if (peekScreen() == null) {
                        int tapX = touchX;
                        int tapY = touchY;
                        if (gameSpeed == 3) {
                            // A press held longer than 500 ms walks to the touched tile, a short tap is handled as a click
                            if (pressTime > 0L && lastReleaseTime == 0L && System.currentTimeMillis() - pressTime > 500L) {
                                pressTime = 0L;
                                lastReleaseTime = 0L;
                                dirtyFlag = true;
                                DataLoader.moveQueue.removeAllElements();
                                // Taps are turned into tiles with 24-pixel tiles from the map
                                // origin. For example, a tap at x 130 with origin 10 gives tile 5.
                                // Division truncates toward zero, so a tap up to 23 pixels left of
                                // the origin also gives tile 0.
                                int tileX = (tapX - TileMap.cameraX) / 24;
                                int tileY = (tapY - TileMap.cameraY) / 24;
                                walkTo(DataLoader.localPlayer, tileX, tileY, true);
                            } else {
                                long pressDuration;
                                // A positive difference means a release was recorded after the
                                // press. Only releases within 500 ms count as a tap, and UI
                                // elements get the tap before the world does.
                                if ((pressDuration = lastReleaseTime - pressTime) > 0L) {
                                    pressTime = 0L;
                                    lastReleaseTime = 0L;
                                    if (pressDuration <= 500L && !handleMenuClick(tapX, tapY, false)) {
                                        walkTo(DataLoader.localPlayer, tapX, tapY, true);
                                    }
                                }
                            }
                        }
                    }

                    // A new direction is chosen only while the player has no pending action.
                    if (Command2.isQueueEmpty(DataLoader.localPlayer)) {
                        // Numeric keys 2, 4, 6 and 8 select up, left, right and down
                        switch (menuState) {
                            case 50:
                                direction = 3;
                                break;
                            case 52:
                                direction = 1;
                                break;
                            case 54:
                                direction = 0;
                                break;
                            case 56:
                                direction = 2;
                                break;
                            default:
                                break;
                        }

                        // A direction key clears the queued path, so the key wins over tap
                        // walking.
                        if (direction != 99) {
                            DataLoader.moveQueue.removeAllElements();
                        } else if (DataLoader.moveQueue.size() > 0) {
                            // A queued path step is removed only once the player already faces
                            // that way. So a step in a new direction first costs a turn, and the
                            // move follows on a later idle frame.
                            direction = (Byte) DataLoader.moveQueue.firstElement();
                            if (DataLoader.localPlayer.mode == direction) {
                                DataLoader.moveQueue.removeElementAt(0);
                            }
                        }
                    }

                    move:
                    if (direction != 99) {
                        byte tileY = DataLoader.localPlayer.gridY;
                        byte tileX = DataLoader.localPlayer.gridX;
                        // When the facing differs, this frame only turns and never steps. The turn
                        // is applied locally first and sent only if the player is not locked.
                        if (DataLoader.localPlayer.mode != direction) {
                            Command2 turn;
                            Command2.hashAdd(turn = Command2.newDirectOp(direction, DataLoader.localPlayer.id));
                            if (!DataLoader.localPlayer.isChild()) {
                                Command2.queue.addElement(turn);
                            }
                        } else if (DataLoader.localPlayer.tier != 3 && !DataLoader.localPlayer.isDead() && (!DataLoader.closed || !GameState.isSpecialState())
                                && (!DataLoader.closed || !DataLoader.blocked) && !DataLoader.localPlayer.isChild()) {
                            byte nextX = tileX;
                            byte nextY = tileY;
                            // Direction 0 and 1 change x by +1 and -1, and 2 and 3 change y by +1
                            // and -1.
                            switch (direction) {
                                case 0:
                                    nextX++;
                                    break;
                                case 1:
                                    nextX--;
                                    break;
                                case 2:
                                    nextY++;
                                    break;
                                case 3:
                                    nextY--;
                                    break;
                                default:
                                    break;
                            }

                            if (Step.instance == null && peekScreen() == null) {
                                if (Step.instance == null) {
                                    boolean mapLoaded = DataLoader.canAct();
                                    Hero monster = null;
                                    // A talkable monster on the target tile is interacted with
                                    // instead of walked into. Any other monster starts a battle.
                                    // Either way the queued path is dropped.
                                    if (mapLoaded && (monster = DataLoader.currentMap.findObjectAt(nextX, nextY)) != null) {
                                        if (monster.isTalkable()) {
                                            DataLoader.sendRequest(DataLoader.buildNpcUrl(new short[]{(short) monster.id}, 16384));
                                            reshowScreen(false);
                                            DataLoader.moveQueue.removeAllElements();
                                            break move;
                                        }

                                        Step.instance = DataLoader.interactWith(monster, DataLoader.localPlayer.mode);
                                    }

                                    if (Step.instance != null) {
                                        DataLoader.moveQueue.removeAllElements();
                                        break move;
                                    }

                                    boolean handled;
                                    // A handled tile or monster event also stops the step and
                                    // drops the path.
                                    if (!(handled = showMapCellMenu(nextX, nextY))) {
                                        handled = showMonsterMenu(monster);
                                    }

                                    if (handled) {
                                        DataLoader.moveQueue.removeAllElements();
                                        break move;
                                    }
                                }

                                // canStep is checked against the current tile and direction, and
                                // isWalkable against the destination. Ghost mode without strict
                                // collision skips only the isWalkable check, never canStep.
                                if (!DataLoader.canMove(DataLoader.currentMap.cols, DataLoader.currentMap.rows, tileX, tileY, direction)) {
                                    DataLoader.moveQueue.removeAllElements();
                                } else {
                                    boolean walkable = false;
                                    if (DataLoader.currentMap.isClearAt(nextX, nextY)) {
                                        walkable = true;
                                    }

                                    if (DataLoader.ghostMode && !strictCollision) {
                                        walkable = true;
                                    }

                                    if (!walkable) {
                                        DataLoader.moveQueue.removeAllElements();
                                    } else {
                                        Command2 step;
                                        (step = Command2.newMoveInOp(direction, DataLoader.localPlayer.id)).targetX = (short) nextX;
                                        step.targetY = (short) nextY;
                                        // Run takes precedence over mount when both are enabled.
                                        if (runEnabled) {
                                            step.moveFlags = 4;
                                        } else if (mountEnabled) {
                                            step.moveFlags = 8;
                                        }

                                        // The step is applied locally before it is queued for
                                        // sending. A locked player still gets the local update but
                                        // nothing is queued.
                                        Command2.hashAdd(step);
                                        if (!DataLoader.localPlayer.isChild()) {
                                            Command2.queue.addElement(step);
                                        }
                                    }
                                }
                            } else {
                                DataLoader.moveQueue.removeAllElements();
                            }
                        }
                    }
                }

                int flags;
                // The flag bits are handled in a fixed order. Bit 4 queues its request before bit
                // 2 can end the frame with 11. Bit 8 leaves for state 27 only when loadMap returns
                // 0.
                if (((flags = Command2.processPending()) & 4) != 0) {
                    queueAction(DataLoader.gold, GameUtils.actionArgument, (short) DataLoader.activeSlot2);
                }

                if ((flags & 2) != 0) {
                    return 11;
                }

                if ((flags & 8) != 0 && GameState.loadMap(DataLoader.activeSlot2) == 0) {
                    return 27;
                }

                updateEvents();
                int networkState = 0;
                // The network is polled only outside a battle. A negative result ends this state
                // with 99.
                if (Step.instance == null) {
                    networkState = DataLoader.sendHeartbeat();
                }

                if (networkState < 0) {
                    return 99;
                }

                byte[] message;
                // At most one incoming message is handled per frame. A result of -100 sends a
                // reply built from the last message type. A result of 0 or more becomes the next
                // state. Any other negative resets the dialog and stays in this state.
                if ((message = DataLoader.getResponseBytes()) != null) {
                    int result;
                    if ((result = handleMessage(message)) == -100) {
                        DataLoader.sendRequest(DataLoader.buildStateUrl(DataLoader.getDefaultFlags(), null, false));
                    } else {
                        if (result >= 0) {
                            return result;
                        }

                        stopWaiting();
                    }
                }

                return 0;
            }
            // Leaving the view restores the full canvas height, then closes dialogs and clears the
            // battle and overlay.
            case 3:
                if (renderEnabled) {
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }

                if (!isChatVisible()) {
                    setDisplay(this);
                }

                clearScreens();
                Step.instance = null;
                MessageOverlay.clear();
                break;
            case 4:
                if (canMove) {
                    GameRenderer.drawGameScreen(screenGraphics);
                }

                GameRenderer.overlapsTopBar = false;
                // The flag is set when the player's top edge is above bottomBarHeight. The top
                // edge is pixelY plus originY minus 24.
                if (DataLoader.localPlayer != null && DataLoader.localPlayer.pixelY + TileMap.cameraY - 24 < GameRenderer.cmdPanelHeight) {
                    GameRenderer.overlapsTopBar = true;
                }

                if (renderEnabled && GameRenderer.cmdPanel != null) {
                    // The clip is widened to cover the bar below the play area, and then set back
                    // to the play area so later drawing stays inside it. For example, with 240x280
                    // and a 40-pixel bar, the fill starts at y 280.
                    screenGraphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight + GameRenderer.cmdPanelHeight);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, GameRenderer.screenHeight, GameRenderer.screenWidth, GameRenderer.cmdPanelHeight);
                    // Anchor 17 is HCENTER plus TOP in MIDP Graphics, so bottomBarX is the bar's
                    // horizontal centre.
                    screenGraphics.drawImage(GameRenderer.cmdPanel, GameRenderer.centerX, GameRenderer.screenHeight, 17);
                    screenGraphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /** True while the network worker exists and runs. */
    private static boolean hasConnection() {
        return DataLoader.network != null && DataLoader.network.running;
    }

    /** Starts a new network worker once the old one has stopped. */
    private static void openConnection() {
        DataLoader.network = new Crypto();
    }

    /** Drops what is left of the last battle: its records, its scene sprites and its state. */
    public static void releaseResources() {
        cachedRecords = null;
        if (activeDialog2 == null && catalog == null) {
            return;
        }
        if (activeDialog2 != null) {
            activeDialog2.clearSprites();
        }
        activeDialog2 = null;
        catalog = null;
        System.gc();
    }

    /**
     * Asks to confirm the amount just entered in form category 5, 6 or 7 (kept in bonusBase):
     * dialog 66, 67 or 68 with the text its handler (handlePerkResult) logs for that type and the
     * yes/no pair (text 54 confirms).
     */
    private void openConfirm(byte type) {
        int textId = type == 66 ? 360 : type == 67 ? 361 : 362;
        ListWidget dialog = createDialog((short) type, new StringBuffer().append(GameUtils.text(textId)).append(" ").append(bonusBase).append("?").toString(),
                GameUtils.pairLabelsC, true);
        dialog.applyAltColors();
    }
}
