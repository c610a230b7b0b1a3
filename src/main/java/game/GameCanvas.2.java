/*
 * Runs two canvas screens: a list of four saved character slots and a character creation menu,
 * each driven by one handler that takes a stage code (enter, key, exit, draw). The list shows a
 * preview box per slot from the static cachedList and the highlighted slot's details in a
 * MenuPanel. Confirming opens up to two ListWindow popups that decide whether to enter the game or
 * send a request. The creation menu keeps each row's chosen index in static cellValues, keeps
 * colour valid for race, and rebuilds the preview appearance after each change. Handlers return 0
 * to stay and other codes for the caller to switch screens, and STAGE_ENTER must run before the
 * key, draw and exit stages, since it creates messageLayer.
 */
package game;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import app.ui.ListWindow;
import app.ui.MenuPanel;
import app.ui.Widget;
import app.ui.WidgetListener;
import mi.MainMidlet;

// Character list and character creation screens, with the name and edit forms.
public final class GameCanvas extends Canvas implements WidgetListener, Runnable, CommandListener {
	private static Command menuCommand = null;
	/**
	 * Both the name form and the edit form carry okCommand and register this object as their
	 * CommandListener, so commands from the forms and the canvas arrive at the same listener.
	 */
	private static Command okCommand;
	private static Command prevCommand;
	private static Command backCommand;
	private static Command exitCommand;
	private static Command extraCommand;
	private static int keyRepeatCount = 0;
	private static int frameCount = 0;
	private static long lastTime = 0L;
	private Form form = null;
	/**
	 * Creation menu row indices; rows 0 to 3 coincide with the cellValues slots declared below, so
	 * cellValues[menuCursor] is the chosen value of the row under the cursor.
	 */
	private static final int menuCharGWIdx = 0;
	private static final int menuCharOpIdx = 1;
	private static final int menuCharSbIdx = 2;
	private static final int menuCharNmIdx = 4;
	private static final int menuCharGoIdx = 5;
	/**
	 * cellValues:{race,jobcode,lookindex,colour,nameIdx,actionIdx}
	 */
	private static final int cellRaceIdx = 0;
	private static final int cellJobIdx = 1;
	private static final int cellLookIdx = 2;
	private static final int cellColourIdx = 3;
	private static int[] menuState;
	private static final int paddingFrame = 2;
	/**
	 * In the list screen this is the highlighted slot index, 0 to 3, not a pixel position.
	 */
	private int layoutX;
	private int headerHeight;
	/**
	 * Used as the height of each preview box.
	 */
	private int itemWidth;
	/**
	 * Used as the height of the detail panel at the bottom of the list screen.
	 */
	private int itemHeight;
	/**
	 * Holds the command bar height that is left free under the detail panel.
	 */
	private int cursorRow;
	/**
	 * Width of each of the four preview boxes; boxes are placed one pixel apart.
	 */
	private int cursorCol;
	private PlayerInfo selectedPlayer;
	/**
	 * Stage codes passed as the first argument to both handlers.
	 */
	private static final int STAGE_ENTER = 1;
	private static final int STAGE_CHARLIST = 2;
	private static final int STAGE_EXIT = 3;
	private static final int STAGE_DRAW = 4;
	private Widget messageLayer;
	/**
	 * First-level popup over the list; connection is a second-level popup opened from it, and when
	 * connection is set it gets keys before this one.
	 */
	private ListWindow currentDialog = null;
	private ListWindow connection = null;
	/**
	 * Index 0 is the top margin and index 2 the gap between creation rows, both computed on enter;
	 * index 3 widens the row buttons and shifts the preview right.
	 */
	private int[] modNameOfCharWidth = new int[] { 0, 0, 0, 5 };
	private PlayerInfo focusItem = null;
	/**
	 * Name typed on the creation screen; while it is empty the final row refuses to confirm.
	 */
	static String lastMessage2 = "";
	/**
	 * Static, so the choices survive leaving and re-entering the creation screen.
	 */
	static int[] cellValues;			// 每个单元显示的文字的索引
	private static String[] labels; // the label string prefixed to the item value
	/**
	 * Choices per creation row; itemTable[i][cellValues[i]] is the text drawn in row i.
	 */
	private static String[][] itemTable;
	private int menuCount;
	private int menuCursor;
	private int columnCount;
	private int panelHeight;
	private int lineHeight;
	private int infoY;
	private int infoWidth;
	/**
	 * Last form built by showEditForm, read back by readEditField.
	 */
	private Form infoForm;
	private MenuPanel animation = null;
	private Graphics graphics;
	private static int cachedWidth = 0;
	private static TextField inputField = null;
	private static String[] cachedNames = null;
	private static int[] cachedIds = null;
	private static int cachedCount;
	/**
	 * Description texts indexed by the race value and shown in the creation screen's bottom panel.
	 */
	private static String[] pageItems = null;
	/**
	 * Player slots for the list screen; while null, the list stage shows a placeholder and draws
	 * no boxes.
	 */
	public static Vector cachedList = null;
	/**
	 * Builds the detail text for slot layoutX: the name, then race, job and colour, then title
	 * followed by text 274. A race index outside raceNames falls back to "--".
	 */
	private final void showCurrentPlayer() {
		if (cachedList == null)
			return;
		selectedPlayer = null;
		// A slot past the end of the list shows text 810 and leaves selectedPlayer null, which the
		// confirm key later reads as an empty slot.
		if (layoutX >= cachedList.size()) {
			String emptyText = Log.getText(810);
			((MenuPanel) messageLayer).setText(emptyText);
			return;
		}
		selectedPlayer = (PlayerInfo) cachedList.elementAt(layoutX);
		if (selectedPlayer == null) {
			Log.log("BUG: STAGE charList, Model is null");
			String placeholder = "--";
			((MenuPanel) messageLayer).setText(placeholder);
			return;
		}
		String raceName = null;
		if (selectedPlayer.hairStyle >= 0
				&& selectedPlayer.hairStyle < Log.raceNames.length)
			raceName = Log.raceNames[selectedPlayer.hairStyle];
		else
			raceName = "--";
		StringBuffer buf = new StringBuffer();
		buf.append(selectedPlayer.name).append("\n");
		buf.append(raceName).append(" ");
		buf.append(Log.jobNames[selectedPlayer.gender]).append(" ");
		buf.append(Log.getText(Log.colourTextIds[selectedPlayer.colour]))
				.append("\n");
		buf.append(selectedPlayer.title).append(Log.getText(274)).append("\n");
		((MenuPanel) messageLayer).setText(buf.toString());
	}
	/**
	 * Character list handler. Key handling returns 8 on back, 16 on confirm over an empty slot, 19
	 * when a player is chosen, or any nonzero result of loadSavedData.
	 */
	private int handleStageState(int eventType, int keyCode) {
		switch (eventType) {
		case STAGE_ENTER:
			selectedPlayer = null;
			cursorRow = HudRenderer.commandPanelHeight;
			headerHeight = Log.charHeight + 8;
			// If the header leaves 50 pixels or less above the centre, boxes are fixed at 50 and
			// the panel takes the rest. Example: height 320, centerY 160, charHeight 16, command
			// bar 20: header 24, 136 > 50, so boxes are 136 high and the panel is 140 high at y
			// 160.
			if (HudRenderer.centerY - headerHeight <= 50) {
				itemWidth = 50;
				itemHeight = HudRenderer.screenHeight - headerHeight - itemWidth
						- cursorRow;
			} else {
				itemHeight = HudRenderer.centerY - cursorRow;
				itemWidth = HudRenderer.centerY - headerHeight;
			}
			// Four boxes across; a width of 240 gives boxes 59 wide at x = i*60.
			cursorCol = HudRenderer.screenWidth / 4 - 1;
			int diff = HudRenderer.screenHeight - itemHeight - cursorRow;
			messageLayer = new MenuPanel(3, 0);
			((MenuPanel) messageLayer).init(
					null,
					"",
					0,
					diff,
					HudRenderer.screenWidth, itemHeight, -1);
			((MenuPanel) messageLayer).setColors(-1, -1,
					6310728, 16709814);
			messageLayer.setListener(this);
			layoutX = 0;
			// Fills the panel for slot 0 at once, so it is never blank on entry.
			showCurrentPlayer();
			setCommands(okCommand, backCommand, true);
			break;
		case STAGE_CHARLIST:
			int ret;
			// A nonzero loadSavedData result goes straight up, before any key is handled.
			if ((ret = loadSavedData()) != 0)
				return ret;
			if (messageLayer == null) {
				Log.log("BUG: STAGE charList, messageLayer is null");
				return 0;
			}
			if (cachedList == null) {
				Log.log("BUG: STAGE charList, playerList is null");
				String placeholder = "--";
				((MenuPanel) messageLayer).setText(placeholder);
				return 0;
			}
			if (messageLayer != null)
				messageLayer.refresh();
			// The second popup handles keys first. Fire on a title equal to text 61 sends a
			// request for the selected player's id and enters dialog mode 64, text 62 just closes
			// it, and back closes it. Other keys, and fire on other titles, go to the list itself.
			if (connection != null) {
				switch (keyCode) {
				case 53:
				case 65536:
					String cmdStr = connection.getTitle();
					if (Log.getText(61).equals(cmdStr)) {
						connection = null;
						String payload = GameWorld
								.buildPlayerRequest(selectedPlayer.playerId);
						GameWorld.sendRequest(payload);
						setDialogMode(64);
						return 0;
					}
					if (Log.getText(62).equals(cmdStr)) {
						connection = null;
						return 0;
					}
					break;
				case 65537:
					connection = null;
					return 0;
				}
				connection.handleKey(keyCode, frameCount);
				return 0;
			}
			// Fire on title text 127 records the player id in GameWorld.myPlayerId and returns 19.
			// Title 157 closes this popup and opens the second one with the single option text
			// 670.
			if (currentDialog != null) {
				switch (keyCode) {
				case 53:
				case 65536:
					String cmdStr = currentDialog.getTitle();
					if (Log.getText(127).equals(cmdStr)) {
						currentDialog = null;
						GameWorld.myPlayerId = selectedPlayer.playerId;
						return 19;
					}
					if (Log.getText(157).equals(cmdStr)) {
						currentDialog = null;
						String nextLabel = Log.getText(670);
						String[] options = new String[] { nextLabel };
						String[] ids = Log.listIds;
						connection = ListWindow.createList(ids, options, null,
								Log.charHeight + 5);
						connection.setLightTheme();
						return 0;
					}
					break;
				case 65537:
					currentDialog = null;
					return 0;
				}
				currentDialog.handleKey(keyCode, frameCount);
				return 0;
			}
			// With no popup open, keypad 2 and 4 move left and 6 and 8 move right, wrapping over
			// four slots whatever the list size; from slot 0, left goes to 3.
			switch (keyCode) {
			case 50:
			case 52:
				layoutX--;
				if (layoutX < 0)
					layoutX = 3;
				showCurrentPlayer();
				break;
			case 65537:
				return 8;
			case 53:
			case 65536:
				// Confirm over an empty slot returns 16 instead of opening a popup.
				if (selectedPlayer == null)
					return 16;
				String s = Log.listStyle;
				currentDialog = new ListWindow(s);
				currentDialog.setLightTheme();
				return 0;
			case 54:
			case 56:
				layoutX++;
				if (layoutX >= 4)
					layoutX = 0;
				showCurrentPlayer();
				break;
			}
			return 0;
		case STAGE_EXIT:
			selectedPlayer = null;
			// Needs messageLayer from STAGE_ENTER; exit before enter would dereference null.
			messageLayer.reset();
			messageLayer = null;
			currentDialog = null;
			connection = null;
			clearLayers();
			clearCommands(true);
			break;
		// Paints back to front: background, header, four boxes (empty slots get a null player),
		// panel, then the popups, so the second popup ends up on top.
		case STAGE_DRAW:
			HudRenderer.clearToColor(graphics, 6310728);
			String title = Log.getText(671);
			HudRenderer.drawPanel(graphics, title, 0,
					0, HudRenderer.screenWidth, headerHeight,
					3);
			for (int i = 0; i < 4; i++) {
				if (cachedList == null)
					continue;
				PlayerInfo player = null;
				boolean isSelected;
				if (i < cachedList.size()) {
					player = (PlayerInfo) cachedList.elementAt(i);
				}
				isSelected = (layoutX == i);
				int x=i*(1+cursorCol);
				HudRenderer.drawPreviewBox(graphics, player,
						x,
						headerHeight, cursorCol,
						itemWidth, isSelected);
			}
			if (messageLayer != null)
				messageLayer.paint(graphics, -1, -1);
			if (currentDialog != null)
				currentDialog.paint(graphics);
			if (connection != null)
				connection.paint(graphics);
			break;
		default:
			break;
		}
		return 0;
	}
	/**
	 * Creation handler with the same stage protocol; key handling returns 15 on back and 17 when
	 * the final row is confirmed with a name set.
	 */
	private int handleCharSelectState(int option, int keyCode) {
		switch (option) {
		case STAGE_ENTER:
			// Index 0 is empty and 1 and 2 come from the string table; indexes 3 and 4 are left
			// null.
			String[] titles = TextResources.loadStringTable("/common/t1");
			pageItems = new String[5];
			pageItems[0] = "";
			pageItems[1] = titles[0];
			pageItems[2] = titles[1];
			// initMenus must run before randomizeSelection, which reads the look row of itemTable.
			initMenus();
			// Only the first visit randomises; later visits keep the static choices.
			if (cellValues == null) {
				cellValues = randomizeSelection();
			}
			focusItem = new PlayerInfo();
			focusItem.hairStyle = (byte) cellValues[cellRaceIdx];
			focusItem.gender = (byte) cellValues[cellJobIdx];
			focusItem.modelType = (byte) cellValues[cellLookIdx];
			focusItem.colour = (byte) cellValues[cellColourIdx];
			System.gc();
			focusItem.appearance = focusItem.createAppearance(focusItem.gender,
					focusItem.hairStyle, focusItem.modelType, false);
			// Example: width 240 with index 3 at 5 gives 240 - 40 - 80 - 5 = 115.
			infoWidth = HudRenderer.screenWidth - 2 * 20 - 80
					- modNameOfCharWidth[3];
			columnCount = Log.charHeight;
			panelHeight = HudRenderer.screenHeight / 7 * 2;
			lineHeight = HudRenderer.commandPanelHeight;
			// Spreads leftover height as row gaps. Example: height 320, charHeight 16, six rows,
			// command bar 20: panel 90, spare 320 - 208 = 112, gap 112/6 - 1 = 17.
			int spare = HudRenderer.screenHeight
					- (paddingFrame + columnCount * menuCount
							+ panelHeight + lineHeight);
			if (spare <= 0) { // 放不下就重新调整
				modNameOfCharWidth[2] = 0;
			} else {
				modNameOfCharWidth[2] = spare / menuCount - 1;
				modNameOfCharWidth[0] = modNameOfCharWidth[2];
			}
			// With the example values, the rows use 2 + 17 + 6*33 + 20 = 237, so the panel is
			// clamped from 90 to 83.
			int maxPanel = HudRenderer.screenHeight
					- (paddingFrame + modNameOfCharWidth[0]
							+ menuCount
							* (columnCount + modNameOfCharWidth[2]) + lineHeight);
			if (panelHeight >= maxPanel)
				panelHeight = maxPanel;
			// Height of the preview area; the example gives 320 - 2 - 83 - 20 - 16 = 199.
			infoY = HudRenderer.screenHeight
					- paddingFrame - panelHeight - lineHeight - Log.charHeight;
			String msg = pageItems[cellValues[0]];
			messageLayer = new MenuPanel(3, 0);
			((MenuPanel) messageLayer).init(
					null, msg, 0,
					HudRenderer.screenHeight - panelHeight - lineHeight,
					HudRenderer.screenWidth, panelHeight, -1);
			((MenuPanel) messageLayer).setColors(-1, -1, 6310728,
					16709814);
			setCommands(okCommand, backCommand, true);
			break;
		case STAGE_CHARLIST:
			// While the name form is shown, keys come here instead of the menu. 65536 accepts a
			// valid trimmed name or closes the form and shows text 809, and 65540 cancels. Every
			// path returns 0.
			if (MainMidlet.display.getCurrent() == form) {
				if (keyCode == 65536) {
					String name = readNameField();
					if (!Log.isValidName(name)) {
						setDisplay(this);
						form = null;
						String title = Log.getText(809);
						openPage(null, title, true);
						return 0;
					}
					lastMessage2 = name;
					// Rewrites the name row so the next draw shows the new name.
					itemTable[menuCharNmIdx] = new String[] { lastMessage2 };
					setDisplay(this);
					form = null;
				}
				if (keyCode == 65540) {
					setDisplay(this);
					form = null;
				}
				return 0;
			}
			if (messageLayer != null)
				messageLayer.refresh();
			switch (keyCode) {
			case 50:
				// 上键
				int cnt = menuCount;
				menuCursor--;
				if (menuCursor < 0)
					menuCursor = cnt - 1;
				break;
			case 65537:
				return 15;
			case 53:
			case 65536:
				// Row 5 shows a tip page (texts 386 and 674) when no name is set. Row 4 opens the
				// name form with an 8-character limit and constraint 0, which is TextField.ANY.
				if (menuCursor == 5) {
					if (lastMessage2 == null || "".equals(lastMessage2)) {
						String title = Log.getText(386);
						String tips = Log.getText(674);
						openPage(title, tips, false);
					} else {
						return 17;
					}
				} else if (menuCursor == 4) {
					String menu = Log.getText(673);
					String menuItem = Log.getText(672);
					int length = 8;
					createNameForm(menu, menuItem, lastMessage2, length,
							0);
					setDisplay((Displayable) form);
				}
				break;
			// Moves the row value through incrementSelection, then steps colour the same way until
			// PlayerInfo.slotGroupContains accepts the race and colour pair. The appearance is
			// rebuilt except on the colour row, since it is built from job, race and look only.
			case 52: {
				// 左键
				incrementSelection(menuCursor,
						itemTable[menuCursor].length);
				int r = cellValues[cellRaceIdx];
				int cIndex = cellValues[cellColourIdx];
				int maxCnt = itemTable[cellColourIdx].length;
				while (!PlayerInfo.slotGroupContains((byte) r,
						(byte) cIndex)) {
					incrementSelection(cellColourIdx, maxCnt);
					r = cellValues[cellRaceIdx];
					cIndex = cellValues[cellColourIdx];
				}
				// Only the race row changes the description text.
				if (menuCursor == menuCharGWIdx)
					((MenuPanel) messageLayer)
							.setText(pageItems[cellValues[menuCursor]]);
				if (menuCursor != cellColourIdx) {
					System.gc();
					focusItem.appearance = focusItem.createAppearance(
							cellValues[menuCharOpIdx],
							cellValues[menuCharGWIdx],
							cellValues[menuCharSbIdx], false);
				}
				break;
			}
			// Mirror of the left key, stepping with decrementSelection.
			case 54: {
				// 右键
				decrementSelection(menuCursor,
						itemTable[menuCursor].length);
				int r = cellValues[cellRaceIdx];
				int cIndex = cellValues[cellColourIdx];
				int maxCnt = itemTable[cellColourIdx].length;
				while (!PlayerInfo.slotGroupContains((byte) r,
						(byte) cIndex)) {
					decrementSelection(cellColourIdx, maxCnt);
					r = cellValues[cellRaceIdx];
					cIndex = cellValues[cellColourIdx];
				}
				if (menuCursor == menuCharGWIdx)
					((MenuPanel) messageLayer)
							.setText(pageItems[cellValues[menuCursor]]);
				if (menuCursor != cellColourIdx) {
					System.gc();
					focusItem.appearance = focusItem.createAppearance(
							cellValues[menuCharOpIdx],
							cellValues[menuCharGWIdx],
							cellValues[menuCharSbIdx], false);
				}
				break;
			}
			case 56:
				// 下键
				menuCursor++;
				if (menuCursor >= menuCount)
					menuCursor = 0;
				break;
			default:
				break;
			}
			return 0;
		// Leaves cellValues and lastMessage2 in place, so the choices are still there on return.
		case STAGE_EXIT:
			pageItems = null;
			focusItem = null;
			messageLayer.reset();
			messageLayer = null;
			clearLayers();
			clearCommands(true);
			break;
		case STAGE_DRAW:
			// 清除屏幕
			HudRenderer.clearToColor(graphics, 6310728);
			// 绘制各个单元框,选中则反色
			for (int i = 0; i < menuCount; i++) {
				boolean selected = false;
				boolean left = true;
				boolean right = true;
				if (menuCursor == i) {
					selected = true;
				}
				if (itemTable[i].length == 1) {
					left = false;
				}
				if (i == menuCharGoIdx) {
					right = false;
				}
				HudRenderer.drawSplitButton(graphics, labels[i],
						itemTable[i][cellValues[i]], 0, paddingFrame
								+ modNameOfCharWidth[0]
								+ i * (columnCount + modNameOfCharWidth[2]),
						40, 80 + (i == menuCharNmIdx ? 20
								: 0),
						modNameOfCharWidth[3], selected, left,
						right);
			}
			// Preview sits right of the buttons; x is 125 when index 3 is 5, and its height is
			// infoY.
			int x = 120 + modNameOfCharWidth[3];
			HudRenderer.drawActorPreview(graphics, x, 2, infoWidth, infoY,
					focusItem);
			if (messageLayer != null)
				messageLayer.paint(graphics, -1, -1);
			// 四角框
			HudRenderer.drawFrameCorners(graphics, 0, 0,
					HudRenderer.screenWidth, HudRenderer.screenHeight
							- panelHeight - lineHeight, 3);
			HudRenderer.fillRoundRect(graphics, 0, 0,
					HudRenderer.screenWidth, HudRenderer.screenHeight, -1);
			break;
		default:
			break;
		}
		return 0;
	}
	/**
	 * Builds six rows, so menuCount is 6. The look row offers four fixed entries, and the name row
	 * holds lastMessage2.
	 */
	private final void initMenus() {
		labels = new String[] { Log.getLabel(14),
				Log.getLabel(12), Log.getText(675),
				Log.getLabel(13), Log.getText(672),
				Log.getText(676), };
		menuCount = labels.length;
		// item values
		itemTable = new String[menuCount][];
		itemTable[menuCharGWIdx] = Log.raceNames;
		itemTable[menuCharOpIdx] = Log.jobNames;
		itemTable[menuCharSbIdx] = new String[] { "01", "02", "03", "04", };
		itemTable[cellColourIdx] = Log.lookupTexts(Log.colourTextIds);
		itemTable[menuCharNmIdx] = new String[] { lastMessage2 };
		itemTable[menuCharGoIdx] = new String[] { Log.getText(677) };
	}
	/**
	 * Race is offset by one, like the arrow handlers, which never stop on 0. Colour is taken from
	 * that race's entry in PlayerInfo.slotGroups, and rows 4 and 5 start at 0.
	 */
	private static int[] randomizeSelection() {
		int[] cell = new int[] { 1, 0, 0, 1, 0, 0 };
		cell[0] = Log.randomIndex(Log.raceNames.length - 1) + 1;
		cell[1] = Log.randomIndex(Log.jobNames.length);
		cell[2] = Log.randomIndex(itemTable[menuCharSbIdx].length);
		// A race beyond slotGroups falls back to 1 so the colour lookup stays in bounds.
		if (cell[0] - 1 >= PlayerInfo.slotGroups.length) {
			Log.log("random Model.RACE_JOB not OK, race=" + cell[0]);
			cell[0] = 1;
		}
		int cIndex = Log.randomIndex(
				PlayerInfo.slotGroups[cell[0] - 1].length);
		cell[3] = PlayerInfo.slotGroups[cell[0] - 1][cIndex];
		return cell;
	}
	/**
	 * Steps the value down and wraps to max - 1; race and colour then skip 0. With max 4: 1 → 0 →
	 * 3.
	 */
	private static void incrementSelection(int cellIndex, int max) {
		cellValues[cellIndex]--;
		if (cellValues[cellIndex] < 0)
			cellValues[cellIndex] = max - 1;
		if (cellIndex == cellRaceIdx || cellIndex == cellColourIdx)// 跳过0
		{
			if (cellValues[cellIndex] == 0)
				cellValues[cellIndex] = max - 1;
		}
	}
	/**
	 * Steps the value up and wraps to 0; race and colour then skip to 1. With max 4: 3 → 0 → 1.
	 */
	private static void decrementSelection(int cellIndex, int max) {
		cellValues[cellIndex]++;
		if (cellValues[cellIndex] >= max)
			cellValues[cellIndex] = 0;
		if (cellIndex == cellRaceIdx || cellIndex == cellColourIdx)// 跳过0
		{
			if (cellValues[cellIndex] == 0)
				cellValues[cellIndex] = 1;
		}
	}
	/**
	 * width is passed as the TextField's maximum size and maxsize as its constraints. The form
	 * holds one field at index 0, which readNameField relies on.
	 */
	private void createNameForm(String title, String fieldLabel, String textValue,
			int width,int maxsize) {
		form = new Form(title);
		String text = textValue;
		int constraints = maxsize;
		TextField field = new TextField(fieldLabel, text, width, constraints);
		form.append(field);
		form.addCommand(okCommand);
		form.addCommand(prevCommand);
		form.setCommandListener(this);
	}
	/**
	 * Trimming turns an all-space name into "", and "" is also returned when no form exists.
	 */
	private String readNameField() {
		if (form == null)
			return "";
		TextField field = (TextField) form.get(0);
		return field.getString().trim();
	}
	/**
	 * Stores mode in GameWorld.sessionByte before the form is shown. Modes 1, 2 and 4 add one
	 * prefilled field; any other mode shows the form with only its commands.
	 */
	private void showEditForm(byte mode) {
		GameWorld.sessionByte = mode;
		String menu = Log.getText(997);
		Form dialog = new Form(menu);
		TextField field = null;
		switch (mode) {
		case 1:
			menu = Log.getText(1002);
			// String concatenation turns sessionKeyA into the field text.
			field = new TextField(menu, ("" + GameWorld.sessionKeyA),
					20, 0);
			dialog.append(field);
			break;
		case 4:
			menu = Log.getText(1003);
			int length = 20;
			int constraints = 0;
			field = new TextField(menu, GameWorld.gameUrlPrefix,
					length, constraints);
			dialog.append(field);
			break;
		case 2:
			menu = Log.getText(1004);
			String text = GameWorld.sessionToken;
			int maxsize = 8;
			constraints = 0;
			field = new TextField(menu, text, maxsize, constraints);
			dialog.append(field);
			break;
		default:
			break;
		}
		dialog.addCommand(okCommand);
		dialog.addCommand(backCommand);
		dialog.setCommandListener(this);
		infoForm = dialog;
		setDisplay((Displayable) dialog);
	}
	/**
	 * Returns the trimmed text of the edit form's first item, or "" when no edit form has been
	 * built.
	 */
	private String readEditField(int mode) {
		if (infoForm == null)
			return "";
		Item item = infoForm.get(0);
		if (item == null)
			return "";
		TextField field = (TextField) item;
		return field.getString().trim();
	}
}
