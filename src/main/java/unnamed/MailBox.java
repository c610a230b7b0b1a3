package unnamed;

/**
 * One mail system of the mailbox list (reply 20 while GameCanvas.mailMode is 100, read by
 * GameState.parseMailSystems): its id (-1 for a group heading), its name and its unread count.
 */
public final class MailBox {
    public int id;
    public String name = "";
    public int unread;
}
