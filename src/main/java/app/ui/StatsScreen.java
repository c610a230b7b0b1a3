/*
 * Shows a monster's stats in three tabs and lets the player move points between six attributes
 * while the screen is open. The constructor copies the model's values into row arrays and saves
 * the sprite state. paint draws the header, the tab bar and the selected tab's list, and stores
 * how many rows fit. handleKey moves the selection and edits the model live through addValue,
 * tracking each edit in rowDeltas and currentUnits; every close path here calls reset, which
 * undoes unaccepted edits, drops the row arrays and restores the sprite. The selection, scroll and
 * row-count arrays are static, so all instances share them and they persist between openings.
 */
package app.ui;

import anim.Animation;
import game.HudRenderer;
import game.Log;
import game.MonsterModel;
import game.TextResources;
import javax.microedition.lcdui.Graphics;

/**
 * Character stats screen with a tab bar and a scrollable list per tab.
 *
 * Tabs: Attributes(0), Values(1), Details(2)
 */
public final class StatsScreen extends Widget {
    // ===== Sub-widgets =====
    private TabBar tabs;         // Top tab bar
    /**
     * Non-null while a popup is open; handleKey then sends keys to it first, and paint draws it
     * last so it sits on top.
     */
    private ListWindow popup;    // Confirm/message popup

    // ===== Per-tab state arrays, indexed by tab =====
    private static final String[] popupButtons = {Log.text(61), Log.text(62)};
    /**
     * Static, so each tab's selected row survives between openings and is shared by every
     * instance; the index comes from getCurrentTab.
     */
    private static int[] selectedIndex = new int[3]; // Selected row per tab
    /**
     * Filled by the constructor from each tab's label array length; the up and down keys wrap the
     * selection at this count.
     */
    private static int[] itemCounts = new int[3];    // Total rows per tab
    private static int[] scrollOffsets = new int[3];  // Scroll position per tab
    /**
     * Written only by the draw*List methods during paint, so scrolling in handleKey uses the row
     * count from the last paint; it stays 0 until a tab has been drawn.
     */
    private static int[] visibleCounts = new int[3];  // Visible rows per tab

    // ===== Core stats/values =====
    private boolean allowRevert = true;  // Allocation mode; false when lowering base values
    /**
     * Kept in step with value 79 on the model: each allocation lowers both by one, and each refund
     * or base lowering raises both by one.
     */
    public int currentUnits = 0;         // Current stat points available
    /**
     * Units at open time, or after the last accept; currentUnits - originalUnits is the net number
     * of points moved, which reset and the exit popup use.
     */
    public int originalUnits = 0;        // Original stat points at start

    private String[] rowLabels = null;    // Attribute names
    private int[] rowCurrent = null;      // Current values
    /**
     * Net change per attribute row: positive after spending units, negative after lowering the
     * base; reset subtracts each entry from the model to undo it.
     */
    public int[] rowDeltas = null;        // Changes (allocations/refunds)
    /**
     * Fixed at open time and not reread by refreshValues; rows subtract it so they can show the
     * value without the bonus.
     */
    private int[] rowBonuses = null;      // Bonus over the base value

    // ===== List data of tabs 1 and 2 =====
    private static String[] statLabels = null;  // Tab 1 row labels
    /**
     * Kept in the same order as statLabels by readStatValues, because drawStatList pairs the two
     * arrays by index.
     */
    private static int[] statValues = null;     // Tab 1 row values
    private static String[] itemNames = null;   // Tab 2 row labels
    /**
     * Rebuilt by readItemTexts in the same order as itemNames; it mixes numbers turned into text
     * with model text values.
     */
    private static String[] itemDetails = null; // Tab 2 row texts

    // ===== Display sizing (px) =====
    private static int iconWidth = 30;                    // Gap between the -/+ icons
    private static int headerHeight = Log.lineHeight;             // Tab bar height
    /**
     * One text line plus 30 px, which leaves room for the three progress bars that drawPlayerInfo
     * places 27, 18 and 9 px above the panel bottom.
     */
    private static int infoPanelHeight = Log.lineHeight + 27 + 3; // Player info panel
    /**
     * Three text lines plus 3 px; the tab 2 funds panel divides it by 3 to space its three rows.
     */
    private static int listPanelHeight = Log.lineHeight * 3 + 3; // Funds panel height
    private static int footerHeight = HudRenderer.commandPanelHeight; // Footer
    private static int barHeight = Log.lineHeight;                // Points bar height
    /**
     * The list methods divide the available height by this to get how many rows fit, then stretch
     * those rows to fill the height.
     */
    private static int rowSpacing = Log.lineHeight;               // Minimum row height

    // ===== Reference data =====
    private int screenWidth;
    private int screenHeight;
    private MonsterModel model;
    /**
     * Captured before the constructor forces the sprite on; reset restores it together with
     * savedState.
     */
    private boolean wasEnabled;      // Sprite enabled state before opening
    private Animation savedState;    // Saved animation state

    /**
     * Indexes in use: 0 to 2 are the tab names, 9 to 15 the popup texts, 16 sets the -/+ icon gap,
     * and 17 is the points bar label.
     */
    public String[] texts = null;    // Strings loaded from /common/t2 (tab names, messages)

    // =====================================================================
    // Constructor
    // =====================================================================

    public StatsScreen(MonsterModel model, int screenWidth, int screenHeight) {
        super((byte) 2);
        this.model = model;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.texts = TextResources.loadStringTable("/common/t2");
        // Without the string table nothing else is built: tabs stays null, so getCurrentTab
        // returns -3 and paint draws no tab content.
        if (this.texts == null) { return; }

        // Create tab bar
        String[] tabLabels = new String[3];
        tabLabels[0] = this.texts[0];
        tabLabels[1] = this.texts[1];
        tabLabels[2] = this.texts[2];
        // The gap between the -/+ icons is sized to the width of texts[16]; iconWidth is static,
        // so the last screen constructed sets it for all.
        iconWidth = Log.font.stringWidth(this.texts[16]);
        this.tabs = new TabBar(tabLabels, 2, 25, 40, headerHeight);

        // A missing model or sprite leaves every row array null, so the draw*List methods return
        // early; paint shows only the "--" fallback when the model itself is null.
        if (model == null) { return; }
        if (model.sprite == null) { return; }

        // Save game state
        this.wasEnabled = model.sprite.isEnabled();
        this.savedState = model.sprite.getAnimation();
        model.sprite.setAction(0);
        model.sprite.setEnabled(true);

        // Initialize tab 0: Attributes
        this.rowLabels = new String[] {Log.valueName(4), Log.valueName(5), Log.valueName(9), Log.valueName(8), Log.valueName(7), Log.valueName(6)};
        this.rowCurrent = readRowValues();
        this.rowDeltas = new int[6];
        // Each row's bonus is the attribute value minus a paired key; for example, value 12 with a
        // paired value of 9 gives a bonus of 3, shown as (+3).
        this.rowBonuses = new int[] {
            model.getValue((byte) 4) - model.getValue((byte) 34),
            model.getValue((byte) 5) - model.getValue((byte) 35),
            model.getValue((byte) 9) - model.getValue((byte) 37),
            model.getValue((byte) 8) - model.getValue((byte) 36),
            model.getValue((byte) 7) - model.getValue((byte) 39),
            model.getValue((byte) 6) - model.getValue((byte) 38)
        };
        itemCounts[0] = this.rowLabels.length;
        // Value 79 holds the unspent units; both counters start equal, so hasNoChanges stays true
        // until a key edits a row.
        this.currentUnits = this.model.getValue((byte) 79);
        this.originalUnits = this.model.getValue((byte) 79);

        // Initialize tab 1
        this.statLabels = new String[] {
            Log.valueName(10), Log.valueName(78), Log.valueName(48), Log.valueName(75), Log.valueName(76),
            Log.valueName(41), Log.valueName(49), Log.valueName(50), Log.valueName(51), Log.valueName(52),
            Log.valueName(53), Log.valueName(58), Log.valueName(59), Log.valueName(56), Log.valueName(72),
            Log.valueName(73), Log.valueName(55), Log.valueName(57)
        };
        this.statValues = readStatValues();
        itemCounts[1] = this.statLabels.length;

        // Initialize tab 2
        this.itemNames = new String[] {
            Log.text(528), Log.text(529), Log.text(487),
            Log.text(530), Log.text(531), Log.text(532),
            Log.text(533), Log.text(535), Log.text(536)
        };
        this.itemDetails = readItemTexts();
        itemCounts[2] = this.itemNames.length;
    }

    // =====================================================================
    // Widget contract: Title
    // =====================================================================

    public final String getTitle() { return null; } // No title

    // =====================================================================
    // Widget contract: Paint
    // =====================================================================

    public final void paint(Graphics g, int originX, int originY) {
        // Clears the whole screen first; every tab layout below starts at y = 25, under the 25 px
        // name header.
        HudRenderer.clearToColor(g, 6310728);

        if (this.model == null) {
            // Missing model fallback
            g.setColor(16777215);
            g.drawString("--", this.screenWidth >> 1, this.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

        // Draw header: name, type and grade
        HudRenderer.drawPanel(g, this.model.name + "  " + Log.typeNames[this.model.typeIndex]
            + "  " + Log.text(Log.gradeTextIds[this.model.gradeIndex]), 0, 0, this.screenWidth, 25, 1);

        // Draw tab bar
        if (this.tabs != null) {
            this.tabs.paint(g);
        }

        // Draw content based on selected tab
        switch (getCurrentTab()) {
        case 0: { // Attributes tab
            // Player info panel
            drawPlayerInfo(g, this.model, 2, 25 + headerHeight, this.screenWidth, infoPanelHeight);

            // Unspent points bar
            g.setColor(13879710);
            g.fillRect(0, 25 + headerHeight + infoPanelHeight, this.screenWidth, barHeight);
            String s = this.texts[17];
            g.setColor(6310728);
            g.drawString(s, 4, 25 + headerHeight + infoPanelHeight, Graphics.TOP | Graphics.LEFT);
            int labelWidth = Log.font.stringWidth(s);
            // Shows the starting units at labelWidth + 20 and the signed change 20 px further
            // right.
            HudRenderer.drawNumber(g, "" + this.originalUnits, labelWidth + 20, 25 + headerHeight + infoPanelHeight + (barHeight >> 1), 0, 3);
            // Signed difference since open: spending 3 units gives -3 and lowering the base twice
            // gives +2; a plus sign is added only to positive numbers, since negatives already
            // carry a minus.
            int pointsDelta = this.currentUnits - this.originalUnits;
            if (pointsDelta > 0) {
                s = "+" + pointsDelta;
            } else {
                s = "" + pointsDelta;
            }
            HudRenderer.drawNumber(g, s, labelWidth + 40, 25 + headerHeight + infoPanelHeight + (barHeight >> 1), 0, 3);
            // The list takes the height left below the points bar and above the footer, and is
            // anchored to the footer, so originY is screenHeight - listHeight - footerHeight.
            int listHeight = this.screenHeight - 25 - headerHeight - infoPanelHeight - barHeight - footerHeight;
            drawAttributeList(g, 0, this.screenHeight - listHeight - footerHeight, this.screenWidth, listHeight,
                selectedIndex[0], scrollOffsets[0], 6310728, 16709814, 14409379, 16764491);
            break;
        }
        case 1: { // Values tab
            // Player info panel
            drawPlayerInfo(g, this.model, 2, 25 + headerHeight, this.screenWidth, infoPanelHeight);
            // With no points bar, this list gets barHeight more room than tab 0.
            int statsListHeight = this.screenHeight - 25 - headerHeight - infoPanelHeight - footerHeight;
            drawStatList(g, 0, this.screenHeight - statsListHeight - footerHeight, this.screenWidth, statsListHeight,
                selectedIndex[1], scrollOffsets[1], 6310728, 16709814, 14409379, 16764491);
            break;
        }
        case 2: { // Details tab
            // Funds panel
            int panelTop = 25 + headerHeight;
            g.setColor(16708034);
            g.fillRect(2, panelTop, this.screenWidth, listPanelHeight);
            if (this.model != null) {
                // Each funds row is a third of the panel; with a 16 px line the panel is 51 px, so
                // rows are 17 px apart starting at panelTop + 16.
                int rowStep = listPanelHeight / 3;
                int baseY = panelTop + Log.lineHeight;
                g.setColor(6310728);
                // Icons and numbers sit 5 px above the text baseline at baseY.
                g.drawImage(HudRenderer.smallIcons[1], 7, baseY - 5, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(Log.text(516), 27, baseY, Graphics.BOTTOM | Graphics.LEFT);
                HudRenderer.drawNumber(g, "" + this.model.primaryFunds, 82, baseY - 5, 0, 36);
                g.drawImage(HudRenderer.smallIcons[0], 7, baseY + rowStep - 5, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(Log.text(515), 27, baseY + rowStep, Graphics.BOTTOM | Graphics.LEFT);
                HudRenderer.drawNumber(g, "" + this.model.secondaryFunds, 82, baseY + rowStep - 5, 0, 36);
                g.drawImage(HudRenderer.smallIcons[2], 7, baseY + 2 * rowStep - 5, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(Log.text(514), 27, baseY + 2 * rowStep, Graphics.BOTTOM | Graphics.LEFT);
                HudRenderer.drawNumber(g, "" + this.model.tertiaryFunds, 82, baseY + 2 * rowStep - 5, 0, 36);
            }

            // Detail list
            int listHeight = this.screenHeight - 25 - headerHeight - listPanelHeight - footerHeight;
            drawItemList(g, 0, this.screenHeight - listHeight - footerHeight, this.screenWidth, listHeight,
                selectedIndex[2], scrollOffsets[2], 6310728, 16709814, 14409379, 16764491);
            break;
        }
        default:
            break;
        }

        // Draw tiled frame
        HudRenderer.drawTiledFrame(g, 0, 0, this.screenWidth, this.screenHeight, -1);

        // Draw popup on top
        if (this.popup != null) {
            this.popup.paint(g);
        }
    }

    // =====================================================================
    // Drawing helpers: Player info and the tab lists
    // =====================================================================

    private void drawPlayerInfo(Graphics g, MonsterModel model, int x, int y, int width, int height) {
        if (model == null) {
            Log.debug("draw player info, model is null");
            return;
        }
        // Panel background
        g.setColor(16708034);
        g.fillRect(2, y, width, height);
        // The first text is value 10 with its name; the next text starts 10 px past its width,
        // measured from x 37.
        String s = Log.valueName(10) + model.getValue((byte) 10);
        g.setColor(10826303);
        g.drawString(s, 39, y + Log.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
        int textX = 37 + Log.font.stringWidth(s) + 10;
        s = model.getValueText((byte) 93);
        g.setColor(10826303);
        g.drawString(model.getValueText((byte) 93), textX, y + Log.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
        textX += Log.font.stringWidth(s) + 10;
        // The third text is pushed right to at least half the screen plus 17 px, so it lines up
        // whatever the width of the first two; on a 240 px screen that is x = 137.
        if (textX < 2 + (this.screenWidth >> 1) + 15) {
            textX = 2 + (this.screenWidth >> 1) + 15;
        }
        g.setColor(15295232);
        g.drawString(model.getValueText((byte) 94), textX, y + Log.lineHeight, Graphics.BOTTOM | Graphics.LEFT);
        if (model.sprite != null) {
            // Sets the clip to the whole screen before the sprite paints, so a clip left by
            // earlier drawing does not cut the sprite off.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            model.sprite.paint(g, 22, y + height - 4);
        }
        // Three bars 9 px apart, each drawn from a pair of value keys: 0 with 2, 1 with 3, and 11
        // with 80.
        HudRenderer.drawProgressBar(g, 37, y + height - 27, 50, 5,
            HudRenderer.statIcons[0], 4522808, 16759552, 10826303,
            model.getValue((byte) 0), model.getValue((byte) 2), true, true);
        HudRenderer.drawProgressBar(g, 37, y + height - 18, 50, 5,
            HudRenderer.statIcons[1], 4522808, 1488895, 4672758,
            model.getValue((byte) 1), model.getValue((byte) 3), true, true);
        HudRenderer.drawProgressBar(g, 37, y + height - 9, 50, 5,
            HudRenderer.statIcons[2], 4522808, 16775632, 418922,
            model.getValue((byte) 11), model.getValue((byte) 80), true, true);
    }


    /**
     * Draws tab 0 from rowLabels, rowCurrent, rowDeltas and rowBonuses, and records in
     * visibleCounts[0] how many rows fit, for the key handler.
     */
    private void drawAttributeList(Graphics g, int originX, int originY, int width, int height,
                   int selectedIdx, int scrollIdx, int baseFgColor, int altBgColor, int normalBgColor, int highlightBgColor) {
        // Early exit if data not initialized
        if (this.rowLabels == null || this.rowCurrent == null) return;

        int totalRows = this.rowLabels.length;
        // height must be at least rowSpacing + 2 so that visibleRows is non-zero for the division
        // below; height 100 with a 16 px line gives 6 rows of 16 px.
        int visibleRows = (height - 2) / rowSpacing;
        visibleCounts[0] = visibleRows;
        int rowH = height / visibleRows;

        // Draw attribute rows
        for (int i = 0; i < visibleRows; i++) {
            // Alternating row colors
            g.setColor((i & 1) == 0 ? altBgColor : normalBgColor);

            // Highlight selected row
            if (selectedIdx == scrollIdx + i) {
                // The selection highlight replaces the stripe color; it is matched against the
                // absolute row index scrollIdx + i.
                g.setColor(highlightBgColor);
            }

            // Every visible slot gets a background even past the last data row, so short lists
            // still fill the area.
            g.fillRect(1, originY + rowH * i + 1, width - 2, rowH);

            // Draw row content
            if (scrollIdx + i < this.rowLabels.length) {
                // Label (left-aligned)
                g.setColor(baseFgColor);
                g.drawString(this.rowLabels[scrollIdx + i], 10, originY + rowH * (i + 1), Graphics.BOTTOM | Graphics.LEFT);

                // Value before changes and bonus + bonus indicator (center)
                int value = this.rowCurrent[scrollIdx + i] - this.rowDeltas[scrollIdx + i] - this.rowBonuses[scrollIdx + i];
                String valueText = value + (this.rowBonuses[scrollIdx + i] > 0
                    ? "(+" + this.rowBonuses[scrollIdx + i] + ")" : "");
                g.drawString(valueText, (width >> 1), originY + rowH * (i + 1), Graphics.BOTTOM | Graphics.HCENTER);
                int textWidth = Log.font.stringWidth(valueText);

                // -/+ buttons
                g.drawImage(HudRenderer.minusIcon, (width >> 1) - (iconWidth >> 1),
                    originY + rowH * i + 5, Graphics.TOP | Graphics.RIGHT);
                // The -/+ icons flank the center iconWidth apart, so the centered value text falls
                // between them.
                g.drawImage(HudRenderer.plusIcon, (width >> 1) + (iconWidth >> 1),
                    originY + rowH * i + 5, Graphics.TOP | Graphics.LEFT);

                // New value without bonus (highlight if modified)
                if (this.rowDeltas[scrollIdx + i] != 0) {
                    // Edited rows show their new value in a highlight color; the next row sets its
                    // own colors again.
                    g.setColor(15728640);
                }
                // The new value without bonus: with the example above, 12 - 3 = 9.
                g.drawString("" + (this.rowCurrent[scrollIdx + i] - this.rowBonuses[scrollIdx + i]),
                    width - 20, originY + rowH * (i + 1), Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // Draw scroll gauge
        HudRenderer.drawVerticalGauge(g, width - 12, originY, 10, rowH * visibleRows,
            scrollIdx, selectedIdx - scrollIdx, visibleCounts[0], totalRows,
            HudRenderer.scrollIcon, 16773787, 19539);

        // Show "more" indicator if there are off-screen rows
        if (scrollIdx + visibleRows < totalRows) {
            // The arrow appears only while rows remain below the window.
            HudRenderer.drawArrowButton(g, (width >> 1), originY + height, 17, 3);
        }
    }

    /**
     * Uses the same row layout as drawAttributeList for tab 1 but without -/+ icons, pairing
     * statLabels with statValues and storing the fit count in visibleCounts[1].
     */
    private static void drawStatList(Graphics g, int originX, int originY, int width, int height,
                         int selectedIdx, int scrollIdx, int baseFgColor, int altBgColor, int normalBgColor, int highlightBgColor) {
        // Early exit if data not initialized
        if (statLabels == null || statValues == null) return;

        int totalRows = statLabels.length;
        int visibleRows = (height - 2) / rowSpacing;
        visibleCounts[1] = visibleRows;
        int rowH = height / visibleRows;

        // Draw value list (read-only, no +/- buttons)
        for (int i = 0; i < visibleRows; i++) {
            // Alternating row colors
            g.setColor((i & 1) == 0 ? altBgColor : normalBgColor);

            // Highlight selected row
            if (selectedIdx == scrollIdx + i) {
                g.setColor(highlightBgColor);
            }

            g.fillRect(1, originY + rowH * i + 1, width - 2, rowH);

            // Draw row content: label on left, value on right
            if (scrollIdx + i < statLabels.length) {
                g.setColor(baseFgColor);
                g.drawString(statLabels[scrollIdx + i], 10, originY + rowH * (i + 1), Graphics.BOTTOM | Graphics.LEFT);
                // statValues must be at least as long as statLabels; both have 18 entries.
                g.drawString("" + statValues[scrollIdx + i], width - 20,
                    originY + rowH * (i + 1), Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // Draw scroll gauge
        HudRenderer.drawVerticalGauge(g, width - 12, originY, 10, rowH * visibleRows,
            scrollIdx, selectedIdx - scrollIdx, visibleCounts[1], totalRows,
            HudRenderer.scrollIcon, 16773787, 19539);

        // Show "more" indicator if there are off-screen rows
        if (scrollIdx + visibleRows < totalRows) {
            HudRenderer.drawArrowButton(g, (width >> 1), originY + height, 17, 3);
        }
    }

    /**
     * Uses the same layout for tab 2, with text values on the right, and stores visibleCounts[2].
     */
    private static void drawItemList(Graphics g, int originX, int originY, int width, int height,
                         int selectedIdx, int scrollIdx, int baseFgColor, int altBgColor, int normalBgColor, int highlightBgColor) {
        // Early exit if data not initialized
        if (itemNames == null || itemDetails == null) return;

        int totalRows = itemNames.length;
        int visibleRows = (height - 2) / rowSpacing;
        visibleCounts[2] = visibleRows;
        int rowH = height / visibleRows;

        // Draw detail list
        for (int i = 0; i < visibleRows; i++) {
            // Alternating row colors
            g.setColor((i & 1) == 0 ? altBgColor : normalBgColor);

            // Highlight selected row
            if (selectedIdx == scrollIdx + i) {
                g.setColor(highlightBgColor);
            }

            g.fillRect(1, originY + rowH * i + 1, width - 2, rowH);

            // Draw row content: label on left, text on right
            if (scrollIdx + i < itemNames.length) {
                g.setColor(baseFgColor);
                g.drawString(itemNames[scrollIdx + i], 10, originY + rowH * (i + 1), Graphics.BOTTOM | Graphics.LEFT);
                // Detail texts are right-aligned at width - 20 so they stay clear of the gauge at
                // width - 12.
                g.drawString(itemDetails[scrollIdx + i], width - 20,
                    originY + rowH * (i + 1), Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        // Draw scroll gauge
        HudRenderer.drawVerticalGauge(g, width - 12, originY, 10, rowH * visibleRows,
            scrollIdx, selectedIdx - scrollIdx, visibleCounts[2], totalRows,
            HudRenderer.scrollIcon, 16773787, 19539);

        // Show "more" indicator if there are off-screen rows
        if (scrollIdx + visibleRows < totalRows) {
            HudRenderer.drawArrowButton(g, (width >> 1), originY + height, 17, 3);
        }
    }

    // =====================================================================
    // Input handling
    // =====================================================================

    public final void handleKey(int keyCode, int gameAction) {
        // ============ POPUP HANDLING ============
        if (this.popup != null) {
            // While a popup is open it takes all input; key 65537 dismisses it with no other
            // effect.
            if (keyCode == 65537) {
                // Cancel closes popup
                this.popup = null;
                return;
            }
            // Keys 65536 and 53 confirm; the action is chosen by comparing the popup's title with
            // known texts, and any title not matched falls through to accepting the edits.
            if (keyCode == 65536 || keyCode == 53) {
                // Handle popup button selection
                if (Log.text(62).equals(this.popup.getTitle())) {
                    // Discard changes and close the screen
                    reset();
                    // reset has already undone the model edits, so the screen closes with the
                    // model as it was at open.
                    notifyChanged();
                    return;
                } else if (Log.text(47).equals(this.popup.getTitle())) {
                    // Close popup button
                    this.popup = null;
                    return;
                } else if (Log.text(0).equals(this.popup.getTitle())) {
                    // Closes the popup before reporting action 8 to the listener.
                    this.popup = null;
                    notifyAction(8);
                    return;
                } else {
                    // Default: accept changes and close
                    notifyAction(7);
                    // Zeroing rowDeltas and syncing originalUnits before reset makes its undo do
                    // nothing: every delta is 0 and allocatedUnits is 0, so the model keeps the
                    // accepted values.
                    for (int k = 0; k < this.rowDeltas.length; k++) {
                        this.rowDeltas[k] = 0;
                    }
                    this.originalUnits = this.currentUnits;
                    reset();
                    notifyChanged();
                    return;
                }
            }
            // Pass other keys to popup
            this.popup.handleKey(keyCode, gameAction);
            return;
        }

        // Without a popup, keys 49 to 56 are keypad digits 1 to 8: 1 and 3 switch tabs, 2 and 8
        // move the selection, 4 and 6 change an attribute, and 5 confirms on tab 0.
        switch (keyCode) {
        case 49:
            // Previous tab
            if (this.tabs != null) {
                this.tabs.selectPrevious();
                return;
            }
            break;
        case 50: {
            // Move up in list
            int currentTab = getCurrentTab();
            // Moving up from row 0 wraps to the last row and scrolls it to the bottom of the
            // window: 6 rows with 4 visible give selection 5 and scroll 2; when all rows fit,
            // scroll stays 0.
            selectedIndex[currentTab]--;
            if (selectedIndex[currentTab] < 0) {
                selectedIndex[currentTab] = itemCounts[currentTab] - 1;
                scrollOffsets[currentTab] = itemCounts[currentTab] - visibleCounts[currentTab] >= 0
                    ? itemCounts[currentTab] - visibleCounts[currentTab] : 0;
            }
            // Keeps the selection inside the window when it moves above the first visible row.
            if (selectedIndex[currentTab] < scrollOffsets[currentTab]) {
                scrollOffsets[currentTab] = selectedIndex[currentTab];
            }
            return;
        }
        case 51:
        case 65538:
            // Next tab
            if (this.tabs != null) {
                this.tabs.selectNext();
                return;
            }
            break;
        case 52:
            // Decrease selected attribute
            if (getCurrentTab() == 0) {
                // The first decrease with no pending edits switches to lowering mode and shows a
                // warning; the popup does not block this call, so the same press goes on to lower
                // the value below.
                if (hasNoChanges()) {
                    // First change: show warning and switch to lowering base values
                    String warning = this.texts[13] + this.texts[14];
                    String[] buttons = new String[] {Log.text(47)};
                    showConfirm(warning, buttons, 110);
                    this.allowRevert = false;
                }
                byte value = getFieldKey(selectedIndex[0]);
                // In allocation mode a decrease only takes back units spent in this session; a row
                // with no positive delta is left alone.
                if (this.allowRevert) {
                    // Take back an allocated point
                    if (this.rowDeltas[selectedIndex[0]] > 0) {
                        // Each step moves one point between the attribute and value 79, keeps
                        // currentUnits and rowDeltas in step with the model, then rereads all
                        // cached display data.
                        this.model.addValue(value, -1);
                        this.model.addValue((byte) 79, 1);  // Return unit
                        this.currentUnits++;
                        this.rowDeltas[selectedIndex[0]]--;
                        refreshValues();
                        return;
                    }
                    break;
                }
                // Lower the base value, costs 2 of value 15
                if (this.model.getValue(value) - this.rowBonuses[selectedIndex[0]] > 0) {
                    int balance = this.model.getValue((byte) 15);
                    if (balance < 2) {
                        String costWarning = this.texts[13] + this.texts[15];
                        String[] buttons = new String[] {Log.text(47), Log.text(0)};
                        showConfirm(costWarning, buttons, 110);
                        return;
                    }
                    // Makes three model edits per step: attribute -1, units +1, value 15 -2; reset
                    // refunds 2 of value 15 for each net unit gained.
                    this.model.addValue(value, -1);
                    this.model.addValue((byte) 79, 1);
                    this.model.addValue((byte) 15, -2);
                    this.currentUnits++;
                    this.rowDeltas[selectedIndex[0]]--;
                    refreshValues();
                    return;
                }
            }
            break;
        case 53:
        case 65536:
            if (getCurrentTab() == 0) {
                notifyAction(0);
                return;
            }
            break;
        case 54:
            // Increase selected attribute
            if (getCurrentTab() == 0) {
                // With no pending edits an increase always returns to allocation mode; otherwise
                // the current mode carries on.
                if (hasNoChanges()) {
                    this.allowRevert = true;  // Enable allocation mode
                }
                byte value = getFieldKey(selectedIndex[0]);
                if (this.allowRevert) {
                    // Allocation mode: spend a unit on the stat
                    if (this.currentUnits > 0) {
                        this.currentUnits--;
                        this.rowDeltas[selectedIndex[0]]++;
                        this.model.addValue(value, 1);
                        this.model.addValue((byte) 79, -1);
                        refreshValues();
                        return;
                    }
                    break;
                }
                // Undo a lowered base value and refund value 15
                if (this.rowDeltas[selectedIndex[0]] < 0) {
                    this.currentUnits--;
                    this.rowDeltas[selectedIndex[0]]++;
                    this.model.addValue(value, 1);
                    this.model.addValue((byte) 79, -1);
                    this.model.addValue((byte) 15, 2);
                    refreshValues();
                    return;
                }
            }
            break;
        case 56: {
            // Move down in list
            int currentTab = getCurrentTab();
            selectedIndex[currentTab]++;
            // Moving down past the last row wraps to the top and resets the scroll; otherwise the
            // window scrolls one row once the selection passes its bottom.
            if (selectedIndex[currentTab] >= itemCounts[currentTab]) {
                selectedIndex[currentTab] = 0;
                scrollOffsets[currentTab] = 0;
            }
            if (selectedIndex[currentTab] >= scrollOffsets[currentTab] + visibleCounts[currentTab]) {
                scrollOffsets[currentTab]++;
            }
            return;
        }
        case 65537:
            // Leave the screen, asking first if there are changes
            if (!hasNoChanges()) {
                int popupY = HudRenderer.centerY - 75;
                String[] buttonList = popupButtons;
                String popupTitle = this.texts[9] + "\n";
                if (this.allowRevert) {
                    popupTitle = popupTitle + this.texts[11] + this.currentUnits;
                } else {
                    popupTitle = popupTitle + this.texts[12] + (this.currentUnits - this.originalUnits << 1)
                        + this.texts[10];
                }
                // The popup uses the shared popupButtons, sits 105 px below popupY, and keeps its
                // text fixed with scrolling off.
                this.popup = new ListWindow(-1, popupY + 105, -1, -1, buttonList, null, -1,
                    popupY, -1, 100, new String[] {popupTitle}, null);
                this.popup.scrolling = false;
                return;
            }
            // With no edits, reset only drops the cached arrays and restores the sprite before
            // closing.
            reset();
            notifyChanged();
            break;
        default:
            break;
        }
    }

    // =====================================================================
    // Helper methods: Tab management
    // =====================================================================

    private final int getCurrentTab() {
        // Returns -3 when no tab bar was built, a value that matches no case in paint's switch.
        return this.tabs == null ? -3 : this.tabs.getSelected();
    }

    public static int getSelectedRow() { 
        // Static, so it can be read without an instance; it reports tab 0's selection.
        return selectedIndex == null ? -1 : selectedIndex[0]; 
    }

    /**
     * Undoes unaccepted edits. Lowering twice on one row: delta -2, so the attribute gets +2,
     * allocatedUnits is 2, value 79 gets -2 and value 15 gets back 4. Spending 3: the attribute
     * gets -3 and value 79 +3; value 15 is untouched because allocatedUnits is negative.
     */
    public final void reset() {
        // Restore allocated stat changes
        for (int i = 0; i < this.rowDeltas.length; i++) {
            this.model.addValue(getFieldKey(i), -this.rowDeltas[i]);
            this.rowDeltas[i] = 0;
        }
        int allocatedUnits = this.currentUnits - this.originalUnits;
        this.model.addValue((byte) 79, -allocatedUnits);
        if (!this.allowRevert && allocatedUnits > 0) {
            this.model.addValue((byte) 15, allocatedUnits << 1);
        }

        // Clear arrays
        this.rowLabels = null;
        this.rowCurrent = null;
        this.rowDeltas = null;
        this.statLabels = null;
        this.statValues = null;
        this.itemNames = null;
        this.itemDetails = null;

        // Restore game state
        this.model.sprite.setAnimation(this.savedState);
        this.model.sprite.setEnabled(this.wasEnabled);
    }

    public final void refresh() { }

    // =====================================================================
    // Helper methods: Data management
    // =====================================================================

    private static byte getFieldKey(int row) {
        // Maps a row to its value key in rowLabels order, so row 2 is key 9 and row 5 is key 6.
        byte[] fieldMap = new byte[] {4, 5, 9, 8, 7, 6};
        return fieldMap[row];
    }

    private void refreshValues() {
        // Refresh all cached data from model
        this.rowCurrent = readRowValues();
        this.statValues = readStatValues();
        this.itemDetails = readItemTexts();
    }

    private int[] readRowValues() {
        return new int[] {
            this.model.getValue((byte) 4), this.model.getValue((byte) 5),
            this.model.getValue((byte) 9), this.model.getValue((byte) 8),
            this.model.getValue((byte) 7), this.model.getValue((byte) 6)
        };
    }

    private int[] readStatValues() {
        return new int[] {
            this.model.getValue((byte) 10), this.model.getValue((byte) 78), this.model.getValue((byte) 48),
            this.model.getValue((byte) 75), this.model.getValue((byte) 76), this.model.getValue((byte) 41),
            this.model.getValue((byte) 49), this.model.getValue((byte) 50), this.model.getValue((byte) 51),
            this.model.getValue((byte) 52), this.model.getValue((byte) 53), this.model.getValue((byte) 58),
            this.model.getValue((byte) 59), this.model.getValue((byte) 56), this.model.getValue((byte) 72),
            this.model.getValue((byte) 73), this.model.getValue((byte) 55), this.model.getValue((byte) 57)
        };
    }

    /**
     * The last entry joins one of two texts, chosen by model flag 2, with a fixed suffix text.
     */
    private String[] readItemTexts() {
        return new String[] {
            this.model.getValue((byte) 96) + "", this.model.getValueText((byte) 93),
            this.model.getValueText((byte) 94), this.model.getValue((byte) 95) + "",
            this.model.getValueText((byte) 97), this.model.getValue((byte) 98) + "",
            this.model.getValue((byte) 99) + "", this.model.bag.count + "",
            (this.model.hasFlag(2) ? Log.text(525) : Log.text(526)) + Log.text(527)
        };
    }

    // =====================================================================
    // Helper methods: State checking
    // =====================================================================

    private boolean hasNoChanges() {
        // Check if any changes have been made
        if (this.rowDeltas == null) {
            // With no row data this reports false, so callers treat the screen as having changes.
            Log.debug("check changed, valueChange is null");
            return false;
        }
        int tabState = this.rowDeltas.length;
        for (int n = 0; n < tabState; n++) {
            if (this.rowDeltas[n] != 0) {
                return false;
            }
        }
        if (this.currentUnits != this.originalUnits) {
            return false;
        }
        return true;
    }

    private void showConfirm(String message, String[] buttons, int width) {
        // Show message popup for attribute changes
        int popupY = HudRenderer.centerY - 80;
        this.popup = new ListWindow(-1, popupY + 110 + 5, -1, -1, buttons, null, -1, popupY, -1, 
            110, new String[] {message}, null);
        this.popup.scrolling = false;
    }
}
