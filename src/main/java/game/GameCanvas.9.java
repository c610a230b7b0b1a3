/*
 * Drives the in-game menu system on the canvas. It builds popup list windows and sizes and clamps
 * them to the screen, then routes each selected entry's text through handleMenuAction. That method
 * opens sub-menus, swaps or stacks UI layers, sends server requests through GameWorld and sets a
 * dialog mode, queues Control operations, or opens a numeric, text or e-mail input form. Static
 * fields carry state between a menu choice and its later handling: filterMode, cursorOffset,
 * listPage, pageMode, lastMessage and dialogText. The instance fields nextScreen, errorForm,
 * currentFormType and form record a requested screen change or the input form now on display.
 * Forms report their OK and back commands back to this canvas, which is their CommandListener.
 */
package game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import app.ui.HistoryScreen;
import app.ui.ItemBagLayer;
import app.ui.ItemDetailPanel;
import app.ui.ItemEquipLayer;
import app.ui.ListWindow;
import app.ui.MessageBanner;
import app.ui.MissionLayer;
import app.ui.ShopLayer;
import app.ui.SkillLayer;
import app.ui.StatsScreen;
import app.ui.WidgetListener;

public final class GameCanvas extends Canvas implements WidgetListener, Runnable, CommandListener {

    public static String serverUrl = "http://203.0.113.10:9090/m/h?";
    private static Command menuCommand = null;
    private static byte battleMode = -1;
    /**
     * Added to every input form by showInputForm, together with backCommand, so both must exist
     * before that method runs; MIDP's addCommand throws NullPointerException when given null.
     */
    private static Command okCommand;
    private static Command backCommand;
    private static int cachedWidth = 0;
    private static int cachedHeight = 0;
    /**
     * Set to 33, 34, 35 or 50 just before showTargetMenu is called from the society actions, so
     * later target handling can tell which society entry opened the target list.
     */
    private static int filterMode = 0;
    /**
     * For the settings entries that open numeric form type 8, this holds a label built from text
     * 467 and the chosen row's option label.
     */
    private static String lastMessage = "";
    private Form form = null;
    /**
     * Reset to 0L right after the return and follow operations are added to Control.queue from the
     * menu.
     */
    public static long lastActionTime = 0L;
    /**
     * Filled with text 996 after both placeholders are replaced by the colour-tagged login name
     * and password, for accounts whose name lacks the 1001 prefix.
     */
    public static String dialogText = null;
    /**
     * Reset to 0 when menu action 88 runs.
     */
    private static int listPage = 0;
    /**
     * Reset to 0 before each shop-list request, and sent cast to a byte as that request's offset
     * argument.
     */
    private static int cursorOffset = 0;
    private Form errorForm;
    /**
     * Static handle to the text field of the latest input form; for an unknown form type it still
     * points at the field built for the previous form.
     */
    private static TextField inputField2 = null;
    /**
     * Records which layout showInputForm built, so the answer to a form can be read according to
     * the field type it was given.
     */
    private byte currentFormType;
    /**
     * Holds a requested screen code (1035, 11, 99 or 1); this method only assigns it and never
     * switches screens itself.
     */
    private int nextScreen = 0;
    /**
     * Set to 1 before the page-1 request for action 99 is sent.
     */
    private static int pageMode = 0;

    /**
     * Builds a fresh single-field form for the given type. Each type fixes the label, maximum
     * length and constraint: 1 is ANY/40 with an extra text line, 2 is NUMERIC/3, 3 is NUMERIC/40,
     * 4 is ANY/40, 5–7 are NUMERIC/40 labelled with player info and a prompt, 8 is NUMERIC/10
     * labelled with the title, and 9 is EMAILADDR/30. For any other type the form is shown with
     * only its commands.
     */
    private void showInputForm(byte type, String title,
            String initialText) {
        // 清理所有UI组件，准备显示输入表单
        clearLayers();
        // A new Form is made on every call, so nothing from an earlier input screen is carried
        // over except the static inputField2 reference.
        errorForm = new Form("");
        currentFormType = type;
        switch (type) {
            case 1:
                errorForm.setTitle(title);
                inputField2 = new TextField(GameText.getString(488),
                        initialText,
                        40,
                        TextField.ANY);
                errorForm.append(inputField2);
                errorForm.append(GameText.getString(982));
                break;
            case 2:
                errorForm.setTitle(title);
                // With a maximum size of 3, initialText may hold at most three characters; MIDP's
                // TextField constructor throws IllegalArgumentException for longer text or for
                // text that breaks the constraint.
                inputField2 = new TextField("",
                        initialText,
                        3,
                        TextField.NUMERIC);
                errorForm.append(inputField2);
                break;
            case 3:
                errorForm.setTitle(title);
                inputField2 = new TextField("",
                        initialText,
                        40,
                        TextField.NUMERIC);
                errorForm.append(inputField2);
                break;
            case 4:
                errorForm.setTitle(title);
                inputField2 = new TextField("",
                        initialText,
                        40,
                        TextField.ANY);
                errorForm.append(inputField2);
                break;
            case 5:
                errorForm.setTitle(title);
                // Types 5, 6 and 7 share one shape and differ only in the prompt text appended to
                // the player info; their initial text is the current coordinate, which must be
                // numeric to pass the NUMERIC constraint.
                String prompt5 = GameWorld.buildPlayerInfoText() + GameText.getString(816);
                inputField2 = new TextField(prompt5,
                        initialText,
                        40,
                        TextField.NUMERIC);
                errorForm.append(inputField2);
                break;
            case 6:
                errorForm.setTitle(title);
                String prompt6 = GameWorld.buildPlayerInfoText() + GameText.getString(817);
                inputField2 = new TextField(prompt6,
                        initialText,
                        40,
                        TextField.NUMERIC);
                errorForm.append(inputField2);
                break;
            case 7:
                errorForm.setTitle(title);
                String prompt7 = GameWorld.buildPlayerInfoText() + GameText.getString(818);
                inputField2 = new TextField(prompt7,
                        initialText,
                        40,
                        TextField.NUMERIC);
                errorForm.append(inputField2);
                break;
            case 8:
                errorForm.setTitle(title);
                // The label repeats the title and then adds prompt 489; the field accepts up to
                // ten numeric characters and is prefilled with "0" by the settings branch.
                String prompt = title + GameText.getString(489);
                inputField2 = new TextField(prompt, initialText, 10,
                        TextField.NUMERIC);
                errorForm.append(inputField2);
                break;
            case 9:
                errorForm.setTitle(title);
                String prompt9 = GameText.getString(1014);
                // EMAILADDR asks the device for an e-mail style input mode; the answer is capped
                // at 30 characters.
                inputField2 = new TextField(prompt9, initialText, 30,
                        TextField.EMAILADDR);
                errorForm.append(inputField2);
                break;
            default:
                break;
        }
        // These run after the switch for every type, including unknown ones, so each form can
        // always be confirmed or left and reports to this canvas.
        errorForm.addCommand(okCommand);
        errorForm.addCommand(backCommand);
        errorForm.setCommandListener(this);
        setDisplay(errorForm);
    }

    /**
     * Turns a string array into a text-only ListWindow and fits it to the screen. The width first
     * gets 12 pixels of padding and is capped at the screen width. Then x is pulled left until the
     * right edge is at least 4 pixels inside the screen. Example: with screenWidth 176, x 115 and
     * width 80, the width becomes 92, 115+92=207 exceeds 172, so x becomes 176-92-4=80. A window
     * clamped to the full screen width ends up at x = -4.
     */
    private void showMenu(byte mode, int x, int y, int width,
            int height, String[] items) {
        width += 12;
        if (width > HudRenderer.screenWidth) {
            width = HudRenderer.screenWidth;
        }
        if (x + width > HudRenderer.screenWidth - 4) {
            x = HudRenderer.screenWidth - width - 4;
        }
        // An empty Image array gives a list with text rows only.
        ListWindow window = new ListWindow(x, y, width, height, items,
                new Image[0]);
        // The mode is kept on the window as kind; handleMenuAction later reads it, for example
        // kind 59 to allow the target sub-menu.
        window.kind = mode;
        window.setNavigation((byte) 0, (byte) 1);
        window.setListener(this);
        // 顶部菜单替换，其他弹出
        if (mode == 59) {
            replaceLayer(window);
            return;
        }
        pushLayer(window);
    }

    /**
     * Opens the mode-59 top menu at the fixed position (5,5) with height -1; the x, y and height
     * arguments are not used, and only width and items pass through.
     */
    private void showTopMenu(int x, int y, int width, int height,
            String[] items) {
        showMenu((byte) 59, 5, 5, width, -1, items);
    }

    /**
     * Opens a mode-60 side menu that always starts at x 60; the caller's x is not used, while y,
     * width and height are kept.
     */
    private void showSideMenu(int x, int y, int width, int height,
            String[] items) {
        showMenu((byte) 60, 60, y, width, height, items);
    }

    /**
     * Opens a mode-61 menu at exactly the caller's position and size, before showMenu adds padding
     * and clamps it.
     */
    private void showRightMenu(int x, int y, int width, int height,
            String[] items) {
        showMenu((byte) 61, x, y, width, height, items);
    }

    /**
     * Chooses what to do by comparing the entry text with GameText.getString entries, so a row
     * only reacts if its text equals one of those strings exactly. Modes 0 and 4 open the
     * cascading sub-menus. Mode 5 only pops the top layer. Only mode 0 runs the actual actions
     * below, and any other mode does nothing.
     */
    private void handleMenuAction(ListWindow menu, String action,
            int mode) {
        // A null entry text is logged and ignored before any layer changes.
        if (action == null) {
            GameText.log("Process world menu: actionText is null");
            return;
        }
        // Without a menu the index stays 0, so sub-menus are placed as if the first row had been
        // chosen.
        int index = 0;
        if (menu != null) {
            index = menu.getSelectedIndex();
        }
        if (mode == 4 || mode == 0) {
            if (action.equals(GameText.getString(0))) {
                String[] menuItems = GameText.splitLines(GameText.menuMain);
                // The side menu lines up with the chosen row and reaches 5 pixels above the screen
                // bottom. Example: with rowHeight 16, index 2 and screenHeight 208, y = 5+32 = 37
                // and height = 208-32-10 = 166, so the bottom edge is 37+166 = 203.
                showSideMenu(60, 5 + index * GameText.rowHeight,
                        GameText.measureWidth(menuItems) + 4,
                        HudRenderer.screenHeight - index * GameText.rowHeight - 10,
                        menuItems);
            } else if (action.equals(GameText.getString(76))) {
                // The target sub-menu opens only when the selection came from the top menu (kind
                // 59); from any other list this entry opens nothing.
                if (menu.kind == 59) {
                    showSideMenu(60, 5 + index * GameText.rowHeight,
                            GameText.measureWidth(GameText.menuTarget) + 4,
                            HudRenderer.screenHeight - index * GameText.rowHeight - 10,
                            GameText.menuTarget);
                    return;
                }
            } else if (action.equals(GameText.getString(2))) {
                // The social sub-menu uses a fixed width of 55 instead of measuring its items.
                showSideMenu(60, 5 + index * GameText.rowHeight, 55,
                        HudRenderer.screenHeight - index * GameText.rowHeight - 10,
                        GameText.menuSocial);
            } else if (action.equals(GameText.getString(4))) {
                // The guild and mail sub-menus ignore the selected row and always span from y 5
                // down to 5 pixels above the bottom.
                showSideMenu(60, 5, GameText.measureWidth(GameText.menuGuild) + 4,
                        HudRenderer.screenHeight - 10, GameText.menuGuild);
            } else if (action.equals(GameText.getString(5))) {
                showSideMenu(60, 5 + index * GameText.rowHeight,
                        GameText.measureWidth(GameText.menuShop) + 4,
                        HudRenderer.screenHeight - index * GameText.rowHeight - 10,
                        GameText.menuShop);
            } else if (action.equals(GameText.getString(30))) {
                showSideMenu(60, 5, GameText.measureWidth(GameText.menuMail) + 4,
                        HudRenderer.screenHeight - 10, GameText.menuMail);
            }
            if (action.equals(GameText.getString(94))) {
                // Second-level menus start just past the side menu, at 60 plus the measured
                // shop-menu width plus 4 (before showMenu adds its own 12 px padding), and sit
                // level with the fifth row.
                showRightMenu(60 + GameText.measureWidth(GameText.menuShop) + 4,
                        5 + 5 * GameText.rowHeight,
                        GameText.measureWidth(GameText.menuParty) + 4, -1,
                        GameText.menuParty);
                return;
            }
            if (action.equals(GameText.getString(204))) {
                showRightMenu(60 + GameText.measureWidth(GameText.menuShop) + 4,
                        5 + 5 * GameText.rowHeight,
                        GameText.measureWidth(GameText.menuSettings) + 20,
                        HudRenderer.screenHeight - 5 * GameText.rowHeight - 10,
                        GameText.menuSettings);
                return;
            }
            if (action.equals(GameText.getString(105))) {
                // Non-members get an info page instead of the team menu; the page call passes true
                // where most other calls pass false.
                if (!GameWorld.player.isMember()) {
                    openPage(GameText.getString(387),
                            GameText.getString(491), true);
                    return;
                }
                showRightMenu(
                        60 + GameText.measureWidth(GameText.menuShop) + 4,
                        5 + 5 * GameText.rowHeight,
                        GameText.measureWidth(GameText.menuTeam) + 4, -1,
                        GameText.menuTeam);
                return;
            }
            if (action.equals(GameText.getString(179))) {
                // The stats, skills, society and help sub-menus are placed at the fixed x 115, on
                // rows 5, 4, 5 and 6.
                showRightMenu(115, 5 + 5 * GameText.rowHeight,
                        GameText.measureWidth(GameText.menuStats) + 4, -1,
                        GameText.menuStats);
            } else if (action.equals(GameText.getString(7))) {
                showRightMenu(115, 5 + 4 * GameText.rowHeight,
                        GameText.measureWidth(GameText.menuSkills) + 4, -1,
                        GameText.menuSkills);
            } else if (action.equals(GameText.getString(40))) {
                // Builds the society entries from the player's role tests. Entries 41 and 53
                // appear whenever the player is not a follower, 42 when alone, 43 when a follower
                // and 44 when a leader. For example, a player who is alone, not a follower and not
                // a leader sees 41, 42 and 53.
                Vector items = new Vector();
                PlayerInfo player;
                if ((player = GameWorld.player) == null) {
                    GameText.log("getSocietyMenuAction, myPlayer is null");
                }
                if (!player.isFollower()) {
                    items.addElement(GameText.getString(41));
                }
                if (player.isAlone()) {
                    items.addElement(GameText.getString(42));
                }
                if (player.isFollower()) {
                    items.addElement(GameText.getString(43));
                }
                if (player.isLeader()) {
                    items.addElement(GameText.getString(44));
                }
                if (!player.isFollower()) {
                    items.addElement(GameText.getString(53));
                }
                // The CLDC Vector is copied into a String array because showMenu and measureWidth
                // take arrays.
                String[] itemArray = new String[items.size()];
                items.copyInto(itemArray);
                String[] itemsToShow = itemArray;
                showRightMenu(115, 5 + 5 * GameText.rowHeight,
                        GameText.measureWidth(itemsToShow) + 4, -1,
                        itemsToShow);
            } else if (action.equals(GameText.getString(87))) {
                showRightMenu(115, 5 + 6 * GameText.rowHeight,
                        GameText.measureWidth(GameText.menuHelp) + 4, -1,
                        GameText.menuHelp);
            } else if (action.equals(GameText.getString(198))) {
                // All layers are closed before the control list is shown, so no menu stays on top
                // of it.
                clearLayers();
                showControlList();
            }
        }
        // In mode 5 a selection just closes the top layer; the mode-0 block below does not run.
        if (mode == 5) {
            popLayer();
        }
        if (mode == 0) {
            if (action.equals(GameText.getString(33))) {
                MissionLayer missionLayer = new MissionLayer(HudRenderer.screenWidth, HudRenderer.screenHeight);
                missionLayer.setNavigation((byte) 0, (byte) 1);
                missionLayer.setListener(this);
                replaceLayer(missionLayer);
            } else if (action.equals(GameText.getString(135))) {
                // Asks the server for the player's own shop, remembers that player id in
                // lastPlayerIndex, then sets dialog mode 80.
                String url = GameWorld.buildShopRequest(GameWorld.player.playerId);
                GameWorld.sendRequest(url);
                GameWorld.lastPlayerIndex = GameWorld.player.playerId;
                setDialogMode(80);
            } else if (action.equals(GameText.getString(136))) {
                clearLayers();
                // Closing a shop is only allowed while the player's rank is 3; otherwise the
                // request is logged and dropped, with the layers already closed.
                if (GameWorld.player.rank != 3) {
                    GameText.log("Close Shop, player is not in shop");
                    return;
                }
                // The cancel-shop operation is applied locally with execute(), then added to
                // Control.queue. The queue is encoded straight into map request 18, so the close
                // goes out in this same call together with anything already queued.
                Control mapOpCancelShop = Control.newShopOp((byte) 5, (byte) 0,
                        (short) 0, (short) 0, GameWorld.player.playerId);
                mapOpCancelShop.execute();
                clearLayers();
                Control.queue.addElement(mapOpCancelShop);
                String url = GameWorld.buildMapRequest(18,
                        Control.drainAndEncode(true), false);
                GameWorld.sendRequest(url);
                setDialogMode(13);
            } else {
                if (action.equals(GameText.getString(144))) {
                    clearLayers();
                    nextScreen = 1035;
                    return;
                }
                if (action.equals(GameText.getString(145))) {
                    clearLayers();
                    // -1 stands for "no slot"; it stays negative when there is no bag or
                    // findSlotByAttribute(92) returns a negative value, and then the info page is
                    // shown instead.
                    short tag = -1;
                    ItemBag bag;
                    if ((bag = GameWorld.getMyBag()) != null) {
                        tag = (short) bag.findSlotByAttribute((byte) 92);
                    }
                    if (tag < 0) {
                        openPage(GameText.getString(386),
                                GameText.getString(495), false);
                        return;
                    }
                    Control mapOpOpenCard = Control.newModelAlterOp((byte) 5, (short) 0,
                            GameWorld.player.playerId, tag);
                    // The queue is emptied first, so the open-card operation is the only one
                    // pending when nextScreen becomes 11.
                    Control.queue.removeAllElements();
                    Control.queue.addElement(mapOpOpenCard);
                    nextScreen = 11;
                    return;
                }
                if (action.equals(GameText.getString(985))) {
                    openPanel(0, 0);
                } else if (action.equals(GameText.getString(986))) {
                    openPanel(1, 0);
                } else if (action.equals(GameText.getString(174))) {
                    popLayer();
                    // The coordinate editors need a positive current coordinate; a value of 0 or
                    // less shows a page built from texts 496 and 514 (or 515) and no form is
                    // opened.
                    int x = GameWorld.player.x;
                    if (x <= 0) {
                        openPage(GameText.getString(386),
                                GameText.getString(496) +
                                        GameText.getString(514),
                                false);
                        return;
                    }
                    showInputForm((byte) 5, GameText.getString(174),
                            String.valueOf(GameWorld.player.x));
                } else if (action.equals(GameText.getString(175))) {
                    // Like the previous branch, this one checks and prefills GameWorld.player.x,
                    // and opens form type 6.
                    popLayer();
                    int x = GameWorld.player.x;
                    if (x <= 0) {
                        openPage(GameText.getString(386),
                                GameText.getString(496) +
                                        GameText.getString(514),
                                false);
                        return;
                    }
                    showInputForm((byte) 6,
                            GameText.getString(175),
                            String.valueOf(GameWorld.player.x));
                } else if (action.equals(GameText.getString(176))) {
                    popLayer();
                    int y = GameWorld.player.y;
                    if (y <= 0) {
                        openPage(GameText.getString(386),
                                GameText.getString(496) +
                                        GameText.getString(515),
                                false);
                        return;
                    }
                    showInputForm((byte) 7,
                            GameText.getString(176),
                            String.valueOf(GameWorld.player.y));
                } else if (!action.equals(GameText.getString(514))
                        && !action.equals(GameText.getString(515))
                        && !action.equals(GameText.getString(516))
                        && !action.equals(GameText.getString(517))
                        && !action.equals(GameText.getString(518))
                        && !action.equals(GameText.getString(519))) {
                    // Entries 158 to 162 map in order to switchLine values 1 to 5, each after all
                    // layers are closed.
                    if (action.equals(GameText.getString(158))) {
                        clearLayers();
                        switchLine((short) 1);
                    } else if (action.equals(GameText.getString(159))) {
                        clearLayers();
                        switchLine((short) 2);
                    } else if (action.equals(GameText.getString(160))) {
                        clearLayers();
                        switchLine((short) 3);
                    } else if (action.equals(GameText.getString(161))) {
                        clearLayers();
                        switchLine((short) 4);
                    } else if (action.equals(GameText.getString(162))) {
                        clearLayers();
                        switchLine((short) 5);
                    } else if (action.equals(GameText.getString(99))) {
                        clearLayers();
                        // pageMode is set before the page-1 request goes out, and dialog mode 84
                        // is then set.
                        pageMode = 1;
                        String rulesUrl = GameWorld.buildPageRequest(1);
                        GameWorld.sendRequest(rulesUrl);
                        setDialogMode(84);
                    } else {
                        if (action.equals(GameText.getString(98))) {
                            // Members only: the queued action is keyed by accountId, not playerId.
                            if (!GameWorld.player.isMember()) {
                                openPage(GameText.getString(387),
                                        GameText.getString(498), false);
                                return;
                            }
                            clearLayers();
                            queueAction(GameWorld.player.accountId);
                            return;
                        }
                        if (action.equals(GameText.getString(79))) {
                            // The status, bag and equipment views replace the current layer
                            // instead of stacking on it, and each reports back to this canvas.
                            StatsScreen statusLayer = new StatsScreen(GameWorld.player, HudRenderer.screenWidth, HudRenderer.screenHeight);
                            statusLayer.setNavigation((byte) 2, (byte) 1);
                            statusLayer.setListener(this);
                            replaceLayer(statusLayer);
                        } else if (action.equals(GameText.getString(3))) {
                            ItemBagLayer bagView = new ItemBagLayer(GameWorld.player, HudRenderer.screenWidth,
                                    HudRenderer.screenHeight);
                            bagView.setNavigation((byte) 3, (byte) 1);
                            bagView.setListener(this);
                            replaceLayer(bagView);
                        } else if (action.equals(GameText.getString(26))) {
                            ItemEquipLayer equipView = new ItemEquipLayer(
                                    (byte) 3,
                                    GameWorld.player,
                                    HudRenderer.screenWidth,
                                    HudRenderer.screenHeight);
                            equipView.setNavigation((byte) -1, (byte) 1);
                            equipView.setListener(this);
                            replaceLayer(equipView);
                        } else if (action.equals(GameText.getString(14))) {
                            clearLayers();
                            // When countGlobalSlots returns 0 an info page is shown in place of an
                            // empty skill view.
                            byte nSkills = PlayerInfo.countGlobalSlots();
                            if (nSkills == 0) {
                                openPage(GameText.getString(386),
                                        GameText.getString(499), true);
                                return;
                            }
                            SkillLayer skillView = new SkillLayer(
                                    (byte) 6,
                                    GameWorld.player,
                                    null,
                                    HudRenderer.screenWidth,
                                    HudRenderer.screenHeight);
                            skillView.setNavigation((byte) -1, (byte) 1);
                            skillView.setListener(this);
                            replaceLayer(skillView);
                        } else if (action.equals(GameText.getString(80))) {
                            clearLayers();
                            openPage("", "仓库功能暂未开放", false);
                        } else if (action.equals(GameText.getString(49))) {
                            // A personal shop can be opened only while the player is alone, and
                            // only when the bag exists.
                            if (!GameWorld.player.isAlone()) {
                                openPage(GameText.getString(387),
                                        GameText.getString(500), false);
                                return;
                            }
                            ItemBag myBag = GameWorld.getMyBag();
                            if (myBag == null) {
                                GameText.log("myshop, bag is null");
                                return;
                            }
                            // The bag copies its entries into the shared GameWorld.shopItems
                            // before the ShopLayer (type 12) is built over that same list.
                            myBag.fillShopItems(GameWorld.shopItems);
                            ShopLayer myShopView = new ShopLayer((byte) 12, GameWorld.player,
                                    GameWorld.shopItems, HudRenderer.screenWidth, HudRenderer.screenHeight);
                            myShopView.setNavigation((byte) 0, (byte) 1);
                            myShopView.setListener(this);
                            replaceLayer(myShopView);
                        } else if (action.equals(GameText.getString(18))) {
                            refreshScreen(true);
                        } else if (action.equals(GameText.getString(165))) {
                            // getInstance supplies the history screen, and its listener is set to
                            // this canvas every time it is opened.
                            HistoryScreen historyScreen = HistoryScreen.getInstance();
                            historyScreen.setListener(this);
                            replaceLayer(historyScreen);
                        } else if (action.equals(GameText.getString(147))) {
                            clearLayers();
                            showStatusFlags(1);
                        } else if (action.equals(GameText.getString(163))) {
                            clearLayers();
                            // The return operation is only queued here, not sent, and
                            // lastActionTime is reset right after it.
                            Control mapOpReturn = Control.newJumpOp((byte) 0, (byte) 0,
                                    GameWorld.player.playerId, 1);
                            Control.queue.addElement(mapOpReturn);
                            lastActionTime = 0L;
                        } else if (action.equals(GameText.getString(164))) {
                            clearLayers();
                            // Map request 2366 is sent with no payload, and the entry text is
                            // posted as an info banner.
                            String mapUrl = GameWorld.buildMapRequest(2366, null, true);
                            GameWorld.sendRequest(mapUrl);
                            MessageBanner.postInfo(action);
                        } else if (action.equals(GameText.getString(19))) {
                            // Both entries log out first and then request screen 99 or screen 1.
                            GameWorld.logout();
                            nextScreen = 99;
                        } else if (action.equals(GameText.getString(32))) {
                            GameWorld.logout();
                            nextScreen = 1;
                        } else if (action.equals(GameText.getString(984))) {
                            showScreen((short) 107, true);
                        } else if (action.equals(GameText.getString(997))) {
                            clearLayers();
                            // Names starting with text 1001 open the edit form with the session
                            // byte; any other name gets dialogText with the login name and
                            // password filled into text 996's placeholders.
                            if (GameWorld.player.name.startsWith(GameText.getString(1001))) {
                                showEditForm(GameWorld.sessionByte);
                            } else {
                                dialogText = GameText.getString(996);
                                dialogText = TextResources.fillPlaceholders(dialogText,
                                        new String[] {
                                                StyledText.colorTag(GameWorld.loginName, 16768550),
                                                StyledText.colorTag(GameWorld.loginPassword, 16768550)
                                        });
                            }
                        } else if (action.equals(GameText.getString(1012))) {
                            clearLayers();
                            // The bind request is sent and dialog mode 58 is set.
                            String bindUrl = GameWorld.buildBindRequest();
                            GameWorld.sendRequest(bindUrl);
                            setDialogMode(58);
                        }
                    }
                } else {
                    // Settings entries 514–519 open numeric form type 8, prefilled with "0". index
                    // must be a valid position in optionLabels, or the label lookup throws.
                    popLayer();
                    showInputForm((byte) 8, GameText.getString(204) + action, "0");
                    lastMessage = GameText.getString(467) + " " + GameText.optionLabels[index] + " ";
                }
            }
            // The checks from here on run for mode 0 after the chain above; each returns on its
            // own match.
            if (action.equals(GameText.getString(95))) {
                if (GameWorld.player.isMember()) {
                    openPage(GameText.getString(387),
                            GameText.getString(490) +
                                    GameText.getString(497) +
                                    StyledText.colorTag(GameWorld.player.tag, 0x00ff00),
                            false);
                    return;
                }
                showInputForm((byte) 1, GameText.getString(94), "");
                return;
            }
            if (action.equals(GameText.getString(980))) {
                if (!GameWorld.player.isMember()) {
                    openPage(GameText.getString(30), GameText.getString(879), true);
                    return;
                }
                // The confirm title is text 983 with its placeholder replaced by "200"; the two
                // options are texts 884 and 886, shown in option dialog 100.
                String title = TextResources.fillPlaceholder(GameText.getString(983), "200");
                String[] compLabelDiscOpts = new String[] {
                        GameText.getString(884),
                        GameText.getString(886) };
                showOptionDialog((byte) 100, title, compLabelDiscOpts, true);
                return;
            }
            if (action.equals(GameText.getString(96))) {
                if (!GameWorld.player.isMember()) {
                    openPage(GameText.getString(387),
                            GameText.getString(492), false);
                    return;
                }
                // Entries 96 and 97 are for members only and send fixed chat texts 472 and 473.
                sendChatMessage(GameText.getString(472));
                return;
            }
            if (action.equals(GameText.getString(97))) {
                if (!GameWorld.player.isMember()) {
                    openPage(GameText.getString(387),
                            GameText.getString(493), false);
                    return;
                }
                sendChatMessage(GameText.getString(473));
                return;
            }
            if (action.equals(GameText.getString(70))) {
                if (!GameWorld.player.isMember()) {
                    openPage(GameText.getString(387),
                            GameText.getString(494), false);
                    return;
                }
                // Entries 70 and 60 use the same category request with type 1 or 2 for the
                // account; both set dialog mode 83, and entry 70 also requires membership.
                String friendsUrl = GameWorld.buildCategoryTypeRequest(1,
                        GameWorld.player.accountId);
                GameWorld.sendRequest(friendsUrl);
                setDialogMode(83);
                return;
            }
            if (action.equals(GameText.getString(60))) {
                String fastSpeakUrl = GameWorld.buildCategoryTypeRequest(2,
                        GameWorld.player.accountId);
                GameWorld.sendRequest(fastSpeakUrl);
                setDialogMode(83);
                return;
            }
            if (action.equals(GameText.getString(69))) {
                openPage(action, "未开放此功能", false);
                return;
            }
            if (action.equals(GameText.getString(106))) {
                String settingsUrl = GameWorld.buildCategoryRequest(GameWorld.player.accountId, 1);
                GameWorld.sendRequest(settingsUrl);
                setDialogMode(85);
                return;
            }
            // Each society target entry closes the sub-menu and sets its own filterMode before the
            // target list opens, so target handling knows which entry started it.
            if (action.equals(GameText.getString(41))) {
                popLayer();
                filterMode = 33;
                showTargetMenu(GameWorld.player, 5);
                return;
            }
            if (action.equals(GameText.getString(42))) {
                popLayer();
                filterMode = 34;
                showTargetMenu(GameWorld.player, 5);
                return;
            }
            if (action.equals(GameText.getString(43))) {
                clearLayers();
                // Following needs a known leader; without one only the layers are closed.
                if ((GameWorld.player != null) && (GameWorld.player.leader != null)) {
                    Control mapOpStartFollow = Control.newPassiveOp((byte) 0, (byte) 0,
                            GameWorld.player.playerId, GameWorld.player.leader.playerId);
                    Control.queue.addElement(mapOpStartFollow);
                    lastActionTime = 0L;
                    return;
                }
                return;
            }
            if (action.equals(GameText.getString(44))) {
                popLayer();
                filterMode = 35;
                showTargetMenu(GameWorld.player, 5);
                return;
            }
            if (action.equals(GameText.getString(53))) {
                popLayer();
                filterMode = 50;
                showTargetMenu(GameWorld.player, 5);
                return;
            }
            if (action.equals(GameText.getString(180))) {
                // A zero buffer the size of the packet template gets only byte 1 (1 or 2, chosen
                // by gender) and byte 5 (hair style); its checksum becomes the last argument of
                // shop-list request type 7.
                byte[] packetBuf = new byte[GameText.packetTemplate.length];
                if (GameWorld.player.gender == 0) {
                    packetBuf[1] = 0x01;
                } else {
                    packetBuf[1] = 0x02;
                }
                packetBuf[5] = GameWorld.player.hairStyle;
                int shopData5 = GameText.computeChecksum(packetBuf);
                // cursorOffset restarts at 0 so the list request begins from the first entry.
                cursorOffset = 0;
                String url = GameWorld.buildShopListRequest((byte) 7, (byte) 0,
                        (byte) cursorOffset,
                        (byte) 20, shopData5);
                setDialogMode(40);
                GameWorld.sendRequest(url);
                return;
            }
            if (action.equals(GameText.getString(181))) {
                clearLayers();
                showProfile(1);
                return;
            }
            if (action.equals(GameText.getString(81))) {
                // createNameForm is called with label 672, an empty default and the values 10 and
                // 0, then the form field is shown.
                createNameForm(GameText.getString(81), GameText.getString(672), "", 10, 0);
                setDisplay(form);
                return;
            }
            if (action.equals(GameText.getString(82))) {
                clearLayers();
                cursorOffset = 0;
                // Entries 82 and 85 request shop-list types 1 and 2 from offset 0 and set dialog
                // mode 40.
                String shopUrl = GameWorld.buildShopListRequest((byte) 1, (byte) 0,
                        (byte) cursorOffset, (byte) 20, 0);
                GameWorld.sendRequest(shopUrl);
                setDialogMode(40);
                return;
            }
            if (action.equals(GameText.getString(83))) {
                clearLayers();
                openPage(null, "未实现", false);
                return;
            }
            if (action.equals(GameText.getString(84))) {
                clearLayers();
                openPage(null, "未实现", false);
                return;
            }
            if (action.equals(GameText.getString(85))) {
                clearLayers();
                cursorOffset = 0;
                String bidUrl = GameWorld.buildShopListRequest((byte) 2, (byte) 0,
                        (byte) cursorOffset,
                        (byte) 20, 0);
                GameWorld.sendRequest(bidUrl);
                setDialogMode(40);
                return;
            }
            if (action.equals(GameText.getString(88))) {
                clearLayers();
                // listPage restarts at 0. A player whose name starts with text 1001 gets option
                // dialog 106 instead, and otherwise the URL from getSkillErrorMessage(0) is sent
                // with dialog mode 20.
                listPage = 0;
                if ((GameWorld.player != null) &&
                        (GameWorld.player.name.startsWith(GameText.getString(1001)))) {
                    String[] creatingOpts = new String[] {
                            GameText.getString(884),
                            GameText.getString(886) };
                    showOptionDialog((byte) 106, GameText.getString(1017), creatingOpts, true, null);
                    return;
                }
                String mapUrl = GameWorld.getSkillErrorMessage(0);
                setDialogMode(20);
                GameWorld.sendRequest(mapUrl);
                return;
            }
            if (action.equals(GameText.getString(89))) {
                clearLayers();
                if ((GameWorld.player != null) &&
                        (GameWorld.player.name.startsWith(GameText.getString(1001)))) {
                    String[] creatingOpts2 = new String[] {
                            GameText.getString(884),
                            GameText.getString(886) };
                    showOptionDialog((byte) 106, GameText.getString(1017), creatingOpts2, true, null);
                    return;
                }
                // Without the name prefix, the player's own detail panel replaces the current
                // layer.
                ItemDetailPanel detailPanel = new ItemDetailPanel(GameWorld.player.playerId, GameWorld.player.name,
                        HudRenderer.screenWidth, HudRenderer.screenHeight);
                detailPanel.setNavigation((byte) 5, (byte) 1);
                detailPanel.setListener(this);
                replaceLayer(detailPanel);
            }
        }
    }

}
