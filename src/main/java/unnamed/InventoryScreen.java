/*
 * Draws and drives a fixed-layout item screen with two cursor panels. The upper panel browses the
 * `items` vector; the lower one browses the player's own entries through `player.info`. Whichever
 * panel has focus supplies the item whose label and three values fill the rows between the panels,
 * and the player's three affinities fill the bottom strip. Keys go first to an open action menu,
 * then to a text popup, then to the focused panel. The 5 key builds a menu of actions that depends
 * on the screen type, and a chosen action is passed on through `fireAction`.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Item screen: title, item list panel, item name and stat bar, inventory panel and the player's stat bar.
public final class InventoryScreen extends Screen {
    private static final int fontHeight;            // GameUtils.lineHeight
    private static final int titleHeight;           // GameUtils.lineHeight
    /**
     * Static and not final, so every constructor call overwrites it and all instances share the
     * latest value.
     */
    private static int listPanelHeight;      // middle panel height
    private static final int itemHeight;            // GameUtils.lineHeight (name area)
    private static final int subHeight;             // fontHeight - 2
    private static final int footerTopHeight;       // GameUtils.lineHeight (label area)
    private static final int footerHeight;          // fontHeight - 2
    /**
     * Always assigned together with `listPanelHeight`, so the two panels are the same height.
     */
    private static int detailPanelHeight;    // bottom panel height
    private static final int bottomBarHeight;       // HudRenderer.edgeHeight
    /**
     * Public, so callers can replace the header text after construction.
     */
    public String title = GameUtils.text(254);
    /**
     * Either `listPanel` or `detailPanel`. It receives panel keys and decides which item `paint`
     * describes.
     */
    private ButtonPanel activePanel;
    private ButtonPanel listPanel;
    private ButtonPanel detailPanel;
    /**
     * Action menu overlay. While it is non-null it takes keys before the popup and the panels do.
     */
    private ItemMenu menu;
    private TextPopup popup;
    private Unit player;
    private Vector items;
    private int offsetX;
    private int offsetY;
    /**
     * Toggled from the menu entry containing `text(811)`, and shown as the 44x58 box drawn by
     * `paint`.
     */
    private boolean showStats;
    private Sprite2 statsBox;

    public InventoryScreen(final byte type, final Unit player, final Vector items, final int width, final int height) {
        super(type);
        this.showStats = false;
        if (HudRenderer.iconSetCache == null) {
            HudRenderer.iconSetCache = HudRenderer.readData();
        }
        this.player = player;
        this.items = items;
        // The inherited `padding` and `counter` fields serve as the frame's width and height,
        // capped at 176x240. A 240x320 request gives 176x240.
        this.padding = width > 176 ? 176 : width;
        this.counter = height > 240 ? 240 : height;
        // both panels share half of the space left by the fixed rows
        InventoryScreen.detailPanelHeight = InventoryScreen.listPanelHeight = this.counter - (InventoryScreen.titleHeight + InventoryScreen.itemHeight + InventoryScreen.subHeight + InventoryScreen.footerTopHeight + InventoryScreen.footerHeight + InventoryScreen.bottomBarHeight) >> 1;
        this.listPanel = new ButtonPanel(0, InventoryScreen.titleHeight, this.padding, InventoryScreen.listPanelHeight, (byte)2, null, this.items);
        this.listPanel.mode = 2;
        // The y value is 240-8-14-78 = 140 in the example above, which equals the rows `paint`
        // stacks before this panel (16+78+16+14+16). The two layouts line up only while these
        // formulas match.
        this.detailPanel = new ButtonPanel(0, this.counter - InventoryScreen.bottomBarHeight - InventoryScreen.footerHeight - InventoryScreen.detailPanelHeight, this.padding, InventoryScreen.detailPanelHeight, (byte)1, this.player.info, this.items);
        this.detailPanel.mode = 1;
        // Types 12, 14 and 47 open with the lower panel focused; every other type starts on the
        // list.
        if (type != 12 && type != 14 && type != 47) {
            this.activePanel = this.listPanel;
        }
        else {
            this.activePanel = this.detailPanel;
        }
        // These offsets centre the frame on screen. They go negative when the screen is smaller
        // than the frame, and `paint` clamps them to 0.
        this.offsetX = HudRenderer.screenWidth - this.padding >> 1;
        this.offsetY = HudRenderer.screenHeight - this.counter >> 1;
    }

    /**
     * Releases the icon set the constructor loaded and resets shared `DataLoader` state for some
     * types. `onKey` calls it just before reporting the exit action.
     */
    public final void onShow() {
        HudRenderer.iconSetCache = null;
        switch (this.type) {
            case 10:
            case 14:
            case 45:
            case 46:
            case 47:
                DataLoader.emptyList = new Vector();
                return;
            case 11:
                DataLoader.auxPlayer = null;
                DataLoader.slotArray = null;
                return;
            default:
                return;
        }
    }

    public final void paint(final Graphics graphics, final int left, final int top) {
        // Clamping keeps the frame at the top-left instead of pushing it off screen when the
        // screen is smaller than the frame.
        graphics.translate(this.offsetX > 0 ? this.offsetX : 0, this.offsetY > 0 ? this.offsetY : 0);
        graphics.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        int rowY = 0;
        HudRenderer.drawTiledFrame(graphics, 0, 0, this.padding, this.counter, 6310728);
        // The described item follows focus. It is null when the cursor is past the end of the list
        // or the slot lookup finds nothing, which leaves an empty label and zero values.
        final Item2 item = (this.activePanel == this.detailPanel) ? this.getDetailItem() : this.getListItem();
        String s = "";
        int fireValue = 0;
        int waterValue = 0;
        int earthValue = 0;
        if (item != null) {
            if (this.activePanel == this.detailPanel) {
                // Lower-panel label, e.g. count 3 gives "Name x 3" and count 1 gives just "Name".
                // Only the third value is set, from `item.value`.
                s = item.displayName + ((item.count > 1) ? (" x " + item.count) : "");
                earthValue = item.value;
            }
            else if (this.type != 12 && this.type != 13) {
                if (this.type != 45 && this.type != 14 && this.type != 46 && this.type != 47) {
                    if (this.type == 11) {
                        // A count of 0 or less shows the `text(255)` marker. Otherwise `text(256)`
                        // is followed by " 3" for a count of 3, or by "1" with no space for a
                        // count of 1.
                        s = ((item.count <= 0) ?
                                (item.displayName + "(" + GameUtils.text(255) + ")") :
                                (item.displayName + GameUtils.text(256) + ((item.count > 1) ? (" " + item.count) : "1")));
                        fireValue = item.sellGold;
                        waterValue = item.sellSilver;
                        earthValue = item.sellCopper;
                    }
                    else {
                        s = item.displayName + ((item.count > 1) ? (" x " + item.count) : "");
                        fireValue = item.sellGold;
                        waterValue = item.sellSilver;
                        earthValue = item.sellCopper;
                    }
                }
                else {
                    // Labels here use `stock` rather than `count`, and only consumable items show
                    // " X stock".
                    s = ((item.stock <= 0) ? (item.displayName + "(" + GameUtils.text(255) + ")") : (item.isConsumable() ? (item.displayName + " X " + item.stock) : item.displayName));
                    fireValue = item.timeA;
                    waterValue = item.timeB;
                    earthValue = item.timeC;
                    // For type 45, the second and third values are increased by the first two
                    // results of `GameUtils.scaleValues`, while the first value stays raw.
                    if (this.type == 45) {
                        final int[] scaled = GameUtils.scaleValues(fireValue, waterValue, earthValue);
                        waterValue += scaled[0];
                        earthValue += scaled[1];
                    }
                }
            }
            else {
                // Same layout as the type-11 label, but it uses `stock` and the `time` values in
                // place of `count` and the sell prices.
                s = ((item.stock <= 0) ? (item.displayName + "(" + GameUtils.text(255) + ")") : (item.displayName + GameUtils.text(256) + ((item.stock > 1) ? (" " + item.stock) : "1")));
                fireValue = item.timeA;
                waterValue = item.timeB;
                earthValue = item.timeC;
            }
        }
        graphics.setColor((this.type != 12) ? 9794193 : 5021645);
        graphics.fillRect(2, 2, this.padding - 4, InventoryScreen.titleHeight);
        graphics.setColor(16577171);
        // Anchor 33 is `Graphics.HCENTER | Graphics.BOTTOM`, so the title is centred with its
        // bottom at the lower edge of the title row.
        graphics.drawString(this.title, this.padding >> 1, 0 + GameUtils.lineHeight, 33);
        rowY += InventoryScreen.titleHeight;
        graphics.setColor((this.type != 12) ? 6641532 : 3892373);
        graphics.fillRect(2, rowY, this.padding - 4, InventoryScreen.listPanelHeight);
        if (this.listPanel != null) {
            this.listPanel.paint(graphics, this.activePanel == this.listPanel, false);
        }
        rowY += InventoryScreen.listPanelHeight;
        if (this.showStats) {
            int boxX = this.posX + 10;
            final int boxY = this.posY + InventoryScreen.titleHeight - 4;
            // keep the box on the side away from the cursor
            if (this.listPanel.cursorCol < this.listPanel.cols >> 1) {
                boxX = this.padding - 10 - 44;
            }
            HudRenderer.drawTiledFrame(graphics, boxX, boxY, 44, 58, 6311764);
            if (this.statsBox != null) {
                // Advanced once per paint, so the box animates only while `paint` keeps being
                // called.
                this.statsBox.advance();
                // Drawn at the box's horizontal centre, 2 px above its bottom edge.
                this.statsBox.paint(graphics, boxX + 22, boxY + 58 - 2);
            }
        }
        if (s != null) {
            graphics.setColor((this.type != 12) ? 4405336 : 2702944);
            graphics.fillRect(2, rowY, this.padding - 4, InventoryScreen.itemHeight);
            graphics.setColor(14988879);
            HudRenderer.drawText(graphics, s, this.posX + 2, rowY + InventoryScreen.fontHeight, this.padding - 4, true);
        }
        rowY += InventoryScreen.itemHeight;
        // Item values strip. `paint` fills the first, second and third values with sell prices,
        // times or `value` depending on the branch above.
        HudRenderer.drawValueStrip(graphics, 15578967, 2, rowY, this.padding - 2, InventoryScreen.subHeight, fireValue, waterValue, earthValue, false);
        rowY += InventoryScreen.subHeight;
        graphics.setColor(8285265);
        graphics.fillRect(2, rowY, this.padding - 4, InventoryScreen.footerTopHeight);
        graphics.setColor(16577171);
        graphics.drawString(GameUtils.text(3), this.padding >> 1, rowY + GameUtils.lineHeight, 33);
        rowY += InventoryScreen.footerTopHeight;
        graphics.setColor(6114377);
        graphics.fillRect(2, rowY, this.padding - 4, InventoryScreen.detailPanelHeight);
        if (this.detailPanel != null) {
            this.detailPanel.paint(graphics, this.activePanel == this.detailPanel, true);
        }
        // The last strip always shows the player's affinities, whichever item is selected.
        HudRenderer.drawValueStrip(graphics, 15578967, 2, rowY + InventoryScreen.detailPanelHeight, this.padding - 2, InventoryScreen.footerHeight, this.player.fireAffinity, this.player.waterAffinity, this.player.earthAffinity, true);
        HudRenderer.drawCornerFlags(graphics, 0, 0, this.padding, this.counter, 1);
        // Translating by the negated current offset returns the origin to (0,0), so the popup and
        // menu are drawn in screen coordinates over the frame.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        if (this.popup != null) {
            this.popup.paint(graphics, -1, -1);
        }
        if (this.menu != null) {
            this.menu.paint(graphics);
        }
    }

    /**
     * Returns the label under the menu cursor, or null when no menu is open. Listeners can read it
     * during `fireAction`.
     */
    public final String getSelection() {
        if (this.menu != null) {
            return this.menu.getSelection();
        }
        return null;
    }

    /**
     * Key priority is: open menu first, then popup, then the focused panel, and finally the
     * screen-level keys in the switch below.
     */
    public final void onKey(final int keyCode, final int staticTimer) {
        // Calls where both arguments are zero are ignored.
        if (keyCode != 0 || staticTimer != 0) {
            if (this.menu != null) {
                if (keyCode == 65537) {
                    this.popup = null;
                    this.menu = null;
                    return;
                }
                // 53 is `Canvas.KEY_NUM5`. Here it confirms the menu entry just like key 65536.
                if (keyCode == 65536 || keyCode == 53) {
                    final String title = this.menu.getSelection();
                    if (GameUtils.text(43).equals(title)) {
                        this.popup = null;
                        this.menu = null;
                        return;
                    }
                    // The match uses `indexOf` because `buildActions` prefixes this entry with
                    // `text(55)` while the stats box is shown.
                    if (title.indexOf(GameUtils.text(811)) >= 0) {
                        this.showStats = !this.showStats;
                        this.popup = null;
                        this.menu = null;
                        if (this.showStats) {
                            // Rebuilt from the current list item so the box matches the cursor at
                            // the moment it opens.
                            this.statsBox = GameState.buildRenderState(this.player, this.statsBox, this.getListItem());
                        }
                        return;
                    }
                    if (!GameUtils.text(140).equals(title) && !GameUtils.text(141).equals(title)) {
                        // `menu` is cleared only after `fireAction` runs, so `getSelection` still
                        // returns the chosen label during the action.
                        this.fireAction((byte)0);
                        this.popup = null;
                        this.menu = null;
                        return;
                    }
                    final Item2 item = this.getListItem();
                    if (item != null) {
                        // The cursor index is kept so it stays on the toggle entry. `buildActions`
                        // puts `text(140)` or `text(141)` at the same position while the other
                        // inputs are unchanged.
                        final int selectedIndex = this.menu.getSelected();
                        if (GameUtils.text(140).equals(title)) {
                            // Passing true swaps the entry to `text(141)`, so choosing it again
                            // switches back to the plain description.
                            final String[] array = this.buildActions(item, this.type, true);
                            int menuWidth = GameUtils.maxTextWidth(array) + 4;
                            if (menuWidth < 100) {
                                menuWidth = 100;
                            }
                            this.menu = new ItemMenu(-1, HudRenderer.centerY + 5, menuWidth, HudRenderer.centerY - 10, array);
                            this.menu.applyTheme();
                            this.menu.selected = selectedIndex;
                            // Kind -1 means no slot, and the item is then compared with null.
                            // Kinds -3 and -11 become 3 and 11 before the `getItemById` lookup.
                            short slot = Inventory.slotKindOf((short)item.type);
                            // these negative kinds map onto their positive slots
                            if (slot == -3) {
                                slot = 3;
                            }
                            else if (slot == -11) {
                                slot = 11;
                            }
                            this.popup = TextPopup.createNotice(null, item.compare(slot == -1 ? null : DataLoader.getItemById(slot)));
                            return;
                        }
                        if (GameUtils.text(141).equals(title)) {
                            final String[] array2 = this.buildActions(item, this.type, false);
                            int menuWidth = GameUtils.maxTextWidth(array2) + 4;
                            if (menuWidth < 100) {
                                menuWidth = 100;
                            }
                            this.menu = new ItemMenu(-1, HudRenderer.centerY + 5, menuWidth, HudRenderer.centerY - 10, array2);
                            this.menu.applyTheme();
                            this.menu.selected = selectedIndex;
                            this.popup = TextPopup.createNotice(null, item.describe());
                        }
                    }
                    return;
                }
                // 52 and 54 are `Canvas.KEY_NUM4` and `KEY_NUM6`. With a menu open they go to the
                // popup instead of the menu.
                if (keyCode == 52 || keyCode == 54) {
                    if (this.popup != null) {
                        this.popup.onKey(keyCode, staticTimer);
                    }
                    return;
                }
                this.menu.onKey(keyCode, staticTimer);
                return;
            }
            // Without a menu, the popup takes every key and closes on the same three keys that
            // close the menu.
            if (this.popup != null) {
                this.popup.onKey(keyCode, staticTimer);
                if (keyCode == 65537 || keyCode == 65536 || keyCode == 53) {
                    this.popup = null;
                }
                return;
            }
            if (this.activePanel == null) {
                return;
            }
            // The panel reports 2 from the list or 1 from the lower panel to ask for focus to move
            // to the other panel.
            final int result = this.activePanel.onKey(keyCode);
            if (this.activePanel == this.listPanel) {
                if (result == 2) {
                    this.activePanel = this.detailPanel;
                }
            }
            else if (this.activePanel == this.detailPanel && result == 1) {
                this.activePanel = this.listPanel;
            }
            // Runs after any cursor move, so an open stats box tracks the current list item.
            if (this.showStats) {
                this.statsBox = GameState.buildRenderState(this.player, this.statsBox, this.getListItem());
            }
            // Screen-level keys are checked even after the panel has used the key.
            switch (keyCode) {
                case 53: {
                    String[] actions = null;
                    Item2 selected = null;
                    if (this.activePanel == this.listPanel) {
                        selected = this.getListItem();
                        if (selected == null) {
                            // With no item under the cursor, only type 45 gets a menu, built from
                            // its list-wide actions.
                            actions = (this.type == 45) ? this.buildDefaultActions() : null;
                        }
                        else if (this.type == 10 || this.type == 11 || this.type == 45) {
                            actions = this.buildActions(selected, this.type, false);
                        }
                        else if (this.type == 12) {
                            actions = new String[] { GameUtils.text(46), GameUtils.text(43) };
                        }
                        else if (this.type == 14 || this.type == 46) {
                            actions = new String[] { GameUtils.text(839), GameUtils.text(43) };
                        }
                        else if (this.type == 47) {
                            actions = new String[] { GameUtils.text(827), GameUtils.text(43) };
                        }
                    }
                    else if (this.activePanel == this.detailPanel) {
                        selected = this.getDetailItem();
                        if (selected == null) {
                            actions = (this.type == 45) ? this.buildDefaultActions() : null;
                        }
                        else if (!selected.pending) {
                            final Vector<String> vector = new Vector<String>();
                            if (this.type == 10) {
                                // When `activeSlot` is between 1 and 6, only `text(43)` is
                                // offered, whatever the count. A count of 0 or less leaves the
                                // vector empty.
                                if (DataLoader.activeSlot >= 1 && DataLoader.activeSlot <= 6) {
                                    vector.addElement(GameUtils.text(43));
                                }
                                else if (selected.count == 1) {
                                    vector.addElement(GameUtils.text(43));
                                    vector.addElement(GameUtils.text(44));
                                }
                                else if (selected.count > 1) {
                                    vector.addElement(GameUtils.text(43));
                                    vector.addElement(GameUtils.text(136));
                                    vector.addElement(GameUtils.text(137));
                                }
                            }
                            else if (this.type == 11) {
                                vector.addElement(GameUtils.text(43));
                            }
                            else if (this.type == 12) {
                                vector.addElement(GameUtils.text(45));
                                vector.addElement(GameUtils.text(43));
                            }
                            else if (this.type == 14) {
                                vector.addElement(GameUtils.text(837));
                                vector.addElement(GameUtils.text(43));
                            }
                            else if (this.type == 46) {
                                vector.addElement(GameUtils.text(43));
                            }
                            else if (this.type == 45) {
                                vector.addElement(GameUtils.text(43));
                            }
                            else if (this.type == 47) {
                                vector.addElement(GameUtils.text(838));
                                vector.addElement(GameUtils.text(43));
                            }
                            // An empty vector leaves `actions` null, so no menu opens.
                            if (vector.size() > 0) {
                                actions = new String[vector.size()];
                                vector.copyInto(actions);
                            }
                        }
                    }
                    if (actions != null) {
                        // The menu is at least 100 px wide, or the widest label plus 4 if that is
                        // wider.
                        int max = GameUtils.maxTextWidth(actions) + 4;
                        if (max < 100) {
                            max = 100;
                        }
                        this.menu = new ItemMenu(-1, HudRenderer.centerY + 5, max, HudRenderer.centerY - 10, actions);
                        this.menu.applyTheme();
                    }
                    // The description popup opens together with the menu, and the menu keys 52/54
                    // scroll it. Type 13 uses a dialog popup instead of a notice.
                    if (selected != null) {
                        final String description = selected.describe();
                        if (this.type == 13) {
                            this.popup = TextPopup.createDialog(null, description, false);
                            return;
                        }
                        this.popup = TextPopup.createNotice(null, description);
                        return;
                    }
                    break;
                }
                case 65536: {
                    // For type 45, this key opens the list-wide actions instead of reporting an
                    // action. Nothing opens when `buildDefaultActions` returns null.
                    if (this.type == 45) {
                        final String[] defaultActions = this.buildDefaultActions();
                        if (defaultActions != null) {
                            int max2 = GameUtils.maxTextWidth(defaultActions) + 4;
                            if (max2 < 100) {
                                max2 = 100;
                            }
                            this.menu = new ItemMenu(-1, HudRenderer.centerY + 5, max2, HudRenderer.centerY - 10, defaultActions);
                            this.menu.applyTheme();
                        }
                        return;
                    }
                    // No menu is open on this path, so `getSelection` returns null during this
                    // action.
                    this.fireAction((byte)0);
                    break;
                }
                case 65540:
                case 65537: {
                    // Shared state is reset before the exit action is reported.
                    this.onShow();
                    this.fireAction((byte)1);
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Builds the upper-panel menu labels for `screenType`. For type 11 with count 12, an unlocked
     * item, a filled matching slot and stats hidden, the result is [43, 138, 139, 56, 140, 811].
     */
    private String[] buildActions(final Item2 item, final short screenType, final boolean comparisonShown) {
        final Vector<String> vector = new Vector<String>();
        // `text(43)` always comes first. `onKey` treats it as the entry that only closes the menu.
        vector.addElement(GameUtils.text(43));
        if (screenType == 11) {
            // The `text(139)` entry needs a count above 10; a count of 1 or less gives just
            // `text(1)`.
            if (item.count > 1) {
                vector.addElement(GameUtils.text(138));
                if (item.count > 10) {
                    vector.addElement(GameUtils.text(139));
                }
                vector.addElement(GameUtils.text(56));
            }
            else {
                vector.addElement(GameUtils.text(1));
            }
            if (item.isLocked()) {
                vector.addElement(GameUtils.text(794));
                vector.addElement(GameUtils.text(795));
            }
        }
        else if (screenType == 45) {
            if (item.stock > 0) {
                vector.addElement(GameUtils.text(1));
                if (item.isLocked()) {
                    vector.addElement(GameUtils.text(794));
                    vector.addElement(GameUtils.text(795));
                }
            }
            // These two trailing entries match `buildDefaultActions`, so type 45 offers them with
            // or without a selected item.
            if (GameCanvas.cursorY > 0) {
                vector.addElement(GameUtils.text(98));
            }
            if (this.items.size() >= 30) {
                vector.addElement(GameUtils.text(97));
            }
        }
        else if (item.isConsumable()) {
            vector.addElement(GameUtils.text(138));
            vector.addElement(GameUtils.text(139));
        }
        else {
            vector.addElement(GameUtils.text(1));
        }
        final short slotKindOf = Inventory.slotKindOf((short)item.type);
        if (slotKindOf != -1) {
            // A negative kind is made positive, e.g. -3 becomes slot 3, before `player.info.slots`
            // is indexed.
            final short slot = (short)((slotKindOf < 0) ? (-slotKindOf) : slotKindOf);
            // The compare toggle appears only when that slot is filled and the item is not locked.
            // `comparisonShown` picks which of the two labels is offered.
            if (this.player.info.slots[slot] != null && !item.isLocked()) {
                if (comparisonShown) {
                    vector.addElement(GameUtils.text(141));
                }
                else {
                    vector.addElement(GameUtils.text(140));
                }
            }
        }
        // The stats entry is always last, and gets the `text(55)` prefix while the box is shown.
        if (this.showStats) {
            vector.addElement(GameUtils.text(55) + GameUtils.text(811));
        }
        else {
            vector.addElement(GameUtils.text(811));
        }
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    public final short getDetailIndex() {
        if (this.detailPanel == null) {
            return -1;
        }
        if (this.player == null) {
            return -1;
        }
        if (this.player.info == null) {
            return -1;
        }
        // Lower-panel entries are numbered from 20 in `player.info`, so cursor 3 maps to index 23.
        // The method returns -1 when the panel, player or info is missing.
        return (short)(this.detailPanel.cursorIndex + 20);
    }

    public final Item2 getDetailItem() {
        if (this.player == null) {
            return null;
        }
        if (this.player.info == null) {
            return null;
        }
        // The item comes from `player.info` rather than from `items`, even though both panels were
        // built with `items`.
        return this.player.info.getItem(this.getDetailIndex());
    }

    public final short getListIndex() {
        if (this.listPanel == null) {
            return -1;
        }
        if (this.items == null) {
            return -1;
        }
        return (short)this.listPanel.cursorIndex;
    }

    public final Item2 getListItem() {
        if (this.items == null) {
            return null;
        }
        final short listIndex = this.getListIndex();
        // Bounds check against the vector, so an empty list or a cursor past the end gives null
        // instead of an exception.
        if (listIndex < 0 || listIndex >= this.items.size()) {
            return null;
        }
        return (Item2)this.items.elementAt(listIndex);
    }

    /**
     * Only the popup is animated per tick; the stats box advances in `paint`.
     */
    public final void onTick() {
        if (this.popup != null) {
            this.popup.onTick();
        }
    }

    /**
     * List-wide actions: `text(98)` when `GameCanvas.cursorY` is above 0, and `text(97)` once the
     * list holds 30 or more items.
     */
    private String[] buildDefaultActions() {
        final Vector<String> vector = new Vector<String>();
        if (GameCanvas.cursorY > 0) {
            vector.addElement(GameUtils.text(98));
        }
        if (this.items.size() >= 30) {
            vector.addElement(GameUtils.text(97));
        }
        // Returns null rather than an empty array, so callers can skip opening a menu.
        if (vector.size() == 0) {
            return null;
        }
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }

    static {
        // Runs once at class load, so later changes to `GameUtils.lineHeight` or
        // `HudRenderer.edgeHeight` do not resize these rows. `fontHeight` must be set first
        // because the others derive from it.
        fontHeight = GameUtils.lineHeight;
        titleHeight = InventoryScreen.fontHeight;
        itemHeight = InventoryScreen.fontHeight;
        subHeight = InventoryScreen.fontHeight - 2;
        footerTopHeight = InventoryScreen.fontHeight;
        footerHeight = InventoryScreen.fontHeight - 2;
        bottomBarHeight = HudRenderer.edgeHeight;
    }
}
