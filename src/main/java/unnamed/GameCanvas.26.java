package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Canvas that also acts as the command and panel listener for its dialogs. Most fields are static,
 * so every instance shares selection, cursor and dialog state.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
   private static byte selectedMode = -1;
   private static Command okCommand;
   private static Command backCommand;
   private static long lastUpdateTime = 0L;
   public static int selectedIndex = 0;
   public static int pageIndex = 0;
   public static long lastTick = 0L;
   private static Screen activeDialog;
   private static int cursorFrame = -1;
   public static long startTime;
   private static byte menuState3;
   private int scrollOffset = 0;
   private static boolean firstRun = true;
   private Unit2 activeTab;
   public static String statusText2 = "";
   public static String pendingText = null;
   public static final String[] npcSprites = {"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
   private static Graphics screenGraphics;
   private static int frameCounter2 = 0;
   public static int pageIndex2 = 0;
   public static int cursorY = 0;
   public static int pendingCount = 0;
   private static short lastKey = -1;
   private static boolean canMove = true;
   private static int focusIndex2 = -1;
   public static boolean renderEnabled = true;
   public static HitArea bgImage = null;
   public static int cpuLoad = 0;
   private static Form activeForm = null;
   private static TextField inputField = null;
   public static String bannerText = "";
   public static Vector messageList = new Vector();
   private static int itemHeight = 40;
   public static Vector cachedRecords;
   private byte category;
   private int cursorRow2 = 0;
   private int chatIndex = 0;
   private static byte actionType;
   private static String[] menuLabels;
   /** Name of the owner of the pet whose details were asked for last; the pet status panel shows it. */
   private static String petOwnerName = "";
   /** Slot sent with a recipe action (with pendingAction); -1 = none, reset after an equip change. */
   private static short pendingSlot = -1;

   /**
    * Handles commands from the pet bag screen. Command 27 shows a notice, any other non-zero
    * command is ignored, and 0 dispatches on the selected label. Nothing happens when the screen
    * has no pet or the pet has no inventory.
    */
   private void handleMenuSelect(PetScreen3 screen, int command) {
      if (command == 27) {
         this.showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(1378)).append(GameUtils.text(1379)).toString(), true);
         return;
      }

      if (command != 0) {
         return;
      }

      int slot = screen.getSelectedId();
      Unit pet;
      if ((pet = screen.pet) == null) {
         return;
      }

      Inventory inventory;
      if ((inventory = pet.info) == null) {
         return;
      }

      String selection = screen.getSelection();
      Item2 item = inventory.getItem((short)slot);
      // This branch comes before the null-item check because a move needs the selected target slot
      // to be empty. The source is the slot remembered in evolvedId, and movedUid stays -1 if that
      // slot is empty.
      if (GameUtils.text(980).equals(selection)) {
         if (item != null) {
            this.showMessage((String)null, GameUtils.text(1359), true);
            return;
         }

         screen.evolved = false;
         screen.boardView.savedRow = -1;
         screen.boardView.savedCol = -1;
         short fromSlot = (short)screen.evolvedId;
         short toSlot = (short)screen.getSelectedId();
         Item2 movedItem = inventory.getItem(fromSlot);
         int movedUid = -1;
         if (movedItem != null) {
            movedUid = movedItem.itemId;
         }

         // The local inventory changes first, and the action is queued only when moveItem returns
         // 0. A refused move shows a message and leaves ActionQueue.queue untouched.
         if (inventory.moveItem(fromSlot, toSlot) != 0) {
            this.showMessage(GameUtils.text(327), GameUtils.text(316), true);
            return;
         }

         // Slot numbers are narrowed to byte for the queued action, so only slots 0 to 127 keep
         // their value. Slot 200 would be sent as -56.
         Command2 moveAction = Command2.newModelAlterOp((byte)4, fromSlot, pet.id, toSlot);
         Command2.alertList.addElement(moveAction);
         DataLoader.sendUpdateSimple(true, (byte)4);
         return;
      }

      // Every option below this point needs an item in the selected slot.
      if (item == null) {
         return;
      }

      boolean locked = item.isLocked();
      if (GameUtils.text(33).equals(selection)) {
         // The same map lock blocks both equipping and unequipping.
         if (GameState.isSpecialState()) {
            this.showMessage(GameUtils.text(327), "\u5f53\u524d\u5730\u56fe\u7981\u6b62\u66f4\u6362\u88c5\u5907", true);
            return;
         }

         StringBuffer reason = new StringBuffer();
         // checkEquip writes its refusal reason into the buffer, which is shown after a label and
         // a line break.
         if (!Item2.canEquip(DataLoader.localPlayer, item, reason)) {
            this.showMessage((String)null, new StringBuffer().append(GameUtils.text(1058)).append(":").append("\n").append(reason.toString()).toString(), true);
            return;
         }

         // A negative index from indexOf refuses the equip before anything is queued.
         if (inventory.tryUse((short)slot) < 0) {
            this.showMessage(GameUtils.text(327), GameUtils.text(1059), true);
            return;
         }

         // pendingSlot is cleared only after the action has been queued.
         Command2 equipAction = Command2.newModelAlterOp((byte)2, (short)0, DataLoader.localPlayer.id, slot);
         Command2.alertList.addElement(equipAction);
         pendingSlot = -1;
         // Equipment goes through submit(false, 4) and setLoading(false) and returns without
         // commit or reload. Other items are committed, and the screen is reloaded immediately.
         if (item.isKeyItem()) {
            DataLoader.sendUpdateSimple(false, (byte)4);
            int nextState = 15;
            startWaiting(false);
            return;
         }

         DataLoader.sendUpdateSimple(true, (byte)4);
         DataLoader.updateFlags();
         screen.reload();
         GameState.refreshFlags();
         return;
      }

      if (GameUtils.text(34).equals(selection)) {
         if (GameState.isSpecialState()) {
            this.showMessage(GameUtils.text(327), "\u5f53\u524d\u5730\u56fe\u7981\u6b62\u66f4\u6362\u88c5\u5907", true);
            return;
         }

         // A negative result from removeItem means the removal failed, so nothing is queued.
         if (inventory.moveToFree((short)slot) < 0) {
            this.showMessage(GameUtils.text(327), GameUtils.text(1066), true);
            return;
         }

         Command2 removeAction = Command2.newModelAlterOp((byte)3, (short)0, DataLoader.localPlayer.id, slot);
         pendingSlot = -1;
         Command2.alertList.addElement(removeAction);
         DataLoader.sendUpdateSimple(true, (byte)4);
         // After unequipping equipment, a present companion is dropped along with the queued
         // actions for the player. Without a companion the method returns here, skipping commit
         // and reload.
         if (item.isKeyItem()) {
            if (DataLoader.localPlayer.twin == null) {
               return;
            }

            Command2.cancelDeferred(DataLoader.localPlayer.id);
            DataLoader.localPlayer.twin = null;
         }

         DataLoader.updateFlags();
         screen.reload();
         GameState.refreshFlags();
         return;
      }

      if (GameUtils.text(35).equals(selection)) {
         String description = item.describe();
         // The price line is added only when actionCode is 19 and the item hasSecondary().
         if (screen.type == 19 && item.isUpgradable()) {
            description = new StringBuffer().append(description).append(GameUtils.text(518)).append("\uff1a").append(item.upgradeCost()).append(GameUtils.text(399)).append("\n").toString();
         }

         this.showMessage(GameUtils.text(517), description, true);
         return;
      }

      if (GameUtils.text(1011).equals(selection)) {
         if (!item.isUpgradable()) {
            this.showMessage(GameUtils.text(327), GameUtils.text(1064), true);
            return;
         }

         // Gold must cover getPrice(), and the queued use is marked pending.
         if (DataLoader.localPlayer.getStat((byte)17) < item.upgradeCost()) {
            this.showMessage(GameUtils.text(327), GameUtils.text(1037), true);
            return;
         }

         Command2 useAction;
         (useAction = Command2.newModelAlterOp((byte)7, (short)0, DataLoader.localPlayer.id, item.tier)).execute();
         Command2.alertList.addElement(useAction);
         DataLoader.sendUpdateSimple(true, (byte)4);
         return;
      }

      if (GameUtils.text(1012).equals(selection)) {
         // The cost is the size of GameState.player's inventory, compared with the player's gold.
         // For example, 12 items against 10 gold is refused with the shortfall message.
         int expandCost = DataLoader.localPlayer.info.totalValue();
         int gold = DataLoader.localPlayer.getStat((byte)17);
         // spaceFor returning 0 or less means the inventory cannot grow, and no cost is shown.
         if (inventory.countMatching((Unit2)DataLoader.localPlayer) <= 0) {
            this.showMessage(GameUtils.text(327), GameUtils.text(1140), true);
            return;
         }

         String costText = new StringBuffer().append(GameUtils.text(1139)).append(expandCost).append(GameUtils.text(399)).toString();
         if (gold < expandCost) {
            this.showMessage(GameUtils.text(327), new StringBuffer().append(costText).append(",").append(GameUtils.text(520)).append("(").append(DataLoader.localPlayer.getStat((byte)17)).append(")").append(GameUtils.text(521)).toString(), true);
            return;
         }

         // Confirm dialog 65 reports back to this canvas. The cost text is shown alongside it.
         ListWidget confirmList = new ListWidget(GameUtils.pairLabelsC);
         Screen panel = confirmList;
         confirmList.applyAltColors();
         panel.type = 65;
         panel.setOffset((byte)0, (byte)1);
         panel.setListener(this);
         this.pushScreen(panel);
         this.showMessage(GameUtils.text(327), costText, true);
         return;
      }

      if (GameUtils.text(114).equals(selection)) {
         // Trading requires a tradable, unbound item and no busy state. Dialog 63 carries the item
         // as user data.
         if (item.isSellable()) {
            if (item.isLocked()) {
               this.showMessage(GameUtils.text(327), GameUtils.text(459), true);
               return;
            }

            if (GameUtils.isOperational()) {
               this.showHelp();
               return;
            }

            ListWidget tradeList;
            (tradeList = new ListWidget(GameUtils.pairLabelsC)).applyAltColors();
            tradeList.type = 63;
            tradeList.setUserData(item);
            tradeList.setOffset((byte)0, (byte)1);
            tradeList.setListener(this);
            this.pushScreen(tradeList);
            this.showMessage((String)null, GameUtils.text(1082), true);
            return;
         }

         this.showMessage(GameUtils.text(327), GameUtils.text(457), true);
         return;
      }

      if (GameUtils.text(108).equals(selection)) {
         // Only locked items are blocked while Strings.isBusy(); unlocked items pass.
         if (locked && GameUtils.isOperational()) {
            this.showHelp();
            return;
         }

         this.showFilteredItems(item, (byte)1);
         this.showMessage((String)null, GameUtils.text(1081), true);
         return;
      }

      if (GameUtils.text(887).equals(selection)) {
         if (locked && GameUtils.isOperational()) {
            this.showHelp();
            return;
         }

         this.showFilteredItems(item, (byte)2);
         this.showMessage((String)null, GameUtils.text(1284), true);
         return;
      }

      if (GameUtils.text(886).equals(selection)) {
         if (locked && GameUtils.isOperational()) {
            this.showHelp();
            return;
         }

         // At least one item with id 46587 must be held. Its first slot supplies the material for
         // the combine action, which is submitted with mode 3 rather than 4.
         if (inventory.sumCount(46587) <= 0) {
            this.showMessage(GameUtils.text(7), GameUtils.text(1285), true);
            return;
         }

         Item2 material;
         if ((material = inventory.findItem(46587)) == null) {
            return;
         }

         Command2 combineAction = Command2.create((byte)6, (byte)material.tier, (byte)item.tier, (short)material.itemId, (short)item.itemId, DataLoader.localPlayer.id);
         Command2.alertList.addElement(combineAction);
         DataLoader.sendUpdateSimple(true, (byte)3);
         return;
      }

      // Apart from labels 52, 152 and 153, only the two literal pet option labels are handled
      // here. Any other label does nothing.
      if (!GameUtils.text(52).equals(selection) && !GameUtils.text(152).equals(selection) && !GameUtils.text(153).equals(selection)) {
         if ("\u5ba0\u7269\u8d44\u6599".equals(selection) || "\u5ba0\u7269\u6280\u80fd".equals(selection)) {
            // Pet options apply only to equipment items.
            if (!item.isKeyItem()) {
               return;
            }

            int petId = item.linkId;
            this.applyPetOption(screen.pet.id, petId, selection);
            // lastSelected is updated after applyPetOption has run.
            petOwnerName = screen.pet.name;
         }

         return;
      }

      if (locked && GameUtils.isOperational()) {
         this.showHelp();
         return;
      }

      // Label 153 applies item.kind units, narrowed to byte, so a kind of 300 would become 44. The
      // other two labels apply 1.
      byte amount = 1;
      if (GameUtils.text(153).equals(selection)) {
         amount = (byte)item.count;
      }

      if (inventory.useSlot((short)slot, amount) != 0) {
         this.showMessage(GameUtils.text(327), GameUtils.text(458), true);
         return;
      }

      Command2 applyAction = Command2.newModelAlterOp((byte)6, amount, DataLoader.localPlayer.id, slot);
      Command2.alertList.addElement(applyAction);
      DataLoader.sendUpdateSimple(true, (byte)4);
   }

   private void applyPetOption(int ownerId, int petId, String option) {
      boolean isPartner = false;
      // The pet counts as the partner only when both partner and partnerItems are set and the ids
      // match. Otherwise a prompt request is built instead.
      if (DataLoader.auxPlayer != null && DataLoader.slotArray != null && petId == DataLoader.auxPlayer.id) {
         isPartner = true;
      }

      // actionType is static and is set before the partner check. An unknown option returns early
      // and leaves it unchanged.
      if ("\u5ba0\u7269\u8d44\u6599".equals(option)) {
         actionType = 2;
      } else {
         if (!"\u5ba0\u7269\u6280\u80fd".equals(option)) {
            return;
         }

         actionType = 3;
      }

      if (isPartner) {
         byte type = actionType;
         if (type == 2) {
            this.showPlayerStatus(DataLoader.auxPlayer);
            return;
         }

         if (type == 3) {
            this.showEquipDialog(DataLoader.auxPlayer, DataLoader.slotArray);
         }

         return;
      }

      String prompt;
      DataLoader.sendRequest(prompt = DataLoader.buildPetUrl(ownerId, petId));
      int nextState = 43;
      startWaiting(false);
   }

   /**
    * Does nothing for a null player. Otherwise opens the status panel, preset with lastSelected.
    */
   private void showPlayerStatus(Unit player) {
      if (player != null) {
         PetScreen2 petScreen = new PetScreen2((short)38, player, GameRenderer.screenWidth, GameRenderer.screenHeight);
         Screen panel = petScreen;
         petScreen.statusText = petOwnerName;
         panel.setOffset((byte)2, (byte)1);
         panel.setListener(this);
         this.pushScreen(panel);
      }
   }

   private void showEquipDialog(Unit player, Ability[] skills) {
      if (player != null) {
         // pickSkill with -1 returning 0 counts as nothing to show, so a notice replaces the
         // panel.
         if (Unit2.countInPool(skills, (byte)-1) == 0) {
            this.showMessage(GameUtils.text(327), GameUtils.text(1226), true);
         } else {
            Screen panel;
            (panel = new SkillPanel((byte)39, player, skills, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte)-1, (byte)1);
            panel.setListener(this);
            this.pushScreen(panel);
         }
      }
   }

   /**
    * Confirm handler for the rank dialogs. Label 55 only closes the dialog, and label 54 is
    * refused while Strings.isBusy().
    */
   private void handleConfirmAction(ListWidget dialog, int command) {
      if (command == 0) {
         String selection = dialog.getSelection();
         if (GameUtils.text(55).equals(selection)) {
            this.removeItem(dialog);
         } else if (GameUtils.text(54).equals(selection)) {
            if (GameUtils.isOperational()) {
               this.showHelp();
               return;
            }

            // Dialogs 121 and 122 come from showRankTip and charge choicesA or choicesB. Any other
            // dialog id confirmed here does nothing.
            if (dialog.type == 121 || dialog.type == 122) {
               int[] cost = GameUtils.choicesA;
               if (dialog.type == 122) {
                  cost = GameUtils.choicesB;
               }

               // The dialog is dismissed before the item check, so it closes even when
               // lacksRequiredItems stops the action.
               this.removeItem(dialog);
               if (this.isMissingItems(cost)) {
                  return;
               }

               Command2 action = Command2.newStoreOp((byte)3, (byte)0, (short)0, (short)0, DataLoader.localPlayer.id);
               Command2.alertList.addElement(action);
               DataLoader.sendUpdateSimple(false, (byte)5);
               int nextState = 15;
               startWaiting(false);
            }
         }

      }
   }

   /**
    * Confirm handler that queues action type 4 after checking costChoices. Label 55 only closes
    * the dialog, and any non-zero command is ignored.
    */
   private void handleConfirmCancel(ListWidget dialog, int command) {
      if (command == 0) {
         String selection = dialog.getSelection();
         if (GameUtils.text(55).equals(selection)) {
            this.removeItem(dialog);
         } else if (GameUtils.text(54).equals(selection)) {
            if (GameUtils.isOperational()) {
               this.showHelp();
               return;
            }

            this.removeItem(dialog);
            // costChoices is the same array that showNoPermission lists in dialog 123.
            if (this.isMissingItems(GameUtils.costChoices)) {
               return;
            }

            Command2 action = Command2.newStoreOp((byte)4, (byte)0, (short)0, (short)0, DataLoader.localPlayer.id);
            Command2.alertList.addElement(action);
            DataLoader.sendUpdateSimple(false, (byte)5);
            int nextState = 15;
            startWaiting(false);
         }

      }
   }

   private void showRankTip(int rank, int level) {
      String costText = null;
      short dialogCode = -1;
      // Only levels 1 and 2 have an offer. Any other level returns without a dialog. The rank is
      // shown one-based, so slot 0 reads as 1.
      if (level == 1) {
         costText = GameUtils.costText(GameUtils.choicesA);
         dialogCode = 121;
      } else if (level == 2) {
         costText = GameUtils.costText(GameUtils.choicesB);
         dialogCode = 122;
      } else {
         return;
      }

      this.createDialog(dialogCode, new StringBuffer().append(GameUtils.text(69)).append(rank + 1).append(GameUtils.text(854)).append(" \n").append(GameUtils.text(1018)).append(costText).toString(), GameUtils.pairLabelsC, false).applyAltColors();
   }

   private void showNoPermission() {
      String title = GameUtils.text(1016);
      this.createDialog((short)123, new StringBuffer().append(title).append(GameUtils.text(1017)).append(GameUtils.costText(GameUtils.costChoices)).toString(), GameUtils.pairLabelsC, false).applyAltColors();
   }

   /**
    * The notice for an action that is refused while GameUtils.isOperational() holds (the account
    * is bound to the protection lock, login flag bits 8 and 16). It shows the lock help text, the
    * same text as the help entry 1334 of the lock menus. Router action 19 ends here as well.
    */
   private void showHelp() {
      this.showMessage(GameUtils.text(7), GameUtils.text(1336), true);
   }


   /**
    * Labels 179 to 185 select slots 0 to 2 through this method. Slots outside 0..2 are ignored.
    */
   private void handleSlotUse(PetScreen screen, Inventory inventory, int slot) {
      if (screen == null) {
         return;
      } else if (inventory == null) {
         return;
      } else if (slot >= 0 && slot < 3) {
         int level;
         // A slot needs slotLevel of at least slot + 1. With slotLevel 1, picking slot 1 calls
         // showRankTip with level 1, which offers dialog 121. With slotLevel 0 no dialog appears
         // at all.
         if ((level = inventory.weight) < slot + 1) {
            this.showRankTip(slot, level);
         } else {
            screen.isSelling = false;
            screen.gridView.savedRow = -1;
            screen.gridView.savedCol = -1;
            Inventory.emptyMarker = (byte)slot;
            // An unflagged slot needs a prompt request (state 42) first. A flagged slot is
            // selected directly.
            if (!screen.map[Inventory.emptyMarker]) {
               String prompt;
               DataLoader.sendRequest(prompt = DataLoader.buildStoreUrl(Inventory.emptyMarker));
               int nextState = 42;
               startWaiting(false);
            } else {
               screen.selectSlot(Inventory.emptyMarker);
            }

         }
      }
   }

   /**
    * Queues the equip only for premium players or players with flag 2. Everyone else gets the
    * dialog 123 offer.
    */
   private void handleSlotEquip(Item2 item, Inventory inventory, int slot) {
      if (inventory == null) {
         return;
      } else if (item == null) {
         return;
      } else if (slot >= 0 && slot < 3) {
         int level;
         if ((level = inventory.weight) < slot + 1) {
            this.showRankTip(slot, level);
         } else if (item != null) {
            Unit player;
            boolean hasRight = (player = DataLoader.localPlayer).hasMoveFlag(2);
            if (!GameState.isPremium && !hasRight) {
               this.showNoPermission();
            } else {
               short kind = item.count;
               Command2 action = Command2.newStoreOp((byte)1, (byte)slot, item.tier, kind, DataLoader.localPlayer.id);
               Command2.alertList.addElement(action);
               DataLoader.sendUpdateSimple(false, (byte)5);
               int nextState = 15;
               startWaiting(false);
            }
         }
      }
   }

   /**
    * Dispatches the options of the player's own PetScreen. The method does nothing without a
    * player or inventory.
    */
   private void handleItemAction(PetScreen screen, int command) {
      String selection = screen.getSelection();
      Unit player;
      if ((player = DataLoader.localPlayer) == null) {
         return;
      }

      Inventory inventory;
      if ((inventory = player.info) == null) {
         return;
      }

      // Command 175 is the item picker for the text field. Any command closes it, but only command
      // 0 with a selected item inserts a tag. Control returns to activeForm when one is set,
      // otherwise to this canvas.
      if (screen.type == 175) {
         if (command == 0) {
            Item2 picked;
            if ((picked = screen.getSelectedItem()) == null) {
               return;
            }

            if (inputField != null) {
               String tag = ColoredText.makeTag(picked.itemId);
               String current;
               // The tag is added only while the result stays under 40 characters. With a
               // 10-character tag the current text must be at most 29 characters long; otherwise
               // the pick is dropped silently.
               if ((current = inputField.getString()).length() < 40 - tag.length()) {
                  inputField.setString(new StringBuffer().append(current).append(tag).toString());
               }
            }
         }

         this.popScreen(false);
         if (activeForm != null) {
            this.setDisplay((Displayable)activeForm);
            return;
         }

         this.setDisplay(this);
         return;
      }

      // Labels 178/182 clear the slot selection and set cursorSlot to -1. The pairs 179/183,
      // 180/184 and 181/185 pick slots 0, 1 and 2.
      if (!GameUtils.text(178).equals(selection) && !GameUtils.text(182).equals(selection)) {
         if (!GameUtils.text(179).equals(selection) && !GameUtils.text(183).equals(selection)) {
            if (!GameUtils.text(180).equals(selection) && !GameUtils.text(184).equals(selection)) {
               if (!GameUtils.text(181).equals(selection) && !GameUtils.text(185).equals(selection)) {
                  if (GameUtils.text(980).equals(selection)) {
                     if (screen.getSelectedItem() != null) {
                        this.showMessage((String)null, GameUtils.text(1359), true);
                        return;
                     }

                     screen.isSelling = false;
                     screen.gridView.savedRow = -1;
                     screen.gridView.savedCol = -1;
                     // The source slot is screen.selectedSlot, and the target is the current
                     // selection.
                     short fromSlot = (short)screen.saveSlot;
                     short toSlot = (short)screen.getSelectedSlot();
                     Item2 movedItem = inventory.getItem(fromSlot);
                     int movedUid = -1;
                     if (movedItem != null) {
                        movedUid = movedItem.itemId;
                     }

                     if (inventory.moveItem(fromSlot, toSlot) != 0) {
                        this.showMessage(GameUtils.text(327), GameUtils.text(316), true);
                        return;
                     }

                     Command2 moveAction = Command2.newModelAlterOp((byte)4, fromSlot, player.id, toSlot);
                     Command2.alertList.addElement(moveAction);
                     DataLoader.sendUpdateSimple(true, (byte)4);
                  }

                  int slot = screen.getSelectedSlot();
                  Item2 item;
                  if ((item = screen.getSelectedItem()) == null) {
                     return;
                  }

                  boolean locked = item.isLocked();
                  if (!GameUtils.text(42).equals(selection) && !GameUtils.text(517).equals(selection)) {
                     if (GameUtils.text(51).equals(selection)) {
                        this.useItem(item, false);
                        return;
                     } else {
                        if (!GameUtils.text(52).equals(selection) && !GameUtils.text(152).equals(selection) && !GameUtils.text(153).equals(selection)) {
                           if (GameUtils.text(174).equals(selection)) {
                              this.handleSlotEquip(item, inventory, 0);
                              return;
                           }

                           if (GameUtils.text(175).equals(selection)) {
                              this.handleSlotEquip(item, inventory, 1);
                              return;
                           }

                           if (GameUtils.text(176).equals(selection)) {
                              this.handleSlotEquip(item, inventory, 2);
                              return;
                           }

                           if (GameUtils.text(177).equals(selection)) {
                              boolean hasRight = player.hasMoveFlag(2);
                              if (!GameState.isPremium && !hasRight) {
                                 this.showNoPermission();
                              } else {
                                 short kind = item.count;
                                 // Inventory.cursorSlot is the slot last chosen in handleSlotUse,
                                 // or -1 after labels 178/182.
                                 Command2 slotAction = Command2.newStoreOp((byte)2, Inventory.emptyMarker, (short)slot, kind, DataLoader.localPlayer.id);
                                 Command2.alertList.addElement(slotAction);
                                 DataLoader.sendUpdateSimple(false, (byte)5);
                                 int nextState = 15;
                                 startWaiting(false);
                              }

                              return;
                           }

                           if (!"\u5ba0\u7269\u8d44\u6599".equals(selection) && !"\u5ba0\u7269\u6280\u80fd".equals(selection)) {
                              if (GameUtils.text(856).equals(selection)) {
                                 if (item.isLocked()) {
                                    this.showMessage(GameUtils.text(327), GameUtils.text(1041), true);
                                    return;
                                 }

                                 // The uid and type id are kept in pageIndex and lastKey for the
                                 // request. pendingCount restarts at 0.
                                 pendingCount = 0;
                                 pageIndex = item.itemId;
                                 lastKey = item.tier;
                                 String detail;
                                 DataLoader.sendRequest(detail = DataLoader.buildItemUrl(2, item.itemId, pendingCount, 15));
                                 int nextState = 95;
                                 startWaiting(false);
                                 return;
                              } else if (GameUtils.text(883).equals(selection)) {
                                 RecipeInfo recipe = (RecipeInfo)item;
                                 String details = recipe.buildDetails(false);
                                 this.showMessage(GameUtils.text(327), details, true);
                                 return;
                              } else if (GameUtils.text(978).equals(selection)) {
                                 RecipeInfo recipe = (RecipeInfo)item;
                                 String details = recipe.buildDetails(true);
                                 this.showMessage(GameUtils.text(327), details, true);
                                 return;
                              } else if (GameUtils.text(884).equals(selection)) {
                                 if (locked && GameUtils.isOperational()) {
                                    this.showHelp();
                                    return;
                                 }

                                 if (DataLoader.localPlayer.getStat((byte)17) < item.value) {
                                    this.showMessage(GameUtils.text(327), GameUtils.text(267), true);
                                    return;
                                 }

                                 Command2 buyAction = Command2.newModelAlterOp((byte)14, (short)0, DataLoader.localPlayer.id, item.tier);
                                 Command2.alertList.addElement(buyAction);
                                 DataLoader.sendUpdateSimple(false, (byte)4);
                                 int nextState = 15;
                                 startWaiting(false);
                                 return;
                              } else {
                                 if (!GameUtils.text(977).equals(selection) && !GameUtils.text(885).equals(selection)) {
                                    return;
                                 }

                                 // Label 977 is the preview variant, and 885 is the real action.
                                 boolean preview = GameUtils.text(977).equals(selection);
                                 if (GameUtils.isOperational()) {
                                    this.showHelp();
                                    return;
                                 }

                                 if (!(item instanceof RecipeInfo)) {
                                    return;
                                 }

                                 RecipeInfo recipe = (RecipeInfo)item;
                                 // stat and material requirements of the recipe
                                 Unit owner = DataLoader.localPlayer;
                                 Inventory ownerInventory;
                                 // A material id of 0 or less marks an unused material, so that
                                 // material's count is not checked.
                                 boolean meetsRequirements = owner != null
                                       && (ownerInventory = owner.info) != null
                                       && owner.getStat((byte)15) >= recipe.requiredStat1
                                       && owner.getStat((byte)16) >= recipe.requiredStat2
                                       && owner.getStat((byte)17) >= recipe.requiredStat3
                                       && (recipe.recipe1Id <= 0 || ownerInventory.sumCount(recipe.recipe1Id) >= recipe.recipe1Need)
                                       && (recipe.recipe2Id <= 0 || ownerInventory.sumCount(recipe.recipe2Id) >= recipe.recipe2Need)
                                       && (recipe.recipe3Id <= 0 || ownerInventory.sumCount(recipe.recipe3Id) >= recipe.recipe3Need);
                                 if (!meetsRequirements) {
                                    this.showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(408)).append(GameUtils.text(903)).toString(), true);
                                    return;
                                 }

                                 // At least one free slot is required, and the message names that
                                 // single slot.
                                 if (inventory.countEmpty() <= 0) {
                                    this.showMessage(GameUtils.text(327), new StringBuffer().append(GameUtils.text(441)).append(1).append(GameUtils.text(442)).toString(), true);
                                 } else {
                                    // A preview queues type 7 without markPending. A real action
                                    // queues type 6 and is marked pending.
                                    Command2 craftAction = Command2.create(preview ? (byte)7 : (byte)6, (byte)0, pendingAction, (short)pendingSlot, (short)slot, DataLoader.localPlayer.id);
                                    if (!preview) {
                                       craftAction.execute();
                                    }

                                    Command2.alertList.addElement(craftAction);
                                    DataLoader.sendUpdateSimple(true, (byte)6);
                                    int nextState = 15;
                                    startWaiting(false);
                                 }

                                 return;
                              }
                           }

                           if (!item.isKeyItem()) {
                              return;
                           }

                           int petId = item.linkId;
                           this.applyPetOption(DataLoader.localPlayer.id, petId, selection);
                           petOwnerName = DataLoader.localPlayer.name;
                           return;
                        }

                        if (locked && GameUtils.isOperational()) {
                           this.showHelp();
                           return;
                        }

                        byte amount = 1;
                        if (GameUtils.text(153).equals(selection)) {
                           amount = (byte)item.count;
                        }

                        if (inventory.useSlot((short)slot, amount) != 0) {
                           this.showMessage(GameUtils.text(327), GameUtils.text(458), true);
                           return;
                        }

                        Command2 applyAction = Command2.newModelAlterOp((byte)6, amount, player.id, slot);
                        Command2.alertList.addElement(applyAction);
                        DataLoader.sendUpdateSimple(true, (byte)4);
                        return;
                     }
                  } else {
                     // Only the name is shown, except for command 169, which shows the full
                     // description.
                     String description = item.displayName;
                     if (screen.type == 169) {
                        description = item.describe();
                     }

                     this.showMessage(GameUtils.text(517), description, true);
                     return;
                  }
               } else {
                  this.handleSlotUse(screen, inventory, 2);
                  return;
               }
            } else {
               this.handleSlotUse(screen, inventory, 1);
               return;
            }
         } else {
            this.handleSlotUse(screen, inventory, 0);
            return;
         }
      } else {
         screen.isSelling = false;
         screen.gridView.savedRow = -1;
         screen.gridView.savedCol = -1;
         Inventory.emptyMarker = -1;
         screen.selectSlot(-1);
      }

   }
}
