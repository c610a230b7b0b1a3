/*
 * Holds one record read from a binary stream (a kind, a name, a level, a count and a byte-sized
 * level window) and checks a player level against that window.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class StageInfo
{
    public static short[][] tileTable;
    public static Vector entries = new Vector();

    public int kind = -1;
    public java.lang.String label = "";
    public int level;
    public int count;
    public java.lang.String name;

    public byte minValue;
    public byte maxValue;

    public final boolean isKindInRange() {
        return this.kind >= 0 && this.kind <= 10;
    }

    /**
     * Fields must be read in exactly this order. The two unnamed bytes are read and dropped. Any
     * read failure is swallowed, so the fields after the failing read keep their earlier values.
     */
    public final void read(DataInputStream in) {
        try {
            this.kind = in.readShort();
            this.name = in.readUTF();
            this.level = in.readShort();
            this.count = in.readShort();
            in.readByte();
            in.readByte();
            this.minValue = in.readByte();
            this.maxValue = in.readByte();
        } catch (Exception exception) { }
    }

    /**
     * A bound of zero or below means no limit on that side. For example, min 5 and max 0 admit
     * level 7 but reject level 3.
     */
    public final boolean isLevelAllowed(int player_level) {
        if (this.minValue <= 0 && this.maxValue <= 0) {
            return true;
        }
        if (this.minValue > 0 && player_level < this.minValue) {
            return false;
        }
        if (this.maxValue > 0 && player_level > this.maxValue) {
            return false;
        }
        return true;
    }
}
