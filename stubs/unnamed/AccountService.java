package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator account/billing SDK the game calls (configure, start, account,
 * request.active). The SDK is not part of the tree and no served package provides it. Without it
 * no account is ever delivered: account stays empty and no request is active, so every caller
 * stops waiting at once and goes on with what it already has. Nothing is granted or paid.
 */
public final class AccountService {
    /**
     * The account the SDK reported; empty while none was delivered. State 34 copies it into
     * DataLoader.userName and the registration form when the wait ends, and both are drawn and
     * saved without a null check, so "nothing delivered" is the empty text.
     */
    public static String account = "";
    /** The running request; null while none is running. */
    public static AccountService request = null;
    /** True while the request still waits for the SDK. */
    public boolean active = false;

    public static void configure(String host, String port, String appKey, String channel) {
    }

    public static void start(MIDlet midlet, String productId, String extra) {
    }
}
