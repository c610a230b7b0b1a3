package app.ui;

import game.GameWorld;
import game.HudRenderer;
import game.Log;
import game.StyledText;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListWindow extends Widget {

	private static short SCREEN_WIDTH = 240;
	private static short SCREEN_HEIGHT = 320;
	private static short HALF_SCREEN_WIDTH = (short) (SCREEN_WIDTH >> 1);


	// Widget color
	private int color1 = 0xb2be80;  // Background
	private int color2 = 0x604b48; // Text
	private int color3 = 0xfef1c2; // Highlight bar background color
	private int color4 = 0x502823;  // Highlight bar text color
	private int color5 = 0x604b48;  // Border color
	private int color6 = 0xf6d975; // Highlight color

	private int color10 = 0x933e32; // Scroll Bar color
	private int color11 = 0x450338; // Scroll bar border color
	private int color12 = 0xf6d975;  // Scroll thumb color

	private byte align = 1;	// 0: left, 1: centered

	public int[] values;

	// Action list, each item takes multiple lines of text
	public int itemCount = 0;				// number of items
	private int[] itemPosY = null;		// start position of an item
	private int[] itemHeight = null;	// height of ntext line * number of text line
	private int[] numbers = null;	// Numbers showed on the extreme right
	private String[][] iconLines = null;	// Description of each item, wrapped into lines
	private StyledText[][] lines = null;	// Styled text lines of each item
	
	private Object[] objs = null;  // The object associated with each item
	private Object curObj;	// Extra object attached to the window, returned by getSelectObject

	// text scrolling control
	private long tsTime = 0; 	// text scrolling timer


	// Basic info
	private int width2 = HALF_SCREEN_WIDTH + (SCREEN_WIDTH >> 2);
	private int height2;
	private int x = (SCREEN_WIDTH - width2) >> 1, y;
	private int width3 = width2, height3;
	private int x3 = 2, y3 = SCREEN_HEIGHT - height3 - 2; // text area

	// Memory, image info
	private Image[] images = null;	// Icon of each item
	private int iconWidth = 0;  // Width of the widest icon plus margin

	// Control related variables
	// Be careful that the field name is not duplicated with Widget
	int subi = 0;		// Current item index, starting from 0
	private int scrollOffset = 0;	// Scroll offset of the item list, in pixels
	private int sti = 0;		// Current scroll offset of the description text
	private int tth = 0;		// Total item height, In pixels
	private int maxTextLine;	// Total height of the current description text, in pixels

	public boolean scrolling = false; // Whether to scroll text
	private boolean iconOnly = false; // Empty icon array: draw a label in place of each icon

	/**
	 * Returns the numerical value of the item at the current index
	 */
	public final int getSelectedValue() {
		if (values == null)
			return 0;
		if (subi >= 0 && subi < values.length)
			return values[subi];
		return 0;
	}

	public ListWindow(
			int x, int y, int width,	// Window position and width
			int height, 	// Total height
			String[] subNames,  // Secondary list items
			int[] numbers, // Ignored
			int x3, int y3, // text window position, x3 is ignored
			int width3, int height3, // text window size, width3 is ignored
			String[] itemTexts, // Descriptions for the items
			Image[] images) // Icons for each item

	{
		super((byte) 1);

		this.images = images;
		if (images != null) {	
			// An empty, non-null icon array switches to label mode: a 10-pixel column holds a
			// label from Log.getLabel instead of an image.
			if (images.length <= 0) {	
				iconOnly = true;
				iconWidth = 10;
			}
			else {
				for (int i = 0; i < images.length; i++)
					if (images[i] != null && iconWidth < images[i].getWidth())
						iconWidth = images[i].getWidth();
				// Two pixels of margin are added after the widest icon; null entries are skipped.
				iconWidth += 2;
			}
		}

		// Default layout if info not offered
		if (itemTexts == null) {
			this.height2 = (SCREEN_HEIGHT << 2) / 5;
			this.y = (SCREEN_HEIGHT - this.height2) >> 1;
		}
		else {
			this.height2 = ((SCREEN_HEIGHT << 1) / 3) - 7;
			this.y = 2;
		}

		if (width >= 0) this.width2 = width;
		if (height >= 0) this.height2 = height;

		subInit(subNames, null);

		// Total height of all items; the list window is shrunk to it so a short list has no empty
		// space below the last item.
		int tempService = 0;
		for (int i = 0; i < itemCount; i++)
			tempService += itemHeight[i];
		if (height2 > tempService) height2 = tempService;

		// Default layout
		if (itemTexts == null) {
			this.y = (SCREEN_HEIGHT - this.height2) >> 1;
		} else {
			this.y = (SCREEN_HEIGHT - this.height2) >> 1;
			this.x3 = this.x;
			// The description window sits directly above the list, one text line high plus 4
			// pixels of padding.
			this.y3 = this.y - Log.lineHeight - 4;
			this.width3 = this.width2;
			this.height3 = Log.lineHeight + 4;
		}

		// Position arguments below zero keep the computed layout, so -1 means "use the default".
		if (x >= 0) this.x = x;
		else this.x = (SCREEN_WIDTH - this.width2) >> 1; // Center the window horizontally

		if (y >= 0) this.y = y;
		if (y3 >= 0) this.y3 = y3;
		if (height3 >= 0) this.height3 = height3;


		if (itemTexts == null) {
			maxTextLine = 0;
			iconLines = null;
			
			// Do not scroll if there is no information
			scrolling = false;
			return;
		}

		// Arrange text entry position, dividing each entry's text into multiple lines
		iconLines = new String[itemTexts.length][];

		// Descriptions are wrapped 8 pixels narrower than the text window, matching the 4-pixel
		// left inset used when drawing.
		for (int i = 0; i < itemTexts.length; i++)
			iconLines[i] = Log.wrapText(itemTexts[i], Log.font, this.width3 - 8);

		// Initial state is to display the first item's text
		subi = 0;
		resetScroll();
	}


	public ListWindow(String[] subNames) {

		this(-1, -1,-1, -1,				// Default window coordinates and size
				subNames, null, -1, -1,	-1, -1,	// No digital numbers
				null,	null);					// No image and coordinates either
	}


	public ListWindow(byte type, String[] subNames) {
		this(-1, -1, -1, -1,					
		subNames, null, -1, -1,
		-1, -1, null, null);
		this.kind = type;
	}

	
	// Fixed width of 100, centered horizontally; x and width2 are ignored
	public ListWindow(int x, int y, int width2, int height2,
			String[] subNames) {

		this(-1, y, 100, height2,			// No text window
				subNames, null, -1, -1, -1, -1, // No numbers on extreme right
				null, null);
	}

	public ListWindow(
			int x, int y,
			int width, int height,
			String[] subNames,
			Image[] touchImages)
	{
	
		this(x, y, width, height, subNames,
				null, -1, -1,
				-1, -1, null, touchImages);
	}

	public ListWindow(String[] subNames, String[] itemTexts, Image[] images) {
		this(-1, -1, -1, -1,
				subNames, null, -1, -1,
				-1, -1, itemTexts, images);
	}

	// Builds a list with a description window above it
	public static ListWindow createWithAbstract(String[] subNames, String[] abstracts,
			Image[] images, int height) {
		if (abstracts == null) return null;

		// The description block of the given height, a 5-pixel gap and the list are centred as a
		// group on GameWorld.centerY, with 50 pixels allowed for the list.
		int y3 = GameWorld.centerY - (height + 50) / 2;
		int y2 = y3 + height + 5;

		ListWindow win = new ListWindow(
		-1, y2, -1, -1,
		subNames, null, -1, y3,
		-1, height,
		abstracts, images);

		return win;
	}

	// Wrap each item name into styled lines and lay the items out vertically
	private void subInit(String[] subNames, int[] numbers) {
		if (subNames == null) {
			lines = null;
			return;
		}
		itemCount = subNames.length;
		itemPosY = new int[itemCount];
		itemHeight = new int[itemCount];
		lines = new StyledText[itemCount][];
		int pos = 0;
		tth = 0;
		for (int i = 0; i < itemCount; i++) {
			// Names are wrapped to the window width minus the icon column and a 3-pixel margin;
			// each item's height is its line count times Log.lineHeight.
			lines[i] = StyledText.wrap(subNames[i], width2 - iconWidth - 3);
			itemHeight[i] = lines[i].length * Log.lineHeight;
			itemPosY[i] = pos;
			pos += itemHeight[i];
		}
		tth = pos;
		scrollOffset = 0;
		// A numbers array whose length differs from the item count is dropped, so numbers[i] can
		// be read for every item without a bounds check.
		if (numbers != null && numbers.length != subNames.length)
			this.numbers = null;
		else
			this.numbers = numbers;
	}

	public final String getTitle() {

		int i = subi;
		if (lines == null) return null;
		if (i < 0 || i >= lines.length) return null;
		String s = "";
		for (int j = 0; j < lines[i].length; j++)
			if (lines[i][j] != null)
				s += lines[i][j].text;

		return s;
	}

	public final void selectItem(int index) {
		// Only an index past the end is rejected; a negative index is not checked here.
		if (index >= itemCount) return;
		
		subi = index;
		// Scrolls just far enough that the chosen item meets the top or bottom edge of the
		// window; an item already fully visible leaves the offset unchanged.
		if (itemPosY[subi] < scrollOffset)
			scrollOffset = itemPosY[subi];
		else if (itemPosY[subi] + itemHeight[subi] > scrollOffset + height2)
			scrollOffset = itemPosY[subi] + itemHeight[subi] - height2;
		
		resetScroll();
	}

	// Set the equipment associated with this item
	public final void setObjects(Object[] objs) {
		this.objs = objs;
	}
	
	public final void setSelectObject(Object obj)
	{
		this.curObj = obj;
	}

	public final int getSelectedIndex() { return subi; }
	
	public final Object getSelectObject() { return this.curObj; }
	
	public final Object getSelectedObject() {
		if (objs == null) {
			Log.debug("Win.getSelectObject(), objs is null");
			return null;
		}
		else if (subi < 0 || subi >= objs.length) {
			Log.debug("Win.getSelectObject(), index is out of bound");
			return null;
		}
		else
			return objs[subi];
	}

	// Reset according to the current item text scroll
	private void resetScroll() {

		// The first automatic scroll step waits 1.5 s after a selection change, so the top of a
		// new description can be read before it moves.
		tsTime = System.currentTimeMillis() + 1500;

		if (iconLines == null || iconLines.length <= 0)
			return;
		sti = 0;
		int i = 0;
		int lenlen = iconLines[i].length; // length of a text
		// With a single description, or an index past the end, the first description's height is
		// used instead.
		if (lines != null && iconLines.length > 1 && subi < iconLines.length)
			lenlen = iconLines[subi].length;
		// Total height
		maxTextLine = lenlen * Log.lineHeight;
		// Scrolling is only turned on when the wrapped text is taller than the text window; short
		// descriptions stay still.
		scrolling = maxTextLine > height3;
	}


	// return 0 if the end of list reached
	private int advanceSelection() {

		// Without a list, turn to the next description
		if (lines != null)
			return 0;

		// Description-only mode: each press moves to the next description, and 0 is returned only
		// once the last one is showing.
		if (subi < iconLines.length - 1) {
			subi++;
			return -1;
		}
		else
			return 0;
	}

	private void drawFrame(Graphics g, int x2, int y2, int width2, int height2) {
		// Background fill
		g.setColor(color1);
		g.fillRect(x2 - 1, y2 - 1, width2 + 3, height2 + 3);
		// window frame
		g.setColor(color5);
		g.drawRect(x2, y2, width2, height2);
		g.drawRect(x2 - 2, y2 - 2, width2 + 4, height2 + 4);
		// Lighten the edge to give a floating sensation
		g.setColor(color6);
		g.drawRect(x2 - 1, y2 - 1, width2 + 2, height2 + 2);
	}

	public final void paint(Graphics g) {
		// The first part: the item list
		if (lines != null) {
			int x2 = x, y2 = y, width2 = this.width2, height2 = this.height2;

			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// The frame is drawn one pixel outside the list area with the clip opened to the whole
			// screen, because the border extends past the list bounds.
			drawFrame(g, x2 - 1, y2 - 1, width2 + 1, height2 + 1);
			g.setClip(x2, y2 + 1, width2, height2 - 2);

			int itemY = y2 - scrollOffset;
			int tempY = 0;
			int temp2 = scrollOffset + height2;
			g.setColor(color2);
			g.setFont(Log.font);
			for (int i = 0; i < itemCount; i++) {
				int lineCount = lines[i].length;
				int pos = itemHeight[i];

				// Items entirely above the scroll offset only advance the running positions;
				// drawing stops once an item starts below the visible bottom.
				if (tempY+pos < scrollOffset) {
					itemY += pos;
					tempY += pos;
					continue;
				} else if (tempY > temp2) {
					break;
				}

				// Draw highlight bar
				if (i == subi) {
					// The clip is briefly widened by 5 pixels on each side so the highlight bar is
					// not cut at the window edge, then restored.
					g.setClip(x2 - 5, y2 + 1, width2 + 10, height2 - 2);
					// Draw filled rectangle as background
					g.setColor(color3);
					g.fillRect(x2, itemY + 1, width2, pos - 1);
					g.setClip(x2, y2 + 1, width2, height2 - 2);
					// Text displayed within the highlight bar
					g.setColor(color4);
				}
				else
					g.setColor(color2);

				// Text lines, numbers showed on extreme right
				for (int j = 0; j < lineCount; j++) {
					// Side number, shown only when negative
					if (j == lineCount - 1 && numbers != null && numbers[i] < 0 )
						g.drawString(String.valueOf(numbers[i]),
							x2 + width2 - 3, itemY + 1, Graphics.RIGHT | Graphics.TOP);

					// draw icon
					if (images != null) {
						if (j == 0) { // Draw icons first
							Image img2;
							// Without icons, draw a label in place of each icon
							if (iconOnly) {
								g.setColor(0xcd5d1a);
								g.drawString(Log.getLabel(i),
										x2 + (iconWidth >> 1) + 2, itemY + 1,
										Graphics.HCENTER | Graphics.TOP);
								if (i == subi )
									g.setColor(color4);
								else
									g.setColor(color2);
							}
							else if (null != (img2 = images[i])) {
								// The icon is placed just left of the centred first line of text,
								// so it follows the text width rather than a fixed column.
								g.drawImage(img2, x2 - (iconWidth >> 1) + (width2 >> 1)
										-(Log.font.stringWidth(lines[i][j].text) >> 1),
										itemY,
										Graphics.LEFT | Graphics.TOP);
							}
						}
						// Text shifted right by half the icon width
						lines[i][j].draw(g, x2 + (iconWidth >> 1) + (width2 >> 1), itemY + 1, Graphics.HCENTER | Graphics.TOP);
					}
					// Text alignment
					else if (align == 0)
						lines[i][j].draw(g, x2+3, itemY+1, Graphics.LEFT | Graphics.TOP);
					else if (align == 1)
						lines[i][j].draw(g, x2 + (width2 >> 1), itemY + 1, Graphics.HCENTER | Graphics.TOP);

					// Advance a line
					itemY += Log.lineHeight;
				} // End of inner for loop

				// Draw line after each item
				g.setColor(color5);
				g.drawLine(x2, itemY, x2 + width2 + 5, itemY);

				// Restore color2 to highlight text color4
				if (i == subi)
					g.setColor(color2);
				tempY += pos;

			} // Ending bracket of for loop

			// Draw scrollbar
			if (height2 < tth) {
				// Total height larger than visible area,
				// So scrollable slider
				if (tth != 0) {
					int temp = x2 + width2 + 1;
					g.setColor(color10);
					g.fillRect(temp - 3, y2 - 2, 5, height2 + 4);
					g.setColor(color11);
					g.drawRect(temp - 2, y2 - 1, 2, height2 + 1);
					// Thumb position and size scale by height2 / tth; for example a 100-pixel
					// window over 400 pixels of items gives a 26-pixel thumb, at 25 pixels down
					// when scrolled by 100.
					int tempY2 = scrollOffset * height2 / tth;
					int tempHeight = height2 * height2 / tth + 1;
					g.setColor(color12);
					g.fillRect(temp - 2, y2 + tempY2, 2, tempHeight);
				}
			}
		}

		// The second part: text entry description
		if (iconLines != null) {
			int text_index = 0;
			if (iconLines.length > subi) text_index = subi;

			// The description area is clipped to its own rectangle, so lines scrolled above or
			// below it by sti are hidden rather than drawn over the list.
			int x3 = this.x3, y3 = this.y3,
					width3 = this.width3, height3 = this.height3;
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			drawFrame(g, x3 - 1, y3 - 1, width3 + 1, height3 + 1);
			g.setClip(x3, y3, width3, height3);

			// Text position offset
			int y2 = y3 - sti;
			int x2 = x3 + 4;

			g.setColor(color2);
			String[] lines2;
			if (text_index < iconLines.length && text_index >= 0
					&& (lines2 = iconLines[text_index]) != null) {
				// Text display
				g.setFont(Log.font);
				for (String line2 : lines2) {
					g.drawString(line2, x2, y2, Graphics.LEFT | Graphics.TOP);
					y2 += Log.lineHeight;
				}
			}
		}


		// Following is the part for deciding scrolling
		if (scrolling && System.currentTimeMillis() >= tsTime) {
			// Move the text up by 3 pixels every 300 ms, restart below the window at the end
			tsTime = System.currentTimeMillis() + 300;
			// sti runs from -height3 (text just below the window) to maxTextLine (last line gone
			// above it), then wraps back, so long text loops through the window.
			sti += 3;
			if (sti > maxTextLine)
				sti = -height3;
		}
	}


	// Set resolution to calculate width and height
	public static final void setScreenSize(int w, int h) {
		// Only later layout uses the new size; windows built earlier keep the positions they
		// computed.
		SCREEN_WIDTH = (short) w;
		SCREEN_HEIGHT = (short) h;
		HALF_SCREEN_WIDTH = (short) (SCREEN_WIDTH >> 1);
	}

	public final void setLightTheme() {

		color1 = 0x876c53;
		color2 = 0xfef8b6;
		color3 = 0xf9ad2b;
		color4 = 0xfef8b6;
		color5 = 0x510184;
		color6 = 0xfff29b;
		color10 = 0x933e32;
		color11 = 0x450338;
		color12 = 0xf6d975;
	}
	
	public final void reset() {
		switch(kind) {
		  case 51:
		  case 81:
		    // Kinds 51 and 81 clear the player shown by the HUD when the window is reset.
		    HudRenderer.viewedPlayer = null;
		  break;
		  default:
		  break;
		  }
		  
	}

	public final void paint(Graphics g, int x, int y) {
		paint(g);
	}
	

	public final void handleKey(int keyCode, int slop)
	{
	  int key = keyCode;
	  // In label mode a key that maps to a label selects that item and acts at once, as long as
	  // advanceSelection reports the end.
	  if (iconOnly) {
	  	int i = Log.findIndex(key);
	  	
	  	if (0 == advanceSelection() && i >= 0 && i < lines.length) {
	  		this.subi = i;
	  		notifyAction(0);
	  		return;
	  	}
	  }
	  
	  switch (key) {
	    case 48:
	      scrolling = true;
	    return;
	    
	    case 49:
	      // Scroll the description back manually
	    scrolling = false;
        // Manual scrolling stops automatic scrolling and moves half a line per press, wrapping at
        // the same limits as the automatic scroll.
        sti -= Log.lineHeight >> 1;
        if (sti < -height3)
          sti = maxTextLine;
     return;
     
    case 50:
      if (lines != null) {
      // An item taller than the window is scrolled through 3 pixels per press before the selection
      // moves to the previous item.
      if (itemHeight[subi] > height2 && itemPosY[subi] < scrollOffset + (height2 >> 1)) {
        scrollOffset -= 3;
        return;
      }
       
        // Moving up from the first item wraps to the last and scrolls so its bottom is at the
        // window bottom.
        if (subi <= 0) {
          subi = itemCount - 1;
          if (itemCount > 1)
            scrollOffset = itemPosY[subi] + itemHeight[subi] - height2;
          resetScroll();
          return;
        }
        // From bottom to top
        if (itemHeight[subi - 1] > height2) {
          // Previous item is taller than the window
          // Keep 3 pixels
          if (scrollOffset > itemPosY[subi - 1] - (height2 >> 1) - 3)
            scrollOffset = itemPosY[subi - 1] - (height2 >> 1) - 3;
        } else {
          // Scroll to last item, display last completely
          if (itemPosY[subi - 1] < scrollOffset)
            scrollOffset = itemPosY[subi - 1];
        }
        subi--;
        resetScroll();

      }
    
    return;
    
    case 52:
      notifyAction(5);
    return;
  
    case 53:
    case 65536:
      // Select, or step to the next description
      if (advanceSelection() == 0) {
        notifyAction(0);
        return;
      }
    break;
    
    case 54:
      notifyAction(4);
    return;
    
    case 55:
      scrolling = false;
      sti += Log.lineHeight >> 1;
      if (sti > maxTextLine)
        sti = -height3;
    return;
    
    case 56:
      if (lines != null) {
        // An item taller than the window is scrolled down 3 pixels per press until its end passes
        // the middle of the window, then the selection moves on.
        if (itemHeight[subi] > height2 && itemPosY[subi] + itemHeight[subi] > scrollOffset + (height2 >> 1)){
          scrollOffset += 3;
          return;
        }

        // Moving down from the last item wraps to the first and scrolls it to the top.
        if (subi >= itemCount - 1) {
          subi = 0;
          scrollOffset = itemPosY[subi];
          resetScroll();
          return;
        }
        // If it is not last item
        if (itemHeight[subi + 1] >= height2) { // Next is longer than 1 window
          if (scrollOffset < itemPosY[subi + 1] - (height2 >> 1) + 3) {
          
          // Scroll to Next but it's not at the top
              scrollOffset = itemPosY[subi + 1] - (height2 >> 1) + 3;
          }
        } else {
        // Next is shorter than 1 window
          if (itemPosY[subi + 1] + itemHeight[subi + 1] > scrollOffset + height2)
          // Keep 3 pixels
            scrollOffset = itemPosY[subi + 1] + itemHeight[subi + 1] - height2;

        }
        subi++;
        resetScroll();
      }
    return;
    
    case 65537:
    break;

    default:
    return;
  }
  
  // Keys that fall out of the switch either report action 1 for kind 116 or reset and report a
  // change for every other kind.
  if (kind == 116)
    notifyAction(1);
  else {
    reset();
    notifyChanged();
  }

}
	
	public final void refresh() {}
}
