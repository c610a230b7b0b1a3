package unnamed;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import mi.MainMidlet;

public final class GameCanvas extends Canvas
		implements Runnable, CommandListener, ScreenListener {

	public static String serverUrl = "http://203.0.113.60:9090/m/h?";

	private static Command cmdLeft=null;

	private static Command cmdRight=null;

	private static byte pendingKey=-1;

	private static byte actionState=-1;

	private static Command cmdOk;
	private static Command cmdCancel;
	private static Command cmdMenu;
	private static Command cmdCancel2;
	private static Command cmdDelete;
	private static Command cmdMore;
	private static Command cmdAction;
	private static Command cmdExit;
	private static Command backCommand;
	private static Command cmdConfirm;

	private static Command cmdCancel3;
	private static Command cmdBack;
	private static int frameCounter=0;
	private static int menuState=0;
	private static int screenState=0;
	private static boolean loadingFlag=false;
	public static int selectedIndex=0;
	public static int pageIndex=0;
	public static long lastTick=0L;
	private static long waitDeadline=0L;
	private static boolean busy;

	private int cellWidth;
	private static Graphics screenGraphics;
	public static int pageIndex2=0;
	public static int pendingCount=0;
	public static int cameraY=0;
	private boolean dirtyFlag=false;
	public static long pressTime=0L;
	public static long lastReleaseTime=0L;
	private static int actionCode=0;
	private static int dirFlag=0;
	private static long holdStart=0L;
	private static int touchX=-1;
	private static int touchY=-1;
	public static boolean touchActive=false;
	private static boolean pointerDown=false;
	private static int focusIndex2=-1;
	private static int busyTicks=0;
	private byte touchPhase=0;
	public static boolean renderEnabled=true;
	private static int listIndex;
	private static int cellHeight;
	private static int rowCount=5;
	private static int columnCount=3;
	private static boolean fullScreen=false;

	private static int bottomBarHeight;
	private static int keyHeight;
	private static int areaWidth;

	private static int canvasWidth;
	private static int canvasHeight;
	private static boolean animating=true;
	public static String lastMessage2="";
	private static byte pendingState2=0;
	public static int cpuLoad=0;

	protected final void pointerPressed(int x, int y) {
		if (animating) {
			return;
		}
		dirtyFlag = false;
		pointerDown = true;
		touchX = x;
		touchY = y;
		// On-screen numpad below the game area: a row of five keys keyHeight tall, then three rows
		// of three keys areaWidth tall. With width 240, top keys are 48 wide and grid keys 80. A
		// miss falls through to normal game handling.
		if (GameUtils.numpadMode == 1) {
			short width = GameRenderer.screenWidth;
			int keyX = 0;
			int keyY = GameRenderer.screenHeight + 1;
			int keyWidth = width / 5;
			int hit = -1;
			for (int key = 0; key < 5; key++) {
				if (hitTest(keyX, keyY, keyWidth, keyHeight)) {
					hit = key;
					break;
				}
				keyX += keyWidth;
			}
			if (hit == -1) {
				keyX = 0;
				keyY += keyHeight;
				keyWidth = width / 3;
				int count = 0;
				// Ids 5 to 13 must stay in the same order as keyLabelAlt and drawNumpad, or labels
				// and key codes drift apart.
				for (int key = 5; key < 14; key++) {
					if (hitTest(keyX, keyY, keyWidth, areaWidth)) {
						hit = key;
						break;
					}
					keyX += keyWidth;
					count++;
					if (count % 3 == 0) {
						keyX = 0;
						keyY += areaWidth;
					}
				}
			}
			focusIndex2 = hit;
			if (hit != -1) {
				// numpad cell to key code
				int keyCode;
				// The digits, 42 and 35 are the MIDP KEY_NUM, KEY_STAR and KEY_POUND codes.
				switch (focusIndex2) {
					case 0 :
						keyCode = 49;
						break;
					case 1 :
						keyCode = 51;
						break;
					case 2 :
						keyCode = 55;
						break;
					case 3 :
						keyCode = 57;
						break;
					case 4 :
						keyCode = 48;
						break;
					case 5 :
						keyCode = -6;
						break;
					case 6 :
						keyCode = 50;
						break;
					case 7 :
						keyCode = -7;
						break;
					case 8 :
						keyCode = 52;
						break;
					case 9 :
						keyCode = 53;
						break;
					case 10 :
						keyCode = 54;
						break;
					case 11 :
						keyCode = 42;
						break;
					case 12 :
						keyCode = 56;
						break;
					case 13 :
						keyCode = 35;
						break;
					default :
						keyCode = 0;
						break;
				}
				pressKey(keyCode);
				busyTicks = 0;
				touchX = -1;
				touchY = -1;
				return;
			}
		}
		// The touch keypad takes the whole screen. Every press returns here, hit or not, and never
		// reaches GameRenderer.
		if (GameUtils.touchKeypadMode == 1) {
			if (fullScreen) {
				short width = GameRenderer.screenWidth;
				int keyWidth = width / columnCount;
				int keyX = 0;
				int hit = -1;
				for (int key = 50; key < 53; key++) {
					if (hitTest(keyX, 0, keyWidth, listIndex)) {
						hit = key;
						break;
					}
					keyX += keyWidth;
				}
				if (hit == -1) {
					keyX = 0;
					int keyY = listIndex;
					int count = 0;
					for (int key = 53; key < 62; key++) {
						if (hitTest(keyX, keyY, keyWidth, cellHeight)) {
							hit = key;
							break;
						}
						keyX += keyWidth;
						count++;
						if (count % columnCount == 0) {
							keyX = 0;
							keyY += cellHeight;
						}
					}
					// The bottom row relies on the grid loop having reset keyX to 0 after its
					// ninth key, which holds while columnCount is 3.
					if (hit == -1) {
						for (int key = 62; key < 65; key++) {
							if (hitTest(keyX, keyY, keyWidth, listIndex)) {
								hit = key;
								break;
							}
							keyX += keyWidth;
						}
					}
				}
				focusIndex2 = hit;
				if (hit != -1) {
					// touch keypad cell to key code
					int keyCode;
					switch (focusIndex2) {
						case 50 :
							keyCode = -6;
							break;
						case 51 :
							keyCode = 53;
							break;
						case 52 :
							keyCode = -7;
							break;
						case 53 :
							keyCode = 49;
							break;
						case 54 :
							keyCode = 50;
							break;
						case 55 :
							keyCode = 51;
							break;
						case 56 :
							keyCode = 52;
							break;
						case 57 :
							keyCode = 53;
							break;
						case 58 :
							keyCode = 54;
							break;
						case 59 :
							keyCode = 55;
							break;
						case 60 :
							keyCode = 56;
							break;
						case 61 :
							keyCode = 57;
							break;
						case 62 :
							keyCode = 42;
							break;
						case 63 :
							keyCode = 48;
							break;
						case 64 :
							keyCode = 35;
							break;
						default :
							keyCode = 0;
							break;
					}
					pressKey(keyCode);
					busyTicks = 0;
					touchX = -1;
					touchY = -1;
				}
			}
			return;
		}
		touchPhase = 1;
		pressTime = System.currentTimeMillis();
		GameRenderer.showHitEffect(0, touchX, touchY);
	}

	protected final void pointerDragged(int x, int y) {
		if (animating) {
			return;
		}
		if (GameUtils.touchKeypadMode == 1) {
			return;
		}
		if (GameUtils.numpadMode == 1 && focusIndex2 != -1) {
			return;
		}
		// Drags within 200 ms of the press are ignored so a tap is not read as a drag.
		if (System.currentTimeMillis() - pressTime < 200L) {
			return;
		}
		touchPhase = 2;
		touchX = x;
		touchY = y;
		GameRenderer.showHitEffect(0, touchX, touchY);
	}

	private void resetTouch() {
		touchPhase = 0;
		touchX = -1;
		touchY = -1;
		touchActive = false;
		pointerDown = false;
		pressTime = 0L;
		lastReleaseTime = 0L;
		actionCode = 0;
		dirFlag = 0;
		holdStart = 0L;
	}

	protected final void pointerReleased(int x, int y) {
		if (animating) {
			return;
		}
		// In keypad modes a release only ends the key highlight. The press has already sent the
		// key.
		if (GameUtils.touchKeypadMode == 1) {
			menuState = 0;
			focusIndex2 = -1;
			busyTicks = 0;
			return;
		}
		if (GameUtils.numpadMode == 1 && focusIndex2 != -1) {
			menuState = 0;
			focusIndex2 = -1;
			busyTicks = 0;
			return;
		}
		if (dirtyFlag) {
			dirtyFlag = false;
		} else {
			touchPhase = 3;
		}
		touchActive = true;
		touchX = x;
		touchY = y;
		menuState = 0;
		// quick second release check; its result is not used
		if ((lastReleaseTime = System.currentTimeMillis()) - holdStart < 200L && Math.abs(actionCode - x) >= 12) {
			Math.abs(dirFlag - y);
		}
		actionCode = x;
		dirFlag = y;
		holdStart = System.currentTimeMillis();
		GameRenderer.showHitEffect(1, x, y);
	}

	private void pressKey(int keyCode) {
		// Code 0 means the cell has no key and nothing is sent.
		if (keyCode != 0) {
			keyPressed(keyCode);
		}
	}

	/**
	 * Edges are inclusive, so a touch on a shared border matches the earlier cell. A hit clears
	 * pointerDown, so one press can match only one cell even across later loops.
	 */
	private static boolean hitTest(int left, int top, int width, int height) {
		if (!pointerDown) {
			return false;
		}
		if (touchX >= left && touchX <= left + width && touchY >= top && touchY <= top + height) {
			pointerDown = false;
			return true;
		}
		return false;
	}

	private static void setKeypadMode(byte mode) {
		fullScreen = true;
		GameUtils.touchKeypadMode = mode;
		renderEnabled = false;
		if (mode == 1) {
			// Pushes the last input time 500000 ms into the past.
			DataLoader.lastPollTime = System.currentTimeMillis() - 500000L;
			// The row height splits the screen into rowCount - 1 rows, with the top and bottom
			// rows half that. With height 320 and rowCount 5 this gives 80 and 40, and 40 + 3 * 80
			// + 40 fills 320.
			listIndex = (cellHeight = GameRenderer.screenHeight / (rowCount - 1)) / 2;
			return;
		}
		if (GameUtils.numpadMode == 0) {
			renderEnabled = true;
		}
	}

	/**
	 * Ids match the hit ids in pointerPressed. 50 and 52 have no text and are drawn as filled
	 * boxes.
	 */
	private static String keyLabel(int key) {
		switch (key) {
			case 50 :
				return "";
			case 51 :
				return "OK";
			case 52 :
				return "";
			case 53 :
				return "1";
			case 54 :
				return "2";
			case 55 :
				return "3";
			case 56 :
				return "4";
			case 57 :
				return "5";
			case 58 :
				return "6";
			case 59 :
				return "7";
			case 60 :
				return "8";
			case 61 :
				return "9";
			case 62 :
				return "*";
			case 63 :
				return "0";
			case 64 :
				return "#";
			default :
				return "--";
		}
	}

	/**
	 * With arg1 true all keys are drawn, otherwise only the focused one. Skipped cells still
	 * advance x and the row count so positions match the hit test.
	 */
	private void drawKeys(Graphics g1, boolean arg1) {
		int x0 = 0;
		int y0 = 0;
		int width = GameRenderer.screenWidth;
		int column = columnCount;
		int cW = width / column;
		for (int i = 50; i < 53; i++) {

			if (arg1 || i == focusIndex2) {

				if (i == focusIndex2) {
					drawHighlight(g1, x0 + (cW >> 1), y0 + (listIndex >> 1),
							this.busyTicks);
				}
				g1.setColor(16777215);
				g1.drawRoundRect(x0 + 2, y0 + 2, cW - 4, listIndex - 4, 10, 10);

				if (i != 50 && i != 52) {
					GameRenderer.drawOutlinedText(g1, 0, 16777215, keyLabel(i), x0
							+ (cW >> 1), y0 + (listIndex >> 1)
							- (GameUtils.lineHeight >> 1), 17);
				} else {
					g1.setColor(16777215);
					GameRenderer.fillRoundRect(g1, x0 + (cW >> 2), y0
							+ (listIndex >> 2), cW
							- (cW >> 1), listIndex - (listIndex >> 1));
				}
			}
			x0 += cW;
		}

		x0 = 0;
		y0 += listIndex;
		int row = 0;

		for (int k = 53; k < 62; k++) {

			if (!arg1 && k != focusIndex2) {
				x0 += cW;
				++row;
				if (row % columnCount == 0) {
					x0 = 0;
					y0 += this.cellHeight;
				}
				continue;
			}

			if (k == focusIndex2) {
				drawHighlight(g1, x0 + (cW >> 1), y0 + (this.cellHeight >> 1),
						this.busyTicks);
			}
			g1.setColor(16777215);
			g1.drawRoundRect(x0 + 2, y0 + 2, cW - 4, this.cellHeight - 4, 10, 10);
			GameRenderer.drawOutlinedText(g1, 0, 16777215, keyLabel(k), x0 + (cW >> 1), y0
					+ (this.cellHeight >> 1) - (GameUtils.lineHeight >> 1), 17);

			x0 += cW;
			++row;
			if (row % columnCount != 0) {
				continue;
			}
			x0 = 0;
			y0 += this.cellHeight;
		}

		for (int l2 = 62; l2 < 65; l2++) {
			if (!arg1 && l2 != focusIndex2) {
				x0 += cW;
				continue;
			}
			if (l2 == focusIndex2) {
				drawHighlight(g1, x0 + (cW >> 1), y0 + (listIndex >> 1),
						this.busyTicks);
			}
			g1.setColor(16777215);
			g1.drawRoundRect(x0 + 2, y0 + 2, cW - 4, listIndex - 4, 10, 10);
			GameRenderer.drawOutlinedText(g1, 0, 16777215, keyLabel(l2), x0 + (cW >> 1), y0
					+ (listIndex >> 1) - (GameUtils.lineHeight >> 1), 17);
			x0 += cW;
		}
	}

	/**
	 * icon is the tick count. Nothing is drawn at 0 or below. Values 1 to 2 use the base radius, 3
	 * to 4 add a quarter, and 5 to 6 add a half. Above 6 the ring is drawn like 1 to 2.
	 */
	private static void drawHighlight(Graphics graphics, int x0, int y0,
			int icon) {
		if (icon <= 0) {
			return;
		}
		int radius = cellHeight >> 1;
		int grow = 0;
		graphics.setColor(9090047);
		if (icon <= 2) {
			graphics.setColor(9090047);
		} else if (icon <= 4) {
			graphics.setColor(7175402);
			grow = radius >> 2;
		} else if (icon <= 6) {
			graphics.setColor(4012194);
			grow = radius >> 1;
		}
		graphics.drawArc(x0 - radius - grow, y0 - radius - grow, (radius + grow) << 1,
				(radius + grow) << 1, 0, 360);
		graphics.drawArc(x0 - radius - grow + 1, y0 - radius - grow + 1,
				((radius + grow) << 1) - 2, ((radius + grow) << 1) - 2, 0, 360);
	}

	/**
	 * Mode 1 shrinks the game area by the numpad height. With fontHeight 14 that is 16 + 3 * 16 +
	 * 1 = 65 pixels. The renderer buffer is dropped and the touch keypad layout is redone for the
	 * new size.
	 */
	private void setScreenMode(final byte currentKeypad) {

		GameUtils.numpadMode = currentKeypad;
		if (DataLoader.currentMap != null) DataLoader.currentMap.invalidate();
		if (currentKeypad == 1) {
			this.renderEnabled = false;
			keyHeight = GameUtils.lineHeight + 2;
			areaWidth = GameUtils.lineHeight + 2;

			bottomBarHeight = keyHeight + areaWidth * 3 + 1;
			GameRenderer.setScreenSize(canvasWidth, canvasHeight
					- bottomBarHeight);

			ListWidget.setScreenSize(GameRenderer.screenWidth,
					GameRenderer.screenHeight);

			MessageOverlay.resetLayout();

		} else {
			this.renderEnabled = true;
			GameUtils.numpadMode = 0;
			GameRenderer.setScreenSize(canvasWidth, canvasHeight);

			ListWidget.setScreenSize(GameRenderer.screenWidth,
					GameRenderer.screenHeight);

			MessageOverlay.resetLayout();
		}

		// Runs after the resize because its cell sizes come from the new screenHeight.
		setKeypadMode(GameUtils.touchKeypadMode);
	}
	/**
	 * Indexed by the numpad hit ids. 5 and 7 have no text and are drawn as filled boxes.
	 */
	private static String keyLabelAlt(int key) {
	    switch (key) {
	        case 0: return "1";
	        case 1: return "3";
	        case 2: return "7";
	        case 3: return "9";
	        case 4: return "0";
	        case 5: return "";
	        case 6: return "2";
	        case 7: return "";
	        case 8: return "4";
	        case 9: return "OK";
	        case 10: return "6";
	        case 11: return "*";
	        case 12: return "8";
	        case 13: return "#";
	        default: return "--";
	    }
	}

	private void drawNumpad(Graphics g) {

	    int top = GameRenderer.screenHeight + 1;

	    int x = 0;
	    int y = top;

	    int columns = 5;
	    int rows = 3;

	    int width = GameRenderer.screenWidth / columns;
	    int height = keyHeight;

	    for (int col = 0; col < 5; col++) {

	        boolean active = (col == focusIndex2 && busyTicks > 0);

	        g.setColor(0xFFFFFF);

	        if (active) {
	            g.setColor(0x2AD8F0);
	        }

	        GameRenderer.fillRoundRect(g, x + 2, y + 1, width - 4, height - 2);

	        g.setColor(0x000000);

	        g.drawString(
	            keyLabelAlt(col),
	            x + (width >> 1),
	            y + (height >> 1) - (GameUtils.lineHeight >> 1),
	            Graphics.TOP | Graphics.HCENTER
	        );

	        x += width;
	    }

	    x = 0;
	    y += height;

	    // From here columns holds the grid key width, a third of the screen.
	    columns = GameRenderer.screenWidth / rows;
	    int count = 0;

	    for (int key = 5; key < 14; key++) {

	        int active = (key == focusIndex2 && busyTicks > 0) ? 1 : 0;

	        g.setColor(0xFFFFFF);

	        if (active == 1) {
	            g.setColor(0x2AD8F0);
	        }

	        g.drawRoundRect(x + 3, y + 1, columns - 6, height - 2, 6, 6);

	        if (key == 5 || key == 7) {

	            g.setColor(0xFFFFFF);

	            if (active == 1) {
	                g.setColor(0x2AD8F0);
	            }

	            GameRenderer.fillRoundRect(
	                g,
	                x + (columns >> 2),
	                y + (height >> 2),
	                columns - (columns >> 1),
	                height - (height >> 1)
	            );

	        } else {

	            g.drawString(
	                keyLabelAlt(key),
	                x + (columns >> 1),
	                y + (height >> 1) - (GameUtils.lineHeight >> 1),
	                Graphics.TOP | Graphics.HCENTER
	            );
	        }

	        x += columns;
	        count++;

	        if (count % rows == 0) {
	            x = 0;
	            y += areaWidth;
	        }
	    }
	}
	/**
	 * In full screen the two soft commands are also kept as indices in pendingKey and actionState.
	 * Otherwise clearCommands leaves those as they were.
	 */
	private void setCommands(final Command fullscreenCommand, Command previousCommand, boolean isFullscreen) {
		clearCommands(isFullscreen);
		cmdLeft = fullscreenCommand;
		cmdRight = previousCommand;
		
		if (isFullscreen) {
			pendingKey = commandToIndex(cmdLeft);
			actionState = commandToIndex(cmdRight);
		}
	}

	private static Command getCommand(final byte cmdId) {
		switch (cmdId) {
			case 0 :
				return cmdOk;
			case 1 :
				return cmdCancel2;
			case 2 :
				return cmdDelete;
			case 3 :
				return cmdCancel;
			case 4 :
				return cmdMenu;
			case 5 :
				return cmdMore;
			case 6 :
				return cmdExit;
		}

		return null;
	}

	/**
	 * Inverse of getCommand for ids 0 to 6. Null or any other command gives -1.
	 */
	private static byte commandToIndex(Command cmd) {
		if (cmd == null) {
			return -1;
		} else if (cmd == cmdOk) {
			return 0;
		} else if (cmd == cmdCancel) {
			return 3;
		} else if (cmd == cmdMenu) {
			return 4;
		} else if (cmd == cmdCancel2) {
			return 1;
		} else if (cmd == cmdDelete) {
			return 2;
		} else if (cmd == cmdMore) {
			return 5;
		} else if (cmd == cmdExit) {
			return 6;
		}
		return -1;
	}

	private void clearCommands(final boolean isClear) {
		removeCommand(cmdOk);
		removeCommand(cmdMenu);
		removeCommand(cmdCancel);
		removeCommand(cmdCancel2);
		removeCommand(cmdDelete);
		removeCommand(cmdMore);
		removeCommand(cmdExit);

		this.cmdLeft = null;
		this.cmdRight = null;

		if (isClear) {
			pendingKey = -1;
			actionState = -1;
		}
	}

	private void resetCommands() {
		clearCommands(true);
	}


	/** A screen's own close (back or time-out): the screen leaves the stack. */
	public final void onItemChosen(Screen screen) {
		removeItem(screen);
	}

	/** Every other screen event goes to the router, which hands it on by the screen's type. */
	public final void onItemChosenAt(Screen screen, int index) {
		onWidgetEvent(screen, index);
	}

	/**
	 * Each command becomes 0x10000 plus its id, picked up by run on the next tick. Ids 0 to 6
	 * match commandToIndex; the commands without an index use 0xA to 0xE.
	 */
	public final void commandAction(Command command, Displayable displayable) {

		if (command == cmdOk) {
			frameCounter = 0x10000;
			return;
		}
		if (command == cmdMenu) {
			frameCounter = 0x10004;
			return;
		}
		if (command == cmdCancel) {
			frameCounter = 0x10003;
			return;
		}
		if (command == cmdExit) {
			frameCounter = 0x10006;
			return;
		}
		if (command == backCommand) {
			frameCounter = 0x1000D;
			return;
		}
		if (command == cmdCancel3) {
			frameCounter = 0x1000E;
			return;
		}

		if (command == cmdCancel2) {
			frameCounter = 0x10001;
			return;
		}
		if (command == cmdDelete) {
			frameCounter = 0x10002;
			return;
		}
		if (command == cmdMore) {
			frameCounter = 0x10005;
			return;
		}
		if (command == cmdAction) {
			frameCounter = 0x1000A;
			return;
		}
		if (command == cmdBack) {
			frameCounter = 0x1000B;
			return;
		}
		if (command == cmdConfirm) {
			frameCounter = 0x1000C;
			return;
		}
	}
public final void run() {
    this.repaint();
    this.serviceRepaints();

    StringTables.primaryStrings = StringTables.readPackedStrings("/t4");
    StringTables.secondaryStrings = StringTables.readPackedStrings("/t5");

    GameUtils.loadSettings();

    // On screens up to 360 pixels high the popup menu uses this font and derives its spacing from
    // its height. Without a font, 10 is used as the height.
    if (GameRenderer.screenHeight <= 360) {
        ListWidget.font = GameUtils.smallFont;
        ListWidget.fontHeight = GameUtils.lineHeight;
        ListWidget.lineHeight = ListWidget.fontHeight + (ListWidget.fontHeight >> 1);
        ListWidget.lineSpacing = ListWidget.fontHeight;
    }

    // Commands are built only after Strings.load, since their labels come from it.
    cmdOk = new Command(GameUtils.text(694), 4, 1);
    cmdCancel = new Command(GameUtils.text(695), 4, 1);
    cmdMenu = new Command(GameUtils.text(696), 3, 1);
    cmdCancel2 = new Command(GameUtils.text(697), 2, 1);
    cmdDelete = new Command(GameUtils.text(97), 4, 1);
    cmdMore = new Command(GameUtils.text(698), 4, 1);
    cmdAction = new Command(GameUtils.text(699), 2, 2);
    cmdBack = new Command(GameUtils.text(826), 2, 2);
    cmdExit = new Command(GameUtils.text(700), 2, 2);
    cmdConfirm = new Command("\u63d2\u5165\u80cc\u5305\u7269\u54c1", 2, 2);
    backCommand = new Command("\u63d2\u5165\u4efb\u52a1", 2, 2);
    cmdCancel3 = new Command("\u63d2\u5165\u56fd\u5bb6", 2, 2);

    this.runState(screenState, 1, 0);
    // Pointer handlers ignore input until the first screen has been entered.
    animating = false;

    try {
        while (screenState != 99) {

            long tickStart = System.currentTimeMillis();

            // cancel a pending wait once its deadline has passed
            if (busy && DataLoader.isRequestDone() && frameCounter == 53
                    && System.currentTimeMillis() > waitDeadline && waitDeadline != 0L) {

                DataLoader.network.close();
                stopWaiting();
                frameCounter = 0;
            }

            // The pending command is read and cleared before dispatch, so one that commandAction
            // sets during the dispatch is kept for the next tick. Of several set within one tick,
            // only the last survives.
            int command = frameCounter;
            frameCounter = 0;
            int result = this.runState(screenState, 2, command);

            if (busy && !DataLoader.isRequestDone()) {
                stopWaiting();
            }

            // low byte: next screen, next byte: its argument
            if (result != 0 && result != screenState) {
                // The old screen gets phase 3 to leave before screenState changes; the new one
                // gets phase 1 with the argument byte.
                this.runState(screenState, 3, 0);
                screenState = result & 0xff;
                this.runState(screenState, 1, result >> 8 & 0xff);
            }

            // Once a release has been handed over, both timestamps are cleared so the next press
            // starts a fresh drag delay.
            if (lastReleaseTime > 0L) {
                pressTime = 0L;
                lastReleaseTime = 0L;
            }

            // Touch flags are cleared every tick so that one press or release reaches only one
            // dispatch.
            touchActive = false;
            pointerDown = false;
            this.touchPhase = 0;

            MenuCanvas.update();
            MenuCanvas.refresh();

            this.repaint();
            this.serviceRepaints();

            int duration = (int) (System.currentTimeMillis() - tickStart);
            // Counts whole 80 ms units in the tick, so 170 ms gives 2 and anything under 80 ms
            // gives 0.
            cpuLoad = duration / 80;
            // Pads each tick to 50 ms. A 30 ms tick sleeps 20 ms; a 45 ms or 120 ms tick sleeps
            // the 10 ms floor from sleepMillis.
            sleepMillis((long) (50 - duration));

            if (loadingFlag) {
                GameState.reconnect();
                break;
            }
        }
    } catch (Exception e) {
    }

    if (DataLoader.network != null) {
        DataLoader.network.running = false;
        DataLoader.network.close();
    }

    if (Prefetcher.instance != null) {
        Prefetcher.instance.running = false;
        Prefetcher.instance.wake();
    }

    // Gives the network threads a second to stop before a page request and notifyDestroyed.
    sleepMillis(1000L);

    try {
        switch (pendingState2) {
            case 1:
            case 2:
                ((MIDlet) MainMidlet.instance).platformRequest(
                    "http://games.portal.example/wml/gmcs.jw?act=nggamenames&nId=167");
                break;

            case 3:
                ((MIDlet) MainMidlet.instance).platformRequest(lastMessage2);
                break;

            case 6:
                ((MIDlet) MainMidlet.instance).platformRequest(
                    "http://promo.portal.example/a091111_netgame_forum_promotion/index.pih?fid=3967&cid=108");
                break;

            default:
                break;
        }
    } catch (Exception e2) {
    }

    ((MIDlet) MainMidlet.instance).notifyDestroyed();
}
	private static final void sleepMillis(long millis) {
		if (millis < 10L) {
			millis = 10L;
		}
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

}
