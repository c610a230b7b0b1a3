package unnamed;

/**
 * The account ID prompt of GameCanvas handleUrlInput: the step it is at (mode 0 asks for the ID,
 * 1 takes the entered ID, 2 goes back to the title menu) and the ID typed so far. No menu of this
 * version routes to that handler.
 */
public final class AccountInput {
    public int mode = 0;
    public String value = "";
}
