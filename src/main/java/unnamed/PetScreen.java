/*
 * Shows an item panel centred on screen and handles menu choices for the item under the grid
 * cursor. The constructor sizes the panel from the screen and the tab labels, then stacks the tab
 * bar, item grid, name row, description box and gauge row from top to bottom. paint resolves the
 * selected item in one of two ways, chosen by type: from player.info by slot number, or from
 * DataLoader.itemVector by cursor index. onKey and onTouch send input to an open ListWidget dialog
 * when there is one, and to the grid otherwise. The dialog's type field (0, 1 or 2) decides how a
 * chosen entry is handled, and results leave through action and fireAction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PetScreen extends Screen {
    private SegmentBar segBar;
    public ItemGrid gridView;
    private MessageBox userInfo;
    /**
     * Number of tab pages; selectSlot accepts only pages below this count.
     */
    private static byte pageCount = (byte) GameUtils.tabLabels.length;
    /**
     * Static, so each new instance overwrites the size the previous one used.
     */
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Offset that centres the panel; it is negative when the panel is larger than the screen, and
     * paint and onTouch then clamp it to 0.
     */
    private int px;
    private int py;

    /**
     * Text last handed to userInfo. Null means the box has not been filled yet, which paint
     * handles on its first frame.
     */
    private String old_info = null;
    /**
     * Name-row text from the previous frame, used to detect a change of selection.
     */
    private String lastDesc = null;
    private int layout_y = 5;
    /**
     * Tab bar height; the constructor sets it to 0 for types without a tab bar, which shifts the
     * grid up.
     */
    private int mapH = GameUtils.lineHeight;
    private int footerH = GameRenderer.cmdPanelHeight;
    private int gridH;
    private final int infoH = GameUtils.lineHeight;
    private final int hpRowH = GameUtils.lineHeight;
    /**
     * Description box height; it grows when there is no tab bar or when the screen is tall.
     */
    private int mapListH;

    public boolean[] map = {false, false, false};
    private Unit player;
    private String action;
    /**
     * Open popup, or null. While it is set, onKey and onTouch send all input to it, and its type
     * field selects the handling branch in onKey.
     */
    private ListWidget dialog;
    private boolean showDetails = false;
    /**
     * Animated preview built by GameState.buildRenderState and rebuilt whenever the cursor moves
     * while showDetails is on.
     */
    private Sprite2 body_buffer;

    /**
     * While true, the select key fires action 0 at once instead of opening a menu, and the back
     * key leaves this mode and restores the saved cursor.
     */
    public boolean isSelling = false;
    public int saveSlot = -1;

    /**
     * Layout is computed once, here. For example, with a 640 panel height, cmdPanelHeight 20,
     * lineHeight 20, a tab bar and no tall screen: layout_y is 25 and gridH =
     * 640-25-20-20-0-5-60-20 = 490.
     */
    public PetScreen(short type, Unit player, int sw, int sh) {
        super(type);

        this.player = player;
        panelWidth = sw > 360 ? 360 : sw;
        panelHeight = sh > 640 ? 640 : sh;

        // the tab bar is only shown outside screens 134, 135 and 169
        boolean allowSeg = (type != 135 && type != 169 && type != 134);
        if (!allowSeg) {
            mapH = 0;
        }

        // The panel must fit four times the widest tab label plus 20; a widest label of 50 forces
        // a width of at least 220, even above the 360 cap.
        int maxWidth = (GameUtils.maxTextWidth(GameUtils.tabLabels) << 2) + 20;
        if (maxWidth > panelWidth) {
            panelWidth = maxWidth;
        }

        if (GameRenderer.isTallScreen()) {
            // Tall screens get 140 more pixels, still clamped to the screen height.
            panelHeight += 140;
            if (panelHeight > GameRenderer.screenHeight) {
                panelHeight = GameRenderer.screenHeight;
            }
        }
        layout_y = 5 + GameRenderer.cmdPanelHeight;

        // The field starts at cmdPanelHeight but is always zeroed here, so the footer takes no
        // space.
        footerH = 0;

        mapListH = 60;

        if (!allowSeg) {
            mapListH += GameUtils.lineHeight;
        }

        if (GameRenderer.isTallScreen()) {
            mapListH += 120;
        }

        gridH = panelHeight - layout_y - mapH - hpRowH - footerH - 5 - mapListH - infoH;

        if (allowSeg) {
            // Each tab cell is the widest label plus 4 pixels wide, and the bar starts 4 pixels
            // from the left edge.
            segBar = new SegmentBar(GameUtils.tabLabels, 4, layout_y, GameUtils.maxTextWidth(GameUtils.tabLabels) + 4, mapH);
        }

        // Types 135 and 169 list DataLoader.itemVector in grid mode 2; every other type, 134
        // included, lists player.info in mode 1.
        if (type != 135 && type != 169) {
            gridView = new ItemGrid(0, layout_y + mapH, panelWidth, gridH, ((byte) 1), player.info, null);
        } else {
            gridView = new ItemGrid(0, layout_y + mapH, panelWidth, gridH, ((byte) 2), null, DataLoader.itemVector);
        }

        userInfo = new MessageBox(3);
        userInfo.setColors(-1, -1, 0x604B48, 0xFEF1C2);

        GameRenderer.indicatorIcons = GameRenderer.loadIndicatorIcons();

        // Shared marker later read as the equipped index in the type 4 menu; -1 means none, so
        // that menu offers all three of the entries 174, 175 and 176.
        Inventory.emptyMarker = -1;

        // Halving the spare space centres the panel; for example, a 480 screen and a 360 panel
        // give px = 60.
        px = (GameRenderer.screenWidth - panelWidth) >> 1;
        py = (GameRenderer.screenHeight - panelHeight) >> 1;
    }

    /**
     * Releases the panel: it clears player.info's slots, drops the widgets and icons, and empties
     * DataLoader's shared tables. The back key calls it before fireUpdate.
     */
    public final void onShow() {
        GameRenderer.indicatorIcons = null;

        if (player.info != null) {
            player.info.clearSlots();
        }
        old_info = null;

        segBar = null;
        gridView = null;
        userInfo = null;

        DataLoader.auxPlayer = null;
        DataLoader.slotArray = null;
        DataLoader.itemVector = null;
    }

    public final void paint(Graphics g, int cW, int cH) {
        // Translating by the clamped offset lets everything below draw in panel coordinates that
        // start at 0,0.
        g.translate(px > 0 ? px : 0, py > 0 ? py : 0);

        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        g.setColor(0x604B48);
        g.fillRect(0, 0, panelWidth, panelHeight);
        GameRenderer.drawPanelFrame(g, 0, 0, panelWidth, panelHeight, 0x604B48);

        if (segBar != null) {
            segBar.paint(g);
        }

        // Corners are drawn after the tab bar so they sit on top of it.
        GameRenderer.drawPanelCorners(g, 0, 0, panelWidth, panelHeight, 1);

        if (gridView != null) {
            gridView.paintGrid(g, true, false);
        }

        // preview box, placed on the side away from the cursor
        if (showDetails) {
            // The 44x58 preview box starts near posX. When the cursor is in the left half of the
            // grid (for example, column 2 of 6, since 2 < 3), it moves to the right edge so it
            // does not cover the cursor.
            int boxX = posX + 10;
            int boxY = posY + layout_y + mapH - 4;
            if (gridView.cursorCol < gridView.cols >> 1) {
                boxX = panelWidth - 10 - 44;
            }
            GameRenderer.drawPanelFrame(g, boxX, boxY, 44, 58, 0x604F54);
            if (body_buffer != null) {
                // Advancing on every paint animates the preview at the frame rate.
                body_buffer.advance();
                body_buffer.paint(g, boxX + 22, boxY + 58 - 2);
            }
        }

        Item2 item = null;
        if (type != 135 && type != 169) {
            // Slot numbers follow getSelectedSlot, so page 0 starts at slot 20.
            short sel = (short) getSelectedSlot();
            item = player == null ? null : (player.info == null ? null : player.info.getItem(sel));
        } else {
            int idx = gridView.cursorIndex;
            // The index is bounds-checked because the grid cursor and itemVector are separate
            // objects.
            if (idx >= 0 && idx < DataLoader.itemVector.size()) {
                item = (Item2) DataLoader.itemVector.elementAt(idx);
            }
        }

        // Default text shown when no item is selected.
        String info = GameUtils.text(318);

        if (item != null) {
            info = item.displayName;
            if (type != 135 && type != 169) {
                if (item.isKeyItem()) {
                    // Key items show their required level; consumables show a separator and their
                    // count. Types 135 and 169 show only the name.
                    info = info + " " + item.reqLevel + GameUtils.text(242);
                } else if (item.isConsumable()) {
                    info = info + "\uff58" + item.count;
                }
            }
        }

        int infoY = layout_y + mapH + gridH;
        int infoW = panelWidth - 12;
        if (!info.equals(lastDesc)) {
            // A new name restarts the text scroll, so a long name is shown again from its start.
            GameRenderer.scrollOffset = 0;
        }
        lastDesc = info;

        g.setColor(0xA2CC9C);
        GameRenderer.fillRoundRect(g, 6, infoY, panelWidth - 12, infoH);

        g.setColor(0x12001E);
        GameRenderer.drawTextFit(g, info, 6, infoY + infoH, infoW, true);

        String desc = "";
        if (item != null) {
            desc = item.describe();
        }
        // Types 135 and 169 replace describe() with a header and buildDetails, and cast the item
        // to RecipeInfo for this.
        if (type == 135) {
            if (item != null) {
                RecipeInfo pet = (RecipeInfo) item;
                desc = GameUtils.text(885) + ":" + "\n" + pet.buildDetails(false);
            }
        } else if (type == 169 && item != null) {
            RecipeInfo pet = (RecipeInfo) item;
            desc = GameUtils.text(977) + ":" + "\n" + pet.buildDetails(true);
        }

        // The description box sits directly above the gauge row; for example, 640-60-0-20 gives
        // 560.
        int infoBoxY = panelHeight - mapListH - footerH - hpRowH;
        // On the first frame old_info becomes "", which arms the change check used on later
        // frames.
        if (old_info == null) {
            old_info = "";
            userInfo.showAt(old_info, 4, infoBoxY, panelWidth - 8, mapListH);
        } else {
            // A null description shows "--" but leaves old_info unchanged, so it is laid out again
            // on every frame.
            if (desc == null) {
                userInfo.showAt("--", 4, infoBoxY, panelWidth - 8, mapListH);
            } else if (!old_info.equals(desc)) {
                old_info = desc;
                userInfo.showAt(old_info, 4, infoBoxY, panelWidth - 8, mapListH);
            }
        }
        userInfo.paintBox(g, false);

        GameRenderer.drawGaugeBar(g, 0xEDB757, 4, panelHeight - hpRowH - footerH + 2, panelWidth - 8, hpRowH - 4, player.fireAffinity, player.waterAffinity, player.earthAffinity, true);

        // Resetting the translation to 0,0 lets the dialog, whose position is computed from screen
        // centre, draw in screen coordinates.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (dialog != null) {
            dialog.paint(g);
        }
    }

    /**
     * For player inventory, page 0 maps cursor 3 to slot 23 and page 2 maps it to 20+60+3 = 83. A
     * page of 4 or more returns -3, and a missing grid returns -1. Types 135 and 169 use the
     * cursor index directly.
     */
    public final int getSelectedSlot() {
        if (gridView == null) {
            return -1;
        }

        if (type != 135 && type != 169) {
            int pg = 0;
            if (segBar != null) {
                pg = segBar.getSelected();
            }
            if (pg == 0) {
                return 20 + gridView.cursorIndex;
            }
            if (pg >= 1 && pg <= 3) {
                return 20 + pg * 30 + gridView.cursorIndex;
            }
            return -3;
        }
        return gridView.cursorIndex;
    }

    public final Item2 getSelectedItem() {
        if (type != 135 && type != 169) {
            // Slots are looked up through DataLoader.getItemTable, not through player.info as
            // paint does.
            Inventory al = DataLoader.getItemTable();
            if (al == null) {
                return null;
            }
            return al.getItem((short) getSelectedSlot());
        }
        Item2 item = null;
        int idx = gridView.cursorIndex;
        if (idx >= 0 && idx < DataLoader.itemVector.size()) {
            item = (Item2) DataLoader.itemVector.elementAt(idx);
        }
        return item;
    }

    public final String getSelection() {
        return action;
    }

    public final void onKey(int key, int code) {
        // The event (0,0) is ignored.
        if (key == 0 && code == 0) {
            return;
        }

        if (dialog != null) {
            // Key 65537 closes any dialog without taking its entry.
            if (key == 65537) {
                dialog = null;
                return;
            }
            switch (dialog.type) {
                // Confirmation dialog: keys 53 and 65536 take the entry. Text 55 cancels; anything
                // else fires action 0 with the action chosen earlier.
                case 0:
                    if (key != 65536 && key != 53) {
                        dialog.onKey(key, code);
                        return;
                    }
                    if (GameUtils.text(55).equals(dialog.getSelection())) {
                        dialog = null;
                        return;
                    }
                    dialog = null;
                    fireAction(0);
                    return;

                // Action menu opened by the select key on an item.
                case 1:
                    if (key != 65536 && key != 53) {
                        dialog.onKey(key, code);
                        return;
                    }

                    action = dialog.getSelection();
                    if (GameUtils.text(43).equals(action)) {
                        dialog = null;
                        return;
                    }

                    // Both the text 811 entry and the text 55 plus 811 entry contain text 811, so
                    // the same item toggles the preview on and off.
                    if (action.indexOf(GameUtils.text(811)) >= 0) {
                        showDetails = !showDetails;
                        dialog = null;

                        if (showDetails) {
                            body_buffer = GameState.buildRenderState(player, body_buffer, getSelectedItem());
                        }
                        return;
                    }

                    // Entries 51, 52, 152 and 153 skip ahead to the confirmation dialog built
                    // further down.
                    if (!GameUtils.text(51).equals(action) && !GameUtils.text(52).equals(action) && !GameUtils.text(152).equals(action) && !GameUtils.text(153).equals(action)) {
                        if (GameUtils.text(980).equals(action)) {
                            isSelling = true;
                            gridView.saveCursor();
                            // The cursor and slot are saved so that back can restore them, and a
                            // later select can act on the saved slot.
                            saveSlot = getSelectedSlot();
                            dialog = null;
                            return;
                        }

                        if (GameUtils.text(884).equals(action)) {
                            Item2 t = getSelectedItem();
                            if (t != null) {
                                String title = StringTables.replacePlaceholder(GameUtils.text(1271), "" + t.value);

                                // Sizing example: two labels at lineHeight 20 give a list height
                                // of 80, capped at centerY. textH is 40, raised to centerY/2. With
                                // centerY 160 that is 80, so listY is (320-80-80)/2 = 80 and the
                                // list starts at 165.
                                int stdListWidth = GameUtils.pairLabelsB.length * GameUtils.lineHeight;
                                int listH = stdListWidth << 1;
                                if (listH > GameRenderer.centerY) {
                                    listH = GameRenderer.centerY;
                                }

                                int textH = listH / 2;
                                if (textH < GameRenderer.centerY / 2) {
                                    textH = GameRenderer.centerY / 2;
                                }

                                int listY = (GameRenderer.screenHeight - textH - listH) / 2;
                                int infoY = listY + textH + 5;
                                dialog = new ListWidget(-1, infoY, -1, listH, GameUtils.pairLabelsB, null, -1, listY, -1, textH, new String[]{title}, null);
                                dialog.type = 0;
                                dialog.setParentWidget(this);
                                dialog.applyAltColors();
                                return;
                            }
                            // With no item, the break leads to the return after the switch, so the
                            // menu stays open.
                            break;
                        }

                        if (GameUtils.text(885).equals(action)) {
                            Item2 t = getSelectedItem();
                            if (t != null) {
                                String title = StringTables.replacePlaceholder(GameUtils.text(1272), ((RecipeInfo) t).getRequirementText());

                                // A fixed 100-pixel text area starting 75 pixels above the centre,
                                // with the list 5 pixels below it.
                                int listY = GameRenderer.centerY - 75;
                                int infoY = listY + 100 + 5;
                                dialog = new ListWidget(-1, infoY, -1, -1, GameUtils.pairLabelsB, null, -1, listY, -1, 100, new String[]{title}, null);
                                dialog.type = 0;
                                dialog.setParentWidget(this);
                                dialog.applyAltColors();
                                return;
                            }
                            break;
                        }

                        // Any other entry fires at once, with action still holding it.
                        dialog = null;
                        fireAction(0);
                        return;
                    }

                    // confirmation before the chosen action is carried out
                    String mA[] = GameUtils.confirmLabels;
                    if (GameUtils.text(51).equals(action)) {
                        mA = GameUtils.pairLabelsB;
                    }

                    int listY = GameRenderer.centerY - 50;
                    int infoY = listY + 50 + 5;
                    // The prompt is text 389 followed by the action and a question mark.
                    dialog = new ListWidget(-1, infoY, -1, -1, mA, null, -1, listY, -1, 50, new String[]{GameUtils.text(389) + action + "?"}, null);
                    dialog.setParentWidget(this);
                    dialog.type = 0;
                    dialog.needsScroll = false;
                    dialog.applyAltColors();
                    return;

                // Page menu from key 65539: the chosen page label becomes the action.
                case 2:
                    if (key != 65536 && key != 53) {
                        dialog.onKey(key, code);
                        break;
                    }
                    action = dialog.getSelection();
                    dialog = null;
                    fireAction(0);
                    return;

                default:
                    break;
            }
            return;
        }

        // With no dialog open, every key moves the grid cursor before the switch, including the
        // select key.
        if (gridView != null) {
            gridView.moveCursor(key);
        }

        if (showDetails) {
            // Rebuilding after the move keeps the preview on the item now under the cursor.
            body_buffer = GameState.buildRenderState(player, body_buffer, getSelectedItem());
        }

        switch (key) {
            case 53:
            case 65536: {
                Item2 item = getSelectedItem();

                if (isSelling) {
                    fireAction(0);
                    return;
                }

                if (item != null) {
                    // Type 175 fires on select without a menu.
                    if (type == 175) {
                        fireAction(0);
                        return;
                    }

                    Vector menu = new Vector();
                    if (type == 49) {
                        menu.addElement(GameUtils.text(42));
                        menu.addElement(GameUtils.text(856));
                    } else if (type == 4) {
                        // A marker value from 0 to 2 counts as equipped and drops that index's
                        // entry among 174, 175 and 176.
                        byte slot = Inventory.emptyMarker;
                        boolean equipped = slot >= 0 && slot < 3;
                        menu.addElement(GameUtils.text(42));
                        if (item.isConsumable()) {
                            menu.addElement("\u5ba0\u7269\u8d44\u6599");
                            menu.addElement("\u5ba0\u7269\u6280\u80fd");
                        }
                        menu.addElement(GameUtils.text(980));
                        if (equipped) {
                            menu.addElement(GameUtils.text(177));
                        } else {
                            if (item.isConsumable()) {
                                menu.addElement(GameUtils.text(51));
                            }
                            // Stacks of more than one offer entries 152 and 153 instead of 52.
                            if (item.isConsumable() && item.count > 1) {
                                menu.addElement(GameUtils.text(152));
                                menu.addElement(GameUtils.text(153));
                            } else {
                                menu.addElement(GameUtils.text(52));
                            }
                        }
                        if (slot != 0) {
                            menu.addElement(GameUtils.text(174));
                        }
                        if (slot != 1) {
                            menu.addElement(GameUtils.text(175));
                        }
                        if (slot != 2) {
                            menu.addElement(GameUtils.text(176));
                        }
                    } else if (type == 134) {
                        menu.addElement(GameUtils.text(43));
                        menu.addElement(GameUtils.text(517));
                        if (item.isSellable()) {
                            menu.addElement(GameUtils.text(884));
                        }
                    } else if (type == 135 || type == 169) {
                        menu.addElement(GameUtils.text(43));
                        menu.addElement(GameUtils.text(517));
                        if (showDetails) {
                            menu.addElement(GameUtils.text(55) + GameUtils.text(811));
                        } else {
                            menu.addElement(GameUtils.text(811));
                        }
                        if (type == 169) {
                            menu.addElement(GameUtils.text(978));
                            menu.addElement(GameUtils.text(977));
                        } else {
                            menu.addElement(GameUtils.text(883));
                            menu.addElement(GameUtils.text(885));
                        }
                    }
                    String mA[] = new String[menu.size()];
                    menu.copyInto(mA);

                    int menuW = GameUtils.maxTextWidth(mA) + 12;
                    // Menus are at least 100 pixels wide, or the widest entry plus 12.
                    if (menuW < 100) {
                        menuW = 100;
                    }
                    dialog = new ListWidget(-1, -1, menuW, -1, mA);
                    dialog.setParentWidget(this);
                    dialog.type = 1;
                    dialog.applyAltColors();
                    return;
                }
                break;
            }

            case 65537:
                // Back first leaves sell mode. Type 175 fires action 1; other types release the
                // panel and then call fireUpdate.
                if (isSelling) {
                    isSelling = false;
                    gridView.restoreCursor();
                    return;
                }

                if (type == 175) {
                    fireAction(1);
                    return;
                }
                onShow();
                fireUpdate();
                break;

            case 65539:
                // Lists the other tab labels (178 to 181), leaving out the current page.
                if (segBar != null) {
                    int pg = segBar.getSelected();
                    Vector exLabels2 = new Vector();
                    if (pg != 0) {
                        exLabels2.addElement(GameUtils.text(178));
                    }
                    if (pg != 1) {
                        exLabels2.addElement(GameUtils.text(179));
                    }
                    if (pg != 2) {
                        exLabels2.addElement(GameUtils.text(180));
                    }
                    if (pg != 3) {
                        exLabels2.addElement(GameUtils.text(181));
                    }
                    String exLabels3[] = new String[exLabels2.size()];
                    exLabels2.copyInto(exLabels3);

                    int menuW = GameUtils.maxTextWidth(exLabels3) + 12;
                    if (menuW < 100) {
                        menuW = 100;
                    }
                    dialog = new ListWidget(-1, -1, menuW, -1, exLabels3);
                    dialog.setParentWidget(this);
                    dialog.type = 2;
                    dialog.applyAltColors();
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Forwards ticks to the description box, which is null after onShow.
     */
    public final void onTick() {
        if (userInfo != null) {
            userInfo.onTick();
        }
    }

    /**
     * Slot s selects page s+1, and any negative slot selects page 0. For example, slot 0 gives
     * page 1 with baseIndex 30, and slot 2 gives page 3 with baseIndex 90.
     */
    public final void selectSlot(int slot) {
        int pg = 0;

        if (slot >= 0) {
            pg = slot + 1;
        }

        if (pg >= 0 && pg < pageCount) {
            if (segBar != null) {
                segBar.setSelected(pg);
            }

            if (gridView != null) {
                gridView.resetCursor();
            }
            if (gridView != null) {
                gridView.baseIndex = pg * 30;
            }
        }
    }

    /**
     * Event type 0 and negative coordinates are ignored. lx and ly are panel-local, but the dialog
     * gets raw screen coordinates to match where it is drawn.
     */
    public final void onTouch(int mx, int my, byte eventType) {
        if (eventType != 0 && mx >= 0 && my >= 0) {
            int lx = mx - (px > 0 ? px : 0);
            int ly = my - (py > 0 ? py : 0);

            if (dialog != null) {
                dialog.onTouch(mx, my, eventType);
                return;
            }

            if (segBar != null) {
                // While a tab bar exists, only event type 3 gets past this point, so other events
                // never reach the grid either.
                if (eventType != 3) {
                    return;
                }
                int hit = segBar.cellAt(lx, ly);
                if (hit >= 0) {
                    // A tapped tab fires its page label as the action, then clears action again.
                    String menu[] = {GameUtils.text(178), GameUtils.text(179), GameUtils.text(180), GameUtils.text(181)};
                    if (hit >= 0 && hit < menu.length) {
                        action = menu[hit];
                        fireAction(0);
                        action = null;
                    }
                    return;
                }
            }

            int cellKey;
            if (gridView != null && (cellKey = gridView.findCellKey(lx, ly)) >= 0) {
                if (cellKey == 10001) {
                    // Cell key 10001 empties the Screen's regions list.
                    regions.clear();
                    return;
                }
                // page up / page down buttons
                if (cellKey == 1001) {
                    gridView.moveCursor(50);
                    return;
                }
                if (cellKey == 1002) {
                    gridView.moveCursor(56);
                    return;
                }
                if (eventType == 3) {
                    // tapping the selected cell again opens its menu
                    if (gridView.cursorIndex == cellKey) {
                        onKey(53, 0);
                        return;
                    }
                    // A tap on another cell only moves the cursor, and syncCursor keeps the grid's
                    // own cursor state in step.
                    gridView.cursorIndex = cellKey;
                    gridView.syncCursor();
                }
                return;
            }
        }
    }
}
