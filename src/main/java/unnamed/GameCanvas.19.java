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

    // Runs the entry chosen in a popup menu: modes 0 and 4 open the matching sub menu,
    // mode 5 hides the menu and mode 0 also carries out the entry's action.
    private void onMenuItem(PopupMenu menu, String label, int mode) {
        // A null label ends the call before any menu is read.
        if (label == null) {
            return;
        }
        int index = 0;
        // With no menu, index stays 0, so sub menus open at the first row.
        if (menu != null) {
            index = menu.selectedIndex();
        }
        // Modes 4 and 0 both open sub menus here, but mode 0 goes on to the action checks further
        // down unless a branch returns. A mode 0 label that only opens a menu in this block can
        // therefore also match an action below.
        if (mode == 4 || mode == 0) {
            if (label.equals("\u5bb6\u56ed")) {
                // The home menu returns here, so this label never reaches the mode 0 actions.
                openMenu(60, 5, Strings.maxWidth(Strings.homeItems) + 4, -1, Strings.homeItems);
                return;
            }
            if (label.equals(Strings.text(0))) {
                String[] items = Strings.itemsFor(Strings.mainEntries);
                openSubMenu(60, 5 + index * Strings.lineHeight, Strings.maxWidth(items) + 12, -1, items);
            } else if (label.equals(Strings.text(65))) {
                String[] items = Strings.menuItems(false);
                // Only menu 59 opens this sub menu. Its width comes from item 127 of the true
                // table.
                if (menu.id == 59) {
                    openSubMenu(60, 5 + index * Strings.lineHeight, Strings.font.stringWidth(Strings.menuItem(true, 127)) + 12, -1, items);
                    return;
                }
            } else if (label.equals(Strings.text(2))) {
                String[] roleItems = Strings.roleItems;
                String[] hints = null;
                // Mode 3 takes precedence over the level check. Low level hints are attached only
                // when the level is 5 or less and the mode is not 3.
                if (GameState.player.mode == 3) {
                    roleItems = Strings.roleItemsAlt;
                } else if (GameState.player.level <= 5) {
                    roleItems = Strings.roleItemsLow;
                    hints = Strings.roleHintsLow;
                }
                PopupMenu subMenu;
                (subMenu = openSubMenu(60, 5, Strings.maxWidth(roleItems) + 12, -1, roleItems)).hints = hints;
            } else if (label.equals(Strings.text(782))) {
                String[] bagItems = Strings.bagItems;
                if (GameState.player.mode == 3) {
                    bagItems = Strings.bagItemsAlt;
                }
                openSubMenu(60, 5 + index * Strings.lineHeight, Strings.maxWidth(bagItems) + 12, -1, bagItems);
            } else if (label.equals(Strings.text(4))) {
                String[] socialItems = Strings.socialItems;
                String[] hints = null;
                if (GameState.player.mode == 3) {
                    socialItems = Strings.socialItemsAlt;
                } else if (GameState.player.level <= 5) {
                    socialItems = Strings.socialItemsLow;
                    hints = Strings.socialHintsLow;
                }
                PopupMenu subMenu;
                (subMenu = openSubMenu(60, 5, Strings.maxWidth(socialItems) + 12, -1, socialItems)).hints = hints;
            } else if (label.equals(Strings.text(5))) {
                openSubMenu(60, 5, Strings.maxWidth(Strings.functionItems) + 12, -1, Strings.functionItems);
            } else if (label.equals(Strings.text(26))) {
                String[] extraItems = Strings.extraItems;
                if (GameState.player.level <= 5) {
                    extraItems = Strings.extraItemsLow;
                }
                openSubMenu(60, 5, Strings.maxWidth(extraItems) + 15, -1, extraItems);
            } else if (label.equals("\u4f63\u5175")) {
                String request;
                GameState.send(request = GameState.mercenaryRequest());
                int responseCode = 45;
                setWaiting(false);
            }
            // This is a separate if, not part of the chain above, so labels handled in that chain
            // are tested again here. Only the branches that return end the call.
            if (label.equals(Strings.text(77))) {
                if (Strings.isRestricted()) {
                    showRestricted();
                    return;
                }
                openMenu(60 + Strings.maxWidth(Strings.functionItems) + 4, 5 + index * Strings.lineHeight, Strings.maxWidth(Strings.guildEntryItems) + 4, -1, Strings.guildEntryItems);
                return;
            }
            if (label.equals(Strings.text(173))) {
                openMenu(60 + Strings.maxWidth(Strings.functionItems) + 4, 5 + index * Strings.lineHeight, Strings.maxWidth(Strings.rankItems) + 20, -1, Strings.rankItems);
                return;
            }
            if (label.equals(Strings.text(88))) {
                if (Strings.isRestricted()) {
                    showRestricted();
                    return;
                }
                if (!GameState.player.inGuild()) {
                    showMessage(Strings.text(328), Strings.text(1054), true);
                    return;
                }
                openMenu(60 + Strings.maxWidth(Strings.functionItems) + 4, 5 + index * Strings.lineHeight, Strings.maxWidth(Strings.guildItems) + 4, -1, Strings.guildItems);
                return;
            }
            if (label.equals(Strings.text(900))) {
                String request;
                GameState.send(request = GameState.boardRequest());
                int responseCode = 25;
                setWaiting(false);
            } else if (label.equals(Strings.text(892))) {
                String request;
                GameState.send(request = GameState.noticeRequest());
                int responseCode = 26;
                setWaiting(false);
            } else if (label.equals(Strings.text(148))) {
                openMenu(115, 5 + index * Strings.lineHeight, Strings.maxWidth(Strings.optionItems) + 4, -1, Strings.optionItems);
            } else {
                // Labels 985 and 984 switch the option on and off. They return at once, so they
                // never reach the mode 0 actions.
                if (label.equals(Strings.text(985))) {
                    closeMenus();
                    setOptionEnabled(true);
                    return;
                }
                if (label.equals(Strings.text(984))) {
                    closeMenus();
                    setOptionEnabled(false);
                    return;
                }
                if (label.equals(Strings.text(6))) {
                    openMenu(115, 5 + index * Strings.lineHeight, Strings.maxWidth(Strings.settingItems) + 4, -1, Strings.settingItems);
                } else if (label.equals(Strings.text(36))) {
                    // The team menu is built from the player's state, so it can hold anything from
                    // none to all five entries. Entries are added in a fixed order: 37, 38, 39,
                    // 40, 48.
                    Object target = null;
                    Vector vector = new Vector<>();
                    Player player;
                    if (!(player = GameState.player).inTeam()) {
                        vector.addElement(Strings.text(37));
                    }
                    if (player.hasRights()) {
                        vector.addElement(Strings.text(38));
                    }
                    // Entries 37 and 39 depend on inTeam() in opposite ways, so a player is
                    // offered exactly one of them.
                    if (player.inTeam()) {
                        vector.addElement(Strings.text(39));
                    }
                    if (player.hasMembers()) {
                        vector.addElement(Strings.text(40));
                    }
                    int pkBlocked;
                    // pkBlocked is 0 only when both GameState.isPkDisabled() and
                    // GameState.pkDisabled are false. Entry 48 is offered only then, and only to a
                    // player not in a team.
                    if (!player.inTeam() && (pkBlocked = !GameState.isPkDisabled() && !GameState.pkDisabled ? 0 : 1) == 0) {
                        vector.addElement(Strings.text(48));
                    }
                    String[] items = new String[vector.size()];
                    vector.copyInto(items);
                    String[] teamItems = items;
                    openMenu(115, 5 + index * Strings.lineHeight, Strings.maxWidth(teamItems) + 4, -1, teamItems);
                } else if (label.equals(Strings.text(74))) {
                    String request;
                    GameState.send(request = GameState.mailRequest(0, (byte) 100, -1));
                    int responseCode = 20;
                    setWaiting(false);
                } else if (label.equals(Strings.text(815))) {
                    openMenu(115, 5, Strings.maxWidth(Strings.marketItems) + 4, -1, Strings.marketItems);
                } else if (label.equals(Strings.text(751))) {
                    openMenu(115, 5, Strings.maxWidth(Strings.serviceItems) + 8, -1, Strings.serviceItems);
                } else if (label.equals(Strings.text(167))) {
                    closeMenus();
                    showOverview();
                } else if (label.equals(Strings.text(780))) {
                    closeMenus();
                    String[] names = GameState.cachedNames;
                    int[] values = GameState.cachedValues;
                    if (names != null && values != null) {
                        showNamedList(names, values);
                        return;
                    }
                    String request;
                    GameState.send(request = GameState.namedListRequest());
                    int responseCode = 56;
                    setWaiting(false);
                } else if (label.equals(Strings.text(864))) {
                    String[] items = Strings.listItems;
                    openSubMenu(115, 5 + index * Strings.lineHeight, Strings.maxWidth(items) + 12, -1, items);
                } else {
                    // The label is looked up with the false table first and then the true table.
                    // If neither holds it, entry stays -1 and nothing is opened here.
                    int entry;
                    if ((entry = Strings.indexOf(false, label)) == -1) {
                        entry = Strings.indexOf(true, label);
                    }
                    // Entry 0 opens the whole list instead of one category. Its width is taken
                    // from item 127 of the true table, not from the items shown.
                    if (entry == 0) {
                        String[] items = Strings.menuItems(true);
                        openMenu(115, 5 + Strings.lineHeight, Strings.font.stringWidth(Strings.menuItem(true, 127)) + 4, -1, items);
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
            setMenuVisible(false);
        }
        if (mode == 0) {
            if (label.equals(Strings.text(29))) {
                Panel panel;
                (panel = new GridPanel(ScreenSize.width, ScreenSize.height)).setMode((byte) 0, (byte) 1);
                panel.setListener(this);
                pushPanel(panel);
            } else if (label.equals(Strings.text(1009))) {
                String request;
                GameState.send(request = GameState.profileRequest(GameState.player.id));
                GameState.profileId = GameState.player.id;
                int responseCode = 80;
                setWaiting(false);
            } else if (label.equals(Strings.text(1010))) {
                closeMenus();
                // Only mode 3 players get this action. Any other mode just closes the menus.
                if (GameState.player.mode != 3) {
                    return;
                }
                GameAction action;
                (action = GameAction.create((byte) 5, (byte) 0, (byte) 0, (short) 0, (short) 0, GameState.player.id)).prepare();
                closeMenus();
                GameAction.queue.addElement(action);
                String request;
                GameState.send(request = GameState.actionRequest(18, GameAction.encode(true), false));
                int responseCode = 13;
                setWaiting(false);
            } else {
                if (label.equals(Strings.text(112))) {
                    closeMenus();
                    chatIndex = 1035;
                    return;
                }
                if (label.equals(Strings.text(113))) {
                    closeMenus();
                    // slot stays -1 when there is no bag. The check below then stops before bag is
                    // used, so a null bag is never dereferenced.
                    short slot = -1;
                    Bag bag;
                    if ((bag = GameState.bag()) != null) {
                        slot = (short) bag.findSlot((byte) 92);
                    }
                    if (slot < 0) {
                        showMessage(Strings.text(327), Strings.text(1051), false);
                        return;
                    }
                    Item item;
                    if ((item = bag.itemAt(slot)) == null) {
                        return;
                    }
                    GameAction action = GameAction.create((byte) 5, (byte) 0, (byte) slot, GameState.player.id, item.templateId);
                    // The queue is cleared first, so this action is the only one pending when
                    // state 11 is entered.
                    GameAction.queue.removeAllElements();
                    GameAction.queue.addElement(action);
                    chatIndex = 11;
                    return;
                }
                if (label.equals(Strings.text(752))) {
                    openExchange(0, 0);
                } else if (label.equals(Strings.text(753))) {
                    openExchange(1, 0);
                } else if (label.equals(Strings.text(143))) {
                    if (Strings.isRestricted()) {
                        showRestricted();
                        return;
                    }
                    GameCanvas canvas = this;
                    setMenuVisible(false);
                    int balance;
                    // A balance of zero or less shows a message instead of the input. Otherwise
                    // the input opens pre-filled with the full current balance.
                    if ((balance = GameState.player.primaryCurrency) <= 0) {
                        showMessage(Strings.text(327), new StringBuffer().append(Strings.text(1052)).append(Strings.text(397)).toString(), false);
                        return;
                    }
                    openInput((byte) 5, Strings.text(143), String.valueOf(GameState.player.primaryCurrency));
                } else if (label.equals(Strings.text(144))) {
                    if (Strings.isRestricted()) {
                        showRestricted();
                        return;
                    }
                    GameCanvas canvas = this;
                    setMenuVisible(false);
                    int balance;
                    if ((balance = GameState.player.primaryCurrency) <= 0) {
                        showMessage(Strings.text(327), new StringBuffer().append(Strings.text(1052)).append(Strings.text(397)).toString(), false);
                        return;
                    }
                    openInput((byte) 6, Strings.text(144), String.valueOf(GameState.player.primaryCurrency));
                } else if (label.equals(Strings.text(145))) {
                    if (Strings.isRestricted()) {
                        showRestricted();
                        return;
                    }
                    GameCanvas canvas = this;
                    setMenuVisible(false);
                    int balance;
                    // Same rule as above, but for the secondary currency. The message appends text
                    // 398 instead of 397.
                    if ((balance = GameState.player.secondaryCurrency) <= 0) {
                        showMessage(Strings.text(327), new StringBuffer().append(Strings.text(1052)).append(Strings.text(398)).toString(), false);
                        return;
                    }
                    openInput((byte) 7, Strings.text(145), String.valueOf(GameState.player.secondaryCurrency));
                } else if (!label.equals(Strings.text(397)) && !label.equals(Strings.text(398)) && !label.equals(Strings.text(399))
                        && !label.equals(Strings.text(400)) && !label.equals(Strings.text(401)) && !label.equals(Strings.text(402))) {
                    if (label.equals(Strings.text(82))) {
                        closeMenus();
                        // The query list starts at page 1, while the search, order, ranking and
                        // paged lists start at page 0.
                        lastFlag = 1;
                        String request;
                        GameState.send(request = GameState.queryRequest(1, 1, 0, null));
                        int responseCode = 84;
                        setWaiting(false);
                    } else {
                        if (label.equals(Strings.text(81))) {
                            if (!GameState.player.inGuild()) {
                                showMessage(Strings.text(328), Strings.text(1054), false);
                                return;
                            }
                            closeMenus();
                            openGuild(GameState.player.guildId);
                            return;
                        }
                        if (label.equals(Strings.text(814))) {
                            closeMenus();
                            String request;
                            GameState.send(request = GameState.recordRequest(-1));
                            int responseCode = 90;
                            setWaiting(false);
                        } else if (label.equals(Strings.text(823))) {
                            String request;
                            GameState.send(request = GameState.historyRequest(-1, (byte) 0));
                            int responseCode = 91;
                            setWaiting(false);
                        } else if (label.equals(Strings.text(68))) {
                            Panel panel;
                            (panel = new StatusPanel((short) 2, GameState.player, ScreenSize.width, ScreenSize.height)).setMode((byte) 2, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                            MessageDialog dialog;
                            // The dialog is pinned only when the player holds an item of type 79
                            // and showMessage returned a MessageDialog.
                            if (GameState.player.itemCount((byte) 79) > 0 && (dialog = (MessageDialog) showMessage(Strings.text(327), Strings.text(1364), true)) != null) {
                                dialog.pinned = true;
                            }
                        } else if (label.equals(Strings.text(3))) {
                            Panel panel;
                            (panel = new EquipPanel((short) 4, GameState.player, ScreenSize.width, ScreenSize.height)).setMode((byte) 3, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                        } else if (label.equals(Strings.text(33))) {
                            Panel panel;
                            (panel = new TabPanel((short) 3, GameState.player, ScreenSize.width, ScreenSize.height)).setMode((byte) -1, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                        } else if (label.equals(Strings.text(12))) {
                            closeMenus();
                            byte count;
                            if ((count = Player.collectionCount()) == 0) {
                                showMessage(Strings.text(327), Strings.text(1055), true);
                                return;
                            }
                            Panel panel;
                            (panel = new ListPanel((byte) 6, GameState.player, Player.collection, ScreenSize.width, ScreenSize.height)).setMode((byte) -1, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                        } else if (label.equals(Strings.text(45))) {
                            if (Strings.isRestricted()) {
                                showRestricted();
                                return;
                            }
                            if (!GameState.player.hasRights()) {
                                showMessage(Strings.text(328), Strings.text(1056), false);
                                return;
                            }
                            Bag bag;
                            (bag = GameState.bag()).load(GameState.bagData);
                            Panel panel;
                            (panel = new BagPanel((short) 12, GameState.player, GameState.bagData, ScreenSize.width, ScreenSize.height)).setMode((byte) 0, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                        } else if (label.equals(new StringBuffer().append(Strings.text(33)).append(Strings.text(782)).toString())) {
                            TabPanel tabPanel;
                            (tabPanel = new TabPanel((short) 3, GameState.player, ScreenSize.width, ScreenSize.height)).setMode((byte) -1, (byte) 1);
                            tabPanel.setListener(this);
                            pushPanel(tabPanel);
                            // The tab panel is reset after it has been pushed, then moved to entry
                            // 53, position 0.
                            tabPanel.reset();
                            tabPanel.select(53, 0);
                        } else if (label.equals(Strings.text(859))) {
                            closeMenus();
                            pendingLabel = Strings.text(859);
                            loadPage(0, (byte) 0);
                        } else if (label.equals(Strings.text(791))) {
                            closeMenus();
                            if (!GameState.player.hasPet()) {
                                showMessage(Strings.text(327), Strings.text(1227), false);
                                return;
                            }
                            Pet pet = (Pet) GameState.player.pet;
                            StatusPanel statusPanel = new StatusPanel((short) 38, pet, ScreenSize.width, ScreenSize.height);
                            Panel panel = statusPanel;
                            statusPanel.ownerName = GameState.player.name;
                            panel.setMode((byte) 2, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                        } else if (label.equals(Strings.text(792))) {
                            closeMenus();
                            if (!GameState.player.hasPet()) {
                                showMessage(Strings.text(327), Strings.text(1227), false);
                                return;
                            }
                            byte petCount;
                            // Both a pet and at least one collected pet are required before the
                            // list panel opens.
                            if ((petCount = Player.petCollectionCount()) == 0) {
                                showMessage(Strings.text(327), Strings.text(1226), true);
                                return;
                            }
                            Pet pet = (Pet) GameState.player.pet;
                            Panel panel;
                            (panel = new ListPanel((byte) 39, pet, Player.petCollection, ScreenSize.width, ScreenSize.height)).setMode((byte) -1, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                        } else if (label.equals(Strings.text(952))) {
                            closeMenus();
                            // The paged list index is reset to 0 before each request. Pages hold
                            // 10 entries, and the first argument picks list 1 or 2.
                            retries = 0;
                            String request;
                            GameState.send(request = GameState.pagedListRequest((byte) 2, retries, 10));
                            int responseCode = 107;
                            setWaiting(false);
                        } else if (label.equals(Strings.text(951))) {
                            closeMenus();
                            retries = 0;
                            String request;
                            GameState.send(request = GameState.pagedListRequest((byte) 1, retries, 10));
                            int responseCode = 107;
                            setWaiting(false);
                        } else if (label.equals(Strings.text(16))) {
                            confirmExit(true);
                        } else if (label.equals(Strings.text(134))) {
                            OptionPanel optionPanel;
                            (optionPanel = OptionPanel.getInstance()).setListener(this);
                            pushPanel(optionPanel);
                            canMove = false;
                        } else if (label.equals(Strings.text(115))) {
                            closeMenus();
                            openSettings(1);
                        } else if (label.equals(Strings.text(132))) {
                            closeMenus();
                            canRefresh = false;
                        } else if (label.equals(Strings.text(133))) {
                            closeMenus();
                            Object target = null;
                            String request;
                            GameState.send(request = GameState.sessionRequest(GameState.currentAccount(), null, true));
                            ActionLog.record(label);
                        } else if (Strings.text(959).equals(label)) {
                            // The activation choice comes before the feature switch, so an account
                            // that is not activated never reaches openFeature.
                            if (!Strings.isActivated()) {
                                String[] items = {Strings.text(1330), Strings.text(55)};
                                showChoice((short) 138, Strings.text(1331), items, true);
                                return;
                            }
                            if (!Strings.featureOpen) {
                                showRestricted();
                                return;
                            }
                            // featureFlag takes the current option value just before the feature
                            // screen opens.
                            leftSoftToggled = Strings.isOptionOn();
                            openFeature(1);
                        } else if (label.equals(Strings.text(17))) {
                            // The connection is dropped before the next state is set. exitMode 1
                            // goes with state 99, while label 28 leaves exitMode as it is and goes
                            // to state 1.
                            GameState.disconnect();
                            pendingState2 = 1;
                            chatIndex = 99;
                        } else if (label.equals(Strings.text(28))) {
                            GameState.disconnect();
                            chatIndex = 1;
                        } else if (!label.equals(Strings.text(687)) && !label.equals(Strings.text(688)) && !label.equals(Strings.text(689))
                                && !label.equals(Strings.text(690)) && !label.equals(Strings.text(878)) && !label.equals(Strings.text(879))
                                && !label.equals(Strings.text(880)) && !label.equals(Strings.text(881)) && !label.equals(Strings.text(882))) {
                            if (label.equals(Strings.text(22))) {
                                openStore(0);
                            } else if (label.equals("\u6ce8\u518c\u5e10\u53f7")) {
                                closeMenus();
                                // A name starting with text 1153 marks an account that is not
                                // registered yet, so the registration flow runs. Any other name
                                // gets its account and password put into accountInfo instead.
                                if (GameState.player.name.startsWith(Strings.text(1153))) {
                                    registerAccount();
                                } else {
                                    // 16711680 is 0xFF0000; ColoredText.color wraps the account
                                    // and the password in that value.
                                    accountInfo = new StringBuffer().append("\u60a8\u7684\u5e10\u53f7\u662f\uff1a")
                                            .append(ColoredText.color(GameState.account, 16711680)).append("\n")
                                            .append("\u60a8\u7684\u5bc6\u7801\u662f\uff1a")
                                            .append(ColoredText.color(GameState.password, 16711680)).toString();
                                }
                            } else if (label.equals(Strings.text(761))) {
                                closeMenus();
                                String request;
                                GameState.send(request = GameState.statusRequest());
                                int responseCode = 58;
                                setWaiting(false);
                            } else if (label.equals(Strings.text(778))) {
                                closeMenus();
                                // The info text has three lines: the two about lines, then the map
                                // name with the player's tile position, as in "name(12,7)".
                                String firstLine = new StringBuffer().append(Strings.aboutLine).append("\n").toString();
                                String firstLines = new StringBuffer().append(firstLine).append(Strings.aboutDetail).append("\n").toString();
                                String info = new StringBuffer().append(firstLines).append(GameState.map.name).append("(").append(GameState.player.tileX)
                                        .append(",").append(GameState.player.tileY).append(")").toString();
                                showMessage(Strings.text(778), info, false);
                            } else if (label.equals(Strings.text(865))) {
                                // Both ranking labels reset the page and both rank filters before
                                // asking for the first page of 10. They differ only in the first
                                // argument.
                                itemPage = 0;
                                Strings.rankFilter = 0;
                                Strings.rankSubFilter = 0;
                                String request;
                                GameState.send(request = GameState.rankingRequest((byte) 1, itemPage, 10, Strings.rankFilter, (byte) 0));
                                int responseCode = 23;
                                setWaiting(false);
                            } else if (label.equals(Strings.text(866))) {
                                itemPage = 0;
                                Strings.rankFilter = 0;
                                Strings.rankSubFilter = 0;
                                String request;
                                GameState.send(request = GameState.rankingRequest((byte) 0, itemPage, 10, Strings.rankFilter, (byte) 0));
                                int responseCode = 23;
                                setWaiting(false);
                            }
                        } else {
                            inputText = label;
                            Panel panel;
                            (panel = new PlayerInfoPanel(GameState.player.id, GameState.player.name, ScreenSize.width, ScreenSize.height, Strings.text(751))).setMode((byte) -1, (byte) 1);
                            panel.setListener(this);
                            showPanel(panel);
                        }
                    }
                } else {
                    // This branch handles rank labels 397 to 402. The menu's selected index picks
                    // the rank name, so it must stay within Strings.rankNames, and it is also
                    // stored in rankIndex.
                    if (Strings.isRestricted()) {
                        showRestricted();
                        return;
                    }
                    GameCanvas canvas = this;
                    setMenuVisible(false);
                    openInput((byte) 8, new StringBuffer().append(Strings.text(173)).append(label).toString(), "");
                    // pendingLabel is set after openInput returns, so code that runs inside
                    // openInput still sees the old value.
                    pendingLabel = new StringBuffer().append(Strings.text(363)).append(" ").append(Strings.rankNames[index]).append(" ").toString();
                    pageIndex = index;
                }
            }
            // The guild, home, team, search, market and mail checks from here on run after the
            // chain above for every mode 0 label. Their labels must not also match an entry in
            // that chain.
            if (label.equals(Strings.text(78))) {
                if (GameState.player.inGuild()) {
                    // 65280 is 0x00FF00, the value ColoredText.color gets for the guild name in
                    // this message.
                    showMessage(Strings.text(328),
                            new StringBuffer().append(Strings.text(1050)).append(Strings.text(1053)).append(ColoredText.color(GameState.player.guildName, 65280))
                            .toString(), false);
                    return;
                }
                openInput((byte) 1, Strings.text(77), "");
                return;
            }
            if (label.equals(Strings.text(749))) {
                if (!GameState.player.inGuild()) {
                    showMessage(Strings.text(26), Strings.text(1111), true);
                    return;
                }
                showChoice((short) 100, TextFormat.format(Strings.text(1165), Strings.describe(Strings.feeIndex)), new String[]{Strings.text(694), Strings.text(696)}, true);
                return;
            }
            if (label.equals(Strings.text(79))) {
                if (!GameState.player.inGuild()) {
                    showMessage(Strings.text(328), Strings.text(1054), false);
                    return;
                }
                pendingLabel = label;
                String template;
                // Labels 79, 80 and 935 all open choice 108 and keep the label in pendingLabel.
                // The answer handler can then tell which of them was confirmed.
                showChoice((short) 108, TextFormat.format(template = Strings.text(1178), new String[]{label, ColoredText.color(GameState.player.guildName, 255)}), Strings.confirmButtons, false);
                return;
            }
            if (label.equals(Strings.text(80))) {
                if (!GameState.player.inGuild()) {
                    showMessage(Strings.text(328), Strings.text(1054), false);
                    return;
                }
                pendingLabel = label;
                String template;
                showChoice((short) 108, TextFormat.format(template = Strings.text(1178), new String[]{label, ColoredText.color(GameState.player.guildName, 255)}), Strings.confirmButtons, false);
                return;
            }
            if (label.equals(Strings.text(62))) {
                if (!GameState.player.inGuild()) {
                    showMessage(Strings.text(328), Strings.text(1054), false);
                    return;
                }
                closeMenus();
                String request;
                GameState.send(request = GameState.guildRequest(1, GameState.player.guildId));
                int responseCode = 83;
                setWaiting(false);
                return;
            }
            if (label.equals(Strings.text(53))) {
                String request;
                GameState.send(request = GameState.guildRequest(2, GameState.player.guildId));
                int responseCode = 83;
                setWaiting(false);
                return;
            }
            // Member listing starts at page 1 with filter and mode 0. The applications branch
            // below uses 1 and 1. Both keep the values in Strings so later pages can reuse them.
            if (label.equals(Strings.text(89))) {
                closeMenus();
                cacheSize = 1;
                Strings.memberFilter = 0;
                Strings.memberMode = 0;
                String request;
                GameState.send(request = GameState.guildMembersRequest(GameState.player.guildId, cacheSize, 0, 0));
                int responseCode = 85;
                setWaiting(false);
                return;
            }
            if (label.equals("\u7533\u8bf7\u7ba1\u7406")) {
                closeMenus();
                cacheSize = 1;
                Strings.memberFilter = 1;
                Strings.memberMode = 1;
                String request;
                GameState.send(request = GameState.guildMembersRequest(GameState.player.guildId, cacheSize, Strings.memberFilter, Strings.memberMode));
                int responseCode = 85;
                setWaiting(false);
                return;
            }
            if (label.equals("\u8fdb\u5165\u5bb6\u56ed")) {
                closeMenus();
                // A negative homeId means the player has no home, so nothing is queued.
                if (GameState.homeId < 0) {
                    showMessage(Strings.text(328), "\u4f60\u8fd8\u6ca1\u6709\u5bb6\u56ed\uff01", false);
                    return;
                }
                GameCanvas canvas = this;
                // A player in a team is refused. Otherwise a type 10 action with value 121 is
                // queued and state 11 is entered.
                if (!GameState.player.inTeam()) {
                    GameAction action = GameAction.create((byte) 10, (byte) 10, GameState.player.id, 121);
                    GameAction.queue.addElement(action);
                    canvas.chatIndex = 11;
                    return;
                }
                canvas.showMessage(Strings.text(7), "\u7ec4\u961f\u4e0d\u80fd\u8fdb\u5165\u5bb6\u56ed\u548c\u6e29\u6cc9\u5730\u56fe", false);
            } else {
                if (label.equals(Strings.text(931))) {
                    String request;
                    GameState.send(request = GameState.homeRequest((byte) 1, GameState.player.id, -1));
                    int responseCode = 105;
                    setWaiting(false);
                    return;
                }
                if (label.equals(Strings.text(932))) {
                    String request;
                    GameState.send(request = GameState.homeRequest((byte) 2, GameState.player.id, -1));
                    int responseCode = 105;
                    setWaiting(false);
                    return;
                }
                if (label.equals(Strings.text(933))) {
                    closeMenus();
                    openHome(GameState.player.id);
                    return;
                }
                if (label.equals(Strings.text(934))) {
                    // This action is refused while in the home, and the option menu is shown only
                    // outside it.
                    if (GameState.inHome()) {
                        showMessage(Strings.text(327), "\u5bb6\u56ed\u91cc\u7981\u6b62\u8be5\u9879\u64cd\u4f5c", true);
                        return;
                    }
                    PopupMenu subMenu;
                    (subMenu = showOptionMenu((short) 150, HomeOptions.labels(), HomeOptions.flags, true, null, true)).show();
                    return;
                }
                if (label.equals(Strings.text(935))) {
                    if (Strings.isRestricted()) {
                        showRestricted();
                        return;
                    }
                    pendingLabel = label;
                    String template;
                    String message = TextFormat.format(template = Strings.text(1178), new String[]{"", label});
                    showChoice((short) 108, new StringBuffer().append(message).append(Strings.text(1312)).toString(), Strings.confirmButtonsAlt, false);
                    return;
                }
                if (label.equals(Strings.text(37))) {
                    GameCanvas canvas = this;
                    setMenuVisible(false);
                    // Map flag bit 4, or being in the home, blocks team actions 33 and 34.
                    // Otherwise the pending action is set before targetPlayer runs, so the chosen
                    // target is linked to it.
                    if ((GameState.map.flags & 4) != 4 && !GameState.inHome()) {
                        selectedIndex = 33;
                        targetPlayer(GameState.player, 5);
                        return;
                    }
                    closeMenus();
                    showMessage(Strings.text(327), "\u8be5\u5730\u56fe\u4e0d\u5141\u8bb8\u7ec4\u961f", false);
                    return;
                }
                if (label.equals(Strings.text(38))) {
                    GameCanvas canvas = this;
                    setMenuVisible(false);
                    if ((GameState.map.flags & 4) != 4 && !GameState.inHome()) {
                        selectedIndex = 34;
                        targetPlayer(GameState.player, 5);
                        return;
                    }
                    closeMenus();
                    showMessage(Strings.text(327), "\u8be5\u5730\u56fe\u4e0d\u5141\u8bb8\u7ec4\u961f", false);
                    return;
                }
                if (label.equals(Strings.text(39))) {
                    closeMenus();
                    // Both the player and the team partner must be present before the pair action
                    // is built. lastActionTime is set to 0 after queueing.
                    if (GameState.player != null && GameState.player.teamPartner != null) {
                        GameAction action = GameAction.pair((byte) 0, (byte) 0, GameState.player.id, GameState.player.teamPartner.id);
                        GameAction.queue.addElement(action);
                        lastTick = 0L;
                        return;
                    }
                    return;
                }
                if (label.equals(Strings.text(40))) {
                    GameCanvas canvas = this;
                    setMenuVisible(false);
                    selectedIndex = 35;
                    targetPlayer(GameState.player, 5);
                    return;
                }
                if (label.equals(Strings.text(48))) {
                    GameCanvas canvas = this;
                    setMenuVisible(false);
                    // Map flag bit 8 blocks PK first; then players below level 10 are refused.
                    // Only after both checks pass is pendingAction 50 set.
                    if ((GameState.map.flags & 8) == 8) {
                        closeMenus();
                        showMessage(Strings.text(327), "\u8be5\u5730\u56fe\u4e0d\u5141\u8bb8PK", false);
                        return;
                    }
                    if (GameState.player.level < 10) {
                        closeMenus();
                        showMessage(Strings.text(327), new StringBuffer().append(10).append(Strings.text(1212)).toString(), false);
                        return;
                    }
                    selectedIndex = 50;
                    targetPlayer(GameState.player, 5);
                    return;
                }
                if (label.equals(Strings.text(149))) {
                    // The filter array has one slot per search field. Slot 2 becomes 1 for gender
                    // 0 and 2 for any other gender, and slot 6 holds the profession. All slots are
                    // then packed into one int.
                    byte[] filters = new byte[Strings.searchFields.length];
                    if (GameState.player.gender == 0) {
                        filters[2] = 1;
                    } else {
                        filters[2] = 2;
                    }
                    filters[6] = GameState.player.profession;
                    int packed = Strings.packFilters(filters);
                    pageIndex2 = 0;
                    // This request is built before setWaiting and sent after it. The other
                    // requests in this method are sent first.
                    String request = GameState.searchRequest((byte) 7, (byte) 0, (byte) pageIndex2, (byte) 20, packed);
                    int responseCode = 40;
                    setWaiting(false);
                    GameState.send(request);
                    return;
                }
                if (label.equals(Strings.text(150))) {
                    closeMenus();
                    GameCanvas canvas = this;
                    openSearch(1);
                    return;
                }
                if (label.equals(Strings.text(70))) {
                    buildInputForm(Strings.text(70), Strings.text(538), "", 10, 0);
                    setScreen((Displayable) form);
                    return;
                }
                if (label.equals(Strings.text(71))) {
                    closeMenus();
                    pageIndex2 = 0;
                    String request;
                    GameState.send(request = GameState.searchRequest((byte) 1, (byte) 0, (byte) pageIndex2, (byte) 20, 0));
                    int responseCode = 40;
                    setWaiting(false);
                    return;
                }
                if (label.equals(Strings.text(72))) {
                    closeMenus();
                    pageIndex2 = 0;
                    String request;
                    GameState.send(request = GameState.searchRequest((byte) 2, (byte) 0, (byte) pageIndex2, (byte) 20, 0));
                    int responseCode = 40;
                    setWaiting(false);
                    return;
                }
                if (label.equals(Strings.text(820))) {
                    closeMenus();
                    String request;
                    GameState.send(request = GameState.marketRequest(1, 0, null, 0, 30));
                    int responseCode = 93;
                    setWaiting(false);
                    return;
                }
                // Trading is checked before the sell panel opens. The first-use tip for slot 1
                // follows either way.
                if (label.equals(Strings.text(816))) {
                    closeMenus();
                    if (!GameState.canTrade(GameState.player)) {
                        showMessage(Strings.text(327), new StringBuffer().append(Strings.text(816)).append(Strings.text(855)).toString(), true);
                    } else {
                        BagPanel bagPanel = new BagPanel((short) 14, GameState.player, GameState.bagData, ScreenSize.width, ScreenSize.height);
                        Panel panel = bagPanel;
                        bagPanel.title = Strings.text(816);
                        panel.setMode((byte) 0, (byte) 1);
                        panel.setListener(this);
                        pushPanel(panel);
                    }
                    // Each first-use tip is shown only once, tracked in Strings.tipShown. It is
                    // shown even when the bag panel was refused.
                    if (!Strings.tipShown[1]) {
                        Strings.tipShown[1] = true;
                        String tip = Strings.text(1240);
                        showMessage(Strings.text(327), tip, false);
                        return;
                    }
                } else if (label.equals(Strings.text(817))) {
                    openMarket(0);
                    if (!Strings.tipShown[2]) {
                        Strings.tipShown[2] = true;
                        String tip = Strings.text(1243);
                        showMessage(Strings.text(327), tip, false);
                        return;
                    }
                } else {
                    if (label.equals(Strings.text(821))) {
                        // Order lists start at page 0 with 15 entries per page. The first argument
                        // is 1 for label 821 and 3 for label 822.
                        pendingCount = 0;
                        String request;
                        GameState.send(request = GameState.orderRequest(1, 0, pendingCount, 15));
                        int responseCode = 95;
                        setWaiting(false);
                        return;
                    }
                    // Same pattern as label 816, but with panel id 47 and tip slot 4.
                    if (label.equals(Strings.text(818))) {
                        closeMenus();
                        if (!GameState.canTrade(GameState.player)) {
                            showMessage(Strings.text(327), new StringBuffer().append(Strings.text(818)).append(Strings.text(855)).toString(), true);
                        } else {
                            BagPanel bagPanel = new BagPanel((short) 47, GameState.player, GameState.bagData, ScreenSize.width, ScreenSize.height);
                            Panel panel = bagPanel;
                            bagPanel.title = Strings.text(818);
                            panel.setMode((byte) 0, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                        }
                        if (!Strings.tipShown[4]) {
                            Strings.tipShown[4] = true;
                            String tip = Strings.text(1241);
                            showMessage(Strings.text(327), tip, false);
                            return;
                        }
                    } else {
                        if (label.equals(Strings.text(819))) {
                            Panel panel;
                            (panel = new EquipPanel((short) 49, GameState.player, ScreenSize.width, ScreenSize.height)).setMode((byte) 0, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                            if (!Strings.tipShown[5]) {
                                Strings.tipShown[5] = true;
                                String tip = Strings.text(1242);
                                showMessage(Strings.text(327), tip, false);
                            }
                            return;
                        }
                        if (label.equals(Strings.text(822))) {
                            closeMenus();
                            pendingCount = 0;
                            String request;
                            GameState.send(request = GameState.orderRequest(3, 0, pendingCount, 15));
                            int responseCode = 95;
                            setWaiting(false);
                            return;
                        }
                        // A name starting with text 1153 gets the choice dialog instead of any
                        // mail request.
                        if (label.equals("\u79c1\u4eba\u90ae\u4ef6") || label.equals(Strings.text(927))
                                || label.equals(Strings.text(926)) || label.equals(Strings.text(928))) {
                            closeMenus();
                            frameCounter2 = 0;
                            if (GameState.player != null && GameState.player.name.startsWith(Strings.text(1153))) {
                                String[] items = {Strings.text(694), Strings.text(696)};
                                showChoiceDialog((short) 106, Strings.text(1163), items, true, null);
                                // The same account check as the mail branch keeps names starting
                                // with text 1153 out of the account panel.
                                return;
                            }
                            // Folder 4 is the default, used for the private mail label and any
                            // other match. Label 927 maps to folder 1, 928 to folder 2 and 926 to
                            // folder 3.
                            mode = 4;
                            if (label.equals(Strings.text(927))) {
                                mode = 1;
                            } else if (label.equals(Strings.text(928))) {
                                mode = 2;
                            } else if (label.equals(Strings.text(926))) {
                                mode = 3;
                            }
                            String request = GameState.mailRequest(0, mode, -1);
                            int responseCode = 20;
                            setWaiting(false);
                            GameState.send(request);
                            return;
                        }
                        if (label.equals(Strings.text(76))) {
                            closeMenus();
                            if (GameState.player != null && GameState.player.name.startsWith(Strings.text(1153))) {
                                String[] items = {Strings.text(694), Strings.text(696)};
                                showChoiceDialog((short) 106, Strings.text(1163), items, true, null);
                                return;
                            }
                            Panel panel;
                            (panel = new AccountPanel(GameState.player.id, GameState.player.name, ScreenSize.width, ScreenSize.height)).setMode((byte) 5, (byte) 1);
                            panel.setListener(this);
                            pushPanel(panel);
                        }
                    }
                }
            }
        }
    }
}
