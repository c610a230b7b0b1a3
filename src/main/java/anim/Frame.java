/*
 * Builds one frame out of sprite parts, each part placed at a byte offset with a draw mode. load
 * resolves each part and maps its stored image id to an index in that part's id table. getBounds
 * and paint both mirror the frame horizontally around x=0 when flip is set, so a measured box and
 * the drawn pixels agree.
 */
package anim;

import game.HudRenderer;

import game.Log;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Frame
{
	public Fragment[] parts = null;
	private short[] frameIndices = null;
	private short[] offsetsX = null;
	private short[] offsetsY = null;
	/**
	 * load allocates this array but reads nothing into it, so every mode stays 0 until setFlag
	 * writes it.
	 */
	private byte[] flips = null;

	public final void setFlag(byte i, byte v)
	{
		if (flips == null)
		{
			return;
		}
		if (i < 0 || i >= flips.length)
		{
			return;
		}
		// i counts from the end of the array, so i=0 sets the last part's mode.
		flips[flips.length - 1 - i] = v;
	}

	public final void load(DataInputStream in, Sprite sprite)
	{
		try
		{
			// Each part takes four unsigned or signed bytes: part id, image id, x offset, y
			// offset.
			int length = Log.toUnsigned(in.readByte());
			parts = new Fragment[length];
			frameIndices = new short[length];
			offsetsX = new short[length];
			offsetsY = new short[length];
			flips = new byte[length];
			for (int i = 0; i < length; i++)
			{
				short partId = Log.toUnsigned(in.readByte());
				parts[i] = sprite.getPart(partId);
				short id = Log.toUnsigned(in.readByte());
				Fragment part = parts[i];
				int index;
				// -2: the part has no id table, -1: the id is not in it
				if (part.imageIds == null)
				{
					index = -2;
				}
				else if (part.imageIds.length == 1)
				{
					// A table with one entry is used whatever id was read.
					index = 0;
				}
				else
				{
					index = -1;
					for (int j = 0; j < part.imageIds.length; j++)
					{
						if (part.imageIds[j] == id)
						{
							index = j;
							break;
						}
					}
				}
				frameIndices[i] = (short) index;
				offsetsX[i] = in.readByte();
				offsetsY[i] = in.readByte();
			}
		}
		catch (Exception e)
		{
			Log.print("Frame.fromByte() error: " + e);
		}
	}

	/**
	 * Returns {x, y, width, height} of the union of drawable parts. The box always contains the
	 * origin, because the bounds start at 0. Parts with a negative index or no part are skipped.
	 */
	public final short[] getBounds(boolean flip)
	{
		int x0 = 0, y0 = 0, x1 = 0, y1 = 0;
		short[] result = new short[4];
		if (parts == null)
		{
			return result;
		}
		int n = parts.length;
		for (int i = 0; i < n; i++)
		{
			if (frameIndices[i] >= 0 && parts[i] != null)
			{
				int dx = offsetsX[i];
				int dy = offsetsY[i];
				byte mode = this.flips[i];
				int w = parts[i].srcWidth[frameIndices[i]];
				int h = parts[i].srcHeight[frameIndices[i]];
				// modes 3 and 5 are rotated, so width and height swap
				if (mode == 3 || mode == 5)
				{
					w = parts[i].srcHeight[frameIndices[i]];
					h = parts[i].srcWidth[frameIndices[i]];
				}
				if (flip)
				{
					switch (mode)
					{
						case 0:
							// Mirroring example: offset 4 with width 10 gives dx = -14, so the
							// part spans -14 to -4 instead of 4 to 14.
							dx = -offsetsX[i] - parts[i].srcWidth[frameIndices[i]];
							break;
						case 1:
							dx = -offsetsX[i] - parts[i].srcWidth[frameIndices[i]];
							break;
						case 2:
							dx = -offsetsX[i] - parts[i].srcWidth[frameIndices[i]];
							break;
						case 3:
							dx = -offsetsX[i] - parts[i].srcHeight[frameIndices[i]];
							break;
						case 4:
							dx = -offsetsX[i] - parts[i].srcWidth[frameIndices[i]];
							break;
						case 5:
							dx = -offsetsX[i] - parts[i].srcHeight[frameIndices[i]];
							break;
					}
				}
				if (dx < x0)
				{
					x0 = dx;
				}
				if (dx + w > x1)
				{
					x1 = dx + w;
				}
				if (dy < y0)
				{
					y0 = dy;
				}
				if (dy + h > y1)
				{
					y1 = dy + h;
				}
			}
		}
		// Widths are cast to short, so they must fit the short range.
		return new short[]
				{ (short) x0, (short) y0, (short) (x1 - x0), (short) (y1 - y0) };
	}

	public final void paint(Graphics g, int px, int py, boolean flip)
	{
		if (this.parts == null)
		{
			return;
		}
		int n = parts.length;
		for (int i = 0; i < n; i++)
		{
			if (frameIndices[i] < 0 || parts[i] == null)
			{
				continue;
			}
			int dx = px + offsetsX[i];
			int dy = py + offsetsY[i];
			byte mode = this.flips[i];
			// When mirrored, the offset is reflected as in getBounds and the mode is swapped for
			// its mirrored pair (0↔1, 2↔4, 3→6, 5→7). Modes outside 0 to 5 keep their unmirrored
			// position.
			if (flip)
			{
				switch (mode)
				{
					case 0:
						mode = 1;
						dx = px - offsetsX[i] - parts[i].srcWidth[frameIndices[i]];
						break;
					case 1:
						mode = 0;
						dx = px - offsetsX[i] - parts[i].srcWidth[frameIndices[i]];
						break;
					case 2:
						mode = 4;
						dx = px - offsetsX[i] - parts[i].srcWidth[frameIndices[i]];
						break;
					case 3:
						mode = 6;
						dx = px - offsetsX[i] - parts[i].srcHeight[frameIndices[i]];
						break;
					case 4:
						mode = 2;
						dx = px - offsetsX[i] - parts[i].srcWidth[frameIndices[i]];
						break;
					case 5:
						mode = 7;
						dx = px - offsetsX[i] - parts[i].srcHeight[frameIndices[i]];
						break;
				}
			}
			// The part's own mode is translated by HudRenderer.mapDirection before drawing.
			parts[i].draw(g, frameIndices[i], dx, dy, HudRenderer.mapDirection(mode));
		}
	}

	public static Frame copy(Frame src)
	{
		if (src == null)
		{
			return null;
		}
		Frame dst = new Frame();
		// Index, offset and mode arrays are shared with src, so a setFlag call on either frame
		// changes both. Only the parts are copied one by one.
		dst.frameIndices = src.frameIndices;
		dst.offsetsX = src.offsetsX;
		dst.offsetsY = src.offsetsY;
		dst.flips = src.flips;
		if (src.parts != null)
		{
			int len = src.parts.length;
			dst.parts = new Fragment[len];
			for (int i = 0; i < len; i++)
			{
				dst.parts[i] = Fragment.copyFragment(src.parts[i]);
			}
		}
		return dst;
	}
}
