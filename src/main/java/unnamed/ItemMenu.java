/*
 * Lays out and draws a framed, scrollable list of word-wrapped text items, optionally with
 * per-item icons or keypad numbers and a separate detail box whose text scrolls by itself. The
 * constructor wraps each item into StyledText lines and records every item's pixel height and
 * cumulative offset. setSelected, onKey and paint all read those arrays together with scrollOffset
 * and viewHeight to keep the selected item in view. Key input moves the selection with wraparound,
 * scrolls the detail text, or reports choices through fireAction and fireUpdate. Layout is derived
 * from the static screen size, so setScreenSize must run before a menu is built.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Colors and layout belong to each instance, but screen size and font metrics are shared static
 * values, read when each menu is constructed and painted.
 */
public final class ItemMenu extends Screen {
   /**
    * Default screen size in pixels; the static block and setScreenSize overwrite it, and halfWidth
    * must be kept in step with screenWidth.
    */
   private static short screenWidth = 240;
   private static short screenHeight = 320;
   private static short halfWidth;
   private int backColor;
   private int textColor;
   private int selectedBackColor;
   private int selectedTextColor;
   private int lineColor;
   private int outerBorderColor;
   private int scrollThumbColor;
   /**
    * Text alignment when no icons are set: 0 draws lines left-aligned 3 pixels in from the list
    * edge, and 1 centers them.
    */
   private byte style;
   private static Font font;
   /**
    * Both come from the small system font in the static block; lineHeight spaces list lines and
    * itemHeight spaces detail lines.
    */
   private static final int fontHeight;
   private static final int lineHeight;
   private static int itemHeight;
   /**
    * System time in milliseconds before which paint leaves the detail scroll alone.
    */
   private long scrollDeadline;
   /**
    * Optional per-item values supplied by callers, read only through getValue by the selected
    * index.
    */
   public int[] values;
   public int itemCount;
   private int[] itemHeights;
   /**
    * Pixel position of each item's top within the whole list, the running sum of the heights
    * before it; for example, heights 24, 12, 36 give offsets 0, 24, 36.
    */
   private int[] itemOffsets;
   /**
    * Numbers drawn at the right of an item's last line; only negative entries are drawn.
    */
   private int[] itemNumbers;
   private StyledText[][] detailLines;
   private StyledText[][] itemLines;
   private Object[] itemData;
   private Object tag;
   private int listWidth;
   private int viewHeight;
   private int listX;
   private int listY;
   private int detailWidth;
   private int detailHeight;
   private int detailX;
   private int detailY;
   private Image[] icons;
   private int iconWidth;
   /**
    * Index of the selected item, or of the shown detail page when the menu has detail text but no
    * items.
    */
   int selected;
   /**
    * Pixels of list content hidden above the view; item i is drawn at listY + itemOffsets[i] -
    * scrollOffset.
    */
   private int scrollOffset;
   /**
    * When true, paint moves the detail text by itself; the manual detail scroll keys clear it.
    */
   public boolean detailScrollable;
   private int totalHeight;
   /**
    * Detail text height in pixels; detailScroll runs from -detailHeight, with the text just below
    * the box, up to this value, and then wraps around.
    */
   private int detailMaxScroll;
   private boolean numberedMode;
   private int detailScroll;

   public final int getValue() {
      // Returns 0 both when no values are set and when the selection falls outside them, so 0
      // can't tell these cases apart from a stored 0.
      if (this.values == null) {
         return 0;
      } else {
         return this.selected >= 0 && this.selected < this.values.length ? this.values[this.selected] : 0;
      }
   }

   /**
    * Each position or size argument below zero keeps the computed default for that setting. The
    * steps run in this order because each reads fields the previous one set: icon width, default
    * view size, item wrapping, view clamped to the content, positions, then detail text.
    */
   public ItemMenu(
      int initListX,
      int initListY,
      int initListWidth,
      int initViewHeight,
      String[] itemTexts,
      int[] numbers,
      int initExtra1,
      int initDetailY,
      int initExtra2,
      int initDetailHeight,
      String[] detailTexts,
      Image[] images
   ) {
      super((short)1);
      this.backColor = 11714176;
      this.textColor = 6310728;
      this.selectedBackColor = 16708034;
      this.selectedTextColor = 5253155;
      this.lineColor = 6310728;
      this.outerBorderColor = 16177525;
      this.scrollThumbColor = 16177525;
      this.style = 1;
      this.itemCount = 0;
      this.itemHeights = null;
      this.itemOffsets = null;
      this.itemNumbers = null;
      this.detailLines = null;
      this.itemLines = null;
      this.itemData = null;
      this.tag = null;
      // With the default 240-pixel width the list is 120 + 60 = 180 wide, and x = (240 - 180) >> 1
      // = 30, since the shift binds after the subtraction.
      this.listWidth = halfWidth + (screenWidth >> 2);
      this.listX = screenWidth - this.listWidth >> 1;
      this.detailWidth = this.listWidth;
      this.detailX = 2;
      // detailHeight is still zero here, so detailY starts as screenHeight - 2; later steps move
      // it when detail text or a y position is given.
      this.detailY = screenHeight - this.detailHeight - 2;
      this.icons = null;
      this.iconWidth = 0;
      this.selected = 0;
      this.scrollOffset = 0;
      this.detailScrollable = false;
      this.totalHeight = 0;
      this.detailMaxScroll = 0;
      this.numberedMode = false;
      this.detailScroll = 0;

      this.icons = images;
      if (this.icons != null) {
         // An empty icon array switches to keypad-numbered entries
         if (this.icons.length <= 0) {
            this.numberedMode = true;
            // Room for the keypad label drawn at the left of each item's first line.
            this.iconWidth = 9;
         } else {
            for (int i = 0; i < this.icons.length; i++) {
               if (this.icons[i] != null && this.iconWidth < this.icons[i].getWidth()) {
                  this.iconWidth = this.icons[i].getWidth();
               }
            }

            // Width of the widest icon plus a 2-pixel gap; the text wrap width below shrinks by
            // this amount.
            this.iconWidth += 2;
         }
      }

      if (detailTexts == null) {
         // Without detail text the list takes 4/5 of the screen height, centered: 320 * 4 / 5 =
         // 256, and listY = (320 - 256) >> 1 = 32.
         this.viewHeight = screenHeight * 4 / 5;
         this.listY = screenHeight - this.viewHeight >> 1;
      } else {
         // With detail text the list gets two thirds of the height minus 7, which is 206 on a
         // 320-pixel screen, leaving space for the detail box.
         this.viewHeight = screenHeight * 2 / 3 - 7;
         this.listY = 2;
      }

      if (initListWidth >= 0) {
         this.listWidth = initListWidth;
      }

      if (initViewHeight >= 0) {
         this.viewHeight = initViewHeight;
      }

      // The numbers argument is not used; item numbers always start out empty
      int[] numberList = null;
      if (itemTexts == null) {
         this.itemLines = null;
      } else {
         this.itemCount = itemTexts.length;
         this.itemOffsets = new int[this.itemCount];
         this.itemHeights = new int[this.itemCount];
         this.itemLines = new StyledText[this.itemCount][];
         int offset = 0;
         this.totalHeight = 0;

         for (int i = 0; i < this.itemCount; i++) {
            // The wrap width leaves room for the icon column and 3 pixels of padding; each wrapped
            // line adds one lineHeight to the item.
            this.itemLines[i] = StyledText.wrap(itemTexts[i], this.listWidth - this.iconWidth - 3);
            int lineCount = this.itemLines[i].length;
            this.itemHeights[i] = lineCount * lineHeight;
            this.itemOffsets[i] = offset;
            offset += this.itemHeights[i];
         }

         this.totalHeight = offset;
         this.scrollOffset = 0;
         if (numberList != null && numberList.length != itemTexts.length) {
            this.itemNumbers = null;
         } else {
            this.itemNumbers = numberList;
         }
      }

      int totalItemHeight = 0;

      for (int i1 = 0; i1 < this.itemCount; i1++) {
         totalItemHeight += this.itemHeights[i1];
      }

      // Shrinks the view to the content so the frame never shows empty rows; with no items the
      // view height becomes 0. For example, three one-line items at a 12-pixel line height give a
      // 36-pixel view.
      if (this.viewHeight > totalItemHeight) {
         this.viewHeight = totalItemHeight;
      }

      if (detailTexts == null) {
         this.listY = screenHeight - this.viewHeight >> 1;
      } else {
         // With detail text, the default detail box is one line tall plus 4 pixels of padding,
         // placed directly above the recentered list.
         this.listY = screenHeight - this.viewHeight >> 1;
         this.detailX = this.listX;
         this.detailY = this.listY - itemHeight - 4;
         this.detailWidth = this.listWidth;
         this.detailHeight = itemHeight + 4;
      }

      // listX is recomputed here so that a list width passed in is still centered.
      if (initListX >= 0) {
         this.listX = initListX;
      } else {
         this.listX = screenWidth - this.listWidth >> 1;
      }

      if (initListY >= 0) {
         this.listY = initListY;
      }

      if (initDetailY >= 0) {
         this.detailY = initDetailY;
      }

      if (initDetailHeight >= 0) {
         this.detailHeight = initDetailHeight;
      }

      if (detailTexts == null) {
         this.detailMaxScroll = 0;
         this.detailLines = null;
         this.detailScrollable = false;
      } else {
         this.detailLines = new StyledText[detailTexts.length][];

         for (int i = 0; i < detailTexts.length; i++) {
            // Detail lines wrap 8 pixels narrower than the box, matching the 4-pixel left inset
            // used in paint.
            this.detailLines[i] = StyledText.wrap(detailTexts[i], this.detailWidth - 8);
         }

         this.selected = 0;
         // Sets the scroll range for the first entry and starts its 1.5-second pause.
         this.resetDetail();
      }
   }

   /**
    * Default layout with list items only: a centered list with no icons and no detail box.
    */
   public ItemMenu(String[] itemTexts) {
      this(
         -1,
         -1,
         -1,
         -1,
         itemTexts,
         null,
         -1,
         -1,
         -1,
         -1,
         null,
         (Image[])null
      );
   }

   public ItemMenu(byte styleType, String[] itemTexts) {
      this(
         -1,
         -1,
         -1,
         -1,
         itemTexts,
         null,
         -1,
         -1,
         -1,
         -1,
         null,
         (Image[])null
      );
      // type decides what onShow clears and how key code 65537 is handled.
      this.type = styleType;
   }

   /**
    * -1 is passed for the x position, so this list is centered horizontally.
    */
   public ItemMenu(int initListX, int initListY, int initListWidth, int initViewHeight, String[] itemTexts) {
      this(
         -1,
         initListY,
         initListWidth,
         initViewHeight,
         itemTexts,
         null,
         -1,
         -1,
         -1,
         -1,
         null,
         (Image[])null
      );
   }

   public ItemMenu(
      int initListX, int initListY, int initListWidth, int initViewHeight, String[] itemTexts, Image[] images
   ) {
      this(
         initListX, initListY, initListWidth, initViewHeight, itemTexts, null, -1, -1, -1, -1, null, images
      );
   }

   public ItemMenu(String[] itemTexts, String[] detailTexts, Image[] images) {
      this(-1, -1, -1, -1, itemTexts, null, -1, -1, -1, -1, detailTexts, images);
   }

   /**
    * Stacks a detail box of the given height above the list, with a 5-pixel gap, and centers both
    * as a block around HudRenderer.centerY. For example, centerY 160 and height 100 give viewY =
    * 160 - 75 = 85 and listY = 85 + 105 = 190. Returns null when there is no detail text.
    */
   public static ItemMenu createAt(String[] itemTexts, String[] detailTexts, Image[] images, int detailHeight) {
      if (detailTexts == null) {
         return null;
      } else {
         int viewY = HudRenderer.centerY - (detailHeight + 50) / 2;
         int listY = viewY + detailHeight + 5;
         return new ItemMenu(-1, listY, -1, -1, itemTexts, null, -1, viewY, -1, detailHeight, detailTexts, images);
      }
   }

   /**
    * Rebuilds the selected item's text by joining its wrapped line texts in order, with nothing
    * between them and null lines skipped. Returns null when there are no items or the selection is
    * out of range.
    */
   public final String getSelection() {
      int index = this.selected;
      if (this.itemLines == null) {
         return null;
      } else if (index >= 0 && index < this.itemLines.length) {
         String result = "";

         for (int i = 0; i < this.itemLines[index].length; i++) {
            if (this.itemLines[index][i] != null) {
               result = result + this.itemLines[index][i].text;
            }
         }

         return result;
      } else {
         return null;
      }
   }

   /**
    * Negative indices are not rejected. The scroll moves just far enough that the item meets the
    * top or bottom edge; an item already fully visible leaves it unchanged.
    */
   public final void setSelected(int selectedIndex) {
      if (selectedIndex >= this.itemCount) {
         return;
      }

      this.selected = selectedIndex;
      if (this.itemOffsets[this.selected] < this.scrollOffset) {
         this.scrollOffset = this.itemOffsets[this.selected];
      } else if (this.itemOffsets[this.selected] + this.itemHeights[this.selected] > this.scrollOffset + this.viewHeight) {
         this.scrollOffset = this.itemOffsets[this.selected] + this.itemHeights[this.selected] - this.viewHeight;
      }

      // Changing the item restarts the detail text for the new selection.
      this.resetDetail();
   }

   public final void setItemData(Object[] data) {
      this.itemData = data;
   }

   public final void setTag(Object tag) {
      this.tag = tag;
   }

   public final int getSelected() {
      return this.selected;
   }

   public final Object getTag() {
      return this.tag;
   }

   /**
    * Returns null when no data is set or the selection lies outside it.
    */
   public final Object getSelectedItemData() {
      if (this.itemData == null) {
         return null;
      } else {
         return this.selected >= 0 && this.selected < this.itemData.length ? this.itemData[this.selected] : null;
      }
   }

   /**
    * Restarts the automatic detail scroll with a 1.5 second pause. The scroll range is the height
    * of the selected entry's detail text. The first entry's text is used when there is only one
    * detail entry.
    */
   private void resetDetail() {
      this.scrollDeadline = System.currentTimeMillis() + 1500L;
      if (this.detailLines != null && this.detailLines.length > 0) {
         this.detailScroll = 0;
         int lineCount = this.detailLines[0].length;
         if (this.detailLines.length > 1 && this.selected < this.detailLines.length) {
            lineCount = this.detailLines[this.selected].length;
         }

         // Example: 5 detail lines at 12 pixels give a range of 60, more than a 16-pixel box, so
         // the text scrolls.
         this.detailMaxScroll = itemHeight * lineCount;
         this.detailScrollable = this.detailMaxScroll > this.detailHeight;
      }
   }

   // Without list items, advances to the next detail page; returns -1 when it did
   private int nextPage() {
      if (this.itemLines != null) {
         return 0;
      } else {
         // On the last page it returns 0 so the caller treats the key as a confirm.
         if (this.selected < this.detailLines.length - 1) {
            this.selected++;
            this.resetDetail();
            return -1;
         } else {
            return 0;
         }
      }
   }

   /**
    * Fills the inside and the middle ring with backColor, then draws three nested outlines:
    * lineColor at the edge and 2 pixels out, and outerBorderColor 1 pixel out. Callers pass x and
    * y one pixel left of and above their content.
    */
   private void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(this.backColor);
      g.fillRect(x - 1, y - 1, width + 3, height + 3);
      g.setColor(this.lineColor);
      g.drawRect(x, y, width, height);
      g.drawRect(x - 2, y - 2, width + 4, height + 4);
      g.setColor(this.outerBorderColor);
      g.drawRect(x - 1, y - 1, width + 2, height + 2);
   }

   /**
    * In keypad-numbered menus a key first tries to pick an item directly; a key that maps to no
    * item goes on through the switch below.
    */
   public final void onKey(int keyCode, int state) {
      boolean handled = false;
      if (this.numberedMode) {
         int itemIndex = GameUtils.keypadIndex(keyCode);
         // With items present nextPage returns 0, so a key mapped to an item selects it and fires
         // action 0 at once.
         if (this.nextPage() == 0 && itemIndex >= 0 && itemIndex < this.itemLines.length) {
            this.selected = itemIndex;
            handled = true;
            this.fireAction(0);
         }

         if (handled) {
            return;
         }
      }

      switch (keyCode) {
         // Turns automatic detail scrolling back on.
         case 48:
            this.detailScrollable = true;
            break;
         // Moves the detail text half a line back and stops auto-scroll; once the text would sit
         // more than a box height below the top, it wraps to the end.
         case 49:
            this.detailScrollable = false;
            this.detailScroll = this.detailScroll - (itemHeight >> 1);
            if (this.detailScroll < -this.detailHeight) {
               this.detailScroll = this.detailMaxScroll;
            }
            break;
         case 50:
            // Moves the selection up. A selected item taller than the view first scrolls in
            // 3-pixel steps until its top reaches the middle of the view; at the first item the
            // selection wraps to the last, aligned to the bottom edge.
            if (this.itemLines != null) {
               if (this.itemHeights[this.selected] > this.viewHeight
                  && this.itemOffsets[this.selected] < this.scrollOffset + (this.viewHeight >> 1)) {
                  this.scrollOffset -= 3;
               } else if (this.selected <= 0) {
                  this.selected = this.itemCount - 1;
                  if (this.itemCount > 1) {
                     // Bottom-aligns the last item; a single item keeps its scroll position.
                     this.scrollOffset = this.itemOffsets[this.selected] + this.itemHeights[this.selected] - this.viewHeight;
                  }

                  this.resetDetail();
               } else {
                  // Entering a tall item from below places its top 3 pixels under the middle of
                  // the view; this branch only ever scrolls upward.
                  if (this.itemHeights[this.selected - 1] > this.viewHeight) {
                     if (this.scrollOffset > this.itemOffsets[this.selected - 1] - (this.viewHeight >> 1) - 3) {
                        this.scrollOffset = this.itemOffsets[this.selected - 1] - (this.viewHeight >> 1) - 3;
                     }
                  } else if (this.itemOffsets[this.selected - 1] < this.scrollOffset) {
                     this.scrollOffset = this.itemOffsets[this.selected - 1];
                  }

                  this.selected--;
                  this.resetDetail();
               }
            }
            break;
         case 52:
            // Codes 52 and 54 only report actions 5 and 4; the listener decides what they do.
            this.fireAction(5);
            break;
         case 53:
         // Confirm: in paged detail mode it first advances a page and consumes the key, and it
         // fires action 0 only on the last page or when items are listed.
         case 65536:
            if (this.nextPage() == 0) {
               this.fireAction(0);
               break;
            }
            // After a page advance the key is consumed
            break;
         case 65537:
            // For these screen types the key reports action 1; for all others the menu clears data
            // through onShow and requests an update.
            if (this.type != 116
               && this.type != 124
               && this.type != 37
               && this.type != 54
               && this.type != 86
               && this.type != 142) {
               this.onShow();
               this.fireUpdate();
            } else {
               this.fireAction(1);
            }
            break;
         case 54:
            this.fireAction(4);
            break;
         case 55:
            // Mirror of code 49: the text moves half a line forward, and past the end it wraps to
            // start just below the box.
            this.detailScrollable = false;
            this.detailScroll = this.detailScroll + (itemHeight >> 1);
            if (this.detailScroll > this.detailMaxScroll) {
               this.detailScroll = -this.detailHeight;
            }
            break;
         case 56:
            if (this.itemLines != null) {
               // Moves the selection down, mirroring code 50. A tall selected item first scrolls
               // in 3-pixel steps until its bottom reaches the middle; from the last item the
               // selection wraps to the first with the list scrolled to its top.
               if (this.itemHeights[this.selected] > this.viewHeight
                  && this.itemOffsets[this.selected] + this.itemHeights[this.selected] > this.scrollOffset + (this.viewHeight >> 1)) {
                  this.scrollOffset += 3;
               } else if (this.selected >= this.itemCount - 1) {
                  this.selected = 0;
                  this.scrollOffset = this.itemOffsets[this.selected];
                  this.resetDetail();
               } else {
                  // An item at least as tall as the view is entered with its top 3 pixels above
                  // the middle; a shorter one is scrolled just enough to show its bottom edge.
                  if (this.itemHeights[this.selected + 1] >= this.viewHeight) {
                     if (this.scrollOffset < this.itemOffsets[this.selected + 1] - (this.viewHeight >> 1) + 3) {
                        this.scrollOffset = this.itemOffsets[this.selected + 1] - (this.viewHeight >> 1) + 3;
                     }
                  } else if (this.itemOffsets[this.selected + 1] + this.itemHeights[this.selected + 1] > this.scrollOffset + this.viewHeight) {
                     this.scrollOffset = this.itemOffsets[this.selected + 1] + this.itemHeights[this.selected + 1] - this.viewHeight;
                  }

                  this.selected++;
                  this.resetDetail();
               }
            }
            break;
      }
   }

   /**
    * Draws the list and its scrollbar, then the detail box, then advances the automatic detail
    * scroll. The clip is reset to the full screen before each frame, so the borders can be drawn
    * outside the content area.
    */
   public final void paint(Graphics g) {
      if (this.itemLines != null) {
         int startY = this.listY;
         g.setClip(0, 0, screenWidth, screenHeight);
         this.drawFrame(g, this.listX - 1, startY - 1, this.listWidth + 1, this.viewHeight + 1);
         // Clips to the frame interior, one pixel in at the top and bottom, so partly scrolled
         // items are cut off.
         g.setClip(this.listX, startY + 1, this.listWidth, this.viewHeight - 2);
         int itemY = startY - this.scrollOffset;
         int clipBottom = this.scrollOffset + this.viewHeight;
         int position = 0;
         g.setColor(this.textColor);
         g.setFont(GameUtils.smallFont);

         for (int i = 0; i < this.itemCount; i++) {
            int lineCount = this.itemLines[i].length;
            // This local shadows the static itemHeight and holds this item's pixel height.
            int itemHeight = this.itemHeights[i];
            // Items wholly above the view only advance itemY; the loop stops at the first item
            // that starts below the view.
            if (position + itemHeight < this.scrollOffset) {
               itemY += itemHeight;
            } else {
               if (position > clipBottom) {
                  break;
               }

               if (i == this.selected) {
                  // The clip is widened 5 pixels on each side while the highlight is filled, then
                  // set back to the frame interior.
                  g.setClip(this.listX - 5, startY + 1, this.listWidth + 10, this.viewHeight - 2);
                  g.setColor(this.selectedBackColor);
                  g.fillRect(this.listX, itemY + 1, this.listWidth, itemHeight - 1);
                  g.setClip(this.listX, startY + 1, this.listWidth, this.viewHeight - 2);
                  g.setColor(this.selectedTextColor);
               } else {
                  g.setColor(this.textColor);
               }

               for (int line = 0; line < lineCount; line++) {
                  if (line == lineCount - 1
                     && this.itemNumbers != null
                     && this.itemNumbers[i] < 0) {
                     // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the number ends 3 pixels
                     // inside the right edge.
                     g.drawString(String.valueOf(this.itemNumbers[i]), this.listX + this.listWidth - 3, itemY + 1, 24);
                  }

                  if (this.icons != null) {
                     if (line == 0) {
                        if (this.numberedMode) {
                           // Keypad labels use their own fixed color; the item's text color is
                           // then restored for the line.
                           g.setColor(13458714);
                           g.drawString(GameUtils.keypadKey(i), this.listX + (this.iconWidth >> 1) + 2, itemY + 1, 17);
                           if (i == this.selected) {
                              g.setColor(this.selectedTextColor);
                           } else {
                              g.setColor(this.textColor);
                           }
                        } else {
                           Image icon = this.icons[i];
                           if (icon != null) {
                              // Places the icon's left edge half an icon column left of where the
                              // centered first line begins. Example: with listX 30, listWidth 180,
                              // iconWidth 18 and text 40 wide, the text is centered at 30 + 9 + 90
                              // = 129, so it starts at 109, and the icon starts at 30 - 9 + 90 -
                              // 20 = 91.
                              g.drawImage(
                                 icon,
                                 this.listX
                                    - (this.iconWidth >> 1)
                                    + (this.listWidth >> 1)
                                    - (GameUtils.smallFont.stringWidth(this.itemLines[i][line].text) >> 1),
                                 itemY,
                                 20
                              );
                           }
                        }
                     }

                     // Anchor 17 is Graphics.TOP | Graphics.HCENTER; the center shifts right by
                     // half the icon column to make room for the icon.
                     this.itemLines[i][line].draw(g, this.listX + (this.iconWidth >> 1) + (this.listWidth >> 1), itemY + 1, 17);
                  } else if (this.style == 0) {
                     this.itemLines[i][line].draw(g, this.listX + 3, itemY + 1, 20);
                  } else if (this.style == 1) {
                     this.itemLines[i][line].draw(g, this.listX + (this.listWidth >> 1), itemY + 1, 17);
                  }

                  itemY += lineHeight;
               }

               g.setColor(this.lineColor);
               // Separator under each item; it runs 5 pixels past the right edge, where the clip
               // cuts it.
               g.drawLine(this.listX, itemY, this.listX + this.listWidth + 5, itemY);
               if (i == this.selected) {
                  g.setColor(this.textColor);
               }
            }

            position += itemHeight;
         }

         // The scrollbar appears only when the content exceeds the view. Thumb position and size
         // scale by view height over total height: total 480, view 240 and scrollOffset 120 give
         // offset 120 * 240 / 480 = 60 and height 240 * 240 / 480 + 1 = 121.
         if (this.viewHeight < this.totalHeight) {
            int scrollBarY = startY;
            int scrollBarHeight = this.viewHeight;
            int scrollBarX = this.listX + this.listWidth - 1;
            if (this.totalHeight != 0) {
               g.setClip(scrollBarX + 1, scrollBarY - 3, 6, scrollBarHeight + 6);
               this.drawFrame(g, scrollBarX + 1, scrollBarY - 1, 2, scrollBarHeight + 1);
               int thumbOffset = this.scrollOffset * scrollBarHeight / this.totalHeight;
               int thumbHeight = this.viewHeight * scrollBarHeight / this.totalHeight + 1;
               int thumbY = scrollBarY + thumbOffset;
               g.setColor(this.scrollThumbColor);
               g.fillRect(scrollBarX + 2, thumbY, 1, thumbHeight);
            }
         }
      }

      if (this.detailLines != null) {
         int lineIndex = 0;
         // A selection beyond the detail entries falls back to entry 0, matching the entry
         // resetDetail measures.
         if (this.detailLines.length > this.selected) {
            lineIndex = this.selected;
         }

         int detailY = this.detailY;
         g.setClip(0, 0, screenWidth, screenHeight);
         this.drawFrame(g, this.detailX - 1, detailY - 1, this.detailWidth + 1, this.detailHeight + 1);
         g.setClip(this.detailX, this.detailY, this.detailWidth, this.detailHeight);
         // A positive detailScroll moves the text up; a negative one, down to -detailHeight,
         // pushes it below the top of the box.
         detailY -= this.detailScroll;
         int detailX = this.detailX + 4;
         g.setColor(this.textColor);
         if (this.detailLines != null
            && lineIndex < this.detailLines.length
            && lineIndex >= 0) {
            StyledText[] details = this.detailLines[lineIndex];
            if (details != null) {
               g.setFont(GameUtils.smallFont);

               for (StyledText line : details) {
                  line.draw(g, detailX, detailY, 20);
                  // Detail lines are spaced by the static itemHeight, the same unit resetDetail
                  // uses for the scroll range.
                  detailY += itemHeight;
               }
            }
         }
      }

      // The automatic scroll is driven by paint: after the 1.5-second pause it moves 3 pixels at
      // most once per 300 ms, and it wraps so the text re-enters from the bottom of the box.
      if (this.detailScrollable && System.currentTimeMillis() >= this.scrollDeadline) {
         this.scrollDeadline = System.currentTimeMillis() + 300L;
         this.detailScroll += 3;
         if (this.detailScroll > this.detailMaxScroll) {
            this.detailScroll = -this.detailHeight;
         }
      }
   }

   /**
    * The values are cast to short; menus already built keep the layout computed from the old size,
    * though paint clips to the new one.
    */
   public static final void setScreenSize(int width, int height) {
      screenWidth = (short)width;
      screenHeight = (short)height;
      halfWidth = (short)(screenWidth >> 1);
   }

   /**
    * Switches to a second color set in which selected and normal text share one color.
    */
   public final void applyTheme() {
      this.backColor = 8875091;
      this.textColor = 16709814;
      this.selectedBackColor = 16362795;
      this.selectedTextColor = 16709814;
      this.lineColor = 5308804;
      this.outerBorderColor = 16773787;
      this.scrollThumbColor = 16177525;
   }

   /**
    * For types 31, 51 and 81 this sets static DataLoader fields to null; other types change
    * nothing. Key code 65537 calls it before fireUpdate.
    */
   public final void onShow() {
      switch (this.type) {
         case 31:
            DataLoader.pendingList = null;
            break;
         case 51:
         case 81:
            DataLoader.pendingList = null;
            DataLoader.nameTable = null;
            DataLoader.counts = null;
            break;
         default:
            break;
      }
   }

   /**
    * The position arguments are ignored; the menu draws at its own stored coordinates.
    */
   public final void paint(Graphics g, int x, int y) {
      this.paint(g);
   }

   /**
    * Nothing happens per tick; the detail scroll advances inside paint.
    */
   public final void onTick() {
   }

   /**
    * Fixed layout: a 100-pixel detail box starting 75 pixels above HudRenderer.centerY, and the
    * list 5 pixels below it, filling to HudRenderer.screenHeight. The constructor still shrinks
    * the view to the item content.
    */
   public static ItemMenu create(String[] itemTexts, String[] detailTexts) {
      int viewY = HudRenderer.centerY - 75;
      int listY = viewY + 100 + 5;
      int viewHeight = HudRenderer.screenHeight - listY;
      return new ItemMenu(-1, listY, -1, viewHeight, itemTexts, null, -1, viewY, -1, 100, detailTexts, null);
   }

   static {
      screenWidth = 240;
      screenHeight = 320;
      halfWidth = (short)(screenWidth >> 1);
      // Font.getFont(0, 0, 8) is the system face in plain style at small size; the metrics below
      // all come from its height.
      font = Font.getFont(0, 0, 8);
      lineHeight = fontHeight = font.getHeight();
      itemHeight = fontHeight;
   }
}
