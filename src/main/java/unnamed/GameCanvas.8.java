package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

/**
 * Canvas that drives two mini-game scenes through numbered steps. Step 1 sets up, 2 ticks, 3
 * releases and 4 paints. It also turns pending player events into log lines, notices and lists.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    private static Command cmdLeft = null;
    private static byte actionState = -1;
    private static Command cmdOk;
    private static Command cmdCancel;
    private static Command cmdMenu;
    private static Command cmdExit;
    private static Command cmdConfirm;
    private static int menuState = 0;
    private static long lastTickTime = 0L;
    private static int screenState = 0;
    public static int frameCount = 0;
    public static int tickCount = 0;
    public static long lastTick = 0L;
    private static boolean busy;
    private static boolean busy2 = false;
    public static long startTime;
    private static int loadProgress;
    private int cellWidth;
    private int cellHeight;
    private int gridColumns;
    private int gridRows;
    public static String statusText = "";
    public static int[] buffer;
    public static String statusText2 = null;
    private static boolean closing = false;
    public static final String[] spriteNamesA = new String[]{"npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"};
    public static final String[] spriteNamesB =
            new String[]{"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    public static int pageIndex2 = 0;
    public static int cursorY = 0;
    public static int retries = 0;
    private static short lastKey = -1;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int scrollOffset = 0;
    private static int keyRepeat = 0;
    private static int keyHoldFrames = 0;
    private static long holdStart = 0L;
    private static int touchX = -1;
    private static int touchY = -1;
    public static boolean touchActive = false;
    private static int focusIndex2 = -1;
    private byte touchPhase = 0;
    public static boolean renderEnabled = true;
    public static HitArea bgImage = null;
    public static HitArea battleState2 = null;
    public static String lastMessage2 = "";
    public static String bannerText = "";
    public static Vector messages = new Vector();
    public static Vector messageList = new Vector();
    public static Vector pendingList;
    public static StateData catalog;
    public static short playerLevel;
    public static String lastMessage;

    /**
     * Step 1 clears render and queue state and starts loading. Step 2 builds the scene for
     * GameState.sceneId and returns its screen state. Step 3 resets the dialog.
     */
    private static int processState(int step) {
        int result = 0;
        switch (step) {
            case 1:
                GameRenderer.clearBuckets();
                Step.instance = null;
                Command2.clearAll();
                startWaiting(true);
                busy2 = true;
                break;
            case 2:
                DataLoader.clearCaches();
                switch (GameState.sceneId) {
                    case 27:
                        BattleScene2.instance = new BattleScene2();
                        DataLoader.loadGameData(GameState.sceneId);
                        if (BattleScene2.instance != null) {
                            // The cache is created only when absent, so overlays already in it are
                            // kept.
                            if (DataLoader.frames == null) {
                                DataLoader.frames = new Hashtable();
                            }
                            // Ids 9 and 8 are always cached. The two slot rows at slotIndex and
                            // slotIndex+1 add their nonzero ids, and slotIndex+1 must be a valid
                            // row. Each overlay is keyed by its id, so a repeated id replaces the
                            // earlier overlay.
                            byte[] ids = new byte[]{9, 8};
                            int idx;
                            for (idx = 0; idx < ids.length; ++idx) {
                                Sprite2 overlay = Sprite2.loadAnim(100 + ids[idx], true);
                                DataLoader.frames.put(new Integer(ids[idx]), overlay);
                            }
                            ids = BattleScene2.instance.slots[BattleScene2.instance.slotIndex];
                            for (idx = 0; idx < ids.length; ++idx) {
                                if (ids[idx] != 0) {
                                    Sprite2 overlay = Sprite2.loadAnim(100 + ids[idx], true);
                                    DataLoader.frames.put(new Integer(ids[idx]), overlay);
                                }
                            }
                            ids = BattleScene2.instance.slots[BattleScene2.instance.slotIndex + 1];
                            for (idx = 0; idx < ids.length; ++idx) {
                                if (ids[idx] != 0) {
                                    Sprite2 overlay = Sprite2.loadAnim(100 + ids[idx], true);
                                    DataLoader.frames.put(new Integer(ids[idx]), overlay);
                                }
                            }
                        }
                        // 40 and 41 are the same values that handleMenuCommand switches
                        // screenState on, so scene 27 pairs with case 40 and scene 28 with case
                        // 41. Any other scene id gives 0.
                        result = 40;
                        return result;
                    case 28:
                        GameBoard.current = new GameBoard();
                        DataLoader.loadGameData(GameState.sceneId);
                        GameBoard.loadSprites();
                        result = 41;
                        return result;
                    default:
                        result = 0;
                        return result;
                }
            case 3:
                stopWaiting();
                return result;
        }
        return result;
    }


    private int dispatchAction(int action, int key) {
        switch (action) {
            case 1:
                BattleScene2.instance.reset();
                setCommands(cmdCancel, null, true);
                showMainMenu(0);
                break;
            case 2:
                // 48 and 35 are the MIDP key codes for '0' and '#'. The key is zeroed so the scene
                // does not also act on it.
                if (key == 48) {
                    showMessage(null, GameUtils.text(134), false);
                    key = 0;
                } else if (key == 35) {
                    reshowScreen(false);
                    key = 0;
                }

                // Game logic runs only while no screen is open over the canvas, the canvas is not
                // busy and it is the displayed item. The queue flush and status read below run on
                // every call regardless.
                if (peekScreen() == null && !busy && MainMidlet.display.getCurrent() == this) {
                    if (key == 65539) {
                        showMainMenu(1);
                    }
                    BattleScene2 scene = BattleScene2.instance;
                    if (scene.timerActive && scene.elapsed - scene.timerStart >= scene.timerDuration) {
                        scene.timerActive = false;
                    }
                    GameRenderer.advanceBlink();
                    // Walks backwards so that removing a finished effect does not shift an element
                    // that has not been visited yet.
                    for (int idx = scene.effects.size() - 1; idx >= 0; idx--) {
                        Effect effect;
                        if ((effect = (Effect) scene.effects.elementAt(idx)) != null) {
                            effect.update();
                            if (effect.isFinished()) {
                                scene.effects.removeElement(effect);
                            }
                        }
                    }
                    boolean finished;
                    if (scene.introActive) {
                        scene.updateIntro();
                        finished = false;
                    } else if (scene.awaitingStart) {
                        if (scene.startDelay > 0) {
                            scene.startDelay--;
                        } else if (key != 0 || touchActive) {
                            // set up the next level
                            TileMap map;
                            if ((map = GameState.currentMap) != null) {
                                // The occupancy grid is rebuilt to the current map's columns by
                                // rows for every new level.
                                scene.occupancy = new byte[map.cols][map.rows];
                            }
                            int existing = scene.countMonsters();
                            scene.awaitingStart = false;
                            scene.startDelay = 0;
                            scene.level++;
                            scene.bossLevel = scene.level % 5 == 0;
                            if (scene.bossLevel) {
                                scene.timeLimit = scene.elapsed + 60000L;
                                scene.monsterQuota = 15;
                            } else {
                                scene.timeLimit = scene.elapsed + 60000L;
                                scene.monsterQuota = 30;
                            }
                            // The kill target grows by 5 every five levels. Levels 1 to 5 give 5 +
                            // 1*5 = 10, levels 6 to 10 give 5 + 2*5 = 15, and level 11 gives 20.
                            scene.killTarget = 5 + ((scene.level - 1) / 5 + 1) * 5;
                            scene.kills = 0;
                            scene.chaser = null;
                            scene.chaserPath = null;
                            scene.chaserTarget = null;
                            // Only the shortfall is spawned. If existing monsters already meet the
                            // quota, none are added, and the boss on every fifth level comes on
                            // top of the quota.
                            for (int i = existing; i < scene.monsterQuota; i++) {
                                scene.spawnMonster(false);
                            }
                            if (scene.bossLevel) {
                                scene.spawnMonster(true);
                            }
                            // A new level starts the player at a third of max hp and mp, rounded
                            // down by integer division. For example, maxHp 100 gives 33.
                            scene.player.hp = (short) (scene.player.getStat((byte) 2) / 3);
                            scene.player.mp = (short) (scene.player.getStat((byte) 3) / 3);
                            scene.player.deathTimer = 0;
                        }
                        finished = false;
                    } else if (scene.gameOver) {
                        // The delay keeps a held key from dismissing game over at once. Afterwards
                        // any key or touch ends the round and opens the menu with the replay
                        // entry.
                        if (scene.gameOverDelay > 0) {
                            scene.gameOverDelay--;
                            finished = false;
                        } else if (key != 0 || touchActive) {
                            finished = true;
                        } else {
                            finished = false;
                        }
                    } else {
                        scene.elapsed += 50L;
                        scene.handleInput(key, menuState, touchX, touchY);
                        // elapsed grows by 50 per tick, so mp regains 1 point every tenth tick,
                        // provided elapsed started on a multiple of 50. It is capped at maxMp.
                        if (scene.elapsed % 500L == 0L) {
                            scene.player.mp++;
                            if (scene.player.mp > scene.player.getStat((byte) 3)) {
                                scene.player.mp = (short) scene.player.getStat((byte) 3);
                            }
                        }
                        TileMap map;
                        if ((map = GameState.currentMap) != null) {
                            Enumeration npcs = scene.npcs.elements();
                            while (npcs.hasMoreElements()) {
                                Unit npc;
                                if ((npc = (Unit) npcs.nextElement()) != null) {
                                    // A dying npc counts down and is removed from npcs by id when
                                    // it reaches zero. Until then it takes no other action.
                                    if (npc.deathTimer > 0) {
                                        npc.deathTimer--;
                                        if (npc.deathTimer == 0) {
                                            scene.npcs.remove(new Integer(npc.id));
                                        }
                                        continue;
                                    }
                                    if (!npc.isDead() && npc != scene.player) {
                                        if (npc.cooldown > 0) {
                                            npc.cooldown--;
                                        }
                                        boolean active;
                                        if (active = Command2.isQueueEmpty(npc)) {
                                            if (npc.cooldown <= 0
                                                    && scene.canAttack(npc, scene.player, scene.attackRanges[npc.kind])) {
                                                // turn towards the player before attacking
                                                byte facing = npc.mode;
                                                if (scene.player.pixelX > npc.pixelX) {
                                                    if (facing != 0) {
                                                        facing = 0;
                                                    }
                                                } else if (facing != 1) {
                                                    facing = 1;
                                                }
                                                if (facing != npc.mode) {
                                                    Command2 turn;
                                                    turn = Command2.newDirectOp((byte) facing, npc.id);
                                                    Command2.hashAdd(turn);
                                                }
                                                npc.moveStep = 0;
                                                scene.attack(npc);
                                                continue;
                                            }
                                            byte direction;
                                            // findPathDirection returns -1 when no direction is
                                            // found. The chaser then falls through to the sight
                                            // check, which always passes for it.
                                            if (npc == scene.chaser
                                                    && (direction = scene.findPathDirection(npc.gridX, npc.gridY,
                                                            scene.player.gridX, scene.player.gridY)) != -1) {
                                                scene.moveNpc(npc, direction, map);
                                                continue;
                                            }
                                            Unit2 target = scene.player;
                                            Unit2 watcher = npc;
                                            boolean inSight;
                                            if (watcher != null && target != null) {
                                                if (watcher == scene.chaser) {
                                                    inSight = true;
                                                } else {
                                                    // sight box on the side the npc faces
                                                    boolean flipped = false;
                                                    if (watcher.frame != null) {
                                                        flipped = watcher.frame.isFlag10();
                                                    }
                                                    // The sight box is 120 wide and 168 tall and
                                                    // normally spans x-96 to x+24, reaching left of the
                                                    // npc. When the sprite is flipped it spans x to
                                                    // x+120 instead. Vertically it covers y-72 to y+96.
                                                    // The target is tested as a 24 by 36 box starting 12
                                                    // above its y.
                                                    int left = watcher.pixelX - 120 + 24;
                                                    int top = watcher.pixelY - 72;
                                                    if (flipped) {
                                                        left = watcher.pixelX;
                                                    }
                                                    inSight = GameUtils.rectsOverlap(left, top, 120, 168, target.pixelX,
                                                            target.pixelY - 12, 24, 36);
                                                }
                                            } else {
                                                inSight = false;
                                            }
                                            if (inSight) {
                                                int dx = scene.player.pixelX - npc.pixelX;
                                                int dy = scene.player.pixelY - npc.pixelY;
                                                int step;
                                                // The move follows the larger axis, and a tie goes
                                                // horizontal. Steps are 0 right, 1 left, 2 for
                                                // positive dy and 3 for negative dy.
                                                if (Math.abs(dx) >= Math.abs(dy)) {
                                                    if (dx > 0) {
                                                        step = 0;
                                                    } else {
                                                        step = 1;
                                                    }
                                                } else if (dy > 0) {
                                                    step = 2;
                                                } else {
                                                    step = 3;
                                                }
                                                scene.moveNpc(npc, step, map);
                                                continue;
                                            }
                                        }
                                        // The idle countdown runs even for npcs that cannot act.
                                        // Wander steps are spent and refilled only while
                                        // ActionQueue.canAct allows it.
                                        if (npc.idleTimer > 0) {
                                            npc.idleTimer--;
                                            continue;
                                        }
                                        if (active) {
                                            if (npc.wanderSteps > 0) {
                                                npc.wanderSteps--;
                                                scene.moveNpc(npc, GameUtils.randomInRange(0, 3), map);
                                                continue;
                                            }
                                            // Once the wander steps run out, the npc gets a new
                                            // random walk length and then idles for a random
                                            // number of ticks before walking again.
                                            npc.wanderSteps = GameUtils.randomInRange(2, 8);
                                            npc.idleTimer = GameUtils.randomInRange(5, 30);
                                        }
                                    }
                                }
                            }
                        }
                        if (scene.player.isDead()) {
                            // Game over waits for the player's deathTimer to reach zero. At most
                            // one monster is topped up per tick while the player lives.
                            if (scene.player.deathTimer <= 0) {
                                scene.gameOverDelay = 20;
                                scene.gameOver = true;
                            }
                        } else {
                            if (scene.countMonsters() < scene.monsterQuota) {
                                scene.spawnMonster(false);
                            }
                            // A false return from startBattle ends the round the same way a player
                            // death does.
                            if (!scene.startBattle()) {
                                scene.gameOverDelay = 20;
                                scene.gameOver = true;
                            }
                        }
                        finished = false;
                    }
                    if (finished) {
                        BattleScene2.instance.gameOver = false;
                        showMainMenu(2);
                    }
                }
                Command2.processPending();
                // A negative status returns 99 before any pending response is taken.
                if (DataLoader.sendHeartbeat() < 0) {
                    return 99;
                }

                byte[] response;
                if ((response = DataLoader.getResponseBytes()) != null) {
                    int result;
                    // -100 and every other negative result map to 0. Only positive results are
                    // passed up to the caller.
                    if ((result = handleMessage(response)) == -100) {
                        return 0;
                    }

                    if (result < 0) {
                        return 0;
                    }
                    return result;
                }
                break;
            case 3:
                // References are dropped before System.gc() so the scene's caches can be
                // collected.
                GameRenderer.focusActor = DataLoader.localPlayer;
                GameState.scriptData = null;
                GameState.scriptTable = null;
                DataLoader.frames = null;
                GameState.mapLayout = null;
                BattleScene2.instance = null;
                System.gc();
                break;
            case 4:
                // The scene paints after the world so that it draws on top.
                GameRenderer.drawWorld(screenGraphics);
                BattleScene2.instance.paint(screenGraphics);
                break;
        }
        return 0;
    }

    private void handleMenuCommand(ListWidget list, int command) {
        if (list == null) {
            return;
        }

        // Only command 0 acts. Selections are matched by label text, so these literals must stay
        // identical to the ones showMainMenu adds.
        if (command == 0) {
            String selection;
            if ((selection = list.getSelection()).equals("开始游戏")) {
                clearScreens();
                switch (screenState) {
                    case 40:
                        BattleScene2.instance.startBattle();
                        break;
                    case 41:
                        break;
                }
            } else if (selection.equals("返回游戏")) {
                clearScreens();
            } else if (selection.equals("重玩")) {
                clearScreens();
                switch (screenState) {
                    case 40:
                        if (BattleScene2.instance != null) {
                            BattleScene2.instance.reset();
                            BattleScene2.instance.startBattle();
                        }
                        break;
                    case 41:
                        if (GameBoard.current != null) {
                            GameBoard.current.reset();
                        }
                        break;
                }
            } else if (selection.equals(GameUtils.text(16))) {
                reshowScreen(false);
            } else if (selection.equals("操作说明")) {
                switch (screenState) {
                    case 40:
                        showMessage(selection, BattleScene2.instance.help, false);
                        break;
                    case 41:
                        showMessage(selection, GameBoard.current.title, false);
                }
            } else if (selection.equals("结束小游戏")) {
                clearScreens();
                DataLoader.sendCommand(GameUtils.text(28));
                startWaiting(false);
            }
        }
    }


    /**
     * Mode 0, 1 or 2 picks the leading entry. Any other mode shows only the three shared entries.
     */
    private void showMainMenu(int mode) {
        Vector items = new Vector();

        switch (mode) {
            case 0:
                items.addElement("开始游戏");
                break;
            case 1:
                items.addElement("返回游戏");
                break;
            case 2:
                items.addElement("重玩");
                break;
        }

        items.addElement("操作说明");
        items.addElement(GameUtils.text(16));
        items.addElement("结束小游戏");
        String[] labels = new String[items.size()];
        items.copyInto(labels);
        ListWidget menu;
        (menu = new ListWidget((short) 77, labels)).setOffset((byte) 0, (byte) 1);
        menu.setListener(this);
        pushScreen(menu);
    }


    private int dispatchBattleAction(int action, int key) {
        switch (action) {
            case 1:
                GameBoard.current.reset();
                GameRenderer.focusActor = null;
                setCommands(cmdCancel, null, true);
                showMainMenu(0);
                break;
            case 2:
                if (key == 48) {
                    showMessage(null, GameUtils.text(134), false);
                    key = 0;
                } else if (key == 35) {
                    reshowScreen(false);
                    key = 0;
                }

                if (peekScreen() == null && !busy && MainMidlet.display.getCurrent() == this) {
                    switch (key) {
                        case 65539:
                            showMainMenu(1);
                            break;
                    }

                    // A true return from handleKey means the round is over, and the menu opens in
                    // mode 2 with the replay entry.
                    if (GameBoard.current.update(key, touchX, touchY, this.touchPhase)) {
                        showMainMenu(2);
                    }
                    // The touch is reset after every tick, so each touch is handled only once.
                    resetTouch();
                }
                Command2.processPending();
                if (DataLoader.sendHeartbeat() < 0) {
                    return 99;
                }

                byte[] response;
                if ((response = DataLoader.getResponseBytes()) != null) {
                    int result;
                    if ((result = handleMessage(response)) == -100) {
                        return 0;
                    }

                    if (result < 0) {
                        return 0;
                    }
                    return result;
                }
                return 0;
            case 3:
                GameState.scriptData = null;
                GameState.scriptTable = null;
                DataLoader.frames = null;
                GameState.mapLayout = null;
                GameRenderer.focusActor = DataLoader.localPlayer;
                GameBoard.current = null;
                System.gc();
                break;
            case 4:
                GameBoard.current.render(screenGraphics);
                break;
        }
        return 0;
    }

    /**
     * A null event is ignored. Any other event is removed from pending even when its kind matches
     * no case.
     */
    private void processEvent(Command2 event) {
        if (event == null)
            return;
        int target = event.modelID;
        int extra = event.targetID;
        switch (event.type) {
            case 37:
                Command2.queue.addElement(Command2.newJoinOp(extra, target));
                // Kinds 37 and 38 both reset lastTick after queueing.
                lastTick = 0L;
                break;
            case 38:
                Command2.queue.addElement(Command2.newMoveOp(extra, target));
                lastTick = 0L;
                break;
            case 40:
                queueAction(0, target, (short) -3);
                break;
            case 41:
                appendLogLine("xcountryacceptinvite " + target);
                break;
        }
        Command2.reqList.removeElement(event);
    }

    private void updateEvents() {

        if (!DataLoader.busy) {
            return;
        }

        // Cleared before processing, so a change made by processEvent or later arrives as a fresh
        // trigger.
        DataLoader.busy = false;
        boolean inBattle = Step.instance != null;
        int count;
        if ((count = Command2.reqList.size()) == 0) {
            return;
        }

        // Iterates backwards because processEvent removes the handled event from pending. Events
        // whose player cannot be found are skipped and stay pending.
        for (int idx = count - 1; idx >= 0; idx--) {
            Command2 event;
            Unit2 player;
            if ((event = (Command2) Command2.reqList.elementAt(idx)) != null && (player = DataLoader.getObject(event.modelID)) != null) {
                switch (event.type) {
                    case 37:
                        // With flag 16384 the first kind-37 event is accepted automatically and
                        // the method returns at once. Any others wait until eventsChanged is set
                        // again.
                        if (DataLoader.hasFlag(16384)) {
                            processEvent(event);
                            MessageOverlay.postText(GameUtils.text(553) + player.name + GameUtils.text(554));
                            return;
                        }

                        if (DataLoader.hasFlag(32768)) {
                            appendLog(player.name, GameUtils.text(552));
                        } else if (inBattle) {
                            appendLog(player.name, GameUtils.text(557));
                        }
                        break;
                    case 38:
                        if (DataLoader.hasFlag(2048)) {
                            processEvent(event);
                            MessageOverlay.postText(GameUtils.text(555) + player.name + GameUtils.text(556));
                        } else if (DataLoader.hasFlag(4096)) {
                            appendLog(player.name, GameUtils.text(552));
                        } else if (inBattle) {
                            appendLog(player.name, GameUtils.text(557));
                        }
                        break;
                    case 40:
                    case 41:
                        if (inBattle) {
                            appendLog(player.name, GameUtils.text(557));
                        }
                        break;
                }
            }
        }

        if (Command2.reqList.size() == 0) {
            return;
        }

        // Type 70 is the summary dialog, which is left as shown. Type 69 is the event list, which
        // is rebuilt to match pending. Any other screen gets a notice, and no screen gets the
        // summary.
        Screen screen;
        if ((screen = peekScreen()) != null) {
            if (screen.type == 70) {
                return;
            }
            if (screen.type == 69) {
                removeItem(screen);
                showEventList();
                return;
            }
            MessageOverlay.postText(GameUtils.text(558));
            return;
        } else {
            showEventSummary();
        }
    }


    private void showEventList() {
        Vector labels = new Vector();
        Vector events = new Vector();
        // The first entry is the close item with null data. labels and events are kept at the same
        // indexes for setItemData.
        labels.addElement(GameUtils.text(172));
        events.addElement(null);

        for (int idx = 0; idx < Command2.reqList.size(); ++idx) {
            Command2 event = (Command2) Command2.reqList.elementAt(idx);
            String label;
            if (event == null) {
                label = null;
            } else {
                Unit2 player;
                if ((player = DataLoader.getObject(event.modelID)) == null) {
                    label = null;
                } else {
                    String name = ColoredText.wrapColor(player.name, 16711680);
                    String text = "";
                    switch (event.type) {
                        case 37:
                            text = name + GameUtils.text(560);
                            break;
                        case 38:
                            text = name + GameUtils.text(561);
                            break;
                        case 40:
                            text = name + GameUtils.text(1216);
                            break;
                        case 41:
                            // 65280 is green and 16711680 is red as 0xRRGGBB. Unknown kinds get an
                            // empty label rather than null, so they are still listed.
                            text = GameUtils.text(5) + ColoredText.wrapColor(player.title, 65280) + " (" + player.level + GameUtils.text(242) + name + ")" + "\n"
                                    + GameUtils.text(1320);
                            break;
                        default:
                            break;
                    }
                    label = text;
                }
            }

            if (label != null) {
                labels.addElement(label);
                events.addElement(event);
            }
        }

        // When only the close item is left, there are no listable events and a message is shown
        // instead of the list.
        if (labels.size() == 1) {
            showMessage(GameUtils.text(327), GameUtils.text(562), true);
            return;
        }

        String[] items = new String[labels.size()];
        labels.copyInto(items);
        Command2[] data = new Command2[labels.size()];
        events.copyInto(data);
        ListWidget list;
        (list = new ListWidget(items)).type = 69;
        list.applyAltColors();
        list.needsScroll = false;
        list.setItemData(data);
        list.setOffset((byte) 0, (byte) 1);
        list.setListener(this);
        pushScreen(list);
    }


    private void showEventSummary() {
        int count = Command2.reqList.size();
        String title = GameUtils.text(563);
        boolean hasTeam = false;
        boolean hasInvite = false;
        boolean hasCountry = false;

        // The count includes null entries, while the kind flags come only from non-null events.
        // Kinds 37 and 38 share one label.
        for (int idx = 0; idx < count; ++idx) {
            Command2 event;
            if ((event = (Command2) Command2.reqList.elementAt(idx)) != null) {
                if (event.type == 38 || event.type == 37) {
                    hasTeam = true;
                }

                if (event.type == 40) {
                    hasInvite = true;
                }

                if (event.type == 41) {
                    hasCountry = true;
                }
            }
        }

        ListWidget dialog;
        (dialog = createDialog((short) 70, title + "\n" + count + "条" + "(" + (hasTeam ? " 组队 " : "")
                + (hasInvite ? " " + GameUtils.text(48) + " " : "") + (hasCountry ? " 入国 " : "") + ")", GameUtils.pairLabelsC, false))
                .applyAltColors();
        dialog.needsScroll = false;
    }


    private void onEventListSelect(ListWidget list, int command) {
        if (command != 0) {
            return;
        }

        String selection = list.getSelection();
        if (GameUtils.text(172).equals(selection)) {
            removeItem(list);
        } else {
            Object data;
            if ((data = list.getSelectedData()) == null) {
                return;
            }

            // The list is closed and rebuilt so that it no longer shows the handled event. When
            // none remain, showEventList shows the empty message.
            if (data instanceof Command2) {
                processEvent((Command2) data);
                removeItem(list);
                showEventList();
            }
        }
    }

    /**
     * Handles the summary dialog. One button closes it and the other opens the event list.
     */
    private void onEventMenuSelect(ListWidget list, int command) {
        if (command != 0) {
            return;
        }
        String selection = list.getSelection();
        if (GameUtils.text(55).equals(selection)) {
            removeItem(list);
        } else if (GameUtils.text(54).equals(selection)) {
            removeItem(list);
            showEventList();
        }
    }

    public static void showStatusMessage(int[] ids) {
        DataLoader.sendRequest(DataLoader.buildItemRequest(ids));
        startWaiting(false);
    }

}
