/*
 * Shows a centred panel listing the ten entries of Slot.slots, and drives a chain of item menus
 * and a text popup from key presses. The constructor snapshots names and ids into static arrays.
 * paint and drawMenuList render those arrays, using selectedIndex and scrollOffset, which onKey
 * updates. While a dialog is open, onKey hands keys to the dialog's type-specific handling and
 * nothing moves the list; closing the screen clears the arrays before fireUpdate.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListScreen2 extends Screen
{
    private static final int MARGIN = HudRenderer.edgeHeight;
    private static final int ROW_HEIGHT = GameUtils.lineHeight;
    /**
     * Tallest panel allowed: a 25-pixel title bar, ten rows, the bottom margin and 10 pixels of
     * slack.
     */
    private static int maxHeight = (ROW_HEIGHT * 10) + 25 + MARGIN + 10;
    private int width2 = 200;
    private int height2 = maxHeight;
    private static String[] labels;
    private static String[] details;
    /**
     * Parallel to labels, by slot position; an entry stays 0 when its slot is empty.
     */
    public static int[] ids;
    private int selectedIndex;
    private int scrollOffset;
    private int itemCount;
    private int visibleRows;
    private TextPopup popup;
    private ItemMenu dialog = null;

	public ItemListScreen2(int width, int height)
	{
		super((short) 9);

		// The size is clamped to 200 by maxHeight and kept in the inherited fields as well as
		// width2 and height2.
		this.padding = (width > 200) ? 200 : width;
		this.counter = (height > maxHeight) ? maxHeight : height;
		this.width2 = this.padding;
		this.height2 = this.counter;
		labels = new String[10];
		details = new String[10];
		ids = new int[10];
		for (int i = 0; i < 10; i++)
		{
			Slot s;
			// An empty slot gets a placeholder label and no id, so onKey later refuses to open a
			// menu for it.
			if ((s = Slot.slots[i]) == null)
			{
				labels[i] = GameUtils.text(405);
			}
			else
			{
				ids[i] = s.id;
				if (s.name == null)
				{
					labels[i] = "--";
				}
				else
				{
					labels[i] = s.name;
					// A slot whose requirements the local player meets gets text 861 appended in
					// brackets, e.g. "Name (x)".
					if (Slot.meetsAllRequirements(s, DataLoader.localPlayer))
					{
						labels[i] = (new StringBuffer()).append(labels[i])
						.append(" (").append(GameUtils.text(861)).append(")")
						.toString();
					}
				}
			}
		}
		// Always 10, because the arrays are created with that fixed length.
		itemCount = labels.length;
	}

	public final void onShow()
	{
		// Once these are null, drawMenuList draws nothing; onKey calls this on the key 65537 just
		// before fireUpdate.
		labels = null;
		details = null;
		ids = null;
	}

	public final void paint(Graphics g, int ox, int oy)
	{
		// Centres the panel; a negative offset on a small screen is clamped to 0, so the panel is
		// pinned to the top-left corner.
		int dx = (HudRenderer.screenWidth - width2) >> 1;
		int dy = (HudRenderer.screenHeight - height2) >> 1;

		g.translate((dx > 0) ? dx : 0, (dy > 0) ? dy : 0);
		g.setColor(0x604B48);
		g.fillRect(0, 0, width2, height2);

		HudRenderer.drawTiledFrame(g, 0, 0, width2, height2, 0x604B48);
		HudRenderer.drawLabelBox(g, GameUtils.text(403),
			0, 0, width2, 25, 1
		);

		drawMenuList(g, 0, 25, width2,
			height2 - 25 - MARGIN, selectedIndex, scrollOffset
		);

		// Undoes the panel translation so the popup and the dialog are placed in screen
		// coordinates.
		g.translate(-g.getTranslateX(), -g.getTranslateY());

		if (popup != null)
		{
			popup.paint(g, -1, -1);
		}

		if (dialog != null)
		{
			dialog.paint(g);
		}
	}

	private void drawMenuList(Graphics g, int x, int y, int w, int h, int selected, int viewStart)
	{
		int sel = selected;
		int vstart = viewStart;
		int selColor = 0xFFCE4B;
		int darkColor = 0xDBDEA3;
		int lightColor = 0xFEF8B6;
		int fontColor = 0x604B48;

		if (labels == null || details == null)
		{
			return;
		}

		int itemCount = labels.length;
		// h must be at least ROW_HEIGHT + 2, otherwise visibleRows is 0 and the next division
		// fails. The spare height goes into taller cells: with h = 150 and a row height of 14,
		// visibleRows = 10, cellHeight = 15 and textOffset = 0.
		visibleRows = (h - 2) / ROW_HEIGHT;
		int cellHeight = h / visibleRows;
		int textOffset = ((cellHeight - GameUtils.lineHeight) >> 1);

		for (int i = 0; i < visibleRows; i++)
		{
			// Stripes follow on-screen position, not item index, so the colours stay still while
			// the list scrolls.
			g.setColor(((i & 1) == 0) ? lightColor : darkColor);

			boolean isSelected = false;
			if (sel == vstart + i)
			{
				isSelected = true;
				g.setColor(selColor);
			}

			g.fillRect(x + 1, y + (i * cellHeight) + 1, w - 2, cellHeight);

			if ((vstart + i) < labels.length)
			{
				g.setColor(fontColor);
				// Labels are numbered from 1 and drawn from the bottom edge of the cell, raised by
				// textOffset.
				HudRenderer.drawClippedText(g, (vstart + i + 1) + ": " + labels[(vstart + i)], 10, y + (cellHeight * (i + 1)) - textOffset,
					w - 10, isSelected, 4
				);
			}
		}

		HudRenderer.drawVerticalSlider(g, x + 0 + (w - 12), y, 10, h,
			vstart, (sel - vstart), visibleRows, itemCount,
			HudRenderer.frameImage,
			0xFFF29B,
			0x004C53
		);

		// Marks that more rows lie below the visible window.
		if (vstart + visibleRows < itemCount)
		{
			HudRenderer.drawBox(g, x + 0 + (w >> 1), y + h, 17, 3);
		}
	}

	public final String getSelection()
	{
		if (this.selectedIndex < 0 || this.selectedIndex >= labels.length)
		{
			return null;
		}

		if (this.dialog != null)
		{
			// In the type-2 confirmation, callers see text 31 (the choice that opened it) instead
			// of the yes/no entry.
			if (this.dialog.type == 2)
			{
				return GameUtils.text(31);
			}

			return this.dialog.getSelection();
		}

		return labels[this.selectedIndex];
	}

	public final int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public final void onKey(int keyCode, int gameKey)
	{
		int key = keyCode;
		int gKey = gameKey;

		switch (gKey)
		{
			// Numeric keys 2 and 8 from gameKey take over the key used for list navigation. Dialog
			// handling below reads keyCode only.
			case 50:
			case 56:
				key = gKey;
				break;

			default:
				break;
		}

		// while a dialog is open the raw key code is used
		if (this.dialog != null)
		{
			if (keyCode == 65537)
			{
				this.dialog = null;
				this.popup = null;
				return;
			}

			// A confirm whose selection matches no branch falls through to the key forwarding at
			// the end of this block.
			if (keyCode == 65536 || keyCode == 53)
			{
				if (this.dialog.type == 2)
				{
					if (GameUtils.text(54).equals(this.dialog.getSelection()))
					{
						fireAction(0);
						return;
					}
					if (GameUtils.text(55).equals(this.dialog.getSelection()))
					{
						this.dialog = null;
						this.popup = null;
						return;
					}
				}
				else if (this.dialog.type == 3 || this.dialog.type == 4)
				{
					if (GameUtils.text(55).equals(this.dialog.getSelection()))
					{
						this.dialog = null;
						this.popup = null;
						return;
					}
					if (GameUtils.text(54).equals(this.dialog.getSelection()))
					{
						if (this.dialog.type == 3)
						{
							fireAction(11);
						}
						else
						{
							fireAction(12);
						}
						this.dialog = null;
						this.popup = null;
						return;
					}
				}
				else if (this.dialog.type == 0)
				{
					if (GameUtils.text(31).equals(this.dialog.getSelection()))
					{
						// Choosing text 31 replaces the action menu with a confirmation. There,
						// text 54 fires action 0 and text 55 closes.
						this.dialog = ItemMenu.createAt(GameUtils.reversePairLabels, new String[]
						{
							GameUtils.text(404)
						}, null,
							GameUtils.lineHeight + 5);
						this.dialog.applyTheme();
						this.dialog.type = 2;
						return;
					}

					if (GameUtils.text(30).equals(this.dialog.getSelection()))
					{
						Slot s;
						// ids[selectedIndex] is looked up again, so a slot that is gone by now
						// leaves the menu open and does nothing.
						if ((s = Slot.findById(ids[this.selectedIndex])) != null)
						{
							Vector menuItems = new Vector();
							menuItems.addElement(GameUtils.text(43));
							menuItems.addElement((new StringBuffer())
									 .append(GameUtils.text(29)).append("NPC:")
									 .append(s.summary).append("\n")
									 .append(s.subtitle).append("(")
									 .append(s.tierA).append(",").append(s.tierB).append(")")
									 .toString());
							// A second entry appears only when codeD is positive, so the type-1
							// menu has two or three entries.
							if (s.codeD > 0)
							{
								menuItems.addElement((new StringBuffer())
										 .append(GameUtils.text(29))
										 .append(GameUtils.text(862)).append(":")
										 .append("\n").append(s.notes).append("(")
										 .append(s.tierC).append(",").append(s.tierD).append(")")
										 .toString());
							}
							String[] menu = new String[menuItems.size()];
							menuItems.copyInto(menu);

							int width = GameUtils.maxTextWidth(menu) + 4;

							// Width is clamped to at least 100 and at most screenWidth - 20. The
							// upper check runs second, so it wins on screens narrower than 120.
							if (width < 100)
							{
								width = 100;
							}
							if (width >= HudRenderer.screenWidth - 20)
							{
								width = HudRenderer.screenWidth - 20;
							}

							this.dialog = new ItemMenu(-1, HudRenderer.centerY + 5, width,
								HudRenderer.centerY - 10, menu
							);
							this.dialog.type = 1;
							this.dialog.applyTheme();
							String requirements = "";
							requirements = (new StringBuffer())
								.append(requirements)
								.append(s.name)
								.append("\n")
								.append(s.description)
								.append("\n")
								.toString();
							requirements = (new StringBuffer())
								.append(requirements)
								.append(GameUtils.text(446))
								.append(":")
								.append("\n")
								.toString();

							requirements = (new StringBuffer())
								.append(requirements)
								.append(Slot.describeLevel(s.requirementOneLevel, s.requirementOneName, s.requirementOneCount, s.requirementOneMinA, DataLoader.localPlayer))
								.toString();

							requirements = (new StringBuffer())
								.append(requirements)
								.append(Slot.describeLevel(s.requirementTwoLevel, s.requirementTwoName, s.requirementTwoCount, s.requirementTwoMinA, DataLoader.localPlayer))
								.toString();

							requirements = (new StringBuffer())
								.append(requirements)
								.append(Slot.describeLevel(s.requirementThreeLevel, s.requirementThreeName, s.requirementThreeCount, s.requirementThreeMinA, DataLoader.localPlayer))
								.toString();

							// When all three requirement levels are 0, "(-)" marks that there are
							// no requirements.
							if (s.requirementOneLevel == 0 && s.requirementTwoLevel == 0 && s.requirementThreeLevel == 0)
							{
								requirements = (new StringBuffer())
									.append(requirements)
									.append("(-)")
									.toString();
							}

							this.popup = TextPopup.createNotice(null, requirements);
						}
						return;
					}

					fireAction(0);
					return;
				}
				else if (this.dialog.type == 1)
				{
					// In the detail menu, entry 0 closes everything. Entries 1 and 2 open a type-3
					// or type-4 confirmation whose yes fires action 11 or 12.
					if (this.dialog.getSelected() == 0)
					{
						this.dialog = null;
						this.popup = null;
						return;
					}

					if (this.dialog.getSelected() == 1 || this.dialog.getSelected() == 2)
					{
						Slot s;
						if ((s = Slot.findById(ids[selectedIndex])) != null)
						{
							String title = this.dialog.getSelection();

							title = (new StringBuffer())
								.append(title)
								.append("\n")
								.append(GameUtils.text(860))
								.append(": ")
								.toString();

							// Special slots show the local player's sumCount(46578) after text
							// 1265. Others show only text 1266.
							if (s.isSpecial)
							{
								title = (new StringBuffer())
									.append(title)
									.append(GameUtils.text(1265))
									.append(DataLoader.localPlayer.info.sumCount(46578))
									.toString();
							}
							else
							{
								title = (new StringBuffer())
									.append(title)
									.append(GameUtils.text(1266))
									.toString();
							}

							short type = 3;
							if (this.dialog.getSelected() == 2)
							{
								type = 4;
							}

							this.dialog = new ItemMenu(-1, HudRenderer.centerY - 80 + 110 + 5,
								-1, -1, GameUtils.pairLabelsB,
								null, -1, HudRenderer.centerY - 80, -1, 110, new String[]
								{
									title
								}, null
							);
							this.dialog.detailScrollable = false;
							this.dialog.type = type;
						}
						return;
					}
				}
			}

			// Keys 52 and 54 scroll the requirements popup, not the dialog, and are dropped when
			// there is no popup.
			if (keyCode == 52 || keyCode == 54)
			{
				if (this.popup != null)
				{
					this.popup.onKey(keyCode, gameKey);
				}
				return;
			}

			this.dialog.onKey(keyCode, gameKey);
			return;
		}

		switch (key)
		{
			case 50:
			{
				selectedIndex--;
				if (selectedIndex < 0)
				{
					// Moving up from the first row wraps to the last one and scrolls to the final
					// page, e.g. 10 items and 6 visible rows give scrollOffset 4.
					selectedIndex = itemCount - 1;
					scrollOffset = ((itemCount - visibleRows) >= 0) ? (itemCount - visibleRows) : 0;
				}
				if (selectedIndex < scrollOffset)
				{
					scrollOffset = selectedIndex;
				}
				// Resets the shared text scroll so a clipped label restarts from its beginning
				// after each move.
				HudRenderer.textScroll = 0;
				return;
			}

			case 56:
			{
				selectedIndex++;
				if (selectedIndex >= itemCount)
				{
					// Moving down from the last row wraps to the top. Otherwise the window scrolls
					// by exactly one row, which is enough for single steps.
					selectedIndex = 0;
					scrollOffset = 0;
				}
				if (selectedIndex >= scrollOffset + visibleRows)
				{
					scrollOffset++;
				}
				HudRenderer.textScroll = 0;
				return;
			}

			case 65536:
			case 53:
			{
				// Only rows with a positive id open the action menu, so placeholder rows ignore
				// selection.
				if (selectedIndex >= 0 && selectedIndex < ids.length && ids[selectedIndex] > 0)
				{
					this.dialog = new ItemMenu(-1, -1, 100, -1, GameUtils.yesNoLabels);
					this.dialog.type = 0;
					this.dialog.applyTheme();
					return;
				}
				break;
			}

			case 65537:
			{
				onShow();
				fireUpdate();
				return;
			}

			default:
				break;
		}
	}

	public final void onTick()
	{
		// Only the popup is animated; the dialog gets no tick.
		if (this.popup != null)
		{
			this.popup.onTick();
		}
	}
}
