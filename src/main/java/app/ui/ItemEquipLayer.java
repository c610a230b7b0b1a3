/*
 * Draws and drives an equipment screen: a grid of worn slots around the character sprite, a grid
 * of carried slots, a name line and either a bag item list or a description panel. Slot cursor,
 * list focus, an options/tip/confirm dialog and an alert popup make up the shared state, and
 * handleKey routes each key to the first of these that is open. Chosen actions are put in
 * selectedAction only while notifyAction runs, so listeners read them through getTitle and
 * getSelectedIndex. Panel size and layout fields are static, so the most recently constructed
 * layer sets them for all instances.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.Card;
import game.GameWorld;
import game.HudRenderer;
import game.ItemBag;
import game.Log;
import game.MonsterModel;
import game.StyledText;
import anim.Sprite;

/**
 * Worn slots map to bag indices 0..6, carried slots to 7..12 and list entries to 20 and up; kind
 * 20 swaps the item list for a read-only description panel.
 */
public final class ItemEquipLayer extends Widget {
	/**
	 * Values stored in dialog.kind to tell which of the three dialog flows owns the keys.
	 */
	private static byte MODE_OPTIONS = 1;

	private static byte MODE_TIP = 2;

	private static byte MODE_CONFIRM = 3;

	private static final byte EQUIP_COLS = 3;

	private static final byte EQUIP_ROWS = 3;

	private static final byte SLOT_OFFSET_HEAD = 0;

	private static final byte SLOT_OFFSET_R_HAND = 1;

	private static final byte SLOT_OFFSET_L_HAND = 2;

	private static final byte SLOT_OFFSET_BODY = 3;

	private static final byte SLOT_OFFSET_FEET = 4;

	private static final byte SLOT_OFFSET_AMULET = 5;

	private static final byte SLOT_OFFSET_RING = 6;

	/**
	 * Height reserved at the bottom of the panel for the command bar, subtracted when sizing the
	 * list.
	 */
	private static final int footerHeight = HudRenderer.commandPanelHeight;

	/**
	 * True when keys go to the bag list, false when they move the slot cursor.
	 */
	private boolean listFocused;

	private ItemGridPanel itemList;

	private MenuPanel popup;

	private MenuPanel descPanel;

	private ListWindow dialog;

	private String selectedAction;

	public MonsterModel model;

	private Sprite playerSprite;

	private int textScrollX;

	private static int panelWidth;

	private static int panelHeight;

	/**
	 * Cursor column 0..4: 0..2 address the worn grid, 3..4 the carried grid shifted by 3.
	 */
	private int selCol;

	private int selRow;

	/**
	 * Frame counter for the cursor blink, cycled 1..14 in paint.
	 */
	private int animFrame;

	private static final int lineHeight = Log.fontHeight;

	private static final int gap = Log.fontHeight;

	private static int dividerY;

	private static int listHeight;

	/**
	 * Last name line drawn, kept so a change can reset the scroll offset.
	 */
	private String nameStr = null;

	/**
	 * Last text handed to descPanel, so the panel is only re-shown when the text changes.
	 */
	private String descriptionStr = null;

	public ItemEquipLayer(byte id, MonsterModel model, int w, int h) {
		super(id);
		this.dialog = null;
		this.selectedAction = null;
		this.animFrame = 0;
		this.listFocused = true;
		this.model = model;
		// Caps the panel at 176x220 and splits it. With panelHeight 220 and font height F,
		// dividerY is 110 - F and listHeight is 110 - F - footerHeight.
		panelWidth = w > 176 ? 176 : w;
		panelHeight = h > 220 ? 220 : h;
		dividerY = (panelHeight >> 1) - lineHeight;
		listHeight = (panelHeight - dividerY - lineHeight) - gap - footerHeight;
		// Id 20 gets a description panel and starts with the slot cursor focused; any other id
		// gets a bag grid placed just above the footer.
		if (id == 20) {
			descPanel = new MenuPanel(3);
			descPanel.setColors(0xFFFFFFFF, 0xFFFFFFFF, 0x604B48, 0xFEF1C2);
			this.listFocused = false;
		} else {
			itemList = new ItemGridPanel(0, panelHeight - listHeight
					- footerHeight, panelWidth, listHeight, (byte) 1,
					model.bag, null);
			this.listFocused = true;
		}
		if (model == null)
			return;
		// Frees memory before building the sprite and loading the shared icon set, which is loaded
		// only if not already present.
		System.gc();
		this.playerSprite = model.buildAppearance(true);
		if (this.playerSprite == null)
			return;
		if (HudRenderer.itemIcons == null)
			HudRenderer.itemIcons = HudRenderer.loadItemIcons();
	}

	public final void reset() {
		// Drops the shared icon cache; the constructor reloads it next time.
		HudRenderer.itemIcons = null;
	}

	/**
	 * Maps a grid cell to a bag index. The worn grid leaves the centre and bottom-centre cells
	 * (the sprite area) unmapped, and the carried grid uses columns 0..1 only; unmapped cells
	 * return -1.
	 */
	private static short slotIndex(int row, int col, boolean isWearSide) {
		if (isWearSide) {
			if (row == 0 && col == 0)
				return SLOT_OFFSET_HEAD;
			if (row == 0 && col == 1)
				return SLOT_OFFSET_R_HAND;
			if (row == 0 && col == 2)
				return SLOT_OFFSET_L_HAND;
			if (row == 1 && col == 0)
				return SLOT_OFFSET_BODY;
			if (row == 1 && col == 2)
				return SLOT_OFFSET_FEET;
			if (row == 2 && col == 0)
				return SLOT_OFFSET_AMULET;
			if (row == 2 && col == 2)
				return SLOT_OFFSET_RING;
		} else {
			if (row == 0 && col == 0)
				return 7;
			if (row == 0 && col == 1)
				return 8;
			if (row == 1 && col == 0)
				return 9;
			if (row == 1 && col == 1)
				return 10;
			if (row == 2 && col == 0)
				return 11;
			if (row == 2 && col == 1)
				return 12;
		}
		return -1;
	}

	public final void paint(Graphics g, int camX, int camY) {
		// Centres the panel on screen, translating only by non-negative offsets so a panel larger
		// than the screen stays at the top-left.
		int px = (HudRenderer.screenWidth - panelWidth) >> 1;
		int py = (HudRenderer.screenHeight - panelHeight) >> 1;
		g.translate(px > 0 ? px : 0, py > 0 ? py : 0);
		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
		g.setColor(0x604B48);
		g.fillRect(0, 0, panelWidth, panelHeight);
		HudRenderer.drawTiledFrame(g, 0, 0, panelWidth, panelHeight, 0x604B48);
		MonsterModel m = this.model;
		int dw = panelWidth - 8;
		int dh = dividerY - 6;
		// Splits the top area 3:2 between the worn and carried grids; with panelWidth 176, dw is
		// 168, lw 100 and rw 68.
		int lw = dw * 3 / 5;
		int rw = dw - lw;
		g.setColor(0xDBDEA3);
		g.fillRect(4, 5, lw, dh);
		g.setColor(0xFEF8B6);
		g.fillRect(lw + 4, 5, rw, dh);
		if (m == null) {
			Log.log("drawEquipUI: m == null");
		} else if (HudRenderer.actionIcon != null) {
			int icw = HudRenderer.actionIcon.getWidth();
			int ich = HudRenderer.actionIcon.getHeight();
			// Spacing is a quarter of the leftover width, giving four equal gaps around three
			// columns. With lw 100 and 24-pixel icons, gx is 7 and columns start at x 11, 42 and
			// 73.
			int gx = (lw - icw * EQUIP_COLS) >> 2;
			int gy = (dh - ich * EQUIP_ROWS) >> 2;
			if (gx >= 0 && gy >= 0) {
				// After the increment the frame runs 1..14, so blink is 0 for frames 1-4, 1 for
				// 5-9 and 2 for 10-14, widening the cursor border by up to 2 pixels on each side.
				this.animFrame++;
				int blink = this.animFrame / 5;
				if (this.animFrame == 14)
					this.animFrame = 0;

				for (int col = 0; col < EQUIP_COLS; col++) {
					for (int row = 0; row < 3; row++) {
						// These two cells are left free for the character sprite.
						if (col == 1 && row == 1)
							continue;
						if (col == 1 && row == 2)
							continue;
						int x = 4 + gx * (col + 1) + icw * col;
						int y = 5 + gy * (row + 1) + ich * row;
						g.drawImage(HudRenderer.actionIcon, x, y, 20);
						if (col == this.selCol && row == this.selRow
								&& !this.listFocused) {
							HudRenderer.drawRectBorder(g, x + 1 - blink,
									y + 1 - blink, icw + (blink << 1) - 2, ich
											+ (blink << 1) - 2, 0xFF1200, 0xE1FDFF);
						}
						if (m.bag == null) {
							Log.log("drawEquipUI: m.bag == null");
						} else {
							int slot = slotIndex(row, col, true);
							if (slot >= 0) {
								Card card = m.bag.getItem((short) slot);
								if (card == null) {
									// With the feet cell empty, an item in slot 3 whose equip
									// target is -3 is also shown here, covered by the tiled
									// overlay image.
									if (col == 2 && row == 1) {
										card = m.bag.getItem((short) 3);
										if (card != null
												&& ItemBag
														.getEquipTarget((short) card.category) == -3) {
											HudRenderer.drawItemIcon(g,
													card.slotCount, card.grade, x
															+ 4, y + 4);
											// Restores the full-screen clip after the icon is
											// drawn, so later cells are not limited by whatever
											// clip the icon call left.
											g.setClip(0, 0, HudRenderer.screenWidth,
													HudRenderer.screenHeight);
											HudRenderer.drawTiledImage(g, x + 2,
													y + 2, icw - 4, ich - 4,
													HudRenderer.alphaIcon);
										}
									}
								} else {
									HudRenderer.drawItemIcon(g, card.slotCount,
											card.grade, x + 4, y + 4);
									g.setClip(0, 0, HudRenderer.screenWidth,
											HudRenderer.screenHeight);
								}
							}
						}
					}
				}

				if (this.playerSprite == null) {
					Log.log("drawEquipUI:m.playerSprite == null");
				} else {
					this.playerSprite.update();
					// Centres the sprite on the middle worn column and stands it just above the
					// bottom of the grid area.
					this.playerSprite.draw(g, icw + 4 + (icw >> 1) + (gx << 1), dh
							+ 5 - gy);
				}

				// Recomputes the gap for the two carried columns; the row gap gy is reused.
				gx = (rw - icw * 2) >> 2;
				for (int col = 0; col < 2; col++) {
					for (int row = 0; row < 3; row++) {
						int x = lw + 4 + gx * (col + 1) + icw * col;
						int y = 5 + gy * (row + 1) + ich * row;
						g.drawImage(HudRenderer.actionIcon, x, y, 20);
						// The carried grid is selected through selCol 3..4, so 3 is subtracted to
						// compare with this column.
						if (col == this.selCol - 3 && row == this.selRow
								&& !this.listFocused) {
							HudRenderer.drawRectBorder(g, x + 1 - blink,
									y + 1 - blink, icw + (blink << 1) - 2, ich
											+ (blink << 1) - 2, 0xFF1200, 0xE1FDFF);
						}

						int slot = slotIndex(row, col, false);
						if (slot >= 0 && m.bag != null) {
							// As in the worn grid, a null bag leaves the carried slots empty.
							Card card = m.bag.getItem((short) slot);
							if (card != null) {
								HudRenderer.drawItemIcon(g, card.slotCount,
										card.grade, x + 4, y + 4);
								g.setClip(0, 0, HudRenderer.screenWidth,
										HudRenderer.screenHeight);
							}
						}

					}
				}
			}
		}
		HudRenderer.drawFrameCorners(g, 0, 0, panelWidth, panelHeight, 1);
		Card item = this.getItem((short) this.getSelectedIndex());
		// In description mode the bar shows the item's reserve1 value; otherwise it shows the
		// model's three money fields.
		if (this.kind == 20) {
			int n = item == null ? 0 : item.reserve1;
			HudRenderer.drawVerticalBar(g, 0xEDB757, 4, (panelHeight >> 1)
					- lineHeight + 2, panelWidth - 8, lineHeight - 4, 0, 0, n);
		} else {
			HudRenderer.drawVerticalBar(g, 0xEDB757, 4, (panelHeight >> 1)
					- lineHeight + 2, panelWidth - 8, lineHeight - 4,
					this.model.money1, this.model.money2, this.model.money3);
		}
		drawInfoHUD(g, panelHeight >> 1, panelWidth - 12);
		HudRenderer.drawFrameCorners(g, this.x, this.y, this.width, this.height, 1);
		if (this.kind != 20) {
			if (this.itemList != null)
				this.itemList.paint(g, this.listFocused, false);
		} else {
			String desc = item == null ? "" : item.describe();
			int py2 = panelHeight - listHeight - footerHeight + 2;
			int ch2 = listHeight - 2;
			// The first paint shows an empty text. Later frames re-show the panel only when the
			// description text changes, or with "--" when describe returns null.
			if (this.descriptionStr == null) {
				this.descriptionStr = "";
				this.descPanel.show(this.descriptionStr, 4, py2, panelWidth - 8, ch2);
			} else if (desc == null) {
				this.descPanel.show("--", 4, py2, panelWidth - 8, ch2);
			} else if (!this.descriptionStr.equals(desc)) {
				this.descriptionStr = desc;
				this.descPanel.show(this.descriptionStr, 4, py2, panelWidth - 8, ch2);
			}
			this.descPanel.paint(g, false);
		}
		// Clears the translation so the popup and dialog are drawn in screen coordinates, over the
		// whole panel.
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (this.popup != null)
			this.popup.paint(g, -1, -1);
		if (this.dialog != null)
			this.dialog.paint(g);
	}

	/**
	 * Builds the name line for the selected index, adding durability and use details when kind is
	 * 19, and scrolls it when it is wider than the box.
	 */
	private void drawInfoHUD(Graphics g, int y, int itemWidth) {
		short index = (short) this.getSelectedIndex();
		Card target = this.getItem(index);
		String text = getItemNameAtIndex(index);
		if (this.kind == 19) {
			String detail;
			if (target == null) {
				detail = "";
			} else if (target.isLowCategory()) {
				String durability = Log.getText(508) + target.durability + "/"
						+ target.maxDurability;
				if (target.canUse())
					detail = durability + Log.getText(509) + target.getUseValue();
				else
					detail = durability + Log.getText(507);
			} else {
				detail = "(" + Log.getText(506) + ")";
			}
			text = text + " " + detail;
		}

		// A new text restarts scrolling from its start.
		if (!text.equals(this.nameStr))
			this.textScrollX = 0;

		this.nameStr = text;
		int textWidth = Log.font.stringWidth(text);
		int scroll;
		g.setColor(0xA2CC9C);
		HudRenderer.fillTextBox(g, 6, y, itemWidth, gap);
		g.setColor(0x12001E);
		if (textWidth < itemWidth) {
			g.drawString(text, 6 + (itemWidth >> 1), y + gap, Graphics.BOTTOM
					| Graphics.HCENTER);
		} else {
			// Long text scrolls horizontally in steps of 5 pixels.
			this.textScrollX++;
			// The offset advances 5 pixels every fifth frame: textScrollX 12 gives scroll 10. It
			// wraps once the whole text has passed the centre.
			if ((scroll = this.textScrollX / 5 * 5) >= textWidth)
				this.textScrollX = 0;
			int centerX = 6 + (itemWidth >> 1);
			g.setClip(6, y, itemWidth, Log.fontHeight);
			// Text is drawn left-aligned from the box centre and shifted left by the scroll,
			// clipped to the box.
			g.drawString(text, centerX - scroll, y + Log.fontHeight, Graphics.BOTTOM
					| Graphics.LEFT);
			g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
		}
	}

	public final String getTitle() {
		return this.selectedAction;
	}

	/**
	 * An open dialog takes every key, then an open popup; only with neither open do keys move
	 * focus or the cursor and open new dialogs.
	 */
	public final void handleKey(int key, int param) {
		if (this.dialog != null) {
			// Options dialog: 65537 closes it, while 65536 or 5 acts on the chosen entry.
			if (this.dialog.kind == MODE_OPTIONS) {
				if (key == 65537) {
					this.popup = null;
					this.dialog = null;
					return;
				}
				if (key == 65536 || key == Canvas.KEY_NUM5) {
					this.selectedAction = this.dialog.getTitle();
					// Entries 59, 183 and 184 need a yes/no step; the chosen text stays in
					// selectedAction until the confirm dialog ends.
					if (Log.getText(59).equals(this.selectedAction)
							|| Log.getText(183).equals(this.selectedAction)
							|| Log.getText(184).equals(this.selectedAction)) {
						int top = HudRenderer.centerY - 50;
						int left = top + 50 + 5;
						this.dialog = new ListWindow(-1, left, -1, -1, Log.confirmTitle, null, -1, top, -1, 50,
								new String[] { Log.getText(505) + this.selectedAction + "?" }, null);
						this.dialog.kind = MODE_CONFIRM;
						this.dialog.scrolling = false;
						this.dialog.setLightTheme();
					} else if (Log.getText(171).equals(this.selectedAction) ||
							Log.getText(172).equals(this.selectedAction)) {
						Card card = this.getItem(this.getSelectedIndex());
						if (card == null) {
							Log.log("handleCompareEquip(), item is null");
						} else {
							// Entries 171 and 172 rebuild the options with the other comparison
							// entry, keep the list position and refresh the popup.
							int lastSelIdx = this.dialog.getSelection();
							if (Log.getText(171).equals(this.selectedAction)) {
								this.dialog = new ListWindow(-1, HudRenderer.centerY + 5, 100, HudRenderer.centerY - 10, buildItemOptions(card, true));
								this.dialog.kind = MODE_OPTIONS;
								this.dialog.setLightTheme();
								this.dialog.selectedIndex = lastSelIdx;
								short equipTarget = ItemBag.getEquipTarget((short) card.category);
								// Negative equip targets stand for the slot of the same magnitude,
								// so -3 and -11 become slots 3 and 11; -1 means no model is
								// checked.
								if (equipTarget == -3) equipTarget = 3;
								else if (equipTarget == -11) equipTarget = 11;
								this.popup = buildAlert(null, card.meetsRequirements(equipTarget == -1 ? null : GameWorld.getModel(equipTarget)));
							} else if (Log.getText(172).equals(this.selectedAction)) {
								this.dialog = new ListWindow(-1, HudRenderer.centerY + 5, 100, HudRenderer.centerY - 10, buildItemOptions(card, false));
								this.dialog.kind = MODE_OPTIONS;
								this.dialog.setLightTheme();
								this.dialog.selectedIndex = lastSelIdx;
								this.popup = buildAlert(null, card.describe());
							}
						}
						this.selectedAction = null;
					} else {
						this.popup = null;
						this.dialog = null;
						// Any other entry is reported at once; the title is set only for the
						// length of the notify call.
						this.notifyAction(0);
						this.selectedAction = null;
					}
					return;
				}
				// Keys 4 and 6 go to the popup rather than the options list.
				if (key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
					if (this.popup != null)
						this.popup.handleKey(key, param);
				} else {
					this.dialog.handleKey(key, param);
				}
			} else if (this.dialog.kind == MODE_TIP) {
				if (key == 65537) {
					this.popup = null;
					this.dialog = null;
					return;
				}
				if (key == 65536 || key == Canvas.KEY_NUM5) {
					// Tip dialog: confirming reports entry 37. The dialog is cleared only after
					// notifying, because getSelectedIndex reads the chosen card's tier from it.
					this.selectedAction = Log.getText(37);
					this.notifyAction(0);
					this.dialog = null;
					this.selectedAction = null;
				} else {
					this.dialog.handleKey(key, param);
				}
			} else if (this.dialog.kind == MODE_CONFIRM) {
				if (key == 65536 || key == Canvas.KEY_NUM5) {
					// Confirm dialog: choosing text 62 only closes it; any other choice reports
					// the action held since the options step.
					if (Log.getText(62).equals(
							this.dialog.getTitle())) {
						this.popup = null;
						this.dialog = null;
					} else {
						this.popup = null;
						this.dialog = null;
						this.notifyAction(0);
						this.selectedAction = null;
					}
				} else {
					this.dialog.handleKey(key, param);
				}
			}
			return;
		}

		if (this.popup != null) {
			if (key == 65537 || key == 65536
					|| key == Canvas.KEY_NUM5) {
				this.popup = null;
			}
			return;
		}

		// Focus switches to the slot grid when the list returns 1, and back to the list when the
		// cursor leaves the grid; in kind 20 focus stays on the grid.
		if (this.listFocused) {
			int result = this.itemList.handleKey(key);
			if (result == 1 && this.kind != 20) {
				this.listFocused = false;
			}
		} else {
			boolean back = this.moveEquipCursor(key);
			if (back && this.kind != 20) {
				this.listFocused = true;
			}
		}
		// The key is also handled here after moving focus or the cursor.
		switch (key) {
		case 65537:
			HudRenderer.itemIcons = null;
			this.notifyChanged();
			break;
		case Canvas.KEY_NUM5:
			short index = (short) this.getSelectedIndex();
			Card item;
			item = this.model.bag.getItem(index);
			if (item == null) {
				// An empty worn or carried slot (index 0..19) opens a list of bag items that fit
				// it; if none fit, buildRecipeDialog has already set an alert popup instead.
				if (this.kind != 20 && index >= 0 && index <= 19) {
					this.dialog = this.buildRecipeDialog(index);
					if (this.dialog != null) {
						this.dialog.kind = MODE_TIP;
						this.dialog.setLightTheme();
						return;
					}
				}
				break;
			} else if (this.kind == 19) {
				short top = HudRenderer.centerY;
				short height = HudRenderer.centerY;

				String[] options;
				Card card = item;
				if (card == null) {
					options = null;
				} else {
					Vector vec = new Vector();

					vec.addElement(Log.getText(39));

					if (card.canUse()) {
						vec.addElement(Log.getText(137));
					}
					vec.addElement(Log.getText(138));

					options = new String[vec.size()];
					vec.copyInto(options);
				}
				this.dialog = new ListWindow(-1, top, 100, height, options);
				this.dialog.kind = MODE_OPTIONS;
			} else if (this.kind == 20) {
				// Kind 20 reports entry 39 straight away without a dialog.
				this.selectedAction = Log.getText(39);
				this.notifyAction(0);
				this.selectedAction = null;
				return;
			} else {
				this.dialog = new ListWindow(-1, HudRenderer.centerY + 5, 100, HudRenderer.centerY - 10, buildItemOptions(item, false));
				this.dialog.kind = MODE_OPTIONS;
			}
			this.dialog.setLightTheme();

			// Each options dialog opened here is paired with a popup of the item's description.
			this.popup = buildAlert(null, item.describe());
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the option list in a fixed order: 38 or 37 for low-category items, a comparison
	 * entry, 139, 146, then either 183 and 184 or 59.
	 */
	private static String[] buildItemOptions(Card item, boolean isEquipping) {
		if (item == null) {
			return null;
		}

		String[] arr;

		Vector vec = new Vector();

		if (item.isLowCategory()) {
			if (item.isTierLow()) vec.addElement(Log.getText(38));
			else vec.addElement(Log.getText(37));
		}

		short target = ItemBag.getEquipTarget((short) item.category);

		// The comparison entry appears only when the item's target slot in the player bag is
		// occupied; isEquipping selects 172, otherwise 171, so the two choices swap each other's
		// lists.
		if (!item.isTierLow() && target != -1) {
			if (target < 0) target = (short) -target;
			if (GameWorld.getPlayerBag().slots[target] != null) {
				if (isEquipping) vec.addElement(Log.getText(172));
				else vec.addElement(Log.getText(171));
			}
		}

		if (item.isInfoBitTwo()) {
			vec.addElement(Log.getText(139));
		}

		if (!item.isBitTwo()) {
			vec.addElement(Log.getText(146));
		}

		if (item.isSpecialCategory() && item.rarity > 1) {
			vec.addElement(Log.getText(183));
			vec.addElement(Log.getText(184));
		} else {
			vec.addElement(Log.getText(59));
		}

		arr = new String[vec.size()];
		vec.copyInto(arr);

		return arr;
	}

	public final void refresh() {
		if (this.popup != null)
			this.popup.refresh();
		if (this.descPanel != null)
			this.descPanel.refresh();
	}

	/**
	 * In tip mode the result is the chosen card's tier. With list focus it is the list position
	 * plus 20; otherwise the cursor cell, e.g. selCol 4 and selRow 2 give carried column 1 and
	 * index 12.
	 */
	public final int getSelectedIndex() {
		if (this.dialog != null && this.dialog.kind == MODE_TIP) {
			Object cardItem = this.dialog.getSelectedObject();
			if (cardItem == null || !(cardItem instanceof Card))
				return -1;
			Card card = (Card) this.dialog
					.getSelectedObject();
			return card.tier;
		}
		if (this.listFocused) {
			if (this.itemList == null)
				return -1;
			return this.itemList.selectedIndex + 20;
		}
		int col = this.selCol >= 3 ? this.selCol - 3 : this.selCol;
		return slotIndex(this.selRow, col, this.selCol < 3);
	}

	/**
	 * Returns null, after logging, when the model or its bag is missing, so callers only need to
	 * check the card.
	 */
	private Card getItem(int index) {
		if (this.model == null) {
			Log.log("ItemEquipLayer , model is null");
			return null;
		}
		if (this.model.bag == null) {
			Log.log("ItemEquipLayer , player bag is null");
			return null;
		}
		Card item = this.model.bag.getItem((short) index);
		return item;
	}

	// Moves the equipment cursor; returns true when focus should go back to the item list.
	private boolean moveEquipCursor(int key) {
		// Stays 1 only when '8' cannot move down, at the bottom row or under the sprite from cell
		// (0,1); that result hands focus back to the list.
		int up = 1;
		switch (key) {
		case '4':
			this.selCol--;
			// Moving left into column 1 on rows 1 or 2 skips on to column 0, past the sprite area.
			if (this.selCol <= 0) {
				this.selCol = 0;
			} else if ((this.selCol == 1 && this.selRow == 1)
					|| (this.selCol == 1 && this.selRow == 2)) {
				this.selCol--;
			}
			up =  0;
			break;
		case '6':
			this.selCol++;
			// Clamps the column to 4, the last carried column, and skips column 1 on rows 1 or 2
			// when moving right.
			if (this.selCol >= 3 + EQUIP_COLS - 1) {
				this.selCol = 2 + EQUIP_COLS - 1;
			}
			if ((this.selCol == 1 && this.selRow == 1)
					|| (this.selCol == 1 && this.selRow == 2)) {
				this.selCol++;
			}
			up =  0;
			break;
		case '2':
			this.selRow--;
			if (this.selRow <= 0) {
				this.selRow = 0;
			}
			up =  0;
			break;
		case '8':
			if (this.selRow == 0 && this.selCol == 1)
				break;
			if (!(this.selRow < EQUIP_ROWS - 1 && (this.selCol != 1 || this.selRow < EQUIP_ROWS - 1))) {
				break;
			}
			this.selRow++;
			up =  0;
			break;
		default:
			return false;
		}
		return up == 1;
	}

	/**
	 * Rebuilds the model's own appearance, re-applies its current stance, then builds a new sprite
	 * for this layer after a change to the equipment.
	 */
	public final void refreshBag() {
		System.gc();
		this.model.appearance = this.model.buildAppearance(false);
		this.model.setState(this.model.stance);
		this.playerSprite = this.model.buildAppearance(true);
	}

	/**
	 * Lists the bag items at indices 20..49 whose category fits the slot and whose requirements
	 * the model meets, each added once; objects and labels stay in parallel order.
	 */
	private ListWindow buildRecipeDialog(short slot) {
		if (slot < 0 || slot > 19)
			return null;
		ItemBag bag = GameWorld.getPlayerBag();
		if (bag == null)
			return null;
		Vector cards = new Vector();
		Vector labels = new Vector();

		short[] categories = ItemBag.getSlotsFor(slot);
		for (short bagIndex = 20; bagIndex <= 49; bagIndex++) {
			Card card = bag.getItem(bagIndex);
			if (card != null) {
				for (int i = 0; i < categories.length; i++)
					if (categories[i] == card.category
							&& Card.checkRequirements(this.model, card,
									null)) {
						cards.addElement(card);
						labels.addElement(card.label);
						break;
					}
			}
		}
		// With no candidates it shows an alert naming the slot in yellow and returns null, leaving
		// the popup as the only open window.
		if (cards.size() == 0) {
			String slotName = ItemBag.getItemName(slot);
			String tip = Log.getText(814)
					+ StyledText.colorTag(slotName, 0xffff00);
			this.popup = MenuPanel.createAlert(null, tip);
			this.popup.kind = 15;
			this.popup.setNavigation((byte) 0,
					(byte) 1);
			return null;
		}
		Card[] objs = new Card[cards.size()];
		String[] texts = new String[cards.size()];
		cards.copyInto(objs);
		labels.copyInto(texts);
		ListWindow dialog = new ListWindow(texts);
		dialog.setLightTheme();
		dialog.kind = MODE_TIP;
		dialog.setObjects(objs);
		return dialog;
	}

	/**
	 * Defaults to text 377. A present item gives its label, with a separator character and its
	 * rarity for special-category items; an empty worn or carried slot gives "--" plus the slot
	 * name.
	 */
	private String getItemNameAtIndex(short itemIndex) {
		String r = Log.getText(377);
		Card item = this.getItem(itemIndex);
		if (item != null) {
			r = item.label;
			if (item.isSpecialCategory()) {
				r = r + "\uff58" + item.rarity;
			}
		} else if (itemIndex >= 0 && itemIndex <= 19) {
			r = "--" + ItemBag.getItemName(itemIndex);
		}
		return r;
	}

	private static MenuPanel buildAlert(String title, String text) {
		MenuPanel panel = new MenuPanel(2, 0);
		panel.mode = 1;
		// Four fifths of the screen width, centred: a 240-pixel screen gives width 192 at x 24.
		int width = HudRenderer.screenWidth / 5 << 2;
		panel.show(null, text, (HudRenderer.screenWidth - width) >> 1, 0, width, HudRenderer.centerY,
				0xFFFFFFFF);
		return panel;
	}
}
