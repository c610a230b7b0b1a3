/*
 * Models game commands as 12-byte records and runs them per unit. Outgoing commands collect in
 * queue, move into batch, and leave as one hex string: toBytes lays out each record, and compress
 * shrinks the run by writing the first model ID once. Incoming data goes the other way: parseAll
 * splits length-prefixed chunks, decompress restores the 12-byte records, and fromBytes builds the
 * commands. hashAdd files commands into per-model queues, and each processPending call runs the
 * head of every queue until its execute reports done. Group controls run only when they head both
 * queues involved, and follow steps of group members wait in pendingMoves.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class Command2 {
    /**
     * Commands waiting to go out; drainAndEncode moves every entry into batch and then empties
     * this vector.
     */
    public static Vector queue = new Vector();
    /**
     * Maps a model id (as an Integer) to the Vector of commands queued for it; the first element
     * is the one processPending runs. A group control is filed under both of its ids, as the same
     * object in two lists. cleanHash prunes empty lists.
     */
    private static Hashtable modelQueues = new Hashtable();
    /**
     * The order in which jump-in (7) and jump-out (9) commands were added by hashAdd.
     * processPending runs such a command only while it heads this list, or when this list is
     * empty, so these take effect in arrival order across all models.
     */
    private static Vector skillQueue = new Vector();
    /**
     * Everything drained from queue so far. drainAndEncode encodes the whole of it on each call,
     * and only clearAll empties it.
     */
    public static Vector batch = new Vector();
    public static Vector alertList = new Vector();
    /**
     * Requests addressed to the local player, newest first. reqAdd fills it and caps it at
     * MAX_REQUESTS.
     */
    public static Vector reqList = new Vector();
    /**
     * Capacity of reqList. When the list is full, reqAdd drops the entry at index MAX_REQUESTS - 1
     * before inserting.
     */
    private static int MAX_REQUESTS = 5;
    /**
     * Written by encodeStream in place of a null command, so every slot stays 12 bytes. Its first
     * byte, Byte.MAX_VALUE, is read as the type. fromBytes has no case for 127, so it yields a
     * command with only type set.
     */
    private static byte[] nullMarker = new byte[]{Byte.MAX_VALUE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The byte slots kind, amount, group and flag, and the shorts arg1 to arg3, change meaning
     * with type. Each factory and exec method shows by what it reads which slot holds what, and
     * toBytes and fromBytes decide which of them travel in the record.
     */
    public byte kind;
    public byte amount;
    public byte group;
    public byte flag;
    public short arg1;
    public short arg2;
    public short arg3;
    /**
     * The acting unit's id for most types, written big-endian in bytes 1-4 for those types.
     * hashAdd files the command under it and refuses 0.
     */
    public int modelID;
    /**
     * A second id or a plain value, depending on type. Group controls (33-36) are also filed under
     * this id.
     */
    public int targetID;
    /**
     * The record type: byte 0 of the record, and the switch key for toBytes, fromBytes and
     * execute.
     */
    public byte type = 0;
    public boolean enabled = true;
    public String text = null;
    /**
     * The unit this command acts on, looked up by id inside exec_MOVE (first step only),
     * exec_DIRECT, exitJump and execGAME_INFO. processPending reads it after a finished move to
     * find the next unit to follow. copy does not carry it over.
     */
    private Unit2 model;
    /**
     * Units that exec_JUMP_IN adds to the world. They are held only in memory; toBytes never
     * writes them.
     */
    public Unit2[] jumpModels = null;
    /**
     * How many times execute has run this command's handler so far.
     */
    private int execCount;
    /**
     * The number of handler runs allowed. It is 1 by default, so most commands run once; exec_MOVE
     * raises it to the number of pixel steps in a tile move.
     */
    private int execLimit = 1;
    /**
     * Follow steps waiting to run, keyed by the id of the unit whose finished move created them.
     * Each value is a type-10 move for another unit. processPending releases it once the group
     * leader's queue head is a move.
     */
    private static Hashtable pendingMoves = new Hashtable();
    /**
     * The fourth short of a type-122 record, held in bytes 7-8.
     */
    private short extra;
    /**
     * The sum of a run of equal hits, which the battle scene shows as one number (0 = none).
     */
    public int total;
    /**
     * Local data of a move (type 1), not part of the record: the tile it ends on, and the run (4)
     * or mount (8) flag it was made with.
     */
    public short targetX;
    public short targetY;
    public byte moveFlags;

    /**
     * Adds m2 to the group led by m1 and returns 0, or one of these codes: -1 a null unit, -6 the
     * same unit twice, -5 m1 belongs to another leader, -4 m2 is already grouped, -2 m2 is already
     * a member, -3 four members already. A leader is a unit whose parent is itself; members point
     * at it through parent and refId.
     */
    private static int link(Unit2 m1, Unit2 m2) {
        if (m1 == null || m2 == null) {
            return -1;
        }
          if (m1 == m2) {
              return -6;
          }
        // m1 may be ungrouped (parent null) or already a leader (parent is itself); any other
        // parent means it follows another unit.
        if (m1.parent != null && m1.parent != m1) {
            return -5;
        }
          if (m2.parent != null) {
              return -4;
          }
    // The first link turns m1 into a leader by giving it a member list and making it its own
    // parent.
    if (m1.children == null) {
        m1.children = new Vector();
        m1.parent = m1;
    } else {
          if (m1.children.contains(m2)) {
              return -2;
          }
    }
    // At most four members are allowed, so a group holds five units counting its leader.
    if (m1.children.size() >= 4) {
        return -3;
    }
    // The newcomer takes the tile, pixel spot and mode of the current tail, which is the leader
    // when the list is empty, so it starts at the end of the line. For example, with members [A,
    // B] the new unit copies B.
    Unit2 last = m1;
    if (m1.children.size() > 0) {
        last = (Unit2) m1.children.lastElement();
    }
        m2.gridX = last.gridX;
        m2.gridY = last.gridY;
        m2.pixelX = last.pixelX;
        m2.pixelY = last.pixelY;
        m2.applyMode(last.mode);
        m1.children.addElement(m2);
        m2.parent = m1;
        // Leader and member both carry the leader's id in refId. processPending uses a member's
        // refId to find the leader's queue.
        m2.refId = m1.id;
    m1.refId = m1.id;
        return 0;
    }

    /**
     * Takes m out of its group and returns 0. It returns 1 when m is in no group, -2 when m's
     * parent is not a leader, and -3 when the leader has no member list. Before unlinking, it
     * drops pending follow steps for the leader and every member, and snaps all members onto the
     * leader's tile, pixel spot and mode.
     */
    private static int unlink(Unit2 m) {
        if (m == null) {
            return -1;
        }
        Unit2 leader = m.parent;
        if (leader == null) {
            return 1;
        }
        if (leader.parent != leader) {
            return -2;
        }
        if (leader.children == null) {
            return -3;
        }
        pendingMoves.remove(new Integer(leader.id));
        Enumeration e = leader.children.elements();
        while (e.hasMoreElements()) {
            Unit2 m2 = (Unit2) e.nextElement();
            pendingMoves.remove(new Integer(m2.id));
            m2.gridX = leader.gridX;
            m2.gridY = leader.gridY;
            m2.pixelX = leader.pixelX;
            m2.pixelY = leader.pixelY;
            m2.applyMode(leader.mode);
        }
        // Removing the leader dissolves the whole group: every member is freed, and the leader's
        // list and links are cleared.
        if (leader == m) {
            Enumeration e2 = leader.children.elements();
            while (e2.hasMoreElements()) {
                Unit2 m3 = (Unit2) e2.nextElement();
                m3.parent = null;
                m3.refId = -1;
            }
            leader.children.removeAllElements();
            leader.children = null;
            leader.parent = null;
            leader.refId = -1;
        } else {
            // Removing a member frees only that member. When it was the last one, the leader's
            // list and parent go back to null.
            m.parent = null;
            m.refId = -1;
            leader.children.removeElement(m);
            if (leader.children.isEmpty()) {
                leader.children = null;
                leader.parent = null;
            }
        }
        // Every successful unlink points HudRenderer.player back at the local player.
        HudRenderer.player = DataLoader.localPlayer;
        return 0;
    }

    /**
     * Drops map entries whose list is null or empty, so modelQueues keeps only models with work.
     * processPending calls it after a pass that changed some list.
     */
    private static void cleanHash() {
        Enumeration e = modelQueues.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            if (key == null) {
                Log.log("hashClean: Null key!");
            } else {
                Vector list = (Vector) modelQueues.get(key);
                if (list == null || list.isEmpty()) {
                    modelQueues.remove(key);
                }
            }
        }
    }

    /**
     * Reports whether a model has nothing queued. A null model logs and gives false, so callers do
     * not treat it as idle; a model with no list at all counts as empty.
     */
    public static boolean isQueueEmpty(Unit2 m) {
        if (m == null) {
            Log.log("queueIsEmpty error: model = null!");
            return false;
        }
        if (modelQueues == null) {
            Log.log("queueIsEmpty error: hashList = null!");
            return true;
        }
        Vector list = (Vector) modelQueues.get(new Integer(m.id));
        if (list == null) {
            return true;
        }
        return list.isEmpty();
    }

    /**
     * Moves every command from queue into batch, then packs the whole batch with compression and
     * returns it hex-encoded by GameUtils.toHex. batch is not emptied here, so a later call
     * encodes earlier commands again along with new ones.
     */
    public static String drainAndEncode(boolean compress) {
        Enumeration e = queue.elements();
        while (e.hasMoreElements()) {
            batch.addElement(e.nextElement());
        }
        queue.removeAllElements();
        return GameUtils.toHex(packBytes(batch.elements(), true));
    }

    /**
     * Hex-encodes the commands in v, compressed when asked. A null vector gives an empty string.
     */
    public static String encode(Vector v, boolean compress) {
        if (v == null) {
            return "";
        }
        return GameUtils.toHex(packBytes(v.elements(), compress));
    }

    /**
     * Empties the per-model queues, the outgoing queue, the deferred follow steps, the skill
     * order, the requests and the batch together, so no link between them survives.
     */
    public static void clearAll() {
        modelQueues.clear();
        queue.removeAllElements();
        pendingMoves.clear();
        skillQueue.removeAllElements();
        reqList.removeAllElements();
        batch.removeAllElements();
    }

    /**
     * Concatenates toBytes of each element, 12 bytes per command, in enumeration order; every
     * element must be a Command2. When compress is set, the result then goes through compress.
     */
    private static byte[] packBytes(Enumeration e, boolean compress) {
        byte[] data = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while (e.hasMoreElements()) {
                out.write(((Command2) e.nextElement()).toBytes());
            }
            data = out.toByteArray();
            out.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (compress) {
            return compress(data);
        }
        return data;
    }

    // Writes the first model ID once, then one byte per move/direct entry and
    // the type plus its 7 payload bytes for every other 12-byte entry.
    private static byte[] compress(byte[] data) {
        byte[] stream = null;
        int size;
        // An empty input gives an empty output. Otherwise the output starts with bytes 1-4 of the
        // first record, which serve as the model ID for every record that follows.
        if ((size = data.length) == 0) {
            return new byte[0];
        }
        int mark = 0;
        // The buffer is sized to the input: n records become 4 header bytes plus at most 8 per
        // record, and 4 + 8n never exceeds 12n for n of 1 or more.
        byte[] ob = new byte[data.length];
        System.arraycopy(data, 1, ob, 0, 4);
        mark += 4;
        for (int idx = 0; idx < size; idx += 12) {
            // Types 1 and 2 shrink to one byte: the direction in byte 5 ORed with 224 for type 1,
            // or with 240 for type 2. For example, a type-1 move in direction 2 becomes 226, and a
            // type-2 turn in direction 3 becomes 243.
            if (data[idx] == 1) {
                ob[mark] = (byte) (data[idx + 5] | 224);
                mark++;
            } else if (data[idx] == 2) {
                ob[mark] = (byte) (data[idx + 5] | 240);
                mark++;
            } else {
                // Any other record keeps its type byte and bytes 5-11, eight bytes in all, and
                // loses its own bytes 1-4. For example, move, move, type 17 (36 bytes) pack to 4 +
                // 1 + 1 + 8 = 14 bytes.
                ob[mark] = data[idx];
                mark++;
                System.arraycopy(data, idx + 5, ob, mark, 7);
                mark += 7;
            }
        }
        // Trims the buffer to the bytes actually written.
        stream = new byte[mark];
        System.arraycopy(ob, 0, stream, 0, mark);
        return stream;
    }

    // Expands the packed form written by compress back into 12-byte entries.
    private static byte[] decompress(byte[] data) {
        // Fewer than 4 bytes cannot hold the model ID header, so nothing is decoded.
        if (data.length < 4) {
            return new byte[0];
        }
        int i = 0;
        // Six zero bytes that pad a one-byte entry out to 12: type, four ID bytes, direction, then
        // padding.
        byte[] toBeWrite = new byte[7];
        int size = data.length;
        ByteArrayOutputStream bs = new ByteArrayOutputStream(48);
        byte[] modelID = new byte[4];
        // These four header bytes are written into bytes 1-4 of every record rebuilt below.
        System.arraycopy(data, 0, modelID, 0, 4);
        i = 0 + 4;
        while (i < size) {
            int c = data[i] & 255;
            // Bytes from 192 up are one-byte entries. Every type in toBytes is at most 124, so a
            // long entry never starts in that range.
            if (c >= 192) {
                i++;
                // Bytes 224-239 rebuild a type-1 move and 240-255 a type-2 turn, each with the low
                // four bits as the direction; for example, 226 gives type 1, direction 2. A byte
                // from 192 to 223 is consumed without producing a record.
                if (c >= 224 && c <= 255) {
                    if ((c & 240) == 224) {
                        bs.write(1);
                    } else {
                        bs.write(2);
                    }
                    bs.write(modelID, 0, 4);
                    bs.write((byte) (c & 15));
                    bs.write(toBeWrite, 0, 6);
                }
            } else if (i + 8 > size) {
                break;
            } else {
                // A long entry becomes the type byte, the shared model ID, then the seven payload
                // bytes, which restores a full 12-byte record.
                bs.write(data[i]);
                i++;
                bs.write(modelID, 0, 4);
                bs.write(data, i, 7);
                i += 7;
            }
        }
        return bs.toByteArray();
    }

    /**
     * Turns a buffer of length-prefixed chunks into commands. Each chunk is one length byte and
     * that many compressed bytes, which decompress into 12-byte records that fromBytes reads in
     * order. For example, a chunk of length 6 holding a model ID and the bytes 225, 240 yields a
     * type-1 move in direction 1 and a type-2 turn in direction 0, both for that ID.
     */
    public static Command2[] parseAll(byte[] data) {
        int size = data.length;
        int mark = 0;
        Vector list = new Vector();
        byte[] stream = new byte[12];
        while (mark < size) {
            // The length is a signed byte, so a value above 127 reads as negative. Such a byte,
            // like a zero, is skipped alone, and the next byte is read as a length.
            byte len = data[mark];
            mark++;
            // A chunk longer than what remains ends parsing; commands already read are still
            // returned.
            if (len > size - mark) {
                break;
            }
            if (len > 0) {
                byte[] src = new byte[len];
                System.arraycopy(data, mark, src, 0, len);
                mark += len;
                byte[] ob = decompress(src);
                for (int idx = 0; idx < ob.length; idx += 12) {
                    // One 12-byte buffer is reused for each record. fromBytes copies the values
                    // into a new command, so the reuse does not carry over between records.
                    System.arraycopy(ob, idx, stream, 0, 12);
                    list.addElement(fromBytes(stream));
                }
            }
        }
        Command2[] items = new Command2[list.size()];
        list.copyInto(items);
        return items;
    }

    /**
     * Hex-encodes the commands uncompressed, one 12-byte record each. It writes nullMarker
     * wherever the enumeration yields null, so positions stay aligned. Elements must be Command2
     * or null.
     */
    public static String encodeStream(Enumeration e) {
        StringBuffer sb = new StringBuffer();
        while (e.hasMoreElements()) {
            Command2 c = (Command2) e.nextElement();
            if (c == null) {
                sb.append(GameUtils.toHex(nullMarker));
            } else {
                sb.append(GameUtils.toHex(c.toBytes()));
            }
        }
        return sb.toString();
    }

    /**
     * Type 39, run by execStore: kind is the store op, and amount is a value passed on to the
     * placement calls. The argument named money lands in arg1, which execStore reads as the bag
     * slot. bagPos lands in arg2, which execStore reads as the count to move.
     */
    public static Command2 newStoreOp(byte kind, byte amount, short money, short bagPos, int modelID) {
        Command2 c = new Command2();
        c.type = (byte) 39;
        c.kind = kind;
        c.amount = amount;
        c.arg1 = money;
        c.arg2 = bagPos;
        c.modelID = modelID;
        return c;
    }

    /**
     * Type 17, run by executeGem, which reads kind as the op and returns at once for 0. Here kind
     * is fixed to 0, the kind and amount arguments go to amount and group, and the first argument
     * is not stored, so executing a command built here changes nothing locally.
     */
    public static Command2 newGemOp(byte type, byte kind, byte amount, byte flag, short value, int modelID) {
        Command2 c = new Command2();
        c.type = (byte) 17;
        c.kind = (byte) 0;
        c.amount = kind;
        c.group = amount;
        c.flag = flag;
        c.arg1 = value;
        c.modelID = modelID;
        return c;
    }

    /**
     * Type 16, run by executeTradePrice. kind is fixed to 1 and read there as the quantity. amount
     * takes the kind argument, and group takes the amount argument, which is read as the bag slot.
     * targetID names the unit whose bag is used, and the first argument is not stored.
     */
    public static Command2 newTradeOp(byte type, byte kind, byte amount, int modelID, int monsterID) {
        Command2 c = new Command2();
        c.type = (byte) 16;
        c.kind = (byte) 1;
        c.amount = kind;
        c.group = amount;
        c.modelID = modelID;
        c.targetID = monsterID;
        return c;
    }

    /**
     * Type 15, run by execShop. The first argument becomes kind (the op) and the second amount
     * (quantity or level). arg1 is the shop id, arg2 the slot or skill id, and modelID the value
     * that op 5 looks up as a unit.
     */
    public static Command2 newShopOp(byte type, byte kind, short id, short pos, int modelID) {
        Command2 c = new Command2();
        c.type = (byte) 15;
        c.kind = type;
        c.amount = kind;
        c.arg1 = id;
        c.arg2 = pos;
        c.modelID = modelID;
        return c;
    }

    /**
     * Type 62: kind takes the id, arg1 the value, and arg3 packs a into the high byte and b into
     * the low byte. b & 255 stops a negative b from filling the high byte; for example, a = 2 and
     * b = -1 give (2 << 8) | 255 = 767. The type and kind arguments are not stored.
     */
    public static Command2 newAttributeOp(byte id, byte type, byte kind, short value, byte a, byte b) {
        Command2 c = new Command2();
        c.type = (byte) 62;
        c.kind = id;
        c.amount = 0;
        c.group = (byte) 0;
        c.arg1 = value;
        c.arg3 = (short) ((a << 8) | (b & 255));
        return c;
    }

    /**
     * Type 61: kind, serial in group, level in flag, slot in arg1 and bag position in arg2, with
     * arg3 packing costSP high and costMoney low. For example, costSP 3 and costMoney -56 give (3
     * << 8) | 200 = 968. Without the mask, the sign bits of -56 would overwrite the high byte.
     */
    public static Command2 newSkillCostPairOp(byte kind, byte serial, byte level, short slot, short bagPos, byte costSP, byte costMoney) {
        Command2 c = new Command2();
        c.type = (byte) 61;
        c.kind = kind;
        c.amount = (byte) 0;
        c.group = serial;
        c.flag = level;
        c.arg1 = slot;
        c.arg2 = bagPos;
        c.arg3 = (short) ((costSP << 8) | (costMoney & 255));
        return c;
    }

    /**
     * Type 60: the arguments map in order to kind, group, flag, arg1, arg2 and arg3, with amount
     * fixed to 0.
     */
    public static Command2 newSkillSetOp(byte type, byte kind, byte amount, short id, short strategy, short point) {
        Command2 c = new Command2();
        c.type = (byte) 60;
        c.kind = type;
        c.amount = (byte) 0;
        c.group = kind;
        c.flag = amount;
        c.arg1 = id;
        c.arg2 = strategy;
        c.arg3 = point;
        return c;
    }

    /**
     * Also type 60, with the same record layout as newSkillSetOp. Here arg3 packs level into the
     * high byte and unUse into the low byte, masked as in newSkillCostPairOp.
     */
    public static Command2 newSkillCostOp(byte type, byte skillTime, byte point, short costTime, short point2, byte level, byte unUse) {
        Command2 c = new Command2();
        c.type = (byte) 60;
        c.kind = type;
        c.amount = (byte) 0;
        c.group = skillTime;
        c.flag = point;
        c.arg1 = costTime;
        c.arg2 = point2;
        c.arg3 = (short) ((level << 8) | (unUse & 255));
        return c;
    }

    /**
     * Type 71: the seven arguments fill kind, amount, group, flag, arg1, arg2 and arg3, in that
     * order.
     */
    public static Command2 newEquipOp(byte type, byte order, byte flag, byte bagPos, short blance, short durable, short reserved) {
        Command2 c = new Command2();
        c.type = (byte) 71;
        c.kind = type;
        c.amount = order;
        c.group = flag;
        c.flag = bagPos;
        c.arg1 = blance;
        c.arg2 = durable;
        c.arg3 = reserved;
        return c;
    }

    /**
     * Type 70: the seven arguments fill kind through arg3 in order, and all of them travel in the
     * record.
     */
    public static Command2 newStackOp(byte stack, byte type, byte sameCount, byte operation, short op, short randomN, short suit) {
        Command2 c = new Command2();
        c.type = (byte) 70;
        c.kind = stack;
        c.amount = type;
        c.group = sameCount;
        c.flag = operation;
        c.arg1 = op;
        c.arg2 = randomN;
        c.arg3 = suit;
        return c;
    }

    /**
     * Type 55: three byte values, with its three shorts set to 0 explicitly.
     */
    public static Command2 newFlagsOp(byte flags, byte skillGroups, byte equipFlags) {
        Command2 c = new Command2();
        c.type = (byte) 55;
        c.kind = flags;
        c.amount = skillGroups;
        c.group = equipFlags;
        c.arg1 = (short) 0;
        c.arg2 = (short) 0;
        c.arg3 = (short) 0;
        return c;
    }

    /**
     * Type 56: three bytes in kind, amount and group, with flag 0.
     */
    public static Command2 newTimeOp(byte type, byte a, byte b) {
        Command2 c = new Command2();
        c.type = (byte) 56;
        c.kind = type;
        c.amount = a;
        c.group = b;
        c.flag = (byte) 0;
        return c;
    }

    /**
     * Types 54 and 53 here and 51 below carry only one or two bytes, written from byte 1 of the
     * record with no model ID.
     */
    public static Command2 newPlayerOp(byte type) {
        Command2 c = new Command2();
        c.type = (byte) 54;
        c.kind = type;
        return c;
    }

    public static Command2 newDataOp(byte type) {
        Command2 c = new Command2();
        c.type = (byte) 53;
        c.kind = type;
        return c;
    }

    public static Command2 newPairOp(byte type, byte val) {
        Command2 c = new Command2();
        c.type = (byte) 51;
        c.kind = type;
        c.amount = val;
        return c;
    }

    /**
     * Type 50, run by execGAME_INFO. arg1 is read there as the alter code, and modelID (the
     * targetID argument) as the unit. targetID (the value argument) goes into DataLoader.gold when
     * that unit is the local player or its leader.
     */
    public static Command2 newShortOp(short type, int targetID, int value) {
        Command2 c = new Command2();
        c.type = (byte) 50;
        c.arg1 = type;
        c.modelID = targetID;
        c.targetID = value;
        return c;
    }

    /**
     * Type 33, which execute runs as exec_LINK: modelID becomes the leader and targetID joins its
     * group. hashAdd files it under both ids.
     */
    public static Command2 newMoveOp(int modelID, int targetID) {
        Command2 c = new Command2();
        c.type = (byte) 33;
        c.modelID = modelID;
        c.targetID = targetID;
        return c;
    }

    /**
     * Type 34, run as exec_JOIN, with the roles of type 33 swapped: targetID leads and modelID
     * joins.
     */
    public static Command2 newJoinOp(int modelID, int targetID) {
        Command2 c = new Command2();
        c.type = (byte) 34;
        c.modelID = modelID;
        c.targetID = targetID;
        return c;
    }

    /**
     * Type 37. execute hands it to reqAdd, so it appears in the target's request list instead of
     * acting.
     */
    public static Command2 newKickOp(int modelID, int targetID) {
        Command2 c = new Command2();
        c.type = (byte) 37;
        c.modelID = modelID;
        c.targetID = targetID;
        return c;
    }

    /**
     * Type 38. As with 37, executing it only records a request through reqAdd.
     */
    public static Command2 newLeaveOp(int modelID, int targetID) {
        Command2 c = new Command2();
        c.type = (byte) 38;
        c.modelID = modelID;
        c.targetID = targetID;
        return c;
    }

    /**
     * Type 35, run as exec_UNLINK: targetID is removed from its group, and if it is the leader the
     * group dissolves.
     */
    public static Command2 newInviteOp(int modelID, int targetID) {
        Command2 c = new Command2();
        c.type = (byte) 35;
        c.modelID = modelID;
        c.targetID = targetID;
        return c;
    }

    /**
     * Type 36, run as exec_LEAVE: modelID leaves its group and is placed at tile (kind, amount).
     * Both of these are set to 0 here, and lock and type are not stored.
     */
    public static Command2 newPassiveOp(byte lock, byte type, int modelID, int targetID) {
        Command2 c = new Command2();
        c.type = (byte) 36;
        c.kind = (byte) 0;
        c.amount = (byte) 0;
        c.modelID = modelID;
        c.targetID = targetID;
        return c;
    }

    /**
     * Type 14, run by execBag: kind is the bag op and arg1 the signed count. modelID (uniqueID)
     * must equal the local player's id, and targetID (the modelID argument) serves as both item id
     * and bag slot.
     */
    public static Command2 newModelAlterOp(byte type, short data, int uniqueID, int modelID) {
        Command2 c = new Command2();
        c.type = (byte) 14;
        c.kind = type;
        c.arg1 = data;
        c.modelID = uniqueID;
        c.targetID = modelID;
        return c;
    }

    /**
     * Type 13, run by exec_MISSION, with the op kind fixed to 2. model must be the local player's
     * id and mission the slot id; the type argument is not stored.
     */
    public static Command2 newMissionOp(byte type, int model, int mission) {
        Command2 c = new Command2();
        c.type = (byte) 13;
        c.kind = (byte) 2;
        c.modelID = model;
        c.targetID = mission;
        return c;
    }

    /**
     * Type 12, run by exec_SKILL: kind selects the change, arg1 and targetID are its two values,
     * and modelID is the unit changed.
     */
    public static Command2 newSkillAlterOp(byte type, short data, int uniqueID, int modelID) {
        Command2 c = new Command2();
        c.type = (byte) 12;
        c.kind = type;
        c.arg1 = data;
        c.modelID = uniqueID;
        c.targetID = modelID;
        return c;
    }

    /**
     * Type 4, run by exec_JUMP: the targetID argument, stored in modelID, is the unit put on tile
     * (x, y). sessionID travels in targetID.
     */
    public static Command2 newJumpOp(byte x, byte y, int targetID, int sessionID) {
        Command2 c = new Command2();
        c.type = (byte) 4;
        c.kind = x;
        c.amount = y;
        c.modelID = targetID;
        c.targetID = sessionID;
        return c;
    }

    /**
     * Type 1 tile move: kind is the direction 0-3 and amount 6 pixels per step, so exec_MOVE takes
     * 24 / 6 = 4 steps. The int argument is stored as modelID, the unit that moves.
     */
    public static Command2 newMoveInOp(byte which, int amount) {
        Command2 c = new Command2();
        c.type = (byte) 1;
        c.kind = which;
        c.amount = (byte) 6;
        c.modelID = amount;
        return c;
    }

    /**
     * Type 2 turn: kind is the direction passed to applyMode and modelID the unit. It finishes in
     * one step.
     */
    public static Command2 newDirectOp(byte which, int scale) {
        Command2 c = new Command2();
        c.type = (byte) 2;
        c.kind = which;
        c.modelID = scale;
        return c;
    }

    /**
     * Type 41: a request from modelID that the target joins modelID's side (GameCanvas option
     * 963, offered to guild ranks 3 and 4). The target gets it in its request list (reqList), where
     * GameCanvas counts type 41 as a join request.
     */
    public static Command2 createLink(int modelID, int targetID) {
        Command2 c = new Command2();
        c.type = (byte) 41;
        c.modelID = modelID;
        c.targetID = targetID;
        return c;
    }

    /**
     * Type 40: a fight request from modelID to the target that the target must accept
     * (GameCanvas PK at a level gap of 5 or more). GameCanvas lists type 40 under the PK
     * label of the request list.
     */
    public static Command2 createPrompt(int modelID, int targetID) {
        Command2 c = new Command2();
        c.type = (byte) 40;
        c.modelID = modelID;
        c.targetID = targetID;
        return c;
    }

    /**
     * Type 121: an item operation on two bag entries (GameCanvas storage moves, ops 0 and 5;
     * GameCanvas combine and recipe, ops 6 and 7). kind is the op, amount and group the two
     * slots, arg1 and arg2 the two values. The record does not carry modelID: the request that
     * sends it names the player. No type-121 op is run locally (execute logs it as unknown).
     */
    public static Command2 create(byte op, byte slotA, byte slotB, short valueA, short valueB, int modelID) {
        Command2 c = new Command2();
        c.type = (byte) 121;
        c.kind = op;
        c.amount = slotA;
        c.group = slotB;
        c.arg1 = valueA;
        c.arg2 = valueB;
        c.modelID = modelID;
        return c;
    }

    /**
     * Type 120: a task bought outright (GameCanvas, non-stackable tasks): kind and amount are
     * the task's type and parameter, arg2 the price, modelID the buyer.
     */
    public static Command2 createPurchase(byte type, byte param, int modelID, short price) {
        Command2 c = new Command2();
        c.type = (byte) 120;
        c.kind = type;
        c.amount = param;
        c.arg2 = price;
        c.modelID = modelID;
        return c;
    }

    /**
     * Runs one pass over all queues and returns the OR of the execute results seen. It returns at
     * once when that OR exceeds 1, for example 2 from exitJump or 5 from execGAME_INFO, without
     * touching later queues. First it releases deferred follow steps, then it runs the head of
     * every model's queue. A head whose execute returns 0 stays in place, so a multi-step move
     * advances one step per call.
     */
    public static int processPending() {
        boolean changed = false;
        int ret = 0;
        Enumeration e = pendingMoves.keys();
        while (e.hasMoreElements()) {
            // k is the id of the unit whose finished move created this follow step; that unit's
            // refId is its group leader's id.
            Integer k = (Integer) e.nextElement();
            Command2 c = (Command2) pendingMoves.get(k);
            int leaderModelID = DataLoader.getObject(k.intValue()).refId;
            Vector leaderList = (Vector) modelQueues.get(new Integer(leaderModelID));
            Command2 c2;
            // a pending passive move is released once the leader's queue starts with a move
            if (leaderList != null && !leaderList.isEmpty()
                    && ((c2 = (Command2) leaderList.firstElement()).type == 1 || c2.type == 10)) {
                Command2 c3 = c;
                // The follow step goes to the front of its unit's queue, so it runs before
                // anything else queued there.
                if (c3 != null && c3.modelID != 0) {
                    if (c3.type != 10) {
                        Log.log("--> BUG hashInsert only for PASSIVE_MOVE");
                    } else {
                        Integer k2 = new Integer(c3.modelID);
                        Vector modelList = (Vector) modelQueues.get(k2);
                        if (modelList == null) {
                            modelList = new Vector();
                            modelQueues.put(k2, modelList);
                        }
                        modelList.insertElementAt(c3, 0);
                    }
                }
                // The entry is dropped once released, whether or not it was queued.
                pendingMoves.remove(k);
            }
        }
        // Second phase: run the head of each queue.
        Enumeration e2 = modelQueues.keys();
        while (e2.hasMoreElements()) {
            Integer k3 = (Integer) e2.nextElement();
            Vector currList = (Vector) modelQueues.get(k3);
            if (currList != null && !currList.isEmpty()) {
                Command2 c4 = (Command2) currList.elementAt(0);
                // A null head is discarded.
                if (c4 == null) {
                    currList.removeElementAt(0);
                    changed = true;
                    continue;
                }
                if (c4.type == 33 || c4.type == 35 || c4.type == 34 || c4.type == 36) {
                    // group controls run only from the leader's queue, once both queues reach them
                    if (k3.intValue() != c4.modelID) {
                        continue;
                    }
                    // The same object must head both the leader's and the member's queue. A
                    // missing list or entry is logged and the command dropped, while a command
                    // still waiting behind other entries is left for a later call.
                    Vector leaderList2 = (Vector) modelQueues.get(new Integer(c4.modelID));
                    Vector memberList = (Vector) modelQueues.get(new Integer(c4.targetID));
                    if (leaderList2 == null) {
                        Log.log(new StringBuffer().append("BUG1: INVITE/KICK leaderList=null : c=").append(c4).toString());
                        currList.removeElement(c4);
                        changed = true;
                        continue;
                    }
                    if (memberList == null) {
                        Log.log(new StringBuffer().append("BUG2: INVITE/KICK memberList=null ").append(c4).toString());
                        currList.removeElement(c4);
                        changed = true;
                        continue;
                    }
                    if (!leaderList2.contains(c4)) {
                        Log.log(new StringBuffer().append("BUG3: INVITE/KICK leaderList not contains control ").append(c4).toString());
                        currList.removeElement(c4);
                        changed = true;
                        continue;
                    }
                    if (!memberList.contains(c4)) {
                        Log.log(new StringBuffer().append("BUG4: INVITE/KICK memberList not contains control ").append(c4).toString());
                        currList.removeElement(c4);
                        changed = true;
                        continue;
                    }
                    if (memberList.firstElement() != c4 || leaderList2.firstElement() != c4) {
                        continue;
                    }
                    // The command runs once, then leaves both queues. A finished type 35 cancels
                    // the target's follow step, and a finished type 36 cancels the mover's, since
                    // those units were just unlinked.
                    ret |= c4.execute();
                    leaderList2.removeElement(c4);
                    memberList.removeElement(c4);
                    changed = true;
                    if (c4.type == 35) {
                        pendingMoves.remove(new Integer(c4.targetID));
                    }
                    if (c4.type == 36) {
                        pendingMoves.remove(new Integer(c4.modelID));
                    }
                } else if (c4.type == 7 || c4.type == 9) {
                    // Jump-in and jump-out run at once when the ordering list is empty. Otherwise
                    // only the one at the head of skillQueue may run, which keeps them in arrival
                    // order across models.
                    if (skillQueue.isEmpty()) {
                        ret |= c4.execute();
                        currList.removeElement(c4);
                        continue;
                    }
                    if (skillQueue.firstElement() != c4) {
                        continue;
                    }
                    ret |= c4.execute();
                    currList.removeElement(c4);
                    skillQueue.removeElementAt(0);
                } else {
                    // For all other types, 0 means not done yet: the command stays at the head and
                    // runs its next step on the following call.
                    byte heroAnimationComplete = c4.execute();
                    if(heroAnimationComplete==0) continue;
                    ret|=(int)heroAnimationComplete;
                    currList.removeElement(c4);
                    changed = true;
                }
                if (ret > 1) {
                    return ret;
                }
                // When a move or follow step finishes and member.nextSibling() returns a unit,
                // that unit gets a type-10 step in the same direction. The step is stored in
                // pendingMoves under the finished unit's id, and the first phase releases it once
                // the group leader's queue starts with a move again.
                switch (c4.type) {
                    case 1:
                    case 10:
                        Unit2 member = c4.model;
                        if (member != null) {
                            Unit2 leader = member.nextSibling();
                            if (leader != null) {
                                byte dir = c4.kind;
                                int mid = leader.id;
                                Command2 toPush = new Command2();
                                toPush.type = (byte) 10;
                                toPush.kind = dir;
                                toPush.modelID = mid;
                                pendingMoves.put(new Integer(c4.modelID), toPush);
                                break;
                            }
                        }
                        break;
                }
            }
        }
        // Pruning runs only after a pass that changed some list.
        if (changed) {
            cleanHash();
        }
        return ret;
    }

    public final int getModelID() {
        return this.modelID;
    }

    /**
     * Appends c to the queue for key k, creating the list on first use; a null c is ignored.
     */
    private static void hashInsert(Command2 c, Integer k) {
        if (c == null) {
            return;
        }
        Vector list = (Vector) modelQueues.get(k);
        if (list == null) {
            list = new Vector();
            modelQueues.put(k, list);
        }
        list.addElement(c);
    }

    /**
     * Files a command for later running. It always goes under modelID, and 0 is refused. Group
     * controls 33-36 also go under targetID, so the same object sits in both queues. Types 7 and 9
     * also go into skillQueue to fix their order.
     */
    public static void hashAdd(Command2 c) {
        if (c == null) {
            Log.log("--> hashAdd error: control = null!");
        } else if (c.modelID == 0) {
            Log.log("--> hashAdd error: modelID==0");
        } else {
            hashInsert(c, new Integer(c.modelID));
            if (c.type == 33 || c.type == 35 || c.type == 34 || c.type == 36) {
                hashInsert(c, new Integer(c.targetID));
            }
            if (c.type == 9 || c.type == 7) {
                skillQueue.addElement(c);
            }
        }
    }

    /**
     * Runs this command's handler once per call and returns its code: 0 not finished, 1 finished,
     * 2 or 5 for the cases processPending stops on, negative for errors (-6 for an unknown type).
     * Once execLimit runs are used up it returns 1 without running again. For example, with the
     * default limit of 1, a handler that returned 0 on its only run finishes on the next call.
     */
    public final byte execute() {
        byte ret = 0;
        if (this.execCount >= this.execLimit) {
            return 1;
        }
        this.execCount++;
        switch (this.type) {
            case 1:
            case 10:
                ret = exec_MOVE();
                break;
            case 2:
                ret = exec_DIRECT();
                break;
            case 4:
                ret = exec_JUMP();
                break;
            case 7:
                ret = exec_JUMP_IN();
                break;
            case 9:
                ret = exitJump();
                break;
            case 12:
                ret = exec_SKILL();
                break;
            case 13:
                ret = exec_MISSION();
                break;
            case 14:
                ret = execBag();
                break;
            case 15:
                ret = execShop();
                break;
            case 16:
                ret = executeTradePrice();
                break;
            case 17:
                ret = executeGem();
                break;
            case 18:
                ret = executeTimePowerPush();
                break;
            case 33:
                ret = exec_LINK();
                break;
            case 34:
                ret = exec_JOIN();
                break;
            case 35:
                ret = exec_UNLINK();
                break;
            case 36:
                ret = exec_LEAVE();
                break;
            case 37:
                // Kick and leave requests (37, 38) only go into the request list, then count as
                // finished.
                reqAdd(this);
                ret = 1;
                break;
            case 38:
                reqAdd(this);
                ret = 1;
                break;
            case 39:
                ret = execStore();
                break;
            case 50:
                ret = execGAME_INFO();
                break;
            default:
                Log.log(new StringBuffer().append("execute: unknown control; ctype=").append((int) this.type).toString());
                ret = -6;
                break;
        }
        return ret;
    }

    /**
     * Runs every command in the list once and ignores their codes. Returns 0, or -3 for a null
     * list.
     */
    public static int executeAll(Vector list) {
        if (list == null) {
            return -3;
        }
        Enumeration e = list.elements();
        while (e.hasMoreElements()) {
            ((Command2) e.nextElement()).execute();
        }
        return 0;
    }

    /**
     * Applies a bag change to the local player only: modelID must be its id, kind picks the op,
     * arg1 is a signed count, and targetID is both the item id and the bag slot. Failed checks
     * mostly still return 1, so the command finishes.
     */
    public final byte execBag() {
        byte opType = this.kind;
        short inOut = this.arg1;
        int count = this.modelID;
        int itemID = this.targetID;
        int bagPos = this.targetID;
        Unit myPlayer = DataLoader.localPlayer;
        if (myPlayer == null) {
            Log.log("execute Bag, myPlayer is null");
            return 1;
        } else if (count != myPlayer.id) {
            Log.log("execute Bag, modelID is not myPlayer ID");
            return 1;
        } else {
            Inventory bag = myPlayer.info;
            if (bag == null) {
                Log.log("execute Bag, myPlayer Bag is null");
                return 1;
            }
            switch (opType) {
                case 1:
                    // Op 1: a positive count adds that many of the item, creating it through
                    // Item2.create when DataLoader does not know it. A negative count removes that
                    // many of this item id, and 0 does nothing.
                    if (inOut > 0) {
                        Item2 item = DataLoader.getItem(itemID);
                        if (item == null) {
                            Log.log(new StringBuffer().append("exec_BAG: cannot find item: id=").append(itemID).toString());
                            item = Item2.create(itemID);
                        }
                        bag.addToSlot(item, inOut);
                        break;
                    } else if (inOut < 0) {
                        bag.removeByType(itemID, -inOut);
                        break;
                    }
                    break;
                case 2:
                    // Op 2 uses the item at the slot through tryUse. When model holds a Unit, the
                    // use is gated by Item2.canEquip; when it does not, null included, the item is
                    // used without that check.
                    Item2 item2 = bag.getItem((short) bagPos);
                    if (item2 == null) {
                        Log.log(new StringBuffer().append("execute Bag, BAG_OP_EQUIP : item==null; bagPos=").append(bagPos).toString());
                        return 1;
                    } else if (!(this.model instanceof Unit)) {
                        Log.log("Control.exec_BAG() model is not myPlayer!!");
                        bag.tryUse((short) bagPos);
                        break;
                    } else if (Item2.canEquip((Unit) this.model, item2, null)) {
                        bag.tryUse((short) bagPos);
                        break;
                    } else {
                        return 1;
                    }
                case 3:
                    // Op 3 moves the slot's item to a free place, op 8 marks the slot active, and
                    // op 11 adjusts the charge by arg1.
                    bag.moveToFree((short) bagPos);
                    break;
                case 7:
                    // Op 7 sells one slot, or every slot when the slot is -1.
                    if (bagPos == -1) {
                        bag.sellAll(myPlayer);
                        break;
                    } else {
                        bag.sellSlot(myPlayer, (short) bagPos);
                        break;
                    }
                case 8:
                    bag.markActive((short) bagPos);
                    break;
                case 9:
                    Item2 stackItem = bag.getItem((short) bagPos);
                    if (stackItem == null) {
                        Log.log(new StringBuffer().append("execute Bag, item==null; bagPos=").append(bagPos).toString());
                        return 1;
                    }
                    // Op 9 changes a stack in place. Adding needs a consumable and a total of at
                    // most 99; for example, 97 plus 3 is 100 and is refused. The stat bonus of the
                    // added items is applied to model as well.
                    if (inOut > 0) {
                        if (!stackItem.isConsumable()) {
                            Log.log(new StringBuffer().append("execute Bag, cannot update+1 for non-stack item; bagPos=").append(bagPos).toString());
                            return 1;
                        }
                        if (stackItem.count + inOut > 99) {
                            Log.log(new StringBuffer().append("execute Bag, add too many; bagPos=").append(bagPos).append(" newCount=").append(stackItem.count + inOut).toString());
                            return 1;
                        }
                        stackItem.count += inOut;
                        DataLoader.applyStatBonus(this.model, stackItem.itemId, inOut);
                        break;
                    }
                    if (inOut < 0) {
                        // Removing more than the stack holds is refused with 0, the only path in
                        // this method that returns 0.
                        if (stackItem.count < -inOut) {
                            Log.log("execute Bag, not enough to remove.");
                            return 0;
                        }
                        bag.removeFromSlot((short) bagPos, -inOut);
                    }
                    break;
                case 11:
                    bag.adjustCharge((int) this.arg1);
                    break;
            }
            return 1;
        }
    }

    /**
     * Applies one change, chosen by kind, to unit modelID, with arg1 and targetID as its two
     * values. It returns 1 in every case, including when the unit is not found.
     */
    private byte exec_SKILL() {
        byte alterType = this.kind;
        short data = this.arg1;
        int uniqueID = this.modelID;
        int value = this.targetID;
        Unit2 m = DataLoader.getObject(uniqueID);
        if (m == null) {
            Log.log("execute ALTER control, get model by modelID, model is null");
        } else if (alterType == 82) {
            Slot.applyFlags((byte) value, data);
        } else if (alterType == 99) {
            DataLoader.applyStatBonus(m, this.arg1, this.targetID);
            if (m instanceof Unit) {
                ((Unit) m).alterTotal += this.targetID;
            }
        } else if (alterType == 90) {
            // Kind 90 replaces the packed state with targetID, then resets the unit.
            m.setPacked(value);
            m.reset();
        } else if (alterType == 92) {
            if (m instanceof Unit) {
                // Kind 92 adds the item targetID when arg1 is nonzero and removes it when arg1 is
                // zero.
                if (data != 0) ((Unit) m).insertItem(value); else ((Unit) m).removeItem(value);
            }
        } else {
            // A map unit takes the fields it holds (Unit2.setField: 30 the tier, 32 the mask); the
            // player's record takes them all.
            m.setField(alterType, value);
        }
        return 1;
    }

    /**
     * Changes a mission slot of the local player: modelID must be its id, targetID is the mission,
     * and kind the op. Every op but 5 needs the mission to exist, else it returns -3; op 5 resets
     * the slot even when it is absent. Unknown ops do nothing and return 1.
     */
    private byte exec_MISSION() {
        byte opType = this.kind;
        int modelID = this.modelID;
        int missionID = this.targetID;
        Unit2 myPlayer = DataLoader.localPlayer;
        if (myPlayer == null) {
            Log.log("execute Mission, myPlayer is null");
            return 1;
        }
        if (modelID != myPlayer.id) {
            Log.log("execute Mission, modelID is not myPlayer ID");
            return 1;
        }
        Slot mission = Slot.findById(missionID);
        if (mission == null && opType != 5) {
            Log.log("Control MISSION, mission is null");
            return -3;
        }
        switch (opType) {
            case 1:
                Slot.toggleMark(missionID);
                break;
            case 2:
                Slot.removeSlot(mission);
                Slot.toggleFlag(missionID);
                Slot.clearFlagOne(missionID);
                break;
            case 4:
                Slot.removeSlot(mission);
                Slot.clearFlagOne(missionID);
                break;
            case 5:
                Slot.resetSlot(myPlayer, missionID);
                break;
        }
        return 1;
    }

    /**
     * Shop actions for the local player, chosen by kind: 1 buys, 2 sells, 3 learns a skill, 4
     * drops one, 5 closes. amount is the quantity or skill level, arg1 the shop id (used only in
     * logs), arg2 the shop slot, bag slot or skill id, and modelID the unit closed by op 5. A
     * failed check returns 0.
     */
    private byte execShop() {
        byte opType = this.kind;
        byte product = this.amount;
        short shopID = this.arg1;
        short slot = this.arg2;
        int inOut = this.modelID;
        Unit myPlayer = DataLoader.localPlayer;
        Inventory bag = myPlayer.info;
        if (myPlayer == null) {
            Log.log("execute shop, model is null");
            return 1;
        } else if (bag == null) {
            Log.log("execute shop, bag is null");
            return 1;
        }
        switch (opType) {
            case 1: {
                Item2 equipCard = DataLoader.getItemAt(slot);
                if (equipCard == null) {
                    Log.log(new StringBuffer().append("execute shop: shop item is null, pos=").append((int) slot).toString());
                    return 1;
                }
                // The cost is the unit price in each of the three currencies times the quantity;
                // for example, a first price of 20 with quantity 3 needs 60. All three are checked
                // before any is charged, so a refusal changes nothing.
                int u1 = equipCard.timeA * product;
                int u2 = equipCard.timeB * product;
                int u3 = equipCard.timeC * product;
                if (myPlayer.getStat((byte) 15) < u1) {
                    Log.log(new StringBuffer().append("exec_SHOP: not enough money1. m1=").append(myPlayer.getStat((byte) 15)).append(" req.m1=").append(u1).toString());
                    return 0;
                }
                if (myPlayer.getStat((byte) 16) < u2) {
                    Log.log(new StringBuffer().append("exec_SHOP: not enough money2. m2=").append(myPlayer.getStat((byte) 16)).append(" req.m2=").append(u2).toString());
                    return 0;
                }
                if (myPlayer.getStat((byte) 17) < u3) {
                    Log.log(new StringBuffer().append("exec_SHOP: not enough money3. m3=").append(myPlayer.getStat((byte) 17)).append(" req.m3=").append(u3).toString());
                    return 0;
                }
                // Each cost goes to setField negated, and then the items enter the bag.
                myPlayer.setField((byte) 15, -(equipCard.timeA * product));
                myPlayer.setField((byte) 16, -(equipCard.timeB * product));
                myPlayer.setField((byte) 17, -(equipCard.timeC * product));
                bag.addToSlot(equipCard, (short) product);
                return 1;
            }
            case 2: {
                Item2 equipCard2 = bag.getItem(slot);
                if (equipCard2 == null) {
                    Log.log(new StringBuffer().append("execute shop, bag item is null, pos=").append((int) slot).toString());
                } else if (((int) equipCard2.count) < product) {
                    Log.log(new StringBuffer().append("execute shop, sell item not enough, pos=").append((int) slot).toString());
                } else {
                    // A sale passes quantity times the item's value to field 17, then removes the
                    // sold items from the slot.
                    myPlayer.setField((byte) 17, product * equipCard2.value);
                    bag.removeFromSlot(slot, (int) product);
                }
                return 1;
            }
            case 3: {
                short sid = slot;
                byte level = product;
                // Op 3 looks the skill up by id, then requires its level to match amount, aux to
                // reach skill.flags, and a free skill slot. It then checks the four costs from
                // getStatsFor in order: data[0] against field 78, and data[1] to data[3] against
                // fields 15 to 17. Nothing is charged until every check passes.
                Ability skill = DataLoader.findItemById(sid);
                if (skill == null) {
                    Log.log(new StringBuffer().append("exec_SHOP: skill == null;  shopID=").append((int) shopID).append(" skillID=").append((int) sid).append(" level=").append((int) level).toString());
                    return 0;
                }
                if (skill.level != level) {
                    Log.log(new StringBuffer().append("exec_SHOP: invalid level;  shopID=").append((int) shopID).append(" skillID=").append((int) sid).append(" level=").append((int) level).append(" skill.level=").append((int) skill.level).toString());
                    return 0;
                }
                if (myPlayer.aux < skill.flags) {
                    Log.log("exec_SHOP: Not reach required level. ");
                    return 0;
                }
                if (Unit2.findSlot(myPlayer, skill.baseId, false) < 0) {
                    Log.log("exec_SHOP: no pos to learn skill. ");
                    return 0;
                }
                int[] data = skill.getStatsFor((Unit2) myPlayer);
                if (data == null) {
                    Log.log(new StringBuffer().append("exec_SHOP: data == null;  shopID=").append((int) shopID).append(" skillID=").append((int) sid).append(" level=").append((int) level).toString());
                    return 0;
                }
                if (myPlayer.getStat((byte) 78) < data[0]) {
                    Log.log(new StringBuffer().append("exec_SHOP: not enough SP. sp=").append(myPlayer.getStat((byte) 78)).append(" req.sp=").append(data[0]).toString());
                    return 0;
                }
                if (myPlayer.getStat((byte) 15) < data[1]) {
                    Log.log(new StringBuffer().append("exec_SHOP: not enough money1. m1=").append(myPlayer.getStat((byte) 15)).append(" req.m1=").append(data[1]).toString());
                    return 0;
                }
                if (myPlayer.getStat((byte) 16) < data[2]) {
                    Log.log(new StringBuffer().append("exec_SHOP: not enough money2. m2=").append(myPlayer.getStat((byte) 16)).append(" req.m2=").append(data[2]).toString());
                    return 0;
                }
                if (myPlayer.getStat((byte) 17) < data[3]) {
                    Log.log(new StringBuffer().append("exec_SHOP: not enough money3. m3=").append(myPlayer.getStat((byte) 17)).append(" req.m3=").append(data[3]).toString());
                    return 0;
                }
                myPlayer.setField((byte) 78, -data[0]);
                myPlayer.setField((byte) 15, -data[1]);
                myPlayer.setField((byte) 16, -data[2]);
                myPlayer.setField((byte) 17, -data[3]);
                DataLoader.storeItem(myPlayer, skill, false);
                return 1;
            }
            case 4: {
                // Op 4 drops skill arg2, which must be held and removable from the pool.
                // computeYield's result, when not negative, goes to field 78, and field 16
                // receives -100.
                Ability removed = myPlayer.findItemById(slot);
                if (removed == null) {
                    Log.log("execSHOP_OP_SKILL_DROP: skill == null");
                    return 0;
                }
                if (!Unit2.removeFromPool(slot, false)) {
                    Log.log("execSHOP_OP_SKILL_DROP not ok");
                    return 0;
                }
                int costSP = removed.computeYield(myPlayer);
                if (costSP < 0) {
                    Log.log(new StringBuffer().append("execSHOP_OP_SKILL_DROP: invalid costSP; costSP=").append(costSP).toString());
                    return 0;
                }
                myPlayer.removeItem(removed.baseId);
                myPlayer.setField((byte) 78, costSP);
                myPlayer.setField((byte) 16, -100);
                return 1;
            }
            case 5: {
                // Op 5 sets the unit's tier to 0 and, for the local player, removes expired items
                // from its bag.
                Unit2 m = DataLoader.getObject(inOut);
                if (m != null) {
                    m.tier = 0;
                    if (m.isLocalPlayer()) {
                        if (m.info == null) {
                            Log.log("execSHOP_OP_CLOSE: m.bag == null");
                            return 0;
                        }
                        m.info.removeExpired();
                    }
                }
                return 1;
            }
            default:
                break;
        }
        return 1;
    }

    /**
     * Store actions on a player unit, chosen by kind. Ops 1 and 2 move items from bag slot arg1
     * with a count in arg2, op 3 raises a level kept in posY, and op 4 sets a status bit. Returns
     * 1 on success, 0 or -2 when placement fails, -3 for missing data, and -1 for an unknown op.
     */
    private byte execStore() {
        byte count = this.kind;
        byte inOut = this.amount;
        short money = this.arg2;
        short slot = this.arg1;
        int modelID = this.modelID;
        Unit2 target = DataLoader.getObject(modelID);
        if (!(target instanceof Unit)) {
            Log.log("exec_STORE is not Player obj");
            return 1;
        }
        Unit myPlayer = (Unit) target;
        Item2 item = null;
        if (myPlayer == null) {
            Log.log("exec_STORE: myPlayer is null");
            return -3;
        } else if (myPlayer.info == null) {
            Log.log("exec_STORE: myPlayer is null");
            return -3;
        } else {
            // For ops 1 and 2 the count is clamped to the stack size and written back to arg2, so
            // a later toBytes sends the clamped count. For example, asking for 10 from a stack of
            // 4 stores 4.
            if (count == 2 || count == 1) {
                item = myPlayer.info.getItem(slot);
                if (item == null) {
                    Log.log(new StringBuffer().append("exec_STORE: item is null. pos=").append((int) slot).toString());
                    return -3;
                } else if (money > item.count) {
                    money = item.count;
                    this.arg2 = money;
                }
            }
            switch (count) {
                case 1:
                    if (money > item.count) {
                        money = item.count;
                    }
                    if (myPlayer.info.findStackableInRange(item, inOut, (int) money) < 0) {
                        return -2;
                    }
                    // The returned position is also turned into amount as (left - 50) / 30; for
                    // example, 110 gives 2. A negative position returns 0.
                    short left = myPlayer.info.placeItem(item, inOut, money);
                    this.amount = (byte) ((left - 50) / 30);
                    if (left < 0) {
                        return 0;
                    }
                    return 1;
                case 2:
                    short left2 = myPlayer.info.findStackable(item, (int) money);
                    if (left2 < 0) {
                        return -2;
                    }
                    short left3 = myPlayer.info.stackItem(item, money);
                    // Op 2 derives amount the same way from the source slot; for example, slot 80
                    // gives 1.
                    this.amount = (byte) ((slot - 50) / 30);
                    if (left3 < 0) {
                        return 0;
                    }
                    return 1;
                case 3:
                    short flg = myPlayer.posY;
                    int cost = 0;
                    // The cost depends on the current level: 0 is free, 1 costs 350, and anything
                    // higher costs 280. The level then rises by one but stops at 3, and the bag
                    // weight follows it; for example, posY 1 pays 350 and becomes 2.
                    if (flg != 0) {
                        if (myPlayer.posY == 1) {
                            cost = 350;
                        } else {
                            cost = 280;
                        }
                    }
                    myPlayer.posY = (byte) (myPlayer.posY + 1);
                    if (myPlayer.posY > 3) {
                        myPlayer.posY = (byte) 3;
                    }
                    myPlayer.info.setWeight(myPlayer.posY);
                    myPlayer.setField((byte) 15, -cost);
                    return 1;
                case 4:
                    // Op 4 sets bit 2 of statusBits2 and passes -500 to field 15.
                    myPlayer.statusBits2 |= 2;
                    myPlayer.setField((byte) 15, -500);
                    return 1;
                default:
                    return -1;
            }
        }
    }

    /**
     * Sells items from the local player's bag for a trade: targetID must be the local player,
     * group is the bag slot and kind the quantity. It always returns 1, even when the unit, bag or
     * item is missing.
     */
    private byte executeTradePrice() {
        byte opType = this.kind;
        byte itemPos = this.group;
        int ownerID = this.modelID;
        int targetID = this.targetID;
        DataLoader.getObject(ownerID);
        Unit2 monsterModel = DataLoader.getObject(targetID);
        if (monsterModel != null && monsterModel.isLocalPlayer()) {
            if (monsterModel.info == null) {
                Log.log("exec_TRADE: bag is null");
            } else {
                Item2 card = monsterModel.info.getItem((short) itemPos);
                if (card == null) {
                    Log.log(new StringBuffer().append("exec_TRADE: item is null. bagPos=").append((int) itemPos).toString());
                } else {
                    // Payouts are computed from the item before it is removed, since the slot may
                    // be empty afterwards. For example, a pendingA of 15 and a quantity of 2 give
                    // 30.
                    int u1 = card.pendingA * opType;
                    int u2 = card.pendingB * opType;
                    int u3 = card.pendingC * opType;
                    monsterModel.info.removeFromSlot((short) itemPos, (int) opType);
                    // The stackable list is rebuilt into DataLoader.emptyList after the removal.
                    monsterModel.info.listStackables(DataLoader.emptyList);
                    if (monsterModel instanceof Unit) {
                        Unit player = (Unit) monsterModel;
                        player.setField((byte) 15, u1);
                        player.setField((byte) 16, u2);
                        player.setField((byte) 17, u3);
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Changes the item at bag slot amount on unit modelID. Kind 1 adds arg1 to bonusValue, counts
     * one more in groupId and sets classId to flag; kind 2 clears all three; kind 0 does nothing.
     * A missing unit, bag or item gives -3, and an unknown op gives -1.
     */
    private byte executeGem() {
        byte opType = this.kind;
        byte bagPos = this.amount;
        byte type = this.flag;
        short value = this.arg1;
        int modelID = this.modelID;
        if (opType == 0) {
            return 1;
        }
        Unit2 myPlayer = DataLoader.getObject(modelID);
        if (myPlayer == null) {
            Log.log("execute GEM, myPlayer is null");
            return -3;
        } else if (modelID != myPlayer.id) {
            Log.log("execute GEM, modelID is not myPlayer ID");
            return -6;
        } else {
            Inventory bag = myPlayer.info;
            if (bag == null) {
                Log.log("execute GEM, myPlayer Bag is null");
                return -3;
            }
            Item2 card = bag.getItem((short) bagPos);
            if (card == null) {
                Log.log(new StringBuffer().append("execute GEM, item is null. pos=").append((int) bagPos).toString());
                return -3;
            }
            switch (opType) {
                case 1:
                    card.groupId++;
                    card.bonusValue += value;
                    card.classId = type;
                    break;
                case 2:
                    card.groupId = 0;
                    card.bonusValue = 0;
                    card.classId = 0;
                    break;
                default:
                    return -1;
            }
            return 1;
        }
    }

    /**
     * Starts or ends a timed buff on player modelID. amount chooses slot 1 (the A fields) or slot
     * 2 (the B fields), group is the buff id, flag its level, and arg1 its length in minutes. Kind
     * 0 starts it and kind 1 clears that slot; other kinds and slots change nothing. A unit that
     * is not a player gives 1.
     */
    private byte executeTimePowerPush() {
        byte opType = this.kind;
        byte powerSlot = this.amount;
        byte powerID = this.group;
        byte powerLevel = this.flag;
        short duration = this.arg1;
        Unit2 myPlayer = DataLoader.getObject(this.modelID);
        Unit m = null;
        if (myPlayer instanceof Unit) {
            m = (Unit) myPlayer;
        } else {
            Log.log("exec_STORE is not Player obj");
            return 1;
        }
        if (m == null) {
            Log.log("exec_TIME_POWER: myPlayer is null");
            return -3;
        } else if (opType == 0) {
            short minutes = duration;
            short level = (short) powerLevel;
            byte slot = powerID;
            byte magic = powerSlot;
            Unit player = m;
            // The expiry is in milliseconds; for example, 30 minutes gives now + 1,800,000.
            // minutes * 60000 is computed as an int, and even the largest short, 32767, gives
            // 1,966,020,000, which fits.
            long time = System.currentTimeMillis() + ((long) (minutes * 60000));
            if (magic == 1) {
                player.buffTypeA = slot;
                player.buffValueA = level;
                player.extraBits = time;
            } else if (magic == 2) {
                player.buffTypeB = slot;
                player.buffValueB = level;
                player.extraBits2 = time;
            }
            return 1;
        } else if (opType != 1) {
            return 1;
        } else {
            // Op 1 zeroes the chosen slot's buff type, level and expiry.
            byte magic2 = powerSlot;
            Unit player2 = m;
            if (magic2 == 1) {
                player2.buffTypeA = (byte) 0;
                player2.buffValueA = (short) 0;
                player2.extraBits = 0;
            } else if (magic2 == 2) {
                player2.buffTypeB = (byte) 0;
                player2.buffValueB = (short) 0;
                player2.extraBits2 = 0;
            }
            return 1;
        }
    }

    /**
     * Sets the unit's tier to 1, and code -5 stops there. Otherwise, when the unit is the local
     * player or the local player's leader, targetID goes into DataLoader.gold and arg1 into
     * activeSlot2. The method then returns 5, which makes processPending return at once.
     */
    private byte execGAME_INFO() {
        short alter = arg1;
        int time = targetID;
        model = DataLoader.getObject(modelID);
        if (model != null && alter == -5) {
            model.tier = 1;
            return 1;
        } else if (DataLoader.localPlayer.parent == model || DataLoader.localPlayer == model) {
            model.tier = 1;
            DataLoader.gold = time;
            DataLoader.activeSlot2 = alter;
            return 5;
        } else {
            if (model != null) {
                model.tier = 1;
            }
            return 1;
        }
    }

    /**
     * Links targetID into modelID's group. A failure code from link is only logged, and the
     * command still counts as done.
     */
    private byte exec_LINK() {
        Command2 c = this;
        int ret = link(DataLoader.getObject(c.modelID), DataLoader.getObject(c.targetID));
        if (ret < 0) {
            Log.log(new StringBuffer().append("不能组队").append(ret).toString());
        }
        return 1;
    }

    /**
     * Works like exec_LINK with the roles swapped: targetID leads and modelID joins.
     */
    private byte exec_JOIN() {
        Command2 c = this;
        int ret = (byte) link(DataLoader.getObject(c.targetID), DataLoader.getObject(c.modelID));
        if (ret < 0) {
            Log.log(new StringBuffer().append("不能入队:").append(ret).toString());
        }
        return 1;
    }

    /**
     * Removes targetID from its group; if it is the leader, the whole group breaks up.
     */
    private byte exec_UNLINK() {
        Command2 c = this;
        int ret = unlink(DataLoader.getObject(c.targetID));
        if (ret < 0) {
            Log.log(new StringBuffer().append("Fail to kick: ret=").append(ret).toString());
        }
        return 1;
    }

    /**
     * Takes modelID out of its group, then puts it on tile (kind, amount) even when unlink
     * reported a failure.
     */
    private byte exec_LEAVE() {
        Command2 c = this;
        byte leftX = c.kind;
        byte leftY = c.amount;
        Unit2 model = DataLoader.getObject(c.modelID);
        int ret = unlink(model);
        if (ret < 0) {
            Log.log(new StringBuffer().append("Fail to leave: ret=").append(ret).toString());
        }
        model.setGrid(leftX, leftY);
        return 1;
    }

    /**
     * Walks unit modelID one tile over several calls. Each call moves amount pixels (6 when amount
     * is 0) in direction kind: 0 is +x, 1 is -x, 2 is +y, 3 is -y. The first call sets execLimit
     * to 24 / amount; for example, amount 6 gives 4 steps of 6 pixels. The last step moves the
     * grid position by one, sets phase 1 and returns 1; earlier steps return 0.
     */
    private byte exec_MOVE() {
        byte stop;
        Command2 c = this;
        byte direction = c.kind;
        int modelID2 = c.modelID;
        if (c.amount == 0) {
            c.amount = 6;
        }
        if (c.execCount == 1) {
            // Only the first step looks up the unit and sets its facing; later steps reuse model.
            // A missing unit finishes the move at once.
            c.model = DataLoader.getObject(modelID2);
            if (c.model == null) {
                return 1;
            }
            c.model.tier = 0;
            c.model.setPhase((byte) 0);
            c.model.setModeFrame(direction);
            c.execLimit = 24 / c.amount;
        }
        switch (direction) {
            case 0:
                c.model.pixelX += c.amount;
                break;
            case 1:
                c.model.pixelX -= c.amount;
                break;
            case 2:
                c.model.pixelY += c.amount;
                break;
            case 3:
                c.model.pixelY -= c.amount;
                break;
        }
        if (c.execCount < c.execLimit) {
            stop = 0;
        } else {
            switch (direction) {
                case 0:
                    c.model.gridX++;
                    break;
                case 1:
                    c.model.gridX--;
                    break;
                case 2:
                    c.model.gridY++;
                    break;
                case 3:
                    c.model.gridY--;
                    break;
            }
            c.model.setPhase((byte) 1);
            stop = 1;
        }
        return stop;
    }

    /**
     * Turns unit modelID to face kind and finishes in the same call, since execLimit is 1. A
     * missing unit also returns 1.
     */
    private byte exec_DIRECT() {
        byte dir;
        Command2 c = this;
        byte direction = c.kind;
        c.model = DataLoader.getObject(c.modelID);
        if (c.model == null) {
            return 1;
        }
        if (c.execCount == 1) {
            c.execLimit = 1;
        }
        c.model.applyMode(direction);
        if (c.execCount < c.execLimit) {
            dir = 0;
        } else {
            dir = 1;
        }
        return dir;
    }

    /**
     * Places unit modelID on tile (kind, amount). A missing unit is logged, and the command still
     * finishes.
     */
    private byte exec_JUMP() {
        Command2 control = this;
        byte tileX = control.kind;
        byte tileY = control.amount;
        int playerId = control.modelID;
        Unit2 model = DataLoader.getObject(playerId);
        if (model == null) {
            Log.log(new StringBuffer().append("exec_JUMP(), model is NULL:").append(playerId).toString());
            return 1;
        }
        model.setGrid(tileX, tileY);
        return (byte) 1;
    }

    /**
     * Brings every non-null unit in jumpModels into the world at tile (kind, amount), then links
     * object groups once for the whole set.
     */
    private byte exec_JUMP_IN() {
        byte tileX = this.kind;
        byte tileY = this.amount;
        if (this.jumpModels == null) {
            Log.log("exec_JUMP_IN: jumpModel == null");
            return (byte) 1;
        }
        int i = 0;
        while (i < this.jumpModels.length) {
            if (this.jumpModels[i] == null) {
                Log.log(new StringBuffer().append("exec_JUMP_IN: model-").append(i).append(" == null").toString());
            } else {
                DataLoader.addOrUpdateObject(this.jumpModels[i]);
                // The position is set on the object that getObject returns for that id after the
                // add, which is the one the rest of the code looks up.
                Unit2 model = DataLoader.getObject(this.jumpModels[i].id);
                model.setGrid(tileX, tileY);
            }
            i++;
        }
        DataLoader.linkObjectGroups();
        return (byte) 1;
    }

    /**
     * Removes unit modelID from the world, removing its members first when it leads a group, and
     * drops their pending follow steps. Returns 2 when the removed unit was the local player's
     * leader, which makes processPending return at once; otherwise returns 1.
     */
    private byte exitJump() {
        int myPlayerID = this.modelID;
        Unit2 m = DataLoader.getObject(myPlayerID);
        this.model = m;
        if (m == null) {
            Log.log(new StringBuffer().append("exec_JUMP_OUT: model is null:").append(myPlayerID).toString());
            return (byte) 1;
        }
        if (this.model.parent == this.model && this.model.children != null) {
            Enumeration e = this.model.children.elements();
            while (e.hasMoreElements()) {
                Unit2 m2 = (Unit2) e.nextElement();
                DataLoader.removeObject(m2);
                pendingMoves.remove(new Integer(m2.id));
            }
        }
        DataLoader.removeObject(this.model);
        pendingMoves.remove(new Integer(this.model.id));
        if (this.model == DataLoader.localPlayer.parent) {
            return (byte) 2;
        }
        return (byte) 1;
    }

    /**
     * Builds a command from one 12-byte record, reading only the fields the type's layout holds
     * and leaving the rest at their defaults. Most types keep modelID big-endian in bytes 1-4 and,
     * where present, targetID in bytes 5-8; types 51-71, 121 and 122 start their own fields at
     * byte 1. An unknown type gives a command with only type set, and an array longer than 12
     * gives null.
     */
    public static Command2 fromBytes(byte[] data) {
        if (data.length < 0 || data.length > 12) {
            Log.log(new StringBuffer().append("fromByte: invalid size; size=").append(data.length).toString());
            return null;
        }
        Command2 c = new Command2();
        c.type = data[0];
        switch (c.type) {
            case 1:
                c.kind = data[5];
                // Each byte is masked with 255 before shifting, so a negative byte does not spread
                // sign bits. For example, bytes 0, 0, 1, 44 give 300.
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 2:
                c.kind = data[5];
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 4:
                c.kind = data[9];
                c.amount = data[10];
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 7:
                c.kind = data[5];
                c.amount = data[6];
                c.group = data[7];
                // Shorts are read as two bytes, high byte first; for example, 1 and 244 give 500.
                c.arg1 = (short) (((data[8] & 255) << 8) | (data[9] & 255));
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 9:
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 10:
                c.kind = data[5];
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 12:
                c.kind = data[9];
                c.arg1 = (short) (((data[10] & 255) << 8) | (data[11] & 255));
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 13:
                c.kind = data[9];
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 14:
                c.kind = data[9];
                c.arg1 = (short) (((data[10] & 255) << 8) | (data[11] & 255));
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 15:
                c.kind = data[5];
                c.amount = data[6];
                c.arg1 = (short) (((data[7] & 255) << 8) | (data[8] & 255));
                c.arg2 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 16:
                c.kind = data[9];
                c.amount = data[10];
                c.group = data[11];
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 17:
                c.kind = data[5];
                c.amount = data[6];
                c.group = data[7];
                c.flag = data[8];
                c.arg1 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 18:
                c.kind = data[5];
                c.amount = data[6];
                c.group = data[7];
                c.flag = data[8];
                c.arg1 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 33:
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 34:
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 35:
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 36:
                c.kind = data[9];
                c.amount = data[10];
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 37:
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 38:
            case 40:
            case 41:
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 39:
                c.kind = data[5];
                c.amount = data[6];
                c.arg1 = (short) (((data[7] & 255) << 8) | (data[8] & 255));
                c.arg2 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 50:
                c.arg1 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 51:
                c.kind = data[1];
                c.amount = data[2];
                break;
            case 53:
                c.kind = data[1];
                break;
            case 54:
                c.kind = data[1];
                c.amount = data[2];
                break;
            case 55:
                c.kind = data[1];
                c.amount = data[2];
                c.group = data[3];
                c.arg1 = (short) (((data[4] & 255) << 8) | (data[5] & 255));
                c.arg2 = (short) (((data[6] & 255) << 8) | (data[7] & 255));
                c.arg3 = (short) (((data[8] & 255) << 8) | (data[9] & 255));
                break;
            case 56:
                c.kind = data[1];
                c.amount = data[2];
                c.group = data[3];
                break;
            case 58:
                c.kind = data[1];
                c.arg1 = (short) (((data[2] & 255) << 8) | (data[3] & 255));
                c.arg2 = (short) (((data[4] & 255) << 8) | (data[5] & 255));
                break;
            case 60:
                c.kind = data[1];
                c.amount = data[2];
                c.group = data[3];
                c.flag = data[4];
                c.arg1 = (short) (((data[5] & 255) << 8) | (data[6] & 255));
                c.arg2 = (short) (((data[7] & 255) << 8) | (data[8] & 255));
                c.arg3 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                break;
            case 61:
                c.kind = data[1];
                c.amount = data[2];
                c.group = data[3];
                c.flag = data[4];
                c.arg1 = (short) (((data[5] & 255) << 8) | (data[6] & 255));
                c.arg2 = (short) (((data[7] & 255) << 8) | (data[8] & 255));
                c.arg3 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                break;
            case 62:
                c.kind = data[1];
                c.amount = data[2];
                c.group = data[3];
                c.arg1 = (short) (((data[4] & 255) << 8) | (data[5] & 255));
                break;
            case 70:
                c.kind = data[1];
                c.amount = data[2];
                c.group = data[3];
                c.flag = data[4];
                c.arg1 = (short) (((data[5] & 255) << 8) | (data[6] & 255));
                c.arg2 = (short) (((data[7] & 255) << 8) | (data[8] & 255));
                c.arg3 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                break;
            case 71:
                c.kind = data[1];
                c.amount = data[2];
                c.group = data[3];
                c.flag = data[4];
                c.arg1 = (short) (((data[5] & 255) << 8) | (data[6] & 255));
                c.arg2 = (short) (((data[7] & 255) << 8) | (data[8] & 255));
                break;
            case 120:
                c.kind = data[5];
                c.amount = data[6];
                c.group = data[7];
                c.flag = data[8];
                c.arg2 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
            case 121:
                c.kind = data[1];
                c.amount = data[2];
                c.group = data[3];
                c.flag = data[4];
                c.arg1 = (short) (((data[5] & 255) << 8) | (data[6] & 255));
                c.arg2 = (short) (((data[7] & 255) << 8) | (data[8] & 255));
                c.arg3 = (short) (((data[9] & 255) << 8) | (data[10] & 255));
                break;
            case 122:
                c.arg1 = (short) (((data[1] & 255) << 8) | (data[2] & 255));
                c.arg2 = (short) (((data[3] & 255) << 8) | (data[4] & 255));
                c.arg3 = (short) (((data[5] & 255) << 8) | (data[6] & 255));
                c.extra = (short) (((data[7] & 255) << 8) | (data[8] & 255));
                break;
            case 123:
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                c.targetID = (data[5] & 255) << 24;
                c.targetID |= (data[6] & 255) << 16;
                c.targetID |= (data[7] & 255) << 8;
                c.targetID |= data[8] & 255;
                break;
            case 124:
                c.kind = data[5];
                c.modelID = (data[1] & 255) << 24;
                c.modelID |= (data[2] & 255) << 16;
                c.modelID |= (data[3] & 255) << 8;
                c.modelID |= data[4] & 255;
                break;
        }
        return c;
    }

    /**
     * Writes this command as a 12-byte record, in the layout fromBytes reads for the same type.
     * Bytes the type does not use stay 0, and an unknown type writes only its type byte. Ints are
     * split high byte first; for example, modelID 300 gives 0, 0, 1, 44 in bytes 1-4.
     */
    private byte[] toBytes() {
        byte[] ret = new byte[12];
        ret[0] = this.type;
        switch (this.type) {
            case 1:
                ret[5] = this.kind;
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 2:
                ret[5] = this.kind;
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 4:
                ret[9] = this.kind;
                ret[10] = this.amount;
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 7:
                ret[5] = this.kind;
                ret[6] = this.amount;
                ret[7] = this.group;
                ret[8] = (byte) ((this.arg1 >> 8) & 255);
                ret[9] = (byte) (this.arg1 & 255);
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 9:
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 10:
                ret[5] = this.kind;
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 12:
                ret[9] = this.kind;
                ret[10] = (byte) ((this.arg1 >> 8) & 255);
                ret[11] = (byte) (this.arg1 & 255);
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 13:
                ret[9] = this.kind;
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 14:
                ret[9] = this.kind;
                ret[10] = (byte) ((this.arg1 >> 8) & 255);
                ret[11] = (byte) (this.arg1 & 255);
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 15:
                ret[5] = this.kind;
                ret[6] = this.amount;
                ret[7] = (byte) ((this.arg1 >> 8) & 255);
                ret[8] = (byte) (this.arg1 & 255);
                ret[9] = (byte) ((this.arg2 >> 8) & 255);
                ret[10] = (byte) (this.arg2 & 255);
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 16:
                ret[9] = this.kind;
                ret[10] = this.amount;
                ret[11] = this.group;
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 17:
                ret[5] = this.kind;
                ret[6] = this.amount;
                ret[7] = this.group;
                ret[8] = this.flag;
                ret[9] = (byte) ((this.arg1 >> 8) & 255);
                ret[10] = (byte) (this.arg1 & 255);
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 18:
                ret[5] = this.kind;
                ret[6] = this.amount;
                ret[7] = this.group;
                ret[8] = this.flag;
                ret[9] = (byte) ((this.arg1 >> 8) & 255);
                ret[10] = (byte) (this.arg1 & 255);
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 33:
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 34:
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 35:
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 36:
                ret[9] = this.kind;
                ret[10] = this.amount;
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 37:
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 38:
            case 40:
            case 41:
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 39:
                ret[5] = this.kind;
                ret[6] = this.amount;
                ret[7] = (byte) ((this.arg1 >> 8) & 255);
                ret[8] = (byte) (this.arg1 & 255);
                ret[9] = (byte) ((this.arg2 >> 8) & 255);
                ret[10] = (byte) (this.arg2 & 255);
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 50:
                ret[9] = (byte) ((this.arg1 >> 8) & 255);
                ret[10] = (byte) (this.arg1 & 255);
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 51:
                ret[1] = this.kind;
                ret[2] = this.amount;
                break;
            case 53:
                ret[1] = this.kind;
                break;
            case 54:
                ret[1] = this.kind;
                ret[2] = this.amount;
                break;
            case 55:
                ret[1] = this.kind;
                ret[2] = this.amount;
                ret[3] = this.group;
                ret[4] = (byte) ((this.arg1 >> 8) & 255);
                ret[5] = (byte) (this.arg1 & 255);
                ret[6] = (byte) ((this.arg2 >> 8) & 255);
                ret[7] = (byte) (this.arg2 & 255);
                ret[8] = (byte) ((this.arg3 >> 8) & 255);
                ret[9] = (byte) (this.arg3 & 255);
                break;
            case 56:
                ret[1] = this.kind;
                ret[2] = this.amount;
                ret[3] = this.group;
                break;
            case 58:
                ret[1] = this.kind;
                ret[2] = (byte) ((this.arg1 >> 8) & 255);
                ret[3] = (byte) (this.arg1 & 255);
                ret[4] = (byte) ((this.arg2 >> 8) & 255);
                ret[5] = (byte) (this.arg2 & 255);
                break;
            case 60:
                ret[1] = this.kind;
                ret[2] = this.amount;
                ret[3] = this.group;
                ret[4] = this.flag;
                ret[5] = (byte) ((this.arg1 >> 8) & 255);
                ret[6] = (byte) (this.arg1 & 255);
                ret[7] = (byte) ((this.arg2 >> 8) & 255);
                ret[8] = (byte) (this.arg2 & 255);
                ret[9] = (byte) ((this.arg3 >> 8) & 255);
                ret[10] = (byte) (this.arg3 & 255);
                break;
            case 61:
                ret[1] = this.kind;
                ret[2] = this.amount;
                ret[3] = this.group;
                ret[4] = this.flag;
                ret[5] = (byte) ((this.arg1 >> 8) & 255);
                ret[6] = (byte) (this.arg1 & 255);
                ret[7] = (byte) ((this.arg2 >> 8) & 255);
                ret[8] = (byte) (this.arg2 & 255);
                ret[9] = (byte) ((this.arg3 >> 8) & 255);
                ret[10] = (byte) (this.arg3 & 255);
                break;
            case 62:
                ret[1] = this.kind;
                ret[2] = this.amount;
                ret[3] = this.group;
                ret[4] = (byte) ((this.arg1 >> 8) & 255);
                ret[5] = (byte) (this.arg1 & 255);
                break;
            case 70:
                ret[1] = this.kind;
                ret[2] = this.amount;
                ret[3] = this.group;
                ret[4] = this.flag;
                ret[5] = (byte) ((this.arg1 >> 8) & 255);
                ret[6] = (byte) (this.arg1 & 255);
                ret[7] = (byte) ((this.arg2 >> 8) & 255);
                ret[8] = (byte) (this.arg2 & 255);
                ret[9] = (byte) ((this.arg3 >> 8) & 255);
                ret[10] = (byte) (this.arg3 & 255);
                break;
            case 71:
                ret[1] = this.kind;
                ret[2] = this.amount;
                ret[3] = this.group;
                ret[4] = this.flag;
                ret[5] = (byte) ((this.arg1 >> 8) & 255);
                ret[6] = (byte) (this.arg1 & 255);
                ret[7] = (byte) ((this.arg2 >> 8) & 255);
                ret[8] = (byte) (this.arg2 & 255);
                break;
            case 120:
                ret[5] = this.kind;
                ret[6] = this.amount;
                ret[7] = this.group;
                ret[8] = this.flag;
                ret[9] = (byte) ((this.arg2 >> 8) & 255);
                ret[10] = (byte) (this.arg2 & 255);
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
            case 121:
                ret[1] = this.kind;
                ret[2] = this.amount;
                ret[3] = this.group;
                ret[4] = this.flag;
                ret[5] = (byte) ((this.arg1 >> 8) & 255);
                ret[6] = (byte) (this.arg1 & 255);
                ret[7] = (byte) ((this.arg2 >> 8) & 255);
                ret[8] = (byte) (this.arg2 & 255);
                ret[9] = (byte) ((this.arg3 >> 8) & 255);
                ret[10] = (byte) (this.arg3 & 255);
                break;
            case 122:
                ret[1] = (byte) ((this.arg1 >> 8) & 255);
                ret[2] = (byte) (this.arg1 & 255);
                ret[3] = (byte) ((this.arg2 >> 8) & 255);
                ret[4] = (byte) (this.arg2 & 255);
                ret[5] = (byte) ((this.arg3 >> 8) & 255);
                ret[6] = (byte) (this.arg3 & 255);
                ret[7] = (byte) ((this.extra >> 8) & 255);
                ret[8] = (byte) (this.extra & 255);
                break;
            case 123:
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                ret[5] = (byte) ((this.targetID >> 24) & 255);
                ret[6] = (byte) ((this.targetID >> 16) & 255);
                ret[7] = (byte) ((this.targetID >> 8) & 255);
                ret[8] = (byte) (this.targetID & 255);
                break;
            case 124:
                ret[5] = this.kind;
                ret[1] = (byte) ((this.modelID >> 24) & 255);
                ret[2] = (byte) ((this.modelID >> 16) & 255);
                ret[3] = (byte) ((this.modelID >> 8) & 255);
                ret[4] = (byte) (this.modelID & 255);
                break;
        }
        return ret;
    }

    /**
     * Records an incoming request for the local player. It is ignored when the sender is not in
     * the world or the target is another unit. When the list already holds MAX_REQUESTS, the entry
     * at index 4 is dropped first; then the new request goes to the front and DataLoader.busy is
     * set. For example, a full list of 5 stays at 5, with the newest first.
     */
    public static void reqAdd(Command2 c) {
        if (c == null) {
            Log.log("reqAdd control, c is null");
            return;
        }
        int FROM = c.modelID;
        int TO = c.targetID;
        if (DataLoader.getObject(FROM) == null) {
            return;
        }
        if (TO != DataLoader.localPlayer.id) {
            return;
        }
        if (reqList.size() >= MAX_REQUESTS) {
            reqList.removeElementAt(MAX_REQUESTS - 1);
        }
        reqList.insertElementAt(c, 0);
        DataLoader.busy = true;
    }

    /**
     * A field-by-field copy of a command, used to keep a snapshot of a turn's plan. The model
     * reference and the step counters are not copied, so the copy executes from its first step.
     * A null command gives null.
     */
    public static Command2 copy(Command2 c) {
        if (c == null) {
            return null;
        }
        Command2 copy = new Command2();
        copy.type = c.type;
        copy.kind = c.kind;
        copy.amount = c.amount;
        copy.group = c.group;
        copy.flag = c.flag;
        copy.arg1 = c.arg1;
        copy.arg2 = c.arg2;
        copy.arg3 = c.arg3;
        copy.extra = c.extra;
        copy.modelID = c.modelID;
        copy.targetID = c.targetID;
        copy.enabled = c.enabled;
        copy.text = c.text;
        copy.jumpModels = c.jumpModels;
        copy.total = c.total;
        copy.targetX = c.targetX;
        copy.targetY = c.targetY;
        copy.moveFlags = c.moveFlags;
        return copy;
    }

    /**
     * Drops what is still waiting for a model that leaves the world: its follow-move and its
     * queue, so nothing runs later for a model that is gone.
     */
    public static void cancelDeferred(int modelID) {
        Integer k = new Integer(modelID);
        pendingMoves.remove(k);
        modelQueues.remove(k);
    }

    /**
     * The head of a model's queue, the command it runs next, or null when nothing is queued.
     */
    public static Command2 find(int modelID) {
        Vector list = (Vector) modelQueues.get(new Integer(modelID));
        if (list == null || list.isEmpty()) {
            return null;
        }
        return (Command2) list.firstElement();
    }

    /**
     * arg2 of an effect record (types 60 and 61) holds the status bits it carries, one bit per
     * status; for example bit 128 is confusion.
     */
    public final boolean hasFlag(int bit) {
        return (this.arg2 & bit) != 0;
    }

    /**
     * Clears the given bits of arg2 and keeps the rest; for example, arg2 of 192 with
     * clearFlag(128) leaves 64.
     */
    public final void clearFlag(int bit) {
        this.arg2 = (short) (this.arg2 & ~bit);
    }
}
