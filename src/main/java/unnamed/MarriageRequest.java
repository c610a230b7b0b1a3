package unnamed;

/**
 * The answer to a marriage request (reply 51, read by GameState.parseMarriageRequest): a status
 * above 0 refuses it with the text; otherwise the text asks the player to accept (dialog 222,
 * which keeps this record as its user data) and partnerId names the other role.
 */
public final class MarriageRequest {
    public int status;
    public int partnerId;
    public String partnerName = "";
    public String text = "";

    /** The text the server sent with the request. */
    public final String getText() {
        return text;
    }
}
