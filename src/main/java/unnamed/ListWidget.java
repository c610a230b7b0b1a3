/*
 * A framed, scrollable list screen of word-wrapped entries, with optional icons or keypad labels,
 * an auto-scrolling sub-text panel, a touch scroll bar and small panels for tips or the map
 * position. The main constructor wraps each entry, records per-entry heights and offsets and
 * shrinks the view to the content; the other constructors and the factories pass -1 to mean "use
 * the computed default". paint draws only the visible rows and registers touch regions (entry
 * index, plus 1001, 1002 and 10001 for the scroll bar), which onTouch then looks up. onKey and
 * onTouch change selectedIndex and scrollOffset, and call resetScroll to restart the sub-text
 * scroll when the selection changes. Field initializers read the static screen size, so
 * setScreenSize affects only lists built after it is called.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListWidget extends Screen {
   /**
    * Frame, text, selection and scroll-thumb colours as packed RGB ints; applyAltColors replaces
    * the whole set.
    */
   private int colorInner = 11714176;
   private int colorText = 6310728;
   private int colorSelectFill = 16708034;
   private int colorSelectText = 5253155;
   private int colorOuter = 6310728;
   private int colorMiddle = 16177525;
   private int colorScrollThumb = 16177525;
   /**
    * Static screen size behind every default layout; the instance field initializers below read it
    * once, at construction.
    */
   private static short screenWidth = 240;
   private static short screenHeight = 320;
   private static short halfScreenWidth = (short)(screenWidth >> 1);
   /**
    * Used only when there is no icon array: 0 left-aligns row text at x+3, 1 centres it, and any
    * other value draws no row text.
    */
   private byte iconMode = 1;
   public static Font font;
   public static int fontHeight;
   public static int lineHeight;
   public static int lineSpacing;
   private long nextScrollTime = 0L;
   /**
    * Optional ints parallel to the entries, read only through getSelectedValue.
    */
   public int[] itemValues;
   /**
    * Per-entry tips (GameCanvas main menu of low levels): when set, the tip of the selected entry
    * is drawn in a panel just below the list. Null = no tips.
    */
   public String[] tips = null;
   public int itemCount = 0;
   /**
    * Per-entry pixel height (wrapped line count × lineHeight) and running top offset in content
    * coordinates. For example, entries of 1, 2 and 1 lines with lineHeight 24 give heights 24, 48,
    * 24, offsets 0, 24, 72 and totalHeight 96.
    */
   private int[] itemHeights = null;
   private int[] itemOffsets = null;
   /**
    * Per-entry numbers; paint draws only negative ones, right-aligned on the entry's last line.
    */
   private int[] itemTags = null;
   /**
    * Wrapped sub texts, one array per sub entry, and wrapped entry texts; itemLines stays null
    * when the list is built without items, and paint then draws no rows.
    */
   private ColoredText[][] subLines = null;
   private ColoredText[][] itemLines = null;
   public Object[] itemData = null;
   private Object userData;
   /**
    * Default width is half plus a quarter of the screen, e.g. 180 on a 240-wide screen. viewX
    * centres it, because the subtraction binds before the shift: (240 - 180) >> 1 = 30.
    */
   int listWidth = halfScreenWidth + (screenWidth >> 2);
   int viewHeight;
   private int viewX = screenWidth - this.listWidth >> 1;
   int viewY;
   /**
    * subRowHeight is used as the sub panel's width (the wrap width and the subW of drawSubList)
    * and scrollLimit as its height.
    */
   private int subRowHeight = this.listWidth;
   /**
    * Besides being the panel height, scrollLimit is how far subScrollPos may go below zero before
    * it wraps, so wrapped text re-enters from below the panel.
    */
   private int scrollLimit;
   private int subX = 2;
   private int subY = screenHeight - this.scrollLimit - 2;
   private Image[] itemIcons = null;
   private int iconWidth = 0;
   /**
    * Indexes the entries, or the sub entries when there are no entries (see advanceSubSelection).
    */
   int selectedIndex = 0;
   /**
    * Content y shown at the top of the view, in pixels, between 0 and totalHeight - viewHeight.
    */
   private int scrollOffset = 0;
   /**
    * Pixels the sub text is shifted up. It cycles from -scrollLimit to subScrollMax.
    */
   private int subScrollPos = 0;
   /**
    * Lets paint auto-scroll the sub text. resetScroll sets it when the sub text is taller than its
    * panel; keys 48, 49 and 55 switch it.
    */
   public boolean needsScroll = false;
   private int totalHeight = 0;
   private int subScrollMax = 0;
   /**
    * Set when an empty but non-null icon array is passed. Rows then show a keypad label or an
    * itemNames entry in a 9-pixel column, and onKey lets keypad keys pick an entry directly.
    */
   private boolean noIcons = false;
   /**
    * Cleared by menus that want their rows without marks (GameCanvas showRefreshMenu); the rows
    * of this list carry no mark other than the tags, so it changes nothing drawn yet.
    */
   public boolean showMarks = true;
   public String[] itemNames = null;
   /** Per-entry hints of a menu for new players (GameCanvas menus of labels 2 and 4); null = none. Kept, not drawn. */
   public String[] hints = null;
   /**
    * Touch drag state: a press on the thumb starts a bar drag, and a press on a row starts a row
    * drag that remembers the press offset and the scroll at press. itemMoved stops the release
    * from activating the row.
    */
   private boolean draggingBar = false;
   private boolean draggingItem = false;
   private boolean itemMoved = false;
   /**
    * When set, its touch regions are cleared on drags, and it receives the confirm key when the
    * selected row is tapped.
    */
   private Screen parentWidget = null;
   private int dragBarOffset = 0;
   private int dragItemOffset = -1;
   private int dragStartScroll = 0;

   /**
    * Returns 0 when there are no values or the selection is out of range.
    */
   public final int getSelectedValue() {
      return this.itemValues == null ? 0 : (this.selectedIndex >= 0 && this.selectedIndex < this.itemValues.length ? this.itemValues[this.selectedIndex] : 0);
   }

   static {
      // lineHeight is twice the default font height, so each wrapped line of a row takes two font
      // heights; lineSpacing is one font height and spaces the sub-text lines.
      lineHeight = (fontHeight = (font = Font.getFont(0, 0, 0)).getHeight()) << 1;
      lineSpacing = fontHeight;
   }

   /**
    * Negative int arguments keep the computed defaults. Steps: set the icon column width, set the
    * default view height, wrap the entries, clamp the view to the content, centre it, then apply
    * the explicit positions and sizes and wrap the sub texts.
    */
   public ListWidget(int left, int top, int width, int height, String[] items, int[] values, int subLeft, int subTop, int subRowHeight, int scrollLimit, String[] subItems, Image[] images) {
      super((short)1);
      this.itemIcons = images;
      if (this.itemIcons != null) {
         if (this.itemIcons.length <= 0) {
            this.noIcons = true;
            this.iconWidth = 9;
         } else {
            // The icon column is the widest non-null icon plus 2 pixels; null icons are skipped.
            for(int iconIdx = 0; iconIdx < this.itemIcons.length; ++iconIdx) {
               if (this.itemIcons[iconIdx] != null && this.iconWidth < this.itemIcons[iconIdx].getWidth()) {
                  this.iconWidth = this.itemIcons[iconIdx].getWidth();
               }
            }

            this.iconWidth += 2;
         }
      }

      // On a 320-high screen, lists without sub text default to 256 pixels, centred at y 32. With
      // sub text they default to 640/3 - 7 = 206 pixels at y 2.
      if (subItems == null) {
         this.viewHeight = (screenHeight << 2) / 5;
         this.viewY = screenHeight - this.viewHeight >> 1;
      } else {
         this.viewHeight = (screenHeight << 1) / 3 - 7;
         this.viewY = 2;
      }

      // An explicit width is applied before wrapping, so entries wrap to it.
      if (width >= 0) {
         this.listWidth = width;
      }

      if (height >= 0) {
         this.viewHeight = height;
      }

      int[] presetTags = null;
      if (items == null) {
         this.itemLines = null;
      } else {
         this.itemCount = items.length;
         this.itemOffsets = new int[this.itemCount];
         this.itemHeights = new int[this.itemCount];
         this.itemLines = new ColoredText[this.itemCount][];

         int offset = 0;
         for(int itemIdx = 0; itemIdx < this.itemCount; ++itemIdx) {
            // The wrap width leaves room for the icon column and a 3-pixel margin; e.g. width 180
            // with no icons wraps at 177.
            this.itemLines[itemIdx] = ColoredText.splitWrapped(items[itemIdx], this.listWidth - this.iconWidth - 3);
            int lineCount = this.itemLines[itemIdx].length;
            this.itemHeights[itemIdx] = lineCount * lineHeight;
            this.itemOffsets[itemIdx] = offset;
            offset += this.itemHeights[itemIdx];
         }

         this.totalHeight = offset;
         this.scrollOffset = 0;
         if (presetTags != null && presetTags.length != items.length) {
            this.itemTags = null;
         } else {
            this.itemTags = presetTags;
         }
      }

      // the view never grows beyond the content
      int contentHeight = 0;
      for(int itemIdx = 0; itemIdx < this.itemCount; ++itemIdx) {
         contentHeight += this.itemHeights[itemIdx];
      }

      // The view never exceeds the content height; with no items it becomes 0.
      if (this.viewHeight > contentHeight) {
         this.viewHeight = contentHeight;
      }

      // With sub text, the panel sits directly above the list: its top is lineSpacing + 4 above
      // viewY, and its height is the same lineSpacing + 4. subX copies viewX before viewX is
      // recomputed below, so it keeps the field-initializer position.
      if (subItems == null) {
         this.viewY = screenHeight - this.viewHeight >> 1;
      } else {
         this.viewY = screenHeight - this.viewHeight >> 1;
         this.subX = this.viewX;
         this.subY = this.viewY - lineSpacing - 4;
         this.subRowHeight = this.listWidth;
         this.scrollLimit = lineSpacing + 4;
      }

      // Explicit positions are applied after the centring, so a caller's top replaces the centred
      // y.
      if (left >= 0) {
         this.viewX = left;
      } else {
         this.viewX = screenWidth - this.listWidth >> 1;
      }

      if (top >= 0) {
         this.viewY = top;
      }

      if (subLeft >= 0) {
         this.subX = subLeft;
      }

      if (subTop >= 0) {
         this.subY = subTop;
      }

      if (subRowHeight >= 0) {
         this.subRowHeight = subRowHeight;
      }

      if (scrollLimit >= 0) {
         this.scrollLimit = scrollLimit;
      }

      // Without sub text there is no auto-scroll. With it, selection starts at 0 and resetScroll
      // sizes the scroll range for sub entry 0.
      if (subItems == null) {
         this.subScrollMax = 0;
         this.subLines = null;
         this.needsScroll = false;
      } else {
         this.subLines = new ColoredText[subItems.length][];

         for(int subIdx = 0; subIdx < subItems.length; ++subIdx) {
            // Sub text wraps 8 pixels narrower than the panel; drawSubList indents it by 4.
            this.subLines[subIdx] = ColoredText.splitWrapped(subItems[subIdx], this.subRowHeight - 8);
         }

         this.selectedIndex = 0;
         this.resetScroll();
      }

   }

   /**
    * Uses every default layout, with no values, sub text or icons.
    */
   public ListWidget(String[] items) {
      this(-1, -1, -1, -1, items, (int[])null, -1, -1, -1, -1, (String[])null, (Image[])null);
   }

   /**
    * Same as the one-argument form, but the type is set after construction, so it steers onKey and
    * paint.
    */
   public ListWidget(short type, String[] items) {
      this(-1, -1, -1, -1, items, (int[])null, -1, -1, -1, -1, (String[])null, (Image[])null);
      this.type = type;
   }

   /**
    * Builds a list with no entries; paint then draws only the parts that do not need itemLines.
    */
   public ListWidget() {
      super((short)1);
   }

   public ListWidget(int left, int top, int width, int height, String[] items) {
      this(-1, top, width, height, items, (int[])null, -1, -1, -1, -1, (String[])null, (Image[])null);
   }

   public ListWidget(int left, int top, int width, int height, String[] items, Image[] images) {
      this(left, top, width, height, items, (int[])null, -1, -1, -1, -1, (String[])null, images);
   }

   public ListWidget(String[] items, String[] subItems, Image[] images) {
      this(-1, -1, -1, -1, items, (int[])null, -1, -1, -1, -1, subItems, images);
   }

   /**
    * Lays a box of maxHeight + 50 centred on GameRenderer.centerY: the sub panel at its top,
    * maxHeight tall, and the list 5 pixels below it. For example, maxHeight 100 and centerY 160
    * give boxY 85 and list top 190. Returns null without sub items.
    */
   public static ListWidget createWithSub(String[] items, String[] subItems, Image[] images, int maxHeight) {
      if (subItems == null) {
         return null;
      } else {
         int boxH = maxHeight + 50;
         int boxY = GameRenderer.centerY - boxH / 2;
         int listCeil = boxY + maxHeight + 5;
         return new ListWidget(-1, listCeil, -1, -1, items, (int[])null, -1, boxY, -1, maxHeight, subItems, images);
      }
   }

   /**
    * Rejoins the wrapped lines of one entry with no separator and skips null lines. Returns null
    * when there are no entries or the index is out of range.
    */
   public final String getItemText(int index) {
      if (this.itemLines == null) {
         return null;
      } else if (index >= 0 && index < this.itemLines.length) {
         String result = "";

         for(int i = 0; i < this.itemLines[index].length; ++i) {
            if (this.itemLines[index][i] != null) {
               result = result + this.itemLines[index][i].text;
            }
         }

         return result;
      } else {
         return null;
      }
   }

   public String getSelection() {
      return this.getItemText(this.selectedIndex);
   }

   /**
    * Indices at or past itemCount are ignored; others are stored as given. scrollOffset is not
    * moved; only the sub-text scroll restarts.
    */
   public final void setSelectedIndex(int index) {
      if (index >= this.itemCount) {
      } else {
         this.selectedIndex = index;
         this.resetScroll();
      }
   }

   /**
    * Snaps the scroll to an entry top by summing heights until it reaches targetY or the maximum
    * scroll. For example, heights of 24, view 96, total 240 and target 50 step 24, 48, 72, giving
    * offset 72. If the walk passes every entry, nothing changes.
    */
   private void scrollToOffset(int targetY) {
      int accumY = 0;

      int idx;
      for(idx = 0; idx < this.itemCount && accumY < targetY && accumY < this.totalHeight - this.viewHeight; ++idx) {
         accumY += this.itemHeights[idx];
      }

      if (idx >= this.itemCount) {
      } else {
         if (accumY > this.totalHeight - this.viewHeight) {
            accumY = this.totalHeight - this.viewHeight;
         }

         this.scrollOffset = accumY;
         this.resetScroll();
      }
   }

   public final void setItemData(Object[] data) {
      this.itemData = data;
   }

   public final void setUserData(Object data) {
      this.userData = data;
   }

   public int getSelectedIndex() {
      return this.selectedIndex;
   }

   public final Object getUserData() {
      return this.userData;
   }

   public final Object getSelectedData() {
      if (this.itemData == null) {
         return null;
      } else {
         return this.selectedIndex >= 0 && this.selectedIndex < this.itemData.length ? this.itemData[this.selectedIndex] : null;
      }
   }

   // restarts the auto-scroll of the sub text after a pause
   private void resetScroll() {
      // Waits 1.5 s before the first auto-scroll step; paint then steps every 300 ms.
      this.nextScrollTime = System.currentTimeMillis() + 1500L;
      if (this.subLines == null || this.subLines.length <= 0) {
         return;
      }
      this.subScrollPos = 0;
      int numLines = this.subLines[0].length;
      // The selected entry's sub text is used only when there is more than one sub entry.
      // Otherwise entry 0 is used.
      if (this.subLines.length > 1 && this.selectedIndex < this.subLines.length) {
         numLines = this.subLines[this.selectedIndex].length;
      }

      // The scroll range is the sub text's full height; e.g. 5 lines at lineSpacing 16 give 80,
      // which exceeds a 20-pixel panel and turns auto-scroll on.
      this.subScrollMax = lineSpacing * numLines;
      this.needsScroll = this.subScrollMax > this.scrollLimit;
   }

   private void drawSubList(Graphics g, int scrollIdx, int ox, int oy, int subW, int subH) {
      // The frame is drawn under a full-screen clip, because it extends 5 pixels past the panel.
      // The clip is then narrowed so shifted lines are cut at the panel edges.
      g.setClip(0, 0, screenWidth, screenHeight);
      this.drawFrame(g, ox - 1, oy - 1, subW + 1, subH + 1);
      g.setClip(ox, oy, subW, subH);
      int lineY = oy - this.subScrollPos;
      ox += 4;
      g.setColor(this.colorText);
      if (this.subLines != null && scrollIdx < this.subLines.length && scrollIdx >= 0) {
         ColoredText[] lines;
         if ((lines = this.subLines[scrollIdx]) == null) {
            return;
         }
         g.setFont(GameUtils.smallFont);

         for(int li = 0; li < lines.length; ++li) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each line hangs from its y.
            lines[li].draw(g, ox, lineY, 20);
            lineY += lineSpacing;
         }

      }
   }

   /**
    * Acts only when the list has no entries. It moves to the next sub entry and returns -1, or
    * returns 0 at the last sub entry or when entries exist. Callers treat 0 as "go on and fire the
    * action".
    */
   private int advanceSubSelection() {
      if (this.itemLines != null) {
         return 0;
      } else {
         if (this.selectedIndex < this.subLines.length - 1) {
            ++this.selectedIndex;
            this.resetScroll();
         } else {
            return 0;
         }

         return -1;
      }
   }

   /**
    * Draws an outer band, a middle band and an inner fill, then outlines them. Everything reaches
    * 5 pixels beyond the given rectangle, so callers pass the content rectangle grown by 1.
    */
   private void drawFrame(Graphics g, int fx, int fy, int fw, int fh) {
      g.setColor(this.colorOuter);
      g.fillRect(fx - 5, fy - 5, fw + 10, fh + 10);
      g.setColor(this.colorMiddle);
      g.fillRect(fx - 4, fy - 4, fw + 8, fh + 8);
      g.setColor(this.colorInner);
      g.fillRect(fx - 1, fy - 1, fw + 3, fh + 3);
      g.setColor(this.colorOuter);
      g.drawRect(fx, fy, fw, fh);
      g.drawRect(fx - 5, fy - 5, fw + 10, fh + 10);
      g.setColor(this.colorMiddle);
      g.drawRect(fx - 1, fy - 1, fw + 2, fh + 2);
   }

   public void onKey(int key, int keyType) {
      if (this.noIcons) {
         // With the keypad-label layout, a key that maps to a valid entry index selects that entry
         // and fires action 0 at once. The other key handling is skipped.
         int matchIdx = GameUtils.keypadIndex(key);
         boolean matched = this.advanceSubSelection() == 0 && matchIdx >= 0 && matchIdx < this.itemLines.length;
         if (matched) {
            this.selectedIndex = matchIdx;
            this.fireAction(0);
            matched = true;
         } else {
            matched = false;
         }

         if (matched) {
            return;
         }
      }

      ListWidget widget;
      switch(key) {
      // Key 48 turns auto-scroll on. Keys 49 and 55 step the sub text by half a line by hand, stop
      // auto-scroll, and wrap at either end.
      case 48:
         this.needsScroll = true;
         break;
      case 49:
         this.needsScroll = false;
         widget = this;
         widget.subScrollPos -= lineSpacing >> 1;
         if (widget.subScrollPos < -widget.scrollLimit) {
            widget.subScrollPos = widget.subScrollMax;
         }
         break;
      case 50:
         widget = this;
         if (itemLines != null) {
            // If the selected entry is taller than the view and its top is still above mid-view,
            // the view scrolls up 3 pixels and the selection stays.
            if (widget.itemHeights[widget.selectedIndex] > widget.viewHeight && widget.itemOffsets[widget.selectedIndex] < widget.scrollOffset + (widget.viewHeight >> 1)) {
               widget.scrollOffset -= 3;
            } else if (widget.selectedIndex <= 0) {
               widget.selectedIndex = widget.itemCount - 1;
               if (widget.itemCount > 1) {
                  widget.scrollOffset = widget.itemOffsets[widget.selectedIndex] + widget.itemHeights[widget.selectedIndex] - widget.viewHeight;
               }

               widget.resetScroll();
            } else {
               // Otherwise, a tall previous entry is brought to about mid-view, and a short one is
               // scrolled just into view at the top; then the selection moves up.
               if (widget.itemHeights[widget.selectedIndex - 1] > widget.viewHeight) {
                  if (widget.scrollOffset > widget.itemOffsets[widget.selectedIndex - 1] - (widget.viewHeight >> 1) - 3) {
                     widget.scrollOffset = widget.itemOffsets[widget.selectedIndex] - (widget.viewHeight >> 1) - 3;
                  }
               } else if (widget.itemOffsets[widget.selectedIndex - 1] < widget.scrollOffset) {
                  widget.scrollOffset = widget.itemOffsets[widget.selectedIndex - 1];
               }

               --widget.selectedIndex;
               widget.resetScroll();
            }
         }

         // Regions are rebuilt by the next paint against the new scroll position.
         this.regions.clear();
         break;
      case 52:
         // Keys 52 and 54 only fire actions 5 and 4; their meaning is up to the listeners.
         this.fireAction(5);
         break;
      case 53:
      // Keys 53 and 65536 confirm: action 0 fires unless a sub entry was advanced instead.
      case 65536:
         // When the sub selection did advance, nothing more is done.
         if (this.advanceSubSelection() == 0) {
            this.fireAction(0);
            return;
         }
         break;
      case 65537:
         // For the listed types, the key fires action 1; for any other type, it runs the onShow
         // cleanup and fires an update.
         if (this.type != 116 && this.type != 124 && this.type != 37 && this.type != 54 && this.type != 35 && this.type != 86 && this.type != 142 && this.type != 166) {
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
         this.needsScroll = false;
         widget = this;
         widget.subScrollPos += lineSpacing >> 1;
         if (widget.subScrollPos > widget.subScrollMax) {
            widget.subScrollPos = -widget.scrollLimit;
         }
         break;
      case 56:
         widget = this;
         if (itemLines != null) {
            // Mirrors key 50: a tall selected entry whose bottom is below mid-view scrolls down 3
            // pixels, and at the last entry the selection wraps to the first at its top offset.
            if (widget.itemHeights[widget.selectedIndex] > widget.viewHeight && widget.itemOffsets[widget.selectedIndex] + widget.itemHeights[widget.selectedIndex] > widget.scrollOffset + (widget.viewHeight >> 1)) {
               widget.scrollOffset += 3;
            } else if (widget.selectedIndex >= widget.itemCount - 1) {
               widget.selectedIndex = 0;
               widget.scrollOffset = widget.itemOffsets[widget.selectedIndex];
               widget.resetScroll();
            } else {
               // A next entry at least as tall as the view is scrolled so its top sits just above
               // mid-view.
               if (widget.itemHeights[widget.selectedIndex + 1] >= widget.viewHeight) {
                  if (widget.scrollOffset < widget.itemOffsets[widget.selectedIndex + 1] - (widget.viewHeight >> 1) + 3) {
                     widget.scrollOffset = widget.itemOffsets[widget.selectedIndex + 1] - (widget.viewHeight >> 1) + 3;
                  }
               } else if (widget.itemOffsets[widget.selectedIndex + 1] + widget.itemHeights[widget.selectedIndex + 1] > widget.scrollOffset + widget.viewHeight) {
                  // A short next entry is scrolled just far enough for its bottom to meet the view
                  // bottom. For example, with view 96, offset 96 and height 24, scrollOffset
                  // becomes 24.
                  widget.scrollOffset = widget.itemOffsets[widget.selectedIndex + 1] + widget.itemHeights[widget.selectedIndex + 1] - widget.viewHeight;
               }

               ++widget.selectedIndex;
               widget.resetScroll();
            }
         }

         this.regions.clear();
      }

   }

   public final void setParentWidget(Screen parent) {
      this.parentWidget = parent;
   }

   /**
    * Action 1 starts a drag, 2 moves it and 3 ends it; action 0 and negative coordinates are
    * ignored. Region ids come from the regions added during the last paint.
    */
   public void onTouch(int x, int y, byte action) {
      int regionId = -1;
      if (action == 0 || x < 0 || y < 0) {
         return;
      }

      Object region;
      if ((region = this.findRegionAt(x, y)) != null) {
         regionId = (Integer)region;
      }

      switch(action) {
      case 1:
         if (regionId == 10001) {
            this.draggingBar = true;
            // Remembers the distance from the touch point to the thumb top, which is at viewY +
            // viewHeight × scrollOffset / totalHeight, as in paint.
            this.dragBarOffset = y - this.viewHeight * this.scrollOffset / this.totalHeight - this.viewY;
         } else if (regionId >= 0 && regionId < this.itemCount) {
            this.draggingItem = true;
            this.dragItemOffset = y - this.viewY;
            this.dragStartScroll = this.scrollOffset;
         }
         break;
      case 2:
         // Move events of a row drag are handled only while over a row region. Elsewhere they
         // are dropped; a scroll bar drag takes them anywhere.
         if (!this.draggingBar && (regionId < 0 || regionId >= this.itemCount)) {
            return;
         }

         if (this.draggingBar) {
            // The thumb is kept inside the track, and its top is mapped back proportionally to a
            // content offset. scrollToOffset then snaps that offset to an entry top.
            y -= this.dragBarOffset;
            int thumbH = this.viewHeight * (this.viewHeight / (this.totalHeight + 1));
            int bottom = y + thumbH;
            if (y < this.viewY) {
               y = this.viewY;
            }

            if (bottom > this.viewY + this.viewHeight) {
               y = this.viewY + this.viewHeight - thumbH;
            }

            this.scrollToOffset(this.totalHeight * (y - this.viewY) / (this.viewHeight - thumbH));
            this.regions.clear();
            if (this.parentWidget != null) {
               this.parentWidget.regions.clear();
            }
         } else if (this.draggingItem) {
            // The target is the scroll at press plus the finger travel. For example, scroll 48 and
            // 20 pixels of travel give 68, clamped to the scroll range. The row under the finger
            // also becomes selected.
            int adjY = y - this.dragItemOffset;
            int dragTarget = this.dragStartScroll + adjY - this.viewY;
            if (adjY - this.viewY != 0) {
               this.itemMoved = true;
            }

            if (dragTarget < 0) {
               dragTarget = 0;
            }

            if (dragTarget > this.totalHeight - this.viewHeight) {
               dragTarget = this.totalHeight - this.viewHeight;
            }

            this.scrollToOffset(dragTarget);
            this.setSelectedIndex(regionId);
            this.regions.clear();
            if (this.parentWidget != null) {
               this.parentWidget.regions.clear();
            }
         }
         break;
      case 3:
         this.draggingItem = false;
         this.draggingBar = false;
         // A release outside every region just ends the drag.
         if (regionId < 0) {
            this.itemMoved = false;
            return;
         }

         // A tap above or below the thumb acts like keys 50 and 56. A tap on the selected row
         // confirms it with key 53, through the parent when set, unless the finger moved. A tap on
         // another row selects it.
         if (regionId == 1001) {
            this.onKey(50, 0);
         } else if (regionId == 1002) {
            this.onKey(56, 0);
         } else if (regionId == this.selectedIndex) {
            if (!this.itemMoved) {
               if (this.parentWidget != null) {
                  this.parentWidget.onKey(53, 0);
               } else {
                  this.onKey(53, 0);
               }
            }
         } else {
            this.setSelectedIndex(regionId);
            this.regions.clear();
         }

         this.itemMoved = false;
      }

   }

   public final void paint(Graphics g) {
      if (this.itemLines != null) {
         int x = this.viewX;
         int y = this.viewY;
         int width = this.listWidth;
         int height = this.viewHeight;
         g.setClip(0, 0, screenWidth, screenHeight);
         this.drawFrame(g, x - 1, y - 1, width + 1, height + 1);
         g.setClip(x, y + 1, width, height - 2);
         // Rows start at the view top minus the scroll. Entries wholly above scrollOffset only
         // advance rowY, and drawing stops once an entry starts below the visible bottom.
         int rowY = y - this.scrollOffset;
         int renderBottom = this.scrollOffset + height;
         int accumHeight = 0;
         g.setColor(this.colorText);
         g.setFont(GameUtils.smallFont);

         for(int i = 0; i < this.itemCount; ++i) {
            int lineCount = this.itemLines[i].length;
            int totalHeight = this.itemHeights[i];
            if (accumHeight + totalHeight < this.scrollOffset) {
               rowY += totalHeight;
            } else {
               if (accumHeight > renderBottom) {
                  break;
               }

               // Each drawn entry gets a touch region keyed by its index, inset by 1 pixel to keep
               // the separator line out.
               this.addRegion(new Integer(i), x, rowY + 1, width, totalHeight - 1);
               // Centres a font-height line in a lineHeight slot: (2h - h) >> 1 = h/2.
               int textOffset = lineHeight - fontHeight >> 1;
               if (i == this.selectedIndex) {
                  // The clip is widened during the highlight and restored afterwards. The
                  // blink-coloured fill is overlaid by three inset fills, leaving a one-pixel
                  // blink border with cut corners.
                  g.setClip(x - 5, y, width + 10, height);
                  if (GameRenderer.blinkPhase == 0) {
                     g.setColor(6684672);
                  } else {
                     g.setColor(16737792);
                  }

                  g.fillRect(x, rowY, width, totalHeight);
                  g.setColor(this.colorSelectFill);
                  g.fillRect(x, rowY + 3, width, totalHeight - 6);
                  g.fillRect(x + 3, rowY, width - 6, totalHeight);
                  g.fillRect(x + 1, rowY + 1, width - 2, totalHeight - 2);
                  g.setClip(x, y + 1, width, height - 2);
                  g.setColor(this.colorSelectText);
               } else {
                  g.setColor(this.colorText);
               }

               for(int subIdx = 0; subIdx < lineCount; ++subIdx) {
                  if (subIdx == lineCount - 1 && this.itemTags != null && this.itemTags[i] < 0) {
                     // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the tag ends 3 pixels inside
                     // the right edge.
                     g.drawString(String.valueOf(this.itemTags[i]), x + width - 3, rowY + 1 + textOffset, 24);
                  }

                  if (this.itemIcons != null) {
                     if (subIdx == 0) {
                        // The label comes from itemNames, or is empty past its end; without
                        // itemNames it is keypadKey(i). It is centred in the icon column in its
                        // own colour, and the row colour is restored afterwards.
                        if (this.noIcons) {
                           g.setColor(13458714);
                           String itemText = "";
                           if (this.itemNames != null) {
                              if (i >= 0 && i < this.itemNames.length) {
                                 itemText = this.itemNames[i];
                              }
                           } else {
                              itemText = GameUtils.keypadKey(i);
                           }

                           g.drawString(itemText, x + (this.iconWidth >> 1) + 2, rowY + 1 + textOffset, 17);
                           if (i == this.selectedIndex) {
                              g.setColor(this.colorSelectText);
                           } else {
                              g.setColor(this.colorText);
                           }
                        } else {
                           Image iconImg;
                           if ((iconImg = this.itemIcons[i]) != null) {
                              // The icon is placed just left of the centred first line: the row
                              // centre, minus half the icon column, minus half the text width.
                              g.drawImage(iconImg, x - (this.iconWidth >> 1) + (width >> 1) - (GameUtils.smallFont.stringWidth(this.itemLines[i][subIdx].text) >> 1), rowY + textOffset, 20);
                           }
                        }
                     }

                     // Anchor 17 is Graphics.TOP | Graphics.HCENTER. Text is centred half an icon
                     // column right of the row centre, clearing the icon.
                     this.itemLines[i][subIdx].draw(g, x + (this.iconWidth >> 1) + (width >> 1), rowY + 1 + textOffset, 17);
                  } else if (this.iconMode == 0) {
                     this.itemLines[i][subIdx].draw(g, x + 3, rowY + 1 + textOffset, 20);
                  } else if (this.iconMode == 1) {
                     this.itemLines[i][subIdx].draw(g, x + (width >> 1), rowY + 1 + textOffset, 17);
                  }

                  rowY += lineHeight;
               }

               // A separator is drawn under every entry, extending 5 pixels past the list into the
               // frame.
               g.setColor(this.colorOuter);
               g.drawLine(x, rowY, x + this.listWidth + 5, rowY);
               if (i == this.selectedIndex) {
                  g.setColor(this.colorText);
               }
            }

            accumHeight += totalHeight;
         }

         // The scroll bar appears only when the content is taller than the view. It is 10 pixels
         // wide, or 20 on tall screens. For example, view 100, total 300 and offset 60 give
         // thumbTop 20 and thumbH 34.
         if (height < this.totalHeight && this.totalHeight != 0) {
            int sbW = 2;
            int barX = x + width - 1 + 1;
            int sbY = y;
            int trackH = height;
            sbW += 8;
            if (GameRenderer.isTallScreen()) {
               sbW = 20;
            }

            g.setClip(barX, sbY - 6, sbW + 5, trackH + 12);
            this.drawFrame(g, barX, sbY - 1, sbW, trackH + 1);
            int thumbTop = this.scrollOffset * trackH / this.totalHeight;
            int thumbH = height * trackH / this.totalHeight + 1;
            int thumbAbsY = sbY + thumbTop;
            g.setColor(this.colorScrollThumb);
            g.fillRect(barX + 1, thumbAbsY, sbW - 1, thumbH);
            // touch regions: 1001 above the thumb, 1002 below it, 10001 the thumb itself
            this.addRegion(new Integer(1001), barX - 2, sbY, sbW, thumbTop);
            this.addRegion(new Integer(1002), barX - 2, thumbAbsY + thumbH, sbW, trackH - (thumbTop + thumbH));
            this.addRegion(new Integer(10001), barX - 2, thumbAbsY, sbW, thumbH);
         }
      }

      // Type 50 adds a panel just above the list, showing the current map title and the local
      // player's grid coordinates.
      if (this.type == 50) {
         g.setClip(0, 0, screenWidth, screenHeight);
         String infoText = new StringBuffer().append(DataLoader.currentMap.title).append("(").append(DataLoader.localPlayer.gridX).append(",").append(DataLoader.localPlayer.gridY).append(")").toString();
         int boxW = GameUtils.smallFont.stringWidth(infoText) + 20;
         int boxH = GameUtils.lineHeight + 6;
         int boxY = this.viewY - boxH;
         GameRenderer.drawPanelFrame(g, this.viewX + this.listWidth / 2 - boxW / 2, boxY, boxW, boxH, this.colorSelectFill);
         g.setColor(this.colorSelectText);
         g.drawString(infoText, this.viewX + this.listWidth / 2, boxY + 3, 17);
      }

      if (this.subLines != null) {
         // Shows the selected entry's sub text when one exists at that index; otherwise it shows
         // entry 0.
         int subIdx = 0;
         if (this.subLines.length > this.selectedIndex) {
            subIdx = this.selectedIndex;
         }

         this.drawSubList(g, subIdx, this.subX, this.subY, this.subRowHeight, this.scrollLimit);
      }

      if (this.tips != null && this.selectedIndex >= 0 && this.selectedIndex < this.tips.length && this.tips[this.selectedIndex] != null) {
         // Drawn like the map panel above the list, but centred just below it.
         g.setClip(0, 0, screenWidth, screenHeight);
         String tip = this.tips[this.selectedIndex];
         int tipW = GameUtils.smallFont.stringWidth(tip) + 20;
         int tipY = this.viewY + this.viewHeight;
         GameRenderer.drawPanelFrame(g, this.viewX + this.listWidth / 2 - tipW / 2, tipY, tipW, GameUtils.lineHeight + 6, this.colorSelectFill);
         g.setColor(this.colorSelectText);
         g.drawString(tip, this.viewX + this.listWidth / 2, tipY + 3, 17);
      }

      if (this.needsScroll) {
         ListWidget widget = this;
         // Once the delay has passed, the text moves 3 pixels per 300 ms. Past subScrollMax it
         // jumps to -scrollLimit, so it re-enters from below. The steps happen only as often as
         // the list is painted.
         if (System.currentTimeMillis() >= widget.nextScrollTime) {
            widget.nextScrollTime = System.currentTimeMillis() + 300L;
            widget.subScrollPos += 3;
            if (widget.subScrollPos > widget.subScrollMax) {
               widget.subScrollPos = -widget.scrollLimit;
            }
         }
      }

   }

   /**
    * Only lists built after this call use the new size for their defaults.
    */
   public static final void setScreenSize(int width, int height) {
      screenWidth = (short)width;
      screenHeight = (short)height;
      halfScreenWidth = (short)(screenWidth >> 1);
   }

   /**
    * Switches every frame and text colour at once; it takes effect on the next paint.
    */
   public final void applyAltColors() {
      this.colorInner = 8875091;
      this.colorText = 16709814;
      this.colorSelectFill = 16362795;
      this.colorSelectText = 16709814;
      this.colorOuter = 5308804;
      this.colorMiddle = 16773787;
      this.colorScrollThumb = 16177525;
   }

   /**
    * For types 31, 51 and 81, clears the shared pending list; the last two also drop loaded name
    * and count tables. Key 65537 calls it too.
    */
   public void onShow() {
      switch(this.type) {
      case 31:
         GameState.pendingList = null;
         break;
      case 51:
      case 81:
         GameState.pendingList = null;
         DataLoader.nameTable = null;
         DataLoader.counts = null;
      }

   }

   /**
    * The frame and time arguments are ignored.
    */
   public void paint(Graphics g, int frame, int t) {
      this.paint(g);
   }

   /**
    * Advances the shared blink phase that sets the selected row's border colour.
    */
   public void onTick() {
      GameRenderer.advanceBlink();
   }

   /**
    * Makes the list two font lines per entry, capped at centerY. The sub panel is half that, but
    * at least centerY/2. The panel and list are stacked and centred, with a 5-pixel gap. For
    * example, 4 entries, lineHeight 16, centerY 160 and screen 320 give visH 128, subH 80, panel y
    * 56 and list top 141.
    */
   public static ListWidget createSimple(String[] items, String[] subItems) {
      if (items == null) {
         return null;
      } else {
         int visH = items.length * GameUtils.lineHeight << 1;
         if (visH > GameRenderer.centerY) {
            visH = GameRenderer.centerY;
         }

         int subH;
         if ((subH = visH / 2) < GameRenderer.centerY / 2) {
            subH = GameRenderer.centerY / 2;
         }

         int startY = (GameRenderer.screenHeight - subH - visH) / 2;
         int listCeil = startY + subH + 5;
         ListWidget list = new ListWidget(-1, listCeil, -1, visH, items, (int[])null, -1, startY, -1, subH, subItems, (Image[])null);
         return list;
      }
   }
}
