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
   private Player3 activeTab;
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

   /**
    * Handles commands from the pet bag screen. Command 27 shows a notice, any other non-zero
    * command is ignored, and 0 dispatches on the selected label. Nothing happens when the screen
    * has no pet or the pet has no inventory.
    */
   private void handleMenuSelect(PetBagScreen screen, int command) {
      if (command == 27) {
         this.showMessage(Strings.get(327), new StringBuffer().append(Strings.get(1378)).append(Strings.get(1379)).toString(), true);
         return;
      }

      if (command != 0) {
         return;
      }

      int slot = screen.getSelectedId();
      Player3 pet;
      if ((pet = screen.pet) == null) {
         return;
      }

      Inventory inventory;
      if ((inventory = pet.inventory) == null) {
         return;
      }

      String selection = screen.getSelection();
      Item2 item = inventory.getItem((short)slot);
      // This branch comes before the null-item check because a move needs the selected target slot
      // to be empty. The source is the slot remembered in evolvedId, and movedUid stays -1 if that
      // slot is empty.
      if (Strings.get(980).equals(selection)) {
         if (item != null) {
            this.showMessage((String)null, Strings.get(1359), true);
            return;
         }

         screen.evolved = false;
         screen.boardView.selectedRow = -1;
         screen.boardView.selectedCol = -1;
         short fromSlot = (short)screen.evolvedId;
         short toSlot = (short)screen.getSelectedId();
         Item2 movedItem = inventory.getItem(fromSlot);
         int movedUid = -1;
         if (movedItem != null) {
            movedUid = movedItem.uid;
         }

         // The local inventory changes first, and the action is queued only when moveItem returns
         // 0. A refused move shows a message and leaves ActionQueue.queue untouched.
         if (inventory.moveItem(fromSlot, toSlot) != 0) {
            this.showMessage(Strings.get(327), Strings.get(316), true);
            return;
         }

         // Slot numbers are narrowed to byte for the queued action, so only slots 0 to 127 keep
         // their value. Slot 200 would be sent as -56.
         ActionQueue moveAction = ActionQueue.create((byte)4, (byte)fromSlot, (byte)toSlot, pet.id, movedUid);
         ActionQueue.queue.addElement(moveAction);
         GameState.submit(true, (byte)4);
         return;
      }

      // Every option below this point needs an item in the selected slot.
      if (item == null) {
         return;
      }

      boolean locked = item.isLocked();
      if (Strings.get(33).equals(selection)) {
         // The same map lock blocks both equipping and unequipping.
         if (GameState.isMapLocked()) {
            this.showMessage(Strings.get(327), "\u5f53\u524d\u5730\u56fe\u7981\u6b62\u66f4\u6362\u88c5\u5907", true);
            return;
         }

         StringBuffer reason = new StringBuffer();
         // checkEquip writes its refusal reason into the buffer, which is shown after a label and
         // a line break.
         if (!Item2.checkEquip(GameState.player, item, reason)) {
            this.showMessage((String)null, new StringBuffer().append(Strings.get(1058)).append(":").append("\n").append(reason.toString()).toString(), true);
            return;
         }

         // A negative index from indexOf refuses the equip before anything is queued.
         if (inventory.indexOf((short)slot) < 0) {
            this.showMessage(Strings.get(327), Strings.get(1059), true);
            return;
         }

         // pendingSlot is cleared only after the action has been queued.
         ActionQueue equipAction = ActionQueue.create((byte)2, (byte)0, (byte)slot, GameState.player.id, item.uid);
         ActionQueue.queue.addElement(equipAction);
         GameState.pendingSlot = -1;
         // Equipment goes through submit(false, 4) and setLoading(false) and returns without
         // commit or reload. Other items are committed, and the screen is reloaded immediately.
         if (item.isEquipment()) {
            GameState.submit(false, (byte)4);
            int nextState = 15;
            setLoading(false);
            return;
         }

         GameState.submit(true, (byte)4);
         GameState.commit();
         screen.reload();
         GameState.refreshUi();
         return;
      }

      if (Strings.get(34).equals(selection)) {
         if (GameState.isMapLocked()) {
            this.showMessage(Strings.get(327), "\u5f53\u524d\u5730\u56fe\u7981\u6b62\u66f4\u6362\u88c5\u5907", true);
            return;
         }

         // A negative result from removeItem means the removal failed, so nothing is queued.
         if (inventory.removeItem((short)slot) < 0) {
            this.showMessage(Strings.get(327), Strings.get(1066), true);
            return;
         }

         ActionQueue removeAction = ActionQueue.create((byte)3, (byte)0, (byte)slot, GameState.player.id, item.uid);
         GameState.pendingSlot = -1;
         ActionQueue.queue.addElement(removeAction);
         GameState.submit(true, (byte)4);
         // After unequipping equipment, a present companion is dropped along with the queued
         // actions for the player. Without a companion the method returns here, skipping commit
         // and reload.
         if (item.isEquipment()) {
            if (GameState.player.companion == null) {
               return;
            }

            ActionQueue.removeFor(GameState.player.id);
            GameState.player.companion = null;
         }

         GameState.commit();
         screen.reload();
         GameState.refreshUi();
         return;
      }

      if (Strings.get(35).equals(selection)) {
         String description = item.describe(item.getTextIndex());
         // The price line is added only when actionCode is 19 and the item hasSecondary().
         if (screen.actionCode == 19 && item.hasSecondary()) {
            description = new StringBuffer().append(description).append(Strings.get(518)).append("\uff1a").append(item.getPrice()).append(Strings.get(399)).append("\n").toString();
         }

         this.showMessage(Strings.get(517), description, true);
         return;
      }

      if (Strings.get(1011).equals(selection)) {
         if (!item.canUse()) {
            this.showMessage(Strings.get(327), Strings.get(1064), true);
            return;
         }

         // Gold must cover getPrice(), and the queued use is marked pending.
         if (GameState.player.gold < item.getPrice()) {
            this.showMessage(Strings.get(327), Strings.get(1037), true);
            return;
         }

         ActionQueue useAction;
         (useAction = ActionQueue.create((byte)7, (byte)0, (byte)item.typeId, GameState.player.id, item.uid)).markPending();
         ActionQueue.queue.addElement(useAction);
         GameState.submit(true, (byte)4);
         return;
      }

      if (Strings.get(1012).equals(selection)) {
         // The cost is the size of GameState.player's inventory, compared with the player's gold.
         // For example, 12 items against 10 gold is refused with the shortfall message.
         int expandCost = GameState.player.inventory.size();
         int gold = GameState.player.gold;
         // spaceFor returning 0 or less means the inventory cannot grow, and no cost is shown.
         if (inventory.spaceFor((Player3)GameState.player) <= 0) {
            this.showMessage(Strings.get(327), Strings.get(1140), true);
            return;
         }

         String costText = new StringBuffer().append(Strings.get(1139)).append(expandCost).append(Strings.get(399)).toString();
         if (gold < expandCost) {
            this.showMessage(Strings.get(327), new StringBuffer().append(costText).append(",").append(Strings.get(520)).append("(").append(GameState.player.gold).append(")").append(Strings.get(521)).toString(), true);
            return;
         }

         // Confirm dialog 65 reports back to this canvas. The cost text is shown alongside it.
         ListWidget confirmList = new ListWidget(Strings.dialogLabels);
         Screen panel = confirmList;
         confirmList.applyAltColors();
         panel.dialogId = 65;
         panel.setOffset((byte)0, (byte)1);
         panel.setListener(this);
         this.showPanel(panel);
         this.showMessage(Strings.get(327), costText, true);
         return;
      }

      if (Strings.get(114).equals(selection)) {
         // Trading requires a tradable, unbound item and no busy state. Dialog 63 carries the item
         // as user data.
         if (item.isTradable()) {
            if (item.isBound()) {
               this.showMessage(Strings.get(327), Strings.get(459), true);
               return;
            }

            if (Strings.isBusy()) {
               this.showHelp();
               return;
            }

            ListWidget tradeList;
            (tradeList = new ListWidget(Strings.dialogLabels)).applyAltColors();
            tradeList.dialogId = 63;
            tradeList.setUserData(item);
            tradeList.setOffset((byte)0, (byte)1);
            tradeList.setListener(this);
            this.showPanel(tradeList);
            this.showMessage((String)null, Strings.get(1082), true);
            return;
         }

         this.showMessage(Strings.get(327), Strings.get(457), true);
         return;
      }

      if (Strings.get(108).equals(selection)) {
         // Only locked items are blocked while Strings.isBusy(); unlocked items pass.
         if (locked && Strings.isBusy()) {
            this.showHelp();
            return;
         }

         this.showFilteredItems(item, (byte)1);
         this.showMessage((String)null, Strings.get(1081), true);
         return;
      }

      if (Strings.get(887).equals(selection)) {
         if (locked && Strings.isBusy()) {
            this.showHelp();
            return;
         }

         this.showFilteredItems(item, (byte)2);
         this.showMessage((String)null, Strings.get(1284), true);
         return;
      }

      if (Strings.get(886).equals(selection)) {
         if (locked && Strings.isBusy()) {
            this.showHelp();
            return;
         }

         // At least one item with id 46587 must be held. Its first slot supplies the material for
         // the combine action, which is submitted with mode 3 rather than 4.
         if (inventory.countOf(46587) <= 0) {
            this.showMessage(Strings.get(7), Strings.get(1285), true);
            return;
         }

         Item2 material;
         if ((material = inventory.getItemAt(inventory.findSlot(46587))) == null) {
            return;
         }

         ActionQueue combineAction = ActionQueue.createWith((byte)6, (byte)material.typeId, (byte)item.typeId, (short)material.uid, (short)item.uid, GameState.player.id);
         ActionQueue.queue.addElement(combineAction);
         GameState.submit(true, (byte)3);
         return;
      }

      // Apart from labels 52, 152 and 153, only the two literal pet option labels are handled
      // here. Any other label does nothing.
      if (!Strings.get(52).equals(selection) && !Strings.get(152).equals(selection) && !Strings.get(153).equals(selection)) {
         if ("\u5ba0\u7269\u8d44\u6599".equals(selection) || "\u5ba0\u7269\u6280\u80fd".equals(selection)) {
            // Pet options apply only to equipment items.
            if (!item.isEquipment()) {
               return;
            }

            int petId = item.getPetId();
            this.applyPetOption(screen.pet.id, petId, selection);
            // lastSelected is updated after applyPetOption has run.
            GameState.lastSelected = screen.pet.selectedId;
         }

         return;
      }

      if (locked && Strings.isBusy()) {
         this.showHelp();
         return;
      }

      // Label 153 applies item.kind units, narrowed to byte, so a kind of 300 would become 44. The
      // other two labels apply 1.
      byte amount = 1;
      if (Strings.get(153).equals(selection)) {
         amount = (byte)item.kind;
      }

      if (inventory.applyItem((short)slot, amount) != 0) {
         this.showMessage(Strings.get(327), Strings.get(458), true);
         return;
      }

      ActionQueue applyAction = ActionQueue.create((byte)6, amount, (byte)slot, GameState.player.id, item.uid);
      ActionQueue.queue.addElement(applyAction);
      GameState.submit(true, (byte)4);
   }

   private void applyPetOption(int ownerId, int petId, String option) {
      boolean isPartner = false;
      // The pet counts as the partner only when both partner and partnerItems are set and the ids
      // match. Otherwise a prompt request is built instead.
      if (GameState.partner != null && GameState.partnerItems != null && petId == GameState.partner.id) {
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
            this.showPlayerStatus(GameState.partner);
            return;
         }

         if (type == 3) {
            this.showEquipDialog(GameState.partner, GameState.partnerItems);
         }

         return;
      }

      String prompt;
      GameState.setPrompt(prompt = GameState.buildText(ownerId, petId));
      int nextState = 43;
      setLoading(false);
   }

   /**
    * Does nothing for a null player. Otherwise opens the status panel, preset with lastSelected.
    */
   private void showPlayerStatus(Player2 player) {
      if (player != null) {
         PetScreen2 petScreen = new PetScreen2((short)38, player, GameRenderer.screenWidth, GameRenderer.screenHeight);
         Screen panel = petScreen;
         petScreen.statusText = GameState.lastSelected;
         panel.setOffset((byte)2, (byte)1);
         panel.setListener(this);
         this.showPanel(panel);
      }
   }

   private void showEquipDialog(Player2 player, Skill[] skills) {
      if (player != null) {
         // pickSkill with -1 returning 0 counts as nothing to show, so a notice replaces the
         // panel.
         if (Player3.pickSkill(skills, (byte)-1) == 0) {
            this.showMessage(Strings.get(327), Strings.get(1226), true);
         } else {
            Screen panel;
            (panel = new SkillPanel((byte)39, player, skills, GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte)-1, (byte)1);
            panel.setListener(this);
            this.showPanel(panel);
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
         if (Strings.get(55).equals(selection)) {
            this.dismissDialog(dialog);
         } else if (Strings.get(54).equals(selection)) {
            if (Strings.isBusy()) {
               this.showHelp();
               return;
            }

            // Dialogs 121 and 122 come from showRankTip and charge choicesA or choicesB. Any other
            // dialog id confirmed here does nothing.
            if (dialog.dialogId == 121 || dialog.dialogId == 122) {
               int[] cost = Strings.choicesA;
               if (dialog.dialogId == 122) {
                  cost = Strings.choicesB;
               }

               // The dialog is dismissed before the item check, so it closes even when
               // lacksRequiredItems stops the action.
               this.dismissDialog(dialog);
               if (this.lacksRequiredItems(cost)) {
                  return;
               }

               ActionQueue action = ActionQueue.createWith((byte)3, (byte)0, (short)0, (short)0, GameState.player.id);
               ActionQueue.queue.addElement(action);
               GameState.submit(false, (byte)5);
               int nextState = 15;
               setLoading(false);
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
         if (Strings.get(55).equals(selection)) {
            this.dismissDialog(dialog);
         } else if (Strings.get(54).equals(selection)) {
            if (Strings.isBusy()) {
               this.showHelp();
               return;
            }

            this.dismissDialog(dialog);
            // costChoices is the same array that showNoPermission lists in dialog 123.
            if (this.lacksRequiredItems(Strings.costChoices)) {
               return;
            }

            ActionQueue action = ActionQueue.createWith((byte)4, (byte)0, (short)0, (short)0, GameState.player.id);
            ActionQueue.queue.addElement(action);
            GameState.submit(false, (byte)5);
            int nextState = 15;
            setLoading(false);
         }

      }
   }

   private void showRankTip(int rank, int level) {
      String costText = null;
      short dialogCode = -1;
      // Only levels 1 and 2 have an offer. Any other level returns without a dialog. The rank is
      // shown one-based, so slot 0 reads as 1.
      if (level == 1) {
         costText = Strings.format(Strings.choicesA);
         dialogCode = 121;
      } else if (level == 2) {
         costText = Strings.format(Strings.choicesB);
         dialogCode = 122;
      } else {
         return;
      }

      this.createDialog(dialogCode, new StringBuffer().append(Strings.get(69)).append(rank + 1).append(Strings.get(854)).append(" \n").append(Strings.get(1018)).append(costText).toString(), Strings.dialogLabels, false).applyAltColors();
   }

   private void showNoPermission() {
      String title = Strings.get(1016);
      this.createDialog((short)123, new StringBuffer().append(title).append(Strings.get(1017)).append(Strings.format(Strings.costChoices)).toString(), Strings.dialogLabels, false).applyAltColors();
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
         if ((level = inventory.slotLevel) < slot + 1) {
            this.showRankTip(slot, level);
         } else {
            screen.busy = false;
            screen.boardView.selectedRow = -1;
            screen.boardView.selectedCol = -1;
            Inventory.cursorSlot = (byte)slot;
            // An unflagged slot needs a prompt request (state 42) first. A flagged slot is
            // selected directly.
            if (!screen.flags[Inventory.cursorSlot]) {
               String prompt;
               GameState.setPrompt(prompt = GameState.getLabel(Inventory.cursorSlot));
               int nextState = 42;
               setLoading(false);
            } else {
               screen.selectSlot(Inventory.cursorSlot);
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
         if ((level = inventory.slotLevel) < slot + 1) {
            this.showRankTip(slot, level);
         } else if (item != null) {
            Player2 player;
            boolean hasRight = (player = GameState.player).hasFlag(2);
            if (!GameState.isPremium && !hasRight) {
               this.showNoPermission();
            } else {
               short kind = item.kind;
               ActionQueue action = ActionQueue.createWith((byte)1, (byte)slot, item.typeId, kind, GameState.player.id);
               ActionQueue.queue.addElement(action);
               GameState.submit(false, (byte)5);
               int nextState = 15;
               setLoading(false);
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
      Player2 player;
      if ((player = GameState.player) == null) {
         return;
      }

      Inventory inventory;
      if ((inventory = player.inventory) == null) {
         return;
      }

      // Command 175 is the item picker for the text field. Any command closes it, but only command
      // 0 with a selected item inserts a tag. Control returns to activeForm when one is set,
      // otherwise to this canvas.
      if (screen.commandId == 175) {
         if (command == 0) {
            Item2 picked;
            if ((picked = screen.getSelectedItem()) == null) {
               return;
            }

            if (inputField != null) {
               String tag = ColoredText.makeTag(picked.uid);
               String current;
               // The tag is added only while the result stays under 40 characters. With a
               // 10-character tag the current text must be at most 29 characters long; otherwise
               // the pick is dropped silently.
               if ((current = inputField.getString()).length() < 40 - tag.length()) {
                  inputField.setString(new StringBuffer().append(current).append(tag).toString());
               }
            }
         }

         this.setActive(false);
         if (activeForm != null) {
            this.showDisplayable((Displayable)activeForm);
            return;
         }

         this.showDisplayable(this);
         return;
      }

      // Labels 178/182 clear the slot selection and set cursorSlot to -1. The pairs 179/183,
      // 180/184 and 181/185 pick slots 0, 1 and 2.
      if (!Strings.get(178).equals(selection) && !Strings.get(182).equals(selection)) {
         if (!Strings.get(179).equals(selection) && !Strings.get(183).equals(selection)) {
            if (!Strings.get(180).equals(selection) && !Strings.get(184).equals(selection)) {
               if (!Strings.get(181).equals(selection) && !Strings.get(185).equals(selection)) {
                  if (Strings.get(980).equals(selection)) {
                     if (screen.getSelectedItem() != null) {
                        this.showMessage((String)null, Strings.get(1359), true);
                        return;
                     }

                     screen.busy = false;
                     screen.boardView.selectedRow = -1;
                     screen.boardView.selectedCol = -1;
                     // The source slot is screen.selectedSlot, and the target is the current
                     // selection.
                     short fromSlot = (short)screen.selectedSlot;
                     short toSlot = (short)screen.getSelectedSlot();
                     Item2 movedItem = inventory.getItem(fromSlot);
                     int movedUid = -1;
                     if (movedItem != null) {
                        movedUid = movedItem.uid;
                     }

                     if (inventory.moveItem(fromSlot, toSlot) != 0) {
                        this.showMessage(Strings.get(327), Strings.get(316), true);
                        return;
                     }

                     ActionQueue moveAction = ActionQueue.create((byte)4, (byte)fromSlot, (byte)toSlot, player.id, movedUid);
                     ActionQueue.queue.addElement(moveAction);
                     GameState.submit(true, (byte)4);
                  }

                  int slot = screen.getSelectedSlot();
                  Item2 item;
                  if ((item = screen.getSelectedItem()) == null) {
                     return;
                  }

                  boolean locked = item.isLocked();
                  if (!Strings.get(42).equals(selection) && !Strings.get(517).equals(selection)) {
                     if (Strings.get(51).equals(selection)) {
                        this.useItem(item, false);
                        return;
                     } else {
                        if (!Strings.get(52).equals(selection) && !Strings.get(152).equals(selection) && !Strings.get(153).equals(selection)) {
                           if (Strings.get(174).equals(selection)) {
                              this.handleSlotEquip(item, inventory, 0);
                              return;
                           }

                           if (Strings.get(175).equals(selection)) {
                              this.handleSlotEquip(item, inventory, 1);
                              return;
                           }

                           if (Strings.get(176).equals(selection)) {
                              this.handleSlotEquip(item, inventory, 2);
                              return;
                           }

                           if (Strings.get(177).equals(selection)) {
                              boolean hasRight = player.hasFlag(2);
                              if (!GameState.isPremium && !hasRight) {
                                 this.showNoPermission();
                              } else {
                                 short kind = item.kind;
                                 // Inventory.cursorSlot is the slot last chosen in handleSlotUse,
                                 // or -1 after labels 178/182.
                                 ActionQueue slotAction = ActionQueue.createWith((byte)2, Inventory.cursorSlot, (short)slot, kind, GameState.player.id);
                                 ActionQueue.queue.addElement(slotAction);
                                 GameState.submit(false, (byte)5);
                                 int nextState = 15;
                                 setLoading(false);
                              }

                              return;
                           }

                           if (!"\u5ba0\u7269\u8d44\u6599".equals(selection) && !"\u5ba0\u7269\u6280\u80fd".equals(selection)) {
                              if (Strings.get(856).equals(selection)) {
                                 if (item.isBound()) {
                                    this.showMessage(Strings.get(327), Strings.get(1041), true);
                                    return;
                                 }

                                 // The uid and type id are kept in pageIndex and lastKey for the
                                 // request. pendingCount restarts at 0.
                                 pendingCount = 0;
                                 pageIndex = item.uid;
                                 lastKey = item.typeId;
                                 String detail;
                                 GameState.setPrompt(detail = GameState.buildDetail(2, item.uid, pendingCount, 15));
                                 int nextState = 95;
                                 setLoading(false);
                                 return;
                              } else if (Strings.get(883).equals(selection)) {
                                 RecipeInfo recipe = (RecipeInfo)item;
                                 String details = recipe.buildDetails(false);
                                 this.showMessage(Strings.get(327), details, true);
                                 return;
                              } else if (Strings.get(978).equals(selection)) {
                                 RecipeInfo recipe = (RecipeInfo)item;
                                 String details = recipe.buildDetails(true);
                                 this.showMessage(Strings.get(327), details, true);
                                 return;
                              } else if (Strings.get(884).equals(selection)) {
                                 if (locked && Strings.isBusy()) {
                                    this.showHelp();
                                    return;
                                 }

                                 if (GameState.player.gold < item.cost) {
                                    this.showMessage(Strings.get(327), Strings.get(267), true);
                                    return;
                                 }

                                 ActionQueue buyAction = ActionQueue.create((byte)14, (byte)0, (byte)item.typeId, GameState.player.id, item.uid);
                                 ActionQueue.queue.addElement(buyAction);
                                 GameState.submit(false, (byte)4);
                                 int nextState = 15;
                                 setLoading(false);
                                 return;
                              } else {
                                 if (!Strings.get(977).equals(selection) && !Strings.get(885).equals(selection)) {
                                    return;
                                 }

                                 // Label 977 is the preview variant, and 885 is the real action.
                                 boolean preview = Strings.get(977).equals(selection);
                                 if (Strings.isBusy()) {
                                    this.showHelp();
                                    return;
                                 }

                                 if (!(item instanceof RecipeInfo)) {
                                    return;
                                 }

                                 RecipeInfo recipe = (RecipeInfo)item;
                                 // stat and material requirements of the recipe
                                 Player2 owner = GameState.player;
                                 Inventory ownerInventory;
                                 // A material id of 0 or less marks an unused material, so that
                                 // material's count is not checked.
                                 boolean meetsRequirements = owner != null
                                       && (ownerInventory = owner.inventory) != null
                                       && owner.getStat((byte)15) >= recipe.reqStat15
                                       && owner.getStat((byte)16) >= recipe.reqStat16
                                       && owner.getStat((byte)17) >= recipe.reqStat17
                                       && (recipe.materialId1 <= 0 || ownerInventory.countOf(recipe.materialId1) >= recipe.materialCount1)
                                       && (recipe.materialId2 <= 0 || ownerInventory.countOf(recipe.materialId2) >= recipe.materialCount2)
                                       && (recipe.materialId3 <= 0 || ownerInventory.countOf(recipe.materialId3) >= recipe.materialCount3);
                                 if (!meetsRequirements) {
                                    this.showMessage(Strings.get(327), new StringBuffer().append(Strings.get(408)).append(Strings.get(903)).toString(), true);
                                    return;
                                 }

                                 // At least one free slot is required, and the message names that
                                 // single slot.
                                 if (inventory.freeSlots() <= 0) {
                                    this.showMessage(Strings.get(327), new StringBuffer().append(Strings.get(441)).append(1).append(Strings.get(442)).toString(), true);
                                 } else {
                                    // A preview queues type 7 without markPending. A real action
                                    // queues type 6 and is marked pending.
                                    ActionQueue craftAction = ActionQueue.create(preview ? (byte)7 : (byte)6, (byte)0, GameState.pendingAction, (short)GameState.pendingSlot, (short)slot, GameState.player.id);
                                    if (!preview) {
                                       craftAction.markPending();
                                    }

                                    ActionQueue.queue.addElement(craftAction);
                                    GameState.submit(true, (byte)6);
                                    int nextState = 15;
                                    setLoading(false);
                                 }

                                 return;
                              }
                           }

                           if (!item.isEquipment()) {
                              return;
                           }

                           int petId = item.getPetId();
                           this.applyPetOption(GameState.player.id, petId, selection);
                           GameState.lastSelected = GameState.player.selectedId;
                           return;
                        }

                        if (locked && Strings.isBusy()) {
                           this.showHelp();
                           return;
                        }

                        byte amount = 1;
                        if (Strings.get(153).equals(selection)) {
                           amount = (byte)item.kind;
                        }

                        if (inventory.applyItem((short)slot, amount) != 0) {
                           this.showMessage(Strings.get(327), Strings.get(458), true);
                           return;
                        }

                        ActionQueue applyAction = ActionQueue.create((byte)6, amount, (byte)slot, player.id, item.uid);
                        ActionQueue.queue.addElement(applyAction);
                        GameState.submit(true, (byte)4);
                        return;
                     }
                  } else {
                     // Only the name is shown, except for command 169, which shows the full
                     // description.
                     String description = item.getName();
                     if (screen.commandId == 169) {
                        description = item.describe(true);
                     }

                     this.showMessage(Strings.get(517), description, true);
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
         screen.busy = false;
         screen.boardView.selectedRow = -1;
         screen.boardView.selectedCol = -1;
         Inventory.cursorSlot = -1;
         screen.selectSlot(-1);
      }

   }
}
