package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import mi.MainMidlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    private static Command cmdLeft = null;
    private static Command cmdRight = null;
    private static byte lastKeyState = -1;
    private static byte lastKeyAction = -1;
    private static Command cmdOk;
    private static Command cmdCancel;
    private static Command cmdMenu;
    private static Command cmdSend;
    private static Command cmdDelete;
    private static Command cmdHelp;
    private static Command cmdExit;
    private static int frameCounter = 0;
    private static int menuState = 0;
    private static long lastTickTime = 0L;
    private static int tickCount = 0;
    public static int frameCount = 0;
    public static int pageIndex = 0;
    private Form form = null;
    public static long lastActionTime = 0L;
    private static long waitDeadline = 0L;
    private static boolean busy;
    private static Screen activeDialog;
    private static boolean busy2 = false;
    private static String waitMessage = "";
    private static int progress = -1;
    public static long startTime;
    private Image backgroundImage = null;
    private static byte keyMode;
    private static String[] messageLines = null;
    private int scrollOffset = 0;
    private static boolean firstRun = true;
    private Role activeTab;
    private Role[] buttons;
    private Scene board;
    private static boolean waitingForAccount = false;
    private static boolean accountRequested = false;
    private Role cursor;
    private String requestText = null;
    private Role cursorSprite = null;
    public static String statusText2 = "";
    public static int[] counters;
    private static String[] labelsA;
    private static String[][] detailTable;
    private int menuIndex;
    private static int lineWidth = 80;
    private int lineHeight;
    private boolean redrawAll = true;
    private boolean redrawMap = true;
    private MessageBox waitPanel = null;
    private static boolean serverSwitch = false;
    private static boolean paused = false;
    public static String noticeText = null;
    private static byte connectMode = 0;
    private static boolean closing = false;
    public static final String[] npcSprites = {"npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"};
    public static final String[] npcSpritesAlt = {"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
    private static Graphics screenGraphics;
    private static int frameIndex = 0;
    public static int listOffset = 0;
    public static int cursorY = 0;
    public static int listCount = 0;
    private static short selectedId = -1;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraMode = 0;
    private static boolean soundOn = true;
    private static long lastPaintTime = 0L;
    private static int touchX = -1;
    private static int touchY = -1;
    public static boolean touchActive = false;
    private byte touchPhase = 0;
    public static SoftButton leftKeyArea = null;
    public static SoftButton rightKeyArea = null;
    private static int areaWidth;
    private static int canvasWidth;
    private static int canvasHeight;
    public static int selectedIndex = 0;
    private static Form channelForm = null;
    private static Form activeForm = null;
    private static TextField inputField = null;
    public static String inputText = "";
    public static Vector chatMessages = new Vector<>();
    public static Vector systemMessages = new Vector<>();
    public static Vector pendingItems;
    public static Registry catalog;
    private byte category;
    private int cursorIndex = 0;
    private static boolean exiting;
    private byte focusState = 0;
    private Alert confirmAlert;
    public static short currentMapId;
    private int chatIndex = 0;
    public static byte gameMode;
    private static String[] menuLabels;
    private static short screenMode;
    public static Vector messageQueue;
    private static int lastFlag;

    /** Entering a game starts with empty chat logs: the chat lines and the system lines. */
    private static void clearMessages() {
        messages.removeAllElements();
        messageList.removeAllElements();
    }

    /**
     * The account SMS costs the player a message fee, so it is sent only from a phone that
     * reports an SMS service centre (read at startup) and only with a number to send it to.
     */
    private boolean confirmSms() {
        return DataLoader.smsCenter != null && !"".equals(DataLoader.smsCenter.trim())
                && GameUtils.smsNumber != null && !"".equals(GameUtils.smsNumber.trim());
    }

    /**
     * State 27, the map change: the world loop (flag 8 of the pending actions) or a script step
     * has moved the player to a map that is not loaded. Entering asks for the whole world state
     * with the queued actions (r=13 with the cache flags, which take in the map block) under the
     * wait dialog; the reply (type 13) names the next state, 10 once the units arrived.
     */
    private int runTasks(int phase) {
        switch (phase) {
            case 1:
                startWaiting(true);
                DataLoader.currentUrl = DataLoader.buildStateUrl(DataLoader.getDefaultFlags(), Command2.drainAndEncode(true), false);
                break;
            case 2: {
                int status;
                if ((status = pollOnce()) != 199 && status != 0) {
                    return status;
                }
                break;
            }
            case 3:
                stopWaiting();
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * State 38, reached after a login of type 66 (the account was just registered): the account's
     * options are asked for (r=58), and their reply shows them in the login form (the reply checks
     * for this state). Once no request is pending and the prompt is closed, the login goes on to
     * the server list (8) as a type-60 login does.
     */
    private int runRecharge(int phase) {
        switch (phase) {
            case 1:
                startWaiting(false);
                DataLoader.sendRequest(DataLoader.buildUidQuery());
                break;
            case 2: {
                int status;
                if ((status = pollData(false)) != 199 && status != 0) {
                    return status;
                }
                if (!DataLoader.isRequestDone() && peekScreen() == null) {
                    return 8;
                }
                break;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * State 42, the waiting queue the reply 97 put the player in: the wait dialog stays up and
     * the request that joined the queue is sent again whenever none is pending; a reply that names
     * another state (the server letting the player in, or an error) ends the wait.
     */
    private int runGifts(int phase) {
        switch (phase) {
            case 1:
                startWaiting(true);
                break;
            case 2: {
                int status;
                if ((status = pollOnce()) != 199 && status != 0 && status != 42) {
                    return status;
                }
                break;
            }
            case 3:
                stopWaiting();
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Runs one phase of a state: 1 enters it, 2 updates it with a command code,
     * 3 leaves it and 4 paints it. Returns the state to switch to, or 0 to stay.
     */
    private int runState(int state, int phase, int command) {
        // Phase 2 first filters input and offers it to the chat forms or the top screen. The
        // per-state switch below still runs unless the screen asked for a state change.
        if (phase == 2) {
            // While a load or the account lookup is running, every command, key and pointer press
            // is dropped. Nothing queued during the wait acts once it ends.
            if (busy || waitingForAccount) {
                command = 0;
                menuState = 0;
                resetTouch();
            }
            // A tap inside the left soft button becomes that button's command through
            // pressSoftKey(-6). The command is then taken from pendingCommand, which is reset, and
            // the pointer is cleared.
            if (touchActive && cmdLeft != null && leftKeyArea != null && leftKeyArea.contains(touchX, touchY)) {
                keyPressed(-6);
                command = frameCounter;
                frameCounter = 0;
                resetTouch();
            }
            // The same applies to the right soft button through pressSoftKey(-7).
            if (touchActive && cmdRight != null && rightKeyArea != null && rightKeyArea.contains(touchX, touchY)) {
                keyPressed(-7);
                command = frameCounter;
                frameCounter = 0;
                resetTouch();
            }
            // Commands that arrive while the chat form is shown are handled here and then zeroed,
            // so the state handler below never sees them.
            if (MainMidlet.display.getCurrent() == activeForm) {
                int chatCommand = command;
                GameCanvas canvas = this;
                // 65541 sends the typed text. Empty or blank input does nothing and leaves the
                // form open.
                if (chatCommand == 65541) {
                    String text;
                    if ((text = inputField.getString()) != null && !"".equals(text.trim())) {
                        // Line breaks become spaces, so the message goes out as one line.
                        if (text.indexOf("\n") >= 0) {
                            text = GameUtils.joinWith(text, "\n", " ");
                        }
                        // Channel 107 goes to the current chatTarget through sendPrivateChat
                        // instead of the prefixed channel path.
                        if (screenMode == 107) {
                            appendLog(inputText, text);
                            canvas.setDisplay(canvas);
                        } else if (text.length() > 2 && (text.charAt(0) == '.' || text.charAt(0) == '\u3002')
                                && text.charAt(1) != '.' && text.charAt(1) != '\u3002') {
                            // a single leading dot sends the text without a channel prefix
                            DataLoader.sendCommand(GameUtils.hexEncodeUtf8(text));
                            canvas.setDisplay(canvas);
                        } else {
                            // On the normal path the channel prefix is put in front of the text
                            // before escaping, so the prefix is escaped along with it. ".hi" takes
                            // the dot branch above, while "..hi" and ".h" both land here and get
                            // the prefix.
                            String prefix = ColoredLine.symbolFor(screenMode);
                            DataLoader.sendCommand(GameUtils.hexEncodeUtf8(new StringBuffer().append(prefix).append(text).toString()));
                            short channel;
                            // Messages on channels 109 and 107 are also copied into the local chat
                            // log. The stored text starts with the channel number as a char, and
                            // the rank is doubled. Rank 3 is stored as 6, and a rank of 64 or more
                            // overflows the byte cast.
                            if (((channel = screenMode) == 109 || channel == 107) && DataLoader.localPlayer != null) {
                                addMessage(new ColoredLine(DataLoader.localPlayer.name, DataLoader.localPlayer.id,
                                        new StringBuffer().append((char) channel).append(text).toString(),
                                        (byte) (DataLoader.localPlayer.rank << 1)));
                            }
                            reshowScreen(false);
                            canvas.setDisplay(canvas);
                        }
                    }
                } else if (chatCommand == 65546) {
                    // The channel form is rebuilt on every open, so its preselected entry matches
                    // the current chatChannel.
                    channelForm = null;
                    channelForm = new Form(GameUtils.text(484));
                    String[] channels = GameUtils.channelNames();
                    // Type 1 is Choice.EXCLUSIVE, a single-choice list.
                    ChoiceGroup group = new ChoiceGroup("", 1, channels, null);
                    int index;
                    // A channel index past the end of the list falls back to the first entry.
                    if ((index = GameUtils.channelIndex(screenMode)) >= channels.length) {
                        index = 0;
                    }
                    group.setSelectedIndex(index, true);
                    channelForm.append(group);
                    ((Displayable) channelForm).addCommand(cmdOk);
                    ((Displayable) channelForm).setCommandListener(canvas);
                    canvas.setDisplay((Displayable) channelForm);
                } else if (chatCommand == 65547) {
                    Screen picker;
                    (picker = new GridMenu()).setOffset((byte) 0, (byte) 1);
                    picker.setListener(canvas);
                    canvas.pushScreen(picker);
                    // The picker is pushed onto the canvas and the canvas is shown, which takes
                    // the chat form off the display.
                    MainMidlet.display.setCurrent(canvas);
                } else if (chatCommand == 65548) {
                    Screen panel;
                    (panel = new PetScreen((short) 175, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight))
                            .setOffset((byte) -1, (byte) 1);
                    panel.setListener(canvas);
                    canvas.pushScreen(panel);
                    MainMidlet.display.setCurrent(canvas);
                } else if (chatCommand == 65549) {
                    Screen panel;
                    (panel = new ScrollListMenu(GameRenderer.screenWidth, GameRenderer.screenHeight)).type = 176;
                    panel.setOffset((byte) -1, (byte) 1);
                    panel.setListener(canvas);
                    canvas.pushScreen(panel);
                    MainMidlet.display.setCurrent(canvas);
                } else if (chatCommand == 65550) {
                    String text = inputField.getString();
                    // The tag is appended only while the result stays under 40 characters. With
                    // the 8-character tag, text of up to 31 characters takes it (31 + 8 = 39);
                    // text of 32 or more is left unchanged.
                    String tag = "[aF4240]";
                    if (text.length() < 40 - tag.length()) {
                        inputField.setString(new StringBuffer().append(text).append(tag).toString());
                    }
                    // In both cases the chat form is shown again so typing can continue.
                    if (activeForm != null) {
                        canvas.setDisplay((Displayable) activeForm);
                    }
                } else if (chatCommand == 65537) {
                    // 65537 leaves the chat form for the canvas without sending anything.
                    canvas.setDisplay(canvas);
                }
                command = 0;
            } else if (MainMidlet.display.getCurrent() == channelForm) {
                int channelCommand = command;
                GameCanvas canvas = this;
                boolean close = false;
                if (channelCommand == 65536) {
                    if (channelForm != null) {
                        ChoiceGroup group = (ChoiceGroup) channelForm.get(0);
                        screenMode = GameUtils.channelAt(group.getSelectedIndex());
                        reshowScreen(false);
                        close = true;
                    }
                } else if (channelCommand == 65537) {
                    close = true;
                }
                if (close) {
                    if (activeForm != null) {
                        canvas.setDisplay((Displayable) activeForm);
                    } else {
                        canvas.setDisplay(canvas);
                    }
                }
                command = 0;
            } else {
                Screen screen;
                // Screens receive input only while overlayLevel is below 50.
                if (category < 50 && (screen = peekScreen()) != null) {
                    int touchX = -1;
                    int touchY = -1;
                    // Pointer coordinates are passed only while a press is recorded; otherwise the
                    // screen receives -1, -1.
                    if (touchPhase != 0) {
                        touchX = GameCanvas.touchX;
                        touchY = GameCanvas.touchY;
                    }
                    int keyCode = menuState;
                    int screenCommand = command;
                    GameCanvas canvas = this;
                    int next;
                    if (screen == null) {
                        next = 0;
                    } else {
                        // While the canvas's input form or confirm alert is showing, the command
                        // is a form response. It is routed by the type of the screen on top.
                        if (MainMidlet.display.getCurrent() == canvas.form
                                || MainMidlet.display.getCurrent() == canvas.confirmAlert) {
                            int formCommand = screenCommand;
                            // A handler may leave this block early with break dispatch. The
                            // command is still cleared afterwards.
                            dispatch: {
                                if (screen.type == 192) {
                                    RentForm lease = (RentForm) screen;
                                    // In these handlers 65540 closes the form and 65536 submits
                                    // it.
                                    if (formCommand == 65540) {
                                        canvas.setDisplay(canvas);
                                    } else {
                                        String text;
                                        if (formCommand == 65536 && ((text = canvas.getFirstFieldText()) != null && !"".equals(text))) {
                                            // Kind 5 takes a numeric rent and kind 3 takes text;
                                            // other kinds commit without reading the input. Empty
                                            // input leaves the form up with nothing changed.
                                            if (lease.menu.selectedIndex == 5) {
                                                int rent;
                                                // A rent below the minimum for the current index
                                                // resets the stored rent to that minimum and shows
                                                // the error over the form. Nothing is committed, so
                                                // another value can be entered.
                                                if ((rent = GameUtils.parseIntOr(text, 0)) < lease.minPrices[lease.priceTier]) {
                                                    lease.rentPrices[lease.priceTier] = lease.minPrices[lease.priceTier];
                                                    showAlert("\u5c0f\u4e8e\u6700\u4f4e\u79df\u91d1", canvas.form);
                                                } else {
                                                    lease.rentPrices[lease.priceTier] = rent;
                                                    lease.rebuildMenu();
                                                    canvas.setDisplay(canvas);
                                                }
                                            } else if (lease.menu.selectedIndex == 3) {
                                                // Text that fails Strings.isValidText is refused and
                                                // the form stays open.
                                                if (!GameUtils.isValidName(text)) {
                                                    showAlert("\u542b\u6709\u975e\u6cd5\u5b57\u7b26: \u7a7a\u683c % & \u7b49",
                                                            canvas.form);
                                                } else {
                                                    lease.introduction = text;
                                                    lease.rebuildMenu();
                                                    canvas.setDisplay(canvas);
                                                }
                                            } else {
                                                lease.rebuildMenu();
                                                canvas.setDisplay(canvas);
                                            }
                                        }
                                    }
                                } else if (screen.type == 97) {
                                    ListView roleList = (ListView) screen;
                                    if (formCommand == 65540) {
                                        canvas.setDisplay(canvas);
                                    } else if (formCommand == 65536) {
                                        String text;
                                        if ((text = canvas.getFirstFieldText()) != null && "123".equals(text)) {
                                            Unit2 role;
                                            // With no selected role the dialog just closes;
                                            // otherwise the role id goes out as a chat line. Any
                                            // other input shows the error and keeps the form.
                                            if ((role = (Unit2) roleList.getSelectedItem()) == null) {
                                                canvas.setDisplay(canvas);
                                                canvas.popCurrentScreen();
                                            } else {
                                                DataLoader.sendCommand(new StringBuffer().append("xthrone ").append(role.id).toString());
                                                canvas.setDisplay(canvas);
                                                canvas.popCurrentScreen();
                                            }
                                        } else {
                                            showAlert(new StringBuffer().append(GameUtils.text(512)).append(GameUtils.text(328))
                                                    .toString(), canvas.form);
                                        }
                                    }
                                } else if (screen.type == 114) {
                                    ProfileEditScreen editor = (ProfileEditScreen) screen;
                                    // fieldIndex picks which profile attribute the input replaces.
                                    // This numbering differs from type 207 below: field 2 is the
                                    // description here but the level there.
                                    int field = editor.fieldIndex();
                                    ProfileData profile;
                                    // With no profile the command is ignored and the form stays
                                    // up.
                                    if ((profile = editor.profile()) != null) {
                                        if (formCommand != 65540) {
                                            if (formCommand == 65536) {
                                                String text;
                                                // A null input is stored as an empty string. Numeric
                                                // fields go through Strings.parseInt with 0 as the
                                                // second argument.
                                                if ((text = canvas.getFirstFieldText()) == null) {
                                                    text = "";
                                                }
                                                switch (field) {
                                                    case 1:
                                                        profile.name = text;
                                                        break;
                                                    case 2:
                                                        profile.description = text;
                                                        // Only a description change calls editor.refresh().
                                                        editor.refresh();
                                                        break;
                                                    case 3:
                                                        profile.level = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 4:
                                                        profile.price = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 5:
                                                        profile.attack = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 6:
                                                        profile.defense = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 7:
                                                        profile.speed = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 8:
                                                        profile.hp = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 9:
                                                        profile.mp = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 10:
                                                        profile.luck = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                canvas.setDisplay(canvas);
                                                // inputForm is dropped after both OK and cancel, so
                                                // no finished form stays referenced.
                                                canvas.form = null;
                                            }
                                        } else {
                                            canvas.setDisplay(canvas);
                                            canvas.form = null;
                                        }
                                    }
                                } else if (screen.type == 207) {
                                    // This follows the same flow as type 114 with its own field
                                    // order: 1 name, 2 level, 3 price, 4 hp, 5 mp, 6 luck, 7
                                    // attack, 8 defense, 9 speed, 10 description.
                                    ProfileFormScreen editor = (ProfileFormScreen) screen;
                                    int field = editor.fieldIndex();
                                    ProfileData profile;
                                    if ((profile = editor.profile()) != null) {
                                        if (formCommand != 65540) {
                                            if (formCommand == 65536) {
                                                String text;
                                                if ((text = canvas.getFirstFieldText()) == null) {
                                                    text = "";
                                                }
                                                switch (field) {
                                                    case 1:
                                                        profile.name = text;
                                                        break;
                                                    case 2:
                                                        profile.level = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 3:
                                                        profile.price = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 4:
                                                        profile.hp = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 5:
                                                        profile.mp = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 6:
                                                        profile.luck = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 7:
                                                        profile.attack = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 8:
                                                        profile.defense = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 9:
                                                        profile.speed = GameUtils.parseIntOr(text, 0);
                                                        break;
                                                    case 10:
                                                        profile.description = text;
                                                        editor.refresh();
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                canvas.setDisplay(canvas);
                                                canvas.form = null;
                                            }
                                        } else {
                                            canvas.setDisplay(canvas);
                                            canvas.form = null;
                                        }
                                    }
                                } else if (screen.type == 12) {
                                    SellScreen sell = (SellScreen) screen;
                                    if (formCommand == 65540) {
                                        canvas.setDisplay(canvas);
                                    } else if (formCommand == 65536) {
                                        Inventory inventory = DataLoader.getItemTable();
                                        Item item = sell.item();
                                        int[] amounts;
                                        // Here readAmounts gives count, gold, silver and copper in
                                        // that order. The count may not exceed what the item
                                        // holds, and each price is capped at 50000. Passing these
                                        // checks keeps the count within the item's short count for
                                        // the cast below.
                                        if ((amounts = canvas.readFormValues(item.count))[0] > item.count) {
                                            showAlert(new StringBuffer().append(GameUtils.text(1033)).append(item.count)
                                                    .toString(), canvas.form);
                                        } else if (amounts[1] > 50000) {
                                            showAlert(new StringBuffer().append(GameUtils.text(397)).append(GameUtils.text(1091))
                                                    .append(50000).toString(), canvas.form);
                                        } else if (amounts[2] > 50000) {
                                            showAlert(new StringBuffer().append(GameUtils.text(398)).append(GameUtils.text(1091))
                                                    .append(50000).toString(), canvas.form);
                                        } else if (amounts[3] > 50000) {
                                            showAlert(new StringBuffer().append(GameUtils.text(399)).append(GameUtils.text(1091))
                                                    .append(50000).toString(), canvas.form);
                                        } else {
                                            // The new price is written into the item, then the
                                            // inventory is refreshed from GameState.stallItems.
                                            item.setPrice(amounts[1], amounts[2], amounts[3], (short) amounts[0]);
                                            inventory.update(DataLoader.emptyList);
                                            canvas.setDisplay(canvas);
                                        }
                                    }
                                } else if (screen.type != 14 && screen.type != 46) {
                                    if (screen.type == 88) {
                                        ItemScreen3 give = (ItemScreen3) screen;
                                        if (formCommand == 65540) {
                                            canvas.setDisplay(canvas);
                                        } else if (formCommand == 65536) {
                                            // The item comes from selectedSlot in the inventory.
                                            // Nothing happens if that slot is empty or the screen
                                            // has no target.
                                            int slot = pageIndex;
                                            Inventory inventory;
                                            Item2 item;
                                            Birthday target;
                                            if ((item = (inventory = DataLoader.getItemTable()).getItem((short) slot)) != null
                                                    && (target = give.getSelectedItem()) != null) {
                                                short count = item.count;
                                                int amount;
                                                // The amount must be between 1 and the item's count
                                                // inclusive; anything else shows the error and keeps
                                                // the form.
                                                if ((amount = GameUtils.parseIntOr(canvas.getFirstFieldText(), 0)) > 0 && amount <= count) {
                                                    // The request carries the item's slot as "&pos="
                                                    // after the built item request. The reply is awaited
                                                    // as 94.
                                                    String request = DataLoader.buildMonsterUrl((byte) 3, target.id, amount);
                                                    DataLoader.sendRequest(new StringBuffer().append(request).append("&pos=")
                                                            .append(item.tier).toString());
                                                    restartWaiting(94);
                                                    canvas.setDisplay(canvas);
                                                } else {
                                                    showAlert(GameUtils.text(1091), canvas.form);
                                                }
                                            }
                                        }
                                    } else if (screen.type == 85) {
                                        if (formCommand == 65540) {
                                            canvas.setDisplay(canvas);
                                        } else {
                                            String text;
                                            if (formCommand == 65536 && ((text = canvas.getFirstFieldText()) != null && !"".equals(text.trim()))) {
                                                // A new keyword always restarts at page 0, and the
                                                // trimmed keyword is kept in
                                                // GameState.searchKeyword.
                                                cursorY = 0;
                                                searchKeyword = text.trim();
                                                DataLoader.sendRequest(DataLoader.buildValueUrl(2, 0, searchKeyword, cursorY, 30));
                                                restartWaiting(93);
                                                canvas.popCurrentScreen();
                                                canvas.setDisplay(canvas);
                                            }
                                        }
                                    } else if (screen.type == 47) {
                                        // Buying takes two steps. The first OK computes totals and
                                        // fees and shows them in confirmAlert. The second OK,
                                        // while confirmAlert is set, checks funds and sends the
                                        // order. Cancel while the alert is up returns to the input
                                        // form instead of leaving.
                                        SellScreen shop = (SellScreen) screen;
                                        if (formCommand == 65540) {
                                            if (canvas.confirmAlert != null) {
                                                MainMidlet.display.setCurrent(canvas.form);
                                                ((Displayable) canvas.form).setCommandListener(canvas);
                                                canvas.confirmAlert = null;
                                            } else {
                                                canvas.setDisplay(canvas);
                                            }
                                        } else {
                                            Inventory inventory;
                                            Item item;
                                            if (formCommand == 65536 && (inventory = DataLoader.getItemTable()) != null
                                                    && (item = shop.item()) != null) {
                                                int[] amounts;
                                                int count = (amounts = canvas.readFormValues(999))[0];
                                                int gold = amounts[1];
                                                int silver = amounts[2];
                                                int copper = amounts[3];
                                                // The caps are 500000 gold and 1000000 silver or
                                                // copper per unit. Totals multiply by the count and
                                                // stay inside int range: 999 at 500000 gold gives
                                                // 499,500,000.
                                                if (gold > 500000) {
                                                    showAlert(new StringBuffer().append(GameUtils.text(397)).append(GameUtils.text(1091))
                                                            .append(500000).toString(), canvas.form);
                                                } else if (silver > 1000000) {
                                                    showAlert(new StringBuffer().append(GameUtils.text(398)).append(GameUtils.text(1091))
                                                            .append(1000000).toString(), canvas.form);
                                                } else if (copper > 1000000) {
                                                    showAlert(new StringBuffer().append(GameUtils.text(399)).append(GameUtils.text(1091))
                                                            .append(1000000).toString(), canvas.form);
                                                } else {
                                                    // Fees are computed on the totals. fees[0] is added
                                                    // to silver and fees[1] to copper; gold carries no
                                                    // fee.
                                                    int[] fees = GameUtils.scaleValues(gold * count, silver * count, copper * count);
                                                    if (canvas.confirmAlert != null) {
                                                        // second OK: the order was confirmed in the alert
                                                        canvas.confirmAlert = null;
                                                        // The confirm alert was already cleared above, so
                                                        // any failure below makes the next OK ask for
                                                        // confirmation again. Each coin kind is checked
                                                        // separately against the player's balance, with no
                                                        // conversion between gold, silver and copper.
                                                        if (DataLoader.localPlayer.gold >= gold * count
                                                                && DataLoader.localPlayer.silver >= silver * count + fees[0]
                                                                && DataLoader.localPlayer.copper >= copper * count + fees[1]) {
                                                            if (!GameUtils.isWithinLimit(gold * count, silver * count + fees[0],
                                                                    copper * count + fees[1])) {
                                                                MainMidlet.display.setCurrent(canvas.form);
                                                                ((Displayable) canvas.form).setCommandListener(canvas);
                                                                // Message 1269 receives feeRate and feeRate / 100
                                                                // with integer division. A feeRate of 250 gives
                                                                // "250" and "2".
                                                                showAlert(TextFormat.format(GameUtils.text(1269),
                                                                        new String[]{new StringBuffer().append("")
                                                                        .append(Strings.feeRate).toString(),
                                                                        new StringBuffer().append("")
                                                                        .append(Strings.feeRate / 100).toString()}),
                                                                        canvas.form);
                                                            } else {
                                                                item.setPrice(gold, silver, copper, (short) count);
                                                                String request = DataLoader.buildFindUrl(
                                                                        DataLoader.encodeLongRequest((byte) item.slot, item.priceGold,
                                                                                item.priceSilver, item.priceCopper,
                                                                                item.saleCount, item.id), (byte) 2);
                                                                // The wait for reply 92 is set up before the order
                                                                // is sent.
                                                                restartWaiting(92);
                                                                DataLoader.sendRequest(request);
                                                                canvas.setDisplay(canvas);
                                                            }
                                                        } else {
                                                            MainMidlet.display.setCurrent(canvas.form);
                                                            ((Displayable) canvas.form).setCommandListener(canvas);
                                                            showAlert(GameUtils.text(267), canvas.form);
                                                        }
                                                    } else {
                                                        String unitPrice = GameUtils.buildCountText(gold, silver, copper, "", " ", true);
                                                        String total = GameUtils.buildCountText(gold * count, silver * count,
                                                                copper * count, "", " ", true);
                                                        String fee = GameUtils.buildCountText(0, fees[0], fees[1], "", " ", true);
                                                        String sum = GameUtils.buildCountText(gold * count, silver * count + fees[0],
                                                                copper * count + fees[1], "", " ", true);
                                                        String[] args = {new StringBuffer().append("").append(count)
                                                                .toString(), unitPrice, total, fee, sum};
                                                        String message = TextFormat.format(GameUtils.text(1255), args);
                                                        canvas.confirmAlert = new Alert("", message, null, AlertType.INFO);
                                                        // A timeout of -2 is Alert.FOREVER, so the alert
                                                        // stays up until OK or cancel is chosen.
                                                        canvas.confirmAlert.setTimeout(-2);
                                                        canvas.confirmAlert.addCommand(cmdOk);
                                                        canvas.confirmAlert.addCommand(cmdMenu);
                                                        canvas.confirmAlert.setCommandListener(canvas);
                                                        MainMidlet.display.setCurrent(canvas.confirmAlert);
                                                    }
                                                }
                                            }
                                        }
                                    } else if (screen.type == 143) {
                                        if (formCommand == 65540) {
                                            canvas.setDisplay(canvas);
                                        } else {
                                            String text;
                                            if (formCommand == 65536 && ((text = canvas.getFirstFieldText()) != null && !"".equals(text.trim()))) {
                                                // searchMode is set to 1 together with this query;
                                                // the reply is awaited as 84.
                                                lastFlag = 1;
                                                DataLoader.sendRequest(DataLoader.buildGuildUrl(1, 5, 0, text));
                                                restartWaiting(84);
                                                canvas.popCurrentScreen();
                                                canvas.setDisplay(canvas);
                                            }
                                        }
                                    } else if (screen.type == 61) {
                                        if (formCommand == 65540) {
                                            canvas.popCurrentScreen();
                                            canvas.setDisplay(canvas);
                                            canvas.form = null;
                                        } else if (formCommand == 65536) {
                                            String text;
                                            if ((text = canvas.getFirstFieldText()) != null && !"".equals(text.trim())) {
                                                // The dialog and form are closed, and inputForm is
                                                // cleared, before applyInput runs. Blank input shows
                                                // error 539 instead.
                                                canvas.popCurrentScreen();
                                                canvas.setDisplay(canvas);
                                                canvas.form = null;
                                                canvas.handleChatInput(text);
                                            } else {
                                                showAlert(GameUtils.text(539), canvas.form);
                                            }
                                        }
                                    } else if (screen.type == 125) {
                                        if (formCommand == 65540) {
                                            // Cancel here also closes the screen, not just the
                                            // form.
                                            canvas.popCurrentScreen();
                                            canvas.setDisplay(canvas);
                                        } else if (formCommand == 65536) {
                                            // The form must hold TextFields at positions 0 and 1.
                                            int first = GameUtils.parseIntOr(((TextField) canvas.form.get(0)).getString().trim(), 0);
                                            int second = GameUtils.parseIntOr(((TextField) canvas.form.get(1)).getString().trim(), 0);
                                            // The checks run in this order: each value at most
                                            // 9999999, then each within GameState.maxGold and
                                            // maxSilver, then at least one value reaching its
                                            // minimum. Both values below their minimums are
                                            // refused, but one value at or above its minimum is
                                            // enough. With minimums of 100 and 100, 50 and 200 is
                                            // sent.
                                            if (first <= 9999999 && second <= 9999999) {
                                                if (first <= GameState.maxGold && second <= GameState.maxSilver) {
                                                    if (first < GameState.minGold && second < GameState.minSilver) {
                                                        showAlert(GameUtils.text(1191), canvas.form);
                                                    } else {
                                                        canvas.popCurrentScreen();
                                                        DataLoader.sendRequest(DataLoader.buildMarchRequest(GameState.exchangeId, first, second));
                                                        canvas.setDisplay(canvas);
                                                    }
                                                } else {
                                                    showAlert(GameUtils.text(1188), canvas.form);
                                                }
                                            } else {
                                                showAlert(GameUtils.text(1190), canvas.form);
                                            }
                                        }
                                    } else if (screen.type == 105) {
                                        if (formCommand == 65540) {
                                            canvas.setDisplay(canvas);
                                        } else if (formCommand == 65536) {
                                            String text;
                                            if ((text = canvas.getFirstFieldText()) == null) {
                                                text = "";
                                            }
                                            // Text 762, the input and Strings.sessionTag go out as
                                            // one chat line separated by spaces. Null input
                                            // becomes empty.
                                            DataLoader.sendCommand(new StringBuffer().append(GameUtils.text(762)).append(" ").append(text).append(" ")
                                                    .append(Strings.sessionTag).toString());
                                            canvas.popCurrentScreen();
                                            canvas.setDisplay(canvas);
                                        }
                                    } else if (screen.type != 21 && screen.type != 22) {
                                        if (screen.type != 4 && screen.type != 71) {
                                            if (screen.type == 38) {
                                                if (formCommand == 65540) {
                                                    canvas.setDisplay(canvas);
                                                } else {
                                                    String text;
                                                    // Empty input leaves the form open, and text that
                                                    // fails isValidText shows error 1106.
                                                    if (formCommand == 65536 && ((text = canvas.getFirstFieldText()) != null && !"".equals(text))) {
                                                        if (!GameUtils.isValidName(text)) {
                                                            showAlert(GameUtils.text(1106), canvas.form);
                                                        } else {
                                                            DataLoader.sendCommand(new StringBuffer().append(GameUtils.text(374)).append(text).toString());
                                                            canvas.popCurrentScreen();
                                                            canvas.setDisplay(canvas);
                                                        }
                                                    }
                                                }
                                            } else if (screen.type == 140) {
                                                if (formCommand == 65540) {
                                                    canvas.popCurrentScreen();
                                                    canvas.setDisplay(canvas);
                                                } else {
                                                    String text;
                                                    if (formCommand == 65536 && ((text = canvas.getFirstFieldText()) != null && !"".equals(text))) {
                                                        // Non-empty text is passed to sendText together with
                                                        // Strings.lastError.
                                                        sendSms(text, GameUtils.statusText);
                                                        canvas.popCurrentScreen();
                                                        canvas.setDisplay(canvas);
                                                    }
                                                }
                                            }
                                        } else {
                                            // Types 4 and 71 send the input as a message tied to
                                            // an item. For type 71 the item is the detail screen's
                                            // selection, which must be an Item; if it is not,
                                            // dispatch is left and the form stays. The detail
                                            // screen is closed once the item is found.
                                            Screen source = screen;
                                            if (formCommand == 65540) {
                                                canvas.setDisplay(canvas);
                                            } else {
                                                String text;
                                                if (formCommand == 65536 && ((text = canvas.getFirstFieldText()) != null && !"".equals(text))) {
                                                    Item2 item = null;
                                                    if (source.type == 4) {
                                                        item = ((PetScreen) source).getSelectedItem();
                                                    } else if (source.type == 71) {
                                                        Object selection;
                                                        if ((selection = ((ListWidget) source).getSelectedData()) == null
                                                                || !(selection instanceof Item2)) {
                                                            break dispatch;
                                                        }
                                                        item = (Item2) selection;
                                                        canvas.popCurrentScreen();
                                                    }
                                                    if (item == null) {
                                                        canvas.setDisplay(canvas);
                                                    } else {
                                                        // The pending action is queued before the message is
                                                        // sent, and the reply is then awaited as 15.
                                                        Command2 action = Command2.newTradeOp((byte) 5, (byte) 0,
                                                                (byte) item.tier, DataLoader.localPlayer.id, item.itemId);
                                                        Command2.queue.addElement(action);
                                                        DataLoader.sendUpdate(false, (byte) 4, text, (short) -1, (byte) -1);
                                                        restartWaiting(15);
                                                        canvas.setDisplay(canvas);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Types 21 and 22 share this handler, and the mode decides
                                        // which fields are read.
                                        RegisterForm login = (RegisterForm) screen;
                                        int mode = login.selected;
                                        if (formCommand != 65540) {
                                            if (formCommand == 65536) {
                                                // Mode 6 reads all form values: values[0] is a
                                                // choice and values[1] the account. Fewer than two
                                                // values shows error 328.
                                                if (mode == 6) {
                                                    String[] values;
                                                    if ((values = readFormValues(canvas.form)).length < 2) {
                                                        showAlert(GameUtils.text(328), canvas.form);
                                                    } else {
                                                        String account = values[1].trim();
                                                        int choice;
                                                        // Choice 1 only shows message 1213. Otherwise the
                                                        // account must be non-empty, pass isValidText and be
                                                        // alphanumeric.
                                                        if ((choice = GameUtils.parseIntOr(values[0], 0)) != 1) {
                                                            if (!account.equals("") && GameUtils.isValidName(account)
                                                                    && GameUtils.isAlphanumeric(account)) {
                                                                canvas.form.append(GameUtils.text(1214));
                                                                // sendText runs only when confirmSms() returns true.
                                                                // Message 1161 appears only if that send returns
                                                                // false, so a declined confirmation shows nothing.
                                                                // The text goes to Strings.smsNumber as
                                                                // "smsPrefix,account", after text 1214 has been
                                                                // appended to the form.
                                                                if (canvas.confirmSms() && !sendSms(GameUtils.smsNumber,
                                                                        new StringBuffer().append(GameUtils.smsPrefix).append(",")
                                                                        .append(account).toString())) {
                                                                    canvas.showMessage(GameUtils.text(328), GameUtils.text(1161), true);
                                                                }
                                                                canvas.setDisplay(canvas);
                                                            } else {
                                                                showAlert(GameUtils.text(1075), canvas.form);
                                                            }
                                                        } else {
                                                            canvas.showMessage(GameUtils.text(7), GameUtils.text(1213), true);
                                                            canvas.setDisplay(canvas);
                                                        }
                                                    }
                                                } else {
                                                    String account = canvas.getFieldText(0);
                                                    String password = "";
                                                    // Only type 21 reads a password from field 1; type
                                                    // 22 keeps an empty password. Null field text
                                                    // becomes "".
                                                    if (login.type == 21) {
                                                        password = canvas.getFieldText(1);
                                                    }
                                                    if (account == null) {
                                                        account = "";
                                                    }
                                                    if (password == null) {
                                                        password = "";
                                                    }
                                                    // Mode 0 validates only the account, and mode 1
                                                    // validates only the password. Other modes return to
                                                    // the canvas without storing anything.
                                                    if (mode == 0) {
                                                        if (account.equals("") || !GameUtils.isValidName(account)
                                                                || !GameUtils.isAlphanumeric(account)) {
                                                            showAlert(GameUtils.text(1075), canvas.form);
                                                        } else {
                                                            login.accountName = account;
                                                            login.password = password;
                                                            canvas.setDisplay(canvas);
                                                        }
                                                    } else if (mode == 1) {
                                                        if (password.equals("") || !GameUtils.isAlphanumeric(password)) {
                                                            showAlert(GameUtils.text(1079), canvas.form);
                                                        } else {
                                                            login.accountName = account;
                                                            login.password = password;
                                                            canvas.setDisplay(canvas);
                                                        }
                                                    } else {
                                                        canvas.setDisplay(canvas);
                                                    }
                                                }
                                            }
                                        } else {
                                            canvas.setDisplay(canvas);
                                        }
                                    }
                                } else {
                                    // Types 14 and 46 put an item on a stall. They use the same
                                    // two-step confirmation as type 47, but fees are on the unit
                                    // price, there is no balance check, and the count may not
                                    // exceed the item's count.
                                    SellScreen stall = (SellScreen) screen;
                                    if (formCommand == 65540) {
                                        if (canvas.confirmAlert != null) {
                                            MainMidlet.display.setCurrent(canvas.form);
                                            ((Displayable) canvas.form).setCommandListener(canvas);
                                            canvas.confirmAlert = null;
                                        } else {
                                            canvas.setDisplay(canvas);
                                        }
                                    } else if (formCommand == 65536) {
                                        Item item = stall.item();
                                        int[] amounts;
                                        // The caps match buying: 500000 gold, and 1000000 for
                                        // silver and copper.
                                        int count = (amounts = canvas.readFormValues(99))[0];
                                        int gold = amounts[1];
                                        int silver = amounts[2];
                                        int copper = amounts[3];
                                        if (count > item.count) {
                                            showAlert(new StringBuffer().append(GameUtils.text(1282)).append(item.count)
                                                    .toString(), canvas.form);
                                        } else if (gold > 500000) {
                                            showAlert(new StringBuffer().append(GameUtils.text(397)).append(GameUtils.text(1091))
                                                    .append(500000).toString(), canvas.form);
                                        } else if (silver > 1000000) {
                                            showAlert(new StringBuffer().append(GameUtils.text(398)).append(GameUtils.text(1091))
                                                    .append(1000000).toString(), canvas.form);
                                        } else if (copper > 1000000) {
                                            showAlert(new StringBuffer().append(GameUtils.text(399)).append(GameUtils.text(1091))
                                                    .append(1000000).toString(), canvas.form);
                                        } else {
                                            int[] fees = GameUtils.scaleValues(gold, silver, copper);
                                            // On the second OK the item gets its price and is
                                            // added to GameState.stallItems before the request is
                                            // built and sent.
                                            if (canvas.confirmAlert != null) {
                                                canvas.confirmAlert = null;
                                                item.setPrice(gold, silver, copper, (short) count);
                                                DataLoader.emptyList.addElement(item);
                                                String request = DataLoader.buildFindUrl(
                                                        DataLoader.encodeLongRequest((byte) item.slot, item.priceGold, item.priceSilver,
                                                                item.priceCopper, item.saleCount, item.id), (byte) 1);
                                                restartWaiting(92);
                                                DataLoader.sendRequest(request);
                                                canvas.setDisplay(canvas);
                                            } else {
                                                String price = GameUtils.buildCountText(gold, silver, copper, "", " ", true);
                                                String fee = GameUtils.buildCountText(0, fees[0], fees[1], "", " ", true);
                                                String sum = GameUtils.buildCountText(gold, silver + fees[0], copper + fees[1], "", " ", true);
                                                // Message 1256 receives the price twice, as the
                                                // first and last argument.
                                                String[] args = {price, fee, sum, price};
                                                String message = TextFormat.format(GameUtils.text(1256), args);
                                                canvas.confirmAlert = new Alert("", message, null, AlertType.INFO);
                                                canvas.confirmAlert.setTimeout(-2);
                                                canvas.confirmAlert.addCommand(cmdOk);
                                                canvas.confirmAlert.addCommand(cmdMenu);
                                                canvas.confirmAlert.setCommandListener(canvas);
                                                MainMidlet.display.setCurrent(canvas.confirmAlert);
                                            }
                                        }
                                    }
                                }
                            }
                            // Once a form or alert response has been dispatched, the command and
                            // key are cleared. This keeps the screen underneath from acting on the
                            // same OK or cancel a second time.
                            screenCommand = 0;
                            keyCode = 0;
                        }
                        // tick runs on the screen that was on top before dispatch. The top is then
                        // read again, because the form handlers above can close or push screens.
                        screen.onTick();
                        Screen top;
                        if ((top = canvas.peekScreen()) == null) {
                            next = canvas.chatIndex;
                        } else {
                            top.onTouch(touchX, touchY, canvas.touchPhase);
                            if (touchActive) {
                                next = canvas.chatIndex;
                            } else {
                                // Keys reach the screen only when touch input is off. With touch
                                // on, the screen sees only the pointer.
                                top.onKey(screenCommand, keyCode);
                                next = canvas.chatIndex;
                            }
                        }
                    }
                    int found = next;
                    if (touchActive) {
                        resetTouch();
                    }
                    command = 0;
                    menuState = 0;
                    // A nonzero state requested through nextState takes precedence. It is reset so
                    // it fires only once, and the per-state update below is skipped for this pass.
                    if (found != 0) {
                        chatIndex = 0;
                        return found;
                    }
                }
            }
        }
        int result;
        switch (state) {
            case 1:
                result = titleMenuState(phase, command);
                break;
            case 2:
                result = logoState(phase, command);
                break;
            case 3:
                {
                    // On enter, startup loads assets and settings. Phase 2 copies the screen size,
                    // runs the startup and GM commands and then moves to state 1.
                    int step = phase;
                    GameCanvas canvas = this;
                    int done;
                    switch (step) {
                        // Phase 1 falls through to default, so it returns 0 like the other phases.
                        case 1:
                            {
                                GameRenderer.loadImages();
                                HudRenderer.loadImages();
                                GameUtils.loadSettings();
                                GameUtils.loadAccount(new String[]{"lakoo"}, new String[]{"\u661f\u8fb0\u901a"});
                                // Application properties and the SMS center property replace
                                // GameState values only when present and non-empty, and they are
                                // trimmed.
                                String cp;
                                if ((cp = ((MIDlet) MainMidlet.instance).getAppProperty("CP")) != null
                                        && !cp.equals("")) {
                                    DataLoader.channelId = cp.trim();
                                }
                                String version;
                                if ((version = ((MIDlet) MainMidlet.instance).getAppProperty("MIDlet-Version")) != null
                                        && !version.equals("")) {
                                    GameState.version = version.trim();
                                }
                                String agent;
                                if ((agent = ((MIDlet) MainMidlet.instance).getAppProperty("asno")) != null
                                        && !agent.equals("")) {
                                    GameState.agentNumber = agent.trim();
                                }
                                String handset;
                                if ((handset = ((MIDlet) MainMidlet.instance).getAppProperty("handset")) != null
                                        && !handset.equals("")) {
                                    GameState.handset = handset.trim();
                                }
                                String smsCenter;
                                // wireless.messaging.sms.smsc is the standard WMA property for the
                                // SMS service center.
                                if ((smsCenter = System.getProperty("wireless.messaging.sms.smsc")) != null
                                        && !smsCenter.equals("")) {
                                    GameState.smsCenter = smsCenter.trim();
                                }
                                DataLoader.floorTiles = DataLoader.loadShortArray("/ani/", 1);
                                DataLoader.spriteData = DataLoader.loadByteChunks("/ani/", 2);
                                TileMap.idTable = DataLoader.loadShortArray("/m/", 5);
                                DataLoader.loadResourceIndex("/ani/");
                            }
                            // falls through
                        default:
                            done = 0;
                            break;
                        case 2:
                            canvasWidth = GameRenderer.screenWidth;
                            canvasHeight = GameRenderer.screenHeight;
                            DataLoader.sendCommand(GameUtils.startupCommand);
                            runGmCommand(GameUtils.gmCommand);
                            done = 1;
                            break;
                    }
                    result = done;
                    break;
                }
            case 6:
                {
                    int code = command;
                    int step = phase;
                    GameCanvas canvas = this;
                    switch (step) {
                        case 1:
                            {
                                serverSwitch = false;
                                GameUtils.loadSettings();
                                Screen login;
                                (login = new RegisterForm((byte) 21, GameRenderer.screenWidth, GameRenderer.screenHeight)).setListener(canvas);
                                login.setOffset((byte) 0, (byte) 1);
                                canvas.pushScreen(login);
                                // A positive command here is an error code, shown after the login
                                // screen opens. It is negated and cast to byte before lookup: 3
                                // becomes -3, and 200 wraps to 56.
                                if (code > 0) {
                                    canvas.showMessage(GameUtils.text(328), GameUtils.errorText((int) (byte) -code), true);
                                }
                                break;
                            }
                        case 3:
                            canvas.setDisplay(canvas);
                            // Leaving restores the canvas and asks for garbage collection.
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    result = 0;
                    break;
                }
            case 7:
                {
                    int code = command;
                    int step = phase;
                    GameCanvas canvas = this;
                    int next;
                    switch (step) {
                        case 1:
                            startWaiting(false);
                            busy2 = false;
                            // The login request is left in GameState.pendingRequest, and phase 2
                            // polls for the result.
                            DataLoader.currentUrl = DataLoader.buildLoginUrl();
                            next = 0;
                            break;
                        case 2:
                            {
                                // 65540 abandons the login and returns to state 6.
                                if (code == 65540) {
                                    next = 6;
                                    break;
                                }
                                int status;
                                // 199: no reply yet
                                if ((status = canvas.pollOnce()) != 199) {
                                    // A negative status becomes "text:status" in Strings.lastError
                                    // and leads to the error state 255. Any other status is the
                                    // next state, with 0 meaning stay.
                                    if (status < 0) {
                                        GameUtils.statusText = new StringBuffer().append(GameUtils.text(1098)).append(":").append(status).toString();
                                        next = 255;
                                        break;
                                    }
                                    next = status;
                                    break;
                                }
                                next = 0;
                                break;
                            }
                        default:
                            next = 0;
                            break;
                    }
                    result = next;
                    break;
                }
            case 8:
                {
                    int step = phase;
                    GameCanvas canvas = this;
                    switch (step) {
                        case 1:
                            {
                                ItemEntry[][] serverLists;
                                (serverLists = new ItemEntry[1][])[0] = GameUtils.lineEntries();
                                (new String[1])[0] = GameUtils.currentServer;
                                Object icons = null;
                                // The selected region is looked up by name. regionHosts is read
                                // only when that index lies inside the array.
                                byte regionIndex = GameUtils.indexOf2(GameUtils.serverNames, GameUtils.currentServer);
                                String regionHost = "";
                                if (GameUtils.accounts != null && regionIndex >= 0 && regionIndex < GameUtils.accounts.length) {
                                    regionHost = GameUtils.accounts[regionIndex];
                                }
                                (new String[1])[0] = regionHost;
                                Object hostIcons = null;
                                String[] names = GameUtils.serverNames;
                                String[] hosts = GameUtils.accounts;
                                ExpandableMenu list;
                                (list = new ExpandableMenu(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, names, hosts, null))
                                        .setSubItems(GameUtils.currentServer, serverLists[0]);
                                byte selected = GameUtils.indexOf2(names, GameUtils.currentServer);
                                list.type = 24;
                                list.unlock(selected, true);
                                list.expand(selected, true);
                                list.selectSubItem(GameUtils.currentServer, GameUtils.currentLine);
                                list.setListener(canvas);
                                list.setOffset((byte) 0, (byte) 1);
                                canvas.pushScreen(list);
                                // A stored error is shown once over the server list and then
                                // cleared.
                                if (GameState.hasError) {
                                    canvas.showMessage(GameUtils.text(328), GameUtils.statusText, true);
                                    GameState.hasError = false;
                                }
                                break;
                            }
                        case 3:
                            canvas.setDisplay(canvas);
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    result = 0;
                    break;
                }
            case 10:
                result = handleState(phase, command);
                break;
            case 11:
                result = dispatchEvent(phase, command);
                break;
            case 15:
                result = runState(phase, command);
                break;
            case 16:
                result = runAction(phase, command);
                break;
            case 17:
                {
                    int step = phase;
                    GameCanvas canvas = this;
                    int next;
                    switch (step) {
                        case 1:
                            waitMessage = GameUtils.text(531);
                            next = 0;
                            break;
                        case 2:
                            {
                                // The status request is sent only when none is pending, and each
                                // send creates a new wait panel. A status of 199 from pollResponse
                                // means no reply yet.
                                if (!DataLoader.isRequestDone()) {
                                    DataLoader.sendRequest(DataLoader.buildLoginUrl2());
                                    canvas.waitPanel = MessageBox.createSimple(null, waitMessage, -1);
                                }
                                int status;
                                if ((status = canvas.pollData(false)) != 199) {
                                    next = status;
                                    break;
                                }
                                next = 0;
                                break;
                            }
                        case 3:
                            canvas.waitPanel = null;
                            next = 0;
                            break;
                        case 4:
                            if (canvas.waitPanel != null) {
                                canvas.waitPanel.paint(screenGraphics, 0, 0);
                            }
                            next = 0;
                            break;
                        default:
                            next = 0;
                            break;
                    }
                    result = next;
                    break;
                }
            case 19:
                {
                    int step = phase;
                    GameCanvas canvas = this;
                    int next;
                    switch (step) {
                        case 1:
                            // Entering the game resets seven tutorial flags, the pending action
                            // list and the unread count before the enter request is queued.
                            GameUtils.tutorialFlags = new boolean[]{false, false, false, false, false, false, false};
                            Command2.queue = new Vector<>();
                            unreadCount = 0;
                            startWaiting(true);
                            busy2 = true;
                            clearMessages();
                            DataLoader.currentUrl = DataLoader.buildUidRequest();
                            next = 0;
                            break;
                        case 2:
                            {
                                int status;
                                if ((status = canvas.pollOnce()) != 199) {
                                    // Any status other than 10 or 0 disconnects and moves to that
                                    // state. 0 keeps waiting, and 10 continues below.
                                    if (status != 10 && status != 0) {
                                        stopConnection();
                                        next = status;
                                        break;
                                    }
                                    if (status == 10) {
                                        // tipState becomes 2 only when tips are enabled and bit 0
                                        // of serviceFlags is clear. Bit 1 starts the account
                                        // service against the game server.
                                        if (!GameUtils.tipsDisabled && (GameUtils.serviceFlags & 1) == 0) {
                                            connectMode = 2;
                                        }
                                        if ((GameUtils.serviceFlags & 2) > 0) {
                                            AccountService.configure(DataLoader.userName, DataLoader.hintText,
                                                    GameUtils.appKey, DataLoader.channelId);
                                            AccountService.start(MainMidlet.instance, GameUtils.productId, "");
                                        }
                                        // retryPending is set only when a retry remains, and the
                                        // decremented count is saved at once.
                                        closing = false;
                                        if (GameUtils.retryCount > 0) {
                                            GameUtils.retryCount--;
                                            closing = true;
                                            GameUtils.saveSettings();
                                        }
                                        // drop the role selection data before loading the game
                                        messageQueue = null;
                                        labelsA = null;
                                        detailTable = null;
                                        canvas.cursorSprite = null;
                                        menuLabels = null;
                                        statusText2 = "";
                                        canvas.cursor = null;
                                        canvas.activeTab = null;
                                        canvas.buttons = null;
                                        canvas.board = null;
                                        System.gc();
                                        // On success, loading continues in state 37.
                                        next = 37;
                                        break;
                                    }
                                }
                                next = 0;
                                break;
                            }
                        default:
                            next = 0;
                            break;
                    }
                    result = next;
                    break;
                }
            case 21:
                result = runLoadPhase(phase, command);
                break;
            case 22:
                result = runPlayPhase(phase, command);
                break;
            case 23:
                result = handleDataStep(phase);
                break;
            case 24:
                result = runResultPhase(phase, command);
                break;
            case 25:
                result = handleLoadStep(phase);
                break;
            case 26:
                result = handleReturnStep(phase);
                break;
            case 27:
                result = runTasks(phase);
                break;
            case 28:
                result = processState(phase);
                break;
            case 31:
                result = runPhase(phase, command);
                break;
            case 33:
                result = onMenuAction(phase);
                break;
            case 34:
                {
                    int step = phase;
                    GameCanvas canvas = this;
                    switch (step) {
                        case 1:
                            {
                                RegisterForm register;
                                (register = new RegisterForm((byte) 22, GameRenderer.screenWidth, GameRenderer.screenHeight)).accountName = DataLoader.userName;
                                if (register.accountName != null && !register.accountName.equals("")) {
                                    // An existing account opens registration in mode 1.
                                    register.selected = 1;
                                }
                                register.setListener(canvas);
                                register.setOffset((byte) 0, (byte) 1);
                                canvas.pushScreen(register);
                                // The account service is asked at most once, since
                                // accountRequested is never reset here, and only when no account
                                // is known. The wait allows 30 seconds.
                                if (!accountRequested && (AccountService.account == null || AccountService.account.equals(""))) {
                                    accountRequested = true;
                                    AccountService.configure("", "", GameUtils.appKey, null);
                                    AccountService.start(MainMidlet.instance, GameUtils.productId, "");
                                    waitingForAccount = true;
                                    waitDeadline = System.currentTimeMillis() + 30000L;
                                }
                                break;
                            }
                        case 2:
                            if (waitingForAccount) {
                                // While waiting, progress cycles from 0 to 11 as a spinner.
                                if (++progress >= 12) {
                                    progress = 0;
                                }
                                boolean timedOut = System.currentTimeMillis() > waitDeadline;
                                // Waiting continues while the request is active and the deadline
                                // has not passed; otherwise it ends either way.
                                if (!timedOut && AccountService.request != null && AccountService.request.active) {
                                    break;
                                }
                                waitingForAccount = false;
                                progress = 0;
                                Screen screen;
                                // The result goes to the screen only if a LoginScreen is still on
                                // top. GameState.account is overwritten even by a null or empty
                                // result, while lastAccount keeps its value in that case.
                                if ((screen = canvas.peekScreen()) != null && screen instanceof RegisterForm) {
                                    DataLoader.userName = AccountService.account;
                                    if (AccountService.account != null && !"".equals(AccountService.account)) {
                                        GameUtils.lastName = AccountService.account;
                                    }
                                    ((RegisterForm) screen).accountName = DataLoader.userName;
                                }
                            }
                            break;
                        case 3:
                            canvas.setDisplay(canvas);
                            System.gc();
                            break;
                        default:
                            break;
                    }
                    result = 0;
                    break;
                }
            case 35:
                result = handleMenuKey(phase);
                break;
            case 37:
                {
                    int step = phase;
                    GameCanvas canvas = this;
                    int next;
                    switch (step) {
                        case 1:
                            startWaiting(false);
                            busy2 = true;
                            waitMessage = GameUtils.text(528);
                            // resourceFlags is set to 0x100000 (1048576) before the request is
                            // built. If building the request leaves the flag at 0, the download
                            // starts at once instead of waiting for a reply.
                            DataLoader.flags = 1048576;
                            DataLoader.currentUrl = DataLoader.buildStateUrl(1048576, null, false);
                            if (DataLoader.flags == 0) {
                                int flag = 1048576;
                                Prefetcher.request(2, null);
                                DataLoader.flagMask = flag;
                                progress = 1;
                                Prefetcher.request(2, null);
                            }
                            next = 0;
                            break;
                        case 2:
                            {
                                // A progress above 0 means a download is running, and progress
                                // then follows Downloader.percent. The world state 10 starts only
                                // once the percent passes 100, so a value of exactly 100 still
                                // waits.
                                if (progress > 0) {
                                    progress = Prefetcher.progress;
                                    waitMessage = new StringBuffer().append(GameUtils.text(530)).append(progress).append("%").toString();
                                    if (progress > 100) {
                                        activeDialog = null;
                                        next = 10;
                                        break;
                                    }
                                    next = 0;
                                    break;
                                }
                                if (!busy) {
                                    startWaiting(false);
                                    busy2 = true;
                                }
                                int status;
                                // Negative statuses are ignored here. A status of 10 or 0 starts
                                // the download when bit 0x100000 is set in downloadFlags; any
                                // other status becomes the next state.
                                if ((status = canvas.pollOnce()) != 199 && status >= 0) {
                                    if (status != 10 && status != 0) {
                                        next = status;
                                        break;
                                    }
                                    if ((DataLoader.flagMask & 0x100000) == 1048576) {
                                        progress = 1;
                                        Prefetcher.request(2, null);
                                    }
                                }
                                next = 0;
                                break;
                            }
                        case 3:
                            // Leaving drops the connection, the cached resources and the map
                            // image.
                            stopConnection();
                            next = 0;
                            break;
                        case 4:
                            // Progress is drawn only while a download runs, and Thread.yield gives
                            // other threads a turn after painting.
                            if (progress > 0) {
                                busy2 = true;
                                drawWaiting(screenGraphics);
                                Thread.yield();
                            }
                            next = 0;
                            break;
                        default:
                            next = 0;
                            break;
                    }
                    result = next;
                    break;
                }
            case 38:
                result = runRecharge(phase);
                break;
            case 39:
                result = handleRenderKey(phase);
                break;
            case 40:
                result = dispatchAction(phase, command);
                break;
            case 41:
                result = dispatchBattleAction(phase, command);
                break;
            case 42:
                result = runGifts(phase);
                break;
            case 44:
                {
                    int step = phase;
                    GameCanvas canvas = this;
                    int next;
                    switch (step) {
                        case 1:
                            waitMessage = GameUtils.text(1214);
                            // The request text is turned into a request once on enter, then sent
                            // whenever none is pending. requestText is dropped on leave.
                            DataLoader.currentUrl = canvas.requestText;
                            next = 0;
                            break;
                        case 2:
                            {
                                if (!DataLoader.isRequestDone()) {
                                    DataLoader.sendRequest(DataLoader.currentUrl);
                                    canvas.waitPanel = MessageBox.createSimple(null, waitMessage, -1);
                                }
                                int status;
                                if ((status = canvas.pollData(false)) != 199) {
                                    next = status;
                                    break;
                                }
                                next = 0;
                                break;
                            }
                        case 3:
                            canvas.requestText = null;
                            canvas.waitPanel = null;
                            next = 0;
                            break;
                        case 4:
                            if (canvas.waitPanel != null) {
                                canvas.waitPanel.paint(screenGraphics, 0, 0);
                            }
                            next = 0;
                            break;
                        default:
                            next = 0;
                            break;
                    }
                    result = next;
                    break;
                }
            case 45:
                result = handleRecordStep(phase);
                break;
            case 99:
                // State 99 returns itself at once for every phase.
                return 99;
            case 255:
                {
                    int step = phase;
                    GameCanvas canvas = this;
                    switch (step) {
                        case 1:
                            {
                                canvas.popCurrentScreen();
                                // The error state shows lastError followed by text 1068 in prompt
                                // 34, and closes the prompt on leave.
                                canvas.showPrompt((byte) 34, GameUtils.text(328),
                                        new StringBuffer().append(GameUtils.statusText).append("\n").append(GameUtils.text(1068)).toString(),
                                        true);
                                break;
                            }
                        case 3:
                            canvas.popCurrentScreen();
                            break;
                        default:
                            break;
                    }
                    result = 0;
                    break;
                }
            default:
                // Unknown states go to the error state 255.
                result = 255;
                break;
        }
        return result;
    }
}
