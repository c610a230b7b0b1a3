/*
 * Places up to 20 units into fixed screen slots, builds their sprites, then advances and draws the
 * battle each frame. The constructor computes the slot geometry with layoutSlots and fills
 * DataLoader.players, indexing each unit by its kind2 code; codes 0-9 sit on the left and 10-19 on
 * the right. advance ticks sprites and both effect lists, and only when nothing is animating does
 * it take the next command group from actionQueue, turning it into effects through queueEffects
 * and chainEffect. paint reads the finished flag that advance maintains, so the grid, cursor and
 * timer appear only while the scene is idle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen
{
	/**
	 * Effects updated by advance and drawn by paint; each is removed once isFinished reports true.
	 */
	public Vector effects;
	/**
	 * Effects updated by advance but not drawn by paint's effect loop; while any of them exists,
	 * playingEffects is cleared and the timer stays hidden.
	 */
	public Vector pendingEffects;

	private int width;
	private int height;
	/**
	 * Set by the constructor when the opposing unit is a network unit, then passed to
	 * drawPlayerPanel.
	 */
	public boolean nextTurnReady;
	private boolean showTimer;
	private boolean showOverlay;
	private boolean showMarkers;
	private boolean showHealthBars;

	// The currently selected character slot
	private int selectedSlot;

	// Slots marked with the grid overlay
	private byte[] highlightCells;
	/**
	 * True paints cursorFront (depth 0), false paints cursorBack (depth 3).
	 */
	private boolean altCursor;
	/**
	 * True when the last advance found no item sprites or effects running; starts true so the
	 * cursor can show before the first advance.
	 */
	private boolean finished;
	/**
	 * Set at the start of every advance and cleared by any running pending effect; the timer needs
	 * it together with finished and showTimer.
	 */
	boolean playingEffects;
	
	// Message shown at the top of the screen for two seconds
	private String message;
	private long messageTime;
	
	/**
	 * Vector of command groups, each itself a Vector of Command2; advance consumes them from the
	 * front.
	 */
	private Vector actionQueue;
	/**
	 * Per-slot copy of strengthPoints taken when a group starts; chainEffect applies deltas here,
	 * so several hits on one slot in a group add up.
	 */
	private short[] slotHealth;
	private TileMap map;
	/**
	 * Makes the first paint invalidate the map once.
	 */
	private boolean mapDirty;
	/**
	 * Drawn at the bottom of the screen until 2000 ms past bannerTime; this class only reads and
	 * clears it.
	 */
	StyledText banner;
	long bannerTime;
	/**
	 * Parent of cursorFront, cursorBack, gridOverlay and each unit's armor sprite.
	 */
	public Sprite2 root;
	private Sprite2 cursorFront;
	private Sprite2 cursorBack;
	private Sprite2 gridOverlay;
	/**
	 * Screen x and y for each of the 20 slots, filled by layoutSlots.
	 */
	private short[][] slotPositions;
	
	/**
	 * Codes outside 0..19 give null, so callers can pass any code; inside the range the entry may
	 * still be null.
	 */
	public static Unit unitAt(int idx)
	{
		if (idx < 0 || idx >= 20)
			return null;
		return DataLoader.players[idx];
	}
	
	public BattleScreen(Unit[] units, TileMap map)
	{
		this(HudRenderer.screenWidth, HudRenderer.screenHeight, units, map);
	}

	private BattleScreen(int width, int height, Unit[] units, TileMap map)
	{
		effects = new Vector();
		pendingEffects = new Vector();
		nextTurnReady = false;
		showTimer = true;
		finished = true;
		actionQueue = new Vector();
		slotHealth = null;
		banner = null;
		slotPositions = new short[20][2];
		// A fresh 20-entry table replaces any units from a previous battle.
		DataLoader.players = new Unit[20];
		BattleScreen.this.width = width;
		BattleScreen.this.height = height;
		// Height minus the 40 px top offset and a 20 px bottom margin. For height 300: 240, above
		// 200, so interSlotDistance = 8, verticalSpace = 240, then 40, capped to 12. For height
		// 240: 180, so the offset stays 0.
		int verticalSpace = BattleScreen.this.height - 40 - 20;
		final int maxVerticalSpace = 200;
		int interSlotDistance = 0;
		if (verticalSpace > maxVerticalSpace)
		{
			interSlotDistance = (verticalSpace - maxVerticalSpace) / 5;
			if (interSlotDistance < 0)
				interSlotDistance = 0;
			// Drops any remainder below a multiple of 5 above 200; e.g. 202 becomes 200 with
			// offset 0.
			verticalSpace = maxVerticalSpace + interSlotDistance * 5;
			interSlotDistance = verticalSpace - maxVerticalSpace;
			if (interSlotDistance >= 12)
				interSlotDistance = 12;
		}
		layoutSlots(0, 40, BattleScreen.this.width, verticalSpace, interSlotDistance);
		{
			BattleScreen.this.root = Sprite2.create(1, true);
			cursorFront = Sprite2.createChild(BattleScreen.this.root);
			cursorFront.setDepth(0);
			
			cursorBack = Sprite2.createChild(BattleScreen.this.root);
			cursorBack.setDepth(3);
			gridOverlay = Sprite2.createChild(BattleScreen.this.root);
			gridOverlay.setDepth(4);
			showOverlay = false;
			altCursor = true;
			
			mapDirty = true;
			BattleScreen.this.map = map;
		}
		// With no units only the layout and cursor sprites exist, and the twin checks below are
		// skipped.
		if (units == null)
			return;
		
		// Initialize units
		for (int side = 0; side < units.length; side++)
		{
			if (units[side] == null)
				continue;
			// Each unit lands at index kind2; codes outside 0..19 are skipped, and a repeated code
			// replaces the earlier unit in the table.
			byte unitCode = units[side].kind2;
			Unit u = units[side];
			if (u == null || (unitCode < 0 || unitCode >= 20))
				continue;
			DataLoader.players[unitCode] = u;
			// Stat 2 serves as maximum HP throughout this class; HP is clamped to it, and
			// strengthPoints is reset from hp only in that case.
			int maxHp = u.getStat((byte) 2);
			if (u.hp >= maxHp)
			{
				u.hp = (short) maxHp;
				u.strengthPoints = u.hp;
			}
			// advance and drawUnit iterate itemList without a null check, so every placed unit
			// gets one here.
			u.itemList = new Vector();
			u.kind2 = unitCode;
			System.gc();
			// Sprite data is looked up by spriteId; if creation fails a plain sprite stands in,
			// and weaponType 1 mirrors it.
			if (u.hasSpriteId())
			{
				Short key = new Short((short) u.spriteId);
				byte[] data = (byte[]) DataLoader.cache.get(key);
				byte[][] frameData = (byte[][]) DataLoader.frameData.get(key);
				byte[][] animData = (byte[][]) DataLoader.animTable.get(key);
				u.weapon = Sprite2.createFromSpriteId(u.spriteId, data, animData, frameData, true);
				if (u.weapon == null)
				{
					u.weapon = Sprite2.createPlain(0, 1, 0, 0, 32, 0, 72, 0, 0, 0, 0, 0, true);
				}

				if (u.weapon != null)
				{
					if (u.weaponType == 1)
						u.weapon.setMirrored(true);
					else
						u.weapon.setMirrored(false);
				}
			}
			else
			{
				if (u.kind == 4)
					u.weapon = u.buildAltSprite(true);
				else
					u.weapon = u.buildSprite(true);  
			}
			// Armor is drawn by drawUnit only while the unit has hp <= 0 and its weapon animation
			// is not complete.
			u.armor = Sprite2.createChild(root);
			u.armor.setFrame(2, -1);
			// Left-side units (codes 0-9) have their sprites marked selected.
			if (isLeftSide(unitCode))
			{
				if ( u.weapon != null)
					u.weapon.setSelected(true);
				u.armor.setSelected(true);
			}
			if ( u.weapon != null)
				u.weapon.setPosition(slotCoord(unitCode, 0), slotCoord(unitCode, 1));
			u.armor.setPosition(slotCoord(unitCode, 0), slotCoord(unitCode, 1));
		}
		nextTurnReady = false;
		// The local player's flags are treated as a slot code whose partner is the neighbouring
		// code: 3 pairs with 4, 12 with 11.
		int opposingSide = isLeftSide(DataLoader.localPlayer.flags) ? DataLoader.localPlayer.flags + 1 : DataLoader.localPlayer.flags - 1;
		Unit opponent;
		// A network opponent sets nextTurnReady, which also skips the twin checks below.
		if ((opponent = unitAt(opposingSide)) != null && opponent.isNetwork())
			nextTurnReady = true;
		// Posts a banner when the twin has no HP, no energy or too much load; the first two cases
		// stop checking there.
		if (DataLoader.localPlayer.hasTwin() && !nextTurnReady)
		{
			Unit player = (Unit) DataLoader.localPlayer.twin;
			if (player.hp <= 0)
			{
				String dead = StyledText.makeColored(GameUtils.text(280) + "\u4e3a" + 0, 0xFF0000);
				String s = GameUtils.text(782) + dead + GameUtils.text(1218);
				BannerQueue.postText(s);
				return;
			}
			if (player.energy <= 0)
			{
				String dead = StyledText.makeColored(GameUtils.text(789) + "\u4e3a" + 0, 0xFF0000);
				String s = GameUtils.text(782) + dead + GameUtils.text(1218);
				BannerQueue.postText(s);
				return;
			}
			if (player.load > Unit.scaleByLevel(player.level))
			{
				String bansuan1219 = GameUtils.text(1219);
				String s = GameUtils.text(782) + StyledText.makeColored(bansuan1219, 0xFF0000) + GameUtils.text(1218);
				BannerQueue.postText(s);
			}
		}
	}

	/**
	 * Drops sprite and item references for every placed unit but keeps the units in
	 * DataLoader.players, so unitAt still finds them.
	 */
	public final void releaseSprites()
	{
		if (DataLoader.players == null)
			return;
		for (int i = 0; i < 20; i++)
		{
			Unit u = unitAt(i);
			if (u == null)
				continue;
			u.weapon = null;
			u.armor = null;
			u.itemList = null;
		}
		System.gc();
	}
	
	public final void setShowTimer(boolean value)
	{
		showTimer = value;
	}

	public final void setShowOverlay(boolean value)
	{
		showOverlay = value;
	}

	public final void setShowMarkers(boolean value)
	{
		showMarkers = value;
	}

	public final void setShowHealthBars(boolean value)
	{
		showHealthBars = value;
	}
	
	public final void setSelectedSlot(int slot)
	{
		selectedSlot = slot;
	}
	
	public final void setHighlightCells(byte[] cells)
	{
		highlightCells = cells;
	}
	
	public final void setAltCursor(boolean alt)
	{
		altCursor = alt;
	}
	
	public final boolean isFinished()
	{
		return finished;
	}

	/**
	 * Restores each unit's strengthPoints from hp, sets frame 4, moves the sprite back to its
	 * slot, hides units with status flag 1 or no HP, and empties every effect and action list.
	 */
	public final void resetTurn()
	{
		for (int i = 0; i < 20; i++)
		{
			Unit u = unitAt(i);
			if (u == null)
				continue;
			u.strengthPoints = u.hp;
			if (u.weapon != null)
			{
				u.weapon.setLooping(false);
				u.weapon.setFrame(4, -1);
				int unitCode = u.kind2;
				u.weapon.setPosition(slotCoord(unitCode, 0), slotCoord(unitCode, 1));
				if (u.hasStatusFlag(1) || u.hp <= 0)
					u.weapon.setVisible(false);
			}
			u.itemList.removeAllElements();
		}

		effects.removeAllElements();
		actionQueue.removeAllElements();
		pendingEffects.removeAllElements();
		System.gc();
		finished = true;
	}

	/**
	 * Runs once per frame. finished becomes false if any item sprite or effect exists at the start
	 * of this call; lists are walked backwards so removing an entry does not skip the next.
	 */
	public final void advance()
	{
		finished = true;
		playingEffects = true;
		for (int i = 0; i < 20; i++)
		{
			Unit u = DataLoader.players[i];
			if (u == null || u.weapon == null)
				continue;
			u.weapon.tick();
			for (int j = u.itemList.size() - 1; j >= 0; j--)
			{
				finished = false;
				Sprite2 s = (Sprite2) u.itemList.elementAt(j);
				s.tick();
				if (!s.isAlive())
					u.itemList.removeElement(s);
			}
		}

		for (int i = pendingEffects.size() - 1; i >= 0; i--)
		{
			Effect e = (Effect) pendingEffects.elementAt(i);
			if (e == null)
				continue;
			finished = false;
			playingEffects = false;
			e.update();
			if (e.isFinished())
				pendingEffects.removeElement(e);
		}

		for (int i = effects.size() - 1; i >= 0; i--)
		{
			Effect e = (Effect) effects.elementAt(i);
			if (e == null)
				continue;
			finished = false;
			e.update();
			if (e.isFinished())
				effects.removeElement(e);
		}

		// A new group is taken only when the queue is non-empty and everything above was idle.
		if (actionQueue == null || actionQueue.size() == 0 || !finished)
			return;
		// Snapshot sized to the player table (20 entries) so chainEffect can index it by slot.
		slotHealth = new short[DataLoader.players.length];
		for (int i = 0; i < slotHealth.length; i++)
		{
			Unit u = unitAt(i);
			if (u == null)
				continue;
			slotHealth[i] = u.strengthPoints;
		}
		Vector action = (Vector) actionQueue.elementAt(0);
		actionQueue.removeElementAt(0);
		Command2 act = null;
		int macro = 0; 
		Vector skills = null;
		int delay = 0;
		int j = action.size();

		// Counts hits per slot for opcode 71 commands handled on their own, so their floating
		// numbers can be staggered.
		byte[] slots = new byte[20];
		// Opcode 70 opens an action whose param3 says how many following opcode 71 commands belong
		// to it; once that many are collected the action is queued and the delay grows by 11. An
		// opcode 71 with no open action is handled alone. Example [70 (param3 2), 71, 71, 71]: two
		// hits join the action at delay 0 and the third is handled alone. A group holding only one
		// opcode 70 command is queued at once with no hits.
		for (int k = 0; k < j; k++)
		{
			Command2 c = (Command2) action.elementAt(k);
			if (c == null)
				continue;
			if (c.opcode == 70)
			{
				act = c;
				macro = act.param3;
				skills = new Vector();
				if (j == 1)
					queueEffects(act, new Vector(), delay);
			}
			else
			{
				if (c.opcode != 71)
					continue;
				if (macro <= 0)
				{
					chainEffect(null, c, slots);
				}
				else
				{
					macro--;
					skills.addElement(c);
					if (macro == 0)
					{
						queueEffects(act, skills, delay);
						delay += 11;
					}
				}
			}
		}

		// Keeps paint from showing the cursor and timer this frame, before the new effects are
		// first ticked.
		finished = false;
	}

	/**
	 * The message is shown at the top for 2000 ms from now.
	 */
	public final void setMessage(String message)
	{
		this.message = message;
		messageTime = System.currentTimeMillis();
	}

	/**
	 * Null keeps the current queue; otherwise this Vector is used directly and emptied by advance.
	 */
	public final void setActionQueue(Vector actions)
	{
		if (actions == null)
			return;
		actionQueue = actions;
	}

	/**
	 * Picks the effect by param2: 5 spawns an effect at the unit's sprite, 1, 3 and 4 build an
	 * action effect with its hits as children, and 2, 6 and 7 play fixed image, tracker or return
	 * effects.
	 */
	private final void queueEffects(Command2 act, Vector skills, int delay)
	{
		if (act == null)
			return;
		Unit u;
		switch (act.param2)
		{
			case 5: // '\005'
				// Added only when the source unit and its sprite exist; left-side units get
				// reversed set.
				byte unitCode = act.kind;
				Effect spawn = new Effect((byte) 6);
				spawn.scene = this;
				if (spawn.scene != null)
				{
					spawn.sourceActor = unitAt(unitCode);
					if (spawn.sourceActor != null && spawn.sourceActor.weapon != null)
					{
						spawn.reversed = isLeftSide(unitCode);
						spawn.x = spawn.sourceActor.weapon.posX;
						spawn.y = spawn.sourceActor.weapon.posY;
						pendingEffects.addElement(spawn);
					}
				}
				return;

			case 1: // '\001'
			case 3: // '\003'
			case 4: // '\004'
				byte side = act.kind;
				byte slot = act.param1;
				short op = act.value;
				short s1 = act.value2;
				short s2 = act.value3;
				// The effect is dropped when the acting unit is missing or the slot list from
				// param1 is null or empty; otherwise the actor's sprite is moved to its own slot
				// and armed follows its isReady state.
				byte[] slots = TurnPlanner.slotsFor(slot);
				Effect e = new Effect((byte) 5);
				e.scene = this;
				e.userActor = unitAt(side);
				if (e.userActor == null)
				{
					e = null;
				}
				else if (slots == null)
				{
					e = null;
				}
				else if (slots.length <= 0)
				{
					e = null;
				}
				else
				{
					e.actorIds = slots;
					e.actionCode = op;
					e.slotA = s1;
					e.slotB = s2;
					e.x = slotCoord(side, 0);
					e.y = slotCoord(side, 1);
					e.userActor.weapon.setPosition(e.x, e.y);
					e.armed = e.userActor.weapon.isReady();
					pendingEffects.addElement(e);
				}
				if (e == null)
					return;
				u = unitAt(side);
				if (u == null)
					return;
				if (act.label != null)
				{
					String name = u.label;
					String message = act.label;
					e.senderName = name;
					e.message = message;
				}
				e.delay = delay;
				if (skills == null)
					return;
				// Hits chained into this action keep their own per-slot counter, separate from the
				// one in advance.
				byte[] slots2 = new byte[20];
				for (int i = 0; i < skills.size(); i++)
				{
					Command2 c = (Command2) skills.elementAt(i);
					if (c == null)
						continue;
					chainEffect(e, c, slots2);
				}
				return;

			case 6: // '\006'
				u = unitAt(act.kind);
				Effect.createImageEffect(this, 5, u, (byte) 1);
				Effect.createTrackerAt(this, u, 8, 4, 20, false);
				return;

			case 2: // '\002'
				u = unitAt(act.kind);
				Effect.createImageEffect(this, 1, u, (byte) 1);
				Effect.createTrackerAt(this, u, 14, -99, 1, false);
				return;

			case 7: // '\007'
				u = unitAt(act.kind);
				Effect.createReturnEffect(this, u, 6);
				if (act.label != null)
					Effect.createMessage(this, act.kind, act.label);
				return;
		}
	}

	/**
	 * param2 holds the skill in its low 7 bits and a direction flag in bit 7; e.g. 0x8B gives
	 * skill 11 with right set, which also holds after the byte sign-extends. Every effect created
	 * here is attached to base when base is given.
	 */
	private final void chainEffect(Effect base, Command2 c, byte[] slots)
	{
		if (c == null)
			return;
		byte slot = c.param1;
		byte skill = (byte) (c.param2 & 0x7f);
		boolean right = (byte) (c.param2 >> 7 & 0x1) == 1;
		byte summon = c.param3;
		short delta = c.value;
		short itemKind = c.value3;

		Unit target = unitAt(slot);
		if (target == null)
			return;

		// Counts this hit on the slot so the floating number below can be staggered.
		if (slot >= 0 && slot < slots.length)
			slots[slot]++;

		// Item effects are spawned only when DataLoader.mode2 is 0.
		if (itemKind > 0)
		{
			if (DataLoader.mode2 == 0)
				Effect.spawnEffectFor(this, itemKind, 1, target);
		}
		if (skill == 11)
		{
			// Tracker distance is -3, or 3 when the target's side is 2.
			int dist = -3;
			if (TurnPlanner.sideOf(target) == 2)
				dist = 3;
			Effect e1 = Effect.createImageEffect(this, 4, target, (byte) 1);
			if (base != null)
				base.addChild(e1);
			e1 = Effect.createTracker(this, target, 8, 4, 10, dist, right);
			if (base != null)
				base.addChild(e1);
		}
		if (skill == 2)
		{
			Effect e2 = Effect.createTrackerAt(this, target, 11, 4, 1, right);
			if (base != null)
				base.addChild(e2);
		}
		if (skill == 10 || skill == 13 || skill == 15)
		{
			Effect e3 = Effect.createTrackerAt(this, target, 12, 4, 1, right);
			if (base != null)
				base.addChild(e3);
		}
		// Skills 2, 10, 13 and 15 also get a return effect after their tracker.
		if (skill == 10 || skill == 13 || skill == 15 || skill == 2)
		{
			Effect e4 = Effect.createReturnEffect(this, target, 6);
			if (base != null)
				base.addChild(e4);
		}
		if (skill == 16)
		{
			// Unlike the other effects here, this one is added straight to effects as well as to
			// base.
			Effect e5 = new Effect((byte) 7);
			e5.scene = this;
			Unit dying = unitAt(slot);
			if (dying == null)
			{
				e5 = null;
			}
			else
			{
				e5.targetActor = dying;
				effects.addElement(e5);
			}
			if (base != null)
				base.addChild(e5);
		}
		// Clamps the tracked HP to 0..max. With 40 tracked, max 50: delta -55 gives 0 and delta
		// +20 gives 50. No HP-change effect is made when clamping leaves the value unchanged, but
		// the number is still shown; the last argument is 0 for a heal and 1 for damage.
		if (summon == 0 && delta != 0)
		{
			// Apply the change to the tracked health and clamp it to [0, max]
			int maxHp = target.getStat((byte) 2);
			short oldHp = slotHealth[slot];
			int newHp = oldHp + delta;
			if (newHp <= 0)
				newHp = 0;
			else if (newHp > maxHp)
				newHp = maxHp;
			slotHealth[slot] = (short) newHp;
			if (newHp != oldHp)
			{
				Effect e6 = Effect.createHpChange(this, target, oldHp, newHp, maxHp, delta > 0 ? (byte) 0 : (byte) 1);
				if (base != null)
					base.addChild(e6);
			}

			// Floating number above the unit
			boolean highlighted = skill == 13;
			Effect e8 = null;
			Unit shown = unitAt(slot);
			if (shown != null && shown.weapon != null)
			{
				short x = shown.weapon.posX;
				int y = shown.weapon.posY - 24;
				int dx;
				if (isLeftSide(slot))
					dx = -1;
				else
					dx = 1;
				int dy = -3;
				if (highlighted)
				{
					dx = 0;
					dy = -2;
				}
				int font = 1;
				int amount = delta;
				if (amount > 0)
				{
					font = 2;
					dx = 0;
				}
				if (amount < 0)
					amount = -amount;
				e8 = Effect.createFloatingText(this, "" + amount, x, y, dx, dy, font, highlighted);
			}
			// Numbers for the same slot start at different speeds so they don't overlap
			if (e8 != null && e8.velocity != null)
				e8.velocity[1] = -3 - 2 * (slots[slot] - 1);
			if (base != null)
				base.addChild(e8);
		}
		// A command label becomes a message effect on the hit slot.
		if (c.label != null)
		{
			Effect e7 = Effect.createMessage(this, slot, c.label);
			if (base != null)
				base.addChild(e7);
		}
	}

	/**
	 * Draws in order: background and map, fade banner, player panel, grid cells, units, effects,
	 * health bars, cursor, timer, turn counter, bottom banner, then top message.
	 */
	public final void paint(Graphics g)
	{
		if (map != null)
		{
			g.setColor(0x604B48);
			g.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
			if (mapDirty)
			{
				map.invalidate();
				mapDirty = false;
			}
			map.drawTiles(g, false, false);
		}

		BannerQueue.drawFadeBanner(g);
		HudRenderer.drawPlayerPanel(g, DataLoader.localPlayer, true, nextTurnReady);
		if (showOverlay && finished && highlightCells != null && gridOverlay != null)
		{
			Sprite2 grid = gridOverlay;
			grid.tick();
			for (int i = 0; i < highlightCells.length; i++)
			{
				int slot = highlightCells[i];
				grid.paint(g, slotCoord(slot, 0), slotCoord(slot, 1));
			}

		}
		
		// Draw player sprite
		Vector l = new Vector();
		for (int i = 0; i < 20; i++)
		{
			Unit u = DataLoader.players[i];
			if (u != null && u.weapon.isVisible())
				l.addElement(u);
		}
		l = sortByY(l);
		// Group order is even-left, odd-left, odd-right, even-right, matching the numbers
		// drawUnitLayer assigns.
		drawUnitLayer(g, 1);
		drawUnitLayer(g, 2);
		drawUnitLayer(g, 4);
		drawUnitLayer(g, 3);
		for (int i = 0; i < l.size(); i++)
		{
			Unit u = (Unit) l.elementAt(i);
			drawUnit(g, u);
		}

		for (int i = 0; i < effects.size(); i++)
		{
			Effect e = (Effect) effects.elementAt(i);
			if (e != null)
				e.render(g, 0, 0);
		}

		if (showHealthBars)
		{
			for (byte slot = 0; slot < 20; slot++)
			{
				Unit u = unitAt(slot);
				if (u == null)
					continue;
				int barX = slotCoord(slot, 0) - 15;
				// The bar sits 33 px above the slot point, with the skill icons starting 7 px
				// below the bar's top.
				int barY = slotCoord(slot, 1) - 3 - 30;
				if (u.strengthPoints > 0)
					drawHealthBar(g, barX, barY, 0xFFD329, u.strengthPoints, u.getStat((byte) 2));
				barY += 7;
				drawIcons(g, slot, barX, barY);
			}
		}
		if (showOverlay && finished)
		{
			int slot = selectedSlot;
			int x = slotCoord(slot, 0);
			// The cursor is drawn 32 px above the slot; without full health bars, the selected
			// unit's bar and label go at slot y - 3.
			int y = slotCoord(slot, 1) - 40;
			Sprite2 grid = cursorFront;
			if (!altCursor)
				grid = cursorBack;
			if (grid != null)
			{
				grid.tick();
				grid.paint(g, x, y + 8);
				Unit u;
				if (!showHealthBars && (u = unitAt(slot)) != null && !u.hasStatusFlag(1))
				{
					int barX = x - 15;
					int barY = y + 40 - 3;
					if (u.strengthPoints > 0)
						drawHealthBar(g, barX, barY, 0xFFD329, u.strengthPoints, u.getStat((byte) 2));
					HudRenderer.drawOutlinedText(g, 0x7670, 0xD1EBD6, u.label, x, barY + 5, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}

		if (playingEffects && finished && showTimer)
		{
			TurnPlanner c = MainCanvas.battle;
			if (c != null)
			{
				// Whole seconds rounded up: 4500 ms shows 5, 5000 ms shows 5; font 1 is used below
				// 10 seconds.
				int timeLeft = c.timeLeft(c.turn);
				if (timeLeft > 0)
				{
					int seconds = timeLeft / 1000;
					if (seconds <= 0)
						seconds = 0;
					if (timeLeft % 1000 != 0)
						seconds++;
					int font = 2;
					if (seconds < 10)
						font = 1;
					
					HudRenderer.drawGlyphText(g, String.valueOf(seconds), 0 + width / 2, 0, font, Graphics.HCENTER | Graphics.TOP);
				}
			}
		}
		int t = 0;
		if (MainCanvas.battle != null)
			t = MainCanvas.battle.turn;
		if (t > 0)
		{
			// Turn number out of a fixed 30.
			String label = GameUtils.text(801) + t + "/" + 30;
			g.setColor(0xFEF8B6);
			g.drawString(label, HudRenderer.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
		}
		// Draw messages
		{
			g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
			if (banner != null)
			{
				// An expired banner ends paint early, so the top message is skipped for that
				// frame.
				if (System.currentTimeMillis() - bannerTime >= 2000L)
				{
					banner = null;
					return;
				}
				int bannerY = HudRenderer.screenHeight - GameUtils.lineHeight;
				g.setColor(0x4E4360);
				g.fillRect(0, bannerY, HudRenderer.screenWidth, GameUtils.lineHeight);
				g.setColor(0xFEF8B6);
				banner.draw(g, HudRenderer.centerX, bannerY, Graphics.HCENTER | Graphics.TOP);
			}
			if (message != null)
			{
				if (System.currentTimeMillis() - messageTime >= 2000L)
				{
					message = null;
					return;
				}
				g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
				g.setColor(0x4E4360);
				g.fillRect(0, 0, HudRenderer.screenWidth, GameUtils.lineHeight);
				g.setColor(0xFEF8B6);
				g.drawString(message, HudRenderer.centerX, 0, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	/**
	 * Two rows of 10 px icons for skill types 0 and 1; the clip is reset afterwards because
	 * drawIcon narrows it.
	 */
	private static void drawIcons(Graphics g, byte slot, int x, int y)
	{
		Image icons = HudRenderer.scrollBarImage;
		if (icons == null)
			return;
		TurnPlanner c = MainCanvas.battle;
		if (c == null)
			return;
		int ix = x;
		int iy = y;
		short[] ids = c.topSkills(slot, (byte) 0);
		for (int i = 0; i < ids.length; i++)
		{
			drawIcon(g, ix, iy, ids[i], icons);
			ix += 10;
		}

		ix = x;
		iy += 10;
		ids = c.topSkills(slot, (byte) 1);
		for (int i = 0; i < ids.length; i++)
		{
			drawIcon(g, ix, iy, ids[i], icons);
			ix += 10;
		}
		g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
	}

	/**
	 * Takes the lowest set bit of id among 16 and subtracts 3 to get a cell in a sheet 7 cells
	 * wide, then clips to one 10x10 cell. Example: id 0x20 → bit 5 → cell 2 → image offset (-20,
	 * 0); bit 10 → cell 7 → second row, first column.
	 */
	private static final void drawIcon(Graphics g, int x, int y, int id, Image img)
	{
		if (img == null)
			return;
		int idx = -1;
		for (int i = 0; i < 16; i++)
		{
			if ((id & 1 << i) != 0)
			{
				idx = i - 3;
				break;
			}
		}

		g.setClip(x, y, 10, 10);
		g.drawImage(img, x - 10 * (idx % 7), y - 10 * (idx / 7), 0);
	}

	/**
	 * A 30x7 frame, 28x5 inner box and 26x3 track; the fill is hp*26/maxHp wide but at least 1 px
	 * when hp > 0. Example: 10 of 50 gives 5 px, 1 of 50 gives 1 px.
	 */
	private static void drawHealthBar(Graphics g, int x, int y, int color, int hp, int maxHp)
	{
		g.setColor(0xF2E0E5);
		g.fillRect(x, y, 30, 7);
		x++;
		y++;
		g.setColor(0x3E012E);
		g.fillRect(x, y, 28, 5);
		x++;
		y++;
		int width = hp * 26 / maxHp;
		if (hp > 0 && width == 0)
			width = 1;
		g.setColor(0x91424F);
		g.fillRect(x, y, 26, 3);
		g.setColor(color);
		g.fillRect(x, y, width, 3);
	}

	/**
	 * Groups by slot code: even below 10 is 1, odd below 10 is 2, even from 10 is 3, odd from 10
	 * is 4; only units of the requested group are drawn.
	 */
	private final void drawUnitLayer(Graphics g, int side)
	{
		for (int i = 0; i < 20; i++)
		{
			Unit u = DataLoader.players[i];
			if (u == null)
				continue;
			int unitCode = u.kind2;
			boolean evenSlot = (unitCode & 1) == 0;
			int unitType;
			if (evenSlot)
			{
				if (unitCode < 10)
					unitType = 1;
				else
					unitType = 3;
			}
			else if (unitCode < 10)
			{
				unitType = 2;
			}
			else
			{
				unitType = 4;
			}
			if (unitType == side)
				drawUnit(g, u);
		}
	}

	// Draw player sprite
	private final void drawUnit(Graphics g, Unit u)
	{
		u.weapon.paint(g, 0, 0);
		if (!u.weapon.isComplete() && u.hp <= 0)
			u.armor.paint(g, 0, 0);
		for (int j = u.itemList.size() - 1; j >= 0; j--)
		{
			Sprite2 s = (Sprite2) u.itemList.elementAt(j);
			s.paint(g, 0, 0);
		}

		if (!showMarkers)
			return;
		if (!u.weapon.isComplete())
			return;
		TurnPlanner c = MainCanvas.battle;
		if (c != null && (c.missCount >> u.kind2 & 0x1) == 1)
		{
			g.drawImage(HudRenderer.scrollImage, u.weapon.posX, u.weapon.posY - 40, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Insertion sort by ascending sprite y; a unit goes before the first one strictly lower, so
	 * equal y keeps the input order.
	 */
	private static Vector sortByY(Vector l)
	{
		Vector result = new Vector(l.size());
		for (int i = 0; i < l.size(); i++)
		{
			Unit u = (Unit) l.elementAt(i);
			int index = 0;
			for (index = 0; index < result.size(); index++)
			{
				Unit v = (Unit) result.elementAt(index);
				if (u.weapon.posY < v.weapon.posY)
				{
					result.insertElementAt(u, index);
					break;
				}
			}

			if (index == result.size())
				result.addElement(u);
		}

		return result;
	}
	
	/**
	 * Out-of-range slots give 0, placing their effects at the screen edge; dimension 0 is x, 1 is
	 * y.
	 */
	public final short slotCoord(int slot, int dimension)
	{
		if (slot < 0 || slot >= 20)
			return 0;
		return slotPositions[slot][dimension];
	}

	/**
	 * True for every code below 10, negatives included.
	 */
	public static boolean isLeftSide(byte slotCode)
	{
		if (slotCode < 10)
			return true;
		else
			return false;
	}

	// This function pre-calculates the geometry for the 20 character slots
	private void layoutSlots(int left, int top, int areaWidth, int areaHeight, int offset) 
	{
		// Horizontal margin before each pair of slots
		int margin = (areaWidth / 2 - 54) / 3;
		if (margin <= 0)
			margin = 0;

		// Vertical space between adjacent rows
		int rowHeight = (areaHeight - offset) / 5;

		// Row counter, from the top of the screen to the bottom
		int row = 0;
		boolean isRightSide = false;
		// UnitCode, from 0 to 19
		int slot = 0;

		while (slot < 20)
		{
			int x = left + margin + 12;
			int y = top + rowHeight * (row + 1);
			if (isRightSide)
			{
				x = left + areaWidth - (margin + 12) - 30;
				y += offset;
			}
			
			slotPositions[slot][0] = (short) x;
			slotPositions[slot][1] = (short) y;
			slot++;

			// The second slot of the pair is 30 pixels to the right, shifted vertically by offset
			x = x + 30;
			
			if (isRightSide)
			{
				y = y - offset;
			}
			else
			{
				y = y + offset;
			}

			slotPositions[slot][0] = (short) x;
			slotPositions[slot][1] = (short) y;
			slot++;
			row++;

			// From slot[10] onward the slots are on the right side, starting again at the top row
			if (slot == 10)
			{
				isRightSide = true;
				row = 0;
			}
		}
	}
}
