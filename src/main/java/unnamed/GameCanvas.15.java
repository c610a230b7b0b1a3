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
			String emptyText = GameText.get(546);
			lines.append(emptyText);
			Screen current = currentScreen();
			if (current != null) {
				// An empty page while one of these tables is showing steps pageIndex2 back. The
				// table already on screen stays as it was, and only a notice is shown.
				if (current.type == 80 || current.type == 82
						|| current.type == 163) {
					pageIndex2--;
					lines.append(GameText.get(547));
				}
			}
			String info;
			if (type == 1) {
				lines.append(GameText.get(6));
			} else if (type == 2) {
				lines.append(GameText.get(72));
			} else if (type == 10) {
				lines.append(GameText.get(1346));
			} else if (type == 16) {
				lines.append(GameText.get(6));
			} else {
				lines.append(GameText.get(503));
			}
			info = lines.toString();
			showMessage(GameText.get(7), info, true);
			return;
		}
		modeFlag = invites.size();
		Player3[] items = new Player3[modeFlag];
		String[][] rows = new String[modeFlag][2];
		String yesText = GameText.get(509);
		String noText = GameText.get(510);
		String inviteYes = "已邀请";
		String inviteNo = new StringBuffer().append(GameText.get(546)).append(
				"邀请").toString();
		for (int i = 0; i < items.length; i++) {
			Player3 item = (Player3) invites.elementAt(i);
			if (item != null) {
				rows[i][0] = item.name;
				rows[i][1] = item.isActive() ? yesText : noText;
				if (type == 16) {
					rows[i][1] = item.isActive() ? inviteYes : inviteNo;
				}
				items[i] = item;
			}
		}
		String tableTitle = GameText.get(504);
		int tableType = 83;
		if (type == 1) {
			tableTitle = GameText.get(71);
			tableType = 80;
		} else if (type == 2) {
			tableTitle = GameText.get(72);
			tableType = 82;
		} else if (type == 10) {
			tableTitle = GameText.get(1347);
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
		Screen existing = currentScreen();
		// Removes a table of the same final type first, so a page change replaces the table rather
		// than stacking a second one.
		if (existing != null && existing.type == tableType) {
			removeItem(existing);
		}
		SelectTable table = SelectTable.create(title, rows);
		table.items = items;
		table.type = (short) tableType;
		table.setAlignment((byte) 0, (byte) 1);
		table.setListener(this);
		pushScreen(table);
	}

	private void showTypedList(byte listType, Vector pets) {
		// Unlike invitations, an empty result here always steps pageIndex2 back, whatever screen
		// is showing.
		if (pets.size() == 0) {
			StringBuffer warnLine = new StringBuffer();
			String warnMsg = GameText.get(546);
			warnLine.append(warnMsg).append(GameText.get(547))
					.append(GameText.get(503));
			warnMsg = warnLine.toString();
			showMessage(GameText.get(7), warnMsg, true);
			pageIndex2--;
			return;
		}
		Player3[] items = new Player3[pets.size()];
		String[][] rows = new String[items.length][2];
		for (int i = 0; i < items.length; i++) {
			Player3 item = (Player3) pets.elementAt(i);
			if (item != null) {
				rows[i][0] = item.name;
				rows[i][1] = new StringBuffer().append(item.value).append("")
						.toString();
				items[i] = item;
			}
		}
		String listName = GameData.listTitle(listType);
		if (listName == null) {
			listName = "UNKNOWN";
		}
		String title = new StringBuffer().append(listName).append(" (")
				.append(pageIndex2 * 20 + 1).append("-")
				.append(pageIndex2 * 20 + items.length).append(")").toString();
		Screen existing = currentScreen();
		if (existing != null && existing.type == 30) {
			removeItem(existing);
		}
		SelectTable table = SelectTable.create(title, rows);
		table.items = items;
		table.type = 30;
		table.setAlignment((byte) 0, (byte) 1);
		table.setListener(this);
		pushScreen(table);
	}

	private static int pageCount = 0;

	private void showMailbox() {
		// In mode 5 a single mail is opened directly by showMailItems, so no list is built here.
		if (mode == 5) {
			return;
		}
		Screen existing = currentScreen();
		if (existing != null) {
			if (existing.type == 110) {
				toggleMode(false);
			}
		}
		int mailCount;
		if (GameData.mails == null) {
			return;
		}
		String[][] rows = new String[mailCount = GameData.mails.size()][2];
		PetStats[] mails = new PetStats[mailCount];
		for (int i = 0; i < mails.length; i++) {
			PetStats mail = (PetStats) GameData.mails.elementAt(i);
			if (mail == null) {
				continue;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(mail.sentTime));
			// Calendar field 2 is the zero-based month, hence the +1. Fields 5, 11 and 12 are day
			// of month, 24-hour hour and minute. None are zero-padded, so 9:05 shows as "9:5".
			int month = cal.get(2) + 1;
			int day = cal.get(5);
			int hour = cal.get(11);
			int minute = cal.get(12);
			String dateStr = new StringBuffer().append(month).append("")
					.append(GameText.get(527)).append(day).append("")
					.append(GameText.get(526)).append(" ").append(hour)
					.append(":").append(minute).append("").toString();
			String tag = "";
			if (mail.hasAttachment()) {
				tag = " ";
				if (mail.hasItemAttachment()) {
					tag = new StringBuffer().append(tag).append("(")
							.append(GameText.get(262)).append(")").toString();
				}
				if (mail.hasPetAttachment()) {
					tag = new StringBuffer().append(tag).append("(")
							.append(GameText.get(11)).append(")").toString();
				}
				if (mail.goldAmount > 0 || mail.cashAmount > 0
						|| mail.bonusAmount > 0) {
					tag = new StringBuffer().append(tag).append("(")
							.append(GameText.get(380)).append(")").toString();
				}
			}
			// Status 1, set by openMail, adds no tag. Only statuses 0, 2, 3 and 4 are labelled.
			if (mail.status == 2) {
				tag = new StringBuffer().append(tag).append(" ").append("(")
						.append(GameText.get(572)).append(")").toString();
			} else if (mail.status == 3) {
				tag = new StringBuffer().append(tag).append(" ").append("(")
						.append(GameText.get(574)).append(")").toString();
			} else if (mail.status == 4) {
				tag = new StringBuffer().append(tag).append(" ").append("(")
						.append(GameText.get(573)).append(")").toString();
			} else if (mail.status == 0) {
				tag = new StringBuffer().append(tag).append(" ").append("(")
						.append("未读").append(")").toString();
			}
			rows[i][0] = dateStr;
			String senderName = mail.sender;
			if (mail.isSystem() || "GM".equals(mail.sender)) {
				senderName = TextUtil.colorize(senderName, 0xFF0000);
			}
			rows[i][1] = new StringBuffer().append(senderName).append(tag)
					.toString();
			mails[i] = mail;
		}
		String title = new StringBuffer().append("私人").append(GameText.get(74))
				.toString();
		if (mode == 1) {
			title = new StringBuffer().append(GameText.get(0))
					.append(GameText.get(74)).toString();
		} else if (mode == 2) {
			title = new StringBuffer().append(GameText.get(26))
					.append(GameText.get(74)).toString();
		} else if (mode == 6) {
			title = new StringBuffer().append("回执").append(GameText.get(74))
					.toString();
		} else if (mode == 7) {
			title = new StringBuffer().append("过期").append(GameText.get(74))
					.toString();
		}
		// Mail pages hold 10 entries, counted by pageCount rather than pageIndex2. For example,
		// page 1 with 4 mails gives "(11-14)".
		title = new StringBuffer().append(title).append(" (")
				.append(pageCount * 10 + 1).append("-")
				.append(pageCount * 10 + mails.length)
				.append(GameText.get(575)).append(")").toString();
		SelectTable table = SelectTable.create(title, rows);
		table.items = mails;
		table.type = 110;
		table.setAlignment((byte) 0, (byte) 1);
		table.setListener(this);
		pushScreen(table);
	}

	private void showMailItems(Vector items) {
		if (items.size() > 0) {
			GameData.mails = items;
			// A single mail in mode 5 is opened directly instead of being listed.
			if (mode == 5 && items.size() == 1) {
				openMail((PetStats) items.elementAt(0));
			} else {
				showMailbox();
			}
		} else {
			// An empty page while the mailbox is open steps pageCount back and keeps the previous
			// GameData.mails. Otherwise the cached mails are cleared.
			if (currentScreen() != null) {
				if (currentScreen().type == 110) {
					pageCount--;
					showMessage(GameText.get(7), GameText.get(570), true);
					return;
				}
			}
			GameData.mails = null;
			showMessage(GameText.get(7), GameText.get(569), false);
		}
	}

	private void openMail(PetStats mail) {
		if (mail == null) {
			return;
		}
		GameData.hasNewMail = false;
		// The read log line goes out only on the first open. This check must come before status is
		// set to 1 below, or it would never fire.
		if (mail.status == 0) {
			appendLogLine(new StringBuffer().append("xread_mail ")
					.append(mail.id).toString());
		}
		mail.status = 1;
		Screen dialog = new MailDetailView(mail, GameRenderer.dialogWidth,
				GameRenderer.dialogHeight);
		dialog.setAlignment((byte) 0, (byte) 1);
		dialog.setListener(this);
		pushScreen(dialog);
	}

	/**
	 * Lays out the contact slots in sorted: the own companion at the start slot, the player right
	 * after it, then each listed companion with hp above 0 on every second slot. With companions
	 * listed that is 10, 11, then 13, 15, 17 and so on; with none it is only 14 and 15. sorted
	 * must hold at least index 15 whenever GameData.player is set, since only the companion loop
	 * checks the length.
	 */
	private static void sortContacts(Player2[] sorted) {
		boolean hasOnline = false;
		if (GameData.companions != null) {
			for (int i = 0; i < GameData.companions.size(); i++) {
				Player2 fr = (Player2) GameData.companions.elementAt(i);
				if (fr != null && fr.hp > 0) {
					hasOnline = true;
					break;
				}
			}
		}
		boolean skipList = !hasOnline;
		// placement starts at slot 14 without listed companions, else at 10
		byte write = skipList ? (byte) 14 : (byte) 10;
		if (GameData.player != null) {
			Player2 me = (Player2) GameData.player.companion;
			if (me != null && me.isActive()) {
				me.slot = write;
				sorted[write] = me;
			}
			// The pre-increment puts the player one slot after the own companion. The slot is
			// taken even when the own companion is missing or inactive.
			GameData.player.slot = ++write;
			sorted[write] = GameData.player;
			write += 2;
		}
		if (skipList) {
			return;
		}
		Vector vector = GameData.companions;
		Vector<Player2> ordered;

		if (vector == null) {
			ordered = null;
		} else if (vector.size() == 0) {
			ordered = vector;
		} else {
			Player2[] items = new Player2[vector.size()];
			vector.copyInto(items);
			// Sorts the copy by ascending id, swapping in place. A null entry is never compared,
			// so it keeps its position.
			for (int i = 0; i < items.length - 1; i++) {
				if (items[i] == null) {
					continue;
				}
				for (int j = i + 1; j < items.length; j++) {
					if (items[j] != null && items[i].id > items[j].id) {
						Player2 temp = items[i];
						items[i] = items[j];
						items[j] = temp;
					}
				}
			}
			Vector<Player2> sorted2 = new Vector<Player2>();
			for (int i = 0; i < items.length; i++) {
				sorted2.addElement(items[i]);
			}
			ordered = sorted2;
		}
		// The sorted Vector replaces GameData.companions, so the shared list itself is left in id
		// order.
		GameData.companions = ordered;
		for (int i = 0; i < GameData.companions.size(); i++) {
			Player2 fr = (Player2) GameData.companions.elementAt(i);
			if (fr == null || fr.hp <= 0) {
				continue;
			}
			// The placed entries are new objects, so setting their slot and action leaves the list
			// entries unchanged. skills, equipment and growth are still shared references.
			Player2 copy = new Player2();
			copy.id = fr.id;
			copy.name = fr.name;
			copy.profession = fr.profession;
			copy.gender = fr.gender;
			copy.race = fr.race;
			copy.title = fr.title;
			copy.guild = fr.guild;
			copy.level = fr.level;
			copy.experience = fr.experience;
			copy.hp = fr.hp;
			copy.maxHp = fr.maxHp;
			copy.mp = fr.mp;
			copy.maxMp = fr.maxMp;
			copy.attack = fr.attack;
			copy.defense = fr.defense;
			copy.strength = fr.strength;
			copy.agility = fr.agility;
			copy.intellect = fr.intellect;
			copy.stamina = fr.stamina;
			copy.speed = fr.speed;
			copy.hitRate = fr.hitRate;
			copy.dodge = fr.dodge;
			copy.critical = fr.critical;
			copy.magicAttack = fr.magicAttack;
			copy.magicDefense = fr.magicDefense;
			copy.fireResist = fr.fireResist;
			copy.iceResist = fr.iceResist;
			copy.thunderResist = fr.thunderResist;
			copy.x = fr.x;
			copy.y = fr.y;
			copy.poisonResist = fr.poisonResist;
			copy.sealResist = fr.sealResist;
			copy.chaosResist = fr.chaosResist;
			copy.sleepResist = fr.sleepResist;
			copy.confuseResist = fr.confuseResist;
			copy.skills = fr.skills;
			copy.equipment = fr.equipment;
			copy.growth = fr.growth;
			copy.setAction((byte) copy.actionFor((byte) 2, false));
			// Companions that no longer fit after the last even step are dropped silently.
			if (write >= sorted.length) {
				break;
			}
			copy.slot = write;
			sorted[write] = copy;
			write += 2;
		}
	}

	private void showTeamSortMenu(int selected) {
		Vector<String> entries = new Vector<String>();
		entries.addElement(GameText.get(54));
		String teamType = TextUtil.colorize(
				GameText.mercenaryFilters[0][GameText.mercenaryFilterIndex[0]], 255);
		entries.addElement(new StringBuffer().append("佣兵类型")
				.append(" ").append(teamType).toString());
		String attack = TextUtil.colorize(
				GameText.mercenaryFilters[1][GameText.mercenaryFilterIndex[1]], 255);
		entries.addElement(new StringBuffer().append(GameText.statName(10))
				.append(" ").append(attack).toString());
		String magic = TextUtil.colorize(
				GameText.mercenaryFilters[2][GameText.mercenaryFilterIndex[2]], 255);
		entries.addElement(new StringBuffer().append(GameText.statName(13))
				.append(" ").append(magic).toString());
		String speed = TextUtil.colorize(
				GameText.mercenaryFilters[3][GameText.mercenaryFilterIndex[3]], 255);
		entries.addElement(new StringBuffer().append(GameText.statName(12))
				.append(" ").append(speed).toString());
		String sortName = TextUtil.colorize(
				GameText.mercenaryFilters[4][GameText.mercenaryFilterIndex[4]], 255);
		entries.addElement(new StringBuffer().append("排序方式")
				.append(" ").append(sortName).toString());
		String[] menuItems = new String[entries.size()];
		entries.copyInto(menuItems);
		PopupMenu menu = new PopupMenu(menuItems);
		menu.type = 193;
		menu.select(selected);
		menu.setAlignment((byte) 0, (byte) 1);
		menu.setListener(this);
		showPopup(menu);
	}

	private void showSortOptions(int selected) {
		Vector<String> items = new Vector<String>();
		items.addElement(GameText.get(54));

		String member;

		// Row i+1 shows sort group i, for groups 0 to 6, in the order the labels are added.
		member = TextUtil.colorize(
				GameText.listSortOptions[0][GameText.listSortIndex[0]], 255);
		items.addElement(new StringBuffer().append(GameText.get(509))
				.append(" ").append(member).toString());

		member = TextUtil.colorize(
				GameText.listSortOptions[1][GameText.listSortIndex[1]], 255);
		items.addElement(new StringBuffer().append(GameText.get(151))
				.append(" ").append(member).toString());

		member = TextUtil.colorize(
				GameText.listSortOptions[2][GameText.listSortIndex[2]], 255);
		items.addElement(new StringBuffer().append(GameText.statName(12))
				.append(" ").append(member).toString());

		member = TextUtil.colorize(
				GameText.listSortOptions[3][GameText.listSortIndex[3]], 255);
		items.addElement(new StringBuffer().append(GameText.statName(10))
				.append(" ").append(member).toString());

		member = TextUtil.colorize(
				GameText.listSortOptions[4][GameText.listSortIndex[4]], 255);
		items.addElement(new StringBuffer().append(GameText.statName(13))
				.append(" ").append(member).toString());

		member = TextUtil.colorize(
				GameText.listSortOptions[5][GameText.listSortIndex[5]], 255);
		items.addElement(new StringBuffer().append(GameText.get(516))
				.append(" ").append(member).toString());

		member = TextUtil.colorize(
				GameText.listSortOptions[6][GameText.listSortIndex[6]], 255);
		items.addElement(new StringBuffer().append(GameText.statName(14))
				.append(" ").append(member).toString());

		String[] arr = new String[items.size()];
		items.copyInto(arr);
		PopupMenu menu = new PopupMenu(arr);
		menu.type = (byte) 117;
		menu.select(selected);
		menu.setAlignment((byte) 0, (byte) 1);
		menu.setListener(this);
		showPopup(menu);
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
		PopupMenu page = new PopupMenu(rows);
		page.type = 119;
		page.setFlags(flags);
		page.setDescriptions(descs);
		page.select(0);
		page.setAlignment((byte) 0, (byte) 1);
		page.setListener(this);
		showPopup(page);
	}

	public final void showPrompt(int first, int second, String text) {
		Vector<String> options = new Vector<String>();
		// With no text, a default line showing second is used, and one extra option is put first.
		// The menu then has three entries instead of two.
		if (text == null || "".equals(text)) {
			text = new StringBuffer().append(GameText.get(548)).append(",")
					.append(GameText.get(498)).append(":").append(second)
					.toString();
			options.addElement(GameText.get(186));
		}
		options.addElement(GameText.get(187));
		options.addElement(GameText.get(43));
		String[] arr = new String[options.size()];
		options.copyInto(arr);
		showChoiceDialog((short) 120, text, arr, true, new int[] { first,
				second });
	}

	private void showControlSettings(int selected, byte touchMode, byte keyMode) {
		Vector<String> items = new Vector<String>();
		Vector<Object> values = new Vector<Object>();
		items.addElement(GameText.get(54));
		values.addElement(new Integer(0));
		StringBuffer line = new StringBuffer();
		String touchLabel = "触摸方式 ";
		if (touchMode == 0) {
			touchLabel = touchLabel + TextUtil.colorize("方式1", 255);
		} else {
			touchLabel = touchLabel + TextUtil.colorize("方式2", 255);
		}
		line.append(touchLabel);
		items.addElement(line.toString());
		// values runs parallel to items, one entry per row. The header row maps to 0. The labels
		// tell only 0 from any other mode, but the raw mode is stored.
		values.addElement(new Integer(touchMode));
		line = new StringBuffer();
		String keyLabel = "导航键盘 ";
		if (keyMode == 0) {
			keyLabel = keyLabel + TextUtil.colorize(GameText.get(117), 255);
		} else {
			keyLabel = keyLabel + TextUtil.colorize(GameText.get(116), 255);
		}

		line.append(keyLabel);
		items.addElement(line.toString());
		values.addElement(new Integer(keyMode));

		String[] arr = new String[items.size()];
		items.copyInto(arr);
		PopupMenu menu = new PopupMenu(arr);
		menu.type = 35;
		Integer[] metas = new Integer[values.size()];
		values.copyInto(metas);
		menu.setValues(metas);
		menu.select(selected);
		menu.setAlignment((byte) 0, (byte) 1);
		menu.setListener(this);
		showPopup(menu);
	}

	private void showDetailMenu(int selected) {
		int detail = GameData.player.displayFlags;
		int filter = GameData.player.displayMode;
		Vector<String> items = new Vector<String>();
		items.addElement(GameText.get(54));
		String[] titles = GameText.modeTitles();
		String[][] contents = GameText.modeOptions();
		// displayMode is used as a column index into every option row, so it must be below the
		// shortest row. GameData.player must be set.
		for (int i = 0; i < GameText.modeValues.length; i++) {
			items.addElement(new StringBuffer().append(titles[i])
					.append(" ").append(contents[i][filter]).toString());
		}
		titles = GameText.flagTitles();
		contents = GameText.flagOptions();
		for (int i = 0; i < GameText.flagMasks.length; i++) {
			boolean added = false;
			for (int j = 0; j < GameText.flagMasks[i].length; j++) {
				// The first mask set in displayFlags decides the shown option. If no mask matches,
				// option 0 is shown.
				if ((detail & GameText.flagMasks[i][j]) != 0) {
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
		PopupMenu menu = new PopupMenu(arr);
		menu.type = 116;
		menu.select(selected);
		menu.setAlignment((byte) 0, (byte) 1);
		menu.setListener(this);
		showPopup(menu);
	}

	private void showToggleMenu(int selected) {
		Vector<String> items = new Vector<String>();
		items.addElement(GameText.get(54));
		String label = GameText.get(1333);
		StringBuffer sb = new StringBuffer();
		sb.append(label).append(" ");
		if (leftSoftToggled) {
			sb.append(TextUtil.colorize(GameText.get(116), 255));
		} else {
			sb.append(TextUtil.colorize(GameText.get(117), 255));
		}
		items.addElement(sb.toString());
		items.addElement(GameText.get(1334));
		// The extra entry appears only when the account name equals the owner name. accountName
		// must not be null.
		if (GameData.accountName.equals(GameData.ownerName)) {
			items.addElement(GameText.get(1332));
		}
		String[] arr = new String[items.size()];
		items.copyInto(arr);
		PopupMenu menu = new PopupMenu(arr);
		menu.type = 139;
		menu.select(selected);
		menu.setAlignment((byte) 0, (byte) 1);
		menu.setListener(this);
		showPopup(menu);
	}


	private void showRefreshMenu(int selected) {
		Vector<String> items = new Vector<String>();
		String label = GameText.get(1203);
		StringBuffer sb = new StringBuffer();
		sb.append(label).append(" ");
		if (GameText.autoRefresh) {
			sb.append(TextUtil.colorize(GameText.get(857), 255));
		} else {
			sb.append(TextUtil.colorize(GameText.get(858), 255));
		}
		items.addElement(sb.toString());
		// Here the fixed entry comes after the toggle row, so row indexes differ from the other
		// menus.
		items.addElement(GameText.get(54));
		String[] arr = new String[items.size()];
		items.copyInto(arr);
		// y2 = y1 + 105. For example, a screen height of 320 gives y1 = 245 and y2 = 350.
		int y1 = GameRenderer.screenHeight - 75;
		int y2 = y1 + 100 + 5;
		String title = GameText.get(1069);
		PopupMenu menu = new PopupMenu(-1, y2, -1, -1, arr, null, -1, y1, -1,
				100, new String[] { title }, null);
		menu.showMarks = false;
		menu.type = 27;
		menu.select(selected);
		menu.setAlignment((byte) 0, (byte) 1);
		menu.setListener(this);
		// Pushed directly rather than through showPopup. A menu of type 27 already showing is
		// removed first, so repeated calls do not stack.
		Screen existing = currentScreen();
		if (existing != null && existing.type == 27) {
			removeItem(existing);
		}
		pushScreen(menu);
	}
}
