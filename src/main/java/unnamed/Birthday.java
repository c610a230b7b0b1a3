/*
 * Holds one person's birthday fields; formatDate renders year, month and day through
 * GameUtils.buildCountText and falls back to text 329 when that result is empty.
 */
package unnamed;

public final class Birthday {
    public int id;
    public String name;
    public String nickname;
    public short age;
    public int year;
    public int month;
    public int day;
    public short hour;

    public final String formatDate() {
        final String buildCountText;
        if ((buildCountText = GameUtils.buildCountText(this.year, this.month, this.day, "", "", true)).length() == 0) {
            return GameUtils.text(329);
        }
        return buildCountText;
    }
}
