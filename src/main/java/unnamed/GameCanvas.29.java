package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import mi.MainMidlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {

	private static int screenState = 0;
	private static boolean loadingFlag = false;
	public static int selectedIndex = 0;
	public static int pageIndex = 0;
	public static long lastTick = 0;
	private static Graphics screenGraphics;

	private static Command cmdCancel;
	private static Command cmdMenu;
	private static int frameCounter2 = 0;
	private static byte mode = 4;
	public static int pageIndex2 = 0;
	private static int focusIndex2 = -1;
	public static HitArea bgImage = null;
	public static String lastMessage2 = "";
	private byte cursorMode = 0;

	private static byte pendingState2 = 0;
	private static Popup activeDialog2;
	private static boolean stateFlag;
	private static Item2 battleState;

	private Vector chatLines = new Vector();
	private int chatIndex = 0;
	public static String statusText;
	private static int cacheSize;
	private static Hashtable imageCache;
	// wedding progress set by the GM commands (0 ready, 1 vows) and the kind of ceremony (2099, 1099)
	private static int weddingState;
	private static int weddingType;

	private void removeItem(Screen entry) {
		// A null entry is ignored. Otherwise the view is refreshed after removal.
		if (entry != null) {
			chatLines.removeElement(entry);
			refreshCommands();
		}
	}

	private void addBuyAction(int itemIndex) {
		Command2 p = Command2.newJumpOp((byte) 10, (byte) 10, DataLoader.localPlayer.id, TileMap.withFlagBit(itemIndex, (byte) 0));
		Command2.queue.addElement(p);
		chatIndex = 11;
	}

	private void addBuyActionChecked(int itemIndex) {
		// Refuses and shows a message while the player is busy. The unchecked variant above queues
		// without this test.
		if (DataLoader.localPlayer.isChild()) {
			showMessage(GameUtils.text(7), GameUtils.text(1354), false);
		} else {
			int compound = TileMap.toFarmIndex(itemIndex);
			Command2 p = Command2.newJumpOp((byte) 10, (byte) 10, DataLoader.localPlayer.id, compound);
			Command2.queue.addElement(p);
			chatIndex = 11;
		}
	}

	/**
	 * Matching is by prefix, so "xalter" covers every command starting with it, such as
	 * "xalterpet" or "xalter_title". runGmCommand then compares the first token exactly.
	 */
	public static boolean isGmCommand(String cmd) {
		if (cmd.startsWith("xalter")) {
			return true;
		}
		if (cmd.startsWith("xreset")) {
			return true;
		}
		if (cmd.startsWith("xfullupdate")) {
			return true;
		}
		if (cmd.startsWith("xenter")) {
			return true;
		}
		if (cmd.startsWith(GameUtils.text(747))) {
			return true;
		}
		if (cmd.startsWith("xnewtopic")) {
			return true;
		}
		return false;
	}

	/**
	 * The command is split on spaces. Fewer than two tokens does nothing. Branches needing more
	 * arguments check the count themselves before reading them.
	 */
	public static void runGmCommand(String cmd) {
		String[] args;
		if ((args = GameUtils.splitOn(cmd, " ")) == null) {
			return;
		}
		if (args.length < 2) {
			return;
		}

		if ("xalterpet".equals(args[0])) {
			if (args.length < 4) {
				return;
			}
			int playerId = GameUtils.parseIntOr(args[1], 0);
			int statIdx = GameUtils.parseIntOr(args[2], 0);
			int newVal = GameUtils.parseIntOr(args[3], 0);
			Unit2 pet;
			if ((pet = DataLoader.localPlayer.twin) != null && pet.id == playerId) {
				pet.setField((byte) statIdx, newVal);
			}
		}
		if ("xalterplayer".equals(args[0])) {
			if (args.length < 4) {
				return;
			}
			int playerId = GameUtils.parseIntOr(args[1], 0);
			int statIdx = GameUtils.parseIntOr(args[2], 0);
			int newVal = GameUtils.parseIntOr(args[3], 0);
			Unit2 player;
			if ((player = DataLoader.localPlayer) != null && player.id == playerId) {
				player.setField((byte) statIdx, newVal);
			}

		} else if ("xalteropenmail".equals(args[0])) {
			if (args.length < 2) {
				return;
			}
			// Acts only on screen state 10. frameCounter2 and mode are reset to 0 and 5 before the
			// message is built, so the request always uses those values.
			if (screenState != 10) {
				return;
			}
			int targetId = GameUtils.parseIntOr(args[1], 0);
			frameCounter2 = 0;
			mode = 5;
			String m;
			m = DataLoader.buildPageRequestUrl(frameCounter2, mode);
			int tag = 20;

			startWaiting(false);
			DataLoader.sendRequest((String) m);
		} else if (GameUtils.text(375).equals(args[0]) || "xalter_playername".equals(args[0])) {
			if (args.length < 3) {
				return;
			}
			int playerId = GameUtils.parseIntOr(args[1], 0);
			String nickname = args[2];
			if (nickname == null) {
				return;
			}
			Unit2 player;
			if ((player = DataLoader.getObject(playerId)) == null) {
				return;
			}
			// "xalter_playername" renames the player. The other command renames the pet instead
			// and, for the local player only, copies the name to the equipped item's label when
			// its id matches the pet's id.
			if ("xalter_playername".equals(args[0])) {
				player.name = nickname;
				return;
			}
			if (!player.hasTwin()) {
				return;
			}
			player.twin.name = nickname;
			if (DataLoader.localPlayer == null || player.id != DataLoader.localPlayer.id) {
				return;
			}
			Item2 equipped;
			if ((equipped = player.getHeadInfo()) == null) {
				return;
			}
			Unit pet;
			if ((pet = (Unit) player.twin) == null) {
				return;
			}
			if (equipped.ownerId != pet.id) {
				return;
			}
			equipped.displayName = nickname;

		} else if ("xalter_weather".equals(args[0])) {
			if (args.length < 2) {
				return;
			}
			Actor.state = (byte) GameUtils.parseIntOr(args[1], 0);
			Actor.reset();
		} else if ("xalter_store_id".equals(args[0])) {
			if (args.length < 2) {
				return;
			}
			int itemId = GameUtils.parseIntOr(args[1], 0);
			Screen screen;
			// Only a screen of type 219 takes the item. battleState is appended with its slot
			// overwritten by the given id.
			if ((screen = MainMidlet.gameCanvas.peekScreen()) != null && screen.type == 219) {
				ShopItemScreen stockPanel = (ShopItemScreen) screen;
				Item2 newItem;
				if ((newItem = battleState) != null) {
					newItem.tier = (short) itemId;
					stockPanel.items.addElement(newItem);
				}
			}
		} else if ("xalter_wedding_ready".endsWith(args[0])) {
			if (args.length < 2) {
				return;
			}
			int weddingType = GameUtils.parseIntOr(args[1], 0);
			if (weddingType < 0) {
				MainMidlet.gameCanvas.showMessage(GameUtils.text(327), "谢谢您的到来与祝福!", true);
				return;
			}
			ListWidget dialog;
			String msg;
			String[] opts;
			switch (weddingState) {
				default:
					return;
				case 0:
					msg = "亲爱的" + DataLoader.localPlayer.name + "，接下来将为您举办隆重的婚礼，点击确定开始婚礼!";
					dialog = MainMidlet.gameCanvas.createDialog((short) 216, new String[] { msg }, GameUtils.confirmLabels, false,
							null, true);
					dialog.applyAltColors();
					return;
				case 1:
					msg = "";
					opts = new String[1];
					if (GameCanvas.weddingType == 2099) {
						opts[0] = "我愿意";
						msg = DataLoader.localPlayer.name + ",你愿意娶" + DataLoader.localPlayer.partnerName
								+ "作为你的妻子吗？与她在神圣的婚约中共同生活，" + "无论是顺境或逆境，富裕或贫穷，健康或疾病，快乐或忧愁，"
								+ "你都将毫无保留地爱她，对她忠诚直到永远？";
						// A gender of 1 swaps in the other wording of the vow.
						if (DataLoader.localPlayer.gender == 1) {
							msg = DataLoader.localPlayer.name + ",你愿意嫁" + DataLoader.localPlayer.partnerName + "作为你的丈夫吗？与他在神圣的婚约中共同生活，"
									+ "无论是顺境或逆境，富裕或贫穷，健康或疾病，快乐或忧愁，" + "你都将毫无保留地爱他，对他忠诚直到永远？";
						}
					} else if (GameCanvas.weddingType == 1099) {
						opts[0] = "三拜，礼成";
						msg = "一拜天地，结发成婚由海盟，谢天地成全！ " + "二拜高堂，寸草祈报三春晖，谢父母恩深！"
								+ "三夫妻对拜，举案齐眉永同心！" + "良缘必有宿命，大礼本自天成。从此夫妻恩爱，白首偕老！";
					}
					dialog = MainMidlet.gameCanvas.createDialog((short) 217, new String[] { msg }, opts, false, null, true);
					dialog.applyAltColors();
					return;
			}
		} else if ("xalter_wedding_state".equals(args[0])) {
			if (args.length < 2) {
				return;
			}
			// The wedding state only moves forward. A value equal to or below the current state is
			// ignored, so repeated or stale commands do not reopen the dialog.
			if (weddingState >= GameUtils.parseIntOr(args[1], 0)) {
				return;
			}
			weddingState = GameUtils.parseIntOr(args[1], 0);
			ListWidget dialog;
			String msg;
			String[] opts;
			switch (weddingState) {
				default:
					return;
				case 0:
					msg = "亲爱的" + DataLoader.localPlayer.name + "，接下来将为您举办隆重的婚礼，点击确定开始婚礼!";
					dialog = MainMidlet.gameCanvas.createDialog((short) 216, new String[] { msg }, GameUtils.confirmLabels, false,
							null, true);
					dialog.applyAltColors();
					return;
				case 1:
					msg = "";
					opts = new String[1];
					if (weddingType == 2099) {
						opts[0] = "我愿意";
						msg = DataLoader.localPlayer.name + ",你愿意娶" + DataLoader.localPlayer.partnerName
								+ "作为你的妻子吗？与她在神圣的婚约中共同生活，" + "无论是顺境或逆境，富裕或贫穷，健康或疾病，快乐或忧愁，"
								+ "你都将毫无保留地爱她，对她忠诚直到永远？";
						if (DataLoader.localPlayer.gender == 1) {
							msg = DataLoader.localPlayer.name + ",你愿意嫁" + DataLoader.localPlayer.partnerName + "作为你的丈夫吗？与他在神圣的婚约中共同生活，"
									+ "无论是顺境或逆境，富裕或贫穷，健康或疾病，快乐或忧愁，" + "你都将毫无保留地爱他，对他忠诚直到永远？";
						}
					} else if (weddingType == 1099) {
						opts[0] = "三拜，礼成";
						msg = "一拜天地，结发成婚由海盟，谢天地成全！ " + "二拜高堂，寸草祈报三春晖，谢父母恩深！"
								+ "三夫妻对拜，举案齐眉永同心！" + "良缘必有宿命，大礼本自天成。从此夫妻恩爱，白首偕老！";
					}
					dialog = MainMidlet.gameCanvas.createDialog((short) 217, new String[] { msg }, opts, false, null, true);
					dialog.applyAltColors();
					return;
			}
		} else if ("xalter_recover_soldier".equals(args[0])) {
			if (args.length < 3) {
				return;
			}
			int soldierId = GameUtils.parseIntOr(args[1], 0);
			int hp;
			// An hp value of 0, including an unparsable one, is ignored. Otherwise stat 100 is set
			// both on the panel's selected entry and on the object found by id.
			if ((hp = GameUtils.parseIntOr(args[2], 0)) == 0) {
				return;
			}
			HireListPanel panel;
			if ((panel = (HireListPanel) MainMidlet.gameCanvas.peekScreen()) == null) {
				return;
			}
			Unit soldier;
			if ((soldier = panel.getSelected()) == null) {
				return;
			}
			soldier.setField((byte) 100, hp);
			Unit s2;
			if ((s2 = (Unit) DataLoader.getObject(soldierId)) != null) {
				s2.setField((byte) 100, hp);
			}
		} else if ("xalter_remove_soldier".equals(args[0])) {

			int soldierId = GameUtils.parseIntOr(args[1], 0);
			// The soldier is dropped from both the soldier table and the action queue.
			DataLoader.cacheTable.remove(new Integer(soldierId));
			Command2.cancelDeferred(soldierId);
		} else if ("xalter_title".equals(args[0])) {
			if (args.length < 3) {
				return;
			}
			int playerId = GameUtils.parseIntOr(args[1], 0);
			String title;
			if ((title = args[2]) == null) {
				return;
			}
			Unit2 player;
			if ((player = DataLoader.getObject(playerId)) == null) {
				return;
			}
			// A title of "x" clears the title to the empty string.
			if ("x".equals(title)) {
				title = "";
			}
			player.title = title;
		} else if (GameUtils.text(346).equals(args[0])) {
			int countryId;
			// Negative values are ignored here and in the next branch.
			if ((countryId = GameUtils.parseIntOr(args[1], 0)) < 0) {
				return;
			}
			DataLoader.localPlayer.countryId = countryId;
		} else if (GameUtils.text(347).equals(args[0])) {
			int countryCode;
			if ((countryCode = GameUtils.parseIntOr(args[1], 0)) < 0) {
				return;
			}
			DataLoader.localPlayer.countryCode = (byte) countryCode;
		} else if (GameUtils.text(348).equals(args[0])) {
			// An empty name leaves the current country name unchanged.
			if (!"".equals(args[1])) {
				DataLoader.localPlayer.countryName = args[1];
			}
		} else if ("xreset_country".equals(args[0])) {
			DataLoader.localPlayer.countryName = "";
			DataLoader.localPlayer.countryCode = 0;
			DataLoader.localPlayer.countryId = 0;
		} else if ("xenter_farm".equals(args[0])) {
			int farmId = GameUtils.parseIntOr(args[1], 0);
			int paramIdx = TileMap.toFarmIndex(farmId);
			Command2 p = Command2.newJumpOp((byte) 10, (byte) 10, DataLoader.localPlayer.id, paramIdx);
			Command2.queue.addElement(p);
			lastTick = 0;
		} else if (GameUtils.text(349).equals(args[0])) {
			int hpVal = GameUtils.parseIntOr(args[1], 0);
			DataLoader.localPlayer.setField((byte) 15, hpVal);
		} else if (GameUtils.text(350).equals(args[0])) {
			int hpVal = GameUtils.parseIntOr(args[1], 0);
			DataLoader.localPlayer.setField((byte) 16, hpVal);
		} else if (GameUtils.text(351).equals(args[0])) {
			int expVal = GameUtils.parseIntOr(args[1], 0);
			DataLoader.localPlayer.setField((byte) 17, expVal);
		} else if (GameUtils.text(352).equals(args[0])) {
			int itemType = GameUtils.parseIntOr(args[1], 0);
			int quantity = GameUtils.parseIntOr(args[2], 0);
			// Only a negative quantity adds items, by its magnitude: "-3" adds 3 of itemType. Zero
			// or positive does nothing.
			if (quantity < 0) {
				Command2.newModelAlterOp((byte) 1, (short) -quantity, DataLoader.localPlayer.id, itemType).execBag();
			}
		} else if (GameUtils.text(747).equals(args[0])) {
			int adversaryId = GameUtils.parseIntOr(args[1], 0);
			DataLoader.paused = true;

			postMessage("", "x" + GameUtils.text(745) + adversaryId + GameUtils.text(746));
		} else if ("xnewtopic".equals(args[0])) {

			String topicName = args[1];
			postMessage("", "x" + topicName);
		} else if (GameUtils.text(49).equals(args[0])) {
			int marriageState;
			if ((marriageState = GameUtils.parseIntOr(args[1], 0)) < 0) {
				return;
			}
			DataLoader.localPlayer.marriageState = marriageState;
			// A marriage state of 0 also clears the partner name.
			if (marriageState == 0) {
				DataLoader.localPlayer.partnerName = "";
			}
		} else if (GameUtils.text(50).equals(args[0])) {
			if (!"".equals(args[1])) {
				DataLoader.localPlayer.partnerName = args[1];
			}
		} else if ("xalterphoto".equals(args[0])) {
			DataLoader.localPlayer.photo = (byte) GameUtils.parseIntOr(args[1], 0);
		} else if ("xreset".equals(args[0])) {
			// A reset is queued only while no dialog is active.
			boolean intensityStr = activeDialog2 != null;
			if (!intensityStr) {
				// lastTick is reset after queueing, as the farm-entry branch also does.
				Command2 p = Command2.newJumpOp((byte) 0, (byte) 0, DataLoader.localPlayer.id, 1);
				Command2.queue.addElement(p);
				lastTick = 0;
			}
		} else if ("xfullupdate".equals(args[0])) {

			String m;
			// Each full update uses a fresh id from nextId().
			m = DataLoader.buildStateUrl(DataLoader.getDefaultFlags(), null, true);
			DataLoader.sendRequest(m);
		}
	}

	/**
	 * Two passes: the first counts only ChoiceGroup and TextField items to size the result, the
	 * second fills it in form order, skipping every other item type. A form with none of these
	 * returns an empty array.
	 */
	private static String[] readFormValues(Form form) {
		int field_count = 0;
		int size = form.size();

		for (int field_index = 0; field_index < size; ++field_index) {
			if (form.get(field_index) instanceof ChoiceGroup || form.get(field_index) instanceof TextField) {
				++field_count;
			}
		}

		String[] field_values = new String[field_count];
		int field_index = 0;
		int field_value_index = 0;

		while (true) {
			Item field;
			while (true) {
				if (field_value_index >= size) {
					return field_values;
				}

				if ((field = form.get(field_value_index)) instanceof ChoiceGroup) {
					ChoiceGroup choice_group;
					// A one-entry ChoiceGroup is read as "true" or "false" from isSelected(0);
					// larger groups give the selected index as text, for example "2".
					if ((choice_group = (ChoiceGroup) field).size() == 1) {
						field_values[field_index] = "" + choice_group.isSelected(0);
					} else {
						field_values[field_index] = "" + choice_group.getSelectedIndex();
					}
					break;
				}

				if (field instanceof TextField) {
					field_values[field_index] = ((TextField) field).getString();
					break;
				}

				++field_value_index;
			}

			++field_index;
			++field_value_index;
		}
	}

	private void requestChannel(int channelId, int category) {
		popCurrentScreen();

		// A player whose name starts with string 1153 gets dialog 106 instead, and no request is
		// sent.
		if (DataLoader.localPlayer != null && DataLoader.localPlayer.name.startsWith(GameUtils.text(1153))) {
			String[] v = new String[] { GameUtils.text(694), GameUtils.text(696) };
			createDialog((short) 106, GameUtils.text(1163), v, true
					, null);
			return;
		}

		String m;
		m = DataLoader.buildRmbUrl(channelId, category);
		int tag = 87;

		startWaiting(false);
		DataLoader.sendRequest((String) m);
	}

	/**
	 * Builds, shows and returns a dialog with the given text lines and option labels.
	 * The last flag selects a fixed layout below the top area of the screen.
	 */
	public final ListWidget createDialog(short menuId, String[] choices, String[] caps, boolean dismiss, Object tag, boolean ignoreAutoDismiss) {
		ListWidget dialog = ListWidget.createSimple(caps, choices);

		// Replaces the simple widget with a fixed layout. With screenHeight 320 and centerY 160:
		// top 30, x 30+160+5=195, height 320-195-5=120. At height 220 or less, top drops to 5.
		if (ignoreAutoDismiss) {
			int top = GameRenderer.screenHeight <= 220 ? 5 : 30;
			int x = top + GameRenderer.centerY + 5;
			int scaledDisplayHeight = GameRenderer.screenHeight - x - 5;
			dialog = new ListWidget(-1, x, -1, scaledDisplayHeight, caps, null, -1, top, -1, GameRenderer.centerY, choices, null);
		}

		dialog.type = menuId;

		if (tag != null) {
			dialog.setUserData(tag);
		}

		dialog.setSelectedIndex(0);
		dialog.setOffset((byte) 0, (byte) 1);
		dialog.setListener(this);

		// Any open menu is closed before the dialog is presented.
		if (dismiss) {
			popCurrentScreen();
		}

		pushScreen(dialog);
		return dialog;
	}

	public final ListWidget createDialog(short menuId, String text
			, String[] caps, boolean dismiss, Object tag) {
		return createDialog(menuId, new String[] { text }, caps, dismiss, tag, false);
	}

	private ListWidget createDialog(short menuId, String text
			, String[] caps, boolean dismiss) {
		return createDialog(menuId, new String[] { text }, caps, dismiss, null, false);
	}

	private static void sendGmMessage(String title, String content) {
		PetStats mail = new PetStats();
		mail.label = "GM";
		mail.count = DataLoader.localPlayer.id;
		mail.tag = DataLoader.localPlayer.name;
		mail.title = title;
		mail.url = content;

		String m = DataLoader.buildAttachmentUrl(mail);
		int tag = 21;

		startWaiting(false);
		DataLoader.sendRequest((String) m);
	}

	private static boolean sendSms(String phone, String message) {
		// A null or blank number returns false without sending.
		if (phone == null || "".equals(phone.trim())) {
			return false;
		}
		String smsUrl = "sms://";
		if (phone.startsWith(smsUrl)) {
			phone = phone.substring(smsUrl.length());
		}
		return Auth.sendSms(phone, message);
	}

	private void showChoiceDialog(String[] titles, int[] values) {
		ListWidget dialog = new ListWidget(titles);
		dialog.type = 29;
		dialog.setUserData(values);
		dialog.setSelectedIndex(0);
		dialog.setOffset((byte) 0, (byte) 1);
		dialog.setListener(this);
		pushScreen(dialog);
	}

	public static void setLastCommand(String s) {
		// Stores the page that run() opens on exit (pending state 3). It does not ask run() to stop:
		// startup (GC.5 state 3) calls it, and loadingFlag would end the program right there.
		lastMessage2 = s;
		pendingState2 = 3;
	}

	public static void putArea(Object key, int x, int y, int r, int b) {
		HitArea r2 = new HitArea(x, y, r, b);

		// A key that is already present has its area replaced, since Hashtable.put overwrites.
		// imageCache must be non-null before this is called.
		imageCache.put(key, r2);
	}

	/**
	 * Returns the first key whose area contains the point, or null if none does. Hashtable
	 * enumeration order is unspecified, so overlapping areas may yield either key.
	 */
	private static Object findArea(int a, int b) {
		Enumeration eList = imageCache.keys();
		while (eList.hasMoreElements()) {
			Object key = eList.nextElement();
			HitArea r;
			if ((r = (HitArea) imageCache.get(key)) != null && r.contains(a, b)) {
				return key;
			}
		}
		return null;
	}
}
