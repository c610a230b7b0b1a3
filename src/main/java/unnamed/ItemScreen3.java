/*
 * Shows DataLoader.messages as a three-column table of Birthday records and opens an option popup
 * for the selected row. The type given at construction (87, 88 or 89) decides the title and
 * whether the first column shows sender or recipient names. buildList must run while messages is
 * non-empty, or no list is created. Keys go to the popup while one is open and to the list
 * otherwise. Choices and back-outs are reported through notifyEvent.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemScreen3 extends Screen {
    private ListView list;
    private ItemMenu popupMenu;
    /**
     * Title band height: the line height plus 2 pixels of padding above and below, set in the
     * static initializer.
     */
    private static final int headerHeight;
    private String title = "";
    private int messageCount;

    public ItemScreen3(byte type) {
        super((short)type);
        this.buildList();
    }

    /**
     * Sets the shared messages vector to null; the list keeps the array copied in buildList.
     */
    public final void onShow() {
        DataLoader.messages = null;
    }

    /**
     * Draws the title across the header band and sets the list 2 pixels above the band's bottom on
     * every paint. The popup is drawn last so it covers the list.
     */
    public final void paint(Graphics g, int x, int y) {
        HudRenderer.drawLabelBox(g, this.title, 0, 0, HudRenderer.screenWidth, headerHeight, 1);
        if (this.list != null) {
            this.list.posY = headerHeight - 2;
            this.list.paint(g, x, y);
        }

        if (this.popupMenu != null) {
            this.popupMenu.paint(g, x, y);
        }

    }

    public final String getSelection() {
        return this.popupMenu == null ? null : this.popupMenu.getSelection();
    }

    /**
     * While a popup is open, key 65537 closes it, keys 65536 and 53 confirm, and any other key
     * moves within it. Confirming the option whose text is entry 43 only closes the popup; any
     * other option raises event 0.
     */
    public final void onKey(int key, int mod) {
        String[] options;
        int popupWidth;
        if (this.popupMenu != null) {
            if (key == 65537) {
                this.popupMenu = null;
                return;
            }

            if (key != 65536 && key != 53) {
                this.popupMenu.onKey(key, mod);
            } else {
                if (GameUtils.text(43).equals(this.popupMenu.getSelection())) {
                    this.popupMenu = null;
                    return;
                }

                this.fireAction(0);
            }
        } else {
            // The list sees the key first, so the selection read below already reflects it.
            if (this.list != null) {
                this.list.onKey(key, mod);
            }

            switch(key) {
                case 53:
                case 65536:
                    Birthday selected;
                    if ((selected = this.getSelectedItem()) == null) {
                        return;
                    }

                    // Options are built in a fixed order: text 98 only when MainCanvas.fontWidth
                    // is positive, a type-specific entry for 87 or 88, and text 97 once 15 or more
                    // messages exist.
                    Vector v = new Vector();
                    if (GameCanvas.retries > 0) {
                        v.addElement(GameUtils.text(98));
                    }

                    v.addElement(GameUtils.text(42));
                    if (this.type == 87) {
                        v.addElement(GameUtils.text(827));
                    } else if (this.type == 88) {
                        v.addElement(GameUtils.text(829));
                    }

                    v.addElement(GameUtils.text(43));
                    if (this.messageCount >= 15) {
                        v.addElement(GameUtils.text(97));
                    }

                    if (v.size() != 0) {
                        options = new String[v.size()];
                        v.copyInto(options);
                        // Popup width is the widest option plus 4, raised to at least 100 and then
                        // capped at the screen width minus 20; e.g. a widest option of 70 gives
                        // 100.
                        popupWidth = GameUtils.maxTextWidth(options);
                        popupWidth += 4;
                        if (popupWidth < 100) {
                            popupWidth = 100;
                        }

                        if (popupWidth >= HudRenderer.screenWidth - 20) {
                            popupWidth = HudRenderer.screenWidth - 20;
                        }

                        this.popupMenu = new ItemMenu(-1, HudRenderer.centerY + 5, popupWidth, HudRenderer.centerY - 10, options);
                        this.popupMenu.applyTheme();
                    }

                    return;
                // Keys 65537 and 65540 raise event 1; falling into default does nothing more.
                case 65537:
                case 65540:
                    this.fireAction(1);
                default:
            }
        }
    }

    public final void onTick() {
        if (this.list != null) {
            this.list.onTick();
        }

    }

    /**
     * Returns null when there is no list, no selection, or a selected object that is not a
     * Birthday.
     */
    public final Birthday getSelectedItem() {
        if (this.list == null) {
            return null;
        } else {
            Object item;
            if ((item = this.list.getSelectedItem()) == null) {
                return null;
            } else {
                return !(item instanceof Birthday) ? null : (Birthday)item;
            }
        }
    }

    public final void closePopup() {
        this.popupMenu = null;
    }

    /**
     * Builds the table only when messages holds entries; otherwise the list stays null and only
     * the title is shown. Each row holds the name, the amount and formatDate. The array copy
     * becomes the list's items, so selections map back to records.
     */
    public final void buildList() {
        if (DataLoader.messages != null && DataLoader.messages.size() > 0) {
            String[] headers;
            String serverName;
            String editFormat;
            Birthday[] messages;
            String[][] matrix;
            int i;
            serverName = "";
            // The title suffix puts MainCanvas.fontWidth + 1 into the placeholder of text 830;
            // e.g. a value of 2 shows 3.
            editFormat = "(" + StringTables.replacePlaceholder(GameUtils.text(830), GameCanvas.retries + 1 + "") + ")";
            if (this.type == 87) {
                this.title = GameUtils.text(821) + editFormat;
                serverName = GameUtils.text(11);
            } else if (this.type == 88) {
                this.title = GameUtils.text(831) + editFormat;
                serverName = GameUtils.text(833);
            } else if (this.type == 89) {
                this.title = GameUtils.text(832) + editFormat;
                serverName = GameUtils.text(11);
            }

            headers = new String[]{serverName, GameUtils.text(256) + GameUtils.text(388), GameUtils.text(834)};
            messages = new Birthday[DataLoader.messages.size()];
            DataLoader.messages.copyInto(messages);
            this.messageCount = messages.length;
            matrix = new String[messages.length][3];

            for(i = 0; i < messages.length; ++i) {
                Birthday msg = messages[i];
                // A null entry leaves all cells of its row null.
                if (msg != null) {
                    if (this.type == 87) {
                        matrix[i][0] = msg.nickname;
                    } else if (this.type == 88) {
                        matrix[i][0] = msg.name;
                    } else if (this.type == 89) {
                        matrix[i][0] = msg.nickname;
                    }

                    matrix[i][1] = msg.age + "";
                    // For type 87, an amount of 0 shows text 835 instead of the number.
                    if (this.type == 87 && msg.age == 0) {
                        matrix[i][1] = GameUtils.text(835);
                    }

                    matrix[i][2] = msg.formatDate();
                }
            }

            // List height is the screen height minus the header plus 2, matching the 2-pixel
            // overlap that paint sets.
            this.list = ListView.createCentered(HudRenderer.screenWidth, HudRenderer.screenHeight - headerHeight + 2, headers, matrix);
            this.list.setCompact(true);
            this.list.items = messages;
        }
    }

    static {
        headerHeight = 2 + GameUtils.lineHeight + 2;
    }
}
