/*
 * Describes one map cell: an id derived from its kind and column, a size in grid units with pixel
 * sizes at 24 pixels per unit, and a selected flag pushed to an optional Overlay listener. Both
 * public constructors funnel into one private constructor. The four-argument form looks its size
 * up in a table by column and kind, while the eight-argument form takes the size directly and uses
 * the alternate 9600/9700 id range.
 */
package unnamed;

public final class MapCell {

    public byte kind;
    public short id;
    public byte level;
    boolean selected;

    public byte cols;
    public byte rows;

    public short pixelWidth;
    public short pixelHeight;

    public byte variant = -1;
    public Overlay listener;

    public MapCell() {
    }

    public MapCell(byte row, byte col, byte lod, byte kind) {
        this(row, col, lod, lookupCoord(col, kind, (byte) 0), lookupCoord(col, kind, (byte) 1), false, false);
    }

    public MapCell(byte tile, byte lod, byte col, byte row, byte w, boolean h, boolean v,
                   byte unusedA) {
        // Passes h as true so the id takes the 9600/9700 form; variant and selected are set
        // afterwards, so refreshView runs again with the final selected value.
        this(tile, (byte) 0, lod, row, w, true, v);
        this.variant = col;
        this.selected = h;
        refreshView();
    }

    /**
     * Tile picks a table row of pairs: index 2k holds axis 0 and 2k+1 axis 1, so a 30-entry row
     * has 15 pairs and kind k selects pair k. Row 0 is empty, so tile 0, tiles outside the table
     * and kinds outside the row all return the fallback: 5 for axis 1, kind * 2 for axis 0.
     */
    private static byte lookupCoord(byte tile, byte kind, byte axis) {
        byte[][] COORDS = {
                new byte[0],
                new byte[]{20, 10, 19, 3, 9, 16, 34, 17, 13, 22, 4, 11, 22, 7, 37, 9, 13, 18, 27, 19, 22, 5, 35, 6, 8, 19, 22, 21, 37, 21},
                new byte[]{18, 6, 3, 8, 7, 17, 31, 18, 11, 25, 22, 5, 32, 10, 16, 22, 31, 20, 21, 25, 21, 3, 16, 13, 29, 11, 24, 26, 34, 23},
                new byte[]{5, 13, 25, 17, 10, 7, 18, 3, 31, 3, 12, 3, 6, 14, 33, 7, 31, 21, 18, 26, 9, 9, 29, 12, 16, 17, 7, 24, 31, 22},
                new byte[]{35, 6, 18, 12, 4, 18, 15, 25, 34, 20, 29, 4, 37, 7, 17, 11, 27, 16, 37, 21, 4, 13, 15, 18, 4, 24, 22, 27, 33, 26}
        };

        byte fallback = (byte) (axis == 1 ? 5 : kind << 1);

        if (tile < 0 || tile >= COORDS.length) return fallback;

        int rowStride = COORDS[tile].length / 2;

        if (kind < 0 || kind >= rowStride) return fallback;

        if (axis == 1) {
            return COORDS[tile][1 + (kind << 1)];
        }

        return COORDS[tile][kind << 1];
    }

    private MapCell(byte row, byte col, byte lod, byte variant, byte unusedA, boolean h, boolean v) {
        this.kind = row;
        // columns 3 and 4 swap places in the id numbering
        this.id = (short) (row + 8950 + (col == 3 ? 4 : col == 4 ? 3 : col) * 100);
        // For row 7 and column 3 the id is 7 + 8950 + 400 = 9357; h overrides it with row + 9600
        // when v is set and row + 9700 otherwise.
        if (h) {
            this.id = v ? (short) (row + 9600) : (short) (row + 9700);
        }
        this.level = lod;
        selected = false;
        this.cols = variant;
        this.rows = unusedA;
        // Three units give 72 pixels.
        pixelWidth = (short) (24 * this.cols);
        pixelHeight = (short) (24 * this.rows);
        refreshView();
    }

    public final void refreshView() {
        if (listener != null) listener.update(selected);
    }

    public static int toIndex(byte x, byte y) {
        // Row-major with 14 per row and y counted from 1: x 2, y 3 gives 30.
        return x * 14 + (y - 1);
    }
}
