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
 * Canvas that routes popup-menu callbacks to game actions; key code 0 confirms and 1 cancels
 * throughout, while 4 and 5 step values forward and back.
 */
public final class GameCanvas extends Canvas
    implements Runnable, CommandListener, ScreenListener
{

    private static Command cmdNone = null;
    private static byte pendingKey = (byte) -1;
    private static byte pendingAction = (byte) -1;
    private static Command cmdOk;
    private static Command cmdMenu;
    private static Command cmdCancel2;
    private static Command cmdDelete;
    private static Command cmdAlt;
    private static Command cmdAction;
    private static Command cmdExit;
    private static Command backCommand;
    private static Command cmdConfirm;
    private static Command cmdBack;
    private static Command cmdClose;
    public static int gameState = 0;
    public static int menuLevel = 0;
    public static long lastTick = 0L;
    public static long startTime;
    private Unit2[] buttons;
    private int focusIndex;
    public static String statusText2 = "";
    public static int[] buffer;
    private int listOffset;
    public static String pendingText = null;
    public static final String[] spriteNamesA = new String[] {
        "npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"
    };
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;

    /** Page index of the currently requested list. */
    public static int pageIndex2 = 0;
    public static int cursorY = 0;
    public static int cpuLoad = 0;
    private static short lastKey = -1;
    private static boolean initPending = true;
    private boolean dirtyFlag = false;
    private static int focusIndex2 = -1;
    public static String lastMessage2 = "";
    public static int currentOption = 0;
    private static StringItem infoItem = null;
    public static Vector messages = new Vector();
    public static Vector messageList = new Vector();
    private static int itemHeight = 40;
    private static int modeFlag = 0;
    private int historyIndex = 0;
    private static BattleScene activeDialog2;
    private static byte keyMode;
    private static String hint;
    private static boolean busy4;
    private byte cursorMode = (byte) 0;
    private byte lastSkillSlot = (byte) 0;
    public static short playerLevel;
    private int chatIndex = 0;
    public static byte currentTab;
    /** Data kept for the player context menu (handleDialogAction); cancelling the menu drops it. */
    private static Object pendingData;

    /** Handles the action chosen in a player's context menu. */
    private void handleDialogAction(ListWidget menu, int key) {
        // Cancel also drops GameState.pendingData; any key other than 0 or 1 is ignored without
        // closing the menu.
        if (key == 1) {
            removeItem(menu);
            pendingData = null;
            return;
        }
        if (key != 0) {
            return;
        }
        String cb;
        Unit2 it;
        // With no attached player the menu just closes, because every branch below reads the
        // player's name or id.
        if ((it = (Unit2)menu.getUserData()) == null)
        {
            removeItem(menu);
            return;
        }
        removeItem(menu);
        if ((cb = menu.getSelection()).equals("\u9080\u8bf7"))
        {
            if (it.hasInvitation())
            {
                showMessage(GameUtils.text(327), "\u60a8\u5df2\u7ecf\u5411\u8be5\u597d\u53cb\u53d1\u653e\u8fc7\u8bf7\u5e16", true);
                return;
            }
            String text;
            ListWidget dlg;
            (dlg = createDialog((short)215, new String[] { text = new StringBuffer().append("\u4f60\u786e\u5b9a\u9080\u8bf7").append(it.name).append("\u524d\u6765\u53c2\u52a0\u4f60\u7684\u5a5a\u793c\u5417\uff1f\u53d1\u653e\u8bf7\u67ec\u9700\u82b1\u8d3910\u91d1\u3002").toString() }, GameUtils.pairLabelsC, false, null, true)).applyAltColors();
            dlg.setUserData(it);
        }
        if (cb.equals(GameUtils.text(64)))
        {
            popCurrentScreen();
            if (!it.hasInvitation())
            {
                showMessage(GameUtils.text(327), GameUtils.text(338), true);
                return;
            }
            setTitleAndShow(it.name);
            return;
        }
        if (cb.equals(GameUtils.text(933)))
        {
            resetTouch();
            showPlayerInfo(it.id);
            return;
        }
        if (cb.equals(GameUtils.text(97)))
        {
            removeItem(menu);
            Screen cs;
            if ((cs = peekScreen()) != null)
            {
                if (cs.type == 84)
                {
                    busy4 = true;
                }
            }
            int filter = 0;
            // Only tab 7 sends the encoded filter; every other tab sends 0.
            if (currentTab == 7)
            {
                filter = GameUtils.maskOf(GameUtils.defaultFlags);
            }
            // The page is advanced before the request is built and has no upper bound here; page
            // size is fixed at 20.
            pageIndex2 += 1;
            String s = DataLoader.buildItemListUrl(currentTab, (byte)0, (byte)pageIndex2, (byte)20, filter);
            int itemLimit = 40;
            startWaiting(false);
            DataLoader.sendRequest(s);
            return;
        }
        if (cb.equals(GameUtils.text(98)))
        {
            removeItem(menu);
            Screen cs;
            if ((cs = peekScreen()) != null)
            {
                if (cs.type == 84)
                {
                    busy4 = true;
                }
            }
            int filter = 0;
            if (currentTab == 7)
            {
                filter = GameUtils.maskOf(GameUtils.defaultFlags);
            }
            // Guards the decrement, so pageIndex never goes below 0; the request is skipped on the
            // first page.
            if (pageIndex2 <= 0)
            {
                return;
            }
            pageIndex2 -= 1;
            String s = DataLoader.buildItemListUrl(currentTab, (byte)0, (byte)pageIndex2, (byte)20, filter);
            int itemLimit = 40;
            startWaiting(false);
            DataLoader.sendRequest(s);
            return;
        }
        if (cb.equals(GameUtils.text(146)))
        {
            submitSelection(it.id, (byte) 0);
            return;
        }
        if (cb.equals(GameUtils.text(147)))
        {
            submitSelection(it.id, (byte) 1);
            return;
        }
        if (GameUtils.text(982).equals(cb))
        {
            showRoleSlots(it);
            return;
        }
        if (cb.equals(GameUtils.text(70)))
        {
            handleChatInput(it.name);
            return;
        }
        if (cb.equals(GameUtils.text(100)) || cb.equals("\u4e3e\u62a5\u5c4f\u853d"))
        {
            handleWhisperInput(it.name);
            return;
        }
        if (cb.equals(GameUtils.text(109)))
        {
            resetTouch();
            DataLoader.sendCommand(new StringBuffer().append(GameUtils.text(359)).append(" ").append(it.id).toString());
            int itemLimit = 15;
            startWaiting(false);
            // Re-requests the tab 1 list, stepping back one page only when modeFlag is 1 and
            // pageIndex is above 0.
            if (modeFlag == 1 && pageIndex2 > 0)
            {
                pageIndex2 -= 1;
            }
            String s = DataLoader.buildItemListUrl((byte)1, (byte)0, (byte)pageIndex2, (byte)20, 0);
            DataLoader.sendRequest(s);
            int itemLimit2 = 40;
            startWaiting(false);
            return;
        }
        if (cb.equals(GameUtils.text(110)))
        {
            resetTouch();
            appendLogLine(new StringBuffer().append(GameUtils.text(359)).append(" ").append(it.id).toString());
            showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(514)).append(it.name).append(GameUtils.text(1040)).toString(), true);
            return;
        }
        if (cb.equals(GameUtils.text(111)))
        {
            popCurrentScreen();
            Screen cs;
            if ((cs = peekScreen()) == null)
            {
                return;
            }
            PetStats draft;
            // A null draft leaves the recipient unchanged.
            if ((draft = ((MailComposePanel)cs).getMail()) == null)
            {
                return;
            }
            draft.tag = it.name;
            return;
        }
    }

    /** Attaches the chosen item (or none) to the mail being composed. */
    private void handleItemSelect(ListWidget menu, int key) {
        if (key == 1) {
            removeItem(menu);
            return;
        }
        if (key != 0) {
            return;
        }
        Object picked;
        // An extra of another type is ignored and the menu stays open; a null extra means "no
        // attachment".
        if ((picked = menu.getSelectedData()) != null && !(picked instanceof Item2)) {
            return;
        }
        removeItem(menu);
        Screen cs;
        // Only screens of type 114 or 207 take the attachment; elsewhere the menu closes with no
        // effect.
        if ((cs = peekScreen()) != null && (cs.type == 114 || cs.type == 207)) {
            PetStats draft;
            if ((draft = ((MailComposePanel) cs).getMail()) == null) {
                return;
            }
            if (picked == null) {
                // Clearing resets only itemId and attachmentFlag; itemSlot, itemSerial and
                // itemGrade keep their previous values.
                draft.level = -1;
                draft.strength = 0;
                ((MailComposePanel) cs).body = "";
                return;
            }
            Item2 item = (Item2) picked;
            draft.level = item.itemId;
            draft.item = item;
            draft.cost = item.iconIndex;
            draft.price = item.variant;
            draft.strength = 1;
            ((MailComposePanel) cs).body = item.displayName;
            return;
        }
    }

    /** Handle stepper input for list filter settings. */
    private void handleStepperInput(ListWidget menu, int key) {

        if (key == 1) {
            removeItem(menu);
            return;
        }

        String caption = menu.getSelection();
        int submenuType = menu.getSelectedIndex();
        // The confirm entry applies the filter and restarts tab 7 from page 0.
        if ((key == 0) && GameUtils.text(54).equals(caption)) {
            removeItem(menu);
            int filter = GameUtils.maskOf(GameUtils.defaultFlags);
            pageIndex2 = 0;
            String s = DataLoader.buildItemListUrl((byte)7, (byte)0, (byte)pageIndex2, (byte)20, filter);
            int itemLimit = 40;
            startWaiting(false);
            DataLoader.sendRequest(s);
            return;
        }
        // Row 0 has no stepper; row k (k >= 1) edits filterSelection[k - 1].
        if (submenuType == 0) return;
        int rowIdxSp = submenuType - 1;
        if (rowIdxSp < 0 || rowIdxSp >= GameUtils.optionTable.length) {
            removeItem(menu); return;
        }
        int n = GameUtils.optionTable[rowIdxSp].length;
        // Steps wrap around. With 3 options, key 5 at 0 gives 2, and key 4 at 2 gives 0.
        if (key == 5) {
            GameUtils.defaultFlags[rowIdxSp]--;
            if (GameUtils.defaultFlags[rowIdxSp] < 0) GameUtils.defaultFlags[rowIdxSp] = (byte)(n-1);
        } else if (key == 4 || key == 0) {
            GameUtils.defaultFlags[rowIdxSp]++;
            if (GameUtils.defaultFlags[rowIdxSp] >= n) GameUtils.defaultFlags[rowIdxSp] = 0;
        }
        // The menu is rebuilt for every key that reaches here, including keys that changed
        // nothing.
        showSortOptions(submenuType);
    }

    /** Handle list entry selection. */
    private void handleListSelect(ListWidget menu, int key) {
        int idx = menu.getSelectedIndex();
        if (key == 0) {
            // The menu data is an int array parallel to the entries. The value -100 shows the
            // menu's extra text instead of contacting the server.
            int[] listCtx = (int[]) menu.getUserData();
            int action = listCtx[idx];
            if (action == -100) {
                String cmdText = (String) menu.getSelectedData();
                showMessage(GameUtils.text(7), cmdText, true);
                return;
            }
            notifyServer(action);
        }
    }

    /** Hands the chosen entry and the player's id to the network client, then switches app state. */
    private void notifyServer(int action) {
        // The client is configured before it is opened, and the state changes to 32 only after the
        // open call.
        NetClient.configure(DataLoader.userName, DataLoader.hintText, GameUtils.autoRefresh, GameUtils.appKey);
        NetClient.open(MainMidlet.instance, this, GameUtils.serviceAddress, String.valueOf(action),
                String.valueOf(DataLoader.localPlayer.id));
        Prefetcher.request(32, null);
    }

    /** Handle the settings panel; on close the settings are queued for sending. */
    private void handleResetAction(ListWidget menu, int key) {
        String cb = menu.getSelection();
        int subIdx = menu.getSelectedIndex();

        // Cancel and confirm both queue the settings. Adjustments are written to GameState as the
        // keys are pressed, so cancelling does not undo them.
        if (key == 1
                || (key == 0 && GameUtils.text(54).equals(cb))) {
            removeItem(menu);
            // Queues two actions, 32 with settingFlags and 113 with extraFlags, both for the
            // current player.
            Command2 activeId = Command2.newSkillAlterOp((byte)32, (short)0, DataLoader.localPlayer.id, DataLoader.localPlayer.mask);
            Command2.queue.addElement(activeId);
            activeId = Command2.newSkillAlterOp((byte)113, (short)0, DataLoader.localPlayer.id, DataLoader.localPlayer.displayMode);
            Command2.queue.addElement(activeId);
            lastTick = 0L;
            return;
        }
        // Row 0 is inert, row 1 adjusts setting 0, and rows from 2 map to optionRows[subIdx - 2].
        // Rows beyond optionRows do nothing and are not redrawn.
        if (subIdx == 0) return;
        if (subIdx == 1) {
            if (key == 5) GameState.adjustSetting(0, -1);
            else if (key == 4 || key == 0) GameState.adjustSetting(0, 1);
            showDetailMenu(subIdx);
        } else if (subIdx >= 2 && subIdx - 2 < GameUtils.flagTable.length) {
            int rowIdx = subIdx - 2;
            if (key == 5) DataLoader.cycleBitmask(rowIdx, -1);
            else if (key == 4 || key == 0) DataLoader.cycleBitmask(rowIdx, 1);
            showDetailMenu(subIdx);
        }
    }

    /** Handle the toggle-option panel. */
    private void handleToggleOption(ListWidget menu, int key) {
        String cb = menu.getSelection();
        int sub = menu.getSelectedIndex();

        // Settings are saved on cancel as well as on confirm.
        if (key == 1
                || (key == 0 && GameUtils.text(54).equals(cb))) {
            GameUtils.saveSettings();
            removeItem(menu);
            return;
        }

        if (key == 5 || key == 4 || key == 0) {
            // Only row 0 toggles; other rows are redrawn unchanged.
            if (sub == 0) {
                GameUtils.autoRefresh = !GameUtils.autoRefresh;
            }
        }
        showRefreshMenu(sub);
    }

    /** Handle the display-options panel. */
    private void handleBrightnessSlider(ListWidget menu, int key) {
        String cb = menu.getSelection();
        int sub = menu.getSelectedIndex();
        // The extra must hold at least three values: index 1 is the keypad mode and index 2 the
        // screen mode.
        Integer[] n = (Integer[]) menu.getUserData();
        if (n == null || n.length < 3) return;
        byte bg = n[1].byteValue();
        byte txt = n[2].byteValue();
        // Cancel closes without applying, because edits so far exist only in the menu's extra.
        if (key == 1) {
            removeItem(menu);
            return;
        }
        if (key == 0) {
            if (GameUtils.text(54).equals(cb)) {
                // apply only the values that changed
                if (GameUtils.numpadMode != txt) { GameUtils.numpadMode = txt; setScreenMode(txt); }
                if (GameUtils.touchKeypadMode != bg)  { GameUtils.touchKeypadMode = bg;  setKeypadMode(bg); }
                dirtyFlag = true; GameUtils.saveSettings();
                removeItem(menu);
                return;
            }
            // The toggle assumes the value is 0 or 1; any other value would leave that range.
            if (sub == 1) bg = (byte)(1 - bg); // toggle 0/1
            else if (sub == 2) txt = (byte)(1 - txt); // toggle 0/1
            showControlSettings(sub, bg, txt);
        }
    }

    /** Handle the core-options screen. */
    private void handleDisplayOption(ListWidget menu, int key) {
        String cb = menu.getSelection();
        int idx = menu.getSelectedIndex();

        if (key == 1
                || (key == 0 && GameUtils.text(54).equals(cb))) {
            GameUtils.saveSettings();
            removeItem(menu);
            return;
        }
        // Two-valued settings change the same way for key 5 and key 4. detailLevel cycles over
        // 0..2 and scrollSpeed over 0..3; for example, key 5 at detailLevel 0 gives 2.
        if (key == 5) {
            if (idx == 1) {
                // Any cacheSize other than 2048 becomes 2048.
                if (DataLoader.bufferSize2 == 2048) DataLoader.bufferSize2 = 4096;
                else DataLoader.bufferSize2 = 2048;
            } else if (idx == 2) { if (--DataLoader.mode < 0) DataLoader.mode = 2; }
            else if (idx == 3) { if (GameState.music == 0) GameState.music = 1; else GameState.music = 0; }
            else if (idx == 4) { if (DataLoader.mode2 == 1) DataLoader.mode2 = 0; else DataLoader.mode2 = 1; }
            else if (idx == 5) { if (--GameState.mapStyle < 0) GameState.mapStyle = 3; }
        } else if (key == 4 || key == 0) {
            if (idx == 1) {
                if (DataLoader.bufferSize2 == 2048) DataLoader.bufferSize2 = 4096;
                else DataLoader.bufferSize2 = 2048;
            } else if (idx == 2) { if (++DataLoader.mode > 2) DataLoader.mode = 0; }
            else if (idx == 3) { if (GameState.music == 0) GameState.music = 1; else GameState.music = 0; }
            else if (idx == 4) { if (DataLoader.mode2 == 1) DataLoader.mode2 = 0; else DataLoader.mode2 = 1; }
            else if (idx == 5) { if (++GameState.mapStyle > 3) GameState.mapStyle = 0; }
        }
        showRecordMenu(idx);
    }

    /**
     * Handle confirmed selection in the skill list: checks that the skill can be used,
     * then picks a default target and starts target selection.
     */
    private void onItemUseSelected(Screen screen, int eventType) {
        if (eventType != 0) return;
        ListWidget pm = (ListWidget) screen;
        Unit p = (Unit) pm.getUserData();
        if (p == null) return;
        // The selected value is the skill slot. It stays in cursorMode for the later target
        // confirmation.
        cursorMode = (byte) pm.getSelectedValue();
        Ability t = p.getEquipAt(cursorMode);
        byte castArg = DataLoader.checkUseCondition(p, cursorMode);
        // Any non-zero check result aborts silently and leaves the list open.
        if (castArg != 0) return;
        resetTouch();
        // Determine target type
        if (t != null && t.turns / 10 == 2) {
            historyIndex = findSelectableItem(1);
        } else {
            historyIndex = findSelectableItem(2);
        }
        if (t != null && t.turns == 6) {
            // For type 6 the resolved target is used only when it falls within 0..19.
            byte idx = TurnPlanner.slotFor(p.kind2, (byte) historyIndex, t);
            if (idx >= 0 && idx < 20) historyIndex = idx;
        }
        if (activeDialog2 != null) {
            activeDialog2.cursorVisible = true;
        }
        hint = GameUtils.text(12);
        setCommands(cmdOk, cmdCancel2, true);
    }

    /**
     * Handle confirmed selection in the item list: checks usability, then starts target selection.
     */
    private void onSkillSelected(Screen screen, int eventType) {
        if (eventType != 0) return;
        ListWidget pm = (ListWidget) screen;
        lastSkillSlot = (byte) pm.getSelectedValue();
        StringBuffer pc = new StringBuffer();
        // An empty slot skips the usability check and still enters target selection.
        Item2 pt = DataLoader.localPlayer.info.getItem((short) lastSkillSlot);
        // canUse writes its refusal reason into pc, which is then shown to the player.
        if (pt != null && !pt.meetsRequirements(DataLoader.localPlayer, pc)) {
            showMessage(GameUtils.text(327), pc.toString(), false);
            return;
        }
        resetTouch();
        historyIndex = findSelectableItem(1);
        if (activeDialog2 != null) {
            activeDialog2.cursorVisible = true;
        }
        hint = GameUtils.text(11);
        setCommands(cmdOk, cmdCancel2, true);
    }

    /**
     * Handle the main battle-command panel selection by comparing the
     * text of the selected entry.
     */
    private void handleMenuString(Screen screen, String panelStr, int eventType) {
        if (panelStr == null) return;
        Unit p = DataLoader.localPlayer;
        // Panel type 54 acts for the companion, and a missing companion ignores the input. The
        // item list below still reads the player's own inventory.
        if (screen.type == 54) {
            // this panel commands the player's companion
            p = (Unit) DataLoader.localPlayer.twin;
        }
        if (p == null) return;

        if (eventType == 0) {
            if (panelStr.equals(GameUtils.text(94))) {
                resetTouch();
                chatIndex = 45;
                return;
            }
            if (panelStr.equals(GameUtils.text(11))) {
                int[] skillIds = DataLoader.findSpecialIndices();
                if (skillIds != null) {
                    int n = skillIds.length;
                    String[] texts = new String[n];
                    String[] descs = new String[n];
                    for (int i = 0; i < n; i++) {
                        Item2 it = DataLoader.localPlayer.info.getItem((short) skillIds[i]);
                        // Stackable items show their amount after the name.
                        texts[i] = it.displayName + (it.isConsumable() ? " x " + it.count : "");
                        descs[i] = it.describe();
                    }

                    int itemH = GameUtils.lineHeight;
                    // Two line heights per entry, capped at maxPopupHeight. Because the height
                    // never exceeds the cap, descH always ends up as maxPopupHeight / 2. For
                    // example, with n = 3, lineHeight 16, cap 200 and screenHeight 320: height =
                    // 96, descH = 100, listY = 62, descY = 167.
                    int height = n * itemH << 1;
                    if (height > GameRenderer.centerY) height = GameRenderer.centerY;
                    int descH = height / 2;
                    if (descH < GameRenderer.centerY / 2) descH = GameRenderer.centerY / 2;
                    int listY = (GameRenderer.screenHeight - descH - height) / 2;
                    int descY = listY + descH + 5;

                    ListWidget p2 = new ListWidget(-1, descY, -1, height, texts,
                            null, -1, listY, -1, descH, descs, null);
                    p2.itemValues = skillIds;
                    p2.type = (short) 57;
                    p2.setVisible(false);
                    p2.setOffset((byte) 0, (byte) 1);
                    p2.setListener(this);
                    pushScreen(p2);
                    return;
                }
                showMessage(GameUtils.text(328), GameUtils.text(567), false);
                return;
            }

            // Entry 12 opens the skill list after this block; all other entries are handled inside
            // the block.
            if (!panelStr.equals(GameUtils.text(12))) {
                // Entries 13 and 10 open text input of the type given by inputTypeFor.
                if (panelStr.equals(GameUtils.text(13)) || panelStr.equals(GameUtils.text(10))) {
                    chatIndex = handleCommand(panelStr);
                    popCurrentScreen();
                    clearCommands(true);
                    return;
                }
                if (panelStr.equals(GameUtils.text(16))) {
                    reshowScreen(false); return;
                }
                // Entry 9 targets group 2 and the remaining entries group 0; entry 14 additionally
                // sets specialMode.
                if (panelStr.equals(GameUtils.text(9))) {
                    historyIndex = findSelectableItem(2);
                } else {
                    historyIndex = findSelectableItem(0);
                }
                if (activeDialog2 != null) { activeDialog2.cursorVisible = true;
                    if (panelStr.equals(GameUtils.text(14))) {
                        activeDialog2.showStats = true; }
                }
                hint = panelStr;
                popCurrentScreen();
                setCommands(cmdOk, cmdCancel2, true);
                return;
            }

            int[] skillSlots = DataLoader.findSpecialSlots(p);
            if (skillSlots != null) {
                int n = skillSlots.length;
                String[] texts = new String[n];
                String[] descs = new String[n];
                int firstUsable = -1;
                for (int i = 0; i < n; i++) {
                    Ability t = p.getEquipAt((byte) skillSlots[i]);
                    descs[i] = t.describe();
                    byte castArg = DataLoader.checkUseCondition(p, (byte) skillSlots[i]);
                    // Unusable skills stay in the list, greyed with 0x999999. Results -2 and -3
                    // append a reason; other non-zero results show only the name.
                    if (castArg != 0) {
                        // unusable skills are greyed out with the reason appended
                        String reason = t.title;
                        if (castArg == -2) {
                            Item2 weapon = null;
                            // Inventory slot 3 is checked against the skill's kind to choose which
                            // -2 reason to show.
                            if (p.info != null) weapon = p.info.getItem((short) 3);
                            if (weapon != null && t.matchesTrigger((int) weapon.type)) {
                                reason += "(" + GameUtils.text(222) + GameUtils.text(447) + ")";
                            } else {
                                reason += "(" + GameUtils.text(332) + ")";
                            }
                        } else if (castArg == -3) {
                            reason += "(" + GameUtils.text(333) + ")";
                        }
                        texts[i] = ColoredText.wrapColor(reason, 0x999999);
                    } else {
                        texts[i] = t.title;
                        if (firstUsable == -1) firstUsable = i;
                    }
                }

                int itemH = GameUtils.lineHeight;
                int height = n * itemH << 1;
                if (height > GameRenderer.centerY) height = GameRenderer.centerY;
                int descH = height / 2;
                if (descH < GameRenderer.centerY / 2) descH = GameRenderer.centerY / 2;
                int listY = (GameRenderer.screenHeight - descH - height) / 2;
                int descY = listY + descH + 5;

                Image[] icons = new Image[0];
                ListWidget p2 = new ListWidget(-1, descY, -1, height, texts,
                        null, -1, listY, -1, descH, descs, icons);
                p2.itemValues = skillSlots;
                p2.type = (short) 56;
                p2.setUserData(p);
                p2.setVisible(false);
                // The cursor starts on the first usable skill; if none is usable, the menu's
                // default selection is kept.
                if (firstUsable >= 0) p2.setSelectedIndex(firstUsable);
                p2.setOffset((byte) 0, (byte) 1);
                p2.setListener(this);
                pushScreen(p2);
                return;
            }
            showMessage(GameUtils.text(327), GameUtils.text(568), false);

        } else if (eventType == 1) {
            // A cancel on this panel resets keyMode.
            keyMode = 0;
            popCurrentScreen();
        }
    }

}
