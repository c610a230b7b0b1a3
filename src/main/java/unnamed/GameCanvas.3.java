package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mi.MainMidlet;

/**
 * Character-selection screen that also handles the war, trade, item and filter menus. runState
 * drives it: state 1 builds the layout and widgets, state 2 reads input and returns a command code
 * (0 when nothing happens), state 3 releases everything, and state 4 paints. The grid always has
 * four slots.
 */
public final class GameCanvas extends Canvas
        implements Runnable, CommandListener, Listener {

    public static String serverUrl = "http://203.0.113.10:9090/m/h?";
    private static Command cmdLeft = null;
    private static byte selectedMode = -1;
    private static Command cmdOk;
    private static Command cmdCancel2;
    private static int menuState = 0;
    private static int screenState = 0;
    public static int selectedIndex = 0;
    public static int pageIndex = 0;
    private Form form = null;
    public static long lastTick = 0L;
    private static long lastFetchTime = 0L;
    public static long startTime;
    private Image backImage = null;
    private static String[] menuItems = null;
    private static boolean firstRun = true;
    private static int activeIndex;
    private int listTop;
    private int clipX;
    private int clipY;
    private int focusIndex;
    private int cellWidth;
    private Unit2 cursor;
    private Widget activeWidget;
    private ListWidget listView = null;
    private ListWidget listViewAlt = null;
    private String requestText = null;
    public static String statusText2 = "";
    public static int[] buffer;
    private static byte connectMode = 0;
    private static boolean closing = false;
    public static final String[] spriteNamesA = {"npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"};
    public static final String[] spriteNamesB = {"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    public static int pageIndex2 = 0;
    public static int cursorY = 0;
    public static int pendingCount = 0;
    private static short lastKey = -1;
    public static int itemPage = 0;
    public static int cameraY = 0;
    private static long holdStart = 0L;
    private static int touchX = -1;
    private static int touchY = -1;
    public static boolean touchActive = false;
    public static Backdrop bgImage = null;
    public static String bannerText = "";
    public static Vector messages = new Vector();
    int chatIndex = 0;
    public static Vector messageQueue;
    private static Hashtable imageCache;
    /** Password typed for deleting the selected role; sent with its id (buildAuthUrl). */
    private static String pendingName;

    /**
     * i == 1 closes the war list, i == 18 joins the selected war, and i == 0 acts on the selected
     * menu text. Other values are ignored.
     */
    private void handleServerAction(MenuScreen view, int i) {
        if (i == 1) {
            removeItem(view);
        } else if (i == 18) {
            // Restricted accounts get the help screen instead of a join command.
            if (GameUtils.isOperational()) {
                showHelp();
                return;
            }
            MailInfo commandinfo = view.getSelectedItem();
            if (commandinfo != null) {
                DataLoader.sendCommand(new StringBuffer().append("xjoinworldwar ").append(commandinfo.id).append(" ").append(commandinfo.formatDate()).toString());
            }
        } else if (i == 0) {
            String s = view.getSelection();
            if (s == null) {
                return;
            }
            // Only the Strings.get(898) entry sends a war request. Other text does nothing.
            if (s.equals(GameUtils.text(898))) {
                MailInfo commandinfo = view.getSelectedItem();
                if (commandinfo == null) {
                    return;
                }
                byte cmd = (byte) 1;
                DataLoader.sendRequest(DataLoader.buildWarRequest(cmd, commandinfo.id, commandinfo.formatDate()));
                int goType = 27;
                startWaiting(false);
            }
        }
    }

    /**
     * i == 1 leaves the list. i == 0 buys, pages or sorts depending on the selected text. List
     * requests always ask for 10 entries per page.
     */
    private void handleItemCommand(ItemScreen item, int i) {
        if (i == 1) {
            startWaiting(false);
        } else if (i == 0) {
            String s = item.getSelection();
            byte cmd = (byte) 1;
            // Type 25 lists are requested with command 0, and every other type with command 1.
            if (item.type == 25) {
                cmd = (byte) 0;
            }
            // remember the current sort settings and page before a new request
            GameUtils.savedSortField = GameUtils.sortField;
            GameUtils.savedSortOrder = GameUtils.sortOrder;
            GameUtils.savedPage = (byte) itemPage;
            // A buy returns before any page or sort change, so the list stays open.
            if (GameUtils.text(124).equals(s)) {
                Card commandinfo = item.getSelectedItem();
                if (commandinfo == null) {
                    return;
                }
                DataLoader.sendRequest(DataLoader.buildBookRequest(commandinfo.kind, commandinfo.id));
                int goType = 24;
                startWaiting(false);
                return;
            }
            String data = null;
            if (GameUtils.text(98).equals(s)) {
                // On page 0 there is no previous page, so nothing is sent and the list stays open.
                if (itemPage < 1) {
                    return;
                }
                itemPage--;
                data = DataLoader.buildPageRequest(cmd, itemPage, 10, GameUtils.sortField, GameUtils.sortOrder);
            } else if (GameUtils.text(97).equals(s)) {
                itemPage++;
                data = DataLoader.buildPageRequest(cmd, itemPage, 10, GameUtils.sortField, GameUtils.sortOrder);
            } else if (GameUtils.text(868).equals(s)) {
                itemPage = 0;
                GameUtils.sortField = 1;
                GameUtils.sortOrder = 0;
                data = DataLoader.buildPageRequest(cmd, itemPage, 10, GameUtils.sortField, GameUtils.sortOrder);
            } else {
                itemPage = 0;
                GameUtils.sortField = 2;
                data = DataLoader.buildPageRequest(cmd, itemPage, 10, GameUtils.sortField, GameUtils.sortOrder);
            }
            DataLoader.sendRequest(data);
            int goType = 23;
            startWaiting(false);
            // The list is closed after every paging or sorting request.
            item.onShow();
        }
    }

    /**
     * Paged trade list with 15 entries per page. Type 88 uses command 2 scoped to pageIndex, type
     * 89 uses command 3, and any other type uses command 1 with id 0.
     */
    private void handleCountCommand(ItemScreen3 entry, int i) {
        if (i == 1) {
            clearScreens();
        } else if (i == 0) {
            String s = entry.getSelection();
            int cmd = 1;
            int id = 0;
            if (entry.type == 88) {
                cmd = 2;
                id = pageIndex;
            } else if (entry.type == 89) {
                cmd = 3;
            }
            // The counter changes before the request, so pendingCount already holds the page being
            // asked for.
            if (GameUtils.text(98).equals(s)) {
                pendingCount--;
                DataLoader.sendRequest(DataLoader.buildItemUrl(cmd, id, pendingCount, 15));
                int goType = 95;
                startWaiting(false);
                entry.closePopup();
                return;
            } else if (GameUtils.text(97).equals(s)) {
                pendingCount++;
                DataLoader.sendRequest(DataLoader.buildItemUrl(cmd, id, pendingCount, 15));
                int goType = 95;
                startWaiting(false);
                entry.closePopup();
                return;
            }
            // Paging above works without a selection. The actions below need a selected entry.
            Birthday commandinfo = entry.getSelectedItem();
            if (commandinfo == null) {
                return;
            }
            if (GameUtils.text(827).equals(s)) {
                DataLoader.sendRequest(DataLoader.buildMonsterUrl((byte) 4, commandinfo.id, -1));
                int goType = 94;
                startWaiting(false);
                entry.closePopup();
            } else if (GameUtils.text(829).equals(s)) {
                short n = commandinfo.age;
                // When nothing is offered, a zero-quantity message is shown instead of the input
                // form.
                if (n <= 0) {
                    entry.closePopup();
                    showMessage(GameUtils.text(7), new StringBuffer().append(GameUtils.text(256)).append(GameUtils.text(388)).append("0").toString(), true);
                    return;
                }
                Inventory inventorydata = DataLoader.getItemTable();
                if (inventorydata == null) {
                    return;
                }
                // the amount is limited by both the owned count and the offered quantity
                int max = inventorydata.sumCount(lastKey);
                if (max > n) {
                    max = n;
                }
                // Owning 7 while 3 are offered gives the prompt "(1-3)", with 1 as the default.
                showTextForm(GameUtils.text(829),
                        new StringBuffer().append(GameUtils.text(829)).append(GameUtils.text(388)).append("(1-").append(max).append(")\n")
                        .toString(), "1", 2, 524288);
                setDisplay((Displayable) form);
                entry.closePopup();
            } else if (GameUtils.text(42).equals(s)) {
                // The owner and name lines appear only when set. Description, quantity and price
                // always appear.
                StringBuffer details = new StringBuffer();
                if (commandinfo.nickname != null) {
                    details.append(new StringBuffer().append(GameUtils.text(836)).append(":").append(commandinfo.nickname).toString());
                    details.append("\n");
                }
                if (commandinfo.name != null) {
                    details.append(new StringBuffer().append(GameUtils.text(11)).append(":").append(commandinfo.name).toString());
                    details.append("\n");
                }
                details.append(new StringBuffer().append(GameUtils.text(834)).append(":").append(commandinfo.formatDate()).toString());
                details.append("\n");
                details.append(new StringBuffer().append(GameUtils.text(256)).append(GameUtils.text(388)).append(":").append(commandinfo.age).toString());
                details.append("\n");
                details.append(new StringBuffer().append(GameUtils.text(471)).append(GameUtils.text(388)).append(":").append(commandinfo.hour).toString());
                details.append("\n");
                showMessage(GameUtils.text(42), details.toString(), true);
            }
        }
    }

    /**
     * The menu tag holds the filter slot being edited. Both confirm and cancel move on to slot +
     * 1, and cancel leaves the stored value unchanged.
     */
    private void handleSlotChange(ChoiceMenu menu, int i) {
        int slot = (Integer) menu.getTag();
        int next = slot + 1;
        if (i == 1) {
            handlePaging(next);
            return;
        }
        int n2 = menu.getSelectedIndex();
        String world = menu.getSelectedText();
        // Strings.get(992) is stored as 38 rather than as its list position.
        if (GameUtils.text(992).equals(world)) {
            n2 = 38;
        }
        // The tag is range-checked against the filter array before the write.
        if (slot < 0 || slot >= Strings.filters.length) {
            return;
        }
        Strings.filters[slot] = (byte) n2;
        handlePaging(next);
    }

    /**
     * Position 0 runs the search with the current filters (page 0, 30 per page). Position 5 asks
     * for a name of up to 20 characters. Positions 1 to 4 edit filter slots 0 to 3.
     */
    private void showAttributeMenu(ChoiceMenu menu) {
        int n = menu.getSelectedIndex();
        if (n == 0) {
            clearScreens();
            cursorY = 0;
            DataLoader.sendRequest(DataLoader.buildValueUrl(3,
                    GameUtils.encodeBase64Like(Strings.filters), null, cursorY, 30));
            int goType = 93;
            startWaiting(false);
            return;
        } else if (n == 5) {
            showTextForm(GameUtils.text(817), new StringBuffer().append(GameUtils.text(11)).append(GameUtils.text(538)).toString(), "", 20, 0);
            setDisplay((Displayable) form);
            return;
        }
        // Menu position becomes filter slot; for example, position 3 edits slot 2 using
        // thirdFilterIds.
        n--;
        if (n < 0 || n >= Strings.filters.length) {
            return;
        }
        int[] array = null;
        switch (n) {
            case 0:
                array = Strings.levelFilterIds;
                break;
            case 1:
                array = Strings.secondFilterIds;
                break;
            case 2:
                array = Strings.thirdFilterIds;
                break;
            case 3:
                array = Strings.fourthFilterIds;
                break;
            default:
                return;
        }
        if (array == null) {
            return;
        }
        byte selected = Strings.filters[n];
        // A stored choice outside the current option list falls back to the first option.
        if (selected < 0 || selected >= array.length) {
            selected = 0;
        }
        String[] array2 = new String[array.length];
        for (int length = 0; length < array.length; ++length) {
            // Id 1853 gets a fixed label instead of a Strings lookup.
            if (array[length] == 1853) {
                array2[length] = "60\u7ea7\u4ee5\u4e0a";
            } else {
                array2[length] = GameUtils.text(array[length]);
            }
        }
        final ChoiceMenu game = new ChoiceMenu(array2);
        game.type = 86;
        // The slot number travels in the tag so handleSlotChange knows which filter to write.
        game.setTag(new Integer(n));
        game.setSelectedIndex(selected);
        game.setAlignment((byte) 0, (byte) 1);
        game.setListener(this);
        pushScreen(game);
    }

    private void handleSelectResult(ListWidget menu, int i) {
        if (i == 1) {
            clearScreens();
            return;
        }
        if (i == 0) {
            final Integer obj = (Integer) menu.getSelectedData();
            if (obj == null) {
                return;
            }
            final int intValue = obj;
            final Purchase target = (Purchase) menu.getUserData();
            if (target == null) {
                return;
            }
            final short a = target.id;
            // A negative value sends nothing. The loading step below still runs for every non-null
            // choice that has a target.
            if (intValue >= 0) {
                final String d = DataLoader.buildOperationRequest(a, (byte) 3);
                DataLoader.sendRequest(new StringBuffer().append(d).append("&arg=").append(intValue).toString());
                int goType = 91;
                startWaiting(false);
            }
            startWaiting(false);
        }
    }

    /**
     * Only the Strings.get(54) choice sends a request. Any other choice, or cancel, just runs
     * showNoPermission.
     */
    private void handleConfirm2(ListWidget menu, int i) {
        if (i == 0) {
            String world = menu.getSelection();
            clearScreens();
            if (world == null) {
                return;
            }
            if (GameUtils.text(54).equals(world)) {
                DataLoader.sendRequest(DataLoader.buildOperationRequest(-1, (byte) 0));
                int goType = 91;
                startWaiting(false);
                return;
            }
        } else if (i == 1) {
            clearScreens();
            return;
        }
    }

    /**
     * Acts only on i == 0. The selected unit is focused and the Strings.get(373) command is sent
     * only for Strings.get(54), and only while a scene exists.
     */
    private void handleCharacterChoice(ChoiceMenu menu, int i) {
        if (i != 0) {
            return;
        }
        startWaiting(false);
        String s = menu.getSelectedText();
        Scene scene;
        if (GameUtils.text(54).equals(s) && (scene = Scene.current) != null) {
            Unit unit = (Unit) scene.getSelection();
            int id = unit.getId();
            scene.focusOn(id);
            DataLoader.sendCommand(new StringBuffer().append(GameUtils.text(373)).append(id).toString());
        }
    }

    /**
     * Position 1 only closes. Position 2 sets skipNotice and persists it.
     */
    private void handleMainMenu(ListWidget menu, int i) {
        if (i == 0) {
            clearScreens();
            switch (menu.getSelectedIndex()) {
                case 0:
                    DataLoader.sendRequest(DataLoader.buildUidQuery());
                    int goType = 58;
                    startWaiting(false);
                    break;
                case 1:
                    break;
                case 2:
                    GameUtils.tipsDisabled = true;
                    GameUtils.saveSettings();
                    break;
            }
            return;
        }
    }

    /**
     * Mode 1 handles the entered ID, and mode 2 goes to handleMenuKey(0). Any other mode resets to
     * 0 and shows the ID prompt.
     */
    private void handleUrlInput(AccountInput input, int i) {
        if (i == 1) {
            clearScreens();
            chatIndex = 1;
        } else if (i == 0) {
            switch (input.mode) {
                case 1:
                    // An empty ID reopens the prompt instead of continuing.
                    if (input.value == null || input.value.equals("")) {
                        input.mode = 0;
                        showTextForm(GameUtils.text(512), "请输入您的星云ID:", input.value, 20, 0);
                        setDisplay((Displayable) form);
                    } else {
                        GameState.accountId = input.value;
                        // Whenever the name list is non-empty, its first entry replaces any
                        // earlier server selection.
                        if (GameUtils.serverNames != null && GameUtils.serverNames.length > 0) {
                            GameUtils.currentServer = GameUtils.serverNames[0];
                        }
                        byte index = GameUtils.indexOf2(GameUtils.serverNames, GameUtils.currentServer);
                        // The index comes from serverNames but is used in serverAddresses, so it
                        // is checked against that array too.
                        if (index >= 0 && index < GameUtils.serverUrls.length) {
                            Strings.loginType = 2;
                            GameUtils.saveSettings();
                            serverUrl = new StringBuffer().append(GameUtils.serverUrls[index]).toString();
                            clearScreens();
                            chatIndex = 35;
                        } else {
                            showMessage(GameUtils.text(328), GameUtils.text(1076), true);
                        }
                    }
                    break;
                case 2:
                    handleMenuKey(0);
                    break;
                default:
                    input.mode = 0;
                    showTextForm(GameUtils.text(512), "请输入星云ID（4~20位字母或数字）。该星云ID可用于登录game.example帝国官网。", input.value, 20, 0);
                    setDisplay((Displayable) form);
                    break;
            }
        }
    }

    /**
     * Shows the slot at activeIndex in the detail box. For an empty slot cursor stays null, which
     * handleCharacterKey reads as "no character here".
     */
    private void refreshDetail() {
        if (messageQueue == null) {
            return;
        }
        cursor = null;
        // An index past the end of the queue is an empty slot. A secondary account among several
        // gets a text naming the linked account instead.
        if (activeIndex >= messageQueue.size()) {
            String s = GameUtils.text(1080);
            if (GameState.hasMultipleAccounts() && !GameState.isPrimaryAccount()) {
                String string = GameUtils.text(1318);
                s = StringTables.replacePlaceholder(string, ColoredText.wrapColor(GameState.displayName(GameState.linkedAccount), 255));
            }
            ((MessageBox) activeWidget).setText(s);
        } else {
            cursor = (Unit2) messageQueue.elementAt(activeIndex);
            if (cursor == null) {
                ((MessageBox) activeWidget).setText("--");
                return;
            }
            String career = null;
            int careerIndex = cursor.depth;
            // A career index outside careerNames shows "--".
            if (careerIndex < 0 || careerIndex >= GameUtils.classNames.length) {
                career = "--";
            } else {
                career = GameUtils.classNames[careerIndex];
            }

            String subsentece = "";
            // hireState 1 adds a red marker after the name.
            if (cursor.refKind == 1) {
                subsentece = ColoredText.wrapColor("(佣兵)", 0xFF0000);
            }

            String s2 = new StringBuffer().append(cursor.label)
                    .append(subsentece)
                    .append("\n")
                    .append(career).append(" ")
                    .append(GameUtils.raceNames[cursor.sizeCode])
                    .append(" ")
                    .append(GameUtils.rankLabels[cursor.getLevel()])
                    .append("\n")
                    .append(cursor.aux)
                    .append(GameUtils.text(242))
                    .append("\n").toString();
            ((MessageBox) activeWidget).setText(s2);
        }
    }

    private int runState(int state, int key) {
        switch (state) {
            case 1: {
                if (messageQueue != null) {
                    for (int i = 0; i < messageQueue.size(); ++i) {
                        final Unit2 monster2;
                        if ((monster2 = (Unit2) messageQueue.elementAt(i)) != null) {
                            if (monster2.frame == null) {
                                // Garbage is collected before each missing portrait is built, so
                                // every allocation starts with as much free heap as possible.
                                System.gc();

                                monster2.frame = monster2.buildFrame(true);
                            }
                        }
                    }
                }
                cursor = null;
                focusIndex = GameRenderer.cmdPanelHeight;
                listTop = GameUtils.lineHeight + 8;

                // On short layouts (50 px or less below the title) the grid is fixed at 50 px and
                // the detail box takes what remains above the bottom bar. Otherwise the grid fills
                // layoutHeight below the title, and the box is layoutHeight minus the bar.
                if (GameRenderer.screenHeight - listTop <= 50) {
                    clipX = 50;
                    clipY = GameRenderer.screenHeight - listTop - clipX - focusIndex;
                } else {
                    clipY = GameRenderer.screenHeight - focusIndex;
                    clipX = GameRenderer.screenHeight - listTop;
                }
                // Four cells with a 1 px gap each fit the width. A 240 px screen gives 59 px cells
                // at x 0, 60, 120 and 180.
                cellWidth = GameRenderer.screenWidth / 4 - 1;
                // This places the detail box directly above the bottom bar.
                final int n = GameRenderer.screenHeight - clipY - focusIndex;
                activeWidget = new MessageBox(3, 0);
                ((MessageBox) activeWidget).configure(null, "", 0, n, GameRenderer.screenWidth, clipY, -1);
                ((MessageBox) activeWidget).setColors(-1, -1, 6310728, 16709814);
                activeWidget.setListener(this);
                // The screen always opens on the first slot.
                activeIndex = 0;
                refreshDetail();

                Command leftCmd = cmdOk;
                Command rightCmd = cmdCancel2;
                setCommands(leftCmd, rightCmd, true);
                break;
            }
            case 2: {
                // 199 means no command is pending
                int commandID = pollData(false);
                // A pending command takes priority over any input this tick.
                if (commandID != 199) {
                    return commandID;
                }
                if (activeWidget == null) {
                    return 0;
                }
                if (messageQueue == null) {
                    ((MessageBox) activeWidget).setText("--");
                    return 0;
                }
                if (activeWidget != null) {
                    activeWidget.onTick();
                }

                // While the name form is shown, only its two commands are handled. Both return to
                // this canvas.
                if (MainMidlet.display.getCurrent() == form) {
                    switch (key) {
                        case 65536: {
                            String trim;
                            // Only a non-blank name is kept, trimmed. It opens a confirmation
                            // menu, and the action menu is dropped.
                            if ((trim = getFirstFieldText()) != null && trim.trim().length() > 0) {
                                pendingName = trim.trim();
                                listView = null;
                                listViewAlt = ListWidget.createWithSub(GameUtils.pairLabelsC, new String[]{GameUtils.text(536)}, null, GameUtils.lineHeight + 5);
                                listViewAlt.applyAltColors();
                            } else {
                                showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(512)).append(GameUtils.text(328)).toString(), true);
                            }
                            setDisplay(this);
                            break;
                        }
                        case 65540: {
                            setDisplay(this);
                            break;
                        }
                        default:
                            break;
                    }
                    return 0;
                }

                int commandOK = 53;

                // A touch goes to the confirmation if open, else the action menu, else the grid.
                // The first touch selects; touching the already selected entry acts like key 53
                // (KEY_NUM5). Every touch is consumed by resetTouch.
                if (touchX >= 0 && touchY >= 0 && touchActive) {
                    int n6 = 0;
                    int cTouchX = touchX;
                    int cTouchY = touchY;
                    if (listViewAlt != null) {
                        final Object c = listViewAlt.findRegionAt(cTouchX, cTouchY);
                        if (c != null) {
                            int index = (Integer) c;
                            if (listViewAlt.getSelectedIndex() == index) {
                                n6 = handleCharacterKey(commandOK);
                            } else {
                                listViewAlt.setSelectedIndex(index);
                            }
                        }
                    } else if (listView != null) {
                        final Object c2 = listView.findRegionAt(cTouchX, cTouchY);
                        if (c2 != null) {
                            int index = (Integer) c2;
                            if (listView.getSelectedIndex() == index) {
                                n6 = handleCharacterKey(commandOK);
                            } else {
                                listView.setSelectedIndex(index);
                            }
                        }
                    } else {
                        Object hit;
                        int index;
                        // Grid hit areas are the ones registered by the last paint in state 4.
                        if ((hit = findArea(cTouchX, cTouchY)) != null && (index = (Integer) hit) >= 0) {
                            if (index == activeIndex) {
                                n6 = handleCharacterKey(commandOK);
                            } else {
                                activeIndex = index;
                                refreshDetail();
                            }
                        }
                    }
                    resetTouch();
                    return n6;
                }

                return handleCharacterKey(key);
            }

            case 3: {
                // activeWidget is created in state 1 and is dereferenced here without a check.
                imageCache.clear();
                cursor = null;
                activeWidget = null;
                listView = null;
                listViewAlt = null;

                clearScreens();
                clearCommands(true);
                break;
            }

            case 4: {
                GameRenderer.clearScreenWithColor(screenGraphics, 6310728);
                final String string = new StringBuffer().append(GameUtils.text(537)).append("(").append(GameState.displayName(GameState.currentAccount)).append(")").toString();
                GameRenderer.drawTitledPanel(screenGraphics, string, 0, 0, GameRenderer.screenWidth, listTop, 3);
                // All four slots are drawn, with null for slots past the queue end. Hit areas are
                // re-registered on every paint.
                for (int j = 0; j < 4; ++j) {
                    if (messageQueue != null) {
                        Unit2 monster3 = null;
                        if (j < messageQueue.size()) {
                            monster3 = (Unit2) messageQueue.elementAt(j);
                        }
                        GameRenderer.drawEntityCard(screenGraphics, monster3, j * (1 + cellWidth), listTop, cellWidth, clipX, activeIndex == j);
                        putArea(new Integer(j), j * (1 + cellWidth), listTop, cellWidth, clipX);
                    }
                }
                if (activeWidget != null) {
                    activeWidget.paint(screenGraphics, -1, -1);
                }
                // Menus paint over the grid, and the confirmation paints last so it stays on top.
                if (listView != null) {
                    listView.paint(screenGraphics);
                }
                if (listViewAlt != null) {
                    listViewAlt.paint(screenGraphics);
                }
                break;
            }
            default:
                break;
        }

        return 0;
    }

    /**
     * Keys go to the confirmation if it is open, else the action menu, else the grid. On the grid,
     * 50/52 (KEY_NUM2/4) move back and 54/56 (KEY_NUM6/8) move forward, wrapping within slots 0 to
     * 3.
     */
    private int handleCharacterKey(int i) {
        if (listViewAlt != null) {
            switch (i) {
                case 53:
                case 65536:
                    final String b = listViewAlt.getSelection();
                    if (GameUtils.text(54).equals(b)) {
                        listViewAlt = null;
                        // Sends the selected character's id with the name stored from the form.
                        DataLoader.sendRequest(DataLoader.buildAuthUrl(cursor.id, pendingName));
                        int goType = 64;
                        startWaiting(false);
                        return 0;
                    }
                    if (GameUtils.text(55).equals(b)) {
                        listViewAlt = null;
                        return 0;
                    }
                    break;
                case 65537:
                    listViewAlt = null;
                    return 0;
                default:
                    break;
            }
            listViewAlt.onKey(i, menuState);
            return 0;
        } else if (listView != null) {
            switch (i) {
                case 53:
                case 65536:
                    final String b2 = listView.getSelection();
                    if (GameUtils.text(1003).equals(b2)) {
                        // A character with hireState 1 cannot be used to log in.
                        if (cursor.refKind == 1) {
                            showMessage(GameUtils.text(327), "您的当前角色已被出租为佣兵，取消出租后才能登陆", true);
                            return 0;
                        }
                        listView = null;
                        // Login data is cleared, so the character chosen here is the one used by
                        // code 19.
                        DataLoader.playerId = cursor.id;
                        return 19;
                    } else if (GameUtils.text(126).equals(b2)) {
                        listView = null;
                        // The name form allows up to 10 characters and opens only when editing is
                        // allowed.
                        if (GameUtils.isOperational()) {
                            showMessage(GameUtils.text(327), GameUtils.text(1376), true);
                            return 0;
                        }
                        showTextForm(GameUtils.text(126), GameUtils.text(1326), "", 10, 0);
                        setDisplay((Displayable) form);
                        return 0;
                    } else if (GameUtils.text(543).equals(b2)) {
                        listView = null;
                        return 16;
                    }
                    // Any other entry is an account switch. Its value is that account's key, kept
                    // in pendingName before returning 44.
                    requestText = (String) listView.getSelectedData();
                    return 44;
                case 65537:
                    listView = null;
                    return 0;
                default:
                    listView.onKey(i, menuState);
                    return 0;
            }
        } else {
            switch (i) {
                case 50:
                case 52:
                    // Moving back from slot 0 wraps to slot 3.
                    if (--activeIndex < 0) {
                        activeIndex = 3;
                    }
                    refreshDetail();
                    break;
                case 53:
                case 65536:
                    final Vector vector = new Vector();
                    final Vector vector2 = new Vector();
                    // An empty slot offers only Strings.get(543), and only to the primary of
                    // several accounts. A filled slot offers Strings.get(1003) and
                    // Strings.get(126).
                    if (cursor == null) {
                        if (GameState.hasMultipleAccounts() && GameState.isPrimaryAccount()) {
                            vector.addElement(GameUtils.text(543));
                            vector2.addElement("");
                        }
                    } else {
                        vector.addElement(GameUtils.text(1003));
                        vector2.addElement("");
                        vector.addElement(GameUtils.text(126));
                        vector2.addElement("");
                    }
                    // offer a switch to every other account's character list
                    if (GameState.accounts != null) {
                        Enumeration keys = GameState.accounts.keys();
                        while (keys.hasMoreElements()) {
                            String s4;
                            // Null keys and the current account are skipped.
                            if ((s4 = (String) keys.nextElement()) != null && !s4.equals(GameState.currentAccount)) {
                                final String s5 = (String) GameState.accounts.get(s4);
                                vector.addElement(new StringBuffer().append("切换为").append(ColoredText.wrapColor(s5, 255)).append("角色列表").toString());
                                vector2.addElement(s4);
                            }
                        }
                    }
                    // The values run parallel to the labels: "" for fixed entries, and the account
                    // key for switch entries.
                    if (vector.size() > 0) {
                        String d[] = new String[vector.size()];
                        vector.copyInto(d);
                        String sArray[] = new String[vector2.size()];
                        vector2.copyInto(sArray);

                        listView = new ListWidget(d);
                        listView.setItemData(sArray);
                        listView.applyAltColors();
                        return 0;
                    } else {
                        // With nothing to offer, this returns 16 directly, the same code as
                        // choosing Strings.get(543).
                        return 16;
                    }
                case 54:
                case 56:
                    // Moving forward from slot 3 wraps to slot 0.
                    if (++activeIndex >= 4) {
                        activeIndex = 0;
                    }
                    refreshDetail();
                    break;
                case 65537:
                    return 8;
                default:
                    break;
            }
            return 0;
        }
    }
}
