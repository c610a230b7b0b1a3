/*
 * Builds and runs a centred item panel with an optional tab bar, a scrolling item list, a title
 * row, a description box and a value strip. The constructor sizes each region from the panel
 * height, and paint reads the cursor, looks up the chosen item and redraws the title and
 * description. onKey sends keys either to the open ItemMenu popup or to the list, and builds
 * action menus, confirmation dialogs and a tab-switch menu. Confirmed choices are stored in
 * lastAction and reported through fireAction for getSelection to read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemScreen2 extends Screen {
	private TabBar2 tabBar;
	private ButtonPanel itemList;
	private TextPopup infoBox;
	/**
	 * Number of tab labels; selectSlot only accepts tab indices below it.
	 */
	private static byte tabLabelCount;

	/**
	 * Static, so each new instance resets the panel size shared by all instances; it is capped at
	 * 200 by 240 in the constructor.
	 */
	private static int panelWidth;
	private static int panelHeight;
	private int offsetX;
	private int offsetY;

	private String infoText = null;
	private String lastTitle = null;

	private int headerHeight = 5;
	private int tabBarHeight = GameUtils.lineHeight;
	private int footerHeight = HudRenderer.edgeHeight;
	private int listHeight;
	private final int rowHeight = GameUtils.lineHeight;
	private final int buttonHeight = GameUtils.lineHeight;
	private int infoHeight;

	/**
	 * Public per-instance flags; none of the code here reads or writes them.
	 */
	public boolean[] toggles = new boolean[]{false, false, false};
	private Unit player;
	/**
	 * Last option confirmed in the action or tab menu, returned by getSelection after fireAction.
	 */
	private String lastAction;
	/**
	 * Open popup; while it is set, onKey sends every key to it. Its type field picks the handling:
	 * 0 for a confirmation, 1 for the item action menu, 2 for the tab menu.
	 */
	private ItemMenu popup;
	private boolean showDetails = false;
	private Sprite2 preview;

	static {
		tabLabelCount = (byte) GameUtils.tabLabels.length;
	}

	/**
	 * Screen types 134 and 135 get no tab bar, and their tab bar height is zeroed so the regions
	 * below move up. Type 135 lists DataLoader.itemVector rather than the owner's inventory. The
	 * offsets centre the panel: on a 240-wide screen with a 200-wide panel, (240 - 200) >> 1 gives
	 * 20, because subtraction binds tighter than the shift.
	 */
	public ItemScreen2(short screenType, Unit owner, int width, int height) {
		super(screenType);
		player = owner;
		panelWidth = width > 200 ? 200 : width;
		panelHeight = height > 240 ? 240 : height;
		boolean hasTabs;
		if (!(hasTabs = screenType != 135 && screenType != 134)) {
			tabBarHeight = 0;
		}
		this.listHeight = 70;
		// the description box takes whatever height is left
		this.infoHeight = panelHeight - this.headerHeight - this.tabBarHeight - this.buttonHeight - this.footerHeight - 5
				- this.listHeight - this.rowHeight;
		if (hasTabs) {
			this.tabBar = new TabBar2(GameUtils.tabLabels, 4, this.headerHeight,
					GameUtils.maxTextWidth(GameUtils.tabLabels) + 4, this.tabBarHeight);
		}
		if (screenType != 135) {
			this.itemList = new ButtonPanel(0, this.headerHeight + this.tabBarHeight, panelWidth, this.listHeight,
					(byte) 1, owner.info, (Vector) null);
		} else {
			this.itemList = new ButtonPanel(0, this.headerHeight + this.tabBarHeight, panelWidth, this.listHeight,
					(byte) 2, (Inventory) null, DataLoader.itemVector);
		}
		this.infoBox = new TextPopup(3);
		this.infoBox.setColors(-1, -1, 6310728, 16708034);
		HudRenderer.iconSetCache = HudRenderer.readData();
		// Resetting the marker to -1 means a new screen starts with no pending slot in the type 4
		// menu.
		Inventory.emptyMarker = -1;
		this.offsetX = HudRenderer.screenWidth - panelWidth >> 1;
		this.offsetY = HudRenderer.screenHeight - panelHeight >> 1;
	}

	/**
	 * Releases the widgets, clears the inventory slots and drops the shared DataLoader tables. It
	 * is also run on the back key before fireUpdate. After this, paint skips the list and tab bar,
	 * but the infoBox reference is gone too.
	 */
	public final void onShow() {
		HudRenderer.iconSetCache = null;
		if (player.info != null) {
			player.info.clearSlots();
		}
		this.infoText = null;
		this.tabBar = null;
		this.itemList = null;
		this.infoBox = null;
		DataLoader.auxPlayer = null;
		DataLoader.slotArray = null;
		DataLoader.itemVector = null;
	}

	public final void paint(Graphics g, int left, int top) {
		// Offsets are clamped at 0, so a panel wider than the screen is drawn from the left edge
		// instead of off-screen.
		g.translate(this.offsetX > 0 ? this.offsetX : 0, this.offsetY > 0 ? this.offsetY : 0);
		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
		g.setColor(6310728);
		g.fillRect(0, 0, panelWidth, panelHeight);
		HudRenderer.drawTiledFrame(g, 0, 0, panelWidth, panelHeight, 6310728);
		if (this.tabBar != null) {
			this.tabBar.paint(g);
		}
		HudRenderer.drawCornerFlags(g, 0, 0, panelWidth, panelHeight, 1);
		if (this.itemList != null) {
			this.itemList.paint(g, true, false);
		}
		if (this.showDetails) {
			int previewX = this.posX + 10;
			int previewY = this.posY + this.headerHeight + this.tabBarHeight - 4;
			// The preview frame is drawn on the side away from the cursor. With 6 columns and the
			// cursor in column 2 (less than 3), it goes to the right at panelWidth - 54; otherwise
			// it stays on the left.
			if (this.itemList.cursorCol < this.itemList.cols >> 1) {
				previewX = panelWidth - 10 - 44;
			}
			HudRenderer.drawTiledFrame(g, previewX, previewY, 44, 58, 6311764);
			if (this.preview != null) {
				this.preview.advance();
				this.preview.paint(g, previewX + 22, previewY + 58 - 2);
			}
		}
		Item2 selected = null;
		// Type 135 reads the recipe list directly by cursor. Other types map the cursor to an
		// inventory slot through getSelectedIndex.
		if (this.type != 135) {
			short index = (short) this.getSelectedIndex();
			Inventory inventory;
			Item2 found;
			if (this.player == null) {
				found = null;
			} else if ((inventory = this.player.info) == null) {
				found = null;
			} else {
				found = inventory.getItem(index);
			}
			selected = found;
		} else {
			int index;
			if ((index = this.itemList.cursorIndex) >= 0 && index < DataLoader.itemVector.size()) {
				selected = (Item2) DataLoader.itemVector.elementAt(index);
			}
		}
		int titleY = this.headerHeight + this.tabBarHeight + this.listHeight;
		String title = GameUtils.text(318);
		if (selected != null) {
			title = selected.displayName;
			if (this.type != 135) {
				// Locked items show their required level, and consumables show their count after a
				// full-width x sign.
				if (selected.isLocked()) {
					title = new StringBuffer().append(title).append(" ").append(selected.reqLevel).append(GameUtils.text(242))
							.toString();
				} else if (selected.isConsumable()) {
					title = new StringBuffer().append(title).append("ｘ").append(selected.count).toString();
				}
			}
		}
		int titleWidth = panelWidth - 12;
		// Scrolling starts again from the beginning only when the title text changes, so a long
		// title keeps scrolling across repaints.
		if (!title.equals(this.lastTitle)) {
			HudRenderer.textScroll = 0;
		}
		this.lastTitle = title;
		g.setColor(10669212);
		HudRenderer.drawBox(g, 6, titleY, panelWidth - 12, this.rowHeight);
		g.setColor(1179678);
		HudRenderer.drawText(g, title, 6, titleY + this.rowHeight, titleWidth, true);
		String description = "";
		if (selected != null) {
			description = selected.describe();
		}
		if (this.type == 135 && selected != null) {
			description = new StringBuffer().append(GameUtils.text(883)).append(":").append("\n")
					.append(((RecipeInfo) selected).buildDetails(false)).toString();
		}
		int infoY = panelHeight - this.infoHeight - this.footerHeight - this.buttonHeight;
		// On the first paint, infoText is null, so the box is laid out empty and the description
		// appears on the next paint. The box is re-laid out only when the text changes, which
		// keeps its scroll state between frames.
		if (this.infoText == null) {
			this.infoText = "";
			this.infoBox.showMessage(this.infoText, 4, infoY, panelWidth - 8, this.infoHeight);
		} else if (description == null) {
			this.infoText = "--";
			this.infoBox.showMessage("--", 4, infoY, panelWidth - 8, this.infoHeight);
		} else if (!this.infoText.equals(description)) {
			this.infoText = description;
			this.infoBox.showMessage(this.infoText, 4, infoY, panelWidth - 8, this.infoHeight);
		}
		this.infoBox.paintBody(g, false);
		HudRenderer.drawValueStrip(g, 15578967, 4, panelHeight - this.buttonHeight - this.footerHeight + 2, panelWidth - 8,
				this.buttonHeight - 4, player.fireAffinity, player.waterAffinity, player.earthAffinity, true);
		// Undoes all translation so the popup is drawn in screen coordinates rather than panel
		// coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (this.popup != null) {
			this.popup.paint(g);
		}
	}

	/**
	 * Returns -1 without a list, and the cursor itself for type 135. For other types the slot is
	 * 20 plus 30 per tab: cursor 5 on tab 0 gives 25, and on tab 2 gives 20 + 60 + 5 = 85. Tabs
	 * outside 0 to 3 give -3.
	 */
	public final int getSelectedIndex() {
		if (this.itemList == null) {
			return -1;
		} else {
			if (this.type == 135) {
				return this.itemList.cursorIndex;
			} else {
				int tab = 0;
				if (this.tabBar != null) tab = this.tabBar.getSelected();
				// the first tab starts at slot 20, each further tab spans 30 slots
				if (tab == 0) {
					return 20 + this.itemList.cursorIndex;
				} else if (tab >= 1 && tab <= 3) {
					return 20 + tab * 30 + this.itemList.cursorIndex;
				} else {
					return -3;
				}
			}
		}
	}

	/**
	 * Type 135 bounds-checks the cursor against itemVector. Other types look the slot up in
	 * DataLoader's item table, so this can be null when nothing valid is selected.
	 */
	public final Item2 getSelectedItem() {
		if (this.type == 135) {
			Item2 item = null;
			int index;
			if ((index = this.itemList.cursorIndex) >= 0 && index < DataLoader.itemVector.size()) {
				item = (Item2) DataLoader.itemVector.elementAt(index);
			}
			return item;
		} else {
			Inventory table;
			return (table = DataLoader.getItemTable()) == null ? null : table.getItem((short) this.getSelectedIndex());
		}
	}

	public final String getSelection() {
		return this.lastAction;
	}

	public final void onKey(int keyCode, int keyParam) {
		// A key code and parameter of 0 and 0 are ignored outright.
		if (keyCode == 0 && keyParam == 0) {
			return;
		}
		if (this.popup != null) {
			if (this.popup != null) {
				// Key 65537 closes any popup. Keys 65536 and 53 confirm the highlighted entry, and
				// every other key moves inside the popup.
				if (keyCode == 65537) {
					this.popup = null;
					return;
				}
				switch (this.popup.type) {
				case 0:
					if (keyCode != 65536 && keyCode != 53) {
						this.popup.onKey(keyCode, keyParam);
						return;
					}
					// In a confirmation, the text(55) entry cancels. Any other choice fires with
					// the action already stored in lastAction by the menu that opened it.
					if (GameUtils.text(55).equals(this.popup.getSelection())) {
						this.popup = null;
						return;
					}
					this.popup = null;
					this.fireAction(0);
					return;
				case 1:
					if (keyCode != 65536 && keyCode != 53) {
						this.popup.onKey(keyCode, keyParam);
						return;
					}
					this.lastAction = this.popup.getSelection();
					if (GameUtils.text(43).equals(this.lastAction)) {
						this.popup = null;
						return;
					}
					// The text(811) check uses indexOf, so it matches both the plain entry and the
					// one prefixed with text(55). Either one toggles the preview, which is rebuilt
					// only when it is turned on.
					if (this.lastAction.indexOf(GameUtils.text(811)) >= 0) {
						this.showDetails = !this.showDetails;
						this.popup = null;
						if (this.showDetails) {
							this.preview = GameState.buildRenderState(this.player, this.preview, this.getSelectedItem());
						}
						return;
					}
					// These four actions need a yes/no confirmation: a popup of type 0 whose
					// question is text(389) followed by the action and a question mark.
					if (GameUtils.text(51).equals(this.lastAction) || GameUtils.text(52).equals(this.lastAction)
							|| GameUtils.text(152).equals(this.lastAction)
							|| GameUtils.text(153).equals(this.lastAction)) {
						// confirmation dialog for the chosen action
						int messageTop = HudRenderer.centerY - 50;
						int buttonsTop = messageTop + 50 + 5;
						this.popup = new ItemMenu(-1, buttonsTop, -1, -1, GameUtils.pairLabelsB, (int[]) null, -1,
								messageTop, -1, 50,
								new String[]{new StringBuffer().append(GameUtils.text(389)).append(this.lastAction)
										.append("?").toString()},
								null);
						this.popup.type = 0;
						this.popup.detailScrollable = false;
						this.popup.applyTheme();
						return;
					}
					if (GameUtils.text(884).equals(this.lastAction)) {
						Item2 item;
						if ((item = this.getSelectedItem()) != null) {
							String message = StringTables.replacePlaceholder(GameUtils.text(1269),
									new StringBuffer().append("").append(item.value).toString());
							int buttonsHeight;
							// Button height is capped at centerY, and message height is at least
							// centerY / 2. For example, with centerY 160, 2 labels of 20 and
							// screen height 320, this gives 40 and 80. The message then starts at
							// (320 - 80 - 40) / 2 = 100, and the buttons start at 185.
							if ((buttonsHeight = GameUtils.pairLabelsB.length * GameUtils.lineHeight) > HudRenderer.centerY) {
								buttonsHeight = HudRenderer.centerY;
							}
							int messageHeight;
							if ((messageHeight = buttonsHeight / 2) < HudRenderer.centerY / 2) {
								messageHeight = HudRenderer.centerY / 2;
							}
							int messageTop = (HudRenderer.screenHeight - messageHeight - buttonsHeight) / 2;
							int buttonsTop = messageTop + messageHeight + 5;
							this.popup = new ItemMenu(-1, buttonsTop, -1, buttonsHeight, GameUtils.pairLabelsB,
									(int[]) null, -1, messageTop, -1, messageHeight, new String[]{message},
									null);
							this.popup.type = 0;
							this.popup.applyTheme();
							return;
						}
						// Without a selected item, the switch breaks out, the popup stays open and
						// nothing fires.
						break;
					}
					if (GameUtils.text(885).equals(this.lastAction)) {
						Item2 item;
						if ((item = this.getSelectedItem()) != null) {
							String message = StringTables.replacePlaceholder(GameUtils.text(1270),
									((RecipeInfo) item).getRequirementText());
							int messageTop = HudRenderer.centerY - 75;
							int buttonsTop = messageTop + 100 + 5;
							this.popup = new ItemMenu(-1, buttonsTop, -1, -1, GameUtils.pairLabelsB, (int[]) null,
									-1, messageTop, -1, 100, new String[]{message}, null);
							this.popup.type = 0;
							this.popup.applyTheme();
							return;
						}
						break;
					}
					// Any other menu option fires at once, with no confirmation.
					this.popup = null;
					this.fireAction(0);
					return;
				// The tab menu stores the chosen tab label as lastAction and fires. It does not
				// change the tab bar itself.
				case 2:
					if (keyCode != 65536 && keyCode != 53) {
						this.popup.onKey(keyCode, keyParam);
						break;
					}
					this.lastAction = this.popup.getSelection();
					this.popup = null;
					this.fireAction(0);
					return;
				default:
					break;
				}
			}
			return;
		}
		if (this.itemList != null) {
			// The list moves first, so a visible preview is rebuilt for the item now under the
			// cursor.
			this.itemList.onKey(keyCode);
		}
		if (this.showDetails) {
			this.preview = GameState.buildRenderState(this.player, this.preview, this.getSelectedItem());
		}
		switch (keyCode) {
		case 53:
		case 65536: {
			Item2 selected;
			if ((selected = this.getSelectedItem()) != null) {
				String[] options;
				if (selected == null) {
					options = null;
				} else {
					Vector entries = new Vector();
					// The options depend on the screen type. Type 4 adds text(794) and text(795)
					// for locked items. It offers only text(177) while Inventory.emptyMarker is 0
					// to 2; otherwise it lists use and split or single actions by count.
					if (this.type == 49) {
						entries.addElement(GameUtils.text(42));
						entries.addElement(GameUtils.text(856));
					} else if (this.type == 4) {
						byte marker;
						int slotPending = (marker = Inventory.emptyMarker) >= 0 && marker < 3 ? 1 : 0;
						entries.addElement(GameUtils.text(42));
						if (selected.isLocked()) {
							entries.addElement(GameUtils.text(794));
							entries.addElement(GameUtils.text(795));
						}
						if (slotPending != 0) {
							entries.addElement(GameUtils.text(177));
						} else {
							if (selected.isConsumable()) {
								entries.addElement(GameUtils.text(51));
							}
							if (selected.isConsumable() && selected.count > 1) {
								entries.addElement(GameUtils.text(152));
								entries.addElement(GameUtils.text(153));
							} else {
								entries.addElement(GameUtils.text(52));
							}
							entries.addElement(GameUtils.text(174));
							entries.addElement(GameUtils.text(175));
							entries.addElement(GameUtils.text(176));
						}
					} else if (this.type == 134) {
						entries.addElement(GameUtils.text(43));
						entries.addElement(GameUtils.text(517));
						if (selected.isSellable()) {
							entries.addElement(GameUtils.text(884));
						}
					} else if (this.type == 135) {
						entries.addElement(GameUtils.text(43));
						entries.addElement(GameUtils.text(517));
						if (this.showDetails) {
							entries.addElement(new StringBuffer().append(GameUtils.text(55))
									.append(GameUtils.text(811)).toString());
						} else {
							entries.addElement(GameUtils.text(811));
						}
						entries.addElement(GameUtils.text(883));
						entries.addElement(GameUtils.text(885));
					}
					options = new String[entries.size()];
					entries.copyInto(options);
				}
				int menuWidth;
				// The menu is at least 100 wide, or otherwise the widest option plus 12.
				if ((menuWidth = GameUtils.maxTextWidth(options) + 12) < 100) menuWidth = 100;
				this.popup = new ItemMenu(-1, -1, menuWidth, -1, options);
				this.popup.type = 1;
				this.popup.applyTheme();
				return;
			}
			break;
		}
		case 65537:
			this.onShow();
			this.fireUpdate();
			break;
		// Lists each of the four tab labels except the current one, and is only used when a tab
		// bar exists.
		case 65539:
			if (this.tabBar != null) {
				int current = this.tabBar.getSelected();
				Vector labels = new Vector();
				if (current != 0) {
					labels.addElement(GameUtils.text(178));
				}
				if (current != 1) {
					labels.addElement(GameUtils.text(179));
				}
				if (current != 2) {
					labels.addElement(GameUtils.text(180));
				}
				if (current != 3) {
					labels.addElement(GameUtils.text(181));
				}
				String[] options = new String[labels.size()];
				labels.copyInto(options);
				int menuWidth;
				if ((menuWidth = GameUtils.maxTextWidth(options) + 12) < 100) menuWidth = 100;
				this.popup = new ItemMenu(-1, -1, menuWidth, -1, options);
				this.popup.type = 2;
				this.popup.applyTheme();
				return;
			}
			break;
		default:
			break;
		}
	}

	public final void onTick() {
		if (this.infoBox != null) {
			this.infoBox.onTick();
		}
	}

	/**
	 * Tab is slot + 1, and any negative slot maps to tab 0. For example, slot 2 selects tab 3 and
	 * sets the list's baseIndex to 90. A tab at or beyond tabLabelCount is ignored.
	 */
	public final void selectSlot(int slot) {
		int tab = 0;
		if (slot >= 0) {
			tab = slot + 1;
		}
		if (tab >= 0 && tab < tabLabelCount) {
			if (this.tabBar != null) {
				this.tabBar.setSelected(tab);
			}
			if (this.itemList != null) {
				this.itemList.reset();
			}
			if (this.itemList != null) {
				this.itemList.baseIndex = tab * 30;
			}
		}
	}
}
