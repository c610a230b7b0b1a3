package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that routes menu and list events to per-screen handlers. Most state lives in static
 * fields, so every instance shares it. In the handlers, event 0 acts on the selected row and event
 * 1 is passed to forwardEvent.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener
{
	public static int selectedIndex = 0;

	public static int pageIndex = 0;

	public static long lastTick = 0L;

	public static long startTime;

	private static byte menuState3;

	public static String statusText2 = "";

	private static byte connectMode = 0;

	private static Graphics screenGraphics;

	private static int frameCounter2 = 0;

	private static byte mode = 4;

	public static int pageIndex2 = 0;

	public static int cursorY = 0;

	public static int pendingCount = 0;

	public static int itemPage = 0;

	public static int retries = 0;

	public static int cameraY = 0;

	private static int dirFlag = 0;

	private static int touchY = -1;

	private static int focusIndex2 = -1;

	public static HitArea bgImage = null;

	public static HitArea battleState2 = null;

	public static String lastMessage2 = "";

	public static int cpuLoad = 0;

	public static String bannerText = "";

	public static short playerLevel;

	private int chatIndex = 0;

	private static byte actionType;

	private static String[] menuLabels;

	private void handleBattleMenu(TournamentScreen tournamentScreen, int i)
	{
		if (i == 1)
		{
			removeItem(tournamentScreen);
			return;
		}
		else if (i == 0)
		{
			String s = tournamentScreen.getSelection();
			ItemInfo itemInfo;
			// With no tournament selected, no row acts, not even the detail view.
			if ((itemInfo = tournamentScreen.getSelectedEntry()) == null)
			{
				return;
			}
			else
			{
				if ("查看武斗会详情".equals(s))
				{
					tournamentScreen.dialog = tournamentScreen.buildDetail(itemInfo);
					return;
				}
				else if ("参加武斗会".equals(s))
				{
					ListWidget optionPanel = createDialog((short) 200,
						new String[] {tournamentScreen.getConfirmText()}, GameUtils.pairLabelsC, false, null,
						true);
					optionPanel.applyAltColors();
					optionPanel.setUserData(itemInfo);
					return;
				}
				else if ("观看武斗会战况".equals(s))
				{
					String command;
					DataLoader.sendRequest(command = DataLoader.buildWatchUrl(itemInfo.id));
					int requestId = 48;
					startWaiting(false);
					return;
				}
			}
		}
	}

	private void handleGardenMenu(ListWidget listWidget, int i)
	{
		// Only event 0 is handled here; other events are ignored and not forwarded.
		if (i == 0)
		{
			String s = listWidget.getSelection();
			if ("浏览家园仓库".equals(s))
			{
				clearScreens();
				String command;
				DataLoader.sendRequest(command = DataLoader.buildHomeStoreUrl());
				int requestId = 49;
				startWaiting(false);
				return;
			}
			else if ("升级家园仓库".equals(s))
			{
				clearScreens();
				String command;
				DataLoader.sendRequest(command = DataLoader.buildUpgradeUrl((byte) 1));
				int requestId = 51;
				startWaiting(false);
				return;
			}
			else
			{
				removeItem(listWidget);
				return;
			}
		}
	}

	private void handleItemListMenu(ListWidget listWidget, int i)
	{
		if (i == 0)
		{
			// The user data holds one command index per row, and the extra last row has none.
			// Selecting index cmdIndices.length therefore forwards the event instead of sending
			// xhome_get_item.
			int[] cmdIndices = listWidget.itemValues;
			int selected;
			if ((selected = listWidget.getSelectedIndex()) != cmdIndices.length)
			{
				// When GameUtils.isOperational() is true, help is shown and nothing is sent. The same
				// check guards the upgrade, wedding apply, invite and bless handlers.
				if (GameUtils.isOperational())
				{
					showHelp();
					return;
				}

				clearScreens();
				String command;
				DataLoader.sendCommand(command = new StringBuffer().append("xhome_get_item ").append(cmdIndices[selected])
					.toString());
				int requestId = 15;
				startWaiting(false);
				return;
			}
			else
			{
				removeItem(listWidget);
				return;
			}
		}
		else if (i == 1)
		{
			removeItem(listWidget);
			return;
		}
	}

	private void handleHotSpringMenu(ListWidget listWidget, int i)
	{
		if (i == 0)
		{
			String command;
			if ("升级家园温泉".equals(command = listWidget.getSelection()))
			{
				clearScreens();
				String command2;
				DataLoader.sendRequest(command2 = DataLoader.buildUpgradeUrl((byte) 2));
				int requestId = 51;
				startWaiting(false);
				return;
			}
			else if ("获得温泉物品".equals(command))
			{
				clearScreens();
				String command3;
				DataLoader.sendRequest(command3 = DataLoader.buildSpringUrl());
				int requestId = 52;
				startWaiting(false);
				return;
			}
			else
			{
				removeItem(listWidget);
				return;
			}
		}
		else if (i == 1)
		{
			removeItem(listWidget);
			return;
		}
	}

	private void handleHomeUpgradeMenu(ListWidget listWidget, int i)
	{
		if (i == 0)
		{
			String s;
			if (!GameUtils.text(54).equals(s = listWidget.getSelection()))
			{
				removeItem(listWidget);
				return;
			}
			else if (GameUtils.isOperational())
			{
				showHelp();
				return;
			}

			clearScreens();
			String command = "xhome_upgrade1";
			MarriageRequest houseInfo;
			// Level 2 houses send xhome_upgrade2; every other level sends xhome_upgrade1.
			if ((houseInfo = (MarriageRequest) listWidget.getUserData()).level == 2)
			{
				command = "xhome_upgrade2";
			}

			DataLoader.sendCommand(command);
			int requestId = 15;
			startWaiting(false);
			return;
		}
		else if (i == 1)
		{
			removeItem(listWidget);
			return;
		}
	}

	private void handleAppointmentMenu(MarriageListView marriageListView, int i)
	{
		if (i == 1)
		{
			removeItem(marriageListView);
			return;
		}
		else if (i == 0)
		{
			WeddingRecord weddingRecord = marriageListView.getSelectedItem();
			// In view mode 1 only unreserved slots (reserved == 0) open dialog 213; reserved ones
			// show a notice. View mode 0 opens dialog 220 without that check.
			if (marriageListView.mode == 1)
			{
				if (weddingRecord.reserved == 0)
				{
					ListWidget dialog;
					(dialog = createDialog((short) 213, new String[] {marriageListView.describeItem(weddingRecord)},
						GameUtils.pairLabelsC, false, null, true)).applyAltColors();
					dialog.setUserData(weddingRecord);
				}
				else
				{
					showMessage(GameUtils.text(327), "已被预约的时间不能进行选择和查看。", true);
				}
			}
			else if (marriageListView.mode == 0)
			{
				ListWidget dialog;
				(dialog = createDialog((short) 220, new String[] {marriageListView.describeItem(weddingRecord)},
					GameUtils.pairLabelsC, false, null, true)).applyAltColors();
				dialog.setUserData(weddingRecord);
			}
		}
	}

	private void handleOutfitMenu(ListWidget listWidget, int i)
	{
		String currentIndex;
		if (i == 1)
		{
			removeItem(listWidget);
		}
		else
		{
			currentIndex = listWidget.getSelection();
			int currentIndex2 = listWidget.getSelectedIndex();
			if (i == 0 && GameUtils.text(54).equals(currentIndex))
			{
				removeItem(listWidget);
				int i2;
				// styleIndices is read one slot ahead, so styleSelection[k] takes styleIndices[k +
				// 1]. styleIndices must have at least styleSelection.length + 1 entries.
				for (i2 = 0; i2 < GameUtils.defaultCodes.length; i2++)
				{
					GameUtils.defaultCodes[i2] = GameUtils.defaultFlags[i2 + 1];
				}

				i2 = GameUtils.maskOf(GameUtils.defaultCodes);
				byte byte0 = GameUtils.defaultFlags[4];
				byte byte2 = GameUtils.defaultFlags[0];
				// A new search always starts at page 0. The soldier menu's next and previous rows
				// then move cameraY from here.
				cameraY = 0;
				// cameraY goes out as a byte, so page numbers keep their value only up to 127.
				String command = DataLoader.buildSoldierUrl(byte0, (byte) cameraY, (byte) 20, i2, byte2);
				int requestId = 45;
				startWaiting(false);
				DataLoader.sendRequest(command);
			}
			else if (currentIndex2 != 0)
			{
				// Row 0 is not an option row, so list row n edits styleIndices[n - 1]. Rows past
				// styleSlots.length are forwarded instead.
				currentIndex2--;
				if (currentIndex2 >= 0 && currentIndex2 < GameUtils.optionTable.length)
				{
					int numberOfTypes = GameUtils.optionTable[currentIndex2].length;
					// Event 5 steps the option back and events 4 and 0 step it forward. Both wrap
					// around: with 3 choices, stepping back from 0 gives 2 and stepping forward
					// from 2 gives 0.
					if (i == 5)
					{
						GameUtils.defaultFlags[currentIndex2]--;
						if (GameUtils.defaultFlags[currentIndex2] < 0)
						{
							GameUtils.defaultFlags[currentIndex2] = (byte) (numberOfTypes - 1);
						}
					}
					else if (i == 4 || i == 0)
					{
						GameUtils.defaultFlags[currentIndex2]++;
						if (GameUtils.defaultFlags[currentIndex2] >= numberOfTypes)
						{
							GameUtils.defaultFlags[currentIndex2] = 0;
						}
					}

					showTeamSortMenu(currentIndex2 + 1);
				}
				else
				{
					removeItem(listWidget);
				}
			}
		}
	}

	private void showEquipmentScreen(byte equipType)
	{
		int targetType = 7;
		Unit ownerData = DataLoader.localPlayer;
		// Type 7 shows the companion's skills at target type 40. Without a companion, a new
		// Unit of kind 4 stands in.
		if (equipType == 7)
		{
			targetType = 40;
			if ((ownerData = (Unit) DataLoader.localPlayer.twin) == null)
			{
				(ownerData = new Unit()).kind = 4;
			}
		}

		Ability[] skills = DataLoader.markAffordable(DataLoader.itemList, ownerData);
		Screen currentScreen;
		// An open SkillPanel only gets its skill list replaced. A new panel is created only when
		// the current screen is something else.
		if ((currentScreen = peekScreen()) != null && currentScreen instanceof SkillPanel)
		{
			((SkillPanel) currentScreen).setSkills(skills);
		}
		else
		{
			Screen skillScreen;
			(skillScreen = new SkillPanel((byte) targetType, ownerData, skills, GameRenderer.screenWidth,
				GameRenderer.screenHeight)).setOffset((byte) -1, (byte) 1);
			skillScreen.setListener(this);
			replaceScreen(skillScreen);
			return;
		}
	}

	private void showItemSelection(byte purpose)
	{
		Inventory inventory;
		if ((inventory = DataLoader.getItemTable()) == null)
		{
			return;
		}

		Vector itemObjects = new Vector();
		Vector itemNames = new Vector();
		// Only inventory slots 20 to 49 inclusive are listed, and hidden items are skipped.
		for (int slot = 20; slot <= 49; slot++)
		{
			Item2 item;
			if ((item = inventory.getItem((short) slot)) != null && !item.isHidden())
			{
				itemObjects.addElement(item);
				String name = item.displayName;
				if (item.durability > 0 && !item.isUnlimited())
				{
					name = new StringBuffer().append(name).append(" (").append(GameUtils.text(454)).append(item.durability)
						.append(")").append(" ").toString();
				}

				itemNames.addElement(new StringBuffer().append(name).append(
					item.isConsumable() ? new StringBuffer().append(" x ").append(item.count).toString() : "")
					.toString());
			}
		}

		int itemCount;
		// With no listable items, only a message is shown and no list is pushed.
		if ((itemCount = itemObjects.size()) == 0)
		{
			showMessage(GameUtils.text(7), GameUtils.text(318), true);
			return;
		}

		// Row 0 is a fixed entry with a null item, so list row n maps to selectedItem[n]. The
		// arrays are one longer than the item count.
		String[] menuLabels = new String[itemCount + 1];
		Item2[] selectedItem = new Item2[itemCount + 1];
		menuLabels[0] = GameUtils.text(396);
		selectedItem[0] = null;
		for (int slot = 0; slot < itemCount; slot++)
		{
			menuLabels[slot + 1] = (String) itemNames.elementAt(slot);
			selectedItem[slot + 1] = (Item2) itemObjects.elementAt(slot);
		}

		ListWidget itemMenu;
		(itemMenu = new ListWidget(menuLabels)).type = 115;
		itemMenu.setItemData(selectedItem);
		itemMenu.setOffset((byte) 0, (byte) 1);
		itemMenu.setListener(this);
		pushScreen(itemMenu);
	}

	private void showFilteredItems(Item2 item, byte byte0)
	{
		Inventory inventory;
		if ((inventory = DataLoader.getItemTable()) == null)
		{
			return;
		}

		Vector vector = new Vector();
		Vector vector2 = new Vector();
		for (int i = 20; i <= 49; i++)
		{
			Item2 currentItem;
			// byte0 selects the filter: 1 keeps equippable items, 2 keeps item ids from 44000 up
			// to 44999, and 3 keeps items that are neither stackable nor locked. Any other value
			// keeps every item in slots 20 to 49.
			if ((currentItem = inventory.getItem((short) i)) != null && (byte0 != 1 || currentItem.isUpgradable())
				&& (byte0 != 2 || currentItem.itemId >= 44000 && currentItem.itemId < 45000)
				&& (byte0 != 3 || !currentItem.isConsumable() && !currentItem.isLocked()))
			{
				vector.addElement(currentItem);
				String string = currentItem.displayName;
				vector2.addElement(new StringBuffer().append(string).append(
					currentItem.isConsumable() ? new StringBuffer().append(" x ").append(currentItem.count).toString()
						: "")
					.toString());
			}
		}

		int size;
		if ((size = vector.size()) == 0)
		{
			String s = "";
			if (byte0 == 1)
			{
				s = GameUtils.text(1083);
			}
			else if (byte0 == 2)
			{
				s = GameUtils.text(1281);
			}
			else if (byte0 == 3)
			{
				s = GameUtils.text(1361);
			}

			showMessage(GameUtils.text(7), s, true);
			return;
		}

		String[] menuLabels = new String[size];
		Item2[] selectedItem = new Item2[size];
		for (int i = 0; i < size; i++)
		{
			menuLabels[i] = (String) vector2.elementAt(i);
			selectedItem[i] = (Item2) vector.elementAt(i);
		}

		ListWidget itemMenu;
		(itemMenu = new ListWidget(menuLabels)).type = 136;
		// The list type follows the filter: 136 by default, 137 for mode 2 and 170 for mode 3.
		// Whoever handles the selection tells the modes apart by this type.
		if (byte0 == 2)
		{
			itemMenu.type = 137;
		}
		else if (byte0 == 3)
		{
			itemMenu.type = 170;
		}

		itemMenu.setItemData(selectedItem);
		itemMenu.setUserData(item);
		itemMenu.setOffset((byte) 0, (byte) 1);
		itemMenu.setListener(this);
		pushScreen(itemMenu);
	}

	private void handleMarriageMenu(ListWidget listWidget, int i)
	{
		if (i == 1)
		{
			removeItem(listWidget);
			return;
		}
		else
		{
			String currentItem = listWidget.getSelection();
			if (i == 0)
			{
				if ("新婚玩家列表".equals(currentItem))
				{
					removeItem(listWidget);
					pageIndex2 = 0;
					String command;
					DataLoader.sendRequest(command = DataLoader.buildWeddingUrl((byte) 0, -1, pageIndex2));
					int requestId = 50;
					startWaiting(false);
					return;
				}
				else if ("申请幸福小窝".equals(currentItem))
				{
					String command2;
					DataLoader.sendCommand(command2 = new StringBuffer().append("xhome_register ")
						.append(DataLoader.localPlayer.id).toString());
					int requestId = 15;
					startWaiting(false);
					return;
				}
				else if ("我获得的祝福".equals(currentItem))
				{
					removeItem(listWidget);
					String command3;
					// The blessings request passes -1 as the page, while the newlywed list starts
					// at page 0.
					DataLoader.sendRequest(command3 = DataLoader.buildWeddingUrl((byte) 1, -1, -1));
					int requestId = 50;
					startWaiting(false);
					return;
				}
				else
				{
					if (GameUtils.text(697).equals(currentItem))
					{
						removeItem(listWidget);
						return;
					}

					return;
				}
			}
		}
	}

	private void handleCeremonyMenu(ListWidget listWidget, int i)
	{
		if (i == 1)
		{
			removeItem(listWidget);
			return;
		}
		else
		{
			String currentItem = listWidget.getSelection();
			if (i == 0)
			{
				// The Chinese- and Western-style rows differ only in the second argument. The
				// first argument is 3 for the apply rows and 2 for the view rows.
				if ("申请举办中式婚礼".equals(currentItem))
				{
					String command;
					DataLoader.sendRequest(command = DataLoader.buildWeddingUrl((byte) 3, 1099, -1));
					int requestId = 50;
					startWaiting(false);
					return;
				}
				else if ("申请举办西式婚礼".equals(currentItem))
				{
					String command2;
					DataLoader.sendRequest(command2 = DataLoader.buildWeddingUrl((byte) 3, 2099, -1));
					int requestId = 50;
					startWaiting(false);
					return;
				}
				else if ("查看当天中式婚礼".equals(currentItem))
				{
					String command3;
					DataLoader.sendRequest(command3 = DataLoader.buildWeddingUrl((byte) 2, 1099, -1));
					int requestId = 50;
					startWaiting(false);
					return;
				}
				else if ("查看当天西式婚礼".equals(currentItem))
				{
					String command4;
					DataLoader.sendRequest(command4 = DataLoader.buildWeddingUrl((byte) 2, 2099, -1));
					int requestId = 50;
					startWaiting(false);
					return;
				}
				else if ("发放请帖".equals(currentItem))
				{
					// The invite list always opens at page 0 with 20 entries per page.
					pageIndex2 = 0;
					String command5;
					DataLoader.sendRequest(command5 = DataLoader.buildItemListUrl((byte) 16, (byte) 0,
						(byte) pageIndex2, (byte) 20, 0));
					int requestId = 40;
					startWaiting(false);
					return;
				}
				else
				{
					if (GameUtils.text(697).equals(currentItem))
					{
						removeItem(listWidget);
						return;
					}

					return;
				}
			}
		}
	}

	private void handleNewlywedMenu(ListWidget marriageList, int i)
	{
		if (i == 1)
		{
			removeItem(marriageList);
			return;
		}
		else
		{
			String s = marriageList.getSelection();
			MarriageListScreen marriageListScreen = (MarriageListScreen) marriageList.getUserData();
			if (i == 0)
			{
				if ("祝福该对新人".equals(s))
				{
					Item3 item3 = marriageListScreen.selectedCouple();
					ListWidget optionPanel;
					(optionPanel = createDialog((short) 210,
						new String[] {MarriageListScreen.describe(item3)},
						GameUtils.pairLabelsC, false, null, true)).applyAltColors();
					optionPanel.setUserData(item3);
					return;
				}
				else if (GameUtils.text(97).equals(s))
				{
					removeItem(marriageList);
					// The page is changed before the request is built, because the request sends
					// pageIndex2. An open type-208 screen is forwarded first.
					pageIndex2++;
					if (peekScreen() != null && peekScreen().type == 208)
					{
						removeItem(peekScreen());
					}

					String command;
					DataLoader.sendRequest(command = DataLoader.buildWeddingUrl((byte) 0, -1, pageIndex2));
					int requestId = 50;
					startWaiting(false);
					return;
				}
				else if (GameUtils.text(98).equals(s))
				{
					removeItem(marriageList);
					// There is no floor check here; showBlessingOptions offers this row only when
					// pageIndex2 > 0.
					pageIndex2--;
					if (peekScreen() != null && peekScreen().type == 208)
					{
						removeItem(peekScreen());
					}

					String command2;
					DataLoader.sendRequest(command2 = DataLoader.buildWeddingUrl((byte) 0, -1, pageIndex2));
					int requestId = 50;
					startWaiting(false);
					return;
				}
				else
				{
					if (GameUtils.text(697).equals(s))
					{
						removeItem(marriageList);
						return;
					}

					return;
				}
			}
		}
	}

	private void showBlessingOptions(MarriageListScreen marriageListScreen, int i)
	{
		if (i == 1)
		{
			removeItem(marriageListScreen);
			return;
		}
		else
		{
			if (i == 0)
			{
				Vector vector;
				(vector = new Vector()).addElement("祝福该对新人");
				// The next-page row appears only when this page holds at least 20 entries. The
				// previous-page row appears only after paging forward.
				if (marriageListScreen.count() >= 20)
				{
					vector.addElement(GameUtils.text(97));
				}

				if (pageIndex2 > 0)
				{
					vector.addElement(GameUtils.text(98));
				}

				vector.addElement(GameUtils.text(697));
				if (vector.size() == 0)
				{
					return;
				}

				String[] array = new String[vector.size()];
				vector.copyInto(array);
				GameUtils.maxTextWidth(array);
				ListWidget optionPanel;
				(optionPanel = new ListWidget(array)).type = 230;
				optionPanel.setUserData((Object) marriageListScreen);
				optionPanel.setOffset((byte) 0, (byte) 1);
				optionPanel.setListener(this);
				pushScreen(optionPanel);
				return;
			}

			return;
		}
	}

	private void handleTravelMenu(MailListScreen mailListScreen, int i)
	{
		if (i == 1)
		{
			removeItem(mailListScreen);
			return;
		}
		else
		{
			if (i == 0)
			{
				int currentIndex = mailListScreen.getCursor();
				mode = 4;
				// getCategory returns -1 for rows that are not mail categories. Only those rows
				// fall through to the compose checks on index 1 and 2.
				if ((mode = (byte) mailListScreen.getRowCode(currentIndex)) != -1)
				{
					frameCounter2 = 0;
					// Players whose name starts with text 1153 get prompt 106 instead of the mail
					// list. The compose row checks the same thing.
					if (DataLoader.localPlayer != null && DataLoader.localPlayer.name.startsWith(GameUtils.text(1153)))
					{
						String[] array = new String[] {GameUtils.text(694), GameUtils.text(696)};
						createDialog((short) 106, GameUtils.text(1163), array, true, null);
						return;
					}

					String command = DataLoader.buildPageRequestUrl(0, mode);
					int requestId = 20;
					startWaiting(false);
					DataLoader.sendRequest(command);
					return;
				}
				else if (currentIndex == 1)
				{
					if (DataLoader.localPlayer != null && DataLoader.localPlayer.name.startsWith(GameUtils.text(1153)))
					{
						String[] array2 = new String[] {GameUtils.text(694), GameUtils.text(696)};
						createDialog((short) 106, GameUtils.text(1163), array2, true, null);
						return;
					}

					Screen mailScreen;
					(mailScreen = new MailComposePanel(DataLoader.localPlayer.id, DataLoader.localPlayer.name,
						GameRenderer.screenWidth, GameRenderer.screenHeight)).setOffset((byte) 5, (byte) 1);
					mailScreen.setListener(this);
					pushScreen(mailScreen);
					return;
				}
				else if (currentIndex == 2)
				{
					Screen mailScreen;
					(mailScreen = new MailComposePanel(DataLoader.localPlayer.id, DataLoader.localPlayer.name,
						GameRenderer.screenWidth, GameRenderer.screenHeight, GameUtils.text(751))).setOffset((byte) -1,
						(byte) 1);
					mailScreen.setListener(this);
					pushScreen(mailScreen);
					// This compose panel is opened with preset text 751, and a menu of
					// GameUtils.menuItems, 8 pixels wider than its widest label, is created on top of
					// it.
					createListMenu(115, 5, GameUtils.maxTextWidth(GameUtils.menuItems) + 8, -1, GameUtils.menuItems);
					return;
				}
				return;
			}

			return;
		}
	}

	private void handleVowMenu(ListWidget listWidget, int i)
	{
		if (i == 0)
		{
			String currentItem;
			// Both labels send the same xwedding_vows command.
			if ("我愿意".equals(currentItem = listWidget.getSelection()) || "三拜，礼成".equals(currentItem))
			{
				clearScreens();
				String command = "xwedding_vows";
				DataLoader.sendCommand("xwedding_vows");
				int requestId = 15;
				startWaiting(false);
				return;
			}
		}
	}

	private void handleWeddingStartMenu(ListWidget listWidget, int i)
	{
		if (i == 0)
		{
			String s;
			if (!GameUtils.text(54).equals(s = listWidget.getSelection()))
			{
				removeItem(listWidget);
				return;
			}

			clearScreens();
			String command = "xwedding_start";
			DataLoader.sendCommand("xwedding_start");
			int requestId = 15;
			startWaiting(false);
			return;
		}
		else if (i == 1)
		{
			removeItem(listWidget);
			return;
		}
	}

	private void handleEngagementMenu(ListWidget listWidget, int i)
	{
		if (i == 0)
		{
			String s = listWidget.getSelection();
			WeddingRecord weddingRecord = (WeddingRecord) listWidget.getUserData();
			if (!GameUtils.text(54).equals(s))
			{
				removeItem(listWidget);
				return;
			}

			clearScreens();
			// The reservation is not sent directly. It is added to ActionQueue.queue and lastTick
			// is set to 0.
			Command2 actionQueue = Command2.newSkillAlterOp((byte) -1, weddingRecord.ceremonyId,
				DataLoader.localPlayer.id, (short) weddingRecord.slot);
			Command2.queue.addElement(actionQueue);
			lastTick = 0L;
			int requestId = 12;
			startWaiting(false);
			return;
		}
		else if (i == 1)
		{
			removeItem(listWidget);
			return;
		}
	}

	private void handleWeddingApplyMenu(ListWidget searchList, int i)
	{
		if (i == 0)
		{
			String s;
			if (!GameUtils.text(54).equals(s = searchList.getSelection()))
			{
				removeItem(searchList);
				return;
			}
			else if (GameUtils.isOperational())
			{
				showHelp();
				return;
			}

			clearScreens();
			WeddingRecord weddingRecord = (WeddingRecord) searchList.getUserData();
			String command;
			DataLoader.sendCommand(command = new StringBuffer().append("xwedding_apply ").append(weddingRecord.slot)
				.append(" ").append(weddingRecord.ceremonyId).toString());
			int requestId = 15;
			startWaiting(false);
			return;
		}
		else if (i == 1)
		{
			removeItem(searchList);
			return;
		}
	}

	private void handleWeddingInviteMenu(ListWidget weddingRecordList, int i)
	{
		if (i == 0)
		{
			String s;
			if (!GameUtils.text(54).equals(s = weddingRecordList.getSelection()))
			{
				removeItem(weddingRecordList);
				return;
			}
			else if (GameUtils.isOperational())
			{
				showHelp();
				return;
			}

			clearScreens();
			Unit2 player3 = (Unit2) weddingRecordList.getUserData();
			String command;
			DataLoader.sendCommand(command = new StringBuffer().append("xwedding_invite ").append(player3.id)
				.toString());
			int requestId = 15;
			startWaiting(false);
			return;
		}
		else if (i == 1)
		{
			removeItem(weddingRecordList);
			return;
		}
	}

	private void handleBlessMenu(ListWidget widget, int i)
	{
		if (i == 0)
		{
			String s;
			if (!GameUtils.text(54).equals(s = widget.getSelection()))
			{
				removeItem(widget);
				return;
			}
			else if (GameUtils.isOperational())
			{
				showHelp();
				return;
			}

			clearScreens();
			Item3 item3 = (Item3) widget.getUserData();
			String command;
			DataLoader.sendCommand(command = new StringBuffer().append("xhome_bless ").append(item3.count).toString());
			int requestId = 15;
			startWaiting(false);
			return;
		}
		else if (i == 1)
		{
			removeItem(widget);
			return;
		}
	}

	private void handleSoldierMenu(HireScreen screen, int i)
	{
		if (i == 1)
		{
			removeItem(screen);
			return;
		}
		else if (i == 0)
		{
			String s = screen.getSelection();
			Unit player2;
			if ((player2 = screen.getSelectedRecruit()) == null)
			{
				return;
			}
			else if ("查看自我介绍".equals(s))
			{
				String intro;
				// A null or empty introduction is replaced by a fixed text before it is shown.
				if ((intro = player2.introduction) == null || intro.equals(""))
				{
					intro = "没提供自我介绍";
				}

				showMessage(s, intro, true);
				return;
			}
			else if (GameUtils.text(146).equals(s))
			{
				// Details are built on first view and cached on the soldier. If building gives
				// null, nothing is shown.
				if (player2.details == null)
				{
					player2.details = player2.buildDetails(false);
				}

				if (player2.details == null)
				{
					return;
				}

				Screen skillPanel;
				(skillPanel = new PetScreen2((short) 191, player2, GameRenderer.screenWidth, GameRenderer.screenHeight))
					.setOffset((byte) -1, (byte) 1);
				skillPanel.setListener(this);
				pushScreen(skillPanel);
				return;
			}
			else if (new StringBuffer().append(GameUtils.text(54)).append("雇佣").toString().equals(s))
			{
				ListWidget dialog;
				(dialog = createDialog((short) 197, new String[] {screen.buildConfirmText()},
					GameUtils.pairLabelsC, false, null, true)).applyAltColors();
				dialog.setUserData(player2);
				return;
			}
			else if (new StringBuffer().append(GameUtils.text(55)).append("出租").toString().equals(s))
			{
				removeItem(screen);
				String command;
				DataLoader.sendCommand(command = new StringBuffer().append("xrecyclesoldier ").append(player2.soldierId)
					.toString());
				int requestId = 15;
				startWaiting(false);
				return;
			}
			else if (GameUtils.text(97).equals(s))
			{
				// Paging keeps the current filters. The request is rebuilt from the same style
				// arrays with only the page changed.
				cameraY++;
				int kSHash = GameUtils.maskOf(GameUtils.defaultCodes);
				byte char0 = GameUtils.defaultFlags[3];
				byte byte1 = GameUtils.defaultFlags[4];
				String command = DataLoader.buildSoldierUrl(char0, (byte) cameraY, (byte) 20, kSHash, byte1);
				int requestId = 45;
				startWaiting(false);
				DataLoader.sendRequest(command);
				return;
			}
			else if (GameUtils.text(98).equals(s))
			{
				// The previous row never takes cameraY below 0.
				if (cameraY <= 0)
				{
					return;
				}

				cameraY--;
				int kSHash = GameUtils.maskOf(GameUtils.defaultCodes);
				byte char0 = GameUtils.defaultFlags[3];
				byte byte1 = GameUtils.defaultFlags[4];
				String command = DataLoader.buildSoldierUrl(char0, (byte) cameraY, (byte) 20, kSHash, byte1);
				int requestId = 45;
				startWaiting(false);
				DataLoader.sendRequest(command);
				return;
			}
			else
			{
				return;
			}
		}
	}
}
