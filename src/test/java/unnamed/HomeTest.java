package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
 * Pets, marriage and weddings, the home and garden, mercenaries and records (issue 13), played from the
 * world map against the stand-in server; other players act through the requests their client sends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeTest {

    private static final int KEY_1 = 49, KEY_4 = 52, KEY_5 = 53, KEY_7 = 55, KEY_8 = 56, RIGHT_SOFT = -7;

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
        Play.quickStart();
    }

    /** A key press, quicker than Play.press. */
    private static void key(int code) throws Exception {
        MainMidlet.gameCanvas.keyPressed(code);
        Thread.sleep(40);
        MainMidlet.gameCanvas.keyReleased(code);
        Thread.sleep(60);
    }

    /** Presses a key until done holds (a press made while the game is busy can be lost). */
    private static void keyUntil(int code, Play.Check done) throws Exception {
        for (int tries = 0; tries < 8 && !done.holds(); tries++) {
            key(code);
            for (long end = System.currentTimeMillis() + 1200; System.currentTimeMillis() < end && !done.holds(); ) {
                Thread.sleep(40);
            }
        }
        assertTrue("key " + code + " had no effect", done.holds());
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

    /** A text command as the client sends it: r=12 msg = hex of the UTF-16 text. */
    private static void say(int pid, String command) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : command.getBytes(StandardCharsets.UTF_16BE)) {
            hex.append(String.format("%02x", b));
        }
        Play.request("r=12&pid=" + pid + "&msg=" + hex);
    }

    @Test(timeout = 60000)
    public void j17PetStatusAndSkills() throws Exception {
        Unit2 pet = DataLoader.localPlayer.twin;
        assertNotNull("the player record carries a pet", pet);
        menu(3, 0);                                         // T4_782 → T4_791
        Play.awaitTrue(() -> Play.top() instanceof PetScreen2);
        PetScreen2 status = (PetScreen2) Play.top();
        assertEquals(38, status.type);
        assertEquals(pet.id, ((Unit) Play.get(PetScreen2.class, status, "pet")).id);
        close();
        menu(3, 1);                                         // T4_792
        Play.awaitTrue(() -> Play.top() instanceof SkillPanel);
        assertEquals(39, ((SkillPanel) Play.top()).type);
        assertEquals(2, Unit2.countPoolB());
        close();
    }

    @Test(timeout = 60000)
    public void j18NewlywedsAreListedBlessedAndWeddingsShown() throws Exception {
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

    /** The fuller marriage and ceremony menus open from an NPC's step (onAction 44 and 45), called as the step does. */
    @Test(timeout = 60000)
    public void j18WeddingApplicationAndBlessingsFromTheirMenus() throws Exception {
        MainMidlet.gameCanvas.onAction((short) 45);         // 申请举办西式婚礼: the free 10:00 is booked
        Play.awaitTrue(() -> topType() == 211);
        choose(1);
        Play.awaitTrue(() -> Play.top() instanceof MarriageListView);
        MarriageListView times = (MarriageListView) Play.top();
        assertEquals(1, times.mode);
        assertEquals(0, times.getSelectedItem().reserved);
        keyUntil(KEY_5, () -> topType() == 213);
        choose(0);
        awaitShown("You booked the wedding at 10:00");
        MainMidlet.gameCanvas.onAction((short) 44);         // 我获得的祝福: not married yet
        Play.awaitTrue(() -> topType() == 209);
        choose(2);
        awaitShown("You are not married.");
    }

    @Test(timeout = 60000)
    public void j20GardenPlotsAreBuiltAndShown() throws Exception {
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

    /** The store and hot spring menus open from an NPC's step (onAction 49 and 50); the test calls it as the step does. */
    @Test(timeout = 60000)
    public void j20StoreAndHotSpringUpgradeAndGiveItems() throws Exception {
        for (int i = 0; i < 2; i++) {                       // 获得温泉物品: take the one item, then none is left
            MainMidlet.gameCanvas.onAction((short) 50);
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
        for (short npc = 49; npc <= 50; npc++) {            // 升级家园仓库 (row 1), 升级家园温泉 (row 0)
            MainMidlet.gameCanvas.onAction(npc);
            Play.awaitTrue(() -> topType() == 221 || topType() == 223);
            choose(npc == 49 ? 1 : 0);
            Play.awaitTrue(() -> topType() == 222);
            choose(0);
            awaitShown((npc == 49 ? "Home store" : "Hot spring") + " is now level 2");
        }
        MainMidlet.gameCanvas.onAction((short) 49);         // 浏览家园仓库
        Play.awaitTrue(() -> topType() == 221);
        choose(0);
        Play.awaitTrue(() -> topType() == 219);
        close();
    }

    @Test(timeout = 60000)
    public void j21AchievementRewardGivesATitle() throws Exception {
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

    /** Reply readers of these jobs on a refusal, and the ids a hire sends. */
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
    }
}
