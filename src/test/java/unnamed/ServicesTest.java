package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mi.MainMidlet;

/**
 * The main menu, settings, payment, account and title jobs as a new player does them, against the stand-in
 * server: one emulator for the class, the methods in name order (the account is bound before it pays, and
 * the last one goes back to the title).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {

    @BeforeClass
    public static void startOnce() throws Exception {
        Play.start();
        Play.quickStart();
    }

    /** A key as Play.press gives it, with shorter pauses (the game reads keys every 50 ms tick). */
    private static void press(int key) throws InterruptedException {
        MainMidlet.gameCanvas.keyPressed(key);
        Thread.sleep(100);
        MainMidlet.gameCanvas.keyReleased(key);
        Thread.sleep(200);
    }

    /** From the world map: key 1, then for each index but the last a sub-menu (key 6), the last one chosen (key 5). */
    private static void choose(int... path) throws Exception {
        press(49);
        for (int i = 0; i < path.length; i++) {
            for (int j = 0; j < path[i]; j++) {
                press(56);
            }
            press(i < path.length - 1 ? 54 : 53);
        }
    }

    private static ListWidget list() throws Exception {
        Play.awaitTrue(() -> Play.top() instanceof ListWidget);
        return (ListWidget) Play.top();
    }

    private static int count(ListWidget list) throws Exception {
        return (Integer) Play.get(ListWidget.class, list, "itemCount");
    }

    private static String messageTitle() throws Exception {
        Play.awaitTrue(() -> Play.top() instanceof MessageBox);
        String[] title = (String[]) Play.get(MessageBox.class, Play.top(), "titleLines");
        return title == null ? null : String.join("", title);
    }

    /** Closes the lists left open (the right soft key closes a list). */
    private static void closeLists() throws Exception {
        for (int i = 0; i < 8 && Play.top() instanceof ListWidget; i++) {
            press(-7);
        }
        assertNull(Play.top());
    }

    /** Back from the chat form the program shows after a form request, to the canvas. */
    private static void toCanvas() throws Exception {
        Play.awaitTrue(() -> MainMidlet.display.getCurrent() instanceof javax.microedition.lcdui.Form);
        Play.submit("cmdCancel2");
        Play.awaitTrue(() -> MainMidlet.display.getCurrent() == MainMidlet.gameCanvas);
    }

    @Test(timeout = 60000)
    public void a_mainMenuEntriesOpenTheirMenus() throws Exception {
        press(49);
        ListWidget main = list();
        assertEquals(59, main.type);
        assertEquals(9, count(main));
        // entries with a sub-menu: T4_0, T4_2, T4_782, T4_4, T4_5, T4_26 (T4_65's categories are the trade job's)
        int[] withSubMenu = {0, 2, 3, 4, 5, 8};
        int at = 0;
        for (int entry : withSubMenu) {
            for (; at < entry; at++) {
                press(56);
            }
            press(54);
            assertNotEquals(main, Play.top());
            assertTrue(count(list()) > 0);
            press(52);
            Play.awaitTrue(() -> Play.top() == main);
        }
        press(52);
        Play.awaitTrue(() -> Play.top() == null);

        // a dead player's menu and the menu of a player in state 3: filled, and key 2 moves in them
        Unit me = DataLoader.localPlayer;
        short hp = me.hp;
        me.hp = 0;
        press(49);
        assertEquals(GameUtils.text(112), list().getSelection());
        press(50);
        assertEquals(GameUtils.text(68), list().getSelection());
        press(52);
        me.hp = hp;
        me.tier = 3;
        press(49);
        assertEquals(GameUtils.text(1009), list().getSelection());
        press(50);
        assertEquals(GameUtils.text(26), list().getSelection());
        press(52);
        me.tier = 0;
        Play.awaitTrue(() -> Play.top() == null);
        assertEquals(10, Play.state());
    }

    @Test(timeout = 60000)
    public void b_settingsAreKeptInMmo2() throws Exception {
        byte music = DataLoader.music;
        choose(4, 3, 7);                       // T4_4, T4_6, T4_22: the display and sound rows
        assertEquals(124, list().type);
        press(56);
        press(56);
        press(56);
        press(54);                        // row 3, the music, changes
        assertNotEquals(music, DataLoader.music);
        assertEquals(1, Play.shown(124));      // the panel is built again in place of the old one
        for (int i = 0; i < 3; i++) {
            press(50);
        }
        press(53);                        // T4_54 saves
        closeLists();
        boolean refresh = GameUtils.autoRefresh;
        choose(4, 3, 0);                       // T4_115: auto refresh
        assertEquals(27, list().type);
        press(50);
        press(53);
        assertNotEquals(refresh, GameUtils.autoRefresh);
        press(56);
        press(53);                        // T4_54 saves
        closeLists();

        choose(4, 3, 2);                       // T4_133: a full refresh (r=13) keeps the map drawn
        Thread.sleep(1500);
        assertTrue((Boolean) Play.get(TileMap.class, DataLoader.currentMap, "bufferReady"));

        // what the next start reads back from mmo2
        DataLoader.music = music;
        GameUtils.autoRefresh = refresh;
        GameUtils.loadSettings();
        assertNotEquals(music, DataLoader.music);
        assertNotEquals(refresh, GameUtils.autoRefresh);
    }

    @Test(timeout = 60000)
    public void c_guestBindsAccountAndNewName() throws Exception {
        choose(4, 5);                          // T4_74: a guest's mail box asks it to bind the account first
        Play.awaitTrue(() -> Play.top() instanceof MailListScreen);
        press(56);
        press(56);
        press(53);                             // the player mail box: prompt 106
        press(53);                             // T4_694: r=69, the binding form, the mail boxes closed
        Play.submit("cmdOk", "a b");
        assertEquals(GameUtils.text(1075), Play.alert());
        Play.submit("cmdOk", "hero01");        // r=68 step 1: the account id
        Play.awaitTrue(() -> "hero01".equals(DataLoader.userName));
        Play.submit("cmdOk", GameUtils.text(1153) + "x");
        assertEquals(GameUtils.text(1079), Play.alert());
        Play.submit("cmdOk", "Hero");          // r=68 step 2: the role's name, told back in a GM line
        toCanvas();
        Play.awaitTrue(() -> "Hero".equals(DataLoader.localPlayer.name));
        Play.awaitTrue(() -> Play.top() instanceof SocialPanel);   // the account panel
        press(-7);
        Play.awaitTrue(() -> Play.top() != null && !(Play.top() instanceof SocialPanel));
        press(-7);                        // and the prompt after it
        choose(4, 3, 6);                       // T4_1147 on the bound account: its name and password
        Play.awaitTrue(() -> Play.top() instanceof SocialPanel);
        assertTrue(((String) Play.get(GameCanvas.class, null, "helpText")).endsWith(ColoredText.wrapColor(DataLoader.hintText, 16711680)));
        press(-7);
    }

    @Test(timeout = 60000)
    public void d_paymentEndsUnpaid() throws Exception {
        Play.awaitTrue(() -> Play.top() == null);
        int gold = DataLoader.localPlayer.fireAffinity;
        choose(0, 0);                          // T4_0, T4_752: r=87 channel list
        assertEquals(29, list().type);
        press(53);                        // the payment client never pays
        assertEquals(GameUtils.text(0), messageTitle());
        press(53);
        closeLists();
        choose(4, 7);                          // T4_780: r=56
        assertEquals(GameUtils.text(780), messageTitle());
        press(53);
        choose(0, 2);                          // T4_143: the currency exchange form
        Play.submit("cmdOk", "100000");
        assertTrue(Play.alert().startsWith(GameUtils.text(1013)));
        Play.submit("cmdOk", "50");
        assertEquals(66, list().type);
        press(53);
        assertEquals(GameUtils.text(360) + " 50", messageTitle());
        press(53);
        assertEquals(gold, DataLoader.localPlayer.fireAffinity);
    }

    @Test(timeout = 60000)
    public void e_protectionLockAndSecurity() throws Exception {
        Play.awaitTrue(() -> Play.top() == null);
        choose(4, 3, 3);                       // T4_959: the lock, not set yet
        assertEquals(138, list().type);
        press(53);
        Play.submit("cmdOk", "secret1", "secret2");
        assertEquals(GameUtils.text(1327), Play.alert());
        Play.submit("cmdOk", "secret1", "secret1");   // r=28 type 1
        Play.awaitTrue(() -> Play.top() instanceof ListWidget && ((ListWidget) Play.top()).type == 140);
        assertTrue(GameUtils.hasAlertBit() && GameUtils.hasStatusBit());
        press(56);
        press(53);
        closeLists();
        choose(4, 3, 3);                       // opened this session: the on/off menu
        assertEquals(139, list().type);
        press(53);                        // off
        assertEquals(1, Play.shown(139));
        press(50);
        press(53);                        // T4_54 sends it (r=28 type 4)
        Play.awaitTrue(() -> !GameUtils.hasStatusBit());
        closeLists();

        choose(4, 3, 4);                       // T4_761: r=58, the SMS binding is reported not sent
        Play.awaitTrue(() -> Play.top() instanceof ListWidget && ((ListWidget) Play.top()).type == 105);
        press(56);
        press(53);
        Play.awaitTrue(() -> Play.top() instanceof MessageBox);
        press(53);
    }

    @Test(timeout = 90000)
    public void f_titleEntriesAndARefusedLogin() throws Exception {
        Play.awaitTrue(() -> Play.top() == null);
        choose(4, 3, 9);                       // T4_28: back to the title
        Play.awaitState(1);

        // the title's help and touch settings; the touch mode is kept in mmo2
        for (int i = 0; i < 4; i++) {
            press(56);
        }
        press(53);                             // T4_1006: help
        assertEquals(GameUtils.text(1006), messageTitle());
        for (int i = 0; i < 30 && Play.top() != null; i++) {
            press(53);                         // page by page to its end
        }
        assertNull(Play.top());
        press(50);
        press(53);                             // 触摸设定: the touch help over the touch and keypad panel
        messageTitle();
        for (int i = 0; i < 30 && Play.top() instanceof MessageBox; i++) {
            press(53);
        }
        assertEquals(35, list().type);
        byte touch = GameUtils.touchKeypadMode;
        press(56);
        press(53);                             // touch mode 2
        assertEquals(1, Play.shown(35));
        press(50);
        press(53);                             // T4_54 applies and saves it
        Play.awaitTrue(() -> GameUtils.touchKeypadMode != touch);
        closeLists();
        GameUtils.touchKeypadMode = touch;
        GameUtils.loadSettings();
        assertNotEquals(touch, GameUtils.touchKeypadMode);

        // the account's password was changed elsewhere, so the stored one is refused
        Play.request("r=68&op=4&pid=" + DataLoader.localPlayer.id + "&opwd=" + DataLoader.hintText + "&pwd=other1");
        for (int i = 0; i < 3; i++) {
            press(50);
        }
        press(53);                             // T4_1201: the login panel
        Play.awaitState(6);
        for (int i = 0; i < 3; i++) {
            press(56);
        }
        press(53);                             // T4_1070: the server list
        Play.awaitTrue(() -> Play.top() instanceof ExpandableMenu);
        press(53);                             // r=60 refused
        Play.awaitTrue(() -> Play.top() instanceof MessageBox);
        press(53);                             // closing the refusal leaves the server list over the title
        Play.awaitTrue(() -> Play.top() instanceof ExpandableMenu);
        Thread.sleep(1500);
        assertEquals(1, Play.state());
    }

    private static byte[] refusal(int type, boolean typed, String text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeByte(type);
        if (typed) {
            out.writeByte(1);
        }
        out.writeShort(-1);
        out.writeUTF(text);
        return b.toByteArray();
    }

    /** The readers of these jobs on a refusal: a negative result and the server's text for the message. */
    @Test
    public void g_readersTakeTheServersRefusals() throws Exception {
        assertTrue(DataLoader.parseStringTable(refusal(87, false, "no channel"), new Vector(), new StringBuffer()) < 0);
        assertEquals("no channel", GameUtils.statusText);
        assertTrue(DataLoader.parseLogin(refusal(60, false, "wrong password")) < 0);
        assertEquals("wrong password", GameUtils.statusText);
        assertTrue(DataLoader.parseTitle(refusal(68, true, "id taken")) < 0);
        assertEquals("id taken", GameUtils.statusText);
        assertTrue(DataLoader.parseStatus(refusal(28, false, "wrong lock password")) < 0);
        assertEquals("wrong lock password", GameUtils.statusText);
    }
}
