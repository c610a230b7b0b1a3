/*
 * Builds UI items as Hashtables keyed by single letters and draws them with MIDP Graphics. The
 * text, image, edit and spacer builders store their kind code under key "a", while container and
 * box tables have no "a" key. The draw methods read the same keys back, parsing numbers through
 * toString, so Integer and String values both work. Text and edit draws return an Object[] with
 * their placement and include the table itself only when key "b" is the same object as the literal
 * "y". The only shared state is the static fonts and code strings.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiDrawUtil
{
	/**
	 * MIDP constants: face 0 is FACE_SYSTEM, size 8 is SIZE_SMALL, and style 0, 4 and 1 are plain,
	 * underlined and bold.
	 */
	public static final Font fontPlain=Font.getFont(0,0,8);
	public static final Font fontUnderline=Font.getFont(0,4,8);
	public static final Font fontBold=Font.getFont(0,1,8);

	/**
	 * These codes are compared with ==, not equals, so callers must pass these same interned
	 * literals for a match.
	 */
	private static String alignLeft="0";
	public static String typeText="1";
	private static String alignRight="2";
	public static String typeSpacer="3"; 
	public static String typeBox="4";    
	private static String alignEnd="5";

//================================================================================================================================
//================  U/I ITEM HELPERS  ============================================================================================
//================================================================================================================================

	public static Hashtable newContainerItem(Vector containeritems,int containerheight,int containerwidth,int containertop,int containerbottom,String containerdraw,String containertag1,String containertag2) {
		// Tables built here have no "a" kind key; the items vector goes under "c".
		Hashtable hashtable = new Hashtable();
		hashtable.put("c",containeritems);
		hashtable.put("r",new Integer(containerheight));
		hashtable.put("q",new Integer(containerwidth));
		hashtable.put("k",new Integer(containertop));
		hashtable.put("l",new Integer(containerbottom));
		hashtable.put("b",containerdraw);
		hashtable.put("e",containertag1);
		hashtable.put("f",containertag2);
		return hashtable;
	}

	 //================================================================================================================================
	public static Hashtable newImageItem(String imagetag,Image image,int anchor,String valign,String halign,String tag,String cansel,int imageBorder)
	 {
		// Kind "2" marks an image item; drawImageItem reads the image from "c", x from "d",
		// alignment from "h" and outline colour from "l".
		Hashtable hashtable;
		(hashtable=new Hashtable()).put("a","2");
		hashtable.put("b",imagetag);
		hashtable.put("c",image);
		hashtable.put("d",new Integer(anchor));
		hashtable.put("e",valign);
		hashtable.put("f",halign);
		hashtable.put("h",tag);
		hashtable.put("s",cansel);
		hashtable.put("l",new Integer(imageBorder));
		return hashtable;
	 }
	 
	 //================================================================================================================================
		public static Hashtable newEditableItem(
				String drawtag,String editValue,int minWidthBorder,String valign,String halign,String tag,String cansel 
				,Font textFont
				,int editBorderMax
				,int editBackground
				,int editBorder
				,int editBorderHeight
				,int editBackgroundColor
				,int editWordWrap
				,String type)
		{
			// The text builder's slots are reused with different meanings: editBorderMax lands in
			// "j" (text colour), editBackground in "k" (fill colour), editBorder in "l" (outline
			// colour), and type "g" becomes typeBox.
			Hashtable hashtable=UiDrawUtil.newTextItem(drawtag,editValue,minWidthBorder,valign,halign,tag,cansel, textFont
					,editBorderMax
					,editBackground
					,editBorder
					,typeBox
					,0);
			
			(hashtable).put("a","3");
			// These puts run after newTextItem, so the Integer here replaces the String "0" it
			// stored under "r"; drawEditItem reads "r" as the box width and "q" as its height.
			hashtable.put("r",new Integer(editBorderHeight));    
			hashtable.put("q",new Integer(editBackgroundColor));  
			hashtable.put("n",new Integer(editWordWrap));  
			hashtable.put("u",type);
			return hashtable;
		 }

	 //================================================================================================================================
	public static Hashtable newSpacerItem(String spacertype,int spacerwidth,int pad,int Y,int X,int spacerlines)
	 {
		// Key "d" is always 0, so the spacer is placed at the left edge.
		Hashtable hashtable;
		(hashtable=new Hashtable()).put("a","5");
		hashtable.put("h",spacertype);
		hashtable.put("d",new Integer(0));
		hashtable.put("r",new Integer(pad));
		hashtable.put("q",new Integer(Y));
		hashtable.put("k",new Integer(X));
		hashtable.put("l",new Integer(spacerlines));
		return hashtable;
	 }

	 //================================================================================================================================
	public static void addContainer(Vector containerItems,int width,int len,int rY)
	 {
		// The container holds one spacer of code "1" with pad rY and X len; its own height is rY,
		// width 1, top len and bottom -1.
		Vector vector=new Vector();
		vector.addElement(UiDrawUtil.newSpacerItem(UiDrawUtil.typeText,0,rY,1,len,-1));
		containerItems.addElement(UiDrawUtil.newContainerItem(vector,rY,1,len,-1,"n","",""));
	 }

	 //================================================================================================================================
	 public static Hashtable newTextItem(String drawtag,String text,int minWidth,String valign,String halign,String tag,String cansel,Font textFont
				,int textBackground
				,int textBorder
				,int textBorderMax
				,String type
 			    ,int editBorderHeight
			 )
	 {
		// Kind "1" marks a text item; "j" is the text colour, "k" the fill colour and "l" the
		// outline colour, with -1 meaning none.
		Hashtable hashtable;
		(hashtable=new Hashtable()).put("a","1");
		hashtable.put("b",drawtag);
		hashtable.put("c",text);
		hashtable.put("d",new Integer(minWidth));
		hashtable.put("e",valign);
		hashtable.put("f",halign);
		hashtable.put("h",tag);
		hashtable.put("s",cansel);
		hashtable.put("i",textFont);
		hashtable.put("j",new Integer(textBackground));
		hashtable.put("k",new Integer(textBorder));
		hashtable.put("l",new Integer(textBorderMax));
        hashtable.put("g",type);
        // A width of 0 means drawTextItem sizes the box to the text.
        hashtable.put("r",String.valueOf(0));
		return hashtable;
	 }

	 //================================================================================================================================
	 public static Hashtable newBoxItem(int px1,int py1,int px2,int py2)
	 {
		Hashtable hashtable;
		(hashtable=new Hashtable()).put("d",new Integer(px1));
		hashtable.put("m",new Integer(py1));
		hashtable.put("r",new Integer(px2));
		hashtable.put("q",new Integer(py2));
		return hashtable;
	 }

	 //================================================================================================================================
	 private static int alignOffset(String valign,int borderWidth,int requiredWidth)
	 {
		// The second argument is the item's height and the third the row height. For a row of 30
		// and a font of 14: left gives 0, right gives 16 and any other code gives 8.
		if (valign==alignLeft)
			return 0;
		if (valign==alignRight)
			return requiredWidth- borderWidth;
		return (requiredWidth- borderWidth)/2;
	 }

	 //================================================================================================================================
	public static Object[] drawTextItem(Graphics graphics,Hashtable hashtable,int borderWidth,Hashtable vector1,int rY,int width,int[] viewPortParams)
	 {
		Font textFont=(Font)hashtable.get("i");
		int px=Integer.parseInt(hashtable.get("d").toString());
		String valign=hashtable.get("h").toString();
		// The vertical code is read from key "h", which the builders fill with their tag argument.
		int x1=alignOffset(valign,textFont.getHeight(),borderWidth);
		// Despite its name, this value is the colour used for the text.
		int padding=Integer.parseInt(hashtable.get("j").toString());
		int x2=Integer.parseInt(hashtable.get("k").toString());
		int px2=Integer.parseInt(hashtable.get("r").toString());
		int outlineColor=Integer.parseInt(hashtable.get("l").toString());
		String halign=hashtable.get("g").toString();
		String text=hashtable.get("c").toString();
		int textWidth=textFont.stringWidth(text);
		// A width smaller than the text grows to fit with a 1px margin each side, e.g. width 0 and
		// text width 40 give 42.
		px2=(px2<textWidth)?textWidth+2:px2;
		// Only when the caller passes this same table as vector1 is the fill colour replaced by
		// viewPortParams[9].
		if (vector1==hashtable)
			x2=viewPortParams[9];
		// The fill starts 1px left and 1px above the text and is 2px taller than the font,
		// matching the outline drawn below.
		fillBox(graphics,x2,px-1,x1-1+rY+width, px2, textFont.getHeight()+2);
		graphics.setColor(padding);
		graphics.setFont(textFont);
		int boxTextWidth=textFont.stringWidth(text)+2;
		int t = 0; 
		// With box width 60 and text width 40, so boxTextWidth 42: code "3" gives offset 0, code
		// "5" gives 18 and any other code, typeBox included, gives 9.
		int xSpace=(halign==typeSpacer?t:(halign==alignEnd?px2- boxTextWidth:(px2- boxTextWidth)/2));
		graphics.drawString(text,px+xSpace,x1+rY+width,0);
		drawBox(graphics,outlineColor,px-1,x1-1+rY+width, px2, textFont.getHeight()+2);
		// Index 1 is the row's absolute y (rY+width), index 2 the row height, index 3 the x and
		// index 4 the final box width.
		return new Object[]{(hashtable.get("b")=="y"?hashtable:null),String.valueOf(rY+width),String.valueOf(borderWidth),String.valueOf(px),String.valueOf(px2)};
	 }

	 //================================================================================================================================
	public static void fillBox(Graphics graphics,int outlineColor,int px,int py, int px2,int py2)
	 {
		// A colour of -1 skips the fill; drawBox applies the same rule to the outline.
		if (outlineColor!=-1)
		 {
	 		graphics.setColor(outlineColor);
	 		graphics.fillRect(px,py, px2, py2);
	 	 }
	 }

	 //================================================================================================================================
	public static void drawBox(Graphics graphics,int outlineColor,int px,int py, int px2,int py2)
	 {
		if (outlineColor!=-1)
		 {
			graphics.setColor(outlineColor);
			graphics.drawRect(px,py, px2, py2);
		 }
	 }

	 //================================================================================================================================
	public static Object[] drawEditItem(Graphics graphics,Hashtable hashtable,int borderHeight,int borderWidth,Hashtable vector1,int rY,int width,int len,int height,int[] viewPortParams)
	{
		Font textFont=(Font)hashtable.get("i");
		int px=Integer.parseInt(hashtable.get("d").toString());
		String valign=hashtable.get("h").toString();
		int x1=alignOffset(valign,textFont.getHeight(),borderWidth);
		int padding=Integer.parseInt(hashtable.get("j").toString());
		int x2=Integer.parseInt(hashtable.get("k").toString());
		int outlineColor=Integer.parseInt(hashtable.get("l").toString());
		int px2=Integer.parseInt(hashtable.get("r").toString()); //Width
		int py2=Integer.parseInt(hashtable.get("q").toString()); //Height
		String text=hashtable.get("c").toString();
	    String mode=hashtable.get("u").toString();
	    // Masked input: show one '*' per character
	    if (mode=="n" && text.length()>0)
	     {
	   	   String stars="";
	   	   while (stars.length()< text.length())
	   		   stars+="*";
	   	   text=stars;
	     }
	    // Only when the caller passes this same table as vector1 is the fill colour replaced by
	    // viewPortParams[9].
	    if (vector1==hashtable)
	   	 x2=viewPortParams[9];
	    fillBox(graphics,x2,px,x1+rY+width, px2, py2);
	    graphics.setFont(textFont);
	    graphics.setColor(padding);
	    // Clipping to the box keeps long text from spilling past its right edge.
	    graphics.setClip(px,rY+x1+width,px2,py2);
	    // The text sits 5px in from the left and is centred vertically, e.g. box height 20 and
	    // font height 14 give 3px from the top.
	    graphics.drawString(text,px+5,rY+x1+width+(py2- textFont.getHeight())/2,0);
	    // The clip is reset to (0,0,len,height), not to the clip in force before the call, so len
	    // and height must span the whole drawing area.
	    graphics.setClip(0,0,len,height);
	    drawBox(graphics,outlineColor,px,x1+rY+width, px2, py2);
	    // Same layout as the text item's result, except index 2 carries borderHeight.
	    return new Object[]{(hashtable.get("b")=="y"?hashtable:null),String.valueOf(rY+width),String.valueOf(borderHeight),String.valueOf(px),String.valueOf(px2)};
	 }

	 //================================================================================================================================
	 public static Object[] drawImageItem(Graphics graphics,Hashtable hashtable,int borderWidth,int rY,int width)
	 {
		Image image=(Image)hashtable.get("c");
		int px=Integer.parseInt(hashtable.get("d").toString());
		int outlineColor=Integer.parseInt(hashtable.get("l").toString());
		// Vertical alignment uses the image's own height against the row height.
		int x1=UiDrawUtil.alignOffset(hashtable.get("h").toString(),image.getHeight(),borderWidth);
		graphics.drawImage(image,px,x1+rY+width,0);
		// The outline is 1px outside the image on each side. Its y includes width, like the
		// drawImage call above.
		drawBox(graphics,outlineColor,px-1,x1+rY+width-1,image.getWidth()+2,image.getHeight()+2);
		// Image items always return null, so they never yield a table in the result.
		return null;
	 }

	 //================================================================================================================================
	 public static void drawFilledBox(Graphics graphics,Hashtable hashtable,int borderWidth,int rY,int width)
	 {
		// Keys "d", "h", "k", "l", "q" and "r" must all be present, since a missing one makes get
		// return null and toString throw.
		int px1=Integer.parseInt(hashtable.get("r").toString());
		int py1=Integer.parseInt(hashtable.get("q").toString());
		int padding=Integer.parseInt(hashtable.get("k").toString());
		int outlineColor=Integer.parseInt(hashtable.get("l").toString());
		int px=Integer.parseInt(hashtable.get("d").toString());
		// The box height "q" drives vertical alignment, as the font height does for text items.
		int x1=alignOffset(hashtable.get("h").toString(),py1,borderWidth);
		fillBox(graphics,padding,px,x1+rY+width, px1, py1);
		drawBox(graphics,outlineColor,px,x1+rY+width, px1, py1);
	 }

	 //================================================================================================================================
	 public static void sleep(long milliseconds)
	 {
		try
		 {
		   Thread.sleep(milliseconds);
		 }
		catch (Exception ex)
		 {
		   // An interrupt is printed and swallowed, so the call can return before the full delay.
		   ex.printStackTrace();
		 }
	 }

	 //================================================================================================================================
	 public static String getStringValue(String containerTag,Hashtable hashtable)
	  {
		 Object obj=hashtable.get(containerTag);
		 if (obj==null)
			return "";
		 // Absent keys yield an empty string; a key holding an Integer, such as "d", fails this
		 // cast.
		 return (String)obj;
	  }

}
