/*
 * Holds a grade's name, gender, level, group and remark, and builds a display name that adds a
 * bracketed text chosen by level band.
 */
package unnamed;

public final class Grade {
    public String name;
    public byte gender;
    public byte level;
    public String group;
    public String remark;

    public Grade() {
        this.name = "";
        this.group = "";
        this.remark = "";
    }

    /**
     * A level below 30 picks text 1134, 30 to 99 picks 1135, and 100 or more picks 1136, so level
     * 45 gives the name followed by （text 1135）.
     */
    public final String getDisplayName() {
        final String name = this.name;
        String s;
        if (this.level < 30) {
            s = new StringBuffer().append(name).append("（").append(GameUtils.text(1134)).append("）").toString();
        }
        else if (this.level < 100) {
            s = new StringBuffer().append(name).append("（").append(GameUtils.text(1135)).append("）").toString();
        }
        else {
            s = new StringBuffer().append(name).append("（").append(GameUtils.text(1136)).append("）").toString();
        }
        return s;
    }
}
