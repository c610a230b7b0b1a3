package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// This file is an excerpt of the class GameCanvas. It covers how menu commands are turned into queued
// actions and how the result is shown or sent on. The members used here that are declared elsewhere are:
//   private void showMessage(String, String, boolean)
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener
{
    private static Vector pageList;
    private static BattleScene activeDialog2;
    public static BattleState catalog;
    private static int focusIndex2 = -1;
    private int historyIndex = 0;
    private byte lastSkillSlot = 0;
    public static String pendingText = null;
    public static Vector messages = new Vector();
    public static int pageIndex2 = 0;
    private static String hint;
    private byte cursorMode = 0;
    private static byte keyMode;
    private static Graphics screenGraphics;

    /**
     * Turns a menu command's text into an Command2 and runs or defers it. Returns 0 when
     * nothing ran or another choice is pending, 26 after running, and 23 when deferred. A null or
     * unmatched command returns 0.
     */
    private int handleCommand(String cmd) {
        if (cmd == null) {
            return 0;
        }
        Unit capturePlayer = DataLoader.localPlayer;
        // In keyMode 3 the command is for the partner, and pageList is kept so the partner's
        // action joins the player's action queued earlier. In any other mode the list starts
        // empty.
        if (GameCanvas.keyMode == 3) {
            capturePlayer = (Unit)DataLoader.localPlayer.twin;
        }
        else {
            GameCanvas.pageList.removeAllElements();
        }
        Command2 queue = null;
        if (cmd.equals(GameUtils.text(9))) {
            queue = Command2.newMoveInOp(capturePlayer.kind2, (byte)this.historyIndex);
        }
        else if (cmd.equals(GameUtils.text(10))) {
            queue = Command2.newDataOp(capturePlayer.kind2);
        }
        else if (cmd.equals(GameUtils.text(11))) {
            queue = Command2.newTimeOp(capturePlayer.kind2, (byte)this.historyIndex, this.lastSkillSlot);
        }
        else if (cmd.equals(GameUtils.text(12))) {
            final byte slot = (byte)this.historyIndex;
            final Ability skill;
            if ((skill = capturePlayer.getEquipAt(this.cursorMode)) != null) {
                final byte ownerId = capturePlayer.kind2;
                final byte k2;
                // The action is queued only if the skill accepts the key bytes for this owner and
                // slot. If the check fails, queue stays null and nothing runs.
                if (skill.anyActive(GameCanvas.catalog.units, TurnPlanner.slotsFor(k2 = TurnPlanner.slotFor(ownerId, slot, skill)))) {
                    queue = Command2.newFlagsOp(ownerId, k2, this.cursorMode);
                }
            }
        }
        else if (cmd.equals(GameUtils.text(13))) {
            queue = Command2.newPlayerOp(capturePlayer.kind2);
        }
        else if (cmd.equals(GameUtils.text(14))) {
            final BattleScene battleScene = GameCanvas.activeDialog2;
            final byte index = (byte)this.historyIndex;
            String trpInfos;
            // Only slots 0 to 19 are looked up. Any other index shows nothing.
            if (index < 0 || index >= 20) {
                trpInfos = null;
            }
            else {
                final Unit pet;
                if ((pet = BattleScene.petAt(index)) == null) {
                    trpInfos = null;
                }
                else {
                    final TurnPlanner catalog2;
                    if ((catalog2 = GameCanvas.catalog) == null) {
                        trpInfos = null;
                    }
                    else {
                        final short[] values = catalog2.topSkills(index, (byte)0);
                        final short[] values2 = catalog2.topSkills(index, (byte)1);
                        final StringBuffer sb = new StringBuffer();
                        sb.append(ColoredText.wrapColor(pet.name, 16768550));
                        sb.append("\n");
                        String pet1Hp = String.valueOf(pet.getStat((byte)0));
                        String pet1MaxHp = String.valueOf(pet.getStat((byte)2));
                        // With hideStats set to 1, a value of 30000 or more is shown as "????",
                        // for example 30000/45000 becomes ????/????.
                        if (pet.hideStats == 1) {
                            if (pet.getStat((byte)0) >= 30000) {
                                pet1Hp = "????";
                            }
                            if (pet.getStat((byte)2) >= 30000) {
                                pet1MaxHp = "????";
                            }
                        }
                        sb.append(String.valueOf(GameUtils.text(280)) + ": " + pet1Hp + "/" + pet1MaxHp);
                        sb.append("\n");
                        sb.append(String.valueOf(GameUtils.text(282)) + ": " + pet.getStat((byte)1) + "/" + pet.getStat((byte)3));
                        sb.append("\n");
                        sb.append(GameUtils.text(14));
                        sb.append(":");
                        sb.append("\n");
                        // Stays true only if every entry in both lists is zero. Zero entries are
                        // skipped, and the fallback text 396 is appended instead.
                        boolean b = true;
                        if (values.length > 0) {
                            for (int j = 0; j < values.length; ++j) {
                                if (values[j] != 0) {
                                    b = false;
                                    sb.append(ColoredText.wrapColor(GameUtils.flagName(values[j]), 65535));
                                    sb.append("\n");
                                }
                            }
                        }
                        if (values2.length > 0) {
                            for (int k = 0; k < values2.length; ++k) {
                                if (values2[k] != 0) {
                                    b = false;
                                    sb.append(ColoredText.wrapColor(GameUtils.flagName(values2[k]), 16711680));
                                    sb.append("\n");
                                }
                            }
                        }
                        if (b) {
                            sb.append(GameUtils.text(396));
                        }
                        trpInfos = sb.toString();
                    }
                }
            }
            if (trpInfos != null) {
                this.showMessage(cmd, trpInfos, false);
            }
        }
        if (queue != null) {
            // Returns before pageList gets the new queue, so the action is dropped.
            if (GameCanvas.catalog == null) {
                return 0;
            }
            // Phase 1 defers running. In any other phase the queued actions run at once and the
            // method returns 26 instead of 23.
            final boolean b2 = GameCanvas.catalog.mode != 1;
            if (GameCanvas.activeDialog2 != null) {
                GameCanvas.activeDialog2.cursorVisible = false;
            }
            GameCanvas.hint = null;
            final Unit partner;
            final boolean hasNeighbor = (partner = (Unit)DataLoader.localPlayer.twin) != null && GameCanvas.activeDialog2.hasNeighbor && partner.canAct();
            Command2 queue2 = null;
            // The partner's action is built automatically only in keyMode 1, and only when the
            // partner can act and flag 268435456 is unset. Otherwise a usable partner moves
            // keyMode to 2 and returns 0, so the partner's command is chosen next.
            if (GameCanvas.keyMode == 1 && hasNeighbor && !GameState.hasFlag(268435456)) {
                queue2 = GameCanvas.catalog.chooseAction(partner);
            }
            // The player's action is always placed before the partner's, so runQueue receives them
            // in that order.
            GameCanvas.pageList.addElement(queue);
            if (queue2 != null) {
                GameCanvas.pageList.addElement(queue2);
            }
            if (b2) {
                // runQueue takes an array, so the Vector is copied in its current order.
                final Command2[] array = new Command2[GameCanvas.pageList.size()];
                for (int l = 0; l < GameCanvas.pageList.size(); ++l) {
                    array[l] = (Command2)GameCanvas.pageList.elementAt(l);
                }
                GameCanvas.catalog.setActions(array);
                if (queue2 != null) {
                    return 26;
                }
                if (GameCanvas.keyMode == 3) {
                    return 26;
                }
                if (GameCanvas.keyMode == 1) {
                    if (hasNeighbor) {
                        GameCanvas.keyMode = 2;
                        return 0;
                    }
                    return 26;
                }
            }
            else {
                if (queue2 != null) {
                    this.notifyItemUsed();
                    return 23;
                }
                if (GameCanvas.keyMode == 3) {
                    this.notifyItemUsed();
                    return 23;
                }
                if (GameCanvas.keyMode == 1) {
                    if (hasNeighbor) {
                        GameCanvas.keyMode = 2;
                        return 0;
                    }
                    this.notifyItemUsed();
                    return 23;
                }
            }
        }
        return 0;
    }

    // Sends the last skill slot on once if any queued action has type 56.
    private void notifyItemUsed() {
        if (GameCanvas.pageList == null) {
            return;
        }
        for (int i = 0; i < GameCanvas.pageList.size(); ++i) {
            Command2 queue;
            // Returns on the first match, so two type 56 actions still send only once.
            if ((queue = (Command2)GameCanvas.pageList.elementAt(i)).type == 56) {
                DataLoader.getItemTable().removeFromSlot((short)this.lastSkillSlot, 1);
                return;
            }
        }
    }
}
