/*
 * Part of the stand-in game server (see GameServer and Area): the bag and items, shops, stalls, the market and mail.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Trade extends Area {

    /** An item as DataLoader.readItem reads it; slot is its place in the client's Inventory (0-19 worn, 20-49 bag, 50-139 storage). */
    static final class Item {
        int id;
        int icon;
        String name;
        String note = "";
        int quality;
        int type;
        int slot;
        int value;
        int durability;
        int max;
        int count = 1;

        Item(int id, int icon, String name, int type, int value, int count) {
            this.id = id;
            this.icon = icon;
            this.name = name;
            this.type = type;
            this.value = value;
            this.count = count;
            if (category(type) == 1 || category(type) == 2) {
                durability = max = 50;
            }
        }

        Item copy() {
            Item c = new Item(id, icon, name, type, value, count);
            c.note = note;
            c.quality = quality;
            c.slot = slot;
            c.durability = durability;
            c.max = max;
            return c;
        }

        /** Types 28-31 stack (Item2.isConsumable), up to 99 (Inventory.findStackable). */
        boolean stacks() {
            return type >= 28 && type <= 31;
        }
    }

    /** Item2.getCategory: the tail of the record that follows the common fields. */
    static int category(int type) {
        if (type == 27) {
            return 3;
        }
        if (type == 28) {
            return 5;
        }
        if (type >= 12 && type <= 25) {
            return 1;
        }
        return type >= 29 && type <= 31 ? 4 : 2;
    }

    /**
     * One item record, DataLoader.readItem: u16 id, s16 icon, UTF name, UTF note, u8 quality, u8 type, u8 slot,
     * s32 value, u8 durability, u8 max, s16 expiry (-1 none), then the tail of its category: 1 = 6 bytes of
     * effects (kind, value, kind, value), sprite, variant, level, 6 x s16 requirements, 6 bytes of slots 3/4,
     * 4 flag bytes, s16 bonus, s16 link (0: no level and name follow), s16 + u8 + s16 pair, u8 uses, s16 + s16
     * range, u8 bonus (46 bytes); 2 = the same up to the pair, then s16 (42); 3 = effects, u8, sprite to flag
     * bytes, s16 bonus, uses to bonus (40); 4 = effects, u8 count, u8, u8 (9); 5 = u8 count.
     * Package-private so that other parts (the home store) write the same record.
     */
    static void writeItem(DataOutputStream out, Item it) throws IOException {
        out.writeShort(it.id);
        out.writeShort(it.icon);
        out.writeUTF(it.name);
        out.writeUTF(it.note);
        out.writeByte(it.quality);
        out.writeByte(it.type);
        out.writeByte(it.slot);
        out.writeInt(it.value);
        out.writeByte(it.durability);
        out.writeByte(it.max);
        out.writeShort(-1);
        switch (category(it.type)) {
            case 1: out.write(new byte[46]); break;
            case 2: out.write(new byte[42]); break;
            case 3: out.write(new byte[40]); break;
            case 4: out.write(new byte[6]); out.writeByte(it.count); out.writeShort(0); break;
            default: out.writeByte(it.count); break;
        }
    }

    /** Inventory.slotKinds: the worn slot of each item type (-1: none, or a pair of slots this server does not fill). */
    private static final int[] WORN = {-1, 0, 1, 2, 10, 9, 5, 6, 7, 8, -11, 4, 3, -3, -3, 3, -3, -3, 3, -3, -3, -3, -3, -3, 4, -3, 14, 13};

    /** The bag of each role: 140 slots as the client's Inventory. */
    private final Map<Integer, Item[]> bags = new HashMap<>();

    /** The items this server knows: the goods of every NPC shop (r=80) and the item details of r=81. */
    private static final Item[] CATALOGUE = {
        new Item(101, 1, "Herb", 28, 5, 1), new Item(102, 2, "Elixir", 29, 12, 1),
        new Item(201, 3, "Short sword", 1, 40, 1), new Item(202, 4, "Cloth cap", 2, 30, 1)};

    /** A stall listing (r=77) or a market order (r=92): type 1 sells the owner's item at slot, type 2 asks for items of its id. */
    static final class Order {
        int id;
        int type;
        int owner;
        int slot;
        int count;
        int gold;
        int silver;
        int copper;
        Item item;
    }

    /** The open stall of each role (r=77), the market orders (r=92) and the shop goods each role last saw (r=80). */
    private final Map<Integer, List<Order>> stalls = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();
    private int nextOrder = 1;
    private final Map<Integer, List<Item>> shopping = new HashMap<>();

    /** A mail (r=21) in its receiver's box; status 0 unread, 2 taken, 3 returned (PetStats.rarity). */
    static final class Mail {
        int index;
        int from;
        String sender;
        String title;
        String text;
        final int[] money = new int[6];
        Item item;
        int status;
        boolean returned;
        long time = System.currentTimeMillis();
    }

    private final Map<Integer, List<Mail>> boxes = new HashMap<>();
    private int nextMail = 1;

    /** The roles waiting in each queue of r=97 (NPC codes 27 and 28). */
    private final Map<String, List<Integer>> queues = new HashMap<>();

    /**
     * The cards of r=23/r=24 by kind (Card.read: 0 the first book, 1 the second), each {id, name, rarity,
     * level, description, two more texts}.
     */
    private static final String[][][] CARDS = {
        {{"1", "Slime", "1", "1", "A soft green blob.", "Field", "Any time"}, {"2", "Wolf", "2", "2", "Hunts in packs.", "Forest", "Night"},
            {"3", "Golem", "3", "3", "Made of stone.", "Cave", "Any time"}},
        {{"1", "Copper coin", "1", "1", "Small change.", "Shop", "Market", "Mail"}, {"2", "Silver coin", "2", "2", "Worth a hundred.", "Shop", "Market", "Mail"}}};

    Trade(GameServer game) {
        super(game);
    }

    /** A new role's bag: a few items of each kind in the first bag slots. */
    Item[] bag(GameServer.Role me) {
        return bags.computeIfAbsent(me.id, k -> {
            Item[] b = new Item[140];
            put(b, 20, new Item(101, 1, "Herb", 28, 5, 5));
            put(b, 21, new Item(102, 2, "Elixir", 29, 12, 3));
            put(b, 22, new Item(201, 3, "Short sword", 1, 40, 1));
            put(b, 23, new Item(202, 4, "Cloth cap", 2, 30, 1));
            return b;
        });
    }

    private static void put(Item[] bag, int slot, Item it) {
        it.slot = slot;
        bag[slot] = it;
    }

    /** Inventory.findStackable / findStackableInRange: a stack of the same id with room, else the first free slot. */
    private static int freeSlot(Item[] bag, Item it, int count, int from, int to) {
        for (int i = from; it.stacks() && i <= to; i++) {
            if (bag[i] != null && bag[i].id == it.id && bag[i].count + count <= 99) {
                return i;
            }
        }
        for (int i = from; i <= to; i++) {
            if (bag[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /** Moves count of the item at from to slot to: into an empty slot, onto a stack of its id, or swapped (Inventory.placeItem). */
    private static void move(Item[] bag, int from, int to, int count) {
        Item it = bag[from];
        if (it == null || to < 0 || to >= bag.length || from == to) {
            return;
        }
        Item there = bag[to];
        if (there != null && there.id == it.id && it.stacks()) {
            there.count += count;
            take(bag, from, count);
        } else if (there == null && count < it.count) {
            Item part = it.copy();
            part.count = count;
            put(bag, to, part);
            it.count -= count;
        } else {
            bag[from] = null;
            if (there != null) {
                put(bag, from, there);
            }
            put(bag, to, it);
        }
    }

    /** Takes count of the item whose id is that from the role's bag, stack by stack. */
    void takeId(GameServer.Role me, int id, int count) {
        Item[] bag = bag(me);
        for (int i = 20; i < bag.length && count > 0; i++) {
            if (bag[i] != null && bag[i].id == id) {
                int n = Math.min(count, bag[i].count);
                take(bag, i, n);
                count -= n;
            }
        }
    }

    /** Takes count from the stack at slot; an emptied slot is cleared (Inventory.removeFromSlot). */
    static void take(Item[] bag, int slot, int count) {
        if (bag[slot] != null && (bag[slot].count -= count) <= 0) {
            bag[slot] = null;
        }
    }

    /** A 12-byte command as Command2.fromBytes reads it: type, s32 model id, seven payload bytes. */
    static byte[] record(int type, int model, byte... payload) {
        byte[] r = new byte[12];
        r[0] = (byte) type;
        r[1] = (byte) (model >> 24);
        r[2] = (byte) (model >> 16);
        r[3] = (byte) (model >> 8);
        r[4] = (byte) model;
        System.arraycopy(payload, 0, r, 5, Math.min(7, payload.length));
        return r;
    }

    /** Type 14 (Command2.execBag): s32 target at 5-8, kind at 9, s16 arg at 10-11. */
    static byte[] bagOp(int model, int kind, int arg, int target) {
        return record(14, model, (byte) (target >> 24), (byte) (target >> 16), (byte) (target >> 8), (byte) target,
                (byte) kind, (byte) (arg >> 8), (byte) arg);
    }

    /** Type 12 (Command2.exec_SKILL), the layout of 14: kind 15/16/17 adds target to the gold, silver or copper. */
    static byte[] gold(int model, int amount) {
        byte[] r = bagOp(model, 15, 0, amount);
        r[0] = 12;
        return r;
    }

    /** Keeps a command for the role's next r=12 reply (GameServer.relay: s32 model id, then type and payload). */
    private void relay(GameServer.Role to, byte[] rec) {
        byte[] packed = new byte[12];
        System.arraycopy(rec, 1, packed, 0, 4);
        packed[4] = rec[0];
        System.arraycopy(rec, 5, packed, 5, 7);
        game.relay(to, packed);
    }

    private static void send(GameServer.Update update, byte[] rec) {
        update.commandBytes.write(rec, 0, 12);
        update.commandCount++;
    }

    private static int s32(byte[] r, int at) {
        return (r[at] & 255) << 24 | (r[at + 1] & 255) << 16 | (r[at + 2] & 255) << 8 | r[at + 3] & 255;
    }

    private static int s16(byte[] r, int at) {
        return (short) ((r[at] & 255) << 8 | r[at + 1] & 255);
    }

    /**
     * The bag commands of r=15. Those the client has already carried out are only kept here: 14/4 move
     * (arg from, target to), 14/6 drop (arg count, target slot), 14/2 equip and 14/3 take off (target slot),
     * 15/2 sale to a shop (Command2.execShop: count, s16 shop, s16 slot). Those it waits for come back to be
     * run: 16 use (GameCanvas.useItem: group = slot) answered by 14/9 with -1 (one fewer) and 12/0 with the hp it
     * heals (Combat.ITEM_HEAL, up to the role's maximum), 39 storage
     * (Command2.execStore: kind 1 put into page amount / 2 take out, s16 slot, s16 count; 3 a page, 4 the
     * right). 15/1 buys from the shop last seen (s16 position in its goods), 16 with a role as target buys one
     * item of its stall (group = the seller's slot); 15/5 (r=13) closes the own stall.
     */
    @Override
    void command(int r, byte[] rec, GameServer.Role me, GameServer.Update update) {
        if (rec[0] == 15 && rec[5] == 5 && stalls.remove(me.id) != null) {
            me.tier = 0;
            System.out.println("role " + me.id + " closed its stall");
        }
        if (update == null) {
            return;
        }
        Item[] bag = bag(me);
        int type = rec[0];
        if (type == 14 && rec[9] == 4) {
            move(bag, s16(rec, 10), s32(rec, 5), bag[s16(rec, 10)] == null ? 0 : bag[s16(rec, 10)].count);
        } else if (type == 14 && rec[9] == 6) {
            take(bag, s32(rec, 5), s16(rec, 10));
        } else if (type == 14 && rec[9] == 2) {
            int slot = s32(rec, 5);
            if (bag[slot] != null && bag[slot].type < WORN.length && WORN[bag[slot].type] >= 0) {
                move(bag, slot, WORN[bag[slot].type], 1);
            }
        } else if (type == 14 && rec[9] == 3) {
            move(bag, s32(rec, 5), freeSlot(bag, bag[s32(rec, 5)], 1, 20, 49), 1);
        } else if (type == 15 && rec[5] == 2) {
            take(bag, s16(rec, 9), rec[6]);
        } else if (type == 15 && rec[5] == 1) {
            List<Item> goods = shopping.getOrDefault(me.id, List.of());
            int pos = s16(rec, 9);
            int count = rec[6];
            if (pos < 0 || pos >= goods.size()) {
                update.refusal = "The shop does not sell that.";
                return;
            }
            Item it = goods.get(pos).copy();
            it.count = count;
            if (me.gold < it.value * count) {
                update.refusal = "Not enough gold.";
                return;
            }
            if (!give(bag, it, update, me, false)) {
                return;
            }
            me.gold -= it.value * count;
            send(update, gold(me.id, -it.value * count));
        } else if (type == 16 && game.role(s32(rec, 5)) != null) {
            buyFromStall(game.role(s32(rec, 5)), rec[11] & 255, me, update);
        } else if (type == 16) {
            int slot = rec[11] & 255;
            if (bag[slot] == null) {
                update.refusal = "Nothing to use there.";
                return;
            }
            take(bag, slot, 1);
            send(update, bagOp(me.id, 9, -1, slot));
            int healed = Math.min(Combat.ITEM_HEAL, GameServer.Role.MAX_HP - me.hp);
            me.hp += healed;
            send(update, World.command(12, me.id, healed, 0, 0));
        } else if (type == 39 && (rec[5] == 1 || rec[5] == 2)) {
            int slot = s16(rec, 7);
            Item it = bag[slot];
            if (it == null) {
                update.refusal = "Nothing to store there.";
                return;
            }
            int count = Math.min(s16(rec, 9), it.count);
            int to = rec[5] == 1 ? freeSlot(bag, it, count, 50 + rec[6] * 30, 79 + rec[6] * 30) : freeSlot(bag, it, count, 20, 49);
            if (to < 0) {
                update.refusal = "No free slot.";
                return;
            }
            move(bag, slot, to, count);
            send(update, rec);
        } else if (type == 39 && (rec[5] == 3 || rec[5] == 4)) {
            // 3: one more storage page (Command2.execStore: 350 gold for the second, 280 for the third); 4: the
            // right to use the storage (500 gold). The client charges the same.
            int cost = rec[5] == 4 ? 500 : me.pages == 1 ? 350 : 280;
            if (me.gold < cost || rec[5] == 3 && me.pages >= 3) {
                update.refusal = "Not enough gold.";
                return;
            }
            me.gold -= cost;
            me.pages += rec[5] == 3 ? 1 : 0;
            send(update, rec);
        }
    }

    /**
     * Puts count of an item into the bag (a stack of its id or free slots); tell: the client hears of it, the
     * item record, then 14/1 (Command2.execBag: add arg of the item whose id is target). False, with a
     * refusal, when the bag has no room.
     */
    static boolean give(Item[] bag, Item it, GameServer.Update update, GameServer.Role me, boolean tell) {
        int units = it.stacks() ? 1 : it.count;
        for (int i = 0; i < units; i++) {
            Item one = it.copy();
            one.count = it.stacks() ? it.count : 1;
            int to = freeSlot(bag, one, one.count, 20, 49);
            if (to < 0) {
                update.refusal = "The bag is full.";
                return false;
            }
            if (bag[to] != null) {
                bag[to].count += one.count;
            } else {
                put(bag, to, one);
            }
        }
        if (tell) {
            try {
                writeItem(update.items, it);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            update.itemCount++;
            send(update, bagOp(me.id, 1, it.count, it.id));
        }
        return true;
    }

    /**
     * One item of a stall: the buyer pays the listed gold, the seller's client hears 16 (Command2.executeTradePrice:
     * one fewer at the slot, the listed prices credited) in its next r=12 reply.
     */
    private void buyFromStall(GameServer.Role seller, int slot, GameServer.Role me, GameServer.Update update) {
        Order listing = null;
        for (Order o : stalls.getOrDefault(seller.id, List.of())) {
            if (o.slot == slot && o.count > 0) {
                listing = o;
            }
        }
        Item[] from = bag(seller);
        if (listing == null || from[slot] == null) {
            update.refusal = "This is sold out.";
            return;
        }
        if (me.gold < listing.gold) {
            update.refusal = "Not enough gold.";
            return;
        }
        Item it = from[slot].copy();
        it.count = 1;
        if (!give(bag(me), it, update, me, true)) {
            return;
        }
        take(from, slot, 1);
        listing.count--;
        me.gold -= listing.gold;
        seller.gold += listing.gold;
        send(update, gold(me.id, -listing.gold));
        relay(seller, record(16, seller.id, (byte) (seller.id >> 24), (byte) (seller.id >> 16), (byte) (seller.id >> 8), (byte) seller.id,
                (byte) 1, (byte) 0, (byte) slot));
    }

    /** Block 0x10, GameState.countAttributes case 16 (readItemList): s8 n, n x item; the worn items and the bag. */
    @Override
    boolean block(int bit, GameServer.Role me, DataOutputStream out) throws IOException {
        if (bit != Replies.ITEMS || me == null) {
            return false;
        }
        Item[] bag = bag(me);
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        int n = 0;
        for (int i = 0; i < 50; i++) {
            if (bag[i] != null) {
                writeItem(new DataOutputStream(items), bag[i]);
                n++;
            }
        }
        out.writeByte(n);
        items.writeTo(out);
        return true;
    }

    @Override
    byte[] answer(int r, Map<String, String> q, GameServer.Role me) throws IOException {
        if (me == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (r) {
            case 20: mailbox(num(q, "type"), num(q, "page"), me, out); break;
            case 21: return sendMail(q, me);
            case 22: return mailOp(num(q, "op"), num(q, "id"), me);
            case 23: cards(num(q, "type"), num(q, "page"), out); break;
            case 24: return card(num(q, "type"), num(q, "bookid"));
            case 40: roles(out); break;
            case 42: return storagePage(num(q, "store"), me);
            case 77: return openStall(GameServer.hex(q.get("sl"), -1), me);
            case 80: return goods(num(q, "shop"), me);
            case 81: details(q.getOrDefault("item", ""), out); break;
            case 92: return order(GameServer.hex(q.get("sl"), -1), num(q, "type"), me);
            case 93: market(num(q, "type"), num(q, "page"), me, out); break;
            case 94: return trade(num(q, "op"), num(q, "mid"), num(q, "cnt"), num(q, "pos"), me);
            case 95: orderLines(num(q, "type"), num(q, "itemid"), me, out); break;
            case 97: {
                // r=97 shop=code (NPC codes 27, 28), GameState.parseEnterQueue: [u8 97][s16 0][s16 place in the queue].
                List<Integer> queue = queues.computeIfAbsent(q.getOrDefault("shop", ""), k -> new ArrayList<>());
                if (!queue.contains(me.id)) {
                    queue.add(me.id);
                }
                out.writeByte(97);
                out.writeShort(0);
                out.writeShort(queue.indexOf(me.id) + 1);
                break;
            }
            default:
                return null;
        }
        return bytes.toByteArray();
    }

    /** r=42 store=page, GameState.parseBagPage: [u8 42][s16 0][u8 page][u8 n] n x item of slots 50 + 30 page ... */
    private byte[] storagePage(int page, GameServer.Role me) throws IOException {
        if (page < 0 || page > 2) {
            return error(42, "No such storage page.");
        }
        Item[] bag = bag(me);
        List<Item> items = new ArrayList<>();
        for (int i = 50 + page * 30; i < 80 + page * 30; i++) {
            if (bag[i] != null) {
                items.add(bag[i]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(42);
        out.writeShort(0);
        out.writeByte(page);
        out.writeByte(items.size());
        for (Item it : items) {
            writeItem(out, it);
        }
        return bytes.toByteArray();
    }

    /**
     * r=23 type=kind page, DataLoader.parseLayout: [u8 23][s16 0][u8 kind][u8 share known in %][s16 first id of the
     * page][s16 pages][u8 n] n x (s16 id, UTF name, u8 rarity), the ids of the page (ItemScreen: ten from the first).
     */
    private static void cards(int kind, int page, DataOutputStream out) throws IOException {
        String[][] book = CARDS[kind == 1 ? 1 : 0];
        int first = Math.max(page, 0) * 10 + 1;
        List<String[]> shown = new ArrayList<>();
        for (String[] c : book) {
            if (Integer.parseInt(c[0]) >= first && Integer.parseInt(c[0]) < first + 10) {
                shown.add(c);
            }
        }
        out.writeByte(23);
        out.writeShort(0);
        out.writeByte(kind == 1 ? 1 : 0);
        out.writeByte(100);
        out.writeShort(first);
        out.writeShort((book.length + 9) / 10);
        out.writeByte(shown.size());
        for (String[] c : shown) {
            out.writeShort(Integer.parseInt(c[0]));
            out.writeUTF(c[1]);
            out.writeByte(Integer.parseInt(c[2]));
        }
    }

    /**
     * r=24 type=kind bookid, DataLoader.parseSingle / Card.read(full): [u8 24][s16 0][u8 kind] s16 id, UTF name,
     * u8 rarity, u8 level, UTF description, then kind 0: UTF, UTF, u8 cost, s16 image length (0: none); kind 1:
     * three UTF.
     */
    private static byte[] card(int kind, int id) throws IOException {
        for (String[] c : CARDS[kind == 1 ? 1 : 0]) {
            if (Integer.parseInt(c[0]) == id) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(24);
                out.writeShort(0);
                out.writeByte(kind == 1 ? 1 : 0);
                out.writeShort(id);
                out.writeUTF(c[1]);
                out.writeByte(Integer.parseInt(c[2]));
                out.writeByte(Integer.parseInt(c[3]));
                out.writeUTF(c[4]);
                for (int i = 5; i < c.length; i++) {
                    out.writeUTF(c[i]);
                }
                if (kind != 1) {
                    out.writeByte(0);
                    out.writeShort(0);
                }
                return bytes.toByteArray();
            }
        }
        return error(24, "No such card.");
    }

    /**
     * r=40 type page (the category lists), DataLoader.parseItemList: [u8 40][s16 0][s16 n] n x (Unit2.readUnit(3):
     * s32 id, s32 ref id, s8 x, s8 y, s32 look, s8, s8 flags, s8 tier, s32 mask, s8, UTF name, s8 level, s32 value
     * (the list's second column), UTF, s8, s8 mode; u8 bits); the roles this server knows, the value their level.
     */
    private void roles(DataOutputStream out) throws IOException {
        List<GameServer.Role> all = new ArrayList<>();
        game.roles().forEach(all::add);
        out.writeByte(40);
        out.writeShort(0);
        out.writeShort(Math.min(all.size(), 20));
        for (GameServer.Role o : all.subList(0, Math.min(all.size(), 20))) {
            out.writeInt(o.id);
            out.writeInt(0);
            out.writeByte(o.x);
            out.writeByte(o.y);
            out.writeInt(o.packed);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(o.tier);
            out.writeInt(0);
            out.writeByte(0);
            out.writeUTF(o.name);
            out.writeByte(o.level);
            out.writeInt(o.level);
            out.writeUTF("");
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(0);
        }
    }

    /**
     * r=77 sl = hex of 10 bytes per listing (GameState.formatListing: u8 slot, u8 count, s16 gold, s16 silver,
     * s16 copper, s16 item id), DataLoader.parseRankings: [u8 77][s16 0][s8 n] n x (u8 slot, u8 count, s32 gold,
     * s32 silver, s32 copper), which marks those items as listed; the stall is open (units block tier 3).
     */
    private byte[] openStall(byte[] sl, GameServer.Role me) throws IOException {
        Item[] bag = bag(me);
        List<Order> listings = new ArrayList<>();
        for (int i = 0; sl != null && i + 10 <= sl.length; i += 10) {
            Order o = new Order();
            o.slot = sl[i] & 255;
            o.count = sl[i + 1] & 255;
            o.gold = s16(sl, i + 2) & 0xFFFF;
            o.silver = s16(sl, i + 4) & 0xFFFF;
            o.copper = s16(sl, i + 6) & 0xFFFF;
            if (o.slot < 20 || o.slot > 49 || bag[o.slot] == null || bag[o.slot].id != (s16(sl, i + 8) & 0xFFFF)
                    || o.count < 1 || o.count > bag[o.slot].count) {
                return error(77, "That item is not in the bag.");
            }
            listings.add(o);
        }
        if (listings.isEmpty()) {
            return error(77, "Nothing is listed.");
        }
        stalls.put(me.id, listings);
        me.tier = 3;
        System.out.println("role " + me.id + " opened a stall of " + listings.size() + " listing(s)");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(77);
        out.writeShort(0);
        out.writeByte(listings.size());
        for (Order o : listings) {
            out.writeByte(o.slot);
            out.writeByte(o.count);
            out.writeInt(o.gold);
            out.writeInt(o.silver);
            out.writeInt(o.copper);
        }
        return bytes.toByteArray();
    }

    /**
     * r=80 shop=id, GameState.parseItemList: [u8 80][s32 owner; negative: UTF refusal][u8 mode][u8 n] n x (item,
     * s32 count, s32 order id, s32 date). A role's id gives the goods of its stall (the slot of each item its
     * slot in the seller's bag), any other id (an NPC function code, GameCanvas.onAction) the goods of a shop.
     */
    private byte[] goods(int shop, GameServer.Role me) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(80);
        List<Item> goods = new ArrayList<>();
        GameServer.Role seller = game.role(shop);
        if (seller != null) {
            for (Order o : stalls.getOrDefault(shop, List.of())) {
                Item it = bag(seller)[o.slot];
                if (o.count > 0 && it != null) {
                    it = it.copy();
                    it.count = Math.min(o.count, it.count);
                    goods.add(it);
                }
            }
            if (goods.isEmpty()) {
                out.writeInt(-1);
                out.writeUTF("No stall is open here.");
                return bytes.toByteArray();
            }
        } else {
            for (int i = 0; i < CATALOGUE.length; i++) {
                Item it = CATALOGUE[i].copy();
                it.slot = i;
                goods.add(it);
            }
            shopping.put(me.id, goods);
        }
        out.writeInt(shop);
        out.writeByte(0);
        out.writeByte(goods.size());
        for (Item it : goods) {
            writeItem(out, it);
            out.writeInt(it.count);
            out.writeInt(it.slot);
            out.writeInt(0);
        }
        return bytes.toByteArray();
    }

    /** r=81 item = four hex digits per item id (GameUtils.hexOfWords), DataLoader.parseOptionalList: [u8 81][s16 n] n x item. */
    private static void details(String ids, DataOutputStream out) throws IOException {
        List<Item> found = new ArrayList<>();
        for (int i = 0; i + 4 <= ids.length(); i += 4) {
            for (Item it : CATALOGUE) {
                if (Integer.toHexString(0x10000 | it.id).substring(1).equalsIgnoreCase(ids.substring(i, i + 4))) {
                    found.add(it);
                }
            }
        }
        out.writeByte(81);
        out.writeShort(found.size());
        for (Item it : found) {
            writeItem(out, it);
        }
    }

    private Order findOrder(int id) {
        for (Order o : orders) {
            if (o.id == id) {
                return o;
            }
        }
        return null;
    }

    /**
     * r=92 sl = hex of 19 bytes (DataLoader.encodeLongRequest: u8 slot, s16 count, s32 gold, s32 silver, s32 copper,
     * s32 item id) type 1 sells the item at slot, type 2 asks to buy items of that id; DataLoader.parseStatus:
     * [u8 92][s16 2 (the panel closes) or < 0 with UTF][s32 order id].
     */
    private byte[] order(byte[] sl, int type, GameServer.Role me) throws IOException {
        if (sl == null || sl.length < 19 || type < 1 || type > 2) {
            return error(92, "Bad order.");
        }
        Item[] bag = bag(me);
        Order o = new Order();
        o.type = type;
        o.owner = me.id;
        o.slot = sl[0] & 255;
        o.count = s16(sl, 1);
        o.gold = s32(sl, 3);
        o.silver = s32(sl, 7);
        o.copper = s32(sl, 11);
        Item it = o.slot < 140 ? bag[o.slot] : null;
        if (it == null || it.id != s32(sl, 15) || o.count < 1 || type == 1 && o.count > it.count) {
            return error(92, "That item is not in the bag.");
        }
        if (type == 2 && me.gold < o.gold * o.count) {
            return error(92, "Not enough gold.");
        }
        o.item = it.copy();
        o.item.count = o.count;
        o.id = nextOrder++;
        orders.add(o);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(92);
        out.writeShort(2);
        out.writeInt(o.id);
        return bytes.toByteArray();
    }

    /**
     * r=93 type page, GameState.parseItems: [u8 93][s16 result = type][u8 fee rate][u8 n] n x (item, s32 order id,
     * UTF seller, u8 quality, s32 gold, s32 silver, s32 copper); type 1: the own sale orders (screen 46), 2 and 3:
     * the others' sale orders, 30 a page (screen 45).
     */
    private void market(int type, int page, GameServer.Role me, DataOutputStream out) throws IOException {
        List<Order> shown = new ArrayList<>();
        for (Order o : orders) {
            if (o.type == 1 && (o.owner == me.id) == (type == 1)) {
                shown.add(o);
            }
        }
        shown = shown.subList(Math.min(shown.size(), Math.max(page, 0) * 30), Math.min(shown.size(), Math.max(page, 0) * 30 + 30));
        out.writeByte(93);
        out.writeShort(type == 1 ? 1 : type == 2 ? 2 : 3);
        out.writeByte(0);
        out.writeByte(shown.size());
        for (Order o : shown) {
            writeItem(out, o.item);
            out.writeInt(o.id);
            out.writeUTF(game.role(o.owner).name);
            out.writeByte(o.item.quality);
            out.writeInt(o.gold);
            out.writeInt(o.silver);
            out.writeInt(o.copper);
        }
    }

    /**
     * r=94 op mid [cnt] [pos], GameState.parseSyncPacket: [u8 94][s16 0][s32 order id][u8 op][s16 n] n x 12-byte
     * command [u8 1 + item, or 0]. op 1 buys a sale order (the seller hears 16 as for a stall), 2 withdraws the own
     * sale order, 3 sells cnt items of slot pos to a buy order (the buyer hears 14/1 and the gold), 4 withdraws the
     * own buy order.
     */
    private byte[] trade(int op, int id, int cnt, int pos, GameServer.Role me) throws IOException {
        Order o = findOrder(id);
        if (o == null || (op == 1 || op == 3) == (o.owner == me.id) || (op <= 2 ? o.type != 1 : o.type != 2)) {
            return error(94, "No such order.");
        }
        GameServer.Update update = new GameServer.Update();
        GameServer.Role owner = game.role(o.owner);
        Item item = null;
        if (op == 1) {
            Item[] from = bag(owner);
            if (from[o.slot] == null || from[o.slot].id != o.item.id || from[o.slot].count < o.count) {
                orders.remove(o);
                return error(94, "This is sold out.");
            }
            if (me.gold < o.gold * o.count) {
                return error(94, "Not enough gold.");
            }
            if (!give(bag(me), o.item, update, me, false)) {
                return error(94, update.refusal);
            }
            item = o.item;
            send(update, bagOp(me.id, 1, o.count, o.item.id));
            take(from, o.slot, o.count);
            me.gold -= o.gold * o.count;
            owner.gold += o.gold * o.count;
            send(update, gold(me.id, -o.gold * o.count));
            relay(owner, record(16, owner.id, (byte) (owner.id >> 24), (byte) (owner.id >> 16), (byte) (owner.id >> 8), (byte) owner.id,
                    (byte) o.count, (byte) 0, (byte) o.slot));
            orders.remove(o);
        } else if (op == 3) {
            Item[] bag = bag(me);
            if (pos < 20 || pos > 49 || bag[pos] == null || bag[pos].id != o.item.id || cnt < 1 || cnt > bag[pos].count || cnt > o.count) {
                return error(94, "That item is not in the bag.");
            }
            if (owner.gold < o.gold * cnt) {
                return error(94, "The buyer has not enough gold.");
            }
            Item sold = bag[pos].copy();
            sold.count = cnt;
            GameServer.Update theirs = new GameServer.Update();
            if (!give(bag(owner), sold, theirs, owner, false)) {
                return error(94, "The buyer's bag is full.");
            }
            take(bag, pos, cnt);
            send(update, bagOp(me.id, 9, -cnt, pos));
            send(update, gold(me.id, o.gold * cnt));
            me.gold += o.gold * cnt;
            owner.gold -= o.gold * cnt;
            relay(owner, bagOp(owner.id, 1, cnt, sold.id));
            relay(owner, gold(owner.id, -o.gold * cnt));
            if ((o.count -= cnt) <= 0) {
                orders.remove(o);
            }
        } else {
            orders.remove(o);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(94);
        out.writeShort(0);
        out.writeInt(o.id);
        out.writeByte(op);
        out.writeShort(update.commandCount);
        update.commandBytes.writeTo(out);
        out.writeByte(item != null ? 1 : 0);
        if (item != null) {
            writeItem(out, item);
        }
        return bytes.toByteArray();
    }

    /**
     * r=95 type itemid page, GameState.parseLines: [u8 95][s16 0][u8 mode = type][u8 n] n x (s32 order id, s16,
     * s16 count, s32 gold, s32 silver, s32 copper, then by mode 1: UTF item name, 2: UTF buyer, 3: both);
     * type 1: the own buy orders (window 87), 2: the buy orders for items of itemid (88), 3: the own sale orders (89).
     */
    private void orderLines(int type, int itemId, GameServer.Role me, DataOutputStream out) throws IOException {
        List<Order> shown = new ArrayList<>();
        for (Order o : orders) {
            if (type == 1 && o.type == 2 && o.owner == me.id || type == 2 && o.type == 2 && o.owner != me.id && o.item.id == itemId
                    || type == 3 && o.type == 1 && o.owner == me.id) {
                shown.add(o);
            }
        }
        out.writeByte(95);
        out.writeShort(0);
        out.writeByte(type);
        out.writeByte(Math.min(shown.size(), 15));
        for (Order o : shown.subList(0, Math.min(shown.size(), 15))) {
            out.writeInt(o.id);
            out.writeShort(0);
            out.writeShort(o.count);
            out.writeInt(o.gold);
            out.writeInt(o.silver);
            out.writeInt(o.copper);
            if (type != 2) {
                out.writeUTF(o.item.name);
            }
            if (type != 1) {
                out.writeUTF(type == 2 ? game.role(o.owner).name : me.name);
            }
        }
    }

    private List<Mail> box(GameServer.Role role) {
        return boxes.computeIfAbsent(role.id, k -> new ArrayList<>());
    }

    /**
     * r=20 type=100, GameState.parseMailSystems: [u8 20][s16 0][s8 n] n x (s32 box id or -1 for a group, UTF name,
     * s16 unread). r=20 type=box page, DataLoader.parseSimple / readAttachments: [u8 20][s16 0][s8 n] n x (s32 index,
     * s32 sender id, UTF sender, UTF title, UTF text, s32 gold, silver, copper, and three more amounts, s32 attached
     * item id (-1 none), s16 count, u8 status, s64 0, s64 time, u8 1 + item or 0), ten a page.
     */
    private void mailbox(int type, int page, GameServer.Role me, DataOutputStream out) throws IOException {
        List<Mail> mails = new ArrayList<>();
        int[] unread = new int[2];
        for (Mail m : box(me)) {
            if (m.status != 4 && (type == 100 || m.returned == (type == 6))) {
                mails.add(m);
            }
            unread[m.returned ? 1 : 0] += m.status == 0 ? 1 : 0;
        }
        out.writeByte(20);
        out.writeShort(0);
        if (type == 100) {
            // two groups (id -1; MailListScreen paints the rows of two group headers): the player mails (box 0)
            // and the mails sent back (box 6)
            out.writeByte(4);
            out.writeInt(-1);
            out.writeUTF("Mail");
            out.writeShort(0);
            out.writeInt(0);
            out.writeUTF("Player mail");
            out.writeShort(unread[0]);
            out.writeInt(-1);
            out.writeUTF("Receipts");
            out.writeShort(0);
            out.writeInt(6);
            out.writeUTF("Sent back");
            out.writeShort(unread[1]);
            return;
        }
        mails = mails.subList(Math.min(mails.size(), Math.max(page, 0) * 10), Math.min(mails.size(), Math.max(page, 0) * 10 + 10));
        out.writeByte(mails.size());
        for (Mail m : mails) {
            out.writeInt(m.index);
            out.writeInt(m.from);
            out.writeUTF(m.sender);
            out.writeUTF(m.title);
            out.writeUTF(m.text);
            for (int v : m.money) {
                out.writeInt(v);
            }
            out.writeInt(m.item != null ? m.item.id : -1);
            out.writeShort(m.item != null ? m.item.count : 0);
            out.writeByte(m.status);
            out.writeLong(0);
            out.writeLong(m.time);
            out.writeByte(m.item != null ? 1 : 0);
            if (m.item != null) {
                writeItem(out, m.item);
            }
        }
    }

    /**
     * r=21 att = hex of 30 bytes (DataLoader.buildAttachmentUrl: six s32 amounts, gold first, u8, s32 attached item
     * id, u8 count) msg = hex of UTF-16 "receiver\ntitle\ntext"; DataLoader.parseInventory: [u8 21][s16 0][s16 n]
     * n x 12-byte command (the gold and the item leave the sender) or [s16 -1][UTF refusal].
     */
    private byte[] sendMail(Map<String, String> q, GameServer.Role me) throws IOException {
        byte[] att = GameServer.hex(q.get("att"), 30);
        byte[] msg = GameServer.hex(q.get("msg"), -1);
        String[] parts = (msg == null ? "" : new String(msg, StandardCharsets.UTF_16BE)).split("\n", 3);
        GameServer.Role to = null;
        for (GameServer.Role o : game.roles()) {
            if (o.name.equals(parts[0].trim()) && o != me) {
                to = o;
            }
        }
        if (to == null || parts.length < 3) {
            return error(21, "No such receiver.");
        }
        Mail m = new Mail();
        for (int i = 0; i < 6; i++) {
            m.money[i] = s32(att, i * 4);
        }
        int itemId = s32(att, 25);
        int count = att[29];
        if (m.money[0] > me.gold) {
            return error(21, "Not enough gold.");
        }
        GameServer.Update update = new GameServer.Update();
        if (itemId > 0 && count > 0) {
            Item[] bag = bag(me);
            int slot = -1;
            for (int i = 20; i < 50; i++) {
                if (bag[i] != null && bag[i].id == itemId && bag[i].count >= count) {
                    slot = i;
                }
            }
            if (slot < 0) {
                return error(21, "That item is not in the bag.");
            }
            m.item = bag[slot].copy();
            m.item.count = count;
            take(bag, slot, count);
            send(update, bagOp(me.id, 1, -count, itemId));
        }
        me.gold -= m.money[0];
        if (m.money[0] > 0) {
            send(update, gold(me.id, -m.money[0]));
        }
        m.index = nextMail++;
        m.from = me.id;
        m.sender = me.name;
        m.title = parts[1];
        m.text = parts[2];
        box(to).add(0, m);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(21);
        out.writeShort(0);
        out.writeShort(update.commandCount);
        update.commandBytes.writeTo(out);
        return bytes.toByteArray();
    }

    /**
     * r=22 op id, GameState.parseMessageResult: [u8 22][s16 0][s32 mail index][u8 result][s16 n] n x 12-byte command
     * [u8 1 + item or 0]. op 2 takes the attachment (result 2: the item and gold come to the bag), 3 sends the mail
     * back to its sender (result 3), 4 deletes it (result 4).
     */
    private byte[] mailOp(int op, int id, GameServer.Role me) throws IOException {
        Mail m = null;
        for (Mail x : box(me)) {
            if (x.index == id && x.status != 4) {
                m = x;
            }
        }
        if (m == null || op < 2 || op > 4) {
            return error(22, "No such mail.");
        }
        GameServer.Update update = new GameServer.Update();
        Item item = m.item;
        if (op == 2) {
            if (m.item == null && m.money[0] <= 0) {
                return error(22, "Nothing is attached.");
            }
            if (m.item != null && !give(bag(me), m.item, update, me, false)) {
                return error(22, update.refusal);
            }
            if (m.item != null) {
                send(update, bagOp(me.id, 1, m.item.count, m.item.id));
            }
            if (m.money[0] > 0) {
                me.gold += m.money[0];
                send(update, gold(me.id, m.money[0]));
            }
            m.item = null;
            m.money[0] = 0;
        } else if (op == 3) {
            GameServer.Role sender = game.role(m.from);
            if (sender == null) {
                return error(22, "The sender is gone.");
            }
            Mail back = new Mail();
            back.index = nextMail++;
            back.from = me.id;
            back.sender = me.name;
            back.title = m.title;
            back.text = m.text;
            back.item = m.item;
            back.returned = true;
            System.arraycopy(m.money, 0, back.money, 0, 6);
            box(sender).add(0, back);
            m.item = null;
            item = null;
        }
        m.status = op;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(22);
        out.writeShort(0);
        out.writeInt(m.index);
        out.writeByte(op);
        out.writeShort(update.commandCount);
        update.commandBytes.writeTo(out);
        out.writeByte(op == 2 && item != null ? 1 : 0);
        if (op == 2 && item != null) {
            writeItem(out, item);
        }
        return bytes.toByteArray();
    }

    static int num(Map<String, String> q, String k) {
        try {
            return Integer.parseInt(q.getOrDefault(k, "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
