/*
 * Holds one mercenary's type, level and text fields, and builds a display name with a level band
 * in brackets.
 */
package unnamed;

/**
 * 佣兵信息
 */
public final class MercenaryInfo {
    public byte type;
    public byte level;
    public String name = "";
    public String title = "";
    public String note = "";

    public final String getDisplayName() {
        String result = new StringBuffer().append(this.name).toString();
        // Bands: below 30 uses text 1136, 30 to 99 uses text 1137, 100 and up uses text 1138;
        // level 45 gives the name plus text 1137.
        if (this.level < 30) {
            result = new StringBuffer().append(result).append("（").append(GameUtils.text(1136)).append("）")
                    .toString();
        } else if (this.level < 100) {
            result = new StringBuffer().append(result).append("（").append(GameUtils.text(1137)).append("）")
                    .toString();
        } else {
            result = new StringBuffer().append(result).append("（").append(GameUtils.text(1138)).append("）")
                    .toString();
        }
        return result;
    }
}
