/*
 * Builds a menu that holds one or two child screens and routes keys and painting to the selected
 * one. createMain allocates static per-slot arrays for level code, attempts, time score and pass
 * or fail status. refresh turns those arrays into a two-column ListView table in children[0], with
 * an optional TileBoard as children[1]. createLevel instead fills a single table that pairs the
 * fixed labels with values from the caller. Static lookups map between level codes, names and
 * detail text built from rows given to setItemData. onShow nulls the slot arrays, so the record
 * and query methods need createMain to have run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Level list screen. Mode 0 lists the level slots with their progress;
 * mode 1 shows a fixed set of labels paired with given values.
 */
public final class LevelMenu extends Screen {

    /**
     * Index 0 is always the table; in mode 0, index 1 holds the TileBoard or null.
     */
    private Screen[] children;
    /**
     * selectedIndex picks the child that gets keys and paint; childCount bounds tabbing and is 1
     * or 2 in mode 0 and 1 in mode 1.
     */
    private int selectedIndex, childCount;

    private byte mode = 0;
    public final byte getMode() { return mode; }

    /**
     * Row height in pixels, four more than one text line.
     */
    public static final int itemHeight = GameUtils.lineHeight + 4;

    // ---- Static metadata ----
    private static int[][] itemData = null;

    // Row labels for mode 1
    private static String[] labels = {
        GameUtils.text(701),
        GameUtils.text(702),
        GameUtils.text(703),
        GameUtils.text(704),
        GameUtils.text(63),
        GameUtils.text(763),
        GameUtils.text(764),
        GameUtils.text(765),
        GameUtils.text(766),
        GameUtils.text(705),
        GameUtils.text(706),
        GameUtils.text(707) + 1,
        GameUtils.text(707) + 2,
        GameUtils.text(707) + 3,
        GameUtils.text(707) + 4,
        GameUtils.text(707) + 5,
        GameUtils.text(410),
        GameUtils.text(708),
        GameUtils.text(709),
        GameUtils.text(710),
        GameUtils.text(400),
        GameUtils.text(402),
        GameUtils.text(401),
        GameUtils.text(711),
        GameUtils.text(712),
        GameUtils.text(713),
    };

    // Level codes, parallel to itemNames
    private static byte[] itemCodes = new byte[] {
         51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 62, 64, 65, 66, 68, 70
    };

    // Item display names
    public static String[] itemNames = {
        GameUtils.text(725), GameUtils.text(726), GameUtils.text(727),
        GameUtils.text(728), GameUtils.text(729), GameUtils.text(730),
        GameUtils.text(731), GameUtils.text(732), GameUtils.text(733),
        GameUtils.text(734), GameUtils.text(736), GameUtils.text(738),
        GameUtils.text(739), GameUtils.text(740), GameUtils.text(742),
        GameUtils.text(744),
    };

    // Per-slot state
    private static byte itemCount = (byte) 15;
    private static byte[] progress;    // level code of the slot, 0 = locked
    private static byte[] tries;       // attempt count
    private static int[] scores;      // time value shown with formatTime
    /**
     * passed and failed are kept mutually exclusive by markPassed, markFailed and recordResult;
     * when both are false the slot shows no status.
     */
    private static boolean[] passed;
    private static boolean[] failed;

    /**
     * Last menu made by createMain or createLevel; onShow clears it.
     */
    public static LevelMenu current = null;
    public UnitInfo listener2;  // set in mode 1

    // ---- Query ----

    public final Screen getActiveChild() {
        if (children == null) return null;
        // Out-of-range indices give null instead of throwing.
        return (selectedIndex < 0 || selectedIndex >= children.length)
             ? null : children[selectedIndex];
    }

    public final int getSelectedIndex() { return selectedIndex; }

    /**
     * An index outside itemCodes gives 0, the same value isUnlocked treats as locked.
     */
    public static byte getCode(int index) {
        if (index < 0 || index >= itemCodes.length) return 0;
        return itemCodes[index];
    }

    /**
     * Linear search in which the first match wins; any code not in itemCodes, including 0, gives
     * "--".
     */
    public static final String nameOfCode(byte code) {
        for (int i = 0; i < itemCodes.length; i++)
            if (itemCodes[i] == code) return itemNames[i];
        return "--";
    }

    /**
     * Exact, case-sensitive match through String.equals; an unknown name gives 0.
     */
    public static int codeForName(String name) {
        for (int i = 0; i < itemNames.length; i++)
            if (itemNames[i].equals(name)) return itemCodes[i];
        return 0;
    }

    /**
     * Finds the list position of code, then joins the name with the attempt count, the
     * description, and the details for the next attempt, e.g. code 53 at attempt 2 shows details
     * for attempt 3.
     */
    public static String describe(byte code, byte attempt) {
        int idx = -1;
        for (int ii = 0; ii < itemCodes.length; ii++) {
            byte c = itemCodes[ii];
            if (c == code) { idx = ii; break; }
        }
        // An unknown code gives text 715 instead of a description.
        if (idx < 0 || idx >= itemNames.length) return GameUtils.text(715);
        String name = itemNames[idx];
        // Description ids follow the code value, not the list position: code 62 is the 11th entry
        // but uses 1113 + 62 - 51 = 1124.
        String desc = GameUtils.text(1113 + code - 51);
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append(" (").append(attempt).append(GameUtils.text(242)).append(")");
        sb.append("\n").append(desc);
        // The heading shows attempt + 1, matching the details appended below it.
        sb.append("\n").append("\n").append(GameUtils.text(716)).append("(").append(attempt + 1).append(GameUtils.text(242)).append(")");
        sb.append("\n").append(buildDetails(code, (byte)(attempt + 1)));
        return sb.toString();
    }

    /**
     * Uses the same layout as describe for attempt 1, but picks the entry by list position and
     * adds no next-attempt heading.
     */
    public static String describeIndex(int idx) {
        if (idx < 0 || idx >= itemNames.length) return GameUtils.text(715);

        if (idx < 0 || idx >= itemCodes.length) return GameUtils.text(715);
        String name = itemNames[idx];
        byte code = itemCodes[idx];
        String desc = GameUtils.text(1113 + code - 51);
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append(" (").append(1).append(GameUtils.text(242)).append(")");
        sb.append("\n").append(desc);
        sb.append("\n").append("\n");
        sb.append(buildDetails(code, (byte)1));
        return sb.toString();
    }

    /**
     * Scans itemData for the first row whose element 0 equals code and element 1 equals attempt,
     * skipping null rows and rows shorter than 2. No match gives an empty string. Elements 2 to 4
     * go to buildCountText, 5 to 7 are shown only when positive, 8 is formatted as a time, and 9
     * and 10 give a code and its attempt count.
     */
    private static String buildDetails(byte code, byte attempt) {
        int[] data = null;
        if (itemData != null) {
            for (int i = 0; i < itemData.length; i++) {
                if (itemData[i] == null || itemData[i].length < 2) continue;
                if (itemData[i][0] == (int)code && itemData[i][1] == (int)attempt) {
                    data = itemData[i];
                    break;
                }
            }
        }
        if (data == null) return "";
        // Index 10 is read below, so a matching row of 10 or fewer elements gives text 715 instead
        // of details.
        if (data.length <= 10) return GameUtils.text(715);

        StringBuffer sb = new StringBuffer();
        sb.append(GameUtils.text(717)).append(":");
        sb.append("\n");
        sb.append(GameUtils.buildCountText(data[2], data[3], data[4], ":", "\n", false));
        if (data[5] > 0) { sb.append(GameUtils.text(402)).append(":").append(data[5]); sb.append("\n"); }
        if (data[6] > 0) { sb.append(GameUtils.text(400)).append(":").append(data[6]); sb.append("\n"); }
        if (data[7] > 0) { sb.append(GameUtils.text(401)).append(":").append(data[7]); sb.append("\n"); }

        sb.append(GameUtils.text(718)).append(":");
        sb.append(formatTime(data[8])); sb.append("\n");

        // The extra line is added only when both the code and its attempt count are positive.
        if (data[9] > 0 && data[10] > 0) {
            sb.append(GameUtils.text(719)).append(":");
            byte bossCode = (byte)data[9];
            byte bossTries = (byte)data[10];
            // Looks the code up in itemCodes; codes not in the list fall back to the B form.
            int nameIdx = -1;
            for (int k = 0; k < itemCodes.length; k++)
                if (itemCodes[k] == bossCode) { nameIdx = k; break; }
            String bossName;
            if (nameIdx >= 0 && nameIdx < itemNames.length) {
                bossName = itemNames[nameIdx] + "(" + bossTries + GameUtils.text(242) + ")";
            } else {
                // A code not in itemCodes prints raw, e.g. code 80 with 3 attempts gives "B80 3".
                bossName = "B" + bossCode + " " + bossTries;
            }
            sb.append(bossName);
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Shows a single truncated unit: 59 gives 59 with text 522, 125 gives 2 with text 524, 7300
     * gives 2 with text 523, and zero or less gives text 724.
     */
    private static String formatTime(int sec) {
        if (sec <= 0) return GameUtils.text(724);
        if (sec < 60) return sec + GameUtils.text(522);
        if (sec < 3600) return (sec / 60) + GameUtils.text(524);
        return (sec / 3600) + GameUtils.text(523);
    }

    // ---- Progression ----

    /** Rebuild the slot list from the current state (mode 0 only). */
    public final void refresh() {
        // Mode 1 tables are built once in createLevel, so refresh changes nothing there.
        if (mode == 0) {
            String[] sectionTitles = new String[] { GameUtils.text(720) };

            // One row per slot for itemCount slots; column 0 holds the label and column 1 the
            // status.
            String[][] allRows = new String[itemCount][2];

            for (int i = 0; i < itemCount; i++) {

                boolean unlocked = isUnlocked(i);

                if (!unlocked) {
                    allRows[i][0] = (i+1) + ": " + GameUtils.text(721);
                    allRows[i][1] = "";
                } else {
                    String bossTag = nameOfCode(getProgress(i));
                    byte t = getTries(i);
                    // Score
                    int sc = (i >= 0 && i < scores.length) ? scores[i] : 0;
                    // Status
                    String status = "";
                    // passed is checked before failed, and a slot with neither flag keeps an empty
                    // status. The range checks keep indices inside the arrays.
                    if ((i >= 0 && i < passed.length) ? passed[i] : false) status = GameUtils.text(722) + "(" + formatTime(sc) + ")";
                    else if ((i >= 0 && i < failed.length) ? failed[i] : false) status = GameUtils.text(723) + "(" + formatTime(sc) + ")";
                    // The attempt count shows only when positive, e.g. 3 attempts at code 52 gives
                    // 3, then text 242, then the name for 52, all in red.
                    String tryText = t > 0 ? (t + GameUtils.text(242)) : "";
                    allRows[i][0] = (i+1) + ": " + StyledText.makeColored(tryText + bossTag, 0xFF0000);
                    allRows[i][1] = StyledText.makeColored(status, 0x0000FF);
                }
            }

            // A new table replaces children[0] on every call, sized to the menu width and to the
            // height minus 20.
            ListView lw = ListView.createTable(posX, posY, padding, counter - 20, sectionTitles, allRows);
            children[0] = lw;
        }
    }

    // ---- Record management ----

    /** Check whether a slot is unlocked. */
    public static boolean isUnlocked(int index) {
        // Needs the arrays from createMain; a stored code of 0 means locked.
        return (index >= 0 && index < progress.length && progress[index] != 0);
    }

    /** Set the code stored for a slot. */
    private static void setProgress(int index, byte bossQName) {
        if (index >= 0 && index < progress.length)
            progress[index] = bossQName;
    }

    /** Get the code stored for a slot. */
    public static byte getProgress(int index) {
        return (index >= 0 && index < progress.length) ? progress[index] : 0;
    }

    /** Set attempt count for an item. */
    private static void setTries(int index, byte attempt) {
        if (index >= 0 && index < tries.length)
            tries[index] = attempt;
    }

    /** Get attempt count for an item. */
    public static byte getTries(int index) {
        return (index >= 0 && index < tries.length) ? tries[index] : 0;
    }

    /**
     * Sets passed and clears failed so that at most one status shows; indices outside the array
     * are ignored.
     */
    private static final void markPassed(int index, boolean score) {
        if (index >= 0 && index < passed.length) {
            passed[index] = true;
            failed[index] = false;
        }
    }

    private static final void markFailed(int index, boolean score) {
        if (index >= 0 && index < failed.length) {
            failed[index] = true;
            passed[index] = false;
        }
    }

    /** Record the state of a slot. */
    public static void recordResult(byte index, byte bossQName, byte attempt, int score) {
        // e.g. score 90 at attempt 2 marks the slot passed, score 90 at attempt 0 marks it failed,
        // and score 0 clears both while still storing the code and attempts.
        setProgress(index, bossQName);
        setTries(index, attempt);
        // Store score
        if (index >= 0 && index < scores.length) scores[index] = score;
        // A score of 0 clears the passed and failed status; attempt 0 counts as failed.
        if (score > 0) {
            if (attempt == 0) {
                markFailed(index, true);
            } else {
                markPassed(index, true);
            }
        } else if (index >= 0 && index < passed.length) {
            passed[index] = false;
            failed[index] = false;
        }
    }

    /** Set a slot's code with one attempt and mark it failed. */
    public final void unlock(int index, byte bossQName) {
        // A new slot counts as one attempt that has failed until a result says otherwise; the
        // table is rebuilt at once.
        setProgress(index, bossQName);
        setTries(index, (byte) 1);
        markFailed(index, true);
        refresh();
    }

    /** Increment attempt count for an item and mark it passed. */
    public final void incrementTries(int index) {
        // The count is a byte, so 127 wraps to -128 on the next increment, and the row then shows
        // no count.
        setTries(index, (byte)(getTries(index) + 1));
        markPassed(index, true);
        refresh();
    }

    /** Reset an item to locked. */
    public final void resetItem(int index) {
        // Only the code is cleared, so attempts, score and status stay and show again if the slot
        // later gets a code.
        setProgress(index, (byte)0);
        refresh();
    }


    // ---- Rendering ----

    private LevelMenu(byte m) {
        // The menu covers the whole screen: padding takes the width and counter the height, and
        // paint uses them for the clip and frame.
        super((short) 18);
        padding = HudRenderer.screenWidth;
        counter = HudRenderer.screenHeight;
        mode = m;
    }

    /**
     * Creates the mode 0 menu and allocates the per-slot state.
     */
    public static LevelMenu createMain() {
        LevelMenu m = new LevelMenu((byte) 0);
        // Child screens are 20 pixels shorter than the menu.
        int th = m.counter - 20;
        m.children = new Screen[2];
        // The arrays are static, so each new main menu resets every slot to locked with no
        // attempts.
        progress = new byte[itemCount];
        tries = new byte[itemCount];
        scores = new int[itemCount];
        failed = new boolean[itemCount];
        passed = new boolean[itemCount];
        // Defaults to 1 when there is no local player
        byte eggSize = 1;
        if (GameState.localPlayer != null) eggSize = GameState.localPlayer.sizeCode;
        // No tile board when the size code is 0 or less; tabbing then stays on the first child.
        m.children[1] = eggSize > 0 ? new TileBoard(eggSize, GameUtils.text(1133), th) : null;
        // childCount is 2 with the board and 1 without, so tabbing never selects the null slot.
        m.childCount = m.children[1] != null ? m.children.length : 1;
        current = m;
        return m;
    }

    /**
     * Creates the mode 1 list: each label paired with the value at the same index.
     * @param test values shown next to the labels; null entries become "--"
     * @param cardName list title
     * @param listener stored in listener2
     */
    public static LevelMenu createLevel(String[] test, String cardName,
            UnitInfo listener) {
        LevelMenu m = new LevelMenu((byte) 1);
        // test needs at least labels.length entries; null entries are replaced in place, so the
        // caller's array changes.
        if (labels != null) {
            int lc = labels.length;
            for (int i = 0; i < lc; i++) {
                if (test[i] == null) test[i] = "--";
            }
        }
        String[] sectionTitles = labels;
        int th = m.counter - 20;
        m.children = new Screen[1];
        // One row per label: [label, value]
        String[][] rows = new String[sectionTitles.length][2];
        // Row ii pairs label ii with test[ii], so both arrays must line up by index.
        for (int ii = 0; ii < rows.length; ii++) {
            rows[ii][0] = sectionTitles[ii];
            rows[ii][1] = test[ii];
        }
        m.children[0] = ListView.createTable(m.posX, m.posY, m.padding, th,
            new String[]{cardName}, rows);
        // With one child, the next-child keys in onKey keep selectedIndex at 0.
        m.childCount = m.children.length;
        m.listener2 = listener;
        current = m;
        return m;
    }

    // ---- Input ----

    public final void onKey(int keyCode, int modifiers) {
        // After selectedIndex wraps to 0 the method returns at once; otherwise break ends the
        // switch, so in both cases nothing else runs.
        switch (keyCode) {
            case 51: case 65538:
                selectedIndex++;
                if (selectedIndex >= childCount) {
                    selectedIndex = 0;
                    return;
                }
                break;
            case 53: case 65536: fireAction(0); return;
            case 65537: case 65540: fireAction(1); return;
            default:
                children[selectedIndex].onKey(keyCode, modifiers);
                break;
        }
    }

    public final void paint(Graphics g, int ox, int oy) {
        int x = posX, y = posY;
        // The clip and frame cover the menu's own rectangle, and the child then paints inside it
        // with the caller's offsets.
        g.setClip(x, y, padding, counter);
        HudRenderer.drawTiledFrame(g, x, y, padding, counter, 6310728);
        children[selectedIndex].paint(g, ox, oy);
    }

    public final String getSelection() { return null; }
    public final void onTick() {}

    /**
     * Nulls the static slot arrays and itemData, so isUnlocked, refresh and the record methods
     * need a new createMain before they run again; this menu keeps its own children.
     */
    public final void onShow() {
        // Release the static state
        current = null;
        progress = null;
        tries = null;
        scores = null;
        passed = null;
        failed = null;
        itemData = null;
        System.gc();
    }

    /**
     * buildDetails searches these rows; the array is kept as given until onShow releases it.
     */
    public static void setItemData(int[][] data) {
        itemData = data;
    }

}
