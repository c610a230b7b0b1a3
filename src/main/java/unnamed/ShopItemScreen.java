/*
 * Shows a framed item-trading screen with two `ItemGrid`s: an upper grid over the `items` vector
 * and a lower grid over `gameState.info`. Between and around them sit title, item-name, price,
 * info and bottom-bar rows. The constructor clamps the panel to 360x640 and splits the height left
 * after the fixed rows equally between the two grids. Both `paint` and touch routing rely on that
 * geometry. `onKey` and `onTouch` route input first to an open popup menu, then to an open dialog,
 * then to the focused grid. The option builders produce the string arrays the popup shows, and
 * action 0 or 1 is fired to the listener for entries the screen does not handle itself. Several
 * row heights are static, so the most recently constructed screen decides the layout used by every
 * instance.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The behaviour of each screen depends on `super.type`. Types 10 to 14, 45 to 47, 153, 154 and 219
 * get their own menus, prices or grid sizes, and any other type falls to the generic branches.
 */
public final class ShopItemScreen extends Screen
{
	/**
	 * Set once in the static block to `GameUtils.lineHeight`. Every other fixed row height is
	 * derived from it.
	 */
	private static final int rowHeight;
	private static final int titleHeight;
	
	/**
	 * Static but rewritten by every constructor. It holds the height of the lower grid and of the
	 * band painted behind it.
	 */
	private static int bottomHeight;
	
	public String title;
    /**
     * Static and rewritten by every constructor, always equal to `bottomHeight`. It is the height
     * of the upper grid and of its background band.
     */
    private static int listHeight;
    /**
     * After construction it refers to `bagPanel` or `shopPanel`, and `handlePanelTouch` only ever
     * assigns one of those grids. It decides which grid receives cursor keys and whose selected
     * item `paint` describes.
     */
    private ItemGrid focusPanel;
    private ItemGrid bagPanel;
    private ItemGrid shopPanel;
    private ListWidget popupMenu;
    private MessageBox dialog;
    /**
     * Supplies the lower grid's contents (`info`), the three affinity values drawn in the bottom
     * bar, the stat shown for types 153/154 and the equipment `slots` checked by `buildOptions`.
     */
    private Unit gameData;
    public Vector items;
    /**
     * Horizontal centering offset. It is negative when the clamped panel is wider than the screen.
     * `paint` clamps it to 0, but `onTouch` subtracts the raw value.
     */
    private int offsetX3;
    private int offsetY3;
    private static final int nameHeight;
    /**
     * Starts at rowHeight - 2. Building a type 153 or 154 screen raises it to rowHeight, and
     * building any other type sets it back to rowHeight - 2.
     */
    private static int detailHeight;
    private static final int infoHeight;
    private static int buttonHeight;
    /**
     * Flipped by the popup entry containing text 811. While true, `tipPanel` is rebuilt for the
     * upper-grid item whenever the cursor moves.
     */
    private boolean showDetail = false;
    private Sprite2 tipPanel;
    /**
     * Y position where the current drag last scrolled, or -1 when no drag is active. It advances
     * in 50-pixel steps.
     */
    private int dragStartY = -1;
    /**
     * Multiplier applied to every price amount in `buildPurchaseInfo`.
     */
    public byte panelType;
	
	/**
	 * Width and height are stored in the inherited `padding` and `counter` fields, capped at 360
	 * and 640. The static heights are then fixed before either grid is built, because the grid
	 * sizes derive from them.
	 */
	public ShopItemScreen(short type, Unit gameState, Vector items, int width, int height) {
        super(type);
        title = GameUtils.text(254);
        if (GameRenderer.indicatorIcons == null) {
            GameRenderer.indicatorIcons = GameRenderer.loadIndicatorIcons();
        }
        gameData = gameState;
        this.items = items;
        if ((padding = width) > 360) {
            padding = 360;
        }
        if ((counter = height) > 640) {
            counter = 640;
        }
        // Only types 153 and 154 use a full-height detail row. This changes the sum subtracted
        // below and therefore both grid heights.
        int adjustStatHeight = (super.type == 153 || super.type == 154) ? 1 : 0;
        if (adjustStatHeight != 0) {
            detailHeight = ShopItemScreen.rowHeight;
        }
        else {
            detailHeight = ShopItemScreen.rowHeight - 2;
        }
        // Each grid gets half of what is left after the five fixed rows and a 2-pixel margin. For
        // example, with `lineHeight` 20 and a type other than 153/154, the fixed rows are
        // 20+20+18+20+18 = 96, and a 640 height gives (640-96-2)>>1 = 271 per grid.
        final int altRowHeight = (counter - (ShopItemScreen.titleHeight + ShopItemScreen.nameHeight + ShopItemScreen.detailHeight + ShopItemScreen.infoHeight + ShopItemScreen.buttonHeight) - 2) >> 1;
        bottomHeight = altRowHeight;
        listHeight = altRowHeight;
        // Type 154 uses 3 rows, type 219 uses 4, and everything else uses 2. The same value is
        // also stored as the grid's `mode`.
        byte gridRows = 2;
        if (super.type == 154) {
            gridRows = 3;
        }
        if (super.type == 219) {
            gridRows = 4;
        }
        bagPanel = new ItemGrid(0, ShopItemScreen.titleHeight, padding, listHeight, gridRows, null, this.items);
        bagPanel.mode = gridRows;
        (shopPanel = new ItemGrid(0, counter - ShopItemScreen.buttonHeight - ShopItemScreen.bottomHeight, padding, ShopItemScreen.bottomHeight, (byte)1, gameState.info, this.items)).mode = 1;
        // Types 12, 14 and 47 open with the lower grid focused. All other types start on the upper
        // grid.
        if (type == 12 || type == 14 || type == 47) {
            focusPanel = shopPanel;
        }
        else {
            focusPanel = bagPanel;
        }
        // Offsets that center the clamped panel on the screen. `paint` applies them through
        // `translate`, and touch handling undoes them.
        offsetX3 = (GameRenderer.screenWidth - padding) >> 1;
        offsetY3 = (GameRenderer.screenHeight - counter) >> 1;
    }

	/**
	 * Releases `GameRenderer.indicatorIcons`, loaded by the constructor when it was missing, and
	 * does per-type cleanup. `onKey` calls it before firing action 1.
	 */
	public final void onShow() {
        GameRenderer.indicatorIcons = null;
        switch (super.type) {
            case 11: {
                DataLoader.auxPlayer = null;
                DataLoader.slotArray = null;
                return;
            }
            // These types replace `DataLoader.emptyList` with a new vector and then fall through
            // to the empty default. Type 11 instead clears two other loader fields and returns.
            case 10:
            case 14:
            case 45:
            case 46:
            case 47: {
                DataLoader.emptyList = new Vector<>();
            }
            default:
        }
    }
	
	/**
	 * Draws the panel at the clamped centering offset, working out each row's y by adding the
	 * heights of the rows above it. The dialog and popup are drawn last, after the translation is
	 * reset, so they use plain screen coordinates.
	 */
	public final void paint(final Graphics g, final int n, final int n2) {
        g.translate((offsetX3 > 0) ? offsetX3 : 0, (offsetY3 > 0) ? offsetY3 : 0);
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        final boolean b = super.type == 153 || super.type == 154;
        int n3 = 0;
        GameRenderer.drawPanelFrame(g, 0, n3, padding, counter, 6310728);
        final int n4 = n3 + 0;
        String string = "";
        int sellGold = 0;
        int sellSilver = 0;
        int sellCopper = 0;
        int value = 0;
        final Item2 item;
        // The text and amounts below describe the selected cell of whichever grid has focus. With
        // no item, the name row shows an empty string and all amounts stay 0.
        if ((item = ((focusPanel == shopPanel) ? this.getShopItem() : this.getBagItem())) != null) {
            // This writes into the item itself, so an item with count 0 keeps storedCount as its
            // count after the first paint.
            if (item.count == 0) {
                item.count = (byte) GameCanvas.storedCount;
            }
            if (focusPanel == shopPanel) {
                // On types 153/154 only a basic item shows its `value`. On other types the lower
                // grid's item `value` is passed as the third price amount, with the first two left
                // at 0.
                string = item.displayName + ((item.count > 1) ? (" x " + item.count) : "");
                if (b) {
                    if (item.isBasic()) {
                        value = item.value;
                    }
                }
                else {
                    sellCopper = item.value;
                }
            }
            else if (super.type == 12 || super.type == 13) {
                string = item.displayName + ((item.count <= 0) ? ("(" + GameUtils.text(255) + ")") : (GameUtils.text(256) + ((item.count > 1) ? (" " + item.count) : "1")));
                sellGold = item.timeA;
                sellSilver = item.timeB;
                sellCopper = item.timeC;
            }
            else if (super.type == 45 || super.type == 14 || super.type == 46 || super.type == 47) {
                if (item.count <= 0) {
                    string = item.displayName + "(" + GameUtils.text(255) + ")";
                }
                else if (item.isConsumable()) {
                    string = item.displayName + " X " + item.count;
                }
                else {
                    string = item.displayName;
                }
                sellGold = item.timeA;
                sellSilver = item.timeB;
                sellCopper = item.timeC;
                // Type 45 rescales the price. It runs the three amounts through
                // `GameUtils.scaleValues`, adds element 0 to the second amount and element 1 to
                // the third, and leaves the first amount unchanged.
                if (super.type == 45) {
                    final int[] splitCost;
                    final int n5 = (splitCost = GameUtils.scaleValues(sellGold, sellSilver, sellCopper))[0];
                    final int n6 = sellSilver;
                    sellSilver = n5 + n6;
                    sellCopper += splitCost[1];
                }
            }
            else if (super.type == 11) {
                if (item.count <= 0) {
                    string = item.displayName + "(" + GameUtils.text(255) + ")";
                }
                else {
                    final String string2 = item.displayName + GameUtils.text(256);
                    String s;
                    if (item.count > 1) {
                        s = " " + item.count;
                    }
                    else {
                        s = "1";
                    }
                    string = string2 + s;
                }
                sellGold = item.sellGold;
                sellSilver = item.sellSilver;
                sellCopper = item.sellCopper;
            }
            else {
                string = item.displayName + ((item.count > 1) ? (" x " + item.count) : "");
                sellGold = item.sellGold;
                sellSilver = item.sellSilver;
                sellCopper = item.sellCopper;
                if (super.type == 154) {
                    value = item.value;
                }
                else if (super.type == 153) {
                    value = item.extra;
                }
            }
        }
        // Type 12 paints its bands with its own set of colors, here and for the list and name
        // rows.
        g.setColor((super.type == 12) ? 5021645 : 9794193);
        g.fillRect(2, n4 + 2, padding - 4, ShopItemScreen.titleHeight);
        g.setColor(16577171);
        g.drawString(title, padding >> 1, n4 + GameUtils.lineHeight, 33);
        final int n7 = n4 + ShopItemScreen.titleHeight;
        g.setColor((super.type == 12) ? 3892373 : 6641532);
        g.fillRect(2, n7, padding - 4, ShopItemScreen.listHeight);
        if (bagPanel != null) {
            bagPanel.paintGrid(g, focusPanel == bagPanel, false);
        }
        final int n8 = n7 + ShopItemScreen.listHeight;
        // Draws a 44x58 tip frame at the top, on the side away from the upper grid's cursor. If
        // the cursor is in the left half of the columns, the frame sits at the right edge
        // (`padding` - 54); otherwise it sits at `posX` + 10.
        if (showDetail) {
            final Graphics g2 = g;
            final ShopItemScreen shopItemScreen = this;
            final int n9 = shopItemScreen.posX + 10;
            final int n10 = shopItemScreen.posY + ShopItemScreen.titleHeight - 4;
            int n11;
            if (shopItemScreen.bagPanel.cursorCol < shopItemScreen.bagPanel.cols >> 1) {
                n11 = shopItemScreen.padding - 10 - 44;
            }
            else {
                n11 = n9;
            }
            GameRenderer.drawPanelFrame(g2, n11, n10, 44, 58, 6311764);
            if (shopItemScreen.tipPanel != null) {
                // The sprite is advanced on every paint, so it animates at the repaint rate.
                shopItemScreen.tipPanel.advance();
                shopItemScreen.tipPanel.paint(g2, n11 + (44 >> 1), n10 + 58 - 2);
            }
        }
        if (string != null) {
            g.setColor((super.type == 12) ? 2702944 : 4405336);
            g.fillRect(2, n8, padding - 4, ShopItemScreen.nameHeight);
            g.setColor(14988879);
            GameRenderer.drawTextFit(g, string, posX + 2, n8 + ShopItemScreen.rowHeight, padding - 4, true);
        }
        final int n12 = n8 + ShopItemScreen.nameHeight;
        // selected item's price, or its single stat value for types 153/154
        if (!b) {
            GameRenderer.drawGaugeBar(g, 15578967, 2, n12, padding - 4, ShopItemScreen.detailHeight, sellGold, sellSilver, sellCopper, false);
        }
        else {
            GameRenderer.drawLabeledStat(g, 15578967, 2, n12, padding - 4, ShopItemScreen.detailHeight, value, null, false);
        }
        g.setColor(8285265);
        g.fillRect(2, n12 + ShopItemScreen.detailHeight, padding - 4, ShopItemScreen.infoHeight);
        g.setColor(16577171);
        g.drawString(GameUtils.text(3), padding >> 1, n12 + ShopItemScreen.detailHeight + GameUtils.lineHeight, 33);
        int n13 = n12 + ShopItemScreen.detailHeight + ShopItemScreen.infoHeight;
        g.setColor(6114377);
        g.fillRect(2, n13, padding - 4, ShopItemScreen.bottomHeight);
        if (shopPanel != null) {
            shopPanel.paintGrid(g, focusPanel == shopPanel, true);
        }
        n13 += ShopItemScreen.bottomHeight;
        // The bottom bar always describes `gameData`, not the selected item: its three affinities,
        // or stat 3 for types 153/154.
        if (!b) {
            GameRenderer.drawGaugeBar(g, 15578967, 2, n13, padding - 4, ShopItemScreen.buttonHeight, gameData.fireAffinity, gameData.waterAffinity, gameData.earthAffinity, true);
        }
        else {
            GameRenderer.drawLabeledStat(g, 15578967, 2, n13, padding - 4, ShopItemScreen.buttonHeight, gameData.getStat((byte)3), null, true);
        }
        GameRenderer.drawPanelCorners(g, 0, n3, padding, counter, 1);
        // Removes whatever translation is in effect, not just the one applied above, so the
        // overlays start from the screen origin.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (dialog != null) {
            dialog.paint(g, -1, -1);
        }
        if (popupMenu != null) {
            popupMenu.paint(g);
        }
    }
	
	/**
	 * Returns the highlighted popup entry, or null with no popup. Listeners receiving
	 * `fireAction(0)` can read it because the popup is cleared only after that call.
	 */
	public final String getSelection() {
        if (popupMenu != null) {
            return popupMenu.getSelection();
        }
        return null;
    }
	
	/**
	 * A call where both arguments are zero is ignored. An open popup takes priority, then an open
	 * dialog, and only then does the focused grid see the key.
	 */
	public final void onKey(final int n, int selectedIndex) {
        if (n != 0 || selectedIndex != 0) {
            if (popupMenu != null) {
                // 65537 closes the popup and any dialog together.
                if (n == 65537) {
                    popupMenu = null;
                    dialog = null;
                }
                else if (n == 65536 || n == 53) {
                    final String openIndex = popupMenu.getSelection();
                    // Entry 43 just closes everything.
                    if (GameUtils.text(43).equals(openIndex)) {
                        dialog = null;
                        popupMenu = null;
                        return;
                    }
                    // Uses `indexOf` because `buildOptions` prefixes this entry with text 55 while
                    // the detail view is on, and both forms must toggle it.
                    if (openIndex.indexOf(GameUtils.text(811)) >= 0) {
                        showDetail = !showDetail;
                        dialog = null;
                        popupMenu = null;
                        if (showDetail) {
                            tipPanel = GameState.buildRenderState(gameData, tipPanel, this.getBagItem());
                        }
                        return;
                    }
                    // Any entry other than 140 or 141 is handed to the listener as action 0 while
                    // the popup still exists, then both overlays close.
                    if (!GameUtils.text(140).equals(openIndex) && !GameUtils.text(141).equals(openIndex)) {
                        this.fireAction(0);
                        dialog = null;
                        popupMenu = null;
                        return;
                    }
                    final Item2 bagItem;
                    if ((bagItem = this.getBagItem()) == null) {
                        return;
                    }
                    // Keeps the highlight position while the popup is rebuilt. Entry 140 rebuilds
                    // it with `buildOptions(..., true)`, which offers 141 in its place, and entry
                    // 141 does the reverse, so the user toggles between a comparison and a
                    // description.
                    selectedIndex = popupMenu.getSelectedIndex();
                    int maxWidth;
                    String[] options;
                    if (GameUtils.text(140).equals(openIndex)) {
                        if ((maxWidth = GameUtils.maxTextWidth(options = this.buildOptions(bagItem, super.type, true)) + 4) < 100) {
                            maxWidth = 100;
                        }
                        popupMenu = new ListWidget(-1, GameRenderer.centerY + 5, maxWidth, GameRenderer.centerY - 10, options);
                        popupMenu.setParentWidget(this);
                        popupMenu.applyAltColors();
                        popupMenu.selectedIndex = selectedIndex;
                        short findSlotIndex;
                        // The slot kind is mapped to an item id for comparison: -3 becomes 3, -11
                        // becomes 11, and -1 compares against null. Any other kind is used as it
                        // is.
                        if ((findSlotIndex = Inventory.slotKindOf((short)bagItem.itemId)) == -3) {
                            findSlotIndex = 3;
                        }
                        else if (findSlotIndex == -11) {
                            findSlotIndex = 11;
                        }
                        dialog = MessageBox.createCentered(null, bagItem.compare((findSlotIndex == -1) ? null : DataLoader.getItemById(findSlotIndex)));
                    }
                    else if (GameUtils.text(141).equals(openIndex)) {
                        if ((maxWidth = GameUtils.maxTextWidth(options = this.buildOptions(bagItem, super.type, false)) + 4) < 100) {
                            maxWidth = 100;
                        }
                        popupMenu = new ListWidget(-1, GameRenderer.centerY + 5, maxWidth, GameRenderer.centerY - 10, options);
                        popupMenu.setParentWidget(this);
                        popupMenu.applyAltColors();
                        popupMenu.selectedIndex = selectedIndex;
                        dialog = MessageBox.createCentered(null, bagItem.describe());
                    }
                }
                else if (n == 52 || n == 54) {
                    if (dialog != null) {
                        dialog.onKey(n, selectedIndex);
                    }
                }
                else {
                    popupMenu.onKey(n, selectedIndex);
                }
                return;
            }
            // A dialog without a popup sees the key first and is then dropped if the key is 65537,
            // 65536 or 53.
            if (dialog != null) {
                dialog.onKey(n, selectedIndex);
                if (n == 65537 || n == 65536 || n == 53) {
                    dialog = null;
                }
                return;
            }
            if (focusPanel == null) {
                return;
            }
            // The grid reports leaving its edge. A result of 2 from the upper grid moves focus
            // down, and 1 from the lower grid moves it up.
            final int moveCursor = focusPanel.moveCursor(n);
            if (focusPanel == bagPanel) {
                if (moveCursor == 2) {
                    focusPanel = shopPanel;
                }
            }
            else if (focusPanel == shopPanel && moveCursor == 1) {
                focusPanel = bagPanel;
            }
            // The tip always follows the upper grid's item, even while the lower grid has focus.
            if (showDetail) {
                tipPanel = GameState.buildRenderState(gameData, tipPanel, this.getBagItem());
            }
            switch (n) {
                // Opens an option popup for the focused grid's item and, when there is an item, a
                // dialog with its description. Type 13 uses `createDialog` instead of a centered
                // box.
                case 53: {
                    Item2 item;
                    String[] array;
                    if (focusPanel == bagPanel) {
                        item = this.getBagItem();
                        array = this.getBagOptions(item);
                    }
                    else if (focusPanel == shopPanel) {
                        item = this.getShopItem();
                        array = this.getShopOptions(item);
                    }
                    else {
                        item = null;
                        array = null;
                    }
                    if (array != null) {
                        int maxWidth;
                        if ((maxWidth = GameUtils.maxTextWidth(array) + 4) < 100) {
                            maxWidth = 100;
                        }
                        popupMenu = new ListWidget(-1, GameRenderer.centerY + 5, maxWidth, GameRenderer.centerY - 10, array);
                        popupMenu.setParentWidget(this);
                        popupMenu.applyAltColors();
                    }
                    if (item != null) {
                        final String description = item.describe();
                        if (super.type == 13) {
                            dialog = MessageBox.createDialog(null, description, false);
                            return;
                        }
                        dialog = MessageBox.createCentered(null, description);
                        return;
                    }
                    break;
                }
                // Type 45 opens its list-level options, or nothing when `getListOptions` returns
                // null. Every other type fires action 0 directly.
                case 65536: {
                    if (super.type == 45) {
                        final String[] listOptions;
                        if ((listOptions = this.getListOptions()) != null) {
                            int maxWidth2;
                            if ((maxWidth2 = GameUtils.maxTextWidth(listOptions) + 4) < 100) {
                                maxWidth2 = 100;
                            }
                            popupMenu = new ListWidget(-1, GameRenderer.centerY + 5, maxWidth2, GameRenderer.centerY - 10, listOptions);
                            popupMenu.setParentWidget(this);
                            popupMenu.applyAltColors();
                        }
                        return;
                    }
                    this.fireAction(0);
                    break;
                }
                // Both keys run the `onShow` cleanup before reporting action 1.
                case 65537:
                case 65540: {
                    this.onShow();
                    this.fireAction(1);
                    break;
                }
            }
        }
    }
	
	/**
	 * Options for an upper-grid item. With no item, only type 45 offers anything, namely its list
	 * options.
	 */
	private String[] getBagOptions(final Item2 item2) {
        if (item2 == null) {
            return (super.type == 45) ? this.getListOptions() : null;
        }
        // These types share the fuller menu from `buildOptions` with the 141 variant off. Types
        // 12, 14, 46 and 47 get two fixed entries each.
        if (super.type == 10 || super.type == 11 || super.type == 45 || super.type == 153) {
            return this.buildOptions(item2, super.type, false);
        }
        String[] array;
        if (super.type == 12) {
            array = new String[] { GameUtils.text(46), GameUtils.text(43) };
        }
        else if (super.type == 14 || super.type == 46) {
            array = new String[] { GameUtils.text(839), GameUtils.text(43) };
        }
        else if (super.type == 47) {
            array = new String[] { GameUtils.text(827), GameUtils.text(43) };
        }
        else if (super.type == 154) {
            final Vector vector = new Vector<String>();
            vector.addElement(GameUtils.text(43));
            vector.addElement(GameUtils.text(948));
            if (item2.count == 1) {
                vector.addElement(GameUtils.text(44));
            }
            else if (item2.count > 1) {
                vector.addElement(GameUtils.text(136));
                vector.addElement(GameUtils.text(137));
            }
            array = new String[vector.size()];
            vector.copyInto(array);
        }
        else if (super.type == 219) {
            final Vector vector2 = new Vector<String>();
            vector2.addElement(GameUtils.text(43));
            vector2.addElement("从家庭仓库取出");
            array = new String[vector2.size()];
            vector2.copyInto(array);
        }
        else {
            array = null;
        }
        return array;
    }

	/**
	 * Entry 98 appears when `GameCanvas.cursorY` is above 0, and entry 97 when the list holds 30
	 * or more items. Returns null rather than an empty array when neither applies.
	 */
	private String[] getListOptions() {
        final Vector<String> vector = new Vector<String>();
        if (GameCanvas.cursorY > 0) {
            vector.addElement(GameUtils.text(98));
        }
        if (items.size() >= 30) {
            vector.addElement(GameUtils.text(97));
        }
        if (vector.size() == 0) {
            return null;
        }
        final String[] array;
        vector.copyInto(array = new String[vector.size()]);
        return array;
    }

	/**
	 * Options for a lower-grid item. An item flagged `pending` gets no menu at all.
	 */
	private String[] getShopOptions(final Item2 item2) {
        if (item2 == null) {
            return (super.type == 45) ? this.getListOptions() : null;
        }
        if (item2.pending) {
            return null;
        }
        final Vector<String> vector = new Vector<String>();
        // Types 10 and 153 use the stack-based rules in the else branch. Any type not named in
        // either branch leaves the vector empty and ends up with null.
        if (super.type != 10 && super.type != 153) {
            if (super.type == 11) {
                vector.addElement(GameUtils.text(43));
            }
            else if (super.type == 12) {
                vector.addElement(GameUtils.text(45));
                vector.addElement(GameUtils.text(43));
            }
            else if (super.type == 14) {
                vector.addElement(GameUtils.text(837));
                vector.addElement(GameUtils.text(43));
            }
            else if (super.type == 46) {
                vector.addElement(GameUtils.text(43));
            }
            else if (super.type == 45) {
                vector.addElement(GameUtils.text(43));
            }
            else if (super.type == 47) {
                vector.addElement(GameUtils.text(838));
                vector.addElement(GameUtils.text(43));
            }
            else if (super.type == 154) {
                vector.addElement(GameUtils.text(43));
                vector.addElement(GameUtils.text(947));
                if (item2.count == 1) {
                    vector.addElement(GameUtils.text(44));
                }
                else if (item2.count > 1) {
                    vector.addElement(GameUtils.text(136));
                    vector.addElement(GameUtils.text(137));
                }
            }
            else if (super.type == 219) {
                vector.addElement(GameUtils.text(43));
                vector.addElement("放入家庭仓库");
            }
        }
        else {
            final byte slotType;
            // Shops 1 to 6 (activeSlot) only offer entry 43. Otherwise count 1 adds 44, count above 1
            // adds 136 and 137, and count 0 or less gives no menu.
            if (DataLoader.activeSlot >= 1 && DataLoader.activeSlot <= 6) {
                vector.addElement(GameUtils.text(43));
            }
            else if (item2.count == 1) {
                vector.addElement(GameUtils.text(43));
                vector.addElement(GameUtils.text(44));
            }
            else {
                if (item2.count <= 1) {
                    return null;
                }
                vector.addElement(GameUtils.text(43));
                vector.addElement(GameUtils.text(136));
                vector.addElement(GameUtils.text(137));
            }
        }
        if (vector.size() <= 0) {
            return null;
        }
        final String[] array;
        vector.copyInto(array = new String[vector.size()]);
        return array;
    }
	
	/**
	 * Always begins with entry 43 and ends with the detail toggle, whose label carries the text 55
	 * prefix while the detail view is on. Parameter `b` selects whether the comparison entry is
	 * offered as 141 or as 140.
	 */
	private String[] buildOptions(final Item2 item2, final short n, final boolean b) {
        final Vector<String> vector = new Vector<String>();
        vector.addElement(GameUtils.text(43));
        // Type 11 offers 138, then 139 only for more than 10, then 56 for a stack, or entry 1 for
        // a single item. Key items add two literal labels.
        if (n == 11) {
            if (item2.count > 1) {
                vector.addElement(GameUtils.text(138));
                if (item2.count > 10) {
                    vector.addElement(GameUtils.text(139));
                }
                vector.addElement(GameUtils.text(56));
            }
            else {
                vector.addElement(GameUtils.text(1));
            }
            if (item2.isKeyItem()) {
                vector.addElement("宠物资料");
                vector.addElement("宠物技能");
            }
        }
        else if (n == 45) {
            if (item2.count > 0) {
                vector.addElement(GameUtils.text(1));
                if (item2.isKeyItem()) {
                    vector.addElement("宠物资料");
                    vector.addElement("宠物技能");
                }
            }
            if (GameCanvas.cursorY > 0) {
                vector.addElement(GameUtils.text(98));
            }
            if (items.size() >= 30) {
                vector.addElement(GameUtils.text(97));
            }
        }
        else if (item2.isConsumable()) {
            vector.addElement(GameUtils.text(138));
            vector.addElement(GameUtils.text(139));
        }
        else {
            vector.addElement(GameUtils.text(1));
        }
        final short slotIndex;
        // A slot kind of -1 adds no comparison entry. A negative kind is turned positive to index
        // `gameData.info.slots`, so -3 checks slot 3. The entry appears only when that slot is
        // filled and the item is not a key item.
        if ((slotIndex = Inventory.slotKindOf((short)item2.itemId)) != -1) {
            short index = slotIndex;
            if (index < 0) {
                index = (short)(-index);
            }
            if (gameData.info.slots[index] != null && !item2.isKeyItem()) {
                if (b) {
                    vector.addElement(GameUtils.text(141));
                }
                else {
                    vector.addElement(GameUtils.text(140));
                }
            }
        }
        if (showDetail) {
            vector.addElement(GameUtils.text(55) + GameUtils.text(811));
        }
        else {
            vector.addElement(GameUtils.text(811));
        }
        final String[] array;
        vector.copyInto(array = new String[vector.size()]);
        return array;
    }


    /**
     * Lower-grid slots are numbered from 20, so cursor index 0 is slot 20. Returns -1 when the
     * grid, game data or its `info` is missing.
     */
    public final short getShopSlot() {
        if (this.shopPanel == null) {
            return -1;
        }
        if (this.gameData == null) {
            return -1;
        }
        if (this.gameData.info == null) {
            return -1;
        }
        return (short)(this.shopPanel.cursorIndex + 20);
    }

    /**
     * Looks up the lower-grid item by the slot number from `getShopSlot`.
     */
    public final Item2 getShopItem() {
        if (this.gameData == null) {
            return null;
        }
        if (this.gameData.info == null) {
            return null;
        }
        return this.gameData.info.getItem(this.getShopSlot());
    }

    /**
     * Upper-grid slots are the plain cursor index, or -1 when the grid or the item vector is
     * missing.
     */
    public final short getBagSlot() {
        if (this.bagPanel == null) {
            return -1;
        }
        if (this.items == null) {
            return -1;
        }
        return (short)this.bagPanel.cursorIndex;
    }

    /**
     * Reads by cursor row and column rather than `cursorIndex`, and depends on `bagPanel` being
     * non-null, which the constructor guarantees.
     */
    public final Item2 getBagItem() {
        return this.bagPanel.getItemAt(this.bagPanel.cursorRow, this.bagPanel.cursorCol);
    }
	
	public final Item2 getSelectedItem() {
        if (this.focusPanel == this.bagPanel) {
            return this.getBagItem();
        }
        if (this.focusPanel == this.shopPanel) {
            return this.getShopItem();
        }
        return null;
    }
	
	/**
	 * Only the dialog animates per tick. The grids and the tip sprite advance in `paint`.
	 */
	public final void onTick() {
        if (dialog != null) {
            dialog.onTick();
        }
    }


    static {
        // `rowHeight` must be assigned first because every other fixed height is derived from it.
        // `detailHeight` and `buttonHeight` get 2 pixels less.
        titleHeight = (rowHeight = GameUtils.lineHeight);
        nameHeight = ShopItemScreen.rowHeight;
        detailHeight = ShopItemScreen.rowHeight - 2;
        infoHeight = ShopItemScreen.rowHeight;
        buttonHeight = ShopItemScreen.rowHeight - 2;
    }

    /**
     * Action code 0 and negative coordinates are ignored. Overlays receive raw screen coordinates,
     * matching where `paint` draws them, while the grids receive coordinates shifted back by the
     * centering offsets.
     */
    public final void onTouch(final int x, final int y, final byte b) {
        if (b != 0 && x >= 0 && y >= 0) {
            final int n = x - offsetX3;
            final int n2 = y - offsetY3;
            if (popupMenu != null) {
                if (popupMenu.findRegionAt(x, y) != null) {
                    popupMenu.onTouch(x, y, b);
                    return;
                }
                if (dialog != null) {
                    dialog.onTouch(x, y, b);
                }
                return;
            }
            else {
                if (dialog != null) {
                    // With only a dialog open, any touch is swallowed, and action 3 closes the
                    // dialog.
                    if (x > 0 && y > 0 && b == 3) {
                        dialog = null;
                    }
                    return;
                }
                // The upper grid is tried first. The lower grid sees the touch only when the upper
                // grid found no cell under it.
                if (bagPanel != null && handlePanelTouch(bagPanel, n, n2, b) == 1) {
                    return;
                }
                if (shopPanel != null && handlePanelTouch(shopPanel, n, n2, b) == 1) {
                    return;
                }
            }
        }
    }
	
	/**
	 * Returns 0 when the point hits no cell of this grid, so the caller can try the other grid,
	 * and 1 when the touch was consumed. Code 1 starts a gesture, 2 continues it and 3 ends it.
	 * Keys 10001, 1001 and 1002 are special targets, and other keys are cell indices.
	 */
	private int handlePanelTouch(final ItemGrid itemGrid, final int n, final int n2, final byte b) {
        final int hitKey;
        if ((hitKey = itemGrid.findCellKey(n, n2)) < 0) {
            return 0;
        }
        switch (b) {
            default: {
                return 1;
            }
            case 1: {
                // A press on 10001 puts the grid into a mode where moves over 1001 and 1002 step
                // the cursor instead of scrolling. A press on a cell records the start of a drag.
                // Either way the grid takes focus.
                if (hitKey == 10001) {
                    itemGrid.selectable = true;
                }
                else if (hitKey >= 0 && hitKey < itemGrid.pageCount * itemGrid.cols) {
                    dragStartY = n2;
                    itemGrid.showBorder = true;
                }
                focusPanel = itemGrid;
                regions.clear();
                return 1;
            }
            case 2: {
                if (focusPanel != itemGrid) {
                    return 1;
                }
                if (itemGrid.selectable) {
                    // While in that mode, moving over 1001 or 1002 steps the cursor as keys 50 and
                    // 56 would.
                    if (hitKey == 1001) {
                        itemGrid.moveCursor(50);
                        regions.clear();
                    }
                    if (hitKey == 1002) {
                        itemGrid.moveCursor(56);
                        regions.clear();
                    }
                    return 1;
                }
                if (!itemGrid.showBorder) {
                    return 1;
                }
                int n3;
                // every 50 pixels of drag scrolls one row
                if ((n3 = (n2 - dragStartY) / 50) == 0) {
                    return 1;
                }
                itemGrid.showMarker = true;
                // The start moves by whole steps only, so leftover pixels carry into the next
                // move. Starting at 100 and moving to 230 gives 2 rows; the start becomes 200 and
                // the page is clamped to 0..`pageCount`-`rows`. Integer division truncates toward
                // zero, so an upward move of 70 gives -1.
                dragStartY += n3 * 50;
                int n5 = itemGrid.scrollPage + n3;
                final int n4 = itemGrid.pageCount - itemGrid.rows;
                if (n5 < 0) {
                    n5 = 0;
                }
                else if (n5 >= n4) {
                    n5 = n4;
                }
                itemGrid.scrollPage = n5;
                if (hitKey >= 0 && hitKey < itemGrid.pageCount * itemGrid.cols) {
                    itemGrid.cursorIndex = hitKey;
                    itemGrid.syncCursor();
                }
                regions.clear();
                return 1;
            }
            // `showMarker` is captured before it is cleared, so releasing after a scroll is not
            // taken as a tap. A scroll also marks the grid `dirty`.
            case 3: {
                if (itemGrid.showMarker) {
                    itemGrid.dirty = true;
                }
                dragStartY = -1;
                itemGrid.showBorder = false;
                itemGrid.selectable = false;
                final boolean showMarker = itemGrid.showMarker;
                itemGrid.showMarker = false;
                if (hitKey < 0) {
                    return 1;
                }
                if (hitKey == 1001) {
                    itemGrid.moveCursor(50);
                    regions.clear();
                    return 1;
                }
                if (hitKey == 1002) {
                    itemGrid.moveCursor(56);
                    regions.clear();
                    return 1;
                }
                if (hitKey == itemGrid.cursorIndex) {
                    // tapping the already selected cell acts like the fire key
                    if (!showMarker && focusPanel == itemGrid && itemGrid.cursorIndex == hitKey) {
                        this.onKey(53, 0);
                    }
                }
                else if (hitKey >= 0 && hitKey < itemGrid.pageCount * itemGrid.cols) {
                    itemGrid.cursorIndex = hitKey;
                    itemGrid.syncCursor();
                    if (showDetail) {
                        tipPanel = GameState.buildRenderState(gameData, tipPanel, this.getBagItem());
                    }
                }
                return 1;
            }
        }
    }

    /**
     * Builds a multi-line confirmation text for buying `item2`. The three amounts come from
     * `timeA`/`timeB`/`timeC` by default, are rescaled as in `paint` for type 45, and come from
     * the sell fields for type 11.
     */
    public final String buildPurchaseInfo(final Item2 item2) {
        final StringBuffer sb;
        (sb = new StringBuffer()).append("购买物品信息");
        sb.append("\n");
        sb.append("你将购买的是:" + item2.displayName);
        sb.append("\n");
        sb.append("你需要花费:");
        int n = item2.timeA;
        int n2 = item2.timeB;
        int n3 = item2.timeC;
        if (super.type == 45) {
            final int[] splitCost;
            final int n4 = (splitCost = GameUtils.scaleValues(n, n2, n3))[0];
            final int n5 = n2;
            n2 = n4 + n5;
            n3 += splitCost[1];
        }
        else if (super.type == 11) {
            n = item2.sellGold;
            n2 = item2.sellSilver;
            n3 = item2.sellCopper;
        }
        // Each amount is multiplied by `panelType`, and amounts of 0 or less are left out. For
        // example, `timeA` 2 with `panelType` 3 shows 6, colored 65280 if the local player's
        // `fireAffinity` is at least 6 and 16711680 otherwise.
        if (n > 0) {
            sb.append(" " + ColoredText.wrapColor("" + n * panelType, (DataLoader.localPlayer.fireAffinity >= n * panelType) ? 65280 : 16711680) + " 金");
        }
        if (n2 > 0) {
            sb.append(" " + ColoredText.wrapColor("" + n2 * panelType, (DataLoader.localPlayer.waterAffinity >= n2 * panelType) ? 65280 : 16711680) + " 银");
        }
        if (n3 > 0) {
            sb.append(" " + ColoredText.wrapColor("" + n3 * panelType, (DataLoader.localPlayer.earthAffinity >= n3 * panelType) ? 65280 : 16711680) + " 铜");
        }
        sb.append("\n");
        // The player's current three affinities follow in fixed colors, then a final line built
        // from texts 389 and 1 with a question mark.
        sb.append(" 现拥有:");
        sb.append(ColoredText.wrapColor("" + DataLoader.localPlayer.fireAffinity, 16776960) + " 金");
        sb.append(" " + ColoredText.wrapColor("" + DataLoader.localPlayer.waterAffinity, 10079436) + " 银");
        sb.append(" " + ColoredText.wrapColor("" + DataLoader.localPlayer.earthAffinity, 16750899) + " 铜");
        sb.append("\n");
        sb.append(GameUtils.text(389) + GameUtils.text(1) + "?");
        return sb.toString();
    }
	
}
