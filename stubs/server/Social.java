/*
 * Part of the stand-in game server (see GameServer and Area): player interaction, teams, duels, invitations, friends and guilds.
 *
 * It hands one role's commands on to the roles they concern in their next r=12 reply (moves to the others on the
 * map, team changes to everyone on the map, invitations to the invited role), a role that enters the game to the
 * others on its map as a type-7 jump-in, and keeps teams, friends, blacklists and guilds, answering r=25, r=26,
 * r=41, r=83, r=84 and r=85 from them.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Social extends Area {

    /**
     * Keywords of the client's text commands (msg= lines). The client writes GameUtils.text(n), which is "T4_n"
     * without the game's text tables: 357 add friend, 358 blacklist, 364 found a guild (name follows without a
     * space), 353 promote, 354 demote, 355 accept an applicant, 356 expel (a member id follows).
     */
    private static final String FRIEND = "T4_357 ", BLACKLIST = "T4_358 ", FOUND = "T4_364", PROMOTE = "T4_353 ",
            DEMOTE = "T4_354 ", ACCEPT = "T4_355 ", EXPEL = "T4_356 ", JOIN_INVITER = "xcountryacceptinvite ";
    /** Guild ranks as the client names them (GameUtils.typeNames): 4 leader, 3 deputy, 7 member, 1 applicant. */
    private static final int LEADER = 4, DEPUTY = 3, MEMBER = 7, APPLICANT = 1;
    private static final int PAGE = 20;

    static final class Guild {
        int id;
        String name;
        long founded;
        /** Role id to rank, in order of joining. */
        final Map<Integer, Integer> ranks = new LinkedHashMap<>();
    }

    /** Team of each role in one: role id to its leader's id (a leader maps to itself). */
    private final Map<Integer, Integer> leaders = new HashMap<>();
    private final Map<Integer, List<String>> friends = new HashMap<>();
    private final Map<Integer, List<String>> blacklists = new HashMap<>();
    private final Map<Integer, Guild> guilds = new LinkedHashMap<>();
    /** The tier of each role as last handed on to the others on its map (units block: 1 a battle, 3 a stall). */
    private final Map<Integer, Integer> tiers = new HashMap<>();
    /** The map each role was last handed on to the others at (r=65 entry; World's travel and teleport change it). */
    private final Map<Integer, Integer> maps = new HashMap<>();
    /** Guild ids stay below the first role id (10001), so an r=41 tid names one or the other. */
    private int nextGuild = 1;

    Social(GameServer game) {
        super(game);
    }

    @Override
    byte[] answer(int r, Map<String, String> q, GameServer.Role me) throws IOException {
        if (r == 65 && me != null) {
            maps.put(me.id, me.map);
            for (GameServer.Role other : game.onMap(me.map)) {
                if (other != me) {
                    jumpIn(me, other);
                }
            }
            return null;
        }
        handOnMaps();
        if (r != 25 && r != 26 && r != 41 && r != 83 && r != 84 && r != 85) {
            return null;
        }
        if (me == null && (r == 25 || r == 41)) {
            return error(r, "Unknown role.");
        }
        switch (r) {
            case 25:
                return friendList(me);
            case 26:
                return guildRecords();
            case 41:
                return roleOrGuild(me, num(q.get("tid")));
            case 83:
                return num(q.get("type")) == 1 ? guildInfo(guilds.get(num(q.get("cid")))) : null;
            case 84:
                return guildList(num(q.get("page")), num(q.get("type")), GameServer.utf(GameServer.hex(q.get("name"), -1)));
            default:
                return members(guilds.get(num(q.get("cid"))), num(q.get("page")), num(q.get("rank")), num(q.get("level")));
        }
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- the command stream between players (r=12 reply) ----

    /**
     * Block 0x100 (DataLoader.readMonsters v=1): the roles present on me's map, each Unit2.readUnit v=1 with
     * its team leader as ref id (-1 = none; DataLoader.linkObjectGroups), then the linked unit: its pet.
     * Block 0x200 (readMonsters v=2): the same roles, each its id and names.
     */
    @Override
    boolean block(int bit, GameServer.Role me, DataOutputStream out) throws IOException {
        if (bit != Replies.UNITS && bit != Replies.NAMES || me == null) {
            return false;
        }
        List<GameServer.Role> here = game.onMap(me.map);
        out.writeShort(here.size());
        for (GameServer.Role r : here) {
            if (bit == Replies.NAMES) {
                out.writeInt(r.id);
                names(out, r);
            } else {
                unit(out, r, false);
                pet(out, r);
            }
        }
        return true;
    }

    /**
     * Unit2.readUnit: s32 id, s32 ref id (team leader), s8 x, s8 y, s32 packed, s8 packed byte, s8 flags, s8 tier,
     * s32 mask (0 = the client's default), s8 extra; with names (v=3) also UTF name, s8 level, s32 ref value,
     * UTF ref text, s8 ref kind, s8 mode.
     */
    private void unit(DataOutputStream o, GameServer.Role r, boolean names) throws IOException {
        o.writeInt(r.id);
        o.writeInt(leaders.getOrDefault(r.id, -1));
        o.writeByte(r.x);
        o.writeByte(r.y);
        o.writeInt(r.packed);
        o.write(new byte[]{0, 0, (byte) r.tier});
        o.writeInt(0);
        o.writeByte(0);
        if (names) {
            names(o, r);
        }
    }

    /** The role's pet (Home) as the linked unit that follows its unit (DataLoader.readMonsters, bit 0 of v). */
    private void pet(DataOutputStream o, GameServer.Role r) throws IOException {
        part(Home.class).petUnit(r, o);
    }

    /**
     * The v=2 part of Unit2.readUnit (also block 0x200, readMonsters v=2): UTF name, s8 level, the country as
     * s32 ref value, UTF ref text, s8 ref kind (the role's guild: its id, its name, the role's rank; 0 = none; the
     * client whispers only to a member, Unit2.hasRef), s8 mode.
     */
    private void names(DataOutputStream o, GameServer.Role r) throws IOException {
        Guild g = guildOf(r.id);
        o.writeUTF(r.name);
        o.writeByte(r.level);
        o.writeInt(g == null ? 0 : g.id);
        o.writeUTF(g == null ? "" : g.name);
        o.writeByte(g == null ? 0 : g.ranks.get(r.id));
        o.writeByte(0);
    }

    /**
     * Hands role who to role to as a jump-in: its unit (v=3 + linked unit) in to's r=12 units block and a type-7
     * command (Command2.fromBytes: kind x, amount y, group = count, arg1 = offset into that block).
     */
    private void jumpIn(GameServer.Role who, GameServer.Role to) throws IOException {
        int at = to.unitCount++;
        DataOutputStream o = new DataOutputStream(to.units);
        unit(o, who, true);
        pet(o, who);
        game.relay(to, pack(who.id, new byte[]{7, 0, 0, 0, 0, (byte) who.x, (byte) who.y, 1, (byte) (at >> 8), (byte) at, 0, 0}));
    }

    /**
     * Hands on the roles that changed map since the last request: a type-9 jump-out (Command2.exitJump) to the
     * others on the map it left, and a jump-in to those on the map it reached.
     */
    private void handOnMaps() throws IOException {
        for (GameServer.Role who : game.roles()) {
            Integer was = maps.get(who.id);
            if (was != null && was != who.map) {
                maps.put(who.id, who.map);
                for (GameServer.Role other : game.onMap(was)) {
                    game.relay(other, pack(who.id, World.command(9, who.id, 0, 0, 0)));
                }
                for (GameServer.Role other : game.onMap(who.map)) {
                    if (other != who) {
                        jumpIn(who, other);
                    }
                }
            }
        }
    }

    /**
     * Hands on the tiers changed since the last request (a battle begun or ended: Combat; a stall opened or
     * closed: Trade) to the others on that role's map: type 12 of field 30 (Command2.exec_SKILL, Unit2.setField).
     */
    private void handOnTiers() {
        for (GameServer.Role who : game.roles()) {
            if (tiers.getOrDefault(who.id, 0) != who.tier) {
                tiers.put(who.id, who.tier);
                for (GameServer.Role other : game.onMap(who.map)) {
                    if (other != who) {
                        game.relay(other, pack(who.id, World.command(12, who.id, who.tier, 30, 0)));
                    }
                }
            }
        }
    }

    /** A 12-byte command packed as Command2.compress writes it: s32 model id, then 1 byte (types 1, 2) or 8. */
    private static byte[] pack(int model, byte[] record) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(model >> 24);
        b.write(model >> 16);
        b.write(model >> 8);
        b.write(model);
        if (record[0] == 1 || record[0] == 2) {
            b.write((record[0] == 1 ? 0xE0 : 0xF0) | record[5] & 15);
        } else {
            b.write(record, 0, 1);
            b.write(record, 5, 7);
        }
        return b.toByteArray();
    }

    private static int id(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }

    /**
     * Moves (1, 2) go to the others on the map; team changes (33 link, 34 join, 35 kick, 36 leave) to everyone on
     * the map, as Command2.processPending runs them from both roles' queues (the kicking leader has queued 35
     * itself); a leave gets the leader's cell (exec_LEAVE places the role there), where the members stand (gather).
     * Invitations (37 team, 38 apply, 40 duel, 41 guild) go to the invited role, whose client lists them
     * (Command2.reqAdd).
     */
    @Override
    void command(int r, byte[] record, GameServer.Role me, GameServer.Update update) {
        int type = record[0];
        int from = id(record, 1);
        int to = id(record, 5);
        if (type == 1 || type == 2 || type >= 33 && type <= 36) {
            if (type == 33 || type == 34) {
                int leader = type == 33 ? from : to;
                leaders.put(leader, leader);
                leaders.put(type == 33 ? to : from, leader);
                gather(game.role(leader));
            } else if (type == 35 || type == 36) {
                GameServer.Role leader = game.role(leaders.getOrDefault(type == 35 ? to : from, 0));
                if (type == 36 && leader != null) {
                    record[9] = (byte) leader.x;
                    record[10] = (byte) leader.y;
                }
                gather(leader);
                leave(type == 35 ? to : from);
            }
            for (GameServer.Role other : game.onMap(me.map)) {
                if (other != me || type == 33 || type == 34 || type == 36) {
                    game.relay(other, pack(from, record));
                }
            }
        } else if (type == 37 || type == 38 || type == 40 || type == 41) {
            GameServer.Role target = game.role(to);
            if (target != null && target != me) {
                game.relay(target, pack(from, record));
            }
        }
    }

    /**
     * The team's members stand on its leader's cell, as the clients place them: Command2.link puts a joining one on
     * the leader's line (this server hears only the leader's moves, so the line is the leader's cell) and unlink
     * snaps every one onto the leader when one leaves.
     */
    private void gather(GameServer.Role leader) {
        if (leader == null) {
            return;
        }
        for (Map.Entry<Integer, Integer> e : leaders.entrySet()) {
            GameServer.Role member = game.role(e.getKey());
            if (member != null && e.getValue() == leader.id) {
                member.x = leader.x;
                member.y = leader.y;
            }
        }
    }

    /** A role leaves its team; a leading role breaks it up, and a leader left alone has no team. */
    private void leave(int id) {
        Integer leader = leaders.remove(id);
        if (leader == null) {
            return;
        }
        if (leader == id) {
            leaders.values().removeIf(l -> l == id);
        } else if (!leaders.entrySet().stream().anyMatch(e -> e.getValue().equals(leader) && !e.getKey().equals(leader))) {
            leaders.remove(leader);
        }
    }

    // ---- text commands (msg= of r=12) ----

    @Override
    void heard(int r, Map<String, String> q, GameServer.Role me) {
        handOnTiers();
        for (String line : lines(q)) {
            if (line.startsWith(FRIEND) || line.startsWith(BLACKLIST)) {
                keep(me, line.startsWith(FRIEND), line.substring(FRIEND.length()).trim());
            } else if (line.startsWith(FOUND)) {
                found(me, line.substring(FOUND.length()).trim());
            } else if (line.startsWith(JOIN_INVITER)) {
                Guild g = guildOf(num(line.substring(JOIN_INVITER.length())));
                Guild mine = guildOf(me.id);
                if (g != null && (mine == null || mine == g && g.ranks.get(me.id) == APPLICANT)) {
                    g.ranks.put(me.id, MEMBER);
                    joined(me, g);
                }
            } else {
                for (String k : new String[]{PROMOTE, DEMOTE, ACCEPT, EXPEL}) {
                    if (line.startsWith(k)) {
                        rank(me, k, num(line.substring(k.length())));
                    }
                }
            }
        }
    }

    /** A line for the role's next r=12 reply; 'x' is the system channel (GameCanvas.addMessage). */
    private void tell(GameServer.Role to, String text) {
        game.say(to, 0, 0, "", "x" + text);
    }

    private GameServer.Role named(String name) {
        for (GameServer.Role r : game.roles()) {
            if (r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }

    /** Adds a name to the role's friends (or its blacklist, which drops it from the friends) and confirms it. */
    private void keep(GameServer.Role me, boolean friend, String name) {
        if (named(name) == null) {
            tell(me, "There is no player " + name + ".");
            return;
        }
        List<String> list = (friend ? friends : blacklists).computeIfAbsent(me.id, k -> new ArrayList<>());
        if (!list.contains(name)) {
            list.add(name);
        }
        if (!friend) {
            friends.getOrDefault(me.id, new ArrayList<>()).remove(name);
        }
        tell(me, name + (friend ? " is on your friend list." : " is on your blacklist."));
    }

    private Guild guildOf(int role) {
        for (Guild g : guilds.values()) {
            if (g.ranks.containsKey(role)) {
                return g;
            }
        }
        return null;
    }

    /** Form 1 (T4_78): a new guild led by the role; its id goes into the role's player block. */
    private void found(GameServer.Role me, String name) {
        boolean taken = guilds.values().stream().anyMatch(g -> g.name.equals(name));
        if (guildOf(me.id) != null || name.isEmpty() || taken) {
            tell(me, guildOf(me.id) != null ? "You belong to a guild already." : "That guild name cannot be used.");
            return;
        }
        Guild g = new Guild();
        g.id = nextGuild++;
        g.name = name;
        g.founded = System.currentTimeMillis();
        g.ranks.put(me.id, LEADER);
        guilds.put(g.id, g);
        joined(me, g);
    }

    /**
     * The role is in the guild: its player block carries the id, and its units the guild as country, which
     * "xfullupdate" makes the clients on its map read again.
     */
    private void joined(GameServer.Role me, Guild g) {
        me.guild = g.id;
        tell(me, "You are in the guild " + g.name + ".");
        readAgain(me);
    }

    private void readAgain(GameServer.Role who) {
        for (GameServer.Role r : game.onMap(who.map)) {
            game.say(r, 0, 0, "", "xfullupdate 1");
        }
    }

    /**
     * Rank commands of a leader or deputy on a member of the same guild, by the rules the client applies to its
     * member table (GameUtils.upgradeTarget, downgradeTarget; accept 1 to 7; expel anyone but the leader).
     */
    private void rank(GameServer.Role me, String command, int id) {
        Guild g = guildOf(me.id);
        Integer theirs = g == null ? null : g.ranks.get(id);
        int mine = g == null ? 0 : g.ranks.get(me.id);
        if (theirs == null || mine != LEADER && mine != DEPUTY) {
            return;
        }
        int to = -1;
        if (command.equals(PROMOTE)) {
            to = theirs == 7 ? 6 : theirs == 2 ? 5 : theirs == 5 && mine == LEADER ? 3 : -1;
        } else if (command.equals(DEMOTE)) {
            to = theirs == 3 && mine == LEADER ? 5 : theirs == 5 ? 2 : -1;
        } else if (command.equals(ACCEPT)) {
            to = theirs == APPLICANT ? MEMBER : -1;
        } else if (theirs != LEADER) {
            g.ranks.remove(id);
            GameServer.Role gone = game.role(id);
            if (gone != null) {
                gone.guild = 0;
                tell(gone, "You left the guild " + g.name + ".");
                readAgain(gone);
            }
        }
        if (to >= 0) {
            g.ranks.put(id, to);
            if (theirs == APPLICANT && game.role(id) != null) {
                joined(game.role(id), g);
            }
        }
    }

    // ---- replies ----

    /** A role heard from in the last minute is online (the friend list, the member list). */
    private static boolean online(GameServer.Role r) {
        return r.lastSeen > System.currentTimeMillis() - 60000L;
    }

    /**
     * r=25, GameState.readFriendList (the friend list, table 80): [u8 25][s16 0][s8 n][n x (s32 id, UTF name,
     * s8 online = heard from in the last minute)].
     */
    private byte[] friendList(GameServer.Role me) throws IOException {
        List<GameServer.Role> list = new ArrayList<>();
        for (String name : friends.getOrDefault(me.id, List.of())) {
            if (named(name) != null) {
                list.add(named(name));
            }
        }
        return bytes(o -> {
            o.writeByte(25);
            o.writeShort(0);
            o.writeByte(list.size());
            for (GameServer.Role f : list) {
                o.writeInt(f.id);
                o.writeUTF(f.name);
                o.writeByte(online(f) ? 1 : 0);
            }
        });
    }

    /**
     * r=26, DataLoader.parseRecords (GuildWindow: title, author, wins/losses): [u8 26][s16 n][n x (s32 id, UTF title,
     * s64 time, UTF author, UTF note, s8, s8, UTF summary, UTF extra, s32 x 6, s16 x, s16 y)][s32 map id]; one
     * record per guild (its name, its leader).
     */
    private byte[] guildRecords() throws IOException {
        return bytes(o -> {
            o.writeByte(26);
            o.writeShort(guilds.size());
            for (Guild g : guilds.values()) {
                o.writeInt(g.id);
                o.writeUTF(g.name);
                o.writeLong(g.founded);
                o.writeUTF(leaderName(g));
                o.writeUTF("");
                o.writeShort(0);
                o.writeUTF("");
                o.writeUTF("");
                o.write(new byte[28]);
            }
            o.writeInt(0);
        });
    }

    private String leaderName(Guild g) {
        for (Map.Entry<Integer, Integer> e : g.ranks.entrySet()) {
            if (e.getValue() == LEADER && game.role(e.getKey()) != null) {
                return game.role(e.getKey()).name;
            }
        }
        return "--";
    }

    /**
     * r=41 tid=role: DataLoader.parsePlayerInfo [u8 41][s16 0][Unit2.readUnit v=3][s32 fame][s8][s32 coins][UTF name]
     * [s32 guild id][s32][s8 items = 0]. tid=guild: the apply request of the guild list (GameCanvas onAction125),
     * answered with its outcome as text ([s16 -1][UTF]), which the client shows.
     */
    private byte[] roleOrGuild(GameServer.Role me, int tid) throws IOException {
        Guild g = guilds.get(tid);
        if (g != null) {
            if (guildOf(me.id) != null) {
                return error(41, "You belong to a guild or applied to one already.");
            }
            g.ranks.put(me.id, APPLICANT);
            for (Map.Entry<Integer, Integer> e : g.ranks.entrySet()) {
                if ((e.getValue() == LEADER || e.getValue() == DEPUTY) && game.role(e.getKey()) != null) {
                    tell(game.role(e.getKey()), me.name + " applies to join " + g.name + ".");
                }
            }
            return error(41, "You applied to join " + g.name + ".");
        }
        GameServer.Role who = game.role(tid);
        if (who == null) {
            return error(41, "There is no such player.");
        }
        return bytes(o -> {
            o.writeByte(41);
            o.writeShort(0);
            unit(o, who, true);
            o.writeInt(0);
            o.writeByte(0);
            o.writeInt(who.gold);
            o.writeUTF(who.name);
            o.writeInt(who.guild);
            o.writeInt(0);
            o.writeByte(0);
        });
    }

    /**
     * r=83 type 1, GameState.parseDetailRecord: [u8 83][s8 1][s16 0][s32 id][s8 flags][UTF name][UTF description]
     * [s32 x 7 bonuses][s32 weight][s32][s8 rank][s32 x 3 requirements][s8][s16][s32][s64][UTF x 7][s32 level]
     * [s8 category][s8 kind][s32][UTF tooltip][s32 health][UTF label][s32][s32]; description = the leader,
     * rank = the member count.
     */
    private byte[] guildInfo(Guild g) throws IOException {
        if (g == null) {
            return bytes(o -> {
                o.writeByte(83);
                o.writeByte(1);
                o.writeShort(-1);
                o.writeUTF("There is no such guild.");
            });
        }
        return bytes(o -> {
            o.writeByte(83);
            o.writeByte(1);
            o.writeShort(0);
            o.writeInt(g.id);
            o.writeByte(0);
            o.writeUTF(g.name);
            o.writeUTF(leaderName(g));
            o.write(new byte[36]);
            o.writeByte(g.ranks.size());
            o.write(new byte[12 + 1 + 2 + 4 + 8]);
            for (int i = 0; i < 7; i++) {
                o.writeUTF("");
            }
            o.writeInt(1);
            o.write(new byte[2 + 4]);
            o.writeUTF("");
            o.writeInt(100);
            o.writeUTF("");
            o.write(new byte[8]);
        });
    }

    /**
     * r=84, GameState.parseRecordList (table 93): [u8 84][s16 n][n x (s32 id, UTF name, s32 value = members,
     * s32 x 3 requirements)][s8 kind = the type asked][s8 category][s32 x 4]; 20 a page, page 1 first; a name
     * (type 5, the search) keeps the guilds whose name holds it.
     */
    private byte[] guildList(int page, int type, String name) throws IOException {
        List<Guild> list = new ArrayList<>();
        for (Guild g : guilds.values()) {
            if (name == null || g.name.contains(name)) {
                list.add(g);
            }
        }
        int from = Math.min(list.size(), Math.max(page - 1, 0) * PAGE);
        List<Guild> shown = list.subList(from, Math.min(list.size(), from + PAGE));
        return bytes(o -> {
            o.writeByte(84);
            o.writeShort(shown.size());
            for (Guild g : shown) {
                o.writeInt(g.id);
                o.writeUTF(g.name);
                o.writeInt(g.ranks.size());
                o.write(new byte[12]);
            }
            o.writeByte(type);
            o.writeByte(0);
            o.write(new byte[16]);
        });
    }

    /**
     * r=85, GameState.parseFriendList (member table 94/97): [u8 85][s16 0][s8 n][n x (s32 id, UTF name, s8 level,
     * s8 job, s8 online, s32 sort value, s8 rank)]; 20 a page from page 1. rank = the filter (menu 142: 0 all,
     * f keeps rank f + 1), level = the order (menu 141: 1 by level, 4 by the time since last heard, which is the
     * sort value, 5 newest first, else in order of joining; 3, by contribution, keeps that order, as none is kept).
     */
    private byte[] members(Guild g, int page, int filter, int order) throws IOException {
        if (g == null) {
            return error(85, "There is no such guild.");
        }
        long now = System.currentTimeMillis();
        List<GameServer.Role> list = new ArrayList<>();
        for (int id : g.ranks.keySet()) {
            if (game.role(id) != null && (filter <= 0 || g.ranks.get(id) == filter + 1)) {
                list.add(game.role(id));
            }
        }
        if (order == 1) {
            list.sort((a, b) -> b.level - a.level);
        } else if (order == 4) {
            list.sort((a, b) -> Long.compare(b.lastSeen, a.lastSeen));
        } else if (order == 5) {
            Collections.reverse(list);
        }
        int from = Math.min(list.size(), Math.max(page - 1, 0) * PAGE);
        List<GameServer.Role> shown = list.subList(from, Math.min(list.size(), from + PAGE));
        return bytes(o -> {
            o.writeByte(85);
            o.writeShort(0);
            o.writeByte(shown.size());
            for (GameServer.Role m : shown) {
                o.writeInt(m.id);
                o.writeUTF(m.name);
                o.writeByte(m.level);
                o.writeByte(0);
                o.writeByte(online(m) ? 1 : 0);
                o.writeInt(order == 4 ? (int) ((now - m.lastSeen) / 1000) : 0);
                o.writeByte(g.ranks.get(m.id));
            }
        });
    }
}
