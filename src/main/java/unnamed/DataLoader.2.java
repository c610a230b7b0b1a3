package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataLoader {
    public static byte mode = 0;
    public static int bufferSize = 4096;
    public static byte mode2 = 0;
    public static Unit localPlayer = null;
    public static int[] indexTable = null;
    public static Hashtable frames;
    public static Hashtable frameCache;
    public static short[] shortBuffer;
    public static byte[] byteBuffer;
    public static int lastIndex = -1;
    public static Vector itemList = null;
    public static Vector pending = null;
    public static Vector emptyList = new Vector();
    public static byte mode3 = 0;
    public static int stateCode;
    public static int lastUpdate = 0;
    public static TileMap currentMap;
    private static short[] aniIndex = null;
    private static short[] aniOffsets = null;
    private static short[] aniIndexAlt = null;
    private static short[] aniOffsetsAlt = null;
    public static short[] floorTiles = null;
    public static byte difficulty = 0;
    public static int playerId = 0;
    public static String channelId = "0";
    public static String hashSeed = "";
    public static String userName = "";
    public static String hintText = "";
    public static Hashtable cache = new Hashtable();
    public static Hashtable itemCacheById = new Hashtable();
    public static Vector entries;

    public static int[] findSpecialSlots(Unit u) {
        if (u == null) return null;
        Ability[] abilities = Unit2.pool;
        if (u.isNetwork()) {
            abilities = Unit2.pool2;
        }
        if (abilities == null) return null;
        Vector idxVec = new Vector();
        for (int i = 0; i < abilities.length; i++) {
            Ability ab = abilities[i];
            if (ab != null && ab.category == 3) {
                idxVec.addElement(new Integer(i));
            }
        }
        int count = idxVec.size();
        if (count <= 0) return null;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = ((Integer) idxVec.elementAt(i)).intValue();
        }
        return result;
    }

    public static byte checkUseCondition(Unit u, byte slot) {
        if (u == null) return -4;
        Ability ab = u.getEquipAt(slot);
        if (ab == null) return -1;
        if (u.isLocalPlayer() && !ab.matchesTrigger(u.getMountBonus())) {
            return -2;
        }
        if (u.mp < ab.maxValue) {
            return -3;
        }
        return (byte) 0;
    }

    public static int[] findSpecialIndices() {
        if (localPlayer == null) return null;
        Inventory inv = localPlayer.inventory;
        if (inv == null) return null;
        Vector idxVec = new Vector();
        for (int i = 20; i <= 49; i++) {
            Item2 item = inv.slots[i];
            if (item != null && (item.type == 29 || item.type == 30)) {
                idxVec.addElement(new Integer(i));
            }
        }
        int count = idxVec.size();
        if (count <= 0) return null;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = ((Integer) idxVec.elementAt(i)).intValue();
        }
        return result;
    }

    public static Ability[] markAffordable(Vector skills, Unit2 u) {
        if (skills == null) {
             return new Ability[0];
        }
        Ability[] abilities;
        int available;
        Ability ab;
        int baseId;
        Ability[] abilities2;
        byte level;
        abilities = Unit2.pool;
        if (u.isNetwork()) {
             abilities = Unit2.pool2;
        }
        Ability[] result = new Ability[skills.size()];
        available = 0;
        for (int i = 0; i < skills.size(); i++) {
             ab = (Ability) skills.elementAt(i);
             if (ab != null) {
                  baseId = ab.baseId;
                  level = 0;
                  abilities2 = abilities;
                  if (abilities != null) {
                       for (int j = 0; j < abilities2.length; j++) {
                            if (abilities2[j] != null && abilities2[j].baseId == baseId) {
                                 level = abilities2[j].level;
                                 break;
                            }
                       }
                  }
                  ab.enabled = level >= ab.level;
                  result[available] = ab;
                  available++;
             }
        }
        return result;
    }

    public static int storeItem(Unit2 u, Ability item, boolean flag) {
        Ability[] pool;
        int slot;
        if (item == null) {
            return -3;
        } else if (u == null) {
            return -3;
        } else {
            pool = null;
            if (u.isNetwork()) {
                pool = Unit2.pool2;
            } else {
                pool = Unit2.pool;
            }
            if (pool == null) {
                return -3;
            } else {
                slot = Unit2.findSlot(u, item.baseId, flag);
                if (slot >= 0) {
                    pool[slot] = item.copy();
                }
                return 0;
            }
        }
    }

    public static int checkRequirements(Unit u, Ability item) {
        int requiredLevel;
        int[] requirements;
        int slot;
        if (item == null) {
            return -3;
        } else if (item.level <= 0) {
            return -1;
        } else {
            slot = Unit2.findSlot(u, item.baseId, false);
            if (slot < 0) {
                return -2;
            } else if (u == null) {
                return -7;
            } else {
                requirements = item.getStatsFor((Unit2) u);
                if (requirements != null && requirements.length >= 4) {
                    if (u.getStat((byte) 78) < requirements[0]) {
                        return -4;
                    } else if (DataLoader.localPlayer.getStat((byte) 15) < requirements[1]) {
                        return -5;
                    } else if (DataLoader.localPlayer.getStat((byte) 16) < requirements[2]) {
                        return -5;
                    } else if (DataLoader.localPlayer.getStat((byte) 17) < requirements[3]) {
                        return -5;
                    } else {
                        if (u.getStat((byte) 10) < item.flags) {
                            return -10;
                        }
                        return 0;
                    }
                } else {
                    return -8;
                }
            }
        }
    }

    public static String getErrorMessage(int errorCode, Unit unit) {
        switch (errorCode) {
            case -10:
                return GameUtils.text(269);
            case -9:
                return GameUtils.text(269);
            case -8:
            case -7:
            case -3:
                return new StringBuffer().append(GameUtils.text(26)).append(GameUtils.text(328)).append("\uff1a").append(errorCode).toString();
            case -5:
                return GameUtils.text(267);
            case -4:
                return GameUtils.text(266);
            case -2:
                String moves = "20";
                if (unit != null && unit.isNetwork()) {
                     moves = String.valueOf(unit.getMoveCost() - 1);
                }
                return new StringBuffer().append(GameUtils.text(264)).append(moves).append(GameUtils.text(265)).toString();
            case -1:
                return GameUtils.text(263);
            default:
                return "";
        }
    }

    public static Ability findItemById(int itemId) {
        return findItemByIdAndType(itemId, (byte) -1);
    }

    public static Ability findItemByIdAndType(int itemId, byte level) {
        Ability ability;
        if (pending == null) {
            return null;
        }
        Ability ability2 = null;
        for (int i = 0; i < pending.size(); i++) {
            ability = (Ability) pending.elementAt(i);
            if (ability != null && itemId == ability.baseId && (level == -1 || level == ability.level)) {
                return ability;
            }
        }
        return null;
    }

    public static Ability findCachedItem(int count, byte condition) {
        Integer packed;
        if (itemCacheById == null) return null;
        packed = GameUtils.packValue(count, condition);
        return (Ability) itemCacheById.get(packed);
    }

    private static void resetStates(int i, byte state) {
        ItemState itemState;
        if (DataLoader.itemList == null) {
            return;
        }
        Enumeration itemElements = DataLoader.itemList.elements();
        while (itemElements.hasMoreElements()) {
            itemState = (ItemState) itemElements.nextElement();
            if (itemState != null && itemState.offsetX == i) {
                itemState.flags = state;
                if (state == 2 || state == 3) {
                    itemState.bonusA = 0;
                    itemState.bonusB = 0;
                    itemState.cost = 0;
                    itemState.rewardA = 0;
                    itemState.rewardB = 0;
                    itemState.rewardC = 0;
                    itemState.style = -1;
                    itemState.maxWidth = 0;
                    itemState.quantity = 0;
                }
            }
        }
    }

    public static String encodeShortRequest(byte op, byte sub, int x, int y, int target, int cost) {
        byte[] buf = new byte[12];
        buf[0] = op;
        buf[1] = sub;
        buf[2] = (byte) (x >> 8);
        buf[3] = (byte) x;
        buf[4] = (byte) (y >> 8);
        buf[5] = (byte) y;
        buf[6] = (byte) (target >> 8);
        buf[7] = (byte) target;
        buf[8] = (byte) (cost >>> 24);
        buf[9] = (byte) (cost >> 16);
        buf[10] = (byte) (cost >> 8);
        buf[11] = (byte) cost;
        return GameUtils.toHex(buf);
    }

    public static String encodeLongRequest(byte op, short region, int x, int y, int target, int cost) {
        byte[] buf = new byte[19];
        buf[0] = op;
        buf[1] = (byte) (region >> 8);
        buf[2] = (byte) region;
        buf[3] = (byte) (x >>> 24);
        buf[4] = (byte) (x >> 16);
        buf[5] = (byte) (x >> 8);
        buf[6] = (byte) x;
        buf[7] = (byte) (y >>> 24);
        buf[8] = (byte) (y >> 16);
        buf[9] = (byte) (y >> 8);
        buf[10] = (byte) y;
        buf[11] = (byte) (target >>> 24);
        buf[12] = (byte) (target >> 16);
        buf[13] = (byte) (target >> 8);
        buf[14] = (byte) target;
        buf[15] = (byte) (cost >>> 24);
        buf[16] = (byte) (cost >> 16);
        buf[17] = (byte) (cost >> 8);
        buf[18] = (byte) cost;
        return GameUtils.toHex(buf);
    }

    // Reads both animation index tables (id, offset pairs) from the resource "<s>99"
    public static void loadResourceIndex(String s) {
        short size;
        int i;
        try {
            InputStream input = "".getClass().getResourceAsStream(new StringBuffer().append(s).append(99).toString());
            DataInputStream stream = new DataInputStream(input);
            size = stream.readShort();
            aniIndex = new short[size];
            aniOffsets = new short[size + 1];
            i = 0;
            while (i < size) {
                aniIndex[i] = stream.readShort();
                aniOffsets[i] = stream.readShort();
                i++;
            }
            size = stream.readShort();
            aniIndexAlt = new short[size];
            aniOffsetsAlt = new short[size + 1];
            i = 0;
            while (i < size) {
                aniIndexAlt[i] = stream.readShort();
                aniOffsetsAlt[i] = stream.readShort();
                i++;
            }
            stream.close();
        } catch (Exception exc) {
        }
    }

    public static byte[] loadAnimationData(int animId, boolean high) {
        short[] indexTable;
        short[] offsetTable;
        String path;
        InputStream input;
        DataInputStream stream;
        int recordIdx;
        int startOffset;
        int endOffset;
        byte[] data;
        try {
            byte[] result;
            indexTable = null;
            offsetTable = null;
            path = null;
            result = null;
            // The animation id range selects the archive file under /ani/
            if (high) {
                indexTable = aniIndex;
                offsetTable = aniOffsets;
                path = new StringBuffer().append("/ani/").append(animId < 1000 ? 14 : (animId < 2000 ? 16 : (animId < 3000 ? 11 : (animId < 5000 ? ((animId < 3500 ? 1 : 0) != 0 ? 15 : 19) : (animId < 6000 ? 12 : (animId < 7000 ? 13 : (animId < 9000 ? 10 : (animId < 11000 ? 17 : 18)))))))).toString();
            } else {
                indexTable = aniIndexAlt;
                offsetTable = aniOffsetsAlt;
                path = new StringBuffer().append("/ani/").append(animId >= 800 ? 5 : (animId >= 700 ? 2 : (animId >= 600 ? 1 : (animId >= 500 ? 0 : (animId >= 200 ? 3 : 4))))).toString();
            }
            input = "".getClass().getResourceAsStream(path);
            if (input == null) {
                return null;
            }
            stream = new DataInputStream(input);
            recordIdx = GameUtils.binarySearch(indexTable, animId);
            startOffset = offsetTable[recordIdx] & 0xFFFF;
            endOffset = offsetTable[recordIdx + 1] & 0xFFFF;
            stream.skip((long) startOffset);
            data = new byte[endOffset - startOffset];
            stream.read(data);
            stream.close();
            return data;
        } catch (Exception exc) {
            return null;
        }
    }

    public static byte[][] loadByteChunks(String s, int key) {
        byte[][] chunks = null;
        try {
            InputStream input = "".getClass().getResourceAsStream(new StringBuffer().append(s).append(key).append("k").toString());
            DataInputStream stream = new DataInputStream(input);
            short count = stream.readShort();
            chunks = new byte[count][];
            for (int i = 0; i < count; i++) {
                short len = stream.readShort();
                byte[] data = new byte[len];
                stream.read(data);
                chunks[i] = data;
            }
            return chunks;
        } catch (Exception exc) {
            return chunks;
        }
    }

    public static short[] loadShortArray(String s, int key) {
        short[] result = null;
        try {
            InputStream input = "".getClass().getResourceAsStream(new StringBuffer().append(s).append(key).append("k").toString());
            DataInputStream stream = new DataInputStream(input);
            short count = stream.readShort();
            result = new short[count];
            for (int i = 0; i < count; i++) {
                result[i] = stream.readShort();
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static boolean hasFlag(int flag) {
        if (DataLoader.localPlayer == null) {
            return false;
        } else {
            return DataLoader.localPlayer.hasMask(flag);
        }
    }

    // Moves the selected bit of the given flag group by delta, wrapping around
    public static void cycleBitmask(int direction, int delta) {
        if (DataLoader.localPlayer == null) return;
        int current = DataLoader.localPlayer.mask;
        int[] modes = GameUtils.flagTable[direction];
        int currentIndex = 0;
        for (int i = 0; i < modes.length; i++) {
            if ((modes[i] & current) != 0) {
                currentIndex = i;
                break;
            }
        }
        int newIndex = currentIndex + delta;
        if (newIndex >= modes.length) {
            newIndex = 0;
        } else if (newIndex < 0) {
            newIndex = modes.length - 1;
        }
        for (int i = 0; i < modes.length; i++) {
            int flag = modes[i];
            if (flag != 0) {
                current &= ~flag;
            }
        }
        int result = current | modes[newIndex];
        DataLoader.localPlayer.mask = result;
    }

    public static final void yieldThread() {
        Thread.yield();
    }

    public static void updateFlags() {
        DataLoader.difficulty &= ~2;
        if (DataLoader.localPlayer == null) return;
        Inventory inventory = DataLoader.localPlayer.inventory;
        if (inventory == null) return;
        for (int i = 0; i <= 19; i++) {
            Item2 item = inventory.getItem((short) i);
            if (item != null && item.isUsable() && item.isEquippable()) {
                if (item.count == 0 && item.charges > 0) {
                    DataLoader.difficulty |= 2;
                    return;
                }
            }
        }
    }

    public static final String buildStatusText() {
        String result;
        if (DataLoader.localPlayer == null) {
            result = "";
        } else {
            result = new StringBuffer().append(GameUtils.text(519)).append(":").append("\n").toString();
            result = new StringBuffer().append(result).append(GameUtils.localizedAt(15)).append(":").append(DataLoader.localPlayer.fireAffinity).append("\n").toString();
            result = new StringBuffer().append(result).append(GameUtils.localizedAt(16)).append(":").append(DataLoader.localPlayer.waterAffinity).append("\n").toString();
            result = new StringBuffer().append(result).append(GameUtils.localizedAt(17)).append(":").append(DataLoader.localPlayer.earthAffinity).append("\n").toString();
        }
        return result;
    }

    public static boolean canMove(int width, int height, int x, int y, byte dir) {
        switch (dir) {
            case 0: {
                return x < width - 1;
            }
            case 1: {
                return x > 0;
            }
            case 2: {
                return y < height - 1;
            }
            case 3: {
                return y > 0;
            }
            default: {
                return true;
            }
        }
    }

    public static String buildRequest28(byte op, String arg1) {
        String req = new StringBuffer().append("r=28").append("&pid=").append(DataLoader.localPlayer.id).append("&type=").append(op).toString();
        if (arg1 != null) {
            req = new StringBuffer().append(req).append("&pwd=").append(arg1).toString();
        }
        return req;
    }

    public static String buildPlayerInfoRequest() {
        return new StringBuffer().append("r=25").append("&pid=").append(DataLoader.localPlayer.id).toString();
    }

    public static String buildPlayerDetailRequest() {
        return new StringBuffer().append("r=26").append("&pid=").append(DataLoader.localPlayer.id).toString();
    }

    public static String buildWarRequest(byte opcode, int mapId, String extra) {
        String req = new StringBuffer().append("r=27&pid=").append(DataLoader.localPlayer.id).append("&type=").append(opcode).toString();
        if (opcode == 1) {
            req = new StringBuffer().append(req).append("&wmap=").append(mapId).toString();
            req = new StringBuffer().append(req).append("&warDate=").append(extra).toString();
        }
        return req;
    }

    public static String buildPageRequest(byte channel, int page, int action, byte sub, byte extra) {
        return new StringBuffer().append("r=23").append("&pid=").append(DataLoader.localPlayer.id).append("&page=").append(page).append("&psize=").append(10).append("&type=").append(channel).append("&stype=").append(sub).append("&value=").append(extra).toString();
    }

    public static String buildBookRequest(byte b, int itemId) {
        return new StringBuffer().append("r=24").append("&pid=").append(DataLoader.localPlayer.id).append("&type=").append(b).append("&bookid=").append(itemId).toString();
    }

    public static String buildWarStatusRequest(int nodeId) {
        return new StringBuffer().append("r=89").append("&pid=").append(DataLoader.localPlayer.id).append("&war=").append(nodeId).toString();
    }

    public static String buildMarchRequest(int fromX, int fromY, int toX) {
        return new StringBuffer().append("r=88").append("&pid=").append(DataLoader.localPlayer.id).append("&df=").append(fromX).append("&m1=").append(fromY).append("&m2=").append(toX).toString();
    }

    public static String buildItemRequest(int[] itemIds) {
        return new StringBuffer().append("r=81").append("&pid=").append(DataLoader.localPlayer.id).append("&item=").append(GameUtils.hexOfWords(itemIds)).toString();
    }

    public static String buildLoginUrl() {
        return new StringBuffer()
            .append("r=60")
            .append("&un=").append(userName)
            .append("&pwd=").append(hintText)
            .append("&cp=").append(channelId)
            .append("&rop=").append("10")
            .append("&v=").append(14735)
            .append("&hs=").append(hashSeed)
            .toString();
    }

    public static String buildRegisterRequest(String playerName, String password, String mobile) {
        return new StringBuffer()
            .append("r=66")
            .append("&un=").append(playerName)
            .append("&pwd=").append(password)
            .append("&cp=").append(channelId)
            .append("&rop=").append("10")
            .append("&mob=").append(mobile)
            .append("&v=").append(14735)
            .append("&hs=").append(hashSeed)
            .toString();
    }

    public static String buildUidRequest() {
        String prefix = "r=65";
        int flags = 0x3e | getClientFlags() | 0x200000;
        String url = new StringBuffer()
            .append(prefix)
            .append("&uid=").append(GameUtils.forumUrl)
            .append("&pid=").append(playerId)
            .append("&pwd=")
            .append("&v=").append(14735)
            .append("&hs=").append(hashSeed)
            .append("&b=").append(flags)
            .append("&cp=").append(channelId)
            .toString();
        return url;
    }

    public static String buildChangePasswordRequest(byte opcode, int pid, String newUserName, String nameText, String newPassword, String authCode) {
        String encodedName = GameUtils.toHex(GameUtils.toUtfBytes(nameText, true));
        return new StringBuffer().append("r=68").append("&op=").append(opcode)
            .append("&pid=").append(pid).append("&key=").append(GameUtils.homeUrl)
            .append("&un=").append(newUserName).append("&oun=").append(userName)
            .append("&pwd=").append(newPassword).append("&opwd=")
            .append(DataLoader.hintText).append("&cn=").append(encodedName)
            .append("&acode=").append(authCode).toString();
    }

    public static String buildOperationRequest(int actionId, byte opcode) {
        return new StringBuffer().append("r=91").append("&pid=")
            .append(DataLoader.playerId).append("&aid=")
            .append(actionId).append("&op=").append(opcode).toString();
    }

    public static int parseLoginResponse(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short code = dis.readShort();
            if (code == 0) {
                byte count = dis.readByte();
                if (count <= 0) {
                    return -1;
                }
                DataLoader.entries = new Vector();
                int i = 0;
                while (i < count) {
                    ItemData item = new ItemData();
                    item.id = dis.readShort();
                    item.title = dis.readUTF();
                    item.name = dis.readUTF();
                    item.price = dis.readShort();
                    item.level = dis.readByte();
                    item.type = dis.readByte();
                    item.flags = dis.readByte();
                    DataLoader.entries.addElement(item);
                    i++;
                }
                return code;
            } else if (code != 1) {
                GameUtils.statusText = dis.readUTF();
                return code;
            } else {
                int itemId = dis.readShort();
                String desc = dis.readUTF();
                if (DataLoader.entries != null) {
                    for (int i = 0; i < DataLoader.entries.size(); i++) {
                        ItemData item = (ItemData) DataLoader.entries.elementAt(i);
                        if (item != null && item.id == itemId) {
                            item.description = desc;
                            return code;
                        }
                    }
                    return code;
                }
                return -3;
            }
        } catch (Exception exc) {
            return -11;
        }
    }

    public static String buildMapRequest(int mapId) {
        String base = new StringBuffer().append("r=90")
            .append("&pid=").append(playerId).append("&map=")
            .append(mapId).toString();
        return new StringBuffer().append(base).append("&type=1").toString();
    }

    public static int parseMapResponse(byte[] data, Vector out) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int errorCode = dis.readShort();
            if (errorCode <= 0 || errorCode > 10) {
                if (errorCode <= 10) {
                    GameUtils.statusText = dis.readUTF();
                    return errorCode;
                } else {
                    String desc = dis.readUTF();
                    if (StageInfo.entries != null) {
                        for (int i = 0; i < StageInfo.entries.size(); i++) {
                            StageInfo info = (StageInfo) StageInfo.entries.elementAt(i);
                            if (info != null && info.kind == errorCode) {
                                info.label = desc;
                                return errorCode;
                            }
                        }
                        return errorCode;
                    }
                    return -1;
                }
            } else {
                Vector list = readItemList2(dis);
                short[][] matrix = readShortMatrix(dis);
                out.addElement(list);
                out.addElement(matrix);
                return errorCode;
            }
        } catch (Exception exc) {
            return -11;
        }
    }

}
