/*
 * Loads game resources on one worker thread in small steps so callers never block: map tile
 * images, sprites for NPCs, buildings and single models, and a payment result check. Callers set
 * work bits through requestWork, which fills the matching queue and wakes the thread. run then
 * calls doWork again and again; each call does at most one unit of work and clears a bit once that
 * bit's work is done. Work bits are kept in pendingFlags, and requestWork and doWork both lock the
 * instance monitor. Map progress is published in the static progress field, which reaches 101 once
 * the map is done.
 */
package game;

import java.util.Hashtable;
import java.util.Vector;

import anim.Sprite;
import game.map.ActorView;
import game.map.GameMap;
import game.map.SpriteData;
import mi.MainMidlet;
import pay.PayForm;

public final class BackgroundLoader
  implements Runnable
{
  private int pendingFlags = 0;
  /**
   * Created when the class is initialized, and its constructor starts the worker thread, so the
   * thread runs from the first use of this class.
   */
  public static BackgroundLoader instance = new BackgroundLoader();

  public boolean running = true;
  /**
   * True only while the worker is inside wait(), so wakeUp calls notify only when a thread is
   * waiting.
   */
  private boolean waiting = false;
  /**
   * loadStep counts the tile images loaded so far for the current map, and loadTotal is how many
   * there are to load; a map request (bit 0x2) resets both.
   */
  private static int loadStep = 0;
  private static int loadTotal = 0;

  /**
   * Map loading progress: 10 on request, rising with each tile, 100 near the end, and 101 once
   * done or when there is no map.
   */
  public static int progress = 0;

  private Vector npcQueue = new Vector();
  private Vector buildingQueue = new Vector();
  private Vector spriteQueue = new Vector();

  public BackgroundLoader()
  {
    Thread localThread = new Thread(this);
    localThread.start();
  }

  public final synchronized void wakeUp() {
    if (this.waiting)
      notify();
  }

  /**
   * Only the first of bits 0x2, 0x4, 0x8 and 0x10 in the else-if chain gets its preparation, yet
   * every bit passed in is added to pendingFlags; bit 0x20 needs no preparation. Holding the
   * instance lock keeps this method from changing queues while doWork is partway through a step.
   */
  public static synchronized void requestWork(int paramInt, PlayerInfo paramPlayerInfo)
  {
    if (instance == null)
      return;
    synchronized (instance) {
    GameMap localGameMap = null;
    if ((paramInt & 0x2) != 0) {
      localGameMap = GameWorld.map;
      loadStep = 0;
      if ((localGameMap != null) && (localGameMap.tileIds != null)) {
        loadTotal = localGameMap.tileIds.length;
        progress = 10;
      }
    } else if ((paramInt & 0x4) != 0) {
      BackgroundLoader localBackgroundLoader = instance;
      Object localObject;
      if ((localGameMap = GameWorld.map) != null) {
        // The queue is rebuilt on each request from entities that have a look value but no sprite
        // yet, so repeated requests do not queue an NPC twice.
        localBackgroundLoader.npcQueue.removeAllElements();
        for (int i = 0; i < localGameMap.entities.length; i++) {
          localObject = localGameMap.entities[i];
          if ((localObject != null) && (((PlayerInfo)localObject).packedLook > 0) && (((PlayerInfo)localObject).appearance == null))
          {
            localBackgroundLoader.npcQueue.addElement(new Integer(((PlayerInfo)localObject).playerId));
          }
        }
      }
    } else if ((paramInt & 0x8) != 0) {
      instance.queueBuildings();
    } else if ((paramInt & 0x10) != 0) {
      PlayerInfo localPlayerInfo = paramPlayerInfo;
      if (paramPlayerInfo != null) {
        // Variant 2 marks the model as waiting for its sprite; createMonsterSprite sets it back to
        // 0.
        localPlayerInfo.variant = 2;
        instance.spriteQueue.addElement(new Integer(localPlayerInfo.playerId));
      }
    }

    instance.pendingFlags |= paramInt;
    instance.wakeUp();
    }
  }

  public final void run()
  {
    while (this.running) {
      while ((this.pendingFlags == 0) && 
        (this.running)) {
        try {
          synchronized (this) {
            this.waiting = true;
            // Rechecked under the lock so that a request made between the outer check and this
            // point is not missed by going into wait.
            if (this.pendingFlags == 0)
              wait();
            this.waiting = false;
          }
        }
        catch (Exception localException) {
        }
      }
      if (this.running) {
        if (this.pendingFlags == 0)
          continue;
        int i = doWork();
        // Unfinished map loading (2) yields and carries on at once; every other result, 0
        // included, sleeps 30 ms before the next step.
        if (i == 2) {
          Thread.yield();
        } else {
          long l = 30L;
          try { Thread.sleep(l); } catch (Exception localException1) {
          }
        }
      }
    }
  }

  // Returns the flag whose work is still unfinished, or 0 when all pending work is done.
  private synchronized int doWork() {
    // Work is served in a fixed order: map tiles, payment result, model sprites, NPC sprites,
    // buildings. Returning early on an unfinished bit keeps the later bits waiting until it
    // clears. XOR clears each bit here because the bit is known to be set.
    if ((this.pendingFlags & 0x2) != 0) {
      boolean bool = true;
      GameMap localGameMap = GameWorld.map;
      if (localGameMap == null) {
        GameText.debug("workLoadMapPalette, null map");
        progress = 101;

        GameMap.fallbackData = null;
      } else {
        // The fallback package data is loaded once per map and released when loading ends, so it
        // stays in memory only while tiles are being read.
        if (GameMap.fallbackData == null) {
          GameMap.fallbackData = GameWorld.loadPackageData2("/m/", GameMap.mapNames);
        }

        // One tile image is loaded per call; loadStep picks which one.
        localGameMap.loadTileImage(loadStep);
        loadStep = loadStep + 1;
        if (loadStep >= loadTotal)
        {
          // After the last tile the object groups are built, and the shared data is dropped before
          // garbage collection is requested.
          localGameMap.staticObjects = localGameMap.buildObjectGroups();

          bool = true;

          GameMap.fallbackData = null;
          progress = 101;
          System.gc();
        }
        else {
          if (loadTotal == 0)
            progress = 101;
          else {
            // Integer division: with 8 tiles each step adds 10, so progress goes 20, 30 and so on,
            // and is forced to 100 when loadStep reaches 7; the next call loads the last tile and
            // sets 101. With 100 tiles, 80/100 is 0, so progress stays at 10 until it jumps to
            // 100.
            progress += 80 / loadTotal;
            if (loadStep >= loadTotal - 1) {
              progress = 100;
            }
          }
          bool = false;
        }
      }

      if (!bool) {
        return 2;
      }

      this.pendingFlags ^= 2;
    }

    if ((this.pendingFlags & 0x20) != 0) {
      boolean bool = true;
      String str = PayForm.getResult();
      // A null or non-blank result is parsed; a blank one clears the bit without any message.
      if ((str == null) || (!"".equals(str.trim())))
      {
        int j = GameText.parseInt(str, -99);
        // A parsed 0 means no result yet, so the bit stays set and the check runs again on a later
        // step.
        if (j != 0)
        {
          // A positive value shows text 1016 with the raw result put in its placeholder.
          if (j > 0)
          {
            MainMidlet.gameCanvas.showMessage(GameText.getText(0), TextResources.fillPlaceholder(GameText.getText(1016), str), true);
          }
          else if (j < 0) {
            String str2 = PayForm.getServiceId();
            int k = GameText.parseInt(str2, -99);
            // When the result is negative and the service id is negative too, texts 703 and 387
            // are shown followed by the id; otherwise the service id and the result go to
            // handlePayResult.
            if (k < 0) {
              MainMidlet.gameCanvas.showMessage(GameText.getText(0), new StringBuffer().append(GameText.getText(703)).append(GameText.getText(387)).append(":").append(str2).toString(), true);
            }
            else
            {
              MainMidlet.gameCanvas.handlePayResult(k, j);
            }

          }
        } else {
          bool = false;
        }
      }

      if (!bool)
      {
        return 32;

      }

      this.pendingFlags ^= 32;
    }

    if ((this.pendingFlags & 0x10) != 0) {
      boolean bool = this.createMonsterSprite();
      if (!bool) {
        return 16;
      }

      this.pendingFlags ^= 16;
    }

    if ((this.pendingFlags & 0x4) != 0) {
      boolean bool = this.createNpcSprite();
      if (!bool) {
        return 4;
      }

      this.pendingFlags ^= 4;
    }

    if ((this.pendingFlags & 0x8) != 0) {
      boolean bool = this.createBuildingSprite();
      if (!bool) {
        return 8;
      }

      this.pendingFlags ^= 8;
    }

    return 0;
  }

  /**
   * Takes one model id from the front of spriteQueue and gives that model a sprite, returning true
   * only when the queue is empty afterwards. The id is removed before the lookup, so a missing
   * model is dropped and the false result keeps bit 0x10 set for the next id.
   */
  private boolean createMonsterSprite()
  {
    boolean bool = false;
    int j = -1;
    if (this.spriteQueue.size() <= 0)
      return true;
    Integer localInteger = (Integer)this.spriteQueue.elementAt(0);
    if (localInteger != null)
      j = localInteger.intValue();
    this.spriteQueue.removeElementAt(0);
    PlayerInfo localPlayerInfo = GameWorld.getModel(j);
    if (localPlayerInfo == null) {
      return false;
    }

    if (localPlayerInfo.appearance == null) {
      Sprite localSprite = null;
      Hashtable localHashtable;
      PlayerInfo[] arrayOfPlayerInfo;
      // reuse the sprite of a random loaded model when enough are available
      if (((localHashtable = GameWorld.models) != null) && ((arrayOfPlayerInfo = GameWorld.getPlayerModels(localHashtable)).length > 20))
      {
        int k = GameText.random(0, arrayOfPlayerInfo.length - 1);
        if (arrayOfPlayerInfo[k] != null)
        {
          localSprite = Sprite.cloneWithPath(arrayOfPlayerInfo[k].appearance, "/ani/", true);
        }
      }

      // With no clone available, the model builds its own sprite.
      if (localSprite == null)
      {
        localSprite = localPlayerInfo.buildAppearance(false);
      }

      localPlayerInfo.appearance = localSprite;

      localPlayerInfo.setState(localPlayerInfo.stance);
    }

    // Variant 0 clears the mark that requestWork set.
    localPlayerInfo.variant = 0;

    if (this.spriteQueue.size() <= 0) {
      bool = true;
    }

    return bool;
  }

  /**
   * Pops one column/row pair, finds the building near that position and loads its view sprite,
   * then refreshes the sprite data and the frame. It returns true only once the queue is empty; a
   * missing building is dropped and gives false.
   */
  private boolean createBuildingSprite()
  {
    boolean bool = false;
    ActorView localActorView1 = null;
    int j = -1;
    if (this.buildingQueue.size() <= 0) {
      return true;
    }
    byte[] arrayOfByte = (byte[])this.buildingQueue.elementAt(0);
    GameMap localGameMap = GameWorld.map;
    if ((arrayOfByte != null) && (localGameMap != null)) {
      j = arrayOfByte[0];
      int k = arrayOfByte[1];
      localActorView1 = localGameMap.findBuildingNear(j, k);
    }

    this.buildingQueue.removeElementAt(0);
    if ((localActorView1 == null) || (localActorView1.sprite == null)) {
      GameText.debug("workCreateBuildingSprite, building is null");
      return false;
    }

    SpriteData localSpriteData;
    (localSpriteData = localActorView1.sprite).view = Sprite.loadBuildingNpcSprite(localSpriteData.id, localSpriteData.kind, GameMap.buildMapId(localSpriteData.id, localSpriteData.kind));
    localSpriteData.refresh();
    localActorView1.updateFrame();

    if (this.buildingQueue.size() <= 0) {
      bool = true;
    }

    return bool;
  }

  /**
   * Pops one entity id, finds that NPC on the current map and builds its sprite from the data,
   * frame and frame-set tables in GameWorld, then marks it ready with variant 0. It returns true
   * only once the queue is empty.
   */
  private boolean createNpcSprite()
  {
    boolean bool = false;
    Npc localNpc1 = null;
    int j = -1;
    if (this.npcQueue.size() <= 0) {
      return true;
    }
    Integer localInteger = (Integer)this.npcQueue.elementAt(0);
    if (localInteger != null)
      j = localInteger.intValue();
    GameMap localGameMap;
    if ((localGameMap = GameWorld.map) != null) {
      localNpc1 = localGameMap.findEntityById(j, false);
    }
    this.npcQueue.removeElementAt(0);
    if (localNpc1 == null) {
      GameText.debug("workCreateNpcSprites, npc is null");
      return false;
    }

    // The lookups use a Short key made from the look value narrowed to 16 bits.
    Short localShort = new Short((short)localNpc1.packedLook);
    byte[] arrayOfByte = (byte[])GameWorld.spriteData.get(localShort);

    byte[][] arrayOfByte1 = (byte[][])GameWorld.spriteFrames.get(localShort);
    byte[][] arrayOfByte2 = (byte[][])GameWorld.spriteFrameSets.get(localShort);

    Sprite localSprite = Sprite.loadNpcSprite(localNpc1.packedLook, arrayOfByte, arrayOfByte2, arrayOfByte1);

    localNpc1.appearance = localSprite;

    localNpc1.setState(localNpc1.stance);

    // Reapplies the stored active flag so the new sprite gets the matching visibility, which
    // setActive could not set while the sprite was null.
    localNpc1.setActive(localNpc1.isActive());
    localNpc1.variant = 0;

    if (this.npcQueue.size() <= 0) {
      bool = true;
    }

    return bool;
  }

  /**
   * Rebuilds buildingQueue from every map object whose sprite data has no view yet, storing its
   * column and row as bytes; nothing is queued when there is no map or no object grid.
   */
  private final void queueBuildings() {
    GameMap localGameMap;
    if ((localGameMap = GameWorld.map) == null)
      return;
    if (localGameMap.objects == null)
      return;
    this.buildingQueue.removeAllElements();
    int i = localGameMap.objects.length;
    for (int j = 0; j < i; j++) {
      int k = localGameMap.objects[j].length;
      for (int l = 0; l < k; l++) {
        ActorView localActorView = localGameMap.objects[j][l];
        if (localActorView == null)
          continue;
        SpriteData localSpriteData = localActorView.sprite;

        if ((localSpriteData == null) || (localSpriteData.view != null))
          continue;
        byte[] arrayOfByte = { localSpriteData.col, localSpriteData.row };

        this.buildingQueue.addElement(arrayOfByte);
      }
    }
  }
}
