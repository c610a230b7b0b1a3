/*
 * Loads game graphics on one background worker thread, in small steps, so the caller never waits
 * for them. Callers pass a task bit mask to request(), which may queue object ids or tile cells
 * and then wakes the worker. run() calls processTasks() over and over until every bit is cleared.
 * Each call does one step of the first unfinished task and returns that task's bit while work
 * remains. The shared state is the static progress, ready and requested fields plus the queues,
 * all changed under the class lock. The single instance and its thread start when the class is
 * first initialised.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import mi.MainMidlet;

public final class Prefetcher implements Runnable {
    /**
     * Bit mask of unfinished tasks: 0x2 tile images, 0x4 pageQueue, 0x8 tileQueue, 0x10
     * spriteQueue, 0x20 pending Auth reply, 0x40 itemQueue, 0x80 connect; processTasks() clears a
     * bit once its work is done.
     */
    private int pendingTasks;
    public static Prefetcher instance;
    public boolean running;
    /**
     * True only while run() is blocked in wait(), so wake() sends notify() only when a thread is
     * there to receive it.
     */
    private boolean waiting;
    /**
     * Index of the next tile image for the 0x2 pass; request() resets it to 0 and processTasks()
     * moves it on by one each step.
     */
    private static int taskIndex;
    private static int taskCount;
    /**
     * Loading percentage for the 0x2 pass: 10 at the start, 100 on the last step before the end
     * and 101 once the pass has finished.
     */
    public static int progress;
    /**
     * Integer ids of map objects that have a packed info value but no frame yet, filled by
     * request() with bit 0x4.
     */
    private Vector pageQueue;
    /**
     * Two-byte {row, column} cells from queueTiles(); because they are bytes, each coordinate must
     * fit in -128..127.
     */
    private Vector tileQueue;
    private Vector spriteQueue;
    private Vector itemQueue;
    public static boolean ready;
    public static boolean requested;

    public Prefetcher() {
        this.pendingTasks = 0;
        this.running = true;
        this.waiting = false;
        this.pageQueue = new Vector();
        this.tileQueue = new Vector();
        this.spriteQueue = new Vector();
        this.itemQueue = new Vector();
        final Thread threadInstance;
        (threadInstance = new Thread(this)).start();
    }

    /**
     * Called from request() while it holds the class lock; takes the instance monitor, the same
     * one run() waits on.
     */
    public final synchronized void wake() {
        if (this.waiting) {
            this.notify();
        }
    }

    /**
     * Only the first matching branch sets anything up, testing bits 0x2, 0x4, 0x8, 0x10, 0x40,
     * 0x80 in that order, yet every bit of n is still ORed into pendingTasks. Bit 0x20 has no
     * setup branch of its own.
     */
    public static synchronized void request(final int n, final Unit2 unit2) {
        if (Prefetcher.instance == null) {
            return;
        }
        if ((n & 0x2) != 0x0) {
            final TileMap currentMap = DataLoader.currentMap;
            Prefetcher.taskIndex = 0;
            // If the map or its tileIds is null, taskCount keeps its old value; processTasks()
            // then ends the pass on the first step that finds no map.
            if (currentMap != null && currentMap.tileIds != null) {
                Prefetcher.taskCount = currentMap.tileIds.length;
                Prefetcher.progress = 10;
            }
        }
        else if ((n & 0x4) != 0x0) {
            final Prefetcher instance = Prefetcher.instance;
            final TileMap currentMap;
            if ((currentMap = DataLoader.currentMap) != null) {
                // The whole page queue is rebuilt from the current map, so ids queued by an
                // earlier request are dropped first.
                instance.pageQueue.removeAllElements();
                for (int i = 0; i < currentMap.objects.length; ++i) {
                    Unit2 unit3;
                    if ((unit3 = currentMap.objects[i]) != null && unit3.packedInfo > 0 && unit3.frame == null) {
                        instance.pageQueue.addElement(new Integer(unit3.id));
                    }
                }
            }
        }
        else if ((n & 0x8) != 0x0) {
            Prefetcher.instance.queueTiles();
        }
        else if ((n & 0x10) != 0x0) {
            if (unit2 != null) {
                // Level 2 marks the unit as waiting in the queue; processSpriteQueue() sets level
                // 0 once the unit has been handled.
                unit2.setLevel((byte)2);
                Prefetcher.instance.spriteQueue.addElement(new Integer(unit2.id));
            }
        }
        else if ((n & 0x40) != 0x0) {
            // Item frames are queued only while DataLoader flag 1073741824 is off.
            if (unit2 != null && !DataLoader.hasFlag(1073741824)) {
                Prefetcher.instance.itemQueue.addElement(new Integer(unit2.id));
            }
        }
        else if ((n & 0x80) != 0x0) {
            Prefetcher.requested = true;
            Prefetcher.ready = false;
        }
        Prefetcher.instance.pendingTasks |= n;
        Prefetcher.instance.wake();
    }

    /**
     * The worker loop. While no bits are set it waits on the instance monitor. It checks
     * pendingTasks again inside the lock, so a request made just before wait() is not missed.
     * Exceptions thrown by wait() are ignored and the loop checks again. Clearing running stops
     * the loop, once the thread is woken if it is waiting.
     */
    public final void run() {
        while (this.running) {
            while (this.pendingTasks == 0) {
                try {
                    synchronized (this) {
                        if (this.pendingTasks == 0) {
                            this.waiting = true;
                            this.wait();
                            this.waiting = false;
                        }
                    }
                }
                catch (Exception ex) {}
                if (!this.running) {
                    return;
                }
            }
            if (this.pendingTasks == 0) {
                continue;
            }
            // A return of 2 means a tile pass is still running, so the thread only yields and goes
            // on quickly; any other result sleeps 30 ms before the next step.
            if (this.processTasks() == 2) {
                Thread.yield();
            }
            else {
                final long n = 30L;
                try {
                    Thread.sleep(n);
                }
                catch (Exception ex2) {}
            }
        }
    }

    /**
     * Runs one step of the first set bit in this order: 0x2, 0x20, 0x10, 0x40, 0x4, 0x8, 0x80. An
     * unfinished step returns that bit so that later tasks wait their turn. A finished step clears
     * the bit with XOR, which is correct only because the bit is known to be set. The method falls
     * through to the next task, and returns 0 once nothing before 0x80 is left.
     */
    private int processTasks() {
        // Under the lock of request(): a tile pass asked for again while the last one ends would
        // otherwise be cleared with it, and the loading screen would wait for it forever.
        boolean doConnect = false;
        synchronized (Prefetcher.class) {
        if ((this.pendingTasks & 0x2) != 0x0) {
            final TileMap currentMap;
            boolean b;
            if ((currentMap = DataLoader.currentMap) == null) {
                Prefetcher.progress = 101;
                TileMap.spriteData = null;
                b = true;
            }
            else {
                // The "/m/" chunk data stays loaded for the whole tile pass and is dropped when
                // the pass ends.
                if (TileMap.spriteData == null) {
                    TileMap.spriteData = DataLoader.loadByteChunks("/m/", 6);
                }
                currentMap.loadTileImage(Prefetcher.taskIndex);
                if (++Prefetcher.taskIndex >= Prefetcher.taskCount) {
                    currentMap.overlays = currentMap.buildOverlays();
                    currentMap.rebuildBuffer();
                    TileMap.spriteData = null;
                    Prefetcher.progress = 101;
                    System.gc();
                    b = true;
                }
                else if (Prefetcher.taskCount == 0) {
                    Prefetcher.progress = 101;
                    b = false;
                }
                else {
                    // With taskCount 8, progress goes 10, 20, … 70 and is set to 100 once
                    // taskIndex reaches 7. The eighth step ends the pass at 101.
                    Prefetcher.progress += 80 / Prefetcher.taskCount;
                    if (Prefetcher.taskIndex >= Prefetcher.taskCount - 1) {
                        Prefetcher.progress = 100;
                    }
                    b = false;
                }
            }
            if (!b) {
                return 2;
            }
            this.pendingTasks ^= 0x2;
        }
        if ((this.pendingTasks & 0x20) != 0x0) {
            String pending2;
            boolean b2;
            // A blank pending string ends the task at once. A null or non-blank one is handled
            // below.
            if ((pending2 = Auth.readPending()) == null || !"".equals(pending2.trim())) {
                final String message;
                if ((message = Auth.readMessage()) != null) {
                    MainMidlet.gameCanvas.showMessage(GameUtils.text(0), message, true);
                    b2 = true;
                }
                else {
                    final int parseIntOr;
                    // A pending value that parses to 0 means no answer yet: the method returns 32,
                    // and the reply is read again on the next step, 30 ms later.
                    if ((parseIntOr = GameUtils.parseIntOr(pending2, -99)) == 0) {
                        b2 = false;
                    }
                    else {
                        // A positive value shows the tip dialog unless the code parses to 7 or 8.
                        // Then text 1160 is shown with the pending value put in its placeholder.
                        if (parseIntOr > 0) {
                            final int parseIntOr2 = GameUtils.parseIntOr(Auth.readCode(), -99);
                            if (parseIntOr2 != 7 && parseIntOr2 != 8) {
                                MainMidlet.gameCanvas.showTipDialog();
                            }
                            MainMidlet.gameCanvas.showMessage(GameUtils.text(0), StringTables.replacePlaceholder(GameUtils.text(1160), pending2), true);
                        }
                        else if (parseIntOr < 0) {
                            final String readCode;
                            final int codeValue;
                            // A negative pending value with a negative code shows texts 550 and
                            // 328 followed by the raw code. A code of 0 or more goes to showPrompt
                            // with the detail string.
                            if ((codeValue = GameUtils.parseIntOr(readCode = Auth.readCode(), -99)) < 0) {
                                MainMidlet.gameCanvas.showMessage(GameUtils.text(0), new StringBuffer().append(GameUtils.text(550)).append(GameUtils.text(328)).append(":").append(readCode).toString(), true);
                            }
                            else {
                                MainMidlet.gameCanvas.showPrompt(codeValue, parseIntOr, Auth.readDetail());
                            }
                        }
                        b2 = true;
                    }
                }
            }
            else {
                b2 = true;
            }
            if (!b2) {
                return 32;
            }
            this.pendingTasks ^= 0x20;
        }
        if ((this.pendingTasks & 0x10) != 0x0) {
            if (!this.processSpriteQueue()) {
                return 16;
            }
            this.pendingTasks ^= 0x10;
        }
        if ((this.pendingTasks & 0x40) != 0x0) {
            final Prefetcher prefetcher = this;
            boolean b4;
            if (prefetcher.itemQueue.size() <= 0) {
                b4 = true;
            }
            else {
                final Integer n;
                // Takes one id per step. A missing object or a missing twin leaves the bit set, so
                // one more step runs, and that step clears the bit if the queue has emptied.
                final int intValue = ((n = (Integer)prefetcher.itemQueue.elementAt(0)) != null) ? n.intValue() : -1;
                prefetcher.itemQueue.removeElementAt(0);
                final Unit2 object;
                if ((object = DataLoader.getObject(intValue)) == null) {
                    b4 = false;
                }
                else if (object.twin == null) {
                    b4 = false;
                }
                else {
                    final Unit2 twin;
                    if ((twin = object.twin).frame == null) {
                        Sprite2 frame = null;
                        // In mode 1 a frame from createActor is tried first; buildFrame() is the
                        // fallback in every mode.
                        if (DataLoader.mode == 1) {
                            frame = Sprite2.createActor(twin.getPackedLow(), 0, false);
                        }
                        if (frame == null) {
                            frame = twin.buildFrame(false);
                        }
                        twin.frame = frame;
                        // The twin takes the mode of its owner object, not its own.
                        twin.applyMode(object.mode);
                    }
                    b4 = (prefetcher.itemQueue.size() <= 0);
                }
            }
            if (!b4) {
                return 64;
            }
            this.pendingTasks ^= 0x40;
        }
        if ((this.pendingTasks & 0x4) != 0x0) {
            final Prefetcher prefetcher2 = this;
            boolean b8;
            if (prefetcher2.pageQueue.size() <= 0) {
                b8 = true;
            }
            else {
                int intValue2 = -1;
                final Integer n2;
                if ((n2 = (Integer)prefetcher2.pageQueue.elementAt(0)) != null) {
                    intValue2 = n2.intValue();
                }
                Hero object2 = null;
                final TileMap currentMap;
                if ((currentMap = DataLoader.currentMap) != null) {
                    object2 = currentMap.findObjectById(intValue2, false);
                }
                prefetcher2.pageQueue.removeElementAt(0);
                if (object2 == null) {
                    b8 = false;
                }
                else {
                    // The packed info value, cast to short, is the key into the cache, frameData
                    // and animTable tables; any of the three lookups may return null.
                    final Short n3 = new Short((short)object2.packedInfo);
                    final byte[] array = (byte[])DataLoader.cache.get(n3);
                    final byte[][] array2 = (byte[][])DataLoader.frameData.get(n3);
                    final byte[][] array3 = (byte[][])DataLoader.animTable.get(n3);
                    object2.frame = Sprite2.loadFromBytes(object2.packedInfo, array, array3, array2, false);
                    object2.applyMode(object2.mode);
                    // Sets the enabled state to its current value again, now that the frame
                    // exists.
                    object2.setEnabled(object2.isEnabled());
                    object2.setLevel((byte)0);
                    b8 = (prefetcher2.pageQueue.size() <= 0);
                }
            }
            if (!b8) {
                return 4;
            }
            this.pendingTasks ^= 0x4;
        }
        if ((this.pendingTasks & 0x8) != 0x0) {
            final Prefetcher prefetcher3 = this;
            boolean b11;
            if (prefetcher3.tileQueue.size() <= 0) {
                b11 = true;
            }
            else {
                Sprite animation = null;
                final byte[] entry = (byte[])prefetcher3.tileQueue.elementAt(0);
                final TileMap currentMap = DataLoader.currentMap;
                if (entry != null && currentMap != null) {
                    animation = currentMap.getCellAt((int)entry[0], (int)entry[1]);
                }
                prefetcher3.tileQueue.removeElementAt(0);
                if (animation != null && animation.sprite != null) {
                    final Tile animation2;
                    (animation2 = animation.sprite).listener = Sprite2.loadBuilding(animation2.code, animation2.level, TileMap.findTileData(animation2.code, animation2.level));
                    animation2.refresh();
                    animation.updateFrame();
                    b11 = (prefetcher3.tileQueue.size() <= 0);
                }
                else {
                    b11 = false;
                }
            }
            if (!b11) {
                return 8;
            }
            this.pendingTasks ^= 0x8;
        }
        if ((this.pendingTasks & 0x80) != 0x0) {
            // The bit is taken here and the connect call runs on this thread after the lock is
            // released, so it blocks only the loader and not the caller of request().
            this.pendingTasks ^= 0x80;
            doConnect = true;
        }
        }
        if (doConnect) {
            final boolean connected = MainMidlet.gameCanvas.connect(false);
            synchronized (Prefetcher.class) {
                // A request made during the connect leaves its bit set and is served on the next
                // pass.
                if ((this.pendingTasks & 0x80) == 0x0) {
                    Prefetcher.ready = connected;
                    Prefetcher.requested = false;
                }
            }
        }
        return 0;
    }

    /**
     * Rebuilds tileQueue from every map cell whose tile has no listener yet, scanning rows in
     * order. Nothing changes when there is no map or no cells.
     */
    private final void queueTiles() {
        TileMap currentMap;
        if ((currentMap = DataLoader.currentMap) == null) {
            return;
        }
        if (currentMap.cells == null) {
            return;
        }
        this.tileQueue.removeAllElements();
        for (int length = currentMap.cells.length, i = 0; i < length; ++i) {
            for (int length2 = currentMap.cells[i].length, j = 0; j < length2; ++j) {
                Sprite sprite;
                Tile animation;
                if ((sprite = currentMap.cells[i][j]) != null && (animation = sprite.sprite) != null && animation.listener == null) {
                    final byte[] array = { animation.row, animation.column };
                    this.tileQueue.addElement(array);
                }
            }
        }
    }

    /**
     * Builds a frame for one queued unit per call and returns true only when the queue is empty
     * afterwards. A unit whose id no longer resolves returns false, so the bit stays set and the
     * next unit is tried on the next step.
     */
    private final boolean processSpriteQueue() {
        int intValue = -1;
        if (this.spriteQueue.size() <= 0) {
            return true;
        }
        Integer n;
        if ((n = (Integer)this.spriteQueue.elementAt(0)) != null) {
            intValue = n.intValue();
        }
        this.spriteQueue.removeElementAt(0);
        final Unit2 object;
        if ((object = DataLoader.getObject(intValue)) == null) {
            return false;
        }
        if (object.frame == null) {
            Sprite2 frame = null;
            if (DataLoader.mode == 1) {
                frame = Sprite2.createCharSprite(object.marker, object.sizeCode, object.getLayer(), 0, 32, 0, 72, 0, 0, 0, 0, 0, false);
            }
            else {
                final Hashtable cacheTable;
                final Unit2[] visibleObjects;
                // In mode 0 with more than 20 visible objects, the code tries to copy the frame of
                // a similar object instead of building a new one. A similar object has the same
                // marker, the same size category of packed field 14 and the same frame group of
                // packed field 10.
                if (DataLoader.mode == 0 && (cacheTable = DataLoader.cacheTable) != null && (visibleObjects = DataLoader.getVisibleObjects(cacheTable)).length > 20) {
                    int n2 = 0;
                    final byte marker = object.marker;
                    final int readPacked = object.readPacked((byte)10, false);
                    final int readPacked2 = object.readPacked((byte)12, false);
                    int readPacked3 = 0;
                    // With flag 536870912 set, readPacked3 stays 0: candidates are then matched
                    // against the size category of 0, and no overlay is added.
                    if (!DataLoader.hasFlag(536870912)) {
                        readPacked3 = object.readPacked((byte)14, false);
                    }
                    final int readPacked4 = object.readPacked((byte)13, false);
                    final int tierOf = Sprite2.frameGroupOf(readPacked);
                    final Unit2[] array = new Unit2[visibleObjects.length];
                    for (int i = 0; i < visibleObjects.length; ++i) {
                        Unit2 unit2;
                        int n3;
                        int tierOf2;
                        if ((unit2 = visibleObjects[i]) != null && unit2.id != object.id && unit2.marker == marker && Sprite2.sizeCategory(n3 = unit2.readPacked((byte)14, false)) == Sprite2.sizeCategory(readPacked3) && (tierOf2 = Sprite2.frameGroupOf(unit2.readPacked((byte)10, false))) == tierOf) {
                            array[n2] = unit2;
                            ++n2;
                        }
                    }
                    if (n2 >= 1) {
                        // Picks one of the n2 matching objects at random, with bounds 0 and n2 -
                        // 1.
                        final int randomInRange = GameUtils.randomInRange(0, n2 - 1);
                        if (array[randomInRange] != null) {
                            if ((frame = Sprite2.copyOf(array[randomInRange].frame, "/ani/")) != null) {
                                frame.addSparkles(tierOf, readPacked2);
                                if (readPacked3 > 0) {
                                    frame.overlay = Sprite2.createMonster(readPacked3, readPacked4);
                                    // An overlay value of 11 or more is drawn behind the frame, 6
                                    // to 10 raises the frame, and 1 to 5 changes nothing more.
                                    if (readPacked3 >= 11) {
                                        frame.setOverlayBehind(true);
                                    }
                                    else if (readPacked3 >= 6) {
                                        frame.setRaised(true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (frame == null) {
                frame = object.buildFrame(false);
            }
            object.frame = frame;
            object.applyMode(object.mode);
        }
        // Runs even when the unit already had a frame, so every unit taken from the queue leaves
        // level 2.
        object.setLevel((byte)0);
        return this.spriteQueue.size() <= 0;
    }

    static {
        // Creating the instance here starts the worker thread when the class is first used.
        Prefetcher.instance = new Prefetcher();
        Prefetcher.ready = false;
        Prefetcher.requested = false;
    }
}
