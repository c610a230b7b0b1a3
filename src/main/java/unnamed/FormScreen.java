/*
 * Draws a centered edit form for a PetStats item as stacked bands, and moves a focus index through
 * numbered touch regions by key or by touch. Region ids double as focus values: 0 is the tab
 * button, 1 the label row, 2 the scrolling list, 3 and 4 the value and strength boxes, and 5 to 7
 * and 8 to 10 the two stat rows. Confirm and cancel are reported through fireAction. One key may
 * open a confirmation ListWidget that, while present, is painted on top and takes all input.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Edit screen view.
public final class FormScreen extends Screen {
	/**
	 * Focused region id, 0 to 10; paint outlines or highlights the matching element.
	 */
	private int selectedIndex;

	private PetStats item;
	private MessageBox scrollBar;

	/**
	 * These heights are shared by all instances and fixed at class load; text rows are two pixels
	 * taller than the base size.
	 */
	private static int baseSize = GameUtils.lineHeight;
	private static int headerHeight = baseSize;
	private static int tabHeight = baseSize + 2;
	private static int rowHeight = baseSize + 2;
	private static int gapHeight = baseSize;
	/**
	 * Set by each constructor; because it is static, paint and layoutScroll use the value from the
	 * latest form.
	 */
	private static int listHeight;
	private static int footerGap = baseSize;
	private static int valueHeight = baseSize + 2;
	private static int separatorHeight = baseSize;
	private static int totalsHeight = baseSize;
	private static int bottomHeight = GameRenderer.cmdPanelHeight;

	/**
	 * While non-null, it receives every key and touch and is painted over the form.
	 */
	private ListWidget popup = null;

	private String text = "";

	private FormScreen(int idx, String label, int idx2, String value, String extra, int width, int height) {
		super((short) 114);
		this.item = new PetStats();
		this.item.count = idx;
		this.item.tag = label;
		this.padding = width;
		this.counter = height;
		// padding and counter hold the width and height; the shift binds after the subtraction, so
		// a screen width of 240 and a width of 200 give posX 20.
		this.posX = GameRenderer.screenWidth - this.padding >> 1;
		this.posY = GameRenderer.screenHeight - this.counter >> 1;
		// The list takes the height left after every fixed band: with baseSize 12 and a command
		// panel of 30, a height of 300 leaves 300 - 102 - 30 = 168.
		listHeight = this.counter - headerHeight - tabHeight - rowHeight
				- gapHeight - footerGap - valueHeight - separatorHeight
				- totalsHeight - bottomHeight;
		scrollBar = new MessageBox(3);
		scrollBar.setColors(-1, -1, 6310728, 16709076);
		// Offset by the four bands above the list plus one, and two pixels shorter, so the box
		// sits inside the list band; layoutScroll repeats this geometry.
		scrollBar.showAt(item.url, posX + 2, posY + headerHeight + tabHeight + rowHeight
				+ gapHeight + 1, padding - 4, listHeight - 2);
	}

	public FormScreen(int idx, String label, int width, int height) {
		this(idx, label, -1, null, null, width, height);
	}

	public final void onShow() {
	}

	public final void paint(Graphics g, int i, int j) {
		// Draws the bands top to bottom, advancing top by each band's height in the same order the
		// heights are subtracted into listHeight, and registers the regions that onTouch looks up.
		FormScreen form = this;
		int left = form.posX;
		int top = form.posY;
		GameRenderer.clearScreen(g);

		g.setColor(10995556);
		g.fillRect(left, top, padding, headerHeight);
		g.setColor(16709814);
		GameRenderer.drawOutlinedText(g, 6310728, 16709814,
				GameUtils.text(257), left + 10, top + headerHeight - 1, 36);
		
		top += headerHeight;
		g.setColor(14409379);
		g.fillRect(left, top, padding, tabHeight);
		g.setColor(6310728);
		g.drawString(GameUtils.text(258), left + 5,
				top + tabHeight - 1, 36);

		// The tab button is 75 pixels wide from the middle of the form; when focused it changes
		// fill and gains an outline.
		g.setColor(selectedIndex == 0 ? 16758328 : 16177525);
		g.fillRect(left + (padding >> 1), top, 75, tabHeight);
		addRegion(new Integer(0), left + (padding >> 1), top, 75, tabHeight);
		g.setColor(6310728);
		g.drawString(GameUtils.text(71), left + (padding + 75 >> 1),
				top + tabHeight - 1, 33);
		if (selectedIndex == 0) {
			g.setColor(15365120);
			g.drawRect(left + (padding >> 1), top, 75, tabHeight - 1);
		}

		top += tabHeight;
		g.setColor(16709076);
		g.fillRect(left, top, padding, rowHeight);
		addRegion(new Integer(1), left, top, padding, rowHeight);
		g.setColor(6310728);
		g.drawString(item.label, left + 5,
				top + rowHeight - 1, 36);
		if (selectedIndex == 1) {
			g.setColor(6310728);
			g.drawRect(left, top, padding - 1, rowHeight - 1);
		}
		top += rowHeight;
	
		drawLabelRow(g, GameUtils.text(259), left, top, padding, gapHeight);
		top += gapHeight;

		g.setColor(14996886);
		g.fillRect(left, top, padding, listHeight);
		addRegion(new Integer(2), left, top, padding, listHeight);
		if (scrollBar != null) {
			scrollBar.paintBox(g, false);
		}
		if (selectedIndex == 2) {
			g.setColor(6310728);
			g.drawRect(left, top - 1, padding - 1, listHeight - 2);
		}
		top += listHeight;

		drawLabelRow(g, GameUtils.text(260), left, top,
				padding, footerGap);
		top += footerGap;

		g.setColor(14996886);
		g.fillRect(left, top, padding, valueHeight);
		// The value box is centerX wide; the strength box sits 30 to its right, with the 'X'
		// centered in that gap.
		int half = GameRenderer.centerX;
		g.setColor(16709076);
		g.fillRect(left + 10, top, half, valueHeight);
		addRegion(new Integer(3), left + 10, top, half, valueHeight);
		g.setColor(6310728);
		g.drawString(item.level < 0 ? "" : text,
				left + 10 + (half >> 1), top + valueHeight - 1, 33);
		if (selectedIndex == 3) {
			g.setColor(6310728);
			g.drawRect(left + 10, top, half, valueHeight - 1);
		}

		g.setColor(16709076);
		g.fillRect(left + 10 + half + 30, top, 30, valueHeight);
		addRegion(new Integer(4), left + 10 + half + 30, top, 30, valueHeight);
		g.setColor(6310728);
		g.drawString(item.level < 0 ? "" : new StringBuffer().append("").append(item.strength).toString(), left + 10 + half + 30 + 15, top
				+ valueHeight - 1, 33);
		if (selectedIndex == 4) {
			g.setColor(6310728);
			g.drawRect(left + 10 + half + 30, top, 30, valueHeight - 1);
		}

		g.setColor(6310728);
		g.drawString("X", left + 10 + half + 15, top
				+ valueHeight - 1, 33);

		top += valueHeight;
		g.setColor(9550565);
		g.fillRect(left, top, padding, separatorHeight);
		g.setColor(6310728);
		String statLabel = GameUtils.text(261);
		int labelWidth = GameUtils.smallFont
				.stringWidth(statLabel);
		g.drawString(statLabel, left, top
				+ separatorHeight, 36);

		// Maps focus 5 to 7 onto 1 to 3, so selectedIndex 6 gives 2; any other focus passes -2.
		int highlightIndex = selectedIndex >= 5 && selectedIndex <= 7 ? selectedIndex - 4 : -2;
		Object highlightRegion = null;
		Vector statRegions = new Vector();
		GameRenderer.drawStatTriple(g, 9550565, left + labelWidth, top,
				padding - labelWidth, separatorHeight, item.agility, item.intellect,
				item.stamina, highlightIndex, false, statRegions);
		// drawStatTriple is expected to add one HitArea per cell; elementAt throws if fewer than
		// three were added.
		addRegion(new Integer(5), (HitArea) statRegions.elementAt(0));
		addRegion(new Integer(6), (HitArea) statRegions.elementAt(1));
		addRegion(new Integer(7), (HitArea) statRegions.elementAt(2));

		top += separatorHeight;
		g.setColor(14988879);
		g.fillRect(left, top, padding, separatorHeight);
		g.setColor(6310728);
		statLabel = GameUtils.text(262);
		labelWidth = GameUtils.smallFont.stringWidth(statLabel);
		g.drawString(statLabel, left, top + separatorHeight, 36);

		highlightIndex = selectedIndex >= 8 && selectedIndex <= 10 ? selectedIndex - 7 : -2;
		Vector totalRegions = new Vector();
		GameRenderer.drawStatTriple(g, 14988879, left + labelWidth, top,
				padding - labelWidth, totalsHeight, item.fireBonus, item.waterBonus,
				item.windBonus, highlightIndex, false, totalRegions);
		addRegion(new Integer(8), (HitArea) totalRegions.elementAt(0));
		addRegion(new Integer(9), (HitArea) totalRegions.elementAt(1));
		addRegion(new Integer(10), (HitArea) totalRegions.elementAt(2));

		top += totalsHeight;
		g.setColor(11714176);
		g.fillRect(left, top, padding, bottomHeight);

		if (popup != null) {
			popup.paint(g);
		}
	}

	/**
	 * Caption band used above the list and above the value row: shared fill, with text inset 5 and
	 * aligned to the band's bottom.
	 */
	private static final void drawLabelRow(Graphics g, String text, int left, int row, int width, int height) {
		g.setColor(14409379);
		g.fillRect(left, row, width, height);
		g.setColor(6310728);
		g.drawString(text, left + 5, row
				+ height - 1, 36);
	}
                                   
	public final String getSelection() {
		return null;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final PetStats getItem() {
		return item;
	}

	/** The field the text form edits: the focused region (GameCanvas, screen 114). */
	public final int fieldIndex() {
		return selectedIndex;
	}

	/** An editable copy of the draft's fields for the text form; save writes it back. */
	public final ProfileData profile() {
		return item == null ? null : new ProfileData(item);
	}

	/** Lays the mail text box out again after the text changed. */
	public final void refresh() {
		layoutScroll();
	}

	public final void save(ProfileData profile) {
		profile.applyTo(item);
		layoutScroll();
	}

	public final void onKey(int key, int repeatCount) {
		// With the dialog open, a confirming key acts only on two localized choices: the first
		// fires action 6 and closes the dialog, the second just closes it. Other selections and
		// keys go to the dialog, except 65537, which closes it.
		if (popup != null) {
			if (key == 65536 || key == 53) {
				String selection = popup.getSelection();
				if (GameUtils.text(54)
						.equals(selection)) {
					fireAction(6);
					popup = null;
					return;
				}
				if (GameUtils.text(55)
						.equals(selection)) {
					popup = null;
					return;
				}
			}
			if (key == 65537) {
				popup = null;
				return;
			}
			popup.onKey(key, repeatCount);
			return;
		}

		// Without a dialog, 65537 and 65540 fire action 1, and 65536 and 53 fire action 0; the
		// remaining cases move focus.
		switch (key) {
		case 65537:
		case 65540:
			fireAction(1);
			break;

		case 65536:
		case 53:
			fireAction(0);
			break;

		case 65541:
			// Action 6 fires at once unless item.isPowerful(); otherwise a dialog asks first,
			// listing strength, stats and bonuses as colored lines, each shown only when it
			// applies or formats to non-empty text.
			boolean delete = !item.isPowerful();
			if (delete) {
				fireAction(6);
				return;
			}

			String stats = new StringBuffer().append(GameUtils.text(54)).append(GameUtils.text(257)).append("?")
					.append("\n")
					.toString();
			if (item.isStrong()) {
				stats = new StringBuffer().append(stats)
						.append(ColoredText.wrapColor(
								new StringBuffer().append(text).append("x")
										.append(item.strength).toString(),
								255))
						.toString();
			}

			String charStats;
			if ((charStats = GameUtils.buildCountText(item.agility,
					item.intellect, item.stamina, ":", " ", false)).length() > 0) {
				String msg = new StringBuffer().append("\n")
						.append(GameUtils.text(261)).append(": ")
						.append(charStats).toString();
				stats = new StringBuffer().append(stats)
						.append(ColoredText.wrapColor(msg, 65280))
						.toString();
			}

			if ((charStats = GameUtils.buildCountText(item.fireBonus,
					item.waterBonus, item.windBonus, ":", " ", false)).length() > 0) {
				String msg = new StringBuffer().append("\n")
						.append(GameUtils.text(471)).append(": ")
						.append(charStats).toString();
				stats = new StringBuffer().append(stats)
						.append(ColoredText.wrapColor(msg, 16711680))
						.toString();
			}

			int left = GameRenderer.centerY - 75;
			int top = left + 100 + 5;
			popup = new ListWidget(-1, top, -1, -1,
					GameUtils.pairLabelsC, null, -1, left, -1,
					100, new String[] {
							stats
					}, null);
			popup.setParentWidget(this);
			popup.needsScroll = false;
			break;

		case 52:
			// Left: 4 goes to 3, and focus moves one step back within a stat row except from its
			// first cell, 5 or 8.
			if (selectedIndex == 4) {
				selectedIndex = 3;
			} else if ((selectedIndex == 6 || selectedIndex == 7) || selectedIndex == 9
					|| selectedIndex == 10) {
				selectedIndex--;
			}
			break;

		case 56:
			// Down: 0, 1, 2 and 3 in turn, either box to 5, and a first-row stat cell to the one
			// below it, e.g. 6 to 9; the last row stays.
			if (selectedIndex == 0) {
				selectedIndex = 1;
			} else if (selectedIndex == 1) {
				selectedIndex = 2;
			} else if (selectedIndex == 2) {
				selectedIndex = 3;
			} else if (selectedIndex >= 3 && selectedIndex <= 4) {
				selectedIndex = 5;
			} else if (selectedIndex >= 5 && selectedIndex <= 7) {
				selectedIndex += 3;
			}
			break;

		case 50:
			// Up reverses the down moves, except that every first-row stat cell returns to 3, so
			// the column is not kept.
			if (selectedIndex >= 8 && selectedIndex <= 10) {
				selectedIndex -= 3;
			} else if (selectedIndex >= 5 && selectedIndex <= 7) {
				selectedIndex = 3;
			} else if (selectedIndex >= 3 && selectedIndex <= 4) {
				selectedIndex = 2;
			} else if (selectedIndex == 2) {
				selectedIndex = 1;
			} else if (selectedIndex == 1) {
				selectedIndex = 0;
			}
			break;

		case 54:
			// Right: 3 goes to 4, and focus moves one step within a stat row up to its last cell,
			// 7 or 10.
			if (selectedIndex == 3) {
				selectedIndex = 4;
			} else if ((selectedIndex == 5 || selectedIndex == 6) || selectedIndex == 8
					|| selectedIndex == 9) {
				selectedIndex++;
			}
			break;
		}
	}

	public final void layoutScroll() {
		scrollBar.showAt(item.url, posX + 2, posY + headerHeight + tabHeight + rowHeight
				+ gapHeight + 1, padding - 4, listHeight - 2);
	}

	public final void onTick() {
		if (scrollBar != null) {
			scrollBar.onTick();
		}
	}

	public final void onTouch(int x, int y, byte action) {
		// Action 0 and negative coordinates are ignored; an open dialog takes all other touches,
		// and otherwise only action 3 acts.
		if (action == 0 || x < 0 || y < 0) {
			return;
		}
		if (popup != null) {
			popup.onTouch(x, y, action);
			return;
		}
		if (action != 3) {
			return;
		}

		Object region = findRegionAt(x, y);
		if (region != null) {
			int id = ((Integer) region).intValue();
			if (id >= 0) {
				// Tapping the focused region again acts like key 53 and fires action 0; tapping
				// another region only focuses it.
				if (selectedIndex == id) {
					onKey(53, 0);
				} else {
					selectedIndex = id;
				}
			}
		}
	}
}
