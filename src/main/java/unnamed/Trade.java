/*
 * Shows a character sheet for one Unit under three tabs: editable attributes, a list of derived
 * stats, and a details list whose rows depend on the screen type. The constructor takes a snapshot
 * of the unit's stats into parallel arrays. onKey changes the unit directly through setField and
 * then calls refresh to rebuild the shown values, and paint draws whichever tab is selected.
 * onShow undoes every delta recorded in changes and balance, frees the arrays and restores the
 * sprite. To keep the edits, the commit path zeroes changes and sets pending to balance before
 * calling onShow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Character screen with three tabs: attribute points, stats and details.
 */
public final class Trade extends Screen
{
	/**
	 * Its selected index is the active section for paint and onKey; while it is null, getSection
	 * returns -3.
	 */
	private TabBar2 tabBar;
	/**
	 * While this is non-null it receives every key before the normal routing and is painted over
	 * the screen.
	 */
	private ItemMenu popup;
	/**
	 * The second entry is the choice that discards or cancels in onKey; any other choice on a type
	 * 1 popup commits.
	 */
	private static final String[] confirmOptions = {GameUtils.text(54), GameUtils.text(55)};
	// cursors[i] — currently highlighted row index in section i
	// counts[i]   — total number of rows in section i
	// scrollOffsets[i] — index of the topmost visible row (scroll position)
	// visibleCounts[i] — how many rows can fit in the list viewport
	// rowHeights[i] — height of one row in section i
	// y2[i] — top of the list in section i
	private int[] cursors = new int[3];
	private int[] counts = new int[3]; //numbers of elements
	private int[] scrollOffsets = new int[3]; //first element
	private int[] visibleCounts = new int[3];
	private int[] rowHeights = new int[3];
	private int[] y2 = new int[3];

	// false while points are bought back with resource 15
	private boolean normalMode = true;
	/**
	 * Points still to spend in this session; it starts at stat 79 and moves by one with each give
	 * or take.
	 */
	public int balance = 0;
	/**
	 * Stat 79 as it was when the screen opened; balance minus pending is the net change to the
	 * point pool.
	 */
	public int pending = 0;
	private String[] labels = null;
	private int[] currentValues = null;
	/**
	 * Net points added per attribute row in this session; the value goes negative when points are
	 * bought back.
	 */
	public int[] changes = null;
	/**
	 * Part of each attribute that does not come from its base stat (stat 4 minus stat 34, and so
	 * on); lists show only the rest as editable.
	 */
	private int[] bonuses = null;
	/**
	 * Only filled for type 38, where drawList shows it as a percent column.
	 */
	public int[] percents = null;
	/**
	 * Appended after a label in the player row when the type is 38.
	 */
	public String note = "";

	/**
	 * These arrays are static, so every instance shares them; onShow sets them to null.
	 */
	private static String[] labelsAlt = null;
	private static String[] valuesAlt = null;
	private static String[] detailLabels = null;
	private static String[] detailValues = null;
	private static int titleHeight = GameUtils.lineHeight;
	/**
	 * One text line plus the 27 pixels that the three stacked bars of drawPlayerRow need, plus 3.
	 */
	private static int detailHeight = GameUtils.lineHeight + 27 + 3;
	private static int listHeight = GameUtils.lineHeight * 3 + 3;
	private static int footerHeight = GameUtils.lineHeight;
	private static int gap = HudRenderer.edgeHeight;
	/**
	 * Despite the name this is a pixel height: the smallest row height, used to work out how many
	 * rows fit.
	 */
	private static int rowsPerPage = GameUtils.lineHeight;
	private int width3;
	private int height3;
	private Unit player;
	private boolean savedFlag;
	/**
	 * Sprite script saved in the constructor so onShow can put it back.
	 */
	private byte[] savedState;
	public String[] texts = null;

	public Trade(byte b3, Unit p, int i1, int i2)
	{
		super((short)b3);
		player = p;
		width3 = i1;
		height3 = i2;

		// If the string table fails to load, the constructor stops early, so tabBar and all lists
		// stay null.
		texts = StringTables.readStringArray("/t2");
		if(texts == null)
			return;
		//titles
		String[] str2 = new String[3];
		str2[0]= texts[0];
		str2[1]= texts[1];
		// The third tab title depends on the constructor argument and not on the inherited type
		// field.
		if(b3 == 38)
			str2[2] = GameUtils.text(802);
		else
			str2[2] = texts[2];

		GameUtils.smallFont.stringWidth(texts[16]);
		int tabWidth = GameUtils.maxTextWidth(str2) + 10;
		tabBar = new TabBar2(str2, 2, 25, tabWidth, titleHeight);
		// A unit with no sprite skips only the sprite state save; the lists are still built.
		if(p == null)
			return;
		// The sprite is switched to its first entry and made active for the portrait; the earlier
		// script and flag are kept for onShow.
		if(p.battleSprite != null) {
			savedFlag = p.battleSprite.isActive();
			savedState = p.battleSprite.script;
			p.battleSprite.selectByKey(0);
			p.battleSprite.setActive(true);
		}

		// The row order here (stats 4, 5, 9, 8, 7, 6) must match bonuses, buildValues and typeAt,
		// because a row index picks the stat that is edited.
		labels = new String[]{
				GameUtils.localizedAt(4),
				GameUtils.localizedAt(5),
				GameUtils.localizedAt(9),
				GameUtils.localizedAt(8),
				GameUtils.localizedAt(7),
				GameUtils.localizedAt(6)
				};
		currentValues = buildValues();
		changes = new int[6];
		// Each bonus is the stat minus a paired stat (34, 35, 37, 36, 39, 38 in row order).
		bonuses = new int[]{
			player.getStat((byte)4) - player.getStat((byte)34),
			player.getStat((byte)5) - player.getStat((byte)35),
			player.getStat((byte)9) - player.getStat((byte)37),
			player.getStat((byte)8) - player.getStat((byte)36),
			player.getStat((byte)7) - player.getStat((byte)39),
			player.getStat((byte)6) - player.getStat((byte)38)};
		if(type == 38) {
			percents = new int[]{
			player.attrA, player.attrB, player.attrC, player.attrD,
			player.attrE, player.attrF};
		}
		counts[0] = labels.length;
		// Both start equal, so isUnchanged holds until the first edit.
		balance = player.getStat((byte)79);
		pending = player.getStat((byte)79);
		// Each label index equals the stat id that buildLabels reads for the same row, so the two
		// arrays must be kept in the same order.
		labelsAlt = new String[]{
			GameUtils.localizedAt(10),
			GameUtils.localizedAt(78),
			GameUtils.localizedAt(48),
			GameUtils.localizedAt(75),
			GameUtils.localizedAt(76),
			GameUtils.localizedAt(41),
			GameUtils.localizedAt(49),
			GameUtils.localizedAt(50),
			GameUtils.localizedAt(51),
			GameUtils.localizedAt(52),
		GameUtils.localizedAt(53), GameUtils.localizedAt(58), GameUtils.localizedAt(59), GameUtils.localizedAt(56), GameUtils.localizedAt(72), GameUtils.localizedAt(73), GameUtils.localizedAt(55), GameUtils.localizedAt(57)};
		valuesAlt = buildLabels();
		counts[1] = labelsAlt.length;
		// Other types leave detailLabels at whatever static value it already holds.
		if(type == 2) {
			detailLabels = new String[]{
				GameUtils.text(410), GameUtils.text(411), GameUtils.text(386), GameUtils.text(412), GameUtils.text(413),
				GameUtils.text(414), GameUtils.text(415), GameUtils.text(890), GameUtils.text(417), GameUtils.text(418)};
		} else if(type == 38) {
		detailLabels = new String[] { "", GameUtils.text(785), new StringBuffer().append(GameUtils.text(786)).append(GameUtils.localizedAt(10)).toString(), (new StringBuffer()).append(GameUtils.text(787)).append("/").append(GameUtils.text(788)).toString(), GameUtils.text(789), GameUtils.text(790), (new StringBuffer()).append(GameUtils.text(786)).append(GameUtils.localizedAt(4)).toString(), (new StringBuffer()).append(GameUtils.text(786)).append(GameUtils.localizedAt(5)).toString(), (new StringBuffer()).append(GameUtils.text(786)).append(GameUtils.localizedAt(9)).toString(), (new StringBuffer()).append(GameUtils.text(786)).append(GameUtils.localizedAt(8)).toString(), (new StringBuffer()).append(GameUtils.text(786)).append(GameUtils.localizedAt(7)).toString(), (new StringBuffer()).append(GameUtils.text(786)).append(GameUtils.localizedAt(6)).toString()};
		}
		detailValues = buildDetails();
		counts[2] = detailLabels.length;
	}

	/**
	 * Undoes the live edits. Example: balance 5, two points given to row 0 so that balance is 3
	 * and changes[0] is 2. The loop takes 2 back from stat 4, and i2 = 3 - 5 = -2 adds 2 back to
	 * stat 79.
	 */
	public final void onShow()
	{
		for (int i1 = 0; i1 < changes.length; i1++)
		{
			player.setField(getStatIndex(i1), -changes[i1]);
			changes[i1] = 0;
		}
		// In buy-back mode, each point taken back cost 2 of stat 15, so i2 << 1 refunds it.
		// Example: one point bought back gives i2 = 1 and a refund of 2.
		int i2 = balance - pending;
		player.setField((byte)79, -i2);
		if(!normalMode && i2 > 0)
			player.setField((byte)15, i2 << 1);

		// After this, isUnchanged returns false and the draw methods return at once, because they
		// check these arrays for null.
		labels = null;
		currentValues = null;
		changes = null;
		labelsAlt = null;
		valuesAlt = null;
		detailLabels = null;
		detailValues = null;

		// Puts the sprite back to the state and looping flag saved in the constructor. A null
		// sprite is skipped, because the constructor skips the save when the sprite is null.
		if(player.battleSprite != null) {
			player.battleSprite.setScript(savedState);
			player.battleSprite.setActive(savedFlag);
		}
	}

	private static byte getStatIndex(int i1)
	{
		return typeAt(i1);
	}

	/**
	 * Anchors follow the MIDP Graphics constants: 36 is bottom-left, 33 bottom-center, 40
	 * bottom-right, 20 top-left, 17 top-center and 24 top-right. The header strip is 25 pixels,
	 * with the tab bar directly below it.
	 */
	public final void paint(Graphics g, int x3, int y3)
	{
		// Background
		HudRenderer.fillScreen(g, 0x604B48);
		// With no unit, only a centered placeholder is drawn on the filled background.
		if(player == null)
		{
			g.setColor(0xffffff);
			g.drawString("--", width3 >> 1, height3 >> 1, 33);
			return;
		}
		String s1 = new StringBuffer().append(player.name).append("  ").append(GameUtils.resourceNames[player.typeIndex]).append("  ").append(GameUtils.text(GameUtils.resourceIds[player.idIndex])).toString();
		if(type == 38)
			s1 = player.name;
		HudRenderer.drawLabelBox(g, s1, 0, 0, width3, 25, 1);

		if(tabBar != null)
			tabBar.paint(g);

		// A -3 from getSection matches no case, so only the header, the frame and any popup are
		// drawn.
		switch(getSection())
		{
		case 0:
			drawPlayerRow(g, player, 2, 25 + titleHeight, width3, detailHeight);
			g.setColor(0xD3C99E);
			g.fillRect(0, 25 + titleHeight + detailHeight, width3, footerHeight);

			if(type == 2)
			{
				String s3 = texts[17];
				g.setColor(0x604B48);
				g.drawString(s3, 4, 25 + titleHeight + detailHeight, 20);

				int i4 = GameUtils.smallFont.stringWidth(s3);
				// Shows the starting points, then the signed net change. Example: pending 5 and
				// balance 3 shows "5" and "-2"; a positive difference gets a "+".
				HudRenderer.drawGlyphText(g, (new StringBuffer()).append("").append(pending).toString(), i4 + 20, 25 + titleHeight + detailHeight + (footerHeight >> 1), 0, 3);

				int i5 = balance - pending;
				HudRenderer.drawGlyphText(g, i5 <= 0 ? (new StringBuffer()).append("").append(i5).toString() : (new StringBuffer()).append("+").append(i5).toString(), i4 + 40, 25 + titleHeight + detailHeight + (footerHeight >> 1), 0, 3);
			} else
			if(type == 38)
			{
				g.setColor(0x604B48);
				g.drawString(GameUtils.text(783), posX + (width3 >> 1), 25 + titleHeight + detailHeight, 17);
				g.drawString(GameUtils.text(784), posX + width3 - 5, 25 + titleHeight + detailHeight, 24);
			}
			// The list height is whatever is left after the header, tabs, card, footer and bottom
			// gap. Example: height3 320, lineHeight 14, gap 8 gives 320-25-14-44-14-8 = 215, and
			// its top is 320-215-8 = 97, just under the footer.
			int i22 = (height3 - 25 - titleHeight - detailHeight - footerHeight) - gap;
			int l7 = (height3 - i22) - gap;
			// Records the top of the list for this section.
			y2[0] = l7;
			drawList(g, 0, l7, width3, i22, cursors[0], scrollOffsets[0], 0x604B48, 0xFEF8B6, 0xDBDEA3, 0xFFCE4B);
			break;
		case 1:
			drawPlayerRow(g, player, 2, 25 + titleHeight, width3, detailHeight);
			// With no footer strip here, the list begins right under the player card.
			int j8 = (height3 - 25 - titleHeight - detailHeight) - gap;
			int l8 = (height3 - j8) - gap;
			y2[1] = l8;
			drawValues(g, 0, l8, width3, j8, cursors[1], scrollOffsets[1], 0x604B48, 0xFEF8B6, 0xDBDEA3, 0xFFCE4B);
			break;
		case 2:
			//show details
			int b6 = listHeight;
			if(type == 2)
			{
				drawResourceRow(g, player, 2, 25 + titleHeight, width3, listHeight);
			} else
			if(type == 38)
			{
				drawPlayerRow(g, player, 2, 25 + titleHeight, width3, detailHeight);
				b6 = detailHeight;
			}
			int j7 = (height3 - 25 - titleHeight - b6) - gap;
			int k8 = (height3 - j7) - gap;
			y2[2] = k8;
			drawDetails(g, 0, k8, width3, j7, cursors[2], scrollOffsets[2], 0x604B48, 0xFEF8B6, 0xDBDEA3, 0xFFCE4B, type, player.hasRangedBonus());
			break;
		default:
			break;
		}
		HudRenderer.drawTiledFrame(g, 0, 0, width3, height3, -1);
		if(popup != null)
			popup.paint(g);
		return;
	}

	/**
	 * Draws the three resource counters with their icons.
	 */
	private void drawResourceRow(Graphics g, Unit unit, int x, int y, int width, int height)
	{
		// The fill starts at x 2 whatever x is passed in.
		g.setColor(0xFEF1C2);
		g.fillRect(2, y, width, height);
		if(unit != null)
		{
			int textY = y + GameUtils.lineHeight;
			g.setColor(0x604B48);
			// Splits the block into three lines. Example: listHeight with lineHeight 14 is 45, so
			// the lines sit 15 pixels apart.
			int step = height / 3;
			g.drawImage(HudRenderer.sliderImages[1], 7, textY - 5, 36);
			g.drawString(GameUtils.text(399), 27, textY, 36);
			HudRenderer.drawGlyphText(g, (new StringBuffer()).append("").append(unit.earthAffinity).toString(), 82, textY - 5, 0, 36);
			g.drawImage(HudRenderer.sliderImages[0], 7, textY + step - 5, 36);
			g.drawString(GameUtils.text(398), 27, textY + step, 36);
			HudRenderer.drawGlyphText(g, (new StringBuffer()).append("").append(unit.waterAffinity).toString(), 82, textY + step - 5, 0, 36);
			g.drawImage(HudRenderer.sliderImages[2], 7, textY + 2 * step - 5, 36);
			g.drawString(GameUtils.text(397), 27, textY + 2 * step, 36);
			HudRenderer.drawGlyphText(g, (new StringBuffer()).append("").append(unit.fireAffinity).toString(), 82, textY + 2 * step - 5, 0, 36);
		}
	}

/**
 * Draws the unit status card shown under the tab bar: level, labels,
 * sprite and the three stat bars.
 */
private void drawPlayerRow(Graphics g, Unit player, int x, int y, int width, int height)
{
	// Reads the level from stat 10 and draws it in red at x 39, bottom-anchored on the first text
	// line.
	if(player == null)
		return;
	g.setColor(0xFEF1C2);
	g.fillRect(2, y, width, height);
	String s1 = (new StringBuffer()).append(GameUtils.localizedAt(10)).append(player.getStat((byte)10)).toString();
	g.setColor(0xA5323F);
	g.drawString(s1, 39, y + GameUtils.lineHeight, 36);

	// The second label starts 10 pixels after the level text.
	int i4 = 37 + GameUtils.smallFont.stringWidth(s1) + 10;

	if(type == 2)
		s1 = player.labelFor((byte)93);
	else
	if(type == 38)
		s1 = (new StringBuffer()).append(GameUtils.text(793)).append(":").append(note).toString();
	g.setColor(0xA5323F);
	g.drawString(s1, i4, y + GameUtils.lineHeight, 36);

	int i6;
	// The third label goes after the second one, but never left of the middle plus 17. Example:
	// width3 240 puts it at x 137 or further right.
	if((i6 = i4 + GameUtils.smallFont.stringWidth(s1) + 10) < 2 + (width3 >> 1) + 15) {
		i6 = 2 + (width3 >> 1) + 15;
	}

	if(type != 38) {
		g.setColor(0xE96300);
		g.drawString(player.labelFor((byte)94), i6, y + GameUtils.lineHeight, 36);
	}
	if(player.battleSprite != null) {
		// The clip is reset to the whole screen so the sprite is not cut by an earlier clip.
		g.setClip(0, 0, width3, height3);
		// Only type 38 advances the animation here, and not for the local player's twin.
		if(type == 38 && player != DataLoader.localPlayer.twin) {
			player.battleSprite.advance();
		}
		player.battleSprite.paint(g, 22, y + height - 4);
	}
	// Three bars each draw a pair of stats: 0 with 2, 1 with 3, and 11 with 80.
	HudRenderer.drawExpBar(g, 37, y + height - 27, 50, 5, HudRenderer.statIcons[0], 0x450338, 0xFFBB00, 0xA5323F, player.getStat((byte)0), player.getStat((byte)2), true, true);
	HudRenderer.drawExpBar(g, 37, y + height - 18, 50, 5, HudRenderer.statIcons[1], 0x450338, 0x16B7FF, 0x474CF6, player.getStat((byte)1), player.getStat((byte)3), true, true);
	HudRenderer.drawExpBar(g, 37, y + height - 9, 50, 5, HudRenderer.statIcons[2], 0x450338, 0xFFF9D0, 0x06646A, player.getStat((byte)11), player.getStat((byte)80), true, true);
}

	private void drawList(Graphics g, int x, int y, int width, int height, int cursor, int scrollPos, int normalBg, int altBg1, int altBg2, int selected)
	{
		if(labels == null || currentValues == null)
			return;
		int count = labels.length;
		// Fits as many rows of at least one line height as possible, then stretches them to fill
		// the height. Example: height 215 and lineHeight 14 give 213/14 = 15 rows of 215/15 = 14
		// pixels. visibleCounts is also read by onKey for scrolling.
		int visibleCount = (height - 2) / rowsPerPage;
		visibleCounts[0] = visibleCount;
		int rowHeight = height / visibleCount;
		rowHeights[0] = rowHeight;
		// Half the width of a widest likely value; the two arrow images sit this far to each side
		// of the value column.
		int modifierWidth = GameUtils.smallFont.stringWidth("999(+999)") >> 1;
		// Half the spare space in a row, taken from the row's bottom edge to center the text
		// baseline.
		int textY = (rowHeight - GameUtils.lineHeight) >> 1;
		for(int row = 0; row < visibleCount; row++)
		{
			// Two-tone row striping; the highlighted row overrides it.
			g.setColor(row % 2 == 0 ? altBg1 : altBg2);
			if(cursor == scrollPos + row) {
				g.setColor(selected);
			}
			g.fillRect(1, y + rowHeight * row + 1, width - 2, rowHeight);

			// Rows past the end of the list still get a background, so the stripes fill the
			// viewport.
			if(scrollPos + row >= labels.length) {
				continue;
			}

			g.setColor(normalBg);
			g.drawString(labels[scrollPos + row], 10, y + rowHeight * (row + 1) - textY, 36);

			// Removes this session's change and then the bonus, leaving the base value from before
			// editing. Example: stat 12, bonus 3, changes 2 gives "7(+3)".
			int i17 = currentValues[scrollPos + row] - changes[scrollPos + row];
			int i18 = i17 - bonuses[scrollPos + row];

			g.drawString((new StringBuffer()).append(i18).append(bonuses[scrollPos + row] <= 0 ? "" : (new StringBuffer()).append("(+").append(bonuses[scrollPos + row]).append(")").toString()).toString(), x + 0 + (width >> 1), y + rowHeight * (row + 1) - textY, 33);

			if(type == 2)
			{
				HudRenderer.cursorImage.getWidth();
				HudRenderer.cursorImage.getHeight();
				// Anchors 10 and 6 are right and left with vertical center, so the images frame
				// the value from both sides.
				g.drawImage(HudRenderer.cursorImage, x + 0 + (width >> 1) - modifierWidth, y + rowHeight * row + (rowHeight >> 1), 10);
				g.drawImage(HudRenderer.dialogImage, x + 0 + (width >> 1) + modifierWidth, y + rowHeight * row + (rowHeight >> 1), 6);
				// The color stays red only for the right column, because the next row sets
				// normalBg again before its label.
				if(changes[scrollPos + row] != 0) {
					g.setColor(0xF00000);
				}
				// The right column is the current base value, 12 - 3 = 9 in the same example,
				// shown red while that row has a change.
				g.drawString((new StringBuffer()).append("").append(currentValues[scrollPos + row] - bonuses[scrollPos + row]).toString(), x + width + 0 - 20, y + rowHeight * (row + 1) - textY, 40);
				continue;
			}
			if(type == 38) {
				g.drawString((new StringBuffer()).append(percents[scrollPos + row]).append("%").toString(), x + width + 0 - 20, y + rowHeight * (row + 1) - textY, 40);
			}
		}

		HudRenderer.drawVerticalSlider(g, x + width + 0 - 12, y, 10, rowHeight * visibleCount, scrollPos, cursor - scrollPos, visibleCounts[0], count, HudRenderer.frameImage, 0xFFF29B, 0x4C53);
		// When rows lie below the viewport, a marker is drawn under the list.
		if(scrollPos + visibleCount < count) {
			HudRenderer.drawBox(g, x + 0 + (width >> 1), y + height, 17, 3);
		}
	}

	private void drawValues(Graphics g, int x, int y, int width, int height, int cursor, int scrollPos, int normalBg, int altBg1, int altBg2, int selected)
	{
		if(labelsAlt == null || valuesAlt == null)
			return;
		int count = labelsAlt.length;
		// Same row sizing as drawList, stored in the slots for section 1.
		int visibleCount = (height - 2) / rowsPerPage;
		visibleCounts[1] = visibleCount;
		int rowHeight = height / visibleCount;
		rowHeights[1] = rowHeight;
		int textY = (rowHeight - GameUtils.lineHeight) >> 1;
		for(int row = 0; row < visibleCount; row++)
		{
			g.setColor(row % 2 == 0 ? altBg1 : altBg2);
			if(cursor == scrollPos + row) {
				g.setColor(selected);
			}
			g.fillRect(1, y + rowHeight * row + 1, width - 2, rowHeight);

			if(scrollPos + row < labelsAlt.length) {
				g.setColor(normalBg);
				g.drawString(labelsAlt[scrollPos + row], 10, y + rowHeight * (row + 1) - textY, 36);
				g.drawString((new StringBuffer()).append("").append(valuesAlt[scrollPos + row]).toString(), x + width + 0 - 20, y + rowHeight * (row + 1) - textY, 40);
			}
		}

		HudRenderer.drawVerticalSlider(g, x + width + 0 - 12, y, 10, rowHeight * visibleCount, scrollPos, cursor - scrollPos, visibleCounts[1], count, HudRenderer.frameImage, 0xFFF29B, 0x4C53);
		if(scrollPos + visibleCount < count) {
			HudRenderer.drawBox(g, x + 0 + (width >> 1), y + height, 17, 3);
		}
	}

	private void drawDetails(Graphics g, int x, int y, int width, int height, int cursor, int scrollPos, int normalBg, int altBg1, int altBg2, int selected, short mode, boolean flag)
	{
		if(detailLabels == null || detailValues == null)
			return;
		int count = detailLabels.length;
		// Same row sizing as drawList, stored in the slots for section 2.
		int visibleCount = (height - 2) / rowsPerPage;
		visibleCounts[2] = visibleCount;
		int rowHeight = height / visibleCount;
		rowHeights[2] = rowHeight;
		int textY = (rowHeight - GameUtils.lineHeight) >> 1;
		for(int row = 0; row < visibleCount; row++)
		{
			g.setColor(row % 2 == 0 ? altBg1 : altBg2);
			if(cursor == scrollPos + row) {
				g.setColor(selected);
			}
			g.fillRect(1, y + rowHeight * row + 1, width - 2, rowHeight);

			if(scrollPos + row < detailLabels.length) {
				g.setColor(normalBg);
				g.drawString(detailLabels[scrollPos + row], 10, y + rowHeight * (row + 1) - textY, 36);

				// For type 38 with the flag set, the first row shows a red bracketed suffix at the
				// right edge, and the value is moved left by the suffix width.
				if(scrollPos + row == 0 && mode == 38 && flag) {
					// red suffix after the first value
					int i19 = x + width + 0 - 20;
					g.setColor(0xff0000);
					String s2 = (new StringBuffer()).append("(").append(GameUtils.text(125)).append(")").toString();
					g.drawString(s2, i19, y + rowHeight * (row + 1) - textY, 40);
					g.setColor(normalBg);
					i19 -= GameUtils.smallFont.stringWidth(s2);
					g.drawString(detailValues[scrollPos + row], i19, y + rowHeight * (row + 1) - textY, 40);
				} else {
					g.drawString(detailValues[scrollPos + row], x + width + 0 - 20, y + rowHeight * (row + 1) - textY, 40);
				}
			}
		}

		HudRenderer.drawVerticalSlider(g, x + width + 0 - 12, y, 10, rowHeight * visibleCount, scrollPos, cursor - scrollPos, visibleCounts[2], count, HudRenderer.frameImage, 0xFFF29B, 0x4C53);
		if(scrollPos + visibleCount < count) {
			HudRenderer.drawBox(g, x + 0 + (width >> 1), y + height, 17, 3);
		}
	}

	public final String getSelection()
	{
		return null;
	}


	/**
 * Key router while the screen is open.
 *
 *   49 / 51 / 65538 → switch tab
 *   50 / 56         → move cursor up / down in the active list
 *   52 / 54         → take a point from / give a point to the selected attribute
 *   53 / 65536      → select
 *   65537           → confirm the changes
 */
public final void onKey(int key, int stat)
	{
		// While a popup is open, 65537 closes it, keys other than select are passed to it, and
		// select acts on the chosen option text.
		if(popup != null)
		{
			int j = stat;
			int i = key;
			if(popup != null)
			{
				if(i == 65537)
				{
					popup = null;
					return;
				}
				if(i != 65536 && i != 53)
				{
					popup.onKey(i, j);
				} else
				if(GameUtils.text(55).equals(popup.getSelection()))
				{
					if(popup.type == 2)
					{
						popup = null;
						return;
					}
					onShow();
					fireUpdate();
				} else
				if(GameUtils.text(43).equals(popup.getSelection()))
				{
					popup = null;
				} else
				if(GameUtils.text(0).equals(popup.getSelection()))
				{
					popup = null;
					fireAction(8);
				} else
				if(popup.type == 1)
				{
					fireAction(7);
					for(int j2 = 0; j2 < changes.length; j2++)
						changes[j2] = 0;

					pending = balance;
					onShow();
					fireUpdate();
				} else
				if(popup.type == 2)
				{
					fireAction(10);
					popup = null;
				}
			}
			return;
		}

		switch(key)
		{
		case 49:
			if(tabBar != null)
				tabBar.selectPrevious();
			break;

		case 51:
		case 65538:
			if(tabBar != null)
				tabBar.selectNext();
		break;

		case 50:
			byte b1 = 1;
			int l3 = getSection();

		//move up
			cursors[l3] -= b1;
			if(cursors[l3] < 0)
			{
		//wrap to the last row
				cursors[l3] = counts[l3] - 1;
				// Wrapping to the last row scrolls so that row ends the viewport. Example: 6 rows
				// and 4 visible give cursor 5 and offset 2.
				scrollOffsets[l3] = counts[l3] - visibleCounts[l3] >= 0 ? counts[l3] - visibleCounts[l3] : 0;
			}
			if(cursors[l3] < scrollOffsets[l3])
		//keep scrolling
				scrollOffsets[l3] = cursors[l3];
			break;

		case 56:
			byte b2 = 1;
			int i4 = getSection();

			cursors[i4] += b2;
			if(cursors[i4] >= counts[i4])
		//roll over bottom to beginning
			{
				cursors[i4] = 0;
				scrollOffsets[i4] = 0;
			}
			// Moving past the last visible row scrolls by one. Example: offset 0, 4 visible,
			// cursor 4 gives offset 1.
			if(cursors[i4] >= scrollOffsets[i4] + visibleCounts[i4])
				scrollOffsets[i4] += b2;
			break;

		case 53:
		case 65536:
			// Select on the attribute tab only fires action 0.
			if(getSection() == 0)
			{
				fireAction(0);
				return;
			}
			// On type 38, select on the first details row needs at least 70 of the local player's
			// stat 15; below that, a two-option popup of type 4 is shown.
			if(type == 38 && getSection() == 2 && player.hasRangedBonus() && cursors != null && cursors[2] == 0)
			{
				if(GameUtils.isOperational())
				{
					fireAction(19);
					return;
				}
				String s2 = StringTables.replacePlaceholder(GameUtils.text(1220), StyledText.makeColored("70", 0xff0000));
				int l7 = DataLoader.localPlayer.getStat((byte)15);
				if(l7 < 70)
				{
					showPopup((byte)4, (new StringBuffer()).append(s2).append(texts[15]).toString(), new String[] {
						GameUtils.text(43), GameUtils.text(0)
					}, 110);
				} else
				{
					showPopup((byte)2, s2, confirmOptions, 100);
				}
			}
			break;

		case 52:
			if(type == 2 && getSection() == 0)
			{
				// With no edits pending, taking a point switches to buy-back mode: it fires action
				// 19 and stops when operational, or else shows a notice and clears normalMode. The
				// same key press then goes on to buy back a point.
				if(isUnchanged())
				{
					if(GameUtils.isOperational())
					{
						fireAction(19);
						return;
					}
					showPopup((byte)3, (new StringBuffer()).append(texts[13]).append(texts[14]).toString(), new String[] {
						GameUtils.text(43)
					}, 110);
					normalMode = false;
				}
				byte b3 = typeAt(cursors[0]);
				// In normal mode, only points given in this session can be taken back, each
				// returning one to stat 79 and to balance.
				if(normalMode)
				{
					if(changes[cursors[0]] > 0)
					{
						player.setField(b3, -1);
						player.setField((byte)79, 1);
						balance++;
						changes[cursors[0]]--;
						refresh();
					}
				} else
				if(player.getStat(b3) - bonuses[cursors[0]] > 0)
				{
					int i8 = DataLoader.localPlayer.getStat((byte)15);
					if(i8 < 2)
					{
						showPopup((byte)4, (new StringBuffer()).append(texts[13]).append(texts[15]).toString(), new String[] {
							GameUtils.text(43), GameUtils.text(0)
						}, 110);
					} else
					{
						player.setField(b3, -1);
						player.setField((byte)79, 1);
						player.setField((byte)15, -2);
						balance++;
						changes[cursors[0]]--;
						refresh();
					}
				}
			}
		break;

		case 54:
			if(type == 2 && getSection() == 0)
			{
				// Once every edit is undone, giving points returns to normal mode.
				if(isUnchanged())
					normalMode = true;
				byte b4 = typeAt(cursors[0]);

				if(normalMode)
				{
					// Giving a point needs a positive balance and moves one from stat 79 to the
					// row's stat.
					if(balance > 0)
					{
						balance--;
						changes[cursors[0]]++;
						player.setField(b4, 1);
						player.setField((byte)79, -1);
						refresh();
					}
				} else
				{
					// In buy-back mode, giving only restores points bought back here, refunding 2
					// of stat 15 each.
					if(changes[cursors[0]] < 0)
					{
						balance--;
						changes[cursors[0]]++;
						player.setField(b4, 1);
						player.setField((byte)79, -1);
						player.setField((byte)15, 2);
						refresh();
					}
				}
			}
		break;

	case 65537:
			// With no edits, confirming just closes the screen.
			if(isUnchanged())
			{
				onShow();
				fireUpdate();
				break;
			}
			String s1;
			if(normalMode)
			{
				s1 = (new StringBuffer()).append(texts[9]).append("\n").toString();
				// The normal-mode message ends with the points left to spend.
				s1 = (new StringBuffer()).append(s1).append(texts[11]).append(balance).toString();
			} else
			{
				s1 = texts[12];
				int k4 = balance - pending;
				// The buy-back message shows the total cost. Example: 3 points bought back shows
				// 6.
				s1 = (new StringBuffer()).append(s1).append(k4 << 1).toString();
				s1 = (new StringBuffer()).append(s1).append(texts[10]).toString();
			}
			showPopup((byte)1, s1, confirmOptions, 100);
			break;

	default:
		break;
		}
		return;
	}

	private final int getSection()
	{
		// The value -3 only marks the absence of a tab bar.
		if(tabBar == null)
			return -3;
		else
			return tabBar.getSelected();
	}

	public final int getSelected()
	{
		if(cursors == null)
			return -1;
		else
			return cursors[0];
	}

	public final void onTick()
	{
	}

	/**
	 * Maps an attribute row to its stat id, in the same order as labels and bonuses; rows 0 to 5
	 * are valid.
	 */
	private static byte typeAt(int i1)
	{
		byte abyte0[] = {
			4, 5, 9, 8, 7, 6
		};
		return abyte0[i1];
	}

	/**
	 * Called after each setField edit so all three tabs show the unit's new values.
	 */
	private void refresh()
	{
		currentValues = buildValues();
		valuesAlt = buildLabels();
		detailValues = buildDetails();
	}

	private int[] buildValues()
	{
		int ai1[] = {
			player.getStat((byte)4), player.getStat((byte)5), player.getStat((byte)9), player.getStat((byte)8), player.getStat((byte)7), player.getStat((byte)6)
		};
		return ai1;
	}

	private String[] buildLabels()
	{
		// Eighteen values in the order of labelsAlt, each read from the stat with the same id as
		// its label.
		String as[] = {
			(new StringBuffer()).append("").append(player.getStat((byte)10)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)78)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)48)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)75)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)76)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)41)).toString(), 
			(new StringBuffer()).append("").append(player.getStat((byte)49)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)50)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)51)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)52)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)53)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)58)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)59)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)56)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)72)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)73)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)55)).toString(), (new StringBuffer()).append("").append(player.getStat((byte)57)).toString()
		};
		return as;
	}

	private String[] buildDetails()
	{
		// The row count and order must match detailLabels for the same type: 10 rows for type 2
		// and 12 for type 38.
		if(type == 2)
		{
			String as1[] = {
				(new StringBuffer()).append(player.getStat((byte)96)).append("").toString(), player.labelFor((byte)93), player.labelFor((byte)94), (new StringBuffer()).append(player.getStat((byte)95)).append("").toString(), player.labelFor((byte)97), (new StringBuffer()).append(player.getStat((byte)98)).append("").toString(), (new StringBuffer()).append(player.getStat((byte)99)).append("").toString(), (new StringBuffer()).append("").append(player.yield).toString(), (new StringBuffer()).append(player.info.selected).append("").toString(), 
				(new StringBuffer()).append(player.hasMoveFlag(2) ? GameUtils.text(407) : GameUtils.text(408)).append(GameUtils.text(409)).toString()
			};
			return as1;
		}
	if(type == 38)
	{
		String as[] = {
			player.name, Item2.periodLabel(player.level), (new StringBuffer()).append("").append(player.hidden).toString(), (new StringBuffer()).append("").append(player.rankLimit).append("/").append(Unit.scaleByLevel(player.level)).toString(), (new StringBuffer()).append(player.ammo).append("/").append(player.maxAmmo).toString(), Ability.formatCategory(player.weaponType), (new StringBuffer()).append("").append(player.doubleStrikeBonus).toString(), (new StringBuffer()).append("").append(player.pierceBonus).toString(), (new StringBuffer()).append("").append(player.ambushBonus).toString(), (new StringBuffer()).append("").append(player.resistBonus).toString(), 
			(new StringBuffer()).append("").append(player.magicBonus).toString(), (new StringBuffer()).append("").append(player.blockBonus).toString()
		};
			return as;
		} else
		{
			// Other types have no details.
			return null;
		}
	}

	private boolean isUnchanged()
	{
		// A null changes array means onShow has already run, and that counts as changed.
		if(changes == null)
			return false;
		int i1 = changes.length;
		for(int k1 = 0; k1 < i1; k1++)
			if(changes[k1] != 0)
				return false;

		// Rows can sum to zero while the pool differs, so the balance is checked as well.
		if(balance != pending)
			return false;
		return true;
	}

	private void showPopup(byte b5, String s1, String as[], int i1)
	{
		int k1 = i1;
		// Centers a block of i1 plus 50 pixels on the screen, and puts the options 5 pixels under
		// the text area. Example: i1 100 and centerY 160 give top 85 and options at 190.
		int top = HudRenderer.centerY - (k1 + 50) / 2;
		int l1 = top + k1 + 5;
		popup = new ItemMenu(-1, l1, -1, -1, as, null, -1, top, -1, k1, new String[] {
			s1
		}, null);
		popup.detailScrollable = false;
		// The popup type decides how onKey handles the chosen option.
		popup.type = (short)b5;
	}

	public final String getName()
	{
		if(player == null)
			return "";
		else
			return player.name;
	}

}
