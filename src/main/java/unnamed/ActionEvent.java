package unnamed;

/**
 * The farm plot action prompt (type 151, GameCanvas router -> handleAction): the plot (task) it
 * was opened for and the action it offers (1 produce, 2 harvest, 3 steal from another player's
 * plot). Action 0 of the prompt performs it, 1 closes it, 20 and 21 show the plot's texts.
 * Nothing in this version opens screen 151 yet.
 */
public final class ActionEvent extends ListWidget {
    public TaskInfo task;
    public byte action;

    public ActionEvent(TaskInfo task, byte action, String[] rows) {
        super((short) 151, rows);
        this.task = task;
        this.action = action;
    }
}
