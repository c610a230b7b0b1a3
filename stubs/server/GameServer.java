/*
 * Stand-in game server for running the client (mi.MainMidlet) on this machine.
 *
 * It is not the game's server and not a rebuild of it: a plain HTTP server on the loopback address that
 * answers the client's GET /m/h?r=... requests with the byte layouts the client's parsers read, so that the
 * start path (server list, login / quick start / registration, role list and creation, enter game, resource
 * fetch, heartbeat) can run. It keeps what it is told in memory (accounts, roles, positions) and answers
 * from that; nothing is stored on disk.
 *
 * Start:  java -cp target/classes server.GameServer [port]     (or -Dgameserver.port=N; default 9090)
 *
 * Replies carry Content-Type audio/midi: Crypto.download accepts only that or none. The layouts are in
 * Replies.java, each with the client code that reads it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class GameServer {

    /** An account: user name, password, the uid and key the login reply hands out, its roles. */
    static final class Account {
        String user;
        String password;
        String uid;
        String key;
        int session;
        final List<Role> roles = new ArrayList<>();
    }

    /** A role (character) and where it stands. */
    static final class Role {
        int id;
        String name;
        Account owner;
        byte[] look = new byte[4];   // the four appearance choices of role creation / quick start
        int packed;                  // packed appearance word (Unit2.readPacked); 0 = the base figure
        int map = Replies.MAP_ID;
        int x = Replies.START_X;
        int y = Replies.START_Y;
        int level = 1;
        /** Hp and mp (the player block; battles change them, Combat) and experience within the level. */
        static final int MAX_HP = 100, MAX_MP = 50;
        int hp = MAX_HP;
        int mp = MAX_MP;
        int exp;
        /** Ids of the skills set in the player's four skill slots (the player block; T4_95 sets one, Combat). */
        final int[] skills = new int[4];
        int gold = 1000;
        int silver;                  // currencies 2 and 3 (Unit stats 16 and 17)
        int copper;
        int pages = 1;               // storage pages open (Inventory weight)
        int tier;                    // the unit tier of the units block: 3 = a stall is open (Trade)
        long lastSeen;
        /** Command segments for the next r=12 reply (Command2.parseAll: s8 length + packed commands). */
        final ByteArrayOutputStream commands = new ByteArrayOutputStream();
        /** Message lines for the next r=12 reply (GameState.readPatterns records) and their count. */
        final ByteArrayOutputStream lines = new ByteArrayOutputStream();
        int lineCount;
        /** Units (Unit2.readUnit v=3 + linked unit) for the next r=12 reply, which its type-7 commands index. */
        final ByteArrayOutputStream units = new ByteArrayOutputStream();
        int unitCount;
        /** Guild id of the player block (0 = none; kept by Social). */
        int guild;
    }

    /** What an r=15 reply carries back (DataLoader.parseSession): a refusal, or commands, items and text lines. */
    static final class Update {
        String refusal;
        final ByteArrayOutputStream commandBytes = new ByteArrayOutputStream();
        /** 12-byte commands the client runs (Command2.fromBytes, executeAll). */
        final DataOutputStream commands = new DataOutputStream(commandBytes);
        int commandCount;
        final ByteArrayOutputStream itemBytes = new ByteArrayOutputStream();
        /** Item records (DataLoader.readItem) the client adds to the player's items. */
        final DataOutputStream items = new DataOutputStream(itemBytes);
        int itemCount;
        /** Texts the client shows (it drops each one's first character, the channel code). */
        final List<String> lines = new ArrayList<>();
    }

    private final Map<String, Account> accountsByUser = new HashMap<>();
    private final Map<String, Account> accountsByUid = new HashMap<>();
    private final Map<Integer, Role> roles = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextAccount = 1;
    private int nextRole = 10001;
    private int timestamp = 1;
    private final int port;
    private final Replies replies = new Replies();
    /** The parts that serve the jobs beyond the start path, each in its own file. */
    final List<Area> areas = List.of(new World(this), new Social(this), new Combat(this), new Trade(this),
            new Home(this), new Services(this));

    GameServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("gameserver.port", 9090);
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }
        GameServer game = new GameServer(port);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", game::serve);
        http.start();
        System.out.println("stand-in game server on http://127.0.0.1:" + port + "/m/h?");
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] body;
        int status = 200;
        try {
            if (!"/m/h".equals(ex.getRequestURI().getPath())) {
                status = 404;
                body = new byte[0];
            } else {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String host = ex.getRequestHeaders().getFirst("Host");
                synchronized (this) {
                    body = answer(q, host);
                }
                System.out.println("r=" + q.get("r") + " -> " + body.length + " bytes");
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            status = 500;
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", "audio/midi");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** The client sends its values without URL encoding; %XX is decoded only where it is valid. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            if (v.indexOf('%') >= 0) {
                try {
                    v = URLDecoder.decode(v, StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // kept as sent
                }
            }
            q.put(k, v);
        }
        return q;
    }

    static int num(Map<String, String> q, String k, int dflt) {
        try {
            return Integer.parseInt(q.getOrDefault(k, "").trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private byte[] answer(Map<String, String> q, String host) throws IOException {
        int r = num(q, "r", -1);
        Role me = roles.get(num(q, "pid", 0));
        Update update = r == 15 ? new Update() : null;
        if (r == 12 || r == 13 || r == 15) {
            applyCommands(q);
            if (me != null) {
                for (Area area : areas) {
                    area.heard(r, q, me);
                }
                for (byte[] record : records(hex(q.get("d"), -1))) {
                    for (Area area : areas) {
                        area.command(r, record, me, update);
                    }
                }
            }
        }
        for (Area area : areas) {
            byte[] reply = area.answer(r, q, me);
            if (reply != null) {
                return reply;
            }
        }
        switch (r) {
            case 59:
                return replies.serverList("Stand-in", "http://" + (host != null ? host : "127.0.0.1:" + port) + "/m/h?");
            case 60:
                return login(q);
            case 66:
                return register(q);
            case 67:
                return quickStart(q);
            case 63:
                return createRole(q);
            case 64:
                return deleteRole(q);
            case 65:
                return enter(q);
            case 13:
                return worldState(q);
            case 12:
                return heartbeat(q);
            case 15:
                return replies.update(update);
            case 57:
                return replies.notice();
            case 58:
                return replies.agreement();
            default:
                return replies.error(r, (short) -1, "stand-in server: r=" + r + " is not served");
        }
    }

    // ---- accounts ----

    private Account newAccount(String user, String password) {
        Account a = new Account();
        a.user = user;
        a.password = password;
        a.uid = "u" + nextAccount++;
        a.key = Integer.toHexString(random.nextInt() | 0x10000000);
        accountsByUser.put(user, a);
        accountsByUid.put(a.uid, a);
        return a;
    }

    private byte[] login(Map<String, String> q) {
        Account a = accountsByUser.get(q.getOrDefault("un", ""));
        if (a == null || !a.password.equals(q.getOrDefault("pwd", ""))) {
            return replies.error(60, (short) -1, "Unknown account or wrong password.");
        }
        a.session = random.nextInt(1000000) + 1;
        int flags = 0;
        for (Area area : areas) {
            flags |= area.flags(a);
        }
        return replies.login(60, a, false, flags);
    }

    private byte[] register(Map<String, String> q) {
        String user = q.getOrDefault("un", "").trim();
        String password = q.getOrDefault("pwd", "");
        if (user.length() == 0 || password.length() == 0) {
            return replies.error(66, (short) -1, "Account name and password are needed.");
        }
        if (accountsByUser.containsKey(user)) {
            return replies.error(66, (short) -1, "This account name is taken.");
        }
        Account a = newAccount(user, password);
        a.session = random.nextInt(1000000) + 1;
        return replies.login(66, a, true, 0);
    }

    /** Quick start: a new guest account with one role of the chosen look; the reply hands out its name and password. */
    private byte[] quickStart(Map<String, String> q) {
        String user;
        do {
            user = "guest" + (100000 + random.nextInt(900000));
        } while (accountsByUser.containsKey(user));
        Account a = newAccount(user, Integer.toString(100000 + random.nextInt(900000)));
        newRole(a, Services.GUEST + user.substring(5), swappedPairs(hex(q.get("d"), 4)));
        a.session = random.nextInt(1000000) + 1;
        return replies.login(67, a, true, 0);
    }

    /** Gives an account another user name (a guest account bound to an id, r=68); false when it is taken. */
    boolean rename(Account a, String user) {
        if (accountsByUser.containsKey(user)) {
            return false;
        }
        accountsByUser.remove(a.user);
        a.user = user;
        accountsByUser.put(user, a);
        return true;
    }

    // ---- roles ----

    private Role newRole(Account a, String name, byte[] look) {
        Role role = new Role();
        role.id = nextRole++;
        role.name = name;
        role.owner = a;
        role.look = look;
        a.roles.add(role);
        roles.put(role.id, role);
        return role;
    }

    /** r=63: uid, un, cn = hex of writeUTF(name), d = hex of the four choices sent pair-swapped. */
    private byte[] createRole(Map<String, String> q) {
        Account a = accountsByUid.get(q.getOrDefault("uid", ""));
        if (a == null) {
            a = accountsByUser.get(q.getOrDefault("un", ""));
        }
        if (a == null) {
            return replies.error(63, (short) -1, "Unknown account.");
        }
        String name = utf(hex(q.get("cn"), -1));
        if (name == null || name.trim().length() == 0) {
            return replies.error(63, (short) -2, "A role needs a name.");
        }
        for (Role other : roles.values()) {
            if (other.name.equals(name)) {
                return replies.error(63, (short) -3, "This name is taken.");
            }
        }
        Role role = newRole(a, name, swappedPairs(hex(q.get("d"), 4)));
        return replies.roleCreated(role);
    }

    /** r=64: pid, un, pwd; the password of the role's account confirms the deletion. */
    private byte[] deleteRole(Map<String, String> q) {
        Role role = roles.get(num(q, "pid", 0));
        if (role == null || !role.owner.password.equals(q.getOrDefault("pwd", ""))) {
            return replies.error(64, (short) -1, "Unknown role or wrong password.");
        }
        roles.remove(role.id);
        role.owner.roles.remove(role);
        return replies.roleDeleted(role.id);
    }

    // ---- in game ----

    /** r=65 enter game: answered with a world-state message (type 13) that carries player, units and map. */
    private byte[] enter(Map<String, String> q) {
        Role role = roles.get(num(q, "pid", 0));
        Account a = accountsByUid.get(q.getOrDefault("uid", ""));
        if (role == null || (a != null && role.owner != a)) {
            return replies.error(65, (short) -1, "Unknown role.");
        }
        role.lastSeen = System.currentTimeMillis();
        timestamp++;
        int asked = num(q, "b", 0);
        int blocks = (asked & Replies.SERVED) | Replies.PLAYER | Replies.UNITS | Replies.NAMES | Replies.MAP;
        return replies.worldState(role, blocks, timestamp, onMap(role.map), null, areas);
    }

    /**
     * r=13: the blocks asked for in b= that this server serves; i= names the tile images wanted. rs=1 (the dead
     * menu's T4_112) revives the role, which a battle leaves with at least 1 hp (Combat): the player block tells it.
     */
    private byte[] worldState(Map<String, String> q) {
        Role role = roles.get(num(q, "pid", 0));
        if (role == null) {
            return replies.worldState(null, 0, timestamp, new ArrayList<>(), null, areas);
        }
        role.lastSeen = System.currentTimeMillis();
        int asked = num(q, "b", 0);
        int blocks = asked & Replies.SERVED | (num(q, "rs", 0) == 1 ? Replies.PLAYER : 0);
        // The map goes only to a client that does not hold it (map= names the one it holds): a map read again in
        // the world view is not drawn until it is rebuilt (TileMap.paint).
        if ((asked & (Replies.MAP | Replies.MAP2)) != 0 && num(q, "map", 0) != role.map) {
            blocks |= Replies.MAP;
        }
        short[] wanted = Replies.decodeShorts(q.getOrDefault("i", ""));
        return replies.worldState(role, blocks, timestamp, onMap(role.map), wanted, areas);
    }

    /** r=12: pid, map, d (commands), t, msg, b. The reply hands on the commands and lines kept for the role. */
    private byte[] heartbeat(Map<String, String> q) {
        Role role = roles.get(num(q, "pid", 0));
        if (role == null) {
            return replies.heartbeat(timestamp, new byte[0], 0, new byte[0], new byte[0], 0);
        }
        role.lastSeen = System.currentTimeMillis();
        byte[] reply = replies.heartbeat(timestamp, role.units.toByteArray(), role.unitCount, role.commands.toByteArray(),
                role.lines.toByteArray(), role.lineCount);
        role.units.reset();
        role.unitCount = 0;
        role.commands.reset();
        role.lines.reset();
        role.lineCount = 0;
        return reply;
    }

    /** A world-state reply (type 13) with these blocks for the role, as r=13 answers it. */
    byte[] worldState(Role role, int blocks) {
        timestamp++;
        return replies.worldState(role, blocks, timestamp, onMap(role.map), null, areas);
    }

    Role role(int id) {
        return roles.get(id);
    }

    Iterable<Role> roles() {
        return roles.values();
    }

    /** Keeps a message line for the role's next r=12 reply (readPatterns: mode, sender id and name, text). */
    void say(Role to, int mode, int fromId, String from, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_16BE);
        DataOutputStream out = new DataOutputStream(to.lines);
        try {
            out.writeByte(mode);
            out.writeInt(fromId);
            out.writeUTF(from);
            out.writeByte(Math.min(b.length, 254));
            out.write(b, 0, Math.min(b.length, 254));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        to.lineCount++;
    }

    /** Keeps a command segment for the role's next r=12 reply: packed as the client sends d= (model id + records). */
    void relay(Role to, byte[] packed) {
        timestamp++;   // the client skips the commands of a reply whose timestamp it has seen
        to.commands.write(packed.length);
        to.commands.write(packed, 0, packed.length);
    }

    /** Roles on a map that entered the game (the units the clients hold: r=65 units and r=12 jump-ins). */
    List<Role> onMap(int map) {
        List<Role> list = new ArrayList<>();
        for (Role r : roles.values()) {
            if (r.map == map && r.lastSeen > 0) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * d= is the client's command queue: hex of [s32 model id] then records, a byte 0xE0|dir for a one-cell
     * move (type 1), 0xF0|dir for a turn (type 2), or a type byte plus 7 bytes for any other command.
     * Directions as DataLoader.stepPosition: 0 +x, 1 -x, 2 +y, 3 -y. Moves onto blocked cells are dropped.
     */
    private void applyCommands(Map<String, String> q) {
        byte[] d = hex(q.get("d"), -1);
        if (d == null || d.length < 4) {
            return;
        }
        int model = (d[0] & 255) << 24 | (d[1] & 255) << 16 | (d[2] & 255) << 8 | d[3] & 255;
        Role role = roles.get(model);
        if (role == null) {
            role = roles.get(num(q, "pid", 0));
        }
        if (role == null) {
            return;
        }
        int moved = 0;
        for (int i = 4; i < d.length; ) {
            int c = d[i] & 255;
            if (c >= 192) {
                i++;
                if ((c & 0xF0) == 0xE0) {
                    int x = role.x, y = role.y;
                    switch (c & 15) {
                        case 0: x++; break;
                        case 1: x--; break;
                        case 2: y++; break;
                        case 3: y--; break;
                        default: break;
                    }
                    if (World.walkable(role.map, x, y)) {
                        role.x = x;
                        role.y = y;
                        moved++;
                    }
                }
            } else {
                i += 8;
            }
        }
        if (moved > 0) {
            timestamp++;
            System.out.println("role " + role.id + " moved " + moved + " cell(s) to " + role.x + "," + role.y);
        }
    }

    // ---- encodings ----

    /** The 12-byte commands of a packed d= queue, expanded as Command2.decompress does. */
    static List<byte[]> records(byte[] d) {
        List<byte[]> list = new ArrayList<>();
        if (d == null || d.length < 4) {
            return list;
        }
        for (int i = 4; i < d.length; ) {
            byte[] rec = new byte[12];
            System.arraycopy(d, 0, rec, 1, 4);
            int c = d[i] & 255;
            if (c >= 192) {
                i++;
                if (c < 224) {
                    continue;
                }
                rec[0] = (byte) ((c & 240) == 224 ? 1 : 2);
                rec[5] = (byte) (c & 15);
            } else if (i + 8 > d.length) {
                break;
            } else {
                rec[0] = d[i];
                System.arraycopy(d, i + 1, rec, 5, 7);
                i += 8;
            }
            list.add(rec);
        }
        return list;
    }

    /** Hex text to bytes; null when the text is missing or not hex, or (n >= 0) not n bytes long. */
    static byte[] hex(String s, int n) {
        if (s == null || s.length() % 2 != 0) {
            return n >= 0 ? new byte[n] : null;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return n >= 0 ? new byte[n] : null;
            }
            b[i] = (byte) (hi << 4 | lo);
        }
        return n >= 0 && b.length != n ? new byte[n] : b;
    }

    /** The client sends four choice bytes as B, A, D, C. */
    static byte[] swappedPairs(byte[] b) {
        return new byte[]{b[1], b[0], b[3], b[2]};
    }

    /** Bytes of DataOutputStream.writeUTF back to text. */
    static String utf(byte[] b) {
        if (b == null) {
            return null;
        }
        try (InputStream in = new java.io.ByteArrayInputStream(b)) {
            return new DataInputStream(in).readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads a resource of the client from the class path (the server runs with target/classes). */
    static byte[] resource(String name) {
        try (InputStream in = GameServer.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
