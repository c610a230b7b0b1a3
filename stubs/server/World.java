/*
 * Part of the stand-in game server (see GameServer and Area): the world map, NPCs and their services, monsters on the map, teleports and chat.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class World extends Area {

    /** The second map (Replies' field is map 1): 16 x 12 cells, walls round the edge and a pond. */
    static final int SECOND_MAP = 12, SECOND_COLS = 16, SECOND_ROWS = 12;

    /** Items the NPCs hand out (item type 28: stackable); the ticket is what world-map travel takes. */
    static final int TICKET = 46578, HERB = 46579, LAMP = 46580;
    static final Map<Integer, String> ITEM_NAMES = Map.of(TICKET, "Travel ticket", HERB, "Herb", LAMP, "Lamp");

    /**
     * A hero standing on a map, as Hero.readAll (mode 1) reads it. Step.buildTree makes its dialogue: the
     * greeting (title), then a menu of what is set: a talk (talkLabel, then its text talkText), the quest list
     * (questListLabel and the quest ids), a teleport (teleportLabel: Step type 9 to teleportMap at teleportX, teleportY), a
     * battle (battleLabel: Step type 31 with battleGroup) and an NPC function (functionLabel: Step type 40, functionCode, which
     * GameCanvas.onAction runs). Kind 1 with a battle group and no texts is a monster: key 5 starts its battle.
     */
    static final class Hero {
        final int id, map, kind, x, y, sprite;
        final String name;
        String greeting = "", talk = "", talkText = "", questList = "", teleport = "", battle = "", function = "";
        int[] quests = {};
        int toMap, toX = -1, toY = -1, group, functionCode;

        Hero(int id, int map, String name, int kind, int x, int y, int sprite) {
            this.id = id;
            this.map = map;
            this.name = name;
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.sprite = sprite;
        }

        Hero greeting(String text) {
            greeting = text;
            return this;
        }

        Hero talk(String label, String text) {
            talk = label;
            talkText = text;
            return this;
        }

        Hero quests(String label, int... ids) {
            questList = label;
            quests = ids;
            return this;
        }

        Hero teleport(String label, int map, int x, int y) {
            teleport = label;
            toMap = map;
            toX = x;
            toY = y;
            return this;
        }

        /** A battle group (battleGroup); the label is empty for a monster, whose key 5 starts the battle itself. */
        Hero battle(String label, int group) {
            battle = label;
            this.group = group;
            return this;
        }

        Hero function(String label, int code) {
            function = label;
            functionCode = code;
            return this;
        }
    }

    /**
     * A quest an NPC offers (Slot.readFrom, full record). Requirement one is an item taken on completion;
     * the rewards are silver (rewardA: Unit stat 16) and items: a positive count is given, of those with a
     * negative count the player picks one (a choice menu whose entries link to the item's detail, r=81).
     */
    static final class Quest {
        final int id;
        final String name, offer, progress, completion, done;
        int needItem, needCount, silver;
        int[][] items = {};

        /** Texts: the offer, while requirement one is missing, on completion, when talked to once done. */
        Quest(int id, String name, String offer, String progress, String completion, String done) {
            this.id = id;
            this.name = name;
            this.offer = offer;
            this.progress = progress;
            this.completion = completion;
            this.done = done;
        }

        Quest needs(int item, int count) {
            needItem = item;
            needCount = count;
            return this;
        }

        Quest rewards(int silver, int[]... items) {
            this.silver = silver;
            this.items = items;
            return this;
        }
    }

    static final List<Quest> QUESTS = List.of(
            new Quest(101, "A gift", "Take these coins and two tickets for the world map.", "",
                    "Here they are.", "Safe travels.").rewards(50, new int[]{TICKET, 2}),
            new Quest(102, "Fair exchange", "Bring me a travel ticket and choose what you get for it.",
                    "You have no ticket yet: the guide has some.", "A good trade.", "Thank you again.")
                    .needs(TICKET, 1).rewards(0, new int[]{HERB, -2}, new int[]{LAMP, -1}));

    static final List<Hero> HEROES = List.of(
            new Hero(201, Replies.MAP_ID, "Guide", 0, 5, 3, 701).greeting("Welcome to the field.")
                    .talk("About this place", "Hold 2/4/6/8 to walk; 5 talks to whoever stands in front of you.")
                    .quests("Errands", 101).teleport("To the second field", SECOND_MAP, 4, 5),
            new Hero(202, Replies.MAP_ID, "Elder", 0, 2, 5, 702).greeting("I trade old things.")
                    .quests("Errands", 102).teleport("To the east side", Replies.MAP_ID, 15, 7),
            new Hero(211, Replies.MAP_ID, "Wolf", 1, 8, 9, 801).battle("", 1),
            new Hero(212, Replies.MAP_ID, "Boar", 1, 14, 4, 802).battle("", 2),
            new Hero(231, Replies.MAP_ID, "Merchant", 0, 7, 2, 702).greeting("Goods for gold.").function("Shop", 1),
            new Hero(232, Replies.MAP_ID, "Scribe", 0, 3, 9, 703).greeting("I keep the help pages.").function("Help", 25),
            new Hero(221, SECOND_MAP, "Keeper", 0, 4, 3, 703).greeting("This is the second field.")
                    .teleport("Back to the field", Replies.MAP_ID, 5, 5),
            // Home, marriage and mercenary services (Home): NPC functions of GameCanvas.onAction, met from row 12
            new Hero(241, Replies.MAP_ID, "Gardener", 0, 12, 13, 701).greeting("I keep the home stores.")
                    .function("Home store", 49),
            new Hero(242, Replies.MAP_ID, "Bath keeper", 0, 13, 13, 702).greeting("The hot springs are warm.")
                    .function("Hot spring", 50),
            new Hero(243, Replies.MAP_ID, "Matchmaker", 0, 14, 13, 703).greeting("Love is in the air.")
                    .function("Marriage", 44),
            new Hero(244, Replies.MAP_ID, "Wedding host", 0, 15, 13, 701).greeting("Weddings are held all day.")
                    .function("Today's weddings", 52),
            new Hero(245, Replies.MAP_ID, "Wedding clerk", 0, 16, 13, 702).greeting("Book your wedding here.")
                    .function("Hold a wedding", 45),
            new Hero(246, Replies.MAP_ID, "Herald", 0, 12, 11, 703).greeting("I carry invitations.")
                    .function("Invitations", 46),
            new Hero(247, Replies.MAP_ID, "Priest", 0, 13, 11, 701).greeting("Are you ready?")
                    .function("Ready for the wedding", 47),
            new Hero(248, Replies.MAP_ID, "Candy girl", 0, 14, 11, 702).greeting("Sweets for the guests.")
                    .function("Hand out candy", 48),
            new Hero(249, Replies.MAP_ID, "Usher", 0, 15, 11, 703).greeting("Shall we begin again?")
                    .function("Start the wedding again", 51),
            new Hero(250, Replies.MAP_ID, "Captain", 0, 16, 11, 701).greeting("Looking for hands?")
                    .function("Mercenaries", 42),
            new Hero(251, Home.HOME_MAP, "Steward", 0, 9, 9, 702).greeting("Welcome home.")
                    .teleport("Back to the field", Replies.MAP_ID, 5, 5));

    /** World-map nodes (r=90): code, x and y on the world map; travel puts the role on map, x, y. Their names follow. */
    static final int[][] NODES = {{11, 60, 90, Replies.MAP_ID, Replies.START_X, Replies.START_Y},
        {SECOND_MAP, 170, 200, SECOND_MAP, 4, 5}};
    static final String[] NODE_NAMES = {"Stand-in field", "Second field"};

    /** Per role: the quest state digest (2 bits per quest id, as Slot.flagBits), the NPC ids asked for by npc=. */
    private final Map<Integer, byte[]> digests = new HashMap<>();
    private final Map<Integer, short[]> asked = new HashMap<>();

    World(GameServer game) {
        super(game);
    }

    static boolean walkable(int map, int x, int y) {
        if (map != SECOND_MAP) {
            return Replies.walkable(x, y);
        }
        if (x <= 0 || y <= 0 || x >= SECOND_COLS - 1 || y >= SECOND_ROWS - 1) {
            return false;
        }
        return !(x >= 7 && x <= 9 && y >= 5 && y <= 7);   // the pond
    }

    static Hero hero(int id) {
        for (Hero h : HEROES) {
            if (h.id == id) {
                return h;
            }
        }
        return null;
    }

    static Quest quest(int id) {
        for (Quest q : QUESTS) {
            if (q.id == id) {
                return q;
            }
        }
        return null;
    }

    private byte[] digest(GameServer.Role me) {
        return digests.computeIfAbsent(me.id, k -> new byte[1000]);
    }

    @Override
    void heard(int r, Map<String, String> q, GameServer.Role me) {
        if (r == 13) {
            asked.put(me.id, q.containsKey("npc") ? Replies.decodeShorts(q.get("npc")) : new short[0]);
        } else if (r == 12) {
            chat(q.get("msg"), me);
        }
    }

    /**
     * The effects an NPC's dialogue queued (Command2.alertList, sent as r=15 when the dialogue ends) and the
     * jump of a teleport (Step type 9: command 4, sent with r=13 from state 11). Records as Command2.toBytes:
     * type 4: [5..8] map, [9] x, [10] y; types 12 and 14: [5..8] value, [9] kind, [10..11] arg.
     */
    @Override
    void command(int r, byte[] rec, GameServer.Role me, GameServer.Update update) {
        int value = (rec[5] & 255) << 24 | (rec[6] & 255) << 16 | (rec[7] & 255) << 8 | rec[8] & 255;
        int kind = rec[9];
        int arg = (short) ((rec[10] & 255) << 8 | rec[11] & 255);
        if (rec[0] == 4 && r == 13 && (value == Replies.MAP_ID || value == SECOND_MAP) && walkable(value, rec[9], rec[10])) {
            me.map = value;
            me.x = rec[9];
            me.y = rec[10];
        } else if (rec[0] == 12 && kind == 82) {
            questFlags(digest(me), arg, value);
        } else if (rec[0] == 12 && kind >= 15 && kind <= 17) {
            if (kind == 15) {
                me.gold = Math.max(0, me.gold + value);
            } else if (kind == 16) {
                me.silver = Math.max(0, me.silver + value);
            } else {
                me.copper = Math.max(0, me.copper + value);
            }
        } else if (rec[0] == 14 && kind == 1 && arg > 0 && update != null && ITEM_NAMES.containsKey(value)) {
            give(update, me, value, arg);
        } else if (rec[0] == 14 && kind == 1 && arg < 0 && ITEM_NAMES.containsKey(value)) {
            part(Trade.class).takeId(me, value, -arg);
        }
    }

    /** As Slot.applyFlags: 1 clears the accepted bit, 2 sets it, 4 clears the done bit, 8 toggles it. */
    static void questFlags(byte[] digest, int id, int flags) {
        if (id < 0 || id >= digest.length * 4) {
            return;
        }
        int shift = (id & 3) << 1;
        int bits = digest[id >> 2] >> shift & 3;
        if ((flags & 1) != 0) {
            bits &= 2;
        }
        if ((flags & 2) != 0) {
            bits |= 1;
        }
        if ((flags & 4) != 0) {
            bits &= 1;
        }
        if ((flags & 8) != 0) {
            bits ^= 2;
        }
        digest[id >> 2] = (byte) (digest[id >> 2] & ~(3 << shift) | bits << shift);
    }

    /**
     * An item into the role's bag (Trade) and the r=15 reply: its record (DataLoader.readItem) and the bag command
     * (Command2 type 14, kind 1).
     */
    private void give(GameServer.Update update, GameServer.Role me, int item, int count) {
        Trade.give(part(Trade.class).bag(me), new Trade.Item(item, 0, ITEM_NAMES.get(item), 28, 1, count), update, me, false);
        try {
            writeItem(update.items, item);
            update.itemCount++;
            update.commands.write(command(14, me.id, item, 1, count));
            update.commandCount++;
            update.lines.add("x" + ITEM_NAMES.get(item) + " x " + count);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 12-byte command as Command2.fromBytes reads types 12 and 14: [0] type, [1..4] model, [5..8] value, [9] kind, [10..11] arg. */
    static byte[] command(int type, int model, int value, int kind, int arg) {
        return new byte[]{(byte) type, (byte) (model >> 24), (byte) (model >> 16), (byte) (model >> 8), (byte) model,
            (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value, (byte) kind,
            (byte) (arg >> 8), (byte) arg};
    }

    /**
     * Item record, DataLoader.readItem for item type 28 (category 5): s16 id, s16 icon, UTF name, UTF note,
     * s8 quality, s8 type, s8 period, s32 value, s8 durability, s8 max count, s16 expiry (-1 none), u8 count.
     */
    static void writeItem(DataOutputStream out, int item) throws IOException {
        out.writeShort(item);
        out.writeShort(0);
        out.writeUTF(ITEM_NAMES.getOrDefault(item, "--"));
        out.writeUTF("");
        out.writeByte(0);
        out.writeByte(28);
        out.writeByte(0);
        out.writeInt(1);
        out.writeByte(0);
        out.writeByte(99);
        out.writeShort(-1);
        out.writeByte(1);
    }

    @Override
    byte[] answer(int r, Map<String, String> q, GameServer.Role me) throws IOException {
        if (me == null) {
            return null;
        }
        if (r == 90) {
            return worldMap();
        }
        if (r == 81) {
            return itemInfo(q.get("item"));
        }
        if (r == 15 && q.containsKey("teleport")) {
            return travel(me, q);
        }
        return null;
    }

    /**
     * r=90, GameState.parseWorldMap: [u8 90][s16 status 1][s8 n] n x Level ([s16 code][UTF name][s16 x][s16 y]
     * [s8][s8][s8 min level][s8 max level]), [s16 rows] rows x 4 x s16 (lines between nodes), then the map image
     * and the frame image as [s16 length + PNG] (none here). Codes above 10 are places to travel to (MapScreen).
     */
    private static byte[] worldMap() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(90);
        out.writeShort(1);
        out.writeByte(NODES.length);
        for (int i = 0; i < NODES.length; i++) {
            out.writeShort(NODES[i][0]);
            out.writeUTF(NODE_NAMES[i]);
            out.writeShort(NODES[i][1]);
            out.writeShort(NODES[i][2]);
            out.writeInt(0);
        }
        out.writeShort(1);
        out.writeShort(NODES[0][1]);
        out.writeShort(NODES[0][2]);
        out.writeShort(NODES[1][1]);
        out.writeShort(NODES[1][2]);
        out.writeShort(0);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    /**
     * r=81 item= hex of 16-bit ids (GameUtils.hexOfWords), DataLoader.parseOptionalList: [u8 81][s16 n]
     * n x readItem; an unknown id is refused: [s16 -1][UTF text].
     */
    private static byte[] itemInfo(String ids) throws IOException {
        byte[] b = GameServer.hex(ids, -1);
        int n = b == null ? 0 : b.length / 2;
        int[] items = new int[n];
        boolean known = n > 0;
        for (int i = 0; i < n; i++) {
            items[i] = (b[2 * i] & 255) << 8 | b[2 * i + 1] & 255;
            known &= ITEM_NAMES.containsKey(items[i]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(81);
        if (!known) {
            out.writeShort(-1);
            out.writeUTF("No such item.");
            return bytes.toByteArray();
        }
        out.writeShort(n);
        for (int item : items) {
            writeItem(out, item);
        }
        return bytes.toByteArray();
    }

    /**
     * World-map travel: r=15 teleport=node code, type=2, d= the ticket's use. The role goes to the node's place
     * and the answer is the world state of that map (type 13: player, units, names, map and what stands on it),
     * which GameCanvas reads like any world state; the ticket leaves the role's bag here and the client's with
     * the next r=12 (command 14).
     */
    private byte[] travel(GameServer.Role me, Map<String, String> q) throws IOException {
        int code = GameServer.num(q, "teleport", -1);
        for (int[] node : NODES) {
            if (node[0] == code) {
                me.map = node[3];
                me.x = node[4];
                me.y = node[5];
                byte[] reply = game.worldState(me, Replies.PLAYER | Replies.UNITS | Replies.NAMES | Replies.MAP);
                game.relay(me, pack(me.id, command(14, me.id, TICKET, 1, -1)));
                part(Trade.class).takeId(me, TICKET, 1);
                return reply;
            }
        }
        return null;
    }

    /** Records packed as a d= queue: s32 model id, then per record its type and bytes 5..11. */
    static byte[] pack(int model, byte[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(model >> 24);
        out.write(model >> 16);
        out.write(model >> 8);
        out.write(model);
        for (byte[] rec : records) {
            out.write(rec[0]);
            out.write(rec, 5, 7);
        }
        return out.toByteArray();
    }

    @Override
    boolean block(int bit, GameServer.Role me, DataOutputStream out) throws IOException {
        switch (bit) {
            case Replies.QUEST_FLAGS:
                out.write(digest(me));
                return true;
            case Replies.MAP:
                if (me.map != SECOND_MAP) {
                    return false;
                }
                secondMap(out);
                return true;
            case Replies.OBJECTS:
                heroes(me.map, out);
                return true;
            case Replies.OBJECTS2:
                questsOf(asked.getOrDefault(me.id, new short[0]), out);
                return true;
            case Replies.MONSTERS:
                monsters(me.map, out);
                return true;
            default:
                return false;
        }
    }

    /** Block 0x2000, Hero.readAll mode 1: s16 n, n x writeHero. */
    private static void heroes(int map, DataOutputStream out) throws IOException {
        int n = 0;
        for (Hero h : HEROES) {
            n += h.map == map ? 1 : 0;
        }
        out.writeShort(n);
        for (Hero h : HEROES) {
            if (h.map == map) {
                writeHero(out, h);
            }
        }
    }

    /**
     * A Hero record (Hero.readAll, mode 1): s16 id, UTF label, s8 kind, s8 x, s8 y, s8 state (high nibble: a
     * coloured marker), s16 sprite (packedInfo: the /ani/ sprite the Prefetcher loads), s8 kind3 (3 walks up
     * and starts its tree itself), s8 enabled, s8, s8 idle, bool showsName (name label, no turning), s8 roams,
     * s8 roamRangeX, s8 roamRangeY, s16 battleGroup, s16 functionCode, s16 teleportMap,
     * s8 teleportX, s8 teleportY, s16 bonusB + s8 tierA, s16 bonusC + s8 tierB,
     * s16 bonusD + s8 tierC (quest gates of the teleport, battle and function; 0 = none), UTF title (greeting),
     * teleportLabel, battleLabel, functionLabel, talkLabel, talkText,
     * questListLabel, s8 n + n x s16 quest ids.
     */
    static void writeHero(DataOutputStream out, Hero h) throws IOException {
        out.writeShort(h.id);
        out.writeUTF(h.name);
        out.writeByte(h.kind);
        out.writeByte(h.x);
        out.writeByte(h.y);
        out.writeByte(0);
        out.writeShort(h.sprite);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(1);
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(h.group);
        out.writeShort(h.functionCode);
        out.writeShort(h.teleport.isEmpty() ? 0 : h.toMap);
        out.writeByte(h.toX);
        out.writeByte(h.toY);
        for (int i = 0; i < 3; i++) {
            out.writeShort(0);
            out.writeByte(0);
        }
        for (String s : new String[]{h.greeting, h.teleport, h.battle, h.function, h.talk, h.talkText, h.questList}) {
            out.writeUTF(s);
        }
        out.writeByte(h.quests.length);
        for (int id : h.quests) {
            out.writeShort(id);
        }
    }

    /** Block 0x4000, the reply to npc= (Hero.readAll mode 2): s16 n, n x ([s16 hero id][s8 m] m x writeQuest). */
    private static void questsOf(short[] ids, DataOutputStream out) throws IOException {
        int n = 0;
        for (short id : ids) {
            n += hero(id) != null ? 1 : 0;
        }
        out.writeShort(n);
        for (short id : ids) {
            Hero h = hero(id);
            if (h != null) {
                out.writeShort(h.id);
                out.writeByte(h.quests.length);
                for (int q : h.quests) {
                    writeQuest(out, quest(q));
                }
            }
        }
    }

    /**
     * A quest record (DataLoader.readTrigger = Slot.readFrom, full): s16 id, UTF name, UTF description; three
     * offer conditions (s8 kind, s8 compare, s32 item, s16 value; kind 0 = none); three requirements (s32 code:
     * 10000-59999 an item, taken on completion; UTF name, s8 count, s8 held); four items (s32 id, UTF name,
     * s8 count: > 0 given, < 0 one of them chosen); s16 exp, s16 silver (rewardA), s16 copper (rewardB); UTF
     * texts A (offer refused), B (completion), C (progress), D (done), E (offer); bool isEnabled (true: the
     * completion runs right after the offer is taken), bool isVisible (accept/decline asked), bool isLocked
     * (repeatable), bool isHidden; s16 order, UTF subtitle, UTF summary, s8, s8, s16, UTF notes, s8, s8, bool;
     * s16 uses, s8, s8, s16 uses, s16 fame, s16 coins.
     */
    static void writeQuest(DataOutputStream out, Quest q) throws IOException {
        out.writeShort(q.id);
        out.writeUTF(q.name);
        out.writeUTF(q.offer);
        for (int i = 0; i < 3; i++) {
            out.writeByte(0);
            out.writeByte(0);
            out.writeInt(0);
            out.writeShort(0);
        }
        for (int i = 0; i < 3; i++) {
            boolean used = i == 0 && q.needItem > 0;
            out.writeInt(used ? q.needItem : 0);
            out.writeUTF(used ? ITEM_NAMES.get(q.needItem) : "");
            out.writeByte(used ? q.needCount : 0);
            out.writeByte(0);
        }
        for (int i = 0; i < 4; i++) {
            boolean used = i < q.items.length;
            out.writeInt(used ? q.items[i][0] : 0);
            out.writeUTF(used ? ITEM_NAMES.get(q.items[i][0]) : "");
            out.writeByte(used ? q.items[i][1] : 0);
        }
        out.writeShort(0);
        out.writeShort(q.silver);
        out.writeShort(0);
        for (String s : new String[]{"", q.completion, q.progress, q.done, q.offer}) {
            out.writeUTF(s);
        }
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeShort(q.id);
        out.writeUTF("");
        out.writeUTF(q.offer);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeUTF("");
        out.writeByte(0);
        out.writeByte(0);
        out.writeBoolean(false);
        for (int i = 0; i < 3; i++) {
            out.writeShort(0);
        }
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
    }

    /**
     * Block 0x20000, the monsters' battle records: DataLoader.readItems, s8 n, n x (s16 id = the battle group,
     * UTF name, s16 sprite, s8 level, s8, s16 hp, s16 mp, s16, s8, s16 x 12 stats, 4 x (s16 skill, s8 level,
     * s8), s8 side, s8 row), then readSprites: s8 0 (no skills).
     */
    private static void monsters(int map, DataOutputStream out) throws IOException {
        int n = 0;
        for (Hero h : HEROES) {
            n += h.map == map && h.kind == 1 ? 1 : 0;
        }
        out.writeByte(n);
        for (Hero h : HEROES) {
            if (h.map != map || h.kind != 1) {
                continue;
            }
            out.writeShort(h.group);
            out.writeUTF(h.name);
            out.writeShort(h.sprite);
            out.writeByte(1);
            out.writeByte(0);
            out.writeShort(30);
            out.writeShort(0);
            out.writeShort(5);
            out.writeByte(0);
            for (int i = 0; i < 12; i++) {
                out.writeShort(5);
            }
            for (int i = 0; i < 4; i++) {
                out.writeShort(0);
                out.writeByte(0);
                out.writeByte(0);
            }
            out.writeByte(1);
            out.writeByte(0);
        }
        out.writeByte(0);
    }

    /** Block 0x800 for the second map, in the layout of Replies.map (one layer, ground and wall tiles). */
    private static void secondMap(DataOutputStream out) throws IOException {
        out.writeInt(SECOND_MAP);
        out.writeUTF("");
        out.writeUTF("Second field");
        out.writeByte(1);
        out.writeByte(SECOND_COLS);
        out.writeByte(SECOND_ROWS);
        long[] blocked = new long[(SECOND_COLS * SECOND_ROWS + 63) / 64];
        for (int y = 0; y < SECOND_ROWS; y++) {
            for (int x = 0; x < SECOND_COLS; x++) {
                if (!walkable(SECOND_MAP, x, y)) {
                    int bit = y * SECOND_COLS + x;
                    blocked[bit >> 6] |= 1L << (bit & 63);
                }
            }
        }
        out.writeByte(blocked.length);
        for (long w : blocked) {
            out.writeLong(w);
        }
        for (int y = 0; y < SECOND_ROWS; y++) {
            for (int x = 0; x < SECOND_COLS; x++) {
                out.writeByte(walkable(SECOND_MAP, x, y) ? 0 : 1);
            }
        }
        out.writeByte(2);
        out.writeByte(2);
        for (short tile : new short[]{Replies.TILE_GROUND, Replies.TILE_WALL}) {
            out.writeByte(0x11);
            out.writeByte(24);
            out.writeByte(0);
            out.writeShort(tile);
        }
        out.writeByte(0);
        out.writeByte(0);
    }

    /**
     * Chat: msg= of r=12 is hex of UTF-16 text, lines joined by newlines; a chat line is itself hex of UTF-16
     * (GameUtils.hexEncodeUtf8) of the channel mark (ColoredLine.symbolFor: ".X." or ".\u5bc6name " for a
     * whisper) and the text. Each goes out as a message line (GameState.readPatterns: channel code char and
     * text) with the next r=12 of those who hear it: the map for the area channel, everyone for the world
     * channel, the named player for a whisper (the sender keeps its own copy), the sender for the channels of
     * a team or country, which this server has none of. A whisper to no one gets a system line back.
     */
    private void chat(String msg, GameServer.Role me) {
        String all = utf16(GameServer.hex(msg, -1));
        if (all == null) {
            return;
        }
        for (String line : all.split("\n")) {
            String text = utf16(GameServer.hex(line.trim(), -1));
            if (text == null || text.length() < 3 || text.charAt(0) != '.') {
                continue;
            }
            char mark = text.charAt(1);
            if (mark == '\u5bc6') {
                int space = text.indexOf(' ');
                String name = space < 0 ? text.substring(2) : text.substring(2, space);
                GameServer.Role to = null;
                for (GameServer.Role r : game.roles()) {
                    if (r.name.equals(name)) {
                        to = r;
                    }
                }
                if (to == null) {
                    game.say(me, 0, 0, "", "x" + "No player named " + name + ".");
                } else if (space > 0) {
                    game.say(to, 0, me.id, me.name, "m" + text.substring(space + 1));
                }
                continue;
            }
            int at = "\u533a\u4e16\u961f\u56fd".indexOf(mark);
            if (at < 0 || text.charAt(2) != '.') {
                continue;
            }
            char code = "tqdg".charAt(at);
            long since = System.currentTimeMillis() - 60000L;
            for (GameServer.Role r : game.roles()) {
                boolean hears = code == 'q' || code == 't' && r.map == me.map || r == me;
                if (hears && (r.lastSeen >= since || r == me)) {
                    game.say(r, 0, me.id, me.name, code + text.substring(3));
                }
            }
        }
    }

    /** Hex-decoded UTF-16 (big-endian) bytes as text; null when there are none. */
    private static String utf16(byte[] b) {
        return b == null || b.length == 0 || b.length % 2 != 0 ? null : new String(b, StandardCharsets.UTF_16BE);
    }
}
