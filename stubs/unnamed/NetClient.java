package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's payment client the game hands its paid services to (GameCanvas
 * notifyServer: the service chosen in menu 119 and the player's id; GameCanvas: the paid entries
 * of list 43 and the service pages of the map nodes). The SDK is not part of the tree and no served
 * package provides it. This stand-in never pays and never reports a purchase: nothing is bought,
 * no page is opened, isPurchased is always false. The game then goes on as after a payment that did
 * not happen (GameCanvas then polls Auth.readPending, which reports it unpaid).
 */
public final class NetClient {

    private NetClient() {
    }

    /** Account, session and the service key the SDK would sign in with; the stand-in keeps nothing. */
    public static void configure(String user, String session, boolean autoRefresh, String serviceKey) {
    }

    /**
     * Would put the payment page of one service on the display and hand the display back to
     * canvas when done. The stand-in takes no display and sends nothing.
     */
    public static void open(MIDlet midlet, Displayable canvas, String serviceAddress, String serviceId,
            String playerId) {
    }

    /** Whether the SDK has a purchase of that paid entry on record: the stand-in has none. */
    public static boolean isPurchased(int entryId) {
        return false;
    }

    /** Address of the SDK page of a paid entry (mode 1 buy, 2 use); the stand-in has no pages. */
    public static String buildUrl(int entryId, byte mode) {
        return null;
    }

    /** Address of the SDK page of a map-node service; the stand-in has no pages. */
    public static String getOptionUrl(int nodeCode) {
        return null;
    }

    /** Opens an SDK page; a null address (every address of the stand-in) opens nothing. */
    public static void openUrl(String url) {
    }
}
