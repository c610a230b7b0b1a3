package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener, Listener {
	public static int counter = 0;
	public static int tick = 0;
	public static long lastTime = 0L;
	private static Screen savedScreen;
	public static String notice = "";
	private static Graphics bufferGraphics;
	private static byte mode = 4;
	public static int pageIndex2 = 0;
	public static int selectedIndex = 0;
	public static int itemCount = 0;
	public static int scrollOffset = 0;
	private static int pendingId = -1;
	public static Service leftKeyArea = null;
	public static String inputText = "";
	public static int inputNumber = 0;
	public static String statusText = "";
	public static Vector pendingMessages = new Vector();
	private static int modeFlag = 0;
	private boolean leftSoftToggled;
	private static boolean busy4;
	public static short lastCode;

	private void showInvitations(byte type, Vector invites) {
		if (invites.size() == 0) {
			StringBuffer lines = new StringBuffer();
			String emptyText = GameUtils.text(546);
			lines.append(emptyText);
			Screen current = peekScreen();
			if (current != null) {
				// An empty page while one of these tables is showing steps pageIndex2 back. The
				// table already on screen stays as it was, and only a notice is shown.
				if (current.type == 80 || current.type == 82
						|| current.type == 163) {
					pageIndex2--;
					lines.append(GameUtils.text(547));
				}
			}
			String info;
			if (type == 1) {
				lines.append(GameUtils.text(6));
			} else if (type == 2) {
				lines.append(GameUtils.text(72));
			} else if (type == 10) {
				lines.append(GameUtils.text(1346));
			} else if (type == 16) {
				lines.append(GameUtils.text(6));
			} else {
				lines.append(GameUtils.text(503));
			}
			info = lines.toString();
			showMessage(GameUtils.text(7), info, true);
			return;
		}
		modeFlag = invites.size();
		Unit[] items = new Unit[modeFlag];
		String[][] rows = new String[modeFlag][2];
		String yesText = GameUtils.text(509);
		String noText = GameUtils.text(510);
		String inviteYes = "已邀请";
		String inviteNo = new StringBuffer().append(GameUtils.text(546)).append(
				"邀请").toString();
		for (int i = 0; i < items.length; i++) {
			Unit item = (Unit) invites.elementAt(i);
			if (item != null) {
				rows[i][0] = item.name;
				rows[i][1] = item.canAct() ? yesText : noText;
				if (type == 16) {
					rows[i][1] = item.canAct() ? inviteYes : inviteNo;
				}
				items[i] = item;
			}
		}
		String tableTitle = GameUtils.text(504);
		int tableType = 83;
		if (type == 1) {
			tableTitle = GameUtils.text(71);
			tableType = 80;
		} else if (type == 2) {
			tableTitle = GameUtils.text(72);
			tableType = 82;
		} else if (type == 10) {
			tableTitle = GameUtils.text(1347);
			tableType = 163;
		} else if (type == 16) {
			tableTitle = "发放婚礼请帖";
			tableType = 214;
		}
		// One-shot override: the next table gets type 84 instead, and the flag is cleared. The
		// title still comes from the invitation type.
		if (busy4) {
			tableType = 84;
			busy4 = false;
		}
		// Pages hold 20 entries. For example, pageIndex2 2 with 7 invitations gives "(41-47)".
		String title = new StringBuffer().append(tableTitle).append(" (")
				.append(pageIndex2 * 20 + 1).append("-")
				.append(pageIndex2 * 20 + modeFlag).append(")").toString();
		Screen existing = peekScreen();
		// Removes a table of the same final type first, so a page change replaces the table rather
		// than stacking a second one.
		if (existing != null && existing.type == tableType) {
			removeItem(existing);
		}
		ListView table = ListView.createFullScreen(title, rows);
		table.items = items;
		table.type = (short) tableType;
		table.setOffset((byte) 0, (byte) 1);
		table.setListener(this);
		pushScreen(table);
	}

	private void showTypedList(byte listType, Vector pets) {
		// Unlike invitations, an empty result here always steps pageIndex2 back, whatever screen
		// is showing.
		if (pets.size() == 0) {
			StringBuffer warnLine = new StringBuffer();
			String warnMsg = GameUtils.text(546);
			warnLine.append(warnMsg).append(GameUtils.text(547))
					.append(GameUtils.text(503));
			warnMsg = warnLine.toString();
			showMessage(GameUtils.text(7), warnMsg, true);
			pageIndex2--;
			return;
		}
		Unit2[] items = new Unit2[pets.size()];
		String[][] rows = new String[items.length][2];
		for (int i = 0; i < items.length; i++) {
			Unit2 item = (Unit2) pets.elementAt(i);
			if (item != null) {
				rows[i][0] = item.name;
				rows[i][1] = new StringBuffer().append(item.refValue).append("")
						.toString();
				items[i] = item;
			}
		}
		String listName = GameUtils.listTitle(listType);
		if (listName == null) {
			listName = "UNKNOWN";
		}
		String title = new StringBuffer().append(listName).append(" (")
				.append(pageIndex2 * 20 + 1).append("-")
				.append(pageIndex2 * 20 + items.length).append(")").toString();
		Screen existing = peekScreen();
		if (existing != null && existing.type == 30) {
			removeItem(existing);
		}
		ListView table = ListView.createFullScreen(title, rows);
		table.items = items;
		table.type = 30;
		table.setOffset((byte) 0, (byte) 1);
		table.setListener(this);
		pushScreen(table);
	}

	private static int pageCount = 0;

	private void showMailbox() {
		// In mode 5 a single mail is opened directly by showMailItems, so no list is built here.
		if (mode == 5) {
			return;
		}
		Screen existing = peekScreen();
		if (existing != null) {
			if (existing.type == 110) {
				popScreen(false);
			}
		}
		int mailCount;
		if (DataLoader.pending == null) {
			return;
		}
		String[][] rows = new String[mailCount = DataLoader.pending.size()][2];
		PetStats[] mails = new PetStats[mailCount];
		for (int i = 0; i < mails.length; i++) {
			PetStats mail = (PetStats) DataLoader.pending.elementAt(i);
			if (mail == null) {
				continue;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(mail.timestamp));
			// Calendar field 2 is the zero-based month, hence the +1. Fields 5, 11 and 12 are day
			// of month, 24-hour hour and minute. None are zero-padded, so 9:05 shows as "9:5".
			int month = cal.get(2) + 1;
			int day = cal.get(5);
			int hour = cal.get(11);
			int minute = cal.get(12);
			String dateStr = new StringBuffer().append(month).append("")
					.append(GameUtils.text(527)).append(day).append("")
					.append(GameUtils.text(526)).append(" ").append(hour)
					.append(":").append(minute).append("").toString();
			String tag = "";
			if (mail.hasAttachment()) {
				tag = " ";
				if (mail.isStrong()) {
					tag = new StringBuffer().append(tag).append("(")
							.append(GameUtils.text(262)).append(")").toString();
				}
				if (mail.hasPetAttachment()) {
					tag = new StringBuffer().append(tag).append("(")
							.append(GameUtils.text(11)).append(")").toString();
				}
				if (mail.agility > 0 || mail.intellect > 0
						|| mail.stamina > 0) {
					tag = new StringBuffer().append(tag).append("(")
							.append(GameUtils.text(380)).append(")").toString();
				}
			}
			// Status 1, set by openMail, adds no tag. Only statuses 0, 2, 3 and 4 are labelled.
			if (mail.rarity == 2) {
				tag = new StringBuffer().append(tag).append(" ").append("(")
						.append(GameUtils.text(572)).append(")").toString();
			} else if (mail.rarity == 3) {
				tag = new StringBuffer().append(tag).append(" ").append("(")
						.append(GameUtils.text(574)).append(")").toString();
			} else if (mail.rarity == 4) {
				tag = new StringBuffer().append(tag).append(" ").append("(")
						.append(GameUtils.text(573)).append(")").toString();
			} else if (mail.rarity == 0) {
				tag = new StringBuffer().append(tag).append(" ").append("(")
						.append("未读").append(")").toString();
			}
			rows[i][0] = dateStr;
			String senderName = mail.label;
			if (mail.isDefaultTag() || "GM".equals(mail.label)) {
				senderName = ColoredText.wrapColor(senderName, 0xFF0000);
			}
			rows[i][1] = new StringBuffer().append(senderName).append(tag)
					.toString();
			mails[i] = mail;
		}
		String title = new StringBuffer().append("私人").append(GameUtils.text(74))
				.toString();
		if (mode == 1) {
			title = new StringBuffer().append(GameUtils.text(0))
					.append(GameUtils.text(74)).toString();
		} else if (mode == 2) {
			title = new StringBuffer().append(GameUtils.text(26))
					.append(GameUtils.text(74)).toString();
		} else if (mode == 6) {
			title = new StringBuffer().append("回执").append(GameUtils.text(74))
					.toString();
		} else if (mode == 7) {
			title = new StringBuffer().append("过期").append(GameUtils.text(74))
					.toString();
		}
		// Mail pages hold 10 entries, counted by pageCount rather than pageIndex2. For example,
		// page 1 with 4 mails gives "(11-14)".
		title = new StringBuffer().append(title).append(" (")
				.append(pageCount * 10 + 1).append("-")
				.append(pageCount * 10 + mails.length)
				.append(GameUtils.text(575)).append(")").toString();
		ListView table = ListView.createFullScreen(title, rows);
		table.items = mails;
		table.type = 110;
		table.setOffset((byte) 0, (byte) 1);
		table.setListener(this);
		pushScreen(table);
	}

	private void showMailItems(Vector items) {
		if (items.size() > 0) {
			DataLoader.pending = items;
			// A single mail in mode 5 is opened directly instead of being listed.
			if (mode == 5 && items.size() == 1) {
				openMail((PetStats) items.elementAt(0));
			} else {
				showMailbox();
			}
		} else {
			// An empty page while the mailbox is open steps pageCount back and keeps the previous
			// DataLoader.pending. Otherwise the cached mails are cleared.
			if (peekScreen() != null) {
				if (peekScreen().type == 110) {
					pageCount--;
					showMessage(GameUtils.text(7), GameUtils.text(570), true);
					return;
				}
			}
			DataLoader.pending = null;
			showMessage(GameUtils.text(7), GameUtils.text(569), false);
		}
	}

	private void openMail(PetStats mail) {
		if (mail == null) {
			return;
		}
		GameUtils.hasNew = false;
		// The read log line goes out only on the first open. This check must come before status is
		// set to 1 below, or it would never fire.
		if (mail.rarity == 0) {
			appendLogLine(new StringBuffer().append("xread_mail ")
					.append(mail.index).toString());
		}
		mail.rarity = 1;
		Screen dialog = new MailDetailView(mail, GameRenderer.screenWidth,
				GameRenderer.screenHeight);
		dialog.setOffset((byte) 0, (byte) 1);
		dialog.setListener(this);
		pushScreen(dialog);
	}

	/**
	 * Lays out the contact slots in sorted: the own companion at the start slot, the player right
	 * after it, then each listed companion with hp above 0 on every second slot. With companions
	 * listed that is 10, 11, then 13, 15, 17 and so on; with none it is only 14 and 15. sorted
	 * must hold at least index 15 whenever DataLoader.localPlayer is set, since only the companion loop
	 * checks the length.
	 */
	private static void sortContacts(Unit[] sorted) {
		boolean hasOnline = false;
		if (MainMidlet.gameCanvas.choiceForm != null) {
			for (int i = 0; i < MainMidlet.gameCanvas.choiceForm.size(); i++) {
				Unit fr = (Unit) MainMidlet.gameCanvas.choiceForm.elementAt(i);
				if (fr != null && fr.hp > 0) {
					hasOnline = true;
					break;
				}
			}
		}
		boolean skipList = !hasOnline;
		// placement starts at slot 14 without listed companions, else at 10
		byte write = skipList ? (byte) 14 : (byte) 10;
		if (DataLoader.localPlayer != null) {
			Unit me = (Unit) DataLoader.localPlayer.twin;
			if (me != null && me.canAct()) {
				me.kind2 = write;
				sorted[write] = me;
			}
			// The pre-increment puts the player one slot after the own companion. The slot is
			// taken even when the own companion is missing or inactive.
			DataLoader.localPlayer.kind2 = ++write;
			sorted[write] = DataLoader.localPlayer;
			write += 2;
		}
		if (skipList) {
			return;
		}
		Vector vector = MainMidlet.gameCanvas.choiceForm;
		Vector<Unit> ordered;

		if (vector == null) {
			ordered = null;
		} else if (vector.size() == 0) {
			ordered = vector;
		} else {
			Unit[] items = new Unit[vector.size()];
			vector.copyInto(items);
			// Sorts the copy by ascending id, swapping in place. A null entry is never compared,
			// so it keeps its position.
			for (int i = 0; i < items.length - 1; i++) {
				if (items[i] == null) {
					continue;
				}
				for (int j = i + 1; j < items.length; j++) {
					if (items[j] != null && items[i].id > items[j].id) {
						Unit temp = items[i];
						items[i] = items[j];
						items[j] = temp;
					}
				}
			}
			Vector<Unit> sorted2 = new Vector<Unit>();
			for (int i = 0; i < items.length; i++) {
				sorted2.addElement(items[i]);
			}
			ordered = sorted2;
		}
		// The sorted Vector replaces GameData.companions, so the shared list itself is left in id
		// order.
		MainMidlet.gameCanvas.choiceForm = ordered;
		for (int i = 0; i < MainMidlet.gameCanvas.choiceForm.size(); i++) {
			Unit fr = (Unit) MainMidlet.gameCanvas.choiceForm.elementAt(i);
			if (fr == null || fr.hp <= 0) {
				continue;
			}
			// The placed entries are new objects, so setting their slot and action leaves the list
			// entries unchanged. skills, equipment and growth are still shared references.
			Unit copy = new Unit();
			copy.id = fr.id;
			copy.name = fr.name;
			copy.profession = fr.profession;
			copy.gender = fr.gender;
			copy.copyFrom(fr);
			copy.title = fr.title;
			copy.level = fr.level;
			copy.hp = fr.hp;
			copy.mp = fr.mp;
			copy.hitRate = fr.hitRate;
			copy.fireResist = fr.fireResist;
			copy.iceResist = fr.iceResist;
			copy.poisonResist = fr.poisonResist;
			copy.sleepResist = fr.sleepResist;
			// Companions that no longer fit after the last even step are dropped silently.
			if (write >= sorted.length) {
				break;
			}
			copy.kind2 = write;
			sorted[write] = copy;
			write += 2;
		}
	}

	private void showTeamSortMenu(int selected) {
		Vector<String> entries = new Vector<String>();
		entries.addElement(GameUtils.text(54));
		String teamType = ColoredText.wrapColor(
				GameUtils.optionTable[0][GameUtils.defaultFlags[0]], 255);
		entries.addElement(new StringBuffer().append("佣兵类型")
				.append(" ").append(teamType).toString());
		String attack = ColoredText.wrapColor(
				GameUtils.optionTable[1][GameUtils.defaultFlags[1]], 255);
		entries.addElement(new StringBuffer().append(GameUtils.localizedAt(10))
				.append(" ").append(attack).toString());
		String magic = ColoredText.wrapColor(
				GameUtils.optionTable[2][GameUtils.defaultFlags[2]], 255);
		entries.addElement(new StringBuffer().append(GameUtils.localizedAt(13))
				.append(" ").append(magic).toString());
		String speed = ColoredText.wrapColor(
				GameUtils.optionTable[3][GameUtils.defaultFlags[3]], 255);
		entries.addElement(new StringBuffer().append(GameUtils.localizedAt(12))
				.append(" ").append(speed).toString());
		String sortName = ColoredText.wrapColor(
				GameUtils.optionTable[4][GameUtils.defaultFlags[4]], 255);
		entries.addElement(new StringBuffer().append("排序方式")
				.append(" ").append(sortName).toString());
		String[] menuItems = new String[entries.size()];
		entries.copyInto(menuItems);
		ListWidget menu = new ListWidget(menuItems);
		menu.type = 193;
		menu.setSelectedIndex(selected);
		menu.setOffset((byte) 0, (byte) 1);
		menu.setListener(this);
		pushScreen(menu);
	}

	private void showSortOptions(int selected) {
		Vector<String> items = new Vector<String>();
		items.addElement(GameUtils.text(54));

		String member;

		// Row i+1 shows sort group i, for groups 0 to 5 (optionTable/defaultFlags, as maskOf and handleStepperInput take them), in the order the labels are added.
		member = ColoredText.wrapColor(
				GameUtils.optionTable[0][GameUtils.defaultFlags[0]], 255);
		items.addElement(new StringBuffer().append(GameUtils.text(509))
				.append(" ").append(member).toString());

		member = ColoredText.wrapColor(
				GameUtils.optionTable[1][GameUtils.defaultFlags[1]], 255);
		items.addElement(new StringBuffer().append(GameUtils.text(151))
				.append(" ").append(member).toString());

		member = ColoredText.wrapColor(
				GameUtils.optionTable[2][GameUtils.defaultFlags[2]], 255);
		items.addElement(new StringBuffer().append(GameUtils.localizedAt(12))
				.append(" ").append(member).toString());

		member = ColoredText.wrapColor(
				GameUtils.optionTable[3][GameUtils.defaultFlags[3]], 255);
		items.addElement(new StringBuffer().append(GameUtils.localizedAt(10))
				.append(" ").append(member).toString());

		member = ColoredText.wrapColor(
				GameUtils.optionTable[4][GameUtils.defaultFlags[4]], 255);
		items.addElement(new StringBuffer().append(GameUtils.localizedAt(13))
				.append(" ").append(member).toString());

		member = ColoredText.wrapColor(
				GameUtils.optionTable[5][GameUtils.defaultFlags[5]], 255);
		items.addElement(new StringBuffer().append(GameUtils.text(516))
				.append(" ").append(member).toString());

		String[] arr = new String[items.size()];
		items.copyInto(arr);
		ListWidget menu = new ListWidget(arr);
		menu.type = (byte) 117;
		menu.setSelectedIndex(selected);
		menu.setOffset((byte) 0, (byte) 1);
		menu.setListener(this);
		pushScreen(menu);
	}

	private void showTextPage(String[] rows, int[] flags) {
		String[] descs = new String[flags.length];
		for (int i = 0; i < flags.length; i++) {
			int taskId = flags[i];
			// Rows flagged -100 are split at their first newline into a label and a description.
			// "A\nB" becomes "A" with description "B". "A\n" and "\nB" stay whole. The caller's
			// rows array is changed in place. rows must have at least flags.length entries.
			if (taskId == -100) {
				String text = rows[i];
				if (text != null) {
					int sep = text.indexOf("\n");
					if (sep > 0 && sep + "\n".length() < text.length()) {
						rows[i] = text.substring(0, sep);
						descs[i] = text.substring(sep
								+ "\n".length());
					}
				}
			}
		}
		ListWidget page = new ListWidget(rows);
		page.type = 119;
		page.setUserData(flags);
		page.setItemData(descs);
		page.setSelectedIndex(0);
		page.setOffset((byte) 0, (byte) 1);
		page.setListener(this);
		pushScreen(page);
	}

	public final void showPrompt(int first, int second, String text) {
		Vector<String> options = new Vector<String>();
		// With no text, a default line showing second is used, and one extra option is put first.
		// The menu then has three entries instead of two.
		if (text == null || "".equals(text)) {
			text = new StringBuffer().append(GameUtils.text(548)).append(",")
					.append(GameUtils.text(498)).append(":").append(second)
					.toString();
			options.addElement(GameUtils.text(186));
		}
		options.addElement(GameUtils.text(187));
		options.addElement(GameUtils.text(43));
		String[] arr = new String[options.size()];
		options.copyInto(arr);
		createDialog((short) 120, text, arr, true, new int[] { first,
				second });
	}

	private void showControlSettings(int selected, byte touchMode, byte keyMode) {
		Vector<String> items = new Vector<String>();
		Vector<Object> values = new Vector<Object>();
		items.addElement(GameUtils.text(54));
		values.addElement(new Integer(0));
		StringBuffer line = new StringBuffer();
		String touchLabel = "触摸方式 ";
		if (touchMode == 0) {
			touchLabel = touchLabel + ColoredText.wrapColor("方式1", 255);
		} else {
			touchLabel = touchLabel + ColoredText.wrapColor("方式2", 255);
		}
		line.append(touchLabel);
		items.addElement(line.toString());
		// values runs parallel to items, one entry per row. The header row maps to 0. The labels
		// tell only 0 from any other mode, but the raw mode is stored.
		values.addElement(new Integer(touchMode));
		line = new StringBuffer();
		String keyLabel = "导航键盘 ";
		if (keyMode == 0) {
			keyLabel = keyLabel + ColoredText.wrapColor(GameUtils.text(117), 255);
		} else {
			keyLabel = keyLabel + ColoredText.wrapColor(GameUtils.text(116), 255);
		}

		line.append(keyLabel);
		items.addElement(line.toString());
		values.addElement(new Integer(keyMode));

		String[] arr = new String[items.size()];
		items.copyInto(arr);
		ListWidget menu = new ListWidget(arr);
		menu.type = 35;
		Integer[] metas = new Integer[values.size()];
		values.copyInto(metas);
		menu.setUserData(metas);
		menu.setSelectedIndex(selected);
		menu.setOffset((byte) 0, (byte) 1);
		menu.setListener(this);
		pushScreen(menu);
	}

	private void showDetailMenu(int selected) {
		int detail = DataLoader.localPlayer.mask;
		int filter = DataLoader.localPlayer.displayMode;
		Vector<String> items = new Vector<String>();
		items.addElement(GameUtils.text(54));
		String[] titles = GameUtils.modeTitles();
		String[][] contents = GameUtils.modeOptions();
		// displayMode is used as a column index into every option row, so it must be below the
		// shortest row. DataLoader.localPlayer must be set.
		for (int i = 0; i < GameUtils.modeValues.length; i++) {
			items.addElement(new StringBuffer().append(titles[i])
					.append(" ").append(contents[i][filter]).toString());
		}
		titles = GameUtils.flagTitles();
		contents = GameUtils.flagOptions();
		for (int i = 0; i < GameUtils.flagTable.length; i++) {
			boolean added = false;
			for (int j = 0; j < GameUtils.flagTable[i].length; j++) {
				// The first mask set in displayFlags decides the shown option. If no mask matches,
				// option 0 is shown.
				if ((detail & GameUtils.flagTable[i][j]) != 0) {
					items.addElement(new StringBuffer()
							.append(titles[i]).append(" ")
							.append(contents[i][j]).toString());
					added = true;
					break;
				}
			}
			if (!added) {
				items.addElement(new StringBuffer()
						.append(titles[i]).append(" ")
						.append(contents[i][0]).toString());
			}
		}
		String[] arr = new String[items.size()];
		items.copyInto(arr);
		ListWidget menu = new ListWidget(arr);
		menu.type = 116;
		menu.setSelectedIndex(selected);
		menu.setOffset((byte) 0, (byte) 1);
		menu.setListener(this);
		pushScreen(menu);
	}

	private void showToggleMenu(int selected) {
		Vector<String> items = new Vector<String>();
		items.addElement(GameUtils.text(54));
		String label = GameUtils.text(1333);
		StringBuffer sb = new StringBuffer();
		sb.append(label).append(" ");
		if (leftSoftToggled) {
			sb.append(ColoredText.wrapColor(GameUtils.text(116), 255));
		} else {
			sb.append(ColoredText.wrapColor(GameUtils.text(117), 255));
		}
		items.addElement(sb.toString());
		items.addElement(GameUtils.text(1334));
		// The extra entry appears only when the account name equals the owner name. accountName
		// must not be null.
		if (DataLoader.userName.equals(boundAccount)) {
			items.addElement(GameUtils.text(1332));
		}
		String[] arr = new String[items.size()];
		items.copyInto(arr);
		ListWidget menu = new ListWidget(arr);
		menu.type = 139;
		menu.setSelectedIndex(selected);
		menu.setOffset((byte) 0, (byte) 1);
		menu.setListener(this);
		pushScreen(menu);
	}


	private void showRefreshMenu(int selected) {
		Vector<String> items = new Vector<String>();
		String label = GameUtils.text(1203);
		StringBuffer sb = new StringBuffer();
		sb.append(label).append(" ");
		if (GameUtils.autoRefresh) {
			sb.append(ColoredText.wrapColor(GameUtils.text(857), 255));
		} else {
			sb.append(ColoredText.wrapColor(GameUtils.text(858), 255));
		}
		items.addElement(sb.toString());
		// Here the fixed entry comes after the toggle row, so row indexes differ from the other
		// menus.
		items.addElement(GameUtils.text(54));
		String[] arr = new String[items.size()];
		items.copyInto(arr);
		// y2 = y1 + 105. For example, a screen height of 320 gives y1 = 245 and y2 = 350.
		int y1 = GameRenderer.screenHeight - 75;
		int y2 = y1 + 100 + 5;
		String title = GameUtils.text(1069);
		ListWidget menu = new ListWidget(-1, y2, -1, -1, arr, null, -1, y1, -1,
				100, new String[] { title }, null);
		menu.showMarks = false;
		menu.type = 27;
		menu.setSelectedIndex(selected);
		menu.setOffset((byte) 0, (byte) 1);
		menu.setListener(this);
		// Pushed directly rather than through showPopup. A menu of type 27 already showing is
		// removed first, so repeated calls do not stack.
		Screen existing = peekScreen();
		if (existing != null && existing.type == 27) {
			removeItem(existing);
		}
		pushScreen(menu);
	}
}
