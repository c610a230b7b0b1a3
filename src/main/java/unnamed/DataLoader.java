/*
 * Keeps the game's shared static state and moves data between it, the bundled resources and the
 * server. Request builders turn that state into query strings such as "r=25&pid=7". sendRequest
 * appends the s= value and the server address and hands the result to the network object, whose
 * isDone and getResponse the caller polls before passing the reply bytes to a parse method. Most
 * replies open with a byte and a short status; a negative status is followed by a UTF text that
 * goes to GameUtils.statusText or to a caller's buffer. Units land in cacheTable by Integer id,
 * and their image, frame and animation bytes in cache, frameData and animTable by Short key, which
 * findUnusedCacheKeys trims once cacheBytes reaches cacheThreshold. Many builders and parsers read
 * localPlayer, which registerObject sets for the object whose id equals playerId, so that object
 * must be registered before they run.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.io.ByteArrayInputStream;
import java.io.IOException;

public class DataLoader
{
  public static byte mode = 0;
  
  public static int bufferSize = 4096;
  
  /**
   * getCacheFlags ORs this with 256, so with the default 2048 the b= flags of the heartbeat,
   * fight, buy, uid and r=15 update requests come to 2304.
   */
  public static int bufferSize2 = 2048;
  
  public static byte mode2 = 0;
  
  static int[] levelLimits = {256, 1048576, 34304, 262144, 524288};
  
  /**
   * Set by registerObject when an object whose id equals playerId comes in. getObject answers for
   * this id before it looks in cacheTable, and every request builder that reads localPlayer.id
   * needs it to be non-null.
   */
  public static Unit localPlayer = null;
  
  /**
   * Object registry keyed by Integer id, filled by registerObject and addOrUpdateObject. syncItems
   * swaps in a new table built from the units it receives plus the kept objects below id 10000.
   */
  public static Hashtable cacheTable = new Hashtable();
  
  /**
   * One entry per slot from readSlots (the slot's first short). While it is null, buildStateUrl
   * adds flag 0x10000 to a state request; clearCaches resets it.
   */
  public static int[] indexTable = null;
  
  /**
   * Per-slot flag byte from readSlots; hasSlotFlag reads it at the index that
   * GameState.getPatternSize gives for activeSlot2.
   */
  private static byte[] flags2 = null;
  
  /**
   * Per-slot rows of shorts read by readSlots and cleared by clearCaches.
   */
  static short[][] matrix = null;
  
  /**
   * The byte that follows each short of matrix in a readSlots record, so row i here has the same
   * length as matrix[i].
   */
  static byte[][] slotExtras = null;
  
  /**
   * Objects whose sprite keys buildFrameIndex and findUnusedCacheKeys walk. buildStateUrl treats
   * an empty table as having no cache to report and adds flag 0x20000.
   */
  static Hashtable activeObjects = new Hashtable();
  
  /**
   * Integer id to Sprite2, read by getFrame, which returns null while the table itself is null.
   */
  public static Hashtable frames;
  
  /**
   * Short sprite key (packedInfo cut to 16 bits) to the Sprite2 that buildFrameIndex made from the
   * byte caches. The first buildFrameIndex call creates the table.
   */
  public static Hashtable frameCache;
  
  /**
   * Keys of the active objects in the order buildFrameIndex met them, one per object even when
   * keys repeat. byteBuffer holds each object's weaponType at the same index.
   */
  public static short[] shortBuffer;
  
  public static byte[] byteBuffer;
  
  /**
   * The id that parseResponse read from its last successful reply.
   */
  public static int currentId = -1;
  
  /**
   * PetStats records that resetStates updates by index.
   */
  public static Vector pending = null;
  
  /**
   * Item definitions by Integer id, filled by addItem from parsed replies. getItem falls back to
   * Item2.create when an id is absent.
   */
  public static Hashtable cache2 = new Hashtable();
  
  /**
   * Slot effects by Integer id (addEffect, getEffect); clearCaches replaces the table with an
   * empty one.
   */
  static Hashtable effects = new Hashtable();
  
  /**
   * Ability list that addSlot keeps at one entry per baseId and that findItemByIdAndType searches.
   * parseObjectList replaces it with a fresh list.
   */
  public static Vector itemList = null;
  
  /**
   * The list that getItemAt indexes and getItemList hands out; getItemList creates it again if it
   * has been set to null.
   */
  public static Vector emptyList = new Vector();
  
  /**
   * The last non-zero count byte that readPalettes met.
   */
  static byte flagsCode = 0;
  
  /**
   * Mode byte of the last record reply or shop reply (parseRecords, parseShopItems).
   */
  public static byte mode3 = 0;
  
  static int delay;
  
  public static int counter;
  
  public static int dataSize;
  
  /**
   * handleSyncResponse reads this together with mana only when the reply's flag byte is positive;
   * otherwise both keep their old values.
   */
  public static short health;
  
  public static short mana;
  
  /**
   * Set by handleSyncResponse, and set to 0 when the flag byte is not positive. A positive value
   * makes handleSyncResponse queue a jump command and return 11.
   */
  static int bonusTimer;
  
  /**
   * Wall-clock end time in milliseconds that getMinutesLeft counts down to.
   */
  static long deadlineMillis;
  
  public static int hits = 0;
  
  public static int misses = 0;
  
  public static int kills = 0;
  
  public static int lastUpdate = 0;
  
  /**
   * The map the player is on. sendMove, triggerNearbyTraps, findUnusedCacheKeys and the state
   * request read it, and sendUpdate needs it to be non-null.
   */
  public static TileMap currentMap;
  
  /**
   * Ids of the first table in the "<prefix>99" index (loadResourceIndex), used by
   * loadAnimationData when high is true; binarySearch looks records up in it.
   */
  private static short[] aniIndex = null;
  
  /**
   * Start offsets for aniIndex, one slot longer than it, so record i spans aniOffsets[i] to
   * aniOffsets[i + 1].
   */
  private static short[] aniOffsets = null;
  
  /**
   * Ids of the second table of the same index file, used when high is false.
   */
  private static short[] aniIndexAlt = null;
  
  /**
   * Offsets for aniIndexAlt, laid out the same way as aniOffsets.
   */
  private static short[] aniOffsetsAlt = null;
  
  public static short[] floorTiles = null;
  
  public static short[] wallTiles = null;
  
  public static byte[][] spriteData = null;
  
  public static byte[][] byteTables = null;
  
  /**
   * Bit value 2 is managed by updateFlags. Each call clears it and sets it again while one of
   * equipment slots 0 to 19 holds a usable, upgradable item whose durability is 0 and whose
   * maxCount is positive.
   */
  public static byte difficulty = 0;
  
  public static int selectedId = -1;
  
  public static int hoverId = -1;
  
  public static int clientTime;
  
  /** Id of the object that is the local player */
  public static int playerId = 0;
  
  public static String label = "";
  
  /**
   * Holds the header int of the last shop reply (parseShopItems) or the record count of the last
   * ability list (parseObjectList). A negative value there is the error status.
   */
  public static int activeSlot = -1;
  
  /**
   * Sent as cp= by the login, register, uid, verify and status requests.
   */
  public static String channelId = "0";
  
  public static String titleText = "";
  
  /**
   * Sent as hs= next to the fixed v value on the login, register, uid, verify and status requests.
   */
  public static String hashSeed = "";
  
  /**
   * Extra text that parseLogin and countZones read when the status is -45.
   */
  public static String footerText = "";
  
  public static String errorText;
  
  public static boolean musicOn = true;
  
  public static boolean loading = false;
  
  public static boolean paused = false;
  
  /**
   * handleSyncResponse sets this when the local player's aux value rose while the reply's commands
   * ran.
   */
  public static boolean busy = false;
  
  public static boolean dirty = false;
  
  /**
   * While set, canAct refuses action during a special state or while blocked.
   */
  public static boolean closed = false;
  
  /**
   * Sent as un=, and as oun= on a name change; parseLogin (type 1) and parseTitle (type 1)
   * overwrite it.
   */
  public static String userName = "";
  
  /**
   * Sent as pwd= by buildLoginUrl and as opwd= by the change request; parseLogin (type 1) and
   * parseTitle (type 4) set it.
   */
  public static String hintText = "";
  
  public static byte language = 1;
  
  /**
   * Text that parseLogin cuts from a -2 status text between the markers "/i" and "/c"; dirty2 is
   * raised with it.
   */
  public static String channel = "";
  
  public static String keyA = "";
  
  public static String nickname = "";
  
  public static String password = "";
  
  public static boolean dirty2 = false;
  
  /**
   * Set from the login reply; sendRequest appends it as s= to every request it sends.
   */
  private static int menuIndex = 0;
  
  public static String lastError = null;
  
  public static int gold = 0;
  
  /**
   * Positive action value taken from a sync reply (handleSyncResponse). parseSession queues an
   * action with it, and hasSlotFlag looks up its pattern.
   */
  public static int activeSlot2 = -1;
  
  static byte connState = -99;
  
  /**
   * The unit parsePlayerInfo builds, together with its inventory.
   */
  public static Unit leader = null;
  
  /**
   * The unit loadNames reads and marks hidden.
   */
  public static Unit auxPlayer = null;
  
  /**
   * Ability slots that readMonster fills for a full record read without the companion target; the
   * array is sized by the unit's slot count.
   */
  public static Ability[] slotArray = null;
  
  public static Item2 scene = null;
  
  /**
   * Set from the int that follows the four item ids of a readItem2 record.
   */
  public static int itemCount = 0;
  
  /**
   * Image bytes by Short sprite key from readAnimBank. frameData and animTable hold that key's
   * per-frame rows, with arrays of equal length.
   */
  public static Hashtable cache = new Hashtable();
  
  public static Hashtable frameData = new Hashtable();
  
  public static Hashtable animTable = new Hashtable();
  
  /**
   * Byte total at which the next findUnusedCacheKeys call rebuilds cache, frameData and animTable
   * with only the keys still in use.
   */
  private static int cacheThreshold = 15000;
  
  /**
   * Bytes added by readAnimBank and recounted by a trim; it restarts from 0 when a trim begins.
   */
  private static int cacheBytes;
  
  /**
   * Sent as map= on the state, heartbeat, fight, buy and NPC requests.
   */
  public static int mapId = -1;
  
  /**
   * Abilities keyed by the Integer that GameUtils.packValue makes from a count and a condition
   * byte (findCachedItem).
   */
  public static Hashtable itemCacheById = new Hashtable();
  
  /**
   * The channel sendRequest sends through; isRequestDone, getResponseBytes and sendHeartbeat read
   * its state.
   */
  public static Crypto network = new Crypto();
  
  /**
   * The last argument given to sendRequest, stored before the null check.
   */
  public static String currentUrl = "";
  
  /**
   * ItemData list that a code 0 login reply builds; a code 1 reply fills in the description of one
   * entry.
   */
  public static Vector entries;
  
  /**
   * Text that buildPartyUrl, buildFightUrl and sendHeartbeat send as msg= before emptying it.
   */
  static String pendingMessage = "";
  
  public static Vector messages;
  
  /**
   * Records of the last successful parseRecords(byte[]) call; lastMapId holds the int read after
   * them.
   */
  public static Vector hidden;
  
  public static int lastMapId = -1;
  
  /**
   * RecipeInfo list that parseShopItems replaces on every call; getItem(short) reads it.
   */
  public static Vector itemVector;
  
  /**
   * Card list that parseLayout builds; findEntry searches it by id.
   */
  public static Vector cards;
  
  /**
   * parseSession sets this when the reply carries an error status.
   */
  public static boolean hasError = false;
  
  /**
   * While true, buildStateUrl adds both 0x10000 and 0x20000 to a state request whose options hold
   * all of 0x8600.
   */
  static boolean loaded = false;
  
  /**
   * Together with closed, blocks action in canAct. It also lets handleSyncResponse return 1035
   * when the player's hp is 0 or less.
   */
  public static boolean blocked = false;
  
  /**
   * When more than 180000 ms have passed since this time, sendHeartbeat polls every 30 s.
   */
  public static long lastPollTime = 0L;
  
  public static int flagMask = 0;
  
  /**
   * Sent as t= on the state, heartbeat, fight, buy, NPC and update requests. countItems skips
   * every command of a reply whose timestamp equals it.
   */
  public static int killCount = 0;
  
  /**
   * buildStateUrl clears from this field the bit of each id list (0x40000, 0x400000, 0x80000,
   * 0x100000) that came out empty.
   */
  public static int flags;
  
  public static long timestamp = 0L;
  
  /**
   * Names and type bytes of the last successful parseNames call. Both tables are replaced together
   * after the whole list is read.
   */
  public static String[] nameTable = null;
  
  public static int[] counts = null;
  
  public static Unit[] players;
  
  // Directions of the walk sendMove found (Byte), taken one per step by the world loop.
  public static Vector moveQueue = new Vector();
  
  // Text lines of world block 0x200000 joined by blank lines; shown once on the title screen.
  public static String broadcast = null;
  
  // JAD MIDlet-Version, asno and handset, and the WMA SMS centre, read at startup.
  public static String version = "";
  
  public static String agentNumber = "";
  
  public static String handset = "";
  
  public static String smsCenter = "";
  
  // Walk through blockers (a GM setting): the world loop skips the walkability test and the
  // minimap shows heroes 9010 as not ready. Nothing in the data sets it.
  public static boolean ghostMode = false;
  
  // Option data a type-110 list keeps while it is open; the list drops it when shown again.
  public static Object cachedOptions = null;
  
  public static boolean optionsReady = false;
  /** Title and text of the duel invitation of reply 56 (GameState.parseDuelState); null = none. */
  public static String duelTitle = null;
  public static String duelText = null;
  /** Place in the waiting queue of reply 97 (GameState.parseEnterQueue), shown in state 42. */
  public static int queuePlace = 0;
  /**
   * Data of the running field mini-game (BattleScene2, from the level section of /game/gd): the
   * monster stats per sprite row and kind, the attack range per kind and the attack patterns;
   * dropped when the game ends. sceneId is the mini-game GameCanvas.processState builds (27 the
   * field game, 28 GameBoard); no state runs processState and no reply names the game.
   */
  public static byte[][][] scriptData = null;
  public static byte[] scriptTable = null;
  public static byte[][][] mapLayout = null;
  public static int sceneId = 0;
  
  // Accounts linked to this login (key -> shown name), the one whose roles are listed, and the
  // primary one. The role grid offers a switch to every other account; no reply fills them yet.
  public static Hashtable accounts = null;
  
  public static String currentAccount = null;
  
  public static String linkedAccount = null;
  
  // Values and limits shown on the two-field numeric form (texts 1180/1181, limit text 1182).
  public static int firstValue = 0;
  
  public static int firstLimit = 0;
  
  public static int secondValue = 0;
  
  public static int secondLimit = 0;
  
  // Exchange form (r=88): the exchange id and the gold/silver range the two amounts must keep.
  public static int exchangeId = 0;
  
  public static int maxGold = 0;
  
  public static int maxSilver = 0;
  
  public static int minGold = 0;
  
  public static int minSilver = 0;
  
  // Battle options shown by the record menu: show names (0 on, 1 off) and the map style (0..3).
  public static byte music = 0;
  
  public static byte mapStyle = 0;
  
  // Home store grid (ItemGrid mode 4, list 219 of reply 49): the rows it pages over and the cells
  // open to the player (cells from there on are drawn crossed out); GameState.parseHomeList sets them.
  public static int bagRowCount = 0;
  
  public static int openSlotCount = 0;
  
  // War list of MenuScreen (list 127: MailInfo records, xjoinworldwar) and the id drawn in red;
  // the screen drops both when shown. No reply in this tree fills the list (nothing opens 127).
  public static Vector mailList = null;
  
  public static int selectedMailId = -1;
  
  // Names of the three merged-in skills of a pet that is not the local player's (PetScreen2 type
  // 38 summary; the local player's own pets look them up). No reply in this tree fills them.
  public static String defaultSlotName1 = "";
  
  public static String defaultSlotName2 = "";
  
  public static String defaultSlotName3 = "";
  
  // Cached data of the chat log screen, dropped with the line caches when RecentListScreen is
  // shown; nothing fills it in this tree.
  public static Object itemCache = null;
  
  // A cached list that list menu 31 and the player menus 51/81 drop when shown (ListWidget and
  // ItemMenu onShow, which also drop nameTable/counts); nothing in this tree fills it.
  public static Vector pendingList = null;
  
  /** Name shown for an account key: its entry in accounts, else the key itself ("" for none). */
  public static String displayName(String key) {
    if (key == null) {
      return "";
    }
    Object name;
    // A Hashtable holds no null values, so a null from get means the key is absent, and the key
    // itself is shown.
    if (accounts != null && (name = accounts.get(key)) != null) {
      return (String) name;
    }
    return key;
  }
  
  /** True when more than one account is linked to this login. */
  public static boolean hasMultipleAccounts() {
    return accounts != null && accounts.size() > 1;
  }
  
  /** True when the listed account is the primary one (or no primary is known). */
  public static boolean isPrimaryAccount() {
    return linkedAccount == null || linkedAccount.equals(currentAccount);
  }
  
  // The account ID the ID prompt of GameCanvas (handleUrlInput) takes before the login goes to
  // the first server; nothing else reads it yet.
  public static String accountId = null;
  
  // Entering the game world (GameCanvas onDialogAction, the game version's state 11): the r=13
  // flags ask for the cache blocks only; once after a failed world reply (useAlternateId) they ask
  // for the whole state as well. No reply in this tree sets useAlternateId.
  public static boolean useAlternateId = false;
  
  /**
   * With the default bufferSize2 of 2048 this returns 256 | 2048 = 2304.
   */
  public static int getLoginId() {
    return getCacheFlags();
  }
  
  /**
   * With the defaults this returns 62 | 2304 = 2366: the cache flags plus bits 2, 4, 8, 16 and 32.
   */
  public static int getAlternateLoginId() {
    return getDefaultFlags();
  }
  
  /**
   * True while a request is on the line (sent, or answered and not read yet): entering the world
   * (GameCanvas onDialogAction) first reads such a reply before it sends its own request.
   */
  public static boolean isOnline() {
    // Reports the network object's isDone.
    return isRequestDone();
  }
  
  // A goal of the map session (GameCanvas, leaving a battle): beating the monster group goalTurn
  // shows text 1296 once (goalReached). No reply in this tree sets a goal.
  public static int goalTurn = 0;
  
  public static boolean goalReached = false;
  
  public static boolean hasGoal() {
    return goalTurn > 0;
  }
  
  public static boolean isFinished() {
    return goalReached;
  }
  
  /** The battle is in its last turn: no later turn fits in its history. */
  public static boolean isLastTurn() {
    // Example: with a history of 10 turns, the battle counts as in its last turn from turn 9 on.
    // With no battle object the result is false.
    TurnPlanner battle = GameCanvas.catalog;
    return battle != null && battle.turn >= battle.history.length - 1;
  }
  
  /**
   * The round request of GameCanvas state 23 goes without the player's orders when the player
   * cannot give any: dead or under status 1 (as the game version's battle loop tests).
   */
  public static boolean useShortRequest() {
    // localPlayer is tested first, so getStat and hasStatusFlag are never called on null.
    return localPlayer == null || localPlayer.getStat((byte) 0) <= 0 || localPlayer.hasStatusFlag(1);
  }
  
  // Party sync after a battle (GameCanvas, result 25): while a sync runs or autoSync is on, a
  // battle of another side marks the state dirty. No reply in this tree starts a sync.
  public static boolean autoSync = false;

  // Team and duel requests (GameCanvas performRoleAction, player menu 51): while on, the target
  // must be free, as when the team is full. Nothing in this tree turns it on.
  public static boolean autoConnect = false;
  
  public static boolean syncing = false;
  
  public static boolean isSyncing() {
    return syncing;
  }
  
  // The player profile war list 127 asks before it offers to join (MenuScreen, option 897).
  public static final PlayerProfile profile = new PlayerProfile();
  
  // The farm whose buildings change a plot task's price and time (TaskInfo).
  public static final FarmWorld world = new FarmWorld();
  
  // NPC function codes (GameCanvas onAction): the code ranges the game version names (5000..9999
  // and 10000 on) that go out as item and gift requests.
  public static int categoryOf(short code) {
    // Example: 12000 gives 10, 7000 gives 5, and 4999 or any negative short gives 0.
    if (code >= 10000) {
      return 10;
    }
    if (code >= 5000) {
      return 5;
    }
    return 0;
  }
  
  // The roster of NPC function 3999 (text 1321 while it is closed) and the event area of the map
  // that bottom bar button 5 tests (GameCanvas): the player's map is the event map, the player
  // joined the event, the event is open. No reply in this tree sets them.
  public static boolean rosterAvailable = false;
  
  public static boolean isRosterAvailable() {
    return rosterAvailable;
  }
  
  public static boolean inEvent = false;
  
  public static boolean eventJoined = false;
  
  public static boolean eventOpen = false;
  
  public static boolean isInEvent() {
    return inEvent;
  }
  
  public static int getCacheFlags() {
    return 256 | bufferSize2;
  }
  
  public static int getDefaultFlags() {
    return 62 | getCacheFlags();
  }
  
  
  /**
   * Loads game data from the /game/gd resource.
   */
  public static void loadGameData(int dataRecord) {		
    // Reads one of two sections of the /game/gd resource. A leading short gives the size of the
    // GameBoard section: record 28 reads that section, and every other record skips it to reach
    // the Level section. Each array is preceded by a signed count byte, so an array holds at most
    // 127 entries. Any exception, including a missing resource, is caught silently and leaves the
    // fields already set in place.
    try {
      
      InputStream in = DataLoader.class.getResourceAsStream ("/game/gd");
      DataInputStream dis = new DataInputStream(in);		
      
      short skipBytes = dis.readShort();
      
      // 28 is the GameBoard scene id (see sceneId); any other value loads Level.instance.
      if (dataRecord == 28) {
        GameBoard.current.title = dis.readUTF();
        GameBoard.current.labels = new String[dis.readByte()];
        for (int i=0;i<GameBoard.current.labels.length;i++) GameBoard.current.labels[i] = dis.readUTF();
        GameBoard.current.messages = new String[dis.readByte()];
        for (int i=0;i<GameBoard.current.messages.length;i++) GameBoard.current.messages[i] = dis.readUTF();
        GameBoard.current.ids = new byte[dis.readByte()];
        // readFully fills each array whole, so the stream stays in step with the layout.
        dis.readFully(GameBoard.current.ids);
        GameBoard.current.tileIndices = new byte[dis.readByte()];
        dis.readFully(GameBoard.current.tileIndices);
        GameBoard.current.stageThresholds = new int[dis.readByte()];
        for (int i=0;i<GameBoard.current.stageThresholds.length;i++) GameBoard.current.stageThresholds[i] = dis.readInt();
        GameBoard.current.bonusChance = new byte[dis.readByte()];
        dis.readFully(GameBoard.current.bonusChance);
        GameBoard.current.lowTypeChance = new byte[dis.readByte()];
        dis.readFully(GameBoard.current.lowTypeChance);
        GameBoard.current.highTypeChance = new byte[dis.readByte()];
        dis.readFully(GameBoard.current.highTypeChance);
        // Three-level layout: a count of shapes, then a row count per shape, then a length byte
        // and its bytes per row.
        GameBoard.current.shapeOffsets = new byte[dis.readByte()][][]; 
        for (int i=0;i<GameBoard.current.shapeOffsets.length;i++) {
          byte dim = dis.readByte();
          GameBoard.current.shapeOffsets[i] = new byte[dim][];
          for (int x=0;x<dim;x++) {
            GameBoard.current.shapeOffsets[i][x] = new byte[dis.readByte()];
            dis.readFully(GameBoard.current.shapeOffsets[i][x]);
          }
        }
        GameBoard.current.shapeSizes = new byte[dis.readByte()];
        dis.readFully(GameBoard.current.shapeSizes);
        GameBoard.current.shapeCosts = new byte[dis.readByte()];
        dis.readFully(GameBoard.current.shapeCosts);
        
      } else {
        // Moves past the GameBoard section, so the next read is the Level title.
        dis.skip(skipBytes);
        
        Level.instance.title = dis.readUTF();
        Level.instance.names = new String[dis.readByte()];
        for (int i=0;i<Level.instance.names.length;i++) Level.instance.names[i] = dis.readUTF();
        Level.instance.flags = new byte[dis.readByte()];
        dis.readFully(Level.instance.flags);
        
        // Two-level layout: a row count, then a length byte and its bytes per row.
        Level.instance.tileData = new byte[dis.readByte()][];
        for (int i=0;i<Level.instance.tileData.length;i++) {
	  Level.instance.tileData[i] = new byte[dis.readByte()];
	  dis.readFully(Level.instance.tileData[i]);
        }
        
        // Same three-level layout as the GameBoard shapes; monsterData below repeats it.
        Level.instance.layerData = new byte[dis.readByte()][][]; 
        for (int i=0;i<Level.instance.layerData.length;i++) {
	  byte dim = dis.readByte();
	  Level.instance.layerData[i] = new byte[dim][];
	  for (int x=0;x<dim;x++) {
            Level.instance.layerData[i][x] = new byte[dis.readByte()];
            dis.readFully(Level.instance.layerData[i][x]);
	  }
        }
        
        Level.instance.zoneData = new byte[dis.readByte()];
        dis.readFully(Level.instance.zoneData);
        
        Level.instance.extraData = new byte[dis.readByte()];
        dis.readFully(Level.instance.extraData);
        
        Level.instance.monsterData = new byte[dis.readByte()][][]; 
        for (int i=0;i<Level.instance.monsterData.length;i++) {
	  byte dim = dis.readByte();
	  Level.instance.monsterData[i] = new byte[dim][];
	  for (int x=0;x<dim;x++) {
          Level.instance.monsterData[i][x] = new byte[dis.readByte()];
          dis.readFully(Level.instance.monsterData[i][x]);
	  }
        }
        
        Level.instance.labels = new String[dis.readByte()];
        for (int i=0;i<Level.instance.labels.length;i++) Level.instance.labels[i] = dis.readUTF();
      }
      
      dis.close();
    } catch (Exception e){ }
  }
  
  /**
   * Returns a copy of the cached sprite for the given id, or null.
   */
  public static Sprite2 getFrame(int itemId) {
    // Returns what Sprite2.copyWithPath makes of the cached sprite, with key 1 selected and made
    // visible. Returns null when the table, the entry or the copy is missing.
    if (frames == null) return null;
    Sprite2 img = (Sprite2)frames.get(new Integer(itemId));
    if (img == null) return null;
    Sprite2 clone = Sprite2.copyWithPath(img);
    if (clone != null) { clone.selectByKey(1); clone.setVisible(true); }
    return clone;
  }
  
  /** Cached frame extraction for sprite cache */
  public static Sprite2 getFrameByKey (short spriteIndex) {
    // The key must be a Short, as buildFrameIndex stores it. Short.equals never matches an
    // Integer, so an Integer key would miss.
    Short key = new Short(spriteIndex);
    Sprite2 cached = (Sprite2)frameCache.get(key);
    if (cached == null) return null;
    Sprite2 copy = Sprite2.copyWithPath(cached);
    return copy;
  }
  
  /**
   * Builds a sprite from the image, frame and animation byte caches for every active object's key
   * that frameCache lacks. It then rewrites shortBuffer and byteBuffer with one key and one
   * weaponType per object.
   */
  public static void buildFrameIndex() {
    if (frameCache == null) frameCache = new Hashtable();
    
    Sprite2 s = null;
    Vector keyVec = new Vector();
    Vector typeVec = new Vector();
    
    for (Enumeration en = activeObjects.elements(); en.hasMoreElements(); ) {
      Unit o = (Unit)en.nextElement();	
      
      if (o != null) {
        // The cast keeps the low 16 bits of packedInfo, so 70000 becomes 4464, the same Short key
        // the byte caches use.
        Short currentElement = new Short((short)o.packedInfo);
        if (frameCache.get(currentElement)==null) {
          byte[] k = cache.get(currentElement)!=null ? (byte[]) cache.get(currentElement) : null;
          byte[][] kk = frameData.get(currentElement)!=null ? (byte[][]) frameData.get(currentElement) : null;
          byte[][] kkk = animTable.get(currentElement)!=null ? (byte[][]) animTable.get(currentElement) : null;
          // Only a successful load is stored, so a key whose bytes have not arrived is tried again
          // on the next call. Missing byte entries are passed in as null.
          if ((s = Sprite2.loadFromBytes(o.packedInfo, k, kkk, kk, true))!=null) frameCache.put(currentElement, s);
        }
        keyVec.addElement(currentElement);
        typeVec.addElement(new Byte(o.weaponType));
      }
    }
    
    shortBuffer = new short[keyVec.size()];
    for (int a=0;a<keyVec.size();a++) shortBuffer[a] = ((Short)keyVec.elementAt(a)).shortValue();
    byteBuffer = new byte[typeVec.size()];
    for (int b=0;b<typeVec.size();b++) byteBuffer[b] = ((Byte)typeVec.elementAt(b)).byteValue();
  }
  
  /**
   * Rounds up only below one minute: 30000 ms left gives 1, 150000 ms gives 2 (whole minutes, cut
   * off), and a past deadline gives 0.
   */
  public static int getMinutesLeft() {
    long now = System.currentTimeMillis();
    long ms = deadlineMillis - now;
    if (ms<=0) return 0;
    else if (ms<60000) return 1;
    else return (int) (ms/60000);
  }
  
  /**
   * Drops the object registry, the active objects and the slot tables from readSlots. The image,
   * frame and animation byte caches are kept.
   */
  static void clearCaches() {
    cacheTable.clear();
    activeObjects.clear();
    indexTable = null;
    matrix = null;
    slotExtras = null;
    effects = new Hashtable();
  }
  
  public static Enumeration getObjects() {
    if (cacheTable == null) cacheTable = new Hashtable();
    return cacheTable.elements();
  }
  
  /**
   * Collects the objects of the given table whose id is 10000 or more, in the table's enumeration
   * order. The parameter hides the field of the same name.
   */
  public static Unit2[] getVisibleObjects(Hashtable activeObjects){
    Vector visible = new Vector();
    Enumeration objects = activeObjects.elements();
    
    while (objects.hasMoreElements()) {
      Unit2 object = (Unit2) objects.nextElement();
      
      if (object != null && object.id >= 10000) {
        visible.addElement(object);
      }
    }
    
    Unit2[] result = new Unit2[visible.size()];
    visible.copyInto(result);
        return result;
  }
  
  /**
   * Sets localPlayer and HudRenderer.player: an object whose id equals playerId becomes both. A
   * later object with the same id replaces the earlier one in the table.
   */
  static void registerObject(Unit2 obj) {
    if (cacheTable==null) cacheTable = new Hashtable();
    if (obj==null) return;
    if (obj.id==playerId) {
      if (obj instanceof Unit) localPlayer = (Unit)obj;
      HudRenderer.player = obj;
    }
    cacheTable.put(new Integer(obj.id), obj);	
  }
  
  /** Removes an object from the cache table */
  public static void removeObject(Unit2 obj) {
    // obj must be non-null. Its deferred commands are cancelled along with its table entry.
    cacheTable.remove(new Integer(obj.id));
    Command2.cancelDeferred(obj.id);
  }
  
  /** Returns object by its id, or null. */
  public static Unit2 getObject(int index) {
    // The local player is answered first, even when cacheTable holds another object under its id,
    // or none.
    if (localPlayer != null && index == localPlayer.id) return localPlayer;
    if (cacheTable == null) cacheTable = new Hashtable();
    Unit2 obj = (Unit2)cacheTable.get(new Integer(index));			
    if (obj != null) return obj;
    return null;
  }
  
  /**
   * Returns the keys (packedInfo minus 5000, as shorts) of active and map objects whose image
   * bytes are not cached, each key once. When cacheBytes has reached cacheThreshold, it also
   * rebuilds cache, frameData and animTable with only the keys those objects use, recounting
   * cacheBytes from the kept bytes.
   */
  private static short[] findUnusedCacheKeys() {
    Hashtable newCache = new Hashtable();
    if ( activeObjects == null ) return new short[0];
    boolean trim = false;
    // A trim restarts the byte count; the loops below raise it only for the entries they keep.
    if (cacheBytes>=cacheThreshold) {
      cacheBytes = 0;
      trim = true;
    }
    
    Hashtable newImageCache = null;
    Hashtable newframeData = null;
    Hashtable newAnimationCache = null;
    
    if (trim) {
      newImageCache = new Hashtable();
      newframeData = new Hashtable();
      newAnimationCache = new Hashtable();
    }
    
    for (Enumeration en = activeObjects.elements(); en.hasMoreElements(); ) {
      Unit2 o = (Unit2)en.nextElement();
      
      if (o != null && o.packedInfo > 0) {
        
        Short currentElement = new Short((short)o.packedInfo);
        
        byte[] k = (byte[])cache.get(currentElement);				
        if (k != null) {
          
          // The check against newImageCache counts a key shared by several objects only once.
          if (trim && newImageCache.get(currentElement) == null) {
            newImageCache.put(currentElement, k);
            cacheBytes += k.length;
            
            byte[][] m = (byte[][])frameData.get(currentElement);
            if (m != null) {
              newframeData.put(currentElement, m);
              for (int p=0;p<m.length;p++) if (m[p] !=null) cacheBytes += m[p].length;
            }
            
            byte[][] mm = (byte[][])animTable.get(currentElement);
            if (mm != null) { 
              newAnimationCache.put(currentElement, mm);
              for (int q=0;q<mm.length;q++) if (mm[q] !=null) cacheBytes += mm[q].length;
            }
          }
          
        } else {
          // Example: an object with packedInfo 5120 and no cached image adds key 120; the
          // Hashtable keeps duplicates out.
          Short missing = new Short((short)(o.packedInfo-5000));
          newCache.put(missing, missing);
        }
        
      }
      
    }	
    
    // Without a map or map objects the method ends here with no keys, before the swap below, so
    // the tables built so far are not installed.
    if (currentMap == null) return new short[0];
    if (currentMap.objects == null) return new short[0];
    
    for (int i = 0; i < currentMap.objects.length; i++) {
      Unit2 o = currentMap.objects[i];	
      if (o != null && o.packedInfo > 0) {
        Short currentElement = new Short((short)o.packedInfo);
        
        byte[] k = (byte[])cache.get(currentElement);				
        if (k != null) {
          
          if (trim && newImageCache.get(currentElement) == null) {
            newImageCache.put(currentElement, k);
            cacheBytes += k.length;	
            byte[][] m = (byte[][])frameData.get(currentElement);
            if (m != null) {
              newframeData.put(currentElement, m);
              for (int p=0;p<m.length;p++) if (m[p] !=null) cacheBytes += m[p].length;
            }
            byte[][] mm = (byte[][])animTable.get(currentElement);
            if (mm != null) { 
              newAnimationCache.put(currentElement, mm);
              for (int q=0;q<mm.length;q++) if (mm[q] !=null) cacheBytes += mm[q].length;
            } 
          } 
        } else {
          Short missing = new Short((short)(o.packedInfo-5000));
          newCache.put(missing, missing);
        }
        
      }
      
    }
    
    
    // The new tables replace the old ones only after both object sets were walked, so no key in
    // use by either set is dropped.
    if (trim) {
      cache = newImageCache;
      frameData = newframeData;
      animTable = newAnimationCache;
    }
    
    // The key order follows the Hashtable, not the objects.
    short[] indexes = new short[newCache.size()];
    int i=0;
    for (Enumeration en = newCache.keys(); en.hasMoreElements(); ) {  
      indexes[i] = ((Short)en.nextElement()).shortValue();  
      i++;
    }
    return indexes; 
  }
  
  /**
   * Disables every kind-1 map object of kind3 3 that lies within two cells of the player on both
   * axes. Example: with the player at (5, 5) and an object at (7, 4), the differences are 2 and 1,
   * so the object is disabled. localPlayer must be set whenever the map holds a kind-1 object.
   */
  static void triggerNearbyTraps() {
    TileMap m;
    if ((m = currentMap)==null) return;
    for (int a = 0; a < m.objects.length; a++) {
      Hero o;
      if ((o = m.objects[a])!=null) {
        if (o.kind==1) {
          int diffX = Math.abs(localPlayer.gridX - o.posX);
          int diffY = Math.abs(localPlayer.gridY - o.posY);
          if (diffX <= 2 && diffY <= 2) {
            if (o.kind3 == 3) o.disable();
          }
        }
      }
    }
  }
  
  /** True when the current map forbids PK (map flag bit 8), so no PK markers are shown on it. */
  public static boolean isSafeZone() {
    return currentMap != null && (TileMap.flagsOf(currentMap.kind) & 8) == 8;
  }
  
  /**
   * Refuses action when there is no player, the player is a child, its tier is 3 (the state
   * parseRankings sets), the player is dead, or closed is set while a special state or blocked
   * holds.
   */
  public static boolean canAct() {
    if (localPlayer == null) return false;
    if (localPlayer.isChild()) return false;
    if (localPlayer.tier == 3) return false;
    boolean ac = GameState.isSpecialState() || blocked;
    if (localPlayer.isDead() || (closed && ac)) return false;
    return true;
  }
  
  /** Turns the object opposite to the given direction and builds its step, or returns null. */
  public static Step interactWith(Hero object, byte direction) {
    // Directions are swapped in the pairs 0 and 1, 2 and 3, so the object faces back along the
    // direction given. Only objects with showsName false are turned.
    Step path = null;
    if (object == null) return null;
    if (object.showsName == false) {
      int dir = -1;
      switch (direction) {
        case 0:
          dir = 1;
          break;
        case 1:
          dir = 0;
          break;
        case 2:
          dir = 3;
          break;
        case 3:
          dir = 2;
          break;
      }
      // An unknown direction leaves the mode unchanged.
      if (dir != -1) object.applyMode((byte) dir);
    }
    
    // The special-state test returns before disable is called, so an object with a battle group is
    // not disabled when no step is given.
    if ((path = Step.buildTree(object))!=null) {
      if (object.battleGroup != 0) {
        // An object with a battle group gives no step while in a special state for an owned object, even
        // though the tree was built.
        if (GameState.isSpecialState() && GameState.isOwnedByLocal()) return null;
      }
      if (object.kind3==3) object.disable();
    }
    
    return path;
  }
  
  
  /** Add a new entity or update an existing one if it already exists */
  public static void addOrUpdateObject(Unit2 o) {
    // A new id is stored, and its frame (16) and twin frame (64) are requested from Prefetcher. A
    // known id keeps its existing instance, which takes over the fields of the incoming one, so
    // references to it stay valid. This method does not recreate cacheTable when it is null.
    if (o == null) return;
    Unit2 existing = (Unit2) cacheTable.get(new Integer(o.id));
    
    if (existing == null) {
      cacheTable.put(new Integer(o.id), o);
      Prefetcher.request(16, o);
      if (o.hasTwin()) Prefetcher.request(64, o);
    } else {
      
      existing.setGrid(o.gridX, o.gridY);
      existing.refId = o.refId;
      existing.parent = o.parent;
      existing.children = o.children;
      existing.aux = o.aux;
      existing.applyMode(o.mode);
      existing.setPacked(o.packedInfo);
      existing.packedByte = o.packedByte;
      existing.marker = o.marker;
      existing.sizeCode = o.sizeCode;
      existing.depth = o.depth;
      existing.refValue = o.refValue;
      existing.refText = o.refText;
      existing.refId = o.refId;
    }
    
  }
  
  
  /**
   * Groups objects with ids of 1000 or more by refId. refId -1 means no group, a refId equal to
   * the object's own id makes it a leader that is its own parent, and any other refId attaches the
   * object to the leader getObject finds. Example: A (id 1200, refId 1200) and B (id 1300, refId
   * 1200) end with B.parent = A, A.parent = A, and A.children holding B. Objects below 1000 are
   * left untouched.
   */
  public static void linkObjectGroups() {
    Unit2 parent = null;
    for (Enumeration e = cacheTable.elements(); e.hasMoreElements(); ) {
      Unit2 o = (Unit2)e.nextElement();
      if (o != null) {
        
        if (o.id >= 1000) {
          if (o.refId == -1) {
            o.parent = null;
            o.children = null;
            continue;
          }
          if (o.refId == o.id) {
            o.parent = o;
            if (o.children == null) o.children = new Vector();
            continue;
          }
          
          // An object that is already linked keeps its parent; only unlinked objects are attached.
          if (o.parent == null) {
            parent = getObject(o.refId);
            if (parent != null) {
              o.parent = parent;
              // The leader is made a group head even if its own refId said no group, so the group
              // is consistent from both sides.
              if (parent.refId == -1) parent.refId = parent.id;
              if (parent.parent == null) parent.parent = parent;
              if (parent.children == null) parent.children = new Vector();
              if (!parent.children.contains(o)) parent.children.addElement(o);
            }
          }
        }
      }
    }
    
    // A self-parented leader with no children forms no group and loses its parent. Hashtable
    // values are never null, so no null test is needed here.
    for (Enumeration e = cacheTable.elements(); e.hasMoreElements(); ) {
      Unit2 o = (Unit2)e.nextElement();
      if (o.parent == o && (o.children == null || o.children.isEmpty())) {
        o.parent = null;
      }
    }
    
  }
  
  /** Returns the grid position one step from (x, y) in the given direction */
  public static byte[] stepPosition(byte x, byte y, byte dir) {
    // Codes: 0 is +x, 1 is -x, 2 is +y and 3 is -y; any other code leaves the position unchanged.
    // Example: (3, 4) with code 3 gives (3, 3). The byte arithmetic wraps, so callers check
    // canMove first.
    switch (dir) {
      case 0:
        x++;
        break;
      case 1:
        x--;
        break;
      case 2:
        y++;
        break;
      case 3:
        y--;
        break;
    }
    byte[] newCoords = new byte[2];
    newCoords[0] = x;
    newCoords[1] = y;
    return newCoords;
  }  
  
  /**
   * Puts into moveQueue (as Byte directions, stepPosition's codes) a shortest walk over the free
   * cells of the current map from (fromX, fromY) to (toX, toY); the world loop takes one per step.
   * With toNeighbour a target cell that is not free itself (an NPC, an object) is walked up to and
   * the walk ends next to it. No way, or no map, leaves the queue empty.
   */
  public static void sendMove(byte fromX, byte fromY, byte toX, byte toY, boolean toNeighbour) {
    // The queue is cleared first, so every early return leaves it empty.
    moveQueue.removeAllElements();
    TileMap m = currentMap;
    if (m == null || fromX < 0 || fromY < 0 || fromX >= m.cols || fromY >= m.rows
        || toX < 0 || toY < 0 || toX >= m.cols || toY >= m.rows) return;
    // Cells are numbered row by row: with 20 columns, (3, 2) is cell 43.
    int start = fromY * m.cols + fromX;
    int target = toY * m.cols + toX;
    // came[i] is the direction + 1 that first reached cell i, so 0 means not reached yet.
    byte[] came = new byte[m.cols * m.rows];
    // Each cell is queued at most once, because came is set before the cell is queued, so cols *
    // rows slots always suffice.
    int[] open = new int[m.cols * m.rows];
    int head = 0, tail = 0, end = -1;
    open[tail++] = start;
    // Breadth-first search: a cell is first reached by a shortest walk, so the search stops as
    // soon as end is known.
    while (head < tail && end < 0) {
      int cell = open[head++];
      byte x = (byte) (cell % m.cols), y = (byte) (cell / m.cols);
      for (byte dir = 0; dir < 4 && end < 0; dir++) {
        if (!canMove(m.cols, m.rows, x, y, dir)) continue;
        byte[] next = stepPosition(x, y, dir);
        int n = next[1] * m.cols + next[0];
        // came[start] stays 0, so the start needs its own test to keep it from being queued again.
        if (n == start || came[n] != 0) continue;
        boolean free = m.isClearAt(next[0], next[1]);
        if (n == target) {
          if (free) {
            came[n] = (byte) (dir + 1);
            end = n;
          } else if (toNeighbour) {
            // The walk ends on the cell from which the blocked target was seen; if that cell is
            // the start, the queue stays empty.
            end = cell;
          }
        } else if (free) {
          came[n] = (byte) (dir + 1);
          open[tail++] = n;
        }
      }
    }
    // Walks back from the end to the start, so each direction goes in front of the later ones.
    while (end >= 0 && end != start) {
      byte dir = (byte) (came[end] - 1);
      moveQueue.insertElementAt(new Byte(dir), 0);
      // dir ^ 1 is the opposite code (0 and 1, 2 and 3), so this steps from end back to the cell
      // it was reached from.
      byte[] back = stepPosition((byte) (end % m.cols), (byte) (end / m.cols), (byte) (dir ^ 1));
      end = back[1] * m.cols + back[0];
    }
  }
  
  public static void addEffect(Slot special) {
    if (effects == null) effects = new Hashtable();
    // An effect with the same id replaces the earlier one.
    effects.put(new Integer(special.id), special);
  }
  
  public static Slot getEffect(int index) {	
    if (effects == null) effects = new Hashtable();	
    Slot e = (Slot)effects.get(new Integer(index));		
    return e != null ? e : null;
  }
  
  /**
   * Never returns null. A miss makes a new Item2 through Item2.create, and its note records the
   * miss, for example "42=(null)" for id 42. The new item is not stored in cache2.
   */
  public static Item2 getItem(int id) {
    Item2 item = null;
    String s = "";
    if (cache2 == null) {
      s = "(itemList=null)";
    } else if ((item = (Item2)cache2.get(new Integer(id))) == null) {
      s = id + "=(null)";
    }
    if (item == null) {
      item = Item2.create(id);
      item.note = s;
    }
    return item;	
    
  }
  
  /**
   * Keeps one ability per baseId. The first entry with the same baseId is replaced in place,
   * keeping its position; otherwise the ability is appended.
   */
  private static void addSlot(Ability info) {
    if (info == null) return;
    if (itemList == null) itemList = new Vector();
    
    int slotIndex = -1;
    for (int i = 0; i < itemList.size(); i++) {
      Ability current = (Ability)itemList.elementAt(i);
      if (current != null && current.baseId == info.baseId) {
        slotIndex = i;
        break;
      }
    }
    
    if (slotIndex >= 0) {
      itemList.removeElementAt(slotIndex);
      itemList.insertElementAt(info, slotIndex);
      return;
    }
    
    itemList.addElement(info);
  } 
  
  static void addItem(Item2 item) {
    if (cache2 == null) cache2 = new Hashtable(); 
    // A later item with the same id replaces the earlier definition.
    cache2.put(new Integer(item.id), item);
  }
  
  public static Item2 getItemAt(short position) {
    if (emptyList == null) return null;
    // Positions outside the list, negative ones included, give null.
    if (position >= 0 && position < emptyList.size())
      return (emptyList.elementAt(position)!=null) ? (Item2) emptyList.elementAt(position) : null;
    return null;
  }
  
  public static Vector getItemList() {
    if (emptyList == null) emptyList = new Vector();
    return emptyList;
  }
  
  public static byte getSizeCode(int sizeString) {
    // Example: 15 gives 2, 4500 gives 5, 10000 and above give 8, and 0 or negative values give 1.
    if (sizeString <= 9) return 1;
    if (sizeString  <= 19) return 2;
    if (sizeString <= 99) return 3;
    if (sizeString <= 3999) return 4;
    if (sizeString <= 4999) return 5;
    if (sizeString <= 7999) return 6;
    if (sizeString <= 9999) return 7;
    
    return 8;
  }

public static Inventory getItemTable() {
  // Returns the local player's inventory, or null when there is no player.
  if (localPlayer == null) return null;
  return localPlayer.info;
}

public static Item2 getItemById(short slot) {
  Inventory t = getItemTable();
  if (t == null) return null;
  return t.getItem(slot);
}

/**
 * Raises, capped at 99, every slot requirement count whose stat matches;
 * returns how many slots were changed.
 */
public static int applyStatBonus(Unit2 obj, int stat, int bonusValue) {
  // Returns -3 when obj or Slot.slots is null; obj is only tested. Example: with stat 5 and bonus
  // 7, a slot with requirement one at level 5 count 95 and requirement three at level 5 count 10
  // ends with 99 and 17 and adds 1 to the total. Each slot counts once, however many of its
  // requirements change.
  if (obj == null) return -3;
  if (Slot.slots==null) return -3;
  
  int totalApplied = 0;
  
  for (int i=0;i<Slot.slots.length;i++) {
    Slot n = Slot.slots[i];
    if (n!=null) {
      
      // Process this specific NPC Table instance
      int res = -3;
      Slot npcInst = n;
      if (npcInst == null) {
        res = -3;
      } else {
        boolean modified = false;
        
        // Apply bonus to Req1 if it matches the stat
        if (npcInst.requirementOneLevel == stat) {
          int newVal = npcInst.requirementOneCount + bonusValue;
          if (newVal > 99) newVal = 99; // Cap at 99
          npcInst.requirementOneCount = (byte) newVal;
          modified = true;
        }
        
        // Apply bonus to Req2 if it matches the stat
        if (npcInst.requirementTwoLevel == stat) {
          int newVal = npcInst.requirementTwoCount + bonusValue;
          if (newVal > 99) newVal = 99; // Cap at 99
          npcInst.requirementTwoCount = (byte) newVal;
          modified = true;
        }
        
        // Apply bonus to Req3 if it matches the stat
        if (npcInst.requirementThreeLevel == stat) {
          int newVal = npcInst.requirementThreeCount + bonusValue;
          if (newVal > 99) newVal = 99; // Cap at 99
          npcInst.requirementThreeCount = (byte) newVal;
          modified = true;
        }
        
        // Return 1 if a bonus was applied, 0 if stat didn't match
        res = modified ? 1 : 0;
      }
      
      // Update total if we got a non-negative result
      if (res >= 0) totalApplied += res;
    }
  }
  
  return totalApplied;
}




    /**
     * Returns the ascending positions of category-3 abilities in the player's ability array, or in
     * the companion array for a network unit. Returns null when there are none or no array.
     */
    public static int[] findSpecialSlots(Unit u) {
        if (u == null) return null;
        Ability[] abilities = Unit2.playerAbilities;
        if (u.isNetwork()) {
            abilities = Unit2.companionAbilities;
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

    /**
     * Result codes: -4 no unit, -1 nothing in the slot, -2 the local player's mount bonus fails
     * the ability's trigger, -3 mp below the ability's maxValue, 0 usable. Example: mp 30 against
     * maxValue 40 gives -3. The trigger test applies only to the local player.
     */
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

    /**
     * Lists, in ascending order, the inventory slots 20 to 49 that hold items of type 29 or 30.
     * Returns null when there are none, no player or no inventory.
     */
    public static int[] findSpecialIndices() {
        if (localPlayer == null) return null;
        Inventory inv = localPlayer.info;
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

    /**
     * Sets each skill's enabled flag by comparing its level with the level of the owned ability
     * that has the same baseId, or 0 when that ability is not owned. Example: owned level 3
     * against a level-4 skill gives false. u must be non-null. Null skills are skipped, so the
     * result may end in null slots.
     */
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
        abilities = Unit2.playerAbilities;
        if (u.isNetwork()) {
             abilities = Unit2.companionAbilities;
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

    /**
     * Copies the ability into the slot that Unit2.findSlot picks in the unit's pool (the companion
     * pool for network units). Returns -3 for a missing item, unit or pool and 0 otherwise,
     * including when findSlot finds no slot and nothing is stored.
     */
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
                pool = Unit2.companionAbilities;
            } else {
                pool = Unit2.playerAbilities;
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

    /**
     * Checks in this order: -3 no item, -1 level 0 or less, -2 no slot, -7 no unit, -8 fewer than
     * four requirement values, -4 unit stat 78 below the first value, -5 a local player stat 15,
     * 16 or 17 below the next three, -10 unit stat 10 below item.flags. Returns 0 when all pass.
     * getErrorMessage turns these codes into text.
     */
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
                    // The first requirement is tested on u, the next three on the local player.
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

    /**
     * -10 and -9 share text 269. -8, -7 and -3 show texts 26 and 328, a separator and the code
     * itself. -2 puts the move count between texts 264 and 265: 20, unless the unit is a network
     * unit, whose getMoveCost minus 1 is shown. Unknown codes give an empty string.
     */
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
        // Level -1 matches any level.
        return findItemByIdAndType(itemId, (byte) -1);
    }

    /**
     * Returns the first ability, in itemList order, with this baseId and, unless level is -1, this
     * level.
     */
    public static Ability findItemByIdAndType(int itemId, byte level) {
        Ability ability;
        if (itemList == null) {
            return null;
        }
        Ability ability2 = null;
        for (int i = 0; i < itemList.size(); i++) {
            ability = (Ability) itemList.elementAt(i);
            if (ability != null && itemId == ability.baseId && (level == -1 || level == ability.level)) {
                return ability;
            }
        }
        return null;
    }

    /**
     * Looks the ability up under the Integer that GameUtils.packValue makes from count and
     * condition.
     */
    public static Ability findCachedItem(int count, byte condition) {
        Integer packed;
        if (itemCacheById == null) return null;
        packed = GameUtils.packValue(count, condition);
        return (Ability) itemCacheById.get(packed);
    }

    /**
     * Sets rarity on every pending record with this index. States 2 and 3 also zero the record's
     * stats and level and set kind to -1.
     */
    static void resetStates(int i, byte state) {
        PetStats itemState;
        if (DataLoader.pending == null) {
            return;
        }
        Enumeration itemElements = DataLoader.pending.elements();
        while (itemElements.hasMoreElements()) {
            itemState = (PetStats) itemElements.nextElement();
            if (itemState != null && itemState.index == i) {
                itemState.rarity = state;
                if (state == 2 || state == 3) {
                    itemState.agility = 0;
                    itemState.intellect = 0;
                    itemState.stamina = 0;
                    itemState.fireBonus = 0;
                    itemState.waterBonus = 0;
                    itemState.windBonus = 0;
                    itemState.kind = -1;
                    itemState.level = 0;
                    itemState.strength = 0;
                }
            }
        }
    }

    /**
     * Packs 12 bytes big-endian: op, sub, then x, y and target as 16 bits each (higher bits
     * dropped), and cost as 32 bits. Returns them as hex. Example: x = 70000 keeps only its low 16
     * bits, 0x1170.
     */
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

    /**
     * Packs 19 bytes big-endian: op, region as 16 bits, then x, y, target and cost as 32 bits
     * each. Returns them as hex.
     */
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
        // The resource name is the prefix followed by 99; for example, "abc" gives "abc99". The
        // file holds two tables, each a short count followed by an id short and an offset short
        // per record. The first table goes to aniIndex and aniOffsets, the second to the Alt pair.
        // A failed read keeps what was read so far.
        short size;
        int i;
        try {
            InputStream input = DataLoader.class.getResourceAsStream(new StringBuffer().append(s).append(99).toString());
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

    /**
     * Finds the record with GameUtils.binarySearch in the id table that high selects. It then
     * reads the bytes between the record's offset and the next one from the archive that the id
     * range selects. Example: with high set, id 3200 reads /ani/15 and id 4000 reads /ani/19;
     * without it, id 650 reads /ani/1 and id 150 reads /ani/4. Any failure returns null.
     */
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
            input = DataLoader.class.getResourceAsStream(path);
            if (input == null) {
                return null;
            }
            stream = new DataInputStream(input);
            recordIdx = GameUtils.binarySearch(indexTable, animId);
            // Offsets are stored as shorts and read unsigned: a stored -1 is 65535, so records can
            // start up to 65535 bytes in.
            startOffset = offsetTable[recordIdx] & 0xFFFF;
            endOffset = offsetTable[recordIdx + 1] & 0xFFFF;
            stream.skip((long) startOffset);
            data = new byte[endOffset - startOffset];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Reads the resource named prefix + key + "k"; for example, ("/x/", 12) gives "/x/12k". The
     * file holds a short count, then a short length and that many bytes per chunk. A failed read
     * returns what was read so far, with later chunks null, or null if the count itself failed.
     * The stream is closed in every case.
     */
    public static byte[][] loadByteChunks(String s, int key) {
        byte[][] chunks = null;
        InputStream input = null;
        try {
            input = DataLoader.class.getResourceAsStream(new StringBuffer().append(s).append(key).append("k").toString());
            DataInputStream stream = new DataInputStream(input);
            short count = stream.readShort();
            chunks = new byte[count][];
            for (int i = 0; i < count; i++) {
                short len = stream.readShort();
                byte[] data = new byte[len];
                stream.readFully(data);
                chunks[i] = data;
            }
            return chunks;
        } catch (Exception exc) {
            return chunks;
        } finally {
            GameUtils.closeQuietly(input);
        }
    }

    /**
     * Uses the same resource naming as loadByteChunks: a short count followed by the shorts. A
     * failed read returns the partly filled array, or null.
     */
    public static short[] loadShortArray(String s, int key) {
        short[] result = null;
        InputStream input = null;
        try {
            input = DataLoader.class.getResourceAsStream(new StringBuffer().append(s).append(key).append("k").toString());
            DataInputStream stream = new DataInputStream(input);
            short count = stream.readShort();
            result = new short[count];
            for (int i = 0; i < count; i++) {
                result[i] = stream.readShort();
            }
        } catch (Exception ignored) {
        } finally {
            GameUtils.closeQuietly(input);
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
        // flagTable[direction] is a group of bits of which one is meant to be set. The first set
        // bit is found (index 0 if none), moved by delta, and wrapped to 0 above the end or to the
        // last index below 0. Then all group bits are cleared and the new one is set. Example:
        // group {1, 2, 4} with bit 2 set and delta 1 sets 4, and another step wraps to 1. A delta
        // past the end lands on 0, not on the remainder.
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
        // The bit is cleared before the checks, so it stays off unless an item in equipment slots
        // 0 to 19 meets the test. The first such item ends the search.
        DataLoader.difficulty &= ~2;
        if (DataLoader.localPlayer == null) return;
        Inventory inventory = DataLoader.localPlayer.info;
        if (inventory == null) return;
        for (int i = 0; i <= 19; i++) {
            Item2 item = inventory.getItem((short) i);
            if (item != null && item.isUsable() && item.isUpgradable()) {
                if (item.durability == 0 && item.maxCount > 0) {
                    DataLoader.difficulty |= 2;
                    return;
                }
            }
        }
    }

    /**
     * Builds four lines: text 519 as a heading, then the localized names 15, 16 and 17 with the
     * player's fire, water and earth affinity. Returns an empty string when there is no player.
     */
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

    /**
     * Bounds test matching stepPosition's codes. Example: width 10, x 9 and code 0 give false. An
     * unknown code gives true, since stepPosition does not move for it.
     */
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

    /**
     * pwd= is added only when arg1 is non-null; localPlayer must be set.
     */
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
        // wmap= and warDate= are sent only with opcode 1.
        String req = new StringBuffer().append("r=27&pid=").append(DataLoader.localPlayer.id).append("&type=").append(opcode).toString();
        if (opcode == 1) {
            req = new StringBuffer().append(req).append("&wmap=").append(mapId).toString();
            req = new StringBuffer().append(req).append("&warDate=").append(extra).toString();
        }
        return req;
    }

    public static String buildPageRequest(byte channel, int page, int action, byte sub, byte extra) {
        // The page size is always 10. channel is sent as type=, sub as stype= and extra as value=.
        return new StringBuffer().append("r=23").append("&pid=").append(DataLoader.localPlayer.id).append("&page=").append(page).append("&psize=").append(10).append("&type=").append(channel).append("&stype=").append(sub).append("&value=").append(extra).toString();
    }

    public static String buildBookRequest(byte b, int itemId) {
        return new StringBuffer().append("r=24").append("&pid=").append(DataLoader.localPlayer.id).append("&type=").append(b).append("&bookid=").append(itemId).toString();
    }

    public static String buildWarStatusRequest(int nodeId) {
        return new StringBuffer().append("r=89").append("&pid=").append(DataLoader.localPlayer.id).append("&war=").append(nodeId).toString();
    }

    public static String buildMarchRequest(int fromX, int fromY, int toX) {
        // fromX is sent as df, fromY as m1 and toX as m2.
        return new StringBuffer().append("r=88").append("&pid=").append(DataLoader.localPlayer.id).append("&df=").append(fromX).append("&m1=").append(fromY).append("&m2=").append(toX).toString();
    }

    public static String buildItemRequest(int[] itemIds) {
        // The ids are sent as one string made by GameUtils.hexOfWords.
        return new StringBuffer().append("r=81").append("&pid=").append(DataLoader.localPlayer.id).append("&item=").append(GameUtils.hexOfWords(itemIds)).toString();
    }

    /**
     * The stored hintText is sent as pwd=, next to the channel, the hash seed and fixed values.
     */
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

    /**
     * The name and password are passed in rather than taken from the stored fields; mob= carries
     * the mobile value as given.
     */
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
        // With the default bufferSize2 this is 0x3e | 2304 | 0x200000 = 2099518: the alternate
        // flag bits plus bit 0x200000.
        int flags = 0x3e | getCacheFlags() | 0x200000;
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

    /**
     * nameText is sent as cn=, in hex of its UTF bytes. The stored userName and hintText are sent
     * as the old name (oun) and the old password (opwd), next to the new ones.
     */
    public static String buildChangePasswordRequest(byte opcode, int pid, String newUserName, String nameText, String newPassword, String authCode) {
        String encodedName = GameUtils.toHex(GameUtils.toUtfBytes(nameText, true));
        return new StringBuffer().append("r=68").append("&op=").append(opcode)
            .append("&pid=").append(pid).append("&key=").append(GameUtils.homeUrl)
            .append("&un=").append(newUserName).append("&oun=").append(userName)
            .append("&pwd=").append(newPassword).append("&opwd=")
            .append(DataLoader.hintText).append("&cn=").append(encodedName)
            .append("&acode=").append(authCode).toString();
    }

    /**
     * Reads playerId rather than localPlayer, so no player object is needed.
     */
    public static String buildOperationRequest(int actionId, byte opcode) {
        return new StringBuffer().append("r=91").append("&pid=")
            .append(DataLoader.playerId).append("&aid=")
            .append(actionId).append("&op=").append(opcode).toString();
    }

    /**
     * Status 0 builds entries from a count byte and ItemData records (code, two texts, price,
     * grade, type, flag); a count of 0 or less returns -1 and keeps the old list. Status 1 sets
     * the description of the entry with the given code, and returns -3 when no list exists. Other
     * statuses store their text in statusText. A read failure returns -11.
     */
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
                    item.code = dis.readShort();
                    item.ownerTitle = dis.readUTF();
                    item.name = dis.readUTF();
                    item.price = dis.readShort();
                    item.grade = dis.readByte();
                    item.type = dis.readByte();
                    item.flag = dis.readByte();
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
                        if (item != null && item.code == itemId) {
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

    /**
     * The request always asks with type=1.
     */
    public static String buildMapRequest(int mapId) {
        String base = new StringBuffer().append("r=90")
            .append("&pid=").append(playerId).append("&map=")
            .append(mapId).toString();
        return new StringBuffer().append(base).append("&type=1").toString();
    }

    /**
     * Statuses 1 to 10 append two elements to out: the unit list, then the four-column matrix
     * (null when empty). Statuses of 0 or less store their text in statusText. Statuses above 10
     * give the text to the StageInfo entry whose kind equals the status, and return -1 when there
     * are no entries. A read failure returns -11.
     */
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



    /**
     * Builds the r=13 state request. Bit 0x40000 or 0x400000 adds spx= with the keys
     * findUnusedCacheKeys reports, 0x80000 adds fra= with the map's new tile ids, and 0x100000
     * adds i= with the map's tile list. A list that comes out empty is still sent, and its bit is
     * cleared in the flags field.
     */
    public static String buildStateUrl(int options, String detail, boolean withRs) {
        // 0x8600 is 34304, so this holds only when all three bits 0x8000, 0x400 and 0x200 are set.
        // Example: options 0x8600 with indexTable null and no active objects become 0x38600.
        if ((options & 0x8600) == 34304) {
            int noGame = 0;
            if (loaded) {
                noGame = 1;
            } else if (indexTable == null) {
                noGame = 1;
            }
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
        String url = "r=13&pid=" + playerId + "&pwd=" + "&b=" + options + "&map=" + mapId
                + "&t=" + killCount;
        if (withRs) {
            url = url + "&rs=1";
        }
        // When a detail is given, the t= value is appended a second time after d=.
        if (detail != null && !detail.trim().equals("")) {
            String withDetail = url + "&d=" + detail;
            url = withDetail + "&t=" + killCount;
        }
        // Each set bit is handled once; bits without a case add nothing.
        for (int bit = 0; bit < 32; bit++) {
            int bitValue;
            if ((bitValue = options & 1 << bit) != 0) {
                switch (bitValue) {
                    case 262144:
                    case 4194304: {
                        short[] ids;
                        if (currentMap == null) {
                            ids = new short[0];
                        } else {
                            ids = findUnusedCacheKeys();
                        }
                        url = url + "&spx=" + GameUtils.encodeBase64Like(ids);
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
     * Always sends b=16384, with the ids in npc= encoded by GameUtils.encodeBase64Like.
     */
    public static String buildNpcUrl(short[] ids, int npcFlags) {
        String base = "r=13&pid=" + playerId + "&pwd=" + "&b=" + 16384 + "&map=" + mapId
                + "&t=" + killCount;
        String url;
        return url = base + "&npc=" + GameUtils.encodeBase64Like(ids);
    }

    public static String buildItemListUrl(byte type, byte sortA, byte page, byte sortB, int filter) {
        // The tab is recorded before the request, so the reply is read for this type. sort= is
        // always 0 and psize= always 20.
        GameCanvas.currentTab = type;
        return "r=40&pid=" + localPlayer.id + "&type=" + type + "&sort=" + 0
                + "&page=" + page + "&psize=" + 20 + "&f=" + filter;
    }

    public static String buildSortedListUrl(byte type, byte sortA, byte page, byte sortB, int filter) {
        // Works like buildItemListUrl but uses r=55, and f= is always 0.
        GameCanvas.currentTab = type;
        return "r=55&pid=" + localPlayer.id + "&type=" + type + "&sort=" + 0
                + "&page=" + page + "&psize=" + 20 + "&f=" + 0;
    }

    /**
     * Packs the six 32-bit amounts big-endian into bytes 0 to 23, the low byte of lineHeight into
     * byte 24, wrapWidth into bytes 25 to 28, and the low byte of qty into byte 29. The label,
     * value text and url are then joined by newlines and sent as msg=. Example: expNeeded 300
     * becomes 00 00 01 2C.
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
        (data = new byte[30])[0] = (byte) (0xff & source.expNeeded >> 24);
        data[1] = (byte) (0xff & source.expNeeded >> 16);
        data[2] = (byte) (0xff & source.expNeeded >> 8);
        data[3] = (byte) (0xff & source.expNeeded);
        data[4] = (byte) (0xff & source.expReward >> 24);
        data[5] = (byte) (0xff & source.expReward >> 16);
        data[6] = (byte) (0xff & source.expReward >> 8);
        data[7] = (byte) (0xff & source.expReward);
        data[8] = (byte) (0xff & source.coinCost >> 24);
        data[9] = (byte) (0xff & source.coinCost >> 16);
        data[10] = (byte) (0xff & source.coinCost >> 8);
        data[11] = (byte) (0xff & source.coinCost);
        data[12] = (byte) (0xff & source.reviveTier >> 24);
        data[13] = (byte) (0xff & source.reviveTier >> 16);
        data[14] = (byte) (0xff & source.reviveTier >> 8);
        data[15] = (byte) (0xff & source.reviveTier);
        data[16] = (byte) (0xff & source.useTier >> 24);
        data[17] = (byte) (0xff & source.useTier >> 16);
        data[18] = (byte) (0xff & source.useTier >> 8);
        data[19] = (byte) (0xff & source.useTier);
        data[20] = (byte) (0xff & source.eventTier >> 24);
        data[21] = (byte) (0xff & source.eventTier >> 16);
        data[22] = (byte) (0xff & source.eventTier >> 8);
        data[23] = (byte) (0xff & source.eventTier);
        data[24] = (byte) (0xff & source.lineHeight);
        data[25] = (byte) (0xff & source.wrapWidth >> 24);
        data[26] = (byte) (0xff & source.wrapWidth >> 16);
        data[27] = (byte) (0xff & source.wrapWidth >> 8);
        data[28] = (byte) (0xff & source.wrapWidth);
        data[29] = (byte) source.qty;
        StringBuffer buffer2 = buffer.append(GameUtils.toHex(data))
                .append("&msg=");
        ItemState source2 = att;
        String text;
        return buffer2.append(GameUtils.hexEncodeUtf8(text = source2.itemLabel + "\n"
                + source2.valueText + "\n" + source2.url)).toString();
    }

    /**
     * r=21 for a mail composed as PetStats (MailComposePanel, FormScreen, GameCanvas GM mail).
     * PetStats is the same mail record as ItemState, field for field in declaration order, with
     * the attachment icon (cost, price) as the only extra: label = recipient, title, url = text,
     * kind, level = attachment, strength = quantity, agility..windBonus = the six amounts.
     */
    public static String buildAttachmentUrl(PetStats mail) {
        // Maps the mail onto an ItemState and sends it through the ItemState overload, which
        // decides the byte layout.
        if (mail == null) {
            return null;
        }
        ItemState att = new ItemState();
        att.offsetX = mail.index;
        att.offsetY = mail.count;
        att.kind = mail.tag;
        att.itemLabel = mail.label;
        att.valueText = mail.title;
        att.url = mail.url;
        att.lineHeight = mail.kind;
        att.wrapWidth = mail.level;
        att.qty = mail.strength;
        att.expNeeded = mail.agility;
        att.expReward = mail.intellect;
        att.coinCost = mail.stamina;
        att.reviveTier = mail.fireBonus;
        att.useTier = mail.waterBonus;
        att.eventTier = mail.windBonus;
        att.eventMask = mail.timestamp;
        att.flags = mail.rarity;
        att.child = mail.item;
        return buildAttachmentUrl(att);
    }

    public static String buildPageRequestUrl(int page, byte type) {
        String url;
        // The reply (type 20) is read by the type asked for: 100 lists the mail systems.
        GameCanvas.mailMode = type;
        // The page size is fixed at 10.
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
     * The four bytes are sent swapped in pairs: arguments (1, 2, 3, 4) go out as bytes 2, 1, 4, 3.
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
        // Takes the first four values of GameCanvas.buffer and swaps them in pairs, as
        // buildVerifyUrl does. The name text is sent as hex of its UTF bytes.
        String encodedName = GameUtils.toHex(GameUtils.toUtfBytes(GameCanvas.statusText2, true));
        byte first = (byte) GameCanvas.buffer[0];
        byte second = (byte) GameCanvas.buffer[1];
        byte third = (byte) GameCanvas.buffer[2];
        byte fourth = (byte) GameCanvas.buffer[3];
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
        return url = "r=64&pid=" + pid + "&un=" + userName + "&pwd=" + password;
    }

    public static String buildOpUrl(byte op, int id) {
        return "r=22&pid=" + localPlayer.id + "&op=" + op + "&id=" + id;
    }

    /**
     * Returns "" for an empty text or when UTF-8 encoding fails. Otherwise the UTF-8 bytes pass
     * through GameUtils.encodeUtf8Bytes and are returned as hex. text must be non-null.
     */
    private static String encodeMessage(String text) {
        if (text.length() <= 0) {
            return "";
        }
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
     * Sends the collected actions and the queued chat text, then empties pendingMessage so the
     * text goes out only once.
     */
    public static String buildPartyUrl(TurnPlanner planner, Vector actions) {
        String encoded = actions == null ? "" : Command2.encodeStream(actions.elements());
        String url = "r=30" + "&bid=" + planner.lastResult + "&pid=" + playerId +
                "&rnd=" + planner.turn + "&p=" + encoded + "&msg=" + encodeMessage(pendingMessage);
        pendingMessage = "";
        return url;
    }

    /**
     * planner must be non-null, because its mode is read first. Mode 1 sends only the battle id.
     * Any other mode sends the group id, the state, the encoded actions, the seed, hitCount as
     * hp=, killCount as mp=, and the local player's hp and mp.
     */
    public static String buildBattleUrl(TurnPlanner planner, int groupId) {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("r=");
        buffer.append(33);
        buffer.append("&pid=");
        buffer.append(playerId);
        if (planner.mode == 1) {
            buffer.append("&bid=");
            buffer.append(planner == null ? 0 : planner.lastResult);
        } else {
            Vector actions;
            String encoded = Command2.encodeStream((actions = planner.collectActions()).elements());
            buffer.append("&mgid=");
            buffer.append(groupId);
            buffer.append("&bs=");
            byte stateCode;
            if (planner == null) {
                stateCode = 1;
            } else {
                TurnPlanner copy = planner;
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

    public static String buildGuildUrl(int page, int type, int blg, String name) {
        // The player id is sent as cid=; a name, when given, is added as hex of its UTF bytes.
        String url = "r=84&cid=" + localPlayer.id + "&page=" + page + "&type="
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
     * With battleId 0, a short command with code is queued first, carrying count when it is
     * positive and 0 otherwise. The whole command queue is then drained into d= (left out when the
     * encoding is null) and cleared. The queued chat text is sent and emptied.
     */
    public static String buildFightUrl(int battleId, int count, short code) {
        int localId = localPlayer.id;
        if (battleId == 0) {
            Command2 command;
            if (count <= 0) {
                command = Command2.newShortOp(code, localId, battleId);
            } else {
                command = Command2.newShortOp(code, localId, count);
            }
            Command2.queue.addElement(command);
        }
        String encoded = Command2.drainAndEncode(true);
        Command2.clearAll();
        String url = "r=32" + "&pid=" + playerId + "&bid=" + battleId + "&map=" +
                mapId + "&t=" + killCount + "&b=" + getCacheFlags();
        if (encoded != null) {
            url = url + "&d=" + encoded;
        }
        String fullUrl = url + "&msg=" + encodeMessage(pendingMessage);
        pendingMessage = "";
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

    public static String buildItemUrl(int type, int itemId, int page, int extra) {
        String url;
        // The page size is fixed at 15.
        return url = "r=95&pid=" + localPlayer.id + "&type=" + type + "&itemid=" + itemId
                + "&page=" + page + "&psize=" + 15;
    }

    public static String buildValueUrl(int type, int value, String name, int page, int extra) {
        String url;
        // The page size is fixed at 30; a name, when given, is added as hex of its UTF bytes.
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
        // cnt= is sent only for a positive count.
        if (count > 0) {
            url += "&cnt=" + count;
        }
        return url;
    }

    public static String buildHideUrl(int hid, byte type) {
        String url;
        return url = "r=96&pid=" + localPlayer.id + "&hid=" + hid + "&type=" + type;
    }

    public static String buildBuyUrl(int shopId, String detail) {
        // d= is optional, and t= always comes last.
        String url = "r=97" + "&pid=" + localPlayer.id + "&map="
                + mapId + "&shop=" + shopId + "&b=" + getCacheFlags();
        if (detail != null) {
            url += "&d=" + detail;
        }
        url += "&t=" + killCount;
        String text;
        return text = url;
    }

    public static String buildShopListUrl(int unusedId) {
        String url;
        return url = "r=98" + "&pid=" + localPlayer.id + "&map=" + mapId + "&shop=" + 28;
    }

    // Requests whose replies the dispatcher handles by type (35, 44-52, 105, 107) but whose
    // builders were missing. Each names its reply type and sends the caller's values as given.

    /** Reply 35 (battle data): the chosen entry and the slot picked for it. */
    public static String buildSelectUrl(int id, int slot) {
        return "r=35&pid=" + localPlayer.id + "&id=" + id + "&pos=" + slot;
    }

    /** Reply 44: combines the pet in the main slot with the one in the sub slot (uid -1 = none). */
    public static String buildPetCombineUrl(int mainUid, int subUid, int mode) {
        return "r=44&pid=" + localPlayer.id + "&main=" + mainUid + "&sub=" + subUid + "&mode=" + mode;
    }

    /** Reply 45: one page of the mercenary list of a tab, with a packed style filter; reply 45 reads it by the tab. */
    public static String buildSoldierUrl(byte type, byte page, byte size, int filter, byte sort) {
        GameCanvas.currentTab = type;
        return "r=45&pid=" + localPlayer.id + "&type=" + type + "&page=" + page + "&psize=" + size
                + "&f=" + filter + "&sort=" + sort;
    }

    /** Reply 46: rent data of a role (tab 2 of reply 46). */
    public static String buildRentUrl(int roleId) {
        GameCanvas.currentTab = 2;
        return "r=46&pid=" + localPlayer.id + "&rid=" + roleId;
    }

    /** Reply 48: watching a tournament bout. */
    public static String buildWatchUrl(int boutId) {
        return "r=48&pid=" + localPlayer.id + "&bid=" + boutId;
    }

    /** Reply 49: the home store. */
    public static String buildHomeStoreUrl() {
        return "r=49&pid=" + localPlayer.id;
    }

    /** Reply 50: wedding lists and marriage data by type; id names a wedding kind, -1 none. */
    public static String buildWeddingUrl(byte type, int id, int page) {
        GameCanvas.currentTab = type;
        return "r=50&pid=" + localPlayer.id + "&type=" + type + "&id=" + id + "&page=" + page;
    }

    /** Reply 51: upgrades a home building of the given type. */
    public static String buildUpgradeUrl(byte type) {
        return "r=51&pid=" + localPlayer.id + "&type=" + type;
    }

    /** Reply 52: the items of the hot spring. */
    public static String buildSpringUrl() {
        return "r=52&pid=" + localPlayer.id;
    }

    /** Reply 105: home and pet data of a player by type. */
    public static String buildHomeUrl(byte type, int id, int page) {
        return "r=105&pid=" + localPlayer.id + "&type=" + type + "&id=" + id + "&page=" + page;
    }

    /** Reply 107: one page of the battle record list of a type. */
    public static String buildRecordPageUrl(byte type, int page, int size) {
        return "r=107&pid=" + localPlayer.id + "&type=" + type + "&page=" + page + "&psize=" + size;
    }

    /**
     * A negative status stores its text and is returned. Otherwise the id and timestamp are read,
     * the timestamp is passed to GameState, and the id is returned.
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
            GameState.setLastTimestamp(timestamp = dataStream.readInt());
            return currentId;
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * A negative status text goes both to statusText and to the caller's buffer. On success one
     * int after the status is read, and the status is returned.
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
     * Reads count mail records, none for a count of 0 or less. Each record holds two ints, the
     * sender text, the title, the text, seven ints, a short, a byte, a skipped long, the timestamp
     * long, and an item flag byte followed by a full item when it is non-zero.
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
            PetStats item;
            (item = new PetStats()).index = inputStream.readInt();
            item.count = inputStream.readInt();
            item.tag = inputStream.readUTF();
            // The sender and the kind of the mail (market_sell) are both the first text.
            item.label = item.tag;
            item.category = item.tag;
            item.title = inputStream.readUTF();
            item.url = inputStream.readUTF();
            item.agility = inputStream.readInt();
            item.intellect = inputStream.readInt();
            item.stamina = inputStream.readInt();
            item.fireBonus = inputStream.readInt();
            item.waterBonus = inputStream.readInt();
            item.windBonus = inputStream.readInt();
            item.level = inputStream.readInt();
            item.strength = inputStream.readShort();
            item.rarity = inputStream.readByte();
            inputStream.readLong();
            item.timestamp = inputStream.readLong();
            PetStats itemCopy = item;
            byte hasOwner = inputStream.readByte();
            if (hasOwner != 0) {
                itemCopy.item = readItem(inputStream);
            }
            targetList.addElement(itemCopy);
        }
    }

    static Item2 readItem(DataInputStream inputStream) throws IOException {
        byte kind;
        if (inputStream == null) {
            return null;
        }
        Item2 item = new Item2();
        // Read unsigned: a stored -1 becomes 65535.
        item.itemId = GameUtils.unsignedShort(inputStream.readShort());
        // The definition is kept (addItem) and looked up (getItem) under id.
        item.id = item.itemId;
        item.iconIndex = inputStream.readShort();
        item.displayName = inputStream.readUTF();
        item.note = inputStream.readUTF();
        item.quality = inputStream.readByte();
        item.type = inputStream.readByte();
        item.tier = GameUtils.unsignedByte(inputStream.readByte());
        item.value = inputStream.readInt();
        item.durability = inputStream.readByte();
        item.maxCount = inputStream.readByte();
        // -1 means no expiry. Type 27 counts days back from now; other types count minutes
        // forward, so 30 gives now + 1800000 ms.
        long raw = inputStream.readShort();
        if (raw == -1L) {
            item.expiresAt = -1L;
        } else if (item.type == 27) {
            item.expiresAt = System.currentTimeMillis() - raw * 86400000L;
        } else {
            item.expiresAt = System.currentTimeMillis() + raw * 60000L;
        }
        // The category decides which tail follows. Categories other than 1 to 5 read nothing more
        // and keep count 1.
        kind = item.getCategory();
        item.count = 1;
        switch (kind) {
            case 1:
                item.slotKind = inputStream.readByte();
                item.slotValue = inputStream.readShort();
                item.slotKind2 = inputStream.readByte();
                item.slotValue2 = inputStream.readShort();
                // Category 1 sprite ids start at 72: a stored 200 gives 272.
                item.spriteId = (short) (GameUtils.unsignedByte(inputStream.readByte()) + 72);
                item.variant = inputStream.readByte();
                item.reqLevel = inputStream.readByte();
                item.reqStrength = inputStream.readShort();
                item.reqAgility = inputStream.readShort();
                item.reqIntellect = inputStream.readShort();
                item.reqCharm = inputStream.readShort();
                item.reqAffinityA = inputStream.readShort();
                item.reqAffinityB = inputStream.readShort();
                item.slot3Kind = inputStream.readByte();
                item.slot3Value = inputStream.readShort();
                item.slot4Kind = inputStream.readByte();
                item.slot4Value = inputStream.readShort();
                item.flagBits = inputStream.readByte();
                item.weight = inputStream.readByte();
                item.stateCode = inputStream.readByte();
                item.flagD = inputStream.readByte();
                item.bonusB = inputStream.readShort();
                item.linkId = inputStream.readShort();
                // The link level and name are present only when linkId is positive; reading them
                // in other cases would shift every later field.
                if (item.linkId > 0) {
                    item.linkLevel = inputStream.readByte();
                    item.linkName = inputStream.readUTF();
                }
                item.pairLevel = inputStream.readShort();
                item.pairKind = inputStream.readByte();
                item.pairValue = inputStream.readShort();
                item.maxUses = inputStream.readByte();
                item.rangeMin = inputStream.readShort();
                item.rangeMax = inputStream.readShort();
                item.bonusA = inputStream.readByte();
                break;
            case 2:
                item.slotKind = inputStream.readByte();
                item.slotValue = inputStream.readShort();
                item.slotKind2 = inputStream.readByte();
                item.slotValue2 = inputStream.readShort();
                item.spriteId = GameUtils.unsignedByte(inputStream.readByte());
                item.variant = inputStream.readByte();
                item.reqLevel = inputStream.readByte();
                item.reqStrength = inputStream.readShort();
                item.reqAgility = inputStream.readShort();
                item.reqIntellect = inputStream.readShort();
                item.reqCharm = inputStream.readShort();
                item.reqAffinityA = inputStream.readShort();
                item.reqAffinityB = inputStream.readShort();
                item.slot3Kind = inputStream.readByte();
                item.slot3Value = inputStream.readShort();
                item.slot4Kind = inputStream.readByte();
                item.slot4Value = inputStream.readShort();
                item.flagBits = inputStream.readByte();
                item.weight = inputStream.readByte();
                item.stateCode = inputStream.readByte();
                item.flagD = inputStream.readByte();
                item.bonusB = inputStream.readShort();
                item.linkId = inputStream.readShort();
                if (item.linkId > 0) {
                    item.linkLevel = inputStream.readByte();
                    item.linkName = inputStream.readUTF();
                }
                item.pairLevel = inputStream.readShort();
                item.pairKind = inputStream.readByte();
                item.pairValue = inputStream.readShort();
                item.tailH = inputStream.readShort();
                break;
            case 3:
                item.slotKind = inputStream.readByte();
                item.slotValue = inputStream.readShort();
                item.slotKind2 = inputStream.readByte();
                item.slotValue2 = inputStream.readShort();
                item.extraF = inputStream.readByte();
                item.spriteId = GameUtils.unsignedByte(inputStream.readByte());
                item.variant = inputStream.readByte();
                item.reqLevel = inputStream.readByte();
                item.reqStrength = inputStream.readShort();
                item.reqAgility = inputStream.readShort();
                item.reqIntellect = inputStream.readShort();
                item.reqCharm = inputStream.readShort();
                item.reqAffinityA = inputStream.readShort();
                item.reqAffinityB = inputStream.readShort();
                item.slot3Kind = inputStream.readByte();
                item.slot3Value = inputStream.readShort();
                item.slot4Kind = inputStream.readByte();
                item.slot4Value = inputStream.readShort();
                item.flagBits = inputStream.readByte();
                item.weight = inputStream.readByte();
                item.stateCode = inputStream.readByte();
                item.flagD = inputStream.readByte();
                item.bonusB = inputStream.readShort();
                item.maxUses = inputStream.readByte();
                item.rangeMin = inputStream.readShort();
                item.rangeMax = inputStream.readShort();
                item.bonusA = inputStream.readByte();
                break;
            case 4:
                item.slotKind = inputStream.readByte();
                item.slotValue = inputStream.readShort();
                item.slotKind2 = inputStream.readByte();
                item.slotValue2 = inputStream.readShort();
                // Categories 4 and 5 carry their own count, read unsigned up to 255.
                item.count = GameUtils.unsignedByte(inputStream.readByte());
                item.extraE = inputStream.readByte();
                item.extraF = inputStream.readByte();
                break;
            case 5:
                item.count = GameUtils.unsignedByte(inputStream.readByte());
                break;
        }
        return item;
    }

    /**
     * A count below 0 gives null, and 0 gives an empty list. After reading, the method relinks the
     * object groups of cacheTable.
     */
    static Vector readItemList(DataInputStream inputStream) throws IOException {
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
            if ((item = readItem(inputStream)) != null) {
                vector.addElement(item);
            }
        }
        linkObjectGroups();
        return vector;
    }



    /**
     * Reads an int status; a negative one puts its text in out and gives -1. Otherwise mode3 is
     * set, and each ability is followed by a skipped byte and its attack, defense and speed. The
     * header int is returned as read; parseObjectList stores it in activeSlot.
     */
    private static int parseRecords(byte[] data, Vector vector, StringBuffer out) {
        if (data == null) {
            return -1;
        }
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            int count;
            if ((count = dis.readInt()) < 0) {
                out.append(dis.readUTF());
                return -1;
            } else {
                mode3 = dis.readByte();
                int count2 = dis.readByte();
                for (int i = 0; i < count2; i++) {
                    Ability sf;
                    if ((sf = readSprite(dis)) != null) {
                        dis.readByte();
                        sf.attack = dis.readInt();
                        sf.defense = dis.readInt();
                        sf.speed = dis.readInt();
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
     * Each record holds an id int, a name, a packed int, a flag byte and a quantity byte.
     * packedInfo is set before readPacked reads it to choose the layer. A count of 0 or less gives
     * an empty list.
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
            unit.unpackFlags(layer);
            unit.packedInfo = packed;
            unit.setLayer((byte) unit.readPacked((byte) 2, false));
            unit.aux = quantity;
            vector.addElement(unit);
        }
        return vector;
    }

    /**
     * Replaces GameUtils.lines with count records (a gender byte, three texts, a level byte); a
     * count of 0 or less gives an empty array.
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
     * A zero byte gives null and reads nothing more. Otherwise one text is skipped and five byte
     * pairs are read, whatever the count was.
     */
    static byte[][] readPalettes(DataInputStream dis) throws IOException {
        byte y;
        if ((y = dis.readByte()) == 0) {
            return null;
        }
        flagsCode = y;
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
     * Each record fills a Unit of kind 1: id, label, packed short, aux, a skipped byte, the stats,
     * four owned slot triples (id short, level byte, flag byte), and side and row bytes. A count
     * of 0 or less gives an empty list.
     */
    static Vector readItems(DataInputStream dis) throws IOException {
        byte p;
        if ((p = dis.readByte()) == 0) {
            return new Vector();
        }
        Vector vector = new Vector();
        for (int i = 0; i < p; ++i) {
            Unit item2Data;
            (item2Data = new Unit()).ownedIds = new int[4];
            item2Data.ownedLevels = new byte[4];
            item2Data.ownedFlags = new byte[4];
            item2Data.id = dis.readShort();
            item2Data.label = dis.readUTF();
            item2Data.packedInfo = dis.readShort();
            item2Data.aux = dis.readByte();
            item2Data.kind = 1;
            dis.readByte();
            item2Data.hp = dis.readShort();
            item2Data.mp = dis.readShort();
            item2Data.strengthPoints = dis.readShort();
            item2Data.weaponType = dis.readByte();
            item2Data.attackValue = dis.readShort();
            item2Data.dodgeValue = dis.readShort();
            item2Data.baseAttackBonus = dis.readShort();
            item2Data.attackBase = dis.readShort();
            item2Data.defenseBase = dis.readShort();
            item2Data.speedBase = dis.readShort();
            item2Data.hitRate = dis.readShort();
            item2Data.dodgeRate = dis.readShort();
            item2Data.criticalRate = dis.readShort();
            item2Data.magicBase = dis.readShort();
            item2Data.moraleBase = dis.readShort();
            item2Data.tacticsBase = dis.readShort();
            item2Data.ownedIds[0] = dis.readShort();
            item2Data.ownedLevels[0] = dis.readByte();
            item2Data.ownedFlags[0] = dis.readByte();
            item2Data.ownedIds[1] = dis.readShort();
            item2Data.ownedLevels[1] = dis.readByte();
            item2Data.ownedFlags[1] = dis.readByte();
            item2Data.ownedIds[2] = dis.readShort();
            item2Data.ownedLevels[2] = dis.readByte();
            item2Data.ownedFlags[2] = dis.readByte();
            item2Data.ownedIds[3] = dis.readShort();
            item2Data.ownedLevels[3] = dis.readByte();
            item2Data.ownedFlags[3] = dis.readByte();
            item2Data.sideId = dis.readByte();
            item2Data.rowId = dis.readByte();
            vector.addElement(item2Data);
        }
        return vector;
    }

    /**
     * A zero count leaves the previous tables. Otherwise indexTable, flags2, matrix and slotExtras
     * are replaced together, with one entry per slot: an id short, a flag byte, and a count of
     * short and byte pairs.
     */
    static void readSlots(DataInputStream dis)
            throws IOException {
        byte b;
        if ((b = dis.readByte()) == 0) {
            return;
        }
        indexTable = new int[b];
        flags2 = new byte[b];
        matrix = new short[b][];
        slotExtras = new byte[b][];
        for (byte b2 = 0; b2 < b; b2++) {
            indexTable[b2] = dis.readShort();
            flags2[b2] = dis.readByte();
            byte b3;
            matrix[b2] = new short[b3 = dis.readByte()];
            slotExtras[b2] = new byte[b3];
            for (byte b4 = 0; b4 < b3; b4++) {
                matrix[b2][b4] = dis.readShort();
                slotExtras[b2][b4] = dis.readByte();
            }
        }
    }

    /**
     * The leading byte counts header shorts, three per entry, so 6 means two entries. Each entry's
     * two 12-bit masks say which of 24 pieces follow. Piece 0 has a short length and goes to
     * bitmapCache under the entry key; pieces 1 to 23 have a byte length and go to rotatedCache
     * under TileMap.packKey(key, piece). Example: bitmask1 5 means pieces 0 and 2. Failures are
     * swallowed and the count is returned.
     */
    static int readImageBank(DataInputStream in) {
        int i = 0;
        try {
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
                        if (t == 0) {
                            if ((j = in.readShort()) > 0) {
                                byte[] arrayOfByte = new byte[j];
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

    /**
     * As in readImageBank, the count covers the header shorts, here two per entry. Under 2 the
     * method reads nothing more, second part included, and returns 0. Mask bits 1 to 10 (values 2
     * to 1024) each mark a piece with a short length, stored in tileDataBySprite under the entry
     * key and piece number; mask 6 gives pieces 1 and 2. A mask that is not positive, including
     * one with bit 15 set, is skipped. The second part stores tile bytes and, when present, key
     * index bytes, whose size is added to TileMap.cacheSize.
     */
    static int readSoundBank(DataInputStream in) throws IOException {
        int n;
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
            if (bitmask > 0) {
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
            if ((i1 = in.readByte() & 0xFF) > 0) {
                byte[] arrayOfByte = new byte[i1];
                in.read(arrayOfByte);
                TileMap.tileCache.put(short1, arrayOfByte);
                if ((i1 = in.readShort()) > 0) {
                    arrayOfByte = new byte[i1];
                    in.read(arrayOfByte);
                    TileMap.keyIndex.put(short1, arrayOfByte);
                    TileMap.cacheSize += i1;
                }
            }
        }
        return n;
    }

    /**
     * Each entry is a key short and a marker short; only a positive marker is followed by the
     * image length short and the rest. The image, each frame row (byte length) and each animation
     * row (short length, present only after a non-empty frame row) are counted into cacheBytes,
     * which later triggers a trim in findUnusedCacheKeys. Both row tables are stored even when
     * they have no rows.
     */
    static int readAnimBank(DataInputStream in) throws IOException {
        int n = in.readByte() & 0xFF;
        for (int i = 0; i < n; i++) {
            short word1 = in.readShort();
            short m;
            if ((m = in.readShort()) > 0) {
                m = in.readShort();
                Short short1 = new Short(word1);
                if (m > 0) {
                    byte[] arrayOfByte = new byte[m];
                    in.read(arrayOfByte);
                    cache.put(short1, arrayOfByte);
                    cacheBytes += m;
                }
                byte count;
                byte[][] arrayOfByte2 = new byte[count = in.readByte()][];
                byte[][] arrayOfByte1 = new byte[count][];
                frameData.put(short1, arrayOfByte1);
                animTable.put(short1, arrayOfByte2);
                for (int i1 = 0; i1 < count; i1++) {
                    int key;
                    if ((key = in.readByte() & 0xFF) > 0) {
                        arrayOfByte1[i1] = new byte[key];
                        in.read(arrayOfByte1[i1]);
                        cacheBytes += key;
                        if ((key = in.readShort()) > 0) {
                            arrayOfByte2[i1] = new byte[key];
                            in.read(arrayOfByte2[i1]);
                            cacheBytes += key;
                        }
                    }
                }
            }
        }
        return n;
    }

    /**
     * Rows of five values: two unsigned bytes, then three ints. applyStatUpdates reads them as
     * slot, value and three pending numbers.
     */
    private static int[][] readIndexTable(DataInputStream dis)
            throws IOException {
        byte length;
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
     * that also fills Unit2.companionAbilities.
     */
    static Unit readItem2(DataInputStream dis)
            throws IOException {
        Unit unit;
        (unit = new Unit()).id = dis.readInt();
        unit.strengthBonus = dis.readShort();
        unit.agilityBonus = dis.readShort();
        unit.waterArmor = dis.readShort();
        unit.fireArmor = dis.readShort();
        unit.charmBonus = dis.readShort();
        unit.intellectBonus = dis.readShort();
        unit.hp = dis.readShort();
        unit.mp = dis.readShort();
        unit.rage = dis.readShort();
        unit.prestige = dis.readShort();
        unit.aux = dis.readByte();
        unit.energy = dis.readInt();
        unit.maxEnergy = dis.readInt();
        unit.fireAffinity = dis.readInt();
        unit.waterAffinity = dis.readInt();
        unit.earthAffinity = dis.readInt();
        for (int i = 0; i < 4; ++i) {
            unit.items[i] = dis.readShort();
        }
        itemCount = dis.readInt();
        unit.refKind = dis.readByte();
        unit.coins = dis.readInt();
        unit.fame = dis.readInt();
        unit.hitBonus = dis.readInt();
        unit.evadeBonus = dis.readInt();
        unit.buffTypeA = dis.readByte();
        unit.buffValueA = dis.readInt();
        unit.extraBits = dis.readInt();
        unit.buffTypeB = dis.readByte();
        unit.buffValueB = dis.readInt();
        unit.extraBits2 = dis.readInt();
        unit.posX = dis.readByte();
        unit.posY = dis.readByte();
        unit.extraValue = dis.readInt();
        dis.readInt();
        unit.title = dis.readUTF();
        // reset runs after the twin is attached, so it sees the linked unit.
        unit.twin = readMonster(dis, true, true);
        unit.reset();
        return unit;
    }

    /**
     * All 12-byte commands come first, then one text per command. A command that fails to parse is
     * replaced by an empty one, so the texts still line up by index. An empty text becomes null.
     */
    static Vector readLabels(DataInputStream dis)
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
                command2.text = label;
            }
        }
        return vector;
    }

    /**
     * Each record holds id, layer, name, packed, a flag byte, faction, quantity, hp, max hp, mp,
     * max mp, spirit and weapon type. The local player (unless the layer is 4) and its twin (layer
     * 4 with the twin's id) are reused and given kinds 2 and 4; any other record builds a new
     * unit. All three kinds receive the read hp, mp, spirit and faction.
     */
    static Unit[] readItemArray(DataInputStream dis)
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
                if (localPlayer != null && layer != 4 && id == localPlayer.id) {
                    if ((item2Data = localPlayer) == null) {
                        (item2Data = new Unit()).id = id;
                        item2Data.label = "--";
                        item2Data.attackValue = 1;
                        item2Data.hp = 1;
                    }
                    item2Data.kind = 2;
                } else if (localPlayer != null && localPlayer.hasTwin() && layer == 4
                        && id == localPlayer.twin.id) {
                    (item2Data = (Unit) localPlayer.twin).kind = 4;
                } else {
                    (item2Data = new Unit()).id = id;
                    item2Data.kind = layer;
                    item2Data.label = name;
                    item2Data.unpackFlags(intField);
                    item2Data.setPacked(packed);
                    item2Data.aux = quantity;
                    item2Data.hp = hp;
                    item2Data.attackValue = maxHp;
                    item2Data.mp = mp;
                    item2Data.dodgeValue = maxMp;
                    item2Data.spirit = spirit;
                    item2Data.weaponType = weaponType;
                }
                if (item2Data != null) {
                    item2Data.mp = mp;
                    item2Data.hp = hp;
                    item2Data.spirit = spirit;
                    item2Data.faction = faction;
                    // The same byte is the unit's battle slot (0-19), where parseSnapshot places it.
                    item2Data.kind2 = faction;
                }
                item2Ref = item2Data;
            }
            if (item2Ref != null) {
                array[i] = item2Ref;
            }
        }
        return array;
    }

    /**
     * With b false, each ability is preceded by a type byte, which is stored in its unit field.
     * With b true, each ability is followed by a skipped byte and attack, defense and speed ints.
     * A negative count gives an empty list.
     */
    static Vector readSprites(DataInputStream dis,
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
                    sacrificeInfo.unit = activeSkillType;
                }
                if (b) {
                    dis.readByte();
                    sacrificeInfo.attack = dis.readInt();
                    sacrificeInfo.defense = dis.readInt();
                    sacrificeInfo.speed = dis.readInt();
                }
                vector.addElement(sacrificeInfo);
            }
        }
        return vector;
    }

    /**
     * Field order of one ability record, shared by parseRecords and readSprites.
     */
    private static Ability readSprite(DataInputStream dis)
            throws IOException {
        if (dis == null) {
            return null;
        }
        Ability sprite;
        (sprite = new Ability()).baseId = dis.readShort();
        sprite.level = dis.readByte();
        sprite.category = dis.readByte();
        sprite.title = dis.readUTF();
        sprite.description = dis.readUTF();
        sprite.hp = dis.readShort();
        sprite.tier = dis.readByte();
        sprite.rank = dis.readByte();
        sprite.flags = dis.readByte();
        sprite.cost = dis.readByte();
        sprite.element = dis.readByte();
        sprite.chance = dis.readByte();
        sprite.turns = dis.readByte();
        sprite.trigger = dis.readByte();
        sprite.maxValue = dis.readShort();
        sprite.power = dis.readByte();
        sprite.slot1Kind = dis.readByte();
        sprite.slot1Value = dis.readShort();
        sprite.slot1Param = dis.readByte();
        sprite.slot2Kind = dis.readByte();
        sprite.slot2Value = dis.readShort();
        sprite.slot2Param = dis.readByte();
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
     * A negative count gives null and 0 gives an empty list; each StageInfo reads itself from the
     * stream.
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
     * Rows of four shorts; a count of 0 or less gives null, not an empty array.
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
     * Bit 1 of b means each unit is followed by a twin record. The twin is read even when readUnit
     * gave null, so the stream stays aligned. A negative count gives an empty array.
     */
    static Unit2[] readMonsters(DataInputStream dis,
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
                    array[i].twin = unit;
                    array[i].reset();
                }
            }
        }
        return array;
    }

    /**
     * An id of 0 or less gives null after only the id was read. The short form (b false) holds
     * kind 4, a label and two bytes that form packedInfo low byte first, so 0x34 then 0x12 gives
     * 0x1234. The full form packs the first two bytes the same way and adds stats, resistances,
     * four item ids and an ability list.
     */
    private static Unit2 readMonster(DataInputStream dis,
            boolean b,
            boolean b2) throws IOException {
        if (dis == null) {
            return null;
        }
        int id;
        if ((id = dis.readInt()) <= 0) {
            return null;
        }
        if (!b) {
            Unit2 unit;
            (unit = new Unit2()).kind = 4;
            unit.id = id;
            unit.label = dis.readUTF();
            byte b3 = dis.readByte();
            unit.packedInfo = ((dis.readByte() & 0xFF) << 8 | (b3 & 0xFF));
            return unit;
        }
        Unit unit2;
        (unit2 = new Unit()).kind = 4;
        unit2.id = id;
        unit2.label = dis.readUTF();
        byte b4 = dis.readByte();
        byte b5 = dis.readByte();
        unit2.rank = dis.readByte();
        unit2.aux = dis.readByte();
        unit2.name = dis.readUTF();
        unit2.energy = dis.readInt();
        unit2.maxEnergy = dis.readInt();
        unit2.rage = dis.readShort();
        unit2.rageLimit = dis.readShort();
        unit2.weaponType = dis.readByte();
        unit2.bounty = dis.readInt();
        // These values are sent as ints but stored as shorts, so only the low 16 bits are kept.
        unit2.attackValue = (short) dis.readInt();
        unit2.dodgeValue = (short) dis.readInt();
        unit2.strengthBonus = dis.readShort();
        unit2.agilityBonus = dis.readShort();
        unit2.fireArmor = dis.readShort();
        unit2.waterArmor = dis.readShort();
        unit2.charmBonus = dis.readShort();
        unit2.intellectBonus = dis.readShort();
        unit2.hitRate = (short) dis.readByte();
        unit2.dodgeRate = (short) dis.readByte();
        unit2.criticalRate = (short) dis.readByte();
        unit2.magicBase = (short) dis.readByte();
        unit2.moraleBase = (short) dis.readByte();
        unit2.tacticsBase = (short) dis.readByte();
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
            unit2.items[i] = dis.readShort();
        }
        unit2.packedInfo = ((b5 & 0xFF) << 8 | (b4 & 0xFF));
        Vector vector = readSprites(dis, false);
        int n = unit2.getSlotCount();
        // b2 chooses the target: companionAbilities plus a stat copy from the player, or the boss
        // move list. Either way the target is replaced with a new array sized by the slot count.
        if (b2) {
            GameState.fillSlots(Unit2.companionAbilities = new Ability[n], vector);
            GameState.copyStats(localPlayer, unit2);
        } else {
            GameState.fillSlots(slotArray = new Ability[n], vector);
        }
        return unit2;
    }

    /**
     * A null target returns before anything is read, leaving the stream unread. Each point is
     * three bytes and an int; each part is eleven values of mixed width, in the order read here.
     */
    static void readShapeData(DataInputStream dis,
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



    // methods
    public static int parseItems(byte[] data, Vector vector) {
        // Reads a short count, with no error branch. Each DataStore gets counts, texts and the
        // three coin amounts, and status 1 when its privacy flag is set. Returns the count, or -11
        // on a read failure.
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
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

    /**
     * The text is read whatever the status. A negative status is returned; otherwise the byte
     * after the text is returned.
     */
    public static int parseStatus(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            int count = input.readShort();
            GameUtils.statusText = input.readUTF();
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

    /**
     * On success, hidden is replaced with count records and lastMapId is read after them. A
     * negative status stores its text and leaves hidden as it was.
     */
    public static int parseRecords(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        try {
            input.readByte();
            int count;
            if ((count = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
                return count;
            } else {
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

                lastMapId = input.readInt();
                return count;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    /**
     * After the status come a type byte and a length. Type 1 adds UnitInfo records, types 2 and 3
     * add arrays of three texts, and other types add nothing. The type is returned.
     */
    public static int parseTypedList(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            int count;
            if ((count = input.readShort()) < 0) {
                GameUtils.statusText = input.readUTF();
                return count;
            } else {
                byte type = input.readByte();
                short length = input.readShort();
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

    /**
     * Positions outside itemVector give null.
     */
    public static RecipeInfo getItem(short index) {
        if (itemVector != null && itemVector.size() > 0) {
            return index >= 0 && index < itemVector.size() ? (RecipeInfo) itemVector.elementAt(index) : null;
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

    /**
     * itemVector is replaced before parsing, so it is empty after an error reply. The count byte
     * is read unsigned, up to 255. Each entry is a full item followed by three recipe ids, names
     * and needed amounts, and three required stats.
     */
    public static int parseShopItems(byte[] data) {
        itemVector = new Vector();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            if ((activeSlot = input.readInt()) < 0) {
                GameUtils.statusText = input.readUTF();
                return activeSlot;
            } else {
                mode3 = input.readByte();
                int count = input.readByte() & 255;

                for (int i = 0; i < count; i++) {
                    Item2 baseItem = readItem(input);
                    RecipeInfo info = new RecipeInfo();
                    info.copyFrom(baseItem);
                    info.recipe1Id = GameUtils.unsignedShort(input.readShort());
                    info.recipe1Name = input.readUTF();
                    info.recipe1Need = input.readByte();
                    info.recipe2Id = GameUtils.unsignedShort(input.readShort());
                    info.recipe2Name = input.readUTF();
                    info.recipe2Need = input.readByte();
                    info.recipe3Id = GameUtils.unsignedShort(input.readShort());
                    info.recipe3Name = input.readUTF();
                    info.recipe3Need = input.readByte();
                    info.requiredStat1 = input.readInt();
                    info.requiredStat2 = input.readInt();
                    info.requiredStat3 = input.readInt();
                    itemVector.addElement(info);
                }

                return count;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    public static Card findEntry(int id) {
        if (cards == null) {
            return null;
        } else {
            for (int i = 0; i < cards.size(); i++) {
                Card card = (Card) cards.elementAt(i);
                if (card != null && card.id == id) {
                    return card;
                }
            }

            return null;
        }
    }

    /**
     * On success, {usage, width, height} is added to the vector and cards is rebuilt with the
     * given number of entries, read as kind; the kind is returned. The card count byte is signed,
     * so a negative count reads no cards.
     */
    public static int parseLayout(byte[] data, Vector vector) {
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
                byte usage = input.readByte();
                short width = input.readShort();
                short height = input.readShort();
                short cardCount = (short) input.readByte();
                vector.addElement(new int[]{usage, width, height});
                // cards is replaced only on success, after the header fields have been read.
                cards = new Vector();

                for (int i = 0; i < cardCount; i++) {
                    Card entry = Card.read(input, kind, false);
                    cards.addElement(entry);
                }

                return kind;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    /**
     * Adds one card read in single mode and returns 0.
     */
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
                return 0;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    /**
     * Types and names are read in pairs and installed together only after the last pair, so a
     * failed read keeps the old tables.
     */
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
                String[] names = new String[count];
                int[] types = new int[count];

                for (int i = 0; i < count; i++) {
                    types[i] = input.readByte();
                    names[i] = input.readUTF();
                }

                counts = types;
                nameTable = names;
                return 0;
            }
        } catch (Exception exception) {
            return -11;
        }
    }

    /**
     * Appends the text whatever the status, and returns the status.
     */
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

    /**
     * Same layout and result as readTextInto.
     */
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

    /**
     * Returns 0 in every case. An error text is read and dropped, and null items are skipped.
     */
    public static int parseOptionalList(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            short count;
            if ((count = input.readShort()) < 0) {
                input.readUTF();
                return 0;
            } else {
                for (int i = 0; i < count; i++) {
                    Item2 item = readItem(input);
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

    /**
     * A negative status stores its text; -2 may carry a channel between the "/i" and "/c" markers
     * ("ab/iXY/cd" gives channel "XY"), and -45 a footer. On success the method reads two
     * addresses, the last name and password, two bytes, the message list, the attribute list, a
     * selection byte, and the menu index int that sendRequest sends as s=. Type 1 then brings the
     * user name and hintText.
     */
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
                    if ((start = GameUtils.statusText.indexOf("/i")) >= 0) {
                        rest = GameUtils.statusText.substring(start + "/i".length());
                    }

                    int end;
                    if ((end = rest.indexOf("/c")) >= 0) {
                        channel = rest.substring(0, end);
                        dirty2 = true;
                    }
                }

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

            GameUtils.disabled = false;
            GameCanvas.messageQueue = readItemList2(input);
            readAttributes(input);
            GameUtils.selectedIndex = input.readByte();
            menuIndex = input.readInt();

            byte type = input.readByte();
            if (type == 1) {
                userName = input.readUTF();
                hintText = input.readUTF();
            }
            return status;
        } catch (Exception exception) {
            return -11;
        }
    }

    /**
     * The type byte comes before the status: 1 sets userName, 2 sets the local player's label, 4
     * sets hintText. A negative status puts the text in statusText instead.
     */
    public static int parseTitle(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            byte type = input.readByte();
            short status = input.readShort();
            String text = input.readUTF();
            if (status < 0) {
                GameUtils.statusText = text;
                return status;
            }
            switch (type) {
                case 1:
                    userName = text;
                    break;
                case 2:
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

    /**
     * The reply must start with 57, the number of the r=57 request; anything else gives -11. On
     * success the first text goes to noticeText and the third to noticeTitle; the second is
     * skipped.
     */
    public static int countSprites(byte[] data) {
        if (data == null) {
            return -11;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            int command = input.readByte();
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
            GameUtils.noticeText = title;
            GameUtils.noticeTitle = note;
            // the world view shows a new notice once
            GameUtils.noticeFlags |= 1;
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

    /**
     * out receives the status as an Integer, then either the error text or a boolean pair and the
     * two address texts. Returns 0 in both cases, and -11 on a read failure.
     */
    public static int parseBooleanPair(byte[] data, Vector vector) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            input.readByte();
            short result = input.readShort();
            vector.addElement(new Integer(result));
            if (result < 0) {
                String text = input.readUTF();
                vector.addElement(text);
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
        // Example: status -3 gives 3 << 8 = 768, and status 5 gives -1280. A read failure before
        // the status leaves 0, which gives 11.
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

    /**
     * Byte 1 is returned as the prefix. The bytes from index 2 on pass through
     * GameUtils.decodeUtf8Bytes and are read as UTF-8. A reply shorter than 2 bytes appends
     * nothing and returns 0.
     */
    public static int parseMessage(byte[] data, StringBuffer buffer) {
        int prefix = 0;

        try {
            prefix = data[1];
            String text = "";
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

    /**
     * Clears Command2.batch, then requires command byte 12 and returns 255 otherwise. The
     * timestamp is stored and compared with killCount, and the monster group is read with twins.
     * Jump commands (type 7) get the slice of the group they name; request types 37, 38, 40 and 41
     * go to reqAdd and the rest to hashAdd. The patterns are read last. A read failure gives 6.
     */
    public static int countItems(byte[] data) {
        Command2.batch.removeAllElements();
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);

        try {
            byte command = input.readByte();
            if (command != 12) {
                return 255;
            }

            int timestamp = input.readInt();
            boolean same = killCount == timestamp;
            GameState.setLastTimestamp(timestamp);
            Unit2[] group = readMonsters(input, (byte) 3);
            short stateLength = input.readShort();
            byte[] state = new byte[stateLength];
            input.read(state);
            Command2[] commands = Command2.parseAll(state);

            for (int i = 0; i < commands.length; i++) {
                Command2 cmd = commands[i];
                if (cmd != null) {
                    if (same
                            || cmd.getModelID() == localPlayer.id &&
                            (cmd.type == 1 || cmd.type == 2
                                    || cmd.type == 11
                                    || cmd.type == 12
                                    || cmd.type == 3)) {
                        // a repeated timestamp, or the player's own commands of these kinds, are skipped
                        continue;
                    } else if (cmd.type == 7) {
                        short offset = cmd.arg1;
                        byte groupSize = cmd.group;
                        // The slice must lie inside the group: offset 2 and size 3 need at least
                        // five units and take units 2, 3 and 4. Otherwise the command is dropped.
                        if (groupSize > 0 && offset >= 0 && offset + groupSize - 1 < group.length) {
                            Unit2[] slice = new Unit2[groupSize];
                            for (int j = 0; j < groupSize; j++) {
                                slice[j] = group[offset + j];
                            }
                            cmd.jumpModels = slice;
                        } else {
                            continue;
                        }
                    } else if (cmd.type == 37
                            || cmd.type == 38
                            || cmd.type == 40
                            || cmd.type == 41) {
                        Command2.reqAdd(cmd);
                        continue;
                    }
                    Command2.hashAdd(cmd);
                }
            }

            GameState.readPatterns(input);
            return 0;
        } catch (Exception exception) {
            return 6;
        }
    }

    /**
     * A negative status posts each error line twice, with prefixes x and b, sets hasError and
     * returns 11. Otherwise the method reads 12-byte commands, items, abilities, an optional twin
     * for the local player, and message records. Texts that isGmCommand accepts are run; other
     * texts lose their first character and go to the buffer. Items and abilities are stored only
     * after everything has been read.
     */
    public static int parseSession(byte[] data, Vector vector, StringBuffer buffer) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        byte[] chunk = new byte[12];

        try {
            input.readByte();
            short status;
            if ((status = input.readShort()) < 0) {
                String errorText = input.readUTF();
                String[] lines = GameUtils.splitOn(errorText, "\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    GameCanvas.postMessage("", "x" + line);
                    GameCanvas.postMessage("", "b" + line);
                }
                hasError = true;
                return 11;
            }

            short commandCount = input.readShort();
            for (int i = 0; i < commandCount; i++) {
                try {
                    // A failed chunk read is ignored, leaving the bytes of the previous command in
                    // chunk.
                    GameUtils.readFully(input, chunk, 0, 12);
                } catch (Exception exception) {
                    // ignore
                }
                Command2 command = Command2.fromBytes(chunk);
                if (command != null) {
                    vector.addElement(command);
                }
            }

            Vector items = readItemList(input);
            Vector sprites = readSprites(input, true);
            Unit2 twin = readMonster(input, true, true);
            if (twin != null) {
                localPlayer.twin = twin;
                localPlayer.syncTwin();
                localPlayer.twin.frame = localPlayer.twin.buildFrameFromPacked(false);
                localPlayer.twin.applyMode(localPlayer.twin.mode);
            }

            byte attachments = input.readByte();
            for (int i = 0; i < attachments; i++) {
                input.readByte();
                input.readInt();
                input.readUTF();
                int len = input.readByte() & 255;
                byte[] buf = new byte[len];
                GameUtils.readFully(input, buf, 0, len);
                buf = GameUtils.decodeUtf8Bytes(buf);
                String message = new String(buf, "UTF-8");
                if (GameCanvas.isGmCommand(message)) {
                    GameCanvas.runGmCommand(message);
                } else {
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

            // Bit 8 of the executeAll result decides the follow-up. When it is clear the result is
            // 10. When it is set and the local player has no children list, command -5 is queued
            // and lastTick is cleared so it goes out at once (27). Otherwise an action is queued
            // for activeSlot2 (10).
            int result = Command2.executeAll(vector);
            if ((result & 8) == 0) {
                return 10;
            } else {
                if (localPlayer == null || localPlayer.children == null) {
                    Command2 followUp = Command2.newShortOp((short) -5, localPlayer.id, -1);
                    Command2.queue.addElement(followUp);
                    GameCanvas.lastTick = 0L;
                    return 27;
                } else {
                    GameCanvas.queueAction(0, 0, (short) activeSlot2);
                    return 10;
                }
            }
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * Reads mail records into the vector; returns 10 on success and on a read failure alike.
     */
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
                readAttachments(input, vector);
                return 10;
            }
        } catch (Exception exception) {
            return 10;
        }
    }

    /**
     * A negative status first removes expired inventory items, then stores its text. On success,
     * inventory items are marked with pending values from the index table, and the player's tier
     * is set to 3, which canAct and sendHeartbeat test for.
     */
    public static int parseRankings(byte[] data) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        new Vector();

        try {
            input.readByte();
            short count;
            if ((count = input.readShort()) < 0) {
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
                    localPlayer.tier = 3;
                }
                return 0;
            }
        } catch (Exception exception) {
            return -1;
        }
    }

    /**
     * An error text goes to the buffer and gives 0. Otherwise the 12-byte commands are run, text
     * 500 is appended, and 10 is returned.
     */
    public static int parseInventory(byte[] data, StringBuffer buffer) {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(stream);
        byte[] chunk = new byte[12];
        Vector commands = new Vector();

        try {
            input.readByte();
            short status;
            if ((status = input.readShort()) < 0) {
                buffer.append(input.readUTF());
                return 0;
            }

            short count = input.readShort();

            for (int i = 0; i < count; i++) {
                try {
                    // readFully returns the count read; a short reply ends the loop here.
                    if (GameUtils.readFully(input, chunk, 0, 12) < 12) {
                        break;
                    }
                } catch (Exception exception) {
                    break;
                }

                Command2 command = Command2.fromBytes(chunk);
                if (command != null) {
                    commands.addElement(command);
                }
            }

            Command2.executeAll(commands);
            buffer.append(GameUtils.text(500));
            return 10;
        } catch (Exception exception) {
            return -1;
        }
    }




    /**
     * The reply holds a status, an int, a refresh byte, an action value, an int shown by
     * appendStatusMessages, the command bytes, the items, optional health, mana and bonus values,
     * an optional twin update, and a target value. Results: the negative status; 11 after a bonus
     * or on refresh 1; 1035 when the player's hp is 0 or less in a special state or while blocked;
     * 27 after an update is queued on status 1 with a positive action value; 0 otherwise; 6 on a
     * read failure.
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
                    GameCanvas.postMessage(GameUtils.text(328), "x" + errorHint);  //弹出错误信息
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
            Command2[] battleCommands = Command2.parseAll(nums);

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
            if (((int) (nullFlg = dis.readByte())) > 0) {
                health = dis.readShort();
                mana = dis.readShort();
                bonusTimer = dis.readInt();
            } else {
                bonusTimer = 0;
            }

            int targetMonster = 0;
            int targetMonsterHp;

            // This int is compared with the twin's id, and a match updates the twin's fields 29
            // and 80 from the next two ints. The target value is read whenever this int is
            // positive.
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

            // The messages are built before the commands run, so they describe the reply, not the
            // state afterwards.
            appendStatusMessages(notifyMsg, hellClearCount, targetMonster, battleCommands);

            // aux is remembered so that a rise caused by the commands sets busy.
            byte oldAux = localPlayer.aux;
            for (int bi = 0; bi < battleCommands.length; bi++) {
                Command2 command;
                if ((command = battleCommands[bi]) != null) {
                    command.execute();
                }
            }

            if (localPlayer == null) {
                return 11;
            }
            // The twin's stats are copied onto the player after the commands have run.
            GameState.copyStats(localPlayer, localPlayer.twin);

            if (localPlayer.aux > oldAux) {
                busy = true;
            }

            if (bonusTimer > 0) {
                int refreshValue = TileMap.withFlagBit(localPlayer.refValue, (byte) 0);
                Command2 _command = Command2.newJumpOp((byte) 10, (byte) 10, localPlayer.id, refreshValue);
                Command2.queue.addElement(_command);
                return 11;
            }

            if (GameState.isSpecialState() && localPlayer.hp <= 0) {
                return 1035;
            } else if (blocked && localPlayer.hp <= 0) {
                return 1035;
            }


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

                            Thread.sleep(100);
                        } catch (Exception e) {
                        }

                        // 改成发送更新消息进行更新
                        Command2 _command = Command2.newShortOp((short) -5, localPlayer.id, -1);
                        Command2.queue.addElement(_command);
                        GameCanvas.lastTick = 0; // 马上更新服务器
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
     * True only when GameState.getPatternSize gives a non-negative index within flags2 whose flag
     * there is positive.
     */
    public static boolean hasSlotFlag() {
        int index;
        if ((index = GameState.getPatternSize(activeSlot2)) < 0) {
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
     * Each unit is read with mode 3 and followed by a bits byte; 10 is returned in every case.
     */
    public static int parseItemList(byte[] data, Vector result2) {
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
     * Each record is an id, a label that also becomes the name, and a packed int; 10 is returned
     * in every case.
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
                    Unit2 equip = new Unit();
                    equip.id = dis.readInt();

                    equip.label = dis.readUTF();
                    equip.name = equip.label;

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
     * On success, the vector's contents are replaced with a titles array and a pictures array,
     * each as long as the status count. An error puts the text in title and statusText and returns
     * the status. Other paths return 0.
     */
    public static int parseStringTable(byte[] data, Vector picture, StringBuffer title) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short hint;

            if ((hint = dis.readShort()) < 0) {
                title.append(dis.readUTF());
                // The refusal goes back as the r=87 handler reads one: its status and statusText.
                GameUtils.statusText = title.toString();
                return hint;
            } else {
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
     * The reply must start with 59; otherwise the result is -11. A count of 0 or less stores its
     * text, plus a footer for -45; 0 gives -11 and negative counts are returned. Otherwise three
     * parallel arrays of names, addresses and account names replace those in GameUtils, and the
     * result is 1. A read failure gives -5.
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
                GameUtils.statusText = dis.readUTF();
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
            GameUtils.serverNames = serverTitles;
            GameUtils.serverUrls = serverUrls;
            GameUtils.accounts = accountNames;
        } catch (Exception exception) {

            return -5;
        }
        return 1;
    }


    /**
     * A negative status is returned shifted left by 8, so -2 gives -512; a read failure gives
     * -1280. On success, leader is built from the unit record, its fame, coins, name and bonuses,
     * and an inventory made from the item list that follows.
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
                if ((vector = readItemList(dis)) == null) {
                    vector = new Vector();
                }
                inventory.addAll(vector);
                leader = monster;
                monster.info = inventory;
                // The child slots that list 173 shows (GameCanvas showRoleSlots) are those of the
                // player's unit on the map, as entry 982 of the player menu lists them.
                Unit2 known = getObject(monster.id);
                if (known != null) {
                    monster.children = known.children;
                }
            }
            return 0;
        } catch (Exception exception) {
            return -1280;
        }
    }

    /**
     * A negative status gives 0x10 | status << 8, so -1 gives -240. On success one unit is built
     * with its frame, added to out, and its id becomes playerId, so registering that id later sets
     * localPlayer. The result is 19, or 15 on a read failure.
     */
    public static int parseInventoryItem(byte[] data, Vector out) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            dis.readByte();
            short hint;

            if ((hint = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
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

                m.setLayer((byte) m.readPacked((byte) 2, false));

                System.gc();

                m.frame = m.buildFrame(true);

                m.aux = auxValue;

                out.addElement(m);
                DataLoader.playerId = unitID;

                return 19;

            }
        } catch (Exception exception) {
            return 15;
        }
    }

    /**
     * Removes every unit with the given id, walking the list from its end; the return value is 0
     * for success and parse failure alike.
     */
    public static int removeItemById(byte[] data, Vector result2) {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try {
            dis.readByte();

            short status;
            // A negative status stores its text and returns 0x10 | status << 8.
            if ((status = dis.readShort()) < 0) {
                GameUtils.statusText = dis.readUTF();
                return 0x10 | status << 8;
            } else {
                int itemId = dis.readInt();

                // Walking from the end keeps the indices still to visit valid after a removal.
                for (int i = result2.size() - 1; i >= 0; i--) {
                    Unit2 unit;
                    if ((unit = (Unit2) result2.elementAt(i)) != null && unit.id == itemId) {
                        result2.removeElementAt(i);
                    }
                }
                return 0;
            }
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * activeSlot gets the record count, or -1 on an error; itemList is replaced only on success.
     * 10 is returned either way.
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
     * On success, a full unit record that also fills slotArray is read, stored as auxPlayer and
     * hidden. An error puts the text in title and returns the status.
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

    /**
     * Copies each hero onto the map object with the same id. The last one matched becomes the
     * target of interactWith with the player's mode; with no match, Step.instance becomes null.
     */
    static void applyWidgetUpdates(Hero[] heroes, TileMap map) {
        if (heroes != null) {
            if (map != null) {
                Hero robject;
                Hero oldObject = null;
                for (int i = 0; i < heroes.length; ++i) {
                    Hero found;
                    if ((robject = heroes[i]) != null && (found = map.getObject(robject.id)) != null) {
                        found.copyFrom(robject);
                        oldObject = found;
                    }
                }

                Step.instance = interactWith(oldObject, DataLoader.localPlayer.mode);
            }
        }
    }

    /**
     * Copies display data onto the cached object of each id; ids not in the cache are ignored.
     * Returns -3 for a null or empty array.
     */
    static int mergeItems(Unit2[] units) {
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
     * Rebuilds cacheTable from the given units plus the current objects below id 10000, so objects
     * of 10000 and more that the list lacks drop out. Example: table {5, 12000, 12001} and units
     * {12001, 12002} give {5, 12001, 12002}, where 12001 is the old instance updated by copyAll.
     */
    static int syncItems(Unit2[] units) {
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
                        // The local player keeps its own twin; other units take the incoming one.
                        if (!isLocal) {
                            Sprite2 frame;
                            // 副体形象未变时沿用已加载的帧
                            if (cached.twin != null && incoming.twin != null) {
                                if ((frame = cached.twin.frame) != null && cached.twin.packedInfo == incoming.twin.packedInfo) {
                                    incoming.twin.frame = frame;
                                    incoming.syncTwin();
                                    incoming.twin.applyMode(incoming.twin.mode);
                                }
                            }

                            cached.twin = incoming.twin;
                        }

                        incoming = cached;
                        units[i] = cached;
                    }

                    // Group links are cleared here and rebuilt by linkObjectGroups at the end.
                    incoming.parent = null;
                    incoming.children = null;
                    table.put(new Integer(incoming.id), incoming);
                }
            }

            Enumeration objects = DataLoader.getObjects();

            while (objects.hasMoreElements()) {
                if ((cached = (Unit2) objects.nextElement()) != null && cached.id < 10000) {
                    table.put(new Integer(cached.id), cached);
                }
            }

            DataLoader.cacheTable = table;
            if (DataLoader.localPlayer != null) {
                if (DataLoader.localPlayer.frame == null) {
                    DataLoader.localPlayer.reset();
                }

                if (HudRenderer.overlay == null) {
                    HudRenderer.overlay = Sprite2.copyWithPath(DataLoader.localPlayer.frame);
                }

                if (DataLoader.localPlayer.hasTwin()) {
                    DataLoader.localPlayer.syncTwin();

                    if (DataLoader.localPlayer.twin.frame == null) {
                        DataLoader.localPlayer.twin.frame = DataLoader.localPlayer.twin.buildFrameFromPacked(false);
                    }

                    DataLoader.localPlayer.twin.applyMode(DataLoader.localPlayer.twin.mode);
                }
            }

            // Units still without a frame or a twin frame are queued with Prefetcher (16 and 64).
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

    /**
     * Each row of at least five values marks the inventory item in slot row[0] as pending, with
     * row[1] as a short and the next three ints.
     */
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
                if ((update = updates[i]) != null && update.length >= 5) {
                    short slot = (short) update[0];
                    Item2 item;
                    if ((item = DataLoader.localPlayer.info.getItem(slot)) != null) {
                        item.pending = true;
                        item.pendingValue = (short) update[1];
                        item.pendingA = update[2];
                        item.pendingB = update[3];
                        item.pendingC = update[4];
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
                DataLoader.network.send(GameCanvas.serverUrl + url1);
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
     * Returns 0 without sending while network.isDone is true, or before lastTick; on server 1,
     * queued commands let a request go out early. Otherwise it sets the next poll time and sends
     * r=12 with the queued commands, the chat text, the map, t= and the cache flags, returning 1.
     */
    public static int sendHeartbeat() {
        if (DataLoader.network.isDone()) {
            return 0;
        }

        if (GameUtils.serverIndex == 1 && (Command2.queue.isEmpty() && System.currentTimeMillis() < GameCanvas.lastTick)) {
            return 0;
        }
        if (GameUtils.serverIndex != 1 && System.currentTimeMillis() < GameCanvas.lastTick)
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
            // Example: in a group whose leader has mask 131072 the next heartbeat waits 5000 ms;
            // mask 524288 gives 20000 ms, and neither gives 10000 ms. Without a group, the
            // player's own mask decides.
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
        GameCanvas.lastTick = System.currentTimeMillis() + interval;

        // 请求服务器数据
        String encodedMessage = encodeMessage(pendingMessage);    //转码
        pendingMessage = "";
        String queueRecvCmd = Command2.drainAndEncode(true);
        int kills = killCount;

        buffer.append("r=12");
        buffer.append("&pid=").append(DataLoader.playerId);
        buffer.append("&map=").append(DataLoader.mapId);
        buffer.append("&d=").append(queueRecvCmd);
        buffer.append("&t=").append(kills);
        buffer.append("&msg=").append(encodedMessage);
        buffer.append("&b=").append(getCacheFlags());
        int result;
        if ((result = DataLoader.sendRequest(buffer.toString())) < 0) {
            return result;
        } else {
            // The queue is emptied only after the request has been handed to sendRequest.
            Command2.queue.removeAllElements();
            return 1;
        }
    }

    /**
     * Lines go in this order: the user value, with a red note at 1 or less; the monster value;
     * then one line per command of types 12, 19, 14 and 18 with known kinds.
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
            // commands must hold no null entries, since each entry's type is read directly.
            if ((command = commands[i]).type == 12) {
                switch (command.kind) {
                    case 10:
                        buffer.append(GameUtils.text(376) + GameUtils.text(377) + command.targetID + GameUtils.text(242));
                        buffer.append("\n");
                        break;
                    case 17:
                        buffer.append(GameUtils.text(399) + "：" + command.targetID);
                        buffer.append("\n");
                        break;
                    case 78:
                        buffer.append(GameUtils.text(378) + "：" + command.targetID);
                        buffer.append("\n");
                        break;
                    case 79:
                        buffer.append(GameUtils.text(379) + "：" + command.targetID);
                        buffer.append("\n");
                        break;
                    default:
                        break;
                }
            } else {
                if (command.type == 19) {
                    switch (command.kind) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            buffer.append(GameUtils.text(782) + GameUtils.randomInRange(command.kind, command.arg1));
                            buffer.append("\n");
                            break;

                        case 10:
                            buffer.append(GameUtils.text(782) + GameUtils.text(377) + command.arg1 + GameUtils.text(242));
                            buffer.append("\n");
                            break;
                        case 78:
                            buffer.append(GameUtils.text(782) + GameUtils.text(378) + "：" + command.arg1);
                            buffer.append("\n");
                            break;

                    }
                }
                if (command.type == 14 && command.kind == 1 && command.arg1 > 0) {

                    int itemId;
                    // getItem never returns null, so a name is always available here.
                    buffer.append(getItem(itemId = command.targetID).displayName);// 道具名字
                    if (command.arg1 > 0) {
                        buffer.append("x");
                        buffer.append(command.arg1);
                    }
                    buffer.append("\n");
                } else if (command.type == 14 && command.kind == 9 && command.arg1 > 0) {
                    int itemId;
                    Item2 _item = getItem(itemId = command.targetID);
                    buffer.append(GameUtils.text(334) + ":" + _item.displayName);
                    if (command.arg1 > 1) {
                        buffer.append("x");
                        buffer.append(command.arg1);
                    }
                    buffer.append("\n");
                }
                // A negative amount names the item in inventory slot targetID.
                if (command.type == 14 && command.kind == 9 && command.arg1 < 0) {
                    short slot = (short) command.targetID;
                    Item2 _item;
                    if ((_item = localPlayer.info.getItem(slot)) != null) {
                        buffer.append(_item.displayName + " " + GameUtils.text(1020));
                        buffer.append("\n");
                    }
                }


                if (command.type == 18 && command.kind == 1) {
                    byte effectId = command.group;
                    byte effectLevel = command.flag;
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
     * Sends without a message, a teleport or a type.
     */
    public static void sendUpdateSimple(boolean up, byte action) {
        sendUpdate(up, action, null, (short) -1, (byte) -1);
    }

    /**
     * Nothing is sent while Command2.alertList is empty. Otherwise the list is encoded into d=
     * with the map kind, t=, up=, a= and the cache flags. msg= is added for a non-null message,
     * teleport= for a positive id and type= for a non-negative type, and the list is emptied after
     * sending. currentMap must be set.
     */
    public static void sendUpdate(boolean up, byte action, String msg, short nTeleportID, byte type) {
        if (Command2.alertList == null || Command2.alertList.isEmpty()) {
            return;
        }
        // 将队列编码
        byte actionCode = action;
        boolean upFlag = up;
        String data = Command2.encode(Command2.alertList, true);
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
        Command2.alertList.removeAllElements();
    }

    /**
     * Queues a chat line or an "x..." text command for the msg= field of the next request that
     * carries one (heartbeat, party or fight request). Texts queued before that request are joined
     * with a newline; a blank text is not queued. The action time is cleared either way, so the
     * next heartbeat goes out at once.
     */
    public static void sendCommand(String message) {
        if (message == null) {
            return;
        }
        if (!"".equals(message.trim())) {
            if (pendingMessage.length() > 0) {
                pendingMessage = pendingMessage + '\n';
            }
            pendingMessage = pendingMessage + message;
        }
        GameCanvas.lastTick = 0L;
    }
}
