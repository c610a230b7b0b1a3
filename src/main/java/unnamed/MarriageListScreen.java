/*
 * Lists couples as a two-column table: the two names joined by "&", and their kind in brackets.
 * The title carries the page range from GameCanvas.listPage. Confirm always reports fireAction(0)
 * and back reports fireAction(1). getSelection returns null, so the listener finds the chosen
 * couple through selectedCouple and can build its message with the static describe.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// vi: ts=4 et sw=4 tw=0
//## MarriageListScreen
//## 新人列表
public final class MarriageListScreen extends Screen {
    // 新人数据
    private Vector members = new Vector();

    // 表格
    private ListView table;
    // 页面标题
    private static final int headerHeight = GameUtils.lineHeight + 4;

    // 绘制文本（用于当前页）
    private String title = "";

    public MarriageListScreen(Vector members) {
        // Type code 208 is stored in Screen.type.
        super((short) 208);
        this.members = members;
        this.buildView();
    }

    // 返回项目数
    public final int count() {
        // A null vector counts as 0, which keeps the title range computable.
        if (members == null)
            return 0;
        return members.size();
    }

    /**
     * The title range assumes pages of 20 and a zero-based listPage. With listPage 1 and 7
     * members it reads " (21-27)". With no members it reads " (21-20)".
     */
    private void buildView() {
        // 新人列表
        title = "新人列表";
        // 显示页码范围
        title += (" (" + ((GameCanvas.listPage * 20) + 1) + "-" + ((GameCanvas.listPage * 20) + count()) + ")");

        // 构建表格
        String[] titles = {"新婚夫妇", "已接受祝福"};
        // 构建数据
        Item3[] choices = new Item3[members.size()];
        // copyInto works here because the array is sized from the same vector. The array also
        // becomes the table's data source below, so rows and items stay aligned.
        members.copyInto(choices);
        String[][] data = new String[choices.length][2];
        for (int i = 0; i < choices.length; i++) {
            Item3 choice = choices[i];
            // The icon field is shown as the second partner's name.
            data[i][0] = choice.name + "&" + choice.icon;
            data[i][1] = "【" + choice.kind + "】";
        }
        // 创建表格
        table = ListView.createCentered(GameRenderer.screenWidth, GameRenderer.screenHeight - headerHeight + 2, titles, data);
        table.owner = this;
        table.setCompact(true);
        // 设置数据源
        table.items = choices;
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
     * Returns null without a table, without a selection, or when the selected item is not an
     * Item3.
     */
    public final Item3 selectedCouple() {
        if (table == null)
            return null;
        Object data = table.getSelectedItem();
        if (data == null)
            return null;
        if (!(data instanceof Item3)) {
            return null;
        }
        return (Item3) data;
    }

    /**
     * Depends only on the argument, not on this screen's state, so callers must pass a non-null
     * couple, for example from selectedCouple.
     */
    public static String describe(Item3 selected) {
        StringBuffer messageSb = new StringBuffer();
        messageSb.append(selected.name + "&" + selected.icon + ":");
        messageSb.append("\n");
        messageSb.append("我们刚结婚，祝福我们在婚后的日子更加幸福吧！在祝福我们的同时，我们也会给你一个时效增益效果！感谢你！");
        messageSb.append("\n");
        return messageSb.toString();
    }

    /**
     * Always null, so listeners cannot learn the choice from here.
     */
    public final String getSelection() {
        return null;
    }

    public final void onKey(int key, int state) {
        if (table != null) {
            // The table gets the key before the action is fired, so a listener reading
            // selectedCouple sees the updated row.
            table.onKey(key, state);
        }
        switch (key) {
        case 53:
        case 65536: {
            // Fired even when the list is empty, in which case selectedCouple returns null.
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

    public final void onTouch(int x, int y, byte action) {
        if (action == 0 || x < 0 || y < 0)
            return;
        if (table != null) {
            table.onTouch(x, y, action);
        }
    }

    /**
     * No animation runs, so ticks are ignored.
     */
    public final void onTick() {
    }
}
