/*
 * Runs the client's screen flow as a stage machine keyed by small integers: handleStageEvent
 * performs one step of one stage and returns the stage to switch to, or 0 to stay. Each stage
 * reacts to four events: 1 on entry, 2 on each update with the latest key value, 3 on exit and 4
 * for painting into the graphics field. Before any stage code runs, an update step first gives the
 * key to whichever native Form (chat input, channel chooser, input forms) or on-screen Widget is
 * active, so stage code only sees keys nothing else consumed. Network stages usually start a
 * request on entry through GameWorld.setRequestUrl and startLoading. They then poll
 * GameWorld.getResponseBytes on each update and hand the bytes to handleResponse2, whose result
 * becomes the next stage. Most state is static and shared across stages: key values, forms, busy
 * and progress flags, the current battle and its scene.
 */
package game;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import anim.Sprite;
import battle.BattleScene;
import mi.MainMidlet;
import app.ui.HistoryScreen;
import app.ui.ListWindow;
import ui.MailWidget;
import app.ui.MenuPanel;
import app.ui.MessageBanner;
import app.ui.ShopLayer;
import app.ui.Widget;
import app.ui.WidgetListener;

/**
 * Game canvas that is also the command listener for every Form it builds, so command presses on
 * those forms arrive through the same key value that handleStageEvent reads.
 */
public final class GameCanvas extends Canvas
    implements WidgetListener, Runnable, CommandListener {

    public static String serverUrl = "http://203.0.113.10:9090/m/h?";
    private static Command menuCommand = null;
    private static byte battleMode = -1;

    private static Command okCommand;
    private static Command cancelCommand;
    private static Command cancelCommand2;
    private static Command backCommand;
    private static Command nextCommand;
    private static Command prevCommand;
    private static Command exitCommand;
    private static Command helpCommand;

    private static int keyRepeatCount = 0;
    /**
     * Raw key value kept statically; the update step clears it together with the local copy once a
     * form, widget or event has taken the key, and map movement reads this static copy rather than
     * the parameter.
     */
    private static int frameCount = 0; // 按键值
    private static int chordPrefix = 0;
    private static long lastTime = 0L;

    /**
     * Set to 34 just before the account form hands over to stage 32.
     */
    private static int menuDepth = 0;
    /**
     * Pending target stage: when the map stage sees an event finish while this is nonzero, it
     * returns this value as the next stage and resets it to 0.
     */
    public static int focusIndex = 0;
    /**
     * Reset to 0 before the target menu opens from the interaction key.
     */
    private static int filterMode = 0;
    /**
     * Prefix prepended to the amount that input form type 8 sends as a chat message.
     */
    private static String lastMessage = "";

    /**
     * Native Form currently in use by login, area selection, account entry, mail, shop and
     * world-message input; it is set to null after those forms close, so later identity checks
     * against the display no longer match it.
     */
    private Form form = null;

    /**
     * Cleared to 0 when the map stage sees the current event finish.
     */
    public static long lastActionTime = 0L;
    /**
     * Absolute time in milliseconds at which stage 21 sends the next periodic battle-plan request.
     */
    private static long deadline = 0L;
    /**
     * While true, each update discards the key (local and static), and outside stages 19 and 11
     * calls resetState if the pending request has not completed.
     */
    private static boolean busy;
    /**
     * Set to true together with each startLoading(true) call.
     */
    private static boolean dialogReady = false;
    /**
     * Status text for the connect stages; during loading it holds text 664 followed by the
     * progress percent, e.g. progress 40 gives the text plus "40%".
     */
    private static String chatLog = "";
    /**
     * Above 0 it switches stages 11 and 19 into progress tracking, where it is overwritten each
     * update with BackgroundLoader.progress; it becomes 1 when the response sets bit 0x100000 of
     * battleFlags.
     */
    private static int dialogResult = -1;
    /**
     * Reset to 0 when connect requests start in stages 11 and 33.
     */
    private static int dialogMode = 0;
    private static long lastFrameTime;

    private Image backgroundImage = null;

    /**
     * Appearance (hair style, gender, model type, colour) sent by the tourist login stage 33; if
     * it is null that stage goes back to stage 1.
     */
    private PlayerInfo currentItem;
    private PlayerInfo[] items;
    private Sprite cursorSprite;
    private int itemWidth;
    private int itemHeight;
    private int cursorRow; // 当前行索引
    private int cursorCol; // 当前列索引
    private PlayerInfo selectedPlayer;

    private ListWindow listWindow = null;
    private int[] columnSizes = {0, 0, 0, 5};
    private PlayerInfo focusItem = null;

    static String lastMessage2 = "";

    private static String[] labels;
    private static String[][] itemTable;

    private int menuCursor2;
    private int panelHeight;
    private int lineHeight;

    /**
     * Input form whose first edit field means an account, a password or a URL prefix depending on
     * GameWorld.sessionByte.
     */
    private Form upgradeForm;
    /**
     * Message panel built and painted by the bind stage 17 and dropped on its exit.
     */
    private MenuPanel animation = null;

    /**
     * Text shown once as a page by the map update, after which it is cleared.
     */
    public static String dialogText = null;

    /**
     * Paint steps (event 4) draw into this field rather than a parameter, so it must hold the
     * current Graphics whenever a paint step runs.
     */
    private Graphics graphics;

    private static int cachedWidth = 0;
    private static int cachedHeight = 0;
    private static boolean firstRun = true;
    /**
     * Set to 3 by stage 36 just before it requests exit stage 99.
     */
    private static byte endState = 0;

    /**
     * Channel chooser form; item 0 is always the exclusive ChoiceGroup it is built with.
     */
    private static Form chatForm = null;
    /**
     * Chat input form; while it is displayed, update key values are treated as its commands
     * instead of game keys.
     */
    private static Form currentForm = null;

    private static StringItem infoItem = null;
    private static Vector chatLines = new Vector();

    private static TextField inputField = null;
    private static String[] cachedNames = null;
    private static int[] cachedIds = null;
    /**
     * Quantity accepted by input form types 5 to 7, stored before requestPlayerUpdate is called.
     */
    private static int cachedCount;
    public static Vector pendingItems;
    /**
     * Battle slot index from findActiveSlot(0) when the command stages start; reset to 0 when a
     * battle starts loading.
     */
    private int currentCategory = 0;

    // 战斗相关
    public static Battle battle = null;
    /**
     * Scene for the battle stages; stage 28 releases the previous scene's sprites before building
     * a new one from battle.models and the current map.
     */
    private static BattleScene battleView = null;
    private int animFrames = -1;
    /**
     * Reset to 0 on entering each battle command stage (21 and 22).
     */
    private static byte battleState;
    /**
     * Set to 10 when a battle starts loading.
     */
    private int frameDelay = 0;

    /**
     * Generic input form; currentFormType picks which request its OK command builds, and its
     * single TextField is inputField2.
     */
    private Form errorForm;
    private static TextField inputField2 = null;
    private byte currentFormType;
    /**
     * Stage number reported by widget handling; when nonzero after a widget update it is returned
     * as the next stage and cleared.
     */
    private int widgetResult = 0;
    /**
     * Text shown once as a page with title text 704 by the map update, then cleared.
     */
    private static String pendingText = null;
    private static String[] pageItems = null;
    /**
     * Orders sent with the stage 23 battle request; the periodic resend in stage 21 sends null
     * instead.
     */
    private static Vector battleOrders;

    /**
     * Chat channel type; it starts at 116, and the channel chooser replaces it with
     * GameText.channelType of the chosen index. Values 107 and 109 change how sent text is routed
     * and echoed.
     */
    private static short menuType = 116;
    /**
     * Cleared, together with the other selection tables, when stage 19 exits.
     */
    public static Vector listItems = null;

    /**
     * 执行某个阶段的一步：event 为 1 初始化、2 更新、3 退出、4 绘制。
     * @param degree 阶段编号
     * @param event 步骤
     * @param frameCount 按键值
     * @return 下一个阶段，0 表示保持不变
     */
    private int handleStageEvent(int degree, int event, int frameCount) {
        // newState stays 0 (keep the current stage) unless a branch sets it. The update preamble
        // below runs for every stage before the stage switch, and it can consume the key or return
        // early.
        int newState = 0;

        // Update steps first route the key to whatever native Form or Widget is showing; the local
        // frameCount is then zeroed so the stage code that follows sees no key for an input
        // already handled.
        if (event == 2) {
            // While busy, keys are dropped every frame; stages 19 and 11 are excluded from the
            // reset so their own request polling is not cut short.
            if (busy) {
                if (!GameWorld.isRequestDone() && degree != 19 && degree != 11) {
                    resetState();
                }
                frameCount = 0;
                GameCanvas.frameCount = 0;
            }

            // The chat input form is showing, so the key is one of its commands.
            if (MainMidlet.display.getCurrent() == currentForm) {
                // 聊天输入框
                if (frameCount == 65541) {
                    String text;
                    if ((text = inputField.getString()) != null && !"".equals(text.trim())) {
                        // Channel type 107 sends through sendGmMessage with title text 91 instead
                        // of the chat path.
                        if (menuType == 107) {
                            sendGmMessage(GameText.text(91), text);
                            setDisplay(this);
                        } else if (text.length() > 2
                                && (text.charAt(0) == '.' || text.charAt(0) == '\u3002')
                                && (text.charAt(1) != '.' && text.charAt(1) != '\u3002')) {
                            // Text longer than two characters that starts with an ASCII or
                            // ideographic full stop, followed by anything but another full stop,
                            // is sent as typed with no channel prefix: ".who" goes as is, while
                            // "..who" and ".w" fall to the prefixed branch.
                            sendChatMessage(GameText.encodeChat(text));
                            setDisplay(this);
                        } else {
                            // Otherwise the channel prefix is prepended before encoding, e.g. a
                            // prefix P and text "hi" send P + "hi".
                            String prefix = channelPrefix(menuType);
                            sendChatMessage(GameText.encodeChat(prefix + text));
                            // For the listed channels the sender's own line is echoed locally,
                            // name coloured by gender, into the history screen and the banner; for
                            // channel 109 the echoed prefix is ".密." rather than the channel
                            // prefix that was sent.
                            if ((menuType == 109 || menuType == 107) && GameWorld.player != null) {
                                if (menuType == 109) {
                                    prefix = ".密.";
                                }
                                String displayMsg = StyledText.colorize(GameWorld.player.name + ": ",
                                        MessageBanner.getMessageColor(GameWorld.player.gender)) + text;
                                HistoryScreen.addEntry((char) menuType, prefix, GameWorld.player.name, displayMsg);
                                MessageBanner.postMessage((char) menuType, prefix, displayMsg);
                            }
                            // Called after the message is sent and before the canvas is shown
                            // again.
                            updateConnect2();
                            setDisplay(this);
                        }
                    }
                } else if (frameCount == 65546) {
                    // 频道选择
                    chatForm = null;
                    // Builds a fresh chooser with the current channel preselected; an index at or
                    // past the end of the names falls back to 0, e.g. index 7 with five names
                    // selects entry 0.
                    chatForm = new Form(GameText.text(605));
                    String[] channelNames = GameText.channelNames();
                    ChoiceGroup tagChannel = new ChoiceGroup("", Choice.EXCLUSIVE, channelNames, null);
                    int x;
                    if ((x = GameText.channelIndex(menuType)) >= channelNames.length) {
                        x = 0;
                    }
                    tagChannel.setSelectedIndex(x, true);
                    chatForm.append(tagChannel);
                    chatForm.addCommand(okCommand);
                    chatForm.setCommandListener(this);
                    setDisplay(chatForm);
                } else if (frameCount == 65537) {
                    setDisplay(this);
                }
                frameCount = 0;
            } else if (MainMidlet.display.getCurrent() == chatForm) {
                // Channel chooser is showing: 65536 stores the chosen channel type and 65537 only
                // closes, both returning to the chat input if it exists, otherwise to the canvas.
                boolean hasReturn = false;
                if (frameCount == 65536) {
                    if (chatForm != null) {
                        ChoiceGroup tagChannel = (ChoiceGroup) chatForm.get(0);
                        menuType = GameText.channelType(tagChannel.getSelectedIndex());
                        updateConnect2();
                        hasReturn = true;
                    }
                } else if (frameCount == 65537) {
                    hasReturn = true;
                }
                if (hasReturn) {
                    if (currentForm != null) {
                        setDisplay(currentForm);
                    } else {
                        setDisplay(this);
                    }
                }
                frameCount = 0;
            } else {
                // No special form is on top; the key goes to the top widget, if there is one.
                Widget widget;
                if ((widget = getTopWidget()) != null) {
                    // keyCode is the static raw key while widgetKey is the local value; both are
                    // passed to the widget's onKey below.
                    int keyCode = GameCanvas.frameCount;
                    int widgetKey = frameCount;
                    // A native Form opened by the widget is showing, so the key is that form's
                    // command and is handled here instead of by the widget.
                    if (MainMidlet.display.getCurrent() == form) {
                        // Mail composition: 65540 closes without storing, 65536 stores the entered
                        // text into the mail field the widget has selected.
                        if (widget.type == 114) {
                            // 发送邮件
                            MailWidget mailWidget = (MailWidget) widget;
                            if (MainMidlet.display.getCurrent() != form) {
                                GameText.log("sendMail form, form is null");
                            } else {
                                int field = mailWidget.getSelectedField();
                                Mail mail;
                                if ((mail = mailWidget.getMail()) == null) {
                                    GameText.log("SendMailFormKeyHandler, mail is null");
                                } else if (widgetKey != 65540) {
                                    if (widgetKey == 65536) {
                                        String value;
                                        if ((value = readFormText()) == null) {
                                            value = "";
                                        }
                                        // Fields 1 and 2 take the text as is (2 also refreshes the
                                        // widget so the new title shows); fields 3 to 10 go
                                        // through parseAmount; any other field number stores
                                        // nothing, but the form still closes.
                                        switch (field) {
                                            case 1:
                                                mail.receiver = value;
                                                break;
                                            case 2:
                                                mail.title = value;
                                                mailWidget.refresh();
                                                break;
                                            case 3:
                                                mail.goldAmount = GameText.parseAmount(value);
                                                break;
                                            case 4:
                                                mail.silverAmount = GameText.parseAmount(value);
                                                break;
                                            case 5:
                                                mail.itemSlot = GameText.parseAmount(value);
                                                break;
                                            case 6:
                                                mail.itemAmount = GameText.parseAmount(value);
                                                break;
                                            case 7:
                                                mail.itemTypeId = GameText.parseAmount(value);
                                                break;
                                            case 8:
                                                mail.petSlot = GameText.parseAmount(value);
                                                break;
                                            case 9:
                                                mail.petAmount = GameText.parseAmount(value);
                                                break;
                                            case 10:
                                                mail.petTypeId = GameText.parseAmount(value);
                                                break;
                                            default:
                                                break;
                                        }
                                        // The form is closed and forgotten after storing, so later
                                        // checks against the display no longer match it.
                                        setDisplay(this);
                                        form = null;
                                    }
                                } else {
                                    setDisplay(this);
                                    form = null;
                                }
                            }
                        } else if (widget.type == 12) {
                            // 摆摊
                            ShopLayer shop = (ShopLayer) widget;
                            if (MainMidlet.display.getCurrent() != form) {
                                GameText.log("myPlayerShop form, form is null");
                            } else if (widgetKey == 65540) {
                                setDisplay(this);
                                form = null;
                            } else if (widgetKey == 65536) {
                                Bag bag;
                                if ((bag = GameWorld.getBag()) == null) {
                                    GameText.log("playerShopFormKeyHandler, bag is null");
                                }
                                Item item;
                                if ((item = shop.getItem()) == null) {
                                    GameText.log("playerShopFormKeyHandler, item is null");
                                }
                                int[] shopValue;
                                if (form == null) {
                                    GameText.log("getMyPlayerShopValue(), form is null");
                                    shopValue = null;
                                } else if (item == null) {
                                    GameText.log("getMyPlayerShopValue(), item is null");
                                    shopValue = null;
                                } else {
                                    shopValue = new int[4];
                                    int count;
                                    // Quantity is parsed with 1 as the fallback, then clamped:
                                    // with 5 in the stack, an entry of 9 or -2 becomes 5.
                                    if ((count = GameText.parseInt(((TextField) form.get(0)).getString().trim(), 1)) < 0
                                            || count > item.count) {
                                        count = item.count;
                                    }
                                    shopValue[0] = count;
                                    // The three prices fall back to 0 when their text does not
                                    // parse.
                                    shopValue[1] = GameText.parseInt(((TextField) form.get(1)).getString().trim(), 0);
                                    shopValue[2] = GameText.parseInt(((TextField) form.get(2)).getString().trim(), 0);
                                    shopValue[3] = GameText.parseInt(((TextField) form.get(3)).getString().trim(), 0);
                                }
                                if (shopValue == null || shopValue.length != 4) {
                                    GameText.log("playerShopFormKeyHandler, shopValue is wrong");
                                }
                                // The quantity is narrowed to short before it is stored.
                                short quantity = (short) shopValue[0];
                                item.forSale = true;
                                item.salePrice = shopValue[1];
                                item.saleGoldPrice = shopValue[2];
                                item.salePointPrice = shopValue[3];
                                // Only stackable items keep the entered quantity; any other item
                                // is always offered one at a time.
                                if (item.isStackable()) {
                                    item.saleQuantity = quantity;
                                } else {
                                    item.saleQuantity = 1;
                                }
                                // The bag commits the updated sale entries with the current shop
                                // state before the form closes.
                                bag.commitShop(GameWorld.shopState);
                                setDisplay(this);
                                form = null;
                            }
                        } else if (widget.type == 61) {
                            // World message form: 65540 clears the layers and closes; 65536 sends
                            // non-blank text as text 461, a space and the text, while blank text
                            // shows alert 673 and keeps the form open.
                            if (MainMidlet.display.getCurrent() != form) {
                                GameText.log("worldMenu3Form form, form is null");
                            } else if (widgetKey == 65540) {
                                clearLayers();
                                setDisplay(this);
                                form = null;
                            } else if (widgetKey == 65536) {
                                String value;
                                if ((value = readFormText()) != null && !"".equals(value.trim())) {
                                    clearLayers();
                                    setDisplay(this);
                                    form = null;
                                    sendChatMessage(GameText.text(461) + " " + value);
                                } else {
                                    showAlert(GameText.text(673), form);
                                }
                            }
                        }
                        // Both values become -1, so the widget below does not also handle the
                        // command the form just consumed.
                        widgetKey = -1;
                        keyCode = -1;
                    }
                    // The top widget is read again after update, so the key goes to whichever
                    // widget is on top at that point.
                    widget.update();
                    Widget top;
                    if ((top = getTopWidget()) != null) {
                        top.onKey(widgetKey, keyCode);
                    }
                    // A nonzero widgetResult ends the step at once and becomes the next stage,
                    // skipping the stage switch; otherwise both key copies are zeroed and the
                    // stage runs with no key.
                    int result = widgetResult;
                    frameCount = 0;
                    GameCanvas.frameCount = 0;
                    if (result != 0) {
                        widgetResult = 0;
                        return result;
                    }
                }
            }
        }

        // Dispatches on the stage number; several stages delegate to helper methods that take the
        // same event and key value.
        switch (degree) {
            case 1:
                newState = setDialogMode(event, frameCount);
                break;
            case 2:
                newState = updateSplash(event, frameCount);
                break;
            case 3:
                newState = initGame(event);
                break;
            case 4:
                newState = updateConnect(event);
                break;

            case 6:
                // 登录画面
                switch (event) {
                    // Settings are loaded before the login form is built, so saved values can fill
                    // it. A positive third argument on entry is shown as an error alert, negated
                    // to a byte, e.g. 3 shows errorMessage(-3).
                    case 1:
                        GameText.loadSettings();
                        form = createLoginForm(form);
                        form.addCommand(okCommand);
                        form.addCommand(cancelCommand2);
                        form.setCommandListener(this);
                        setDisplay(form);
                        if (frameCount > 0) {
                            showAlert(GameText.errorMessage((byte) -frameCount), form);
                        }
                        break;

                    case 2:
                        switch (frameCount) {
                            case 65536: {
                                // Fewer than four values shows alert 692 and stays; an invalid
                                // account name shows alert 693 and stays.
                                String[] str = readFormValues(form);
                                if (str.length < 4) {
                                    showAlert(GameText.text(692), form);
                                    break;
                                }
                                if (!GameText.isValidAccount(str[0])) {
                                    showAlert(GameText.text(693), form);
                                    break;
                                }
                                GameWorld.loginName = str[0];
                                GameWorld.loginPassword = str[1];
                                if (str[2] == null || "true".equals(str[2])) {
                                    str[2] = "0";
                                } // 未选时 value == "true"
                                byte serverIndex;
                                // The server index goes through a byte cast, so out-of-range text
                                // turns negative and is rejected too: "200" becomes -56 and shows
                                // alert 694.
                                if ((serverIndex = (byte) GameText.parseInt(str[2], -1)) < 0) {
                                    showAlert(GameText.text(694), form);
                                    break;
                                }
                                GameText.serverIndex = serverIndex;
                                // Login mode 2 is recorded; the remember and auto-login flags are
                                // true only for the exact string "true". Settings are saved before
                                // the server address is rebuilt.
                                GameText.loginMode = 2;
                                GameText.rememberPassword = "true".equals(str[3]);
                                GameText.autoLogin = "true".equals(str[4]);
                                GameText.saveSettings();
                                serverUrl = (new StringBuffer()).append("http://").append(GameText.serverHosts[serverIndex]).toString();
                                // Stage 7 sends the login request.
                                newState = 7;
                                break;
                            }
                            // 65540 returns to stage 1.
                            case 65540:
                                newState = 1;
                                break;
                            default:
                                break;
                        }
                        break;

                    // On exit the canvas is shown again and a collection is requested, since the
                    // form is no longer needed.
                    case 3:
                        setDisplay(this);
                        System.gc();
                        break;
                    default:
                        break;
                }
                break;

            case 7:
                switch (event) {
                    case 1:
                        // Entry stores the login request URL and starts the loading display, which
                        // sends it.
                        String url = GameWorld.buildLoginRequest();
                        GameWorld.setRequestUrl(url);
                        startLoading(true);
                        dialogReady = true;
                        break;

                    case 2:
                        // 65540 abandons the wait and returns to the login form stage 6.
                        if (frameCount == 65540) {
                            newState = 6; // 返回登录
                            break;
                        }
                        // Request status is checked until the request counts as sent; after that
                        // only loadSavedData's result matters.
                        if (!GameWorld.requestSent) {
                            GameWorld.checkRequestStatus();
                        }
                        int status;
                        // A negative result sets error text 864 and moves to stage 0xff (255), the
                        // error screen; otherwise the result becomes the next stage.
                        if ((status = this.loadSavedData()) < 0) {
                            GameText.errorText = GameText.text(864);
                            newState = 0xff;
                            break;
                        }
                        newState = status;
                        break;

                    case 3:
                        resetState();
                        break;
                    default:
                        break;
                }
                break;

            case 8:
                switch (event) {
                    case 1:
                        GameText.loadSettings();
                        // Area selection form built by showMailList; like the login form it alerts
                        // with the stored error text when entered with a positive argument.
                        form = showMailList();
                        form.addCommand(okCommand);
                        form.addCommand(cancelCommand2);
                        form.setCommandListener(this);
                        setDisplay(form);
                        if (frameCount > 0) {
                            showAlert(GameText.errorText, form);
                        }
                        break;

                    case 2:
                        // A zero key does nothing, so the form simply stays up.
                        if (frameCount != 0)
                            switch (frameCount) {
                                case 65536: {
                                    String[] str = readFormValues(form);
                                    // With no values, a form that has items moves on to stage 6,
                                    // while an empty form shows alert 692.
                                    if (str.length < 1) {
                                        if (form.size() > 0) {
                                            newState = 6;
                                            break;
                                        }
                                        showAlert(GameText.text(692), form);
                                        break;
                                    }
                                    if (str[0] == null || "true".equals(str[0])) {
                                        str[0] = "0";
                                    } // 未选时 value == "true"
                                    byte area;
                                    // Same byte-cast check as the server index: a negative area
                                    // shows alert 695 and keeps the form.
                                    if ((area = (byte) GameText.parseInt(str[0], -1)) < 0) {
                                        showAlert(GameText.text(695), form);
                                        break;
                                    }
                                    GameText.selectedArea = area;
                                    // Login mode 1 keeps the current server address; any other
                                    // mode takes column 2 of the chosen area's row.
                                    if (GameText.loginMode != 1)
                                        GameCanvas.serverUrl = GameText.areaTable[GameText.selectedArea][2];
                                    GameText.saveSettings();
                                    // Settings are saved and stage 15 follows.
                                    newState = 15;
                                    break;
                                }
                                case 65540:
                                    newState = 1;
                                    break;
                                default:
                                    break;
                            }
                        break;

                    case 3:
                        setDisplay(this);
                        form = null;
                        System.gc();
                        break;
                    default:
                        break;
                }
                break;

            case 10:
                // 地图画面
                switch (event) {
                    // Entry frees resources, installs the cancel and help commands and points the
                    // HUD at the player; if a form is showing, the map name is reported as a
                    // message instead of taking over the display.
                    case 1:
                        releaseResources();
                        setCommands(cancelCommand, helpCommand, true);
                        HudRenderer.player = GameWorld.player;
                        if (isFormShowing()) {
                            if (GameWorld.map != null) {
                                showMessage(new StringBuffer().append(GameText.text(988)).append(GameWorld.map.name).toString());
                            }
                        } else {
                            setDisplay(this);
                        }
                        break;

                    case 2:
                        world: {
                            // Queued texts are shown as pages first, each only once.
                            if (pendingText != null) {
                                openPage(GameText.text(704), pendingText, false);
                                pendingText = null;
                            }
                            if (dialogText != null) {
                                openPage(GameText.text(30), dialogText, false);
                                dialogText = null;
                            }

                            // Map animations advance only when the canvas itself is displayed, no
                            // widget is on top and nothing is busy.
                            if (GameWorld.map != null && getTopWidget() == null && !busy
                                    && MainMidlet.display.getCurrent() == this) {
                                GameWorld.map.updateAnimations();
                            }

                            // Event status 1 swallows all keys while an event runs; status 2 means
                            // it finished, and the cleanup below runs once.
                            switch (GameEvent.getStatus()) {
                                case 1:
                                    frameCount = 0;
                                    GameCanvas.frameCount = 0;
                                    break;
                                case 2:
                                    // 事件结束
                                    lastActionTime = 0L;
                                    GameEvent.current = null;
                                    // A save in progress shows page 712 once and clears the flag.
                                    if (GameWorld.isSaving) {
                                        GameWorld.isSaving = false;
                                        openPage(GameText.text(386), GameText.text(712), true);
                                    }
                                    // Control update is sent before the keys are cleared and the
                                    // teleport target is checked.
                                    GameWorld.sendControlUpdate(true, (byte) 1);
                                    frameCount = 0;
                                    GameCanvas.frameCount = 0;
                                    // 传送后的处理
                                    if (focusIndex != 0) {
                                        // When a target stage is pending, layers are cleared and
                                        // the screen is repainted at once before the switch; break
                                        // world skips key handling and network polling for this
                                        // frame.
                                        clearLayers();
                                        repaint();
                                        serviceRepaints();
                                        int target = focusIndex;
                                        focusIndex = 0;
                                        newState = target;
                                        break world;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // Input form: 65536 acts according to currentFormType and 65537
                            // closes. The form only closes when finish ends up true, so a rejected
                            // entry leaves it open for another try.
                            if (MainMidlet.display.getCurrent() == errorForm) {
                                boolean finish = false;
                                if (frameCount == 65536) {
                                    switch (currentFormType) {
                                        case 1:
                                            if (inputField2 != null) {
                                                String msg;
                                                // Type 1 sends text 468 followed by the text; blank
                                                // text appends hint 696 to the form instead.
                                                if ((msg = inputField2.getString().trim()) != null && !msg.equals("")) {
                                                    sendChatMessage(new StringBuffer().append(GameText.text(468)).append(msg).toString());
                                                    finish = true;
                                                    break;
                                                }
                                                errorForm.append("\n" + GameText.text(696)); // 未填写内容
                                                finish = false;
                                            }
                                            break;

                                        case 2:
                                            if (inputField2 != null) {
                                                int idx;
                                                // Type 2 accepts 0 to 99 and sends text 469 with the
                                                // number; an out-of-range entry such as 120 keeps
                                                // the form open with no message.
                                                if ((idx = GameText.parseInt(inputField2.getString().trim(), 0)) >= 0 && idx <= 99) {
                                                    sendChatMessage(new StringBuffer().append(GameText.text(469)).append(idx).toString());
                                                    finish = true;
                                                    break;
                                                }
                                                finish = false;
                                            }
                                            break;

                                        case 3:
                                            if (inputField2 != null) {
                                                int mount;
                                                // Type 3 accepts 0 to 100000; out-of-range entries
                                                // append a line naming the limit.
                                                if ((mount = GameText.parseInt(inputField2.getString().trim(), 0)) >= 0 && mount <= 100000) {
                                                    sendChatMessage(new StringBuffer().append(GameText.text(470)).append(mount).toString());
                                                    finish = true;
                                                    break;
                                                }
                                                errorForm.append("\n" + GameText.text(698) + 100000 + GameText.text(699));
                                                finish = false;
                                            }
                                            break;

                                        case 4:
                                            if (inputField2 != null) {
                                                // Type 4 sends text 471 with the trimmed text, even
                                                // when it is blank.
                                                String text = inputField2.getString().trim();
                                                sendChatMessage(new StringBuffer().append(GameText.text(471)).append(text).toString());
                                                finish = true;
                                            }
                                            break;

                                        case 5:
                                            if (inputField2 != null) {
                                                // Types 5 and 6 accept 1 to the player's gold and
                                                // type 7 accepts 1 to the player's points, storing
                                                // the amount and requesting updates 66, 67 or 68.
                                                // With 500 gold, 300 is accepted, while 600 or
                                                // unparsable text (which becomes -1) shows an alert
                                                // naming 500.
                                                int quantity = GameText.parseInt(inputField2.getString().trim(), -1); // 请求数量
                                                int limit = GameWorld.player.gold;
                                                if (quantity > 0 && quantity <= limit) {
                                                    cachedCount = quantity;
                                                    requestPlayerUpdate((byte) 66);
                                                    finish = true;
                                                    break;
                                                }
                                                showAlert(new StringBuffer().append(GameText.text(388)).append(limit).toString(), errorForm);
                                                finish = false;
                                            }
                                            break;

                                        case 6:
                                            if (inputField2 != null) {
                                                int quantity = GameText.parseInt(inputField2.getString().trim(), -1); // 请求数量
                                                int limit = GameWorld.player.gold;
                                                if (quantity > 0 && quantity <= limit) {
                                                    cachedCount = quantity;
                                                    requestPlayerUpdate((byte) 67);
                                                    finish = true;
                                                    break;
                                                }
                                                showAlert(new StringBuffer().append(GameText.text(388)).append(limit).toString(), errorForm);
                                                finish = false;
                                            }
                                            break;

                                        case 7:
                                            if (inputField2 != null) {
                                                int quantity = GameText.parseInt(inputField2.getString().trim(), -1); // 请求数量
                                                int limit = GameWorld.player.points;
                                                if (quantity > 0 && quantity <= limit) {
                                                    cachedCount = quantity;
                                                    requestPlayerUpdate((byte) 68);
                                                    finish = true;
                                                    break;
                                                }
                                                showAlert(new StringBuffer().append(GameText.text(389)).append(limit).toString(), errorForm);
                                                finish = false;
                                            }
                                            break;

                                        case 8: {
                                            // Type 8 always closes, but sends lastMessage plus the
                                            // amount only when the amount is positive.
                                            finish = true;
                                            int yuanbao;
                                            if (inputField2 != null
                                                    && (yuanbao = GameText.parseInt(inputField2.getString().trim(), 0)) > 0) {
                                                sendChatMessage(lastMessage + yuanbao);
                                            }
                                            break;
                                        }

                                        case 9:
                                            // Type 9 always closes and sends text 1013, the text
                                            // and the payment parameters separated by spaces.
                                            finish = true;
                                            if (inputField2 != null) {
                                                String text = inputField2.getString().trim();
                                                sendChatMessage(GameText.text(1013) + " " + text + " " + GameText.payParams);
                                            }
                                            break;

                                        default:
                                            break;
                                    }
                                } else if (frameCount == 65537) {
                                    finish = true;
                                }
                                if (finish) {
                                    setDisplay(this);
                                }
                                frameCount = 0;
                            }

                            // The session byte decides what the field holds: 1 an account checked
                            // by isValidAccount, 2 a password also refused when it starts with
                            // text 1001, 4 a URL prefix. Empty input cancels the send without an
                            // alert, and any other session byte sends with all three values empty.
                            if (MainMidlet.display.getCurrent() == upgradeForm) {
                                if (frameCount == 65536) {
                                    String account = "";
                                    String urlPrefix = "";
                                    String token = "";
                                    boolean login = true;

                                    switch (GameWorld.sessionByte) {
                                        case 1:
                                            if (!GameText.isValidAccount(account = readEditField(0))) {
                                                showAlert(GameText.text(693), upgradeForm);
                                                login = false;
                                            }
                                            if (account.equals("")) login = false;
                                            GameWorld.sessionKeyA = account;
                                            break;
                                        case 2:
                                            if (!GameText.isValidPassword(token = readEditField(0))
                                                    || token.startsWith(GameText.text(1001))) {
                                                showAlert(GameText.text(809), upgradeForm);
                                                login = false;
                                            }
                                            if (token.equals("")) login = false;
                                            GameWorld.sessionToken = token;
                                            break;
                                        case 4:
                                            if ((urlPrefix = readEditField(0)).equals("")) login = false;
                                            GameWorld.gameUrlPrefix = urlPrefix;
                                            break;
                                        default:
                                            break;
                                    }

                                    // On success the canvas returns, the upgrade request carrying
                                    // the player id is sent, and sendChatMessage2(68) follows.
                                    if (login) {
                                        setDisplay(this);
                                        String request = GameWorld.buildUpgradeRequest(GameWorld.sessionByte,
                                                GameWorld.player.id, account, token, urlPrefix);
                                        GameWorld.sendRequest(request);
                                        sendChatMessage2(68);
                                    }
                                } else if (frameCount == 65537) {
                                    setDisplay(this);
                                }
                                frameCount = 0;
                            }

                            // 99 means no movement this frame.
                            int direction = 99;
                            keys: {
                                // Key actions use the local key. Cases that end with a plain break
                                // leave only the switch, so direction handling below still runs
                                // for them, while break keys skips it.
                                switch (frameCount) {
                                    // 35 refreshes the screen; 42, 48, 51 and 55 open screens
                                    // titled with texts 82, 165, 3 and 33.
                                    case 35:
                                        refreshScreen(true);
                                        break;
                                    case 42:
                                        openScreen(null, GameText.text(82), 0);
                                        break;
                                    case 48:
                                        openScreen(null, GameText.text(165), 0);
                                        break;

                                    case 49:
                                    case 65539:
                                        // The menu depends on player state: dead gets the
                                        // restricted menu, state 3 gets the watch menu, anything
                                        // else gets the main menu.
                                        if (GameWorld.player.isDead()) {
                                            showMenu(5, 5, 80, -1, GameText.restrictedMenu);
                                            break keys;
                                        }
                                        if (GameWorld.player.state != 3) {
                                            showMenu(5, 5, 55, -1, GameText.mainMenu);
                                            break keys;
                                        }
                                        showMenu(5, 5, 55, -1, GameText.watchMenu);
                                        break keys;

                                    case 51:
                                        openScreen(null, GameText.text(3), 0);
                                        break;

                                    case 53: {
                                        // 与面前的对象交互
                                        if (GameWorld.player.isDead()) {
                                            showMenu(5, 5, 80, -1, GameText.restrictedMenu);
                                            break keys;
                                        }
                                        if (GameEvent.current != null) {
                                            break;
                                        }
                                        // moveDirection gives the coordinates of the tile the
                                        // player faces.
                                        byte[] next = GameWorld.moveDirection(GameWorld.player.tileX,
                                                GameWorld.player.tileY, GameWorld.player.direction);
                                        Npc npc;
                                        // A shopkeeper there triggers an NPC request with flag
                                        // 16384 and no event; any other entity may start an event
                                        // through resolveNpcInteraction.
                                        if (GameWorld.canPlayerAct() && (npc = GameWorld.map.findEntityAt(next[0], next[1])) != null) {
                                            if (npc.isShopkeeper()) {
                                                GameWorld.sendRequest(GameWorld.buildNpcRequest(new short[] {(short) npc.id}, 16384));
                                                sendChatMessage2(129);
                                                break;
                                            }
                                            GameEvent.current = GameWorld.resolveNpcInteraction(npc, GameWorld.player.direction);
                                        }
                                        // With no event, the map cell menu is tried next, and when
                                        // it shows nothing the target menu opens on the player.
                                        if (GameEvent.current != null || showMapCellMenu(next[0], next[1])) {
                                            break;
                                        }
                                        filterMode = 0;
                                        showTargetMenu(GameWorld.player, 5);
                                        break;
                                    }

                                    case 55:
                                        openScreen(null, GameText.text(33), 0);
                                        break;

                                    case 57: {
                                        // Chat mode is set, then a control command 32 carrying the
                                        // player id and map id is queued.
                                        GameWorld.setChatMode(1, 1);
                                        Control command = Control.createCommand((byte) 32, (short) 0,
                                                GameWorld.player.id, GameWorld.player.mapId);
                                        Control.queue.addElement(command);
                                        break;
                                    }

                                    // 65542 opens the quick menu only for a living player whose
                                    // state is not 3.
                                    case 65542:
                                        if (!GameWorld.player.isDead() && GameWorld.player.state != 3) {
                                            showQuickMenu();
                                        }
                                        break keys;

                                    default:
                                        break;
                                }

                                // 方向键
                                if (Control.canSteer(GameWorld.player)) {
                                    // Directions come from the static raw key: 50 gives 3 (up), 52
                                    // gives 1 (left), 54 gives 0 (right) and 56 gives 2 (down),
                                    // matching Canvas KEY_NUM2, KEY_NUM4, KEY_NUM6 and KEY_NUM8.
                                    switch (GameCanvas.frameCount) {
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
                                }

                                if (direction != 99) {
                                    byte tileY = GameWorld.player.tileY;
                                    byte tileX = GameWorld.player.tileX;
                                    if (GameWorld.player.direction != direction) {
                                        // 先转向
                                        Control turn;
                                        // A key for a new direction only turns the player; the
                                        // turn is applied locally at once and queued for the
                                        // server only when the player is not locked.
                                        Control.apply(turn = Control.createTurn((byte) direction, GameWorld.player.id));
                                        if (!GameWorld.player.isLocked()) {
                                            Control.queue.addElement(turn);
                                        }
                                    } else if (GameWorld.player.state != 3 && !GameWorld.player.isDead()
                                            && !GameWorld.player.isLocked()) {
                                        // Target tile for a key in the facing direction, e.g. at
                                        // (4,7) facing 2, it is (4,8).
                                        byte nextX = tileX;
                                        byte nextY = tileY;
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
                                        // As with the interaction key, an entity on the target
                                        // tile is handled before any move, and a shown event or
                                        // cell menu cancels the step.
                                        if (GameEvent.current == null) {
                                            Npc npc;
                                            if (GameWorld.canPlayerAct() && (npc = GameWorld.map.findEntityAt(nextX, nextY)) != null) {
                                                if (npc.isShopkeeper()) {
                                                    GameWorld.sendRequest(GameWorld.buildNpcRequest(new short[] {(short) npc.id}, 16384));
                                                    sendChatMessage2(129);
                                                    break keys;
                                                }
                                                GameEvent.current = GameWorld.resolveNpcInteraction(npc, GameWorld.player.direction);
                                            }
                                            if (GameEvent.current != null || showMapCellMenu(nextX, nextY)) {
                                                break keys;
                                            }
                                        }
                                        // The step needs canStep to allow it within the map's
                                        // width and height and the target tile to be walkable; the
                                        // move is applied locally and queued only when the player
                                        // is not locked.
                                        if (GameWorld.canStep(GameWorld.map.getWidth(), GameWorld.map.getHeight(), tileX, tileY,
                                                (byte) direction) && GameWorld.map.isWalkable(nextX, nextY)) {
                                            Control move;
                                            Control.apply(move = Control.createMove((byte) direction, GameWorld.player.id));
                                            if (!GameWorld.player.isLocked()) {
                                                Control.queue.addElement(move);
                                            }
                                        }
                                    }
                                }
                            }

                            int cStage;
                            // Pending controls can force a stage change, and bit 4 wins over bit
                            // 2: a result of 6 goes to exit stage 20, and 2 alone goes to stage
                            // 11.
                            if (((cStage = Control.processPending()) & 4) != 0) {
                                newState = 20;
                            } else if ((cStage & 2) != 0) {
                                newState = 11;
                            } else {
                                // Requests are processed every frame, but soft sync runs only when
                                // no event is active; with an event the status stays 0.
                                processRequest();
                                int status = 0;
                                if (GameEvent.current == null) {
                                    status = GameWorld.softSync();
                                }
                                // A negative sync status moves to stage 99.
                                if (status < 0) {
                                    GameText.log("SoftSync status=" + status);
                                    newState = 99;
                                } else {
                                    byte[] responseBytes;
                                    // A response that parses to a negative value resets state and
                                    // stays on the map; a nonnegative one becomes the next stage.
                                    if ((responseBytes = GameWorld.getResponseBytes()) != null) {
                                        int check;
                                        if ((check = handleResponse2(responseBytes)) >= 0) {
                                            newState = check;
                                        } else {
                                            resetState();
                                            GameText.log("doWorld: handleResponse status=" + check);
                                            newState = 0;
                                        }
                                    } else {
                                        newState = 0;
                                    }
                                }
                            }
                        }
                        break;

                    case 3:
                        // Exit restores the canvas unless a form is showing, then clears layers,
                        // the current event and the banner.
                        if (!isFormShowing()) setDisplay(this);
                        clearLayers();
                        GameEvent.current = null;
                        MessageBanner.reset2();
                        break;
                    case 4:
                        HudRenderer.render(graphics); // 绘制信息
                        break;
                    default:
                        break;
                }
                break;

            case 11:
                // 连接游戏世界
                switch (event) {
                    case 1: {
                        // Queued controls are encoded into the request and then cleared, releasing
                        // resources before loading starts.
                        String request = Control.drainAndEncode(true);
                        // Path 2304 is used normally and 2366 once after a server error; the error
                        // flag is cleared so the next connect uses 2304 again.
                        int path = 2304;
                        if (GameWorld.serverErrorFlag) {
                            GameWorld.serverErrorFlag = false;
                            path = 2366;
                        }
                        // Bit 4 of the third argument is passed on as the request's flag, e.g. 6
                        // passes true and 2 passes false.
                        request = GameWorld.buildMessageRequest(path, request, (frameCount & 4) != 0);
                        GameWorld.setRequestUrl(request);
                        Control.clearAll();
                        releaseResources();
                        startLoading(true);
                        dialogReady = true;
                        dialogMode = 0;
                        break;
                    }

                    case 2: {
                        if (!GameWorld.requestSent) GameWorld.checkRequestStatus();
                        // In progress mode the stage only follows BackgroundLoader.progress: 55
                        // shows "55%" and stays, and anything above 100 moves to the map stage 10.
                        if (dialogResult > 0) {
                            dialogResult = BackgroundLoader.progress;
                            chatLog = GameText.text(664) + dialogResult + "%";
                            newState = (dialogResult > 100) ? 10 : 0;
                            break;
                        }

                        byte[] response;
                        if ((response = GameWorld.getResponseBytes()) != null) {
                            int status;
                            // A negative parse result is logged and the stage keeps waiting.
                            if ((status = handleResponse2(response)) < 0) {
                                GameText.log("Error doConnWorld: stage|status=" + status);
                                break;
                            }
                            // Results other than 0 and 10 become the next stage directly.
                            if (status != 10 && status != 0) {
                                newState = status;
                                break;
                            }
                            // Bit 0x100000 in battleFlags switches to progress mode from the next
                            // frame on.
                            if ((GameWorld.battleFlags & 0x100000) == 0x100000) {
                                dialogResult = 1;
                                break;
                            }
                            // Waiting text 662 is set once, and only when chatLog does not already
                            // contain it.
                            if (chatLog.indexOf(GameText.text(662)) < 0) {
                                chatLog = GameText.text(662);
                            }
                        }
                        break;
                    }

                    case 3:
                        resetState();
                        MessageBanner.reset2();
                        break;

                    default:
                        break;
                }
                break;

            case 15:
                newState = updateCharSelect(event, frameCount);
                break;

            case 16:
                newState = handleCharSelectState(event, frameCount);
                break;

            case 17:
                switch (event) {
                    case 1:
                        // Entry stores the bind request and sets waiting text 665 for the panel.
                        String url = GameWorld.buildBindRequest();
                        GameWorld.setRequestUrl(url);
                        chatLog = GameText.text(665);
                        break;
                    case 2:
                        // While the request is not yet sent, its status is checked and the waiting
                        // panel is rebuilt each frame; loadSavedData's result is the next stage
                        // either way.
                        if (!GameWorld.requestSent) {
                            GameWorld.checkRequestStatus();
                            animation = MenuPanel.createMessage(null, chatLog, -1);
                        }
                        newState = this.loadSavedData();
                        break;
                    case 3:
                        animation = null;
                        break;
                    case 4:
                        if (animation != null) animation.paint(graphics, 0, 0);
                        break;
                    default:
                        break;
                }
                break;

            case 19:
                // 新角色进入游戏
                switch (event) {
                    case 1:
                        // A fresh control queue and a zero server timestamp come before the
                        // new-player request, so no earlier controls or time carry over.
                        Control.queue = new Vector();
                        GameWorld.serverTimestamp = 0;
                        String url = GameWorld.buildNewPlayerRequest();
                        GameWorld.setRequestUrl(url);
                        startLoading(true);
                        dialogReady = true;
                        break;

                    case 2: {
                        // Same progress tracking as stage 11: above 100 moves to the map stage 10.
                        if (dialogResult > 0) {
                            dialogResult = BackgroundLoader.progress;
                            chatLog = GameText.text(664) + dialogResult + "%";
                            if (dialogResult > 100) newState = 10;
                            else newState = 0;
                            break;
                        }

                        if (!GameWorld.requestSent) GameWorld.checkRequestStatus();
                        int stage;
                        // A nonzero loadSavedData result is split into status and next stage; when
                        // a next stage is present, it is returned packed as 8 | (next << 8), e.g.
                        // 0x020A gives 0x208.
                        if ((stage = this.loadSavedData()) != 0) {
                            // 低字节为状态，次低字节为下一阶段
                            int status = stage & 0xff;
                            int nextStage = stage >> 8 & 0xff;
                            stage = status;
                            if (nextStage != 0) {
                                newState = 8 | (nextStage << 8);
                                break;
                            }
                        }

                        // Without a next stage the status behaves as in stage 11: values other
                        // than 0 and 10 become the next stage.
                        if (stage != 10 && stage != 0) {
                            newState = stage;
                            break;
                        }
                        // Bit 0x100000 switches to progress mode; otherwise waiting text 662 is
                        // set once.
                        if ((GameWorld.battleFlags & 0x100000) == 0x100000) {
                            dialogResult = 1;
                            break;
                        }
                        if (chatLog.indexOf(GameText.text(662)) < 0) {
                            chatLog = GameText.text(662);
                        }
                        break;
                    }

                    case 3:
                        // Exit drops character-selection and list data and requests a collection.
                        resetState();
                        listItems = null;
                        labels = null;
                        itemTable = null;
                        focusItem = null;
                        pageItems = null;
                        lastMessage2 = "";
                        selectedPlayer = null;
                        currentItem = null;
                        items = null;
                        cursorSprite = null;
                        System.gc();
                        break;
                    default:
                        break;
                }
                break;

            case 20: // 退出游戏
                switch (event) {
                    case 1:
                        // The exit request carries the battle time, the exit code and the current
                        // map index; loadSavedData's result is the next stage.
                        String url = GameWorld.buildExitRequest(GameWorld.battleTime,
                                GameText.exitCode,
                                (short) GameWorld.currentMapIndex);
                        GameWorld.setRequestUrl(url);
                        startLoading(true);
                        dialogReady = true;
                        break;
                    case 2:
                        if (!GameWorld.requestSent) GameWorld.checkRequestStatus();
                        newState = this.loadSavedData();
                        break;
                    case 3:
                        resetState();
                        break;
                    default:
                        break;
                }
                break;

            case 21:
                // 战斗指令输入
                switch (event) {
                    case 1:
                        // Entry picks the first active slot, hides the soft commands and starts a
                        // six-second resend timer.
                        currentCategory = this.findActiveSlot(0);
                        battleState = 0;
                        setCommands(null, null, true);
                        if (battleView != null) battleView.setShowTurnCount(true);
                        deadline = System.currentTimeMillis() + 6000L;
                        break;

                    case 2: {
                        // When the round's time is used up, the canvas is shown unless a form is,
                        // the scene's info is unhidden, layers are cleared and the wait stage 23
                        // follows.
                        if (GameCanvas.battle.getRemainingTime(GameCanvas.battle.round) <= 0) {
                            if (!isFormShowing()) setDisplay(this);
                            battleView.setInfoHidden(false);
                            this.clearLayers();
                            newState = 23;
                            break;
                        }

                        // Command input runs only while attribute 0 is positive and status 1 is
                        // absent; otherwise the wait stage 23 follows with the turn count hidden.
                        if (GameWorld.player.getAttribute((byte) 0) > 0 && !GameWorld.player.hasStatus(1)) {
                            int keyResult;
                            // A nonzero result from the battle key handler becomes the next stage
                            // at once.
                            if ((keyResult = this.handleBattleKey(frameCount)) != 0) {
                                newState = keyResult;
                                break;
                            }
                            // The deadline is renewed before sending, so a failed send is logged
                            // and retried only after another six seconds, and only while no
                            // request has completed.
                            if (System.currentTimeMillis() > deadline && !GameWorld.isRequestDone()) {
                                String battleRequest = GameWorld.buildBattleRequest(GameCanvas.battle, null);
                                deadline = System.currentTimeMillis() + 6000L;
                                int send;
                                if ((send = GameWorld.sendRequest(battleRequest)) < 0) {
                                    GameText.log("doBattlePlan: Send Error rc=" + send);
                                    break;
                                }
                            }
                            byte[] response;
                            if ((response = GameWorld.getResponseBytes()) != null) {
                                // Any response decides the next stage, 0 included.
                                newState = handleResponse2(response);
                            }
                            break;
                        }

                        if (battleView != null) battleView.setShowTurnCount(false);
                        newState = 23; // 等待画面
                        break;
                    }

                    case 4:
                        if (battleView != null) battleView.paint(graphics);
                        break;
                    default:
                        break;
                }
                break;

            case 22:
                switch (event) {
                    case 1:
                        // This variant gives the battle a forty-second deadline on entry.
                        GameCanvas.battle.deadline = System.currentTimeMillis() + 40000L;
                        currentCategory = this.findActiveSlot(0);
                        battleState = 0;
                        setCommands(null, null, true);
                        if (battleView != null) battleView.setShowTurnCount(true);
                        break;

                    case 2: {
                        // When time runs out, a showing form gets message 987 instead of being
                        // replaced, and stage 26 follows.
                        if (GameCanvas.battle.getRemainingTime(GameCanvas.battle.round) <= 0) {
                            if (isFormShowing()) showMessage(GameText.text(987));
                            else setDisplay(this);
                            battleView.setInfoHidden(false);
                            this.clearLayers();
                            newState = 26;
                            break;
                        }

                        int keyResult;
                        if ((keyResult = this.handleBattleKey(frameCount)) != 0) {
                            newState = keyResult;
                            break;
                        }

                        int result;
                        int status;
                        // A failed soft sync gives 99; otherwise a nonzero parsed response is
                        // reported in chat, text 719 for result 28 and text 720 for any other.
                        if ((status = GameWorld.softSync()) < 0) {
                            GameText.log("Error during SoftSync status=" + status);
                            result = 99;
                        } else {
                            byte[] response;
                            int check;
                            if ((response = GameWorld.getResponseBytes()) != null
                                    && (check = this.handleResponse2(response)) != 0) {
                                if (check == 28) addChatMessageWithType(GameText.text(30), GameText.text(719), (byte) 0);
                                else addChatMessageWithType(GameText.text(30), GameText.text(720), (byte) 0);
                                result = check;
                            } else {
                                result = 0;
                            }
                        }

                        // Any nonzero result clears layers and becomes the next stage; resources
                        // are kept only for results 28 and 25.
                        if (result != 0) {
                            this.clearLayers();
                            if (result != 28 && result != 25) this.releaseResources();
                            newState = result;
                        }
                        break;
                    }

                    case 4:
                        if (battleView != null) battleView.paint(graphics);
                        break;
                    default:
                        break;
                }
                break;

            case 23: // 等侍画面
                switch (event) {
                    case 1:
                        // The sent flag is reset on entry so the first update sends the battle
                        // orders; loading starts with false and does not set dialogReady.
                        GameWorld.requestSent = false;
                        startLoading(false);
                        break;

                    case 2: {
                        if (battleView != null) {
                            battleView.setWaiting(true);
                            battleView.update();
                            // 35 refreshes the screen while waiting.
                            if (frameCount == 35) refreshScreen(false);
                        }

                        // The flag allows one send per response: it is set after a successful
                        // send, and a failed send is logged and tried again next frame.
                        if (!GameWorld.requestSent && !GameWorld.isRequestDone()) {
                            String battleRequest = GameWorld.buildBattleRequest(GameCanvas.battle, battleOrders);
                            int send;
                            if ((send = GameWorld.sendRequest(battleRequest)) < 0) {
                                GameText.log("doBattlePlan: Send Error rc=" + send);
                                break;
                            }
                            GameWorld.requestSent = true;
                        }

                        byte[] response;
                        if ((response = GameWorld.getResponseBytes()) != null) {
                            // A parse result of 0 clears the flag, so the orders are sent again on
                            // the next update.
                            if ((newState = handleResponse2(response)) == 0) {
                                GameWorld.requestSent = false;
                            }
                        }
                        break;
                    }

                    case 3:
                        resetState();
                        break;
                    case 4:
                        // The battle scene is painted first, with the waiting overlay drawn over
                        // it.
                        if (battleView != null) battleView.paint(graphics);
                        drawWaitOverlay(graphics);
                        break;
                    default:
                        break;
                }
                break;

            case 24:
                newState = doBattleAnim(event);
                break;

            case 25: // 离开战斗状态
                switch (event) {
                    case 1:
                        // 放置角色位置
                        GameWorld.player.worldX = GameWorld.player.tileX * 24;
                        GameWorld.player.worldY = GameWorld.player.tileY * 24;
                        if (GameWorld.player != null) GameWorld.player.resetMotion();
                        // The battle-end request is sent once on entry; a mode 0 battle also
                        // updates the player's points through upgradePoints.
                        GameWorld.sendRequest(GameWorld.buildBattleEndRequest(GameCanvas.battle,
                                GameWorld.currentMapIndex));
                        if ((GameCanvas.battle != null) && (GameCanvas.battle.mode == 0)) {
                            GameWorld.playerPoints = GameText.upgradePoints(GameWorld.playerPoints);
                        }
                        break;

                    case 2:
                        // Battle time and map index are reset on every update of this stage.
                        GameWorld.battleTime = 0;
                        GameWorld.currentMapIndex = -1;
                        if ((GameCanvas.battle != null) && (GameCanvas.battle.mode == 1)) {
                            byte[] responseBytes;
                            if ((responseBytes = GameWorld.getResponseBytes()) != null) {
                                // A mode 1 battle waits for a response: when its first byte is 33
                                // it is parsed for the next stage, otherwise (an empty one
                                // included) stage 11 follows.
                                newState = ((responseBytes.length > 0) && (responseBytes[0] == 33)) ? handleResponse2(responseBytes) : 11;
                            }
                        } else {
                            // Other modes set status 28 on the player and return to the map stage
                            // 10 at once.
                            if (GameWorld.player != null) GameWorld.player.setStatus((byte) 28, 1);
                            newState = 10;
                        }
                        break;

                    case 3:
                        releaseResources();
                        this.clearLayers();
                        MessageBanner.reset2();
                        break;
                    default:
                        break;
                }
                break;

            case 26:
                newState = this.updateLogout(event);
                break;

            case 27:
                newState = this.updateErrorStage(event);
                break;

            case 28: // 开始战斗
                switch (event) {
                    case 1:
                        if (battleView != null) {
                            // The previous scene's sprites are released and a collection is
                            // requested before the new battle loads.
                            battleView.releaseSprites();
                            battleView = null;
                            System.gc();
                        }
                        currentCategory = 0;
                        frameDelay = 10;
                        startLoading(true);
                        dialogReady = true;
                        // A showing form is told about the battle with texts 988 and 306 instead
                        // of being replaced.
                        if (isFormShowing()) showMessage(GameText.text(988) + GameText.text(306));
                        else setDisplay(this);
                        break;

                    case 2:
                        // The stage keeps waiting, logging each frame, until both the battle and
                        // its model list are present.
                        if (battle == null) {
                            GameText.log("doBattleStart: battle is null");
                            break;
                        }
                        if (battle.models == null) {
                            GameText.log("doBattleStart: battle.modelList is null");
                            break;
                        }
                        // The scene is built from the battle models and the current map, and stage
                        // 21 takes command input.
                        battleView = new BattleScene(battle.models, GameWorld.map);
                        newState = 21;
                        break;

                    case 3:
                        resetState();
                        break;

                    default:
                        break;
                }
                break;

            case 31:
                newState = this.updateServerList(event, frameCount);
                break;

            case 32: // 选择服务器
                newState = this.handleStageState(event, frameCount);
                break;

            case 33:
                // 游客登录
                switch (event) {
                    case 1:
                        // Entry shows the top menu and clears the sent flag so the first update
                        // sends the tourist request.
                        this.showTopMenu(true);
                        GameWorld.requestSent = false;
                        startLoading(true);
                        dialogReady = true;
                        dialogMode = 0;
                        break;

                    case 2: {
                        if (!GameWorld.requestSent) {
                            PlayerInfo testInfo;
                            if ((testInfo = currentItem) == null) {
                                newState = 1;
                                break;
                            }
                            // The request carries the appearance from currentItem and is sent
                            // once, with the flag set right after.
                            String url = GameWorld.buildTouristRequest(testInfo.hairStyle, testInfo.gender,
                                    testInfo.modelType, testInfo.colour);
                            GameWorld.sendRequest(url);
                            GameWorld.requestSent = true;
                        }

                        byte[] response;
                        if ((response = GameWorld.getResponseBytes()) != null) {
                            // A negative parse result is logged and the flow returns to stage 1.
                            if ((newState = handleResponse2(response)) < 0) {
                                GameText.log("Error doConnTouristLogin: stage|status=" + newState);
                                newState = 1;
                            }
                        }
                        break;
                    }

                    default:
                        break;
                }
                break;

            case 34:
                switch (event) {
                    case 1: {
                        // Account form with the stored key and a numeric region field; both become
                        // GameWorld values on confirmation.
                        Form loginForm = new Form(GameText.text(997));
                        loginForm.append(new TextField(GameText.text(1002), "" + GameWorld.sessionKeyA, 20, TextField.ANY));
                        loginForm.append(new TextField(GameText.text(23), GameWorld.regionName, 20, TextField.NUMERIC));
                        loginForm.addCommand(okCommand);
                        loginForm.addCommand(cancelCommand2);
                        loginForm.setCommandListener(this);
                        this.form = loginForm;
                        setDisplay(loginForm);
                        break;
                    }

                    case 2:
                        switch (frameCount) {
                            case 65536: {
                                String[] str = readFormValues(form);
                                // Both values are needed: an invalid account shows alert 693,
                                // while an empty account or region stays on the form with no
                                // alert.
                                if (str.length >= 2) {
                                    if (GameText.isValidAccount(str[0])) {
                                        if (!str[1].equals("") && !str[0].equals("")) {
                                            GameWorld.sessionKeyA = str[0];
                                            GameWorld.regionName = str[1];
                                            menuDepth = 34;
                                            newState = 32;
                                        }
                                        break;
                                    }
                                    showAlert(GameText.text(693), form);
                                }
                                break;
                            }
                            case 65540:
                                newState = 1;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 3:
                        setDisplay(this);
                        break;

                    default:
                        break;
                }
                break;

            case 35:
                newState = this.updateLogin(event);
                break;

            case 36:
                switch (event) {
                    case 1:
                        // The screen offers OK and back: 65536 records end state 3 and exits
                        // through stage 99, and 65537 returns to stage 1.
                        setCommands(okCommand, backCommand, true);
                        break;

                    case 2:
                        switch (frameCount) {
                            case 65536:
                                endState = 3;
                                newState = 99;
                                break;
                            case 65537:
                                newState = 1;
                                break;
                            default:
                                break;
                        }
                        break;

                    case 4:
                        // Fills the screen black and draws the line in white, centred horizontally
                        // 10 pixels above the centre point.
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                        graphics.setColor(0xffffff);
                        graphics.drawString("更多热门游戏下载", HudRenderer.centerX, HudRenderer.centerY - 10, Graphics.TOP | Graphics.HCENTER);
                        break;
                    default:
                        break;
                }
                break;

            case 99: // Exit Game
                // Exit returns 99 immediately, whatever the event.
                return 99;

            case 255: // 错误画面
                switch (event) {
                    case 2:
                        // 35 or 53 (Canvas KEY_POUND or KEY_NUM5) leaves the error screen through
                        // exit stage 99.
                        if (frameCount == 35 || frameCount == 53) {
                            newState = 99;
                        }
                        break;

                    case 3:
                        clearLayers();
                        break;

                    case 4: {
                        HudRenderer.clearToColor(graphics, 0);
                        // The error text and hint 680 are wrapped to the screen width and drawn in
                        // white on black.
                        String sb = GameText.errorText + "\n" + GameText.text(680);
                        String[] aMsg = GameText.wrapText(sb, GameText.lineFont, HudRenderer.screenWidth);
                        HudRenderer.drawTextLines(graphics, 0xffffff, aMsg, null, null, null);
                        break;
                    }

                    default:
                        break;
                }
                break;

            default:
                // The log splits the stage into its second byte and low byte, e.g. 0x0305 logs
                // "Unknown stage: 3_5"; an unknown stage always moves to the error screen 255.
                GameText.log("Unknown stage: " + ((degree >> 8) & 0xff) + "_" + (degree & 0xff));
                newState = 255;
                break;
        }

        // 0 keeps the current stage; any other value is the stage to switch to.
        return newState;
    }
}
