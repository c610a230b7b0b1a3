package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class DataLoader {

    public static byte enemyIndex = 0;
    public static int statusCount = 4096;
    public static byte enemyTypeA = 0;
    private static int[] flagMasks = {256, 1048576, 34304, 262144, 524288};
    public static Unit player = null;
    public static int[] enemyCounts = null;
    private static byte[] enemyPhases = null;
    private static short[][] enemyThresholds = null;
    private static byte[][] enemyValues = null;
    public static Hashtable bossPool;
    public static Hashtable saveData;
    public static short[] eventFlags;
    public static byte[] highScores;
    public static int cmdCount = -1;
    public static Vector optionData = null;
    public static Vector itemCategories = null;
    public static Vector itemData = new Vector();
    private static byte enemyTypeB = 0;
    public static byte menuOption = 0;
    public static int statusValue;
    public static int statusLimit;
    private static short[] effectCounts = null;
    public static int itemStatus = 0;
    public static String regionName = "";
    public static boolean pendingSave = false;
    public static String twoHandedSkill = "";
    public static Ability[] bossMoves = null;
    public static int currentRecord = 0;
    public static Hashtable spriteCache = new Hashtable();
    public static Hashtable animFrameData = new Hashtable();
    public static Hashtable animIndexData = new Hashtable();
    private static int totalCacheSize;
    public static int[] equipmentGrid = null;
    public static Unit[] gridReferences;

    /**
     * Returns the record count, or -1 on null data, a negative count (the server message is then
     * appended to out) or any read failure. Abilities that parse are appended to vector as they
     * come, so a failure part-way leaves earlier entries added.
     */
    private static int parseRecords(byte[] data, Vector vector, StringBuffer out) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // A leading byte is skipped unread.
            dis.readByte();
            int count;
            if ((count = dis.readInt()) < 0) {
                out.append(dis.readUTF());
                return -1;
            } else {
                menuOption = dis.readByte();
                int count2 = dis.readByte();
                for (int i = 0; i < count2; i++) {
                    Ability sf;
                    if ((sf = readSprite(dis)) != null) {
                        dis.readByte();
                        sf.extraValue = dis.readInt();
                        sf.startTime = dis.readInt();
                        sf.loopCount = dis.readInt();
                        vector.addElement(sf);
                    }
                }
                return count;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads a signed byte count; zero or negative yields an empty vector.
     */
    private static Vector readItemList2(DataInputStream dis) throws IOException {
        Vector vector = new Vector();
        byte length;
        if ((length = dis.readByte()) == 0) {
            return vector;
        }
        for (int i = 0; i < length; ++i) {
            int itemId = dis.readInt();
            String itemName = dis.readUTF();
            int packed = dis.readInt();
            byte layer = dis.readByte();
            byte quantity = dis.readByte();
            Unit2 unit;
            (unit = new Unit2()).id = itemId;
            unit.label = itemName;
            unit.setIntField(layer);
            unit.packedInfo = packed;
            // The layer is taken from field 2 of the packed info, so packedInfo must be set before
            // this line.
            unit.setLayer((byte) unit.readPacked((byte) 2, false));
            unit.quantity = quantity;
            vector.addElement(unit);
        }
        return vector;
    }

    /**
     * A non-positive count clears the grade list to an empty array rather than leaving the old
     * one.
     */
    private static void readAttributes(DataInputStream dis) throws IOException {
        byte y;
        if ((y = dis.readByte()) <= 0) {
            GameUtils.lines = new Grade[0];
            return;
        }
        GameUtils.lines = new Grade[y];
        for (int i = 0; i < y; ++i) {
            Grade weaponGrade;
            (weaponGrade = new Grade()).gender = dis.readByte();
            weaponGrade.name = dis.readUTF();
            weaponGrade.group = dis.readUTF();
            weaponGrade.remark = dis.readUTF();
            weaponGrade.level = dis.readByte();
            GameUtils.lines[i] = weaponGrade;
        }
    }

    /**
     * Returns null on a zero count without touching enemyTypeB; otherwise exactly five two-byte
     * rows follow regardless of the count value.
     */
    private static byte[][] readPalettes(DataInputStream dis) throws IOException {
        byte y;
        if ((y = dis.readByte()) == 0) {
            return null;
        }
        enemyTypeB = y;
        dis.readUTF();
        byte[][] array2 = new byte[5][];
        for (int i = 0; i < 5; ++i) {
            byte b = dis.readByte();
            byte b2 = dis.readByte();
            byte[] row = new byte[]{b, b2};
            array2[i] = row;
        }
        return array2;
    }

    /**
     * Each item fixes its layer type at 1 and always has four skill slots, each read as id, level
     * and flag in that order.
     */
    private static Vector readItems(DataInputStream dis) throws IOException {
        byte p;
        if ((p = dis.readByte()) == 0) {
            return new Vector();
        }
        Vector vector = new Vector();
        for (int i = 0; i < p; ++i) {
            Unit item2Data;
            (item2Data = new Unit()).skillIds = new int[4];
            item2Data.skillLevels = new byte[4];
            item2Data.skillFlags = new byte[4];
            item2Data.id = dis.readShort();
            item2Data.label = dis.readUTF();
            item2Data.packedInfo = dis.readShort();
            item2Data.quantity = dis.readByte();
            item2Data.layerType = 1;
            dis.readByte();
            item2Data.hp = dis.readShort();
            item2Data.mp = dis.readShort();
            item2Data.strength = dis.readShort();
            item2Data.weaponType = dis.readByte();
            item2Data.attackValue = dis.readShort();
            item2Data.defenseValue = dis.readShort();
            item2Data.constitution = dis.readShort();
            item2Data.agility = dis.readShort();
            item2Data.magic = dis.readShort();
            item2Data.defense = dis.readShort();
            item2Data.magicDefense = dis.readShort();
            item2Data.resistance = dis.readShort();
            item2Data.accuracy = dis.readShort();
            item2Data.evasion = dis.readShort();
            item2Data.critical = dis.readShort();
            item2Data.speed = dis.readShort();
            item2Data.skillIds[0] = dis.readShort();
            item2Data.skillLevels[0] = dis.readByte();
            item2Data.skillFlags[0] = dis.readByte();
            item2Data.skillIds[1] = dis.readShort();
            item2Data.skillLevels[1] = dis.readByte();
            item2Data.skillFlags[1] = dis.readByte();
            item2Data.skillIds[2] = dis.readShort();
            item2Data.skillLevels[2] = dis.readByte();
            item2Data.skillFlags[2] = dis.readByte();
            item2Data.skillIds[3] = dis.readShort();
            item2Data.skillLevels[3] = dis.readByte();
            item2Data.skillFlags[3] = dis.readByte();
            item2Data.partyId = dis.readByte();
            item2Data.partySlot = dis.readByte();
            vector.addElement(item2Data);
        }
        return vector;
    }

    /**
     * A zero count returns early and keeps the previous enemy tables; a negative count throws.
     */
    private static void readSlots(DataInputStream dis)
            throws IOException {
        byte b;
        if ((b = dis.readByte()) == 0) {
            return;
        }
        enemyCounts = new int[b];
        enemyPhases = new byte[b];
        enemyThresholds = new short[b][];
        enemyValues = new byte[b][];
        for (byte b2 = 0; b2 < b; b2++) {
            enemyCounts[b2] = dis.readShort();
            enemyPhases[b2] = dis.readByte();
            byte b3;
            // Thresholds and values share one length per entry and are read interleaved, one pair
            // at a time.
            enemyThresholds[b2] = new short[b3 = dis.readByte()];
            enemyValues[b2] = new byte[b3];
            for (byte b4 = 0; b4 < b3; b4++) {
                enemyThresholds[b2][b4] = dis.readShort();
                enemyValues[b2][b4] = dis.readByte();
            }
        }
    }

    private static int readImageBank(DataInputStream in) {
        int i = 0;
        try {
            // The header byte is read unsigned, so counts 128 to 255 stay positive; it bounds the
            // total of header shorts read, three per entry, so a count of 6 reads two entries.
            i = in.readByte() & 0xFF;
            int k = 0;
            // the count advances once for each of the three header shorts
            while (k < i) {
                short word1 = in.readShort();
                k++;
                short bitmask1 = in.readShort();
                k++;
                short bitmask2 = in.readShort();
                k++;
                // Bits 0 to 11 of the first mask cover t 0 to 11 and bits 0 to 11 of the second
                // cover t 12 to 23; the t < 24 false branch never runs inside this loop.
                for (int t = 0; t < 24; t++) {
                    int j = ((t < 12)
                            ? ((bitmask1 & new int[]{
                                1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048
                            }[t % 12]) != 0)
                            : ((t < 24)
                            ? ((bitmask2 & new int[]{
                                1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048
                            }[t % 12]) != 0)
                            : false)) ? 1 : 0;
                    if (j != 0) {
                        // Slot 0 carries a short length and goes to the bitmap cache keyed by the
                        // id alone; every other slot carries an unsigned byte length and is keyed
                        // by the id combined with t.
                        if (t == 0) {
                            if ((j = in.readShort()) > 0) {
                                byte[] arrayOfByte = new byte[j];
                                // A single read may fill less than the array on a short stream,
                                // leaving trailing zeros and shifting every later field.
                                in.read(arrayOfByte);
                                TileMap.bitmapCache.put(new Integer(word1), arrayOfByte);
                            }
                        } else if ((j = in.readByte() & 0xFF) > 0) {
                            byte[] arrayOfByte = new byte[j];
                            in.read(arrayOfByte);
                            int key = TileMap.packKey(word1, t);
                            TileMap.rotatedCache.put(new Integer(key), arrayOfByte);
                        }
                    }
                }
            }
        } catch (Exception exception) {
        }
        return i;
    }

    private static int readSoundBank(DataInputStream in) throws IOException {
        int n;
        // Counts 0 and 1 return at once without reading the trailing tile table, so the caller
        // gets 0 and the stream is left just after the count byte.
        if ((n = in.readByte() & 0xFF) < 2) {
            return 0;
        }
        int k = 0;
        // the count advances once for each of the two header shorts
        while (k < n) {
            short word1 = in.readShort();
            k++;
            short bitmask = in.readShort();
            k++;
            // A mask with the top bit set is negative as a short and is skipped as if empty, with
            // no payloads read for it.
            if (bitmask > 0) {
                // Only bits 1 to 10 are tested; bit 0 and bits 11 and up carry no payload even
                // when set.
                for (byte b = 1; b <= 10; b++) {
                    if ((bitmask & new int[]{
                        1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048
                    }[b]) != 0) {
                        int j = 0;
                        if ((j = in.readShort()) > 0) {
                            byte[] arrayOfByte = new byte[j];
                            in.read(arrayOfByte);
                            Short short1;
                            Hashtable hashtable;
                            // Per-id tables are created on first use, so repeated ids merge their
                            // slots, and a later slot with the same bit replaces the earlier
                            // bytes.
                            if ((hashtable = (Hashtable) TileMap.tileDataBySprite.get(short1 = new Short(word1))) == null) {
                                hashtable = new Hashtable();
                                TileMap.tileDataBySprite.put(short1, hashtable);
                            }
                            hashtable.put(new Byte(b), arrayOfByte);
                        }
                    }
                }
            }
        }
        int m = in.readByte() & 0xFF;
        for (int i = 0; i < m; i++) {
            short word2 = in.readShort();
            Short short1 = new Short(word2);
            int i1 = 0;
            // The key index payload is only read when the tile payload length is nonzero; a zero
            // byte length skips both.
            if ((i1 = in.readByte() & 0xFF) > 0) {
                byte[] arrayOfByte = new byte[i1];
                in.read(arrayOfByte);
                TileMap.tileCache.put(short1, arrayOfByte);
                if ((i1 = in.readShort()) > 0) {
                    arrayOfByte = new byte[i1];
                    in.read(arrayOfByte);
                    TileMap.keyIndex.put(short1, arrayOfByte);
                    // Only key index bytes count toward the tile map size, not the tile payload
                    // itself.
                    TileMap.cacheSize += i1;
                }
            }
        }
        return n;
    }

    private static int readAnimBank(DataInputStream in) throws IOException {
        // Unsigned entry count; each entry is an id and a presence short, and a non-positive
        // presence short ends the entry with nothing more read.
        int n = in.readByte() & 0xFF;
        for (int i = 0; i < n; i++) {
            short word1 = in.readShort();
            short m;
            if ((m = in.readShort()) > 0) {
                // The presence short is overwritten by the real sprite length, which may itself be
                // zero; the frame table still follows.
                m = in.readShort();
                Short short1 = new Short(word1);
                if (m > 0) {
                    byte[] arrayOfByte = new byte[m];
                    in.read(arrayOfByte);
                    spriteCache.put(short1, arrayOfByte);
                    totalCacheSize += m;
                }
                byte count;
                // A negative signed frame count throws NegativeArraySizeException here.
                byte[][] arrayOfByte2 = new byte[count = in.readByte()][];
                byte[][] arrayOfByte1 = new byte[count][];
                // Both tables are registered before they are filled, so a failure part-way leaves
                // partly filled arrays in the caches.
                animFrameData.put(short1, arrayOfByte1);
                animIndexData.put(short1, arrayOfByte2);
                for (int i1 = 0; i1 < count; i1++) {
                    int key;
                    // Frames with zero length leave both slots null and skip the index short
                    // entirely.
                    if ((key = in.readByte() & 0xFF) > 0) {
                        arrayOfByte1[i1] = new byte[key];
                        in.read(arrayOfByte1[i1]);
                        totalCacheSize += key;
                        if ((key = in.readShort()) > 0) {
                            arrayOfByte2[i1] = new byte[key];
                            in.read(arrayOfByte2[i1]);
                            totalCacheSize += key;
                        }
                    }
                }
            }
        }
        return n;
    }

    private static int[][] readIndexTable(DataInputStream dis)
            throws IOException {
        byte length;
        // Each row holds two unsigned bytes then three ints, for example bytes 0xFF,1 give 255 and
        // 1.
        int[][] array = new int[length = dis.readByte()][];
        for (int i = 0; i < length; ++i) {
            int b = dis.readByte() & 255;
            int b2 = dis.readByte() & 255;
            int int1 = dis.readInt();
            int int2 = dis.readInt();
            int int3 = dis.readInt();
            array[i] = new int[]{b, b2, int1, int2, int3};
        }
        return array;
    }

    /**
     * The four slot ids must be read before currentRecord, and the link is parsed as a full unit
     * that also fills the shared ability pool.
     */
    private static Unit readItem2(DataInputStream dis)
            throws IOException {
        Unit unit;
        (unit = new Unit()).id = dis.readInt();
        unit.bonusStrength = dis.readShort();
        unit.bonusConstitution = dis.readShort();
        unit.bonusAgility = dis.readShort();
        unit.bonusDefense = dis.readShort();
        unit.bonusMagic = dis.readShort();
        unit.bonusMagicDefense = dis.readShort();
        unit.hp = dis.readShort();
        unit.mp = dis.readShort();
        unit.rage = dis.readShort();
        unit.maxRage = dis.readShort();
        unit.quantity = dis.readByte();
        unit.experience = dis.readInt();
        unit.nextExperience = dis.readInt();
        unit.gold = dis.readInt();
        unit.storedGold = dis.readInt();
        unit.reputation = dis.readInt();
        for (int i = 0; i < 4; ++i) {
            unit.slotIds[i] = dis.readShort();
        }
        currentRecord = dis.readInt();
        unit.statusFlag = dis.readByte();
        unit.statusTime = dis.readInt();
        unit.honor = dis.readInt();
        unit.guildId = dis.readInt();
        unit.teamId = dis.readInt();
        unit.buffType1 = dis.readByte();
        unit.buffValue1 = dis.readInt();
        unit.buffTime1 = dis.readInt();
        unit.buffType2 = dis.readByte();
        unit.buffValue2 = dis.readInt();
        unit.buffTime2 = dis.readInt();
        unit.extraType1 = dis.readByte();
        unit.extraType2 = dis.readByte();
        unit.extraValue = dis.readInt();
        dis.readInt();
        unit.title = dis.readUTF();
        unit.linked = readMonster(dis, true, true);
        unit.refresh();
        return unit;
    }

    /**
     * All 12-byte records come first, then one label per record in the same order; an empty label
     * is stored as null, and records that fail to parse become blank commands so the indexes stay
     * aligned.
     */
    private static Vector readLabels(DataInputStream dis)
            throws IOException {
        Vector vector = new Vector();
        short count = dis.readShort();
        for (int i = 0; i < count; ++i) {
            byte[] array = new byte[12];
            dis.read(array);
            Command2 command2;
            if ((command2 = Command2.fromBytes(array)) == null) {
                command2 = new Command2();
            }
            vector.addElement(command2);
        }
        for (int j = 0; j < count; ++j) {
            String anObject = dis.readUTF();
            Command2 command2 = (Command2) vector.elementAt(j);
            String label = ("".equals(anObject)) ? null : anObject;
            if (command2 != null) {
                command2.label = label;
            }
        }
        return vector;
    }

    private static Unit[] readItemArray(DataInputStream dis)
            throws IOException {
        byte length;
        Unit[] array = new Unit[length = dis.readByte()];
        for (int i = 0; i < length; ++i) {
            DataInputStream dataInputStream = dis;
            Unit item2Ref;
            if (dis == null) {
                item2Ref = null;
            } else {
                int id = dataInputStream.readInt();
                byte layer = dataInputStream.readByte();
                String name = dataInputStream.readUTF();
                int packed = dataInputStream.readInt();
                byte intField = dataInputStream.readByte();
                byte faction = dataInputStream.readByte();
                byte quantity = dataInputStream.readByte();
                short hp = dataInputStream.readShort();
                short maxHp = dataInputStream.readShort();
                short mp = dataInputStream.readShort();
                short maxMp = dataInputStream.readShort();
                short spirit = dataInputStream.readShort();
                byte weaponType = dataInputStream.readByte();
                Unit item2Data;
                // The entry matching the player reuses the player object, and one matching the
                // mounted link reuses that link, so their names and packed data are kept and only
                // hp, mp, spirit and faction are overwritten below.
                if (player != null && layer != 4 && id == player.id) {
                    if ((item2Data = player) == null) {
                        (item2Data = new Unit()).id = id;
                        item2Data.label = "--";
                        item2Data.maxHp = 1;
                        item2Data.hp = 1;
                    }
                    item2Data.layerType = 2;
                } else if (player != null && player.isMounted() && layer == 4
                        && id == player.linked.id) {
                    (item2Data = (Unit) player.linked).layerType = 4;
                } else {
                    (item2Data = new Unit()).id = id;
                    item2Data.layerType = layer;
                    item2Data.label = name;
                    item2Data.setIntField(intField);
                    item2Data.setPackedValue(packed);
                    item2Data.quantity = quantity;
                    item2Data.hp = hp;
                    item2Data.maxHp = maxHp;
                    item2Data.mp = mp;
                    item2Data.maxMp = maxMp;
                    item2Data.spirit = spirit;
                    item2Data.weaponType = weaponType;
                }
                // Values read from the stream win over the reused objects' own values.
                if (item2Data != null) {
                    item2Data.mp = mp;
                    item2Data.hp = hp;
                    item2Data.spirit = spirit;
                    item2Data.faction = faction;
                }
                item2Ref = item2Data;
            }
            Unit item2Data2 = item2Ref;
            if (item2Ref != null) {
                array[i] = item2Data2;
            }
        }
        return array;
    }

    /**
     * When b is false a type byte precedes each ability and is kept in emFlags; when true, four
     * trailing fields follow it. The caller must pass the flag that matches the stream layout.
     */
    private static Vector readSprites(DataInputStream dis,
            boolean b) throws IOException {
        Vector vector = new Vector();
        if (dis == null) {
            return vector;
        }
        byte length;
        if ((length = dis.readByte()) < 0) {
            return vector;
        }
        for (int i = 0; i < length; ++i) {
            byte activeSkillType = 0;
            if (!b) {
                activeSkillType = dis.readByte();
            }
            Ability sacrificeInfo;
            if ((sacrificeInfo = readSprite(dis)) != null) {
                if (!b) {
                    sacrificeInfo.emFlags = activeSkillType;
                }
                if (b) {
                    dis.readByte();
                    sacrificeInfo.extraValue = dis.readInt();
                    sacrificeInfo.startTime = dis.readInt();
                    sacrificeInfo.loopCount = dis.readInt();
                }
                vector.addElement(sacrificeInfo);
            }
        }
        return vector;
    }

    /**
     * Field order must match the writer exactly; one wrong width shifts every following read.
     */
    private static Ability readSprite(DataInputStream dis)
            throws IOException {
        if (dis == null) {
            return null;
        }
        Ability sprite;
        (sprite = new Ability()).skillId = dis.readShort();
        sprite.level = dis.readByte();
        sprite.type = dis.readByte();
        sprite.name = dis.readUTF();
        sprite.desc = dis.readUTF();
        sprite.mp = dis.readShort();
        sprite.maxLevel = dis.readByte();
        sprite.subType = dis.readByte();
        sprite.flags = dis.readByte();
        sprite.sp = dis.readByte();
        sprite.range = dis.readByte();
        sprite.areaType = dis.readByte();
        sprite.targetType = dis.readByte();
        sprite.tileOffPtr = dis.readByte();
        sprite.castTime = dis.readShort();
        sprite.power = dis.readByte();
        sprite.effType1 = dis.readByte();
        sprite.effVal1 = dis.readShort();
        sprite.effPara1 = dis.readByte();
        sprite.effType2 = dis.readByte();
        sprite.effVal2 = dis.readShort();
        sprite.effPara2 = dis.readByte();
        return sprite;
    }

    public static Slot readTrigger(DataInputStream dis) {
        if (dis == null) {
            return null;
        }
        Slot animEffectData;
        (animEffectData = new Slot()).readFrom(dis, false);
        return animEffectData;
    }

    /**
     * A negative count returns null while zero returns an empty vector, so callers must handle
     * both.
     */
    private static Vector readEffects(DataInputStream dis) throws IOException {
        Vector vector = new Vector();
        byte length;
        if ((length = dis.readByte()) < 0) {
            return null;
        }
        if (length == 0) {
            return vector;
        }
        for (int i = 0; i < length; ++i) {
            StageInfo mapActionInfo;
            (mapActionInfo = new StageInfo()).read(dis);
            vector.addElement(mapActionInfo);
        }
        return vector;
    }

    /**
     * Both zero and negative counts yield null rather than an empty array.
     */
    private static short[][] readShortMatrix(DataInputStream dis)
            throws IOException {
        short count;
        if ((count = dis.readShort()) < 0) {
            return null;
        }
        if (count == 0) {
            return null;
        }
        short[][] array = new short[count][4];
        for (int i = 0; i < count; ++i) {
            array[i][0] = dis.readShort();
            array[i][1] = dis.readShort();
            array[i][2] = dis.readShort();
            array[i][3] = dis.readShort();
        }
        return array;
    }

    /**
     * A negative count yields an empty array; bit 0 of b means each unit is followed by a short
     * linked-unit record.
     */
    private static Unit2[] readMonsters(DataInputStream dis,
            byte b) throws IOException {
        short count;
        if ((count = dis.readShort()) < 0) {
            return new Unit2[0];
        }
        Unit2[] array = new Unit2[count];
        for (int i = 0; i < array.length; ++i) {
            array[i] = Unit2.readUnit(dis, b);
            if ((b & 0x1) != 0x0) {
                Unit2 unit = readMonster(dis, false, false);
                if (array[i] != null) {
                    array[i].linked = unit;
                    array[i].refresh();
                }
            }
        }
        return array;
    }

    private static Unit2 readMonster(DataInputStream dis,
            boolean b,
            boolean b2) throws IOException {
        if (dis == null) {
            return null;
        }
        int id;
        // A non-positive id means no unit and nothing more is read.
        if ((id = dis.readInt()) <= 0) {
            return null;
        }
        if (!b) {
            Unit2 unit;
            (unit = new Unit2()).layerType = 4;
            unit.id = id;
            unit.label = dis.readUTF();
            byte b3 = dis.readByte();
            // Two bytes form the packed info little-endian, for example 0x34 then 0x12 give
            // 0x1234.
            unit.packedInfo = ((dis.readByte() & 0xFF) << 8 | (b3 & 0xFF));
            return unit;
        }
        Unit unit2;
        (unit2 = new Unit()).layerType = 4;
        unit2.id = id;
        unit2.label = dis.readUTF();
        byte b4 = dis.readByte();
        byte b5 = dis.readByte();
        unit2.rank = dis.readByte();
        unit2.quantity = dis.readByte();
        unit2.nickname = dis.readUTF();
        unit2.experience = dis.readInt();
        unit2.nextExperience = dis.readInt();
        unit2.rage = dis.readShort();
        unit2.rageLimit = dis.readShort();
        unit2.weaponType = dis.readByte();
        unit2.bounty = dis.readInt();
        unit2.attackValue = dis.readInt();
        unit2.defenseValue = dis.readInt();
        unit2.bonusStrength = dis.readShort();
        unit2.bonusConstitution = dis.readShort();
        unit2.bonusDefense = dis.readShort();
        unit2.bonusAgility = dis.readShort();
        unit2.bonusMagic = dis.readShort();
        unit2.bonusMagicDefense = dis.readShort();
        unit2.hitRate = (short) dis.readByte();
        unit2.dodgeRate = (short) dis.readByte();
        unit2.criticalRate = (short) dis.readByte();
        unit2.blockRate = (short) dis.readByte();
        unit2.counterRate = (short) dis.readByte();
        unit2.comboRate = (short) dis.readByte();
        unit2.poisonResist = dis.readShort();
        unit2.stunResist = dis.readShort();
        unit2.sleepResist = dis.readShort();
        unit2.fireResist = dis.readShort();
        unit2.waterResist = dis.readShort();
        unit2.iceResist = dis.readShort();
        unit2.lightningResist = dis.readShort();
        unit2.attackElement = dis.readByte();
        unit2.defenseElement = dis.readByte();
        unit2.hp = dis.readShort();
        unit2.mp = dis.readShort();
        for (int i = 0; i < 4; ++i) {
            unit2.slotIds[i] = dis.readShort();
        }
        // Packed info is set only after all fields are read, from the two bytes held since the
        // start.
        unit2.packedInfo = ((b5 & 0xFF) << 8 | (b4 & 0xFF));
        Vector vector = readSprites(dis, false);
        int n = unit2.getSlotCount();
        // b2 chooses the target: the shared pool plus a stat copy from the player, or the boss
        // move list. Either way the target is replaced with a new array sized by the slot count.
        if (b2) {
            fillSlots(Unit2.pool2 = new Ability[n], vector);
            copyStats(player, unit2);
        } else {
            fillSlots(bossMoves = new Ability[n], vector);
        }
        return unit2;
    }

    /**
     * A null unitInfo returns without reading, leaving the stream at the shape block; the caller
     * must then skip it.
     */
    private static void readShapeData(DataInputStream dis,
            UnitInfo unitInfo)
            throws IOException {
        if (unitInfo == null) {
            return;
        }
        byte b = dis.readByte();
        unitInfo.shapePoints = new Vector();
        for (int i = 0; i < b; ++i) {
            int[] array;
            (array = new int[4])[0] = dis.readByte();
            array[1] = dis.readByte();
            array[2] = dis.readByte();
            array[3] = dis.readInt();
            unitInfo.shapePoints.addElement(array);
        }
        byte b2 = dis.readByte();
        unitInfo.shapeParts = new Vector();
        for (int j = 0; j < b2; ++j) {
            int[] array2;
            (array2 = new int[11])[0] = dis.readByte();
            array2[1] = dis.readByte();
            array2[2] = dis.readShort();
            array2[3] = dis.readShort();
            array2[4] = dis.readInt();
            array2[5] = dis.readShort();
            array2[6] = dis.readShort();
            array2[7] = dis.readShort();
            array2[8] = dis.readInt();
            array2[9] = dis.readByte();
            array2[10] = dis.readByte();
            unitInfo.shapeParts.addElement(array2);
        }
    }
}
