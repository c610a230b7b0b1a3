package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.Card;
import game.GameWorld;
import game.HudRenderer;
import game.ItemBag;
import game.Log;
import game.MonsterModel;

/**
 * Implements the shop scene with a multi-step transaction UI.
 * 
 * Four operation kinds exist (10 to 13).
 * 
 * The layout is divided into structured sections from top to bottom: Title Header, 
 * Shop Item Grid, Item Name/Price Bar, Dynamic Stat Bar, Footer Prompt Bar, 
 * the Player's Bag Grid and the player's money bar. A separate interaction menu
 * is spawned upon selection.
 */
public final class ShopLayer extends Widget
{
	/** Standard row height. */
	private static final int rowHeight = Log.fontHeight - 2;
	private static final int headerHeight = rowHeight;
	private static int bodyHeight;
	private static final int priceHeight = rowHeight;
	private static final int statsHeight = rowHeight;
	private static final int descHeight = rowHeight;
	private static final int footerHeight = rowHeight;
	private static int footerPadding;
	private static final int borderWidth = HudRenderer.commandPanelHeight;

	public String title = Log.text(289);
	private ItemGridPanel activePanel;

	private ItemGridPanel shopPanel;

	private ItemGridPanel bagPanel;

	private ListWindow popupMenu;
	private MenuPanel subMenu;

	private MonsterModel model;

	private Vector items;

	/**
	 * Constructs the shop instance factoring in geometric offsets and data binding.
	 *
	 * @param type The operation kind of this instance (10 to 13).
	 * @param model A reference to the player's model containing bag data.
	 * @param items The list of available items to display in the shop grid pane.
	 * @param w The target pixel width of the container.
	 * @param h The target pixel height of the container.
	 */
	public ShopLayer(byte type, MonsterModel model, Vector items, int w,
			int h)
	{
		super(type);
		// Item icons are loaded for the life of this layer and released again in reset().
		HudRenderer.itemIcons = HudRenderer.loadItemIcons();

		if (type < 10 || type > 13)
			Log.debug("Wrong shopLayer type:" + kind);

		this.model = model;
		this.items = items;

		// Width and height are capped at 176 by 220; smaller screens keep the passed sizes.
		width = w > 176 ? 176 : w;
		height = h > 220 ? 220 : h;

		// The two grid panels share the height left after the fixed rows and border; the odd pixel
		// is dropped. Example: height 220, rowHeight 10, borderWidth 20 gives (220 - 70) >> 1 = 75
		// each. These fields are static, so the latest instance sets them for all.
		footerPadding = bodyHeight = (height - (headerHeight + priceHeight + statsHeight + descHeight + footerHeight
				+ borderWidth)) >> 1;

		// init item panels
		shopPanel = new ItemGridPanel(0, // X
				headerHeight, // Y
				width, bodyHeight, (byte) 2, null, this.items);
		shopPanel.mode = 2;

		bagPanel = new ItemGridPanel(0, // X
				height - borderWidth - footerHeight - footerPadding, // Y
				width, footerPadding, (byte) 1, this.model.bag, this.items);
		bagPanel.mode = 1;

		// Kind 12 starts with focus on the bag grid; every other kind starts on the shop grid.
		if (type == 12)
			activePanel = bagPanel;
		else
			activePanel = shopPanel;
	}

	public final void reset()
	{
		HudRenderer.itemIcons = null;

		switch (kind)
		{
			// Only kind 10 replaces the global shop item list when the layer closes; the other
			// kinds leave it as it is.
			case 10: // clean item list
				GameWorld.shopItems = new Vector();
				break;
		}
	}

	public final void paint(Graphics g, int viewX, int viewY)
	{
		// translate left-alignment to center-alignment
		int _x = (int) ((HudRenderer.screenWidth - width) >> 1);
		int _y = (int) ((HudRenderer.screenHeight - height) >> 1);
		g.translate(_x > 0 ? _x : 0, _y > 0 ? _y : 0);
		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);

		int x = 0;
		int y = 0;

		// draw background
		HudRenderer.drawTiledFrame(g, x, y, width, height, 0x604B48);

		Card currItem;
		if (activePanel == bagPanel)
		{
			currItem = getBagItem();
		} else
		{
			currItem = getShopItem();
		}
		String itemLabel_Price = "";
		// These three values feed the stat bar, and which card fields fill them depends on the
		// kind and the focused panel. They stay 0 when nothing is selected.
		int balance_Hour_Minute = 0;
		int itemCost_Second_Millisecond = 0;
		int current_Day_Second = 0;
		if (currItem != null)
		{
			if (activePanel == bagPanel)
			{
				itemLabel_Price = currItem.label
						+ (currItem.rarity > 1 ? (" x " + currItem.rarity) : "");
				current_Day_Second = currItem.reserve1;
			} else if (kind == 12)
			{
				// Kind 12 reads its stock count from scratch4 and its stat values from scratch1 to
				// scratch3; a count of 0 or less shows the text 290 in brackets.
				itemLabel_Price = currItem.label
						+ (currItem.scratch4 <= 0 ? ("(" + Log.text(290) + ")")
								: (Log.text(291) + (currItem.scratch4 > 1 ? (" "
										+ currItem.scratch4)
										: "1")));
				balance_Hour_Minute = currItem.scratch1;
				itemCost_Second_Millisecond = currItem.scratch2;
				current_Day_Second = currItem.scratch3;
			} else if (kind == 11 || kind == 13)
			{
				// Kinds 11 and 13 use rarity as the stock count and the reserveU to reserveW
				// fields as stat values.
				itemLabel_Price = currItem.label
						+ (currItem.rarity <= 0 ? ("(" + Log.text(290) + ")")
								: (Log.text(291) + (currItem.rarity > 1 ? (" "
										+ currItem.rarity)
										: "1")));
				balance_Hour_Minute = currItem.reserveU;
				itemCost_Second_Millisecond = currItem.reserveV;
				current_Day_Second = currItem.reserveW;
			} else
			{
				// Any other shop kind appends " x n" only when rarity is above 1.
				itemLabel_Price = currItem.label
						+ (currItem.rarity > 1 ? (" x " + currItem.rarity)
								: "");
				balance_Hour_Minute = currItem.reserveU;
				itemCost_Second_Millisecond = currItem.reserveV;
				current_Day_Second = currItem.reserveW;
			}
		}

		// Title Bar
		{
			g.setColor(kind == 12 ? 0x4C9FCD : 0x957291);
			g.fillRect(x + 2, y + 2, width - 4, headerHeight - 2);

			g.setColor(0xFCF293);
			g.drawString(title, x + (width >> 1), y, Graphics.HCENTER
					| Graphics.TOP);
			y += headerHeight;
		}

		// item grid
		{
			g.setColor(kind == 12 ? 0x3B6495 : 0x65577C);
			g.fillRect(x + 2, y, width - 4, bodyHeight);

			if (shopPanel != null)
				shopPanel.paint(g, activePanel == shopPanel, false);

			y += bodyHeight;
		}

		// current item price
		{

			g.setColor(kind == 12 ? 0x293E60 : 0x433858);
			g.fillRect(x + 2, y, width - 4, priceHeight);

			g.setColor(0xE4B64F); // priceColor
			g.drawString(itemLabel_Price, x + (width >> 1), y, Graphics.HCENTER
					| Graphics.TOP);
			y += priceHeight;
		}

		// item values bar
		{
			HudRenderer.drawStatBar(g, 0xEDB757, x + 2, y, width - 2,
					statsHeight, balance_Hour_Minute, itemCost_Second_Millisecond,
					current_Day_Second);
			y += statsHeight;
		}

		// caption bar
		{
			g.setColor(0x7E6C51);
			g.fillRect(x + 2, y, width - 4, descHeight);

			g.setColor(0xFCF293);
			g.drawString(Log.text(3), x + (width >> 1), y,
					Graphics.HCENTER | Graphics.TOP);
			y += descHeight;
		}

		// Item Bag
		{
			g.setColor(0x5D4C49);
			g.fillRect(x + 2, y, width - 4, footerPadding);

			if (bagPanel != null)
				bagPanel.paint(g, activePanel == bagPanel, true);
			y += footerPadding;
		}

		// current money
		{
			HudRenderer.drawStatBar(g, 0xEDB757, x + 2, y, width - 2,
					footerHeight, model.money1, model.money2, model.money3);

			y += footerHeight;
		}

		HudRenderer.drawFrameCorners(g, 0, 0, width, height, 1);

		// reset clipped area
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		// The detail box is painted before the option menu, so the menu is drawn on top.
		if (subMenu != null)
			subMenu.paint(g, -1, -1);
		if (popupMenu != null)
			popupMenu.paint(g);

	}

	public final String getTitle()
	{
		return popupMenu != null ? popupMenu.getTitle() : null;
	}

	public final void handleKey(int command, int value)
	{
		// While the option menu is open it takes every key, and the grids do not move.
		if (popupMenu != null)
		{
			// pop interactive window
			if (command == 65537)
			{
				// return to shop menu
				subMenu = null;
				popupMenu = null;
				return;
			} else if (command == 65536
					|| command == 53)
			{
				String target = popupMenu.getTitle();

				// return to shop menu
				if (Log.text(47).equals(target))
				{
					subMenu = null;
					popupMenu = null;
					return;
				}

				// compare cards with equipments
				if (Log.text(171).equals(target)
						|| Log.text(172).equals(target))
				{
					handleCompareEquip(target);
					return;
				}

				// OTHER ACTION
				notifyAction(0);
				subMenu = null;
				popupMenu = null;
				return;
			}

			// keys 4 and 6 go to the detail box, the rest to the menu
			switch (command)
			{
				// Keys 52 and 54 scroll the detail box; every other key moves the menu selection.
				case 52:
				case 54:

					if (subMenu != null)
					{
						subMenu.handleKey(command, value);
					}
					return;

				default:
					popupMenu.handleKey(command, value);
					return;
			}
		}

		// A lone detail box blocks grid input until a confirm or back key closes it.
		if (subMenu != null)
		{
			// close textbox
			if (command == 65537
					|| command == 65536
					|| command == 53)
			{
				subMenu = null;
			}
			return;
		}

		if (activePanel == null)
			return;

		// The panel reports 2 when focus should move down to the bag and 1 when it should move up
		// to the shop.
		int radioStatus = activePanel.handleKey(command);
		// from shop panel to bag
		if (activePanel == shopPanel)
		{
			if (radioStatus == 2)
				activePanel = bagPanel;
		}
		// from bag panel to shop
		else if (activePanel == bagPanel)
		{
			if (radioStatus == 1)
				activePanel = shopPanel;
		}

		switch (command)
		{
			case 53:
				String[] options = null;
				Card item = null;
				// first panel
				if (activePanel == shopPanel)
				{
					item = getShopItem();
					if (item != null)
					{
						if (kind == 10
								|| kind == 11)
							options = buildMenuOptions(item,
									kind, false);
						else if (kind == 12)
							options = Log.shopViewOptions;
					}
				}
				// 2nd panel
				else if (activePanel == bagPanel)
				{
					item = getBagItem();

					// Items flagged as checked get no option menu, though their details are still
					// shown.
					if (item != null && !item.checked)
					{
						// set options
						if (kind == 10)
						{
							// For kind 10, a last player index of 1 to 5 gets the bag menu;
							// otherwise the sell menu depends on quantity, and a quantity of 0 or
							// less gets no menu.
							if (((GameWorld.lastPlayerIndex >= 1) && (GameWorld.lastPlayerIndex <= 5)))
							{
								options = Log.bagOptions;
							} else
							{
								if (item.rarity == 1)
									options = Log.sellOneOptions;
								else if (item.rarity > 1)
									options = Log.sellManyOptions;
								else
								{
									Log.debug("sell item,quantity wrong, q=" + item.rarity);
								}
							}
						} else if (kind == 11)
						{
							options = Log.bagOptions;
						} else if (kind == 12)
						{
							options = Log.bagViewOptions;
						}
					}

				}
				if (options != null)
				{
					popupMenu = new ListWindow(-1,
							HudRenderer.centerY + 5, 100, HudRenderer.centerY - 10,
							options);
					popupMenu.setLightTheme();
				}

				// show details
				if (item != null)
				{
					if (kind == 13)
						subMenu = MenuPanel.createAlert(
								null, item.describe());
					else
						subMenu = createTextBox(
								null, item.describe());
				}

				return;

			case 65536:
				notifyAction(0);
				break;

			case 65537:
			case 65540:
				reset();
				notifyAction(1);
				break;
			default:
		}
	}

	private String[] buildMenuOptions(Card currItem, byte itemKind, boolean isUpgrade)
	{
		Vector options = new Vector();
		// Kind 11 and items outside the special category get the single option 1; special items in
		// other kinds get options 169 and 170.
		if (itemKind == 11 || !currItem.isSpecialCategory())
		{
			options.addElement(Log.text(1));
		} else
		{
			options.addElement(Log.text(169));
			options.addElement(Log.text(170));
		}

		short equipTarget = ItemBag.getEquipTarget((short) currItem.category);
		// is equipment
		if (equipTarget != -1)
		{
			// The equip target can come back negative; the sign is dropped to get the slot index.
			// The value -1 means the item is not equipment.
			if (equipTarget < 0)
				equipTarget = (short) -equipTarget;
			// slot is occupied
			if (model.bag.slots[equipTarget] != null)
			{
				// The compare entry switches between texts 171 and 172 each time it is chosen, so
				// one choice opens the comparison and the next goes back.
				if (isUpgrade)
					options.addElement(Log.text(172));
				else
					options.addElement(Log.text(171));

			}
		}
		// The option 47 always comes last and closes the menu.
		options.addElement(Log.text(47));

		String[] array = new String[options.size()];
		options.copyInto(array);
		return array;
	}

	/**
	 * Handles the comparison menu display.
	 * @param target The operation identifier string chosen.
	 */
	private void handleCompareEquip(String target)
	{
		// get selected shop item
		Card currItem = getShopItem();
		if (currItem == null)
		{
			Log.debug("handleCompareEquip(), item is null");
			return;
		}

		int index = popupMenu.getSelectedIndex();

		if (Log.text(171).equals(target))
		{
			String[] options = buildMenuOptions(currItem, kind, true);
			popupMenu = new ListWindow(-1,
					HudRenderer.centerY + 5, 100, HudRenderer.centerY - 10,
					options);
			popupMenu.setLightTheme();
			// The old selection index is kept so the cursor stays on the entry just chosen.
			popupMenu.selectedIndex = index;

			// get place
			short _item = ItemBag.getEquipTarget((short) currItem.category);
			// Only the negative targets -3 and -11 are mapped to their slots here. Any other value
			// is passed on as it is, and -1 compares against no item.
			if (_item == -3)
				_item = 3;
			else if (_item == -11)
				_item = 11;

			subMenu = createTextBox(null,
					currItem.meetsRequirements(_item == -1 ? null
							: GameWorld.getBagItem(_item)));

		} else if (Log.text(172).equals(target))
		{
			String[] options = buildMenuOptions(currItem, kind, false);
			popupMenu = new ListWindow(-1,
					HudRenderer.centerY + 5, 100, HudRenderer.centerY - 10,
					options);
			popupMenu.setLightTheme();

			popupMenu.selectedIndex = index;

			subMenu = createTextBox(null, currItem.describe());
		}
		return;
	}

	public final short getBagIndex()
	{
		if (bagPanel == null)
		{
			Log.debug("getItemInBagPanel, panel is null");
			return -1;
		}
		if (model == null)
		{
			Log.debug("getItemInBagPanel, model is null");
			return -1;
		}
		if (model.bag == null)
		{
			Log.debug("getItemInBagPanel, bag is null");
			return -1;
		}

		// Bag items are numbered from 20 onward, so grid cell 0 is bag index 20.
		return (short) (20 + bagPanel.selectedIndex);
	}

	public final Card getBagItem()
	{
		if (model == null)
		{
			Log.debug("getItemInBag, model is null");
			return null;
		}
		if (model.bag == null)
		{
			Log.debug("getItemInBag, bag is null");
			return null;
		}
		return model.bag.getBagItem(getBagIndex());

	}

	/**
	 * Fetches the selected position in the shop grid.
	 * 
	 * @return the selected index, or -1 when the panel or item list is missing.
	 */
	public final short getShopIndex()
	{
		if (shopPanel == null)
		{
			Log.debug("getShopPos, panel is null");
			return -1;
		}
		if (items == null)
		{
			Log.debug("getShopPos, itemList is null");
			return -1;
		}

		return (short) (shopPanel.selectedIndex);

	}

	/**
	 * Fetches the specific item from the shop items vector.
	 * @return item when index is OK, null when index is out of range
	 */
	public final Card getShopItem()
	{
		if (items == null)
		{
			Log.debug("getItemInShop, itemList is null");
			return null;
		}

		// guard against an out-of-range index
		short i = getShopIndex();
		if (i >= 0 && i < items.size())
			return (Card) items.elementAt(i);

		return null;
	}

	public final void refresh()
	{
		if (subMenu != null)
			subMenu.refresh();
	}

	private static MenuPanel createTextBox(String title, String content)
	{
		MenuPanel commandPanel = new MenuPanel(2, 0);

		commandPanel.mode = 1;

		// The box is 4/5 of the screen width, rounded down to a multiple of 4. Example: width 176
		// gives 35 << 2 = 140, which leaves an 18-pixel margin on each side.
		int width = HudRenderer.screenWidth / 5 << 2;
		commandPanel.init(null, content, (HudRenderer.screenWidth - width) >> 1, // x
				0, // y
				width, // w
				HudRenderer.centerY, // h
				-1);
		return commandPanel;
	}
}
