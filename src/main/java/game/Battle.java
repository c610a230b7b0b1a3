package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Runs one battle over twenty positions. Positions 0-9 form one side and positions 10-19 the
 * other. Loops index models up to 20 directly, so the models array needs at least twenty entries.
 */
public final class Battle
{
	/**
	 * Wrapped random instance providing nextInt().
	 */
	private Random random = new Random();
	/**
	 * The seed is fed into the random instance, so the same seed and the same plans replay the
	 * same rolls.
	 */
	long seed = 0;
	public int turnIndex = 0;
	/**
	 * Battle result: 1 positions 0-9 won, 2 positions 10-19 won, 3 both sides defeated, 4 round limit reached,
	 * 5 ongoing.
	 */
	public byte battleState = 5;
	/**
	 * model list.
	 */
	public MonsterModel[] models = null;
	/**
	 * One plan array per round, indexed by round. Rounds 20 and later have no slot, so setPlan
	 * rejects them.
	 */
	public Control[][] plans = new Control[20][];
	public int round = 0;
	/**
	 * Wall-clock time in milliseconds until which a plan can be chosen for the current round.
	 */
	public long deadline = 0;
	public Vector animations = new Vector();
	/**
	 * Affects that are still active after the previous round.
	 */
	private Vector pendingActions = new Vector();
	/**
	 * Battle mode. Mode 0 resets the status flags of the models on creation.
	 */
	public byte mode = 0;
	/**
	 * Counter fields; the code shown here never updates them.
	 */
	public int hitCount = 0;
	public int missCount = 0;
	public int escapeCount = 0;
	/**
	 * Highest title on positions 0-9, or -1 while no model there has been seen. logicEscape
	 * compares against it.
	 */
	private short frontMaxSpeed = -1;
	/**
	 * Highest title on positions 10-19, or -1 while no model there has been seen.
	 */
	private short backMaxSpeed = -1;
	
	/**
	 * Empty constructor.
	 */
	public Battle()
	{
	}
	
	/**
	 * Battle constructor with player and monster list.
	 * 
	 * @param seed random battle seed.
	 * @param models list of monsters.
	 */
	public Battle(long seed, MonsterModel[] models)
	{
		// Starts at round 0 in mode 0, so status flags are reset.
		this(seed, models, 0, (byte)0);
	}
	
	/**
	 * Battle constructor with player and monster list
	 * 
	 * @param seed random battle seed.
	 * @param models list of monsters.
	 * @param round not used.
	 * @param mode mode of battle
	 */
	public Battle(long seed, MonsterModel[] models, int round, byte mode)
	{
		this.seed = seed;
		this.models = models;
		// Seeding before anything else runs keeps every later roll reproducible from the seed.
		this.random.setSeed(this.seed);
		this.mode = mode;
		this.round = 0;
		// The first round allows 60 seconds; later rounds allow 40 seconds (see advanceRound).
		this.deadline = System.currentTimeMillis() + 60000L;
		
		if(mode == 0)
		{
			// Flags are reset before the display values are copied, so prevFlags below starts from
			// the reset value.
			resetModelStatus(this.models);
		}
		
		// Must run before any escape is computed, because it fills frontMaxSpeed and backMaxSpeed.
		initBattleModels(this.models);
		resetDisplayValues(this.models);
	}
	
	/**
	 * Resets the flags of each model within the list.
	 * 
	 * @param models list of models for which the flags are reset.
	 */
	private static void resetModelStatus(MonsterModel[] models)
	{
		if(models == null)
		{
			Log.d("initBattleModelStatus:modelList is null");
			return;
		}
		
		int index = 0;
		
		while(index < models.length)
		{
			// Models for which isMode() is true keep their flags.
			if(models[index] != null && models[index].isMode() == false)
			{
				models[index].flags2 = 0;
			}
			
			index++;
		}
	}
	
	/**
	 * Records the highest title of each side and resets the bonuses of local models.
	 * 
	 * @param models list of models to be checked.
	 */
	private void initBattleModels(MonsterModel[] models)
	{
		if(models == null)
		{
			Log.d("initBattleModelStatus:modelList is null");
			return;
		}
		
		for(int index = 0; index < models.length; index++)
		{
			if(models[index] != null)
			{
				short value = 0;
				
				// The position decides the side: the index, not the model, picks which maximum is
				// updated.
				if(index < 10)
				{
					if(this.frontMaxSpeed == -1 || this.frontMaxSpeed < models[index].title)
					{
						value = models[index].title;
						this.frontMaxSpeed = value;
					}
				}
				else if(this.backMaxSpeed == -1 || this.backMaxSpeed < models[index].title)
				{
					value = models[index].title;
					this.backMaxSpeed = value;
				}
				
				// Only models that are not in mode and are local get their bonuses reset.
				if(models[index].isMode() == false && models[index].isLocal())
				{
					models[index].resetBonuses();
				}
			}
		}
	}
	
	/**
	 * Copies the current values of each model into its display values.
	 * 
	 * @param models list of models to be checked.
	 */
	private static void resetDisplayValues(MonsterModel[] models)
	{
		if(models == null)
		{
			Log.d("resetModelDisplayValue : modelList is null");
			return;
		}
		
		for(int index = 0; index < models.length; index++)
		{
			if(models[index] != null)
			{
				MonsterModel current = models[index];
				
				// Snapshot of the values at battle start, taken so later changes can be shown
				// against them.
				current.iltFromItem = (short)current.getAttribute((byte)2);
				current.strFromItem = current.hp;
				current.wilFromItem = (short)current.getAttribute((byte)3);
				current.conFromItem = current.sp;
				current.prevFlags = current.flags2;
			}
		}
	}
	
	/**
	 * Execute the next battle plans and advance the round.
	 * 
	 * @return animations of this round.
	 */
	public final Vector advanceRound()
	{
		int round = this.round;
		Battle battle = this;
		Vector targetPlanList;
		Hashtable playerControls = new Hashtable();
		Control[] planList;
		
		// A round outside the plan table simply means no player controls this round.
		if(round >= 0 && round < battle.plans.length)
		{
			// Load controls for players.
			planList = battle.plans[round];
			
			if(planList != null)
			{
				int index = 0;
				
				while(index < planList.length)
				{
					Control control = planList[index];
					
					if(control != null)
					{
						// Controls are keyed by acting position. When two controls share a
						// position, the later one wins.
						playerControls.put(new Integer(control.kind), control);
					}
					
					index++;
				}
			}
		}
		
		// Load remaining player/monster plans
		targetPlanList = new Vector();
		
		// Every model that can act gets exactly one action this round. Mode models use the AI;
		// others use their submitted plan or a fallback.
		for(int index = 0; index < battle.models.length; index++)
		{
			MonsterModel model = battle.models[index];
			
			if(model != null && model.canAct())
			{
				Control action = null;
				
				if(model.isMode())
				{
					action = battle.chooseMonsterAction(model, battle.models);
					
					if(action == null)
					{
						action = Control.newDataOp(model.monsterKind);
					}
				}
				else
				{
					action = (Control)(playerControls.get(new Integer(model.monsterKind)));
					
					if(action == null)
					{
						// Without a plan a random target on the other side is attacked.
						int posType = (model.monsterKind < 10) ? 2 : 1;
						MonsterModel target = battle.pickRandomAliveTarget(posType);
						
						if(target == null)
						{
							// Without any living target, the model gets a data op instead of an
							// attack.
							action = Control.newDataOp(model.monsterKind);
						}
						else
						{
							action = Control.newPairOp(model.monsterKind, target.monsterKind);
						}
					}
				}
				
				if(action != null)
				{
					targetPlanList.addElement(action);
				}
			}
		}
		
		// Auto actions are sorted on their own and placed before all regular plans. Every
		// automatic skill therefore resolves before any chosen action, whatever the speeds.
		Vector targetLogicList = collectAutoActions();
		targetPlanList = sortPlanList(targetPlanList);
		targetLogicList = sortPlanList(targetLogicList);
		appendNonNull(targetLogicList, targetPlanList);
		
		Vector animeList = new Vector();
		Vector nextTodoList = new Vector();
		// Affects still running from the previous round are applied before this round's plans.
		processControlList(pendingActions, targetLogicList, nextTodoList, animeList);
		
		// The round counter is advanced before the win check, so the round limit of 20 is tested
		// on the new value.
		this.round++;
		// After the first round, each later round allows 40 seconds.
		this.deadline = System.currentTimeMillis() + 40000L;
		this.pendingActions = nextTodoList;
		
		// Perform a custom check to determine if any side has won the battle.
		Battle battleRef = this;
		boolean playerTeamDead = isTeamDefeated((byte)1);
		boolean enemyTeamDead = battleRef.isTeamDefeated((byte)2);
		int newBattleState;
		
		// Both sides wiped out is checked first, so it takes priority over a single-side win.
		if(playerTeamDead && enemyTeamDead)
		{
			newBattleState = 3;
		}
		else if(playerTeamDead)
		{
			newBattleState = 2;
		}
		else if(enemyTeamDead)
		{
			newBattleState = 1;
		}
		else if(battleRef.round >= 20)
		{
			newBattleState = 4;
		}
		else
		{
			newBattleState = 5;
		}
		
		battleRef.battleState = (byte)newBattleState;
		battle.battleState = (byte)newBattleState;
		
		return animeList;
	}
	
	/**
	 * Copies the non-null controls of toAppend onto the end of vector, keeping their order.
	 */
	private static void appendNonNull(Vector vector, Vector toAppend)
	{
		for(Enumeration all = toAppend.elements(); all.hasMoreElements();)
		{
			Control control;
			
			if((control = (Control)(all.nextElement())) != null)
			{
				vector.addElement(control);
			}
		}
	}
	
	/**
	 * Assigns/replaces the plan for the current round.
	 * 
	 * @param plans list of controls (the player's plan).
	 * @return 0 on success, otherwise < 0.
	 */
	public final int setPlan(Control[] plans)
	{
		// The plan always goes into the slot of the current round; an earlier plan for that round
		// is replaced.
		int fallthrough = this.round;
		Control[] roundPlans = plans;
		int roundIndex = fallthrough;
		Battle battle = this;
		int result;
		
		if(this.plans == null)
		{
			Log.d("Battle.setPlan : planList is null");
			result = -3;
		}
		else if(roundPlans == null)
		{
			Log.d("Battle.setPlan : Array of plan is null");
			result = -3;
		}
		else if(roundIndex < 0 || roundIndex >= battle.plans.length)
		{
			Log.d("Battle.setPlan : Invalid value of round");
			result = -2;
		}
		else
		{
			// The array is stored as given, not copied, so later changes by the caller are visible
			// to the battle.
			battle.plans[roundIndex] = roundPlans;
			result = 0;
		}
		
		return result;
	}
	
	/**
	 * Sorts plans in list based on attribute 48 of their models, type 53 first.
	 * 
	 * @param planList list of round plans.
	 * @return sorted list.
	 */
	private Vector sortPlanList(Vector planList)
	{
		// Orders plans by attribute 48 of the acting model, highest first. Plans whose actor is
		// missing are dropped.
		if(planList == null)
		{
			Log.d("Battle.sortPlanList : planList is null");
			return null;
		}
		
		Vector targetPlanList = new Vector();
		Enumeration itemEnumeration = planList.elements();
		
		while(itemEnumeration.hasMoreElements())
		{
			Control targetPlan = (Control)(itemEnumeration.nextElement());
			MonsterModel targetModel;
			
			// Filtering first guarantees that getBattleModel in the sort loops below never returns
			// null.
			if(targetPlan != null && (targetModel = getBattleModel(targetPlan.kind)) != null)
			{
				targetPlanList.addElement(targetPlan);
			}
		}
		
		int planAmount = targetPlanList.size();
		int speed1;
		int index;
		
		// An exchange sort. Each pass puts the largest remaining value at index1 by swapping it
		// in. Equal values are never swapped, but an earlier swap can reorder equal entries, so
		// ties keep no fixed order.
		for(int index1 = 0; index1 < planAmount - 1; index1++)
		{
			Control item1 = (Control)(targetPlanList.elementAt(index1));
			MonsterModel targetModel;
			
			targetModel = getBattleModel(item1.kind);
			speed1 = targetModel.getAttribute((byte)48);
			
			for(int index2 = index1 + 1; index2 < planAmount; index2++)
			{
				Control control = (Control)(targetPlanList.elementAt(index2));
				MonsterModel model;
				
				model = getBattleModel(control.kind);
				index = model.getAttribute((byte)48);
				
				// Example: values 5, 9, 7. On pass 0, 9 is swapped to the front, giving 9, 5, 7.
				// Pass 1 then swaps 7 before 5.
				if(speed1 < index)
				{
					speed1 = index;
					Control item2 = control;
					
					targetPlanList.setElementAt(item1, index2);
					targetPlanList.setElementAt(item2, index1);
					
					item1 = item2;
				}
			}
		}
		
		Vector resultPlanList = new Vector();
		
		// Plans of type 53 go first.
		for(Enumeration enumeration = targetPlanList.elements(); enumeration.hasMoreElements();)
		{
			Control plan = (Control)(enumeration.nextElement());
			
			if(plan.type == 53)
			{
				resultPlanList.addElement(plan);
			}
		}
		
		// Then all other plans.
		for(Enumeration enumeration = targetPlanList.elements(); enumeration.hasMoreElements();)
		{
			Control plan = (Control)(enumeration.nextElement());
			
			if(plan.type != 53)
			{
				resultPlanList.addElement(plan);
			}
		}
		
		return resultPlanList;
	}
	
	/**
	 * Applies the pending affects and the plans of this round.
	 * 
	 * @param currentBuf affects still active from the previous round.
	 * @param planList plans of this round.
	 * @param nextTodoList [out parameter] affects still active after this round.
	 * @param animeList [out parameter] animations of this round.
	 * @return 0 on success, otherwise < 0.
	 */
	private int processControlList(Vector currentBuf, Vector planList, Vector nextTodoList, Vector animeList)
	{
		// Returns -3 without touching the output lists if either input list is null.
		if(currentBuf == null)
		{
			Log.d("Battle.processControlList: currentBuf == null");
			return -3;
		}
		
		if(planList == null)
		{
			Log.d("Battle.processControlList: planList == null");
			return -3;
		}
		
		int itemIndex;
		Control control;
		
		// Both output lists are cleared, so callers can pass reused vectors.
		nextTodoList.removeAllElements();
		animeList.removeAllElements();
		
		// A pending affect is shown only when processAffect accepts it.
		for(itemIndex = 0; itemIndex < currentBuf.size(); itemIndex++)
		{
			control = (Control)(currentBuf.elementAt(itemIndex));
			
			if(control == null)
			{
				Log.d("Battle.processControlList: currentBuf.c == null");
			}
			else if(processAffect(control, nextTodoList))
			{
				createAffectAnime((byte)0, control, animeList);
			}
		}
		
		for(int iPlanIndex = 0; iPlanIndex < planList.size(); iPlanIndex = iPlanIndex + 1)
		{
			if((control = (Control)planList.elementAt(iPlanIndex)) == null)
			{
				Log.d("Battle.processControlList: planList.c == null");
			}
			else
			{
				processOneControl(control, nextTodoList, animeList);
			}
		}
		
		return 0;
	}
	
	/**
	 * Turns one plan into affects, applies them, and records the plan animation followed by its
	 * affect animations. Affects are applied before the animations are built, because the
	 * animations read the enabled flag and targetID that processAffect sets.
	 */
	private void processOneControl(Control c, Vector nextTodoList, Vector animeList)
	{
		if(c == null)
		{
			Log.d("processOneControl: c == null");
			return;
		}
		
		if(nextTodoList == null)
		{
			Log.d("processOneControl: nextTodoList == null");
			return;
		}
		
		if(animeList == null)
		{
			Log.d("processOneControl: animeList == null");
			return;
		}
		
		// A null result means the plan was not executed: the actor is dead, missing, or the type
		// is unknown. No animation is then added.
		Vector affects = logic(c);
		
		if(affects != null)
		{
			for(Enumeration elements = affects.elements(); elements.hasMoreElements();)
			{
				processAffect((Control)(elements.nextElement()), nextTodoList);
			}
			
			addPlanResult(c, affects, animeList);
		}
	}
	
	/**
	 * Computes the affects of one plan.
	 * 
	 * @param plan plan to execute.
	 * @return affects of the plan, or null.
	 */
	private Vector logic(Control plan)
	{
		if(plan == null)
		{
			Log.d("logic: plan == null");
			return null;
		}
		
		MonsterModel model = getModelAt(plan.kind);
		
		if(model == null)
		{
			Log.d("logic: model == null");
			return null;
		}
		
		// Dead actors do nothing, and their plan gets no animation.
		if(model.hp <= 0)
		{
			return null;
		}
		
		// Status 64 replaces the plan by no action, status 128 by an attack on a random position.
		if(model.hasFlag2(64))
		{
			plan.type = 58;
			plan.text = Log.getText(541);
		}
		else if(model.hasFlag2(128))
		{
			plan.type = 51;
			// Any of the 20 positions can be picked, including the actor's own side.
			plan.amount = (byte)randomRange(0, 19);
			
			// Avoids hitting itself. Example: kind 19 rolls 19, and the target becomes (19+2)%20 =
			// 1.
			if(plan.kind == plan.amount)
			{
				plan.amount = (byte)((plan.kind + 2) % 20);
			}
			
			plan.text = Log.getText(540);
		}
		
		switch(plan.type)
		{
			case 51 /* Attack */ :
				return logicAttack(plan);
			case 53 :
				return logicDefend(plan);
			case 54 :
				return logicEscape(plan);
			case 55 /* Use Skill */ :
				return logicUseSkill(plan);
			case 56 /* Use Item */ :
				return logicUseItem(plan);
			case 58 /* No Action */ :
				return logicNoAction(plan);
			default :
				Log.d("logic: Known plan: ctype=" + plan.type);
				return null;
		}
	}
	
	/**
	 * Builds one HP affect per valid target. Damage is negative; a miss or a blocked hit yields 0.
	 */
	private Vector logicAttack(Control plan)
	{
		if(plan == null)
		{
			Log.d("logicAttack: Plan is null");
			return null;
		}
		
		if(this.models == null)
		{
			Log.d("logicAttack: modelList is null");
			return null;
		}
		
		if(plan.kind < 0 || plan.kind >= this.models.length)
		{
			Log.d("logicAttack: invalid byte0: " + plan.kind);
			return null;
		}
		
		// The actor is not null-checked here; the plan's kind must name an occupied slot.
		MonsterModel from = this.models[plan.kind];
		byte targetPos = plan.amount;
		
		if(from.hp <= 0)
		{
			return null;
		}
		
		byte[] targets = getTargetPositions(targetPos);
		
		if(targets == null)
		{
			Log.d("Battle.logicAttack: targets == null");
			return null;
		}
		
		Vector r = new Vector();
		
		for(int i = 0; i < targets.length; i++)
		{
			byte target = targets[i];
			
			// Target codes above 19 never come out of getTargetPositions as single positions, but
			// the bound check allows 20.
			if(target < 0 || target > 20)
			{
				Log.d("Battle.logicAttack: invalid targetPos; pos=" + target);
				continue;
			}
			
			MonsterModel to = this.models[target];
			
			// Dead targets and targets with flag 1 are skipped without producing any affect.
			if(to == null || to.getAttribute((byte)0) <= 0 || to.hasFlag2(1))
			{
				continue;
			}
			
			int hitValue = calcValue((byte)56, from, to, null);
			// The roll is 0 to 99, and a miss needs roll > hitValue. With hitValue 30 the miss
			// chance is 69 in 100; a hitValue of 99 or more never misses.
			boolean isMiss = nextRandom(100) > hitValue;
			int criticalHitChance = calcValue((byte)61, from, to, null);
			boolean isCritical = nextRandom(100) < criticalHitChance;
			int animeType = 10;
			int damage;
			
			if(isMiss)
			{
				damage = 0;
				animeType = 11;
			}
			else
			{
				if(to.hasFlag2(2))
				{
					animeType = 2;
				}
				
				// calcValue returns a positive amount; negating it makes the affect reduce HP.
				damage = -calcValue((byte)60, from, to, null);
				
				if(isCritical)
				{
					// A critical hit adds half again. Example: -10 becomes -10 + -5 = -15. Integer
					// division rounds toward zero, so -1 stays -1.
					damage += damage / 2;
					animeType = 13;
				}
				
				// Guarantees at least one point of damage on a hit.
				if(damage >= 0)
				{
					damage = -1;
				}
			}
			
			String text = null;
			
			// Flags 1024 and 4096 cancel the damage even on a hit or a critical. The anime type is
			// forced to the block value 2.
			if(to.hasFlag2(1024) || to.hasFlag2(4096))
			{
				animeType = 2;
				damage = 0;
				text = Log.getText(537);
			}
			
			// The anime type goes into the high byte of the last argument; createAffectAnime reads
			// it back as (arg >> 8) & 0x7F.
			Control affect = Control.newAffectOp(target, (byte)0, (byte)0, (short)damage, (short)0, (short)(animeType << 8));
			affect.text = text;
			r.addElement(affect);
		}
		
		return r;
	}
	
	/**
	 * Adds a timed affect with duration limit 2 and status 0 on attribute 24 for the defender. The
	 * actor must exist, since no null check is made.
	 */
	private Vector logicDefend(Control plan)
	{
		byte pos = plan.kind;
		MonsterModel model = this.models[pos];
		
		if(model.hp <= 0)
		{
			return null;
		}
		
		Vector r = new Vector();
		r.addElement(Control.newAffectOp(pos, (byte)24, (byte)1, (short)0, (short)2, (short)0));
		return r;
	}
	
	/**
	 * Escape success depends on the actor's title against the highest title of the other side.
	 */
	private Vector logicEscape(Control plan)
	{
		byte pos = plan.kind;
		MonsterModel model = this.models[pos];
		
		if(model.hp <= 0)
		{
			return null;
		}
		
		Vector r = new Vector();
		short opponentTitle;
		
		if(pos < 10)
		{
			opponentTitle = this.backMaxSpeed;
		}
		else
		{
			opponentTitle = this.frontMaxSpeed;
		}
		
		// The chance depends on the difference to the highest title of the other side.
		int chance;
		
		// Example: title 3 against an opponent maximum of 12 gives -9, so the chance is 40.
		if(model.title - opponentTitle <= -7)
		{
			chance = 40;
		}
		else if(model.title - opponentTitle >= 7)
		{
			chance = 95;
		}
		else
		{
			chance = 75;
		}
		
		// Fails when roll > chance, so the real success rate is chance + 1 in 100. For example, a
		// chance of 40 succeeds on rolls 0-40.
		if(nextRandom(100) > chance)
		{
			// amount -1 marks a failed escape; addPlanResult turns it into animation type 6
			// instead of 5.
			plan.amount = -1;
			r.addElement(Control.newAffectOp(pos, (byte)0, (byte)0, (short)0, (short)0, (short)0));
			return r;
		}
		
		// The success affect adds 1 to attribute 27 with no duration.
		r.addElement(Control.newAffectOp(pos, (byte)27, (byte)0, (short)1, (short)0, (short)0));
		return r;
	}
	
	private Vector logicNoAction(Control plan)
	{
		byte actor = plan.kind;
		Vector r = new Vector();
		
		// The plan itself is returned as its only affect. Its type is not one of 60-62, so
		// processAffect applies nothing for it.
		if(actor >= 0 && actor < this.models.length)
		{
			r.addElement(plan);
			return r;
		}
		
		Log.d("logic_BATTLE_NO_ACTION: Invalid value of actor! actor=" + actor);
		return r;
	}
	
	/**
	 * Converts an applied affect into an animation entry. amount is the position of the source of
	 * the animation.
	 */
	private void createAffectAnime(byte amount, Control c, Vector animeList)
	{
		if(animeList == null)
		{
			Log.d("createAffectAnime: animeList = null");
			return;
		}
		
		if(c == null)
		{
			Log.d("createAffectAnime: affect = null");
			return;
		}
		
		// Affects rejected by processAffect produce no animation.
		if(!c.enabled)
		{
			return;
		}
		
		byte positionFrom;
		byte positionTo;
		byte flag;
		byte effectType;
		short arg3;
		short arg4;
		short arg4HighByte;
		int targetID;
		
		positionFrom = c.kind;
		positionTo = c.amount;
		flag = c.group;
		effectType = c.flag;
		arg3 = c.arg1;
		arg4 = c.arg2;
		arg4HighByte = c.arg3;
		targetID = c.targetID;
		
		// Type 62 (status removal) always shows a fixed animation, whatever its arguments.
		if(c.type == 62)
		{
			Control newControl = Control.newEquipOp(amount, positionFrom, (byte)14, (byte)1, (short)0, (short)0, (short)0);
			newControl.text = c.text;
			animeList.addElement(newControl);
			return;
		}
		
		if(c.type == 61 /* Buff */)
		{
			// A buff whose elapsed duration already exceeds its limit (amount > flag) is not
			// shown.
			if(positionTo > effectType)
			{
				return;
			}
		}
		
		// Bits 8-14 of arg3 hold the anime type, and the low byte holds a value. Example: 0x0A05
		// gives type 10 and value 5.
		byte type = (byte)((arg4HighByte >> 8) & 0x7F);
		
		// Marks an affect whose model is dead.
		if(targetID == 1)
		{
			// The top bit of the type marks that the model was dead after the affect;
			// processAffect sets targetID to 1 for that.
			type |= 0x80;
		}
		
		short value = (short)(arg4HighByte & 0xFF);
		MonsterModel model;
		
		// Group 91 is shown as type 16. Its amount becomes a percentage of attribute 2 of the
		// source. Example: 30 with attribute 2 at 200 gives 60.
		if(flag == 91 && (model = getModelAt(positionFrom)) != null)
		{
			type = 16;
			flag = 0;
			arg3 = (short)(arg3 * model.getAttribute((byte)2) / 100);
		}
		
		Control newControl = Control.newEquipOp(amount, positionFrom, type, flag, arg3, arg4, value);
		newControl.text = c.text;
		animeList.addElement(newControl);
	}
	
	/**
	 * Adds the animation of a plan followed by the animations of its enabled affects.
	 * 
	 * @param motivePlan plan that caused the affects.
	 * @param affectList affects of the plan.
	 * @param animeList list receiving the animations.
	 */
	private void addPlanResult(Control motivePlan, Vector affectList, Vector animeList)
	{
		byte byte0 = motivePlan.kind;
		byte byte1 = motivePlan.amount;
		short short1 = 0;
		short short2 = 0;
		short short3 = 0;
		byte type = 0;
		
		switch(motivePlan.type)
		{
			case 51 /* Attack */ :
				type = 1;
				short1 = 20;
				break;
			case 53 :
				type = 2;
				break;
			case 56 /* Item */ :
				type = 4;
				short1 = 4;
				break;
			case 54 :
				// Escape: 6 for a failed escape (amount -1), 5 for a success.
				type = (byte)((motivePlan.amount == -1) ? 6 : 5);
				break;
			case 55 /* Use Skill */ :
				type = 3;
				short1 = motivePlan.arg1;
				short2 = motivePlan.arg2;
				short3 = motivePlan.arg3;
				break;
			case 58 /* No Action */ :
				type = 7;
				short1 = motivePlan.arg1;
				short2 = motivePlan.arg2;
				break;
			default :
				type = 1;
				break;
		}
		
		Control control = Control.newStackOp(byte0, /* FROM_POS */
				byte1, /* TO_POS */
				type, /* TYPE */
				(byte)(affectList == null ? 0 : affectList.size()),
				short1,
				short2,
				short3);
		
		control.text = motivePlan.text;
		
		animeList.addElement(control);
		
		if(affectList == null)
		{
			Log.d("affectList == null");
			affectList = new Vector();
		}
		
		byte affectCount = 0;
		
		for(Enumeration resultItemEnumeration = affectList.elements(); resultItemEnumeration.hasMoreElements();)
		{
			Control affect = (Control)(resultItemEnumeration.nextElement());
			
			if((affect) != null && (affect.enabled))
			{
				createAffectAnime(byte0, affect, animeList);
				affectCount++;
			}
		}
		
		// Disabled affects are left out. Example: 3 affects with one rejected leave a flag of 2,
		// while the count passed at creation was 3.
		control.flag = affectCount;
	}
	
	/**
	 * Applies one affect to the model at its kind position. Returns true and leaves enabled set
	 * only when something visible was applied. Rejected affects get enabled = false.
	 */
	private boolean processAffect(Control c, Vector nextTodoList)
	{
		if(c == null)
		{
			return false;
		}
		
		boolean result;
		byte byte0 = c.kind;
		
		// The kind must name a valid index into models.
		if(byte0 < 0 || byte0 >= this.models.length)
		{
			Log.d("Battle.processAffect: invalid from pos; pos=" + byte0);
			c.enabled = false;
			
			return false;
		}
		
		MonsterModel model = this.models[byte0];
		
		if(model == null)
		{
			Log.d("Battle.processAffect: model is null");
			c.enabled = false;
			
			return false;
		}
		
		// Dead models only accept group 91 affects; anything else is disabled with a message.
		if(model.hp <= 0 && c.group != 91)
		{
			c.enabled = false;
			c.text = Log.getText(539);
			
			return false;
		}
		
		if(nextTodoList == null)
		{
			Log.d("Battle.processAffect: newBuff is null");
			
			c.enabled = false;
			
			return false;
		}
		
		result = false;
		
		switch(c.type)
		{
			case 60 :
				result = processAffectNormal(nextTodoList, model, c);
				break;
			case 61 /* Buff */ :
				result = processAffectBuff(nextTodoList, model, c);
				break;
			case 62 :
				// Removes the affects matching the status bits.
				c.text = Log.getText(548) + PlayerInfo.describeFlags(c.arg1);
				result = removeAffectsByStatus(byte0, c.arg1, nextTodoList);
				break;
			default :
				break;
		}
		
		int players;
		// targetID records whether the model is dead after the affect; createAffectAnime marks the
		// animation from it.
		players = model.hp <= 0 ? 1 : 0;
		c.targetID = players;
		c.enabled = result;
		return result;
	}
	
	/**
	 * Applies a timed or instant attribute change. amount counts elapsed turns and flag is the
	 * limit. Surviving affects are re-added to nextBuff.
	 */
	private boolean processAffectNormal(Vector nextBuff, MonsterModel model, Control affect)
	{
		byte duration = affect.amount;
		byte attribute = affect.group;
		byte maxDuration = affect.flag;
		short value = affect.arg1;
		short status = affect.arg2;
		byte pos = model.monsterKind;
		
		if(maxDuration < 0 || duration < 0)
		{
			Log.d("processAffectNormal: Invalid dur. maxDur=" + maxDuration + " dur=" + duration);
			return false;
		}
		
		// A limit of 0 means instant: the value is applied once and the affect is never buffered.
		if(maxDuration <= 0)
		{
			model.addValue(attribute, value);
			return true;
		}
		
		// Expiry. The status bit is handed to attribute 28 only when no other affect of this
		// position still holds the same status, so overlapping affects keep it alive. Expiry is
		// only shown for attributes other than 0 and 1.
		if(duration >= maxDuration)
		{
			if(status != 0 && countAffects(nextBuff, status, pos) <= 0)
			{
				model.addValue((byte)28, status);
			}
			
			affect.amount++;
			return attribute != 0 && attribute != 1;
		}
		
		// Statuses 1 and 4 can never be applied as timed affects.
		if(status == 4 || status == 1)
		{
			Log.d("processAffectNormal: used invalid status. e.g DEAD/ESCAPE");
			return false;
		}
		
		if(duration <= 0)
		{
			// At most three affects of one type: the oldest one is removed.
			if(countAffectsByType(nextBuff, classifyStatus(status), pos) >= 3)
			{
				removeFirstAffectOfType(classifyStatus(status), nextBuff);
			}
			
			// First turn: the status is sent to attribute 27 and the value is applied. The amount
			// then counts up each round until it reaches the limit.
			model.addValue((byte)27, status);
			model.addValue(attribute, value);
			affect.amount++;
			nextBuff.addElement(affect);
			return true;
		}
		
		// Later turns apply the value again, so a normal affect stacks every round it is active.
		model.addValue(attribute, value);
		affect.amount++;
		nextBuff.addElement(affect);
		return true;
	}
	
	/**
	 * Like processAffectNormal, except the value is applied once at the start and taken back at
	 * expiry, not every turn.
	 */
	private boolean processAffectBuff(Vector nextBuff, MonsterModel model, Control affect)
	{
		byte duration = affect.amount;
		byte attribute = affect.group;
		byte maxDuration = affect.flag;
		short value = affect.arg1;
		short status = affect.arg2;
		byte pos = model.monsterKind;
		
		if(maxDuration < 0 || duration < 0)
		{
			Log.d("processAffectBuff: invalid duration. maxDur=" + maxDuration + " duration=" + duration);
			return false;
		}
		
		if(maxDuration == 0)
		{
			model.addValue(attribute, value);
			return true;
		}
		
		if(duration >= maxDuration)
		{
			if(status != 0 && countAffects(nextBuff, status, pos) <= 0)
			{
				model.addValue((byte)28, status);
			}
			
			affect.amount++;
			// The buff runs out: its value is taken back.
			model.addValue(attribute, -value);
			return true;
		}
		
		if(status == 4 || status == 1)
		{
			Log.d("processAffectBuff: used invalid status. e.g DEAD/ESCAPE");
			return false;
		}
		
		if(duration == 0)
		{
			// At most three affects of one type: the oldest one is removed.
			if(countAffectsByType(nextBuff, classifyStatus(status), pos) >= 3)
			{
				removeFirstAffectOfType(classifyStatus(status), nextBuff);
			}
			
			model.addValue((byte)27, status);
			model.addValue(attribute, value);
			affect.amount++;
			nextBuff.addElement(affect);
			return true;
		}
		
		// Middle turns only age the buff. They return false, so nothing is shown for them.
		affect.amount++;
		nextBuff.addElement(affect);
		return false;
	}
	
	/**
	 * Removes the first buffered affect whose status class equals t, and undoes its value through
	 * removeAffect.
	 */
	private void removeFirstAffectOfType(byte t, Vector nextTodoList)
	{
		if(nextTodoList == null)
		{
			return;
		}
		
		Control target = null;
		
		Enumeration enumeration = nextTodoList.elements();
		
		while(enumeration.hasMoreElements())
		{
			Control affect = (Control)(enumeration.nextElement());
			
			if(affect != null)
			{
				if(classifyStatus(affect.arg2) == t)
				{
					target = affect;
					break;
				}
			}
		}
		
		if(target != null)
		{
			removeAffect(target, nextTodoList);
		}
	}
	
	/**
	 * Removes every buffered affect at pos whose status shares a bit with status. Matches are
	 * collected first, so the vector is not changed while it is enumerated.
	 */
	private boolean removeAffectsByStatus(byte pos, short status, Vector nextTodoList)
	{
		Vector affectList;
		
		if(nextTodoList == null)
		{
			Log.d("getAffectListByStatus : nextTodoList is null");
			affectList = null;
		}
		else
		{
			Vector targetList = new Vector();
			Enumeration enumeration = nextTodoList.elements();
			
			while(enumeration.hasMoreElements())
			{
				Control control = (Control)(enumeration.nextElement());
				
				if(control != null)
				{
					if((control.kind == pos) && ((status & control.arg2) != 0))
					{
						targetList.addElement(control);
					}
				}
			}

			affectList = targetList;
		}
		
		Enumeration enumeration = affectList.elements();
		
		while(enumeration.hasMoreElements())
		{
			Control control = (Control)(enumeration.nextElement());
			
			if(control != null)
			{
				removeAffect(control, nextTodoList);
			}
		}
		
		// Always reports success, even when nothing matched.
		return true;
	}
	
	/**
	 * Takes an affect out of the buffer and subtracts its value. The status bit goes to attribute
	 * 28 only when no other affect of this position holds it.
	 */
	private void removeAffect(Control affect, Vector nextTodoList)
	{
		if(affect == null)
		{
			Log.d("removeAffect : control is null");
			return;
		}
		
		if(nextTodoList == null)
		{
			Log.d("removeAffect : nextTodoList is null");
			return;
		}
		
		byte pos = affect.kind;
		short skillID = affect.arg2;
		
		if(pos < 0 || pos >= this.models.length)
		{
			Log.d("removeAffect : invalid pos; pos=" + pos);
			return;
		}
		
		// Remove the affect from the affect buffer.
		nextTodoList.removeElement(affect);
		MonsterModel model = this.models[pos];
		
		// Subtracts arg1 once, whatever number of turns already applied it.
		model.addValue(affect.group, -affect.arg1);
		int affectCount = countAffects(nextTodoList, skillID, pos);
		
		if(affectCount <= 0)
		{
			model.addValue((byte)28, skillID);
		}
	}
	
	/**
	 * Counts buffered affects of one position with exactly the given status (not a bit match).
	 */
	private static int countAffects(Vector next, short skillID, byte pos)
	{
		int affectCount = 0;
		
		if(next == null)
		{
			return 0;
		}
		
		for(Enumeration all = next.elements(); all.hasMoreElements();)
		{
			Control affect;
			
			if((affect = (Control)(all.nextElement())) != null)
			{
				if(skillID == affect.arg2 && affect.kind == pos)
				{
					affectCount++;
				}
			}
		}
		
		return affectCount;
	}
	
	private static int countAffectsByType(Vector next, byte debuffType, byte pos)
	{
		int affectCount = 0;
		
		if(next == null)
		{
			return 0;
		}
		
		for(Enumeration all = next.elements(); all.hasMoreElements();)
		{
			Control affect;
			
			if((affect = (Control)(all.nextElement())) != null)
			{
				if(((classifyStatus(affect.arg2) == debuffType) && (affect.kind == pos)))
				{
					affectCount++;
				}
			}
		}
		
		return affectCount;
	}
	
	/**
	 * Side 1 checks positions 0-9, any other value checks 10-19. Empty slots count as defeated, so
	 * a side with no models counts as defeated.
	 */
	private boolean isTeamDefeated(byte position)
	{
		int end;
		int index = (position == 1) ? 0 : 10;
		
		for(end = index + 10; index < end; index++)
		{
			MonsterModel model;
			
			if((model = this.models[index]) != null)
			{
				if((model.getAttribute((byte)0) > 0) && (model.hasFlag2(1) == false))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * One entry per played round (never past the plan table). Each entry is the first plan of that
	 * round acting from positions 10-19, or null. A null slot before such a plan also adds its own
	 * null entry.
	 */
	public final Vector getEnemyPlanPerRound()
	{
		Vector result = new Vector();
		int length = this.plans.length;
		
		for(int round = 0; round < this.round && round < length; round++)
		{
			Control[] planList = this.plans[round];
			
			if(planList != null)
			{
				Control control = null;
				
				for(int planCanRobIndex = 0; planCanRobIndex < planList.length; planCanRobIndex++)
				{
					Control plan = planList[planCanRobIndex];

					if(plan == null)
					{
						result.addElement(null);
					}
					else if(plan.kind >= 10)
					{
						control = plan;
						break;
					}
				}
				
				result.addElement(control);
			}
			else
			{
				result.addElement(null);
			}
		}
		
		return result;
	}
	
	/**
	 * AI. Creates the plan of one monster.
	 * 
	 * @param model to decide the plan for.
	 * @param modelList all the models of the battle.
	 * @return plan to execute for the given model.
	 */
	private Control chooseMonsterAction(MonsterModel model, MonsterModel[] modelList)
	{
		if(model == null || modelList == null)
		{
			return null;
		}
		
		if(model.hp <= 0)
		{
			return null;
		}
		
		if(model.hasFlag2(1))
		{
			return null;
		}
		
		int[] skillIDs = model.skillIds;
		
		if(skillIDs == null)
		{
			Log.d("monsterAI: skillList == null");
			
			return Control.newDataOp(model.monsterKind);
		}
		
		byte defaultSkill = model.actionFlag;
		
		// When the default condition holds, the model takes the player op instead of any skill.
		if(checkAICondition(model, defaultSkill))
		{
			return Control.newPlayerOp(model.monsterKind);
		}
		
		// Use the first skill whose condition is met and that has a target.
		for(byte index = 0; index < skillIDs.length; index++)
		{
			if(skillIDs[index] > 0)
			{
				MonsterModel target;
				// Each skill flag packs two nibbles: the high nibble is the target type for
				// chooseAITarget, the low nibble the condition for checkAICondition.
				byte value = PlayerInfo.highNibble(model.skillFlags[index]);
				byte flag = PlayerInfo.lowNibble(model.skillFlags[index]);
				
				if(checkAICondition(model, flag))
				{
					Skill skill = model.getSkill(index);
					
					if(skill != null)
					{
						if(skill.category == 3 /* ACTIVE */ )
						{
							// The skill needs attribute 1 at least as large as its range (its
							// cost, as logicUseSkill charges).
							if(model.getAttribute((byte)1) >= skill.range)
							{
								if((target = chooseAITarget(model, value)) != null)
								{
									byte target2 = getSkillRange(model.monsterKind, target.monsterKind, skill);
									
									// Negative codes from getSkillRange mean the target does not
									// suit the skill, so the next skill is tried.
									if(target2 >= 0)
									{
										return Control.newBagOp(model.monsterKind /* FROM_POS */ , target2 /* TO_POS */ , index /* SKILL_POS */ );
									}
								}
							}
						}
					}
				}
			}
		}
		
		MonsterModel target;
		
		if((target = chooseAITarget(model, (byte)1)) == null)
		{
			Log.d("MonsterAI:target is null");
			
			return null;
		}
		
		return Control.newPairOp(model.monsterKind /* FROM_POS */ , target.monsterKind /* TO_POS */ );
	}
	
	/**
	 * Checks if the given creature meets the AI condition.
	 * 
	 * @param model to perform the test with.
	 * @param action condition to test.
	 * @return True if the condition is met, otherwise false.
	 */
	private boolean checkAICondition(MonsterModel model, byte action)
	{
		if(model == null)
		{
			return false;
		}
		
		if(model.canAct() == false)
		{
			return false;
		}
		
		switch(action)
		{
			case 0 :
				return false;
			case 1 :
				return true;
			case 2 :
				if(this.round % 4 == 0)
				{
					return true;
				}

				break;
			case 3 :
				if(this.round % 4 == 1)
				{
					return true;
				}

				break;
			case 4 :
				if(this.round % 4 == 2)
				{
					return true;
				}

				break;
			case 5 :
				if(this.round % 4 == 3)
				{
					return true;
				}

				break;
			case 6 :
				// Example: attribute 0 at 15 and attribute 2 at 200 gives 1500 / 200 = 7, which
				// meets 10. Attribute 2 must not be 0.
				if((model.getAttribute((byte)0) * 100) / model.getAttribute((byte)2) <= 10)
				{
					return true;
				}

				break;
			case 7 :
				if((model.getAttribute((byte)0) * 100) / model.getAttribute((byte)2) <= 20)
				{
					return true;
				}

				break;
			case 8 :
				if((model.getAttribute((byte)0) * 100) / model.getAttribute((byte)2) <= 50)
				{
					return true;
				}

				break;
			case 9 :
			{
				for(int iPlanIndex = 0; iPlanIndex < 10; iPlanIndex++)
				{
					MonsterModel temp;
					
					// Only positions 0-9 are searched for another model that can act; the
					// percentage tested is always this model's own.
					if((temp = this.models[iPlanIndex]) != null)
					{
						if((temp.canAct()) && (temp != model))
						{
							if(((model.getAttribute((byte)0) * 100) / model.getAttribute((byte)2)) <= 50)
							{
								return true;
							}
						}
					}
				}

				break;
			}
			default :
				break;
		}
		
		return false;
	}
	
	/**
	 * Choose a monster's target for the given target type.
	 * 
	 * @param model monster using the skill.
	 * @param type target type.
	 * @return target found for the given type.
	 */
	private MonsterModel chooseAITarget(MonsterModel model, byte type)
	{
		if(model == null)
		{
			return null;
		}
		
		switch(type)
		{
			case 0 :
				// Type 0 is a random target on positions 10-19.
				return pickRandomAliveTarget(2);
			case 1 :
			{
				int nDominateMob = -1;
				int nDominateKarma = -1;
				int rand = nextRandom(100);
				
				// 30 of 100 rolls take a random target from positions 10-19.
				if(rand < 30)
				{
					return pickRandomAliveTarget(2);
				}
				
				// Otherwise the model with the highest karma on positions 10-19.
				for(int posIndex = 10; posIndex < 20; posIndex++)
				{
					MonsterModel dominateMob;
					
					if((dominateMob = this.models[posIndex]) != null)
					{
						if(dominateMob.canAct())
						{
							// Because of >=, equal karma goes to the later position.
							if((nDominateMob == -1) || (dominateMob.karma >= nDominateKarma))
							{
								nDominateKarma = dominateMob.karma;
								nDominateMob = posIndex;
							}
						}
					}
				}
				
				if(nDominateMob < 0)
				{
					return null;
				}
				
				return this.models[nDominateMob];
			}
			// Types 2-11 search positions 10-19 (2-5) or 0-9 (6-11) for the lowest or highest
			// value of an attribute. Type 12 targets the model itself.
			case 2 :
				return findMinStatModel((byte)0, (byte)10, (byte)20);
			case 3 :
				return findMaxStatModel((byte)0, (byte)10, (byte)20);
			case 4 :
				return findMinStatModel((byte)10, (byte)10, (byte)20);
			case 5 :
				return findMaxStatModel((byte)10, (byte)10, (byte)20);
			case 6 :
				return findMinStatModel((byte)0, (byte)0, (byte)10);
			case 7 :
				return findMaxStatModel((byte)0, (byte)0, (byte)10);
			case 8 :
				return findMinStatModel((byte)49, (byte)0, (byte)10);
			case 9 :
				return findMaxStatModel((byte)49, (byte)0, (byte)10);
			case 10 :
				return findMinStatModel((byte)24, (byte)0, (byte)10);
			case 11 :
				return findMaxStatModel((byte)24, (byte)0, (byte)10);
			case 12 :
				return model;
			default :
				return null;
		}
	}
	
	/**
	 * Retrieves the first position 0 to 9 with a model that can act.
	 * 
	 * @param detectAttackMode not used.
	 * @return found position, or 0.
	 */
	public final byte firstAliveFrontPos(int detectAttackMode)
	{
		for(byte index = 0; index < 10; index++)
		{
			if(this.models[index] != null && this.models[index].canAct())
			{
				return index;
			}
		}
		
		return 0;
	}
	
	/**
	 * Retrieves a random target model on the given side.
	 * 
	 * @param side 1 for positions 0-9, otherwise positions 10-19.
	 * @return the found model, or null.
	 */
	private MonsterModel pickRandomAliveTarget(int side)
	{
		// Ten entries is enough, since one side holds at most ten positions.
		byte[] list = new byte[10];
		int aliveAmount = 0;
		int begin = (side == 1) ? 0 : 10;
		int end = (side == 1) ? 10 : 20;
		
		// Create a list of alive models on this side.
		for(byte index = (byte)begin; index < end; index++)
		{
			if(this.models[index] != null && this.models[index].canAct())
			{
				list[aliveAmount] = index;
				aliveAmount++;
			}
		}
		
		if(aliveAmount <= 0)
		{
			// No valid target.
			return null;
		}
		
		if(aliveAmount == 1)
		{
			return this.models[list[0]];
		}
		else
		{
			// Select one alive model on the chosen side.
			int targetIndex = randomRange(0, aliveAmount - 1);
			
			if(targetIndex < 0)
			{
				Log.d("getAITargetRandom: randRange result < 0");
				return null;
			}
			else if(targetIndex >= list.length)
			{
				Log.d("getAITargetRandom: idx too big. idx=" + targetIndex);
				return null;
			}
			else
			{
				return this.models[list[targetIndex]];
			}
		}
	}
	
	/**
	 * Find the monster in a slot range with the lowest value of the given attribute.
	 * 
	 * @param ability being checked.
	 * @return model found with the lowest value.
	 */
	private MonsterModel findMinStatModel(byte ability, byte begin, byte end)
	{
		// Only models that can act count. When values are equal, the first position wins.
		int bestValue = Integer.MAX_VALUE;
		int bestMatch = -1;
		int tempValue;
		MonsterModel tempModel;
		
		for(int index = begin; index < end; index++)
		{
			if((tempModel = this.models[index]) != null)
			{
				if(tempModel.canAct())
				{
					tempValue = tempModel.getAttribute(ability);
					
					if(tempValue < bestValue)
					{
						bestValue = tempValue;
						bestMatch = index;
					}
				}
			}
		}
		
		if(bestMatch == -1)
		{
			return null;
		}
		
		return this.models[bestMatch];
	}
	
	/**
	 * Find the monster in a slot range with the highest value of the given attribute.
	 * 
	 * @param ability being checked.
	 * @return model found with the highest value.
	 */
	private MonsterModel findMaxStatModel(byte ability, byte begin, byte end)
	{
		// Starts at 0, so only positive values can win. When every model is at 0 or below, null is
		// returned. When values are equal, the first position wins.
		int bestValue = 0;
		int bestMatch = -1;
		int tempValue;
		MonsterModel tempModel;
		
		for(int index = begin; index < end; index++)
		{
			if((tempModel = this.models[index]) != null)
			{
				if(tempModel.canAct())
				{
					tempValue = tempModel.getAttribute(ability);
					
					if(tempValue > bestValue)
					{
						bestValue = tempValue;
						bestMatch = index;
					}
				}
			}
		}
		
		if(bestMatch == -1)
		{
			return null;
		}
		
		return this.models[bestMatch];
	}
	
	/**
	 * Retrieves a battle model identified by 'pos'.
	 * 
	 * @param pos identifier to resolve against battle models.
	 * @return found model if exists, otherwise null.
	 */
	private MonsterModel getBattleModel(byte pos)
	{
		if(models == null)
		{
			Log.d("Battle.getBattleModel : modelList is null");
			
			return null;
		}

		if(pos < 0 || pos >= models.length)
		{
			Log.d("Battle.getBattleModel : Invalid value of pos");
			
			return null;
		}
		
		return this.models[pos];
	}
	
	/**
	 * Retrieves random bounded value.
	 * 
	 * @param bounds Maximum bounds amount.
	 * @return random value.
	 */
	private int nextRandom(int bounds)
	{
		if(this.random == null)
		{
			return 0;
		}
		
		// Value in 0 to bounds - 1 for every nextInt except Integer.MIN_VALUE, whose absolute
		// value stays negative. bounds must be positive.
		return Math.abs(this.random.nextInt()) % bounds;
	}
	
	/**
	 * Retrieves random range.
	 * 
	 * @param begin lowest value to be valid.
	 * @param end highest value to be valid.
	 * @return random value within range.
	 */
	private int randomRange(int begin, int end)
	{
		// Both ends inclusive. Example: randomRange(95, 105) is 95 + nextRandom(11), so 95 to 105.
		return (begin == end) ? begin : begin + this.nextRandom((end - begin) + 1);
	}
	
	/**
	 * Forwards the calculation for the given type depending on the attack type.
	 * 
	 * @param calcType calculator's opcode.
	 * @param atkType attack type.
	 * @param from in/out creature.
	 * @param to target creature (may be the same as from).
	 * @param skill used.
	 * @return calculated value.
	 */
	private int calcWithType(byte calcType, byte atkType, MonsterModel from, MonsterModel to, Skill skill)
	{
		int ret;
		
		switch(calcType /* Type */ )
		{
			case 56 /* Hit/Miss Rate */ :
				// Attack types 1-4 map to calc codes 70-73 for the hit rate. Type 5 always hits
				// with 100, and unknown types get 0.
				if(atkType == 1)
				{
					ret = calcValue((byte)70, from, to, skill);
				}
				else if(atkType == 2)
				{
					ret = calcValue((byte)71, from, to, skill);
				}
				else if(atkType == 3)
				{
					ret = calcValue((byte)72, from, to, skill);
				}
				else if(atkType == 4)
				{
					ret = calcValue((byte)73, from, to, skill);
				}
				else
				{
					if(atkType == 5)
					{
						ret = 100;
					}
					else
					{
						Log.d("Battle.calcWithType(): HITRATE: unknown atkType-" + atkType + " a.id=" + from.playerId + " a.name=" + from.name);
						ret = 0;
					}
				}

				break;
			case 60 /* Damage Value */ :
				// Attack types 1-3 map to damage codes 63-65. Any other type deals 0, which
				// logicAttack raises to at least 1 damage on a hit.
				if(atkType == 1)
				{
					ret = calcValue((byte)63, from, to, skill);
				}
				else if(atkType == 2)
				{
					ret = calcValue((byte)64, from, to, skill);
				}
				else if(atkType == 3)
				{
					ret = calcValue((byte)65, from, to, skill);
				}
				else
				{
					Log.d(new StringBuffer().append("Player.calcWithType(): DAMAGE: unknown atkType-").append(atkType).append(" a.id=").append(from.playerId).append(" a.name=").append(from.name).toString());
					ret = 0;
				}

				break;
			default :
				Log.d("Battle.calcWithType(): unknown type-" + calcType);
				ret = 0;
				break;
		}

		return ret;
	}
	
	/**
	 * Performs all calculations.
	 * 
	 * @param calcType calculator's opcode.
	 * @param from in/out creature.
	 * @param to target creature (may be the same as from).
	 * @param skill used, or null.
	 * @return calculated value.
	 */
	private int calcValue(byte calcType, MonsterModel from, MonsterModel to, Skill skill)
	{
		int ret;
		
		if(skill == null)
		{
			// A null skill is replaced, so skill need not be checked in the cases below.
			skill = Skill.EMPTY;
		}
		
		switch(calcType /* TYPE */ )
		{
			case 56 /* Hit/Miss Rate */ :
				ret = calcWithType((byte)56, from.getAttackType(skill), from, to, skill);
				break;
			case 60 /* Damage Value */ :
				ret = calcWithType((byte)60, from.getAttackType(skill), from, to, skill);
				break;
			case 61 :
				ret = from.getAttribute((byte)57) + skill.valueFor((byte)57);
				break;
			case 62 :
				// 125 percent of the damage value. Example: 40 gives 50.
				ret = calcValue((byte)60, from, to, skill) * 125 / 100;
				break;
			case 63 :
				// Example: reduction 20, base 100, roll 100 gives 80 * 100 * 100 / 10000 = 80. The
				// reduction is computed with the models swapped, so the target acts as "from".
				ret = (100 - calcValue((byte)66, to, from, null)) * calcValue((byte)68, from, to, skill) * randomRange(95, 105) / 10000;
				
				// Status 2 halves the damage.
				if(to.hasFlag2(2))
				{
					// Flag 2 halves damage here. logicAttack also switches to anime type 2 for it.
					ret = ret >> 1;
				}
				
				// At least 1 damage, even after halving.
				if(ret <= 0)
				{
					ret = 1;
				}
				
				break;
			case 64 :
				ret = (100 - calcValue((byte)67, to, from, skill)) * calcValue((byte)69, from, to, skill) * randomRange(95, 105) / 10000;
				
				if(to.hasFlag2(2))
				{
					ret = ret >> 1;
				}
				
				if(ret <= 0)
				{
					ret = 1;
				}
				
				break;
			case 65 :
				// Example: 50 plus 10 from the skill gives 60; with attribute 58 at 20, 60 * 80 *
				// 100 / 10000 = 48.
				int nFinalDamage = (from.getAttribute((byte)51) + skill.totalValue()) * (100 - to.getAttribute((byte)58));
				ret = nFinalDamage * randomRange(95, 105) / 10000;
				
				if(ret <= 0)
				{
					ret = 1;
				}
				break;
			case 66 :
				// Example: (30 + 10) * 150 / 100 = 60; with attribute 10 at 8 the divisor is 20,
				// giving 3. The result is capped at 75, so at least a quarter of the damage always
				// remains.
				int nPhysical = (from.getAttribute((byte)41) + from.getAttribute((byte)52)) * 150 / 100;
				int nHandsPlay = to.getAttribute((byte)10) + 12;
				
				// The divisor is 0 only when attribute 10 is -12.
				if(nHandsPlay == 0)
				{
					nHandsPlay = 1;
				}
				
				ret = nPhysical / nHandsPlay;
				
				if(ret > 75)
				{
					ret = 75;
				}
				
				break;
			case 67 :
				int nMagic = (from.getAttribute((byte)41) + from.getAttribute((byte)53)) * 150 / 100;
				int nHandsPlay2 = to.getAttribute((byte)10) + 12;
				
				if(nHandsPlay2 == 0)
				{
					nHandsPlay2 = 1;
				}
				
				ret = nMagic / nHandsPlay2;
				
				if(ret > 75)
				{
					ret = 75;
				}
				
				break;
			case 68 :
				// A random value between attributes 75 and 76 inclusive is added, so attribute 75
				// should not exceed 76.
				int nRandom_PhyValue = randomRange(from.getAttribute((byte)75), from.getAttribute((byte)76));
				ret = from.getAttribute((byte)49) + nRandom_PhyValue + skill.totalValue();
				break;
			case 69 :
				int nRandom_MagValue = randomRange(from.getAttribute((byte)75), from.getAttribute((byte)76));
				ret = from.getAttribute((byte)50) + nRandom_MagValue + skill.totalValue();
				break;
			case 70 :
				// Hit rate never drops below 30, so any attack hits at least 31 times in 100.
				int nPhysicalHit = from.getAttribute((byte)56) + skill.totalForType61() - to.getAttribute((byte)55);
				
				if(nPhysicalHit < 30)
				{
					nPhysicalHit = 30;
				}
				
				ret = nPhysicalHit;
				break;
			case 71 :
				int nMagicHit = from.getAttribute((byte)56) + skill.totalForType61() - to.getAttribute((byte)55);
				
				if(nMagicHit < 30)
				{
					nMagicHit = 30;
				}
				
				ret = nMagicHit;
				break;
			case 72 :
				int nConfuseAtt = from.getAttribute((byte)72) + skill.valueFor((byte)72) - to.getAttribute((byte)58);
				
				// Floor of 10 on this rate.
				if(nConfuseAtt < 10)
				{
					nConfuseAtt = 10;
				}
				
				ret = nConfuseAtt;
				break;
			case 73 :
				int nCollectRate = from.getAttribute((byte)73) + skill.valueFor((byte)73) - to.getAttribute((byte)59);
				
				if(nCollectRate < 10)
				{
					nCollectRate = 10;
				}
				
				ret = nCollectRate;
				break;
			case 74 :
				from.getAttribute((byte)51);
				// The value is always 0, so this case always returns 0. The energy guard only
				// prevents division by zero.
				int nCollectValue = 0 * 70 / 100;
				int nEnergy = skill.getEnergy();
				
				if(nEnergy == 0)
				{
					nEnergy = 1;
				}
				ret = nCollectValue / nEnergy;
				break;
			default :
				Log.d("Player.calc2(): unknown type-" + calcType);
				ret = 0;
				break;
		}
		
		return ret;
	}
	
	/**
	 * Computes an item use command. This comprises removing the item from bag and applying the item's effects.
	 * 
	 * @param plan action content.
	 * @return action result(s).
	 */
	private Vector logicUseItem(Control plan)
	{
		Vector r = new Vector();
		byte actorPos = plan.kind;
		byte targetPos = plan.amount;
		byte itemPos = plan.group;
		MonsterModel actor = null;
		MonsterModel target = null;
		ItemBag bag = null;
		Card item = null;
		Vector logic = null;
		
		if((actorPos < 0) || (actorPos >= models.length))
		{
			Log.d("logic_BATTLE_USE_ITEM: Invalid value of actor! actor=" + actorPos);
			
			return r;
		}
		
		actor = models[actorPos];
		
		if(actor == null)
		{
			Log.d("logic_BATTLE_USE_ITEM: Player from is null!");
			
			return r;
		}
		
		if((targetPos < 0) || (targetPos >= models.length))
		{
			Log.d("logic_BATTLE_USE_ITEM: Invalid value of target! target=" + targetPos);
			
			return r;
		}
		
		target = models[targetPos];
		
		if(target == null)
		{
			Log.d("logic_BATTLE_USE_ITEM: Player to is null!");
			
			return r;
		}
		
		if(actor.canAct() == false)
		{
			return r;
		}
		
		// Targets with flag 1 cannot receive items; a dead target without flag 1 still can.
		if(target.hasFlag2(1) == true)
		{
			return r;
		}
		
		bag = actor.bag;
		
		if(bag == null)
		{
			Log.d("logic_BATTLE_USE_ITEM: bag = null; from.id=" + actor.playerId);
			
			return r;
		}
		
		item = bag.getBagItem((short)(itemPos));
		
		if(item == null)
		{
			Log.d("logic_BATTLE_USE_ITEM: item = null; from.id=" + actor.playerId + " bagPos=" + itemPos);
			
			return r;
		}
		
		plan.text = item.label;
		
		// flag -1 marks a refused item; updateActions only replays item use when flag is 0.
		if(item.meetsRequirements(actor) == false)
		{
			Log.d("logic_BATTLE_USE_ITEM: item is not permissible! itemID=" + item.code /* ID */ + " playerID=" + actor.playerId);
			plan.text += " " + Log.getText(542);
			plan.flag = -1;
			
			return r;
		}
		
		int cat = item.category;
		int cat2 = cat;
		boolean res = false;
		boolean res2 = false;
		// Only categories 29 and 30 are usable in battle.
		res = cat2 == 29;
		
		if(res == false)
		{
			res2 = cat2 == 30;
			res = res2;
		}
		
		if(res == false)
		{
			Log.d("logic_BATTLE_USE_ITEM: item can not use! itemID=" + item.code /* ID */ + " playerID=" + actor.playerId);
			plan.text += " " + Log.getText(543);
			plan.flag = -1;
			
			return r;
		}
		
		// The item is removed before its effects are built, so one use always costs one item.
		bag.removeItemById(item.code /* ID */ , 1 /* count */ );
		logic = logicItem(target /* to */ , actor /* from */ , item /* item */ );
		
		for(Enumeration e = logic.elements(); e.hasMoreElements();)
		{
			r.addElement((Control)e.nextElement());
		}
		
		return r;
	}
	
	/**
	 * Creates the affects of the two effects of an item.
	 * 
	 * @param to target of the item.
	 * @param from user of the item.
	 * @param item used item.
	 * @return affects, or null without user or target.
	 */
	private Vector logicItem(MonsterModel to, MonsterModel from, Card item)
	{
		if(from == null)
		{
			return null;
		}
		
		if(to == null)
		{
			return null;
		}
		
		Vector affects = new Vector();
		
		if(item.effect1Id != 0)
		{
			// Non-negative effect values use anime type 9, negative ones type 10.
			int animeType = item.effect1Value >= 0 ? 9 : 10;
			Control affect;
			
			if((affect = Skill.createAffect(from, to, item.effect1Id, item.effect1Value, (byte)-1, item.effectParam, (byte)animeType)) != null)
			{
				affects.addElement(affect);
			}
		}
		
		if(item.effect2Id != 0)
		{
			int animeType = item.effect2Value >= 0 ? 9 : 10;
			Control affect;
			
			if((affect = Skill.createAffect(from, to, item.effect2Id, item.effect2Value, (byte)-1, item.effectParam, (byte)animeType)) != null)
			{
				affects.addElement(affect);
			}
		}
		
		return affects;
	}
	
	/**
	 * Computes all skill's plans and effects.
	 * 
	 * @param c skill plan to execute.
	 */
	private Vector logicUseSkill(Control c)
	{
		byte byte0 = c.kind;
		byte byte1 = c.amount;
		byte byte2 = c.group;
		MonsterModel from = this.models[byte0];
		
		if(from == null)
		{
			Log.d("Battle.logicUseSkill: attacker == null");
			return null;
		}
		
		if(from.hp <= 0)
		{
			return null;
		}
		
		Skill skill = from.getSkill(byte2);
		
		if(skill == null)
		{
			Log.d("Battle.logicUseSkill: skill == null; skillPos=" + byte2 + " modelID=" + from.playerId);
			
			return null;
		}
		
		if(skill.category == 1 /* PASSIVE */ )
		{
			Log.d("Battle.logicUseSkill: type == PASSIVE");
			
			return null;
		}
		
		// The skill data is copied into the plan; addPlanResult passes it on to the type 3
		// animation.
		c.arg1 = (short)skill.stage;
		c.arg2 = (short)skill.cooldown;
		c.arg3 = (short)skill.targetMode;
		c.text = skill.title;
		
		// Status 32 prevents the use of skills.
		if(from.hasFlag2(32))
		{
			c.text += " " + Log.getText(544);
			c.arg2 = 0;
			c.arg3 = 0;
			
			// Flag 32 blocks skills. Clearing arg2 and arg3 keeps the animation from showing the
			// skill's data.
			return new Vector();
		}
		
		// Not enough of attribute sp for the cost: nothing is charged and the text shows cost and
		// current value.
		if(from.sp < skill.range)
		{
			c.text += " " + Log.getText(545) + Log.getText(546) + skill.range + " " + Log.getText(547) + from.sp;
			return new Vector();
		}
		
		byte[] targets = getTargetPositions(byte1);
		
		if(targets == null)
		{
			Log.d("Battle.logicUseSkill: targets == null");
			return null;
		}
		
		Vector r = new Vector();
		
		if(skill.range > 0)
		{
			// The cost is charged once per cast, not per target.
			r.addElement(Control.newSkillCostOp(byte0 /* from-pos */ , (byte)1 /* type */ , (byte)0 /* flag */ , (short)(-skill.range) /* arg-3 */ , (short)0 /* arg-1 */ , (byte)0 /* anime-type */ , (byte)0 /* element */ ));
		}
		
		for(int i = 0; i < targets.length; i++)
		{
			byte target = targets[i];
			
			if(target < 0 || target > 20)
			{
				Log.d("Battle.logicUseSkill: invalid targetPos; pos=" + target);
				continue;
			}
			
			MonsterModel to = this.models[target];
			
			if(to == null)
			{
				continue;
			}
			
			if(to.hasFlag2(1) == true)
			{
				continue;
			}
			
			// Dead targets are only affected by skills with a summon effect.
			if((to.getAttribute((byte)0)) <= 0 && !skill.hasSummonEffect())
			{
				continue;
			}
			
			byte byte6 = 10;
			boolean isMiss = false;
			byte tier = skill.getTier();
			
			// Tiers 1-2 are blocked by flags 1024 and 4096, tiers 3-4 by flags 1024 and 2048, each
			// with its own message.
			if((tier == 1 || tier == 2) && (to.hasFlag2(1024) || to.hasFlag2(4096)))
			{
				Control blocked = Control.newSkillCostOp(target /* to-pos */ , (byte)0 /* type */ , (byte)0 /* flag */ , (short)0 /* arg-3 */ , (short)0 /* arg-1 */ , (byte)2 /* anime-type */ , (byte)0 /* element */ );
				blocked.text = Log.getText(537);
				r.addElement(blocked);
			}
			else if((tier == 3 || tier == 4) && (to.hasFlag2(1024) || to.hasFlag2(2048)))
			{
				Control blocked = Control.newSkillCostOp(target /* to-pos */ , (byte)0 /* type */ , (byte)0 /* flag */ , (short)0 /* arg-3 */ , (short)0 /* arg-1 */ , (byte)2 /* anime-type */ , (byte)0 /* element */ );
				blocked.text = Log.getText(538);
				r.addElement(blocked);
			}
			else
			{
				// Tier 5 never misses and uses anime type 14.
				if(tier == 5)
				{
					isMiss = false;
					byte6 = 14;
				}
				else
				{
					final int hitValue = calcValue((byte)56 /* Hit/Miss Rate */ , from /* From */ , to /* To */ , skill /* Skill */ );
					
					if(nextRandom(100) > hitValue)
					{
						isMiss = true;
					}
				}
				
				if(isMiss)
				{
					r.addElement(Control.newSkillCostOp(target /* to-pos */ , (byte)0 /* type */ , (byte)0 /* flag */ , (short)0 /* arg-3 */ , (short)0 /* arg-1 */ , (byte)11 /* anime-type */ , (byte)0 /* element */ ));
				}
				else
				{
					// Only tiers 1-3 deal direct damage, with the same critical and minimum rules
					// as logicAttack. Tier 4 and 5 hits only produce skill effects.
					if(tier == 1 || tier == 2 || tier == 3)
					{
						// Critical Hit Chance.
						int criticalHitChance = calcValue((byte)61, from /* From */ , to /* To */ , skill /* Skill */ );
						int r3 = nextRandom(100);
						boolean bYesCritical = (r3 < criticalHitChance);
						int arg1 = -calcValue((byte)60, from /* From */ , to /* To */ , skill /* Skill */ );
						
						if(bYesCritical)
						{
							arg1 += (arg1 / 2);
							byte6 = 13;
						}
						
						if(arg1 >= 0)
						{
							arg1 = -1;
						}
						
						r.addElement(Control.newSkillCostOp(target /* to-pos */ , (byte)0 /* type */ , (byte)0 /* flag */ , (short)(arg1) /* arg-3 */ , (short)0 /* arg-1 */ , byte6 /* anime-type */ , (byte)0 /* element */ ));
					}
					
					Vector skillEffect = skill.createEffects(from, to);
					
					for(Enumeration e = skillEffect.elements(); e.hasMoreElements();)
					{
						r.addElement((Control)e.nextElement());
					}
				}
			}
		}
		
		// Self effects are added even when every target was skipped or missed.
		Vector skillEffectSelf = skill.createSelfEffects(from);
		
		for(Enumeration e = skillEffectSelf.elements(); e.hasMoreElements();)
		{
			r.addElement((Control)e.nextElement());
		}
		
		return r;
	}
	
	/**
	 * Applies the results of a round and creates their animations.
	 * 
	 * @param results action result(s) to apply.
	 */
	public final void updateActions(Vector results)
	{
		pendingActions.removeAllElements();
		Control previous = null;
		Vector planResultTemp = new Vector();
		animations = new Vector();
		
		for(Enumeration resultsList = results.elements(); resultsList.hasMoreElements();)
		{
			Control current = (Control)(resultsList.nextElement());
			
			if(current.type /* TYPE */ == 60 || current.type /* TYPE */ == 61 || current.type /* TYPE */ == 62)
			{
				// Affects are collected until the next action.
				planResultTemp.addElement(current);
			}
			else
			{
				// Affects before the first action have no plan, so each is shown on its own when
				// applied.
				if(previous == null)
				{
					// Affects without an action.
					for(int index = 0; index < planResultTemp.size(); index++)
					{
						Control affect = (Control)(planResultTemp.elementAt(index));
						boolean ret = processAffect(affect, pendingActions);
						
						if(ret)
						{
							createAffectAnime(affect.kind, affect, animations);
						}
					}
				}
				else
				{
					// Affects of the previous action.
					for(int index = 0; index < planResultTemp.size(); index++)
					{
						processAffect((Control)(planResultTemp.elementAt(index)), pendingActions);
					}
					
					// An action is only finished when the next action or the end of the list is
					// reached, because its affects come after it.
					addPlanResult(previous, planResultTemp, animations);
				}
				
				previous = current;
				planResultTemp.removeAllElements();
				
				if(current.type /* TYPE */ == 56 /* TYPE_USE_ITEM */ )
				{
					// Only the local player's successful item use is repeated, so the item is
					// taken from the local bag.
					if((current.kind == GameWorld.player.playerId) && (current.flag == 0))
					{
						logicUseItem(current);
					}
				}
			}
		}
		
		if(previous == null)
		{
			// Trailing affects with no action are shown even when processAffect rejects them,
			// unlike the loop above.
			for(int index = 0; index < planResultTemp.size(); index++)
			{
				Control affect = (Control)(planResultTemp.elementAt(index));
				processAffect(affect, pendingActions);
				createAffectAnime(affect.kind, affect, animations);
			}
		}
		else
		{
			for(int index = 0; index < planResultTemp.size(); index++)
			{
				processAffect((Control)(planResultTemp.elementAt(index)), pendingActions);
			}
			
			addPlanResult(previous, planResultTemp, animations);
		}
	}
	
	/**
	 * Retrieves the battle's camp for the given model.
	 * 
	 * @param model for which the side is queried.
	 * @return 1 for positions 0-9, otherwise 2.
	 */
	public static byte getSide(MonsterModel model)
	{
		byte teamType;
		
		if(model == null)
		{
			// A null model counts as side 2.
			teamType = 2;
		}
		else if(model.monsterKind < 10)
		{
			teamType = 1;
		}
		else
		{
			teamType = 2;
		}
		
		return teamType;
	}
	
	/**
	 * Retrieves the remaining time left to choose a plan.
	 * 
	 * @param round round index to check from.
	 * @return remaining time in milliseconds, or -1 for a past round.
	 */
	public final int getRemainingTime(int round)
	{
		Battle battle = this;
		
		if(round < battle.round)
		{
			return -1;
		}
		
		long now = System.currentTimeMillis();
		long delta = battle.deadline - now;
		
		// Negative once the deadline has passed. A later round than the current one still gets the
		// current deadline.
		return (int)(delta);
	}
	
	/**
	 * Retrieves up to three pending statuses of the given position and type.
	 * 
	 * @param kind position to collect the statuses for.
	 * @param type statuses' type.
	 */
	public final short[] getPendingBuffs(byte kind, byte type)
	{
		// Unused slots stay 0. At most the first three matching statuses are returned.
		short[] ret = new short[3];
		int index = 0;
		
		if(pendingActions == null)
		{
			return ret;
		}
		
		for(Enumeration contents = pendingActions.elements(); contents.hasMoreElements();)
		{
			Control current;
			
			if((current = (Control)(contents.nextElement())) == null)
			{
				continue;
			}
			
			if(current.kind == kind)
			{
				if(classifyStatus(current.arg2) == type)
				{
					ret[index++] = current.arg2;
					
					if(index >= 3)
					{
						break;
					}
				}
			}
		}
		
		return ret;
	}
	
	// Creates the automatic skill plans of the models.
	private Vector collectAutoActions()
	{
		Vector r = new Vector();
		
		for(int index = 0; index < 20; index++)
		{
			MonsterModel model = models[index];
			
			if(model != null)
			{
				Control autoAction = null;
				
				if(model == null)
				{
					autoAction = null;
				}
				else if(model.isMode())
				{
					// When no skill qualifies, the model has no auto action.
					byte[] bagInfo = model.findSkillBelow(model.getAttribute((byte)1));
					
					if(bagInfo != null && bagInfo.length >= 2)
					{
						byte bagItemSlot = bagInfo[0];
						byte targetRange = resolveTargetRange(model.monsterKind, getSide(model), bagInfo[1]);
						
						autoAction = Control.newBagOp(model.monsterKind, targetRange, bagItemSlot);
					}
					else
					{
						autoAction = null;
					}
				}
				else if(model.chatLevel == 0)
				{
					autoAction = null;
				}
				else
				{
					Skill skill = model.getSkill(model.chatLevel);
					
					if(skill == null)
					{
						Log.d("Battle.getAutoSkill: auto skill is null. id=" + model.chatLevel);
						autoAction = null;
					}
					else if(skill.range > model.getAttribute((byte)1))
					{
						autoAction = null;
					}
					else
					{
						byte skillSlot;
						
						if((skillSlot = MonsterModel.getSkillPosById(model.chatLevel)) < 0)
						{
							autoAction = null;
						}
						else
						{
							byte side = getSide(model);
							byte rangeType = resolveTargetRange(model.monsterKind, side, skill.element);
							
							autoAction = Control.newBagOp(model.monsterKind, rangeType, skillSlot);
						}
					}
				}
				
				if(autoAction != null)
				{
					r.addElement((Control)(autoAction));
				}
			}
		}
		
		return r;
	}
	
	/**
	 * Turns a range type into a target position.
	 * 
	 * @param myCodeRange Position
	 * @param side where 'me' resides.
	 */
	private static byte resolveTargetRange(byte myCodeRange, byte side, final byte type /* rangeType */)
	{
		byte ret = myCodeRange;
		
		switch(type /* rangeType */ )
		{
			case 15:
				if(side == 1)
				{
					// Code 121 is positions 10-19 and 122 positions 0-9, as in getTargetPositions.
					ret = 121;
				}
				else
				{
					ret = 122;
				}
				break;
			case 25:
				if(side == 1)
				{
					ret = 122;
				}
				else
				{
					ret = 121;
				}
				break;
			case 5:
				ret = 120;
				break;
			default :
				ret = myCodeRange;
				break;
		}
		
		return ret;
	}
	
	private MonsterModel getModelAt(byte pos)
	{
		if(pos < 0 || pos >= models.length)
		{
			return null;
		}
		else
		{
			return models[pos];
		}
	}
	
	/**
	 * Classifies an affect status.
	 * 
	 * @param status affect to classify.
	 * @return classified value.
	 */
	private static byte classifyStatus(short status)
	{
		byte ret;
		
		if(status == 8 || status == 16 || status == 32 || status == 64 || status == 128 || status == 256)
		{
			ret = 1;
		}
		else if(status == 1024 || status == 2048 || status == 4096 || status == 8192 || status == 16384 || status == 512)
		{
			ret = 0;
		}
		else
		{
			ret = 2;
		}
		
		return ret;
	}
	
	/**
	 * Computes all positions for the given target position.
	 * <p>
	 * 0-19 a single position, 20-39 every second position of a side, 40-59 a pair of positions, 60-79 a position
	 * with its neighbours, 120 all positions, 121 positions 10-19, 122 positions 0-9.
	 * 
	 * @param targetPos target position code.
	 * @return targets for the given target position.
	 */
	public static final byte[] getTargetPositions(byte targetPos)
	{
		if(targetPos < 0)
		{
			return null;
		}
		
		byte[] targetList = null;
		
		if(targetPos >= 0 && targetPos <= 19)
		{
			// single
			targetList = new byte[1];

			targetList[0] = targetPos;
		}
		else if(targetPos >= 20 && targetPos <= 39)
		{
			// Example: 23 gives 3; the base is 0 and the parity 1, so the targets are 1, 3, 5, 7,
			// 9. 30 gives base 10 and parity 0, so 10, 12, 14, 16, 18.
			targetPos = (byte)(targetPos - 20);

			// 0 or 10. It is to be position for the team.
			byte lbas = (byte)((targetPos / 10) * 10);

			// 0 or 1.
			targetPos = (byte)((targetPos % 10) % 2);

			targetList = new byte[5];

			targetList[0] = (byte)(lbas + targetPos);
			targetList[1] = (byte)(lbas + targetPos + 2);
			targetList[2] = (byte)(lbas + targetPos + 4);
			targetList[3] = (byte)(lbas + targetPos + 6);
			targetList[4] = (byte)(lbas + targetPos + 8);
		}
		else if(targetPos >= 40 && targetPos <= 59)
		{
			targetPos = (byte)(targetPos - 40);

			// 0 or 10. It is to be position for the team.
			byte lbas = (byte)((targetPos / 10) * 10);

			// Rounds down to an even position. Example: 45 gives 5, then (5 / 2) << 1 = 4, so the
			// targets are 4 and 5.
			targetPos = (byte)((targetPos % 10) / 2 << 1);

			targetList = new byte[2];

			targetList[0] = (byte)(targetPos + lbas);
			targetList[1] = (byte)(targetPos + 1 + lbas);
		}
		else if(targetPos >= 60 && targetPos <= 79)
		{
			// Example: 73 gives base 10 and unit 3, so the targets are 1, 2, 3, 5, shifted to 11,
			// 12, 13, 15.
			byte bas = (byte)((targetPos - 60) / 10 * 10);

			targetPos = (byte)((targetPos - 60) % 10);

			// The pattern treats even and odd positions as two columns: a target plus the
			// neighbour beside it and the ones above and below. The ends 0, 1, 8 and 9 use fixed
			// sets of three.
			if(targetPos == 0)
			{
				targetList = new byte[3];

				targetList[0] = 0;
				targetList[1] = 1;
				targetList[2] = 2;
			}
			else if(targetPos == 1)
			{
				targetList = new byte[3];

				targetList[0] = 0;
				targetList[1] = 1;
				targetList[2] = 3;
			}
			else if(targetPos == 8)
			{
				targetList = new byte[3];

				targetList[0] = 6;
				targetList[1] = 8;
				targetList[2] = 9;
			}
			else if(targetPos == 9)
			{
				targetList = new byte[3];

				targetList[0] = 7;
				targetList[1] = 8;
				targetList[2] = 9;
			}
			else if(targetPos == 2 || targetPos == 4 || targetPos == 6)
			{
				targetList = new byte[4];

				targetList[0] = (byte)(targetPos - 2);
				targetList[1] = (byte)(targetPos + 1);
				targetList[2] = targetPos;
				targetList[3] = (byte)(targetPos + 2);
			} //2, 4, 6
			else if(targetPos == 3 || targetPos == 5 || targetPos == 7)
			{
				targetList = new byte[4];

				targetList[0] = (byte)(targetPos - 2);
				targetList[1] = (byte)(targetPos - 1);
				targetList[2] = targetPos;
				targetList[3] = (byte)(targetPos + 2);
			} //3, 5, 7

			// Move the positions to the second side.
			if(targetList != null)
			{
				if(bas > 0)
				{
					for(int idx = 0; idx < targetList.length; idx++)
					{
						targetList[idx] = (byte)(targetList[idx] + bas);
					}
				}
			}
		}
		else if(targetPos == 120)
		{
			targetList = new byte[20];

			targetList[0] = 0;
			targetList[1] = 1;
			targetList[2] = 2;
			targetList[3] = 3;
			targetList[4] = 4;
			targetList[5] = 5;
			targetList[6] = 6;
			targetList[7] = 7;
			targetList[8] = 8;
			targetList[9] = 9;
			targetList[10] = 10;
			targetList[11] = 11;
			targetList[12] = 12;
			targetList[13] = 13;
			targetList[14] = 14;
			targetList[15] = 15;
			targetList[16] = 16;
			targetList[17] = 17;
			targetList[18] = 18;
			targetList[19] = 19;
		}
		else if(targetPos == 121)
		{
			targetList = new byte[10];

			targetList[0] = 10;
			targetList[1] = 11;
			targetList[2] = 12;
			targetList[3] = 13;
			targetList[4] = 14;
			targetList[5] = 15;
			targetList[6] = 16;
			targetList[7] = 17;
			targetList[8] = 18;
			targetList[9] = 19;
		}
		else if(targetPos == 122)
		{
			targetList = new byte[10];

			targetList[0] = 0;
			targetList[1] = 1;
			targetList[2] = 2;
			targetList[3] = 3;
			targetList[4] = 4;
			targetList[5] = 5;
			targetList[6] = 6;
			targetList[7] = 7;
			targetList[8] = 8;
			targetList[9] = 9;
		}

		// Codes 80-119 and above 122 return null.
		return targetList;
	}
	
	/**
	 * Retrieves the target position code for a skill used by the actor on the cursor position.
	 * 
	 * @param actor creature position.
	 * @param target cursor position.
	 * @param tSkill used skill.
	 * @return target position code, or a negative error code.
	 */
	public static final byte getSkillRange(byte actor, byte target, Skill tSkill)
	{
		if(tSkill == null)
		{
			Log.d("getSkillRange: skill is null");
			return -1;
		}
		
		if(actor < 0 || actor > 19)
		{
			Log.d("getSkillRange: invalid actor pos=" + actor);
			return -2;
		}
		
		if(target < 0 || target > 19)
		{
			Log.d("getSkillRange: invalid cursor pos =" + target);
			return -3;
		}
		
		// Tens digit: side of the skill, units digit: range type.
		int skillSide = tSkill.element / 10;
		
		if(skillSide > 2 || skillSide < 0)
		{
			Log.d("getSkillRange: invalid skillSide =" + skillSide);
			return -4;
		}
		
		int cursorSide = target / 10;
		int actorSide = actor / 10;
		int skillRangeType = tSkill.element % 10;
		int targetPos = -1;

		// Side 1 needs the cursor on the other side.
		if(skillSide == 1 && cursorSide == actorSide && skillRangeType != 5)
		{
			return -5;
		}

		// Side 2 needs the cursor on the own side.
		if(skillSide == 2 && cursorSide != actorSide && skillRangeType != 5)
		{
			return -6;
		}
		
		switch(skillRangeType)
		{
			case 0 :
				// Only the actor itself.
				if(skillSide != 0)
				{
					return -7;
				}
				
				targetPos = actor;
				break;
			case 1 :
				targetPos = target;
				break;
			case 2 :
				targetPos = target + 20;
				break;
			case 3 :
				targetPos = target + 40;
				break;
			case 4 :
				targetPos = target + 60;
				break;
			case 5 :
				if(skillSide == 0)
				{
					targetPos = 120;
				}
				else if(skillSide == 1)
				{
					if(actorSide == 0)
					{
						targetPos = 121;
					}
					else if(actorSide == 1)
					{
						targetPos = 122;
					}
				}
				else if(skillSide == 2)
				{
					if(actorSide == 0)
					{
						targetPos = 122;
					}
					else if(actorSide == 1)
					{
						targetPos = 121;
					}
				}

				break;
			default :
				Log.d("getSkillRange: unkown skill range =" + skillRangeType);
				return -8;
		}
		
		// Unreachable for valid input, because actorSide is always 0 or 1 here.
		if(targetPos < 0)
		{
			return -9;
		}
		
		return (byte)(targetPos);
	}
	
	/**
	 * Determines if the given targets contains a model that can act.
	 * 
	 * @param battle to perform the test with.
	 * @param targets to perform the test with.
	 * @return true if the given array contains an alive target.
	 */
	public static final boolean hasAliveTarget(Battle battle, byte[] targets)
	{
		if(targets == null)
		{
			return false;
		}
		
		if(battle == null)
		{
			Log.d("checkPosCanSkill: battle is null ");
			return false;
		}
		
		MonsterModel[] modelList = battle.models;
		
		if(modelList == null)
		{
			return false;
		}
		
		boolean flag = false;
		
		for(int index = 0; index < targets.length; index++)
		{
			// Every target must be a valid index into models; getTargetPositions output meets
			// that.
			MonsterModel checkTar = modelList[targets[index]];
			
			if((checkTar) != null)
			{
				if((checkTar.canAct()))
				{
					flag = true;
					
					break;
				}
			}
		}
		
		return flag;
	}
}
