package unnamed;

/**
 * The answer to a home upgrade request (reply 51, read by GameState.parseMarriageRequest): a
 * status above 0 refuses it with the text; otherwise the text asks the player to accept (dialog
 * 222, which keeps this record as its user data).
 */
public final class MarriageRequest {
    public int status;
    public int partnerId;
    public String partnerName = "";
    public String text = "";
    /**
     * Level of the house an upgrade answer is about (home upgrade dialog 222, GameCanvas
     * handleHomeUpgradeMenu: level 2 sends xhome_upgrade2).
     */
    public int level;

    /** The text the server sent with the request. */
    public final String getText() {
        return text;
    }
}
