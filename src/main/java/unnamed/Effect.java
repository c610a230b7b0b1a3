/*
 * Runs short battle-scene effects that advance one frame per update call and render in draw;
 * isFinished reports completion. Each static factory builds an Effect of one type, fills that
 * type's fields and, except for a caption made without a scene, appends it to the scene's effects
 * vector. The kinds are a bouncing caption, an animating bar that also applies an HP change to its
 * unit, a row- or column-shifted image shake, a unit jitter, a slide-off-and-reset, a frame-range
 * playback on a unit's sprite, and a multi-state attack sequence that spawns and moves its own
 * sprites. Effects share state through each Unit's battleSprite offsets and itemList and through
 * the scene banner. A child added with addChild stays inactive until its parent enters phase 2 or
 * the scene reports animating.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The type byte picks the branch in both update and draw; a type that matches no case still counts
 * elapsed but otherwise does nothing.
 */
public final class Effect {

    /** 效果类型: 飘字 */
    public static final byte TYPE_CAPTION = 1;

    /** 效果类型: 血条 */
    public static final byte TYPE_BAR = 2;

    /** 效果类型: 图片抖动 */
    public static final byte TYPE_IMAGE = 3;

    /** 效果类型: 移出屏幕后复位 */
    public static final byte TYPE_FLASH_EQUIP = 6;

    /** 效果类型: 标记持有者 */
    public static final byte TYPE_ATTRACT = 7;

    /** 效果类型: 抖动 */
    public static final byte TYPE_AFTERIMAGE = 8;

    /** 效果类型: 播放绑定动画 */
    public static final byte TYPE_ATTACHED_SPRITE = 9;

    /** 效果类型: 攻击流程 */
    public static final byte TYPE_SPAWN_AFTERIMAGE = 5;

    /** 效果类型: 攻击流程 */
    public static final byte TYPE_FLYING_WEAPON = 4;

    /** 效果类型: 显示横幅文字 */
    public static final byte TYPE_CATCH = 10;

    /** 是否正在进行中 */
    private boolean active;

    /** 是否完成 */
    private boolean finished = false;

    /** 效果类型 */
    private byte type;

    /** 状态(某些效果有多阶段状态) */
    private byte state = 0;

    /** 某些情况下, 会附加上一个子效果 */
    private Vector children = null;

    /** 计时(帧) */
    private int elapsed;

    /** 通用计数器, 不同的效果, 用法不同 */
    private int counter;

    /** 效果位置 - X */
    public int x;

    /** 效果位置 - Y */
    public int y;

    /** 持续时间, 部分效果中也作为速度 */
    private int duration = 8;

    /** 效果执行到何处时, 可以传递给下一个效果元素 */
    private byte phase = 0;

    /** 结束时是否给持有者挂上动画 */
    private boolean attached = false;

    /** 动画 Image */
    private Image animationImage;

    /** 图片动画偏移 */
    private int imageOffsetA;

    /** 当前抖动偏移 */
    private int imageStep;

    /** 图片效果方向 */
    private byte orientationType;

    /** 血条样式 */
    private byte barStyle;

    /** 飘字专属 */
    private String caption;
    /**
     * A negative value selects the boxed small-font caption in draw; zero or more is handed to
     * GameRenderer.drawDigitString as the colour.
     */
    private int captionColor;
    /**
     * Caption motion: [0] is added to x each frame, [1] is the vertical velocity, and [2] is a
     * height offset that stays at or below zero and is added to y when drawing.
     */
    public int[] motion;

    /**
     * Key applied with endless looping once the attached sprite's script has run out; -99 leaves
     * the sprite as it is.
     */
    private byte endFrame;

    /** ATTACK 专属 */
    private Vector sprites = new Vector();

    /** HP 条 专属 */
    private int[] cnts;

    /** HP 条 专属 */
    private Unit followTarget = null;

    /** 飘字专属 */
    private Image captionIcon = null;

    /** 延迟处理 */
    int delay = -1;

    /** 效果所在的地图 */
    public BattleScene scene;

    /** 横幅文字 */
    public String text = null;

    /** 横幅文字前缀 */
    String label = "";

    /**
     * Unit whose sprite TYPE_FLASH_EQUIP holds, slides off screen and puts back at this effect's
     * x,y.
     */
    Unit movingTarget;

    /**
     * Side of the acting unit as reported by BattleScene.isLeftSide; it decides sprite flipping
     * and which way spawned sprites travel.
     */
    boolean leftSide;

    /**
     * attachToHolder gives this unit the extra animation, and TYPE_ATTACHED_SPRITE snaps its
     * sprite back to x,y before finishing.
     */
    Unit anchor;    // 动画所有者

    /**
     * Unit that TYPE_AFTERIMAGE jitters around the x,y rest position captured in createMoving.
     */
    private Unit shakeTarget;

    /**
     * Slot indices of the affected units, resolved through BattleScene.petAt and scene.getSlotPos;
     * the first entry is the dash destination.
     */
    byte[] subject;

    /**
     * Acting unit of the attack sequence; if it or its battleSprite is null, the sequence is put
     * into state 6 before its switch runs.
     */
    Unit target;

    /**
     * For action 20, true takes the dash path (state 2) and false plays key 7 in place.
     */
    boolean eager;

    /**
     * Chooses which keys the attacker's sprite plays; 20, 4 and 30 are handled separately, and any
     * other value shares one path.
     */
    short action = -1;

    /**
     * Encoded spawn id decoded in state 3: values above 200, above 100 and above 50 pick spawn
     * patterns and are remapped to animation ids, and any other positive value attaches animation
     * 100 plus the id to each subject.
     */
    short primaryId = -1;

    /**
     * A positive value also attaches animation 100 plus this id to each subject.
     */
    short secondaryId = -1;

    /**
     * For the attack sequence, the sprite whose end gates states 4 and 6; for
     * TYPE_ATTACHED_SPRITE, the sprite being played.
     */
    private Sprite2 sprite;

    /**
     * Script captured right after startFrame is applied, so state 1 can tell whether something
     * else has since replaced it.
     */
    private byte[] initialFrames;

    /**
     * Loop count for startFrame; zero or less finishes an attached-sprite effect on its first
     * active frame without touching the sprite.
     */
    private byte endLoop;

    private byte startFrame;

    /**
     * Horizontal shift added to x only when the sprite is first positioned in state 0; x itself
     * keeps the sprite's original offset.
     */
    private int offsetX;

    /**
     * Effects start active; addChild turns one off so it waits for its parent.
     */
    public Effect(byte type) {
        this.type = type;
        this.active = true;
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * An inactive effect only waits and wakes when the scene reports animating. A positive delay
     * then uses up frames first, so a delay of 3 swallows three calls before elapsed starts
     * counting.
     */
    public final void update() {
        if (!this.active) {
            if (this.scene != null && this.scene.animating) {
                this.active = true;
            }
            return;
        }
        if (this.delay > 0) {
            this.delay--;
            return;
        }
        // The phase drops back to 0 every frame, so phase 1 or 2 set later lasts only for the
        // frame that sets it; reaching 2 is what wakes children.
        this.setPhase((byte) 0);
        this.elapsed++;
        switch (this.type) {
        // Bounce trace with vY -6: heights go -6, -11, -15, -18, -20, -21, -21 and climb back to 0
        // with velocity 6, which becomes -3; the next landing gives -1, then 0, which ends the
        // bounce. A vY of 0 or 1 ends it on the first frame.
        case TYPE_CAPTION:
            switch (this.state) {
            case 0:
                this.x += this.motion[0];
                this.motion[2] += this.motion[1];
                if (this.motion[2] >= 0) {   // 碰到地板, 缩小距离, 反弹;
                    this.motion[2] = 0;
                    // Halving truncates toward zero, so velocities 1 and -1 both become 0, and the
                    // bounce always comes to rest.
                    this.motion[1] = (short) (-this.motion[1] / 2);
                    if (this.motion[1] == 0) {   // 反弹距离为 0, 进入下一状态
                        this.state = 1;
                        this.elapsed = 0;
                        return;
                    }
                } else {
                    this.motion[1]++;    // 往下落的速度越来越快
                }
                return;
            // The landing reset elapsed, so the caption lingers for duration frames (default 8)
            // after it comes to rest.
            case 1:
                if (this.elapsed >= this.duration) {
                    this.finished = true;
                }
                return;
            default:
                return;

            }
        case TYPE_BAR:
            switch (this.state) {
            case 0:
                if (this.followTarget != null) {
                    // The whole HP change (cnts[3]) goes onto the holder's shown hp once, clamped
                    // to 0..maxHp, on the first active frame rather than at creation. Clearing
                    // followTarget keeps it from being applied again while the bar animates.
                    this.followTarget.strengthPoints += this.cnts[3];
                    // The upper bound is the unit's getStat(2), cast to short when it is applied.
                    if (this.followTarget.strengthPoints >= this.followTarget.getStat((byte) 2)) {
                        this.followTarget.strengthPoints = (short) this.followTarget.getStat((byte) 2);
                    }
                    if (this.followTarget.strengthPoints < 0) {
                        this.followTarget.strengthPoints = 0;
                    }
                    this.followTarget = null;
                }
                // cnts[0] is the displayed value and cnts[1] the goal; the hold stage begins only
                // when smoothValue lands exactly on the goal.
                this.cnts[0] = GameUtils.smoothValue(this.cnts[0], this.cnts[1],
                        false);
                if (this.cnts[0] == this.cnts[1]) {
                    this.state = 1;
                    this.elapsed = 0;
                }
                return;
            // After the bar settles it stays on screen for duration frames, counted from the
            // moment it matched.
            case 1:
                if (this.elapsed >= this.duration) {
                    this.finished = true;
                }
                return;
            default:
                return;
            }
        case TYPE_IMAGE:
            // Shake schedule by elapsed frame: frames 1–2 use imageOffsetA, 3–4 use 4, 5–10 are
            // still, 11–12 use 4, 13–14 use imageOffsetA, and frame 15 finishes. The schedule runs
            // even when there is no image to draw.
            if (this.elapsed <= 2) {
                this.imageStep = this.imageOffsetA;
            } else if (this.elapsed <= 4) {
                this.imageStep = 4;
            } else if (this.elapsed <= 10) {
                this.imageStep = 0;
            } else if (this.elapsed <= 12) {
                this.imageStep = 4;
            } else if (this.elapsed <= 14) {
                this.imageStep = this.imageOffsetA;
            } else {
                this.finished = true;
            }
            return;

        case TYPE_FLYING_WEAPON:
        // States: 0 starts the attacker's animation, 1 waits for it, 2 dashes to the first
        // subject, 3 spawns sprites according to primaryId, 4 waits for them, 5 returns home and 6
        // finishes. States 8, 9 and 10 drive spawned sprites and then fall back to 4.
        case TYPE_SPAWN_AFTERIMAGE: {
            // With no target or no battle sprite the switch is skipped, so only the sprite advance
            // loop below runs.
            if (this.target == null) {
                this.state = 6;
            } else if (this.target.battleSprite == null) {
                this.state = 6;
            } else {
                Unit _t = null;
                switch (this.state) {
                case 0:
                    // The banner text, if any, appears as the attack begins.
                    this.updateLabel();
                    
                    // Action 20 plays key 5 with image effect 0 in column orientation; action 4
                    // plays key 9 and gets no image effect; every other action plays key 15
                    // (action 30) or 13 and gets image effect 3.
                    if (this.action == 20) {
                        this.target.battleSprite.selectAndApply(5, 1);
                        createImageEffect(this.scene, 0, this.target, (byte) 1);
                        
                    } else if (this.action == 4) {
                        this.target.battleSprite.selectAndApply(9, 1);
                    } else {
                        if (this.action == 30) {
                            this.target.battleSprite.selectAndApply(15, 1);
                        } else {
                            this.target.battleSprite.selectAndApply(13, 1);
                        }
                        createImageEffect(this.scene, 3, this.target, (byte) 1);
                    }
                    
                    this.setPhase((byte) 1);
                    
                    this.state = 1;
                    break;
                case 1:
                    // Waits for the attacker's animation through isSpriteDone. Only action 20 with
                    // eager resets elapsed, because state 2 uses it for the snap timeout.
                    if (isSpriteDone(this.target.battleSprite)) {
                        if (this.action == 20) {
                            if (this.eager) {
                                this.target.battleSprite.selectAndApply(6, 1);
                                this.state = 2;
                                this.elapsed = 0;
                            } else {
                                this.target.battleSprite.selectAndApply(7, 1);
                                this.state = 3;
                            }
                        } else {
                            this.state = 3;
                        }
                    }
                    break;
                // The attacker faces the subject mirrored and the subject's own mirroring is
                // cleared.
                case 2: {
                    this.target.battleSprite.setFlagMirror(true);

                    _t = BattleScene
                            .petAt((int) this.subject[0]);
                    if (_t != null) {
                        _t.battleSprite.setFlagMirror(false);
                    }

                    int _x = this.scene.getSlotPos(this.subject[0],
                            0);
                    short _y = this.scene.getSlotPos(this.subject[0],
                            1);

                    // The destination stops 29 pixels short on the side the attacker comes from:
                    // an attacker at 200 heading to a slot at 100 aims for 129.
                    if (this.target.battleSprite.drawOffsetX > _x) {
                        _x += 29;
                    } else {
                        if (this.target.battleSprite.drawOffsetX < _x) {
                            _x -= 29;
                        }
                    }

                    this.target.battleSprite.drawOffsetX = (short) GameUtils
                            .smoothValue(this.target.battleSprite.drawOffsetX, _x,
                                    true);
                    this.target.battleSprite.drawOffsetY = (short) GameUtils
                            .smoothValue(this.target.battleSprite.drawOffsetY, _y,
                                    true);
                    // After 16 frames the attacker snaps to the destination, so the dash ends even
                    // if smoothing stalls.
                    if (this.elapsed > 0x0F) {
                        this.target.battleSprite.drawOffsetX = (short) _x;
                        this.target.battleSprite.drawOffsetY = (short) _y;
                    }

                    if ((this.target.battleSprite.drawOffsetX == _x)
                            && (this.target.battleSprite.drawOffsetY == _y)) {

                        this.target.battleSprite.selectAndApply(7, 1);
                        this.state = 3;
                    }
                    break;
                }
                case 3: {
                    if (isSpriteDone(this.target.battleSprite)) {
                       
                        
                        // Above 200 the id drops by 100 (230 becomes 130). One sprite per subject
                        // is created at the attacker's own slot, and state 10 glides each toward
                        // its subject. When GameState.mode is not 0 nothing is loaded, and state
                        // 10 hands over to state 4 on the next frame.
                        if (this.primaryId > 200) {
                            this.primaryId -= 200;
                            this.primaryId += 100;
                            this.leftSide = BattleScene
                                    .isLeftSide(this.target.kind2);
                            if (GameState.mode == 0) {
                                for (int j = 0; j < this.subject.length; j++) {
                                    Sprite2 _spr = Sprite2
                                            .loadAnim(this.primaryId,
                                                    false);
                                    if (_spr != null) {
                                        _spr.selectByKey(1);
                                        _spr.setVisible(true);
                                        if (this.leftSide) {
                                            _spr.setFlipped(true);
                                        }
                                        _spr.setDrawOffset(this.scene
                                                .getSlotPos(this.target.kind2, 0),
                                                this.scene.getSlotPos(
                                                        this.target.kind2, 1));
                                        this.sprites.addElement(_spr);
                                    }
                                }
                            }
                            this.state = (byte) 10;
                           
                            break;
                        }

                        if (this.primaryId > 100) {
                            // Remap: 181..200 becomes 801..820, 151..180 becomes 701..730 (the
                            // special range), and 101..150 stays the same. For example, 190
                            // becomes 810 and 160 becomes 710.
                            if (this.primaryId > 180) {
                                this.primaryId -= 180;
                                this.primaryId += 800;
                            } else if (this.primaryId > 150) {
                                this.primaryId -= 150;
                                this.primaryId += 700;
                            } else {
                                this.primaryId -= 100;
                                this.primaryId += 100;
                            }
                                 
                            this.leftSide = BattleScene
                                    .isLeftSide(this.target.kind2);
                                 
                            boolean range = this.isSpecialRange();
                            
                            if (GameState.mode == 0) {
                                // Five sprites sit on slots 0, 2, 4, 6 and 8 for a left-side
                                // attacker, or on 11, 13, 15, 17 and 19 otherwise, each jittered
                                // horizontally by up to 20 pixels.
                                for (int t = 0; t < 5; t++) {
                                    Sprite2 _spr = Sprite2
                                            .loadAnim(this.primaryId, range);
                                    if (_spr == null) {
                                        continue;
                                    }
                                    if (range) {
                                        _spr.selectAndApply(4, -1);
                                    } else {
                                        _spr.selectAndApply(2, -1);
                                    }
                                    int _slot = t << 1;
                                    if (this.leftSide) {
                                        _spr.setFlipped(true);
                                    } else {
                                        _slot += 11;
                                    }
                                    _spr.setDrawOffset(
                                            this.scene.getSlotPos(_slot, 0)
                                                    + GameUtils.randomInRange(-20, 20),
                                            this.scene.getSlotPos(_slot,
                                                    1));
                                    this.sprites.addElement(_spr);
                                }
                            }
                            // In state 8, duration is reused as the sweep speed starting at 1, and
                            // counter tracks contact, starting at 0.
                            this.state = (byte) 8;
                           
                            this.duration = 1;
                            this.counter = 0;
                            break;
                        }

                        // 51..100 maps to 101..150 (60 becomes 110) and goes to state 9, which
                        // scatters sprites randomly over the scene.
                        if (this.primaryId > 50) {
                            this.primaryId -= 50;
                            this.primaryId += 100;
                            this.state = (byte) 9;
                            break;
                        }
                        // When there is nothing to attach, phase 2 fires here, so children wake
                        // without waiting for state 4.
                        if (!hasSpawnQueued()
                                && !hasSecondary()) {
                            this.setPhase((byte) 2);
                        }
                        // Each subject gets animation 100+primaryId and/or 100+secondaryId in its
                        // itemList. The first subject's sprite, preferring the primary one, is
                        // kept so state 4 can wait for it.
                        for (int i = 0; i < this.subject.length; i++) {
                            _t = BattleScene
                                    .petAt((int) this.subject[i]);
                            if (_t == null) {
                                continue;
                            }
                            if (hasSpawnQueued()) {
                                Sprite2 _spr = null;

                                if (GameState.mode == 0) {
                                    _spr = Sprite2
                                            .loadAnim(100 + this.primaryId,
                                                    true);
                                }

                                attachSprite(this.scene, _spr,
                                        1, _t);
                                
                                if (i == 0) {
                                    this.sprite = _spr;
                                }
                            }
                            if (hasSecondary()) {
                                Sprite2 _spr = null;

                                if (GameState.mode == 0) {
                                    _spr = Sprite2.loadAnim(
                                            100 + this.secondaryId, true);
                                }

                                attachSprite(this.scene, _spr,
                                        1, _t);
                                
                                if (i == 0 && this.sprite == null) {
                                    this.sprite = _spr;
                                }
                            }
                        }

                        this.state = 4;
                    }
                    break;
                }
                case 4: {
                    // A null tracked sprite counts as done. For action 20 the wait is skipped, but
                    // any branch is held back while the attacker's script is still looping.
                    boolean b = isSpriteDone(this.sprite);
                    if (this.action == 20) {
                        b = true;
                    }

                    if ((this.target.battleSprite.script != null)
                            && (this.target.battleSprite.loopCount > 0)) {
                        b = false;
                    } else {
                        // Once the attacker's loop has ended, its idle key is applied again every
                        // frame while waiting: 8 for action 20 and looping 4 otherwise.
                        if (this.action == 20) {
                            this.target.battleSprite.selectAndApply(8, 1);
                        } else {
                            this.target.battleSprite.selectAndApply(4, -1);
                        }
                    }
                    if (b) {
                        this.elapsed = 0;
                        this.setPhase((byte) 2);
                        this.state = 5;
                    }
                    break;
                }
                case 5:
                    // Action 20 glides the attacker back to this effect's x,y and snaps it there
                    // after 16 frames; other actions go straight to looping key 4.
                    if (this.action == 20) {
                        int _x = this.x;
                        int _y = this.y;
                        this.target.battleSprite.drawOffsetX = (short) GameUtils
                                .smoothValue(this.target.battleSprite.drawOffsetX, _x, true);
                        this.target.battleSprite.drawOffsetY = (short) GameUtils
                                .smoothValue(this.target.battleSprite.drawOffsetY, _y, true);
                        if (this.elapsed > 0x0F) {
                            this.target.battleSprite.drawOffsetX = (short) _x;
                            this.target.battleSprite.drawOffsetY = (short) _y;
                        }
                        if ((this.target.battleSprite.drawOffsetX == _x)
                                && (this.target.battleSprite.drawOffsetY == _y)) {
                            this.target.battleSprite.selectAndApply(4, -1);
                            this.state = 6;
                            this.elapsed = 0;
                        }
                    } else {
                        this.target.battleSprite.selectAndApply(4, -1);
                        this.state = 6;
                        this.elapsed = 0;
                    }
                    break;
                case 6:
                    this.target.battleSprite.setFlagMirror(false);
                     
                    // Finishing needs at least 6 frames in this state and a tracked sprite that is
                    // absent or hidden.
                    if ((this.elapsed < 6)
                            || ((this.sprite != null) && (this.sprite.isVisible() == true))) {
                         
                        break;
                    }
                    this.finished = true;
                     
                    break;
                case 8: {
                    boolean _contact = false;
                    boolean range = this.isSpecialRange();
                    // Counter 0 means sweeping before contact, 1..9 is a pause that counts up to
                    // 10, and 10 means sweeping after contact. While sweeping, the speed grows by
                    // one each frame, so the per-frame steps run 2, 3, 4 and so on.
                    if ((this.counter != 0) && (this.counter != 10)) {
                        this.counter++;
                        if (this.counter >= 10) {
                            this.counter = 10;
                        }
                    } else {
                        this.duration++;
                        int _addX = -this.duration;
                        int boundary = 0;
                        // A left-side attacker's sprites move right until they reach scene.width;
                        // the others move left until they reach 0.
                        if (this.leftSide) {
                            boundary = this.scene.width;
                            _addX = -_addX;
                        }
                        // The loop runs backwards because sprites are removed from the vector
                        // inside it.
                        for (int t = this.sprites.size() - 1; t >= 0; t--) {
                            Sprite2 _spr = (Sprite2) this.sprites
                                    .elementAt(t);
                            if (_spr == null) {
                                continue;
                            }
                            _spr.drawOffsetX += _addX;
                            if (this.leftSide) {
                                // Contact is checked only for special-range sprites before the
                                // first hit: crossing 24 pixels before slot 11's x, or reaching
                                // slot 1's x on the other side.
                                if (((range) && (this.counter == 0) && (_spr.drawOffsetX >= this.scene
                                        .getSlotPos(11, 0) - 24))) {
                                    _contact = true;
                                }
                                if (_spr.drawOffsetX >= boundary) {
                                    _spr.selectByKey(-1);
                                    this.sprites.removeElement(_spr);
                                }
                            } else {
                                if (((range) && (this.counter == 0) && (_spr.drawOffsetX <= this.scene
                                        .getSlotPos(1, 0)))) {
                                    _contact = true;
                                }
                                if (_spr.drawOffsetX <= boundary) {
                                    _spr.selectByKey(-1);
                                    this.sprites.removeElement(_spr);
                                }
                            }
                        }
                        // On contact the speed resets to 1, each sprite gets an attached-sprite
                        // effect playing key 7 then 4 with no anchor, and the pause begins.
                        if (_contact) {
                            this.duration = 1;
                            for (int t = this.sprites.size() - 1; t >= 0; t--) {
                                Sprite2 _spr = (Sprite2) this.sprites
                                        .elementAt(t);
                                if (_spr == null) {
                                    continue;
                                }
                                createFromSprite(this.scene, _spr, 7,
                                        4, 1, 0, true);
                            }
                            this.counter = 1;
                        }
                        // When every sprite has left through the boundary, the sequence goes back
                        // to waiting in state 4.
                        if (this.sprites.size() <= 0) {
                            this.state = 4;
                        }
                    }
                    break;
                }
                case 9: {
                    // Spawns two sprites per frame while the incremented counter stays below 15,
                    // so from 0 that is 14 frames and up to 28 sprites. Each is placed at a random
                    // x from 10 to width-20 and y from 40 to height.
                    this.counter++;
                    if (this.counter < 15) {
                        Sprite2 _spr;
                        if (GameState.mode == 0) {
                            for (int t = 0; t < 2; t++) {
                                _spr = Sprite2.loadAnim(this.primaryId, false);
                                if (_spr == null) {
                                    continue;
                                }
                                _spr.selectByKey(1);
                                _spr.setVisible(true);
                                if (BattleScene
                                        .isLeftSide(this.target.kind2)) {
                                    _spr.setFlipped(true);
                                }
                                _spr.setDrawOffset(
                                        GameUtils.randomInRange(10,
                                                this.scene.width - 20),
                                        GameUtils.randomInRange(40,
                                                this.scene.height));
                                this.sprites.addElement(_spr);
                            }
                        }
                    } else {
                        this.state = 4;
                    }
                    break;
                }

                case 10: {
                    // Sprite j glides toward the slot of subject[j]; sprites without a matching
                    // subject stay put.
                    for (int j = 0; j < this.sprites.size(); j++) {
                        Sprite2 _spr = (Sprite2) this.sprites
                                .elementAt(j);
                        if ((_spr != null) && (j < this.subject.length)) {
                            int _targetIndex = this.subject[j];
                            int _x = this.scene.getSlotPos(_targetIndex, 0);
                            int _y = this.scene
                                    .getSlotPos(_targetIndex, 1);
                            _spr.drawOffsetX = (short) GameUtils
                                    .smoothValue(_spr.drawOffsetX, _x, true);
                            _spr.drawOffsetY = (short) GameUtils
                                    .smoothValue(_spr.drawOffsetY, _y, true);
                        }
                    }
                    // The spawned sprites vanish only through the advance loop below once they
                    // turn invisible, and then the sequence returns to state 4.
                    if (this.sprites.size() <= 0) {
                        this.state = 4;
                    }
                    break;
                }
                default:
                    break;
                }
            }
            // Every frame, in every state, spawned sprites advance and invisible ones are dropped.
            // This is how states 8, 9 and 10 empty their lists.
            for (int i = this.sprites.size() - 1; i >= 0; i--) {
                Sprite2 _spr = (Sprite2) this.sprites
                        .elementAt(i);
                if (_spr != null) {
                    _spr.advance();
                    if (_spr.isVisible() == false) {
                        this.sprites.removeElement(_spr);
                    }
                }
            }

            return;
        }
        case TYPE_ATTRACT:
            // Sets the anchor's held flag, which attachToHolder later checks, and ends on the same
            // frame.
            this.anchor.battleSprite.setHeld(true);
            this.finished = true;
            return;

        case TYPE_AFTERIMAGE:
            // createMoving starts the counter at 6, so the offsets run +2, -2, +2, -2, +2 for
            // counters 5 to 1, with a random y shift of -1..1. At 0 the sprite returns to x,y
            // exactly and the effect finishes.
            this.counter--;
            int _nextX = 0;
            int _nextY = 0;
            if (this.counter > 0) {
                if ((this.counter & 0x01) == 0) {
                    _nextX = -2;
                } else {
                    _nextX = 2;
                }
                _nextY = GameUtils.randomInRange(-1, 1);
            }
            this.shakeTarget.battleSprite.drawOffsetX = (short) (this.x + _nextX);
            this.shakeTarget.battleSprite.drawOffsetY = (short) (this.y + _nextY);
            if (this.counter <= 0) {
                this.finished = true;
            }
            return;

        case TYPE_ATTACHED_SPRITE:
            // Only state 6 falls through to finish, after one frame of repositioning; states 0 and
            // 1 return, and endLoop of zero or less finishes at once.
            if (this.endLoop > 0) {
                switch (this.state) {
                case 0:
                    this.sprite.selectAndApply(this.startFrame, this.endLoop);
                    // Keeping the script reference lets state 1 detect whether another caller has
                    // applied a different key in the meantime.
                    this.initialFrames = this.sprite.script;
                    this.sprite.setDrawOffset(this.x + this.offsetX, this.y);
                    this.state = 1;
                    return;
                case 1:
                    
                    // The script was replaced elsewhere, so endFrame is skipped but the holder
                    // still gets its animation.
                    if (this.sprite.script != this.initialFrames) {
                        this.attachToHolder();
                        this.state = 6;
                        return;
                    }

                    if (this.sprite.script != null) {
                        // While loops remain, waiting continues; once they run out, endFrame is
                        // applied, unless it is -99.
                        if (this.sprite.loopCount > 0) {
                            return;
                        }
                        if (this.endFrame != -99) {
                            this.sprite.selectAndApply(this.endFrame, -1);
                        }
                    }
                    this.attachToHolder();
                    this.state = 6;
                    return;
                case 6:
                    // The anchor goes back to x,y, the offset its sprite had when the effect was
                    // created, before the effect finishes.
                    if (this.anchor != null) {
                        this.anchor.battleSprite.setDrawOffset(this.x, this.y);
                    }
                    break;
                default:
                    return;
                }
            }

            this.finished = true;
            return;

        case TYPE_FLASH_EQUIP:
            switch (this.state) {
            case 0:
                // The unit's sprite is held and image effect 5 is spawned in row orientation;
                // after 4 frames it plays key 8 and starts sliding.
                this.movingTarget.battleSprite.setHeld(true);
                createImageEffect(this.scene, 5, this.movingTarget, (byte) 0);
                this.counter = 0;
                this.state = 1;
                return;
            case 1:
                this.counter++;
                if (this.counter >= 4) {
                    this.movingTarget.battleSprite.selectAndApply(8, 1);
                    this.state = 2;
                    this.elapsed = 2;
                }
                return;
            case 2:
                // Speed comes from elapsed, which is incremented at the top of update and then
                // doubled. Starting from 2, the steps are 3, 7, 15, 31 and 63 pixels, until the
                // sprite passes -50 or screenWidth + 50.
                if (this.leftSide) {
                    this.movingTarget.battleSprite.drawOffsetX -= this.elapsed;
                    if (this.movingTarget.battleSprite.drawOffsetX <= -50) {
                        this.state = 6;
                    }
                } else {
                    this.movingTarget.battleSprite.drawOffsetX += this.elapsed;
                    if (this.movingTarget.battleSprite.drawOffsetX >= GameRenderer.screenWidth + 50) {
                        this.state = 6;
                    }
                }
                this.elapsed <<= 1;
                return;
            case 6:
                // Releases the hold, puts the sprite back at this effect's x,y, and restores
                // looping key 4 and normal mirroring.
                this.movingTarget.battleSprite.setHeld(false);
                this.movingTarget.battleSprite.drawOffsetX = (short) this.x;
                this.movingTarget.battleSprite.drawOffsetY = (short) this.y;
                this.movingTarget.battleSprite.selectAndApply(4, -1);
                this.movingTarget.battleSprite.setFlagMirror(false);
                this.finished = true;
                return;
            default:
                return;
            }

        case TYPE_CATCH:
            // Shows the banner and finishes in the same frame.
            this.updateLabel();
            this.finished = true;
            return;

        }
    }

    /**
     * Leaves the banner alone when text is null or empty; otherwise the label and a colon are
     * coloured 0x72E4FC, followed by the text, and the start time is stamped for the banner's
     * timing.
     */
    private final void updateLabel() {
        if ((this.text == null) || ("".equals(this.text))) {
            return;
        }
        this.scene.banner = ColoredText.of(ColoredText.wrapColor(this.label + ": ", 0x72E4FC) + this.text);
        this.scene.bannerStart = System.currentTimeMillis();

    }

    /**
     * Runs only for a held anchor with the attached flag set. The hold is cleared before the scene
     * checks, so it is released even when no animation is added.
     */
    private void attachToHolder() {
        if (this.anchor == null) {
            return;
        }
        if (!this.anchor.battleSprite.isHeld()) {
            return;
        }
        if (!this.attached) {
            return;
        }
        this.anchor.battleSprite.setHeld(false);
        if (this.scene == null) {
            return;
        }
        // A copy of the scene's rootAnim plays key 1 once at the anchor's current position and is
        // added to the anchor's itemList.
        Sprite2 _spr = Sprite2
                .copyWithPath(this.scene.rootAnim);
        if (_spr == null) {
            return;
        }
        _spr.selectAndApply(1, 1);
        _spr.setVisible(true);
        _spr.setDrawOffset(this.anchor.battleSprite.drawOffsetX, this.anchor.battleSprite.drawOffsetY);
        this.anchor.itemList.addElement(_spr);
    }

    /**
     * Plays a frame range on the target's own battle sprite and records the target as anchor, so
     * the sprite snaps back and may receive the extra animation. Returns null for a null target.
     */
    public static Effect createAttached(BattleScene map, Unit target,
            int startFrame, int endFrame, int loops, int offsetX,
            boolean attached) {
       
        if (target == null) {
            return null;
        }

        Effect fx = createFromSprite(map, target.battleSprite, startFrame,
                endFrame, loops, offsetX, attached);
        if (fx != null) {
            fx.anchor = target;
        }
        return fx;
    }

    /**
     * x,y capture the sprite's current offset as the position to restore. The frame keys and loop
     * count are narrowed to byte, so values outside -128..127 wrap.
     */
    private static Effect createFromSprite(BattleScene map, Sprite2 sprite,
            int startFrame, int endFrame, int loops, int offsetX,
            boolean attached) {
        if (sprite == null) {
            return null;
        }
        Effect fx = new Effect(TYPE_ATTACHED_SPRITE);
        fx.scene = map;
        fx.sprite = sprite;
        fx.startFrame = (byte) startFrame;
        fx.endFrame = (byte) endFrame;
        fx.endLoop = (byte) loops;
        fx.offsetX = offsetX;
        fx.attached = attached;
        fx.x = sprite.drawOffsetX;
        fx.y = sprite.drawOffsetY;
        map.effects.addElement(fx);
        return fx;
    }

    /**
     * The banner label is the name of the unit at targetIndex; with no unit there, null is
     * returned and nothing is registered.
     */
    public static Effect createText(BattleScene map, int targetIndex, String text) {
  
        Effect fx = new Effect(TYPE_CATCH);
        fx.scene = map;
        Unit2 target = BattleScene.petAt(targetIndex);
        if (target == null) {
            return null;
        }
        fx.label = target.name;
        fx.text = text;
        map.effects.addElement(fx);
        return fx;
    }

    public static Effect createAttachedDefault(BattleScene map, Unit target,
            int startFrame, int endFrame, int loops, boolean attached) {
      
        return createAttached(map, target, startFrame, endFrame, loops, 0,
                attached);
    }

    /**
     * Captures the unit's current draw offset as the rest position and runs six jitter frames.
     */
    public static Effect createMoving(BattleScene map, Unit target,
            int direction) {
        Effect fx = new Effect(TYPE_AFTERIMAGE);
        fx.scene = map;
        fx.shakeTarget = target;
        fx.x = target.battleSprite.drawOffsetX;
        fx.y = target.battleSprite.drawOffsetY;
        fx.counter = 6;
        map.effects.addElement(fx);
        return fx;
    }

    /**
     * Does nothing if the scene, unit, unit sprite or sprite is missing, and creates the unit's
     * itemList when needed. The sprite is activated, shown, set to key mode, placed on the unit
     * and flipped when the unit is not on the left side.
     */
    private static void attachSprite(BattleScene map,
            Sprite2 sprite, int mode, Unit target) {
        if (map == null) {
            return;
        }
        if (target == null) {
            return;
        }
        if (target.battleSprite == null) {
            return;
        }

        if (sprite == null) {
            return;
        }
        if (target.itemList == null) {
            target.itemList = new Vector();
        }
        sprite.setActive(true);
        sprite.setVisible(true);
        sprite.selectByKey(mode);
        sprite.setDrawOffset(target.battleSprite.drawOffsetX, target.battleSprite.drawOffsetY);
        if (!BattleScene.isLeftSide(target.kind2)) {
            sprite.setFlipped(true);
        }
        target.itemList.addElement(sprite);
    }

    /**
     * Index -1 means nothing to attach; other indices are offset by 100 to form the animation id.
     */
    public static void attachSpriteByIndex(BattleScene map,
            int index, int mode, Unit target) {
        if (map == null) {
            return;
        }
        if (index == -1) {
            return;
        }
        index += 100;
        Sprite2 _spr = null;
        // 优先复制场上已有的同编号动画
        if (map != null) {
            // Scans the item lists of units at slots 0..19 and copies the first sprite whose
            // spriteId matches, which avoids loading it again.
            search:
            for (int i = 0; i < 20; i++) {
                Unit other = BattleScene
                        .petAt(i);
                if ((other == null) || (other.itemList == null)) {
                    continue;
                }
                int j = other.itemList.size();
                for (int m = 0; m < j; m++) {
                    Sprite2 _s = (Sprite2) other.itemList
                            .elementAt(m);
                    if ((_s != null) && (_s.spriteId == index)) {
                        _spr = Sprite2.copyWithPath(_s);
                        break search;
                    }
                }
            }
        }
        // With no copy found, System.gc runs before the animation is loaded from scratch.
        if (_spr == null) {
            System.gc();
            _spr = Sprite2.loadAnim(index, true);
        }
        Effect.attachSprite(map, _spr, 1, target);
    }

    /**
     * Inactive effects draw nothing. The fx,fy offset applies only to captions; bars and images
     * use x,y as they are.
     */
    public final void draw(Graphics g, int fx, int fy) {
        if (!this.active) {
            return;
        }
        int _x = 0;
        int _y = 0;
        int _rem = 0;
        int _width = 0;
        int _height = 0;
        int _len = 0;

        switch (this.type) {
        case TYPE_CAPTION:
            if (this.caption != null) {
                _x = this.x + fx;
                _y = this.y + this.motion[2] + fy;
                // Boxed style: the string is centred on x in a box two pixels wider than the text,
                // one line tall, drawn just above y.
                if (this.captionColor < 0) {
                    _width = GameUtils.smallFont.stringWidth(this.caption);
                    _x = _x - (_width >> 1) - 1;
                    _y -= GameUtils.lineHeight;
                    g.setColor(0x395959);
                    g.fillRect(_x, _y, _width + 2,
                            GameUtils.lineHeight);
                    g.setColor(0xFFFF00);
                    g.drawString(this.caption, _x + 1, _y, 0);
                } else {
                    if (this.captionIcon != null) {
                        // Anchor 3 centres the icon horizontally and vertically, half a line above
                        // the digits.
                        g.drawImage(this.captionIcon, _x, _y - GameUtils.lineHeight / 2, 3);
                    }
                    GameRenderer.drawDigitString(g, this.caption, _x, _y,
                            this.captionColor, 33);
                }
            }
            return;
        case TYPE_BAR:
            // Three nested rectangles (30x7 frame, 28x5 inner, 26x3 track) are centred on x,y.
            _x = this.x - 15;
            _y = this.y - 3;
            _width = 30;
            _height = 7;
            _rem = 0;
            _len = 0;
            g.setColor(0xF2E0E5);
            g.fillRect(_x, _y, _width, _height);
            _x++;
            _y++;
            _width = 28;
            _height = 5;
            g.setColor(0x3E012E);
            g.fillRect(_x, _y, _width, _height);
            _x++;
            _y++;
            _width = 26;
            _height = 3;
            // A zero maximum draws only the frame, which also avoids dividing by zero.
            if (this.cnts[2] == 0) {
                return;
            }
            // Fill widths are proportional to max. Shown 50, goal 30 and max 100 give 13 and 7
            // pixels; any value above zero gets at least one pixel.
            _rem = _width * this.cnts[0] / this.cnts[2];
            if ((this.cnts[0] > 0) && (_rem == 0)) {
                _rem = 1;
            }
            _len = _width * this.cnts[1] / this.cnts[2];
            if ((this.cnts[1] > 0) && (_len == 0)) {
                _len = 1;
            }
            g.setColor(0x91424F);
            g.fillRect(_x, _y, _width, _height);
            // Style 0 draws the goal first and the shown value on top, so a rising value reveals
            // the goal band ahead. Style 1 draws the goal on top, so a falling value leaves an
            // orange tail that shrinks.
            if (this.barStyle == 0) {
                g.setColor(0x298E8A);
                g.fillRect(_x, _y, _len, _height);
                g.setColor(0xFFD329);
                g.fillRect(_x, _y, _rem, _height);
            } else {
                g.setColor(0xFF5400);
                g.fillRect(_x, _y, _rem, _height);
                g.setColor(0xFFD329);
                g.fillRect(_x, _y, _len, _height);
            }
            return;
        case TYPE_IMAGE:
            if (this.animationImage == null) {
                return;
            }
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            _x = this.x;
            _y = this.y;
            _rem = 0;
            // Orientation 0 stands the image bottom-centred on x,y and slices it into rows;
            // orientation 1 uses the same placement but slices columns. Any other orientation
            // slices nothing.
            if (this.orientationType == 0) {
                _rem = this.animationImage.getHeight();
                _y -= _rem;
                _x -= this.animationImage.getWidth() / 2;
            } else if (this.orientationType == 1) {
                _rem = this.animationImage.getWidth();
                _x -= _rem / 2;
                _y -= this.animationImage.getHeight();
            }

            _width = 0;
            // 逐行(或逐列)裁剪绘制, 奇偶行交替偏移
            for (int i = 0; i < _rem; i++) {
                // Each slice is clipped to one pixel. Even slices shift by -imageStep and odd
                // slices by +imageStep, along x for rows and along y for columns, which produces
                // the tear effect.
                _height = _x;
                _len = _y;
                if (this.orientationType == 0) {
                    g.setClip(clipX, _len + _width, clipWidth, 1);
                } else {
                    g.setClip(_height + _width, clipY, 1, clipHeight);
                }
                if ((i & 0x01) == 0) {
                    if (this.orientationType == 0) {
                        _height -= this.imageStep;
                    } else {
                        _len -= this.imageStep;
                    }
                } else if (this.orientationType == 0) {
                    _height += this.imageStep;
                } else {
                    _len += this.imageStep;
                }
                g.drawImage(this.animationImage, _height, _len, 20
                );
                _width++;
            }
            // Restores the clip so that later drawing is not confined to the last one-pixel slice.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        case TYPE_ATTRACT:
            return;
        case TYPE_FLASH_EQUIP:
            return;
        case TYPE_AFTERIMAGE:
            return;
        case TYPE_ATTACHED_SPRITE:
            return;
        case TYPE_SPAWN_AFTERIMAGE:
        case TYPE_FLYING_WEAPON:
            // Only the spawned sprites are painted here; attached sprites belong to the units'
            // item lists.
            for (int i = this.sprites.size() - 1; i >= 0; i--) {
                Sprite2 _spr = (Sprite2) this.sprites
                        .elementAt(i);
                if (_spr != null) {
                    _spr.paint(g, 0, 0);
                }
            }
            return;

        }
    }

    /**
     * Null sprites and sprites without a script count as done. If script[1] is zero or more, the
     * sprite is done when (frameCursor-2)/2 equals it, so 3 matches cursors 8 and 9, or when no
     * loops remain; otherwise only when no loops remain.
     */
    public static boolean isSpriteDone(Sprite2 sprite) {
        boolean _b = false;
        if (sprite == null) {
            return true;
        }
        if (sprite.script == null) {
            _b = true;
        } else {
            byte _fps = sprite.script[1];
            if (_fps >= 0) {
                int _f2 = (sprite.frameCursor - 2) / 2;
                if (_f2 == _fps) {
                    _b = true;
                } else if (sprite.loopCount <= 0) {
                    _b = true;
                }
            } else if (sprite.loopCount <= 0) {
                _b = true;
            }
        }
        return _b;
    }

    private boolean hasSpawnQueued() {
        // Read both before and after the remapping in state 3; after remapping the values are well
        // above zero.
        if (this.primaryId > 0) {
            return true;
        }
        return false;
    }

    private boolean isSpecialRange() {
        // Only ids 151..180 remap into this range in state 3, and these are the sprites that check
        // for contact in state 8.
        if ((this.primaryId >= 700) && (this.primaryId < 800)) {
            return true;
        }
        return false;
    }

    private boolean hasSecondary() {
        if (this.secondaryId > 0) {
            return true;
        }
        return false;
    }

    /**
     * Phase 2 wakes every child; no phase puts children back to sleep.
     */
    private void setPhase(byte phase) {
        this.phase = phase;
        if (this.phase == 2) {
            if (this.children != null) {
                for (int i = 0; i < this.children.size(); i++) {
                    Effect _ef = (Effect) this.children
                            .elementAt(i);
                    _ef.active = true;
                }
            }

        }
    }

    /**
     * The child is only switched off and recorded. Factory-made effects are already in the scene's
     * list, so they keep receiving update calls but wait until phase 2 or the scene animating
     * wakes them.
     */
    public final void addChild(Effect fx) {
        if (fx == null) {
            return;
        }
        if (this.children == null) {
            this.children = new Vector();
        }
        fx.active = false;
        this.children.addElement(fx);
    }

    public static Effect createImageEffect(BattleScene map, int index,
            Unit te, byte orientation) {

        // The image sits 34 pixels above the unit's draw offset, or at 0,0 when there is no unit.
        short _x = 0;
        int _y = 0;

        if ((te != null) && (te.battleSprite != null)) {
            _x = te.battleSprite.drawOffsetX;
            _y = te.battleSprite.drawOffsetY - 40;
            _y += 6;
        }

        Image _img = null;
        if ((GameRenderer.buttonIcons != null) && (index >= 0)
                && (index < GameRenderer.buttonIcons.length)) {
            _img = GameRenderer.buttonIcons[index];
        }

        Effect fx = new Effect(TYPE_IMAGE);
        fx.scene = map;
        fx.x = _x;
        fx.y = _y;
        fx.orientationType = orientation;

        // Without a usable image, index is stored as the shake offset and draw shows nothing. With
        // an image, the offset is a third of its width in row mode (30 pixels gives 10) or half
        // its height in column mode.
        if (_img == null) {
            fx.imageOffsetA = index;
        } else {
            if (orientation == 0) {
                fx.imageOffsetA = _img.getWidth() / 3;
            } else {
                fx.imageOffsetA = _img.getHeight() / 2;
            }
        }
        fx.animationImage = _img;
        fx.imageStep = 0;
        map.effects.addElement(fx);
        return fx;
    }

    public static Effect createBar(BattleScene map,
            Unit target, int oldCurr, int targetCurr, int max,
            byte style) {
        
        short _x = 0;
        short _y = 0;
        if ((target != null) && (target.battleSprite != null)) {
            _x = target.battleSprite.drawOffsetX;
            _y = target.battleSprite.drawOffsetY;
        }
        Effect fx = new Effect(TYPE_BAR);
        fx.scene = map;
        fx.x = _x;
        fx.y = _y;
        fx.barStyle = style;
        // cnts holds the shown value, the goal, the maximum and the change. Old 80 with goal 50
        // stores -30, which is applied to the unit on the first active frame.
        fx.cnts = new int[4];
        fx.cnts[0] = oldCurr;
        fx.cnts[1] = targetCurr;
        fx.cnts[2] = max;
        fx.cnts[3] = targetCurr - oldCurr;
        fx.followTarget = target;
        map.effects.addElement(fx);
        return fx;
    }

    public static Effect createCaption(BattleScene map, String caption,
            int x, int y, int vX, int vY, int color, boolean needSign) {
       
        Effect fx = new Effect(TYPE_CAPTION);
        fx.scene = map;
        fx.x = x;
        fx.y = y;
        fx.captionColor = color;
        fx.caption = caption;
        // motion[2] starts at 0, ground level, so the first frame's velocity decides whether the
        // caption rises or bounces straight away.
        fx.motion = new int[3];
        fx.motion[0] = vX;
        fx.motion[1] = vY;

        if (needSign) {
            fx.captionIcon = GameRenderer.skillIconC;
        }

        // With no scene the caption is returned without being registered, so the caller must drive
        // it.
        if (map != null) {
            map.effects.addElement(fx);
        }
        return fx;
    }
}
