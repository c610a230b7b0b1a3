/*
 * Byte layouts of the stand-in server's replies (see GameServer). Big-endian, as DataInputStream reads
 * them; UTF is writeUTF (2-byte length + modified UTF-8). Byte 0 of every reply is a type code the
 * client's dispatcher (GameCanvas handleMessage, switch on data[0]) sends to the matching parser.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

final class Replies {

    // World-state block bits (the flag word of a type-13 reply; GameState.countAttributes reads the blocks
    // in ascending bit order).
    static final int PLAYER = 0x2, QUEST_FLAGS = 0x4, NPC_TABLE = 0x8, ITEMS = 0x10, SKILLS = 0x20;
    static final int UNITS = 0x100, NAMES = 0x200, MESSAGES = 0x400, MAP = 0x800, MAP2 = 0x1000;
    static final int OBJECTS = 0x2000, OBJECTS2 = 0x4000, PALETTES = 0x8000, SLOTS = 0x10000;
    static final int MONSTERS = 0x20000, ANIM_BANK = 0x40000, FRAME_BANK = 0x80000, IMAGE_BANK = 0x100000;
    static final int TEXTS = 0x200000, EVENT = 0x800000;
    /** The blocks this server writes when asked (MAP2 is answered as MAP, so the map is read once). */
    static final int SERVED = PLAYER | QUEST_FLAGS | NPC_TABLE | ITEMS | SKILLS | UNITS | NAMES | MESSAGES
            | OBJECTS | OBJECTS2 | PALETTES | SLOTS | MONSTERS | ANIM_BANK | FRAME_BANK | IMAGE_BANK | TEXTS | EVENT;

    // The one map: 20 x 15 cells of 24 px, walls round the edge and a few inside.
    static final int MAP_ID = 1, COLS = 20, ROWS = 15, START_X = 5, START_Y = 5;
    static final short TILE_GROUND = 1, TILE_WALL = 2;   // tile sprite ids, as in /m/5k and /m/6k

    static boolean walkable(int x, int y) {
        if (x <= 0 || y <= 0 || x >= COLS - 1 || y >= ROWS - 1) {
            return false;
        }
        // a short wall in the middle, with a gap
        return !(x == 10 && y >= 3 && y <= 11 && y != 7);
    }

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private short[] tileIds;
    private byte[][] tileImages;

    private byte[] done() {
        byte[] b = bytes.toByteArray();
        bytes.reset();
        return b;
    }

    private Replies u8(int v) throws IOException { out.writeByte(v); return this; }
    private Replies s16(int v) throws IOException { out.writeShort(v); return this; }
    private Replies s32(int v) throws IOException { out.writeInt(v); return this; }
    private Replies utf(String s) throws IOException { out.writeUTF(s); return this; }

    /** The usual error form: [u8 type][s16 status < 0][UTF text]. */
    byte[] error(int type, short status, String text) {
        try {
            u8(type).s16(status).utf(text);
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** r=59, DataLoader.countZones: [u8 59][s8 n] + n x [UTF name][UTF url][UTF account]. */
    byte[] serverList(String name, String url) {
        try {
            u8(59).u8(1).utf(name).utf(url).utf("");
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * r=60/66/67, DataLoader.parseLogin: [u8 type][s16 0][UTF uid][UTF key][UTF lastName][UTF lastPassword]
     * [s8 lastSelection][s8 flags], roles (readItemList2: s8 n + n x [s32 id][UTF name][s32 packed][s8 flags]
     * [s8 level]), lines (readAttributes: s8 m + m x [s8 id][UTF name][UTF group][UTF remark][s8 level]),
     * [s8 selectedIndex][s32 session][s8 type]; type 1 adds [UTF user][UTF password] (quick start and registration: the client keeps them).
     */
    byte[] login(int type, GameServer.Account a, boolean credentials, int flags) {
        try {
            u8(type).s16(0).utf(a.uid).utf(a.key).utf(a.user).utf("").u8(0).u8(flags);
            u8(a.roles.size());
            for (GameServer.Role r : a.roles) {
                s32(r.id).utf(r.name).s32(r.packed).u8(0).u8(r.level);
            }
            u8(1).u8(1).utf("Line 1").utf("").utf("").u8(0);
            u8(0).s32(a.session);
            if (credentials) {
                u8(1).utf(a.user).utf(a.password);
            } else {
                u8(0);
            }
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** r=63, DataLoader.parseInventoryItem: [u8 63][s16 0][s32 id][UTF name][s32 packed][s8 flags][s8 level]. */
    byte[] roleCreated(GameServer.Role r) {
        try {
            u8(63).s16(0).s32(r.id).utf(r.name).s32(r.packed).u8(0).u8(r.level);
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** r=64, DataLoader.removeItemById: [u8 64][s16 0][s32 id]. */
    byte[] roleDeleted(int id) {
        try {
            u8(64).s16(0).s32(id);
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** r=57, DataLoader.countSprites: [u8 57][s16 0][UTF title][UTF][UTF note], all empty. */
    byte[] notice() {
        try {
            u8(57).s16(0).utf("").utf("").utf("");
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** r=58, DataLoader.parseBooleanPair: [u8 58][s16 0][bool required][bool privacy][UTF url][UTF url]. */
    byte[] agreement() {
        try {
            u8(58).s16(0).u8(0).u8(0).utf("").utf("");
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * r=12, DataLoader.countItems: [u8 12][s32 timestamp][s16 n + n units (readMonsters v=3)][s16 command bytes]
     * [command segments][s8 messages][message lines] (readPatterns).
     */
    byte[] heartbeat(int timestamp, byte[] units, int unitCount, byte[] commands, byte[] lines, int lineCount) {
        try {
            u8(12).s32(timestamp).s16(unitCount);
            out.write(units);
            s16(commands.length);
            out.write(commands);
            u8(lineCount);
            out.write(lines);
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * r=15, DataLoader.parseSession: [u8 15][s16 status; < 0: UTF refusal] or [s16 0][s16 n + n x 12-byte
     * command][s8 n + n x readItem][s8 abilities = 0][s32 twin = 0][s8 n + n x message (mode, s32 id, UTF from,
     * u8 length, UTF-16 text)].
     */
    byte[] update(GameServer.Update u) {
        try {
            if (u.refusal != null) {
                u8(15).s16(-1).utf(u.refusal);
                return done();
            }
            u8(15).s16(0).s16(u.commandCount);
            out.write(u.commandBytes.toByteArray());
            u8(u.itemCount);
            out.write(u.itemBytes.toByteArray());
            u8(0).s32(0).u8(u.lines.size());
            for (String line : u.lines) {
                byte[] b = line.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
                u8(0).s32(0).utf("").u8(b.length);
                out.write(b);
            }
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Type 13, GameState.countAttributes: [u8 13][s32 timestamp][s32 map id][s32 currency 1][s32 currency 2]
     * [s32 currency 3][s32 flags], then one block per set bit of flags, in ascending bit order.
     */
    byte[] worldState(GameServer.Role me, int blocks, int timestamp, List<GameServer.Role> here, short[] wanted,
            List<Area> areas) {
        try {
            if (me == null) {
                blocks = 0;
            }
            if ((blocks & MAP) != 0) {
                // what stands on the map; the empty banks start the client's loading of its sprites and tiles
                blocks |= OBJECTS | MONSTERS | ANIM_BANK | IMAGE_BANK;
            }
            if ((blocks & UNITS) != 0) {
                blocks |= NAMES;                            // the units' names (whispers go by name)
            }
            u8(13).s32(timestamp).s32(me != null ? me.map : 0);
            s32(me != null ? me.gold : 0).s32(me != null ? me.silver : 0).s32(me != null ? me.copper : 0).s32(blocks);
            for (int bit = 0; bit < 32; bit++) {
                if (written(blocks & 1 << bit, me, areas)) {
                    continue;
                }
                switch (blocks & 1 << bit) {
                    case PLAYER: player(me, areas); break;
                    case QUEST_FLAGS: out.write(new byte[1000]); break;
                    case NPC_TABLE:
                    case ITEMS:
                    case SKILLS:
                    case MESSAGES:
                    case PALETTES:
                    case SLOTS:
                    case ANIM_BANK:
                    case FRAME_BANK:
                    case TEXTS: u8(0); break;             // an empty list: count byte 0
                    case MONSTERS: u8(0).u8(0); break;     // readItems + readSprites, both empty
                    case OBJECTS:
                    case OBJECTS2: s16(0); break;          // Hero.readAll: s16 count 0
                    case EVENT: s32(0); break;             // no event
                    case UNITS: units(here); break;
                    case MAP: map(); break;
                    case IMAGE_BANK: imageBank(wanted); break;
                    default: break;
                }
            }
            return done();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A block that one of the server's parts writes. */
    private boolean written(int bit, GameServer.Role me, List<Area> areas) throws IOException {
        for (Area area : bit == 0 ? List.<Area>of() : areas) {
            if (area.block(bit, me, out)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Block 0x2, the local player. The client reads it with readPlayer, which no piece declares; this layout
     * is the one of DataLoader.readItem2 (DataLoader.4.java), the Unit record that nothing else calls:
     * s32 id; s16 x 6 attribute bonuses; s16 hp; s16 mp; s16 rage; s16 max rage; s8 level; s32 exp;
     * s32 exp to next level; s32 currency 1; s32 currency 2; s32 currency 3; s16 x 4 skill slot ids; s32 record;
     * s8 status flag; s32 status time; s32 honour; s32 guild id; s32 team id; s8 buff type, s32 value,
     * s32 time (twice); s8 bag rows (Inventory.setRows: 3 = slots 20-49); s8 storage pages open (Inventory
     * weight); s32 extra value; s32 (unused); UTF title; then the linked unit
     * (readMonster(true, true)): s32 id, 0 = none, or the pet a part writes (Area.twin).
     */
    private void player(GameServer.Role r, List<Area> areas) throws IOException {
        s32(r.id);
        for (int i = 0; i < 6; i++) {
            s16(5);
        }
        s16(r.hp).s16(r.mp).s16(0).s16(0).u8(r.level);
        s32(r.exp).s32(100).s32(r.gold).s32(0).s32(0);
        for (int i = 0; i < 4; i++) {
            s16(r.skills[i]);
        }
        s32(0).u8(0).s32(0).s32(0).s32(r.guild).s32(0);
        u8(0).s32(0).s32(0).u8(0).s32(0).s32(0);
        u8(3).u8(r.pages).s32(0).s32(0).utf("");
        for (Area area : areas) {
            if (area.twin(r, out)) {
                return;
            }
        }
        s32(0);
    }

    /**
     * Block 0x100, DataLoader.readMonsters(1): s16 n, then per unit Unit2.readUnit(v=1) = s32 id, s32 ref id,
     * s8 grid x, s8 grid y, s32 packed appearance, s8 packed byte, s8 flags (marker/size/depth), s8 tier,
     * s32 mask (0 = the client's default), s8 extra; then the linked unit (readMonster(false, false)):
     * s32 id, 0 = none.
     */
    private void units(List<GameServer.Role> here) throws IOException {
        s16(here.size());
        for (GameServer.Role r : here) {
            s32(r.id).s32(0).u8(r.x).u8(r.y).s32(r.packed).u8(0).u8(0).u8(r.tier).s32(0).u8(0);
            s32(0);
        }
    }

    /**
     * Block 0x800: s32 map id, UTF label, then the map body of TileMap.load: UTF title, s8 layers, u8 cols,
     * u8 rows, s8 w + w x s64 blocked-cell bits (bit = row * cols + col), layers x rows x cols slot bytes
     * (255 = empty), u8 tiles, u8 slots, tiles x [s8 size (cols << 4 | rows)][u8 height][s8 variant | flip << 6]
     * [s16 sprite id], s8 animations (0), s8 overlays (0).
     */
    private void map() throws IOException {
        s32(MAP_ID).utf("").utf("Stand-in field").u8(1).u8(COLS).u8(ROWS);
        long[] blocked = new long[(COLS * ROWS + 63) / 64];
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                if (!walkable(x, y)) {
                    int bit = y * COLS + x;
                    blocked[bit >> 6] |= 1L << (bit & 63);
                }
            }
        }
        u8(blocked.length);
        for (long w : blocked) {
            out.writeLong(w);
        }
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                u8(walkable(x, y) ? 0 : 1);       // slot 0 ground, slot 1 wall
            }
        }
        u8(2).u8(2);
        u8(0x11).u8(24).u8(0).s16(TILE_GROUND);
        u8(0x11).u8(24).u8(0).s16(TILE_WALL);
        u8(0).u8(0);
    }

    /**
     * Block 0x100000, DataLoader.readImageBank: u8 count of header shorts (3 per entry), then per entry
     * s16 id, s16 mask1, s16 mask2; for each set bit t (mask1 bits 0-11 = t 0-11, mask2 = t 12-23): t = 0 is
     * s16 length + PNG, other t are u8 length + palette patch. This server has the base images only (t = 0),
     * taken from the client's own /m/5k + /m/6k on the class path, for the ids the request's i= names.
     */
    private void imageBank(short[] wanted) throws IOException {
        loadTiles();
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream e = new DataOutputStream(entries);
        int n = 0;
        for (int i = 0; wanted != null && i + 2 < wanted.length && n < 85; i += 3) {
            int at = java.util.Arrays.binarySearch(tileIds, wanted[i]);
            if (at < 0 || (wanted[i + 1] & 1) == 0) {
                continue;
            }
            e.writeShort(wanted[i]);
            e.writeShort(1);
            e.writeShort(0);
            e.writeShort(tileImages[at].length);
            e.write(tileImages[at]);
            n++;
        }
        u8(n * 3);
        out.write(entries.toByteArray());
    }

    private void loadTiles() {
        if (tileIds != null) {
            return;
        }
        tileIds = new short[0];
        tileImages = new byte[0][];
        byte[] ids = GameServer.resource("/m/5k");
        byte[] images = GameServer.resource("/m/6k");
        if (ids == null || images == null) {
            return;
        }
        try {
            java.io.DataInputStream a = new java.io.DataInputStream(new java.io.ByteArrayInputStream(ids));
            java.io.DataInputStream b = new java.io.DataInputStream(new java.io.ByteArrayInputStream(images));
            short[] t = new short[a.readShort()];
            byte[][] im = new byte[b.readShort()][];
            for (int i = 0; i < t.length; i++) {
                t[i] = a.readShort();
            }
            for (int i = 0; i < im.length; i++) {
                im[i] = new byte[b.readShort()];
                b.readFully(im[i]);
            }
            if (t.length == im.length) {
                tileIds = t;
                tileImages = im;
            }
        } catch (IOException ex) {
            // no tiles to hand out
        }
    }

    /** The client's encodeBase64Like: two characters (low 6 bits, next 6 bits) per short, from 0-9A-Za-z-_. */
    static short[] decodeShorts(String s) {
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_";
        short[] v = new short[s.length() / 2];
        for (int i = 0; i < v.length; i++) {
            int lo = alphabet.indexOf(s.charAt(2 * i));
            int hi = alphabet.indexOf(s.charAt(2 * i + 1));
            v[i] = (short) ((lo < 0 ? 0 : lo) | (hi < 0 ? 0 : hi) << 6);
        }
        return v;
    }
}
