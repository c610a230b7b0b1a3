/*
 * Runs one battle screen with twenty unit slots. The constructor replaces the shared
 * DataLoader.players table with the given units, indexed by each unit's kind2, and gives each one
 * sprites placed at positions that layoutSlots computes. update() is called once per frame: it
 * advances unit sprites, popups and effects, and only when nothing is still playing does it take
 * the next batch from the action queue and turn its commands into effects, HP bars, captions and
 * log lines through runAction and applyEffect. paint() draws the map, HUD, units in layers,
 * effects, bars, cursor, timer and banner from the same shared state. GameCanvas.catalog drives
 * the timer, skill icons and spectator checks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene
{
    /**
     * Returns the unit in slot petIdx of the shared DataLoader.players table, or null for an index
     * outside 0..19, so callers can pass raw command bytes without checking them first.
     */
    public static Unit petAt(int petIdx)
    {
        if (petIdx < 0 || petIdx >= 20) return null;
        return DataLoader.players[petIdx];
    }

    /**
     * The local player only watches this battle: the running battle does not hold it (the test
     * GameCanvas makes).
     */
    private static boolean isSpectating()
    {
        // With no running catalog this returns false, so the local player's panel is drawn and the
        // partner checks in the constructor run.
        return GameCanvas.catalog != null && !GameCanvas.catalog.contains(DataLoader.localPlayer);
    }

    /**
     * Same as the three-argument form with inTown false.
     */
    public BattleScene(Unit[] pets, TileMap map) {
    	this(pets, map, false);
    }
    
    /**
     * Takes the scene area from the HUD's current screen size.
     */
    public BattleScene(Unit[] pets, TileMap map, boolean inTown) 
    {
    	this(HudRenderer.screenWidth, HudRenderer.screenHeight, pets, map);
    }
    
    private BattleScene(int w,int h, Unit[] pets, TileMap map)
    {
        // Each scene starts a fresh battle log, which logMessage appends to.
        GameCanvas.battleLog = new Vector();

        // When the bottom edge strip is rendered, its height is taken off the usable area; paint
        // later draws the strip into that space.
        if (GameCanvas.renderEnabled) {
            h -= HudRenderer.edgeHeight;
        }

        // A fresh 20-slot table, so units from an earlier scene are gone before the loop below
        // fills it.
        DataLoader.players = new Unit[20];
        this.width = w;
        this.height = h;

        // Slots start 40 pixels below the top and leave a 20-pixel footer. The remaining height is
        // availH.
        int barMargin	= 40 + 0;
        int barY		= barMargin;
        int footH		= 20;
        int availH		= (height - barY - footH);

        int rowStep = 0;
        // Above 200 pixels the extra height is rounded down to a multiple of 5 and becomes the
        // vertical pad, capped at 12. For example, height 300 gives availH 240, rowStep 8, availH
        // 200+40=240, a pad of 40 and then the capped value 12. availH 207 gives a pad of 5 and
        // availH 205. At 200 or less the pad stays 0.
        if (availH > 200) {
            rowStep = (availH - 200) / 5;
            if (rowStep < 0) {
                rowStep = 0;
            }
            availH = 200 + rowStep * 5;
            rowStep = availH - 200;
            if (rowStep >= 12) {
                rowStep = 12;
            }
        }

        // Must run before any getSlotPos call, because every sprite below is placed from
        // slotPositions.
        layoutSlots(0, barY, width, availH, rowStep);

        // One animation is loaded, and cursor and highlight copies select keys 0, 3 and 4. Each
        // unit's death marker is also copied from rootAnim further down.
        rootAnim = Sprite2.loadAnim(1, true);
        cursorPrimary = Sprite2.copyWithPath(rootAnim);
        cursorPrimary.selectByKey(0);
        cursorSecondary = Sprite2.copyWithPath(rootAnim);
        cursorSecondary.selectByKey(3);
        highlightAnim = Sprite2.copyWithPath(rootAnim);
        highlightAnim.selectByKey(4);
        cursorVisible = false;
        // Makes the first paint invalidate the map once.
        needsLayout = true;
        mapView = map;

        // A null array leaves every slot empty and also skips the partner and twin checks.
        if (pets == null) {
            return;
        }

        for (int i = 0; i < pets.length; i++)
        {
            if (pets[i] == null) {
                continue;
            }

            Unit pet = pets[i];
            // The slot comes from the unit's own kind2, not from its place in pets. A kind2
            // outside 0..19 is skipped, and a later unit with the same kind2 replaces the earlier
            // one in the table.
            byte idx = pets[i].kind2;

            if (pet != null && (idx >= 0 && idx < 20))
            {
                DataLoader.players[idx] = pet;

                // getStat((byte) 2) serves as maximum HP throughout this class. HP at or above it
                // is clamped, and only then is strengthPoints, the HP value that bars show, synced
                // to it.
                int maxHp = pet.getStat((byte) 2);
                if (pet.hp >= maxHp) {
                    pet.hp = (short) maxHp;
                    pet.strengthPoints = pet.hp;
                }

                // Each unit gets an empty list of attached sprites. update advances it and drawPet
                // paints it.
                pet.itemList = new Vector();
                pet.kind2 = idx;
                System.gc();

                // The boxed sprite id keys three DataLoader tables: index bytes from cache, and
                // two frame tables passed to loadFromBytes as yj then xj.
                if (pet.hasSpriteId())
                {
                    Short key = new Short(pet.spriteId);
                    byte[] indices = (byte[])DataLoader.cache.get(key);
                    byte[][] xj = (byte[][])DataLoader.frameData.get(key);
                    byte[][] yj = (byte[][])DataLoader.animTable.get(key);

                    // A pet with a sprite id is loaded from the cached frame tables, as the other
                    // version's battle scene always does (no per-kind format table in this tree).
                    int petType = 1;

                    if (petType == 1) {
                        pet.battleSprite = Sprite2.loadFromBytes(pet.spriteId, indices, yj, xj, true);
                    } else if (petType == 2) {
                        pet.battleSprite = pet.buildFrame(true);
                    } else if (petType == 3) {
                        pet.battleSprite = pet.buildFrame(true);
                    }

                    // If loading gives no sprite, a default character sprite is used so the unit
                    // is still drawn.
                    if (pet.battleSprite == null) {
                        pet.battleSprite = Sprite2.createCharSprite(0, 1, 0, 0, 250, 0, 750, 0, 0, 0, 0, 0, true);
                    }

                    if (pet.battleSprite != null) {
                        // weaponType 1 sets the sprite's flag20; runAction later copies that flag
                        // into an effect's eager field.
                        if (pet.weaponType == 1) {
                            pet.battleSprite.setFlag20(true);
                        } else {
                            pet.battleSprite.setFlag20(false);
                        }
                    }
                }
                else if (pet.kind == 4) {
                    pet.battleSprite = pet.buildFrame(true);
                } else {
                    pet.battleSprite = pet.buildFrame(true);
                }

                // Each unit gets its own death-marker copy on key 2. drawPet paints it only while
                // the unit is dead and its sprite is hidden.
                pet.deathMarker = Sprite2.copyWithPath(rootAnim);
                pet.deathMarker.selectAndApply(2, -1);

                // Slots 0..9 are mirrored so that the two groups face each other.
                if (isLeftSide(idx)) {
                    if (pet.battleSprite != null) {
                        pet.battleSprite.setFlipped(true);
                    }
                    pet.deathMarker.setFlipped(true);
                }

                if (pet.battleSprite != null) {
                    pet.battleSprite.setDrawOffset(getSlotPos(idx, 0), getSlotPos(idx, 1));

                    // A spectator sees units that are already dead hidden from the start. A
                    // participant's view gets this only through reset.
                    if (isSpectating())
                    {
                        if (pet.isDead()) {
                            pet.battleSprite.setVisible(false);
                        }
                    }
                }

                pet.deathMarker.setDrawOffset(getSlotPos(idx, 0), getSlotPos(idx, 1));
            }
        }

        // Partner and twin checks apply only when the local player takes part.
        if (!isSpectating())
        {
            hasNeighbor = false;
            // The player's pair partner is the next slot on the left side (0-9) and the previous
            // slot on the right side (10-19). It is read from the slot array by that index.
            int neighborIdx = isLeftSide(DataLoader.localPlayer.kind2) ? (DataLoader.localPlayer.kind2 + 1) : (DataLoader.localPlayer.kind2 - 1);

            if (neighborIdx >= 0 && neighborIdx < 20)
            {
                Unit neighbor = petAt(neighborIdx);
                // hasNeighbor is set only when the partner slot holds a unit that can act. paint
                // passes it to the player panel.
                if (neighbor != null && neighbor.canAct()) {
                    hasNeighbor = true;
                }
            }

            // The twin is checked only when there is no acting partner. At most one message is
            // posted: zero HP and zero energy each post one and return, and the aux check runs
            // only when both pass.
            if (DataLoader.localPlayer.hasTwin() && !hasNeighbor)
            {
                Unit leader = (Unit) DataLoader.localPlayer.twin;

                if (leader.hp <= 0)
                {
                    String qty = "\u4e3a";
                    // The message text puts a table label before a literal zero, colours it with
                    // wrapColor, and then adds a hint and an item name in a second colour.
                    qty = GameUtils.text(280) + qty + 0;

                    MessageOverlay.postText(GameUtils.text(782) + ColoredText.wrapColor(qty, 16711680) + GameUtils.text(1220) + "\u8bf7\u6218\u6597\u5916\u4f7f\u7528" + ColoredText.wrapColor("\u5ba0\u7269\u6062\u590d\u836f\u6c34", 3407616));
                    return;
                }

                if (leader.energy <= 0)
                {
                    String qty = "\u4e3a";
                    qty = GameUtils.text(789) + qty + 0;

                    MessageOverlay.postText(GameUtils.text(782) + ColoredText.wrapColor(qty, 16711680) + GameUtils.text(1220) + "\u8bf7\u6218\u6597\u5916\u4f7f\u7528" + ColoredText.wrapColor("\u5ba0\u7269\u9972\u6599", 3407616));
                    return;
                }

                // aux above the level-scaled limit posts the third message. Construction carries
                // on here, because this is the last step anyway.
                if (leader.aux > Unit.scaleByLevel(leader.level))
                {
                    MessageOverlay.postText(GameUtils.text(782) + ColoredText.wrapColor(GameUtils.text(1221), 16711680) + GameUtils.text(1220) + "\u8bf7\u6218\u6597\u5916\u4f7f\u7528" + ColoredText.wrapColor("\u5ba0\u7269\u8fd4\u8001\u8fd8\u7ae5\u836f", 3407616));
                }
            }
        }
    }

    /**
     * Drops the sprite, marker and item-list references of every unit, then asks for garbage
     * collection. Afterwards update and paint skip these units because their battleSprite is null.
     */
    public final void clearSprites()
    {
        if (DataLoader.players == null) {
            return;
        }

        for (int i = 0; i < 20; i++)
        {
            Unit pet = petAt(i);

            if (pet != null)
            {
                pet.battleSprite = null;
                pet.deathMarker = null;
                pet.itemList = null;
            }
        }

        System.gc();
    }

    /**
     * When false, paint hides the countdown.
     */
    public final void setShowTimer(boolean show)
    {
        showTimer = show;
    }

    /**
     * Set every frame while GameCanvas state 23 runs the round over the network (GameCanvas);
     * nothing in this version draws it differently.
     */
    public final void setActive(boolean active)
    {
        this.active = active;
    }

    public final void setShowIcons(boolean show)
    {
        showIcons = show;
    }

    /**
     * Slot index where paint draws the cursor and, when stats are hidden, that unit's HP bar and
     * name.
     */
    public final void setCursorIndex(int idx)
    {
        cursorIndex = idx;
    }

    /**
     * Slot indices painted with the highlight animation while the cursor is visible and the scene
     * is idle.
     */
    public final void setHighlightIds(byte[] ids)
    {
        highlightIds = ids;
    }

    /**
     * true selects the primary cursor sprite and false the secondary one.
     */
    public final void setCursorMode(boolean primary)
    {
        cursorMode = primary;
    }

    /**
     * Reports the idle flag as last left by update, runAction dispatch or reset.
     */
    public final boolean getIdle()
    {
        return idle;
    }

    /**
     * Returns every unit to its resting state. It syncs displayed HP to real HP, restarts each
     * sprite on key 4 at its slot, and clears the attached sprites and all three queues.
     */
    public final void reset()
    {
        for (int i = 0; i < 20; i++)
        {
            Unit pet = petAt(i);

            if (pet != null)
            {
                pet.strengthPoints = pet.hp;

                if (pet.battleSprite != null)
                {
                    pet.battleSprite.setActive(true);
                    pet.battleSprite.selectAndApply(4, -1);
                    pet.battleSprite.setDrawOffset(getSlotPos(pet.kind2, 0), getSlotPos(pet.kind2, 1));

                    // Together these two checks leave a sprite visible exactly when the unit has
                    // HP and no status flag 1. A sprite is shown again only if it was hidden.
                    if (pet.hasStatusFlag(1) || pet.hp <= 0) {
                        pet.battleSprite.setVisible(false);
                    }

                    if (pet.hp > 0 && !pet.battleSprite.isVisible() && !pet.hasStatusFlag(1)) {
                        pet.battleSprite.setVisible(true);
                    }
                }

                pet.itemList.removeAllElements();
            }
        }

        effects.removeAllElements();
        actionQueue.removeAllElements();
        popups.removeAllElements();
        System.gc();
        idle = true;
    }

    /**
     * Called once per frame. idle starts true and any attached sprite, popup or effect still
     * present clears it. animating stays true only if no popup ran this frame, which paint uses to
     * gate the timer.
     */
    public final void update()
    {
        idle = true;
        animating = true;

        for (int i = 0; i < 20; i++)
        {
            Unit pet = petAt(i);

            if (pet == null || pet.battleSprite == null) {
                continue;
            }

            pet.battleSprite.advance();

            // GameCanvas.cpuLoad adds extra advance steps per frame so that slow devices keep up.
            // With cpuLoad 2, a sprite advances up to 3 times, and the extra steps stop once
            // Effect.isSpriteDone reports it finished.
            for (int j = 0; j < GameCanvas.cpuLoad; j++)
            {
                if (!Effect.isSpriteDone(pet.battleSprite)) {
                    pet.battleSprite.advance();
                }
            }

            int n = pet.itemList.size() - 1;

            // Iterating backwards lets removeElement drop a finished sprite without skipping the
            // next one.
            for (int j = n; j >= 0; j--)
            {
                idle = false;

                Sprite2 panel = (Sprite2) pet.itemList.elementAt(j);
                panel.advance();

                for (int k = 0; k < GameCanvas.cpuLoad; k++)
                {
                    if (!Effect.isSpriteDone(panel)) {
                        panel.advance();
                    }
                }

                if (!panel.isActive()) {
                    pet.itemList.removeElement(panel);
                }
            }
        }

        // Popups get the same catch-up updates. Plain effects below get one update per frame.
        for (int i = popups.size() - 1; i >= 0; i--)
        {
            Effect effect = (Effect) popups.elementAt(i);
            if (effect == null) {
                continue;
            }

            idle = false;
            animating = false;

            effect.update();

            for (int j = 0; j < GameCanvas.cpuLoad; j++)
            {
                if (!effect.isFinished()) {
                    effect.update();
                }
            }

            if (effect.isFinished()) {
                popups.removeElement(effect);
            }
        }

        for (int i = effects.size() - 1; i >= 0; i--)
        {
            Effect effect = (Effect) effects.elementAt(i);
            if (effect == null) {
                continue;
            }

            idle = false;
            effect.update();

            if (effect.isFinished()) {
                effects.removeElement(effect);
            }
        }

        // A new batch starts only when nothing above was still playing, so batches play one after
        // another.
        if (actionQueue == null || actionQueue.size() == 0) {
            return;
        }

        if (!idle) {
            return;
        }

        // Snapshots each slot's displayed HP, with 0 for empty slots. applyEffect adds each hit
        // into this array so that consecutive hits in the batch animate from the running value,
        // not from the original.
        savedHp = new int[DataLoader.players.length];
        for (int i = 0; i < savedHp.length; i++)
        {
            Unit pet = petAt(i);
            savedHp[i] = pet == null ? 0 : pet.strengthPoints;
        }

        Vector batch = (Vector) actionQueue.elementAt(0);
        actionQueue.removeElementAt(0);

        // Each completed group starts 11 later than the one before it: the first at 0, the second
        // at 11, the third at 22. The value is stored as the effect's delay.
        int animDelay = 0;
        Command2 head = null;
        Vector group = null;
        int expected = 0;
        Vector executing = batch;
        int n = executing.size();
        // Hit counts for type 71 entries that come with no open group.
        byte[] affected = new byte[20];

        for (int i = 0; i < n; i++)
        {
            Command2 action = (Command2) executing.elementAt(i);
            if (action == null) {
                continue;
            }

            // Type 70 opens a group that collects the next count entries of type 71. A lone 70 in
            // a one-entry batch runs at once with no hits.
            if (action.type == 70)
            {
                head = action;
                // The flag of a type 70 is the number of 71 entries that follow it. For example,
                // [70 with flag 2, 71, 71] collects both entries and then calls runAction(head,
                // group, 0).
                expected = action.flag;
                group = new Vector();

                if (n == 1) {
                    runAction(head, new Vector(), animDelay);
                }
            }
            else if (action.type == 71)
            {
                // A type 71 with no open group is applied directly, with no parent effect.
                if (expected <= 0)
                {
                    applyEffect(null, action, affected);
                }
                else
                {
                    expected--;
                    group.addElement(action);

                    if (expected == 0)
                    {
                        runAction(head, group, animDelay);
                        animDelay += 11;
                    }
                }
            }
        }

        // Keeps the scene marked busy until the next update recomputes it, so the cursor and
        // highlights stay hidden right after a batch is dispatched.
        idle = false;
    }

    /**
     * null keeps the current queue. The given vector is used as it is, and update removes batches
     * from its front as it consumes them.
     */
    public final void setActionQueue(Vector actions)
    {
        if (actions == null) {
            return;
        }

        actionQueue = actions;
    }

    /**
     * Dispatches on the command's group byte. Values 1, 3 and 4 build a type-5 popup for the
     * acting slot, log the action and its target, and apply each hit in targets. Values 2, 5, 6
     * and 7 create fixed effects and log lines for the acting unit. Other values do nothing.
     */
    private final void runAction(Command2 action, Vector targets, int delay)
    {
        if (action == null) {
            return;
        }

        byte actionType = action.group;

        switch (actionType)
        {
            case 1:
            case 3:
            case 4:
            {
                // kind is the acting slot and amount the target code. arg1 is stored as the
                // effect's action, and the low bytes of arg2 and arg3 become its primary and
                // secondary ids.
                byte userIdx = action.kind;
                byte effectType = action.amount;
                short multiplier = action.arg1;
                short xCoord = action.arg2;
                short yCoord = action.arg3;

                byte[] frames = TurnPlanner.slotsFor(effectType);
                Effect effect = new Effect((byte) 5);
                effect.scene = this;
                effect.target = petAt(userIdx);

                // With no acting unit or no frames from TurnPlanner.slotsFor, nothing is shown or
                // logged and the hits in targets are not applied.
                if (effect.target == null || frames == null || frames.length <= 0) {
                    effect = null;
                } else {
                    effect.subject = frames;
                    effect.action = multiplier;
                    // Masking keeps the low byte only; for example, 0x1234 becomes 0x34.
                    effect.primaryId = (short) (xCoord & 0xff);
                    effect.secondaryId = (short) (yCoord & 0xff);
                    effect.x = getSlotPos(userIdx, 0);
                    effect.y = getSlotPos(userIdx, 1);

                    if (effect.target.battleSprite != null) {
                        effect.target.battleSprite.setDrawOffset(effect.x, effect.y);
                        // The popup inherits the flag set from weaponType in the constructor.
                        effect.eager = effect.target.battleSprite.isFlag20();
                    }

                    popups.addElement(effect);
                }

                if (effect == null) {
                    break;
                }

                Unit user = petAt(userIdx);
                if (user != null)
                {
                    String label = null;

                    // With command text, the popup shows the user's name and that text and the log
                    // uses the text. Otherwise the log label joins two text-table entries.
                    if (action.text != null) {
                        effect.label = user.name;
                        effect.text = action.text;
                        label = action.text;
                    } else {
                        label = GameUtils.text(478) + GameUtils.text(9);
                    }

                    label = label + " \u5bf9 ";

                    byte targetCode = effectType;
                    int targetType = 0;
                    int slot = -1;
                    String targetLabel = null;

                    // Codes 0..19 name a slot directly. Codes 20..39, 40..59 and 60..79 give slot
                    // code-20, code-40 or code-60 with categories 2, 3 and 4. Codes 120, 121 and
                    // 122 give categories 5, 25 and 15 with no unit. For example, code 45 gives
                    // slot 5 and category 3, written as name(category). Any other code gives
                    // category 0 and an empty name.
                    if (targetCode >= 0 && targetCode <= 19)
                    {
                        Unit target = petAt(targetCode);
                        targetLabel = target != null ? nameOf(target) : "";
                        label = label + targetLabel;
                    }
                    else
                    {
                        if (targetCode >= 20 && targetCode <= 39) {
                            targetType = 2;
                            slot = targetCode - 20;
                        } else if (targetCode >= 40 && targetCode <= 59) {
                            targetType = 3;
                            slot = targetCode - 40;
                        } else if (targetCode >= 60 && targetCode <= 79) {
                            targetType = 4;
                            slot = targetCode - 60;
                        } else if (targetCode == 120) {
                            targetType = 5;
                        } else if (targetCode == 121) {
                            targetType = 25;
                        } else if (targetCode == 122) {
                            targetType = 15;
                        }

                        String petLabel = "";

                        if (slot != -1)
                        {
                            Unit target = petAt(slot);
                            if (target != null) {
                                petLabel = nameOf(target);
                            }
                        }

                        petLabel = petLabel + "(";
                        petLabel = petLabel + Ability.formatCategory(targetType);
                        petLabel = petLabel + ")";

                        label = label + petLabel;
                    }

                    logMessage(user, label, true);
                    effect.delay = delay;

                    if (targets == null) {
                        break;
                    }

                    // Counts start fresh for each action, so caption stacking only counts hits
                    // within one group.
                    byte[] hitCounts = new byte[20];

                    for (int i = 0; i < targets.size(); i++)
                    {
                        Command2 sub = (Command2) targets.elementAt(i);
                        if (sub == null) {
                            continue;
                        }

                        // Merge consecutive entries of the same hit into one total
                        if (Math.abs(sub.arg1) == 32767)
                        {
                            // Merging goes on while kind, amount, group and flag all match the
                            // first entry, skipping null entries. It stops at the first
                            // difference. i moves past each merged entry so that it is not applied
                            // again.
                            sub.total = sub.arg1;

                            for (int j = i + 1; j < targets.size(); j++)
                            {
                                Command2 next = (Command2) targets.elementAt(j);
                                if (next == null) {
                                    continue;
                                }

                                if (next.kind != sub.kind || next.amount != sub.amount || next.group != sub.group || next.flag != sub.flag) {
                                    break;
                                }

                                sub.total += next.arg1;
                                i++;
                            }
                        }

                        applyEffect(effect, sub, hitCounts);
                    }
                }
                break;
            }

            case 2:
            {
                byte userIdx = action.kind;
                Unit user = petAt(userIdx);
                // Image effect 1 and a default attached effect on the user, logged with text 656.
                Effect.createImageEffect(this, 1, user, (byte) 1);
                Effect.createAttachedDefault(this, user, 14, -99, 1, false);
                logMessage(user, GameUtils.text(656), true);
                break;
            }

            case 7:
            {
                byte userIdx = action.kind;
                Unit user = petAt(userIdx);
                // Moves the user's sprite. Command text, when present, is also shown as a caption
                // over the slot and logged.
                Effect.createMoving(this, user, 6);

                if (action.text != null)
                {
                    Effect.createText(this, userIdx, action.text);
                    logMessage(user, action.text, true);
                }
                break;
            }

            case 5:
            {
                byte userIdx = action.kind;

                // A type-6 popup placed at the unit's current sprite offset and told which side it
                // is on. It is queued only when the unit and its sprite exist, but the log line is
                // written either way.
                Effect popup = new Effect((byte) 6);
                popup.scene = this;
                popup.movingTarget = petAt(userIdx);

                if (popup.movingTarget != null && popup.movingTarget.battleSprite != null) {
                    byte idxByte = userIdx;
                    popup.leftSide = isLeftSide(idxByte);
                    popup.x = popup.movingTarget.battleSprite.drawOffsetX;
                    popup.y = popup.movingTarget.battleSprite.drawOffsetY;
                    popups.addElement(popup);
                }

                logMessage(petAt(userIdx), GameUtils.text(13), true);
                break;
            }

            case 6:
            {
                byte userIdx = action.kind;
                Unit user = petAt(userIdx);
                // Image effect 5 and an attached effect, logged as the joined text entries 13 and
                // 273.
                Effect.createImageEffect(this, 5, user, (byte) 1);
                Effect.createAttachedDefault(this, user, 8, 4, 20, false);
                String fled = GameUtils.text(13) + GameUtils.text(273);
                logMessage(user, fled, true);
                break;
            }
        }
    }

    /**
     * Applies one hit command. amount is the target slot, group packs the action id, a non-zero
     * flag suppresses the HP change, arg1 or the merged total is the value, and arg3 picks a
     * sprite to attach. An empty target slot ends the call. Each effect created here is added as a
     * child of parent when one is given.
     */
    private final void applyEffect(Effect parent, Command2 action, byte[] hitCounts)
    {
        if (action == null) {
            return;
        }

        byte targetIdx = action.amount;
        byte actionId = action.group;
        // The group byte packs a critical flag in bit 7 and the action id in the low seven bits;
        // for example 0x8B (signed -117) gives critical and id 11.
        boolean critical = ((actionId >> 7) & 1) == 1;
        actionId = (byte) (actionId & 127);
        byte abs = action.flag;
        int value = action.arg1;

        if (action.total != 0) {
            value = action.total;
        }

        short spriteAttach = action.arg3;
        Unit target = petAt(targetIdx);

        if (target == null) {
            return;
        }

        // Counting happens before captions are built, so the first hit on a target sees count 1.
        if (targetIdx >= 0 && targetIdx < hitCounts.length) {
            hitCounts[targetIdx]++;
        }

        // Sprites are attached only when mode2 is 0, while logMessage writes only when mode2 is
        // not 0, so the two never both happen for one command.
        if (spriteAttach > 0 && DataLoader.mode2 == 0) {
            Effect.attachSpriteByIndex(this, spriteAttach, 1, target);
        }

        if (actionId == 11)
        {
            // Id 11 draws its attached effect 3 pixels up, or 3 pixels down when
            // TurnPlanner.sideOf puts the target on side 2.
            int yOffset = -3;
            int atkType = TurnPlanner.sideOf(target);
            if (atkType == 2) {
                yOffset = 3;
            }

            Effect hit = Effect.createImageEffect(this, 4, target, (byte) 1);
            if (parent != null) {
                parent.addChild(hit);
            }

            Effect burn = Effect.createAttached(this, target, 8, 4, 10, yOffset, critical);
            if (parent != null) {
                parent.addChild(burn);
            }

            String msg = GameUtils.text(631);
            logMessage(target, msg, false);
        }

        if (actionId == 2)
        {
            Effect hit = Effect.createAttachedDefault(this, target, 11, 4, 1, critical);
            if (parent != null) {
                parent.addChild(hit);
            }
        }

        // Ids 10, 13 and 15 add a shield effect. Together with id 2 they also move the target's
        // sprite.
        if (actionId == 10 || actionId == 13 || actionId == 15)
        {
            Effect shield = Effect.createAttachedDefault(this, target, 12, 4, 1, critical);
            if (parent != null) {
                parent.addChild(shield);
            }
        }

        if (actionId == 10 || actionId == 13 || actionId == 15 || actionId == 2)
        {
            Effect moving = Effect.createMoving(this, target, 6);
            if (parent != null) {
                parent.addChild(moving);
            }
        }

        // Id 16 queues an orb anchored to the target in the effects list and turns value into a
        // percentage of maximum HP: value 25 with max 400 gives 100. The scaled value also feeds
        // the HP change below.
        if (actionId == 16)
        {
            Effect orb = new Effect((byte) 7);
            orb.scene = this;

            Unit anchor = petAt(targetIdx);
            if (anchor == null) {
                orb = null;
            } else {
                orb.anchor = anchor;
                effects.addElement(orb);
            }

            if (parent != null) {
                parent.addChild(orb);
            }

            Unit source = target;
            Unit hit = source;
            int maxHp = source.getStat((byte) 2);
            value = value * maxHp / 100;
            String msg = GameUtils.text(288) + value;
            logMessage(hit, msg, true);
        }

        // The HP change runs only when flag is 0 and value is non-zero. The running HP is clamped
        // to 0..max: running HP 50 with -80 gives 0, and 350 with +100 and max 400 gives 400. A
        // bar is created only when the value actually changes; bar style 0 is a gain and 1 a loss.
        if (abs == 0 && value != 0)
        {
            Unit source = target;
            int amount = value;
            byte idx = targetIdx;
            Effect effect = parent;
            boolean enforceZero = false;

            if (source != null)
            {
                int maxHp = source.getStat((byte) 2);

                int old = savedHp[idx];
                int current = old + amount;

                if (current <= 0)
                {
                    current = 0;
                    enforceZero = true;
                }
                else if (current > maxHp)
                {
                    current = maxHp;
                }

                savedHp[idx] = current;

                if (current != old)
                {
                    Effect bar = Effect.createBar(this, source, old, current, maxHp, amount > 0 ? (byte) 0 : (byte) 1);
                    if (effect != null) {
                        effect.addChild(bar);
                    }
                }
            }

            byte resolvedTarget = targetIdx;
            // Id 13 gets its own caption style: no sideways drift, rise speed -2, and the crit
            // flag passed to createCaption.
            boolean guaranteedCrit = actionId == 13;
            Unit victim = petAt(resolvedTarget);

            // The caption shows the absolute amount 24 pixels above the sprite's anchor. Damage
            // drifts sideways, -1 on the left side and +1 on the right; gains do not drift. Style
            // 2 marks a gain and 1 a loss.
            Effect popup = this == null ? null :
                    (victim == null ? null :
                        (victim.battleSprite == null ? null :
                            Effect.createCaption(this, "" + (amount < 0 ? -amount : amount),
                                victim.battleSprite.drawOffsetX,
                                victim.battleSprite.drawOffsetY - 24,
                                (guaranteedCrit || amount > 0) ? 0 : (isLeftSide(resolvedTarget) ? -1 : 1),
                                guaranteedCrit ? -2 : -3,
                                amount > 0 ? 2 : 1,
                                guaranteedCrit)));

            Effect floater = popup;
            // The rise speed for a target's first hit is -3, its second -5 and its third -7.
            if (floater != null && floater.motion != null)
            {
                // Stack repeated hits on the same target at different rise speeds
                floater.motion[1] = -3 - 2 * (hitCounts[targetIdx] - 1);
            }

            if (parent != null && floater != null) {
                parent.addChild(floater);
            }

            // The log shows a signed amount, such as +30 or -45. The critical bit from the group
            // byte appends a coloured extra label.
            String message = GameUtils.text(280) + (amount >= 0 ? "+" : "") + amount;
            if (critical)
            {
                message = message + "," + ColoredText.wrapColor(GameUtils.text(657), 16711680);
            }

            logMessage(target, message, false);
        }

        // Command text on a hit becomes a caption over the target slot and a new numbered log
        // line.
        if (action.text != null)
        {
            Effect text = Effect.createText(this, targetIdx, action.text);
            if (parent != null) {
                parent.addChild(text);
            }

            logMessage(target, action.text, true);
        }
    }

    /**
     * Writes only when mode2 is not 0 and the message is non-empty. A new line takes the next
     * number, as in 3.name:message. A continuation line is indented as  -name:message under the
     * previous one. Each line is prefixed with the character z and added to GameCanvas.battleLog.
     */
    private void logMessage(Unit subject, String message, boolean newLine)
    {
        if (DataLoader.mode2 == 0) {
            return;
        }

        if (message == null || message.equals("")) {
            return;
        }

        String name = nameOf(subject);

        String combined = null;
        if (newLine)
        {
            logCounter++;
            combined = logCounter + "." + name;
        }
        else {
            combined = " -" + name;
        }

        ColoredLine line = new ColoredLine("", -1, 'z' + combined + ":" + message, (byte) 0);
        GameCanvas.battleLog.addElement(line);
    }

    /**
     * Colours the name with colorFor(0) when the unit is on the local player's side and
     * colorFor(1) otherwise, with sides taken from TurnPlanner.sideOf. null gives an empty string.
     */
    private static String nameOf(Unit pet)
    {
        if (pet == null) {
            return "";
        }

        String petName = pet.name;
        boolean enemy = TurnPlanner.sideOf(DataLoader.localPlayer) != TurnPlanner.sideOf(pet);
        int colorIdx = 0;

        if (enemy) {
            colorIdx = 1;
        }

        return ColoredText.wrapColor(petName, ColoredLine.colorFor(colorIdx));
    }

    /**
     * Draws in a fixed order, each step over the last: background and map, scroll overlay, player
     * panel, highlights, units, effects, popups, stat bars, cursor, timer, turn counter, edge
     * strip and banner.
     */
    public final void paint(Graphics g)
    {
        if (mapView != null)
        {
            g.setColor(6310728);
            g.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);

            // Only the first paint after construction invalidates the map before its tiles are
            // drawn.
            if (needsLayout) {
                mapView.invalidate();
                needsLayout = false;
            }

            mapView.drawTiles(g, false, false);
        }

        MessageOverlay.paintScroll(g);

        if (!isSpectating()) {
            HudRenderer.drawPlayerPanel(g, DataLoader.localPlayer, true, hasNeighbor);
        }

        if (cursorVisible && idle)
        {
            if (highlightIds != null && highlightAnim != null)
            {
                // The highlight advances once per frame and is then painted at every highlighted
                // slot, so all markers stay in step.
                highlightAnim.advance();

                for (int i = 0; i < highlightIds.length; i++) {
                    highlightAnim.paint(g, getSlotPos(highlightIds[i], 0), getSlotPos(highlightIds[i], 1));
                }
            }
        }

        // Units whose sprites report isMirrored are painted after the four layers, ordered top to
        // bottom, so they overlap the layered units.
        Vector visible = new Vector();

        for (int i = 0; i < 20; i++)
        {
            Unit pet = DataLoader.players[i];
            if (pet != null && pet.battleSprite != null && pet.battleSprite.isMirrored()) {
                visible.addElement(pet);
            }
        }

        Vector depthSorted = sortByY(visible);

        // The layer order puts the left side's even then odd slots first, then the right side's
        // odd then even slots.
        drawPetsInLayer(g, 1);
        drawPetsInLayer(g, 2);
        drawPetsInLayer(g, 4);
        drawPetsInLayer(g, 3);

        for (int i = 0; i < depthSorted.size(); i++) {
            drawPet(g, (Unit) depthSorted.elementAt(i));
        }

        for (int i = 0; i < effects.size(); i++)
        {
            Effect effect = (Effect) effects.elementAt(i);
            if (effect != null) {
                effect.draw(g, 0, 0);
            }
        }

        for (int i = popups.size() - 1; i >= 0; i--)
        {
            Effect effect = (Effect) popups.elementAt(i);
            if (effect != null) {
                effect.draw(g, 0, 0);
            }
        }

        // Debug-style stats give every unit an HP bar 15 pixels left of and 33 pixels above its
        // slot, with two rows of skill icons below the bar.
        if (showStats)
        {
            for (byte i = 0; i < 20; i++)
            {
                Unit pet = petAt(i);
                if (pet == null) {
                    continue;
                }

                int barX = getSlotPos(i, 0) - 15;
                int barY = getSlotPos(i, 1) - 3 - 30;

                if (pet.strengthPoints > 0) {
                    drawHpBar(g, barX, barY, 16765737, pet.strengthPoints, pet.getStat((byte) 2));
                }

                drawSlots(g, i, barX, barY + 7);
            }
        }

        if (cursorVisible && idle)
        {
            int cursorX = getSlotPos(cursorIndex, 0);
            int cursorY = getSlotPos(cursorIndex, 1);

            // The cursor is drawn 32 pixels above the slot. Without the stats view it also shows
            // the HP bar and an outlined name for the unit under it, unless that unit has status
            // flag 1.
            Sprite2 panel = cursorPrimary;
            if (!cursorMode) {
                panel = cursorSecondary;
            }

            if (panel != null)
            {
                panel.advance();
                panel.paint(g, cursorX, cursorY - 40 + 8);

                if (!showStats)
                {
                    Unit pet = petAt(cursorIndex);

                    if (pet != null && !pet.hasStatusFlag(1))
                    {
                        int barX = cursorX - 15;
                        int barY = cursorY - 3;

                        if (pet.strengthPoints > 0) {
                            drawHpBar(g, barX, barY, 16765737, pet.strengthPoints, pet.getStat((byte) 2));
                        }

                        HudRenderer.drawOutlinedText(g, 30320, 13757398, pet.name, cursorX, barY + 5, 17);
                    }
                }
            }
        }

        if (animating && idle && showTimer)
        {
            TurnPlanner iter = GameCanvas.catalog;
            if (iter != null)
            {
                // The remaining milliseconds are rounded up to whole seconds: 9001 gives 10 and
                // 9000 gives 9. Under 10 seconds the digits use colour index 1.
                int remainMs = iter.timeLeft(iter.turn);

                if (remainMs > 0)
                {
                    int seconds = remainMs / 1000;
                    if (seconds <= 0) {
                        seconds = 0;
                    }

                    if ((remainMs % 1000) != 0) {
                        seconds++;
                    }

                    int textColor = 2;
                    if (seconds < 10) {
                        textColor = 1;
                    }

                    HudRenderer.drawGlyphText(g, String.valueOf(seconds), 0 + width / 2, 0, textColor, 17);
                }
            }
        }

        int iterationNumber = 0;
        if (GameCanvas.catalog != null) {
            iterationNumber = GameCanvas.catalog.turn;
        }

        if (iterationNumber > 0)
        {
            int color = 16709814;
            g.setColor(color);

            // Shows the current turn out of 30 at the top right, using the TOP|RIGHT anchor value
            // 24.
            String text = GameUtils.text(801) + iterationNumber + "/" + 30;
            g.drawString(text, HudRenderer.screenWidth, 0, 24);
        }

        // drawSlots and drawIconBits leave small clips, so the full screen clip is restored here.
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);

        if (GameCanvas.renderEnabled && HudRenderer.edgeImage != null)
        {
            // The edge strip lies below screenHeight, so the clip is widened to draw it and then
            // restored.
            g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight + HudRenderer.edgeHeight);
            g.setColor(0);
            g.fillRect(0, HudRenderer.screenHeight, HudRenderer.screenWidth, HudRenderer.edgeHeight);
            g.drawImage(HudRenderer.edgeImage, HudRenderer.centerX, HudRenderer.screenHeight, 17);
            g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        }

        if (banner != null)
        {
            // The banner stays for 2000 ms from bannerStart; after that it is cleared and this
            // frame ends without drawing it.
            if (System.currentTimeMillis() - bannerStart >= 2000L) {
                banner = null;
                return;
            }

            int y = HudRenderer.screenHeight - GameUtils.lineHeight;

            g.setColor(5129056);
            g.fillRect(0, y, HudRenderer.screenWidth, GameUtils.lineHeight);
            g.setColor(16709814);

            banner.draw(g, HudRenderer.centerX, y, 17);
        }
    }

    /**
     * Draws two rows of 10-pixel skill icons from the catalog's topSkills for this slot, with row
     * 0 on top. The clip is restored afterwards because each icon clips to its own cell.
     */
    private static void drawSlots(Graphics g, byte index, int x, int y)
    {
        Image icon = HudRenderer.scrollBarImage;
        if (icon == null) {
            return;
        }

        TurnPlanner eng = GameCanvas.catalog;
        if (eng == null) {
            return;
        }

        int cellSize = 10;
        int rowX = x;
        short[] cells = eng.topSkills(index, (byte) 0);

        for (int i = 0; i < cells.length; i++)
        {
            drawIconBits(g, rowX, y, cells[i], icon);
            rowX += cellSize;
        }

        rowX = x;
        y += cellSize;
        short[] bottomCells = eng.topSkills(index, (byte) 1);

        for (int i = 0; i < bottomCells.length; i++)
        {
            drawIconBits(g, rowX, y, bottomCells[i], icon);
            rowX += cellSize;
        }

        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }

    private static final void drawIconBits(Graphics g, int x, int y, int bits, Image icon)
    {
        if (icon == null) {
            return;
        }

        // The image is offset so that only the wanted 10x10 cell falls inside the clip. For
        // example, lowest set bit 10 gives idx 7, which is column 0 and row 1, so the sheet is
        // drawn at (x, y-10).
        int idx = -1;

        // The lowest set bit picks the icon in a sheet of 7 columns
        for (int i = 0; i < 16; i++)
        {
            if ((bits & (1 << i)) != 0)
            {
                idx = i - 3;
                break;
            }
        }

        int w = 10;
        int h = 10;

        g.setClip(x, y, w, h);
        g.drawImage(icon, x - 10 * (idx % 7), y - 10 * (idx / 7), 0);
    }

    /**
     * A 30x7 frame with a 28x5 inner box and a 26x3 track. The fill width is hp*26/maxHp, with at
     * least 1 pixel while hp is positive: hp 50 of 400 gives 3 pixels.
     */
    private static void drawHpBar(Graphics g, int x, int y, int color, int hp, int maxHp)
    {
        int outW = 30;
        int outH = 7;
        int innerW = outW - 2;
        int innerH = outH - 2;

        g.setColor(15917285);
        g.fillRect(x, y, outW, outH);

        x++;
        y++;

        g.setColor(4063534);
        g.fillRect(x, y, innerW, innerH);

        x++;
        y++;

        int barW = hp * (innerW - 2) / maxHp;
        if (hp > 0 && barW == 0) {
            barW = 1;
        }

        g.setColor(9519695);
        g.fillRect(x, y, innerW - 2, innerH - 2);

        g.setColor(color);
        g.fillRect(x, y, barW, innerH - 2);
    }

    /**
     * Draws the units of one layer. The layer comes from the parity and side of each unit's kind2:
     * left even 1, left odd 2, right even 3, right odd 4.
     */
    private final void drawPetsInLayer(Graphics g, int layer)
    {
        for (int pass = 0; pass < 20; pass++)
        {
            Unit pet = DataLoader.players[pass];
            if (pet == null) {
                continue;
            }

            byte idx = pet.kind2;
            int mod2 = idx & 1;
            int l = 3;

            if (mod2 == 0)
            {
                l = 3;
                if (idx < 10) {
                    l = 1;
                }
            }
            else
            {
                l = 4;
                if (idx < 10) {
                    l = 2;
                }
            }

            if (l == layer) {
                drawPet(g, pet);
            }
        }
    }

    /**
     * Paints the sprite, then the death marker when the sprite is hidden and the unit is dead,
     * then the attached sprites newest first. Finally an icon goes 40 pixels above a visible unit
     * when showIcons is on and the catalog's missCount has the bit for the unit's kind2 set.
     */
    private final void drawPet(Graphics g, Unit pet)
    {
        if (pet.battleSprite == null) {
            return;
        }

        if (pet.battleSprite != null) {
            pet.battleSprite.paint(g, 0, 0);
        }

        if (pet.battleSprite != null &&
            !pet.battleSprite.isVisible() &&
            pet.isDead()) {
            pet.deathMarker.paint(g, 0, 0);
        }

        for (int i = pet.itemList.size() - 1; i >= 0; i--)
        {
            Sprite2 panel = (Sprite2) pet.itemList.elementAt(i);
            panel.paint(g, 0, 0);
        }

        if (!showIcons) {
            return;
        }

        if (!pet.battleSprite.isVisible()) {
            return;
        }

        boolean shown = false;
        TurnPlanner eng = GameCanvas.catalog;

        if (eng != null) {
            shown = (eng.missCount >> pet.kind2 & 1) == 1;
        }

        if (!shown) {
            return;
        }

        g.drawImage(HudRenderer.scrollImage, pet.battleSprite.drawOffsetX, pet.battleSprite.drawOffsetY - 40, 17);
    }

    /**
     * Insertion sort on sprite drawOffsetY, top first. Because the comparison is strict, a unit
     * with the same Y as one already placed goes after it, so input order is kept among ties.
     */
    private static Vector sortByY(Vector list)
    {
        Vector out = new Vector(list.size());
        int n = list.size();

        for (int i = 0; i < n; i++)
        {
            Unit pet = (Unit) list.elementAt(i);
            int j = 0;

            for (j = 0; j < out.size(); j++)
            {
                Unit other = (Unit) out.elementAt(j);

                if (pet.battleSprite.drawOffsetY < other.battleSprite.drawOffsetY)
                {
                    out.insertElementAt(pet, j);
                    break;
                }
            }

            if (j == out.size()) {
                out.addElement(pet);
            }
        }

        return out;
    }

    /**
     * Axis 0 is x and axis 1 is y. An index outside 0..19 gives 0, not an exception.
     */
    public final short getSlotPos(int index, int axis)
    {
        if (index >= 0 && index < 20) {
            return slotPositions[index][axis];
        }

        return 0;
    }

    public static boolean isLeftSide(byte idx)
    {
        // Slots 0..9 form the left group. Any negative index also counts as left.
        return idx < 10;
    }

    // Two groups of ten slots facing each other, placed as staggered pairs in five rows
    private void layoutSlots(int xOrigin, int yOrigin, int areaW, int areaH, int vertPad)
    {
        // With width 240, halfW is 120, spacing (120-54)/3 = 22 and pairGap 30+11 = 41. The left
        // pair sits at x 34 and 75, the right pair at 165 and 206. With area height 240 and pad
        // 12, rowGap is 228/5 = 45, so rows start at y 85, 130 and so on from yOrigin 40.
        int halfW = areaW / 2;
        int spacing = (halfW - 54) / 3;
        if (spacing <= 0) {
            spacing = 0;
        }

        int availH = areaH - vertPad;
        int rowGap = availH / 5;
        int pairGap = 30 + spacing / 2;
        int row = 0;
        boolean secondColumn = false;
        int i = 0;

        while (i < 20)
        {
            int leftX = xOrigin + spacing + 12;
            int leftY = yOrigin + rowGap * (row + 1);

            // In both groups the slot of each pair nearer the centre is lowered by vertPad: the
            // odd slot on the left and the even slot on the right.
            if (secondColumn)
            {
                leftX = xOrigin + areaW - (spacing + 12) - pairGap;
                leftY += vertPad;
            }

            slotPositions[i][0] = (short) leftX;
            slotPositions[i][1] = (short) leftY;
            i++;

            int rightX = leftX + pairGap;
            int rightY;
            if (secondColumn) {
                rightY = leftY - vertPad;
            } else {
                rightY = leftY + vertPad;
            }

            slotPositions[i][0] = (short) rightX;
            slotPositions[i][1] = (short) rightY;
            i++;
            row++;

            // After ten slots the right group starts again at the first row.
            if (i == 10)
            {
                secondColumn = true;
                row = 0;
            }
        }
    }

    /**
     * Registers a 30x30 area for each slot with GameCanvas.putArea, keyed by the slot's Integer
     * index and starting 15 pixels left of and 28 above the slot position.
     */
    public final void drawIndices()
    {
        if (slotPositions == null) {
            return;
        }

        int i = 0;

        for (i = 0; i < 20; i++)
        {
            int x = slotPositions[i][0];
            int y = slotPositions[i][1];

            GameCanvas.putArea(new Integer(i), x - 12 - 3, y - 24 - 4, 30, 30);
        }
    }

    /**
     * Batches waiting to play, each a Vector of Command2. update removes one from the front
     * whenever the scene is idle.
     */
    private Vector actionQueue = new Vector();
    public Sprite2 rootAnim;
    int width;
    private byte[] highlightIds;
    /**
     * Effects updated once per frame and drawn in insertion order. popups below get catch-up
     * updates and are drawn in reverse order.
     */
    public Vector effects = new Vector();
    /**
     * True after an update in which no popup ran. It gates the countdown in paint.
     */
    boolean animating;
    public Vector popups = new Vector();
    public boolean cursorVisible;
    private int cursorIndex;
    private Sprite2 cursorSecondary;
    private Sprite2 cursorPrimary;
    private Sprite2 highlightAnim;
    private short[][] slotPositions = new short[20][2];
    /**
     * True while nothing is animating and no batch has just been dispatched. It gates queue
     * dispatch, the cursor, highlights and the timer.
     */
    private boolean idle = true;
    /**
     * Running per-slot HP for the batch being dispatched, filled by update before any applyEffect
     * call.
     */
    private int[] savedHp = null;
    private TileMap mapView;
    /**
     * Numbers the new-line log entries across the whole scene.
     */
    private int logCounter = 0;
    /**
     * Bottom-line message drawn for 2 seconds from bannerStart, which is in currentTimeMillis
     * milliseconds.
     */
    ColoredText banner = null;
    long bannerStart;
    private boolean needsLayout;
    public boolean hasNeighbor = false;
    private boolean cursorMode = true;
    private boolean showTimer = true;
    /**
     * Scene height, less the edge strip when rendering is enabled.
     */
    int height;
    public boolean showStats = false;
    public boolean active = false;
    private boolean showIcons = false;
}
