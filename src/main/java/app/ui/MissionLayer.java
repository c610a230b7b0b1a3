/*
 * Builds a five-slot mission list from Mission.missions and paints it centred, with a title panel,
 * striped rows, a scrollbar and a down arrow. Keys go first to the confirm window, then to the
 * option menu, and only then to the list. The static names, descriptions and rewardCounts arrays
 * are shared by all instances, and reset() clears them. visibleRows is computed in paint() and
 * read by the scrolling code in handleKey().
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

import game.HudRenderer;
import game.Log;
import game.Mission;

/**
 * Implements the mission selection interface.
 * 
 * Displays a scrollable list of 5 mission slots and opens an option menu
 * for a selected mission.
 * The instance can be obtained by: <code>new MissionLayer(int, int)</code>
 */
public final class MissionLayer extends Widget
{
	/** Buffer area below the list */
	private static final int padding = HudRenderer.commandPanelHeight;
	private static final int lineHeight = Log.fontHeight;

	/**
	 * Example: lineHeight 16 and padding 20 give 25 + 80 + 10 + 20 = 135 pixels.
	 */
	private static int maxHeight = 25 /* title */ + lineHeight * 5 + 10 /* list padding */
			+ padding;
	private int width3 = 176;// size of mission list
	private int height2 = maxHeight;

	/** Option menu of the selected mission */
	public ListWindow optionMenu = null;
	private ListWindow confirmMenu = null;

	/** The list of all loaded mission names */
	private static String[] names;
	/** Per-slot detail texts (allocated, not filled here) */
	private static String[] descriptions;
	/** Mission id per slot, 0 when the slot is empty */
	public static int[] rewardCounts;
	private int selectedIndex;
	private int scrollOffset;
	private int itemCount;
	private int visibleRows;

	/**
	 * Instantiates the scene and initializes mission data.
	 *
	 * @param w Designed container width.
	 * @param h Designed container height.
	 */
	public MissionLayer(int w, int h)
	{
		super((byte) 9);
		// Clamps the size, so h = 300 becomes maxHeight and w = 240 becomes 176.
		width = w > 176 ? 176 : w;
		height = h > maxHeight ? maxHeight : h;

		width3 = width;
		height2 = height;

		// The static arrays are replaced on every construction, so a new instance discards the
		// previous list.
		MissionLayer.names = new String[5];
		MissionLayer.descriptions = new String[5];
		MissionLayer.rewardCounts = new int[5];

		for (int i = 0; i < 5; i++)
		{
			// Reads indices 0 to 4, so Mission.missions needs at least five elements or this
			// throws ArrayIndexOutOfBoundsException.
			Mission m = Mission.missions[i];
			if (m == null)
			{
				// An empty slot shows placeholder text and keeps rewardCounts at 0, and
				// handleKey() then refuses to open a menu for it.
				names[i] = Log.text(522);
			} else
			{
				rewardCounts[i] = m.missionId;

				names[i] = (m.title == null ? "--" : m.title);
			}
		}

		// Always 5, whether or not slots are empty.
		itemCount = MissionLayer.names.length;
	}

	public final void reset()
	{
		// With these nulled, paint() skips the list body but still draws the frame and title.
		MissionLayer.names = null;
		MissionLayer.descriptions = null;
		MissionLayer.rewardCounts = null;
	}

	public final void paint(Graphics g, int viewX, int viewY)
	{
		// translate left-alignment to center-alignment
		int _x = (int) ((HudRenderer.screenWidth - width3) >> 1);
		// Negative offsets, when the panel is larger than the screen, are clamped to 0 below.
		int _y = (int) ((HudRenderer.screenHeight - height2) >> 1);
		g.translate(_x > 0 ? _x : 0, _y > 0 ? _y : 0);

		/*------------------------------------------------------------------- DRAW TITLE */
		g.setColor(0x604B48); // backgroundColor
		g.fillRect(0, 0, width3, height2);
		HudRenderer.drawTiledFrame(g, 0, 0, width3, height2, 0x604B48);

		// title
		int titleHeight = 25;
		HudRenderer.drawPanel(g, Log.text(520), 0, 0, width3,
				titleHeight, 1);

		/*------------------------------------------------------------------- END TITLE */

		// list area height and top
		int rows = height2 - titleHeight - padding;
		// This always equals titleHeight; for example, height2 135 and padding 20 give rows 90 and
		// y 25.
		int y = height2 - rows - padding;

		// draw the list-name
		if (names != null && descriptions != null)
		{
			int items = names.length;
			int selectedIndex = this.selectedIndex;
			int scrollPosition = this.scrollOffset;
			int width = width3;
			int selectedLineColor = 0xFFCE4B;
			int deepLineColor = 0xDBDEA3;
			int bgLineColor = 0xFEF8B6;
			int textColor = 0x604B48;
			int x = 0;

			// With rows 90 and lineHeight 16 this gives 5 rows, and dy = 90 / 5 = 18, so the rows
			// stretch to fill the area.
			this.visibleRows = (rows - 2) / lineHeight;
			final int dy = rows / this.visibleRows;

			for (int i = 0; i < this.visibleRows; i++)
			{
				g.setColor((i & 1) == 0 ? bgLineColor : deepLineColor);

				// selected
				if (selectedIndex == scrollPosition + i)
					g.setColor(selectedLineColor);

				g.fillRect(x + 1, y + dy * i + 1, width - 2, dy);

				// Rows past the last name get only a background.
				if ((scrollPosition + i) < names.length)
				{
					g.setColor(textColor);
					g.drawString(names[scrollPosition + i], x + 10, y + dy * (i + 1),
							Graphics.LEFT | Graphics.BOTTOM);
				}
			}

			// draw the scrollbar
			HudRenderer.drawVerticalGauge(g, x + width - 12, y,
					10, rows, scrollPosition, selectedIndex,
					this.visibleRows, items,
					HudRenderer.scrollIcon, 0xFFF29B, 0x004C53);

			// The down arrow appears only while items remain below the visible window.
			if (scrollPosition + this.visibleRows < items)
			{
				HudRenderer.drawArrowButton(g, x + (width >> 1), y + rows,
						Graphics.TOP | Graphics.HCENTER, 3);
			}

		}

		// reset clipped area
		g.translate(-g.getTranslateX(), -g.getTranslateY());
		if (confirmMenu != null)
		{
			confirmMenu.paint(g);
		}
		if (optionMenu != null)
		{
			optionMenu.paint(g);
		}

	}

	public final String getTitle()
	{
		// Calling this while a confirm window is open also closes that window.
		if (selectedIndex >= 0 && selectedIndex < names.length)
		{
			if (confirmMenu != null)
			{
				confirmMenu = null;
				return Log.text(35);
			} else if (optionMenu != null)
			{
				return optionMenu.getTitle();
			} else
			{
				return names[selectedIndex];
			}
		}
		return null;
	}

	public final int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public final void handleKey(int command, int value)
	{
		if (confirmMenu != null)
		{
			// 65537 closes whichever popup is on top, and an unhandled key falls through to that
			// popup.
			if (command == 65537)
			{
				confirmMenu = null;
				return;
			}

			else if (command == 65536 || command == 53)
			{
				if (Log.text(61).equals(confirmMenu.getTitle()))
				{
					notifyAction(0);
					return;
				} else if (Log.text(62).equals(
						confirmMenu.getTitle()))
				{
					confirmMenu = null;
					return;
				} else
				{
					return;
				}
			}
			// another item is selected
			confirmMenu.handleKey(command, value);
			return;
		} else if (optionMenu != null)
		{
			if (command == 65537)
			{
				optionMenu = null;
				return;
			}

			else if (command == 65536 || command == 53)
			{
				// Choosing the entry titled by text 35 replaces the option menu with a one-item
				// confirm dialog.
				if (Log.text(35).equals(optionMenu.getTitle()))
				{
					optionMenu = null;
					confirmMenu = ListWindow.createWindow(
							Log.confirmText,
							new String[] { Log.text(521) }, null, Log.fontHeight
									+ 5);
					confirmMenu.setLightTheme();
					return;
				} else
				{
					// other choice
					notifyAction(0);
					return;
				}
			}
			optionMenu.handleKey(command, value);
			return;
		}

		// expand keypad code
		switch (value)
		{
			// Raw keypad digits 2 and 8 act as up and down commands.
			case 50:
			case 56:
				command = value;
				break;
			default:
		}

		switch (command)
		{
			case 53:
			case 65536:
				if (selectedIndex >= 0 && selectedIndex < rewardCounts.length)
				{
					// Only slots holding a positive mission id open the option menu.
					if (rewardCounts[selectedIndex] > 0)
					{
						optionMenu = new ListWindow(
								-1,
								-1, 100,
								-1, Log.missionOptions);
						optionMenu.setLightTheme();
						return;
					}
				} else
				{
					Log.debug("Mission layer, init menu window, "
							+ "currentIndex out of bound");
					return;
				}
				break;

			case 65537:
				reset();
				notifyChanged();
				break;

			case 50:
			{
				int cols = 1;
				int newSelection = this.selectedIndex - cols;
				final int e = this.itemCount;
				// Moving up from 0 wraps to the last item and scrolls to the last page; e = 5 and
				// visibleRows 3 give scrollOffset 2.
				if (newSelection < 0)
				{
					newSelection += e;
					scrollOffset = e - this.visibleRows >= 0 ? e
							- this.visibleRows : 0;
				}
				// scroll up
				if (newSelection < scrollOffset)
				{
					scrollOffset = newSelection;
				}
				this.selectedIndex = newSelection;
			}
				break;

			case 56:
			{
				int cols = 1;
				int newSelection = this.selectedIndex + cols;
				final int e = this.itemCount;
				if (newSelection >= e)
				{
					// Moving down past the end wraps to the top and resets scrolling.
					newSelection = 0;
					scrollOffset = 0;
				}
				// scroll down
				if (newSelection >= scrollOffset + this.visibleRows)
				{
					// Advancing one row keeps the selection on the last visible line; for example,
					// offset 0, 3 rows and selection 3 give offset 1.
					scrollOffset += cols;
				}

				this.selectedIndex = newSelection;
			}
				break;
			default:
		}
	}

	public final void refresh()
	{
	}
}
