/*
 * Shows a list of fighters as a two-column table and lets the player open a detail view or an
 * action menu for the selected one. The table, the detail panel and the popup menu are stacked
 * layers, and input always goes to the topmost one: the popup first, then the detail panel, then
 * the table. A popup of type 0 is the list's menu, and its entry text(124) builds the detail text
 * in place. A popup of type 1 belongs to the open detail panel. Any other menu choice is passed to
 * the listener through fireAction(0) while the popup still exists, so the listener can read the
 * choice through getSelection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// vi: ts=4 et sw=4 tw=0
//## FighterListScreen
//## 武将列表页
public final class FighterListScreen extends Screen {
    // 页面标题
    private static final int headerHeight = GameUtils.lineHeight + 4;

    // 表头
    private static String[] menuItems = {GameUtils.text(951), GameUtils.text(869)};

    // 绘制文本（用于当前页）
    private String title;

    // 绘制文本（用于选中武将）
    private String selectedTitle;

    // 选中武将详细信息
    private MessageBox detailPanel;

    // 表格
    private ListView table;
    // 操作区菜单
    private ListWidget popup;

    public FighterListScreen(Vector fighters) {
        // Type code 160 is stored in Screen.type.
        super((short) 160);
        // 构建数据
        Fighter[] choices = new Fighter[fighters.size()];
        // The array is sized from the vector, so copyInto fills it exactly. The same array later
        // becomes the table's data source, so row i and item i refer to the same fighter.
        fighters.copyInto(choices);
        String[][] data = new String[choices.length][2];
        for (int i = 0; i < choices.length; i++) {
            // A null entry leaves both cells of its row null rather than skipping the row, which
            // keeps row indexes aligned with the items array.
            Fighter choice = (Fighter) fighters.elementAt(i);
            if (choice != null) {
                // 姓名(等级)
                data[i][0] = choice.name + "(" + choice.level + GameUtils.text(242) + ")";
                // describeRate gives a plain "N%" below 100, and above that a fixed text plus a
                // colored suffix.
                data[i][1] = choice.describeRate();
            }
        }
        // 创建表格
        table = ListView.createTable(0, headerHeight, GameRenderer.screenWidth, GameRenderer.screenHeight - headerHeight, menuItems, data);
        // Owner lets the table refer back to this screen.
        table.owner = this;
        // 设置数据源
        table.items = choices;

        // 页码并格式化
        String pageText = StringTables.replacePlaceholder(GameUtils.text(830), "" + (GameCanvas.retries + 1));
        title = GameUtils.text(950) + " " + pageText;
    }

    public final void onShow() {
    }

    /**
     * Layers are drawn bottom to top, so the detail panel covers the table and the popup covers
     * both.
     */
    public final void paint(Graphics g, int width, int height) {
        // 标题
        String t = title;
        // While details are open, the header shows the fighter's name instead of the page title.
        if (detailPanel != null) {
            t = selectedTitle;
        }
        GameRenderer.drawTitledPanel(g, t, 0, 0, GameRenderer.screenWidth, headerHeight, 1);
        if (table != null) {
            table.paint(g, width, height);
        }
        // 画详情
        if (detailPanel != null)
            detailPanel.paint(g, width, height);
        // 画操作区菜单
        if (popup != null)
            popup.paint(g);
    }

    /**
     * Returns the highlighted popup entry, or null when no popup is open. Listeners call this
     * during fireAction(0).
     */
    public final String getSelection() {
        if (popup != null) {
            return popup.getSelection();
        }
        return null;
    }

    public final void onKey(int key, int state) {
        if (popup != null) {
            // Key 65537 only dismisses the popup. The detail panel, if open, stays open.
            if (key == 65537) {
                popup = null;
                return;
            }
            // Keys 65536 and 53 both act as confirm everywhere on this screen.
            if (key == 65536 || key == 53) {
                String selected = popup.getSelection();
                if (popup.type == 0) {
                    if (GameUtils.text(124).equals(selected))
                    {
                        // The popup is cleared before the details are built, so the detail panel
                        // becomes the top layer.
                        popup = null;
                        // 取得选中项
                        Fighter fighter = getSelectedFighter();
                        if (fighter != null) {
                            // 显示武将详情
                            // 基本信息
                            StringBuffer messageSb = new StringBuffer();
                            messageSb.append(GameUtils.text(951) + GameUtils.text(586));
                            messageSb.append(":" + fighter.level);
                            messageSb.append("\n");
                            messageSb.append(GameUtils.text(471) + ":" + fighter.origin + GameUtils.text(472) + fighter.homeTown + ")");
                            messageSb.append("\n");
                            messageSb.append(GameUtils.text(471) + GameUtils.text(968));
                            messageSb.append(":" + fighter.describeRate());
                            messageSb.append("\n");
                            Fighter data = fighter;
                            StringBuffer detailSb = new StringBuffer();
                            // Bonus lines are numbered only among those present. For example,
                            // hpBonus 0, attackBonus 5 and defenseBonus 3 give attack the number 1
                            // and defense the number 2.
                            int count = 0;
                            if (data.hpBonus > 0) {
                                count++;
                                detailSb.append(GameUtils.text(877));
                                detailSb.append(count);
                                detailSb.append(":");
                                detailSb.append(ColoredText.wrapColor(GameUtils.localizedAt(11) + data.hpBonus, 40764));
                                detailSb.append("\n");
                            }
                            if (data.attackBonus > 0) {
                                count++;
                                detailSb.append(GameUtils.text(877));
                                detailSb.append(count);
                                detailSb.append(":");
                                detailSb.append(ColoredText.wrapColor(GameUtils.localizedAt(15) + data.attackBonus, 40764));
                                detailSb.append("\n");
                            }
                            if (data.defenseBonus > 0) {
                                count++;
                                detailSb.append(GameUtils.text(877));
                                detailSb.append(count);
                                detailSb.append(":");
                                detailSb.append(ColoredText.wrapColor(GameUtils.localizedAt(16) + data.defenseBonus, 40764));
                                detailSb.append("\n");
                            }
                            if (data.speedBonus > 0) {
                                count++;
                                detailSb.append(GameUtils.text(877));
                                detailSb.append(count);
                                detailSb.append(":");
                                detailSb.append(ColoredText.wrapColor(GameUtils.localizedAt(17) + data.speedBonus, 40764));
                                detailSb.append("\n");
                            }
                            // The item line appears only when itemKind is positive. The " x N"
                            // suffix is added only for amounts above 1, so a single item shows
                            // just its name.
                            if (data.itemKind > 0) {
                                count++;
                                detailSb.append(GameUtils.text(877));
                                detailSb.append(count);
                                detailSb.append(":");
                                detailSb.append(ColoredText.wrapColor(data.itemName, 40764));
                                if (data.itemAmount > 1) {
                                    detailSb.append(" x ");
                                    detailSb.append(ColoredText.wrapColor("" + data.itemAmount, 40764));
                                }
                                detailSb.append("\n");
                            }
                            // 附注（如果有的话）
                            if (fighter.note != null && !"".equals(fighter.note)) {
                                detailSb.append("\n");
                                detailSb.append(GameUtils.text(955));
                                detailSb.append(":");
                                detailSb.append(ColoredText.wrapColor(fighter.note, 255));
                            }
                            messageSb.append(detailSb.toString());

                            // 详情窗口
                            detailPanel = new MessageBox(1);
                            detailPanel.setColors(-1, -1, 4865844, 16710070);
                            // The panel fills the area below the header, which is the same
                            // rectangle the table uses.
                            detailPanel.showAt(messageSb.toString(), 0, headerHeight, GameRenderer.screenWidth, GameRenderer.screenHeight - headerHeight);

                            // 标题（武将姓名）
                            selectedTitle = fighter.name;
                        }
                    } else {
                        // The listener is notified before the popup is cleared, so getSelection
                        // still returns the chosen text during the callback.
                        fireAction(0);
                        popup = null;
                    }
                } else if (popup.type == 1) // 详情窗口的操作菜单
                 {
                    // text(43) alone closes only the menu. text(43) followed by text(950) also
                    // closes the detail panel and returns to the list.
                    if (GameUtils.text(43).equals(selected)) {
                        popup = null;
                    } else if ((GameUtils.text(43) + GameUtils.text(950)).equals(selected))
                     {
                        // 返回列表
                        popup = null;
                        detailPanel = null;
                    } else {
                        // Unrecognised entries in the detail menu, such as the item or rate
                        // options, go to the listener the same way as on the list menu.
                        fireAction(0);
                        popup = null;
                    }
                } else {
                    popup.onKey(key, state);
                }
            } else {
                // Non-confirm keys move the highlight inside the popup.
                popup.onKey(key, state);
            }
            return;
        }
        if (detailPanel != null) {
            // With no popup open, 65537 closes the detail panel itself.
            if (key == 65537) {
                // 关闭武将信息窗口
                detailPanel = null;
                return;
            }
            if (key == 65536 || key == 53) {
                Fighter f = getSelectedFighter();
                if (f != null) {
                    // 操作区菜单
                    Vector items = new Vector();
                    items.addElement(GameUtils.text(43));
                    items.addElement(GameUtils.text(43) + GameUtils.text(950));
                    // The extra entries follow the data. An item entry is added only when itemKind
                    // is above 0, and text(953) only for rate 100 or more, the same threshold
                    // describeRate uses.
                    if (f.itemKind > 0) {
                        items.addElement(GameUtils.text(692));
                    }
                    if (f.rate >= 100) {
                        items.addElement(GameUtils.text(953));
                    }
                    String[] data = new String[items.size()];
                    items.copyInto(data);
                    popup = new ListWidget(data);
                    popup.setParentWidget(this);
                    popup.type = 1;
                    popup.applyAltColors();
                }
            } else {
                // Other keys go to the message box, for example to scroll a long detail text.
                detailPanel.onKey(key, state);
            }
            return;
        }
        // 转发按键输入到列表
        if (table != null) {
            // The table gets every key first, including confirm, so the selection is already
            // current when getSelectedFighter runs below.
            table.onKey(key, state);
        }

        switch (key) {
        case 53:
        case 65536: {
            // 弹出操作列表
            Vector items = new Vector();
            // text(98) is offered only past the first page (retries above 0). text(97) is offered
            // only when the page holds at least 10 rows.
            if (GameCanvas.retries > 0)
                items.addElement(GameUtils.text(98));
            int rows = table.getRowCount();
            if (rows >= 10)
                items.addElement(GameUtils.text(97));
            items.addElement(GameUtils.text(124));
            // 找出选择的项目
            Fighter f = getSelectedFighter();
            if (f != null) {
                // This entry depends on the highlighted fighter and is skipped when no Fighter is
                // selected.
                if (f.rate >= 100) {
                    items.addElement(GameUtils.text(953));
                }
            }
            String[] data = new String[items.size()];
            items.copyInto(data);
            popup = new ListWidget(data);
            popup.setParentWidget(this);
            popup.type = 0;
            popup.applyAltColors();
            break;
        }
        case 65537:
        case 65540: {
            // Keys 65537 and 65540 report action 1 to the listener. There is no local state to
            // clear first, because this branch runs only with no popup and no panel open.
            fireAction(1);
            break;
        }
        default:
        }
    }

    public final void onTouch(int x, int y, byte action) {
        // Action 0 and negative coordinates are ignored. Only the topmost layer receives a touch.
        if (action == 0 || x < 0 || y < 0)
            return;
        // 转发输入事件
        if (popup != null) {
            popup.onTouch(x, y, action);
            return;
        }
        if (detailPanel != null) {
            detailPanel.onTouch(x, y, action);
            return;
        }
        if (table != null) {
            table.onTouch(x, y, action);
        }
    }

    public final void onTick() {
        // Only the detail panel is ticked. The table gets no ticks from this screen.
        if (detailPanel != null) {
            detailPanel.onTick();
        }
    }

    /**
     * Returns null when there is no table, no selected row, or the selected item is not a Fighter.
     */
    public final Fighter getSelectedFighter() {
        if (table == null)
            return null;
        Object data = table.getSelectedItem();
        if (data == null)
            return null;
        if (!(data instanceof Fighter)) {
            return null;
        }
        return (Fighter) data;
    }
}
