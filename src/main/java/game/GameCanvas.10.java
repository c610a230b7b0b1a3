/*
 * Drives the game canvas's battle menu, shop screens and player-to-player actions by turning menu
 * and list choices into Control operations. A battle menu choice either opens a hidden ListWindow
 * of mounts or skills, or records the chosen title in actionLabel and installs the OK/back
 * commands for picking a target. performMenuAction turns a title into one Control and either hands
 * it to the local Battle as a plan or stores it in battleOrders, returning a screen code kept in
 * nextScreen. Shop choices and player actions build Controls and queue them on Control.alertList
 * or Control.queue. The fields currentCategory, targetSlot, gemSlot and nextScreen carry state
 * between these steps.
 */
package game;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import anim.Sprite;
import app.ui.ListWindow;
import app.ui.MessageBanner;
import app.ui.ShopLayer;
import app.ui.Widget;
import app.ui.WidgetListener;
import battle.BattleScene;
import mi.MainMidlet;
import pay.PayForm;

// Runs the game canvas: its menus, shop and battle command handling, and control actions.
public final class GameCanvas extends Canvas implements WidgetListener, Runnable, CommandListener {

    public static String serverUrl = "http://203.0.113.10:9090/m/h?";//服务器地址

    private static Command menuCommand = null;
    private static byte leftCmdType = -1;

    private static byte battleMode = -1;
    private static Command okCommand;
    private static Command cancelCommand2;
    private static Command backCommand;
    private static Command exitCommand;

    private static int keyRepeatCount = 0;
    /**
     * Counters and timestamps for key repeat and frame timing.
     */
    private static int frameCount = 0;
    private static int chordPrefix = 0;
    private static long lastTime = 0;

    public static int focusIndex = 0;
    private Form form = null;
    /**
     * Set back to 0 by doControlAction each time it queues a command.
     */
    public static long lastActionTime = 0L;

    private static long lastFrameTime;
    private Sprite cursorSprite;
    private int layoutX;
    private int headerHeight;
    private int itemHeight;
    private int cursorRow;
    private int cursorCol;
    private PlayerInfo selectedPlayer;
    private int infoY;
    private static int cachedWidth = 0;
    private static int cachedHeight = 0;
    public static Vector pendingItems;

    /**
     * Slot index picked by findActiveSlot when an action enters target selection;
     * performMenuAction casts it to byte and uses it as the target or skill index.
     */
    private int currentCategory = 0;
    /**
     * Current battle; a mode of 1 sends commands to battleOrders, any other mode gives them to the
     * battle as a plan.
     */
    public static Battle battle = null;
    private static BattleScene battleView = null;
    private static String actionLabel;
    private static boolean busy2 = false;
    /**
     * Skill slot read by the skill branch of performMenuAction.
     */
    private byte targetSlot = 0;
    /**
     * Bag slot passed with the title-13 command; a type-56 command also removes one item from this
     * slot in mode-1 battles.
     */
    private byte gemSlot = 0;
    /**
     * Holds the screen code from performMenuAction (0, 23 or 26), or 20 after doControlAction op
     * 50.
     */
    private int nextScreen = 0;
    /**
     * Reused Vector; it is emptied before each add, so it holds at most the latest command.
     */
    private static Vector battleOrders;

    /**
     * Validates a player name before sending the chat command for text 461. Null or empty names
     * show text 404, the player's own name shows 405, and a name equal to text 30 after trimming
     * shows 406. The own-name check compares the untrimmed name, so a padded copy of the own name
     * gets past it.
     */
    private void showErrorMessage(String name) {
        if (null == name || "".equals(name)) {
            openPage(GameText.get(386), GameText.get(404), true);
            return;
        }
        if (name.equals(GameWorld.player.name)) {
            openPage(GameText.get(386), GameText.get(405), true);
        } else if (GameText.get(30).equals(name.trim())) {
            openPage(GameText.get(386), GameText.get(406), true);
        } else {
            // The chat message is the command text, one space, then the name exactly as given.
            sendChatMessage(GameText.get(461) + " " + name);
            openPage(GameText.get(386), GameText.get(641) + name + GameText.get(118), true);
        }
    }

    /**
     * Works like showErrorMessage but shows texts 407 and 408 and sends the chat command for text
     * 462.
     */
    private void showInfoMessage(String name) {
        if (null == name || "".equals(name)) {
            openPage(GameText.get(386), GameText.get(404), true);
            return;
        }
        if (name.equals(GameWorld.player.name)) {
            openPage(GameText.get(386), GameText.get(407), true);
        } else if (GameText.get(30).equals(name.trim())) {
            openPage(GameText.get(386), GameText.get(408), true);
        } else {
            sendChatMessage(GameText.get(462) + " " + name);
            openPage(GameText.get(386), GameText.get(641) + name + GameText.get(119), true);
        }
    }

    /**
     * Loads the login name, password and channel code into PayForm first, so the request it starts
     * carries them. The request uses type "0003", the action code and the player id, and
     * background work 32 is queued afterwards.
     */
    private void sendActionRequest(int actionCode) {
        PayForm.replaceAll(GameWorld.loginName, GameWorld.loginPassword, GameText.channelCode);
        PayForm.start2(MainMidlet.instance, this, "0003", String.valueOf(actionCode), String.valueOf(GameWorld.player.playerId));
        BackgroundLoader.requestWork(32, null);
    }

    /**
     * menuId 0 confirms the highlighted title and menuId 1 only closes the menu. A null title is
     * logged and ignored.
     */
    private void handleMenuChoice(String menuTitle, int menuId) {
        if (menuTitle == null) {
            GameText.log("Process Battle menu: choiceText is null");
            return;
        }
        if (menuId == 0) {
            if (menuTitle.equals(GameText.get(13))) {
                int[] itemHandles;
                // A null slot array means nothing can be used, so text 721 is shown instead of a
                // list.
                if ((itemHandles = GameWorld.getMountSlots()) != null) {
                    int cnt;
                    String[] labels = new String[cnt = itemHandles.length];
                    String[] descriptions = new String[cnt];
                    Card card;
                    for (int i = 0; i < cnt; i++) {
                        card = GameWorld.player.bag.getItem((short) itemHandles[i]);
                        // Special-category cards show " x " followed by their rarity value after
                        // the label.
                        labels[i] = card.label
                                + (card.isSpecialCategory() ? " x " + card.rarity : "");
                        descriptions[i] = card.describe();
                    }
                    int itemHeight;
                    // The list height is capped at centerY, and the description block is at least
                    // centerY/2 tall. For example, with lineHeight 20, 10 items, centerY 120 and
                    // screenHeight 320: 200 is capped to 120, 120/2 = 60 is not below 60,
                    // layoutPad = (320-60-120)/2 = 70 and textX = 70+60+5 = 135.
                    if ((itemHeight = labels.length * GameText.lineHeight) > HudRenderer.centerY) {
                        itemHeight = HudRenderer.centerY;
                    }
                    int sizePercent;
                    if ((sizePercent = itemHeight / 2) < HudRenderer.centerY / 2) {
                        sizePercent = HudRenderer.centerY / 2;
                    }
                    int layoutPad;
                    int textX = (layoutPad = (HudRenderer.screenHeight - sizePercent - itemHeight) / 2) + sizePercent + 5;
                    ListWindow listForm = new ListWindow(-1, textX, -1, itemHeight, labels, null, -1, layoutPad, -1, sizePercent, descriptions, null);
                    // The handles go with the list so a selection can be mapped back to a bag
                    // item; kind 57 marks this as the mount list.
                    listForm.values = itemHandles;
                    listForm.kind = 57;
                    listForm.setVisible(false);

                    listForm.setNavigation((byte) 0, (byte) 1);
                    listForm.setListener(this);
                    pushLayer(listForm);

                } else {
                    openPage(GameText.get(387), GameText.get(721), false);
                }

            } else if (menuTitle.equals(GameText.get(14))) {
                int[] skillSlots;
                if ((skillSlots = GameWorld.getSkillIndexes()) != null) {
                    int count = skillSlots.length;
                    String[] titles = new String[count];
                    String[] details = new String[count];
                    for (int j = 0; j < count; j++) {
                        Skill skill;
                        details[j] = (skill = GameWorld.player.getSkill((byte) skillSlots[j])).describe();
                        // Skills that checkSkillLearnable reports as non-zero are still listed,
                        // but their titles are wrapped in a grey colour tag.
                        if (GameWorld.checkSkillLearnable((byte) skillSlots[j]) != 0) {
                            titles[j] = StyledText.colorTag(skill.title, 0x999999);
                        } else {
                            titles[j] = skill.title;
                        }
                    }
                    int listHeight;
                    if ((listHeight = count * GameText.lineHeight) > HudRenderer.centerY) {
                        listHeight = HudRenderer.centerY;
                    }
                    int halfHeight = listHeight / 2;
                    if (halfHeight < HudRenderer.centerY / 2) halfHeight = HudRenderer.centerY / 2;
                    // Same centring as the mount list. The 5-pixel gap between the blocks is not
                    // included in the centring, so the layout sits slightly low.
                    int top = (HudRenderer.screenHeight - halfHeight - listHeight) / 2;
                    int listTop = top + halfHeight + 5;
                    ListWindow listWindow = new ListWindow(-1, listTop, -1, listHeight,
                            titles,
                            null, -1, top, -1, halfHeight, details, null);
                    listWindow.values = skillSlots;
                    listWindow.kind = 56;
                    listWindow.setVisible(false);
                    listWindow.setNavigation((byte) 0, (byte) 1);
                    listWindow.setListener(this);
                    pushLayer(listWindow);
                    // Returning here skips the "no skills" message (text 722) that follows.
                    return;
                }
                openPage(GameText.get(386), GameText.get(722), false);
            } else if (menuTitle.equals(GameText.get(15)) || menuTitle.equals(GameText.get(12))) {
                // Titles 15 and 12 need no target, so they run at once: the menu is popped and the
                // soft commands are cleared.
                nextScreen = performMenuAction(menuTitle);
                popLayer();
                clearCommands(true);
            } else if (menuTitle.equals(GameText.get(18))) {
                refreshScreen(false);
            } else {
                // Any other title enters target selection. Title 11 starts the cursor from
                // findActiveSlot(2) and the others from findActiveSlot(0). The title is kept in
                // actionLabel for when OK is pressed.
                if (menuTitle.equals(GameText.get(11))) {
                    currentCategory = findActiveSlot(2);
                } else {
                    currentCategory = findActiveSlot(0);
                }
                if (battleView != null) {
                    battleView.setCursorVisible(true);
                    // Title 16 also turns on the detail view so the target's status can be read.
                    if (menuTitle.equals(GameText.get(16))) {
                        battleView.setDetailVisible(true);
                    }
                }
                GameCanvas.actionLabel = menuTitle;
                popLayer();
                setCommands(okCommand, backCommand, true);
            }

        } else if (menuId == 1) {
            popLayer();
        }

    }

    /**
     * Returns 0 when no command results, 26 after giving the command to a local battle as a plan,
     * and 23 after storing it in battleOrders for a mode-1 battle.
     */
    private int performMenuAction(String NameString) {
        if (NameString == null) {
            return 0;
        }
        Control command = null;
        if (NameString.equals(GameText.get(11))) {
            command = Control.newMoveInOp(GameWorld.player.monsterKind, (byte) currentCategory);
        } else if (NameString.equals(GameText.get(12))) {
            command = Control.newDataOp(GameWorld.player.monsterKind);
        } else if (NameString.equals(GameText.get(13))) {
            command = Control.newTimeOp(GameWorld.player.monsterKind, (byte) currentCategory, gemSlot);
        } else if (NameString.equals(GameText.get(14))) {
            Skill item;
            // The skill comes from targetSlot, while the index passed to getSkillRange comes from
            // currentCategory.
            byte skillIndex = (byte) currentCategory;
            if ((item = GameWorld.player.getSkill(targetSlot)) != null) {
                byte kind;
                byte range;
                byte[] targetIndexes = Battle.getTargetPositions(
                        range = Battle.getSkillRange(kind = GameWorld.player.monsterKind, skillIndex, item));
                // If none of the positions in the skill's range has a living target, no command is
                // built and the method returns 0 without a message.
                if (Battle.hasAliveTarget(GameCanvas.battle, targetIndexes)) {
                    command = Control.newBagOp(kind, range, targetSlot);
                }
            }
        } else if (NameString.equals(GameText.get(15))) {
            command = Control.newPlayerOp(GameWorld.player.monsterKind);
        } else if (NameString.equals(GameText.get(16))) {
            String status = null;
            BattleScene scene = battleView;
            byte index = (byte) currentCategory;
            StringBuffer sb = new StringBuffer();
            String result = null;
            // Indexes outside 0..19, a missing model or a missing battle all give a null result,
            // so no page opens.
            if (index < 0 || index >= 20) {
                result = null;
            } else {
                MonsterModel model = scene == null ? null : scene.getModel((int) index);
                if (model == null) {
                    result = null;
                } else {
                    Battle battle = GameCanvas.battle;
                    if (battle == null) {
                        result = null;
                    } else {
                        // Effect list 0 is shown in red tags and list 1 in green tags; zero
                        // entries are skipped, and text 512 is added only when both lists have no
                        // non-zero entries.
                        short[] blist = battle.getEffects(index, (byte) 0);
                        short[] dlist = battle.getEffects(index, (byte) 1);
                        sb.append(StyledText.colorTag(model.name, 0xffde26));
                        sb.append("\n");
                        sb.append(GameText.get(328) + ": " + model.getStat((byte) 0) + "/" + model.getStat((byte) 2));
                        sb.append("\n");
                        sb.append(GameText.get(332) + ": " + model.getStat((byte) 1) + "/" + model.getStat((byte) 3));
                        sb.append("\n");
                        sb.append(GameText.get(16));
                        sb.append(":");
                        sb.append("\n");
                        boolean isEmpty = true;
                        if (blist.length > 0) {
                            for (int i = 0; i < blist.length; i++) {
                                if (blist[i] != 0) {
                                    isEmpty = false;
                                    sb.append(StyledText.colorTag(GameText.effectName(blist[i]), 0xff0000));
                                    sb.append("\n");
                                }
                            }
                        }
                        if (dlist.length > 0) {
                            for (int i = 0; i < dlist.length; i++) {
                                if (dlist[i] != 0) {
                                    isEmpty = false;
                                    sb.append(StyledText.colorTag(GameText.effectName(dlist[i]), 0x00ff00));
                                    sb.append("\n");
                                }
                            }
                        }
                        if (isEmpty) {
                            sb.append(GameText.get(512));
                        }
                        result = sb.toString();
                    }
                }
            }
            status = result;
            if (status != null) {
                openPage(NameString, status, false);
            }
        }
        // Title 16 never builds a command, so it falls through to return 0 after showing its page.
        if (command != null) {
            // With no battle the built command is dropped.
            if (GameCanvas.battle == null) {
                return 0;
            }
            boolean clientBattle = GameCanvas.battle.mode != 1;
            if (GameCanvas.battleView != null) {
                GameCanvas.battleView.setCursorVisible(false);
            }
            if (clientBattle) {
                Battle battle = GameCanvas.battle;
                Control[] cList = new Control[]{command};
                battle.setPlan(cList);
                return 26;
            } else {
                // In mode-1 battles a type-56 command removes one item from gemSlot here, when the
                // order is stored, before the battle runs it.
                if (command.type == 56)
                    GameWorld.getMyBag().removeFromSlot((short) gemSlot, 1);
                if (GameCanvas.battleOrders == null) {
                    GameCanvas.battleOrders = new Vector();
                } else {
                    GameCanvas.battleOrders.removeAllElements();
                }
                GameCanvas.battleOrders.addElement(command);
                return 23;
            }
        }
        return 0;
    }

    /**
     * menuId 1 closes the shop: kind 12 first removes expired entries from the bag,
     * lastPlayerIndex is reset to -1 and the form is reset before it is popped. menuId 0 acts on
     * the shop title and kind.
     */
    private void handleShopCommand(Widget widget, int menuId) {
        ShopLayer shopForm = (ShopLayer) widget;
        String NameString = shopForm.getTitle();		//商店的标题

        Card item, bitem;
        Control command;
        ItemBag mybag = GameWorld.getMyBag();
        if (mybag == null) {
            GameText.log("processShopLayer, bag is null");
            return;
        }
        if (menuId == 1) {
            if (shopForm.kind == 12) {
                mybag.removeExpired();
            }
            GameWorld.lastPlayerIndex = -1;
            shopForm.reset();
            popLayer();
        } else if (menuId == 0) {//点击确定
            if (shopForm.kind == 10) {
                // Titles 1, 169 and 170 buy from the shop list, and only title 170 buys 10 at
                // once.
                if (GameText.get(1).equals(NameString) || GameText.get(169).equals(NameString)
                        || GameText.get(170).equals(NameString)
                ) {
                    if ((item = shopForm.getShopItem()) == null) {
                        GameText.log("process shop, buy item, item is null");
                        return;
                    }

                    //如果只买一件...
                    int count = 1;
                    //如果要买10件...
                    if (GameText.get(170).equals(NameString)) count = 10;

                    // A special-category item needs one free slot whatever the count; other items
                    // need one slot per unit. For example, buying 10 ordinary items with 6 free
                    // slots is refused with text 390.
                    if (mybag.countFreeBagSlots() < (item.isSpecialCategory()
                            ? 1
                            : count)) {
                        openPage(GameText.get(386), GameText.get(390), true);
                        return;
                    }
                    // goldEnough checks only the first currency, and it becomes the first state
                    // passed to option dialog 0x66.
                    boolean goldEnough = true;
                    if (GameWorld.player.balanceU < item.reserveU * count) {
                        goldEnough = false;
                    }
                    MonsterModel player = GameWorld.player;
                    //如果金币不足, 询问是否充值
                    if (!(player != null && item != null
                            && player.balanceU >= item.reserveU * count
                            && player.balanceV >= item.reserveV * count
                            && player.balanceW >= item.reserveW * count)) {
                        int[] states = new int[] { goldEnough ? 1 : 0, 0 };
                        this.showOptionDialog((byte) 0x66, GameText.get(302) + GameText.get(989), GameText.dialogCaption, false,
                                states);
                    } else {
                        // Buy op 1 is executed locally at once and then added to alertList, so
                        // sendControlUpdate can report it with code 6.
                        command = Control.newShopOp((byte) 1, (byte) count, (short) GameWorld.lastPlayerIndex,
                                shopForm.getShopIndex(), GameWorld.player.playerId);
                        command.execute();
                        // The success text lists each non-zero price multiplied by count; a free
                        // item uses text 391 instead.
                        String sucInfo = (item.reserveU > 0 || item.reserveV > 0
                                || item.reserveW > 0)
                                ? (GameText.get(392) + (item.reserveU > 0 ? " " + GameText.get(514) + (item.reserveU * count) : "") + (item.reserveV > 0 ? " " + GameText.get(515) + (item.reserveV * count) : "") + (item.reserveW > 0 ? " " + GameText.get(516) + (item.reserveW * count) : ""))
                                : GameText.get(391);
                        openPage(GameText.get(386), GameText.get(393) +
                                StyledText.colorTag(item.label + "x" + count, 0x00ff00) + "," + sucInfo, true);
                        Control.alertList.addElement(command);
                        GameWorld.sendControlUpdate(true, (byte) 6);
                    }
                } else if (GameText.get(48).equals(NameString)
                        || GameText.get(167).equals(NameString)
                        || GameText.get(168).equals(NameString)
                ) {
                    if ((item = shopForm.getBagItem()) == null) {
                        GameText.log("process shop, sell item, item is null");
                        return;
                    }
                    int count = 1;
                    // Title 168 sells the whole stack, using item.rarity as the count (the same
                    // value shown after " x " in item labels).
                    if (GameText.get(168).equals(NameString)) count = item.rarity;

                    // Sell op 2 uses the bag index, not the shop index. The payout shown is
                    // reserve1 times count.
                    command = Control.newShopOp((byte) 2, (byte) count, (short) GameWorld.lastPlayerIndex,
                            shopForm.getBagIndex(), GameWorld.player.playerId);
                    command.execute();

                    openPage(GameText.get(386), GameText.get(435) + item.label + "x" + count + "," +
                            GameText.get(436) + item.reserve1 * count, true);

                    Control.alertList.addElement(command);
                    GameWorld.sendControlUpdate(true, (byte) 6);
                }
            } else if (shopForm.kind == 12) {
                // In kind 12, title 49 lists a bag item for sale, but items for which isBitTwo is
                // true are refused with text 437.
                if (GameText.get(49).equals(NameString)) {
                    if ((bitem = shopForm.getBagItem()) == null) {
                        GameText.log("My player shop, bagitem is null");
                        return;
                    } else if (bitem.isBitTwo()) {
                        openPage(GameText.get(386), GameText.get(437), true);
                    } else {
                        item = bitem;
                        if (item == null) {
                            GameText.log("initMyPlayerShopForm, item is null");
                        } else {
                            form = new Form(GameText.get(678) + ":" + item.label);
                            // Constraint 2 is TextField.NUMERIC. The quantity field allows 2
                            // digits and each of the three price fields allows 10, each prefilled
                            // from the item.
                            TextField field = new TextField(GameText.get(679), "" + item.rarity, 2, 2);
                            form.append(field);
                            TextField field1 = new TextField(GameText.get(514), "" + item.reserveU, 10, 2);
                            form.append(field1);
                            TextField field2 = new TextField(GameText.get(515), "" + item.reserveV, 10, 2);
                            form.append(field2);
                            TextField field3 = new TextField(GameText.get(516), "" + item.reserveW, 10, 2);
                            form.append(field3);
                            form.addCommand(okCommand);
                            form.addCommand(cancelCommand2);
                            // OK and cancel on this form come back to this object as its
                            // CommandListener.
                            form.setCommandListener(this);
                        }
                        setDisplay(form);
                    }
                } else if (GameText.get(50).equals(NameString)) {
                    if ((item = shopForm.getShopItem()) == null) {
                        GameText.log("Cancel My player shop, shopitem is null");
                        return;
                    }
                    // Title 50 clears the item's scratch values, then rebuilds shopItems from the
                    // bag.
                    item.resetScratch();
                    mybag.fillShopItems(GameWorld.shopItems);
                } else {
                    // Any other kind-12 title rebuilds shopItems, then either shows text 438 when
                    // nothing is listed or sends all listed items in one request.
                    mybag.fillShopItems(GameWorld.shopItems);

                    int itemCount = GameWorld.shopItems.size();
                    if (itemCount == 0) {
                        openPage(GameText.get(386), GameText.get(438), true);
                        return;
                    } else {
                        String playerInfo = "";
                        for (int i = 0; i < itemCount; i++) {
                            item = (Card) GameWorld.shopItems.elementAt(i);
                            if (item != null) {
                                // Each non-null item adds one header made from its tier and four
                                // scratch values; the headers are joined in list order.
                                playerInfo += GameWorld.encodeHeader((byte) item.tier, (byte) item.scratch4, item.scratch1, item.scratch2, item.scratch3);
                            }
                        }
                        playerInfo = GameWorld.buildSearchRequest(playerInfo);

                        setDialogMode(0x4d);
                        GameWorld.sendRequest(playerInfo);
                    }
                }
            } else if (shopForm.kind == 11 && GameText.get(1).equals(NameString)) {
                short ln = (short) shopForm.getShopIndex();
                if ((item = shopForm.getShopItem()) == null) {
                    GameText.log("buy player item, item is null");
                    return;
                }
                command = Control.newTradeOp((byte) 1, (byte) ln, (byte) item.tier, GameWorld.player.playerId, GameWorld.lastPlayerIndex);
                // Every layer is closed before the trade is reported with code 7, and dialog mode
                // 0x0f is set afterwards.
                this.clearLayers();
                Control.alertList.addElement(command);
                GameWorld.sendControlUpdate(false, (byte) 7);
                setDialogMode(0x0f);
            }
        }
    }

    /**
     * Always returns 0; its results are commands on Control.queue, messages, or nextScreen = 20. A
     * missing target, the player's own rank 3 or a target rank of 1, 2 or 3 each stop it with its
     * own message before any op runs.
     */
    private int doControlAction(int op, int index) {
        Control command = null;
        PlayerInfo userModel;
        if ((userModel = GameWorld.getModel(index)) == null) {
            GameText.log("doControl target is null");
            return 0;
        }
        if (GameWorld.player.rank == 3) {
            openPage(GameText.get(387), GameText.get(439), false);
            return 0;
        }
        if (userModel.rank == 3) {
            openPage(GameText.get(386), GameText.get(441), false);
            return 0;
        }
        if (userModel.rank == 1) {
            openPage(GameText.get(386), GameText.get(440), false);
            return 0;
        }
        if (userModel.rank == 2) {
            openPage(GameText.get(386), GameText.get(442), false);
            return 0;
        }

        switch (op) {
            // Op 33 is refused for followers and for targets that have a leader. Flag 16384 gives
            // a move op and is checked before 32768, so a target with both gets the move op. Flag
            // 32768 shows a banner and builds nothing, and otherwise a kick op is built.
            case 33: {
                if (GameWorld.player.isFollower()) {
                    openPage(GameText.get(386), GameText.get(443), false);
                    break;
                }
                if (userModel.leader != null) {
                    openPage(GameText.get(386), GameText.get(444), false);
                    break;
                }
                if (userModel.hasFlag(16384)) {
                    command = Control.newMoveOp(GameWorld.player.playerId, userModel.playerId);
                    break;
                }
                if (userModel.hasFlag(32768)) {
                    MessageBanner.postInfo(GameText.get(445));
                    break;
                }
                command = Control.newKickOp(GameWorld.player.playerId, userModel.playerId);
                break;
            }
            case 34: {
                // Op 34 does nothing unless the player is alone. Then flag 2048 gives a join op,
                // flag 4096 shows a banner, and otherwise a leave op is built.
                if (GameWorld.player.isAlone()) {
                    if (userModel.hasFlag(2048)) {
                        command = Control.newJoinOp(GameWorld.player.playerId, index);
                        break;
                    }
                    if (userModel.hasFlag(4096)) {
                        MessageBanner.postInfo(GameText.get(445));
                        break;
                    }
                    command = Control.newLeaveOp(GameWorld.player.playerId, index);
                }
                break;
            }
            case 35: {
                // A leader's invite is registered with Control.hashAdd and also queued below. A
                // non-leader with a leader gets a passive op aimed at that leader instead.
                if (GameWorld.player.isLeader()) {
                    command = Control.newInviteOp(GameWorld.player.playerId, index);
                    Control.hashAdd(command);
                    String result = GameText.get(446);
                    result += "[" + userModel.name + "]" + GameText.get(447);
                    MessageBanner.postInfo(result);
                } else {
                    if (GameWorld.player.leader == null) {
                        MessageBanner.postInfo(GameText.get(448));
                    } else {
                        command = Control.newPassiveOp((byte) 0,
                                (byte) 0,
                                GameWorld.player.playerId,
                                GameWorld.player.leader.playerId);
                    }
                }
                break;
            }
            case 36: {
                // Op 36 builds the same passive op only when the player is not alone and has a
                // leader.
                if (!GameWorld.player.isAlone()) {
                    if (GameWorld.player.leader != null) {
                        command = Control.newPassiveOp((byte) 0,
                                (byte) 0,
                                GameWorld.player.playerId,
                                GameWorld.player.leader.playerId);
                    }
                }
                break;
            }
            case 50: {
                // Op 50 queues nothing; it only sets up the fight target, map index -3 and battle
                // time 0, and sets nextScreen to 20.
                GameWorld.currentMapIndex = -3;
                GameWorld.battleTime = 0;
                GameText.fightTargetIndex = index;
                nextScreen = 20;
                break;
            }
            default:
                break;
        }
        if (command != null) {
            // Resetting lastActionTime to 0 marks the queue as having new work.
            Control.queue.addElement(command);
            lastActionTime = 0L;
        }
        return 0;
    }

}
