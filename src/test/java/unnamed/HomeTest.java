package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.key;
import static unnamed.Play.keyUntil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mi.MainMidlet;

/**
 * Pets, marriage and weddings, the home and garden, mercenaries and records, played from the
 * world map against the stand-in server; other players act through the requests their client sends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {

    private static final int KEY_1 = 49, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_7 = 55, KEY_8 = 56, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
        Play.quickStart();
    }

    /** Chooses a row of the list on top: moves down to it, then 5 until another screen is on top. */
    private static void choose(int row) throws Exception {
        ListWidget list = (ListWidget) Play.top();
        while (list.getSelectedIndex() < row) {
            int at = list.getSelectedIndex();
            keyUntil(KEY_8, () -> list.getSelectedIndex() != at);
        }
        keyUntil(KEY_5, () -> Play.top() != list);
    }

    /** Main menu entry position (0-8), then a row of its sub-menu. */
    private static void menu(int entry, int row) throws Exception {
        keyUntil(KEY_1, () -> Play.top() instanceof ListWidget);
        choose(entry);
        choose(row);
    }

    /** The home menu (T4_26, 家园) and its row. */
    private static void homeMenu(int row) throws Exception {
        menu(8, 1);
        choose(row);
    }

    /** The social panel (key 7), tab 1, a row of it: opens its popup. */
    private static void socialRow(int row) throws Exception {
        keyUntil(KEY_7, () -> Play.top() instanceof SocialPanel);
        SocialPanel panel = (SocialPanel) Play.top();
        while (panel.tabIndex > 1) {
            int tab = panel.tabIndex;
            keyUntil(KEY_4, () -> panel.tabIndex != tab);
        }
        while (panel.getSelected(1) < row) {
            int at = panel.getSelected(1);
            keyUntil(KEY_8, () -> panel.getSelected(1) != at);
        }
        keyUntil(KEY_5, () -> Play.top() != panel);
    }

    /** Closes the screens on top with the right soft key. */
    private static void close() throws Exception {
        while (Play.top() != null) {
            Object top = Play.top();
            keyUntil(RIGHT_SOFT, () -> Play.top() != top);
        }
    }

    private static int topType() throws Exception {
        Object top = Play.top();
        return top instanceof Screen ? ((Screen) top).type : -1;
    }

    /** The text of the message box on top, "" when none. */
    private static String shown() throws Exception {
        Object top = Play.top();
        if (!(top instanceof MessageBox)) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (ColoredText line : (ColoredText[]) Play.get(MessageBox.class, top, "items")) {
            text.append(line.text);
        }
        return text.toString();
    }

    /** Waits for a message box that holds part, then closes the message boxes. */
    private static void awaitShown(String part) throws Exception {
        Play.awaitTrue(() -> shown().contains(part));
        while (Play.top() instanceof MessageBox) {
            Object top = Play.top();
            keyUntil(KEY_5, () -> Play.top() != top);
        }
    }

    /**
     * Walks to the NPC at x, y of the start map (rows 11 and 13 right of the wall, met from row 12), talks to it
     * and picks its function (a Step of type 40, which runs GameCanvas.onAction).
     */
    private static void npc(int x, int y, String function) throws Exception {
        close();
        if (DataLoader.localPlayer.gridY != 12) {
            walk(DataLoader.localPlayer.gridX, 12);
        }
        walk(x, 12);
        face(y > 12 ? KEY_8 : KEY_2, y > 12 ? 2 : 3);
        keyUntil(KEY_5, () -> Play.top() != null);          // its greeting
        while (!(Play.top() instanceof ItemMenu)) {
            Object note = Play.top();
            keyUntil(KEY_5, () -> Play.top() != note);
        }
        ItemMenu menu = (ItemMenu) Play.top();
        while (!menu.getSelection().startsWith(function)) {
            String at = menu.getSelection();
            keyUntil(KEY_8, () -> !menu.getSelection().equals(at));
        }
        keyUntil(KEY_5, () -> Play.top() != menu);
    }

    /** Walks to the cell, along x first (a first key in a new direction only turns the player). */
    private static void walk(int x, int y) throws Exception {
        Unit me = DataLoader.localPlayer;
        for (int i = 0; i < 60 && (me.gridX != x || me.gridY != y); i++) {
            int gx = me.gridX, gy = me.gridY, mode = me.mode;
            int key = x > gx ? 54 : x < gx ? KEY_4 : y > gy ? KEY_8 : KEY_2;
            for (int tries = 0; tries < 8 && me.gridX == gx && me.gridY == gy && me.mode == mode; tries++) {
                step(key, () -> me.gridX != gx || me.gridY != gy || me.mode != mode);
            }
        }
        assertEquals(x, me.gridX);
        assertEquals(y, me.gridY);
    }

    /**
     * A direction key held until the player's step or turn begins (a held key takes the next one as soon as
     * the queue empties, so a fixed hold can take two on a slow machine), then up to 600 ms for it to show.
     */
    private static void step(int key, Play.Check done) throws Exception {
        MainMidlet.gameCanvas.keyPressed(key);
        for (int i = 0; i < 100 && Command2.isQueueEmpty(DataLoader.localPlayer) && !done.holds(); i++) {
            Thread.sleep(5);
        }
        MainMidlet.gameCanvas.keyReleased(key);
        for (int i = 0; i < 15 && !done.holds(); i++) {
            Thread.sleep(40);
        }
    }

    /** Turns the player with a direction key until it faces dir. */
    private static void face(int key, int dir) throws Exception {
        for (int tries = 0; tries < 8 && DataLoader.localPlayer.mode != dir; tries++) {
            step(key, () -> DataLoader.localPlayer.mode == dir);
        }
        assertEquals(dir, DataLoader.localPlayer.mode);
    }

    /** Moves the list on top down to the row whose player has that id. */
    private static void selectPlayer(int id) throws Exception {
        ListView list = (ListView) Play.top();
        for (int i = 0; i < 20 && ((Unit2) list.getSelectedItem()).id != id; i++) {
            Object at = list.getSelectedItem();
            keyUntil(KEY_8, () -> list.getSelectedItem() != at);
        }
        assertEquals(id, ((Unit2) list.getSelectedItem()).id);
    }

    /** A text command as the client sends it: r=12 msg = hex of the UTF-16 text. */
    private static void say(int pid, String command) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : command.getBytes(StandardCharsets.UTF_16BE)) {
            hex.append(String.format("%02x", b));
        }
        Play.request("r=12&pid=" + pid + "&msg=" + hex);
    }

    @Test(timeout = 60000)
    public void b_petStatusAndSkills() throws Exception {
        Unit2 pet = DataLoader.localPlayer.twin;
        assertNotNull("the player record carries a pet", pet);
        menu(3, 0);                                         // T4_782 → T4_791
        Play.awaitTrue(() -> Play.top() instanceof PetScreen2);
        PetScreen2 status = (PetScreen2) Play.top();
        assertEquals(38, status.type);
        assertEquals(pet.id, ((Unit) Play.get(PetScreen2.class, status, "pet")).id);
        keyUntil(KEY_5, () -> Play.top() instanceof MessageBox);   // a row of tab 0: its rate, with the t2 text 18
        close();
        menu(3, 1);                                         // T4_792
        Play.awaitTrue(() -> Play.top() instanceof SkillPanel);
        assertEquals(39, ((SkillPanel) Play.top()).type);
        assertEquals(2, Unit2.countPoolB());
        close();
        // another player comes with its pet (the linked unit of its unit): its player menu's 宠物资料 shows it (r=43)
        int other = Play.secondPlayer();
        SocialTest.heartbeat();
        Play.awaitTrue(() -> DataLoader.getObject(other) != null);
        SocialTest.openPlayerMenu();
        SocialTest.choose("宠物资料");
        Play.awaitTrue(() -> Play.top() instanceof PetScreen3 && topType() == 20);
        assertEquals(DataLoader.getObject(other).twin.id, DataLoader.auxPlayer.id);
        key(KEY_5);                                         // a cell of the pet, which has no bag: the program goes on
        Thread.sleep(300);
        close();
    }

    @Test(timeout = 60000)
    public void a_petListOfTheMainMenu() throws Exception {
        keyUntil(KEY_1, () -> Play.top() instanceof ListWidget);
        choose(7);                                          // T4_823: r=91 op 0, the pets in a PetWindow
        Play.awaitTrue(() -> Play.top() instanceof PetWindow);
        assertEquals(DataLoader.localPlayer.twin.id, ((PetWindow) Play.top()).getSelected().id);
        close();
    }

    @Test(timeout = 60000)
    public void c_newlywedsAreListedBlessedAndWeddingsShown() throws Exception {
        int[] roles = new int[4];
        for (int i = 0; i < roles.length; i++) {
            roles[i] = Play.secondPlayer();
        }
        say(roles[0], "xwedding_apply 0 1099");             // two couples: both partners book the same time
        say(roles[1], "xwedding_apply 0 1099");
        say(roles[2], "xwedding_apply 3 2099");
        say(roles[3], "xwedding_apply 3 2099");
        say(roles[2], "xhome_bless 1");

        for (int i = 0; i < 2; i++) {                       // 新婚玩家列表: bless the first couple; again is refused
            GameCanvas.currentTab = 16;                     // as the invitation list (r=40 type 16) leaves it
            socialRow(3);
            choose(0);
            Play.awaitTrue(() -> Play.top() instanceof MarriageListScreen);
            MarriageListScreen couples = (MarriageListScreen) Play.top();
            assertEquals(2, couples.count());
            assertEquals(1 + i, couples.selectedCouple().kind);
            keyUntil(KEY_5, () -> topType() == 230);
            choose(0);
            Play.awaitTrue(() -> topType() == 210);
            choose(0);
            awaitShown(i == 0 ? "You blessed" : "already");
        }

        for (int i = 0; i < 2; i++) {                       // today's Chinese weddings: go there, first uninvited
            if (i == 1) {
                say(roles[0], "xwedding_invite " + DataLoader.localPlayer.id);
            }
            socialRow(2);
            choose(0);
            Play.awaitTrue(() -> Play.top() instanceof MarriageListView);
            MarriageListView weddings = (MarriageListView) Play.top();
            assertEquals(0, weddings.mode);
            assertEquals(1, weddings.getSelectedItem().status);
            assertEquals(1099, weddings.getSelectedItem().style);
            keyUntil(KEY_5, () -> topType() == 220);
            choose(0);
            awaitShown(i == 0 ? "invitation" : "Welcome");
        }
    }

    /** The fuller marriage and ceremony menus of the clerk (onAction 45) and the matchmaker (44); the usher (51). */
    @Test(timeout = 90000)
    public void d_weddingApplicationAndBlessingsFromTheirMenus() throws Exception {
        npc(15, 11, "Start the wedding again");             // xwedding_restart: no wedding of mine yet
        awaitShown("You hold no wedding today.");
        // the usher, spoken to from below, has turned down to the player
        assertEquals(2, DataLoader.currentMap.findObjectAt((byte) 15, (byte) 11).mode);
        npc(13, 11, "Ready for the wedding");               // xwedding_ready: a guest (invited above) is thanked
        awaitShown("\u8c22\u8c22\u60a8\u7684\u5230\u6765");
        npc(16, 13, "Hold a wedding");                      // 申请举办西式婚礼: the free 10:00 is booked
        Play.awaitTrue(() -> topType() == 211);
        choose(1);
        Play.awaitTrue(() -> Play.top() instanceof MarriageListView);
        MarriageListView times = (MarriageListView) Play.top();
        assertEquals(1, times.mode);
        assertEquals(0, times.getSelectedItem().reserved);
        keyUntil(KEY_5, () -> topType() == 213);
        choose(0);
        awaitShown("You booked the wedding at 10:00");
        npc(14, 13, "Marriage");                            // 我获得的祝福: not married yet
        Play.awaitTrue(() -> topType() == 209);
        choose(2);
        awaitShown("You are not married.");
    }

    /** The herald's invitation list (onAction 46, r=55 type 16): a guest is invited; the priest (47) and candy (48). */
    @Test(timeout = 90000)
    public void e_weddingInvitationsAndCeremony() throws Exception {
        int guest = Play.secondPlayer();
        npc(12, 11, "Invitations");
        Play.awaitTrue(() -> topType() == 214);
        selectPlayer(guest);
        keyUntil(KEY_5, () -> topType() == 81);             // 邀请
        choose(0);
        Play.awaitTrue(() -> topType() == 215);
        choose(0);
        awaitShown("You invited");
        npc(16, 13, "Hold a wedding");                      // 发放请帖 lists the same guests
        Play.awaitTrue(() -> topType() == 211);
        choose(2);
        Play.awaitTrue(() -> topType() == 214);
        selectPlayer(guest);
        close();
        npc(13, 11, "Ready for the wedding");               // the host is asked to start (dialog 216)
        Play.awaitTrue(() -> topType() == 216);
        choose(0);
        awaitShown("The ceremony goes on.");
        npc(14, 11, "Hand out candy");
        awaitShown("You hand out wedding candy");
    }

    @Test(timeout = 60000)
    public void g_gardenPlotsAreBuiltAndShown() throws Exception {
        int[] types = {1, 2, 1};                            // T4_934: build plots 1 and 2; plot 1 again is refused
        String[] answers = {"is built.", "is built.", "built already"};
        for (int i = 0; i < types.length; i++) {
            homeMenu(4);
            Play.awaitTrue(() -> topType() == 150);
            choose(types[i] - 1);
            awaitShown(answers[i]);
        }
        homeMenu(2);                                        // T4_932: the plots page
        Play.awaitTrue(() -> Play.top() instanceof SlotMenu);
        Vector plots = SlotMenu.entries;
        assertEquals(4, plots.size());
        assertEquals(1, ((TaskInfo) plots.elementAt(0)).level);
        assertEquals(1, ((TaskInfo) plots.elementAt(1)).level);
        assertEquals(0, ((TaskInfo) plots.elementAt(2)).level);
        close();
        homeMenu(1);                                        // T4_931: the garden
        Play.awaitTrue(() -> Play.top() instanceof SlotMenu);
        SlotStatus garden = (SlotStatus) Play.get(SlotMenu.class, Play.top(), "source");
        assertTrue(garden.statusText.startsWith(DataLoader.localPlayer.name));
        assertNotNull(garden.entries[3]);
        close();
    }

    /** 进入家园 (T4_26, 家园, row 0): the player moves to the home map; its steward leads back to the field. */
    @Test(timeout = 60000)
    public void f_enterTheHomeAndLeaveIt() throws Exception {
        close();
        homeMenu(0);
        Play.awaitTrue(() -> DataLoader.mapId == 121 && Play.state() == 10 && Play.top() == null);
        assertEquals(10, DataLoader.localPlayer.gridX);
        assertEquals(10, DataLoader.localPlayer.gridY);
        walk(9, 10);
        face(KEY_2, 3);
        WorldTest.talk();
        WorldTest.choose("Back to the field");
        Play.awaitTrue(() -> DataLoader.mapId == 1 && Play.state() == 10 && DataLoader.localPlayer.gridY == 5);
    }

    /** The gardener's store menu (onAction 49) and the bath keeper's hot spring menu (50). */
    @Test(timeout = 120000)
    public void h_storeAndHotSpringUpgradeAndGiveItems() throws Exception {
        for (int i = 0; i < 2; i++) {                       // 获得温泉物品: take the one item, then none is left
            npc(13, 13, "Hot spring");
            Play.awaitTrue(() -> topType() == 223);
            choose(1);
            if (i == 0) {
                Play.awaitTrue(() -> topType() == 225);
                choose(0);
                awaitShown("You took Spring egg");
            } else {
                awaitShown("\u60a8\u5f53\u524d\u6ca1\u6709\u53ef\u83b7\u53d6\u7684\u795d\u798f");
            }
        }
        for (int store = 1; store >= 0; store--) {          // 升级家园仓库 (row 1), 升级家园温泉 (row 0)
            npc(12 + 1 - store, 13, store == 1 ? "Home store" : "Hot spring");
            Play.awaitTrue(() -> topType() == 221 || topType() == 223);
            choose(store);
            Play.awaitTrue(() -> topType() == 222);
            choose(0);
            awaitShown((store == 1 ? "Home store" : "Hot spring") + " is now level 2");
        }
        npc(12, 13, "Home store");                          // 浏览家园仓库: put the herbs in, take them out
        Play.awaitTrue(() -> topType() == 221);
        choose(0);
        Play.awaitTrue(() -> topType() == 219);
        ShopItemScreen store = (ShopItemScreen) Play.top();
        assertEquals(16, GameState.openSlotCount);
        Inventory bag = DataLoader.localPlayer.info;
        int herbs = bag.sumCount(101);
        keyUntil(KEY_8, () -> Play.get(ShopItemScreen.class, store, "focusPanel") == Play.get(ShopItemScreen.class, store, "shopPanel"));
        storeMenu(store, "\u653e\u5165\u5bb6\u5ead\u4ed3\u5e93");
        Play.awaitTrue(() -> store.items.size() == 1 && bag.sumCount(101) == 0);
        assertEquals("Herb", ((Item2) store.items.elementAt(0)).displayName);
        for (int i = 0; i < 12 && store.getSelectedItem() == null; i++) {   // up to the store's first cell
            key(KEY_2);
        }
        storeMenu(store, "\u4ece\u5bb6\u5ead\u4ed3\u5e93\u53d6\u51fa");
        awaitShown("You took Herb from the home store.");
        assertEquals(0, store.items.size());
        Play.awaitTrue(() -> bag.sumCount(101) == herbs);
        close();
    }

    /** The option menu of the store screen's focused cell, and its entry of that label. */
    private static void storeMenu(ShopItemScreen store, String label) throws Exception {
        keyUntil(KEY_5, () -> Play.get(ShopItemScreen.class, store, "popupMenu") != null);
        ListWidget menu = (ListWidget) Play.get(ShopItemScreen.class, store, "popupMenu");
        while (!label.equals(menu.getSelection())) {
            int at = menu.getSelectedIndex();
            keyUntil(KEY_8, () -> menu.getSelectedIndex() != at);
        }
        keyUntil(KEY_5, () -> Play.get(ShopItemScreen.class, store, "popupMenu") == null);
    }

    @Test(timeout = 60000)
    public void i_achievementRewardGivesATitle() throws Exception {
        menu(8, 2);                                         // T4_952: no title yet
        awaitShown("T4_1311");
        menu(8, 3);                                         // T4_951: the achievements
        Play.awaitTrue(() -> Play.top() instanceof FighterListScreen);
        FighterListScreen achievements = (FighterListScreen) Play.top();
        Fighter first = achievements.getSelectedFighter();
        assertEquals(100, first.rate);
        keyUntil(KEY_5, () -> achievements.getSelection() != null);   // T4_124, T4_953: take the reward
        keyUntil(KEY_8, () -> GameUtils.text(953).equals(achievements.getSelection()));
        keyUntil(KEY_5, () -> achievements.getSelection() == null);
        awaitShown("Reward taken");
        close();
        menu(8, 2);
        Play.awaitTrue(() -> topType() == 161);
        Fighter title = (Fighter) ((ListView) Play.top()).getSelectedItem();
        assertEquals(first.id, title.id);
        assertEquals("Newcomer", title.note);
        close();
    }

    /**
     * The captain's mercenary filter (onAction 42, menu 193): the search asks r=45 of the type its sort row
     * names; type 1 (none hired yet) is told, type 2 lists the roles of other accounts (HireScreen).
     */
    @Test(timeout = 60000)
    public void j_mercenaryFilterSearches() throws Exception {
        int other = Play.secondPlayer();
        for (int type = 1; type <= 2; type++) {
            searchMercenaries(type);
            if (type == 1) {
                awaitShown("\u60a8\u8fd8\u6ca1\u6709\u96c7\u4f63");
            }
        }
        Play.awaitTrue(() -> Play.top() instanceof HireScreen);
        Vector offered = (Vector) Play.get(HireScreen.class, Play.top(), "items");
        boolean listed = false;
        for (int i = 0; i < offered.size(); i++) {
            listed |= ((Unit) offered.elementAt(i)).id == other;
        }
        assertTrue(listed);
        close();
    }

    /**
     * T4_146 shows a mercenary's details (PetScreen2 191, its rows built from the unit's frame) and back returns
     * to the list: on the hire screen (reply 45 type 2), then, hired (dialog 197), on the hired list (type 1).
     */
    @Test(timeout = 90000)
    public void k_mercenaryDetailsOnBothLists() throws Exception {
        for (int type = 2; type >= 1; type--) {
            searchMercenaries(type);
            Play.awaitTrue(() -> Play.top() instanceof HireScreen || Play.top() instanceof HireListPanel);
            Screen list = (Screen) Play.top();
            String menu = list instanceof HireScreen ? "menu" : "popupMenu";
            listMenu(list, menu, GameUtils.text(146));
            Play.awaitTrue(() -> Play.top() instanceof PetScreen2);
            assertNotNull(Play.get(PetScreen2.class, Play.top(), "attributeValues"));
            Unit role = ((PetScreen2) Play.top()).pet;                  // a role of level 1, its hp and mp full
            assertEquals("1 100/100 50/50", role.getStat((byte) 10) + " " + role.getStat((byte) 0) + "/"
                    + role.getStat((byte) 2) + " " + role.getStat((byte) 1) + "/" + role.getStat((byte) 3));
            keyUntil(RIGHT_SOFT, () -> Play.top() == list);
            if (type == 2) {
                listMenu(list, menu, GameUtils.text(54) + "\u96c7\u4f63");
                Play.awaitTrue(() -> topType() == 197);
                while (!GameUtils.text(54).equals(((ListWidget) Play.top()).getSelection())) {
                    key(KEY_8);
                }
                key(KEY_5);
                awaitShown("You hired");
            }
            close();
        }
    }

    /** The captain's filter (menu 193) with its sort row (排序方式, row 5) stepped to type, then its search (row 0). */
    private static void searchMercenaries(int type) throws Exception {
        npc(16, 11, "Mercenaries");
        Play.awaitTrue(() -> topType() == 193);
        ListWidget filter = (ListWidget) Play.top();
        while (filter.getSelectedIndex() < 5) {
            int at = filter.getSelectedIndex();
            keyUntil(KEY_8, () -> filter.getSelectedIndex() != at);
        }
        while (GameUtils.defaultFlags[4] != type) {
            byte now = GameUtils.defaultFlags[4];
            keyUntil(KEY_5, () -> GameUtils.defaultFlags[4] != now);
        }
        assertEquals(1, Play.shown(193));
        ListWidget sorted = (ListWidget) Play.top();
        while (sorted.getSelectedIndex() > 0) {
            int at = sorted.getSelectedIndex();
            keyUntil(KEY_2, () -> sorted.getSelectedIndex() != at);
        }
        keyUntil(KEY_5, () -> Play.top() != sorted);
    }

    /** Key 5 on a list opens its own menu (the list's field of that name); the entry with that label is chosen. */
    private static void listMenu(Screen list, String field, String label) throws Exception {
        keyUntil(KEY_5, () -> Play.get(list.getClass(), list, field) != null);
        ListWidget menu = (ListWidget) Play.get(list.getClass(), list, field);
        while (!label.equals(menu.getSelection())) {
            String at = menu.getSelection();
            keyUntil(KEY_8, () -> !menu.getSelection().equals(at));
        }
        keyUntil(KEY_5, () -> Play.get(list.getClass(), list, field) != menu);
    }

    /** Reply readers of these jobs on a refusal, the ids a hire sends, and the players of the guest list. */
    @Test(timeout = 30000)
    public void readersOnRefusalAndMercenaryIds() throws Exception {
        int pid = DataLoader.localPlayer.id;
        assertEquals(-1, GameState.parseAchievements(Play.request("r=107&pid=" + pid + "&type=9&page=0&psize=10"), new Vector()));
        assertEquals("No such list.", GameUtils.statusText);
        assertEquals(-1, GameState.parseWeddingList(Play.request("r=50&pid=" + pid + "&type=2&id=7&page=-1"), new Vector()));
        assertEquals("No such wedding.", GameUtils.statusText);
        int other = Play.secondPlayer();
        Vector hire = new Vector();
        GameState.parseMercenaries(Play.request("r=45&pid=" + pid + "&type=2&page=0&psize=20&f=0&sort=0"), hire);
        Unit offered = null;
        for (int i = 0; i < hire.size(); i++) {
            if (((Unit) hire.elementAt(i)).id == other) {
                offered = (Unit) hire.elementAt(i);
            }
        }
        assertNotNull(offered);
        assertEquals(other, offered.templateId);
        assertEquals(other, offered.soldierId);
        Vector guests = new Vector();                       // reply 55: players (Unit, the class its lists take) by name
        DataLoader.loadItems(Play.request("r=55&pid=" + pid + "&type=9&sort=0&page=0&psize=20&f=0"), guests);
        assertEquals(0, guests.size());
        DataLoader.loadItems(Play.request("r=55&pid=" + pid + "&type=16&sort=0&page=0&psize=20&f=0"), guests);
        Unit guest = (Unit) guests.lastElement();
        assertEquals(other, guest.id);
        assertEquals(offered.name, guest.name);
    }
}
