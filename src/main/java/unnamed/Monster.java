/*
 * Holds a map creature read from a binary stream, together with its effect, passive, state and
 * skill lists, and advances its behavior one step per call to update. readList builds each
 * creature from the sections that its flag bits select, then initialize turns the raw fields into
 * tier, position, facing and a name label. update first counts down a pause, then runs a queue of
 * turn and move tasks whose completion can start a battle with an adjacent idle player, then
 * queues a random walk kept near the spawn tile. The static helpers count valid list entries for
 * hasSpecialSkill and hasContent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Monster extends Player3
{
	/**
	 * Built in the static block with the constructor's defaults, so it has no lists and no skill
	 * ids.
	 */
	public static final Monster defaultInstance;
	
	public byte type;
	/**
	 * Queue of turn and move tasks that update runs one at a time from the front; a non-empty
	 * queue blocks new wandering.
	 */
	private Vector pendingTasks;
	/**
	 * Cleared by pause and set again when the cooldown expires; update does nothing beyond the
	 * cooldown while it is false.
	 */
	private boolean active;
	public Vector skills;
	public String name;
	public String organization;
	public String rank;
	public String tag;
	public boolean hasSpecialSkill;
	public String[] effectNames;
	public short[] effectIds;
	public short[] effectMinValues;
	public short[] effectMaxValues;
	public short[] effectValues;
	public byte[] effectTypes;
	public String[] passiveNames;
	public short[] passiveIds;
	public short[] passiveLevels;
	public byte[] passiveTypes;
	public String[] stateNames;
	public short[] stateIds;
	public short[] stateValues;
	public byte[] stateTypes;
	/**
	 * Skill ids read from the stream; skills may hold fewer entries when a full skill record fails
	 * to load.
	 */
	private short[] skillIds;
	public byte level;
	public short rangeX;
	public short rangeY;
	/**
	 * posX and posY record the spawn tile in initialize and are the centre of the rangeX by rangeY
	 * box that wandering must stay inside.
	 */
	public int posX;
	public int posY;
	/**
	 * Time in milliseconds of the last finished walk or queued walk, compared against wanderDelay.
	 */
	private long lastActionTime;
	/**
	 * -1 means no delay has been drawn for the next walk yet.
	 */
	private int wanderDelay = -1;
	private boolean alive;
	public boolean hasNameLabel;
	public byte colorIndex;
	/**
	 * Counts update calls, not milliseconds; -1 and 0 both mean no pause.
	 */
	private short cooldown;
	MessageBox nameSprite;
	
	/**
	 * Returns 1 at the first skill that is primary but not secondary, otherwise 0 if any skill is
	 * neither, otherwise 2, which also covers null or empty ids. Example: ids {neither, both} give
	 * 0; {neither, primary-only} give 1.
	 */
	public final int computeMode()
	{
		if (skillIds == null)
			return 2;
		if (skillIds.length <= 0)
			return 2;
		int result = 2;
		for (int i = 0, len = skillIds.length; i < len; i++)
		{
			short id = skillIds[i];
			boolean used = ItemTemplate.isPrimary(id);
			boolean passive = ItemTemplate.isSecondary(id);
			if (used)
			{
				if (!passive)
					return 1;
			}
			else if (!passive)
				result = 0;
		}
		return result;
	}

	public final boolean isAlive()
	{
		return this.alive;
	}

	/**
	 * Also pushes the flag to the owner, so call this instead of setting alive directly once an
	 * owner exists.
	 */
	public final void setAlive(boolean value)
	{
		this.alive = value;
		if (owner != null)
			owner.setActive(value);
	}

	public Monster()
	{
		this.pendingTasks = new Vector();
		this.active = true;
		this.skills = new Vector();
		this.name = "";
		this.organization = "";
		this.rank = "";
		this.tag = "";
		this.hasSpecialSkill = false;
		this.level = 0;
		this.rangeX = 0;
		this.rangeY = 0;
		this.posX = 0;
		this.posY = 0;
		this.lastActionTime = 0L;
		this.alive = true;
		this.hasNameLabel = false;
		this.colorIndex = 0;
		this.type = -1;
		this.cooldown = -1;
		this.nameSprite = null;
		this.role = 0;
	}

	 /**
	  * True when ids were read but not every one has a loaded skill object, as after a stream with
	  * only flag bit 0, or when GameState.readSkill returned null for some entry.
	  */
	 public final boolean hasPendingSkills()
	 {
		 if (skillIds == null)
			 return false;
		 if (skillIds.length <= 0)
			  return false;
		 if (skills.size() == skillIds.length)
			 return false;
		 return true;
	 }

	 /**
	  * After this both monsters refer to the same array and the same Vector, so adding to one's
	  * skills changes the other's.
	  */
	 public final void copyFrom(Monster other)
	 {
		 if (other == null)
			 return;
		 skillIds = other.skillIds;
		 skills = other.skills;
	 }
	
	/**
	 * Expects the fields filled by readList. A state id of 21 only ever sets GameState.skillFlag;
	 * nothing here clears it.
	 */
	public final void initialize()
	{
		if (stateIds != null)
		{
			for (int i = 0; i < stateIds.length; i++)
			{
				if (stateIds[i] == 21)
					GameState.skillFlag = true;
			}
        }
		hasSpecialSkill = countSpecialSkills(this) > 0;
		// Tier by timeValue: below 8000 gives 3, 8000 to 8999 gives 2, 9000 and up gives 5; zero
		// or negative leaves the tier alone. Example: 8500 gives tier 2.
		if (timeValue > 0)
		{
			if (timeValue < 8000)
				setTier((byte)3);
			else if (timeValue < 9000)
				setTier((byte)2);
			else
				setTier((byte)5);
		}
		setPosition(tileX, tileY);
		setHome(homeSlot);
		// Re-applies the value read from the stream so the owner receives it.
		setAlive(alive);
		posX = tileX;
		posY = tileY;
		if (hasNameLabel && tag != null && !"".equals(tag))
		{
			// The label is 4 tiles (96 px) wide, or 5 tiles (120 px) on screens at least 240 px
			// wide.
			int maxWidth = 4;
    		if (GameRenderer.screenWidth >= 240)
    			maxWidth = 5;
    		nameSprite = MessageBox.createList(maxWidth * 24, GameRenderer.centerY, null, tag, -1, true);
		}
		
	}
	
	/**
	 * Bit 0 of count selects the full record, bit 1 the full skill records; v stays 0, so each
	 * test is simply whether that bit is set. Only bit 0 leads to initialize.
	 */
	public static Monster[] readList(final DataInputStream dis, byte count, boolean init) throws IOException
	{
		final short len = dis.readShort();
        final Monster[] list = new Monster[len];
        for (int i = 0; i < len; ++i)
        {
        	final Monster player = new Monster();
        	int v = 0;
        	try 
        	{
        		player.id = dis.readShort();
                if ((count & 0x1) != v)
                {
                	player.nickname = dis.readUTF();
                	player.role = dis.readByte();
                	player.tileX = dis.readByte();
                	player.tileY = dis.readByte();
                    // Low four bits are the facing slot, high four bits the colour index. Example:
                    // 0x2B gives homeSlot 11 and colorIndex 2; the mask keeps the high nibble
                    // correct for negative bytes.
                    int state = dis.readByte();
                	player.homeSlot = (byte)(state & 15);
                	player.colorIndex = (byte)((state >> 4) & 15);
                	player.timeValue = dis.readShort();
                	player.type = dis.readByte();
                	player.alive = dis.readByte() == 1;
                	// This byte is read only to keep the stream position aligned.
                	dis.readByte();
                	player.active = dis.readByte() == 1;
                	player.hasNameLabel = dis.readBoolean();
                	player.level = dis.readByte();
                	player.rangeX = dis.readByte();
                	player.rangeY = dis.readByte();
                	player.name = dis.readUTF();
                	// List counts are signed bytes, so each list holds at most 127 entries.
                	int effectCount = dis.readByte();
                	player.effectIds = new short[effectCount];
                	player.effectNames = new String[effectCount];
                	player.effectMinValues = new short[effectCount];
                	player.effectMaxValues = new short[effectCount];
                	player.effectValues = new short[effectCount];
                	player.effectTypes = new byte[effectCount];
                	for (int j = 0; j < effectCount; j++)
                	{ 
                		player.effectIds[j] = dis.readShort();
                		player.effectNames[j] = dis.readUTF();
                		player.effectMinValues[j] = dis.readShort();
                		player.effectMaxValues[j] = dis.readShort();
                		player.effectValues[j] = dis.readShort();
                		player.effectTypes[j] = dis.readByte();
                    }
                	int passiveCount = dis.readByte();
                	player.passiveIds = new short[passiveCount];
                	player.passiveNames = new String[passiveCount];
                	player.passiveLevels = new short[passiveCount];
                	player.passiveTypes = new byte[passiveCount];
                	for (int j = 0; j < passiveCount; j++)
                	{
                		player.passiveIds[j] = dis.readShort();
                		player.passiveNames[j] = dis.readUTF();
                		player.passiveLevels[j] = dis.readShort();
                		player.passiveTypes[j] = dis.readByte();
                		
                    }
                	int stateCount = dis.readByte();
                	player.stateIds = new short[stateCount];
                	player.stateNames = new String[stateCount];
                	player.stateValues = new short[stateCount];
                	player.stateTypes = new byte[stateCount];
                	for (int j = 0; j < stateCount; j++)
                	{
                		player.stateIds[j] = dis.readShort();
                		player.stateNames[j] = dis.readUTF();
                		player.stateValues[j] = dis.readShort();
                		player.stateTypes[j] = dis.readByte();
                    }
                	player.organization = dis.readUTF();
                	player.rank = dis.readUTF();
                	player.tag = dis.readUTF();
                	if (v == 0)
                	{
                		int skillCount = dis.readByte();
                		player.skillIds = new short[skillCount];
                		for (int j = 0; j < skillCount; j++)
	                	{
	                		player.skillIds[j] = dis.readShort();
	                    }
                	}
                }
                if ((count & 0x2) != v)
                {
                	// Replaces any ids read under bit 0. An entry whose record comes back null
                	// keeps id 0 and adds nothing to skills.
                	int skillCount = dis.readByte();
            		player.skillIds = new short[skillCount];
            		for (int j = 0; j < skillCount; j++)
                	{
            			final ItemTemplate it = GameState.readSkill(dis);
            			if (it != null)
                		{
	                		player.skillIds[j] = it.id;
	                		GameState.registerSkill(it);
	                		player.skills.addElement(it);
                		}
                    }
                }
        	}
        	catch (IOException ex) { throw ex; }
        	if ((count & 0x1) != v)
            {
        		player.initialize();
            }
            list[i] = player;
        }
        return list;
	}

	/**
	 * Freezes the monster for 1000 update calls; update restores alive and active when the count
	 * runs out.
	 */
	public final void pause()
	{
		setAlive(false);
		active = false;
		cooldown = 1000;
	}
	
	public final void update()
	{
		
		if (this.getStatus() != 0)
			return;
		if (cooldown > 0)
		{
			cooldown--;
			if (cooldown <= 0)
			{
				setAlive(true);
				active = true;
			}
			return;
		}
		// Nothing moves while any battle is running.
		if (active && BattleHolder.current == null)
		{
			boolean busy;
			if (pendingTasks.isEmpty())
				busy = false;
			else
			{
				Task task = (Task)pendingTasks.elementAt(0);
				// A task reports 1 when it has finished; only then is it dropped and the encounter
				// check made.
				if (task.update() == 1)
				{
					pendingTasks.removeElementAt(0);
					// start an encounter when this monster stands next to the idle player
					if (BattleHolder.current == null && !GameState.player.isBusy() && GameState.player.actionState == 0
							&& !GameState.player.isMoving() && (!GameState.storyMode || !GameState.isStoryActive())
							&& (!GameState.storyMode || !GameState.storyPaused)
							&& type == 3 && pixelX % 24 == 0 && pixelY % 24 == 0
							&& GameState.player.pixelX % 24 == 0 && GameState.player.pixelY % 24 == 0
							&& Math.abs(GameState.player.tileX - tileX) + Math.abs(GameState.player.tileY - tileY) <= 1
							&& (BattleHolder.current = BattleHolder.start(this)) != null)
					{
						// The battle is dropped again when a role-1 monster meets an active story
						// dialog; otherwise the monster pauses so it cannot trigger again right
						// away.
						if (role == 1 && GameState.isStoryActive() && GameState.isStoryDialog())
							BattleHolder.current = null;
						else if (type == 3)
							pause();
					}
				}
				// The wait before the next walk is measured from when the queue empties, not from
				// when it was filled.
				if (pendingTasks.isEmpty())
					lastActionTime = System.currentTimeMillis();
				busy = true;
			}
			if (busy)
				return;
			// The delay is Strings.randomInt(2, 5) whole seconds, drawn once per walk.
			if (wanderDelay < 0)
				wanderDelay = Strings.randomInt(2, 5) * 1000;
			int delay = wanderDelay;
			// queue a short random walk that stays within range of the start position
			if (alive && active && level == 1 && System.currentTimeMillis() - lastActionTime >= delay && GameMap.canWander(this))
			{
				GameMap map = GameState.currentMap;
				byte[] pos = { tileX, tileY };
				int steps = Strings.randomInt(2, 5);
				// Each of the 2 to 5 steps draws a direction; a blocked or out-of-range step is
				// skipped but still uses up a step, so a walk can queue fewer moves or none.
				for (int i = 0; i < steps; i++)
				{
					int dir = Strings.randomInt(0, 3);
					byte[] next = GameState.offsetTile(pos[0], pos[1], (byte)dir);
					byte nx = next[0];
					byte ny = next[1];
					if (nx >= 0 && nx < map.columns && ny >= 0 && ny < map.rows && map.isWalkable(nx, ny)
							&& Math.abs(next[0] - posX) <= rangeX && Math.abs(next[1] - posY) <= rangeY)
					{
						pos = next;
						// A turn is queued only when the direction differs from homeSlot, which
						// this loop does not update.
						if (dir != homeSlot)
							pendingTasks.addElement(Task.createTurn((byte)dir, id));
						Task move = Task.createMove((byte)dir, id);
						move.mode = 3;
						pendingTasks.addElement(move);
					}
				}
				lastActionTime = System.currentTimeMillis();
				wanderDelay = -1;
			}
		}
	}
	
	/**
	 * Both organization and rank must contain non-blank text.
	 */
	public static boolean hasTitle(Monster monster)
	{
		if (monster.organization == null || "".equals(monster.organization.trim()))
			return false;
		if (monster.rank == null || "".equals(monster.rank.trim()))
			return false;
		return true;
	}
	
	/**
	 * Despite the name this checks the loaded skills Vector, not pendingTasks.
	 */
	public static boolean hasTasks(Monster monster)
	{
		if (monster == null)
			return false;
		if (monster.skills == null || monster.skills.size() == 0)
			return false;
		return true;
	}
	
	public static int countSpecialSkills(Monster monster)
	{
		if (monster == null)
			return 0;
		if (monster.effectIds == null)
			return 0;
		int count = 0;
		for (int i = 0; i < monster.effectIds.length; i++)
		{
			if (isSkillValid(monster, i))
				count++;
		}
		return count;
	}
	
	/**
	 * An entry counts when its id is positive, both bounds are non-negative and its name is
	 * non-blank. Example: id 5, min 0, max 10, name " " fails on the name.
	 */
	public static boolean isSkillValid(Monster monster, int index)
	{
		if (monster == null)
			return false;
		if (monster.effectIds == null)
			return false;
		if (index < 0 || index >= monster.effectIds.length)
			return false;
		String name = monster.effectNames[index];
		short id = monster.effectIds[index];
		short min = monster.effectMinValues[index];
		short max = monster.effectMaxValues[index];
		if (id <= 0 || min < 0 || max < 0)
			return false;
		if (name == null || "".equals(name.trim()))
			return false;
		return true;
	}
	
	public static int countPassives(Monster monster)
	{
		if (monster == null)
			return 0;
		if (monster.passiveIds == null)
			return 0;
		int count = 0;
		for (int i = 0; i < monster.passiveIds.length; i++)
		{
			if (isPassiveValid(monster, i))
				count++;
		}
		return count;
	}
	
	/**
	 * Passive entries need only a positive id and a non-blank name; levels are not checked.
	 */
	public static boolean isPassiveValid(Monster monster, int index)
	{
		if (monster == null)
			return false;
		if (monster.passiveIds == null)
			return false;
		if (index < 0 || index >= monster.passiveIds.length)
			return false;
		String name = monster.passiveNames[index];
		short id = monster.passiveIds[index];
		if (id <= 0)
			return false;
		if (name == null || "".equals(name.trim()))
			return false;
		return true;
	}
	
	public static int countStates(Monster monster)
	{
		if (monster == null)
			return 0;
		if (monster.stateIds == null)
			return 0;
		int count = 0;
		for (int i = 0; i < monster.stateIds.length; i++)
		{
			if (isStateValid(monster, i))
				count++;
		}
		return count;
	}
	
	public static boolean isStateValid(Monster monster, int index)
	{
		if (monster == null)
			return false;
		if (monster.stateIds == null)
			return false;
		if (index < 0 || index >= monster.stateIds.length)
			return false;
		String name = monster.stateNames[index];
		short id = monster.stateIds[index];
		if (id <= 0)
			return false;
		if (name == null || "".equals(name.trim()))
			return false;
		return true;
	}
	
	/**
	 * With detailed set, a dead monster has no content. Otherwise it has content when any text
	 * field or skill id is present, or, failing that, any valid effect, state or passive.
	 */
	public final boolean hasContent(boolean detailed)
	{
		if (detailed)
		{
			if (!alive)
				return false;
		}
		if ("".equals(organization) && "".equals(rank) && "".equals(tag))
		{
			if ("".equals(name))
			{
				if (skillIds == null || skillIds.length <= 0)
				{
					if (countSpecialSkills(this) > 0)
						return true;
					if (countStates(this) > 0)
						return true;
					if (countPassives(this) > 0)
						return true;
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Always returns the first passive id or 0, whatever slot is passed.
	 */
	public final short getFirstPassive(int slot)
	{
		if (passiveIds == null)
			return 0;
		if (passiveIds.length <= 0)
			return 0;
		int index = 0;
		if (index >= passiveIds.length)
			return 0;
		return passiveIds[index];
	}
	
	static
	{
		defaultInstance = new Monster();
	}
}
