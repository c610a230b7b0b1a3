/*
 * Holds one task or plot record read from a DataInputStream and turns it into styled text built
 * with ColoredText.wrapColor. read fills the basic fields and, when the slot byte is not negative,
 * the position, counts, prefixes and times used by getDetailText, getAltDetailText and
 * getFullText. Cost and time are computed from level, rank, duration and bonuses from the two
 * buildings that buildingId and buildingId2 look up in GameState.world. Static tables of four type
 * names and labels map status 1 to 4 to display text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// 任务/地块信息类
public final class TaskInfo {
    /**
     * Filled by read and returned by toArray; it is not used elsewhere here.
     */
    private int flags;
    /**
     * A negative value means read stopped before the upgrade fields, which leaves them at their
     * defaults.
     */
    private int slot;
    public byte kind;
    public byte type;
    public int index;
    public int level;
    public int rank;
    public long endTime;
    public int cost;
    public int duration;
    public byte status;
    public String nameA;
    public String nameB;
    public String nameC;
    public String nameD;
    public int buildingId;
    public int buildingId2;

    private static String[] STATUS_NAMES;
    private static String[] STATUS_LABELS;
    private int posX;
    private int posY;
    private int countW;
    private String prefixW;
    private int countH;
    private String prefixH;
    private int total;
    private int timeLeft;
    private int count;


    // 获取状态文本
    public final String getStatusText() {
        String str;
        // Status 0 is plain text, 1 is a countdown against endTime, 2 is shown in red, and any
        // other value gives "".
        switch (status) {
            case 0:
                str = GameUtils.text(972);
                return str;
            case 1:
                long l = System.currentTimeMillis();
                if (l >= endTime) {
                    // Once endTime has passed, the finished text is shown with suffix 969 when
                    // GameState.isSelfView() holds and with 970 otherwise.
                    if (GameState.isSelfView()) {
                        return ColoredText.wrapColor(GameUtils.text(968) + "(" +
                                GameUtils.text(969) + ")", 255);
                    } else {
                        return ColoredText.wrapColor(GameUtils.text(968) + "(" +
                                GameUtils.text(970) + ")", 255);
                    }
                } else {
                    // Remaining milliseconds are divided, then cast to int; 90500 ms left shows as
                    // 90 seconds.
                    int remainTime = (int) ((endTime - l) / 1000);
                    return "" +
                            ColoredText.wrapColor(SlotMenu.formatTime(remainTime, false), 255)
                            + "后完成";
                }
            case 2:
                if (GameState.isSelfView()) {
                    return ColoredText.wrapColor(GameUtils.text(971) + "(" +
                            GameUtils.text(974) + ")", 16711680);
                } else {
                    return ColoredText.wrapColor(GameUtils.text(971), 16711680);
                }
            default:
                return "";
        }
    }


    // 计算增长率
    public static int calcYield(int initValue, int coef, int minutes) {
        // minutes / 60 truncates to whole hours first, so under 60 minutes yields 0; for initValue
        // 10, coef 2 and 150 minutes: 150/60 = 2, 10*15*2*2 = 600, 600/120 = 5.
        return initValue * 15 * coef * (minutes / 60) / 120;
    }


    // 获得文本信息
    public final String getDetailText() {
        StringBuffer sb = new StringBuffer();
        sb.append(ColoredText.wrapColor(GameUtils.text(471), 0xff0000));
        sb.append("(");
        // Coordinates are shown in green (0xff00) with text 397 and 929 after them; the time line
        // uses timeLeft.
        sb.append(ColoredText.wrapColor("" + posX, 0xff00) +
                GameUtils.text(397));
        sb.append(",");
        sb.append(ColoredText.wrapColor("" + posY, 0xff00) +
                GameUtils.text(929));
        sb.append(")");
        sb.append("\n");
        sb.append(ColoredText.wrapColor(GameUtils.text(559) +
                        GameUtils.text(893), 0xff0000) + "：" +
                SlotMenu.formatTime(timeLeft, false));
        sb.append("\n");
        sb.append(ColoredText.wrapColor(GameUtils.text(252),
                0xff0000) + total);
        return sb.toString();
    }


    // 获得文本信息
    public final String getAltDetailText() {
        StringBuffer sb = new StringBuffer();
        sb.append(ColoredText.wrapColor(GameUtils.text(471), 0xff0000));
        sb.append("(");
        // A part appears only for a positive count, and the comma only when both parts appear; the
        // time line here uses count instead of timeLeft.
        if (countW > 0) {
            sb.append(prefixW +
                    ColoredText.wrapColor("X" + countW, 0xff00));
            if (countH > 0) sb.append(",");
        }
        if (countH > 0) {
            sb.append(prefixH +
                    ColoredText.wrapColor("X" + countH, 0xff00));
        }
        sb.append(")");
        sb.append("\n");
        sb.append(ColoredText.wrapColor(GameUtils.text(559) +
                        GameUtils.text(893), 0xff0000) + "：" +
                SlotMenu.formatTime(count, false));
        sb.append("\n");
        sb.append(ColoredText.wrapColor(GameUtils.text(252),
                0xff0000) + total);
        return sb.toString();
    }


    /**
     * True when read found the upgrade fields (the two ways of getDetailText/getAltDetailText);
     * a negative slot ends the record before them.
     */
    public final boolean hasUpgradeData() {
        return slot >= 0;
    }


    // 获得全文
    public final String getFullText() {
        // An empty string for a negative slot keeps the detail builders from showing fields read
        // never filled.
        if (slot < 0)
            return "";
        StringBuffer sb = new StringBuffer();
        sb.append(ColoredText.wrapColor("方式1", 16768550));
        sb.append("\n");
        sb.append(this.getDetailText());
        sb.append("\n");
        sb.append(ColoredText.wrapColor("方式2", 16768550));
        sb.append("\n");
        sb.append(this.getAltDetailText());
        return sb.toString();
    }


    // 返回基本字段的整型数组
    public final int[] toArray() {
        // The byte fields are sign-extended when widened to int.
        return (new int[]{kind, type, level, flags});
    }


    public TaskInfo() {
        nameA = "";
        nameB = "";
        nameC = "";
        nameD = "";
        // Prefixes stay null until read reaches the upgrade fields.
        prefixW = null;
        prefixH = null;
    }


    // 读取任务信息
    public final void read(DataInputStream dis) throws IOException {
        // The fields must be read in exactly this order to match the stream; the two reads whose
        // result is dropped skip an int each.
        kind = dis.readByte();
        type = dis.readByte();
        level = dis.readByte();
        flags = dis.readInt();
        if ((slot = dis.readByte()) < 0) {
            return;
        }
        posX = dis.readInt();
        posY = dis.readInt();
        dis.readInt();
        countW = dis.readInt();
        prefixW = dis.readUTF();
        dis.readInt();
        countH = dis.readInt();
        prefixH = dis.readUTF();
        total = dis.readInt();
        timeLeft = dis.readInt();
        count = dis.readInt();
    }


    // 计算花费（含建筑加成）
    public final int getCost(int count) {
        // The base cost is (level + 2*rank - 1) * 3; level 2 and rank 1 give 9. A building not
        // found adds no bonus.
        int orgCost = (level + (rank << 1) - 1) * 3;
        int totalBonus = 0;
        Item2 item = GameState.world.buildings.find(buildingId);
        Item2 item2 = GameState.world.buildings.find(buildingId2);
        if (item != null) {
            totalBonus = item.costBonus(orgCost);
        }
        if (item2 != null) {
            totalBonus += item2.costBonus(orgCost);
        }

        // 类型匹配时额外加成20%
        boolean falseKey = false;
        if (count == 3 && type == 4) falseKey = true;
        else if (count == 5 && type == 1) falseKey = true;
        else if (count == 2 && type == 2) falseKey = true;
        else if (count == 4 && type == 3) falseKey = true;
        if (falseKey == true) {
            totalBonus += orgCost * 20 / 100;
        }
        return orgCost + totalBonus;
    }


    // 获得总时间（含建筑加成）
    public final int getTotalTime() {
        int totalBonusPc = 0;
        Item2 item = GameState.world.buildings.find(buildingId);
        Item2 item2 = GameState.world.buildings.find(buildingId2);
        // Each building found adds its timeBonus for the base duration.
        if (item != null) totalBonusPc = item.timeBonus(duration);
        if (item2 != null) totalBonusPc += item2.timeBonus(duration);
        return (duration + totalBonusPc);
    }


    // 建筑加成的总时长（乘以60）
    public final int getTotalMinutes() {
        int totalBonusPc = 0;
        Item2 item = GameState.world.buildings.find(buildingId);
        Item2 item2 = GameState.world.buildings.find(buildingId2);
        if (item != null) totalBonusPc = item.bonusMinutes();
        if (item2 != null) totalBonusPc += item2.bonusMinutes();
        // Bonus minutes of 2 and 3 from the two buildings return 300.
        return totalBonusPc * 60;
    }


    // 返回 cost
    public final int getUnitCount() {
        return cost;
    }


    public static String getStatusName(int status) {
        String statusName = null;
        // Status is 1-based: 1 maps to the first name, and 0 or anything past 4 returns null.
        int idx = status - 1;
        if (idx >= 0 && idx < STATUS_NAMES.length) {
            statusName = STATUS_NAMES[idx];
        }
        return statusName;
    }

    /**
     * Names of plot types 1 to 4 in type order (GameCanvas dialog 150: the chosen row + 1 is
     * the type sent with xfarmcreate).
     */
    public static String[] typeNames() {
        String[] names = new String[STATUS_NAMES.length];
        // A copy is returned, so callers cannot change the shared table.
        System.arraycopy(STATUS_NAMES, 0, names, 0, names.length);
        return names;
    }

    /** The labels of the same types, in the same order (the text of dialog 150). */
    public static String[] typeLabels() {
        String[] labels = new String[STATUS_LABELS.length];
        System.arraycopy(STATUS_LABELS, 0, labels, 0, labels.length);
        return labels;
    }

    public static String getStatusLabel(int status) {
        String labelName = null;
        int idx = status - 1;
        if (idx >= 0 && idx < STATUS_LABELS.length) {
            labelName = STATUS_LABELS[idx];
        }
        return labelName;
    }

    static {
        // The texts are read once, when the class is initialized; both tables follow type order 1
        // to 4.
        TaskInfo.STATUS_NAMES = new String[]{GameUtils.text(944),
                GameUtils.text(941), GameUtils.text(943), GameUtils.text(942)};
        TaskInfo.STATUS_LABELS = new String[]{
                GameUtils.text(1294), GameUtils.text(1291), GameUtils.text(1293), GameUtils.text(1292)};
    }
}
