package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    private static Command cmdLeft = null;
    private static Command cmdRight = null;
    private static byte pendingKey = -1;
    private static byte actionState = -1;
    private static Command backCommand;
    private static int frameCounter = 0;
    private static int menuState = 0;
    private static int screenState = 0;
    public static int sharedIndex = 0;
    public static int sharedCount = 0;
    private static long waitDeadline = 0L;
    private static boolean busy;
    private static int progress = -1;
    private static boolean busy2 = false;
    private static boolean waitingForAccount = false;
    public static final String[] npcSprites = {"npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"};
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    private static byte mode = 4;
    public static int pageIndex2 = 0;
    public static boolean touchActive = false;
    private static int focusIndex2 = -1;
    private static int busyTicks = 0;
    public static boolean renderEnabled = true;
    public static Animation leftKeyArea = null;
    public static Animation rightKeyArea = null;
    private static boolean fullScreen = false;
    private static int bottomBarHeight;
    private static boolean animating = true;
    public static Vector eventQueue = new Vector<>();
    private static BattleScene activeDialog2;
    private int listCursor = 0;
    public static short actionId;
    private Vector chatLines = new Vector<>();
    private int screenCount = 0;
    private static String[] textLines;
    public static Vector notices;

    public final void onAction(short s) {
        this.clearScreens();
        if (s == 38) {
            this.requestChannel(0, 0);
            return;
        } else if (s == 39) {
            this.requestChannel(1, 0);
            return;
        } else if (s == 49) {
            Vector vector = new Vector();
            vector.addElement("浏览家园仓库");
            vector.addElement("升级家园仓库");
            vector.addElement(GameUtils.text(697));
            if (vector.size() == 0) {
                return;
            }
            String[] strArr = new String[vector.size()];
            vector.copyInto(strArr);
            // Menu width is the widest label plus 4, clamped to [100, screenWidth - 20]. For
            // example, labels 80 px wide give 84, which is raised to 100. The cap is applied last,
            // so on a screen narrower than 120 px it wins over the minimum.
            int i = GameUtils.maxTextWidth(strArr) + 4;
            if (i < 100) {
                i = 100;
            }
            if (i >= GameRenderer.screenWidth - 20) {
                i = GameRenderer.screenWidth - 20;
            }
            ListWidget screen = new ListWidget(-1, -1, i, GameRenderer.centerY - 10, strArr);
            screen.applyAltColors();
            screen.type = 221;
            screen.setOffset((byte) 0, (byte) 1);
            screen.setListener(this);
            this.pushScreen(screen);
            return;
        } else if (s == 50) {
            Vector vector = new Vector();
            vector.addElement("升级家园温泉");
            vector.addElement("获得温泉物品");
            vector.addElement(GameUtils.text(697));
            if (vector.size() == 0) {
                return;
            }
            String[] strArr = new String[vector.size()];
            vector.copyInto(strArr);
            int i = GameUtils.maxTextWidth(strArr) + 4;
            if (i < 100) {
                i = 100;
            }
            if (i >= GameRenderer.screenWidth - 20) {
                i = GameRenderer.screenWidth - 20;
            }
            ListWidget screen = new ListWidget(-1, -1, i, GameRenderer.centerY - 10, strArr);
            screen.applyAltColors();
            screen.type = 223;
            screen.setOffset((byte) 0, (byte) 1);
            screen.setListener(this);
            this.pushScreen(screen);
            return;
        } else if (s == 44) {
            Vector vector = new Vector();
            vector.addElement("新婚玩家列表");
            vector.addElement("申请幸福小窝");
            vector.addElement("我获得的祝福");
            vector.addElement(GameUtils.text(697));
            if (vector.size() == 0) {
                return;
            }
            String[] strArr = new String[vector.size()];
            vector.copyInto(strArr);
            int i = GameUtils.maxTextWidth(strArr) + 4;
            if (i < 100) {
                i = 100;
            }
            if (i >= GameRenderer.screenWidth - 20) {
                i = GameRenderer.screenWidth - 20;
            }
            ListWidget screen = new ListWidget(-1, -1, i, GameRenderer.centerY - 10, strArr);
            screen.applyAltColors();
            screen.type = 209;
            screen.setOffset((byte) 0, (byte) 1);
            screen.setListener(this);
            this.pushScreen(screen);
            return;
        } else if (s == 52) {
            Vector vector = new Vector();
            vector.addElement("查看当天中式婚礼");
            vector.addElement("查看当天西式婚礼");
            vector.addElement(GameUtils.text(697));
            if (vector.size() == 0) {
                return;
            }
            String[] strArr = new String[vector.size()];
            vector.copyInto(strArr);
            int i = GameUtils.maxTextWidth(strArr) + 4;
            if (i < 100) {
                i = 100;
            }
            if (i >= GameRenderer.screenWidth - 20) {
                i = GameRenderer.screenWidth - 20;
            }
            ListWidget screen = new ListWidget(-1, -1, i, GameRenderer.centerY - 10, strArr);
            screen.applyAltColors();
            screen.type = 211;
            screen.setOffset((byte) 0, (byte) 1);
            screen.setListener(this);
            this.pushScreen(screen);
            return;
        } else if (s == 45) {
            Vector vector = new Vector();
            vector.addElement("申请举办中式婚礼");
            vector.addElement("申请举办西式婚礼");
            vector.addElement("发放请帖");
            vector.addElement(GameUtils.text(697));
            if (vector.size() == 0) {
                return;
            }
            String[] strArr = new String[vector.size()];
            vector.copyInto(strArr);
            int i = GameUtils.maxTextWidth(strArr) + 4;
            if (i < 100) {
                i = 100;
            }
            if (i >= GameRenderer.screenWidth - 20) {
                i = GameRenderer.screenWidth - 20;
            }
            ListWidget screen = new ListWidget(-1, -1, i, GameRenderer.centerY - 10, strArr);
            screen.applyAltColors();
            screen.type = 211;
            screen.setOffset((byte) 0, (byte) 1);
            screen.setListener(this);
            this.pushScreen(screen);
            return;
        } else if (s == 46) {
            // Resets the shared page counter so this list request starts from page 0.
            pageIndex2 = 0;
            String command = DataLoader.buildItemListUrl((byte) 16, (byte) 0, (byte) (pageIndex2), (byte) 20, 0);
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        } else if (s == 47) {
            String command = "xwedding_ready";
            DataLoader.sendCommand(command);
            this.startWaiting(false);
            return;
        } else if (s == 48) {
            String command = "xwedding_candy";
            DataLoader.sendCommand(command);
            this.startWaiting(false);
            return;
        } else if (s == 51) {
            String command = "xwedding_restart";
            DataLoader.sendCommand(command);
            this.startWaiting(false);
            return;
        } else if (s == 40) {
            String command = GameData.buildStatusRequest();
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        } else if (s == 41) {
            String command = GameData.buildInfoRequest();
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        } else if (s == 42) {
            this.showTeamSortMenu(0);
            return;
        } else if (s == 43) {
            String command = GameData.buildRecordRequest();
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        } else if (s == 35) {
            this.showForm((byte) 9, (new StringBuffer().append(GameUtils.text(512)).append(GameUtils.text(958))).toString(), "");
            return;
        } else if (s == 33) {
            Screen screen = new PetScreen3((short) 133, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight);
            screen.setOffset((byte) -1, (byte) 1);
            screen.setListener(this);
            this.pushScreen(screen);
            // The message is requested after the screen is opened.
            this.showMessage(GameUtils.text(327), GameUtils.text(1278), true);
            return;
        } else if (GameData.categoryOf(s) == 5) {
            String command = DataLoader.buildItemRequest(s);
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        } else if (GameData.categoryOf(s) == 10) {
            String command = GameData.buildGiftRequest(s);
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        } else if (s == 34) {
            Screen screen = new PetScreen((short) 134, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight);
            screen.setOffset((byte) 0, (byte) 1);
            screen.setListener(this);
            this.pushScreen(screen);
            return;
        } else if (s == 32) {
            String[] teamNames = GameText.teamNames;
            int i = GameUtils.maxTextWidth(teamNames) + 20;
            // The width is only reduced when it exceeds the screen. On a 176-wide screen, 180
            // becomes 166, while 172 is kept.
            if (i > GameRenderer.screenWidth) {
                i = GameRenderer.screenWidth - 10;
            }
            ListWidget screen = new ListWidget(-1, -1, i, -1, teamNames, new Image[0]);
            screen.type = (short) 128;
            screen.setOffset((byte) 0, (byte) 1);
            screen.setListener(this);
            screen.applyAltColors();
            this.pushScreen(screen);
            return;
        } else if (s == 20) {
            Screen screen = new PetScreen3((short) 19, DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight);
            screen.setOffset((byte) -1, (byte) 1);
            screen.setListener(this);
            this.pushScreen(screen);
            return;
        } else if (s == 36) {
            this.showSkillMenu();
            return;
        } else if (s == 3999) {
            if (!GameData.isRosterAvailable()) {
                this.showMessage(GameUtils.text(7), GameUtils.text(1321), false);
                return;
            }
            String command = GameData.buildQueryRequest(3);
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        } else if (s == 37) {
            Screen screen = new Roster();
            screen.setOffset((byte) 0, (byte) 1);
            screen.setListener(this);
            this.pushScreen(screen);
            return;
        } else if (s == 23) {
            String[] mapNames = GameText.mapNames;
            int i = GameUtils.maxTextWidth(mapNames) + 20;
            if (i > GameRenderer.screenWidth) {
                i = GameRenderer.screenWidth - 10;
            }
            ListWidget screen = new ListWidget(-1, -1, i, -1, mapNames, new Image[0]);
            screen.type = (short) 61;
            screen.setOffset((byte) 0, (byte) 1);
            screen.setListener(this);
            screen.applyAltColors();
            this.pushScreen(screen);
            return;
        } else if (s == 26) {
            String command = DataLoader.buildMapRequest(-1);
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        } else if (s == 25) {
            submitSelection(0, (byte) 0);
            return;
        } else if (s >= 27 && s <= 28) {
            // The entry is queued before ActionQueue.encode(true) runs, so the encoded data
            // includes it.
            Command2 aQ = Command2.newSkillAlterOp((byte) 30, (short) 0,
                    DataLoader.localPlayer.id, 4);
            Command2.queue.addElement(aQ);
            String command = DataLoader.buildBuyUrl(s, Command2.drainAndEncode(true));
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        } else if (s >= 24 && s <= 31) {
            this.showMessage(GameUtils.text(7), GameUtils.text(1236), false);
            return;
        } else {
            // Every id not handled above is stored in GameData.lastMenuAction and sent as a
            // generic menu request.
            GameData.lastMenuAction = s;
            String command = GameData.buildMenuRequest(s);
            DataLoader.sendRequest(command);
            this.startWaiting(false);
            return;
        }
    }

    public final void paint(Graphics g) {
        // paintSuspended starts as true, so nothing is drawn until other code clears it.
        if (animating) {
            return;
        }
        // Kept in a static field for use by the drawing helpers during this paint.
        screenGraphics = g;
        if (g.getFont() != GameUtils.smallFont) {
            screenGraphics.setFont(GameUtils.smallFont);
        }
        this.runState(screenState, 4, 0);
        Screen ee = this.peekScreen();
        if (ee != null) {
            // The whole stack is painted only when the top screen is visible. Otherwise only the
            // top screen is painted.
            if (ee.isVisible()) {
                // Paint every stacked screen from the bottom up
                int size = chatLines.size();
                for (int i = 0; i < size; i++) {
                    Screen layer = (Screen) this.chatLines.elementAt(i);
                    if (layer != null) {
                        layer.paint(screenGraphics, 0, 0);
                    }
                }
            } else {
                ee.paint(screenGraphics, 0, 0);
            }
        }
        if ((Crypto.failCount > 0) && screenState != 1) {
            // The notice band sits just above the vertical centre. For example, centerY 104 with a
            // 16 px font gives y = 94.
            int y = GameRenderer.centerY - (GameUtils.lineHeight >> 1) - 2;
            String text = GameUtils.text(532);
            screenGraphics.setColor(6310728);
            screenGraphics.fillRect(0, y, GameRenderer.screenWidth, GameUtils.lineHeight);
            GameRenderer.drawOutlinedText(
                    screenGraphics, 4522808, 16776437, text, GameRenderer.centerX, y,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (busy2) {
            int y = GameRenderer.centerY - (GameUtils.lineHeight >> 1) - 2;
            String text = GameUtils.text(919);
            // One dot is added per three ticks. With loadingTicks at its initial -1, -1 / 3
            // truncates to 0, so no dots show; at 7 ticks there are two.
            int n = progress / 3;
            for (int i = 0; i < n; i++) {
                text = (new StringBuffer()).append(text).append(".").toString();
            }
            // Outside state 34 the dotted text is thrown away and replaced by text 1214, so the
            // dots only ever show in state 34.
            if (screenState != 34) {
                text = GameUtils.text(1214);
            }
            screenGraphics.setColor(6310728);
            screenGraphics.fillRect(0, y, GameRenderer.screenWidth, GameUtils.lineHeight);
            GameRenderer.drawOutlinedText(
                    screenGraphics, 4522808, 16776437, text, GameRenderer.centerX, y,
                    Graphics.HCENTER | Graphics.TOP);
        }
        if (busy) {
            drawWaiting(screenGraphics);
            // noticeTime 0 means no notice is scheduled. Otherwise the text appears once the
            // current time passes it.
            if (System.currentTimeMillis() > waitDeadline && waitDeadline != 0L) {
                screenGraphics.setColor(6310728);
                String n1 = GameUtils.text(1237);
                int width = GameUtils.smallFont.stringWidth(n1);
                // Subtraction binds tighter than >>, so this is (screenWidth - width) / 2. For
                // example, 176 wide with 60 px of text starts at x = 58.
                screenGraphics.fillRect(GameRenderer.screenWidth - width >> 1, 0, width, GameUtils.lineHeight);
                screenGraphics.setColor(16709814);
                screenGraphics.drawString(
                        n1, GameRenderer.centerX, 0, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            boolean isDialog = (activeDialog2 != null);
            MessageOverlay.paintAll(screenGraphics, isDialog);
            // The clip is reset to the full screen after scene painting, before the top bars are
            // drawn.
            screenGraphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            // An open screen supplies the bar offsets. Without one, the soft key labels are used,
            // except in state 1.
            if (ee != null) {
                GameRenderer.drawTopBars(screenGraphics, ee.offsetX, ee.offsetY);
            } else if (screenState != 1) {
                GameRenderer.drawTopBars(screenGraphics, pendingKey, actionState);
            }
        }
        if (GameRenderer.effectType != -1) {
            GameRenderer.drawHitEffect(screenGraphics, GameRenderer.effectType);
        }
        if (GameUtils.numpadMode == 1) {
            // The bottom bar lies below screenHeight. It is painted under its own clip, which is
            // restored afterwards.
            screenGraphics.setClip(0, GameRenderer.screenHeight, GameRenderer.screenWidth, bottomBarHeight);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, GameRenderer.screenHeight, GameRenderer.screenWidth, bottomBarHeight);
            screenGraphics.setColor(5980481);
            screenGraphics.drawLine(
                    0, GameRenderer.screenHeight, GameRenderer.screenWidth, GameRenderer.screenHeight);
            this.drawNumpad(screenGraphics);
            screenGraphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        }
        if (GameUtils.touchKeypadMode == 1 && fullScreen) {
            boolean triggered = false;
            // The hint is flagged as triggered after 30 seconds without input. keyPressed
            // refreshes lastInputTime.
            if (System.currentTimeMillis() - DataLoader.lastPollTime > 30000L) {
                triggered = true;
            }
            this.drawKeys(screenGraphics, triggered);
        }
        // animFrame advances once per paint, so animation speed follows the repaint rate.
        if (focusIndex2 != -1) {
            busyTicks++;
        }
    }

    protected final void keyPressed(int keyCode) {
        DataLoader.lastPollTime = System.currentTimeMillis();
        // Codes -6 and -7 run the left and right commands. They return before lastKey is updated,
        // so heldKey gets the key pressed before this one.
        if (keyCode == -6) {
            if (cmdLeft != null) {
                this.commandAction(cmdLeft, this);
                menuState = frameCounter;
            }
            return;
        } else if (keyCode == -7) {
            if (cmdRight != null) {
                this.commandAction(cmdRight, this);
                menuState = frameCounter;
            }
            return;
        }
        int action = this.getGameAction(keyCode);
        // Map directional game actions onto the numeric keypad codes
        switch (action) {
            case Canvas.UP:
                keyCode = Canvas.KEY_NUM2;
                break;

            case Canvas.LEFT:
                keyCode = Canvas.KEY_NUM4;
                break;

            case Canvas.RIGHT:
                keyCode = Canvas.KEY_NUM6;
                break;

            case Canvas.DOWN:
                keyCode = Canvas.KEY_NUM8;
                break;

            case Canvas.FIRE:
                keyCode = Canvas.KEY_NUM5;
                break;
        }
        // heldKey tracks the key currently down, while lastKey keeps the last key even after
        // release.
        frameCounter = keyCode;
        menuState = keyCode;
    }

    protected final void keyReleased(int keyCode) {
        // Any release clears heldKey, even while another key is still down.
        menuState = 0;
    }

    public static void walkTo(Unit cp, int x, int y, boolean flag) {
        // The pair (-1, -1) means there is no target.
        if (x == -1 && y == -1) {
            return;
        }
        // Converts a pixel position to a 24-pixel tile. For example, x = 100 with originX = 4
        // gives column 4. Only the upper bound is clamped. A point less than 24 px before the
        // origin truncates to 0; one farther away gives a negative index.
        int cc = (x - TileMap.cameraX) / 24;
        int rr = (y - TileMap.cameraY) / 24;
        if (cc >= DataLoader.currentMap.cols) {
            cc = DataLoader.currentMap.cols - 1;
        }
        if (rr >= DataLoader.currentMap.rows) {
            rr = DataLoader.currentMap.rows - 1;
        }
        // Tile indices travel as bytes, so only 0–127 pass through the casts unchanged.
        byte c1 = cp.gridX;
        byte r1 = cp.gridY;
        // A pending move starts from its target tile instead of the current one
        Command2 aq = Command2.find(cp.id);
        if (aq != null && aq.type == 1) {
            c1 = (byte) aq.targetX;
            r1 = (byte) aq.targetY;
        }
        DataLoader.sendMove(c1, r1, (byte) cc, (byte) rr, flag);
    }

    /**
     * Returns true when the tap is consumed by the bottom menu bar.
     */
    private boolean handleMenuClick(int px, int py, boolean doubleClick) {
        if (!renderEnabled || GameRenderer.buttonImage == null) {
            return false;
        }
        int MENU_HEIGHT = GameRenderer.buttonHeight;
        short MENU_TOP = GameRenderer.screenHeight;
        // The bar occupies screenHeight to screenHeight + buttonHeight, inclusive at both ends.
        if (py < MENU_TOP || py > MENU_TOP + MENU_HEIGHT) {
            return false;
        }
        // Ten equal buttons centred horizontally
        int localType;
        if (GameRenderer.isLargeScreen()) {
            localType = 32;
        } else {
            localType = 22;
        }
        // For example, a 240-wide small screen has padding (240 - 220) / 2 = 10. A click at px =
        // 55 then hits button (55 - 10) / 22 = 2.
        int localPadding = (GameRenderer.screenWidth - localType * 10) / 2;
        int i = px - localPadding;
        // Clicks in the left padding are consumed with no action. Clicks past the tenth button
        // give an index of 10 or more, fall through the switch and are also consumed.
        if (i < 0) {
            return true;
        }
        int index = i / localType;
        // On a double click only button 9 acts. Any other button returns false, so the click is
        // left for the caller.
        if (doubleClick) {
            if (index == 9) {
                this.reshowScreen(false);
                return true;
            }
            return false;
        }
        switch (index) {
            case 0: {
                Screen screen = new PetScreen2((short) 2, DataLoader.localPlayer,
                        GameRenderer.screenWidth, GameRenderer.screenHeight);
                screen.setOffset((byte) 2, (byte) 1);
                screen.setListener(this);
                this.pushScreen(screen);
                return true;
            }
            case 1: {
                Screen screen = new PetScreen3((short) 3,
                        DataLoader.localPlayer, GameRenderer.screenWidth, GameRenderer.screenHeight);
                screen.setOffset((byte) -1, (byte) 1);
                screen.setListener(this);
                this.pushScreen(screen);
                return true;
            }
            case 2: {
                // Buttons 2, 3 and 4 clear the screen stack first, while 0 and 1 open on top of
                // it.
                this.clearScreens();
                byte attrSize = Unit2.countPoolA();
                if (attrSize == 0) {
                    this.showMessage(GameUtils.text(327), GameUtils.text(1055), true);
                    return true;
                }
                Screen screen = new SkillPanel((byte) 6,
                        DataLoader.localPlayer, Unit2.pool, GameRenderer.screenWidth, GameRenderer.screenHeight);
                screen.setOffset((byte) -1, (byte) 1);
                screen.setListener(this);
                this.pushScreen(screen);
                return true;
            }
            case 3: {
                this.clearScreens();
                if (!DataLoader.localPlayer.hasTwin()) {
                    this.showMessage(GameUtils.text(327), GameUtils.text(1227), false);
                    return true;
                }
                PetScreen2 screen = new PetScreen2((short) 38,
                        (Unit) DataLoader.localPlayer.twin, GameRenderer.screenWidth, GameRenderer.screenHeight);
                screen.statusText = DataLoader.localPlayer.name;
                screen.setOffset((byte) 2, (byte) 1);
                screen.setListener(this);
                this.pushScreen(screen);
                return true;
            }
            case 4: {
                this.clearScreens();
                frameCounter2 = 0;
                // Players whose name starts with text 1153 get a choice dialog instead of the page
                // request.
                if (DataLoader.localPlayer != null
                        && DataLoader.localPlayer.name.startsWith(GameUtils.text(1153))) {
                    String[] options = {GameUtils.text(694), GameUtils.text(696)};
                    this.createDialog((short) 106, GameUtils.text(1163), options, true, null);
                    return true;
                }
                mode = 0;
                String command = DataLoader.buildPageRequestUrl(0, mode);
                // The loading state is started before the request is sent.
                this.startWaiting(false);
                DataLoader.sendRequest(command);
                return true;
            }
            case 5: {
                boolean throughDoor = GameData.isInEvent()
                        || GameData.eventJoined;
                boolean inSafe = GameData.eventOpen && throughDoor;
                // When the move is allowed this returns false, leaving the click unconsumed.
                // Otherwise an info message is shown and the click is consumed.
                if (!inSafe && !DataLoader.localPlayer.isRoot()) {
                    this.showMessage(null, GameUtils.text(3), false);
                    return true;
                }
                return false;
            }
            case 6: {
                this.showMessage(null, GameUtils.text(29), false);
                return true;
            }
            case 7: {
                // Only sets a pending state and queues the action locally. No request is sent from
                // here.
                DataLoader.cycleBitmask(1, 1);
                Command2 aq = Command2.newSkillAlterOp((byte) 32,
                        (short) 0, DataLoader.localPlayer.id, DataLoader.localPlayer.mask);
                Command2.queue.addElement(aq);
                return true;
            }
            case 8: {
                this.showMessage(null, GameUtils.text(134), false);
                return true;
            }
            case 9: {
                this.reshowScreen(true);
                return true;
            }
        }

        return true;
    }
}
