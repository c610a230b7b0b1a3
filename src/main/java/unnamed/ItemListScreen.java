/*
 * Shows the Timestamp entries waiting in DataLoader.messages as a three-column table under a
 * titled header, and opens a popup action menu over it for the selected row. The constructor reads
 * that shared vector once through buildMenu, and onShow then clears it, so the screen must be
 * built before it is shown. Keys and touches go to the popup while it exists and to the table
 * otherwise. Choices leave the screen through fireAction, with 0 for a menu option and 1 for back.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemListScreen extends Screen {

    private ListView list;
    private ListWidget menu;
    /**
     * Evaluated once at class initialisation from GameUtils.lineHeight, so later changes to that
     * value do not resize the header.
     */
    private static final int headerHeight = GameUtils.lineHeight + 4;
    private String title = "";


    public ItemListScreen(byte type) {
        super((short)type);
        buildMenu();
    }

    public final void onShow() {
        // Drops the shared vector after buildMenu has copied it; a screen built afterwards finds
        // null and shows no table.
        DataLoader.messages = null;
    }

    public final void paint(Graphics g, int clipY, int clipH) {
        GameRenderer.drawTitledPanel(g, title, 0, 0, GameRenderer.screenWidth, headerHeight, 1);
        // The table is placed 2 pixels above the header's bottom edge, matching the height
        // buildMenu gave it; the popup is drawn last so it covers the table.
        if (list != null) list.posY = headerHeight - 2;
        if (list != null) list.paint(g, clipY, clipH);
        if (menu != null) menu.paint(g, clipY, clipH);
    }

    public final String getSelection() {
        if (menu == null) return null;
        return menu.getSelection();
    }

    public final void onTouch(int x, int y, byte action) {
        // Action 0 and negative coordinates are ignored; an open popup takes every touch.
        if (action == 0 || x < 0 || y < 0) return;
        if (menu != null) menu.onTouch(x, y, action);
        else if (list != null) list.onTouch(x, y, action);
    }

    public final void onKey(int key, int repeatCount) {
        if (menu != null) {
            // With the popup open, 65537 dismisses it. Confirm keys also dismiss it when the
            // highlighted option is the text(43) entry, and otherwise report action 0. Every other
            // key moves within the popup.
            if (key == 65537) {
                menu = null;
            } else if (key == 65536 || key == 53) {
                if (GameUtils.text(43).equals(menu.getSelection())) {
                    menu = null;
                } else {
                    fireAction(0);
                }
            } else {
                menu.onKey(key, repeatCount);
            }
            return;
        }

        // The table sees every key first, so navigation moves its highlight before the back and
        // confirm cases below are checked.
        if (list != null) list.onKey(key, repeatCount);

        switch (key) {
            case 65537:
            case 65540:
                fireAction(1);
                break;
            case 53:
            case 65536:
                Timestamp selected = getSelectedEntry();
                if (selected != null) {
                    // text(98) appears only while GameCanvas.retries is positive, a type-specific
                    // entry only for types 87 and 88, and text(97) only when the table holds at
                    // least 15 entries.
                    Vector options = new Vector();

                    if (GameCanvas.retries > 0) {
                        options.addElement(GameUtils.text(98));
                    }
                    options.addElement(GameUtils.text(42));

                    if (type == 87) {
                        options.addElement(GameUtils.text(827));
                    } else if (type == 88) {
                        options.addElement(GameUtils.text(829));
                    }

                    options.addElement(GameUtils.text(43));

                    if (list.items.length >= 15) {
                        options.addElement(GameUtils.text(97));
                    }

                    if (options.size() == 0) break;

                    String[] items = new String[options.size()];
                    options.copyInto(items);

                    // Fits the longest option plus 4, at least 100 and at most screenWidth - 20;
                    // the upper clamp runs last, so a 110-pixel screen gives 90.
                    int menuWidth = GameUtils.maxTextWidth(items) + 4;
                    if (menuWidth < 100) menuWidth = 100;
                    if (menuWidth >= GameRenderer.screenWidth - 20) menuWidth = GameRenderer.screenWidth - 20;

                    menu = new ListWidget(-1, GameRenderer.centerY + 5, menuWidth, GameRenderer.centerY - 10, items);
                    menu.setParentWidget(this);
                    menu.applyAltColors();
                }
                break;
        }
    }

    public final void onTick() {
        if (list != null) list.onTick();
    }

    public final Timestamp getSelectedEntry() {
        if (list == null) return null;
        Object selectedItem = list.getSelectedItem();
        if (selectedItem == null) return null;
        if (!(selectedItem instanceof Timestamp)) return null;
        return (Timestamp) selectedItem;
    }

    public final void closeMenu() {
        menu = null;
    }

    public final void buildMenu() {

        // Without messages the list stays null, and paint, onKey and getSelectedEntry all treat
        // that as an empty screen.
        if (DataLoader.messages == null || DataLoader.messages.size() <= 0) {
            return;
        }


        // The number shown is retries + 1 substituted into text(830); with retries 2 the
        // parentheses carry 3.
        String suffix = "(" + StringTables.replacePlaceholder(GameUtils.text(830), GameCanvas.retries + 1 + "") + ")";

        String leftColHeader = "";

        // Types 87, 88 and 89 pick the title and first-column heading; any other type keeps both
        // empty.
        if (type == 87) {
            title = GameUtils.text(821) + suffix;
            leftColHeader = GameUtils.text(11);
        } else if (type == 88) {
            title = GameUtils.text(831) + suffix;
            leftColHeader = GameUtils.text(833);
        } else if (type == 89) {
            title = GameUtils.text(832) + suffix;
            leftColHeader = GameUtils.text(11);
        }

        String[] colHeaders = {leftColHeader,
                GameUtils.text(256) + GameUtils.text(388),
                GameUtils.text(834)};


        int timelineSize = DataLoader.messages.size();
        Timestamp[] timelineEntries = new Timestamp[timelineSize];
        DataLoader.messages.copyInto(timelineEntries);

        // Each row holds the name (suffix for 87 and 89, label for 88), the weight, and
        // getDisplayText; a null entry leaves its row null.
        String[][] entries = new String[timelineSize][3];
        for (int i = 0; i < timelineSize; i++) {
            Timestamp entry = timelineEntries[i];
            if (entry != null) {
                if (type == 87) {
                    entries[i][0] = entry.suffix;
                } else if (type == 88) {
                    entries[i][0] = entry.label;
                } else if (type == 89) {
                    entries[i][0] = entry.suffix;
                }

                entries[i][1] = entry.weight + "";

                if (type == 87 && entry.weight == 0) {
                    entries[i][1] = GameUtils.text(835);
                }
                entries[i][2] = entry.getDisplayText();
            }
        }


        list = ListView.createCentered(GameRenderer.screenWidth, GameRenderer.screenHeight - (headerHeight - 2), colHeaders, entries);
        list.owner = this;
        list.setCompact(true);
        // Items become the Timestamp array itself, whose length the popup uses for its 15-entry
        // rule and whose elements getSelectedEntry expects.
        list.items = timelineEntries;
    }

}
