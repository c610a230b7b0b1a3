/*
 * The device camera of the stand-in Manager: a Player whose VideoControl shows a viewfinder item and hands out
 * snapshots, PNG pictures drawn here (sky, ground, a sun that moves on with each shot), so CameraForm has a
 * photo to check and upload.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

final class Camera implements Player, VideoControl {
	private static final int WIDTH = 160;
	private static final int HEIGHT = 120;
	private static int shots;

	private int state = UNREALIZED;

	public void realize() throws MediaException {
		if (state == CLOSED) {
			throw new MediaException("closed");
		}
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		if (state == PREFETCHED || state == STARTED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "image/png";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] {this};
	}

	public Control getControl(String type) {
		return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
	}

	/** The viewfinder: an item showing what the camera sees now. */
	public Object initDisplayMode(int mode, Object arg) {
		byte[] png = picture(WIDTH, HEIGHT);
		return new ImageItem(null, Image.createImage(png, 0, png.length), ImageItem.LAYOUT_CENTER, "");
	}

	public int getSourceWidth() {
		return WIDTH;
	}

	public int getSourceHeight() {
		return HEIGHT;
	}

	/** A PNG of the source size, or of the size asked as "width=W&height=H". */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state == UNREALIZED || state == CLOSED) {
			throw new MediaException("camera not started");
		}
		int w = WIDTH;
		int h = HEIGHT;
		if (imageType != null) {
			for (String part : imageType.split("&")) {
				if (part.startsWith("width=")) {
					w = Integer.parseInt(part.substring(6));
				} else if (part.startsWith("height=")) {
					h = Integer.parseInt(part.substring(7));
				}
			}
		}
		shots++;
		return picture(w, h);
	}

	private static byte[] picture(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x87CEEB));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color(0x4CAF50));
		g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);
		g.setColor(new Color(0xFFD700));
		int d = h / 4;
		g.fillOval((shots * w / 5) % (w - d), h / 8, d, d);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}
}
