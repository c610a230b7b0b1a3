/*
 * Turns server response packets into screen changes and keeps a small chat screen. handleResponse2
 * reads the command code from the first byte and passes the bytes to a matching GameWorld parser.
 * It then uses the parser's result to push, replace or clear UI layers, or to open message pages
 * and option dialogs. The chat part builds a Form from the shared static fields menuType,
 * currentForm, inputField, infoItem and chatLines. Outgoing text is queued in
 * GameWorld.pendingMessageParam, and incoming lines are kept newest first, at most ten.
 * updateChatView only refreshes the text while that Form is the current displayable, so showScreen
 * has to run before it does anything.
 */
package game;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import app.ui.HistoryScreen;
import app.ui.ItemBagLayer;
import app.ui.ItemEquipLayer;
import app.ui.ListWindow;
import app.ui.MessageBanner;
import app.ui.ShopLayer;
import app.ui.Widget;
import app.ui.WidgetListener;
import mi.MainMidlet;

public final class GameCanvas extends Canvas implements WidgetListener,
		Runnable, CommandListener {

	/**
	 * Base request address. After a successful response to command 67 it is replaced by the third
	 * column of the chosen server row, unless Log.mode is 1.
	 */
	public static String serverUrl = "http://203.0.113.10:9090/m/h?";

	private static Command menuCommand = null;

	private static byte battleMode = -1;

	private static byte optionType = -1;

	private static Command backCommand;
	private static Command prevCommand;
	private static Command exitCommand;
	private static Command helpCommand;

	private static long lastTime = 0L;

	/**
	 * Compared with 10 when a retry notice arrives, to decide whether battle flag requests are
	 * sent again; it is also logged when a packet is too short.
	 */
	private static int screenState = 0;
	public static int focusIndex = 0;
	private static int loadCount = 0;

	private static String lastMessage = "";

	public static long lastActionTime = 0L;

	/**
	 * Status text that the retry notice appends its counter to, with only the latest counter kept.
	 */
	private static String chatLog = "";

	private static long val;

	private Image backgroundImage = null;

	static String noticeText = "";

	static int[] cellValues;

	private static String[] optionLabels;

	private static String[][] optionTable;

	private int panelHeight;

	public static String dialogText = null;

	private static int mailPage = 0;
	private static int pageTotal = 0;
	private static Form chatForm = null;
	private static Form currentForm = null;
	private static StringItem infoItem = null;

	/**
	 * Chat history, newest first, capped at ten entries by addChatMessageWithType; each entry ends
	 * in a newline so the entries can be joined straight into infoItem.
	 */
	private static Vector chatLines = new Vector();

	private static TextField inputField = null;

	public static Vector pendingItems;

	/**
	 * Chooses which table a skill list response fills: 0 rebuilds GameWorld.skillTable, 1 fills
	 * PlayerInfo.globalSlots, and any other value fills neither.
	 */
	private static byte phase = 0;

	private static String pendingText = null;

	public static byte chatChannel = 0;

	/**
	 * Name shown in the form title while menuType is 109.
	 */
	private static String pendingChatTarget;

	/**
	 * Id of the chat screen currently built; 116 is the default that refreshScreen falls back to.
	 */
	private static short menuType = 116;

	/**
	 * Character list given to the create and delete parsers; after login 67 its first entry
	 * supplies GameWorld.myPlayerId.
	 */
	public static Vector cachedList = null;

	/**
	 * Returns either the parser's own result or a code chosen here; 255 comes back for an unknown
	 * command and after five retries, while null or empty data is logged and gives 0.
	 */
	private int handleResponse2(byte[] respData) {
		if (respData != null && respData.length > 0) {
			byte cmdCode;
			switch (cmdCode = respData[0]) {
			case 12:
				return GameWorld.responseSoftSync2(respData);
			case 13: {
				int result = GameWorld.responseWorldUpdate(respData);
				clearDialogMode(13);
				GameWorld.sendFlagRequests(GameWorld.battleFlags);
				return result;
			}
			case 15: {
				Vector v = new Vector();
				StringBuffer sb = new StringBuffer();
				int netHandledVerify = GameWorld.responseBindService(respData, v, sb);
				if (GameWorld.shopSkillList != null) {
					showRecordList();
				}
				clearDialogMode(15);
				String msg;
				if ((msg = sb.toString().trim()).length() > 0)
					openPage(Log.getText(30), msg, true);
				// itemList is dropped only after any message page for this response has been
				// opened.
				GameWorld.itemList = null;
				return netHandledVerify;
			}
			case 20: {
				Vector list = new Vector();
				int count = GameWorld.responseBrowseShop(respData, list);
				// An empty result while the top layer is kind 110 means the page past the end was
				// requested, so mailPage steps back (for example from 3 to 2) and a notice is
				// shown; otherwise all layers and the mailbox are cleared.
				if (list.size() <= 0) {
					if (peekLayer() != null && peekLayer().kind == 110) {
						mailPage--;
						openPage(Log.getText(9), Log.getText(724), true);
					} else {
						clearLayers();
						GameWorld.mailbox = null;
						openPage(Log.getText(9), Log.getText(723), false);
					}
				} else {
					GameWorld.mailbox = list;
					showMailInbox();
				}
				return count;
			}
			case 21: {
				StringBuffer sb = new StringBuffer();
				int result = GameWorld.responseSendMail(respData, sb);
				clearDialogMode(21);
				// Result 0 shows the message over the current layers, 10 clears the layers first,
				// and any other result shows nothing.
				if (result == 0) {
					openPage(Log.getText(9), sb.toString(), true);
				} else if (result == 10) {
					clearLayers();
					openPage(Log.getText(9), sb.toString(), true);
				}
				return result;
			}
			case 22: {
				StringBuffer sb = new StringBuffer();
				int result = GameWorld.responseBuildService(respData, sb);
				GameWorld.itemList = null;
				String lmsg = sb.toString().trim();
				// When the message equals text 625 the inbox is shown first and the message page
				// is opened after it.
				if (Log.getText(625).equals(lmsg))
					showMailInbox();
				clearDialogMode(22);
				openPage(Log.getText(9), lmsg, true);
				return result;
			}
			case 30: {
				StringBuffer sb = new StringBuffer();
				int exam = GameWorld.responseConnGameLogin(respData);
				pendingText = sb.toString();
				return exam;
			}
			case 32:
				return GameWorld.responseSoftSync(respData);
			case 33: {
				StringBuffer sb = new StringBuffer();
				int val = GameWorld.responseBattleReward(respData, sb);
				pendingText = sb.toString();
				GameWorld.itemList = null;
				// A negative reward sends follow-up request 2366 and reports 10 instead of the
				// parser's value.
				if (val < 0) {
					GameWorld.sendRequest(GameWorld.convertFormatRequest(2366, null, false));
					return 10;
				}
				return val;
			}
			case 40: {
				Vector items = new Vector();
				int exam = GameWorld.responseBrowsePlayer(respData, items);
				showPlayerBrowse(chatChannel, items);
				clearDialogMode(40);
				return exam;
			}
			case 41: {
				int result;
				byte error;
				// The parser packs an error byte in bits 8 to 15 and a status in the low byte; for
				// example 0xFB05 gives error (byte)0xFB = -5, which opens the error page, and the
				// call returns 5.
				if ((error = (byte) ((result = GameWorld.responseSkillList(respData)) >> 8)) < 0) {
					openPage(Log.getText(387), Log.getErrorText((int) error), false);
				} else if (phase == 0) {
					updateMonsterSkillList(GameWorld.skillList);
				} else if (phase == 1) {
					updateSkillList(GameWorld.skillList);
				}
				return result & 0xff;
			}
			case 42: {
				clearDialogMode(42);
				StringBuffer err = new StringBuffer();
				int result;
				byte error;
				if ((error = (byte) ((result = GameWorld.responseBrowsePlayerStore(respData, err)) >> 8)) < 0) {
					openPage(Log.getText(387), err.toString(), true);
					return result & 0xff;
				}
				// Only tabs 0 to 2 mark the bag tab and select it, and only when the top layer is
				// a bag (kind 4); on this success path the full result is returned without
				// masking.
				byte tab = BagManager.pendingTab;
				Widget eo;
				if ((eo = peekLayer()) != null && eo.kind == 4) {
					ItemBagLayer bag = (ItemBagLayer) eo;
					if (tab >= 0 && tab < 3) {
						bag.flags[tab] = true;
						bag.selectItem(BagManager.pendingTab);
					}
				}
				return result;
			}
			case 58: {
				Vector items = new Vector();
				int state = GameWorld.responseGetLakooBindInfo(respData, items);
				clearDialogMode(58);
				// The parsed list must hold a status Integer, then a two-flag boolean array, then
				// an optional URL array; anything shorter than two entries is treated as error -3.
				if (items.size() < 2) {
					openPage(Log.getText(387), Log.getErrorText(-3), true);
					return state;
				}
				int x = ((Integer) items.elementAt(0)).intValue();
				if (x < 0) {
					openPage(Log.getText(387), (String) items.elementAt(1), true);
					return state;
				}
				boolean paid[];
				if ((paid = (boolean[]) items.elementAt(1)) != null && paid.length >= 2) {
					boolean qF = paid[0];
					boolean qQ = paid[1];
					String[] urls = items.size() > 2 ? (String[]) items.elementAt(2) : null;
					boolean q2 = qQ;
					boolean q1 = qF;
					String template = Log.getText(1007);
					String msg1 = Log.getText(1008);
					String msg2 = Log.getText(1008);
					Vector options = new Vector();
					// Each false flag adds an option and swaps its line from text 1008 to 1009;
					// with both false the dialog has three options, with 886 always last.
					if (!q1) {
						options.addElement(Log.getText(1010));
						msg1 = Log.getText(1009);
					}
					if (!q2) {
						options.addElement(Log.getText(1011));
						msg2 = Log.getText(1009);
					}
					String msg = TextResources.fillPlaceholders(template, new String[] { msg1, msg2 });
					options.addElement(Log.getText(886));
					String[] itemsArr = new String[options.size()];
					options.copyInto(itemsArr);
					showOptionDialog((byte) 105, msg, itemsArr, true, urls);
					return state;
				}
				openPage(Log.getText(387), Log.getErrorText(-3), true);
				return state;
			}
			case 60:
			case 66: {
				// Commands 60 and 66 share this path: -45 offers a confirm dialog, any other
				// negative value shows the error text, failure returns 1 and success returns 8.
				int val = GameWorld.responseLogin(respData);
				clearDialogMode(60);
				if (val < 0) {
					if (val == -45) {
						showOptionDialog((byte) 107, Log.getText(867), Log.confirmOptions, true);
					} else {
						openPage(Log.getText(387), Log.errorText, false);
					}
					return 1;
				}
				return 8;
			}
			case 63: {
				int exam;
				if (((exam = GameWorld.responseCreateChar(respData, cachedList)) & 0xff) == 16) {
					openPage(Log.getText(647), Log.getErrorText((int) (byte) (exam >> 8)), false);
				}
				return exam;
			}
			case 64: {
				int result;
				if (((result = GameWorld.responseDeleteChar(respData, cachedList)) & 0xff) == 16) {
					openPage(Log.getText(649), Log.getErrorText((int) (byte) (result >> 8)), false);
				}
				showCurrentPlayer();
				clearDialogMode(64);
				return result;
			}
			case 65:
				return GameWorld.responseCountryInfo(respData);
			case 67: {
				int r;
				if ((r = GameWorld.responseLogin(respData)) < 0) {
					if (r == -45) {
						showOptionDialog((byte) 107, Log.getText(867), Log.confirmOptions, true);
					} else {
						openPage(Log.getText(387), Log.errorText, false);
					}
					return 1;
				}
				Log.clearCache();
				// A pending index outside the server table is replaced by a random index between 0
				// and length - 1 from Log.randomInt.
				if ((Log.currentIndex = Log.pendingIndex) < 0
						|| Log.currentIndex >= Log.serverTable.length) {
					Log.currentIndex = (byte) Log.randomInt(0, Log.serverTable.length - 1);
				}
				if (Log.mode != 1)
					serverUrl = Log.serverTable[Log.currentIndex][2];
				if (cachedList != null && cachedList.size() > 0) {
					PlayerInfo customer = (PlayerInfo) cachedList.elementAt(0);
					GameWorld.myPlayerId = customer.id;
				}
				// Two texts are joined by a newline, and their placeholders are filled with the
				// login name and password in the same highlight colour.
				dialogText = new StringBuffer().append(Log.getText(996)).append("\n")
						.append(Log.getText(1000)).toString();
				dialogText = TextResources.fillPlaceholders(dialogText,
						new String[] {
								StyledText.colorTag(GameWorld.loginName, 16768550),
								StyledText.colorTag(GameWorld.loginPassword, 16768550) });
				return 19;
			}
			case 68: {
				int state = GameWorld.responseUpgradeAccount(respData);
				clearDialogMode(68);
				if (state < 0) {
					openPage(Log.getText(387), Log.errorText, false);
					return 0;
				}
				// Session byte 1 switches to dialog mode 4, byte 4 switches to mode 2, and byte 2
				// builds a dialog text with a red header above the login details; other values
				// change nothing.
				switch (GameWorld.sessionByte) {
				case 1:
					setDialogMode((byte) 4);
					break;
				case 2:
					dialogText = Log.getText(996);
					dialogText = new StringBuffer()
							.append(StyledText.colorTag(Log.getText(1005), 16711680))
							.append("\n")
							.append(TextResources.fillPlaceholders(dialogText,
									new String[] {
											StyledText.colorTag(GameWorld.loginName, 16768550),
											StyledText.colorTag(GameWorld.loginPassword, 16768550) }))
							.toString();
					break;
				case 4:
					setDialogMode((byte) 2);
					break;
				default:
					break;
				}
				Log.clearCache();
				return 0;
			}
			case 77: {
				int result = GameWorld.responseOpenShop(respData);
				clearDialogMode(77);
				clearLayers();
				return result;
			}
			case 79: {
				int result = GameWorld.responseBrowseSkillShop(respData);
				clearDialogMode(80);
				if (result >= 0)
					showRecordList();
				return result;
			}
			case 80: {
				int result = GameWorld.responseBrowseStore(respData);
				int shopOwnerId = GameWorld.lastPlayerIndex;
				GameCanvas canvas = this;
				Vector items = GameWorld.getShopItems();
				int shopKind = 10;
				String shopName = Log.getText(289);
				// Four outcomes: the player's own store (kind 13, title 135, no left navigation);
				// another player's store for ids above 10000 (kind 11, named after that player);
				// id 20, which opens an equip layer instead; and ids 1 to 5 with fixed shop names.
				if (GameWorld.lastPlayerIndex == GameWorld.player.id) {
					ShopLayer shop = new ShopLayer((byte) 13, GameWorld.player,
							GameWorld.shopItems, HudRenderer.screenWidth,
							HudRenderer.screenHeight);
					shop.title = Log.getText(135);
					shop.setNavigation((byte) -1, (byte) 1);
					shop.setListener(canvas);
					canvas.replaceLayer(shop);
				} else {
					if (GameWorld.lastPlayerIndex > 10000) {
						shopKind = 11;
						PlayerInfo customer;
						// A missing owner model aborts with a notice and builds no shop layer.
						if ((customer = GameWorld.getModel(GameWorld.lastPlayerIndex)) == null) {
							Log.log("init shopLayer, shop owner is null");
							canvas.openPage(Log.getText(9), Log.getText(639), false);
							clearDialogMode(80);
							return result;
						}
						shopName = new StringBuffer().append(customer.name)
								.append(Log.getText(640)).toString();
					} else {
						if (GameWorld.lastPlayerIndex == 20) {
							Widget eo;
							(eo = new ItemEquipLayer((byte) 19, GameWorld.player,
									HudRenderer.screenWidth,
									HudRenderer.screenHeight)).setNavigation((byte) -1, (byte) 1);
							eo.setListener(canvas);
							canvas.replaceLayer(eo);
							clearDialogMode(80);
							return result;
						}
						// Ids 1 to 5 map to shopNames[id - 1], so id 3 uses shopNames[2]; other
						// ids keep kind 10 and text 289 as the title.
						if (GameWorld.lastPlayerIndex >= 1
								&& GameWorld.lastPlayerIndex <= 5) {
							shopName = Log.shopNames[GameWorld.lastPlayerIndex - 1];
							shopKind = 10;
						}
					}
					ShopLayer shop = new ShopLayer((byte) shopKind, GameWorld.player,
							items, HudRenderer.screenWidth,
							HudRenderer.screenHeight);
					shop.title = shopName;
					shop.setNavigation((byte) 0, (byte) 1);
					shop.setListener(canvas);
					canvas.replaceLayer(shop);
				}
				clearDialogMode(80);
				return result;
			}
			case 81: {
				Vector items = new Vector();
				int i = GameWorld.responseItem(respData, items);
				clearDialogMode(81);
				Widget eo;
				Card record;
				// The item description is opened only when the top layer is kind 72 and the first
				// parsed entry is a non-null Card.
				if ((eo = peekLayer()) != null && eo.kind == 72 && items.size() > 0
						&& (record = (Card) items.elementAt(0)) != null) {
					openPage(null, record.describe(), true);
				}
				return i;
			}
			case 83:
				return GameWorld.responseBrowseCountryList(respData);
			case 84:
				return GameWorld.responseCountryMember(respData);
			case 85:
				return GameWorld.responseBrowseCountryMember(respData);
			case 87: {
				Vector items = new Vector();
				int result;
				byte error;
				// Uses the same packing as the skill list: a negative high byte shows an error and
				// returns only the low byte.
				if ((error = (byte) ((result = GameWorld.responsePayInfo(respData, items)) >> 8)) < 0) {
					openPage(Log.getText(387), Log.getErrorText((int) error), false);
					return result & 0xff;
				}
				if (items.size() < 2) {
					openPage(Log.getText(387), Log.getErrorText(-1), false);
					return 0;
				}
				// Titles and ids must both be non-empty to build the list window (kind 119, first
				// row selected); otherwise error -3 is shown.
				String[] titles = (String[]) items.elementAt(0);
				int[] ids = (int[]) items.elementAt(1);
				if (titles != null && ids != null && titles.length != 0
						&& ids.length != 0) {
					GameCanvas canvas = this;
					ListWindow mem;
					(mem = new ListWindow(titles)).kind = 119;
					mem.setObjects(ids);
					mem.selectItem(0);
					mem.setNavigation((byte) 0, (byte) 1);
					mem.setListener(canvas);
					canvas.replaceLayer(mem);
					return result & 0xff;
				}
				openPage(Log.getText(387), Log.getErrorText(-3), false);
				return 0;
			}
			case 99: {
				// Each retry notice posts a banner and rewrites the status line, so "x,<label>2"
				// becomes "x,<label>3" and never grows a second counter.
				MessageBanner.postNotification(new StringBuffer().append(Log.getText(864))
						.append(",").append(Log.getText(218)).append(NetClient.retryCount)
						.toString());
				// keep only the latest retry counter in the status line
				int indexOf;
				if ((indexOf = chatLog.indexOf(new StringBuffer().append(",")
						.append(Log.getText(218)).toString())) >= 0) {
					chatLog = chatLog.substring(0, indexOf);
				}
				chatLog = new StringBuffer().append(chatLog).append(",")
						.append(Log.getText(218)).append(NetClient.retryCount).toString();
				// The fifth retry stops the connection and returns 255; before that,
				// requestPending is cleared so a new request can go out.
				if (NetClient.retryCount >= 5) {
					stopConnection();
					Log.errorText = Log.getText(865);
					return 255;
				}
				GameWorld.requestPending = false;
				if (screenState == 10) {
					GameWorld.sendFlagRequests(GameWorld.battleFlags);
				}
				return 0;
			}
			case 126: {
				StringBuffer sb = new StringBuffer();
				int result = GameWorld.responseMessage(respData, sb);
				// Stores the server message with its code for later display, then logs out and
				// returns 1.
				GameWorld.pendingText = new StringBuffer().append(Log.getText(624))
						.append(result).append(" ").append(sb.toString()).toString();
				GameWorld.logout();
				return 1;
			}
			default: {
				int gs1 = cmdCode;
				if (respData != null && respData.length > 2) {
					// When the packet is longer than two bytes, the code shown in the error joins
					// the first byte (sign-extended) with the second byte as the high part; bytes
					// 42 and 1 give 42 | 256 = 298.
					gs1 = respData[0] | (respData[1] & 0xff) << 8;
				}
				Log.errorText = new StringBuffer().append(Log.getText(866)).append(gs1)
						.toString();
				return 255;
			}
			}
		}
		// Reached only when the data is null or empty.
		Log.log(new StringBuffer().append(
				"handleResponse(), Too few Data!!!!,stage=").append(screenState).toString());
		return 0;
	}

	public static void updateMonsterSkillList(Vector skillVector) {
		if (skillVector == null) {
			Log.log("updateMonsterSkillList: skillVector == null");
			return;
		}
		// Builds a new table each call instead of merging; keys come from Log.makeKey(serial,
		// level), null skills are skipped, and a later duplicate key overwrites the earlier one.
		GameWorld.skillTable = new Hashtable();
		Enumeration e = skillVector.elements();
		while (e.hasMoreElements()) {
			Skill skill;
			if ((skill = (Skill) e.nextElement()) != null) {
				Integer key = Log.makeKey(skill.serial, skill.level);
				GameWorld.skillTable.put(key, skill);
			}
		}
	}

	public static void updateSkillList(Vector skillVector) {
		if (skillVector == null) {
			Log.log("updateSkillList: skillVector == null");
			return;
		}
		if (PlayerInfo.globalSlots == null) {
			Log.log("updateSkillList: Model.skillList == null");
			return;
		}
		// Copies skills into the fixed slots by position; with 6 slots and 4 skills, slots 4 and 5
		// become null, and skills beyond the slot count are ignored.
		for (int i = 0; i < PlayerInfo.globalSlots.length; i++) {
			if (i >= skillVector.size()) {
				PlayerInfo.globalSlots[i] = null;
			} else {
				PlayerInfo.globalSlots[i] = (Skill) skillVector.elementAt(i);
			}
		}
	}

	/**
	 * True only when a display exists, a form has been built, and the current displayable is
	 * either the chat form or currentForm.
	 */
	private static boolean isFormShowing() {
		if (MainMidlet.display == null)
			return false;
		if (currentForm == null)
			return false;
		if (MainMidlet.display.getCurrent() != currentForm
				&& MainMidlet.display.getCurrent() != chatForm)
			return false;
		return true;
	}

	private void refreshScreen(boolean forceRefresh) {
		// Private chat (109) and screen 107 are not rebuilt on refresh; both fall back to 116.
		if (menuType == 109 || menuType == 107)
			menuType = 116;
		showScreen(menuType, forceRefresh);
	}

	private void openPrivateChat(String name) {
		if (name == null) {
			Log.log("initPrivateInit()， targetName is null");
			return;
		}
		// The target is stored before showScreen because updateTitle reads it for screen 109.
		pendingChatTarget = name;
		showScreen((short) 109, true);
	}

	private static void updateTitle() {
		if (currentForm == null)
			return;
		String p2 = "";
		// Screen 107 sets its own title and returns early; the others become "604-<suffix>", and
		// unknown ids leave the suffix empty.
		switch (menuType) {
		case 100:
			p2 = Log.getText(608);
			break;
		case 103:
			p2 = Log.getText(607);
			break;
		case 107: {
			String gs = Log.getText(610);
			currentForm.setTitle(new StringBuffer().append(Log.getText(292))
					.append("-").append(gs).toString());
			return;
		}
		case 109:
			p2 = pendingChatTarget;
			break;
		case 113:
			p2 = Log.getText(606);
			break;
		case 116:
			p2 = Log.getText(609);
			break;
		default:
			break;
		}
		currentForm.setTitle(new StringBuffer().append(Log.getText(604))
				.append("-").append(p2).toString());
	}

	/**
	 * Each call builds a new Form: an input field of up to 40 characters, an info item holding
	 * every chat line joined together, and commands, with exit left out for screens 109 and 107.
	 */
	private void showScreen(short menuId, boolean clearFirst) {
		if (clearFirst)
			clearLayers();
		menuType = menuId;
		currentForm = new Form("");
		updateTitle();
		inputField = new TextField(Log.getText(638), "", 40, TextField.ANY);
		currentForm.append(inputField);
		if (chatLines != null) {
			String content = "";
			Enumeration e = chatLines.elements();
			while (e.hasMoreElements()) {
				content = new StringBuffer().append(content)
						.append((String) e.nextElement()).toString();
			}
			infoItem = new StringItem("", new StringBuffer().append("")
					.append(content).toString());
			currentForm.append(infoItem);
		}
		currentForm.addCommand(prevCommand);
		if (menuId != 109 && menuId != 107)
			currentForm.addCommand(exitCommand);

		currentForm.addCommand(backCommand);
		currentForm.setCommandListener(this);
		setDisplay(currentForm);
		// Called after setDisplay because updateChatView only acts while this form is current.
		updateChatView();
	}

	/**
	 * Joins chatLines again on every call; when another screen is showing it returns at once and
	 * leaves infoItem stale until showScreen rebuilds it.
	 */
	private static void updateChatView() {
		if (MainMidlet.display == null)
			return;
		if (MainMidlet.display.getCurrent() != currentForm)
			return;
		if (chatLines == null)
			return;
		if (infoItem == null)
			return;
		String content = "";
		Enumeration e = chatLines.elements();
		while (e.hasMoreElements()) {
			content = new StringBuffer().append(content)
					.append((String) e.nextElement()).toString();
		}
		infoItem.setText(content);
	}

	private void sendPrivateChat(String name, String msg) {
		if (name != null && msg != null) {
			// A private message is sent as text 612 followed by the name, a space and the message.
			sendChatMessage(new StringBuffer().append(Log.getText(612))
					.append(name).append(" ").append(msg).toString());
			return;
		}
		Log.log("privateChatSend: name or msg == null");
	}

	private static void sendChatMessage(String message) {
		if (message == null) {
			Log.log("sendChatMessage: msg == null");
			return;
		}
		// Blank text is not queued; non-blank text is added to the pending parameter, separated by
		// a newline from text already waiting, so several messages go out together.
		if (!"".equals(message.trim())) {
			if (GameWorld.pendingMessageParam.length() > 0)
				GameWorld.pendingMessageParam = new StringBuffer()
						.append(GameWorld.pendingMessageParam)
						.append('\n').toString();
			GameWorld.pendingMessageParam = new StringBuffer()
					.append(GameWorld.pendingMessageParam)
					.append(message).toString();
		}
		// Reset to 0 whether or not anything was queued.
		lastActionTime = 0L;
	}

	public static void addChatMessage(String who, String content) {
		addChatMessageWithType(who, content, (byte) 0);
	}

	public static void addChatMessageWithType(String who, String content,
			byte flags) {
		if (content == null)
			return;
		if (chatLines == null)
			return;
		// Trimming to nine entries before the insert at index 0 keeps the history at no more than
		// ten.
		while (chatLines.size() >= 10) {
			chatLines.removeElementAt(9);
		}
		// the first character of the content selects the message channel
		char msgType = 't';
		int msgLength;
		// Content longer than one character gives up its first character as the channel; shorter
		// content keeps all its characters and uses channel 't'.
		if ((msgLength = content.length()) > 1) {
			msgType = content.charAt(0);
			content = content.substring(1);
		}
		// Channel 'b' goes only to the banner, and only when no banner is pending; otherwise it is
		// dropped, and it is never stored in the history or chatLines.
		if (msgType == 'b') {
			if (MessageBanner.pending.size() <= 0) {
				MessageBanner.pending.addElement(StyledText.parse(new StringBuffer()
						.append(StyledText.colorTag(new StringBuffer()
								.append(Log.getText(613)).append("\uff1a").toString(),
								16734720))
						.append(content).toString()));
			}
			return;
		}
		String prompt;
		if (msgType == 'm') {
			prompt = ".\u5bc6.";
		} else {
			prompt = channelPrefix(msgType);
		}
		// Bit 1 of flags picks the name colour, so flags 2 gives 1 and flags 1 gives 0.
		int i = flags >> 1 & 1;
		String prefix = content;
		if (who != null && !who.equals("")) {
			prefix = new StringBuffer().append(StyledText.colorTag(new StringBuffer()
					.append(who).append(": ").toString(),
					MessageBanner.getMessageColor(i))).append(content).toString();
		}
		MessageBanner.postMessage(msgType, prompt, prefix);
		HistoryScreen.addEntry(msgType, prompt, who, prefix);
		// Lines are stored newest first with a trailing newline, matching how updateChatView joins
		// them.
		chatLines.insertElementAt(new StringBuffer().append(prompt)
				.append(who).append(": ").append(content).append("\n")
				.toString(), 0);
		updateChatView();
	}

}
