/*
 * Holds one skill's data: level, hp and stat figures, a trigger code, power and chance bytes, and
 * two effect slots, each made of a kind, a value and a bit-index param. The slot getters sum the
 * values of selected kinds. buildEffects and buildEffectsFor turn each non-empty slot into a
 * Command2 through createCombinedEffect or createEffect, and those builders read stats and flags
 * of the target Unit. isApplicable compares element with a Unit2's depth or weaponType, and that
 * decides whether getStatsFor and computeYield return plain or doubled figures. describe assembles
 * multi-line text from the fields through formatEffect, formatCategory, formatStatName and
 * formatBitmask, and those helpers resolve strings through GameUtils.
 */
package unnamed;

import java.util.Vector;

public final class Ability {
    public int baseId;
    /**
     * computeYield divides hp by this and scales the result with it, and describe prints it after
     * the title.
     */
    public byte level;
    public short hp;
    public byte category;
    public String title;
    public String description;

    /**
     * checkLevel tests this required level against the caller's level, so zero lets any
     * non-negative level through.
     */
    public byte tier;
    public byte rank;

    // 为 7/8/9 时按目标的 weaponType 匹配，否则与目标的 depth 比较
    public byte element;
    public byte flags;
    public byte cost;
    public byte phase;

    /**
     * createCombinedEffect narrows this back to a byte and passes it as the last argument of every
     * Command2 factory call, while createEffect receives it but builds nothing from it.
     */
    public byte chance;
    /**
     * This one code is read three ways: classifyTrigger folds it into a small class,
     * matchesTrigger turns it into a list of accepted trigger kinds, and formatCategory labels it
     * when describe prints a category 3 skill.
     */
    public byte trigger;
    /**
     * Every Command2 factory call receives this. Kinds 62 and 69-71 build no effect unless it is
     * above zero, and describe prints it only when it is positive.
     */
    public byte power;
    /**
     * describe names this through formatStatName. For category 2, a last decimal digit of 1 to 4
     * switches to the random-target wording, so 13 is random and 15 is not.
     */
    public byte turns;
    /**
     * describe prints this on the line after the title.
     */
    public short maxValue;

    /**
     * A kind of 0 marks an empty slot, which buildEffects and buildEffectsFor skip. The value is
     * the amount, and a non-negative param is a bit index that the effect builders and
     * formatBitmask turn into 1 << param; a negative param means none.
     */
    public byte slot1Kind;
    public short slot1Value;
    public byte slot1Param;
    public byte slot2Kind;
    public short slot2Value;
    public byte slot2Param;

    public byte unit;
    /**
     * getStatsFor returns these together with hp as one array.
     */
    public int attack;
    public int defense;
    public int speed;

    public boolean enabled;
    // Set when the owner has this skill at its top level, so it can be learned no further.
    public boolean maxed;

    /**
     * Index 0 is an empty string and indices 1 to 3 come from GameUtils.text, so GameUtils must be
     * able to resolve texts when this class is first initialized.
     */
    public static final String[] LEVEL_NAMES = {
            "", GameUtils.text(274), GameUtils.text(275), GameUtils.text(276)
    };

    /**
     * This shared placeholder keeps every field at its Java default: numbers 0, strings null,
     * booleans false. Its fields are public and mutable, so a change made through one holder is
     * seen by every other holder.
     */
    public static final Ability EMPTY = new Ability();

    /**
     * 计算两个效果槽位中 kind 为 60 的效果值之和。
     */
    public final int sumFixedBonus() {
        int total = 0;
        // Each slot is checked on its own, so two slots of kind 60 with values 10 and 5 give 15,
        // and a slot of any other kind adds nothing.
        if (slot1Kind == 60) {
            total += slot1Value;
        }
        if (slot2Kind == 60) {
            total += slot2Value;
        }
        return total;
    }

    public final int getPower() {
        return power;
    }


    /**
     * 按指定类型码汇总两个效果槽位中对应的效果值。
     * <ul>
     * <li>56 — 槽位类型 61</li>
     * <li>57 — 槽位类型 71</li>
     * <li>72 — 槽位类型 69</li>
     * <li>73 — 槽位类型 70</li>
     * </ul>
     * 其他类型码返回 0。
     *
     * @param targetKind 要匹配的类型码
     * @return 匹配槽位中效果值之和，无匹配则返回 0
     */
    public final int bonusForKind(byte targetKind) {
        // The query code differs from the slot kind it sums: 72 reads kind 69, 73 reads 70 and 57
        // reads 71. These are the same pairs createEffect uses when it turns slot kinds 69, 70 and
        // 71 into attributes 72, 73 and 57.
        int total = 0;
        switch (targetKind) {
            case 56:
                if (slot1Kind == 61) {
                    total += slot1Value;
                }
                if (slot2Kind == 61) {
                    total += slot2Value;
                }
                break;
            case 57:
                if (slot1Kind == 71) {
                    total += slot1Value;
                }
                if (slot2Kind == 71) {
                    total += slot2Value;
                }
                break;
            case 72:
                if (slot1Kind == 69) {
                    total += slot1Value;
                }
                if (slot2Kind == 69) {
                    total += slot2Value;
                }
                break;
            case 73:
                if (slot1Kind == 70) {
                    total += slot1Value;
                }
                if (slot2Kind == 70) {
                    total += slot2Value;
                }
                break;
        }
        return total;
    }

    /**
     * 计算两个效果槽位中 kind 为 61 的效果值之和。
     */
    public final int getBonusOfKind61() {
        // This gives the same sum as bonusForKind((byte) 56), which also reads kind 61.
        int total = 0;
        if (slot1Kind == 61) {
            total += slot1Value;
        }
        if (slot2Kind == 61) {
            total += slot2Value;
        }
        return total;
    }

    /**
     * 将 trigger 字段归类。
     *
     * @return trigger 小于 5 时原样返回；
     * 5 或 6 返回 5；
     * 22-25 返回 2；
     * 其他返回 1
     */
    public final byte classifyTrigger() {
        // Worked cases: trigger 3 comes back as 3, 6 as 5, 24 as 2 and 13 as 1. A negative trigger
        // also passes this first test and is returned unchanged.
        if (trigger < 5) {
            return trigger;
        }
        if (trigger == 5 || trigger == 6) {
            return 5;
        }
        if (trigger >= 22 && trigger <= 25) {
            return 2;
        }
        return 1;
    }

    /**
     * 检查给定的触发类型是否在本合击 trigger 所允许的类型列表中。
     * 未列出的 trigger 值允许任意类型。
     */
    public final boolean matchesTrigger(int triggerKind) {
        // Codes 13, 15 and 18 each accept a group of three kinds. Code 1 accepts all three groups
        // plus 21 and 0, and code 2 accepts 22, 23 and 25. Trigger 24 has no entry, so like any
        // other unlisted code it accepts every kind. Example: trigger 13 accepts 14 but rejects
        // 15.
        byte[] allowedTypes = switch (trigger) {
            case 13 -> new byte[]{12, 14, 13};
            case 15 -> new byte[]{15, 17, 16};
            case 18 -> new byte[]{18, 20, 19};
            case 21 -> new byte[]{21};
            case 22 -> new byte[]{22};
            case 23 -> new byte[]{23};
            case 25 -> new byte[]{25};
            case 1 -> new byte[]{12, 14, 13, 15, 17, 16, 18, 20, 19, 21, 0};
            case 2 -> new byte[]{23, 22, 25};
            case 26 -> new byte[]{0};
            default -> null;
        };
        if (allowedTypes == null) {
            return true;
        }
        for (int i = 0; i < allowedTypes.length; i++) {
            if (allowedTypes[i] == triggerKind) {
                return true;
            }
        }
        return false;
    }

    /**
     * 构建合击的效果列表。
     * 为两个效果槽位中每个非零类型创建对应的 {@link Command2}。
     *
     * @param actor  合击发动者
     * @param target 合击目标
     * @return 效果列表（Vector<Command2>），任一参数为 null 时返回 null
     */
    public final Vector buildEffects(Unit actor, Unit target) {
        // A null actor or target gives null. Valid units whose slots are both empty, or whose
        // kinds build nothing, give an empty Vector instead, so callers must tell the two results
        // apart.
        if (actor == null) {
            return null;
        }
        if (target == null) {
            return null;
        }

        Vector effects = new Vector();
        if (slot1Kind != 0) {
            // Both slots share this ability's power and chance, and slot 1's effect always comes
            // before slot 2's in the list.
            Command2 effect = createCombinedEffect(actor, target, slot1Kind, slot1Value, slot1Param, power, chance);
            if (effect != null) {
                effects.addElement(effect);
            }
        }
        if (slot2Kind != 0) {
            Command2 effect = createCombinedEffect(actor, target, slot2Kind, slot2Value, slot2Param, power, chance);
            if (effect != null) {
                effects.addElement(effect);
            }
        }
        return effects;
    }

    /**
     * 构建作用于单个单位的效果列表。
     * 为两个效果槽位中每个非零类型创建对应的 {@link Command2}。
     *
     * @param self 效果目标单位
     * @return 效果列表（Vector<Command2>），self 为 null 时返回 null
     */
    public final Vector buildEffectsFor(Unit self) {
        // The two builders accept disjoint sets of kinds. createEffect takes 51 and 65-72, while
        // createCombinedEffect builds for 20, 41-50, 52-59 and 62-64, so a given slot yields an
        // effect through only one of these two methods.
        if (self == null) {
            return null;
        }

        Vector effects = new Vector();
        if (slot1Kind != 0) {
            Command2 effect = createEffect(self, slot1Kind, slot1Value, slot1Param, power, chance);
            if (effect != null) {
                effects.addElement(effect);
            }
        }
        if (slot2Kind != 0) {
            Command2 effect = createEffect(self, slot2Kind, slot2Value, slot2Param, power, chance);
            if (effect != null) {
                effects.addElement(effect);
            }
        }
        return effects;
    }

    /**
     * 为单个槽位创建一个 {@link Command2} 效果。
     *
     * @param target 效果目标单位
     * @param kind   槽位的效果类型码
     * @param value  槽位的效果值
     * @param kind2a 槽位参数（非负时换算为 1 << kind2a）
     * @param power  合击威力，69-71 类型要求其大于 0
     * @param chance 未使用
     * @return 新创建的 Command2 效果，若类型不匹配或条件不满足则返回 null
     */
    private static Command2 createEffect(Unit target, byte kind, short value, byte kind2a, byte power, byte chance) {
        if (target == null) {
            return null;
        }
        byte effectKind = kind;
        byte kind2 = target.kind2;
        short amount = value;
        // duration is the param as a bit mask, so kind2a 3 gives 8. op depends on the sign of the
        // amount: 14 when it is zero or more, 10 when it is negative.
        short duration = kind2a < 0 ? (short) 0 : (short) (1 << kind2a);
        byte op = (byte) (amount >= 0 ? 14 : 10);

        switch (effectKind) {
            case 51:
            case 72:
                // Kinds 51 and 72 build the same pair operation on attribute 33.
                return Command2.newSkillCostPairOp(kind2, (byte) 33, power, amount, duration,
                        op, (byte) 0);
            case 65:
                return Command2.newSkillCostOp(kind2, (byte) 0, power, amount, duration,
                        op, (byte) 0);
            case 66: {
                // Kinds 66 and 68 scale the amount by the target's stat 2 or 3, truncating toward
                // zero, then force a magnitude of at least one. Amount 5 with stat 10 gives 50 /
                // 100 = 0, which is replaced by 1, and amount -5 gives -1. An amount of 0 also
                // becomes 1 because its sign is taken as positive.
                byte sign = (byte) (amount < 0 ? -1 : 1);
                int mag = target.getStat((byte) 2);
                short actual = (short) (amount * mag / 100);
                if (actual == 0) {
                    actual = sign;
                }
                return Command2.newSkillCostOp(kind2, (byte) 0, power, actual, duration,
                        op, (byte) 0);
            }
            case 67:
                return Command2.newSkillCostOp(kind2, (byte) 1, power, amount, duration,
                        op, (byte) 0);
            case 68: {
                byte sign = (byte) (amount < 0 ? -1 : 1);
                int mag = target.getStat((byte) 3);
                short actual = (short) (amount * mag / 100);
                if (actual == 0) {
                    actual = sign;
                }
                return Command2.newSkillCostOp(kind2, (byte) 1, power, actual, duration,
                        op, (byte) 0);
            }
            case 69:
                // Kinds 69, 70 and 71 need a positive power, and otherwise the slot builds
                // nothing.
                if (power <= 0) {
                    return null;
                }
                return Command2.newSkillCostPairOp(kind2, (byte) 72, power, amount, duration,
                        op, (byte) 0);
            case 70:
                if (power <= 0) {
                    return null;
                }
                return Command2.newSkillCostPairOp(kind2, (byte) 73, power, amount, duration,
                        op, (byte) 0);
            case 71:
                if (power <= 0) {
                    return null;
                }
                return Command2.newSkillCostPairOp(kind2, (byte) 57, power, amount, duration,
                        op, (byte) 0);
            default:
                // Any other kind, including every kind that createCombinedEffect handles, yields
                // null, and buildEffectsFor then drops the slot.
                return null;
        }
    }

    /**
     * 根据槽位的效果类型创建对应的 {@link Command2}。
     * 百分比类效果先从 target 读取对应属性值再计算。
     * 类型 60、61 不产生效果，返回 null。
     * 目标带有 32768 状态标志时，清除效果上的 128/64/32 标志并记入效果标签。
     *
     * @param self   合击发动者
     * @param target 合击目标
     * @param kind   槽位的效果类型码
     * @param value  槽位的效果值
     * @param kind2a 槽位参数（非负时换算为 1 << kind2a）
     * @param power  合击威力
     * @param chance 传给效果的最后一个参数
     * @return 合击效果，若任一单位为 null、条件不满足或类型不匹配则返回 null
     */
    public static Command2 createCombinedEffect(Unit self, Unit target,
                                                byte kind, short value, byte kind2a, byte power, byte chance) {
        Command2 effect = null;
        // A null unit skips the switch, so effect stays null and the method returns null.
        if (self != null && target != null) {
            // chance becomes the last byte argument of every factory call. kind2Val carries the
            // param as 1 << kind2a, so a param of 2 gives 4, and op follows the sign of the value
            // as in createEffect.
            short duration = (short) chance;
            byte effectPower = power;
            short magicForce = value;
            byte kind2 = target.kind2;
            short mval = magicForce;
            short kind2Val = kind2a < 0 ? (short) 0 : (short) (1 << kind2a);
            byte op = (byte) (mval >= 0 ? 14 : 10);

            switch (kind) {
                // Kinds 20, 43 and 45 scale the value by the target's stat 48, 2 or 3 with
                // truncation. Unlike createEffect, they keep a zero result, so value 5 with stat
                // 10 passes 0.
                case 20:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 48, effectPower,
                            (short) (mval * target.getStat((byte) 48) / 100),
                            kind2Val, op, (byte) duration);
                    break;
                case 41:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 48, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 42:
                    effect = Command2.newSkillCostOp(kind2, (byte) 0, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 43:
                    effect = Command2.newSkillCostOp(kind2, (byte) 0, effectPower,
                            (short) (mval * target.getStat((byte) 2) / 100),
                            kind2Val, op, (byte) duration);
                    break;
                case 44:
                    effect = Command2.newSkillCostOp(kind2, (byte) 1, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 45:
                    effect = Command2.newSkillCostOp(kind2, (byte) 1, effectPower,
                            (short) (mval * target.getStat((byte) 3) / 100),
                            kind2Val, op, (byte) duration);
                    break;
                case 46:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 57, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 47:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 58, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 48:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 59, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 49:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 72, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 50:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 73, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 52:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 56, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 53:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 55, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 54:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 49, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 55:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 50, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 56:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 51, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 57:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 54, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 58:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 52, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 59:
                    effect = Command2.newSkillCostPairOp(kind2, (byte) 53, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
                case 60:
                case 61:
                    // 不产生效果
                    break;
                case 62:
                    // Kind 62 passes a zero amount and puts the slot value where other cases put
                    // kind2Val. It builds nothing unless power is positive.
                    if (effectPower > 0) {
                        effect = Command2.newSkillCostOp(kind2, (byte) 0, effectPower,
                                (short) 0, mval, op, (byte) duration);
                    }
                    break;
                case 63:
                    // Kind 63 builds an attribute operation from the slot value alone, without
                    // power or kind2Val.
                    effect = Command2.newAttributeOp(kind2, (byte) 0, (byte) 0, mval, op, (byte) duration);
                    break;
                case 64:
                    // hasKindSixtyFour also looks for kind 64, which lets anyActive accept owners
                    // that cannot act.
                    effect = Command2.newSkillCostOp(kind2, (byte) 91, effectPower,
                            mval, kind2Val, op, (byte) duration);
                    break;
            }
        }

        if (effect == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();

            // Flags 128, 64 and 32 are removed from the new effect only when the target carries
            // status flag 32768. Each removed flag adds its label, separated by spaces, so flags
            // 128 and 32 give "混乱免疫 封魔免疫".
            if (target.hasStatusFlag(32768)) {
                if (effect.hasFlag(128)) {
                    effect.clearFlag(128);
                    sb.append("混乱免疫");
                }
                if (effect.hasFlag(64)) {
                    effect.clearFlag(64);
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append("定身免疫");
                }
                if (effect.hasFlag(32)) {
                    effect.clearFlag(32);
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append("封魔免疫");
                }
            }

            // 标记免疫信息到效果标签
            if (sb.length() >= 0) {
                // Every returned effect gets a text, which is an empty string when no flag was
                // removed.
                effect.text = sb.toString();
            }

            return effect;
        }
    }

    /**
     * 获取合击的属性值 {hp, attack, defense, speed}。
     * 若合击不适用于目标则各值翻倍。
     *
     * @param target 目标单位
     * @return 属性数组 {hp, attack, defense, speed}，目标为 null 时返回 null
     */
    public final int[] getStatsFor(Unit2 target) {
        if (target == null) {
            return null;
        }
        // hp is widened from short, and callers read the returned array in the fixed order hp,
        // attack, defense, speed.
        int[] stats = new int[]{this.hp, this.attack, this.defense, this.speed};
        if (this.isApplicable(target)) {
            return stats;
        }
        // For a target that is not applicable, each entry is doubled, so hp 100 and attack 20
        // become 200 and 40.
        for (int i = 0; i < stats.length; i++) {
            stats[i] = stats[i] * 2;
        }
        return stats;
    }

    /**
     * 检查合击是否适用于指定目标。
     * element 为 7-9 且目标 isNetwork() 时：按目标的 weaponType（1→7, 2→8, 3→9, 其他→7）与 element 比较；
     * 否则比较目标的 depth 与 element。
     *
     * @param target 目标单位（可为 null）
     * @return true 表示适用，false 表示不适用（将获得翻倍加成）
     */
    public final boolean isApplicable(Unit2 target) {
        if (target == null) {
            return false;
        }
        // The weaponType branch applies only to elements 7-9 on a target whose isNetwork() is
        // true. That target is cast to Unit, so it must be one or the cast throws
        // ClassCastException.
        if (this.isSpecialGroup() && target.isNetwork()) {
            int equipCheck = ((Unit) target).weaponType;
            byte dungeonLevel;
            // weaponType 2 maps to 8, so element 8 matches. weaponType 0, or any value outside
            // 1-3, counts as 7.
            switch (equipCheck) {
                case 1:
                    dungeonLevel = 7;
                    break;
                case 2:
                    dungeonLevel = 8;
                    break;
                case 3:
                    dungeonLevel = 9;
                    break;
                default:
                    dungeonLevel = 7;
            }
            return dungeonLevel == this.element;
        }
        // All other cases compare depth directly, including elements 7-9 on a target that is not
        // networked.
        return target.depth == this.element;
    }

    /**
     * 计算合击的累计值。
     * 基础值 = (hp / max(level, 1)) * (level + 1) * level / 2
     * 若合击不适用于目标，结果翻倍。
     *
     * @param target 目标单位
     * @return 累计值
     */
    public final int computeYield(Unit2 target) {
        // Dividing first truncates: hp 10 at level 3 gives base 3 and yield 3 * 4 * 3 / 2 = 18,
        // which doubles to 36 for a target that is not applicable. A level of 0 only guards the
        // division, because the final factor of 0 makes the yield 0. A null target is not
        // applicable, so it gets the doubled value rather than a null.
        int effectiveLevel = this.level > 0 ? this.level : 1;
        int base = this.hp / effectiveLevel;
        int yield = base * (this.level + 1) * this.level / 2;
        if (this.isApplicable(target)) {
            return yield;
        }
        return yield + yield;
    }

    /**
     * 检查合击是否包含 kind=64 的效果槽位。
     *
     * @return true 表示包含 kind=64 的槽位
     */
    public final boolean hasKindSixtyFour() {
        if (this.slot1Kind == 64) {
            return true;
        }
        if (this.slot2Kind == 64) {
            return true;
        }
        return false;
    }

    /**
     * 创建合击的副本（不复制 unit、attack、defense、speed、enabled）。
     *
     * @return 合击的副本
     */
    public final Ability copy() {
        // maxed is also left false in the copy, and title and description refer to the same String
        // objects.
        Ability newC = new Ability();

        newC.baseId = this.baseId;
        newC.level = this.level;
        newC.hp = this.hp;
        newC.category = this.category;
        newC.title = this.title;
        newC.description = this.description;
        newC.tier = this.tier;
        newC.rank = this.rank;
        newC.element = this.element;
        newC.flags = this.flags;
        newC.cost = this.cost;
        newC.phase = this.phase;
        newC.chance = this.chance;
        newC.trigger = this.trigger;
        newC.turns = this.turns;
        newC.maxValue = this.maxValue;
        newC.power = this.power;
        newC.slot1Kind = this.slot1Kind;
        newC.slot1Value = this.slot1Value;
        newC.slot1Param = this.slot1Param;
        newC.slot2Kind = this.slot2Kind;
        newC.slot2Value = this.slot2Value;
        newC.slot2Param = this.slot2Param;
        return newC;
    }

    /**
     * 合击的可读描述。
     */
    public final String describe() {
        // Lines are added in a fixed order: title with level, maxValue, trigger for category 3,
        // target for categories 2 and 3, slot effects, params and power. The final trim removes
        // the trailing newline.
        StringBuffer sb = new StringBuffer();

        sb.append(this.title);
        sb.append(" (");
        sb.append(this.level);
        sb.append(GameUtils.text(242));
        sb.append(")");
        sb.append("\n");
        sb.append(GameUtils.text(277) + this.maxValue);
        sb.append("\n");

        if (this.category == 3) {
            sb.append(GameUtils.text(278));
            sb.append(": ");
            sb.append(formatCategory(this.trigger));
            sb.append("\n");
        }

        if (this.category == 3 || this.category == 2) {
            sb.append(GameUtils.text(470));
            sb.append(": ");
            String statName = formatStatName(this.turns);
            boolean isRandom = false;
            if (this.category == 2) {
                // Only category 2 uses the random wording, and category 3 prints the stat name as
                // is.
                isRandom = this.turns % 10 >= 1 && this.turns % 10 <= 4;
            }

            if (isRandom) {
                sb.append("随机向" + statName + "释放");
            } else {
                sb.append(statName);
            }
            sb.append("\n");
        }

        // 槽位 1 效果
        if (this.slot1Kind > 0 && this.slot1Value != 0) {
            // A slot is shown only with a positive kind and a non-zero value, so a value of 0
            // prints nothing even where formatEffect would return text.
            sb.append(GameUtils.text(279));
            sb.append(": ");
            sb.append(formatEffect(this.slot1Kind, this.slot1Value));
            sb.append("\n");
        }

        // 槽位 2 效果
        if (this.slot2Kind > 0 && this.slot2Value != 0) {
            sb.append(GameUtils.text(279));
            sb.append(": ");
            sb.append(formatEffect(this.slot2Kind, this.slot2Value));
            sb.append("\n");
        }

        // 槽位参数（两者相同时只显示一次）
        if (this.slot1Param >= 0) {
            // Params are printed whatever the slot kinds are, and each non-negative value becomes
            // a flag name through formatBitmask.
            sb.append(GameUtils.text(279));
            sb.append(": ");
            sb.append(formatBitmask(this.slot1Param));
            sb.append("\n");
        }
        if (this.slot2Param >= 0 && this.slot1Param != this.slot2Param) {
            sb.append(GameUtils.text(279));
            sb.append(": ");
            sb.append(formatBitmask(this.slot2Param));
            sb.append("\n");
        }

        if (this.power > 0) {
            sb.append(GameUtils.text(468));
            sb.append(": ");
            sb.append(this.power);
            sb.append("\n");
        }

        return sb.toString().trim();
    }

    /**
     * 将位序号格式化为可读文本。
     * 以 1 << value 调用 Strings.flagName()。
     *
     * @param value 来自合击槽位的位序号，-1 表示无
     * @return 可读字符串
     */
    private static String formatBitmask(byte value) {
        // -1 gives an empty string. For value 3, the mask 1 << 3 = 8 is passed to
        // GameUtils.flagName, and Java uses only the low five bits of an int shift count.
        if (value == (byte) -1) {
            return "";
        }
        int negated = 1 << (int) value;
        return GameUtils.flagName(negated);
    }

    /**
     * 将效果类型代码和数值格式化为可读描述。
     *
     * @param kind  效果类型代码
     * @param value 效果值
     * @return 格式化的效果描述
     */
    public static String formatEffect(byte kind, int value) {
        if (kind == 0) {
            return "";
        }

        // sign and pct serve only the cases that append pct. A value of 15 reads "+15", while -15
        // keeps its own minus sign as "-15".
        String sign = value >= 0 ? "+" : "";
        String pct = sign + value;
        switch (kind) {
            case 1:
                // Kinds 1-10 name a stat through GameUtils.formatWithBonus with a fixed stat code.
                // Kinds 8 and 10 repeat the codes of 7 and 9 with a percent sign, and kinds 73-78
                // repeat the codes of 1-6 the same way.
                return GameUtils.formatWithBonus((byte) 4, value);
            case 2:
                return GameUtils.formatWithBonus((byte) 5, value);
            case 3:
                return GameUtils.formatWithBonus((byte) 8, value);
            case 4:
                return GameUtils.formatWithBonus((byte) 9, value);
            case 5:
                return GameUtils.formatWithBonus((byte) 6, value);
            case 6:
                return GameUtils.formatWithBonus((byte) 7, value);
            case 7:
                return GameUtils.formatWithBonus((byte) 2, value);
            case 8:
                return GameUtils.formatWithBonus((byte) 2, value) + "%";
            case 9:
                return GameUtils.formatWithBonus((byte) 3, value);
            case 10:
                return GameUtils.formatWithBonus((byte) 3, value) + "%";
            case 11:
                return GameUtils.text(235) + GameUtils.text(800) + pct + "%";
            case 12:
                return GameUtils.text(236) + GameUtils.text(800) + pct + "%";
            case 13:
                return GameUtils.text(217) + GameUtils.text(800) + pct + "%";
            case 14:
                // Kinds 11-19 build their text from text ids plus pct and a percent sign, without
                // formatWithBonus.
                return GameUtils.text(1168) + pct + "%";
            case 15:
                return GameUtils.text(237) + GameUtils.text(636) + pct + "%";
            case 16:
                return GameUtils.text(218) + GameUtils.text(800) + pct + "%";
            case 17:
                return GameUtils.text(219) + GameUtils.text(800) + pct + "%";
            case 18:
                return GameUtils.text(221) + GameUtils.text(800) + pct + "%";
            case 19:
                return GameUtils.text(1169) + pct + "%";
            case 20:
                return GameUtils.formatWithBonus((byte) 48, value) + "%";
            case 21:
                return GameUtils.formatWithBonus((byte) 56, value) + "%";
            case 22:
                return GameUtils.formatWithBonus((byte) 55, value) + "%";
            case 23:
                return GameUtils.formatWithBonus((byte) 72, value) + "%";
            case 24:
                return GameUtils.formatWithBonus((byte) 73, value) + "%";
            case 25:
                return GameUtils.formatWithBonus((byte) 49, value) + "%";
            case 26:
                return GameUtils.formatWithBonus((byte) 50, value) + "%";
            case 27:
                return GameUtils.formatWithBonus((byte) 51, value) + "%";
            case 28:
                return GameUtils.formatWithBonus((byte) 52, value) + "%";
            case 29:
                return GameUtils.formatWithBonus((byte) 53, value) + "%";
            case 30:
                return GameUtils.formatWithBonus((byte) 54, value) + "%";
            case 31:
                return GameUtils.text(800) + "+" + value + "%";
            case 33:
                // Kinds 33-36 differ only in the text id before text(9), 229 to 232, which are
                // also the ids formatCategory shows for triggers 1-4.
                return value + "%" + GameUtils.text(1222) + "为" + GameUtils.text(793) + GameUtils.text(1221) + GameUtils.text(229) + GameUtils.text(9);
            case 34:
                return value + "%" + GameUtils.text(1222) + "为" + GameUtils.text(793) + GameUtils.text(1221) + GameUtils.text(230) + GameUtils.text(9);
            case 35:
                return value + "%" + GameUtils.text(1222) + "为" + GameUtils.text(793) + GameUtils.text(1221) + GameUtils.text(231) + GameUtils.text(9);
            case 36:
                return value + "%" + GameUtils.text(1222) + "为" + GameUtils.text(793) + GameUtils.text(1221) + GameUtils.text(232) + GameUtils.text(9);
            case 41:
                // Kinds 41, 42, 44 and 46-59 show the same codes that the effect builders pass to
                // Command2 for those kinds: 46 shows 57, 53 shows 55, and 51 shows 33 as
                // createEffect does.
                return GameUtils.formatWithBonus((byte) 48, value);
            case 42:
                return GameUtils.formatWithBonus((byte) 0, value);
            case 43:
                if (value >= 0) {
                    return GameUtils.text(101) + GameUtils.text(797) + value + "%" + GameUtils.text(280);
                }
                return GameUtils.text(799) + GameUtils.text(797) + value + "%" + GameUtils.text(281);
            case 44:
                return GameUtils.formatWithBonus((byte) 1, value);
            case 45:
                if (value >= 0) {
                    return GameUtils.text(101) + GameUtils.text(798) + value + "%" + GameUtils.text(282);
                }
                return GameUtils.text(799) + GameUtils.text(798) + (-value) + "%" + GameUtils.text(283);
            case 46:
                return GameUtils.formatWithBonus((byte) 57, value);
            case 47:
                return GameUtils.formatWithBonus((byte) 58, value);
            case 48:
                return GameUtils.formatWithBonus((byte) 59, value);
            case 49:
                return GameUtils.formatWithBonus((byte) 72, value);
            case 50:
                return GameUtils.formatWithBonus((byte) 73, value);
            case 51:
                return GameUtils.formatWithBonus((byte) 33, value);
            case 52:
                return GameUtils.formatWithBonus((byte) 56, value);
            case 53:
                return GameUtils.formatWithBonus((byte) 55, value);
            case 54:
                return GameUtils.formatWithBonus((byte) 49, value);
            case 55:
                return GameUtils.formatWithBonus((byte) 50, value);
            case 56:
                return GameUtils.formatWithBonus((byte) 51, value);
            case 57:
                return GameUtils.formatWithBonus((byte) 54, value);
            case 58:
                return GameUtils.formatWithBonus((byte) 52, value);
            case 59:
                return GameUtils.formatWithBonus((byte) 53, value);
            case 60:
                // Kinds 60, 61, 62 and 69-71 print a label followed by the signed value, so kind
                // 60 with value 10 reads text(284) then "+10". Kind 62 uses a literal question
                // mark as its label.
                return GameUtils.text(284) + pct;
            case 61:
                return GameUtils.text(285) + pct;
            case 62:
                return "?" + pct;
            case 63:
                // Two values have fixed texts, and Unit2.describeFlags describes every other
                // value.
                if (value == 504) {
                    return GameUtils.text(286);
                }
                if (value == 65024 || value == (short) 65024) {
                    return GameUtils.text(287);
                }
                return GameUtils.text(429) + Unit2.describeFlags(value);
            case 64:
                return GameUtils.text(288) + value + "%";
            case 65:
                if (value >= 0) {
                    return GameUtils.text(101) + GameUtils.text(300) + value + GameUtils.text(289);
                }
                return GameUtils.text(799) + GameUtils.text(300) + (-value) + GameUtils.text(291);
            case 66:
                if (value >= 0) {
                    return GameUtils.text(101) + GameUtils.text(300) + GameUtils.text(797) + value + "%" + GameUtils.text(280);
                }
                return GameUtils.text(799) + GameUtils.text(300) + GameUtils.text(797) + value + "%" + GameUtils.text(281);
            case 67:
                if (value >= 0) {
                    return GameUtils.text(101) + GameUtils.text(300) + value + GameUtils.text(290);
                }
                return GameUtils.text(796) + GameUtils.text(446) + GameUtils.text(300) + (-value) + GameUtils.text(290);
            case 68:
                if (value >= 0) {
                    return GameUtils.text(101) + GameUtils.text(300) + GameUtils.text(798) + value + "%" + GameUtils.text(282);
                }
                return GameUtils.text(796) + GameUtils.text(300) + GameUtils.text(798) + value + "%" + GameUtils.text(283);
            case 69:
                return GameUtils.text(292) + pct;
            case 70:
                return GameUtils.text(293) + pct;
            case 71:
                return GameUtils.text(294) + pct;
            case 73:
                return GameUtils.formatWithBonus((byte) 4, value) + "%";
            case 74:
                return GameUtils.formatWithBonus((byte) 5, value) + "%";
            case 75:
                return GameUtils.formatWithBonus((byte) 8, value) + "%";
            case 76:
                return GameUtils.formatWithBonus((byte) 9, value) + "%";
            case 77:
                return GameUtils.formatWithBonus((byte) 6, value) + "%";
            case 78:
                return GameUtils.formatWithBonus((byte) 7, value) + "%";

            case 81:
            case 82:
            case 102: {
                // 数值以一位小数显示（value / 10）
                String desc = GameUtils.text(295) + (value == 0 ? "" : (value / 10) + "." + (value % 10) + GameUtils.text(296));
                // A value of 25 reads 2.5 followed by text(296), while 0 leaves only text(295).
                if (kind == 102) {
                    desc = GameUtils.text(782) + desc;
                }
                return desc;
            }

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
            case 99:
            case 100:
                // 不显示描述
                return "";

            case 92:
                return GameUtils.text(298) + value + "%";
            case 93:
                return GameUtils.text(297) + value + "%";
            case 98:
                return GameUtils.text(748);
            case 96:
                return GameUtils.text(1012);
            case 97:
                // The value is multiplied by 60 before formatDuration, so 5 is passed as 300.
                return GameUtils.text(299) + GameUtils.formatDuration(value * 60);
            case 101:
                return GameUtils.text(782) + GameUtils.text(297) + value + "%";
            case 103:
                return GameUtils.text(782) + GameUtils.formatWithBonus((byte) 0, value) + " " + GameUtils.formatWithBonus((byte) 1, value);
            case 104:
                return GameUtils.text(782) + GameUtils.text(789) + GameUtils.text(101) + value;
            case 106: {
                String text = "";
                // Bits are tested in the order 4, 1, 2. Value 5 gives text(224) and a space, then
                // text(813), and value 0 gives an empty string.
                if ((value & 4) != 0) {
                    text += GameUtils.text(224) + " ";
                }
                if ((value & 1) != 0) {
                    text += GameUtils.text(813);
                }
                if ((value & 2) != 0) {
                    text += GameUtils.text(812);
                }
                return text;
            }
            default:
                // Kinds with no case, such as 32, 37-40 or 94, fall back to kind and value joined
                // by a slash, so kind 32 with value 7 reads "32/7".
                return kind + "/" + value;
        }
    }

    /**
     * 将 trigger 值映射为显示文本。
     */
    public static String formatCategory(int trigger) {
        // Codes 1-6 and the group heads 13, 15, 18, 21, 22, 23, 25 and 26 have labels. Any other
        // code, such as 24, is printed as its number.
        switch (trigger) {
            case 1:
                return GameUtils.text(229);
            case 2:
                return GameUtils.text(230);
            case 3:
                return GameUtils.text(231);
            case 4:
                return GameUtils.text(232);
            case 5:
                return GameUtils.text(233);
            case 6:
                return GameUtils.text(234);
            case 13:
                return GameUtils.text(235);
            case 15:
                return GameUtils.text(236);
            case 18:
                return GameUtils.text(237);
            case 21:
                return GameUtils.text(217);
            case 22:
                return GameUtils.text(218);
            case 23:
                return GameUtils.text(219);
            case 25:
                return GameUtils.text(221);
            case 26:
                return GameUtils.text(238);
            default:
                return "" + trigger;
        }
    }

    /**
     * 将 turns 值映射为显示文本。
     */
    public static String formatStatName(int statId) {
        // describe passes turns here, and unlisted ids such as 7 or 16 are printed as their
        // number.
        switch (statId) {
            case 0:
                return GameUtils.text(300);
            case 1:
                return GameUtils.text(301);
            case 2:
                return GameUtils.text(302);
            case 3:
                return GameUtils.text(303);
            case 4:
                return GameUtils.text(304);
            case 5:
                return GameUtils.text(305);
            case 6:
                return GameUtils.text(793);
            case 11:
                return GameUtils.text(306);
            case 12:
                return GameUtils.text(307);
            case 13:
                return GameUtils.text(308);
            case 14:
                return GameUtils.text(309);
            case 15:
                return GameUtils.text(310);
            case 21:
                return GameUtils.text(311);
            case 22:
                return GameUtils.text(312);
            case 23:
                return GameUtils.text(313);
            case 24:
                return GameUtils.text(314);
            case 25:
                return GameUtils.text(315);
            default:
                return "" + statId;
        }
    }

    /**
     * 检查 ownerIds 所指的单位中是否有一个存在且可行动。
     * 如果合击存在 kind=64 的槽位，则只要求单位存在。
     *
     * @param allies   所有队伍单位
     * @param ownerIds 要检查的单位下标
     * @return true 表示找到满足条件的单位
     */
    public final boolean anyActive(Unit[] allies, byte[] ownerIds) {
        // Null arrays or an empty ownerIds give false. Indices outside allies, negative ones
        // included, and empty seats are skipped. The first unit that can act returns true, and
        // with a kind-64 slot the first present unit returns true even when it cannot act.
        // Example: ownerIds {5, 0} with three allies skips 5 and decides on allies[0].
        if (allies == null || ownerIds == null) {
            return false;
        }
        for (int i = 0; i < ownerIds.length; ++i) {
            if (ownerIds[i] < 0 || ownerIds[i] >= allies.length) {
                continue;
            }
            Unit ally = allies[ownerIds[i]];
            if (ally == null) {
                continue;
            }
            if (!ally.canAct()) {
                if (!this.hasKindSixtyFour()) {
                    continue;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    /**
     * Whether a role whose usable level is {@code level} may take this skill (RentForm lists the
     * others greyed and refuses them): the skill's required level (tier, 0 = none) must not be
     * above it.
     */
    public final boolean checkLevel(int level) {
        // With tier 5, checkLevel(4) is false and checkLevel(5) is true, and the byte tier is
        // widened to int for the comparison.
        return this.tier <= level;
    }

    /**
     * 检查 element 是否为 7、8 或 9。
     */
    public final boolean isSpecialGroup() {
        // isApplicable uses this to choose the weaponType comparison over the depth comparison.
        if (element != 7 && element != 8 && element != 9) {
            return false;
        }
        return true;
    }

    /**
     * 当槽位 1 的类型为 33-36 时为真。
     */
    public final boolean isElementalSlot() {
        // Only slot 1 counts here, so a kind of 33-36 in slot 2 does not.
        if (slot1Kind < 33 || slot1Kind > 36) {
            return false;
        }
        return true;
    }

    /**
     * 将槽位 1 的类型 33-36 映射为 1-4。
     *
     * @return 1-4，其他类型返回 0
     */
    public final byte elementalLevel() {
        // The result is non-zero exactly when isElementalSlot is true, so slot1Kind 35 gives 3.
        return switch (slot1Kind) {
            case 33 -> (byte) 1;
            case 34 -> (byte) 2;
            case 35 -> (byte) 3;
            case 36 -> (byte) 4;
            default -> (byte) 0;
        };
    }
}
