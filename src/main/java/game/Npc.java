/*
 * Holds one NPC read from a stream, with its display texts, mission ids and home tile, and drives
 * its idle behaviour on each tick. readNpcs fills the records. update then runs queued Control
 * tasks one at a time, starts a mission event when a kind-3 NPC finishes a task next to the
 * player, and plans short random walks around the home tile after an idle wait. pause and the
 * waitTicks countdown take the NPC out of play for a while and then return it. The static has*
 * checks tell whether optional groups of texts are present.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import game.map.GameMap;

public final class Npc extends PlayerInfo
{
  public static final Npc EMPTY = new Npc();
  /**
   * Kind read from the record, -1 until then; only kind 3 can start a mission event in update.
   */
  private byte kind5 = -1;

  public final byte getKind() {
    return this.kind5;
  }

  /**
   * Pending Control tasks; update runs only the first and drops it once it reports completion.
   */
  private Vector tasks = null;
  private boolean idle = true;
  public Vector conditions = new Vector();

  public String name2 = "";
  public short level = 0;
  /**
   * The -1 defaults make hasImage fail until offsets are read.
   */
  public short offsetX = -1;
  public short offsetY = -1;
  public String tileName = "";
  public short rank2 = 0;
  public String titleText = "";
  public short classId = 0;
  public String nameText = "";

  public String keyText = "";
  public String valueText = "";
  public String hintText = "";
  public short speed = 0;

  public byte mood = 0;
  public short range = 0;
  public byte phase = 0;

  public short timeout = 0;
  public byte group2 = 0;

  /**
   * Mission ids linked to this NPC; they come from the full record or, when bit 0x2 is read, are
   * replaced by the ids of the parsed missions.
   */
  private short[] pathIds;

  /**
   * Only mode 1 lets update plan random walks; rangeX and rangeY limit how far each step may go
   * from the home tile.
   */
  private byte mode2 = 0;
  private short rangeX = 0;
  private short rangeY = 0;

  /**
   * Home tile, copied from the tile in the record; walk limits are measured from here, not from
   * the current tile.
   */
  public int tileX2 = 0;
  public int tileY2 = 0;

  /**
   * Time in milliseconds when the last walk ended or was planned; idleWait is the wait before the
   * next walk, -1 until drawn.
   */
  private long lastActionTime = 0L;
  private int idleWait = -1;

  private boolean active = true;
  public boolean visible = false;

  /**
   * Checks each mission id with Mission.isFinished and Mission.isAccepted. It returns 1 at the
   * first id that is finished but not accepted, 0 if some id is neither and no such id follows,
   * and 2 otherwise, including when there are no ids. For id A (neither) then id B (finished
   * only), it sets 0 at A and then returns 1 at B.
   */
  public final int getPathType()
  {
    if ((this.pathIds != null) && (this.pathIds.length > 0)) {
      int i = 2;
      int k = this.pathIds.length; for (int j = 0; j < k; j++) {
        short l = this.pathIds[j];
        boolean flag = Mission.isFinished(l);
        boolean flag1 = Mission.isAccepted(l);
        if (flag) {
          if (flag1) {
            continue;
          }
          return 1;
        }
        if (flag1)
          continue;
        i = 0;
      }

      return i;
    }
    return 2;
  }

  public final boolean isActive() {
    return this.active;
  }

  /**
   * Also shows or hides the sprite; before the sprite exists only the flag changes, and
   * createNpcSprite applies it later.
   */
  public final void setActive(boolean paramBoolean) {
    this.active = paramBoolean;

    if (this.appearance != null)
      this.appearance.setVisible(paramBoolean);
  }

  /**
   * The task list is created here so update never finds it null.
   */
  public Npc() {
    this.mode = 0;
    this.tasks = new Vector();
  }

  /**
   * True when there are mission ids but the number of parsed missions differs from the number of
   * ids; reading bit 0x2 skips null missions, leaving an id of 0 and one fewer condition.
   */
  public final boolean hasPendingConditions()
  {
    if (this.pathIds == null)
      return false;
    if (this.pathIds.length <= 0)
      return false;
    if (this.conditions.size() == this.pathIds.length)
      return false;
    return true;
  }

  /**
   * Shares, not copies, the other NPC's id array and condition list, so changes to the list's
   * contents are seen by both; a null source leaves this NPC unchanged.
   */
  public final void copyFrom(Npc paramNpc)
  {
    if (paramNpc == null)
      return;
    this.pathIds = paramNpc.pathIds;
    this.conditions = paramNpc.conditions;
  }

  /**
   * Flag bit 0x1 reads the full record and bit 0x2 reads the attached missions; either bit may be
   * set alone. An IOException is printed and rethrown, so a half-read NPC is never stored and no
   * further records are read.
   */
  public static Npc[] readNpcs(DataInputStream paramDataInputStream, byte paramByte, boolean paramBoolean)
    throws IOException
  {
    // The count is a signed short; records are read in order, and each NPC is stored only after
    // its whole record is read.
    Npc[] arrayOfNpc = new Npc[paramDataInputStream.readShort()];
    for (int i = 0; i < arrayOfNpc.length; i++) {
      Npc localNpc = new Npc();
      byte b = 0;
      byte b1 = paramByte; DataInputStream localDataInputStream = paramDataInputStream; Npc localNpc1 = localNpc;
      try {
        localNpc1.playerId = localDataInputStream.readShort();
        // bit 0x1: full record
        if ((b1 & 0x1) != 0) {
          localNpc1.name = localDataInputStream.readUTF();
          localNpc1.mode = localDataInputStream.readByte();
          localNpc1.tileX = localDataInputStream.readByte();
          localNpc1.tileY = localDataInputStream.readByte();
          // Tile coordinates become world positions at 24 pixels per tile, so tile 3 gives 72.
          localNpc1.worldX = (localNpc1.tileX * 24);
          localNpc1.worldY = (localNpc1.tileY * 24);
          // These bytes are read and discarded so the fields that follow are read at their own
          // positions.
          localDataInputStream.readByte();
          b = 0;
          localNpc1.packedLook = localDataInputStream.readShort();
          localNpc1.kind5 = localDataInputStream.readByte();
          localNpc1.active = (localDataInputStream.readByte() == 1);
          localDataInputStream.readByte();
          localNpc1.idle = (localDataInputStream.readByte() == 1);

          localNpc1.visible = localDataInputStream.readBoolean();
          localNpc1.mode2 = localDataInputStream.readByte();
          localNpc1.rangeX = localDataInputStream.readByte();
          localNpc1.rangeY = localDataInputStream.readByte();

          localNpc1.rank2 = localDataInputStream.readShort();
          localNpc1.classId = localDataInputStream.readShort();
          if (localNpc1.classId == 21) {
            GameWorld.needLoad = true;
          }
          localNpc1.level = localDataInputStream.readShort();
          localNpc1.offsetX = localDataInputStream.readByte();
          localNpc1.offsetY = localDataInputStream.readByte();

          localNpc1.speed = localDataInputStream.readShort();
          localNpc1.mood = localDataInputStream.readByte();
          localNpc1.range = localDataInputStream.readShort();
          localNpc1.phase = localDataInputStream.readByte();
          localNpc1.timeout = localDataInputStream.readShort();
          localNpc1.group2 = localDataInputStream.readByte();
          localNpc1.name2 = localDataInputStream.readUTF();
          localNpc1.tileName = localDataInputStream.readUTF();
          localNpc1.titleText = localDataInputStream.readUTF();
          localNpc1.nameText = localDataInputStream.readUTF();
          localNpc1.keyText = localDataInputStream.readUTF();
          localNpc1.valueText = localDataInputStream.readUTF();
          localNpc1.hintText = localDataInputStream.readUTF();
          // b is 0 here, so the id list always follows the texts: a byte count, then one short per
          // id.
          if (b == 0) {
            byte b3 = localDataInputStream.readByte();
            localNpc1.pathIds = new short[b3];
            for (byte b5 = 0; b5 < b3; b5 = (byte)(b5 + 1)) {
              localNpc1.pathIds[b5] = localDataInputStream.readShort();
            }
          }

          Npc localNpc2 = localNpc1;
          // The look value picks the variant: 1 to 7999 gives 3, 8000 to 8999 gives 2, and 9000
          // and above gives 5, while 0 or less keeps the inherited value. Any nonzero variant
          // makes update return early until the sprite loader sets it to 0.
          if (localNpc2.packedLook > 0) {
            if (localNpc2.packedLook < 8000)
              localNpc2.variant = 3;
            else if (localNpc2.packedLook < 9000)
              localNpc2.variant = 2;
            else {
              localNpc2.variant = 5;
            }
          }

          localNpc2.setState(localNpc2.stance);
          // Applies the flag read from the record to the sprite, if there is one.
          localNpc2.setActive(localNpc2.active);
          localNpc2.tileX2 = localNpc2.tileX;
          localNpc2.tileY2 = localNpc2.tileY;
        }

        // bit 0x2: attached missions
        if ((b1 & 0x2) != 0) {
          // A null mission leaves its id slot at 0 and adds no condition.
          byte b2 = localDataInputStream.readByte();
          localNpc1.pathIds = new short[b2];
          for (byte b4 = 0; b4 < b2; b4 = (byte)(b4 + 1)) {
            Mission localMission = GameWorld.parseMission(localDataInputStream);
            if (localMission != null) {
              localNpc1.pathIds[b4] = localMission.missionId;
              GameWorld.addMission(localMission);
              localNpc1.conditions.addElement(localMission);
            }
          }
        }
      } catch (IOException localIOException) {
        localIOException.printStackTrace();
        throw localIOException;
      }

      arrayOfNpc[i] = localNpc;
    }
    return arrayOfNpc;
  }

  /**
   * Takes the NPC out of play for 1000 update ticks, hidden, inactive and not idle; update counts
   * the ticks down and then restores it.
   */
  public final void pause()
  {
    setActive(false);
    this.idle = false;
    this.waitTicks = 1000;
  }

  /**
   * -1 means no countdown is running.
   */
  private short waitTicks = -1;

  /**
   * Nothing happens while the sprite is pending (variant not 0), while paused, while not idle or
   * while a game event runs. Otherwise one queued task is run, or, when none is queued, a walk may
   * be planned.
   */
  public final void update() {
    if (this.variant != 0)
      return;
    if (this.waitTicks > 0)
    {
      this.waitTicks = (short)(this.waitTicks - 1);
      if (this.waitTicks <= 0) {
        setActive(true);
        this.idle = true;
      }
      return;
    }if (!this.idle)
      return;
    if (GameEvent.current != null)
      return;
    boolean bool = true;
    if (!this.tasks.isEmpty()) {
      Control localControl = (Control)this.tasks.elementAt(0);
      byte b = localControl.execute();
      // A task reports 1 when it has finished; only then is it removed and the mission check made.
      if (b == 1) {
        this.tasks.removeElementAt(0);
        Npc localNpc1 = this;
        int i;
        if ((GameEvent.current == null) && ((!GameWorld.player.isFollower()) && (GameWorld.player.rank != 3) && (!GameWorld.player.isBusy())))
        {
          // Both the NPC and the player must sit exactly on the 24-pixel tile grid, so the check
          // only fires between moves. A Manhattan distance of at most 1 then means the same or a
          // neighbouring tile: player at (4,5) and NPC at (5,5) gives 1.
          if ((localNpc1.kind5 == 3) && (localNpc1.worldX % 24 == 0) && (localNpc1.worldY % 24 == 0) && (GameWorld.player.worldX % 24 == 0) && (GameWorld.player.worldY % 24 == 0))
          {
            i = Math.abs(GameWorld.player.tileX - localNpc1.tileX) + Math.abs(GameWorld.player.tileY - localNpc1.tileY);
            if (i <= 1)
            {
              GameEvent.current = GameEvent.createMissionEvent(localNpc1);
              if ((GameEvent.current != null) && (localNpc1.kind5 == 3)) {
                // Pausing keeps the NPC from walking off while the event runs.
                localNpc1.pause();
              }
            }
          }
        }
      }

      // Restarts the idle wait from the end of the walk.
      if (this.tasks.isEmpty()) {
        Npc localNpc2 = this;
        localNpc2.lastActionTime = System.currentTimeMillis();
      }
      // A tick that ran a task plans no new walk.
      bool = false;
    }
    if (!bool)
      return;
    Npc localNpc3 = this;
    // The idle wait, between 2 and 5 seconds, is drawn once per walk.
    if (this.idleWait < 0)
      this.idleWait = GameText.random(2, 5) * 1000;
    int i = this.idleWait;
    if ((localNpc3.active) && (localNpc3.idle) && (localNpc3.mode2 == 1))
    {
      // A walk starts only after idleWait milliseconds since the last walk and only while the NPC
      // is in view; out of view the timer is left alone, so a walk follows soon after the NPC
      // comes into view.
      if (System.currentTimeMillis() - localNpc3.lastActionTime >= i)
      {
        if (GameMap.isEntityInView(localNpc3)) {
          GameMap localGameMap = GameWorld.map;

          // Tracks the planned end tile of the walk so far, starting from the current tile.
          byte[] arrayOfByte1 = { localNpc3.tileX, localNpc3.tileY };

          byte[] arrayOfByte2 = null;

          // queue a short random walk inside the home area
          int steps = GameText.random(2, 5);
          for (int b = 0; b < steps; b++) {
            byte b1 = (byte)GameText.random(0, 3);
            arrayOfByte2 = GameWorld.moveDirection(arrayOfByte1[0], arrayOfByte1[1], b1);
            byte b2 = arrayOfByte2[0];
            byte b3 = arrayOfByte2[1];
            // A step that goes off the map, onto a blocked tile, or farther than rangeX/rangeY
            // from home is skipped and not retried, so a walk can be shorter than drawn or empty.
            // With home (5,5) and rangeX 2, a step to column 8 is rejected.
            if ((b2 < 0) || (b2 >= localGameMap.getMapWidth()) || (b3 < 0) || (b3 >= localGameMap.getMapHeight()) || (!localGameMap.isCrossable(b2, b3)))
            {
              continue;
            }

            int j = Math.abs(arrayOfByte2[0] - localNpc3.tileX2);
            int k = Math.abs(arrayOfByte2[1] - localNpc3.tileY2);
            if ((j > localNpc3.rangeX) || (k > localNpc3.rangeY)) {
              continue;
            }

            arrayOfByte1 = arrayOfByte2;

            // A turn task comes first only when the direction differs from the NPC's stance.
            if (b1 != localNpc3.stance) {
              Control localControl1 = Control.newDirectOp(b1, localNpc3.playerId);
              localNpc3.tasks.addElement(localControl1);
            }

            Control localControl2 = Control.newMoveInOp(b1, localNpc3.playerId);
            localControl2.amount = 3;
            localNpc3.tasks.addElement(localControl2);
          }

          // Setting idleWait to -1 draws a new wait before the next walk.
          Npc localNpc4 = localNpc3;
          localNpc4.lastActionTime = System.currentTimeMillis();
          localNpc4.idleWait = -1;
        }
      }
    }
  }

  /**
   * True only when both the key and the value texts are non-blank.
   */
  public static boolean hasTexts(Npc paramNpc) {
    if ((paramNpc.keyText == null) || ("".equals(paramNpc.keyText.trim())))
      return false;
    if ((paramNpc.valueText == null) || ("".equals(paramNpc.valueText.trim()))) {
      return false;
    }
    return true;
  }

  public static boolean hasConditions(Npc paramNpc) {
    if (paramNpc == null)
      return false;
    if ((paramNpc.conditions == null) || (paramNpc.conditions.size() == 0))
      return false;
    return true;
  }

  /**
   * An image needs a positive level, offsets of 0 or more and a non-blank tile name; the -1
   * default offsets fail this check.
   */
  public static boolean hasImage(Npc paramNpc) {
    if (paramNpc == null)
      return false;
    if ((paramNpc.level <= 0) || (paramNpc.offsetX < 0) || (paramNpc.offsetY < 0))
    {
      return false;
    }if ((paramNpc.tileName == null) || ("".equals(paramNpc.tileName.trim()))) {
      return false;
    }
    return true;
  }

  /**
   * A quest needs a positive rank and a non-blank title.
   */
  public static boolean hasQuest(Npc paramNpc) {
    if (paramNpc == null)
      return false;
    if (paramNpc.rank2 <= 0)
      return false;
    if ((paramNpc.titleText == null) || ("".equals(paramNpc.titleText.trim()))) {
      return false;
    }
    return true;
  }

  /**
   * A class name needs a positive class id and a non-blank name text.
   */
  public static boolean hasClassName(Npc paramNpc) {
    if (paramNpc == null)
      return false;
    if (paramNpc.classId <= 0)
      return false;
    if ((paramNpc.nameText == null) || ("".equals(paramNpc.nameText.trim()))) {
      return false;
    }
    return true;
  }
}
