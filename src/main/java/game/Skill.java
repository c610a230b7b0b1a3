/*
 * Holds one skill's numeric definition and turns it into battle actions, restriction checks,
 * prices and display text. The definition has two effect slots (effect code, value and flag
 * parameter), plus energy, power type and owner type. collectPowers and collectSelfPowers pass
 * each non-empty slot to applyPower or applySelfPower, which map the effect code to an Action
 * built by createEffect, createStatChange or createFlagChange. valueFor, totalValue and
 * totalForType61 sum the values of slots whose code matches, and getStatsFor and costFor double
 * their figures when isOwnedBy fails. describe assembles multi-line text through formatEffect,
 * formatShift and formatRank, with every label coming from Texts.
 */
package game;

import java.util.Vector;

public final class Skill {
	/**
	 * Index 0 is an empty label. Indexes 1 to 3 are fetched through Texts.get when the class is
	 * initialized, so Texts must already answer by the time Skill is first used.
	 */
	public static final String[] LABELS = { "", Texts.get(310), Texts.get(311), Texts.get(312) };
	/**
	 * A single shared instance with every field at its default. Its fields are public and mutable,
	 * so a write to it is seen by every holder.
	 */
	public static final Skill EMPTY = new Skill();
	public int serial;
	public byte level;
	public byte category;
	/**
	 * Only copy reads and writes this field. getTier computes its answer from powerType instead.
	 */
	private byte tier;
	public byte element;
	public short basePower;
	public String title, description;
	public short range;
	public byte ownerType, rank, slot, stage, cooldown, targetMode, powerType;
	public byte energy;
	/**
	 * An effect code selects the case in applyPower, applySelfPower and formatEffect, and code 0
	 * marks the slot as empty. The matching param is a bit index that becomes 1 << param, and a
	 * negative param means no bit.
	 */
	public byte primaryEffect, secondaryEffect;
	public short primaryValue, secondaryValue;
	public byte primaryParam, secondaryParam;
	public int bonusA, bonusB, bonusC;
	public boolean enabled = false;

	/**
	 * Adds the value of each slot whose effect code pairs with the requested type: 56 with 61, 57
	 * with 71, 72 with 69, and 73 with 70. Both slots can contribute; for example, type 57 with a
	 * primary 71 of 5 and a secondary 71 of 3 gives 8. Any other type returns 0.
	 */
	public final int valueFor(byte type) {
		int value = 0;
		if (type == 56 && primaryEffect == 61)
			value += primaryValue;
		if (type == 56 && secondaryEffect == 61)
			value += secondaryValue;
		if (type == 57 && primaryEffect == 71)
			value += primaryValue;
		if (type == 57 && secondaryEffect == 71)
			value += secondaryValue;
		if (type == 72 && primaryEffect == 69)
			value += primaryValue;
		if (type == 72 && secondaryEffect == 69)
			value += secondaryValue;
		if (type == 73 && primaryEffect == 70)
			value += primaryValue;
		if (type == 73 && secondaryEffect == 70)
			value += secondaryValue;
		return value;
	}

	/**
	 * Sums only the slots coded 60 and returns 0 when neither slot has that code. applyPower
	 * builds no action for code 60, so this sum is the only place the value counts here.
	 */
	public final int totalValue() {
		int total = 0;
		if (primaryEffect == 60)
			total += primaryValue;
		if (secondaryEffect == 60)
			total += secondaryValue;
		return total;
	}

	public final int getEnergy() {
		return energy;
	}

	/**
	 * Gives the same total as valueFor(56), but without the type check.
	 */
	public final int totalForType61() {
		int total = 0;
		if (primaryEffect == 61)
			total += primaryValue;
		if (secondaryEffect == 61)
			total += secondaryValue;
		return total;
	}

	/**
	 * powerType values below 5, including 0 and negatives, are returned unchanged. Values 5 and 6
	 * give 5, 22 to 25 give 2, and every other value gives 1; for example, 13 gives 1.
	 */
	public final byte getTier() {
		if (powerType < 5)
			return powerType;
		else
			switch (powerType) {
			case 5:
			case 6:
				return 5;
			}
		if (powerType >= 22 && powerType <= 25)
			return 2;
		return 1;
	}

	/**
	 * powerType selects a whitelist of action types, and a powerType with no case leaves types
	 * null. For example, powerType 13 allows 12, 14 and 13, so actionType 15 returns false.
	 * powerType 1 accepts the union of the 13, 15, 18 and 21 groups plus 0.
	 */
	public final boolean isAllowedFor(int actionType) {
		byte[] types = null;
		switch (powerType) {
		case 1:
			types = (new byte[] { 12, 14, 13, 15, 17, 16, 18, 20, 19, 21, 0 });
			break;
		case 2:
			types = (new byte[] { 23, 22, 25 });
			break;
		case 13:
			types = (new byte[] { 12, 14, 13 });
			break;
		case 15:
			types = (new byte[] { 15, 17, 16 });
			break;
		case 18:
			types = (new byte[] { 18, 20, 19 });
			break;
		case 21:
			types = (new byte[] { 21 });
			break;
		case 22:
			types = (new byte[] { 22 });
			break;
		case 23:
			types = (new byte[] { 23 });
			break;
		case 25:
			types = (new byte[] { 25 });
			break;
		case 26:
			types = (new byte[] { 0 });
			break;
		}

		// no restriction list means every action type is allowed
		if (types == null) {
			return true;
		}

		for (int i = 0; i < types.length; i++) {
			if (types[i] == actionType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null if either monster is null. Otherwise it returns a possibly empty Vector holding
	 * the primary action before the secondary one. Both slots share the skill's energy and
	 * targetMode.
	 */
	public final Vector collectPowers(MonsterModel actor, MonsterModel target) {
		if (actor == null)
			return null;
		if (target == null)
			return null;
		Vector effects = new Vector();
		Action action;
		// An effect code of 0 skips the slot. A slot whose code produces no action from applyPower
		// is left out rather than stored as null.
		if (primaryEffect != 0) {
			action = Skill.applyPower(actor, target, primaryEffect, primaryValue, primaryParam, energy, targetMode);
			if (action != null)
				effects.addElement(action);
		}
		if (secondaryEffect != 0) {
			action = Skill.applyPower(actor, target, secondaryEffect, secondaryValue, secondaryParam, energy,
					targetMode);
			if (action != null)
				effects.addElement(action);
		}
		return effects;
	}

	/**
	 * Works the same way as collectPowers, but each action goes to the actor's own side through
	 * applySelfPower.
	 */
	public final Vector collectSelfPowers(MonsterModel actor) {
		if (actor == null)
			return null;
		Vector effects = new Vector();
		Action action;
		if (primaryEffect != 0) {
			action = Skill.applySelfPower(actor, primaryEffect, primaryValue, primaryParam, energy, targetMode);
			if (action != null)
				effects.addElement(action);
		}
		if (secondaryEffect != 0) {
			action = Skill.applySelfPower(actor, secondaryEffect, secondaryValue, secondaryParam, energy, targetMode);
			if (action != null)
				effects.addElement(action);
		}
		return effects;
	}

	/**
	 * Each action is aimed at the actor's own side. The last argument to each Action factory is
	 * always 0 here, and targetMode is not read.
	 */
	private static Action applySelfPower(MonsterModel actor, byte type, short value, byte flag, byte energy,
			byte targetMode) {
		if (actor == null) {
			Texts.log("processBattlePowerSelf: actor == null");
			return null;
		}
		byte actorSide = actor.side;
		byte cost = energy;
		short amount = value;
		// A flag of 3 gives a mask of 8, and a negative flag gives a mask of 0.
		short bitmask = (short) (flag < 0 ? 0 : 1 << flag);
		// effectFlags is 10 for a negative amount and 14 for zero or a positive amount.
		byte effectFlags = (byte) (amount < 0 ? 10 : 14);
		switch (type) {
		case 51:
		case 72:
			return Action.createEffect(actorSide, (byte) 33, cost, amount, bitmask, effectFlags, (byte) 0);
		case 65:
			return Action.createStatChange(actorSide, (byte) 0, cost, amount, bitmask, effectFlags, (byte) 0);
		case 66: {
			// The amount is a percentage of attribute 2. With attribute 40 and amount 2, 80 / 100
			// truncates to 0 and becomes 1. With amount -2, -80 / 100 truncates toward zero to 0
			// and becomes -1.
			short change = (short) (actor.getAttribute((byte) 2) * amount / 100);
			// never let a non-zero percentage round down to no change
			if (change == 0)
				change = (short) (amount < 0 ? -1 : 1);
			return Action.createStatChange(actorSide, (byte) 0, cost, change, bitmask, effectFlags, (byte) 0);
		}
		case 67:
			return Action.createStatChange(actorSide, (byte) 1, cost, amount, bitmask, effectFlags, (byte) 0);
		case 68: {
			short change = (short) (actor.getAttribute((byte) 3) * amount / 100);
			if (change == 0)
				change = (short) (amount < 0 ? -1 : 1);
			return Action.createStatChange(actorSide, (byte) 1, cost, change, bitmask, effectFlags, (byte) 0);
		}
		// Codes 69, 70 and 71 need positive energy and yield effects 72, 73 and 57. These are the
		// same pairings valueFor uses in reverse.
		case 69:
			if (cost <= 0)
				return null;
			return Action.createEffect(actorSide, (byte) 72, cost, amount, bitmask, effectFlags, (byte) 0);
		case 70:
			if (cost <= 0)
				return null;
			return Action.createEffect(actorSide, (byte) 73, cost, amount, bitmask, effectFlags, (byte) 0);
		case 71:
			if (cost <= 0)
				return null;
			return Action.createEffect(actorSide, (byte) 57, cost, amount, bitmask, effectFlags, (byte) 0);
		}
		// Any code not listed yields null, so collectSelfPowers drops that slot.
		return null;
	}

	/**
	 * The action lands on the target's side. targetMode is narrowed to a byte and passed as the
	 * final argument of every action built here.
	 */
	public static Action applyPower(MonsterModel actor, MonsterModel target, byte type, short value, byte flag,
			byte energy, byte targetMode) {
		if (actor == null) {
			Texts.log("usePower: actor == null");
			return null;
		}
		if (target == null) {
			Texts.log("usePower: target == null");
			return null;
		}
		byte side = target.side;
		byte cost = energy;
		short amount = value;
		short modeValue = targetMode;
		short bitmask = (short) (flag < 0 ? 0 : 1 << flag);
		byte attribute = (byte) modeValue;
		byte effectFlags = (byte) (amount < 0 ? 10 : 14);
		switch (type) {
		// The amount is a percentage of the target's attribute 48, computed in int before the
		// cast: attribute 250 with amount 10 gives 25. Unlike the self cases, a result of 0 is not
		// forced to 1 or -1.
		case 20:
			return Action.createEffect(side, (byte) 48, cost,
					(short) (target.getAttribute((byte) 48) * amount / 100), bitmask, effectFlags, attribute);
		case 41:
			return Action.createEffect(side, (byte) 48, cost, amount, bitmask, effectFlags, attribute);
		case 42:
			return Action.createStatChange(side, (byte) 0, cost, amount, bitmask, effectFlags, attribute);
		case 43:
			return Action.createStatChange(side, (byte) 0, cost,
					(short) (target.getAttribute((byte) 2) * amount / 100), bitmask, effectFlags, attribute);
		case 44:
			return Action.createStatChange(side, (byte) 1, cost, amount, bitmask, effectFlags, attribute);
		case 45:
			return Action.createStatChange(side, (byte) 1, cost,
					(short) (target.getAttribute((byte) 3) * amount / 100), bitmask, effectFlags, attribute);
		case 46:
			return Action.createEffect(side, (byte) 57, cost, amount, bitmask, effectFlags, attribute);
		case 47:
			return Action.createEffect(side, (byte) 58, cost, amount, bitmask, effectFlags, attribute);
		case 48:
			return Action.createEffect(side, (byte) 59, cost, amount, bitmask, effectFlags, attribute);
		case 49:
			return Action.createEffect(side, (byte) 72, cost, amount, bitmask, effectFlags, attribute);
		case 50:
			return Action.createEffect(side, (byte) 73, cost, amount, bitmask, effectFlags, attribute);
		case 52:
			return Action.createEffect(side, (byte) 56, cost, amount, bitmask, effectFlags, attribute);
		case 53:
			return Action.createEffect(side, (byte) 55, cost, amount, bitmask, effectFlags, attribute);
		case 54:
			return Action.createEffect(side, (byte) 49, cost, amount, bitmask, effectFlags, attribute);
		case 55:
			return Action.createEffect(side, (byte) 50, cost, amount, bitmask, effectFlags, attribute);
		case 56:
			return Action.createEffect(side, (byte) 51, cost, amount, bitmask, effectFlags, attribute);
		case 57:
			return Action.createEffect(side, (byte) 54, cost, amount, bitmask, effectFlags, attribute);
		case 58:
			return Action.createEffect(side, (byte) 52, cost, amount, bitmask, effectFlags, attribute);
		case 59:
			return Action.createEffect(side, (byte) 53, cost, amount, bitmask, effectFlags, attribute);
		// These codes yield no action here. Their values are read only through totalValue,
		// totalForType61 and valueFor.
		case 60:
		case 61:
			return null;
		// The value is used as a raw mask rather than a bit index, with an amount of 0. The case
		// needs positive energy.
		case 62: {
			short mask = amount;
			if (cost <= 0)
				return null;
			return Action.createStatChange(side, (byte) 0, cost, (short) 0, mask, effectFlags, attribute);
		}
		// The value is passed to createFlagChange as a flag set, and energy and the flag param are
		// not used. formatEffect shows this code through PlayerInfo.describeFlags.
		case 63:
			return Action.createFlagChange(side, (byte) 0, (byte) 0, amount, effectFlags, attribute);
		case 64:
			return Action.createStatChange(side, (byte) 91, cost, amount, bitmask, effectFlags, attribute);
		}

		return null;
	}

	/**
	 * Returns null for a null player; otherwise it returns a new four-entry array of basePower and
	 * bonusA to bonusC. The array is returned as is for the owner, and each entry is doubled for
	 * anyone else; for example, basePower 30 becomes 60.
	 */
	public final int[] getStatsFor(PlayerInfo player) {
		if (player == null)
			return null;
		int[] stats = new int[4];
		stats[0] = this.basePower;
		stats[1] = this.bonusA;
		stats[2] = this.bonusB;
		stats[3] = this.bonusC;
		boolean owned = isOwnedBy(player);
		if (owned)
			return stats;

		for (int i = 0; i < stats.length; i++) {
			stats[i] += stats[i];
		}
		return stats;
	}

	/**
	 * A skill is owned when the player's colour equals ownerType. A null player is never the
	 * owner.
	 */
	public final boolean isOwnedBy(PlayerInfo p) {
		if (p == null)
			return false;
		if (p.colour == this.ownerType) {
			return true;
		}
		return false;
	}

	/**
	 * Divides basePower by level, using 1 when level is 0 or less, then multiplies by the
	 * triangular number level * (level + 1) / 2. With basePower 30 and level 3, base is 10 and the
	 * cost is 10 * 4 * 3 / 2 = 60, or 120 for a non-owner. A null player counts as a non-owner. A
	 * level of 0 or -1 gives 0.
	 */
	public final int costFor(PlayerInfo p) {
		int base = basePower / (level > 0 ? level : 1);
		int totalCost = base * (level + 1) * level / 2;
		boolean owned = isOwnedBy(p);
		if (owned) {
			return totalCost;
		}
		return totalCost * 2;
	}

	/**
	 * Returns true if either slot has code 64, which applyPower turns into a change of stat 91.
	 */
	public final boolean hasSummonEffect() {
		if (primaryEffect == 64) {
			return true;
		}
		if (secondaryEffect == 64) {
			return true;
		}
		return false;
	}

	/**
	 * Produces a new Skill with the copied definition fields. The title and description strings
	 * are shared by reference, which is harmless because Java strings are immutable.
	 */
	public final Skill copy() {
		Skill copy = new Skill();
		copy.serial = this.serial;
		copy.level = this.level;
		copy.basePower = this.basePower;
		copy.category = this.category;
		copy.title = this.title;
		copy.description = this.description;
		copy.tier = this.tier;
		copy.rank = this.rank;
		copy.ownerType = this.ownerType;
		copy.slot = this.slot;
		copy.stage = this.stage;
		copy.cooldown = this.cooldown;
		copy.targetMode = this.targetMode;
		copy.powerType = this.powerType;
		copy.element = this.element;
		copy.range = this.range;
		copy.energy = this.energy;
		copy.primaryEffect = this.primaryEffect;
		copy.primaryValue = this.primaryValue;
		copy.primaryParam = this.primaryParam;
		copy.secondaryEffect = this.secondaryEffect;
		copy.secondaryValue = this.secondaryValue;
		copy.secondaryParam = this.secondaryParam;
		return copy;
	}

	/**
	 * Always writes the title, level and range lines. The power type and element lines appear only
	 * for category 3. Effect lines need a positive code and a non-zero value. Flag lines need a
	 * param of 0 or more, and the second one is skipped when it equals the first. The energy line
	 * appears when energy is positive.
	 */
	public final String describe() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.title);
		buffer.append(" (");
		buffer.append(this.level);
		buffer.append(Texts.get(274));
		buffer.append(")");
		buffer.append("\n");
		buffer.append(Texts.get(313) + this.range);
		buffer.append("\n");
		if (category == 3) {
			buffer.append(Texts.get(314));
			buffer.append(": ");
			String tier = "";
			// A powerType with no label falls back to its number as text; for example, 7 becomes
			// "7".
			switch (this.powerType) {
			case 1:
				tier = Texts.get(261);
				break;
			case 2:
				tier = Texts.get(262);
				break;
			case 3:
				tier = Texts.get(263);
				break;
			case 4:
				tier = Texts.get(264);
				break;
			case 5:
				tier = Texts.get(265);
				break;
			case 6:
				tier = Texts.get(266);
				break;
			case 13:
				tier = Texts.get(267);
				break;
			case 15:
				tier = Texts.get(268);
				break;
			case 18:
				tier = Texts.get(269);
				break;
			case 21:
				tier = Texts.get(248);
				break;
			case 22:
				tier = Texts.get(249);
				break;
			case 23:
				tier = Texts.get(250);
				break;
			case 25:
				tier = Texts.get(252);
				break;
			case 26:
				tier = Texts.get(270);
				break;
			default:
				tier += this.powerType;
			}
			buffer.append(tier);
			buffer.append("\n");
		}
		if (category == 3) {
			buffer.append(Texts.get(315));
			buffer.append(": ");
			buffer.append(formatRank(this.element));
			buffer.append("\n");
		}
		if (primaryEffect > 0 && primaryValue != 0) {
			buffer.append(Texts.get(316));
			buffer.append(": ");
			buffer.append(formatEffect(primaryEffect, primaryValue));
			buffer.append("\n");
		}
		if (secondaryEffect > 0 && secondaryValue != 0) {
			buffer.append(Texts.get(316));
			buffer.append(": ");
			buffer.append(formatEffect(secondaryEffect, secondaryValue));
			buffer.append("\n");
		}
		if (primaryParam >= 0) {
			buffer.append(Texts.get(316));
			buffer.append(": ");
			buffer.append(formatShift(primaryParam));
			buffer.append("\n");
		}
		if (secondaryParam >= 0 && primaryParam != secondaryParam) {
			buffer.append(Texts.get(316));
			buffer.append(": ");
			buffer.append(formatShift(secondaryParam));
			buffer.append("\n");
		}
		if (energy > 0) {
			buffer.append(Texts.get(317));
			buffer.append(": ");
			buffer.append(energy);
			buffer.append("\n");
		}

		// trim removes the newline left by the last line that was appended.
		return buffer.toString().trim();
	}

	// turns a flag index into its bitmask and looks up the flag's name
	private static final String formatShift(byte shift) {
		String result = "";
		// A shift of -1 gives an empty string. A shift of 2 gives the mask 4, which is then looked
		// up by Texts.flagName.
		if (shift != -1) {
			short mod = (short) (1 << shift);
			result = Texts.flagName(mod);
		}
		return result;
	}

	/**
	 * Code 0 returns an empty string, and an unknown code returns "type/value"; for example, 99
	 * with 5 gives "99/5". The plus sign from prefix is added only in the cases that build their
	 * own text, and formatStat receives the raw signed value.
	 */
	public static String formatEffect(byte type, int value) {
		if (type == 0) {
			return "";
		}
		String prefix = value >= 0 ? "+" : "";
		switch (type) {
		case 1:
			return Texts.formatStat((byte) 4, value);
		case 2:
			return Texts.formatStat((byte) 5, value);
		case 3:
			return Texts.formatStat((byte) 8, value);
		case 4:
			return Texts.formatStat((byte) 9, value);
		case 5:
			return Texts.formatStat((byte) 6, value);
		case 6:
			return Texts.formatStat((byte) 7, value);
		case 7:
			return Texts.formatStat((byte) 2, value);
		case 8:
			return Texts.formatStat((byte) 2, value) + "%";
		case 9:
			return Texts.formatStat((byte) 3, value);
		case 10:
			return Texts.formatStat((byte) 3, value) + "%";
		case 11:
			return Texts.get(318) + prefix + value + "%";
		case 12:
			return Texts.get(319) + prefix + value + "%";
		case 13:
			return Texts.get(320) + prefix + value + "%";
		case 14:
			return Texts.get(321) + prefix + value + "%";
		case 15:
			return Texts.get(322) + prefix + value + "%";
		case 16:
			return Texts.get(323) + prefix + value + "%";
		case 17:
			return Texts.get(324) + prefix + value + "%";
		case 18:
			return Texts.get(325) + prefix + value + "%";
		case 19:
			return Texts.get(326) + prefix + value + "%";
		case 20:
			return Texts.formatStat((byte) 48, value) + "%";
		case 21:
			return Texts.formatStat((byte) 56, value) + "%";
		case 22:
			return Texts.formatStat((byte) 55, value) + "%";
		case 23:
			return Texts.formatStat((byte) 72, value) + "%";
		case 24:
			return Texts.formatStat((byte) 73, value) + "%";
		case 25:
			return Texts.formatStat((byte) 49, value) + "%";
		case 26:
			return Texts.formatStat((byte) 50, value) + "%";
		case 27:
			return Texts.formatStat((byte) 51, value) + "%";
		case 28:
			return Texts.formatStat((byte) 52, value) + "%";
		case 29:
			return Texts.formatStat((byte) 53, value) + "%";
		case 30:
			return Texts.formatStat((byte) 54, value) + "%";
		case 41:
			return Texts.formatStat((byte) 48, value);
		case 42:
			return Texts.formatStat((byte) 0, value);
		case 43:
			// The same effect reads differently by sign: the text pieces depend on whether the
			// value is zero or positive, or negative.
			if (value >= 0)
				return Texts.get(327) + value + "%" + Texts.get(328);
			return Texts.get(329) + value + "%" + Texts.get(330);
		case 44:
			return Texts.formatStat((byte) 1, value);
		case 45:
			if (value >= 0)
				return Texts.get(331) + value + "%" + Texts.get(332);
			// A negative value is negated before printing, so -20 is shown as 20 between its two
			// labels.
			return Texts.get(333) + -value + "%" + Texts.get(334);
		case 46:
			return Texts.formatStat((byte) 57, value);
		case 47:
			return Texts.formatStat((byte) 58, value);
		case 48:
			return Texts.formatStat((byte) 59, value);
		case 49:
			return Texts.formatStat((byte) 72, value);
		case 50:
			return Texts.formatStat((byte) 73, value);
		case 51:
			return Texts.formatStat((byte) 33, value);
		case 52:
			return Texts.formatStat((byte) 56, value);
		case 53:
			return Texts.formatStat((byte) 55, value);
		case 54:
			return Texts.formatStat((byte) 49, value);
		case 55:
			return Texts.formatStat((byte) 50, value);
		case 56:
			return Texts.formatStat((byte) 51, value);
		case 57:
			return Texts.formatStat((byte) 54, value);
		case 58:
			return Texts.formatStat((byte) 52, value);
		case 59:
			return Texts.formatStat((byte) 53, value);
		case 60:
			return Texts.get(335) + prefix + value;
		case 61:
			return Texts.get(336) + prefix + value;
		case 62:
			return "?" + prefix + value;
		case 63:
			// Two specific masks have their own labels. Any other mask is spelled out by
			// PlayerInfo.describeFlags after the label.
			if (value == 504)
				return Texts.get(337);
			if (value == 32256)
				return Texts.get(338);
			return Texts.get(548) + PlayerInfo.describeFlags(value);
		case 64:
			return Texts.get(339) + value + "%";
		case 65:
			if (value >= 0)
				return Texts.get(340) + value + Texts.get(341);
			return Texts.get(343) + -value + Texts.get(344);
		case 66:
			if (value >= 0)
				return Texts.get(345) + value + "%" + Texts.get(328);
			return Texts.get(346) + value + "%" + Texts.get(330);
		case 67:
			if (value >= 0)
				return Texts.get(340) + value + Texts.get(342);
			return Texts.get(347) + -value + Texts.get(342);
		case 68:
			if (value >= 0)
				return Texts.get(348) + value + "%" + Texts.get(332);
			return Texts.get(349) + value + "%" + Texts.get(334);
		case 69:
			return Texts.get(350) + prefix + value;
		case 70:
			return Texts.get(351) + prefix + value;
		case 71:
			return Texts.get(352) + prefix + value;
		case 81:
		case 82:
			// The value is in tenths, so 25 prints as "2.5" followed by a unit label, and 0 prints
			// the first label alone.
			return Texts.get(353) + (value == 0 ? "" : (value / 10 + "." + value % 10) + Texts.get(354));
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 95:
			// These codes produce no text, so describe prints the label with an empty description
			// for them.
			return "";
		case 92:
			return Texts.get(357) + value + "%";
		case 93:
			return Texts.get(356) + value + "%";
		case 96:
			return Texts.get(138);
		case 97:
			// The value is multiplied by 60 before Texts.formatTime formats it.
			return Texts.get(358) + Texts.formatTime(value * 60);
		case 98:
			return Texts.get(979);
		default:
			return type + "/" + value;
		}
	}

	/**
	 * Codes 0 to 5, 11 to 15 and 21 to 25 have their own labels. Any other code is returned as its
	 * number, so 7 gives "7".
	 */
	public static String formatRank(int rank) {
		switch (rank) {
		case 0:
			return Texts.get(359);
		case 1:
			return Texts.get(360);
		case 2:
			return Texts.get(361);
		case 3:
			return Texts.get(362);
		case 4:
			return Texts.get(363);
		case 5:
			return Texts.get(364);
		case 11:
			return Texts.get(365);
		case 12:
			return Texts.get(366);
		case 13:
			return Texts.get(367);
		case 14:
			return Texts.get(368);
		case 15:
			return Texts.get(369);
		case 21:
			return Texts.get(370);
		case 22:
			return Texts.get(371);
		case 23:
			return Texts.get(372);
		case 24:
			return Texts.get(373);
		case 25:
			return Texts.get(374);
		}
		return rank + "";
	}
}
