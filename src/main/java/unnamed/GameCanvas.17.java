package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener
{
	private static Command _cmdLeft = null;
	private static Command _cmdRight = null;
	private static byte pendingKey = -1;
	private static Command _cmdOk;
	public static int stateCode = 0;
	public static int stateParam = 0;
	public static long stateTime = 0L;
	private static long lastFetchTime = 0L;
	private static long waitDeadline = 0L;
	private Panel activeTab;
	private static Graphics screenGraphics;
	private static int frameCounter2 = 0;
	public static int auxValue = 0;
	public static int auxParam = 0;
	private static int touchX = -1;
	private static int touchY = -1;
	private static boolean pointerDown = false;
	private static int focusIndex2 = -1;
	public static boolean renderEnabled = true;
	public static HitArea battleState2 = null;
	private static int canvasWidth;
	private static int canvasHeight;
	public static Resources catalog;
	private static MapView activeDialog2;
	private static Vector pageList;
	public static Vector sharedItems;

	/**
	 * Takes event codes 1 to 4. Only event 2 can return a nonzero code, and only when a result
	 * other than 199 arrives; every other path returns 0.
	 */
	private int dispatchEvent(int event, int arg)
	{
		switch (event)
		{
		case 1:
			if (renderEnabled)
			{
				// Event 1 leaves room for the button strip at the bottom, and event 3 gives the
				// full height back.
				GameRenderer.setScreenSize(canvasWidth, canvasHeight - GameRenderer.buttonHeight);
				ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
				MessageOverlay.resetLayout();
			}
			// Setting the fetch time to now lets the first event 2 send a request at once.
			lastFetchTime = System.currentTimeMillis();
			clearCommands(false);
			break;
		case 2:
			if (activeDialog2 != null)
			{
				activeDialog2.setActive(true);
				activeDialog2.update();
				if (pointerDown)
				{
					handleMenuClick(touchX, touchY, true);
				}
				if (arg == 35)
				{
					reshowScreen(false);
				}
				handleKey(arg);
			}
			// Requests are throttled to one every 5000 ms, and only while the game is not busy.
			if (!DataLoader.isRequestDone() && System.currentTimeMillis() >= lastFetchTime)
			{
				lastFetchTime = System.currentTimeMillis() + 5000L;
				waitDeadline = System.currentTimeMillis() + 60000L;
				if (Game.useShortRequest())
				{
					DataLoader.currentUrl = DataLoader.buildPartyUrl(catalog, null);
				}
				else
				{
					DataLoader.currentUrl = DataLoader.buildPartyUrl(catalog, pageList);
				}
				DataLoader.sendRequest(DataLoader.currentUrl);
			}
			// A result of 199 means there is nothing to report. A result of -100 is answered with
			// a status request and swallowed as 0.
			int result = pollData(false);
			if (result != 199)
			{
				if (result == -100)
				{
					DataLoader.sendRequest(DataLoader.buildStateUrl(DataLoader.getDefaultFlags(), null, false));
					return 0;
				}
				return result;
			}
			break;
		case 3:
			if (renderEnabled)
			{
				GameRenderer.setScreenSize(canvasWidth, canvasHeight);
				ListWidget.setScreenSize(GameRenderer.screenWidth, GameRenderer.screenHeight);
				MessageOverlay.resetLayout();
			}
			clearScreens();
			break;
		case 4:
			if (activeDialog2 != null)
			{
				activeDialog2.paint(screenGraphics);
			}
			drawWaiting(screenGraphics);
			break;
		default:
			break;
		}
		return 0;
	}

	public final int handleCommand(int command)
	{
		switch (command)
		{
		case 1:
			MessageOverlay.clear();

			// tile coordinates to pixels
			DataLoader.localPlayer.pixelX = (short) (DataLoader.localPlayer.gridX * 24);
			DataLoader.localPlayer.pixelY = (short) (DataLoader.localPlayer.gridY * 24);
			if (DataLoader.localPlayer != null)
			{
				DataLoader.localPlayer.updateFrames();
				if (DataLoader.localPlayer.hasTwin())
				{
					Unit p = (Unit) DataLoader.localPlayer.twin;
					p.reset();
				}
			}
			// goalReached is set before the message, so the message shows only once per goal.
			if (Game.hasGoal() && !Game.goalReached && Game.goalTurn > 0 && catalog.contains(DataLoader.localPlayer) && !Game.isFinished() && DataLoader.activeSlot2 == Game.goalTurn)
			{
				Game.goalReached = true;
				postMessage("", new StringBuffer().append("x").append(GameUtils.text(1296)).toString());
			}
			DataLoader.currentUrl = DataLoader.buildBattleUrl(catalog, DataLoader.activeSlot2);
			DataLoader.sendRequest(DataLoader.currentUrl);
			
			if (catalog.contains(DataLoader.localPlayer) && Game.isLastTurn())
			{
				int accompanyFlag = 33;
				clearCommands(false);
			}

			if (catalog != null && catalog.mode == 0)
			{
				DataLoader.itemCount = Strings.format(DataLoader.itemCount);
			}
			break;
		case 2:
			DataLoader.gold = 0;
			DataLoader.activeSlot2 = -1;
			if (catalog != null && catalog.mode == 1)
			{
				byte[] data = DataLoader.getResponseBytes();
				if (data == null)
				{
					return 0;
				}
				// Only a non-empty reply starting with byte 33 is parsed. Any other reply gives
				// 11, and a missing one gives 0.
				if (data.length > 0 && data[0] == 33)
				{
					return handleMessage(data);
				}
				return 11;
			}
			if (DataLoader.localPlayer != null)
			{
				DataLoader.localPlayer.setField((byte) 28, 1);
			}
			return 10;
		case 3:
			releaseState();
			clearScreens();
			break;
		default:
			break;
		}
		return 0;
	}

	private static int findSelectableItem(int mode)
	{
		if (activeDialog2 == null)
		{
			return 0;
		}
		byte playerKnows = 0;
		if (DataLoader.localPlayer != null)
		{
			playerKnows = DataLoader.localPlayer.kind2;
		}
		int start = 0;
		int end = 19;
		// Slots 0 to 19 form two halves of ten. Modes 1 and 2 pick opposite halves for the same
		// team, and any other mode scans all twenty.
		switch (mode)
		{
		case 1:
			if (!BattleScene.isLeftSide(playerKnows))
			{
				start = 10;
				end = 19;
			}
			else
			{
				start = 0;
				end = 9;
			}
			break;
		case 2:
			if (BattleScene.isLeftSide(playerKnows))
			{
				start = 10;
				end = 19;
			}
			else
			{
				start = 0;
				end = 9;
			}
			break;
		default:
			break;
		}
		// first slot in the range holding a usable unit
		for (int i = start; i <= end; i++)
		{
			Unit slot = BattleScene.petAt(i);
			if (slot != null && slot.getStat((byte) 0) > 0 && !slot.hasStatusFlag(1))
			{
				return i;
			}
		}
		// When no slot qualifies, the first slot of the range is returned anyway.
		return start;
	}

	public final void onDialog(ListWidget dialog)
	{
		removeItem(dialog);
	}
}
