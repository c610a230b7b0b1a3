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
	private Player3 cursorSprite = null;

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

	/**
	 * Runs when a shop-style screen's command fires. Option 1 leaves the screen, option 0 acts on
	 * the selected action, and any other option is ignored. Nothing happens at all while there is
	 * no inventory.
	 */
	private void handleItemCommand(Screen curScr, int option) {
		ShopItemScreen lastScreen = (ShopItemScreen) curScr;
		Inventory bag;
		if ((bag = GameState.getInventory()) == null) {
			return;
		}

		if (option == 1) {
			if (lastScreen.screenId == 12 || lastScreen.screenId == 14
					|| lastScreen.screenId == 47) {
				bag.reset();
			}

			GameState.targetId = -1;
			this.closeScreen();
			if (lastScreen.screenId == 45) {
				this.openPanel(0);
				return;
			}
			return;
		}

		if (option != 0) {
			return;
		}

		switch (lastScreen.screenId) {
		case 10:
		case 153: {
			// Screens 10 and 153 share this flow, and 153 is the farm variant. Farm items can be
			// sold only there, and non-farm items only on screen 10.
			boolean farmShop = lastScreen.screenId == 153;
			String action = lastScreen.getSelectedAction();
			if (bag != null) {
				ActionQueue request;
				// Actions 1, 138 and 139 buy from the list. Actions 44, 136 and 137 sell an owned
				// item. Any other action returns without queueing anything.
				if (!Strings.get(1).equals(action)
						&& !Strings.get(138).equals(action)
						&& !Strings.get(139).equals(action)) {
					Item2 item;
					if (!Strings.get(44).equals(action)
							&& !Strings.get(136).equals(action)
							&& !Strings.get(137).equals(action)
							|| (item = lastScreen.getOwnItem()) == null) {
						return;
					}

					if (farmShop && !item.isFarmItem()) {
						this.showMessage(Strings.get(7),
								Strings.get(1349), true);
						break;
					}

					if (!farmShop && item.isFarmItem()) {
						this.showMessage(Strings.get(7),
								Strings.get(1352), true);
						break;
					}

					if (item.isValuable() && Strings.isSecurityLocked()) {
						this.promptSecurityLock();
						break;
					}

					short count = 1;
					// Action 137 sells the whole stack; the others sell one.
					if (Strings.get(137).equals(action)) {
						count = item.count;
					}

					request = ActionQueue.createTrade((byte) 2,
							(byte) count, (byte) 0,
							(short) GameState.targetId,
							lastScreen.getOwnItemId(),
							GameState.player.roleId);
					request.apply();
					if (farmShop) {
						this.showMessage(Strings.get(327),
								Strings.get(340) + item.name + "x" + count
										+ "," + Strings.get(1350)
										+ item.sellPrice * count, true);
					} else {
						this.showMessage(Strings.get(327),
								Strings.get(340) + item.name + "x" + count
										+ "," + Strings.get(341)
										+ item.sellPrice * count, true);
					}

				} else {
					Item2 item;
					if ((item = lastScreen.getListItem()) == null) {
						return;
					}

					byte npcType;
					// Buying from an NPC of type 11 needs a positive credit or bonus point
					// balance.
					if ((npcType = GameState.getNpcType(GameState.targetId)) == 11
							&& GameState.player.creditPoints <= 0
							&& GameState.player.bonusPoints <= 0) {
						this.showMessage(Strings.get(327),
								Strings.get(1377) + Strings.get(1379), true);
						break;
					}

					boolean hasPrice = item.goldPrice > 0
							|| item.silverPrice > 0;
					if (hasPrice && Strings.isSecurityLocked()) {
						this.promptSecurityLock();
						break;
					}

					int amount = 1;
					// Action 139 buys ten at once; the others buy one.
					if (Strings.get(139).equals(action)) {
						amount = 10;
					}

					// A stackable item needs only one free slot whatever the amount. Anything else
					// needs one slot per unit, so buying 10 of a non-stackable item needs 10 free
					// slots.
					if (bag.freeSlots() < (item.isStackable() ? 1 : amount)) {
						this.showMessage(Strings.get(327),
								Strings.get(1015), true);
						break;
					}

					boolean enoughGold = true;
					// Gold is checked on its own so the dialog below can tell a gold shortfall
					// from a silver or copper one.
					if (GameState.player.gold < item.goldPrice * amount) {
						enoughGold = false;
					}

					boolean affordable = false;
					if (GameState.player.gold >= item.goldPrice * amount
							&& GameState.player.silver >= item.silverPrice
									* amount
							&& GameState.player.copper >= item.copperPrice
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
								Strings.get(267) + Strings.get(756),
								Strings.dialogOptions, false, options);
						break;
					}

					// Farm points are checked only after the coin check, and only on the farm
					// screen.
					if (farmShop
							&& GameState.player.farmPoints < item.farmPrice
									* amount) {
						this.showMessage(Strings.get(7),
								Strings.get(1351), true);
						break;
					}

					request = ActionQueue.createTrade((byte) 1,
							(byte) amount, GameState.tradeFlag,
							(short) GameState.targetId,
							lastScreen.getListItemId(),
							GameState.player.roleId);
					request.apply();
					String costText;
					if (farmShop) {
						// A zero farm price shows the free text instead of a cost line.
						if (item.farmPrice <= 0) {
							costText = Strings.get(329);
						} else {
							costText = Strings.get(330) + Strings.get(929)
									+ item.farmPrice * amount;
						}

					} else if (item.goldPrice <= 0 && item.silverPrice <= 0
							&& item.copperPrice <= 0) {
						costText = Strings.get(329);
					} else {
						String prefix = "\n" + Strings.get(330);
						costText = prefix
								+ Strings.formatCurrency(
										item.goldPrice * amount,
										item.silverPrice * amount,
										item.copperPrice * amount, "", " ",
										false);
					}

					this.showMessage(Strings.get(327),
							Strings.get(331)
									+ "\n"
									+ ColoredText.colorize(item.name + "x"
											+ amount, 65535) + costText, true);
				}

				// Every refusal above leaves the switch with break, so only a completed buy or
				// sell reaches this queueing step. By then both branches have set request.
				ActionQueue.pending.addElement(request);
				// Trades are sent with (true, 6). Farm store transfers below use (false, 5).
				GameState.sendActions(true, (byte) 6);
			}
			return;
		}
		case 11: {
			String action = lastScreen.getSelectedAction();
			if (!Strings.get(1).equals(action)
					&& !Strings.get(138).equals(action)
					&& !Strings.get(139).equals(action)
					&& !Strings.get(56).equals(action)) {
				Item2 item;
				if (("\u5ba0\u7269\u8d44\u6599".equals(action) || "\u5ba0\u7269\u6280\u80fd"
						.equals(action))
						&& (item = lastScreen.getListItem()) != null
						&& item.isPet()) {
					int petId = item.getPetId();
					int targetId = GameState.targetId;
					Player3 target = GameState.findPlayer(targetId);
					if (target != null) {
						this.showPetDetails(targetId, petId, action);
						GameState.petOwnerName = target.name;
					}
				}
			} else {
				Item2 item;
				if ((item = lastScreen.getListItem()) != null) {
					lastScreen.quantity = 1;
					// Within the quantity branch, 139 preselects ten and 56 preselects the whole
					// stack.
					if (Strings.get(139).equals(action)) {
						lastScreen.quantity = 10;
					} else if (Strings.get(56).equals(action)) {
						lastScreen.quantity = (byte) item.count;
					}

					ListWidget list = this.openListDialog((short) 205,
							new String[] { lastScreen.describe(item) },
							Strings.listOptions, false, null, true);
					list.show();
					// This dialog carries the screen as its data, while the dialog on screen 45
					// carries the item.
					list.setData((Object) lastScreen);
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
			String action = lastScreen.getSelectedAction();
			if (bag != null) {
				if (Strings.get(837).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getOwnItem()) != null) {
						if (item.isBound()) {
							this.showMessage(Strings.get(327),
									Strings.get(1041), true);
							break;
						}

						if (item.isValuable() && Strings.isSecurityLocked()) {
							this.promptSecurityLock();
							break;
						}

						Item2 formItem = item;
						GameCanvas canvas = this;
						if (formItem != null) {
							// The form's OK and menu commands come back to this canvas as its
							// command listener. The quantity field takes up to 3 digits and each
							// price field up to 10.
							canvas.form = new Form(Strings.get(816) + ":"
									+ formItem.name);
							if (formItem.isStackable() && formItem.count > 1) {
								TextField field = new TextField(
										Strings.get(545) + "(1-"
												+ formItem.count + ")", "1", 3,
										2);
								canvas.form.append(field);
							} else {
								TextField field = new TextField(
										Strings.get(545) + "(1-"
												+ formItem.count + ")", "1", 3,
										2);
								canvas.form.append(field);
							}

							String note = Strings.get(1234) + Strings.get(1235);
							TextField field = new TextField(Strings.get(397)
									+ "(" + Strings.get(863) + ")", "0", 10, 2);
							canvas.form.append(field);
							TextField field1 = new TextField(Strings.get(398)
									+ "(" + Strings.get(863) + ")", "0", 10, 2);
							canvas.form.append(field1);
							TextField field2 = new TextField(Strings.get(399)
									+ "(" + Strings.get(863) + ")", "0", 10, 2);
							canvas.form.append(field2);
							canvas.form.append(note);
							((Displayable) canvas.form).addCommand(cmdOk);
							((Displayable) canvas.form).addCommand(cmdMenu);
							((Displayable) canvas.form)
									.setCommandListener(canvas);
						}

						this.showDisplayable((Displayable) this.form);
						break;
					}
				} else if (Strings.get(839).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getListItem()) != null) {
						// Screens 14 and 46 both drop the entry from the shared item list before
						// sending the removal request of type 2.
						if (lastScreen.screenId != 14) {
							if (lastScreen.screenId == 46) {
								GameState.itemList.removeElement(item);
								GameState.send(GameState.buildItemRequest(
										(byte) 2, item.listingId, -1));
								setWaiting(false);
							}
							break;
						}

						GameState.itemList.removeElement(item);
						GameState.send(GameState.buildItemRequest((byte) 2,
								item.listingId, -1));
						setWaiting(false);
					}
				} else {
					// Any other action leaves the screen: it resets the bag and clears the target
					// and the item list.
					bag.reset();
					GameState.targetId = -1;
					GameState.itemList = null;
					this.closeScreen();
				}
			}
			return;
		}
		case 45: {
			String action;
			if ((action = lastScreen.getSelectedAction()) != null) {
				if (Strings.get(1).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getListItem()) != null) {
						lastScreen.quantity = 1;
						if (Strings.get(139).equals(action)) {
							lastScreen.quantity = 10;
						} else if (Strings.get(56).equals(action)) {
							lastScreen.quantity = (byte) item.count;
						}

						ListWidget list = this.openListDialog((short) 203,
								new String[] { lastScreen.describe(item) },
								Strings.listOptions, false, null, true);
						list.show();
						list.setData(item);
						break;
					}
				} else if (!"\u5ba0\u7269\u8d44\u6599".equals(action)
						&& !"\u5ba0\u7269\u6280\u80fd".equals(action)) {
					// Paging moves pageIndex by one and asks for 30 entries. A stored search name
					// replaces the category browse (type 3) with a name search (type 2).
					if (Strings.get(97).equals(action)) {
						cursorY++;
						String request = GameState.buildPageRequest(3,
								Strings.categoryId(Strings.currentCategory),
								null, cursorY, 30);
						if (GameState.searchName != null) {
							request = GameState.buildPageRequest(2, 0,
									GameState.searchName, cursorY, 30);
						}

						GameState.send(request);
						setWaiting(false);
						break;
					}

					if (Strings.get(98).equals(action)) {
						cursorY--;
						String request = GameState.buildPageRequest(3,
								Strings.categoryId(Strings.currentCategory),
								null, cursorY, 30);
						if (GameState.searchName != null) {
							request = GameState.buildPageRequest(2, 0,
									GameState.searchName, cursorY, 30);
						}

						GameState.send(request);
						setWaiting(false);
					}
				} else {
					Item2 item;
					if ((item = lastScreen.getListItem()) != null
							&& item.isPet()) {
						// Pets listed here have no known owner, so -1 and a placeholder name are
						// used.
						this.showPetDetails(-1, item.getPetId(), action);
						GameState.petOwnerName = " --";
						break;
					}
				}
			}
			return;
		}
		case 47: {
			String action = lastScreen.getSelectedAction();
			if (bag != null) {
				if (Strings.get(838).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getOwnItem()) != null) {
						if (item.isTradeRestricted()) {
							this.showMessage(Strings.get(327),
									Strings.get(1041), true);
							return;
						}

						// This screen asks for the security lock on any item, not only on valuable
						// ones.
						if (Strings.isSecurityLocked()) {
							this.promptSecurityLock();
							return;
						}

						Item2 formItem = item;
						GameCanvas canvas = this;
						if (formItem != null) {
							canvas.form = new Form(Strings.get(847) + ":"
									+ formItem.name);
							// Only stackable items get an editable quantity; others are fixed at
							// 1.
							if (formItem.isStackable()) {
								TextField field = new TextField(
										Strings.get(545), "1", 3, 2);
								canvas.form.append(field);
							} else {
								canvas.form.append(Strings.get(545) + ":1");
							}

							String note = Strings.get(1234);
							TextField field = new TextField(Strings.get(397),
									"0", 10, 2);
							canvas.form.append(field);
							TextField field1 = new TextField(Strings.get(398),
									"0", 10, 2);
							canvas.form.append(field1);
							TextField field2 = new TextField(Strings.get(399),
									"0", 10, 2);
							canvas.form.append(field2);
							canvas.form.append(note);
							((Displayable) canvas.form).addCommand(cmdOk);
							((Displayable) canvas.form).addCommand(cmdMenu);
							((Displayable) canvas.form)
									.setCommandListener(canvas);
						}

						this.showDisplayable((Displayable) this.form);
						return;
					}
					break;
				}

				if (Strings.get(827).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getListItem()) != null) {
						// Clearing the listing and resyncing the bag is all it takes to take an
						// item back off this screen.
						item.clearListing();
						bag.sync(GameState.itemList);
						return;
					}
					break;
				}

				bag.reset();
				GameState.itemList = null;
				this.closeScreen();
			}
			break;
		}
		case 154: {
			String action = lastScreen.getSelectedAction();
			if (bag != null) {
				ActionQueue request = null;
				if (Strings.get(947).equals(action)) {
					Item2 item;
					if (!(item = lastScreen.getOwnItem()).isFarmItem()) {
						this.showMessage(Strings.get(7),
								Strings.get(1348), true);
						break;
					}

					// Transfer type 5 moves an owned farm item into the store and type 6 moves it
					// back. Both move the whole count, and the screen list is updated before the
					// request goes out.
					request = ActionQueue.createTransfer((byte) 5, (byte) 3,
							item.id, item.count, GameState.player.roleId);
					lastScreen.items.addElement(item);
				} else if (Strings.get(948).equals(action)) {
					Item2 item = lastScreen.getListItem();
					request = ActionQueue.createTransfer((byte) 6, (byte) 3,
							item.id, item.count, GameState.player.roleId);
					lastScreen.items.removeElement(item);
				} else if (Strings.get(44).equals(action)
						|| Strings.get(136).equals(action)
						|| Strings.get(137).equals(action)) {
					Item2 item;
					if ((item = lastScreen.getStoreItem()) != null) {
						if (!item.isFarmItem()) {
							this.showMessage(Strings.get(7),
									Strings.get(1349), true);
							break;
						}

						if (item.isValuable() && Strings.isSecurityLocked()) {
							this.promptSecurityLock();
							break;
						}

						short count = 1;
						if (Strings.get(137).equals(action)) {
							count = item.count;
						}

						// Sales from the farm store go to the fixed target id 3999 rather than the
						// current target.
						ActionQueue sale = ActionQueue.createTrade((byte) 2,
								(byte) count, (byte) 0, (short) 3999, item.id,
								GameState.player.roleId);
						// The sale is applied locally first, so the count check below sees the
						// remaining stack. An entry sold down to zero is dropped from the store
						// list.
						sale.apply();
						if (item.count == 0) {
							lastScreen.items.removeElement(item);
						}

						this.showMessage(Strings.get(327),
								Strings.get(340) + item.name + "x" + count
										+ ","
										+ "\u5f97\u5230\u519c\u573a\u70b9"
										+ item.sellPrice * count, true);
						ActionQueue.pending.addElement(sale);
						GameState.sendActions(true, (byte) 6);
						break;
					}
					return;
				}

				if (request != null) {
					ActionQueue.pending.addElement(request);
					GameState.sendActions(false, (byte) 5);
					setWaiting(false);
				}
			}
			return;
		}
		case 219: {
			String action = lastScreen.getSelectedAction();
			if (bag != null) {
				if ("\u653e\u5165\u5bb6\u5ead\u4ed3\u5e93".equals(action)) {
					if (Strings.isSecurityLocked()) {
						this.promptSecurityLock();
						break;
					}

					// The put is refused once the shown store list has reached the store's
					// capacity.
					if (lastScreen.items.size() >= GameState.homeStoreCapacity) {
						this.showMessage(
								Strings.get(327),
								"\u4ed3\u5e93\u5df2\u6ee1\uff0c\u8bf7\u53d6\u51fa\u90e8\u5206\u7269\u54c1\u540e\uff0c\u91cd\u65b0\u653e\u5165!",
								true);
						break;
					}

					Item2 item;
					// The item and its count are kept before the put command goes out, because the
					// command carries only id and serial number.
					battleState = item = lastScreen.getOwnItem();
					playerLevel = item.count;
					GameState.sendCommand("xhomestore_put " + item.id + " "
							+ item.serialNo);
					setWaiting(false);
					break;
				}

				if ("\u4ece\u5bb6\u5ead\u4ed3\u5e93\u53d6\u51fa".equals(action)) {
					if (Strings.isSecurityLocked()) {
						this.promptSecurityLock();
						break;
					}

					Item2 item;
					if (bag.freeSlots() < ((item = lastScreen.getListItem())
							.isStackable() ? (short) 1 : item.listedCount)) {
						this.showMessage(Strings.get(327),
								Strings.get(1015), true);
						break;
					}

					GameState.sendCommand("xhomestore_get " + item.storeId);
					setWaiting(false);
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
			String text = dialog.getSelectedText();
			if (!Strings.get(54).equals(text)) {
				this.closeListDialog(dialog);
				return;
			}

			Item2 item = (Item2) dialog.getData();
			boolean hasPrice = item.listedGold > 0 || item.listedSilver > 0;
			// Refusing here returns before the dialog is closed, so the purchase dialog stays up
			// behind the lock prompt.
			if (hasPrice && Strings.isSecurityLocked()) {
				this.promptSecurityLock();
				return;
			}

			this.closeListDialog(dialog);
			Inventory bag = GameState.getInventory();
			if (bag.freeSlots() < (item.isStackable() ? (short) 1
					: item.listedCount)) {
				this.showMessage(Strings.get(327), Strings.get(1015), true);
				return;
			}

			boolean affordable = false;
			if (GameState.player.gold >= item.listedGold
					&& GameState.player.silver >= item.listedSilver
					&& GameState.player.copper >= item.listedCopper) {
				affordable = true;
			}

			if (!affordable) {
				this.showMessage(Strings.get(327), Strings.get(267), true);
				return;
			}

			// The listing fields are cleared locally before the buy request is sent. A retry on
			// the same item then sees a zero count and zero price.
			item.listedCount = 0;
			item.listedGold = 0;
			item.listedSilver = 0;
			item.listedCopper = 0;
			GameState.send(GameState.buildItemRequest((byte) 1,
					item.listingId, -1));
			setWaiting(false);
		} else if (option == 1) {
			this.closeListDialog(dialog);
		}
	}

	private void showSkillMenu() {
		// Entry 0 is a fixed label. Entries 1 to 4 name skill levels 1 to 4 with their cost, using
		// the same point unit text as the farm price.
		String[] options = new String[5];
		options[0] = Strings.get(43);
		for (int level = 1; level < 5; ++level) {
			options[level] = Skill.getName(level) + "("
					+ Skill.getCost(level) + Strings.get(929) + ")";
		}

		ListWidget list = this.openListDialog((short) 158, null, options,
				true, null, false);
		list.show();
		this.showMessage(Strings.get(7), Strings.get(1295), false);
	}

	/**
	 * Action 45 opens a listing form for an owned item and action 46 withdraws a listing. Any
	 * other action submits every current listing in one request.
	 */
	private void handleStallCommand(ShopItemScreen lastScreen, Inventory bag) {
		String action = lastScreen.getSelectedAction();
		if (bag == null) {
			return;
		}

		if (Strings.get(45).equals(action)) {
			Item2 item;
			if ((item = lastScreen.getOwnItem()) == null) {
				return;
			}

			if (item.isBound()) {
				this.showMessage(Strings.get(327), Strings.get(1041), true);
				return;
			}

			if (item.isValuable() && Strings.isSecurityLocked()) {
				this.promptSecurityLock();
				return;
			}

			Item2 formItem = item;
			GameCanvas canvas = this;
			if (formItem != null) {
				canvas.form = new Form(Strings.get(544) + ":" + formItem.name);
				// The form is prefilled with the item's count and current prices. Quantity is
				// limited to 2 digits.
				TextField field = new TextField(Strings.get(545), ""
						+ formItem.count, 2, 2);
				canvas.form.append(field);
				TextField field1 = new TextField(Strings.get(397), ""
						+ formItem.goldPrice, 10, 2);
				canvas.form.append(field1);
				TextField field2 = new TextField(Strings.get(398), ""
						+ formItem.silverPrice, 10, 2);
				canvas.form.append(field2);
				TextField field3 = new TextField(Strings.get(399), ""
						+ formItem.copperPrice, 10, 2);
				canvas.form.append(field3);
				((Displayable) canvas.form).addCommand(cmdOk);
				((Displayable) canvas.form).addCommand(cmdMenu);
				((Displayable) canvas.form).setCommandListener(canvas);
			}

			this.showDisplayable((Displayable) this.form);
			return;
		}

		if (Strings.get(46).equals(action)) {
			Item2 item = lastScreen.getListItem();
			item.clearListing();
			bag.sync(GameState.itemList);
			return;
		}

		// The bag is synced first so the item list reflects the current listings. An empty list
		// shows a message and sends nothing.
		bag.sync(GameState.itemList);
		int size;
		if ((size = GameState.itemList.size()) == 0) {
			this.showMessage(Strings.get(327), Strings.get(1042), true);
			return;
		}

		String listings = "";
		for (int index = 0; index < size; index++) {
			Item2 item;
			// Null entries are skipped. Each listing is appended in list order into one string.
			if ((item = (Item2) GameState.itemList.elementAt(index)) != null) {
				listings = listings
						+ GameState.formatListing((byte) item.id,
								(byte) item.listedCount, item.listedGold,
								item.listedSilver, item.listedCopper,
								item.serialNo);
			}
		}

		String request = GameState.buildListingRequest(listings);
		setWaiting(false);
		GameState.send(request);
	}
}
