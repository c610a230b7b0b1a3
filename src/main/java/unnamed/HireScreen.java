/*
 * Shows a page of hireable units as a three-column table of name, level and cost, under a title
 * built from the current filter options and the page range. Confirm on a selected unit opens a
 * centered menu. Choosing an entry other than text(43) reports fireAction(0) while the menu is
 * still set, so the listener can read it through getSelection. buildConfirmText then composes the
 * cost prompt, comparing each cost with the local player's matching affinity.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// vi: ts=4 et sw=4 tw=0
//## HireScreen
//## 佣兵雇佣列表页
public final class HireScreen extends Screen {
    private Vector items = new Vector();

    private ListView table;
    private ListWidget menu;

    private static final int headerHeight = GameUtils.lineHeight + 4;
    private String title = "";

    public HireScreen(Vector items) {
        // Type code 194 is stored in Screen.type.
        super((short) 194);
        this.items = items;

        // buildView reads the items field, so it must run after the assignment above.
        this.buildView();
    }

    public final void onShow() {
    }

    public final void paint(Graphics g, int width, int height) {
        GameRenderer.drawTitledPanel(g, title, 0, 0, GameRenderer.screenWidth, headerHeight, 1);
        if (table != null) {
            // posY is reset on every paint so the table overlaps the header's last 2 pixels. The
            // +2 in the table height in buildView matches this offset.
            table.posY = headerHeight - 2;
            table.paint(g, width, height);
        }
        if (menu != null) {
            menu.paint(g, width, height);
        }
    }

    /**
     * Returns the highlighted menu entry, or null when no menu is open.
     */
    public final String getSelection() {
        if (menu == null)
            return null;
        return menu.getSelection();
    }

    public final void onTouch(int x, int y, byte action) {
        if (action == 0 || x < 0 || y < 0)
            return;
        // Touches go to the menu when it is open, and otherwise to the table.
        if (menu != null) {
            menu.onTouch(x, y, action);
        } else if (table != null) {
            table.onTouch(x, y, action);
        }
    }

    public final void onKey(int key, int state) {
        if (menu != null) {
            // 65537 closes the menu without notifying the listener. So does choosing text(43).
            if (key == 65537) {
                menu = null;
                return;
            }
            if (key == 65536 || key == 53) {
                String selected = menu.getSelection();
                if (GameUtils.text(43).equals(selected)) {
                    menu = null;
                    return;
                }
                // The listener is notified before the menu is cleared so getSelection still
                // reports the choice.
                fireAction(0);
                menu = null;
                return;
            }
            menu.onKey(key, state);
            return;
        }
        if (table != null) {
            // The table gets the key first, so the recruit read below reflects any selection
            // change the same key caused.
            table.onKey(key, state);
        }
        switch (key) {
        case 53:
        case 65536: {
            // The menu opens only when the selected row holds a Unit.
            Unit recruit = getSelectedRecruit();
            if (recruit != null) {
                Vector choices = new Vector();
                // text(98) appears only past the first page (cameraY above 0). text(97) appears
                // when the page is full at 20 or more items.
                if (GameCanvas.cameraY > 0)
                    choices.addElement(GameUtils.text(98));
                choices.addElement("查看自我介绍");
                choices.addElement(GameUtils.text(146));
                // The hire entry's wording depends on whether GameCanvas.currentTab is 4.
                if (GameCanvas.currentTab == 4) {
                    choices.addElement(GameUtils.text(55) + "出租"); // 出租
                } else {
                    choices.addElement(GameUtils.text(54) + "雇佣"); // 雇佣
                }
                if (items.size() >= 20)
                    choices.addElement(GameUtils.text(97));
                if (choices.size() != 0) {
                    String[] options = new String[choices.size()];
                    choices.copyInto(options);
                    // The width is the widest entry plus 4, raised to at least 100, then capped at
                    // screenWidth - 20. For example, on a 240-wide screen a widest entry of 150
                    // gives 154, and one of 250 gives 220. The cap is applied last, so it wins on
                    // screens narrower than 120.
                    int w = GameUtils.maxTextWidth(options) + 4;
                    if (w < 100)
                        w = 100;
                    if (w >= GameRenderer.screenWidth - 20) {
                        w = GameRenderer.screenWidth - 20;
                    }
                    // The menu's vertical placement and height both come from centerY: it starts 5
                    // pixels below the center and is 10 pixels shorter than centerY.
                    menu = new ListWidget(-1, GameRenderer.centerY + 5, w, GameRenderer.centerY - 10, options);
                    menu.setParentWidget(this);
                    menu.applyAltColors();
                }
            }
            break;
        }
        case 65537:
        case 65540:
            fireAction(1);
            break;
        }
    }

    public final void onTick() {
        if (table != null) {
            table.onTick();
        }
    }

    public final Unit getSelectedRecruit() {
        if (table == null)
            return null;
        Object data = table.getSelectedItem();
        if (data == null)
            return null;
        if (!(data instanceof Unit)) {
            return null;
        }
        return (Unit) data;
    }

    /**
     * Returns "" when nothing is selected. Each of the three costs adds two lines, but only when
     * it is positive: the required amount, colored by whether the matching affinity field covers
     * it, and the current holding read through getStat with codes 15, 16 and 17.
     */
    public final String buildConfirmText() {
        if (getSelectedRecruit() == null)
            return "";
        // 取得佣兵
        Unit recruit = getSelectedRecruit();
        // 取得雇佣所需资源
        int hireCostA = recruit.costA;
        int hireCostB = recruit.costB;
        int hireCostC = recruit.costC;

        // 提示文本
        String borderStr = "您确认雇佣该佣兵吗？";
        StringBuffer promptSb = new StringBuffer();
        promptSb.append(borderStr).append("\n");
        if (hireCostA > 0) {
            promptSb.append(GameUtils.text(245)).
                    append(ColoredText.wrapColor(hireCostA + "",
                            DataLoader.localPlayer.fireAffinity >= hireCostA ? 65280 : 16711680)).append("\n");
            promptSb.append("现拥有(" + GameUtils.text(397) + ")").append(":").append(DataLoader.localPlayer.getStat((byte) 15)).append("\n");
        }
        if (hireCostB > 0) {
            promptSb.append(GameUtils.text(246)).
                    append(ColoredText.wrapColor(hireCostB + "",
                            DataLoader.localPlayer.waterAffinity >= hireCostB ? 65280 : 16711680)).append("\n");
            promptSb.append("现拥有(" + GameUtils.text(398) + ")").append(":").append(DataLoader.localPlayer.getStat((byte) 16)).append("\n");
        }
        if (hireCostC > 0) {
            promptSb.append(GameUtils.text(247)).
                    append(ColoredText.wrapColor(hireCostC + "",
                            DataLoader.localPlayer.earthAffinity >= hireCostC ? 65280 : 16711680)).append("\n");
            promptSb.append("现拥有(" + GameUtils.text(399) + ")").append(":").append(DataLoader.localPlayer.getStat((byte) 17)).append("\n");
        }
        // trim drops the trailing newline left by the last appended line.
        return promptSb.toString().trim();
    }

    // -----------------------------------------------------------------------

    private void buildView() {
        // On an empty list or out-of-range filter flags 0 or 3, the method returns early, leaving
        // the table null and the title empty. paint then draws only an empty header.
        if (items == null || items.size() <= 0)
            return;
        if (GameUtils.defaultFlags[0] < 0 || GameUtils.defaultFlags[0] >= GameUtils.optionTable[0].length)
            return;
        if (GameUtils.defaultFlags[3] < 0 || GameUtils.defaultFlags[3] >= GameUtils.optionTable[3].length)
            return;

        // 标题：筛选条件及页码范围
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append(GameUtils.optionTable[0][GameUtils.defaultFlags[0]]);
        sb.append(") ");
        // Filter 0 is always shown in the title. Filters 1 to 3 are shown only when their flag is
        // nonzero.
        for (int i = 1; i < 4; i++) {
            if (GameUtils.defaultFlags[i] != 0) {
                sb.append("(");
                sb.append(GameUtils.optionTable[i][GameUtils.defaultFlags[i]]);
                sb.append(") ");
            }
        }
        sb.append("雇佣");
        sb.append("(");
        // The range assumes 20 items per page. For example, cameraY 2 yields "(41--60)".
        sb.append((GameCanvas.cameraY * 20) + 1);
        sb.append("--");
        sb.append((GameCanvas.cameraY + 1) * 20);
        sb.append(")");
        title = sb.toString();

        // 第二列标题
        String strPos = GameUtils.optionTable[4][GameUtils.defaultFlags[4]];
        // Flag 4 picks the second column's header, and value 0 falls back to text(586).
        if (GameUtils.defaultFlags[4] == 0) {
            strPos = GameUtils.text(586);
        }
        // 构建表格
        String[] titles = {"姓名", strPos, "价格"};
        // 构建数据
        Unit[] choices = new Unit[items.size()];
        items.copyInto(choices);
        String[][] data = new String[choices.length][3];
        for (int i = 0; i < choices.length; i++) {
            Unit choice = choices[i];
            if (choice != null) {
                data[i][0] = choice.name;
                data[i][1] = ("" + choice.level);
                String costStr = GameUtils.buildCountText(choice.costA, choice.costB, choice.costC, "", "", true);
                // When buildCountText returns an empty string, text(329) is shown in its place.
                data[i][2] = (costStr.length() == 0) ? GameUtils.text(329) : costStr;
            }
        }
        // 创建表格
        table = ListView.createCentered(GameRenderer.screenWidth, GameRenderer.screenHeight - headerHeight + 2, titles, data);
        table.owner = this;
        table.setCompact(true);
        // 设置数据源
        table.items = choices;
    }
}
