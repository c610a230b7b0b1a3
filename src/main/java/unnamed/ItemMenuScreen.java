/*
 * Screen 43 shows the Purchase entries left in DataLoader.entries as a titled list, with each
 * row's name and description. Keys and touches go first to the action popup and then to the tip
 * box, and reach the list only when neither is open. Confirming a row builds a popup whose options
 * depend on whether NetClient reports the item as purchased and whether its price is positive.
 * Choosing an option clears both overlays and calls fireAction with 16 or 17, and 65537 or 65540
 * with no popup open calls fireAction(1).
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 物品列表菜单界面类
public final class ItemMenuScreen extends Screen {
    private ListView list;    // 用户买的东西看板

    private ListWidget popup;    // 每个买的东西菜单
    private MessageBox tip;    // 提示


    // 构造函数...........................
    public ItemMenuScreen() {
        super((short) 43);
        // Without entries, list stays null; every method checks for that, so the screen paints and
        // handles nothing.
        if (DataLoader.entries != null && DataLoader.entries.size() > 0) {
            // 菜单项赋值
            Purchase ags[] = new Purchase[DataLoader.entries.size()];
            // 复制到数组
            DataLoader.entries.copyInto(ags);
            String listBoxCommands[] = {GameUtils.text(840), GameUtils.text(841)};
            String rowData[][] = new String[ags.length][2];
            for (int i = 0; i < ags.length; i++) {
                Purchase ag = ags[i];
                // A null entry leaves its row as two null strings.
                if (ag == null) continue;
                else {
                    rowData[i][0] = ag.name;
                    rowData[i][1] = ag.description;
                }
            }
            // 创建带标题的ListView实例
            list = ListView.createTitled(0, 0, GameRenderer.screenWidth,
                    GameRenderer.screenHeight, GameUtils.text(823), listBoxCommands, rowData);
            // The array, not DataLoader.entries, backs the list, so clearing entries in onShow
            // leaves the shown rows intact.
            list.items = ags;
            list.owner = this;
        }

    }


    // 离开界面时清空购买列表
    public final void onShow() {
        DataLoader.entries = null;
    }


    // 界面渲染
    public final void paint(Graphics g, int xOff, int yOff) {
        if (list != null) {
            list.paint(g, xOff, yOff);
        }
        if (tip != null) {
            tip.paint(g, xOff, yOff);
        }
        // The popup is painted last so it lies above the tip and the list.
        if (popup != null) {
            popup.paint(g);
        }
    }


    // 始终返回 null
    public final String getSelection() {
        return null;
    }


    // 触屏事件处理
    public final void onTouch(int pointX, int pointY, byte eventType) {
        // Event type 0 and negative coordinates are ignored.
        if (eventType == 0 || pointX < 0 || pointY < 0) {
            return;
        }
        Object obj = null;
        if (popup != null) {
            // A touch outside the popup goes to the tip if there is one, otherwise it is dropped.
            if ((obj = popup.findRegionAt(pointX, pointY)) != null) {
                popup.onTouch(pointX, pointY, eventType);
            } else if (tip != null) {
                tip.onTouch(pointX, pointY, eventType);
            }
        } else if (tip != null) {
            tip.onTouch(pointX, pointY, eventType);
        } else if (list != null) {
            list.onTouch(pointX, pointY, eventType);
        }
    }


    // 退出或者选择键触发的动作
    public final void onKey(int pointX, int pointY) {
        // 选择菜单交互
        if (popup != null) {
            int keyCode = pointX, itemIndex = pointY;
            String command = null;
            // With a popup open, pointX is the key code and pointY the item index. 65537 closes
            // both overlays without an action.
            if (keyCode == 65537) {
                this.popup = null;
                this.tip = null;
            } else if (keyCode == 65536 || keyCode == 53) {
                // Both overlays are cleared before fireAction runs, and the command is matched by
                // its text, so 842 and 983 both fire action 16.
                if ((command = popup.getSelection()) != null) {
                    this.popup = null;
                    this.tip = null;
                    // 各种点击逻辑
                    if (GameUtils.text(842).equals(command) ||
                            GameUtils.text(983).equals(command)) {
                        this.fireAction(16);
                    } else if (GameUtils.text(843).equals(command)) {
                        this.fireAction(17);
                    }
                }
            } else {
                // popup与tip同时存在且取升降
                if (this.tip != null &&
                        (keyCode == 52 || keyCode == 54)) {
                    this.tip.onKey(keyCode, itemIndex);
                } else {
                    this.popup.onKey(keyCode, itemIndex);
                }
            }
            // Returning here keeps keys from reaching the list while the popup is open.
            return;
        }
        if (list != null) {
            // The list sees the key before the switch, so a confirm uses its current selection.
            list.onKey(pointX, pointY);
        }
        // 选择和退出
        switch (pointX) {
            case 53:
            case 65536:
                // 弹出操作菜单
                Purchase ag = getSelectedItem();
                if (ag == null) return;

                String options[];
                Vector menuOptions = new Vector();
                // Option 43 is always first, 983 replaces 842 once the item is purchased, and 843
                // is added only for a positive price, giving two or three entries.
                menuOptions.addElement(GameUtils.text(43));
                if (NetClient.isPurchased(ag.id)) {
                    menuOptions.addElement(GameUtils.text(983));
                } else {
                    menuOptions.addElement(GameUtils.text(842));
                }
                if (ag.price > 0) {
                    menuOptions.addElement(GameUtils.text(843));
                }
                options = new String[menuOptions.size()];
                menuOptions.copyInto(options);
                popup = new ListWidget(options);
                popup.setParentWidget(this);
                popup.applyAltColors();
                break;
            case 65537:
            case 65540:
                this.fireAction(1);
                break;
        }
    }


    // 每帧更新
    public final void onTick() {
        if (list != null) {
            list.onTick();
        }
        if (tip != null) {
            tip.onTick();
        }
    }


    // 返回主控制器选中的购买对象
    public final Purchase getSelectedItem() {
        Object obj = null;
        if (list == null) {
            return null;
        }
        if ((obj = list.getSelectedItem()) == null) {
            return null;
        }
        if (!(obj instanceof Purchase)) {
            return null;
        } else {
            return (Purchase) obj;
        }
    }


    // 弹出选择菜单
    public final void showItemMenu() {
        Purchase ag = getSelectedItem();
        if (ag == null) return;

        // No menu opens without imageUrl; an empty imageUrl opens the menu but no tip.
        if (ag.imageUrl == null) {
            return;
        }
        String menuOptions[];
        int menuWidth;
        if (ag.price > 0) {
            menuOptions = new String[]{GameUtils.text(43),
                    GameUtils.text(843)};
        } else {
            menuOptions = new String[]{
                    GameUtils.text(43)};
        }

        // The width is the widest option plus 4, at least 100 and at most screenWidth - 20; on a
        // 240-pixel screen, a 60-pixel option gives 100 and a 300-pixel option gives 220. The
        // upper clamp runs second, so it wins on screens narrower than 120.
        if ((menuWidth = GameUtils.maxTextWidth(menuOptions) + 4) < 100) {
            menuWidth = 100;
        }

        if (menuWidth >= GameRenderer.screenWidth - 20) {
            menuWidth = GameRenderer.screenWidth - 20;
        }

        popup = new ListWidget(-1, GameRenderer.centerY + 5,
                menuWidth, GameRenderer.centerY - 10, menuOptions);
        popup.setParentWidget(this);
        popup.applyAltColors();
        if (ag.imageUrl.equals("")) {
            return;
        }
        tip = MessageBox.createCentered(null, ag.imageUrl);
    }

}
