/*
 * Part of the stand-in game server (see GameServer and Area): the account, settings, payment (never paid), notices, help
 * pages and GM messages.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Services extends Area {

    /**
     * The name prefix of a guest role: the client takes a role whose name starts with its text 1153 for an
     * account not bound yet (GameCanvas requestChannel, the settings entry 1147, registration step 2). The
     * text tables are not in the tree, so the client's text 1153 is "T4_1153"; quick start names its roles so.
     */
    static final String GUEST = "T4_1153";

    /** The protection lock of an account (r=28): its password (null = none set) and whether it is on. */
    private static final class Lock {
        String password;
        boolean on;
    }

    private final Map<GameServer.Account, Lock> locks = new HashMap<>();
    /** The help pages of r=96, each {title, text}; page i has id i + 1. */
    private static final String[][] PAGES = {
        {"Walking", "Hold 2/4/6/8 to walk and 5 to talk to whoever stands in front of you."},
        {"Travel", "A travel ticket takes you to another field from the world map (main menu)."},
        {"Trading", "Open a stall from the bag, or sell and buy on the market."}};
    /** The messages players sent to the GM. */
    private final List<String> feedback = new ArrayList<>();

    Services(GameServer game) {
        super(game);
    }

    @Override
    byte[] answer(int r, Map<String, String> q, GameServer.Role me) throws IOException {
        if (me == null || (r != 28 && r != 56 && r != 68 && r != 69 && r != 87 && r != 96)) {
            return null;
        }
        switch (r) {
            case 96:
                return help(GameServer.num(q, "hid", -1), GameServer.num(q, "type", -1));
            case 28:
                return lock(q, me);
            case 56:
                // [u8 56][s16 0][UTF title][UTF text], GameState.parseDuelState: the value-added services
                // of the role; nothing is ever bought here, so none is active.
                return bytes(out -> {
                    out.writeByte(56);
                    out.writeShort(0);
                    out.writeUTF("T4_780");
                    out.writeUTF(me.name + ": no value-added service is active (the stand-in server sells nothing).");
                });
            case 68:
                return bind(q, me);
            case 69:
                // [u8 69][s16 0][s32 length][picture], GameState.parseChunk: the picture code of the account
                // form; the stand-in asks for none (length 0), so the form shows the id field only.
                return bytes(out -> {
                    out.writeByte(69);
                    out.writeShort(0);
                    out.writeInt(0);
                });
            default:
                return recharge(q);
        }
    }

    /**
     * r=12 msg= (hex of UTF-16 text, one command a line): the currency exchanges of the T4_0 forms arrive as
     * the commands "<text 360, 361 or 362> amount" (GameCanvas handlePerkResult; "T4_360" while the client has
     * no text tables). The stand-in exchanges nothing and says so in the next r=12 reply: a line of type 'p',
     * which GameCanvas.addMessage shows as a message titled with its sender (here the command). A message to
     * the GM (text 491 first) is kept and acknowledged the same way.
     */
    @Override
    void heard(int r, Map<String, String> q, GameServer.Role me) {
        if (r != 12) {
            return;
        }
        for (String line : lines(q)) {
            if (line.matches("T4_36[012] .*")) {
                game.say(me, 0, 0, line, "pNot exchanged: the stand-in server exchanges nothing.");
            }
            if (line.startsWith("T4_491")) {
                // a message to the GM (settings T4_751: "<text 491><topic> <text>", GameCanvas appendLog)
                feedback.add(me.name + ": " + line.substring(6));
                game.say(me, 0, 0, "T4_751", "pThe GM has your message (" + feedback.size() + " kept): " + line.substring(6));
            }
        }
    }

    /**
     * A lock that is set is bit 8 of the login reply's flags, one that is on bit 16 too (GameUtils.hasAlertBit and
     * hasStatusBit).
     */
    @Override
    int flags(GameServer.Account a) {
        Lock lock = locks.get(a);
        return lock == null || lock.password == null ? 0 : lock.on ? 8 | 16 : 8;
    }

    /**
     * r=87 (rmb = amount category, type = channel): [u8 87][s16 n] n x ([s32 id][UTF label]), read by
     * DataLoader.parseStringTable into the channel list (GameCanvas showChoiceDialog, list 29). Choosing an
     * entry hands it to the payment client (NetClient), which never pays; the stand-in keeps no balance change.
     */
    private byte[] recharge(Map<String, String> q) throws IOException {
        String channel = q.getOrDefault("type", "0");
        return bytes(out -> {
            out.writeByte(87);
            out.writeShort(1);
            out.writeInt(1);
            out.writeUTF("Channel " + channel + " (stand-in: never pays)");
        });
    }

    /**
     * r=96 hid type, GameState.loadAttributes: [u8 96][s16 0][u8 result]; result 0 lists the pages (hid 0): [u8 n]
     * n x ([s32 id][UTF title][u8 kind]); result 1 is one page: [s32 id][UTF title][UTF text]. A role's id as hid
     * gives a page about it: type 0 what it wears (the friend menu's T4_146), type 1 its state (T4_147).
     */
    private byte[] help(int hid, int type) throws IOException {
        GameServer.Role role = game.role(hid);
        if (hid == 0) {
            return bytes(out -> {
                out.writeByte(96);
                out.writeShort(0);
                out.writeByte(0);
                out.writeByte(PAGES.length);
                for (int i = 0; i < PAGES.length; i++) {
                    out.writeInt(i + 1);
                    out.writeUTF(PAGES[i][0]);
                    out.writeByte(0);
                }
            });
        }
        String text;
        if (hid > 0 && hid <= PAGES.length) {
            text = PAGES[hid - 1][1];
        } else if (role != null && type == 0) {
            StringBuilder worn = new StringBuilder();
            Trade.Item[] bag = part(Trade.class).bag(role);
            for (int i = 0; i < 20; i++) {
                if (bag[i] != null) {
                    worn.append(worn.length() == 0 ? "" : ", ").append(bag[i].name);
                }
            }
            text = role.name + " wears " + (worn.length() == 0 ? "nothing." : worn + ".");
        } else if (role != null && type == 1) {
            text = role.name + ": level " + role.level + ", hp " + role.hp + "/" + GameServer.Role.MAX_HP + ", mp " + role.mp
                    + "/" + GameServer.Role.MAX_MP + ", on map " + role.map + " at " + role.x + "," + role.y + ".";
        } else {
            return error(96, "No such page.");
        }
        String title = hid <= PAGES.length ? PAGES[hid - 1][0] : role.name;
        return bytes(out -> {
            out.writeByte(96);
            out.writeShort(0);
            out.writeByte(1);
            out.writeInt(hid);
            out.writeUTF(title);
            out.writeUTF(text);
        });
    }

    /**
     * r=28 type 1 (pwd) sets the lock password and turns the lock on, 2 (pwd) opens the lock with it, 3 turns the
     * lock on, 4 off: [u8 28][s16 0][UTF text][u8 result = type], DataLoader.parseStatus; a refusal is
     * [s16 -1][UTF text].
     */
    private byte[] lock(Map<String, String> q, GameServer.Role me) throws IOException {
        Lock lock = locks.computeIfAbsent(me.owner, a -> new Lock());
        String type = q.getOrDefault("type", "");
        String pwd = q.getOrDefault("pwd", "");
        if (type.equals("1")) {
            if (pwd.length() < 6) {
                return error(28, "The lock password needs 6 characters or more.");
            }
            lock.password = pwd;
            lock.on = true;
        } else if (lock.password == null) {
            return error(28, "No protection lock is set.");
        } else if (type.equals("2")) {
            if (!lock.password.equals(pwd)) {
                return error(28, "Wrong lock password.");
            }
        } else if (type.equals("3") || type.equals("4")) {
            lock.on = type.equals("3");
        } else {
            return error(28, "Unknown lock request.");
        }
        String text = type.equals("1") ? "The protection lock is set." : type.equals("2") ? "The lock is open."
                : lock.on ? "The protection lock is on." : "The protection lock is off.";
        return bytes(out -> {
            out.writeByte(28);
            out.writeShort(0);
            out.writeUTF(text);
            out.writeByte(Integer.parseInt(type));
        });
    }

    /**
     * r=68 op 1 (un = the new account id), op 2 (cn = hex of the nickname in writeUTF form), op 4 (pwd = the
     * new password); oun/opwd are the current account and password. Reply [u8 68][u8 op][s16 0][UTF the new
     * value], DataLoader.parseTitle (1 user name, 2 role label, 4 password); a refusal has [s16 -1][UTF text].
     * A renamed role is told to the client with the GM line "xalter_playername id name" (runGmCommand).
     */
    private byte[] bind(Map<String, String> q, GameServer.Role me) throws IOException {
        GameServer.Account a = me.owner;
        String op = q.getOrDefault("op", "");
        if (!a.password.equals(q.getOrDefault("opwd", ""))) {
            return title(op, -1, "Wrong password.");
        }
        if (op.equals("1")) {
            String user = q.getOrDefault("un", "").trim();
            if (user.length() < 4 || user.startsWith("guest")) {
                return title(op, -1, "An account id has 4 to 20 letters or digits.");
            }
            if (!game.rename(a, user)) {
                return title(op, -1, "This account id is taken.");
            }
            return title(op, 0, user);
        }
        if (op.equals("2")) {
            String name = GameServer.utf(GameServer.hex(q.get("cn"), -1));
            if (name == null || name.trim().length() == 0 || name.startsWith(GUEST)) {
                return title(op, -1, "A role needs a name.");
            }
            for (GameServer.Role other : game.roles()) {
                if (other != me && other.name.equals(name)) {
                    return title(op, -1, "This name is taken.");
                }
            }
            me.name = name;
            game.say(me, 0, 0, "", "xalter_playername " + me.id + " " + name);
            return title(op, 0, name);
        }
        if (op.equals("4")) {
            String pwd = q.getOrDefault("pwd", "");
            if (pwd.length() == 0) {
                return title(op, -1, "A password is needed.");
            }
            a.password = pwd;
            return title(op, 0, pwd);
        }
        return title(op, -1, "Unknown account request.");
    }

    private byte[] title(String op, int status, String text) throws IOException {
        return bytes(out -> {
            out.writeByte(68);
            out.writeByte(op.length() == 1 ? op.charAt(0) - '0' : 0);
            out.writeShort(status);
            out.writeUTF(text);
        });
    }
}
