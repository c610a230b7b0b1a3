/*
 * Describes one map sprite: its type and kind, its grid cell and the pixel position derived from
 * that cell, plus an optional view that receives the dirty flag. The public four-argument
 * constructor looks up the cell in a per-group table and then calls the private constructor. That
 * constructor fills the fields, sets x and y to 24 pixels per cell, and calls refresh.
 */
package game.map;

import anim.Sprite;

public final class SpriteData {
    public short id;
    public short x;
    public short y;
    public Sprite view;
    public byte type;
    public byte kind;
    public byte col;
    public byte row;
    boolean dirty;

    public SpriteData() {
    }

    public SpriteData(byte type, byte group, byte kind, byte slot) {
        this(type, group, kind, convert(group, slot, (byte) 0), convert(group, slot, (byte) 1));
    }

    // Looks up the column (axis 0) or row (axis 1) of a slot in the group's table
    private static byte convert(byte group, byte slot, byte axis) {
        byte[][] table = {new byte[0], new byte[]{20, 10, 19, 3, 9, 16, 34, 17, 13, 22, 4, 11, 22, 7, 37, 9, 13, 18, 27, 19}, new byte[]{18, 6, 3, 8, 7, 17, 31, 18, 11, 25, 22, 5, 32, 10, 16, 22, 31, 20, 21, 25}};
        // For a group or slot outside the table, the column falls back to slot*2 and the row to 5;
        // for example, group 0 (an empty table) with slot 3 gives cell (6,5).
        byte fallback = (byte) (axis == 1 ? 5 : slot << 1);
        if (group < 0 || group >= table.length) {
            return fallback;
        }
        if (slot < 0 || slot >= table[group].length / 2) {
            return fallback;
        }
        // Each slot takes two bytes: column at the even index, row at the following odd one.
        return axis == 1 ? table[group][(slot << 1) + 1] : table[group][slot << 1];
    }

    private SpriteData(byte type, byte group, byte kind, byte col, byte row) {
        this.type = type;
        // For example, type 2 in group 1 gives id 9052.
        this.id = (short) (type + 8950 + (group * 100));
        this.kind = kind;
        this.dirty = false;
        this.col = col;
        this.row = row;
        this.x = (short) (24 * this.col);
        this.y = (short) (24 * this.row);
        // The view is still null here, so this call changes nothing during construction.
        refresh();
    }

    public final void refresh() {
        if (this.view != null) {
            this.view.setDirty(this.dirty);
        }
    }

    public static int toIndex(byte group, byte slot) {
        // For example, group 2 and slot 3 give index 22.
        return (group * 10) + (slot - 1);
    }
}
