package app.ui;

import game.GameWorld;
import game.HudRenderer;
import game.Log;
import game.StyledText;

import javax.microedition.lcdui.Graphics;

/**
 * Building management UI component.
 */
public final class Buildings extends Widget {

    // ================================================================
    // Mode constants
    // ================================================================

    /**
     * Grid mode: shows the grid of all village buildings.
     */
    public static final byte MODE_GRID = 0;
    /**
     * List mode: shows a list of buildings to select one.
     */
    public static final byte MODE_LIST = 1;

    /**
     * Fixed in the constructor; rebuildMenu only does work while this is MODE_GRID.
     */
    private byte mode = MODE_GRID;

    // ================================================================
    // Child panels
    // ================================================================

    private Widget[] children;
    /**
     * Index into children; handleKey and paint use it without a null or range check, so a null
     * child at this index throws.
     */
    private int selected;
    /**
     * Number of children reached by cycling; a null grid panel in create's panel is left out.
     */
    private int childCount;

    // ================================================================
    // Static building data
    // ================================================================

    /**
     * Building level table. Each row holds at least 11 values:
     * [0]=buildingID, [1]=level, [2]..[7]=resource costs,
     * [8]=build time, [9]=required building ID,
     * [10]=required building level
     */
    private static int[][] buildingInfo = null;

    /**
     * Labels for the list menu rows.
     */
    private static String[] rowLabels = {
        /* 0*/  Log.getText(892),
        /* 1*/  Log.getText(893),
        /* 2*/  Log.getText(894),
        /* 3*/  Log.getText(895),
        /* 4*/  Log.getText(73),
        /* 5*/  Log.getText(896),
        /* 6*/  Log.getText(897),
        /* 7*/  new StringBuffer().append(Log.getText(898)).append(1).toString(),
        /* 8*/  new StringBuffer().append(Log.getText(898)).append(2).toString(),
        /* 9*/  new StringBuffer().append(Log.getText(898)).append(3).toString(),
        /*10*/  new StringBuffer().append(Log.getText(898)).append(4).toString(),
        /*11*/  new StringBuffer().append(Log.getText(898)).append(5).toString(),
        /*12*/  Log.getText(528),
        /*13*/  Log.getText(899),
        /*14*/  Log.getText(900),
        /*15*/  Log.getText(901),
        /*16*/  Log.getText(517),
        /*17*/  Log.getText(519),
        /*18*/  Log.getText(518),
        /*19*/  Log.getText(902),
        /*20*/  Log.getText(903),
        /*21*/  Log.getText(904),
    };
    /** Building type IDs, in the same order as buildingNames and buildingDescs. */
    private static byte[] buildingIds = {
        51, 52, 53, 54, 55, 57, 58, 59, 64, 65, 66, 68
    };
    /**
     * Building names, in the same order as buildingIds.
     */
    public static String[] buildingNames = {
        /*51*/ Log.getText(916),
        /*52*/ Log.getText(917),
        /*53*/ Log.getText(918),
        /*54*/ Log.getText(919),
        /*55*/ Log.getText(920),

        /*57*/ Log.getText(922),
        /*58*/ Log.getText(923),
        /*59*/ Log.getText(924),
        /*64*/ Log.getText(929),
        /*65*/ Log.getText(930),
        /*66*/ Log.getText(931),
        /*68*/ Log.getText(933),
    };
    /** Description texts for each building type ID */
    private static String[] buildingDescs = {
        /*51*/ Log.getText(935),
        /*52*/ Log.getText(936),
        /*53*/ Log.getText(937),
        /*54*/ Log.getText(938),
        /*55*/ Log.getText(939),
        /*57*/ Log.getText(941),
        /*58*/ Log.getText(942),
        /*59*/ Log.getText(943),

        /*64*/ Log.getText(948),
        /*65*/ Log.getText(949),
        /*66*/ Log.getText(950),
        /*68*/ Log.getText(952),
    };
    // per-slot data
    private static byte slotCount = 0x09;
    /**
     * Holds the building type ID per slot; 0 means empty. Allocated by create and cleared by
     * reset, so slot access before create throws.
     */
    private static byte[] slotBuilt;
    private static byte[] slotLevels;
    /**
     * Remaining minutes per slot, shown through formatTime while a slot is upgrading or
     * downgrading.
     */
    private static int[] slotTimes;
    /**
     * At most one of slotUpgrading and slotDowngrading is true per slot, since each mark method
     * clears the other.
     */
    private static boolean[] slotUpgrading;
    private static boolean[] slotDowngrading;
    public static Buildings instance = null;
    public String title = "";

    public int offsetX = 0x00000000;
    public int lineSpacing = 0;
    public int focusIndex = -1;
    public String text = "";

    static {
        // Short building names; loaded but not used.
        String[] shortNames = {
            /*51*/ Log.getText(954),
            /*52*/ Log.getText(955),
            /*53*/ Log.getText(956),
            /*54*/ Log.getText(957),
            /*55*/ Log.getText(958),
            /*57*/ Log.getText(960),
            /*58*/ Log.getText(961),
            /*59*/ Log.getText(962),
            /*64*/ Log.getText(967),
            /*65*/ Log.getText(968),
            /*66*/ Log.getText(969),
            /*68*/ Log.getText(971),
        };
    }

    /**
     * Returns the current mode.
     */
    public final byte getMode() {
        return mode;
    }

    /**
     * Returns the building ID for the given base index.
     */
    public static byte getBuildingId(int baseIndex) {
        // Returns 0 for out-of-range indices; 0 also marks an empty slot in slotBuilt.
        if (baseIndex >= 0 && baseIndex < buildingIds.length) {
            return buildingIds[baseIndex];
        }
        return 0;
    }

    /**
     * Returns the currently selected child panel widget,
     * or {@code null} if there is none.
     */
    public final Widget getCurrentChild() {
        if (children == null) {
            return null;
        }
        // selected can be out of range only if children is replaced by a shorter array.
        if (selected < 0 || selected >= children.length) {
            return null;
        }
        return children[selected];
    }

    /**
     * Returns the currently selected slot index.
     */
    public final int getSelected() {
        return selected;
    }

    /**
     * Returns the building name for the given building ID.
     */
    private static final String getBuildingName(byte buildingId) {
        // Linear search over 12 IDs; unknown IDs, including 0, fall back to "--".
        for (int i = 0; i < buildingIds.length; i++) {
            if (buildingIds[i] == buildingId) {
                return buildingNames[i];
            }
        }
        return "--";
    }

    /**
     * Returns a formatted description string for the given building
     * at the given level, including name, current level, description text,
     * and next-level upgrade details.
     */
    public static String getBuildingDesc(byte buildingId, byte level) {
        // Find index for the building ID
        int index = -1;
        for (int i = 0; i < buildingIds.length; i++) {
            if (buildingIds[i] == buildingId) {
                index = i;
                break;
            }
        }
        // Both guards only catch a missing ID (index -1), because buildingNames and buildingDescs
        // have the same length as buildingIds.
        if (index < 0 || index >= buildingNames.length) {
            Log.log("getBuildingDesc: invalid index: " + index);
            return Log.getText(906);
        }
        if (index < 0 || index >= buildingDescs.length) {
            Log.log("getBuildingDesc: invalid index: " + index);
            return Log.getText(906);
        }

        String name = buildingNames[index];
        String desc = buildingDescs[index];

        // Build the full text block
        StringBuffer sb = new StringBuffer();
        // Header: building name and current level
        sb.append(name);
        sb.append(" (");
        // The header shows the current level and the next section shows level + 1; for example,
        // level 3 gives details for row (id, 4).
        sb.append(level);
        sb.append(Log.getText(274));
        sb.append(")");
        sb.append("\n");

        // Description (brief introduction)
        sb.append(desc);
        sb.append("\n");

        // "Next level" details
        sb.append("\n");
        sb.append(Log.getText(913));
        sb.append("(");
        sb.append(level+1);
        sb.append(Log.getText(274));
        sb.append(")");
        sb.append("\n");
        // The byte cast wraps at 127, so a level of 127 looks up level -128 and gets the fallback
        // text.
        sb.append(buildDetails(buildingId, (byte) (level + 1)));
        return sb.toString();
    }

    /**
     * Returns a formatted string for the building at the given index,
     * with its name and the details of level 1.
     */
    public static String getBuildingSummary(int buildingIndex) {
        int index = buildingIndex;
        // The index here is a position in buildingIds and buildingNames, not a building type ID.
        if (index < 0 || index >= buildingNames.length) {
            Log.log("getBuildingDesc: invalid index: " + index);
            return Log.getText(906);
        }
        
        if (index < 0 || index >= buildingIds.length) {
            Log.log("getBuildingDesc: invalid index: " + index);
            return Log.getText(906);
        }
       

        String name = buildingNames[index];
        byte buildingId = buildingIds[index];
        byte level = 1;
        // Building the full text block
        StringBuffer sb = new StringBuffer();
        // Header: building name and level 1
        sb.append(name);
        sb.append(" (");
        sb.append(1);
        sb.append(Log.getText(274));
        sb.append(")");
        sb.append("\n");
        // Level 1 details
        sb.append(buildDetails(buildingId, level));
        return sb.toString();
    }

    /**
     * Builds the details block for building info.
     */
    private static String buildDetails(byte buildingId, byte level) {
        // Find info[] in buildingInfo array matching buildingID and level
        int[] info = null;
        // A table that was never set, or was cleared by reset, gives the fallback text for every
        // lookup.
        if (buildingInfo != null) {
            for (int i = 0; i < buildingInfo.length; i++) {
                // Short or null rows are skipped during the search; the length of the matching row
                // is checked after it is found.
                if (buildingInfo[i] != null && buildingInfo[i].length >= 2) {
                    if (buildingInfo[i][0] == buildingId && buildingInfo[i][1] == level) {
                        info = buildingInfo[i];
                        break;
                    }
                }
            }
        } else {
            Log.log("getBuildModelValue: shortValue is null");
        }

        if (info == null) {
            Log.log("getBuildingDesc: info == null: buildingID=" + buildingId + " level=" + level);
            return Log.getText(906);
        }
        // Indices 2..10 are read below, so a row needs at least 11 entries.
        if (info.length <= 10) {
            Log.log("getBuildingDesc: invalid length; length=" + info.length);
            return Log.getText(906);
        }

        StringBuffer details = new StringBuffer();
        details.append(Log.getText(908) + ":");
        details.append("\n");

        // Cost: only show non-zero resources
        if (info[2] > 0) {
            details.append(Log.getText(514) + ":");
            details.append(info[2]);
            details.append("\n");
        }
        if (info[3] > 0) {
            details.append(Log.getText(515) + ":");
            details.append(info[3]);
            details.append("\n");
        }
        if (info[4] > 0) {
            details.append(Log.getText(516) + ":");
            details.append(info[4]);
            details.append("\n");
        }
        if (info[5] > 0) {
            details.append(Log.getText(519) + ":");
            details.append(info[5]);
            details.append("\n");
        }
        if (info[6] > 0) {
            details.append(Log.getText(517) + ":");
            details.append(info[6]);
            details.append("\n");
        }
        if (info[7] > 0) {
            details.append(Log.getText(518) + ":");
            details.append(info[7]);
            details.append("\n");
        }

        // Build time
        details.append(Log.getText(909) + ":");
        details.append(formatTime(info[8]));
        details.append("\n");

        // Required building (shown only if present)
        if (info[9] > 0 && info[10] > 0) {
            details.append(Log.getText(910) + ":");
            byte reqBuildingId = (byte) info[9];
            byte reqLevel = (byte) info[10];
            String bookName = "";
            int reqIndex = -1;
            for (int i = 0; i < buildingIds.length; i++) {
                if (buildingIds[i] == reqBuildingId) {
                    reqIndex = i;
                    break;
                }
            }
            // Required IDs not in buildingIds are shown raw, for example "B70 2".
            if (reqIndex >= 0 && reqIndex < buildingNames.length) {
                bookName = buildingNames[reqIndex] + "(" + reqLevel + Log.getText(274) + ")";
            } else {
                bookName = "B" + reqBuildingId + " " + reqLevel;
            }
            details.append(bookName);
        }
        // Added in both cases, so the block always ends with a newline.
        details.append("\n");

        return details.toString();
    }

    /**
     * Rebuilds the slot list shown in grid mode from the slot data.
     * Must be called after slot data changes.
     */
    public final void rebuildMenu() {
        // Grid mode: rebuild list titles/rows from slot data
        if (mode == MODE_GRID) {
            String[] titles = {Log.getText(911)};
            String[][] rows = new String[slotCount][2];

            // Rows are rebuilt for every slot up to slotCount, so the arrays must already be
            // allocated by create.
            for (int i = 0; i < slotCount; i++) {
                if (!isBuilt(i)) {
                    rows[i][0] = (i + 1) + ": " + Log.getText(912);
                    rows[i][1] = "";
                } else {
                    String buildingName = getBuildingName(getSlotBuilding(i));
                    byte level = getSlotLevel(i);
                    // Bounds checks here are redundant with slotCount sizing but guard against
                    // arrays replaced at a different length.
                    int remainingTime = (i >= 0 && i < slotTimes.length) ? slotTimes[i] : 0;
                    String status = "";
                    if ((i >= 0 && i < slotUpgrading.length) ? slotUpgrading[i] : false) {
                        status = Log.getText(913) + "(" + formatTime(remainingTime) + ")";
                    } else if ((i >= 0 && i < slotDowngrading.length) ? slotDowngrading[i] : false) {
                        status = Log.getText(914) + "(" + formatTime(remainingTime) + ")";
                    }
                    StringBuffer nameBuf = new StringBuffer();
                    // A level of 0 or less leaves the level prefix off the name.
                    nameBuf.append(level > 0 ? (level + Log.getText(274)) : "");
                    nameBuf.append(buildingName);
                    String nameStr = nameBuf.toString();
                    rows[i][0] = (i + 1) + ": " + StyledText.colorTag(nameStr, 0xFF0000);
                    rows[i][1] = StyledText.colorTag(status, 0x00FF);
                }
            }
            // Replaces child 0 each time; child 1 (the grid panel) is untouched.
            ListMenu list = ListMenu.createList(x, y, width, height - 20, titles, rows);
            children[0] = list;
        }
    }

    // ================================================================
    // Grid mode: building slot access
    // ================================================================
    /**
     * Returns whether the given slot is built.
     */
    public static boolean isBuilt(int slot) {
        // Out-of-range slots count as not built.
        if (slot < 0 || slot >= slotBuilt.length) {
            return false;
        }
        return slotBuilt[slot] != 0;
    }

    /**
     * Sets the building type in a slot.
     */
    private static void setSlotBuilding(int slot, byte buildingType) {
        if (slot < 0 || slot >= slotBuilt.length) {
            return;
        }
        slotBuilt[slot] = buildingType;
    }

    /**
     * Returns the building type of a slot.
     */
    public static byte getSlotBuilding(int slot) {
        if (slot < 0 || slot >= slotBuilt.length) {
            return 0;
        }
        return slotBuilt[slot];
    }

    /**
     * Sets the building level for a slot.
     */
    private static void setSlotLevel(int slot, byte level) {
        if (slot < 0 || slot >= slotLevels.length) {
            return;
        }
        slotLevels[slot] = level;
    }

    /**
     * Returns the building level for a slot.
     */
    public static byte getSlotLevel(int slot) {
        if (slot < 0 || slot >= slotLevels.length) {
            return 0;
        }
        return slotLevels[slot];
    }

    /**
     * Marks a slot as upgrading.
     */
    private static final void markUpgrading(int slot, boolean upgrading) {
        // The boolean argument is ignored; the flag is always set to true, and the opposite flag
        // is cleared.
        if (slot < 0 || slot >= slotUpgrading.length) {
            return;
        }
        slotUpgrading[slot] = true;
        slotDowngrading[slot] = false;
    }

    /**
     * Marks a slot as downgrading.
     */
    private static final void markDowngrading(int slot, boolean downgrading) {
        // Same as markUpgrading: the argument is ignored and the flag is always set.
        if (slot < 0 || slot >= slotDowngrading.length) {
            return;
        }
        slotDowngrading[slot] = true;
        slotUpgrading[slot] = false;
    }

    /**
     * Sets full slot data.
     */
    public static void setSlot(byte slot, byte buildingType, byte level, int remainingMinutes) {
        setSlotBuilding(slot, buildingType);
        setSlotLevel(slot, level);
        int minutes = remainingMinutes;
        // The slot is a byte, so only 0..127 can reach the arrays; negative values fall through
        // every guard.
        byte slotVal = slot;
        if (slot >= 0 && slotVal < slotTimes.length) {
            slotTimes[slotVal] = minutes;
        }
        // With no remaining time, the status flags are cleared.
        if (remainingMinutes > 0) {
            // A level of 0 with time left is treated as in-progress construction and shown as
            // downgrading.
            if (level == 0) {
                markDowngrading(slot, true);
            } else {
                markUpgrading(slot, true);
            }
        } else if (slot >= 0 && slot < slotUpgrading.length) {
            slotUpgrading[slot] = false;
            slotDowngrading[slot] = false;
        }
    }

    /**
     * Starts building a new structure in the given slot.
     */
    public final void startBuilding(int slot, byte buildingType) {
        setSlotBuilding(slot, buildingType);
        setSlotLevel(slot, (byte) 1);
        // New construction is flagged with the downgrading state, the same one setSlot uses for
        // level 0.
        markDowngrading(slot, true);
        rebuildMenu();
    }

    /**
     * Upgrades an existing building to the next level.
     */
    public final void upgradeBuilding(int slot) {
        // The level goes up at once; the upgrading flag marks the pending change. Byte overflow
        // wraps past 127.
        setSlotLevel(slot, (byte) (getSlotLevel(slot) + 1));
        markUpgrading(slot, true);
        rebuildMenu();
    }

    /**
     * Removes a building from the given slot.
     */
    public final void demolishBuilding(int slot) {
        // Only the type is cleared; level, time and status flags stay until setSlot overwrites
        // them.
        setSlotBuilding(slot, (byte) 0);
        rebuildMenu();
    }

    // ================================================================
    // Constructors / Factories
    // ================================================================
    /**
     * Private constructor: sets full screen size.
     */
    private Buildings(byte mode) {
        // Widget type code, passed through unchanged.
        super((byte) 18);
        width = HudRenderer.screenWidth;
        height = HudRenderer.screenHeight;
        this.mode = mode;
    }

    /**
     * Creates the grid-mode panel with room for the slot list
     * and a grid panel.
     */
    public static Buildings create() {
        // Child 0 stays null until rebuildMenu runs, so paint or keys before then throw.
        Buildings menu = new Buildings(MODE_GRID);
        // Child 0 holds the slot list, child 1 the grid panel
        menu.children = new Widget[2];

        // Initialize per-slot storage
        slotBuilt = new byte[slotCount];
        // Allocating the arrays here drops any slot data from an earlier panel, because the arrays
        // are static.
        slotLevels = new byte[slotCount];
        slotTimes = new int[slotCount];
        slotDowngrading = new boolean[slotCount];
        slotUpgrading = new boolean[slotCount];

        final int listHeight = menu.height - 20;
        String title = Log.getText(973);
        // Defaults to 1 when there is no player, so the grid panel is still created.
        byte townLevel = 1;
        if (GameWorld.player != null) {
            townLevel = GameWorld.player.townLevel;
        }

        // child 1 = grid panel, only for a positive town level
        menu.children[1] = (townLevel > 0)
                ? new GridPanel(townLevel, title, listHeight)
                : null;

        menu.childCount = (menu.children[1] != null) ? menu.children.length : 1;
        // The static instance always points at the most recent panel from either factory.
        instance = menu;
        return instance;
    }

    /**
     * Creates a list-mode panel pairing each row label with a value.
     *
     * @param titles  one value string per row label; null entries become "--"
     * @param cells   the list header
     * @param mtitle  the text stored in {@code title}
     */
    public static Buildings createMenu(String[] titles, String cells, String mtitle) {
        Buildings p = new Buildings(MODE_LIST);
        // titles must have at least rowLabels.length (22) entries, or indexing throws; the null
        // entries are replaced in the caller's array.
        if (rowLabels != null) {
            final int count = rowLabels.length;
            for (int i = 0; i < count; i++) {
                if (titles[i] == null) {
                    titles[i] = "--";
                }
            }
        }
        String header = cells;
        String[] cell = titles;
        // The list always has 22 rows, whatever the length of titles.
        String[] titles2 = rowLabels;

        final int listHeight = p.height - 20;
        p.children = new Widget[1];
        int length = titles2.length;
        String[][] rows = new String[length][2];
        for (int i = 0; i < length; i++) {
            rows[i][0] = titles2[i];
            rows[i][1] = cell[i];
        }
        p.children[0] = ListMenu.createList(p.x, p.y, p.width,
                listHeight, new String[]{header}, rows);
        p.childCount = p.children.length;
        p.title = mtitle;
        instance = p;
        return instance;
    }

    // ================================================================
    // Widget implementation
    // ================================================================
    /**
     * Cycles through the children, reports an action, or passes
     * other keys to the selected child.
     */
    public final void handleKey(int keyCode, int theAction) {
        switch (keyCode) {
            // 51 and 53 are the ASCII codes for the digit keys '3' and '5'; the 655xx codes are
            // other key identifiers.
            case 51:
            case 65538:
                selected++;
                // Wraps to 0, so repeated presses cycle through the first childCount children.
                if (selected >= childCount) {
                    selected = 0;
                }
                break;
            case 53:
            case 65536:
                notifyAction(0);
                break;
            case 65537:
            case 65540:
                notifyAction(1);
                break;
            default:
                // Only the selected child gets unhandled keys.
                children[selected].handleKey(keyCode, theAction);
                break;
        }
    }

    public final void paint(Graphics g, int canvasW, int canvasH) {
        // Set clip to panel area
        int pX = getX();
        int pY = getY();
        // Clip is set before drawing so the frame and child stay within the panel.
        g.setClip(pX, pY, width, height);

        // Draw background
        HudRenderer.drawTiledFrame(g, pX, pY, width, height, 0x604B48);

        // Paint the active child
        children[selected].paint(g, canvasW, canvasH);
    }

    public final String getTitle() {
        return null;
    }

    public final void refresh() {
    }

    /**
     * Releases the instance, the slot data and the building info table.
     */
    public final void reset() {
        // Clear building data
        instance = null;
        slotBuilt = null;
        slotLevels = null;
        slotTimes = null;
        slotUpgrading = null;
        slotDowngrading = null;

        // Clear building info data
        buildingInfo = null;
        // Explicit collection after dropping the static arrays and the info table.
        System.gc(); //Garbage collection
    }

    // ================================================================
    // Data lifecycle with given data
    // ================================================================
    /**
     * Sets the building level table.
     *
     * @param info rows of [buildingID, level, six resource costs, build time,
     *             required building ID, required building level]
     */
    public static void setBuildingInfo(int[][] info) {
        // Stored by reference, not copied; rows follow the 11-column layout read by buildDetails.
        buildingInfo = info;
    }

    /**
     * Formats a duration into a short time string.
     */
    private static String formatTime(int minutes) {
        // Zero and negative values both use the fallback text.
        if (minutes <= 0) {
            return Log.getText(915);
        }
        if (minutes < 60) {
            return minutes + Log.getText(656);
        }
        // The input is in minutes, so values of 60 or more are divided by 60 and values of 3600 or
        // more by 3600; for example, 90 gives "1" with unit 658, and 7200 gives "2" with unit 657.
        if (minutes < 3600) {
            return (minutes / 60) + Log.getText(658);
        }
        return (minutes / 3600) + Log.getText(657);
    }
}
