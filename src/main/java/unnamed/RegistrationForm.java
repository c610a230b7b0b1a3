/*
 * Draws and drives a small form with two layouts chosen by type 21 or 22. Type 21 shows an account
 * field, a masked password field, a checkbox, a detail line and four item rows; type 22 shows an
 * account field, two item rows and optional wrapped text. The constructor fixes the text, the item
 * list and a row spacing from the given width and height. paint lays rows out top to bottom, and
 * selectedIndex is the shared cursor that onKey moves and paint highlights.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RegistrationForm extends Screen {
	private String hint;
	public int selectedIndex;
	private String[] items;
	private int itemCount;
	public boolean checked;
	private String detail;
	private String label1;
	private String label2;
	private int valueWidth;
	/**
	 * Height of the header band; computed once when the class loads, from the line height at that
	 * moment.
	 */
	private static int rowHeight = GameUtils.lineHeight + 6;
	private String checkLabel;
	private String prefix;
	public String account;
	public String password;
	public boolean hasSaved;
	private StyledText[] subItems;
	private int padding;
	private int formWidth;
	private int rowStep;
	/**
	 * Advanced once per paint, but only while the detail line is too wide to fit.
	 */
	private int scrollTick;

	public RegistrationForm(byte formType, int formWidth, int formHeight) {
		super((short) formType);
		this.hint = "";
		this.valueWidth = GameUtils.smallFont.stringWidth("B") * 15;
		this.rowStep = GameUtils.lineHeight;
		this.padding = 8;
		this.detail = GameUtils.text(546);
		this.label1 = GameUtils.text(1204);
		this.label2 = GameUtils.text(1072);
		this.prefix = GameUtils.text(1203);
		this.checkLabel = GameUtils.text(1074);
		this.hasSaved = false;
		if (formType == 21) {
			this.hint = GameUtils.text(1199);
		} else if (formType == 22) {
			this.hint = GameUtils.text(1147);
			if (formHeight >= 200) {
				this.subItems = StyledText.wrap("\u6309/cff/i\u786e\u5b9a\u952e\u6216\u80055\u952e/c\u8f93\u5165\u60a8\u60f3\u6ce8\u518c\u7684\u8d26\u53f7\u3002\u8f93\u5165\u5b8c\u6210\u540e\u70b9\u51fb/cff/i\u6ce8\u518c\u8d26\u53f7/c\u5373\u53ef\u8f7b\u677e\u5b8c\u6210\u6ce8\u518c\u3002",
						formWidth - 6);
			}
		}

		this.formWidth = formWidth;
		// counter holds the form height, which paint uses for the background fill and the frame.
		this.counter = formHeight;
		// If 15 "B" widths leave less than 15 pixels of margin, the field shrinks to the form
		// width minus 5 "B" widths.
		if (this.valueWidth >= formWidth - 15) {
			this.valueWidth = formWidth - GameUtils.smallFont.stringWidth("B") * 5;
		}

		switch (formType) {
			case 21:
				this.account = DataLoader.userName;
				this.password = DataLoader.hintText;
				this.checked = GameUtils.rememberMe;
				if (GameUtils.currentServer != null && !GameUtils.currentServer.equals("") && GameUtils.currentLineLabel != null && !GameUtils.currentLineLabel.equals("")) {
					this.detail = (new StringBuffer())
							.append(GameUtils.currentServer)
							.append(GameUtils.currentLineLabel)
							.toString();
					// With a saved server and line label, the cursor starts on the first item row
					// (index 3) rather than the account field.
					this.selectedIndex = 3;
					this.hasSaved = true;
				}

				this.items = (new String[]{GameUtils.text(1070), GameUtils.text(1200), GameUtils.text(1201), GameUtils.text(1202)});
				// Counts every selectable row, not just items: account, password and checkbox plus
				// four items make 7. For type 22, one field plus two items make 3.
				this.itemCount = 7;
				break;
			case 22:
				this.items = (new String[]{GameUtils.text(1147), GameUtils.text(1201)});
				this.itemCount = 3;
				break;
		}

		int available = formHeight - rowHeight;
		if (formHeight > 240) {
			available -= HudRenderer.edgeHeight;
		}

		this.padding = 0;
		this.rowStep = GameUtils.lineHeight;
		// Example: formHeight 200, lineHeight 14 and rowHeight 20 give available 180 and needed
		// 14*8 = 112. Padding becomes 68/8 = 8. With too little room, padding stays 0 and rowStep
		// shrinks instead.
		int needed = GameUtils.lineHeight * (this.itemCount + 1);
		// spread spare height between rows, or shrink rows when there is not enough
		if (available >= needed) {
			this.padding = (available - needed) / (this.itemCount + 1);
		} else {
			this.rowStep = available / (this.itemCount + 1);
		}

		if (this.padding > 8) {
			this.padding = 8;
		}

		// Type 22 always uses padding 6, whatever the calculation gave.
		if (formType == 22) {
			this.padding = 6;
		}

	}

	public final void onShow() {
	}

	public final void onTick() {
	}

	public final void paint(Graphics g, int offsetX, int offsetY) {
		g.setColor(16708034);
		g.fillRect(0, 0, this.formWidth, this.counter);
		HudRenderer.drawTiledFrame(g, this.posX, this.posY, this.formWidth, this.counter, 16708034);
		HudRenderer.drawInsetBox(g, this.posX + 2, this.posY + 2, this.formWidth - 4, rowHeight - 4, 5021645, 6212848, 2);
		HudRenderer.drawCornerFlags(g, this.posX, this.posY, this.formWidth, this.counter, 1);
		if (this.hint != null) {
			// Anchor 33 is HCENTER|BOTTOM, so the hint is centred at the bottom of a line placed
			// half a header down.
			HudRenderer.drawOutlinedText(g, 6212848, 3611274,
					this.hint,
					this.posX + (this.formWidth >> 1),
					this.posY + rowHeight / 2 + GameUtils.lineHeight / 2,
					33);
		}

		int rowY = 0 + rowHeight;
		rowY += this.padding;
		String label = this.label1;
		int labelWidth = GameUtils.smallFont.stringWidth(label);
		// Centres the label, a 5 pixel gap and the field as one group; for example formWidth 176,
		// valueWidth 90 and labelWidth 30 give (176-125)>>1 = 25.
		int left = this.formWidth - (this.valueWidth + labelWidth + 5) >> 1;
		g.setColor(0);
		g.drawString(label, left, rowY, 20);
		int fieldColor = 6381191;
		if (this.selectedIndex == 0) {
			fieldColor = 16764491;
		}

		drawField(g, left + labelWidth + 5, rowY, this.valueWidth, GameUtils.lineHeight, fieldColor, 16775068, this.account, false);
		rowY += this.rowStep;
		rowY += this.padding;
		if (this.type == 21) {
			g.setColor(0);
			g.drawString(this.label2, left, rowY, 20);
			fieldColor = 6381191;
			if (this.selectedIndex == 1) {
				fieldColor = 16764491;
			}

			// This uses the first label's width so both fields start at the same x.
			drawField(g, left + labelWidth + 5, rowY, this.valueWidth, GameUtils.lineHeight, fieldColor, 16775068, this.password, true);
			rowY += this.rowStep;
			rowY += this.padding;
			int boxColor = 6310728;
			if (this.selectedIndex == 2) {
				boxColor = 16764491;
			}

			// Centres the 10 pixel checkbox vertically inside a text line.
			int boxY = rowY + (GameUtils.lineHeight - 10 >> 1);
			g.setColor(boxColor);
			g.fillRect(left, boxY, 10, 10);
			if (this.checked) {
				g.setColor(16708034);
				g.drawLine(left, boxY, left + 10, boxY + 10);
				g.drawLine(left, boxY + 10, left + 10, boxY);
			}

			g.setColor(6769736);
			g.drawString(this.checkLabel, left + 15, rowY, 20);
			rowY += this.rowStep;
			rowY += this.padding;
			String detailLine = (new StringBuffer()).append(this.prefix).append(this.detail).toString();
			int detailWidth = GameUtils.smallFont.stringWidth(detailLine);
			int clipWidth = this.formWidth - 6;
			if (detailWidth < clipWidth) {
				g.drawString(detailLine, 3 + (clipWidth >> 1), rowY, 17);
			} else {
				// scroll the line in steps of 5 pixels when it does not fit
				this.scrollTick++;
				// The tick is rounded down to a multiple of 5, so 12 gives a shift of 10. The tick
				// resets once the shift reaches the full text width, restarting the scroll.
				int scroll = this.scrollTick / 5 * 5;
				if (scroll >= detailWidth) {
					this.scrollTick = 0;
				}

				g.setClip(3, rowY, clipWidth, GameUtils.lineHeight);
				g.drawString(detailLine, 3 + (clipWidth >> 1) - scroll, rowY + GameUtils.lineHeight, 36);
				// The clip is restored so later drawing is not confined to the detail row.
				g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
			}

			rowY += this.rowStep;
			rowY += this.padding;
		}

		if (this.items != null) {
			for (int index = 0; index < this.items.length; ++index) {
				// Offset between item index and cursor value, since the fields take cursor values
				// 0 to 2 on type 21 and 0 on type 22.
				int firstItem = this.type == 21 ? 3 : 1;
				int itemHeight = GameUtils.lineHeight;
				String item = this.items[index];
				boolean selected = this.selectedIndex == index + firstItem;
				if (selected) {
					g.setColor(16764491);
				} else {
					g.setColor(13879710);
				}

				g.fillRect(this.posX + 5, rowY, this.formWidth - 10, itemHeight);
				g.setColor(6769736);
				if (item != null) {
					g.drawString(item, left, rowY + itemHeight, 36);
				}
				rowY += this.rowStep;
				rowY += this.padding;
			}
		}

		if (this.subItems != null) {
			// Wrapped text is clipped to the form rectangle at the origin.
			g.setClip(0, 0, this.formWidth, this.counter);
			g.setColor(0);

			for (int index = 0; index < this.subItems.length; ++index) {
				this.subItems[index].draw(g, 3, rowY, 20);
				rowY += GameUtils.lineHeight;
			}
		}

	}

	/**
	 * Fills and outlines a box, then draws the value 5 pixels in from the left, anchored
	 * bottom-left on the box's bottom edge. When masked, value must be non-null because its length
	 * is read.
	 */
	private static void drawField(Graphics g, int fieldX, int fieldY, int fieldWidth, int fieldHeight, int fillColor, int borderColor, String value, boolean masked) {
		g.setColor(fillColor);
		g.fillRect(fieldX, fieldY, fieldWidth, fieldHeight);
		g.setColor(borderColor);
		g.drawRect(fieldX, fieldY, fieldWidth, fieldHeight);
		String shown = "";
		if (masked) {
			// One asterisk per character, so the masked text has the value's length.
			for (int index = 0; index < value.length(); ++index) {
				shown = (new StringBuffer()).append(shown).append("*").toString();
			}
		} else {
			shown = value;
		}

		g.drawString(shown, fieldX + 5, fieldY + fieldHeight, 36);
	}

	public final String getSelection() {
		return null;
	}

	/**
	 * Keys 50 and 56 step the cursor and clamp it to 0..itemCount-1 rather than wrapping. Key 53
	 * or 65536 fires action 0, and 65537 or 65540 fires action 1.
	 */
	public final void onKey(int keyCode, int repeat) {
		switch (keyCode) {
			case 50:
				--this.selectedIndex;
				if (this.selectedIndex < 0) {
					this.selectedIndex = 0;
				}
				break;
			case 53:
			case 65536:
				this.fireAction(0);
				break;
			case 56:
				++this.selectedIndex;
				if (this.selectedIndex >= this.itemCount) {
					this.selectedIndex = this.itemCount - 1;
				}
				break;
			case 65537:
			case 65540:
				this.fireAction(1);
				break;
			default:
		}
	}
}
