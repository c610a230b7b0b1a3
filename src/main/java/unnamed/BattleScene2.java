package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The field mini-game of scene 27 (GameCanvas state 40, GameCanvas.dispatchAction): the local
 * player walks the current map cell by cell and fights the monsters that spawn on it. A level
 * ends when killTarget monsters are beaten before timeLimit; every fifth level has a boss that
 * chases the player along the shortest free path. Moves and turns go through the model queues
 * (Command2), so the actors are registered as world objects (DataLoader) while the game runs;
 * the world view draws them from units.
 *
 * Its data is the level section of /game/gd that DataLoader.loadGameData(27) reads into
 * Level.instance: title = the help text, tileData = the rows of monster sprite ids (row slotIndex
 * is spawned now, the next one is loaded ahead), layerData = the attack patterns ({dx, dy} cells
 * around the player, mirrored when it faces left), zoneData = the attack range of each monster
 * kind, monsterData = per kind {hp, attack}, labels = the captions of the score line.
 */
public final class BattleScene2 {
    public static BattleScene2 instance = null;

    public String help = "";
    public byte[][] slots = new byte[2][0];
    public int slotIndex = 0;
    public int[] attackRanges = new int[0];

    /** The local player as the scene's actor, and the monsters by id. */
    public Unit player;
    public Hashtable npcs = new Hashtable();
    /** Every actor the world view draws for the scene (GameRenderer.drawWorld / HudRenderer): the player and the monsters. */
    public Vector units = new Vector();
    /** The screen shakes for 300 ms after the player is hit. */
    public boolean shaking = false;
    public Vector effects = new Vector();

    /** The player's attack area (offsets[layer]) is shown around it while active (TileMap draws it). */
    public boolean active = false;
    public byte layer = 0;
    public byte[][][] offsets = new byte[1][0][];
    /** Marked cells of the map ([row][col], 0 = none) drawn with gridImages[cell]; and a second area around the player. */
    public byte[][] tileGrid = null;
    public Image[] gridImages = null;
    public byte[][] overlayOffsets = null;

    /** After a hit the player is safe for timerDuration ms of scene time. */
    public boolean timerActive = false;
    public long timerStart = 0L;
    public long timerDuration = 1000L;
    /** Scene time in ms, 50 per running tick. */
    public long elapsed = 0L;
    public boolean introActive = false;
    public boolean awaitingStart = false;
    public int startDelay = 0;
    /** Monster occupancy of the map cells, [col][row]. */
    public byte[][] occupancy = null;
    public int level = 0;
    public boolean bossLevel = false;
    public long timeLimit = 0L;
    public int monsterQuota = 0;
    public int killTarget = 0;
    public int kills = 0;
    /** The monster that hunts the player (the boss), its cached path and the cell that path leads to. */
    public Unit chaser = null;
    public byte[] chaserPath = null;
    public byte[] chaserTarget = null;
    public boolean gameOver = false;
    public int gameOverDelay = 0;

    private boolean started = false;
    private int introTicks = 0;
    private int nextId = -100;
    private String[] labels = new String[0];

    public BattleScene2() {
        // The data is read here as well as by the caller, because slots is needed right after.
        DataLoader.loadGameData(27);
        Level data = Level.instance;
        if (data.title != null) {
            help = data.title;
        }
        if (data.tileData != null && data.tileData.length >= 2) {
            slots = data.tileData;
        }
        if (data.layerData != null && data.layerData.length > 0) {
            offsets = data.layerData;
        }
        // one range per monster kind (a kind indexes a row of slots); a kind without one reaches 1 cell
        int kinds = data.zoneData == null ? 0 : data.zoneData.length;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].length > kinds) {
                kinds = slots[i].length;
            }
        }
        attackRanges = new int[kinds];
        for (int i = 0; i < kinds; i++) {
            attackRanges[i] = data.zoneData != null && i < data.zoneData.length ? data.zoneData[i] : 1;
        }
        if (data.labels != null) {
            labels = data.labels;
        }
        DataLoader.scriptData = data.monsterData;
        DataLoader.scriptTable = data.zoneData;
        DataLoader.mapLayout = data.layerData;
    }

    /** Back to level 0 waiting for the start: the monsters leave the world, the player is the local one. */
    public final void reset() {
        Enumeration e = npcs.elements();
        while (e.hasMoreElements()) {
            DataLoader.removeObject((Unit2) e.nextElement());
        }
        npcs.clear();
        units.removeAllElements();
        effects.removeAllElements();
        player = DataLoader.localPlayer;
        // The world objects were dropped for the game (GameCanvas.processState); the player's moves need its model.
        if (player != null) {
            DataLoader.registerObject(player);
            units.addElement(player);
        }
        shaking = false;
        TileMap map = DataLoader.currentMap;
        occupancy = map == null ? null : new byte[map.cols][map.rows];
        level = 0;
        kills = 0;
        killTarget = 0;
        monsterQuota = 0;
        elapsed = 0L;
        timeLimit = 0L;
        bossLevel = false;
        gameOver = false;
        gameOverDelay = 0;
        introActive = false;
        awaitingStart = false;
        startDelay = 0;
        timerActive = false;
        chaser = null;
        chaserPath = null;
        chaserTarget = null;
        active = false;
        layer = 0;
        started = false;
    }

    /**
     * Runs the round: the first call starts the intro; afterwards a cleared level waits for the
     * next start, and false means the time of the level ran out (the round is lost).
     */
    public final boolean startBattle() {
        if (!started) {
            started = true;
            introActive = true;
            introTicks = 40;
            return true;
        }
        if (introActive || awaitingStart) {
            return true;
        }
        if (killTarget > 0 && kills >= killTarget) {
            // Level cleared: the monsters go, the next level waits for a key.
            clearMonsters();
            active = false;
            awaitingStart = true;
            startDelay = 20;
            if (bossLevel && slotIndex + 2 < slots.length) {
                slotIndex++;
                loadSprites(slots[slotIndex + 1]);
            }
            return true;
        }
        return elapsed < timeLimit;
    }

    /** The intro runs 40 ticks, then the first level waits for a key. */
    public final void updateIntro() {
        if (--introTicks <= 0) {
            introActive = false;
            awaitingStart = true;
            startDelay = 0;
        }
    }

    public final int countMonsters() {
        // Monsters GameCanvas took out of npcs (their death time ran out) leave the world too.
        for (int i = units.size() - 1; i >= 0; i--) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit != player && !npcs.containsKey(new Integer(unit.id))) {
                units.removeElementAt(i);
                DataLoader.removeObject(unit);
            }
        }
        shaking = timerActive && elapsed - timerStart < 300L;
        int count = 0;
        Enumeration e = npcs.elements();
        while (e.hasMoreElements()) {
            if (!((Unit) e.nextElement()).isDead()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Puts a monster of the current row (a boss: the last id of the row, three times as strong)
     * on a free cell of the map; no free cell after 50 tries adds nothing.
     */
    public final void spawnMonster(boolean boss) {
        TileMap map = DataLoader.currentMap;
        byte[] row = slots[slotIndex];
        if (map == null || occupancy == null || row.length == 0 || player == null) {
            return;
        }
        for (int tries = 0; tries < 50; tries++) {
            int col = GameUtils.randomInRange(0, map.cols - 1);
            int r = GameUtils.randomInRange(0, map.rows - 1);
            if (!map.isClearAt(col, r) || occupancy[col][r] != 0 || (col == player.gridX && r == player.gridY)) {
                continue;
            }
            int kind = boss ? row.length - 1 : GameUtils.randomInRange(0, row.length - 1);
            Unit monster = new Unit();
            monster.id = nextId--;
            monster.kind = (byte) kind;
            monster.level = (byte) level;
            int hp = 10 + level * 5;
            int attack = 1 + level;
            byte[][][] stats = DataLoader.scriptData;
            if (stats != null && slotIndex < stats.length && kind < stats[slotIndex].length && stats[slotIndex][kind].length >= 2) {
                hp = stats[slotIndex][kind][0] * (level + 1);
                attack = stats[slotIndex][kind][1] + level / 5;
            }
            if (boss) {
                hp *= 3;
                attack *= 3;
            }
            monster.hp = (short) hp;
            monster.attackValue = (short) hp;
            monster.attackBase = attack;
            monster.gridX = (byte) col;
            monster.gridY = (byte) r;
            monster.pixelX = (short) (col * 24);
            monster.pixelY = (short) (r * 24);
            monster.frame = DataLoader.getFrame(row[kind]);
            monster.idleTimer = GameUtils.randomInRange(5, 30);
            occupancy[col][r] = 1;
            DataLoader.registerObject(monster);
            npcs.put(new Integer(monster.id), monster);
            units.addElement(monster);
            if (boss) {
                chaser = monster;
            }
            return;
        }
    }

    /** The monster stands within range cells (grid distance) of the target, both at rest on a cell. */
    public final boolean canAttack(Unit2 attacker, Unit2 target, int range) {
        if (attacker == null || target == null || target.pixelX % 24 != 0 || target.pixelY % 24 != 0
                || attacker.pixelX % 24 != 0 || attacker.pixelY % 24 != 0) {
            return false;
        }
        return Math.abs(attacker.gridX - target.gridX) + Math.abs(attacker.gridY - target.gridY) <= range;
    }

    /** A monster's attack: it waits 20 ticks, and the player loses its attack unless still safe from the last hit. */
    public final void attack(Unit monster) {
        monster.cooldown = 20;
        if (player == null || player.isDead() || timerActive) {
            return;
        }
        int hp = player.hp - monster.attackBase;
        player.hp = (short) (hp < 0 ? 0 : hp);
        timerActive = true;
        timerStart = elapsed;
        shaking = true;
        if (player.hp <= 0) {
            player.deathTimer = 20;
        }
    }

    /**
     * One step of a monster to the next cell in dir (0 +x, 1 -x, 2 +y, 3 -y, as Command2 moves),
     * when that cell is inside the map, walkable, free of monsters and not the player's.
     */
    public final void moveNpc(Unit monster, int dir, TileMap map) {
        if (map == null || occupancy == null || !Command2.isQueueEmpty(monster)) {
            return;
        }
        byte[] next = DataLoader.stepPosition(monster.gridX, monster.gridY, (byte) dir);
        if (next[0] < 0 || next[1] < 0 || next[0] >= map.cols || next[1] >= map.rows || !map.isClearAt(next[0], next[1])
                || occupancy[next[0]][next[1]] != 0 || (player != null && next[0] == player.gridX && next[1] == player.gridY)) {
            return;
        }
        occupancy[monster.gridX][monster.gridY] = 0;
        occupancy[next[0]][next[1]] = 1;
        Command2.hashAdd(Command2.newMoveInOp((byte) dir, monster.id));
    }

    /**
     * First step (0-3, as moveNpc) of a shortest path over walkable cells from one cell to
     * another, or -1 when there is none. Monsters block the way except at the goal. The path is
     * kept (chaserPath, to chaserTarget) and reused while the goal stays the same.
     */
    public final byte findPathDirection(byte fromX, byte fromY, byte toX, byte toY) {
        TileMap map = DataLoader.currentMap;
        if (map == null || occupancy == null) {
            return -1;
        }
        int cols = map.cols;
        int rows = map.rows;
        // breadth-first search backwards from the goal, so each cell keeps the step towards it
        byte[] toward = new byte[cols * rows];
        for (int i = 0; i < toward.length; i++) {
            toward[i] = -1;
        }
        int[] queue = new int[cols * rows];
        int head = 0;
        int tail = 0;
        int goal = toY * cols + toX;
        if (goal < 0 || goal >= toward.length) {
            return -1;
        }
        toward[goal] = 4;
        queue[tail++] = goal;
        while (head < tail) {
            int cell = queue[head++];
            int cx = cell % cols;
            int cy = cell / cols;
            for (byte dir = 0; dir < 4; dir++) {
                byte[] prev = DataLoader.stepPosition((byte) cx, (byte) cy, dir);
                int px = prev[0];
                int py = prev[1];
                if (px < 0 || py < 0 || px >= cols || py >= rows || toward[py * cols + px] != -1 || !map.isClearAt(px, py)) {
                    continue;
                }
                boolean start = px == fromX && py == fromY;
                if (!start && occupancy[px][py] != 0) {
                    continue;
                }
                // moving from prev back to cell is the opposite direction (0<->1, 2<->3)
                toward[py * cols + px] = (byte) (dir ^ 1);
                if (start) {
                    chaserTarget = new byte[]{toX, toY};
                    chaserPath = toward;
                    return (byte) (dir ^ 1);
                }
                queue[tail++] = py * cols + px;
            }
        }
        chaserPath = null;
        chaserTarget = null;
        return -1;
    }

    /**
     * The player's keys while the level runs: 2/4/6/8 step (a move goes through the player's model
     * queue), 1 and 3 switch the attack pattern, 5 attacks every monster in the pattern. A tap on a
     * cell next to the player steps there. held is the key held down (repeats the step).
     */
    public final void handleInput(int key, int held, int touchX, int touchY) {
        if (player == null || player.isDead()) {
            return;
        }
        active = true;
        if (key == 0 && held != 0) {
            key = held;
        }
        byte dir = -1;
        switch (key) {
            case 50:
                dir = 3;
                break;
            case 56:
                dir = 2;
                break;
            case 52:
                dir = 1;
                break;
            case 54:
                dir = 0;
                break;
            case 49:
                layer = (byte) (layer > 0 ? layer - 1 : offsets.length - 1);
                break;
            case 51:
                layer = (byte) ((layer + 1) % offsets.length);
                break;
            case 53:
                strike();
                break;
            default:
                break;
        }
        if (dir == -1 && touchX >= 0 && touchY >= 0 && key == 0) {
            int col = (touchX - TileMap.cameraX) / 24;
            int row = (touchY - TileMap.cameraY) / 24;
            if (col == player.gridX + 1 && row == player.gridY) {
                dir = 0;
            } else if (col == player.gridX - 1 && row == player.gridY) {
                dir = 1;
            } else if (row == player.gridY + 1 && col == player.gridX) {
                dir = 2;
            } else if (row == player.gridY - 1 && col == player.gridX) {
                dir = 3;
            } else if (col == player.gridX && row == player.gridY) {
                strike();
            }
        }
        if (dir != -1 && Command2.isQueueEmpty(player)) {
            TileMap map = DataLoader.currentMap;
            byte[] next = DataLoader.stepPosition(player.gridX, player.gridY, dir);
            if (map != null && occupancy != null && next[0] >= 0 && next[1] >= 0 && next[0] < map.cols && next[1] < map.rows
                    && map.isClearAt(next[0], next[1]) && occupancy[next[0]][next[1]] == 0) {
                Command2.hashAdd(Command2.newMoveInOp(dir, player.id));
            } else {
                Command2.hashAdd(Command2.newDirectOp(dir, player.id));
            }
        }
    }

    /**
     * The player's attack on the cells of the current pattern (mirrored when it faces left); a
     * pattern past the first costs layer mp. A monster at 0 hp dies (it stays 10 ticks) and counts.
     */
    private void strike() {
        if (offsets.length == 0 || layer >= offsets.length || player.mp < layer) {
            return;
        }
        player.mp -= layer;
        boolean left = player.frame != null && !player.frame.isFlipped();
        int damage = 5 + player.level;
        byte[][] cells = offsets[layer];
        Enumeration e = npcs.elements();
        while (e.hasMoreElements()) {
            Unit monster = (Unit) e.nextElement();
            if (monster.isDead()) {
                continue;
            }
            for (int i = 0; i < cells.length; i++) {
                int dx = left ? -cells[i][0] : cells[i][0];
                if (monster.gridX == player.gridX + dx && monster.gridY == player.gridY + cells[i][1]) {
                    int hp = monster.hp - damage;
                    monster.hp = (short) (hp < 0 ? 0 : hp);
                    if (monster.hp <= 0) {
                        monster.deathTimer = 10;
                        kills++;
                        if (occupancy != null) {
                            occupancy[monster.gridX][monster.gridY] = 0;
                        }
                        if (monster == chaser) {
                            chaser = null;
                        }
                    }
                    break;
                }
            }
        }
    }

    private void clearMonsters() {
        Enumeration e = npcs.elements();
        while (e.hasMoreElements()) {
            Unit2 monster = (Unit2) e.nextElement();
            DataLoader.removeObject(monster);
            units.removeElement(monster);
        }
        npcs.clear();
        if (occupancy != null) {
            occupancy = new byte[occupancy.length][occupancy.length > 0 ? occupancy[0].length : 0];
        }
        chaser = null;
    }

    private static void loadSprites(byte[] ids) {
        if (DataLoader.frames == null) {
            DataLoader.frames = new Hashtable();
        }
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != 0) {
                DataLoader.frames.put(new Integer(ids[i]), Sprite2.loadAnim(100 + ids[i], true));
            }
        }
    }

    /** The caption labels[index] of the game data, or "" when it has none. */
    private String label(int index) {
        return index < labels.length && labels[index] != null ? labels[index] : "";
    }

    /**
     * Drawn over the world: the score line (level, kills of the target, seconds left, the player's
     * hp and mp), the effects, and the help text during the intro.
     */
    public final void paint(Graphics g) {
        for (int i = 0; i < effects.size(); i++) {
            ((Effect) effects.elementAt(i)).draw(g, TileMap.cameraX, TileMap.cameraY);
        }
        g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        g.setFont(GameUtils.smallFont);
        long left = timeLimit - elapsed;
        if (left < 0L || awaitingStart || introActive) {
            left = 0L;
        }
        StringBuffer line = new StringBuffer().append(label(0)).append(level).append(GameUtils.text(242)).append("  ").append(label(1)).append(kills)
                .append("/").append(killTarget).append("  ").append(label(2)).append(left / 1000L);
        GameRenderer.drawPanelFrame(g, 0, 0, GameRenderer.screenWidth, GameUtils.lineHeight + 4, 16708034);
        g.setColor(5253155);
        g.drawString(line.toString(), 4, 2, Graphics.TOP | Graphics.LEFT);
        if (player != null) {
            String status = new StringBuffer().append(player.hp).append("/").append(player.getStat((byte) 2)).append("  ").append(player.mp)
                    .append("/").append(player.getStat((byte) 3)).toString();
            g.drawString(status, GameRenderer.screenWidth - 4, 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (introActive && help.length() > 0) {
            ColoredText[] lines = ColoredText.splitWrapped(help, GameRenderer.screenWidth - 24);
            int count = lines == null ? 0 : lines.length;
            int boxY = GameRenderer.screenHeight - count * GameUtils.lineHeight - 8 >> 1;
            GameRenderer.drawPanelFrame(g, 6, boxY, GameRenderer.screenWidth - 12, count * GameUtils.lineHeight + 8, 16708034);
            g.setColor(6310728);
            for (int i = 0; i < count; i++) {
                if (lines[i] != null && lines[i].text != null) {
                    g.drawString(lines[i].text, 12, boxY + 4 + i * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
