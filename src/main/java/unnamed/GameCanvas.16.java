package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {

    private static Command cmdLeft = null;
    private static Command cmdRight = null;
    private static byte pendingKey = -1;
    private static Command cmdOk;
    private static Command cmdCancel;
    private static Command cmdMenu;
    private static Command cmdAction;
    private static Command backCommand;
    private static Command cmdConfirm;
    private static int menuState = 0;
    private static long lastTickTime = 0L;
    public static int selectedIndex = 0;
    public static int pageIndex = 0;
    public static long lastTick = 0L;
    private static long lastFetchTime = 0L;
    private static boolean busy2 = false;
    public static long startTime;
    private static boolean paused = false;
    private static int activeIndex;
    private Unit2 cursor;
    public static String statusText2 = "";
    public static int[] buffer;
    private boolean autoConnect = true;
    public static String pendingText = null;
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    public static int pageIndex2 = 0;
    public static int cursorY = 0;
    public static int pendingCount = 0;
    private static short lastKey = -1;
    public static int itemPage = 0;
    public static int retries = 0;
    public static int cameraY = 0;
    private static int touchX = -1;
    private static int touchY = -1;
    public static boolean touchActive = false;
    private static boolean pointerDown = false;
    private static int focusIndex2 = -1;
    public static boolean renderEnabled = true;
    public static HitArea bgImage = null;
    public static HitArea battleState2 = null;
    private static int canvasWidth;
    private static int canvasHeight;
    public static int cpuLoad = 0;
    private static StringItem infoItem = null;
    public static Vector messageList = new Vector();
    public static Vector cachedRecords;
    private int historyIndex = 0;
    public static TurnPlanner catalog;
    private static BattleScene activeDialog2;
    private int selectedItem = -1;
    private static byte keyMode;
    private static String hint;
    private int repeatCount = 0;
    private byte cursorMode = 0;
    public static short playerLevel;
    public static byte currentTab;
    private static Vector pageList;
    public static String lastMessage;
    public static Vector messageQueue;
    private static Hashtable imageCache;
    /** Battle log lines (ColoredLine) of the running battle; BattleScene starts it and adds to it. */
    public static Vector battleLog;

    private void showRecordMenu(int menuIndex) {
        Vector items = new Vector();
        items.addElement(GameUtils.text(54));

        String line = GameUtils.text(23) + " ";
        // colorMode values other than 4096 and 2048 leave this row without a value. mapStyle
        // outside 0..3 does the same for its row.
        if (DataLoader.bufferSize2 == 4096) {
            line = line + ColoredText.wrapColor(GameUtils.text(25), 0xFF);
        } else if (DataLoader.bufferSize2 == 2048) {
            line = line + ColoredText.wrapColor(GameUtils.text(24), 0xFF);
        }
        items.addElement(line);

        line = GameUtils.text(41) + " ";
        if (DataLoader.mode == 1) {
            line = line + ColoredText.wrapColor(GameUtils.text(117), 0xFF);
        } else if (DataLoader.mode == 0) {
            line = line + ColoredText.wrapColor(GameUtils.text(478), 255);
        } else {
            line = line + ColoredText.wrapColor(GameUtils.text(163) + "(" + GameUtils.text(774) + ")", 255);
        }
        items.addElement(line);

        line = GameUtils.text(781) + " ";
        if (GameState.music == 0) {
            line = line + ColoredText.wrapColor(GameUtils.text(116), 0xFF);
        } else {
            line = line + ColoredText.wrapColor(GameUtils.text(117), 0xFF);
        }
        items.addElement(line);

        line = "\u6218\u6597\u8bb0\u5f55 ";
        if (DataLoader.mode2 == 1) {
            line = line + ColoredText.wrapColor(GameUtils.text(116), 0xFF);
        } else {
            line = line + ColoredText.wrapColor(GameUtils.text(117), 0xFF);
        }
        items.addElement(line);

        line = GameUtils.text(123) + " ";
        if (GameState.mapStyle == 0) {
            line = line + ColoredText.wrapColor(GameUtils.text(163), 0xFF);
        } else if (GameState.mapStyle == 1) {
            line = line + ColoredText.wrapColor(GameUtils.text(164), 0xFF);
        } else if (GameState.mapStyle == 2) {
            line = line + ColoredText.wrapColor(GameUtils.text(165), 0xFF);
        } else if (GameState.mapStyle == 3) {
            line = line + ColoredText.wrapColor(GameUtils.text(166), 0xFF);
        }
        items.addElement(line);

        String[] list = new String[items.size()];
        items.copyInto(list);

        ListWidget screen = new ListWidget(list);
        // Type 124 identifies this list to its listener.
        screen.type = 124;
        screen.setSelectedIndex(menuIndex);
        screen.setOffset((byte) 0, (byte) 1);
        screen.setListener(this);
        pushScreen(screen);
    }

    private int pollOnce() {
        return pollData(true);
    }

    private int pollData(boolean status) {
        // When status is true and GameState is not ready, the pending request is sent again before
        // reading.
        if (status && !DataLoader.isRequestDone()) {
            DataLoader.sendRequest(DataLoader.currentUrl);
        }
        byte[] data = DataLoader.getResponseBytes();
        if (data == null) {
            // 199 signals that nothing was read. Callers keep waiting on it rather than treating
            // it as a result.
            return 199;
        }
        return handleMessage(data);
    }

    private int handleLoadStep(int step) {
        switch (step) {
            case 1:
                if (activeDialog2 != null) {
                    activeDialog2.clearSprites();
                    activeDialog2 = null;
                    System.gc();
                }
                historyIndex = 0;
                repeatCount = 10;
                startWaiting(true);
                busy2 = true;
                if (isChatVisible()) {
                    addSystemMessage(GameUtils.text(755) + GameUtils.text(270));
                } else {
                    setDisplay(this);
                }
                break;
            case 2:
                // Without a catalog and its units this step does nothing and returns 0.
                if (catalog == null || catalog.units == null) {
                    break;
                }
                activeDialog2 = new BattleScene(catalog.units, DataLoader.currentMap, true);
                // The premium path sets the cancel command before returning 23.
                if ((catalog.mode == 1)) {
                    setCommands(cmdCancel, null, true);
                    return 23;
                }
                return 21;
            case 3:
                stopWaiting();
                break;
        }
        return 0;
    }

    private int handleReturnStep(int step) {
        switch (step) {
            case 1:
                startWaiting(true);
                busy2 = true;
                DataLoader.localPlayer.stepCount = 0;
                clearScreens();
                DataLoader.currentUrl = GameState.buildRequest(-1, null);
                break;
            case 2:
                int result = pollData(true);
                if (result != 199) {
                    return result;
                }
                break;
        }
        return 0;
    }

    public static void releaseState() {
        // Cached records are dropped even when there is nothing else to release. The early return
        // then skips the collection pass.
        cachedRecords = null;
        if (activeDialog2 == null && catalog == null) {
            return;
        }
        if (activeDialog2 != null) {
            activeDialog2.clearSprites();
            activeDialog2 = null;
        }

        catalog = null;
        hint = null;
        GameState.cache = null;
        System.gc();
    }

    private int handleRecordStep(int step) {
        switch (step) {
            case 1:
                releaseState();
                historyIndex = 0;
                repeatCount = 10;
                startWaiting(true);
                busy2 = true;
                if (isChatVisible()) {
                    addSystemMessage(GameUtils.text(755) + GameUtils.text(270));
                } else {
                    setDisplay(this);
                }
                break;
            case 2:
                // Record ids index this 20-slot array directly, so every loaded id must be in
                // 0..19. A later record with the same id replaces an earlier one.
                Unit[] slot = new Unit[20];
                sortContacts(slot);
                Unit avater = DataLoader.localPlayer;
                Unit[] target = GameState.buildPlayers(DataLoader.activeSlot2);
                // Null or empty records clear the selected slot and return 10.
                if (target == null || target.length == 0) {
                    DataLoader.activeSlot2 = -1;
                    return 10;
                }
                for (int i = 0; i < target.length; i++) {
                    if (target[i] != null) {
                        slot[target[i].id] = target[i];
                    }
                }
                // HP and MP limits are capped at stats 2 and 3 before they seed the battle's
                // scrollX and scrollY.
                int l = avater.getStat((byte) 2);
                if (avater.hpLimit > l) {
                    avater.hpLimit = l;
                }
                short r = (short) avater.getStat((byte) 3);
                if (avater.mpLimit > r) {
                    avater.mpLimit = r;
                }
                long gameSeed = DataLoader.itemCount;
                catalog = new TurnPlanner(gameSeed, slot);
                catalog.scrollX = avater.hpLimit;
                catalog.scrollY = avater.mpLimit;
                activeDialog2 = new BattleScene(slot, DataLoader.currentMap);

                return 22;
            case 3:
                stopWaiting();
                break;
        }
        return -1;
    }

    private void showCodeMenu(short code) {
        setCommands(cmdCancel, null, true);
        String[] codeMenu = null;
        int type = -1;
        switch (code) {
            case 54:
                codeMenu = GameUtils.rankingShortLabels;
                // For menu 54 the offset type is 1 only while the player is alive; menu 55 keeps
                // -1.
                type = !DataLoader.localPlayer.isDead() ? 1 : -1;
                break;
            case 55:
                codeMenu = GameUtils.rankingLabels;
                break;
            case 159:
                codeMenu = Strings.optionTexts3;
                type = 1;
                break;
        }
        int dialogWidth = GameRenderer.screenWidth;
        // The dialog is at least the widest option plus 12 and is centred horizontally. Example:
        // canvasWidth 100, options 120 wide, screenWidth 176 give width 132 and x 22. A dialog
        // wider than the screen makes x negative.
        int defaultWidth = GameUtils.maxTextWidth(codeMenu) + 12;
        if (dialogWidth < defaultWidth) {
            dialogWidth = defaultWidth;
        }
        int x = (GameRenderer.screenWidth - dialogWidth) / 2;

        Screen screen = new ListWidget(x, -1, dialogWidth, -1, codeMenu, new Image[0]);
        ((ListWidget) screen).setOffset((byte) 0, (byte) type);
        screen.type = code;
        screen.setListener(this);
        pushScreen(screen);
    }

    private int handleBattleInput(int key) {
        if (activeDialog2 == null) {
            return 0;
        }
        // Input is ignored for as many ticks as repeatCount holds. The load steps set it to 10, so
        // keys pressed during loading do not act at once.
        if (repeatCount > 0) {
            repeatCount--;
        } else {
            // For a living player, keyMode 0 opens menu 55 and moves to mode 1. A dead player goes
            // to mode 2, which opens menu 54 on the next processed tick and moves to mode 3. Key
            // 65537 in handleActionKey steps the mode back by one.
            if (keyMode == 0) {
                if (DataLoader.localPlayer.isDead()) {
                    keyMode = 2;
                    return 0;
                }
                pageList.removeAllElements();
                showCodeMenu((short) 55);
                keyMode = 1;
                return 0;
            }
            if (keyMode == 2) {
                showCodeMenu((short) 54);
                keyMode = 3;
                return 0;
            }
            int result = 0;
            // A pending touch takes precedence over the key and is consumed here.
            if (touchX >= 0 && touchY >= 0 && touchActive) {
                result = selectLookup(touchX, touchY);
                resetTouch();
            } else {
                result = handleActionKey(key);
            }
            if (result != 0) {
                return result;
            }
            if (pointerDown) {
                handleMenuClick(touchX, touchY, true);
            }
            // Key code 35 is '#'.
            if (key == 35) {
                reshowScreen(false);
            }
        }
        activeDialog2.setCursorIndex(historyIndex);
        activeDialog2.setHighlightIds(null);
        activeDialog2.setCursorMode(true);
        if (hint != null && hint.equals(GameUtils.text(12))) {
            Unit unit = DataLoader.localPlayer;
            // In modes 2 and 3 the skill comes from the player's selected target rather than the
            // player.
            if (keyMode == 2 || keyMode == 3) {
                unit = (Unit) DataLoader.localPlayer.twin;
            }
            Ability skill = unit.getItemAt(cursorMode);
            byte ownerId = unit.kind2;
            if (skill != null) {
                byte slot = (byte) historyIndex;
                byte robotId = TurnPlanner.slotFor(ownerId, slot, skill);
                // There is no target block when the skill code is negative. Skills of category 6
                // or 7 get one only when the cursor slot is the skill's own slot.
                byte[] highlight = robotId < 0 ? null : ((skill.category != 6 && skill.category != 7) || slot == robotId) ? TurnPlanner.slotsFor(robotId) : null;
                if (skill.anyActive(catalog.units, highlight)) {
                    activeDialog2.setHighlightIds(highlight);
                } else {
                    activeDialog2.setCursorMode(false);
                }
            } else {
                activeDialog2.setCursorMode(false);
            }
        }
        activeDialog2.update();
        return 0;
    }

    private int selectLookup(int x, int y) {
        Object obj = findArea(x, y);
        if (obj != null) {
            int index = ((Integer) obj).intValue();
            if (index >= 0) {
                // Tapping the cell already under the cursor confirms it as key 53 would; tapping
                // another cell only moves the cursor.
                if (index == historyIndex) {
                    return handleActionKey(53);
                }
                historyIndex = index;
            }
        }
        return 0;
    }

    private int handleActionKey(int key) {
        // Move the cursor across the 4 x 5 grid of cells
        int row = (historyIndex / 10 << 1) + (historyIndex & 1);
        int col = (historyIndex % 10 / 2);
        switch (key) {
            // Keys '2' and '8' step the column down and up, '4' and '6' step the row; each wraps
            // at the edge.
            case 50:
                if (--col < 0) {
                    col = 4;
                }
                break;
            case 52:
                if (--row < 0) {
                    row = 3;
                }
                break;
            case 54:
                row++;
                row %= 4;
                break;
            case 56:
                col++;
                col %= 5;
                break;
        }
        // Rebuilt for every key, not only direction keys; for indices 0..19 the round trip leaves
        // the index unchanged when the key is not a direction.
        historyIndex = (col << 1) + (row / 2 * 10) + (row & 1);
        switch (key) {
            case 53:
                int code = handleCommand(hint);
                if (code != 0) {
                    clearCommands(true);
                    return code;
                }
                break;
            case 65537:
                keyMode--;
                hint = null;
                activeDialog2.showStats = false;
                activeDialog2.cursorVisible = false;
                break;
        }
        return 0;
    }

    private int runLoadPhase(int phase, int key) {
        switch (phase) {
            case 1:
                if (renderEnabled) {
                    // While in a battle phase, the render area is reduced by buttonHeight. Phase 3
                    // restores the full canvas height. Renderer, list and overlay layouts are
                    // reset together each time, so they stay the same size.
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight - GameRenderer.buttonHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }
                // Sets the battle deadline 40 s after this phase starts.
                catalog.deadline = System.currentTimeMillis() + 40000;
                historyIndex = findSelectableItem(0);
                keyMode = 0;
                setCommands(null, null, true);
                if (activeDialog2 != null) {
                    activeDialog2.setShowTimer(true);
                    activeDialog2.drawIndices();
                }
                break;
            case 2:
                if (catalog.timeLeft(catalog.turn) <= 0) {
                    if (isChatVisible()) {
                        addSystemMessage(GameUtils.text(754));
                    } else {
                        setDisplay(this);
                    }
                    activeDialog2.showStats = false;
                    clearScreens();
                    return 26;
                }
                int input = handleBattleInput(key);
                if (input != 0) {
                    return input;
                }
                int status = DataLoader.sendHeartbeat();
                // Any negative status becomes 99 and skips reading. Otherwise a payload is read,
                // and a nonzero result replaces the status.
                status = status < 0 ? 99 : 0;
                if (status == 0) {
                    byte[] data = DataLoader.getResponseBytes();
                    if (data != null) {
                        int result = handleMessage(data);
                        if (result != 0) {
                            if (result == 28) {
                                MessageOverlay.postText(GameUtils.text(565));
                            } else {
                                MessageOverlay.postText(GameUtils.text(566));
                            }
                            status = result;
                        }
                    }
                }
                if (status != 0) {
                    clearScreens();
                    // Battle state is kept for results 28 and 25 and released for every other
                    // exit.
                    if (status != 28 && status != 25) {
                        releaseState();
                    }
                    return status;
                }
                break;
            case 3:
                if (renderEnabled) {
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }
                // The image cache is cleared when the phase is left.
                imageCache.clear();
                break;
            case 4:
                if (activeDialog2 != null) {
                    activeDialog2.paint(screenGraphics);
                }
                break;
        }
        return 0;
    }

    private int runPlayPhase(int phase, int key) {
        switch (phase) {
            case 1:
                if (renderEnabled) {
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight - GameRenderer.buttonHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }
                historyIndex = findSelectableItem(0);
                keyMode = 0;
                setCommands(null, null, true);
                if (activeDialog2 != null) {
                    activeDialog2.setShowTimer(true);
                    activeDialog2.drawIndices();
                }
                lastFetchTime = System.currentTimeMillis() + 5000;
                break;
            case 2:
                if (catalog.timeLeft(catalog.turn) <= 0) {
                    if (!isChatVisible()) {
                        setDisplay(this);
                    }
                    activeDialog2.showStats = false;
                    clearScreens();
                    return 23;
                }
                // A dead player stays in the battle while a living selected target still has input
                // active.
                boolean isMoving = false;
                Unit selected = (Unit) DataLoader.localPlayer.twin;
                if (selected != null && activeDialog2.hasNeighbor && !selected.isDead()) {
                    isMoving = true;
                }
                if (DataLoader.localPlayer.isDead() && !isMoving) {
                    if (activeDialog2 != null) {
                        activeDialog2.setShowTimer(false);
                    }
                    return 23;
                }
                int input = handleBattleInput(key);
                if (input != 0) {
                    return input;
                }
                // Battle requests go out at most once per 5000 ms and only while GameState is not
                // ready. pollData(false) below only reads and never resubmits.
                if (System.currentTimeMillis() > lastFetchTime && !DataLoader.isRequestDone()) {
                    DataLoader.currentUrl = DataLoader.buildPartyUrl(catalog, null);
                    lastFetchTime = System.currentTimeMillis() + 5000;
                    DataLoader.sendRequest(DataLoader.currentUrl);
                }
                int status = pollData(false);
                // 199 means no payload yet, so the phase stays active.
                if (status == 199) {
                    break;
                }
                // -100 answers with a session message and keeps the phase running. Any other
                // status, including 0, is returned.
                if (status == -100) {
                    String message = DataLoader.buildStateUrl(DataLoader.getDefaultFlags(), null, false);
                    DataLoader.sendRequest(message);
                    break;
                } else {
                    return status;
                }
            case 3:
                if (renderEnabled) {
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }
                imageCache.clear();
                break;
            case 4:
                if (activeDialog2 != null) {
                    activeDialog2.paint(screenGraphics);
                }
                break;
        }
        return 0;
    }

    private int handleDataStep(int step) {
        switch (step) {
            case 1:
                if (renderEnabled) {
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight - GameRenderer.buttonHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }
                TurnPlanner localcatalog = catalog;
                Unit unit = DataLoader.localPlayer;
                int status = 0;
                if (localcatalog.history == null) {
                    status = -3;
                } else {
                    if (unit == null) {
                        status = -3;
                    } else if (localcatalog.turn < 0 || localcatalog.turn >= localcatalog.history.length) {
                        status = -2;
                    } else {
                        Command2[] slotQueues = localcatalog.history[localcatalog.turn];
                        if (slotQueues != null) {
                            for (int i = 0; i < slotQueues.length; i++) {
                                if (slotQueues[i] != null && slotQueues[i].kind == unit.kind2) {
                                    status = 1;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (status != 1) {
                    // The player has no queue in this phase: add one for the first living unit
                    byte last = 0;
                    // Only units 0..9 are checked, so catalog.units needs at least 10 entries. If
                    // none is alive, unit 0 is used.
                    for (byte i = 0; i < 10; i++) {
                        if (catalog.units[i] != null && !catalog.units[i].isDead()) {
                            last = i;
                            break;
                        }
                    }
                    Command2 slot = Command2.newPairOp(DataLoader.localPlayer.kind2, last);
                    catalog.setActions(new Command2[]{slot});
                }
                cachedRecords = catalog.planTurn();
                if (catalog != null && catalog.units != null) {
                    Unit[] serverUnits = catalog.units;
                    for (Unit serverUnit : serverUnits) {
                        // Units flagged with a pending event copy their HP and MP limits onto the
                        // local record with the same linkedId. Units without a local match are
                        // skipped.
                        if (serverUnit == null || !serverUnit.hasPendingEvent()) {
                            continue;
                        }
                        Unit localUnit = (Unit) DataLoader.getObject(serverUnit.linkedId);
                        if (localUnit == null) {
                            continue;
                        }
                        localUnit.hpLimit = serverUnit.hpLimit;
                        localUnit.mpLimit = serverUnit.mpLimit;
                    }
                }
                break;
            case 2:
                return 24;
            case 3:
                if (renderEnabled) {
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }
                break;
            case 4:
                try {
                    if (activeDialog2 != null) {
                        activeDialog2.paint(screenGraphics);
                    }
                } catch (Exception ex) {
                }
                break;
        }
        return 0;
    }

    private int runResultPhase(int phase, int key) {
        switch (phase) {
            case 1:
                if (renderEnabled) {
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight - GameRenderer.buttonHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }
                pageList.removeAllElements();
                if (activeDialog2 != null) {
                    // Group the recorded actions into batches, splitting where the acting side changes
                    Vector queue = null;
                    if (cachedRecords != null) {
                        queue = new Vector();
                        Vector current = null;
                        int side = -1;
                        Enumeration en = cachedRecords.elements();
                        while (en.hasMoreElements()) {
                            Command2 entry = (Command2) en.nextElement();
                            if (entry == null || (entry.type != 71 && entry.type != 70)) {
                                continue;
                            }
                            // Type 71 entries join the open batch without changing side. If no
                            // batch is open they start one, and since side stays -1, the next type
                            // 70 entry then opens another batch.
                            if (entry.type == 71) {
                                if (current == null) {
                                    current = new Vector();
                                    queue.addElement(current);
                                }
                                current.addElement(entry);
                                continue;
                            }
                            // Owner ids below 10 count as one side, 10 and above as the other; a
                            // change of side starts a new batch.
                            int entrySide = entry.kind < 10 ? 0 : 1;
                            if (side == -1) {
                                side = entrySide;
                                current = new Vector();
                                queue.addElement(current);
                            }
                            if (side != entrySide) {
                                current = new Vector();
                                queue.addElement(current);
                            }
                            current.addElement(entry);
                            side = entrySide;
                            // The next count records go into the same batch whatever their type
                            // and are never checked for 71 or 70 themselves. Example: [70 owner 2
                            // count 1, X, 70 owner 3, 70 owner 12] gives batches [A, X, B] and
                            // [C].
                            byte followers = entry.flag;
                            for (int k = 0; k < followers && en.hasMoreElements(); k++) {
                                current.addElement((Command2) en.nextElement());
                            }
                        }
                    }
                    cachedRecords = null;
                    activeDialog2.setActionQueue(queue);
                    activeDialog2.setShowIcons(false);
                }
                if (isChatVisible()) {
                    addSystemMessage(GameUtils.text(754));
                } else {
                    setDisplay(this);
                }
                selectedItem = -1;
                break;
            case 2:
                if (catalog != null) {
                    if (activeDialog2 != null) {
                        activeDialog2.update();
                        if (menuState == 42) {
                            menuState = 0;
                            activeDialog2.reset();
                        }
                        handleInputResult(key);
                    }
                    if (activeDialog2.getIdle()) {
                        if (catalog.state == 5) {
                            if ((catalog.mode == 1)) {
                                return 23;
                            }
                            if (catalog.mode == 0) {
                                return 22;
                            }
                            return 21;
                        }
                        // Kind 5 returns at once; every other kind waits here until the countdown
                        // below reaches 0.
                        if (selectedItem == 0) {
                            if ((catalog.mode == 1)) {
                                return 45;
                            }
                            if (GameState.isSyncing() || GameState.autoSync) {
                                byte kind = catalog.state;
                                // The dirty flag is set only when the battle kind differs from the
                                // player's own kind and is not 4.
                                if (kind != TurnPlanner.sideOf(DataLoader.localPlayer)
                                        && kind != 4) {
                                    GameState.dirty = true;
                                }
                            }
                            return 25;
                        }

                        // selectedItem counts ticks. -1 means not started; the first idle tick
                        // sets it to 20 and each idle tick after lowers it, so the result is
                        // returned about 20 idle ticks after the scene first goes idle. While it
                        // is above 0, phase 4 draws the turn indicator.
                        if (selectedItem == -1) {
                            selectedItem = 20;
                            activeDialog2.setShowTimer(false);
                        }

                        selectedItem--;
                    }
                }
                break;
            case 3:
                if (renderEnabled) {
                    GameRenderer.setScreenSize(canvasWidth, canvasHeight);
                    ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    MessageOverlay.resetLayout();
                }
                break;
            case 4:
                try {
                    if (activeDialog2 != null) {
                        activeDialog2.paint(screenGraphics);
                    }
                } catch (Exception ex) {
                }
                if (selectedItem > 0) {
                    byte kind = catalog.state;
                    byte kindA = TurnPlanner.sideOf(DataLoader.localPlayer);
                    boolean isAvsA = (catalog.mode == 1);
                    HudRenderer.drawResultBanner(screenGraphics, kind, kindA);
                }
                break;
        }
        return 0;
    }

    private void handleInputResult(int key) {
        if (!(catalog.mode == 1)) {
            return;
        }
        // Only premium sessions take input here. Key 53 or 65539 opens menu 159 unless hint equals
        // text 14.
        boolean allowed = key == 65539 || key == 53;
        if (GameUtils.text(14).equals(hint)) {
            allowed = false;
        }
        if (allowed) {
            showCodeMenu((short) 159);
            return;
        }
        if (touchX >= 0 && touchY >= 0 && touchActive) {
            selectLookup(touchX, touchY);
            resetTouch();
        } else {
            handleActionKey(key);
            // After the cursor move, key 65537 also reopens menu 159.
            if (key == 65537) {
                showCodeMenu((short) 159);
            }
        }
        activeDialog2.setCursorIndex(historyIndex);
    }

}
