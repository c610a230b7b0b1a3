/*
 * Part of the stand-in game server (see GameServer and Area): the bag and items, shops, stalls, the market and mail.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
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

    /** Takes count from the stack at slot; an emptied slot is cleared (Inventory.removeFromSlot). */
    private static void take(Item[] bag, int slot, int count) {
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
     * (arg from, target to), 14/6 drop (arg count, target slot). Those it waits for come back to be run:
     * 16 use (GameCanvas.useItem: group = slot) answered by 14/9 with -1 (one fewer), 39 storage
     * (Command2.execStore: kind 1 put into page amount / 2 take out, s16 slot, s16 count). 14/2 equip and 14/3 take
     * off (target slot) are carried out by the client too.
     */
    @Override
    void command(int r, byte[] rec, GameServer.Role me, GameServer.Update update) {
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
        } else if (type == 16 && game.role(s32(rec, 5)) == null) {
            int slot = rec[11] & 255;
            if (bag[slot] == null) {
                update.refusal = "Nothing to use there.";
                return;
            }
            take(bag, slot, 1);
            send(update, bagOp(me.id, 9, -1, slot));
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
            case 42: {
                // r=42 store=page, GameState.parseBagPage: [u8 42][s16 0][u8 page][u8 n] n x item of slots 50 + 30 page ...
                int page = num(q, "store");
                if (page < 0 || page > 2) {
                    return error(42, "No such storage page.");
                }
                Item[] bag = bag(me);
                ByteArrayOutputStream items = new ByteArrayOutputStream();
                int n = 0;
                for (int i = 50 + page * 30; i < 80 + page * 30; i++) {
                    if (bag[i] != null) {
                        writeItem(new DataOutputStream(items), bag[i]);
                        n++;
                    }
                }
                out.writeByte(42);
                out.writeShort(0);
                out.writeByte(page);
                out.writeByte(n);
                items.writeTo(out);
                return bytes.toByteArray();
            }
            default:
                return null;
        }
    }

    static int num(Map<String, String> q, String k) {
        try {
            return Integer.parseInt(q.getOrDefault(k, "").trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The usual error form: [u8 type][s16 -1][UTF text]. */
    static byte[] error(int type, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeShort(-1);
        out.writeUTF(text);
        return bytes.toByteArray();
    }
}
