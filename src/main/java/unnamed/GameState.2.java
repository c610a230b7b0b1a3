package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class GameState {
    public static byte mode;
    public static int bufferSize;
    public static byte mode2;
    private static int[] levelLimits;
    public static Character localPlayer;
    public static int[] indexTable;
    private static short[][] matrix;
    private static byte[][] slotExtras;
    private static Hashtable activeObjects;
    public static Hashtable frames;
    public static Hashtable frameCache;
    public static int currentId;
    public static Vector pending;
    public static Hashtable cache2;
    private static Hashtable effects;
    public static Vector itemList;
    public static Vector emptyList;
    public static byte mode3;
    public static int counter;
    public static int dataSize;
    public static int misses;
    public static int lastUpdate;
    public static BuildingSet currentMap;
    public static short[] floorTiles;
    public static short[] wallTiles;
    public static byte[][] spriteData;
    public static byte[][] byteTables;
    public static byte difficulty;
    public static int selectedId;
    public static int hoverId;
    public static int clientTime;
    public static int playerId;
    public static Hashtable cache;
    public static Crypto network;
    public static Vector messages;
    public static int flagMask;
    public static int killCount;
    public static int flags;
    public static long cooldownUntil;
    public static String[] nameTable;
    public static int[] counts;
    
    static {
        GameState.mode = 0;
        GameState.bufferSize = 4096;
        GameState.mode2 = 0;
        GameState.levelLimits = new int[] { 256, 1048576, 34304, 262144, 524288 };
        GameState.localPlayer = null;
        GameState.indexTable = null;
        GameState.matrix = null;
        GameState.slotExtras = null;
        GameState.activeObjects = new Hashtable();
        GameState.currentId = -1;
        GameState.pending = null;
        GameState.cache2 = new Hashtable();
        GameState.effects = new Hashtable();
        GameState.itemList = null;
        GameState.emptyList = new Vector();
        GameState.mode3 = 0;
        GameState.misses = 0;
        GameState.lastUpdate = 0;
        GameState.floorTiles = null;
        GameState.wallTiles = null;
        GameState.spriteData = null;
        GameState.byteTables = null;
        GameState.difficulty = 0;
        GameState.selectedId = -1;
        GameState.hoverId = -1;
        GameState.playerId = 0;
        GameState.cache = new Hashtable();
        GameState.network = new Crypto();
        GameState.flagMask = 0;
        GameState.killCount = 0;
        GameState.cooldownUntil = 0L;
        GameState.nameTable = null;
        GameState.counts = null;
    }
    
    public static boolean reconnect() {
        final String request = new StringBuffer().append("r=18&pid=").append(GameState.playerId).append("&d=").append(MessageQueue.drainEncoded(true)).append("&t=").append(GameState.killCount).toString();
        sendRequest(request);
        boolean success = false;
        // wait up to 8 seconds for the server's answer
        final long deadline = System.currentTimeMillis() + 8000L;
        while (true) {
            try {
                Thread.sleep(100L);
            }
            catch (Exception ex) {}
            if (System.currentTimeMillis() > deadline) {
                break;
            }
            final byte[] resp = GameState.network.pollResponse();
            if (resp == null) {
                continue;
            }
            // Only a reply of at least three bytes whose first byte is 18, the request code sent
            // above, ends the wait; anything else is skipped and polling goes on until the
            // deadline.
            if (resp.length < 3 || resp[0] != 18) {
                continue;
            }
            // The status is (resp[1] << 8) & resp[2], a bitwise AND, not an OR; resp[2] is a
            // signed byte that sign-extends, so a negative low byte keeps the high bits and can
            // make the status negative.
            final int status = (resp[1] << 8) & resp[2];
            success = (status >= 0);
            break;
        }
        // Teardown runs whether or not the server answered, so the caller always gets a cleared
        // session and only the return value tells whether the reconnect worked.
        MainCanvas.releaseResources();
        GameState.localPlayer = null;
        Screen.badge = null;
        GameState.currentMap = null;
        clearCaches();
        GameState.pending = null;
        GameState.cache2 = new Hashtable();
        GameState.effects = new Hashtable();
        GameState.itemList = null;
        GameState.emptyList = new Vector();
        BuildingSet.rotatedCache = new Hashtable();
        BuildingSet.bitmapCache = new Hashtable();
        // The collector runs twice, once after the map caches are swapped for empty tables and
        // again after the entity pool and message queue are reset, so each batch of dropped
        // references can be reclaimed.
        System.gc();
        Screen.clearEntityRows();
        // The entity pool is rebuilt empty with 25 slots; anything keeping the old array keeps
        // stale cells.
        Entity.pool = new Cell2[25];
        Step.instance = null;
        MessageQueue.clearAll();
        System.gc();
        return success;
    }
    
    private static void setLastTimestamp(final int ts) {
        // A newer timestamp discards the staged messages before it is stored; an equal or older
        // one keeps them.
        if (ts > GameState.killCount && MessageQueue.staged != null) {
            MessageQueue.staged.removeAllElements();
        }
        GameState.killCount = ts;
    }
    
    public static void applyFlags(final int flagBits) {
        // Stops one short of the end because each matched entry triggers the next one in
        // levelLimits, so the last value is only ever reached as a successor.
        for (int i = 0; i < GameState.levelLimits.length - 1; ++i) {
            // An entry matches only when all of its bits are set in flagBits, so one call can
            // match several entries; flags ends up as the successor of the last match.
            if ((flagBits & GameState.levelLimits[i]) == GameState.levelLimits[i]) {
                // flags is set to the successor, which is never zero in levelLimits, so the else
                // branch below cannot run while the table keeps these values.
                GameState.flags = GameState.levelLimits[i + 1];
                final String req = buildStateUrl(GameState.levelLimits[i + 1], null, false);
                if (GameState.flags != 0) {
                    sendRequest(req);
                }
                else {
                    final int flags0 = GameState.levelLimits[i + 1];
                    if ((flags0 & 0x80000) != 0x0) {
                        Display2.request(8, null);
                    }
                    if ((flags0 & 0x100000) != 0x0) {
                        Display2.request(2, null);
                    }
                    if ((flags0 & 0x40000) != 0x0 || (flags0 & 0x400000) != 0x0) {
                        Display2.request(4, null);
                    }
                    GameState.flagMask = flags0;
                }
            }
        }
    }
    
    /**
     * Returns the position of nickId in indexTable, or -1 when the table is absent or the id is
     * not listed; it does not return a size.
     */
    private static int getPatternSize(final int nickId) {
        if (GameState.indexTable == null) {
            return -1;
        }
        for (int i = 0; i < GameState.indexTable.length; ++i) {
            if (GameState.indexTable[i] == nickId) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Builds one Character per entry of the matrix row for nickId; returns null when the table,
     * the row or its extras row is missing.
     */
    public static Character[] buildPlayers(final int nickId) {
        if (GameState.indexTable == null) {
            return null;
        }
        final int idx = getPatternSize(nickId);
        // The index is range-checked against matrix on its own, since matrix and indexTable may
        // differ in length.
        final short[] row = (GameState.matrix == null) ? null : ((idx >= 0 && idx < GameState.matrix.length) ? GameState.matrix[idx] : null);
        if (row == null) {
            return null;
        }
        final byte[] extraRow = (GameState.slotExtras == null) ? null : ((idx >= 0 && idx < GameState.slotExtras.length) ? GameState.slotExtras[idx] : null);
        if (extraRow == null) {
            return null;
        }
        final byte[] intIdByNextNode = extraRow;
        final short[] vals = row;
        if (vals == null) {
            return null;
        }
        if (intIdByNextNode == null) {
            return null;
        }
        // The result is as long as the matrix row; extraRow is indexed with the same k, so it must
        // be at least that long or the loop throws.
        final Character[] out = new Character[vals.length];
        for (int k = 0; k < vals.length; ++k) {
            // Ids 100 + k are used only for placeholder players; copied players keep the
            // template's id.
            final int myNickId = 100 + k;
            final short alias = vals[k];
            // Each short in the row is a key into activeObjects; a key with no entry gets the
            // default player below.
            final Character source = (GameState.activeObjects == null) ? null : (Character)GameState.activeObjects.get(new Integer(alias));
            Character player = (source == null) ? null : new Character();
            if (player != null) {
                // copy the template's stats and reset current values to the base ones
                player.entityType = 1;
                player.id = source.id;
                player.label = source.label;
                player.packedInfo = source.packedInfo;
                player.aux = source.aux;
                player.entityType = source.entityType;
                // The template's hp and mp become the new player's stored base values, and current
                // hp and mp are set from them, so the copy starts full.
                player.attackValue = source.hp;
                player.dodgeValue = source.mp;
                player.baseAttackBonus = source.baseAttackBonus;
                player.weaponType = source.weaponType;
                player.bravery = source.bravery;
                player.wisdom = source.wisdom;
                player.magicBase = source.magicBase;
                player.moraleBase = source.moraleBase;
                player.tacticsBase = source.tacticsBase;
                player.hitRate = source.hitRate;
                player.dodgeRate = source.dodgeRate;
                player.criticalRate = source.criticalRate;
                player.fireResist = source.fireResist;
                player.waterResist = source.waterResist;
                player.iceResist = source.iceResist;
                player.lightningResist = source.lightningResist;
                // The owned arrays are assigned, not copied, so the copy and its template share
                // them.
                player.ownedIds = source.ownedIds;
                player.ownedLevels = source.ownedLevels;
                player.ownedFlags = source.ownedFlags;
                player.sideId = source.sideId;
                player.rowId = source.rowId;
                player.statusFlags = 0;
                player.hp = player.attackValue;
                player.mp = player.dodgeValue;
            }
            if (player == null) {
                player = new Character();
                player.id = myNickId;
                player.entityType = 1;
                // Placeholder player with fixed stats of 50, and base values 50, 100 and 150.
                player.label = Strings.text(405);
                player.attackValue = 50;
                player.hp = 50;
                player.dodgeValue = 50;
                player.mp = 50;
                player.aux = 1;
                player.weaponType = 1;
                player.attackBase = 50;
                player.defenseBase = 100;
                player.speedBase = 150;
            }
            player.kind2 = intIdByNextNode[k];
            out[k] = player;
        }
        return out;
    }
    
    public static String buildPingRequest() {
        final String url = new StringBuffer().append("r=69").append("&pid=").append(GameState.localPlayer.id).toString();
        return url;
    }
    
    /**
     * Reads one length-prefixed chunk into out. It returns 0 on success and also on a bad length
     * or read error; only a negative server status is passed back.
     */
    public static int parseChunk(final byte[] body, final Vector out, final StringBuffer errOut) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            final int status = dis.readShort();
            if (status < 0) {
                errOut.append(dis.readUTF());
                return status;
            }
            final int len = dis.readInt();
            // Rejects a negative length or one larger than the remaining bytes before allocating,
            // so a corrupt header cannot force a large array.
            if (len < 0 || len > bais.available()) {
                return 0;
            }
            final byte[] chunk = new byte[len];
            Strings.readFully(dis, chunk, 0, len);
            out.addElement(chunk);
        }
        catch (Exception e) {
            return 0;
        }
        return 0;
    }
    
    /**
     * The error text is always read and appended, even on success, so errOut may be filled when
     * the status is not negative.
     */
    public static int parseUpdate(final byte[] body, final StringBuffer errOut) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            final String err = dis.readUTF();
            errOut.append(err);
            if (status < 0) {
                Strings.statusText = err;
                return status;
            }
            // The delta byte is both the return value and the switch that, when 1, makes item
            // expiry updates apply.
            final int delta = dis.readByte();
            final byte[] tmp = new byte[12];
            final Vector commands = new Vector();
            final int i = dis.readShort();
            for (bad = 0; bad < i; ++bad) {
                try {
                    // Each command is a fixed 12-byte record; a short read is ignored and the
                    // buffer keeps the previous record's bytes.
                    Strings.readFully(dis, tmp, 0, 12);
                }
                catch (Exception ae) {}
                final MessageQueue it = MessageQueue.fromBytes(tmp);
                if (delta == 1) {
                    final int ucount = it.kind;
                    // For opcode 14 with kind 9 the record carries an item id, and that item gets
                    // the packet status as its expiry. If the item is not found, the record is
                    // skipped and not queued.
                    if (it.opcode == 14 && ucount == 9) {
                        final int id = it.param2;
                        final Collector col = getItemTable();
                        final Item3 na = (col == null) ? null : col.getItem((short)id);
                        if (na == null) {
                            continue;
                        }
                        na.expiry = status;
                    }
                }
                if (it != null) {
                    commands.addElement(it);
                }
            }
            // Commands run only after the whole list is read, so a read error part way through
            // drops the whole batch.
            MessageQueue.executeAll(commands);
            return delta;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static int parseItems(final Vector out, final byte[] body) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            if (status < 0) {
                Strings.statusText = dis.readUTF();
                return status;
            }
            Strings.rate = dis.readByte();
            // The item count is one signed byte, so at most 127 items are read; a negative count
            // reads none.
            final int i = dis.readByte();
            while (bad < i) {
                final Item3 einfo = readItem(dis);
                if (einfo != null) {
                    einfo.expiry = dis.readInt();
                    // A text field is read and thrown away to keep the stream aligned with the
                    // next fields.
                    dis.readUTF();
                    einfo.quality = (short)dis.readByte();
                    einfo.price = dis.readInt();
                    einfo.weight = dis.readInt();
                    einfo.bonus = dis.readInt();
                    out.addElement(einfo);
                }
                ++bad;
            }
            return status;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static int parseSyncPacket(final byte[] body) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            if (status < 0) {
                Strings.statusText = dis.readUTF();
                return status;
            }
            final int hid = dis.readInt();
            final int delta = dis.readByte();
            final Vector commands = new Vector();
            final byte[] tmp = new byte[12];
            bad = 0;
            final int i = dis.readShort();
            while (bad < i) {
                try {
                    Strings.readFully(dis, tmp, 0, 12);
                }
                catch (Exception ae) {}
                final MessageQueue it = MessageQueue.fromBytes(tmp);
                if (it != null) {
                    commands.addElement(it);
                }
                ++bad;
            }
            // A positive flag byte means one extra item follows the commands; it is added before
            // the commands run.
            final int hasWave = dis.readByte();
            if (hasWave > 0) {
                final Item3 einfo = readItem(dis);
                addItem(einfo);
            }
            MessageQueue.executeAll(commands);
            // Delta 4 removes the first message whose id matches hid, then returns; the return
            // value is the same whether or not a match was found.
            if (delta == 4) {
                for (int j = 0; j < GameState.messages.size(); ++j) {
                    final Birthday t2 = (Birthday)GameState.messages.elementAt(j);
                    if (t2 != null) {
                        if (t2.id == hid) {
                            GameState.messages.removeElementAt(j);
                            return delta;
                        }
                    }
                }
                return delta;
            }
            return delta;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static int parseLines(final byte[] body, final Vector out) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            if (status < 0) {
                Strings.statusText = dis.readUTF();
                return status;
            }
            // The mode sets which text fields each record has: 1 has nickname only, 2 has name
            // only, any other value has both, in that order.
            final int mode = dis.readByte();
            final int i = dis.readByte();
            while (bad < i) {
                final Birthday nv = new Birthday();
                nv.id = dis.readInt();
                nv.hour = (short)dis.readShort();
                nv.age = (short)dis.readShort();
                nv.year = dis.readInt();
                nv.month = dis.readInt();
                nv.day = dis.readInt();
                if (mode == 1) {
                    nv.nickname = dis.readUTF();
                }
                else if (mode == 2) {
                    nv.name = dis.readUTF();
                }
                else {
                    nv.nickname = dis.readUTF();
                    nv.name = dis.readUTF();
                }
                out.addElement(nv);
                ++bad;
            }
            return mode;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static int loadAttributes(final byte[] body, final Vector out) {
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);
        final DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int bad = 0;
            final int status = dis.readShort();
            if (status < 0) {
                Strings.statusText = dis.readUTF();
                return status;
            }
            // Mode 0 is a counted list of short entries; mode 1 is a single entry with a hint; any
            // other mode adds nothing but is still returned.
            final int mode = dis.readByte();
            if (mode == 0) {
                int i = dis.readByte();
                while (bad < i) {
                    final Prop info = new Prop();
                    info.id = dis.readInt();
                    info.name = dis.readUTF();
                    info.kind = dis.readByte();
                    out.addElement(info);
                    ++bad;
                }
            }
            else if (mode == 1) {
                final Prop info = new Prop();
                info.id = dis.readInt();
                info.name = dis.readUTF();
                info.hint = dis.readUTF();
                out.addElement(info);
            }
            return mode;
        }
        catch (Exception e) {
            return -1;
        }
    }
    
    public static boolean isAccountMatch() {
        if (GameState.localPlayer == null) {
            return false;
        }
        if (GameState.currentMap == null) {
            return false;
        }
        // Both strings must be non-empty and equal; an empty or missing value on either side
        // counts as no match.
        final String refText = GameState.localPlayer.refText;
        final String label = GameState.currentMap.label;
        if (refText == null || "".equals(refText)) {
            return false;
        }
        if (label == null || "".equals(label)) {
            return false;
        }
        return refText.equals(label);
    }
    
    public static boolean isLocalPlayer(final Entity entity) {
        if (entity == null) {
            return false;
        }
        // Compares refValue only, so any entity with the player's refValue counts. localPlayer
        // must not be null here.
        if (entity.refValue == GameState.localPlayer.refValue) {
            return true;
        }
        return false;
    }
    
    public static boolean isSpecialState() {
        // currentMap must be set; modes 5 and 6 count as the special state.
        final byte mode = BuildingSet.flagsOf(GameState.currentMap.kind);
        if (mode != 5 && mode != 6) {
            return false;
        }
        return true;
    }
    
    public static boolean hasStatus() {
        final int id = BuildingSet.valueOf(GameState.currentMap.kind);
        if (id < 0) {
            return false;
        }
        return true;
    }
    
    public static boolean isOwnedByLocal() {
        final int id = BuildingSet.valueOf(GameState.currentMap.kind);
        if (id < 0) {
            return false;
        }
        if (GameState.localPlayer.refValue == id) {
            return true;
        }
        return false;
    }
    
    public static void updateTarget(final Entity target) {
        // While a target is selected, a call only clears it when the hover is on that same target,
        // and never picks a new one.
        if (GameState.selectedId > 0) {
            if (GameState.hoverId == GameState.selectedId) {
                GameState.selectedId = -1;
            }
            return;
        }
        // Selection is blocked until the clock passes cooldownUntil.
        if (System.currentTimeMillis() - GameState.cooldownUntil < 0L) {
            return;
        }
        if (GameState.localPlayer == null) {
            return;
        }
        if (target == null) {
            return;
        }
        if (GameState.localPlayer == target) {
            return;
        }
        if (isLocalPlayer(target)) {
            return;
        }
        if (target instanceof MapObject) {
            return;
        }
        if (GameState.localPlayer.isChild()) {
            return;
        }
        if (GameState.localPlayer.isDead()) {
            return;
        }
        if (target.tier != 0) {
            return;
        }
        if (target.refValue <= 0) {
            return;
        }
        if (target.isChild()) {
            return;
        }
        if (target.getLevel() != 0) {
            return;
        }
        // only targets on an adjacent tile
        if (Math.abs(GameState.localPlayer.gridX - target.gridX) + Math.abs(GameState.localPlayer.gridY - target.gridY) > 1) {
            return;
        }
        GameState.selectedId = target.id;
    }
    
    /**
     * nameTable and counts are parallel arrays; the first matching count gives the name.
     */
    public static String lookupNameById(final byte mid) {
        if (GameState.nameTable == null) {
            return null;
        }
        if (GameState.counts == null) {
            return null;
        }
        for (int n = GameState.counts.length, i = 0; i < n; ++i) {
            if (mid == GameState.counts[i]) {
                return GameState.nameTable[i];
            }
        }
        return null;
    }
    
    /**
     * Each failure has its own negative code, -1 to -4, so callers can tell them apart; a real id
     * could also be negative.
     */
    public static int lookupIdByName(final String name) {
        if (GameState.nameTable == null) {
            return -1;
        }
        if (GameState.counts == null) {
            return -2;
        }
        if (name == null) {
            return -3;
        }
        for (int n = GameState.nameTable.length, i = 0; i < n; ++i) {
            if (name.equals(GameState.nameTable[i])) {
                return GameState.counts[i];
            }
        }
        return -4;
    }
    
    /**
     * Clears out, then puts each cell at its unit index; units out of range are dropped, and for
     * duplicate units the later one wins.
     */
    private static void fillSlots(final Cell2[] out, final Vector src) {
        if (src == null) {
            return;
        }
        if (out == null) {
            return;
        }
        for (int i = 0; i < out.length; ++i) {
            out[i] = null;
        }
        for (int n = src.size(), j = 0; j < n; ++j) {
            final Cell2 eq = (Cell2)src.elementAt(j);
            if (eq == null) {
                continue;
            }
            final int unit = eq.unit;
            if (unit < 0 || unit >= out.length) {
                continue;
            }
            out[unit] = eq;
        }
    }
    
    /**
     * The three flags are cleared first, so with no player or no tail item they all stay false.
     */
    public static void refreshFlags() {
        Strings.vibrate = false;
        Strings.paused = false;
        Strings.debugMode = false;
        if (GameState.localPlayer == null) {
            return;
        }
        final Item3 einfo = GameState.localPlayer.getTailInfo();
        if (einfo == null) {
            return;
        }
        int f = 0;
        // Attribute A is checked before B; if both have kind 106, B's value is ignored.
        if (((Item3)einfo).attrKindA == 106) {
            f = ((Item3)einfo).attrValueA;
        }
        else if (((Item3)einfo).attrKindB == 106) {
            f = ((Item3)einfo).attrValueB;
        }
        if ((f & 0x4) != 0x0) {
            Strings.vibrate = true;
        }
        if ((f & 0x1) != 0x0) {
            Strings.paused = true;
        }
        if ((f & 0x2) != 0x0) {
            Strings.debugMode = true;
        }
    }
    
    public static boolean hasEffect(final Entity entity) {
        if (entity == null) {
            return false;
        }
        final Collector col = entity.info;
        if (col == null) {
            return false;
        }
        final int n1 = col.sumCount(46581);
        if (n1 > 0) {
            return true;
        }
        final int n2 = col.sumCount(46582);
        if (n2 > 0) {
            return true;
        }
        final int n3 = col.sumCount(46583);
        if (n3 > 0) {
            return true;
        }
        final int n4 = col.sumCount(46584);
        return n4 > 0;
    }
    
    public static Sprite buildRenderState(final Entity e, final Sprite asp, final Item3 einfo) {
        if (e == null) {
            return null;
        }
        if (e.info == null) {
            return null;
        }
        if (einfo == null) {
            return null;
        }
        int myMajor = e.readPacked((byte)4, false);
        int myHalo = e.readPacked((byte)3, false);
        int myAura = e.readPacked((byte)6, false);
        int nimbus = e.readPacked((byte)5, false);
        int glow = e.readPacked((byte)8, false);
        int align = e.readPacked((byte)7, false);
        int tail = e.readPacked((byte)10, false);
        int tail2 = e.readPacked((byte)9, false);
        int implied = e.readPacked((byte)12, false);
        // Type 32 rebuilds the appearance values from info items 1 to 4, with default bases 32, 64
        // and 72 when an item is missing.
        if (((Item3)einfo).type == 32) {
            myMajor = 0;
            myHalo = 0;
            final Item3 b1 = e.info.getItem((short)1);
            if (b1 != null) {
                myMajor = b1.amount;
                myHalo = b1.extra;
            }
            myAura = 32;
            nimbus = 0;
            final Item3 b2 = e.info.getItem((short)2);
            if (b2 != null) {
                myAura = b2.amount;
                nimbus = b2.extra;
            }
            glow = 64;
            align = 0;
            final Item3 b3 = e.info.getItem((short)4);
            if (b3 != null) {
                glow = b3.amount;
                align = b3.extra;
            }
            tail = 72;
            tail2 = 0;
            implied = 0;
            final Item3 b4 = e.info.getItem((short)3);
            if (b4 != null) {
                tail = b4.amount;
                tail2 = b4.extra;
                if (b4.tier >= 7) {
                    implied = 1;
                }
            }
        }
        int type = e.readPacked((byte)14, false);
        int binding = e.readPacked((byte)13, false);
        boolean hasWeapons = true;
        final Item3 tx = e.getTailInfo();
        if (tx != null) {
            hasWeapons = false;
        }
        final short nval = einfo.amount;
        final byte xval = einfo.extra;
        // Only the slot that the new item fills is replaced; if it matches what is worn and a
        // sprite was passed in, that sprite is reused as is.
        switch (Collector.slotKindOf((short)einfo.type)) {
            case 3: {
                if (nval == tail && xval == tail2 && asp != null) {
                    return asp;
                }
                tail = nval;
                tail2 = xval;
                break;
            }
            case 1: {
                if (nval == myMajor && xval == myHalo && asp != null) {
                    return asp;
                }
                myMajor = nval;
                myHalo = xval;
                break;
            }
            case 2: {
                if (nval == myAura && xval == nimbus && asp != null) {
                    return asp;
                }
                myAura = nval;
                nimbus = xval;
                break;
            }
            case 4: {
                if (nval == glow && xval == align && asp != null) {
                    return asp;
                }
                glow = nval;
                align = xval;
                break;
            }
            case 14: {
                hasWeapons = false;
                if (nval == type && xval == binding && asp != null) {
                    return asp;
                }
                type = nval;
                binding = xval;
                break;
            }
            // Slot -3 sets the tail like slot 3 and also clears glow and align.
            case -3: {
                if (nval == tail && xval == tail2 && asp != null) {
                    return asp;
                }
                tail = nval;
                tail2 = xval;
                glow = 0;
                align = 0;
                break;
            }
        }
        int layer = e.getLayer();
        if (((Item3)einfo).type == 32) {
            // the two attribute values hold a packed set of appearance overrides
            final int mx = einfo.attrValueA;
            final int my = einfo.attrValueB;
            // Packs A's low 16 bits above B's low 16 bits. For example, A = 0x4000 and B = 0x0003
            // give 0x40000003: layer 1 from the top two bits, tailIndex 1 (tail 73) and implied
            // set.
            int packed = (mx << 16 & 0xFFFF0000) | (my & 0xFFFF);
            final int l1 = packed >> 30 & 0x3;
            if (l1 != 0) {
                layer = l1;
            }
            myHalo = packed >> 28 & 0x3;
            myMajor = packed >> 23 & 0x1F;
            final int count = packed >> 21 & 0x3;
            final int auraIndex = packed >> 16 & 0x1F;
            if (auraIndex != 0) {
                myAura = auraIndex + 32;
                nimbus = count;
            }
            final int align2 = packed >> 14 & 0x3;
            final int glowIndex = packed >> 11 & 0x7;
            if (glowIndex != 0) {
                glow = glowIndex + 64;
                align = align2;
            }
            final int mask = packed >> 9 & 0x3;
            final int tailIndex = packed >> 1 & 0xFF;
            if (tailIndex != 0) {
                tail = tailIndex + 72;
                tail2 = mask;
            }
            if ((packed & 0x1) != 0x0) {
                implied = 1;
            }
        }
        // The twelve-argument sprite form is used only when a type value is present and weapons
        // are off.
        if (!hasWeapons && type > 0) {
            return Sprite.create(e.spriteBase, e.spriteVariant, layer, myMajor, myAura, tail, myHalo, nimbus, tail2, implied, type, binding);
        }
        return Sprite.create(e.spriteBase, e.spriteVariant, layer, myMajor, myAura, glow, tail, myHalo, nimbus, align, tail2, implied, hasWeapons);
    }
    
    public static void updateBusyTimer() {
        if (GameState.localPlayer == null) {
            return;
        }
        if (GameState.localPlayer.hasTwin() == false) {
            return;
        }
        final Character partnerPlayer = (Character)GameState.localPlayer.twin;
        final Item3 headInfo = GameState.localPlayer.getHeadInfo();
        if (partnerPlayer == null || headInfo == null) {
            return;
        }
        // A partner that owns the head item has its rankLimit set to 0 and the item's timestamp
        // set to now.
        if (headInfo.getOwnerId() == partnerPlayer.id) {
            partnerPlayer.rankLimit = 0;
            headInfo.timestamp = System.currentTimeMillis();
        }
    }
    
    public static void copyStats(final Entity aq1, final Entity aq2) {
        if (aq1 == null || aq2 == null) {
            return;
        }
        final Item3 headInfo = aq1.getHeadInfo();
        if (headInfo == null) {
            return;
        }
        if (headInfo.getOwnerId() != aq2.id) {
            return;
        }
        // The cast assumes aq2 is a Character; any other Entity throws here.
        final Character humanPlayer = (Character)aq2;
        final Item3 targetInfo = headInfo;
        if (humanPlayer == null) {
            return;
        }
        targetInfo.level = humanPlayer.level;
        targetInfo.label = humanPlayer.label;
        targetInfo.title = humanPlayer.title;
        targetInfo.aux = humanPlayer.aux;
        targetInfo.strengthBonus = humanPlayer.strength;
        targetInfo.agilityBonus = humanPlayer.agility;
        targetInfo.fireArmor = humanPlayer.fireArmor;
        targetInfo.waterArmor = humanPlayer.waterArmor;
        targetInfo.intellectBonus = humanPlayer.intellect;
        targetInfo.charmBonus = humanPlayer.charm;
        targetInfo.ammo = humanPlayer.ammo;
        // The timestamp goes back rankLimit whole days, at 86,400,000 ms per day; for example, a
        // rankLimit of 2 gives now minus 172,800,000 ms.
        targetInfo.timestamp = System.currentTimeMillis() - humanPlayer.rankLimit * 86400000L;
    }
    
}
