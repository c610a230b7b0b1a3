/*
 * Shows a pet's equipment panel: two grids of slots filled from the pet's item table around an
 * animated pet sprite, a gauge, a one-line label for the selected item, and below them either an
 * inventory list (boardView) or, for type 20, a description box (infoBox). Focus sits either on
 * the list (autoSelect true) or on a 6-by-4 cursor over both grids, and getSelectedId turns
 * whichever has focus, or an open item picker, into one item id that paint, onKey, onTouch and
 * fireAction all read. Each paint records every slot's touch region under its slot code, which
 * onTouch maps back to the cursor through cellIndex. onKey runs a small set of dialogs (action
 * menu, item picker, confirmation) tagged by dialog.type; pendingAction holds the chosen menu text
 * while fireAction runs and is cleared afterwards. The panel sizes are static, so each constructor
 * call resets the layout every instance uses.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Type codes handled here: 19 adds durability text to the label and uses its own action menu, 133
 * builds another menu, and 20 drops the list for a description box and never hands focus to a
 * list.
 */
public final class PetScreen3 extends Screen {

    /* Grid position (row * 6 + column) → equipment slot index table (-1 = no slot). */
    private byte[] cellIndex = new byte[] {
        0, 1, 2, 7, 8, -1,
        3, -1, 4, 9, 10, 13,
        5, -1, 6, 11, 12, 14,
        16, -1, 17, 15, 18, -1
    };

    // 行高
    private static final int rowHeight = GameUtils.lineHeight;
    /**
     * The label strip and the gap above the list are both this tall, so a new line height changes
     * the whole split.
     */
    private static final int footerHeight = rowHeight;
    /**
     * Raised to at least four slot heights plus 20 when slotImage is loaded, so four rows of slots
     * always fit above the label.
     */
    private static int leftPanelWidth;   // 上半区域高度
    private static int listHeight;       // 底部列表高度
    private static int panelWidth;       // 主窗口宽
    private static int panelHeight;      // 主窗口高
    /**
     * Centering offsets of the panel on the screen; paint translates by them (ignoring negatives)
     * and onTouch subtracts them to get panel-local coordinates. Example: a 480-wide screen with a
     * 360-wide panel gives 60.
     */
    private int offsetX5;
    private int offsetY5;

    /**
     * True while the lower list owns focus and false while the slot cursor does; type 20 has no
     * list and starts false.
     */
    private boolean autoSelect = true;

    /**
     * Inventory list below the slots; not created for type 20, where infoBox takes its place.
     */
    public ItemGrid boardView;

    private MessageBox overlay;     // 文本消息
    /**
     * Only built for type 20, where it shows the selected item's description in the list area.
     */
    private MessageBox infoBox;

    private ListWidget dialog = null;   // 动作菜单对话框

    /**
     * These values are stored in dialog.type so onKey and getSelectedId can tell which kind of
     * dialog is open.
     */
    private static byte menuState = 1;
    private static byte pickState = 2;
    private static byte confirmState = 3;

    /**
     * Its info table supplies every item the panel shows, looked up by slot or item id.
     */
    public Unit pet;   // 当前玩家
    /**
     * Built from the pet by Unit2.buildFrameFor and rebuilt by reload; advanced and painted once
     * per paint.
     */
    private Sprite2 petSprite;

    /**
     * Menu text chosen in the action menu; getSelection returns it so fireAction handlers can read
     * it, and each path clears it after firing.
     */
    private String pendingAction = null;

    private String lastInfo = null;   // 物品浮动文字
    /**
     * Last description pushed into infoBox; null until the first type-20 paint, which shows an
     * empty box and sets it to "".
     */
    private String lastDesc = null;

    /**
     * Horizontal cursor index 0..5 across both grids: 0-2 are the left grid and 3-5 the right,
     * matching cellIndex columns.
     */
    private int cursorCol;

    /**
     * Vertical cursor index 0..3; with cursorCol it picks entry cursorRow * 6 + cursorCol of
     * cellIndex.
     */
    private int cursorRow;

    /**
     * Counts 1..14 then resets; divided by 5 it gives a pulse of 0, 1 or 2 that grows the cursor
     * outline by that many pixels each way.
     */
    private int animFrame = 0;

    /**
     * Handed out in order of first appearance within a frame by colorFor, not by grade value.
     */
    private static int[] levelColors = new int[] {
        0x74E3FF, 0xFFBA00, 0x7DFF2C, 0xC35EFF, 0xFF4D4D, 0xFFEE30, 0x2D7BA0
    };

    /**
     * Maps a grade to its border colour; cleared at the start of every paint.
     */
    private Hashtable colorCache = new Hashtable();

    /**
     * Runs 0..cycleLength-1 and drives the moving border in drawSelectionBorder.
     */
    private int tick = 0;
    /**
     * With a 40-pixel slot width, halfCell is 20 and cycleLength 80 frames.
     */
    private int cellSize = GameRenderer.slotWidth;
    private int halfCell = cellSize / 2;
    private int cycleLength = halfCell << 2;
    private int frameCounter = 0;

    /**
     * Set when the menu entry text(980) is chosen; while set, key 53 fires the action and the
     * right soft key cancels and restores the list cursor. evolvedId keeps the id selected at that
     * moment.
     */
    public boolean evolved = false;
    public int evolvedId = -1;

    /**
     * Sizes the panel from the screen, splits it into the slot area, label and list, builds the
     * list or description box by type, then the pet sprite and centering offsets.
     */
    public PetScreen3(short type, Unit pet, int screenWidth, int screenHeight) {
        super(type);
        this.pet = pet;

        int width = screenWidth;
        int height = screenHeight;

        // Caps the panel at 360 by 640 however large the screen.
        if (width > 360) {
            width = 360;
        }
        if (height > 640) {
            height = 640;
        }

        panelWidth = width;
        panelHeight = height;

        // Tall screens get 20 extra pixels of height, but never more than the screen itself.
        if (GameRenderer.isTallScreen()) {
            panelHeight += 20;
            if (panelHeight > GameRenderer.screenHeight) {
                panelHeight = GameRenderer.screenHeight;
            }
        }

        // Half the panel height minus one row goes to the slot area.
        leftPanelWidth = panelHeight / 2 - rowHeight;

        if (GameRenderer.slotImage != null) {
            int minHeight = GameRenderer.slotImage.getHeight() * 4 + 20;
            if (leftPanelWidth < minHeight) {
                leftPanelWidth = minHeight;
            }
        }

        // The list takes what is left under the slot area, the gauge row and the label. Example
        // with a 20-pixel row and a 640-high panel: slot area 300, list 640 - 300 - 20 - 20 = 300.
        listHeight = panelHeight - leftPanelWidth - rowHeight - footerHeight;
        if (type == 20) {
            infoBox = new MessageBox(3);
            infoBox.setColors(-1, -1, 0x604B48, 0xFEF1C2);
            autoSelect = false;
        } else {
            // The list sits flush with the panel bottom, starting at panelHeight - listHeight.
            boardView = new ItemGrid(
                    0, panelHeight - listHeight,
                    panelWidth, listHeight,
                    (byte) 1, pet.info, null);
            autoSelect = true;
        }

        if (pet == null) {
            return;
        }

        // Asks for a garbage collection before the sprite frames are built.
        System.gc();

        petSprite = Unit2.buildFrameFor(pet);

        if (petSprite == null) {
            return;
        }

        // The shared indicator icons are loaded only if no earlier screen left them in place;
        // onShow releases them again.
        if (GameRenderer.indicatorIcons == null) {
            GameRenderer.indicatorIcons = GameRenderer.loadIndicatorIcons();
        }

        // Example: an 800-high screen with a 640-high panel gives an 80-pixel top offset.
        offsetX5 = (GameRenderer.screenWidth - panelWidth) >> 1;
        offsetY5 = (GameRenderer.screenHeight - panelHeight) >> 1;

        colorCache = new Hashtable();
    }

    /**
     * Releases shared static caches; onKey also calls it when the right soft key leaves the
     * screen, just before fireUpdate.
     */
    public final void onShow() {
        GameRenderer.indicatorIcons = null;
        DataLoader.auxPlayer = null;
        DataLoader.slotArray = null;
    }

    /**
     * Draws the whole panel in panel-local coordinates, registers slot touch regions, then resets
     * the translation so the overlay and dialog draw in screen coordinates.
     */
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        graphics.translate(offsetX5 > 0 ? offsetX5 : 0, offsetY5 > 0 ? offsetY5 : 0);
        graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        GameRenderer.drawPanelFrame(graphics, 0, 0, panelWidth, panelHeight, 0x604B48);
        Unit2 petView = this.pet;
        int innerWidth = panelWidth - 8;
        int innerHeight = leftPanelWidth - 6;
        Graphics canvas = graphics;

        // Advances the border animation; the colour cache is cleared so grade colours are
        // reassigned from the start of levelColors each frame.
        tick++;
        if (tick >= cycleLength) {
            tick = 0;
        }
        frameCounter++;
        if (frameCounter >= 8) {
            frameCounter = 0;
        }
        colorCache.clear();

        // Splits the inner width into three bands of 13/24, 7/24 and the remainder. Example: 352
        // gives 190, 102 and 60; the band named rightSpan is drawn second and the one named
        // middleSpan last.
        int leftSpan = innerWidth * 13 / 24;
        int rightSpan = innerWidth * 7 / 24;
        int middleSpan = innerWidth - leftSpan - rightSpan;
        canvas.setColor(0xDBDEA3);
        canvas.fillRect(4, 5, leftSpan, innerHeight);
        canvas.setColor(0xFEF8B6);
        canvas.fillRect(leftSpan + 4, 5, rightSpan, innerHeight);
        canvas.setColor(0xDBDEA3);
        canvas.fillRect(leftSpan + 4 + rightSpan, 5, middleSpan, innerHeight);

        if (petView != null && GameRenderer.slotImage != null) {
            int slotWidth = GameRenderer.slotImage.getWidth();
            int slotHeight = GameRenderer.slotImage.getHeight();
            // stepX is the gap when three slots share the left band with four gaps, stepY the gap
            // when four rows share the height with five gaps; if either is negative no slots,
            // icons or sprite are drawn.
            int stepX = (leftSpan - slotWidth * 3) >> 2;
            int stepY = (innerHeight - slotHeight * 4) / 5;

            if (stepX >= 0 && stepY >= 0) {
                // Offsets that centre a 40-pixel icon in a slot.
                int iconOffX = (slotWidth - 40) >> 1;
                int iconOffY = (slotHeight - 40) >> 1;
                animFrame++;
                int pulse = animFrame / 5;
                if (animFrame == 14) {
                    animFrame = 0;
                }

                // Here row walks horizontally and col vertically, the opposite of cursorRow and
                // cursorCol, which is why the cursor test compares row with cursorCol.
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 4; col++) {
                        // Middle column keeps only its top slot, leaving room for the sprite: 9
                        // slots with codes 0, 3, 5, 16 / 1 / 2, 4, 6, 17 from cellIndex.
                        if (row != 1 || col == 0) {
                            int cellX = 4 + stepX * (row + 1) + slotWidth * row;
                            int cellY = 5 + stepY * (col + 1) + slotHeight * col;
                            canvas.drawImage(GameRenderer.slotImage, cellX, cellY, 20);

                            // The cursor outline shows only while the slot cursor has focus,
                            // widened by the current pulse.
                            if (row == cursorCol && col == cursorRow && !autoSelect) {
                                GameRenderer.drawRectOutline(
                                        canvas, cellX + (1 - pulse), cellY + (1 - pulse),
                                        slotWidth + (pulse << 1) - 2,
                                        slotHeight + (pulse << 1) - 2, 0xFF1200, 0xE1FDFF);
                            }

                            if (petView.info != null) {
                                // Passes the vertical index first, matching getCellCode's row
                                // parameter.
                                short cellCode = getCellCode(col, row, true);
                                if (cellCode >= 0) {
                                    // The region key is the slot code, which onTouch later looks
                                    // up in cellIndex to move the cursor.
                                    addRegion(
                                            new Integer(cellCode),
                                            cellX + (1 - pulse),
                                            cellY + (1 - pulse),
                                            slotWidth + (pulse << 1) - 2,
                                            slotHeight + (pulse << 1) - 2);

                                    // Slot code 17 always shows the skillIconD pattern instead of
                                    // an item.
                                    if (cellCode == 17) {
                                        GameRenderer.tileImage(
                                                canvas,
                                                cellX + 2,
                                                cellY + 2,
                                                slotWidth - 4,
                                                slotHeight - 4,
                                                GameRenderer.skillIconD);
                                    } else {
                                        Item2 item = petView.info.getItem(cellCode);
                                        if (item == null) {
                                            // Slot code 4 (right column, second row): when empty
                                            // and the item in slot 3 has slot kind -3, that item's
                                            // icon is drawn here too, covered by the skillIconD
                                            // pattern.
                                            if (row == 2 && col == 1) {
                                                Item2 headItem = petView.info.getItem((short) 3);
                                                if (headItem != null) {
                                                    int headTypeCode = Inventory.slotKindOf((short) headItem.type);
                                                    if (headTypeCode == -3) {
                                                        GameRenderer.drawIndicatorTile(canvas, headItem.iconIndex, headItem.variant, cellX + iconOffX, cellY + iconOffY);
                                                        // Restores the full-screen clip before the next
                                                        // drawing call.
                                                        canvas.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                                                        GameRenderer.tileImage(
                                                                canvas,
                                                                cellX + 2,
                                                                cellY + 2,
                                                                slotWidth - 4,
                                                                slotHeight - 4,
                                                                GameRenderer.skillIconD);
                                                    }
                                                }
                                            }
                                        } else {
                                            GameRenderer.drawIndicatorTile(canvas, item.iconIndex, item.variant, cellX + iconOffX, cellY + iconOffY);
                                            canvas.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                                            // Items that are basic and carry flag A get the moving
                                            // border, coloured per grade by colorFor.
                                            if (item.isBasic() && item.hasFlagA()) {
                                                int c = colorFor(item.grade);
                                                drawSelectionBorder(canvas, c, cellX, cellY);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Centred on the empty middle column at the height of the bottom row.
                if (petSprite != null) {
                    petSprite.advance();
                    petSprite.paint(canvas, slotWidth + 4 + (slotWidth >> 1) + (stepX << 1), innerHeight + 5 - stepY - (slotHeight >> 1));
                }

                // Four gaps around three slots across the two right bands together; stepY is
                // reused so both grids share rows.
                int spacing = (middleSpan + rightSpan - slotWidth * 3) / 4;
                for (int row2 = 0; row2 < 3; row2++) {
                    for (int col2 = 0; col2 < 4; col2++) {
                        // Skips the top and bottom of the third column, leaving 10 slots with
                        // codes 7, 9, 11, 15 / 8, 10, 12, 18 / 13, 14.
                        if (row2 != 2 || col2 != 0 && col2 != 3) {
                            int cellX2 = 4 + spacing * (row2 + 1) + slotWidth * row2;
                            int cellY2 = 5 + stepY * (col2 + 1) + slotHeight * col2;
                            canvas.drawImage(GameRenderer.slotImage, leftSpan + cellX2, cellY2, 20);

                            // Right-grid columns are cursorCol 3..5, so the cursor column is
                            // shifted back by 3.
                            if (row2 == cursorCol - 3 && col2 == cursorRow && !autoSelect) {
                                GameRenderer.drawRectOutline(
                                        canvas, leftSpan + cellX2 + (1 - pulse), cellY2 + (1 - pulse),
                                        slotWidth + (pulse << 1) - 2,
                                        slotHeight + (pulse << 1) - 2, 0xFF1200, 0xE1FDFF);
                            }

                            short cellCode2 = getCellCode(col2, row2, false);
                            if (petView.info != null && cellCode2 >= 0) {
                                addRegion(
                                        new Integer(cellCode2),
                                        leftSpan + cellX2 + (1 - pulse),
                                        cellY2 + (1 - pulse),
                                        slotWidth + (pulse << 1) - 2,
                                        slotHeight + (pulse << 1) - 2);

                                Item2 item2 = petView.info.getItem(cellCode2);
                                if (item2 == null) {
                                    // An empty slot 18 shows indicator tile 41 as a placeholder.
                                    if (cellCode2 == 18) {
                                        GameRenderer.drawIndicatorTile(canvas, 41, 0, leftSpan + cellX2 + iconOffX, cellY2 + iconOffY);
                                        canvas.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                                    }
                                } else {
                                    GameRenderer.drawIndicatorTile(canvas, item2.iconIndex, item2.variant, leftSpan + cellX2 + iconOffX, cellY2 + iconOffY);
                                    canvas.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                                    if (item2.isBasic() && item2.hasFlagA()) {
                                        int c2 = colorFor(item2.grade);
                                        drawSelectionBorder(canvas, c2, leftSpan + cellX2, cellY2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Frame corners are drawn after the slots so they sit on top.
        GameRenderer.drawPanelCorners(graphics, 0, 0, panelWidth, panelHeight, 1);

        // The gauge value is the selected item's count, or 0 when nothing is selected.
        Item2 petItem = getItemById((short) getSelectedId());
        int gaugeValue = petItem == null ? 0 : petItem.count;

        // Type 20 shows the selected item's count in the gauge; other types show the pet's fire,
        // water and earth affinities.
        if (type == 20) {
            GameRenderer.drawGaugeBar(
                    graphics,
                    0xEDB757, // bgColor
                    4,  // x
                    leftPanelWidth + 2, // y
                    panelWidth - 8, // width
                    rowHeight - 4, // height
                    0,
                    0,
                    gaugeValue,
                    false);
        } else {
            GameRenderer.drawGaugeBar(
                    graphics,
                    0xEDB757,
                    4,
                    leftPanelWidth + 2,
                    panelWidth - 8,
                    rowHeight - 4,
                    pet.fireAffinity,
                    pet.waterAffinity,
                    pet.earthAffinity,
                    true);
        }

        Graphics canvas2 = graphics;
        // The label sits one row below the slot area, under the gauge.
        int infoY = leftPanelWidth + rowHeight;
        int infoWidth = panelWidth - 12;
        short selectedId = (short) getSelectedId();
        Item2 selectedItem = getItemById(selectedId);
        String label = GameUtils.text(318);
        Item2 labelItem = getItemById(selectedId);
        // An item gives its name, plus the required level for key items or the stack count for
        // consumables; an empty equipment slot 0..19 gives "--" and the slot name; anything else
        // keeps text(318).
        if (labelItem != null) {
            label = labelItem.displayName;
            if (labelItem.isKeyItem()) {
                label = label + " " + labelItem.reqLevel + GameUtils.text(242);
            } else if (labelItem.isConsumable()) {
                label = label + "\uff58" + labelItem.count;
            }
        } else if (selectedId >= 0 && selectedId <= 19) {
            label = "--" + Inventory.getSlotName(selectedId);
        }
        String labelText = label;
        // Type 19 appends usage text with durability and capacity, plus expiry when flag C is set,
        // or text(390) in brackets for items that are not usable.
        if (type == 19) {
            labelText = labelText + " " + (selectedItem == null ? "" : selectedItem.isUsable() ?
                    (
                            selectedItem.hasFlagC() ? GameUtils.text(392) + selectedItem.durability + "/" + selectedItem.maxCount + GameUtils.text(393) + selectedItem.getExpiryText() :
                                    GameUtils.text(392) + selectedItem.durability + "/" + selectedItem.maxCount + GameUtils.text(391)
                    ) :
                    "(" + GameUtils.text(390) + ")"
            );
        }

        // A new label restarts the shared scroll position so long text scrolls from its beginning.
        if (!labelText.equals(lastInfo)) {
            GameRenderer.scrollOffset = 0;
        }
        lastInfo = labelText;
        GameUtils.smallFont.stringWidth(labelText);
        canvas2.setColor(0xA2CC9C);
        GameRenderer.fillRoundRect(canvas2, 6, infoY, panelWidth - 12, footerHeight);
        canvas2.setColor(0x12001E);
        GameRenderer.drawTextFit(canvas2, labelText, 6, infoY + footerHeight, infoWidth, true);

        if (type != 20) {
            if (boardView != null) {
                boardView.paintGrid(graphics, autoSelect, false);
            }
        } else {
            Item2 selectedCopy2 = petItem;
            Graphics canvas3 = graphics;
            String info = "";
            if (selectedCopy2 != null) {
                info = selectedCopy2.describe();
            }
            // Despite its name this holds the top edge of the list area and goes in the slot after
            // the x position 4.
            int infoX = panelHeight - listHeight + 2;
            int infoH = listHeight - 2;
            // The box is re-laid out only when the description text changes; a null description
            // shows "--" and leaves lastDesc as it was.
            if (lastDesc == null) {
                lastDesc = "";
                infoBox.showAt(lastDesc, 4, infoX, panelWidth - 8, infoH);
            } else if (info == null) {
                infoBox.showAt("--", 4, infoX, panelWidth - 8, infoH);
            } else if (!lastDesc.equals(info)) {
                lastDesc = info;
                infoBox.showAt(lastDesc, 4, infoX, panelWidth - 8, infoH);
            }
            infoBox.paintBox(canvas3, false);
        }

        // Undoes every translation so the overlay and dialog, and their touch handling, work in
        // screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

        if (overlay != null) {
            overlay.paint(graphics, -1, -1);
        }

        if (dialog != null) {
            dialog.paint(graphics);
        }
    }

    // 按颜色编号分配边框颜色
    private int colorFor(int code) {
        // Returns the colour already given to this grade in the current frame, or hands out the
        // next unused levelColors entry. Example: grades 5, 2, 5 in one frame get the first,
        // second and first colours; an eighth distinct grade gets 0.
        if (colorCache == null) {
            return 0;
        }
        Integer key = new Integer(code);
        Object cached = colorCache.get(key);
        if (cached != null) {
            return ((Integer) cached);
        }
        int color = 0;
        int count = 0;
        if (colorCache != null) {
            count = colorCache.size();
        }
        if (count >= 0 && count < levelColors.length) {
            color = levelColors[count];
        }
        colorCache.put(key, new Integer(color));
        return color;
    }

    /**
     * Draws four 10-pixel bars running around a cellSize square, one per side, all moved by tick:
     * top goes right, right goes down, bottom goes left, left goes up.
     */
    private void drawSelectionBorder(Graphics graphics, int color, int x, int y) {
        // offset is even and runs 0..cellSize-2 within each halfCell ticks. Example: cellSize 40
        // and tick 17 give offset 34.
        int offset = (tick % halfCell) << 1;
        int len = cellSize - offset;
        if (len >= 10) {
            len = 10;
        }
        // When a bar nears the end of its side, len shrinks and the rest wraps round the corner
        // onto the next side. Example: offset 34 gives len 6 and rest 4.
        int rest =10 - len;
        graphics.setColor(color);
        graphics.fillRect(x + offset, y, len, 2);
        if (rest > 0) {
            graphics.fillRect(x + cellSize - 2, y, 2, rest + 1);
        }
        graphics.fillRect(x + cellSize - 2, y + offset, 2, len);
        if (rest > 0) {
            graphics.fillRect(x + cellSize - rest, y + (cellSize - 2) + 1, rest, 2);
        }
        graphics.fillRect(x + cellSize - offset - len, y + (cellSize - 2) + 1, len, 2);
        if (rest > 0) {
            graphics.fillRect(x, y + cellSize - rest, 2, rest);
        }
        graphics.fillRect(x, y + cellSize - offset - len, 2, len);
        if (rest > 0) {
            graphics.fillRect(x, y, rest + 1, 2);
        }
    }
    /**
     * Maps a vertical index and a column inside one grid to a slot code; the right grid adds 3 to
     * reach columns 3..5. Returns -1 for holes and out-of-range positions.
     */
    private short getCellCode(int row, int col, boolean left) {
        if (!left) {
            col += 3;
        }

        // Example: vertical 2, column 1 of the right grid gives 2 * 6 + 4 = 16, which is slot code
        // 12.
        int index = row * 6 + col;
        if (index >= 0 && index < cellIndex.length) {
            return cellIndex[index];
        }
        return -1;
    }

    public final String getSelection() {
        return pendingAction;
    }

    /**
     * With a dialog open, keys go to it by dialog type; with only the overlay open, keys dismiss
     * it; otherwise keys move focus and then 53 opens an action and 65537 leaves.
     */
    public final void onKey(int keyCode, int param) {
        // 若上下文菜单存在
        if (dialog != null) {
            int arg = param;
            int code = keyCode;
            PetScreen3 self = this;
            if (dialog == null) {
                return;
            }
            // Action menu: the right soft key closes it with the overlay, left and right keys
            // scroll the overlay text, other keys except confirm move the menu cursor.
            if (self.dialog.type == menuState) { // 动作菜单
                if (code == 65537) {  // 右软
                    self.overlay = null;
                    self.dialog = null;
                    return;
                }
                if (code != 65536 && code != 53) { // 左软 确定
                    if (code != 52 && code != 54) { // 左右方向
                        self.dialog.onKey(code, arg); // 移动光标
                        return;
                    }
                    if (self.overlay != null) {
                        self.overlay.onKey(code, arg);
                    }
                    return;
                }
                // The chosen text decides what follows; entries text(52), text(152) and text(153)
                // skip all branches below and end in the confirmation dialog built at the bottom.
                self.pendingAction = self.dialog.getSelection();
                if (!GameUtils.text(52).equals(self.pendingAction) && !GameUtils.text(152).equals(self.pendingAction) && !GameUtils.text(153).equals(self.pendingAction)) {
                    // text(980) enters evolve mode: the list cursor is saved so the right soft key
                    // can restore it.
                    if (GameUtils.text(980).equals(self.pendingAction)) {
                        self.evolved = true;
                        self.boardView.saveCursor();
                        self.evolvedId = getSelectedId();
                        self.dialog = null;
                        self.overlay = null;
                        return;
                    }
                    if (GameUtils.text(886).equals(self.pendingAction)) {
                        // 显示弹窗确定或取消
                        int contentH = GameUtils.pairLabelsB.length * GameUtils.lineHeight << 1;
                        if (contentH > GameRenderer.centerY) {
                            contentH = GameRenderer.centerY;
                        }
                        int menuH = contentH / 2;
                        if (menuH < GameRenderer.centerY / 2) {
                            menuH = GameRenderer.centerY / 2;
                        }
                        int menuY = ((GameRenderer.screenHeight - menuH - contentH) / 2);
                        int listY = menuY + menuH + 5; // 确定取消选项位置
                        String okText = GameUtils.text(1273);
                        self.dialog = new ListWidget(
                                -1,
                                listY,
                                -1,
                                contentH,
                                GameUtils.pairLabelsB,  // 选项内容
                                null,
                                -1,
                                menuY,
                                -1,
                                menuH, // 提示区域的位置与高度
                                new String[]{okText},
                                null
                        );
                        // Becomes a confirmation dialog, so pendingAction (text 886) is fired only
                        // if the confirm entry is chosen.
                        self.dialog.setParentWidget(self);
                        self.dialog.type = (short) confirmState;
                        self.dialog.applyAltColors();
                        return;
                    }
                    // Any other entry closes the dialogs before firing, so fireAction reads the
                    // selection from the list or slot cursor.
                    if (!GameUtils.text(140).equals(self.pendingAction) && !GameUtils.text(141).equals(self.pendingAction)) {
                        self.overlay = null;
                        self.dialog = null;
                        self.fireAction(0);
                        self.pendingAction = null;
                        return;
                    }
                    // text(140) and text(141) swap the menu between a comparison view and the
                    // plain description, keeping the menu cursor where it was; nothing is fired.
                    PetScreen3 self2 = self;
                    Item2 item;
                    if ((item = self.getItemById(self2.getSelectedId())) != null) {
                        int selIndex = self2.dialog.getSelectedIndex();
                        if (GameUtils.text(140).equals(self2.pendingAction)) {
                            String[] menuItems = buildMenuItems(item, true);
                            int menuWidth = GameUtils.maxTextWidth(menuItems) + 4;
                            if (menuWidth < 100) {
                                menuWidth = 100;
                            }
                            self2.dialog = new ListWidget(-1, GameRenderer.centerY + 5, menuWidth, GameRenderer.centerY - 10, menuItems);
                            self2.dialog.setParentWidget(self2);
                            self2.dialog.type = (short) menuState;
                            self2.dialog.applyAltColors();
                            self2.dialog.selectedIndex = selIndex;
                            // Negative slot kinds -3 and -11 map to slots 3 and 11 to find the
                            // equipped item to compare against; kind -1 compares with nothing.
                            short typeCode = Inventory.slotKindOf((short) item.type);
                            if (typeCode == -3) {
                                typeCode = 3;
                            } else if (typeCode == -11) {
                                typeCode = 11;
                            }
                            self2.overlay = MessageBox.createCentered(null, item.compare(typeCode == -1 ? null : DataLoader.getItemById(typeCode)));
                        } else if (GameUtils.text(141).equals(self2.pendingAction)) {
                            String[] menuItems = buildMenuItems(item, false);
                            int menuWidth = GameUtils.maxTextWidth(menuItems) + 4;
                            if (menuWidth < 100) {
                                menuWidth = 100;
                            }
                            self2.dialog = new ListWidget(-1, GameRenderer.centerY + 5, menuWidth, GameRenderer.centerY - 10, menuItems);
                            self2.dialog.setParentWidget(self2);
                            self2.dialog.type = (short) menuState;
                            self2.dialog.applyAltColors();
                            self2.dialog.selectedIndex = selIndex;
                            self2.overlay = MessageBox.createCentered(null, item.describe());
                        }
                    }
                    self.pendingAction = null;
                    return;
                }
                // Confirmation prompt made of text(389), the chosen action and a question mark,
                // placed so its 50-pixel prompt ends just above centerY plus 5.
                int zero = 0;
                int dialogY = GameRenderer.centerY - 50;
                int listY = dialogY + 50 + 5;
                self.dialog = new ListWidget(-1, listY, -1, -1, GameUtils.pairLabelsB, null, -1, dialogY, -1, 50, new String[]{GameUtils.text(389) + self.pendingAction + "?"}, null);
                self.dialog.setParentWidget(self);
                self.dialog.type = (short) confirmState;
                self.dialog.needsScroll = false;
                self.dialog.applyAltColors();
                return;
            }
            // Item picker: confirm fires text(33) before the dialog is cleared, because
            // getSelectedId only returns the picked item's id while a pick dialog is open.
            if (self.dialog.type == pickState) {
                if (code == 65537) {
                    self.overlay = null;
                    self.dialog = null;
                    return;
                }
                if (code != 65536 && code != 53) {
                    self.dialog.onKey(code, arg);
                    return;
                }
                self.pendingAction = GameUtils.text(33);
                self.fireAction(0);
                self.dialog = null;
                self.pendingAction = null;
                return;
            }
            if (self.dialog.type == confirmState) {
                if (code == 65536 || code == 53) {
                    // Choosing text(55) cancels; any other entry fires the pending action kept
                    // from the menu.
                    if (GameUtils.text(55).equals(self.dialog.getSelection())) {
                        self.overlay = null;
                        self.dialog = null;
                        return;
                    }
                    self.overlay = null;
                    self.dialog = null;
                    self.fireAction(0);
                    self.pendingAction = null;
                    return;
                }
                self.dialog.onKey(code, arg);
            }
            return;
        }
        // With only the overlay open, soft keys and 53 close it and every other key is swallowed.
        if (overlay != null) {
            if (keyCode == 65537 || keyCode == 65536 || keyCode == 53) { // 软键或确定键关闭
                overlay = null;
            }
            return;
        }
        int result = 0;
        // The list moves its own cursor; a return of 1 hands focus to the slot cursor, except for
        // type 20.
        if (autoSelect) {  //标签选择时
            int cell;
            if ((cell = boardView.moveCursor(keyCode)) == 1 && type != 20) {
                autoSelect = false;
            }
        } else {
            int code = keyCode;
            // Slot cursor moves skip the holes in cellIndex: column 1 only has row 0, and column 5
            // only rows 1 and 2.
            switch (code) {
                // Up is blocked at the top of column 5 and clamped at row 0 elsewhere.
                case 50:
                    if (cursorCol == 5 && cursorRow == 1) {
                        result = 0;
                        break;
                    }
                    cursorRow--;
                    if (cursorRow <= 0) {
                        cursorRow = 0;
                    }
                    result = 0;
                    break;
                // Moving left into column 1 below row 0 jumps on to column 0.
                case 52:
                    cursorCol--;

                    if (cursorCol <= 0) {
                        cursorCol = 0;
                        result = 0;
                        break;
                    } else if (cursorCol == 1 && cursorRow >= 1) {
                        cursorCol--;
                    }
                    result = 0;
                    break;
                // Right is blocked from column 4 on rows 0 and 3 where column 5 has no slot, skips
                // the hole in column 1 and stops at column 5.
                case 54:
                    if (cursorCol == 4 && (cursorRow == 0 || cursorRow == 3)) {
                        result = 0;
                    } else {
                        cursorCol++;

                        if (cursorCol == 1 && cursorRow >= 1) {
                            cursorCol++;
                            result = 0;
                        } else {
                            if (cursorCol >= 5) {
                                cursorCol = 5;
                            }
                            result = 0;
                        }
                    }
                    break;
                // Down past the last slot of a column (row 3, column 1's single slot, or column 5
                // row 2) returns 1, which gives focus back to the list.
                case 56:
                    if (cursorCol == 5 && cursorRow == 2) {
                        result = 1;
                    } else if (cursorRow == 0 && cursorCol == 1) {
                        result = 1;
                    } else {
                        if (cursorRow < 3) {
                            if (cursorCol != 1 || cursorRow < 3) {
                                cursorRow++;
                                result = 0;
                            } else {
                                result = 1;
                            }
                        } else {
                            result = 1;
                        }
                    }
                    break;
                default:
                    result = 0;
                    break;
            }
            if (result == 1) {
                if (type != 20) {
                    autoSelect = true;
                }
            }
        }
        // Runs after the movement above, so key 53 acts on the item focused after any cursor
        // change.
        switch (keyCode) {
            case 53:
                short selectedId = (short) getSelectedId();
                Item2 selectedItem = pet.info == null ? null : pet.info.getItem(selectedId);
                if (evolved) {
                    fireAction(0);
                } else if (selectedItem == null) {
                    if (type != 20) {
                        if (selectedId >= 0 && selectedId <= 19) {
                            dialog = buildPickerDialog(selectedId);
                            if (dialog != null) {
                                dialog.setParentWidget(this);
                                dialog.type = (short) pickState;
                                dialog.applyAltColors();
                            }
                        }
                    }
                } else if (selectedId == 18 || type == 20) {
                    pendingAction = GameUtils.text(35);
                    fireAction(0);
                    pendingAction = null;
                } else {
                    String[] options;
                    // Type 19 menu: text(35), text(1011) only when flag C is set, then text(1012).
                    if (type == 19) {
                        Item2 item2 = selectedItem;
                        if (selectedItem == null) {
                            options = null;
                        } else {
                            Vector vector = new Vector();
                            vector.addElement(GameUtils.text(35));
                            if (item2.hasFlagC()) {
                                vector.addElement(GameUtils.text(1011));
                            }
                            vector.addElement(GameUtils.text(1012));
                            String[] arr = new String[vector.size()];
                            vector.copyInto(arr);
                            options = arr;
                        }
                        int width = GameUtils.maxTextWidth(options) + 4;
                        dialog = new ListWidget(-1, GameRenderer.centerY, width, GameRenderer.centerY, options);
                        dialog.setParentWidget(this);
                        dialog.type = (short) menuState;
                    } else if (type == 133) {
                        Item2 item2 = selectedItem;
                        if (selectedItem == null) {
                            options = null;
                        } else {
                            Vector vector = new Vector();
                            vector.addElement(GameUtils.text(43));
                            if (!item2.isBasic()) {
                                Item2 item3 = item2;
                                // Item types 3, 5, 8, 9, 12..23, 25 and 36 add text(887) for
                                // non-basic items; items with stock add text(886).
                                boolean equip = item3.type == 5 || item3.type == 9 ||
                                        item3.type == 8 || item3.type == 3 || item3.type == 25 ||
                                        item3.type == 36 || (item3.type >= 12 && item3.type <= 23);
                                if (equip) {
                                    vector.addElement(GameUtils.text(887));
                                }
                                if (item2.stock > 0) {
                                    vector.addElement(GameUtils.text(886));
                                }
                            }
                            if (item2.isUsable() || item2.isKeyItem()) {
                                if (item2.isBasic()) {
                                    vector.addElement(GameUtils.text(34));
                                } else {
                                    vector.addElement(GameUtils.text(33));
                                }
                            }
                            String[] arr = new String[vector.size()];
                            vector.copyInto(arr);
                            options = arr;
                        }
                        int width = GameUtils.maxTextWidth(options) + 12;
                        if (width < 100) {
                            width = 100;
                        }
                        dialog = new ListWidget(-1, GameRenderer.centerY, width, GameRenderer.centerY, options);
                        dialog.setParentWidget(this);
                        dialog.type = (short) menuState;
                    } else {
                        String[] menuItems = buildMenuItems(selectedItem, false);
                        int menuWidth = GameUtils.maxTextWidth(menuItems) + 4;
                        if (menuWidth < 100) {
                            menuWidth = 100;
                        }
                        dialog = new ListWidget(-1, GameRenderer.centerY + 5, menuWidth, GameRenderer.centerY - 10, menuItems);
                        dialog.setParentWidget(this);
                        dialog.type = (short) menuState;
                    }
                    dialog.applyAltColors();
                    // Each menu opens together with the item's description in a centred box.
                    overlay = MessageBox.createCentered(null, selectedItem.describe());
                }
                break;

            // The right soft key cancels evolve mode first; otherwise it releases shared caches
            // and notifies the owner through fireUpdate.
            case 65537:
                if (evolved) {
                    evolved = false;
                    boardView.restoreCursor();
                } else {
                    onShow();
                    fireUpdate();
                }
                break;
        }
    }

    /**
     * Lets the message boxes run their own timed behaviour.
     */
    public final void onTick() {
        if (overlay != null) {
            overlay.onTick();
        }
        if (infoBox != null) {
            infoBox.onTick();
        }
    }

    /**
     * Returns the picked item's id while a pick dialog is open, the list cursor plus 20 while the
     * list has focus, or the slot code under the slot cursor; -1 when there is no valid target.
     */
    public final int getSelectedId() {
        if (dialog != null && dialog.type == pickState) {
            Object sel = dialog.getSelectedData();
            if (sel == null || !(sel instanceof Item2)) {
                return -1;
            }
            Item2 picked = (Item2) dialog.getSelectedData();
            return picked.itemId;
        } else if (autoSelect) {
            if (boardView == null) {
                return -1;
            }
            // List entries are numbered from 20, above the equipment slots 0..19, the same range
            // the picker scans.
            return boardView.cursorIndex + 20;
        } else {
            // Example: cursorCol 4 and cursorRow 2 give column 1 of the right grid, slot code 12;
            // a hole gives -1.
            int row = cursorRow;
            int col = cursorCol;
            if (col >= 3) {
                col -= 3;
            }
            return getCellCode(row, col, cursorCol < 3);
        }
    }

    /**
     * Returns null when there is no pet or no item table, so callers only need one null check.
     */
    private Item2 getItemById(int id) {
        if (pet == null) {
            return null;
        }
        if (pet.info == null) {
            return null;
        }
        Item2 item = pet.info.getItem((short) id);
        return item;
    }

    /**
     * Rebuilds the pet's frame in its current mode and a new sprite from it.
     */
    public final void reload() {
        System.gc();
        pet.frame = pet.buildFrame(false);
        pet.applyMode(pet.mode);
        petSprite = Unit2.buildFrameFor(pet);
    }
    /**
     * 生成菜单变量
     * @param item 当前选中的物品
     * @param flag 为 true 时加入 141 选项，否则加入 140 选项
     * @return 菜单选项，item 为 null 时返回 null
     */
    private static String[] buildMenuItems(Item2 item, boolean flag) {
        if (item == null) {
            return null;
        }
        Vector vector = new Vector();
        // Usable and key items start with the use entry: text(34) for basic items, text(33)
        // otherwise.
        if (item.isUsable() || item.isKeyItem()) {
            if (item.isBasic()) {
                vector.addElement(GameUtils.text(34));
            } else {
                vector.addElement(GameUtils.text(33));
            }
        }
        if (item.isKeyItem()) {
            vector.addElement("宠物资料");
            vector.addElement("宠物技能");
        }
        // Negative slot kinds other than -1 are made positive to index the slot table; the compare
        // toggle appears only if that slot already holds an item and this is not a key item.
        short typeCode = Inventory.slotKindOf((short) item.type);
        if (!item.isBasic() && typeCode != -1) {
            if (typeCode < 0) {
                typeCode = (short) -typeCode;
            }
            if (DataLoader.getItemTable().slots[typeCode] != null && !item.isKeyItem()) {
                if (flag) {
                    vector.addElement(GameUtils.text(141));
                } else {
                    vector.addElement(GameUtils.text(140));
                }
            }
        }
        if (item.isUsable()) {
            vector.addElement(GameUtils.text(108));
        }
        if (item.isSellable() && !item.isLocked()) {
            vector.addElement(GameUtils.text(114));
        }
        // Ids above 19 are inventory items, not equipped ones, so they get text(980) and either
        // the split entries text(152) and text(153) for stacks above 1 or text(52).
        if (item.itemId > 19) {
            vector.addElement(GameUtils.text(980));
            if (item.isConsumable() && item.count > 1) {
                vector.addElement(GameUtils.text(152));
                vector.addElement(GameUtils.text(153));
            } else {
                vector.addElement(GameUtils.text(52));
            }
        }
        String[] result = new String[vector.size()];
        vector.copyInto(result);
        return result;
    }
    /**
     * Lists inventory items 20..49 whose type fits the given slot and that the pet can equip;
     * returns null for bad slots, no inventory or no match.
     */
    private ListWidget buildPickerDialog(short slot) {
        if (slot < 0 || slot > 19) {
            return null;
        }
        Inventory inventory;
        if ((inventory = DataLoader.getItemTable()) == null) {
            return null;
        }
        Vector vector = new Vector();
        Vector vector1 = new Vector();
        short[] compatible = Inventory.slotsForKind(slot);
        for (short itemSlot = 20; itemSlot <= 49; itemSlot++) {
            Item2 item;
            if ((item = inventory.getItem(itemSlot)) != null) {
                for (int i1 = 0; i1 < compatible.length; i1++) {
                    // Each item is added at most once, on its first matching type.
                    if (compatible[i1] == item.type && Item2.canEquip(pet, item, null)) {
                        vector.addElement(item);
                        vector1.addElement(item.displayName + " " + item.reqLevel + GameUtils.text(242));
                        break;
                    }
                }
            }
        }
        // With no match, slot 18 fires action 27 and other slots show a message naming the slot in
        // yellow; null is returned either way.
        if (vector.size() == 0) {
            String msg = GameUtils.text(1084) + ColoredText.wrapColor(Inventory.getSlotName(slot), 0xFFFF00);
            if (slot == 18) {
                fireAction(27);
            } else {
                overlay = MessageBox.createDialog(null, msg, false);
                overlay.type = 15;
                overlay.setOffset((byte) 0, (byte) 1);
            }
            return null;
        }
        Item2[] items = new Item2[vector.size()];
        String[] names = new String[vector.size()];
        vector.copyInto(items);
        vector1.copyInto(names);
        ListWidget list;
        (list = new ListWidget(names)).setParentWidget(this);
        list.applyAltColors();
        list.type = pickState;
        list.setItemData(items);
        return list;
    }

    /**
     * Puts the slot cursor on column 5, row 1 (slot code 13) and takes focus from the list.
     */
    public final void selectDefault() {
        cursorCol = 5;
        cursorRow = 1;
        autoSelect = false;
    }
    /**
     * Stage 0 and negative coordinates are ignored; stage 3 is treated as the completing tap.
     * Dialog and overlay use screen coordinates, the list and slot regions panel-local ones.
     */
    public final void onTouch(int x, int y, byte stage) {
        if (stage == 0 || x < 0 || y < 0) {
            return;
        }
        int localX = x - offsetX5;
        int localY = y - offsetY5;
        Object cellObj;
        int cellIdx;
        // Touches outside the dialog go to the overlay beneath it.
        if (dialog != null) {
            if ((cellObj = dialog.findRegionAt(x, y)) != null) {
                dialog.onTouch(x, y, stage);
            } else if (overlay != null) {
                overlay.onTouch(x, y, stage);
            }
        } else if (overlay != null) {
            if (x > 0 && y > 0 && stage == 3) {
                overlay = null;
            }
        } else if (boardView != null && (cellIdx = boardView.findCellKey(localX, localY)) >= 0) {
            if (stage == 3) {
                if (autoSelect && boardView.cursorIndex == cellIdx) {
                    onKey(53, 0);
                    return;
                }
                autoSelect = true;
            }
            if (cellIdx == 10001) {
                regions.clear();
            } else if (cellIdx == 1001) {
                boardView.moveCursor(50);
            } else if (cellIdx == 1002) {
                boardView.moveCursor(56);
            } else if (stage == 3) {
                boardView.cursorIndex = cellIdx;
                boardView.syncCursor();
            }
        } else if (stage != 3) {
        } else {
            // Slot regions come from the last paint. Tapping the focused slot opens its action;
            // otherwise the cursor moves to the slot's first cellIndex entry. Example: code 12
            // sits at index 16, giving cursorCol 4 and cursorRow 2.
            Object cellObj2;
            if ((cellObj2 = findRegionAt(localX, localY)) != null) {
                int intValue;
                if ((intValue = (Integer)cellObj2) >= 0) {
                    if (!autoSelect && getSelectedId() == intValue) {
                        onKey(53, 0);
                        return;
                    }
                    autoSelect = false;
                    int target = intValue;
                    PetScreen3 self = this;
                    for (int idx = 0; idx < self.cellIndex.length; idx++) {
                        if (self.cellIndex[idx] == target) {
                            self.cursorCol = idx % 6;
                            self.cursorRow = idx / 6;
                            return;
                        }
                    }
                }
            }
        }
    }
}
