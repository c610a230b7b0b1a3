/*
 * Keeps up to twenty battle actors in fixed screen cells, turns queued groups of Control records
 * into BattleAction animations, advances them once per frame and draws the battle field. The
 * constructor lays out the cells and then loads each actor's sprites into the slot given by its
 * monsterKind. update() advances actor effect sprites, actorActions and effects. When nothing is
 * left running and a group is waiting, it pops that group, snapshots each actor's strFromItem into
 * lastHp and builds actor and target actions through makeActorAction and makeTargetAction. paint()
 * draws in a fixed order and shows the cursor, range markers and countdown only while the finished
 * flag that update() maintains is true.
 */
package battle;

import game.Battle;
import game.Control;
import game.GameCanvas;
import game.GameWorld;
import game.HudRenderer;
import game.Log;
import game.MonsterModel;
import game.PlayerInfo;
import game.map.GameMap;

import anim.Sprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Callers feed it groups through setActionQueue, call update() once per frame, then call paint();
 * isFinished() tells them when every animation has run out.
 */
public final class BattleScene {
    /**
     * Size of both the actors and cellPositions arrays; getActor and getCellPosition treat any
     * index outside 0..19 as empty.
     */
    public static final int MAX_BATTLE_ACTOR = 20;
    /**
     * Slots below this value count as player side in isPlayerSide, and layoutCells switches to the
     * right-hand column after filling cell 9.
     */
    private static final int BATTLE_ACTOR_GROUP = 10;
    /**
     * Added to the half-width for the countdown's x and also used as its y, so the number sits at
     * the top centre.
     */
    private static final int TURN_COUNT_DRAW_Y = 0;
    /**
     * Used as the plain value 1 in several roles: the bit test in makeTargetAction, the y index of
     * cellPositions, the minimum width of a non-empty bar and a number style.
     */
    private static final int TRUE_BYTE = 1;
    private static final short ZERO_SHORT = 0;
    /**
     * drawActorLayer gives odd slots below 10 layer 2, even slots below 10 layer 1, even slots
     * from 10 up layer 3 and odd slots from 10 up this layer 4; paint draws the layers in the
     * order 2, 1, 3, 4.
     */
    private static final int BATTLE_LAYER_MONSTER = 2;
    private static final int BATTLE_LAYER_STEP = 3;
    private static final int BATTLE_LAYER_MONSTER_FRONT = 4;
    /**
     * Side codes; SIDE_PLAYER also serves as render layer 1 in paint, and SIDE_ENEMY is compared
     * with Battle.getSide to choose the direction of a reaction offset.
     */
    public static final byte SIDE_PLAYER = 1;
    public static final byte SIDE_ENEMY = 2;
    /**
     * Top edge of the battle field; the constructor also keeps BATTLE_CLIENT_HEIGHT pixels free
     * below it.
     */
    public static final int BATTLE_CLIENT_Y = 40;
    private static final int BATTLE_CLIENT_HEIGHT = 20;
    /**
     * Bar geometry: a 30 by 7 outer box, a 28 by 5 background one pixel in, and a 26 by 3 track
     * two pixels in.
     */
    private static final int STATUS_BAR_WIDTH = 30;
    private static final int STATUS_BAR_HEIGHT = 7;
    private static final int HP_BAR_OFFSET_Y = 3;
    /**
     * The HP colour fills the gauge, the status colour is used for the actor name under the
     * cursor, the body colour is the outer border, the background colour is the second layer, and
     * the text colour fills the empty track.
     */
    private static final int STATUS_BAR_COLOR_HP = 16765737;
    private static final int STATUS_BAR_COLOR_STATUS = 13757398;
    private static final int STATUS_BAR_COLOR_BODY = 15917285;
    private static final int STATUS_BAR_COLOR_BACKGROUND = 4063534;
    private static final int STATUS_BAR_COLOR_TEXT = 9519695;

    /**
     * Indexed by each actor's monsterKind rather than by its position in the constructor's input
     * array.
     */
    private MonsterModel[] actors = new MonsterModel[MAX_BATTLE_ACTOR];
    /**
     * BattleActions that update() advances and paint() draws; unlike actorActions, they don't
     * clear actionPhase.
     */
    public Vector effects = new Vector();
    /**
     * Actor-level BattleActions; while any exist, update() leaves actionPhase false, which keeps
     * the countdown hidden.
     */
    public Vector actorActions = new Vector();
    private int width;
    private int height;
    private boolean cursorVisible;
    /**
     * Enables the okIcon marker that drawActor places above actors whose bit is set in the
     * battle's escapeCount.
     */
    private boolean showOverlay = false;
    /**
     * When true, paint draws the gauge and status icons for every slot and leaves out the gauge
     * and name under the cursor.
     */
    private boolean infoHidden = false;
    private boolean showTurnCount = true;
    /**
     * Cell index where the cursor is drawn; out-of-range values put it at 0,0 through
     * getCellPosition.
     */
    private int cursorIndex;
    /**
     * Cell indices marked with the range sprite while the cursor is visible and the scene is
     * finished.
     */
    private byte[] rangeCells;
    /**
     * True selects cursorSprite (animation 0), false selects cursorAltSprite (animation 3).
     */
    private boolean useAltCursor = true;
    /**
     * True only after an update() that found no effect sprite, actor action or effect still
     * present and started no new group; it starts true.
     */
    private boolean finished = true;
    /**
     * Set true at the start of each update() and cleared when any actor action is present; paint
     * shows the countdown only while it stays true.
     */
    boolean actionPhase;
    /**
     * Counts of effect sprites, actor actions and effects advanced during the most recent
     * update(); each update() resets them to zero.
     */
    private int actorUpdates = 0;
    private int pendingUpdates = 0;
    private int effectUpdates = 0;
    /**
     * A Vector of groups, each itself a Vector of Control records; update() takes element 0 each
     * time the scene goes idle.
     */
    private Vector actionQueue = new Vector();
    /**
     * Per-slot running value that update() seeds from strFromItem when a group starts;
     * makeTargetAction adds each HP change to it, so it must be set before any target action is
     * built.
     */
    private short[] lastHp = null;
    private GameMap background;
    /**
     * Set true in the constructor and never changed here, so the tiled frame is always drawn.
     */
    private boolean drawFrame;
    /**
     * The "cur" sprite template; the cursor, the alternate cursor, the range marker and each
     * actor's rightItem are clones with different animations.
     */
    public Sprite baseCursor;
    private Sprite cursorSprite;
    private Sprite cursorAltSprite;
    private Sprite rangeSprite;
    /**
     * For each cell, [0] holds x and [1] holds y, as filled by layoutCells.
     */
    private short[][] cellPositions = new short[MAX_BATTLE_ACTOR][2];

    /**
     * Returns null both for an index outside 0..19 and for an empty slot.
     */
    public final MonsterModel getActor(int idx) {
        if (idx < 0 || idx >= MAX_BATTLE_ACTOR)
            return null;
        return actors[idx];
    }

    /**
     * Sizes the scene to the HUD's screen dimensions.
     */
    public BattleScene(MonsterModel[] actorModels, GameMap map) {
        this(HudRenderer.screenWidth, HudRenderer.screenHeight, actorModels, map);
    }

    /**
     * Works out the field height, clamps it and derives a perspective lift, then lays out cells
     * and loads sprites. For a height of 320: battleHeight = 320 - 40 - 20 = 260, steps = 60 / 5 =
     * 12, battleHeight stays 260, and the lift of 60 is capped at 12. For a height of 272: 212
     * gives 2 steps, so battleHeight = 210 and the lift is 10. At 250 the field is 190 high and
     * has no lift.
     */
    private BattleScene(int width, int height, MonsterModel[] actorModels, GameMap map) {
        final int topOffset = 0;
        final int battleTopY = BATTLE_CLIENT_Y;
        int battleHeight = height - battleTopY - BATTLE_CLIENT_HEIGHT;
        int perspectiveLift = 0;
        if (battleHeight > 200) {
            // extra height is used in steps of 5, at most 15 steps
            int steps = (battleHeight - 200) / 5;
            if (steps < 0) {
                steps = 0;
            }
            if (steps >= 15) {
                steps = 15;
            }
            // The cap of 15 steps limits the field to 275 pixels, however tall the screen is.
            battleHeight = 200 + steps * 5;
            perspectiveLift = battleHeight - 200;
            if (perspectiveLift >= 12) {
                perspectiveLift = 12;
            }
        }
        this.width = width;
        this.height = height;
        // Must run before the actor loop, because every sprite offset below is read from
        // cellPositions.
        layoutCells(topOffset, battleTopY, width, battleHeight, perspectiveLift);
        // Each clone gets its own animation, 0 for the cursor, 3 for the alternate cursor and 4
        // for the range marker, so all three can run side by side.
        this.baseCursor = Sprite.loadSprite("cur");
        this.cursorSprite = Sprite.cloneSprite(this.baseCursor);
        this.cursorSprite.selectAnimation(0);
        this.cursorAltSprite = Sprite.cloneSprite(this.baseCursor);
        this.cursorAltSprite.selectAnimation(3);
        this.rangeSprite = Sprite.cloneSprite(this.baseCursor);
        this.rangeSprite.selectAnimation(4);
        this.cursorVisible = false;
        this.drawFrame = true;
        this.background = map;
        // With no models, the scene still has its cells and cursor sprites and simply holds no
        // actors.
        if (actorModels == null)
            return;
        for (int i = 0; i < actorModels.length; i++) {
            final MonsterModel actor;
            if (actorModels[i] == null) {
                continue;
            }
            final byte monsterIndex = actorModels[i].monsterKind;
            // Entries whose kind falls outside 0..19 are dropped; a later entry with the same kind
            // replaces an earlier one in the slot.
            if ((actor = actorModels[i]) == null
                    || (monsterIndex < 0 || monsterIndex >= MAX_BATTLE_ACTOR)) {
                continue;
            }
            this.actors[monsterIndex] = actor;
            // Attribute 2 acts as the HP cap here. Only an actor at or above the cap is clamped,
            // and only then is strFromItem, the value the gauges and lastHp read, reset to match
            // hp.
            final int maxHp = actor.getAttribute((byte) 2);
            if (actor.hp >= maxHp) {
                actor.hp = (short) maxHp;
                actor.strFromItem = actor.hp;
            }
            // A fresh list for every actor; update() and drawActor iterate it for any actor that
            // has a leftItem.
            actor.effectList = new Vector();
            actor.monsterKind = monsterIndex;
            System.gc();
            // Sprite data is cached under the spriteId boxed as a Short. If the NPC loader returns
            // null, an uncached empty-named sprite is tried. flippable follows attackType 1 and is
            // later copied into canRetreat by createActorAnime.
            if (actor.hasSprite()) {
                final Short spriteKey = new Short((short) actor.spriteId);
                final byte[] data = (byte[]) GameWorld.spriteData.get(spriteKey);
                final byte[][] frames = (byte[][]) GameWorld.spriteFrames
                        .get(spriteKey);
                final byte[][] frameSets = (byte[][]) GameWorld.spriteFrameSets
                        .get(spriteKey);
                actor.leftItem = Sprite.loadNpcSprite(actor.spriteId, data,
                        frameSets, frames);
                if (actor.leftItem == null) {
                    actor.leftItem = Sprite.loadSpriteUncached("");
                }
                if (actor.leftItem != null) {
                    if (actor.attackType == 1) {
                        actor.leftItem.flippable = true;
                    } else {
                        actor.leftItem.flippable = false;
                    }
                }
            } else {
                actor.leftItem = actor.buildSprite(true);
            }
            // rightItem loops animation 2 forever; drawActor shows it only once the body sprite is
            // invisible and hp is zero or less.
            actor.rightItem = Sprite.cloneSprite(this.baseCursor);
            actor.rightItem.playAnimation(2, -1);
            // Sprites for slots below 10 are mirrored, so the left column faces right.
            if (isPlayerSide(monsterIndex)) {
                if (actor.leftItem != null) {
                    actor.leftItem.setMirrored(true);
                }
                actor.rightItem.setMirrored(true);
            }
            // drawActor draws every sprite at a zero offset, so the offsets set here are the
            // on-screen positions.
            if (actor.leftItem != null) {
                actor.leftItem.setOffset(getCellPosition(monsterIndex, 0),
                        getCellPosition(monsterIndex, 1));
            }
            actor.rightItem.setOffset(getCellPosition(monsterIndex, 0), getCellPosition(monsterIndex, 1));
        }
    }

    /**
     * Drops each actor's sprites and effect list. After this, update() and drawActor skip every
     * actor because leftItem is null, but the actors stay in their slots.
     */
    public final void releaseSprites() {
        if (this.actors == null)
            return;
        for (int i = 0; i < MAX_BATTLE_ACTOR; i++) {
            final MonsterModel actor;
            if ((actor = this.getActor(i)) != null) {
                actor.leftItem = null;
                actor.rightItem = null;
                actor.effectList = null;
            }
        }
        System.gc();
    }

    public final void setShowTurnCount(boolean value) {
        this.showTurnCount = value;
    }

    public final void setCursorVisible(boolean value) {
        this.cursorVisible = value;
    }

    public final void setShowOverlay(boolean value) {
        this.showOverlay = value;
    }

    public final void setInfoHidden(boolean value) {
        this.infoHidden = value;
    }

    public final void setCursorIndex(int value) {
        this.cursorIndex = value;
    }

    public final void setRangeCells(byte[] cells) {
        this.rangeCells = cells;
    }

    public final void setUseAltCursor(boolean value) {
        this.useAltCursor = value;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Advances everything in three backward passes, so removing a finished item never skips the
     * next one. Any item seen clears finished, even one that ends on this call, so a new group
     * starts no earlier than the following idle update(). Once idle with a group waiting, it
     * builds that group's actions and leaves finished false.
     */
    public final void update() {
        this.actorUpdates = 0;
        this.pendingUpdates = 0;
        this.effectUpdates = 0;
        this.finished = true;
        this.actionPhase = true;
        for (int i = 0; i < MAX_BATTLE_ACTOR; i++) {
            final MonsterModel actor;
            // Actors without a body sprite are skipped, which covers both failed loads and actors
            // after releaseSprites.
            if ((actor = this.actors[i]) == null
                    || actor.leftItem == null) {
                continue;
            }
            actor.leftItem.update();
            for (int j = actor.effectList.size() - 1; j >= 0; j--) {
                this.finished = false;
                final Sprite effectSprite;
                (effectSprite = (Sprite) actor.effectList
                        .elementAt(j)).update();
                if (!effectSprite.isRunning()) {
                    actor.effectList.removeElement(effectSprite);
                }
                this.actorUpdates++;
            }
        }
        // Any actor action present clears actionPhase, which hides the turn countdown until every
        // action has finished.
        for (int i = this.actorActions.size() - 1; i >= 0; i--) {
            final BattleAction action;
            if ((action = (BattleAction) this.actorActions
                    .elementAt(i)) != null) {
                this.finished = false;
                this.actionPhase = false;
                action.update();
                if (action.getFinished()) {
                    this.actorActions.removeElement(action);
                }
                this.pendingUpdates++;
            }
        }
        for (int i = this.effects.size() - 1; i >= 0; i--) {
            final BattleAction effect;
            if ((effect = (BattleAction) this.effects
                    .elementAt(i)) != null) {
                this.finished = false;
                effect.update();
                if (effect.getFinished()) {
                    this.effects.removeElement(effect);
                }
                this.effectUpdates++;
            }
        }
        // once everything is idle, start the next queued group of controls
        if (this.actionQueue == null || this.actionQueue.size() == 0
                || !this.finished) {
            return;
        }
        // Empty slots stay 0. Every target entry in the group then chains from this snapshot, so
        // two hits on one actor see the first hit's result as the second hit's start.
        this.lastHp = new short[this.actors.length];
        for (int i = 0; i < this.lastHp.length; i++) {
            final MonsterModel actor;
            if ((actor = this.getActor(i)) != null) {
                this.lastHp[i] = actor.strFromItem;
            }
        }
        // Exactly one group is consumed for each idle update().
        final Vector controls = (Vector) this.actionQueue.elementAt(0);
        this.actionQueue.removeElementAt(0);
        int remainingTargets = 0;
        Control actorControl = null;
        Vector targetControls = null;
        int delay = 0;
        final int controlCount = controls.size();
        // Shared by target entries that have no pending actor; makeActorAction counts its own
        // targets in a separate array.
        final byte[] targetCounts = new byte[MAX_BATTLE_ACTOR];
        for (int i = 0; i < controlCount; i++) {
            final Control control;
            if ((control = (Control) controls.elementAt(i)) == null) {
                continue;
            }
            // Type 70 opens an actor entry whose flag says how many of the following type-71
            // entries belong to it; once that many arrive, the actor action is built and the next
            // one is delayed 11 more. For [70 flag 2, 71, 71, 70 flag 1, 71], the first actor gets
            // delay 0 and two targets, the second delay 11 and one. A type 71 with no pending
            // count becomes a standalone target action. Other types are ignored.
            switch (control.type) {
                case 70: {
                    actorControl = control;
                    remainingTargets = actorControl.flag;
                    targetControls = new Vector();
                    // A lone actor entry with no targets still plays. An entry whose listed
                    // targets don't all arrive in the group produces no action.
                    if (controlCount == 1) {
                        this.makeActorAction(actorControl, new Vector(), delay);
                    }
                    break;
                }
                case 71: {
                    if (remainingTargets <= 0) {
                        this.makeTargetAction(null, control, targetCounts);
                        break;
                    }
                    remainingTargets--;
                    targetControls.addElement(control);
                    if (remainingTargets == 0) {
                        this.makeActorAction(actorControl, targetControls, delay);
                        delay += 11;
                    }
                    break;
                }
            }
        }
        // Keeps the cursor and countdown hidden until the new actions have run, even if none were
        // built.
        this.finished = false;
    }

    /**
     * A null argument keeps the current queue. The caller's Vector itself is held, so consumed
     * groups are removed from that object.
     */
    public final void setActionQueue(Vector actions) {
        if (actions == null) {
            return;
        }
        this.actionQueue = actions;
    }

    /**
     * Builds the actor-side animation for one group code. Codes 1, 3 and 4 make a full attack
     * action with linked target reactions. Codes 2 and 6 make an overlay icon plus a move, code 5
     * a turn action and code 7 a shake with an optional message. Only codes 1, 3 and 4 use
     * targetControls and baseDelay.
     */
    private final void makeActorAction(Control actorControl,
                                       Vector targetControls,
                                       int baseDelay) {
        if (actorControl == null) {
            return;
        }
        BattleAction actorAnime = null;
        switch (actorControl.group) {
            case 2: {
                final MonsterModel actor;
                actorAnime = BattleAction.createOverlay(this, HudRenderer.buttonIcons[1],
                        actor = getActor(actorControl.kind), (byte) 1);
                actorAnime = BattleAction.createMove(this, actor, 14, -99, 1, false);
            }
            break;
            case 5: {
                // If the slot is empty, no turn action is queued.
                final byte player = actorControl.kind;
                final BattleAction turnAnime;
                (turnAnime = new BattleAction((byte) 6)).stage = this;
                turnAnime.actorA = (turnAnime.stage == null)
                        ? null
                        : turnAnime.stage.getActor(player);
                actorAnime = (turnAnime.actorA == null) ? null : queueTurnAction(turnAnime, player);
            }
            break;
            case 6: {
                final MonsterModel actor;
                actorAnime = BattleAction.createOverlay(this, HudRenderer.buttonIcons[5],
                        actor = getActor(actorControl.kind), (byte) 1);
                actorAnime = BattleAction.createMove(this, actor, 8, 4, 20, false);
            }
            break;
            case 7: {
                actorAnime = BattleAction
                        .createShake(this,
                                getActor(actorControl.kind), 6);
                if (actorControl.text != null) {
                    actorAnime = BattleAction.createMessage(this,
                            actorControl.kind, actorControl.text);
                }
            }
            break;
            case 1:
            case 3:
            case 4: {
                // kind is the acting slot, amount a target kind that Battle resolves into cell
                // indices, arg1 the action code, and arg2 and arg3 two effect ids.
                final byte actorIndex = actorControl.kind;
                final byte targetKind = actorControl.amount;
                final short actionCode = actorControl.arg1;
                final short effectIdA = actorControl.arg2;
                final short effectIdB = actorControl.arg3;
                final byte[] targetIds = Battle
                        .getTargetPositions(targetKind);
                // Null comes back when the actor slot is empty or the target list is null or
                // empty; in that case no target reactions are built.
                if ((actorAnime = this.createActorAnime(actorIndex, actionCode, effectIdA, effectIdB,
                        targetIds)) == null) {
                    Log.logError("makeBattleActorAction() Error: actorAnime is null!");
                    break;
                }
                final PlayerInfo actorModel;
                if ((actorModel = this.getActor(actorIndex)) == null) {
                    Log.logError(
                            "makeBattleActorAction() Error: actorModel is null! actor="
                                    + actorIndex);
                    break;
                }
                // Text is shown as a message credited to the actor's name.
                if (actorControl.text != null) {
                    actorAnime.speakerName = actorModel.name;
                    actorAnime.message = actorControl.text;
                }
                actorAnime.delay = baseDelay;
                if (targetControls != null) {
                    // A fresh count per actor entry, so damage-number stacking restarts for each
                    // attacker.
                    final byte[] targetCounts = new byte[MAX_BATTLE_ACTOR];
                    for (int i = 0; i < targetControls.size(); i++) {
                        final Control targetControl;
                        if ((targetControl = (Control) targetControls
                                .elementAt(i)) == null) {
                            continue;
                        }
                        this.makeTargetAction(actorAnime, targetControl, targetCounts);
                    }
                }
            }
            break;
        }
    }

    /**
     * Creates a type-5 action that update() will advance, or returns null without queuing
     * anything. The actor must have a body sprite. Its sprite is moved back to the cell before the
     * action records that cell as its start.
     */
    private BattleAction createActorAnime(byte actorIndex, short actionCode, short effectIdA, short effectIdB,
                                          byte[] targetIds) {
        final BattleAction anime;
        (anime = new BattleAction((byte) 5)).stage = this;
        anime.unitA = this.getActor(actorIndex);
        if (anime.unitA == null) {
            return null;
        }
        if (targetIds == null) {
            return null;
        }
        if (targetIds.length <= 0) {
            return null;
        }
        anime.targetIds = targetIds;
        anime.actionCode = actionCode;
        anime.effectIdA = effectIdA;
        anime.effectIdB = effectIdB;
        anime.posX = this.getCellPosition(actorIndex, 0);
        anime.posY = this.getCellPosition(actorIndex, 1);
        anime.unitA.leftItem.setOffset(anime.posX, anime.posY);
        anime.canRetreat = anime.unitA.leftItem.flippable;
        this.actorActions.addElement(anime);
        return anime;
    }

    /**
     * Starts from the sprite's current offset rather than from the cell, and reverses for
     * player-side slots.
     */
    private BattleAction queueTurnAction(BattleAction anime, byte player) {
        anime.reverse = isPlayerSide(player);
        anime.posX = anime.actorA.leftItem.offsetX;
        anime.posY = anime.actorA.leftItem.offsetY;
        anime.stage.actorActions.addElement(anime);
        return anime;
    }

    /**
     * Unpacks one target record: amount is the target slot, the low seven bits of group are the
     * reaction and bit 7 is passed on to the move helpers. For example, group 0x8B gives reaction
     * 11 with the bit set. flag is the result type, and arg1, arg2 and arg3 are the amount, state
     * bits and an effect id. Each animation is linked to actorAnime when one is given; otherwise
     * it is created unlinked.
     */
    private final void makeTargetAction(BattleAction actorAnime,
                                        Control targetControl, byte[] targetCounts) {
        if (targetControl == null) {
            return;
        }
        final byte targetIndex = targetControl.amount;
        final byte reaction = (byte) (targetControl.group & 0x7F);
        final boolean highBit = ((byte) ((targetControl.group >> 7)
                & TRUE_BYTE)) == TRUE_BYTE;
        final byte resultType = targetControl.flag;
        final short amount = targetControl.arg1;
        final short stateFlags = targetControl.arg2;
        final short effectId = targetControl.arg3;
        final MonsterModel target;
        BattleAction anime;
        // A missing target is logged and isn't counted.
        if ((target = this.getActor(targetIndex)) == null) {
            Log.logError("makeBattleTargetAnime: Player = null. target=" + targetIndex);
            return;
        }
        // Counts the hits on each slot so that repeated damage numbers can be stacked.
        if (targetIndex >= 0 && targetIndex < targetCounts.length) {
            targetCounts[targetIndex]++;
        }
        if (effectId > 0) {
            BattleAction.playEffect(this, effectId, TRUE_BYTE,
                    target);
        }
        // Reaction 11 nudges the target by 3 pixels, negative for the player side and positive for
        // the enemy side, after showing icon 4 over it.
        if (reaction == 11) {
            int offset = -3;
            if (Battle.getSide(target) == SIDE_ENEMY) {
                offset = 3;
            }
            anime = BattleAction.createOverlay(this,
                    HudRenderer.buttonIcons[4], target,
                    (byte) 1);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
            anime = BattleAction.createMoveTo(this, target,
                    8, 4, 10, offset, highBit);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
        }
        // Reactions 2, 10, 13 and 15 each add a move and then the shared shake below; reaction 2
        // uses a different first argument from the other three.
        if (reaction == 2) {
            anime = BattleAction.createMove(this, target,
                    11, 4, 1, highBit);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
        }
        if (reaction == 10 || reaction == 13 || reaction == 15) {
            anime = BattleAction.createMove(this, target,
                    12, 4, 1, highBit);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
        }
        if (reaction == 10 || reaction == 13 || reaction == 15 || reaction == 2) {
            anime = BattleAction.createShake(this,
                    target, 6);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
        }
        // Reaction 16 queues a type-7 action into effects rather than actorActions.
        if (reaction == 16) {
            anime = this.createTargetEffect(targetIndex);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
        }
        // Result type 0 is an HP change. With a running value of 50, a cap of 80 and an amount of
        // -70, the stored value becomes -20 and the bar animates from 50 to 0 in loss mode. A
        // later +30 in the same group then starts from -20 and ends at 10.
        if (resultType == 0 && amount != 0) {
            final int maxHp = target.getAttribute((byte) 2);
            final short oldHp = this.lastHp[targetIndex];
            int newHp = oldHp + amount;
            // the tracked value keeps the unclamped sum; only the bar is clamped
            this.lastHp[targetIndex] = (short) newHp;
            if (newHp <= 0) {
                newHp = 0;
            } else if (newHp > maxHp) {
                newHp = maxHp;
            }
            anime = BattleAction.createPull(this,
                    target, oldHp, newHp, maxHp,
                    (amount > 0) ? ((byte) 0) : (byte) 1);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
            // Reaction 13 sets the damage number's boolean option.
            anime = BattleAction.createDamageNumber(this,
                    amount, targetIndex, reaction == 13);
            // stack numbers for repeated hits on the same target
            final int rise = -3 - 2 * (targetCounts[targetIndex] - 1);
            if (anime.moveValues != null) {
                anime.moveValues[1] = rise;
            }
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
        }
        // Results of any other type become formatted text, but only when both the amount and the
        // reaction are non-zero.
        if (resultType != 0 && amount != 0 && reaction != 0) {
            final String resultText = Log.formatResult(resultType, amount);
            anime = BattleAction.createMessage(this,
                    targetIndex, resultText);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
        }
        // The mask keeps bits 3 to 14, the same bits that drawStatusIcon maps to icon tiles by
        // subtracting 3.
        final short statusBits = (short) (stateFlags & 0x7FF8);
        String statusText = null;
        if (statusBits != 0) {
            statusText = Log.getText(16) + ": "
                    + PlayerInfo.describeFlags(statusBits);
        }
        if (statusText != null) {
            anime = BattleAction.createMessage(this,
                    targetIndex, statusText);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
        }
        if (targetControl.text != null) {
            anime = BattleAction.createMessage(this,
                    targetIndex, targetControl.text);
            if (actorAnime != null) {
                actorAnime.addLinked(anime);
            }
        }
    }

    /**
     * Queues a type-7 action on the target into effects; with an empty slot it returns null and
     * queues nothing.
     */
    private BattleAction createTargetEffect(int targetIndex) {
        BattleAction anime;
        (anime = new BattleAction((byte) 7)).stage = this;
        anime.target = (anime.stage == null) ? null : anime.stage.getActor(targetIndex);
        anime = (anime.target == null) ? null : queueEffect(anime);
        return anime;
    }

    private BattleAction queueEffect(BattleAction anime) {
        anime.stage.effects.addElement(anime);
        return anime;
    }

    /**
     * Draws in this order: map, frame tiles, status panel, range markers, actors by layer, locked
     * actors again, effects, per-actor status, cursor and countdown. Later steps overlap earlier
     * ones.
     */
    public final void paint(Graphics g) {
        if (this.background != null) {
            this.background.drawMap(g, false);
        }
        if (this.drawFrame) {
            HudRenderer.drawTiledImage(g, 0, 0, this.width,
                    this.height, HudRenderer.alphaIcon);
        }
        HudRenderer.drawStatusPanel(g, GameWorld.player, true);
        // Range markers need a visible cursor, an idle scene and a cell list; indices outside
        // 0..19 are drawn at 0,0.
        if (this.cursorVisible && this.finished
                && this.rangeCells != null) {
            final Sprite range;
            if ((range = this.rangeSprite) == null) {
                Log.logError("drawShadowRect() cur Range Select sprite is null!");
            } else {
                range.update();
                for (int i = 0; i < this.rangeCells.length; i++) {
                    range.draw(g, getCellPosition(this.rangeCells[i], 0),
                            getCellPosition(this.rangeCells[i], 1));
                }
            }
        }
        // Locked actors were already drawn by the layer pass and are drawn once more afterwards,
        // ordered by y, so they appear above the rest.
        final Vector lockedActors = new Vector();
        for (int i = 0; i < MAX_BATTLE_ACTOR; i++) {
            final MonsterModel actor;
            if ((actor = this.actors[i]) != null && actor.leftItem != null
                    && actor.leftItem.isLocked()) {
                lockedActors.addElement(actor);
            }
        }
        final Vector sortedActors = sortByY(lockedActors);
        // On the left the second cell of each pair is drawn before the first; on the right the
        // first is drawn before the second.
        this.drawActorLayer(g, BATTLE_LAYER_MONSTER);
        this.drawActorLayer(g, SIDE_PLAYER);
        this.drawActorLayer(g, BATTLE_LAYER_STEP);
        this.drawActorLayer(g, BATTLE_LAYER_MONSTER_FRONT);
        for (int i = 0; i < sortedActors.size(); i++) {
            this.drawActor(g, (MonsterModel) sortedActors.elementAt(i));
        }
        // Only active effects are drawn; each one's type chooses text, a moving bar or its own
        // render method.
        for (int i = 0; i < this.effects.size(); i++) {
            final BattleAction effect;
            if ((effect = (BattleAction) this.effects
                    .elementAt(i)) == null
                    || !effect.getActive()) {
                continue;
            }
            switch (effect.type) {
                case 1: {
                    if (effect.damageText == null) {
                        break;
                    }
                    // Text rises with moveValues[2]. A negative style draws a boxed string centred
                    // on posX with one pixel of padding; otherwise an optional image is drawn half
                    // a font height above, then the number bottom-centred.
                    final int textX = effect.posX;
                    final int textY = effect.posY
                            + effect.moveValues[2];
                    if (effect.textStyle < 0) {
                        final int textWidth = Log.font
                                .stringWidth(effect.damageText);
                        final int boxX = effect.posX
                                - (textWidth >> 1) - 1;
                        final int boxY = textY - Log.fontHeight;
                        g.setColor(3758425);
                        g.fillRect(boxX, boxY, textWidth + 2,
                                Log.fontHeight);
                        g.setColor(16776960);
                        g.drawString(effect.damageText, boxX + 1,
                                boxY, 0);
                        break;
                    }
                    if (effect.textImage != null) {
                        g.drawImage(
                                effect.textImage,
                                textX,
                                textY - Log.fontHeight / 2,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                    HudRenderer.drawNumber(g, effect.damageText,
                            textX, textY, effect.textStyle,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    break;
                }
                // pathValues holds the start value, end value and maximum. From 50 to 20 of 80,
                // the widths are 26*50/80 = 16 and 26*20/80 = 6. Loss mode draws 16 in one colour
                // and then 6 in HP colour, leaving the lost part visible; gain mode draws the end
                // width first and the start width over it. A maximum of 0 draws only the border
                // and background.
                case 2: {
                    int barX = effect.posX
                            - (STATUS_BAR_WIDTH >> 1);
                    int barY = effect.posY - HP_BAR_OFFSET_Y;
                    g.setColor(STATUS_BAR_COLOR_BODY);
                    g.fillRect(barX, barY, STATUS_BAR_WIDTH,
                            STATUS_BAR_HEIGHT);
                    barX++;
                    barY++;
                    g.setColor(STATUS_BAR_COLOR_BACKGROUND);
                    g.fillRect(barX, barY, STATUS_BAR_WIDTH - 2, 5);
                    barX++;
                    barY++;
                    if (effect.pathValues[2] != 0) {
                        int fromWidth = (STATUS_BAR_WIDTH - 4)
                                * effect.pathValues[0]
                                / effect.pathValues[2];
                        // A positive value that rounds to zero still shows one pixel; 1 out of 80
                        // gives 0 and is drawn as 1.
                        if (effect.pathValues[0] > 0 && fromWidth == 0) {
                            fromWidth = TRUE_BYTE;
                        }
                        int toWidth = (STATUS_BAR_WIDTH - 4)
                                * effect.pathValues[1]
                                / effect.pathValues[2];
                        if (effect.pathValues[1] > 0 && toWidth == 0) {
                            toWidth = TRUE_BYTE;
                        }
                        g.setColor(STATUS_BAR_COLOR_TEXT);
                        g.fillRect(barX, barY,
                                STATUS_BAR_WIDTH - 4, STATUS_BAR_HEIGHT - 4);
                        if (effect.barMode == 0) {
                            g.setColor(2723466);
                            g.fillRect(barX, barY, toWidth,
                                    STATUS_BAR_HEIGHT - 4);
                            g.setColor(STATUS_BAR_COLOR_HP);
                            g.fillRect(barX, barY, fromWidth,
                                    STATUS_BAR_HEIGHT - 4);
                        } else {
                            g.setColor(16733184);
                            g.fillRect(barX, barY, fromWidth,
                                    STATUS_BAR_HEIGHT - 4);
                            g.setColor(STATUS_BAR_COLOR_HP);
                            g.fillRect(barX, barY, toWidth,
                                    STATUS_BAR_HEIGHT - 4);
                        }
                    }
                    break;
                }
                case 3: {
                    effect.render(g);
                    break;
                }
            }
        }
        // The status icons draw through a narrowed clip, which drawActorStatus resets after each
        // actor.
        if (this.infoHidden) {
            for (byte i = 0; i < MAX_BATTLE_ACTOR; i++) {
                this.drawActorStatus(g, i);
            }
        }
        // The cursor sits 32 pixels above its cell. The gauge and name under it appear only when
        // info isn't hidden, the slot is filled and the actor lacks flag 1, and the gauge appears
        // only for a positive strFromItem.
        if (this.cursorVisible && this.finished) {
            Sprite cursor = this.cursorSprite;
            if (this.useAltCursor == false) {
                cursor = this.cursorAltSprite;
            }
            if (cursor == null) {
                Log.logError("drawCursor() cur sprite is null!");
            } else {
                cursor.update();
                final short cellX = this.getCellPosition(this.cursorIndex, 0);
                final short cellY = this.getCellPosition(this.cursorIndex, 1);
                cursor.draw(g, cellX,
                        cellY - 40 + 8);
                final MonsterModel actor;
                if (!this.infoHidden
                        && (actor = this.getActor(this.cursorIndex)) != null
                        && !actor.hasFlag2(1)) {
                    actor.getAttribute((byte) 2);
                    final int barX = cellX - (STATUS_BAR_WIDTH >> 1);
                    final int barY = cellY - HP_BAR_OFFSET_Y;
                    if (actor.strFromItem > 0) {
                        drawGauge(g, barX, barY,
                                STATUS_BAR_COLOR_HP, actor.strFromItem,
                                actor.getAttribute((byte) 2));
                    }
                    HudRenderer.drawOutlinedText(g,
                            30320,
                            STATUS_BAR_COLOR_STATUS, actor.name,
                            cellX,
                            barY + 5,
                            Graphics.TOP
                                    | Graphics.HCENTER);
                }
            }
        }
        final Battle battle;
        // Remaining milliseconds are rounded up to whole seconds: 2500 shows 3, 3000 shows 3 and
        // 500 shows 1. Values under 10 use style 1, larger ones style 2.
        if (this.actionPhase
                && this.finished
                && this.showTurnCount
                && (battle = (GameCanvas.battle)) != null) {
            final int remaining = battle.getRemainingTime(battle.round);
            if (remaining > 0) {
                int timeInSeconds = 0;
                if ((timeInSeconds = remaining / 1000) <= 0) {
                    timeInSeconds = 0;
                }
                if (remaining % 1000 != 0) {
                    timeInSeconds++;
                }
                int numberStyle = 2;
                if (timeInSeconds < 10) {
                    numberStyle = TRUE_BYTE;
                }
                HudRenderer.drawNumber(g,
                        String.valueOf(timeInSeconds),
                        TURN_COUNT_DRAW_Y + this.width / 2,
                        TURN_COUNT_DRAW_Y, numberStyle,
                        Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws a gauge 33 pixels above the cell, then two rows of icons 7 and 17 pixels below it, one
     * row for each getPendingBuffs kind, 10 pixels apart. It returns silently when the actor, the
     * icon sheet or the battle is missing, and restores the full-screen clip that drawStatusIcon
     * narrows.
     */
    private void drawActorStatus(Graphics g, byte actorIndex) {
        final MonsterModel actor;
        if ((actor = this.getActor(actorIndex)) == null) {
            return;
        }
        final Image icons;
        if ((icons = HudRenderer.selectIcon) == null) {
            return;
        }
        final Battle battle;
        if ((battle = GameCanvas.battle) == null) {
            return;
        }
        final int startX = this.getCellPosition(actorIndex, 0) - (STATUS_BAR_WIDTH >> 1);
        int drawY = this.getCellPosition(actorIndex, 1) - HP_BAR_OFFSET_Y - 30;
        if (actor.strFromItem > 0) {
            drawGauge(g, startX, drawY, STATUS_BAR_COLOR_HP,
                    actor.strFromItem, actor.getAttribute((byte) 2));
        }
        drawY = drawY + 7;
        int drawX = startX;
        final short[] upperIcons = battle.getPendingBuffs(actorIndex, (byte) 0);
        for (int i = 0; i < upperIcons.length; i++) {
            drawStatusIcon(g, drawX, drawY, upperIcons[i], icons);
            drawX += 10;
        }
        drawX = startX;
        drawY += 10;
        final short[] lowerIcons = battle.getPendingBuffs(actorIndex, (byte) 1);
        for (int i = 0; i < lowerIcons.length; i++) {
            drawStatusIcon(g, drawX, drawY, lowerIcons[i], icons);
            drawX += 10;
        }
        g.setClip(0, 0, HudRenderer.screenWidth,
                HudRenderer.screenHeight);
    }

    /**
     * Shifts the sheet so that one 10 by 10 tile lands inside the clip. Bit 5 gives tile 2, so the
     * sheet is drawn 20 pixels left; bit 10 gives tile 7, which is column 0 of row 1. When no bit
     * is set, or only bits 0 to 2 are set, the tile is negative and the sheet lands right of the
     * clip, so nothing shows. The clip is left narrowed.
     */
    private static final void drawStatusIcon(Graphics g, int drawX,
                                             int drawY, int status, Image icons) {
        if (icons == null) {
            return;
        }
        // the lowest set bit picks the tile in a 7-column icon sheet
        int tile = -1;
        for (int bit = 0; bit < 16; bit++) {
            if ((status & 1 << bit) == 0) {
                continue;
            }
            tile = bit - 3;
            break;
        }
        g.setClip(drawX, drawY, 10, 10);
        int imageX = drawX - 10 * (tile % 7);
        int imageY = drawY - 10 * (tile / 7);
        g.drawImage(icons, imageX, imageY, 0);
    }

    /**
     * The fill is value*26/maxValue, and maxValue must not be zero. For 3 of 100 that gives 0,
     * which is raised to 1. Values above the maximum aren't clamped.
     */
    private static void drawGauge(Graphics g, int drawX, int drawY,
                                  int color, int value, int maxValue) {
        g.setColor(STATUS_BAR_COLOR_BODY);
        g.fillRect(drawX, drawY, STATUS_BAR_WIDTH, STATUS_BAR_HEIGHT);
        drawX++;
        drawY++;
        g.setColor(STATUS_BAR_COLOR_BACKGROUND);
        g.fillRect(drawX, drawY, STATUS_BAR_WIDTH - 2,
                STATUS_BAR_HEIGHT - 2);
        drawX++;
        drawY++;
        int fillWidth = value * (STATUS_BAR_WIDTH - 4) / maxValue;
        if (value > 0 && fillWidth == 0) {
            fillWidth = TRUE_BYTE;
        }
        g.setColor(STATUS_BAR_COLOR_TEXT);
        g.fillRect(drawX, drawY, STATUS_BAR_WIDTH - 4,
                STATUS_BAR_HEIGHT - 4);
        g.setColor(color);
        g.fillRect(drawX, drawY, fillWidth, STATUS_BAR_HEIGHT - 4);
    }

    /**
     * The layer comes from the slot's parity and side, as described at the layer constants;
     * monsterKind equals the slot because the constructor stored each actor there.
     */
    private final void drawActorLayer(Graphics g, int renderLayer) {
        for (int i = 0; i < MAX_BATTLE_ACTOR; i++) {
            final MonsterModel actor;
            if ((actor = this.actors[i]) == null) {
                continue;
            }
            final byte slot;
            if (((((slot = actor.monsterKind) & 1) == 0)
                    ? (slot < BATTLE_ACTOR_GROUP ? 1 : 3)
                    : (slot < BATTLE_ACTOR_GROUP ? SIDE_ENEMY : 4)) != renderLayer) {
                continue;
            }
            this.drawActor(g, actor);
        }
    }

    /**
     * Sprites carry their own positions, so every draw uses a zero offset. The OK marker sits 40
     * pixels above the sprite and needs the overlay flag, a visible body and the actor's bit set
     * in the battle's escapeCount.
     */
    private final void drawActor(Graphics g, MonsterModel actor) {
        if (actor.leftItem == null) {
            return;
        }
        actor.leftItem.draw(g, ZERO_SHORT,
                ZERO_SHORT);
        if (!actor.leftItem.isVisible() && actor.hp <= 0) {
            actor.rightItem.draw(g, ZERO_SHORT,
                    ZERO_SHORT);
        }
        // Effect sprites are drawn from the newest back to the oldest, so the earliest one ends up
        // on top.
        for (int i = actor.effectList.size() - 1; i >= 0; i--) {
            final Sprite effectSprite;
            (effectSprite = (Sprite) actor.effectList.elementAt(i)).draw(g,
                    ZERO_SHORT, ZERO_SHORT);
        }
        if (!this.showOverlay) {
            return;
        }
        if (!actor.leftItem.isVisible()) {
            return;
        }
        if ((GameCanvas.battle != null)
                && (((GameCanvas.battle).escapeCount >> actor.monsterKind) & 1) == 1) {
            g.drawImage(HudRenderer.okIcon,
                    actor.leftItem.offsetX,
                    actor.leftItem.offsetY - 40,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * An insertion sort by sprite y, smallest first. An actor goes in only before a strictly
     * larger y, so actors with equal y keep their input order; y values of 50, 30 and 50 give 30,
     * then the first 50, then the second 50.
     */
    private static Vector sortByY(Vector visible) {
        final Vector sorted = new Vector(visible.size());
        for (int i = 0; i < visible.size(); i++) {
            final MonsterModel actor = (MonsterModel) visible
                    .elementAt(i);
            int pos;
            for (pos = 0; pos < sorted.size(); pos++) {
                final MonsterModel other = (MonsterModel) sorted
                        .elementAt(pos);
                if (actor.leftItem.offsetY < other.leftItem.offsetY) {
                    sorted.insertElementAt(actor, pos);
                    break;
                }
            }
            if (pos == sorted.size()) {
                sorted.addElement(actor);
            }
        }
        return sorted;
    }

    /**
     * axis 0 gives x and axis 1 gives y; any other axis is outside the inner array.
     */
    public final short getCellPosition(int index, int axis) {
        if (index < 0 || index >= MAX_BATTLE_ACTOR)
            return 0;
        return this.cellPositions[index][axis];
    }

    /**
     * Any index below 10, negative ones included, counts as player side.
     */
    public static boolean isPlayerSide(byte index) {
        final boolean playerSide;
        if (index < BATTLE_ACTOR_GROUP) {
            playerSide = true;
        } else {
            playerSide = false;
        }
        return playerSide;
    }

    // cells come in pairs per row; the first ten are on the left, the rest mirrored on the right
    private void layoutCells(int left, int topStart,
                             int fieldWidth, int fieldHeight, int battleTopOffset) {
        // For a width of 240: half is 120 and the margin is (120-54)/3 = 22. With a field height
        // of 260 and a lift of 12, rows are (260-12)/5 = 49 apart. Cell 0 is at (34, 89) and cell
        // 1 at (64, 101). Cell 10 is at 240-34-30 = 176 with y 101, and cell 11 at (206, 89).
        // Screens narrower than 108 get no margin.
        final int halfWidth = fieldWidth / 2;
        int margin = (halfWidth - 54) / 3;
        if (margin <= 0) {
            margin = 0;
        }
        // Rows sit 1 to 5 row heights below the top, so the cells shifted down by the lift reach
        // the bottom of the field.
        final int rowHeight = (fieldHeight - battleTopOffset) / 5;
        int row = 0;
        boolean isEnemySide = false;
        for (int cell = 0; cell < MAX_BATTLE_ACTOR; cell++) {
            int cellX = left + margin + 12;
            int cellY = topStart + rowHeight * (row + 1);
            if (isEnemySide) {
                cellX = left + fieldWidth - (margin + 12)
                        - 24 - 6;
                cellY += battleTopOffset;
            }
            this.cellPositions[cell][0] = (short) cellX;
            this.cellPositions[cell][TRUE_BYTE] = (short) cellY;
            // Each pass writes two cells, so the loop index advances twice.
            cell++;
            cellX = cellX + 30;
            final int pairY;
            // The lift shifts the centre-facing cell of each pair downward: the second cell on the
            // left, the first cell on the right.
            if (isEnemySide) {
                pairY = cellY - battleTopOffset;
            } else {
                pairY = cellY + battleTopOffset;
            }
            this.cellPositions[cell][0] = (short) cellX;
            this.cellPositions[cell][TRUE_BYTE] = (short) pairY;
            row++;
            // After cell 9 is written, the rows restart at the top for the enemy column.
            if (cell != BATTLE_ACTOR_GROUP - 1) {
                continue;
            }
            isEnemySide = true;
            row = 0;
        }
    }
}
