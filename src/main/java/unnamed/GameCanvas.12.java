package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, ScreenListener {
    public static String serverUrl = "http://203.0.113.10:9090/m/h?";
    /**
     * State code last set from handleMessage results; 38 is the login screen state tested in case
     * 58.
     */
    private static int screenState = 0;
    public static int menuIndex = 0;
    public static int pageIndex = 0;
    private static String pendingLabel = "";
    public static long lastActionTime = 0L;
    private static long lastUpdateTime = 0L;
    private static String waitMessage = "";
    public static long frameTime;
    private Image backBuffer = null;
    private static byte loadStep;
    private static boolean paused = false;
    private int scrollY;
    public static String statusText = "";
    public static int[] params;
    /**
     * Set while a server switch is in progress. Cleared on a failed login.
     */
    private static boolean serverSwitch = false;
    private static boolean exiting = false;
    public static String accountInfo = null;
    private static byte connectMode = 0;
    private static boolean keyLock = false;
    /** Sprite files for transformed roles, indexed by transform id - 1. */
    public static final String[] spriteNamesA = {"npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"};
    /** Alternative sprite files for transformed roles of the other gender. */
    public static final String[] spriteNamesB = {"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
    private static Graphics bufferGraphics;
    private static int tick = 0;
    public static int pageIndex2 = 0;
    public static int cursorY = 0;
    public static int pendingCount = 0;
    private static short selectedId = -1;
    public static int itemPage = 0;
    public static int retries = 0;
    private static byte retryCount = 3;
    private static long lastKeyTime = 0L;
    private static int lastKey = -1;
    public static Overlay leftKeyArea = null;
    public static String lastMessage2 = "";
    public static String inputText = "";
    private int cursorRow2 = 0;
    private int batchDone = 0;
    private boolean batchActive = false;
    private byte menuMode = 0;
    private static Item2 battleState;
    public static short selectedSlot;
    private static byte actionType;
    private static String chatText;
    public static byte currentTab;
    private static Vector cachedList;
    public static Vector messageQueue;
    private static int lastFlag;
    /** Id of the NPC whose dialog is open (-1 = none) and that NPC: replies 15/106 and 79 reopen its menu. */
    private static int currentNpcId = -1;
    private static Hero dialogNpc = null;
    /** Set before a request whose reply text (15/106) asks for confirmation in dialog 166; cleared after that reply. */
    private static boolean confirmDialog = false;
    /** The request sent and not yet answered by reply 15/22/33 (null = none). */
    private static String waitingCommand = null;
    /** Type of the last mailbox request (DataLoader.buildPageRequestUrl); 100 asks for the list of mail systems. */
    static byte mailMode = 0;
    /** A single or batch verification is running; verifyCode is re-sent with op 4 until reply 22 confirms it. */
    private static boolean verifying = false;
    private static int verifyCode = 0;
    /** Account and server text of the last successful bind (reply 28, result 1). */
    private static String boundAccount = null;
    private static String boundMessage = null;
    /** An enter (reply 33) is pending; reloadUi resizes the screen once that reply came. */
    private static boolean entering = false;
    private static boolean reloadUi = false;
    /** Pet list of reply 91 (result 0), shown by PetWindow; market list of reply 93. */
    static Vector petList = null;
    private static Vector marketList = null;
    /** Status line of reply 126, shown over the title by refreshStatus. */
    private static String statusLine = null;

    /** Handles one server message, chosen by its first byte; returns the next state code. */
    private int handleMessage(byte[] data) {
        // resultText and auctionType are shared by the auction cases 94 and 95.
        String resultText = "";
        int auctionType = -1;
        if (data != null && data.length > 0) {
            byte type;
            // The first byte selects the message type. The return value is the next state code,
            // and 0 keeps the current state.
            switch (type = data[0]) {
                case 12:
                    return DataLoader.countItems(data);
                case 13:
                    {
                        int result = GameState.countAttributes(data);
                        if (GameState.isSpecialState()) {
                            Enumeration enumeration = DataLoader.getObjects();
                            while (enumeration.hasMoreElements()) {
                                Unit2 role;
                                if (!((role = (Unit2) enumeration.nextElement()) instanceof Unit) && role.transformId - 1 >= 0
                                        && role.transformId <= 4) {
                                    // The transform sprite is loaded once per role and kept in
                                    // transformSprite, so repeated transform messages reuse it
                                    // instead of loading the file again.
                                    if (role.transformSprite == null) {
                                        // Gender 0 takes TRANSFORM_SPRITES and any other value
                                        // takes TRANSFORM_SPRITES_ALT, both indexed by transformId
                                        // - 1. For example, transformId 3 with gender 1 loads the
                                        // third entry of the alternative table.
                                        if (role.gender == 0) {
                                            role.transformSprite = Sprite2.loadFile("/ani/spr/", spriteNamesA[role.transformId - 1]);
                                        } else {
                                            role.transformSprite = Sprite2.loadFile("/ani/spr/", spriteNamesB[role.transformId - 1]);
                                        }
                                    }
                                    // The original sprite is saved only while savedSprite is
                                    // empty. A second transform message therefore cannot overwrite
                                    // the saved original with the transform sprite.
                                    if (role.savedSprite == null) {
                                        role.savedSprite = role.frame;
                                    }
                                    role.frame = role.transformSprite;
                                }
                            }
                        } else {
                            Enumeration enumeration = DataLoader.getObjects();
                            while (enumeration.hasMoreElements()) {
                                Unit2 role;
                                // Only roles that still hold a saved original are restored.
                                // Clearing savedSprite afterwards lets the next transform save the
                                // current sprite again.
                                if ((role = (Unit2) enumeration.nextElement()).savedSprite != null) {
                                    role.frame = role.savedSprite;
                                    role.savedSprite = null;
                                }
                            }
                        }
                        return result;
                    }
                case 15:
                case 106:
                    {
                        Vector vector = new Vector<>();
                        StringBuffer buffer = new StringBuffer();
                        // The shared message is cleared before reading, so any text left in it
                        // afterwards comes from this message only.
                        GameUtils.statusText = "";
                        int result = DataLoader.parseSession(data, vector, buffer);
                        // A current NPC id of -1 drops the dialog NPC, so no NPC menu is reopened
                        // below.
                        if (currentNpcId == -1) {
                            dialogNpc = null;
                        }
                        if (dialogNpc != null) {
                            openNpc(findNpc(currentNpcId));
                        }
                        waitingCommand = null;
                        String content;
                        if ((content = buffer.toString().trim()).length() > 0) {
                            if (confirmDialog) {
                                ListWidget dialog;
                                (dialog = createDialog((short) 166, content,
                                        new String[]{new StringBuffer().append(GameUtils.text(43)).append(GameUtils.text(950)).toString(),
                                        GameUtils.text(94)}, false)).applyAltColors();
                            } else {
                                int start;
                                int end;
                                String title;
                                // A title may be given inline as "[[title]]\n" followed by the
                                // body. For "[[Quest]]\nGo north", start is 0 and end is 7, so the
                                // title is "Quest" and the content is "Go north". With no "[[" or
                                // no closing "]]\n", end stays at or below 0 and the default title
                                // is used.
                                if ((end = (start = content.indexOf("[[")) >= 0 ? content.indexOf("]]\n", start) : -1) > 0) {
                                    title = content.substring(start + 2, end);
                                    content = content.substring(end + 3);
                                } else {
                                    title = GameUtils.text(26);
                                }
                                showMessage(title, content, true);
                            }
                        }
                        // confirmDialog is cleared after every dialog message, so it affects only
                        // the one message that set it.
                        confirmDialog = false;
                        return result;
                    }
                case 18:
                    return 0;
                case 20:
                    {
                        // Mail mode 100 asks for the list of mail systems rather than the mail
                        // itself.
                        if (mailMode == 100) {
                            Vector vector = new Vector<>();
                            int result;
                            if ((result = GameState.parseMailSystems(data, vector)) < 0) {
                                showMessage(GameUtils.text(328), GameUtils.statusText, false);
                                return 0;
                            }
                            // An empty system list is reported with its own text and opens no
                            // window.
                            if (vector.size() == 0) {
                                showMessage(GameUtils.text(328), "\u83b7\u53d6\u90ae\u7bb1\u7cfb\u7edf\u5217\u8868\u5931\u8d25", false);
                                return 0;
                            }
                            String[] names = new String[vector.size()];
                            int[] flags = new int[vector.size()];
                            int[] ids = new int[vector.size()];
                            int groupCount = 0;
                            for (int index = 0; index < vector.size(); index++) {
                                MailBox box;
                                if ((box = (MailBox) vector.elementAt(index)) != null) {
                                    names[index] = box.name;
                                    // Boxes with unread mail get the unread count appended in
                                    // brackets after the name.
                                    if (box.unread > 0) {
                                        names[index] = new StringBuffer().append(names[index]).append("(").append(box.unread)
                                                .append(GameUtils.text(575)).append("\u672a\u8bfb").append(")").toString();
                                    }
                                    // An id of -1 marks a group entry. It gets flag 1 and is
                                    // counted in groupCount, while real boxes keep their id with
                                    // flag 0. A null entry leaves its name null and its flag and
                                    // id at 0.
                                    if (box.id == -1) {
                                        flags[index] = 1;
                                        ids[index] = -1;
                                        groupCount++;
                                    } else {
                                        ids[index] = box.id;
                                        flags[index] = 0;
                                    }
                                }
                            }
                            Screen window;
                            (window = new MailListScreen(names, flags, groupCount, ids)).setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                            return 0;
                        }
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = DataLoader.parseSimple(data, vector)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        showMailItems(vector);
                        // The ordinary mail list returns state 10. The system list above returns
                        // 0.
                        return 10;
                    }
                case 21:
                    {
                        StringBuffer buffer = new StringBuffer();
                        int result;
                        // Result 0 shows the reply over the current window. Result 10 first closes
                        // the top window. Any other result shows nothing and is only returned.
                        if ((result = DataLoader.parseInventory(data, buffer)) == 0) {
                            showMessage(GameUtils.text(7), buffer.toString(), true);
                        } else if (result == 10) {
                            popCurrentScreen();
                            showMessage(GameUtils.text(7), buffer.toString(), true);
                        }
                        return result;
                    }
                case 22:
                    {
                        StringBuffer buffer = new StringBuffer();
                        int result = GameState.parseMessageResult(data, buffer);
                        waitingCommand = null;
                        String reply = buffer.toString().trim();
                        // A single verification is handled first. The reply equal to text 499 is
                        // the only one treated as success. Any other reply pops the top window and
                        // resends the verify code, and setWaiting(22) keeps the client waiting for
                        // the next reply of this type.
                        if (verifying && !batchActive) {
                            if (GameUtils.text(499).equals(reply)) {
                                verifying = false;
                                finishVerify();
                                String notice = new StringBuffer().append(GameUtils.text(501)).append(" ").append(GameUtils.text(499))
                                        .toString();
                                showMessage(GameUtils.text(7), notice, true);
                            } else {
                                popCurrentScreen();
                                String command = DataLoader.buildOpUrl((byte) 4, verifyCode);
                                restartWaiting(22);
                                DataLoader.sendRequest(command);
                            }
                            return result;
                        }
                        // In batch mode the final notice appears only on the reply that brings
                        // batchDone exactly to batchTotal. Earlier replies are counted silently,
                        // and because the test is equality, any extra reply past the total does
                        // not repeat the notice.
                        if (batchActive && cursorRow2 > 0) {
                            if (verifying) {
                                if (GameUtils.text(499).equals(reply)) {
                                    batchDone++;
                                    if (batchDone == cursorRow2) {
                                        verifying = false;
                                        String notice = new StringBuffer().append(GameUtils.text(501)).append(" ").append(GameUtils.text(499))
                                                .toString();
                                        finishVerify();
                                        showMessage(GameUtils.text(7), notice, true);
                                    }
                                } else {
                                    popCurrentScreen();
                                    String command = DataLoader.buildOpUrl((byte) 4, verifyCode);
                                    restartWaiting(22);
                                    DataLoader.sendRequest(command);
                                }
                            } else {
                                // Outside verification every batch reply counts, whatever its
                                // text, and only the last reply's text is shown.
                                batchDone++;
                                if (batchDone == cursorRow2) {
                                    finishVerify();
                                    showMessage(GameUtils.text(7), reply, true);
                                }
                            }
                            return result;
                        }
                        // Outside any batch or verification, the success text still ends
                        // verification before the reply is shown.
                        if (GameUtils.text(499).equals(reply)) {
                            finishVerify();
                        }
                        showMessage(GameUtils.text(7), reply, true);
                        return result;
                    }
                case 23:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = DataLoader.parseLayout(data, vector)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        // Result 0 opens shop type 25 and any other non-negative result opens type
                        // 26.
                        int shopType = 26;
                        if (result == 0) {
                            shopType = 25;
                        }
                        boolean restoring = false;
                        // A non-zero shopMode means a previous shop is being restored. If that
                        // shop has no items left, the saved mode, parameter and page are put back,
                        // and text 1270 is shown instead of a window.
                        if (GameUtils.shopMode != 0) {
                            restoring = true;
                            if (DataLoader.entries2.size() == 0) {
                                GameUtils.shopMode = GameUtils.savedShopMode;
                                GameUtils.shopParam = GameUtils.savedShopParam;
                                itemPage = GameUtils.savedShopPage;
                                showMessage(GameUtils.text(7), GameUtils.text(1270), true);
                                return 0;
                            }
                        }
                        // The first element must be an int array of exactly three values: shop id,
                        // page number and total. Anything else opens no window.
                        if (vector.size() > 0 && vector.elementAt(0) instanceof int[]) {
                            int[] info;
                            if ((info = (int[]) vector.elementAt(0)).length != 3) {
                                return 0;
                            }
                            int shopId = info[0];
                            int pageNo = info[1];
                            int total = info[2];
                            Screen window;
                            (window = new ItemScreen((byte) shopType, total, shopId, pageNo, restoring)).setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                            return 0;
                        }
                        return 0;
                    }
                case 24:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = DataLoader.parseSingle(data, vector)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        if (vector.size() == 0) {
                            return 0;
                        }
                        Card item = (Card) vector.elementAt(0);
                        Screen window;
                        // Shop items are added only while a ItemScreen is on top. Otherwise the
                        // item is dropped.
                        if ((window = peekScreen()) != null && window instanceof ItemScreen) {
                            ((ItemScreen) window).showItem(item);
                            return 0;
                        }
                        return 0;
                    }
                case 25:
                    {
                        Vector vector = new Vector<>();
                        GameState.parseFighterList(data, vector);
                        int count = 0;
                        showPlayerList(vector);
                        return 0;
                    }
                case 26:
                    {
                        int result;
                        if ((result = DataLoader.parseRecords(data)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        // Result 0 means no guild window can be shown and text 1280 is reported
                        // instead.
                        if (result == 0) {
                            showMessage(GameUtils.text(328), GameUtils.text(1280), false);
                            return 0;
                        }
                        Screen window;
                        (window = new GuildWindow()).setOffset((byte) 0, (byte) 1);
                        window.setListener(this);
                        // replaceWindow is used here rather than pushWindow, so the guild window
                        // takes the top window's place.
                        replaceScreen(window);
                        return 0;
                    }
                case 27:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = DataLoader.parseTypedList(data, vector)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        Screen window = null;
                        // Results 1, 2 and 3 choose the table layout and window ids 129, 130 and
                        // 131. Any other result opens nothing.
                        switch (result) {
                            case 1:
                                {
                                    if (vector.size() <= 0) {
                                        showMessage(GameUtils.text(7), new StringBuffer().append(GameUtils.text(546)).append(GameUtils.text(918)).toString(),
                                                true);
                                        return 0;
                                    }
                                    String[] headers = {GameUtils.text(382), GameUtils.text(383), GameUtils.text(920)};
                                    // For result 1, the UnitInfo array is kept as the table data
                                    // so a chosen row maps back to its entry. A null entry leaves
                                    // that row's cells null.
                                    UnitInfo[] entries = new UnitInfo[vector.size()];
                                    vector.copyInto(entries);
                                    String[][] rows = new String[vector.size()][3];
                                    for (int row = 0; row < vector.size(); row++) {
                                        UnitInfo entry;
                                        if ((entry = (UnitInfo) vector.elementAt(row)) != null) {
                                            rows[row][0] = entry.name;
                                            rows[row][1] = new StringBuffer().append("").append(entry.type).toString();
                                            rows[row][2] = new StringBuffer().append("").append(entry.cost).toString();
                                        }
                                    }
                                    ListView table = ListView.createTitled(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight,
                                            new StringBuffer().append(GameUtils.text(407)).append(GameUtils.text(918)).toString(), headers, rows);
                                    window = table;
                                    table.items = entries;
                                    window.setType((short) 129);
                                    break;
                                }
                            case 2:
                                {
                                    if (vector.size() <= 0) {
                                        return 0;
                                    }
                                    String[] headers = {GameUtils.text(382), GameUtils.text(921), GameUtils.text(920)};
                                    String[][] rows = new String[vector.size()][3];
                                    for (int row = 0; row < vector.size(); row++) {
                                        String[] cells;
                                        // For results 2 and 3, each vector element is already a
                                        // three-cell row and is used as it is.
                                        if ((cells = (String[]) vector.elementAt(row)) != null) {
                                            rows[row] = cells;
                                        }
                                    }
                                    (window = ListView.createTitled(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, GameUtils.text(916), headers, rows)).setType((short) 130);
                                    break;
                                }
                            case 3:
                                {
                                    if (vector.size() <= 0) {
                                        return 0;
                                    }
                                    String[] headers = {GameUtils.text(923), GameUtils.text(382), GameUtils.text(922)};
                                    String[][] rows = new String[vector.size()][3];
                                    for (int row = 0; row < vector.size(); row++) {
                                        String[] cells;
                                        if ((cells = (String[]) vector.elementAt(row)) != null) {
                                            rows[row] = cells;
                                        }
                                    }
                                    (window = ListView.createTitled(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, GameUtils.text(917), headers, rows)).setType((short) 131);
                                    break;
                                }
                            default:
                                break;
                        }
                        if (window != null) {
                            window.setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            replaceScreen(window);
                        }
                        return 0;
                    }
                case 28:
                    {
                        int result;
                        if ((result = DataLoader.parseStatus(data)) < 0) {
                            popCurrentScreen();
                            showMessage(GameUtils.text(328), GameUtils.statusText, true);
                            return 0;
                        }
                        switch (result) {
                            case 1:
                                {
                                    // Sets both bit 0x08 and bit 0x10 of the flags. The compound
                                    // assignment stores the 0x08 result, and the outer assignment
                                    // then adds 0x10.
                                    GameUtils.flags = (byte) ((GameUtils.flags |= 8) | 0x10);
                                    GameUtils.bound = true;
                                    boundAccount = DataLoader.userName;
                                    boundMessage = GameUtils.statusText;
                                    GameUtils.saveSettings();
                                    String[] buttons = {GameUtils.text(1328), GameUtils.text(1329), GameUtils.text(1334)};
                                    createDialog((short) 140,
                                            new String[]{new StringBuffer().append(GameUtils.statusText).append(GameUtils.text(1337))
                                            .append(GameUtils.text(1328)).append("?").toString()}, buttons, true, null, true);
                                    // The choice dialog above was built from the raw message. Only
                                    // afterwards is GameUtils.statusText reduced to its plain text, with
                                    // newlines turned into spaces.
                                    ColoredText rich;
                                    if ((rich = ColoredText.of(GameUtils.statusText)) != null && rich.text != null) {
                                        GameUtils.statusText = GameUtils.joinWith(GameUtils.statusText = rich.text, "\n", " ");
                                    }
                                    // This case returns early, so the Notice.show call below runs
                                    // only for results 2, 3, 4 and any other non-negative result.
                                    return 0;
                                }
                            case 2:
                                GameUtils.bound = true;
                                break;
                            case 3:
                                // Results 3 and 4 only set or clear bit 0x10 and leave the other
                                // flag bits as they were.
                                GameUtils.flags |= 0x10;
                                break;
                            case 4:
                                GameUtils.flags &= ~0x10;
                                break;
                            default:
                                break;
                        }
                        MessageOverlay.postText(GameUtils.statusText);
                        return 0;
                    }
                case 30:
                case 36:
                    {
                        // Character updates are ignored until a character has been loaded.
                        if (catalog == null) {
                            return 0;
                        }
                        StringBuffer buffer = new StringBuffer();
                        int result = GameState.parseSessionReply(data);
                        chatText = buffer.toString();
                        return result;
                    }
                case 32:
                case 35:
                    {
                        // The scene is reset before the character data is read.
                        resetScene();
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseSnapshot(data)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        if (catalog == null) {
                            return 0;
                        }
                        // Enter mode 5 leads to state 28 and every other mode to state 25.
                        if (DataLoader.connState != 5) {
                            return 25;
                        }
                        return 28;
                    }
                case 33:
                    {
                        StringBuffer buffer = new StringBuffer();
                        int result = DataLoader.handleSyncResponse(data, buffer);
                        // The entering flag and the waiting command are cleared before the result
                        // is checked. ScreenSize.reset runs at most once per reloadUi request.
                        entering = false;
                        chatText = buffer.toString();
                        if (reloadUi) {
                            reloadUi = false;
                            GameRenderer.setScreenSize(canvasWidth, canvasHeight);
                        }
                        waitingCommand = null;
                        // A negative result resends the last request type and returns state 10.
                        if (result < 0) {
                            String request;
                            DataLoader.sendRequest(request = DataLoader.buildStateUrl(DataLoader.getDefaultFlags(), null, false));
                            return 10;
                        }
                        return result;
                    }
                case 40:
                    {
                        Vector vector = new Vector<>();
                        DataLoader.parseItemList(data, vector);
                        int count = 0;
                        showTypedList(currentTab, vector);
                        return 0;
                    }
                case 41:
                    {
                        int result;
                        if ((result = DataLoader.parsePlayerInfo(data)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        // pendingAction chooses what the found role is used for: 0 invites it and
                        // 1 views it. Any other value does nothing.
                        if (actionType == 0) {
                            showRoleSlots(DataLoader.leader);
                        } else if (actionType == 1) {
                            showCharacterInfo(DataLoader.leader);
                        }
                        return 0;
                    }
                case 42:
                    {
                        Vector vector = new Vector<>();
                        int page;
                        if ((page = GameState.parseBagPage(data, vector)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, true);
                            return 0;
                        }
                        Inventory bag;
                        if ((bag = DataLoader.getItemTable()) == null) {
                            return 0;
                        }
                        Inventory.emptyMarker = (byte) page;
                        bag.clearRange(Inventory.emptyMarker);
                        Enumeration enumeration = vector.elements();
                        while (enumeration.hasMoreElements()) {
                            Item2 item;
                            // Only items of level 50 or above are added to the bag. The list
                            // window for page 3 still shows every item read.
                            if ((item = (Item2) enumeration.nextElement()) != null && item.itemId >= 50) {
                                bag.addItem(item);
                            }
                        }
                        // Page 3 opens an item list window instead of storage.
                        if (page == 3) {
                            ShopItemScreen list = new ShopItemScreen((short) 154, DataLoader.localPlayer, vector, GameRenderer.screenWidth, GameRenderer.screenHeight);
                            Screen window = list;
                            list.title = new StringBuffer().append(GameUtils.text(930)).append(GameUtils.text(69)).toString();
                            window.setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                            return 0;
                        }
                        Screen window;
                        // A top window with id 4 is treated as the storage window. Only pages 0 to
                        // 2 are marked as loaded there.
                        if ((window = peekScreen()) != null && window.type == 4) {
                            PetScreen storage = (PetScreen) window;
                            if (page >= 0 && page < 3) {
                                storage.map[page] = true;
                                storage.selectSlot((int) Inventory.emptyMarker);
                            }
                        }
                        return 0;
                    }
                case 43:
                    {
                        StringBuffer buffer = new StringBuffer();
                        int result;
                        if ((result = DataLoader.loadNames(data, buffer)) < 0) {
                            showMessage(GameUtils.text(327), buffer.toString(), true);
                            return 0;
                        }
                        // The sprite is loaded before either window uses the role.
                        DataLoader.auxPlayer.frame = DataLoader.auxPlayer.buildFrame(false);
                        // pendingAction 2 shows the role detail and 3 compares roles. Other values
                        // show nothing.
                        if (actionType == 2) {
                            openCharacterScreen(DataLoader.auxPlayer);
                        } else if (actionType == 3) {
                            showEquipDialog(DataLoader.auxPlayer, DataLoader.slotArray);
                        }
                        return 0;
                    }
                case 44:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseStats(data, vector)) < 0) {
                            showMessage(GameUtils.text(327), GameUtils.statusText, true);
                            return 0;
                        }
                        Screen window;
                        // Stats are applied only while a StatsWindow is on top, using the int
                        // array in the first element.
                        if (vector.size() > 0 && (window = peekScreen()) != null && window instanceof StatsWindow) {
                            ((StatsWindow) window).setStats((int[]) vector.elementAt(0));
                        }
                        return 0;
                    }
                case 45:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseMercenaries(data, vector)) < 0) {
                            showMessage(GameUtils.text(327), GameUtils.statusText, true);
                            return 0;
                        }
                        // subType 1 lists hired mercenaries. subType 4 and subTypes 2 and 3 each
                        // open a HireScreen, but with different empty-list texts. Any
                        // other subType shows nothing.
                        if (currentTab == 1) {
                            if (vector.size() > 0) {
                                Screen window;
                                (window = new HireListPanel(vector)).setOffset((byte) 0, (byte) 1);
                                window.setListener(this);
                                pushScreen(window);
                            } else {
                                showMessage(GameUtils.text(327), "\u60a8\u8fd8\u6ca1\u6709\u96c7\u4f63\u4efb\u4f55\u4f63\u5175", true);
                            }
                        } else if (currentTab != 2 && currentTab != 3) {
                            if (currentTab == 4) {
                                if (vector.size() > 0) {
                                    Screen window;
                                    (window = new HireScreen(vector)).setOffset((byte) 0, (byte) 1);
                                    window.setListener(this);
                                    pushScreen(window);
                                } else {
                                    showMessage(GameUtils.text(327), "\u60a8\u6ca1\u6709\u53ef\u56de\u6536\u7684\u89d2\u8272", true);
                                }
                            }
                        } else if (vector.size() > 0) {
                            Screen window;
                            (window = new HireScreen(vector)).setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                        } else {
                            showMessage(GameUtils.text(327), "\u6682\u65f6\u8fd8\u6ca1\u6709\u53ef\u88ab\u96c7\u4f63\u7684\u4f63\u5175",
                                    true);
                        }
                        return 0;
                    }
                case 46:
                    {
                        Vector vector = new Vector<>();
                        // subType 1 opens the rentable roles. subType 2 only updates a RentForm
                        // that is already on top.
                        if (currentTab == 1) {
                            int result;
                            if ((result = GameState.parseRentableRoles(data, vector)) < 0) {
                                showMessage(GameUtils.text(327), GameUtils.statusText, true);
                                return 0;
                            }
                            if (vector.size() > 0) {
                                Screen window;
                                (window = new RentForm(vector)).setOffset((byte) 0, (byte) 1);
                                window.setListener(this);
                                pushScreen(window);
                            } else {
                                showMessage(GameUtils.text(327), "\u60a8\u6ca1\u6709\u53ef\u4ee5\u51fa\u79df\u7684\u89d2\u8272", true);
                            }
                        } else if (currentTab == 2) {
                            GameState.parseRentList(data, vector);
                            int count = 0;
                            Screen window;
                            if ((window = peekScreen()) != null && window instanceof RentForm) {
                                ((RentForm) window).applyRentalData(vector);
                            }
                        }
                        return 0;
                    }
                case 47:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseDuelList(data, vector)) < 0) {
                            showMessage(GameUtils.text(327), GameUtils.statusText, true);
                            return 0;
                        }
                        if (vector.size() > 0) {
                            Screen window;
                            (window = new TournamentScreen(vector)).setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                        } else {
                            showMessage(GameUtils.text(327), "\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u6bd4\u6b66", true);
                        }
                        return 0;
                    }
                case 48:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseDuelDetail(data, vector)) < 0) {
                            showMessage(GameUtils.text(327), GameUtils.statusText, true);
                            return 0;
                        }
                        if (vector.size() > 0) {
                            TournamentScreen duelList;
                            // The top window is assumed to be the duel list, and its selected duel
                            // supplies the title.
                            ItemInfo duel = (duelList = (TournamentScreen) peekScreen()).getSelectedEntry();
                            String title = new StringBuffer().append(duel.name).append(TournamentScreen.getModeName((int) duel.category)).toString();
                            Screen window;
                            (window = new TournamentScreen2(vector, title)).setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            replaceScreen(window);
                        } else {
                            showMessage(GameUtils.text(327), "\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u6bd4\u6b66", true);
                        }
                        return 0;
                    }
                case 49:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseHomeList(data, vector)) < 0) {
                            showMessage(GameUtils.text(327), GameUtils.statusText, true);
                            return 0;
                        }
                        // The homes list is the third element, so at least three elements are
                        // needed.
                        if (vector.size() > 2) {
                            ((Integer) vector.elementAt(1)).intValue();
                            int count = 0;
                            Vector homes = (Vector) vector.elementAt(2);
                            ShopItemScreen list = new ShopItemScreen((short) 219, DataLoader.localPlayer, homes, GameRenderer.screenWidth, GameRenderer.screenHeight);
                            Screen window = list;
                            list.title = new StringBuffer().append("\u5bb6\u56ed").append(GameUtils.text(69)).toString();
                            window.setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                        } else {
                            showMessage(GameUtils.text(327), "\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u6bd4\u6b66", true);
                        }
                        return 0;
                    }
                case 50:
                    {
                        Vector vector = new Vector<>();
                        // subType 3 and 2 open the wedding list in modes 1 and 0. subType 0
                        // replaces the top window with marriage info, and subType 1 reports
                        // blessings.
                        if (currentTab == 3) {
                            int result;
                            if ((result = GameState.parseWeddingList(data, vector)) < 0) {
                                showMessage(GameUtils.text(327), GameUtils.statusText, true);
                                return 0;
                            }
                            if (vector.size() > 0) {
                                Screen window;
                                (window = new MarriageListView(vector, 1)).setOffset((byte) 0, (byte) 1);
                                window.setListener(this);
                                pushScreen(window);
                            } else {
                                showMessage(GameUtils.text(327), "\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u5a5a\u793c", true);
                            }
                        } else if (currentTab == 2) {
                            int result;
                            if ((result = GameState.parseWeddingList(data, vector)) < 0) {
                                showMessage(GameUtils.text(327), GameUtils.statusText, true);
                                return 0;
                            }
                            if (vector.size() > 0) {
                                Screen window;
                                (window = new MarriageListView(vector, 0)).setOffset((byte) 0, (byte) 1);
                                window.setListener(this);
                                pushScreen(window);
                            } else {
                                showMessage(GameUtils.text(327), "\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u5a5a\u793c", true);
                            }
                        } else if (currentTab == 0) {
                            int result;
                            if ((result = GameState.parseMarriageInfo(data, vector)) < 0) {
                                showMessage(GameUtils.text(327), GameUtils.statusText, true);
                                return 0;
                            }
                            if (vector.size() > 0) {
                                Screen window;
                                (window = new MarriageListScreen(vector)).setOffset((byte) 0, (byte) 1);
                                window.setListener(this);
                                replaceScreen(window);
                            } else {
                                showMessage(GameUtils.text(327), "\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u7ed3\u5a5a\u4fe1\u606f", true);
                            }
                        } else if (currentTab == 1) {
                            int result;
                            if ((result = GameState.parseBlessing(data, vector)) < 0) {
                                showMessage(GameUtils.text(327), GameUtils.statusText, true);
                                return 0;
                            }
                            if (vector.size() > 0) {
                                int blessings = Integer.parseInt(vector.elementAt(0).toString());
                                int missing;
                                // Twenty blessings are needed, and the missing count never goes
                                // below zero. The remaining value is split by 60 into a whole and
                                // a remainder. For example, 7 blessings and 135 give missing 13,
                                // whole 2 and part 15.
                                if ((missing = 20 - blessings) < 0) {
                                    missing = 0;
                                }
                                int remaining;
                                int whole = (remaining = Integer.parseInt(vector.elementAt(1).toString())) / 60;
                                int part = remaining % 60;
                                String wholeText = "";
                                // The whole part and its label are left out when it is 0.
                                if (whole > 0) {
                                    wholeText = new StringBuffer().append(whole).append(GameUtils.text(523)).toString();
                                }
                                showMessage("\u6211\u6536\u5230\u7684\u795d\u798f\u6570",
                                        new StringBuffer().append("\u76ee\u524d\u5df2\u7ecf\u6709").append(blessings)
                                        .append("\u540d\u73a9\u5bb6\u5bf9\u4f60\u8fdb\u884c\u795d\u798f\uff0c\u8fd8\u5dee")
                                        .append(missing)
                                        .append("\u4e2a\u5c31\u4f1a\u5f00\u542f\u5e78\u798f\u5c0f\u7a9d\u5594\uff01\u8fd8\u6709")
                                        .append(wholeText).append(part).append(GameUtils.text(524)).append("\uff01").toString(), true);
                            } else {
                                showMessage(GameUtils.text(327), "\u5f53\u524d\u6ca1\u6709\u4efb\u4f55\u6bd4\u6b66", true);
                            }
                        }
                        return 0;
                    }
                case 51:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseMarriageRequest(data, vector)) < 0) {
                            showMessage(GameUtils.text(327), GameUtils.statusText, true);
                            return 0;
                        }
                        if (vector.size() > 0) {
                            MarriageRequest request;
                            if ((request = (MarriageRequest) vector.elementAt(0)).status > 0) {
                                showMessage(GameUtils.text(327), request.getText(), true);
                            } else {
                                ListWidget dialog;
                                (dialog = createDialog((short) 222, new String[]{request.getText()}, GameUtils.pairLabelsB, false, null, true)).applyAltColors();
                                dialog.setUserData(request);
                            }
                        }
                        return 0;
                    }
                case 52:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseBlessingList(data, vector)) < 0) {
                            showMessage(GameUtils.text(327), GameUtils.statusText, true);
                            return 0;
                        }
                        if (vector.size() > 0) {
                            // The item list has one more entry than the id list. The extra last
                            // entry is text 697.
                            String[] items = new String[vector.size() + 1];
                            int[] ids = new int[vector.size()];
                            for (int index = 0; index < vector.size(); index++) {
                                String[] entry = (String[]) vector.elementAt(index);
                                ids[index] = Integer.parseInt(entry[0]);
                                items[index] = entry[1];
                            }
                            items[vector.size()] = GameUtils.text(697);
                            int width;
                            // The width is at least 100 and at most the screen width minus 20,
                            // with the lower bound applied first. On a screen narrower than 120,
                            // the cap wins. For example, a longest item of 60 gives 64, then 100,
                            // and a 176-wide screen would cap it at 156.
                            if ((width = GameUtils.maxTextWidth(items) + 4) < 100) {
                                width = 100;
                            }
                            if (width >= GameRenderer.screenWidth - 20) {
                                width = GameRenderer.screenWidth - 20;
                            }
                            ListWidget dialog;
                            (dialog = new ListWidget(-1, -1, width, GameRenderer.screenHeight - 10, items)).applyAltColors();
                            dialog.type = 225;
                            dialog.itemValues = ids;
                            dialog.setOffset((byte) 0, (byte) 1);
                            dialog.setListener(this);
                            pushScreen((Screen) dialog);
                        } else {
                            showMessage(GameUtils.text(327), "\u60a8\u5f53\u524d\u6ca1\u6709\u53ef\u83b7\u53d6\u7684\u795d\u798f", true);
                        }
                        return 0;
                    }
                case 54:
                    {
                        int result;
                        // State 15 is returned even when reading fails. The failure is only shown
                        // as a message.
                        if ((result = GameState.parseReconnect(data)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                        }
                        return 15;
                    }
                case 55:
                    {
                        Vector vector = new Vector<>();
                        DataLoader.loadItems(data, vector);
                        int count = 0;
                        showInvitations(currentTab, vector);
                        return 0;
                    }
                case 56:
                    {
                        int result;
                        if ((result = GameState.parseDuelState(data)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, true);
                            return 0;
                        }
                        // The duel invite is shown only when both title and text came back.
                        // Otherwise the code -3 text is reported.
                        if (DataLoader.duelTitle != null && DataLoader.duelText != null) {
                            showMessage(DataLoader.duelTitle, DataLoader.duelText, true);
                            return 0;
                        }
                        showMessage(GameUtils.text(328), GameUtils.errorText(-3), true);
                        return 0;
                    }
                case 58:
                    {
                        Vector vector = new Vector<>();
                        int result = DataLoader.parseBooleanPair(data, vector);
                        // The reply holds a status code, then either the option flags or an error
                        // string when the code is negative, and then labels.
                        if (vector.size() < 2) {
                            showMessage(GameUtils.text(328), GameUtils.errorText(-3), true);
                            return result;
                        }
                        int code;
                        if ((code = (Integer) vector.elementAt(0)) < 0) {
                            showMessage(GameUtils.text(328), (String) vector.elementAt(1), true);
                            return result;
                        }
                        boolean[] options;
                        if ((options = (boolean[]) vector.elementAt(1)) != null && options.length >= 2) {
                            int atLogin;
                            // State 38 is the login screen, so the options are shown in their
                            // login form. Any other state shows the in-game form.
                            if ((atLogin = screenState == 38 ? 1 : 0) != 0) {
                                showYesNoPrompt(options[0], options[1], (String[]) vector.elementAt(2));
                            } else {
                                showOptionDialog(options[0], options[1], (String[]) vector.elementAt(2));
                            }
                            return result;
                        }
                        showMessage(GameUtils.text(328), GameUtils.errorText(-3), true);
                        return result;
                    }
                case 59:
                    {
                        popCurrentScreen();
                        int result;
                        // A positive result records the registration and saves it. Every outcome
                        // returns state 1.
                        if ((result = DataLoader.countZones(data)) > 0) {
                            GameUtils.registered = 1;
                            GameUtils.saveSettings();
                            showMessage(GameUtils.text(328), GameUtils.text(1228), true);
                            return 1;
                        }
                        // Code -11 is passed over silently. -45 shows the server notice in confirm
                        // dialog 107, and other codes are shown by their text.
                        if (result != -11) {
                            String error = GameUtils.errorText((int) (byte) result);
                            if (result == -45) {
                                createDialog((short) 107, DataLoader.footerText, GameUtils.pairLabelsC, true);
                            } else {
                                showMessage(GameUtils.text(328), error, true);
                            }
                        }
                        return 1;
                    }
                case 60:
                case 66:
                    {
                        // needConfirm is reset before reading, so the confirm branch below reacts
                        // only to a flag set by this login reply and not to one left over from an
                        // earlier attempt.
                        DataLoader.dirty2 = false;
                        int result;
                        // A negative login result shows one of three prompts and always returns
                        // state 1. Code -45 keeps the message for later and shows the server
                        // notice, a pending confirmation shows a modal dialog, and anything else
                        // shows a message box that quits when it is closed.
                        if ((result = DataLoader.parseLogin(data)) < 0) {
                            if (result == -45) {
                                lastMessage2 = GameUtils.statusText;
                                createDialog((short) 107, DataLoader.footerText, GameUtils.pairLabelsC, true);
                            } else if (DataLoader.dirty2) {
                                String[] buttons = GameUtils.pairLabelsC;
                                ListWidget dialog;
                                (dialog = createDialog((short) 75, GameUtils.statusText, buttons, true)).applyAltColors();
                            } else {
                                Screen window;
                                if ((window = showMessage(GameUtils.text(327), GameUtils.statusText, false)) != null) {
                                    ((MessageBox) window).quitOnClose = true;
                                }
                            }
                            // A failed login also ends any server switch in progress, so the next
                            // success is handled as a plain login.
                            serverSwitch = false;
                            return 1;
                        }
                        String server;
                        // A successful type 60 reply during a server switch moves to state 15. The
                        // server URL is replaced only when the channel is not 1.
                        if (serverSwitch && type == 60 && (server = GameUtils.getServer(GameUtils.serverIndex)) != null) {
                            if (GameUtils.connectMode != 1) {
                                serverUrl = server;
                            }
                            if ((GameUtils.flags & 4) > 0) {
                                showMessage(GameUtils.text(327), GameUtils.text(1229), false);
                            }
                            return 15;
                        }
                        // Without a server switch, type 66 leads to state 38 and type 60 to state
                        // 8.
                        if (type == 66) {
                            return 38;
                        }
                        return 8;
                    }
                case 63:
                    {
                        int result;
                        // A failed role list read opens a message box that quits on close and
                        // returns state 16.
                        if ((result = DataLoader.parseInventoryItem(data, messageQueue)) < 0) {
                            Screen window;
                            if ((window = showMessage(GameUtils.text(1065), GameUtils.statusText, false)) != null) {
                                ((MessageBox) window).quitOnClose = true;
                            }
                            return 16;
                        }
                        return result;
                    }
                case 64:
                    {
                        int result;
                        if ((result = DataLoader.removeItemById(data, messageQueue)) < 0) {
                            showMessage(GameUtils.text(1067), GameUtils.statusText, false);
                            return 0;
                        }
                        // The role select screen is refreshed only after extra roles were read.
                        refreshDetail();
                        return result;
                    }
                case 65:
                    return GameState.parseSystemMessage(data);
                case 67:
                    {
                        int result;
                        if ((result = DataLoader.parseLogin(data)) < 0) {
                            if (result == -45) {
                                lastMessage2 = GameUtils.statusText;
                                createDialog((short) 107, DataLoader.footerText, GameUtils.pairLabelsC, true);
                            } else {
                                showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            }
                            return 1;
                        }
                        GameUtils.saveSettings();
                        // The last used server becomes current. If its index no longer resolves,
                        // the first listed server is used instead. Channel 1 keeps the existing
                        // serverUrl either way.
                        GameUtils.serverIndex = GameUtils.lastSelection;
                        // With no server list there is nowhere to go, so the login is reported as
                        // failed and state 1 is returned.
                        if (GameUtils.serverUrls != null && GameUtils.serverUrls.length > 0) {
                            String server;
                            if ((server = GameUtils.getServer(GameUtils.serverIndex)) == null) {
                                server = GameUtils.serverUrls[0];
                            }
                            if (GameUtils.connectMode != 1) {
                                serverUrl = server;
                            }
                            // The first role in the list is preselected when any roles are
                            // present.
                            if (messageQueue != null && messageQueue.size() > 0) {
                                Unit2 role;
                                DataLoader.playerId = (role = (Unit2) messageQueue.elementAt(0)).id;
                            }
                            // The account text is formatted with the account name and password as
                            // coloured fields.
                            accountInfo = StringTables.replaceEach(accountInfo = new StringBuffer().append(GameUtils.text(1148)).append("\n").append(GameUtils.text(1152))
                                    .toString(), new String[]{ColoredText.wrapColor(DataLoader.userName, 16768550), ColoredText.wrapColor(DataLoader.hintText, 16768550)});
                            return 19;
                        }
                        showMessage(GameUtils.text(328), GameUtils.statusText, false);
                        return 1;
                    }
                case 68:
                    {
                        int result;
                        if ((result = DataLoader.parseTitle(data)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        // Security mode 1 opens security step 2. Mode 2 rebuilds the account text
                        // with a warning line and sets infoMode 1. Settings are saved in every
                        // mode.
                        switch (DataLoader.language) {
                            case 1:
                                showRegisterStep((byte) 2);
                                break;
                            case 2:
                                accountInfo = GameUtils.text(1148);
                                accountInfo = new StringBuffer().append(ColoredText.wrapColor(GameUtils.text(1157), 16711680)).append("\n")
                                        .append(StringTables.replaceEach(accountInfo, new String[]{ColoredText.wrapColor(DataLoader.userName, 16768550), ColoredText.wrapColor(DataLoader.hintText, 16768550)}))
                                        .toString();
                                connectMode = 1;
                                break;
                            default:
                                break;
                        }
                        GameUtils.saveSettings();
                        return 0;
                    }
                case 69:
                    {
                        StringBuffer buffer = new StringBuffer();
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseChunk(data, vector, buffer)) < 0) {
                            showMessage(GameUtils.text(328), buffer.toString(), false);
                            return 0;
                        }
                        byte[] payload = null;
                        // The payload is optional and stays null when nothing came back.
                        if (vector.size() > 0) {
                            payload = (byte[]) vector.elementAt(0);
                        }
                        showRegisterStepWithImage(DataLoader.language, payload);
                        return 0;
                    }
                case 76:
                case 108:
                    {
                        int result;
                        if ((result = DataLoader.parseShopItems(data)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        // Result 0 means storage is empty. Type 108 uses text 977 for the name and
                        // 885 otherwise.
                        if (result == 0) {
                            String name = GameUtils.text(885);
                            if (type == 108) {
                                name = GameUtils.text(977);
                            }
                            showMessage(GameUtils.text(328), new StringBuffer().append(GameUtils.text(546)).append(name).toString(), false);
                            return 0;
                        }
                        Screen window;
                        (window = new PetScreen(type == 108 ? (short) 169 : (short) 135, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) 0, (byte) 1);
                        window.setListener(this);
                        pushScreen(window);
                        if (type == 108) {
                            showMessage(GameUtils.text(327), GameUtils.text(1374), true);
                        }
                        return 0;
                    }
                case 77:
                    {
                        int result = DataLoader.parseRankings(data);
                        // The top window is closed whatever the result.
                        popCurrentScreen();
                        if (result < 0) {
                            System.out.println(new StringBuffer().append("Common.error  ").append(GameUtils.statusText).toString());
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                        }
                        return 0;
                    }
                case 79:
                    {
                        StringBuffer buffer = new StringBuffer();
                        DataLoader.readTextInto(data, buffer);
                        int count = 0;
                        String reply;
                        // Any NPC text is shown and the NPC menu is not reopened. With no text,
                        // the menu of the current NPC opens. Both paths return state 10.
                        if ((reply = buffer.toString().trim()).length() > 0) {
                            showMessage(GameUtils.text(26), reply, true);
                            return 10;
                        }
                        openNpc(findNpc(currentNpcId));
                        return 10;
                    }
                case 80:
                    {
                        StringBuffer buffer = new StringBuffer();
                        DataLoader.readTextAppend(data, buffer);
                        int count = 0;
                        String reply;
                        if ((reply = buffer.toString().trim()).length() > 0) {
                            showMessage(GameUtils.text(26), reply, true);
                            return 10;
                        }
                        // An empty reply goes on talking to the current NPC.
                        talkToNpc(currentNpcId);
                        return 10;
                    }
                case 81:
                    {
                        Vector vector = new Vector<>();
                        DataLoader.parseOptionalList(data, vector);
                        int count = 0;
                        Item2 item;
                        // An open item tip takes priority. When one exists, the text goes into it
                        // and no message box is opened.
                        if (ItemTip.current != null && vector.size() > 0 && (item = (Item2) vector.elementAt(0)) != null) {
                            Object holder = null;
                            short slot;
                            // Bag.slotOf may return -3 or -11, and these are mapped to slots 3 and
                            // 11. Any other negative slot skips the comparison below.
                            if ((slot = Inventory.slotKindOf((short) item.type)) == -3) {
                                slot = 3;
                            } else if (slot == -11) {
                                slot = 11;
                            }
                            String info;
                            // The item is compared against the equipped one only when the slot
                            // lies inside the equipped array and that slot is occupied. Otherwise
                            // the plain description is shown.
                            if (slot > -1 && slot < DataLoader.getItemTable().slots.length && DataLoader.getItemTable().slots[slot] != null) {
                                info = item.compare(slot == -1 ? null : DataLoader.getItemById(slot));
                            } else {
                                info = item.describe();
                            }
                            ItemTip.current.setText(info);
                            return 0;
                        }
                        Screen window;
                        Item2 shown;
                        // Without a tip, the details are shown only above windows 160, 99 or 177.
                        // Any other top window leaves the reply unshown.
                        if ((window = peekScreen()) != null && (window.type == 160 || window.type == 99 || window.type == 177) && vector.size() > 0
                                && (shown = (Item2) vector.elementAt(0)) != null) {
                            // Timed items record when they were viewed, taken just before their
                            // description is built.
                            if (shown.hasFlagC()) {
                                shown.viewTime = System.currentTimeMillis();
                            }
                            String info = shown.describe();
                            showMessage(GameUtils.text(517), info, true);
                        }
                        return 0;
                    }
                case 83:
                    {
                        UnitInfo entry = new UnitInfo();
                        int result;
                        if ((result = GameState.parseDetailRecord(data, entry)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        showDetail((byte) (result >> 8), entry);
                        return 0;
                    }
                case 84:
                    {
                        Vector vector = new Vector<>();
                        // The defaults kind 1 and category 0 apply when the reader leaves them
                        // unset.
                        int[] info = {1, 0};
                        int result = GameState.parseRecordList(data, vector, info);
                        int kind = info[0];
                        int category = info[1];
                        String column = GameUtils.text(383);
                        String suffix = "";
                        pageIndex = kind;
                        // Kind 2 titles the value column by category and adds the text 242 suffix
                        // to values. Kind 4 uses text 711.
                        if (kind == 2) {
                            column = GameUtils.rankLabels[category];
                            suffix = GameUtils.text(242);
                        } else if (kind == 4) {
                            column = GameUtils.text(711);
                        }
                        String[] headers = {GameUtils.text(382), column};
                        int size = vector.size();
                        String[][] rows = null;
                        // rows stays null for an empty list and is passed to the table as null.
                        if (size > 0) {
                            rows = new String[size][2];
                        }
                        UnitInfo[] entries = new UnitInfo[size];
                        for (int index = 0; index < size; index++) {
                            rows[index][0] = "";
                            rows[index][1] = "";
                            entries[index] = (UnitInfo) vector.elementAt(index);
                            if (entries[index] != null) {
                                rows[index][0] = entries[index].name;
                                rows[index][1] = new StringBuffer().append(entries[index].cost).append(suffix).toString();
                                // The player's own entry is coloured.
                                if (entries[index].unitId == DataLoader.localPlayer.id) {
                                    rows[index][0] = ColoredText.wrapColor(rows[index][0], 255);
                                }
                            }
                        }
                        ListView table = ListView.createTitled(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, GameUtils.text(82), headers, rows);
                        Screen window = table;
                        table.items = entries;
                        window.setType((short) 93);
                        window.setOffset((byte) 0, (byte) 1);
                        window.setListener(this);
                        pushScreen(window);
                        return result;
                    }
                case 85:
                    {
                        Vector vector = new Vector<>();
                        GameState.parseFriendList(data, vector);
                        int count = 0;
                        String[] headers = {GameUtils.text(384), GameUtils.text(385), GameUtils.text(386)};
                        // Sort modes 3 and 4 change the middle column header, and its cells, to
                        // the sort value and the last login time.
                        if (GameUtils.friendSortMode == 3) {
                            headers[1] = ColoredText.wrapColor(GameUtils.text(412), 16711680);
                        } else if (GameUtils.friendSortMode == 4) {
                            headers[1] = ColoredText.wrapColor("\u6700\u540e\u767b\u5f55\u65f6\u95f4", 16711680);
                        }
                        int listId = 94;
                        // A team leader gets list id 97, and everyone else gets 94.
                        if (DataLoader.localPlayer.isRoot()) {
                            listId = 97;
                        }
                        int size = vector.size();
                        Object holder = null;
                        // An empty page beyond the first steps friendPage back one page. On the
                        // first page, text 1338 is shown instead.
                        if (size <= 0) {
                            if (lastFlag > 1) {
                                lastFlag--;
                                showMessage(GameUtils.text(7), GameUtils.text(1246), true);
                            } else {
                                showMessage(GameUtils.text(7), GameUtils.text(1338), true);
                            }
                            return 0;
                        }
                        String[][] rows = new String[size][3];
                        Unit2[] roles = new Unit2[size];
                        for (int index = 0; index < size; index++) {
                            roles[index] = (Unit2) vector.elementAt(index);
                            rows[index][0] = "";
                            rows[index][1] = "";
                            rows[index][2] = "";
                            if (roles[index] != null) {
                                String name = new StringBuffer().append(roles[index].name).append("(").append(GameUtils.text(509))
                                        .append(")").toString();
                                int color = 0;
                                // Offline friends are greyed out and labelled with text 510
                                // instead of 509.
                                if (!roles[index].isOnline()) {
                                    color = 9805987;
                                    name = new StringBuffer().append(roles[index].name).append("(").append(GameUtils.text(510)).append(")")
                                            .toString();
                                }
                                byte job = roles[index].job;
                                String jobText = new StringBuffer().append("").append(job).toString();
                                // A job outside the id table is shown as its number.
                                if (job >= 0 && job < GameUtils.jobNameIds.length) {
                                    jobText = GameUtils.text(GameUtils.jobNameIds[job]);
                                }
                                String levelText = new StringBuffer().append(roles[index].level).append(GameUtils.text(242)).toString();
                                rows[index][0] = ColoredText.wrapColor(name, color);
                                String middle = ColoredText.wrapColor(new StringBuffer().append(jobText).append(levelText).toString(), color);
                                if (GameUtils.friendSortMode == 3) {
                                    middle = ColoredText.wrapColor(new StringBuffer().append("").append(roles[index].sortValue).toString(), 16711680);
                                } else if (GameUtils.friendSortMode == 4) {
                                    String seen = GameUtils.text(509);
                                    if (!roles[index].isOnline()) {
                                        // In sort mode 4, an offline friend with no positive sort
                                        // value shows "--".
                                        if (roles[index].sortValue <= 0) {
                                            seen = "--";
                                        } else {
                                            seen = new StringBuffer().append(GameUtils.formatDuration(roles[index].sortValue)).append("\u524d").toString();
                                        }
                                    }
                                    middle = ColoredText.wrapColor(seen, 16711680);
                                }
                                rows[index][1] = middle;
                                rows[index][2] = ColoredText.wrapColor(GameUtils.errorText(roles[index].status), color);
                            }
                        }
                        Screen window;
                        // A friend list already on top is popped first, so a new page replaces it
                        // rather than stacking on it.
                        if ((window = peekScreen()) != null && (window.type == 94 || window.type == 97)) {
                            popCurrentScreen();
                        }
                        ListView table = ListView.createCentered(GameRenderer.screenWidth, GameRenderer.screenHeight, headers, rows);
                        Screen list = table;
                        table.items = roles;
                        list.setType((short) listId);
                        list.setOffset((byte) 0, (byte) 1);
                        list.setListener(this);
                        replaceScreen(list);
                        return 0;
                    }
                case 87:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = DataLoader.parseStringTable(data, vector, new StringBuffer())) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        // Labels and ids must both be present and non-empty before the options
                        // open.
                        if (vector.size() < 2) {
                            showMessage(GameUtils.text(328), GameUtils.errorText(-1), false);
                            return 0;
                        }
                        String[] labels = (String[]) vector.elementAt(0);
                        int[] ids = (int[]) vector.elementAt(1);
                        if (labels != null && ids != null && labels.length != 0 && ids.length != 0) {
                            showChoiceDialog(labels, ids);
                            return 0;
                        }
                        showMessage(GameUtils.text(328), GameUtils.errorText(-3), false);
                        return 0;
                    }
                case 88:
                    {
                        StringBuffer buffer = new StringBuffer();
                        DataLoader.readTextInto(data, buffer);
                        showMessage(GameUtils.text(7), buffer.toString(), false);
                        return 0;
                    }
                case 89:
                    {
                        StringBuffer buffer = new StringBuffer();
                        DataLoader.readTextAppend(data, buffer);
                        showMessage(GameUtils.text(7), buffer.toString(), false);
                        return 0;
                    }
                case 90:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        // A result above 10 refreshes the scene already on top. The cast assumes
                        // that window is a MapScreen.
                        if ((result = GameState.parseWorldMap(data, vector)) > 10) {
                            MapScreen scene;
                            (scene = (MapScreen) peekScreen()).onShow();
                        } else if (result > 0 && result <= 10) {
                            popCurrentScreen();
                            DataLoader.cache = new Hashtable<>();
                            DataLoader.frameData = new Hashtable<>();
                            DataLoader.animTable.clear();
                            System.gc();
                            // Vector element 0 holds the tiles and element 1 the layer table.
                            // Elements 2 and 3 are optional and used only when at least four
                            // elements came back, otherwise both arrays stay null.
                            Level.registry = (Vector) vector.elementAt(0);
                            Level.table = (short[][]) vector.elementAt(1);
                            byte[] first = null;
                            byte[] second = null;
                            if (vector.size() >= 4) {
                                first = (byte[]) vector.elementAt(2);
                                second = (byte[]) vector.elementAt(3);
                            }
                            Screen window;
                            (window = new MapScreen(result, first, second)).setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                        } else {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                        }
                        return 0;
                    }
                case 91:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parsePets(data, vector)) < 0) {
                            popCurrentScreen();
                            showMessage(GameUtils.text(7), GameUtils.statusText, false);
                            return 0;
                        }
                        // Result 0 stores the full pet list and opens the pet window. Other
                        // results update the pet selected in the PetWindow that is assumed to be
                        // on top.
                        if (result == 0) {
                            petList = vector;
                            Screen window;
                            (window = new PetWindow()).setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                            return 0;
                        }
                        Pet received;
                        if ((received = (Pet) vector.elementAt(0)) == null) {
                            return 0;
                        }
                        PetWindow petWindow;
                        Pet selected;
                        if ((selected = (petWindow = (PetWindow) peekScreen()).getSelected()) == null) {
                            return 0;
                        }
                        // Status is always copied. Result 2 also copies attributes and skills, and
                        // result 3 copies the description.
                        selected.status = received.status;
                        switch (result) {
                            case 1:
                                petWindow.refresh();
                                break;
                            case 2:
                                selected.attributes = received.attributes;
                                selected.skills = received.skills;
                                showPetDetail(selected);
                                break;
                            case 3:
                                {
                                    selected.description = received.description;
                                    showMessage(GameUtils.text(962), selected.description, true);
                                    break;
                                }
                            default:
                                break;
                        }
                        return 0;
                    }
                case 92:
                    {
                        StringBuffer buffer = new StringBuffer();
                        int result;
                        // A negative result or result 2 clears the bag and closes the top window.
                        // Any text is shown either way.
                        if ((result = DataLoader.parseStatus(data, buffer)) < 0 || result == 2) {
                            Inventory bag;
                            if ((bag = DataLoader.getItemTable()) != null) {
                                bag.clearSlots();
                            }
                            popCurrentScreen();
                        }
                        if (buffer.length() > 0) {
                            showMessage(GameUtils.text(7), buffer.toString(), true);
                        }
                        return 0;
                    }
                case 93:
                    {
                        Vector vector;
                        int result;
                        if ((result = GameState.parseItems(vector = new Vector(), data)) < 0) {
                            showMessage(GameUtils.text(327), GameUtils.statusText, false);
                            return 0;
                        }
                        // Result 1 opens the market overview, and hint 0 is shown once on the
                        // first visit.
                        if (result == 1) {
                            popCurrentScreen();
                            if (vector.size() <= 0) {
                                String notice = GameUtils.text(1238);
                                showMessage(GameUtils.text(7), notice, false);
                            } else {
                                marketList = vector;
                                ShopItemScreen list = new ShopItemScreen((short) 46, DataLoader.localPlayer, marketList, GameRenderer.screenWidth, GameRenderer.screenHeight);
                                Screen window = list;
                                list.title = GameUtils.text(1247);
                                window.setOffset((byte) 0, (byte) 1);
                                window.setListener(this);
                                pushScreen(window);
                            }
                            if (!GameUtils.hintShown[0]) {
                                GameUtils.hintShown[0] = true;
                                String notice = GameUtils.text(1239);
                                showMessage(GameUtils.text(327), notice, false);
                            }
                        } else if (result == 3 || result == 2) {
                            if (vector.size() == 0 && cursorY == 0) {
                                requestMarket(0);
                                showMessage(GameUtils.text(327), GameUtils.text(1245), false);
                                return 0;
                            }
                            if (vector.size() == 0 && cursorY > 0) {
                                cursorY--;
                                showMessage(GameUtils.text(327), GameUtils.text(1246), true);
                                return 0;
                            }
                            popCurrentScreen();
                            marketList = vector;
                            ShopItemScreen list = new ShopItemScreen((short) 45, DataLoader.localPlayer, marketList, GameRenderer.screenWidth, GameRenderer.screenHeight);
                            Screen window = list;
                            // The title shows a page number starting at 1, so marketPage 0
                            // displays as "1".
                            list.title = StringTables.replacePlaceholder(GameUtils.text(1263), new StringBuffer().append("").append(cursorY + 1).toString());
                            window.setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                        }
                        return 0;
                    }
                case 94:
                    {
                        int result;
                        if ((result = GameState.parseSyncPacket(data)) < 0) {
                            popCurrentScreen();
                            showMessage(GameUtils.text(327), GameUtils.statusText, true);
                            return 0;
                        }
                        // Result 3 closes the top window. Result 4 closes it when the auction list
                        // is now empty, and otherwise refreshes an ItemScreen3 on top.
                        switch (result) {
                            case 1:
                                resultText = GameUtils.text(1248);
                                break;
                            case 2:
                                resultText = GameUtils.text(1249);
                                break;
                            case 3:
                                resultText = GameUtils.text(1251);
                                popCurrentScreen();
                                break;
                            case 4:
                                {
                                    resultText = GameUtils.text(828);
                                    if (DataLoader.messages.size() == 0) {
                                        resultText = new StringBuffer().append(resultText).append(GameUtils.text(1250)).toString();
                                        popCurrentScreen();
                                        break;
                                    }
                                    Screen window;
                                    if ((window = peekScreen()) instanceof ItemScreen3) {
                                        ((ItemScreen3) window).buildList();
                                    }
                                    break;
                                }
                            default:
                                break;
                        }
                        showMessage(GameUtils.text(7), resultText, true);
                        return 0;
                    }
                case 95:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parseLines(data, vector)) < 0) {
                            popCurrentScreen();
                            showMessage(GameUtils.text(328), GameUtils.statusText, true);
                            return 0;
                        }
                        // An empty list beyond the first auction page steps auctionPage back one
                        // page, and text 1246 replaces the per-type text.
                        if (vector.size() == 0) {
                            if (result == 1) {
                                popCurrentScreen();
                                resultText = GameUtils.text(1252);
                            } else if (result == 2) {
                                resultText = GameUtils.text(1253);
                            } else if (result == 3) {
                                resultText = GameUtils.text(1254);
                            }
                            if (pendingCount > 0) {
                                pendingCount--;
                                resultText = GameUtils.text(1246);
                            }
                            showMessage(GameUtils.text(328), resultText, true);
                            return 0;
                        }
                        popCurrentScreen();
                        DataLoader.messages = vector;
                        // Results 1, 2 and 3 choose auction window types 87, 88 and 89. Any other
                        // result leaves -1.
                        if (result == 1) {
                            auctionType = 87;
                        } else if (result == 2) {
                            auctionType = 88;
                        } else if (result == 3) {
                            auctionType = 89;
                        }
                        Screen window;
                        (window = new ItemScreen3((byte) auctionType)).setOffset((byte) 0, (byte) 1);
                        window.setListener(this);
                        pushScreen(window);
                        // Hint 3 is shown once, on the first visit to auction type 1.
                        if (result == 1 && !GameUtils.hintShown[3]) {
                            GameUtils.hintShown[3] = true;
                            String notice = GameUtils.text(1244);
                            showMessage(GameUtils.text(327), notice, false);
                        }
                        return 0;
                    }
                case 96:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.loadAttributes(data, vector)) < 0) {
                            popCurrentScreen();
                            showMessage(GameUtils.text(328), GameUtils.statusText, true);
                            return 0;
                        }
                        if (result == 0) {
                            if (vector.size() == 0) {
                                showMessage(GameUtils.text(327), GameUtils.text(1266), false);
                                return 0;
                            }
                            ItemInfo2[] topics = new ItemInfo2[vector.size()];
                            vector.copyInto(topics);
                            // The table has one extra row at the end. It shows text 94 when no
                            // window lies below, and otherwise texts 43 and 98.
                            String[][] rows = new String[vector.size() + 1][1];
                            for (int index = 0; index < vector.size(); index++) {
                                ItemInfo2 topic;
                                if ((topic = topics[index]) != null) {
                                    rows[index][0] = topic.name;
                                }
                            }
                            if (peekScreen() == null) {
                                rows[vector.size()][0] = GameUtils.text(94);
                            } else {
                                rows[vector.size()][0] = new StringBuffer().append(GameUtils.text(43)).append(GameUtils.text(98)).toString();
                            }
                            String title = GameUtils.text(841);
                            // A set helpTitle replaces the default text 841.
                            if (pendingLabel != null) {
                                title = pendingLabel;
                            }
                            ListView table;
                            (table = ListView.createCentered(GameRenderer.screenWidth, GameRenderer.screenHeight, new String[]{title}, rows)).type = 74;
                            table.items = topics;
                            table.setOffset((byte) 0, (byte) 1);
                            table.setListener(this);
                            replaceScreen(table);
                        } else if (result == 1) {
                            // Result 1 expects exactly one topic, and shows it only when both its
                            // title and content are present.
                            if (vector.size() != 1) {
                                return 0;
                            }
                            ItemInfo2 topic;
                            if ((topic = (ItemInfo2) vector.elementAt(0)).name != null && topic.hint != null) {
                                showMessage(topic.name, topic.hint, true);
                            }
                        }
                        return 0;
                    }
                case 97:
                    {
                        int result;
                        if ((result = GameState.parseEnterQueue(data)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, true);
                            return 0;
                        }
                        // Joining the queue leads to state 42.
                        return 42;
                    }
                case 98:
                    {
                        StringBuffer buffer = new StringBuffer();
                        DataLoader.readTextInto(data, buffer);
                        int count = 0;
                        chatText = buffer.toString();
                        return 11;
                    }
                case 99:
                    {
                        MessageOverlay.postText(new StringBuffer().append(GameUtils.text(1098)).append(",").append(GameUtils.text(187)).append(Crypto.failCount).toString());
                        int start;
                        // The previous ",<text 187><count>" suffix is cut off before the new count
                        // is appended. warningInfo therefore carries one count, not a growing
                        // list.
                        if ((start = waitMessage.indexOf(new StringBuffer().append(",").append(GameUtils.text(187)).toString())) >= 0) {
                            waitMessage = waitMessage.substring(0, start);
                        }
                        waitMessage = new StringBuffer().append(waitMessage).append(",").append(GameUtils.text(187)).append(Crypto.failCount).toString();
                        // From the fifth warning on, the connection is stopped and state 255 is
                        // returned with text 1099 as the message.
                        if (Crypto.failCount >= 5) {
                            stopConnection();
                            GameUtils.statusText = GameUtils.text(1099);
                            return 255;
                        }
                        return 0;
                    }
                case 100:
                    popCurrentScreen();
                    returnToLogin();
                    return 0;
                case 105:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = GameState.parsePetData(data, vector)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        switch (result) {
                            case 1:
                                if (vector.size() != 1) {
                                    return 0;
                                }
                                showTeamMenu((byte) result, (SlotStatus) vector.elementAt(0), null);
                                break;
                            case 2:
                                if (vector.size() <= 0) {
                                    return 0;
                                }
                                showTeamMenu((byte) 2, null, vector);
                                break;
                            case 3:
                                {
                                    BattleResultWindow battle;
                                    (battle = new BattleResultWindow()).setOffset((byte) 0, (byte) 1);
                                    battle.setListener(this);
                                    pushScreen(battle);
                                    BattleResult outcome = (BattleResult) vector.elementAt(0);
                                    int shown = 1;
                                    // The shown outcome depends on the side and on whether the
                                    // player is the owner. Side 0 shows 1 for the owner and 4
                                    // otherwise, side 1 shows 2 or 3, side 2 shows 2 or 4, and any
                                    // other side keeps 1.
                                    switch (outcome.side) {
                                        case 0:
                                            if (!GameState.isOwnedByLocal()) {
                                                shown = 4;
                                            }
                                            break;
                                        case 1:
                                            if (GameState.isOwnedByLocal()) {
                                                shown = 2;
                                                break;
                                            }
                                            shown = 3;
                                            break;
                                        case 2:
                                            if (GameState.isOwnedByLocal()) {
                                                shown = 2;
                                                break;
                                            }
                                            shown = 4;
                                            break;
                                        default:
                                            break;
                                    }
                                    battle.show(outcome, (byte) shown);
                                    break;
                                }
                            default:
                                break;
                        }
                        return 0;
                    }
                case 107:
                    {
                        Vector vector = new Vector<>();
                        int result;
                        if ((result = DataLoader.parseItems(data, vector)) < 0) {
                            showMessage(GameUtils.text(328), GameUtils.statusText, false);
                            return 0;
                        }
                        int size;
                        // An empty record page beyond the first steps recordPage back one page. On
                        // the first page, only result 2 shows text 1311.
                        if ((size = vector.size()) <= 0) {
                            if (retries >= 1) {
                                retries--;
                                showMessage(GameUtils.text(7), GameUtils.text(1246), true);
                            } else if (result == 2) {
                                showMessage(GameUtils.text(7), GameUtils.text(1311), true);
                            }
                            return 0;
                        }
                        // Result 1 opens the record window, and other results show the record
                        // list.
                        if (result == 1) {
                            Screen window;
                            (window = new FighterListScreen(vector)).setOffset((byte) 0, (byte) 1);
                            window.setListener(this);
                            pushScreen(window);
                        } else {
                            showRecordList(vector);
                        }
                        return 0;
                    }
                case 126:
                    {
                        StringBuffer buffer = new StringBuffer();
                        int result = DataLoader.parseMessage(data, buffer);
                        // The status line is the text 498 label, the numeric result, and the reply
                        // text.
                        statusLine = new StringBuffer().append(GameUtils.text(498)).append(result).append(" ").append(buffer.toString())
                                .toString();
                        refreshStatus();
                        return 1;
                    }
                default:
                    {
                        // Data of one byte falls back to its type byte. For example, bytes 0x2C,
                        // 0x01 give 0x2C | 0x01 << 8 = 300.
                        int code = type;
                        if (data != null && data.length >= 2) {
                            // little-endian message code from the first two bytes
                            code = data[0] & 0xff | (data[1] & 0xff) << 8;
                        }
                        MessageOverlay.postText(GameUtils.statusText = new StringBuffer().append(GameUtils.text(1100)).append(code).toString());
                        // -100 is the return value for a message type not handled above.
                        return -100;
                    }
            }
        }
        // Null or empty data is ignored and returns 0.
        return 0;
    }

    /**
     * Drops every queued request and every reply not yet taken. The network thread keeps running,
     * so later requests still go out.
     */
    private static void stopConnection() {
        DataLoader.network.close();
    }

    /**
     * Message 100: the server no longer knows the session. Open menus close and the login check
     * runs again for the current state.
     */
    private void returnToLogin() {
        clearScreens();
        checkLogin(screenState);
    }

    /** Drops the current battle, so its late updates (messages 30/36) are ignored until the next one is read. */
    private static void resetScene() {
        catalog = null;
    }

    /** Ends a single or batch verification: the batch counters start again from zero. */
    private void finishVerify() {
        batchActive = false;
        batchDone = 0;
        cursorRow2 = 0;
    }

    /** The NPC of that id on the current map, or null (no map loaded, or no such object there). */
    private static Hero findNpc(int id) {
        TileMap map;
        if ((map = DataLoader.currentMap) == null) {
            return null;
        }
        return map.findObjectById(id, false);
    }

    /**
     * Opens the dialog of an NPC the way a tap on it does (GC.28 handleEntryMenu): an NPC whose
     * data is not loaded yet is asked for first, and nothing opens while a dialog is open.
     */
    private void openNpc(Hero npc) {
        if (npc == null || Step.instance != null) {
            return;
        }
        if (npc.isPartial()) {
            DataLoader.sendRequest(DataLoader.buildNpcUrl(new short[]{(short) npc.id}, 16384));
            startWaiting(false);
            return;
        }
        Step.instance = Step.buildTree(npc);
    }

    /** Reply 80 without text: the talk goes on with the NPC of that id (its dialog opens again). */
    private void talkToNpc(int npcId) {
        openNpc(findNpc(npcId));
    }

    /**
     * Reply 93 found an empty first page: asks for the market overview again (reply 93, result
     * 1), as the market menu entry does (GC.19, label 820).
     */
    private void requestMarket(int page) {
        DataLoader.sendRequest(DataLoader.buildValueUrl(1, 0, null, page, 30));
        startWaiting(false);
    }

    /**
     * Reply 107 with a result other than 1: the battle records as a table, one row per record
     * (its author, then wins/losses and the turns played); the first record's summary is the title.
     */
    private void showRecordList(Vector records) {
        String[][] rows = new String[records.size()][1];
        DataStore[] entries = new DataStore[records.size()];
        records.copyInto(entries);
        for (int index = 0; index < entries.length; index++) {
            rows[index][0] = "";
            if (entries[index] != null) {
                rows[index][0] = new StringBuffer().append(entries[index].author).append("  ").append(entries[index].wins).append("/")
                        .append(entries[index].losses).append(" (").append(entries[index].turns).append(")").toString();
            }
        }
        ListView table = ListView.createFullScreen(entries.length > 0 && entries[0] != null ? entries[0].summary : "", rows);
        table.items = entries;
        table.setOffset((byte) 0, (byte) 1);
        table.setListener(this);
        pushScreen(table);
    }

    /** Reply 91, result 2: the attributes and skills of the selected pet in a message box. */
    private void showPetDetail(Pet pet) {
        StringBuffer text = new StringBuffer();
        if (pet.attributes != null) {
            // attributes holds (kind, value) pairs
            for (int index = 0; index + 1 < pet.attributes.length; index += 2) {
                text.append(Ability.formatEffect((byte) pet.attributes[index], pet.attributes[index + 1])).append("\n");
            }
        }
        if (pet.skills != null) {
            for (int index = 0; index < pet.skills.length; index++) {
                text.append(pet.skills[index]).append("\n");
            }
        }
        showMessage(pet.name, text.toString(), true);
    }

    /** Reply 126: the server ended the session; its status line is shown over the title. */
    private void refreshStatus() {
        clearScreens();
        showMessage(GameUtils.text(7), statusLine, false);
    }
}
