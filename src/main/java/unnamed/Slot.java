package unnamed;

import java.io.DataInputStream;

/**
 * One quest-like entry loaded from a binary stream, plus static storage for the active slots and a
 * packed 2-bit state per ID.
 */
public final class Slot {
	public short id;

	public String name = "";
	public String description = "";
	
	
	public byte typeA;

	public byte typeB;

	public int valueA;

	public short codeA;

	public byte flagA;

	public byte flagB;
	
	public int valueB;
	public short codeB;
	
	
	public byte flagC;
	public byte flagD;
	public int valueC;
	public short codeC;
	
	
	public int requirementOneLevel;
		
	public String requirementOneName;
	public byte requirementOneMinA;
	public byte requirementOneCount;
	
	public int requirementTwoLevel;
	public String requirementTwoName;
	public byte requirementTwoMinA;
	public byte requirementTwoCount;
	
	public int requirementThreeLevel;
	public String requirementThreeName;
	public byte requirementThreeMinA;
	public byte requirementThreeCount;
	public int labelOneLevel;
	private String labelOne;
	public byte flagE;
	public int levelTwo;
	private String labelTwo;
	public byte flagF;
	public int levelThree;
	private String labelThree;
	public byte flagG;
	public int levelFour;
	private String labelFour;
	public byte flagH;
	
	public int powerLimit;
	
	public short rewardA;
	public short rewardB;
	public String textA = "";
	public String textB = "";
	public String textC = "";
	public String textD = "";
	public String textE = "";
	
	public boolean isEnabled = false;
	
	public boolean isVisible = true;
	
	public boolean isLocked = false;
	
	public boolean isHidden = false;
	
	public short sortOrder = -1;
	public String subtitle = "";
	public String summary = "";
	
	
	public byte tierA = -1;

	public byte tierB = -1;

	public short codeD = -1;

	public String notes = "";

	public byte tierC = -1;
	
	public byte tierD = -1;
	
	public boolean isSpecial = false;

	private short maxUsesA = -1;

	private short maxUsesB = -1;
	
	public short offsetA = 0;

	public short offsetB = 0;
	/**
	 * Holds at most 10 active slots; null entries are free places, and lookups go by id rather
	 * than index.
	 */
	public static Slot[] slots;
	/**
	 * Packs 4 IDs per byte at 2 bits each, so 1000 bytes cover IDs 0 to 3999, matching the 1-3999
	 * slot dependency range.
	 */
	public static byte[] flagBits;


	/**
	 * Tests if the unit meets a specific requirement of this slot.
	 * @param requirementIndex The requirement index (1-3).
	 * @param unit The unit to check.
	 * @return true if the requirement is met.
	 */
	public final boolean meetsRequirement(int requirementIndex, Unit unit) {
		// Only indexes 1 to 3 exist; anything else counts as not met rather than throwing.
		if(requirementIndex <= 0 || requirementIndex >= 4){ //invalid index
			return false;
		}
		if(unit == null){ //no unit provided
			return false;
		}
		
		//retrieve the requirement parameters based on the requested index
		int reqVal = 0;
		int currentVal = 0;
		int minVal = 0;
		if(requirementIndex == 1){
			reqVal = this.requirementOneLevel;
			currentVal = this.requirementOneCount;
			minVal = this.requirementOneMinA;
		} else if(requirementIndex == 2){
			reqVal = this.requirementTwoLevel;
			currentVal = this.requirementTwoCount;
			minVal = this.requirementTwoMinA;
		} else {
			reqVal = this.requirementThreeLevel;
			currentVal = this.requirementThreeCount;
			minVal = this.requirementThreeMinA;
		}
		
		//IDs between 1 and 3999 represent slot dependency checks
		if(reqVal >= 1 && reqVal <= 3999){ //check if the related slot is marked
			// Slot dependencies ignore the count and minimum entirely and depend only on the
			// marked bit of that ID.
			return Slot.isMarked(reqVal);
		} else if(reqVal == 4001){ //compare unit stat 96
			currentVal = unit.getStat((byte)96);
		} else if(reqVal == 4002){ //compare unit stat 95 against the minimum times 100
			currentVal = unit.getStat((byte)95);
			// The stored minimum is a byte, so stat 95 is compared against minimum times 100; a
			// minimum of 5 needs a stat of at least 500.
			minVal *= 100;
		}

		//verify if current value meets or exceeds the required value
		if(currentVal < minVal){ //requirement not met
			return false;
		}
		
		return true;
	}

	/**
	 * Refreshes the requirement counts for every slot in the given array.
	 * @param list The array of slots to update.
	 */
	public static void refreshCounts(Slot[] list) {
		if(list == null){ //empty list
			return;
		}
		for (int i = 0; i < list.length; i++) {
			if(list[i] != null){ //proceed if slot exists
				//route to internal refresh logic
				Slot.refreshSlot(list[i]);
			}
		}
	}
	private static void refreshSlot(Slot slot) {
		if(slot == null){ //invalid slot
			return;
		}
		// Counts stay at their last value while no local player data exists.
		if(DataLoader.localPlayer == null || DataLoader.localPlayer.info == null){ //no player data
			return;
		}
		
		//IDs between 10000 and 59999 are counted from the local player's data
		if(slot.requirementOneLevel >= 10000 && slot.requirementOneLevel <= 59999){ //update req one count
			int count = DataLoader.localPlayer.info.sumCount(slot.requirementOneLevel);
			// The count is stored in a byte, so it is capped at 99 to stay inside the byte range
			// and the two-digit display.
			if(count > 99){ //cap at 99
				count = 99;
			}
			slot.requirementOneCount = (byte)count;
		}
		if(slot.requirementTwoLevel >= 10000 && slot.requirementTwoLevel <= 59999){ //update req two count
			int count = DataLoader.localPlayer.info.sumCount(slot.requirementTwoLevel);
			if(count > 99){ //cap at 99
				count = 99;
			}
			slot.requirementTwoCount = (byte)count;
		}
		if(slot.requirementThreeLevel >= 10000 && slot.requirementThreeLevel <= 59999){ //update req three count
			int count = DataLoader.localPlayer.info.sumCount(slot.requirementThreeLevel);
			if(count > 99){ //cap at 99
				count = 99;
			}
			slot.requirementThreeCount = (byte)count;
		}
	}

	/**
	 * Generates a descriptive string for a requirement ID.
	 * @param reqVal The requirement ID (1-3999 = slot, 5000-59999 = counted, 4001/4002 = unit stats).
	 * @param name The name of the target.
	 * @param currentVal Current progress.
	 * @param minVal Target value.
	 * @param unit The unit to check stats against for special requirements.
	 * @return A formatted status string.
	 */
	public static String describeLevel(int reqVal, String name, int currentVal, int minVal, Unit unit) {
		// Zero means the requirement is unused, so it contributes no line to the description.
		if(reqVal == 0){ //no requirement set
			return "";
		}

		StringBuffer req = new StringBuffer();
		if(reqVal >= 1 && reqVal <= 3999){ //IDs 1-3999: related slot status
			req.append(GameUtils.text(29));
			req.append(" ");
			req.append(name);
			req.append(" ");
			req.append(Slot.isMarked(reqVal) ? GameUtils.text(324) : GameUtils.text(325));
			req.append("\n");
		} else if(reqVal > 4999 && reqVal <= 9999){ //IDs 5000-9999: progress against a target
			req.append(GameUtils.text(326));
			req.append(" ").append(name);
			req.append(" ");
			req.append(currentVal).append("/").append(minVal);
			req.append("\n");
		} else if(reqVal > 9999 && reqVal <= 59999){ //IDs 10000-59999: counted requirement
			req.append(GameUtils.text(11));
			req.append(" ").append(name);
			req.append(" ");
			req.append(currentVal).append("/").append(minVal);
			req.append("\n");
		} else {
			if(reqVal == 4001){ //special ID 4001: unit stat 96
				int currentLevel = 0;
				if(unit != null){ //unit available
					currentLevel = unit.getStat((byte)96);
				}
				req.append(GameUtils.text(410));
				req.append(" ").append(currentLevel).append("/").append(minVal);
				req.append("\n");
			} else if(reqVal == 4002){ //special ID 4002: unit stat 95
				//multiplier applied to target comparison
				int target = minVal * 100;
				int currentProgress = 0;
				if(unit != null){ //unit available
					currentProgress = unit.getStat((byte)95);
				}
				req.append(GameUtils.text(412));
				req.append(" ").append(currentProgress).append("/").append(target);
				req.append("\n");
			} else {
				//fallback for unspecified format
				req.append("--").append(reqVal);
				req.append(" ").append(currentVal).append("/").append(minVal);
				req.append("\n");
			}
		}

		return req.toString();
	}

	/**
	 * Retrieves the label associated with a specific level ID within a slot.
	 * Maps the requested level to one of the four labels.
	 * @param slot The source slot.
	 * @param levelId The target level ID to match.
	 * @return The label string or an empty string if not found.
	 */
	public static String getLabel(Slot slot, int levelId) {
		if(slot == null){ //invalid slot
			return "";
		}
		// Checked in order, so if two label levels are equal the earlier label wins.
		if(levelId == slot.labelOneLevel){ //matched first label level
			return slot.labelOne;
		}
		if(levelId == slot.levelTwo){ //matched second label level
			return slot.labelTwo;
		}
		if(levelId == slot.levelThree){ //matched third label level
			return slot.labelThree;
		}
		if(levelId == slot.levelFour){ //matched fourth label level
			return slot.labelFour;
		}
		return "";
	}

	/**
	 * Hydrates the slot from a binary stream.
	 * @param stream The input stream.
	 * @param isLite If true, only core identification, requirements and descriptions are read.
	 */
	public final void readFrom(DataInputStream stream, boolean isLite) {
		// Field order here is the stream format; reordering or skipping a read shifts every later
		// field.
		try {
			this.id = stream.readShort();
			this.name = stream.readUTF();
			this.description = stream.readUTF();
			
			// Lite records omit these fields, so they keep their previous or default values.
			if(!isLite){ //read operational attributes if full load
				this.typeA = stream.readByte();
				this.typeB = stream.readByte();
				this.valueA = stream.readInt();
				this.codeA = stream.readShort();
				this.flagA = stream.readByte();
				this.flagB = stream.readByte();
				
				this.valueB = stream.readInt();
				this.codeB = stream.readShort();
				
				this.flagC = stream.readByte();
				this.flagD = stream.readByte();
				this.valueC = stream.readInt();
				this.codeC = stream.readShort();
			}
			
			this.requirementOneLevel = stream.readInt();
			this.requirementOneName = stream.readUTF();
			this.requirementOneMinA = stream.readByte();
			this.requirementOneCount = stream.readByte();
			
			this.requirementTwoLevel = stream.readInt();
			this.requirementTwoName = stream.readUTF();
			this.requirementTwoMinA = stream.readByte();
			this.requirementTwoCount = stream.readByte();
			
			this.requirementThreeLevel = stream.readInt();
			this.requirementThreeName = stream.readUTF();
			this.requirementThreeMinA = stream.readByte();
			this.requirementThreeCount = stream.readByte();
			
			if(!isLite){ //read labels and remaining attributes if full load
				this.labelOneLevel = stream.readInt();
				this.labelOne = stream.readUTF();
				this.flagE = stream.readByte();
				
				this.levelTwo = stream.readInt();
				this.labelTwo = stream.readUTF();
				this.flagF = stream.readByte();
				
				this.levelThree = stream.readInt();
				this.labelThree = stream.readUTF();
				this.flagG = stream.readByte();
				
				this.levelFour = stream.readInt();
				this.labelFour = stream.readUTF();
				this.flagH = stream.readByte();
				
				this.powerLimit = stream.readShort();
				// Masks the sign-extended short to 0..65535; a stored 0xFFFF becomes 65535 rather
				// than -1.
				this.powerLimit &= '\uffff';
				
				this.rewardA = stream.readShort();
				this.rewardB = stream.readShort();
				this.textA = stream.readUTF();
				this.textB = stream.readUTF();
				this.textC = stream.readUTF();
				this.textD = stream.readUTF();
				this.textE = stream.readUTF();
				this.isEnabled = stream.readBoolean();
				this.isVisible = stream.readBoolean();
				this.isLocked = stream.readBoolean();
				this.isHidden = stream.readBoolean();
			}
			
			this.sortOrder = stream.readShort();
			this.subtitle = stream.readUTF();
			this.summary = stream.readUTF();
			this.tierA = stream.readByte();
			this.tierB = stream.readByte();
			this.codeD = stream.readShort();
			this.notes = stream.readUTF();
			this.tierC = stream.readByte();
			this.tierD = stream.readByte();
			this.isSpecial = stream.readBoolean();
			
			if(!isLite){ //read usage limits if full load
				this.maxUsesA = stream.readShort();
				// These two bytes are part of the record but are read only to keep the stream
				// aligned.
				stream.readByte();
				stream.readByte();
				this.maxUsesB = stream.readShort();
				this.offsetA = stream.readShort();
				this.offsetB = stream.readShort();
			}
		} catch (Exception e) {
			throw new RuntimeException("Slot record could not be read: " + e.toString());
		}
	}
	
	/**
	 * Checks if quest ID is marked (bit 1).
	 * @param id Quest ID.
	 * @return true if marked.
	 */
	public static boolean isMarked(int id) {
		byte state = Slot.getFlags(id);
		// Bit 1 is the marked bit; an out-of-range ID returns -1 from getFlags, whose bits make it
		// read as marked.
		if((state & 2) == 2){ //marked bit set
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Toggles the marked bit (bit 1) for a quest ID.
	 * @param id Quest ID.
	 */
	public static void toggleMark(int id) {
		byte state = Slot.getFlags(id);
		// The result is written through setBits, which ignores IDs outside the buffer.
		Slot.setFlags(id, (byte) (state ^ 2));
	}
	
	/**
	 * Clears the marked bit (bit 1) for a quest ID.
	 * @param id Quest ID.
	 */
	public static void clearFlagOne(int id) {
		byte state = Slot.getFlags(id);
		Slot.setFlags(id, (byte) (state & 1)); //keeps only bit 0
	}
	
	/**
	 * Checks if quest ID is active (bit 0).
	 * @param id Quest ID.
	 * @return true if active.
	 */
	public static boolean isFlagged(int id) {
		byte state = Slot.getFlags(id);
		// An out-of-range ID also reads as flagged here because getFlags returns -1.
		if((state & 1) == 1){ //active bit set
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Toggles active status for a quest ID.
	 * @param id Quest ID.
	 */
	public static void toggleFlag(int id) {
		byte state = Slot.getFlags(id);
		Slot.setFlags(id, (byte) (state ^ 1));
		// Toggling an active flag changes what counts toward requirements, so every active slot's
		// counts are recomputed.
		Slot.refreshCounts(Slot.slots);
	}
	
	/**
	 * Clears the active bit (bit 0) for a quest ID.
	 * @param id Quest ID.
	 */
	public static void clearFlagTwo(int id) {
		byte state = Slot.getFlags(id);
		Slot.setFlags(id, (byte) (state & 2)); //keeps only bit 1
	}

	/**
	 * Returns the count of slots.
	 * @return slot count.
	 */
	public static int countSlots() {
		if(Slot.slots == null){
			return 0;
		}
		int count = 0;
		for (int i = 0; i < Slot.slots.length; i++) {
			if(Slot.slots[i] != null){
				count++;
			}
		}
		return count;
	}

	/**
	 * Tests whether a unit satisfies all three requirements on a slot.
	 * @param slot Quest slot.
	 * @param unit Player.
	 * @return true if all are met.
	 */
	public static boolean meetsAllRequirements(Slot slot, Unit unit) {
		if(slot == null){
			return false;
		}
		// Matches the three requirement groups stored on a slot.
		int maxIndex = 3; //limit to 3 checks

		for (int i = 1; i <= maxIndex; i++) {
			boolean b = slot.meetsRequirement(i, unit);
			if(!b){
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Searches active slots by ID.
	 * @param id Target ID.
	 * @return Matching slot.
	 */
	public static final Slot findById(int id) {
	    if (slots == null) return null;
	    for (int i = 0; i < slots.length; i++) {
	      if (slots[i] != null && slots[i].id == id) {
	        return slots[i];
	      }
	    }
	    return null;
	}
	
	/**
	 * Applies the operations selected by a bitmask to a quest ID.
	 * @param flags Operation bitmask.
	 * @param questId Quest ID.
	 * @return 0 on success, -3 if the slot is not found, -6 if it could not be added.
	 */
	public static int applyFlags(byte flags, int questId) {
		// Bits are applied in order 1, 2, 4, 8, so a combined mask can clear, add, clear and
		// complete in one call.
		if ((flags & 1) == 1) {
			Slot.clearFlagTwo(questId);
		}
		if ((flags & 2) == 2) {
			Slot slot = DataLoader.getEffect(questId);
			if (slot == null) {
				return -3;
			}

			if (Slot.slots == null) {
				// Re-creates storage if it was cleared, with the same fixed capacity of 10 as the
				// static initializer.
				Slot.slots = new Slot[10];
			}

			int status;
			if (Slot.findById(slot.id) != null) {
				status = -1;
			} else if (Slot.countSlots() < 10) {
				boolean b = false;

				for (int i = 0; i < Slot.slots.length; i++) {
					if (Slot.slots[i] == null) {
						Slot.slots[i] = slot;
						b = true;
						break;
					}
				}

				status = b ? 0 : -6;
			} else {
				status = -2;
			}

			// Duplicate, full or failed insertion all report -6, and the active flag is not
			// toggled in those cases.
			if (status < 0) {
				return -6;
			}

			Slot.toggleFlag(questId);
		}
		if ((flags & 4) == 4) {
			Slot.clearFlagOne(questId);
		}
		if ((flags & 8) == 8) {
			Slot slot = Slot.findById(questId);
			if (slot == null) {
				return -3;
			}

			// A positive use limit on either count marks loader data as needing to be saved.
			if (slot.maxUsesB > 0 || slot.maxUsesA > 0) {
				DataLoader.dirty = true;
			}

			Slot.removeSlot(slot);

			// Toggles rather than sets the mark, so completing an already marked ID unmarks it.
			Slot.toggleMark(questId);
		}
		return 0;
	}

	private static void setBits(byte[] values, int index, byte value) {
		// Four IDs per byte; ID 13 goes to byte 3 at bit offset 2.
		int elementIndex = index >> 2;
		int bitOffset = (index & 3) << 1;

		// Writes outside the buffer, including negative IDs, are silently dropped.
		if(elementIndex >= 0 && elementIndex < values.length){
			// Clears only the 2 target bits before OR-ing in the low 2 bits of the new value,
			// leaving the other three IDs intact.
			values[elementIndex] = (byte) ((values[elementIndex] & ~ (3 << bitOffset)) | ((value & 3) << bitOffset));
		}
	}
	
	private static void setFlags(int id, byte flag) {
		Slot.setBits(Slot.flagBits, id, flag);
	}

	  
	static {
		  Slot.slots = new Slot[10];
		  flagBits = new byte[1000];
	}

	/**
	 * Retrieves quest ID flags from the bitmask buffer (4 IDs per byte).
	 * @param id Quest ID.
	 * @return 2-bit flag state, or -1 if out of bounds.
	 */
	public static byte getFlags(int id) {
		byte[] values = Slot.flagBits;
		int index = id;
		
		int elementIndex = index >> 2;
		int bitOffset = (index & 3) << 1;
		
		if(elementIndex >= 0 && elementIndex < values.length){
			return (byte) ((values[elementIndex] >> bitOffset) & 3);
		}
		
		// -1 as a byte has all bits set, so callers testing bits treat unknown IDs as both active
		// and marked.
		return (byte)-1;
	}
	
	public static final boolean removeSlot(Slot slot) {
		
		if(slot == null){
			return false;
		}
	    if (slots == null) return false;
	    for (int i = 0; i < slots.length; i++) {
	      if (slots[i] != null && slots[i].id == slot.id) {
	        slots[i] = null;
	        return true;
	      }
	    }
	    return false;
	}
	
	public static final boolean resetSlot(Unit2 hero,int id) {
		if(hero == null) return false;
		if(Slot.slots == null) return false;
		if(Slot.flagBits == null) return false;
		
		for(int i = 0; i < Slot.slots.length; i++)
		{
			if(Slot.slots[i] != null && Slot.slots[i].id == id)
			{
				Slot.slots[i] = null;
			}
		}
		
		// Clears both the active and marked bits for the ID, unlike the single-bit clear methods.
		Slot.setFlags(id, (byte)0);
		return true;
	}

	// Terms on which a task is bought (action 11) and sold (action 12) in the task list
	// (GameCanvas): price, type and parameter of the purchase record; a stackable task is paid
	// with item 46578 instead. No reader fills them yet.
	public short buyPrice;
	public byte buyType;
	public byte buyParam;
	public short sellPrice;
	public byte sellType;
	public byte sellParam;
	public boolean stackable = false;
}
