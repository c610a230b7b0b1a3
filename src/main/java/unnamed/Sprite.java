/*
 * Draws one sprite in one of two ways, culling it first against the screen. In state 0 it draws a
 * region of its image; otherwise it asks the listener of its Tile to paint. updateFrame reads the
 * listener's bounding box into the bounds that render tests, adding the same offsets plus (12,24)
 * that the listener later paints at.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    short offsetY;
    private short yShift;
    public Tile sprite;
    Image image;
    short srcX;
    short srcWidth;
    short offsetX;
    int frame;
    byte state;
    private short boundX;
    private short boundY;
    private short boundWidth;
    private short boundHeight;

    public Sprite() {
        this.state = (byte) 0;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.boundX = (short) x;
        this.boundY = (short) y;
        this.boundWidth = (short) width;
        this.boundHeight = (short) height;
    }

    public final void updateFrame() {
        short[] box;
        if (this.sprite == null) {
            return;
        }
        if (this.sprite.listener == null || (box = this.sprite.listener.getBounds()) == null) {
            return;
        }
        {
            // The +12 and +24 match the shift used when render calls the listener's paint, so the
            // culling box lines up with what is drawn.
            setBounds(box[0] + this.offsetX + 12, box[1] + this.offsetY + 24, box[2], box[3]);
            // Set to minus the box's top, clamped at zero, so a box starting at y = -7 gives 7.
            this.yShift = (short) (0 - box[1]);
            if (this.yShift < 0) {
                this.yShift = (short) 0;
            }
        }
    }

    public final boolean render(Graphics graphics, int x, int y) {
        // Returns false without drawing when the bounds, moved by x and y, miss the rectangle from
        // (0,0) to the screen size.
        if (!GameUtils.rectsOverlap(this.boundX + x, this.boundY + y, this.boundWidth, this.boundHeight, 0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight)) {
            return false;
        }
        if (this.state == 0) {
            // 36 is Graphics.BOTTOM|LEFT, passed on with the frame and the source strip
            // srcX..srcX+srcWidth.
            HudRenderer.drawImageRegion(graphics, this.image, this.srcX, 0, this.srcWidth, this.image.getHeight(), this.frame, this.offsetX + x, this.offsetY + y, 36);
        } else {
            if (this.sprite.listener == null) {
                return false;
            }
            if (!this.sprite.listener.isVisible()) {
                return false;
            }
            // Returns true only after something was drawn; a missing or invisible listener returns
            // false.
            this.sprite.listener.paint(graphics, this.offsetX + 12 + x, this.offsetY + 24 + y);
        }
        return true;
    }
}
