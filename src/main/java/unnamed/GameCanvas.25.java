package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Canvas that turns menu command codes into PendingActions, queues them, and submits them through
 * GameData.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, ScreenListener {

    private static Command command;

    public static int selectedIndex = 0;
    public static int pageIndex = 0;
    /** 表单对象引用 */
    private Form form = null;

    public static long lastTick = 0;
    private static long lastFetchTime = 0;
    public static long startTime;
    public static String statusText2 = "";

    public static int[] buffer;

    public static final String[] SPRITE_NAMES = {"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};


    private static Graphics screenGraphics;
    public static int pageIndex2 = 0;
    public static int pendingCount = 0;
    private static short lastKey = -1;
    public static int itemPage = 0;
    public static int cameraY = 0;
    private static int focusIndex2 = -1;
    public static boolean renderEnabled = true;
    private static int listIndex;
    public static String lastMessage2 = "";
    public static int cpuLoad = 0;

    /** 当前活跃表单 */
    private static Form activeForm = null;
    /** 信息展示项 */
    private static StringItem infoItem = null;
    /** 文本输入框 */
    private static TextField inputField = null;
    public static String bannerText = "";
    private static Item2 battleState;
    private int chatIndex = 0;
    private static String[] chatCache;
    private static Vector pageList;

    private void handleMenuEntry(SkillPanel entry, int cmdCode) {
        // Only command code 0 is handled; every other code is ignored.
        if (cmdCode != 0x00) {
            return;
        }
        String actionName = entry.getSelection();
        Ability itemInfo = entry.getSelectedSkill();
        if (itemInfo == null) {
            popScreen(false);
            return;
        }
        int itemSlot = itemInfo.baseId;
        if ("\u6280\u80fd\u4f5c\u7528\u8bf4\u660e".equals(actionName)) {
            entry.skillPopup = null;
            entry.confirmPopup = null;
            showMessage(actionName, itemInfo.describe(), true);
            return;
        }
        if (GameUtils.text(95).equals(actionName)) {
            // The action type is 92 on screen type 6 and 104 otherwise. This branch sends flag 1;
            // the matching branch below sends 0.
            Command2 pa = Command2.newSkillAlterOp((byte) (entry.type == 6 ? 92 : 104), (short) 1, DataLoader.localPlayer.id, itemInfo.baseId);
            pa.execute();
            Command2.queue.addElement(pa);
            DataLoader.sendUpdateSimple(true, (byte) 3);
            startWaiting(false);
            entry.initLists();
            entry.skillPopup = null;
            return;
        }
        if (GameUtils.text(96).equals(actionName)) {
            Command2 pa = Command2.newSkillAlterOp((byte) (entry.type == 6 ? 92 : 104), (short) 0, DataLoader.localPlayer.id, itemInfo.baseId);
            pa.execute();
            Command2.queue.addElement(pa);
            DataLoader.sendUpdateSimple(true, (byte) 3);
            startWaiting(false);
            entry.initLists();
            entry.skillPopup = null;
            return;
        }
        // Labels other than the two learn actions are handled only when they equal text 57. Any
        // other label just returns.
        if (!GameUtils.text(47).equals(actionName) && !"\u5b66\u4e60\u5230\u6700\u9ad8\u7ea7".equals(actionName)) {
            if (GameUtils.text(57).equals(actionName)) {
                if (GameUtils.isOperational()) {
                    showHelp();
                    return;
                }
                entry.skillPopup = null;
                entry.confirmPopup = null;
                if (DataLoader.localPlayer.name.startsWith(GameUtils.text(1153))) {
                    return;
                }
                if (entry.type == 39) {
                    int targetPetId = -1;
                    if (itemInfo != null) {
                        targetPetId = itemInfo.baseId;
                    }
                    if (entry.hero.indexOfItem(targetPetId) >= 0) {
                        showMessage(GameUtils.text(327), GameUtils.text(1283), true);
                        return;
                    }
                    Unit pet = entry.hero;
                    boolean foundDup = false;
                    if (targetPetId > 0) {
                        // Combined-pet fields hold an id times 100 plus a remainder, so dividing
                        // by 100 recovers the skill id (1203 / 100 = 12). Any of the three slots
                        // matching the target counts as a duplicate.
                        int id1 = pet.slot1Skill / 100;
                        if (id1 == targetPetId) {
                            foundDup = true;
                        } else if ((id1 = pet.slot2Skill / 100) == targetPetId) {
                            foundDup = true;
                        } else if ((id1 = pet.slot3Skill / 100) == targetPetId) {
                            foundDup = true;
                        }
                    }
                    if (foundDup) {
                        showMessage(GameUtils.text(327), GameUtils.text(1283), true);
                        return;
                    }
                }
                // The second argument is 1 only on screen type 39 and 0 otherwise. The skill slot
                // goes in as a short.
                Command2 pa = Command2.newShopOp((byte) 4, entry.type == 39 ? (byte) 1 : (byte) 0, (short) -1, (short) itemSlot, DataLoader.localPlayer.id);
                pa.execute();
                Command2.queue.addElement(pa);
                DataLoader.sendUpdateSimple(true, (byte) 3);
                entry.selected = 0;
                entry.initLists();
            }
            return;
        }
        boolean upgradeToMax = "\u5b66\u4e60\u5230\u6700\u9ad8\u7ea7".equals(actionName);
        if (GameUtils.isOperational()) {
            showHelp();
            return;
        }
        short currentExp = itemInfo.hp;
        Ability maxLevelItem = DataLoader.findItemById(itemSlot);
        // For the learn-to-max label the max-level entry replaces the selected one. If there is
        // none, nothing is sent.
        if (upgradeToMax) {
            itemInfo = maxLevelItem;
            if (maxLevelItem == null) {
                return;
            }
        }
        byte targetLevel = itemInfo.level;
        if (targetLevel <= 0) {
            return;
        }
        Unit pet = DataLoader.localPlayer;
        // Screen type 40 acts on the partner, so it does nothing when the player has none.
        if (entry.type == 40) {
            if (!DataLoader.localPlayer.hasTwin()) {
                return;
            }
            pet = (Unit) DataLoader.localPlayer.twin;
        }
        Ability petSkill = pet.findItemById(itemSlot);
        int curLevel;
        // checkLearn returns a negative code when learning is refused. That code picks the message
        // from getLearnError.
        if ((curLevel = DataLoader.checkRequirements(pet, itemInfo)) < 0) {
            String msg = DataLoader.getErrorMessage(curLevel, pet);
            showMessage(GameUtils.text(1057), msg, true);
            return;
        }
        Command2 pa;
        byte actionResult;
        // The action is queued and submitted only when prepare() returns a non-negative result.
        // The local requirement bookkeeping below runs either way.
        if ((actionResult = (pa = Command2.newShopOp((byte) 0x03, (byte) targetLevel, (short) DataLoader.selectedId, (short) itemSlot, DataLoader.localPlayer.id)).execute()) >= 0) {
            Command2.queue.addElement(pa);
            DataLoader.sendUpdateSimple(true, (byte) 3);
            startWaiting(false);
        }
        // When learning a single level, the shared max-level entry in GameData.skillList is
        // reduced in place by this level's requirements and exp. It stays reduced for later
        // lookups until the list is rebuilt.
        if (!upgradeToMax && maxLevelItem != null) {
            if (itemInfo.attack > 0) {
                maxLevelItem.attack -= itemInfo.attack;
            }
            if (itemInfo.defense > 0) {
                maxLevelItem.defense -= itemInfo.defense;
            }
            if (itemInfo.speed > 0) {
                maxLevelItem.speed -= itemInfo.speed;
            }
            if (itemInfo.hp > 0) {
                maxLevelItem.hp -= itemInfo.hp;
            }
        }
        if (upgradeToMax) {
            byte prevLevel = 0;
            if (petSkill != null) {
                prevLevel = petSkill.level;
            }
            int levelDiff = maxLevelItem.level - prevLevel;
            // Integer division spreads twice the max-level exp over the levels still to gain, then
            // subtracts the exp the skill already had. Example: exp 300, max level 5, previous
            // level 2 gives 600 / 3 - 50 = 150. levelDiff must be nonzero, or the division throws
            // ArithmeticException.
            short expDiff = (short) ((maxLevelItem.hp << 1) / levelDiff - currentExp);
            Ability currentSkill;
            if ((currentSkill = pet.findItemById(itemSlot)) != null) {
                currentSkill.hp = expDiff;
            }
        }
        entry.skills = DataLoader.markAffordable(DataLoader.itemList, pet);
        entry.initLists();
        entry.skillPopup = null;
    }

    private void handleListMenu(ItemMenuScreen listMenu, int cmdCode) {
        if (cmdCode == 0x01) {
            popCurrentScreen();
            return;
        }
        Purchase entry;
        if ((entry = listMenu.getSelectedItem()) == null) {
            return;
        }
        if (cmdCode == 0x10) {
            // Purchased entries show their notice if set, otherwise open a URL with mode 2.
            // Unpurchased ones ask for confirmation if a confirm text exists, otherwise open mode
            // 1.
            if (NetClient.isPurchased(entry.id)) {
                if (entry.notice != null && !"".equals(entry.notice)) {
                    showMessage(GameUtils.text(962), entry.notice, true);
                    return;
                }
                String url = NetClient.buildUrl(entry.id, (byte) 2);
                NetClient.openUrl(url);
                startWaiting(false);
                return;
            }
            if (entry.confirmText != null && !"".equals(entry.confirmText)) {
                listMenu.showItemMenu();
                return;
            }
            String url = NetClient.buildUrl(entry.id, (byte) 1);
            NetClient.openUrl(url);
            startWaiting(false);
            return;
        }
        if (cmdCode == 0x11) {
            if (DataLoader.localPlayer.level < entry.level) {
                String costMsg = StringTables.replacePlaceholder(GameUtils.text(1257), new StringBuffer().append("").append(entry.level).toString());
                showMessage(GameUtils.text(327), costMsg, true);
                return;
            }
            popCurrentScreen();
            // Unlike the other handlers, this goes on directQueue and does not call
            // GameData.submit.
            Command2 pa = Command2.newSkillAlterOp(entry.actionType, entry.actionArg, DataLoader.localPlayer.id, (short) entry.targetId);
            Command2.alertList.addElement(pa);
            lastTick = 0L;
            startWaiting(false);
        }
    }

    private void handleListSelection(GridMenu listSelection, int cmdCode) {
        String currentText;
        if (listSelection == null) {
            return;
        }
        // Appends "/" plus a letter from 'j' upward, so index 2 adds "/l". Text already 38 chars
        // or longer is left unchanged, which keeps the result at most 39.
        if (cmdCode == 0x00 && inputField != null && (currentText = inputField.getString()).length() < 38) {
            inputField.setString(new StringBuffer().append(currentText).append("/").append((char) ('j' + listSelection.cursorIndex)).toString());
        }
        popScreen(false);
        // After appending, control returns to the active form if one exists, else to this canvas.
        if (activeForm != null) {
            setDisplay((Displayable) activeForm);
        } else {
            setDisplay(this);
        }
    }

    private void handleNpcMenu(MapScreen npcMenu, int cmdCode) {
        if (cmdCode == 0x01) {
            popCurrentScreen();
            return;
        }
        Level option;
        if ((option = npcMenu.getCurrentNode()) == null) {
            return;
        }
        if (cmdCode == 0x0D) {
            String url = NetClient.getOptionUrl(option.code);
            // The URL is computed before the confirm check, but it is opened only when no confirm
            // text is set.
            if ((option.text != null && !"".equals(option.text))) {
                npcMenu.openMenu();
                return;
            }
            NetClient.openUrl(url);
            startWaiting(false);
            return;
        }
        if (cmdCode == 0x0E) {
            if (!option.fitsLevel(DataLoader.localPlayer.level)) {
                String msg = "";
                // The template depends on which level bounds are positive. If neither is, msg
                // stays empty and an empty message is still shown.
                if (option.minLimit > 0 && option.maxLimit <= 0) {
                    msg = StringTables.replacePlaceholder(GameUtils.text(1258), new StringBuffer().append("").append(option.minLimit).toString());
                } else {
                    if ((option.minLimit <= 0) && (option.maxLimit > 0)) {
                        msg = StringTables.replacePlaceholder(GameUtils.text(1259), new StringBuffer().append("").append(option.maxLimit).toString());
                    } else {
                        if ((option.minLimit > 0 && option.maxLimit > 0)) {
                            msg = StringTables.replaceEach(GameUtils.text(1260), new String[]{new StringBuffer().append("").append(option.minLimit).toString(), new StringBuffer().append("").append(option.maxLimit).toString()});
                        }
                    }
                }
                showMessage(GameUtils.text(327), msg, true);
                return;
            }
            if (DataLoader.localPlayer.isChild()) {
                showMessage(GameUtils.text(327), GameUtils.text(1261), true);
                return;
            }
            if (DataLoader.localPlayer.tier == 3) {
                showMessage(GameUtils.text(327), GameUtils.text(1043), false);
                return;
            }
            Inventory playerBag;
            if ((playerBag = DataLoader.localPlayer.info) == null) {
                return;
            }
            // The count must be positive and find must return the item. Only then is the screen
            // closed and the action queued with the item's position and instance id.
            int breedingItemSlot = playerBag.sumCount(46578);
            if (breedingItemSlot <= 0) {
                showMessage(GameUtils.text(327), GameUtils.text(1262), true);
                return;
            }
            Item2 breedingItem;
            if ((breedingItem = playerBag.findItem(46578)) == null) {
                return;
            }
            popCurrentScreen();
            Command2 pa = Command2.newModelAlterOp((byte) 5, (short) 0, DataLoader.localPlayer.id, breedingItem.tier);
            Command2.alertList.addElement(pa);
            DataLoader.sendUpdate(true, (byte) 4, null, (short) option.code, (byte) 2);
            startWaiting(false);
            return;
        }
        if (cmdCode == 0x0F) {
            String url = NetClient.getOptionUrl(option.code);
            NetClient.openUrl(url);
            startWaiting(false);
        }
    }

    private void handleDetailMenuEntry(PetScreen2 entry, int cmdCode) {
        if (cmdCode == 0x00) {
            String toastMsg = null;
            if (entry.getActiveTab() == 0) {
                // Labels come from texts[3] through texts[8]. On screen type 38 each gets a second
                // line of its rate, formatted with the template in texts[18].
                String[] labels = new String[6];
                for (int idx = 0; idx < 6; idx++) {
                    labels[idx] = entry.texts[idx + 3] ;
                    if (entry.type == 38) {
                        String successRate = StringTables.replacePlaceholder(entry.texts[18], new StringBuffer().append("").append(entry.percents[idx]).append("%").toString());
                        labels[idx] = new StringBuffer().append(labels[idx]).append("\n").append(successRate).toString();
                    }
                }
                int focusPos = entry.getSelectedStat();
                // Focus positions before the offset show the entry's own text. Positions from the
                // offset onward map onto the six labels.
                if (entry.effectCount > 0 && focusPos < entry.effectCount) {
                    showMessage(null, entry.getBuffTip(), true);
                    return;
                }
                int labelIndex;
                if ((labelIndex = focusPos - entry.effectCount) < 0 || labelIndex >= labels.length) {
                    return;
                }
                toastMsg = labels[labelIndex];
            } else {
                Unit pet;
                if ((pet = entry.pet) == null) {
                    return;
                }
                switch (entry.getSectionSelection(1)) {
                    case 0x11:
                        toastMsg = GameUtils.text(1370);
                        break;
                    case 0x12:
                        // These stats are shown divided by 10 with integer truncation, so 157
                        // displays as 15.
                        toastMsg = StringTables.replacePlaceholder(GameUtils.text(1371), new StringBuffer().append("").append(pet.getStat((byte) 61) / 10).toString());
                        break;
                    case 0x13:
                        toastMsg = StringTables.replacePlaceholder(GameUtils.text(1372), new StringBuffer().append("").append(pet.getStat((byte) 62)).toString());
                        break;
                    case 0x14:
                        toastMsg = StringTables.replacePlaceholder(GameUtils.text(1373), new StringBuffer().append("").append(pet.getStat((byte) 74) / 10).toString());
                        break;
                    case 0x15:
                        if (entry.primaryBuff != null) {
                            showMessage(GameUtils.text(42), entry.primaryBuff.describe(), true);
                        }
                        break;
                    case 0x16:
                        if (entry.secondaryBuff != null) {
                            showMessage(GameUtils.text(42), entry.secondaryBuff.describe(), true);
                        }
                        break;
                    default:
                        break;
                }
            }
            showMessage(null, toastMsg, true);
            return;
        }
        // This branch has no return. For 0x1A none of the later cmdCode tests match, so control
        // ends at the 0x07 check.
        if (cmdCode == 0x1A) {
            Unit pet;
            if ((pet = entry.pet) == null) {
                return;
            }
            int targetPetId = -1;
            // Selections 2, 5 and 8 are the detail cells of the three combined slots. Each sits
            // two past the clear cells 0, 3 and 6 used by command 0x16.
            switch (entry.getSectionSelection(3)) {
                case 2:
                    targetPetId = pet.slot1Skill / 100;
                    break;
                case 5:
                    targetPetId = pet.slot2Skill / 100;
                    break;
                case 8:
                    targetPetId = pet.slot3Skill / 100;
                    break;
                default:
                    break;
            }
            Ability targetPet;
            if ((targetPet = pet.findItemById(targetPetId)) != null) {
                showMessage(GameUtils.text(42), targetPet.describe(), true);
            }
        }
        if (cmdCode == 0x16) {
            Unit pet;
            if ((pet = entry.pet) == null) {
                return;
            }
            int mergeSlot = 0;
            int mergePetId = 0;
            // 清空所选的合体槽位
            switch (entry.getSectionSelection(3)) {
                case 0:
                    mergePetId = pet.slot1Skill;
                    pet.slot1Attr = 0;
                    pet.slot1Skill = 0;
                    mergeSlot = 1;
                    break;
                case 3:
                    mergePetId = pet.slot2Skill;
                    pet.slot2Attr = 0;
                    pet.slot2Skill = 0;
                    mergeSlot = 2;
                    break;
                case 6:
                    mergePetId = pet.slot3Skill;
                    pet.slot3Attr = 0;
                    pet.slot3Skill = 0;
                    mergeSlot = 3;
                    break;
            }
            // If the selection is not 0, 3 or 6, nothing is cleared, petIdx is 0, and the command
            // still goes out with slot 0.
            int petIdx = mergePetId / 100;
            Ability petItem;
            if ((petItem = pet.findItemById(petIdx)) != null) {
                pet.removeItem(petIdx);
                if (pet.indexOfEquip(petIdx) >= 0) {
                    Unit2.removeFromPoolB(petIdx);
                }
            }
            // The command text is "xdeletecombinepet <petId> <slot>", with slot 1 to 3 matching
            // the cleared field.
            String url = new StringBuffer().append("xdeletecombinepet ").append(pet.id).append(" ").append(mergeSlot).toString();
            DataLoader.sendCommand(url);
            entry.refreshActionValues();
            return;
        }
        if (cmdCode == 0x19) {
            popCurrentScreen();
            openAlbum(true);
            return;
        }
        if (cmdCode == 0x17) {
            // The raw slot-3 selection is passed on as the merge index.
            int merge_idx = entry.getSectionSelection(3);
            openPetScreen(DataLoader.localPlayer.id, merge_idx);
            return;
        }
        if (cmdCode == 0x0A) {
            showTextForm(new StringBuffer().append(GameUtils.text(125)).append(GameUtils.text(782)).append(GameUtils.text(538)).toString(), new StringBuffer().append(GameUtils.text(782)).append(GameUtils.text(538)).toString(), entry.getPetName(), 8, 0);
            setDisplay((Displayable) form);
            return;
        }
        if (cmdCode == 0x08) {
            requestChannel(-1, 0);
            return;
        }
        if (cmdCode != 0x07) {
            return;
        }
        Unit player;
        if ((player = DataLoader.localPlayer) == null) {
            return;
        }
        int[] appData;
        if ((appData = entry.allocated) == null) {
            return;
        }
        // The values array must have exactly six slots, read in this order: transfer, avatar,
        // partner, body, weapon, skill. Any other length submits nothing.
        if (appData.length != 6) {
            return;
        }
        int transferId = appData[0];
        int avatarId = appData[1];
        int partnerId = appData[2];
        int bodyId = appData[3];
        int weaponId = appData[4];
        int skillId = appData[5];
        // This is the stat-79 count beyond the entry's base value. It may be negative: the change
        // is still queued, but a fee is charged only when it is positive.
        int additionalTransfers = player.getStat((byte) 79) - entry.savedFeeds;
        // 每个非零项各提交一条变更
        Command2.alertList = new Vector();
        if (transferId != 0) {
            Command2 pa = Command2.newSkillAlterOp((byte) 4, (short) 0, player.id, transferId);
            Command2.alertList.addElement(pa);
        }
        if (avatarId != 0) {
            Command2 pa = Command2.newSkillAlterOp((byte) 5, (short) 0, player.id, avatarId);
            Command2.alertList.addElement(pa);
        }
        if (partnerId != 0) {
            Command2 pa = Command2.newSkillAlterOp((byte) 9, (short) 0, player.id, partnerId);
            Command2.alertList.addElement(pa);
        }
        if (bodyId != 0) {
            Command2 pa = Command2.newSkillAlterOp((byte) 8, (short) 0, player.id, bodyId);
            Command2.alertList.addElement(pa);
        }
        if (weaponId != 0) {
            Command2 pa = Command2.newSkillAlterOp((byte) 7, (short) 0, player.id, weaponId);
            Command2.alertList.addElement(pa);
        }
        if (skillId != 0) {
            Command2 pa = Command2.newSkillAlterOp((byte) 6, (short) 0, player.id, skillId);
            Command2.alertList.addElement(pa);
        }
        if (additionalTransfers != 0) {
            Command2 pa = Command2.newSkillAlterOp((byte) 79, (short) 0, player.id, additionalTransfers);
            Command2.alertList.addElement(pa);
        }
        if (additionalTransfers > 0) {
            // feeRate[0] is used as the action type and feeRate[1] as the cost per extra unit.
            // Example: 3 extra at 50 each queues an amount of -150.
            byte goldType = (byte) GameUtils.feeCost[0];
            int goldAmount = additionalTransfers * GameUtils.feeCost[1];
            Command2 pa = Command2.newSkillAlterOp(goldType, (short) 0, player.id, -goldAmount);
            Command2.alertList.addElement(pa);
        }
        DataLoader.sendUpdateSimple(true, (byte) 2);
    }
}
