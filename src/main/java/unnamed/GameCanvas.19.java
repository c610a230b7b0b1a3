package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * Game screen canvas. The popup menu handler below picks its action by comparing the chosen label
 * with the texts in Strings.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    private static Command okCommand = null;
    private static Command cancelCommand = null;
    private static byte pendingKey = -1;
    private static Command backCommand;
    private static Command sendCommand;
    private static Command clearCommand;
    private static Command menuCommand;
    private static Command exitCommand;
    private static Command selectCommand;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static long lastPaintTime = 0L;
    private static int frameCount = 0;
    public static int selectedIndex = 0;
    public static int pageIndex = 0;
    private static String pendingLabel = "";
    private Form form = null;
    public static long lastTick = 0L;
    private static long lastInputTime = 0L;
    private static Panel activeDialog;
    private static boolean loading = false;
    private static int selectedSlot = -1;
    public static long serverTime;
    private Image background = null;
    private static byte chatChannel;
    private int tick = 0;
    private static boolean firstRun = true;
    private Player[] buttons;
    private int viewX;
    private int viewY;
    public static String statusText = "";
    public static int[] colors;
    private static String[] tips;
    private static String[][] tipGroups;
    private int cursor;
    private int cursorX;
    private int cursorY;
    private boolean canRefresh = true;
    private static boolean paused = false;
    public static String accountInfo = null;
    private static boolean dirty = false;
    public static final String[] npcSprites = {"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
    private static Graphics offscreen;
    private static int frameCounter2 = 0;
    private static byte mode = 4;
    public static int pageIndex2 = 0;
    public static int messageCount = 0;
    public static int pendingCount = 0;
    private static short targetId = -1;
    public static int itemPage = 0;
    public static int retries = 0;
    public static int questPage = 0;
    private static boolean canMove = true;
    private static int blinkTimer = 0;
    private static long lastBlinkTime = 0L;
    private static int hoverIndex = -1;
    private byte inputMode = 0;
    public static Animator leftKeyArea = null;
    private static int loadStep;
    private static boolean soundOn = true;
    public static String chatText = "";
    private static byte pendingState2 = 0;
    public static int unreadCount = 0;
    private static Form noticeForm = null;
    private static StringItem noticeItem = null;
    public static String inputText = "";
    public static Vector messages = new Vector<>();
    public static Vector events = new Vector<>();
    private static int[] buffer = null;
    private static int bufferSize;
    private boolean leftSoftToggled;
    public static Region cachedRecords;
    private int counter = 0;
    private byte direction = 0;
    private int chatIndex = 0;
    private static String[] lines;
    public static Vector history;
    private static int lastFlag;
    private static int cacheSize;
    // PK switched off by the player (the team menu offers duel entry 48 only while it and the map allow PK)
    private static boolean pkDisabled;
    // id of the player whose profile (reply 80) was asked for last
    private static int profileId;
    // the player's home, negative when there is none
    private static int homeId;

    /**
     * Label 16: asks before leaving the game. Popup 165 is answered by onExitConfirm, where the
     * yes entry (text 54) clears the session and requests state 99.
     */
    private void confirmExit(boolean dismiss) {
        createDialog((short) 165, GameUtils.text(16), GameUtils.pairLabelsC, dismiss).applyAltColors();
    }

    /**
     * A category entry of the category menus: asks for the first page (20 entries) of that
     * category's list, as the category popups do (Config.onCategorySelect).
     */
    private void openCategory(short category) {
        pageIndex2 = 0;
        DataLoader.sendRequest(DataLoader.buildItemListUrl((byte) category, (byte) 0, (byte) pageIndex2, (byte) 20, 0));
        startWaiting(false);
    }

    // Labels 985 and 984 (the menu of label 148) switch on and off the option that settings menu
    // 27 toggles too (GameUtils.autoRefresh); it is kept with the settings as menu 27 does.
    private void setOptionEnabled(boolean enabled) {
        GameUtils.autoRefresh = enabled;
        GameUtils.saveSettings();
    }

    // Runs the entry chosen in a popup menu: modes 0 and 4 open the matching sub menu,
    // mode 5 hides the menu and mode 0 also carries out the entry's action.
    private void onMenuItem(ListWidget menu, String label, int mode) {
        // A null label ends the call before any menu is read.
        if (label == null) {
            return;
        }
        int index = 0;
        // With no menu, index stays 0, so sub menus open at the first row.
        if (menu != null) {
            index = menu.getSelectedIndex();
        }
        // Modes 4 and 0 both open sub menus here, but mode 0 goes on to the action checks further
        // down unless a branch returns. A mode 0 label that only opens a menu in this block can
        // therefore also match an action below.
        if (mode == 4 || mode == 0) {
            if (label.equals("\u5bb6\u56ed")) {
                // The home menu returns here, so this label never reaches the mode 0 actions.
                createListMenu(60, 5, GameUtils.maxTextWidth(GameUtils.homeItems) + 4, -1, GameUtils.homeItems);
                return;
            }
            if (label.equals(GameUtils.text(0))) {
                String[] items = GameUtils.textsOf(GameUtils.statusIds);
                createOptionMenu(60, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(items) + 12, -1, items);
            } else if (label.equals(GameUtils.text(65))) {
                String[] items = GameUtils.menuItems(false);
                // Only menu 59 opens this sub menu. Its width comes from item 127 of the true
                // table.
                if (menu.type == 59) {
                    createOptionMenu(60, 5 + index * GameUtils.lineHeight, GameUtils.smallFont.stringWidth(GameUtils.menuItem(true, 127)) + 12, -1, items);
                    return;
                }
            } else if (label.equals(GameUtils.text(2))) {
                String[] roleItems = GameUtils.profileLabels;
                String[] hints = null;
                // Mode 3 takes precedence over the level check. Low level hints are attached only
                // when the level is 5 or less and the mode is not 3.
                if (DataLoader.localPlayer.mode == 3) {
                    roleItems = GameUtils.mailLabels;
                } else if (DataLoader.localPlayer.level <= 5) {
                    roleItems = GameUtils.roleItemsLow;
                    hints = GameUtils.roleHintsLow;
                }
                ListWidget subMenu;
                (subMenu = createOptionMenu(60, 5, GameUtils.maxTextWidth(roleItems) + 12, -1, roleItems)).hints = hints;
            } else if (label.equals(GameUtils.text(782))) {
                String[] bagItems = GameUtils.allianceLabels;
                if (DataLoader.localPlayer.mode == 3) {
                    bagItems = GameUtils.allianceShortLabels;
                }
                createOptionMenu(60, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(bagItems) + 12, -1, bagItems);
            } else if (label.equals(GameUtils.text(4))) {
                String[] socialItems = GameUtils.guildLabels;
                String[] hints = null;
                if (DataLoader.localPlayer.mode == 3) {
                    socialItems = GameUtils.guildShortLabels;
                } else if (DataLoader.localPlayer.level <= 5) {
                    socialItems = GameUtils.socialItemsLow;
                    hints = GameUtils.socialHintsLow;
                }
                ListWidget subMenu;
                (subMenu = createOptionMenu(60, 5, GameUtils.maxTextWidth(socialItems) + 12, -1, socialItems)).hints = hints;
            } else if (label.equals(GameUtils.text(5))) {
                createOptionMenu(60, 5, GameUtils.maxTextWidth(GameUtils.buildingLabels) + 12, -1, GameUtils.buildingLabels);
            } else if (label.equals(GameUtils.text(26))) {
                String[] extraItems = GameUtils.extraItems;
                if (DataLoader.localPlayer.level <= 5) {
                    extraItems = GameUtils.extraItemsLow;
                }
                createOptionMenu(60, 5, GameUtils.maxTextWidth(extraItems) + 15, -1, extraItems);
            } else if (label.equals("\u4f63\u5175")) {
                String request;
                DataLoader.sendRequest(request = DataLoader.buildSoldierUrl((byte) 1, (byte) 0, (byte) 20, 0, (byte) 0));
                int responseCode = 45;
                startWaiting(false);
            }
            // This is a separate if, not part of the chain above, so labels handled in that chain
            // are tested again here. Only the branches that return end the call.
            if (label.equals(GameUtils.text(77))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                createListMenu(60 + GameUtils.maxTextWidth(GameUtils.buildingLabels) + 4, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(GameUtils.researchLabels) + 4, -1, GameUtils.researchLabels);
                return;
            }
            if (label.equals(GameUtils.text(173))) {
                createListMenu(60 + GameUtils.maxTextWidth(GameUtils.buildingLabels) + 4, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(GameUtils.troopLabels) + 20, -1, GameUtils.troopLabels);
                return;
            }
            if (label.equals(GameUtils.text(88))) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                if (!DataLoader.localPlayer.inGuild()) {
                    showMessage(GameUtils.text(328), GameUtils.text(1054), true);
                    return;
                }
                createListMenu(60 + GameUtils.maxTextWidth(GameUtils.buildingLabels) + 4, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(GameUtils.marketLabels) + 4, -1, GameUtils.marketLabels);
                return;
            }
            if (label.equals(GameUtils.text(900))) {
                String request;
                DataLoader.sendRequest(request = DataLoader.buildPlayerInfoRequest());
                int responseCode = 25;
                startWaiting(false);
            } else if (label.equals(GameUtils.text(892))) {
                String request;
                DataLoader.sendRequest(request = DataLoader.buildPlayerDetailRequest());
                int responseCode = 26;
                startWaiting(false);
            } else if (label.equals(GameUtils.text(148))) {
                createListMenu(115, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(GameUtils.optionItems) + 4, -1, GameUtils.optionItems);
            } else {
                // Labels 985 and 984 switch the option on and off. They return at once, so they
                // never reach the mode 0 actions.
                if (label.equals(GameUtils.text(985))) {
                    clearScreens();
                    setOptionEnabled(true);
                    return;
                }
                if (label.equals(GameUtils.text(984))) {
                    clearScreens();
                    setOptionEnabled(false);
                    return;
                }
                if (label.equals(GameUtils.text(6))) {
                    createListMenu(115, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(GameUtils.settingLabels) + 4, -1, GameUtils.settingLabels);
                } else if (label.equals(GameUtils.text(36))) {
                    // The team menu is built from the player's state, so it can hold anything from
                    // none to all five entries. Entries are added in a fixed order: 37, 38, 39,
                    // 40, 48.
                    Object target = null;
                    Vector vector = new Vector<>();
                    Unit player;
                    if (!(player = DataLoader.localPlayer).isChild()) {
                        vector.addElement(GameUtils.text(37));
                    }
                    if (player.isOrphan()) {
                        vector.addElement(GameUtils.text(38));
                    }
                    // Entries 37 and 39 depend on inTeam() in opposite ways, so a player is
                    // offered exactly one of them.
                    if (player.isChild()) {
                        vector.addElement(GameUtils.text(39));
                    }
                    if (player.isRoot()) {
                        vector.addElement(GameUtils.text(40));
                    }
                    int pkBlocked;
                    // pkBlocked is 0 only when both GameState.isPkDisabled() and
                    // GameState.pkDisabled are false. Entry 48 is offered only then, and only to a
                    // player not in a team.
                    if (!player.isChild() && (pkBlocked = !DataLoader.isSafeZone() && !pkDisabled ? 0 : 1) == 0) {
                        vector.addElement(GameUtils.text(48));
                    }
                    String[] items = new String[vector.size()];
                    vector.copyInto(items);
                    String[] teamItems = items;
                    createListMenu(115, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(teamItems) + 4, -1, teamItems);
                } else if (label.equals(GameUtils.text(74))) {
                    String request;
                    DataLoader.sendRequest(request = DataLoader.buildPageRequestUrl(0, (byte) 100));
                    int responseCode = 20;
                    startWaiting(false);
                } else if (label.equals(GameUtils.text(815))) {
                    createListMenu(115, 5, GameUtils.maxTextWidth(GameUtils.taskLabels) + 4, -1, GameUtils.taskLabels);
                } else if (label.equals(GameUtils.text(751))) {
                    createListMenu(115, 5, GameUtils.maxTextWidth(GameUtils.eventLabels) + 8, -1, GameUtils.eventLabels);
                } else if (label.equals(GameUtils.text(167))) {
                    clearScreens();
                    showEventList();
                } else if (label.equals(GameUtils.text(780))) {
                    clearScreens();
                    String[] names = DataLoader.nameTable;
                    int[] values = DataLoader.counts;
                    if (names != null && values != null) {
                        showChoiceDialog(names, values);
                        return;
                    }
                    String request;
                    DataLoader.sendRequest(request = DataLoader.buildInfoUrl());
                    int responseCode = 56;
                    startWaiting(false);
                } else if (label.equals(GameUtils.text(864))) {
                    String[] items = GameUtils.alertLabels;
                    createOptionMenu(115, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(items) + 12, -1, items);
                } else {
                    // The label is looked up with the false table first and then the true table.
                    // If neither holds it, entry stays -1 and nothing is opened here.
                    int entry;
                    if ((entry = GameUtils.indexOf(false, label)) == -1) {
                        entry = GameUtils.indexOf(true, label);
                    }
                    // Entry 0 opens the whole list instead of one category. Its width is taken
                    // from item 127 of the true table, not from the items shown.
                    if (entry == 0) {
                        String[] items = GameUtils.menuItems(true);
                        createListMenu(115, 5 + GameUtils.lineHeight, GameUtils.smallFont.stringWidth(GameUtils.menuItem(true, 127)) + 4, -1, items);
                        return;
                    }
                    // The label is kept in pendingLabel before openCategory runs, so the category
                    // screen can use it.
                    if (entry > 0) {
                        pendingLabel = label;
                        openCategory((short) entry);
                        return;
                    }
                }
            }
        }
        // Mode 5 only hides the menu. No label action runs unless the mode is 0.
        if (mode == 5) {
            GameCanvas canvas = this;
            popScreen(false);
        }
        if (mode == 0) {
            if (label.equals(GameUtils.text(29))) {
                Screen panel;
                (panel = new ScrollListMenu(GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) 0, (byte) 1);
                panel.setListener(this);
                pushScreen(panel);
            } else if (label.equals(GameUtils.text(1009))) {
                String request;
                DataLoader.sendRequest(request = DataLoader.buildShopUrl(DataLoader.localPlayer.id));
                profileId = DataLoader.localPlayer.id;
                int responseCode = 80;
                startWaiting(false);
            } else if (label.equals(GameUtils.text(1010))) {
                clearScreens();
                // Only mode 3 players get this action. Any other mode just closes the menus.
                if (DataLoader.localPlayer.mode != 3) {
                    return;
                }
                Command2 action;
                (action = Command2.newShopOp((byte) 5, (byte) 0, (short) 0, (short) 0, DataLoader.localPlayer.id)).execute();
                clearScreens();
                Command2.queue.addElement(action);
                String request;
                DataLoader.sendRequest(request = DataLoader.buildStateUrl(18, Command2.drainAndEncode(true), false));
                int responseCode = 13;
                startWaiting(false);
            } else {
                if (label.equals(GameUtils.text(112))) {
                    clearScreens();
                    chatIndex = 1035;
                    return;
                }
                if (label.equals(GameUtils.text(113))) {
                    clearScreens();
                    // slot stays -1 when there is no bag. The check below then stops before bag is
                    // used, so a null bag is never dereferenced.
                    short slot = -1;
                    Inventory bag;
                    if ((bag = DataLoader.getItemTable()) != null) {
                        slot = (short) bag.findSlot((byte) 92);
                    }
                    if (slot < 0) {
                        showMessage(GameUtils.text(327), GameUtils.text(1051), false);
                        return;
                    }
                    Item2 item;
                    if ((item = bag.getItem(slot)) == null) {
                        return;
                    }
                    Command2 action = Command2.newTradeOp((byte) 5, (byte) 0, (byte) slot, DataLoader.localPlayer.id, item.itemId);
                    // The queue is cleared first, so this action is the only one pending when
                    // state 11 is entered.
                    Command2.queue.removeAllElements();
                    Command2.queue.addElement(action);
                    chatIndex = 11;
                    return;
                }
                if (label.equals(GameUtils.text(752))) {
                    requestChannel(0, 0);
                } else if (label.equals(GameUtils.text(753))) {
                    requestChannel(1, 0);
                } else if (label.equals(GameUtils.text(143))) {
                    if (GameUtils.isOperational()) {
                        showHelp();
                        return;
                    }
                    GameCanvas canvas = this;
                    popScreen(false);
                    int balance;
                    // A balance of zero or less shows a message instead of the input. Otherwise
                    // the input opens pre-filled with the full current balance.
                    if ((balance = DataLoader.localPlayer.fireAffinity) <= 0) {
                        showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(1052)).append(GameUtils.text(397)).toString(), false);
                        return;
                    }
                    showForm((byte) 5, GameUtils.text(143), String.valueOf(DataLoader.localPlayer.fireAffinity));
                } else if (label.equals(GameUtils.text(144))) {
                    if (GameUtils.isOperational()) {
                        showHelp();
                        return;
                    }
                    GameCanvas canvas = this;
                    popScreen(false);
                    int balance;
                    if ((balance = DataLoader.localPlayer.fireAffinity) <= 0) {
                        showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(1052)).append(GameUtils.text(397)).toString(), false);
                        return;
                    }
                    showForm((byte) 6, GameUtils.text(144), String.valueOf(DataLoader.localPlayer.fireAffinity));
                } else if (label.equals(GameUtils.text(145))) {
                    if (GameUtils.isOperational()) {
                        showHelp();
                        return;
                    }
                    GameCanvas canvas = this;
                    popScreen(false);
                    int balance;
                    // Same rule as above, but for the secondary currency. The message appends text
                    // 398 instead of 397.
                    if ((balance = DataLoader.localPlayer.waterAffinity) <= 0) {
                        showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(1052)).append(GameUtils.text(398)).toString(), false);
                        return;
                    }
                    showForm((byte) 7, GameUtils.text(145), String.valueOf(DataLoader.localPlayer.waterAffinity));
                } else if (!label.equals(GameUtils.text(397)) && !label.equals(GameUtils.text(398)) && !label.equals(GameUtils.text(399))
                        && !label.equals(GameUtils.text(400)) && !label.equals(GameUtils.text(401)) && !label.equals(GameUtils.text(402))) {
                    if (label.equals(GameUtils.text(82))) {
                        clearScreens();
                        // The query list starts at page 1, while the search, order, ranking and
                        // paged lists start at page 0.
                        lastFlag = 1;
                        String request;
                        DataLoader.sendRequest(request = DataLoader.buildGuildUrl(1, 1, 0, null));
                        int responseCode = 84;
                        startWaiting(false);
                    } else {
                        if (label.equals(GameUtils.text(81))) {
                            if (!DataLoader.localPlayer.inGuild()) {
                                showMessage(GameUtils.text(328), GameUtils.text(1054), false);
                                return;
                            }
                            clearScreens();
                            addBuyAction(DataLoader.localPlayer.hitBonus);
                            return;
                        }
                        if (label.equals(GameUtils.text(814))) {
                            clearScreens();
                            String request;
                            DataLoader.sendRequest(request = DataLoader.buildMapRequest(-1));
                            int responseCode = 90;
                            startWaiting(false);
                        } else if (label.equals(GameUtils.text(823))) {
                            String request;
                            DataLoader.sendRequest(request = DataLoader.buildOperationRequest(-1, (byte) 0));
                            int responseCode = 91;
                            startWaiting(false);
                        } else if (label.equals(GameUtils.text(68))) {
                            Screen panel;
                            (panel = new PetScreen2((short) 2, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) 2, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                            MessageBox dialog;
                            // The dialog is pinned only when the player holds an item of type 79
                            // and showMessage returned a MessageDialog.
                            if (DataLoader.localPlayer.info.countValue((byte) 79) > 0 && (dialog = (MessageBox) showMessage(GameUtils.text(327), GameUtils.text(1364), true)) != null) {
                                dialog.showHint = true;
                            }
                        } else if (label.equals(GameUtils.text(3))) {
                            Screen panel;
                            (panel = new PetScreen((short) 4, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) 3, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                        } else if (label.equals(GameUtils.text(33))) {
                            Screen panel;
                            (panel = new PetScreen3((short) 3, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) -1, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                        } else if (label.equals(GameUtils.text(12))) {
                            clearScreens();
                            byte count;
                            if ((count = Unit2.countPoolA()) == 0) {
                                showMessage(GameUtils.text(327), GameUtils.text(1055), true);
                                return;
                            }
                            Screen panel;
                            (panel = new SkillPanel((byte) 6, DataLoader.localPlayer, Unit2.pool, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) -1, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                        } else if (label.equals(GameUtils.text(45))) {
                            if (GameUtils.isOperational()) {
                                showHelp();
                                return;
                            }
                            if (!DataLoader.localPlayer.isOrphan()) {
                                showMessage(GameUtils.text(328), GameUtils.text(1056), false);
                                return;
                            }
                            Inventory bag;
                            (bag = DataLoader.getItemTable()).listStackables(DataLoader.emptyList);
                            Screen panel;
                            (panel = new ShopItemScreen((short) 12, DataLoader.localPlayer, DataLoader.emptyList, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) 0, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                        } else if (label.equals(new StringBuffer().append(GameUtils.text(33)).append(GameUtils.text(782)).toString())) {
                            PetScreen3 tabPanel;
                            (tabPanel = new PetScreen3((short) 3, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) -1, (byte) 1);
                            tabPanel.setListener(this);
                            pushScreen(tabPanel);
                            // The tab panel is reset after it has been pushed, then moved to entry
                            // 53, position 0.
                            tabPanel.onShow();
                            tabPanel.selectDefault();
                        } else if (label.equals(GameUtils.text(859))) {
                            clearScreens();
                            pendingLabel = GameUtils.text(859);
                            requestChannel(0, 0);
                        } else if (label.equals(GameUtils.text(791))) {
                            clearScreens();
                            if (!DataLoader.localPlayer.hasTwin()) {
                                showMessage(GameUtils.text(327), GameUtils.text(1227), false);
                                return;
                            }
                            Unit pet = (Unit) DataLoader.localPlayer.twin;
                            PetScreen2 statusPanel = new PetScreen2((short) 38, pet, GameRenderer.screenWidth, GameRenderer.screenHeight);
                            Screen panel = statusPanel;
                            statusPanel.statusText = DataLoader.localPlayer.name;
                            panel.setOffset((byte) 2, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                        } else if (label.equals(GameUtils.text(792))) {
                            clearScreens();
                            if (!DataLoader.localPlayer.hasTwin()) {
                                showMessage(GameUtils.text(327), GameUtils.text(1227), false);
                                return;
                            }
                            byte petCount;
                            // Both a pet and at least one collected pet are required before the
                            // list panel opens.
                            if ((petCount = Unit2.countPoolB()) == 0) {
                                showMessage(GameUtils.text(327), GameUtils.text(1226), true);
                                return;
                            }
                            Unit pet = (Unit) DataLoader.localPlayer.twin;
                            Screen panel;
                            (panel = new SkillPanel((byte) 39, pet, Unit2.pool2, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) -1, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                        } else if (label.equals(GameUtils.text(952))) {
                            clearScreens();
                            // The paged list index is reset to 0 before each request. Pages hold
                            // 10 entries, and the first argument picks list 1 or 2.
                            retries = 0;
                            String request;
                            DataLoader.sendRequest(request = DataLoader.buildRecordPageUrl((byte) 2, retries, 10));
                            int responseCode = 107;
                            startWaiting(false);
                        } else if (label.equals(GameUtils.text(951))) {
                            clearScreens();
                            retries = 0;
                            String request;
                            DataLoader.sendRequest(request = DataLoader.buildRecordPageUrl((byte) 1, retries, 10));
                            int responseCode = 107;
                            startWaiting(false);
                        } else if (label.equals(GameUtils.text(16))) {
                            confirmExit(true);
                        } else if (label.equals(GameUtils.text(134))) {
                            RecentListScreen optionPanel;
                            (optionPanel = RecentListScreen.getInstance()).setListener(this);
                            pushScreen(optionPanel);
                            canMove = false;
                        } else if (label.equals(GameUtils.text(115))) {
                            clearScreens();
                            showRefreshMenu(1);
                        } else if (label.equals(GameUtils.text(132))) {
                            clearScreens();
                            canRefresh = false;
                        } else if (label.equals(GameUtils.text(133))) {
                            clearScreens();
                            Object target = null;
                            String request;
                            DataLoader.sendRequest(request = DataLoader.buildStateUrl(DataLoader.getDefaultFlags(), null, true));
                            Log.log(label);
                        } else if (GameUtils.text(959).equals(label)) {
                            // The activation choice comes before the feature switch, so an account
                            // that is not activated never reaches openFeature.
                            if (!GameUtils.hasAlertBit()) {
                                String[] items = {GameUtils.text(1330), GameUtils.text(55)};
                                createDialog((short) 138, GameUtils.text(1331), items, true);
                                return;
                            }
                            if (GameUtils.isOperational()) {
                                showHelp();
                                return;
                            }
                            // featureFlag takes the current option value just before the feature
                            // screen opens.
                            leftSoftToggled = GameUtils.hasStatusBit();
                            showToggleMenu(1);
                        } else if (label.equals(GameUtils.text(17))) {
                            // The connection is dropped before the next state is set. exitMode 1
                            // goes with state 99, while label 28 leaves exitMode as it is and goes
                            // to state 1.
                            stopConnection();
                            pendingState2 = 1;
                            chatIndex = 99;
                        } else if (label.equals(GameUtils.text(28))) {
                            stopConnection();
                            chatIndex = 1;
                        } else if (!label.equals(GameUtils.text(687)) && !label.equals(GameUtils.text(688)) && !label.equals(GameUtils.text(689))
                                && !label.equals(GameUtils.text(690)) && !label.equals(GameUtils.text(878)) && !label.equals(GameUtils.text(879))
                                && !label.equals(GameUtils.text(880)) && !label.equals(GameUtils.text(881)) && !label.equals(GameUtils.text(882))) {
                            if (label.equals(GameUtils.text(22))) {
                                showRecordMenu(0);
                            } else if (label.equals("\u6ce8\u518c\u5e10\u53f7")) {
                                clearScreens();
                                // A name starting with text 1153 marks an account that is not
                                // registered yet, so the registration flow runs. Any other name
                                // gets its account and password put into accountInfo instead.
                                if (DataLoader.localPlayer.name.startsWith(GameUtils.text(1153))) {
                                    onRegisterClick();
                                } else {
                                    // 16711680 is 0xFF0000; ColoredText.color wraps the account
                                    // and the password in that value.
                                    accountInfo = new StringBuffer().append("\u60a8\u7684\u5e10\u53f7\u662f\uff1a")
                                            .append(ColoredText.wrapColor(DataLoader.userName, 16711680)).append("\n")
                                            .append("\u60a8\u7684\u5bc6\u7801\u662f\uff1a")
                                            .append(ColoredText.wrapColor(DataLoader.password, 16711680)).toString();
                                }
                            } else if (label.equals(GameUtils.text(761))) {
                                clearScreens();
                                String request;
                                DataLoader.sendRequest(request = DataLoader.buildUidQuery());
                                int responseCode = 58;
                                startWaiting(false);
                            } else if (label.equals(GameUtils.text(778))) {
                                clearScreens();
                                // The info text has three lines: the two about lines, then the map
                                // name with the player's tile position, as in "name(12,7)".
                                String firstLine = new StringBuffer().append(DataLoader.version).append("\n").toString();
                                String firstLines = new StringBuffer().append(firstLine).append(GameUtils.currentServer).append("\n").toString();
                                String info = new StringBuffer().append(firstLines).append(DataLoader.currentMap.title).append("(").append(DataLoader.localPlayer.gridX)
                                        .append(",").append(DataLoader.localPlayer.gridY).append(")").toString();
                                showMessage(GameUtils.text(778), info, false);
                            } else if (label.equals(GameUtils.text(865))) {
                                // Both ranking labels reset the page and both rank filters before
                                // asking for the first page of 10. They differ only in the first
                                // argument.
                                itemPage = 0;
                                GameUtils.rankFilter = 0;
                                GameUtils.rankSubFilter = 0;
                                String request;
                                DataLoader.sendRequest(request = DataLoader.buildPageRequest((byte) 1, itemPage, 10, GameUtils.rankFilter, (byte) 0));
                                int responseCode = 23;
                                startWaiting(false);
                            } else if (label.equals(GameUtils.text(866))) {
                                itemPage = 0;
                                GameUtils.rankFilter = 0;
                                GameUtils.rankSubFilter = 0;
                                String request;
                                DataLoader.sendRequest(request = DataLoader.buildPageRequest((byte) 0, itemPage, 10, GameUtils.rankFilter, (byte) 0));
                                int responseCode = 23;
                                startWaiting(false);
                            }
                        } else {
                            inputText = label;
                            Screen panel;
                            (panel = new MailComposePanel(DataLoader.localPlayer.id, DataLoader.localPlayer.name, GameRenderer.screenWidth, GameRenderer.screenHeight, GameUtils.text(751))).setOffset((byte) -1, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                        }
                    }
                } else {
                    // This branch handles rank labels 397 to 402. The menu's selected index picks
                    // the rank name, so it must stay within Strings.rankNames, and it is also
                    // stored in rankIndex.
                    if (GameUtils.isOperational()) {
                        showHelp();
                        return;
                    }
                    GameCanvas canvas = this;
                    popScreen(false);
                    showForm((byte) 8, new StringBuffer().append(GameUtils.text(173)).append(label).toString(), "");
                    // pendingLabel is set after openInput returns, so code that runs inside
                    // openInput still sees the old value.
                    pendingLabel = new StringBuffer().append(GameUtils.text(363)).append(" ").append(GameUtils.rankLabels[index]).append(" ").toString();
                    pageIndex = index;
                }
            }
            // The guild, home, team, search, market and mail checks from here on run after the
            // chain above for every mode 0 label. Their labels must not also match an entry in
            // that chain.
            if (label.equals(GameUtils.text(78))) {
                if (DataLoader.localPlayer.inGuild()) {
                    // 65280 is 0x00FF00, the value ColoredText.color gets for the guild name in
                    // this message.
                    showMessage(GameUtils.text(328),
                            new StringBuffer().append(GameUtils.text(1050)).append(GameUtils.text(1053)).append(ColoredText.wrapColor(DataLoader.localPlayer.guildName, 65280))
                            .toString(), false);
                    return;
                }
                showForm((byte) 1, GameUtils.text(77), "");
                return;
            }
            if (label.equals(GameUtils.text(749))) {
                if (!DataLoader.localPlayer.inGuild()) {
                    showMessage(GameUtils.text(26), GameUtils.text(1111), true);
                    return;
                }
                createDialog((short) 100, StringTables.replacePlaceholder(GameUtils.text(1165), GameUtils.costText(GameUtils.purchaseRequirement)), new String[]{GameUtils.text(694), GameUtils.text(696)}, true);
                return;
            }
            if (label.equals(GameUtils.text(79))) {
                if (!DataLoader.localPlayer.inGuild()) {
                    showMessage(GameUtils.text(328), GameUtils.text(1054), false);
                    return;
                }
                pendingLabel = label;
                String template;
                // Labels 79, 80 and 935 all open choice 108 and keep the label in pendingLabel.
                // The answer handler can then tell which of them was confirmed.
                createDialog((short) 108, StringTables.replaceEach(template = GameUtils.text(1178), new String[]{label, ColoredText.wrapColor(DataLoader.localPlayer.guildName, 255)}), GameUtils.pairLabelsC, false);
                return;
            }
            if (label.equals(GameUtils.text(80))) {
                if (!DataLoader.localPlayer.inGuild()) {
                    showMessage(GameUtils.text(328), GameUtils.text(1054), false);
                    return;
                }
                pendingLabel = label;
                String template;
                createDialog((short) 108, StringTables.replaceEach(template = GameUtils.text(1178), new String[]{label, ColoredText.wrapColor(DataLoader.localPlayer.guildName, 255)}), GameUtils.pairLabelsC, false);
                return;
            }
            if (label.equals(GameUtils.text(62))) {
                if (!DataLoader.localPlayer.inGuild()) {
                    showMessage(GameUtils.text(328), GameUtils.text(1054), false);
                    return;
                }
                clearScreens();
                String request;
                DataLoader.sendRequest(request = DataLoader.buildTypeUrl(1, DataLoader.localPlayer.hitBonus));
                int responseCode = 83;
                startWaiting(false);
                return;
            }
            if (label.equals(GameUtils.text(53))) {
                String request;
                DataLoader.sendRequest(request = DataLoader.buildTypeUrl(2, DataLoader.localPlayer.hitBonus));
                int responseCode = 83;
                startWaiting(false);
                return;
            }
            // Member listing starts at page 1 with filter and mode 0. The applications branch
            // below uses 1 and 1. Both keep the values in Strings so later pages can reuse them.
            if (label.equals(GameUtils.text(89))) {
                clearScreens();
                cacheSize = 1;
                GameUtils.memberFilter = 0;
                GameUtils.memberMode = 0;
                String request;
                DataLoader.sendRequest(request = DataLoader.buildRankUrl(DataLoader.localPlayer.hitBonus, cacheSize, 0, 0));
                int responseCode = 85;
                startWaiting(false);
                return;
            }
            if (label.equals("\u7533\u8bf7\u7ba1\u7406")) {
                clearScreens();
                cacheSize = 1;
                GameUtils.memberFilter = 1;
                GameUtils.memberMode = 1;
                String request;
                DataLoader.sendRequest(request = DataLoader.buildRankUrl(DataLoader.localPlayer.hitBonus, cacheSize, GameUtils.memberFilter, GameUtils.memberMode));
                int responseCode = 85;
                startWaiting(false);
                return;
            }
            if (label.equals("\u8fdb\u5165\u5bb6\u56ed")) {
                clearScreens();
                // A negative homeId means the player has no home, so nothing is queued.
                if (homeId < 0) {
                    showMessage(GameUtils.text(328), "\u4f60\u8fd8\u6ca1\u6709\u5bb6\u56ed\uff01", false);
                    return;
                }
                GameCanvas canvas = this;
                // A player in a team is refused. Otherwise a type 10 action with value 121 is
                // queued and state 11 is entered.
                if (!DataLoader.localPlayer.isChild()) {
                    Command2 action = Command2.newJumpOp((byte) 10, (byte) 10, DataLoader.localPlayer.id, 121);
                    Command2.queue.addElement(action);
                    canvas.chatIndex = 11;
                    return;
                }
                canvas.showMessage(GameUtils.text(7), "\u7ec4\u961f\u4e0d\u80fd\u8fdb\u5165\u5bb6\u56ed\u548c\u6e29\u6cc9\u5730\u56fe", false);
            } else {
                if (label.equals(GameUtils.text(931))) {
                    String request;
                    DataLoader.sendRequest(request = DataLoader.buildHomeUrl((byte) 1, DataLoader.localPlayer.id, -1));
                    int responseCode = 105;
                    startWaiting(false);
                    return;
                }
                if (label.equals(GameUtils.text(932))) {
                    String request;
                    DataLoader.sendRequest(request = DataLoader.buildHomeUrl((byte) 2, DataLoader.localPlayer.id, -1));
                    int responseCode = 105;
                    startWaiting(false);
                    return;
                }
                if (label.equals(GameUtils.text(933))) {
                    clearScreens();
                    addBuyActionChecked(DataLoader.localPlayer.id);
                    return;
                }
                if (label.equals(GameUtils.text(934))) {
                    // This action is refused while in the home, and the option menu is shown only
                    // outside it.
                    if (GameState.hasStatus()) {
                        showMessage(GameUtils.text(327), "\u5bb6\u56ed\u91cc\u7981\u6b62\u8be5\u9879\u64cd\u4f5c", true);
                        return;
                    }
                    ListWidget subMenu;
                    (subMenu = createDialog((short) 150, TaskInfo.typeLabels(), TaskInfo.typeNames(), true, null, true)).applyAltColors();
                    return;
                }
                if (label.equals(GameUtils.text(935))) {
                    if (GameUtils.isOperational()) {
                        showHelp();
                        return;
                    }
                    pendingLabel = label;
                    String template;
                    String message = StringTables.replaceEach(template = GameUtils.text(1178), new String[]{"", label});
                    createDialog((short) 108, new StringBuffer().append(message).append(GameUtils.text(1312)).toString(), GameUtils.reversePairLabels, false);
                    return;
                }
                if (label.equals(GameUtils.text(37))) {
                    GameCanvas canvas = this;
                    popScreen(false);
                    // Map flag bit 4, or being in the home, blocks team actions 33 and 34.
                    // Otherwise the pending action is set before targetPlayer runs, so the chosen
                    // target is linked to it.
                    if ((TileMap.flagsOf(DataLoader.currentMap.kind) & 4) != 4 && !GameState.hasStatus()) {
                        selectedIndex = 33;
                        findNearest(DataLoader.localPlayer, 5);
                        return;
                    }
                    clearScreens();
                    showMessage(GameUtils.text(327), "\u8be5\u5730\u56fe\u4e0d\u5141\u8bb8\u7ec4\u961f", false);
                    return;
                }
                if (label.equals(GameUtils.text(38))) {
                    GameCanvas canvas = this;
                    popScreen(false);
                    if ((TileMap.flagsOf(DataLoader.currentMap.kind) & 4) != 4 && !GameState.hasStatus()) {
                        selectedIndex = 34;
                        findNearest(DataLoader.localPlayer, 5);
                        return;
                    }
                    clearScreens();
                    showMessage(GameUtils.text(327), "\u8be5\u5730\u56fe\u4e0d\u5141\u8bb8\u7ec4\u961f", false);
                    return;
                }
                if (label.equals(GameUtils.text(39))) {
                    clearScreens();
                    // Both the player and the team partner must be present before the pair action
                    // is built. lastActionTime is set to 0 after queueing.
                    if (DataLoader.localPlayer != null && DataLoader.localPlayer.parent != null) {
                        Command2 action = Command2.newPassiveOp((byte) 0, (byte) 0, DataLoader.localPlayer.id, DataLoader.localPlayer.parent.id);
                        Command2.queue.addElement(action);
                        lastTick = 0L;
                        return;
                    }
                    return;
                }
                if (label.equals(GameUtils.text(40))) {
                    GameCanvas canvas = this;
                    popScreen(false);
                    selectedIndex = 35;
                    findNearest(DataLoader.localPlayer, 5);
                    return;
                }
                if (label.equals(GameUtils.text(48))) {
                    GameCanvas canvas = this;
                    popScreen(false);
                    // Map flag bit 8 blocks PK first; then players below level 10 are refused.
                    // Only after both checks pass is pendingAction 50 set.
                    if ((TileMap.flagsOf(DataLoader.currentMap.kind) & 8) == 8) {
                        clearScreens();
                        showMessage(GameUtils.text(327), "\u8be5\u5730\u56fe\u4e0d\u5141\u8bb8PK", false);
                        return;
                    }
                    if (DataLoader.localPlayer.level < 10) {
                        clearScreens();
                        showMessage(GameUtils.text(327), new StringBuffer().append(10).append(GameUtils.text(1212)).toString(), false);
                        return;
                    }
                    selectedIndex = 50;
                    findNearest(DataLoader.localPlayer, 5);
                    return;
                }
                if (label.equals(GameUtils.text(149))) {
                    // The filter array has one slot per search field. Slot 2 becomes 1 for gender
                    // 0 and 2 for any other gender, and slot 6 holds the profession. All slots are
                    // then packed into one int.
                    byte[] filters = new byte[GameUtils.searchFields.length];
                    if (DataLoader.localPlayer.gender == 0) {
                        filters[2] = 1;
                    } else {
                        filters[2] = 2;
                    }
                    filters[6] = DataLoader.localPlayer.profession;
                    int packed = GameUtils.packFilters(filters);
                    pageIndex2 = 0;
                    // This request is built before setWaiting and sent after it. The other
                    // requests in this method are sent first.
                    String request = DataLoader.buildItemListUrl((byte) 7, (byte) 0, (byte) pageIndex2, (byte) 20, packed);
                    int responseCode = 40;
                    startWaiting(false);
                    DataLoader.sendRequest(request);
                    return;
                }
                if (label.equals(GameUtils.text(150))) {
                    clearScreens();
                    GameCanvas canvas = this;
                    showSortOptions(1);
                    return;
                }
                if (label.equals(GameUtils.text(70))) {
                    showTextForm(GameUtils.text(70), GameUtils.text(538), "", 10, 0);
                    setDisplay((Displayable) form);
                    return;
                }
                if (label.equals(GameUtils.text(71))) {
                    clearScreens();
                    pageIndex2 = 0;
                    String request;
                    DataLoader.sendRequest(request = DataLoader.buildItemListUrl((byte) 1, (byte) 0, (byte) pageIndex2, (byte) 20, 0));
                    int responseCode = 40;
                    startWaiting(false);
                    return;
                }
                if (label.equals(GameUtils.text(72))) {
                    clearScreens();
                    pageIndex2 = 0;
                    String request;
                    DataLoader.sendRequest(request = DataLoader.buildItemListUrl((byte) 2, (byte) 0, (byte) pageIndex2, (byte) 20, 0));
                    int responseCode = 40;
                    startWaiting(false);
                    return;
                }
                if (label.equals(GameUtils.text(820))) {
                    clearScreens();
                    String request;
                    DataLoader.sendRequest(request = DataLoader.buildValueUrl(1, 0, null, 0, 30));
                    int responseCode = 93;
                    startWaiting(false);
                    return;
                }
                // Trading is checked before the sell panel opens. The first-use tip for slot 1
                // follows either way.
                if (label.equals(GameUtils.text(816))) {
                    clearScreens();
                    if (!DataLoader.canAct()) {
                        showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(816)).append(GameUtils.text(855)).toString(), true);
                    } else {
                        ShopItemScreen bagPanel = new ShopItemScreen((short) 14, DataLoader.localPlayer, DataLoader.emptyList, GameRenderer.screenWidth, GameRenderer.screenHeight);
                        Screen panel = bagPanel;
                        bagPanel.title = GameUtils.text(816);
                        panel.setOffset((byte) 0, (byte) 1);
                        panel.setListener(this);
                        pushScreen(panel);
                    }
                    // Each first-use tip is shown only once, tracked in Strings.tipShown. It is
                    // shown even when the bag panel was refused.
                    if (!GameUtils.hintShown[1]) {
                        GameUtils.hintShown[1] = true;
                        String tip = GameUtils.text(1240);
                        showMessage(GameUtils.text(327), tip, false);
                        return;
                    }
                } else if (label.equals(GameUtils.text(817))) {
                    showStatsDialog(0);
                    if (!GameUtils.hintShown[2]) {
                        GameUtils.hintShown[2] = true;
                        String tip = GameUtils.text(1243);
                        showMessage(GameUtils.text(327), tip, false);
                        return;
                    }
                } else {
                    if (label.equals(GameUtils.text(821))) {
                        // Order lists start at page 0 with 15 entries per page. The first argument
                        // is 1 for label 821 and 3 for label 822.
                        pendingCount = 0;
                        String request;
                        DataLoader.sendRequest(request = DataLoader.buildItemUrl(1, 0, pendingCount, 15));
                        int responseCode = 95;
                        startWaiting(false);
                        return;
                    }
                    // Same pattern as label 816, but with panel id 47 and tip slot 4.
                    if (label.equals(GameUtils.text(818))) {
                        clearScreens();
                        if (!DataLoader.canAct()) {
                            showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(818)).append(GameUtils.text(855)).toString(), true);
                        } else {
                            ShopItemScreen bagPanel = new ShopItemScreen((short) 47, DataLoader.localPlayer, DataLoader.emptyList, GameRenderer.screenWidth, GameRenderer.screenHeight);
                            Screen panel = bagPanel;
                            bagPanel.title = GameUtils.text(818);
                            panel.setOffset((byte) 0, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                        }
                        if (!GameUtils.hintShown[4]) {
                            GameUtils.hintShown[4] = true;
                            String tip = GameUtils.text(1241);
                            showMessage(GameUtils.text(327), tip, false);
                            return;
                        }
                    } else {
                        if (label.equals(GameUtils.text(819))) {
                            Screen panel;
                            (panel = new PetScreen((short) 49, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) 0, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                            if (!GameUtils.hintShown[5]) {
                                GameUtils.hintShown[5] = true;
                                String tip = GameUtils.text(1242);
                                showMessage(GameUtils.text(327), tip, false);
                            }
                            return;
                        }
                        if (label.equals(GameUtils.text(822))) {
                            clearScreens();
                            pendingCount = 0;
                            String request;
                            DataLoader.sendRequest(request = DataLoader.buildItemUrl(3, 0, pendingCount, 15));
                            int responseCode = 95;
                            startWaiting(false);
                            return;
                        }
                        // A name starting with text 1153 gets the choice dialog instead of any
                        // mail request.
                        if (label.equals("\u79c1\u4eba\u90ae\u4ef6") || label.equals(GameUtils.text(927))
                                || label.equals(GameUtils.text(926)) || label.equals(GameUtils.text(928))) {
                            clearScreens();
                            frameCounter2 = 0;
                            if (DataLoader.localPlayer != null && DataLoader.localPlayer.name.startsWith(GameUtils.text(1153))) {
                                String[] items = {GameUtils.text(694), GameUtils.text(696)};
                                createDialog((short) 106, GameUtils.text(1163), items, true, null);
                                // The same account check as the mail branch keeps names starting
                                // with text 1153 out of the account panel.
                                return;
                            }
                            // Folder 4 is the default, used for the private mail label and any
                            // other match. Label 927 maps to folder 1, 928 to folder 2 and 926 to
                            // folder 3.
                            GameCanvas.mode = 4;
                            if (label.equals(GameUtils.text(927))) {
                                GameCanvas.mode = 1;
                            } else if (label.equals(GameUtils.text(928))) {
                                GameCanvas.mode = 2;
                            } else if (label.equals(GameUtils.text(926))) {
                                GameCanvas.mode = 3;
                            }
                            String request = DataLoader.buildPageRequestUrl(0, GameCanvas.mode);
                            int responseCode = 20;
                            startWaiting(false);
                            DataLoader.sendRequest(request);
                            return;
                        }
                        if (label.equals(GameUtils.text(76))) {
                            clearScreens();
                            if (DataLoader.localPlayer != null && DataLoader.localPlayer.name.startsWith(GameUtils.text(1153))) {
                                String[] items = {GameUtils.text(694), GameUtils.text(696)};
                                createDialog((short) 106, GameUtils.text(1163), items, true, null);
                                return;
                            }
                            Screen panel;
                            (panel = new MailComposePanel(DataLoader.localPlayer.id, DataLoader.localPlayer.name, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) 5, (byte) 1);
                            panel.setListener(this);
                            pushScreen(panel);
                        }
                    }
                }
            }
        }
    }
}
