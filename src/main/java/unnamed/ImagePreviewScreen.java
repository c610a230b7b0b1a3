/*
 * Shows one loaded object's picture inside a fixed viewport under a titled header, and lets the
 * user pan across it when it is larger than the view. The constructor sizes the viewport from the
 * screen size and the arrow icon. setImage decodes the bytes and centres a small image. paint
 * clips the picture to the viewport and draws and registers arrow touch regions only on the axes
 * that overflow. onTouch turns taps on those regions into the same key codes onKey handles, and
 * onKey moves the pan offsets in 5-pixel steps within bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImagePreviewScreen extends Screen
{
	/**
	 * Object fetched by index in the constructor; its title heads the panel, and "--" is drawn
	 * while it is null.
	 */
	private Unit2 data;
    private Image image;
    /**
     * Pan offsets added to the draw position. They start at 0 and change only in steps of 5 in
     * onKey, so they stay 0 or negative.
     */
    private int imageOffsetX;
    private int imageOffsetY;
    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;
    private int margin;
    private Image arrowImage;
    /**
     * Centring offsets set by setImage when the image is smaller than the viewport on that axis;
     * they shift both the clip rectangle and the image.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Cleared when no bytes arrive or decoding fails, so paint shows a text message instead of a
     * blank viewport.
     */
    private boolean loaded;

    public ImagePreviewScreen(int idx)
    {
        super((short)174);
        data = null;
        image = null;
        imageOffsetX = 0;
        imageOffsetY = 0;
        viewWidth = 150;
        viewHeight = 150;
        margin = 10;
        arrowImage = null;
        scrollX = 0;
        scrollY = 0;
        loaded = true;
        data = DataLoader.getObject(idx);
        // The inherited padding and counter fields are used here as the panel's width and height
        // and are set to the full screen.
        padding = GameRenderer.screenWidth;
        counter = GameRenderer.screenHeight;
        arrowImage = GameRenderer.iconRight;
        if(arrowImage != null)
        	margin = arrowImage.getHeight() + 2;
        // The viewport leaves one margin on each side for the arrows, and on the vertical axis
        // also leaves the 25-pixel header. For example, a 240x320 screen with an 8-pixel-high
        // arrow gives margin 10, viewWidth 220 and viewHeight 275.
        viewWidth = padding - (margin << 1);
        viewHeight = (counter - 25) - (margin << 1);
    }

    /**
     * Expects the constructor to have sized the viewport already, because the centring below
     * compares against viewWidth and viewHeight.
     */
    public final void setImage(byte imageBytes[])
    {
        if(imageBytes == null)
        {
            loaded = false;
            return;
        }
        image = GameRenderer.createImageFromBytes(imageBytes);
        if(image != null)
        {
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
        } else
        {
            loaded = false;
        }
        // Example: a 100-pixel-wide image in a 220-pixel view gives scrollX = 60, so the image
        // sits centred. When decoding fails, the width stays 0 and scrollX becomes half the view,
        // but paint never draws in that case.
        if(imageWidth < viewWidth)
        	scrollX = (viewWidth - imageWidth) / 2;
        if(imageHeight < viewHeight)
        	scrollY = (viewHeight - imageHeight) / 2;
    }

    public final void onShow()
	{
	}

	public final void paint(Graphics g, int i, int j)
    {
        ImagePreviewScreen screen = this;
        int left = posX;
        screen = this;
        int top = posY;
        g.setClip(left, top, padding, counter);
        GameRenderer.drawPanelFrame(g, left, top, padding, counter, 6310728);
        GameRenderer.clearScreenWithColor(g, 6310728);
        String s = "--";
        if(data != null)
        	s = data.title;
        GameRenderer.drawTitledPanel(g, s, left, top, padding, 25, 1);
        // Until the prefetch finishes, only the header and a loading bar are drawn, and no touch
        // regions are added.
        if(!Prefetcher.ready)
        {
            GameRenderer.drawAnimatedBar(g, GameRenderer.centerY - 4);
            return;
        }
        int contentTop = 25 + margin;
        int arrowSize = margin;
        if(!loaded)
        {
            g.drawString((new StringBuffer()).append(GameUtils.text(546)).append(GameUtils.text(151)).toString(), GameRenderer.centerX, contentTop + GameUtils.lineHeight, 17);
            return;
        }
        if(image == null)
        	return;
        // The clip keeps a large image from spilling over the arrows and the header; it is widened
        // back to the panel before the arrows are drawn.
        g.setClip(arrowSize + scrollX, contentTop + scrollY, viewWidth, viewHeight);
        g.drawImage(image, arrowSize + scrollX + imageOffsetX, contentTop + scrollY + imageOffsetY, 20);
        g.setClip(left, top, padding, counter);
        // Each arrow gets a touch region 4 pixels longer than the icon along the scroll direction.
        // Region ids 0 to 3 are the ones onTouch maps back to key codes.
        if(viewHeight < imageHeight)
        {
            GameRenderer.drawImageAligned(g, arrowImage, padding / 2, contentTop - GameRenderer.blinkPhase, 33);
            addRegion(new Integer(2), (padding / 2 - arrowSize / 2) , (contentTop - arrowSize )- 2, arrowSize, arrowSize + 4);
            GameRenderer.drawImageDirected(g, arrowImage, padding / 2, (contentTop + viewHeight ) + GameRenderer.blinkPhase, 17, 2);
            addRegion(new Integer(3), (padding / 2 - arrowSize / 2) , (contentTop + viewHeight )- 2, arrowSize, arrowSize + 4);
        }
        if(viewWidth < imageWidth)
        {
            int midY = contentTop + viewHeight / 2;
            GameRenderer.drawImageDirected(g, arrowImage, (arrowSize - GameRenderer.blinkPhase), midY, 40, 6);
            addRegion(new Integer(0), 0, midY - arrowSize / 2, arrowSize + 4, arrowSize);
            GameRenderer.drawImageDirected(g, arrowImage, (arrowSize + viewWidth) + GameRenderer.blinkPhase, midY, 36, 7);
            addRegion(new Integer(1), (arrowSize + viewWidth) - 2, midY - arrowSize / 2, arrowSize + 4, arrowSize);
        }
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
    }

    public final String getSelection()
    {
        return null;
    }

    /**
     * Acts only on event code 3, which RecentListScreen treats as the end of a touch. Each arrow
     * region maps to the key that pans the same way.
     */
    public final void onTouch(int x, int y, byte event)
    {
        if(event != 3)
        	return;
        if(x < 0 || y < 0)
        	return;
        Integer integer;
        if((integer = (Integer)findRegionAt(x, y)) != null)
        {
            switch(integer.intValue())
            {
            case 2: // '\002'
                onKey(50, 0);
                return;

            case 3: // '\003'
                onKey(56, 0);
                return;

            case 0: // '\0'
                onKey(52, 0);
                return;

            case 1: // '\001'
                onKey(54, 0);
                return;
            }
            return;
        } else
        {
            return;
        }
    }

    public final void onKey(int i, int j)
    {
        // A non-zero second argument takes precedence over the first as the key code.
        int code = j != 0 ? j : i;
        switch(code)
        {
        case 65537:
            fireUpdate();
            return;

        case 52: // '4'
            if(imageOffsetX < 0)
            	imageOffsetX += 5;
            return;

        case 54: // '6'
            // Panning right continues while the image's right edge is still past the view, so it
            // can overshoot. Example: with width 163 and view 150, the offset goes 0, -5, -10, -15
            // and then stops, leaving a 2-pixel gap.
            if(imageWidth + imageOffsetX > viewWidth)
            	imageOffsetX -= 5;
            return;

        case 50: // '2'
            if(imageOffsetY < 0)
            	imageOffsetY += 5;
            return;

        case 56: // '8'
            if(imageOffsetY + imageHeight > viewHeight)
            	imageOffsetY -= 5;
            return;
        }
    }

    public final void onTick()
    {
        // Advancing the blink phase each tick is what makes the arrows bob on the next paint.
        GameRenderer.advanceBlink();
    }
}
