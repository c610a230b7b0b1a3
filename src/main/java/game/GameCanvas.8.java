/*
 * Routes every action raised by the game's UI widgets to the matching game operation, choosing the
 * handler by the numeric type stored on the widget. Most handlers read the current selection,
 * check the local player's state and then do one of three things: queue a Control on Control.queue
 * (or Control.priorityQueue) followed by GameContext.setWaiting, send a text request through
 * GameContext.sendRequest followed by setWaitState, or send a command string through sendCommand.
 * Menus and confirmations are ListWindow or ListMenu layers on a layer stack, and a popup's own
 * type tells which case handles its answer. Handlers often pop a layer and then peek the one
 * beneath to recover the parent selection, so the order of pushes and pops matters. Static fields
 * carry state between separate calls, such as a pending player action waiting for a target, paging
 * counters for the friend, mail, group and member lists, and the search and confirm flags.
 */
package game;

import battle.BattleScene;
import data.CatalogIndex;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import app.ui.Buildings;
import app.ui.HistoryScreen;
import app.ui.ItemBagLayer;
import app.ui.ItemEquipLayer;
import app.ui.ListMenu;
import app.ui.ListWindow;
import ui.MailEditLayer;
import ui.MailViewLayer;
import app.ui.MissionLayer;
import app.ui.SkillLayer;
import app.ui.StatsScreen;
import app.ui.Widget;
import app.ui.WidgetListener;

public final class GameCanvas extends Canvas implements WidgetListener, Runnable, CommandListener
{

	public static String serverUrl = "http://203.0.113.1:9090/m/h?";

	private static Command menuCommand = null;

	private static byte leftCmdType = -1;

	private static byte battleMode = -1;

	/**
	 * cmdOk and cmdBack become the soft-key pair once a battle scene is started from the mode
	 * lists of types 56 and 57.
	 */
	private static Command cmdOk;
	private static Command cmdCancel;
	private static Command cmdMessage;
	private static Command cmdBack;
	private static Command cmdAbout;
	private static Command cmdExit;
	private static Command cmdMenu;

	private static int pointerTouchX = 0;
	private static int pointerTouchY = 0;
	private static int pressingTimes = 0;
	private static long chordTime = 0L;

	private static int screenMode = 0;
	private static int subMode = 0;
	public static int page = 0;
	/**
	 * Player action code held while a target is being picked: set when an action is chosen before
	 * any target is known, then used and reset to 0 by the type 50 handler once a row is picked.
	 */
	private static int pendingAction = 0;
	/**
	 * Id of the player picked in the type 50 list, where 0 means no target yet; it is cleared
	 * after the action has been sent.
	 */
	private static int targetPlayer = 0;

	private static String xid = "";

	private Form form = null;

	/**
	 * Set back to 0 right after the settings layer queues its save control.
	 */
	public static long timer = 0L;

	private static long lastPointerDragged;

	private Image imgBg = null;

	private int topY;

	private int bgImageY;

	private PlayerInfo actionTarget;

	private ListWindow panelLayer = null;

	private Form infoForm;

	/**
	 * Zero-based page of the mail inbox: next increments it, previous decrements it and is refused
	 * at 0, and the previous option is offered only while it is above 0.
	 */
	private static int mailboxPage = 0;

	/**
	 * Zero-based page of the friend-type lists, which are requested 20 entries at a time; starting
	 * a new list resets it to 0.
	 */
	private static int friendListPage = 0;

	/**
	 * Not read or written by the handler shown here.
	 */
	private static boolean bFister = true;

	/**
	 * Set to 2, together with quitStep 99, when the type 107 confirmation is accepted.
	 */
	private static byte szt = 0;

	/**
	 * Player ids in the same order as the rows of the type 50 list, so the selected row index
	 * reads the id directly; the value -999 marks a row that only closes the list.
	 */
	private static int[] cachedPlayerIds = null;

	/**
	 * Argument appended to the command text sent when a type 66, 67 or 68 confirmation is
	 * accepted; reset to 0 after it is sent.
	 */
	private static int actionValue;

	/**
	 * Holds whatever startScene returned when a mode was chosen from the type 56 or 57 list.
	 */
	private int subPanelMode = 0;

	public static Battle battle = null;

	private static BattleScene battlePanel = null;

	private int arg_animFrame = -1;

	private static String pageTitle;

	/**
	 * Raised before a friend list is requested for picking a mail receiver, or when the layer
	 * beneath is a type 84 list; it tags the request that is now in flight.
	 */
	private static boolean isConfrim = false;

	private byte selectedGameMode = 0;

	private byte selectedSubMode = 0;

	/**
	 * Category that CatalogIndex.toCatalogId combines with the chosen row of the type 58 list to
	 * form a catalog id.
	 */
	private static byte catalogCategory;

	private int quitStep = 0;

	/**
	 * Records which view was asked for before a player-info request goes out: 0 on the path that
	 * otherwise calls showPlayerInfo, 1 on the path that otherwise calls showPlayerEquip.
	 */
	private static byte playerInfoAction = 0;

	/**
	 * Kind of friend list shown; the value 7 makes the paging requests add the filter encoded from
	 * the current search selection.
	 */
	public static byte friendListType = 0;

	/**
	 * Sender name saved from the chat history before screen 109 is opened with it.
	 */
	private static String chatToPlayer;

	/**
	 * One-based page of the group list: previous is offered only above 1 and clamps back to 1,
	 * next is offered when the list holds 20 or more rows.
	 */
	private static int groupListPage = 0;

	/**
	 * One-based page of a group's member list; it is reset to 1 whenever the member list is first
	 * opened.
	 */
	private static int groupMemberPage = 0;

	// Dispatches a widget action by the type of the widget that raised it.
	public final void onWidgetAction(Widget widget, int action)
	{
		// A null widget is ignored, so callers may forward an empty selection.
		if (widget == null)
		{
			return;
		}
		// The type is read once; each case then casts the widget to the class that the type
		// implies, so a widget whose class does not match its type would fail that cast.
		byte type = widget.type;
		switch (type)
		{
		// The handler returns right after the switch, so each break below ends the whole call.
		case 2:
			this.processStatsScreen((StatsScreen) widget, action);
			return;
		case 3:
		case 19:
		case 20:
		{
			ItemEquipLayer equipLayer = (ItemEquipLayer) widget;
			// Only action 0 is handled for equip layers; any other action falls through to the
			// return.
			if (action == 0)
			{
				// The selected slot serves both as the bag index for the lookup and as the
				// argument sent with the equip, unequip and discard controls.
				int slot = equipLayer.getSelectedSlot();
				PlayerInfo owner = equipLayer.owner;
				if (owner == null)
				{
					GameText.log("equip item layer action, model is null");
					break;
				}
				PlayerBag bag = owner.bag;
				if (bag == null)
				{
					GameText.log("equip item layer action, playerBag is null");
					break;
				}
				Item item = bag.getItem((short) slot);
				if (item == null)
				{
					GameText.log("equip item layer action, playerBag is null");
					break;
				}
				String command = equipLayer.getSelectedText();
				// Before an equip control is queued, checkEquip writes its reasons into the
				// buffer; they are shown after text 503 and a colon on a new line.
				if (GameText.text(37).equals(command))
				{
					StringBuffer buffer = new StringBuffer();
					if (!Item.checkEquip(GameContext.player, item, buffer))
					{
						this.showMessage(null, new StringBuffer().append(GameText.text(503)).append(":").append("\n")
								.append(buffer.toString()).toString(), true);
						break;
					}
					if (bag.canEquip((short) slot) < 0)
					{
						this.showMessage(GameText.text(386), GameText.text(504), true);
						break;
					}
					// Control kind 2 carries the player id and the slot. Equipment and the layer
					// are refreshed right after the control is queued.
					Control control = Control.create((byte) 2, (short) 0, GameContext.player.id, slot);
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 4);
					GameContext.refreshEquipment();
					equipLayer.refresh();
					break;
				}
				if (GameText.text(38).equals(command))
				{
					if (bag.canUnequip((short) slot) < 0)
					{
						this.showMessage(GameText.text(386), GameText.text(648), true);
						break;
					}
					// Unequip mirrors equip with Control kind 3, but only canUnequip is checked.
					Control control = Control.create((byte) 3, (short) 0, GameContext.player.id, slot);
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 4);
					GameContext.refreshEquipment();
					equipLayer.refresh();
					break;
				}
				if (GameText.text(39).equals(command))
				{
					String description = item.getDescription();
					// On layers of type 19, an item that has a fee gets its price appended after
					// text 645 and a full-width colon, followed by text 516 and a newline.
					if (equipLayer.type == 19 && item.hasFee())
					{
						description = new StringBuffer().append(description).append(GameText.text(645)).append("\uff1a")
								.append(item.getPrice()).append(GameText.text(516)).append("\n").toString();
					}
					this.showMessage(GameText.text(644), description, true);
					break;
				}
				if (GameText.text(137).equals(command))
				{
					// Unlocking needs canUnlock and gold of at least the item price; the control
					// carries the item id rather than the slot and is prepared before it is
					// queued.
					if (!item.canUnlock())
					{
						this.showMessage(GameText.text(386), GameText.text(646), true);
						break;
					}
					if (GameContext.player.gold < item.getPrice())
					{
						this.showMessage(GameText.text(386), GameText.text(422), true);
						break;
					}
					Control control = Control.create((byte) 7, (short) 0, GameContext.player.id, item.id);
					control.prepare();
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 4);
					break;
				}
				if (GameText.text(138).equals(command))
				{
					// The repair cost comes from the local player's bag. When countDamaged returns
					// 0 or less there is nothing to repair. For example, a cost of 300 with 120
					// gold produces the cost text followed by text 652, the gold "(120)" and text
					// 653.
					int repairCost = GameContext.player.bag.getRepairCost();
					int gold = GameContext.player.gold;
					if (bag.countDamaged((PlayerInfo) GameContext.player) <= 0)
					{
						this.showMessage(GameText.text(386), GameText.text(655), true);
						break;
					}
					String costText = new StringBuffer().append(GameText.text(654)).append(repairCost)
							.append(GameText.text(516)).toString();
					if (gold < repairCost)
					{
						this.showMessage(GameText.text(386),
								new StringBuffer().append(costText).append(",").append(GameText.text(652)).append("(")
										.append(GameContext.player.gold).append(")").append(GameText.text(653)).toString(), true);
						break;
					}
					// The type 65 confirmation is answered in case 65, which queues Control kind 7
					// with -1 in place of an item id.
					ListWindow confirm = new ListWindow(GameText.confirmOptions);
					confirm.setupDialog();
					confirm.type = 65;
					confirm.setNavigation((byte) 0, (byte) 1);
					confirm.setListener(this);
					this.pushLayer(confirm);
					this.showMessage(GameText.text(386), costText, true);
					break;
				}
				if (GameText.text(146).equals(command))
				{
					// Bound items cannot go through this path. The type 63 confirmation keeps the
					// item as its data so that case 63 can read it back.
					if (item.isBound())
					{
						this.showMessage(GameText.text(386), GameText.text(578), true);
						break;
					}
					ListWindow confirm = new ListWindow(GameText.confirmOptions);
					confirm.setupDialog();
					confirm.type = 63;
					confirm.setData(item);
					confirm.setNavigation((byte) 0, (byte) 1);
					confirm.setListener(this);
					this.pushLayer(confirm);
					this.showMessage(null, GameText.text(812), true);
					break;
				}
				if (GameText.text(139).equals(command))
				{
					if (item == null)
					{
						GameText.log("Gem item, weaponItem is null");
						break;
					}
					this.openGemWindow(item);
					this.showMessage(null, GameText.text(811), true);
					break;
				}
				if (GameText.text(59).equals(command) || GameText.text(183).equals(command) || GameText.text(184).equals(command))
				{
					// A single unit is discarded unless option 184 is chosen, which takes the
					// whole stack count cast to a byte; checkDiscard must return 0 before Control
					// kind 6 is queued with that count.
					byte count = 1;
					if (GameText.text(184).equals(command))
					{
						count = (byte) item.count;
					}
					if (bag.checkDiscard((short) slot, count) != 0)
					{
						this.showMessage(GameText.text(386), GameText.text(577), true);
						break;
					}
					Control control = Control.create((byte) 6, (short) count, GameContext.player.id, slot);
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 4);
				}
			}
			return;
		}
		case 4:
		{
			// Bag layer commands come in pairs (209/213, 210/214, 211/215, 212/216), and either
			// text of a pair triggers the same branch. These are tested before the selected item
			// is read, so they work even with no item selected.
			ItemBagLayer bagLayer = (ItemBagLayer) widget;
			String command = bagLayer.getSelectedText();
			LocalPlayer player = GameContext.player;
			if (player == null)
			{
				GameText.log("processItemBagLayer, myPlayer is null");
				break;
			}
			PlayerBag bag = player.bag;
			if (bag == null)
			{
				GameText.log("processItemBagLayer, player bag is null");
				break;
			}
			if (GameText.text(209).equals(command) || GameText.text(213).equals(command))
			{
				// Clearing the pending slot to -1 and the selection to -1 cancels any selection in
				// progress.
				PlayerBag.pendingSlot = -1;
				bagLayer.setSelectedIndex(-1);
				break;
			}
			if (GameText.text(210).equals(command) || GameText.text(214).equals(command))
			{
				// The three bag command pairs map to handleBagCommand modes 0, 1 and 2 in order.
				this.handleBagCommand(bagLayer, bag, 0);
				break;
			}
			if (GameText.text(211).equals(command) || GameText.text(215).equals(command))
			{
				this.handleBagCommand(bagLayer, bag, 1);
				break;
			}
			if (GameText.text(212).equals(command) || GameText.text(216).equals(command))
			{
				this.handleBagCommand(bagLayer, bag, 2);
				break;
			}
			int slot = bagLayer.getSelectedIndex();
			Item item = bagLayer.getSelectedItem();
			if (item == null)
			{
				GameText.log("processItemBagLayer, selected item is null");
				break;
			}
			if (GameText.text(46).equals(command))
			{
				this.showMessage(GameText.text(644), item.getDescription(), true);
				break;
			}
			if (GameText.text(58).equals(command))
			{
				StringBuffer buffer = new StringBuffer();
				// A package item needs as many free bag slots as it has requiredSlots. For
				// example, with requiredSlots 3 and 2 free slots the use is refused with text 717,
				// "3" and text 718.
				if (GameText.isPackageItem(item.kind, item.grade) && bag.getFreeSlots() < item.requiredSlots)
				{
					this.showMessage(GameText.text(386), new StringBuffer().append(GameText.text(717)).append(item.requiredSlots)
							.append(GameText.text(718)).toString(), true);
					break;
				}
				// The item is read again from the bag by slot, so a slot that has been emptied
				// since the layer was drawn is reported as text 689 with the slot number in
				// brackets.
				Item bagItem = bag.getItem((short) slot);
				if (bagItem == null)
				{
					this.showMessage(GameText.text(386), new StringBuffer().append(GameText.text(689)).append("[").append(slot)
							.append("]").toString(), true);
					break;
				}
				if (bagItem.checkUse(player, buffer) < 0)
				{
					this.showMessage(GameText.text(386), buffer.toString(), true);
					break;
				}
				// A non-empty use notice is only shown; the use request is still queued after it.
				String notice = bagItem.getUseNotice();
				if (notice.length() > 0)
				{
					this.showMessage(GameText.text(386), notice, true);
				}
				Control control = Control.create((byte) 5, (short) 0, player.id, slot);
				Control.queue.addElement(control);
				// Items of kind 83 set the waiting flag and close all layers. Any other kind
				// clears the flag and enters wait state 15 instead.
				GameContext.setWaiting(item.kind == 83, (byte) 4);
				if (item.kind != 83)
				{
					this.setWaitState(15);
				}
				if (item.kind == 83)
				{
					this.clearLayers();
				}
				break;
			}
			if (GameText.text(59).equals(command) || GameText.text(183).equals(command) || GameText.text(184).equals(command))
			{
				byte count = 1;
				if (GameText.text(184).equals(command))
				{
					count = (byte) item.count;
				}
				if (bag.checkDiscard((short) slot, count) != 0)
				{
					this.showMessage(GameText.text(386), GameText.text(577), true);
					break;
				}
				Control control = Control.create((byte) 6, (short) count, player.id, slot);
				Control.queue.addElement(control);
				GameContext.setWaiting(true, (byte) 4);
				break;
			}
			if (GameText.text(205).equals(command))
			{
				this.handleItemCommand(item, bag, 0);
				break;
			}
			if (GameText.text(206).equals(command))
			{
				this.handleItemCommand(item, bag, 1);
				break;
			}
			if (GameText.text(207).equals(command))
			{
				this.handleItemCommand(item, bag, 2);
				break;
			}
			if (GameText.text(208).equals(command))
			{
				// Selling is allowed when trading is globally enabled or the player has flag 2.
				// The control carries the pending slot, this slot and the full count, and waits
				// with reason 5.
				boolean hasFlag = player.hasFlag(2);
				if (!GameContext.tradeAllowed && !hasFlag)
				{
					this.showSellUnavailable();
					break;
				}
				short count = item.count;
				Control control = Control.create((byte) 2, PlayerBag.pendingSlot, (short) slot, count, GameContext.player.id);
				Control.queue.addElement(control);
				GameContext.setWaiting(false, (byte) 5);
				this.setWaitState(15);
			}
			return;
		}
		case 6:
		case 7:
		{
			// Types 6 and 7 share one skill handler, and only action 0 is handled.
			SkillLayer skillLayer = (SkillLayer) widget;
			if (action == 0)
			{
				String command = skillLayer.getSelectedText();
				Skill skill = skillLayer.getSelectedSkill();
				if (skill == null)
				{
					// With no skill selected, the skill popup is popped before the log entry.
					this.popLayer();
					GameText.log("process skillLayer, selected skill is null");
					break;
				}
				int skillId = skill.id;
				if (GameText.text(46).equals(command))
				{
					skillLayer.items = null;
					skillLayer.tipText = null;
					this.showMessage(command, skill.getDescription(), true);
					break;
				}
				if (GameText.text(114).equals(command))
				{
					// Options 114 and 115 both send command 92. They differ only in the last
					// argument: the skill id for 114, 0 for 115.
					Control control = Control.createCommand((byte) 92, (short) 0, GameContext.player.id, skill.id);
					control.prepare();
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 3);
					this.setWaitState(15);
					skillLayer.refresh();
					skillLayer.items = null;
					break;
				}
				if (GameText.text(115).equals(command))
				{
					Control control = Control.createCommand((byte) 92, (short) 0, GameContext.player.id, 0);
					control.prepare();
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 3);
					this.setWaitState(15);
					skillLayer.refresh();
					skillLayer.items = null;
					break;
				}
				if (GameText.text(52).equals(command))
				{
					// An upgrade needs a positive current level and a non-negative result from
					// checkSkillUpgrade, whose negative codes are turned into text by
					// getSkillError.
					byte level = skill.level;
					if (level <= 0)
					{
						GameText.log(new StringBuffer().append("skillLevel <= 0; skillLevel=").append(level).toString());
						break;
					}
					int check = GameContext.checkSkillUpgrade(GameContext.player, skill);
					if (check < 0)
					{
						String error = GameContext.getSkillError(check);
						this.showMessage(GameText.text(502), error, true);
						break;
					}
					Control control = Control.createCommand((byte) 3, level, (short) GameContext.targetId, (short) skillId,
							GameContext.player.id);
					// The control is queued only when prepare returns 0 or more, but the skill
					// list is rebuilt from the tree and learned skills in either case.
					if (control.prepare() >= 0)
					{
						Control.queue.addElement(control);
						GameContext.setWaiting(true, (byte) 3);
						this.setWaitState(15);
					}
					skillLayer.skills = GameContext.buildSkillList(GameContext.skillTree, PlayerInfo.learnedSkills);
					skillLayer.refresh();
					skillLayer.items = null;
					break;
				}
				if (GameText.text(64).equals(command))
				{
					// Below 100 credit, a type 102 recharge prompt opens with arguments {1, 0},
					// which case 102 later passes to openRecharge.
					if (GameContext.player.credit < 100)
					{
						this.showConfirm((byte) 102, new StringBuffer().append(GameText.text(421)).append(GameText.text(989)).toString(),
								GameText.rechargeOptions, false, new int[]
								{ 1, 0 });
						skillLayer.items = null;
						skillLayer.tipText = null;
						break;
					}
					// Command 4 is sent with -1 for both level and target, naming only the skill.
					Control control = Control.createCommand((byte) 4, (byte) -1, (short) -1, (short) skillId, GameContext.player.id);
					control.prepare();
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 3);
					skillLayer.refresh();
					skillLayer.items = null;
					skillLayer.tipText = null;
				}
			}
			return;
		}
		case 9:
		{
			MissionLayer missionLayer = (MissionLayer) widget;
			// Action 1 releases the mission layer before popping it.
			if (action == 1)
			{
				missionLayer.release();
				this.popLayer();
				break;
			}
			if (action == 0)
			{
				String command = missionLayer.getSelectedText();
				// The selected row indexes the static missionIds array, and Mission.find resolves
				// that id to a mission.
				int missionId = MissionLayer.missionIds[missionLayer.getSelectedIndex()];
				Mission mission = Mission.find(missionId);
				if (mission == null)
				{
					GameText.log("Mission OP, mission is null");
					break;
				}
				if (GameText.text(34).equals(command))
				{
					missionLayer.items = null;
					// The detail text is the title, the description, heading 565 with a colon, and
					// then the three formatted rewards in order. When all three reward types are
					// 0, "(-)" is appended instead.
					String text = new StringBuffer().append(mission.title).append("\n").append(mission.description).append("\n")
							.toString();
					text = new StringBuffer().append(text).append(GameText.text(565)).append(":").append("\n").toString();
					text = new StringBuffer().append(text).append(Mission.formatReward(mission.firstRewardType,
							mission.firstRewardId, mission.firstRewardAmount, mission.firstRewardExtra)).toString();
					text = new StringBuffer().append(text).append(Mission.formatReward(mission.secondRewardType,
							mission.secondRewardId, mission.secondRewardAmount, mission.secondRewardExtra)).toString();
					text = new StringBuffer().append(text).append(Mission.formatReward(mission.thirdRewardType,
							mission.thirdRewardId, mission.thirdRewardAmount, mission.thirdRewardExtra)).toString();
					if (mission.firstRewardType == 0 && mission.secondRewardType == 0 && mission.thirdRewardType == 0)
					{
						text = new StringBuffer().append(text).append("(-)").toString();
					}
					this.showMessage(GameText.text(410), text, true);
					break;
				}
				if (GameText.text(35).equals(command))
				{
					// Accepting a mission queues Control kind 2 with the player and mission ids,
					// waits with reason 1, and closes every layer.
					Control control = Control.create((byte) 2, GameContext.player.id, missionId);
					control.prepare();
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 1);
					this.clearLayers();
					break;
				}
				GameText.text(36).equals(command);
			}
			return;
		}
		case 10:
		case 11:
		case 12:
		case 13:
			this.processPagedLayer(widget, action);
			return;
		case 15:
			this.popLayer();
			return;
		case 18:
		{
			Buildings panel = (Buildings) widget;
			if (action == 0)
			{
				int tab = panel.getActiveTab();
				// Outside view mode 1, only tab 0 reacts: an owned slot gets the building menu and
				// any other slot gets the land menu, both in a type 52 popup.
				if (panel.getViewMode() != 1)
				{
					if (tab == 0)
					{
						Widget subMenu = panel.getActiveMenu();
						if (subMenu != null)
						{
							ListMenu menu = (ListMenu) subMenu;
							String[] options;
							if (Buildings.isOwnedSlot(menu.getSelectedKey()))
							{
								options = GameText.buildingMenu;
							} else
							{
								options = GameText.landMenu;
							}
							Widget popup = new ListWindow((byte) 52, options);
							popup.setNavigation((byte) -1, (byte) 1);
							popup.setListener(this);
							this.pushLayer(popup);
						}
					}
					break;
				}
				// These panel values are read before the key switch so the editors below can
				// prefill them.
				int ownerId = panel.ownerId;
				int limitValue = panel.limitValue;
				int settingValue = panel.settingValue;
				String name = panel.name;
				if (tab == 0)
				{
					Widget subMenu = panel.getActiveMenu();
					if (subMenu != null)
					{
						ListMenu menu = (ListMenu) subMenu;
						switch (menu.getSelectedKey())
						{
						case 4:
						{
							// Key 4 opens the notice menu as a type 118 popup.
							Widget popup = new ListWindow((byte) 118, GameText.noticeMenu);
							popup.setNavigation((byte) 0, (byte) 1);
							popup.setListener(this);
							this.pushLayer(popup);
							break;
						}
						case 5:
							// Keys 5 and 6 open an editor only when the panel has a positive owner
							// id equal to the player's guild id: key 5 uses editor 2 prefilled
							// with settingValue, key 6 uses editor 3 prefilled with limitValue.
							// Otherwise text 412 is shown.
							if (ownerId > 0 && ownerId == GameContext.player.guildId)
							{
								this.openEditor((byte) 2, new StringBuffer().append(name).append("-").append(GameText.text(633))
										.toString(), new StringBuffer().append("").append(settingValue).toString());
								break;
							}
							this.showMessage(GameText.text(387), GameText.text(412), true);
							break;
						case 6:
							if (ownerId > 0 && ownerId == GameContext.player.guildId)
							{
								this.openEditor((byte) 3, new StringBuffer().append(name).append("-").append(GameText.text(634))
										.toString(), new StringBuffer().append("").append(limitValue).toString());
								break;
							}
							this.showMessage(GameText.text(387), GameText.text(412), true);
							break;
						default:
							break;
						}
					}
				}
				break;
			} else if (action == 1)
			{
				panel.release();
				this.popLayer();
			}
			return;
		}
		case 50:
		{
			ListWindow list = (ListWindow) widget;
			int index = list.getSelectedIndex();
			// Without the cached id array, no row can be resolved, so the list is simply closed.
			if (cachedPlayerIds == null)
			{
				GameText.log("process win_player, player_key is null");
				this.popLayer();
				break;
			}
			if (index >= 0 && index < cachedPlayerIds.length)
			{
				int playerId = cachedPlayerIds[index];
				// A -999 row, or a player who can no longer be found, only closes the list.
				if (playerId == -999)
				{
					this.popLayer();
					break;
				}
				if (GameContext.findPlayer(playerId) == null)
				{
					this.popLayer();
					break;
				}
				targetPlayer = playerId;
				// With no pending action, picking a player opens that player's action menu. With a
				// pending action, the list was opened only to pick a target, so the action is sent
				// at once and both static fields are cleared.
				if (pendingAction == 0)
				{
					if (targetPlayer == 0)
					{
						GameText.log("initActionMenu, no target");
					} else
					{
						PlayerInfo me = GameContext.player;
						if (me == null)
						{
							GameText.log("getSocietyMenuTarget, myPlayer is null");
						}
						PlayerInfo target = GameContext.findPlayer(targetPlayer);
						String[] options;
						if (target == null)
						{
							GameText.log("getSocietyMenuTarget(), target is null");
							options = null;
						} else
						{
							Vector vector = new Vector();
							vector.addElement(GameText.text(75));
							if (target.status == 3)
							{
								vector.addElement(GameText.text(134));
							}
							vector.addElement(GameText.text(118));
							vector.addElement(GameText.text(119));
							if (!me.isInTeam() && target.canInvite())
							{
								vector.addElement(GameText.text(41));
							}
							if (me.canInvite() && !target.isInTeam())
							{
								vector.addElement(GameText.text(42));
							}
							if (me.isInTeam())
							{
								vector.addElement(GameText.text(43));
							}
							if (me.canKick() && PlayerInfo.isSameTeam(me, target))
							{
								vector.addElement(GameText.text(44));
							}
							if (!me.isInTeam() && !PlayerInfo.isSameTeam(me, target))
							{
								vector.addElement(GameText.text(53));
							}
							vector.addElement(GameText.text(177));
							vector.addElement(GameText.text(178));
							options = new String[vector.size()];
							vector.copyInto(options);
						}
						if (options != null)
						{
							// The cached viewed player is cleared as the menu opens, so options
							// 177 and 178 reuse it only if a reply has filled it in since.
							GameContext.viewedPlayer = null;
							Widget popup = new ListWindow((byte) 51, options);
							popup.setNavigation((byte) -1, (byte) 1);
							popup.setListener(this);
							this.pushTopLayer(popup);
							break;
						}
						GameText.log("initActionMenu, menu is null");
					}
				} else
				{
					this.popLayer();
					this.doPlayerAction(pendingAction, targetPlayer);
					pendingAction = 0;
					targetPlayer = 0;
				}
				return;
			}
			GameText.log("process win_player, index out of bound");
			this.popLayer();
			break;
		}
		case 51:
		{
			ListWindow list = (ListWindow) widget;
			PlayerInfo target = GameContext.findPlayer(targetPlayer);
			String command = list.getSelectedText();
			int playerAction = 0;
			if (GameText.text(41).equals(command))
			{
				// Team options become action codes (41→33, 42→34, 43→36, 44→35, 53→50) that are
				// handled after the if-chain. The other options act directly and break.
				playerAction = 33;
			} else
			{
				if (GameText.text(75).equals(command))
				{
					if (target == null || !target.isOnline())
					{
						this.showMessage(null, GameText.text(434), true);
						break;
					}
					this.requestPlayerView(target.name);
					break;
				}
				if (GameText.text(134).equals(command))
				{
					this.removeLayer(list);
					PlayerInfo other;
					// Option 134 needs a positive target that still has status 3. It records the
					// target in GameContext.targetId, sends the target request and waits in state
					// 80.
					if (targetPlayer > 0 && (other = GameContext.findPlayer(targetPlayer)) != null)
					{
						if (other.status != 3)
						{
							this.showMessage(GameText.text(386), GameText.text(449), true);
							break;
						}
						String request = GameContext.buildTargetRequest(targetPlayer);
						GameContext.targetId = targetPlayer;
						GameContext.sendRequest(request);
						this.setWaitState(80);
						break;
					}
					return;
				}
				if (GameText.text(42).equals(command))
				{
					playerAction = 34;
				} else if (GameText.text(43).equals(command))
				{
					playerAction = 36;
				} else if (GameText.text(44).equals(command))
				{
					playerAction = 35;
				} else if (GameText.text(53).equals(command))
				{
					playerAction = 50;
				} else
				{
					if (GameText.text(118).equals(command))
					{
						this.popLayer();
						if (target == null)
						{
							this.showMessage(null, GameText.text(434), true);
							break;
						}
						this.startPrivateChat(target.name);
						break;
					}
					if (GameText.text(119).equals(command))
					{
						this.popLayer();
						if (target == null)
						{
							this.showMessage(null, GameText.text(434), true);
							break;
						}
						this.composeMailTo(target.name);
						break;
					}
					if (GameText.text(177).equals(command))
					{
						if (target == null)
						{
							this.showMessage(null, GameText.text(434), true);
							break;
						}
						// When the cached viewed player is the same person, the info is shown
						// without a new request. Otherwise playerInfoAction records the wanted
						// view and state 41 waits for the reply.
						if (GameContext.viewedPlayer != null && GameContext.viewedPlayer.id == target.id)
						{
							this.showPlayerInfo(GameContext.viewedPlayer);
							break;
						}
						playerInfoAction = 0;
						GameContext.sendRequest(GameContext.buildPlayerInfoRequest(target.id));
						this.setWaitState(41);
						break;
					}
					if (GameText.text(178).equals(command))
					{
						if (target == null)
						{
							this.showMessage(null, GameText.text(434), true);
							break;
						}
						if (GameContext.viewedPlayer != null && GameContext.viewedPlayer.id == target.id)
						{
							this.showPlayerEquip(GameContext.viewedPlayer);
							break;
						}
						playerInfoAction = 1;
						GameContext.sendRequest(GameContext.buildPlayerInfoRequest(target.id));
						this.setWaitState(41);
						break;
					}
				}
			}
			// A label that maps to no action code is logged and closes the menu.
			if (playerAction == 0)
			{
				GameText.log(new StringBuffer().append("processWinAction, unknown action:").append(command).toString());
				GameContext.viewedPlayer = null;
				this.popLayer();
				break;
			}
			// With no target known yet, the action is parked in pendingAction and a player picker
			// opens. Case 50 then completes it once a row is chosen.
			if (targetPlayer == 0)
			{
				pendingAction = playerAction;
				this.openPlayerPicker(GameContext.player, 5);
				GameContext.viewedPlayer = null;
				this.popLayer();
				break;
			}
			GameContext.viewedPlayer = null;
			this.popLayer();
			this.doPlayerAction(playerAction, targetPlayer);
			targetPlayer = 0;
			return;
		}
		case 52:
		{
			ListWindow list = (ListWindow) widget;
			String command;
			if (action == 0 && (command = widget.getSelectedText()) != null)
			{
				if (command.equals(GameText.text(65)))
				{
					// Option 65 replaces this popup with a type 90 menu of building types.
					String[] options =
					{ GameText.text(631) };
					ListMenu typeMenu = (ListMenu) ListMenu.create(ScreenSize.width, ScreenSize.height, options,
							Buildings.buildingTypes);
					typeMenu.type = (byte) 90;
					typeMenu.setNavigation((byte) 0, (byte) 1);
					typeMenu.setListener(this);
					this.removeLayer(list);
					this.pushLayer(typeMenu);
					break;
				}
				if (command.equals(GameText.text(66)))
				{
					// An upgrade pops the popup, sends text 476 followed by the slot key, applies
					// the upgrade locally and pops one more layer.
					this.popLayer();
					Buildings current = Buildings.current;
					if (current != null)
					{
						int key = ((ListMenu) current.getActiveMenu()).getSelectedKey();
						sendCommand(new StringBuffer().append(GameText.text(476)).append(key).toString());
						current.applyUpgrade(key);
						this.popLayer();
					}
					break;
				}
				if (command.equals(GameText.text(991)))
				{
					this.popLayer();
					Buildings current = Buildings.current;
					if (current != null)
					{
						int key = ((ListMenu) current.getActiveMenu()).getSelectedKey();
						this.popLayer();
						// Option 991 leads to a type 104 confirmation that carries the slot key.
						// Its text is text 993 formatted with "120", and case 104 completes the
						// paid upgrade.
						this.showConfirm((byte) 104, TextUtil.format(GameText.text(993), "120"), new String[]
						{ GameText.text(884), GameText.text(886) }, true, new int[]
						{ key });
					}
					break;
				}
				if (command.equals(GameText.text(67)))
				{
					this.popLayer();
					Buildings current = Buildings.current;
					if (current == null)
					{
						GameText.log("view building: panelLayer == null");
						break;
					}
					int key = ((ListMenu) current.getActiveMenu()).getSelectedKey();
					// The slot key is split into a column and a row, and those are used to
					// describe the slot.
					byte column = Buildings.getSlotColumn(key);
					byte row = Buildings.getSlotRow(key);
					this.showMessage(GameText.text(632), Buildings.describeSlot(column, row), true);
					break;
				}
				if (command.equals(GameText.text(68)))
				{
					this.popLayer();
					// Demolishing is refused unless the player's rank is 3 or 4. The local panel
					// is updated before text 477 and the key are sent.
					if (GameContext.player.rank != 4 && GameContext.player.rank != 3)
					{
						this.showMessage(GameText.text(386), GameText.text(415), true);
						break;
					}
					Buildings current = Buildings.current;
					if (current != null)
					{
						int key = ((ListMenu) current.getActiveMenu()).getSelectedKey();
						current.applyDemolish(key);
						sendCommand(new StringBuffer().append(GameText.text(477)).append(key).toString());
					}
					break;
				}
				if (command.equals(GameText.text(47)))
				{
					this.popLayer();
				}
			}
			return;
		}
		case 53:
		{
			String command;
			if (action == 0 && (command = widget.getSelectedText()) != null)
			{
				if (command.equals(GameText.text(65)))
				{
					this.popLayer();
					Buildings current = Buildings.current;
					if (current != null)
					{
						// After this popup is popped, the type menu is on top; its selected key is
						// converted to a building type for the active slot.
						ListMenu typeMenu = (ListMenu) this.peekLayer();
						int key = ((ListMenu) current.getActiveMenu()).getSelectedKey();
						byte buildingType = Buildings.toBuildingType(typeMenu.getSelectedKey());
						current.applyBuild(key, buildingType);
						// The build command is text 475, the key, a space and the type. Two more
						// pops follow once the state is applied.
						sendCommand(new StringBuffer().append(GameText.text(475)).append(key).append(" ").append(buildingType)
								.toString());
						this.popLayer();
						this.popLayer();
					}
				}
				if (command.equals(GameText.text(990)))
				{
					this.popLayer();
					Buildings current = Buildings.current;
					if (current != null)
					{
						ListMenu typeMenu = (ListMenu) this.peekLayer();
						int key = ((ListMenu) current.getActiveMenu()).getSelectedKey();
						byte buildingType = Buildings.toBuildingType(typeMenu.getSelectedKey());
						this.popLayer();
						this.popLayer();
						// Option 990 closes the menus and opens a type 103 confirmation with {key,
						// type}, where case 103 completes a paid build.
						this.showConfirm((byte) 103, TextUtil.format(GameText.text(992), "120"), new String[]
						{ GameText.text(884), GameText.text(886) }, true, new int[]
						{ key, buildingType });
					}
					break;
				}
				if (command.equals(GameText.text(67)))
				{
					this.popLayer();
					ListMenu typeMenu = (ListMenu) this.peekLayer();
					this.showMessage(GameText.text(632), Buildings.describeBuilding(typeMenu.getSelectedKey()), true);
					break;
				}
				if (command.equals(GameText.text(47)))
				{
					this.popLayer();
				}
			}
			return;
		}
		case 54:
		{
			String command;
			// Option 71 is ignored. Option 72 pops the popup and titles text 905 with the
			// selection of the layer now on top.
			if (action == 0 && (command = widget.getSelectedText()) != null && !command.equals(GameText.text(71)))
			{
				if (command.equals(GameText.text(72)))
				{
					String title = null;
					this.popLayer();
					Widget top = this.peekLayer();
					if (top != null)
					{
						title = top.getSelectedText();
					}
					this.showMessage(title, GameText.text(905), true);
					break;
				}
				if (command.equals(GameText.text(47)))
				{
					this.popLayer();
				}
			}
			return;
		}
		case 55:
			this.processTextCommand(widget.getSelectedText(), action);
			return;
		case 56:
		{
			if (action == 0)
			{
				// The chosen list id becomes the game mode. A non-zero error from selectMode is
				// shown and leaves the layers open; otherwise every layer closes and scene 2
				// starts.
				this.selectedGameMode = (byte) ((ListWindow) widget).getSelectedId();
				byte error = GameContext.selectMode(this.selectedGameMode);
				if (error != 0)
				{
					this.showMessage(GameText.text(386), GameText.errorText(error), false);
					break;
				}
				this.clearLayers();
				this.subPanelMode = startScene(2);
				if (battlePanel != null)
				{
					battlePanel.setActive(true);
				}
				pageTitle = GameText.text(14);
				this.setCommands(cmdOk, cmdBack, true);
			}
			return;
		}
		case 57:
		{
			if (action == 0)
			{
				// The sub-mode is stored without any check, and scene 1 starts.
				this.selectedSubMode = (byte) ((ListWindow) widget).getSelectedId();
				this.clearLayers();
				this.subPanelMode = startScene(1);
				if (battlePanel != null)
				{
					battlePanel.setActive(true);
				}
				pageTitle = GameText.text(13);
				this.setCommands(cmdOk, cmdBack, true);
			}
			return;
		}
		case 58:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 0)
			{
				// Rows count from 1 here, and a choice equal to itemCount means the last row,
				// which only closes the list. For example, with 5 items, index 4 gives choice 5
				// and closes.
				byte choice = (byte) (list.getSelectedIndex() + 1);
				if (choice == list.itemCount)
				{
					this.popLayer();
					break;
				}
				int catalogId = CatalogIndex.toCatalogId(catalogCategory, choice);
				this.popLayer();
				CatalogEntry entry = GameContext.catalog.find(catalogId, false);
				if (entry != null)
				{
					// An entry that still needs downloading requests just its own id with the
					// value 16384 and waits in state 129; a loaded entry becomes the current
					// preview at once.
					if (entry.needsDownload())
					{
						GameContext.sendRequest(GameContext.buildItemRequest(new short[]
						{ (short) catalogId }, 16384));
						this.setWaitState(129);
						break;
					}
					ItemPreview.current = ItemPreview.create(entry);
				}
			}
			return;
		}
		case 59:
		case 60:
		case 61:
			this.processShopWindow((ListWindow) widget, widget.getSelectedText(), action);
			return;
		case 62:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				// The weapon comes from the window's data and the gem from its selected row; both
				// must be Items. Ids are cast to bytes for Control kind 0, which also carries the
				// gem's grade and requiredSlots.
				Object weaponData = list.getData();
				if (weaponData != null && !(weaponData instanceof Item))
				{
					GameText.log("processGenWin, null weapon item");
					break;
				}
				Item weapon = (Item) weaponData;
				Object gemData = list.getSelectedObject();
				if (gemData != null && !(gemData instanceof Item))
				{
					GameText.log("processGenWin, null gemItem");
					break;
				}
				Item gem = (Item) gemData;
				Control control = Control.create((byte) 0, (byte) weapon.id, (byte) gem.id, gem.grade, gem.requiredSlots,
						GameContext.player.id);
				this.removeLayer(list);
				Control.queue.addElement(control);
				GameContext.setWaiting(false, (byte) 4);
				this.setWaitState(15);
			}
			return;
		}
		case 63:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				this.removeLayer(list);
				if (GameText.text(61).equals(command))
				{
					// The item attached as data by the type 63 confirmation is bound through
					// Control kind 8 with its id.
					Object data = list.getData();
					if (data != null && !(data instanceof Item))
					{
						GameText.log("processBindItemWin, null item");
						break;
					}
					Item item = (Item) data;
					Control control = Control.create((byte) 8, (short) 0, GameContext.player.id, item.id);
					control.prepare();
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 4);
				}
			}
			return;
		}
		case 64:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 0)
			{
				String command;
				HistoryScreen history;
				PlayerInfo me;
				if ((command = list.getSelectedText()) != null && (history = HistoryScreen.current) != null
						&& (me = GameContext.player) != null)
				{
					String sender = history.getSenderName();
					boolean isSelf = false;
					// When the message's sender is the local player, chatting or replying is
					// refused.
					if (me.name.equals(sender))
					{
						isSelf = true;
					}
					this.popLayer();
					// Options 120 and 75 both open private chat screen 109, after the sender is
					// saved in chatToPlayer.
					if (!command.equals(GameText.text(120)) && !command.equals(GameText.text(75)))
					{
						if (command.equals(GameText.text(155)))
						{
							String message = history.getSelectedMessage();
							String title = command;
							if (message != null)
							{
								// A message is split at its first ": " into a title and a body.
								// The body starts at index + 1 and so keeps the space: "ab: hi"
								// gives title "ab" and body " hi". Without the separator, the
								// option label is used as the title.
								int index = message.indexOf(": ");
								if (index >= 0)
								{
									title = message.substring(0, index);
									message = message.substring(index + 1);
								}
								this.showMessage(title, message, true);
							}
						} else
						{
							if (!command.equals(GameText.text(118)))
							{
								if (command.equals(GameText.text(166)))
								{
									// Option 166 opens the screen whose id is the history's
									// channel character.
									this.openScreen((short) history.getChannel(), false);
								}
								break;
							}
							if (isSelf)
							{
								this.showMessage(GameText.text(386), GameText.text(405), true);
								break;
							}
							// Option 118 sends text 461, a space and the sender's name.
							sendCommand(new StringBuffer().append(GameText.text(461)).append(" ").append(sender).toString());
						}
					} else
					{
						if (isSelf)
						{
							this.showMessage(GameText.text(386), GameText.text(411), true);
							break;
						}
						chatToPlayer = sender;
						this.openScreen((short) 109, false);
					}
				}
			} else if (action == 1)
			{
				this.popLayer();
			}
			return;
		}
		case 65:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				this.removeLayer(list);
				if (GameText.text(61).equals(command))
				{
					// Accepting the repair confirmation queues Control kind 7 with -1 in place of
					// an item id.
					Control control = Control.create((byte) 7, (short) 0, GameContext.player.id, -1);
					control.prepare();
					Control.queue.addElement(control);
					GameContext.setWaiting(true, (byte) 4);
				}
			}
			return;
		}
		case 66:
		case 67:
		case 68:
		{
			ListWindow list = (ListWindow) widget;
			// Types 66, 67 and 68 pop first. Only the accepting text 61 sends the matching command
			// text (464, 465 or 466) followed by actionValue.
			this.popLayer();
			if (action != 1)
			{
				String command = list.getSelectedText();
				if (!GameText.text(62).equals(command) && GameText.text(61).equals(command))
				{
					if (list.type == 66)
					{
						sendCommand(new StringBuffer().append(GameText.text(464)).append(" ").append(actionValue).toString());
					} else if (list.type == 67)
					{
						sendCommand(new StringBuffer().append(GameText.text(465)).append(" ").append(actionValue).toString());
					} else if (list.type == 68)
					{
						sendCommand(new StringBuffer().append(GameText.text(466)).append(" ").append(actionValue).toString());
					}
					actionValue = 0;
				}
			}
			return;
		}
		case 69:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				if (GameText.text(203).equals(command))
				{
					this.removeLayer(list);
					break;
				}
				// Each row of a type 69 list carries a ready Control. It is submitted, and the
				// pending requests are then flushed.
				Object data = list.getSelectedObject();
				if (data == null || !(data instanceof Control))
				{
					GameText.log("processWinReqList, null obj or not a control");
					break;
				}
				submitControl((Control) data);
				this.removeLayer(list);
				this.flushRequests();
			}
			return;
		}
		case 70:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				if (GameText.text(62).equals(command))
				{
					this.removeLayer(list);
					break;
				}
				// Accepting a type 70 list only flushes the requests already pending.
				if (GameText.text(61).equals(command))
				{
					this.removeLayer(list);
					this.flushRequests();
				}
			}
			return;
		}
		case 71:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.popLayer();
				break;
			}
			if (action == 0)
			{
				Object data = list.getSelectedObject();
				if (data == null || !(data instanceof Item))
				{
					break;
				}
				Item item = (Item) data;
				// The item picked from a type 71 list goes through the same checks as using an
				// item from the bag, but the layers are closed first and the control carries the
				// item id instead of a slot.
				this.clearLayers();
				StringBuffer buffer = new StringBuffer();
				if (GameText.isPackageItem(item.kind, item.grade) && GameContext.getBag().getFreeSlots() < item.requiredSlots)
				{
					this.showMessage(GameText.text(386), new StringBuffer().append(GameText.text(717)).append(item.requiredSlots)
							.append(GameText.text(718)).toString(), true);
					break;
				}
				if (item.checkUse(GameContext.player, buffer) < 0)
				{
					this.showMessage(GameText.text(386), buffer.toString(), true);
					break;
				}
				String notice = item.getUseNotice();
				if (notice.length() > 0)
				{
					this.showMessage(GameText.text(386), notice, true);
				}
				Control control = Control.create((byte) 5, (short) 0, GameContext.player.id, item.id);
				Control.queue.addElement(control);
				GameContext.setWaiting(item.kind == 83, (byte) 4);
				if (item.kind != 83)
				{
					this.setWaitState(15);
				}
				if (item.kind == 83)
				{
					this.clearLayers();
				}
			}
			return;
		}
		case 80:
		case 82:
		case 83:
		case 84:
		{
			ListMenu list = (ListMenu) widget;
			if (action == 1)
			{
				list.release();
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				Object data = list.getData();
				if (data == null || !(data instanceof PlayerInfo))
				{
					GameText.log("processFriendList, obj is null or not model");
				}
				// The options depend on the list type: 80 gives 75 and 141, 82 gives 142, 84 gives
				// 143, and 83 gives 177, 178, 75, 81 and 119.
				Vector vector = new Vector();
				if (list.type == 80)
				{
					vector.addElement(GameText.text(75));
					vector.addElement(GameText.text(141));
				} else if (list.type == 82)
				{
					vector.addElement(GameText.text(142));
				} else if (list.type == 84)
				{
					vector.addElement(GameText.text(143));
				} else if (list.type == 83)
				{
					vector.addElement(GameText.text(177));
					vector.addElement(GameText.text(178));
					vector.addElement(GameText.text(75));
					vector.addElement(GameText.text(81));
					vector.addElement(GameText.text(119));
				}
				// Previous is offered once past page 0. Next is offered when the list holds 20 or
				// more rows, the page size used by every friend list request.
				if (friendListPage > 0)
				{
					vector.addElement(GameText.text(117));
				}
				int count = 0;
				Object[] items = list.items;
				if (items != null)
				{
					count = items.length;
				}
				if (count >= 20)
				{
					vector.addElement(GameText.text(116));
				}
				String[] options = new String[vector.size()];
				vector.copyInto(options);
				ListWindow menu = new ListWindow(options);
				menu.type = 81;
				// The selected friend travels as the data of the type 81 menu.
				menu.setData(data);
				menu.setNavigation((byte) 0, (byte) 1);
				menu.setListener(this);
				this.pushLayer(menu);
			}
			return;
		}
		case 81:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				GameContext.viewedPlayer = null;
				break;
			}
			if (action == 0)
			{
				PlayerInfo friend = (PlayerInfo) list.getData();
				if (friend == null)
				{
					this.removeLayer(list);
					break;
				}
				this.removeLayer(list);
				String command = list.getSelectedText();
				// Viewing a friend also pops the list beneath the menu and needs the friend to be
				// online.
				if (command.equals(GameText.text(75)))
				{
					this.popLayer();
					if (!friend.isOnline())
					{
						this.showMessage(GameText.text(386), GameText.text(433), true);
						break;
					}
					this.requestPlayerView(friend.name);
					break;
				}
				if (command.equals(GameText.text(116)))
				{
					this.removeLayer(list);
					Widget top = this.peekLayer();
					// When the layer beneath is a type 84 list, isConfrim is raised before the
					// page request. In the search list, type 7, the same encoded filter is reused.
					if (top != null && top.type == 84)
					{
						GameCanvas.isConfrim = true;
					}
					int filter = 0;
					if (friendListType == 7)
					{
						filter = GameText.encodeSearch(GameText.searchSelection);
					}
					friendListPage++;
					String request = GameContext.buildFriendListRequest(friendListType, (byte) 0, (byte) friendListPage,
							(byte) 20, filter);
					this.setWaitState(40);
					GameContext.sendRequest(request);
					break;
				}
				if (command.equals(GameText.text(117)))
				{
					this.removeLayer(list);
					Widget top = this.peekLayer();
					if (top != null && top.type == 84)
					{
						GameCanvas.isConfrim = true;
					}
					int filter = 0;
					if (friendListType == 7)
					{
						filter = GameText.encodeSearch(GameText.searchSelection);
					}
					// Previous is refused at page 0, so the zero-based page never goes negative.
					if (friendListPage <= 0)
					{
						GameText.log(new StringBuffer().append("friend lastPage error, friendListPage:").append(friendListPage)
								.toString());
						break;
					}
					friendListPage--;
					String request = GameContext.buildFriendListRequest(friendListType, (byte) 0, (byte) friendListPage,
							(byte) 20, filter);
					this.setWaitState(40);
					GameContext.sendRequest(request);
					break;
				}
				if (command.equals(GameText.text(177)))
				{
					if (GameContext.viewedPlayer != null && GameContext.viewedPlayer.id == friend.id)
					{
						this.showPlayerInfo(GameContext.viewedPlayer);
						break;
					}
					playerInfoAction = 0;
					GameContext.sendRequest(GameContext.buildPlayerInfoRequest(friend.id));
					this.setWaitState(41);
					break;
				}
				if (command.equals(GameText.text(178)))
				{
					if (GameContext.viewedPlayer != null && GameContext.viewedPlayer.id == friend.id)
					{
						this.showPlayerEquip(GameContext.viewedPlayer);
						break;
					}
					playerInfoAction = 1;
					GameContext.sendRequest(GameContext.buildPlayerInfoRequest(friend.id));
					this.setWaitState(41);
					break;
				}
				if (command.equals(GameText.text(81)))
				{
					this.startPrivateChat(friend.name);
					break;
				}
				if (command.equals(GameText.text(119)))
				{
					this.composeMailTo(friend.name);
					break;
				}
				// Options 141 and 142 send the same command, text 463 and the friend id. They
				// differ only in the confirmation text appended after the friend's name.
				if (command.equals(GameText.text(141)))
				{
					this.clearLayers();
					sendCommand(new StringBuffer().append(GameText.text(463)).append(" ").append(friend.id).toString());
					this.showMessage(GameText.text(386), new StringBuffer().append(GameText.text(641)).append(friend.name)
							.append(GameText.text(431)).toString(), true);
					break;
				}
				if (command.equals(GameText.text(142)))
				{
					this.clearLayers();
					sendCommand(new StringBuffer().append(GameText.text(463)).append(" ").append(friend.id).toString());
					this.showMessage(GameText.text(386), new StringBuffer().append(GameText.text(641)).append(friend.name)
							.append(GameText.text(432)).toString(), true);
					break;
				}
				if (command.equals(GameText.text(143)))
				{
					// Option 143 comes from the receiver picker of a mail editor: it pops the list
					// and writes the friend's name into the mail on the editor beneath.
					this.popLayer();
					Widget top = this.peekLayer();
					if (top == null)
					{
						GameText.log("Set sender from friend, layer is null");
						break;
					}
					Mail mail = ((MailEditLayer) top).getMail();
					if (mail == null)
					{
						GameText.log("Set sender from friend, mail is null");
						break;
					}
					mail.receiverName = friend.name;
				}
			}
			return;
		}
		case 90:
		{
			if (action == 0)
			{
				// Confirming a building type opens the type 53 option popup above the type menu.
				Widget popup = new ListWindow((byte) 53, GameText.buildOptionMenu);
				popup.setNavigation((byte) -1, (byte) 1);
				popup.setListener(this);
				this.pushLayer(popup);
				break;
			}
			if (action == 1)
			{
				this.popLayer();
			}
			return;
		}
		case 91:
		{
			if (action == 0)
			{
				this.showMessage(GameText.text(386), "\u672a\u5f00\u653e\u6b64\u529f\u80fd", false);
				break;
			}
			if (action == 1)
			{
				this.popLayer();
			}
			return;
		}
		case 92:
		{
			if (action == 0)
			{
				// The info menu opens as a type 54 popup.
				Widget popup = new ListWindow((byte) 54, GameText.infoMenu);
				popup.setNavigation((byte) -1, (byte) 1);
				popup.setListener(this);
				this.pushLayer(popup);
				break;
			}
			if (action == 1)
			{
				this.popLayer();
			}
			return;
		}
		case 93:
		{
			ListMenu list = (ListMenu) widget;
			if (action == 0)
			{
				Vector vector = new Vector();
				// The group popup offers previous above page 1, then the fixed group menu, then
				// next when 20 or more groups are listed.
				if (groupListPage > 1)
				{
					vector.addElement(GameText.text(117));
				}
				int length = GameText.groupMenu.length;
				for (int i = 0; i < length; i++)
				{
					vector.addElement(GameText.groupMenu[i]);
				}
				if (list.getItemCount() >= 20)
				{
					vector.addElement(GameText.text(116));
				}
				String[] options = new String[vector.size()];
				vector.copyInto(options);
				Widget popup = new ListWindow((byte) 95, options);
				popup.setNavigation((byte) 0, (byte) 1);
				popup.setListener(this);
				this.pushLayer(popup);
				break;
			}
			if (action == 1)
			{
				this.popLayer();
			}
			return;
		}
		case 94:
		case 97:
			this.processGroupLayer(widget, action);
			return;
		case 95:
		{
			String command;
			if (action == 0 && (command = widget.getSelectedText()) != null)
			{
				// The popup is popped first so that the group list beneath becomes the top layer
				// and supplies the selected group id.
				this.popLayer();
				int groupId = -1;
				ListMenu list = (ListMenu) this.peekLayer();
				if (list != null)
				{
					groupId = list.getSelectedId();
				}
				if (command.equals(GameText.text(47)))
				{
					this.popLayer();
					break;
				}
				if (command.equals(GameText.text(70)))
				{
					// Option 70 requests information on the group and waits in state 83.
					GameContext.sendRequest(GameContext.buildGroupInfoRequest(1, groupId));
					this.setWaitState(83);
					break;
				}
				if (command.equals(GameText.text(98)))
				{
					// A player entering their own guild goes in directly. Any other group first
					// shows a type 96 confirmation with the entry cost, stored as an Integer, and
					// a prompt of the group name, text 700 and the cost.
					if (GameContext.player.hasGuild() && groupId == GameContext.player.guildId)
					{
						this.clearLayers();
						this.enterGroup(groupId);
						break;
					}
					String groupName = "";
					int cost = -1;
					if (list != null)
					{
						cost = list.getSelectedCost();
						groupName = list.getSelectedText();
					}
					String prompt = new StringBuffer().append(groupName).append(GameText.text(700)).append(cost).toString();
					String[] buttons =
					{ GameText.text(103), GameText.text(104) };
					ListWindow confirm = new ListWindow(-1, -1, -1, -1, buttons, null, -1, -1, -1, -1, new String[]
					{ prompt }, null);
					confirm.type = 96;
					confirm.setData(new Integer(cost));
					confirm.setNavigation((byte) 0, (byte) 1);
					confirm.setListener(this);
					this.pushLayer(confirm);
					break;
				}
				if (command.equals(GameText.text(100)))
				{
					sendCommand(new StringBuffer().append(GameText.text(474)).append(groupId).toString());
					this.popLayer();
					break;
				}
				if (command.equals(GameText.text(101)))
				{
					// Option 101 opens the member list at page 1, and only for a positive group
					// id.
					if (groupId > 0)
					{
						groupMemberPage = 1;
						GameContext.sendRequest(GameContext.buildMemberListRequest(groupId, groupMemberPage));
						this.setWaitState(85);
						break;
					}
				} else if (!command.equals(GameText.text(102)))
				{
					if (command.equals(GameText.text(117)))
					{
						this.clearLayers();
						// The page is decremented and clamped to 1, so previous on page 1 requests
						// page 1 again.
						if (--groupListPage < 1)
						{
							groupListPage = 1;
						}
						String request = GameContext.buildGroupListRequest(groupListPage);
						this.setWaitState(84);
						GameContext.sendRequest(request);
						break;
					}
					if (command.equals(GameText.text(116)))
					{
						this.clearLayers();
						String request = GameContext.buildGroupListRequest(++groupListPage);
						this.setWaitState(84);
						GameContext.sendRequest(request);
					}
				}
			}
			return;
		}
		case 96:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 0)
			{
				String command = list.getSelectedText();
				if (command != null)
				{
					if (!command.equals(GameText.text(103)))
					{
						if (command.equals(GameText.text(104)))
						{
							this.popLayer();
							// The cost comes from the confirmation's data. For example, a cost of
							// 500 with 300 gold gives text 977, 500, text 978, 300 and text 516.
							int cost = ((Integer) list.getData()).intValue();
							int gold = GameContext.player.gold;
							if (cost > gold)
							{
								this.showMessage(GameText.text(30), new StringBuffer().append(GameText.text(977)).append(cost)
										.append(GameText.text(978)).append(gold).append(GameText.text(516)).toString(), true);
								break;
							}
							// The group id is read from the list beneath this confirmation before
							// all layers close for entry.
							int groupId = -1;
							ListMenu groupList = (ListMenu) this.peekLayer();
							if (groupList != null)
							{
								groupId = groupList.getSelectedId();
							}
							this.clearLayers();
							this.enterGroup(groupId);
						}
						break;
					}
					this.popLayer();
				}
			} else if (action == 1)
			{
				this.popLayer();
			}
			return;
		}
		case 99:
		{
			HistoryScreen history = (HistoryScreen) widget;
			if (history != null)
			{
				if (action == 0)
				{
					// The options depend on the channel character. Channels a, d, g, q and t offer
					// 75 and 118 when there are messages and a sender, and all of them except a
					// also offer 166. Channel m offers 120 and 118. No popup opens when the list
					// ends up empty.
					boolean hasMessages = true;
					if (history.getMessageCount() <= 0)
					{
						hasMessages = false;
					}
					boolean hasSender = false;
					String sender = history.getSenderName();
					if (sender != null && !sender.equals(""))
					{
						hasSender = true;
					}
					char channel = history.getChannel();
					Vector vector = new Vector();
					if (hasMessages)
					{
						vector.addElement(GameText.text(155));
					}
					switch (channel)
					{
					case 'a':
					case 'd':
					case 'g':
					case 'q':
					case 't':
						if (hasMessages && hasSender)
						{
							vector.addElement(GameText.text(75));
						}
						if (channel != 'a')
						{
							vector.addElement(GameText.text(166));
						}
						if (hasMessages && hasSender)
						{
							vector.addElement(GameText.text(118));
						}
						break;
					case 'm':
						if (hasMessages && hasSender)
						{
							vector.addElement(GameText.text(120));
							vector.addElement(GameText.text(118));
						}
						break;
					default:
						break;
					}
					if (vector.size() > 0)
					{
						String[] options = new String[vector.size()];
						vector.copyInto(options);
						Widget popup = new ListWindow((byte) 64, options);
						popup.setNavigation((byte) 0, (byte) 1);
						popup.setListener(this);
						this.pushLayer(popup);
					}
					break;
				}
				if (action == 1)
				{
					history.release();
					this.popLayer();
				}
			}
			return;
		}
		case 100:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				if (GameText.text(886).equals(command))
				{
					this.removeLayer(list);
				} else if (GameText.text(884).equals(command))
				{
					this.removeLayer(list);
					// This paid option needs at least 200 cash; otherwise a recharge prompt opens
					// with {0, 0}.
					if (GameContext.player.cash < 200)
					{
						this.showConfirm((byte) 102, new StringBuffer().append(GameText.text(420)).append(GameText.text(989)).toString(),
								GameText.rechargeOptions, false, new int[]
								{ 0, 0 });
						break;
					}
					sendCommand(GameText.text(981));
				}
			}
			return;
		}
		case 101:
		{
			String command;
			if (action == 0 && (command = widget.getSelectedText()) != null)
			{
				this.popLayer();
				int memberId = -1;
				String memberName = null;
				int groupId = -1;
				// After the popup is popped, the member list gives the member id from its selected
				// id, the name from its data and the group id from its extra Integer.
				ListMenu list = (ListMenu) this.peekLayer();
				if (list != null)
				{
					memberId = list.getSelectedId();
					memberName = (String) list.getData();
					if (list.extra != null)
					{
						groupId = ((Integer) list.extra).intValue();
					}
				}
				if (command.equals(GameText.text(47)))
				{
					this.popLayer();
					break;
				}
				// Options 109 to 112 send texts 457 to 460, each followed by a space and the
				// member id, and then pop the member list.
				if (command.equals(GameText.text(109)))
				{
					sendCommand(new StringBuffer().append(GameText.text(457)).append(" ").append(memberId).toString());
					this.popLayer();
					break;
				}
				if (command.equals(GameText.text(110)))
				{
					sendCommand(new StringBuffer().append(GameText.text(458)).append(" ").append(memberId).toString());
					this.popLayer();
					break;
				}
				if (command.equals(GameText.text(111)))
				{
					sendCommand(new StringBuffer().append(GameText.text(459)).append(" ").append(memberId).toString());
					this.popLayer();
					break;
				}
				if (command.equals(GameText.text(112)))
				{
					sendCommand(new StringBuffer().append(GameText.text(460)).append(" ").append(memberId).toString());
					this.popLayer();
					break;
				}
				if (command.equals(GameText.text(118)))
				{
					this.startPrivateChat(memberName);
					break;
				}
				if (command.equals(GameText.text(75)))
				{
					this.requestPlayerView(memberName);
					break;
				}
				if (command.equals(GameText.text(117)))
				{
					// Member paging changes the one-based page and requests it again for the same
					// group.
					groupMemberPage--;
					GameContext.sendRequest(GameContext.buildMemberListRequest(groupId, groupMemberPage));
					this.setWaitState(85);
					break;
				}
				if (command.equals(GameText.text(116)))
				{
					groupMemberPage++;
					GameContext.sendRequest(GameContext.buildMemberListRequest(groupId, groupMemberPage));
					this.setWaitState(85);
				}
			}
			return;
		}
		case 102:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				this.removeLayer(list);
				if (GameText.text(0).equals(command))
				{
					// The recharge arguments come from the data of the confirmation; missing or
					// short data falls back to {-1, 0}.
					int[] args = (int[]) list.getData();
					if (args == null || args.length < 2)
					{
						args = new int[]
						{ -1, 0 };
					}
					this.openRecharge(args[0], args[1]);
				}
			}
			return;
		}
		case 103:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				this.removeLayer(list);
				if (GameText.text(884).equals(command))
				{
					// A paid build needs both the key and the type, and at least 200 cash. The
					// local panel is updated before the command, which ends in " true".
					int[] args = (int[]) list.getData();
					if (args == null || args.length < 2)
					{
						this.showMessage(GameText.text(387), GameText.errorText(-3), true);
						break;
					}
					if (GameContext.player.cash < 200)
					{
						this.showConfirm((byte) 102, new StringBuffer().append(GameText.text(420)).append(GameText.text(989)).toString(),
								GameText.rechargeOptions, false, new int[]
								{ 0, 0 });
						break;
					}
					int key = args[0];
					byte buildingType = (byte) args[1];
					Buildings current = Buildings.current;
					if (current != null)
					{
						current.applyBuild(key, buildingType);
						sendCommand(new StringBuffer().append(GameText.text(475)).append(key).append(" ").append(buildingType)
								.append(" true").toString());
					}
				}
			}
			return;
		}
		case 104:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				this.removeLayer(list);
				if (GameText.text(884).equals(command))
				{
					// A paid upgrade needs the key and at least 200 cash. Text 476, the key and "
					// true" are sent before the local upgrade is applied.
					int[] args = (int[]) list.getData();
					if (args == null || args.length < 1)
					{
						this.showMessage(GameText.text(387), GameText.errorText(-3), true);
						break;
					}
					if (GameContext.player.cash < 200)
					{
						this.showConfirm((byte) 102, new StringBuffer().append(GameText.text(420)).append(GameText.text(989)).toString(),
								GameText.rechargeOptions, false, new int[]
								{ 0, 0 });
						break;
					}
					int key = args[0];
					Buildings current = Buildings.current;
					if (current != null)
					{
						sendCommand(new StringBuffer().append(GameText.text(476)).append(key).append(" true").toString());
						current.applyUpgrade(key);
					}
				}
			}
			return;
		}
		case 105:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				this.removeLayer(list);
				if (GameText.text(1010).equals(command))
				{
					// The data holds two strings: the first is the destination and the second,
					// followed by a comma and the channel id, is the body. A false result from
					// sendTextMessage shows text 1015.
					String[] parts = (String[]) list.getData();
					if (parts == null || parts.length < 2)
					{
						this.showMessage(GameText.text(387), GameText.errorText(-3), true);
						break;
					}
					if (!sendTextMessage(parts[0], new StringBuffer().append(parts[1]).append(",").append(GameText.channelId)
							.toString()))
					{
						this.showMessage(GameText.text(387), GameText.text(1015), true);
						break;
					}
				}
				// Option 1011 opens editor 9 empty.
				if (GameText.text(1011).equals(command))
				{
					this.openEditor((byte) 9, GameText.text(1011), null);
				}
			}
			return;
		}
		case 106:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				this.removeLayer(list);
				if (GameText.text(884).equals(command))
				{
					// Accepting runs the task that GameContext holds as pending.
					this.startTask(GameContext.pendingTask);
				}
			}
			return;
		}
		case 107:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				this.removeLayer(list);
				if (GameText.text(61).equals(command))
				{
					szt = 2;
					this.quitStep = 99;
				}
			}
			return;
		}
		case 110:
		{
			ListMenu list = (ListMenu) widget;
			if (action == 1)
			{
				list.release();
				this.clearLayers();
			}
			// Next is offered only when the page holds exactly 10 mails, the inbox page size;
			// previous only after page 0.
			if (action == 0)
			{
				Object data = list.getData();
				if (data == null || !(data instanceof Mail))
				{
					GameText.log("processMailInboxMenu, obj is null or not mail");
				}
				Vector vector = new Vector();
				vector.addElement(GameText.text(46));
				vector.addElement(GameText.text(122));
				if (mailboxPage > 0)
				{
					vector.addElement(GameText.text(117));
				}
				int count = 0;
				Object[] items = list.items;
				if (items != null)
				{
					count = items.length;
				}
				if (count == 10)
				{
					vector.addElement(GameText.text(116));
				}
				String[] options = new String[vector.size()];
				vector.copyInto(options);
				ListWindow menu = new ListWindow(options);
				menu.type = 111;
				menu.setData(data);
				menu.setNavigation((byte) 0, (byte) 1);
				menu.setListener(this);
				this.pushLayer(menu);
			}
			return;
		}
		case 111:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 0)
			{
				String command = list.getSelectedText();
				Object data = list.getData();
				if (data == null || !(data instanceof Mail))
				{
					GameText.log("view mail, mail is null or obj is not mail");
					break;
				}
				Mail mail = (Mail) data;
				this.removeLayer(list);
				if (GameText.text(46).equals(command))
				{
					Widget view = new MailViewLayer(mail, ScreenSize.width, ScreenSize.height);
					view.setNavigation((byte) 0, (byte) 1);
					view.setListener(this);
					this.pushLayer(view);
					break;
				}
				if (GameText.text(122).equals(command))
				{
					// Options 122 here and 124/125 in the mail view call buildMailRequest with
					// operations 4, 2 and 3, and all of them wait in state 22.
					String request = GameContext.buildMailRequest((byte) 4, mail.id);
					this.setWaitState(22);
					GameContext.sendRequest(request);
					break;
				}
				if (GameText.text(116).equals(command))
				{
					// Inbox paging pre-increments or pre-decrements the page before building the
					// request, and previous is refused at page 0.
					String request = GameContext.buildMailListRequest(++mailboxPage);
					this.setWaitState(20);
					GameContext.sendRequest(request);
					break;
				}
				if (GameText.text(117).equals(command))
				{
					if (mailboxPage <= 0)
					{
						GameText.log(new StringBuffer().append("mail lastPage error, mailboxPage:").append(mailboxPage).toString());
						break;
					}
					String request = GameContext.buildMailListRequest(--mailboxPage);
					this.setWaitState(20);
					GameContext.sendRequest(request);
				}
			}
			return;
		}
		case 113:
		{
			MailViewLayer mailView = (MailViewLayer) widget;
			if (action == 1)
			{
				this.removeLayer(mailView);
				this.restoreMailList();
				break;
			}
			// Action 8 from the mail view opens recharge with the default arguments {-1, 0}.
			if (action == 8)
			{
				this.openRecharge(-1, 0);
				break;
			}
			if (action == 0)
			{
				String command = mailView.getSelectedText();
				Mail mail = mailView.mail;
				if (mail == null)
				{
					GameText.log("processMailAttachLayer, mail is null");
					break;
				}
				if (GameText.text(186).equals(command))
				{
					this.removeLayer(mailView);
				} else if (GameText.text(124).equals(command))
				{
					String request = GameContext.buildMailRequest((byte) 2, mail.id);
					this.setWaitState(22);
					GameContext.sendRequest(request);
				} else if (GameText.text(125).equals(command))
				{
					String request = GameContext.buildMailRequest((byte) 3, mail.id);
					this.setWaitState(22);
					GameContext.sendRequest(request);
				} else if (GameText.text(185).equals(command))
				{
					Item attachment = mailView.mail.attachment;
					if (attachment == null)
					{
						this.showMessage(GameText.text(386), GameText.text(409), true);
						break;
					}
					this.showMessage(GameText.text(386), attachment.getDescription(), true);
				}
				if (GameText.text(118).equals(command))
				{
					this.startPrivateChat(mail.senderName);
					break;
				}
				if (GameText.text(119).equals(command))
				{
					this.composeMailTo(mail.senderName);
					break;
				}
				if (GameText.text(120).equals(command))
				{
					// A reply is addressed to the original sender's id and name with an empty
					// body. A forward keeps the content but has no receiver id (-1) and no name.
					Widget reply = new MailEditLayer(GameContext.player.id, GameContext.player.name, mail.senderId,
							mail.senderName, null, ScreenSize.width, ScreenSize.height);
					reply.setNavigation((byte) 5, (byte) 1);
					reply.setListener(this);
					this.pushTopLayer(reply);
					break;
				}
				if (GameText.text(121).equals(command))
				{
					Widget forward = new MailEditLayer(GameContext.player.id, GameContext.player.name, -1, null,
							mail.content, ScreenSize.width, ScreenSize.height);
					forward.setNavigation((byte) 5, (byte) 1);
					forward.setListener(this);
					this.pushTopLayer(forward);
				}
			}
			return;
		}
		case 114:
		{
			MailEditLayer editor = (MailEditLayer) widget;
			int field = editor.getSelectedField();
			Mail mail = editor.getMail();
			if (mail == null)
			{
				GameText.log("processSendMailLayer, mail is null");
				break;
			}
			if (action == 1)
			{
				this.removeLayer(editor);
				break;
			}
			if (action == 6)
			{
				// Sending checks in order: a receiver, content, an attachment count of 1 to 99
				// when itemId is 0 or more, no negative money field, then cash, credit and gold
				// within the player's balance. A cash or credit shortfall opens a recharge prompt
				// with {0, 0} or {1, 0}.
				if (mail.receiverName == null || "".equals(mail.receiverName))
				{
					this.showMessage(GameText.text(386), GameText.text(416), true);
					break;
				}
				if (mail.content == null || "".equals(mail.content))
				{
					this.showMessage(GameText.text(386), GameText.text(417), true);
					break;
				}
				if (mail.itemId >= 0 && (mail.itemCount < 1 || mail.itemCount > 99))
				{
					this.showMessage(GameText.text(386), GameText.text(418), true);
					break;
				}
				if (mail.cash < 0 || mail.credit < 0 || mail.gold < 0 || mail.deposit < 0 || mail.price < 0 || mail.charge < 0)
				{
					this.showMessage(GameText.text(386), GameText.text(419), true);
					break;
				}
				if (mail.cash > GameContext.player.cash)
				{
					this.showConfirm((byte) 102, new StringBuffer().append(GameText.text(420)).append(GameText.text(989)).toString(),
							GameText.rechargeOptions, false, new int[]
							{ 0, 0 });
					break;
				}
				if (mail.credit > GameContext.player.credit)
				{
					this.showConfirm((byte) 102, new StringBuffer().append(GameText.text(421)).append(GameText.text(989)).toString(),
							GameText.rechargeOptions, false, new int[]
							{ 1, 0 });
					break;
				}
				if (mail.gold > GameContext.player.gold)
				{
					this.showMessage(GameText.text(386), GameText.text(422), true);
					break;
				}
				String request = GameContext.buildSendMailRequest(mail);
				this.setWaitState(21);
				GameContext.sendRequest(request);
				break;
			}
			if (action == 0)
			{
				// Action 0 edits the selected field by its index. Fields 1, 2, 4, 6, 7, 9 and 10
				// open an input form prefilled with the current value, fields 5 and 8 only show a
				// notice, and field 3 opens the type 115 item picker.
				switch (field)
				{
				case 0:
					// Field 0 picks the receiver from friend list kind 1, starting again at page
					// 0.
					GameCanvas.isConfrim = true;
					friendListPage = 0;
					GameContext.sendRequest(GameContext.buildFriendListRequest((byte) 1, (byte) 0, (byte) friendListPage,
							(byte) 20, 0));
					this.setWaitState(40);
					break;
				case 1:
					this.buildInputForm(GameText.text(638), GameText.text(293), mail.receiverName, 20, 0);
					this.setDisplay((Displayable) this.form);
					break;
				case 2:
					this.buildInputForm(GameText.text(638), GameText.text(423), mail.content, 50, 0);
					this.setDisplay((Displayable) this.form);
					break;
				case 3:
					this.openItemSelector((byte) 115);
					break;
				case 4:
					this.buildInputForm(GameText.text(638), GameText.text(424),
							new StringBuffer().append("").append(mail.itemCount).toString(), 2, 2);
					this.setDisplay((Displayable) this.form);
					break;
				case 5:
					this.showMessage(GameText.text(386), GameText.text(425), true);
					break;
				case 6:
				{
					// Credit and cash prompts show the player's attributes 16 and 15 as the amount
					// available.
					int available = GameContext.player.getAttribute((byte) 16);
					this.buildInputForm(GameText.text(638),
							new StringBuffer().append(GameText.text(428)).append(available).append(")").toString(),
							new StringBuffer().append("").append(mail.credit).toString(), 20, 2);
					this.setDisplay((Displayable) this.form);
					break;
				}
				case 7:
				{
					int available = GameContext.player.getAttribute((byte) 15);
					this.buildInputForm(GameText.text(638),
							new StringBuffer().append(GameText.text(427)).append(available).append(")").toString(),
							new StringBuffer().append("").append(mail.cash).toString(), 20, 2);
					this.setDisplay((Displayable) this.form);
					break;
				}
				case 8:
					this.showMessage(GameText.text(386), GameText.text(426), true);
					break;
				case 9:
					this.buildInputForm(GameText.text(638), GameText.text(430),
							new StringBuffer().append("").append(mail.price).toString(), 20, 2);
					this.setDisplay((Displayable) this.form);
					break;
				case 10:
					this.buildInputForm(GameText.text(638), GameText.text(429),
							new StringBuffer().append("").append(mail.deposit).toString(), 20, 2);
					this.setDisplay((Displayable) this.form);
					break;
				default:
					break;
				}
			}
			return;
		}
		case 115:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				Object data = list.getSelectedObject();
				if (data != null && !(data instanceof Item))
				{
					GameText.log("processMailAttachItem, not a item");
					break;
				}
				this.removeLayer(list);
				Widget top = this.peekLayer();
				// The picked item is applied only when the layer left on top is the type 114 mail
				// editor.
				if (top == null || top.type != 114)
				{
					GameText.log("processMailAttachItem, last layer is not TYPE_SEND_MAIL");
					break;
				}
				Mail mail = ((MailEditLayer) top).getMail();
				if (mail == null)
				{
					GameText.log("processMailAttachItem, editing mail is null");
					break;
				}
				// A null row removes the attachment, resetting itemId to -1, the count to 0 and
				// the shown name to empty. An item is attached with a count of 1.
				if (data == null)
				{
					mail.itemId = -1;
					mail.itemCount = 0;
					((MailEditLayer) top).attachmentName = "";
					break;
				}
				Item item = (Item) data;
				mail.itemId = item.id;
				mail.itemCount = 1;
				((MailEditLayer) top).attachmentName = item.name;
			}
			return;
		}
		case 116:
		{
			ListWindow list = (ListWindow) widget;
			String command = list.getSelectedText();
			int index = list.getSelectedIndex();
			// Index 0 is not a setting, so row index - 1 addresses settingNames. Action 5 lowers
			// the value and actions 4 or 0 raise it. Action 1, or action 0 on text 61, closes
			// instead.
			if (action != 1 && (action != 0 || !GameText.text(61).equals(command)))
			{
				if (index != 0)
				{
					int row = index - 1;
					if (row < 0 || row >= GameText.settingNames.length)
					{
						GameText.log(new StringBuffer().append("processSettingLayer, settingIndex out of bound:").append(row)
								.toString());
						break;
					}
					if (action == 5)
					{
						GameContext.changeSetting(row, -1);
					} else if (action == 4 || action == 0)
					{
						GameContext.changeSetting(row, 1);
					}
					this.updateSettingRow(index);
				}
				return;
			}
			this.removeLayer(list);
			// Closing saves the settings by putting Control command 32 with the player's setting
			// flags on the priority queue.
			Control control = Control.createCommand((byte) 32, (short) 0, GameContext.player.id, GameContext.player.settingFlags);
			Control.priorityQueue.addElement(control);
			timer = 0L;
			break;
		}
		case 117:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			String command = list.getSelectedText();
			int index = list.getSelectedIndex();
			// Confirming starts a search, friend list kind 7, at page 0 with the filter encoded
			// from the current selections.
			if (action == 0 && GameText.text(61).equals(command))
			{
				this.removeLayer(list);
				int filter = GameText.encodeSearch(GameText.searchSelection);
				friendListPage = 0;
				String request = GameContext.buildFriendListRequest((byte) 7, (byte) 0, (byte) friendListPage, (byte) 20, filter);
				this.setWaitState(40);
				GameContext.sendRequest(request);
				break;
			}
			if (index != 0)
			{
				int row = index - 1;
				if (row < 0 || row >= GameText.searchOptions.length)
				{
					GameText.log(new StringBuffer().append("processSearchLayer, search index=").append(row).toString());
					this.removeLayer(list);
					break;
				}
				// Each search option wraps around its values. With 3 values, lowering 0 gives -1
				// and wraps to 2, and raising 2 gives 3 and wraps to 0.
				int length = GameText.searchOptions[row].length;
				if (action == 5)
				{
					GameText.searchSelection[row]--;
					if (GameText.searchSelection[row] < 0)
					{
						GameText.searchSelection[row] = (byte) (length - 1);
					}
				} else if (action == 4 || action == 0)
				{
					GameText.searchSelection[row]++;
					if (GameText.searchSelection[row] >= length)
					{
						GameText.searchSelection[row] = 0;
					}
				}
				this.updateSearchRow(index);
			}
			return;
		}
		case 118:
		{
			if (action == 0)
			{
				String command;
				Buildings current;
				if ((command = widget.getSelectedText()) != null && (current = Buildings.current) != null)
				{
					if (command.equals(GameText.text(155)))
					{
						this.popLayer();
						String notice = GameText.text(413);
						// An empty or missing building notice is replaced by text 413.
						if (current.notice != null && !current.notice.equals(""))
						{
							notice = current.notice;
						}
						this.showMessage(GameText.text(73), notice, true);
					} else
					{
						if (!command.equals(GameText.text(156)))
						{
							break;
						}
						// Editing the notice is allowed only for the guild that owns the building;
						// editor 4 is prefilled with the current notice.
						if (current.ownerId <= 0 || current.ownerId != GameContext.player.guildId)
						{
							this.showMessage(GameText.text(387), GameText.text(412), true);
							break;
						}
						this.openEditor((byte) 4, new StringBuffer().append(current.name).append("-").append(GameText.text(414))
								.toString(), current.notice);
					}
				}
			} else if (action == 1)
			{
				this.popLayer();
			}
			return;
		}
		case 119:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			int index = list.getSelectedIndex();
			if (action == 0)
			{
				// The list's data is an int array of locations in row order, so the selected index
				// picks the one to go to.
				int[] locations = (int[]) list.getData();
				this.gotoLocation(locations[index]);
			}
			return;
		}
		case 120:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				int[] args = (int[]) list.getData();
				if (args == null || args.length < 2)
				{
					this.removeLayer(list);
					break;
				}
				// The data holds a location and a detail value. Option 217 shows both in a text
				// dialog, and option 218 closes the list and goes to the location.
				int location = args[0];
				int detail = args[1];
				String command = list.getSelectedText();
				if (GameText.text(47).equals(command))
				{
					this.removeLayer(list);
				} else if (GameText.text(217).equals(command))
				{
					String text = new StringBuffer().append(GameText.text(701)).append(",").append(GameText.text(624)).append(":")
							.append(detail).append(",").append(GameText.text(703)).append(":").append(location).toString();
					this.showTextDialog(GameText.text(702), text);
				} else if (GameText.text(218).equals(command))
				{
					this.removeLayer(list);
					this.gotoLocation(location);
				}
			}
			return;
		}
		case 121:
		case 122:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				if (GameText.text(62).equals(command))
				{
					this.removeLayer(list);
					break;
				}
				if (GameText.text(61).equals(command))
				{
					// Types 121 and 122 queue the same Control kind 3. They differ only in the
					// attribute 15 threshold, 350 or 280, below which a recharge prompt opens
					// instead.
					if (list.type == 121)
					{
						this.removeLayer(list);
						if (GameContext.player.getAttribute((byte) 15) < 350)
						{
							this.showConfirm((byte) 102, new StringBuffer().append(GameText.text(420)).append(GameText.text(989))
									.toString(), GameText.rechargeOptions, false, new int[]
							{ 0, 0 });
							break;
						}
						Control control = Control.create((byte) 3, (byte) 0, (short) 0, (short) 0, GameContext.player.id);
						Control.queue.addElement(control);
						GameContext.setWaiting(false, (byte) 5);
						this.setWaitState(15);
						break;
					}
					if (list.type == 122)
					{
						this.removeLayer(list);
						if (GameContext.player.getAttribute((byte) 15) < 280)
						{
							this.showConfirm((byte) 102, new StringBuffer().append(GameText.text(420)).append(GameText.text(989))
									.toString(), GameText.rechargeOptions, false, new int[]
							{ 0, 0 });
							break;
						}
						Control control = Control.create((byte) 3, (byte) 0, (short) 0, (short) 0, GameContext.player.id);
						Control.queue.addElement(control);
						GameContext.setWaiting(false, (byte) 5);
						this.setWaitState(15);
					}
				}
			}
			return;
		}
		case 123:
		{
			ListWindow list = (ListWindow) widget;
			if (action == 1)
			{
				this.removeLayer(list);
				break;
			}
			if (action == 0)
			{
				String command = list.getSelectedText();
				if (GameText.text(62).equals(command))
				{
					this.removeLayer(list);
					break;
				}
				if (GameText.text(61).equals(command))
				{
					this.removeLayer(list);
					// This confirmation needs at least 500 of attribute 15 before Control kind 4
					// is queued, waiting with reason 5.
					if (GameContext.player.getAttribute((byte) 15) < 500)
					{
						this.showConfirm((byte) 102, new StringBuffer().append(GameText.text(420)).append(GameText.text(989)).toString(),
								GameText.rechargeOptions, false, new int[]
								{ 0, 0 });
						break;
					}
					Control control = Control.create((byte) 4, (byte) 0, (short) 0, (short) 0, GameContext.player.id);
					Control.queue.addElement(control);
					GameContext.setWaiting(false, (byte) 5);
					this.setWaitState(15);
				}
			}
			return;
		}
		default:
			// Types with no case are only logged; the layer stack is left as it is.
			GameText.log(new StringBuffer().append("Unknown Layer type:").append(type).toString());
			break;
		}
	}
}
