/*
 * Stand-in for JSR-135's javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4 lacks
 * and which no served package provides. It holds only the members unnamed.CameraForm calls; the camera is
 * a device: the stand-in Manager's capture player (javax/microedition/media/Camera.java) implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
	Object initDisplayMode(int mode, Object arg);

	int getSourceWidth();

	int getSourceHeight();

	byte[] getSnapshot(String imageType) throws MediaException;
}
