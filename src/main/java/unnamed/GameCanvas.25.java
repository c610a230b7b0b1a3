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

    private void handleMenuEntry(MenuEntry entry, int cmdCode) {
        // Only command code 0 is handled; every other code is ignored.
        if (cmdCode != 0x00) {
            return;
        }
        String actionName = entry.getSelectedLabel();
        ItemInfo itemInfo = entry.getSelectedSkill();
        if (itemInfo == null) {
            refreshState(false);
            return;
        }
        int itemSlot = itemInfo.id;
        if ("\u6280\u80fd\u4f5c\u7528\u8bf4\u660e".equals(actionName)) {
            entry.popup = null;
            entry.popupItems = null;
            showMessage(actionName, itemInfo.getDescription(), true);
            return;
        }
        if (GameUtils.text(95).equals(actionName)) {
            // The action type is 92 on screen type 6 and 104 otherwise. This branch sends flag 1;
            // the matching branch below sends 0.
            PendingAction pa = PendingAction.create((byte) (entry.screenType == 6 ? 92 : 104), (short) 1, DataLoader.localPlayer.id, itemInfo.id);
            pa.prepare();
            PendingAction.queue.addElement(pa);
            GameData.submit(true, (byte) 3);
            startWaiting(false);
            entry.refresh();
            entry.popup = null;
            return;
        }
        if (GameUtils.text(96).equals(actionName)) {
            PendingAction pa = PendingAction.create((byte) (entry.screenType == 6 ? 92 : 104), (short) 0, DataLoader.localPlayer.id, itemInfo.id);
            pa.prepare();
            PendingAction.queue.addElement(pa);
            GameData.submit(true, (byte) 3);
            startWaiting(false);
            entry.refresh();
            entry.popup = null;
            return;
        }
        // Labels other than the two learn actions are handled only when they equal text 57. Any
        // other label just returns.
        if (!GameUtils.text(47).equals(actionName) && !"\u5b66\u4e60\u5230\u6700\u9ad8\u7ea7".equals(actionName)) {
            if (GameUtils.text(57).equals(actionName)) {
                if (GameText.isLocked()) {
                    showHelp();
                    return;
                }
                entry.popup = null;
                entry.popupItems = null;
                if (startsWithPrefix(GameText.prefix)) {
                    return;
                }
                if (entry.screenType == 39) {
                    int targetPetId = -1;
                    if (itemInfo != null) {
                        targetPetId = itemInfo.id;
                    }
                    if (Button.isInUse(itemInfo)) {
                        showMessage(GameUtils.text(327), GameUtils.text(1283), true);
                        return;
                    }
                    Mercenary pet = entry.mercenary;
                    boolean foundDup = false;
                    if (targetPetId > 0) {
                        // Combined-pet fields hold an id times 100 plus a remainder, so dividing
                        // by 100 recovers the skill id (1203 / 100 = 12). Any of the three slots
                        // matching the target counts as a duplicate.
                        int id1 = pet.firstCombinedPet / 100;
                        if (id1 == targetPetId) {
                            foundDup = true;
                        } else if ((id1 = pet.secondCombinedPet / 100) == targetPetId) {
                            foundDup = true;
                        } else if ((id1 = pet.thirdCombinedPet / 100) == targetPetId) {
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
                PendingAction pa = PendingAction.create((byte) 4, entry.screenType == 39 ? (byte) 1 : (byte) 0, (byte) 0, (short) -1, (short) itemSlot, DataLoader.localPlayer.id);
                pa.prepare();
                PendingAction.queue.addElement(pa);
                GameData.submit(true, (byte) 3);
                entry.selectedIndex = 0;
                entry.refresh();
            }
            return;
        }
        boolean upgradeToMax = "\u5b66\u4e60\u5230\u6700\u9ad8\u7ea7".equals(actionName);
        if (GameText.isLocked()) {
            showHelp();
            return;
        }
        short currentExp = itemInfo.exp;
        ItemInfo maxLevelItem = GameData.findSkill(GameData.skillList, itemSlot);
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
        Mercenary pet = DataLoader.localPlayer;
        // Screen type 40 acts on the partner, so it does nothing when the player has none.
        if (entry.screenType == 40) {
            if (!DataLoader.localPlayer.hasPartner()) {
                return;
            }
            pet = (Mercenary) DataLoader.localPlayer.partner;
        }
        ItemInfo petSkill = pet.getSkill(itemSlot);
        int curLevel;
        // checkLearn returns a negative code when learning is refused. That code picks the message
        // from getLearnError.
        if ((curLevel = GameData.checkLearn(pet, itemInfo)) < 0) {
            String msg = GameData.getLearnError(curLevel, pet);
            showMessage(GameUtils.text(1057), msg, true);
            return;
        }
        PendingAction pa;
        byte actionResult;
        // The action is queued and submitted only when prepare() returns a non-negative result.
        // The local requirement bookkeeping below runs either way.
        if ((actionResult = (pa = PendingAction.create((byte) 0x03, (byte) targetLevel, GameData.learnType, (short) GameData.targetId, (short) itemSlot, DataLoader.localPlayer.id)).prepare()) >= 0) {
            PendingAction.queue.addElement(pa);
            GameData.submit(true, (byte) 3);
            startWaiting(false);
        }
        // When learning a single level, the shared max-level entry in GameData.skillList is
        // reduced in place by this level's requirements and exp. It stays reduced for later
        // lookups until the list is rebuilt.
        if (!upgradeToMax && maxLevelItem != null) {
            if (itemInfo.firstRequirement > 0) {
                maxLevelItem.firstRequirement -= itemInfo.firstRequirement;
            }
            if (itemInfo.secondRequirement > 0) {
                maxLevelItem.secondRequirement -= itemInfo.secondRequirement;
            }
            if (itemInfo.thirdRequirement > 0) {
                maxLevelItem.thirdRequirement -= itemInfo.thirdRequirement;
            }
            if (itemInfo.exp > 0) {
                maxLevelItem.exp -= itemInfo.exp;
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
            short expDiff = (short) ((maxLevelItem.exp << 1) / levelDiff - currentExp);
            ItemInfo currentSkill;
            if ((currentSkill = pet.getSkill(itemSlot)) != null) {
                currentSkill.exp = expDiff;
            }
        }
        entry.entries = GameData.buildSkillEntries(GameData.skillList, pet);
        entry.refresh();
        entry.popup = null;
    }

    private void handleListMenu(ListMenu listMenu, int cmdCode) {
        if (cmdCode == 0x01) {
            closeScreen();
            return;
        }
        Purchase entry;
        if ((entry = listMenu.getSelected()) == null) {
            return;
        }
        if (cmdCode == 0x10) {
            // Purchased entries show their notice if set, otherwise open a URL with mode 2.
            // Unpurchased ones ask for confirmation if a confirm text exists, otherwise open mode
            // 1.
            if (GameData.isPurchased(entry.id)) {
                if (entry.notice != null && !"".equals(entry.notice)) {
                    showMessage(GameUtils.text(962), entry.notice, true);
                    return;
                }
                String url = GameData.buildUrl(entry.id, (byte) 2);
                GameData.openUrl(url);
                startWaiting(false);
                return;
            }
            if (entry.confirmText != null && !"".equals(entry.confirmText)) {
                listMenu.openConfirm();
                return;
            }
            String url = GameData.buildUrl(entry.id, (byte) 1);
            GameData.openUrl(url);
            startWaiting(false);
            return;
        }
        if (cmdCode == 0x11) {
            if (DataLoader.localPlayer.level < entry.requiredLevel) {
                String costMsg = Format.format(GameUtils.text(1257), new StringBuffer().append("").append(entry.requiredLevel).toString());
                showMessage(GameUtils.text(327), costMsg, true);
                return;
            }
            closeScreen();
            // Unlike the other handlers, this goes on directQueue and does not call
            // GameData.submit.
            PendingAction pa = PendingAction.create(entry.actionType, entry.actionArg, DataLoader.localPlayer.id, (short) entry.targetId);
            PendingAction.directQueue.addElement(pa);
            lastTick = 0L;
            startWaiting(false);
        }
    }

    private void handleListSelection(ListSelection listSelection, int cmdCode) {
        String currentText;
        if (listSelection == null) {
            return;
        }
        // Appends "/" plus a letter from 'j' upward, so index 2 adds "/l". Text already 38 chars
        // or longer is left unchanged, which keeps the result at most 39.
        if (cmdCode == 0x00 && inputField != null && (currentText = inputField.getString()).length() < 38) {
            inputField.setString(new StringBuffer().append(currentText).append("/").append((char) ('j' + listSelection.index)).toString());
        }
        refreshState(false);
        // After appending, control returns to the active form if one exists, else to this canvas.
        if (activeForm != null) {
            setDisplay((Displayable) activeForm);
        } else {
            setDisplay(this);
        }
    }

    private void handleNpcMenu(NpcMenu npcMenu, int cmdCode) {
        if (cmdCode == 0x01) {
            closeScreen();
            return;
        }
        NpcOption option;
        if ((option = npcMenu.getSelected()) == null) {
            return;
        }
        if (cmdCode == 0x0D) {
            String url = GameData.getOptionUrl(option.id);
            // The URL is computed before the confirm check, but it is opened only when no confirm
            // text is set.
            if ((option.confirmText != null && !"".equals(option.confirmText))) {
                npcMenu.openConfirm();
                return;
            }
            GameData.openUrl(url);
            startWaiting(false);
            return;
        }
        if (cmdCode == 0x0E) {
            if (!option.fitsLevel(DataLoader.localPlayer.level)) {
                String msg = "";
                // The template depends on which level bounds are positive. If neither is, msg
                // stays empty and an empty message is still shown.
                if (option.minLevel > 0 && option.maxLevel <= 0) {
                    msg = Format.format(GameUtils.text(1258), new StringBuffer().append("").append(option.minLevel).toString());
                } else {
                    if ((option.minLevel <= 0) && (option.maxLevel > 0)) {
                        msg = Format.format(GameUtils.text(1259), new StringBuffer().append("").append(option.maxLevel).toString());
                    } else {
                        if ((option.minLevel > 0 && option.maxLevel > 0)) {
                            msg = Format.format(GameUtils.text(1260), new String[]{new StringBuffer().append("").append(option.minLevel).toString(), new StringBuffer().append("").append(option.maxLevel).toString()});
                        }
                    }
                }
                showMessage(GameUtils.text(327), msg, true);
                return;
            }
            if (DataLoader.localPlayer.isBusy()) {
                showMessage(GameUtils.text(327), GameUtils.text(1261), true);
                return;
            }
            if (DataLoader.localPlayer.state == 3) {
                showMessage(GameUtils.text(327), GameUtils.text(1043), false);
                return;
            }
            ItemBag playerBag;
            if ((playerBag = DataLoader.localPlayer.bag) == null) {
                return;
            }
            // The count must be positive and find must return the item. Only then is the screen
            // closed and the action queued with the item's position and instance id.
            int breedingItemSlot = playerBag.count(46578);
            if (breedingItemSlot <= 0) {
                showMessage(GameUtils.text(327), GameUtils.text(1262), true);
                return;
            }
            Item2 breedingItem;
            if ((breedingItem = playerBag.find(46578)) == null) {
                return;
            }
            closeScreen();
            PendingAction pa = PendingAction.create((byte) 5, (byte) 0, (byte) breedingItem.position, DataLoader.localPlayer.id, breedingItem.instanceId);
            PendingAction.queue.addElement(pa);
            GameData.submit(true, (byte) 4, null, null, (short) option.id, (byte) 2, false);
            startWaiting(false);
            return;
        }
        if (cmdCode == 0x0F) {
            String url = GameData.getOptionUrl(option.id);
            GameData.openUrl(url);
            startWaiting(false);
        }
    }

    private void handleDetailMenuEntry(DetailMenuEntry entry, int cmdCode) {
        if (cmdCode == 0x00) {
            String toastMsg = null;
            if (entry.getPage() == 0) {
                // Labels come from texts[3] through texts[8]. On screen type 38 each gets a second
                // line of its rate, formatted with the template in texts[18].
                String[] labels = new String[6];
                for (int idx = 0; idx < 6; idx++) {
                    labels[idx] = entry.texts[idx + 3] ;
                    if (entry.screenType == 38) {
                        String successRate = Format.format(entry.texts[18], new StringBuffer().append("").append(entry.rates[idx]).append("%").toString());
                        labels[idx] = new StringBuffer().append(labels[idx]).append("\n").append(successRate).toString();
                    }
                }
                int focusPos = entry.getFocus();
                // Focus positions before the offset show the entry's own text. Positions from the
                // offset onward map onto the six labels.
                if (entry.offset > 0 && focusPos < entry.offset) {
                    showMessage(null, entry.getText(), true);
                    return;
                }
                int labelIndex;
                if ((labelIndex = focusPos - entry.offset) < 0 || labelIndex >= labels.length) {
                    return;
                }
                toastMsg = labels[labelIndex];
            } else {
                Mercenary pet;
                if ((pet = entry.pet) == null) {
                    return;
                }
                switch (entry.getSelection(1)) {
                    case 0x11:
                        toastMsg = GameUtils.text(1370);
                        break;
                    case 0x12:
                        // These stats are shown divided by 10 with integer truncation, so 157
                        // displays as 15.
                        toastMsg = Format.format(GameUtils.text(1371), new StringBuffer().append("").append(pet.getStat((byte) 61) / 10).toString());
                        break;
                    case 0x13:
                        toastMsg = Format.format(GameUtils.text(1372), new StringBuffer().append("").append(pet.getStat((byte) 62)).toString());
                        break;
                    case 0x14:
                        toastMsg = Format.format(GameUtils.text(1373), new StringBuffer().append("").append(pet.getStat((byte) 74) / 10).toString());
                        break;
                    case 0x15:
                        if (entry.firstSkill != null) {
                            showMessage(GameUtils.text(42), entry.firstSkill.getDescription(), true);
                        }
                        break;
                    case 0x16:
                        if (entry.secondSkill != null) {
                            showMessage(GameUtils.text(42), entry.secondSkill.getDescription(), true);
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
            Mercenary pet;
            if ((pet = entry.pet) == null) {
                return;
            }
            int targetPetId = -1;
            // Selections 2, 5 and 8 are the detail cells of the three combined slots. Each sits
            // two past the clear cells 0, 3 and 6 used by command 0x16.
            switch (entry.getSelection(3)) {
                case 2:
                    targetPetId = pet.firstCombinedPet / 100;
                    break;
                case 5:
                    targetPetId = pet.secondCombinedPet / 100;
                    break;
                case 8:
                    targetPetId = pet.thirdCombinedPet / 100;
                    break;
                default:
                    break;
            }
            ItemInfo targetPet;
            if ((targetPet = pet.getSkill(targetPetId)) != null) {
                showMessage(GameUtils.text(42), targetPet.getDescription(), true);
            }
        }
        if (cmdCode == 0x16) {
            Mercenary pet;
            if ((pet = entry.pet) == null) {
                return;
            }
            int mergeSlot = 0;
            int mergePetId = 0;
            // 清空所选的合体槽位
            switch (entry.getSelection(3)) {
                case 0:
                    mergePetId = pet.firstCombinedPet;
                    pet.firstCombinedState = 0;
                    pet.firstCombinedPet = 0;
                    mergeSlot = 1;
                    break;
                case 3:
                    mergePetId = pet.secondCombinedPet;
                    pet.secondCombinedState = 0;
                    pet.secondCombinedPet = 0;
                    mergeSlot = 2;
                    break;
                case 6:
                    mergePetId = pet.thirdCombinedPet;
                    pet.thirdCombinedState = 0;
                    pet.thirdCombinedPet = 0;
                    mergeSlot = 3;
                    break;
            }
            // If the selection is not 0, 3 or 6, nothing is cleared, petIdx is 0, and the command
            // still goes out with slot 0.
            int petIdx = mergePetId / 100;
            ItemInfo petItem;
            if ((petItem = pet.getSkill(petIdx)) != null) {
                Button.clearSkill(petIdx);
                if (pet.findSkillIndex(petIdx) >= 0) {
                    pet.removeSkill(petIdx);
                }
            }
            // The command text is "xdeletecombinepet <petId> <slot>", with slot 1 to 3 matching
            // the cleared field.
            String url = new StringBuffer().append("xdeletecombinepet ").append(pet.id).append(" ").append(mergeSlot).toString();
            GameData.sendCommand(url);
            entry.refresh();
            return;
        }
        if (cmdCode == 0x19) {
            closeScreen();
            openAlbum(true);
            return;
        }
        if (cmdCode == 0x17) {
            // The raw slot-3 selection is passed on as the merge index.
            int merge_idx = entry.getSelection(3);
            openPetScreen(DataLoader.localPlayer.id, merge_idx);
            return;
        }
        if (cmdCode == 0x0A) {
            showTextForm(new StringBuffer().append(GameUtils.text(125)).append(GameUtils.text(782)).append(GameUtils.text(538)).toString(), new StringBuffer().append(GameUtils.text(782)).append(GameUtils.text(538)).toString(), entry.getInputText(), 8, 0);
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
        Mercenary player;
        if ((player = DataLoader.localPlayer) == null) {
            return;
        }
        int[] appData;
        if ((appData = entry.values) == null) {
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
        int additionalTransfers = player.getStat((byte) 79) - entry.baseValue;
        // 每个非零项各提交一条变更
        PendingAction.queue = new Vector();
        if (transferId != 0) {
            PendingAction pa = PendingAction.create((byte) 4, (short) 0, player.id, transferId);
            PendingAction.queue.addElement(pa);
        }
        if (avatarId != 0) {
            PendingAction pa = PendingAction.create((byte) 5, (short) 0, player.id, avatarId);
            PendingAction.queue.addElement(pa);
        }
        if (partnerId != 0) {
            PendingAction pa = PendingAction.create((byte) 9, (short) 0, player.id, partnerId);
            PendingAction.queue.addElement(pa);
        }
        if (bodyId != 0) {
            PendingAction pa = PendingAction.create((byte) 8, (short) 0, player.id, bodyId);
            PendingAction.queue.addElement(pa);
        }
        if (weaponId != 0) {
            PendingAction pa = PendingAction.create((byte) 7, (short) 0, player.id, weaponId);
            PendingAction.queue.addElement(pa);
        }
        if (skillId != 0) {
            PendingAction pa = PendingAction.create((byte) 6, (short) 0, player.id, skillId);
            PendingAction.queue.addElement(pa);
        }
        if (additionalTransfers != 0) {
            PendingAction pa = PendingAction.create((byte) 79, (short) 0, player.id, additionalTransfers);
            PendingAction.queue.addElement(pa);
        }
        if (additionalTransfers > 0) {
            // feeRate[0] is used as the action type and feeRate[1] as the cost per extra unit.
            // Example: 3 extra at 50 each queues an amount of -150.
            byte goldType = (byte) GameText.feeRate[0];
            int goldAmount = additionalTransfers * GameText.feeRate[1];
            PendingAction pa = PendingAction.create(goldType, (short) 0, player.id, -goldAmount);
            PendingAction.queue.addElement(pa);
        }
        GameData.submit(true, (byte) 2);
    }
}
