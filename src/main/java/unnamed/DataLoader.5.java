package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataLoader {

    public static byte mode = 0;
    public static int bufferSize = 4096;
    public static int secondaryBufferSize = 2048;
    public static byte mode2 = 0;

    // fields
    private static int[] levelLimits = new int[]{
            256, 1048576, 34304, 262144, 524288
    };
    public static Unit localPlayer = null;
    public static int[] indexTable = null;

    private static byte[] byteData = null;
    private static short[][] matrix = null;
    public static Hashtable frames;
    public static Hashtable frameCache;
    public static short[] shortBuffer;
    public static byte[] byteBuffer;
    public static int currentId = -1;
    public static Hashtable cache2 = new Hashtable();
    public static Vector itemList = null;
    public static Vector emptyList = new Vector();

    private static byte flagsCode = 0;
    public static byte mode3 = 0;
    public static int dataSize;
    public static short mana;
    public static int activeSlot = -1;
    public static String footerText = "";
    public static String userName = "";
    public static String hintText = "";
    public static String channel = "";
    public static String extraText = "";
    public static String detailText = "";
    public static boolean dirty2 = false;
    private static int menuIndex = 0;

    public static int activeSlot2 = -1;
    public static Vector hidden;
    public static int lastMapId = -1;
    public static Vector itemVector;
    public static Vector entries2;
    public static boolean hasError = false;
    public static int killCount = 0;
    public static String[] nameTable = null;
    public static int[] counts = null;
    public static Unit[] players;

    // methods
    public static int parseItems(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            int slot = 0;
            // No negative-count check here; a negative count skips the loop and is returned as is.
            int count = input.readShort();
            for (int i = 0; i < count; i++) {
                DataStore stats = new DataStore();
                stats.count = input.readInt();
                stats.turns = input.readInt();
                stats.extra = input.readUTF();
                stats.wins = input.readInt();
                stats.note = input.readUTF();
                stats.author = input.readUTF();
                stats.gold = input.readInt();
                stats.silver = input.readInt();
                stats.copper = input.readInt();
                stats.summary = input.readUTF();
                stats.losses = input.readInt();
                boolean privacy = input.readBoolean();
                // status is set to 1 only when the flag is true; otherwise it keeps its default.
                if (privacy) {
                    stats.status = 1;
                }
                vector.addElement(stats);
            }

            return count;
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int parseStatus(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            int slot = 0;
            int count = input.readShort();
            GameUtils.statusText = input.readUTF();
            // On a non-negative count the next byte is returned as the result; the status text is
            // read in both cases.
            if (count < 0) {
                return count;
            } else {
                byte value = input.readByte();
                return value;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int parseRecords(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            input.readByte();
            int slot = 0;
            int count;
            if ((count = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
                return count;
            } else {
                // Replaced before the loop, so a failure partway leaves only the entries read so
                // far.
                hidden = new Vector();
                for (int i = 0; i < count; i++) {
                    DataStore entry = new DataStore();
                    entry.count = input.readInt();
                    entry.title = input.readUTF();
                    entry.timestamp = input.readLong();
                    entry.author = input.readUTF();
                    entry.note = input.readUTF();
                    entry.flagA = input.readByte();
                    entry.flagB = input.readByte();
                    entry.summary = input.readUTF();
                    entry.extra = input.readUTF();
                    entry.gold = input.readInt();
                    entry.silver = input.readInt();
                    entry.copper = input.readInt();
                    entry.turns = input.readInt();
                    entry.wins = input.readInt();
                    entry.losses = input.readInt();
                    entry.mapX = input.readShort();
                    entry.mapY = input.readShort();
                    hidden.addElement(entry);
                }

                // Read after all entries, so a truncated list throws before lastMapId changes.
                lastMapId = input.readInt();
                return count;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int parseTypedList(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            int slot = 0;
            int count;
            if ((count = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
                return count;
            } else {
                byte type = input.readByte();
                short length = input.readShort();
                // Unknown types consume nothing more and return the type byte unchanged.
                switch (type) {
                    case 1:
                        for (int i = 0; i < length; i++) {
                            UnitInfo info = new UnitInfo();
                            info.unitId = input.readInt();
                            info.name = input.readUTF();
                            info.type = input.readShort();
                            info.cost = input.readShort();
                            vector.addElement(info);
                        }

                        return type;
                    case 2:
                    case 3:
                        for (int i = 0; i < length; i++) {
                            String[] values = new String[3];
                            values[0] = input.readUTF();
                            values[1] = input.readUTF();
                            values[2] = input.readUTF();
                            vector.addElement(values);
                        }

                        return type;
                    default:
                        return type;
                }
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    public static ItemInfo getItem(short index) {
        if (itemVector != null && itemVector.size() > 0) {
            // Out-of-range or negative indexes give null instead of throwing.
            return index >= 0 && index < itemVector.size() ? (ItemInfo) itemVector.elementAt(index) : null;
        } else {
            return null;
        }
    }

    public static String buildShopUrl2(int shopId) {
        StringBuffer builder = new StringBuffer();
        builder.append("r=76");
        builder.append("&pid=");
        builder.append(localPlayer.id);
        builder.append("&shop=");
        builder.append(shopId);
        return builder.toString();
    }

    public static int parseShopItems(byte[] data) {
        // Replaced before parsing, so a failed or error response leaves itemVector empty rather
        // than stale.
        itemVector = new Vector();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            int slot = 0;
            // activeSlot keeps the raw value even when it is a negative error code.
            if ((activeSlot = input.readInt()) < 0) {
                GameUtils.statusText = input.readUTF();
                return activeSlot;
            } else {
                mode3 = input.readByte();
                // The count byte is masked, so 0..255 items are possible rather than a signed
                // -128..127.
                int count = input.readByte() & 255;

                for (int i = 0; i < count; i++) {
                    Item2 baseItem = readItem(input);
                    ItemInfo info = new ItemInfo();
                    info.fromItem(baseItem);
                    info.name = info.baseName;
                    // Ids are widened through unsignedShort so values above 32767 are not read as
                    // negative.
                    info.firstId = GameUtils.unsignedShort(input.readShort());
                    info.firstName = input.readUTF();
                    info.firstNeeded = input.readByte();
                    info.secondId = GameUtils.unsignedShort(input.readShort());
                    info.secondName = input.readUTF();
                    info.secondNeeded = input.readByte();
                    info.thirdId = GameUtils.unsignedShort(input.readShort());
                    info.thirdName = input.readUTF();
                    info.thirdNeeded = input.readByte();
                    info.requiredPower = input.readInt();
                    info.requiredDefense = input.readInt();
                    info.requiredSpeed = input.readInt();
                    itemVector.addElement(info);
                }

                return count;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    public static Card findEntry(int id) {
        if (entries2 == null) {
            return null;
        } else {
            for (int i = 0; i < entries2.size(); i++) {
                Card card = (Card) entries2.elementAt(i);
                if (card != null && card.id == id) {
                    return card;
                }
            }

            return null;
        }
    }

    public static int parseLayout(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            int slot = 0;
            int count;
            if ((count = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
                return count;
            } else {
                byte kind = input.readByte();
                byte usage = input.readByte();
                short width = input.readShort();
                short height = input.readShort();
                // A count byte above 127 turns negative, so the loop below reads no cards.
                short cardCount = (short) input.readByte();
                vector.addElement(new int[]{usage, width, height});
                // entries2 is replaced only on success, after the header fields have been read.
                entries2 = new Vector();

                for (int i = 0; i < cardCount; i++) {
                    Card entry = Card.read(input, kind, false);
                    entries2.addElement(entry);
                }

                // The return value is the card kind, not the count, so callers cannot tell the
                // number of cards from it.
                return kind;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int parseSingle(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            int count;
            if ((count = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
                return count;
            } else {
                byte kind = input.readByte();
                vector.addElement(Card.read(input, kind, true));
                // Always 0 on success, so the kind read above is not reported back.
                return 0;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int parseNames(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            int count;
            if ((count = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
                return count;
            } else {
                // A count of 0 installs empty tables; both are assigned only after every entry is
                // read, so a partial read keeps the old tables.
                String[] names = new String[count];
                int[] types = new int[count];

                for (int i = 0; i < count; i++) {
                    types[i] = input.readByte();
                    names[i] = input.readUTF();
                }

                // Assigned together so nameTable and counts always have the same length.
                counts = types;
                nameTable = names;
                return 0;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int readTextInto(byte[] data, StringBuffer buffer) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            short status = input.readShort();
            buffer.append(input.readUTF());
            return status;
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int readTextAppend(byte[] data, StringBuffer buffer) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            short status = input.readShort();
            buffer.append(input.readUTF());
            return status;
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int parseOptionalList(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            short count;
            // Error and failure both return 0, so callers cannot tell an error from an empty list.
            if ((count = input.readShort()) < 0) {
                int slot = 0;
                input.readUTF();
                return 0;
            } else {
                for (int i = 0; i < count; i++) {
                    Item2 item = readItem(input);
                    // Null items from readItem are skipped, so the vector can end up shorter than
                    // count.
                    if (item != null) {
                        vector.addElement(item);
                    }
                }

                return 0;
            }
        } catch (Exception exception) {
            return 0;
        }
    }

    public static int parseLogin(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            short status;
            if ((status = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
                if (status == -2) {
                    int start;
                    String rest = "";
                    // Channel text lies between the markers "/i" and "/c"; with "x/iabc/cy" the
                    // channel becomes "abc". If "/i" is missing, rest stays empty and nothing
                    // changes.
                    if ((start = GameUtils.statusText.indexOf("/i")) >= 0) {
                        rest = GameUtils.statusText.substring(start + "/i".length());
                    }

                    int end;
                    if ((end = rest.indexOf("/c")) >= 0) {
                        channel = rest.substring(0, end);
                        dirty2 = true;
                    }
                }

                // Only status -45 carries an extra footer string after the status text.
                if (status == -45) {
                    footerText = input.readUTF();
                }

                return status;
            }

            GameUtils.forumUrl = input.readUTF();
            GameUtils.homeUrl = input.readUTF();
            GameUtils.lastName = input.readUTF();
            GameUtils.lastPassword = input.readUTF();

            GameUtils.lastSelection = input.readByte();
            GameUtils.flags = input.readByte();

            // Cleared before the nested reads, so a failure further on still leaves it false.
            GameUtils.disabled = false;
            MainCanvas.recordList = readItemList2(input);
            readAttributes(input);
            GameUtils.selectedIndex = input.readByte();
            menuIndex = input.readInt();

            byte type = input.readByte();
            // Name and hint are sent only when the type byte is 1.
            if (type == 1) {
                userName = input.readUTF();
                hintText = input.readUTF();
            }
            return status;
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int parseTitle(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            byte type = input.readByte();
            short status = input.readShort();
            String text = input.readUTF();
            // The text is read before the status check, so it always comes off the stream.
            if (status < 0) {
                GameUtils.statusText = text;
                return status;
            }
            switch (type) {
                case 1:
                    userName = text;
                    break;
                case 2:
                    // Skipped when there is no local player, so a type-2 reply then changes
                    // nothing.
                    if (localPlayer != null) {
                        localPlayer.label = text;
                    }
                    break;
                case 4:
                    hintText = text;
            }
            return status;
        } catch (Exception e) {
            return -11;
        }
    }

    public static String buildSyncQuery() {
        String query = "r=57";
        return "r=57";
    }

    public static int countSprites(byte[] data) {
        if (data == null) {
            return -11;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            int command = input.readByte();
            // Only command byte 57 is accepted; others return -11 as a parse failure.
            if (command != 57) {
                return -11;
            }
            int value = input.readShort();
            if (value < 0) {
                GameUtils.statusText = input.readUTF();
                return value;
            }
            String title = input.readUTF();
            input.readUTF();
            String note = input.readUTF();
            // The stream order is title, then an unused string, then note.
            GameUtils.noticeText = title;
            GameUtils.noticeTitle = note;
            return 0;
        } catch (Exception exception) {
            return -11;
        }
    }

    public static String buildUidQuery() {
        StringBuffer builder = new StringBuffer();
        builder.append("r=58");
        return builder.append("&uid=").append(GameUtils.forumUrl).toString();
    }

    public static int parseBooleanPair(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            short result = input.readShort();
            // The status is always the first element, so callers can read vector element 0 on
            // either branch.
            vector.addElement(new Integer(result));
            if (result < 0) {
                String text = input.readUTF();
                vector.addElement(text);
                // Returns 0 on an error status too; the error shows only through the negative
                // first element and the text after it.
                return 0;
            } else {
                boolean required = input.readBoolean();
                boolean privacy = input.readBoolean();
                String agreementUrl = input.readUTF();
                String privacyUrl = input.readUTF();
                vector.addElement(new boolean[]{required, privacy});
                vector.addElement(new String[]{agreementUrl, privacyUrl});
                return 0;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    public static int parseErrorCode(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        // Stays 0 if the first read throws, so a truncated or empty buffer takes the zero-status
        // branch and returns 11.
        int errorCode = 0;

        try {
            input.readByte();
            if ((errorCode = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
            }
        } catch (Exception exception) {
            // ignore
        }

        // the negated status code is packed above the low byte
        return errorCode != 0 ? 0 | -errorCode << 8 : 0 | 11;
    }

    public static int parseMessage(byte[] data, StringBuffer buffer) {
        int prefix = 0;

        try {
            // data[1] is read before the length check, so a buffer shorter than 2 bytes throws and
            // returns 0 with nothing appended.
            prefix = data[1];
            String text = "";
            // Text starts at offset 2; a 2-byte message appends the empty string.
            int length = data.length - 2;
            if (length > 0) {
                byte[] buf = new byte[length];
                System.arraycopy(data, 2, buf, 0, length);
                buf = GameUtils.decodeUtf8Bytes(buf);
                text = new String(buf, "UTF-8");
            }
            buffer.append(text);
        } catch (Exception e) {
            // ignore
        }
        return prefix;
    }

    public static int countItems(byte[] data) {
        // Cleared before parsing, so staged commands from a previous packet never survive a new
        // one, even a rejected one.
        Command2.staged.removeAllElements();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            byte command = input.readByte();
            if (command != 12) {
                // Only command byte 12 is handled; anything else returns 255 with the staged list
                // already cleared.
                return 255;
            }

            int timestamp = input.readInt();
            boolean same = killCount == timestamp;
            // Must run after "same" is computed; moving it above the comparison would make every
            // packet look repeated.
            setLastTimestamp(timestamp);
            Unit2[] group = readMonsters(input, (byte) 3);
            short stateLength = input.readShort();
            // A negative stateLength makes the array allocation throw, which the catch turns into
            // 6.
            byte[] state = new byte[stateLength];
            // read may fill fewer bytes than the array holds; any unread tail stays zero when
            // parseCommands sees it.
            input.read(state);
            Command2[] commands = Command2.parseCommands(state);

            for (int i = 0; i < commands.length; i++) {
                Command2 cmd = commands[i];
                if (cmd != null) {
                    // Comparing against killCount before setLastTimestamp overwrites it is what
                    // lets a repeated timestamp be detected at all.
                    if (same
                            || cmd.getTargetId() == localPlayer.id &&
                            (cmd.opcode == 1 || cmd.opcode == 2
                                    || cmd.opcode == 11
                                    || cmd.opcode == 12
                                    || cmd.opcode == 3)) {
                        // a repeated timestamp, or the player's own commands of these kinds, are skipped
                        continue;
                    } else if (cmd.opcode == 7) {
                        short offset = cmd.value;
                        byte groupSize = cmd.param2;
                        // The slice must fit inside group: with offset 4, size 3 and 7 units it
                        // covers 4..6 and passes, one more unit would overrun. A bad range drops
                        // the command instead of queueing it.
                        if (groupSize > 0 && offset >= 0 && offset + groupSize - 1 < group.length) {
                            Unit2[] slice = new Unit2[groupSize];
                            for (int j = 0; j < groupSize; j++) {
                                slice[j] = group[offset + j];
                            }
                            cmd.linkedUnits = slice;
                        } else {
                            continue;
                        }
                    } else if (cmd.opcode == 37
                            || cmd.opcode == 38
                            || cmd.opcode == 40
                            || cmd.opcode == 41) {
                        // These opcodes only go to the recent list and are never passed to
                        // addCommand.
                        Command2.addRecent(cmd);
                        continue;
                    }
                    Command2.addCommand(cmd);
                }
            }

            // Reads the rest of the stream after all commands; the return is 0 only if this
            // finishes too.
            readPatterns(input);
            return 0;
        } catch (Exception exception) {
            return 6;
        }
    }

    public static int parseSession(byte[] data, Vector vector, StringBuffer buffer) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        byte[] chunk = new byte[12];

        try {
            input.readByte();
            int slot = 0;
            short status;
            if ((status = input.readShort()) < 0) {
                String errorText = input.readUTF();
                String[] lines = GameUtils.splitOn(errorText, "\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    MainCanvas.postText("", "x" + line);
                    MainCanvas.postText("", "b" + line);
                }
                hasError = true;
                // On an error status each line is posted twice, with prefixes "x" and "b", and the
                // result is 11 rather than the status.
                return 11;
            }

            short commandCount = input.readShort();
            for (int i = 0; i < commandCount; i++) {
                try {
                    // A failed read is swallowed and the loop goes on, so a short stream leaves
                    // chunk holding the previous 12 bytes (or zeros) for fromBytes.
                    GameUtils.readFully(input, chunk, 0, 12);
                } catch (Exception exception) {
                    // ignore
                }
                Command2 command = Command2.fromBytes(chunk);
                if (command != null) {
                    vector.addElement(command);
                }
            }

            // Items and abilities are only read here; they are applied after the attachment
            // messages so a parse failure in between adds nothing.
            Vector items = readItemList(input);
            Vector sprites = readSprites(input, true);
            Unit2 twin = readMonster(input, true, true);
            if (twin != null) {
                // Uses localPlayer without a null check, so a non-null twin with no local player
                // throws and the method returns -1.
                localPlayer.twin = twin;
                localPlayer.refreshState();
                localPlayer.twin.frame = localPlayer.twin.buildFrameFromPacked(false);
                localPlayer.twin.applyMode(localPlayer.twin.mode);
            }

            byte attachments = input.readByte();
            for (int i = 0; i < attachments; i++) {
                input.readByte();
                input.readInt();
                input.readUTF();
                // The length byte is masked to 0..255, so a byte of -1 means 255 bytes, not a
                // negative size.
                int len = input.readByte() & 255;
                byte[] buf = new byte[len];
                GameUtils.readFully(input, buf, 0, len);
                buf = GameUtils.decodeUtf8Bytes(buf);
                String message = new String(buf, "UTF-8");
                if (MainCanvas.isDebugCommand(message)) {
                    MainCanvas.runDebugCommand(message);
                } else {
                    // The first character of each non-debug message is dropped; a message of one
                    // character adds nothing.
                    if (message.length() > 1) {
                        buffer.append(message.substring(1, message.length()));
                    }
                }
            }

            Enumeration enumeration = items.elements();
            while (enumeration.hasMoreElements()) {
                Item2 item = (Item2) enumeration.nextElement();
                if (item != null) {
                    addItem(item);
                }
            }

            enumeration = sprites.elements();
            while (enumeration.hasMoreElements()) {
                Ability ability = (Ability) enumeration.nextElement();
                if (ability != null) {
                    addSlot(ability);
                }
            }

            int result = Command2.executeAll(vector);
            // Bit 8 of executeAll's result decides whether the follow-up branch runs; without it
            // the result is 10.
            if ((result & 8) == 0) {
                return 10;
            } else {
                if (localPlayer == null || localPlayer.children == null) {
                    // This branch also runs when localPlayer is null, and then localPlayer.id
                    // throws, ending in -1.
                    Command2 followUp = Command2.newOp50((byte) 0, (short) -5, localPlayer.id, -1);
                    Command2.commandQueue.addElement(followUp);
                    MainCanvas.lastActionTime = 0L;
                    return 27;
                } else {
                    MainCanvas.handleEvent(0, 0, (short) activeSlot2);
                    return 10;
                }
            }
        } catch (Exception exception) {
            return -1;
        }
    }

    public static int parseSimple(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            short status;
            if ((status = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
                return status;
            } else {
                // Attachments go into the caller's vector; the return is 10 in every non-error
                // case.
                readAttachments(input, vector);
                return 10;
            }
        } catch (Exception exception) {
            // Returns 10 on a parse failure as well as on success.
            return 10;
        }
    }

    public static int parseRankings(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        new Vector();

        try {
            input.readByte();
            int slot = 0;
            short count;
            if ((count = input.readShort()) < 0) {
                // On an error status, expired entries are removed before the status text is read.
                Inventory table = getItemTable();
                if (table != null) {
                    table.removeExpired();
                }
                GameUtils.statusText = input.readUTF();
                return count;
            } else {
                int[][] stats = readIndexTable(input);
                applyStatUpdates(stats);
                if (localPlayer != null) {
                    // Set only after the stat updates apply without throwing.
                    localPlayer.tier = 3;
                }
                return 0;
            }
        } catch (Exception exception) {
            return -1;
        }
    }

    public static int parseInventory(byte[] data, StringBuffer buffer) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        byte[] chunk = new byte[12];
        Vector commands = new Vector();

        try {
            input.readByte();
            short status;
            if ((status = input.readShort()) < 0) {
                // On an error status the text goes to the buffer and 0 is returned, same as a
                // plain success code of the caller's choosing.
                buffer.append(input.readUTF());
                return 0;
            }

            short count = input.readShort();

            for (int i = 0; i < count; i++) {
                try {
                    GameUtils.readFully(input, chunk, 0, 12);
                } catch (Exception exception) {
                }

                Command2 command = Command2.fromBytes(chunk);
                if (command != null) {
                    commands.addElement(command);
                }
            }

            // Commands run only after the whole count has been read, and the return is 10 whatever
            // executeAll reports.
            Command2.executeAll(commands);
            buffer.append(GameUtils.text(500));
            return 10;
        } catch (Exception exception) {
            return -1;
        }
    }
}
