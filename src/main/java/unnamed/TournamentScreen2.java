/*
 * Shows one tournament round as a table of pairings, with the left names, a fixed middle cell and
 * the right names in each row. The results vector supplies five elements in a fixed order: the
 * round, an int value array, the left names, an int array whose length sets the row count, and the
 * right names. Confirm reports fireAction(0) and back reports fireAction(1), and the listener can
 * read the chosen row's value through selectedValue.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// vi: ts=4 et sw=4 tw=0
//## TournamentScreen2
//## 天下武斗会现场报道页
public final class TournamentScreen2 extends Screen {
    // 表格
    private ListView table;
    // 页面标题
    private static final int headerHeight = GameUtils.lineHeight + 4;

    // 绘制文本（用于当前页）
    private String title = "";

    private String eventName = "";
    private String round; // 轮次
    private String[] leftNames; // 左边 阵营
    private String[] rightNames; // 右边 阵营
    private int[] values;
    private int[] counts;
    private int size;

    public TournamentScreen2(Vector results, String eventName) {
        // Type code 199 is stored in Screen.type.
        super((short) 199);
        new Vector();
        this.eventName = eventName;

        // With fewer than five elements the fields stay unset and size stays 0, so buildView makes
        // a table with no rows.
        if (results != null && results.size() >= 5) {
            round = results.elementAt(0).toString();
            values = (int[]) results.elementAt(1);
            leftNames = (String[]) results.elementAt(2);
            counts = (int[]) results.elementAt(3);
            rightNames = (String[]) results.elementAt(4);
            // The row count comes from the counts array, so leftNames and rightNames need at least
            // that many entries.
            size = counts.length;
        }
        buildView();
    }

    public final int selectedValue() {
        // Indexes the values array by the table's highlighted row, so values must be at least as
        // long as the row count.
        return values[table.selectedIndex];
    }

    private void buildView() {
        title = "天下武斗会现场报道";

        // 构建表格
        String[] headers = {"", eventName + "第" + round + "轮比赛", ""};
        // 构建数据
        String[][] data = new String[size][3];
        for (int i = 0; i < size; i++) {
            data[i][0] = leftNames[i];
            data[i][1] = "对阵";
            data[i][2] = rightNames[i];
        }
        // 创建表格
        table = ListView.createCentered(GameRenderer.screenWidth, GameRenderer.screenHeight - headerHeight + 2, headers, data);
        table.owner = this;
        table.setCompact(true);
    }

    public final void onShow() {
    }

    public final void paint(Graphics g, int width, int height) {
        GameRenderer.drawTitledPanel(g, title, 0, 0, GameRenderer.screenWidth, headerHeight, 1);
        if (table != null) {
            table.posY = headerHeight - 2;
            table.paint(g, width, height);
        }
    }

    /**
     * Always an empty string, so listeners use selectedValue to find the chosen row.
     */
    public final String getSelection() {
        return "";
    }

    public final void onTouch(int x, int y, byte action) {
        if (action == 0 || x < 0 || y < 0)
            return;
        if (table != null) {
            table.onTouch(x, y, action);
        }
    }

    public final void onKey(int key, int state) {
        if (table != null) {
            // The table moves its selection before the action fires, so selectedValue reflects the
            // key just pressed.
            table.onKey(key, state);
        }
        switch (key) {
        case 65536:
        case 53: {
            fireAction(0);
            break;
        }
        case 65537:
        case 65540: {
            fireAction(1);
            break;
        }
        default:
        }
    }

    public final void onTick() {
        if (table != null) {
            table.onTick();
        }
    }
}
