/*
 * Shows the player's hired units as a scrolling list under a title that shows the selected
 * position. Each row is a 25-pixel name header over a detail block with a stat, battle status,
 * remaining time, an animated frame and two bars. recalcLayout derives count, rowHeight and
 * visibleCount from the items vector and must run again after the vector changes. paint draws rows
 * from scrollOffset and registers a touch region for each row and scroll arrow. Keys and taps move
 * selectedIndex and scrollOffset together, and confirming on a unit opens a five-option popup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

//
// 雇佣兵列表面板
//
// HireListPanel 继承 Screen，可滚动列表
// 支持上下选择、点击选择及选项菜单（取消雇佣/复原HP/MP 等）
//
public final class HireListPanel extends Screen {

    /**
     * Holds Unit objects (paint and getSelected cast each element); the constructor replaces this
     * default vector with the caller's one.
     */
    public Vector items = new Vector();

    /**
     * Copy of items.size() taken by recalcLayout; removals leave it unchanged until recalcLayout
     * runs again.
     */
    public int count;
    public int selectedIndex;
    /**
     * Index of the first painted row; key navigation keeps selectedIndex between scrollOffset and
     * scrollOffset + visibleCount - 1.
     */
    public int scrollOffset;

    private int rowHeight;
    private int visibleCount;
    /**
     * Inset at top and bottom used by recalcLayout; the constructor raises it to the arrow icon
     * height plus 2 when that icon is loaded.
     */
    private int margin = 3;
    private boolean scrollable = false;
    /**
     * Height of the detail block below each 25-pixel row header; the two bars sit 27 and 18 pixels
     * above its bottom.
     */
    private int detailHeight = GameUtils.lineHeight + 27 + 20;
    private ListWidget popupMenu = null;
    /**
     * Non-null only during the fireAction(0) call made when a popup choice is confirmed, so the
     * listener can read the choice through getSelection.
     */
    private String pendingResult = null;

    public HireListPanel(Vector items) {
        super((short) 190);
        this.items = items;
        if (GameRenderer.iconRight != null) {
            margin = GameRenderer.iconRight.getHeight() + 2;
        }
        // The inherited counter and padding serve as this panel's height and width, so the list
        // fills the screen.
        counter = GameRenderer.screenHeight;
        padding = GameRenderer.screenWidth;
        // Must come after the margin and size assignments, because recalcLayout reads counter and
        // margin.
        recalcLayout();
    }

    public final void onShow() {
    }

    // ========== 渲染 ==========

    public final void paint(Graphics g, int scrollY, int offsetY) {
        g.setColor(0xd6b881);
        g.fillRect(posX, posY, padding, counter);
        // Rows start just below the 25-pixel title bar.
        int curY = 25;
        // 标题栏
        GameRenderer.drawTitledPanel(g,
            "我的雇佣兵列表" + "(" + (selectedIndex + 1) + "/" + count + ")",
            0, 0, GameRenderer.screenWidth, 25, 1);
        // The loop stops at whichever ends first, the visible window or the vector, so a
        // visibleCount left over from a longer list cannot read past the end.
        for (int i = this.scrollOffset;
             i < this.scrollOffset + visibleCount && i < items.size();
             i++) {
            Unit item = (Unit) items.elementAt(i);
            if (item == null) continue;
            // The animation frame is built on first paint and kept on the unit for later frames.
            if (item.frame == null) {
                item.frame = item.buildFrame(false);
            }
            int centerY = curY + (rowHeight / 2);
            g.fillRect(posX, curY, padding, rowHeight);
            g.setColor(0x000000);
            GameRenderer.drawTitledPanel(g,
                item.name + "  " + GameUtils.typeNames[item.typeIndex] + "  "
                    + GameUtils.text(GameUtils.resourceIds[item.idIndex]),
                posX, curY, padding, 25, 1);
            renderDetailRow(g, i, posX + 10, curY + 25, padding, detailHeight, item);
            if (i == selectedIndex) {
                GameRenderer.drawIconByType(g, posX, centerY, 6, 1);
            }
            // The region key is the row's index into items, which onTouch compares with
            // selectedIndex.
            addRegion(new Integer(i), posX, curY, padding, rowHeight);
            curY += rowHeight;
        }
        // Arrow regions use items.size() for up and items.size() + 1 for down, keys no row can
        // have; the up region is registered whenever scrolling is on, even while its arrow is
        // hidden at offset 0.
        if (scrollable) {
            if (this.scrollOffset > 0) {
                GameRenderer.drawIconByType(g,
                    posX + padding / 2, posY, 17, 2);
            }
            addRegion(new Integer(items.size()),
                posX + padding / 2 - GameRenderer.iconRight.getWidth() / 2,
                posY, GameRenderer.iconRight.getWidth(),
                GameRenderer.iconRight.getHeight());
            // The down arrow shows only while rows remain below the window; with 5 items, 3
            // visible and offset 2 it is hidden.
            if (this.scrollOffset + visibleCount < count) {
                int arrowY = posY + counter - margin;
                GameRenderer.drawIconByType(g,
                    posX + padding / 2, arrowY, 17, 3);
                addRegion(new Integer(items.size() + 1),
                    posX + padding / 2
                        - GameRenderer.iconRight.getWidth() / 2,
                    arrowY,
                    GameRenderer.iconRight.getWidth(),
                    GameRenderer.iconRight.getHeight());
            }
        }
        // Painted last so the popup overlays the list.
        if (popupMenu != null) {
            popupMenu.paint(g, scrollY, offsetY);
        }
    }

    // 绘制单个雇佣兵的详细信息行
    private void renderDetailRow(Graphics g, int idx, int x, int y, int width, int height, Unit item) {
        if (item == null) return;
        // The selected unit's detail block gets a darker fill than the others.
        if (idx == selectedIndex) {
            g.setColor(0xdbdea3);
        } else {
            g.setColor(0xfef1c2);
        }
        g.fillRect(0, y, width, height);
        int dataX = x + 35;
        String hpLabel = GameUtils.text(10) + item.getStat((byte) 10);
        g.setColor(0xa5323f);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so the y value is the bottom of the text.
        g.drawString(hpLabel, x + dataX, y + GameUtils.lineHeight, 36);
        // The battle status follows the stat label with a 10-pixel gap, measured with the same
        // small font.
        int combatX = dataX + GameUtils.smallFont.stringWidth(hpLabel) + 10;
        String combatText;
        if (isInBattle(item)) {
            combatText = "  " + ColoredText.wrapColor(
                "出战", 0xff0000);
        } else {
            combatText = "  未出战";
        }
        ColoredText.of(combatText).draw(g, combatX, y + GameUtils.lineHeight, 36);
        // 剩余时间
        g.setColor(0xa5323f);
        String timeLabelStr = ColoredText.wrapColor("剩余时间:", 0xff0000);
        String timeDataStr = timeLabelStr + item.remainingTime + GameUtils.text(524);
        ColoredText timeDataCT = ColoredText.of(timeDataStr);
        timeDataCT.draw(g, x * 2 + 35, y + GameUtils.lineHeight * 2, 36);
        GameUtils.smallFont.stringWidth(timeDataStr); // result unused

        if (item.frame != null) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // The clip is widened to the whole screen so the animation is not cut by the caller's
            // clip, then restored so later drawing keeps it.
            g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            item.frame.advance();
            item.frame.setVisible(true);
            item.frame.paint(g, x + 10 + 10, y + rowHeight / 2);
            g.setClip(clipX, clipY, clipW, clipH);
        }
        // Two 50 by 5 bars near the block's bottom: the first shows stat 0 against stat 2, the
        // second stat 1 against stat 3.
        GameRenderer.drawProgressItem(g,
            x + 20 + 15, y + height - 27,
            50, 5,
            GameRenderer.statIcons[0], 0x450338,
            0xffbb00, 0xa5323f,
            item.getStat((byte)0), item.getStat((byte)2), true, true);
        GameRenderer.drawProgressItem(g,
            x + 20 + 15, y + height - 18,
            50, 5,
            GameRenderer.statIcons[1], 0x450338,
            0x16b7ff, 0x474cf6,
            item.getStat((byte)1), item.getStat((byte)3), true, true);
    }

    // ========== 辅助 ==========

    private static boolean isInBattle(Unit player) {
        // Units are matched by id against the canvas choiceForm entries; with no choiceForm
        // nothing counts as in battle.
        if (MainMidlet.gameCanvas.choiceForm == null) return false;
        int size = MainMidlet.gameCanvas.choiceForm.size();
        for (int i = 0; i < size; i++) {
            Unit2 p = (Unit2) MainMidlet.gameCanvas.choiceForm.elementAt(i);
            if (p != null && p.id == player.id) return true;
        }
        return false;
    }

    public final Unit getSelected() {
        // Returns null for an empty list or an index out of range, for example selectedIndex 0
        // with no items.
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            return (Unit) items.elementAt(selectedIndex);
        }
        return null;
    }

    public final void removeSelected() {
        // Neither removal moves selectedIndex or touches the layout; count and visibleCount keep
        // their values until recalcLayout runs.
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            items.removeElementAt(selectedIndex);
        }
    }

    // 移除指定雇佣兵 — 遍历items匹配 id，移除
    public final void removeItem(Unit target) {
        if (items == null) return;
        for (int i = 0; i < items.size(); i++) {
            Unit item = (Unit) items.elementAt(i);
            if (item == null) continue;
            // Matching is by id, so a different Unit object with the same id is removed too.
            if (item.id == target.id) {
                items.removeElementAt(i);
            }
        }
    }

    public final String getSelection() {
        return pendingResult;
    }

    // ========== 输入 ==========

    public final void onKey(int key, int param) {
        // While a popup is open it receives every key except close (65537) and confirm (65536 or
        // 53).
        if (popupMenu != null) {
            if (key == 65537) {
                popupMenu = null;
                return;
            }
            if (key == 65536 || key == 53) {
                // The choice is stored before fireAction so the listener can read it, then cleared
                // together with the popup.
                pendingResult = popupMenu.getSelection();
                fireAction(0);
                popupMenu = null;
                pendingResult = null;
                return;
            }
            popupMenu.onKey(key, param);
            return;
        }
        switch (key) {
            case 65536:
            case 53: {
                // With nothing selected, confirm does nothing and no popup opens.
                Unit selectedItem = getSelected();
                if (selectedItem == null) return;
                String[] menuOptions = {
                    GameUtils.text(146),
                    GameUtils.text(38),
                    GameUtils.text(39),
                    "取消雇佣",
                    "复原HP/MP"
                };
                popupMenu = new ListWidget(menuOptions);
                popupMenu.applyAltColors();
                popupMenu.setParentWidget(this);
                break;
            }
            case 65537:
                fireAction(1);
                break;
            case 50: // UP
                selectedIndex --;
                // Moving up from the first row wraps to the last and shows the final window: with
                // 5 items and 3 visible, selectedIndex becomes 4 and scrollOffset 2; with an empty
                // list the offset clamps to 0.
                if (selectedIndex < 0) {
                    selectedIndex = count - 1;
                    scrollOffset = count - visibleCount;
                    if (scrollOffset < 0) scrollOffset = 0;
                } else if (selectedIndex < scrollOffset) {
                    scrollOffset --;
                }
                break;
            case 56: // DOWN
                selectedIndex ++;
                // Moving down past the last row wraps to the top and resets the scroll; otherwise
                // the window shifts by one once the selection passes its bottom.
                if (selectedIndex >= count) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                } else if (selectedIndex >= scrollOffset + visibleCount) {
                    scrollOffset ++;
                }
                break;
        }
    }

    public final void onTick() {
    }

    // ========== 触摸 ==========

    public final void onTouch(int type, int x, byte pressed) {
        // A pressed value of 0 is ignored, as are negative coordinates.
        if (pressed == 0) return;
        if (type < 0 || x < 0) return;
        if (popupMenu != null) {
            popupMenu.onTouch(type, x, pressed);
            return;
        }
        int index = -1;
        Object region = findRegionAt(type, x);
        if (region != null) {
            index = ((Integer) region).intValue();
        }
        // Only event 3 acts on a region.
        switch (pressed) {
            case 3:
                if (index >= 0) {
                    // Arrow regions are turned into the up and down keys, so wrapping and
                    // scrolling behave as with the keypad.
                    if (index == items.size()) {
                        onKey(50, 0);
                    } else if (index == items.size() + 1) {
                        onKey(56, 0);
                    } else if (index == selectedIndex) {
                        onKey(53, 0);
                    } else {
                        // Tapping another row only selects it; tapped rows are already visible, so
                        // the scroll stays. Regions are cleared so the next paint registers fresh
                        // ones.
                        selectedIndex = index;
                        recalcLayout();
                        regions.clear();
                    }
                }
                break;
        }
    }

    // ========== 布局 ==========

    // 重排布局 — 计算count/visibleCount/rowHeight，启用滚动
    public final void recalcLayout() {
        // Available height is the panel height minus the margin at top and bottom.
        int availHeight = counter - margin * 2;
        if (items == null) {
            return;
        }
        count = items.size();
        visibleCount = count;
        rowHeight = 25 + detailHeight;
        int totalHeight = rowHeight * count;
        // Example: height 320 with margin 3 leaves 314; with lineHeight 16 a row is 25 + 63 = 88,
        // so 5 items need 440, scrolling turns on and visibleCount becomes 314 / 88 = 3.
        if (totalHeight > availHeight) {
            scrollable = true;
            visibleCount = availHeight / rowHeight;
        }
    }
}
