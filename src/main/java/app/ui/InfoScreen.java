/*
 * Shows a centered detail card for one ItemInfo and a pop-up action list for it. The constructor
 * sizes the layout: each fixed row gets one font line height, the detail row four pixels more, and
 * the height left over after the soft-key strip goes to a MenuPanel that shows the item's
 * description. paint draws the rows top to bottom by advancing a running y, then the description
 * panel, then any open ListWindow on top. handleKey sends input to the open dialog first; with
 * none open, key 53 or 65536 builds the action list.
 */
package app.ui;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameText;
import game.GameWorld;
import game.HudRenderer;
import game.ItemInfo;
import game.StyledText;

public final class InfoScreen extends Widget {
    private static int fontHeight = GameText.lineHeight;
    private static int titleBarHeight = fontHeight;
    private static int labelRowHeight = fontHeight;
    private static int dateRowHeight = fontHeight;
    private static int nameRowHeight = fontHeight;
    private static int detailRowHeight = fontHeight + 4;
    private static int statRowHeight = fontHeight;
    private static int noteRowHeight = fontHeight;
    /**
     * Static, so it is shared by all instances and recomputed by each constructor from that
     * instance's height.
     */
    private static int listAreaHeight;
    private static int softKeyHeight = HudRenderer.softKeyHeight;
    /**
     * Holds the title of the last confirmed choice, and getTitle returns it.
     */
    private String selectedItem;
    /**
     * While non-null, this dialog receives all keys and is painted last, over the card.
     */
    private ListWindow dialog;
    /**
     * Kinds that decide, on confirm, whether the chosen title is stored in selectedItem.
     */
    private static byte DIALOG_DEFAULT = 1;
    private static byte DIALOG_ERROR = 2;
    private MenuPanel menu;
    public ItemInfo item;

    public InfoScreen(ItemInfo item, int width, int height) {
        super((byte) 113);
        this.item = item;
        this.width = width;
        this.height = height;
        // The shift binds looser than the subtraction, so this is (screenWidth - width) / 2; for
        // example, a 240 screen and a 200 card give x = 20.
        this.x = HudRenderer.screenWidth - width >> 1;
        this.y = HudRenderer.screenHeight - height >> 1;
        // Example with fontHeight 16, softKeyHeight 20 and height 200: six rows of 16 plus a
        // detail row of 20 make 116, plus 20 for the soft keys, which leaves 64 for the list.
        listAreaHeight = this.height - titleBarHeight - labelRowHeight - dateRowHeight - nameRowHeight - detailRowHeight - statRowHeight - noteRowHeight - softKeyHeight;
        this.menu = new MenuPanel(3);
        this.menu.setColors(-1, -1, 6310728, 14996886);
        // The description panel starts where the list area begins and is inset 2 pixels on each
        // side and 1 pixel at the top and bottom.
        this.menu.show(item.description, 2, this.height - softKeyHeight - listAreaHeight + 1, this.width - 4, listAreaHeight - 2);
    }

    public final void reset() {
    }

    /**
     * The coordinate arguments are ignored; the card is drawn at its own getX/getY.
     */
    public final void paint(Graphics graphics, int unusedX, int unusedY) {
        int left = this.getX();
        int top = this.getY();
        HudRenderer.clearToBlack(graphics);
        graphics.setColor(10995556);
        graphics.fillRect(left, top, this.width, titleBarHeight);
        graphics.setColor(16709814);
        // Anchor 36 is BOTTOM|LEFT, so the text sits on the bottom edge of the title bar.
        HudRenderer.drawOutlinedText(graphics, 6310728, 16709814, GameText.getText(510), left + 10, top + titleBarHeight, 36);
        top += titleBarHeight;

        // Category row: label cell on the left, value centered in the rest
        String label = GameText.getText(511);
        String category = this.item.category;
        int rowWidth = this.width;
        int rowHeight = labelRowHeight;
        graphics.setColor(11714176);
        // The label cell is a fixed 60 pixels wide, and anchor 33 (BOTTOM|HCENTER) centers the
        // label at x + 30.
        graphics.fillRect(left, top, 60, rowHeight);
        graphics.setColor(6310728);
        graphics.drawString(label, left + 30, top + rowHeight, 33);
        graphics.setColor(14996886);
        graphics.fillRect(left + 60, top, rowWidth - 60, rowHeight);
        graphics.setColor(6310728);
        // The value is centered in the remaining width; for a width of 200 that is left + 60 + 70
        // = left + 130.
        graphics.drawString(category, left + 60 + (rowWidth - 60 >> 1), top + rowHeight, 33);
        top += labelRowHeight;

        graphics.setColor(16709814);
        graphics.fillRect(left, top, this.width, dateRowHeight);
        graphics.setColor(6310728);
        StringBuffer dateLine = new StringBuffer().append(StyledText.colorTag(GameText.getText(581), 6310728));
        Calendar calendar = Calendar.getInstance();
        // The timestamp is read as milliseconds since the epoch and split in the default time
        // zone.
        calendar.setTime(new Date(this.item.timestamp));
        // The month is shifted from zero-based to one-based, so January 5 shows as month 1.
        int year = calendar.get(1);
        int month = calendar.get(2) + 1;
        int day = calendar.get(5);
        int hour = calendar.get(11);
        int minute = calendar.get(12);
        String date = new StringBuffer().append(year).append("/").append(month).append("/").append(day).toString();
        String dateTime = new StringBuffer().append(date).append(" ").append(hour).append(":").append(minute).toString();
        // The label and the date get different color tags and are joined into one markup string
        // that is parsed once.
        StyledText dateText = StyledText.parse(dateLine.append(StyledText.colorTag(dateTime, 15813120)).toString());
        dateText.draw(graphics, left + 2, top + dateRowHeight, 36);
        top += dateRowHeight;

        graphics.setColor(14996886);
        // One fill covers both the name row and the detail row below it.
        graphics.fillRect(left, top, this.width, nameRowHeight + detailRowHeight);
        graphics.setColor(6310728);
        graphics.drawString(GameText.getText(295), left + 5, top + nameRowHeight, 36);
        top += nameRowHeight;
        graphics.setColor(16709076);
        HudRenderer.fillRoundRect(graphics, left + 2, top + 2, this.width - 4, detailRowHeight - 4);
        graphics.setColor(6310728);
        StyledText detailText;
        // With no detail, a fixed placeholder text is shown instead of "name X quantity".
        if (this.item.detail == null) {
            detailText = StyledText.parse(GameText.getText(512));
        } else {
            String name = StyledText.colorTag(this.item.detail.label, 14769920);
            String quantity = StyledText.colorTag(new StringBuffer().append("").append(this.item.quantity).toString(), 14769920);
            detailText = StyledText.parse(new StringBuffer().append(name).append(" X ").append(quantity).toString());
        }
        // Anchor 33 with y = top + (detail + font) / 2 puts the text's bottom 18 pixels down when
        // the detail row is 20 and the font is 16, which centers it vertically.
        detailText.draw(graphics, left + (this.width >> 1), top + (detailRowHeight + fontHeight >> 1), 33);
        top += detailRowHeight;

        graphics.setColor(9550565);
        graphics.fillRect(left, top, this.width, statRowHeight);
        graphics.setColor(6310728);
        String gaugeLabel = GameText.getText(296);
        int gaugeLabelWidth = GameText.font.stringWidth(gaugeLabel);
        graphics.drawString(gaugeLabel, left, top + statRowHeight, 36);
        // The bar takes whatever width the label leaves.
        HudRenderer.drawBar(graphics, 9550565, left + gaugeLabelWidth, top, this.width - gaugeLabelWidth, statRowHeight, this.item.gaugeValue, this.item.gaugeMax, this.item.gaugeExtra);
        top += statRowHeight;

        graphics.setColor(14988879);
        graphics.fillRect(left, top, this.width, statRowHeight);
        graphics.setColor(6310728);
        String statLabel = GameText.getText(297);
        int statLabelWidth = GameText.font.stringWidth(statLabel);
        graphics.drawString(statLabel, left, top + statRowHeight, 36);
        // The fill uses statRowHeight and the bar uses noteRowHeight, but both equal fontHeight,
        // so the bar matches its row.
        HudRenderer.drawBar(graphics, 14988879, left + statLabelWidth, top, this.width - statLabelWidth, noteRowHeight, this.item.statA, this.item.statB, this.item.statC);
        top += noteRowHeight;

        graphics.setColor(9203527);
        graphics.fillRect(left, top, this.width, listAreaHeight);
        if (this.menu != null) {
            // Passing false draws a rounded fill behind the text instead of a tiled frame.
            this.menu.paint(graphics, false);
        }

        top += listAreaHeight;
        graphics.setColor(11714176);
        graphics.fillRect(left, top, this.width, softKeyHeight);
        if (this.dialog != null) {
            this.dialog.paint(graphics);
        }
    }

    public final String getTitle() {
        return this.selectedItem;
    }

    /**
     * When a dialog is open, 53 or 65536 confirms its current entry, 65537 closes it, and every
     * other key goes to the dialog.
     */
    public final void handleKey(int key, int param) {
        if (this.dialog != null) {
            if (key != 65536 && key != 53) {
                if (key == 65537) {
                    this.dialog = null;
                    return;
                }
                this.dialog.handleKey(key, param);
                return;
            }

            String choice = this.dialog.getTitle();
            ItemInfo current;
            // Choice 124 leads to a requirements message only if the item has at least one
            // positive stat; otherwise it falls through to the generic branch below.
            if (GameText.getText(124).equals(choice)
                    && ((current = this.item).statA > 0 || current.statB > 0 || current.statC > 0)) {
                this.selectedItem = this.dialog.getTitle();
                String message = new StringBuffer().append(GameText.getText(513)).append("\n").toString();
                // Each requirement line is added only when that stat is above zero, so an item
                // with only statB shows a single requirement line.
                message = new StringBuffer().append(message).append(this.item.statA > 0 ? new StringBuffer().append(GameText.getText(514)).append(":").append(this.item.statA).append("\n").toString() : "").toString();
                message = new StringBuffer().append(message).append(this.item.statB > 0 ? new StringBuffer().append(GameText.getText(515)).append(":").append(this.item.statB).append("\n").toString() : "").toString();
                message = new StringBuffer().append(message).append(this.item.statC > 0 ? new StringBuffer().append(GameText.getText(516)).append(":").append(this.item.statC).toString() : "").toString();
                // If the player meets all three stats, the standard buttons are shown; otherwise
                // the warning texts are added and a two-button dialog with 62 and 0 is shown.
                if (GameWorld.player.statA >= this.item.statA && GameWorld.player.statB >= this.item.statB && GameWorld.player.statC >= this.item.statC) {
                    this.showDialog(message, GameText.dialogButtons, 100);
                    return;
                }

                String warning = new StringBuffer().append(message).append(GameText.getText(302)).toString();
                this.showDialog(new StringBuffer().append(warning).append(GameText.getText(989)).toString(), new String[]{GameText.getText(62), GameText.getText(0)}, 100);
                return;
            }

            if (GameText.getText(62).equals(choice)) {
                this.dialog = null;
                return;
            }

            // Choosing 0 closes the dialog and reports action 8.
            if (GameText.getText(0).equals(this.dialog.getTitle())) {
                this.dialog = null;
                this.notifyAction(8);
                return;
            }

            // Only choices from the action list are stored in selectedItem; choices from a
            // showDialog box just close it and report action 0.
            if (this.dialog.kind == DIALOG_DEFAULT) {
                this.selectedItem = this.dialog.getTitle();
            }

            this.dialog = null;
            this.notifyAction(0);
            return;
        }

        switch (key) {
            case 53:
            case 65536: {
                ItemInfo current = this.item;
                String[] actions;
                // With no item, the ListWindow is given a null array.
                if (current == null) {
                    actions = null;
                } else {
                    Vector entries = new Vector();
                    // These four entries are added unless the category matches text 30.
                    if (!GameText.getText(30).equals(current.category)) {
                        entries.addElement(GameText.getText(120));
                        entries.addElement(GameText.getText(121));
                        entries.addElement(GameText.getText(118));
                        entries.addElement(GameText.getText(119));
                    }
                    // For example, an actionable item with status 1 and stock 0 gives 120, 121,
                    // 118, 119, 124, 125, 186, seven entries, leaving out 185.
                    if (current.isActionable() && current.status != 2 && current.status != 3) {
                        entries.addElement(GameText.getText(124));
                        entries.addElement(GameText.getText(125));
                        if (current.stock > 0 && current.quantity > 0) {
                            entries.addElement(GameText.getText(185));
                        }
                    }
                    // Entry 186 is added last in every case.
                    entries.addElement(GameText.getText(186));
                    actions = new String[entries.size()];
                    entries.copyInto(actions);
                }
                this.dialog = new ListWindow(actions);
                this.dialog.kind = DIALOG_DEFAULT;
                this.dialog.setLightTheme();
                return;
            }
            case 65537:
            case 65540:
                // Keys 65537 and 65540 report action 1 without opening anything.
                this.notifyAction(1);
                break;
            default:
                break;
        }
    }

    /**
     * The panel's first refresh moves it into its active state, and later ones advance its ticker.
     */
    public final void refresh() {
        if (this.menu != null) {
            this.menu.refresh();
        }
    }

    /**
     * The box top sits 75 pixels above centerY and the buttons sit 105 pixels below that top; the
     * height argument is not read.
     */
    private void showDialog(String message, String[] buttons, int height) {
        int top = HudRenderer.centerY - 75;
        int buttonY = top + 100 + 5;
        this.dialog = new ListWindow(-1, buttonY, -1, -1, buttons, null, -1, top, -1, 100, new String[]{message}, null);
        // Marking the box as DIALOG_ERROR keeps its button choices out of selectedItem.
        this.dialog.kind = DIALOG_ERROR;
        this.dialog.scrolling = false;
    }

    static {
        GameText.font.stringWidth(GameText.texts[0]);
    }
}
