package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener, Listener {
	private static Command cmdRight = null;

	private static byte KEY_NUM7 = -1;
	private static byte key = -1;
	private static Command cmdOk;
	private static Command cmdMenu;
	private static Command cmdExit;
	private static Command cmdConfirm;

	private static Command cmdCancel3;

	private static Command cmdBack2;

	private static int cacheSize = 0;
	private static long lastUpdateTime = 0L;
	private static int frameCounter = 0;
	public static int cursorX = 0;
	public static int pageIndex = 0;
	private Form form = null;
	public static long lastTick = 0L;
	public static long startTime;
	private int clipX;
	private int focusIndex;
	private Unit2 cursorSprite = null;

	public static String statusText2 = "";
	public static int[] buffer;
	private int mapWidth;
	public static String pendingText = null;
	public static final String[] spriteNamesA = { "npc_9013.spr",
			"npc_9015.spr", "npc_9017.spr", "npc_9019.spr" };

	public static final String[] spriteNamesB = { "npc_9014.spr",
			"npc_9016.spr", "npc_9018.spr", "npc_9020.spr" };
	private static Graphics screenGraphics;
	private static int tickCount = 0;
	public static int cameraX = 0;
	public static int cursorY = 0;
	public static int cameraY = 0;
	private static short lastKey = -1;
	public static int pendingCount = 0;
	private static boolean canMove = true;
	public static boolean renderEnabled = true;

	public static HitArea bgImage = null;

	private static int keyHeight;
	private static int areaWidth;

	public static int cpuLoad = 0;
	public static String bannerText = "";
	public static Vector messageList = new Vector();

	private byte cursorMode = 0;

	// item last sent to the home store, with its count at that moment
	private static Item2 battleState;
	public static short playerLevel;
	// size of the home store (screen 219); a put is refused once the list has reached it
	private static int homeStoreCapacity;
	// name of a market name search, null while browsing by category (screens 45/85)
	private static String searchKeyword = null;

	/**
	 * Runs when a shop-style screen's command fires. Option 1 leaves the screen, option 0 acts on
	 * the selected action, and any other option is ignored. Nothing happens at all while there is
	 * no inventory.
	 */
	private void handleItemCommand(Screen curScr, int option) {
		ShopItemScreen lastScreen = (ShopItemScreen) curScr;
		Inventory bag;
		if ((bag = DataLoader.getItemTable()) == null) {
			return;
		}

		if (option == 1) {
			if (lastScreen.type == 12 || lastScreen.type == 14
					|| lastScreen.type == 47) {
				bag.clearSlots();
			}

			DataLoader.selectedId = -1;
			this.popCurrentScreen();
			if (lastScreen.type == 45) {
				this.showStatsDialog(0);
				return;
			}
			return;
		}

		if (option != 0) {
			return;
		}

		switch (lastScreen.type) {
		case 10:
		case 153: {
			// Screens 10 and 153 share this flow, and 153 is the farm variant. Farm items can be
			// sold only there, and non-farm items only on screen 10.
			boolean farmShop = lastScreen.type == 153;
			String action = lastScreen.getSelection();
			if (bag != null) {
				Command2 request;
				// Actions 1, 138 and 139 buy from the list. Actions 44, 136 and 137 sell an owned
				// item. Any other action returns without queueing anything.
				if (!GameUtils.text(1).equals(action)
						&& !GameUtils.text(138).equals(action)
						&& !GameUtils.text(139).equals(action)) {
					Item2 item;
					if (!GameUtils.text(44).equals(action)
							&& !GameUtils.text(136).equals(action)
							&& !GameUtils.text(137).equals(action)
							|| (item = lastScreen.getBagItem()) == null) {
						return;
					}

					if (farmShop && !item.isFarmItem()) {
						this.showMessage(GameUtils.text(7),
								GameUtils.text(1349), true);
						break;
					}

					if (!farmShop && item.isFarmItem()) {
						this.showMessage(GameUtils.text(7),
								GameUtils.text(1352), true);
						break;
					}

					if (item.isValuable() && GameUtils.isOperational()) {
						this.promptSecurityLock();
						break;
					}

					short count = 1;
					// Action 137 sells the whole stack; the others sell one.
					if (GameUtils.text(137).equals(action)) {
						count = item.count;
					}

					request = Command2.newShopOp((byte) 2,
							(byte) count,
							(short) DataLoader.selectedId,
							lastScreen.getBagSlot(),
							DataLoader.localPlayer.id);
					request.execute();
					if (farmShop) {
						this.showMessage(GameUtils.text(327),
								GameUtils.text(340) + item.displayName + "x" + count
										+ "," + GameUtils.text(1350)
										+ item.value * count, true);
					} else {
						this.showMessage(GameUtils.text(327),
								GameUtils.text(340) + item.displayName + "x" + count
										+ "," + GameUtils.text(341)
										+ item.value * count, true);
					}

				} else {
					Item2 item;
					if ((item = lastScreen.getShopItem()) == null) {
						return;
					}

					byte npcType;
					// Buying from an NPC of type 11 needs a positive credit or bonus point
					// balance.
					if ((npcType = GameState.getNpcType(DataLoader.selectedId)) == 11
							&& DataLoader.localPlayer.creditPoints <= 0
							&& DataLoader.localPlayer.bonusPoints <= 0) {
						this.showMessage(GameUtils.text(327),
								GameUtils.text(1377) + GameUtils.text(1379), true);
						break;
					}

					boolean hasPrice = item.timeA > 0
							|| item.timeB > 0;
					if (hasPrice && GameUtils.isOperational()) {
						this.promptSecurityLock();
						break;
					}

					int amount = 1;
					// Action 139 buys ten at once; the others buy one.
					if (GameUtils.text(139).equals(action)) {
						amount = 10;
					}

					// A stackable item needs only one free slot whatever the amount. Anything else
					// needs one slot per unit, so buying 10 of a non-stackable item needs 10 free
					// slots.
					if (bag.countEmpty() < (item.isConsumable() ? 1 : amount)) {
						this.showMessage(GameUtils.text(327),
								GameUtils.text(1015), true);
						break;
					}

					boolean enoughGold = true;
					// Gold is checked on its own so the dialog below can tell a gold shortfall
					// from a silver or copper one.
					if (DataLoader.localPlayer.fireAffinity < item.timeA * amount) {
						enoughGold = false;
					}

					boolean affordable = false;
					if (DataLoader.localPlayer.fireAffinity >= item.timeA * amount
							&& DataLoader.localPlayer.waterAffinity >= item.timeB
									* amount
							&& DataLoader.localPlayer.earthAffinity >= item.timeC
									* amount) {
						affordable = true;
					}

					if (!affordable) {
						// The dialog options show which currency ran short. {1, 0} means gold
						// covers the price but silver or copper does not, and {0, 0} means gold
						// itself is short.
						int[] options = { 1, 0 };
						if (!enoughGold) {
							options = new int[] { 0, 0 };
						}

						this.createDialog((short) 102,
								GameUtils.text(267) + GameUtils.text(756),
								GameUtils.pairLabelsB, false, options);
						break;
					}

					// Farm points are checked only after the coin check, and only on the farm
					// screen.
					if (farmShop
							&& DataLoader.localPlayer.farmPoints < item.farmPrice
									* amount) {
						this.showMessage(GameUtils.text(7),
								GameUtils.text(1351), true);
						break;
					}

					request = Command2.newShopOp((byte) 1,
							(byte) amount,
							(short) DataLoader.selectedId,
							lastScreen.getShopSlot(),
							DataLoader.localPlayer.id);
					request.execute();
					String costText;
					if (farmShop) {
						// A zero farm price shows the free text instead of a cost line.
						if (item.farmPrice <= 0) {
							costText = GameUtils.text(329);
						} else {
							costText = GameUtils.text(330) + GameUtils.text(929)
									+ item.farmPrice * amount;
						}

					} else if (item.timeA <= 0 && item.timeB <= 0
							&& item.timeC <= 0) {
						costText = GameUtils.text(329);
					} else {
						String prefix = "\n" + GameUtils.text(330);
						costText = prefix
								+ GameUtils.buildCountText(
										item.timeA * amount,
										item.timeB * amount,
										item.timeC * amount, "", " ",
										false);
					}

					this.showMessage(GameUtils.text(327),
							GameUtils.text(331)
									+ "\n"
									+ ColoredText.wrapColor(item.displayName + "x"
											+ amount, 65535) + costText, true);
				}

				// Every refusal above leaves the switch with break, so only a completed buy or
				// sell reaches this queueing step. By then both branches have set request.
				Command2.alertList.addElement(request);
				// Trades are sent with (true, 6). Farm store transfers below use (false, 5).
				DataLoader.sendUpdateSimple(true, (byte) 6);
			}
			return;
		}
		case 11: {
			String action = lastScreen.getSelection();
			if (!GameUtils.text(1).equals(action)
					&& !GameUtils.text(138).equals(action)
					&& !GameUtils.text(139).equals(action)
					&& !GameUtils.text(56).equals(action)) {
				Item2 item;
				if (("\u5ba0\u7269\u8d44\u6599".equals(action) || "\u5ba0\u7269\u6280\u80fd"
						.equals(action))
						&& (item = lastScreen.getShopItem()) != null
						&& item.isKeyItem()) {
					int petId = item.linkId;
					int targetId = DataLoader.selectedId;
					Unit2 target = DataLoader.getObject(targetId);
					if (target != null) {
						this.applyPetOption(targetId, petId, action);
						petOwnerName = target.name;
					}
				}
			} else {
				Item2 item;
				if ((item = lastScreen.getShopItem()) != null) {
					lastScreen.panelType = 1;
					// Within the quantity branch, 139 preselects ten and 56 preselects the whole
					// stack.
					if (GameUtils.text(139).equals(action)) {
						lastScreen.panelType = 10;
					} else if (GameUtils.text(56).equals(action)) {
						lastScreen.panelType = (byte) item.count;
					}

					ListWidget list = this.createDialog((short) 205,
							new String[] { lastScreen.buildPurchaseInfo(item) },
							GameUtils.pairLabelsC, false, null, true);
					list.applyAltColors();
					// This dialog carries the screen as its data, while the dialog on screen 45
					// carries the item.
					list.setUserData((Object) lastScreen);
					break;
				}
			}
			return;
		}
		case 12:
			this.handleStallCommand(lastScreen, bag);
			return;
		case 14:
		case 46: {
			String action = lastScreen.getSelection();
			if (bag != null) {
				if (GameUtils.text(837).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getBagItem()) != null) {
						if (item.isLocked()) {
							this.showMessage(GameUtils.text(327),
									GameUtils.text(1041), true);
							break;
						}

						if (item.isValuable() && GameUtils.isOperational()) {
							this.promptSecurityLock();
							break;
						}

						Item2 formItem = item;
						GameCanvas canvas = this;
						if (formItem != null) {
							// The form's OK and menu commands come back to this canvas as its
							// command listener. The quantity field takes up to 3 digits and each
							// price field up to 10.
							canvas.form = new Form(GameUtils.text(816) + ":"
									+ formItem.displayName);
							if (formItem.isConsumable() && formItem.count > 1) {
								TextField field = new TextField(
										GameUtils.text(545) + "(1-"
												+ formItem.count + ")", "1", 3,
										2);
								canvas.form.append(field);
							} else {
								TextField field = new TextField(
										GameUtils.text(545) + "(1-"
												+ formItem.count + ")", "1", 3,
										2);
								canvas.form.append(field);
							}

							String note = GameUtils.text(1234) + GameUtils.text(1235);
							TextField field = new TextField(GameUtils.text(397)
									+ "(" + GameUtils.text(863) + ")", "0", 10, 2);
							canvas.form.append(field);
							TextField field1 = new TextField(GameUtils.text(398)
									+ "(" + GameUtils.text(863) + ")", "0", 10, 2);
							canvas.form.append(field1);
							TextField field2 = new TextField(GameUtils.text(399)
									+ "(" + GameUtils.text(863) + ")", "0", 10, 2);
							canvas.form.append(field2);
							canvas.form.append(note);
							((Displayable) canvas.form).addCommand(cmdOk);
							((Displayable) canvas.form).addCommand(cmdMenu);
							((Displayable) canvas.form)
									.setCommandListener(canvas);
						}

						this.setDisplay((Displayable) this.form);
						break;
					}
				} else if (GameUtils.text(839).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getShopItem()) != null) {
						// Screens 14 and 46 both drop the entry from the shared item list before
						// sending the removal request of type 2.
						if (lastScreen.type != 14) {
							if (lastScreen.type == 46) {
								DataLoader.emptyList.removeElement(item);
								DataLoader.sendRequest(DataLoader.buildMonsterUrl(
										(byte) 2, item.orderId, -1));
								startWaiting(false);
							}
							break;
						}

						DataLoader.emptyList.removeElement(item);
						DataLoader.sendRequest(DataLoader.buildMonsterUrl((byte) 2,
								item.orderId, -1));
						startWaiting(false);
					}
				} else {
					// Any other action leaves the screen: it resets the bag and clears the target
					// and the item list.
					bag.clearSlots();
					DataLoader.selectedId = -1;
					DataLoader.emptyList = null;
					this.popCurrentScreen();
				}
			}
			return;
		}
		case 45: {
			String action;
			if ((action = lastScreen.getSelection()) != null) {
				if (GameUtils.text(1).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getShopItem()) != null) {
						lastScreen.panelType = 1;
						if (GameUtils.text(139).equals(action)) {
							lastScreen.panelType = 10;
						} else if (GameUtils.text(56).equals(action)) {
							lastScreen.panelType = (byte) item.count;
						}

						ListWidget list = this.createDialog((short) 203,
								new String[] { lastScreen.buildPurchaseInfo(item) },
								GameUtils.pairLabelsC, false, null, true);
						list.applyAltColors();
						list.setUserData(item);
						break;
					}
				} else if (!"\u5ba0\u7269\u8d44\u6599".equals(action)
						&& !"\u5ba0\u7269\u6280\u80fd".equals(action)) {
					// Paging moves pageIndex by one and asks for 30 entries. A stored search name
					// replaces the category browse (type 3) with a name search (type 2).
					if (GameUtils.text(97).equals(action)) {
						cursorY++;
						String request = DataLoader.buildValueUrl(3,
								GameUtils.filters[0],
								null, cursorY, 30);
						if (searchKeyword != null) {
							request = DataLoader.buildValueUrl(2, 0,
									searchKeyword, cursorY, 30);
						}

						DataLoader.sendRequest(request);
						startWaiting(false);
						break;
					}

					if (GameUtils.text(98).equals(action)) {
						cursorY--;
						String request = DataLoader.buildValueUrl(3,
								GameUtils.filters[0],
								null, cursorY, 30);
						if (searchKeyword != null) {
							request = DataLoader.buildValueUrl(2, 0,
									searchKeyword, cursorY, 30);
						}

						DataLoader.sendRequest(request);
						startWaiting(false);
					}
				} else {
					Item2 item;
					if ((item = lastScreen.getShopItem()) != null
							&& item.isKeyItem()) {
						// Pets listed here have no known owner, so -1 and a placeholder name are
						// used.
						this.applyPetOption(-1, item.linkId, action);
						petOwnerName = " --";
						break;
					}
				}
			}
			return;
		}
		case 47: {
			String action = lastScreen.getSelection();
			if (bag != null) {
				if (GameUtils.text(838).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getBagItem()) != null) {
						if (item.isLocked()) {
							this.showMessage(GameUtils.text(327),
									GameUtils.text(1041), true);
							return;
						}

						// This screen asks for the security lock on any item, not only on valuable
						// ones.
						if (GameUtils.isOperational()) {
							this.promptSecurityLock();
							return;
						}

						Item2 formItem = item;
						GameCanvas canvas = this;
						if (formItem != null) {
							canvas.form = new Form(GameUtils.text(847) + ":"
									+ formItem.displayName);
							// Only stackable items get an editable quantity; others are fixed at
							// 1.
							if (formItem.isConsumable()) {
								TextField field = new TextField(
										GameUtils.text(545), "1", 3, 2);
								canvas.form.append(field);
							} else {
								canvas.form.append(GameUtils.text(545) + ":1");
							}

							String note = GameUtils.text(1234);
							TextField field = new TextField(GameUtils.text(397),
									"0", 10, 2);
							canvas.form.append(field);
							TextField field1 = new TextField(GameUtils.text(398),
									"0", 10, 2);
							canvas.form.append(field1);
							TextField field2 = new TextField(GameUtils.text(399),
									"0", 10, 2);
							canvas.form.append(field2);
							canvas.form.append(note);
							((Displayable) canvas.form).addCommand(cmdOk);
							((Displayable) canvas.form).addCommand(cmdMenu);
							((Displayable) canvas.form)
									.setCommandListener(canvas);
						}

						this.setDisplay((Displayable) this.form);
						return;
					}
					break;
				}

				if (GameUtils.text(827).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getShopItem()) != null) {
						// Clearing the listing and resyncing the bag is all it takes to take an
						// item back off this screen.
						item.clearPending();
						bag.listStackables(DataLoader.emptyList);
						return;
					}
					break;
				}

				bag.clearSlots();
				DataLoader.emptyList = null;
				this.popCurrentScreen();
			}
			break;
		}
		case 154: {
			String action = lastScreen.getSelection();
			if (bag != null) {
				Command2 request = null;
				if (GameUtils.text(947).equals(action)) {
					Item2 item;
					if (!(item = lastScreen.getBagItem()).isFarmItem()) {
						this.showMessage(GameUtils.text(7),
								GameUtils.text(1348), true);
						break;
					}

					// Transfer type 5 moves an owned farm item into the store and type 6 moves it
					// back. Both move the whole count, and the screen list is updated before the
					// request goes out.
					request = Command2.newStoreOp((byte) 5, (byte) 3,
							(short) item.id, (short) item.count, DataLoader.localPlayer.id);
					lastScreen.items.addElement(item);
				} else if (GameUtils.text(948).equals(action)) {
					Item2 item = lastScreen.getShopItem();
					request = Command2.newStoreOp((byte) 6, (byte) 3,
							(short) item.id, (short) item.count, DataLoader.localPlayer.id);
					lastScreen.items.removeElement(item);
				} else if (GameUtils.text(44).equals(action)
						|| GameUtils.text(136).equals(action)
						|| GameUtils.text(137).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getSelectedItem()) != null) {
						if (!item.isFarmItem()) {
							this.showMessage(GameUtils.text(7),
									GameUtils.text(1349), true);
							break;
						}

						if (item.isValuable() && GameUtils.isOperational()) {
							this.promptSecurityLock();
							break;
						}

						short count = 1;
						if (GameUtils.text(137).equals(action)) {
							count = item.count;
						}

						// Sales from the farm store go to the fixed target id 3999 rather than the
						// current target.
						Command2 sale = Command2.newShopOp((byte) 2,
								(byte) count, (short) 3999, (short) item.id,
								DataLoader.localPlayer.id);
						// The sale is applied locally first, so the count check below sees the
						// remaining stack. An entry sold down to zero is dropped from the store
						// list.
						sale.execute();
						if (item.count == 0) {
							lastScreen.items.removeElement(item);
						}

						this.showMessage(GameUtils.text(327),
								GameUtils.text(340) + item.displayName + "x" + count
										+ ","
										+ "\u5f97\u5230\u519c\u573a\u70b9"
										+ item.value * count, true);
						Command2.alertList.addElement(sale);
						DataLoader.sendUpdateSimple(true, (byte) 6);
						break;
					}
					return;
				}

				if (request != null) {
					Command2.alertList.addElement(request);
					DataLoader.sendUpdateSimple(false, (byte) 5);
					startWaiting(false);
				}
			}
			return;
		}
		case 219: {
			String action = lastScreen.getSelection();
			if (bag != null) {
				if ("\u653e\u5165\u5bb6\u5ead\u4ed3\u5e93".equals(action)) {
					if (GameUtils.isOperational()) {
						this.promptSecurityLock();
						break;
					}

					// The put is refused once the shown store list has reached the store's
					// capacity.
					if (lastScreen.items.size() >= homeStoreCapacity) {
						this.showMessage(
								GameUtils.text(327),
								"\u4ed3\u5e93\u5df2\u6ee1\uff0c\u8bf7\u53d6\u51fa\u90e8\u5206\u7269\u54c1\u540e\uff0c\u91cd\u65b0\u653e\u5165!",
								true);
						break;
					}

					Item2 item;
					// The item and its count are kept before the put command goes out, because the
					// command carries only id and serial number.
					battleState = item = lastScreen.getBagItem();
					playerLevel = item.count;
					DataLoader.sendCommand("xhomestore_put " + item.id + " "
							+ item.code);
					startWaiting(false);
					break;
				}

				if ("\u4ece\u5bb6\u5ead\u4ed3\u5e93\u53d6\u51fa".equals(action)) {
					if (GameUtils.isOperational()) {
						this.promptSecurityLock();
						break;
					}

					Item2 item;
					if (bag.countEmpty() < ((item = lastScreen.getShopItem())
							.isConsumable() ? (short) 1 : item.pendingValue)) {
						this.showMessage(GameUtils.text(327),
								GameUtils.text(1015), true);
						break;
					}

					DataLoader.sendCommand("xhomestore_get " + item.tier);
					startWaiting(false);
					// The entry is removed locally right after the get command is sent.
					lastScreen.items.removeElement(item);
				}
			}
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Option 0 buys the listed item only when the selected text is entry 54; any other text just
	 * closes. Option 1 closes, and other options do nothing.
	 */
	private void handleConfirmCommand(ListWidget dialog, int option) {
		if (option == 0) {
			String text = dialog.getSelection();
			if (!GameUtils.text(54).equals(text)) {
				this.removeItem(dialog);
				return;
			}

			Item2 item = (Item2) dialog.getUserData();
			boolean hasPrice = item.pendingA > 0 || item.pendingB > 0;
			// Refusing here returns before the dialog is closed, so the purchase dialog stays up
			// behind the lock prompt.
			if (hasPrice && GameUtils.isOperational()) {
				this.promptSecurityLock();
				return;
			}

			this.removeItem(dialog);
			Inventory bag = DataLoader.getItemTable();
			if (bag.countEmpty() < (item.isConsumable() ? (short) 1
					: item.pendingValue)) {
				this.showMessage(GameUtils.text(327), GameUtils.text(1015), true);
				return;
			}

			boolean affordable = false;
			if (DataLoader.localPlayer.fireAffinity >= item.pendingA
					&& DataLoader.localPlayer.waterAffinity >= item.pendingB
					&& DataLoader.localPlayer.earthAffinity >= item.pendingC) {
				affordable = true;
			}

			if (!affordable) {
				this.showMessage(GameUtils.text(327), GameUtils.text(267), true);
				return;
			}

			// The listing fields are cleared locally before the buy request is sent. A retry on
			// the same item then sees a zero count and zero price.
			item.pendingValue = 0;
			item.pendingA = 0;
			item.pendingB = 0;
			item.pendingC = 0;
			DataLoader.sendRequest(DataLoader.buildMonsterUrl((byte) 1,
					item.orderId, -1));
			startWaiting(false);
		} else if (option == 1) {
			this.removeItem(dialog);
		}
	}

	/**
	 * Asks for the protection-lock password before a guarded shop action (Config.openCodeForm of the
	 * other rendering). Unlike the three-argument form, this leaves the open popups in place, so a
	 * purchase dialog stays up behind it.
	 */
	private void promptSecurityLock() {
		showForm((byte) 52, GameUtils.text(960), "", null, null, false);
	}

	private void showSkillMenu() {
		// Entry 0 is a fixed label. Entries 1 to 4 name skill levels 1 to 4 with their cost, using
		// the same point unit text as the farm price.
		String[] options = new String[5];
		options[0] = GameUtils.text(43);
		for (int level = 1; level < 5; ++level) {
			options[level] = GameUtils.farmGuardName(level) + "("
					+ GameUtils.farmGuardCost(level) + GameUtils.text(929) + ")";
		}

		ListWidget list = this.createDialog((short) 158, null, options,
				true, null, false);
		list.applyAltColors();
		this.showMessage(GameUtils.text(7), GameUtils.text(1295), false);
	}

	/**
	 * Action 45 opens a listing form for an owned item and action 46 withdraws a listing. Any
	 * other action submits every current listing in one request.
	 */
	private void handleStallCommand(ShopItemScreen lastScreen, Inventory bag) {
		String action = lastScreen.getSelection();
		if (bag == null) {
			return;
		}

		if (GameUtils.text(45).equals(action)) {
			Item2 item;
			if ((item = lastScreen.getBagItem()) == null) {
				return;
			}

			if (item.isLocked()) {
				this.showMessage(GameUtils.text(327), GameUtils.text(1041), true);
				return;
			}

			if (item.isValuable() && GameUtils.isOperational()) {
				this.promptSecurityLock();
				return;
			}

			Item2 formItem = item;
			GameCanvas canvas = this;
			if (formItem != null) {
				canvas.form = new Form(GameUtils.text(544) + ":" + formItem.displayName);
				// The form is prefilled with the item's count and current prices. Quantity is
				// limited to 2 digits.
				TextField field = new TextField(GameUtils.text(545), ""
						+ formItem.count, 2, 2);
				canvas.form.append(field);
				TextField field1 = new TextField(GameUtils.text(397), ""
						+ formItem.timeA, 10, 2);
				canvas.form.append(field1);
				TextField field2 = new TextField(GameUtils.text(398), ""
						+ formItem.timeB, 10, 2);
				canvas.form.append(field2);
				TextField field3 = new TextField(GameUtils.text(399), ""
						+ formItem.timeC, 10, 2);
				canvas.form.append(field3);
				((Displayable) canvas.form).addCommand(cmdOk);
				((Displayable) canvas.form).addCommand(cmdMenu);
				((Displayable) canvas.form).setCommandListener(canvas);
			}

			this.setDisplay((Displayable) this.form);
			return;
		}

		if (GameUtils.text(46).equals(action)) {
			Item2 item = lastScreen.getShopItem();
			item.clearPending();
			bag.listStackables(DataLoader.emptyList);
			return;
		}

		// The bag is synced first so the item list reflects the current listings. An empty list
		// shows a message and sends nothing.
		bag.listStackables(DataLoader.emptyList);
		int size;
		if ((size = DataLoader.emptyList.size()) == 0) {
			this.showMessage(GameUtils.text(327), GameUtils.text(1042), true);
			return;
		}

		String listings = "";
		for (int index = 0; index < size; index++) {
			Item2 item;
			// Null entries are skipped. Each listing is appended in list order into one string.
			if ((item = (Item2) DataLoader.emptyList.elementAt(index)) != null) {
				listings = listings
						+ GameState.formatListing((byte) item.id,
								(byte) item.pendingValue, item.pendingA,
								item.pendingB, item.pendingC,
								item.code);
			}
		}

		String request = DataLoader.buildSearchUrl(listings);
		startWaiting(false);
		DataLoader.sendRequest(request);
	}
}
