package unnamed;

/**
 * A rectangle on the screen that pointer events are tested against: left edge x, top edge y,
 * width and height in pixels.
 */
public final class HitArea {
    public int x;
    public int y;
    public int width;
    public int height;

    public HitArea(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The left and top edges are inside, the right and bottom edges are not, so two areas that
     * touch never both claim a point.
     */
    public final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
