package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * Game level
 * 
 */
public final class Level {
	public static short[][] table;
	public static Vector registry = new Vector();
	public int code = -1;
	public String label = "";

	public int level;
	public int score;
	public String text;

	public byte minLimit;
	public byte maxLimit;

	/**
	 * The level section of /game/gd, filled by DataLoader.loadGameData.
	 */
	public static final Level instance = new Level();
	public String title = "";
	public String[] names;
	public byte[] flags;
	public byte[][] tileData;
	public byte[][][] layerData;
	public byte[] zoneData;
	public byte[] extraData;
	public byte[][][] monsterData;
	public String[] labels;

	/**
	 * True when the player level lies within minLimit..maxLimit; a bound of 0 or less is open
	 * (the canvas words its refusal the same way: at least min, at most max, or min to max).
	 */
	public final boolean fitsLevel(int playerLevel) {
		if (minLimit > 0 && playerLevel < minLimit) {
			return false;
		}
		if (maxLimit > 0 && playerLevel > maxLimit) {
			return false;
		}
		return true;
	}

	/**
	 * Valid only for code 0 to 10, so the default -1 is invalid.
	 */
	public final boolean isValid() {
		if (this.code >= 0 && this.code <= 10) {
			return true;
		}
		return false;
	}

	/**
	 * Record order: code, text, level, score, two skipped bytes, min, max. A read error leaves
	 * later fields unchanged.
	 */
	public final void readFrom(final DataInputStream dis) {
		try {
			this.code = dis.readShort();
			this.text = dis.readUTF();
			this.level = dis.readShort();
			this.score = dis.readShort();
			dis.readByte();
			dis.readByte();
			this.minLimit = dis.readByte();
			this.maxLimit = dis.readByte();
		} catch (final Exception ex) {
		}
	}

	/**
	 * A bound of zero or less is ignored. Both bounds are inclusive.
	 */
	public final boolean allows(final int level) {
		// Check bounds
		if (this.minLimit <= 0 && this.maxLimit <= 0) {
			return true;
		}
		// Check lower bound
		if (this.minLimit > 0 && level < this.minLimit) {
			return false;
		}
		// Check upper bound
		if (this.maxLimit > 0 && level > this.maxLimit) {
			return false;
		}
		// Return result
		return true;
	}

}
