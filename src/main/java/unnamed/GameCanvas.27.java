package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Screen callbacks arrive in these handlers. Action 0 acts on the current selection, and action 1,
 * where handled, clears the busy state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    private static Command cmdLeft = null;
    private static Command cmdRight = null;
    private static byte leftAction = -1;
    private static byte rightAction = -1;
    private static Command cmdOk;
    private static Command cmdCancel;
    private static Command cmdSend;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int frameCounter = 0;
    public static int pageIndex = 0;
    public static int selectedIndex = 0;
    private Form form = null;
    public static long lastTick = 0L;
    private static long lastFetchTime = 0L;
    public static long startTime;
    private int focusIndex;
    public static String statusText = "";
    public static int[] buffer;
    private int listTop;
    private int listLeft;
    public static String pendingText = null;
    private static String helpText = null;
    /**
     * The two sprite name tables have the same length, and entries at the same index belong
     * together.
     */
    public static final String[] spriteNamesA = {"npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"};
    public static final String[] spriteNamesB = {"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
    private static Graphics screenGraphics;
    private static int tickCount = 0;
    public static int pageIndex2 = 0;
    public static int cursorY = 0;
    public static int pendingCount = 0;
    private static short lastKey = -1;
    public static int scrollPosition = 0;
    private static boolean canMove = true;
    private static int canvasHeight;
    private static byte pendingState = 0;
    private static Form activeForm = null;
    private static TextField inputField = null;
    public static String bannerText = "";
    private static int inputLimit = 40;
    private Alert alert;
    public static short playerLevel;
    private int chatIndex = 0;
    public static Vector chat;
    private static int lastFlag;
    private static int cacheSize;
    /** Group id set when prompt 125 opens (handleNpcCommand); handleMenuCommand requests member pages of this group. */
    private static int currentGroupId;

    private void handleBuyAction(ScrollListMenu scrollMenu, int action) {
        int code = ScrollListMenu.ids[scrollMenu.getSelectedIndex()];
        Slot itemTemplate = Slot.findById(code);
        // Type 176 is the item picker for the text input. Afterwards control goes back to the
        // active form if there is one, otherwise to this canvas.
        if (scrollMenu.type == 176) {
            // append the selected item's tag to the chat input
            if (action == 0 && itemTemplate != null && inputField != null) {
                String oldString = inputField.getString();
                String newString = ColoredText.toItemTag(itemTemplate.name);
                // The combined text stays under 40 characters: with a 10-character tag, it is
                // appended only while the field holds at most 29 characters. A tag that doesn't
                // fit is silently dropped.
                if (oldString.length() < 40 - newString.length()) {
                    inputField.setString(oldString + newString);
                }
            }
            scrollMenu.onShow();
            popCurrentScreen();
            if (activeForm != null) {
                setDisplay(activeForm);
                return;
            }
            setDisplay(this);
            return;
        }
        // Action 1 resets the menu and clears the busy state without acting on the item.
        if (action == 1) {
            scrollMenu.onShow();
            popCurrentScreen();
            return;
        }
        if (itemTemplate == null) {
            return;
        }
        // Actions 11 and 12 buy and sell. Action 0 handles the description menu, and every other
        // action is ignored.
        if (action != 11 && action != 12) {
            if (action != 0) {
                return;
            }
            String description = scrollMenu.getSelection();
            if (GameUtils.text(31).equals(description)) {
                Command2 request = Command2.newMissionOp((byte) 2, DataLoader.localPlayer.id, code);
                request.execute();
                Command2.alertList.addElement(request);
                DataLoader.sendUpdateSimple(true, (byte) 1);
                // The screen type is read before clearPending(), so the branch below depends on
                // the screen that was current when the command arrived.
                short screenType = peekScreen().type;
                popCurrentScreen();
                if (screenType != 227) {
                    Screen listScreen = new ScrollListMenu(GameRenderer.screenWidth, GameRenderer.screenHeight);
                    listScreen.setOffset((byte) 0, (byte) 1);
                    listScreen.setListener(this);
                    pushScreen(listScreen);
                    return;
                }
                // The panel is centred at four fifths of the width and seven tenths of the height.
                // On a 240x320 screen this gives x=24, y=48, w=192, h=224, leaving 24 and 48
                // pixels of margin on each side.
                SocialPanel socialPanel = new SocialPanel(GameRenderer.screenWidth / 5 / 2, GameRenderer.screenHeight * 3 / 10 / 2, (GameRenderer.screenWidth << 2) / 5, GameRenderer.screenHeight * 7 / 10, helpText);
                socialPanel.setTab(3);
                socialPanel.setOffset((byte) 2, (byte) 1);
                socialPanel.showHint(1);
                socialPanel.setListener(this);
                pushScreen(socialPanel);
            } else if ("查找拥有该任务玩家".equals(description)) {
                pageIndex2 = 0;
                // The query starts at page 0 with 20 entries per page. The item code is appended
                // as arg.
                String urlstr = DataLoader.buildItemListUrl((byte) 10, (byte) 0, (byte) pageIndex2, (byte) 20, 0);
                urlstr = urlstr + "&arg=" + code;
                DataLoader.sendRequest(urlstr);
                startWaiting(false);
            }
            return;
        }
        // Locked players and players in state 3 are turned away before any price is checked.
        if (DataLoader.localPlayer.isChild()) {
            showMessage(GameUtils.text(327), GameUtils.text(1261), true);
            return;
        }
        if (DataLoader.localPlayer.tier == 3) {
            showMessage(GameUtils.text(327), GameUtils.text(1043), false);
            return;
        }
        short price = itemTemplate.buyPrice;
        byte type2 = itemTemplate.buyType;
        byte param = itemTemplate.buyParam;
        boolean isSelling = false;
        // Selling takes price, type and parameter from the sell fields instead of the buy fields.
        if (action == 12) {
            price = itemTemplate.sellPrice;
            type2 = itemTemplate.sellType;
            param = itemTemplate.sellParam;
            isSelling = true;
        }
        popCurrentScreen();
        // Prices from 1 to 100 are refused with a message. Zero, negative and larger prices go on
        // to the purchase paths below.
        if (price > 0 && price <= 100) {
            showMessage(GameUtils.text(327), GameUtils.text(1264), false);
            return;
        }
        // Non-stackable items go straight onto actionQueue and set pendingCommand to 11. Stackable
        // items instead need at least one 46578 in the inventory and are sent through
        // requestQueue.
        if (!itemTemplate.stackable) {
            Command2 purchase = Command2.createPurchase(type2, param, DataLoader.localPlayer.id, price);
            Command2.queue.addElement(purchase);
            chatIndex = 11;
            return;
        }
        Inventory inventory = DataLoader.localPlayer.info;
        if (inventory == null) {
            return;
        }
        // The count is checked before find, so a zero count shows the message rather than
        // returning silently. A null from find still ends quietly.
        int count = inventory.sumCount(46578);
        if (count <= 0) {
            showMessage(GameUtils.text(327), GameUtils.text(1262), true);
            return;
        }
        Item2 inventoryItem = inventory.findItem(46578);
        if (inventoryItem == null) {
            return;
        }
        Command2 itemAction = Command2.newModelAlterOp((byte) 5, (short) 0, DataLoader.localPlayer.id, inventoryItem.tier);
        Command2.alertList.addElement(itemAction);
        // The byte argument is 1 when selling and 0 when buying, following the action 12 branch
        // above.
        DataLoader.sendUpdate(true, (byte) 4, itemTemplate.name, (short) -1, (byte) (isSelling ? 1 : 0));
        startWaiting(false);
    }

    private void handleMenuCommand(Screen screen, int action) {
        if (action == 0) {
            String command = screen.getSelection();
            if (command == null) {
                return;
            }
            popCurrentScreen();
            int groupId = currentGroupId;
            // The current item must be a ListView whose rows hold Player3, or these casts throw.
            ListView panel = (ListView) peekScreen();
            if (panel == null) {
                return;
            }
            Unit2 member = (Unit2) panel.getSelectedItem();
            if (member == null) {
                return;
            }
            int id = member.id;
            String name = member.name;
            if (command.equals(GameUtils.text(43))) {
                popCurrentScreen();
                return;
            }
            if (command.equals(GameUtils.text(967))) {
                showSortMenu(0);
                return;
            }
            if (command.equals(GameUtils.text(915))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                // The input form's text is limited to 20 characters.
                showTextForm(GameUtils.text(915) + "给" + name, GameUtils.text(512) + "123", "", 20, 0);
                setDisplay(form);
                return;
            }
            if (command.startsWith(GameUtils.text(90))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                appendLogLine(GameUtils.text(353) + " " + id);
                // A negative result means the rank does not change. Only a non-negative rank is
                // stored and written to column 2 of the selected row.
                byte rank = GameUtils.upgradeTarget(DataLoader.localPlayer.guildRank, member.guildRank);
                if (rank >= 0) {
                    member.guildRank = rank;
                    panel.setCell(panel.getSelectedIndex(), 2, GameUtils.typeName(rank));
                }
                return;
            }
            if (command.startsWith(GameUtils.text(91))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                appendLogLine(GameUtils.text(354) + " " + id);
                byte rank = GameUtils.downgradeTarget(DataLoader.localPlayer.guildRank, member.guildRank);
                if (rank >= 0) {
                    member.guildRank = rank;
                    panel.setCell(panel.getSelectedIndex(), 2, GameUtils.typeName(rank));
                }
                return;
            }
            if (command.equals(GameUtils.text(92))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                appendLogLine(GameUtils.text(355) + " " + id);
                byte cur = DataLoader.localPlayer.guildRank;
                // Only a player of rank 4 or 3 changes a member of rank 1, who becomes rank 7;
                // otherwise only the log line is written.
                if ((cur == 4 || cur == 3) && member.guildRank == 1) {
                    member.guildRank = 7;
                    panel.setCell(panel.getSelectedIndex(), 2, GameUtils.typeName(member.guildRank));
                }
                return;
            }
            if (command.equals(GameUtils.text(93))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                appendLogLine(GameUtils.text(356) + " " + id);
                return;
            }
            if (command.equals(GameUtils.text(99))) {
                handleChatInput(name);
                return;
            }
            if (command.equals(GameUtils.text(64))) {
                setTitleAndShow(name);
                return;
            }
            // cacheSize is the member list page number. This menu offers the previous page only
            // when cacheSize > 1, so it stays at 1 or above when reached that way.
            if (command.equals(GameUtils.text(98))) {
                cacheSize--;
                String url = DataLoader.buildRankUrl(groupId, cacheSize, GameUtils.memberFilter, GameUtils.memberMode);
                DataLoader.sendRequest(url);
                startWaiting(false);
                return;
            }
            if (command.equals(GameUtils.text(97))) {
                cacheSize++;
                String url = DataLoader.buildRankUrl(groupId, cacheSize, GameUtils.memberFilter, GameUtils.memberMode);
                DataLoader.sendRequest(url);
                startWaiting(false);
            }
        }
    }

    private void handleNpcCommand(Screen screen, int action) {
        // The cast runs before the action test, so this screen must be a ListWidget whatever the
        // action.
        ListWidget panel = (ListWidget) screen;
        if (action == 0) {
            String command = screen.getSelection();
            if (command == null) {
                return;
            }
            popCurrentScreen();
            Object object = panel.getUserData();
            if (object == null) {
                return;
            }
            // The menu data must be a Monster2; anything else throws here.
            UnitInfo group = (UnitInfo) object;
            int id = group.unitId;
            if (command.equals(GameUtils.text(43))) {
                popCurrentScreen();
                return;
            }
            if (command.equals(GameUtils.text(62))) {
                String url = DataLoader.buildTypeUrl(1, id);
                DataLoader.sendRequest(url);
                startWaiting(false);
                return;
            }
            if (command.equals(GameUtils.text(779))) {
                Screen screen2 = new ListWidget(GameUtils.confirmLabels);
                screen2.type = (short) 143;
                screen2.setOffset((byte) 0, (byte) 1);
                screen2.setListener(this);
                pushScreen(screen2);
                return;
            }
            if (command.equals(GameUtils.text(81))) {
                // For the player's own group the server is notified directly, without the
                // confirmation dialog.
                if (DataLoader.localPlayer.hitBonus > 0 && id == DataLoader.localPlayer.hitBonus) {
                    popCurrentScreen();
                    addBuyAction(id);
                    return;
                }
                // The help screen replaces joining only when the group has a positive requirement
                // and Strings.isRestricted() holds.
                boolean flag = group.minDamage > 0 || group.maxDamage > 0;
                if (flag && GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                String attr = "";
                if (group != null) {
                    attr = group.describe(true, false);
                }
                String sPoints = group.name + GameUtils.text(706) + "\n";
                // Both the confirmation dialog of type 96 and the message box below are opened.
                // The group is passed along so handleConfirmChoice can read it back.
                createDialog((short) 96, sPoints + "\n" + attr, new String[]{GameUtils.text(86), GameUtils.text(87)}, false, group);
                String detail = group.describe(true, true);
                String fullText = sPoints + detail;
                MessageBox mb = (MessageBox) showMessage(GameUtils.text(327), fullText, true);
                mb.setColors(-1, -1, 4865844, 16710070);
                return;
            }
            if (command.equals(GameUtils.text(83))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                appendLogLine(GameUtils.text(370) + id);
                popCurrentScreen();
                return;
            }
            if (command.equals(GameUtils.text(84))) {
                if (id <= 0) {
                    return;
                }
                // Opening a member list resets the sort key and order and starts at page 1.
                GameUtils.memberFilter = 0;
                GameUtils.memberMode = 0;
                cacheSize = 1;
                String url = DataLoader.buildRankUrl(id, cacheSize, 0, 0);
                DataLoader.sendRequest(url);
                startWaiting(false);
                return;
            }
            if (command.equals(GameUtils.text(85))) {
                if (DataLoader.localPlayer.inGuild()) {
                    showMessage(GameUtils.text(327), GameUtils.text(1186), true);
                    return;
                }
                currentGroupId = id;
                String template = GameUtils.text(1187);
                showPrompt((byte) 125, command, StringTables.replacePlaceholder(template, ColoredText.wrapColor(group.name, 16711680)), true);
                return;
            }
            if (command.equals(GameUtils.text(98))) {
                popCurrentScreen();
                // The task list page never goes below 1, even if the previous-page entry is chosen
                // on page 1.
                if (--lastFlag < 1) {
                    lastFlag = 1;
                }
                String url = DataLoader.buildGuildUrl(lastFlag, selectedIndex, 0, null);
                startWaiting(false);
                DataLoader.sendRequest(url);
                return;
            }
            if (command.equals(GameUtils.text(97))) {
                popCurrentScreen();
                // The page is incremented before the URL is built, so the request asks for the new
                // page.
                String url = DataLoader.buildGuildUrl(++lastFlag, selectedIndex, 0, null);
                startWaiting(false);
                DataLoader.sendRequest(url);
            }
        }
    }

    private void handleRequestCommand(ListWidget panel, int action) {
        if (action == 0) {
            String command = panel.getSelection();
            // The menu is removed before the choice is tested, so it closes whatever was picked.
            removeItem(panel);
            if (GameUtils.text(54).equals(command)) {
                if (GameState.currentGuild == null) {
                    return;
                }
                // The join request needs a current guild; without one nothing is sent.
                String url = DataLoader.buildTeamUrl(GameState.currentGuild.unitId);
                DataLoader.sendRequest(url);
                popCurrentScreen();
            }
        }
    }

    private void confirmUpgrade(int action) {
        if (action == 0) {
            if (GameState.currentGuild == null) {
                return;
            }
            // Both funds and points must reach their required values before the confirmation is
            // shown.
            if (GameState.currentGuild.currentFirst < GameState.currentGuild.requiredFirst || GameState.currentGuild.currentSecond < GameState.currentGuild.requiredSecond) {
                showMessage(GameUtils.text(327), GameUtils.text(1188), true);
                return;
            }
            createDialog((short) 109, GameUtils.text(1189), GameUtils.pairLabelsC, false);
        }
    }

    private void handleConfirmChoice(ListWidget panel, int action) {
        if (action == 0) {
            String choice = panel.getSelection();
            if (choice == null) {
                return;
            }
            // These two labels are the options given to the type 96 dialog in handleNpcCommand.
            if (choice.equals(GameUtils.text(86))) {
                popCurrentScreen();
                return;
            }
            if (choice.equals(GameUtils.text(87))) {
                popCurrentScreen();
                UnitInfo group = (UnitInfo) panel.getUserData();
                if (group == null) {
                    return;
                }
                // All three player stats must reach the group's requirements; any one short shows
                // the message instead.
                if (group.minDamage > DataLoader.localPlayer.fireAffinity || group.maxDamage > DataLoader.localPlayer.waterAffinity || group.defense > DataLoader.localPlayer.earthAffinity) {
                    showMessage(GameUtils.text(327), GameUtils.text(267), true);
                    return;
                }
                popCurrentScreen();
                notifyServer(group.unitId);
            }
        }
    }

    private void showItemOptions(Screen screen, int action) {
        ListView panel = (ListView) screen;
        if (action == 1) {
            popCurrentScreen();
            return;
        }
        if (action != 0) {
            return;
        }
        Object itemObj = panel.getSelectedItem();
        if (itemObj != null && itemObj instanceof Unit2) {
            Unit2 member = (Unit2) itemObj;
            Vector items = new Vector();
            // Previous page appears only past page 1 of the member list.
            if (cacheSize > 1) {
                items.addElement(GameUtils.text(98));
            }
            boolean showMsgSection = false;
            short type = screen.type;
            // Screen type 97 adds the message section to the member options.
            if (type == 97) {
                showMsgSection = true;
            }
            String[] options = GameUtils.buildFilterOptions(DataLoader.localPlayer.guildRank, member.guildRank, showMsgSection);
            int i = 0;
            for (int len = options.length; i < len; i++) {
                items.addElement(options[i]);
            }
            // a full page means there may be a next one
            if (panel.getRowCount() >= 20) {
                items.addElement(GameUtils.text(97));
            }
            if (items.size() == 0) {
                return;
            }
            String[] si = new String[items.size()];
            items.copyInto(si);
            Screen screen2 = new ListWidget((short) 101, si);
            screen2.setOffset((byte) 0, (byte) 1);
            screen2.setListener(this);
            pushScreen(screen2);
        }
    }

    private void showTradeOptions(ListView panel, int action) {
        if (action == 0) {
            if (panel.getRowCount() <= 0) {
                return;
            }
            Object itemObj = panel.getSelectedItem();
            if (itemObj == null) {
                return;
            }
            UnitInfo group = (UnitInfo) itemObj;
            // When selectedIndex is 2, neither previous nor next page is offered.
            boolean isJieSuan = selectedIndex == 2;

            Vector items = new Vector();
            // Previous page is offered only past page 1. Next page is offered only when the page
            // is full at 20 rows.
            if (!isJieSuan && lastFlag > 1) {
                items.addElement(GameUtils.text(98));
            }
            int i = 0;
            for (int len = GameUtils.rallyLabels.length; i < len; i++) {
                items.addElement(GameUtils.rallyLabels[i]);
            }
            if (!isJieSuan && panel.getRowCount() >= 20) {
                items.addElement(GameUtils.text(97));
            }
            String[] si = new String[items.size()];
            items.copyInto(si);
            ListWidget listWidget = new ListWidget((short) 95, si);
            listWidget.setOffset((byte) 0, (byte) 1);
            listWidget.setListener(this);
            // The selected group travels with the menu as its data and is read back through
            // getData in handleNpcCommand.
            listWidget.setUserData(group);
            pushScreen(listWidget);
            return;
        }
        if (action == 1) {
            popCurrentScreen();
        }
    }

    private void handleSystemCommand(Screen screen, int action) {
        if (action == 0) {
            String command = screen.getSelection();
            if (command == null) {
                return;
            }
            // This branch has no return, so the later comparisons still run for this command.
            if (command.equals(GameUtils.text(58))) {
                popCurrentScreen();
                SlotMenu slots = SlotMenu.instance;
                if (slots != null) {
                    ListView listPanel = (ListView) peekScreen();
                    ListView slotView = (ListView) slots.getCurrent();
                    int slotIndex = slotView.getSelectedIndex();
                    // The target group comes from the row selected in the current list view.
                    byte group = SlotMenu.getLevel(listPanel.getSelectedIndex());
                    slots.applyEffect(slotIndex, group);
                    appendLogLine(GameUtils.text(371) + slotIndex + " " + group);
                    popCurrentScreen();
                    popCurrentScreen();
                }
            }
            if (command.equals(GameUtils.text(1142))) {
                popCurrentScreen();
                SlotMenu slots = SlotMenu.instance;
                if (slots != null) {
                    ListView listPanel = (ListView) peekScreen();
                    ListView slotView = (ListView) slots.getCurrent();
                    int slotIndex = slotView.getSelectedIndex();
                    byte group = SlotMenu.getLevel(listPanel.getSelectedIndex());
                    popCurrentScreen();
                    popCurrentScreen();
                    // The type 103 dialog carries the slot index and group as an int pair for its
                    // handler.
                    createDialog((short) 103, StringTables.replacePlaceholder(GameUtils.text(1144), GameUtils.costText(GameUtils.slotPrice)), new String[]{GameUtils.text(694), GameUtils.text(696)}, true, new int[]{slotIndex, group});
                }
                return;
            }
            if (command.equals(GameUtils.text(60))) {
                popCurrentScreen();
                ListView listPanel = (ListView) peekScreen();
                showMessage(GameUtils.text(506), SlotMenu.describeSlot(listPanel.getSelectedIndex()), true);
                return;
            }
            if (command.equals(GameUtils.text(43))) {
                popCurrentScreen();
            }
        }
    }

    private void handleSkillMenu(Screen screen, int action) {
        if (action == 0) {
            if (GameUtils.isOperational()) {
                showHelp();
                return;
            }
            Screen slotScreen = new ListWidget((short) 53, GameUtils.slotOptions);
            slotScreen.setOffset((byte) -1, (byte) 1);
            slotScreen.setListener(this);
            pushScreen(slotScreen);
            return;
        }
        if (action == 1) {
            popCurrentScreen();
        }
    }

    private void handleTaskCommand(ListWidget panel, int action) {
        if (action == 0) {
            String command = panel.getSelection();
            if (command == null) {
                return;
            }
            if (command.equals(GameUtils.text(58))) {
                String[] captions = {GameUtils.text(505)};
                short width = GameRenderer.screenWidth;
                short height = GameRenderer.screenHeight;
                String[] names = SlotMenu.names;
                Screen slotList;
                if (names == null) {
                    slotList = null;
                } else {
                    // Each slot name becomes a one-column row under the single caption.
                    String[][] data = new String[names.length][1];
                    for (int i = 0; i < names.length; i++) {
                        data[i][0] = names[i];
                    }
                    slotList = ListView.createTitled(0, 0, width, height, null, captions, data);
                }
                slotList.type = (short) 90;
                slotList.setOffset((byte) 0, (byte) 1);
                slotList.setListener(this);
                // The command menu is removed before the slot list opens above it.
                removeItem(panel);
                pushScreen(slotList);
                return;
            }
            if (command.equals(GameUtils.text(59))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                popCurrentScreen();
                SlotMenu slots = SlotMenu.instance;
                if (slots != null) {
                    ListView slotView = (ListView) slots.getCurrent();
                    int slotIndex = slotView.getSelectedIndex();
                    appendLogLine(GameUtils.text(372) + slotIndex);
                    slots.clearSlot(slotIndex);
                    popCurrentScreen();
                }
                return;
            }
            if (command.equals(GameUtils.text(1143))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                popCurrentScreen();
                SlotMenu slots = SlotMenu.instance;
                if (slots != null) {
                    ListView slotView = (ListView) slots.getCurrent();
                    int slotIndex = slotView.getSelectedIndex();
                    popCurrentScreen();
                    // The type 104 dialog carries only the slot index.
                    createDialog((short) 104, StringTables.replacePlaceholder(GameUtils.text(1145), GameUtils.costText(GameUtils.slotPrice)), new String[]{GameUtils.text(694), GameUtils.text(696)}, true, new int[]{slotIndex});
                }
                return;
            }
            if (command.equals(GameUtils.text(60))) {
                popCurrentScreen();
                SlotMenu slots = SlotMenu.instance;
                if (slots == null) {
                    return;
                }
                ListView slotView = (ListView) slots.getCurrent();
                int slotIndex = slotView.getSelectedIndex();
                byte row = SlotMenu.getFlag(slotIndex);
                byte column = SlotMenu.getCount(slotIndex);
                showMessage(GameUtils.text(506), SlotMenu.describe(row, column), true);
                return;
            }
            if (command.equals(GameUtils.text(61))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                popCurrentScreen();
                // Only guild ranks 4 and 3 may use this command.
                if (DataLoader.localPlayer.guildRank != 4 && DataLoader.localPlayer.guildRank != 3) {
                    showMessage(GameUtils.text(327), GameUtils.text(1030), true);
                    return;
                }
                String confirmTitle = GameUtils.text(54) + GameUtils.text(61) + "?";
                createDialog((short) 73, confirmTitle, GameUtils.pairLabelsC, false);
                return;
            }
            if (command.equals(GameUtils.text(43))) {
                popCurrentScreen();
            }
        }
    }

    private void handleListCommand(Screen screen, int action) {
        if (action == 0) {
            String command = screen.getSelection();
            if (command == null) {
                return;
            }
            Screen screen2 = new ListWidget(UnitInfo.craftOptions);
            screen2.setOffset((byte) 0, (byte) 1);
            screen2.setListener(this);
            // The type is set after the screen is opened. Commands other than 124 and 125 leave
            // the menu with its default type.
            pushScreen(screen2);
            if (command.equals(GameUtils.text(124))) {
                screen2.type = (short) 179;
            } else if (command.equals(GameUtils.text(125))) {
                screen2.type = (short) 180;
            }
        } else if (action == 1) {
            popCurrentScreen();
        }
    }

    private void handleLearnCommand(Screen screen, int action) {
        if (screen == null) {
            return;
        }
        ListWidget panel = null;
        if (screen instanceof ListWidget) {
            panel = (ListWidget) screen;
        }
        if (panel == null) {
            return;
        }
        if (action == 0) {
            String title = panel.getSelection();
            if (title == null) {
                return;
            }
            SlotMenu slots = SlotMenu.instance;
            if (slots == null) {
                return;
            }
            // selectedIndex is shared static state. It also feeds taskListUrl in handleNpcCommand
            // and the paging test in showTradeOptions, so overwriting it here changes what those
            // send and show.
            selectedIndex = panel.getSelectedIndex();
            UnitInfo group = slots.listener2;
            if (group == null) {
                return;
            }
            int id = group.unitId;
            String name = group.name;
            String tip = group.getTip(selectedIndex);
            // Type 179 checks the selected entry; type 180 checks the recipe as a whole.
            if (panel.type == 179) {
                if (!group.canLearn(selectedIndex, DataLoader.localPlayer)) {
                    showMessage(GameUtils.text(327), StringTables.replacePlaceholder(GameUtils.text(1380), GameUtils.text(42)), true);
                    return;
                }
            } else if (panel.type == 180 && !group.meetsRequirements(DataLoader.localPlayer)) {
                showMessage(GameUtils.text(327), StringTables.replacePlaceholder(GameUtils.text(1380), GameUtils.text(125)), true);
                return;
            }
            // The learned flag is set locally before the request goes out. The next selection of
            // the same entry therefore shows the tip instead of sending again.
            if (!group.isLearned(selectedIndex)) {
                group.setLearned(selectedIndex, true);
                String url = DataLoader.buildTypeUrl(3, id);
                DataLoader.sendRequest(url);
                startWaiting(false);
                return;
            }
            // For an entry that is already learned, type 179 shows its tip, or the fallback text
            // when the tip is empty. Type 180 opens the detail prompt.
            if (panel.type == 179) {
                if (tip != null && !tip.equals("")) {
                    showMessage(title, tip, true);
                    return;
                }
                showMessage(title, GameUtils.text(1029), true);
                return;
            }
            if (panel.type == 180) {
                showForm((byte) 54, name + "-" + GameUtils.text(125) + title, tip, null, null, false);
            }
        }
    }
}
