package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class DataLoader {

    public static byte mode = 0;
    public static int bufferSize = 4096;
    public static byte mode2 = 0;
    public static Unit3 localPlayer = null;
    public static int[] indexTable = null;
    private static Hashtable activeObjects = new Hashtable<>();
    public static short[] shortBuffer;
    public static byte[] byteBuffer;

    public static int currentId = -1;
    public static Vector pending = null;
    public static int primaryValue;
    public static int secondaryValue;
    public static TileMap currentMap;
    public static int playerId = 0;
    public static String label = "";
    public static String channelId = "0";
    public static String hashSeed = "";
    public static String userName = "";
    public static int mapId = -1;

    static String pendingMessage = "";
    private static boolean loaded = false;
    public static int killCount = 0;
    public static int flags;

    /**
     * Builds the common state request. The cache-status bits are worked out only when all three
     * bits of 0x8600 are set in options; the mask result must equal the mask itself.
     */
    public static String buildStateUrl(int options, String detail, boolean withRs) {
        if ((options & 0x8600) == 34304) {
            // 0x10000 is added when the loaded flag is set or no index table has been received
            // yet.
            int noGame = 0;
            if (loaded) {
                noGame = 1;
            } else if (indexTable == null) {
                noGame = 1;
            }
            // 0x20000 is added when the loaded flag is set or there are no active objects to
            // report.
            int noCache = 0;
            if (loaded || activeObjects == null || activeObjects.size() <= 0) {
                noCache = 1;
            }
            if (noGame != 0) {
                options |= 0x10000;
            }
            if (noCache != 0) {
                options |= 0x20000;
            }
        }
        // The parameter order is playerId, options (after the bits above are added), mapId, then
        // killCount.
        String url = "r=13&pid=" + playerId + "&pwd=" + "&b=" + options + "&map=" + mapId
                + "&t=" + killCount;
        if (withRs) {
            url = url + "&rs=1";
        }
        // A blank or whitespace-only detail adds nothing. Otherwise the d field is followed by a
        // second t field carrying the same killCount.
        if (detail != null && !detail.trim().equals("")) {
            String withDetail = url + "&d=" + detail;
            url = withDetail + "&t=" + killCount;
        }
        // Each set bit of options is checked one at a time. Only 0x40000, 0x400000, 0x80000 and
        // 0x100000 add a list. 0x40000 and 0x400000 share the spx list, so setting both appends it
        // twice.
        for (int bit = 0; bit < 32; bit++) {
            int bitValue;
            if ((bitValue = options & 1 << bit) != 0) {
                switch (bitValue) {
                    case 262144:
                    case 4194304: {
                        short[] ids;
                        // With no current map an empty list is still sent, so the field is always
                        // present once its bit is set.
                        if (currentMap == null) {
                            ids = new short[0];
                        } else {
                            ids = findUnusedCacheKeys();
                        }
                        url = url + "&spx=" + GameUtils.encodeBase64Like(ids);
                        // An empty list clears the matching bit in the static flags, so that list
                        // is not requested again until the bit is set once more.
                        if (ids.length <= 0) {
                            flags &= ~bitValue;
                        }
                        break;
                    }
                    case 524288: {
                        short[] ids;
                        if (currentMap == null) {
                            ids = new short[0];
                        } else {
                            ids = currentMap.collectNewTileIds();
                        }
                        url = url + "&fra=" + GameUtils.encodeBase64Like(ids);
                        if (ids.length <= 0) {
                            flags &= ~bitValue;
                        }
                        break;
                    }
                    case 1048576: {
                        short[] ids;
                        if (currentMap == null) {
                            ids = new short[0];
                        } else {
                            ids = TileMap.buildTileList(currentMap.tileIds, currentMap.tileVariants);
                        }
                        url = url + "&i=" + GameUtils.encodeBase64Like(ids);
                        if (ids.length <= 0) {
                            flags &= ~bitValue;
                        }
                        break;
                    }
                }
            }
        }
        return url;
    }

    /**
     * Always sends b=16384 together with the given ids as the npc list. npcFlags does not reach
     * the request.
     */
    public static String buildNpcUrl(short[] ids, int npcFlags) {
        String base = "r=13&pid=" + playerId + "&pwd=" + "&b=" + 16384 + "&map=" + mapId
                + "&t=" + killCount;
        String url;
        return url = base + "&npc=" + GameUtils.encodeBase64Like(ids);
    }

    /**
     * Records the requested type in MainCanvas.lastSlot before returning. The request always
     * carries sort 0 and page size 20. Needs localPlayer to be set.
     */
    public static String buildItemListUrl(byte type, byte sortA, byte page, byte sortB, int filter) {
        MainCanvas.lastSlot = type;
        return "r=40&pid=" + localPlayer.id + "&type=" + type + "&sort=" + 0
                + "&page=" + page + "&psize=" + 20 + "&f=" + filter;
    }

    /**
     * Same shape as the item list request but with r=55, and the filter is always sent as 0.
     */
    public static String buildSortedListUrl(byte type, byte sortA, byte page, byte sortB, int filter) {
        MainCanvas.lastSlot = type;
        return "r=55&pid=" + localPlayer.id + "&type=" + type + "&sort=" + 0
                + "&page=" + page + "&psize=" + 20 + "&f=" + 0;
    }

    /**
     * A null attachment yields null, not a URL, so callers must check the result. Needs
     * localPlayer to be set.
     */
    public static String buildAttachmentUrl(ItemState att) {
        if (att == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer().append("r=21&pid=").append(localPlayer.id)
                .append("&att=");
        ItemState source = att;
        // numeric fields packed big-endian into 30 bytes
        byte[] data;
        (data = new byte[30])[0] = (byte) (0xff & source.bonusA >> 24);
        data[1] = (byte) (0xff & source.bonusA >> 16);
        data[2] = (byte) (0xff & source.bonusA >> 8);
        data[3] = (byte) (0xff & source.bonusA);
        data[4] = (byte) (0xff & source.bonusB >> 24);
        data[5] = (byte) (0xff & source.bonusB >> 16);
        data[6] = (byte) (0xff & source.bonusB >> 8);
        data[7] = (byte) (0xff & source.bonusB);
        data[8] = (byte) (0xff & source.cost >> 24);
        data[9] = (byte) (0xff & source.cost >> 16);
        data[10] = (byte) (0xff & source.cost >> 8);
        data[11] = (byte) (0xff & source.cost);
        data[12] = (byte) (0xff & source.rewardA >> 24);
        data[13] = (byte) (0xff & source.rewardA >> 16);
        data[14] = (byte) (0xff & source.rewardA >> 8);
        data[15] = (byte) (0xff & source.rewardA);
        data[16] = (byte) (0xff & source.rewardB >> 24);
        data[17] = (byte) (0xff & source.rewardB >> 16);
        data[18] = (byte) (0xff & source.rewardB >> 8);
        data[19] = (byte) (0xff & source.rewardB);
        data[20] = (byte) (0xff & source.rewardC >> 24);
        data[21] = (byte) (0xff & source.rewardC >> 16);
        data[22] = (byte) (0xff & source.rewardC >> 8);
        data[23] = (byte) (0xff & source.rewardC);
        data[24] = (byte) (0xff & source.style);
        data[25] = (byte) (0xff & source.maxWidth >> 24);
        data[26] = (byte) (0xff & source.maxWidth >> 16);
        data[27] = (byte) (0xff & source.maxWidth >> 8);
        data[28] = (byte) (0xff & source.maxWidth);
        data[29] = (byte) source.quantity;
        StringBuffer buffer2 = buffer.append(GameUtils.toHex(data))
                .append("&msg=");
        ItemState source2 = att;
        String text;
        // Label, value and url are joined with newlines and then hex-encoded. A newline inside any
        // of them would shift the fields on the receiving side.
        return buffer2.append(GameUtils.hexEncodeUtf8(text = source2.label + "\n"
                + source2.value + "\n" + source2.url)).toString();
    }

    public static String buildPageRequestUrl(int page, byte type) {
        String url;
        return url = "r=20&pid=" + localPlayer.id + "&page=" + page
                + "&psize=" + 10 + "&type=" + type;
    }

    public static String buildSearchUrl(String slot) {
        String url;
        return url = "r=77&pid=" + localPlayer.id + "&sl=" + slot;
    }

    public static String buildShopUrl(int shopId) {
        String url;
        return url = "r=80&pid=" + localPlayer.id + "&shop=" + shopId;
    }

    public static String buildStoreUrl(int storeId) {
        String url;
        return url = "r=42&pid=" + localPlayer.id + "&store=" + storeId;
    }

    /**
     * The four bytes are sent with each pair swapped: B, A, D, C. For example, inputs 1,2,3,4 are
     * sent as hex 02010403.
     */
    public static String buildVerifyUrl(byte byteA, byte byteB, byte byteC, byte byteD) {
        byte[] data;
        (data = new byte[4])[0] = byteB;
        data[1] = byteA;
        data[2] = byteD;
        data[3] = byteC;
        String url;
        return url = "r=67&v=" + "14735" + "&hs=" + hashSeed + "&cp=" + channelId
                + "&rop=" + "10"
                + "&d=" + GameUtils.toHex(data);
    }

    public static String buildLoginUrl2() {
        // The pending text is converted to UTF bytes and then hex-encoded, so it travels as plain
        // hex digits.
        String encodedName = GameUtils.toHex(GameUtils.toUtfBytes(MainCanvas.pendingText, true));
        // The first four choice indices are sent in the same pair-swapped order as the verify
        // request. Each one is cut to its low byte.
        byte first = (byte) MainCanvas.choiceIndices[0];
        byte second = (byte) MainCanvas.choiceIndices[1];
        byte third = (byte) MainCanvas.choiceIndices[2];
        byte fourth = (byte) MainCanvas.choiceIndices[3];
        byte[] data;
        (data = new byte[4])[0] = second;
        data[1] = first;
        data[2] = fourth;
        data[3] = third;
        String url;
        return url = "r=63&uid=" + GameUtils.forumUrl + "&un="
                + userName + "&cn=" + encodedName + "&d=" + GameUtils.toHex(data);
    }

    public static String buildAuthUrl(int pid, String password) {
        String url;
        // userName and password are added as they are, without hex encoding.
        return url = "r=64&pid=" + pid + "&un=" + userName + "&pwd=" + password;
    }

    public static String buildOpUrl(byte op, int id) {
        return "r=22&pid=" + localPlayer.id + "&op=" + op + "&id=" + id;
    }

    /**
     * Returns an empty string for empty text or when UTF-8 encoding fails, so the msg field is
     * then sent empty.
     */
    private static String encodeMessage(String text) {
        if (text.length() <= 0) {
            return "";
        }
        Object placeholder = null;
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception ex) {
            return "";
        }
        String url;
        return url = GameUtils.toHex(GameUtils.encodeUtf8Bytes(bytes));
    }

    /**
     * The pending message is sent once and then cleared. A second call sends an empty msg unless a
     * new message has been set in between.
     */
    public static String buildPartyUrl(TurnPlanner planner, Vector actions) {
        String encoded = Command2.encodeCommands(actions == null ? null : actions.elements());
        String url = "r=30" + "&bid=" + planner.lastResult + "&pid=" + playerId +
                "&rnd=" + planner.turn + "&p=" + encoded + "&msg=" + encodeMessage(pendingMessage);
        pendingMessage = "";
        return url;
    }

    public static String buildBattleUrl(TurnPlanner planner, int groupId) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("r=");
        buffer.append(33);
        buffer.append("&pid=");
        buffer.append(playerId);
        // When planner mode is 1, only the battle id is sent. Otherwise actions, state, seed,
        // counters and the local player's hp/mp are sent. planner is dereferenced here, so the
        // later null checks never see null.
        if (planner.mode == 1) {
            buffer.append("&bid=");
            buffer.append(planner == null ? 0 : planner.lastResult);
        } else {
            Vector actions;
            String encoded = Command2.encodeCommands((actions = planner.collectActions()).elements());
            buffer.append("&mgid=");
            buffer.append(groupId);
            buffer.append("&bs=");
            byte stateCode;
            if (planner == null) {
                stateCode = 1;
            } else {
                TurnPlanner copy = planner;
                // The state code falls back to 1 only if planner is null.
                stateCode = planner.state;
            }
            buffer.append(stateCode);
            buffer.append("&p=");
            buffer.append(encoded);
            buffer.append("&seed=");
            buffer.append(planner.seed);
            buffer.append("&hp=");
            buffer.append(planner.hitCount);
            buffer.append("&mp=");
            buffer.append(planner.killCount);
            buffer.append("&ehp=");
            buffer.append(localPlayer.hp);
            buffer.append("&emp=");
            buffer.append(localPlayer.mp);
        }
        return buffer.toString();
    }

    public static String buildRmbUrl(int type, int rmb) {
        String base = "r=87" + "&pid=" + localPlayer.id;
        String withRmb = base + "&rmb=" + rmb;
        String url;
        return url = withRmb + "&type=" + type;
    }

    public static String buildTeamUrl(int teamId) {
        String base = "r=41" + "&pid=" + localPlayer.id;
        String url;
        return url = base + "&tid=" + teamId;
    }

    /**
     * The name is optional. When given, it is hex-encoded UTF. localPlayer must be set because its
     * cid is read.
     */
    public static String buildGuildUrl(int page, int type, int blg, String name) {
        String url = "r=84&cid=" + localPlayer.cid + "&page=" + page + "&type="
                + type + "&blg=" + blg;
        if (name != null) {
            url += "&name=" + GameUtils.toHex(GameUtils.toUtfBytes(name, true));
        }
        return url;
    }

    public static String buildStatusUrl() {
        String url;
        return url = "r=59&v=" + "14735" + "&hs=" + hashSeed + "&cp="
                + channelId;
    }

    public static String buildRankUrl(int cid, int page, int rank, int level) {
        String url;
        return url = "r=85&page=" + page + "&cid=" + cid + "&rank=" + rank + "&level=" + level;
    }

    public static String buildTypeUrl(int type, int cid) {
        String url;
        return url = "r=83&type=" + type + "&cid=" + cid + "&pid=" + playerId;
    }

    /**
     * A battleId of 0 first queues an op-50 command. Its last value is count when count is
     * positive, otherwise battleId, which is 0.
     */
    public static String buildFightUrl(int battleId, int count, short code) {
        Object placeholder = null;
        int localId = localPlayer.id;
        if (battleId == 0) {
            Command2 command;
            if (count <= 0) {
                command = Command2.newOp50((byte) 0, code, localId, battleId);
            } else {
                command = Command2.newOp50((byte) 0, code, localId, count);
            }
            Command2.commands.addElement(command);
        }
        // All queued commands are drained into the request and then every command is cleared, so
        // commands are never sent twice.
        String encoded = Command2.drainEncoded(true);
        Command2.clearAll();
        String encodedCopy = encoded;
        String url = "r=32" + "&pid=" + playerId + "&bid=" + battleId + "&map=" +
                mapId + "&t=" + killCount + "&b=" + getCacheFlags();
        if (encodedCopy != null) {
            url = url + "&d=" + encodedCopy;
        }
        // As in the party request, the pending message goes out once and is then reset.
        String fullUrl = url + "&msg=" + encodeMessage(pendingMessage);
        pendingMessage = "";
        String unusedCopy = fullUrl;
        return fullUrl;
    }

    public static String buildInfoUrl() {
        String url;
        return url = "r=56&pid=" + playerId;
    }

    public static String buildPetUrl(int tid, int petId) {
        String url;
        return url = "r=43&pid=" + playerId + "&petid=" + petId + "&tid="
                + tid;
    }

    public static String buildFindUrl(String slot, byte type) {
        String url;
        return url = "r=92&pid=" + localPlayer.id + "&sl=" + slot + "&type="
                + type;
    }

    /**
     * Page size is fixed at 15. extra is not sent.
     */
    public static String buildItemUrl(int type, int itemId, int page, int extra) {
        String url;
        return url = "r=95&pid=" + localPlayer.id + "&type=" + type + "&itemid=" + itemId
                + "&page=" + page + "&psize=" + 15;
    }

    /**
     * Page size is fixed at 30. The name is hex-encoded UTF and only added when it is not null.
     */
    public static String buildValueUrl(int type, int value, String name, int page, int extra) {
        String url;
        url = "r=93&pid=" + localPlayer.id + "&type=" + type + "&value=" + value
                + "&page=" + page + "&psize=" + 30;
        if (name != null) {
            url += "&name=" + GameUtils.toHex(GameUtils.toUtfBytes(name, true));
        }
        return url;
    }

    public static String buildMonsterUrl(byte op, int mid, int count) {
        String url = "r=94&pid=" + localPlayer.id + "&op=" + op + "&mid="
                + mid;
        // cnt is sent only for a positive count.
        if (count > 0) {
            url += "&cnt=" + count;
        }
        return url;
    }

    public static String buildHideUrl(int hid, byte type) {
        String url;
        return url = "r=96&pid=" + localPlayer.id + "&hid=" + hid + "&type=" + type;
    }

    /**
     * d is added only when detail is not null; an empty string still adds "&d=". t always comes
     * last.
     */
    public static String buildBuyUrl(int shopId, String detail) {
        String url = "r=97" + "&pid=" + localPlayer.id + "&map="
                + mapId + "&shop=" + shopId + "&b=" + getCacheFlags();
        if (detail != null) {
            url += "&d=" + detail;
        }
        url += "&t=" + killCount;
        String text;
        return text = url;
    }

    /**
     * The request always names shop 28, whatever id is passed.
     */
    public static String buildShopListUrl(int unusedId) {
        String url;
        return url = "r=98" + "&pid=" + localPlayer.id + "&map=" + mapId + "&shop=" + 28;
    }

    /**
     * Reply layout: one ignored byte, then a signed short code. A negative code is followed by a
     * UTF message, which goes to the status text, and the code is returned. Otherwise an int id
     * and an int timestamp follow. Any read failure, including a short reply, returns -1.
     */
    public static int parseResponse(byte[] data) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            dataStream.readByte();
            short code;
            if ((code = dataStream.readShort()) < 0) {
                GameUtils.statusText = dataStream.readUTF();
                return code;
            }
            currentId = dataStream.readInt();
            int timestamp;
            // The timestamp is stored before the id is returned.
            setLastTimestamp(timestamp = dataStream.readInt());
            return currentId;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Same header as the response parser. On error the message is also appended to the caller's
     * buffer. On success the non-negative code is returned, not the id.
     */
    public static int parseStatus(byte[] data, StringBuffer buffer) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        try {
            dataStream.readByte();
            short code;
            if ((code = dataStream.readShort()) < 0) {
                GameUtils.statusText = dataStream.readUTF();
                buffer.append(GameUtils.statusText);
                return code;
            }
            dataStream.readInt();
            return code;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * A count of zero or below reads nothing more. Because the count is a signed byte, at most 127
     * entries can be read.
     */
    private static void readAttachments(DataInputStream inputStream, Vector targetList) throws IOException {
        byte count = inputStream.readByte();
        if (count < 0) {
            return;
        }
        if (count == 0) {
            return;
        }
        for (int index1 = 0; index1 < count; index1++) {
            ItemState item;
            (item = new ItemState()).offsetX = inputStream.readInt();
            item.offsetY = inputStream.readInt();
            item.kind = inputStream.readUTF();
            item.value = inputStream.readUTF();
            item.url = inputStream.readUTF();
            item.bonusA = inputStream.readInt();
            item.bonusB = inputStream.readInt();
            item.cost = inputStream.readInt();
            item.rewardA = inputStream.readInt();
            item.rewardB = inputStream.readInt();
            item.rewardC = inputStream.readInt();
            item.maxWidth = inputStream.readInt();
            item.quantity = inputStream.readShort();
            item.flags = inputStream.readByte();
            // This long is read only to keep the stream aligned. Its value is discarded.
            inputStream.readLong();
            item.timestamp = inputStream.readLong();
            ItemState itemCopy = item;
            // A non-zero byte means an owner item record follows, which uses the same layout as
            // readItem.
            byte hasOwner = inputStream.readByte();
            if (hasOwner != 0) {
                itemCopy.owner = readItem(inputStream);
            }
            targetList.addElement(itemCopy);
        }
    }

    /**
     * Field order must match the sender exactly. Each kind case reads a different tail, and any
     * other kind reads nothing past the common fields.
     */
    private static Item2 readItem(DataInputStream inputStream) throws IOException {
        byte kind;
        if (inputStream == null) {
            return null;
        }
        Item2 item = new Item2();
        // The id is read as unsigned, so values up to 65535 stay positive.
        item.itemId = GameUtils.unsignedShort(inputStream.readShort());
        item.iconIndex = inputStream.readShort();
        item.name = inputStream.readUTF();
        item.description = inputStream.readUTF();
        item.rarity = inputStream.readByte();
        item.timeUnit = inputStream.readByte();
        item.slotIndex = inputStream.readByte();
        item.price = inputStream.readInt();
        item.level = inputStream.readByte();
        item.quality = inputStream.readByte();
        // raw is a signed short, so -1 means no expiry. When timeUnit is 27 it counts days into
        // the past; otherwise it counts minutes into the future. For example, raw 5 in minutes
        // gives now + 300000 ms.
        long raw = inputStream.readShort();
        if (raw == -1L) {
            item.expiresAt = -1L;
        } else if (item.timeUnit == 27) {
            item.expiresAt = System.currentTimeMillis() - raw * 86400000L;
        } else {
            item.expiresAt = System.currentTimeMillis() + raw * 60000L;
        }
        kind = item.getKind();
        // amount defaults to 1. Only kinds 4 and 5 read a real amount, as an unsigned byte from 0
        // to 255.
        item.amount = 1;
        switch (kind) {
            case 1:
                item.statA = inputStream.readByte();
                item.statB = inputStream.readShort();
                item.statC = inputStream.readByte();
                item.statD = inputStream.readShort();
                // For kind 1 only, statE is stored offset by 72. A byte of 0 becomes 72 and 255
                // becomes 327.
                item.statE = (short) (GameUtils.unsignedByte(inputStream.readByte()) + 72);
                item.statF = inputStream.readByte();
                item.statG = inputStream.readByte();
                item.valueA = inputStream.readShort();
                item.valueB = inputStream.readShort();
                item.valueC = inputStream.readShort();
                item.valueD = inputStream.readShort();
                item.valueE = inputStream.readShort();
                item.valueF = inputStream.readShort();
                item.extraA = inputStream.readByte();
                item.extraB = inputStream.readShort();
                item.extraC = inputStream.readByte();
                item.extraD = inputStream.readShort();
                item.flagA = inputStream.readByte();
                item.flagB = inputStream.readByte();
                item.flagC = inputStream.readByte();
                item.flagD = inputStream.readByte();
                item.rangeA = inputStream.readShort();
                item.rangeB = inputStream.readShort();
                // rangeC and rangeText are present on the wire only when rangeB is positive.
                // Reading them otherwise would misalign every later field.
                if (item.rangeB > 0) {
                    item.rangeC = inputStream.readByte();
                    item.rangeText = inputStream.readUTF();
                }
                item.tailA = inputStream.readShort();
                item.tailB = inputStream.readByte();
                item.tailC = inputStream.readShort();
                item.tailD = inputStream.readByte();
                item.tailE = inputStream.readShort();
                item.tailF = inputStream.readShort();
                item.tailG = inputStream.readByte();
                break;
            case 2:
                item.statA = inputStream.readByte();
                item.statB = inputStream.readShort();
                item.statC = inputStream.readByte();
                item.statD = inputStream.readShort();
                item.statE = GameUtils.unsignedByte(inputStream.readByte());
                item.statF = inputStream.readByte();
                item.statG = inputStream.readByte();
                item.valueA = inputStream.readShort();
                item.valueB = inputStream.readShort();
                item.valueC = inputStream.readShort();
                item.valueD = inputStream.readShort();
                item.valueE = inputStream.readShort();
                item.valueF = inputStream.readShort();
                item.extraA = inputStream.readByte();
                item.extraB = inputStream.readShort();
                item.extraC = inputStream.readByte();
                item.extraD = inputStream.readShort();
                item.flagA = inputStream.readByte();
                item.flagB = inputStream.readByte();
                item.flagC = inputStream.readByte();
                item.flagD = inputStream.readByte();
                item.rangeA = inputStream.readShort();
                item.rangeB = inputStream.readShort();
                if (item.rangeB > 0) {
                    item.rangeC = inputStream.readByte();
                    item.rangeText = inputStream.readUTF();
                }
                item.tailA = inputStream.readShort();
                item.tailB = inputStream.readByte();
                item.tailC = inputStream.readShort();
                item.tailH = inputStream.readShort();
                break;
            case 3:
                item.statA = inputStream.readByte();
                item.statB = inputStream.readShort();
                item.statC = inputStream.readByte();
                item.statD = inputStream.readShort();
                // Kind 3 reads extraF before statE, unlike kinds 1 and 2. It also has no rangeB,
                // and ends with tailD to tailG.
                item.extraF = inputStream.readByte();
                item.statE = GameUtils.unsignedByte(inputStream.readByte());
                item.statF = inputStream.readByte();
                item.statG = inputStream.readByte();
                item.valueA = inputStream.readShort();
                item.valueB = inputStream.readShort();
                item.valueC = inputStream.readShort();
                item.valueD = inputStream.readShort();
                item.valueE = inputStream.readShort();
                item.valueF = inputStream.readShort();
                item.extraA = inputStream.readByte();
                item.extraB = inputStream.readShort();
                item.extraC = inputStream.readByte();
                item.extraD = inputStream.readShort();
                item.flagA = inputStream.readByte();
                item.flagB = inputStream.readByte();
                item.flagC = inputStream.readByte();
                item.flagD = inputStream.readByte();
                item.rangeA = inputStream.readShort();
                item.tailD = inputStream.readByte();
                item.tailE = inputStream.readShort();
                item.tailF = inputStream.readShort();
                item.tailG = inputStream.readByte();
                break;
            case 4:
                item.statA = inputStream.readByte();
                item.statB = inputStream.readShort();
                item.statC = inputStream.readByte();
                item.statD = inputStream.readShort();
                item.amount = GameUtils.unsignedByte(inputStream.readByte());
                item.extraE = inputStream.readByte();
                item.extraF = inputStream.readByte();
                break;
            case 5:
                item.amount = GameUtils.unsignedByte(inputStream.readByte());
                break;
        }
        return item;
    }

    /**
     * A negative count returns null, not an empty list. A count of zero returns an empty list
     * without linking object groups.
     */
    private static Vector readItemList(DataInputStream inputStream) throws IOException {
        Vector vector = new Vector<>();
        byte count = inputStream.readByte();
        if (count < 0) {
            return null;
        }
        if (count == 0) {
            return vector;
        }
        for (int index1 = 0; index1 < count; index1++) {
            Item2 item;
            // Null items are skipped, so the list can be shorter than the count.
            if ((item = readItem(inputStream)) != null) {
                vector.addElement(item);
            }
        }
        // Groups are linked only after every item in the list has been read.
        linkObjectGroups();
        return vector;
    }

}
