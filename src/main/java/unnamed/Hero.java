package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A character on the tile map, loaded from stream data.
 * Manages random roaming, queued commands and attached slots.
 */
public final class Hero extends Unit2 {

  /**
   * Shared default instance built with the no-argument constructor.
   */
  public static final Hero EMPTY = new Hero();

  public byte kind3 = -1; //NPC state code

  private Vector pending = new Vector();

  private boolean idle = true;

  public Vector members = new Vector();

  public short teleportMap = 0;

  public short teleportX = -1;

  public short teleportY = -1;

  public String teleportLabel = "";

  public short battleGroup = 0;

  public String battleLabel = "";

  public short functionCode = 0;

  public String functionLabel = "";

  public String talkLabel = "";

  public String talkText = "";

  public String questListLabel = "";

  public short bonusB = 0;

  public byte tierA = 0;

  public short bonusC = 0;

  public byte tierB = 0;

  public short bonusD = 0;

  public byte tierC = 0;

  public int posX = 0;

  public int posY = 0;
  private short[] slotIds;
  private byte roams = 0; //movement permission code
  
  private short roamRangeX = 0; //horizontal roaming radius
  private short roamRangeY = 0; //vertical roaming radius
  
  private long lastMoveTime = 0L; //timestamp of last movement

  private int roamDelay = -1; //current wait before roaming, -1 when not yet chosen
  
  private boolean enabled = true; //state toggle
  
  public boolean showsName = false;

  // High nibble of the state byte: drawn as a coloured level marker when above 0.
  public byte colorIndex = 0;

  // Name label shown above the hero when showsName is set; built by readAll from questListLabel.
  public MessageBox nameSprite = null;
  
  private short cooldown = -1; //ticks until re-enabled

  /**
   * Determines readiness state based on attached slot flags.
   * Returns 1 if an active slot is not marked, 0 if a slot is neither active nor marked, and 2 otherwise.
   * @return Readiness status code.
   */
  public final int getReadiness() {
    // Without attached slots the hero counts as fully done and reports 2.
    if(this.slotIds != null && this.slotIds.length > 0) {
      int result = 2;
      int len = this.slotIds.length;
      
      for (int i = 0; i < len; i++) {
        short slotId = this.slotIds[i];
        boolean isFlagged = Slot.isFlagged(slotId);
        boolean isMarked = Slot.isMarked(slotId);

        if(isFlagged){
          if(!isMarked){
            // An active but unmarked slot wins immediately, regardless of the remaining slots.
            return 1;
          }
        } else {
          if(!isMarked){
            result = 0;
          }
        }
      }
      return result;
    }
    return 2;
  }

  /**
   * Checks if this Hero is currently active.
   * @return True if enabled, false otherwise.
   */
  public final boolean isEnabled() {
    return this.enabled;
  }

  /**
   * Toggles the active state of this Hero.
   * @param on True to enable, false to disable.
   */
  public final void setEnabled(boolean on) {
    this.enabled = on;
    if(this.frame != null){
      this.frame.setVisible(on);
    }
  }

  public Hero() {
    this.kind = 0;
  }

  /**
   * Checks if the loaded members do not match the attached slot IDs.
   * @return True if slot IDs exist and their count differs from the member count, false otherwise.
   */
  public final boolean isPartial() {
    if(this.slotIds == null){
      return false;
    }
    if(this.slotIds.length <= 0){
      return false;
    }
    if(this.members.size() == this.slotIds.length){
      return false;
    }
    return true;
  }

  public final void copyFrom(Hero data) {
    if(data == null){
      return;
    }

    // Shares the same array and Vector with data rather than copying them.
    this.slotIds = data.slotIds;
    this.members = data.members;
  }

  /**
   * Reads an array of Heros from a data stream.
   */
  public static Hero[] readAll(DataInputStream dis, byte mode, boolean readMembers) throws IOException {
    short total = dis.readShort();
    // A negative count from the stream makes this throw, aborting the whole read.
    Hero[] list = new Hero[total];

    for (int i = 0; i < total; i++) {
      Hero node = new Hero();
      
      try {
        node.id = dis.readShort();

        // Mode bit 0 carries placement and display data; bit 1 carries embedded slot records.
        if((mode & 0x1) != 0) {
          node.label = dis.readUTF();

          node.kind = dis.readByte();
          node.gridX = dis.readByte();
          node.gridY = dis.readByte();
          // Skipped bytes keep the stream aligned with the record layout.
          node.colorIndex = (byte)((dis.readByte() >> 4) & 15);
          node.packedInfo = dis.readShort();
          node.kind3 = dis.readByte();
          node.enabled = dis.readByte() == 1;
          dis.readByte();
          node.idle = dis.readByte() == 1;
          node.showsName = dis.readBoolean();

          node.roams = dis.readByte();
          node.roamRangeX = (short)dis.readByte();
          node.roamRangeY = (short)dis.readByte();

          node.battleGroup = dis.readShort();
          node.functionCode = dis.readShort();
          node.teleportMap = dis.readShort();
          node.teleportX = (short)dis.readByte();
          node.teleportY = (short)dis.readByte();

          node.bonusB = dis.readShort();
          node.tierA = dis.readByte();
          node.bonusC = dis.readShort();
          node.tierB = dis.readByte();
          node.bonusD = dis.readShort();
          node.tierC = dis.readByte();

          node.title = dis.readUTF();
          node.teleportLabel = dis.readUTF();
          node.battleLabel = dis.readUTF();

          node.functionLabel = dis.readUTF();
          node.talkLabel = dis.readUTF();
          node.talkText = dis.readUTF();
          node.questListLabel = dis.readUTF();

          byte bonusA = dis.readByte();
          // The count is a signed byte, so more than 127 entries would read as negative and fail.
          node.slotIds = new short[bonusA];

          for (byte k = 0; k < bonusA; k++) {
            node.slotIds[k] = dis.readShort();
          }
          
        }
        
        if((mode & 0x2) != 0) {
          byte count = dis.readByte();
          // Replaces any IDs read under bit 0; a null slot leaves its entry 0 and no member, so
          // isPartial reports true.
          node.slotIds = new short[count];
          
          for (byte j = 0; j < count; j++) {
        	  Slot slot = DataLoader.readTrigger(dis);
            
              if (slot != null)
            	{
                  node.slotIds[j] = slot.id;
                  DataLoader.addEffect(slot);
                  node.members.addElement(slot);
                }
          }
        }
      } catch(IOException e) {
    	  throw e;
      }
      
      if((mode & 0x1) != 0) {
        Hero target = node;
        
        if(target.functionCode == 21){
          DataLoader.musicOn = true;
        }

        // Positive packed values pick a level by band: below 8000 gives 3, 8000 to 8999 gives 2,
        // higher gives 5.
        if(target.packedInfo > 0){
          if(target.packedInfo < 8000){
            target.setLevel((byte)3);
          } else if(target.packedInfo < 9000){
            target.setLevel((byte)2);
          } else {
            target.setLevel((byte)5);
          }
        }
        target.setGrid(target.gridX, target.gridY);
        target.applyMode(target.mode);
        target.setEnabled(target.enabled);
        // The loaded cell becomes the home position that roaming distance is measured from.
        target.posX = target.gridX;
        target.posY = target.gridY;
        if(target.showsName && target.questListLabel != null && !"".equals(target.questListLabel)){
          // The label is 4 or 5 cells of 24 pixels wide, 5 on screens at least 240 wide.
          int cells = GameRenderer.screenWidth >= 240 ? 5 : 4;
          target.nameSprite = MessageBox.createList(cells * 24, GameRenderer.centerY, null, target.questListLabel, -1, true);
        }
      }
      
      list[i] = node;
    }
    return list;
  }

  /**
   * Deactivates this hero and sets a tick cooldown.
   */
  public final void disable() {
    setEnabled(false);
    this.idle = false;
    // With one tick per call, the hero stays disabled for 1000 ticks before re-enabling itself.
    this.cooldown = 1000;
  }

  /**
   * Executes one logical tick for this Hero entity.
   * Handles interactions if approached, processes any queued commands, or attempts random movement.
   */
  public final void tick() {
    // Only heroes at level 0 act; other levels skip all roaming and commands.
    if(getLevel() != 0){
      return;
    }
  
    if(this.cooldown > 0) {
      this.cooldown--;
      if(this.cooldown <= 0){ //cooldown finished
        setEnabled(true);
        this.idle = true;
      }
      return;
    }
    
      // No roaming or commands run while a Step is open, so a dialog is never started twice.
      if(this.idle && Step.instance == null) {
        boolean handled = false;
        
        if(!this.pending.isEmpty()) {
          Command2 cmd = (Command2)this.pending.elementAt(0);
          byte code = cmd.execute();
          
          if(code == 1) {
            this.pending.removeElementAt(0);

            // Interaction starts only when both are aligned to the 24-pixel grid, the player is
            // free, and this hero has state 3.
            if(Step.instance == null && !DataLoader.localPlayer.isChild() && DataLoader.localPlayer.tier == 0 && !DataLoader.localPlayer.isMoving() && (!DataLoader.closed || !GameState.isSpecialState()) && (!DataLoader.closed || !DataLoader.blocked) && this.kind3 == 3 && this.pixelX % 24 == 0 && this.pixelY % 24 == 0 && DataLoader.localPlayer.pixelX % 24 == 0 && DataLoader.localPlayer.pixelY % 24 == 0) {
              int dist = Math.abs(DataLoader.localPlayer.gridX - this.gridX) + Math.abs(DataLoader.localPlayer.gridY - this.gridY);
              
              // Manhattan distance of 1 or less means the player stands on or next to this hero.
              if(dist <= 1) {
                Step.instance = Step.buildTree(this);  
                if(Step.instance != null) {
                  // The step is dropped again when this hero has a battle group during the special state
                  // owned by the local player.
                  if(this.battleGroup != 0 && GameState.isSpecialState() && GameState.isOwnedByLocal()){
                    Step.instance = null;
                  } else if(this.kind3 == 3){
                    disable();
                  }
                }
              }
            }
          }
          
          if(this.pending.isEmpty()){
            // The roaming delay restarts from when the queue empties, not from when roaming was
            // last planned.
            this.lastMoveTime = System.currentTimeMillis();
          }
          handled = true;
        }
        
        if(handled) {
          return;
        }

        // Waits a random 2 to 5 seconds between roaming plans.
        if(this.roamDelay < 0){
          this.roamDelay = GameUtils.randomInRange(2, 5) * 1000;
        }
        int limit = this.roamDelay;

        if(this.enabled && this.idle && this.roams == 1 && System.currentTimeMillis() - this.lastMoveTime >= limit && TileMap.isOnScreen(this)) {
          TileMap map = DataLoader.currentMap;
          // Tracks the planned position; steps that fail keep it unchanged, so later steps start
          // from the last valid cell.
          byte[] pos = {this.gridX, this.gridY};
          byte[] coord = null;

          int steps = GameUtils.randomInRange(2, 5);
          for (int i = 0; i < steps; i++) {
            byte dir = (byte)GameUtils.randomInRange(0, 3);
            coord = DataLoader.stepPosition(pos[0], pos[1], dir);
            
            byte tX = coord[0];
            byte tY = coord[1];

            if(tX >= 0 && tX < map.cols && tY >= 0 && tY < map.rows && map.isClearAt(tX, tY)) {
              int distX = Math.abs(coord[0] - this.posX);
              // Each step must stay within roamRangeX and roamRangeY of the home cell, so a range of 0
              // blocks roaming on that axis.
              if(distX <= this.roamRangeX) {
                int distY = Math.abs(coord[1] - this.posY);
                if(distY <= this.roamRangeY) {
                  pos = coord;
                  if(dir != this.mode){
                    // A turn is queued before the move only when the direction changes.
                    this.pending.addElement(Command2.newDirectOp(dir, this.id));
                  }
                  Command2 moveCmd = Command2.newMoveInOp(dir, this.id);
                  moveCmd.amount = 3;
                  this.pending.addElement(moveCmd);
                }
              }
            }
          }

          this.lastMoveTime = System.currentTimeMillis();
          this.roamDelay = -1;
        }
      }
  }

  public static boolean hasTalk(Hero hero) {
    if(hero.talkLabel == null || "".equals(hero.talkLabel.trim())){
      return false;
    }
    if(hero.talkText == null || "".equals(hero.talkText.trim())){
      return false;
    }
    return true;
  }

  public static boolean hasQuests(Hero hero) {
    if(hero == null){
      return false;
    }
    if(hero.members != null && hero.members.size() != 0){
      return true;
    }
    return false;
  }

  public static boolean hasTeleport(Hero hero) {
    if(hero == null){
      return false;
    }
    if(hero.teleportMap > 0 && hero.teleportX >= 0 && hero.teleportY >= 0 && hero.teleportLabel != null && !"".equals(hero.teleportLabel.trim())){
      return true;
    }
    return false;
  }

  public static boolean hasBattle(Hero hero) {
    if(hero == null){
      return false;
    }
    if(hero.battleGroup <= 0){
      return false;
    }
    if(hero.battleLabel == null || "".equals(hero.battleLabel.trim())){
      return false;
    }
    return true;
  }
  
  public static boolean hasFunction(Hero hero) {
    if(hero == null){
      return false;
    }

    if(hero.functionCode <= 0){
      return false;
    }
    if(hero.functionLabel == null || "".equals(hero.functionLabel.trim())){
      return false;
    }
    return true;
  }
}
