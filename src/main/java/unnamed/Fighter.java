package unnamed;

// vi: ts=4 et sw=4 tw=0
//## Fighter
//## 武将数据
public final class Fighter {
    public int id;
    public byte level;
    public String name;
    public String origin;
    public String homeTown;
    /**
     * A byte, so it never exceeds 127.
     */
    public byte rate;
    public int itemKind;
    public String itemName;
    public byte itemAmount;
    public int attackBonus;
    public int defenseBonus;
    public int speedBonus;
    public int hpBonus;
    public String note;
    public boolean selected = false;
    /**
     * The achievement's category, sent before its id in xachievereward and xsettitle.
     */
    public int categoryId;

    /**
     * At 100 or more it shows Strings.text(324) with a coloured Strings.text(954) label. Below 100
     * it shows a percentage such as "45%".
     */
    public final String describeRate() {
        if (rate >= 100) {
            return GameUtils.text(324) + ColoredText.wrapColor("(" + GameUtils.text(954) + ")", 16711680);
        }
        return rate + "%";
    }
}
