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

    /** Main menu entry position (0-8), then the sub-menu row; ends with the chosen row sent. */
    private static void menu(int entry, int row) throws Exception {
        key(KEY_1);
        for (int i = 0; i < entry; i++) {
            key(KEY_8);
        }
        key(KEY_5);
        for (int i = 0; i < row; i++) {
            key(KEY_8);
        }
        key(KEY_5);
    }

    /** The home menu (T4_26, 家园) and its row. */
    private static void homeMenu(int row) throws Exception {
        menu(8, 1);
        for (int i = 0; i < row; i++) {
            key(KEY_8);
        }
        key(KEY_5);
    }

    /** A key press, quicker than Play.press. */
    private static void key(int code) throws Exception {
        MainMidlet.gameCanvas.keyPressed(code);
        Thread.sleep(60);
        MainMidlet.gameCanvas.keyReleased(code);
        Thread.sleep(160);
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
            key(KEY_5);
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
        key(RIGHT_SOFT);
        menu(3, 1);                                         // T4_792
        Play.awaitTrue(() -> Play.top() instanceof SkillPanel);
        assertEquals(39, ((SkillPanel) Play.top()).type);
        assertEquals(2, Unit2.countPoolB());
        key(RIGHT_SOFT);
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

        key(KEY_7);                                  // social panel, tab 1, row 3: 新婚玩家列表
        Play.awaitTrue(() -> Play.top() instanceof SocialPanel);
        key(KEY_4);
        key(KEY_4);
        for (int i = 0; i < 3; i++) {
            key(KEY_8);
        }
        key(KEY_5);
        key(KEY_5);
        Play.awaitTrue(() -> Play.top() instanceof MarriageListScreen);
        MarriageListScreen couples = (MarriageListScreen) Play.top();
        assertEquals(2, couples.count());
        assertEquals(1, couples.selectedCouple().kind);     // the first couple's blessings
        for (int i = 0; i < 2; i++) {                       // bless it; the second time is refused
            key(KEY_5);
            key(KEY_5);
            Play.awaitTrue(() -> topType() == 210);
            key(KEY_5);
            awaitShown(i == 0 ? "You blessed" : "already");
            if (i == 0) {
                key(KEY_7);
                key(KEY_4);
                key(KEY_4);
                for (int j = 0; j < 3; j++) {
                    key(KEY_8);
                }
                key(KEY_5);
                key(KEY_5);
                Play.awaitTrue(() -> Play.top() instanceof MarriageListScreen);
                assertEquals(2, ((MarriageListScreen) Play.top()).selectedCouple().kind);
            }
        }

        key(KEY_7);                                  // row 2: today's Chinese weddings
        key(KEY_4);
        key(KEY_4);
        key(KEY_8);
        key(KEY_8);
        key(KEY_5);
        key(KEY_5);
        Play.awaitTrue(() -> Play.top() instanceof MarriageListView);
        MarriageListView weddings = (MarriageListView) Play.top();
        assertEquals(0, weddings.mode);
        WeddingRecord first = weddings.getSelectedItem();
        assertEquals(1, first.status);
        assertEquals(1099, first.style);
        key(KEY_5);                                  // going there without an invitation
        key(KEY_5);
        awaitShown("invitation");
        say(roles[0], "xwedding_invite " + DataLoader.localPlayer.id);
        key(KEY_7);
        key(KEY_4);
        key(KEY_4);
        key(KEY_8);
        key(KEY_8);
        key(KEY_5);
        key(KEY_5);
        Play.awaitTrue(() -> Play.top() instanceof MarriageListView);
        key(KEY_5);
        key(KEY_5);
        awaitShown("Welcome");
    }

    @Test(timeout = 60000)
    public void j20GardenPlotsAreBuiltAndShown() throws Exception {
        for (int type = 1; type <= 2; type++) {             // T4_934: build plots 1 and 2
            homeMenu(4);
            Play.awaitTrue(() -> topType() == 150);
            for (int i = 1; i < type; i++) {
                key(KEY_8);
            }
            key(KEY_5);
            awaitShown("is built.");
        }
        homeMenu(4);                                        // plot 1 again: refused
        Play.awaitTrue(() -> topType() == 150);
        key(KEY_5);
        awaitShown("built already");

        homeMenu(2);                                        // T4_932: the plots page
        Play.awaitTrue(() -> Play.top() instanceof SlotMenu);
        Vector plots = SlotMenu.entries;
        assertEquals(4, plots.size());
        assertEquals(1, ((TaskInfo) plots.elementAt(0)).level);
        assertEquals(1, ((TaskInfo) plots.elementAt(1)).level);
        assertEquals(0, ((TaskInfo) plots.elementAt(2)).level);
        key(RIGHT_SOFT);                             // the home menu stays open: up to T4_931
        Play.awaitTrue(() -> !(Play.top() instanceof SlotMenu));
        key(50);
        key(KEY_5);
        Play.awaitTrue(() -> Play.top() instanceof SlotMenu);
        SlotStatus garden = (SlotStatus) Play.get(SlotMenu.class, Play.top(), "source");
        assertTrue(garden.statusText.startsWith("guest"));
        assertNotNull(garden.entries[3]);
        key(RIGHT_SOFT);
        while (Play.top() != null) {                        // 4 closes the menus
            key(KEY_4);
        }
    }

    /** The store and hot spring menus open from an NPC's step (onAction 49 and 50); the test calls it as the step does. */
    @Test(timeout = 60000)
    public void j20StoreAndHotSpringUpgradeAndGiveItems() throws Exception {
        MainMidlet.gameCanvas.onAction((short) 50);         // 获得温泉物品: take the one item, then none is left
        for (int i = 0; i < 2; i++) {
            Play.awaitTrue(() -> topType() == 223);
            key(KEY_8);
            key(KEY_5);
            if (i == 0) {
                Play.awaitTrue(() -> topType() == 225);
                key(KEY_5);
                awaitShown("You took Spring egg");
                MainMidlet.gameCanvas.onAction((short) 50);
            } else {
                awaitShown("\u60a8\u5f53\u524d\u6ca1\u6709\u53ef\u83b7\u53d6\u7684\u795d\u798f");
            }
        }
        for (short npc = 49; npc <= 50; npc++) {            // 升级家园仓库 (row 1), 升级家园温泉 (row 0)
            MainMidlet.gameCanvas.onAction(npc);
            Play.awaitTrue(() -> topType() == 221 || topType() == 223);
            if (npc == 49) {
                key(KEY_8);
            }
            key(KEY_5);
            Play.awaitTrue(() -> topType() == 222);
            key(KEY_5);
            awaitShown((npc == 49 ? "Home store" : "Hot spring") + " is now level 2");
        }
        MainMidlet.gameCanvas.onAction((short) 49);         // 浏览家园仓库
        Play.awaitTrue(() -> topType() == 221);
        key(KEY_5);
        Play.awaitTrue(() -> topType() == 219);
        while (Play.top() != null) {
            key(RIGHT_SOFT);
        }
    }

    @Test(timeout = 60000)
    public void j21AchievementRewardGivesATitle() throws Exception {
        menu(8, 2);                                         // T4_952: no title yet
        awaitShown("T4_1311");
        menu(8, 3);                                         // T4_951: the achievements
        Play.awaitTrue(() -> Play.top() instanceof FighterListScreen);
        Fighter first = ((FighterListScreen) Play.top()).getSelectedFighter();
        assertEquals(100, first.rate);
        key(KEY_5);                                  // T4_124, T4_953: take the reward
        key(KEY_8);
        key(KEY_5);
        awaitShown("Reward taken");
        key(RIGHT_SOFT);
        menu(8, 2);
        Play.awaitTrue(() -> topType() == 161);
        Fighter title = (Fighter) ((ListView) Play.top()).getSelectedItem();
        assertEquals(first.id, title.id);
        assertEquals("Newcomer", title.note);
        key(RIGHT_SOFT);
    }
}
