/*
 * Plans each battle turn for twenty unit slots, treating slots 0-9 as side one and 10-19 as side
 * two, with rolls drawn from a generator seeded in the constructor. Commands for a turn arrive
 * through setActions. planTurn merges them with commands chosen here, orders them by speed,
 * resolves attacks, escapes, abilities and items into step lists, and then advances the turn and
 * the outcome state. Timed effects sit in a queue that every planTurn or applyActions pass
 * re-checks against the units, applying, renewing or reversing their field changes. Slot codes
 * from encodeSlot and slotsFor link target choice, guard cover tables and area hits.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public final class TurnPlanner {
   /**
    * Seeded in the constructor. Every roll made through randomInt and randomRange comes from this
    * generator, so outcomes depend on the seed and on the order of calls.
    */
   private Random random = new Random();
   long seed = 0L;
   public int lastResult = 0;
   /**
    * Outcome code set at the end of planTurn. It is 5 while play goes on, 1 when only side two has
    * no standing unit, 2 when only side one has none, 3 when both have none, and 4 once thirty
    * turns have been planned with both sides standing.
    */
   public byte state = 5;
   /**
    * Indexed by slot. Code in this class reads indices 0 to 19 directly and treats 0-9 as side one
    * and 10-19 as side two, so the array needs at least twenty entries.
    */
   public Unit[] units = null;
   /**
    * Per slot, the index of the unit covering that slot against class-1 hits, or -1. slotKindB to
    * slotKindD hold classes 2 to 4. planTurn resets all four, and markSlots fills them from
    * buildInitialActions before any hit reads them through slotKind.
    */
   private byte[] slotKindA = new byte[20];
   private byte[] slotKindB = new byte[20];
   private byte[] slotKindC = new byte[20];
   private byte[] slotKindD = new byte[20];
   /**
    * Commands received per turn index. setActions writes them and planTurn reads the current
    * turn's array; the thirty entries match the turn count that sets state 4.
    */
   public Command2[][] history = new Command2[30][];
   /**
    * Arrays built by passing each received command through Command2.copy. collectActions reads
    * these rather than history, whose elements planActions rewrites (type, amount, text) while
    * resolving.
    */
   private Command2[][] historySnapshot = new Command2[30][];
   /**
    * Index of the next turn to plan; each planTurn call increments it once.
    */
   public int turn = 0;
   /**
    * Wall-clock time in milliseconds by which the turn should be settled: sixty seconds after
    * construction, then forty after each planTurn.
    */
   public long deadline = 0L;
   /**
    * Steps rebuilt by applyActions from a received step list.
    */
   public Vector pending = new Vector();
   /**
    * Timed effects still running. planActions re-checks them into a fresh vector that then
    * replaces this one; applyActions clears it and refills it.
    */
   private Vector queued = new Vector();
   public byte mode = 0;
   public int hitCount = 0;
   public int killCount = 0;
   public int missCount = 0;
   /**
    * Highest aux value among slots 0-9 (frontSpeed) and among slots 10-19 (backSpeed), or -1 while
    * no unit has been seen. Escape chances compare a unit's aux with the other side's value.
    */
   private short frontSpeed = -1;
   private short backSpeed = -1;

   public TurnPlanner() {
   }

   public TurnPlanner(long seed, Unit[] units) {
      this(seed, units, 0, (byte)0);
   }

   public TurnPlanner(long seed, Unit[] units, int options, byte mode) {
      this.seed = seed;
      this.units = units;
      // Seeding here, before any roll, sets the whole roll sequence for the battle.
      this.random.setSeed(this.seed);
      this.mode = mode;
      this.turn = 0;
      this.deadline = System.currentTimeMillis() + 60000L;
      // In mode 0, units that are not fixed start with no status flags; other modes keep the flags
      // the units bring in.
      if(mode == 0) {
         clearStatusFlags(this.units);
      }

      // The speed maxima feed escape chances in planActions. The snapshot stores each unit's
      // values as they stand before the first turn.
      this.updateSpeedLimits(this.units);
      snapshotUnits(this.units);
   }

   private static void clearStatusFlags(Unit[] units) {
      if(units == null) {
         return;
      }

      for(int i = 0; i < units.length; ++i) {
         if(units[i] != null && !units[i].isFixed()) {
            units[i].statusFlags = 0;
         }
      }

   }

   /**
    * Keeps a running maximum of aux per side, where a slot below index 10 counts as front. Local
    * player units and their twins that are not fixed also get their temporary stats reset.
    */
   private void updateSpeedLimits(Unit[] units) {
      if(units == null) {
         return;
      }

      for(int i = 0; i < units.length; ++i) {
         Unit unit = units[i];
         if(unit != null) {
            if(i < 10) {
               // -1 means no value yet, so the first unit seen on a side always sets it; aux
               // values 8 then 12 leave 12.
               if(this.frontSpeed == -1 || this.frontSpeed < unit.aux) {
                  this.frontSpeed = (short)unit.aux;
               }
            } else if(this.backSpeed == -1 || this.backSpeed < unit.aux) {
               this.backSpeed = (short)unit.aux;
            }

            if(!unit.isFixed() && (unit.isLocalPlayer() || unit.isLocalPlayerTwin())) {
               unit.resetTempStats();
            }
         }
      }

   }

   /**
    * Stores stat 2, hp, stat 3, mp and the status flags in each unit's spare fields, recording the
    * values as they are at construction.
    */
   private static void snapshotUnits(Unit[] units) {
      if(units == null) {
         return;
      }

      for(int i = 0; i < units.length; ++i) {
         Unit unit = units[i];
         if(unit != null) {
            unit.intellectPoints = (short)unit.getStat((byte)2);
            unit.strengthPoints = unit.hp;
            unit.charmPoints = (short)unit.getStat((byte)3);
            unit.agilityPoints = unit.mp;
            unit.previousFlags = unit.statusFlags;
         }
      }

   }

   /**
    * Returns the ordered step list for the current turn. Fixed units get their command from
    * chooseAction. Network and local units use the received command; a local unit without one
    * attacks a random enemy. All of these run through planActions after the preparatory commands
    * from buildInitialActions.
    */
   public final Vector planTurn() {
      // Guard cover is rebuilt every turn because markSlots only writes entries and never clears
      // them.
      for(int i = 0; i < this.slotKindA.length; ++i) {
         this.slotKindA[i] = -1;
         this.slotKindB[i] = -1;
         this.slotKindC[i] = -1;
         this.slotKindD[i] = -1;
      }

      int current = this.turn;
      Hashtable received = new Hashtable();
      Command2[] turnCommands;
      if(current >= 0 && current < this.history.length && (turnCommands = this.history[current]) != null) {
         for(int i = 0; i < turnCommands.length; ++i) {
            Command2 cmd = turnCommands[i];
            if(cmd != null) {
               // Keyed by the command's kind, which is the acting slot. If two received commands
               // share a kind, the later one replaces the earlier.
               received.put(new Integer((int)cmd.kind), cmd);
            }
         }
      }

      Vector actions = new Vector();

      for(int i = 0; i < this.units.length; ++i) {
         Unit unit = this.units[i];
         // Units for which canAct is false get no regular command this turn, though their queued
         // effects are still checked.
         if(unit != null && unit.canAct()) {
            Command2 cmd;
            if(unit.isFixed()) {
               cmd = this.chooseAction(unit);
               if(cmd == null) {
                  // When chooseAction returns null, the unit still gets a data op carrying its
                  // slot.
                  cmd = Command2.newDataOp(unit.kind2);
               }
            } else if(unit.isNetwork()) {
               cmd = (Command2)received.get(new Integer(unit.kind2));
               if(cmd == null) {
                  cmd = Command2.newDataOp(unit.kind2);
               }
            } else {
               cmd = (Command2)received.get(new Integer(unit.kind2));
               if(cmd == null) {
                  // Falls back to attacking a random acting enemy, picked with the seeded
                  // generator. If no enemy is left, the unit gets a data op instead.
                  Unit target = this.pickUnit(oppositeSide(unit), false);
                  if(target == null) {
                     cmd = Command2.newDataOp(unit.kind2);
                  } else {
                     cmd = Command2.newPairOp(unit.kind2, target.kind2);
                  }
               }
            }

            if(cmd != null) {
               actions.addElement(cmd);
            }
         }
      }

      // Each list is sorted on its own and the preparatory list goes first, so every preparatory
      // command resolves before any regular action, whatever the speeds.
      Vector initial = this.buildInitialActions();
      Vector sortedActions = this.sortByPriority(actions);
      Vector plan = this.sortByPriority(initial);
      addAll(plan, sortedActions);
      Vector steps = new Vector();
      Vector nextQueue = new Vector();
      // Runs the old queue and the plan into fresh vectors. nextQueue then replaces queued, so the
      // next turn re-checks the effects that are still running.
      this.planActions(this.queued, plan, nextQueue, steps);
      ++this.turn;
      this.deadline = System.currentTimeMillis() + 40000L;
      this.queued = nextQueue;
      // A side counts as down when none of its non-network units still stands. The both-down case
      // is tested first, so it takes precedence over 2 and 1, and the turn limit applies only
      // while both sides stand: turn reaching 30 in that case gives state 4.
      boolean sideOneDown = this.isSideEmpty((byte)1);
      boolean sideTwoDown = this.isSideEmpty((byte)2);
      if(sideOneDown && sideTwoDown) {
         this.state = 3;
      } else if(sideOneDown) {
         this.state = 2;
      } else if(sideTwoDown) {
         this.state = 1;
      } else if(this.turn >= 30) {
         this.state = 4;
      } else {
         this.state = 5;
      }

      return steps;
   }

   private static void addAll(Vector target, Vector source) {
      Enumeration en = source.elements();

      while(en.hasMoreElements()) {
         Command2 cmd = (Command2)en.nextElement();
         if(cmd != null) {
            target.addElement(cmd);
         }
      }
   }

   /**
    * Stores the received commands for the current turn, replacing any earlier array for that turn,
    * and returns 0. It returns -3 for a null history or a null array, and -2 once turn is outside
    * the thirty entries.
    */
   public final int setActions(Command2[] actions) {
      int current = this.turn;
      if(this.history == null) {
         return -3;
      } else if(actions == null) {
         return -3;
      } else if(current >= 0 && current < this.history.length) {
         this.history[current] = actions;
         Command2[] copies = new Command2[actions.length];

         for(int i = 0; i < actions.length; ++i) {
            copies[i] = Command2.copy(actions[i]);
         }

         this.historySnapshot[current] = copies;
         return 0;
      } else {
         return -2;
      }
   }

   /**
    * Returns a new vector holding the non-null commands whose acting slot holds a unit. They are
    * ordered by the actor's stat 48 from high to low, with every type-53 command moved ahead of
    * the rest. A null input gives null.
    */
   private Vector sortByPriority(Vector actions) {
      if(actions == null) {
         return null;
      }

      Vector valid = new Vector();
      Enumeration en = actions.elements();

      while(en.hasMoreElements()) {
         Command2 cmd = (Command2)en.nextElement();
         if(cmd != null && this.unitAt(cmd.kind) != null) {
            valid.addElement(cmd);
         }
      }

      int size = valid.size();

      // faster units (stat 48) act first
      for(int i = 0; i < size - 1; ++i) {
         // Each pass swaps the fastest remaining command into position i. Example: speeds 3, 7, 5
         // become 7, 3, 5 after the first pass and 7, 5, 3 after the second.
         Command2 best = (Command2)valid.elementAt(i);
         int bestSpeed = this.unitAt(best.kind).getStat((byte)48);

         for(int j = i + 1; j < size; ++j) {
            Command2 other = (Command2)valid.elementAt(j);
            int speed = this.unitAt(other.kind).getStat((byte)48);
            if(bestSpeed < speed) {
               bestSpeed = speed;
               Command2 previous = best;
               best = other;
               valid.setElementAt(previous, j);
               valid.setElementAt(best, i);
            }
         }
      }

      // Two passes over the sorted list put type-53 commands first; within each group the speed
      // order stays.
      Vector sorted = new Vector();
      en = valid.elements();

      while(en.hasMoreElements()) {
         Command2 cmd = (Command2)en.nextElement();
         if(cmd.type == 53) {
            sorted.addElement(cmd);
         }
      }

      en = valid.elements();

      while(en.hasMoreElements()) {
         Command2 cmd = (Command2)en.nextElement();
         if(cmd.type != 53) {
            sorted.addElement(cmd);
         }
      }

      return sorted;
   }

   /**
    * Clears both output vectors, re-checks each queued effect into nextQueue and emits the ones
    * that apply with actor 0, then resolves each planned command whose actor is alive. Every
    * result step is checked, which can queue it and apply its field change to the unit, and
    * appendPlan then writes a header followed by the enabled steps. Returns -3 when queue or
    * actions is null, otherwise 0.
    */
   private int planActions(Vector queue, Vector actions, Vector nextQueue, Vector steps) {
      if(queue == null) {
         return -3;
      } else if(actions == null) {
         return -3;
      } else {
         nextQueue.removeAllElements();
         steps.removeAllElements();

         // Queued effects are checked first, so their field changes land on the units before any
         // of this turn's commands are resolved.
         for(int i = 0; i < queue.size(); ++i) {
            Command2 cmd = (Command2)queue.elementAt(i);
            if(cmd != null && this.checkAction(cmd, nextQueue)) {
               this.emitAction((byte)0, cmd, steps);
            }
         }

         for(int i = 0; i < actions.size(); ++i) {
            Command2 cmd = (Command2)actions.elementAt(i);
            if(cmd != null && nextQueue != null && steps != null) {
               Unit actor;
               Vector result;
               // A missing or dead actor gives a null result, so its command adds no header and no
               // steps.
               if((actor = this.getUnit(cmd.kind)) != null && actor.hp > 0) {
                  // Status 64 turns the command into a type-58 notice, which later resolves to the
                  // command itself.
                  if(actor.hasStatusFlag(64)) {
                     cmd.type = 58;
                     cmd.text = GameUtils.text(423);
                  } else if(actor.hasStatusFlag(128)) {
                     // confused: attack a random slot other than itself
                     cmd.type = 51;
                     // Example: slot 4 rolling 4 is moved to (4 + 2) % 20 = 6, and slot 19 rolling
                     // 19 goes to 1.
                     cmd.amount = (byte)this.randomRange(0, 19);
                     if(cmd.kind == cmd.amount) {
                        cmd.amount = (byte)((cmd.kind + 2) % 20);
                     }

                     cmd.text = GameUtils.text(422);
                  }

                  switch(cmd.type) {
                  // Basic attack. cmd.amount is a slot code that slotsFor expands, so one command
                  // can hit a single slot, a column, a pair, a neighbourhood or a side.
                  case 51: {
                     byte attackerIndex = cmd.kind;
                     byte targetSlot = cmd.amount;
                     if(this.units == null) {
                        result = null;
                        break;
                     }

                     if(attackerIndex >= 0 && attackerIndex < this.units.length) {
                        Unit attacker = this.units[cmd.kind];
                        if(attacker.hp <= 0) {
                           result = null;
                           break;
                        }

                        byte[] targets;
                        if((targets = slotsFor(targetSlot)) == null) {
                           result = null;
                           break;
                        }

                        Vector hits = new Vector();

                        for(int t = 0; t < targets.length; ++t) {
                           byte targetIndex;
                           Unit target;
                           // Empty slots, and targets with stat 0 at zero or below or with status
                           // 1, are skipped and add no step.
                           if((targetIndex = targets[t]) >= 0 && targetIndex <= 20 && (target = this.units[targetIndex]) != null) {
                              Unit2 original = target;
                              if(target.getStat((byte)0) > 0 && !target.hasStatusFlag(1)) {
                                 // The cover table is chosen by the acting unit's weapon category.
                                 // A standing guard covering the target slot takes the hit with a
                                 // chance equal to its getActiveSkillValue if it is fixed,
                                 // otherwise its rankOf. Example: a chance of 30 means rolls 0 to
                                 // 29 send the hit to the guard.
                                 byte guardIndex = this.slotKind(attacker.getWeaponCategory((Ability)null), targetIndex);
                                 int guardResult = 0;
                                 Unit guard;
                                 if(guardIndex >= 0 && (guard = this.units[guardIndex]) != null && guard.getStat((byte)0) > 0 && !guard.hasStatusFlag(1)) {
                                    int roll = this.randomInt(100);
                                    int chance;
                                    if(guard.isFixed()) {
                                       chance = guard.getActiveSkillValue();
                                    } else {
                                       chance = this.rankOf(guard);
                                    }

                                    if(roll < chance) {
                                       target = guard;
                                       guardResult = 1;
                                    } else {
                                       guardResult = 2;
                                    }
                                 }

                                 // A hit needs a roll of at most hitChance, so a hitChance of 80
                                 // lands on rolls 0 to 80. A crit needs a roll below critChance.
                                 // calcValue gives damage as a positive amount, which is negated
                                 // here to form a field change.
                                 int hitChance = this.calcValue((byte)56, attacker, target, null);
                                 boolean missed = this.randomInt(100) > hitChance;
                                 int critChance = this.calcValue((byte)61, attacker, target, null);
                                 boolean critical = this.randomInt(100) < critChance;
                                 int effect = 10;
                                 int damage;
                                 if(missed) {
                                    damage = 0;
                                    effect = 11;
                                 } else {
                                    if(target.hasStatusFlag(2)) {
                                       effect = 2;
                                    }

                                    damage = -this.calcValue((byte)60, attacker, target, null);
                                    if(critical) {
                                       // A crit adds half again, rounded toward zero: -40 becomes
                                       // -60, while -1 stays -1 because -1 / 2 is 0.
                                       damage += damage / 2;
                                       effect = 13;
                                    }

                                    // Any hit that lands changes the field by at least -1.
                                    if(damage >= 0) {
                                       damage = -1;
                                    }
                                 }

                                 String label = null;
                                 // Status 1024 or 4096 on the final target cancels the damage, for
                                 // misses too, and labels the step with text 419.
                                 if(target.hasStatusFlag(1024) || target.hasStatusFlag(4096)) {
                                    effect = 2;
                                    damage = 0;
                                    label = GameUtils.text(419);
                                 }

                                 // When a guard took the hit, the label names the unit it shielded
                                 // in color, replacing any 419 label.
                                 if(guardResult == 1) {
                                    String prefix = "为";
                                    if(target.isNetwork()) {
                                       prefix = (new StringBuffer()).append(prefix).append(GameUtils.text(793)).toString();
                                    }

                                    label = (new StringBuffer()).append(prefix).append(StyledText.makeColored(original.label, 7529724)).append(GameUtils.text(1221)).append(GameUtils.text(9)).toString();
                                 }

                                 // The effect code goes into the high byte of the last argument.
                                 // emitAction reads it back as (arg3 >> 8) & 127, so effect 13 is
                                 // passed as 3328.
                                 Command2 hit = Command2.newSkillSetOp(target.kind2, (byte)0, (byte)0, (short)damage, (short)0, (short)(effect << 8));
                                 if(damage < 0) {
                                    // The acting unit's field 33 receives the amount dealt, for
                                    // example 60 for a -60 hit.
                                    attacker.setField((byte)33, -damage);
                                 }

                                 hit.text = label;
                                 hits.addElement(hit);
                              }
                           }
                        }

                        result = hits;
                        break;
                     }

                     result = null;
                     break;
                  }
                  // Type 53 yields one field-24 step for the actor. sortByPriority has already
                  // placed these commands ahead of the others in their list.
                  case 53: {
                     byte index = cmd.kind;
                     if(this.units[index].hp <= 0) {
                        result = null;
                        break;
                     }

                     result = new Vector();
                     result.addElement(Command2.newSkillSetOp(index, (byte)24, (byte)1, (short)0, (short)2, (short)0));
                     break;
                  }
                  // Escape. The chance is 40, 75 or 95 depending on the unit's aux against the
                  // highest aux of the other side. Example: aux 10 against 20 differs by -10, so
                  // the chance is 40 and rolls 0 to 40 succeed. A failed roll sets amount to -1,
                  // which appendPlan reports as header type 6.
                  case 54: {
                     byte index = cmd.kind;
                     Unit unit = this.units[index];
                     if(unit.hp <= 0) {
                        result = null;
                        break;
                     }

                     Vector escape = new Vector();
                     short otherSpeed;
                     if(index < 10) {
                        otherSpeed = this.backSpeed;
                     } else {
                        otherSpeed = this.frontSpeed;
                     }

                     int chance;
                     if(unit.aux - otherSpeed <= -7) {
                        chance = 40;
                     } else if(unit.aux - otherSpeed >= 7) {
                        chance = 95;
                     } else {
                        chance = 75;
                     }

                     if(this.randomInt(100) > chance) {
                        cmd.amount = -1;
                        escape.addElement(Command2.newSkillSetOp(index, (byte)0, (byte)0, (short)0, (short)0, (short)0));
                        result = escape;
                        break;
                     }

                     // On success the escaping unit's field 27 changes by 1; a failure emits only
                     // an all-zero step.
                     escape.addElement(Command2.newSkillSetOp(index, (byte)27, (byte)0, (short)1, (short)0, (short)0));
                     result = escape;
                     break;
                  }
                  // Types 55 and 56 are built by their own methods. Type 58 passes through as its
                  // own single step when the actor slot is in range.
                  case 55:
                     result = this.buildMoveSteps(cmd);
                     break;
                  case 56:
                     result = this.buildAttackSteps(cmd);
                     break;
                  case 58: {
                     byte index = cmd.kind;
                     Vector single = new Vector();
                     if(index >= 0 && index < this.units.length) {
                        single.addElement(cmd);
                     }

                     result = single;
                     break;
                  }
                  default:
                     result = null;
                  }
               } else {
                  result = null;
               }

               // Every step is checked before the header is written, so lasting effects are
               // already queued, and their enabled flags decide what appendPlan emits.
               if(result != null) {
                  Enumeration en = result.elements();

                  while(en.hasMoreElements()) {
                     this.checkAction((Command2)en.nextElement(), nextQueue);
                  }

                  this.appendPlan(cmd, result, steps);
               }
            }
         }

         return 0;
      }
   }

   /**
    * Converts one checked command into an output step for the given actor slot. Disabled commands
    * add nothing. A type-62 command becomes a step with effect 14 and field 1, and a type-61
    * command whose count has passed its duration adds nothing. Otherwise the effect comes from the
    * high byte of arg3, with bit 128 set when the target died, and the low byte of arg3 goes along
    * as the extra value.
    */
   private void emitAction(byte actor, Command2 cmd, Vector out) {
      if(out == null) {
         return;
      }

      if(cmd == null) {
         return;
      }

      if(!cmd.enabled) {
         return;
      }

      byte kind = cmd.kind;
      byte count = cmd.amount;
      byte field = cmd.group;
      byte duration = cmd.flag;
      short amount = cmd.arg1;
      short skill = cmd.arg2;
      short packed = cmd.arg3;
      int dead = cmd.targetID;
      if(cmd.type == 62) {
         Command2 step = Command2.newEquipOp(actor, kind, (byte)14, (byte)1, (short)0, (short)0, (short)0);
         step.text = cmd.text;
         out.addElement(step);
         return;
      }

      if(cmd.type == 61 && count > duration) {
         return;
      }

      // Example: arg3 of 3338 gives effect 13 and extra 10; when targetID is 1 the effect byte
      // becomes 13 | 128.
      byte effect = (byte)(packed >> 8 & 127);
      if(dead == 1) {
         effect = (byte)(effect | 128);
      }

      short extra = (short)(packed & 255);
      Unit unit;
      // Field 91 holds a percentage of the unit's stat 2, turned here into a plain field-0 change
      // with effect 16: amount 50 with stat 2 at 200 gives 100. checkAction enables such steps
      // only for units at zero hp or below.
      if(field == 91 && (unit = this.getUnit(kind)) != null) {
         effect = 16;
         field = 0;
         amount = (short)(amount * unit.getStat((byte)2) / 100);
      }

      Command2 step = Command2.newEquipOp(actor, kind, effect, field, amount, skill, extra);
      step.text = cmd.text;
      out.addElement(step);
   }

   /**
    * Writes a header step for a resolved command, then emits each enabled result step under the
    * command's actor. The header type maps 51 to 1, 53 to 2, 54 to 5 (or 6 on a failed escape), 55
    * to 3, 56 to 4, 58 to 7, and anything else to 1.
    */
   private void appendPlan(Command2 cmd, Vector results, Vector out) {
      short value = 0;
      short value2 = 0;
      short value3 = 0;
      byte kind = cmd.kind;
      byte target = cmd.amount;
      int type;
      switch(cmd.type) {
      case 51:
         type = 1;
         value = 20;
         break;
      case 53:
         type = 2;
         break;
      case 54:
         if(cmd.amount == -1) {
            type = 6;
         } else {
            type = 5;
         }
         break;
      case 55:
         type = 3;
         value = cmd.arg1;
         value2 = cmd.arg2;
         value3 = cmd.arg3;
         break;
      case 56:
         type = 4;
         value = 4;
         break;
      case 58:
         type = 7;
         value = cmd.arg1;
         value2 = cmd.arg2;
         break;
      default:
         type = 1;
      }

      // The full result size, 0 for null, goes into the header here. flag is overwritten
      // afterwards with the number of enabled steps passed to emitAction.
      Command2 header = Command2.newStackOp(kind, target, (byte)type, (byte)(results == null ? 0 : results.size()), value, value2, value3);
      header.text = cmd.text;
      out.addElement(header);
      if(results == null) {
         results = new Vector();
      }

      Enumeration en = results.elements();
      byte emitted = 0;

      while(en.hasMoreElements()) {
         Command2 step;
         if((step = (Command2)en.nextElement()) != null && step.enabled) {
            this.emitAction(kind, step, out);
            ++emitted;
         }
      }

      header.flag = emitted;
   }

   /**
    * Validates a step against its unit and the effect queue, applies its field changes to the
    * unit, and stores in enabled whether the step should be emitted. A missing unit, a dead unit
    * with any group except 91, or a living unit with group 91 disables the step; for a dead unit
    * it also sets text 421. Types 60 and 61 are timed effects, where amount counts elapsed turns
    * and flag holds the duration. Type 62 removes queued effects. Any other type ends disabled.
    */
   private boolean checkAction(Command2 cmd, Vector queue) {
      if(cmd == null) {
         return false;
      }

      byte kind;
      if((kind = cmd.kind) >= 0 && kind < this.units.length) {
         Unit unit;
         if((unit = this.units[kind]) == null) {
            cmd.enabled = false;
            return false;
         } else if(unit.hp <= 0 && cmd.group != 91) {
            cmd.enabled = false;
            cmd.text = GameUtils.text(421);
            return false;
         } else if(unit.hp > 0 && cmd.group == 91) {
            cmd.enabled = false;
            return false;
         } else if(queue == null) {
            cmd.enabled = false;
            return false;
         }

         boolean ok = false;
         switch(cmd.type) {
         case 60: {
            byte count = cmd.amount;
            byte field = cmd.group;
            byte duration = cmd.flag;
            short amount = cmd.arg1;
            short skill = cmd.arg2;
            byte owner = unit.kind2;
            // Negative duration or count disables the effect. Example with duration 3 and amount
            // 0: this call applies the change and queues the entry at amount 1. The next two turns
            // re-apply and re-queue it at 2 and 3. On the turn after, amount 3 reaches the
            // duration, so the effect ends and is not queued again.
            if(duration >= 0 && count >= 0) {
               if(duration <= 0) {
                  unit.setField(field, amount);
                  ok = true;
               } else if(count >= duration) {
                  // On expiry the skill is cleared through field 28 only when no other queued
                  // entry of that unit carries the same skill. An expiry is emitted only for
                  // fields other than 0 and 1.
                  if(skill != 0 && countSkill(queue, skill, owner) <= 0) {
                     unit.setField((byte)28, skill);
                  }

                  ++cmd.amount;
                  ok = field != 0 && field != 1;
               } else if(skill != 4 && skill != 1) {
                  if(count <= 0) {
                     byte range = rangeClass(skill);
                     if(countByType(queue, range, owner) >= 3) {
                        this.resolveAt(range, queue);
                     }

                     unit.setField((byte)27, skill);
                     unit.setField(field, amount);
                     ++cmd.amount;
                     queue.addElement(cmd);
                     ok = true;
                  } else {
                     unit.setField(field, amount);
                     ++cmd.amount;
                     queue.addElement(cmd);
                     ok = true;
                  }
               } else {
                  ok = false;
               }
            } else {
               ok = false;
            }
            break;
         }
         // Differs from type 60 in two ways. An expiry reverses the change by applying -amount and
         // is always emitted. Renewal turns only advance and re-queue the entry, without
         // re-applying or emitting it.
         case 61: {
            byte count = cmd.amount;
            byte field = cmd.group;
            byte duration = cmd.flag;
            short amount = cmd.arg1;
            short skill = cmd.arg2;
            byte owner = unit.kind2;
            if(duration >= 0 && count >= 0) {
               if(duration == 0) {
                  unit.setField(field, amount);
                  ok = true;
               } else if(count >= duration) {
                  if(skill != 0 && countSkill(queue, skill, owner) <= 0) {
                     unit.setField((byte)28, skill);
                  }

                  ++cmd.amount;
                  unit.setField(field, -amount);
                  ok = true;
               } else if(skill != 4 && skill != 1) {
                  if(count == 0) {
                     byte range = rangeClass(skill);
                     if(countByType(queue, range, owner) >= 3) {
                        this.resolveAt(range, queue);
                     }

                     unit.setField((byte)27, skill);
                     unit.setField(field, amount);
                     ++cmd.amount;
                     queue.addElement(cmd);
                     ok = true;
                  } else {
                     ++cmd.amount;
                     queue.addElement(cmd);
                     ok = false;
                  }
               } else {
                  ok = false;
               }
            } else {
               ok = false;
            }
            break;
         }
         // Strips every queued entry of this unit whose skill shares a bit with arg1, and puts the
         // removed flags in the step's text.
         case 62:
            cmd.text = (new StringBuffer()).append(GameUtils.text(429)).append(Unit2.describeFlags(cmd.arg1)).toString();
            ok = this.applySkill(kind, cmd.arg1, queue);
            break;
         default:
            break;
         }

         // Records whether the unit is dead after the change; emitAction turns this into bit 128
         // of the effect.
         cmd.targetID = unit.hp <= 0 ? 1 : 0;
         cmd.enabled = ok;
         return ok;
      }

      cmd.enabled = false;
      return false;
   }

   /**
    * Removes the first queued entry, whichever unit it belongs to, whose skill falls in the given
    * range class. Nothing happens if no entry matches.
    */
   private void resolveAt(byte range, Vector queue) {
      if(queue == null) {
         return;
      }

      Command2 found = null;
      Enumeration en = queue.elements();

      while(en.hasMoreElements()) {
         Command2 cmd;
         if((cmd = (Command2)en.nextElement()) != null && rangeClass(cmd.arg2) == range) {
            found = cmd;
            break;
         }
      }

      if(found != null) {
         this.removeAction(found, queue);
      }
   }

   /**
    * Gathers the matching entries first and removes them afterwards, so the queue is not changed
    * while it is being enumerated; the result is true.
    */
   private boolean applySkill(byte kind, short mask, Vector queue) {
      Vector matches;
      if(queue == null) {
         matches = null;
      } else {
         Vector collected = new Vector();
         Enumeration en = queue.elements();

         while(en.hasMoreElements()) {
            Command2 cmd;
            if((cmd = (Command2)en.nextElement()) != null && cmd.kind == kind && (mask & cmd.arg2) != 0) {
               collected.addElement(cmd);
            }
         }

         matches = collected;
      }

      Enumeration en = matches.elements();

      while(en.hasMoreElements()) {
         Command2 cmd;
         if((cmd = (Command2)en.nextElement()) != null) {
            this.removeAction(cmd, queue);
         }
      }

      return true;
   }

   /**
    * Takes an entry out of the queue and reverses it. Fields other than 0 and 1 get -arg1, and the
    * skill is cleared through field 28 once the unit has no other queued entry with that skill.
    */
   private void removeAction(Command2 cmd, Vector queue) {
      if(cmd == null) {
         return;
      } else if(queue == null) {
         return;
      }

      byte kind = cmd.kind;
      short skill = cmd.arg2;
      if(kind >= 0 && kind < this.units.length) {
         queue.removeElement(cmd);
         Unit unit = this.units[kind];
         if(cmd.group != 0 && cmd.group != 1) {
            unit.setField(cmd.group, -cmd.arg1);
         }

         if(countSkill(queue, skill, kind) <= 0) {
            unit.setField((byte)28, skill);
         }
      }
   }

   /**
    * Counts queued entries for one slot that carry exactly this skill value.
    */
   private static int countSkill(Vector queue, short value, byte kind) {
      int count = 0;
      if(queue == null) {
         return 0;
      }

      Enumeration en = queue.elements();

      while(en.hasMoreElements()) {
         Command2 cmd;
         if((cmd = (Command2)en.nextElement()) != null && value == cmd.arg2 && cmd.kind == kind) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Counts queued entries for one slot whose skill falls in the given range class.
    */
   private static int countByType(Vector queue, byte type, byte kind) {
      int count = 0;
      if(queue == null) {
         return 0;
      }

      Enumeration en = queue.elements();

      while(en.hasMoreElements()) {
         Command2 cmd;
         if((cmd = (Command2)en.nextElement()) != null && rangeClass(cmd.arg2) == type && cmd.kind == kind) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Network units never keep a side alive; only non-network units with positive stat 0 and
    * without status 1 count.
    */
   private boolean isSideEmpty(byte side) {
      int start = side == 1 ? 0 : 10;

      for(int i = start; i < start + 10; ++i) {
         Unit unit;
         if((unit = this.units[i]) != null && !unit.isNetwork() && unit.getStat((byte)0) > 0 && !unit.hasStatusFlag(1)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Lists the received commands of all completed turns from the stored arrays, in turn order. A
    * turn with no array adds one null, and a null command adds a null. Only commands from slots 10
    * and above are included, so side-one commands are left out.
    */
   public final Vector collectActions() {
      Vector result = new Vector();
      int length = this.historySnapshot.length;

      for(int i = 0; i < this.turn && i < length; ++i) {
         Command2[] commands;
         if((commands = this.historySnapshot[i]) == null) {
            result.addElement((Object)null);
         } else {
            for(int j = 0; j < commands.length; ++j) {
               Command2 cmd;
               if((cmd = commands[j]) == null) {
                  result.addElement((Object)null);
               } else if(cmd.kind >= 10) {
                  result.addElement(cmd);
               }
            }
         }
      }

      return result;
   }

   /**
    * Network units try the companionAbilities of category 3 they can afford and return the first with
    * a legal slot, falling back to a high-morale attack. Other units try fleeing, then each owned
    * skill whose low-nibble condition holds, then the same attack. Returns null for a dead or
    * flag-1 unit.
    */
   public final Command2 chooseAction(Unit unit) {
      if(unit == null) {
         return null;
      } else if(unit.hp <= 0) {
         return null;
      } else if(unit.hasStatusFlag(1)) {
         return null;
      }

      if(unit.isNetwork()) {
         if(Unit2.companionAbilities == null) {
            return null;
         }

         // For a network unit, turns 0 targets the unit itself, and turns 6 targets the paired
         // slot (kind - 1 on side one, kind + 1 on side two). A tens digit of 0 or 1 targets a
         // random enemy and 2 a random ally; both picks use the shared GameUtils generator.
         byte side = sideOf(unit);
         byte enemySide = oppositeSide(unit);
         Unit target = null;

         for(int i = 0; i < Unit2.companionAbilities.length; ++i) {
            Ability ability;
            if((ability = Unit2.companionAbilities[i]) != null && ability.category == 3 && unit.getStat((byte)1) >= ability.maxValue) {
               if(ability.turns == 0) {
                  target = unit;
               } else if(ability.turns == 6) {
                  if(side == 1) {
                     target = this.getUnit((byte)(unit.kind2 - 1));
                  } else {
                     target = this.getUnit((byte)(unit.kind2 + 1));
                  }
               } else {
                  switch(ability.turns / 10) {
                  case 0:
                  case 1:
                     target = this.pickUnit(enemySide, true);
                     break;
                  case 2:
                     target = this.pickUnit(side, true);
                     break;
                  default:
                     break;
                  }
               }

               byte slot;
               // A negative slot from encodeSlot means this pairing is not allowed for the
               // ability, so the loop moves on. The command stores the ability's index in
               // companionAbilities.
               if(target != null && (slot = slotFor(unit.kind2, target.kind2, ability)) >= 0) {
                  return Command2.newFlagsOp(unit.kind2, slot, (byte)i);
               }
            }
         }

         // With no usable ability, the unit attacks by rule 1: a random enemy on rolls below 30,
         // otherwise the enemy with the highest morale.
         Unit fallback = this.selectTarget(unit, (byte)1);
         return Command2.newPairOp(unit.kind2, fallback.kind2);
      }

      int[] skillIds;
      if((skillIds = unit.ownedIds) == null) {
         return Command2.newDataOp(unit.kind2);
      }

      // The condition code held in sideId is tested first; when it holds, the unit issues a player
      // op instead of a skill or an attack.
      if(this.meetsCondition(unit, unit.sideId)) {
         return Command2.newPlayerOp(unit.kind2);
      }

      // Each owned flag byte packs the target rule in its high nibble and the condition code in
      // its low nibble. The first skill that passes its condition, has category 3, is affordable
      // by stat 1 and yields a legal slot is used.
      for(byte i = 0; i < skillIds.length; ++i) {
         if(skillIds[i] > 0) {
            byte targetRule = Unit2.highNibble(unit.ownedFlags[i]);
            Ability ability;
            Unit target;
            byte slot;
            if(this.meetsCondition(unit, Unit2.lowNibble(unit.ownedFlags[i])) && (ability = unit.getEquipAt(i)) != null && ability.category == 3 && unit.getStat((byte)1) >= ability.maxValue && (target = this.selectTarget(unit, targetRule)) != null && (slot = slotFor(unit.kind2, target.kind2, ability)) >= 0) {
               return Command2.newFlagsOp(unit.kind2, slot, i);
            }
         }
      }

      Unit target;
      if((target = this.selectTarget(unit, (byte)1)) == null) {
         return null;
      }

      return Command2.newPairOp(unit.kind2, target.kind2);
   }

   /**
    * Condition codes: 0 never holds, 1 always holds, and 2 to 5 each hold on one turn in four by
    * turn % 4. Codes 6 to 8 hold when stat 0 is at most 10, 20 or 50 percent of stat 2. Code 9
    * needs another acting unit in slots 0 to 9 while the unit itself is at most 50 percent.
    * Example: stat 0 of 30 against stat 2 of 200 gives 15, so 7 and 8 hold but 6 does not.
    */
   private boolean meetsCondition(Unit unit, byte code) {
      if(unit == null) {
         return false;
      } else if(!unit.canAct()) {
         return false;
      } else {
         switch(code) {
         case 0:
            return false;
         case 1:
            return true;
         case 2:
            return this.turn % 4 == 0;
         case 3:
            return this.turn % 4 == 1;
         case 4:
            return this.turn % 4 == 2;
         case 5:
            return this.turn % 4 == 3;
         case 6:
            return unit.getStat((byte)0) * 100 / unit.getStat((byte)2) <= 10;
         case 7:
            return unit.getStat((byte)0) * 100 / unit.getStat((byte)2) <= 20;
         case 8:
            return unit.getStat((byte)0) * 100 / unit.getStat((byte)2) <= 50;
         case 9:
            for(int i = 0; i < 10; ++i) {
               Unit other;
               if((other = this.units[i]) != null && other.canAct() && other != unit && unit.getStat((byte)0) * 100 / unit.getStat((byte)2) <= 50) {
                  return true;
               }
            }
         default:
            return false;
         }
      }
   }

   /**
    * Rules: 0 gives a random enemy. 1 gives a random enemy on rolls below 30, otherwise the acting
    * enemy with the highest morale, the lowest slot winning ties. 2 and 3 give the enemy with the
    * lowest or highest stat 0, and 4 and 5 do the same for stat 10. 6 to 11 pick on the unit's own
    * side by stat 0, 49 or 24, lowest then highest. 12 gives the unit itself, and any other rule
    * gives null. Network units roll with GameUtils, all others with the seeded generator.
    */
   private Unit selectTarget(Unit unit, byte rule) {
      if(unit == null) {
         return null;
      }

      int ownStart = 0;
      int ownEnd = 10;
      int enemyStart = 10;
      int enemyEnd = 20;
      if(sideOf(unit) == 2) {
         ownStart = 10;
         ownEnd = 20;
         enemyStart = 0;
         enemyEnd = 10;
      }

      boolean network = unit.isNetwork();
      switch(rule) {
      case 0:
         return this.pickUnit(oppositeSide(unit), network);
      case 1: {
         byte enemySide = oppositeSide(unit);
         byte best = -1;
         int bestMorale = -1;
         int roll;
         if(network) {
            roll = GameUtils.randomBelow(100);
         } else {
            roll = this.randomInt(100);
         }

         if(roll < 30) {
            return this.pickUnit(enemySide, network);
         }

         int start = enemySide == 1 ? 0 : 10;
         int end = enemySide == 1 ? 10 : 20;

         for(byte i = (byte)start; i < end; ++i) {
            Unit candidate;
            if((candidate = this.units[i]) != null && candidate.canAct() && (best == -1 || candidate.morale > bestMorale)) {
               bestMorale = candidate.morale;
               best = i;
            }
         }

         if(best < 0) {
            return null;
         }

         return this.units[best];
      }
      case 2:
         return this.weakestUnit((byte)0, (byte)enemyStart, (byte)enemyEnd);
      case 3:
         return this.strongestUnit((byte)0, (byte)enemyStart, (byte)enemyEnd);
      case 4:
         return this.weakestUnit((byte)10, (byte)enemyStart, (byte)enemyEnd);
      case 5:
         return this.strongestUnit((byte)10, (byte)enemyStart, (byte)enemyEnd);
      case 6:
         return this.weakestUnit((byte)0, (byte)ownStart, (byte)ownEnd);
      case 7:
         return this.strongestUnit((byte)0, (byte)ownStart, (byte)ownEnd);
      case 8:
         return this.weakestUnit((byte)49, (byte)ownStart, (byte)ownEnd);
      case 9:
         return this.strongestUnit((byte)49, (byte)ownStart, (byte)ownEnd);
      case 10:
         return this.weakestUnit((byte)24, (byte)ownStart, (byte)ownEnd);
      case 11:
         return this.strongestUnit((byte)24, (byte)ownStart, (byte)ownEnd);
      case 12:
         return unit;
      default:
         return null;
      }
   }

   /**
    * Picks uniformly among the acting units of a side. With exactly one candidate no roll is
    * drawn, so the seeded sequence is not advanced. shared selects GameUtils instead of the seeded
    * generator.
    */
   private Unit pickUnit(int side, boolean shared) {
      byte[] candidates = new byte[10];
      int count = 0;
      int start = side == 1 ? 0 : 10;
      int end = side == 1 ? 10 : 20;

      for(byte i = (byte)start; i < end; ++i) {
         if(this.units[i] != null && this.units[i].canAct()) {
            candidates[count] = i;
            ++count;
         }
      }

      if(count <= 0) {
         return null;
      } else if(count == 1) {
         return this.units[candidates[0]];
      }

      int index;
      if(shared) {
         index = GameUtils.randomInRange(0, count - 1);
      } else {
         index = this.randomRange(0, count - 1);
      }

      if(index < 0) {
         return null;
      } else if(index >= candidates.length) {
         return null;
      }

      return this.units[candidates[index]];
   }

   /**
    * Returns the acting unit in slots start up to end - 1 with the lowest stat, the first one on
    * ties, or null when no unit there acts.
    */
   private Unit weakestUnit(byte stat, byte start, byte end) {
      int best = -1;
      int bestValue = Integer.MAX_VALUE;

      for(int i = start; i < end; ++i) {
         Unit unit;
         int value;
         if((unit = this.units[i]) != null && unit.canAct() && (value = unit.getStat(stat)) < bestValue) {
            bestValue = value;
            best = i;
         }
      }

      if(best == -1) {
         return null;
      }

      return this.units[best];
   }

   /**
    * The best value starts at 0 rather than at a minimum, so only a unit whose stat is above 0 can
    * be returned; if all are 0 or below, the result is null.
    */
   private Unit strongestUnit(byte stat, byte start, byte end) {
      int best = -1;
      int bestValue = 0;

      for(int i = start; i < end; ++i) {
         Unit unit;
         int value;
         if((unit = this.units[i]) != null && unit.canAct() && (value = unit.getStat(stat)) > bestValue) {
            bestValue = value;
            best = i;
         }
      }

      if(best == -1) {
         return null;
      }

      return this.units[best];
   }

   private Unit unitAt(byte index) {
      if(this.units == null) {
         return null;
      } else {
         return index >= 0 && index < this.units.length ? this.units[index] : null;
      }
   }

   /**
    * Returns 0 when there is no generator; otherwise the absolute value of a draw taken modulo
    * bound.
    */
   private int randomInt(int bound) {
      return this.random == null ? 0 : Math.abs(this.random.nextInt()) % bound;
   }

   /**
    * Inclusive at both ends: randomRange(95, 105) gives one of eleven values from 95 to 105.
    */
   private int randomRange(int min, int max) {
      return min == max ? min : min + this.randomInt(max - min + 1);
   }

   /**
    * Maps a weapon category to a formula. For kind 56, the hit chance, categories 1 to 4 use
    * formulas 70 to 73 and category 5 always hits with 100. For kind 60, the damage, categories 1
    * to 3 use formulas 63 to 65. Any other category gives 0.
    */
   private int resolveChance(byte kind, byte category, Unit attacker, Unit defender, Ability ability) {
      switch(kind) {
      case 56:
         if(category == 1) {
            return this.calcValue((byte)70, attacker, defender, ability);
         } else if(category == 2) {
            return this.calcValue((byte)71, attacker, defender, ability);
         } else if(category == 3) {
            return this.calcValue((byte)72, attacker, defender, ability);
         } else if(category == 4) {
            return this.calcValue((byte)73, attacker, defender, ability);
         } else if(category == 5) {
            return 100;
         }

         return 0;
      case 60:
         if(category == 1) {
            return this.calcValue((byte)63, attacker, defender, ability);
         } else if(category == 2) {
            return this.calcValue((byte)64, attacker, defender, ability);
         } else if(category == 3) {
            return this.calcValue((byte)65, attacker, defender, ability);
         }

         return 0;
      default:
         return 0;
      }
   }

   /**
    * A null ability becomes Ability.EMPTY so every case can read its bonuses. The damage kinds
    * return positive amounts of at least 1, which callers negate.
    */
   private int calcValue(byte kind, Unit attacker, Unit defender, Ability ability) {
      if(ability == null) {
         ability = Ability.EMPTY;
      }

      switch(kind) {
      case 56:
         return this.resolveChance((byte)56, attacker.getWeaponCategory(ability), attacker, defender, ability);
      case 60:
         return this.resolveChance((byte)60, attacker.getWeaponCategory(ability), attacker, defender, ability);
      case 61:
         // Crit chance: the acting unit's stat 57 plus the ability's kind-57 bonus.
         return attacker.getStat((byte)57) + ability.bonusForKind((byte)57);
      case 62:
         // Kind 62 is 125 percent of kind 60, so 40 becomes 50.
         return this.calcValue((byte)60, attacker, defender, ability) * 125 / 100;
      case 63: {
         // The units are swapped for kind 66 so it reads the defender's stats as its first unit.
         // Example: a reduction of 20, an attack value of 50 and a roll of 100 give 80 * 50 * 100
         // / 10000 = 40, halved to 20 under status 2.
         int damage = (100 - this.calcValue((byte)66, defender, attacker, (Ability)null)) * this.calcValue((byte)68, attacker, defender, ability) * this.randomRange(95, 105) / 10000;
         if(defender.hasStatusFlag(2)) {
            damage >>= 1;
         }

         if(damage <= 0) {
            damage = 1;
         }

         return damage;
      }
      case 64: {
         int damage = (100 - this.calcValue((byte)67, defender, attacker, ability)) * this.calcValue((byte)69, attacker, defender, ability) * this.randomRange(95, 105) / 10000;
         if(defender.hasStatusFlag(2)) {
            damage >>= 1;
         }

         if(damage <= 0) {
            damage = 1;
         }

         return damage;
      }
      case 65: {
         int bonus = 0;
         // Only fixed or network units add the random bonus between stats 75 and 76 here.
         if(attacker.isFixed() || attacker.isNetwork()) {
            bonus = this.randomRange(attacker.getStat((byte)75), attacker.getStat((byte)76));
         }

         int rate = this.calcValue((byte)72, attacker, defender, ability);
         // Example: (stat 51 of 30 + power 10 + bonus 0) * rate 50 * roll 100 / 10000 gives 20.
         int damage = (attacker.getStat((byte)51) + ability.getPower() + bonus) * rate * this.randomRange(95, 105) / 10000;
         if(damage <= 0) {
            damage = 1;
         }

         return damage;
      }
      case 66: {
         // The first unit's stats 41 and 52 are summed and scaled by 1.5, then divided by the
         // second unit's stat 10 plus 12, with a cap of 75. Example: a sum of 40 gives 60, and
         // stat 10 of 8 gives a divisor of 20, so the reduction is 3.
         int defense = (attacker.getStat((byte)41) + attacker.getStat((byte)52)) * 150 / 100;
         int divisor;
         if((divisor = defender.getStat((byte)10) + 12) == 0) {
            divisor = 1;
         }

         int reduction;
         if((reduction = defense / divisor) > 75) {
            reduction = 75;
         }

         return reduction;
      }
      case 67: {
         // Same formula as kind 66, with stat 53 in place of stat 52.
         int defense = (attacker.getStat((byte)41) + attacker.getStat((byte)53)) * 150 / 100;
         int divisor;
         if((divisor = defender.getStat((byte)10) + 12) == 0) {
            divisor = 1;
         }

         int reduction;
         if((reduction = defense / divisor) > 75) {
            reduction = 75;
         }

         return reduction;
      }
      case 68: {
         int bonus = 0;
         // Network units get the bonus roll only with no ability, or with one whose trigger class
         // matches their weapon type; all other units always get it.
         if(!attacker.isNetwork() || ability == Ability.EMPTY || attacker.weaponType == ability.classifyTrigger()) {
            bonus = this.randomRange(attacker.getStat((byte)75), attacker.getStat((byte)76));
         }

         return attacker.getStat((byte)49) + bonus + ability.getPower();
      }
      case 69: {
         int bonus = 0;
         if(!attacker.isNetwork() || ability == Ability.EMPTY || attacker.weaponType == ability.classifyTrigger()) {
            bonus = this.randomRange(attacker.getStat((byte)75), attacker.getStat((byte)76));
         }

         return attacker.getStat((byte)50) + bonus + ability.getPower();
      }
      case 70: {
         int chance;
         // Hit chance: the first unit's stat 56 plus the ability's kind-61 bonus minus the
         // defender's stat 55, never below 30.
         if((chance = attacker.getStat((byte)56) + ability.getBonusOfKind61() - defender.getStat((byte)55)) < 30) {
            chance = 30;
         }

         return chance;
      }
      case 71: {
         int chance;
         if((chance = attacker.getStat((byte)56) + ability.getBonusOfKind61() - defender.getStat((byte)55)) < 30) {
            chance = 30;
         }

         return chance;
      }
      case 72: {
         int chance;
         // Uses stat 72 against the defender's stat 58, with a floor of 10 instead of 30; kind 73
         // does the same with stats 73 and 59.
         if((chance = attacker.getStat((byte)72) + ability.bonusForKind((byte)72) - defender.getStat((byte)58)) < 10) {
            chance = 10;
         }

         return chance;
      }
      case 73: {
         int chance;
         if((chance = attacker.getStat((byte)73) + ability.bonusForKind((byte)73) - defender.getStat((byte)59)) < 10) {
            chance = 10;
         }

         return chance;
      }
      case 74: {
         attacker.getStat((byte)51);
         int base = 0 * 70 / 100;
         int divisor;
         if((divisor = ability.getPower()) == 0) {
            divisor = 1;
         }

         return base / divisor;
      }
      default:
         return 0;
      }
   }

   /**
    * Resolves an item use, where cmd.group is the inventory slot and cmd.amount the target slot
    * index. Most failed checks return an empty list without notice. Unmet requirements, an item
    * type other than 29 or 30, and an illegal area instead append a reason to the text and set
    * flag to -1. A usable item is removed from the inventory before its area is worked out.
    */
   private Vector buildAttackSteps(Command2 cmd) {
      Vector steps = new Vector();
      byte userIndex = cmd.kind;
      byte targetSlot = cmd.amount;
      byte itemSlot = cmd.group;
      if(userIndex >= 0 && userIndex < this.units.length) {
         Unit user;
         if((user = this.units[userIndex]) == null) {
            return steps;
         }

         if(targetSlot >= 0 && targetSlot < this.units.length) {
            if(!user.canAct()) {
               return steps;
            }

            Inventory inventory;
            if((inventory = user.info) == null) {
               return steps;
            }

            Item2 item;
            if((item = inventory.getSlot((short)itemSlot)) == null) {
               return steps;
            }

            cmd.text = item.note;
            if(!item.meetsRequirements(user, new StringBuffer())) {
               cmd.text = (new StringBuffer()).append(cmd.text).append(" ").append(GameUtils.text(320)).toString();
               cmd.flag = -1;
               return steps;
            }

            if(item.type != 29 && item.type != 30) {
               cmd.text = (new StringBuffer()).append(cmd.text).append(" ").append(GameUtils.text(424)).toString();
               cmd.flag = -1;
               return steps;
            }

            inventory.removeByType(item.itemId, 1);
            // The item's groupId serves as the targeting code, so the chosen target only anchors
            // the area: groupId 12 on target 14 from slot 3 covers 10, 12, 14, 16 and 18.
            byte slot = encodeSlot(userIndex, targetSlot, item.groupId);
            byte[] targets = slotsFor(slot);
            if(slot >= 0 && targets != null) {
               for(int i = 0; i < targets.length; ++i) {
                  Unit target;
                  if((target = this.units[targets[i]]) != null && !target.hasStatusFlag(1)) {
                     Vector effects = new Vector();
                     if(item.slotKind != 0) {
                        // A non-negative slot value picks effect type 9 and a negative one type
                        // 10. Each of the two slot kinds adds at most one effect per target.
                        int effectType = item.slotValue >= 0 ? 9 : 10;
                        Command2 effect;
                        if((effect = Ability.createCombinedEffect(user, target, item.slotKind, item.slotValue, (byte)-1, (byte) item.power, (byte)effectType)) != null) {
                           effects.addElement(effect);
                        }
                     }

                     if(item.slotKind2 != 0) {
                        int effectType = item.slotValue2 >= 0 ? 9 : 10;
                        Command2 effect;
                        if((effect = Ability.createCombinedEffect(user, target, item.slotKind2, item.slotValue2, (byte)-1, (byte) item.power, (byte)effectType)) != null) {
                           effects.addElement(effect);
                        }
                     }

                     Enumeration en = effects.elements();

                     while(en.hasMoreElements()) {
                        steps.addElement((Command2)en.nextElement());
                     }
                  }
               }

               return steps;
            }

            cmd.text = (new StringBuffer()).append(cmd.text).append(" ").append(GameUtils.text(1230)).toString();
            cmd.flag = -1;
            // An illegal area leaves the item already removed and yields one all-zero step for the
            // user.
            steps.addElement(Command2.newSkillCostOp(userIndex, (byte)0, (byte)0, (short)0, (short)0, (byte)0, (byte)0));
            return steps;
         }

         return steps;
      }

      return steps;
   }

   /**
    * Resolves an ability cast from equip slot cmd.group at slot code cmd.amount. It copies the
    * ability's cost, phase and chance into arg1 to arg3, which appendPlan puts on the header. It
    * returns null for a missing or dead caster, a missing or category-1 ability, or an illegal
    * area. Status 32 or too little mp returns an empty list with an explaining text, so a header
    * still appears with no steps.
    */
   private Vector buildMoveSteps(Command2 cmd) {
      byte casterIndex = cmd.kind;
      byte targetSlot = cmd.amount;
      byte skillSlot = cmd.group;
      Unit caster = this.units[casterIndex];
      if(caster == null) {
         return null;
      } else if(caster.hp <= 0) {
         return null;
      }

      Ability ability;
      if((ability = caster.getEquipAt(skillSlot)) == null) {
         return null;
      } else if(ability.category == 1) {
         return null;
      }

      cmd.arg1 = (short)ability.cost;
      cmd.arg2 = (short)ability.phase;
      cmd.arg3 = (short)ability.chance;
      cmd.text = ability.title;
      if(caster.hasStatusFlag(32)) {
         cmd.text = (new StringBuffer()).append(cmd.text).append(" ").append(GameUtils.text(425)).toString();
         cmd.arg2 = 0;
         cmd.arg3 = 0;
         return new Vector();
      }

      if(caster.mp < ability.maxValue) {
         cmd.text = (new StringBuffer()).append(cmd.text).append(" ").append(GameUtils.text(426)).append(GameUtils.text(427)).append(ability.maxValue).append(" ").append(GameUtils.text(428)).append(caster.mp).toString();
         return new Vector();
      }

      byte[] targets;
      if((targets = slotsFor(targetSlot)) == null) {
         return null;
      }

      Vector steps = new Vector();
      // The mp cost comes off field 1 once per cast, before any target is resolved.
      if(ability.maxValue > 0) {
         steps.addElement(Command2.newSkillCostOp(casterIndex, (byte)1, (byte)0, (short)(-ability.maxValue), (short)0, (byte)0, (byte)0));
      }

      for(int i = 0; i < targets.length; ++i) {
         byte targetIndex;
         Unit target;
         if((targetIndex = targets[i]) >= 0 && targetIndex <= 20 && (target = this.units[targetIndex]) != null) {
            Unit2 original = target;
            // Targets at zero stat 0 are skipped unless hasKindSixtyFour is true; status 1 skips a
            // target in every case.
            if(!target.hasStatusFlag(1) && (target.getStat((byte)0) > 0 || ability.hasKindSixtyFour())) {
               int effect = 10;
               boolean missed = false;
               byte trigger;
               // Casts of trigger 1 or 2 are stopped by status 1024 or 4096 with text 419, and
               // casts of trigger 3 or 4 by 1024 or 2048 with text 420. Both emit effect 2 on the
               // original slot.
               if((trigger = ability.classifyTrigger()) != 1 && trigger != 2 || !target.hasStatusFlag(1024) && !target.hasStatusFlag(4096)) {
                  if(trigger != 3 && trigger != 4 || !target.hasStatusFlag(1024) && !target.hasStatusFlag(2048)) {
                     // Guard cover uses the table of the ability's trigger class, with the same
                     // roll as a basic attack.
                     byte guardIndex = this.slotKind(trigger, targetIndex);
                     int guardResult = 0;
                     Unit guard;
                     if(guardIndex >= 0 && (guard = this.units[guardIndex]) != null && guard.getStat((byte)0) > 0 && !guard.hasStatusFlag(1)) {
                        int roll = this.randomInt(100);
                        int chance;
                        if(guard.isFixed()) {
                           chance = guard.getActiveSkillValue();
                        } else {
                           chance = this.rankOf(guard);
                        }

                        if(roll < chance) {
                           target = guard;
                           guardResult = 1;
                        } else {
                           guardResult = 2;
                        }
                     }

                     String label = "";
                     if(guardResult == 1) {
                        String prefix = "为";
                        if(target.isNetwork()) {
                           prefix = (new StringBuffer()).append(prefix).append(GameUtils.text(793)).toString();
                        }

                        label = (new StringBuffer()).append(prefix).append(StyledText.makeColored(original.label, 7529724)).append(GameUtils.text(1221)).append(GameUtils.text(9)).toString();
                     }

                     // Trigger 5 never misses and marks its steps with effect 14.
                     if(trigger == 5) {
                        missed = false;
                        effect = 14;
                     } else {
                        int hitChance = this.calcValue((byte)56, caster, target, ability);
                        if(this.randomInt(100) > hitChance) {
                           missed = true;
                        }
                     }

                     if(missed) {
                        Command2 step = Command2.newSkillCostOp(target.kind2, (byte)0, (byte)0, (short)0, (short)0, (byte)11, (byte)0);
                        step.text = label;
                        steps.addElement(step);
                     } else {
                        // Only triggers 1 to 3 deal damage, while every cast that lands adds the
                        // ability's per-target effects after it.
                        if(trigger == 1 || trigger == 2 || trigger == 3) {
                           int critChance = this.calcValue((byte)61, caster, target, ability);
                           boolean critical = this.randomInt(100) < critChance;
                           int damage = -this.calcValue((byte)60, caster, target, ability);
                           if(critical) {
                              damage += damage / 2;
                              effect = 13;
                           }

                           if(damage >= 0) {
                              damage = -1;
                           }

                           Command2 step = Command2.newSkillCostOp(target.kind2, (byte)0, (byte)0, (short)damage, (short)0, (byte)effect, (byte)0);
                           step.text = label;
                           if(damage < 0) {
                              caster.setField((byte)33, -damage);
                           }

                           steps.addElement(step);
                        }

                        Enumeration en = ability.buildEffects(caster, target).elements();

                        while(en.hasMoreElements()) {
                           steps.addElement((Command2)en.nextElement());
                        }
                     }
                  } else {
                     Command2 step = Command2.newSkillCostOp(targetIndex, (byte)0, (byte)0, (short)0, (short)0, (byte)2, (byte)0);
                     step.text = GameUtils.text(420);
                     steps.addElement(step);
                  }
               } else {
                  Command2 step = Command2.newSkillCostOp(targetIndex, (byte)0, (byte)0, (short)0, (short)0, (byte)2, (byte)0);
                  step.text = GameUtils.text(419);
                  steps.addElement(step);
               }
            }
         }
      }

      // Effects on the caster come last, once per cast, even when every target was skipped.
      Enumeration en = ability.buildEffectsFor(caster).elements();

      while(en.hasMoreElements()) {
         steps.addElement((Command2)en.nextElement());
      }

      return steps;
   }

   /**
    * Returns the covering unit for a slot under classes 1 to 4, or -1 for any other class or for a
    * slot outside 0 to 19.
    */
   private byte slotKind(byte kind, byte slot) {
      if(slot >= 0 && slot < 20) {
         switch(kind) {
         case 1:
            return this.slotKindA[slot];
         case 2:
            return this.slotKindB[slot];
         case 3:
            return this.slotKindC[slot];
         case 4:
            return this.slotKindD[slot];
         default:
            return -1;
         }
      } else {
         return -1;
      }
   }

   /**
    * Rebuilds pending from a received step list after clearing the effect queue. Types 60, 61 and
    * 62 are grouped under the most recent command of any other type. Each time a new header
    * arrives, the previous group is checked against queued and then written, through appendPlan
    * when it had a header, or as bare steps for a leading group. The last group is flushed after
    * the loop in the same way.
    */
   public final void applyActions(Vector actions) {
      this.queued.removeAllElements();
      Command2 header = null;
      Vector group = new Vector();
      this.pending = new Vector();
      Enumeration en = actions.elements();

      while(en.hasMoreElements()) {
         Command2 cmd;
         if((cmd = (Command2)en.nextElement()).type != 60 && cmd.type != 61 && cmd.type != 62) {
            if(header == null) {
               for(int i = 0; i < group.size(); ++i) {
                  Command2 member = (Command2)group.elementAt(i);
                  if(this.checkAction(member, this.queued)) {
                     this.emitAction(member.kind, member, this.pending);
                  }
               }
            } else {
               for(int i = 0; i < group.size(); ++i) {
                  this.checkAction((Command2)group.elementAt(i), this.queued);
               }

               this.appendPlan(header, group, this.pending);
            }

            header = cmd;
            group.removeAllElements();
            continue;
         }

         group.addElement(cmd);
      }

      if(header == null) {
         for(int i = 0; i < group.size(); ++i) {
            Command2 member = (Command2)group.elementAt(i);
            this.checkAction(member, this.queued);
            this.emitAction(member.kind, member, this.pending);
         }

         return;
      }

      for(int i = 0; i < group.size(); ++i) {
         this.checkAction((Command2)group.elementAt(i), this.queued);
      }

      this.appendPlan(header, group, this.pending);
   }

   /**
    * Slots below 10 belong to side 1; null counts as side 2.
    */
   public static byte sideOf(Unit unit) {
      if(unit == null) {
         return 2;
      }
      return unit.kind2 < 10 ? (byte)1 : (byte)2;
   }

   /**
    * Mirror of sideOf; null also gives 2.
    */
   private static byte oppositeSide(Unit unit) {
      if(unit == null) {
         return 2;
      }
      return unit.kind2 < 10 ? (byte)2 : (byte)1;
   }

   /**
    * True when the unit takes part in this battle (it is one of the battle units).
    */
   public final boolean contains(Unit unit) {
      // Compares by reference, so a distinct Unit object with equal contents is not found.
      if(unit == null || this.units == null) {
         return false;
      }

      for(int i = 0; i < this.units.length; ++i) {
         if(this.units[i] == unit) {
            return true;
         }
      }

      return false;
   }

   /**
    * Gives -1 for turns already planned; otherwise the milliseconds until deadline, cast to int,
    * which become negative once the deadline has passed.
    */
   public final int timeLeft(int turnIndex) {
      if(turnIndex < this.turn) {
         return -1;
      }

      long now = System.currentTimeMillis();
      return (int)(this.deadline - now);
   }

   /**
    * Returns up to three skill values from the unit's queued entries in the given range class, in
    * queue order; places left unused stay 0.
    */
   public final short[] topSkills(byte kind, byte type) {
      short[] skills = new short[3];
      if(this.queued == null) {
         return skills;
      }

      int count = 0;
      Enumeration en = this.queued.elements();

      while(en.hasMoreElements()) {
         Command2 cmd;
         if((cmd = (Command2)en.nextElement()) == null || cmd.kind != kind || rangeClass(cmd.arg2) != type) {
            continue;
         }

         skills[count++] = cmd.arg2;
         if(count >= 3) {
            break;
         }
      }

      return skills;
   }

   /**
    * Produces the preparatory commands and fills the guard tables. Fixed units read a four-byte
    * plan from findAttackTarget: skill index, scope, marker and level, where marker 1 marks cover
    * slots instead of acting. Other units take this turn's rotated item. An elemental level above
    * 0 marks cover; otherwise the ability becomes a command when its trigger suits the unit, stat
    * 1 covers its cost and it is equipped.
    */
   private Vector buildInitialActions() {
      Vector result = new Vector();

      for(int i = 0; i < 20; ++i) {
         Unit unit;
         if((unit = this.units[i]) != null && unit.hp > 0 && !unit.hasStatusFlag(1)) {
            Command2 cmd;
            if(unit.isFixed()) {
               byte[] plan;
               if((plan = unit.findAttackTarget(unit.getStat((byte)1))) != null && plan.length >= 4) {
                  byte skillIndex = plan[0];
                  byte scope = plan[1];
                  byte marker = plan[2];
                  byte level = plan[3];
                  if(marker == 1) {
                     this.markSlots(unit.kind2, level, scope);
                     cmd = null;
                  } else {
                     byte slot = this.mapSlot(unit.kind2, sideOf(unit), plan[1]);
                     cmd = Command2.newFlagsOp(unit.kind2, slot, skillIndex);
                  }
               } else {
                  cmd = null;
               }
            } else {
               int itemId;
               if((itemId = this.pickSkillIndex(unit)) <= 0) {
                  cmd = null;
               } else {
                  Ability ability;
                  if((ability = unit.findItemById(itemId)) == null) {
                     cmd = null;
                  } else {
                     byte level;
                     if((level = ability.elementalLevel()) > 0) {
                        this.markSlots(unit.kind2, level, ability.turns);
                        cmd = null;
                     } else {
                        byte trigger;
                        // Below trigger 6 the classified trigger must be 3, 4 or 5, or equal the
                        // unit's weapon category; for example, class 2 with weapon category 1 is
                        // refused. Higher triggers must match the mount bonus.
                        boolean usable = ability.trigger < 6
                              ? ((trigger = ability.classifyTrigger()) == 3 || trigger == 5 || trigger == 4 || trigger == unit.getWeaponCategory((Ability)null))
                              : ability.matchesTrigger(unit.getMountBonus());
                        if(!usable) {
                           cmd = null;
                        } else if(ability.maxValue > unit.getStat((byte)1)) {
                           cmd = null;
                        } else {
                           byte equipIndex;
                           if((equipIndex = unit.indexOfEquip(itemId)) < 0) {
                              cmd = null;
                           } else {
                              byte side = sideOf(unit);
                              byte slot = this.mapSlot(unit.kind2, side, ability.turns);
                              cmd = Command2.newFlagsOp(unit.kind2, slot, equipIndex);
                           }
                        }
                     }
                  }
               }
            }

            if(cmd != null) {
               result.addElement(cmd);
            }
         }
      }

      return result;
   }

   /**
    * Guard chance for units that are not fixed: the slot1Value of this turn's rotated item when it
    * is an elemental slot, otherwise 0. The same guard's chance can therefore change from turn to
    * turn.
    */
   private int rankOf(Unit unit) {
      if(unit == null) {
         return 0;
      }

      int itemId;
      if((itemId = this.pickSkillIndex(unit)) <= 0) {
         return 0;
      }

      Ability ability;
      if((ability = unit.findItemById(itemId)) == null) {
         return 0;
      }

      if(!ability.isElementalSlot()) {
         return 0;
      }

      return ability.slot1Value;
   }

   /**
    * Returns an item id for this turn, or -1 when there is no items array or no positive id. The
    * index counts array positions, not owned entries: items {5, 0, 9} at turn 3 give 3 % 2 = 1 and
    * return 0, which callers treat as no item.
    */
   private int pickSkillIndex(Unit unit) {
      if(unit == null) {
         return -1;
      } else if(unit.items == null) {
         return -1;
      }

      int result = -1;
      int owned = 0;

      for(int i = 0; i < unit.items.length; ++i) {
         if(unit.items[i] > 0) {
            ++owned;
         }
      }

      if(owned <= 0) {
         return -1;
      }

      // rotate through the owned items turn by turn
      int index;
      if((index = this.turn % owned) >= 0 && index < unit.items.length) {
         result = unit.items[index];
      }

      return result;
   }

   /**
    * Records owner as the cover for every slot of the area encoded from owner to itself with the
    * given code, in the table for level 1 to 4. Other levels and illegal areas mark nothing.
    * Example: owner 12, level 2 and code 24 encode 72, so slots 10, 12, 13 and 14 of slotKindB
    * become 12. Scope-1 codes other than shape 5 encode to a negative value here, since owner and
    * target share a row.
    */
   private void markSlots(byte owner, byte level, byte turn) {
      byte[] slots = null;
      switch(level) {
      case 1:
         slots = this.slotKindA;
         break;
      case 2:
         slots = this.slotKindB;
         break;
      case 3:
         slots = this.slotKindC;
         break;
      case 4:
         slots = this.slotKindD;
         break;
      default:
         break;
      }

      if(slots == null) {
         return;
      }

      byte[] covered;
      if((covered = slotsFor(encodeSlot(owner, owner, turn))) == null) {
         return;
      }

      for(int i = 0; i < covered.length; ++i) {
         byte index;
         if((index = covered[i]) >= 0 && index < slots.length) {
            slots[index] = owner;
         }
      }
   }

   /**
    * Turns a targeting code into a slot code: 0 is the unit's own slot, 5 the whole field, and 15
    * and 25 one side. Any other code draws a random target slot, on the other side for 11 to 14,
    * on the unit's own side for 21 to 24 and anywhere otherwise, and encodes it. Example: side 1
    * with code 13 draws a target from 10 to 19, say 15, and returns 55.
    */
   private byte mapSlot(byte kind, byte side, byte turn) {
      switch(turn) {
      case 0:
         return kind;
      case 5:
         return 120;
      case 15:
         return side == 1 ? (byte)121 : (byte)122;
      case 25:
         return side == 1 ? (byte)122 : (byte)121;
      default:
         int start = 0;
         int end = 20;
         if(turn >= 11 && turn <= 14) {
            start = side == 1 ? 10 : 0;
            end = start + 10;
         } else if(turn >= 21 && turn <= 24) {
            start = side == 1 ? 0 : 10;
            end = start + 10;
         }

         return encodeSlot(kind, (byte)this.randomRange(start, end - 1), turn);
      }
   }

   private Unit getUnit(byte index) {
      return index >= 0 && index < this.units.length ? this.units[index] : null;
   }

   /**
    * Groups skill values: the powers of two from 8 to 256 form class 1, those from 512 to 32768
    * form class 0, and every other value, 0 included, is class 2.
    */
   private static byte rangeClass(short value) {
      if(value == 8 || value == 16 || value == 32 || value == 64 || value == 128 || value == 256) {
         return 1;
      } else if(value != 1024 && value != 2048 && value != 4096 && value != 8192 && value != 16384 && value != 512 && value != 32768) {
         return 2;
      } else {
         return 0;
      }
   }

   // 0-19 single slot, 20-39 column, 40-59 pair, 60-79 neighbourhood, 120-122 whole field or one side
   public static final byte[] slotsFor(byte slot) {
      // Negative codes, which encodeSlot uses for errors, give null, as do codes from 80 to 119
      // and above 122.
      if(slot < 0) {
         return null;
      }

      byte[] slots = null;
      if(slot >= 0 && slot <= 19) {
         return new byte[]{slot};
      }

      if(slot >= 20 && slot <= 39) {
         // Column: every second slot of the row holding offset, with offset's parity. Example: 23
         // gives offset 3, base 0 and parity 1, so slots 1, 3, 5, 7 and 9.
         byte offset = (byte)(slot - 20);
         byte base = (byte)(offset / 10 * 10);
         byte parity = (byte)(offset % 10 % 2);
         return new byte[]{(byte)(base + parity), (byte)(base + parity + 2), (byte)(base + parity + 4), (byte)(base + parity + 6), (byte)(base + parity + 8)};
      }

      if(slot >= 40 && slot <= 59) {
         // Pair: the two slots of the even-odd pair holding offset. Example: 45 gives 4 and 5, and
         // 57 gives offset 17, base 10 and pair 6, so 16 and 17.
         byte offset = (byte)(slot - 40);
         byte base = (byte)(offset / 10 * 10);
         byte pair = (byte)(offset % 10 / 2 << 1);
         return new byte[]{(byte)(pair + base), (byte)(pair + 1 + base)};
      }

      if(slot >= 60 && slot <= 79) {
         // Neighbourhood shapes are listed per position and then shifted by the row base. Example:
         // 72 gives base 10 and position 2, so slots 10, 13, 12 and 14; 63 gives 1, 2, 3 and 5.
         byte base = (byte)((slot - 60) / 10 * 10);
         byte position = (byte)((slot - 60) % 10);
         if(position == 0) {
            slots = new byte[]{0, 1, 2};
         } else if(position == 1) {
            slots = new byte[]{0, 1, 3};
         } else if(position == 8) {
            slots = new byte[]{6, 8, 9};
         } else if(position == 9) {
            slots = new byte[]{7, 8, 9};
         } else if(position != 2 && position != 4 && position != 6) {
            if(position == 3 || position == 5 || position == 7) {
               slots = new byte[]{(byte)(position - 2), (byte)(position - 1), position, (byte)(position + 2)};
            }
         } else {
            slots = new byte[]{(byte)(position - 2), (byte)(position + 1), position, (byte)(position + 2)};
         }

         for(int i = 0; slots != null && base > 0 && i < slots.length; ++i) {
            slots[i] += base;
         }

         return slots;
      }

      if(slot == 120) {
         return new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
      }

      if(slot == 121) {
         return new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
      }

      if(slot == 122) {
         return new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
      }

      return null;
   }

   /**
    * Returns -1 for a null ability; otherwise the ability's turns value serves as the targeting
    * code for encodeSlot.
    */
   public static final byte slotFor(byte owner, byte target, Ability ability) {
      if(ability == null) {
         return -1;
      }

      return encodeSlot(owner, target, ability.turns);
   }

   /**
    * Builds a slot code from owner, target and a targeting code. The tens digit is the scope: 0
    * any row, 1 the other row, 2 the owner's row. The units digit is the shape: 0 self, 1 single,
    * 2 column, 3 pair, 4 neighbourhood, 5 whole field or row, 6 partner. Negative results name the
    * failed check: -2 owner and -3 target outside 0 to 19, -4 scope outside 0 to 2, -5 or -6 a
    * target on the wrong row, -7 shape 0 with a scope, -8 an unknown shape.
    */
   private static byte encodeSlot(byte owner, byte target, byte code) {
      if(owner >= 0 && owner <= 19) {
         if(target >= 0 && target <= 19) {
            int scope = code / 10;
            int targetRow = target / 10;
            int ownerRow = owner / 10;
            int shape = code % 10;
            if(scope <= 2 && scope >= 0) {
               if(scope == 1 && targetRow == ownerRow && shape != 5) {
                  return -5;
               }

               if(scope == 2 && targetRow != ownerRow && shape != 5) {
                  return -6;
               }

               int result = -1;
               switch(shape) {
               case 0:
                  if(scope != 0) {
                     return -7;
                  }

                  result = owner;
                  break;
               case 1:
                  result = target;
                  break;
               case 2:
                  result = target + 20;
                  break;
               case 3:
                  result = target + 40;
                  break;
               case 4:
                  result = target + 60;
                  break;
               // Shape 5 ignores the target. Scope 0 gives 120, scope 1 the set for the other row
               // and scope 2 the set for the owner's row. Example: owner 3 with code 15 gives 121,
               // which is slots 10 to 19.
               case 5:
                  if(scope == 0) {
                     result = 120;
                  } else if(scope == 1) {
                     if(ownerRow == 0) {
                        result = 121;
                     } else if(ownerRow == 1) {
                        result = 122;
                     }
                  } else if(scope == 2) {
                     if(ownerRow == 0) {
                        result = 122;
                     } else if(ownerRow == 1) {
                        result = 121;
                     }
                  }
                  break;
               // Shape 6 returns the partner slot. On side one an odd slot pairs with the slot
               // below it (3 gives 2), and on side two an even slot pairs with the slot above it
               // (12 gives 13); the other parities give -1.
               case 6:
                  if(owner < 10) {
                     if(owner % 2 == 0) {
                        return -1;
                     }

                     return (byte)(owner - 1);
                  }

                  if(owner % 2 == 1) {
                     return -1;
                  }

                  return (byte)(owner + 1);
               default:
                  return -8;
               }

               return (byte)(result < 0 ? -9 : result);
            }

            return -4;
         }

         return -3;
      }

      return -2;
   }
}
