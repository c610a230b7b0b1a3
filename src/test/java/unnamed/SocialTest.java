package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import mi.MainMidlet;

/**
 * Player interaction, invitations, friends and guilds with a second player: the program plays the first one, the
 * second one's requests go to the stand-in server as its client sends them (r=12 d= commands, r=41).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SocialTest {

    static final int DOWN = 56, FIVE = 53;
    static int second;

    @BeforeClass
    public static void startGame() throws Exception {
        Play.start();
        Play.quickStart();
        second = Play.secondPlayer();
        heartbeat();
        Play.awaitTrue(() -> DataLoader.getObject(second) != null);    // handed on as a jump-in
    }

    /** The next frame sends r=12 (the heartbeat waits 10 s otherwise). */
    static void heartbeat() {
        GameCanvas.lastTick = 0L;
    }

    /** The second player's client sends one command (type, then model and target id) in its r=12 d=. */
    static byte[] secondSends(int type, int target) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(second);
        o.writeByte(type);
        o.writeInt(target);
        o.write(new byte[3]);
        StringBuilder hex = new StringBuilder();
        for (byte x : b.toByteArray()) {
            hex.append(String.format("%02X", x));
        }
        return Play.request("r=12&pid=" + second + "&map=1&d=" + hex + "&t=0&msg=&b=0");
    }

    static Screen top() throws Exception {
        return (Screen) Play.top();
    }

    static void awaitTop(int type) throws Exception {
        Play.awaitTrue(() -> top() != null && top().type == type);
    }

    /** Moves down the menu on top to the entry with this label and chooses it. */
    static void choose(String label) throws Exception {
        for (int i = 0; i < 20 && !label.equals(top().getSelection()); i++) {
            Play.press(DOWN);
        }
        assertEquals(label, top().getSelection());
        Play.press(FIVE);
    }

    static void clear() {
        MainMidlet.gameCanvas.clearScreens();
    }

    /** Key 5 with no one in front: the target list; the second player's row opens the player menu 51. */
    static void openPlayerMenu() throws Exception {
        clear();
        Play.press(FIVE);
        awaitTop(50);
        Play.press(DOWN);
        Play.press(FIVE);
        awaitTop(51);
    }

    /** Main menu entry 5 (T4_5), then the labels given, one menu each. */
    static void guildMenu(String... labels) throws Exception {
        clear();
        Play.press(49);
        choose(GameUtils.text(5));
        for (String label : labels) {
            choose(label);
        }
    }

    static void okForm(String text) throws Exception {
        GameCanvas canvas = MainMidlet.gameCanvas;
        ((TextField) Play.get(GameCanvas.class, null, "dialogField")).setString(text);
        canvas.commandAction((Command) Play.get(GameCanvas.class, null, "cmdOk"), (Form) Play.get(GameCanvas.class, canvas, "dialogForm"));
        Thread.sleep(500);
    }

    static boolean told(String text) {
        for (Object line : GameCanvas.messages) {
            if (((ColoredLine) line).suffix.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The second player's team invitation shows as the summary dialog 70 and in list 69; accepting it joins
     * its team. Adding a friend (T4_99) sends the text command, which the server confirms and lists (r=25) in the
     * friend table 80, online; its row opens the friend's menu 81, whose first entry is the whisper.
     */
    @Test(timeout = 90000)
    public void a_invitationJoinsTheTeamAndFriendIsListed() throws Exception {
        clear();
        WorldTest.walkTo(5, 6);
        secondSends(37, DataLoader.localPlayer.id);
        heartbeat();
        awaitTop(70);
        Play.press(FIVE);
        awaitTop(69);
        Play.press(DOWN);
        Play.press(FIVE);
        heartbeat();
        Play.awaitTrue(() -> DataLoader.localPlayer.parent == DataLoader.getObject(second));
        assertTrue(Command2.reqList.isEmpty());
        assertTrue("joined on the leader's cell", seenAt(second, 5, 5));

        openPlayerMenu();
        choose(GameUtils.text(99));
        heartbeat();
        Play.awaitTrue(() -> told(" is on your friend list."));
        guildMenu(GameUtils.text(900));
        awaitTop(80);
        assertEquals(1, ((ListView) top()).items.length);
        assertEquals(second, ((Unit) ((ListView) top()).items[0]).id);
        assertTrue(((Unit) ((ListView) top()).items[0]).hasInvitation());
        Play.press(FIVE);
        awaitTop(81);
        assertEquals(GameUtils.text(64), top().getSelection());
        for (int type = 0; type < 2; type++) {        // T4_146, T4_147: r=96 pages about the friend
            String part = type == 0 ? " wears " : ": level ";
            choose(GameUtils.text(146 + type));
            Play.awaitTrue(() -> WorldTest.message() != null && WorldTest.message().contains(part));
            guildMenu(GameUtils.text(900));
            Play.press(FIVE);
            awaitTop(81);
        }
    }

    /**
     * The player menu's info (r=41) shows the second player; leaving the team (T4_39) and inviting the
     * second player (T4_37), who accepts with a join (34), makes the local player the leader; a duel with a
     * level-1 player is refused before anything is sent, as is a whisper to a player of no country.
     */
    @Test(timeout = 90000)
    public void b_playerMenuShowsInfoAndInviteFormsTheTeam() throws Exception {
        openPlayerMenu();
        choose(GameUtils.text(147));
        Play.awaitTrue(() -> DataLoader.leader != null && DataLoader.leader.id == second && top() instanceof MessageBox);

        Play.request("r=12&pid=" + second + "&map=1&t=0&msg=&b=0&d=" + String.format("%08X", second) + "E0E0");
        heartbeat();
        Play.awaitTrue(() -> DataLoader.getObject(second).gridX == 7);
        openPlayerMenu();
        choose(GameUtils.text(39));
        heartbeat();
        Play.awaitTrue(() -> DataLoader.localPlayer.isOrphan() && DataLoader.getObject(second).isOrphan());
        assertEquals(7, DataLoader.localPlayer.gridX);
        assertTrue("left on the leader's cell", seenAt(-1, 7, 5));

        openPlayerMenu();
        choose(GameUtils.text(48));
        assertTrue(top() instanceof MessageBox);
        assertTrue(Command2.queue.isEmpty());
        openPlayerMenu();
        choose(GameUtils.text(64));
        assertTrue("no whisper to a player of no country", top() instanceof MessageBox);

        openPlayerMenu();
        choose(GameUtils.text(37));
        heartbeat();
        ByteArrayOutputStream invite = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(invite);
        o.writeByte(12);
        o.writeInt(DataLoader.localPlayer.id);
        o.writeByte(37);
        o.writeInt(second);
        byte[] seen = new byte[0];
        for (int i = 0; i < 50 && indexOf(seen, invite.toByteArray()) < 0; i++) {
            Thread.sleep(200);
            seen = Play.request("r=12&pid=" + second + "&map=1&d=&t=0&msg=&b=0");
        }
        assertTrue("the invitation reaches the second player", indexOf(seen, invite.toByteArray()) > 0);
        secondSends(34, DataLoader.localPlayer.id);
        heartbeat();
        Play.awaitTrue(() -> DataLoader.localPlayer.isRoot() && DataLoader.getObject(second).parent == DataLoader.localPlayer);
    }

    /** The second player's world state (units block) shows the local player in this team, on this cell. */
    static boolean seenAt(int leader, int x, int y) throws Exception {
        ByteArrayOutputStream unit = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(unit);
        o.writeInt(DataLoader.localPlayer.id);
        o.writeInt(leader);
        o.writeByte(x);
        o.writeByte(y);
        return indexOf(Play.request("r=13&pid=" + second + "&b=256"), unit.toByteArray()) > 0;
    }

    static int indexOf(byte[] in, byte[] part) {
        for (int i = 0; i + part.length <= in.length; i++) {
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(in, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Founding a guild (form 1; an empty name is refused by the form) puts its id into the player block;
     * the guild list (r=84) shows it, the second player applies (r=41), and the leader's member table (97, as the
     * team's leader) accepts and promotes it with the rank commands, which the next page (r=85) shows. The
     * guild is the second player's country now, so the player menu's whisper reaches it, and its whisper comes back.
     */
    @Test(timeout = 90000)
    public void c_guildFoundedListedJoinedAndRanked() throws Exception {
        guildMenu(GameUtils.text(77), GameUtils.text(78));
        Form form = (Form) Play.get(GameCanvas.class, MainMidlet.gameCanvas, "dialogForm");
        int items = form.size();
        okForm("");
        assertEquals(items + 1, form.size());
        okForm("Alpha");
        heartbeat();
        Play.awaitTrue(() -> DataLoader.localPlayer.inGuild());
        int guild = DataLoader.localPlayer.hitBonus;

        DataInputStream applied = new DataInputStream(new java.io.ByteArrayInputStream(
                Play.request("r=41&pid=" + second + "&tid=" + guild)));
        assertEquals(41, applied.readByte());
        assertEquals(-1, applied.readShort());
        assertEquals("You applied to join Alpha.", applied.readUTF());

        guildMenu(GameUtils.text(82));
        awaitTop(93);
        assertEquals(1, ((ListView) top()).getRowCount());
        Play.press(FIVE);
        awaitTop(95);
        choose(GameUtils.text(84));
        awaitTop(97);
        Play.press(DOWN);
        Play.press(FIVE);
        choose(GameUtils.text(92));
        Play.press(FIVE);
        choose(GameUtils.text(90) + GameUtils.typeName((byte) 6));
        heartbeat();
        Play.awaitTrue(() -> DataLoader.pendingMessage.length() == 0);
        Thread.sleep(500);
        guildMenu(GameUtils.text(82));
        awaitTop(93);
        Play.press(FIVE);
        awaitTop(95);
        choose(GameUtils.text(84));
        awaitTop(97);
        assertEquals(6, ((Unit2) ((ListView) top()).items[1]).guildRank);
        assertEquals(4, DataLoader.localPlayer.guildRank);

        Play.awaitTrue(() -> DataLoader.getObject(second).hasRef());
        openPlayerMenu();
        choose(GameUtils.text(64));
        Play.awaitTrue(() -> MainMidlet.display.getCurrent() == Play.get(GameCanvas.class, null, "activeForm"));
        WorldTest.send("psst");
        heartbeat();
        Play.awaitTrue(() -> WorldTest.said(Play.request("r=12&pid=" + second + "&d=&t=0&b=0&msg="), "mpsst"));
        Play.request("r=12&pid=" + second + "&d=&t=0&b=0&msg=" + WorldTest.msg(".\u5bc6" + DataLoader.localPlayer.name + " back"));
        heartbeat();
        Play.awaitTrue(() -> WorldTest.heard('m', "back") != null);
    }

    static byte[] bytes(Body body) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        body.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    interface Body {
        void write(DataOutputStream o) throws Exception;
    }

    /**
     * The readers and rules these jobs rest on: a member record's status is its guild rank, a refusal leaves the
     * table empty; an empty member page steps back the member page, not the guild-list page; an empty friend
     * list is told as a message; r=41 refusals carry their text; a second application is refused.
     */
    @Test(timeout = 30000)
    public void d_readersRulesAndRefusals() throws Exception {
        java.util.Vector out = new java.util.Vector();
        assertEquals(1, GameState.parseFriendList(bytes(o -> {
            o.writeByte(85);
            o.writeShort(0);
            o.writeByte(1);
            o.writeInt(77);
            o.writeUTF("m");
            o.write(new byte[]{9, 0, 1});
            o.writeInt(0);
            o.writeByte(5);
        }), out));
        assertEquals(5, ((Unit2) out.elementAt(0)).guildRank);
        out.clear();
        assertEquals(-1, GameState.parseFriendList(bytes(o -> {
            o.writeByte(85);
            o.writeShort(-1);
            o.writeUTF("no");
        }), out));
        assertTrue(out.isEmpty());

        Field page = GameCanvas.class.getDeclaredField("memberPage");
        Field listPage = GameCanvas.class.getDeclaredField("guildListPage");
        page.setAccessible(true);
        listPage.setAccessible(true);
        page.setInt(null, 2);
        listPage.setInt(null, 3);
        java.lang.reflect.Method handle = GameCanvas.class.getDeclaredMethod("handleMessage", byte[].class);
        handle.setAccessible(true);
        handle.invoke(MainMidlet.gameCanvas, (Object) new byte[]{85, 0, 0, 0});
        assertEquals(1, page.getInt(null));
        assertEquals(3, listPage.getInt(null));
        handle.invoke(MainMidlet.gameCanvas, (Object) new byte[]{25, 0, 0, 0});
        assertTrue(top() instanceof MessageBox);
        clear();

        assertTrue(DataLoader.parsePlayerInfo(bytes(o -> {
            o.writeByte(41);
            o.writeShort(-1);
            o.writeUTF("There is no such player.");
        })) < 0);
        assertEquals("There is no such player.", GameUtils.statusText);
        DataInputStream again = new DataInputStream(new java.io.ByteArrayInputStream(
                Play.request("r=41&pid=" + second + "&tid=" + DataLoader.localPlayer.hitBonus)));
        again.readByte();
        assertEquals(-1, again.readShort());
        assertTrue(again.readUTF().startsWith("You belong to a guild"));
    }

    /**
     * Choosing another channel (T4_699, the world channel T4_485) leaves a chat form that takes keys, and a
     * line sent there reaches the second player.
     */
    @Test(timeout = 60000)
    public void e_aLineOnASecondChannelReachesTheOthers() throws Exception {
        clear();
        Play.press(35);
        Play.awaitTrue(() -> MainMidlet.display.getCurrent() == Play.get(GameCanvas.class, null, "activeForm"));
        MainMidlet.gameCanvas.commandAction((Command) Play.get(GameCanvas.class, null, "cmdAction"), null);
        Play.awaitTrue(() -> MainMidlet.display.getCurrent() == Play.get(GameCanvas.class, null, "channelForm"));
        Form channels = (Form) MainMidlet.display.getCurrent();
        ((ChoiceGroup) channels.get(0)).setSelectedIndex(3, true);
        MainMidlet.gameCanvas.commandAction((Command) Play.get(GameCanvas.class, null, "cmdOk"), channels);
        Play.awaitTrue(() -> MainMidlet.display.getCurrent() == Play.get(GameCanvas.class, null, "activeForm"));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(49);
        WorldTest.send("to the world");
        Play.awaitTrue(() -> MainMidlet.display.getCurrent() == MainMidlet.gameCanvas);
        heartbeat();
        Play.awaitTrue(() -> WorldTest.said(Play.request("r=12&pid=" + second + "&d=&t=0&b=0&msg="), "qto the world"));
    }
}
