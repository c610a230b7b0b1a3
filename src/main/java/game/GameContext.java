/*
 * Holds the client's shared game state in static fields and connects it to the server. Build
 * methods assemble query strings of the form r=<number>&key=value. sendRequest appends the session
 * seed and queues them on httpConn. Response methods parse the binary replies and write the
 * results into the static tables for models, items, missions, shops, sprites, maps and monster
 * groups. Each parser reads fields in a fixed order, so any change to a reply's layout has to be
 * mirrored here. responseWorldUpdate walks a 32-bit section word from bit 0 upward,
 * buildMapRequest and sendFlagRequests ask for sections by the same bit values, and
 * softSyncPending ends a session by clearing the state.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.ui.Buildings;
import app.ui.ListMenu;
import anim.Sprite;
import game.map.GameMap;
import mi.MainMidlet;
import pay.PayForm;

public final class GameContext {
    /**
     * Five section bit values that sendFlagRequests reads as a chain. When every bit of entry i is
     * present in the flags it is given, it sends a map request for entry i+1, so the last entry is
     * only ever requested and never tested. Entry 2, 34304, is 0x8600, the same combined mask that
     * buildMapRequest checks before adding the monster bits.
     */
    private static int[] mapLevelFlags = new int[]{256, 1048576, 34304, 262144, 524288};
    /**
     * The local player's model. addModel sets it when a registered id equals myPlayerId, and the
     * bit-2 section of responseWorldUpdate sets it while it is still null; softSyncPending resets
     * it to null. Request builders that read player.playerId dereference it without a check, so
     * they need a logged-in player.
     */
    public static MonsterModel player = null;
    /**
     * Models keyed by Integer playerId, including the NPCs that the bit-8192 section registers.
     * handlePlayerListBase replaces the whole table and keeps only the entries below 10000 from
     * the old one, so a reference to the table object goes stale after each base list.
     */
    public static Hashtable models = new Hashtable();
    /**
     * First of four parallel arrays that parseMonsterGroups fills together: index i in
     * monsterGroupIds, monsterGroupKeys, monsterGroupModels and monsterGroupPos describes one
     * group. getMonsterGroup searches this array for a group id and uses the found index in the
     * other three. clearCaches nulls all four, which makes buildMapRequest ask for them again.
     */
    public static int[] monsterGroupIds = null;
    /**
     * Each key joins two wire bytes big-endian. b1 = 1 and b2 = -1 give (1 << 8) | 0xFF = 511;
     * masking b2 stops a negative low byte from setting the high bits.
     */
    private static short[] monsterGroupKeys = null;
    /**
     * Per group, the monster template ids that createMonsterModels looks up in monsterModels.
     */
    private static short[][] monsterGroupModels = null;
    /**
     * Per group, one battle position byte for each template id at the same index.
     * createMonsterModels indexes both with the same counter, so this array must be at least as
     * long as the matching model array.
     */
    private static byte[][] monsterGroupPos = null;
    /**
     * Monster templates keyed by Integer id. The bit-131072 section merges them in and
     * createMonsterModels copies them into fresh battle models. requiredSpriteIds scans this table
     * for looks that still lack sprite data, and an empty table makes buildMapRequest ask for the
     * templates again.
     */
    private static Hashtable monsterModels = new Hashtable();
    /**
     * Mail objects whose status and attachments updateMailStatus changes in place.
     * updateMailStatus logs and returns while this is null.
     */
    public static Vector mailbox = null;
    /**
     * Item definitions keyed by Integer item id. putItem adds the items that several responses
     * carry, and getItem falls back to a placeholder for ids missing here.
     */
    public static Hashtable itemList = new Hashtable();
    /**
     * Missions keyed by Integer missionId; clearCaches and softSyncPending replace it with an
     * empty table.
     */
    private static Hashtable missionMap = new Hashtable();
    /**
     * Shop skills keyed by Integer serial. responseBrowseSkillShop replaces the table only after a
     * complete parse, while responseControlUpdate merges single skills into it and creates it when
     * null.
     */
    public static Hashtable shopSkillList = null;
    /**
     * Items of the last browsed shop. responseBrowseShop replaces the whole vector once its read
     * loop finishes.
     */
    public static Vector shopItems = new Vector();
    /**
     * Version byte from the last non-empty data header, handed to GameCanvas.addBuildings.
     */
    private static byte mapVersionByte = 0;
    /**
     * Current map. The bit-2048/4096 section replaces it after the new map has taken the old one's
     * tile images. Several methods return early or send empty id lists while it is null.
     */
    public static GameMap map;
    public static Hashtable pendingTable = new Hashtable();
    public static Hashtable stateTable = new Hashtable();
    /**
     * Bit flags; updateEquipFlag recomputes the bit with value 2.
     */
    public static byte equipFlags = 0;
    /**
     * Id of the local character. responseCreateChar and the bit-2 section set it; addModel
     * compares against it, and several requests send it as &pid=.
     */
    public static int myPlayerId = 0;
    public static int lastPlayerIndex = -1;
    public static String channelId = "0";
    public static String emptyText = "";
    /**
     * The bit-8192 section clears this once NPC base data has arrived.
     */
    public static boolean needLoad = true;
    public static boolean connectionBusy = false;
    public static boolean isPaused = false;
    public static boolean isSaving = false;
    public static String loginName = "";
    public static String loginPassword = "";
    public static byte sessionByte = (byte)1;
    public static String sessionKeyA = "";
    public static String gameUrlPrefix = "";
    public static String sessionToken = "";
    public static String regionName = "";
    /**
     * Session value from the login reply; sendRequest appends it as &s= to every request.
     */
    private static int sessionSeed = 0;
    public static String pendingText = null;
    public static int battleTime = 0;
    public static int currentMapIndex = -1;
    /**
     * Starts at -99 until a battle reply sets it. responseBattleUpdate returns 28 when it is 5 and
     * 25 otherwise, so an update that fails to parse reports from the previous value.
     */
    private static byte battleState = (byte)-99;
    /**
     * Model that responseBrowsePlayerInfo builds for another player's details, with its own bag;
     * it is kept apart from player.
     */
    public static MonsterModel viewedPlayer = null;
    /**
     * Points value that the bit-2 section reads and stores here rather than on the player model.
     */
    public static int playerPoints = 0;
    /**
     * Sprite bytes keyed by Short sprite id, the value of a model's packedLook. parseMapSprites
     * fills the three sprite tables together under the same key and adds their sizes to
     * spriteCacheSize.
     */
    public static Hashtable spriteData = new Hashtable();
    /**
     * Per-frame byte arrays for each sprite id, parallel to spriteFrameSets by frame index.
     */
    public static Hashtable spriteFrames = new Hashtable();
    public static Hashtable spriteFrameSets = new Hashtable();
    /**
     * Byte total at which requiredSpriteIds rebuilds the three sprite tables and keeps only the
     * sprites that are still referenced.
     */
    private static int spriteCacheLimit = 15000;
    /**
     * Running byte count of cached sprite data. parseMapSprites adds every block it stores. When
     * the count reaches the limit, requiredSpriteIds resets it and recounts only the sprites it
     * keeps.
     */
    private static int spriteCacheSize = 0;
    /**
     * Map id sent as &map=. It is -1 until the bit-256 section or a loaded map sets it, and the
     * bit-256 section compares against it to detect a map change.
     */
    private static int currentMapId = -1;
    /**
     * Skills keyed by Log.makeKey(serial, level); read by getSkillById.
     */
    public static Hashtable skillTable = new Hashtable();
    /**
     * Download queue shared by every request. sendRequest enqueues, getResponseBytes and
     * softSyncPending take results, and softSync skips its turn while the queue still has work.
     */
    public static DownloadQueue httpConn = new DownloadQueue();
    /**
     * Lets checkRequestStatus send the URL stored by setRequestUrl no more than once for each
     * setRequestUrl call.
     */
    public static boolean requestSent = false;
    /**
     * Last URL handed to sendRequest or setRequestUrl. sendRequest overwrites it on every call, so
     * checkRequestStatus sends whichever URL was stored last.
     */
    private static String requestUrl = "";
    /**
     * Text waiting to go out with the next request that calls takePendingMessage; cleared once it
     * has been converted to bytes.
     */
    static String pendingMessageParam = "";
    /**
     * Set when responseControlUpdate receives a negative status.
     */
    public static boolean serverErrorFlag = false;
    /**
     * Set by the bit-256 section when the map id differs from currentMapId or currentMapId is 0.
     * While it is true, buildMapRequest asks for the monster groups and templates again.
     */
    private static boolean mapChanged = false;
    /**
     * OR of every section bit present in the last responseWorldUpdate; reset at the start of that
     * method.
     */
    public static int battleFlags = 0;
    /**
     * Timestamp of the last world or sync reply, echoed as &t=. updateMapVersion stores it and
     * clears Control.batch when it moves forward.
     */
    public static int serverTimestamp = 0;

    /**
     * Drops the per-map monster and mission state. It is called when the bit-256 section sees a
     * map change, and from softSyncPending. Nulling the group arrays and emptying monsterModels
     * makes the next buildMapRequest add the group and template bits again. The sprite tables,
     * itemList and player are left as they are.
     */
    private static void clearCaches() {
        models.clear();
        monsterModels.clear();
        monsterGroupIds = null;
        monsterGroupKeys = null;
        monsterGroupModels = null;
        monsterGroupPos = null;
        missionMap = new Hashtable();
    }

    /**
     * Recreates the table when it is null, so the caller always receives an enumeration. The
     * enumeration covers the table current at the call, and handlePlayerListBase relies on that
     * while it builds a replacement.
     */
    public static Enumeration getAllModels() {
        if (models == null) {
            models = new Hashtable();
        }
        return models.elements();
    }

    /**
     * Returns the entries of modelTable whose id is at least 10000, the same id split that
     * handlePlayerListBase and parseBattleModels use. Null entries are skipped, and an empty table
     * yields a zero-length array.
     */
    public static PlayerInfo[] getPlayerModels(Hashtable modelTable) {
        Vector buffer = new Vector();
        Enumeration iter = modelTable.elements();
        while (iter.hasMoreElements()) {
            PlayerInfo model = (PlayerInfo) iter.nextElement();
            if (model != null && model.playerId >= 10000) {
                buffer.addElement(model);
            }
        }
        PlayerInfo[] result = new PlayerInfo[buffer.size()];
        buffer.copyInto(result);
        return result;
    }

    /**
     * Stores a model under its id and replaces any earlier entry. When the id is the local
     * player's, the model also becomes the HUD's player. It becomes player only when it is a
     * MonsterModel, so a plain PlayerInfo with that id leaves player unchanged.
     */
    private static void addModel(PlayerInfo model) {
        if (models == null) {
            models = new Hashtable();
        }
        if (model == null) {
            Log.log("addModel: model == null");
            return;
        }
        if (model.playerId == myPlayerId) {
            if (model instanceof MonsterModel) {
                player = (MonsterModel) model;
            } else {
                Log.log("myPlayer is not Player");
            }
            HudRenderer.player = model;
        }
        models.put(new Integer(model.playerId), model);
    }

    public static void removeModel(PlayerInfo pi) {
        models.remove(new Integer(pi.playerId));
    }

    /**
     * Checks the local player first, so the player is returned even when the table has no entry
     * for its id. Otherwise it returns the table entry, or null for an unknown id.
     */
    public static PlayerInfo getModel(int modelID) {
        PlayerInfo pi = null;
        if (player != null && modelID == player.playerId) {
            return player;
        }
        if (models == null) {
            models = new Hashtable();
        }
        pi = (PlayerInfo) models.get(new Integer(modelID));
        if (pi == null) {
            return null;
        }
        return pi;
    }

    /**
     * Builds the list of sprite ids to request as &spx= by scanning the monster templates, then
     * the current map's entities. A model needs a sprite when packedLook is positive and
     * spriteData holds nothing under it. The id sent is packedLook minus 5000, and a Hashtable
     * used as a set removes duplicates. Once the cache has reached its limit, the same scan also
     * evicts: it copies the in-use sprites into new tables that replace the old ones at the end.
     */
    private static short[] requiredSpriteIds() {
        int i;
        Short spriteId;
        Hashtable requiredIdTable = new Hashtable();
        if (monsterModels == null) {
            Log.log("getRequireSpriteIDs Error: monsterList is null");
            return new short[0];
        }
        // once the cache grows past the limit, keep only the sprites still in use
        boolean canClearCache = false;
        if (spriteCacheSize >= spriteCacheLimit) {
            // Reset here and rebuilt by the additions below, so after the swap it counts only the
            // sprites kept.
            spriteCacheSize = 0;
            canClearCache = true;
        }
        Hashtable newSpriteData = null;
        Hashtable newSpriteFrames = null;
        Hashtable newSpriteFrameSets = null;
        if (canClearCache) {
            newSpriteData = new Hashtable();
            newSpriteFrames = new Hashtable();
            newSpriteFrameSets = new Hashtable();
        }
        Enumeration iter = monsterModels.elements();
        while (iter.hasMoreElements()) {
            PlayerInfo pi = (PlayerInfo) iter.nextElement();
            if (pi == null || pi.packedLook <= 0) continue;
            spriteId = new Short((short) pi.packedLook);
            byte[] data = (byte[]) spriteData.get(spriteId);
            if (data == null) {
                // parseMonsterList stores a look as an unsigned byte plus 5000, so subtracting
                // 5000 recovers the wire id. A packedLook of 5012 with no cached data adds 12 to
                // the request.
                short monsterIndex = (short) (pi.packedLook - 5000);
                Short key = new Short(monsterIndex);
                requiredIdTable.put(key, key);
                continue;
            }
            // Without eviction, a sprite already cached needs no further work.
            if (!canClearCache) continue;
            Object existing = newSpriteData.get(spriteId);
            // Checked so that a sprite shared by several models is copied and counted once.
            if (existing == null) {
                newSpriteData.put(spriteId, data);
                spriteCacheSize += data.length;
                byte[][] frames = (byte[][]) spriteFrames.get(spriteId);
                if (frames != null) {
                    newSpriteFrames.put(spriteId, frames);
                    i = 0;
                    while (i < frames.length) {
                        if (frames[i] != null) {
                            spriteCacheSize += frames[i].length;
                        }
                        ++i;
                    }
                }
                byte[][] frameSets = (byte[][]) spriteFrameSets.get(spriteId);
                if (frameSets == null) continue;
                newSpriteFrameSets.put(spriteId, frameSets);
                int i2 = 0;
                while (i2 < frameSets.length) {
                    if (frameSets[i2] != null) {
                        spriteCacheSize += frameSets[i2].length;
                    }
                    ++i2;
                }
                continue;
            }
        }
        // Checked only after the monster pass. These returns give an empty list and skip the table
        // swap at the end.
        if (map == null) {
            Log.log("getRequireSpriteIDs Error: map is null");
            return new short[0];
        }
        if (map.entities == null) {
            Log.log("getRequireSpriteIDs Error: map.npcList is null");
            return new short[0];
        }
        i = 0;
        while (i < map.entities.length) {
            PlayerInfo pi = map.entities[i];
            if (pi != null && pi.packedLook > 0) {
                spriteId = new Short((short) pi.packedLook);
                byte[] data = (byte[]) spriteData.get(spriteId);
                if (data == null) {
                    short monsterIndex = (short) (pi.packedLook - 5000);
                    Short key = new Short(monsterIndex);
                    requiredIdTable.put(key, key);
                } else if (canClearCache) {
                    Object existing = newSpriteData.get(spriteId);
                    if (existing == null) {
                        newSpriteData.put(spriteId, data);
                        spriteCacheSize += data.length;
                        byte[][] frames = (byte[][]) spriteFrames.get(spriteId);
                        if (frames != null) {
                            newSpriteFrames.put(spriteId, frames);
                            int i3 = 0;
                            while (i3 < frames.length) {
                                if (frames[i3] != null) {
                                    spriteCacheSize += frames[i3].length;
                                }
                                ++i3;
                            }
                        }
                        byte[][] frameSets = (byte[][]) spriteFrameSets.get(spriteId);
                        if (frameSets != null) {
                            newSpriteFrameSets.put(spriteId, frameSets);
                            int i4 = 0;
                            while (i4 < frameSets.length) {
                                if (frameSets[i4] != null) {
                                    spriteCacheSize += frameSets[i4].length;
                                }
                                ++i4;
                            }
                        }
                    }
                }
            }
            ++i;
        }
        if (canClearCache) {
            spriteData = newSpriteData;
            spriteFrames = newSpriteFrames;
            spriteFrameSets = newSpriteFrameSets;
        }
        // A Hashtable enumerates in no fixed order, so the ids come out unordered; each Short
        // unboxes into the short array.
        short[] resultIds = new short[requiredIdTable.size()];
        int count = 0;
        Enumeration keys = requiredIdTable.keys();
        while (keys.hasMoreElements()) {
            resultIds[count] = (Short) keys.nextElement();
            ++count;
        }
        return resultIds;
    }

    /**
     * Pauses the mode-1 entities of kind 3 that stand within two tiles of the player on both axes,
     * a square around the player. With the player at (10, 10), an entity at (12, 9) gives dx 2 and
     * dy 1 and is paused, while one at (13, 10) is not. It reads player without a check, so it
     * needs a player whenever the map has entities. The bit-8192 section calls it right after
     * installing the entities.
     */
    private static void triggerNearbyNpcs() {
        GameMap current = map;
        if (current == null) {
            return;
        }
        int i = 0;
        while (i < current.entities.length) {
            Npc npc = current.entities[i];
            if (npc != null && npc.mode == 1) {
                int dx = Math.abs(player.tileX - npc.tileX2);
                int dy = Math.abs(player.tileY - npc.tileY2);
                if (dx <= 2 && dy <= 2 && npc.getKind() == 3) {
                    npc.pause();
                }
            }
            ++i;
        }
    }

    /**
     * False without a player, for a follower, at rank 3, or when the player is dead.
     * responseOpenShop sets rank 3, so opening a shop blocks actions until the rank changes again.
     */
    public static boolean canPlayerAct() {
        if (player == null) {
            return false;
        }
        if (player.isFollower()) {
            return false;
        }
        if (player.rank == 3) {
            return false;
        }
        if (player.isDead()) {
            return false;
        }
        return true;
    }

    /**
     * When the entity is not visible, it is turned to the direction opposite currentFacing: 0
     * swaps with 1 and 2 swaps with 3, the opposite steps in moveDirection (+x/-x and +y/-y). Any
     * other facing leaves its state alone. It then builds the Action for the entity and pauses a
     * kind-3 entity only when an action exists. A null entity gives null.
     */
    public static Action resolveNpcInteraction(Npc npc, byte currentFacing) {
        int newState = -1;
        Action action = null;
        if (npc == null) {
            return null;
        }
        if (!npc.visible) {
            switch (currentFacing) {
                case 0: {
                    newState = 1;
                    break;
                }
                case 1: {
                    newState = 0;
                    break;
                }
                case 2: {
                    newState = 3;
                    break;
                }
                case 3: {
                    newState = 2;
                }
            }
            if (newState != -1) {
                npc.setState((byte) newState);
            }
        }
        if ((action = Action.create(npc)) != null && npc.getKind() == 3) {
            npc.pause();
        }
        return action;
    }

    /**
     * A model not yet known is inserted, and BackgroundLoader is asked for work code 16 on it, the
     * same request handlePlayerListBase makes for models without an appearance. A known model is
     * updated field by field instead of replaced, so objects holding a reference to it, such as a
     * leader's group vector, see the new data. Stance and look go through their setters rather
     * than plain assignment.
     */
    public static void updateOrAddModel(PlayerInfo model) {
        if (model == null) {
            return;
        }
        PlayerInfo existing = (PlayerInfo) models.get(new Integer(model.playerId));
        if (existing == null) {
            models.put(new Integer(model.playerId), model);
            BackgroundLoader.requestWork(16, model);
            return;
        }
        existing.tileX = model.tileX;
        existing.tileY = model.tileY;
        existing.worldX = model.worldX;
        existing.worldY = model.worldY;
        existing.groupId = model.groupId;
        existing.leader = model.leader;
        existing.group = model.group;
        existing.title = model.title;
        existing.setState(model.stance);
        existing.setPackedLook(model.packedLook);
        existing.modelType = model.modelType;
        existing.hairStyle = model.hairStyle;
        existing.colour = model.colour;
        existing.accountId = model.accountId;
        existing.tag = model.tag;
        existing.groupId = model.groupId;
    }

    /**
     * Rebuilds leader and group links from each model's groupId. Ids below 1000 are skipped. A
     * groupId of -1 clears both links, and a groupId equal to the model's own id makes it its own
     * leader with a group vector. Otherwise an unlinked model is attached to the leader that
     * getModel finds; that leader is promoted and the member is added once. For A (id 2000,
     * groupId 2000) and B (id 3000, groupId 2000), the result is A.leader = A, B.leader = A and
     * A.group = [B], in either enumeration order.
     */
    public static void rebuildModelLinks() {
        PlayerInfo leader = null;
        Enumeration iter = models.elements();
        while (iter.hasMoreElements()) {
            PlayerInfo pi = (PlayerInfo) iter.nextElement();
            if (pi == null || pi.playerId < 1000) continue;
            if (pi.groupId == -1) {
                pi.leader = null;
                pi.group = null;
                continue;
            }
            if (pi.groupId == pi.playerId) {
                pi.leader = pi;
                if (pi.group != null) continue;
                pi.group = new Vector();
                continue;
            }
            // A model that is already linked keeps its leader, and a groupId with no known model
            // leaves it unlinked.
            if (pi.leader != null || (leader = GameContext.getModel(pi.groupId)) == null) continue;
            pi.leader = leader;
            if (leader.groupId == -1) {
                leader.groupId = leader.playerId;
            }
            if (leader.leader == null) {
                leader.leader = leader;
            }
            if (leader.group == null) {
                leader.group = new Vector();
            }
            if (leader.group.contains(pi)) continue;
            leader.group.addElement(pi);
        }
        // Second pass: a self-led model whose group is null or empty loses its leader link, so a
        // lone leader does not count as grouped.
        iter = models.elements();
        while (iter.hasMoreElements()) {
            PlayerInfo pi = (PlayerInfo) iter.nextElement();
            if (pi.leader != pi || pi.group != null && !pi.group.isEmpty()) continue;
            pi.leader = null;
        }
    }

    /**
     * Returns a new (x, y) pair one step from the input: 0 is +x, 1 is -x, 2 is +y, 3 is -y, and
     * any other direction returns the input unchanged. From (3, 4), direction 2 gives (3, 5). Byte
     * arithmetic wraps, so x = 127 with direction 0 gives -128; canMoveDirection is the matching
     * bounds check.
     */
    public static byte[] moveDirection(byte currentX, byte currentY, byte direction) {
        switch (direction) {
            case 0: {
                currentX = (byte) (currentX + 1);
                break;
            }
            case 1: {
                currentX = (byte) (currentX - 1);
                break;
            }
            case 2: {
                currentY = (byte) (currentY + 1);
                break;
            }
            case 3: {
                currentY = (byte) (currentY - 1);
            }
        }
        return new byte[]{currentX, currentY};
    }

    /**
     * Stores by missionId and replaces any mission with the same id; the mission must not be null.
     */
    public static void addMission(Mission mission) {
        if (missionMap == null) {
            missionMap = new Hashtable();
        }
        missionMap.put(new Integer(mission.missionId), mission);
    }

    /**
     * Returns the mission for the id, or null; creates an empty table first when none exists.
     */
    public static Mission getMission(int missionId) {
        Mission mission;
        if (missionMap == null) {
            missionMap = new Hashtable();
        }
        if ((mission = (Mission) missionMap.get(new Integer(missionId))) == null) {
            return null;
        }
        return mission;
    }

    /**
     * Never returns null. When the id is missing, or the table itself is null, it returns a new
     * Card from Card.create whose text records why: (itemList=null), or the id followed by
     * =(null). The placeholder is not stored, so each later miss builds another. appendRewardText
     * relies on this when it reads label without a null check.
     */
    public static Card getItem(int itemId) {
        Card item = null;
        String s = "";
        if (itemList == null) {
            Log.log(new StringBuffer().append("getItem: World.itemList = null: id=").append(itemId).toString());
            s = "(itemList=null)";
        } else {
            item = (Card) itemList.get(new Integer(itemId));
            if (item == null) {
                Log.log(new StringBuffer().append("getItem: item= null: id=").append(itemId).toString());
                s = itemId + "=(null)";
            }
        }
        if (item == null) {
            item = Card.create(itemId);
            item.text = s;
        }
        return item;
    }

    /**
     * Adds dataValue to every mission progress whose target equals targetID and caps each at 99: a
     * progress of 95 plus 10 ends at 99. The result counts the missions with at least one match,
     * so a mission matching on two targets adds 1, not 2. It returns -3 when the player argument
     * or Mission.missions is null; the player argument is checked but not otherwise read. Null
     * slots in the mission array are skipped.
     */
    public static int updatePlayerTarget(PlayerInfo player, int targetID, int dataValue) {
        if (player == null) {
            Log.log("updatePlayerTarget: player = null");
            return -3;
        }
        if (Mission.missions == null) {
            Log.log("updatePlayerTarget: myMissionList = null");
            return -3;
        }
        int result = 0;
        int i = 0;
        while (i < Mission.missions.length) {
            Mission mission = Mission.missions[i];
            if (mission != null) {
                int rc;
                if (mission == null) {
                    Log.log("updateMissionTarget: myMissionList = null");
                    rc = -3;
                } else {
                    int flag = 0;
                    if (mission.target1 == targetID) {
                        mission.progress1 += dataValue;
                        if (mission.progress1 > 99) {
                            mission.progress1 = 99;
                        }
                        flag = 1;
                    }
                    if (mission.target2 == targetID) {
                        mission.progress2 += dataValue;
                        if (mission.progress2 > 99) {
                            mission.progress2 = 99;
                        }
                        flag = 1;
                    }
                    if (mission.target3 == targetID) {
                        mission.progress3 += dataValue;
                        if (mission.progress3 > 99) {
                            mission.progress3 = 99;
                        }
                        flag = 1;
                    }
                    rc = flag != 0 ? 1 : 0;
                }
                if (rc < 0) {
                    Log.log("updatePlayerTarget: fail: rc=" + rc + " mission=" + mission + " targetID=" + targetID + " add=" + dataValue);
                } else {
                    result += rc;
                }
            }
            ++i;
        }
        return result;
    }

    /**
     * Null without a player. The bag itself may also be null, which getBagItem checks.
     */
    public static ItemBag getMyBag() {
        if (player == null) {
            Log.log("Get myPlayer bag, myPlayer is null");
            return null;
        }
        return player.bag;
    }

    public static Card getBagItem(short pos) {
        ItemBag bag = GameContext.getMyBag();
        if (bag == null) {
            Log.log("Get bag item, bag is null");
            return null;
        }
        return bag.getItem(pos);
    }

    private static void putItem(Card item) {
        if (itemList == null) {
            itemList = new Hashtable();
        }
        itemList.put(new Integer(item.id), item);
    }

    /**
     * Returns null for a null list or a position outside 0..size-1 instead of throwing.
     */
    public static Card getShopItem(short pos) {
        if (shopItems == null) {
            Log.log("getShopItem: itemShop == null");
            return null;
        }
        if (pos < 0 || pos >= shopItems.size()) {
            Log.log("getShopItem: invalid pos. pos=" + pos);
            return null;
        }
        return (Card) shopItems.elementAt(pos);
    }

    public static Vector getShopItems() {
        if (shopItems == null) {
            shopItems = new Vector();
        }
        return shopItems;
    }

    /**
     * Returns the globalSlots indexes of category-3 skills allowed for the player's weapon power.
     * When there are none it returns null, not an empty array. The category test runs first, so
     * player is dereferenced only once a category-3 skill is found, and from then on it must not
     * be null.
     */
    public static int[] getLearnableSkillIndexes() {
        if (PlayerInfo.globalSlots == null) {
            return null;
        }
        Vector indexes = new Vector();
        int i = 0;
        while (i < PlayerInfo.globalSlots.length) {
            Skill skill;
            if ((skill = PlayerInfo.globalSlots[i]) != null && skill.category == 3 && skill.isAllowedFor(player.getWeaponPower())) {
                indexes.addElement(new Integer(i));
            }
            ++i;
        }
        int size = indexes.size();
        if (size <= 0) {
            return null;
        }
        int[] indexesArray = new int[size];
        int i2 = 0;
        while (i2 < size) {
            indexesArray[i2] = ((Integer) indexes.elementAt(i2)).intValue();
            ++i2;
        }
        return indexesArray;
    }

    /**
     * Checks one of the player's skills. It returns -4 without a player, -1 when the player has no
     * skill with that id, -2 when the weapon power does not allow the skill, -3 when mp is below
     * the skill's range value, and 0 otherwise. With mp 20 and range 30 it returns -3.
     */
    public static byte checkSkillLearnable(byte skillId) {
        if (player == null) {
            return -4;
        }
        Skill skill;
        if ((skill = player.getSkill(skillId)) == null) {
            return -1;
        }
        if (!skill.isAllowedFor(player.getWeaponPower())) {
            return -2;
        }
        if (player.mp < skill.range) {
            return -3;
        }
        return 0;
    }

    /**
     * Lists the bag slots 20 through 49 that hold items of category 29 or 30, and returns null
     * rather than an empty array when none match. This range lies between the equipment slots
     * 0..19 that updateEquipFlag scans and the store positions from 50 upward that
     * responseBrowsePlayerStore accepts.
     */
    public static int[] getMountSlots() {
        if (player == null) {
            return null;
        }
        if (player.bag == null) {
            return null;
        }
        Vector slots = new Vector();
        int slotIdx = 20;
        while (slotIdx <= 49) {
            Card item;
            if ((item = player.bag.slots[slotIdx]) != null && (item.category == 29 || item.category == 30)) {
                slots.addElement(new Integer(slotIdx));
            }
            ++slotIdx;
        }
        int len = slots.size();
        if (len <= 0) {
            return null;
        }
        int[] resultSlots = new int[len];
        int i = 0;
        while (i < len) {
            resultSlots[i] = ((Integer) slots.elementAt(i)).intValue();
            ++i;
        }
        return resultSlots;
    }

    /**
     * Sets serial2 = true on each shop skill when the learned skill with the same serial already
     * has at least that level; an unlearned skill counts as level 0. A learned level 2 against a
     * shop level 3 gives false, and against a shop level 2 gives true. The shop Skill objects
     * themselves are changed. The array is sized to the table, so null table values leave trailing
     * null slots.
     */
    public static Skill[] buildSkillSellList(Hashtable sellTable, Skill[] learned) {
        if (sellTable == null) {
            Log.log("getShopSkillSellList() no skill to learn");
            return new Skill[0];
        }
        Skill[] resultList = new Skill[sellTable.size()];
        int resultCount = 0;
        Enumeration iter = sellTable.keys();
        while (iter.hasMoreElements()) {
            Skill entry;
            Integer key = (Integer) iter.nextElement();
            if ((entry = (Skill) sellTable.get(key)) == null) continue;
            int skillId = entry.serial;
            Skill[] learnedList = learned;
            byte currentLevel = 0;
            if (learned != null) {
                int i = 0;
                while (i < learnedList.length) {
                    if (learnedList[i] != null && learnedList[i].serial == skillId) {
                        currentLevel = learnedList[i].level;
                        break;
                    }
                    ++i;
                }
            } else {
                Log.log("getSkillLevel: skillList == null");
            }
            entry.serial2 = currentLevel >= entry.level;
            resultList[resultCount] = entry;
            ++resultCount;
        }
        return resultList;
    }

    /**
     * Stores a copy of the skill in the slot holding the same serial, or else in the first empty
     * slot. When findSkillSlot finds neither, the skill is dropped without a log.
     */
    public static void addPlayerSkill(Skill newSkill) {
        if (newSkill == null) {
            Log.log("addPlayerSkill: newSkill = null");
            return;
        }
        if (PlayerInfo.globalSlots == null) {
            Log.log("addPlayerSkill: Model.skillList = null; skillID=" + newSkill.serial + " level=" + newSkill.level);
            return;
        }
        int skillPos = GameContext.findSkillSlot(newSkill.serial);
        if (skillPos >= 0) {
            Skill skillCopy = newSkill.copy();
            PlayerInfo.globalSlots[skillPos] = skillCopy;
        }
    }

    /**
     * Returns the index of the slot holding skillId; failing that, the first empty slot; failing
     * that, -1. A match wins even when it lies after an empty slot: for slots [serial 5, empty,
     * serial 7], id 7 gives 2 and id 9 gives 1. PlayerInfo.globalSlots must not be null.
     */
    private static int findSkillSlot(int skillId) {
        int emptySlot = -1;
        int i = 0;
        while (i < PlayerInfo.globalSlots.length) {
            Skill existing;
            if ((existing = PlayerInfo.globalSlots[i]) == null) {
                if (emptySlot == -1) {
                    emptySlot = i;
                }
            } else if (existing.serial == skillId) {
                return i;
            }
            ++i;
        }
        return emptySlot;
    }

    /**
     * Runs the checks in a fixed order and returns the first failing code. The codes are -3 for a
     * null skill, -1 for a level not above 0, -2 when there is no matching or free slot, -7 for a
     * null player, and -8 for fewer than four requirement values. Then come -4 when attribute 78
     * is below the first requirement, -5 when attribute 15, 16 or 17 is below the next three, -10
     * when attribute 10 is below skill.slot, and 0 when all pass. The requirements come from
     * skill.getStatsFor(player), but the attributes are read from GameContext.player.
     */
    public static int canLearnSkill(PlayerInfo player, Skill skill) {
        if (skill == null) {
            Log.log("canLearnSkill: newSkill = null");
            return -3;
        }
        if (skill.level <= 0) {
            return -1;
        }
        int skillIndex = GameContext.findSkillSlot(skill.serial);
        if (skillIndex < 0) {
            return -2;
        }
        if (player == null) {
            Log.log("canLearnSkill: player = null; skillID=" + skill.serial + " level=" + skill.level);
            return -7;
        }
        int[] learnReq = skill.getStatsFor(player);
        if (learnReq == null || learnReq.length < 4) {
            Log.log("canLearnSkill: invalid cost; skillID=" + skill.serial + " level=" + skill.level);
            return -8;
        }
        if (GameContext.player.getAttribute((byte) 78) < learnReq[0]) {
            return -4;
        }
        if (GameContext.player.getAttribute((byte) 15) < learnReq[1]) {
            return -5;
        }
        if (GameContext.player.getAttribute((byte) 16) < learnReq[2]) {
            return -5;
        }
        if (GameContext.player.getAttribute((byte) 17) < learnReq[3]) {
            return -5;
        }
        if (GameContext.player.getAttribute((byte) 10) < skill.slot) {
            return -10;
        }
        return 0;
    }

    /**
     * Maps canLearnSkill codes to display text. Codes -8, -7 and -3 append the number, so -7 gives
     * text 305 followed by ：-7; any other code, 0 included, gives an empty string. The 20 in the
     * -2 message matches the twenty-slot globalSlots array that softSyncPending allocates, which
     * is the array findSkillSlot searches before returning -1.
     */
    public static String getSkillErrorMessage(int rc) {
        switch (rc) {
            case -10: {
                return Log.text(304);
            }
            case -9: {
                return Log.text(304);
            }
            case -8: {
                return Log.text(305) + "：" + rc;
            }
            case -7: {
                return Log.text(305) + "：" + rc;
            }
            case -3: {
                return Log.text(305) + "：" + rc;
            }
            case -2: {
                return Log.text(299) + 20 + Log.text(300);
            }
            case -5: {
                return Log.text(302);
            }
            case -4: {
                return Log.text(301);
            }
            case -1: {
                return Log.text(298);
            }
        }
        return "";
    }

    public static Skill getSkillInShop(int skillSerial) {
        if (shopSkillList == null) {
            Log.log("getSkillInShop: shopSkillList == null");
            return null;
        }
        return (Skill) shopSkillList.get(new Integer(skillSerial));
    }

    /**
     * Looks up a skill through the combined key that Log.makeKey builds from serial and level;
     * null when the table is null or has no such entry.
     */
    public static Skill getSkillById(int serial, byte level) {
        if (skillTable == null) {
            return null;
        }
        Integer key = Log.makeKey(serial, level);
        return (Skill) skillTable.get(key);
    }

    /**
     * Sets the status of every mail with this id. Statuses 2 and 3 also zero the silver, gold and
     * honor amounts, the three cod amounts and the item fields, so the mail no longer shows an
     * attachment. responseMailAction passes 2, 3 and 4, and 4 changes only the status.
     */
    private static void updateMailStatus(int mailID, byte newStatus) {
        if (mailbox == null) {
            Log.log("upateMailStatus: mailbox == null");
            return;
        }
        Enumeration iter = mailbox.elements();
        while (iter.hasMoreElements()) {
            Mail mail = (Mail) iter.nextElement();
            if (mail == null || mail.id != mailID) continue;
            mail.status = newStatus;
            if (newStatus != 2 && newStatus != 3) continue;
            mail.silver = 0;
            mail.gold = 0;
            mail.honor = 0;
            mail.codSilver = 0;
            mail.codGold = 0;
            mail.codHonor = 0;
            mail.itemId = 0;
            mail.itemCount = 0;
        }
    }

    /**
     * Packs eight bytes: type and rank, then hp, mp and reviveCount as big-endian 16-bit values.
     * They are encoded with Log.encodeBytes. Only the low 16 bits survive: hp 300 gives 0x01 0x2C,
     * while 70000 (0x11170) gives 0x11 0x70.
     */
    public static String encodeHeader(byte type, byte rank, int hp, int mp, int reviveCount) {
        byte[] data = new byte[]{type, rank, (byte) (hp >> 8), (byte) hp, (byte) (mp >> 8), (byte) mp, (byte) (reviveCount >> 8), (byte) reviveCount};
        return Log.encodeBytes(data);
    }

    /**
     * Reads the classpath resource packagePrefix + dpak: a short entry count, then for each entry
     * a short length and that many bytes, stored under flags[i]. The lookup goes through String's
     * class, so a name without a leading slash resolves relative to the java.lang package. Any
     * exception is logged and the entries read so far are returned. That covers a missing
     * resource, too few flags, and a length of 32768 or more, which reads as negative.
     */
    public static Hashtable loadPackageData2(String packagePrefix, String[] flags) {
        Hashtable table = new Hashtable();
        InputStream is = null;
        try {
            is = "".getClass().getResourceAsStream(packagePrefix + "dpak");
            DataInputStream dis = new DataInputStream(is);
            short modelCount = dis.readShort();
            int i = 0;
            while (i < modelCount) {
                short dataSize = dis.readShort();
                byte[] modelData = new byte[dataSize];
                dis.readFully(modelData);
                table.put(flags[i], modelData);
                ++i;
            }
        } catch (Exception e) {
            Log.log(new StringBuffer().append("loadPackageData() error: ").append(e).toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more to release
                }
            }
        }
        return table;
    }

    /**
     * Reads packagePrefix + spak: a short count followed by that many UTF strings. It returns null
     * when the resource cannot be opened or its count cannot be read, and a partly filled array
     * when reading stops midway.
     */
    public static String[] loadPackageNames(String packagePrefix) {
        String[] monsterList = null;
        InputStream is = null;
        try {
            is = "".getClass().getResourceAsStream(packagePrefix + "spak");
            DataInputStream dis = new DataInputStream(is);
            int modelCount = dis.readShort();
            monsterList = new String[modelCount];
            int i = 0;
            while (i < modelCount) {
                String monsterName = dis.readUTF();
                monsterList[i] = monsterName;
                ++i;
            }
        } catch (Exception e) {
            Log.log(new StringBuffer().append("loadPackageName() error: ").append(e).toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing more to release
                }
            }
        }
        return monsterList;
    }

    public static boolean hasPlayerFlag(int flag) {
        if (player == null) {
            return false;
        }
        return player.hasFlag(flag);
    }

    /**
     * Moves a one-of-several setting in player.flags. The group's masks in Log.settingMasks are
     * tried in order, and the first one set gives the current index (0 when none is). Direction is
     * added to it, and all the group's masks are cleared before the new one is set. Wrapping jumps
     * to the first or last index instead of taking a remainder: with three masks, +1 from index 2
     * gives 0 and -1 from 0 gives 2, but +5 from 0 also gives 0.
     */
    public static void nextSettingFlag(int group, int direction) {
        if (player == null) {
            Log.log("nextSettingFlag, myPlayer is null");
            return;
        }
        int currentFlags = player.flags;
        int maxIndex = Log.settingMasks[group].length;
        int foundIndex = 0;
        int i = 0;
        while (i < maxIndex) {
            if ((currentFlags & Log.settingMasks[group][i]) != 0) {
                foundIndex = i;
                break;
            }
            ++i;
        }
        if ((foundIndex += direction) >= maxIndex) {
            foundIndex = 0;
        } else if (foundIndex < 0) {
            foundIndex = maxIndex - 1;
        }
        i = 0;
        while (i < maxIndex) {
            currentFlags &= ~Log.settingMasks[group][i];
            ++i;
        }
        currentFlags |= Log.settingMasks[group][foundIndex];
        player.flags = currentFlags;
    }

    public static final void yieldThread() {
        Thread.yield();
    }

    /**
     * Recomputes the bit with value 2 in equipFlags. & -3 clears only that bit, and it is set
     * again when any of equipment slots 0..19 holds an item with level 0 and maxLevel above 0; the
     * scan stops at the first such item. parseItemList calls this at its end. In the bit-16
     * section that happens before the new bag is installed, so it inspects the bag held at that
     * moment.
     */
    public static void updateEquipFlag() {
        equipFlags = (byte) (equipFlags & -3);
        if (player == null) {
            return;
        }
        ItemBag bag = player.bag;
        if (bag == null) {
            return;
        }
        short equipSlotId = 0;
        while (equipSlotId <= 19) {
            Card item;
            if ((item = bag.getItem(equipSlotId)) != null) {
                if (!item.isTierLow()) {
                    Log.log("item in equipPos, item is not equip");
                } else if (item.level == 0 && item.maxLevel > 0) {
                    equipFlags = (byte) (equipFlags | 2);
                    return;
                }
            }
            ++equipSlotId;
        }
    }

    /**
     * Builds a heading line and three label:value lines for the player's str, con and ilt; returns
     * an empty string when there is no player.
     */
    public static final String buildPlayerInfoText() {
        MonsterModel template = player;
        String infoText = "";
        if (template == null) {
            return infoText;
        }
        String infoText2 = Log.text(651) + ":" + "\n";
        String infoText3 = infoText2 + Log.labelText(15) + ":" + template.str + "\n";
        String infoText4 = infoText3 + Log.labelText(16) + ":" + template.con + "\n";
        return infoText4 + Log.labelText(17) + ":" + template.ilt + "\n";
    }

    /**
     * Bounds check for moveDirection on a width × height grid. It returns false only when the step
     * would leave 0..width-1 or 0..height-1: with width 10, x = 9 and direction 0 it is false. An
     * unknown direction is allowed.
     */
    public static boolean canMoveDirection(int width, int height, int currentX, int currentY, byte direction) {
        switch (direction) {
            case 0: {
                if (currentX >= width - 1) {
                    return false;
                }
                return true;
            }
            case 1: {
                if (currentX <= 0) {
                    return false;
                }
                return true;
            }
            case 2: {
                if (currentY >= height - 1) {
                    return false;
                }
                return true;
            }
            case 3: {
                if (currentY <= 0) {
                    return false;
                }
                return true;
            }
        }
        return true;
    }

    /**
     * Stores the URL for checkRequestStatus and marks it unsent; it sends nothing itself.
     */
    public static void setRequestUrl(String url) {
        requestSent = false;
        requestUrl = url;
    }

    /**
     * Sends the stored request no more than once. It returns 1 once the request has been sent. It
     * returns -1 when the queue reports a negative result count (-3 stands for a missing queue).
     * It returns 2 while results are still waiting, without sending. Otherwise it sends
     * requestUrl, marks it sent and returns 0. sendRequest also overwrites requestUrl, so a
     * different request sent in between replaces the stored one and is the one sent here.
     */
    public static int checkRequestStatus() {
        int n;
        if (GameContext.requestSent) {
            return 1;
        }
        if (httpConn == null) {
            Log.logError("getResponseCount: httpConn == null", null);
            n = -3;
        } else {
            n = httpConn.resultCount();
        }
        int count = n;
        if (count < 0) {
            Log.logError(new StringBuffer().append("requestSend: respCnt < 0: respCnt=").append(count).toString(), null);
            return -1;
        }
        if (count > 0) {
            return 2;
        }
        GameContext.sendRequest(GameContext.requestUrl);
        GameContext.requestSent = true;
        return 0;
    }

    /**
     * Joins the item ids with Log.joinInts into &item=; needs a player.
     */
    public static String buildItemRequest(int[] items) {
        String request = "r=81";
        request = request + "&pid=" + player.playerId;
        request = request + "&item=" + Log.joinInts(items);
        return request;
    }

    /**
     * Login request. The name and password go in as they stand, without URL encoding. The version
     * 5180 is repeated in the register, setting and version requests, which have to change along
     * with it.
     */
    public static String buildLoginRequest() {
        String request = "r=60";
        request = request + "&un=" + loginName;
        request = request + "&pwd=" + loginPassword;
        request = request + "&cp=" + channelId;
        request = request + "&rop=" + "10";
        request = request + "&v=" + 5180;
        return request;
    }

    /**
     * Registration request with the same channel, rop and version fields as the login request,
     * plus the phone number in &mob=.
     */
    public static String buildRegisterRequest(String userName, String password, String phoneNumber) {
        String request = "r=66";
        request = request + "&un=" + userName;
        request = request + "&pwd=" + password;
        request = request + "&cp=" + channelId;
        request = request + "&rop=" + "10";
        request = request + "&mob=" + phoneNumber;
        request = request + "&v=" + 5180;
        return request;
    }

    /**
     * Request for a new character, built from Log.userId and myPlayerId; &b= carries the literal
     * 2099518.
     */
    public static String buildNewPlayerRequest() {
        String request = "r=65";
        request = request + "&uid=" + Log.userId;
        request = request + "&pid=" + myPlayerId;
        request = request + "&pwd=";
        request = request + "&b=" + 2099518;
        request = request + "&s=" + sessionSeed;
        return request;
    }

    /**
     * Account binding request. The loginName parameter shadows the field: the parameter is
     * URL-encoded, then byte-encoded, and becomes &cn=, while &oun= and &opwd= take the stored
     * GameContext.loginName and loginPassword.
     */
    public static String buildBindRequest(byte operationType, int playerId, String newUserName, String loginName, String userPassword) {
        String oldUserName = Log.encodeBytes(Log.urlEncode(loginName, true));
        String request = "r=68";
        request = request + "&op=" + operationType;
        request = request + "&pid=" + playerId;
        request = request + "&key=" + Log.sessionKey;
        request = request + "&s=" + sessionSeed;
        request = request + "&un=" + newUserName;
        request = request + "&oun=" + GameContext.loginName;
        request = request + "&pwd=" + userPassword;
        request = request + "&opwd=" + GameContext.loginPassword;
        request = request + "&cn=" + oldUserName;
        return request;
    }

    /**
     * Builds an r=13 map request. When flags hold all three bits of 0x8600, it adds 65536 if the
     * map changed or no monster groups are loaded, and 131072 if the map changed or no templates
     * are loaded. With mapChanged true, 34304 becomes 34304 | 65536 | 131072 = 230912. Then, for
     * each of the bits 262144, 524288 and 1048576 that is present, it appends an id list (&spx=,
     * &fra=, &i=). These are the bits whose sections responseWorldUpdate hands to parseMapSprites,
     * parseNpcData and parseSpriteSet.
     */
    public static String buildMapRequest(int flags, String controlString, boolean includeServerFlag) {
        if ((flags & 0x8600) == 34304) {
            boolean needData;
            boolean needTiles;
            needData = false;
            if (GameContext.mapChanged) {
                needData = true;
            } else if (monsterGroupIds == null) {
                needData = true;
            }
            needTiles = false;
            if (GameContext.mapChanged || monsterModels == null || monsterModels.size() <= 0) {
                needTiles = true;
            }
            if (needData) {
                flags |= 65536;
            }
            if (needTiles) {
                flags |= 131072;
            }
        }
        String request = "r=13";
        request = request + "&pid=" + myPlayerId;
        request = request + "&pwd=";
        request = request + "&b=" + flags;
        request = request + "&map=" + currentMapId;
        request = request + "&t=" + serverTimestamp;
        if (includeServerFlag) {
            request = request + "&rs=1";
        }
        if (controlString != null && !controlString.trim().equals("")) {
            request = request + "&d=" + controlString;
            request = request + "&t=" + serverTimestamp;
        }
        // Bits are visited from low to high, so the lists always follow in the order &spx, &fra,
        // &i. Without a map, each list is empty.
        int i = 0;
        while (i < 32) {
            int flag = flags & 1 << i;
            if (flag != 0) {
                switch (flag) {
                    case 262144: {
                        short[] ids;
                        if (map == null) {
                            ids = new short[0];
                        } else {
                            ids = GameContext.requiredSpriteIds();
                        }
                        request = request + "&spx=" + Log.joinValues(ids);
                        break;
                    }
                    case 524288: {
                        short[] ids;
                        if (map == null) {
                            ids = new short[0];
                        } else {
                            ids = map.buildMapObjectList();
                        }
                        request = request + "&fra=" + Log.joinValues(ids);
                        break;
                    }
                    case 1048576: {
                        short[] ids;
                        if (map == null) {
                            ids = new short[0];
                        } else {
                            ids = GameMap.buildTileLoadList(map.tileIds, map.tileVariants);
                        }
                        request = request + "&i=" + Log.joinValues(ids);
                        break;
                    }
                }
            }
            ++i;
        }
        return request;
    }

    /**
     * Requests NPC extra data for the given ids. The flags parameter is not read, and &b= is
     * always 16384, the bit whose section hands NPC data to attachNpcs.
     */
    public static String buildNpcRequest(short[] npcIds, int flags) {
        String request = "r=13";
        request = request + "&pid=" + myPlayerId;
        request = request + "&pwd=";
        request = request + "&b=" + 16384;
        request = request + "&map=" + currentMapId;
        request = request + "&t=" + serverTimestamp;
        request = request + "&npc=" + Log.joinValues(npcIds);
        return request;
    }

    /**
     * Records the category in GameCanvas.searchCategory before building the query. &page= carries
     * priceIndex and &f= carries page, while &sort= is always 0 and &psize= always 20. subCategory
     * and sortByte are not sent.
     */
    public static String buildSearchRequest(byte category, byte subCategory, byte priceIndex, byte sortByte, int page) {
        GameCanvas.searchCategory = category;
        String request = "r=40";
        request = request + "&pid=" + player.playerId;
        request = request + "&type=" + category;
        request = request + "&sort=" + 0;
        request = request + "&page=" + priceIndex;
        request = request + "&psize=" + 20;
        request = request + "&f=" + page;
        return request;
    }

    /**
     * Builds an r=21 request; returns null for a null mail and needs a player. The 29-byte
     * attachment holds seven big-endian 32-bit values at offsets 0, 4, …, 24: silver, gold, honor,
     * codSilver, codGold, codHonor and itemId. The low byte of itemCount follows at offset 28.
     * Silver 1000 is encoded as 00 00 03 E8. The text joins subject, body and footer with newlines
     * and goes through Log.encode.
     */
    public static String buildMailRequest(Mail mail) {
        if (mail == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("r=21");
        buffer.append("&pid=" + player.playerId);
        buffer.append("&att=");
        byte[] attachData = new byte[29];
        attachData[0] = (byte) (0xFF & mail.silver >> 24);
        attachData[1] = (byte) (0xFF & mail.silver >> 16);
        attachData[2] = (byte) (0xFF & mail.silver >> 8);
        attachData[3] = (byte) (0xFF & mail.silver);
        attachData[4] = (byte) (0xFF & mail.gold >> 24);
        attachData[5] = (byte) (0xFF & mail.gold >> 16);
        attachData[6] = (byte) (0xFF & mail.gold >> 8);
        attachData[7] = (byte) (0xFF & mail.gold);
        attachData[8] = (byte) (0xFF & mail.honor >> 24);
        attachData[9] = (byte) (0xFF & mail.honor >> 16);
        attachData[10] = (byte) (0xFF & mail.honor >> 8);
        attachData[11] = (byte) (0xFF & mail.honor);
        attachData[12] = (byte) (0xFF & mail.codSilver >> 24);
        attachData[13] = (byte) (0xFF & mail.codSilver >> 16);
        attachData[14] = (byte) (0xFF & mail.codSilver >> 8);
        attachData[15] = (byte) (0xFF & mail.codSilver);
        attachData[16] = (byte) (0xFF & mail.codGold >> 24);
        attachData[17] = (byte) (0xFF & mail.codGold >> 16);
        attachData[18] = (byte) (0xFF & mail.codGold >> 8);
        attachData[19] = (byte) (0xFF & mail.codGold);
        attachData[20] = (byte) (0xFF & mail.codHonor >> 24);
        attachData[21] = (byte) (0xFF & mail.codHonor >> 16);
        attachData[22] = (byte) (0xFF & mail.codHonor >> 8);
        attachData[23] = (byte) (0xFF & mail.codHonor);
        attachData[24] = (byte) (0xFF & mail.itemId >> 24);
        attachData[25] = (byte) (0xFF & mail.itemId >> 16);
        attachData[26] = (byte) (0xFF & mail.itemId >> 8);
        attachData[27] = (byte) (0xFF & mail.itemId);
        attachData[28] = (byte) mail.itemCount;
        buffer.append(Log.encodeBytes(attachData));
        buffer.append("&msg=");
        String mailBody = mail.subject + "\n" + mail.body + "\n" + mail.footer;
        buffer.append(Log.encode(mailBody));
        return buffer.toString();
    }

    /**
     * Page request with a fixed page size of 10.
     */
    public static String getPageRequest(int pageIndex) {
        String request = "r=20";
        request = request + "&pid=" + player.playerId;
        request = request + "&page=" + pageIndex;
        request = request + "&psize=" + 10;
        return request;
    }

    public static String buildSelectionRequest(String keyword) {
        String request = "r=77";
        request = request + "&pid=" + player.playerId;
        request = request + "&sl=" + keyword;
        return request;
    }

    public static String buildShopRequest(int shopId) {
        String request = "r=80";
        request = request + "&pid=" + player.playerId;
        request = request + "&shop=" + shopId;
        return request;
    }

    /**
     * The playerId parameter is sent as &store=, while &pid= is the local player's id.
     */
    public static String buildStoreRequest(int playerId) {
        String request = "r=42";
        request = request + "&pid=" + player.playerId;
        request = request + "&store=" + playerId;
        return request;
    }

    /**
     * The four bytes go out in the order musicYVolume, groupIndex, soundValue, groupValue, not in
     * parameter order, and are then byte-encoded.
     */
    public static String buildSettingRequest(byte groupIndex, byte musicYVolume, byte groupValue, byte soundValue) {
        byte[] settingBytes = new byte[]{musicYVolume, groupIndex, soundValue, groupValue};
        String request = "r=67";
        request = request + "&v=" + 5180;
        request = request + "&cp=" + channelId;
        request = request + "&rop=" + "10";
        request = request + "&d=" + Log.encodeBytes(settingBytes);
        return request;
    }

    /**
     * Character creation request built from GameCanvas.newCharName and newCharLook. The name is
     * URL-encoded, then byte-encoded. The look bytes are sent as indexes 1, 0, 3, 2 of
     * newCharLook, so the order on the wire differs from the array's order.
     */
    public static String buildPlayerRequest() {
        String playerName = Log.encodeBytes(Log.urlEncode(GameCanvas.newCharName, true));
        byte modelType = (byte) GameCanvas.newCharLook[0];
        byte hairStyle = (byte) GameCanvas.newCharLook[1];
        byte bodyType = (byte) GameCanvas.newCharLook[2];
        byte element = (byte) GameCanvas.newCharLook[3];
        byte[] settingBytes = new byte[]{hairStyle, modelType, element, bodyType};
        String request = "r=63";
        request = request + "&uid=" + Log.userId;
        request = request + "&un=" + GameContext.loginName;
        request = request + "&cn=" + playerName;
        request = request + "&d=" + Log.encodeBytes(settingBytes);
        return request;
    }

    /**
     * Sends pageType under &pid=.
     */
    public static String buildPageRequest(int pageType) {
        String request = "r=64";
        request = request + "&pid=" + pageType;
        return request;
    }

    public static String buildOperationRequest(byte operationType, int targetId) {
        String request = "r=22";
        request = request + "&pid=" + player.playerId;
        request = request + "&op=" + operationType;
        request = request + "&id=" + targetId;
        return request;
    }

    /**
     * Turns pendingMessageParam into UTF-8 bytes, compresses them with Log.compress and encodes
     * them for the &msg= parameter; returns an empty string when nothing is waiting. The field is
     * cleared only after the conversion succeeds. A message is therefore sent once, and one that
     * fails to convert stays for the next call.
     */
    private static String takePendingMessage() {
        if (pendingMessageParam.length() <= 0) {
            return "";
        }
        byte[] buffer = null;
        try {
            buffer = pendingMessageParam.getBytes("UTF-8");
            pendingMessageParam = "";
        } catch (Exception e) {
            Log.log(new StringBuffer().append("requestMessageParam:").append(e).toString());
            return "";
        }
        buffer = Log.compress(buffer);
        return Log.encodeBytes(buffer);
    }

    /**
     * Battle action request. &bid= is battle.turnIndex, which responseBattleUpdate sets from the
     * battle id, and &p= encodes the action list. It also takes any pending message.
     */
    public static String buildBattleRequest(Battle battle, Vector actionList) {
        String actionString = Control.encodeStream(actionList, false);
        String request = "r=30";
        request = request + "&bid=" + battle.turnIndex;
        request = request + "&pid=" + myPlayerId;
        request = request + "&rnd=" + battle.round;
        request = request + "&p=" + actionString;
        request = request + "&msg=" + GameContext.takePendingMessage();
        return request;
    }

    /**
     * Battle report request. A battle in mode 1, the mode responseBattleUpdate creates, sends only
     * its turn index. Other modes send the pending buffs, the battle state, the seed, the hit and
     * miss counts, and the player's current hp and mp.
     */
    public static String buildBattleReportRequest(Battle battle, int battleId) {
        String actionList;
        StringBuffer buffer = new StringBuffer();
        buffer.append("r=");
        buffer.append(33);
        buffer.append("&pid=");
        buffer.append(myPlayerId);
        if (battle.mode == 1) {
            buffer.append("&bid=");
            buffer.append(battle == null ? 0 : battle.turnIndex);
        } else {
            Vector pendingBuffs = battle.getPendingBuffs();
            actionList = Control.encodeElements(pendingBuffs.elements());
            buffer.append("&mgid=");
            buffer.append(battleId);
            buffer.append("&bs=");
            buffer.append(battle == null ? (byte) 1 : battle.battleState);
            buffer.append("&p=");
            buffer.append(actionList);
            buffer.append("&seed=");
            buffer.append(battle.seed);
            buffer.append("&hp=");
            buffer.append(battle.hitCount);
            buffer.append("&mp=");
            buffer.append(battle.missCount);
            buffer.append("&ehp=");
            buffer.append(player.hp);
            buffer.append("&emp=");
            buffer.append(player.mp);
        }
        return buffer.toString();
    }

    /**
     * &type= carries the playerId parameter and &rmb= carries the action.
     */
    public static String buildCategoryRequest(int playerId, int action) {
        String request = "r=87";
        request = request + "&pid=" + player.playerId;
        request = request + "&rmb=" + action;
        request = request + "&type=" + playerId;
        return request;
    }

    public static String buildTradeRequest(int tradeType) {
        String request = "r=41";
        request = request + "&pid=" + player.playerId;
        request = request + "&tid=" + tradeType;
        return request;
    }

    public static String buildPageRequestCountry(int pageIndex) {
        String request = "r=84";
        request = request + "&page=" + pageIndex;
        return request;
    }

    /**
     * responseGetRegionInfo accepts only replies whose first byte is 59, the number this request
     * uses.
     */
    public static String buildVersionRequest() {
        String request = "r=59";
        request = request + "&v=5180";
        return request;
    }

    public static String buildCategoryTypeRequest(int playerId, int playerPage) {
        String request = "r=85";
        request = request + "&page=" + playerPage;
        request = request + "&cid=" + playerId;
        return request;
    }

    public static String buildChatRequest(int chatType, int chatId) {
        String request = "r=83";
        request = request + "&type=" + chatType;
        request = request + "&cid=" + chatId;
        request = request + "&pid=" + myPlayerId;
        return request;
    }

    /**
     * Chat send request. With playerId 0 it first queues a Control built from senderId, the
     * player's id and targetId; when targetId is not positive, playerId (0) is used in its place.
     * It then writes Control.encode(true) into &d=, calls Control.clearAll, and takes any pending
     * message.
     */
    public static String buildChatSendRequest(int playerId, int targetId, short senderId) {
        String request;
        String controlString;
        int playerId2 = player.playerId;
        if (playerId == 0) {
            Control action;
            if (targetId <= 0) {
                action = Control.create(senderId, playerId2, playerId);
            } else {
                action = Control.create(senderId, playerId2, targetId);
            }
            Control.queue.addElement(action);
        }
        controlString = Control.encode(true);
        Control.clearAll();
        request = "r=32";
        request = request + "&pid=" + myPlayerId;
        request = request + "&bid=" + playerId;
        request = request + "&map=" + currentMapId;
        request = request + "&t=" + serverTimestamp;
        request = request + "&lf=" + 1;
        if (controlString != null) {
            request = request + "&d=" + controlString;
        }
        request = request + "&msg=" + GameContext.takePendingMessage();
        return request;
    }

    /**
     * Reads a signed byte count and that many mails into mailList. A negative count is logged and
     * nothing more is read, so no more than 127 mails fit. Each mail holds ids, the sender name,
     * two texts, six 32-bit amounts, an item id and short count, a status, two long times and a
     * flag byte. When the flag is non-zero, a full item record follows.
     */
    private static void parseMailList(DataInputStream dis, Vector mailList) throws IOException {
        byte size;
        if ((size = dis.readByte()) < 0) {
            Log.log(new StringBuffer().append("parseMailList: negative itemCount. count=").append(size).toString());
            return;
        }
        if (size == 0) {
            return;
        }
        byte i = 0;
        while (i < size) {
            Mail mail = new Mail();
            mail.id = dis.readInt();
            mail.sender = dis.readInt();
            mail.senderName = dis.readUTF();
            mail.body = dis.readUTF();
            mail.footer = dis.readUTF();
            mail.silver = dis.readInt();
            mail.gold = dis.readInt();
            mail.honor = dis.readInt();
            mail.codSilver = dis.readInt();
            mail.codGold = dis.readInt();
            mail.codHonor = dis.readInt();
            mail.itemId = dis.readInt();
            mail.itemCount = dis.readShort();
            mail.status = dis.readByte();
            mail.sentTime = dis.readLong();
            mail.expireTime = dis.readLong();
            byte hasItem = dis.readByte();
            if (hasItem != 0) {
                mail.item = GameContext.parseItem(dis);
            }
            mailList.addElement(mail);
            ++i;
        }
    }

    /**
     * Reads one item record whose later fields depend on the category. A packed byte carries
     * quality in its top three bits and category in its low five: 0x6D gives quality 3 and
     * category 13. After the common fields come requirements (unless the category is 26–28), an
     * amount for 28 and above (otherwise amount is 1), mount fields for 29 and above, an equipment
     * block for 25 and below, weapon fields for 12–25, and an armor value for 11 and below.
     * Category 13 therefore reads requirements, the equipment block and the weapon block.
     */
    private static Card parseItem(DataInputStream dis) throws IOException {
        if (dis == null) {
            Log.log("parseItem: dis == null");
            return null;
        }
        Card item = new Card();
        item.id = Log.toUnsigned(dis.readShort());
        item.pos = dis.readShort();
        item.label = dis.readUTF();
        item.text = dis.readUTF();
        byte extraByte = dis.readByte();
        item.quality = (byte) (extraByte >> 5 & 7);
        item.category = (byte) (extraByte & 31);
        item.icon = dis.readByte();
        item.sellPrice = dis.readInt();
        item.bound = dis.readByte();
        item.tradeFlag = dis.readByte();
        // A lifetime of -1 minutes means no expiry and is stored as -1. Any other value becomes an
        // absolute time from now: 90 minutes gives now + 5,400,000 ms.
        int minutes = dis.readShort();
        if (minutes == -1) {
            item.expireTime = -1L;
        } else {
            long current = System.currentTimeMillis();
            item.expireTime = current + (long) minutes * 60000L;
        }
        if (item.category <= 25 || item.category >= 29) {
            item.requireKind = dis.readByte();
            item.requireValue = dis.readShort();
            item.secondRequireKind = dis.readByte();
            item.secondRequireValue = dis.readShort();
        }
        if (item.category >= 28) {
            item.amount = Log.toRarity(dis.readByte());
        } else {
            item.amount = 1;
        }
        if (item.category >= 29) {
            item.mountSpeed = dis.readByte();
            item.mountKind = dis.readByte();
        }
        if (item.category <= 25) {
            item.rarity = Log.toRarity(dis.readByte());
            item.slotType = dis.readByte();
            item.gemSlots = dis.readByte();
            item.attack = dis.readShort();
            item.defense = dis.readShort();
            item.magicAttack = dis.readShort();
            item.magicDefense = dis.readShort();
            item.hpBonus = dis.readShort();
            item.mpBonus = dis.readShort();
            item.bonusKind = dis.readByte();
            item.bonusValue = dis.readShort();
            item.secondBonusKind = dis.readByte();
            item.secondBonusValue = dis.readShort();
            item.level = dis.readByte();
            item.maxLevel = dis.readByte();
            item.refineLevel = dis.readByte();
            item.refineMax = dis.readByte();
            item.durability = dis.readShort();
        }
        if (item.category >= 12 && item.category <= 25) {
            item.weaponKind = dis.readByte();
            item.minDamage = dis.readShort();
            item.maxDamage = dis.readShort();
            item.attackSpeed = dis.readByte();
        }
        if (item.category <= 11) {
            item.armorValue = dis.readShort();
        }
        return item;
    }

    /**
     * Reads a signed byte count of items. A negative count returns null; responseBrowsePlayerInfo
     * replaces that with an empty vector, while other callers iterate the result directly. The
     * method ends with updateEquipFlag, so every item list read refreshes the equipment flag.
     */
    private static Vector parseItemList(DataInputStream dis) throws IOException {
        byte itemCount;
        Vector modelList = new Vector();
        if ((itemCount = dis.readByte()) < 0) {
            Log.log(new StringBuffer().append("parseItemList: negative itemCount. itemCount=").append(itemCount).toString());
            return null;
        }
        if (itemCount == 0) {
            return modelList;
        }
        byte itemIndex = 0;
        while (itemIndex < itemCount) {
            Card item = GameContext.parseItem(dis);
            if (item == null) {
                Log.log(new StringBuffer().append("parseItemList: item_").append(itemIndex).append(" == null").toString());
            } else {
                modelList.addElement(item);
            }
            ++itemIndex;
        }
        GameContext.updateEquipFlag();
        return modelList;
    }

    /**
     * Parses a skill shop reply into the given table and returns the shop id, or -1 for null data
     * or any read error. Each skill record is followed by one skipped byte and the silver, gold
     * and honor prices. responseBrowseSkillShop passes a fresh table and installs it only on
     * success, so a failed parse leaves the current shop list untouched.
     */
    private static short parseShopList(byte[] resp, Hashtable shopSkillList) {
        if (resp == null) {
            return (short) -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(resp);
        DataInputStream dis = new DataInputStream(bais);
        short shopID = -1;
        try {
            dis.readByte();
            shopID = dis.readShort();
            short skillCount = (short) dis.readByte();
            int i = 0;
            while (i < skillCount) {
                Skill skill = GameContext.parseSkill(dis);
                if (skill != null) {
                    dis.readByte();
                    skill.silverPrice = dis.readInt();
                    skill.goldPrice = dis.readInt();
                    skill.honorPrice = dis.readInt();
                    Integer key = new Integer(skill.serial);
                    shopSkillList.put(key, skill);
                }
                ++i;
            }
        } catch (Exception e) {
            Log.logError("responseBrowseShop: exception", e);
            return (short) -1;
        }
        return shopID;
    }

    /**
     * Reads the character list: a byte count, then per character the id, name, packed look int,
     * stance byte and title byte. A count of zero or below gives an empty vector. The look is
     * unpacked from the stance byte first, and System.gc runs before each appearance is built.
     * responseCreateChar reads the same record.
     */
    private static Vector parseServerOrPlayers(DataInputStream dis) throws IOException {
        Vector result = new Vector();
        byte count = dis.readByte();
        if (count == 0) {
            return result;
        }
        int i = 0;
        while (i < count) {
            int playerID = dis.readInt();
            String name = dis.readUTF();
            int lookData = dis.readInt();
            byte stance = dis.readByte();
            byte title = dis.readByte();
            PlayerInfo model = new PlayerInfo();
            model.playerId = playerID;
            model.name = name;
            model.unpackLook(stance);
            model.packedLook = lookData;
            model.lookPart = (byte) model.getPart((byte) 2, false);
            System.gc();
            model.appearance = model.buildAppearance(true);
            model.title = (short) title;
            result.addElement(model);
            ++i;
        }
        return result;
    }

    /**
     * Reads a byte count of servers, each with three strings and a flag byte. The strings land in
     * columns 0, 2, then 1 of each row; column 0 is the one responseConnGameLogin shows. A count
     * of zero or below sets an empty list and leaves serverFlags as it was.
     */
    private static void parseServerList(DataInputStream dis) throws IOException {
        byte count = dis.readByte();
        if (count <= 0) {
            Log.log(new StringBuffer().append("parseSeverList : count = ").append(count).toString());
            Log.serverList = new String[0][];
            return;
        }
        Log.serverList = new String[count][3];
        Log.serverFlags = new byte[count];
        int i = 0;
        while (i < count) {
            Log.serverList[i][0] = dis.readUTF();
            Log.serverList[i][2] = dis.readUTF();
            Log.serverList[i][1] = dis.readUTF();
            Log.serverFlags[i] = dis.readByte();
            ++i;
        }
    }

    /**
     * A version byte of 0 means no header follows, and the method returns null. Otherwise the
     * version is kept in mapVersionByte, one string is skipped, and five two-byte pairs are
     * returned.
     */
    private static byte[][] parseDataHeader(DataInputStream dis) throws IOException {
        byte countryVersion = dis.readByte();
        if (countryVersion == 0) {
            return null;
        }
        mapVersionByte = countryVersion;
        dis.readUTF();
        byte[][] countryInfos = new byte[5][];
        int i = 0;
        while (i < 5) {
            byte first = dis.readByte();
            byte second = dis.readByte();
            countryInfos[i] = new byte[]{first, second};
            ++i;
        }
        return countryInfos;
    }

    /**
     * Reads monster templates: a byte count, then per template a fixed sequence of id, name, look,
     * stats, rewards, four stat triples and two trailing bytes. Each template gets mode 1 and
     * fresh four-entry stat arrays. A count of zero or below gives an empty vector.
     */
    private static Vector parseMonsterList(DataInputStream dis) throws IOException {
        byte count;
        if ((count = dis.readByte()) == 0) {
            return new Vector();
        }
        Vector modelList = new Vector();
        int i = 0;
        while (i < count) {
            MonsterModel model = new MonsterModel();
            model.stats = new int[4];
            model.statLevels = new byte[4];
            model.statRates = new byte[4];
            model.playerId = dis.readShort();
            model.name = dis.readUTF();
            // The look byte is widened as unsigned and offset by 5000, which requiredSpriteIds
            // later subtracts: byte 0xFF becomes 5255.
            model.packedLook = (dis.readByte() & 0xFF) + 5000;
            model.title = (short) dis.readByte();
            model.mode = 1;
            dis.readByte();
            model.hp = dis.readShort();
            model.mp = dis.readShort();
            model.attackType = dis.readByte();
            model.level = dis.readByte();
            model.damageMin = dis.readShort();
            model.damageMax = dis.readShort();
            model.hitRate = dis.readShort();
            model.dodgeRate = dis.readShort();
            model.critRate = dis.readByte();
            model.physicalDefense = dis.readShort();
            model.magicDefense = dis.readShort();
            model.speed = dis.readShort();
            model.element = dis.readByte();
            model.elementLevel = dis.readByte();
            model.expReward = dis.readShort();
            model.silverReward = dis.readShort();
            model.stats[0] = dis.readShort();
            model.statLevels[0] = dis.readByte();
            model.statRates[0] = dis.readByte();
            model.stats[1] = dis.readShort();
            model.statLevels[1] = dis.readByte();
            model.statRates[1] = dis.readByte();
            model.stats[2] = dis.readShort();
            model.statLevels[2] = dis.readByte();
            model.statRates[2] = dis.readByte();
            model.stats[3] = dis.readShort();
            model.statLevels[3] = dis.readByte();
            model.statRates[3] = dis.readByte();
            model.aiType = dis.readByte();
            model.escapeRate = dis.readByte();
            modelList.addElement(model);
            ++i;
        }
        return modelList;
    }

    /**
     * Reads the monster groups into the four parallel arrays. A count of zero returns early and
     * keeps the previous arrays; any other count replaces all four. Each group is a short id, two
     * key bytes, a byte member count, and that many pairs of a template id short and a position
     * byte.
     */
    private static void parseMonsterGroups(DataInputStream dis) throws IOException {
        byte len;
        if ((len = dis.readByte()) == 0) {
            return;
        }
        monsterGroupIds = new int[len];
        monsterGroupKeys = new short[len];
        monsterGroupModels = new short[len][];
        monsterGroupPos = new byte[len][];
        int i = 0;
        while (i < len) {
            monsterGroupIds[i] = dis.readShort();
            byte b1 = dis.readByte();
            byte b2 = dis.readByte();
            monsterGroupKeys[i] = (short) (b1 << 8 | b2 & 0xFF);
            byte subLen = dis.readByte();
            monsterGroupModels[i] = new short[subLen];
            monsterGroupPos[i] = new byte[subLen];
            int j = 0;
            while (j < subLen) {
                monsterGroupModels[i][j] = dis.readShort();
                monsterGroupPos[i][j] = dis.readByte();
                ++j;
            }
            ++i;
        }
    }

    /**
     * Reads sprite sets into GameMap.spriteCache and GameMap.variantCache. Each entry is an id and
     * two masks whose low 12 bits together flag which of 24 blocks follow. Block 0 has a short
     * length and is stored by id. Blocks 1–23 have an unsigned byte length and are stored under
     * GameMap.packTileKey(id, j). Because the loop counts three per entry, a count of 6 reads two
     * entries. The raw count is returned.
     */
    private static int parseSpriteSet(DataInputStream dis) throws IOException {
        int count = dis.readByte() & 255;
        int i = 0;
        // the counter advances once per short read, not once per entry
        while (i < count) {
            short id = dis.readShort();
            ++i;
            short mask1 = dis.readShort();
            ++i;
            short mask2 = dis.readShort();
            ++i;
            int j = 0;
            while (j < 24) {
                byte[] data;
                boolean exists = false;
                // bi is the bit within the mask for block j: j = 14 checks bit 2 of mask2.
                int bi = j % 12;
                if (j < 12) {
                    exists = (mask1 & 1 << bi) != 0;
                } else if (j < 24) {
                    exists = (mask2 & 1 << bi) != 0;
                }
                if (!exists) {
                    j++;
                    continue;
                }
                if (j == 0) {
                    short size;
                    if ((size = dis.readShort()) > 0) {
                        data = new byte[size];
                        // The stream is backed by a byte array, so read fills the buffer unless
                        // the data runs out first.
                        dis.read(data);
                        GameMap.spriteCache.put(new Integer(id), data);
                    }
                } else {
                    int size;
                    if ((size = dis.readByte() & 255) > 0) {
                        data = new byte[size];
                        dis.read(data);
                        int key = GameMap.packTileKey(id, j);
                        GameMap.variantCache.put(new Integer(key), data);
                    }
                }
                j++;
            }
        }
        return count;
    }

    /**
     * Reads two lists. In the first, each entry is an id and a mask whose bits 1 through 10 flag
     * blocks with a short length; these are stored in GameMap.blockMaps under the id and the bit.
     * Bit 0 and a mask of zero or below read no blocks. A first count below 2 returns 0 at once,
     * without reading the second list. The second list stores, per NPC id, a byte-length block in
     * tileMapCache and, when present, a short-length name block in loadedNames, both keyed by the
     * id as a decimal string.
     */
    private static int parseNpcData(DataInputStream dis) throws IOException {
        int count = dis.readByte() & 255;
        if (count < 2) {
            return 0;
        }
        int i2 = 0;
        // the counter advances once per short read, not once per entry
        while (i2 < count) {
            short id = dis.readShort();
            ++i2;
            short mask = dis.readShort();
            ++i2;
            // A mask with bit 15 set is negative as a short, so it reads no blocks.
            if (mask > 0) {
                byte bit = 1;
                while (bit <= 10) {
                    short size;
                    // A set bit whose length is zero or below has no data after the length.
                    if ((mask & 1 << bit) != 0 && (size = dis.readShort()) > 0) {
                        byte[] data = new byte[size];
                        dis.read(data);
                        Short key = new Short(id);
                        Hashtable blocks = (Hashtable) GameMap.blockMaps.get(key);
                        if (blocks == null) {
                            blocks = new Hashtable();
                            GameMap.blockMaps.put(key, blocks);
                        }
                        blocks.put(new Byte(bit), data);
                    }
                    ++bit;
                }
            }
        }
        int count2 = dis.readByte() & 255;
        int i = 0;
        while (i < count2) {
            short npcId = dis.readShort();
            String s = "" + npcId;
            int size;
            if ((size = dis.readByte() & 255) > 0) {
                byte[] data = new byte[size];
                dis.read(data);
                GameMap.tileMapCache.put(s, data);
                short nameSize;
                if ((nameSize = dis.readShort()) > 0) {
                    byte[] nameData = new byte[nameSize];
                    dis.read(nameData);
                    GameMap.loadedNames.put(s, nameData);
                    // Name bytes add to GameMap.cacheCount.
                    GameMap.cacheCount += nameSize;
                }
            }
            ++i;
        }
        return count;
    }

    /**
     * Reads sprites into spriteData, spriteFrames and spriteFrameSets under the same Short id.
     * Every stored length is added to spriteCacheSize, the total that requiredSpriteIds evicts
     * against. A non-positive size is logged and nothing more is read for that sprite. Otherwise
     * come a short data length, a frame count, and per frame a byte length and data; a non-empty
     * frame is followed by a short set length and data. A 200-byte sprite with one 10-byte frame
     * plus a 30-byte set and one empty frame adds 240.
     */
    private static int parseMapSprites(DataInputStream dis) throws IOException {
        int count = dis.readByte() & 255;
        int n = 0;
        while (n < count) {
            short id = dis.readShort();
            short size = dis.readShort();
            if (size <= 0) {
                Log.log("parseMapSprites: spriteID=" + id + " invalid len=" + size);
            } else {
                short offset = dis.readShort();
                Short key = new Short(id);
                if (offset > 0) {
                    byte[] data = new byte[offset];
                    dis.read(data);
                    spriteData.put(key, data);
                    spriteCacheSize += offset;
                }
                byte frameCount = dis.readByte();
                byte[][] sets = new byte[frameCount][];
                byte[][] frames = new byte[frameCount][];
                spriteFrames.put(key, frames);
                spriteFrameSets.put(key, sets);
                byte i = 0;
                while (i < frameCount) {
                    int nSize;
                    if ((nSize = dis.readByte() & 255) > 0) {
                        frames[i] = new byte[nSize];
                        dis.read(frames[i]);
                        spriteCacheSize += nSize;
                        short nOffset = dis.readShort();
                        if (nOffset > 0) {
                            sets[i] = new byte[nOffset];
                            dis.read(sets[i]);
                            spriteCacheSize += nOffset;
                        }
                    }
                    ++i;
                }
            }
            ++n;
        }
        return count;
    }

    /**
     * Reads sale rows of five values: the slot and a second unsigned byte, then three 32-bit
     * prices. handleShopData uses column 1 as the sale amount. A negative count throws.
     */
    private static int[][] parseShopResults(DataInputStream dis) throws IOException {
        byte count = dis.readByte();
        int[][] result = new int[count][];
        int i = 0;
        while (i < count) {
            int slot = dis.readByte() & 0xFF;
            int quality = dis.readByte() & 0xFF;
            int price = dis.readInt();
            int goldPrice = dis.readInt();
            int honorPrice = dis.readInt();
            result[i] = new int[]{slot, quality, price, goldPrice, honorPrice};
            ++i;
        }
        return result;
    }

    /**
     * Reads count fixed 12-byte control records, then count strings in the same order. A record
     * that Control.decode rejects becomes an empty Control, so every string still pairs with the
     * record at its index. An empty string becomes null text.
     */
    private static Vector parseMessages(DataInputStream dis) throws IOException {
        Vector messageList = new Vector();
        short count = dis.readShort();
        int i = 0;
        while (i < count) {
            byte[] data = new byte[12];
            dis.read(data);
            Control control;
            if ((control = Control.decode(data)) == null) {
                control = new Control();
            }
            messageList.addElement(control);
            ++i;
        }
        i = 0;
        while (i < count) {
            String param = dis.readUTF();
            Control control = (Control) messageList.elementAt(i);
            String text = "".equals(param) ? null : param;
            if (control != null) {
                control.text = text;
            }
            ++i;
        }
        return messageList;
    }

    /**
     * Reads battle participants. A record for the local player reuses player and sets mode 2.
     * Other records become new models, mode 1 for ids below 10000 and mode 2 otherwise, with the
     * values read as maxHp and maxMp stored in attackBase and defenseBase; createMonsterModels
     * fills those fields the same way. Current hp, mp, sp and battle position are then written for
     * every model, which overwrites the player's live values with the battle's.
     */
    private static MonsterModel[] parseBattleModels(DataInputStream dis) throws IOException {
        byte count;
        MonsterModel[] result = new MonsterModel[count = dis.readByte()];
        int i = 0;
        while (i < count) {
            MonsterModel model;
            if (dis == null) {
                Log.log("parseBattleModel: dis is null");
                model = null;
            } else {
                int modelId = dis.readInt();
                String name = dis.readUTF();
                dis.readByte();
                int packedLook = dis.readInt();
                byte look = dis.readByte();
                byte battlePos = dis.readByte();
                byte title = dis.readByte();
                short hp = dis.readShort();
                short maxHp = dis.readShort();
                short mp = dis.readShort();
                short maxMp = dis.readShort();
                short sp = dis.readShort();
                byte level = dis.readByte();
                if (player != null && modelId == player.playerId) {
                    model = player;
                    if (model == null) {
                        Log.log("parseBattleModel: myPlayer is null");
                        model = new MonsterModel();
                        model.playerId = modelId;
                        model.name = "--";
                        model.attackBase = 1;
                        model.hp = 1;
                    }
                    model.mode = 2;
                } else {
                    model = new MonsterModel();
                    model.playerId = modelId;
                    model.mode = modelId < 10000 ? (byte) 1 : (byte) 2;
                    model.name = name;
                    model.unpackLook(look);
                    model.setPackedLook(packedLook);
                    model.title = (short) title;
                    model.hp = hp;
                    model.attackBase = maxHp;
                    model.mp = mp;
                    model.defenseBase = maxMp;
                    model.sp = sp;
                    model.level = level;
                }
                if (model != null) {
                    model.mp = mp;
                    model.hp = hp;
                    model.sp = sp;
                    model.battlePos = battlePos;
                }
            }
            if (model == null) {
                Log.log(new StringBuffer().append("parseBattleModelList: model-").append(i).append(" == null").toString());
            } else {
                result[i] = model;
            }
            ++i;
        }
        return result;
    }

    /**
     * Reads a byte count of skills; a negative count returns null and zero returns an empty
     * vector. With isFullData, each skill is followed by one skipped byte and three prices, the
     * same trailer parseShopList reads.
     */
    private static Vector parseSkillList(DataInputStream dis, boolean isFullData) throws IOException {
        byte itemCount;
        Vector skillList = new Vector();
        if ((itemCount = dis.readByte()) < 0) {
            Log.log(new StringBuffer().append("parseSkillList: negative count. count=").append(itemCount).toString());
            return null;
        }
        if (itemCount == 0) {
            return skillList;
        }
        int i = 0;
        while (i < itemCount) {
            Skill skill = GameContext.parseSkill(dis);
            if (skill == null) {
                Log.log(new StringBuffer().append("parseSkillList: skill_").append(i).append(" == null").toString());
            } else {
                if (isFullData) {
                    dis.readByte();
                    skill.silverPrice = dis.readInt();
                    skill.goldPrice = dis.readInt();
                    skill.honorPrice = dis.readInt();
                }
                skillList.addElement(skill);
            }
            ++i;
        }
        return skillList;
    }

    private static Skill parseSkill(DataInputStream dis) throws IOException {
        if (dis == null) {
            Log.log("parseSkill: dis == null");
            return null;
        }
        Skill skill = new Skill();
        skill.serial = dis.readShort();
        skill.level = dis.readByte();
        skill.category = dis.readByte();
        skill.title = dis.readUTF();
        skill.description = dis.readUTF();
        skill.cooldown = dis.readShort();
        skill.rank = dis.readByte();
        skill.stage = dis.readByte();
        skill.slot = dis.readByte();
        skill.targetType = dis.readByte();
        skill.areaType = dis.readByte();
        skill.hitCount = dis.readByte();
        skill.effectKind = dis.readByte();
        skill.element = dis.readByte();
        skill.range = dis.readShort();
        skill.energy = dis.readByte();
        skill.primaryEffect = dis.readByte();
        skill.primaryValue = dis.readShort();
        skill.primaryParam = dis.readByte();
        skill.secondaryEffect = dis.readByte();
        skill.secondaryValue = dis.readShort();
        skill.secondaryParam = dis.readByte();
        return skill;
    }

    public static Mission parseMission(DataInputStream dis) {
        if (dis == null) {
            Log.log("parseMission: dis is null");
            return null;
        }
        Mission mission;
        (mission = new Mission()).readFull(dis);
        return mission;
    }

    /**
     * A negative count gives an empty array. Each record goes through PlayerInfo.parsePlayerInfo
     * with the given flags: 1 for the base list, 2 for the extra list, and 3 for sync and browse
     * replies.
     */
    private static PlayerInfo[] parsePlayerInfoList(DataInputStream dis, byte expectedFlags) throws IOException {
        short count;
        if ((count = dis.readShort()) < 0) {
            Log.log(new StringBuffer().append("parsePlayerInfoList:invalid count=").append(count).toString());
            return new PlayerInfo[0];
        }
        PlayerInfo[] modelList = new PlayerInfo[count];
        int i = 0;
        while (i < modelList.length) {
            modelList[i] = PlayerInfo.parsePlayerInfo(dis, expectedFlags);
            ++i;
        }
        return modelList;
    }

    /**
     * Reads country details and always shows a Buildings menu in place of the current layer. A
     * first int above 0 means a detail block follows. Otherwise, or if reading fails partway, the
     * menu is built from the default title and whatever slots were filled. The first int, the
     * lowest-level text and two read values are also stored in the menu's focusIndex, text,
     * lineSpacing and offsetX. The region byte picks a Log.classNames entry, or -- when it is out
     * of range.
     */
    private static int parseCountryInfo(DataInputStream dis) {
        String[] buildingIndexes = new String[22];
        String title = Log.text(482);
        String members = "";
        String lowestLevel = "";
        byte softValue = 0;
        int hardValue = 0;
        int defenseValue = -1;
        try {
            if ((defenseValue = dis.readInt()) > 0) {
                byte regionId = dis.readByte();
                lowestLevel = dis.readUTF();
                members = dis.readUTF();
                int score = dis.readInt();
                int intelligence = dis.readInt();
                int influence = dis.readInt();
                int kingdom = dis.readInt();
                int troops = dis.readInt();
                int cavalry = dis.readInt();
                int wealth = dis.readInt();
                int food = dis.readInt();
                int mountain = dis.readInt();
                softValue = dis.readByte();
                hardValue = dis.readInt();
                byte memberCount = dis.readByte();
                short dfsValue = dis.readShort();
                int goldValue = dis.readInt();
                String name = dis.readUTF();
                String type = dis.readUTF();
                String background = dis.readUTF();
                String intro = dis.readUTF();
                String updateTime = dis.readUTF();
                String nextUpdate = dis.readUTF();
                String leaderName = dis.readUTF();
                String className = "--";
                if (regionId >= 0 && regionId < Log.classNames.length) {
                    className = Log.classNames[regionId];
                }
                title = StyledText.colorTag(className, 65280) + "  " + lowestLevel;
                // The menu expects these slot positions, which do not follow the read order: slot
                // 2 holds the member count and slot 3 the gold value.
                buildingIndexes[0] = name;
                buildingIndexes[1] = "" + dfsValue;
                buildingIndexes[3] = "" + goldValue;
                buildingIndexes[2] = "" + memberCount;
                buildingIndexes[4] = StyledText.colorTag(Log.text(155), 255);
                buildingIndexes[5] = softValue + "%" + StyledText.colorTag("(" + Log.text(156) + ")", 16711680);
                buildingIndexes[6] = hardValue + StyledText.colorTag("(" + Log.text(156) + ")", 16711680);
                buildingIndexes[7] = type;
                buildingIndexes[8] = background;
                buildingIndexes[9] = intro;
                buildingIndexes[10] = updateTime;
                buildingIndexes[11] = nextUpdate;
                buildingIndexes[12] = "" + score;
                buildingIndexes[13] = "" + intelligence;
                buildingIndexes[14] = "" + influence;
                buildingIndexes[15] = "" + kingdom;
                buildingIndexes[16] = "" + troops;
                buildingIndexes[17] = "" + cavalry;
                buildingIndexes[18] = "" + wealth;
                buildingIndexes[19] = "" + food;
                buildingIndexes[20] = "" + mountain;
                buildingIndexes[21] = leaderName;
            }
        } catch (Exception e) {
            Log.logError("parseCountryInfo:", e);
        }
        Buildings listMenu = Buildings.create(buildingIndexes, title, members);
        listMenu.focusIndex = defenseValue;
        listMenu.text = lowestLevel;
        listMenu.lineSpacing = hardValue;
        listMenu.offsetX = softValue;
        listMenu.setNavigation((byte) 0, (byte) 1);
        listMenu.setListener(MainMidlet.gameCanvas);
        MainMidlet.gameCanvas.replaceLayer(listMenu);
        return 0;
    }

    /**
     * Applies country slot changes, then an 11-column table, to Buildings and shows its menu. Java
     * evaluates the four setSlot arguments left to right, so they read three bytes and an int in
     * wire order. A negative row count throws.
     */
    private static int parseCountryUpdate(DataInputStream dis) throws IOException {
        Buildings setVsMenu = Buildings.getInstance();
        byte count = dis.readByte();
        if (count > 0) {
            int index = 0;
            while (index < count) {
                Buildings.setSlot(dis.readByte(), dis.readByte(), dis.readByte(), dis.readInt());
                ++index;
            }
        }
        byte modelCount = dis.readByte();
        int[][] result = new int[modelCount][11];
        int ind = 0;
        while (ind < modelCount) {
            result[ind][0] = dis.readByte();
            result[ind][1] = dis.readByte();
            result[ind][2] = dis.readShort();
            result[ind][3] = dis.readShort();
            result[ind][4] = dis.readInt();
            result[ind][5] = dis.readShort();
            result[ind][6] = dis.readShort();
            result[ind][7] = dis.readShort();
            result[ind][8] = dis.readInt();
            result[ind][9] = dis.readByte();
            result[ind][10] = dis.readByte();
            ++ind;
        }
        Buildings.setBuildingInfo(result);
        setVsMenu.rebuildMenu();
        setVsMenu.setNavigation((byte) 2, (byte) 1);
        setVsMenu.setListener(MainMidlet.gameCanvas);
        if (MainMidlet.gameCanvas != null) {
            MainMidlet.gameCanvas.replaceLayer(setVsMenu);
        }
        return 0;
    }

    /**
     * After a skipped byte and a byte count, appends each item record to itemList. It returns 0
     * for any non-null data, even when parsing stops early; items read before a failure stay in
     * the list.
     */
    public static int putResponseItems(byte[] data, Vector itemList) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            byte count = dis.readByte();
            int i = 0;
            while (i < count) {
                Card item = GameContext.parseItem(dis);
                if (item != null) {
                    itemList.addElement(item);
                }
                ++i;
            }
        } catch (Exception e) {
            Log.logError("responseItem", e);
        }
        return 0;
    }

    /**
     * Parses the login reply. A negative status stores the server message in Log.errorMessage and
     * is returned. Otherwise the reply holds the user id, session key, character list, server list
     * and connection mode, then the session seed that sendRequest appends to every request. When
     * the flag byte is 1, stored credentials follow. The status is returned, or -11 for null data
     * or a read error.
     */
    public static int responseLogin(byte[] data) {
        DataInputStream dis;
        short status;
        if (data == null) {
            Log.log("responseLogin: data == null");
            return -11;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
        try {
            dis.readByte();
            if ((status = dis.readShort()) < 0) {
                Log.errorMessage = dis.readUTF();
                return status;
            }
            Log.userId = dis.readUTF();
            Log.sessionKey = dis.readUTF();
            GameCanvas.characterList = GameContext.parseServerOrPlayers(dis);
            GameContext.parseServerList(dis);
            Log.connectionMode = dis.readByte();
            sessionSeed = dis.readInt();
            byte hasName = dis.readByte();
            if (hasName == 1) {
                GameContext.loginName = dis.readUTF();
                GameContext.loginPassword = dis.readUTF();
            }
        } catch (Exception e) {
            Log.logError("responseConnRegionLogin, e=", e);
            return -11;
        }
        return status;
    }

    /**
     * The string after the status means different things. With a negative status it is the error
     * message. Otherwise op 1 makes it the login name, op 2 the player's name and op 4 the
     * password. The status is returned, or -11 for null data or a read error.
     */
    public static int responseUpgradeAccount(byte[] data) {
        DataInputStream dis;
        short status;
        String errorMessage;
        if (data == null) {
            Log.log("responseUpgradeAccount: data == null");
            return -11;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        dis = new DataInputStream(bais);
        try {
            dis.readByte();
            byte op = dis.readByte();
            status = dis.readShort();
            errorMessage = dis.readUTF();
            if (status < 0) {
                Log.errorMessage = errorMessage;
                return status;
            }
            switch (op) {
                case 1: {
                    GameContext.loginName = errorMessage;
                    break;
                }
                case 2: {
                    if (player == null) break;
                    player.name = errorMessage;
                    break;
                }
                case 4: {
                    GameContext.loginPassword = errorMessage;
                    break;
                }
                default: {
                    Log.log(new StringBuffer().append("Unknown op=").append(op).toString());
                }
            }
        } catch (Exception e) {
            Log.logError("responseUpgradeAccount, e=", e);
            return -11;
        }
        return status;
    }

    public static String buildAccountBindRequest() {
        String request = "r=58";
        request = request + "&pid=" + player.playerId;
        return request;
    }

    /**
     * Fills resultVec with the Integer status, then either the error message or a two-element
     * boolean array and a two-element name array. It returns 0 even for a negative status, so
     * callers read the status from resultVec.
     */
    public static int responseGetAccountBindInfo(byte[] data, Vector resultVec) {
        if (data == null) {
            Log.log("responseGetAccountBindInfo: data == null");
            return -11;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short status = dis.readShort();
            resultVec.addElement(new Integer(status));
            if (status < 0) {
                String errorMessage = dis.readUTF();
                resultVec.addElement(errorMessage);
            } else {
                boolean firstIsBound = dis.readBoolean();
                boolean secondIsBound = dis.readBoolean();
                String firstAccountName = dis.readUTF();
                String secondAccountName = dis.readUTF();
                resultVec.addElement(new boolean[]{firstIsBound, secondIsBound});
                resultVec.addElement(new String[]{firstAccountName, secondAccountName});
            }
        } catch (Exception e) {
            Log.logError("responseGetAccountBindInfo, e=", e);
            return -11;
        }
        return 0;
    }

    /**
     * Returns 11 for a status of 0, and otherwise the negated status shifted left by 8. Unary
     * minus binds before the shift, so -54 gives 54 << 8 = 13824. For status -54 the message also
     * names a server: data[2] = 3 appends serverList[2][0]. A read error is logged, and the status
     * read so far is used.
     */
    public static int responseConnGameLogin(byte[] data) {
        if (data == null) {
            Log.log("responseConnGameLogin: data is null");
            return -11;
        }
        if (data.length < 2) {
            Log.log("responseConnGameLogin: data.length < 2, length =" + data.length);
            return -11;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        short status = 0;
        try {
            dis.readByte();
            if ((status = dis.readShort()) < 0) {
                Log.errorMessage = dis.readUTF();
            }
        } catch (Exception e) {
            Log.logError("responseConnGameLogin", e);
        }
        if (status == 0) {
            Log.log("Invalid response status=0");
            return 11;
        }
        if (status == -54) {
            int index;
            Log.errorMessage = Log.errorText(-54);
            if (data.length >= 3 && (index = data[2] - 1) >= 0 && index < Log.serverList.length) {
                Log.errorMessage = Log.errorMessage + "," + Log.text(637) + ":" + Log.serverList[index][0];
            }
        }
        return 0 | -status << 8;
    }

    /**
     * Returns byte 1 as the status and appends the rest of the data, decoded and read as UTF-8, to
     * sb. Text that fails to decode is left empty. Null data or data shorter than two bytes gives
     * 0 with nothing appended.
     */
    public static int responseMessage(byte[] data, StringBuffer sb) {
        byte status = 0;
        try {
            status = data[1];
            byte[] submsg = null;
            int size = data.length - 2;
            String msg = "";
            if (size > 0) {
                submsg = new byte[size];
                System.arraycopy(data, 2, submsg, 0, size);
                try {
                    msg = new String(Log.decode(submsg), "UTF-8");
                } catch (Exception e) {
                    // undecodable text is left empty
                }
            }
            sb.append(msg);
        } catch (Exception e) {
            // malformed data yields the status read so far
        }
        return status;
    }

    /**
     * Handles the r=12 sync reply, whose first byte must be 12; any other value returns 255.
     * Control.batch is emptied first. The reply holds a timestamp, a player list, a control block
     * and chat messages. Controls run only when the timestamp changed, and even then the local
     * player's own controls of types 1, 2, 3, 11 and 12 are skipped. A read error returns 6.
     */
    public static int responseSoftSync2(byte[] data) {
        if (data == null) {
            return -1;
        }
        Control.batch.removeAllElements();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            byte cmd = dis.readByte();
            if (cmd != 12) {
                Log.log("responseSoftSync() invalid req: " + cmd);
                return 255;
            }
            int newTs = dis.readInt();
            if (newTs < serverTimestamp) {
                Log.log("responseSoftSync:  newTs < timestamp");
            }
            boolean tsSame = serverTimestamp == newTs;
            updateMapVersion(newTs);
            PlayerInfo[] newModel = GameContext.parsePlayerInfoList(dis, (byte) 3);
            short controlsize = dis.readShort();
            byte[] controlData = new byte[controlsize];
            dis.read(controlData);
            Control[] controls = Control.parseAll(controlData);
            int i = 0;
            while (i < controls.length) {
                Control control;
                if ((control = controls[i]) == null) {
                    Log.log("Control-" + i + " = null");
                } else if (!tsSame && (control.getModelID() != player.playerId || control.type != 1 && control.type != 2 && control.type != 11 && control.type != 12 && control.type != 3)) {
                    // Type 7 names a slice of the new player list: arg1 is the start and group is
                    // the length. With arg1 2 and group 3, six models give indexes 2–4, but four
                    // models are rejected because 2 + 3 - 1 = 4 is not below 4.
                    if (control.type == 7) {
                        short playerIdx = control.arg1;
                        byte teamSize = control.group;
                        if (teamSize <= 0 || playerIdx < 0) {
                            Log.log("JumpIn value error: playerIdx=" + playerIdx + " teamSize=" + teamSize);
                            ++i;
                            continue;
                        }
                        if (playerIdx + teamSize - 1 >= newModel.length) {
                            Log.log("JumpIn value error: playerIdx=" + playerIdx + " teamSize=" + teamSize + " newModel.len=" + newModel.length);
                            ++i;
                            continue;
                        }
                        PlayerInfo[] list = new PlayerInfo[teamSize];
                        int j = 0;
                        while (j < teamSize) {
                            list[j] = newModel[playerIdx + j];
                            ++j;
                        }
                        control.modelList = list;
                    }
                    Control.executeAll(control);
                }
                ++i;
            }
            GameContext.parseMessageList(dis);
        } catch (Exception e) {
            return 6;
        }
        return 0;
    }

    /**
     * A negative status shows each line of the server text twice, once prefixed with x and once
     * with b, sets serverErrorFlag and returns 11. Otherwise the reply holds 12-byte controls, an
     * item list, a full skill list and messages. Command texts run at once; other texts lose their
     * first character and go to responsebuffer. Items, shop skills and decoded controls are
     * applied only after all of that has been read. Any error returns -1, and success returns 10.
     */
    public static int responseControlUpdate(byte[] data, Vector messages, StringBuffer responsebuffer) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        byte[] Ts = new byte[12];
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                String errInfo = dis.readUTF();
                String[] chatMsgs = Log.split(errInfo, "\n");
                int i2 = 0;
                while (i2 < chatMsgs.length) {
                    String errMsgInfo = chatMsgs[i2];
                    GameCanvas.showMessage("", "x" + errMsgInfo);
                    GameCanvas.showMessage("", "b" + errMsgInfo);
                    ++i2;
                }
                serverErrorFlag = true;
                return 11;
            }
            short count = dis.readShort();
            int i1 = 0;
            while (i1 < count) {
                try {
                    Log.readFully(dis, Ts, 0, 12);
                } catch (Exception e) {
                    Log.log("responseControlUpdate: read fail; control-" + i1);
                }
                Control p;
                if ((p = Control.decode(Ts)) != null) {
                    messages.addElement(p);
                }
                ++i1;
            }
            Vector itemList = GameContext.parseItemList(dis);
            Vector skillList = GameContext.parseSkillList(dis, true);
            byte size = dis.readByte();
            i1 = 0;
            while (i1 < size) {
                dis.readByte();
                dis.readUTF();
                int msglen = dis.readByte() & 255;
                byte[] msg = new byte[msglen];
                Log.readFully(dis, msg, 0, msglen);
                String text = new String(Log.decode(msg), "UTF-8");
                if (GameCanvas.isAlterCommand(text)) {
                    GameCanvas.processCommand(text);
                } else if (text.length() > 1) {
                    responsebuffer.append(text.substring(1, text.length()));
                }
                ++i1;
            }
            Enumeration iter = itemList.elements();
            while (iter.hasMoreElements()) {
                Card item;
                if ((item = (Card) iter.nextElement()) == null) continue;
                GameContext.putItem(item);
            }
            Enumeration iter2 = skillList.elements();
            while (iter2.hasMoreElements()) {
                Skill skill;
                if ((skill = (Skill) iter2.nextElement()) == null) continue;
                Skill shopSkill = skill;
                if (skill == null) {
                    Log.log("updateSkillToShop: skill == null");
                    continue;
                }
                if (shopSkillList == null) {
                    shopSkillList = new Hashtable();
                }
                shopSkillList.put(new Integer(shopSkill.serial), shopSkill);
            }
            Control.enqueueAll(messages);
        } catch (Exception e) {
            Log.logError("responseControlUpdate: exception", e);
            return -1;
        }
        return 10;
    }

    /**
     * Skips two header bytes, appends the mails to items, and clears dialog mode 20 whether or not
     * parsing succeeds; any non-null data returns 10.
     */
    public static int responseBrowseShopList(byte[] data, Vector items) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            dis.readByte();
            GameContext.parseMailList(dis, items);
            GameCanvas.clearDialogMode(20);
        } catch (Exception e) {
            Log.logError("responseBrowseShop: exception", e);
            GameCanvas.clearDialogMode(20);
            return 10;
        }
        return 10;
    }

    /**
     * A negative status byte returns 0 without parsing. Otherwise the sale rows mark bag items
     * through handleShopData, and the player's rank becomes 3, which makes canPlayerAct return
     * false.
     */
    public static int responseOpenShop(byte[] data) {
        if (data == null) {
            Log.log("responseOpenShop: data == null");
            return -3;
        }
        if (data.length < 2) {
            Log.log("responseOpenShop: data.len < 2");
            return -5;
        }
        byte status = data[1];
        if (status < 0) {
            Log.log("responseOpenShop: Fail to open shop!! status=" + status);
            return 0;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        new Vector();
        try {
            dis.readByte();
            dis.readByte();
            int[][] result = GameContext.parseShopResults(dis);
            GameContext.handleShopData(result);
            if (player != null) {
                player.rank = 3;
            }
        } catch (Exception e) {
            Log.logError("responseOpenShop: exception", e);
            return -1;
        }
        return 10;
    }

    /**
     * A negative status byte appends the decoded server text and returns 0. Otherwise the controls
     * are decoded and queued, a success text is appended and 10 is returned; a read error returns
     * -1.
     */
    public static int responseBrowseStore(byte[] data, StringBuffer buffer) {
        if (data == null) {
            return -3;
        }
        if (data.length < 2) {
            return -5;
        }
        byte status = data[1];
        if (status < 0) {
            byte[] submsg = null;
            int size = data.length - 2;
            String msg = "";
            if (size > 0) {
                submsg = new byte[size];
                System.arraycopy(data, 2, submsg, 0, size);
                try {
                    msg = new String(Log.decode(submsg), "UTF-8");
                } catch (Exception e) {
                    // undecodable text is left empty
                }
            }
            buffer.append(msg);
            return 0;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        byte[] Ts = new byte[12];
        Vector cmds = new Vector();
        try {
            dis.readByte();
            dis.readByte();
            short size = dis.readShort();
            int i = 0;
            while (i < size) {
                Control control;
                try {
                    Log.readFully(dis, Ts, 0, 12);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.log("responseSendMail: read fail; control-" + i);
                }
                if ((control = Control.decode(Ts)) != null) {
                    cmds.addElement(control);
                }
                ++i;
            }
            Control.enqueueAll(cmds);
            String str = Log.text(626);
            buffer.append(str);
        } catch (Exception e) {
            Log.logError("responseSendMail: exception", e);
            return -1;
        }
        return 10;
    }

    /**
     * After the status, the reply holds a mail id, an operation, controls and an optional item
     * that goes into itemList. Operation 2 queues the controls and clears the mail's attachments,
     * 3 clears the attachments without running the controls, and 4 only changes the status.
     */
    public static int responseMailAction(byte[] data, StringBuffer buffer) {
        if (data == null) {
            return -3;
        }
        if (data.length < 2) {
            return -5;
        }
        byte status = data[1];
        if (status < 0) {
            String msg = "";
            int size = data.length - 2;
            if (size > 0) {
                byte[] submsg = new byte[size];
                System.arraycopy(data, 2, submsg, 0, size);
                try {
                    msg = new String(Log.decode(submsg), "UTF-8");
                } catch (Exception e) {
                    // undecodable text is left empty
                }
                buffer.append(msg);
            }
            return 0;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        byte[] Ts = new byte[12];
        Vector messages = new Vector();
        try {
            dis.readByte();
            dis.readByte();
            int mailID = dis.readInt();
            byte op = dis.readByte();
            short msgSize = dis.readShort();
            int i = 0;
            while (i < msgSize) {
                Control control;
                try {
                    Log.readFully(dis, Ts, 0, 12);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.log("responseSendMail: read fail; control-" + i);
                }
                if ((control = Control.decode(Ts)) != null) {
                    messages.addElement(control);
                }
                ++i;
            }
            byte cargoSize = dis.readByte();
            if (cargoSize > 0) {
                Card cargoItem = GameContext.parseItem(dis);
                GameContext.putItem(cargoItem);
            }
            switch (op) {
                case 2: {
                    Control.enqueueAll(messages);
                    GameContext.updateMailStatus(mailID, (byte) 2);
                    String mailAcceptedText = Log.text(627);
                    buffer.append(mailAcceptedText);
                    break;
                }
                case 3: {
                    GameContext.updateMailStatus(mailID, (byte) 3);
                    String mailRejectedText = Log.text(628);
                    buffer.append(mailRejectedText);
                    break;
                }
                case 4: {
                    GameContext.updateMailStatus(mailID, (byte) 4);
                    String mailReadText = Log.text(625);
                    buffer.append(mailReadText);
                }
            }
        } catch (Exception e) {
            Log.logError("responseSendMail: exception", e);
            return -1;
        }
        return 10;
    }

    /**
     * Replaces shopItems with the items of the shop whose owner id is read first; each item is
     * followed by three prices. When the shop is the local player's, the bag is marked too. An
     * empty bag position gets a placeholder card with id 10000 marked as on sale. An item not yet
     * on sale takes the sale amount and prices. A read error keeps the old list and still returns
     * 10.
     */
    public static int responseBrowseShop(byte[] data) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int playerId = dis.readInt();
            byte itemCount = dis.readByte();
            Vector itemShop = new Vector();
            int i = 0;
            while (i < itemCount) {
                Card item = GameContext.parseItem(dis);
                if (item != null) {
                    item.silverPrice = dis.readInt();
                    item.goldPrice = dis.readInt();
                    item.honorPrice = dis.readInt();
                    itemShop.addElement(item);
                    if (playerId == player.playerId) {
                        Card bagItem = player.bag.getItem(item.pos);
                        if (bagItem == null) {
                            Card ghostItem = new Card();
                            ghostItem.id = 10000;
                            ghostItem.label = item.label;
                            ghostItem.quality = item.quality;
                            ghostItem.icon = item.icon;
                            ghostItem.onSale = true;
                            ghostItem.pos = item.pos;
                            player.bag.addItem(ghostItem);
                        } else if (!bagItem.onSale) {
                            bagItem.onSale = true;
                            bagItem.saleAmount = item.amount;
                            bagItem.saleSilver = item.silverPrice;
                            bagItem.saleGold = item.goldPrice;
                            bagItem.saleHonor = item.honorPrice;
                        }
                    }
                }
                ++i;
            }
            shopItems = itemShop;
        } catch (Exception e) {
            Log.logError("responseBrowseShop: exception", e);
            return 10;
        }
        return 10;
    }

    /**
     * A negative status appends the message and returns status << 8, so -2 gives -512. Otherwise
     * it records the store id, clears that store in the bag, and adds every item whose position is
     * 50 or above. Without a player or bag it returns -1.
     */
    public static int responseBrowsePlayerStore(byte[] data, StringBuffer info) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short status = dis.readShort();
            if (status < 0) {
                String errMsg = dis.readUTF();
                info.append(errMsg);
                return 0 | status << 8;
            }
            byte storeID = dis.readByte();
            byte itemCount = dis.readByte();
            Vector modelList = new Vector();
            int i = 0;
            while (i < itemCount) {
                Card item = GameContext.parseItem(dis);
                if (item != null) {
                    modelList.addElement(item);
                }
                ++i;
            }
            if (player == null) {
                Log.log("responseBrowsePlayerStore: World.myPlayer == null");
                return -1;
            }
            ItemBag bag = player.bag;
            if (bag == null) {
                Log.log("responseBrowsePlayerStore: World.myPlayer.bag == null");
                return -1;
            }
            ItemBag.storeId = storeID;
            bag.clearStore(ItemBag.storeId);
            Enumeration iter = modelList.elements();
            Card item = null;
            while (iter.hasMoreElements()) {
                if ((item = (Card) iter.nextElement()) == null) continue;
                if (item.pos < 50) {
                    Log.log("responseBrowseStore: BUG: item pos not in store pos" + item.pos);
                    continue;
                }
                bag.addItem(item);
            }
        } catch (Exception e) {
            Log.logError("responseBrowseShop: exception", e);
            return 10;
        }
        return 10;
    }

    /**
     * Reads the optional trailing chat block and reads nothing when the stream is exhausted. Each
     * message is a type byte, a sender, and an unsigned byte length of encoded text. Command texts
     * go to GameCanvas.processCommand, and the rest go to the chat with their type.
     */
    private static void parseMessageList(DataInputStream dis) throws IOException {
        if (dis.available() <= 0) {
            return;
        }
        byte count = dis.readByte();
        int j = 0;
        while (j < count) {
            byte counter = dis.readByte();
            String msgsender = dis.readUTF();
            int msgsize = dis.readByte() & 255;
            byte[] subMsg = new byte[msgsize];
            Log.readFully(dis, subMsg, 0, msgsize);
            String rawString = new String(Log.decode(subMsg), "UTF-8");
            if (GameCanvas.isAlterCommand(rawString)) {
                GameCanvas.processCommand(rawString);
            } else {
                GameCanvas.addChatMessageWithType(msgsender, rawString, counter);
            }
            ++j;
        }
    }

    /**
     * A read error clears the animations and returns 24. Otherwise the round and escape count are
     * stored. State 12 returns 0 at that point. Any other state updates the actions, the pending
     * animations, the deadline and both copies of the battle state. The deadline is now plus the
     * timeout in seconds: 30 gives now + 30000 ms.
     */
    public static int responseBattlePoll(byte[] data) {
        if (GameCanvas.battle == null) {
            Log.log("responseBattlePoll, Battle is null");
            return -1;
        }
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        byte round;
        int escapeCount;
        short timeout;
        byte battleState;
        Vector listNew;
        try {
            dis.readByte();
            round = dis.readByte();
            escapeCount = dis.readInt();
            timeout = dis.readShort();
            battleState = dis.readByte();
            listNew = GameContext.parseMessages(dis);
            dis.readByte();
            GameContext.parseMessageList(dis);
        } catch (Exception e) {
            Log.logError("responseBattlePoll: exception!", e);
            GameCanvas.battle.animations = null;
            return 24;
        }
        GameCanvas.battle.round = round;
        GameCanvas.battle.escapeCount = escapeCount;
        if (battleState == 12) {
            return 0;
        }
        int i = 0;
        while (i < listNew.size()) {
            listNew.elementAt(i);
            ++i;
        }
        GameCanvas.battle.updateActions(listNew);
        GameCanvas.pendingItems = GameCanvas.battle.animations;
        GameCanvas.battle.escapeCount = escapeCount;
        GameCanvas.battle.deadline = System.currentTimeMillis() + Log.toUnsigned(timeout) * 1000;
        GameCanvas.battle.battleState = battleState;
        GameContext.battleState = battleState;
        return 24;
    }

    /**
     * Clears the previous battle, then places the participants in a 20-slot array by battle
     * position; positions out of range are logged and dropped. It builds a mode-1 Battle with
     * turnIndex set to the battle id. It returns 28 when the battle state is 5 and 25 otherwise.
     * On a read error the battle is cleared, and the previous state decides the code.
     */
    public static int responseBattleUpdate(byte[] data) {
        Battle battle;
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            GameCanvas.clearBattle();
            dis.readByte();
            int battleId = dis.readInt();
            byte round = dis.readByte();
            short escapeCount = dis.readShort();
            short turnLength = dis.readShort();
            byte battleState = dis.readByte();
            MonsterModel[] models = GameContext.parseBattleModels(dis);
            MonsterModel[] sortedModels = new MonsterModel[20];
            int i = 0;
            while (i < models.length) {
                MonsterModel model = models[i];
                if (model != null) {
                    if (model.battlePos >= 0 && model.battlePos < sortedModels.length) {
                        if (model.playerId == player.playerId) {
                            player.battlePos = model.battlePos;
                        }
                        sortedModels[model.battlePos] = model;
                    } else {
                        Log.log("BattleUpdate: invaid pos: " + model.battlePos);
                    }
                }
                ++i;
            }
            battle = new Battle(0L, sortedModels, 0, (byte) 1);
            battle.mode = 1;
            battle.round = round;
            battle.turnIndex = battleId;
            battle.escapeCount = escapeCount;
            battle.deadline = System.currentTimeMillis() + Log.toUnsigned(turnLength) * 1000;
            GameCanvas.battle = battle;
            battleTime = battleId;
            GameContext.battleState = battleState;
        } catch (IOException e) {
            GameCanvas.clearBattle();
        }
        if (GameContext.battleState != 5) {
            return 25;
        }
        return 28;
    }

    /**
     * A negative status opens an error page; status 1 shows country details, 2 applies an update,
     * and other values are logged. Every non-null path clears dialog mode 83 and returns 0.
     */
    public static int responseCountryInfo(byte[] data) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            byte status = dis.readByte();
            if (status < 0) {
                if (MainMidlet.gameCanvas != null) {
                    MainMidlet.gameCanvas.openPage(Log.text(387), Log.errorText((int) status), false);
                }
                GameCanvas.clearDialogMode(83);
                return 0;
            }
            if (status == 1) {
                GameContext.parseCountryInfo(dis);
            } else if (status == 2) {
                GameContext.parseCountryUpdate(dis);
            } else {
                Log.log("responseCountryInfo:errorCode=" + status);
            }
        } catch (Exception e) {
            Log.logError("responseCountryInfo. ", e);
        }
        GameCanvas.clearDialogMode(83);
        return 0;
    }

    /**
     * Builds a centred list menu of country names and counts, with ids and level values attached
     * and kind 93, and shows it in place of the current layer. A count of zero or below leaves the
     * rows and ids null. Dialog mode 84 is cleared even after a read error.
     */
    public static int responseBrowseCountryList(byte[] data) {
        if (data == null) {
            return -1;
        }
        String[] headers = null;
        String[][] entries = null;
        String[] titles = null;
        int[] ids = null;
        int[] levels = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            byte nCount = dis.readByte();
            headers = new String[]{Log.text(483), Log.text(484)};
            if (nCount > 0) {
                entries = new String[nCount][2];
                ids = new int[nCount];
                titles = new String[nCount];
                short[] counts = new short[nCount];
                short[] caps2 = new short[nCount];
                levels = new int[nCount];
                int i = 0;
                while (i < nCount) {
                    ids[i] = dis.readInt();
                    titles[i] = dis.readUTF();
                    counts[i] = dis.readShort();
                    caps2[i] = dis.readShort();
                    levels[i] = dis.readShort();
                    entries[i][0] = "" + titles[i];
                    entries[i][1] = "" + counts[i];
                    ++i;
                }
            }
            ListMenu menu = ListMenu.createCentered(HudRenderer.screenWidth, HudRenderer.screenHeight, headers, entries);
            menu.setIds(ids);
            menu.setValues(levels);
            menu.kind = (byte) 93;
            menu.setNavigation((byte) 0, (byte) 1);
            menu.setListener(MainMidlet.gameCanvas);
            MainMidlet.gameCanvas.replaceLayer(menu);
        } catch (Exception e) {
            Log.logError("responseBrowseCountryList", e);
        }
        GameCanvas.clearDialogMode(84);
        return 0;
    }

    /**
     * Pops the current layer and pushes a menu of country members. The id read before the rows
     * marks the current member. The menu kind is 97 when the player is active and its accountId
     * matches that id, and 94 otherwise. Each row shows the title, then a type name from
     * Log.typeKeys (or the raw number when out of range) followed by a byte value, then a rank
     * name.
     */
    public static int responseBrowseCountryMember(byte[] data) {
        if (data == null) {
            return -1;
        }
        String[] headers = null;
        int[] ids = null;
        String[] titles = null;
        String[][] entries = null;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            int currentID = -1;
            dis.readByte();
            byte nCount = dis.readByte();
            headers = new String[]{Log.text(485), Log.text(486), Log.text(487)};
            if (nCount > 0) {
                currentID = dis.readInt();
                entries = new String[nCount][3];
                ids = new int[nCount];
                titles = new String[nCount];
                String[] stageText = new String[nCount];
                byte[] ranks = new byte[nCount];
                int ind = 0;
                while (ind < nCount) {
                    ids[ind] = dis.readInt();
                    titles[ind] = dis.readUTF();
                    byte currentHP = dis.readByte();
                    byte lev = dis.readByte();
                    ranks[ind] = dis.readByte();
                    String typeprefix = "" + lev;
                    if (lev >= 0 && lev < Log.typeKeys.length) {
                        typeprefix = Log.text(Log.typeKeys[lev]);
                    }
                    stageText[ind] = typeprefix + currentHP + Log.text(274);
                    entries[ind][0] = titles[ind];
                    entries[ind][1] = stageText[ind];
                    entries[ind][2] = Log.rankName(ranks[ind]);
                    ++ind;
                }
            }
            int actionType = 94;
            if (player.isActive() && player.accountId == currentID) {
                actionType = 97;
            }
            MainMidlet.gameCanvas.popLayer();
            ListMenu menu = ListMenu.createCentered(HudRenderer.screenWidth, HudRenderer.screenHeight, headers, entries);
            menu.selection = new Integer(currentID);
            menu.setIds(ids);
            menu.data = titles;
            menu.kind = (byte) actionType;
            menu.setNavigation((byte) 0, (byte) 1);
            menu.setListener(MainMidlet.gameCanvas);
            MainMidlet.gameCanvas.pushLayer(menu);
        } catch (Exception e) {
            Log.logError("responseBrowseCountryMember", e);
        }
        GameCanvas.clearDialogMode(85);
        return 0;
    }

    /**
     * After the header (timestamp, map id, a skipped int, the player's ilt and the section word),
     * each set bit from 0 to 31 has a section in the stream in that order. Each case reads exactly
     * its own section. An unknown bit is only logged and reads nothing. Returns 10 when bit 256
     * was present and 0 otherwise. A read error returns 6; it stops at the failing section and
     * keeps the sections applied before it.
     */
    public static int responseWorldUpdate(byte[] data) {
        if (data == null) {
            return -1;
        }
        battleFlags = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int timestamp = dis.readInt();
            int mapId = dis.readInt();
            dis.readInt();
            int playerIlt = dis.readInt();
            int determineData = dis.readInt();
            int i = 0;
            while (i < 32) {
                // Bits are tested from low to high, so the player detail (2) comes before the item
                // list (16), and the base player list (256) before the map (2048/4096) and the
                // NPCs (8192).
                int flag = determineData & 1 << i;
                if (flag != 0) {
                    GameContext.battleFlags |= flag;
                    switch (flag) {
                        case 2: {
                            // Reads the player detail record. Before any player exists, the record
                            // becomes player and is registered. After that, only the fields copied
                            // below update the existing object, so references to it stay valid.
                            // Fields such as skillPoints and signature stay on this temporary
                            // record.
                            MonsterModel modelDetail = new MonsterModel();
                            modelDetail.playerId = dis.readInt();
                            modelDetail.attackMin = dis.readShort();
                            modelDetail.attackMax = dis.readShort();
                            modelDetail.defenseMin = dis.readShort();
                            modelDetail.defenseMax = dis.readShort();
                            modelDetail.magicAttack = dis.readShort();
                            modelDetail.magicResist = dis.readShort();
                            modelDetail.hp = dis.readShort();
                            modelDetail.mp = dis.readShort();
                            modelDetail.agility = dis.readShort();
                            modelDetail.luck = dis.readShort();
                            modelDetail.exp = dis.readInt();
                            modelDetail.nextExp = dis.readInt();
                            modelDetail.str = dis.readInt();
                            modelDetail.con = dis.readInt();
                            modelDetail.ilt = dis.readInt();
                            modelDetail.skillPoints = dis.readShort();
                            GameContext.playerPoints = dis.readInt();
                            modelDetail.vipLevel = dis.readByte();
                            modelDetail.silver = dis.readInt();
                            modelDetail.gold = dis.readInt();
                            modelDetail.honor = dis.readInt();
                            modelDetail.buffId = dis.readByte();
                            modelDetail.buffValue = dis.readInt();
                            modelDetail.buffTime = dis.readInt();
                            modelDetail.secondBuffId = dis.readByte();
                            modelDetail.secondBuffValue = dis.readInt();
                            modelDetail.secondBuffTime = dis.readInt();
                            modelDetail.bagSize = dis.readByte();
                            modelDetail.storeSize = dis.readByte();
                            modelDetail.contribution = dis.readInt();
                            dis.readInt();
                            modelDetail.signature = dis.readUTF();
                            if (modelDetail == null) {
                                Log.log("handlePlayerListDetail: modelDetail is null");
                                break;
                            }
                            if (GameContext.player == null) {
                                GameContext.player = modelDetail;
                                GameContext.myPlayerId = modelDetail.playerId;
                                GameContext.addModel(GameContext.player);
                            } else {
                                MonsterModel current = GameContext.player;
                                if (modelDetail == null) {
                                    Log.log("updateDetail: modelDetail = null!");
                                } else {
                                    current.attackMin = modelDetail.attackMin;
                                    current.attackMax = modelDetail.attackMax;
                                    current.defenseMax = modelDetail.defenseMax;
                                    current.defenseMin = modelDetail.defenseMin;
                                    current.magicAttack = modelDetail.magicAttack;
                                    current.magicResist = modelDetail.magicResist;
                                    current.hp = modelDetail.hp;
                                    current.mp = modelDetail.mp;
                                    current.agility = modelDetail.agility;
                                    current.luck = modelDetail.luck;
                                    current.exp = modelDetail.exp;
                                    current.nextExp = modelDetail.nextExp;
                                    current.str = modelDetail.str;
                                    current.con = modelDetail.con;
                                    current.ilt = modelDetail.ilt;
                                    current.silver = modelDetail.silver;
                                    current.gold = modelDetail.gold;
                                    current.honor = modelDetail.honor;
                                    current.buffId = modelDetail.buffId;
                                    current.buffValue = modelDetail.buffValue;
                                    current.buffTime = modelDetail.buffTime;
                                    current.secondBuffId = modelDetail.secondBuffId;
                                    current.secondBuffValue = modelDetail.secondBuffValue;
                                    current.secondBuffTime = modelDetail.secondBuffTime;
                                    current.bagSize = modelDetail.bagSize;
                                    current.storeSize = modelDetail.storeSize;
                                    // hp and mp are clamped to attributes 2 and 3: an hp of 120
                                    // with attribute 2 at 100 becomes 100.
                                    if (current.hp > current.getAttribute((byte) 2)) {
                                        current.hp = (short) current.getAttribute((byte) 2);
                                    }
                                    if (current.mp > current.getAttribute((byte) 3)) {
                                        current.mp = (short) current.getAttribute((byte) 3);
                                    }
                                    if (current.bag != null) {
                                        current.bag.setBagSize((int) current.bagSize);
                                        current.bag.setStoreSize((int) current.storeSize);
                                    }
                                }
                            }
                            HudRenderer.player = GameContext.player;
                            break;
                        }
                        case 4: {
                            // read takes up to 1000 bytes, so this section has to be 1000 bytes
                            // long or be the last in the reply.
                            byte[] myMissionByte = new byte[1000];
                            dis.read(myMissionByte);
                            if (myMissionByte == null) {
                                Log.log("responseWorldUpdate:DATA_PLAYER_MISSION_LIST:  myMissionByte is null");
                                break;
                            }
                            Mission.missionState = myMissionByte;
                            break;
                        }
                        // Reads a byte count of basic mission records and keeps the first five
                        // non-null ones in a new five-slot Mission.missions; any further missions
                        // are read but dropped.
                        case 8: {
                            Vector myMissionList;
                            if (dis == null) {
                                Log.log("parseMissionList: dis is null");
                                myMissionList = null;
                            } else {
                                Vector parsed = new Vector();
                                byte missionCount;
                                if ((missionCount = dis.readByte()) < 0) {
                                    Log.log("parseMissionList: negative count. count=" + missionCount);
                                    myMissionList = null;
                                } else {
                                    int j = 0;
                                    while (j < missionCount) {
                                        Mission mission = new Mission();
                                        mission.readBasic(dis);
                                        parsed.addElement(mission);
                                        ++j;
                                    }
                                    myMissionList = parsed;
                                }
                            }
                            if (myMissionList == null) {
                                Log.log("responseWorldUpdate:DATA_PLAYER_MISSION_LIST: myMissionList is null");
                                break;
                            }
                            Enumeration iter = myMissionList.elements();
                            Mission.missions = new Mission[5];
                            int index = 0;
                            while (iter.hasMoreElements()) {
                                Mission mission;
                                if ((mission = (Mission) iter.nextElement()) != null) {
                                    Mission.missions[index] = mission;
                                    if (++index >= 5) {
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        // Installs a new bag built from the item list, then passes the current
                        // look back through setPackedLook.
                        case 16: {
                            Vector newll = GameContext.parseItemList(dis);
                            if (GameContext.player == null) {
                                Log.log("responseWorldUpdate:DATA_PLAYER_ITEM_LIST:  World.myPlayer is null");
                                break;
                            }
                            ItemBag newBag = new ItemBag(GameContext.player);
                            newBag.initBagItems(newll);
                            GameContext.player.bag = newBag;
                            if (GameContext.player.bag == null) {
                                Log.log("World.myPlayer.bag: bag == null");
                                break;
                            }
                            GameContext.player.setPackedLook(GameContext.player.packedLook);
                            break;
                        }
                        case 32: {
                            Vector skills = GameContext.parseSkillList(dis, false);
                            GameCanvas.updateSkillList(skills);
                            break;
                        }
                        // mapChanged is computed before currentMapId is overwritten: moving from
                        // map 7 to 9 gives true, and a currentMapId of 0 always counts as a
                        // change. Controls are cleared, caches are dropped on a change, and then
                        // the base list rebuilds the models table.
                        case 256: {
                            GameContext.mapChanged = currentMapId == 0 || currentMapId != mapId;
                            GameContext.updateMapVersion(timestamp);
                            GameContext.currentMapId = mapId;
                            PlayerInfo[] modelList = GameContext.parsePlayerInfoList(dis, (byte) 1);
                            Control.clearAll();
                            if (GameContext.mapChanged) {
                                GameContext.clearCaches();
                            }
                            GameContext.handlePlayerListBase(modelList);
                            System.gc();
                            if (GameContext.player != null) {
                                GameContext.player.ilt = playerIlt;
                            }
                            break;
                        }
                        case 512: {
                            PlayerInfo[] extramodels = GameContext.parsePlayerInfoList(dis, (byte) 2);
                            GameContext.handlePlayerListExtra(extramodels);
                            break;
                        }
                        case 1024: {
                            GameContext.parseMessageList(dis);
                            break;
                        }
                        // Id 0 means no map. Otherwise the new map takes the tile images of the
                        // map it replaces before becoming current.
                        case 2048:
                        case 4096: {
                            int newMapId = dis.readInt();
                            GameMap loadedMap;
                            if (newMapId == 0) {
                                Log.log("MapID mapId=" + newMapId);
                                loadedMap = null;
                            } else {
                                GameMap created = new GameMap(newMapId);
                                created.readFrom(dis);
                                GameContext.currentMapId = created.mapId;
                                loadedMap = created;
                            }
                            if (loadedMap == null) {
                                Log.log("responseWorldUpdate:DATA_MAP: map is null");
                                break;
                            }
                            loadedMap.copyTileImages(GameContext.map);
                            GameContext.map = loadedMap;
                            System.gc();
                            break;
                        }
                        // Installs the NPC entities on the current map, registers each one in
                        // models and pauses those nearby. Without a map, the NPCs are read but not
                        // kept.
                        case 8192: {
                            GameContext.needLoad = false;
                            Npc[] nfo = Npc.readNpcs(dis, (byte) 1, false);
                            if (map == null) {
                                Log.log("responseWorldUpdate:DATA_NPC_BASE is null");
                                break;
                            }
                            map.setEntities(nfo);
                            int j = 0;
                            while (j < nfo.length) {
                                Npc npi = nfo[j];
                                if (npi != null) {
                                    GameContext.addModel(npi);
                                }
                                ++j;
                            }
                            GameContext.triggerNearbyNpcs();
                            break;
                        }
                        case 16384: {
                            Npc[] npcList = Npc.readNpcs(dis, (byte) 2, false);
                            if (map == null) {
                                Log.log("responseWorldUpdate:DATA_NPC_EXTRA is null");
                                break;
                            }
                            GameContext.attachNpcs(npcList, map);
                            GameCanvas.clearDialogMode(129);
                            break;
                        }
                        // The header is always read so that later sections stay aligned, but
                        // buildings are added only when GameMap.loadCountOf(mapId) returns 1.
                        case 32768: {
                            byte[][] mapInfos = GameContext.parseDataHeader(dis);
                            if (GameMap.loadCountOf(mapId) == 1) {
                                GameCanvas.addBuildings(map, mapVersionByte, mapInfos);
                            }
                            break;
                        }
                        case 65536: {
                            GameContext.parseMonsterGroups(dis);
                            break;
                        }
                        // Templates are merged into monsterModels by id; the table is not replaced
                        // as a whole.
                        case 131072: {
                            Vector monster = GameContext.parseMonsterList(dis);
                            Vector skillList = GameContext.parseSkillList(dis, false);
                            Enumeration iter = monster.elements();
                            while (iter.hasMoreElements()) {
                                PlayerInfo mdl;
                                if ((mdl = (PlayerInfo) iter.nextElement()) != null) {
                                    GameContext.monsterModels.put(new Integer(mdl.playerId), mdl);
                                }
                            }
                            GameCanvas.updateMonsterSkillList(skillList);
                            break;
                        }
                        // The three sprite sections match the bits buildMapRequest uses for &spx,
                        // &fra and &i. Each one asks BackgroundLoader for its own work code after
                        // storing the data.
                        case 262144: {
                            GameContext.parseMapSprites(dis);
                            BackgroundLoader.requestWork(4, null);
                            break;
                        }
                        case 524288: {
                            GameContext.parseNpcData(dis);
                            BackgroundLoader.requestWork(8, null);
                            break;
                        }
                        case 1048576: {
                            GameContext.parseSpriteSet(dis);
                            BackgroundLoader.requestWork(2, null);
                            break;
                        }
                        // Joins the strings, with a blank line after each, into
                        // GameCanvas.dialogText.
                        case 2097152: {
                            String[] msgs = GameContext.parseStringList(dis);
                            StringBuffer sb = new StringBuffer();
                            int j = 0;
                            while (j < msgs.length) {
                                sb.append(msgs[j]);
                                sb.append("\n\n");
                                ++j;
                            }
                            GameCanvas.dialogText = sb.toString();
                            break;
                        }
                        default: {
                            Log.log(new StringBuffer().append("responseWorldUpdateNew: unknown response: ").append(flag).toString());
                        }
                    }
                }
                ++i;
            }
            if ((GameContext.battleFlags & 256) == 256) {
                return 10;
            }
        } catch (Exception e) {
            Log.logError("responseWorldUpdate: exception", e);
            return 6;
        }
        return 0;
    }

    /**
     * Reads a signed byte count of UTF strings; a negative count throws.
     */
    private static String[] parseStringList(DataInputStream dis) throws IOException {
        byte count;
        String[] items = new String[count = dis.readByte()];
        int i = 0;
        while (i < count) {
            items[i] = dis.readUTF();
            ++i;
        }
        return items;
    }

    /**
     * A negative status skips an int, shows the server text when there is any, and returns the
     * status. Otherwise the reply holds a winner flag, experience, a control block and an item
     * list. The reward text is built before any control's execute runs, so its bag and item
     * lookups see the earlier state. Returns 11 for a winner flag of 1 or when there is no player,
     * 0 otherwise, and 6 on a read error.
     */
    public static int responseBattleReward(byte[] data, StringBuffer info) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short status;
            if ((status = dis.readShort()) < 0) {
                dis.readInt();
                String errorMesasge = dis.readUTF();
                if (errorMesasge != null && !errorMesasge.equals("")) {
                    GameCanvas.showMessage(Log.text(387), "x" + errorMesasge);
                    return status;
                }
                Log.log("responseBattleReward: " + status);
                return status;
            }
            dis.readInt();
            byte superWinner = dis.readByte();
            int exp = dis.readInt();
            short size = dis.readShort();
            byte[] controlbyte = new byte[size];
            int readsize = dis.read(controlbyte);
            if (size != readsize) {
                Log.log("responseBattleReward size not match: " + readsize + "  vs " + size);
            }
            Control[] controls = Control.parseAll(controlbyte);
            Vector itemList = GameContext.parseItemList(dis);
            Enumeration iter = itemList.elements();
            while (iter.hasMoreElements()) {
                Card item;
                if ((item = (Card) iter.nextElement()) == null) continue;
                GameContext.putItem(item);
            }
            GameContext.appendRewardText(info, exp, controls);
            int i = 0;
            while (i < controls.length) {
                Control control = controls[i];
                control.execute();
                ++i;
            }
            if (superWinner == 1) {
                return 11;
            }
            if (GameContext.player != null) {
                return 0;
            }
            Log.log("responseBattleReward: Model.myPlayer == null");
            return 11;
        } catch (Exception e) {
            Log.logError("responseBattleReward: exception", e);
            return 6;
        }
    }

    /**
     * Appends each player record, followed by its privs byte, to modelList; every non-null data
     * returns 10.
     */
    public static int responseBrowsePlayer(byte[] data, Vector modelList) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            byte status = dis.readByte();
            if (status < 0) {
                Log.log("responseBrowsePlayer: fail. rc=" + status);
                return 10;
            }
            short playerCount = dis.readShort();
            int i = 0;
            while (i < playerCount) {
                PlayerInfo model = PlayerInfo.parsePlayerInfo(dis, (byte) 3);
                if (model != null) {
                    model.privs = dis.readByte();
                    modelList.addElement(model);
                }
                ++i;
            }
        } catch (IOException e) {
            return 10;
        }
        return 10;
    }

    /**
     * Clears dialog mode 87 first. A count of zero or more replaces payInfo's contents with a
     * String[] of labels and an int[] of values, then reports the account to PayForm. A negative
     * count returns count << 8, so -3 gives -768. Read errors return 0.
     */
    public static int responseGetPayInfo(byte[] data, Vector payInfo) {
        if (data == null) {
            return -11;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        GameCanvas.clearDialogMode(87);
        try {
            byte count;
            dis.readByte();
            if ((count = dis.readByte()) >= 0) {
                String curKey = dis.readUTF();
                String[] list = new String[count];
                int[] values = new int[count];
                int i = 0;
                while (i < count) {
                    values[i] = dis.readInt();
                    list[i] = dis.readUTF();
                    ++i;
                }
                payInfo.removeAllElements();
                payInfo.addElement(list);
                payInfo.addElement(values);
                PayForm.reportPayInfo(GameContext.loginName, GameContext.loginPassword, Log.channelLabel, curKey);
                return 0;
            }
            return 0 | count << 8;
        } catch (Exception e) {
            Log.log("responseGetPayInfo:e=" + e);
            return 0;
        }
    }

    /**
     * Accepts only replies starting with 59, the number of the version request. A size of 0 gives
     * -11, and a negative size is returned as is. Otherwise the key and value pairs go to
     * Log.regionKeys and regionValues and 1 is returned. A read error returns -5.
     */
    public static int responseGetRegionInfo(byte[] data) {
        if (data == null) {
            return -11;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            byte cmd = dis.readByte();
            if (cmd != 59) {
                return -11;
            }
            byte size = dis.readByte();
            if (size <= 0) {
                if (size == 0) {
                    return -11;
                }
                return size;
            }
            String[] values = new String[size];
            String[] keys = new String[size];
            int i = 0;
            while (i < size) {
                keys[i] = dis.readUTF();
                values[i] = dis.readUTF();
                ++i;
            }
            Log.regionKeys = keys;
            Log.regionValues = values;
            return 1;
        } catch (Exception e) {
            Log.log("responseGetRegionInfo:e=" + e);
            return -5;
        }
    }

    /**
     * Builds viewedPlayer from one player record applied as both base and extra data, then adds
     * money, vip level, reputation, signature and the item bag. A negative status returns status
     * << 8. A read error returns -1280, which is -5 << 8.
     */
    public static int responseBrowsePlayerInfo(byte[] data) {
        if (data == null) {
            return -11;
        }
        GameCanvas.clearDialogMode(41);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            byte status = 0;
            if ((status = dis.readByte()) >= 0) {
                PlayerInfo info = PlayerInfo.parsePlayerInfo(dis, (byte) 3);
                MonsterModel newPlayer = new MonsterModel();
                newPlayer.updateBase(info);
                newPlayer.updateExtra(info);
                newPlayer.silver = dis.readInt();
                newPlayer.vipLevel = dis.readByte();
                newPlayer.reputation = dis.readInt();
                newPlayer.signature = dis.readUTF();
                newPlayer.gold = dis.readInt();
                newPlayer.honor = dis.readInt();
                ItemBag bag = new ItemBag(newPlayer);
                Vector iList = GameContext.parseItemList(dis);
                if (iList == null) {
                    iList = new Vector();
                }
                bag.initBagItems(iList);
                GameContext.viewedPlayer = newPlayer;
                newPlayer.bag = bag;
                return 0;
            }
            return 0 | status << 8;
        } catch (Exception e) {
            Log.log("responseBrowsePlayerInfo e:" + e);
            return -1280;
        }
    }

    /**
     * Appends the created character, read like a character list entry, sets myPlayerId and returns
     * 19. A negative status gives 0x10 | status << 8: -2 gives -512 | 16 = -496. A read error
     * returns 15.
     */
    public static int responseCreateChar(byte[] data, Vector modelList) {
        if (data == null || modelList == null) {
            Log.log("responseLogin: data or modelList == null");
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        byte status = 0;
        try {
            dis.readByte();
            if ((status = dis.readByte()) >= 0) {
                int modelID = dis.readInt();
                String modelName = dis.readUTF();
                int modelApp = dis.readInt();
                byte modelStance = dis.readByte();
                byte modelTitle = dis.readByte();
                PlayerInfo newPlayerModel = new PlayerInfo();
                newPlayerModel.playerId = modelID;
                newPlayerModel.name = modelName;
                newPlayerModel.unpackLook(modelStance);
                newPlayerModel.packedLook = modelApp;
                newPlayerModel.lookPart = (byte) newPlayerModel.getPart((byte) 2, false);
                System.gc();
                newPlayerModel.appearance = newPlayerModel.buildAppearance(true);
                newPlayerModel.title = (short) modelTitle;
                modelList.addElement(newPlayerModel);
                GameContext.myPlayerId = modelID;
                return 19;
            }
            return 0x10 | status << 8;
        } catch (Exception e) {
            Log.logError("responseCreateChar: exception: ", e);
            return 15;
        }
    }

    /**
     * Removes every entry with the deleted id, walking backwards so that a removal does not shift
     * an element not yet visited. Returns 0, or 0x10 | status << 8 for a negative status.
     */
    public static int responseDeleteChar(byte[] data, Vector modelList) {
        if (data == null || modelList == null) {
            Log.log("responseConnDeleteChar: data or modelList == null");
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        byte status = 0;
        try {
            dis.readByte();
            if ((status = dis.readByte()) >= 0) {
                int modelID = dis.readInt();
                for (int i = modelList.size() - 1; i >= 0; i--) {
                    PlayerInfo mdl;
                    if ((mdl = (PlayerInfo) modelList.elementAt(i)) == null || mdl.playerId != modelID) continue;
                    modelList.removeElementAt(i);
                }
                return 0;
            }
            return 0x10 | status << 8;
        } catch (Exception e) {
            Log.logError("responseConnDeleteChar: exception: ", e);
            return 0;
        }
    }

    /**
     * Parses into a fresh table and swaps it in only when a shop id was read, then clears dialog
     * mode 80.
     */
    public static int responseBrowseSkillShop(byte[] data) {
        if (data == null) {
            return -1;
        }
        Hashtable shopSkillList_new = new Hashtable();
        short shopID = -1;
        if ((shopID = GameContext.parseShopList(data, shopSkillList_new)) < 0) {
            Log.log("responseBrowseSkillShop: Fail to get the shop; shopID=" + shopID);
            return -1;
        }
        shopSkillList = shopSkillList_new;
        GameCanvas.clearDialogMode(80);
        return 10;
    }

    /**
     * Copies extra data onto the map entities with matching ids and ignores unknown ones. The last
     * match becomes the target of resolveNpcInteraction, with the player's stance as the facing.
     * The result becomes Action.current, which is null when nothing matched. A player is required.
     */
    private static void attachNpcs(Npc[] npcList, GameMap map) {
        if (npcList == null) {
            return;
        }
        if (map == null) {
            return;
        }
        Npc modelThis = null;
        int i = 0;
        while (i < npcList.length) {
            Npc npif = npcList[i];
            Npc found;
            if (npif != null && (found = map.findEntity(npif.playerId)) != null) {
                found.copyFrom(npif);
                modelThis = found;
            }
            ++i;
        }
        Action.current = GameContext.resolveNpcInteraction(modelThis, GameContext.player.stance);
    }

    /**
     * Applies extra data only to models already known and ignores unknown ids. A null or empty
     * list returns -3.
     */
    private static int handlePlayerListExtra(PlayerInfo[] modelList) {
        if (modelList == null) {
            Log.log("handlePlayerListExtra: modelList is null");
            return -3;
        }
        if (modelList.length == 0) {
            Log.log("handlePlayerListExtra: invalid size of modelList model.length=" + modelList.length);
            return -3;
        }
        int i = 0;
        while (i < modelList.length) {
            PlayerInfo mInfo;
            PlayerInfo mOld = null;
            if ((mInfo = modelList[i]) != null && (mOld = GameContext.getModel(mInfo.playerId)) != null) {
                mOld.updateExtra(mInfo);
            }
            ++i;
        }
        return 0;
    }

    /**
     * Rebuilds the models table from a base list. A known model is updated in place and swapped
     * into the array, so objects holding it keep a live reference; every listed model has its
     * links reset. Models below id 10000 are carried over from the old table, and players missing
     * from the list are dropped. Models without an appearance are queued for background work 16,
     * and links are rebuilt last. An old table {5, 12000, 13000} with list [12000, 14000] becomes
     * {5, 12000, 14000}.
     */
    private static int handlePlayerListBase(PlayerInfo[] modelList) {
        if (modelList == null) {
            Log.log("handlePlayerListBase: modelList is null");
            return -3;
        }
        if (modelList.length == 0) {
            Log.log("handlePlayerListBase: invalid size of modelList model.length=" + modelList.length);
            return -3;
        }
        Hashtable models_new = new Hashtable();
        int i = 0;
        while (i < modelList.length) {
            PlayerInfo m;
            PlayerInfo mOld;
            if ((m = modelList[i]) == null) {
                ++i;
                continue;
            }
            boolean isMe = false;
            if (GameContext.player != null && GameContext.player.playerId == m.playerId) {
                isMe = true;
            }
            if ((mOld = GameContext.getModel(m.playerId)) != null) {
                mOld.updateBase(m);
                m = mOld;
                modelList[i] = m;
            }
            m.leader = null;
            m.group = null;
            models_new.put(new Integer(m.playerId), m);
            // For the local player, the appearance is built when missing, and the name banner
            // sprite is created only once.
            if (isMe) {
                if (m.appearance == null) {
                    m.refreshAppearance();
                }
                if (HudRenderer.nameBanner == null) {
                    HudRenderer.nameBanner = Sprite.loadSprite(m.appearance);
                }
            }
            ++i;
        }
        Enumeration iter = GameContext.getAllModels();
        while (iter.hasMoreElements()) {
            PlayerInfo model;
            if ((model = (PlayerInfo) iter.nextElement()) == null || model.playerId >= 10000) continue;
            models_new.put(new Integer(model.playerId), model);
        }
        models = models_new;
        int i2 = 0;
        while (i2 < modelList.length) {
            PlayerInfo m = modelList[i2];
            if (m != null && m.appearance == null) {
                BackgroundLoader.requestWork(16, m);
            }
            ++i2;
        }
        GameContext.rebuildModelLinks();
        return 0;
    }

    /**
     * Marks bag items as on sale from rows of slot, amount and three prices. Rows that are null,
     * too short, or point at an empty slot are logged and skipped.
     */
    private static int handleShopData(int[][] result) {
        if (result == null) {
            Log.log("handleShopData: result == null");
            return -3;
        }
        if (player == null) {
            Log.log("handleShopData: myPlayer == null");
            return -3;
        }
        if (player.bag == null) {
            Log.log("handleShopData: myPlayer.bag == null");
            return -3;
        }
        int i = 0;
        while (i < result.length) {
            if (result[i] == null) {
                Log.log("handleShopData: result_" + i + " == null");
            } else if (result[i].length < 5) {
                Log.log("handleShopData: result_" + i + " has invalid size");
            } else {
                short slot = (short) result[i][0];
                Card item = GameContext.player.bag.getItem(slot);
                if (item == null) {
                    Log.log("handleShopData: result_" + i + ". item is null");
                } else {
                    item.onSale = true;
                    item.saleAmount = (short) result[i][1];
                    item.saleSilver = result[i][2];
                    item.saleGold = result[i][3];
                    item.saleHonor = result[i][4];
                }
            }
            ++i;
        }
        return 0;
    }

    /**
     * Stores the URL as requestUrl, even when it is null; a null URL then returns -3. Otherwise it
     * appends the session seed and queues the request. A URL with the local scheme prefix is
     * queued as is, and others get GameCanvas.serverUrl in front. The return is 0 whenever a URL
     * was given.
     */
    public static int sendRequest(String url) {
        GameContext.requestUrl = url;
        if (url == null) {
            return -3;
        }
        String request = url + "&s=" + sessionSeed;
        if (request.startsWith("local://")) {
            httpConn.enqueue(request);
            return 0;
        }
        httpConn.enqueue(GameCanvas.serverUrl + request);
        return 0;
    }

    /**
     * Reports httpConn.hasWork(); softSync treats true as a request still in progress and sends
     * nothing.
     */
    public static boolean isRequestDone() {
        return httpConn.hasWork();
    }

    public static byte[] getResponseBytes() {
        return httpConn.takeResult();
    }

    /**
     * Sends a periodic r=12 sync when the queue is idle and the next sync time has passed; in sync
     * mode 1, queued controls are sent without waiting. The next time is set before sending: 10 s
     * by default, 5 s with player flag 131072, 15 s with 524288, the first match winning. On
     * success the Control queue is emptied and 1 is returned; 0 means nothing was sent.
     */
    public static int softSync() {
        long under;
        if (httpConn.hasWork()) {
            return 0;
        }
        if (Log.syncMode == 1 && Control.queue.isEmpty() && System.currentTimeMillis() < GameCanvas.lastActionTime) {
            return 0;
        }
        if (Log.syncMode != 1 && System.currentTimeMillis() < GameCanvas.lastActionTime) {
            return 0;
        }
        under = 10000L;
        if (GameContext.hasPlayerFlag(131072)) {
            under = 5000L;
        } else if (GameContext.hasPlayerFlag(524288)) {
            under = 15000L;
        }
        GameCanvas.lastActionTime = System.currentTimeMillis() + under;
        String msg = GameContext.takePendingMessage();
        String dataString = Control.encode(true);
        int Ts = serverTimestamp;
        StringBuffer sb = new StringBuffer();
        sb.append("r=12");
        sb.append(new StringBuffer().append("&pid=").append(GameContext.myPlayerId).toString());
        sb.append(new StringBuffer().append("&map=").append(currentMapId).toString());
        sb.append(new StringBuffer().append("&d=").append(dataString).toString());
        sb.append(new StringBuffer().append("&t=").append(Ts).toString());
        sb.append(new StringBuffer().append("&msg=").append(msg).toString());
        sb.append("&b=2304");
        String request = sb.toString();
        int status = GameContext.sendRequest(request);
        if (status >= 0) {
            Control.queue.removeAllElements();
            return 1;
        }
        Log.log("softsync: url=" + request + " status=" + status);
        return status;
    }

    /**
     * Appends one line per reward: experience, the type-12 values of kinds 10, 17, 78 and 79,
     * items gained (type 14 kind 1, and kind 9 with the count shown only above 1), a bag item for
     * kind 9 with a negative count, and skills from type 18 kind 1. When sb is not empty and the
     * bag has no free slot, a coloured warning line is added. The bag checks need a player with a
     * bag.
     */
    private static void appendRewardText(StringBuffer sb, int exp, Control[] controls) {
        if (exp > 0) {
            sb.append(new StringBuffer().append(Log.labelText(11)).append("：").append(exp).toString());
            sb.append("\n");
        }
        for (int i = 0; i < controls.length; ++i) {
            Control control = controls[i];
            if (control.type == 12) {
                switch (control.kind) {
                    case 10: {
                        sb.append(new StringBuffer().append(Log.text(478)).append(control.arg2).append(Log.text(274)).toString());
                        sb.append("\n");
                        break;
                    }
                    case 17: {
                        sb.append(new StringBuffer().append(Log.text(516)).append("：").append(control.arg2).toString());
                        sb.append("\n");
                        break;
                    }
                    case 78: {
                        sb.append(new StringBuffer().append(Log.text(479)).append("：").append(control.arg2).toString());
                        sb.append("\n");
                        break;
                    }
                    case 79: {
                        sb.append(new StringBuffer().append(Log.text(480)).append("：").append(control.arg2).toString());
                        sb.append("\n");
                        break;
                    }
                }
            } else if (control.type == 14 && control.kind == 1 && control.arg1 > 0) {
                int itemId = control.arg2;
                Card item = GameContext.getItem(itemId);
                sb.append(item.label);
                if (control.arg1 > 0) {
                    sb.append("x");
                    sb.append(control.arg1);
                }
                sb.append("\n");
            } else {
                if (control.type == 14 && control.kind == 9 && control.arg1 > 0) {
                    int itemId = control.arg2;
                    Card item = GameContext.getItem(itemId);
                    sb.append(new StringBuffer().append(Log.text(401)).append(":").append(item.label).toString());
                    if (control.arg1 > 1) {
                        sb.append("x");
                        sb.append(control.arg1);
                    }
                    sb.append("\n");
                }
                if (control.kind == 9 && control.arg1 < 0) {
                    short itemPos = (short) control.arg2;
                    Card item = player.bag.getItem(itemPos);
                    if (item != null) {
                        sb.append(new StringBuffer().append(item.label).append(" ").append(Log.text(403)).toString());
                        sb.append("\n");
                    }
                }
                if (control.type == 18 && control.kind == 1) {
                    byte skillId = control.group;
                    byte skillLevel = control.extra;
                    if (skillId > 0) {
                        sb.append(Skill.formatEffect(skillId, skillLevel));
                        sb.append(new StringBuffer().append(" ").append(Log.text(402)).toString());
                        sb.append("\n");
                    }
                }
            }
        }
        if (!"".equals(sb.toString()) && player.bag.findFreeBagSlot() < 0) {
            String prompt = Log.text(390);
            sb.append(StyledText.colorTag(prompt, 16711680));
            sb.append("\n");
        }
    }

    /**
     * Sends the queued alert controls as an r=15 request with the map id, timestamp, success flag
     * and action, then empties the list. Nothing is sent for a null or empty list. A player and a
     * map are required.
     */
    public static void sendControlUpdate(boolean success, byte action) {
        if (Control.alertList == null || Control.alertList.isEmpty()) {
            return;
        }
        String d = Control.encodeStream(Control.alertList, true);
        String url = new StringBuffer().append("r=15&pid=").append(player.playerId).append("&d=").append(d).append("&map=").append(map.mapId).append("&t=").append(GameContext.serverTimestamp).append("&up=").append(success).append("&a=").append(action).toString();
        GameContext.sendRequest(url);
        Control.alertList.removeAllElements();
    }

    /**
     * Sends a final r=18 request and blocks for up to 5 seconds, polling every 100 ms for a reply
     * whose first byte is 18; a non-negative second byte makes the result true. Other results
     * taken while waiting are discarded. The session state is then reset whether or not a reply
     * came: battle, player, map, caches, mail, items, missions, shop data, HUD lists, a new
     * twenty-slot skill array, the current action and the controls.
     */
    public static boolean softSyncPending() {
        String request = "r=18";
        request = request + "&pid=" + myPlayerId;
        request = request + "&d=" + Control.encode(true);
        request = request + "&t=" + serverTimestamp;
        GameContext.sendRequest(request);
        boolean tag = false;
        long until = System.currentTimeMillis() + 5000L;
        do {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                // keep polling until the deadline
            }
            if (System.currentTimeMillis() > until) break;
            byte[] data;
            if ((data = httpConn.takeResult()) == null || data.length < 2 || data[0] != 18) continue;
            tag = data[1] >= 0;
            break;
        } while (true);
        GameCanvas.clearBattle();
        GameContext.player = null;
        HudRenderer.nameBanner = null;
        GameContext.map = null;
        clearCaches();
        GameContext.mailbox = null;
        GameContext.itemList = new Hashtable();
        GameContext.missionMap = new Hashtable();
        GameContext.shopSkillList = null;
        GameContext.shopItems = new Vector();
        System.gc();
        HudRenderer.clearCellLists();
        PlayerInfo.globalSlots = new Skill[20];
        Action.current = null;
        Control.clearAll();
        System.gc();
        return tag;
    }

    /**
     * Control.batch is cleared only when the timestamp moves forward, but the timestamp is stored
     * even when it goes back.
     */
    private static void updateMapVersion(int newts) {
        if (newts > serverTimestamp && Control.batch != null) {
            Control.batch.removeAllElements();
        }
        serverTimestamp = newts;
    }

    /**
     * For each of the first four chain entries fully contained in mapFlags, sends a map request
     * for the next entry. mapFlags 1048576 sends a request for 34304, which buildMapRequest may
     * extend with the monster bits. Several matches send several requests.
     */
    public static void sendFlagRequests(int mapFlags) {
        int i = 0;
        while (i < mapLevelFlags.length - 1) {
            if ((mapFlags & mapLevelFlags[i]) == mapLevelFlags[i]) {
                String request = GameContext.buildMapRequest(mapLevelFlags[i + 1], null, false);
                GameContext.sendRequest(request);
            }
            ++i;
        }
    }

    /**
     * Builds one battle model per template id, taking the position from pos at the same index. A
     * missing template gives a placeholder with id i + 100 and fixed stats. A found template is
     * copied into a fresh model whose current hp and mp equal the template's hp and mp and whose
     * sp is 0. The stat arrays are shared with the template, so changing an element changes it for
     * every copy.
     */
    private static MonsterModel[] createMonsterModels(short[] monster, byte[] pos) {
        if (monster == null) {
            Log.log("createMonsterModel: monster is null");
            return null;
        }
        if (pos == null) {
            Log.log("createMonsterModel: pos is null");
            return null;
        }
        MonsterModel[] mArr = new MonsterModel[monster.length];
        int i = 0;
        while (i < monster.length) {
            MonsterModel model;
            int id = i + 100;
            short modelId = monster[i];
            if (monsterModels == null) {
                Log.log("getMonsterModel: Common.monsterModel is null");
                model = null;
            } else {
                model = (MonsterModel) monsterModels.get(new Integer(modelId));
            }
            if (model == null) {
                Log.log("createMonsterModel:  getMonsterModel=null   monster[i]=" + monster[i]);
                MonsterModel model2 = new MonsterModel();
                model2.playerId = id;
                model2.mode = 1;
                model2.name = Log.text(522);
                model2.attackBase = 50;
                model2.hp = 50;
                model2.defenseBase = 50;
                model2.mp = 50;
                model2.title = 1;
                model2.level = 1;
                model2.attackPower = 50;
                model2.defensePower = 100;
                model2.magicPower = 150;
                model2.battlePos = pos[i];
                mArr[i] = model2;
            } else {
                MonsterModel mSub = new MonsterModel();
                mSub.mode = 1;
                mSub.playerId = id;
                MonsterModel modelCopy = model;
                // The template's own id replaces the i + 100 set just above.
                mSub.playerId = modelCopy.playerId;
                mSub.name = modelCopy.name;
                mSub.packedLook = modelCopy.packedLook;
                mSub.title = modelCopy.title;
                mSub.mode = modelCopy.mode;
                mSub.attackBase = modelCopy.hp;
                mSub.defenseBase = modelCopy.mp;
                mSub.attackType = modelCopy.attackType;
                mSub.level = modelCopy.level;
                mSub.damageMin = modelCopy.damageMin;
                mSub.damageMax = modelCopy.damageMax;
                mSub.hitRate = modelCopy.hitRate;
                mSub.dodgeRate = modelCopy.dodgeRate;
                mSub.critRate = modelCopy.critRate;
                mSub.physicalDefense = modelCopy.physicalDefense;
                mSub.magicDefense = modelCopy.magicDefense;
                mSub.speed = modelCopy.speed;
                mSub.element = modelCopy.element;
                mSub.elementLevel = modelCopy.elementLevel;
                mSub.expReward = modelCopy.expReward;
                mSub.silverReward = modelCopy.silverReward;
                mSub.stats = modelCopy.stats;
                mSub.statLevels = modelCopy.statLevels;
                mSub.statRates = modelCopy.statRates;
                mSub.aiType = modelCopy.aiType;
                mSub.escapeRate = modelCopy.escapeRate;
                mSub.sp = 0;
                mSub.hp = mSub.attackBase;
                mSub.mp = mSub.defenseBase;
                mSub.battlePos = pos[i];
                mArr[i] = mSub;
            }
            ++i;
        }
        return mArr;
    }

    /**
     * Finds the group's index by linear search and builds its battle models from the template ids
     * and positions at that index. Returns null when no groups are loaded, the id is unknown, or
     * either array is missing.
     */
    public static MonsterModel[] getMonsterGroup(int groupId) {
        if (monsterGroupIds == null) {
            Log.log("Common.monsterGroupId is null");
            return null;
        }
        int index = -1;
        int id = groupId;
        if (monsterGroupIds != null) {
            int i = 0;
            while (i < monsterGroupIds.length) {
                if (monsterGroupIds[i] == id) {
                    index = i;
                    break;
                }
                ++i;
            }
        } else {
            Log.log("monsterGroupIdx: Common.monsterGroupId is null");
            index = -1;
        }
        short[] model = null;
        int groupIdx = index;
        if (monsterGroupModels == null) {
            Log.log("getMonsterModel: Common.monsterGroupModel is null");
            model = null;
        } else if (groupIdx >= 0 && groupIdx < monsterGroupModels.length) {
            model = monsterGroupModels[groupIdx];
        } else {
            Log.log("getMonsterModel: Invalid groupId; id=" + groupIdx);
            model = null;
        }
        if (model == null) {
            Log.log("getMonsterModel==null; groupid=" + groupId + " groupIdx=" + groupIdx);
            return null;
        }
        byte[] pos = null;
        int posIdx = groupIdx;
        if (monsterGroupPos == null) {
            Log.log("getMonsterPos: Common.monsterGroupPos is null");
            pos = null;
        } else if (posIdx >= 0 && posIdx < monsterGroupPos.length) {
            pos = monsterGroupPos[posIdx];
        } else {
            Log.log("getMonsterPos: Invalid groupId; id=" + posIdx);
            pos = null;
        }
        if (pos == null) {
            Log.log("getMonsterPos==null; groupid=" + groupId + " groupIdx=" + groupIdx);
            return null;
        }
        return GameContext.createMonsterModels(model, pos);
    }
}
