package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle jobs played as a user does: a monster on the map starts its battle, the command menu's
 * orders go out round by round and the rounds play, and the battle ends back on the map with its result, against
 * the stand-in server's part stubs/server/Combat.java. The methods run in name order; each starts where the
 * last one left the player.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {

    /** Shortcut keys of the command menu (menu 55): 1 T4_9 attack, 3 T4_12 skills, 7 T4_11 items, 9 T4_10, 0 T4_13. */
    static final int ATTACK = 49, SKILLS = 51, ITEMS = 55, GUARD = 57, FLEE = 48;
    static final int ELIXIR = 102;

    @BeforeClass
    public static void startAndEnter() throws Exception {
        Play.start();
        Play.quickStart();
    }

    @Test(timeout = 120000)
    public void a_aMonsterBattleIsWonAndTheMapShowsItsResult() throws Exception {
        WorldTest.walkTo(8, 8);
        WorldTest.face(56, 2);
        Play.press(53);
        awaitMenu();
        TurnPlanner battle = GameCanvas.catalog;
        assertEquals(1, battle.mode);
        assertEquals("Wolf", battle.units[2].label);
        assertSame(DataLoader.localPlayer, battle.units[14]);
        // three hits of 12 down the wolf's 30 hp; it hits back for 6 in the first two rounds
        order(ATTACK);
        awaitMenu();
        // the round played: the shown hp went down with the hit as the stand-in's did, and once
        assertEquals(94, DataLoader.localPlayer.strengthPoints);
        assertEquals(94, DataLoader.localPlayer.hp);
        for (int round = 1; round < 5 && Play.state() != 10; round++) {
            order(ATTACK);
            Play.awaitTrue(() -> Play.state() == 10 || menuUp());
        }
        Play.awaitTrue(() -> WorldTest.message() != null);
        assertTrue(WorldTest.message(), WorldTest.message().contains(GameUtils.text(399) + "\uff1a6"));
        WorldTest.closeAll();
        assertEquals(88, DataLoader.localPlayer.hp);
        assertEquals(12, DataLoader.localPlayer.energy);
        assertEquals(6, DataLoader.localPlayer.earthAffinity);
    }

    @Test(timeout = 120000)
    public void b_aGuardAndAnItemPlayAndFleeingEndsTheBattle() throws Exception {
        WorldTest.walkTo(8, 7);
        WorldTest.walkTo(13, 7);
        WorldTest.walkTo(13, 4);
        WorldTest.face(54, 0);
        Play.press(53);
        awaitMenu();
        assertEquals("Boar", GameCanvas.catalog.units[2].label);
        // a guard, then an elixir on the player, then fleeing
        order(GUARD);
        orderFromList(ITEMS, 57);
        awaitMenu();
        assertEquals(2, DataLoader.localPlayer.info.sumCount(ELIXIR));
        assertEquals(2, GameCanvas.catalog.turn);
        order(FLEE);
        backOnTheMap();
        assertEquals(12, DataLoader.localPlayer.energy);
        assertEquals(2, DataLoader.localPlayer.info.sumCount(ELIXIR));
        // the guarded hit took 2, the elixir gave back the 14 up to 100, the next hit took 4
        assertEquals(96, DataLoader.localPlayer.hp);
    }

    @Test(timeout = 60000)
    public void c_theSkillPanelSetsSkillsInTheSkillSlots() throws Exception {
        SkillPanel panel = openSkillPanel();
        assertEquals("Strike", panel.getSelectedSkill().title);
        // Toughness and Focus go into the first two skill slots (T4_95, the third entry of their menu)
        for (String skill : new String[] {"Toughness", "Focus"}) {
            Play.press(56);
            assertEquals(skill, panel.getSelectedSkill().title);
            Play.press(53);
            Play.awaitTrue(() -> panel.skillPopup != null);
            Play.press(56);
            Play.press(56);
            assertEquals(GameUtils.text(95), panel.skillPopup.getSelection());
            Play.press(53);
        }
        Play.awaitTrue(() -> DataLoader.localPlayer.items[1] == 3);
        assertEquals(2, DataLoader.localPlayer.items[0]);
        // a set skill's menu offers taking it out instead (T4_96)
        Play.press(53);
        Play.awaitTrue(() -> panel.skillPopup != null);
        Play.press(56);
        Play.press(56);
        assertEquals(GameUtils.text(96), panel.skillPopup.getSelection());
        WorldTest.closeAll();
    }

    @Test(timeout = 60000)
    public void ca_upFromTheFirstSkillStepsOverBothLeadingHeaders() throws Exception {
        // category 1 is empty, so rows 0 and 1 are both headers: up from Strike (row 2) wraps to Focus
        SkillPanel panel = openSkillPanel();
        assertEquals(2, panel.selected);
        Play.press(50);
        assertEquals("Focus", panel.getSelectedSkill().title);
        WorldTest.closeAll();
    }

    /** Main menu (key 1), T4_2 (key 7), T4_12 (key 9): the role's skills by category. */
    private static SkillPanel openSkillPanel() throws Exception {
        Play.press(49);
        Play.press(55);
        Play.awaitTrue(() -> Play.top() instanceof ListWidget);
        Play.press(57);
        Play.awaitTrue(() -> Play.top() instanceof SkillPanel);
        return (SkillPanel) Play.top();
    }

    @Test(timeout = 120000)
    public void d_aBattleSkillCostsMpAndIsRefusedWithoutIt() throws Exception {
        WorldTest.walkTo(13, 7);
        WorldTest.walkTo(8, 7);
        WorldTest.walkTo(8, 8);
        WorldTest.face(56, 2);
        Play.press(53);
        awaitMenu();
        // Strike (30 mp) hits for twice the attack
        int turn = GameCanvas.catalog.turn;
        orderFromList(SKILLS, 56);
        assertEquals(20, DataLoader.localPlayer.mp);
        assertEquals(4, GameCanvas.catalog.units[2].hp);
        // with 20 mp left it stays in the list, greyed with the reason, and cannot be chosen
        awaitMenu();
        Play.press(SKILLS);
        Play.awaitTrue(() -> Play.top() instanceof ListWidget && ((Screen) Play.top()).type == 56);
        ListWidget skills = (ListWidget) Play.top();
        Play.press(53);
        assertSame(skills, Play.top());
        assertEquals(turn + 1, GameCanvas.catalog.turn);
        Play.press(-7);
        order(ATTACK);
        backOnTheMap();
        // the world state after the battle keeps the mp and the set skills
        assertEquals(20, DataLoader.localPlayer.mp);
        assertEquals(2, DataLoader.localPlayer.items[0]);
        assertEquals(24, DataLoader.localPlayer.energy);
    }

    @Test(timeout = 120000)
    public void e_aPlayerWatchesTheBattleOfAnother() throws Exception {
        WorldTest.walkTo(8, 7);
        // a second player (quick start r=67) enters the game, walks next to the wolf and starts its battle: its
        // unit comes to this player, then its battle (tier 1) within a heartbeat
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Play.request("r=67&d=00000000")));
        in.skipBytes(3);
        String uid = in.readUTF();
        for (int i = 0; i < 3; i++) {
            in.readUTF();
        }
        in.skipBytes(3);
        int second = in.readInt();
        Play.request("r=65&pid=" + second + "&uid=" + uid + "&b=0");
        Play.request("r=12&pid=" + second + "&map=1&t=0&msg=&b=0&d=" + String.format("%08X", second) + "E0E0E0E2E2E2");
        Play.request("r=13&pid=" + second + "&b=0&d=" + String.format("%08X", second) + "32FFFFFFFFFFFB00");
        SocialTest.heartbeat();
        Play.awaitTrue(() -> DataLoader.getObject(second) != null && DataLoader.getObject(second).tier == 1);
        // its player menu offers watching (T4_965): the battle opens without the player in it
        SocialTest.openPlayerMenu();
        SocialTest.choose(GameUtils.text(965));
        Play.awaitTrue(() -> GameCanvas.catalog != null && GameCanvas.catalog.units[14] != null
                && GameCanvas.catalog.units[14].id == second);
        TurnPlanner watched = GameCanvas.catalog;
        assertTrue(!watched.contains(DataLoader.localPlayer));
        // the second player's rounds play for the watcher: an attack, then fleeing, which ends the battle
        String battle = "r=30&pid=" + second + "&msg=&bid=" + watched.lastResult;
        Play.request(battle + "&rnd=0&p=330E02000000000000000000");
        Play.awaitTrue(() -> watched.turn == 1 && watched.units[2].hp == 18);
        Play.request(battle + "&rnd=1&p=360E00000000000000000000");
        backOnTheMap();
        // the menu opened before the battle's end is told offers watching the player, whose battle is over: refused
        SocialTest.openPlayerMenu();
        Play.request("r=33&pid=" + second + "&bid=" + watched.lastResult);
        SocialTest.choose(GameUtils.text(965));
        Play.awaitTrue(() -> SocialTest.told("That player is in no battle."));
        Play.awaitState(10);
        SocialTest.heartbeat();
        Play.awaitTrue(() -> DataLoader.getObject(second).tier == 0);
    }

    /**
     * A lost battle leaves the player dead: key 1 opens the dead menu, whose T4_113 wants a revival item (refused
     * without one) and whose T4_112 revives (r=13 rs=1): the server's hp comes back, the player walks and fights.
     */
    @Test(timeout = 300000)
    public void g_aLostBattleRevivesThePlayer() throws Exception {
        WorldTest.walkTo(8, 8);
        WorldTest.face(56, 2);
        Play.press(53);
        for (int round = 0; round < 40 && Play.state() != 10; round++) {
            order(GUARD);
            Play.awaitTrue(() -> Play.state() == 10 || menuUp());
        }
        backOnTheMap();
        assertTrue(DataLoader.localPlayer.isDead());
        Play.press(49);
        SocialTest.choose(GameUtils.text(113));
        Play.awaitTrue(() -> WorldTest.message() != null);
        assertEquals(GameUtils.text(1051), WorldTest.message());
        WorldTest.closeAll();
        Play.press(49);
        SocialTest.choose(GameUtils.text(112));
        Play.awaitTrue(() -> !DataLoader.localPlayer.isDead());
        assertEquals(1, DataLoader.localPlayer.hp);
        // an elixir used from the bag on the map (main menu, T4_2, T4_3, the elixir, T4_51) heals 30
        TradeTest.keys(49, 56, 56, 54, 56, 56, 53, 54, 53, 56, 56, 56, 56, 53, 53);
        Play.awaitTrue(() -> DataLoader.localPlayer.info.sumCount(ELIXIR) == 1 && DataLoader.localPlayer.hp > 1);
        assertEquals(31, DataLoader.localPlayer.hp);
        WorldTest.closeAll();
        WorldTest.walkTo(8, 7);
        WorldTest.walkTo(8, 8);
        WorldTest.face(56, 2);
        Play.press(53);
        awaitMenu();
        order(FLEE);
        backOnTheMap();
    }

    /** The readers of the battle: a snapshot places each unit in its slot; a round not played yet changes nothing. */
    @Test
    public void f_theBattleReadersPlaceUnitsAndWaitForTheRound() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        out.writeByte(32);
        out.writeInt(77);
        out.writeByte(3);
        out.writeShort(0);
        out.writeShort(30);
        out.writeByte(4);
        out.writeByte(1);
        out.writeInt(999);
        out.writeByte(1);
        out.writeUTF("Bat");
        out.writeInt(0);
        out.writeByte(0);
        out.writeByte(7);
        out.writeByte(5);
        out.writeShort(9);
        out.writeShort(20);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(0);
        // a battle that is over (state 4) leads to its end, state 25
        assertEquals(25, GameState.parseSnapshot(bytes.toByteArray()));
        TurnPlanner battle = GameCanvas.catalog;
        assertEquals("Bat", battle.units[7].label);
        assertEquals(9, battle.units[7].hp);
        assertEquals(77, battle.lastResult);
        // round state 12: no round yet, the turn follows the server's
        byte[] none = {30, 4, 0, 0, 0, 0, 0, 30, 12, 0, 0, 0, 0};
        assertEquals(0, GameState.parseSessionReply(none));
        assertEquals(4, battle.turn);
        GameCanvas.releaseState();
    }

    /** The battle is over: the player is back on the map, where its result shows (T4_551, if any), and closes it. */
    static void backOnTheMap() throws Exception {
        Play.awaitState(10);
        Play.awaitTrue(() -> Play.get(GameCanvas.class, null, "chatText") == null);
        WorldTest.closeAll();
    }

    /** The command menu (55) of the player's turn is up. */
    static boolean menuUp() throws Exception {
        return Play.state() == 21 && Play.top() instanceof ListWidget && ((Screen) Play.top()).type == 55;
    }

    static void awaitMenu() throws Exception {
        Play.awaitTrue(CombatTest::menuUp);
    }

    /**
     * An order of the command menu by its key; one that asks for a target (the cursor is up: a hint is set) gets
     * the one the cursor starts on. Returns once the round came back (the turn moved on) or the battle is over.
     */
    static void order(int key) throws Exception {
        awaitMenu();
        int turn = GameCanvas.catalog.turn;
        Play.press(key);
        if (Play.get(GameCanvas.class, null, "hint") != null && Play.top() == null) {
            Play.press(53);
        }
        Play.awaitTrue(() -> GameCanvas.catalog == null || GameCanvas.catalog.turn != turn || Play.state() < 21);
    }

    /** A list of the command menu (T4_12 skills: list 56, T4_11 items: list 57): its first entry on the first target. */
    static void orderFromList(int key, int listType) throws Exception {
        awaitMenu();
        int turn = GameCanvas.catalog.turn;
        Play.press(key);
        Play.awaitTrue(() -> Play.top() instanceof ListWidget && ((Screen) Play.top()).type == listType);
        Play.press(53);
        Play.awaitTrue(() -> Play.top() == null);
        Play.press(53);
        Play.awaitTrue(() -> GameCanvas.catalog.turn != turn);
    }
}
