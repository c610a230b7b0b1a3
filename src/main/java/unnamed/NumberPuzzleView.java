/*
 * Draws three 100x100 number grids side by side, joined by small panel-coloured tabs, inside a
 * framed panel that may have a title, and lets the player scroll the view. The constructor sizes
 * the visible area from the inherited padding (width) and counter (height) fields and centers the
 * 310x100 content in it. onKey and onTouch move the scroll offsets. paint draws each grid through
 * drawNumberCells, which places five numbered cells per grid from the selected level's row of
 * gridTable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class NumberPuzzleView extends Screen {

	private int selectedLevel;// 题目
	private int backgroundColor = 0x604B48;
	private int scrollX;
	private int scrollY;
	private int contentWidth;
	private int contentHeight;
	private int viewWidth;
	private int viewHeight;
	private ColoredText title;

	/**
	 * Each level row holds 15 slot numbers, five for each grid group; row 0 is empty, so create
	 * refuses levels below 1.
	 */
	private byte[][] gridTable = { { }, // 0(dumb)
			new byte[] { 4, 1, 3, 5, 6, 0, 1, 2, 3, 4, 1, 2, 6, 7, 8 }, // level 1
			new byte[] { 1, 0, 3, 5, 6, 1, 2, 4, 5, 7, 1, 4, 5, 7, 8 }, // level 2
			new byte[] { 6, 8, 3, 0, 2, 0, 3, 2, 5, 7, 0, 2, 4, 6, 8 }, // level 3
			new byte[] { 2, 4, 6, 7, 8, 1, 2, 3, 7, 8, 0, 4, 6, 7, 8 } // level 4
	};// 数字对应的mapdata
	private static int buttonTop;
	private static HitArea leftButton;
	private static HitArea rightButton;

	private NumberPuzzleView(int selLevel, String titleString, int blockHeight) {

		super((short) 17);

		// 获取title,显示的信息
		this.selectedLevel = selLevel;
		this.padding = GameRenderer.screenWidth;
		this.counter = blockHeight;
		if (titleString != null) {
			this.title = ColoredText.of(titleString);
		}

		// 显示的屏幕大小
		this.viewHeight = this.counter - 4 - 2 - 2 - 2;
		if (titleString != null)
			this.viewHeight -= SlotMenu.panelHeight;

		// For example, padding 240 gives viewWidth 228 and, below, scrollX (310 - 228) / 2 = 41,
		// which centers the content.
		this.viewWidth = this.padding - 8 - 4;

		this.contentWidth = 100 * 3 + 10;// 310
		this.contentHeight = 100;
		if (this.contentWidth > this.viewWidth) {
			this.scrollX = (this.contentWidth - this.viewWidth) / 2;
		}
		// This applies even when the view is taller than the content; the negative offset then
		// pushes the grids down to center them, e.g. viewHeight 140 gives scrollY -20.
		this.scrollY = (this.contentHeight - this.viewHeight) / 2;

	}

	// 按键
	public final void onKey(int key, int keyCode) {
		if (keyCode != 0)
			key = keyCode;

		// Each arrow moves 10 pixels, clamped to the range 0 to content minus view; e.g. with a
		// 228-wide view, scrollX 41 goes to 51, 61, 71, 81 and then stops at 82.
		switch (key) {
		case 54: // '6'
			if (viewWidth < contentWidth) {
				scrollX += 10;
				if (scrollX + viewWidth >= contentWidth)
					scrollX = contentWidth - viewWidth;
			}
			break;

		case 52: // '4'
			if (viewWidth < contentWidth) {
				scrollX -= 10;
				if (scrollX <= 0)
					scrollX = 0;
			}
			break;

		case 56: // '8'
			if (this.viewHeight < this.contentHeight) {
				this.scrollY += 10;
				if (this.scrollY + this.viewHeight >= this.contentHeight)
					this.scrollY = this.contentHeight - this.viewHeight;
			}
			break;

		case 50: // '2'
			if (this.viewHeight < this.contentHeight) {
				this.scrollY -= 10;
				if (this.scrollY <= 0)
					this.scrollY = 0;
			}
			break;
		}
	}

	public static NumberPuzzleView create(int selLevel, String titleString,
			int blockHeight) {
		if (selLevel <= 0)
			return null;

		NumberPuzzleView scrollableLabel = new NumberPuzzleView(selLevel,
				titleString, blockHeight);

		return scrollableLabel;
	}

	// frame: draw a black border first, then fill the panel inside it
	private static void drawFrame(Graphics g, int x, int y, int width,
			int height, boolean frame) {
		// With a border, the black outline is drawn first and the fill moves one pixel inward, so
		// the fill starts two pixels inside the outline.
		if (frame) {
			g.setColor(0x000000);
			g.drawRect(x, y, width, height);
			x++;
			y++;
		}
		int panelColor = 0xFFF9B7;
		g.setColor(panelColor);
		g.fillRect(x + 1, y + 1, width - 2, height - 2);
	}

	private final void drawNumberCells(Graphics g, int offsetx, int offsety,
			int group) {
		// 外框
		NumberPuzzleView.drawFrame(g, offsetx, offsety, 100, 100, true);

		offsetx++;
		offsety++;
		// Only groups 0 to 2 have cells; larger groups get just the empty frame.
		if (group > 2)
			return;

		offsetx++;
		// draw the 5 numbered cells of the 3x3 grid
		for (int i = 0; i < 5; i++) {
			// TileMap.cellIndex picks which of the level row's 15 entries this cell uses; that
			// index plus one is the digit shown.
			int byte_value = TileMap.cellIndex((byte) group, (byte) i);

			// Levels beyond the table reuse the last row.
			int levelToUse = (this.selectedLevel >= this.gridTable.length) ? this.gridTable.length - 1
					: this.selectedLevel;

			byte slot = this.gridTable[levelToUse][byte_value];
			// Slots 0 to 8 map onto a 3x3 grid of 32-pixel squares; e.g. slot 5 is column 2, row
			// 1, drawn at offset +64, +32.
			int col = slot % 3;
			int row = slot / 3;
			int posx = offsetx + (col << 5);
			int posy = offsety + (row << 5);

			// The cell showing 1 in group 0 is highlighted, with a red border around a gold fill.
			if ((group == 0) && (byte_value == 0)) {
				g.setColor(0xD50101);// frame
				g.fillRect(posx + 2, posy + 2, 32 - 4, 32 - 4);
				g.setColor(0xFFC000);// background
				g.fillRect(posx + 2 + 1, posy + 2 + 1, 32 - 4 - 2, 32 - 4 - 2);
			} else {
				g.setColor(0xCBBF85);// cell
				g.fillRect(posx + 2, posy + 2, 32 - 4, 32 - 4);
			}
			// draw digit
			GameRenderer.drawDigitString(g, String.valueOf(byte_value + 1), posx
					+ (32 >> 1), posy + (32 >> 1), 1, 3);
		}
	}

	// 绘画
	public final void paint(Graphics g, int touchX, int touchY) {
		int clipY;
		int clipX;
		int colorBg=0x604B48;
		
		clipX = this.posX;
		clipY = this.posY;
		GameRenderer.drawPanelFrame(g, clipX, clipY, padding, counter, colorBg);

		clipX += 4;// 边框后，数据的开始位置
		clipY += 3;

		if (this.title != null) {// 设置了title
			g.setColor(backgroundColor);
			GameRenderer.drawTitledPanel(g, this.title.text, this.posX,
					this.posY, padding, SlotMenu.panelHeight, 1);
			// A title bar takes the top of the panel, so the content starts below it.
			clipY = this.posY + SlotMenu.panelHeight;
		}

		g.setClip(clipX, clipY, padding - 8, this.posY + counter - clipY - 0 - 3);

		// Subtracting the scroll offsets slides the grids under the fixed clip rectangle.
		int offsetY = (clipY + 2 - this.scrollY);
		int offsetX = (clipX + 1 - this.scrollX);

		// first grid
		this.drawNumberCells(g, offsetX, offsetY, 2);// 每个框都是100（除去边框以后是98

		// second grid
		offsetX = offsetX + 100 + 5;
		// Grids are 100 wide with a 5-pixel gap, so each next grid starts 105 to the right; from
		// left to right the groups drawn are 2, 0, then 1.
		this.drawNumberCells(g, offsetX, offsetY, 0);
		// 裁剪
		g.setClip(offsetX - 5 - 1, offsetY + 50 - 5, 8,
				10);
		// The narrow clip limits the borderless fill to an 8x10 tab across the gap, at the grids'
		// vertical middle (50 - 5); the full clip is restored before the next grid.
		drawFrame(g, offsetX - 5 - 3,
				offsetY + 50 - 5, 10 + 1, 10, false);
		g.setClip(clipX, clipY, padding - 8, this.posY + counter - clipY - 0 - 3);
		// third grid
		offsetX += 100 + 5;
		this.drawNumberCells(g, offsetX, offsetY, 1);
		// 裁剪
		g.setClip(offsetX - 5 - 1, offsetY + 50 - 5, 8,
				10);
		drawFrame(g, offsetX - 5 - 3,
				offsetY + 50 - 5, 10 + 1, 10, false);
	}

	public final void onShow() {
	}

	public final void onTick() {
	}

	// 按键：touch screen
	public final void onTouch(int x, int y, byte what) {
		// Only touch events of type 3 scroll; the left and right areas act like keys 4 and 6.
		if (what != 3)
			return;
		if (x < 0 || y < 0)
			return;
		// check left arrow button

		if (leftButton.contains(x, y)) {
			onKey(52, 0);
			return;
		}
		if (rightButton.contains(x, y)) {
			onKey(54, 0);
			return;
		}
	}

	public final String getSelection() {
		return null;
	}

	static {

		// The touch areas are computed once when the class loads, from the screen centre and size,
		// and all instances share them.
		NumberPuzzleView.buttonTop = GameRenderer.centerX - 20;
		NumberPuzzleView.leftButton = new HitArea(0, 20,
				NumberPuzzleView.buttonTop, GameRenderer.screenHeight
						- NumberPuzzleView.buttonTop);
		NumberPuzzleView.rightButton = new HitArea(GameRenderer.screenWidth
				- NumberPuzzleView.buttonTop, 20, NumberPuzzleView.buttonTop,
				GameRenderer.screenHeight - NumberPuzzleView.buttonTop);
	}
}
