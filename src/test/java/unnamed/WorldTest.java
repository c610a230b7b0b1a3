package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mi.MainMidlet;

/**
 * The world jobs played as a user does: chat on the channels, the NPCs' dialogue and services,
 * monsters, teleports, the world-map screen and travel, against the stand-in server's
 * table of NPCs (stubs/server/World.java). The methods run in name order; each starts where the
 * last one left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    static final int TICKET = 46578, HERB = 46579;
    /** The second player (a_ starts it); its role id. */
    static int other;

    @BeforeClass
    public static void startAndEnter() throws Exception {
        Play.start();
        Play.quickStart();
        while (Play.top() != null) {
            Play.press(-7);
        }
    }

    @Test(timeout = 60000)
    public void a_chatLinesReachThePlayersOfTheChannel() throws Exception {
        other = Play.secondPlayer();
        // key # opens the chat form; a blank line is not sent, a line on the area channel comes back to both
        Play.press(35);
        Play.awaitTrue(() -> MainMidlet.display.getCurrent() == Play.get(GameCanvas.class, null, "activeForm"));
        send("  ");
        assertTrue("a blank line leaves the form open", MainMidlet.display.getCurrent() == Play.get(GameCanvas.class, null, "activeForm"));
        send("hello field");
        Play.awaitTrue(() -> heard('t', "hello field") != null);
        String name = heard('t', "hello field").label;
        assertTrue(said(Play.request("r=12&pid=" + other + "&d=&t=0&b=0&msg="), "thello field"));

        // the other player's world line and whisper reach this player; a whisper to no one is answered
        Play.request("r=12&pid=" + other + "&d=&t=0&b=0&msg=" + msg(".\u4e16.hi world"));
        Play.request("r=12&pid=" + other + "&d=&t=0&b=0&msg=" + msg(".\u5bc6" + name + " psst"));
        Play.awaitTrue(() -> heard('q', "hi world") != null && heard('m', "psst") != null);
        assertTrue(said(Play.request("r=12&pid=" + other + "&d=&t=0&b=0&msg=" + msg(".\u5bc6nobody psst")),
                "xNo player named nobody."));
    }

    @Test(timeout = 60000)
    public void b_npcsAndMonstersStandOnTheMapAndAMonsterStartsItsBattle() throws Exception {
        Play.awaitTrue(() -> DataLoader.currentMap.objects.length >= 4);
        Hero wolf = DataLoader.currentMap.findObjectAt((byte) 8, (byte) 9);
        assertNotNull("the monster's sprite is loaded", wolf.frame);
        assertEquals(1, wolf.kind);
        walkTo(8, 8);
        face(56, 2);
        Play.press(53);
        // the monster's tree sets its battle group, state 27 sends the battle's command with r=13, and the battle
        // opens (CombatTest plays it); fleeing (key 0, T4_13) brings the player back to the map
        Play.awaitTrue(() -> DataLoader.activeSlot2 == 1 && Play.state() == 21 && Step.instance == null);
        Play.awaitTrue(CombatTest::menuUp);
        Play.press(48);
        Play.awaitState(10);
        closeAll();
    }

    @Test(timeout = 60000)
    public void c_worldMapTravelWithoutATicketIsRefused() throws Exception {
        travelTo("Second field");
        Play.awaitTrue(() -> GameUtils.text(1262).equals(message()));
        closeAll();
        assertEquals(1, DataLoader.mapId);
    }

    @Test(timeout = 90000)
    public void d_npcServicesGiveItemsAndStats() throws Exception {
        walkTo(3, 5);
        face(52, 1);
        talk();
        choose("Errands");
        choose("Fair exchange");
        choose(GameUtils.text(87));
        finish();
        assertEquals(0, DataLoader.localPlayer.info.sumCount(TICKET));
        assertTrue("the exchange waits for a ticket", Slot.isFlagged(102) && !Slot.isMarked(102));

        walkTo(5, 4);
        face(50, 3);
        talk();
        choose("Errands");
        choose("A gift");
        choose(GameUtils.text(87));
        finish();
        Play.awaitTrue(() -> DataLoader.localPlayer.info.sumCount(TICKET) == 2);
        assertEquals(50, DataLoader.localPlayer.getStat((byte) 16));
        assertTrue(Slot.isMarked(101));

        walkTo(3, 5);
        face(52, 1);
        talk();
        choose(GameUtils.text(324));
        choose("Herb");
        choose(GameUtils.text(692));
        choose(GameUtils.text(691));
        finish();
        Play.awaitTrue(() -> DataLoader.localPlayer.info.sumCount(HERB) == 2);
        assertEquals(1, DataLoader.localPlayer.info.sumCount(TICKET));
        assertTrue(Slot.isMarked(102));
    }

    @Test(timeout = 60000)
    public void e_worldMapTravelAndAnNpcsTeleportChangeTheMap() throws Exception {
        travelTo("Second field");
        Play.awaitTrue(() -> DataLoader.mapId == 12 && Play.top() == null);
        assertEquals(4, DataLoader.localPlayer.gridX);
        Play.awaitTrue(() -> DataLoader.localPlayer.info.sumCount(TICKET) == 0);
        assertNull(DataLoader.getObject(other));
        // the other player follows by travel and is handed on here; its teleport back (r=13, type 4) takes it away
        Play.request("r=15&pid=" + other + "&teleport=12&type=2&d=");
        Play.awaitTrue(() -> DataLoader.getObject(other) != null);
        Play.request("r=13&pid=" + other + "&d=" + String.format("%08x", other) + "0400000001050500");
        Play.awaitTrue(() -> DataLoader.getObject(other) == null);

        walkTo(4, 4);
        face(50, 3);
        talk();
        choose("Back to the field");
        Play.awaitTrue(() -> DataLoader.mapId == 1 && Play.state() == 10 && DataLoader.currentMap.objects.length >= 4);
        assertEquals(5, DataLoader.localPlayer.gridX);
        assertEquals(5, DataLoader.localPlayer.gridY);
    }

    @Test(timeout = 60000)
    public void f_theHistoryListsTheLinesAndAWhisperGoesBackToASender() throws Exception {
        Play.press(49);
        pickMenu(GameUtils.text(4));
        pickMenu(GameUtils.text(134));
        Play.awaitTrue(() -> Play.top() instanceof RecentListScreen);
        RecentListScreen history = (RecentListScreen) Play.top();
        Vector lines = (Vector) Play.get(RecentListScreen.class, history, "items");
        assertTrue(lines.contains(heard('t', "hello field")) && lines.contains(heard('m', "psst")));
        for (int i = 0; i < 10 && !"qhi world".equals(history.getSelectedItem().suffix); i++) {
            Play.press(56);
        }
        Play.press(53);
        pickMenu(GameUtils.text(64));
        Play.awaitTrue(() -> MainMidlet.display.getCurrent() == Play.get(GameCanvas.class, null, "activeForm"));
        send("psst back");
        Play.awaitTrue(() -> heard('m', "psst back") != null);
        assertTrue(said(Play.request("r=12&pid=" + other + "&d=&t=0&b=0&msg="), "mpsst back"));
    }

    @Test(timeout = 90000)
    public void h_theScribesHelpListsThePagesAndATopicShowsItsText() throws Exception {
        closeAll();
        walkTo(3, 8);
        face(56, 2);
        talk();
        choose("Help");
        for (int row = 0; row < 2; row++) {     // table 74 (r=96 hid 0), a topic's page (r=96 hid = its id)
            Play.awaitTrue(() -> Play.top() instanceof ListView && ((ListView) Play.top()).type == 74);
            for (int i = 0; i < row; i++) {
                Play.press(56);
            }
            Play.press(53);
            String text = row == 0 ? "Hold 2/4/6/8" : "A travel ticket";
            Play.awaitTrue(() -> message() != null && message().startsWith(text));
            Play.press(53);
        }
        closeAll();
    }

    @Test
    public void i_theRewardsAndTheTicketUsedAreKeptInTheServersBag() throws Exception {
        // the items block (b=16) of the world state the next login reads: two herbs, no ticket
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                Play.request("r=13&pid=" + DataLoader.localPlayer.id + "&b=16")));
        in.skipBytes(25);
        int herbs = 0;
        int tickets = 0;
        for (int n = in.readByte(); n > 0; n--) {
            Item2 item = DataLoader.readItem(in);
            herbs += item.itemId == HERB ? item.count : 0;
            tickets += item.itemId == TICKET ? item.count : 0;
        }
        assertEquals(2, herbs);
        assertEquals(0, tickets);
    }

    @Test
    public void g_itemDetailReplyIsReadAndAnUnknownItemRefused() throws Exception {
        Vector items = new Vector();
        DataLoader.parseOptionalList(Play.request("r=81&pid=" + DataLoader.localPlayer.id + "&item=b5f2"), items);
        assertEquals("Travel ticket", ((Item2) items.elementAt(0)).displayName);
        assertEquals(TICKET, ((Item2) items.elementAt(0)).itemId);
        items.removeAllElements();
        DataLoader.parseOptionalList(Play.request("r=81&pid=" + DataLoader.localPlayer.id + "&item=0001"), items);
        assertEquals(0, items.size());
    }

    // ---- playing helpers ----

    /** Types a line into the chat form and sends it (its command T4_698). */
    static void send(String text) throws Exception {
        ((TextField) Play.get(GameCanvas.class, null, "inputField")).setString(text);
        MainMidlet.gameCanvas.commandAction((Command) Play.get(GameCanvas.class, null, "cmdMore"), null);
        Thread.sleep(300);
    }

    /** The chat line of that channel and text the player got, or null. */
    static ColoredLine heard(char channel, String text) {
        for (int i = 0; i < GameCanvas.messages.size(); i++) {
            ColoredLine line = (ColoredLine) GameCanvas.messages.elementAt(i);
            if (line != null && (channel + text).equals(line.suffix)) {
                return line;
            }
        }
        return null;
    }

    /** True when an r=12 reply carries that message line (UTF-16 text). */
    static boolean said(byte[] reply, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_16BE);
        for (int i = 0; i + b.length <= reply.length; i++) {
            if (java.util.Arrays.equals(b, java.util.Arrays.copyOfRange(reply, i, i + b.length))) {
                return true;
            }
        }
        return false;
    }

    /** msg= of r=12 as the client sends a chat line: hex of UTF-16 of hex of UTF-16 of the text. */
    static String msg(String text) {
        return GameUtils.toHex(GameUtils.toHex(text.getBytes(StandardCharsets.UTF_16BE)).getBytes(StandardCharsets.UTF_16BE));
    }

    static void walkTo(int x, int y) throws Exception {
        for (int i = 0; i < 40 && (DataLoader.localPlayer.gridX != x || DataLoader.localPlayer.gridY != y); i++) {
            int gx = DataLoader.localPlayer.gridX;
            int gy = DataLoader.localPlayer.gridY;
            Play.press(x > gx ? 54 : x < gx ? 52 : y > gy ? 56 : 50);
        }
        assertEquals(x, DataLoader.localPlayer.gridX);
        assertEquals(y, DataLoader.localPlayer.gridY);
    }

    /** Turns the player with the direction key (2/4/6/8) until it faces dir. */
    static void face(int key, int dir) throws Exception {
        for (int i = 0; i < 5 && DataLoader.localPlayer.mode != dir; i++) {
            Play.press(key);
        }
        assertEquals(dir, DataLoader.localPlayer.mode);
    }

    /** Key 5 at the NPC in front: its greeting or menu opens (after its data came, if it has quests). */
    static void talk() throws Exception {
        Play.press(53);
        Play.awaitTrue(() -> Play.top() instanceof TextPopup || Play.top() instanceof ItemMenu);
    }

    /** Presses 5 through the NPC's notes until a choice menu is up, then picks the entry starting with label. */
    static void choose(String label) throws Exception {
        Play.awaitTrue(() -> {
            if (Play.top() instanceof ItemMenu) {
                return true;
            }
            if (Play.top() instanceof TextPopup) {
                Play.press(53);
            }
            return false;
        });
        ItemMenu menu = (ItemMenu) Play.top();
        for (int i = 0; i < 10 && !menu.getSelection().startsWith(label); i++) {
            Play.press(56);
        }
        assertTrue(menu.getSelection(), menu.getSelection().startsWith(label));
        Play.press(53);
    }

    /** Presses 5 through the last notes until the dialogue is over and its result shown and closed. */
    static void finish() throws Exception {
        Play.awaitTrue(() -> {
            if (Step.instance == null && Play.top() == null) {
                return true;
            }
            if (Play.top() != null && !(Play.top() instanceof ItemMenu)) {
                Play.press(53);
            }
            return false;
        });
        Thread.sleep(1000);
        closeAll();
    }

    static void closeAll() throws Exception {
        for (int i = 0; i < 10 && Play.top() != null; i++) {
            Play.press(Play.top() instanceof MessageBox || Play.top() instanceof TextPopup ? 53 : -7);
        }
        assertNull(Play.top());
    }

    /** The text of the message box on top, or null. */
    static String message() throws Exception {
        Object top = Play.top();
        if (!(top instanceof MessageBox)) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (ColoredText line : (ColoredText[]) Play.get(MessageBox.class, top, "items")) {
            text.append(line.text);
        }
        return text.toString();
    }

    /**
     * On the world-map screen: the node, its menu (T4_844, then T4_845 + the node's name), the travel
     * panel's T4_54.
     */
    static void travelTo(String node) throws Exception {
        MapScreen map = openWorldMap();
        for (int i = 0; i < 4 && !node.equals(map.getCurrentNode().text); i++) {
            Play.press(56);
        }
        assertEquals(node, map.getCurrentNode().text);
        Play.press(53);
        pick(map, GameUtils.text(844));
        pick(map, GameUtils.text(845) + node);
        pick(map, GameUtils.text(54));
    }

    static void pick(MapScreen map, String label) throws Exception {
        Play.awaitTrue(() -> Play.get(MapScreen.class, map, "menu") != null);
        ListWidget menu = (ListWidget) Play.get(MapScreen.class, map, "menu");
        for (int i = 0; i < 4 && !label.equals(menu.getSelection()); i++) {
            Play.press(56);
        }
        assertEquals(label, menu.getSelection());
        Play.press(53);
    }

    /** In the list menu on top, the entry that shows that label is chosen with 5. */
    static void pickMenu(String label) throws Exception {
        Play.awaitTrue(() -> Play.top() instanceof ListWidget);
        ListWidget menu = (ListWidget) Play.top();
        for (int i = 0; i < 12 && !menu.getSelection().contains(label); i++) {
            Play.press(56);
        }
        assertTrue(menu.getSelection(), menu.getSelection().contains(label));
        Play.press(53);
        Play.awaitTrue(() -> Play.top() != menu);
    }

    /** Main menu (key 1), entry 6 (T4_814): the world-map screen. */
    static MapScreen openWorldMap() throws Exception {
        Play.press(49);
        Play.awaitTrue(() -> Play.top() instanceof ListWidget);
        ListWidget menu = (ListWidget) Play.top();
        for (int i = 0; i < 12 && !GameUtils.text(814).equals(menu.getSelection()); i++) {
            Play.press(56);
        }
        Play.press(53);
        Play.awaitTrue(() -> Play.top() instanceof MapScreen);
        return (MapScreen) Play.top();
    }
}
