package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataLoader {

    public static byte mode = 0;
    public static int bufferSize = 4096;
    public static int bufferSize2 = 2048;
    public static byte mode2 = 0;
    public static Unit localPlayer = null;
    public static Hashtable cacheTable = new Hashtable();
    public static int[] indexTable = null;
    private static byte[] flags2 = null;
    public static Hashtable frames;
    public static Hashtable frameCache;
    public static short[] shortBuffer;
    public static byte[] byteBuffer;
    public static int currentId = -1;
    public static Vector pending = null;
    public static Vector itemList = null;
    public static Vector emptyList = new Vector();
    public static byte mode3 = 0;
    public static int dataSize;
    public static short health;
    public static short mana;
    private static int bonusTimer;
    public static int lastUpdate = 0;
    public static TileMap currentMap;
    private static short[] aniIndex = null;
    public static byte[][] byteTables = null;
    public static int playerId = 0;
    public static int activeSlot = -1;
    public static String footerText = "";
    public static boolean busy = false;
    private static int menuIndex = 0;
    public static int activeSlot2 = -1;
    public static Unit leader = null;
    public static Unit auxPlayer = null;
    public static Hashtable cache = new Hashtable();
    private static int cacheThreshold = 15000;
    public static int mapId = -1;
    public static Crypto network = new Crypto();
    public static String currentUrl = "";
    static String pendingMessage = "";
    public static boolean blocked = false;
    public static long lastPollTime = 0L;
    public static int killCount = 0;
    public static String[] nameTable = null;
    public static Unit[] players;


    /**
     * Parses the periodic sync reply. Fields are read in strict wire order, so reordering any read
     * misaligns every later field. Returns a negative server status on error, 6 on any parse
     * failure, 11 to request an immediate refresh, 1035 when the local player is dead in a special
     * or blocked state, 27 after queuing a follow-up update, and 0 otherwise.
     */
    public static int handleSyncResponse(byte[] data, StringBuffer notifyMsg) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // 协议头：1字节
            dis.readByte();
            short serverStatus;

            // 读取服务器状态码，负数表示出错
            if ((serverStatus = dis.readShort()) < 0) {
                dis.readInt();                             // 读取4字节整数,未用,读取掉
                String errorHint;
                if ((errorHint = dis.readUTF()) != null && !errorHint.equals("")) {  //读取错误提示文字
                    MainCanvas.postText(GameUtils.text(328), "x" + errorHint);  //弹出错误信息
                }
                return serverStatus;
            }

            // 读个未用整形，读取掉
            dis.readInt();

            byte refresh = dis.readByte();

            short actionPower;
            actionPower = dis.readShort();

            int hellClearCount;
            hellClearCount = dis.readInt();

            // 指令列表
            byte[] nums = new byte[dis.readShort()];
            dis.read(nums);
            Command2[] battleCommands = Command2.parseCommands(nums);

            //读取物品
            Vector fieldItems;
            Enumeration fieldItemsEnum = (fieldItems = DataLoader.readItemList(dis)).elements();
            while (fieldItemsEnum.hasMoreElements()) {
                Item2 bitmap2;
                if ((bitmap2 = (Item2) fieldItemsEnum.nextElement()) != null) {
                    addItem(bitmap2);
                }
            }

            byte nullFlg;
            // Only a positive flag byte is followed by health, mana and timer; otherwise none of
            // those fields are on the wire, and the timer is cleared so the later bonus check does
            // not fire on a stale value.
            if (((int) (nullFlg = dis.readByte())) > 0) {
                health = dis.readShort();
                mana = dis.readShort();
                bonusTimer = dis.readInt();
            } else {
                bonusTimer = 0;
            }

            int targetMonster = 0;
            int targetMonsterHp;

            // The max-hp, value and target fields follow only when this int is positive, so a zero
            // or negative value means three fewer ints in the stream.
            if ((targetMonsterHp = dis.readInt()) > 0) {
                int targetHpMax = dis.readInt();
                int targetMonsterMcAk = dis.readInt();

                Unit twin;
                // 目标与本方副体一致时更新其数值
                if (localPlayer.hasTwin() && (twin = (Unit) localPlayer.twin).id == targetMonsterHp) {
                    twin.setField((byte) 29, targetHpMax);
                    twin.setField((byte) 80, targetMonsterMcAk);
                }
                targetMonster = dis.readInt();
            }

            // Messages are built before the commands run, so they describe the state reported by
            // the server rather than the state after execution.
            appendStatusMessages(notifyMsg, hellClearCount, targetMonster, battleCommands);

            // Captured before execution so an increase caused by the commands can be detected
            // afterwards and raise the busy flag.
            byte oldAux = localPlayer.aux;
            for (int bi = 0; bi < battleCommands.length; bi++) {
                Command2 command;
                if ((command = battleCommands[bi]) != null) {
                    command.execute();
                }
            }

            // Executing commands may clear localPlayer, so it is checked again before copying
            // stats.
            if (localPlayer == null) {
                return 11;
            }
            copyStats(localPlayer, localPlayer.twin);

            if (localPlayer.aux > oldAux) {
                busy = true;
            }

            // A running bonus timer queues a refresh command and returns 11; the dead-state and
            // action-power checks below are skipped for this reply.
            if (bonusTimer > 0) {
                int refreshValue = TileMap.withFlagBit(localPlayer.refValue, (byte) 0);
                Command2 _command = Command2.newOp4((byte) 10, (byte) 10, localPlayer.id, refreshValue);
                Command2.commandQueue.addElement(_command);
                return 11;
            }

            if (isSpecialState() && localPlayer.hp <= 0) {
                return 1035;
            } else if (blocked && localPlayer.hp <= 0) {
                return 1035;
            }


            // With refresh set, the action power is still recorded, but no follow-up request is
            // queued.
            if (refresh == 1) {
                if (serverStatus == 1) {
                    if (actionPower > 0) {
                        activeSlot2 = actionPower;
                    }
                }
                return 11;
            } else {
                if (serverStatus == 1) {
                    if (actionPower > 0) {
                        activeSlot2 = actionPower;
                        try {

                            // Short pause before queuing the follow-up update; an interrupted
                            // sleep is ignored.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }

                        // 改成发送更新消息进行更新
                        Command2 _command = Command2.newOp50((byte) 0, (short) -5, localPlayer.id, -1);
                        Command2.commandQueue.addElement(_command);
                        // Zeroing the last action time lets the next heartbeat poll without
                        // waiting out its interval.
                        MainCanvas.lastActionTime = 0; // 马上更新服务器
                        return 27;
                    }
                }
            }

            return 0;
        } catch (Exception e) {
            return 6;
        }
    }

    /**
     * True only when the pattern index for activeSlot2 is non-negative, within flags2, and the
     * flag there is positive; a null flags2 gives false.
     */
    public static boolean hasSlotFlag() {
        int index;
        if ((index = DataLoader.getPatternSize(activeSlot2)) < 0) {
            return false;
        }
        if (flags2 != null && index < flags2.length) {
            if (flags2[index] > 0) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Reads a status short, then a count of units, each followed by one bits byte. Null units from
     * readUnit are skipped, but their bits byte is then not read, so the stream position depends
     * on readUnit. Every path returns 10.
     */
    public static int parseItemList(byte[] data, Vector result2) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();

            short hint;
            // The error text is read and discarded, so the caller cannot tell an error from
            // success by the return value.
            if ((hint = dis.readShort()) < 0) {
                dis.readUTF();
                return 10;
            } else {
                short count = dis.readShort();

                for (int i = 0; i < count; i++) {
                    Unit2 equip;
                    if ((equip = Unit2.readUnit(dis, (byte) 3)) != null) {
                        equip.bits = dis.readByte();
                        result2.addElement(equip);
                    }
                }

                return 10;
            }
        } catch (IOException ioe) {
            return 10;
        }
    }

    /**
     * Each record is an int id, a UTF label and an int packed value, read in that order. Any IO
     * error keeps the records appended so far in the vector.
     */
    public static int loadItems(byte[] data, Vector summons) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short hint;

            if ((hint = dis.readShort()) < 0) {
                dis.readUTF();
                return 10;
            } else {
                short count = dis.readShort();

                for (int i = 0; i < count; i++) {
                    Unit2 equip = new Unit2();
                    equip.id = dis.readInt();

                    equip.label = dis.readUTF();

                    equip.packedInfo = dis.readInt();
                    summons.addElement(equip);
                }

                return 10;
            }
        } catch (IOException ioe) {
            return 10;
        }
    }

    /**
     * A negative count puts the server message into title and leaves picture untouched. Otherwise
     * picture is replaced by exactly two elements: the titles array at index 0 and the matching
     * ints at index 1.
     */
    public static int parseStringTable(byte[] data, Vector picture, StringBuffer title) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short hint;

            if ((hint = dis.readShort()) < 0) {
                title.append(dis.readUTF());
                return 0;
            } else {
                // The count short doubles as the array length; on a read failure the arrays are
                // dropped and picture keeps its earlier contents.
                String[] _titles = new String[hint];
                int[] _pictures = new int[hint];

                for (int i = 0; i < hint; i++) {
                    _pictures[i] = dis.readInt();
                    _titles[i] = dis.readUTF();
                }

                picture.removeAllElements();
                picture.addElement(_titles);
                picture.addElement(_pictures);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Reads the server list. The first byte must equal 59, else -11. A non-positive count carries
     * a device name; -45 also carries footer text. Zero returns -11; other negatives are returned
     * as the result code. Success returns 1, and a parse error returns -5.
     */
    public static int countZones(byte[] data) {
        if (data == null) {
            return -11;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            byte ver = dis.readByte();
            if (ver != 59) {
                return -11;
            }
            // 服务器个数
            byte serverCount = dis.readByte();
            if (serverCount <= 0) {
                MainCanvas.deviceName = dis.readUTF();
                if (serverCount == -45)
                    footerText = dis.readUTF();
                if (serverCount == 0)
                    return -11;

                return (int) serverCount;
            }
            String[] serverTitles = new String[serverCount];
            String[] serverUrls = new String[serverCount];
            String[] accountNames = new String[serverCount];

            for (int i = 0; i < serverCount; i++) {
                serverTitles[i] = dis.readUTF();
                serverUrls[i] = dis.readUTF();
                accountNames[i] = dis.readUTF();
            }
            // The three arrays are published only after every entry is read, so a truncated list
            // leaves the previous server lists in place.
            GameUtils.serverNames = serverTitles;
            GameUtils.serverUrls = serverUrls;
            GameUtils.accounts = accountNames;
        } catch (Exception exception) {

            return -5;
        }
        return 1;
    }


    /**
     * Builds the leader unit from the stream. An error status is returned shifted left by 8, so -1
     * becomes -256. A parse failure returns -1280.
     */
    public static int parsePlayerInfo(byte[] data) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short hint;

            if ((hint = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return hint << 8;
            } else {
                Unit2 bitmap2 = Unit2.readUnit(dis, (byte) 3);
                Unit monster = new Unit();
                monster.id = bitmap2.id;
                monster.copyAll(bitmap2);
                monster.copyDisplay(bitmap2);
                monster.fame = dis.readInt();
                monster.refKind = dis.readByte();
                monster.coins = dis.readInt();

                monster.name = dis.readUTF();
                monster.hitBonus = dis.readInt();
                monster.evadeBonus = dis.readInt();
                Inventory inventory = new Inventory(monster);
                Vector vector;
                // A null item list is treated as empty, so the inventory is always attached.
                if ((vector = readItemList(dis)) == null) {
                    vector = new Vector();
                }
                inventory.addAll(vector);
                // leader is assigned only after the whole record parses, so a failure partway
                // through leaves the previous leader.
                leader = monster;
                monster.info = inventory;
            }
            return 0;
        } catch (Exception exception) {
            return -1280;
        }
    }

    public static int parseInventoryItem(byte[] data, Vector out) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short hint;

            // Errors are encoded as 0x10 OR-ed with the status shifted left by 8; for example, -2
            // gives 0xFFFFFE10.
            if ((hint = dis.readShort()) < 0) {
                dis.readUTF();
                return 0x10 | hint << 8;
            } else {
                int unitID = dis.readInt();
                String infoStr = dis.readUTF();
                int valueClass = dis.readInt();
                byte flags = dis.readByte();
                byte auxValue = dis.readByte();

                Unit2 m = new Unit2();

                m.id = unitID;

                m.label = infoStr;

                m.unpackFlags(flags);
                m.packedInfo = valueClass;

                // The layer must be set from the packed value before buildFrame runs below.
                m.setLayer((byte) m.readPacked((byte) 2, false));

                // Requests garbage collection before allocating the frame for the new unit.
                System.gc();

                m.frame = m.buildFrame(true);

                m.aux = auxValue;

                out.addElement(m);
                // The parsed unit's id becomes the player id sent by later heartbeats.
                DataLoader.playerId = unitID;

                return 19;

            }
        } catch (Exception exception) {
            return 15;
        }
    }

    /**
     * Removes every unit with the given id. removeElement runs while a Vector enumeration is live;
     * the return value is 0 for success and parse failure alike.
     */
    public static int removeItemById(byte[] data, Vector result2) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            dis.readByte();

            short status;
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return 0x10 | status << 8;
            } else {
                int itemId = dis.readInt();

                Enumeration items = result2.elements();
                while (items.hasMoreElements()) {
                    Unit2 unit;
                    if ((unit = (Unit2) items.nextElement()) != null && unit.id == itemId) {
                        result2.removeElement(unit);
                    }
                }
                return 0;
            }
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * activeSlot takes the parseRecords result even when it is negative; itemList is replaced only
     * on success. The return value is always 10.
     */
    public static int parseObjectList(byte[] data, StringBuffer message) {
        Vector records = new Vector();
        if ((activeSlot = parseRecords(data, records, message)) < 0) {
            return 10;
        } else {
            itemList = records;

            return 10;
        }
    }

    /**
     * On success the parsed unit becomes auxPlayer and is marked hidden; readMonster is called
     * with true, false.
     */
    public static int loadNames(byte[] data, StringBuffer title) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            dis.readByte();

            short soldierCount;
            if ((soldierCount = dis.readShort()) < 0) {
                title.append(dis.readUTF());

                return soldierCount;
            } else {
                (DataLoader.auxPlayer = (Unit) readMonster(dis, true, false)).markHidden(true);

                return 0;
            }
        } catch (Exception exception) {
            return 0;
        }
    }

    private static void applyWidgetUpdates(Hero[] heroes, TileMap map) {
        if (heroes != null) {
            if (map != null) {
                Hero robject;
                Hero oldObject = null;
                for (int i = 0; i < heroes.length; ++i) {
                    if ((robject = heroes[i]) != null && (oldObject = map.getObject(robject.id)) != null) {
                        oldObject.copyFrom(robject);
                    }
                }

                // Uses the last map object matched in the loop, or null if nothing matched,
                // together with the local player's mode.
                Step.instance = interactWith(oldObject, DataLoader.localPlayer.mode);
            }
        }
    }

    /**
     * Copies display data onto already cached units only; unknown ids are ignored. A null or empty
     * array returns -3.
     */
    private static int mergeItems(Unit2[] units) {
        if (units == null) {
            return -3;
        } else if (units.length == 0) {
            return -3;
        } else {
            Unit2 incoming;
            Unit2 cached;
            for (int i = 0; i < units.length; ++i) {
                if ((incoming = units[i]) != null && (cached = DataLoader.getObject(incoming.id)) != null) {
                    cached.copyDisplay(incoming);
                }
            }

            return 0;
        }
    }

    /**
     * Rebuilds cacheTable from the incoming units plus cached objects whose id is below 10000.
     * Units that are already cached keep their cached instance, which is written back into the
     * array.
     */
    private static int syncItems(Unit2[] units) {
        if (units == null) {
            return -3;
        } else if (units.length == 0) {
            return -3;
        } else {
            Unit2 unit;
            Unit2 cached;
            Hashtable table = new Hashtable();
            for (int i = 0; i < units.length; ++i) {
                boolean isLocal = false;
                Unit2 incoming = units[i];
                if (incoming != null) {
                    if (DataLoader.localPlayer != null) {
                        if (DataLoader.localPlayer.id == incoming.id) {
                            isLocal = true;
                        }
                    }

                    if ((cached = DataLoader.getObject(incoming.id)) != null) {
                        cached.copyAll(incoming);
                        // The local player keeps its cached twin; only other units take the
                        // incoming twin.
                        if (!isLocal) {
                            Sprite2 frame;
                            // 副体形象未变时沿用已加载的帧
                            if (cached.twin != null && incoming.twin != null) {
                                // The twin's loaded frame is reused when its packed value is
                                // unchanged, so the sprite is not rebuilt.
                                if ((frame = cached.twin.frame) != null && cached.twin.packedInfo == incoming.twin.packedInfo) {
                                    incoming.twin.frame = frame;
                                    incoming.syncTwin();
                                    incoming.twin.setPacked(incoming.twin.mode);
                                }
                            }

                            cached.twin = incoming.twin;
                        }

                        incoming = cached;
                        units[i] = cached;
                    }

                    // Links are cleared here and rebuilt by linkObjectGroups at the end.
                    incoming.parent = null;
                    incoming.children = null;
                    table.put(new Integer(incoming.id), incoming);
                }
            }

            Enumeration objects = DataLoader.getObjects();

            while (objects.hasMoreElements()) {
                // Cached objects with ids of 10000 or more are dropped from the new table unless
                // they arrived in this update.
                if ((cached = (Unit2) objects.nextElement()) != null && cached.id < 10000) {
                    table.put(new Integer(cached.id), cached);
                }
            }

            DataLoader.cacheTable = table;
            if (DataLoader.localPlayer != null) {
                if (DataLoader.localPlayer.frame == null) {
                    DataLoader.localPlayer.reset();
                }

                if (HudRenderer.badge == null) {
                    HudRenderer.badge = Sprite2.copyOf(DataLoader.localPlayer.frame);
                }

                if (DataLoader.localPlayer.hasTwin()) {
                    DataLoader.localPlayer.syncTwin();

                    if (DataLoader.localPlayer.twin.frame == null) {
                        DataLoader.localPlayer.twin.frame = DataLoader.localPlayer.twin.buildFrameFromPacked(false);
                    }

                    DataLoader.localPlayer.twin.setPacked(DataLoader.localPlayer.twin.mode);
                }
            }

            // Units still missing a frame or twin frame are queued for prefetch, with request
            // kinds 16 and 64.
            for (int i = 0; i < units.length; ++i) {
                if ((unit = units[i]) != null) {
                    if (unit.frame == null) {
                        Prefetcher.request(16, unit);
                    }

                    if (unit.hasTwin() && unit.twin.frame == null) {
                        Prefetcher.request(64, unit);
                    }
                }
            }

            linkObjectGroups();
            return 0;
        }
    }

    private static int applyStatUpdates(int[][] updates) {
        if (updates == null) {
            return -3;
        } else if (DataLoader.localPlayer == null) {
            return -3;
        } else if (DataLoader.localPlayer.info == null) {
            return -3;
        } else {
            for (int i = 0; i < updates.length; ++i) {
                int[] update;
                // Entries shorter than five ints are skipped: slot, equip slot and three bonuses.
                if ((update = updates[i]) != null && update.length >= 5) {
                    short slot = (short) update[0];
                    Item2 item;
                    if ((item = DataLoader.localPlayer.info.getItem(slot)) != null) {
                        item.equipped = true;
                        item.equipSlot = (short) update[1];
                        item.bonusA = update[2];
                        item.bonusB = update[3];
                        item.bonusC = update[4];
                    }
                }
            }

            return 0;
        }
    }

    public static int sendRequest(String url) {
        DataLoader.currentUrl = url;
        if (url == null) {
            return -3;
        } else {
            StringBuffer buffer = new StringBuffer();
            String url1;
            buffer.append(url).append("&s=").append(menuIndex);
            url1 = buffer.toString();

            if (url1.startsWith("local://")) {
                DataLoader.network.send(url1);
            } else {
                DataLoader.network.send(MainCanvas.serverUrl + url1);
            }

            return 0;
        }
    }

    public static boolean isRequestDone() {
        return DataLoader.network.isDone();
    }

    public static byte[] getResponseBytes() {
        return DataLoader.network.getResponse();
    }

    /**
     * Returns 0 when it does not poll: when the network is done, or when the wait from the last
     * action time has not passed. On server index 1, the wait only applies while the command queue
     * is empty. Returns 1 after sending.
     */
    public static int sendHeartbeat() {
        if (DataLoader.network.isDone()) {
            return 0;
        }

        if (GameUtils.serverIndex == 1 && (Command2.commandQueue.isEmpty() && System.currentTimeMillis() < MainCanvas.lastActionTime)) {
            return 0;
        }
        if (GameUtils.serverIndex != 1 && System.currentTimeMillis() < MainCanvas.lastActionTime)
            return 0;

        StringBuffer buffer = new StringBuffer();

        long interval;
        // 根据状态决定下次请求的间隔
        if (System.currentTimeMillis() - lastPollTime > 180000L)
            interval = 30000L;
        else if (DataLoader.localPlayer == null)
            interval = 30000L;
        else if (DataLoader.localPlayer.tier == 3) {
            interval = 30000L;
        } else {
            long nTimeToAck = 10000L;
            Unit2 m;
            if ((m = DataLoader.localPlayer.parent) != null) {
                if (m.hasMask(131072))
                    nTimeToAck = 5000L;
                else if (m.hasMask(524288))
                    nTimeToAck = 20000L;
                interval = nTimeToAck;
            } else {
                if (hasFlag(131072))
                    nTimeToAck = 5000L;
                else if (hasFlag(524288))
                    nTimeToAck = 20000L;
                interval = nTimeToAck;
            }
        }

        // 锁定时间.
        MainCanvas.lastActionTime = System.currentTimeMillis() + interval;

        // 请求服务器数据
        String encodedMessage = encodeMessage(pendingMessage);    //转码
        // The message is cleared before sending, so a failed send loses it.
        pendingMessage = "";
        String queueRecvCmd = Command2.drainEncoded(true);
        int kills = killCount;

        String pendingEncodedMessage = encodedMessage;
        int count = kills;
        String drainedCommandQueue = queueRecvCmd;

        buffer.append("r=12");
        buffer.append("&pid=").append(DataLoader.playerId);
        buffer.append("&map=").append(DataLoader.mapId);
        buffer.append("&d=").append(drainedCommandQueue);
        buffer.append("&t=").append(count);
        buffer.append("&msg=").append(pendingEncodedMessage);
        buffer.append("&b=").append(getCacheFlags());
        int result;
        if ((result = DataLoader.sendRequest(buffer.toString())) < 0) {
            return result;
        } else {
            // The command queue is cleared only once the request has been sent.
            Command2.commandQueue.removeAllElements();
            return 1;
        }
    }

    /**
     * Appends reward and status lines. A user value of 1 or less adds a red warning line. Commands
     * must be non-null, and localPlayer and its info must be set.
     */
    private static void appendStatusMessages(StringBuffer buffer, int levelOfUser, int levelOfMon, Command2[] commands) {
        if (levelOfUser > 0) {
            buffer.append(GameUtils.localizedAt(11) + "：" + levelOfUser);
            buffer.append("\n");
            if (levelOfUser <= 1) {
                buffer.append(StyledText.makeColored("(" + GameUtils.text(1223) + ")", 0xFF0000));
                buffer.append("\n");
            }
        }

        if (levelOfMon > 0) {
            buffer.append(GameUtils.text(782) + GameUtils.localizedAt(11) + "：" + levelOfMon);
            buffer.append("\n");
        }

        // 显示其他提示
        for (int i = 0; i < commands.length; i++) {
            Command2 command;
            if ((command = commands[i]).opcode == 12) {
                switch (command.kind) {
                    case 10:
                        buffer.append(GameUtils.text(376) + GameUtils.text(377) + command.secondId + GameUtils.text(242));
                        buffer.append("\n");
                        break;
                    case 17:
                        buffer.append(GameUtils.text(399) + "：" + command.secondId);
                        buffer.append("\n");
                        break;
                    case 78:
                        buffer.append(GameUtils.text(378) + "：" + command.secondId);
                        buffer.append("\n");
                        break;
                    case 79:
                        buffer.append(GameUtils.text(379) + "：" + command.secondId);
                        buffer.append("\n");
                        break;
                    default:
                        break;
                }
            } else {
                if (command.opcode == 19) {
                    switch (command.kind) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            buffer.append(GameUtils.text(782) + GameUtils.randomInRange(command.kind, command.value));
                            buffer.append("\n");
                            break;

                        case 10:
                            buffer.append(GameUtils.text(782) + GameUtils.text(377) + command.value + GameUtils.text(242));
                            buffer.append("\n");
                            break;
                        case 78:
                            buffer.append(GameUtils.text(782) + GameUtils.text(378) + "：" + command.value);
                            buffer.append("\n");
                            break;

                    }
                }
                if (command.opcode == 14 && command.kind == 1 && command.param1 > 0) {

                    int itemId;
                    // getItem is assumed to return non-null here; the name is followed by xN when
                    // the count is positive.
                    buffer.append(getItem(itemId = command.secondId).name);// 道具名字
                    if (command.param1 > 0) {
                        buffer.append("x");
                        buffer.append(command.param1);
                    }
                    buffer.append("\n");
                } else if (command.opcode == 14 && command.kind == 9 && command.param1 > 0) {
                    int itemId;
                    Item2 _item = getItem(itemId = command.secondId);
                    buffer.append(GameUtils.text(334) + ":" + _item.name);
                    // The count suffix for kind 9 appears only when the count is greater than 1.
                    if (command.param1 > 1) {
                        buffer.append("x");
                        buffer.append(command.param1);
                    }
                    buffer.append("\n");
                }
                if (command.opcode == 14 && command.kind == 9 && command.param1 < 0) {
                    short slot = (short) command.param2;
                    Item2 _item;
                    if ((_item = localPlayer.info.getItem(slot)) != null) {
                        buffer.append(_item.name + " " + GameUtils.text(1020));
                        buffer.append("\n");
                    }
                }


                if (command.opcode == 18 && command.kind == 1) {
                    byte effectId = command.param2;
                    byte effectLevel = command.param3;
                    if (effectId > 0) {
                        buffer.append(Ability.formatEffect(effectId, effectLevel));
                        buffer.append(" " + GameUtils.text(1019));
                        buffer.append("\n");
                    }
                }
            }

        }

        // 道具栏满了
        if (!"".equals(buffer.toString()) && localPlayer.info.firstEmptySlot() < 0) {
            buffer.append(StyledText.makeColored(GameUtils.text(1015), 0xFF0000));
            buffer.append("\n");
        }
    }

    /**
     * Sends with no message, teleport or type; the -1 values suppress those parameters.
     */
    public static void sendUpdateSimple(boolean up, byte action) {
        sendUpdate(up, action, null, (short) -1, (byte) -1);
    }

    public static void sendUpdate(boolean up, byte action, String msg, short nTeleportID, byte type) {
        // Nothing is sent while the spare queue is null or empty.
        if (Command2.spareQueue == null || Command2.spareQueue.isEmpty()) {
            return;
        }
        // 将队列编码
        byte actionCode = action;
        boolean upFlag = up;
        String data = Command2.encodeVector(Command2.spareQueue, true);
        String request = "r=15&pid=" + localPlayer.id + "&d=" + data + "&map="
                + DataLoader.currentMap.kind + "&t=" + DataLoader.killCount
                + "&up=" + upFlag + "&a=" + actionCode + "&b="+getCacheFlags();
        if (msg != null) {
            request = request + "&msg=" + DataLoader.encodeMessage(msg);      //加上string内容
        }
        if (nTeleportID > 0) {
            request = request + "&teleport=" + nTeleportID;                //加上目的地ID
        }
        if (type >= 0) {
            request = request + "&type=" + type;
        }
        DataLoader.sendRequest(request);
        // The spare queue is cleared regardless of the sendRequest result.
        Command2.spareQueue.removeAllElements();
    }
}
