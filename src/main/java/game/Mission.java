/*
 * Holds one quest definition, read from a binary stream in a full or brief layout, with up to
 * three targets and four dialog entries. Static state tracks the player's quests: five slots of
 * active missions, plus a bit array with two state bits per id. Bit 0 is read by isFinished and
 * bit 1 by isAccepted. applyState turns a flag byte into slot changes and bit flips. Target values
 * fall into ranges: 1..3999 are other mission ids, 5000..9999 and 10000..59999 are counted
 * objectives, and targets in the item range get their progress refreshed from the player's bag
 * whenever bit 0 is toggled.
 */
package game;

import java.io.DataInputStream;

public final class Mission {
   public short missionId;
   public String title = "";
   public String description = "";
   public byte type;
   public byte difficulty;
   public int reward;
   public short rewardId;
   public byte rank;
   public byte level;
   public int timeLimit;
   public short bonusId;
   public byte minLevel;
   public byte maxLevel;
   public int bonusReward;
   public short prereqId;
   public int target1;
   public String hint1;
   public byte required1;
   public byte progress1;
   public int target2;
   public String hint2;
   public byte required2;
   public byte progress2;
   public int target3;
   public String hint3;
   public byte required3;
   public byte progress3;
   public int dialogId1;
   private String dialogText1;
   public byte dialogFlag1;
   public int dialogId2;
   private String dialogText2;
   public byte dialogFlag2;
   public int dialogId3;
   private String dialogText3;
   public byte dialogFlag3;
   public int dialogId4;
   private String dialogText4;
   public byte dialogFlag4;
   public int rewardGold;
   public short rewardExp;
   public short rewardItemCount;
   public String startText = "";
   public String endText = "";
   public String failText = "";
   public String hintText = "";
   public String summary = "";
   public boolean available = false;
   public boolean enabled = true;
   public boolean repeatable = false;
   public boolean completed = false;
   /**
    * Five fixed slots where null means empty; a new mission fills the first null slot.
    */
   public static Mission[] missions = new Mission[5];
   // two state bits per mission id
   public static byte[] missionState = new byte[1000];

   /**
    * Valid indices are 1..3. A target of 0 falls through to progress >= required, so an unused
    * slot with both values 0 counts as done and does not block allTargetsDone.
    */
   public final boolean isTargetDone(int index) {
      if(index > 0 && index < 4) {
         int target = index == 1?this.target1:(index == 2?this.target2:this.target3);
         byte progress = index == 1?this.progress1:(index == 2?this.progress2:this.progress3);
         byte required = index == 1?this.required1:(index == 2?this.required2:this.required3);
         // targets 1..3999 refer to other missions
         if(target >= 1 && target <= 3999) {
            return isAccepted(target);
         }

         return progress >= required;
      } else {
         Util.log((new StringBuffer()).append("Common.isTargetDone: invalid target=").append(index).toString());
         return false;
      }
   }

   /**
    * Builds one line per target. Ids 4000..4999, negatives and ids above 59999 fall into the last
    * branch and show the raw id, e.g. target 12000, current 3, total 5 gives text 13, the name and
    * "3/5".
    */
   public static String describeMission(int target, String name, int current, int total) {
      String text = "";
      if(target == 0) {
         return "";
      } else {
         StringBuffer buffer;
         if(target >= 1 && target <= 3999) {
            buffer = new StringBuffer();
            buffer = buffer.append(Util.getText(33)).append(" ").append(name).append(" ");
            String status = isAccepted(target)?Util.getText(383):Util.getText(384);
            text = buffer.append(status).append("\n").toString();
         } else if(target > 4999 && target <= 9999) {
            buffer = new StringBuffer();
            text = buffer.append(Util.getText(385)).append(" ").append(name).append(" ").append(current).append("/").append(total).append("\n").toString();
         } else if(target > 9999 && target <= 59999) {
            buffer = new StringBuffer();
            text = buffer.append(Util.getText(13)).append(" ").append(name).append(" ").append(current).append("/").append(total).append("\n").toString();
         } else {
            buffer = new StringBuffer();
            text = buffer.append("--").append(target).append(" ").append(current).append("/").append(total).append("\n").toString();
         }

         return text;
      }
   }

   /**
    * Dialog ids are compared in order 1..4, so the first match wins if ids repeat; no match gives
    * "".
    */
   public static String textFor(Mission mission, int id) {
      if(mission == null) {
         return "";
      } else if(id == mission.dialogId1) {
         return mission.dialogText1;
      } else if(id == mission.dialogId2) {
         return mission.dialogText2;
      } else if(id == mission.dialogId3) {
         return mission.dialogText3;
      } else {
         return id == mission.dialogId4?mission.dialogText4:"";
      }
   }

   /**
    * Reads must follow the stream layout field by field. If an exception occurs, the fields read
    * so far stay set, the rest keep earlier values, and the trace is printed.
    */
   public final void readFull(DataInputStream stream) {
      try {
         this.missionId = stream.readShort();
         this.title = stream.readUTF();
         this.description = stream.readUTF();
         this.type = stream.readByte();
         this.difficulty = stream.readByte();
         this.reward = stream.readInt();
         this.rewardId = stream.readShort();
         this.rank = stream.readByte();
         this.level = stream.readByte();
         this.timeLimit = stream.readInt();
         this.bonusId = stream.readShort();
         this.minLevel = stream.readByte();
         this.maxLevel = stream.readByte();
         this.bonusReward = stream.readInt();
         this.prereqId = stream.readShort();
         this.target1 = stream.readInt();
         this.hint1 = stream.readUTF();
         this.required1 = stream.readByte();
         this.progress1 = stream.readByte();
         this.target2 = stream.readInt();
         this.hint2 = stream.readUTF();
         this.required2 = stream.readByte();
         this.progress2 = stream.readByte();
         this.target3 = stream.readInt();
         this.hint3 = stream.readUTF();
         this.required3 = stream.readByte();
         this.progress3 = stream.readByte();
         this.dialogId1 = stream.readInt();
         this.dialogText1 = stream.readUTF();
         this.dialogFlag1 = stream.readByte();
         this.dialogId2 = stream.readInt();
         this.dialogText2 = stream.readUTF();
         this.dialogFlag2 = stream.readByte();
         this.dialogId3 = stream.readInt();
         this.dialogText3 = stream.readUTF();
         this.dialogFlag3 = stream.readByte();
         this.dialogId4 = stream.readInt();
         this.dialogText4 = stream.readUTF();
         this.dialogFlag4 = stream.readByte();
         this.rewardGold = stream.readShort();
         // Undoes sign extension so gold ranges 0..65535, e.g. a stored -1 becomes 65535.
         this.rewardGold &= 0xffff;
         this.rewardExp = stream.readShort();
         this.rewardItemCount = stream.readShort();
         this.startText = stream.readUTF();
         this.endText = stream.readUTF();
         this.failText = stream.readUTF();
         this.hintText = stream.readUTF();
         this.summary = stream.readUTF();
         this.available = stream.readBoolean();
         this.enabled = stream.readBoolean();
         this.repeatable = stream.readBoolean();
         this.completed = stream.readBoolean();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads only the id, texts and the three targets; every other field keeps its current value.
    */
   public final void readBrief(DataInputStream stream) {
      try {
         this.missionId = stream.readShort();
         this.title = stream.readUTF();
         this.description = stream.readUTF();
         this.target1 = stream.readInt();
         this.hint1 = stream.readUTF();
         this.required1 = stream.readByte();
         this.progress1 = stream.readByte();
         this.target2 = stream.readInt();
         this.hint2 = stream.readUTF();
         this.required2 = stream.readByte();
         this.progress2 = stream.readByte();
         this.target3 = stream.readInt();
         this.hint3 = stream.readUTF();
         this.required3 = stream.readByte();
         this.progress3 = stream.readByte();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static boolean isAccepted(int id) {
      return (getState(id) & 2) == 2;
   }

   /**
    * XOR flips bit 1, so two calls restore the original state.
    */
   public static void toggleAccepted(int id) {
      byte state = getState(id);
      setState(id, (byte)(state ^ 2));
   }

   /**
    * Keeps only bit 0, clearing bit 1.
    */
   public static void unaccept(int id) {
      byte state = getState(id);
      setState(id, (byte)(state & 1));
   }

   public static boolean isFinished(int id) {
      return (getState(id) & 1) == 1;
   }

   /**
    * After flipping bit 0, recounts item targets for every active mission, not just the one with
    * this id.
    */
   public static void toggleFinished(int id) {
      byte state = getState(id);
      setState(id, (byte)(state ^ 1));
      Mission[] list = missions;
      if(list != null) {
         // refresh item targets (10000..59999) from the player's bag
         for(int i = 0; i < list.length; ++i) {
            if(list[i] != null) {
               Mission mission;
               if((mission = list[i]) != null && GameContext.player != null && GameContext.player.bag != null) {
                  if(mission.target1 >= 10000 && mission.target1 <= 59999) {
                     // Capping before the cast keeps the count within byte range, e.g. 150 items →
                     // 99.
                     mission.progress1 = (byte)Math.min(GameContext.player.bag.countItemById(mission.target1), 99);
                     if(mission.progress1 > 99) {
                        mission.progress1 = 99;
                     }
                  }

                  if(mission.target2 >= 10000 && mission.target2 <= 59999) {
                     mission.progress2 = (byte)Math.min(GameContext.player.bag.countItemById(mission.target2), 99);
                     if(mission.progress2 > 99) {
                        mission.progress2 = 99;
                     }
                  }

                  if(mission.target3 >= 10000 && mission.target3 <= 59999) {
                     mission.progress3 = (byte)Math.min(GameContext.player.bag.countItemById(mission.target3), 99);
                     if(mission.progress3 > 99) {
                        mission.progress3 = 99;
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Keeps only bit 1, clearing bit 0.
    */
   public static void clearFinished(int id) {
      byte state = getState(id);
      setState(id, (byte)(state & 2));
   }

   public static int countActive() {
      int count = 0;
      if(missions == null) {
         return 0;
      } else {
         for(int i = 0; i < missions.length; ++i) {
            if(missions[i] != null) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Fails on null; otherwise needs isTargetDone true for indices 1, 2 and 3.
    */
   public static boolean allTargetsDone(Mission mission) {
      if(mission == null) {
         return false;
      } else {
         for(int index = 1; index <= 3; ++index) {
            if(!mission.isTargetDone(index)) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Returns the first slot whose missionId matches, or null.
    */
   public static final Mission findById(int id) {
      if(missions == null) {
         return null;
      } else {
         for(int i = 0; i < missions.length; ++i) {
            if(missions[i] != null && missions[i].missionId == id) {
               return missions[i];
            }
         }

         return null;
      }
   }

   /**
    * Flag bits are applied in the order 1, 2, 4, 8, so one call can combine them. Returns 0 on
    * success, -3 when the mission is not found, and -6 when adding fails. Effects of bits handled
    * before an early return stay applied, e.g. with flags 3 bit 0 is cleared and then set again by
    * toggleFinished.
    */
   public static int applyState(byte flags, int id) {
      int result;
      if((flags & 1) == 1) {
         clearFinished(id);
      }

      if((flags & 2) == 2) {
         Mission found;
         if((found = GameContext.getMission(id)) == null) {
            Util.log("Set Mission Start, add mission to playerMissionList, mission is null");
            return -3;
         }

         Mission mission = found;
         // Recreates the slot array if it was cleared, so the add below has room.
         if(missions == null) {
            missions = new Mission[5];
         }

         result = 0;
         if(findById(mission.missionId) != null) {
            Util.log("Accept mission, mission already accepted");
            result = -1;
         } else if(countActive() < 5) {
            int added = 0;

            for(int slot = 0; slot < missions.length; ++slot) {
               if(missions[slot] == null) {
                  missions[slot] = mission;
                  added = 1;
                  break;
               }
            }

            result = added != 0?0:-6;
         } else {
            Util.log("Accept mission, mission is too large");
            result = -2;
         }

         // The -1 (duplicate), -2 (five active) and -6 (no empty slot) codes all reach the caller
         // as -6.
         if(result < 0) {
            Util.log("Add Player mission not ok");
            return -6;
         }

         // XOR sets bit 0 only if it was clear, which is why flag 1 clears it first when both are
         // given.
         toggleFinished(id);
      }

      if((flags & 4) == 4) {
         unaccept(id);
      }

      if((flags & 8) == 8) {
         Mission mission;
         if((mission = findById(id)) == null) {
            Util.log("Set Mission Finish, remove mission from playerMissionList, mission is null");
            return -3;
         }

         // Bit 8 removes the active mission and flips bit 1.
         removeMission(mission);
         toggleAccepted(id);
      }

      return 0;
   }

   /**
    * Byte index is id / 4 and shift is (id % 4) * 2, e.g. id 6 uses byte 1, bits 5..4. Ids outside
    * 0..3999 are logged and nothing is written.
    */
   private static void setStateBits(byte[] states, int id, byte value) {
      int byteIdx = id >> 2;
      int shift = (id & 3) << 1;
      if(byteIdx >= 0 && byteIdx < states.length) {
         // Clears the two target bits, then ORs in the low two bits of value; the other three ids
         // in the byte are untouched.
         states[byteIdx] = (byte)(states[byteIdx] & (byte)~(3 << shift) | (byte)((value & 3) << shift));
      } else {
         Util.log((new StringBuffer()).append("setMissionState: invalid byteIdx; value=").append(byteIdx).toString());
      }
   }

   private static void setState(int id, byte value) {
      setStateBits(missionState, id, value);
   }

   public static byte getState(int id) {
      byte[] states = missionState;
      int byteIdx = id >> 2;
      int shift = (id & 3) << 1;
      if(byteIdx >= 0 && byteIdx < states.length) {
         // Sign extension from the shift is discarded by & 3, leaving 0..3; out-of-range ids give
         // -1 below.
         return (byte)(states[byteIdx] >> shift & 3);
      } else {
         Util.log((new StringBuffer()).append("getMissionState: invalid byteIdx; value=").append(byteIdx).toString());
         return -1;
      }
   }

   /**
    * Matches by missionId rather than by reference and clears only the first match.
    */
   public static final boolean removeMission(Mission mission) {
      if(mission == null) {
         return false;
      } else if(missions == null) {
         return false;
      } else {
         for(int i = 0; i < missions.length; ++i) {
            if(missions[i] != null && missions[i].missionId == mission.missionId) {
               missions[i] = null;
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Unlike removeMission, this clears every slot holding the id and zeroes both state bits; model
    * is only checked for null.
    */
   public static final boolean resetMission(PlayerInfo model, int id) {
      if(model == null) {
         Util.log("resetPlayerMission: model == null");
         return false;
      } else if(missions == null) {
         Util.log("resetPlayerMission: myMissionList = null");
         return false;
      } else if(missionState == null) {
         Util.log("resetPlayerMission: myMissionByte = null");
         return false;
      } else {
         for(int i = 0; i < missions.length; ++i) {
            if(missions[i] != null && missions[i].missionId == id) {
               missions[i] = null;
            }
         }

         setStateBits(missionState, id, (byte)0);
         return true;
      }
   }
}
