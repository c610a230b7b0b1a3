/*
 * Draws and drives a unit's item screen: a left grid of equipment slots around the unit's animated
 * portrait, a second grid on the right, a value strip, a name bar for the selected slot, and below
 * them either a list panel of bag slots or, for type 20, a description box. Focus moves between
 * the grid cursor and the list panel. Selecting a slot opens an item menu, an equip picker or a
 * confirmation dialog. The chosen action is reported by storing its label in pendingAction and
 * calling fireAction, while getSelectedSlot tells a listener which slot it applies to. The
 * constructor writes static layout sizes that every instance shares, and each paint call advances
 * the animation counters.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Its type decides the lower area and the menus: type 20 shows a description box and fires an
 * action straight from the grid, types 19 and 133 build their own menus, and any other type uses
 * buildMenuOptions.
 */
public final class ItemGridScreen extends Screen {
    private static final int headerHeight = GameUtils.lineHeight;
    private static final int separatorHeight = GameUtils.lineHeight;
    private static final int tabHeight = HudRenderer.edgeHeight;
    /**
     * These are static, so each new instance's constructor overwrites the sizes every instance
     * draws with; centerOffset is the y of the band between the slot bars and the lower area, and
     * panelHeight is the lower area's height.
     */
    private static int centerOffset, panelHeight, panelWidth, boxHeight;
    private int originX, originY; // 背景绘制原点（居中）

    // 焦点面板
    private boolean panelActive = true;
    /**
     * listPanel exists only when type is not 20, and detailBox only when it is; panelActive never
     * becomes true for type 20, so the missing panel is not reached from onKey.
     */
    private ButtonPanel listPanel;
    private TextPopup popup;
    private TextPopup detailBox;
    /**
     * Open menu, picker or confirmation; its type field holds one of the three state bytes below,
     * and onKey and getSelectedSlot branch on it.
     */
    private ItemMenu dialog = null;
    private static byte MENU_STATE = 1;
    private static byte PICK_STATE = 2;
    private static byte CONFIRM_STATE = 3;

    public Unit game;
    private Sprite2 portrait;

    /**
     * Label of the chosen action, set before each fireAction call so a listener can read it
     * through getSelection.
     */
    private String pendingAction = null;
    /**
     * Name-bar text of the previous paint; a change resets HudRenderer.textScroll so new text
     * scrolls from its start.
     */
    private String lastInfo = null;
    /**
     * Last description pushed into detailBox; null until the first type-20 paint.
     */
    private String detailCache = null;
    /**
     * Grid cursor, used only while panelActive is false: columns 0 to 2 are the left grid and 3 to
     * 5 the right grid, rows run 0 to 2.
     */
    private int cursorCol;
    private int cursorRow;
    // 指针闪烁控制
    private int blinkFrame = 0;
    // 虚线边框颜色
    private static int[] palette = { 0x74e3ff, 0xffba00, 0x7dff2c, 0xc35eff, 0xff4d4d, 0xffee30, 0x2d7ba0 };
    /**
     * Maps an item grade to the palette color given to it this frame; paint clears it every frame,
     * so colors follow the order in which grades are first drawn.
     */
    private Hashtable tileCache = new Hashtable();
    /**
     * Animation step of the marching borders, cycling from 0 to scrollLimit - 1.
     */
    private int scrollOffset = 0;
    private int cellSize = HudRenderer.slotSize;
    private int halfCell = cellSize / 2;
    /**
     * Four half cells, about two cell widths; the border itself only uses scrollOffset modulo
     * halfCell.
     */
    private int scrollLimit = halfCell << 2;
    /**
     * Counts 0 to 7 and wraps, advanced once per paint.
     */
    private int pulseFrame = 0;

    /**
     * The given size is clamped to at most 176 by 220 and written into the static layout fields.
     */
    public ItemGridScreen(short type, Unit game, int width, int height) {
        super(type);
        this.game = game;
        panelWidth = width > 176 ? 176 : width;
        boxHeight = height > 220 ? 220 : height;
        // With boxHeight 220 and a line height of 16, centerOffset is 110 - 16 = 94. panelHeight
        // then reduces to the rounded-up half of boxHeight minus separatorHeight and tabHeight, so
        // with a tab height of 10 it is 110 - 16 - 10 = 84.
        centerOffset = (boxHeight >> 1) - headerHeight;
        panelHeight = boxHeight - centerOffset - headerHeight - separatorHeight - tabHeight;
        if (type == 20) {
            detailBox = new TextPopup(3);
            detailBox.setColors(-1, -1, 0x604b48, 0xfef1c2);
            panelActive = false;
        } else {
            // The panel fills panelHeight directly above the bottom tab strip.
            listPanel = new ButtonPanel(0, boxHeight - panelHeight - tabHeight, panelWidth, panelHeight, (byte) 1, game.info, null);
            panelActive = true;
        }

        // Without a unit, the portrait, icon set and origin are never set up.
        if (game == null) {
            return;
        }

        System.gc();

        // 工作角色对象构建
        this.portrait = Unit2.buildFrameFor(game);
        // A unit without a frame leaves originX and originY at 0, so paint draws from the screen's
        // top-left corner.
        if (this.portrait == null) {
            return;
        }
        // The icon set is loaded only if absent; onShow clears it again, so a later instance
        // reloads it.
        if (HudRenderer.iconSetCache == null) {
            HudRenderer.iconSetCache = HudRenderer.readData();
        }
        // Subtraction binds tighter than the shift, so this is half of the free width: a 240-wide
        // screen gives (240 - 176) / 2 = 32.
        this.originX = HudRenderer.screenWidth - panelWidth >> 1;
        this.originY = HudRenderer.screenHeight - boxHeight >> 1;
        tileCache = new Hashtable();
    }

    /**
     * Releases shared caches held by HudRenderer and DataLoader. onKey calls it before fireUpdate
     * when key 65537 arrives with no dialog or popup open, and the constructor reloads the icon
     * set when it finds it empty.
     */
    public final void onShow() {
        HudRenderer.iconSetCache = null;
        DataLoader.auxPlayer = null;
        DataLoader.slotArray = null;
    }

    /**
     * Draws in box coordinates after translating to the centered origin, then drops the
     * translation so the popup and dialog use screen coordinates. Each call also advances the
     * border, blink and portrait animations.
     */
    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        graphics.translate(this.originX > 0 ? this.originX : 0, this.originY > 0 ? this.originY : 0);
        graphics.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        graphics.setColor(0x604b48);
        graphics.fillRect(0, 0, panelWidth, boxHeight);
        HudRenderer.drawTiledFrame(graphics, 0, 0, panelWidth, boxHeight, 0x604b48);

        // 绘制分割线等
        Unit2 unit = this.game;
        // Splits the inner width into three bars of 13/24, 7/24 and the rest, starting at x 4:
        // with panelWidth 176 that is 91, 49 and 28 pixels. v2Startx is a width here, not an x.
        int widthTemp = panelWidth - 8;
        int theftCount = widthTemp * 13 / 24;
        int v2Startx = widthTemp * 7 / 24;
        int polyCount = widthTemp - theftCount - v2Startx;
        int v1Startx = 4;
        int v2Starty = 5;

        int v = 5;
        // Bars run from y 5 to centerOffset - 1, just above the value strip drawn at centerOffset
        // + 2.
        int barHeight = centerOffset - 6;
        Graphics g2 = graphics;

        // 滚动相关变量操作
        this.scrollOffset++;
        // scrollOffset wraps at scrollLimit and pulseFrame at 8; both step once per paint.
        if (this.scrollOffset >= this.scrollLimit) {
            this.scrollOffset = 0;
        }
        this.pulseFrame++;
        if (this.pulseFrame >= 8) {
            this.pulseFrame = 0;
        }
        // 清空hashtable缓存的颜色
        this.tileCache.clear();
        // 绘制装备、背包等区域底色
        g2.setColor(0xdbdea3);
        g2.fillRect(4, v2Starty, theftCount, barHeight);
        g2.setColor(0xfef8b6);
        g2.fillRect(theftCount + 4, v2Starty, v2Startx, barHeight);
        g2.setColor(0xdbdea3);
        g2.fillRect(theftCount + 4 + v2Startx, v2Starty, polyCount, barHeight);

        // Both slot grids and the portrait need a unit and a loaded slot image.
        if (unit != null && HudRenderer.smallIcon != null) {
            // 最左侧为装备槽
            int iconWidth = HudRenderer.smallIcon.getWidth();
            int iconHeight = HudRenderer.smallIcon.getHeight();
            // spaceX and spaceY are the four equal gaps around three icons; a bar too small for
            // three icons makes a gap negative, and then both grids and the portrait are skipped.
            int spaceX = (theftCount - iconWidth * 3) >> 2;
            int spaceY = (barHeight - iconHeight * 3) >> 2;
            int slotcol;
            int slotrow;
            if (spaceX >= 0 && spaceY >= 0) {
                this.blinkFrame++;
                // blinkFrame runs 1 to 14 and restarts, so indexLight is 0 for 4 frames, 1 for 5
                // and 2 for 5, frame 14 being computed before the reset. The cursor frame grows
                // one pixel per step, from 1 pixel inside the icon to 1 pixel outside it.
                int indexLight = this.blinkFrame / 5;
                if (this.blinkFrame == (5 + 5 + 4)) {
                    this.blinkFrame = 0;
                }

                for (slotcol = 0; slotcol < 3; slotcol++) {
                    for (slotrow = 0; slotrow < 3; slotrow++) {
                        // Skips the middle and bottom cells of the centre column, where the
                        // portrait stands; slotIndex has no slot there either.
                        if ((slotcol != 1 || slotrow != 1) && (slotcol != 1 || slotrow != 2)) {
                            g2.drawImage(HudRenderer.smallIcon, v1Startx + spaceX * (slotcol + 1) + iconWidth * slotcol, v + spaceY * (slotrow + 1) + iconHeight * slotrow, (Graphics.LEFT | Graphics.TOP));
                            if (slotcol == this.cursorCol && slotrow == this.cursorRow && !this.panelActive) {
                                HudRenderer.drawRectFrame(g2, v1Startx + spaceX * (slotcol + 1) + iconWidth * slotcol + (1 - indexLight), v + spaceY * (slotrow + 1) + iconHeight * slotrow + (1 - indexLight), iconWidth + (indexLight << 1) - 2, iconHeight + (indexLight << 1) - 2, 16716288, 14810623);
                            }
                            short slotT;
                            Item2 utem_temp;
                            if (unit.info != null) {
                                // slotIndex takes the row first and the column second. The left
                                // grid holds slots 0 to 6: 0, 1 and 2 across the top row, 3 and 5
                                // down the left side, and 4 and 6 down the right side.
                                slotT = slotIndex(slotrow, slotcol, true);
                                if (slotT >= 0) {
                                    // 实际道具显示绘制
                                    if ((utem_temp = unit.info.getItem(slotT)) != null) {
                                        HudRenderer.drawDigit(g2, utem_temp.iconIndex, utem_temp.variant, v1Startx + spaceX * (slotcol + 1) + iconWidth * slotcol + 4, v + spaceY * (slotrow + 1) + iconHeight * slotrow + 4);
                                        // Resets the clip to the whole screen so any clip left by
                                        // the icon draw does not cut off the border or the
                                        // following cells.
                                        g2.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                                        // Only items that are both basic and carry flag A get the
                                        // moving border, colored by their grade.
                                        if (utem_temp.isBasic() && utem_temp.hasFlagA()) {
                                            drawMarchingBorder(g2, colorForIndex(utem_temp.grade), v1Startx + spaceX * (slotcol + 1) + iconWidth * slotcol, v + spaceY * (slotrow + 1) + iconHeight * slotrow);
                                        }
                                    }
                                    else {
                                        // Row 1, column 2 is slot 4, the cell opposite slot 3; the
                                        // overlay is drawn only when slot 3's item has slot kind
                                        // -3, and slot 4 itself stays empty.
                                        if (slotcol == 2 && slotrow == 1) {
                                            // 空格子借用3号槽的道具图标，并盖上遮罩
                                            if ((utem_temp = unit.info.getItem((short) 3)) != null && Inventory.slotKindOf((short) utem_temp.type) == -3) {
                                                HudRenderer.drawDigit(g2, utem_temp.iconIndex, utem_temp.variant, v1Startx + spaceX * (slotcol + 1) + iconWidth * slotcol + 4, v + spaceY * (slotrow + 1) + iconHeight * slotrow + 4);
                                                g2.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                                                HudRenderer.drawTiledImage(g2, v1Startx + spaceX * (slotcol + 1) + iconWidth * slotcol + 2, v + spaceY * (slotrow + 1) + iconHeight * slotrow + 2, iconWidth - 2 - 2, iconHeight - 2 - 2, HudRenderer.arrowImage);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The x is the centre of the middle column (4 + 2 * spaceX + iconWidth + iconWidth
                // / 2) and the y is one gap above the bar's bottom, so the portrait fills the two
                // empty centre cells.
                if (this.portrait != null) {
                    this.portrait.advance();
                    this.portrait.paint(g2, v1Startx + iconWidth + (iconWidth >> 1) + (spaceX << 1), barHeight + v - spaceY);
                }

                // slotcol is reused as the horizontal gap of the right grid, which spans the
                // middle and right bars; its vertical gaps reuse spaceY because both bars have the
                // same height.
                slotcol = (v2Startx + polyCount - iconWidth * 3) / 4;

                // 中间及右侧的饰品槽
                for (slotrow = 0; slotrow < 3; slotrow++) {
                    // Here slotrow is the column and slotcol2 the row, and cursor columns 3 to 5
                    // select these columns. Slots are 7 and 8 in the top row's first two cells, 9
                    // and 10 below them, 11 and 12 in the bottom row, and 15, 13 and 14 down the
                    // third column from the top.
                    for (int slotcol2 = 0; slotcol2 < 3; slotcol2++) {
                        g2.drawImage(HudRenderer.smallIcon, theftCount + v1Startx + slotcol * (slotrow + 1) + iconWidth * slotrow, v + spaceY * (slotcol2 + 1) + iconHeight * slotcol2, (Graphics.LEFT | Graphics.TOP));
                        if (slotrow == this.cursorCol - 3 && slotcol2 == this.cursorRow && !this.panelActive) {
                            HudRenderer.drawRectFrame(g2, theftCount + v1Startx + slotcol * (slotrow + 1) + iconWidth * slotrow + (1 - indexLight), v + spaceY * (slotcol2 + 1) + iconHeight * slotcol2 + (1 - indexLight), iconWidth + (indexLight << 1) - 2, iconHeight + (indexLight << 1) - 2, 16716288, 14810623);
                        }
                        short slotT;
                        Item2 utem_temp;
                        // As in the left grid, a null unit.info leaves these slots empty.
                        if (unit.info != null && (slotT = slotIndex(slotcol2, slotrow, false)) >= 0 && (utem_temp = unit.info.getItem(slotT)) != null) {
                            HudRenderer.drawDigit(g2, utem_temp.iconIndex, utem_temp.variant, theftCount + v1Startx + slotcol * (slotrow + 1) + iconWidth * slotrow + 4, v + spaceY * (slotcol2 + 1) + iconHeight * slotcol2 + 4);
                            g2.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                            if (utem_temp.isBasic() && utem_temp.hasFlagA()) {
                                drawMarchingBorder(g2, colorForIndex(utem_temp.grade), theftCount + v1Startx + slotcol * (slotrow + 1) + iconWidth * slotrow, v + spaceY * (slotcol2 + 1) + iconHeight * slotcol2);
                            }
                        }
                    }
                }
            }
        }

        // 定义顶部信息条
        HudRenderer.drawCornerFlags(graphics, 0, 0, panelWidth, boxHeight, 1);
        Item2 item = getItem((short) this.getSelectedSlot());
        // The strip shows the selected item's count in type 20 (0 for an empty slot) and the
        // unit's three affinities otherwise.
        if (this.type == 20) { // item detail mode
            int totalCount = item == null ? 0 : item.count;
            HudRenderer.drawValueStrip(graphics, 0xedb757, v1Startx, (boxHeight >> 1) - headerHeight + 2, panelWidth - 4 - 4, headerHeight - 4, 0, 0, totalCount, false);
        } else {
            HudRenderer.drawValueStrip(graphics, 0xedb757, v1Startx, (boxHeight >> 1) - headerHeight + 2, panelWidth - 4 - 4, headerHeight - 4, this.game.fireAffinity, this.game.waterAffinity, this.game.earthAffinity, true);
        }
        g2 = graphics;

        // barY is the middle of the box, right below the value strip; the name bar is
        // separatorHeight tall and its text is limited to panelWidth - 12.
        int barY = boxHeight >> 1;
        int verticalHeight = panelWidth - 3 - 5 - 4;
        short selectSoltIndex = (short) this.getSelectedSlot();
        item = getItem(selectSoltIndex);
        String lineText = GameUtils.text(318);
        Item2 itemTmp;
        if ((itemTmp = getItem(selectSoltIndex)) != null) {
            lineText = itemTmp.displayName;
            if (itemTmp.isKeyItem()) {
                lineText = lineText + " " + itemTmp.reqLevel + GameUtils.text(242);
            } else if (itemTmp.isConsumable()) {
                lineText = lineText + "\uff58" + itemTmp.power;
            }
        } else if (selectSoltIndex >= 0 && selectSoltIndex <= 19) {
            lineText = "--" + Inventory.getSlotName(selectSoltIndex);
        }

        // Type 19 adds, for usable items, text 392 with durability over maxCount, followed by text
        // 393 and the expiry text when flag C is set or text 391 otherwise; other items get text
        // 390 in parentheses.
        if (this.type == 19) {
            // 显示道具当前数量/最大数量
            lineText = lineText + " " + (item == null ? "" : item.isUsable() ? (GameUtils.text(392) + item.durability + "/" + item.maxCount + (item.hasFlagC() ? GameUtils.text(393) + item.getExpiryText() : GameUtils.text(391))) : "(" + GameUtils.text(390) + ")");
        }

        // 名称改变时重置滚动
        if (!lineText.equals(this.lastInfo)) {
            HudRenderer.textScroll = 0;
        }
        lastInfo = lineText;

        GameUtils.smallFont.stringWidth(lineText);
        // 选择的标题背景
        g2.setColor(0xa2cc9c);
        HudRenderer.drawRoundedRect(g2, 6, barY, panelWidth - 12, separatorHeight);
        // 选择的标题文本
        g2.setColor(0x12001e);
        HudRenderer.drawText(g2, lineText, 6, barY + separatorHeight, verticalHeight, true);

        HudRenderer.drawCornerFlags(graphics, posX, posY, padding, counter, 1);
        // The lower area is the list panel, drawn as focused while panelActive is set, or for type
        // 20 the description box.
        if (this.type != 20) {
                if (listPanel != null) {
                    listPanel.paint(graphics, panelActive, false);
                }
        } else {
            String s = "";
            if (item != null) {
                s = item.describe();
            }
            // 道具详细说明显示
            int detailY = boxHeight - panelHeight - tabHeight + 2;
            int detailHeight = panelHeight - 2;
            // detailBox is refilled only when the text changes, so it is not laid out again each
            // frame. The first call shows an empty text, and the real description appears on the
            // next paint; a null description shows -- on every paint without touching detailCache.
            if (detailCache == null) {
                detailCache = "";
                detailBox.showMessage(detailCache, 4, detailY,
                        panelWidth - 8, detailHeight);
            } else if (s == null) {
                detailBox.showMessage("--", 4, detailY,
                        panelWidth - 8, detailHeight);
            } else if (!detailCache.equals(s)) {
                detailCache = s;
                detailBox.showMessage(detailCache,
                        4,
                        detailY,
                        panelWidth - 8,
                        detailHeight);
            }

            detailBox.paintBody(graphics, false);
        }

        // Cancels the whole translation, so the popup and dialog are placed in screen coordinates
        // rather than relative to the box.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        if (popup != null) {
            popup.paint(graphics, -1, -1);
        }

        if (this.dialog != null) {
            this.dialog.paint(graphics);
        }
    }

    /**
     * Returns the color given to a grade this frame: a new grade takes palette[n], where n is how
     * many grades already have one, and any grade past the seventh gets 0. If grades 4 and then 2
     * are drawn, 4 gets palette[0] and 2 gets palette[1], whatever their values.
     */
    private int colorForIndex(int colorIndex) {
        if (this.tileCache == null) {
            return 0;
        }

        Integer keyInt = new Integer(colorIndex);
        Object cachedColor;
        if ((cachedColor = this.tileCache.get(keyInt)) != null) {
            return (Integer) cachedColor;
        }

        int paletteSize = 0;
        int paletteColor = 0;
        if (this.tileCache != null) {
            paletteSize = this.tileCache.size();
        }

        if (paletteSize >= 0 && paletteSize < palette.length) {
            paletteColor = palette[paletteSize];
        }

        this.tileCache.put(keyInt, new Integer(paletteColor));
        return paletteColor;
    }

    /**
     * Draws a 10-pixel, 2-pixel-thick dash on each edge of a cellSize square, all moving clockwise
     * with scrollOffset. offset is the dash's distance from its edge's starting corner, even and
     * below cellSize; when fewer than 10 pixels remain before the corner, horizontalTop is cut to
     * what fits and horizontalBottom carries the rest onto the next edge.
     */
    private void drawMarchingBorder(Graphics graphics, int color, int x, int y) {
        final int dashSize = 2;
        int offset = (this.scrollOffset % this.halfCell) << 1;
        // With a cellSize of 20 and scrollOffset 7, offset is 14, horizontalTop is 6 and
        // horizontalBottom is 4: the top dash covers x + 14 to x + 19 and 5 more pixels continue
        // down the right edge.
        int horizontalTop = ((cellSize - offset) >= 10) ? 10 : (this.cellSize - offset);
        int horizontalBottom = (10 - horizontalTop);
        graphics.setColor(color);
        graphics.fillRect(x + offset, y, horizontalTop, dashSize);
        // Each wrapped piece starts at the corner the previous edge ends in: the top wraps onto
        // the right edge, the right onto the bottom, the bottom onto the left and the left onto
        // the top.
        if (horizontalBottom > 0) {
            graphics.fillRect(x + this.cellSize - dashSize, y, dashSize, horizontalBottom + dashSize - 1);
        }
        graphics.fillRect(x + this.cellSize - dashSize, y + offset, dashSize, horizontalTop);
        if (horizontalBottom > 0) {
            graphics.fillRect(x + this.cellSize - horizontalBottom, y + this.cellSize - dashSize + 1, horizontalBottom, dashSize);
        }
        graphics.fillRect(x + this.cellSize - offset - horizontalTop, y + this.cellSize - dashSize + 1, horizontalTop, dashSize);
        if (horizontalBottom > 0) {
            graphics.fillRect(x, y + this.cellSize - horizontalBottom, dashSize, horizontalBottom);
        }
        graphics.fillRect(x, y + this.cellSize - offset - horizontalTop, dashSize, horizontalTop);
        if (horizontalBottom > 0) {
            graphics.fillRect(x, y, horizontalBottom + dashSize - 1, dashSize);
        }
    }

    /**
     * Maps a grid cell to an inventory slot, taking the row as x and the column as y, as every
     * caller passes them. channel true is the left grid with slots 0 to 6 and false the right grid
     * with slots 7 to 15; cells with no slot, such as the left grid's centre column below the top
     * row, return -1.
     */
    private static short slotIndex(int x, int y, boolean channel) {
        if (channel) {
            // row 1
            if (x == 0 && y == 0) {
                return 0;
            } else if (x == 0 && y == 1) {
                return 1;
            } else if (x == 0 && y == 2) {
                return 2;
            }
            // row 2
            else if (x == 1 && y == 0) {
                return 3;
            } else if (x == 1 && y == 2) {
                return 4;
            }
            // row 3
            else if (x == 2 && y == 0) {
                return 5;
            } else if (x == 2 && y == 2) {
                return 6;
            }
        } else {
            if (x == 0 && y == 0) {
                return 7;
            } else if (x == 0 && y == 1) {
                return 8;
            }
            else if (x == 1 && y == 0) {
                return 9;
            } else if (x == 1 && y == 1) {
                return 10;
            }
            else if (x == 2 && y == 0) {
                return 11;
            } else if (x == 2 && y == 1) {
                return 12;
            } else if (x == 1 && y == 2) {
                return 13;
            } else if (x == 2 && y == 2) {
                return 14;
            } else if (x == 0 && y == 2) {
                return 15;
            }
        }
        return -1;
    }

    /**
     * Returns pendingAction, which onKey sets to the chosen label before each fireAction call.
     */
    public final String getSelection() {
        return this.pendingAction;
    }

    /**
     * Keys go to an open dialog first, then to an open popup, then to the grid or list panel. 50,
     * 52, 54, 56 and 53 are the Canvas codes of keys 2, 4, 6, 8 and 5 and serve as up, left,
     * right, down and select; 65536 also selects and 65537 closes.
     */
    public final void onKey(int keyCode, int key) {
        if (this.dialog != null) {
            // 弹出选项已弹出（显示或选择状态）
            if (dialog == null) {
                return;
            }
            // In the menu state, select reads the chosen label. Labels 52, 152 and 153, and label
            // 886, open a confirmation first; 140 and 141 swap the menu and popup between
            // comparison and description without firing; any other label closes the menu and fires
            // at once.
            if (this.dialog.type == MENU_STATE) {
                if (keyCode == 65537) {
                    popup = null;
                    dialog = null;
                    return;
                } else if (keyCode == 65536 || keyCode == 53) {
                    this.pendingAction = this.dialog.getSelection();
                    if (GameUtils.text(52).equals(this.pendingAction) || GameUtils.text(152).equals(this.pendingAction) || GameUtils.text(153).equals(this.pendingAction)) {
                        int width = HudRenderer.centerY - 50;
                        String q = GameUtils.text(389) + this.pendingAction + "?";
                        this.dialog = new ItemMenu(-1, width + 50 + 5, -1, -1, GameUtils.pairLabelsB, null, -1, width, -1, 50, new String[]{ q }, null);
                        this.dialog.type = CONFIRM_STATE;
                        this.dialog.detailScrollable = false;
                        this.dialog.applyTheme();
                    } else if (GameUtils.text(886).equals(this.pendingAction)) {
                        // height is one line per label in pairLabelsB, at most centerY, and width
                        // is half of it but at least centerY / 2. With 2 labels, a line height of
                        // 16, centerY 160 and screenHeight 320: height is 32, width 80, autoHeight
                        // (320 - 80 - 32) / 2 = 104 and autoWidth 104 + 80 + 5 = 189.
                        int height = (GameUtils.pairLabelsB.length * GameUtils.lineHeight);
                        if (height > HudRenderer.centerY) { // 最大高度
                            height = HudRenderer.centerY;
                        }
                        int width = height / 2;
                        if (width < HudRenderer.centerY / 2) { // 最小宽度
                            width = HudRenderer.centerY / 2;
                        }
                        int autoCount = HudRenderer.screenHeight - width - height;
                        int autoHeight = (autoCount) / 2;
                        int autoWidth = autoHeight + width + 5;
                        this.dialog = new ItemMenu(-1, autoWidth, -1, height, GameUtils.pairLabelsB, null, -1, autoHeight, -1, width,
                                new String[]{
                                        GameUtils.text(1271)
                                }, null);

                        this.dialog.type = CONFIRM_STATE;
                        this.dialog.applyTheme();
                    } else if (GameUtils.text(140).equals(this.pendingAction) || GameUtils.text(141).equals(this.pendingAction)) {
                        Item2 item = this.getItem(this.getSelectedSlot());
                        if (item != null) {
                            // The highlighted row is kept so the rebuilt menu stays on the same
                            // entry, whose label has swapped between 140 and 141.
                            int selected = this.dialog.getValue();
                            if (GameUtils.text(140).equals(this.pendingAction)) {
                                String[] s = buildMenuOptions(item, true);
                                int maxWidth = GameUtils.maxTextWidth(s);
                                int width;
                                if ((width = maxWidth + 4) < 100) {
                                    width = 100;
                                }
                                this.dialog = new ItemMenu(-1, HudRenderer.centerY + 5, width, HudRenderer.centerY - 10, s);
                                dialog.type = MENU_STATE;
                                dialog.applyTheme();
                                dialog.selected = selected;

                                // Slot kinds -3 and -11 are made positive before the lookup; kind
                                // -1 means no item to compare against, so compare gets null.
                                short kind = Inventory.slotKindOf((short) item.type);
                                if (kind == -3) {
                                    kind = (short) 3;
                                }
                                else if (kind == (short) (-11)) {
                                        kind = (short) 11;
                                }
                                // 道具说明小弹窗更新
                                this.popup = TextPopup.createNotice(null, item.compare(kind != -1 ? DataLoader.getItemById(kind) : null));
                            } else if (GameUtils.text(141).equals(this.pendingAction)) {
                                String[] s = buildMenuOptions(item, false);
                                int maxWidth = GameUtils.maxTextWidth(s);
                                int width;
                                if ((width = maxWidth + 4) < 100) {
                                    width = 100;
                                }
                                this.dialog = new ItemMenu(-1, HudRenderer.centerY + 5, width, HudRenderer.centerY - 10, s);
                                this.dialog.type = MENU_STATE;
                                this.dialog.applyTheme();
                                this.dialog.selected = selected;
                                // 道具说明小弹窗更新
                                this.popup = TextPopup.createNotice(null, item.describe());
                            }
                        }
                        // The swap fires no action, so the label is dropped.
                        this.pendingAction = null;
                    } else {
                        popup = null;
                        this.dialog = null;
                        this.fireAction(0);
                        this.pendingAction = null;
                    }
                } else if (keyCode != 52 && keyCode != 54) {
                    this.dialog.onKey(keyCode, key);
                } else if (popup != null) {
                    // 左右键交给道具说明小弹窗
                    popup.onKey(keyCode, key);
                }
            } else if (this.dialog.type == PICK_STATE) {
                if (keyCode == 65537) {
                    popup = null;
                    dialog = null;
                    return;
                } else if (keyCode == 65536 || keyCode == 53) {
                    this.pendingAction = GameUtils.text(33);
                    this.fireAction(0);
                    this.dialog = null;
                    this.pendingAction = null;
                } else {
                    this.dialog.onKey(keyCode, key);
                }
            } else if (dialog.type == CONFIRM_STATE) {
                // Choosing text 55 cancels without firing; any other choice fires pendingAction.
                // The dialog is cleared before fireAction, so getSelectedSlot then falls back to
                // the grid or list cursor.
                if (keyCode == 65536 || keyCode == 53) {

                    if (GameUtils.text(55).equals(dialog.getSelection())) {
                        popup = null;
                        dialog = null;
                    } else {
                        popup = null;
                        dialog = null;
                        fireAction(0);
                        pendingAction = null;
                    }
                } else {
                    dialog.onKey(keyCode, key);
                }
            }
            return;
        } else {
            if (this.popup != null) {
                // 道具说明弹窗显示时
                if (keyCode == 65537 || keyCode == 65536 || keyCode == 53) {
                    this.popup = null;
                }
                return;
            } else {
                // Set when the cursor is moved down off the grid, which hands focus to the list
                // panel.
                boolean isNotPanelActive = false;
                // 未显示弹窗，焦点在底部列表面板上时
                if (panelActive) {
                    // An event of 1 from the panel hands focus to the grid.
                    int event = listPanel.onKey(keyCode);
                    if (event == 1 && type != 20) {
                        panelActive = false;
                    }
                } else {
                    // 物品格子光标移动
                    switch (keyCode) {
                    // Up stops at row 0.
                    case 50:
                        isNotPanelActive = false;
                        cursorRow--;
                        if (cursorRow <= 0) {
                            cursorRow = 0;
                        }
                        break;
                    // Right skips the two empty centre cells, moves from column 2 into the right
                    // grid at column 3, and stops at column 5.
                    case 54:
                        isNotPanelActive = false;
                        cursorCol++;
                        if (cursorCol == 1 && cursorRow == 1) {
                            cursorCol++;
                        } else if (cursorCol == 1 && cursorRow == 2) {
                            cursorCol++;
                        }
                        // 右边无物品格时
                        else if (cursorCol >= 5) {
                            cursorCol = 5;
                        }
                        break;
                    // Left mirrors right: it stops at column 0 and skips the empty centre cells.
                    case 52:
                        isNotPanelActive = false;
                        cursorCol--;
                        if (cursorCol <= 0) {
                            cursorCol = 0;
                        } else if (cursorCol == 1 && cursorRow == 1) {
                            cursorCol--;
                        } else if (cursorCol == 1 && cursorRow == 2) {
                            cursorCol--;
                        }
                        break;
                    // Down from the top centre cell, above the portrait, or from row 2 leaves the
                    // grid for the list panel.
                    case 56:
                        if (cursorRow == 0 && cursorCol == 1) {
                            isNotPanelActive = true;
                        } else if (cursorRow < 2 && !(cursorCol == 1 && cursorRow >= 2)) {
                            isNotPanelActive = false;
                            cursorRow++;
                        } else {
                            isNotPanelActive = true;
                        }
                        break;
                    }
                    // Type 20 has no list panel, so focus stays on the grid.
                    if (isNotPanelActive == true && type != 20) {
                        panelActive = true;
                    }
                } // end if(panelActive)
                // This switch runs after either branch above, so select and 65537 act here whether
                // the panel or the grid had focus.
                switch (keyCode) {
                case 65537:
                    this.onShow();
                    this.fireUpdate();
                    break;
                case 53: {
                    // An empty equipment slot (0 to 19) opens the picker of bag items that fit it;
                    // if none fit, buildPickerDialog has already set a notice popup and nothing
                    // more happens. An empty bag slot does nothing.
                    short selectSoltIndex = (short) getSelectedSlot();
                    Item2 item;
                    if ((item = game.info.getItem(selectSoltIndex)) == null) {
                        if (type != 20 && selectSoltIndex >= 0 && selectSoltIndex <= 19) {
                            dialog = buildPickerDialog(selectSoltIndex);
                            if (dialog != null) {
                                dialog.type = PICK_STATE;
                                dialog.applyTheme();
                                return;
                            }
                        }
                        break;
                    }

                    String[] items;
                    int maxWidth;
                    // Type 19 offers text 35, then text 1011 for items with flag C, then text
                    // 1012.
                    if (type == 19) {
                        if (item == null) {
                            items = null;
                        } else {
                            Vector options = new Vector();
                            options.addElement(GameUtils.text(35));
                            if (item.hasFlagC()) {
                                options.addElement(GameUtils.text(1011));
                            }
                            options.addElement(GameUtils.text(1012));
                            items = new String[options.size()];
                            options.copyInto(items);
                        }
                        maxWidth = GameUtils.maxTextWidth(items) + 4;

                        dialog = new ItemMenu(-1, HudRenderer.centerY, maxWidth, HudRenderer.centerY, items);
                        dialog.type = MENU_STATE;
                    } else if (type == 20) {
                        pendingAction = GameUtils.text(35);
                        fireAction(0);
                        pendingAction = null;
                        return;
                    } else if (type == 133) {
                        if (item == null) {
                            items = null;
                        } else {
                            Vector options = new Vector();
                            options.addElement(GameUtils.text(43));
                            if (!item.isBasic()) {
                                if (item.type == 5 || item.type == 9 || item.type == 8 || item.type == 3 || item.type == 25
                                        || item.type >= 12 && item.type <= 23) {
                                    options.addElement(GameUtils.text(887));
                                }
                                if (item.stock > 0) {
                                    options.addElement(GameUtils.text(886));
                                }
                            }
                            if (item.isUsable() || item.isKeyItem()) {
                                if (item.isBasic()) {
                                    options.addElement(GameUtils.text(34));
                                } else {
                                    options.addElement(GameUtils.text(33));
                                }
                            }
                            items = new String[options.size()];
                            options.copyInto(items);
                        }
                        if ((maxWidth = GameUtils.maxTextWidth(items) + 12) < 100) {
                            maxWidth = 100;
                        }

                        dialog = new ItemMenu(-1, HudRenderer.centerY, maxWidth, HudRenderer.centerY, items);
                        dialog.type = MENU_STATE;
                    } else {
                        maxWidth = GameUtils.maxTextWidth(items = buildMenuOptions(item, false));
                        // 弹窗的最小宽度
                        int minDialogWidth = 100;
                        if ((maxWidth += 4) < minDialogWidth) {
                            maxWidth = minDialogWidth;
                        }

                        dialog = new ItemMenu(-1, HudRenderer.centerY + 5, maxWidth, HudRenderer.centerY - 10, items);
                        dialog.type = MENU_STATE;
                    }

                    // Each menu opened here comes with a popup describing the item, which keys 52
                    // and 54 then scroll.
                    dialog.applyTheme();
                    // 道具说明小弹窗
                    popup = TextPopup.createNotice(null, item.describe());
                    return;
                }
                default:
                    break;
                }
                return;
            }
        }
    }

    /**
     * Advances the popup and description box once per tick; the menu dialog is not ticked here.
     */
    public final void onTick() {
        if (this.popup != null) {
            this.popup.onTick();
        }
        if (detailBox != null) {
            detailBox.onTick();
        }
    }

    /**
     * Takes the selected slot, in order, from the picker's highlighted item id (-1 when it carries
     * no item), then from the list panel cursor plus 20, so bag slots follow equipment slots 0 to
     * 19 (-1 without a panel), and otherwise from the grid cursor through slotIndex. For example,
     * cursorCol 5 and cursorRow 1 give slotIndex(1, 2, false) = 13.
     */
    public final int getSelectedSlot() {
        if (this.dialog != null && this.dialog.type == PICK_STATE) {
            Object itemTmp;
            if ((itemTmp = dialog.getSelectedItemData()) != null && itemTmp instanceof Item2) {
                Item2 item = (Item2) dialog.getSelectedItemData();
                return item.id;

            }
            return -1;
        }

        if (panelActive) {
            if (listPanel == null) {
                return -1;
            }
            return listPanel.cursorIndex + 20;
        }

        int width = cursorCol >= 3 ? (cursorCol - 3) : cursorCol;
        boolean isEquip = cursorCol < 3;
        return slotIndex(cursorRow, width, isEquip);
    }

    /**
     * Returns null when there is no unit or no inventory, so paint can ask for any slot without
     * checks.
     */
    private Item2 getItem(int index) {
        if (game == null) {
            return null;
        }
        if (game.info == null) {
            return null;
        }
        Item2 item;
        return item = game.info.getItem((short) index);
    }

    /**
     * Rebuilds the unit's frame, reapplies its current mode and rebuilds the portrait from it
     * after a garbage collection, so the drawn portrait matches the unit's current state.
     */
    public final void reloadState() {
        System.gc();
        this.game.frame = this.game.buildFrame(false);
        this.game.applyMode(this.game.mode);
        this.portrait = Unit2.buildFrameFor(this.game);
    }

    /**
     * Builds the action list in a fixed order: use (34 basic, 33 otherwise) for usable or key
     * items; 794 and 795 for key items; the compare toggle; 108 for usable items; 114 for sellable
     * unlocked items; and for slots above 19, 152 and 153 for consumables with power above 1, else
     * 52. Returns null for no item.
     */
    private static String[] buildMenuOptions(Item2 item, boolean toggled) {
        if (item == null) {
            return null;
        }
        
        Vector items = new Vector();
        if (item.isUsable() || item.isKeyItem()) {
            if (item.isBasic()) {
                items.addElement(GameUtils.text(34));
            } else {
                items.addElement(GameUtils.text(33));
            }
        }

        if (item.isKeyItem()) {
            items.addElement(GameUtils.text(794));
            items.addElement(GameUtils.text(795));
        }
        
        // The compare entry needs a non-basic, non-key item whose slot kind is not -1 and whose
        // slot, made positive, holds an entry in the item table. toggled true offers 141 instead
        // of 140, as onKey does while the comparison popup is showing.
        short j = Inventory.slotKindOf((short) item.type);
        if (!item.isBasic() && j != -1) {
            if (j < 0) {
                j = (short) (-j);
            }
            
            if (DataLoader.getItemTable().slots[j] != null && !item.isKeyItem()) {
                if (toggled) {
                    items.addElement(GameUtils.text(141));
                } else {
                    items.addElement(GameUtils.text(140));
                }
            }
        }
        
        if (item.isUsable()) {
            items.addElement(GameUtils.text(108));
        }
        
        if (item.isSellable() && !item.isLocked()) {
            items.addElement(GameUtils.text(114));
        }
        
        // Slots above 19 are the list panel's range.
        if (item.id > 19) {
            if (item.isConsumable() && item.power > 1) {
                items.addElement(GameUtils.text(152));
                items.addElement(GameUtils.text(153));
            } else {
                items.addElement(GameUtils.text(52));
            }
        }
        
        String[] menuitems = new String[items.size()];
        items.copyInto(menuitems);
        return menuitems;
    }

    /**
     * Lists bag items in slots 20 to 49 whose type fits equipment slot itemTypeId and that the
     * unit can equip, each labelled with its name and required level. The item array stays in step
     * with the labels, so getSelectedItemData returns the matching Item2. Returns null for slots
     * outside 0 to 19, without an item table, or when nothing fits; in that last case it first
     * sets popup to a notice naming the slot.
     */
    private ItemMenu buildPickerDialog(short itemTypeId) {
        if (itemTypeId < 0 || itemTypeId > 19) {
            return null;
        }

        Inventory table;
        if ((table = DataLoader.getItemTable()) == null) {
            return null;
        }

        Vector items = new Vector();
        Vector names = new Vector();
        short[] kinds = Inventory.slotsForKind(itemTypeId);
        for (short i = 20; i <= 49; i += 1) {
            Item2 item;
            if ((item = table.getItem(i)) != null) {
                // The break adds an item only once even when several kinds match.
                for (int j = 0; j < kinds.length; j += 1) {
                    if (kinds[j] == item.type && Item2.canEquip(game, item, null)) {
                        items.addElement(item);
                        names.addElement(item.displayName + " " + item.reqLevel + GameUtils.text(242));
                        break;
                    }
                }
            }
        }

        if (items.size() == 0) {
            String msg = GameUtils.text(1084) + StyledText.makeColored(Inventory.getSlotName(itemTypeId), 16776960);

            popup = TextPopup.createDialog(null, msg, false);
            popup.type = 15;
            popup.setOffset((byte) 0, (byte) 1);
            return null;
        }

        Item2[] data = new Item2[items.size()];
        String[] list = new String[items.size()];
        items.copyInto(data);
        names.copyInto(list);

        ItemMenu dialogBox = new ItemMenu(list);
        dialogBox.applyTheme();
        dialogBox.type = PICK_STATE;
        dialogBox.setItemData(data);
        return dialogBox;
    }

    /**
     * Moves focus to the grid with the cursor on column 5, row 1, which getSelectedSlot maps to
     * slot 13 in the right grid.
     */
    public final void tick() {
        cursorCol = 5;
        cursorRow = 1;
        panelActive = false;
    }
}
