/*
 * Builds and runs a tree of scripted steps for an interaction with a non-player character.
 * buildTree turns the character's talk, quest, teleport, battle and function data into nodes, and
 * each node's type decides what process does with it. The node in the static instance field is
 * driven by repeated getStatus calls, and each call advances the tree by one tick. Container nodes
 * pass the tick to their children in order through advanceChildren, and a node is finished once
 * its state is 1. Dialogs and menus report back through the Listener callbacks, which either
 * finish the node or pick the branch to run next.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import mi.MainMidlet;

/**
 * Each node is both data and runner. The factory methods fill the loosely named fields, and
 * process reads them differently for each type, so a field's meaning depends on type.
 */
public final class Step implements Listener {

    /**
     * Selects the branch taken in process. The factories use 1 for a note dialog, 2 menu, 3 menu
     * entry, 4 and 27 sequence, 9 teleport, 12 quest action, 15 stat change, 16 conditional, 24
     * end of script, 26 popup, 28 sentinel, 31 battle, 36 item change and 40 function.
     */
    private int type = -1;
    /**
     * For type 16 this is the argument of the first condition. For type 36 and for subtype-5 menu
     * entries it is the item id.
     */
    private int amount = -1;
    /**
     * For type 16 this is the second condition's argument, and for type 43 the cached inventory
     * check (1 or 0). For a menu it is the row index awaiting confirmation.
     */
    private int selected = -1;
    /**
     * For type 16 this is the third condition's argument. For a menu it is the amount of the entry
     * awaiting confirmation, which is passed to showStatusMessage.
     */
    private int savedIndex = -1;

    /**
     * Main short argument: the map for type 9, the slot id for type 12, the group for type 31, the
     * signed count for type 36 and the function code for type 40. For type 16 it is the first
     * condition's threshold, and param1 and param2 are the second and third thresholds.
     */
    private short code = -1;
    private short param1 = -1;
    private short param2 = -1;
    private short param3 = -1;

    /**
     * Flag bits for type 12, the stat field for type 15, the row decoration for type 3, and the
     * first condition's kind for type 16.
     */
    private byte subtype = -1;
    /**
     * For type 16, mode is the first comparison, mode2 and mode3 the second kind and comparison,
     * and mode4 and mode5 the third; mode is also the case 15 switch.
     */
    private byte mode = -1;
    private byte mode2 = -1;
    private byte mode3 = -1;
    private byte mode4 = -1;
    private byte mode5 = -1;

    /**
     * Dialog body and dialog title. For a menu, a non-empty text is repeated beside every row.
     */
    private String text = null;
    private String title = null;

    /**
     * Set by addChild. The sentinel type writes through this link and through the parent's own
     * parent.
     */
    private Step parent = null;
    /**
     * For a menu this list is replaced by the chosen entry's children once a choice is made.
     */
    private Vector children = null;

    /**
     * Unit whose field a type 15 node changes; it falls back to the local player when unset.
     */
    private Unit owner = null;

    /**
     * Progress within one node, where 0 means nothing has been shown yet. Nodes that open a screen
     * move past 0 so that the screen is requested only once.
     */
    private int stage = 0;
    /**
     * Index of the next child for advanceChildren. No shown code resets it, so a sequence runs
     * through its children once.
     */
    private int childIndex = 0;
    /**
     * A node is finished only when this is 1. Process only ever writes 1, so the starting 2 means
     * still running.
     */
    private int state = 2;

    /**
     * Menu on screen for a type 2 node. It may be the three-row confirmation menu tagged with type
     * 72.
     */
    private ItemMenu menu;
    /**
     * Dialog or popup opened by types 1, 26 and 40, with this node as its listener.
     */
    private TextPopup dialog;

    /**
     * Flag bits of the completing action built at the end of buildSection. The value 9 lacks the 2
     * bit, so case 12 skips the slot-count limit.
     */
    private static byte headerType = 9;
    /**
     * Flag bits of the accept action built in buildItem. The value 6 has the 2 bit set, so case 12
     * refuses the action once Slot.countSlots() reaches 10.
     */
    private static byte itemType = 6;

    /**
     * Root of the running script, polled by getStatus. Nodes of types 9, 24 and 31 set its state
     * to 1 directly, which ends the whole script on that tick.
     */
    public static Step instance;

    /**
     * Only sets the type; every other field keeps its -1, null or zero default until a factory
     * fills it.
     */
    private Step(int sort) {
        type = sort;
    }

    /**
     * Returns 0 when no script is set, 2 once the root has finished, and 1 otherwise. Each call
     * first processes the root once, so the script only progresses while a caller keeps polling
     * this.
     */
    public static int getStatus() {
        if (instance == null) {
            return 0;
        }
        instance.process();
        if (instance.isDone()) {
            return 2;
        }
        return 1;
    }

    /**
     * Performs one tick of this node according to type. A finished node returns at once, so
     * processing it again has no effect.
     */
    private void process() {
        if (state == 1) {
            return;
        }

        Unit hero;

        switch (type) {
            // Blank or missing text finishes the note at once. Otherwise the dialog opens on the
            // first tick, and the node stays unfinished until a Listener callback sets state to 1.
            case 1: {
                if (text == null) {
                    state = 1;
                } else if ("".equals(text.trim())) {
                    state = 1;
                } else if (stage == 0) {

                    dialog = TextPopup.createDialog(title, text, false);

                    if (dialog != null) {
                        dialog.hintVisible = true;
                        dialog.setListener(this);
                        MainMidlet.gameCanvas.replaceScreen(dialog);
                    }
                    // The stage advances even when createDialog returned null, so the dialog is
                    // never requested a second time.
                    stage++;
                }
                break;
            }
            case 2: {
                showChoices();
                break;
            }
            case 3: {
                // Menu entries only supply text, decoration and children to their menu, so
                // processing one changes nothing.
                break;
            }
            case 4:
            case 18:
            case 19:
            // Runs the children one per finished step in list order and finishes when the last one
            // reports done.
            case 20: {
                if (advanceChildren()) {
                    state = 1;
                }
                break;
            }
            case 9: {
                // Finishes itself and the whole script on the same tick. It then queues a jump
                // request built from param1 and param2 narrowed to bytes, the local player's id
                // and the map in code.
                state = 1;

                if (instance != null) {
                    instance.state = 1;
                }

                hero = DataLoader.localPlayer;

                if (hero != null) {
                    Command2.queue.addElement(Command2.newJumpOp((byte) param1,
                            (byte) param2,
                            hero.id,
                            code));

                    GameCanvas.pendingState3 = 11;
                }
                break;
            }
            case 12: {
                // Bit 2 of subtype puts the action under a cap: with 10 or more slots counted, a
                // message from texts 327 and 430 is shown, and neither flags nor alert are
                // applied.
                state = 1;

                short so = code;

                byte by = subtype;

                if (((by & 2) == 2) && Slot.countSlots() >= 10) {
                    String str1 = GameUtils.text(327);
                    String str2 = GameUtils.text(430);

                    MainMidlet.gameCanvas.showMessage(str1, str2, false);

                    if (instance != null) {
                        instance.state = 1;
                    }
                    break;
                }

                // Below the cap, the flags are applied locally first and the same slot id and
                // flags are then queued as alert op 82.
                Slot.applyFlags(by, so);

                hero = DataLoader.localPlayer;

                if (hero != null) {
                    Command2.alertList.addElement(Command2.newSkillAlterOp((byte) 82,
                            so,
                            hero.id,
                            by));
                }
                break;
            }
            case 15: {
                // Without an owner and without a local player, the node still finishes but changes
                // nothing.
                state = 1;

                if (owner == null) {
                    owner = DataLoader.localPlayer;

                    if (owner == null) {
                        break;
                    }
                }

                int n7 = owner.id;

                byte by2 = mode;
                byte by = subtype;
                short so = param1;

                // Only mode 0 acts, and newRange always stores 0. For field 11, a positive change
                // larger than stat 80 minus stat 11 sets DataLoader.busy: with stat 11 at 90, stat
                // 80 at 100 and a change of 15, 15 > 10 sets it.
                if (by2 == 0) {
                    if (by == 11) {
                        if (so > 0) {
                            int n8 = owner.getStat((byte) 11);
                            int n9 = owner.getStat((byte) 80);

                            if (so > n9 - n8) {
                                DataLoader.busy = true;
                            }
                        }
                    }

                    // The field is written locally before the alert op is queued, with -1 as the
                    // op's short argument.
                    owner.setField(by, so);

                    Command2.alertList.addElement(Command2.newSkillAlterOp(by, (short) -1, n7, so));
                }
                break;
            }
            case 16: {
                // up to three conditions must hold before the children run
                byte by = subtype;
                byte by2 = mode;
                byte by3 = mode2;
                byte by4 = mode3;
                byte by5 = mode4;
                byte by6 = mode5;
                short so = code;
                short so2 = param1;
                short so3 = param2;

                int n7 = amount;
                int n8 = selected;
                int n9 = savedIndex;

                // Stage 0 only tests the conditions and returns, so no child runs on that tick,
                // and a failing test finishes the node with its children skipped. Stage 1 then
                // runs the children in sequence from the next tick.
                switch (stage) {
                    case 0: {
                        if (!checkCondition(by, by2, so, n7)) {
                            state = 1;
                            return;
                        }
                        if (!checkCondition(by3, by4, so2, n8)) {
                            state = 1;
                            return;
                        }
                        if (!checkCondition(by5, by6, so3, n9)) {
                            state = 1;
                            return;
                        }
                        stage++;
                        return;
                    }
                    case 1: {
                        if (advanceChildren()) {
                            state = 1;
                        }
                        break;
                    }
                }
                return;
            }
            case 17: {
                // Unlike the sequence types, this processes every child on each tick and finishes
                // once all of them report done. An empty or missing list finishes immediately.
                switch (stage) {
                    case 0: {
                        if (children == null) {
                            state = 1;
                            return;
                        }
                        if (children.size() == 0) {
                            state = 1;
                            return;
                        }
                        for (int i2 = 0; i2 < children.size(); ++i2) {
                            Step step = (Step) children.elementAt(i2);
                            step.process();
                        }
                        for (int i3 = 0; i3 < children.size(); ++i3) {
                            Step step2 = (Step) children.elementAt(i3);
                            if (!step2.isDone()) {
                                return;
                            }
                        }
                        state = 1;
                        stage++;
                        break;
                    }
                }
                return;
            }
            case 24: {
                // End of script: finishes this node and the root, so getStatus returns 2 on this
                // same tick.
                state = 1;

                if (instance != null) {
                    instance.state = 1;
                }
                break;
            }
            case 25: {
                break;
            }
            case 26: {
                // Popup titled with text 431 and showing this node's text, opened once. The node
                // finishes through onItemChosen or onItemChosenAt.
                if (stage == 0) {
                    String str0 = GameUtils.text(431);
                    String str1 = text;

                    dialog = TextPopup.createPopup(str0, str1, -1);

                    if (dialog != null) {
                        dialog.setListener(this);
                        MainMidlet.gameCanvas.replaceScreen(dialog);
                    }
                    stage++;
                }
                break;
            }
            case 27: {
                boolean n6 = advanceChildren();

                if (n6) {
                    state = 1;
                }
                break;
            }
            case 28: {
                // Finishes this node, its parent and its grandparent, so placed last in a
                // conditional it also ends the enclosing sequence. For example, in buildItem a
                // passing requirement block ends its separator before the fallback block after it
                // can run. Both ancestors must exist, or the access throws NullPointerException.
                state = 1;

                parent.state = 1;

                parent.parent.state = 1;
                break;
            }
            case 31: {
                // Finishes itself and the root. Nothing is sent when there is no local player or
                // when isChild() is true.
                state = 1;

                if (instance != null) {
                    instance.state = 1;
                }

                hero = DataLoader.localPlayer;

                if ((hero != null) && (!hero.isChild())) {
                    // A code of 0 or less is replaced by a battle group id picked at random from
                    // the index table.
                    short so = code;
                    if (so <= 0) {
                        so = (short) DataLoader.indexTable[GameUtils.randomInRange(0, DataLoader.indexTable.length - 1)];
                    }
                    DataLoader.activeSlot2 = so;

                    // When the local player's children list is non-null, the chosen group goes
                    // through GameCanvas.queueAction. Otherwise a short op -5 is queued and
                    // pendingState3 becomes 27.
                    if ((DataLoader.localPlayer != null) && (DataLoader.localPlayer.children != null)) {
                        GameCanvas.queueAction(0, 0, (short) DataLoader.activeSlot2);
                        break;
                    }

                    Command2.queue.addElement(Command2.newShortOp((short) -5, DataLoader.localPlayer.id, -1));

                    GameCanvas.pendingState3 = 27;
                }
                break;
            }
            case 36: {
                // Reads the local player again on every run, ignoring any stored owner, and does
                // nothing without a player or an inventory.
                state = 1;

                int n7 = amount;
                byte by = subtype;
                short so = code;

                owner = DataLoader.localPlayer;

                Inventory ab;

                if ((owner == null) || ((ab = owner.info) == null)) {
                    break;
                }

                switch (by) {
                    case 0: {
                        // Only subtype 0 acts. A negative code removes that many items of the type
                        // in amount before the op is queued; for example, code -3 with amount 500
                        // removes 3 of item 500. A positive code only queues the op, and the op
                        // receives the code narrowed to a byte.
                        if (so <= 0) {
                            if (so < 0) {
                                ab.removeByType(n7, -so);
                            }
                        }

                        Command2.alertList.addElement(Command2.newModelAlterOp((byte) 1,
                                (byte) so,
                                owner.id,
                                n7));
                        break;
                    }

                    case 1: {
                        break;
                    }
                }

                break;
            }
            case 40: {
                // Finishes on the first tick. Codes 22 and 21 queue alert ops 101 and 22, code 21
                // also opens a dialog once, and every other code goes to gameCanvas.onAction.
                state = 1;

                short so = code;

                if (so == 22) {
                    Command2.alertList.addElement(Command2.newSkillAlterOp((byte) 101, (short) 0, DataLoader.localPlayer.id, 1));

                    if (stage == 0) {
                        stage++;
                    }
                    break;
                }

                if (so == 21) {
                    Command2.alertList.addElement(Command2.newSkillAlterOp((byte) 22, (short) 0, DataLoader.localPlayer.id,
                            DataLoader.currentMap.kind));

                    if (stage == 0) {
                        String str0 = GameUtils.text(26);
                        String str1 = GameUtils.text(1085);

                        dialog = TextPopup.createDialog(str0, str1, false);

                        if (dialog != null) {
                            dialog.setListener(this);
                            MainMidlet.gameCanvas.replaceScreen(dialog);
                        }
                        stage++;
                    }
                    break;
                }

                MainMidlet.gameCanvas.onAction(so);
                break;
            }
            case 43: {
                // A positive code asks for at least one empty inventory slot, and a zero or
                // negative code asks for at least -code of the item in amount. The check runs once
                // at stage 0 and is cached in selected, so later ticks take the same branch even
                // if the inventory changes.
                int n6 = amount;

                short so = code;

                if (stage == 0) {
                    owner = DataLoader.localPlayer;

                    // Without a player or inventory, the stage stays 0 and the node stays
                    // unfinished, so the check is retried on the next tick.
                    if ((owner == null) || (owner.info == null)) {
                        break;
                    }

                    // whether the local player has room for the item or already holds enough of it
                    boolean bl;

                    hero = DataLoader.localPlayer;

                    if (hero == null) {
                        bl = false;
                    } else {
                        Inventory ab = hero.info;

                        if (ab == null) {
                            bl = false;
                        } else if (so > 0) {
                            bl = ab.countEmpty() >= 1;
                        } else {
                            bl = ab.sumCount(n6) >= -so;
                        }
                    }

                    selected = (bl) ? 1 : 0;

                    ++stage;
                }

                // Children are only considered when there are exactly two. The first type 19 child
                // runs when the check passed and the first type 20 child when it failed; with no
                // matching child, bl2 stays true and the node finishes at once.
                boolean bl = (selected == 1) ? true : false;

                boolean bl2 = true;

                if ((children != null) && (children.size() == 2)) {
                    for (int i = 0; i < children.size(); ++i) {
                        Step step = (Step) children.elementAt(i);
                        if (step == null) {
                            continue;
                        }
                        if (step.type == 19 && bl) {
                            step.process();
                            bl2 = step.isDone();

                            break;
                        }
                        if (step.type == 20 && !bl) {
                            step.process();
                            bl2 = step.isDone();

                            break;
                        }
                    }
                }

                if (bl2) {
                    state = 1;
                }
                break;
            }
        }
    }

    /**
     * Processes the child at childIndex once and moves past it when it has finished, returning
     * true when no child is left. With three children, finishing child 0 sets childIndex to 1 and
     * returns false, while finishing child 2 sets it to 3 and returns true. A null entry uses up
     * one tick, and a missing list counts as finished.
     */
    private boolean advanceChildren() {

        if (children == null) {
            return true;
        }

        if ((childIndex < 0) || (childIndex >= children.size())) {
            return true;
        }

        Step step = (Step) children.elementAt(childIndex);

        if (step == null) {
            ++childIndex;

            return (childIndex >= children.size()) ? true : false;
        }
        step.process();

        if (step.isDone()) {
            ++childIndex;

            return (childIndex >= children.size()) ? true : false;
        }
        return false;
    }

    /**
     * Tests one condition: by picks what is measured, by2 how the measure is compared with so, and
     * n5 is the item or slot id for kinds that need one. A kind of 0 or less always passes, which
     * is how newFull leaves a condition slot unused.
     */
    private static boolean checkCondition(byte by, byte by2, short so, int n5) {

        if (by <= 0) {
            return true;
        }
        int n4 = 0;

        Unit player = DataLoader.localPlayer;

        // The default kind reads player stat by, except that kinds 13 and 14 with threshold 0 pass
        // without reading it. Kind 83 sums item n5, 89 counts empty slots, 108 gives 1 or 0 from
        // isAccountMatch, 82 reads the flags of slot n5, and 87 and 88 give 1 or 0 for flagged or
        // marked.
        switch (by) {
            default: {
                if (player == null) {
                    return false;
                }
                if ((by == 14) || (by == 13)) {
                    if (so == 0) {
                        return true;
                    }
                }

                n4 = (player == null) ? -1 : player.getStat(by);
                break;
            }
            case 83: {
                if (player == null) {
                    return false;
                }
                Inventory ab = player.info;
                if (ab == null) {
                    return false;
                }

                n4 = ab.sumCount(n5);
                break;
            }
            case 89: {
                if (player == null) {
                    return false;
                }
                Inventory ab = player.info;
                if (ab == null) {
                    return false;
                }

                n4 = ab.countEmpty();
                break;
            }
            case 108: {
                n4 = GameState.isAccountMatch() ? 1 : 0;
                break;
            }
            case 82: {
                n4 = Slot.getFlags(n5);
                break;
            }
            // Kinds 84, 85 and 86 map to requirement 1, 2 and 3 of slot n5 and return its answer
            // directly, without applying by2 and so.
            case 84:
            case 85:
            case 86: {
                Slot em = Slot.findById(n5);
                if (em == null) {
                    return false;
                }

                return em.meetsRequirement(by - 84 + 1, DataLoader.localPlayer);
            }
            case 87: {
                n4 = Slot.isFlagged(n5) ? 1 : 0;
                break;
            }
            case 88: {
                n4 = Slot.isMarked(n5) ? 1 : 0;
                break;
            }
        }
        boolean bl;
        // Mode 0 means at least, 1 exactly and 2 at most; any other mode fails. The free-slot
        // check in buildSection uses kind 89, mode 2 and threshold n5 - 1: needing 3 slots with 2
        // empty gives 2 <= 2, which passes and shows the shortage text.
        switch (by2) {
            case 0: {
                bl = n4 >= so;

                break;
            }
            case 1: {
                bl = n4 == so;

                break;
            }
            case 2: {
                bl = n4 <= so;
                break;
            }
            default: {
                bl = false;
                break;
            }
        }

        // For kind 94 the result is forced to false while GameState.hasStatus() is true and
        // GameState.isOwnedByLocal() is false.
        if ((by == 94)
                && (GameState.hasStatus())
                && (!GameState.isOwnedByLocal())) {
            bl = false;

        }
        return bl;
    }

    /**
     * Drives a menu node. Stage 0 builds and shows the menu from the children, stage 1 waits for
     * onItemChosenAt, and stage 2 runs the chosen entry's children in sequence. A menu without
     * children finishes at once.
     */
    private void showChoices() {

        String str0 = text;

        switch (stage) {
            case 0: {
                if ((children == null) || (children.size() <= 0)) {
                    state = 1;

                    return;
                }
                int i = children.size();
                String[] arrstring = new String[i];
                byte[] arrby = new byte[i];
                Image[] arrimage = null;
                String[] arrstring2 = null;

                // The node's own text, when non-null and non-empty, becomes the second string of
                // every row.
                boolean bl = (str0 != null) && (!"".equals(str0)) ? true : false;

                if (bl) {
                    arrstring2 = new String[i];
                }

                // Rows line up with children by index, so children that are null or not type 3
                // leave a null row. Subtypes 4 and 3 add a coloured bracketed suffix, 2 adds the
                // second icon and puts the text in angle brackets after text 324, and 1 adds the
                // first icon. The icon array is created only when some row needs one.
                for (int j = 0; j < i; ++j) {
                    Step step = (Step) children.elementAt(j);
                    if (step == null) {
                        continue;
                    }
                    if (step.type != 3) {
                        continue;
                    }
                    arrstring[j] = step.text;
                    arrby[j] = step.subtype;

                    if (arrby[j] == 4) {
                        String str1 = arrstring[j];
                        String str2 = GameUtils.text(432);
                        str1 = str1 + StyledText.makeColored(new StringBuffer().append("(").append(str2).append(")").toString(), 65280);

                        arrstring[j] = str1;
                    } else if (arrby[j] == 3) {
                        String str1 = arrstring[j];
                        String str2 = GameUtils.text(29);
                        str1 = str1 + StyledText.makeColored(new StringBuffer().append("(").append(str2).append(")").toString(), 16711680);

                        arrstring[j] = str1;
                    } else if (arrby[j] == 2) {
                        if (arrimage == null) {
                            arrimage = new Image[i];
                        }
                        arrimage[j] = HudRenderer.mountIcons[1];

                        String str1 = GameUtils.text(324);
                        arrstring[j] = new StringBuffer().append(str1).append(" <").append(arrstring[j]).append(">").toString();
                    } else if (arrby[j] == 1) {
                        if (arrimage == null) {
                            arrimage = new Image[i];
                        }
                        arrimage[j] = HudRenderer.mountIcons[0];
                    }

                    if (bl) {
                        arrstring2[j] = str0;
                    }

                }

                // createAt is tried first with a row height of lineHeight + 5; a plain ItemMenu is
                // built when it returns null.
                menu = ItemMenu.createAt(arrstring,
                        arrstring2,
                        arrimage, GameUtils.lineHeight + 5);

                if (menu == null) {
                    menu = new ItemMenu(arrstring,
                            arrstring2,
                            arrimage);
                }

                menu.applyTheme();

                menu.setOffset((byte) 0,
                        (byte) -1);

                MainMidlet.gameCanvas.replaceScreen(menu);
                menu.setListener(this);

                // Stage 1 does nothing by itself; only onItemChosenAt moves the menu on to stage 2
                // or back to stage 0.
                ++stage;

                return;
            }
            case 1: {
                break;
            }
            case 2: {
                // Runs the chosen entry's children and advances past stage 2 once they have all
                // finished.
                boolean bl = advanceChildren();

                if (bl) {
                    state = 1;
                    ++stage;
                    return;
                }
                break;
            }
        }
    }

    /**
     * A node counts as finished only when its state is exactly 1.
     */
    private boolean isDone() {
        return (state == 1) ? true : false;

    }

    /**
     * Used by dialogs and popups: clears every screen and finishes the node.
     */
    @Override
    public final void onItemChosen(Screen abstractView) {
        MainMidlet.gameCanvas.clearScreens();

        state = 1;
    }

    /**
     * Only indexes 0 and 1 are acted on. For a menu node it reads the selected row and either asks
     * for confirmation, descends into the chosen entry or finishes the menu. For every other type
     * it finishes the node.
     */
    @Override
    public final void onItemChosenAt(Screen abstractView, int n1) {
        String[] arrstring;

        if ((n1 == 0) || (n1 == 1)) {
            MainMidlet.gameCanvas.clearScreens();

            switch (type) {
                case 2: {
                    if (menu != null) {
                        n1 = menu.getSelected();
                        // Menu type 72 marks the confirmation menu. Text 691 confirms the stored
                        // row, 692 reopens the menu and shows a status message for the stored
                        // amount, and 693 rebuilds the original menu from stage 0. A null
                        // selection returns with nothing changed.
                        if (menu.type == 72) {
                            String str0 = menu.getSelection();
                            if (str0 == null) {
                                return;
                            }

                            if (str0.equals(GameUtils.text(691))) {
                                n1 = selected;
                            } else {
                                if (str0.equals(GameUtils.text(692))) {
                                    int n2 = savedIndex;
                                    MainMidlet.gameCanvas.replaceScreen(menu);
                                    GameCanvas.showStatusMessage(new int[]{n2});
                                    return;
                                }
                                if (str0.equals(GameUtils.text(693))) {
                                    stage = 0;
                                    selected = -1;
                                    showChoices();
                                    return;
                                }
                            }
                        }
                        if (children == null) {
                            return;
                        }
                        if (children.size() <= 0) {
                            return;
                        }
                        // A row outside the children empties the list and moves to stage 2, where
                        // advanceChildren returns true at once and the menu finishes. For example,
                        // a selection of -1 takes this path.
                        if ((n1 < 0) || (n1 >= children.size())) {
                            children = null;
                            ++stage;
                            return;
                        }
                        Step step = (Step) children.elementAt(n1);
                        // Subtype 5 entries, which buildSection uses for items to hand over, first
                        // open the confirmation menu. The row and the entry's amount are kept in
                        // selected and savedIndex for the answer.
                        if ((step.subtype == 5) && (menu.type != 72)) {
                            arrstring = new String[3];
                            arrstring[0] = GameUtils.text(691);
                            arrstring[1] = GameUtils.text(692);
                            arrstring[2] = GameUtils.text(693);
                            int n2 = step.amount;
                            selected = n1;
                            savedIndex = n2;
                            menu = new ItemMenu(arrstring);

                            menu.type = 72;
                            menu.applyTheme();
                            menu.setOffset((byte) 0, (byte) -1);
                            MainMidlet.gameCanvas.replaceScreen(menu);
                            menu.setListener(this);
                            return;
                        }
                        // The menu takes over the chosen entry's children, and stage 2 runs them
                        // from childIndex 0, which the menu itself never advanced.
                        children = step.children;
                        ++stage;
                    }
                    return;
                }
                default: {
                    state = 1;
                    break;
                }
            }
        }
    }

    /**
     * Creates an unattached type 2 menu node with the given text and no children.
     */
    private static Step newHeader(String str0, Vector vector0) {
        Step step = new Step(2);
        step.text = str0;
        step.children = null;
        return step;
    }

    /**
     * Creates an unattached menu entry. Its subtype picks the row decoration in showChoices, and 5
     * asks for confirmation when chosen.
     */
    private static Step newItem(String str0, byte by, Vector vector0) {
        Step step = new Step(3);
        step.text = str0;
        step.subtype = by;
        step.children = null;
        return step;
    }

    /**
     * Creates an unattached sequence node; buildTree stores the character's id in amount.
     */
    private static Step newCount(int n2, Vector vector0) {
        Step step = new Step(4);
        step.amount = n2;
        step.children = null;
        return step;
    }

    /**
     * Quest action node: subtype carries flag bits such as itemType or headerType, and code
     * carries the slot id.
     */
    private static Step newAction(byte by, short so) {
        Step step = new Step(12);
        step.subtype = by;
        step.code = so;
        return step;
    }

    /**
     * Stat change node for field by with change so2. The mode is set to 0, the only mode case 15
     * acts on.
     */
    private static Step newRange(byte by, byte by2, short so, short so2) {
        Step step = new Step(15);
        step.subtype = by;
        step.mode = 0;
        step.code = 0;
        step.param1 = so2;
        return step;
    }

    /**
     * Conditional node. Each of (by, by2, so, n2), (by3, by4, so2, n3) and (by5, by6, so3, n4)
     * gives the kind, comparison, threshold and argument of one condition; so4 goes to param3.
     */
    private static Step newFull(byte by, byte by2, byte by3, byte by4, byte by5, byte by6, short so, short so2, short so3, short so4, int n2, int n3, int n4, Vector vector0) {
        Step step = new Step(16);
        step.subtype = by;
        step.mode = by2;
        step.mode2 = by3;
        step.mode3 = by4;
        step.mode4 = by5;
        step.mode5 = by6;
        step.code = so;
        step.param1 = so2;
        step.param2 = so3;
        step.param3 = so4;
        step.amount = n2;
        step.selected = n3;
        step.savedIndex = n4;
        step.children = null;
        return step;
    }

    /**
     * Item change node with subtype 0, the only subtype case 36 acts on. The so argument is the
     * signed count and n2 the item.
     */
    private static Step newHeal(byte by, short so, int n2) {
        Step step = new Step(36);
        step.subtype = 0;
        step.code = so;
        step.amount = n2;
        return step;
    }

    /**
     * Every builder links nodes through here, which sets the parent links that sentinels climb.
     */
    private void addChild(Step step) {
        if (children == null) {
            children = new Vector();
        }

        children.addElement(step);

        step.parent = this;
    }

    /**
     * Returns the root sequence for a character, or null when there is nothing to offer. The root
     * holds an intro note and a top menu whose entries are talk, the quest list, ready-to-complete
     * quests, teleport, battle, function and a closing entry that ends the script.
     */
    public static Step buildTree(Hero npc) {
        if (npc == null) {
            return null;
        }
        Hero npc2 = npc;
        Step step3 = null;
        if (npc2 == null) {
            return null;
        }
        // The EMPTY placeholder gets a bare sequence with no children, which finishes on its first
        // tick.
        if (npc2 == Hero.EMPTY) {
            step3 = newCount(npc2.id, null);
            return step3;
        }

        Step step = newCount(npc2.id, null);

        // Kind 1 characters go straight into battle and then end the script. With group 0 there is
        // nothing to run and null is returned.
        if (npc2.kind == 1) {
            if (npc2.battleGroup != 0) {
                newReward(step, npc2.battleGroup);
                newLink(step);
                step3 = step;

                return step3;
            }
            step3 = null;

            return step3;
        }

        // A character with a blank title and none of the five features gets no script.
        if (("".equals(npc2.title.trim()))
                && (!Hero.hasTalk(npc2))
                && (!Hero.hasQuests(npc2))
                && (!Hero.hasTeleport(npc2))
                && (!Hero.hasBattle(npc2))
                && (!Hero.hasFunction(npc2))) {
            return null;
        }

        String str = npc2.label;

        String str3 = npc2.title;

        // The intro note is titled with the character's label and shows its title text; the
        // narrowed packedInfo becomes the note's subtype.
        newNote(step, str, (byte) npc2.packedInfo, str3);

        Step step6 = newBlank(step);
        Step step2;

        // Talk entry: a note followed by a sentinel, which ends both the entry and the top menu
        // once the text is dismissed.
        if (Hero.hasTalk(npc2)) {
            step2 = newLabel(step6, npc2.talkLabel);

            newNote(step2, npc2.label, (byte) npc2.packedInfo, npc2.talkText);

            newSentinel(step2);
        }

        // Blank list labels fall back to text 29. The list entry holds a submenu of quests
        // decorated 4 when flagged and 3 otherwise, and it joins the top menu only if at least one
        // quest was added.
        if (Hero.hasQuests(npc2)) {
            if ((npc2.questListLabel == null) || ("".equals(npc2.questListLabel.trim()))) {
                npc2.questListLabel = GameUtils.text(29);
            }

            Step step8 = newItem(npc2.questListLabel, (byte) 1, null);

            Step step10 = newBlank(step8);
            int n4 = 0;

            for (int i = 0; i < npc2.members.size(); ++i) {
                Slot em = (Slot) npc2.members.elementAt(i);
                if (em == null) {
                    continue;
                }
                // An unlocked quest that is already marked is left out, as is any quest whose own
                // first condition fails.
                if ((!em.isLocked) && (Slot.isMarked(em.id))) {
                    continue;
                }

                if (!checkCondition(em.typeA,
                        em.typeB,
                        em.codeA,
                        em.valueA)) {
                    continue;
                }

                // accepted quests whose requirements are met go straight into the top menu
                if ((Slot.isFlagged(em.id)) && (!Slot.isMarked(em.id)) && (Slot.meetsAllRequirements(Slot.findById(em.id), DataLoader.localPlayer))) {
                    buildGroup(step6, npc2, em, (byte) 2);

                    continue;
                }
                buildGroup(step10, npc2, em, (Slot.isFlagged(em.id)) ? (byte) 4 : (byte) 3);

                ++n4;
            }

            newSentinel(step8);

            if (n4 > 0) {
                step6.addChild(step8);
            }
        }

        // Teleport, battle and function entries each need matchesType to pass for their bonus and
        // tier pair. Each entry ends in a sentinel that finishes the top menu after its action.
        if ((Hero.hasTeleport(npc2)) && (matchesType(npc2.bonusB, npc2.tierA))) {
            step2 = newLabel(step6, npc2.teleportLabel);

            Step step8 = new Step(9);
            step8.code = npc2.teleportMap;
            step8.param1 = npc2.teleportX;
            step8.param2 = npc2.teleportY;
            step2.addChild(step8);
            newSentinel(step2);
        }
        if ((Hero.hasBattle(npc2)) && (matchesType(npc2.bonusC, npc2.tierB))) {
            step2 = newLabel(step6,
                    npc2.battleLabel);
            newReward(step2, npc2.battleGroup);
            newSentinel(step2);
        }

        if ((Hero.hasFunction(npc2)) && (matchesType(npc2.bonusD, npc2.tierC))) {
            step2 = newLabel(step6,
                    npc2.functionLabel);

            Step step8 = new Step(40);
            step8.code = npc2.functionCode;
            step2.addChild(step8);

            newSentinel(step2);
        }

        // The closing entry (text 94) leads to an end-of-script node and is added only when the
        // menu already has entries; an empty top menu is instead dropped from the root.
        if ((step6.children != null) && (step6.children.size() > 0)) {
            Step step17 = newLabel(step6,
                    GameUtils.text(94));

            newLink(step17);
        } else {
            step.children.removeElement(step6);
        }
        step3 = step;

        return step3;
    }

    /**
     * Adds a quest as a menu entry under step0, holding the offer from buildItem, the completion
     * from buildSection and the closing note from buildTotal. When isEnabled is false, all three
     * share one separator, and the first block whose conditions pass ends it through its sentinel.
     * Otherwise the offer has its own separator. An end-of-script node comes last.
     */
    private static Step buildGroup(Step step0, Hero npc, Slot em, byte by) {
        String str1 = em.name;

        Step step = newItem(str1, by, null);

        step0.addChild(step);

        Step step2 = newSeparator(step);
        if (!em.isEnabled) {
            buildItem(step2, npc, em);
            buildSection(step2, npc, em);
            buildTotal(step2, npc, em);
        } else {
            buildItem(step2, npc, em);
            Step step3 = newSeparator(step);
            buildSection(step3, npc, em);
            buildTotal(step3, npc, em);
        }
        newLink(step);
        return step;
    }

    /**
     * Builds the offer block, which runs only while the quest is neither flagged nor marked;
     * locked quests test only the flag. Inside a separator, the requirement block holds the
     * quest's own conditions, notes and the accept action, and the unconditional block after it is
     * reached only when those conditions fail.
     */
    private static Step buildItem(Step step0, Hero npc, Slot em) {
        short s = em.id;
        short s2 = em.id;

        Step step;

        if (!em.isLocked) {
            step = newFull((byte) 87, (byte) 1, (byte) 88, (byte) 1, (byte) -1, (byte) -1, (short) 0, (short) 0, (short) -1,
                    (short) 2, s, s2, -1, null);
        } else {
            step = newFull((byte) 87, (byte) 1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (short) 0, (short) -1, (short) -1,
                    (short) 1, s, -1, -1, null);
        }

        step0.addChild(step);

        Step step2 = newSeparator(step);

        byte by4 = -1;

        byte by5 = -1;

        short so4 = -1;

        int n6 = -1;

        byte by6 = -1;

        byte by7 = -1;

        short so5 = -1;

        int n8 = -1;

        byte by8 = -1;

        byte by9 = -1;

        short so6 = -1;

        int n10 = -1;

        // Counts the conditions filled in below and is stored in param3 of the requirement node.
        short so7 = 0;

        // Each of the three optional conditions is copied only when its kind is positive. Unused
        // ones keep kind -1, which checkCondition passes.
        if (em.typeA > 0) {
            by4 = em.typeA;

            by5 = em.typeB;

            so4 = em.codeA;

            n6 = em.valueA;

            ++so7;
        }

        if (em.flagA > 0) {
            by6 = em.flagA;

            by7 = em.flagB;

            so5 = em.codeB;

            n8 = em.valueB;

            ++so7;
        }

        if (em.flagC > 0) {
            by8 = em.flagC;

            by9 = em.flagD;

            so6 = em.codeC;

            n10 = em.valueC;

            ++so7;
        }

        Step required = newFull(by4, by5, by6, by7, by8, by9, so4, so5, so6, so7, n6, n8, n10, null);

        step2.addChild(required);

        String str1 = em.textE;

        newNote(required, npc.label, (byte) npc.packedInfo, str1);

        // For hidden quests, the requirement summary and the bonus summary are added as extra
        // notes, each only when it is not blank.
        if (em.isHidden) {
            Slot em2 = em;
            String str2;

            if (em2 == null) {
                str2 = "--";
            } else {
                StringBuffer sb = new StringBuffer();
                if ((em2.requirementOneLevel > 0)
                        || (em2.requirementTwoLevel > 0)
                        || (em2.requirementThreeLevel > 0)) {
                    sb.append(GameUtils.text(446));

                    sb.append(":");

                    sb.append("\n");
                }

                if (em2.requirementOneLevel > 0) {
                    sb.append(describeCount(em2.requirementOneLevel,
                            em2.requirementOneMinA,
                            em2.requirementOneName));
                }

                if (em2.requirementTwoLevel > 0) {
                    sb.append(describeCount(em2.requirementTwoLevel,
                            em2.requirementTwoMinA,
                            em2.requirementTwoName));
                }

                if (em2.requirementThreeLevel > 0) {
                    sb.append(describeCount(em2.requirementThreeLevel,
                            em2.requirementThreeMinA,
                            em2.requirementThreeName));
                }

                str2 = sb.toString();
            }

            String str3 = str2;

            if ((str2 != null)
                    && (!"".equals(str3.trim()))) {
                newNote(required, npc.label, (byte) npc.packedInfo, str3);
            }

            String str4 = describeBonuses(em);

            if ((str4 != null)
                    && (!"".equals(str4.trim()))) {
                newNote(required, npc.label, (byte) npc.packedInfo, str4);
            }
        }

        // The accept action carries the itemType flags. When isVisible is set, it sits under the
        // text 87 entry of a two-row menu, whose text 86 entry has no children and so just closes
        // the menu; otherwise it runs directly. When isEnabled is false, a popup naming the quest
        // between 《 and 》 follows.
        Step step6 = newAction(itemType, em.id);

        if (em.isVisible) {
            Step step5 = newBlank(required);
            Step step9 = newLabel(step5, GameUtils.text(87));

            step9.addChild(step6);
            if (!em.isEnabled) {
                newText(step9, new StringBuffer()
                        .append(GameUtils.text(440))
                        .append("\u300a")
                        .append(em.name)
                        .append("\u300b")
                        .toString());
            }

            newLabel(step5, GameUtils.text(86));
        } else {
            required.addChild(step6);

            if (!em.isEnabled) {
                newText(required, new StringBuffer()
                        .append(GameUtils.text(440))
                        .append("\u300a")
                        .append(em.name)
                        .append("\u300b")
                        .toString());
            }
        }

        // Ends the requirement block and its separator, so the unconditional block after it is
        // skipped.
        newSentinel(required);

        // shown when the requirements above are not met
        Step step4 = newFull((byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (short) -1, (short) -1,
                (short) -1, (short) 0, -1, -1, -1, null);

        step2.addChild(step4);

        newNote(step4, npc.label, (byte) npc.packedInfo, em.textA);

        newSentinel(step4);

        newSentinel(step);
        return step;

    }

    /**
     * Builds the completion block. The outer node runs while the quest is flagged but not marked,
     * and the inner node when all three requirements are met. The inner node checks free space,
     * removes required items, applies stat changes, grants and hands over items, runs the
     * completing action and ends the script; if requirements fail, textC is shown instead.
     */
    private static Step buildSection(Step step0, Hero npc, Slot em) {
        Step step1 = newFull((byte) 87, (byte) 1, (byte) 88, (byte) 1, (byte) -1, (byte) -1, (short) 1, (short) 0, (short) -1,
                (short) 2, em.id, em.id, -1, null);

        step0.addChild(step1);

        Step step2 = newFull((byte) 84, (byte) 1, (byte) 85, (byte) 1, (byte) 86, (byte) 1, (short) 1, (short) 1, (short) 1,
                (short) 3, em.id, em.id, em.id, null);

        newNote(step2, npc.label, (byte) npc.packedInfo, em.textB);

        int n3 = 0;

        int n4 = 0;

        int[][] arrn = collectPairs(em);

        if ((arrn != null) && (arrn.length > 0)) {
            for (int i3 = 0; i3 < arrn.length; ++i3) {
                int n6 = arrn[i3][1];
                if (n6 > 0) {
                    ++n3;
                } else if (n6 < 0) {
                    ++n4;
                }
            }
        }

        // gained items each need a free slot, all lost items together need one
        int n5 = n3 + ((n4 > 0) ? 1 : 0);

        // Two gained items plus any lost ones need 3 free slots. This block fires when empty slots
        // are at most 2, showing the shortage text and ending the script before anything is
        // changed.
        if (n5 > 0) {
            Step step3 = newFull((byte) 89, (byte) 2, (byte) -1, (byte) -1, (byte) -1, (byte) -1, (short) (n5 - 1), (short) -1,
                    (short) -1, (short) 1, -1, -1, -1, null);
            newText(step3, new StringBuffer().append(GameUtils.text(441)).append(n5).append(GameUtils.text(442)).toString());
            newLink(step3);
            step2.addChild(step3);
        }

        // Requirement levels from 10000 to 59999 get an item change with the negated minimum as
        // count: a minimum of 4 at level 10005 adds a change of -4 for 10005.
        if ((em.requirementOneLevel > 9999)
                && (em.requirementOneLevel <= 59999)) {
            step2.addChild(newHeal((byte) 0, (short) -em.requirementOneMinA, em.requirementOneLevel));
        }

        if ((em.requirementTwoLevel > 9999)
                && (em.requirementTwoLevel <= 59999)) {
            step2.addChild(newHeal((byte) 0, (short) -em.requirementTwoMinA, em.requirementTwoLevel));
        }

        if ((em.requirementThreeLevel > 9999)
                && (em.requirementThreeLevel <= 59999)) {
            step2.addChild(newHeal((byte) 0, (short) -em.requirementThreeMinA, em.requirementThreeLevel));
        }

        // Each stat change (fields 11, 16, 17, 96 and 95) also adds a line to one summary popup
        // placed after them.
        StringBuffer sb = new StringBuffer();

        if (em.powerLimit > 0) {
            step2.addChild(newRange((byte) 11, (byte) 0, (short) 0, (short) em.powerLimit));

            sb.append(new StringBuffer().append(GameUtils.text(443)).append(em.powerLimit).append(GameUtils.text(444)).toString());
        }

        if ((em.rewardA > 0) || (em.rewardB > 0)) {
            if (sb.length() != 0) {
                sb.append("\n");
            }

            if (em.rewardA > 0) {
                step2.addChild(newRange((byte) 16, (byte) 0, (short) 0, em.rewardA));

                sb.append(new StringBuffer().append(GameUtils.text(445)).append(GameUtils.text(398)).append(em.rewardA).append("\n").toString());
            }

            if (em.rewardB > 0) {
                step2.addChild(newRange((byte) 17, (byte) 0, (short) 0, em.rewardB));

                sb.append(new StringBuffer().append(GameUtils.text(445)).append(GameUtils.text(399)).append(em.rewardB).append("\n").toString());
            }
        }

        if (em.offsetA != 0) {
            step2.addChild(newRange((byte) 96, (byte) 0, (short) 0, em.offsetA));

            sb.append(new StringBuffer().append(GameUtils.text(410)).append(em.offsetA > 0 ? "+" : "").append(em.offsetA).append("\n").toString());
        }

        if (em.offsetB != 0) {
            step2.addChild(newRange((byte) 95, (byte) 0, (short) 0, em.offsetB));

            sb.append(new StringBuffer().append(GameUtils.text(412)).append(em.offsetB > 0 ? "+" : "").append(em.offsetB).toString());
        }

        if (sb.length() > 0) {
            newText(step2, sb.toString());
        }

        // Each gained item gets an item change with its positive count and a line in the note that
        // follows.
        if (n3 > 0) {
            String str5 = "";
            if ((arrn != null) && (arrn.length > 0)) {
                for (int i3 = 0; i3 < arrn.length; ++i3) {
                    int n6 = arrn[i3][0];

                    int n9 = arrn[i3][1];
                    if (n9 <= 0) {
                        continue;
                    }

                    str5 = new StringBuffer().append(str5).append(Slot.getLabel(em, n6)).append(" x ").append(n9).append("\n").toString();

                    step2.addChild(newHeal((byte) 0, (short) n9, n6));
                }
            }
            newNote(step2, npc.label, (byte) npc.packedInfo,
                    new StringBuffer().append(GameUtils.text(433)).append(":").append("\n").append(str5).toString());
        }

        // Items to hand over form a submenu whose entries have subtype 5 and the item id in
        // amount, so onItemChosenAt asks for confirmation before running the entry's item change.
        // Counts above 1 are shown with x.
        if (n4 > 0) {
            String str3 = new StringBuffer().append(GameUtils.text(434)).append(":").toString();

            Step step8 = newHeader(str3, null);
            step2.addChild(step8);

            if ((arrn != null) && (arrn.length > 0)) {
                for (int i4 = 0; i4 < arrn.length; ++i4) {
                    int n11 = arrn[i4][0];

                    int n8 = arrn[i4][1];
                    if (n8 >= 0) {
                        continue;
                    }

                    int n13 = -n8;

                    String str2 = Slot.getLabel(em, n11);

                    if (n13 > 1) {
                        str2 = new StringBuffer().append(str2).append(" x ").append(n13).toString();
                    }

                    Step step10 = new Step(3);
                    step10.text = str2;
                    step10.subtype = (byte) 5;
                    step10.amount = n11;
                    step10.children = null;

                    step8.addChild(step10);

                    step10.addChild(newHeal((byte) 0, (short) n13, n11));
                }
            }
        }

        // The completing action carries the headerType flags. The end-of-script node after it
        // means the later children of step1 only run when step2's requirements fail.
        step2.addChild(newAction(headerType, em.id));

        newLink(step2);

        step1.addChild(step2);

        newNote(step1, npc.label, (byte) npc.packedInfo, em.textC);

        newSentinel(step1);
        return step1;
    }

    /**
     * Shows textD while the quest is marked, then ends its separator through the sentinel.
     */
    private static Step buildTotal(Step step0, Hero npc, Slot em) {
        Step step = newFull((byte) 88,
                (byte) 1,
                (byte) -1,
                (byte) -1,
                (byte) -1,
                (byte) -1,
                (short) 1,
                (short) -1,
                (short) -1,
                (short) 1, em.id, -1, -1, null);
        step0.addChild(step);

        newNote(step, npc.label, (byte) npc.packedInfo, em.textD);
        newSentinel(step);
        return step;
    }

    /**
     * Attaches a type 27 sequence. Sentinels inside its conditional children end it early, before
     * later siblings run.
     */
    private static Step newSeparator(Step step0) {
        Step step = new Step(27);
        step.children = null;
        step0.addChild(step);
        return step;
    }

    /**
     * Attaches a type 28 node. It must sit at least two levels deep, since processing it writes to
     * its parent and grandparent.
     */
    private static Step newSentinel(Step step0) {
        Step step = new Step(28);
        step0.addChild(step);
        return step;
    }

    /**
     * Attaches a type 24 node, which ends the whole script when reached.
     */
    private static Step newLink(Step step0) {
        Step step = new Step(24);
        step0.addChild(step);
        return step;
    }

    /**
     * Attaches a plain menu entry with subtype 0 and no decoration.
     */
    private static Step newLabel(Step step0, String str0) {
        Step step = newItem(str0, (byte) 0, null);
        step0.addChild(step);
        return step;
    }

    /**
     * Attaches a menu node with empty header text, so its rows get no second string.
     */
    private static Step newBlank(Step step0) {
        Step step = newHeader("", null);
        step0.addChild(step);
        return step;
    }

    /**
     * Attaches a popup node showing str0 under title text 431.
     */
    private static Step newText(Step step0, String str0) {
        Step step = new Step(26);
        step.subtype = 0;
        step.text = str0;
        step0.addChild(step);
        return step;
    }

    /**
     * Attaches a note dialog titled str0 with body str1. A null or blank str1 makes the note
     * finish without showing.
     */
    private static Step newNote(Step step0, String str0, byte by, String str1) {
        Step step = new Step(1);
        step.subtype = by;
        step.mode = 0;
        step.mode2 = 0;
        step.text = str1;
        step.title = str0;
        step0.addChild(step);
        return step;
    }

    /**
     * Attaches a battle node for group so; a group of 0 or less picks a random group from
     * DataLoader.indexTable when run.
     */
    private static Step newReward(Step step0, short so) {
        Step step = new Step(31);
        step.code = so;
        step.children = null;
        step0.addChild(step);
        return step;
    }

    /**
     * Formats one requirement line. Level 4001 compares against n3, and 4002 against n3 times 100,
     * so 5 becomes >500. Otherwise, the ranges 1–3999, 5000–9999 and 10000–59999 pick a prefix,
     * other levels show text 328 with the level, and a positive n3 adds x n3.
     */
    private static String describeCount(int n2, int n3, String str0) {
        if (n2 == 4001) {
            return new StringBuffer().append(GameUtils.text(410)).append(">").append(n3).append("\n").toString();
        }
        if (n2 == 4002) {
            return new StringBuffer().append(GameUtils.text(412)).append(">").append(n3 * 100).append("\n").toString();
        }
        StringBuffer sb = new StringBuffer();
        String str = "";
        if ((n2 >= 1) && (n2 <= 3999)) {
            str = GameUtils.text(437);
        } else if ((n2 >= 5000) && (n2 <= 9999)) {
            str = GameUtils.text(438);
        } else if ((n2 >= 10000) && (n2 <= 59999)) {
            str = GameUtils.text(439);
        } else {
            str = new StringBuffer().append(GameUtils.text(328)).append("--").append(n2).toString();
        }
        sb.append(str).append(" ").append(str0).append(n3 > 0 ? new StringBuffer().append(" x ").append(n3).toString() : "").append("\n");

        return sb.toString();
    }

    /**
     * Summarises a quest's rewards: stat rewards first, then gained items, then lost items under
     * text 436. The text 435 heading is inserted at the front only when a stat reward or a gained
     * item exists, so a summary with only lost items has no heading. A null quest yields --.
     */
    static String describeBonuses(Slot em) {
        if (em == null) {
            return "--";
        }
        StringBuffer sb = new StringBuffer();

        if (em.powerLimit > 0) {
            String str1 = GameUtils.localizedAt(11);
            sb.append(new StringBuffer().append(str1).append(":").append(em.powerLimit).toString());

            sb.append("\n");
        }

        if (em.rewardA > 0) {
            String str1 = GameUtils.text(398);
            sb.append(new StringBuffer().append(str1).append(":").append(em.rewardA).toString());

            sb.append("\n");
        }

        if (em.rewardB > 0) {
            String str1 = GameUtils.text(399);
            sb.append(new StringBuffer().append(str1).append(":").append(em.rewardB).toString());

            sb.append("\n");
        }

        int[][] arrn = collectPairs(em);
        int n2 = 0;
        int n3 = 0;
        if ((arrn != null) && (arrn.length > 0)) {
            for (int i2 = 0; i2 < arrn.length; ++i2) {
                int n4 = arrn[i2][0];
                int n5 = arrn[i2][1];
                if ((n4 > 0) && (n5 > 0)) {
                    ++n2;
                    sb.append(new StringBuffer().append(Slot.getLabel(em, n4)).append(" x ").append(n5).append("\n").toString());
                }
                if ((n4 <= 0) || (n5 >= 0)) {
                    continue;
                }
                ++n3;
            }
            if (n3 > 0) {
                sb.append("\n");
                String str1 = GameUtils.text(436);
                sb.append(new StringBuffer().append(str1).append(":").toString());

                sb.append("\n");

                for (int i2 = 0; i2 < arrn.length; ++i2) {
                    int n6 = arrn[i2][0];
                    int n7 = arrn[i2][1];
                    if (n6 <= 0) {
                        continue;
                    }
                    if (n7 >= 0) {
                        continue;
                    }
                    sb.append(Slot.getLabel(em, n6)).append(" x ").append(-n7).append("\n");
                }
            }
        }
        if ((em.powerLimit > 0) || (em.rewardA > 0) || (em.rewardB > 0) || (n2 > 0)) {
            sb.insert(0, new StringBuffer().append(GameUtils.text(435)).append(":").append("\n").toString());
        }
        return sb.toString();
    }

    /**
     * Returns (item, count) pairs for those of the four item slots whose level is positive, in
     * slot order and trimmed to their number; a positive count is gained and a negative one lost.
     * With only slots one and three set, the result has 2 rows.
     */
    private static int[][] collectPairs(Slot em) {
        if (em == null) {
            return null;
        }

        int[][] arrn = new int[4][];
        int n2 = 0;
        if (em.labelOneLevel > 0) {
            arrn[n2++] = new int[]{em.labelOneLevel, em.flagE};
        }
        if (em.levelTwo > 0) {
            arrn[n2++] = new int[]{em.levelTwo, em.flagF};
        }
        if (em.levelThree > 0) {
            arrn[n2++] = new int[]{em.levelThree, em.flagG};
        }
        if (em.levelFour > 0) {
            arrn[n2++] = new int[]{em.levelFour, em.flagH};
        }

        int[][] arrn2 = new int[n2][];
        System.arraycopy(arrn, 0, arrn2, 0, n2);

        return arrn2;
    }

    /**
     * An id of 0 places no restriction; otherwise the slot's flags must equal by exactly.
     */
    private static boolean matchesType(short so, byte by) {
        if (so == 0) {
            return true;
        }
        if (Slot.getFlags(so) == by) {
            return true;
        }
        return false;
    }
}
