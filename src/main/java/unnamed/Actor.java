/*
 * Runs a timed full-screen particle effect drawn over the map: small marks or image drops fall,
 * and slanted streaks fall, burst into shrinking rings and then fall again. The caller sets the
 * public state, calls reset() once to derive the mode, timers and spawn grid, then calls render(g)
 * every frame. Each render call advances and draws every live actor, removes finished ones, tops
 * the pool up through spawn(), and can replace a whole frame with a full-screen flash. Actors keep
 * world coordinates and add the TileMap camera offset whenever they are tested or drawn, so they
 * scroll with the map. All effect state is static and shared, and the effect ends itself by
 * setting state to 0 once lifetime runs out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {

	/**
	 * Selects behaviour in step and draw: 1 is a small falling mark, 2 is a streak, and 6 is an
	 * image drop; other values neither move nor draw, since neither switch has a default.
	 */
	private byte kind;

	private short x;
	private short y;
	private short span;

	private byte dx;
	private byte dy;
	/**
	 * World y at which kinds 1 and 6 finish and at which a kind 2 streak starts its burst.
	 */
	private short limit;
	/**
	 * -1 means no frame. Otherwise it serves as a colour index (kind 1), an image strip (kind 6),
	 * a burst stage or a colour parity (kind 2).
	 */
	private byte frame = -1;

	/**
	 * 0 is off. reset folds 3, 4 and 5 into 2 and folds 7 into 1, keeping the original value in
	 * mode. 6 spawns image drops, and 8 only flashes because spawn has no case for it.
	 */
	public static byte state = 0;
	private static byte mode = 0;
	private static short tick;
	private static short lifetime;
	private static byte flashing = 0;
	private static byte flashSteps = 0;

	private static short spawnDelay = -1;
	private static byte spawnCounter;
	private static byte[] sizesW;
	private static byte[] sizesH;
	private static Image sprite;
	private static Vector items;
	private static Actor[] slots;
	private static int rowSpan;
	private static int cellW;
	private static int cellH;

	static {
		Actor.flashing = 0;
		Actor.flashSteps = 0;
		Actor.spawnDelay = -1;
		Actor.sizesW = new byte[] { 16, 10, 6, 2 };
		Actor.sizesH = new byte[] { 8, 6, 4, 2 };
		Actor.sprite = null;
	}

	private Actor(final byte kind, final short x, final short y, final byte dx, final byte dy, final short span) {
		// Initialize object
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.span = span;
		// If span less than zero, set span to absolute
		// value
		if (this.span < 0) {
			this.span = (short) -this.span;
		}
		// Compute limit
		this.computeLimit();
		// Store values
		this.dx = dx;
		this.dy = dy;
	}

	private void computeLimit() {
		// Fall limit: start y plus span plus
		// half of centerY
		this.limit = (short) (this.y + this.span + (GameRenderer.centerY >> 1));
	}

	private boolean step() {
		// Check kind
		boolean finished = false;
		switch (this.kind) {
			case 6:
			case 1: {
				// Move
				this.x += (short) this.dx;
				this.y += (short) this.dy;
				// Check for fall limit
				if (this.y >= this.limit) {
					finished = true;
					break;
				}
				// Only the bottom, left and right edges end the actor, so actors spawned above the
				// screen keep falling into view.
				if (this.y + TileMap.cameraY >= GameRenderer.screenHeight || this.x + TileMap.cameraX < 0
						|| this.x + TileMap.cameraX >= GameRenderer.screenWidth) {
					finished = true;
					break;
				}
				break;
			}
			case 2: {
			final int py = this.y + TileMap.cameraY;
			final int px = this.x + TileMap.cameraX;
				if (py >= GameRenderer.screenHeight) {
					finished = true;
					break;
				}
				// The limit is checked before moving. Each step moves left by dx, grows dx by 2
				// while it is below 100, and shrinks dy by 2 down to 1, so the path speeds up
				// leftward and flattens.
				if (Actor.mode == 5) {
					// Refresh position
					if (px < -10 || this.y >= this.limit) {
						finished = true;
						break;
					}
					this.x -= (short) this.dx;
					this.y += (short) this.dy;
					if (this.dx < 100) {
						this.dx += 2;
					}
					this.dy -= 2;
					if (this.dy <= 0) {
						this.dy = 1;
					}
					break;
				}
				// Check position and frame
				if (px < -10 || px >= GameRenderer.screenWidth + 10) {
					finished = true;
					break;
				}
				// A streak moves only while frame is -1 and holds still during its burst.
				if (this.frame < 0) {
					// Refresh position
					this.x -= 2;
					this.y += (short) this.dy;
				}
				// Check for fall limit
				if (this.y >= this.limit) {
					// Calculate maximum frames
					byte maxFrames = 4;
					if (Actor.mode == 3) {
						maxFrames = 2;
					}
					// Increase frame and check
					// limits
					++this.frame;
					if (this.frame >= maxFrames) {
						this.frame = -1;
						this.computeLimit();
					}
				}
				break;
			}
		}
		return finished;
	}

	private void draw(final Graphics g) {
		final int py = this.y + TileMap.cameraY;
		final int px = this.x + TileMap.cameraX;
		switch (this.kind) {
			case 6: {
				if (Actor.sprite != null) {
					// Each frame is a 6-pixel-high strip of the image starting at row frame*6;
					// anchor 20 is TOP|LEFT.
					GameRenderer.drawImageRegion(g, Actor.sprite, 0, this.frame * 6, Actor.sprite.getWidth(), 6,
							GameRenderer.mapDirection((byte) 0), px, py, 20);
				}
				break;
			}
			case 1: {
				// Draw mark
				if (Actor.mode == 7) {
					// Set color
					g.setColor(16580518);
					// Check frame
					switch (this.frame) {
						case 0: {
							g.setColor(8089087);
							break;
						}
						case 1: {
							g.setColor(16757473);
							break;
						}
						case 2: {
							g.setColor(9305928);
							break;
						}
					}
					// Draw mark
					g.fillRect(px, py, 4, 4);
				} else {
					// Draw cross
					g.setColor(16711679);
					g.fillRect(px - 1, py - 1, 3, 3);
					g.fillRect(px, py - 2, 1, 5);
					g.fillRect(px - 2, py, 5, 1);
				}
				break;
			}
			case 2: {
			final byte currentFrame = this.frame;
				// Set color
				g.setColor(16777215);
				// Draw mark
				if (Actor.mode == 5) {
					// Color by frame
					if ((this.frame & 0x1) != 0x0) {
						g.setColor(16776108);
					} else {
						g.setColor(15512626);
					}
					// Draw shoot
					g.fillRect(px, py, 2, 2);
					break;
				}
				// dx doubles as the streak length: the tail sits 2 pixels left of the head and dx
				// pixels below it.
				final int tailX = px - 2;
				final int tailY = py + this.dx;
				if (currentFrame >= 0) {
					byte sizeW = 18;
					byte sizeH = 18;
					// Burst sizes shrink per frame, from a 16x8 ellipse centred on the tail at
					// frame 0 to 2x2 at frame 3.
					if (currentFrame < Actor.sizesW.length) {
						sizeW = Actor.sizesW[currentFrame];
						sizeH = Actor.sizesH[currentFrame];
					}
					final int halfW = sizeW >> 1;
					final int halfH = sizeH >> 1;
					final int arcX = tailX - halfW;
					final int arcY = tailY - halfH;
					if (Actor.mode == 3) {
						g.setColor(13589023);
						g.fillRect(tailX - 1, tailY - 2, 3, 3);
						g.setColor(16377233);
						g.fillRect(tailX + 3, tailY - 4, 3, 3);
					} else if (Actor.mode == 4) {
						g.setColor(664401);
						g.fillRect(tailX - 1, tailY - 2, 3, 3);
						g.setColor(4814208);
						g.fillRect(tailX + 3, tailY - 4, 3, 3);
					} else {
						g.drawArc(arcX, arcY, (int) sizeW, (int) sizeH, 0, 360);
					}
					break;
				}
				if (Actor.mode == 3) {
					// Calculate
					int step = (tailY - py) / 3 + 1;
					// Draw segments
					int cx = px;
					int cy = py;
					for (final int seg : new int[] { 0, 1, 2 }) {
						int nx = cx - 1;
						int ny = cy + step;
						// Set color
						if (seg == 0) {
							g.setColor(15492622);
						} else if (seg == 1) {
							g.setColor(16427796);
						} else {
							g.setColor(16376975);
						}
						// Draw segments
						g.drawLine(cx, cy, nx, ny);
						g.drawLine(cx + 1, cy, nx + 1, ny);
						// Refresh position
						cx = nx;
						cy = ny;
					}
				} else if (Actor.mode == 4) {
					// Set color
					g.setColor(1452095);
					// Draw line
					g.drawLine(px, py, tailX, tailY);
					g.setColor(3105197);
					g.drawLine(px + 1, py, tailX + 1, tailY);
				} else {
					// Draw line
					g.drawLine(px, py, tailX, tailY);
				}
				break;
			}
		}
	}

	private static void spawn() {
		// Check global state
		switch (Actor.state) {
			case 2:
			case 1: {
				// Check elements
				if (Actor.items.size() >= 40) {
					break;
				}
				// Fill up to 40 elements
				final int missing = 40 - Actor.items.size();
				Actor obj = null;
				for (int n = 0; n < missing; ++n) {
				// Generate enemies and spawn
				final int row = Actor.spawnCounter / 4;
				final int col = Actor.spawnCounter % 4;
				Actor anActor;
					if (Actor.state == 2) {
						anActor = newShooter(row, col);
					} else {
						// Generate enemy and spawn
						// Object
						anActor = newEnemy(row, col);
					}
					Actor.items.addElement(anActor);
					// Increase counter
					if (++Actor.spawnCounter >= 16) {
						Actor.spawnCounter = 0;
					}
					// A third-row spawn also builds an actor for row 0 of the same column, but it
					// is kept only when that column's slot is empty.
					if (row == 2) {
						if (Actor.state == 2) {
							obj = newShooter(0, col);
						} else {
							// Generate enemy and
							// spawn Object
							obj = newEnemy(0, col);
						}
						if (Actor.slots[col] == null) {
							Actor.slots[col] = obj;
						}
					}
				}
				break;
			}
			case 6:
				// Drop flow
				--Actor.spawnDelay;
				// Adds at most one drop per frame, after a delay of 3 to 8 frames. spawnDelay is
				// the same counter the flash timer uses.
				if (Actor.items.size() < 15 && Actor.spawnDelay < 0) {
				// Generate position
				short sx = (short) GameUtils.randomInRange(0, GameRenderer.screenWidth);
				short sy = (short) GameUtils.randomInRange(0, GameRenderer.centerY);
				byte dirX = (byte) GameUtils.randomInRange(-1, 1);
				Actor flow;
					// Create object
					(flow = new Actor((byte) 6, (short) (sx - TileMap.cameraX), (short) (sy - TileMap.cameraY),
							dirX, (byte) 2, sy)).frame = (byte) GameUtils.randomInRange(0, 2);
					Actor.items.addElement(flow);
					// Refresh counter
					Actor.spawnDelay = (byte) GameUtils.randomInRange(3, 8);
					break;
				}
				break;
		}
	}

	private static Actor newEnemy(final int row, final int col) {
		// cellH (a quarter of the screen width) steps horizontally and cellW (a quarter of
		// rowSpan) vertically, and -30 puts row 0 above the screen. Example: width 240 and centerY
		// 100 give column 2, row 0 at x 120..180 and y -30..15.
		int left = Actor.cellH * col;
		int top = Actor.cellW * row - 30;
		// Generate position
		short sx = (short) GameUtils.randomInRange(left, left + Actor.cellH);
		short sy = (short) GameUtils.randomInRange(top, top + Actor.cellW);
		byte dirX = (byte) GameUtils.randomInRange(-1, 1);
		// Create enemy
		short spawnX = (short) (sx - TileMap.cameraX);
		short spawnY = (short) (sy - TileMap.cameraY);
		Actor enemy = new Actor((byte) 1, spawnX, spawnY, dirX, (byte) 2, sy);
		if (Actor.mode == 7) {
			// Generate frame
			enemy.frame = (byte) (Actor.spawnCounter & 0x3);
		}
		return enemy;
	}

	private static Actor newShooter(final int row, final int col) {
		int left = Actor.cellH * col;
		int top = Actor.cellW * row - 30;
		if (Actor.mode == 5) {
			// Increase spaces
			left += 30;
			top += 30;
		}
		// Generate position
		short sx = (short) GameUtils.randomInRange(left, left + Actor.cellH);
		short sy = (short) GameUtils.randomInRange(top, top + Actor.cellW);
		int spanRange = 0;
		byte dirX;
		if (Actor.mode == 5) {
			// Fixed dx
			dirX = 3;
		} else {
			// dx from 10 to 15
			dirX = (byte) GameUtils.randomInRange(10, 15);
		}
		// Create shooter
		Actor shooter = new Actor((byte) 2, (short) (sx - TileMap.cameraX), (short) (sy - TileMap.cameraY), dirX,
				(byte) 10, sy);
		if (Actor.mode == 5) {
			// Generate frame
			shooter.frame = 0;
			// Lifetime parity sets the frame's low bit, which draw uses to choose between two
			// colours in mode 5.
			if ((Actor.lifetime & 0x1) == 0x0) {
				shooter.frame |= 0x1;
			}
		}
		return shooter;
	}

	public static void reset() {
		// Reset vars
		Actor.items = null;
		Actor.slots = null;
		Actor.mode = 0;
		// Check for mode
		if (Actor.state == 3 || Actor.state == 4 || Actor.state == 5) {
			// Store mode
			Actor.mode = Actor.state;
			// Reset state
			Actor.state = 2;
		} else if (Actor.state == 7) {
			Actor.mode = Actor.state;
			Actor.state = 1;
		}
		// Check for disabled state
		if (Actor.state == 0) {
			Actor.sprite = null;
			return;
		}
		// Flow drop
		if (Actor.state == 6 && Actor.sprite == null) {
			// Create sprite
			Actor.sprite = GameRenderer.loadImage("/common/flow.png");
		}
		// tick ends at 0, so render's start delay passes on the first frame.
		Actor.tick = 300;
		// Lifetime in frames
		Actor.lifetime = 1500;
		// Doubled for shooters
		if (Actor.state == 2) {
			Actor.lifetime <<= 1;
		}
		// Reset tick
		Actor.tick = 0;
		if (Actor.mode == 7) {
			Actor.tick = 0;
			Actor.lifetime = 4000;
		}
		// Example: centerY 100 gives rowSpan 180 and cellW 45.
		rowSpan = GameRenderer.centerY + GameRenderer.centerY / 2 + 30;
		cellW = rowSpan / 4;
		cellH = GameRenderer.screenWidth / 4;
	}

	public static void render(final Graphics g) {
		// Check global state
		if (Actor.state == 0 || Actor.state > 8) {
			return;
		}
		// Wait for start delay
		if (--Actor.tick > 0) {
			return;
		}
		// Refresh lifetime
		if (--Actor.lifetime < 0) {
			// Destroy items and state
			if (Actor.items != null) {
				Actor.items.removeAllElements();
			}
			Actor.slots = null;
			Actor.state = 0;
			return;
		}
		// Waits 100 to 200 frames, then flashes. After the flash spawnDelay is negative, so the
		// next frame restarts the timer.
		if (Actor.state == 2 && Actor.mode != 5 || Actor.state == 8) {
			if (Actor.spawnDelay < 0) {
				// Set delay
				Actor.spawnDelay = (short) GameUtils.randomInRange(100, 200);
			} else if (--Actor.spawnDelay < 0) {
				// Start flashing
				Actor.flashing = 1;
				// Set steps
				Actor.flashSteps = 3;
			}
		}
		// Check for items
		if (Actor.items == null) {
			Actor.items = new Vector();
		}
		// Check for slots
		if (Actor.slots == null) {
			Actor.slots = new Actor[4];
		}
		// Check for flashing
		if (Actor.flashing != 0) {
			// Set colors
			int colorOdd = 16777215;
			int colorEven = 0;
			if (Actor.mode == 3) {
				colorOdd = 16445611;
				colorEven = 13843202;
			}
			// Check step
			if ((Actor.flashSteps & 0x1) == 0x0) {
				g.setColor(colorEven);
			} else {
				g.setColor(colorOdd);
			}
			// Fill layer
			g.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
			// Decrease steps
			if (--Actor.flashSteps <= 0) {
				Actor.flashing = 0;
			}
			return;
		}
		// Iterate and render elements
		for (int i = Actor.items.size() - 1; i >= 0; --i) {
		Actor actor;
		final boolean done = (actor = (Actor) Actor.items.elementAt(i)).step();
			// Render
			actor.draw(g);
			// Remove element
			if (done) {
				Actor.items.removeElementAt(i);
			}
		}
		// Update slot objects
		for (int i = 0; i < Actor.slots.length; ++i) {
			// Check for slot
			if (Actor.slots[i] != null) {
				// Refresh object
				final boolean finished = Actor.slots[i].step();
				// Render
				Actor.slots[i].draw(g);
				// Clear slot
				if (finished) {
					Actor.slots[i] = null;
				}
			}
		}
		// Spawn new items
		Actor.spawn();
	}
}
