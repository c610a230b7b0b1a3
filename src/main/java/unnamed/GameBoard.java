/*
 * Runs a timed tile-clearing game on a 4 by 6 grid of ActionSlot cells. Tiles appear on free
 * cells, and the player spends mana to cast one of four skill shapes on them; a tile left alone
 * until its deadline either vanishes or attacks and drains energy. reset must run first to rebuild
 * the grid, stats and sprites; after that the host calls update once per frame with input and then
 * render, and update moves the board clock on 50 ms per call. update moves each slot through
 * numbered states (1 waiting, 2 attacking, 3 being hit, 4 cleared, 5 treated as free), applies
 * bonus-tile effects, raises the stage from the score and reports when the game is over. render
 * reads the same grid, timers and counters to draw the board, panel, hints and final score, and
 * refills the skill-button hit areas that update tests pointer presses against; several methods
 * reach the board through the static current field, so it must point at the board being run.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    public String title = "";

    // tile grid dimensions
    final static byte COLS = 4; // x
    /**
     * COLS and ROWS size the grid's first index (4 values, the x the cursor moves along) and
     * second index (6 values, y); placeRandomTiles uses them to pack a cell into one int as x *
     * ROWS + y.
     */
    final static byte ROWS = 6; // y

    // provide sprite ids for each summon
    public byte[] ids;

    // tile icons
    public byte[] tileIndices;

    /**
     * labels[0] is the not-enough-mana message, labels[1] is drawn above the spawn timer bar,
     * labels[2] above the stage number and labels[3] before the score, both in the panel and in
     * the final-score box.
     */
    public String[] labels;
    /**
     * Indexed by bonus tile type 1 to 11 to give the hint line shown after such a tile is cleared.
     */
    public String[] messages;

    /**
     * Indexed grid[x][y] with x in 0..3 and y in 0..5; reset replaces every entry with a fresh
     * ActionSlot, and nothing here sets an entry back to null.
     */
    ActionSlot[][] grid = new ActionSlot[4][6]; // action slots

    /**
     * Shared board instance; loadSprites, placeRandomTiles (and so reset) and update read or
     * change fields through it, so it must be this board before any of them run.
     */
    public static GameBoard current = null;

    /**
     * Set when energy runs out; from then on update stops game logic and only waits until time
     * reaches endTime, 2000 ms of board time later.
     */
    private boolean ended;
    private long endTime;

    /**
     * Loads one animation per entry of current.ids, using resource number 100 plus the id, and
     * stores it in the shared frame table under the plain id, the same id placeRandomTiles later
     * passes to DataLoader.getFrame; id 7, for example, loads resource 107 under key 7. The table
     * is created on first use, and a repeated id replaces the earlier entry.
     */
    public static void loadSprites() {
        if (DataLoader.frames == null) {
            DataLoader.frames = new Hashtable();
        }
        for (int i = 0; i < current.ids.length; i++) {
            Sprite2 s = Sprite2.loadAnim(100 + current.ids[i], true);
            DataLoader.frames.put(new Integer(current.ids[i]), s);
        }
    }

    /**
     * Bonus tile types kept in ActionSlot.priority: 1 heals, 2 costs energy, 3 drains mana, and
     * MANA_TYPE_VALUE+1 to +8 (4 to 11) are handled in update; 0 marks an ordinary tile that
     * attacks when its deadline passes.
     */
    final static byte MANA_TYPE_VALUE = 3;
    final static byte HEAL_TYPE_VALUE = 1;
    final static byte DAMAGE_TYPE_VALUE = 2;

    /**
     * No lower bound here; update ends the game when it finds energy at or below zero while
     * processing an attacking slot.
     */
    public final void reduceEnergy(int value) {
        energy -= value;
    }

    public GameBoard() {
    }

    // grid size
    final static byte MAX_ROWS = 4; // x
    /**
     * The same two sizes as COLS and ROWS under swapped names: MAX_ROWS is the x extent 4 and
     * MAX_COLS the y extent 6, used by the grid loops and cursor wrapping.
     */
    final static byte MAX_COLS = 6; // y

    /**
     * Starts a new game on this board. The grid is rebuilt before placeRandomTiles runs, and
     * stage, spawnLimit and bonus are set before it because it reads them; ids, the chance tables
     * and current must already be in place. The board clock time is not cleared, so the first
     * spawn deadline is measured from its present value.
     */
    public final void reset() {
        ended = false;
        // initializing map with default values
        for (int x = 0; x < MAX_ROWS; x++) {
            for (int y = 0; y < MAX_COLS; y++) {
                grid[x][y] = new ActionSlot();
                // Each slot records its own coordinates, slotY as x and slotZ as y, which the row
                // and column bonus effects in update read back.
                grid[x][y].slotY = x;
                grid[x][y].slotZ = y;
            }
        }
        score = 0;
        stage = 0;
        spawnLimit = 3;// default value
        bonus = 0;
        activeCount = 0;
        // Places the first batch: spawnLimit + bonus = 3 tiles at stage 0.
        placeRandomTiles();
        showMessage = false;
        hintVisible = false;
        // The rightmost 50 pixels hold the side panel and the rest is split into 4 by 6 cells; on
        // a 240 by 320 screen cellWidth is 190 / 4 = 47, cellHeight 320 / 6 = 53 and cellOffset
        // 23, the x distance from a cell's left edge to where its sprites are drawn.
        cellWidth = (GameRenderer.screenWidth - 50) / MAX_ROWS;
        cellHeight = GameRenderer.screenHeight / MAX_COLS;
        cellOffset = cellWidth / 2;

        // initializing default's value
        energyBar = GameRenderer.statIcons[0];
        manaBar = GameRenderer.statIcons[1];
        tileImage = GameRenderer.skillIconC;
        // targetSprite marks the cells under the current skill shape and is also copied to build a
        // cleared tile's animation; blockedTileSprite is a copy on another key that render paints
        // under cleared (state 4) slots.
        targetSprite = Sprite2.loadAnim(1, true);
        targetSprite.selectByKey(4);
        blockedTileSprite = Sprite2.copyWithPath(targetSprite);
        blockedTileSprite.selectByKey(2);
        blockedTileSprite.setLoop(-1);
        // alertSprite exists only when a local player is loaded; each use of it in this class
        // checks for null first.
        alertSprite = DataLoader.localPlayer == null ? null : DataLoader.localPlayer.buildFrame(true);

        selectedSlot = 0;
        energy = 100;
        mana = 200;
        energyBonus = 0;
        manaBonus = 0;
        // The cursor starts at x 2, y 2.
        cursorX = MAX_ROWS >> 1;
        cursorY = 2;
        effects = new Vector();
        // The first spawn comes 5000 ms after reset; update shortens later intervals as spawned
        // grows.
        spawnInterval = 5000;
        spawned = 0;
        nextSpawnTime = time + spawnInterval;
    }

    /**
     * Spawns up to spawnLimit + bonus new tiles on randomly chosen cells in state 5. Free cells
     * are collected as packed indices; one is drawn per tile and removed from the list so no cell
     * is picked twice in a call. Each tile gets a random sprite from ids, a bonus type, a hit
     * count of 1 to 3 and a deadline.
     */
    private void placeRandomTiles() {
        int r, c;
        Vector emptySlots = new Vector();
        for (r = 0; r < COLS; r++) {
            for (c = 0; c < ROWS; c++) {
                if (grid[r][c].state == 5) {
                    // Packs the cell as x * ROWS + y, e.g. x 2, y 3 gives 15, which the loop below
                    // turns back into 15 / 6 = 2 and 15 % 6 = 3.
                    emptySlots.addElement(new Integer(r * ROWS + c));
                }
            }
        }
        int totalEmpties = emptySlots.size();

        // Local lifetime in ms that hides the board clock field: 6000 at stage 0, falling by 100
        // per stage to 3600 at stage 24.
        long time = 6000 - stage * 100;
        int pick;
        for (int i = 0; i < (spawnLimit + bonus); i++) {
            // pick keeps the list position so the same entry can be removed at the end of the
            // iteration; the draw needs at least one free cell left in the list.
            int emptyCell = (Integer) emptySlots.elementAt(pick = GameUtils.randomInRange(0, emptySlots.size() - 1));
            r = emptyCell / ROWS;
            c = emptyCell % ROWS;
            int anmId = GameUtils.randomInRange(0, ids.length - 1);
            short id = ids[anmId];
            byte tileType = 0;
            // First roll: with a chance of bonusChance[stage] percent the tile gets a random type
            // 0 to 11, where 0 still means ordinary; otherwise it stays 0.
            int roll = GameUtils.randomInRange(1, 100);

            if (roll <= bonusChance[stage]) {
                tileType = (byte) GameUtils.randomInRange(0, 11);
            }
            // The second roll sets how many hits the tile needs; with lowTypeChance 20 and
            // highTypeChance 10, a roll of 15 gives 2, 25 gives 3 and 40 keeps 1.
            int priority = 1;
            roll = GameUtils.randomInRange(1, 100);
            if ((roll) <= lowTypeChance[stage] + highTypeChance[stage]) {
                if (roll <= lowTypeChance[stage]) {
                    priority = 2;
                } else {
                    priority = 3;
                }
            }
            ActionSlot slot = grid[r][c];
            // If no frame is stored for the chosen id the cell is left unchanged, but it is still
            // taken out of the free list below.
            slot.owner = DataLoader.getFrame(id);
            if (slot.owner != null) {
                slot.owner.setLoop(-1);
                slot.pending = priority;
                slot.remaining = priority;
                slot.state = 1;
                // slotX is the energy an ordinary tile takes when its attack finishes; pending
                // keeps the starting hit count, which render checks before drawing remaining as
                // pips.
                slot.slotX = 10;
                slot.priority = tileType;
                // The deadline uses current.time, the board clock, because the local time here
                // holds the lifetime.
                slot.timestamp = current.time + time;
                slot.ready = false;
                slot.target = null;
                slot.kind = 0;
            }
            emptySlots.removeElementAt(pick);
            // The check follows the placement, so each call takes at least one cell while any is
            // free, but keeps going only while more than 17 of the 24 cells stay free; an all-free
            // board gets at most 7 tiles per call.
            if (emptySlots.size() <= 17) {
                break;
            }
        }
    }

    // use time to regulate ActionSlot animations
    // state changes
    public long time = 0;
    /**
     * Lets render invalidate the map once, on the first frame this board draws.
     */
    private boolean firstFrame = true;
    /**
     * Skill-button rectangles keyed 0 to 3, refilled on each render and tested by update on
     * pointer presses, so a press is matched against the layout of the last frame drawn.
     */
    private Hashtable hitAreas = new Hashtable();

    // raw key handling; returning true ends the game
    private boolean handleKey(int key) {
        // Maps keypad keys to actions: 5 casts the selected skill at the cursor, 2/8 and 4/6 move
        // the cursor with wrap-around, 0 cycles the skill, and 1, 3, 7 and 9 select skills 0 to 3.
        // Every path returns false, so update goes on to its slot walk.
        switch (key) {
            case Canvas.KEY_NUM5:
                // The cost is checked once for the whole shape and paid even if no cell in it
                // holds a tile; cells outside the grid are skipped, so offsets (0,0) and (1,0) at
                // cursor (3,2) touch only (3,2).
                if (mana >= shapeCosts[selectedSlot]) {
                    for (byte a = 0; a < shapeSizes[selectedSlot]; a++) {
                        int x = cursorX + shapeOffsets[selectedSlot][a][0];
                        int y = cursorY + shapeOffsets[selectedSlot][a][1];
                        if (x < 0 || x >= 4 || y < 0 || y >= 6) {
                            continue;
                        }
                        ActionSlot action = grid[x][y];
                        byte state = action.state;
                        // Only waiting (1) or already-hit (3) tiles take the skill; skill 0
                        // assigns no effect sprite.
                        if (state == 1 || state == 3) {
                            Sprite2 eff;
                            short effectID = -1;
                            switch (selectedSlot) {
                                case 0:
                                    effectID = -1;
                                    break;
                                case 1:
                                    effectID = 5;
                                    break;
                                case 2:
                                    effectID = 6;
                                    break;
                                case 3:
                                    effectID = 16;
                                    break;
                            }
                            eff = effectID != -1 ? DataLoader.getFrame(effectID) : null;
                            grid[x][y].assign(eff);
                            // Setting the spell state makes render put the alert sprite back on
                            // key 4 once this animation ends.
                            if (alertSprite != null) {
                                if (selectedSlot == 0) {
                                    alertSprite.selectAndApply(7, 1);
                                } else {
                                    alertSprite.selectAndApply(13, 1);
                                }
                                alertState = CHANGE_SPELL_STATE;
                            }
                        }
                    }
                    mana -= shapeCosts[selectedSlot];
                } else {
                    // Shows labels[0] for 2000 ms of board time; render drops it after messageEnd.
                    showMessage = true;
                    messageStart = time;
                    messageEnd = messageStart + 2000;
                    message = labels[0];// mana insufficient
                }
                break;
            case Canvas.KEY_NUM8:
                // The cursor wraps on both axes: y goes 5 to 0 and 0 to 5, x stays within 0 to 3
                // the same way.
                cursorY++;
                if (cursorY >= MAX_COLS) {
                    cursorY = 0;
                }
                break;
            case Canvas.KEY_NUM2:
                cursorY--;
                if (cursorY < 0) {
                    cursorY = MAX_COLS - 1;
                }
                break;
            case Canvas.KEY_NUM4:
                cursorX--;
                if (cursorX < 0) {
                    cursorX = MAX_ROWS - 1;
                }
                break;
            case Canvas.KEY_NUM6:
                cursorX++;
                if (cursorX >= MAX_ROWS) {
                    cursorX = 0;
                }
                break;
            case Canvas.KEY_NUM0:
                // Cycles the skill 0, 1, 2, 3, 0.
                selectedSlot = (selectedSlot + 1) % 4;
                break;
            case Canvas.KEY_NUM1:
                selectedSlot = 0;
                break;
            case Canvas.KEY_NUM3:
                selectedSlot = 1;
                break;
            case Canvas.KEY_NUM7:
                selectedSlot = 2;
                break;
            case Canvas.KEY_NUM9:
                selectedSlot = 3;
                break;
        }
        return false;
    }
    
    // advances one frame of game logic; returns true once the end delay has passed
    public final boolean update(int keyCode,
            int pointerX, int pointerY,
            byte pointerState) {
        // Runs one 50 ms step of the game and returns true only after the game has ended and its
        // 2000 ms delay has passed. A live step regenerates mana, spawns tiles on schedule,
        // advances stages from the score, turns the key or pointer input into an action through
        // handleKey, then walks every slot and moves it through its states. The clock advances on
        // each call that returns false, including the calls while the game is ending.
        if (ended) {
            if (time >= endTime) {
                return true;
            }
        } else {
            GameRenderer.advanceBlink();
            
            // Regenerates 2 mana per step, 40 per second of board time, while below 500; this
            // limit is above the 200 + manaBonus cap that stage-ups and the mana bonus tile use.
            if (mana < 500) {
                mana += 2;
            }
            if (time >= nextSpawnTime) {
                placeRandomTiles();
                // The next delay is spawnInterval * 10 / (10 + spawned): with 5000 and spawned 0
                // it stays 5000 ms, with spawned 5 it becomes 50000 / 15 = 3333 ms.
                nextSpawnTime = time + ((spawnInterval * 10) / (10 + spawned));
            }
            // A loop, so a large score jump can pass several stages in one step; stage stops at
            // 24, so stageThresholds needs 24 entries and the per-stage chance tables 25.
            while (stage < 24 && score >= stageThresholds[stage]) {
                if (stage < 24) {
                    stage++;
                    spawned++;
                    // spawnLimit grows at stages 4, 8, 12, 16, 20 and 24.
                    if (stage % 4 == 0) {
                        spawnLimit++;
                    }
                    energyBonus += 10;
                    manaBonus += 30;
                    // Restores a tenth of the new maximum, capped at it: going to stage 1 the
                    // maximum becomes 110 and energy gains 11.
                    energy += (100 + energyBonus) / 10;
                    if (energy > 100 + energyBonus) {
                        energy = 100 + energyBonus;
                    }
                    // Mana is refilled to the new maximum rather than raised by a fixed amount.
                    mana = 200 + manaBonus;
                    GameRenderer.startPopup();
                }
            }
            
            boolean cancel = false;
            // pointerState 1 counts as a press: a skill button found in hitAreas selects that
            // skill, a press inside the grid moves the cursor there and casts, and any other press
            // falls back to keyCode.
            if (pointerState == 1) {
                int objectId = -1;
                for (Enumeration e = hitAreas.keys();
                        e.hasMoreElements();) {
                    Object k = e.nextElement();
                    HitArea ha = (HitArea) hitAreas.get(k);
                    if (ha != null && ha.contains(pointerX, pointerY)) {
                        objectId = ((Integer) k).intValue();
                        break;
                    }
                }
                if (objectId == -1) {
                    // The grid spans 4 * cellWidth by 6 * cellHeight from the origin; with 47 by
                    // 53 cells, a press at (100, 120) maps to x 2, y 2.
                    if (pointerX >= 0
                            && pointerX < (cellWidth << 2)
                            && pointerY >= 0
                            && pointerY < (cellHeight * GameBoard.ROWS)) { // PRESS SQUARE CELL
                        // convert point to cursor
                        cursorY = (byte) (pointerY / cellHeight);
                        cursorX = (byte) (pointerX / cellWidth);
                        cancel = handleKey(Canvas.KEY_NUM5);
                    } else {
                        cancel = handleKey(keyCode);
                    }
                } else {
                    // Button ids 0 to 3 go through the same keys that select skills 0 to 3.
                    switch (objectId) {
                        case 0:
                            cancel = handleKey(Canvas.KEY_NUM1);
                            break;
                        case 1:
                            cancel = handleKey(Canvas.KEY_NUM3);
                            break;
                        case 2:
                            cancel = handleKey(Canvas.KEY_NUM7);
                            break;
                        case 3:
                            cancel = handleKey(Canvas.KEY_NUM9);
                            break;
                    }
                }
            } else {
                cancel = handleKey(keyCode);
            }
            if (!cancel) {
                Sprite2 overlay;
                byte state;
                ActionSlot action;
                boolean finishGame = false;
                // Labelled so that running out of energy can stop the whole walk at once.
                scan:
                for (int x = 0; x < MAX_ROWS; x++) {
                    for (int y = 0; y < MAX_COLS; y++) {
                        action = grid[x][y];
                        if (action == null) {
                            continue;
                        }
                        state = action.state;
                        switch (state) {
                            // State 1, a waiting tile: at its deadline an ordinary tile (type 0)
                            // starts its attack animation and becomes state 2, while a bonus tile
                            // just disappears.
                            case 1:
                                // if the maximum duration has elapsed
                                if (time >= action.timestamp) {
                                    // damage to enemy
                                    if (action.priority == 0) {
                                        action.state = 2;
                                        action.owner.selectAndApply(7, 1);
                                        if (alertSprite != null) {
                                            alertSprite.selectAndApply(12, 1);
                                            // alertTime is where render starts counting the red
                                            // flashing of the panel's ability box.
                                            alertState = CHANGE_ATTACK_STATE;
                                            alertTime = time;
                                        }
                                    } else {
                                        action.reset();
                                        activeCount--;
                                    } // elapsed duration
                                }
                                break;
                            // State 2: once the attack animation has finished its loops, energy
                            // drops by slotX (10 as spawned) and the slot is freed.
                            case 2:
                                overlay = action.owner;
                                if (overlay.loopCount <= 0) {
                                    GameBoard.current.reduceEnergy(action.slotX);
                                    action.reset();
                                    activeCount--;
                                }
                                // Checked on every attacking slot in each step, not only when an
                                // attack lands; breaking the labelled loop skips the normal clock
                                // step and leads to the game-over code below.
                                if (energy <= 0) {
                                    finishGame = true;
                                    break scan;
                                }
                                break;
                            // State 3, a tile being hit: kind 0 waits for the hit effect in target
                            // to finish, then plays the owner's hit reaction and moves to kind 1;
                            // kind 1 waits for that reaction, then sends the tile back to state 1
                            // if it has hits left or to state 4 once remaining is zero or less.
                            case 3:
                                switch (action.kind) {
                                    case 0: {
                                        // wait for the hit effect to finish
                                        if (Effect.isSpriteDone(action.target)) {
                                            if (action.owner != null) {
                                                action.owner.selectAndApply(12, 1);
                                            }
                                            action.kind = 1;
                                        }
                                    }
                                    break;
                                    default:
                                        overlay = action.owner;
                                        if (overlay.loopCount <= 0) {
                                            action.kind = 0;
                                            if (action.remaining <= 0) {
                                                action.state = 4;
                                            } else {
                                                action.state = 1;
                                            }
                                            // A cleared tile swaps its sprite for a copy of
                                            // targetSprite on key 1 as its clearing animation, or
                                            // null when no copy can be made.
                                            if (action.state == 4) {
                                                // reconstruct effect
                                                Sprite2 effect;
                                                if (targetSprite == null) {
                                                    effect = null;
                                                } else if ((overlay = Sprite2.copyWithPath(targetSprite)) == null) {
                                                    effect = null;
                                                } else {
                                                    overlay.selectAndApply(1, 1);
                                                    overlay.setFlag2(true);
                                                    effect = overlay;
                                                }
                                                action.owner = effect;
                                                // ready marks tiles that an area bonus has hit; they
                                                // skip their own bonus when cleared, so area effects
                                                // do not chain into each other.
                                                if (!action.ready) {
                                                    switch (action.priority) {
                                                        // Heal adds 10 energy, capped at 100 + energyBonus.
                                                        case HEAL_TYPE_VALUE:
                                                            GameBoard.current.energy += 10;
                                                            if (GameBoard.current.energy > 100 + GameBoard.current.energyBonus) {
                                                                GameBoard.current.energy = 100 + GameBoard.current.energyBonus;
                                                            }
                                                            break;
                                                        case DAMAGE_TYPE_VALUE:
                                                            GameBoard.current.reduceEnergy(20);
                                                            break;
                                                        // Mana can go below zero here; casting stays blocked
                                                        // until regeneration brings it back up to the
                                                        // skill's cost.
                                                        case MANA_TYPE_VALUE:
                                                            GameBoard.current.mana -= 50;
                                                            break;
                                                        // Adds 50 mana, capped at 200 + manaBonus.
                                                        case MANA_TYPE_VALUE+1:
                                                            GameBoard.current.mana += 50;
                                                            if (GameBoard.current.mana > 200 + GameBoard.current.manaBonus) {
                                                                GameBoard.current.mana = 200 + GameBoard.current.manaBonus;
                                                            }
                                                            break;
                                                        // Area bonuses mark each affected tile ready, set
                                                        // its remaining hits to 1 and assign effect frame
                                                        // 14, skipping free (5) and cleared (4) cells; this
                                                        // tile is already in state 4, so it is skipped too.
                                                        case MANA_TYPE_VALUE+2:
                                                            // every occupied slot on the board
                                                            for (int mx = 0; mx < MAX_ROWS; mx++) {
                                                                for (int my = 0; my < MAX_COLS; my++) {
                                                                    if (GameBoard.current.grid[mx][my].state == 5 || GameBoard.current.grid[mx][my].state == 4) {
                                                                        continue;
                                                                    }
                                                                    GameBoard.current.grid[mx][my].ready = true;
                                                                    Sprite2 eff = DataLoader.getFrame(14);
                                                                    GameBoard.current.grid[mx][my].remaining = 1;
                                                                    GameBoard.current.grid[mx][my].assign(eff);
                                                                }
                                                            }
                                                            break;
                                                        case MANA_TYPE_VALUE+3:
                                                            // every occupied slot in this row
                                                            {
                                                                // slotZ holds the slot's y, so this walks every x on
                                                                // the same y.
                                                                int px = action.slotZ;
                                                                for (int mx = 0; mx < MAX_ROWS; mx++) {
                                                                    if (GameBoard.current.grid[mx][px].state == 5 || GameBoard.current.grid[mx][px].state == 4) {
                                                                        continue;
                                                                    }
                                                                    GameBoard.current.grid[mx][px].ready = true;
                                                                    Sprite2 eff = DataLoader.getFrame(14);
                                                                    GameBoard.current.grid[mx][px].remaining = 1;
                                                                    GameBoard.current.grid[mx][px].assign(eff);
                                                                }
                                                            }
                                                            break;
                                                        case MANA_TYPE_VALUE+4:
                                                            // every occupied slot in this column
                                                            {
                                                                // slotY holds the slot's x, so this walks every y on
                                                                // the same x.
                                                                int px = action.slotY;
                                                                for (int py = 0; py < MAX_COLS; py++) {
                                                                    if (GameBoard.current.grid[px][py].state == 5 || GameBoard.current.grid[px][py].state == 4) {
                                                                        continue;
                                                                    }
                                                                    GameBoard.current.grid[px][py].ready = true;
                                                                    Sprite2 eff = DataLoader.getFrame(14);
                                                                    GameBoard.current.grid[px][py].remaining = 1;
                                                                    GameBoard.current.grid[px][py].assign(eff);
                                                                }
                                                            }
                                                            break;
                                                        case MANA_TYPE_VALUE+5:
                                                            // Raising spawned shortens the spawn intervals
                                                            // scheduled from now on.
                                                            GameBoard.current.spawned++;
                                                            break;
                                                        case MANA_TYPE_VALUE+6:
                                                            // spawned stays at 0 or above, so the interval never
                                                            // grows past spawnInterval.
                                                            if (GameBoard.current.spawned > 0) {
                                                                GameBoard.current.spawned--;
                                                            }
                                                            break;
                                                        case MANA_TYPE_VALUE+7:
                                                            // +BONUS SPAWN
                                                            GameBoard.current.bonus++;
                                                            break;
                                                        case MANA_TYPE_VALUE+8:
                                                            // -BONUS SPAWN
                                                            GameBoard.current.bonus--;
                                                            // bonus may go negative, but spawnLimit + bonus, the
                                                            // tiles per spawn, is kept at 3 or more; with
                                                            // spawnLimit 3 it goes back to 0.
                                                            if ((GameBoard.current.bonus + GameBoard.current.spawnLimit) < 3) {
                                                                GameBoard.current.bonus = 3 - GameBoard.current.spawnLimit;
                                                            }
                                                            break;
                                                    }
                                                    byte pValue = action.priority;
                                                    // Types 1 to 11 show their hint for 3000 ms; an
                                                    // ordinary tile (0) shows none.
                                                    if (pValue > 0 && pValue <= (MANA_TYPE_VALUE+8)) {
                                                        hintVisible = true;
                                                        hintEnd = time + 3000;
                                                        hintType = pValue;
                                                    }
                                                }
                                            } else {
                                                // The tile survives with hits left, so its idle
                                                // animation on key 4 is played again.
                                                action.owner.selectAndApply(4, -1);
                                            }
                                        }
                                        break;
                                } // end of kind
                                break;													
                            // State 4: when the clearing animation ends the slot is freed and the
                            // tile scores 100.
                            case 4:
                                overlay = action.owner;
                                if (overlay.loopCount <= 0) {
                                    action.reset();
                                    activeCount--;
                                    score += 100;
                                }
                                break;
                        }
                    }
                }
                // Normal end of a step: advance the clock 50 ms and report the game still running.
                if (!finishGame) {
                    time += 50;
                    return false;
                }
            }
            // Reached when the walk found energy at or below zero; the clock keeps moving through
            // the branch below, so update returns true about 40 calls later.
            ended = true;
            endTime = time + 2000;
        }
        time += 50;
        return false;
    }

    /**
     * Draws one frame from the board state in layers: map background, the skill-shape marker, each
     * occupied cell's sprites, hit pips and bonus icon, the passing effects, then the right-hand
     * panel with spawn timer, stage, score, alert sprite, energy and mana bars and the four skill
     * buttons, and last the message, hint and game-over box. Sprites are advanced here, so the
     * loopCount checks in update depend on the frames render has played. Rendering also expires
     * the message and hint and refills hitAreas.
     */
    public final void render(Graphics graphics) {

        TileMap m = DataLoader.currentMap;

        // background and map
        if (m != null) {
            graphics.setColor(6310728);
            graphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            if (firstFrame) {
                m.invalidate();
                firstFrame = false;
            }
            m.drawTiles(graphics, false, false);
        }

        if (targetSprite != null) {
            targetSprite.advance();
            // Marks each in-grid cell under the selected skill shape unless that cell is being hit
            // or cleared.
            for (byte a = 0; a < shapeSizes[selectedSlot]; a++) {
                int x = cursorX + shapeOffsets[selectedSlot][a][0];
                int y = cursorY + shapeOffsets[selectedSlot][a][1];
                if (x < 0 || x >= 4 || y < 0 || y >= 6) {
                    continue;
                }
                ActionSlot action = grid[x][y];
                if (action == null) {
                    continue;
                }
                byte state = action.state;
                if (state == 4 || state == 3) {
                    continue;
                }
                targetSprite.paint(graphics, x * cellWidth + cellOffset, (y + 1) * cellHeight);
            }
        }
        
        int px, py, health;
        int index, iMainObjectY;
        Sprite2 overlay;
        for (byte x = 0; x < MAX_ROWS; x++) {
            for (byte y = 0; y < MAX_COLS; y++) {
                ActionSlot action = grid[x][y];
                // Sprites are anchored cellOffset in from the cell's left edge and 5 pixels above
                // its bottom edge.
                px = x * cellWidth + cellOffset;
                py = (y + 1) * cellHeight - 5;
                byte state = action.state;
                // Cleared slots draw blockedTileSprite beneath their clearing animation.
                if (state == 4 && blockedTileSprite != null) {
                    blockedTileSprite.paint(graphics, px, py);
                }
                if (state != 5) {
                    overlay = action.owner;
                    if (overlay != null) {
                        overlay.advance();
                        overlay.paint(graphics, px, py);
                    }
                    overlay = action.target;
                    if (overlay != null) {
                        overlay.advance();
                        overlay.paint(graphics, px, py);
                        // The hit effect is dropped after its last loop, so it plays once per hit.
                        if (overlay.loopCount <= 0) {
                            action.target = null;
                        }
                    }
                    // Pips appear only for tiles that needed more than one hit: one 8 by 4 pip per
                    // remaining hit, 9 pixels apart and centred on the sprite, so with 3 hits left
                    // and centre 70 they start at 58, 67 and 76.
                    if (action.pending > 1) {
                        // one pip per remaining hit
                        health = action.remaining;
                        iMainObjectY = ((y + 1) * cellHeight) - 4 - 1;
                        px = ((x * cellWidth) + cellOffset) - ((health << 3) >> 1);
                        while (health > 0) {
                            graphics.setColor(4063534);
                            graphics.fillRect(px, iMainObjectY, 8, 4);
                            graphics.setColor(16765737);
                            graphics.fillRect(px + 1, iMainObjectY + 1, 6, 2);
                            health--;
                            px += 9;
                        }
                    }
                    // bonus tile icon
                    byte priority = action.priority;
                    if (priority != 0) {
                        // The icon sits in the cell's bottom-right 10 by 10 corner, and the clip
                        // shows one 10-pixel icon of tileImage chosen by tileIndices[type] on a
                        // sheet with 7 icons per row; index 9 gives column 2, row 1, so the sheet
                        // is drawn shifted by 20 and 10.
                        px = ((x + 1) * cellWidth) - 10;
                        py = ((y + 1) * cellHeight) - 10;
                        graphics.setClip(px, py, 10, 10);
                        // x and y determined by tile, 7 icons per row
                        health = 10 * (tileIndices[priority] % 7);
                        index = 10 * (tileIndices[priority] / 7);
                        graphics.drawImage(tileImage, px - health, py - index, 0);
                        // The clip is set back to the full screen for the drawing that follows.
                        graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                    }
                }
            }
        }
        // render effect sprites
        int es = effects.size();
        // Walks backwards so removing the current effect does not shift entries not yet visited; a
        // finished effect is still painted on its last frame.
        int effIndex = es - 1;
        while (effIndex >= 0) {
            overlay = (Sprite2) effects.elementAt(effIndex);
            if (overlay != null) {
                overlay.advance();
                if (overlay.loopCount <= 0) {
                    effects.removeElement(overlay);
                }
                overlay.paint(graphics, 0, 0);
            }
            effIndex--;
        }
        int fgColor, bgColor;
        // render the bar section right side
        int bx = 4 * cellWidth;
        // The panel starts at 4 * cellWidth, which can sit a few pixels left of screenWidth - 50
        // because cellWidth is rounded down: 188 instead of 190 on a 240-wide screen.
        GameRenderer.drawPanelFrame(graphics, bx, 0, 50, GameRenderer.screenHeight, 6310728);
        GameRenderer.drawPanelCorners(graphics, bx, 0, 50, GameRenderer.screenHeight, 3);
        px = ((cellWidth << 2) + 3);
        // draw ability box
        if (alertState == CHANGE_ATTACK_STATE && ((time - alertTime) / 100) % 2 == 0) {
            // While an ordinary tile's attack plays, the box turns red every other 100 ms counted
            // from alertTime.
            graphics.setColor(16719360);
        } else {
            graphics.setColor(13949091);
        }
        graphics.fillRect(px, 17, 44, GameRenderer.screenHeight - 34);
        
        index = px + 4;
        bgColor = 4063534;
        fgColor = 13949091;
        py = 20;
        GameRenderer.drawOutlinedText(graphics, bgColor, fgColor, labels[1], index, py, Graphics.TOP | Graphics.LEFT);
        py += GameUtils.lineHeight;
        
        // spawn timer bar
        graphics.setColor(bgColor);
        graphics.fillRect(index, py, 35, 4);
        // The fill is the share of the current spawn interval already gone, out of 35, minus 2 for
        // the border: 2500 ms into a 5000 ms interval gives 2500 * 35 / 5000 - 2 = 15, and a
        // passed deadline shows 33.
        px = time > nextSpawnTime ? 33 : (int) (((time - (nextSpawnTime - ((spawnInterval * 10) / (10 + spawned)))) * 35) / ((spawnInterval * 10) / (10 + spawned))) - 2;
        graphics.setColor(16765737);
        graphics.fillRect(index + 1, py + 1, px, 2);
        // stage label
        py += 9;
        GameRenderer.drawOutlinedText(graphics, bgColor, fgColor, labels[2], index, py, Graphics.TOP | Graphics.LEFT);
        py += GameUtils.lineHeight;
        index -= 3;
        graphics.setColor(6310728);
        graphics.fillRect(index, py, 42, GameUtils.lineHeight);
        // stage number
        py += (GameUtils.lineHeight - 1);
        graphics.setColor(13949091);
        // The stage is shown counting from 1.
        graphics.drawString(Integer.toString((stage + 1)), GameRenderer.screenWidth - 8, py, Graphics.RIGHT | Graphics.BOTTOM);
        // score
        index += 3;
        py += 6;
        GameRenderer.drawOutlinedText(graphics, bgColor, fgColor, labels[3], index, py, Graphics.TOP | Graphics.LEFT);
        py += GameUtils.lineHeight;
        index -= 3;
        graphics.setColor(6310728);
        graphics.fillRect(index, py, 42, GameRenderer.digitHeights[0] + 6);
        py += GameRenderer.digitHeights[0] + 6;
        GameRenderer.drawDigitString(graphics,
                Integer.toString(score),
                GameRenderer.screenWidth - 8, py-3,
                0, 40);
        py += 47;
        // alert sprite
        if (alertSprite != null) {
            GameRenderer.drawPopupCircle(graphics, GameRenderer.screenWidth - 25, py);
            switch (alertState) {
                case CHANGE_SPELL_STATE:
                case CHANGE_ATTACK_STATE:
                    // When the spell or attack animation of the alert sprite ends, it returns to
                    // its default key 4.
                    if (alertSprite.loopCount <= 0) {
                        alertState = CHANGE_DEFAULT_STATE;
                        alertSprite.selectByKey(4);
                    }
            }
            alertSprite.advance();
            alertSprite.paint(graphics, GameRenderer.screenWidth - 25, py);
            GameRenderer.drawPopupText(GameUtils.text(559), graphics, GameRenderer.screenWidth - 25, py);
        }
        
        px = (cellWidth << 2) + 3;
        py += 5;
        // The bar maxima match the caps used in update: 100 + energyBonus and 200 + manaBonus.
        GameRenderer.drawProgressItem(graphics, px, py,
                30, 4, energyBar, 16777215,
                16711680, 16777215, energy, 100 + energyBonus, false, false);
        py += 10;
        GameRenderer.drawProgressItem(graphics, px, py,
                29, 4, manaBar, 16777215,
                255, 16777215, mana, 200 +  manaBonus, false, false);
        py += 9;
        px = GameRenderer.screenWidth - 50 + 3;
        // skill buttons
        for (int u = 0; u < 4; u++) {
            // The selected skill's button is highlighted, and each button's rectangle is stored
            // under its index so the next update can hit-test it.
            if (selectedSlot == u) {
                graphics.setColor(3126343);
            } else {
                graphics.setColor(6310728);
            }
            graphics.fillRect(px, py + 1, 40, GameUtils.lineHeight - 2);
            graphics.setColor(13949091);
            graphics.drawString("招式" + (u + 1), GameRenderer.screenWidth - 25, py + GameUtils.lineHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
            hitAreas.put(new Integer(u), new HitArea(px,
                    py + 1, 40, GameUtils.lineHeight - 2));
            py += GameUtils.lineHeight;
        }
        if (showMessage) {
            // The message expires here, on the first frame at or after messageEnd.
            if (time >= messageEnd) {
                showMessage = false;
                return;
            }
            if (message != null) {
                final String text = message;
                px = ((GameRenderer.screenWidth - 50));
                px = px / 2;
                py = GameRenderer.screenWidth / 2;
                // The text alternates between white and red every 200 ms.
                long period = ((time - messageStart) / 200) % 2;
                if (period == 1) {
                    graphics.setColor(16711680);
                } else {
                    graphics.setColor(16777215);
                }
                graphics.drawString(text, px, py, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (hintVisible) {
            if (time > hintEnd) {
                hintVisible = false;
            } else {
                // Hint text comes from messages[type] and is drawn in one of two colour pairs
                // depending on the type.
                switch (hintType) {
                    case HEAL_TYPE_VALUE:
                    case MANA_TYPE_VALUE:
                    case MANA_TYPE_VALUE+2:
                    case MANA_TYPE_VALUE+3:
                    case MANA_TYPE_VALUE+4:
                    case MANA_TYPE_VALUE+6:
                    case MANA_TYPE_VALUE+8:
                        GameRenderer.drawOutlinedText(graphics, 30320, 13757398, messages[hintType], 5, 15, Graphics.TOP | Graphics.LEFT);
                        break;
                    case DAMAGE_TYPE_VALUE:
                    case MANA_TYPE_VALUE+1:
                    case MANA_TYPE_VALUE+5:
                    case MANA_TYPE_VALUE+7:
                        GameRenderer.drawOutlinedText(graphics, 4987443, 16594483, messages[hintType], 5, 15, Graphics.TOP | Graphics.LEFT);
                        break;
                }                 
            }
        }
        // game over: draw the final score
        if (ended) {
            // Final-score box centred on screen: a white outline 100 wide and two lines high, a
            // black fill 1 pixel inside it, and the score text 10 pixels further in.
            int tbw = 100;
            int tbh = GameUtils.lineHeight << 1;
            px = (GameRenderer.screenWidth - tbw) / 2;
            py = (GameRenderer.screenHeight - tbh) / 2;
            graphics.setColor(16777215);
            graphics.drawRect(px, py, tbw, tbh);
            tbw -= 2;
            tbh -= 2;
            px = (GameRenderer.screenWidth - tbw) / 2;
            py = (GameRenderer.screenHeight - tbh) / 2;
            graphics.setColor(0);
            graphics.fillRect(px, py, tbw, tbh);
            tbw -= 20;
            tbh -= 20;
            px = (GameRenderer.screenWidth - tbw) / 2;
            py = (GameRenderer.screenHeight - tbh) / 2;
            graphics.setColor(16777215);
            graphics.drawString(labels[3] + ":" + score, px, py, Graphics.TOP | Graphics.LEFT);
        }
    }

    private byte activeCount;

    private boolean showMessage;
    private long messageStart, messageEnd;
    private String message;
    private boolean hintVisible;
    /**
     * Bonus type whose hint is showing; it indexes messages.
     */
    private byte hintType;
    private long hintEnd;

    private long alertTime;
    private int cellWidth; // cell width
    private int cellHeight; // cell height
    private int cellOffset; // offset for summon cells

    /**
     * Per-stage percentages indexed by stage 0 to 24: bonusChance for a tile getting a bonus type,
     * lowTypeChance for 2 hits and highTypeChance for 3 hits.
     */
    public byte[] bonusChance;
    public byte[] lowTypeChance;
    public byte[] highTypeChance;

    private Image energyBar;
    private Image manaBar;
    private Image tileImage;
    private Sprite2 targetSprite;
    private Sprite2 blockedTileSprite;
    private Vector effects = new Vector();
    private Sprite2 alertSprite;
    /**
     * Holds one of the CHANGE_ constants; the attack and spell states last until alertSprite's
     * current animation ends.
     */
    private byte alertState;

    private final static byte CHANGE_DEFAULT_STATE = 0;
    private final static byte CHANGE_ATTACK_STATE = 1;
    private final static byte CHANGE_SPELL_STATE = 2;
    /**
     * Skill index 0 to 3 into shapeOffsets, shapeSizes and shapeCosts.
     */
    private int selectedSlot;
    /**
     * energy is capped at 100 + energyBonus and mana at 200 + manaBonus; each stage-up raises the
     * bonuses by 10 and 30.
     */
    int energy, mana;
    int energyBonus, manaBonus;
    private byte cursorX, cursorY;	// cursor positions
    /**
     * shapeOffsets[skill][i] holds the x and y offset of the skill's i-th cell from the cursor;
     * shapeSizes says how many of them are used and shapeCosts gives the mana price.
     */
    public byte[][][] shapeOffsets;
    public byte[] shapeSizes;
    public byte[] shapeCosts;

    /**
     * Counts stage-ups and speed bonus tiles; larger values shorten the spawn interval.
     */
    int spawned;
    private long nextSpawnTime, spawnInterval;
    /**
     * Extra tiles per spawn from bonus tiles; may be negative.
     */
    long bonus;
    /**
     * Score needed to leave each stage, compared as score >= stageThresholds[stage].
     */
    public int[] stageThresholds;
    /**
     * Base tiles per spawn: 3 at reset, plus one at every fourth stage.
     */
    byte spawnLimit;
    /**
     * 0 to 24, drawn as stage + 1.
     */
    private byte stage;
    /**
     * Grows by 100 per cleared tile.
     */
    private int score;
}
