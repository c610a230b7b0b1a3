/*
 * Runs the battle round and its animation as two small state handlers. Each takes a state code (1
 * sets up, 2 updates per tick, 4 paints) and returns the next state code, or 0 when none is
 * chosen. doBattleExe state 1 makes sure the player has a plan for the current round, then
 * advances the round into pendingItems. doBattleAnim state 1 groups those items by side and queues
 * them on the scene. Its state 2 waits for the scene to finish and then picks the next state.
 * findActiveSlot finds the first eligible actor on one side of the scene.
 */
package game;

import app.ui.Widget;
import app.ui.WidgetListener;
import battle.BattleScene;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// This file is part 7 of 11 of the GameCanvas class. It covers the battle
// execution and animation steps, the check for a planned battle action,
// and the lookup of an active slot.
// Members used here and declared in other parts:
//   private static boolean isFormShowing()
//   private static void showMessage(String s1)
//   private void removeLayer(Widget widget)
public final class GameCanvas extends Canvas
        implements WidgetListener, Runnable, CommandListener {

	public static String serverUrl = "http://203.0.113.60:9090/m/h?";
	private static Command command = null;
	private static byte battleMode = -1;
	private Graphics graphics;
	/** 保存未执行的战斗回合数据 */
	public static Vector pendingItems;
	/** 战斗 */
	public static Battle battle = null;
	/** 战斗动画 */
	private static BattleScene battleAni = null;
	/** 动画循环次数 */
	private int ani_frame = -1;
	
	/**
	 * Only state 2 returns a non-zero code, 24.
	 */
	private int doBattleExe(int state) {
		int nextState = 0;
		switch (state) {

		case 1:
			Battle bt = battle;
			Actor monster = GameContext.player;
			// 检查本方在当前回合是否已有计划
			int ret;
			// The labeled block sets ret to 1 when plans[round] holds a plan whose kind is the
			// player's monsterKind, 0 when it holds none, -2 when round is out of range, and -3
			// when plans or the player is missing; break hasPlan leaves as soon as a match is
			// found, so ret = 0 is skipped.
			hasPlan: {
				if ( bt.plans == null ) {
					FP.log("Battle.hasPlan : planList == null");
					ret = -3;
				} else if ( monster == null ) {
					FP.log("Battle.hasPlan : myPlayer ==null");
					ret = -3;
				} else if ( bt.round >= 0 && bt.round < bt.plans.length ) {
					Portal[] acts = bt.plans[bt.round];
					if ( acts != null ) {
						for (int i=0;i<acts.length;++i ) {
							Portal plan = acts[i];
							if ( plan != null && plan.kind == monster.monsterKind ) {
								ret = 1;
								break hasPlan;
							}
						}
					}
					ret = 0;
				} else {
					FP.log("Battle.hasPlan : Invalid value of round. round=" + bt.round);
					ret = -2;
				}
			}

			// Runs for every result other than 1, including the error codes -2 and -3. If the
			// player has no plan this round, a default plan against the first living front slot of
			// side 1 is set. The default plan is skipped when monster is null.
			if (ret != 1 && monster != null) {
				// The default plan is a one-element array: a pair op from the player's kind to the
				// first living front position of side 1.
				byte fid = battle.firstAliveFrontPos(1);
				Portal rival = Portal.newPairOp(monster.monsterKind,
						fid);

				Portal[] his;
				his = new Portal[]{rival}; 
				battle.setPlan(his);
			}
			// advanceRound runs whatever ret was, and its result waits in pendingItems for
			// doBattleAnim state 1.
			pendingItems = battle.advanceRound();
			break;
		case 2:
			nextState = 24;
			break;
		case 4:
			// Paint errors are logged rather than thrown out of the handler.
			try {
				if (battleAni != null)
					battleAni.paint(graphics);
			} catch (Exception et) {
				FP.log("doBattleExe: e=" + et);
			}
			break;
		}
		return nextState;
	}

	private int doBattleAnim(int state) {
		int nextState = 0;

		switch (state) {
		case 1:
			if (battleAni != null) {
				Vector his = pendingItems;
				Vector list = null;

				if (his == null) {
					FP.log("sortPlanListBySpeed:planList is null");
					list = null;
				} else {
					// Builds a Vector of groups. A type-70 item is side 0 when kind < 10, else
					// side 1, and it opens a new group whenever its side differs from the previous
					// type-70 item. Each type-70 item also pulls the next flag items into its
					// group, whatever their type. Type-71 items join the current group. Items of
					// other types are dropped. For example, type-70 kinds 2, 3, 12 with flag 0
					// give the groups [2, 3] and [12].
					Vector result = new Vector();
					Vector sameSideCmds = null;
					int direction = -1;
					for ( Enumeration iter=his.elements(); iter.hasMoreElements(); ) {
						// 依次遍历计划列表（planList）、将不同方的Cmd的数组分别确保在不同的组数组里
						Portal obj = (Portal) iter.nextElement();
						if ( obj == null ) {
							continue;
						}
						switch ( obj.type ) {
						case 70:
						{
							int side = obj.kind < 10 ? 0 : 1;
							if ( direction == -1 ) {
								direction = side;
								sameSideCmds = new Vector();
								result.addElement(sameSideCmds);
							}
							if ( direction == side ) {
								sameSideCmds.addElement(obj);
								direction = side;
								for ( int i=0; i < obj.flag && iter.hasMoreElements(); ++i) {
									sameSideCmds.addElement((Portal) iter.nextElement());
								}
							} else {
								sameSideCmds = new Vector();
								result.addElement(sameSideCmds);
								sameSideCmds.addElement(obj);
								direction = side;
								for ( int i=0; i < obj.flag && iter.hasMoreElements(); ++i) {
									sameSideCmds.addElement((Portal) iter.nextElement());
								}
							}
							break;
						}
						case 71:
							if ( sameSideCmds == null ) {
								sameSideCmds = new Vector();
								result.addElement(sameSideCmds);
							}
							sameSideCmds.addElement(obj);
							break;
						}
					}
					list = result;
				}

				// Cleared so the same round is not queued twice.
				pendingItems = null;
				battleAni.setActionQueue(list);
				battleAni.setShowOverlay(false);
			}
			if ( isFormShowing() ) {
				showMessage(FP.getText(987));
			} else {
				setDisplay(this);
			}
			// -1 marks the end countdown as not yet started.
			ani_frame = -1;
			break;
		case 2:
			if (battle == null) {
				FP.log("BattleAnim: Battle == null");

			} else {
				if (battleAni != null) {
					battleAni.update();
				} else {
					FP.log("BattleAnim: battleAni == null");
				}

				// The finish check is skipped while battleAni is not set.
				if (battleAni != null && battleAni.isFinished()) {
					if (battle.battleState == 5) {
						nextState = battle.mode == 0 ? 22 : 21;
					} else if (ani_frame == 0) {
						nextState = 25;
					} else {
						if (ani_frame == -1) {
							ani_frame = 20;
							battleAni.setShowTurnCount(false);
						}
						ani_frame--;
					}
				}

			}
			break;

		case 4:
			try {
				if (battleAni != null)
					battleAni.paint(graphics);
			} catch (Exception et) {
				FP.log("doBattleAnim: e=" + et);
			}
			// The turn banner shows only while the countdown is above zero.
			if ( this.ani_frame > 0 ) {
				HudRenderer.drawTurnBanner(graphics, battle.battleState, Battle.getSide(GameContext.player));
			}
			break;
		}

		return nextState;
	}

	/**
	 * 寻找要进行的动作目标
	 * 
	 * @param damageFlag
	 *            1 或 2，决定在哪一方中寻找
	 * @return 目标的位置，找不到时返回搜索范围的起点
	 */
	private static int findActiveSlot(int damageFlag) {
		// Without a scene, slot 0 is returned.
		if ( GameCanvas.battleAni == null ) return 0;
		byte kind = 0;
		if ( GameContext.player != null) kind = GameContext.player.monsterKind;
		int i = 0;
		int end = 19;
		// Flag 1 scans the player's own side (0..9 when isPlayerSide(kind), else 10..19), and flag
		// 2 scans the other side. Any other value scans 0..19. With no player, kind stays 0.
		switch (damageFlag) {
		case 1:
			if ( BattleScene.isPlayerSide(kind) ) {
				i = 0;
				end = i+9;
			} else {
				i = 10;
				end = i+9;
			}
			break;
		case 2:
			if ( BattleScene.isPlayerSide(kind) ) {
				i = 10;
				end = i+9;
			} else {
				i = 0;
				end = i+9;
			}
			break;
		}
		for ( int slot = i; slot <= end; ++slot ) {
			Actor p = GameCanvas.battleAni.getActor(slot);
			// An actor qualifies when attribute 0 is positive and hasFlag2(1) is false. If none
			// qualifies, the start of the range is returned.
			if ( p != null && p.getAttribute((byte) 0) > 0 && !p.hasFlag2(1)) {
				return slot;
			}
		}
		return i;
	}

    public final void onSelect(Widget widget) {
        removeLayer(widget);
    }
}
