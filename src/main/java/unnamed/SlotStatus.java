/*
 * Holds a status text, a count with an absolute expiry time, and up to five TaskInfo entries. It
 * turns them into two matching text columns: buildSummary gives the labels and buildDetails the
 * values, row for row in the same order. Static helpers map levels 1 to 4 to a duration and a
 * name, and format the time left until expiry.
 */
package unnamed;

import java.util.Vector;

public final class SlotStatus {
    /**
     * expiryTime is in System.currentTimeMillis terms; a count of 0 shows a fixed text and no
     * remaining time.
     */
    public String statusText = "--";
    public byte count = 0;
    public long expiryTime = 0;
    /**
     * Five fixed positions; both builds skip null ones, so their rows stay aligned.
     */
    public TaskInfo[] entries = new TaskInfo[5];
    /**
     * These text lookups run once, when the class is first initialized.
     */
    public static final String[] names = {GameUtils.text(936), GameUtils.text(937), GameUtils.text(938), GameUtils.text(939), GameUtils.text(940)};

    /**
     * Five two-line labels; each has its own first line and the same second line.
     */
    public static String[] getMenuLabels() {
        String[] labels;
        (labels = new String[5])[0] = new StringBuffer().append(GameUtils.text(1286)).append("\n").append(GameUtils.text(1314)).toString();
        labels[1] = new StringBuffer().append(GameUtils.text(1287)).append("\n").append(GameUtils.text(1314)).toString();
        labels[2] = new StringBuffer().append(GameUtils.text(1288)).append("\n").append(GameUtils.text(1314)).toString();
        labels[3] = new StringBuffer().append(GameUtils.text(1289)).append("\n").append(GameUtils.text(1314)).toString();
        labels[4] = new StringBuffer().append(GameUtils.text(1290)).append("\n").append(GameUtils.text(1314)).toString();
        return labels;
    }

    public final String[] buildSummary() {
        Vector lines;
        (lines = new Vector()).addElement(GameUtils.text(945));
        lines.addElement(GameUtils.text(929));

        for(int i = 0; i < this.entries.length; ++i) {
            TaskInfo task;
            if ((task = this.entries[i]) != null) {
                // Rows are numbered by position from 1, so gaps keep their numbers: positions 0
                // and 2 give "1:" and "3:".
                lines.addElement(new StringBuffer().append(i + 1).append(":").append(TaskInfo.getStatusName(task.type)).append("\u751f\u4ea7").toString());
            }
        }

        lines.addElement(GameUtils.text(946));
        lines.addElement("\u5b88\u536b\u65f6\u95f4");
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final String[] buildDetails() {
        Vector lines;
        (lines = new Vector()).addElement(this.statusText);
        lines.addElement(new StringBuffer().append("").append(DataLoader.localPlayer.getStat((byte)109)).toString());

        for(int i = 0; i < this.entries.length; ++i) {
            TaskInfo task;
            if ((task = this.entries[i]) != null) {
                lines.addElement(task.getStatusText());
            }
        }

        if (this.count == 0) {
            lines.addElement(GameUtils.text(396));
        } else {
            lines.addElement(new StringBuffer().append(this.count).append(GameUtils.text(242)).toString());
        }

        lines.addElement(formatRemaining(this.count, this.expiryTime));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns empty when the count is 0, and a fixed text once the expiry has passed. Otherwise it
     * formats the whole seconds left; e.g. 90.5 s ahead formats 90.
     */
    public static String formatRemaining(int count, long expiry) {
        if (count == 0) {
            return "";
        } else if (System.currentTimeMillis() >= expiry) {
            return "\u5931\u6548";
        } else {
            int seconds = (int)((expiry - System.currentTimeMillis()) / 1000);
            return SlotMenu.formatTime(seconds, false);
        }
    }

    /**
     * Levels 1 to 4 give 1, 3, 5 and 10 seconds; any other level gives 0 here and an empty name in
     * getDurationName.
     */
    public static int getDurationMs(int level) {
        if (level == 1) {
            return 1000;
        } else if (level == 2) {
            return 3000;
        } else if (level == 3) {
            return 5000;
        } else {
            return level == 4 ? 10000 : 0;
        }
    }

    public static String getDurationName(int level) {
        if (level == 1) {
            return GameUtils.text(1307);
        } else if (level == 2) {
            return GameUtils.text(1308);
        } else if (level == 3) {
            return GameUtils.text(1309);
        } else {
            return level == 4 ? GameUtils.text(1310) : "";
        }
    }
}
