/*
 * Part of the stand-in game server (see GameServer and Area): battles, mini-games, tournaments, war, skills and tasks.
 *
 * A battle against a monster of World.HEROES: the monster's battle command (Step type 31 queues command 50 with
 * -5, sent with r=13 from state 27) is answered with the battle's snapshot (type 32), the rounds (r=30 with the
 * player's orders) with what happened in them (type 30), and the end (r=33) with the rewards (type 33). The
 * server resolves each round plainly: the player's order, then each monster living attacks the player; a hit takes
 * attack less defence (at least 1) from the target's hp; the battle ends when one side is down or the player
 * flees. Its hp, mp and experience stay with the role (the player block of the next world state). While the
 * battle runs the role shows as in a battle (units block tier 1), and another player may watch it (r=35).
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Combat extends Area {

    /** Monster stats by battle group (World.HEROES battleGroup): hp, attack, defence, experience and copper for beating it. */
    private static final Map<Integer, int[]> MONSTERS = Map.of(1, new int[]{30, 9, 2, 12, 6}, 2, new int[]{45, 7, 4, 15, 8});
    /** The player's attack and defence in a battle; its hp and mp are the role's. */
    private static final int ATTACK = 14, DEFENCE = 3;
    /** The hp an item heals, in a battle and on the map (Trade). */
    static final int ITEM_HEAL = 30;
    /** Battle slots (TurnPlanner: 0-9 one side, 10-19 the other), seconds of a round, experience of a level. */
    private static final int PLAYER_SLOT = 14, MONSTER_SLOT = 2, SECONDS = 30, LEVEL_EXP = 100;
    /** Battle states (TurnPlanner.state): 5 goes on; 1 or 2 the side (slots 0-9, 10-19) that won; 4 neither. */
    private static final int ON = 5, MONSTERS_WON = 1, PLAYER_WON = 2, FLED = 4, NO_ROUND = 12;

    /**
     * The skills every role knows (block 0x20, the skill panel of the main menu's T4_2 → T4_12): id, category
     * (3 used in a battle: menu T4_12; 2 set in one of the player's four skill slots with T4_95), mp a use
     * costs, name and text.
     */
    static final class Skill {
        final int id, category, mp;
        final String name, text;

        Skill(int id, int category, int mp, String name, String text) {
            this.id = id;
            this.category = category;
            this.mp = mp;
            this.name = name;
            this.text = text;
        }
    }

    static final List<Skill> SKILLS = List.of(new Skill(1, 3, 30, "Strike", "A blow of twice the attack."),
            new Skill(2, 2, 0, "Toughness", "Set in a skill slot."), new Skill(3, 2, 0, "Focus", "Set in a skill slot."));

    static final class Fighter {
        int id, slot, hp, maxHp, mp, maxMp, attack, defence;
        String name;
    }

    static final class Battle {
        int id, group, turn, state = ON, exp, copper;
        /** When the running round's time is up: a round asked for after it goes without the player's order. */
        long deadline = System.currentTimeMillis() + SECONDS * 1000L;
        final List<Fighter> units = new ArrayList<>();
        /** The round's records (TurnPlanner.applyActions), kept until the client has them. */
        byte[] round;
    }

    /** Each role's battle, from its start until r=33 ends it. */
    private final Map<Integer, Battle> battles = new HashMap<>();
    /** Roles whose r=13 started a battle: that r=13 is answered with its snapshot. */
    private final Map<Integer, Battle> started = new HashMap<>();
    private int nextBattle = 1;

    Combat(GameServer game) {
        super(game);
    }

    /**
     * Command 50 with arg1 -5 (Command2.newShortOp, Step type 31): a battle with the monster next to the role.
     * Command 12 kind 92 (the skill panel's T4_95 and T4_96, sent with the next r=12): [5..8] a skill id set in
     * (arg 1) or taken out of (arg 0) the player's skill slots.
     */
    @Override
    void command(int r, byte[] rec, GameServer.Role me, GameServer.Update update) {
        if (rec[0] == 12 && rec[9] == 92) {
            int id = (rec[5] & 255) << 24 | (rec[6] & 255) << 16 | (rec[7] & 255) << 8 | rec[8] & 255;
            slot(me.skills, id, rec[11] != 0);
            return;
        }
        if (r != 13 || rec[0] != 50 || (short) ((rec[9] & 255) << 8 | rec[10] & 255) != -5) {
            return;
        }
        for (World.Hero h : World.HEROES) {
            if (h.kind == 1 && h.map == me.map && Math.abs(h.x - me.x) + Math.abs(h.y - me.y) == 1
                    && MONSTERS.containsKey(h.group)) {
                started.put(me.id, start(me, h));
                return;
            }
        }
    }

    /** As Unit.insertItem / removeItem: into the first free slot, or out with the later ones moved up. */
    private static void slot(int[] slots, int id, boolean in) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == id) {
                if (!in) {
                    System.arraycopy(slots, i + 1, slots, i, slots.length - i - 1);
                    slots[slots.length - 1] = 0;
                }
                return;
            }
        }
        for (int i = 0; in && i < slots.length; i++) {
            if (slots[i] == 0) {
                slots[i] = id;
                return;
            }
        }
    }

    /**
     * Block 0x20, the player's skills (GameState.fillSlots, DataLoader.readSprites without the trailing fields):
     * s8 n, n x ([s8 pool slot] Ability record: s16 id, s8 level, s8 category, UTF name, UTF text, s16 exp,
     * s8 tier, s8 rank, s8 flags, s8 cost, s8 element, s8 chance, s8 target (11: one unit of the other side),
     * s8 weapon kind (0 any), s16 mp a use costs, s8 power, s8 s16 s8 and s8 s16 s8 two effects (none)).
     */
    @Override
    boolean block(int bit, GameServer.Role me, DataOutputStream out) throws IOException {
        if (bit != Replies.SKILLS) {
            return false;
        }
        out.writeByte(SKILLS.size());
        for (int i = 0; i < SKILLS.size(); i++) {
            Skill k = SKILLS.get(i);
            out.writeByte(i);
            out.writeShort(k.id);
            out.writeByte(1);
            out.writeByte(k.category);
            out.writeUTF(k.name);
            out.writeUTF(k.text);
            out.writeShort(0);
            out.write(new byte[6]);
            out.writeByte(11);
            out.writeByte(0);
            out.writeShort(k.mp);
            out.write(new byte[9]);
        }
        return true;
    }

    private Battle start(GameServer.Role me, World.Hero monster) {
        Battle b = new Battle();
        b.id = nextBattle++;
        b.group = monster.group;
        Fighter p = new Fighter();
        p.id = me.id;
        p.name = me.name;
        p.slot = PLAYER_SLOT;
        p.hp = me.hp;
        p.maxHp = GameServer.Role.MAX_HP;
        p.mp = me.mp;
        p.maxMp = GameServer.Role.MAX_MP;
        p.attack = ATTACK;
        p.defence = DEFENCE;
        b.units.add(p);
        int[] stats = MONSTERS.get(monster.group);
        Fighter m = new Fighter();
        m.id = monster.id;
        m.name = monster.name;
        m.slot = MONSTER_SLOT;
        m.hp = stats[0];
        m.maxHp = stats[0];
        m.attack = stats[1];
        m.defence = stats[2];
        b.units.add(m);
        b.exp = stats[3];
        b.copper = stats[4];
        battles.put(me.id, b);
        me.tier = 1;
        return b;
    }

    @Override
    byte[] answer(int r, Map<String, String> q, GameServer.Role me) throws IOException {
        if (me == null) {
            return null;
        }
        if (r == 13 && started.containsKey(me.id)) {
            return snapshot(started.remove(me.id));
        }
        if (r == 30) {
            Battle b = null;
            for (Battle running : battles.values()) {
                b = running.id == GameServer.num(q, "bid", -1) ? running : b;
            }
            if (b == null) {
                return over();
            }
            // a watcher's orders are not the battle's
            boolean own = battles.get(me.id) == b;
            return round(b, me, GameServer.num(q, "rnd", -1), own ? GameServer.hex(q.get("p"), -1) : null, own);
        }
        if (r == 33) {
            return end(battles.remove(me.id), me);
        }
        if (r == 35) {
            return watch(battles.get(GameServer.num(q, "id", 0)));
        }
        return null;
    }

    /**
     * r=35 id (a player's menu, T4_965 on a player in a battle: units block tier 1): the snapshot of that
     * player's battle as type 35, which the watcher's client plays as its own (its r=30 get the rounds); a player
     * in no battle is refused in the form of reply 15 ([u8 15][s16 -1][UTF text]: DataLoader.parseSession shows
     * the text and asks the world state again).
     */
    private static byte[] watch(Battle b) throws IOException {
        if (b == null || b.state != ON) {
            return error(15, "That player is in no battle.");
        }
        byte[] reply = snapshot(b);
        reply[0] = 35;
        return reply;
    }

    /**
     * Type 32, GameState.parseSnapshot: [u8 32][s32 battle id][s8 turn][s16 escapes][u16 seconds of the round]
     * [s8 state: 5 the battle goes on, else it is over][s8 n] n x unit (DataLoader.readItemArray: s32 id, s8 kind
     * (2 the player, whose own record the client keeps; 1 a monster), UTF name, s32 packed look, s8 flags, s8 slot,
     * s8 speed, s16 hp, s16 max hp, s16 mp, s16 max mp, s16 spirit, s8 weapon type).
     */
    private static byte[] snapshot(Battle b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(32);
        out.writeInt(b.id);
        out.writeByte(b.turn);
        out.writeShort(0);
        out.writeShort(SECONDS);
        out.writeByte(b.state);
        out.writeByte(b.units.size());
        for (Fighter f : b.units) {
            out.writeInt(f.id);
            out.writeByte(f.slot == PLAYER_SLOT ? 2 : 1);
            out.writeUTF(f.name);
            out.writeInt(0);
            out.writeByte(0);
            out.writeByte(f.slot);
            out.writeByte(5);
            out.writeShort(f.hp);
            out.writeShort(f.maxHp);
            out.writeShort(f.mp);
            out.writeShort(f.maxMp);
            out.writeShort(0);
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /** A battle this server does not know (it ended or the server started anew): a snapshot of one that is over. */
    private static byte[] over() throws IOException {
        Battle b = new Battle();
        b.state = FLED;
        return snapshot(b);
    }

    /**
     * r=30 bid, rnd (the round), p = hex of the orders (Command2.encodeStream: 12 bytes each; type 51 attack
     * [1] actor slot [2] target slot, 53 defend, 54 flee, 55 skill [1] actor [2] target, 56 item [1] actor
     * [2] target). Without orders for the running round the answer is state 12 (no round yet); with them, or
     * once the round's time is up (the player then does nothing), the round is resolved and answered; a watcher
     * (r=35) gets the rounds the player's orders resolve. Type 30, GameState.parseSessionReply: [u8 30][s8 turn][s32 escapes]
     * [u16 seconds][s8 state][s16 n][n x 12-byte record][n x UTF label][s8 0][s8 0 lines]. The records are
     * what TurnPlanner.applyActions replays: an order (51, 53, 54 ...; [1] actor, [2] target), then its effects
     * (type 60: [1] unit slot, [2] 0, [3] field (0 hp, 1 mp, 24 guard), [4] turns (0 = once),
     * [5..6] amount, [7..8] skill, [9..10] effect << 8 (10 a hit)).
     */
    private byte[] round(Battle b, GameServer.Role me, int turn, byte[] orders, boolean own) throws IOException {
        boolean late = own && System.currentTimeMillis() > b.deadline;
        if (turn == b.turn && b.state == ON && (orders != null && orders.length >= 12 || late)) {
            if (orders != null && orders.length >= 12 && orders[0] == 56) {
                useItem(me, orders[3]);
            }
            b.round = resolve(b, orders != null && orders.length >= 12 ? orders : null);
            b.turn++;
            b.deadline = System.currentTimeMillis() + SECONDS * 1000L;
        } else if (turn != b.turn - 1 || b.round == null) {
            return session(b, NO_ROUND, new byte[2]);
        }
        return session(b, b.state, b.round);
    }

    /** An item used in the battle (order 56, [3] its bag slot) leaves the role's bag (Trade), as the client takes it. */
    private void useItem(GameServer.Role me, int slot) {
        Trade.Item[] bag = part(Trade.class).bag(me);
        if (slot >= 0 && slot < bag.length) {
            Trade.take(bag, slot, 1);
        }
    }

    private static byte[] session(Battle b, int state, byte[] round) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(30);
        out.writeByte(b.turn);
        out.writeInt(0);
        out.writeShort(SECONDS);
        out.writeByte(state);
        out.write(round);
        out.writeByte(0);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    /** The round's records and labels (DataLoader.readLabels: s16 n, n x 12 bytes, n x UTF). */
    private static byte[] resolve(Battle b, byte[] orders) throws IOException {
        List<byte[]> records = new ArrayList<>();
        Fighter player = b.units.get(0);
        boolean guard = false;
        int type = orders == null ? 0 : orders[0];
        Fighter target = orders == null ? null : slot(b, orders[2]);
        if (target == null || target == player || target.hp <= 0) {
            target = firstMonster(b);
        }
        if (type == 54) {
            records.add(record(54, player.slot, 0));
            records.add(effect(player.slot, 0, 0, 0));
            b.state = FLED;
        } else if (type == 53) {
            records.add(record(53, player.slot, 0));
            records.add(effect(player.slot, 24, 0, 0));
            guard = true;
        } else if (type == 56) {
            records.add(record(56, player.slot, player.slot));
            records.add(effect(player.slot, 0, heal(player, ITEM_HEAL), 0));
        } else if (orders != null && target != null) {
            Skill used = type == 55 && orders[3] >= 0 && orders[3] < SKILLS.size() ? SKILLS.get(orders[3]) : null;
            boolean skill = used != null && used.category == 3 && player.mp >= used.mp;
            records.add(record(skill ? 55 : 51, player.slot, target.slot));
            if (skill) {
                player.mp -= used.mp;
                records.add(effect(player.slot, 1, -used.mp, 0));
            }
            records.add(effect(target.slot, 0, -hit(player, target, skill ? 2 : 1, false), 10 << 8));
        }
        for (Fighter m : b.units) {
            if (m != player && m.hp > 0 && player.hp > 0 && b.state == ON) {
                records.add(record(51, m.slot, player.slot));
                records.add(effect(player.slot, 0, -hit(m, player, 1, guard), 10 << 8));
            }
        }
        if (b.state == ON && firstMonster(b) == null) {
            b.state = PLAYER_WON;
        } else if (b.state == ON && player.hp <= 0) {
            b.state = MONSTERS_WON;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(records.size());
        for (byte[] rec : records) {
            out.write(rec);
        }
        for (int i = 0; i < records.size(); i++) {
            out.writeUTF("");
        }
        return bytes.toByteArray();
    }

    private static Fighter slot(Battle b, int slot) {
        for (Fighter f : b.units) {
            if (f.slot == slot) {
                return f;
            }
        }
        return null;
    }

    private static Fighter firstMonster(Battle b) {
        for (Fighter f : b.units) {
            if (f.slot != PLAYER_SLOT && f.hp > 0) {
                return f;
            }
        }
        return null;
    }

    /** Attack (times the factor) less defence, at least 1; halved against a guard. The hp falls by it. */
    private static int hit(Fighter from, Fighter to, int factor, boolean guard) {
        int damage = Math.max(1, from.attack * factor - to.defence);
        if (guard) {
            damage = Math.max(1, damage / 2);
        }
        damage = Math.min(damage, to.hp);
        to.hp -= damage;
        return damage;
    }

    private static int heal(Fighter f, int amount) {
        int healed = Math.min(amount, f.maxHp - f.hp);
        f.hp += healed;
        return healed;
    }

    /** An order record (Command2.fromBytes types 51-58: [0] type, [1] actor slot, [2] target slot). */
    private static byte[] record(int type, int actor, int target) {
        byte[] rec = new byte[12];
        rec[0] = (byte) type;
        rec[1] = (byte) actor;
        rec[2] = (byte) target;
        return rec;
    }

    /** An effect record (type 60, Command2.newSkillSetOp): unit slot, field, amount once, effect code. */
    private static byte[] effect(int slot, int field, int amount, int effect) {
        byte[] rec = new byte[12];
        rec[0] = 60;
        rec[1] = (byte) slot;
        rec[3] = (byte) field;
        rec[5] = (byte) (amount >> 8);
        rec[6] = (byte) amount;
        rec[9] = (byte) (effect >> 8);
        rec[10] = (byte) effect;
        return rec;
    }

    /**
     * r=33 bid (DataLoader.buildBattleUrl): the battle is over; the role keeps its hp (at least 1) and mp, and a
     * win gives the monster's experience (a level per 100) and copper. Type 33, DataLoader.handleSyncResponse:
     * [u8 33][s16 1][s32 0][s8 refresh 1: the client then asks the world state (state 11)][s16 0][s32 0]
     * [s16 n + command segments (Command2.parseAll): type 12 kind 11 experience, kind 17 copper and kind 10
     * levels; the client's result text names the last two][s8 0 items][s8 0][s32 0].
     */
    private byte[] end(Battle b, GameServer.Role me) throws IOException {
        List<byte[]> commands = new ArrayList<>();
        if (b != null) {
            me.tier = me.tier == 1 ? 0 : me.tier;
            Fighter player = b.units.get(0);
            me.hp = Math.max(1, player.hp);
            me.mp = player.mp;
            if (b.state == PLAYER_WON) {
                me.exp += b.exp;
                me.copper += b.copper;
                commands.add(World.command(12, me.id, b.exp, 11, 0));
                commands.add(World.command(12, me.id, b.copper, 17, 0));
                if (me.exp >= LEVEL_EXP) {
                    me.exp -= LEVEL_EXP;
                    me.level++;
                    commands.add(World.command(12, me.id, 1, 10, 0));
                }
            }
        }
        byte[] packed = World.pack(me.id, commands.toArray(new byte[0][]));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(33);
        out.writeShort(1);
        out.writeInt(0);
        out.writeByte(1);
        out.writeShort(0);
        out.writeInt(0);
        out.writeShort(commands.isEmpty() ? 0 : packed.length + 1);
        if (!commands.isEmpty()) {
            out.writeByte(packed.length);
            out.write(packed);
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeInt(0);
        return bytes.toByteArray();
    }
}
