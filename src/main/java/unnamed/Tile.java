/*
 * Builds a map tile from a term, a type, a level and a pair index, deriving its code, grid cell
 * and pixel position from them. It forwards its dirty flag to an optional Sprite2 listener.
 */
package unnamed;

public final class Tile {

	public byte type = 0;
	public short code = 0;
	public byte level = 0;
	boolean dirty = false;
	public byte row = 0;
	public byte column = 0;
	public short x = 0;
	public short y = 0;
	public Sprite2 listener = null;

	public Tile()
	{
	}
	
	// row of (row, column) pairs for a type; unknown types get an empty row
	private static byte[] iniT(byte t)
	{
		// t1 to t4 hold 15 pairs each, and type 0 shares the empty table.
		byte[] t0 = new byte[0];
		byte[] t1 = new byte[]{0x14,0x0A,0x13,0x03,0x09,0x10,0x22,0x11,0x0D,0x16,0x04,0x0B,0x16,0x07,0x25,0x09,0x0D,0x12,0x1B,0x13,0x16,0x05,0x23,0x06,0x08,0x13,0x16,0x15,0x25,0x15};
		byte[] t2 = new byte[]{0x12,0x06,0x03,0x08,0x07,0x11,0x1F,0x12,0x0B,0x19,0x16,0x05,0x20,0x0A,0x10,0x16,0x1F,0x14,0x15,0x19,0x15,0x03,0x10,0x0D,0x1D,0x0B,0x18,0x1A,0x22,0x17};
		byte[] t3 = new byte[]{0x05,0x0D,0x19,0x11,0x0A,0x07,0x12,0x03,0x1F,0x03,0x0C,0x03,0x06,0x0E,0x21,0x07,0x1F,0x15,0x12,0x1A,0x09,0x09,0x1D,0x0C,0x10,0x11,0x07,0x18,0x1F,0x16};
		byte[] t4 = new byte[]{0x23,0x06,0x12,0x0C,0x04,0x12,0x0F,0x19,0x22,0x14,0x1D,0x04,0x25,0x07,0x11,0x0B,0x1B,0x10,0x25,0x15,0x04,0x0D,0x0F,0x12,0x04,0x18,0x16,0x1B,0x21,0x1A};
		byte[][] all = new byte[][]{t0,t1,t2,t3,t4};
		if (t >= 0 && t < all.length)
		{
			return all[t];
		}
		return t0;
	}
	
	private static byte type(byte t, byte a)
	{
		byte[] tai = iniT(t);
		// An out-of-range index falls back to twice the index; e.g. index 20 gives row 40.
		if (a >= 0 && a < tai.length/2)
		{
			return tai[a << 1];
		}
		else return (byte)(a << 1);
	}
	
	private static byte type2(byte t, byte a)
	{
		byte[] tai = iniT(t);
		// An out-of-range index falls back to column 5.
		if (a >= 0 && a < tai.length/2) 
		{
			return tai[(a << 1) + 1];
		}
		else return 5;
	}
	
	
	public Tile(byte term, byte type, byte act, byte flip)
	{
		this(term, type, act, type(type, flip), type2(type, flip));
	}
	
	private Tile(byte term, byte type, byte act, byte type2, byte flip)
	{
		this.type = term;
		// Types 3 and 4 swap places in the hundreds of the code; e.g. type 3 adds 400 and type 4
		// adds 300 to term plus 0x22F6.
		this.code = (short)(term + 0x22F6 + (type == 3 ? 4 : (type == 4 ? 3 : type)) * 100);
		this.level = act;
		this.dirty = false;
		this.row = type2;
		this.column = flip;
		// Cells are 24 pixels square, so row 20 gives x 480 and column 3 gives y 72.
		this.x = (short)(24 * this.row);
		this.y = (short)(24 * this.column);
		this.refresh();
	}
	
	public final void refresh()
	{
		// Pushes the dirty flag to the listener, but only when one is attached.
		if (this.listener != null) this.listener.setFlag2(this.dirty);
	}
	
	public static int toIndex(byte type, byte help) {		
		// Each type spans 14 slots and help starts at 1; e.g. type 2 and help 3 give 30.
		return (type * 14) + (help - 1);
	}
	
}
