/*
 * Plays a frame sequence for a sprite: load reads the frame count, the two size bytes, and a frame
 * index and duration per frame, resolving each frame through the sprite. update is called once per
 * tick and advances currentFrame once the current frame's duration has elapsed. On the last
 * counted cycle it stops on the final frame and may stop the owner sprite.
 */
package anim;

import game.Log;

import java.io.DataInputStream;

public final class Animation
{
	private Sprite owner;

	private byte[] dimensions;

	public Frame[] frames = null;

	private byte[] durations;

	/**
	 * Negative loops forever, 0 freezes the animation, and a positive value counts the cycles
	 * left.
	 */
	public byte repeats = -1;

	public short currentFrame;

	private short tick;

	public final short getWidth()
	{
		// Gives -1 until load or copy has set dimensions.
		return (short) ((this.dimensions == null) ? -1 : this.dimensions[0]);
	}

	public final short getHeight()
	{
		return (short) ((this.dimensions == null) ? -1 : this.dimensions[1]);
	}

	public final void load(DataInputStream dis, Sprite sprite)
	{
		try
		{
			owner = sprite;
			// The count is read unsigned, so 0 to 255 frames.
			short nframe = Log.toUnsigned(dis.readByte());
			dimensions = new byte[2];
			dimensions[0] = dis.readByte();
			dimensions[1] = dis.readByte();
			durations = new byte[nframe];
			frames = new Frame[nframe];
			for (int i = 0; i < nframe; i++)
			{
				short frameIdx = Log.toUnsigned(dis.readByte());
				frames[i] = sprite.getFrame(frameIdx);
				durations[i] = dis.readByte();
			}
		}
		catch (Exception e)
		{
			Log.print("Animation.fromByte()  id=" + getWidth() + "  error: " + e);
		}
	}

	public final void setRepeats(int r)
	{
		this.repeats = (byte) r;
		this.reset();
	}

	public final void update()
	{
		if (frames.length <= 0)
		{
			return;
		}
		this.tick++;
		// With a duration of 3, the tick reaches 1, 2 and 3, and only at 3 does the frame advance.
		if (this.repeats == 0 || this.tick < this.durations[this.currentFrame])
		{
			return;
		}
		this.tick = 0;
		this.currentFrame = (short) (this.currentFrame + 1);
		if (this.currentFrame >= this.frames.length)
		{
			this.currentFrame = 0;
		}
		// Example: 3 frames with repeats 2. The first wrap leaves 1, and the second sets 0 and
		// parks the frame at index 2. Later updates then return early at the repeats check.
		if (this.currentFrame == 0 && this.repeats > 0)
		{
			this.repeats--;
			if (this.currentFrame == 0 && this.repeats <= 0)
			{
				int lastFrame = this.frames.length - 1;
				if (lastFrame < this.frames.length)
				{
					this.currentFrame = (short) lastFrame;
				}
				if (this.owner.isDirty())
				{
					this.owner.setRunning(false);
				}
			}
		}
		this.tick = 0;
	}

	public final void reset()
	{
		this.currentFrame = 0;
		this.tick = 0;
	}

	public static Animation copy(Animation src, Sprite owner, boolean copyFrames)
	{
		if (src == null)
		{
			return null;
		}
		Animation dst = new Animation();
		dst.owner = owner;
		// The size and duration arrays are shared with src. Frames are shared too unless
		// copyFrames asks for new Frame objects.
		dst.dimensions = src.dimensions;
		if (copyFrames)
		{
			if (src.frames != null)
			{
				int len = src.frames.length;
				dst.frames = new Frame[len];
				for (int i = 0; i < len; i++)
				{
					dst.frames[i] = Frame.copy(src.frames[i]);
				}
			}
		}
		else
		{
			dst.frames = src.frames;
		}
		dst.durations = src.durations;
		return dst;
	}
}
