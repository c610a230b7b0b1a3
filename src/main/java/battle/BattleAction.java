/*
 * Runs one queued battle-scene effect frame by frame. Each static factory builds an action with a
 * type byte, fills the fields that type reads, and appends it to the scene's effects list.
 * update() then advances a per-type phase state machine until getFinished() turns true, and
 * render() draws the split overlay image that only createOverlay sets. Actions passed to addLinked
 * stay inactive until the owner calls setMode(2) or the scene's actionPhase flag is set. The
 * static helpers attachEffect, findEffect and playEffect load or clone named "eff_" sprites and
 * add them to a monster's effectList.
 */
package battle;

import app.ui.MessageBanner;

import game.HudRenderer;
import game.MathUtil;
import game.MonsterModel;
import game.PlayerInfo;
import game.StyledText;

import anim.Animation;

import anim.Sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleAction {
    /**
     * Scene that owns this action; update and the helpers query it for actors, cell positions,
     * actionPhase and baseCursor, and every factory appends to its effects list.
     */
    public BattleScene stage;
    public String message;
    /**
     * False while the action waits behind another one: update then only checks for release and
     * makes no progress.
     */
    private boolean active;
    /**
     * Selects the branch in update: 1 bouncing number, 2 value pull, 3 overlay shimmer, 4 and 5
     * attack sequence, 6 run-out, 7 reveal, 8 shake, 9 animation play, 10 message.
     */
    byte type;
    /**
     * Step inside the current type's state machine; each branch moves it forward and some reset
     * timer when they do.
     */
    private byte phase;
    private boolean finished;
    /**
     * Frames since the last reset; update increments it once per active frame, after any delay has
     * run out.
     */
    private int timer;
    /**
     * Shake frames left for type 8 (starts at 6 and counts down), and run-out wind-up frames for
     * type 6 (counts up to 4).
     */
    private int counter;
    int posX;
    int posY;
    /**
     * Frames that types 1 and 2 hold once they have settled, before they report finished.
     */
    private int maxTimer;
    /**
     * Frames to wait before the first step; the default of -1 means no wait, because only values
     * above zero count down.
     */
    int delay;
    MonsterModel actorA;
    boolean reverse;
    MonsterModel target;
    /**
     * Animation index played first by type 9; effectTypeB follows it, and -99 there means nothing
     * is played afterwards.
     */
    private byte effectTypeA;
    private byte effectTypeB;
    /**
     * Repeat count for effectTypeA; zero or less makes a type 9 action finish on its first active
     * frame.
     */
    private byte effectCount;
    private int offsetX;
    /**
     * Animation object started in type 9 phase 0, kept so phase 1 can tell when something else has
     * replaced it.
     */
    private Animation effectRef;
    /**
     * When set, applyEffect hides the target and drops a one-shot cursor clone at its position.
     */
    private boolean lockEffect;
    String speakerName;
    private MonsterModel actorB;
    /**
     * Scene actor indexes hit by a type 4/5 action; index 0 is also the one the attacker walks up
     * to.
     */
    byte[] targetIds;
    /**
     * Effect sprite attached to the first target, which phases 4 and 6 of types 4/5 wait on.
     */
    private Sprite pendingEffect;
    MonsterModel unitA;
    boolean canRetreat;
    /**
     * Chooses the attack variant in types 4/5: 20 plays animations 5–8, walks when canRetreat is
     * set and walks back; 4 starts with animation 9; any other value starts with 13.
     */
    short actionCode;
    /**
     * Numeric suffix of an "eff_" sprite name; only values above zero count as present, so both 0
     * and the default -1 mean no effect.
     */
    short effectIdA;
    short effectIdB;
    /**
     * Reset to 0 at the start of every active frame, so a value of 1 or 2 only lasts for the frame
     * that set it.
     */
    private byte mode;
    /**
     * Actions held back by addLinked and released together when mode becomes 2.
     */
    private Vector linked;
    private Image overlayImage;
    private int overlayOffset;
    /**
     * Largest strip shift used by the shimmer: a third of the image width for axis 0, half its
     * height for axis 1.
     */
    private int overlayRange;
    /**
     * 0 splits the overlay into one-pixel rows shifted sideways, 1 into one-pixel columns shifted
     * vertically; any other value draws nothing.
     */
    private byte overlayAxis;
    /**
     * Type 2 data: [0] current value, [1] end value, [2] an extra value stored by createPull, [3]
     * end minus start.
     */
    public int[] pathValues;
    /**
     * Unit whose strFromItem gets the pull delta; cleared after the first frame so the delta is
     * applied exactly once.
     */
    private MonsterModel pullUnit;
    byte pullFlag;
    /**
     * Type 1 motion: [0] horizontal step per frame, [1] vertical velocity, [2] height above the
     * start line (negative is up, 0 is ground).
     */
    public int[] moveValues;
    public String damageText;
    /**
     * 1 for amounts of zero or less and 2 for positive amounts, as set by createDamageNumber.
     */
    int textStyle;
    Image textImage;

    /**
     * Starts active with no delay; fields of -1 or null are the "not set" markers the update
     * branches test for.
     */
    public BattleAction(byte type) {
        this.message = null;
        this.phase = 0;
        this.finished = false;
        this.maxTimer = 8;
        this.delay = -1;
        this.lockEffect = false;
        this.speakerName = "";
        this.actionCode = -1;
        this.effectIdA = -1;
        this.effectIdB = -1;
        this.mode = 0;
        this.linked = null;
        this.pullUnit = null;
        this.textImage = null;
        this.type = type;
        this.active = true;
    }

    public final boolean getActive() {
        return this.active;
    }

    public final boolean getFinished() {
        return this.finished;
    }

    /**
     * One frame of work: release check, delay countdown, mode reset, timer step, then the branch
     * for type. An inactive action returns here and only starts moving on the frame after its
     * release.
     */
    public final void update() {
        if (!this.active) {
            if (this.stage != null && this.stage.actionPhase) {
                this.active = true;
            }
            return;
        }
        if (this.delay > 0) {
            --this.delay;
            return;
        }
        // Clearing mode every frame keeps a mode-2 release from repeating on later frames unless
        // the branch sets it again.
        this.setMode((byte)0);
        ++this.timer;
        dispatch: {
            switch (this.type) {
                // Bouncing number. With the default velocity of -3 the height runs -3, -5, -6, -6,
                // -5, -3, 0. On landing the velocity becomes -3/2 = -1 in Java division, so the
                // second hop rises only to -1. The next landing gives -1/2 = 0, which moves to
                // phase 1 after about ten frames in all.
                case 1: {
                    switch (this.phase) {
                        case 0: {
                            this.posX += this.moveValues[0];
                            this.moveValues[2] += this.moveValues[1];
                            if (this.moveValues[2] >= 0) {
                                this.moveValues[2] = 0;
                                // Reverse and halve the velocity; truncation toward zero makes any
                                // speed of 1 or -1 become 0, which ends the bounce.
                                this.moveValues[1] = (short)(-this.moveValues[1] / 2);
                                if (this.moveValues[1] == 0) {
                                    this.phase = 1;
                                    this.timer = 0;
                                    break;
                                }
                                break;
                            }
                            else {
                                ++this.moveValues[1];
                                break;
                            }
                        }
                        case 1: {
                            // Hold the settled number for maxTimer frames (8 by default) and then
                            // finish.
                            if (this.timer >= this.maxTimer) {
                                this.finished = true;
                                return;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (this.phase) {
                        case 0: {
                            // The whole delta is applied at once and clamped to 0..iltFromItem.
                            // For example, strFromItem 10 with start 20 and end 45 becomes 35, and
                            // start 30 with end 20 gives 0. Only the shown number in pathValues[0]
                            // then moves step by step.
                            if (this.pullUnit != null) {
                                final MonsterModel pullUnit = this.pullUnit;
                                pullUnit.strFromItem += this.pathValues[3];
                                if (this.pullUnit.strFromItem >= this.pullUnit.iltFromItem) {
                                    this.pullUnit.strFromItem = this.pullUnit.iltFromItem;
                                }
                                if (this.pullUnit.strFromItem < 0) {
                                    this.pullUnit.strFromItem = 0;
                                }
                                this.pullUnit = null;
                            }
                            // MathUtil.approach steps the displayed value toward the end value.
                            // The phase changes only on an exact match, so the end value must be
                            // reachable.
                            this.pathValues[0] = MathUtil.approach(this.pathValues[0], this.pathValues[1], false);
                            if (this.pathValues[0] == this.pathValues[1]) {
                                this.phase = 1;
                                this.timer = 0;
                                return;
                            }
                            break;
                        }
                        case 1: {
                            if (this.timer >= this.maxTimer) {
                                this.finished = true;
                            }
                            break;
                        }
                    }
                    break;
                }
                // Shimmer schedule by timer (the first active frame is 1): 1–2 full range, 3–4
                // shift 4, 5–10 shift 0, 11–12 shift 4, 13–14 full range, and finished at 15.
                // render reads overlayOffset to split the strips.
                case 3: {
                    if (this.timer <= 2) {
                        this.overlayOffset = this.overlayRange;
                        return;
                    }
                    if (this.timer <= 4) {
                        this.overlayOffset = 4;
                        return;
                    }
                    if (this.timer <= 10) {
                        this.overlayOffset = 0;
                        return;
                    }
                    if (this.timer <= 12) {
                        this.overlayOffset = 4;
                        return;
                    }
                    if (this.timer <= 14) {
                        this.overlayOffset = this.overlayRange;
                        return;
                    }
                    this.finished = true;
                    break;
                }
                // The message is posted once, on the first active frame, and the action ends at
                // once.
                case 10: {
                    this.showMessage();
                    this.finished = true;
                    break;
                }
                // Shake from createShake: counter goes 5, 4, 3, 2, 1 with dx +2, -2, +2, -2, +2 by
                // parity and a random dy. At 0 both shifts are zero, so the sprite goes back
                // exactly to its captured posX/posY before finishing.
                case 8: {
                    --this.counter;
                    int dx = 0;
                    int dy = 0;
                    if (this.counter > 0) {
                        dx = (((this.counter & 0x1) == 0x0) ? -2 : 2);
                        dy = MathUtil.randomInt(-1, 1);
                    }
                    this.actorB.leftItem.offsetX = (short)(this.posX + dx);
                    this.actorB.leftItem.offsetY = (short)(this.posY + dy);
                    if (this.counter <= 0) {
                        this.finished = true;
                        return;
                    }
                    break;
                }
                // Attack sequence: 0 start animation, 1 wait for it, 2 walk to the target, 3 spawn
                // hit effects, 4 wait for them, 5 walk back, 6 short hold and finish.
                case 4:
                case 5: {
                    switch (this.phase) {
                        case 0: {
                            this.showMessage();
                            // The overlay created here is its own type 3 action in the scene list
                            // and runs alongside this one.
                            if (this.actionCode == 20) {
                                this.unitA.leftItem.playAnimation(5, 1);
                                createOverlay(this.stage, HudRenderer.buttonIcons[0], this.unitA, (byte)1);
                            }
                            else if (this.actionCode == 4) {
                                this.unitA.leftItem.playAnimation(9, 1);
                            }
                            else {
                                this.unitA.leftItem.playAnimation(13, 1);
                                createOverlay(this.stage, HudRenderer.buttonIcons[3], this.unitA, (byte)1);
                            }
                            // Mode 1 is not 2, so linked actions stay held during the wind-up.
                            this.setMode((byte)1);
                            this.phase = 1;
                            return;
                        }
                        case 1: {
                            Animation animation;
                            // A missing animation also means waiting, so phase 1 only moves on
                            // once the attacker has an animation whose repeats have run out.
                            if ((animation = this.unitA.leftItem.getAnimation()) == null || animation.repeats > 0) {
                                break;
                            }
                            if (this.actionCode == 20) {
                                if (this.canRetreat) {
                                    this.unitA.leftItem.playAnimation(6, 1);
                                    this.phase = 2;
                                    return;
                                }
                                this.unitA.leftItem.playAnimation(7, 1);
                                this.phase = 3;
                                return;
                            }
                            else {
                                this.phase = 3;
                                return;
                            }
                        }
                        case 2: {
                            // The attacker's sprite is locked while it walks and the target's
                            // sprite is unlocked, on every frame of this phase.
                            this.unitA.leftItem.setLocked(true);
                            final MonsterModel actor;
                            if ((actor = this.stage.getActor(this.targetIds[0])) != null) {
                                actor.leftItem.setLocked(false);
                            }
                            int cellX = this.stage.getCellPosition(this.targetIds[0], 0);
                            final short cellY = this.stage.getCellPosition(this.targetIds[0], 1);
                            // stop beside the target cell instead of on it
                            if (this.unitA.leftItem.offsetX > cellX) {
                                cellX += 29;
                            }
                            else if (this.unitA.leftItem.offsetX < cellX) {
                                cellX -= 29;
                            }
                            this.unitA.leftItem.offsetX = (short)MathUtil.approach(this.unitA.leftItem.offsetX, cellX, true);
                            this.unitA.leftItem.offsetY = (short)MathUtil.approach(this.unitA.leftItem.offsetY, cellY, true);
                            if (this.unitA.leftItem.offsetX == cellX && this.unitA.leftItem.offsetY == cellY) {
                                this.unitA.leftItem.playAnimation(7, 1);
                                this.phase = 3;
                                return;
                            }
                            break;
                        }
                        case 3: {
                            boolean done;
                            // Waits for the attacker's swing; isEffectDone counts a null sprite or
                            // animation as done.
                            if (done = isEffectDone(this.unitA.leftItem)) {
                                // With no hit effect there is nothing to wait for, so linked
                                // actions are released here rather than at the end of phase 4.
                                if (!this.hasEffectA() && !this.hasEffectB()) {
                                    this.setMode((byte)2);
                                }
                                // A separate sprite is loaded for each target. Only the first
                                // target's sprite is kept in pendingEffect, with effect A taking
                                // priority over B, and missing actors are skipped.
                                for (int i = 0; i < this.targetIds.length; ++i) {
                                    final MonsterModel targetActor;
                                    if ((targetActor = this.stage.getActor(this.targetIds[i])) != null) {
                                        if (this.hasEffectA()) {
                                            final Sprite loadSprite = Sprite.loadSprite("eff_" + this.effectIdA);
                                            attachEffect(this.stage, loadSprite, 1, targetActor);
                                            if (i == 0) {
                                                this.pendingEffect = loadSprite;
                                            }
                                        }
                                        if (this.hasEffectB()) {
                                            final Sprite loadSprite2 = Sprite.loadSprite("eff_" + this.effectIdB);
                                            attachEffect(this.stage, loadSprite2, 1, targetActor);
                                            if (i == 0 && this.pendingEffect == null) {
                                                this.pendingEffect = loadSprite2;
                                            }
                                        }
                                    }
                                }
                                this.phase = 4;
                                return;
                            }
                            break;
                        }
                        case 4: {
                            // Variant 20 does not wait for the hit effect; every variant waits
                            // while the attacker's own animation is still repeating.
                            boolean done = isEffectDone(this.pendingEffect);
                            if (this.actionCode == 20) {
                                done = true;
                            }
                            final Animation animation2;
                            if ((animation2 = this.unitA.leftItem.getAnimation()) != null && animation2.repeats > 0) {
                                done = false;
                            }
                            else if (this.actionCode == 20) {
                                this.unitA.leftItem.playAnimation(8, 1);
                            }
                            else {
                                this.unitA.leftItem.playAnimation(4, -1);
                            }
                            // Linked actions are released once the hit has played, before the
                            // attacker's return walk.
                            if (done) {
                                this.timer = 0;
                                this.setMode((byte)2);
                                this.phase = 5;
                                return;
                            }
                            break;
                        }
                        case 5: {
                            boolean arrived = true;
                            // Only variant 20 walks back to the stored posX/posY; the others go
                            // straight to the idle loop (animation 4) and phase 6.
                            if (this.actionCode == 20) {
                                final int posX = this.posX;
                                final int posY = this.posY;
                                this.unitA.leftItem.offsetX = (short)MathUtil.approach(this.unitA.leftItem.offsetX, posX, true);
                                this.unitA.leftItem.offsetY = (short)MathUtil.approach(this.unitA.leftItem.offsetY, posY, true);
                                if (this.unitA.leftItem.offsetX != posX || this.unitA.leftItem.offsetY != posY) {
                                    arrived = false;
                                }
                            }
                            if (this.actionCode != 20) {
                                this.unitA.leftItem.playAnimation(4, -1);
                                this.phase = 6;
                                this.timer = 0;
                                return;
                            }
                            if (arrived) {
                                this.unitA.leftItem.playAnimation(4, -1);
                                this.phase = 6;
                                this.timer = 0;
                                return;
                            }
                            break;
                        }
                        case 6: {
                            // Together with the increment at the top of update, timer rises by 2
                            // per frame after the reset in phase 5, so 6 is reached on the third
                            // frame.
                            ++this.timer;
                            if (this.timer < 6) {
                                break;
                            }
                            // Finishes once the tracked hit effect has stopped running, or at once
                            // when no effect was attached.
                            if (this.pendingEffect == null || !this.pendingEffect.isRunning()) {
                                this.finished = true;
                                return;
                            }
                            break;
                        }
                    }
                    break dispatch;
                }
                // Run-out: show the actor with a row-split overlay, wait four frames, then dash
                // off screen with speed rising each frame before hiding and resetting.
                case 6: {
                    switch (this.phase) {
                        case 0: {
                            this.actorA.leftItem.setVisible(true);
                            createOverlay(this.stage, HudRenderer.buttonIcons[5], this.actorA, (byte)0);
                            this.counter = 0;
                            this.phase = 1;
                            return;
                        }
                        case 1: {
                            ++this.counter;
                            if (this.counter >= 4) {
                                this.actorA.leftItem.playAnimation(8, 1);
                                this.phase = 2;
                                // Timer is seeded at 2 and the top-of-update increment runs before
                                // each move. The steps are therefore 3, 7, 15, 31..., because the
                                // value is doubled after each move.
                                this.timer = 2;
                                return;
                            }
                            break;
                        }
                        case 2: {
                            if (this.reverse) {
                                this.actorA.leftItem.offsetX -= this.timer;
                                // Leftward runs end past -50 and rightward runs past the screen
                                // width plus 50, so the sprite is fully off screen before phase 6.
                                if (this.actorA.leftItem.offsetX <= -50) {
                                    this.phase = 6;
                                }
                            }
                            else {
                                this.actorA.leftItem.offsetX += this.timer;
                                if (this.actorA.leftItem.offsetX >= HudRenderer.screenWidth + 50) {
                                    this.phase = 6;
                                }
                            }
                            this.timer <<= 1;
                            break;
                        }
                        case 6: {
                            // Reset for later use: hidden, back at the captured position, idle
                            // loop, and unlocked.
                            this.actorA.leftItem.setVisible(false);
                            this.actorA.leftItem.offsetX = (short)this.posX;
                            this.actorA.leftItem.offsetY = (short)this.posY;
                            this.actorA.leftItem.playAnimation(4, -1);
                            this.actorA.leftItem.setLocked(false);
                            this.finished = true;
                            return;
                        }
                    }
                    break;
                }
                case 7: {
                    this.target.leftItem.setVisible(true);
                    this.finished = true;
                    return;
                }
                case 9: {
                    // A repeat count of zero or less skips all phases, so the target's offset is
                    // left as it is.
                    if (this.effectCount <= 0) {
                        this.finished = true;
                        return;
                    }
                    switch (this.phase) {
                        case 0: {
                            this.target.leftItem.playAnimation(this.effectTypeA, this.effectCount);
                            this.effectRef = this.target.leftItem.getAnimation();
                            // During the play the sprite is shifted horizontally by offsetX from
                            // its captured home position; phase 6 moves it back.
                            this.target.leftItem.setOffset(this.posX + this.offsetX, this.posY);
                            this.phase = 1;
                            return;
                        }
                        case 1: {
                            final Animation animation3;
                            // When another animation has taken over the sprite, that one is left
                            // alone: effectTypeB is not started and the action wraps up.
                            if ((animation3 = this.target.leftItem.getAnimation()) != this.effectRef) {
                                this.applyEffect();
                                this.phase = 6;
                                return;
                            }
                            if (animation3 != null) {
                                if (animation3.repeats > 0) {
                                    break;
                                }
                                // -99 leaves whatever animation is current; any other value
                                // becomes the looping follow-up animation.
                                if (this.effectTypeB != -99) {
                                    this.target.leftItem.playAnimation(this.effectTypeB, -1);
                                }
                            }
                            this.applyEffect();
                            this.phase = 6;
                            return;
                        }
                        case 6: {
                            this.target.leftItem.setOffset(this.posX, this.posY);
                            this.finished = true;
                            return;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Empty or null messages post nothing. A non-empty speakerName is prepended as a coloured
     * "Name: " tag using the banner's colour 0.
     */
    private final void showMessage() {
        if (this.message != null && !"".equals(this.message)) {
            String s = this.message;
            if (this.speakerName != null && !this.speakerName.equals("")) {
                s = StyledText.colorTag(this.speakerName + ": ", MessageBanner.getMessageColor(0)) + this.message;
            }
            MessageBanner.postMessage('x', ".系.", s);
        }
    }

    /**
     * Does nothing unless the target is visible and lockEffect is set. The target sprite is then
     * hidden, and a clone of the scene's baseCursor playing animation 1 once is queued on the
     * target's effectList at its current position.
     */
    private void applyEffect() {
        if (!this.target.leftItem.isVisible()) {
            return;
        }
        if (!this.lockEffect) {
            return;
        }
        this.target.leftItem.setVisible(false);
        if (this.stage == null) {
            return;
        }
        final Sprite cursor;
        if ((cursor = Sprite.cloneSprite(this.stage.baseCursor)) == null) {
            return;
        }
        cursor.playAnimation(1, 1);
        cursor.setDirty(true);
        cursor.setOffset(this.target.leftItem.offsetX, this.target.leftItem.offsetY);
        this.target.effectList.addElement(cursor);
    }

    /**
     * Builds a type 9 animation action and returns null for a null target. The target's current
     * sprite offset is captured as home, and the int arguments are narrowed to byte, so values
     * outside -128..127 wrap.
     */
    public static BattleAction createMoveTo(final BattleScene stage, final MonsterModel target, final int effectTypeA, final int effectTypeB, final int effectCount, final int offsetX, final boolean lockEffect) {
        if (target == null) {
            return null;
        }
        final BattleAction battleAction;
        (battleAction = new BattleAction((byte)9)).stage = stage;
        battleAction.target = target;
        battleAction.effectTypeA = (byte)effectTypeA;
        battleAction.effectTypeB = (byte)effectTypeB;
        battleAction.effectCount = (byte)effectCount;
        battleAction.offsetX = offsetX;
        battleAction.lockEffect = lockEffect;
        battleAction.posX = target.leftItem.offsetX;
        battleAction.posY = target.leftItem.offsetY;
        stage.effects.addElement(battleAction);
        return battleAction;
    }

    /**
     * Builds a type 10 message action spoken by the actor at actorIndex. If that actor is missing,
     * the built action is dropped without being queued and null is returned.
     */
    public static BattleAction createMessage(final BattleScene stage, final int actorIndex, final String message) {
        final BattleAction battleAction;
        (battleAction = new BattleAction((byte)10)).stage = stage;
        final PlayerInfo actor;
        if ((actor = stage.getActor(actorIndex)) == null) {
            return null;
        }
        battleAction.speakerName = actor.name;
        battleAction.message = message;
        stage.effects.addElement(battleAction);
        return battleAction;
    }

    /**
     * Same as createMoveTo with no horizontal shift during the play.
     */
    public static BattleAction createMove(final BattleScene battleScene, final MonsterModel monsterModel, final int effectTypeA, final int effectTypeB, final int effectCount, final boolean lockEffect) {
        return createMoveTo(battleScene, monsterModel, effectTypeA, effectTypeB, effectCount, 0, lockEffect);
    }

    /**
     * The counter of 6 gives five displaced frames and one restoring frame; posX/posY capture the
     * rest position that is restored.
     */
    public static BattleAction createShake(final BattleScene stage, final MonsterModel actorB, final int intensity) {
        final BattleAction battleAction;
        (battleAction = new BattleAction((byte)8)).stage = stage;
        battleAction.actorB = actorB;
        battleAction.posX = actorB.leftItem.offsetX;
        battleAction.posY = actorB.leftItem.offsetY;
        battleAction.counter = 6;
        stage.effects.addElement(battleAction);
        return battleAction;
    }

    /**
     * Does nothing if the scene, monster, its sprite or the sprite to attach is null. Otherwise
     * the sprite is started, marked dirty, set to the given repeat count, placed on the monster's
     * sprite and mirrored for non-player-side monsters. The monster's effect list is created on
     * first use.
     */
    private static void attachEffect(final BattleScene battleScene, final Sprite sprite, final int repeats, final MonsterModel monsterModel) {
        if (battleScene == null) {
            return;
        }
        if (monsterModel == null) {
            return;
        }
        if (monsterModel.leftItem == null) {
            return;
        }
        if (sprite == null) {
            return;
        }
        if (monsterModel.effectList == null) {
            monsterModel.effectList = new Vector();
        }
        sprite.setRunning(true);
        sprite.setDirty(true);
        if (sprite.getAnimation() != null) {
            sprite.getAnimation().setRepeats(repeats);
        }
        sprite.setOffset(monsterModel.leftItem.offsetX, monsterModel.leftItem.offsetY);
        if (!BattleScene.isPlayerSide(monsterModel.monsterKind)) {
            sprite.setMirrored(true);
        }
        monsterModel.effectList.addElement(sprite);
    }

    /**
     * Scans actor indexes 0 through 19 and returns a clone of the first effect sprite in any
     * effect list whose name matches, or null when none does.
     */
    private static final Sprite findEffect(final BattleScene battleScene, final String name) {
        if (battleScene == null) {
            return null;
        }
        for (int i = 0; i < 20; ++i) {
            MonsterModel monsterModel;
            if ((monsterModel = battleScene.getActor(i)) != null && monsterModel.effectList != null) {
                for (int size = monsterModel.effectList.size(), j = 0; j < size; ++j) {
                    Sprite sprite;
                    if ((sprite = (Sprite)monsterModel.effectList.elementAt(j)) != null && sprite.name.equals(name)) {
                        return Sprite.cloneSprite(sprite);
                    }
                }
            }
        }
        return null;
    }

    /**
     * An effectId of -1 means no effect. Otherwise a clone of an already attached "eff_" sprite is
     * reused when one exists. A garbage collection is requested only on the fresh-load path, and
     * the sprite always plays once.
     */
    public static void playEffect(final BattleScene battleScene, final int effectId, final int count, final MonsterModel monsterModel) {
        if (battleScene == null) {
            return;
        }
        if (effectId == -1) {
            return;
        }
        final String string = "eff_" + effectId;
        Sprite loadSprite;
        // reuse an already loaded copy before loading from resources
        if ((loadSprite = findEffect(battleScene, string)) == null) {
            System.gc();
            loadSprite = Sprite.loadSprite(string);
        }
        attachEffect(battleScene, loadSprite, 1, monsterModel);
    }

    /**
     * Null sprite or null animation count as done. Otherwise it is done when repeats have run out,
     * or, when getHeight() is not negative, also when currentFrame equals that value.
     */
    private static final boolean isEffectDone(final Sprite sprite) {
        if (sprite == null) {
            return true;
        }
        final Animation animation;
        if ((animation = sprite.getAnimation()) == null) {
            return true;
        }
        final short height;
        if ((height = animation.getHeight()) >= 0) {
            if (animation.currentFrame == height) {
                return true;
            }
            if (animation.repeats <= 0) {
                return true;
            }
        }
        else if (animation.repeats <= 0) {
            return true;
        }
        return false;
    }

    private boolean hasEffectA() {
        return this.effectIdA > 0;
    }

    private boolean hasEffectB() {
        return this.effectIdB > 0;
    }

    /**
     * Mode 2 sets every linked action active. Nothing here deactivates them again, and linked
     * actions released more than once are unaffected.
     */
    private void setMode(final byte mode) {
        this.mode = mode;
        if (this.mode == 2 && this.linked != null) {
            for (int i = 0; i < this.linked.size(); ++i) {
                ((BattleAction)this.linked.elementAt(i)).active = true;
            }
        }
    }

    /**
     * Null is ignored. The given action is switched off at once and stays idle until this action
     * reaches mode 2 or the scene's actionPhase flag is set. Duplicates are kept.
     */
    public final void addLinked(final BattleAction battleAction) {
        if (battleAction == null) {
            return;
        }
        if (this.linked == null) {
            this.linked = new Vector();
        }
        battleAction.active = false;
        this.linked.addElement(battleAction);
    }

    /**
     * The clip is read first so it can be restored after the per-strip clips. Without an overlay
     * image nothing is drawn and the clip is never changed.
     */
    public final void render(final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (this.overlayImage == null) {
            return;
        }
        int posX = this.posX;
        int posY = this.posY;
        int lineCount;
        int imageHeight;
        // Axis 0 anchors the image bottom-centre on posX/posY and draws one strip per pixel row.
        // Axis 1 uses the same anchor but draws one strip per pixel column.
        if (this.overlayAxis == 0) {
            posY -= (imageHeight = this.overlayImage.getHeight());
            posX -= this.overlayImage.getWidth() / 2;
            lineCount = imageHeight;
        }
        else if (this.overlayAxis == 1) {
            posX -= (lineCount = this.overlayImage.getWidth()) / 2;
            posY -= this.overlayImage.getHeight();
        }
        else {
            lineCount = 0;
        }
        // draw one-pixel strips, shifting alternate strips in opposite directions
        for (int i = 0; i < lineCount; ++i) {
            int drawX = posX;
            int drawY = posY;
            if (this.overlayAxis == 0) {
                graphics.setClip(clipX, drawY + i, clipWidth, 1);
            }
            else {
                graphics.setClip(drawX + i, clipY, 1, clipHeight);
            }
            // Even strips shift by -overlayOffset and odd strips by +overlayOffset. For example, a
            // 30x20 image at (100, 80) with offset 4 on axis 0 draws row 0 from x 81 and row 1
            // from x 89, with rows starting at y 60.
            if ((i & 0x1) == 0x0) {
                if (this.overlayAxis == 0) {
                    drawX -= this.overlayOffset;
                }
                else {
                    drawY -= this.overlayOffset;
                }
            }
            else if (this.overlayAxis == 0) {
                drawX += this.overlayOffset;
            }
            else {
                drawY += this.overlayOffset;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so drawX/drawY are the image's top-left
            // corner.
            graphics.drawImage(this.overlayImage, drawX, drawY, 20);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The position comes from the monster's sprite raised by 34 pixels, or (0, 0) without a
     * monster. A null image returns null and queues nothing. Example: a 30-pixel-wide image on
     * axis 0 gives overlayRange 10.
     */
    public static BattleAction createOverlay(final BattleScene battleScene, final Image image, final MonsterModel monsterModel, final byte axis) {
        short offsetX = 0;
        int offsetY = 0;
        if (monsterModel != null && monsterModel.leftItem != null) {
            offsetX = monsterModel.leftItem.offsetX;
            offsetY = monsterModel.leftItem.offsetY - 40 + 6;
        }
        if (image == null) {
            return null;
        }
        final BattleAction battleAction;
        (battleAction = new BattleAction((byte)3)).stage = battleScene;
        battleAction.posX = offsetX;
        battleAction.posY = offsetY;
        battleAction.overlayAxis = axis;
        if (axis == 0) {
            battleAction.overlayRange = image.getWidth() / 3;
        }
        else {
            battleAction.overlayRange = image.getHeight() / 2;
        }
        battleAction.overlayImage = image;
        battleAction.overlayOffset = 0;
        battleScene.effects.addElement(battleAction);
        return battleAction;
    }

    /**
     * The start, end and delta are stored together, and the monster, if any, is remembered as
     * pullUnit so the first update applies the delta to its strFromItem.
     */
    public static BattleAction createPull(final BattleScene battleScene, final MonsterModel monsterModel, final int startValue, final int endValue, final int extraValue, final byte pullFlag) {
        short offsetX = 0;
        short offsetY = 0;
        if (monsterModel != null && monsterModel.leftItem != null) {
            offsetX = monsterModel.leftItem.offsetX;
            offsetY = monsterModel.leftItem.offsetY;
        }
        final BattleAction battleAction;
        (battleAction = new BattleAction((byte)2)).stage = battleScene;
        battleAction.posX = offsetX;
        battleAction.posY = offsetY;
        battleAction.pullFlag = pullFlag;
        battleAction.pathValues = new int[4];
        battleAction.pathValues[0] = startValue;
        battleAction.pathValues[1] = endValue;
        battleAction.pathValues[2] = extraValue;
        battleAction.pathValues[3] = endValue - startValue;
        battleAction.pullUnit = monsterModel;
        battleScene.effects.addElement(battleAction);
        return battleAction;
    }

    /**
     * The number is placed 24 pixels above the actor's sprite. Non-positive amounts use style 1
     * and drift -1 for player-side indexes or +1 otherwise; positive amounts use style 2 and no
     * drift. Only the magnitude is shown, and -Integer.MIN_VALUE stays negative.
     */
    public static BattleAction createDamageNumber(final BattleScene battleScene, int amount, final int actorIndex, final boolean boxed) {
        if (battleScene == null) {
            return null;
        }
        final MonsterModel actor;
        if ((actor = battleScene.getActor(actorIndex)) == null) {
            return null;
        }
        if (actor.leftItem == null) {
            return null;
        }
        final short offsetX = actor.leftItem.offsetX;
        final int offsetY = actor.leftItem.offsetY - 24;
        int direction;
        if (BattleScene.isPlayerSide((byte)actorIndex)) {
            direction = -1;
        }
        else {
            direction = 1;
        }
        int style = 1;
        if (amount > 0) {
            style = 2;
            direction = 0;
        }
        if (amount < 0) {
            amount = -amount;
        }
        final BattleAction battleAction;
        (battleAction = new BattleAction((byte)1)).stage = battleScene;
        battleAction.posX = offsetX;
        battleAction.posY = offsetY;
        battleAction.textStyle = style;
        battleAction.damageText = "" + amount;
        battleAction.moveValues = new int[3];
        battleAction.moveValues[0] = direction;
        battleAction.moveValues[1] = -3;
        // The boxed form adds the box icon, removes the drift and starts with a softer lift of -2
        // instead of -3.
        if (boxed) {
            battleAction.textImage = HudRenderer.boxIcon;
            battleAction.moveValues[0] = 0;
            battleAction.moveValues[1] = -2;
        }
        battleScene.effects.addElement(battleAction);
        return battleAction;
    }
}
