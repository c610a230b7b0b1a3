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
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import mi.MainMidlet;

public final class GameCanvas extends Canvas
    implements Runnable, CommandListener, Listener {
    private static Command cmdCancel2;
    private static Command cmdMore;
    private static Command cmdAction;
    private static Command backCommand;
    private static Command cmdConfirm;
    private static Command cmdCancel3;
    private static Command cmdBack;

    public static int selectedIndex;
    public static int pageIndex;

    private static String pendingLabel = "";

    public static long lastTick;
    public static long startTime;

    private static boolean paused;
    private static boolean closing;

    private static Graphics screenGraphics;
    private static int frameCounter2;

    public static int pageIndex2;
    public static int cameraY;
    private static boolean canMove = true;

    private static byte gameSpeed = 3;
    private static int focusIndex2 = -1;
    public static HitArea bgImage;
    public static HitArea battleState2;

    // 聊天表单状态
    private static Form channelForm;
    private static Form activeForm;
    private static StringItem infoItem;
    private static TextField inputField;
    public static String bannerText = "";
    public static Vector messages = new Vector();
    private static int itemHeight = 40;
    private static int[] commandIds;
    private static int bonusBase;

    private byte cursorMode = 0;
    public static String lastMessage;
    private static short screenMode;

    /**
     * The prompt text takes two fill-ins: string 757 when the flag is set, string 758 when it is
     * not. Each unset flag also adds its own option, and string 696 is always the last option, so
     * the popup has one to three entries.
     */
    private void showYesNoPrompt(boolean hasGems, boolean hasItems, String[] params1) {
        String line1 = GameUtils.text(1159);
        String line2 = GameUtils.text(757);
        String line3 = GameUtils.text(757);

        Vector items = new Vector();
        if(!hasGems) {
            items.addElement(GameUtils.text(759));
            line2 = GameUtils.text(758);
        }

        if(!hasItems) {
            items.addElement(GameUtils.text(760));
            line3 = GameUtils.text(758);
        }

        String line5 = StringTables.replaceEach(line1, new String[]{line2, line3});

        items.addElement(GameUtils.text(696));
        String[] popupItems = new String[items.size()];
		items.copyInto(popupItems);

        createDialog((short) 105, line5, popupItems, true, params1);
    }

    /**
     * Options and details are parallel lists: entry i in details is the text shown for option i.
     * The third option appears only when both hasGems and hasBlocked are false.
     */
    private void showOptionDialog(boolean hasGems, boolean hasBlocked, String[] params1) {
        Vector items = new Vector();
        Vector details = new Vector();
        items.addElement(GameUtils.text(1003));

        String line1 = GameUtils.text(1148);
        // Red heading plus a newline, reused as the prefix of every details entry.
        String line3 = ColoredText.wrapColor(GameUtils.text(1157), 16711680) + "\n";
        String line2 = line3 + StringTables.replaceEach(line1, new String[]{
                    ColoredText.wrapColor(GameState.userName, 16768550),
                    ColoredText.wrapColor(GameState.hintText, 16768550)
                });

        String line4;
        if(!hasGems) {
            line4 = line2 + "\n" + GameUtils.text(1339);
        } else {
            line4 = line2 + "\n" + GameUtils.text(1340);
        }

        details.addElement(line4);

        if(!hasGems) {
            items.addElement(GameUtils.text(759));
            details.addElement(line3 + GameUtils.text(1341));
            if(!hasBlocked) {
                items.addElement(GameUtils.text(760));
                details.addElement(line3 + GameUtils.text(1342));
            }
        }

        String[] x = new String[items.size()];
        items.copyInto(x);
        String[] y = new String[details.size()];
        details.copyInto(y);
        ListWidget popup2 = createDialog((short) 105, y, x, true, params1, true);
        popup2.applyAltColors();
    }

    /**
     * A null vector leaves the current table untouched. Otherwise the whole table is replaced,
     * null entries are skipped, and a later entry with the same type and id overwrites an earlier
     * one.
     */
    public static void loadIndex(Vector indexVector) {
        if(indexVector == null) {
            return;
        } else {
            GameState.itemCacheById = new Hashtable();
            for(Enumeration xindex = indexVector.elements(); xindex.hasMoreElements();) {
                Ability exByte;
                Integer integer;
                if((exByte = (Ability)xindex.nextElement()) != null) {
                    integer = GameUtils.packValue(exByte.baseId, exByte.level);
                    GameState.itemCacheById.put(integer, exByte);
                }
            }
        }
    }

    /**
     * True when either the chat form or the choice form is the one on screen.
     */
    private static boolean isChatVisible() {
        if(MainMidlet.display == null) {
            return false;
        }
        if(activeForm == null) {
            return false;
        }
        if(MainMidlet.display.getCurrent() == activeForm
                || MainMidlet.display.getCurrent() == channelForm) {
            return true;
        }
        return false;
    }

    private void reshowScreen(boolean clearFirst) {
        // Modes 109 and 107 are not rebuilt as themselves; they fall back to 116.
        if(screenMode == 109 || screenMode == 107) {
            screenMode = 116;
        }
        boolean exclude = clearFirst;
        buildForm(screenMode, exclude, null);
    }

    private void setTitleAndShow(String title) {
        if(title == null) return;
        lastMessage = title;
        boolean refreshView = true;
        int panelType = 109;
        buildForm((short) panelType, refreshView, null);
    }

    private static void updateTitle() {
        if(activeForm == null) return;
        String x = "";
        switch(screenMode) {
            case 109:
                x = lastMessage;
                break;
            case 116:
                x = GameUtils.text(488);
                break;
            case 100:
                x = GameUtils.text(487);
                break;
            case 103:
                x = GameUtils.text(486);
                break;
            case 113:
                x = GameUtils.text(485);
                break;
            // Mode 107 uses its own title prefix. Any mode not listed leaves x empty, so the title
            // ends in "-".
            case 107:
                String y = GameUtils.text(489);
                activeForm.setTitle(GameUtils.text(257) + "-" + y);
                return;
        }
        activeForm.setTitle(GameUtils.text(483) + "-" + x);
    }

    private void showScreen(short panelType, boolean hasMail) {
        buildForm(panelType, hasMail, null);
    }

    /**
     * Order matters here. screenMode must be set before updateTitle, which reads it.
     * updateMessageText must run before infoItem is appended, because it creates infoItem the
     * first time.
     */
    private void buildForm(short panelType, boolean destory, String prefill) {
        if(destory) {
            clearScreens();
        }
        screenMode = panelType;
        activeForm = new Form("");
        updateTitle();
        inputField = new TextField(GameUtils.text(512), "", 40, 0);
        activeForm.append(inputField);
        updateMessageText();
        activeForm.append(infoItem);

        activeForm.addCommand(cmdMore);
        // Modes 109 and 107 get every command except cmdAction.
        if(panelType != 109 && panelType != 107) {
            activeForm.addCommand(cmdAction);
        }
        activeForm.addCommand(cmdBack);

        activeForm.addCommand(cmdConfirm);
        activeForm.addCommand(backCommand);
        activeForm.addCommand(cmdCancel3);
        activeForm.addCommand(cmdCancel2);
        activeForm.setCommandListener(this);
        setDisplay(activeForm);
    }

    /**
     * Only rebuilds the text while the chat form itself is on screen; the choice form does not
     * count.
     */
    private static void refreshChat() {
        if(MainMidlet.display == null) {
            return;
        } else if(MainMidlet.display.getCurrent() != activeForm) {
            return;
        }
        updateMessageText();
    }

    private static void updateMessageText() {
        if(messages == null) return;
        String x = "";
        byte count = 0;

        // Shows at most 5 non-null messages. Messages are inserted at index 0, so these are the
        // newest, newest first. Null entries are skipped and do not count toward the 5.
        for(Enumeration iter = messages.elements(); iter.hasMoreElements() && count < 5;) {
            ColoredLine msg;
            if((msg = (ColoredLine) iter.nextElement()) == null) continue;
            x = x + msg.toPlainText();
            count++;
        }
        if(infoItem == null) {
            infoItem = new StringItem("", x);
        } else {
            infoItem.setText(x);
        }
    }

    private void appendLog(String line1, String line2) {
        if(line1 == null || line2 == null) return;
        String line = GameUtils.text(491) + line1 + " " + line2;
        appendLogLine(line);
    }

    private static void appendLogLine(String line) {
        if(line == null) return;
        // Blank lines are not stored, but lastTick is still reset. The newline goes only between
        // entries, never before the first.
        if(!"".equals(line.trim())) {
            if(DataLoader.pendingMessage.length() > 0) {
                DataLoader.pendingMessage += '\n';
            }
            DataLoader.pendingMessage += line;
        }
        lastTick = 0L;
    }

    public static void addMessage(ColoredLine entry) {
        int id = entry.getFirstChar();
        // Type 98 is queued only when ChatQueue is empty; otherwise it is dropped. The first
        // character is stripped and 'x' is put in its place.
        if(id == 98) {
            if(MessageOverlay.scrollQueue.size() <= 0) {
                String msg = entry.suffix.substring(1);
                MessageOverlay.scrollQueue.addElement(msg);
                ColoredLine newLine = new ColoredLine(null, 10, 'x'+msg, (byte)0x00);
                messages.insertElementAt(newLine, 0);
                RecentListScreen.addRecent(newLine);
            }
            return;
        } else if(id == 112) {
            String content = "";
            if(entry.suffix != null && entry.suffix.length() > 1) {
                content = entry.suffix.substring(1);
            }
            MainMidlet.gameCanvas.showMessage(entry.label, content, true);
            return;
        }

        // Newest entries go to index 0. Trimming at index itemHeight-1 before inserting keeps the
        // history at itemHeight entries (40) at most.
        while(messages.size() >= itemHeight) {
            messages.removeElementAt(itemHeight-1);
        }

        messages.insertElementAt(entry, 0);
        RecentListScreen.addRecent(entry);
        MessageOverlay.postMessage(entry);
        refreshChat();
    }

    public static void postMessage(String text, String message) {
        ColoredLine chatLine = new ColoredLine(text, 10, message, (byte)0x00);
        addMessage(chatLine);
    }

    private static void addSystemMessage(String message) {
        if(MainMidlet.display == null) {
            return;
        } else if(MainMidlet.display.getCurrent() != activeForm) {
            return;
        }
        ColoredLine line = new ColoredLine("", 10, 'x'+message, (byte)0x00);
        messages.insertElementAt(line, 0);
        refreshChat();
    }

    /**
     * id is the current interaction type (selectedIndex). Any type not listed accepts every
     * target. With no local player, nothing matches.
     */
    private static boolean matchesFilter(int id, Unit2 player) {
        if(player == null) return false;
        Unit p2;
        if((p2 = DataLoader.localPlayer) == null) return false;

        switch(id) {
            case 34:
                if(player.isOrphan() || player.isRoot())
                    return true;
                break;
            case 35:
                if(player.isChild() && Unit2.sameGroup(p2, player))
                    return true;
                break;
            case 33:
                if(player.isOrphan())
                    return true;
                break;
            case 50:
                if(!Unit2.sameGroup(p2, player))
                    return true;
                break;
            default:
                return true;
        }
        return false;
    }

    // 列出 player 周围范围 5 内可交互对象的选择菜单
    private int findNearest(Unit2 player, int range) {
        // The search half-width is fixed at 5 around the player's own position.
        if(player == null) return -1;
        return showTargetMenu(player, player.gridX, player.gridY, 5);
    }

    private int showTargetMenu(Unit2 player, int minX, int minY, int maxX) {
        Object target = null;

        // Despite the names, minY2/maxY2 bound posX and minX2/maxX2 bound posY. For example, posX
        // 10 with a half-width of 5 keeps x from 5 to 15 inclusive.
        int minY2 = minX - maxX;
        int minX2 = minY - maxX;
        int maxY2 = minX + maxX;
        int maxX2 = minY + maxX;

        // 候选管理
        Vector selectedTargets = new Vector(); //选中队列
        Vector finallyEnemyTargetsCandidates = new Vector(); //最终敌对目标候选
        Vector enemyTargetsCandidates = new Vector(); //敌对目标候选
        Vector npcTargetCandidates = new Vector(); //NPC候选
        Vector summonedTargetsCandidates = new Vector(); //召唤兽候选

        // 先加入队伍成员
        if(player.parent != null && player.parent.children != null)
            for(Enumeration memberIter = player.parent.children.elements(); memberIter.hasMoreElements();) {
                Unit2 member = (Unit2)memberIter.nextElement();
                // Party members come first in the list, before anything found by range.
                if(member != player && matchesFilter(selectedIndex, member) && !selectedTargets.contains(member) && GameState.isExcluded(member.id) == false) {
                    selectedTargets.addElement(member);
                }
            }

        // 从所有实体中找范围内的可交互对象
        for(Enumeration enum2 = DataLoader.getObjects(); enum2.hasMoreElements();) {
            Unit2 entity;
            // The player itself, ids below 1000 and monsters are never offered.
            if((entity = (Unit2) enum2.nextElement()) == player || entity.id < 1000 || entity instanceof Hero) {
                continue;
            }

            // 实体需在交互范围内
            if(entity.gridX < minY2 || entity.gridX > maxY2 || entity.gridY < minX2 || entity.gridY > maxX2) {
                continue;
            }
            // 剔除已在备选名单内的成员 or 当前交互类型不匹配的目标
            if(matchesFilter(selectedIndex, entity) && !selectedTargets.contains(entity) && GameState.isExcluded(entity.id) == false) {
                // 非NPC且与自己不属于同一队伍加入敌对候选
                if(!entity.isOrphan() && entity.parent != player.parent) {
                    if(!finallyEnemyTargetsCandidates.contains(entity))
                        finallyEnemyTargetsCandidates.addElement(entity);
                    // 属于被召唤目标加入召唤兽候选
                } else if(entity.isSummoned()) {
                    if(!summonedTargetsCandidates.contains(entity))
                        summonedTargetsCandidates.addElement(entity);
                    // 属于NPC加入NPC候选
                } else if(entity.kind == 3) {
                    if(!npcTargetCandidates.contains(entity))
                        npcTargetCandidates.addElement(entity);
                } else {
                    // 其他的加入其他候选
                    enemyTargetsCandidates.addElement(entity);
                }
            }
        }

        // 合并候选
        // 敌对成员
        for(int index = 0; index < finallyEnemyTargetsCandidates.size(); index++) {
            Unit2 entity = (Unit2) finallyEnemyTargetsCandidates.elementAt(index);
            if(!selectedTargets.contains(entity))
                selectedTargets.addElement(entity);
        }

        // 召唤兽成员
        for(int index = 0; index < summonedTargetsCandidates.size(); index++) {
            Unit2 entity = (Unit2) summonedTargetsCandidates.elementAt(index);
            if(!selectedTargets.contains(entity))
                selectedTargets.addElement(entity);
        }

        // NPC
        for(int index = 0; index < npcTargetCandidates.size(); index++) {
            Unit2 entity = (Unit2) npcTargetCandidates.elementAt(index);
            if(!selectedTargets.contains(entity))
                selectedTargets.addElement(entity);
        }

        // 其他
        for(int index = 0; index < enemyTargetsCandidates.size(); index++) {
            Unit2 entity = (Unit2) enemyTargetsCandidates.elementAt(index);
            if(!selectedTargets.contains(entity))
                selectedTargets.addElement(entity);
        }

        String[] listItemContent = null;
        int count = selectedTargets.size();

        if(count >= 1) {
            // 构建结果
            Unit2[] targets = new Unit2[count];
            selectedTargets.copyInto(targets);
            // Rows are one longer than targets. Row 0 is a header whose command id is -999, and
            // target j sits at row j+1, the same index in commandIds.
            listItemContent = new String[count+1];
            commandIds = new int[count+1];
            listItemContent[0] = GameUtils.text(43);
            commandIds[0] = -999;
            //当前是否处离线模式或自动战斗模式
            boolean isOffLineMode = false;
            if(GameState.isSpecialState() || DataLoader.blocked) {
                isOffLineMode = true;
            }

            // 遍历选中队列构建列表内容
            for(int j = 0; j < count; j++) {
                //拼接基础名称
                String k = targets[j].name + " (" + targets[j].title + ")";

                // 离线/自动模式下不被允许的目标显示为红色
                if(isOffLineMode && !GameState.isLocalPlayer(targets[j])) {
                    listItemContent[j + 1] = ColoredText.wrapColor(k, 16711680);
                } else {
                    if(targets[j].marker == 0)
                        listItemContent[j + 1] = ColoredText.wrapColor(k, 2579603);
                    else
                        listItemContent[j + 1] = ColoredText.wrapColor(k, 10962784);
                }

                commandIds[j + 1] = targets[j].id;
                if(targets[j].kind == 3) {
                    listItemContent[j + 1] = ColoredText.wrapColor(GameUtils.text(493) + " " + listItemContent[j + 1], 11878649);
                }

                if(targets[j].isSummoned()) {
                    int targetColor = 16711680;
                    String head = GameUtils.text(406);
                    if(targets[j].kind == 2) {
                        targetColor = 16753920;
                        head = "[" + GameUtils.text(966) + "]";
                    }
                    listItemContent[j + 1] = ColoredText.wrapColor(head + " " + listItemContent[j + 1], targetColor);
                }

                if(!targets[j].isOrphan() && targets[j].parent != player.parent) {
                    if(targets[j] == targets[j].parent)
                        listItemContent[j + 1] = ColoredText.wrapColor(GameUtils.text(495) + " " + listItemContent[j + 1], 1743192);
                    else
                        listItemContent[j + 1] = ColoredText.wrapColor(GameUtils.text(494) + " " + listItemContent[j + 1], 1464631);
                }

                // Only runs when the player has a party. The party leader and its members get
                // their own prefix on top of any earlier one.
                if(player.parent != null) {
                    if(targets[j] == player.parent) {
                        listItemContent[j + 1] = ColoredText.wrapColor(GameUtils.text(495) + " " + listItemContent[j + 1], 16711615);
                    } else if(player.parent == targets[j].parent) {
                        listItemContent[j + 1] = ColoredText.wrapColor(GameUtils.text(496) + " " + listItemContent[j + 1], 16772927);
                    }
                }
            }
        } else {
            // 没搜到任何内容的兜底
            listItemContent = new String[1];
            commandIds = new int[1];
            listItemContent[0] = GameUtils.text(497);
            commandIds[0] = -999;
        }
        resetTouch();
        int listType = 50;
        Screen m = new ListWidget((short)listType, listItemContent);
        m.setOffset((byte) 0xff, (byte) 1);
        m.setListener(this);
        pushScreen(m);
        return 0;
    }

    private void showPlayerInfo(int charId) {
        Vector playerEntities = DataLoader.getItemList();
        int panelType = 10; // 默认面板类型
        String title = GameUtils.text(254);

        // Selecting yourself is checked before the kind checks and opens a different panel with
        // offset 0xff. DataLoader.localPlayer must be non-null here.
        if(DataLoader.selectedId == DataLoader.localPlayer.id) {
            // 选中的是自己
            ShopItemScreen screen = new ShopItemScreen((short)13, DataLoader.localPlayer, DataLoader.emptyList, GameRenderer.screenWidth, GameRenderer.screenHeight);
            screen.title = GameUtils.text(1009);
            screen.setOffset((byte) 0xff, (byte) 1);
            screen.setListener(this);
            pushScreen(screen);
            return;
        } else if(DataLoader.getObject(DataLoader.selectedId).kind == 8) {
            // 类型 8 使用面板 11
            panelType = 11;
            Unit2 selectedEntity = DataLoader.getObject(DataLoader.selectedId);

            // For kind 8 the entity must be loaded; if it is not, an error message is shown
            // instead of the panel.
            if(selectedEntity == null) {
                showMessage(GameUtils.text(7), GameUtils.text(339), false);
                return;
            }

            title = selectedEntity.name + GameUtils.text(513);
        } else if(DataLoader.getObject(DataLoader.selectedId).kind == 1 || DataLoader.getObject(DataLoader.selectedId).kind == 11) {
            title = pendingLabel;
            panelType = 10;
        } else if(GameState.isSpecial(charId)) {
            // 特殊对象使用面板 153
            title = GameUtils.text(964);
            panelType = 153;
        }
        ShopItemScreen screen = new ShopItemScreen((short)panelType, DataLoader.localPlayer, playerEntities, GameRenderer.screenWidth, GameRenderer.screenHeight);
        screen.title = title;
        screen.setOffset((byte) 0, (byte) 1);
        screen.setListener(this);
        pushScreen(screen);
    }

    private void showBuyPrompt(byte b1) {
        String line1 = "";
        // The displayed rate depends on b1: 66 is ×10, 67 is ×1000, 68 is ×100. For example,
        // bonusBase 5 under 67 shows 5000. Any other b1 shows only string 389 and "?". b1 is also
        // used as the dialog type.
        if(b1 == 66) {
            line1 = line1 + GameUtils.text(514) + bonusBase + GameUtils.text(397)
                    + GameUtils.text(515) + (bonusBase * 10) + GameUtils.text(398) + ",";
        } else if(b1 == 67) {
            line1 = line1 + GameUtils.text(514) + bonusBase + GameUtils.text(397)
                    + GameUtils.text(515) + (bonusBase * 1000) + GameUtils.text(399) + ",";
        } else if(b1 == 68) {
            line1 = line1 + GameUtils.text(514) + bonusBase + GameUtils.text(398)
                    + GameUtils.text(515) + (bonusBase * 100) + GameUtils.text(399) + ",";
        }

        String chatMsg = line1 + GameUtils.text(389) + "?";
        createDialog((short) b1, chatMsg, GameUtils.pairLabelsC, true);
    }

    /**
     * The parameter hides the static selectedIndex and only sets the initial highlight. Row 0
     * shows the current sort.
     */
    private void showSortMenu(int selectedIndex) {
        Vector v = new Vector();
        String s2 =  ColoredText.wrapColor(GameUtils.memberFilterNames[GameUtils.memberFilter], 255);

        v.addElement(GameUtils.text(386) + " " + s2);

        v.addElement("按贡献度从高到低");
        v.addElement("角色等级从高到低");
        v.addElement("最后登录由近到远");
        v.addElement("入国时间从新到旧");

        String[] s1 = new String[v.size()];
        v.copyInto(s1);

        ListWidget panel = new ListWidget(s1);
        panel.type = 141;
        panel.setSelectedIndex(selectedIndex);
        panel.setOffset((byte) 0, (byte) 1);
        panel.setListener(this);
        pushScreen(panel);
    }

    private void handleAction(ActionEvent actionEvent, int panelType) {
        // Type 1 closes before the task is looked at, so it works even when there is no task.
        if(panelType == 1) {
            clearScreens();
            return;
        }
        TaskInfo info;
        if((info = actionEvent.task) == null) return;

        if(panelType == 20) {
            showMessage(GameUtils.text(7), info.nameC, true);
            return;
        }

        if(panelType == 21) {
            showMessage(GameUtils.text(7), info.nameD, true);
            return;
        }

        if(panelType != 0) return;
        byte action = actionEvent.action;
        String cmd = null;
        // While Resources is busy, no action is sent; help is shown instead.
        if(GameUtils.isOperational()) {
            showHelp();
            return;
        }

        // 开始种地
        if(action == 1) {
            cmd = "xfarmproduce "
                    + info.kind
                    + " " + info.rank
                    + " " + info.buildingId
                    + " " + info.buildingId2;
        }

        // 开始收获
        if(action == 2) {
            cmd = "xfarmharvest " + info.kind;
        }

        if(action == 3) {
            // The multiplication comes before the integer division. For example, a yield of 200 at
            // yieldRate 80 gives 200*80/100 = 160, with any fraction dropped. The reserve is shown
            // as 100 - reserveRate.
            int income = TaskInfo.calcYield(info.level, info.rank, info.duration) * GameState.yieldRate / 100;
            String tag1 = ColoredText.wrapColor((100-GameState.reserveRate) + "%", 0xff0000);
            String tag2 = ColoredText.wrapColor(""+income, 0xff0000);
            String tag3 = ColoredText.wrapColor(""+DataLoader.localPlayer.fireAffinity, 65280);
            String label = GameUtils.text(1343);

            String content = StringTables.replaceEach(label,
                    new String[]{tag1, tag2, tag3});

            String[] opts = {GameUtils.text(949), GameUtils.text(94)};
            // Action 3 only opens a confirmation carrying info.kind; cmd stays null, so nothing is
            // sent from here.
            ListWidget popup = createDialog((short) 157,
                    new String[]{content}, opts, false, new Integer(info.kind), true);
            popup.applyAltColors();
        }

        // Only actions 1 and 2 reach this point with a command. The loading state starts before
        // the panel closes.
        if(cmd != null) {
            DataLoader.sendCommand(cmd);
            startWaiting(false);
            clearScreens();
        }
    }

    private void showPlayerList(Vector players) {
        int count = players.size();
        String[] labels = {GameUtils.text(952)};
        String[][] subLabels = new String[count][1];

        for(int i = 0; i < count; i++) {
            Fighter f;
            // A null entry leaves its row in subLabels null. The rows stay aligned with the
            // indexes in players, which are copied into items unchanged.
            if((f = (Fighter) players.elementAt(i)) == null) continue;
            String note;
            if((note = f.note) == null) {
                note = "--";
            }
            subLabels[i][0] = note;
            // The row for your own role name is highlighted.
            if(note.equals(DataLoader.localPlayer.roleName)) {
                subLabels[i][0] = ColoredText.wrapColor(subLabels[i][0], 255);
            }
        }

        Fighter[] returns = new Fighter[count];
        players.copyInto(returns);
        ListView screen = ListView.createTable(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, labels, subLabels);
        screen.items = returns;
        screen.type = 161;
        screen.setOffset((byte) 0, (byte) 1);
        screen.setListener(this);
        pushScreen(screen);
    }

    private void showStatsDialog(int selIndex) {
        ListWidget panel;
        // Pending selection is cleared each time this menu is opened.
        GameState.pendingSelection = null;

        Vector v = new Vector();
        v.addElement(GameUtils.text(54));
        String s2 = ColoredText.wrapColor(GameUtils.text(GameUtils.unitIds[GameUtils.filters[0]]), 255);
        v.addElement(GameUtils.text(278) + " " + s2);
        int n = GameUtils.buildIds[GameUtils.filters[1]];
        s2 = ColoredText.wrapColor(GameUtils.text(n), 255);
        v.addElement(GameUtils.text(460) + " " + s2);
        n = GameUtils.levelIds[GameUtils.filters[2]];
        // Option id 1853 is shown with literal text instead of its resource string.
        s2 = n == 1853 ? ColoredText.wrapColor("60级以上", 255)
                : ColoredText.wrapColor(GameUtils.text(n), 255);
        v.addElement(GameUtils.localizedAt(10) + " " + s2);
        n = GameUtils.techIds[GameUtils.filters[3]];
        s2 = ColoredText.wrapColor(GameUtils.text(n), 255);
        v.addElement(GameUtils.text(849) + " " + s2);
        v.addElement(GameUtils.text(853));

        String[] s1 = new String[v.size()];
        v.copyInto(s1);
        panel = new ListWidget(s1);
        panel.type = 85;

        panel.setSelectedIndex(selIndex);
        panel.setOffset((byte) 0, (byte) 1);
        panel.setListener(this);
        pushScreen((Screen) panel);
    }

    /**
     * Back (action 1) on the match results 199: the results close, and the tournament screen
     * they were opened from shows again.
     */
    private void showMatchDetails(TournamentScreen2 results) {
        removeItem(results);
    }

    private void handleWatchChoice(TournamentScreen2 selScreen, int panelType) {
        if(panelType == 1) {
            showMatchDetails(selScreen);
            return;
        }
        if(panelType != 0) return;
        int value = selScreen.selectedValue();
        String msgText = "确认要观看该场比赛吗？";
        String[] opts = GameUtils.confirmLabels;
        ListWidget popup = createDialog((short) 202, new String[]{msgText}, opts, false, null, true);
        popup.applyAltColors();
        // The chosen match value travels with the popup as user data so the confirmation handler
        // can read it.
        popup.setUserData(new Integer(value));
    }
}
