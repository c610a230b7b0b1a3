/*
 * Describes an item that needs up to three materials, each with an id, a needed count and a name,
 * plus three stat thresholds checked against the local player's fire, water and earth affinity.
 * getRequirementText summarises only the thresholds. buildDetails builds a multi-line text that
 * marks each requirement as met or not, using the player's inventory and stats. A material id or
 * threshold of 0 or less means that slot is unused.
 */
package unnamed;

public final class RecipeInfo extends Item2
{
    /**
     * First material: the id looked up in the player's inventory, the count needed and the name
     * shown; slots 2 and 3 follow the same pattern.
     */
    int recipe1Id;
    byte recipe1Need;
    String recipe1Name;
    int recipe2Id;
    byte recipe2Need;
    String recipe2Name;
    int recipe3Id;
    byte recipe3Need;
    String recipe3Name;
    /**
     * Thresholds compared with fireAffinity, waterAffinity and earthAffinity, in that order.
     */
    int requiredStat1;
    int requiredStat2;
    int requiredStat3;

    /**
     * Joins the three thresholds with GameUtils.buildCountText and colours the result; when that
     * text comes back empty, the fixed text 396 is used instead.
     */
    public final String getRequirementText() {
        final String stats;
        if ((stats = GameUtils.buildCountText(this.requiredStat1, this.requiredStat2, this.requiredStat3, "", " ", true)).length() > 0) {
            return ColoredText.wrapColor(stats, 16768550);
        }
        return GameUtils.text(396);
    }

    /**
     * Builds the text in this order: the name, a materials header if any material slot is used,
     * one row per used material, a stats header if any threshold is positive, one row per positive
     * threshold, then a closing line. extended only switches the header and closing texts and adds
     * a coloured label before each material. Without a local player or an inventory the result is
     * "-".
     */
    public final String buildDetails(final boolean extended) {
        final Unit player;
        if ((player = DataLoader.localPlayer) == null) {
            return "-";
        }
        final Inventory inventory;
        if ((inventory = player.info) == null) {
            return "-";
        }
        final StringBuffer sb;
        (sb = new StringBuffer()).append(this.displayName);
        sb.append("\n");
        String statsHeader = GameUtils.text(904);
        if (extended) {
            statsHeader = GameUtils.text(1358);
        }
        if (this.recipe1Id > 0 || this.recipe2Id > 0 || this.recipe3Id > 0) {
            String materialsHeader;
            if (extended) {
                materialsHeader = GameUtils.text(978);
            }
            else {
                materialsHeader = GameUtils.text(883);
            }
            sb.append(materialsHeader + GameUtils.text(11) + ":");
            sb.append("\n");
        }
        if (this.recipe1Id > 0) {
            final int owned;
            // Enough when the inventory's summed count reaches the need: a need of 3 with 5 owned
            // passes. The owned count is shown in the met or unmet colour, with the matching
            // bracketed note.
            final boolean enough = (owned = inventory.sumCount(this.recipe1Id)) >= this.recipe1Need;
            int color;
            if (enough) {
                color = 65280;
            }
            else {
                color = 16711680;
            }
            if (extended) {
                // The first material's label uses text 1357; the second and third materials share
                // 1356.
                sb.append(ColoredText.wrapColor(GameUtils.text(1357) + ":", 16740864));
            }
            sb.append(this.recipe1Name + " x " + this.recipe1Need + " " + ColoredText.wrapColor("(" + owned + ")", color) + " " + (enough ? ("(" + GameUtils.text(903) + ")") : ("(" + GameUtils.text(11) + GameUtils.text(521) + ")")));
            sb.append("\n");
        }
        if (this.recipe2Id > 0) {
            if (extended) {
                sb.append(ColoredText.wrapColor(GameUtils.text(1356) + ":", 16740864));
            }
            final int owned;
            final boolean enough = (owned = inventory.sumCount(this.recipe2Id)) >= this.recipe2Need;
            int color;
            if (enough) {
                color = 65280;
            }
            else {
                color = 16711680;
            }
            sb.append(this.recipe2Name + " x " + this.recipe2Need + " " + ColoredText.wrapColor("(" + owned + ")", color) + " " + (enough ? ("(" + GameUtils.text(903) + ")") : ("(" + GameUtils.text(11) + GameUtils.text(521) + ")")));
            sb.append("\n");
        }
        if (this.recipe3Id > 0) {
            if (extended) {
                sb.append(ColoredText.wrapColor(GameUtils.text(1356) + ":", 16740864));
            }
            final int owned;
            final boolean enough = (owned = inventory.sumCount(this.recipe3Id)) >= this.recipe3Need;
            int color;
            if (enough) {
                color = 65280;
            }
            else {
                color = 16711680;
            }
            sb.append(this.recipe3Name + " x " + this.recipe3Need + " " + ColoredText.wrapColor("(" + owned + ")", color) + " " + (enough ? ("(" + GameUtils.text(903) + ")") : ("(" + GameUtils.text(11) + GameUtils.text(521) + ")")));
            sb.append("\n");
        }
        if (this.requiredStat1 > 0 || this.requiredStat2 > 0 || this.requiredStat3 > 0) {
            sb.append(statsHeader + ":");
            sb.append("\n");
        }
        if (this.requiredStat1 > 0) {
            // Threshold rows show the required value, then the current value in the met or unmet
            // colour, and add text 521 in brackets only when the player falls short.
            final boolean enough = player.fireAffinity >= this.requiredStat1;
            int color;
            if (enough) {
                color = 65280;
            }
            else {
                color = 16711680;
            }
            sb.append(GameUtils.text(397) + ":" + this.requiredStat1 + " / " + ColoredText.wrapColor("" + player.fireAffinity, color) + " " + (enough ? "" : ("(" + GameUtils.text(521) + ")")));
            sb.append("\n");
        }
        if (this.requiredStat2 > 0) {
            final boolean enough = player.waterAffinity >= this.requiredStat2;
            int color;
            if (enough) {
                color = 65280;
            }
            else {
                color = 16711680;
            }
            sb.append(GameUtils.text(398) + ":" + this.requiredStat2 + " / " + ColoredText.wrapColor("" + player.waterAffinity, color) + " " + (enough ? "" : ("(" + GameUtils.text(521) + ")")));
            sb.append("\n");
        }
        if (this.requiredStat3 > 0) {
            final boolean enough = player.earthAffinity >= this.requiredStat3;
            int color;
            if (enough) {
                color = 65280;
            }
            else {
                color = 16711680;
            }
            sb.append(GameUtils.text(399) + ":" + this.requiredStat3 + " / " + ColoredText.wrapColor("" + player.earthAffinity, color) + " " + (enough ? "" : ("(" + GameUtils.text(521) + ")")));
            sb.append("\n");
        }
        if (extended) {
            sb.append(GameUtils.text(1355));
        }
        else {
            sb.append(GameUtils.text(1277));
        }
        return sb.toString();
    }
}
