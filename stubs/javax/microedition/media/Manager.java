/*
 * Stand-in for JSR-135's Manager as MicroEmulator 2.0.4 has it, with this device's camera added. MicroEmulator's
 * Manager answers createPlayer("capture://...") with null, so no player could hand out a VideoControl; here a
 * capture:// locator gives the Camera (Camera.java). Sounds go to MicroEmulator's own players as there. The class
 * takes the place of MicroEmulator's only where target/classes comes first on the class path (Maven's order).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	/** capture://video or capture://image: the camera; any other locator: none (null), as in MicroEmulator. */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator != null && locator.startsWith("capture://")) {
			return new Camera();
		}
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		Player player = null;
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer sampled = new SampledAudioPlayer();
			sampled.open(stream, type);
			player = sampled;
		} else if (type.equals("audio/midi")) {
			MidiAudioPlayer midi = new MidiAudioPlayer();
			midi.open(stream, type);
			player = midi;
		}
		if (player != null) {
			MIDletBridge.addMediaPlayer(player);
		}
		return player;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
