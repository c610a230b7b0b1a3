/*
 * Builds and runs NPC conversation scripts as a tree of GameEvent nodes. createMissionEvent turns
 * an Npc and its missions into a tree of messages, choice menus, condition checks, mission
 * updates, bag and attribute changes, map jumps, battles and service calls. The caller stores the
 * root in current and polls getStatus, which advances the tree by one execute pass per call; each
 * node keeps its own step, subIndex and state, so a script runs over many frames. Dialogs and
 * menus go on the game canvas with the node as listener, and onSelect or onSelectValue resume the
 * node when the player answers. If/else chains come from check nodes, end nodes that finish their
 * parent and grandparent, and marker nodes that finish the whole running script.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import app.ui.ListWindow;
import app.ui.MenuPanel;
import app.ui.Widget;
import app.ui.WidgetListener;
import mi.MainMidlet;

/**
 * Listens to its own dialogs and menus; the widget callbacks below are what move a waiting message
 * or choice node forward.
 */
public final class GameEvent implements WidgetListener {
	/**
	 * Root of the script being run; getStatus drives it, and marker, jump, battle and
	 * mission-limit nodes finish it directly to stop the whole script.
	 */
	public static GameEvent current;
	// mission operations handed to the set-mission events built below
	private static byte DEFAULT_TYPE = 9;
	private static byte DEFAULT_CHECK_TYPE = 6;
	/**
	 * Node kind chosen by the switch in execute; the other fields are generic slots whose meaning
	 * depends on it, for example kind is the menu style of a type 3 option, the mission operation
	 * of a type 12 node and the attribute of a type 15 node.
	 */
	private int type = -1;
	private int target = -1;
	/**
	 * Type 2 keeps the picked option index here while its confirmation list is open, type 43 keeps
	 * 1 or 0 for its bag test, and type 16 reads it as its second condition id.
	 */
	private int choice = -1;
	private int choiceTarget = -1;
	/**
	 * Mission id for type 12, fight id for type 31, service id for type 40, map id for type 9,
	 * item count for types 36 and 43, and first condition value for type 16.
	 */
	private short param = -1;
	private short mapX = -1;
	private short mapY = -1;
	private short mapZ = -1;
	private byte kind = -1;
	private byte subKind = -1;
	private byte arg3 = -1;
	private byte arg4 = -1;
	private byte arg5 = -1;
	private byte arg6 = -1;
	private String text = null;
	private String title = null;
	/**
	 * Set by addSubEvent; an end node (type 28) reaches through it to stop its parent and
	 * grandparent.
	 */
	private GameEvent parent = null;
	/**
	 * Child nodes; their order is the run order for sequential nodes and the option order for
	 * choice menus.
	 */
	private Vector subEvents = null;
	private MonsterModel player = null;
	/**
	 * Progress within the node's own protocol, such as dialog shown or menu answered; its meaning
	 * differs per type.
	 */
	private int step = 0;
	/**
	 * Index of the child being run by executeAllSubEvents; it only moves forward.
	 */
	private int subIndex = 0;
	// becomes 1 once the event has finished
	private int state = 2;
	/**
	 * Choice list shown by a type 2 node, replaced by a three-entry confirmation list of kind 72
	 * when a kind 5 option is picked.
	 */
	private ListWindow menu;
	/**
	 * Alert or message panel of a type 1, 26 or 40 node; it only matters while the node waits for
	 * onSelect.
	 */
	private MenuPanel dialog;

	private GameEvent(int type) { this.type = type; }

	/**
	 * Returns 0 when no script is set, 2 once the root has finished and 1 while it still runs.
	 * Each call also advances the tree by one pass, so it must be polled for the script to make
	 * progress; current stays set after 2 is returned.
	 */
	public static int getStatus()
	{
		if (current == null) return 0;
		current.execute();
		if (current.isFinished()) return 2;
		return 1;
	}

	/**
	 * Advances this node by one pass and returns; nodes that wait for the player or for children
	 * return with state unchanged and are called again on the next poll. Most one-shot nodes set
	 * state to 1 before acting, so a repeated call does nothing.
	 */
	private void execute()
	{
		// A finished node is inert, which is what lets end and marker nodes cut off the rest of a
		// running sequence.
		if (this.state == 1) return;
		switch (this.type)
		{
			// Message node: a null text is logged and a blank one finishes at once; otherwise step
			// 0 shows an alert and the node then waits until onSelect or onSelectValue sets state
			// to 1.
			case 1:
				if (this.text == null) {
					GameText.log("execute ShowText text is null");
					this.state = 1;
					return;
				}
				if ("".equals(this.text.trim())) {
					this.state = 1;
					return;
				}
				if (this.step == 0) {
					this.dialog = MenuPanel.createAlert(this.title, this.text);
					if (this.dialog != null) {
						this.dialog.setListener(this);
						MainMidlet.gameCanvas.replaceLayer(this.dialog);
					}
					this.step += 1;
				}
				return;
			// Choice menu node; showChoiceMenu runs its three steps.
			case 2:
				showChoiceMenu();
				return;
			// Does nothing when run; a menu instead adopts this option's children when it is
			// picked.
			case 3:
				return;
			// Sequential groups that finish once every child has finished in order.
			case 4:
			case 18:
			case 19:
			case 20:
			{
				boolean done = executeAllSubEvents();
				if (done) this.state = 1;
				return;
			}
			case 6:
				this.state = 1;
				return;
			// Map jump: stops both this node and the whole script, then queues a request built
			// from mapX, mapY, the player id and the map id in param, and switches the canvas
			// focus to 11.
			case 9:
			{
				this.state = 1;
				if (current != null) current.state = 1;
				PlayerInfo myPlayer = GameWorld.player;
				if (myPlayer == null) {
					GameText.log("Event jump map, myPlayer is null");
				}
				else
				{
					Control op = Control.newAlterOp((byte)this.mapX, (byte)this.mapY, myPlayer.playerId, this.param);
					Control.queue.addElement(op);

					GameCanvas.focusIndex = 11;
				}
				return;
			}
			// Mission update with the operation bits in kind and the mission id in param. When bit
			// 0x2 is set and five or more missions are active, a page is shown and the whole
			// script stops instead; the accept operation 6 has that bit, while the finish
			// operation 9 does not.
			case 12:
			{
				this.state = 1;
				short missionId = this.param;
				byte event = this.kind;
				if (((event & 0x2) == 2) && (Mission.countActive() >= 5)) {
					MainMidlet.gameCanvas.openPage(GameText.get(386), GameText.get(549), false);
					if (current != null) current.state = 1;
					return;
				}
				// The mission state changes locally first, then an alert op with code 82 carries
				// the same operation and id.
				Mission.applyState(event, missionId);
				PlayerInfo myplayer = GameWorld.player;
				if (myplayer == null) {
					GameText.log("Set mission, myplayer is null");
				} else {
					Control op = Control.newAlterOp((byte)82, missionId, myplayer.playerId, event);
					Control.alertList.addElement(op);
				}
				return;
			}
			// Attribute change on the player: kind is the attribute and mapX the signed amount,
			// and only subKind 0 is acted on.
			case 15:
			{
				this.state = 1;
				if (this.player == null) {
					this.player = GameWorld.player;
					if (this.player == null) return;
				}
				int playerId = this.player.playerId;
				byte a = this.subKind;
				byte type = this.kind;
				short amount = this.mapX;
				if (a != 0) {
					return;
				}

				// For attribute 11 a gain larger than the gap up to attribute 80 sets
				// GameWorld.isSaving; for example 30 current, 100 maximum and an amount of 80 give
				// a gap of 70, so the flag is set.
				if ((type == 11) && (amount > 0)) {
					int curHp = this.player.getAttribute((byte)11);
					int maxHp = this.player.getAttribute((byte)80);
					int lost = maxHp - curHp;
					if (amount > lost) GameWorld.isSaving = true;
				}
				// The value is applied locally and also reported through an alert op with the same
				// attribute and amount.
				this.player.addValue(type, amount);

				Control op = Control.newAlterOp(type, (short)-1, playerId, amount);
				Control.alertList.addElement(op);
				return;
			}
			// Check node: up to three (condition, operator, value, id) tuples are tested through
			// matchesCondition. If any fails the node finishes without touching its children,
			// which lets the next sibling act as an else branch; if all pass, its children run in
			// order.
			case 16:
			{
				byte ke = this.kind;
				byte se = this.subKind;
				byte ce = this.arg3;
				byte ci = this.arg4;
				byte po = this.arg5;
				byte vl = this.arg6;
				short s1 = this.param;
				short s2 = this.mapX;
				short itemId = this.mapY;
				// The ids come from target, choice and choiceTarget; the local mapZ here is the
				// second id, not the mapZ field.
				int extraParam = this.target;
				int mapZ = this.choice;
				int extra2 = this.choiceTarget;
				switch (this.step)
				{
					case 0:
						boolean ok1 = matchesCondition(ke, se, s1, extraParam);
						if (!ok1) {
							this.state = 1;
						}
						else
						{
							boolean ok2 = matchesCondition(ce, ci, s2, mapZ);
							if (!ok2) {
								this.state = 1;
							}
							else
							{
								boolean ok3 = matchesCondition(po, vl, itemId, extra2);
								if (!ok3) {
									this.state = 1;
								} else {
									// Moving to step 1 here means the children start on the next
									// poll, not in this one.
									this.step = 1;
								}
							}
						}
						return;
					case 1:
						boolean done = executeAllSubEvents();
						if (done) this.state = 1;
						return;
				}
				return;
			}
			// Parallel group: every child is run on each call and the node finishes once all
			// report finished; children already finished return at once from execute.
			case 17:
			{
				GameEvent sub;
				switch (this.step) {
				case 0:
					if ((this.subEvents == null) || (this.subEvents.size() == 0)) {
						this.state = 1;
						return;
					}
					for (int i = 0; i < this.subEvents.size(); i++) {
						sub = (GameEvent)this.subEvents.elementAt(i);
						sub.execute();
					}

					for (int j = 0; j < this.subEvents.size(); j++) {
						sub = (GameEvent)this.subEvents.elementAt(j);
						if (!sub.isFinished()) {
							return;
						}
					}
					this.state = 1;
					this.step += 1;
				}

				return;
			}
			// Marker node: stops itself and the whole running script, so whatever follows it
			// anywhere in the tree is skipped.
			case 24:
				this.state = 1;
				if (current != null) current.state = 1;
				return;
			// Does nothing and does not finish by itself here.
			case 25:
				return;
			// Text node: shows a message panel titled with text 550 once and then waits for the
			// player like a message node.
			case 26:
				if (this.step == 0) {
					this.dialog = MenuPanel.createMessage(GameText.get(550), this.text, -1);
					if (this.dialog != null) {
						this.dialog.setListener(this);
						MainMidlet.gameCanvas.replaceLayer(this.dialog);
					}
					this.step += 1;
				}
				return;
			// Plain sequential group made by createEmptyGroupEvent; an end child stops it early.
			case 27:
			{
				boolean done = executeAllSubEvents();
				if (done) this.state = 1;
				return;
			}
			// End node: finishing the parent and grandparent ends the enclosing check and the
			// group holding it, so it expects both to exist. For example, when an offer check
			// passes and reaches its end, the surrounding group finishes too and its later sibling
			// checks are skipped.
			case 28:
				this.state = 1;
				this.parent.state = 1; this.parent.parent.state = 1;
				return;
			// Battle node: stops the whole script, and a follower player gets nothing more.
			// Otherwise the canvas focus becomes 20 when the player has a group, or 27 after a
			// short op with code -5 is queued.
			case 31:
			{
				this.state = 1;
				if (current != null) current.state = 1;
				PlayerInfo p = GameWorld.player;
				if (p == null) {
					GameText.log("Event.exceteBattle() World.myPlayer is null!!!");
				} else {
					if (!p.isFollower()) {
						short fightId = this.param;

						// A non-positive fight id is replaced by a randomly picked monster group
						// id.
						if (fightId <= 0) {
							fightId = (short)GameWorld.monsterGroupIds[GameText.randomInt(0, GameWorld.monsterGroupIds.length - 1)];
						}
						GameWorld.battleId = fightId;

						if ((GameWorld.player != null) && (GameWorld.player.group != null)) {
							GameCanvas.focusIndex = 20;
						} else {
							Control op = Control.newShortOp((short)-5, GameWorld.player.playerId, -1);
							Control.queue.addElement(op);
							GameCanvas.focusIndex = 27;
						}
					}
				}
				return;
			}
			// Bag update with a signed count in param and the item id in target. A negative count
			// removes the items from the local bag at once; any count is also reported through an
			// alert op, and a positive count does not change the local bag here.
			case 36:
			{
				this.state = 1;
				int itemId = this.target;
				byte action = this.kind;
				short count = this.param;
				this.player = GameWorld.player;
				if (this.player == null) {
					GameText.log("executeBagOp(), myPlayer is null");
					return;
				}
				ItemBag b1 = this.player.bag;
				if (b1 == null) {
					GameText.log("executeBagOp(), myPlayer bag is null");
					return;
				}

				switch (action) {
				case 0:
					if (count < 0) {
						b1.removeItemById(itemId, -count);
					}

					Control op = Control.newModelAlterOp((byte)1, count, this.player.playerId, itemId);

					Control.alertList.addElement(op);

					break;
				}
				return;
			}
			// Service node: param 22 reports alert op 101, param 21 reports alert op 22 with the
			// current map id and shows an alert with texts 30 and 815, and any other value goes to
			// chooseServer. The node is finished before the alert is shown, so the script does not
			// wait for it.
			case 40:
			{
				this.state = 1;
				if (this.param == 22) {
					Control op = Control.newAlterOp((byte)101, (short)0, GameWorld.player.playerId, 1);
					Control.alertList.addElement(op);

					if (this.step == 0) {
						this.step += 1;
					}
				}
				else if (this.param == 21) {
					Control op = Control.newAlterOp((byte)22, (short)0, GameWorld.player.playerId, GameWorld.map.id);
					Control.alertList.addElement(op);

					if (this.step == 0) {
						this.dialog = MenuPanel.createAlert(GameText.get(30), GameText.get(815));
						if (this.dialog != null) {
							this.dialog.setListener(this);
							MainMidlet.gameCanvas.replaceLayer(this.dialog);
						}
						this.step += 1;
					}
				}
				else {
					MainMidlet.gameCanvas.chooseServer(this.param);
				}
				return;
			}
			// Bag feasibility branch: step 0 tests whether changing the bag by param items of id
			// target would work and stores 1 or 0 in choice. Later calls run the first child of
			// type 19 on success or of type 20 on failure, and only when there are exactly two
			// children.
			case 43:
			{
				int itemId = this.target;
				short count = this.param;
				if (this.step == 0) {
					this.player = GameWorld.player;
					// Without a player or bag the node stays at step 0 and repeats the test on the
					// next poll.
					if (this.player == null) {
						GameText.log("executeIsBagOpSuccess(), myPlayer is null");
						return;
					}
					ItemBag bag = this.player.bag;
					if (bag == null) {
						GameText.log("executeIsBagOpSuccess(), myPlayer bag is null");
						return;
					}
					// a positive count needs a free slot, a negative one enough items
					boolean success;
					PlayerInfo myPlayer = GameWorld.player;
					if (myPlayer == null) {
						GameText.log("isBagOpSuccess(), myPlayer is null");
						success = false;
					} else {
						ItemBag playerBag = myPlayer.bag;
						if (playerBag == null) {
							GameText.log("isBagOpSuccess(), myPlayer bag is null");
							success = false;
						} else if (count > 0) {
							// For example a count of 3 only needs one free slot, while -3 needs at
							// least 3 of the item in the bag.
							success = playerBag.countFreeBagSlots() >= 1;
						} else {
							success = playerBag.getItemCount(itemId) >= -count;
						}
					}
					this.choice = (success ? 1 : 0);
					this.step += 1;
				}

				boolean ok = this.choice == 1;

				boolean done = true;
				// With any other number of children done stays true and the node finishes at once.
				if ((this.subEvents != null) && (this.subEvents.size() == 2)) {
					for (int i = 0; i < this.subEvents.size(); i++) {
						GameEvent sub = (GameEvent)this.subEvents.elementAt(i);
						if (sub != null) {
							if ((sub.type == 19) && (ok)) {
								sub.execute();
								done = sub.isFinished();
								break;
							}
							if ((sub.type == 20) && (!ok)) {
								sub.execute();
								done = sub.isFinished();
								break;
							}
						}
					}
				}

				if (done) this.state = 1;
				return;
			}
			// Unknown types are logged and left unfinished, so they are logged again on each poll.
			default:
				GameText.log(new StringBuffer().append("-- execute Event, unknown Event Type:").append(this.type).toString());
				return;
		}
	}

	/**
	 * Runs children one at a time: the child at subIndex is executed and subIndex moves on once it
	 * reports finished, so each call advances at most one position. Returns true when the list is
	 * null, the index is out of range (which includes an empty list) or the last child has just
	 * finished.
	 */
	private boolean executeAllSubEvents()
	{
		GameEvent sub;
		if (this.subEvents == null) {
			return true;
		}
		if ((this.subIndex < 0) || (this.subIndex >= this.subEvents.size())) {
			GameText.log("executeAllSubEvents, index is out of bound");
			return true;
		}
		// A null child is skipped at the cost of one call.
		if ((sub = (GameEvent)this.subEvents.elementAt(this.subIndex)) == null) {
			this.subIndex += 1;
			if (this.subIndex >= this.subEvents.size()) {
				return true;
			}
			return false;
		}
		sub.execute();
		if (sub.isFinished()) {
			this.subIndex += 1;
			if (this.subIndex >= this.subEvents.size()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests one player condition: condId picks the current value, compareOp compares it with
	 * compareValue, and modelId is the mission or item id where one is needed. A condId of 0 or
	 * below always passes, which is how unused slots of a check are filled with -1.
	 */
	private static boolean matchesCondition(byte condId, byte compareOp, short compareValue, int modelId)
	{
		if (condId <= 0) return true;
		int curValue = 0;
		MonsterModel model = GameWorld.player;
		switch (condId)
		{
			// 82 reads a mission state, 83 the bag count of an item, 87 and 88 whether a mission
			// is accepted or completed as 1 or 0, and 89 the number of free bag slots.
			case 82:
				curValue = Mission.getState(modelId);
				break;
			case 83:
			{
				if (model == null) {
					GameText.log("Event executeCase itemId, model is null");
					return false;
				}
				ItemBag bag = model.bag;
				if (bag == null) {
					GameText.log("Event executeCase itemId, bag is null");
					return false;
				}
				int count = bag.countBagItemById(modelId);
				curValue = count;
				break;
			}
			// 84 to 86 return the mission target flag directly, ignoring operator and value: 84
			// asks for target 1, 85 for 2 and 86 for 3.
			case 84:
			case 85:
			case 86:
			{
				Mission m = Mission.findById(modelId);
				if (m == null) {
					GameText.log("Check mission target, mission is null");
					return false;
				}
				return m.isTargetDone(condId - 84 + 1);
			}
			case 87:
			{
				boolean x2 = Mission.isAccepted(modelId);
				curValue = x2 ? 1 : 0;
				break;
			}
			case 88:
			{
				boolean x1 = Mission.isCompleted(modelId);
				curValue = x1 ? 1 : 0;
				break;
			}
			case 89:
			{
				if (model == null) {
					GameText.log("Event executeCase itemId, model is null");
					return false;
				}
				ItemBag b = model.bag;
				if (b == null) {
					GameText.log("Event executeCase itemId, actor is null");
					return false;
				}
				int vacancies = b.countFreeBagSlots();
				curValue = vacancies;
				break;
			}
			// Other ids are read as player attributes; attributes 13 and 14 compared with 0 pass
			// without reading the attribute.
			default:
				if (model == null) {
					GameText.log("Event executeCase player attributes, actor is null");
					return false;
				}
				if (((condId == 14) || (condId == 13)) && (compareValue == 0)) return true;

				int attribute = model == null ? -1 : model.getAttribute(condId);
				curValue = attribute;
		}

		int curValue2 = curValue;
		int compareValue2 = compareValue;

		byte b1 = compareOp;
		int result;
		// Operator 0 means at least, 1 equal and 2 at most; any other operator fails. For example
		// condition 89 with operator 2 and value 2 passes when the bag has 0, 1 or 2 free slots.
		switch (b1)
		{
			case 0:
				result = curValue2 >= compareValue2 ? 1 : 0;
				break;
			case 1:
				result = curValue2 == compareValue2 ? 1 : 0;
				break;
			case 2:
				result = curValue2 <= compareValue2 ? 1 : 0;
				break;
			default:
				result = 0;
				break;
		}

		if (result == 0) return false;
		return true;
	}

	/**
	 * Runs a type 2 menu node: step 0 builds and shows the list from the type 3 children, step 1
	 * waits for onSelectValue, which adopts the picked option's children and moves to step 2 or
	 * opens a confirmation list, and step 2 runs those children in order. The node's own text,
	 * when not empty, becomes the hint of every option.
	 */
	private void showChoiceMenu() {
		String title = this.text;
		switch (this.step)
		{
			case 0:
				if ((this.subEvents != null) && (this.subEvents.size() > 0))
				{
					int size = this.subEvents.size();
					String[] choices = new String[size];
					byte[] types = new byte[size];
					Image[] icons = null;
					String[] hints = null;
					boolean useHint = (title != null) && (!"".equals(title));
					if (useHint) hints = new String[size];

					// Options keep their child position so the selected index maps straight back
					// to subEvents; a null or non-option child leaves an empty entry and is only
					// logged.
					for (int i = 0; i < size; i++) {
						GameEvent event = (GameEvent)this.subEvents.elementAt(i);
						if (event == null) {
							GameText.log(new StringBuffer().append("MC subEven is null:").append(i).toString());
						}
						else if (event.type != 3) {
							GameText.log(new StringBuffer().append("MC subEven type is not CHOICE_RESULT:").append(event.type).toString()); } else {
								choices[i] = event.text;
								types[i] = event.kind;
								// Option kind decides the decoration: 4 and 3 get a coloured
								// suffix with text 551 or 33, 2 gets icon 1 and a prefix of text
								// 383 with the name in angle brackets, and 1 gets icon 0 alone;
								// other kinds, such as 0 and 5, stay plain.
								if (types[i] == 4)
									choices[i] = new StringBuffer().append(choices[i])
									.append(StyledText.colorTag(new StringBuffer().append("(").append(GameText.get(551)).append(")").toString(), 65280))
									.toString();
								else if (types[i] == 3)
									choices[i] = new StringBuffer().append(choices[i])
									.append(StyledText.colorTag(new StringBuffer().append("(").append(GameText.get(33)).append(")").toString(), 16711680))
									.toString();
								else if (types[i] == 2)
								{
									if (icons == null) icons = new Image[size];
									icons[i] = HudRenderer.classIcons[1];
									choices[i] = new StringBuffer().append(GameText.get(383)).append(" <").append(choices[i]).append(">").toString();
								} else if (types[i] == 1)
								{
									if (icons == null) icons = new Image[size];
									icons[i] = HudRenderer.classIcons[0];
								}
								if (useHint) hints[i] = title;
								}
					}
					// The factory list is tried first, and a plain ListWindow is the fallback when
					// it returns null.
					this.menu = ListWindow.createList(choices, hints, icons, GameText.fontHeight + 5);
					if (this.menu == null) {
						this.menu = new ListWindow(choices, hints, icons);
					}
					this.menu.setLightTheme();
					this.menu.setNavigation((byte)0, (byte)-1);
					MainMidlet.gameCanvas.replaceLayer(this.menu);
					this.menu.setListener(this);

					this.step += 1;
				} else {
					// A menu without options finishes at once.
					GameText.log("subEvents == null, or length is 0");
					this.state = 1;
				}
				return;
			// Waiting for the player; onSelectValue moves the node to step 2.
			case 1:
				return;
			// Runs the adopted children; a null list left by an out-of-range pick finishes
			// immediately.
			case 2:
				boolean done = executeAllSubEvents();
				if (done) { this.state = 1; this.step += 1; }
				return;
		}
	}

	private boolean isFinished() {
		if (this.state == 1) return true;
		return false;
	}

	/**
	 * Handles a menu or alert answer; only values 0 and 1 count, anything else is ignored and the
	 * node keeps waiting. All canvas layers are cleared first, then a type 2 node resolves the
	 * pick and every other type simply finishes.
	 */
	public final void onSelectValue(Widget f, int selectValue) {
		if ((selectValue == 0) || (selectValue == 1)) {
			MainMidlet.gameCanvas.clearLayers();

			switch (this.type)
			{
				case 2:
					if (this.menu != null) {
						int selectIdx = this.menu.getSelectedIndex();

						// Kind 72 marks the confirmation list opened for a kind 5 option; the
						// string from getTitle selects the action.
						if (this.menu.kind == 72) {
							String op = this.menu.getTitle();
							if (op == null) {
								GameText.log("event choice item, null actionText");
								break;
							}
							// Text 881 confirms, so the stored option index replaces the list
							// position; 882 shows the confirmation list again and submits the
							// stored target id; 883 rebuilds the original menu from step 0.
							if (op.equals(GameText.get(881))) {
								selectIdx = this.choice;
							}
							else if (op.equals(GameText.get(882))) {
								int target = this.choiceTarget;

								MainMidlet.gameCanvas.replaceLayer(this.menu);
								GameCanvas.submitValues(new int[] { target });
								break;
							}
							else if (op.equals(GameText.get(883))) {
								this.step = 0;
								this.choice = -1;
								showChoiceMenu();
								break;
							}
						}

						if ((this.subEvents == null) || (this.subEvents.size() <= 0))
							break;
						// An index outside the options drops the children and still moves to step
						// 2, so the menu finishes with nothing run.
						if ((selectIdx < 0) || (selectIdx >= this.subEvents.size()))
						{
							this.subEvents = null;
							this.step += 1;
							break;
						}
						GameEvent choice = (GameEvent)this.subEvents.elementAt(selectIdx);
						byte choiceType = choice.kind;
						// A kind 5 option is not taken straight away: its index and target are
						// stored and a three-entry list of texts 881, 882 and 883 is shown
						// instead.
						if ((choiceType == 5) && (this.menu.kind != 72)) {
							String[] tmChoice = new String[3];
							tmChoice[0] = GameText.get(881);
							tmChoice[1] = GameText.get(882);
							tmChoice[2] = GameText.get(883);
							int target = choice.target;
							this.choice = selectIdx;
							this.choiceTarget = target;
							this.menu = new ListWindow(tmChoice);
							this.menu.kind = 72;
							this.menu.setLightTheme();
							this.menu.setNavigation((byte)0, (byte)-1);
							MainMidlet.gameCanvas.replaceLayer(this.menu);
							this.menu.setListener(this);
							break;
						}
						// The menu replaces its own children with the option's, so step 2 runs the
						// picked branch through the same subIndex, still 0 at this point.
						this.subEvents = choice.subEvents;
						this.step += 1;
					}
					return;

				// Alert-style nodes such as types 1, 26 and 40 finish on any accepted answer.
				default:
					this.state = 1;
					break;
			}
		}
	}

	/**
	 * Finishes the node when a panel is dismissed, whatever its type.
	 */
	public final void onSelect(Widget f) {
		MainMidlet.gameCanvas.clearLayers();
		this.state = 1;
	}

	/**
	 * Creates a childless type 2 menu whose text serves as the hint for its options.
	 */
	private static GameEvent createGroupEvent(String title, Vector childs)
	{
		GameEvent event = new GameEvent(2);
		event.text = title;

		event.subEvents = null;

		return event;
	}

	/**
	 * Creates a type 3 option; kind is the style read by showChoiceMenu and onSelectValue.
	 */
	private static GameEvent createChoiceEvent(String title, byte type, Vector events)
	{
		GameEvent event = new GameEvent(3);
		event.text = title;
		event.kind = type;
		event.subEvents = null;

		return event;
	}

	/**
	 * Creates the type 4 sequential root that holds the NPC id in target.
	 */
	private static GameEvent createWaitEvent(int npcId, Vector randomNpcIds)
	{
		GameEvent event = new GameEvent(4);
		event.target = npcId;

		event.subEvents = null;

		return event;
	}

	private static GameEvent createSetMissionEvent(byte operation, short missionId)
	{
		GameEvent event = new GameEvent(12);

		event.kind = operation;
		event.param = missionId;

		return event;
	}

	/**
	 * Builds a type 15 node; the fourth argument becomes mapX, the amount execute applies, and
	 * subKind is fixed at 0 so execute acts on it.
	 */
	private static GameEvent createAttributeEvent(byte type, byte value, short value2, short mapId)
	{
		GameEvent event = new GameEvent(15);

		event.kind = type;
		event.subKind = 0;

		event.param = 0;

		event.mapX = mapId;

		return event;
	}

	/**
	 * Packs three condition tuples into a type 16 node: kinds and operators go to kind and
	 * subKind, arg3 and arg4, arg5 and arg6; values to param, mapX and mapY; ids to target, choice
	 * and choiceTarget. conditionType_ lands in mapZ, and callers pass the number of conditions
	 * set.
	 */
	private static GameEvent createCheckEvent(byte finishType, byte finishCompareType, byte conditionType, byte conditionCompareType, byte score, byte scoreCompareType, short finishValue, short conditionValue, short scoreValue, short conditionType_, int missionId, int conditionId, int scoreId, Vector childs)
	{
		GameEvent event = new GameEvent(16);

		event.kind = finishType;
		event.subKind = finishCompareType;
		event.arg3 = conditionType;
		event.arg4 = conditionCompareType;
		event.arg5 = score;
		event.arg6 = scoreCompareType;

		event.param = finishValue;
		event.mapX = conditionValue;
		event.mapY = scoreValue;
		event.mapZ = conditionType_;

		event.target = missionId;
		event.choice = conditionId;
		event.choiceTarget = scoreId;

		event.subEvents = null;

		return event;
	}

	/**
	 * Creates a type 36 node; kind is set to 0, the only action execute handles, whatever type is
	 * passed.
	 */
	private static GameEvent createBagEvent(byte type, short count, int itemId)
	{
		GameEvent event = new GameEvent(36);

		event.kind = 0;
		event.param = count;
		event.target = itemId;

		return event;
	}

	/**
	 * Appends a child and links it back, which end nodes rely on.
	 */
	private void addSubEvent(GameEvent event)
	{
		if (this.subEvents == null) {
			this.subEvents = new Vector();
		}
		this.subEvents.addElement(event);
		event.parent = this;
	}

	/**
	 * Builds the script for one NPC, or returns null when there is nothing to do. Npc.EMPTY gets a
	 * bare root, NPCs of type 1 get a battle followed by a marker when rank2 is non-zero, and
	 * others get a root holding the greeting message and a top-level menu of talk, mission, jump,
	 * battle, service and leave options.
	 */
	public static GameEvent createMissionEvent(Npc npc) {
		if (npc == null) {
			GameText.log("createMissionEvent, npc is null");
			return null;
		}
		GameEvent result;

		if (npc == null) {
			GameText.log("createMissionEvent: Npc == null");
			result = null;
		} else if (npc == Npc.EMPTY) {
			result = createWaitEvent(npc.playerId, null);
		} else {
			GameEvent root = createWaitEvent(npc.playerId, null);
			if (npc.npcType == 1) {
				if (npc.rank2 == 0)
				{
					result = null;
				} else {
					createChoiceMenuEvent(root, npc.rank2);

					createMarkerEvent(root);
					result = root;
				}
			}
			else if (("".equals(npc.greeting.trim())) && (!Npc.hasTexts(npc)) && (!Npc.hasConditions(npc)) && (!Npc.hasImage(npc)) && (!Npc.hasQuest(npc)) && (!Npc.hasClassName(npc)))
			{
				// Without greeting text and any of the optional features there is no script.
				result = null;
			}
			else
			{
				createMessageEvent(root, npc.name, (byte)npc.headId, npc.greeting);

				// rootGroup is the top-level menu; each label added below becomes one option, and
				// an end under that label finishes the menu, and with it the script, after the
				// option has run.
				GameEvent rootGroup = createChildEvent(root);
				if (Npc.hasTexts(npc))
				{
					GameEvent label = createLabelEvent(rootGroup, npc.talkLabel);
					createMessageEvent(label, npc.name, (byte)npc.headId, npc.talkText);
					createEndEvent(label);
				}
				if (Npc.hasConditions(npc)) {
					if ((npc.missionLabel == null) || ("".equals(npc.missionLabel.trim()))) {
						npc.missionLabel = GameText.get(33);
					}
					// Missions go into a submenu under this label, which is only added to the top
					// menu when at least one branch was built.
					GameEvent labelRoot = createChoiceEvent(npc.missionLabel, (byte)1, null);
					GameEvent branchEvent = createChildEvent(labelRoot);
					int validBranchCount = 0;
					for (int i = 0; i < npc.missions.size(); i++)
					{
						Mission m = (Mission)npc.missions.elementAt(i);
						if (m == null) {
							GameText.log("Add MissionBranch, mission is null");
						}
						else
						{
							// Completed non-repeatable missions are skipped, and so are missions
							// whose first condition the player does not meet.
							if ((!m.repeatable) && (Mission.isCompleted(m.id))) {
								continue;
							}
							boolean issuable = matchesCondition(m.cond1Type, m.cond1Op, m.cond1Value, m.cond1Param);
							if (!issuable) continue;
							// Accepted missions whose targets are all done are offered directly in
							// the top menu with style 2 and are not counted for the submenu.
							if ((Mission.isAccepted(m.id)) && (!Mission.isCompleted(m.id)))
							{
								Mission missionOnMap = Mission.findById(m.id);
								if (Mission.allTargetsDone(missionOnMap)) {
									createBranchEvent(rootGroup, npc, m, (byte)2);

									continue;
								}
							}

							// Remaining missions go into the submenu, styled 4 when accepted and 3
							// when not.
							createBranchEvent(branchEvent, npc, m, Mission.isAccepted(m.id) ? (byte)4 : (byte)3);
							validBranchCount++;
						}
					}

					createEndEvent(labelRoot);

					if (validBranchCount > 0) rootGroup.addSubEvent(labelRoot);
				}

				// Jump, battle and service options appear only when matchesItem accepts their
				// condition pair.
				if ((Npc.hasImage(npc)) && (matchesItem(npc.jumpCondition, npc.jumpConditionValue))) {
					GameEvent labelExecute = createLabelEvent(rootGroup, npc.jumpLabel);

					GameEvent event = new GameEvent(9);

					event.param = npc.jumpMapId;
					event.mapX = npc.jumpX;
					event.mapY = npc.jumpY;

					labelExecute.addSubEvent(event);
					createEndEvent(labelExecute);
				}

				if ((Npc.hasQuest(npc)) && (matchesItem(npc.battleCondition, npc.battleConditionValue)))
				{
					GameEvent label = createLabelEvent(rootGroup, npc.battleLabel);
					createChoiceMenuEvent(label, npc.rank2);
					createEndEvent(label);
				}

				if ((Npc.hasClassName(npc)) && (matchesItem(npc.serviceCondition, npc.serviceConditionValue)))
				{
					GameEvent labelExecute = createLabelEvent(rootGroup, npc.serviceLabel);

					GameEvent event = new GameEvent(40);

					event.param = npc.serviceId;

					labelExecute.addSubEvent(event);
					createEndEvent(labelExecute);
				}

				// A non-empty top menu gets a closing option with text 113 whose marker ends the
				// script; an empty one is removed so the root only shows the greeting.
				if ((rootGroup.subEvents != null) && (rootGroup.subEvents.size() > 0))
				{
					GameEvent labelExecute = createLabelEvent(rootGroup, GameText.get(113));
					createMarkerEvent(labelExecute);
				}
				else
				{
					root.subEvents.removeElement(rootGroup);
				}
				result = root;
			}
		}

		return result;
	}

	/**
	 * Adds one mission option styled by type. Its first group holds the offer, turn-in and
	 * completed checks, and an end reached in any of them stops that group; with separateFinish
	 * the turn-in and completed checks sit in a second group that still runs after the offer
	 * check. A marker after the groups ends the whole script once the option is done.
	 */
	private static GameEvent createBranchEvent(GameEvent parent, Npc npc, Mission mission, byte type)
	{
		GameEvent label = createChoiceEvent(mission.name, type, null);

		parent.addSubEvent(label);

		GameEvent group = label;
		GameEvent group1 = createEmptyGroupEvent(group);
		if (!mission.separateFinish) {
			createCompleteEvent(group1, npc, mission);
			createProgressEvent(group1, npc, mission);
			createAbandonEvent(group1, npc, mission);
		}
		else {
			createCompleteEvent(group1, npc, mission);

			GameEvent finishGroup = createEmptyGroupEvent(group);
			createProgressEvent(finishGroup, npc, mission);
			createAbandonEvent(finishGroup, npc, mission);
		}

		createMarkerEvent(group);

		return group;
	}

	/**
	 * Builds the offer flow for a mission the player has not accepted (and, unless repeatable, not
	 * completed). A check of the mission's own up to three conditions shows the accept text,
	 * optional details and rewards, then sets the mission with operation 6, directly or behind a
	 * confirmation submenu; if those conditions fail, a sibling check shows the decline text
	 * instead.
	 */
	private static GameEvent createCompleteEvent(GameEvent parent, Npc npc, Mission mission)
	{
		short missionId = mission.id;
		short npcId = mission.id;

		GameEvent finishCheck;
		if (!mission.repeatable) {
			finishCheck = createCheckEvent((byte)87, (byte)1, (byte)88, (byte)1, (byte)-1, (byte)-1, (short)0, (short)0, (short)-1, (short)2, missionId, npcId, -1, null);
		}
		else
		{
			finishCheck = createCheckEvent((byte)87, (byte)1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (short)0, (short)-1, (short)-1, (short)1, missionId, -1, -1, null);
		}

		parent.addSubEvent(finishCheck);

		// rewardedChecks runs the condition check and its else branch in order; the end closing
		// the condition check finishes this group, so the decline branch only runs when the check
		// failed.
		GameEvent rewardedChecks = createEmptyGroupEvent(finishCheck);
		GameEvent root = rewardedChecks;
		Mission mission1 = mission;
		byte conditionType = -1;
		byte conditionCompareType = -1;
		short conditionItemId = -1;
		int conditionCount = -1;
		byte scoreType = -1;
		byte scoreCompareType = -1;
		short scoreItemId = -1;
		int scoreCount = -1;
		byte taskType = -1;
		byte taskCompareType = -1;
		short taskItemId = -1;
		int taskCount = -1;
		short conditionCount2 = 0;
		// Each mission condition with a positive type fills its tuple slot and bumps the count;
		// slots left at -1 always pass in matchesCondition.
		if (mission1.cond1Type > 0) {
			conditionType = mission1.cond1Type;
			conditionCompareType = mission1.cond1Op;
			conditionItemId = mission1.cond1Value;
			conditionCount = mission1.cond1Param;
			conditionCount2 = 1;
		}
		if (mission1.cond2Type > 0) {
			scoreType = mission1.cond2Type;
			scoreCompareType = mission1.cond2Op;
			scoreItemId = mission1.cond2Value;
			scoreCount = mission1.cond2Param;

			conditionCount2++;
		}
		if (mission1.cond3Type > 0) {
			taskType = mission1.cond3Type;
			taskCompareType = mission1.cond3Op;
			taskItemId = mission1.cond3Value;
			taskCount = mission1.cond3Param;

			conditionCount2++;
		}
		GameEvent parent2 = createCheckEvent(conditionType, conditionCompareType, scoreType, scoreCompareType, taskType, taskCompareType, conditionItemId, scoreItemId, taskItemId, conditionCount2, conditionCount, scoreCount, taskCount, null);

		root.addSubEvent(parent2);

		Npc npc2 = npc;
		createMessageEvent(parent2, npc2.name, (byte)npc2.headId, mission1.acceptText);
		// With showDetails, a target list and a reward list follow the accept text, each only when
		// not blank.
		if (mission1.showDetails)
		{
			String text;
			Mission m = mission1;
			if (m == null)
			{
				GameText.log("getCompleteCondText, m is null");
				text = "--";
			} else {
				StringBuffer sb = new StringBuffer();
				if ((m.target1Id > 0) || (m.target2Id > 0) || (m.target3Id > 0)) {
					sb.append(GameText.get(565));
					sb.append(":");
					sb.append("\n");
				}
				if (m.target1Id > 0) {
					// Each target line holds the range name, the target name and, only for a
					// positive count, a suffix such as " x 5".
					sb.append(new StringBuffer().append(getRewardRangeName(m.target1Id)).append(" ").append(m.target1Name).append((m.target1Count > 0) ? new StringBuffer().append(" x ").append(m.target1Count).toString() : "").append("\n").toString());
				}

				if (m.target2Id > 0) {
					sb.append(new StringBuffer().append(getRewardRangeName(m.target2Id)).append(" ").append(m.target2Name).append((m.target2Count > 0) ? new StringBuffer().append(" x ").append(m.target2Count).toString() : "").append("\n").toString());
				}

				if (m.target3Id > 0) {
					sb.append(new StringBuffer().append(getRewardRangeName(m.target3Id)).append(" ").append(m.target3Name).append((m.target3Count > 0) ? new StringBuffer().append(" x ").append(m.target3Count).toString() : "").append("\n").toString());
				}

				text = sb.toString();
			}

			if ((text != null) && (!"".equals(text.trim()))) {
				createMessageEvent(parent2, npc2.name, (byte)npc2.headId, text);
			}
			String rewardText = getRewardText(mission1);
			if ((rewardText != null) && (!"".equals(rewardText.trim())))
			{
				createMessageEvent(parent2, npc2.name, (byte)npc2.headId, rewardText);
			}
		}

		GameEvent leaf = createSetMissionEvent(DEFAULT_CHECK_TYPE, mission1.id);
		// With needsConfirm the set-mission node sits under an option with text 104, while a
		// second option with text 103 has no children, so picking it finishes the submenu without
		// changing the mission.
		if (mission1.needsConfirm)
		{
			GameEvent root2 = createChildEvent(parent2);
			GameEvent img = createLabelEvent(root2, GameText.get(104));
			img.addSubEvent(leaf);

			if (!mission1.separateFinish)
			{
				createShowTextEvent(img, new StringBuffer().append(GameText.get(559)).append("\u300a").append(mission1.name).append("\u300b").toString());
			}

			createLabelEvent(root2, GameText.get(103));
		}
		else {
			parent2.addSubEvent(leaf);

			if (!mission1.separateFinish)
			{
				createShowTextEvent(parent2, new StringBuffer().append(GameText.get(559)).append("\u300a").append(mission1.name).append("\u300b").toString());
			}
		}
		createEndEvent(parent2);

		// All condition slots are -1, so this else branch always passes.
		GameEvent finishEnd = createCheckEvent((byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (short)-1, (short)-1, (short)-1, (short)0, -1, -1, -1, null);

		root.addSubEvent(finishEnd);

		createMessageEvent(finishEnd, npc.name, (byte)npc.headId, mission.declineText);
		createEndEvent(finishEnd);
		// This end stops finishCheck and the group that holds it, so the other checks of that
		// group are skipped once the offer flow has run.
		createEndEvent(finishCheck);

		return finishCheck;
	}

	/**
	 * Builds the flow for an accepted, not yet completed mission. When all three targets are done,
	 * the nested check shows the completion text, tests free bag space, takes target items, grants
	 * rewards, sets the mission with operation 9 and ends the script through its marker; otherwise
	 * it finishes unrun and the progress text is shown.
	 */
	private static GameEvent createProgressEvent(GameEvent parent, Npc npc, Mission mission)
	{
		GameEvent check1 = createCheckEvent((byte)87, (byte)1, (byte)88, (byte)1, (byte)-1, (byte)-1, (short)1, (short)0, (short)-1, (short)2, mission.id, mission.id, -1, null);

		parent.addSubEvent(check1);

		GameEvent group = createCheckEvent((byte)84, (byte)1, (byte)85, (byte)1, (byte)86, (byte)1, (short)1, (short)1, (short)1, (short)3, mission.id, mission.id, mission.id, null);

		GameEvent root = group;
		Mission mission1 = mission;
		Npc npc1 = npc;
		createMessageEvent(root, npc1.name, (byte)npc1.headId, mission1.completeText);
		int rewardCount = 0;
		int punishCount = 0;
		// Pairs with a positive count are plain rewards and those with a negative count are
		// pick-one options.
		int[][] rewardInfos = getRewardPairs(mission1);
		if ((rewardInfos != null) && (rewardInfos.length > 0))
		{
			for (int i = 0; i < rewardInfos.length; i++) {
				int count2 = rewardInfos[i][1];
				if (count2 > 0)
					rewardCount++;
				else if (count2 < 0) {
					punishCount++;
				}
			}
		}

		// every reward item and the whole penalty choice need a free bag slot
		int choiceCount = rewardCount + (punishCount > 0 ? 1 : 0);
		if (choiceCount > 0) {
			// The 89 check passes when free slots are at most choiceCount - 1, that is when there
			// is not enough room: two rewards plus a pick-one menu give 3, so with 2 free slots
			// the warning text shows and the marker ends the script before anything changes.
			short availableSlots = (short)(choiceCount - 1);
			GameEvent jump = createCheckEvent((byte)89, (byte)2, (byte)-1, (byte)-1, (byte)-1, (byte)-1, availableSlots, (short)-1, (short)-1, (short)1, -1, -1, -1, null);
			createShowTextEvent(jump, new StringBuffer().append(GameText.get(560)).append(choiceCount).append(GameText.get(561)).toString());

			createMarkerEvent(jump);

			root.addSubEvent(jump);
		}

		// Targets whose id lies in 10000..59999 are taken from the bag through a negative count.
		if ((mission1.target1Id > 9999) && (mission1.target1Id <= 59999))
		{
			root.addSubEvent(createBagEvent((byte)0, (short)-mission1.target1Count, mission1.target1Id));
		}
		if ((mission1.target2Id > 9999) && (mission1.target2Id <= 59999))
		{
			root.addSubEvent(createBagEvent((byte)0, (short)-mission1.target2Count, mission1.target2Id));
		}
		if ((mission1.target3Id > 9999) && (mission1.target3Id <= 59999))
		{
			root.addSubEvent(createBagEvent((byte)0, (short)-mission1.target3Count, mission1.target3Id));
		}

		// Attribute rewards are applied by type 15 nodes and summed up in one text node.
		StringBuffer sb = new StringBuffer();
		if (mission1.attr11Reward > 0) {
			root.addSubEvent(createAttributeEvent((byte)11, (byte)0, (short)0, (short)mission1.attr11Reward));

			sb.append(new StringBuffer().append(GameText.get(562)).append(mission1.attr11Reward).append(GameText.get(563)).toString());
		}
		if ((mission1.attr16Reward > 0) || (mission1.attr17Reward > 0))
		{
			if (sb.length() != 0) sb.append("\n");
			if (mission1.attr16Reward > 0) {
				root.addSubEvent(createAttributeEvent((byte)16, (byte)0, (short)0, mission1.attr16Reward));

				sb.append(new StringBuffer().append(GameText.get(564)).append(GameText.get(515)).append(mission1.attr16Reward).append("\n").toString());
			}
			if (mission1.attr17Reward > 0) {
				root.addSubEvent(createAttributeEvent((byte)17, (byte)0, (short)0, mission1.attr17Reward));

				sb.append(new StringBuffer().append(GameText.get(564)).append(GameText.get(516)).append(mission1.attr17Reward).append("\n").toString());
			}
		}
		if (sb.length() > 0) {
			createShowTextEvent(root, sb.toString());
		}
		// Each positive pair adds its count of the item and is listed in one message.
		if (rewardCount > 0) {
			StringBuffer rewardText = new StringBuffer("");
			if ((rewardInfos != null) && (rewardInfos.length > 0)) {
				for (int i = 0; i < rewardInfos.length; i++) {
					int id = rewardInfos[i][0];
					int c = rewardInfos[i][1];
					if (c > 0)
					{
						rewardText.append(Mission.textFor(mission1, id));
						rewardText.append(" x ").append(c).append("\n");
						root.addSubEvent(createBagEvent((byte)0, (short)c, id));
					}
				}
			}
			createMessageEvent(root, npc1.name, (byte)npc1.headId, new StringBuffer().append(GameText.get(552)).append(":").append("\n").append(rewardText.toString()).toString());
		}
		// Negative pairs become kind 5 options of a menu titled with text 553; the picked one adds
		// its count made positive, so -2 adds 2 and is labelled " x 2", while -1 shows no count.
		if (punishCount > 0)
		{
			String text = new StringBuffer().append(GameText.get(553)).append(":").toString();

			GameEvent choice = createGroupEvent(text, null);

			root.addSubEvent(choice);
			if ((rewardInfos != null) && (rewardInfos.length > 0)) {
				for (int i = 0; i < rewardInfos.length; i++) {
					int id = rewardInfos[i][0];
					int c = rewardInfos[i][1];
					if (c < 0)
					{
						c = -c;

						String reward = Mission.textFor(mission1, id);
						if (c > 1) {
							reward = new StringBuffer().append(reward).append(" x ").append(c).toString();
						}

						GameEvent choiceExecute = new GameEvent(3);

						choiceExecute.text = reward;
						choiceExecute.kind = 5;
						choiceExecute.target = id;
						choiceExecute.subEvents = null;

						choice.addSubEvent(choiceExecute);

						GameEvent bagOp = createBagEvent((byte)0, (short)c, id);

						choiceExecute.addSubEvent(bagOp);
					}
				}
			}
		}

		// Operation 9 runs last, after all item and attribute changes.
		GameEvent finish = createSetMissionEvent(DEFAULT_TYPE, mission1.id);
		root.addSubEvent(finish);

		createMarkerEvent(group);
		// The group is attached before the progress text, which therefore only shows when the
		// group's checks fail.
		check1.addSubEvent(group);

		Npc npc2 = npc;
		createMessageEvent(check1, npc2.name, (byte)npc2.headId, mission.progressText);
		createEndEvent(check1);

		return check1;
	}

	/**
	 * Builds the branch for a completed mission: it shows doneText and ends.
	 */
	private static GameEvent createAbandonEvent(GameEvent parent, Npc npc, Mission mission)
	{
		GameEvent check = createCheckEvent((byte)88, (byte)1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (short)1, (short)-1, (short)-1, (short)1, mission.id, -1, -1, null);

		parent.addSubEvent(check);

		createMessageEvent(check, npc.name, (byte)npc.headId, mission.doneText);
		createEndEvent(check);

		return check;
	}

	/**
	 * Creates a type 27 sequential group under parent.
	 */
	private static GameEvent createEmptyGroupEvent(GameEvent parent)
	{
		GameEvent group = new GameEvent(27);
		group.subEvents = null;
		parent.addSubEvent(group);

		return group;
	}

	/**
	 * Creates an end node; it must sit at least two levels deep since it finishes its parent and
	 * grandparent.
	 */
	private static GameEvent createEndEvent(GameEvent parent)
	{
		GameEvent end = new GameEvent(28);
		parent.addSubEvent(end);
		return end;
	}

	/**
	 * Creates a marker that ends the whole running script when reached.
	 */
	private static GameEvent createMarkerEvent(GameEvent parent) { GameEvent mark = new GameEvent(24);
	parent.addSubEvent(mark);
	return mark;
	}

	/**
	 * Creates a plain kind 0 option whose children run when it is picked.
	 */
	private static GameEvent createLabelEvent(GameEvent parent, String title)
	{
		GameEvent label = new GameEvent(3);

		label.text = title;

		label.kind = 0;

		label.subEvents = null;
		parent.addSubEvent(label);

		return label;
	}

	/**
	 * Adds an untitled menu under parent; options are attached later through createLabelEvent or
	 * createBranchEvent.
	 */
	private static GameEvent createChildEvent(GameEvent parent)
	{
		GameEvent event = createGroupEvent("", null);
		parent.addSubEvent(event);

		return event;
	}

	/**
	 * Creates a type 26 text node shown under a fixed title.
	 */
	private static GameEvent createShowTextEvent(GameEvent parent, String text)
	{
		GameEvent event = new GameEvent(26);

		event.kind = 0;
		event.text = text;
		parent.addSubEvent(event);

		return event;
	}

	/**
	 * Creates a type 1 message node with the speaker name as the alert title.
	 */
	private static GameEvent createMessageEvent(GameEvent parent, String name, byte type, String msg)
	{
		GameEvent event = new GameEvent(1);

		event.kind = type;
		event.subKind = 0;
		event.arg3 = 0;

		event.text = msg;

		event.title = name;
		parent.addSubEvent(event);

		return event;
	}

	/**
	 * Creates a type 31 battle node; a rank2 of 0 or less makes execute pick a random monster
	 * group.
	 */
	private static GameEvent createChoiceMenuEvent(GameEvent parent, short rank2)
	{
		GameEvent menu = new GameEvent(31);
		menu.param = rank2;

		menu.subEvents = null;
		parent.addSubEvent(menu);

		return menu;
	}

	/**
	 * Builds the reward summary shown before acceptance: attribute rewards, positive item pairs,
	 * then the pick-one items under text 555. The header with text 554 goes in front only when an
	 * attribute reward or positive item exists, so a mission with only pick-one items has no main
	 * header.
	 */
	private static String getRewardText(Mission m)
	{
		if (m == null) {
			GameText.log("BUG, getRewardText, m is null");
			return "--";
		}
		StringBuffer sb = new StringBuffer();

		if (m.attr11Reward > 0) {
			sb.append(new StringBuffer().append(GameText.attributeName(11)).append(":").append(m.attr11Reward).toString());
			sb.append("\n");
		}
		if (m.attr16Reward > 0) {
			sb.append(new StringBuffer().append(GameText.get(515)).append(":").append(m.attr16Reward).toString());
			sb.append("\n");
		}
		if (m.attr17Reward > 0) {
			sb.append(new StringBuffer().append(GameText.get(516)).append(":").append(m.attr17Reward).toString());
			sb.append("\n");
		}

		int[][] rewardInfos = getRewardPairs(m);
		int rewardCount = 0;
		int punishCount = 0;
		if ((rewardInfos != null) && (rewardInfos.length > 0)) {
			for (int i = 0; i < rewardInfos.length; i++) {
				int id = rewardInfos[i][0];
				int count = rewardInfos[i][1];
				if ((id > 0) && (count > 0)) {
					rewardCount++;

					sb.append(new StringBuffer().append(Mission.textFor(m, id)).append(" x ").append(count).append("\n").toString());
				}

				if ((id > 0) && (count < 0)) {
					punishCount++;
				}
			}

			if (punishCount > 0) {
				sb.append("\n");
				sb.append(new StringBuffer().append(GameText.get(555)).append(":").toString());
				sb.append("\n");
				for (int i = 0; i < rewardInfos.length; i++) {
					int id = rewardInfos[i][0];
					int count = rewardInfos[i][1];
					if ((id > 0) && (count < 0)) {
						sb.append(new StringBuffer().append(Mission.textFor(m, id)).append(" x ").append(-count).append("\n").toString());
					}
				}
			}

		}

		if ((m.attr11Reward > 0) || (m.attr16Reward > 0) || (m.attr17Reward > 0) || (rewardCount > 0)) {
			sb.insert(0, new StringBuffer().append(GameText.get(554)).append(":").append("\n").toString());
		}
		return sb.toString();
	}

	/**
	 * Collects up to four (id, count) pairs whose id is positive into an array with no gaps; with
	 * only reward2 and reward4 set, the result has two entries, reward2 first.
	 */
	private static int[][] getRewardPairs(Mission m) {
		if (m == null) {
			return null;
		}
		int[][] pairs = new int[4][];
		int count = 0;
		if (m.reward1Id > 0) {
			pairs[0] = new int[] { m.reward1Id, m.reward1Count };
			count++;
		}
		if (m.reward2Id > 0) {
			pairs[count] = new int[] { m.reward2Id, m.reward2Count };
			count++;
		}
		if (m.reward3Id > 0) {
			pairs[count] = new int[] { m.reward3Id, m.reward3Count };
			count++;
		}
		if (m.reward4Id > 0) {
			pairs[count] = new int[] { m.reward4Id, m.reward4Count };
			count++;
		}
		int[][] ret = new int[count][];
		System.arraycopy(pairs, 0, ret, 0, count);
		return ret;
	}

	/**
	 * Maps an id to a range label: 1..3999, 5000..9999 and 10000..59999 each have their own text;
	 * anything else, such as 4500 or 0, gives text 387 followed by "--" and the number.
	 */
	private static String getRewardRangeName(int value) {
		if ((value >= 1) && (value <= 3999)) {
			return GameText.get(556);
		}
		if ((value >= 5000) && (value <= 9999)) {
			return GameText.get(557);
		}
		if ((value >= 10000) && (value <= 59999)) {
			return GameText.get(558);
		}
		return new StringBuffer().append(GameText.get(387)).append("--").append(value).toString();
	}

	/**
	 * Returns true when kind is 0, or when Mission.getState(kind) equals itemId.
	 */
	private static boolean matchesItem(short kind, byte itemId)
	{
		if (kind == 0) {
			return true;
		}

		if (Mission.getState(kind) == itemId) return true;

		return false;
	}
}
