package unnamed;

import java.util.Hashtable;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's community portal canvas (album/forum pages opened from the game with
 * the player's id, account and server; GameCanvas openAlbum). The portal SDK is not part of the
 * tree and no served package provides it. This stand-in never takes the display: shown stays false,
 * so the title and the run loop go on drawing the game; show() only records the call so the icons
 * the caller caches have a place to go. Nothing is signed in or sent.
 */
public final class MenuCanvas {
    /** True while the portal canvas is on the display; the stand-in never shows it. */
    public static boolean shown = false;
    /** The portal opened by the last show(); null before the first one. */
    public static MenuCanvas instance = null;

    /** Command icons by label, cached for the portal's menu. */
    private final Hashtable images = new Hashtable();

    /** Drops the portal's state (the title does this before it builds its menu). */
    public static void reset() {
        if (instance != null) {
            instance.images.clear();
        }
    }

    /** One tick of the portal (run loop, every frame); nothing runs while it is not shown. */
    public static void update() {
    }

    /** Repaints the portal when it is shown (run loop, every frame). */
    public static void refresh() {
    }

    /**
     * Opens the portal at a page: the SDK would put its own canvas on the display and hand it back
     * to canvas with the soft keys given. The stand-in keeps the game canvas on the display.
     */
    public static void show(MIDlet midlet, Displayable canvas, String service, String playerId,
            int width, int height, int leftKey, int rightKey, String url, String page,
            String user, String password, String channel, String server, String version) {
        if (instance == null) {
            instance = new MenuCanvas();
        }
        shown = false;
    }

    /** Caches a command icon under its label for the portal's menu. */
    public void cacheImage(Image image, String label) {
        if (image != null && label != null) {
            images.put(label, image);
        }
    }
}
