/*
 * Shows a ten-row scrolling list built from Slot.slots, where each row has a label and a status
 * string, and turns key presses and touches into selection moves, dialogs and fireAction calls.
 * The constructor fills the static labels, details and ids arrays. paint and paintList draw the
 * frame and call drawItems, which computes visibleRows and rowHeight and records the touch regions
 * that onTouch looks up, so a paint must come before touches work. The selection changes only
 * through selectPrevious and selectNext, which adjust scrollTop as they go. While dialog is set,
 * onKey drives a chain of dialogs by dialog.type 0 to 4: a choice dialog, an info view with an
 * overlay, and confirmations.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollListMenu extends Screen {
	public ListWidget dialog;
	private int width;
	private int height;
	/**
	 * Rows are at least one and a half text lines tall; drawItems divides the list height by this
	 * to get visibleRows.
	 */
	private static final int minRowHeight = (GameUtils.lineHeight + (GameUtils.lineHeight >> 1));
	private static int maxWidth;
	private static int maxHeight;
	/**
	 * Shared by every instance and rebuilt by each constructor; after onShow sets them to null,
	 * drawItems draws no rows.
	 */
	private static String labels[];
	private static String details[];
	/**
	 * Index of the highlighted row; it starts at 0.
	 */
	private int selected;
	/**
	 * Index of the first row drawn.
	 */
	private int scrollTop;
	private int itemCount;
	/**
	 * Set by drawItems on each paint, so scrolling and touch code use the values from the last
	 * paint.
	 */
	private int visibleRows;
	private int rowHeight;
	/**
	 * Slot id per row, or 0 for an empty slot; confirming a row needs a positive id.
	 */
	public static int[] ids;
	/**
	 * True while a press that began on the scrollbar thumb (region 10001) is held.
	 */
	private boolean arrowPressed;

	private boolean dragging;
	private boolean dragged;
	/**
	 * Y position the drag last scrolled from, or -1 when no drag is active.
	 */
	private int dragStartY;
	/**
	 * Info box shown above the type 1 dialog; it is painted, ticked and sent keys 52 and 54 only
	 * while set.
	 */
	private MessageBox overlay;

	public ScrollListMenu(int w, int h) {
		super((short) 9);
		this.dialog = null;
		this.width = GameRenderer.screenWidth;
		this.height = GameRenderer.screenHeight;
		this.arrowPressed = false;
		this.dragging = false;
		this.dragged = false;
		this.dragStartY = -1;
		// padding and counter are inherited fields; the requested size is clamped to the screen
		// size read in the static block.
		this.padding = w > maxWidth ? maxWidth : w;
		this.counter = h > maxHeight ? maxHeight : h;
		this.width = this.padding;
		this.height = this.counter;
		labels = new String[10];
		details = new String[10];
		ids = new int[10];
		for (int i = 0; i < 10; i++) {
			final Slot itemTemplate;
			// Empty slots keep id 0 and a null detail, so they can't be confirmed and show no
			// status.
			if ((itemTemplate = Slot.slots[i]) == null) {
				labels[i] = GameUtils.text(405);
			} else {
				ids[i] = itemTemplate.id;
				if (itemTemplate.name == null) {
					labels[i] = "--";
				} else {
					labels[i] = itemTemplate.name;
					// Slots whose requirements the local player meets get text(324) in red, others
					// get text(325), and drawItems reserves the width of text(325) for this
					// column.
					if (Slot.meetsAllRequirements(itemTemplate, DataLoader.localPlayer)) {
						details[i] = ColoredText.wrapColor(GameUtils.text(324), 16711680);
					} else {
						details[i] = GameUtils.text(325);
					}
				}
			}
		}
		// Always 10, matching the array sizes.
		this.itemCount = labels.length;
	}

	/**
	 * Releases the shared arrays; onKey calls it before fireUpdate on key 65537, and afterwards
	 * drawItems returns at once.
	 */
	public final void onShow() {
		labels = null;
		details = null;
		ids = null;
	}

	/**
	 * With b true the whole panel is drawn at the origin, with a 25-pixel title bar and the list
	 * below it; with b false only the rows are drawn, at (n, n2). The overlay and dialog are drawn
	 * last so they sit on top, and then the clip is reset to the full screen.
	 */
	public final void paintList(final Graphics graphics, final int n, final int n2, final boolean b) {
		if (b) {
			graphics.setClip(0, 0, this.width, this.height);
			graphics.setColor(6310728);
			graphics.fillRect(0, 0, this.width, this.height);
			GameRenderer.drawPanelFrame(graphics, 0, 0, this.width, this.height, 6310728);
			GameRenderer.drawTitledPanel(graphics, GameUtils.text(403), 0, 0, this.width, 25, 1);
		}
		final int n3 = this.height - 25;
		if (b) {
			// height - n3 equals 25, so the rows start right under the title.
			this.drawItems(graphics, 0, this.height - n3, this.width, n3, this.selected, this.scrollTop, 6310728,
					16709814, 14409379, 16764491);
		} else {
			this.drawItems(graphics, n, n2, this.width, n3, this.selected, this.scrollTop, 6310728, 16709814, 14409379,
					16764491);
		}
		if (this.overlay != null) {
			this.overlay.paint(graphics, -1, -1);
		}
		if (this.dialog != null) {
			this.dialog.paint(graphics);
		}
		graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
	}

	public final void paint(final Graphics graphics, final int n, final int n2) {
		this.paintList(graphics, n, n2, true);
	}

	/**
	 * n to n4 give the list box, n5 is the selected index, n6 the first shown index, n7 the text
	 * color, n8 and n9 the alternating row colors and n10 the highlight. Regions are only added
	 * here; onTouch clears them after handling a touch, so the next paint rebuilds them.
	 */
	private void drawItems(final Graphics graphics, final int n, final int n2, final int n3, final int n4,
			final int n5, final int n6, final int n7, final int n8, final int n9, final int n10) {
		if (labels == null || details == null) {
			return;
		}
		final int length = labels.length;
		// With lineHeight 12, minRowHeight is 18; for n4 = 175, visibleRows = 173 / 18 = 9 and
		// rowHeight = 175 / 9 = 19, spreading the spare pixels over the rows.
		final int visibleRows = this.visibleRows = (n4 - 2) / minRowHeight;
		final int rowHeight = this.rowHeight = n4 / visibleRows;
		// The shift binds after the subtraction, so this is half the spare height, (19 - 12) >> 1
		// = 3 in that example, used to centre the text vertically.
		final int n11 = rowHeight - GameUtils.lineHeight >> 1;
		final int stringWidth = GameUtils.smallFont.stringWidth(GameUtils.text(325));
		for (int i = 0; i < visibleRows; i++) {
			graphics.setColor((i & 0x1) == 0x0 ? n8 : n9);
			final boolean b = n5 == n6 + i;
			if (b) {
				graphics.setColor(n10);
			}
			graphics.fillRect(n + 1, n2 + rowHeight * i + 1, n3 - 2, rowHeight);
			// The region key is the absolute row index, and 16 pixels are left off the right edge
			// so touches there reach the scrollbar regions.
			this.addRegion(new Integer(n6 + i), n + 1, n2 + rowHeight * i + 1, n3 - 16, rowHeight);
			// Rows past the end are still filled and registered but get no text.
			if (n6 + i < labels.length) {
				graphics.setColor(n7);
				// The label width leaves room for the status column at the right.
				final int n12 = n3 - stringWidth - 8 - 10;
				final int n13 = n2 + rowHeight * (i + 1) - n11;
				GameRenderer.drawTextFitAligned(graphics, (n6 + i + 1) + ": " + labels[n6 + i], n + 4, n13, n12 - 10,
						b, 4);
				final ColoredText valueOf = ColoredText.of(details[n6 + i]);
				final int x = n + n3 - 4 - stringWidth / 2 - 10;
				// Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the status text is centred
				// on x.
				valueOf.draw(graphics, x, n13, 33);
			}
		}
		int n14 = -1;
		// drawSliderValue returns the thumb's offset from the top, or a negative value when no
		// slider is drawn. The three regions split the track into the part above the thumb (1001),
		// the part below it (1002) and the thumb itself (10001).
		if ((n14 = GameRenderer.drawSliderValue(graphics, n + n3 - 12, n2, 10, n4, n6, n5 - n6, this.visibleRows, length,
				GameRenderer.extraImageC, 16773787, 19539)) >= 0) {
			final int height = GameRenderer.extraImageC.getHeight();
			this.addRegion(new Integer(1001), n + n3 - 14, n2, 14, n14);
			this.addRegion(new Integer(1002), n + n3 - 14, n2 + (n14 + height), 14, rowHeight * visibleRows - n14 - height);
			this.addRegion(new Integer(10001), n + n3 - 14, n2 + n14, 14, height);
		}
		// The icon at the bottom centre signals rows below the visible window.
		if (n6 + visibleRows < length) {
			GameRenderer.drawIconByType(graphics, n + (n3 >> 1), n2 + n4, 17, 3);
		}
	}

	public final String getSelection() {
		// Returns null for an out-of-range selection; while the type 2 confirmation is up it
		// reports text(31), the choice that opened it.
		if (this.selected < 0 || this.selected >= labels.length) {
			return null;
		}
		if (this.dialog != null) {
			if (this.dialog.type == 2) {
				return GameUtils.text(31);
			}
			return this.dialog.getSelection();
		} else {
			return labels[this.selected];
		}
	}

	public final int getSelectedIndex() {
		return this.selected;
	}

	/**
	 * A b of 0 and negative coordinates are ignored. With a dialog open, touches inside it go to
	 * the dialog and others go only to the overlay, so the list underneath can't change.
	 */
	public final void onTouch(final int n, final int n2, final byte b) {
		if (b == 0 || n < 0 || n2 < 0) {
			return;
		}
		if (this.dialog != null) {
			if (this.dialog.findRegionAt(n, n2) != null) {
				this.dialog.onTouch(n, n2, b);
				return;
			}
			if (this.overlay != null) {
				this.overlay.onTouch(n, n2, b);
			}
			return;
		} else {
			// -1 means the touch hit no region.
			int intValue = -1;
			final Object regionAt;
			if ((regionAt = this.findRegionAt(n, n2)) != null) {
				intValue = (Integer) regionAt;
			}
			switch (b) {
			case 2: {
				// While the thumb is held, moving over the track above or below it steps the
				// selection by one row without wrapping.
				if (this.arrowPressed) {
					if (intValue == 1001) {
						this.selectPrevious(false);
						GameRenderer.scrollOffset = 0;
						this.regions.clear();
					}
					if (intValue == 1002) {
						this.selectNext(false);
						GameRenderer.scrollOffset = 0;
						this.regions.clear();
						return;
					}
				} else if (this.dragging) {
					final int n3;
					// Scrolling moves only in whole rows, measured from where the drag last scrolled:
					// with rowHeight 18, a 40-pixel move gives 2 rows. rowHeight is set by drawItems,
					// so the list must have been painted before a drag can start.
					if ((n3 = (n2 - this.dragStartY) / this.rowHeight) != 0) {
						this.dragged = true;
						this.scrollTop += n3;
						this.dragStartY += n3 * this.rowHeight;
						// target is the row the selection follows: clamping at the top sends it to
						// 0, and at the bottom to itemCount, which selectNext clamps to the last
						// row.
						int target = intValue;
						if (this.scrollTop < 0) {
							this.scrollTop = 0;
							target = 0;
						}
						final int maxTop = this.itemCount - this.visibleRows;
						if (this.scrollTop > maxTop) {
							this.scrollTop = maxTop;
							target = this.itemCount;
						}
						this.moveTo(target);
						this.regions.clear();
						return;
					}
				}
				break;
			}
			case 1: {
				// A press on the thumb arms arrow stepping; a press on a row starts a drag only
				// when there are more rows than fit.
				if (intValue == 10001) {
					this.arrowPressed = true;
				} else if (intValue >= 0 && intValue < this.itemCount && this.visibleRows < this.itemCount) {
					this.dragStartY = n2;
					this.dragging = true;
				}
				this.regions.clear();
				return;
			}
			case 3: {
				this.dragStartY = -1;
				this.dragging = false;
				this.arrowPressed = false;
				// The drag flag is kept so that releasing on the selected row after a drag does
				// not confirm it.
				final boolean dragged = this.dragged;
				this.dragged = false;
				if (intValue >= 0) {
					if (intValue == 1001) {
						this.selectPrevious(false);
						GameRenderer.scrollOffset = 0;
						this.regions.clear();
						return;
					}
					if (intValue == 1002) {
						this.selectNext(false);
						GameRenderer.scrollOffset = 0;
						this.regions.clear();
						return;
					}
					// A tap on the row already selected acts like key 53 and confirms it; a tap on
					// another row only moves the selection there.
					if (intValue == this.selected) {
						if (!dragged) {
							this.onKey(53, 0);
							return;
						}
					} else {
						this.moveTo(intValue);
					}
				}
				break;
			}
			}
			return;
		}
	}

	/**
	 * combining is the key code and n a second code that replaces it when it is 50 or 56. Without
	 * a dialog, 50 and 56 move up and down with wrapping, 53 and 65536 confirm, and 65537 releases
	 * the arrays or fires action 1.
	 */
	public final void onKey(int combining, final int n) {
		if (this.dialog == null) {
			switch (n) {
			case 50:
			case 56:
				combining = n;
				break;
			}
			switch (combining) {
			case 50: {
				this.selectPrevious(true);
				GameRenderer.scrollOffset = 0;
				this.regions.clear();
				return;
			}
			case 56: {
				this.selectNext(true);
				GameRenderer.scrollOffset = 0;
				this.regions.clear();
				return;
			}
			case 53:
			case 65536:
				// When type is 176 action 0 fires at once; otherwise a type 0 dialog of
				// GameUtils.yesNoLabels opens.
				if (this.selected >= 0 && this.selected < ids.length && ids[this.selected] > 0) {
					if (this.type == 176) {
						this.fireAction(0);
						return;
					}
					(this.dialog = new ListWidget(-1, -1,
							GameUtils.maxTextWidth(GameUtils.yesNoLabels) + 10, -1,
							GameUtils.yesNoLabels)).setParentWidget(this);
					this.dialog.type = 0;
					this.dialog.applyAltColors();
					return;
				}
				break;
			case 65537: {
				if (this.type == 176) {
					this.fireAction(1);
					return;
				}
				this.onShow();
				this.fireUpdate();
				break;
			}
			}
			return;
		} else {
			// 65537 closes any dialog together with its overlay, returning to the plain list.
			if (combining == 65537) {
				this.dialog = null;
				this.overlay = null;
				return;
			}
			if (combining == 65536 || combining == 53) {
				// Type 2 is the confirmation opened from type 0: text(54) fires action 0 and
				// text(55) closes it.
				if (this.dialog.type == 2) {
					if (GameUtils.text(54).equals(this.dialog.getSelection())) {
						this.fireAction(0);
						return;
					}
					if (GameUtils.text(55).equals(this.dialog.getSelection())) {
						this.dialog = null;
						this.overlay = null;
						return;
					}
				} else if (this.dialog.type == 3 || this.dialog.type == 4) {
					if (GameUtils.text(55).equals(this.dialog.getSelection())) {
						this.dialog = null;
						this.overlay = null;
						return;
					}
					if (GameUtils.text(54).equals(this.dialog.getSelection())) {
						if (this.dialog.type == 3) {
							this.fireAction(11);
						} else {
							this.fireAction(12);
						}
						this.dialog = null;
						this.overlay = null;
						return;
					}
				} else if (this.dialog.type == 0) {
					// Choosing text(31) replaces this dialog with a type 2 confirmation.
					if (GameUtils.text(31).equals(this.dialog.getSelection())) {
						(this.dialog = ListWidget.createWithSub(GameUtils.reversePairLabels,
								new String[] {
										GameUtils.text(404) },
								null,
								GameUtils.lineHeight + 5)).applyAltColors();
						this.dialog.type = 2;
						this.dialog.setParentWidget(this);
						return;
					}
					// Choosing text(30) builds the info view: a type 1 list of text(43) plus one
					// or two lines about the slot, and a MessageBox overlay with the slot's
					// description, requirements and bonuses.
					if (GameUtils.text(30).equals(this.dialog.getSelection())) {
						final ScrollListMenu scrollList = this;
						final int[] ids;
						final Slot template;
						if ((template = Slot.findById((ids = ScrollListMenu.ids)[scrollList.selected])) == null) {
							return;
						}
						final Vector vector;
						(vector = new Vector()).addElement(GameUtils.text(43));
						final String string = new StringBuffer().append("").append(GameUtils.text(29)).toString();
						vector
								.addElement(new StringBuffer().append(string).append("NPC:").append(template.summary)
										.append("\n").append(template.subtitle).append("(").append(template.tierA)
										.append(",").append(template.tierB).append(")").toString());
						// The extra line appears only when codeD is positive, so the type 1 dialog
						// has two or three entries.
						if (template.codeD > 0) {
							vector.addElement(new StringBuffer().append(string).append(GameUtils.text(862)).append(":")
									.append("\n").append(template.notes).append("(").append(template.tierC)
									.append(",").append(template.tierD).append(")").toString());
						}
						final String[] array = new String[vector.size()];
						vector.copyInto(array);
						GameUtils.maxTextWidth(array);
						final short screenWidth = GameRenderer.screenWidth;
						final int centerY = GameRenderer.centerY + 5;
						final int screenHeight = GameRenderer.screenHeight;
						final int n6 = 5;
						// The dialog gets the space from 5 pixels below the screen centre to 5
						// pixels above the bottom edge.
						final int n2 = screenHeight - centerY - n6;
						final ScrollListMenu scrollList2 = scrollList;
						(scrollList2.dialog = new ListWidget(-1, centerY, screenWidth, n2, array)).setParentWidget(scrollList2);
						scrollList2.dialog.type = 1;
						scrollList2.dialog.applyAltColors();
						// If the list needs less room it is moved down to the bottom edge, and the
						// overlay takes the height above it, viewY.
						if (scrollList2.dialog.viewHeight < n2) {
							scrollList2.dialog.viewY = GameRenderer.screenHeight - scrollList2.dialog.viewHeight;
						}
						final int n4 = scrollList2.dialog.viewY;
						final Slot itemTemplate = template;
						final String description = itemTemplate.description;
						String s = new StringBuffer().append("").append(description).append("\n").toString();
						s = new StringBuffer().append(s).append(ColoredText.wrapColor(GameUtils.text(446), 16711680))
								.append(":").append("\n").toString();
						s = new StringBuffer().append(s).append(
								Slot.describeLevel(itemTemplate.requirementOneLevel, itemTemplate.requirementOneName,
										itemTemplate.requirementOneCount, itemTemplate.requirementOneMinA, DataLoader.localPlayer))
								.toString();
						s = new StringBuffer().append(s).append(
								Slot.describeLevel(itemTemplate.requirementTwoLevel, itemTemplate.requirementTwoName,
										itemTemplate.requirementTwoCount, itemTemplate.requirementTwoMinA, DataLoader.localPlayer))
								.toString();
						s = new StringBuffer().append(s).append(
								Slot.describeLevel(itemTemplate.requirementThreeLevel, itemTemplate.requirementThreeName,
										itemTemplate.requirementThreeCount, itemTemplate.requirementThreeMinA, DataLoader.localPlayer))
								.toString();
						// no conditions at all
						if (itemTemplate.requirementOneLevel == 0 && itemTemplate.requirementTwoLevel == 0 && itemTemplate.requirementThreeLevel == 0) {
							s = new StringBuffer().append(s).append("(-)").toString();
						}
						s = new StringBuffer().append(s).append("\n").toString();
						s = new StringBuffer().append(s).append(Step.describeBonuses(itemTemplate)).toString();
						final String s3 = s;
						final MessageBox overlay = new MessageBox(2, 0);
						overlay.mode = 1;
						overlay.setColors(16711680, 16177525, 0, 16709814);
						// The overlay spans the full width, from the top of the screen down to the
						// dialog's top.
						overlay.configure(itemTemplate.name, s3, 0, 0, GameRenderer.screenWidth, n4, -1);
						scrollList2.overlay = overlay;
						return;
					} else {
						// Any other choice in the type 0 dialog fires action 0.
						this.fireAction(0);
						return;
					}
				} else if (this.dialog.type == 1) {
					// Index 0 closes the info view; indices 1 and 2 open confirmations of type 3
					// and 4.
					if (this.dialog.getSelectedIndex() == 0) {
						this.dialog = null;
						this.overlay = null;
						return;
					}
					if (this.dialog.getSelectedIndex() == 1 || this.dialog.getSelectedIndex() == 2) {
						final Slot template2;
						if ((template2 = Slot.findById(ScrollListMenu.ids[this.selected])) != null) {
							final String selection;
							String s4 = selection = this.dialog.getSelection();
							s4 = new StringBuffer().append(selection).append("\n").append(GameUtils.text(860)).append(": ")
									.toString();
							// For special slots the prompt adds the local player's
							// sumCount(46578); other slots get text(1268).
							if (template2.isSpecial) {
								s4 = new StringBuffer().append(s4).append(GameUtils.text(1267))
										.append(DataLoader.localPlayer.info.sumCount(46578)).toString();
							} else {
								s4 = new StringBuffer().append(s4).append(GameUtils.text(1268)).toString();
							}
							int mode = 3;
							if (this.dialog.getSelectedIndex() == 2) {
								mode = 4;
							}
							// The message area starts 80 pixels above the centre and is 110 tall,
							// and the buttons sit 5 pixels below it.
							final int top = GameRenderer.centerY - 80;
							final int y = top + 110 + 5;
							final ListWidget dialog = new ListWidget(-1, y, -1, -1, GameUtils.pairLabelsB, null, -1,
									top, -1, 110, new String[] { s4 }, null);
							(this.dialog = dialog).setParentWidget(this);
							this.dialog.needsScroll = false;
							this.dialog.type = (short) mode;
							return;
						}
						return;
					}
				}
			}
			// Keys not handled above arrive here: 52 and 54 go to the overlay when there is one,
			// and any other key goes to the dialog.
			if (combining == 52 || combining == 54) {
				if (this.overlay != null) {
					this.overlay.onKey(combining, n);
				}
			} else {
				this.dialog.onKey(combining, n);
			}
			return;
		}
	}

	/**
	 * With b true, stepping above row 0 wraps to the last row and shows the final page; with 10
	 * items and 4 visible rows that gives selected 9 and scrollTop 6. Without wrap it stays at 0.
	 * scrollTop then follows the selection upward.
	 */
	private final void selectPrevious(final boolean b) {
		this.selected--;
		if (this.selected < 0) {
			if (b) {
				this.selected = this.itemCount - 1;
				this.scrollTop = ((this.itemCount - this.visibleRows >= 0) ? (this.itemCount - this.visibleRows) : 0);
			} else {
				this.selected = 0;
			}
		}
		if (this.selected < this.scrollTop) {
			this.scrollTop = this.selected;
		}
	}

	/**
	 * Wrapping returns to row 0 and the top of the list; without wrap the selection stays on the
	 * last row. One increment of scrollTop is enough because the selection moves by a single row.
	 */
	private final void selectNext(final boolean b) {
		this.selected++;
		if (this.selected >= this.itemCount) {
			if (b) {
				this.selected = 0;
				this.scrollTop = 0;
			} else {
				this.selected = this.itemCount - 1;
			}
		}
		if (this.selected >= this.scrollTop + this.visibleRows) {
			this.scrollTop++;
		}
	}

	public final void onTick() {
		if (this.overlay != null) {
			this.overlay.onTick();
		}
	}

	/**
	 * Walks the selection one row at a time toward n without wrapping, so scrollTop follows each
	 * step; an n past either end stops at the first or last row.
	 */
	private void moveTo(final int n) {
		final int abs = Math.abs(n - this.selected);
		final boolean b = n - this.selected < 0;
		for (int i = 0; i < abs; i++) {
			if (b) {
				this.selectPrevious(false);
			} else {
				this.selectNext(false);
			}
		}
	}

	static {
		// The screen size is read once when the class loads, and later constructors clamp against
		// it.
		ScrollListMenu.maxWidth = GameRenderer.screenWidth;
		ScrollListMenu.maxHeight = GameRenderer.screenHeight;
	}
}
