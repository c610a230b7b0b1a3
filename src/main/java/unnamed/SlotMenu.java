/*
 * Builds a full-screen paged list menu for timed slot effects, level descriptions and labeled
 * summaries, with the layout chosen by four static factories that each record the new menu in
 * instance. Slot state lives in five static parallel arrays indexed by slot: createDefault
 * allocates 15 entries, createSlotPage allocates 4, and onShow nulls them. startSlot, applyEffect,
 * addStack and clearSlot write these arrays; refresh rebuilds the ListView table from them, and
 * onTick rewrites the remaining-time cells in the timed modes. The static levels and names tables
 * share indexes and back the name, level and description lookups, which read attribute rows from
 * entries.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 槽位状态菜单
 */
public final class SlotMenu extends Screen {

    /**
     * Selects which table refresh builds and what onTick updates: MODE_DEFAULT and MODE_SLOTS show
     * timed slots, MODE_LABELS shows a static label table, and 3 shows a table built from a
     * SlotStatus.
     */
    private byte mode = MODE_DEFAULT;

    public final byte getMode() {
        return mode;
    }

    // 模式常量
    public static final byte MODE_DEFAULT = 0;
    public static final byte MODE_LABELS = 1;
    public static final byte MODE_SLOTS = 2;

    public static final int panelHeight = GameUtils.lineHeight + 10;

    /**
     * Pages of the menu; selected indexes the page that is painted and receives keys and touches,
     * and childCount is how many pages key cycling visits, which can be fewer than
     * children.length.
     */
    private Screen[] children;
    private int selected;
    private int childCount; // 子页数量

    /**
     * Detail records shared by all menus and dropped by onShow; getItem indexes it directly by
     * slot.
     */
    public static Vector entries;

    /**
     * 获取指定槽位的任务详情
     */
    public static TaskInfo getItem(int slot) {
        if (entries == null || entries.size() < 0)
            return null;
        // A missing list or an out-of-range slot yields null instead of an exception.
        if (slot < 0 || slot >= entries.size())
            return null;
        return (TaskInfo) entries.elementAt(slot);
    }

    /**
     * True when the plot in this slot can be upgraded no further: its record carries no upgrade
     * data (TaskInfo.hasUpgradeData). An unknown slot counts as not at the top level.
     */
    public static boolean isMaxLevel(int slot) {
        TaskInfo entry = getItem(slot);
        return entry != null && !entry.hasUpgradeData();
    }

    // ============================================================
    // 索引与级别映射
    // ============================================================
    private static byte[] levels = {
            51, 52, 53, 54, 55, 56, 57, 58, 59, 60,
            62, 64, 65, 66, 68, 70, 72
    };

    /**
     * 根据索引获取对应级别
     */
    public static byte getLevel(int index) {
        // An index outside the 17-entry table returns 0, which matches no level.
        if (index < 0 || index >= levels.length)
            return 0;
        return levels[index];
    }

    // ============================================================
    // 槽位名称映射: 与 levels 按索引对应
    // ============================================================
    public static String[] names = {
            GameUtils.text(725), GameUtils.text(726), GameUtils.text(727),
            GameUtils.text(728), GameUtils.text(729), GameUtils.text(730),
            GameUtils.text(731), "侠客训练所", GameUtils.text(733),
            GameUtils.text(734), GameUtils.text(736), GameUtils.text(738),
            GameUtils.text(739), GameUtils.text(740), GameUtils.text(742),
            GameUtils.text(744), GameUtils.text(975)
    };

    /**
     * Number of slots in the default mode: the size createDefault gives each state array, and the
     * row count of its table and of its timer loop.
     */
    private static byte slotCount = 15;

    // ============================================================
    // 槽位状态数组
    // ============================================================
    private static byte[] occupied;   // 0=空
    private static byte[] stacks;   // 叠加数量
    private static long[] expiries;  // 过期时间戳
    private static boolean[] active;   // 是否激活
    private static boolean[] waiting;   // 是否等待激活

    /**
     * 槽位是否被占用
     */
    public static boolean isOccupied(int slot) {
        // These accessors return 0 or false, and the setters do nothing, when the arrays are not
        // allocated or the slot is out of range, so before a factory runs or after onShow the slot
        // state reads as empty.
        if (occupied == null)
            return false;
        if (slot < 0 || slot >= occupied.length)
            return false;
        return occupied[slot] != 0;
    }

    private static void setOccupied(int slot, byte val) {
        if (occupied == null)
            return;
        if (slot < 0 || slot >= occupied.length)
            return;
        occupied[slot] = val;
    }

    /**
     * Returns the raw marker stored by startSlot or applyEffect; in the default mode refresh
     * treats it as a level for getSlotName, and in MODE_SLOTS as a status code for
     * TaskInfo.getStatusName.
     */
    public static byte getFlag(int slot) {
        if (occupied == null)
            return 0;
        if (slot < 0 || slot >= occupied.length)
            return 0;
        return occupied[slot];
    }

    private static void setCount(int slot, byte count) {
        if (stacks == null)
            return;
        if (slot < 0 || slot >= stacks.length)
            return;
        stacks[slot] = count;
    }

    public static byte getCount(int slot) {
        if (stacks == null)
            return 0;
        if (slot < 0 || slot >= stacks.length)
            return 0;
        return stacks[slot];
    }

    private static long getExpiry(int slot) {
        if (expiries == null)
            return 0;
        if (slot < 0 || slot >= expiries.length)
            return 0;
        return expiries[slot];
    }

    /**
     * Marks a slot as counting down and clears its waiting state, so these helpers never leave
     * both flags set; waiting is not null-checked separately because every place that allocates or
     * nulls active does the same to waiting.
     */
    private static final void markActive(int slot, boolean val) {
        if (active == null)
            return;
        if (slot < 0 || slot >= active.length)
            return;
        active[slot] = true;
        waiting[slot] = false;
    }

    public static boolean isActive(int slot) {
        if (active == null)
            return false;
        if (slot < 0 || slot >= active.length)
            return false;
        return active[slot];
    }

    /**
     * Mirror of markActive: the slot becomes waiting and stops being active.
     */
    private static final void markWaiting(int slot, boolean val) {
        if (waiting == null)
            return;
        if (slot < 0 || slot >= waiting.length)
            return;
        waiting[slot] = true;
        active[slot] = false;
    }

    private static final boolean isWaiting(int slot) {
        if (waiting == null)
            return false;
        if (slot < 0 || slot >= waiting.length)
            return false;
        return waiting[slot];
    }

    /**
     * 槽位效果启动:设置槽位标记、叠加数量和持续时间
     * 
     * @param slot     槽位索引
     * @param label    槽位标记
     * @param count    叠加数量
     * @param duration 持续时间(秒)
     */
    public static void startSlot(byte slot, byte label, byte count, int duration) {
        setOccupied(slot, label);
        setCount(slot, count);
        if (expiries != null && slot >= 0 && slot < expiries.length) {
            // The expiry is absolute: duration 90 at time T gives T + 90000 ms, which refresh and
            // onTick turn back into seconds left.
            expiries[slot] = System.currentTimeMillis() + (duration * 1000);
        }
        // A non-positive duration leaves the active and waiting flags as they were; otherwise a
        // zero count makes the slot wait and any other count makes it active.
        if (duration > 0) {
            if (count == 0) {
                markWaiting(slot, true);
            } else {
                markActive(slot, true);
            }
        }
    }

    /**
     * Puts a fresh effect into the waiting state with a single stack, then rebuilds the table so
     * the change shows at once.
     */
    public final void applyEffect(int slot, byte flag) {
        setOccupied(slot, flag);
        setCount(slot, (byte) 1);
        markWaiting(slot, true);
        refresh();
    }

    /**
     * Adds one stack and switches the slot to active; the count is a byte, so it wraps past 127.
     */
    public final void addStack(int slot) {
        setCount(slot, (byte) (getCount(slot) + 1));
        markActive(slot, true);
        refresh();
    }

    /**
     * Only the occupied marker is zeroed; the count, expiry and flags remain, but refresh shows
     * the row as empty because it checks isOccupied first.
     */
    public final void clearSlot(int slot) {
        setOccupied(slot, (byte) 0);
        refresh();
    }

    // 当前实例
    public static SlotMenu instance = null;

    public UnitInfo listener2;

    /**
     * Status object whose count and expiryTime feed the value cell of row 7 of the mode-3 table on
     * each tick.
     */
    private SlotStatus source; // 绑定的状态源

    private SlotMenu(byte mode) {
        super((short) 18);

        // 占满屏幕
        this.padding = GameRenderer.screenWidth;
        // padding and counter act as the panel width and height: paint clips and frames with them,
        // and list heights are counter - 20.
        this.counter = GameRenderer.screenHeight;

        this.mode = mode;
    }

    /**
     * 内部构建辅助方法
     */
    private final void initPages(String[] leftCol, String[] rightCol, String title) {
        // Builds a single two-column table page that pairs leftCol[i] with rightCol[i], so
        // rightCol must have at least as many entries as leftCol.
        int listH = this.counter - 20;
        this.children = new Screen[1];

        int size = leftCol.length;
        String[][] data = new String[size][2];
        for (int i = 0; i < size; i++) {
            data[i][0] = leftCol[i];
            data[i][1] = rightCol[i];
        }
        this.children[0] = ListView.createTable(posX, posY,
                padding, listH,
                new String[] { title }, data);
        ((ListView) this.children[0]).owner = this;
        this.childCount = this.children.length;
    }

    /**
     * 创建槽位显示页面(MODE_SLOTS)
     */
    public static SlotMenu createSlotPage() {
        SlotMenu menu = new SlotMenu(MODE_SLOTS);
        // The page stays null here and is filled by refresh, so refresh has to run before the menu
        // is painted; because the arrays are static, allocating them discards the slot state of
        // any earlier menu.
        menu.children = new Screen[1];

        int count = 4;
        occupied = new byte[count];
        stacks = new byte[count];
        expiries = new long[count];
        waiting = new boolean[count];
        active = new boolean[count];

        menu.childCount = menu.children.length;
        instance = menu; // 记录当前实例
        return menu;
    }

    /**
     * 绑定数据源的构造函数(模式 3)
     * 
     * @param title  显示标题
     * @param source 数据源/状态对象
     */
    public static SlotMenu createSourced(String title, SlotStatus source) {
        // The source's summary and detail arrays become the table's two columns, and the source is
        // kept so onTick can update its timer cell.
        SlotMenu menu = new SlotMenu((byte) 3);
        menu.initPages(source.buildSummary(), source.buildDetails(), title);
        menu.source = source;
        instance = menu;
        return menu;
    }

    public static SlotMenu createDefault() {
        SlotMenu menu = new SlotMenu(MODE_DEFAULT);
        int listH = menu.counter - 20;
        // Page 0 stays null until refresh builds the slot table; page 1 comes from
        // NumberPuzzleView at the local player's level, or level 1 when no player is loaded.
        menu.children = new Screen[2];

        occupied = new byte[slotCount];
        stacks = new byte[slotCount];
        expiries = new long[slotCount];
        waiting = new boolean[slotCount];
        active = new boolean[slotCount];

        byte level = 1;
        if (DataLoader.localPlayer != null)
            level = DataLoader.localPlayer.level;

        menu.children[1] = NumberPuzzleView.create(
                level, GameUtils.text(1135), listH);

        // If page 1 could not be created, key cycling stays on page 0.
        menu.childCount = menu.children[1] != null ? menu.children.length : 1;
        instance = menu; // 记录当前实例
        return menu;
    }

    public static SlotMenu createWithLabels(String[] info, String title, UnitInfo listener) {
        SlotMenu menu = new SlotMenu(MODE_LABELS);

        // The loop walks all 27 labels, so info must have at least that many entries; null values
        // are replaced with "--" in the caller's own array.
        String[] lbls = labels;
        if (lbls != null) {
            int pages = lbls.length;
            for (int i = 0; i < pages; i++) {
                // 如果槽位标签为空,显示默认文本
                if (info[i] == null) {
                    info[i] = "--";
                }
            }
        }
        menu.initPages(labels, info, title);
        menu.listener2 = listener;
        instance = menu; // 记录当前实例
        return menu;
    }

    // 标签模式的左列文本
    private static String[] labels = {
            GameUtils.text(701), GameUtils.text(702), GameUtils.text(703),
            GameUtils.text(704), GameUtils.text(63), GameUtils.text(763),
            "免战期限", GameUtils.text(764), GameUtils.text(765), GameUtils.text(766),
            GameUtils.text(705), GameUtils.text(706),
            GameUtils.text(684) + 1, GameUtils.text(684) + 2, GameUtils.text(684) + 3,
            GameUtils.text(684) + 4, GameUtils.text(684) + 5, GameUtils.text(410),
            GameUtils.text(708), GameUtils.text(709), GameUtils.text(710),
            GameUtils.text(400), GameUtils.text(402), GameUtils.text(401),
            GameUtils.text(711), GameUtils.text(712), GameUtils.text(713)
    };

    /**
     * Returns null rather than failing when there are no pages or the selection is out of range.
     */
    public final Screen getCurrent() {
        if (this.children == null)
            return null;

        int i = this.selected;

        if (i < 0 || i >= this.children.length)
            return null;

        return this.children[this.selected];
    }

    public final int getSelected() {
        return this.selected;
    }

    public final void onTouch(int x, int y, byte type) {
        // Touches of type 0 or at negative coordinates are ignored; all others go to the shown
        // page.
        if (type == 0 || x < 0 || y < 0)
            return;

        Screen child = this.children[this.selected];
        if (child == null)
            return;

        child.onTouch(x, y, type);
    }

    public final void onKey(int keyCode, int gameAction) {
        switch (keyCode) {
            case 51:
            case 65538:
                // 轮询切换子页
                this.selected++;
                if (this.selected >= this.childCount) {
                    this.selected = 0;
                    return;
                }
                break;
            case 53:
            case 65536:
                // These keys fire action 0 and the next pair fire action 1, through the inherited
                // fireAction.
                fireAction(0);
                return;
            case 65537:
            case 65540:
                fireAction(1);
                return;
            default:
                // Any other key goes to the shown page.
                this.children[this.selected].onKey(keyCode, gameAction);
                break;
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        int x = posX;
        int y = posY;

        // Clips to the panel and draws its frame before the current page draws over it.
        g.setClip(x, y, this.padding, this.counter);

        // 绘制面板边框
        GameRenderer.drawPanelFrame(g, x, y,
                this.padding,
                this.counter,
                6310728);

        this.children[selected].paint(g, camX, camY);
    }

    public final String getSelection() {
        return null;
    }

    public final void onTick() {
        // 仅在模式 0、2、3 下定期刷新剩余时间
        if (mode != MODE_SLOTS && mode != MODE_DEFAULT && mode != 3)
            return;

        // The loop covers 15 rows in the default mode and 4 in MODE_SLOTS, matching the arrays
        // their factories allocate.
        int max = slotCount;
        if (mode == MODE_SLOTS)
            max = 4;

        // Returns quietly while page 0 has not yet been built by refresh.
        ListView list = (ListView) this.children[0];
        if (list == null)
            return;

        // 模式 3: 只更新绑定数据源的单行
        if (mode == 3) {
            if (source != null) {
                list.setCell(7, 1, SlotStatus.formatRemaining(source.count, source.expiryTime));
            }
            return;
        }

        for (int i = 0; i < max; i++) {
            // 计算剩余时间
            long now = System.currentTimeMillis();
            long end = getExpiry(i);
            // The cast applies before the division: 65500 ms left gives 65 seconds, and an expired
            // slot gives zero or less, which formatTime shows as its empty text.
            int remain = (int) (end - now) / 1000;

            // Active slots get the text 722 label and waiting slots get 723; a slot in neither
            // state keeps the cell from the last refresh.
            if (isActive(i)) {
                String text = GameUtils.text(722) +
                        "(" + formatTime(remain, true) + ")";
                String c = ColoredText.wrapColor(text, 255);
                list.setCell(i, 1, c);
            } else if (isWaiting(i)) {
                String text = GameUtils.text(723) +
                        "(" + formatTime(remain, true) + ")";
                String c = ColoredText.wrapColor(text, 0x00FF);
                list.setCell(i, 1, c);
            }
        }
    }

    public final void onShow() {
        // Drops the shared instance, every slot array and entries, then asks for garbage
        // collection; afterwards the slot accessors read as empty until a factory allocates again.
        instance = null;
        occupied = null;
        stacks = null;
        expiries = null;
        active = null;
        waiting = null;
        entries = null;
        System.gc();
    }

    /**
     * 将秒数格式化为时间文本
     */
    public static String formatTime(int seconds, boolean returnEmpty) {
        // Zero or negative gives GameUtils.text(724) when returnEmpty is set, else "0"; under a
        // minute gives the seconds followed by the unit text 522.
        if (seconds <= 0) {
            if (returnEmpty)
                return GameUtils.text(724);
            return "0";
        }
        if (seconds < 60) {
            return seconds + GameUtils.text(522);
        }
        // From one minute up, at least one hour shows hours and minutes, otherwise minutes and
        // seconds: 3725 gives 1 hour 2 minutes, dropping the 5 seconds, and 125 gives 2 minutes 5
        // seconds.
        int h = seconds / 3600;
        int rem = seconds % 3600;
        int m = rem / 60;
        int s = rem % 60;

        if (h > 0)
            return h + GameUtils.text(523) + m + GameUtils.text(524);
        else
            return m + GameUtils.text(524) + s + GameUtils.text(522);
    }

    // ============================================================
    // 槽位描述系统
    // ============================================================

    /**
     * 根据槽位名称查找对应等级
     * 
     * @param name 槽位名称
     * @return 等级, 未找到返回 0
     */
    public static int getLevelByName(String name) {
        // Linear scan over names, which shares indexes with levels; an unknown name gives 0.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return levels[i];
            }
        }
        return 0;
    }

    /**
     * 获取槽位简要描述
     * 
     * @param level 槽位等级
     * @param age   层数
     * @return 描述文本
     */
    public static String describe(byte level, byte age) {
        // 查找索引
        int index = -1;
        // Finds the level's position in levels to pick its name; a level missing from the table
        // yields GameUtils.text(715).
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == level) {
                index = i;
                break;
            }
        }
        if (index < 0 || index >= names.length)
            return GameUtils.text(715);
        String name = names[index];
        // The description text id is 1113 plus the level minus 51; e.g. level 62 uses 1124.
        String desc = GameUtils.text(1113 + (level - 51));
        // Stats come from the next layer, age + 1, because formatDetail presents them under the
        // next-layer heading.
        String stats = buildInfo(level, (byte) (age + 1));
        return formatDetail(age, name, desc, stats);
    }

    /**
     * Produces the name with the current layer, the description, a blank line, then a heading with
     * layer + 1 and the stats; e.g. layer 2 shows 2 in the title and 3 in the heading.
     */
    private static String formatDetail(int layer, String name, String desc, String stats) {
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append(" (");
        sb.append(layer);
        sb.append(GameUtils.text(242));
        sb.append(")");
        sb.append("\n");
        sb.append(desc);
        sb.append("\n");
        sb.append("\n");
        sb.append(GameUtils.text(716));
        sb.append("(");
        sb.append(layer + 1);
        sb.append(GameUtils.text(242));
        sb.append(")");
        sb.append("\n");
        sb.append(stats);
        return sb.toString();
    }

    /**
     * 获取槽位第一层的简要描述
     */
    public static String describeSlot(int localIndex) {
        // Both tables are checked because names and levels must share the index; the result shows
        // layer 1 with its own stats and no next-layer heading.
        if (localIndex < 0 || localIndex >= names.length)
            return GameUtils.text(715);

        if (localIndex < 0 || localIndex >= levels.length)
            return GameUtils.text(715);

        String name = names[localIndex];
        byte level = levels[localIndex];
        int age = 1;
        String desc = GameUtils.text(1113 + (level - 51));
        String stats = buildInfo(level, (byte) 1);
        return new StringBuffer()
                .append(name)
                .append(" (").append(age).append(GameUtils.text(242)).append(")")
                .append("\n")
                .append(desc)
                .append("\n")
                .append("\n")
                .append(stats)
                .toString();
    }

    /**
     * 构建属性信息
     */
    private static String buildInfo(byte level, byte layer) {
        // Picks the first int row in entries whose fields 0 and 1 equal level and layer; no match
        // returns an empty string, and a row with 10 or fewer fields returns GameUtils.text(715).
        int[] i = null;
        // 查找等级与层数匹配的数据
        if (entries != null) {
            int itemCount = entries.size();
            for (int idx = 0; idx < itemCount; idx++) {
                int[] data = (int[]) entries.elementAt(idx);
                if (data != null && data.length >= 2) {
                    if (data[0] == level && data[1] == layer) {
                        i = data;
                        break;
                    }
                }
            }
        }
        if (i == null)
            return "";

        if (i.length <= 10) // 至少需要 11 个字段
            return GameUtils.text(715);

        StringBuffer sb = new StringBuffer();
        sb.append(GameUtils.text(717) + ":");
        sb.append("\n");
        // Fields 2 to 4 go to buildCountText, and fields 5 to 7 are listed only when positive.
        sb.append(GameUtils.buildCountText(i[2], i[3], i[4], ":", "\n", false));
        if (i[5] > 0) {
            String vm2 = GameUtils.text(402) + ":";
            sb.append(vm2);
            sb.append(i[5]);
            sb.append("\n");
        }

        if (i[6] > 0) {
            String vm2 = GameUtils.text(400) + ":";
            sb.append(vm2);
            sb.append(i[6]);
            sb.append("\n");
        }

        if (i[7] > 0) {
            String vm2 = GameUtils.text(401) + ":";
            sb.append(vm2);
            sb.append(i[7]);
            sb.append("\n");
        }

        sb.append(GameUtils.text(718) + ":");
        // Field 8 is a duration in seconds, formatted like the slot timers.
        sb.append(formatTime(i[8], true));
        sb.append('\n');
        // [additional bonus]
        if (i[9] > 0 && i[10] > 0) {
            String vm2 = GameUtils.text(719) + ":";
            sb.append(vm2);
            byte attrType = (byte) i[9];
            byte attrVal = (byte) i[10];
            int indx = -1;
            for (int k = 0; k < levels.length; k++) {
                if (levels[k] == attrType) {
                    indx = k;
                    break;
                }
            }
            String attrName = null;
            if (indx >= 0 && indx < names.length) {
                attrName = new StringBuffer()
                        .append(names[indx]).append("(").append(attrVal).append(GameUtils.text(242)).append(")")
                        .toString();
            } else {
                attrName = new StringBuffer()
                        .append("B").append(attrType).append(" ").append(attrVal)
                        .toString();
            }
            sb.append(attrName);
        }

        sb.append("\n");
        return sb.toString();
    }

    /**
     * 刷新槽位菜单显示
     */
    public final void refresh() {
        // Each call builds a new table and replaces page 0, so the timed modes need refresh once
        // after creation and again after each slot change to show it.
        if (mode == MODE_DEFAULT) {
            // 创建槽位列表:左列槽位名称,右列状态时间
            String[] header = { GameUtils.text(720) };
            int size = slotCount;
            String[][] table = new String[size][2];

            for (int i = 0; i < size; i++) {
                // 第0列:槽位名称
                if (!isOccupied(i)) {
                    // An empty slot shows only its 1-based number and GameUtils.text(721).
                    table[i][0] = (i + 1) + ": " + GameUtils.text(721);
                    table[i][1] = ""; // 无状态
                } else {
                    // The stored marker is looked up as a level; unknown levels show as "--".
                    String name = getSlotName(getFlag(i));
                    byte count = getCount(i);

                    // 计算剩余时间
                    long now = System.currentTimeMillis();
                    long end = getExpiry(i);
                    int remain = (int) (end - now) / 1000;

                    String status = "";
                    if (isActive(i)) {
                        status = GameUtils.text(722) + "(" +
                                formatTime(remain, true) + ")";
                    } else if (isWaiting(i)) {
                        status = GameUtils.text(723) + "(" +
                                formatTime(remain, true) + ")";
                    }

                    int c = 0xFF0000; // Red

                    // A positive count becomes a prefix, e.g. count 3 gives "3" plus text 242
                    // before the name; a count of 0 or less adds nothing.
                    String info = count <= 0 ? "" : count + GameUtils.text(242);

                    String txt = info + name;

                    // 第0列:槽位序号 + 槽位名称(带颜色)
                    table[i][0] = (i + 1) + ": " + ColoredText.wrapColor(txt, c);

                    // 第1列:时间信息
                    table[i][1] = ColoredText.wrapColor(status, 0xFF);
                }
            }

            // 创建新列表
            ListView list = ListView.createTable(
                    posX, posY,
                    this.padding, counter - 20,
                    header, table);
            list.owner = this;

            this.children[0] = list;

        } else if (mode == MODE_SLOTS) {
            // 刷新4槽位显示

            String[] h = { GameUtils.text(932) };
            // MODE_SLOTS lists all 4 rows whether occupied or not, with the marker read as a
            // status code and the count in parentheses; only active slots get a time in the right
            // column.
            int count = 4;
            String[][] data = new String[count][2];

            for (int i = 0; i < count; i++) {
                byte flag = getFlag(i);
                byte cnt = getCount(i);

                // 计算剩余时间
                long now = System.currentTimeMillis();
                long end = getExpiry(i);
                int remain = (int) (end - now) / 1000;

                data[i][0] = (i + 1) + ":" + TaskInfo.getStatusName(flag);
                data[i][0] += "(" + cnt + GameUtils.text(242) + ")";

                if (isActive(i)) {
                    String l = GameUtils.text(722) + "(" + formatTime(remain, true) + ")";
                    data[i][1] = ColoredText.wrapColor(l,
                            0x00FF);

                } else {
                    data[i][1] = "";
                }
            }
            // 创建新列表
            ListView list = ListView.createTable(
                    posX, posY,
                    this.padding, counter - 20,
                    h, data);
            list.owner = this;
            this.children[0] = list;
        }
    }

    /**
     * 根据级别获取槽位名称
     */
    public static final String getSlotName(byte level) {
        // Unknown levels, including the 0 of an empty slot, give "--".
        for (int i = 0; i < levels.length; i++) {
            if (levels[i] == level)
                return names[i];
        }
        return "--";
    }

    /**
     * 获取任务条目的详细描述
     */
    public static String describeItem(TaskInfo entry) {
        // A null entry gives an empty string; otherwise the record's type supplies the name and
        // label, its level is the layer shown, and getFullText supplies the stats.
        if (entry == null)
            return "";
        String name = TaskInfo.getStatusName(entry.type);

        String desc = TaskInfo.getStatusLabel(entry.type);

        String stats = entry.getFullText();
        return formatDetail(entry.level, name, desc, stats);
    }

}
