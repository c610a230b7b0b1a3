/*
 * Part of the stand-in game server (see GameServer and Area): pets, marriage and weddings, the home, garden and hot spring, mercenaries, renting and records.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Home extends Area {

    /** A role's pet: the linked unit of its player record (DataLoader.readMonster). */
    static final class Pet {
        int id;
        String name;
        int level;
    }

    /** A married couple: the newlyweds list (r=50 type 0) and the blessings it collects. */
    static final class Couple {
        int id;
        GameServer.Role host;
        GameServer.Role partner;
        final Set<Integer> blessedBy = new LinkedHashSet<>();
    }

    /** A wedding time of the day of one style: free, booked by a host, or booked by both partners. */
    static final class Wedding {
        String venue;
        GameServer.Role host;
        GameServer.Role partner;
        final Set<Integer> guests = new LinkedHashSet<>();
    }

    /** The home of a role: store and hot spring levels, the store's items, the spring's items, the garden's plots. */
    static final class House {
        int store = 1;
        int spring = 1;
        final List<Trade.Item> stored = new ArrayList<>();   // an item's slot is its store id (xhomestore_get)
        int nextStored = 1;
        final List<String> springItems = new ArrayList<>();
        final int[] plots = new int[PLOTS];   // the level of the plot of each type 1-4; 0 = not built
    }

    static final int CHINESE = 1099, WESTERN = 2099, PLOTS = 4, BLESSINGS = 20;
    /** The home map (进入家园 jumps to map 121, cell 10,10), laid out as the field; STORE_CELLS open per store level. */
    static final int HOME_MAP = 121, STORE_CELLS = 8, STORE_ROWS = 6;
    static final String[] TIMES = {"10:00", "12:00", "14:00", "16:00", "18:00", "20:00"};

    private final Map<Integer, Pet> pets = new HashMap<>();
    private final List<Couple> couples = new ArrayList<>();
    private final Map<Integer, Wedding[]> weddings = new HashMap<>();
    private final Map<Integer, House> houses = new HashMap<>();
    private final Map<Integer, List<Integer>> hired = new HashMap<>();
    private final Map<Integer, Set<Integer>> claimed = new HashMap<>();
    private int nextPet = 500001;

    Home(GameServer game) {
        super(game);
        for (int style : new int[] {CHINESE, WESTERN}) {
            Wedding[] day = new Wedding[TIMES.length];
            for (int i = 0; i < day.length; i++) {
                day[i] = new Wedding();
                day[i].venue = TIMES[i];
            }
            weddings.put(style, day);
        }
    }

    @Override
    byte[] answer(int r, Map<String, String> q, GameServer.Role me) throws IOException {
        if (me == null || r != 43 && r != 45 && r != 49 && r != 50 && r != 51 && r != 52 && r != 55 && r != 91 && r != 105 && r != 107) {
            return null;
        }
        switch (r) {
            case 43: return petDetail(q);
            case 91: return petList(me, num(q, "op"));
            case 55: return guests(me, num(q, "type"), num(q, "page"));
            case 45: return mercenaries(me, num(q, "type"), num(q, "page"), num(q, "psize"));
            case 49: return homeStore(me);
            case 50: return wedding(me, num(q, "type"), num(q, "id"), num(q, "page"));
            case 51: return upgrade(me, num(q, "type"));
            case 52: return springItems(me);
            case 105: return garden(me, num(q, "type"));
            default: return records(me, num(q, "type"), num(q, "page"), num(q, "psize"));
        }
    }

    // ---- pets ----

    /** Every role starts with one pet, its twin; the pet's id stays the same for the session. */
    private Pet pet(GameServer.Role me) {
        return pets.computeIfAbsent(me.id, id -> {
            Pet p = new Pet();
            p.id = nextPet++;
            p.name = "Pet of " + me.name;
            p.level = 1;
            return p;
        });
    }

    @Override
    boolean twin(GameServer.Role me, DataOutputStream out) throws IOException {
        petRecord(pet(me), out);
        return true;
    }

    /** The pet as the linked unit of a role in the units blocks (DataLoader.readMonster(false, ...)): s32 id, UTF label, u8 x2 packed appearance. */
    void petUnit(GameServer.Role r, DataOutputStream out) throws IOException {
        out.writeInt(pet(r).id);
        out.writeUTF(pet(r).name);
        out.writeShort(0);
    }

    /**
     * DataLoader.readMonster(true, ...): s32 id, UTF label, u8 x2 packed appearance, u8 rank, u8 level, UTF name,
     * s32 energy, s32 max energy, s16 rage, s16 rage limit, u8 weapon, s32 bounty, s32 attack, s32 dodge,
     * s16 x 6 attribute bonuses, u8 x 6 rates, s16 x 7 resistances, u8 attack element, u8 defence element,
     * s16 hp, s16 mp, s16 x 4 slot ids (a skill slot per non-zero id), then readSprites(false): u8 n +
     * n x (u8 slot, readSprite).
     */
    private static void petRecord(Pet p, DataOutputStream out) throws IOException {
        out.writeInt(p.id);
        out.writeUTF(p.name);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(p.level);
        out.writeUTF(p.name);
        out.writeInt(10 * p.level);
        out.writeInt(100);
        out.writeShort(0);
        out.writeShort(100);
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(12);
        out.writeInt(8);
        for (int i = 0; i < 6; i++) {
            out.writeShort(3 + i);
        }
        for (int i = 0; i < 6; i++) {
            out.writeByte(5);
        }
        for (int i = 0; i < 7; i++) {
            out.writeShort(0);
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(60);
        out.writeShort(30);
        out.writeShort(1);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(2);
        skill(out, 0, 101, "Bite", "A quick bite.");
        skill(out, 1, 102, "Guard", "Shields its owner.");
    }

    /** readSprite: s16 id, u8 level, u8 category, UTF title, UTF text, s16 hp, u8 x 8, s16, u8, (u8, s16, u8) x 2. */
    private static void skill(DataOutputStream out, int slot, int id, String title, String text) throws IOException {
        out.writeByte(slot);
        out.writeShort(id);
        out.writeByte(1);
        out.writeByte(1);
        out.writeUTF(title);
        out.writeUTF(text);
        out.writeShort(0);
        out.write(new byte[8]);
        out.writeShort(0);
        out.writeByte(0);
        out.write(new byte[8]);
    }

    /** r=43 tid, petid: DataLoader.loadNames [u8 43][s16 0] + the pet record, or [s16 -1][UTF text]. */
    private byte[] petDetail(Map<String, String> q) throws IOException {
        GameServer.Role owner = game.role(num(q, "tid"));
        Pet p = owner == null ? null : pets.get(owner.id);
        if (p == null || p.id != num(q, "petid")) {
            return error(43, "No such pet.");
        }
        Reply out = new Reply(43);
        petRecord(p, out.out);
        return out.done();
    }

    /**
     * r=91 op 0 (aid -1), the pets of the role (main menu T4_823, the social panel's tab 1 row 4): GameState.parsePets
     * result 0, [u8 91][s16 0][u8 0][u8 n] n x [s32 id][UTF name][u8 status] (0: a pet here has no other). No
     * code of the client sends the other ops (README, No route); they are refused.
     */
    private byte[] petList(GameServer.Role me, int op) throws IOException {
        if (op != 0) {
            return error(91, "No such pet request.");
        }
        Pet p = pet(me);
        return new Reply(91).u8(0).u8(1).s32(p.id).utf(p.name).u8(0).done();
    }

    // ---- marriage and weddings ----

    private Couple coupleOf(GameServer.Role me) {
        for (Couple c : couples) {
            if (c.host == me || c.partner == me) {
                return c;
            }
        }
        return null;
    }

    /**
     * r=50 by type (GameCanvas reply 50 switches on the type the request named): 0 the newlyweds, one page of
     * 20 (GameState.parseMarriageInfo: u8 n + n x [s32 couple id][UTF name][UTF partner][s16 blessings]);
     * 1 my blessings (parseBlessing: s32 blessings, s32 minutes left); 2 the weddings of the day and 3 the
     * times to apply for, of style id (parseWeddingList: u8 n + n x [s16 style][s32 time][UTF venue]
     * [UTF host][UTF partner][s32 booked][s32 style][s32 reserved]).
     */
    private byte[] wedding(GameServer.Role me, int type, int style, int page) throws IOException {
        Reply out = new Reply(50);
        if (type == 0) {
            List<Couple> shown = page(couples, page, 20);
            out.u8(shown.size());
            for (Couple c : shown) {
                out.s32(c.id);
                out.utf(c.host.name);
                out.utf(c.partner.name);
                out.s16(c.blessedBy.size());
            }
        } else if (type == 1) {
            Couple c = coupleOf(me);
            if (c == null) {
                return error(50, "You are not married.");
            }
            out.s32(c.blessedBy.size());
            out.s32(0);
        } else {
            Wedding[] day = weddings.get(style);
            if (day == null) {
                return error(50, "No such wedding.");
            }
            out.u8(day.length);
            for (int i = 0; i < day.length; i++) {
                Wedding w = day[i];
                out.s16(style);
                out.s32(i);
                out.utf(w.venue);
                out.utf(w.host == null ? "" : w.host.name);
                out.utf(w.partner == null ? "" : w.partner.name);
                out.s32(w.host == null ? 0 : 1);
                out.s32(style);
                out.s32(w.partner == null ? 0 : 1);
            }
        }
        return out.done();
    }

    /**
     * r=55 type 16, the guests to invite to my wedding (发放请帖), one page of 20: the roles of other accounts.
     * DataLoader.loadItems: [u8 55][s16 0][s16 n] n x [s32 id][UTF name][s32 packed look].
     */
    private byte[] guests(GameServer.Role me, int type, int page) throws IOException {
        if (type != 16) {
            return error(55, "No such list.");
        }
        List<GameServer.Role> list = new ArrayList<>();
        for (GameServer.Role r : game.roles()) {
            if (r.owner != me.owner) {
                list.add(r);
            }
        }
        List<GameServer.Role> shown = page(list, page, 20);
        Reply out = new Reply(55);
        out.s16(shown.size());
        for (GameServer.Role r : shown) {
            out.s32(r.id).utf(r.name).s32(r.packed);
        }
        return out.done();
    }

    /** The wedding text commands and xhome_bless / xhome_register; a line (popup) tells the result. */
    private void weddingCommand(GameServer.Role me, String[] a) {
        switch (a[0]) {
            case "xhome_bless": {
                Couple c = byId(num(a, 1));
                if (c == null) {
                    tell(me, "This couple is not on the list.");
                } else if (c.host == me || c.partner == me) {
                    tell(me, "You cannot bless your own marriage.");
                } else if (!c.blessedBy.add(me.id)) {
                    tell(me, "You have blessed " + c.host.name + " & " + c.partner.name + " already.");
                } else {
                    tell(me, "You blessed " + c.host.name + " & " + c.partner.name + " (" + c.blessedBy.size() + ").");
                }
                break;
            }
            case "xhome_register": {
                Couple c = coupleOf(me);
                tell(me, c == null ? "You are not married."
                        : c.blessedBy.size() < BLESSINGS ? "Your home opens after " + BLESSINGS + " blessings."
                        : "Your home is open.");
                break;
            }
            case "xwedding_apply": {
                // a second applicant for a booked time becomes the host's partner: the couple is married
                Wedding[] day = weddings.get(num(a, 2));
                int at = num(a, 1);
                Wedding w = day == null || at < 0 || at >= day.length ? null : day[at];
                if (w == null) {
                    tell(me, "No such wedding time.");
                } else if (coupleOf(me) != null) {
                    tell(me, "You are married already.");
                } else if (w.host == null) {
                    w.host = me;
                    tell(me, "You booked the wedding at " + w.venue + "; your partner applies for the same time.");
                } else if (w.partner == null && w.host != me) {
                    w.partner = me;
                    Couple c = new Couple();
                    c.id = couples.size() + 1;
                    c.host = w.host;
                    c.partner = me;
                    couples.add(c);
                    tell(me, "You and " + w.host.name + " are married at " + w.venue + ".");
                    tell(w.host, me.name + " married you at " + w.venue + ".");
                } else {
                    tell(me, "This time is booked.");
                }
                break;
            }
            case "xwedding_invite": {
                GameServer.Role guest = game.role(num(a, 1));
                Wedding w = hosted(me);
                if (guest == null || w == null) {
                    tell(me, "You hold no wedding to invite to.");
                } else {
                    w.guests.add(guest.id);
                    tell(me, "You invited " + guest.name + ".");
                    tell(guest, me.name + " invites you to the wedding at " + w.venue + ".");
                }
                break;
            }
            case "xwedding_ready": {
                // the couple is asked to start (GM line xalter_wedding_ready style: dialog 216), a guest is thanked (-1)
                Wedding w = hosted(me);
                Wedding guest = null;
                for (Wedding[] day : weddings.values()) {
                    for (Wedding d : day) {
                        guest = d.guests.contains(me.id) ? d : guest;
                    }
                }
                if (w == null && guest == null) {
                    tell(me, "You hold no wedding today.");
                } else {
                    game.say(me, 0, 0, "", "xalter_wedding_ready " + (w == null ? -1 : styleOf(w)));
                }
                break;
            }
            case "xwedding_candy":
                tell(me, hosted(me) == null ? "You hold no wedding today." : "You hand out wedding candy to the guests.");
                break;
            default:
                // xwedding_restart, _start, _vows: the ceremony at the venue
                tell(me, hosted(me) == null ? "You hold no wedding today." : "The ceremony goes on.");
                break;
        }
    }

    private Wedding hosted(GameServer.Role me) {
        for (Wedding[] day : weddings.values()) {
            for (Wedding w : day) {
                if (w.host == me || w.partner == me) {
                    return w;
                }
            }
        }
        return null;
    }

    private int styleOf(Wedding w) {
        return java.util.Arrays.asList(weddings.get(CHINESE)).contains(w) ? CHINESE : WESTERN;
    }

    private Couple byId(int id) {
        for (Couple c : couples) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    // ---- home, garden and hot spring ----

    private House house(GameServer.Role me) {
        return houses.computeIfAbsent(me.id, id -> {
            House h = new House();
            h.springItems.add("Spring egg");
            return h;
        });
    }

    /**
     * r=49, GameState.parseHomeList: [s32 capacity][u8 rows][u8 n] + n x readItem (Trade.writeItem), the item's
     * slot byte its store id; the capacity is the cells open (STORE_CELLS per store level) of the grid's rows.
     */
    private byte[] homeStore(GameServer.Role me) throws IOException {
        House h = house(me);
        Reply out = new Reply(49);
        out.s32(STORE_CELLS * h.store).u8(STORE_ROWS).u8(h.stored.size());
        for (Trade.Item it : h.stored) {
            Trade.writeItem(out.out, it);
        }
        return out.done();
    }

    /**
     * xhomestore_put item id, serial: the first stack of that id in the bag goes into the store; the client
     * hears 14/9 (one stack fewer at its slot) and "xalter_store_id id", which lists the item it kept under that
     * store id. xhomestore_get store id: the item goes back into the bag (14/1: add count of the item id).
     */
    private void storeCommand(GameServer.Role me, String[] a) {
        House h = house(me);
        Trade.Item[] bag = part(Trade.class).bag(me);
        if (a[0].equals("xhomestore_put")) {
            int slot = 20;
            while (slot < 50 && (bag[slot] == null || bag[slot].id != num(a, 1))) {
                slot++;
            }
            if (slot == 50) {
                tell(me, "You have no such item.");
            } else if (h.stored.size() >= STORE_CELLS * h.store) {
                tell(me, "The home store is full.");
            } else {
                Trade.Item it = bag[slot];
                bag[slot] = null;
                it.slot = h.nextStored++;
                h.stored.add(it);
                game.relay(me, World.pack(me.id, Trade.bagOp(me.id, 9, -it.count, slot)));
                game.say(me, 0, 0, "", "xalter_store_id " + it.slot);
            }
            return;
        }
        Trade.Item it = null;
        for (Trade.Item s : h.stored) {
            it = s.slot == num(a, 1) ? s : it;
        }
        GameServer.Update room = new GameServer.Update();
        if (it == null) {
            tell(me, "The home store holds no such item.");
        } else if (!Trade.give(bag, it, room, me, false)) {
            tell(me, room.refusal);
        } else {
            h.stored.remove(it);
            game.relay(me, World.pack(me.id, Trade.bagOp(me.id, 1, it.count, it.id)));
            tell(me, "You took " + it.name + " from the home store.");
        }
    }

    /**
     * r=51 type 1 store, 2 hot spring, GameState.parseMarriageRequest: [u8 status][s32 building][UTF name]
     * [UTF text]; status 0 asks to confirm (dialog 222, which sends xhome_upgrade1 or 2 by building).
     */
    private byte[] upgrade(GameServer.Role me, int type) throws IOException {
        if (type != 1 && type != 2) {
            return error(51, "No such building.");
        }
        House h = house(me);
        int level = type == 1 ? h.store : h.spring;
        String name = type == 1 ? "Home store" : "Hot spring";
        Reply out = new Reply(51);
        if (level >= 3) {
            out.u8(1).s32(type).utf(name).utf(name + " is at its highest level (3).");
        } else {
            out.u8(0).s32(type).utf(name)
                    .utf("Upgrade " + name + " from level " + level + " to " + (level + 1) + "?");
        }
        return out.done();
    }

    /** r=52, GameState.parseBlessingList: [u8 n] + n x [s32 index][UTF name], the items the spring holds. */
    private byte[] springItems(GameServer.Role me) throws IOException {
        List<String> items = house(me).springItems;
        Reply out = new Reply(52);
        out.u8(items.size());
        for (int i = 0; i < items.size(); i++) {
            out.s32(i);
            out.utf(items.get(i));
        }
        return out.done();
    }

    /**
     * r=105 type 1 the garden (GameState.parsePetData result 1: [UTF name][u8 guards][s32 guard seconds]
     * [u8 n] + n x plot), type 2 its plots (result 2: [u8 n] + n x plot), always the four plots (SlotMenu
     * shows four rows); a plot is TaskInfo.read without the upgrade part: [u8 index][u8 type][u8 level]
     * [s32 seconds of work left][u8 -1].
     */
    private byte[] garden(GameServer.Role me, int type) throws IOException {
        if (type != 1 && type != 2) {
            return error(105, "No such garden page.");
        }
        int[] plots = house(me).plots;
        Reply out = new Reply(105);
        out.u8(type);
        if (type == 1) {
            out.utf(me.name).u8(0).s32(0);
        }
        out.u8(plots.length);
        for (int i = 0; i < plots.length; i++) {
            out.u8(i + 1).u8(i + 1).u8(plots[i]).s32(0).u8(-1);
        }
        return out.done();
    }

    private void homeCommand(GameServer.Role me, String[] a) {
        House h = house(me);
        switch (a[0]) {
            case "xfarmcreate": {
                int type = num(a, 1);
                if (type < 1 || type > PLOTS) {
                    tell(me, "No such plot type.");
                } else if (h.plots[type - 1] > 0) {
                    tell(me, "Plot " + type + " of your garden is built already.");
                } else {
                    h.plots[type - 1] = 1;
                    tell(me, "Plot " + type + " of your garden is built.");
                }
                break;
            }
            case "xhome_get_item": {
                int at = num(a, 1);
                if (at < 0 || at >= h.springItems.size()) {
                    tell(me, "The hot spring holds no such item.");
                } else {
                    tell(me, "You took " + h.springItems.remove(at) + " from the hot spring.");
                }
                break;
            }
            default: {
                // xhome_upgrade1 the store, xhome_upgrade2 the hot spring
                boolean store = a[0].endsWith("1");
                int level = store ? h.store : h.spring;
                if (level >= 3) {
                    tell(me, "It is at its highest level.");
                    break;
                }
                if (store) {
                    h.store++;
                } else {
                    h.spring++;
                    h.springItems.add("Spring egg");
                }
                tell(me, (store ? "Home store" : "Hot spring") + " is now level " + (level + 1) + ".");
                break;
            }
        }
    }

    // ---- mercenaries and records ----

    /**
     * r=45 by type (GameCanvas reply 45 switches on it): 1 the mercenaries I hired, 2 and 3 the roles of
     * other accounts for hire, 4 my roles to take back (none: no role is rented out). GameState.parseMercenaries:
     * [u8 n] + n x [s32 id][UTF name][u8 level][s16 hp, mp, max hp, max mp][u8 job][s32 packed][u8 type][u8 index]
     * [s32 cost x 3][s32 seconds left][s32 offer id][s32 soldier id][UTF introduction].
     */
    private byte[] mercenaries(GameServer.Role me, int type, int page, int size) throws IOException {
        List<GameServer.Role> list = new ArrayList<>();
        List<Integer> mine = hired.computeIfAbsent(me.id, id -> new ArrayList<>());
        for (GameServer.Role r : game.roles()) {
            boolean isHired = mine.contains(r.id);
            if (type == 1 ? isHired : (type == 2 || type == 3) && r.owner != me.owner && !isHired) {
                list.add(r);
            }
        }
        List<GameServer.Role> shown = page(list, page, size > 0 ? size : 20);
        Reply out = new Reply(45);
        out.u8(shown.size());
        for (GameServer.Role r : shown) {
            out.s32(r.id).utf(r.name).u8(r.level).s16(r.hp).s16(r.mp);
            out.s16(GameServer.Role.MAX_HP).s16(GameServer.Role.MAX_MP).u8(1).s32(r.packed);
            out.u8(0).u8(0).s32(10 * r.level).s32(0).s32(0).s32(3600);
            out.s32(r.id).s32(r.id).utf("");
        }
        return out.done();
    }

    private void mercenaryCommand(GameServer.Role me, String[] a) {
        List<Integer> mine = hired.computeIfAbsent(me.id, id -> new ArrayList<>());
        GameServer.Role r = game.role(num(a, 1));
        if (r == null) {
            tell(me, "No such mercenary.");
        } else if (a[0].equals("xbuysoldier")) {
            if (r.owner == me.owner || mine.contains(r.id)) {
                tell(me, "You cannot hire " + r.name + ".");
            } else {
                mine.add(r.id);
                tell(me, "You hired " + r.name + ".");
            }
        } else if (!mine.contains(r.id)) {
            tell(me, r.name + " is not your mercenary.");
        } else if (a[0].equals("xsoldierkick") || a[0].equals("xremovesoldier")) {
            mine.remove((Integer) r.id);
            tell(me, r.name + " left you.");
        } else {
            // xsoldierjoin, xrecoversoldier
            tell(me, r.name + (a[0].equals("xsoldierjoin") ? " joins your team." : " is recovered."));
        }
    }

    /**
     * The achievements of a role, from what this server keeps: {category, id, done, goal}. Each gives its
     * title once its reward is claimed (xachievereward).
     */
    private List<int[]> achievements(GameServer.Role me) {
        List<int[]> list = new ArrayList<>();
        list.add(new int[] {1, 1, 1, 1});
        list.add(new int[] {1, 2, Math.min(me.level, 10), 10});
        list.add(new int[] {2, 1, pets.containsKey(me.id) ? 1 : 0, 1});
        list.add(new int[] {3, 1, coupleOf(me) != null ? 1 : 0, 1});
        list.add(new int[] {4, 1, hired.getOrDefault(me.id, List.of()).isEmpty() ? 0 : 1, 1});
        return list;
    }

    private static final Map<String, String[]> ACHIEVEMENTS = Map.of(
            "1.1", new String[] {"Into the world", "Newcomer"},
            "1.2", new String[] {"Level 10", "Seasoned"},
            "2.1", new String[] {"A pet of your own", "Pet friend"},
            "3.1", new String[] {"Married", "Newlywed"},
            "4.1", new String[] {"First mercenary", "Captain"});

    /**
     * r=107 type 1 the achievements, 2 the titles earned; one page of psize. GameState.parseAchievements:
     * [u8 type][u8 n] + n x [s32 category][s32 id][UTF name][u8 level][UTF done][UTF goal][u8 percent]
     * [s32 item kind][UTF item][u8 amount][s32 exp][s32 attack][s32 defence][s32 speed][UTF title].
     */
    private byte[] records(GameServer.Role me, int type, int page, int size) throws IOException {
        if (type != 1 && type != 2) {
            return error(107, "No such list.");
        }
        Set<Integer> done = claimed.computeIfAbsent(me.id, id -> new LinkedHashSet<>());
        List<int[]> list = new ArrayList<>();
        for (int[] a : achievements(me)) {
            if (type == 1 || done.contains(a[0] * 1000 + a[1])) {
                list.add(a);
            }
        }
        List<int[]> shown = page(list, page, size > 0 ? size : 10);
        Reply out = new Reply(107);
        out.u8(type).u8(shown.size());
        for (int[] a : shown) {
            String[] text = ACHIEVEMENTS.get(a[0] + "." + a[1]);
            out.s32(a[0]).s32(a[1]).utf(text[0]).u8(a[0]);
            out.utf(String.valueOf(a[2])).utf(String.valueOf(a[3]));
            out.u8(100 * a[2] / a[3]);
            out.s32(0).utf("").u8(0);
            out.s32(10 * a[0]).s32(0).s32(0).s32(0).utf(text[1]);
        }
        return out.done();
    }

    private void recordCommand(GameServer.Role me, String[] a) {
        int key = num(a, 1) * 1000 + num(a, 2);
        if (a[0].equals("xsettitle")) {
            String[] text = ACHIEVEMENTS.get(num(a, 1) + "." + num(a, 2));
            tell(me, key == 0 ? "Your title is cleared." : text == null ? "No such title." : "Your title is " + text[1] + ".");
            return;
        }
        for (int[] ach : achievements(me)) {
            if (ach[0] * 1000 + ach[1] == key) {
                if (ach[2] < ach[3]) {
                    tell(me, "This achievement is not reached yet.");
                } else if (!claimed.computeIfAbsent(me.id, id -> new LinkedHashSet<>()).add(key)) {
                    tell(me, "You have its reward already.");
                } else {
                    tell(me, "Reward taken: the title " + ACHIEVEMENTS.get(ach[0] + "." + ach[1])[1] + ".");
                }
                return;
            }
        }
        tell(me, "No such achievement.");
    }

    // ---- the text commands of r=12 msg= and the commands of d= ----

    @Override
    void heard(int r, Map<String, String> q, GameServer.Role me) {
        for (String line : lines(q)) {
            String[] a = line.trim().split(" ");
            if (a[0].startsWith("xwedding_") || a[0].equals("xhome_bless") || a[0].equals("xhome_register")) {
                weddingCommand(me, a);
            } else if (a[0].equals("xfarmcreate") || a[0].equals("xhome_get_item") || a[0].startsWith("xhome_upgrade")) {
                homeCommand(me, a);
            } else if (a[0].equals("xhomestore_put") || a[0].equals("xhomestore_get")) {
                storeCommand(me, a);
            } else if (a[0].matches("xbuysoldier|xsoldierkick|xsoldierjoin|xrecoversoldier|xremovesoldier")) {
                mercenaryCommand(me, a);
            } else if (a[0].equals("xachievereward") || a[0].equals("xsettitle")) {
                recordCommand(me, a);
            }
        }
    }

    /**
     * Type 4 with r=13 to the home map (进入家园: Command2.newJumpOp, [5..8] map, [9] x, [10] y, sent from state 11):
     * the role enters its home. Type 12 kind -1 (GameCanvas handleEngagementMenu): going to a wedding; payload
     * s32 time, u8 -1, s16 style.
     */
    @Override
    void command(int r, byte[] record, GameServer.Role me, GameServer.Update update) {
        int map = (record[5] & 255) << 24 | (record[6] & 255) << 16 | (record[7] & 255) << 8 | record[8] & 255;
        if (record[0] == 4 && r == 13 && map == HOME_MAP) {
            house(me);
            me.map = HOME_MAP;
            me.x = record[9];
            me.y = record[10];
            return;
        }
        if (record[0] != 12 || record[9] != -1) {
            return;
        }
        int at = (record[5] & 255) << 24 | (record[6] & 255) << 16 | (record[7] & 255) << 8 | record[8] & 255;
        Wedding[] day = weddings.get((record[10] & 255) << 8 | record[11] & 255);
        Wedding w = day == null || at < 0 || at >= day.length ? null : day[at];
        if (w == null || w.host == null) {
            tell(me, "No wedding is held at this time.");
        } else if (w.host != me && w.partner != me && !w.guests.contains(me.id)) {
            tell(me, "You need an invitation to this wedding.");
        } else {
            tell(me, "Welcome to the wedding of " + w.host.name + (w.partner == null ? "" : " & " + w.partner.name) + ".");
        }
    }

    /** Block 0x800 for a role at home: the home map, in the layout of Replies.map, walls where the field has them. */
    @Override
    boolean block(int bit, GameServer.Role me, DataOutputStream out) throws IOException {
        if (bit != Replies.MAP || me.map != HOME_MAP) {
            return false;
        }
        out.writeInt(HOME_MAP);
        out.writeUTF("");
        out.writeUTF("Home of " + me.name);
        out.writeByte(1);
        out.writeByte(Replies.COLS);
        out.writeByte(Replies.ROWS);
        long[] blocked = new long[(Replies.COLS * Replies.ROWS + 63) / 64];
        for (int i = 0; i < Replies.COLS * Replies.ROWS; i++) {
            blocked[i >> 6] |= Replies.walkable(i % Replies.COLS, i / Replies.COLS) ? 0 : 1L << (i & 63);
        }
        out.writeByte(blocked.length);
        for (long w : blocked) {
            out.writeLong(w);
        }
        for (int i = 0; i < Replies.COLS * Replies.ROWS; i++) {
            out.writeByte(Replies.walkable(i % Replies.COLS, i / Replies.COLS) ? 0 : 1);
        }
        out.writeByte(2);
        out.writeByte(2);
        for (short tile : new short[] {Replies.TILE_GROUND, Replies.TILE_WALL}) {
            out.writeByte(0x11);
            out.writeByte(24);
            out.writeByte(0);
            out.writeShort(tile);
        }
        out.writeByte(0);
        out.writeByte(0);
        return true;
    }

    // ---- helpers ----

    /** A popup line (channel 'p': GameCanvas.addMessage shows it in a message box). */
    private void tell(GameServer.Role to, String text) {
        game.say(to, 0, 0, "Home", "p" + text);
    }

    private static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(page, 0) * size;
        return from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + size));
    }

    private static int num(Map<String, String> q, String k) {
        return num(new String[] {q.getOrDefault(k, "")}, 0);
    }

    private static int num(String[] a, int i) {
        try {
            return Integer.parseInt(a[i].trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** A reply: [u8 type][s16 0] and what follows, written by chained calls. */
    static final class Reply {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Reply(int type) throws IOException {
            u8(type).s16(0);
        }

        Reply u8(int v) throws IOException {
            out.writeByte(v);
            return this;
        }

        Reply s16(int v) throws IOException {
            out.writeShort(v);
            return this;
        }

        Reply s32(int v) throws IOException {
            out.writeInt(v);
            return this;
        }

        Reply utf(String v) throws IOException {
            out.writeUTF(v);
            return this;
        }

        byte[] done() {
            return bytes.toByteArray();
        }
    }
}
