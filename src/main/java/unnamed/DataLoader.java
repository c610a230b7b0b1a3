package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataLoader
{
  public static byte mode = 0;
  
  public static int bufferSize = 4096;
  
  public static int bufferSize2 = 2048;
  
  public static byte mode2 = 0;
  
  private static int[] levelLimits = {256, 1048576, 34304, 262144, 524288};
  
  public static Character localPlayer = null;
  
  public static Hashtable cacheTable = new Hashtable();
  
  public static int[] indexTable = null;
  
  private static byte[] flags2 = null;
  
  private static short[][] matrix = null;
  
  private static byte[][] slotExtras = null;
  
  private static Hashtable activeObjects = new Hashtable();
  
  public static Hashtable frames;
  
  public static Hashtable frameCache;
  
  public static short[] shortBuffer;
  
  public static byte[] byteBuffer;
  
  public static int currentId = -1;
  
  public static Vector pending = null;
  
  public static Hashtable cache2 = new Hashtable();
  
  private static Hashtable effects = new Hashtable();
  
  public static Vector itemList = null;
  
  public static Vector emptyList = new Vector();
  
  private static byte flagsCode = 0;
  
  public static byte mode3 = 0;
  
  private static int delay;
  
  public static int counter;
  
  public static int dataSize;
  
  public static short health;
  
  public static short mana;
  
  private static int bonusTimer;
  
  private static long deadlineMillis;
  
  public static int hits = 0;
  
  public static int misses = 0;
  
  public static int kills = 0;
  
  public static int lastUpdate = 0;
  
  public static BuildingSet currentMap;
  
  private static short[] aniIndex = null;
  
  private static short[] aniOffsets = null;
  
  private static short[] aniIndexAlt = null;
  
  private static short[] aniOffsetsAlt = null;
  
  public static short[] floorTiles = null;
  
  public static short[] wallTiles = null;
  
  public static byte[][] spriteData = null;
  
  public static byte[][] byteTables = null;
  
  public static byte difficulty = 0;
  
  public static int selectedId = -1;
  
  public static int hoverId = -1;
  
  public static int clientTime;
  
  /** Id of the object that is the local player */
  public static int playerId = 0;
  
  public static String label = "";
  
  public static int activeSlot = -1;
  
  public static String channelId = "0";
  
  public static String titleText = "";
  
  public static String hashSeed = "";
  
  public static String footerText = "";
  
  public static String errorText;
  
  public static boolean musicOn = true;
  
  public static boolean loading = false;
  
  public static boolean paused = false;
  
  public static boolean busy = false;
  
  public static boolean dirty = false;
  
  public static boolean closed = false;
  
  public static String userName = "";
  
  public static String hintText = "";
  
  public static byte language = 1;
  
  public static String channel = "";
  
  public static String keyA = "";
  
  public static String label2 = "";
  
  public static String password = "";
  
  public static boolean dirty2 = false;
  
  private static int menuIndex = 0;
  
  public static String lastError = null;
  
  public static int gold = 0;
  
  public static int activeSlot2 = -1;
  
  private static byte connState = -99;
  
  public static Character leader = null;
  
  public static Character auxPlayer = null;
  
  public static Cell2[] slotArray = null;
  
  public static Item2 scene = null;
  
  public static int itemCount = 0;
  
  public static Hashtable cache = new Hashtable();
  
  public static Hashtable frameData = new Hashtable();
  
  public static Hashtable animTable = new Hashtable();
  
  private static int cacheThreshold = 15000;
  
  private static int cacheBytes;
  
  public static int mapId = -1;
  
  public static Hashtable itemCacheById = new Hashtable();
  
  public static Crypto network = new Crypto();
  
  public static String currentUrl = "";
  
  public static Vector entries;
  
  static String pendingMessage = "";
  
  public static Vector messages;
  
  public static Vector hidden;
  
  public static int lastMapId = -1;
  
  public static Vector itemVector;
  
  public static Vector entries2;
  
  public static boolean hasError = false;
  
  private static boolean loaded = false;
  
  public static boolean blocked = false;
  
  public static long lastPollTime = 0L;
  
  public static int flagMask = 0;
  
  public static int killCount = 0;
  
  public static int flags;
  
  public static long timestamp = 0L;
  
  public static String[] nameTable = null;
  
  public static int[] counts = null;
  
  public static Character[] players;
  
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
    try {
      
      InputStream in = "".getClass().getResourceAsStream ("/game/gd");
      DataInputStream dis = new DataInputStream(in);		
      
      // The first short is the byte length of the GameBoard section; it is read in both branches
      // so the Level branch can skip past that section.
      short skipBytes = dis.readShort();
      
      // Record 28 reads the GameBoard section; any other value skips it and reads the Level
      // section instead. Every array length is a signed byte, so a length above 127 in the
      // resource would be read as negative and throw.
      if (dataRecord == 28) {
        GameBoard.instance.title = dis.readUTF();
        GameBoard.instance.labels = new String[dis.readByte()];
        for (int i=0;i<GameBoard.instance.labels.length;i++) GameBoard.instance.labels[i] = dis.readUTF();
        GameBoard.instance.hints = new String[dis.readByte()];
        for (int i=0;i<GameBoard.instance.hints.length;i++) GameBoard.instance.hints[i] = dis.readUTF();
        GameBoard.instance.spriteIndices = new byte[dis.readByte()];
        // A single read may fill fewer bytes than the array holds; the rest would stay zero and
        // the stream would fall out of step with the layout.
        dis.read(GameBoard.instance.spriteIndices);
        GameBoard.instance.itemIds = new byte[dis.readByte()];
        dis.read(GameBoard.instance.itemIds);
        GameBoard.instance.levelThresholds = new int[dis.readByte()];
        for (int i=0;i<GameBoard.instance.levelThresholds.length;i++) GameBoard.instance.levelThresholds[i] = dis.readInt();
        GameBoard.instance.dropChance = new byte[dis.readByte()];
        dis.read(GameBoard.instance.dropChance);
        GameBoard.instance.lowThreshold = new byte[dis.readByte()];
        dis.read(GameBoard.instance.lowThreshold);
        GameBoard.instance.rangeThreshold = new byte[dis.readByte()];
        dis.read(GameBoard.instance.rangeThreshold);
        // Three-level table: a count of groups, then for each group a count of rows, then each row
        // as a length byte followed by its bytes.
        GameBoard.instance.offsets = new byte[dis.readByte()][][]; 
        for (int i=0;i<GameBoard.instance.offsets.length;i++) {
          byte dim = dis.readByte();
          GameBoard.instance.offsets[i] = new byte[dim][];
          for (int x=0;x<dim;x++) {
            GameBoard.instance.offsets[i][x] = new byte[dis.readByte()];
            dis.read(GameBoard.instance.offsets[i][x]);
          }
        }
        GameBoard.instance.offsetCounts = new byte[dis.readByte()];
        dis.read(GameBoard.instance.offsetCounts);
        GameBoard.instance.costs = new byte[dis.readByte()];
        dis.read(GameBoard.instance.costs);
        
      } else {
        // Skips the GameBoard section using the length read first; without this the Level fields
        // would be read from GameBoard bytes.
        dis.skip(skipBytes);
        
        Level.instance.title = dis.readUTF();
        Level.instance.names = new String[dis.readByte()];
        for (int i=0;i<Level.instance.names.length;i++) Level.instance.names[i] = dis.readUTF();
        Level.instance.flags = new byte[dis.readByte()];
        dis.read(Level.instance.flags);
        
        Level.instance.tileData = new byte[dis.readByte()][];
        for (int i=0;i<Level.instance.tileData.length;i++) {
	  Level.instance.tileData[i] = new byte[dis.readByte()];
	  dis.read(Level.instance.tileData[i]);
        }
        
        Level.instance.layerData = new byte[dis.readByte()][][]; 
        for (int i=0;i<Level.instance.layerData.length;i++) {
	  byte dim = dis.readByte();
	  Level.instance.layerData[i] = new byte[dim][];
	  for (int x=0;x<dim;x++) {
            Level.instance.layerData[i][x] = new byte[dis.readByte()];
            dis.read(Level.instance.layerData[i][x]);
	  }
        }
        
        Level.instance.zoneData = new byte[dis.readByte()];
        dis.read(Level.instance.zoneData);
        
        Level.instance.extraData = new byte[dis.readByte()];
        dis.read(Level.instance.extraData);
        
        Level.instance.monsterData = new byte[dis.readByte()][][]; 
        for (int i=0;i<Level.instance.monsterData.length;i++) {
	  byte dim = dis.readByte();
	  Level.instance.monsterData[i] = new byte[dim][];
	  for (int x=0;x<dim;x++) {
          Level.instance.monsterData[i][x] = new byte[dis.readByte()];
          dis.read(Level.instance.monsterData[i][x]);
	  }
        }
        
        Level.instance.labels = new String[dis.readByte()];
        for (int i=0;i<Level.instance.labels.length;i++) Level.instance.labels[i] = dis.readUTF();
      }
      
      // Any exception, including a missing resource, is swallowed, leaving whichever fields were
      // assigned before the failure.
      dis.close();
    } catch (Exception e){ }
  }
  
  /**
   * Returns a copy of the cached sprite for the given id, or null.
   */
  public static Sprite getFrame(int itemId) {
    // Returns a copy so callers can change its state without touching the cached sprite; the copy
    // is set to state 1 and made active.
    if (frames == null) return null;
    Sprite img = (Sprite)frames.get(new Integer(itemId));
    if (img == null) return null;
    Sprite clone = Sprite.copyOf(img);
    if (clone != null) { clone.setState(1); clone.setActive(true); }
    return clone;
  }
  
  /** Cached frame extraction for sprite cache */
  public static Sprite getFrameByKey (short spriteIndex) {
    // Unlike getFrame, this assumes frameCache has been created by buildFrameIndex, and the copy
    // is returned with its state unchanged.
    Short key = new Short(spriteIndex);
    Sprite cached = (Sprite)frameCache.get(key);
    if (cached == null) return null;
    Sprite copy = Sprite.copyOf(cached);
    return copy;
  }
  
  /**
   * Builds a sprite for each active object's type once per type, and fills shortBuffer and
   * byteBuffer in parallel: entry n holds the type key and weapon type of the nth active object,
   * duplicates included.
   */
  public static void buildFrameIndex() {
    if (frameCache == null) frameCache = new Hashtable();
    
    Sprite s = null;
    Vector keyVec = new Vector();
    Vector typeVec = new Vector();
    
    for (Enumeration en = activeObjects.elements(); en.hasMoreElements(); ) {
      Character o = (Character)en.nextElement();	
      
      if (o != null) {
        // The packed info is narrowed to a short, so types whose values differ only above 16 bits
        // share one cache key.
        Short currentElement = new Short((short)o.packedInfo);
        if (frameCache.get(currentElement)==null) {
          byte[] k = cache.get(currentElement)!=null ? (byte[]) cache.get(currentElement) : null;
          byte[][] kk = frameData.get(currentElement)!=null ? (byte[][]) frameData.get(currentElement) : null;
          byte[][] kkk = animTable.get(currentElement)!=null ? (byte[][]) animTable.get(currentElement) : null;
          // Only sprites that Sprite.create does not return as null are stored, so a failed type
          // is tried again on the next call.
          if ((s = Sprite.create((int)o.packedInfo, k, kkk, kk, true))!=null) frameCache.put(currentElement, s);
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
   * Rounds down to whole minutes, except that any time left under a minute reports 1, so 0 means
   * the deadline has passed. Example: 59000 ms gives 1, 150000 ms gives 2.
   */
  public static int getMinutesLeft() {
    long now = System.currentTimeMillis();
    long ms = deadlineMillis - now;
    if (ms<=0) return 0;
    else if (ms<60000) return 1;
    else return (int) (ms/60000);
  }
  
  private static void clearCaches() {
    cacheTable.clear();
    activeObjects.clear();
    indexTable = null;
    matrix = null;
    slotExtras = null;
    // effects gets a new table rather than being cleared, so anyone still holding the old table
    // keeps its contents.
    effects = new Hashtable();
  }
  
  public static Enumeration getObjects() {
    if (cacheTable == null) cacheTable = new Hashtable();
    return cacheTable.elements();
  }
  
  public static Entity[] getVisibleObjects(Hashtable activeObjects){
    Vector visible = new Vector();
    Enumeration objects = activeObjects.elements();
    
    while (objects.hasMoreElements()) {
      Entity object = (Entity) objects.nextElement();
      
      // Only objects with id 10000 or above count as visible. The parameter hides the static field
      // of the same name.
      if (object != null && object.id >= 10000) {
        visible.addElement(object);
      }
    }
    
    Entity[] result = new Entity[visible.size()];
    visible.copyInto(result);
        return result;
  }
  
  private static void registerObject(Entity obj) {
    if (cacheTable==null) cacheTable = new Hashtable();
    if (obj==null) return;
    // Registering the object whose id matches playerId also makes it the local player and the
    // screen's player.
    if (obj.id==playerId) {
      if (obj instanceof Character) localPlayer = (Character)obj;
      Screen.player = obj;
    }
    cacheTable.put(new Integer(obj.id), obj);	
  }
  
  /** Removes an object from the cache table */
  public static void removeObject(Entity obj) {
    // Also cancels deferred messages for this id so none are delivered to a removed object.
    cacheTable.remove(new Integer(obj.id));
    MessageQueue.cancelDeferred(obj.id);
  }
  
  /** Returns object by its id, or null. */
  public static Entity getObject(int index) {
    // The local player is returned even if it is missing from cacheTable.
    if (localPlayer != null && index == localPlayer.id) return localPlayer;
    if (cacheTable == null) cacheTable = new Hashtable();
    Entity obj = (Entity)cacheTable.get(new Integer(index));			
    if (obj != null) return obj;
    return null;
  }
  
  /**
   * Returns the keys of object types that have no image in cache, each shifted down by 5000. When
   * the counted size has reached cacheThreshold, it also rebuilds the three caches so they keep
   * only types still used by active or map objects, and recounts cacheBytes from what is kept.
   */
  private static short[] findUnusedCacheKeys() {
    Hashtable newCache = new Hashtable();
    if ( activeObjects == null ) return new short[0];
    boolean trim = false;
    // cacheBytes is only counted during a trim, so it starts from zero each time one happens.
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
      Entity o = (Entity)en.nextElement();
      
      if (o != null && o.packedInfo > 0) {
        
        Short currentElement = new Short((short)o.packedInfo);
        
        byte[] k = (byte[])cache.get(currentElement);				
        if (k != null) {
          
          // The newImageCache check makes a type shared by several objects count toward cacheBytes
          // only once.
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
          // Example: packedInfo 5012 with no cached image yields request key 12. Putting the key
          // into a table removes duplicates.
          Short missing = new Short((short)(o.packedInfo-5000));
          newCache.put(missing, missing);
        }
        
      }
      
    }	
    
    // Without a current map, the map objects are not scanned, no trimmed caches are installed and
    // no keys are returned, even if active objects were missing images.
    if (currentMap == null) return new short[0];
    if (currentMap.objects == null) return new short[0];
    
    for (int i = 0; i < currentMap.objects.length; i++) {
      Entity o = currentMap.objects[i];	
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
    
    
    // The new tables replace the old ones only after both passes, so entries used by map objects
    // but not by active objects are kept.
    if (trim) {
      cache = newImageCache;
      frameData = newframeData;
      animTable = newAnimationCache;
    }
    
    short[] indexes = new short[newCache.size()];
    int i=0;
    for (Enumeration en = newCache.keys(); en.hasMoreElements(); ) {  
      indexes[i] = ((Short)en.nextElement()).shortValue();  
      i++;
    }
    return indexes; 
  }
  
  /**
   * Disables every object of kind 1 and kind3 3 within two cells of the local player on both axes.
   * The local player must not be null when a map is set.
   */
  private static void triggerNearbyTraps() {
    BuildingSet m;
    if ((m = currentMap)==null) return;
    for (int a = 0; a < m.objects.length; a++) {
      MapObject o;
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
  
  /**
   * The player cannot act while a child, at tier 3, dead, or when closed is set together with a
   * special state or blocked.
   */
  public static boolean canAct() {
    if (localPlayer == null) return false;
    if (localPlayer.isChild()) return false;
    if (localPlayer.tier == 3) return false;
    boolean ac = isSpecialState() || blocked;
    if (localPlayer.isDead() || (closed && ac)) return false;
    return true;
  }
  
  /** Turns the object opposite to the given direction and builds its step, or returns null. */
  public static Step interactWith(MapObject object, byte direction) {
    Step path = null;
    if (object == null) return null;
    if (object.flagX == false) {
      int dir = -1;
      // Maps each direction to its opposite: 0 and 1 swap, and 2 and 3 swap. Unknown directions
      // leave -1.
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
      // When the result would be 2, meaning the input was 3, the mode is left unchanged. An
      // unknown direction passes -1 on to applyMode.
      if (dir != 2) object.applyMode((byte) dir);
    }
    
    if ((path = Step.buildTree(object))!=null) {
      if (object.bonusA != 0) {
        // An object with a bonus gives no step while in a special state for an owned object, even
        // though the tree was built.
        if (isSpecialState() && isOwnedByLocal()) return null;
      }
      if (object.kind3==3) object.disable();
    }
    
    return path;
  }
  
  
  /** Add a new entity or update an existing one if it already exists */
  public static void addOrUpdateObject(Entity o) {
    if (o == null) return;
    Entity existing = (Entity) cacheTable.get(new Integer(o.id));
    
    // A new object triggers prefetch request 16, plus 64 when it has a twin. An existing object
    // keeps its identity and copies over the incoming fields, so references held elsewhere stay
    // valid.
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
      // applyMode and setPacked are used instead of direct assignment, so any side effects of
      // those setters take place.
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
   * For objects with id 1000 or above, refId -1 means no group and refId equal to the object's own
   * id marks a group leader. Any other refId links the object as a child of that leader, and the
   * leader is turned into a self-parented group head.
   */
  public static void linkObjectGroups() {
    Entity parent = null;
    for (Enumeration e = cacheTable.elements(); e.hasMoreElements(); ) {
      Entity o = (Entity)e.nextElement();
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
          
          if (o.parent == null) {
            // A missing leader leaves the object without a parent until a later call finds it.
            parent = getObject(o.refId);
            if (parent != null) {
              o.parent = parent;
              if (parent.refId == -1) parent.refId = parent.id;
              if (parent.parent == null) parent.parent = parent;
              if (parent.children == null) parent.children = new Vector();
              if (!parent.children.contains(o)) parent.children.addElement(o);
            }
          }
        }
      }
    }
    
    // Second pass: a leader left with no children is made ungrouped again. This loop reads o
    // without a null check, unlike the first pass.
    for (Enumeration e = cacheTable.elements(); e.hasMoreElements(); ) {
      Entity o = (Entity)e.nextElement();
      if (o.parent == o && (o.children == null || o.children.isEmpty())) {
        o.parent = null;
      }
    }
    
  }
  
  /** Returns the grid position one step from (x, y) in the given direction */
  public static byte[] stepPosition(byte x, byte y, byte dir) {
    // Directions: 0 is +x, 1 is -x, 2 is +y, 3 is -y; other values leave the position unchanged.
    // Byte coordinates wrap, so 127 plus one gives -128.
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
  
  public static void addEffect(NpcTable special) {
    if (effects == null) effects = new Hashtable();
    effects.put(new Integer(special.id), special);
  }
  
  public static NpcTable getEffect(int index) {	
    if (effects == null) effects = new Hashtable();	
    NpcTable e = (NpcTable)effects.get(new Integer(index));		
    return e != null ? e : null;
  }
  
  public static Item3 getItem(int id) {
    Item3 item = null;
    String s = "";
    if (cache2 == null) {
      s = "(itemList=null)";
    } else if ((item = (Item3)cache2.get(new Integer(id))) == null) {
      s = id + "=(null)";
    }
    // Unknown ids never return null: a new item is created with a debug note recording why the
    // lookup failed.
    if (item == null) {
      item = Item3.create(id);
      item.debugInfo = s;
    }
    return item;	
    
  }
  
  private static void addSlot(Cell2 info) {
    if (info == null) return;
    if (itemList == null) itemList = new Vector();
    
    int slotIndex = -1;
    for (int i = 0; i < itemList.size(); i++) {
      Cell2 current = (Cell2)itemList.elementAt(i);
      if (current != null && current.baseId == info.baseId) {
        slotIndex = i;
        break;
      }
    }
    
    // An entry with the same baseId is replaced in place, keeping its list position; otherwise the
    // new entry is added at the end.
    if (slotIndex >= 0) {
      itemList.removeElementAt(slotIndex);
      itemList.insertElementAt(info, slotIndex);
      return;
    }
    
    itemList.addElement(info);
  } 
  
  private static void addItem(Item3 item) {
    if (cache2 == null) cache2 = new Hashtable(); 
    cache2.put(new Integer(item.id), item);
  }
  
  public static Item3 getItemAt(short position) {
    if (emptyList == null) return null;
    if (position >= 0 && position < emptyList.size())
      return (emptyList.elementAt(position)!=null) ? (Item3) emptyList.elementAt(position) : null;
    return null;
  }
  
  public static Vector getItemList() {
    if (emptyList == null) emptyList = new Vector();
    return emptyList;
  }
  
  /**
   * Maps a value to bands 1 to 8. Example: 15 gives 2, 4500 gives 5, 10000 or more gives 8;
   * negative values give 1.
   */
  public static byte getSizeCode(int sizeString) {
    if (sizeString <= 9) return 1;
    if (sizeString  <= 19) return 2;
    if (sizeString <= 99) return 3;
    if (sizeString <= 3999) return 4;
    if (sizeString <= 4999) return 5;
    if (sizeString <= 7999) return 6;
    if (sizeString <= 9999) return 7;
    
    return 8;
  }

public static Collector getItemTable() {
  if (localPlayer == null) return null;
  return localPlayer.info;
}

public static Item3 getItemById(short slot) {
  Collector t = getItemTable();
  if (t == null) return null;
  return t.getItem(slot);
}

/**
 * Raises, capped at 99, every slot requirement count whose stat matches;
 * returns how many slots were changed.
 */
public static int applyStatBonus(Entity obj, int stat, int bonusValue) {
  // -3 signals no object or no slot table; otherwise the count of slots where at least one
  // requirement changed.
  if (obj == null) return -3;
  if (NpcTable.slots==null) return -3;
  
  int totalApplied = 0;
  
  for (int i=0;i<NpcTable.slots.length;i++) {
    NpcTable n = NpcTable.slots[i];
    if (n!=null) {
      
      // Process this specific NPC Table instance
      int res = -3;
      NpcTable npcInst = n;
      if (npcInst == null) {
        res = -3;
      } else {
        boolean modified = false;
        
        // Apply bonus to Req1 if it matches the stat
        if (npcInst.requirementOneLevel == stat) {
          int newVal = npcInst.requirementOneCount + bonusValue;
          if (newVal > 99) newVal = 99; // Cap at 99
          // Only the upper end is capped. A negative bonus can push the count below zero, and
          // values below -128 wrap when cast to a byte.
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

}
