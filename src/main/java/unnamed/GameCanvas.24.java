package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import mi.MainMidlet;

/**
 * Main game canvas that turns menu and list choices into queued ActionQueue requests. The pending
 * action and its target live in shared statics, so one choice can span several screens.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    private static Command cmdBack = null;
    private static byte lastAction = -1;
    private static Command cmdOk;
    private static Command cmdMenu;
    private static Command cmdAction;
    private static int menuState = 0;
    /**
     * selectedIndex holds a pending role action code and pageIndex a target player id, with 0
     * meaning none. handleMainMenu sets them and handleMapClick consumes them, then resets both to
     * 0.
     */
    public static int selectedIndex = 0;
    public static int pageIndex = 0;
    /**
     * Reset to 0 each time a request is appended to ActionQueue.queue.
     */
    public static long lastTick = 0L;
    private static boolean busy2 = false;
    public static long startTime;
    private Unit2[] buttons;
    public static String inputText = "";
    public static int[] buffer;
    private boolean firstFrame = true;
    private static Graphics screenGraphics;
    private static int frameCount = 0;
    public static int tickCount = 0;
    private static short key = -1;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static boolean canMove = true;
    private static int focusIndex = -1;
    private byte dirtyFlag = 0;
    public static HitArea leftKeyArea = null;
    public static HitArea rightKeyArea = null;
    private static int listIndex;
    private static byte pendingState = 0;
    private static StringItem infoItem = null;
    public static String bannerText = "";
    public static Vector messageList = new Vector();
    /**
     * Maps rows of the map-click list to player ids. The value -999 marks a row with no player.
     */
    private static int[] commandIds = null;
    public static MapInfo cachedRecords;
    private static boolean locked;
    private byte cursorMode = 0;
    public static Vector messageQueue;
    /** With it set, a PK request always goes through the prompt (createPrompt), whatever the level gap. */
    private static boolean forceMode = false;

    /**
     * Action 0 is a selection and action 1 a dismissal. Only the entry matching Strings.get(54)
     * builds a shop request. Every other selection goes to handleSelection.
     */
    private void onMenuItemChosen(ListWidget list, int action) {
        if (action == 0) {
            String selection = list.getSelection();
            if (!GameUtils.text(54).equals(selection)) {
                this.removeItem(list);
                return;
            }
            ShopItemScreen shop = (ShopItemScreen) list.getUserData();
            short slot = shop.getBagSlot();
            Item2 item = shop.getBagItem();
            // An item counts as restricted if either its bind state or its lock state is positive.
            // It is refused only while Strings.isRestricted() holds.
            boolean restricted = item.hasFlagB2() || item.isLocked();
            if (restricted && GameUtils.isOperational()) {
                this.showHelp();
                return;
            }
            Command2 request = Command2.newTradeOp(shop.panelType, (byte) slot, (byte) item.tier, DataLoader.localPlayer.id, DataLoader.selectedId);
            this.clearScreens();
            Command2.alertList.addElement(request);
            DataLoader.sendUpdateSimple(false, (byte) 7);
            int loadingState = 15;
            startWaiting(false);
            String targetName = DataLoader.buildShopUrl(DataLoader.selectedId);
            DataLoader.sendRequest(targetName);
            int textState = 80;
            startWaiting(false);
        } else if (action == 1) {
            this.removeItem(list);
        }
    }

    /**
     * Checks run in order and the first refusal returns. Action 41 skips all role and engagement
     * checks. At most one request is appended at the end, and the result is always 0.
     */
    private int performRoleAction(int action, int targetId) {
        Command2 request = null;
        Unit2 target = DataLoader.getObject(targetId);
        if (target == null) {
            return 0;
        }
        if (action == 41) {
            Command2 link = Command2.createLink(DataLoader.localPlayer.id, target.id);
            Command2.queue.addElement(link);
            lastTick = 0L;
            return 0;
        }
        if (DataLoader.localPlayer.tier == 3) {
            showMessage(GameUtils.text(327), GameUtils.text(1043), false);
            return 0;
        }
        if (target.tier == 3) {
            showMessage(GameUtils.text(327), GameUtils.text(1045), false);
            return 0;
        }
        if (target.tier == 1) {
            showMessage(GameUtils.text(327), GameUtils.text(1044), false);
            return 0;
        }
        // Busy checks apply only when the team is full or autoConnect is on.
        boolean checkBusy;
        if (!GameState.isTeamFull() && !autoConnect) {
            checkBusy = false;
        } else {
            checkBusy = true;
        }

        switch (action) {
            // Branch order decides the request. A target with both flag 16384 and flag 32768 gets
            // createPlayerAction, because 16384 is tested first.
            case 33:
                if (DataLoader.localPlayer.isChild()) {
                    showMessage(GameUtils.text(327), GameUtils.text(1047), false);
                } else if (target.parent != null) {
                    showMessage(GameUtils.text(327), GameUtils.text(1048), false);
                } else if (checkBusy && !GameState.isPlayerBusy(target)) {
                    showMessage(GameUtils.text(327), GameUtils.text(1184), false);
                } else if (target.hasMask(16384)) {
                    request = Command2.newMoveOp(DataLoader.localPlayer.id, target.id);
                } else if (target.hasMask(32768)) {
                    MessageOverlay.postText(GameUtils.text(1049));
                } else {
                    request = Command2.newKickOp(DataLoader.localPlayer.id, target.id);
                }
                break;
            case 34:
                if (DataLoader.localPlayer.isOrphan()) {
                    if (checkBusy && !GameState.isPlayerBusy(target)) {
                        showMessage(GameUtils.text(327), GameUtils.text(1184), false);
                    } else {
                        // The request goes to the target's partner when it has one, otherwise to
                        // the target itself. The partner's flags are the ones tested.
                        Unit2 leader = target.parent;
                        if (leader == null) {
                            leader = target;
                        }
                        int leaderId = leader.id;
                        if (leader.hasMask(2048)) {
                            request = Command2.newJoinOp(DataLoader.localPlayer.id, leaderId);
                        } else if (leader.hasMask(4096)) {
                            MessageOverlay.postText(GameUtils.text(1049));
                        } else {
                            request = Command2.newLeaveOp(DataLoader.localPlayer.id, leaderId);
                        }
                    }
                }
                break;
            case 35:
                if (!DataLoader.localPlayer.isRoot()) {
                    if (DataLoader.localPlayer.parent == null) {
                        MessageOverlay.postText(GameUtils.text(344));
                    } else {
                        request = Command2.newPassiveOp((byte) 0, (byte) 0, DataLoader.localPlayer.id, DataLoader.localPlayer.parent.id);
                    }
                } else {
                    // This request is passed to ActionQueue.enqueue here. Being non-null, it is
                    // also appended to ActionQueue.queue below.
                    request = Command2.newInviteOp(DataLoader.localPlayer.id, targetId);
                    Command2.hashAdd(request);
                    String notice = new StringBuffer().append(GameUtils.text(342)).append("[").append(target.name).append("]").append(GameUtils.text(343)).toString();
                    MessageOverlay.postText(notice);
                }
                break;
            case 36:
                if (!DataLoader.localPlayer.isOrphan()) {
                    if (DataLoader.localPlayer.parent != null) {
                        request = Command2.newPassiveOp((byte) 0, (byte) 0, DataLoader.localPlayer.id, DataLoader.localPlayer.parent.id);
                    }
                }
                break;
            case 50:
                // The target must be at least level 10.
                if (target.level < 10) {
                    String notice = new StringBuffer().append(10).append(GameUtils.text(1212)).toString();
                    MessageOverlay.postText(notice);
                    return 0;
                }

                if (checkBusy && GameState.isPlayerBusy(target)) {
                    String notice = GameUtils.text(1185);
                    MessageOverlay.postText(notice);
                    return 0;
                }

                // A level gap of 5 or more, or forceMode, sends a prompt. Levels 30 and 24 give a
                // gap of 6 and a prompt. Levels 30 and 27 give a gap of 3, which queues a short
                // action of kind -3 instead.
                int levelGap = Math.abs(DataLoader.localPlayer.level - target.level);
                if (forceMode || levelGap >= 5) {
                    request = Command2.createPrompt(DataLoader.localPlayer.id, targetId);
                } else {
                    queueAction(0, targetId, (short) -3);
                }
                break;
            default:
                break;
        }

        if (request != null) {
            Command2.queue.addElement(request);
            lastTick = 0L;
        }

        return 0;
    }

    /**
     * Any mode other than 0 only starts loading and sets busy2; nothing is queued. With mode 0 and
     * a targetId of 0 or less, mode (0) is sent as the target.
     */
    public static void queueAction(int mode, int targetId, short kind) {
        startWaiting(true);
        busy2 = true;
        int playerId = DataLoader.localPlayer.id;

        Command2 request;
        if (mode == 0) {
            if (targetId <= 0) {
                request = Command2.newShortOp(kind, playerId, mode);
            } else {
                request = Command2.newShortOp(kind, playerId, targetId);
            }

            Command2.queue.addElement(request);
        }

        lastTick = 0L;
    }

    /**
     * Runs the player context menu built in handleMapClick for the player in pageIndex. Options
     * that map to a role action set actionCode, and most others return directly.
     */
    private void handleMainMenu(ListWidget list) {
        boolean otherOption = true;
        int actionCode = 0;
        Unit2 target = DataLoader.getObject(pageIndex);
        String selection = list.getSelection();
        if (GameUtils.text(37).equals(selection)) {
            // Map flag bit 4 forbids teaming and also blocks the option handled at
            // Strings.get(38).
            if ((TileMap.flagsOf(DataLoader.currentMap.kind) & 4) == 4) {
                this.clearScreens();
                showMessage(GameUtils.text(327), "该地图不允许组队", false);
                return;
            }

            actionCode = 33;
        } else if (GameUtils.text(64).equals(selection)) {
            if (target == null || !target.isNetwork()) {
                showMessage(null, GameUtils.text(339), true);
                return;
            }

            this.setTitleAndShow(target.name);
            return;
        } else if (GameUtils.text(107).equals(selection)) {
            this.removeItem(list);
            if (target == null) {
                return;
            }

            if (target.tier != 3) {
                showMessage(GameUtils.text(327), GameUtils.text(345), true);
                return;
            }

            String targetName = DataLoader.buildShopUrl(pageIndex);
            DataLoader.selectedId = pageIndex;
            DataLoader.sendRequest(targetName);
            int textState = 80;
            startWaiting(false);
            return;
        } else if (GameUtils.text(38).equals(selection)) {
            if ((TileMap.flagsOf(DataLoader.currentMap.kind) & 4) == 4) {
                this.clearScreens();
                showMessage(GameUtils.text(327), "该地图不允许组队", false);
                return;
            }

            actionCode = 34;
        } else if (GameUtils.text(39).equals(selection)) {
            actionCode = 36;
        } else if (GameUtils.text(40).equals(selection)) {
            actionCode = 35;
        } else if (GameUtils.text(48).equals(selection)) {
            // Map flag bit 8 forbids PK. The acting player must also be at least level 10.
            if ((TileMap.flagsOf(DataLoader.currentMap.kind) & 8) == 8) {
                this.clearScreens();
                showMessage(GameUtils.text(327), "该地图不允许PK", false);
                return;
            }

            if (DataLoader.localPlayer.level < 10) {
                this.clearScreens();
                showMessage(GameUtils.text(327), new StringBuffer().append(10).append(GameUtils.text(1212)).toString(), false);
                return;
            }

            actionCode = 50;
        } else if (GameUtils.text(965).equals(selection)) {
            this.clearScreens();
            if (target == null) {
                showMessage(null, GameUtils.text(339), true);
                return;
            }

            DataLoader.sendRequest(DataLoader.buildSelectUrl(pageIndex, selectedSlot));

            int textState = 35;
            startWaiting(false);
            return;
        } else {
            if (GameUtils.text(963).equals(selection)) {
                if (target != null && target.isMarried()) {
                    this.clearScreens();
                    showMessage(GameUtils.text(327), GameUtils.text(1353), false);
                    return;
                }

                // otherOption is cleared so none of the checks below can override action 41.
                actionCode = 41;
                otherOption = false;
            }

            if (otherOption) {
                if (GameUtils.text(99).equals(selection)) {
                    clearScreens();
                    if (target == null) {
                        showMessage(null, GameUtils.text(339), true);
                        return;
                    }

                    this.handleChatInput(target.name);
                    return;
                } else if (GameUtils.text(100).equals(selection)) {
                    clearScreens();
                    if (target == null) {
                        showMessage(null, GameUtils.text(339), true);
                        return;
                    }

                    this.handleWhisperInput(target.name);
                    return;
                } else if (GameUtils.text(146).equals(selection)) {
                    openItemAction(pageIndex, (byte) 0);
                    return;
                } else if (GameUtils.text(982).equals(selection)) {
                    this.showRoleSlots(target);
                    return;
                } else if (GameUtils.text(147).equals(selection)) {
                    openItemAction(pageIndex, (byte) 1);
                    return;
                } else if ("发送邮件".equals(selection)) {
                    MailComposePanel mailPanel = new MailComposePanel(DataLoader.localPlayer.id, DataLoader.localPlayer.name, GameRenderer.screenWidth, GameRenderer.screenHeight);
                    mailPanel.setOffset((byte) 5, (byte) 1);
                    mailPanel.setListener(this);
                    this.pushScreen(mailPanel);
                    // The mail label is set after the panel is pushed. It is left unset if getMail
                    // returns null.
                    PetStats mail = mailPanel.getMail();
                    if (mail == null) {
                        return;
                    }

                    mail.label = target.name;
                    return;
                } else if (GameUtils.text(933).equals(selection)) {
                    this.clearScreens();
                    addBuyActionChecked(pageIndex);
                    return;
                } else if ("宠物资料".equals(selection)) {
                    Unit2 spouse = null;
                    if (target != null) {
                        spouse = target.twin;
                    }

                    if (target != null && spouse != null) {
                        applyPetOption(target.id, spouse.id, selection);
                        petOwnerName = target.name;
                        return;
                    }

                    showMessage(null, GameUtils.text(339), true);
                    return;
                }
            }
        }

        // An actionCode of 0 only clears the buttons. With no target yet (pageIndex 0), the code
        // is parked in selectedIndex and a target list is opened. Otherwise the action runs
        // immediately and pageIndex is cleared.
        if (actionCode == 0) {
            buttons = null;
            clearScreens();
        } else if (pageIndex == 0) {
            selectedIndex = actionCode;
            findNearest(DataLoader.localPlayer, 5);
            buttons = null;
            clearScreens();
        } else {
            buttons = null;
            clearScreens();
            this.performRoleAction(actionCode, pageIndex);
            pageIndex = 0;
        }
    }

    /**
     * Each attribute value is used as an index into Strings.attrValueNames, raceNames or
     * classNameIds. A value outside those arrays throws.
     */
    private void showCharacterInfo(Unit character) {
        if (character == null) {
            return;
        }

        String title = character.name;
        StringBuffer text = new StringBuffer();
        text.append(new StringBuffer().append("人物ID：").append(character.id).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.localizedAt(12)).append("：").append(GameUtils.lookNames[character.getStat((byte) 12)]).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.localizedAt(10)).append("：").append(character.getStat((byte) 10)).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.localizedAt(14)).append("：").append(GameUtils.raceNames[character.sizeCode]).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.localizedAt(13)).append("：").append(GameUtils.classNames[character.depth]).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.text(952)).append("：").append(character.name).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.text(410)).append("：").append(character.getStat((byte) 96)).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.text(411)).append("：").append(character.getStat((byte) 93)).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.text(386)).append("：").append(character.getStat((byte) 94)).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.text(412)).append("：").append(character.getStat((byte) 95)).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.text(413)).append("：").append(character.getStat((byte) 97)).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.text(414)).append("：").append(character.getStat((byte) 98)).append("\n").toString());
        text.append(new StringBuffer().append(GameUtils.text(415)).append("：").append(character.getStat((byte) 99)).toString());
        showMessage(title, text.toString(), true);
    }

    /**
     * Shows one row per child slot, so a childCount of 0 gives an empty list. pageIndex is set so
     * the list's later handling refers to this player.
     */
    private void showRoleSlots(Unit2 player) {
        if (player == null) {
            return;
        }

        pageIndex = player.id;
        String[][] rows = new String[player.children == null ? 0 : player.children.size()][2];

        for (int row = 0; row < rows.length; ++row) {
            rows[row][0] = new StringBuffer().append(GameUtils.text(151)).append(row + 1).toString();
            rows[row][1] = GameUtils.text(42);
        }

        // The dialog is smaller than the screen by half of centerX and half of centerY. A 240
        // screenWidth with a centerX of 120 gives 180.
        ListView listView = (ListView) ListView.createCentered(GameRenderer.screenWidth - GameRenderer.centerX / 2, GameRenderer.screenHeight - GameRenderer.centerY / 2, new String[]{player.name}, rows);
        listView.type = (short) 173;
        listView.setOffset((byte) 0, (byte) 1);
        listView.setListener(this);
        this.pushScreen(listView);
    }

    /**
     * Stores the player id and action in the shared statics before the preview opens. The image
     * arrives later through deliverData.
     */
    private static void openImagePreview(int playerId, int action) {
        pageIndex = playerId;
        selectedIndex = action;
        Screen preview = new ImagePreviewScreen(pageIndex);
        preview.setOffset((byte) -1, (byte) 1);
        preview.setListener(MainMidlet.gameCanvas);
        MainMidlet.gameCanvas.pushScreen(preview);
        Prefetcher.request(2048, null);
    }

    /**
     * The data is applied only if the preview is still the current screen. Otherwise, or when no
     * screen is shown, it is dropped.
     */
    public static void deliverData(byte[] data) {
        Screen screen = MainMidlet.gameCanvas.peekScreen();
        if (screen == null) {
            return;
        }
        if (screen instanceof ImagePreviewScreen) {
            ImagePreviewScreen preview = (ImagePreviewScreen) screen;
            preview.setImage(data);
        }
    }

    /**
     * An empty page opens the service's default start page, and myAlbum opens the player's own
     * album. The player id is passed as a string.
     */
    private static void openAlbum(boolean myAlbum) {
        MenuCanvas.shown = false;
        MenuCanvas.reset();
        String page = "";
        if (myAlbum) {
            page = "lkt/bbs/myalbum.do";
        }

        MenuCanvas.show(MainMidlet.instance, MainMidlet.gameCanvas, GameUtils.serviceName, new StringBuffer().append("").append(DataLoader.localPlayer.id).toString(), GameRenderer.screenWidth, GameRenderer.screenHeight, -6, -7, GameUtils.serviceUrl, page, DataLoader.userName, DataLoader.hintText, DataLoader.channelId, GameUtils.currentServer, DataLoader.version);
        // Without a command sprite sheet the menu is shown without any cached icons.
        if (GameRenderer.cmdSheet == null) {
            return;
        }
        int width = GameRenderer.cmdWidth;
        int height = GameRenderer.cmdFrameHeight;

        // icons and labels are paired by index, so both arrays must keep the same length and
        // order.
        byte[] icons = new byte[]{3, 0, 1, 4};
        String[] labels = new String[]{GameUtils.text(695), GameUtils.text(694), GameUtils.text(697), GameUtils.text(696)};

        // render each command icon onto its own image for the menu
        for (int index = 0; index < icons.length; ++index) {
            Image image = Image.createImage(width, height);
            Graphics graphics = image.getGraphics();
            // Each icon is drawn over an opaque solid background of the frame size.
            graphics.setColor(11762776);
            graphics.fillRect(0, 0, width, height);
            GameRenderer.drawCmdIcon(graphics, icons[index], 0, 0);

            MenuCanvas.instance.cacheImage(image, labels[index]);
        }
    }

    private void openCharacterScreen(Unit character) {
        if (character == null) {
            return;
        }

        Screen screen = new PetScreen3((short) 20, character, GameRenderer.screenWidth, GameRenderer.screenHeight);
        screen.setOffset((byte) -1, (byte) 1);
        screen.setListener(this);
        this.pushScreen(screen);
    }

    /**
     * selected is bounds-checked against commandIds. Any miss, -999 row or unknown player releases
     * the hold flag and does nothing else.
     */
    private void handleMapClick(ListWidget list) {
        int selected = list.getSelectedIndex();
        if (commandIds == null) {
            clearScreens();
            return;
        }

        if (selected >= 0 && selected < commandIds.length) {
            int playerId;
            if ((playerId = commandIds[selected]) == -999) {
                clearScreens();
                return;
            }
            Unit2 clicked = DataLoader.getObject(playerId);
            if (clicked == null) {
                clearScreens();
                return;
            }
            pageIndex = playerId;
            // With no pending action, a context menu for the clicked player is built. With a
            // pending action, that action is applied to this player, and both statics are reset.
            if (selectedIndex == 0) {
                if (pageIndex != 0) {
                    String[] options = null;
                    Unit2 self = DataLoader.localPlayer;
                    Unit2 target = DataLoader.getObject(pageIndex);
                    if (target != null) {
                        Vector items = new Vector();
                        items.addElement(GameUtils.text(64));
                        if (target.tier == 3) {
                            items.addElement(GameUtils.text(107));
                        }

                        items.addElement(GameUtils.text(99));
                        items.addElement(GameUtils.text(100));
                        items.addElement("发送邮件");
                        items.addElement(GameUtils.text(933));
                        // The option for Strings.get(965) is offered only for a role-1 target when
                        // the acting player is not role 3.
                        if (target.tier == 1 && self.tier != 3) {
                            items.addElement(GameUtils.text(965));
                        }

                        if (self.guildRank == 4 || self.guildRank == 3) {
                            items.addElement(GameUtils.text(963));
                        }

                        if (!self.isChild() && target.isOrphan()) {
                            items.addElement(GameUtils.text(37));
                        }

                        if (self.isOrphan()) {
                            items.addElement(GameUtils.text(38));
                        }

                        if (self.isChild()) {
                            items.addElement(GameUtils.text(39));
                        }

                        if (self.isRoot() && Unit2.sameGroup(self, target)) {
                            items.addElement(GameUtils.text(40));
                        }

                        boolean checkBusy;
                        // The option for Strings.get(48) is offered only to a non-leader who is
                        // not paired with the target. The team must also not be full and
                        // autoConnect must be off, the same rule performRoleAction uses for
                        // checkBusy.
                        if (!self.isChild() && !Unit2.sameGroup(self, target)) {
                            if (!GameState.isTeamFull() && !autoConnect) {
                                checkBusy = false;
                            } else {
                                checkBusy = true;
                            }

                            if (!checkBusy) {
                                items.addElement(GameUtils.text(48));
                            }
                        }

                        items.addElement(GameUtils.text(146));
                        items.addElement(GameUtils.text(147));
                        // The option for Strings.get(982) appears only when the target has child
                        // slots, matching what showRoleSlots lists.
                        if (target.children != null && target.children.size() > 0) {
                            items.addElement(GameUtils.text(982));
                        }

                        if (target.hasTwin()) {
                            items.addElement("宠物资料");
                        }

                        options = new String[items.size()];
                        items.copyInto(options);
                    }

                    if (options != null) {
                        buttons = null;
                        ListWidget menu;
                        (menu = new ListWidget((short) 51, options)).setOffset((byte) -1, (byte) 1);
                        menu.setListener(this);
                        this.pushScreen(menu);
                    }
                }
                return;
            }
            clearScreens();
            this.performRoleAction(selectedIndex, pageIndex);
            selectedIndex = 0;
            pageIndex = 0;
            return;
        }
        clearScreens();
    }

}
