package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main game canvas. It also listens for widget events, routing each one by widget type code to
 * the handler for that screen or popup.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, WidgetListener {
	private static Command cmdLeft = null;
	private static Command cmdRight = null;
	private static byte pendingKey = -1;
	private static byte actionState = -1;
	private static Command okCommand;
	private static Command cancelCommand;
	private static Command backCommand;
	private static Command exitCommand;
	private static Command menuCommand;
	private static Command selectCommand;
	private static Command sendCommand;
	private static Command deleteCommand;
	private static Command clearCommand;
	private static Command helpCommand;
	private static Command saveCommand;
	private static Command confirmCommand;
	private static int frameCounter = 0;
	private static int menuState = 0;
	private static long lastTickTime = 0L;
	private static int screenState = 0;
	public static int selectedId = 0;
	public static int pageIndex = 0;
	private Form form = null;
	public static long lastTick = 0L;
	private static long lastPauseTime = 0L;
	private static Widget activeWidget;
	public static long serverTime;
	private Image backgroundImage = null;
	private static byte loadingStage;
	private int tickCount = 0;
	private int scrollOffset;
	public static String statusText = "";
	public static int[] shortcutIds;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private boolean firstPaint = true;
	private MapView waitPanel = null;
	private static boolean initialized = false;
	public static String pendingMessage = null;
	private static byte inputMode = 0;
	private static boolean loading = false;
	public static final String[] npcSprites = {"npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"};
	public static final String[] npcAltSprites = {"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
	private static Graphics offscreenGraphics;
	private static int animationFrame = 0;
	public static int pageIndex2 = 0;
	public static int cameraX = 0;
	public static int cameraY = 0;
	private static short selectedSlot = -1;
	public static int scrollIndex = 0;
	public static int retries = 0;
	public static int pageCount = 0;
	private static boolean soundOn = true;
	private static byte volume = 3;
	private static long lastKeyTime = 0L;
	private static int focusIndex = -1;
	public static Scene leftKeyArea = null;
	public static Scene rightKeyArea = null;
	private static int viewWidth;
	private static int viewHeight;
	public static String inputText = "";
	public static int inputLength = 0;
	public static String chatText = "";
	public static Vector chatMessages = new Vector<>();
	public static Vector systemMessages = new Vector<>();
	private static int maxMessages = 40;
	public static Vector pendingRequests;
	public static QuestTracker catalog;
	private int waitTicks = 0;
	private Alert alert;
	private static Item selectedItem;
	public static short mapId;
	private int chatIndex = 0;
	public static byte channel;
	private static String[] menuLabels;
	private static Vector popupStack;
	public static String lastMessage;
	public static Vector nearbyPlayers;
	private static int lastFlag;
	private static int cacheSize;
	// Mercenaries that joined the party (xsoldierjoin/xsoldierkick); HireListPanel marks them as in battle.
	public Vector choiceForm = new Vector();
	// Set when an achievement reward is claimed (levelUpPending when its exp closes the gap to the next level).
	private static boolean levelUpPending;
	private static boolean rewardPending;
	// Set once a bid request has been sent from dialog 204.
	private static boolean bidPending;

	/**
	 * Dispatches a widget event by widget.type. Many inline cases read back state stored with
	 * setUserData by the case that built the popup, so the producing and consuming cases must
	 * agree on that object's type and layout.
	 */
	public final void onWidgetEvent(Screen widget, int action) {
		// A null widget is ignored.
		if (widget == null) {
			return;
		}
		// Action 19 is checked before the type switch, so it shows the busy message for every
		// widget type.
		if (action == 19) {
			showHelp();
			return;
		}
		// Each case casts to the class that its type code is built with. A widget given a type
		// from another group would throw ClassCastException. Types not listed fall to default and
		// are ignored.
		switch (widget.type) {
			case 2:
			case 38:
			case 191:
				handleDetailMenuEntry((PetScreen2) widget, action);
				return;
			case 3:
			case 19:
			case 20:
			case 133:
				handleMenuSelect((PetScreen3) widget, action);
				return;
			case 4:
			case 49:
			case 134:
			case 135:
			case 169:
			case 175:
				handleItemAction((PetScreen) widget, action);
				return;
			case 6:
			case 7:
			case 39:
			case 40:
				handleMenuEntry((SkillPanel) widget, action);
				return;
			case 9:
			case 176:
				handleBuyAction((ScrollListMenu) widget, action);
				return;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 45:
			case 46:
			case 47:
			case 153:
			case 154:
			case 219:
				handleItemCommand(widget, action);
				return;
			case 15:
				// A message box marked quitOnClose (a failed login or role list) ends the program
				// when it is closed, as the exit dialogs do.
				if (widget instanceof MessageBox && ((MessageBox) widget).quitOnClose) {
					chatIndex = 99;
				}
				popCurrentScreen();
				return;
			case 18:
				handleSlotMenu(widget, action);
				return;
			case 21:
				handleLoginForm((RegisterForm) widget, action);
				// If the farm is not ready and a cooldown is set, the request is skipped and a
				// notice goes to the system messages. pendingScreen is queued only when the
				// cooldown has already run out.
				return;
			case 22:
				handleLoginForm((RegisterForm) widget, action);
				return;
			case 23:
				handleInputAction((ExpandableMenu) widget, action);
				return;
			case 24:
				handleServerAction((ExpandableMenu) widget, action);
				return;
			case 25:
			case 26:
				handleItemCommand((ItemScreen) widget, action);
				return;
			case 27:
				handleToggleOption((ListWidget) widget, action);
				return;
			case 28:
				onNameEntered(widget, action);
				return;
			case 29:
				handleListSelect((ListWidget) widget, action);
				return;
			case 30:
				showMainMenu((ListView) widget, action);
				return;
			case 31:
				handleMenuCommand(widget, action);
				return;
			case 32:
			case 33:
				onDialogResult((MessageBox) widget, action);
				return;
			case 34:
				onAction34(action);
				return;
			case 35:
				handleBrightnessSlider((ListWidget) widget, action);
				return;
			case 37:
				handleMainMenu((ListWidget) widget, action);
				return;
			case 41:
				handleNpcMenu((MapScreen) widget, action);
				return;
			case 42:
				handleListSelection((GridMenu) widget, action);
				return;
			case 43:
				handleListMenu((ItemMenuScreen) widget, action);
				return;
			case 44:
				onMenu44((ListWidget) widget, action);
				return;
			case 50:
				handleMapClick((ListWidget) widget);
				return;
			case 51:
				handleMainMenu((ListWidget) widget);
				return;
			case 52:
				handleSystemCommand(widget, action);
				return;
			case 53:
				handleTaskCommand((ListWidget) widget, action);
				return;
			case 54:
			case 55:
			case 159:
				handleMenuString(widget, widget.getSelection(), action);
				return;
			case 56:
				onItemUseSelected(widget, action);
				return;
			case 57:
				onSkillSelected(widget, action);
				return;
			case 58:
				handleCellAction(widget, action);
				return;
			case 59:
			case 60:
			case 61:
				onMenuItem((ListWidget) widget, widget.getSelection(), action);
				return;
			case 63:
				handleSellConfirm((ListWidget) widget, action);
				return;
			case 64:
				handleListMenu((ListWidget) widget, action);
				return;
			case 65:
				handleRemoveConfirm((ListWidget) widget, action);
				return;
			case 66:
			case 67:
			case 68:
				handlePerkResult((ListWidget) widget, action);
				return;
			case 69:
				onEventListSelect((ListWidget) widget, action);
				return;
			case 70:
				onEventMenuSelect((ListWidget) widget, action);
				return;
			case 71:
				onItemSelected((ListWidget) widget, action);
				return;
			case 73:
				handleConfirm2((ListWidget) widget, action);
				return;
			case 74:
				onListChoice((ListView) widget, action);
				return;
			case 75:
			case 76:
				onScreenResult(widget);
				return;
			case 77:
				handleMenuCommand((ListWidget) widget, action);
				return;
			case 80:
			case 82:
			case 83:
			case 84:
			case 163:
			case 214:
				handleSlotMenu((ListView) widget, action);
				return;
			case 81:
				handleDialogAction((ListWidget) widget, action);
				return;
			case 85:
				showAttributeMenu((ListWidget) widget);
				return;
			case 86:
				handleSlotChange((ListWidget) widget, action);
				return;
			case 87:
			case 88:
			case 89:
				handleCountCommand((ItemScreen3) widget, action);
				return;
			case 90:
				handleSkillMenu(widget, action);
				return;
			case 93:
				showTradeOptions((ListView) widget, action);
				return;
			case 94:
			case 97:
				showItemOptions(widget, action);
				return;
			case 95:
				handleNpcCommand(widget, action);
				return;
			case 96:
				handleConfirmChoice((ListWidget) widget, action);
				return;
			case 99:
				handleRecentMenu((RecentListScreen) widget, action);
				return;
			case 100:
				onPurchaseConfirm((ListWidget) widget, action);
				return;
			case 101:
				handleMenuCommand(widget, action);
				return;
			case 102:
				onPageSelect((ListWidget) widget, action);
				return;
			case 103:
				onPlaceConfirm((ListWidget) widget, action);
				return;
			case 104:
				onRemoveConfirm((ListWidget) widget, action);
				return;
			case 105:
				onAccountMenu((ListWidget) widget, action);
				return;
			case 106:
				onRegisterConfirm((ListWidget) widget, action);
				return;
			case 107:
			case 165:
				onExitConfirm((ListWidget) widget, action);
				return;
			case 108:
				onActionConfirm((ListWidget) widget, action);
				return;
			case 109:
				handleRequestCommand((ListWidget) widget, action);
				return;
			case 110:
				showTradeMenu((ListView) widget, action);
				return;
			case 111:
				handleTradeCommand((ListWidget) widget, action);
				return;
			case 113:
				handleItemMenu((MailDetailView) widget, action);
				return;
			case 114:
				handlePetStatMenu((FormScreen) widget, action);
				return;
			case 115:
				handleItemSelect((ListWidget) widget, action);
				return;
			case 116:
				handleResetAction((ListWidget) widget, action);
				return;
			case 117:
				handleStepperInput((ListWidget) widget, action);
				return;
			case 118:
				onWidget118(widget, action);
				return;
			case 119:
				handleListSelect((ListWidget) widget, action);
				return;
			case 120:
				onEntryMenu((ListWidget) widget, action);
				return;
			case 121:
			case 122:
				handleConfirmAction((ListWidget) widget, action);
				return;
			case 123:
				handleConfirmCancel((ListWidget) widget, action);
				return;
			case 124:
				handleDisplayOption((ListWidget) widget, action);
				return;
			case 125:
				if (action == 0) {
					onAction125();
				}
				return;
			case 126:
				confirmUpgrade(action);
				return;
			case 127:
				handleServerAction((MenuScreen) widget, action);
				return;
			case 128:
				onMenu128((ListWidget) widget, action);
				return;
			case 129:
				if (action == 1) {
					removeItem((ListView) widget);
				}
				return;
			case 130:
				onAlertDismissed((ListView) widget, action);
				return;
			// Types 130 and 131 share one handler.
			case 131:
				onAlertDismissed((ListView) widget, action);
				return;
			case 132:
				showItemDetails((ListView) widget, action);
				return;
			case 136:
			case 137:
			case 170:
				handleTransferConfirm((ListWidget) widget, action);
				return;
			case 138: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					if (GameUtils.text(55).equals(selected)) {
						removeItem(menu);
						return;
					}
					clearScreens();
					// Any selection other than text 55 closes every popup before showing form 51.
					showForm((byte) 51, GameUtils.text(1330), "");
				}
				return;
			}
			case 139:
				onItemAction((ListWidget) widget, action);
				return;
			case 140:
				onCommandSelected((ListWidget) widget, action);
				return;
			case 141: {
				ListWidget menu = (ListWidget) widget;
				int choice = menu.getSelectedIndex();
				if (choice == 0) {
					String[] labels = {GameUtils.text(671), GameUtils.text(683), GameUtils.text(684), GameUtils.text(685), GameUtils.text(912),
							GameUtils.text(913), GameUtils.text(914)};
					byte current;
					// A stored option index outside the seven labels falls back to 0, so
					// setSelectedIndex never gets an out-of-range row.
					if ((current = GameUtils.memberFilter) < 0 || current >= labels.length) {
						current = 0;
					}
					popCurrentScreen();
					ListWidget optionMenu = new ListWidget(labels);
					optionMenu.type = 142;
					// Only choice 0 reaches this line, so the stored user data is always 0. Case
					// 142 applies that value when the option menu is left with action 1.
					optionMenu.setUserData(new Integer(choice));
					optionMenu.setSelectedIndex(current);
					optionMenu.setOffset((byte) 0, (byte) 1);
					optionMenu.setListener(this);
					pushScreen(optionMenu);
					return;
				}
				popCurrentScreen();
				switch (choice) {
					// Choices 1 to 4 each map to a fixed optionMode. Any other index leaves
					// optionMode as it was, but the request below is still sent.
					case 1:
						GameUtils.memberMode = 3;
						break;
					case 2:
						GameUtils.memberMode = 1;
						break;
					case 3:
						GameUtils.memberMode = 4;
						break;
					case 4:
						GameUtils.memberMode = 5;
						break;
					default:
						break;
				}
				int serverId = DataLoader.localPlayer.hitBonus;
				cacheSize = 1;
				DataLoader.sendRequest(DataLoader.buildRankUrl(serverId, cacheSize, GameUtils.memberFilter, GameUtils.memberMode));
				restartWaiting(85);
				return;
			}
			case 142: {
				ListWidget menu = (ListWidget) widget;
				// The user data is unboxed straight to int. The menu must have been built with an
				// Integer, as case 141 does, or this throws.
				int choice = (Integer) menu.getUserData();
				popCurrentScreen();
				if (action == 1) {
					showSortMenu(choice);
					return;
				}
				GameUtils.memberFilter = (byte) menu.getSelectedIndex();
				showSortMenu(GameUtils.memberFilter);
				return;
			}
			case 143:
				handleListCommand(widget, action);
				return;
			case 150: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					// Farm slots are sent 1-based: selected index 0 sends xfarmcreate 1. Case 158
					// sends its index 0-based.
					int slot = menu.getSelectedIndex() + 1;
					if (GameUtils.isOperational()) {
						showHelp();
						return;
					}
					clearScreens();
					DataLoader.sendCommand(new StringBuffer().append("xfarmcreate ").append(slot).toString());
					restartWaiting(15);
				}
				return;
			}
			case 151:
				handleAction((ActionEvent) widget, action);
				return;
			case 152: {
				ListWidget menu = (ListWidget) widget;
				int farmId;
				TaskInfo farm;
				// The user data must be an Integer farm id. An unknown farm makes every selection
				// do nothing.
				if (action == 0 && (farm = SlotMenu.getItem(farmId = ((Integer) menu.getUserData()).intValue())) != null) {
					String selected = menu.getSelection();
					if (GameUtils.text(43).equals(selected)) {
						popCurrentScreen();
						return;
					}
					if (GameUtils.text(59).equals(selected)) {
						if (SlotMenu.isMaxLevel(farmId)) {
							showMessage(GameUtils.text(7), GameUtils.text(722), true);
							return;
						}
						popCurrentScreen();
						String[] buttons = {GameUtils.text(43), GameUtils.text(1305), GameUtils.text(1306)};
						// The farm is passed as user data so case 155 can read it back. Button
						// order is cancel, then upgrade option 1, then upgrade option 2.
						createDialog((short) 155,
								new String[]{GameUtils.text(1345),
								new StringBuffer().append(farm.getDetailText()).append("\n").append(GameUtils.text(389)).append("?")
								.toString(),
								new StringBuffer().append(farm.getAltDetailText()).append("\n").append(GameUtils.text(389)).append("?")
								.toString()}, buttons, false, farm, false).applyAltColors();
						return;
					}
					if (GameUtils.text(124).equals(selected)) {
						showMessage(GameUtils.text(7), SlotMenu.describeItem(farm), true);
					}
				}
				return;
			}
			case 155: {
				ListWidget menu = (ListWidget) widget;
				TaskInfo farm;
				if (action == 0 && (farm = (TaskInfo) menu.getUserData()) != null) {
					String selected = menu.getSelection();
					if (GameUtils.text(43).equals(selected)) {
						popCurrentScreen();
						return;
					}
					// Cancel is checked before the busy test, so it still works while a request is
					// pending.
					if (GameUtils.isOperational()) {
						showHelp();
						return;
					}
					if (GameUtils.text(1305).equals(selected)) {
						clearScreens();
						DataLoader.sendCommand(new StringBuffer().append("xfarmupgrade ").append(farm.kind).append(" ").append(1)
								.toString());
						restartWaiting(15);
						return;
					}
					if (GameUtils.text(1306).equals(selected)) {
						clearScreens();
						DataLoader.sendCommand(new StringBuffer().append("xfarmupgrade ").append(farm.kind).append(" ").append(2)
								.toString());
						restartWaiting(15);
					}
				}
				return;
			}
			case 156:
				handleEntryMenu((ListWidget) widget, action);
				return;
			case 157: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					if (GameUtils.text(94).equals(selected)) {
						popCurrentScreen();
						return;
					}
					if (GameUtils.text(949).equals(selected)) {
						clearScreens();
						if (!GameState.farmReady && GameState.farmCooldown > 0) {
							String notice = StringTables.replacePlaceholder(GameUtils.text(1344), ColoredText.wrapColor(GameState.nameOf(pageIndex), 16711680));
							postMessage("", new StringBuffer().append("x").append(notice).toString());
							if (GameState.remainingTime(GameState.farmCooldown) == 0) {
								chatIndex = 27;
							}
							return;
						}
						int ownerId = (Integer) menu.getUserData();
						DataLoader.sendCommand(new StringBuffer().append("xfarmsteal ").append(ownerId).toString());
						restartWaiting(15);
					}
				}
				return;
			}
			case 158: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					if (GameUtils.text(43).equals(selected)) {
						clearScreens();
						return;
					}
					if (GameUtils.isOperational()) {
						showHelp();
						return;
					}
					int guardIndex = menu.getSelectedIndex();
					// The request is sent before the popups close. The index is the raw 0-based
					// menu position.
					DataLoader.sendCommand(new StringBuffer().append("xfarmguarder ").append(guardIndex).toString());
					restartWaiting(15);
					clearScreens();
				}
				return;
			}
			case 160: {
				FighterListScreen panel = (FighterListScreen) widget;
				if (action == 1) {
					clearScreens();
					return;
				}
				if (action == 0) {
					String selected = panel.getSelection();
					if (GameUtils.text(97).equals(selected)) {
						// The next page is requested unconditionally. achievementPage is bumped
						// before the reply arrives, even if that page turns out to be empty.
						retries++;
						DataLoader.sendRequest(DataLoader.buildRecordPageUrl((byte) 1, retries, 10));
						restartWaiting(107);
						return;
					}
					if (GameUtils.text(98).equals(selected)) {
						// Going back stops at page 0. On page 0 this option does nothing and
						// leaves the panel open.
						if (retries > 0) {
							retries--;
							DataLoader.sendRequest(DataLoader.buildRecordPageUrl((byte) 1, retries, 10));
							restartWaiting(107);
							return;
						}
					} else {
						Fighter achievement;
						if ((achievement = panel.getSelectedFighter()) != null) {
							if (GameUtils.text(953).equals(selected)) {
								String command = new StringBuffer().append("xachievereward ").append(achievement.categoryId).append(" ")
										.append(achievement.id).toString();
								int currentValue = DataLoader.localPlayer.getStat((byte) 11);
								int maxValue = DataLoader.localPlayer.getStat((byte) 80);
								int gap;
								// The level-up flag is set only when the remaining gap is positive
								// and the reward covers it. For example, attribute 11 = 950 and
								// attribute 80 = 1000 give a gap of 50, so rewardExp 60 sets the
								// flag and 40 does not.
								if ((gap = maxValue - currentValue) > 0 && achievement.hpBonus >= gap) {
									levelUpPending = true;
								}
								rewardPending = true;
								DataLoader.sendCommand(command);
								restartWaiting(15);
								return;
							}
							int itemId;
							if (GameUtils.text(692).equals(selected) && (itemId = achievement.itemKind) > 0) {
								showStatusMessage(new int[]{itemId});
							}
						}
					}
				}
				return;
			}
			case 161: {
				ListView panel = (ListView) widget;
				if (action == 1) {
					clearScreens();
					return;
				}
				if (action == 0) {
					Fighter achievement = (Fighter) panel.getSelectedItem();
					if (achievement == null) {
						return;
					}
					Vector vector = new Vector<>();
					vector.addElement(GameUtils.text(43));
					if (retries > 0) {
						vector.addElement(GameUtils.text(98));
					}
					vector.addElement(GameUtils.text(956));
					vector.addElement(GameUtils.text(51));
					// The next-page entry is offered only when the current page holds at least 10
					// entries, the page size requested. A shorter page is treated as the last one.
					if (panel.items != null && panel.items.length >= 10) {
						vector.addElement(GameUtils.text(97));
					}
					String[] labels = new String[vector.size()];
					vector.copyInto(labels);
					ListWidget titleMenu = new ListWidget(labels);
					titleMenu.type = 162;
					titleMenu.setUserData(achievement);
					titleMenu.applyAltColors();
					titleMenu.setOffset((byte) 0, (byte) 1);
					titleMenu.setListener(this);
					pushScreen(titleMenu);
				}
				return;
			}
			case 162: {
				ListWidget menu = (ListWidget) widget;
				if (action == 1) {
					popCurrentScreen();
					return;
				}
				if (action == 0) {
					String selected = menu.getSelection();
					popCurrentScreen();
					if (GameUtils.text(97).equals(selected)) {
						retries++;
						// This panel pages with category byte 2, while cases 160 and 166 use byte
						// 1. The shared achievementPage counter is reused across both.
						DataLoader.sendRequest(DataLoader.buildRecordPageUrl((byte) 2, retries, 10));
						restartWaiting(107);
						return;
					}
					if (GameUtils.text(98).equals(selected)) {
						if (retries > 0) {
							retries--;
							DataLoader.sendRequest(DataLoader.buildRecordPageUrl((byte) 2, retries, 10));
							restartWaiting(107);
							return;
						}
					} else {
						Fighter achievement;
						if ((achievement = (Fighter) menu.getUserData()) != null) {
							String command = null;
							if (GameUtils.text(51).equals(selected)) {
								command = new StringBuffer().append("xsettitle ").append(achievement.categoryId).append(" ").append(achievement.id)
										.toString();
								// The title is changed locally when the request is sent, not when
								// the reply arrives. xsettitle 0 0 clears it.
								DataLoader.localPlayer.title = achievement.note;
							} else if (GameUtils.text(956).equals(selected)) {
								command = "xsettitle 0 0";
								DataLoader.localPlayer.title = "";
							}
							if (command != null) {
								DataLoader.sendCommand(command);
								restartWaiting(15);
								clearScreens();
							}
						}
					}
				}
				return;
			}
			case 164:
				handleSelectResult((ListWidget) widget, action);
				return;
			case 166: {
				ListWidget menu = (ListWidget) widget;
				// Action 1 re-requests the current page instead of closing the menu.
				if (action == 1) {
					DataLoader.sendRequest(DataLoader.buildRecordPageUrl((byte) 1, retries, 10));
					restartWaiting(107);
					return;
				}
				popCurrentScreen();
				String selected = menu.getSelection();
				if (GameUtils.text(94).equals(selected)) {
					clearScreens();
					return;
				}
				// The expected label is text 43 followed directly by text 950, with no separator.
				if (new StringBuffer().append(GameUtils.text(43)).append(GameUtils.text(950)).toString().equals(selected)) {
					DataLoader.sendRequest(DataLoader.buildRecordPageUrl((byte) 1, retries, 10));
					restartWaiting(107);
				}
				return;
			}
			case 171: {
				PetCombinePanel panel = (PetCombinePanel) widget;
				if (action == 24) {
					Inventory bag;
					if ((bag = panel.bag) != null) {
						int mainUid = -1;
						int subUid = -1;
						Item2 mainPet;
						if ((mainPet = bag.getItem((short) panel.mainSlot)) != null) {
							mainUid = mainPet.id;
						}
						Item2 subPet;
						if ((subPet = bag.getItem((short) panel.subSlot)) != null) {
							subUid = subPet.id;
						}
						// Panel mode 0 is sent as 1 and any other mode as 0. An empty main or sub
						// slot is sent as uid -1.
						DataLoader.sendRequest(DataLoader.buildPetCombineUrl(mainUid, subUid, panel.getMode() == 0 ? 1 : 0));
						restartWaiting(44);
						return;
					}
				} else {
					if (action == 0) {
						String[] texts = new String[1];
						StringBuffer buffer = new StringBuffer();
						buffer.append("\u5ba0\u7269\u878d\u5408\u4fe1\u606f");
						buffer.append("\n");
						Item2 mainPet = panel.bag.getItem((short) panel.mainSlot);
						String mainName = "--";
						if (mainPet != null) {
							mainName = mainPet.displayName;
						}
						buffer.append(new StringBuffer().append("\u4e3b\u5ba0\u7269\uff1a").append(mainName).toString());
						buffer.append("\n");
						Item2 subPet = panel.bag.getItem((short) panel.subSlot);
						String subName = "--";
						if (subPet != null) {
							subName = subPet.displayName;
						}
						buffer.append(new StringBuffer().append("\u526f\u5ba0\u7269\uff1a").append(subName).toString());
						buffer.append("\n");
						buffer.append("\u878d\u5408\u540e\uff0c\u4e3b\u5ba0\u7269\u5c06\u83b7\u5f97\u589e\u52a0\uff0c\u800c\u526f\u5ba0\u7269\u5c06\u6c38\u8fdc\u6d88\u5931\u3002");
						buffer.append("\n");
						buffer.append(new StringBuffer().append(GameUtils.text(389)).append(GameUtils.text(981)).append("?").toString());
						texts[0] = buffer.toString();
						ListWidget dialog = createDialog((short) 172, texts, GameUtils.pairLabelsC, false, null, true);
						dialog.applyAltColors();
						// The confirm dialog carries {mainSlot, mainUid, subSlot, subUid}, read
						// back by case 172. The uids come from DataLoader.getItemTable(), not
						// panel.bag, and an empty slot is sent as uid -1.
						int[] combineArgs = new int[4];
						int mainUid = -1;
						Item2 ownMainPet;
						if ((ownMainPet = DataLoader.getItemTable().getItem((short) panel.mainSlot)) != null) {
							mainUid = ownMainPet.id;
						}
						combineArgs[0] = panel.mainSlot;
						combineArgs[1] = mainUid;
						int subUid = -1;
						Item2 ownSubPet;
						if ((ownSubPet = DataLoader.getItemTable().getItem((short) panel.subSlot)) != null) {
							subUid = ownSubPet.id;
						}
						combineArgs[2] = panel.subSlot;
						combineArgs[3] = subUid;
						dialog.setUserData(combineArgs);
						return;
					}
					if (action == 1) {
						removeItem(panel);
					}
				}
				return;
			}
			case 172: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					// Any selection other than text 54 closes the dialog without acting. Case 195
					// behaves the same.
					if (!GameUtils.text(54).equals(selected)) {
						removeItem(menu);
						return;
					}
					if (GameUtils.isOperational()) {
						showHelp();
						return;
					}
					clearScreens();
					int[] combineArgs;
					// All popups are already closed at this point. Missing or short argument data
					// therefore ends the flow with no request and nothing left on screen.
					if ((combineArgs = (int[]) menu.getUserData()) == null || combineArgs.length < 4) {
						return;
					}
					DataLoader.sendCommand(new StringBuffer().append("xcombinepet ").append(combineArgs[0]).append(" ").append(combineArgs[1])
							.append(" ").append(combineArgs[2]).append(" ").append(combineArgs[3]).toString());
					restartWaiting(15);
				} else if (action == 1) {
					removeItem(menu);
				}
				return;
			}
			case 173: {
				ListView panel = (ListView) widget;
				if (action == 0) {
					int value = panel.getSelectedIndex();
					requestDetails(pageIndex, value);
					return;
				}
				if (action == 1) {
					popCurrentScreen();
				}
				return;
			}
			case 177: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					Object data;
					if ((data = menu.getUserData()) != null) {
						int[] ids = (int[]) data;
						int index;
						if ((index = menu.getSelectedIndex()) < 0 || index >= ids.length) {
							return;
						}
						int id;
						// Ids above 4000 open item details. 4000 and below are requested with
						// xinfo m. An index outside the id array is ignored.
						if ((id = ids[index]) > 4000) {
							showStatusMessage(new int[]{id});
							return;
						}
						DataLoader.sendCommand(new StringBuffer().append("xinfo m ").append(id).toString());
						restartWaiting(15);
					}
				} else if (action == 1) {
					popCurrentScreen();
				}
				return;
			}
			case 179:
			case 180:
				handleLearnCommand(widget, action);
				return;
			case 190: {
				HireListPanel panel = (HireListPanel) widget;
				if (action == 1) {
					removeItem(panel);
					return;
				}
				if (action == 0) {
					String selected = panel.getSelection();
					Unit mercenary;
					if ((mercenary = panel.getSelected()) != null) {
						if (GameUtils.text(146).equals(selected)) {
							Screen info = new PetScreen2((short) 191, mercenary, GameRenderer.screenWidth, GameRenderer.screenHeight);
							info.setOffset((byte) -1, (byte) 1);
							info.setListener(this);
							pushScreen(info);
							return;
						}
						if (GameUtils.text(38).equals(selected)) {
							// Joining is refused when bit value 4 of the current map flags is set.
							if ((TileMap.flagsOf(DataLoader.currentMap.kind) & 4) == 4) {
								clearScreens();
								showMessage(GameUtils.text(327), "\u8be5\u5730\u56fe\u4e0d\u5141\u8bb8\u7ec4\u961f", false);
								return;
							}
							// The mercenary is added to the client list right after the request is
							// sent, without waiting for the reply. Kick below removes it the same
							// way.
							DataLoader.sendCommand(new StringBuffer().append("xsoldierjoin ").append(mercenary.id).toString());
							choiceForm.addElement(mercenary);
							return;
						}
						if (GameUtils.text(39).equals(selected)) {
							DataLoader.sendCommand(new StringBuffer().append("xsoldierkick ").append(mercenary.id).toString());
							choiceForm.removeElement(mercenary);
							return;
						}
						if ("\u53d6\u6d88\u96c7\u4f63".equals(selected)) {
							ListWidget dialog = createDialog((short) 196,
									new String[]{"\u662f\u5426\u786e\u5b9a\u53d6\u6d88\u8be5\u4f63\u5175"}, GameUtils.pairLabelsC,
									false, null, false);
							dialog.applyAltColors();
							// The panel is passed on so case 196 can read the selected mercenary
							// when the removal is confirmed.
							dialog.setUserData((Object) panel);
							return;
						}
						if ("\u590d\u539fHP/MP".equals(selected)) {
							DataLoader.sendCommand(new StringBuffer().append("xrecoversoldier ").append(mercenary.id).toString());
						}
					}
				}
				return;
			}
			case 192: {
				RentForm panel = (RentForm) widget;
				// The selected player is read before the action is checked, so action 28 uses
				// whatever row is current. Actions 0 and 8 both open the confirm dialog.
				Unit player = panel.getSelectedRole();
				if (action == 28) {
					DataLoader.sendRequest(DataLoader.buildRentUrl(player.id));
					restartWaiting(46);
					return;
				}
				if (action != 0 && action != 8) {
					if (action == 1) {
						removeItem(panel);
						return;
					}
					if (action == 5) {
						showTextForm(GameUtils.text(512), panel.detailTitle, panel.detailText, 8, 2);
						setDisplay((Displayable) form);
						return;
					}
					if (action == 3) {
						showTextForm(GameUtils.text(512), panel.detailTitle, panel.detailText, 30, 0);
						setDisplay((Displayable) form);
					}
					return;
				}
				ListWidget dialog = createDialog((short) 195, new String[]{panel.getInfoText()}, GameUtils.pairLabelsC, false, null, true);
				dialog.applyAltColors();
				// The nine fields are the player id, the first slot id and count, the second slot
				// id and count, the three terms, and the rent-type text. A null slot is written as
				// -1 for both its id and its count.
				String[] rentArgs = new String[9];
				rentArgs[0] = String.valueOf(player.id);
				rentArgs[1] = String.valueOf(panel.skillActive == null ? -1 : panel.skillActive.baseId);
				rentArgs[2] = String.valueOf(panel.skillActive == null ? -1 : (int) panel.skillActive.level);
				rentArgs[3] = String.valueOf(panel.skillPassive == null ? -1 : panel.skillPassive.baseId);
				rentArgs[4] = String.valueOf(panel.skillPassive == null ? -1 : (int) panel.skillPassive.level);
				rentArgs[5] = String.valueOf(panel.rentPrices[0]);
				rentArgs[6] = String.valueOf(panel.rentPrices[1]);
				rentArgs[7] = String.valueOf(panel.rentPrices[2]);
				rentArgs[8] = GameUtils.text(397 + panel.priceTier);
				dialog.setUserData((Object) rentArgs);
				return;
			}
			case 193:
				handleOutfitMenu((ListWidget) widget, action);
				return;
			case 194:
				handleSoldierMenu((HireScreen) widget, action);
				return;
			case 195: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					if (!GameUtils.text(54).equals(selected)) {
						removeItem(menu);
						return;
					}
					if (GameUtils.isOperational()) {
						showHelp();
						return;
					}
					clearScreens();
					String[] rentArgs;
					// Rent arguments must hold all nine fields in the order built by case 192, or
					// nothing is sent. The popups have already been closed by then.
					if ((rentArgs = (String[]) menu.getUserData()) == null || rentArgs.length < 9) {
						return;
					}
					DataLoader.sendCommand(new StringBuffer().append("xrentplayer ").append(rentArgs[0]).append(" ").append(rentArgs[1])
							.append(" ").append(rentArgs[2]).append(" ").append(rentArgs[3]).append(" ").append(rentArgs[4])
							.append(" ").append(rentArgs[5]).append(" ").append(rentArgs[6]).append(" ").append(rentArgs[7])
							.append(" ").append(rentArgs[8]).toString());
					restartWaiting(15);
				} else if (action == 1) {
					removeItem(menu);
				}
				return;
			}
			case 196: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					if (!GameUtils.text(54).equals(selected)) {
						// Only text 54 proceeds and text 55 closes the menu. Any other selection
						// leaves the dialog open. Cases 197 and 200 behave the same.
						if (GameUtils.text(55).equals(selected)) {
							removeItem(menu);
						}
						return;
					}
					if (GameUtils.isOperational()) {
						showHelp();
						return;
					}
					removeItem(menu);
					HireListPanel panel = (HireListPanel) menu.getUserData();
					Unit mercenary = panel.getSelected();
					String command = new StringBuffer().append("xremovesoldier ").append(mercenary.id).toString();
					panel.onShow();
					DataLoader.sendCommand(command);
					restartWaiting(15);
					// The mercenary is dropped from the client list right after the request is
					// sent, without waiting for the reply. The panel indices are then reset so the
					// selection returns to the top entry before the row is removed and the panel
					// redrawn.
					lastTick = 0L;
					choiceForm.removeElement(mercenary);
					panel.count = panel.items.size() - 1;
					panel.scrollOffset = 0;
					panel.selectedIndex = 0;
					panel.removeItem(mercenary);
					panel.recalcLayout();
				} else if (action == 1) {
					removeItem(menu);
				}
				return;
			}
			case 197: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					if (!GameUtils.text(54).equals(selected)) {
						if (GameUtils.text(55).equals(selected)) {
							removeItem(menu);
						}
						return;
					}
					if (GameUtils.isOperational()) {
						showHelp();
						return;
					}
					removeItem(menu);
					Unit mercenary = (Unit) menu.getUserData();
					DataLoader.sendCommand(new StringBuffer().append("xbuysoldier ").append(mercenary.templateId).toString());
					restartWaiting(15);
				} else if (action == 1) {
					removeItem(menu);
				}
				return;
			}
			case 198:
				handleBattleMenu((TournamentScreen) widget, action);
				return;
			case 199:
				handleWatchChoice((TournamentScreen2) widget, action);
				return;
			case 200: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					if (!GameUtils.text(54).equals(selected)) {
						if (GameUtils.text(55).equals(selected)) {
							removeItem(menu);
						}
						return;
					}
					if (GameUtils.isOperational()) {
						showHelp();
						return;
					}
					removeItem(menu);
					ItemInfo match = (ItemInfo) menu.getUserData();
					DataLoader.sendCommand(new StringBuffer().append("xapplymatch ").append(match.id).toString());
					restartWaiting(15);
				} else if (action == 1) {
					removeItem(menu);
				}
				return;
			}
			case 202: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					if (!GameUtils.text(54).equals(selected)) {
						if (GameUtils.text(55).equals(selected)) {
							removeItem(menu);
						}
						return;
					}
					removeItem(menu);
					// This confirm sends without checking Res.isBusy first, unlike the
					// neighbouring dialogs.
					DataLoader.sendRequest(DataLoader.buildSelectUrl(((Integer) menu.getUserData()).intValue(), selectedSlot));
					restartWaiting(35);
				} else if (action == 1) {
					removeItem(menu);
				}
				return;
			}
			case 203:
				handleConfirmCommand((ListWidget) widget, action);
				return;
			case 204: {
				ListWidget menu = (ListWidget) widget;
				if (action == 0) {
					String selected = menu.getSelection();
					if (GameUtils.text(54).equals(selected)) {
						if (GameUtils.isOperational()) {
							showHelp();
							return;
						}
						// Unlike the sibling dialogs, this one calls awaitResponse before sending.
						// bidPending is set only after the send. A busy state returns before
						// removeMenu, so the menu stays open; every other path, including action
						// 1, closes it.
						String request = DataLoader.buildOpUrl((byte) 2, ((MailDetailView) menu.getUserData()).mail.index);
						restartWaiting(22);
						DataLoader.sendRequest(request);
						bidPending = true;
					}
				}
				removeItem(menu);
				return;
			}
			case 205:
				onMenuItemChosen((ListWidget) widget, action);
				return;
			case 206:
				handleTravelMenu((MailListScreen) widget, action);
				return;
			case 207:
				handlePetMenu((MailComposePanel) widget, action);
				return;
			case 208:
				showBlessingOptions((MarriageListScreen) widget, action);
				return;
			case 209:
				handleMarriageMenu((ListWidget) widget, action);
				return;
			case 210:
				handleBlessMenu((ListWidget) widget, action);
				return;
			case 211:
				handleCeremonyMenu((ListWidget) widget, action);
				return;
			case 212:
				handleAppointmentMenu((MarriageListView) widget, action);
				return;
			case 213:
				handleWeddingApplyMenu((ListWidget) widget, action);
				return;
			case 215:
				handleWeddingInviteMenu((ListWidget) widget, action);
				return;
			case 216:
				handleWeddingStartMenu((ListWidget) widget, action);
				return;
			case 217:
				handleVowMenu((ListWidget) widget, action);
				return;
			case 220:
				handleEngagementMenu((ListWidget) widget, action);
				return;
			case 221:
				handleGardenMenu((ListWidget) widget, action);
				return;
			case 222:
				handleHomeUpgradeMenu((ListWidget) widget, action);
				return;
			case 223:
				handleHotSpringMenu((ListWidget) widget, action);
				return;
			case 225:
				handleItemListMenu((ListWidget) widget, action);
				return;
			case 226:
				handleSellAllConfirm((ListWidget) widget, action);
				return;
			case 227: {
				SocialPanel panel = (SocialPanel) widget;
				if (action == 0) {
					// Tab 1 opens a sub-menu for each row, and row 4 requests marriage data
					// directly. Other rows do nothing.
					if (panel.tabIndex == 1) {
						int row = panel.getSelected(1);
						Vector vector = new Vector<>();
						switch (row) {
							case 0:
								vector.addElement(GameUtils.text(71));
								vector.addElement(GameUtils.text(148));
								vector.addElement(GameUtils.text(697));
								if (vector.size() != 0) {
									String[] labels = new String[vector.size()];
									vector.copyInto(labels);
									int width;
									// The popup width is the widest label plus 4, raised to at
									// least 100 and then capped at the screen width minus 20. For
									// example, a widest label of 60 gives 100, and 200 on a
									// 176-wide screen gives 156. On screens narrower than 120 the
									// cap wins and the width drops below 100.
									if ((width = GameUtils.maxTextWidth(labels) + 4) < 100) {
										width = 100;
									}
									if (width >= GameRenderer.screenWidth - 20) {
										width = GameRenderer.screenWidth - 20;
									}
									ListWidget popup = new ListWidget(-1, -1, width, GameRenderer.centerY - 10, labels);
									popup.applyAltColors();
									popup.type = 228;
									popup.setOffset((byte) 0, (byte) 1);
									popup.setListener(this);
									pushScreen(popup);
								}
								break;
							case 1:
								// Partner actions need a partner who is online. Otherwise a
								// message is shown and no popup opens.
								if (!panel.isEmpty && GameState.socialInfo.spouseOnline) {
									vector.addElement(GameUtils.text(16));
									vector.addElement("\u4f20\u9001");
									vector.addElement(GameUtils.text(697));
									if (vector.size() != 0) {
										String[] labels = new String[vector.size()];
										vector.copyInto(labels);
										int width;
										if ((width = GameUtils.maxTextWidth(labels) + 4) < 100) {
											width = 100;
										}
										if (width >= GameRenderer.screenWidth - 20) {
											width = GameRenderer.screenWidth - 20;
										}
										ListWidget popup = new ListWidget(-1, -1, width, GameRenderer.centerY - 10, labels);
										popup.applyAltColors();
										popup.type = 229;
										popup.setOffset((byte) 0, (byte) 1);
										popup.setListener(this);
										pushScreen(popup);
									}
									break;
								}
								showMessage(GameUtils.text(327),
										"\u60a8\u8fd8\u6ca1\u6709\u4f34\u4fa3\u6216\u4f34\u4fa3\u4e0d\u5728\u7ebf",
										true);
								return;
							case 2:
								vector.addElement("\u67e5\u770b\u5f53\u5929\u4e2d\u5f0f\u5a5a\u793c");
								vector.addElement("\u67e5\u770b\u5f53\u5929\u897f\u5f0f\u5a5a\u793c");
								vector.addElement(GameUtils.text(697));
								if (vector.size() != 0) {
									String[] labels = new String[vector.size()];
									vector.copyInto(labels);
									int width;
									if ((width = GameUtils.maxTextWidth(labels) + 4) < 100) {
										width = 100;
									}
									if (width >= GameRenderer.screenWidth - 20) {
										width = GameRenderer.screenWidth - 20;
									}
									ListWidget popup = new ListWidget(-1, -1, width, GameRenderer.centerY - 10, labels);
									popup.applyAltColors();
									popup.type = 211;
									popup.setOffset((byte) 0, (byte) 1);
									popup.setListener(this);
									pushScreen(popup);
								}
								break;
							case 3:
								vector.addElement("\u65b0\u5a5a\u73a9\u5bb6\u5217\u8868");
								vector.addElement(GameUtils.text(697));
								if (vector.size() != 0) {
									String[] labels = new String[vector.size()];
									vector.copyInto(labels);
									int width;
									if ((width = GameUtils.maxTextWidth(labels) + 4) < 100) {
										width = 100;
									}
									if (width >= GameRenderer.screenWidth - 20) {
										width = GameRenderer.screenWidth - 20;
									}
									ListWidget popup = new ListWidget(-1, -1, width, GameRenderer.centerY - 10, labels);
									popup.applyAltColors();
									popup.type = 209;
									popup.setOffset((byte) 0, (byte) 1);
									popup.setListener(this);
									pushScreen(popup);
								}
								break;
							case 4:
								DataLoader.sendRequest(DataLoader.buildOperationRequest(-1, (byte) 0));
								restartWaiting(91);
								return;
							default:
								return;
						}
					} else if (panel.tabIndex == 2) {
						int row = panel.getSelected(2);
						// With no house name (null or empty) only row 0 does anything. It records
						// houseRequestType 1 before asking for a house.
						if (GameState.socialInfo.houseName == null || GameState.socialInfo.houseName.equals("")) {
							switch (row) {
								case 0:
									lastFlag = 1;
									DataLoader.sendRequest(DataLoader.buildGuildUrl(1, 1, 0, null));
									restartWaiting(84);
									break;
								default:
									break;
							}
							return;
						}
						switch (row) {
							case 0:
								DataLoader.sendRequest(DataLoader.buildTypeUrl(1, DataLoader.localPlayer.homeId));
								restartWaiting(83);
								return;
							case 1:
								DataLoader.sendRequest(DataLoader.buildPlayerDetailRequest());
								restartWaiting(26);
								break;
							default:
								break;
						}
					}
				}
				return;
			}
			case 228: {
				ListWidget menu = (ListWidget) widget;
				if (action == 1) {
					removeItem(menu);
					return;
				}
				String selected = menu.getSelection();
				if (action == 0) {
					if (GameUtils.text(148).equals(selected)) {
						openPage(1);
						return;
					}
					if (GameUtils.text(71).equals(selected)) {
						// The list always restarts at page 0, with 20 entries per page.
						pageIndex2 = 0;
						DataLoader.sendRequest(DataLoader.buildItemListUrl((byte) 1, (byte) 0, (byte) pageIndex2, (byte) 20, 0));
						restartWaiting(40);
						return;
					}
					if (GameUtils.text(697).equals(selected)) {
						removeItem(menu);
					}
				}
				return;
			}
			case 229: {
				ListWidget menu = (ListWidget) widget;
				if (action == 1) {
					removeItem(menu);
					return;
				}
				String selected = menu.getSelection();
				if (action == 0) {
					if (GameUtils.text(16).equals(selected)) {
						lastMessage = GameState.socialInfo.spouseName;
						showScreen((short) 109, false);
						return;
					}
					if ("\u4f20\u9001".equals(selected)) {
						Item2 ring;
						// Only the first bag item with this id is used. If there is none, a
						// message is shown instead.
						if ((ring = DataLoader.localPlayer.info.findItem(46557)) != null) {
							useItem(ring, false);
							return;
						}
						showMessage(GameUtils.text(327),
								"\u4f60\u8fd8\u6ca1\u6709\u7ed3\u5a5a\u6212\u6307\u6216\u8005\u6ca1\u6709\u653e\u5728\u80cc\u5305\u5185",
								true);
					} else if (GameUtils.text(697).equals(selected)) {
						removeItem(menu);
					}
				}
				return;
			}
			case 230:
				handleNewlywedMenu((ListWidget) widget, action);
				return;
			default:
				break;
		}
	}

	/**
	 * Popup 28 lists the entries of shop type 2 (Config.onShopMenu); the chosen entry's number is sent
	 * as a type-2 request (Config.onNameEntered).
	 */
	private void onNameEntered(Screen source, int action) {
		if (action == 0) {
			String text;
			if ((text = source.getSelection()) == null) {
				return;
			}
			removeItem(source);
			DataLoader.sendRequest(DataLoader.buildGuildUrl(0, 2, GameUtils.parseIntOr(text, 0), null));
			startWaiting(false);
		}
	}

	/**
	 * True, and asks through prompt 102, when the local player holds less than required = {stat,
	 * amount} (Config.isMissingItems). The prompt names the short currency as GC.20's prompts 102
	 * do (stat 15: text 1035 with {0, 0}, stat 16: text 1036 with {1, 0}); its text 0 answer opens
	 * that recharge page (onPageSelect).
	 */
	private boolean isMissingItems(int[] required) {
		if (GameState.hasItems(required)) {
			return false;
		}
		int currency = required[0] - 15;
		createDialog((short) 102, GameUtils.text(1035 + currency) + GameUtils.text(756), GameUtils.pairLabelsB, false,
				new int[]{currency, 0});
		return true;
	}

	// Prompt 102: text 0 opens the page its data names, {-1, 0} when the data is missing or short.
	private void onPageSelect(ListWidget popup, int action) {
		if (action == 0) {
			String selected = popup.getSelection();
			removeItem(popup);
			if (GameUtils.text(0).equals(selected)) {
				int[] args;
				if ((args = (int[]) popup.getUserData()) == null || args.length < 2) {
					args = new int[]{-1, 0};
				}
				requestChannel(args[0], args[1]);
			}
		}
	}

	/**
	 * Dialog 103 (GC.27, buying a slot move): confirm 694 moves the slot into the group once the
	 * price is held. The data is {slot, group}.
	 */
	private void onPlaceConfirm(ListWidget popup, int action) {
		if (action == 1) {
			removeItem(popup);
			return;
		}
		if (action == 0) {
			String selected = popup.getSelection();
			removeItem(popup);
			if (GameUtils.text(694).equals(selected)) {
				int[] args;
				if ((args = (int[]) popup.getUserData()) == null || args.length < 2) {
					showMessage(GameUtils.text(328), GameUtils.errorText(-3), true);
					return;
				}
				if (isMissingItems(GameUtils.slotPrice)) {
					return;
				}
				int slot = args[0];
				byte group = (byte) args[1];
				SlotMenu slots;
				if ((slots = SlotMenu.instance) != null) {
					// The slot is moved locally before the command is sent.
					slots.applyEffect(slot, group);
					appendLogLine(GameUtils.text(371) + slot + " " + group + " true");
				}
			}
		}
	}

	// Dialog 104 (GC.27, buying a slot clear): confirm 694 clears the slot {slot} once the price is held.
	private void onRemoveConfirm(ListWidget popup, int action) {
		if (action == 1) {
			removeItem(popup);
			return;
		}
		if (action == 0) {
			String selected = popup.getSelection();
			removeItem(popup);
			if (GameUtils.text(694).equals(selected)) {
				int[] args;
				if ((args = (int[]) popup.getUserData()) == null || args.length < 1) {
					showMessage(GameUtils.text(328), GameUtils.errorText(-3), true);
					return;
				}
				if (isMissingItems(GameUtils.slotPrice)) {
					return;
				}
				int slot = args[0];
				SlotMenu slots;
				if ((slots = SlotMenu.instance) != null) {
					// Here the command is sent first and the slot cleared locally afterwards.
					appendLogLine(GameUtils.text(372) + slot + " true");
					slots.clearSlot(slot);
				}
			}
		}
	}

	/**
	 * Account menu 105 (GC.13 showYesNoPrompt/showOptionDialog): 759 sends the {number, text} pair of
	 * the menu data as a message with the account name appended, 760 opens a 30-character form over
	 * the menu, 696 closes the menu and 1003 closes every screen.
	 */
	private void onAccountMenu(ListWidget popup, int action) {
		if (action == 0) {
			String selected = popup.getSelection();
			if (GameUtils.text(759).equals(selected)) {
				removeItem(popup);
				String[] args;
				if ((args = (String[]) popup.getUserData()) != null && args.length >= 2) {
					if (!sendSms(args[0], args[1] + "," + DataLoader.userName)) {
						showMessage(GameUtils.text(328), GameUtils.text(1161), true);
					}
					return;
				}
				showMessage(GameUtils.text(328), GameUtils.errorText(-3), true);
				return;
			}
			if (GameUtils.text(760).equals(selected)) {
				showTextForm(GameUtils.text(760), GameUtils.text(1160), "", 30, 1);
				setDisplay(form);
				return;
			}
			if (GameUtils.text(696).equals(selected)) {
				removeItem(popup);
				return;
			}
			if (GameUtils.text(1003).equals(selected)) {
				clearScreens();
			}
		}
	}

	// Dialog 106 (an account not registered yet, name starting with text 1153): 694 starts the registration.
	private void onRegisterConfirm(ListWidget popup, int action) {
		if (action == 1) {
			removeItem(popup);
			return;
		}
		if (action == 0) {
			String selected = popup.getSelection();
			removeItem(popup);
			if (GameUtils.text(694).equals(selected)) {
				onRegisterClick();
			}
		}
	}

	/**
	 * Exit dialogs 107 and 165: text 54 asks run() to stop (state 99). Popup 165 also clears the
	 * session and gives exit mode 2, any other exit dialog mode 3.
	 */
	private void onExitConfirm(ListWidget popup, int action) {
		if (action == 0) {
			String selected = popup.getSelection();
			removeItem(popup);
			if (GameUtils.text(54).equals(selected)) {
				if (popup.type == 165) {
					GameState.clearSession();
					pendingState2 = 2;
				} else {
					pendingState2 = 3;
				}
				chatIndex = 99;
			}
		}
	}

	/**
	 * Choice 108 (GC.19): text 54 sends the command of the label kept in pendingLabel (79, 80 or
	 * 935); any other label sends nothing. Every screen closes either way, as on cancel.
	 */
	private void onActionConfirm(ListWidget popup, int action) {
		if (action == 1) {
			clearScreens();
			return;
		}
		if (action == 0) {
			String selected = popup.getSelection();
			removeItem(popup);
			if (GameUtils.text(54).equals(selected)) {
				if (GameUtils.text(79).equals(pendingLabel)) {
					appendLogLine(GameUtils.text(368));
				} else if (GameUtils.text(80).equals(pendingLabel)) {
					appendLogLine(GameUtils.text(369));
				} else if (GameUtils.text(935).equals(pendingLabel)) {
					appendLogLine("xfarmdelete");
				}
				clearScreens();
			}
		}
	}

	/**
	 * Fee confirm 100 (GC.19): 694 sends command text 750 once the fee is held, 696 and cancel close
	 * the dialog.
	 */
	private void onPurchaseConfirm(ListWidget popup, int action) {
		if (action == 1) {
			removeItem(popup);
			return;
		}
		if (action == 0) {
			String selected = popup.getSelection();
			if (GameUtils.text(696).equals(selected)) {
				removeItem(popup);
				return;
			}
			if (GameUtils.text(694).equals(selected)) {
				removeItem(popup);
				if (isMissingItems(GameUtils.purchaseRequirement)) {
					return;
				}
				appendLogLine(GameUtils.text(750));
			}
		}
	}

	/**
	 * Prompt 120 (GC.15 showPrompt): the data is {entryId, ownerId}. 43 closes, 186 shows the details
	 * over the menu, 187 removes the entry.
	 */
	private void onEntryMenu(ListWidget popup, int action) {
		if (action == 0) {
			int[] args;
			if ((args = (int[]) popup.getUserData()) != null && args.length >= 2) {
				int entryId = args[0];
				int ownerId = args[1];
				String selected = popup.getSelection();
				if (GameUtils.text(43).equals(selected)) {
					removeItem(popup);
					return;
				}
				if (GameUtils.text(186).equals(selected)) {
					String details = GameUtils.text(548) + "," + GameUtils.text(498) + ":" + ownerId + ","
							+ GameUtils.text(550) + ":" + entryId;
					showMessage(GameUtils.text(549), details, true);
					return;
				}
				if (GameUtils.text(187).equals(selected)) {
					removeItem(popup);
					Auth.removePending(entryId);
				}
				return;
			}
			removeItem(popup);
		}
	}

	/**
	 * Error prompt 34 of state 255 (lastError and text 1068): confirming leaves the program (state
	 * 99), as the other version's error screen does on key 5 or #. Back (action 1) keeps the prompt.
	 */
	private void onAction34(int action) {
		if (action == 0) {
			chatIndex = 99;
		}
	}

	/**
	 * Prompt 125 (GC.27, text 85 on a group list entry): confirming sends the join request for the
	 * group kept in currentGroupId, built as dialog 109 builds its join request.
	 */
	private void onAction125() {
		DataLoader.sendRequest(DataLoader.buildTeamUrl(currentGroupId));
		startWaiting(false);
	}

	/**
	 * Menu 44: nothing in this version opens a menu of type 44 or says what its entries do, so any
	 * answer just closes it.
	 */
	private void onMenu44(ListWidget menu, int action) {
		removeItem(menu);
	}

	/**
	 * Team menu 128 (GC.9 menu action 32, the team names): what a chosen team starts is not in the
	 * program, so any answer just closes the menu.
	 */
	private void onMenu128(ListWidget menu, int action) {
		removeItem(menu);
	}

	/**
	 * Notice menu 118 of the group page (GC.28 handleSlotMenu, row 4; GameUtils.noticeLabels), as
	 * the other version's notice menu: 916 shows the group's notice (its note), 917 opens the text
	 * form 54 over it for members of that group only (cases 10/11 of the group page test the same).
	 */
	private void onWidget118(Screen widget, int action) {
		if (action == 1) {
			popCurrentScreen();
			return;
		}
		String selected;
		UnitInfo group = GameState.currentGuild;
		if (action != 0 || (selected = widget.getSelection()) == null || group == null) {
			return;
		}
		if (GameUtils.text(916).equals(selected)) {
			popCurrentScreen();
			String notice = group.note;
			if (notice == null || notice.equals("")) {
				notice = "--";
			}
			showMessage(GameUtils.text(916), notice, true);
			return;
		}
		if (GameUtils.text(917).equals(selected)) {
			if (group.unitId <= 0 || group.unitId != DataLoader.localPlayer.hitBonus) {
				showMessage(GameUtils.text(328), GameUtils.text(1028), true);
				return;
			}
			if (GameUtils.isOperational()) {
				showHelp();
				return;
			}
			showForm((byte) 54, group.name + "-" + GameUtils.text(917), group.note, null, null, false);
		}
	}

	/**
	 * Row of the slot list 173 (GC.24 showRoleSlots: the child slots of the viewed player): asks
	 * for the details of the unit in that slot with the r=43 request, shown by reply 43 as the
	 * pet details (actionType 2, as GC.26 applyPetOption asks for them).
	 */
	private void requestDetails(int playerId, int row) {
		Unit2 player = DataLoader.leader;
		if (player == null || player.id != playerId || player.children == null || row < 0 || row >= player.children.size()) {
			return;
		}
		Unit2 child;
		if ((child = (Unit2) player.children.elementAt(row)) == null) {
			return;
		}
		actionType = 2;
		DataLoader.sendRequest(DataLoader.buildPetUrl(playerId, child.id));
		startWaiting(false);
	}

	/**
	 * Entry 148 at row index of a popup menu: the on/off option menu (60, labels 985/984), placed
	 * by that row as GC.19 places it for the same label.
	 */
	private void openPage(int index) {
		createListMenu(115, 5 + index * GameUtils.lineHeight, GameUtils.maxTextWidth(GameUtils.optionItems) + 4, -1, GameUtils.optionItems);
	}
}
