/*
 * Builds the game's pop-up list screens from shared world state and drives the battle cursor. Each
 * show method gathers rows from GameWorld (nearby players, bag cards, mail, stats, status flags)
 * and wraps them in a ListWindow, ListMenu or SkillLayer. It tags the widget with a numeric kind,
 * registers this canvas as its listener and hands it to pushLayer or replaceLayer. Static fields
 * keep the last built name and id arrays, the page numbers and the filter between calls.
 * handleStartAction creates battle and battleView, handleBattleKey then moves the cursor over that
 * scene, and releaseResources drops both.
 */
package game;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import app.ui.ListMenu;
import app.ui.ListWindow;
import app.ui.SkillLayer;
import app.ui.Widget;
import app.ui.WidgetListener;
import battle.BattleScene;
import mi.MainMidlet;

public final class GameCanvas extends Canvas implements WidgetListener, Runnable, CommandListener { 
	public static String serverUrl ="http://203.0.113.60:9090/m/h?";
	private static Command menuCommand = null;
	private static byte battleMode = -1;

	private static Command prevCommand;
	private static Command exitCommand;
	
	//user input fields
	public static int focusIndex = 0;
	/**
	 * Filter code passed to matchesFilter by showTargetMenu; 0 falls to the default case and
	 * accepts every player.
	 */
	private static int filterMode = 0;
	/**
	 * Set to true when handleStartAction case 1 restarts loading.
	 */
	private static boolean dialogReady = false;
	private static int dialogResult = -1;
	
	// page index of the mail inbox list
	private static int cachedWidth = 0;
	// page index of the player browse list
	private static int cachedHeight = 0;
	
	//message board
	private static Form currentForm = null;
	/**
	 * Chat lines with the newest at index 0, because showMessage inserts at the front.
	 */
	private static Vector chatLines = new Vector();
	/**
	 * Row labels of the last target menu; row 0 is always a non-player entry.
	 */
	private static String[] cachedNames = null;
	/**
	 * Player ids parallel to cachedNames; row 0 holds -999 so it never matches a real player id.
	 */
	private static int[] cachedIds = null;
	/**
	 * Quantity used by showBuyConfirm to build both the count and the total price.
	 */
	private static int cachedCount;
	
	public static Vector pendingItems;
	private int currentCategory = 0;
	//player & battle state
	public static Battle battle = null;
	private static BattleScene battleView = null;
	/**
	 * 0 means the battle command menu still has to be built; handleBattleKey sets it to 1 once it
	 * has built the menu.
	 */
	private static byte battleState;
	/**
	 * Passed to performMenuAction on the confirm key; when it equals text 14, handleBattleKey also
	 * shows the skill's target range.
	 */
	private static String actionLabel;
	/**
	 * Number of handleBattleKey calls that skip key handling; handleStartAction case 1 sets it to
	 * 10.
	 */
	private int frameDelay = 0;
	/**
	 * One-shot flag: showPlayerBrowse uses page kind 84 instead of the direction's kind, then
	 * clears it.
	 */
	private static boolean busy2 = false;
	/**
	 * Skill slot read by handleBattleKey to compute the highlighted range.
	 */
	private byte targetSlot = 0;

	/**
	 * Does nothing unless the message form is the current screen, so messages that arrive while
	 * another screen is shown are not stored.
	 */
	private static void showMessage(String msg) {
		if (MainMidlet.display == null) return;
		if (MainMidlet.display.getCurrent() != currentForm) return;
		String str = GameText.text(611) + ": " + msg + "\n";
		chatLines.insertElementAt(str, 0);
		updateChatView();
	}
	/**
	 * Returns false when the model or the local player is missing. For known codes it returns true
	 * only when that code's test passes: 33 accepts lone players, 34 lone players or leaders, 35
	 * followers in the player's group, and 50 players outside it. Any other code accepts everyone.
	 */
	private static boolean matchesFilter(int filterType, PlayerInfo model) {
		if (model == null) return false;
		MonsterModel player = GameWorld.player;		
		if (player == null) return false;		
		switch (filterType) {
		case 33:
			if (model.isAlone()) return true;
			break;
		case 34:
			if (model.isAlone() || model.isLeader() ) return true;
			break;
		case 35:
			if (model.isFollower() && PlayerInfo.sameGroup(player ,model) ) return true;
			break;
		case 50:
			if ( ! PlayerInfo.sameGroup(player ,model) ) return true;
			break;
		default:
			return true;
		}
		return false;
	}
	
	/**
	 * Group members of the viewer's leader are added at any distance. Other world models are added
	 * only when their id is at least 1000 and they stand inside an 11x11 tile box: for a viewer at
	 * (10,10), x and y must lie between 5 and 15. The contains checks keep a group member who is
	 * also nearby from appearing twice.
	 */
	private int showTargetMenu(PlayerInfo viewer, int menuType) {
		int vx = viewer.tileX;
		int vy = viewer.tileY;
		int tileRange = 5;
		int minX = vx - tileRange;
		int minY = vy - tileRange;
		int maxX = vx + tileRange;
		int maxY = vy + tileRange;
		Vector found = new Vector();
		if (viewer.leader != null && viewer.leader.group != null) {
			Enumeration en = viewer.leader.group.elements();
			while (en.hasMoreElements()) {
				PlayerInfo p = (PlayerInfo) en.nextElement();
				if (p == viewer) continue;
				if (matchesFilter(filterMode, p)) {
					if (!found.contains(p)) found.addElement(p);
				}
			}
		}
		Enumeration en = GameWorld.models.elements();
		while (en.hasMoreElements()) {
			PlayerInfo model = (PlayerInfo) en.nextElement();
			if (model == viewer) continue;
			if (model.playerId < 1000) continue;
			int mx = model.tileX;
			int my = model.tileY;
			if (mx < minX || mx > maxX) continue;
			if (my < minY || my > maxY) continue;
			if (matchesFilter(filterMode, model)) {
				if (!found.contains(model)) found.addElement(model);
			}
		}
		// Row i+1 of cachedNames and cachedIds describes list[i], so a selected row maps straight
		// to a player id.
		int count = found.size();
		if (count < 1) {
			cachedNames = new String[1];
			cachedNames[0] = GameText.text(623);
			cachedIds = new int[1];
			cachedIds[0] = -999;
		} else {
			PlayerInfo[] list = new PlayerInfo[count];
			found.copyInto(list);
			cachedNames = new String[count + 1];
			cachedIds = new int[count + 1];
			cachedNames[0] = GameText.text(47);
			cachedIds[0] = -999;
			for (int i = 0; i < count; i++) {
				cachedNames[i + 1] = list[i].name + " " + "(" + list[i].title + ")";
				cachedIds[i + 1] = list[i].playerId;
				// Prefixes are added in order, so the leader or same-group marker ends up
				// outermost, ahead of the other-group and rank-3 markers.
				if(list[i].rank == 3) cachedNames[i + 1] = GameText.text(619)+" " + cachedNames[i+1];
				if(! list[i].isAlone() && list[i].leader != viewer.leader ) {
					cachedNames[i + 1] = GameText.text(620)+" " + cachedNames[i+1];
				} 
				if (viewer.leader != null ) {
					if (list[i] == viewer.leader) {
						cachedNames[i + 1] = GameText.text(621)+" "  + cachedNames[i+1];
					} else if (viewer.leader == list[i].leader) {
						cachedNames[i + 1] = GameText.text(622)+" "  + cachedNames[i+1];
					}
				}
			}
		}
			
		ListWindow list = new ListWindow((byte) 50, cachedNames);
		list.setNavigation((byte) -1, (byte) 1);
		list.setListener(this);
		
		replaceLayer(list);
		
		return 0;
	}
	/**
	 * When a SkillLayer is already on top it only receives the new skill array, which keeps its
	 * position on the stack; otherwise a new kind 7 layer replaces the top.
	 */
	private void showRecordList() {		
		Skill[] skills = GameWorld.buildSkillSellList(GameWorld.shopSkillList, PlayerInfo.globalSlots); 
		
		Widget wlist = peekLayer();
		if(wlist == null || ! (wlist instanceof SkillLayer ) ) {
			SkillLayer sl = new SkillLayer((byte) 7, GameWorld.player, 
					skills, HudRenderer.screenWidth, HudRenderer.screenHeight);
			sl.setNavigation((byte) -1, (byte) 1);
			sl.setListener(this);
			replaceLayer(sl);
		}else {
			((SkillLayer)wlist).setSkills(skills);
		}
	}

	/**
	 * Only bag slots 20 to 49 inclusive are scanned, and only cards whose code lies in [40000,
	 * 40200) are offered. A missing bag and an empty result each open a notice page and return
	 * before any list is built.
	 */
	private void showItemPicker(Card initial) {
		ItemBag bag = GameWorld.getMyBag();
		if (bag == null) {
			openPage(GameText.text(9), GameText.text(689), true);
			return;
		}
		// collect the cards that can be picked
		Vector validCards = new Vector();
		Vector displayNames = new Vector();
		for (int col = 20; col <= 49; col++) {
			Card card = bag.getItem((short) col);
			if (card == null ) continue;
			boolean enable = card.code >= 40000 && card.code < 40200;
			if (!enable) continue;
			validCards.addElement(card);		
			
			String label = card.label;
			String amountStr = card.isSpecialCategory() ? " x " + card.rarity : "";
			displayNames.addElement(label + amountStr);
		}

		int count = validCards.size();
		if (count == 0) {
			openPage(
					GameText.text(9),
					GameText.text(813), true);
			return;
		}

    	// Names and cards are copied into parallel arrays so a row index selects the matching
    	// Card.
    	String[] itemNames = new String[count];
    	Card[] itemObjects = new Card[count];
    	for (int i = 0; i < count; i++) {
    		itemNames[i] = (String)displayNames.elementAt(i);
    		itemObjects[i] = (Card)validCards.elementAt(i);
    	}    	
    	
    	ListWindow list = new ListWindow(itemNames);
    	list.kind = 62;
    	list.setObjects(itemObjects);
    	list.setSelectObject(initial);
    	list.setNavigation((byte) 0, (byte) 1);
    	list.setListener(this);
    	// Pushed rather than replaced, so the screen beneath stays on the stack.
    	pushLayer(list);
    	
	}
	/**
	 * Page kind follows direction: 1 gives 80, 2 gives 82 and anything else 83, unless busy2
	 * forces 84.
	 */
	private void showPlayerBrowse(byte direction, Vector players) {
		if (players.size() == 0) {
			String alert = GameText.text(689);
			Widget ss = peekLayer();
			if ( ss != null   
					&& (ss.kind == 80
						|| ss.kind == 82) ) {
				// An empty result reached from a kind 80 or 82 page steps cachedHeight back by
				// one.
				cachedHeight--;
				alert +=GameText.text(690);
			} 
			if (direction == 1) {
				alert += GameText.text(7);
			} else if (direction == 2) {
				alert += GameText.text(85);
			} else {
				alert += GameText.text(629);
			}
			openPage( GameText.text(9),alert, true);
			return;
		}else{
			int   i2 = players.size();
			PlayerInfo[] sk_array = new PlayerInfo[i2];
			String[][] labels = new String[i2][2];
			
			for (int i = 0; i < i2; i++) {
				PlayerInfo player = (PlayerInfo)players.elementAt(i);
				// A null entry is logged and skipped, which leaves that row's labels and its
				// sk_array slot null.
				if (player == null) {
					GameText.log("initBrowsePlayerListWin, model is null:" + i);
					continue;
				}
				labels[i][0] = player.name;
				labels[i][1] = player.isAdmin() ?  GameText.text(635): GameText.text(636);
				sk_array[i] = player;
			}
			String title = GameText.text(630);
			int page_id = 83;
			if (direction == 1) {
				title = GameText.text(82);
				page_id = 80;
			} else if (direction == 2) {
				title = GameText.text(85);
				page_id = 82;
			}
			if(busy2) {
				page_id = 84;
				busy2 = false;
			}
			// Pages hold 20 players: with cachedHeight 2 and 15 players the title shows (41-55).
			title += " (" + (cachedHeight*20+1) + "-"
			+ (cachedHeight*20+i2) + ")";
			Widget top = peekLayer();
			// Removing an existing page of the same kind first keeps repeated paging from stacking
			// copies.
			if( top!= null && top.kind == page_id) removeLayer(top);
			ListMenu sw = ListMenu.createSingle(title , labels);
			sw.data = sk_array;
			sw.kind = (byte)page_id;
			sw.setNavigation((byte) 0, (byte) 1);
			sw.setListener(this);
			pushLayer(sw);
			
		}
	}
	private void showMailInbox(){	
		
		// A mail list already on top is popped first, so replaceLayer acts on the layer beneath
		// it.
		Widget pp2 = peekLayer();
		if (pp2 != null && pp2.kind == 110) {
			popLayer();
		}
		
		int i2 = GameWorld.mailbox.size();
		
		String[][] labels = new String[i2][2];
		Mail[] sk_array = new Mail[i2];
		
		for (int i = 0; i < i2; i++) {
			 
			Mail mail = (Mail)GameWorld.mailbox.elementAt(i);
			if (mail == null) {
				GameText.log("initMailInbox, mail is null:" + i );
				continue;
			} else {
				Calendar calendar = Calendar.getInstance();
	            calendar.setTime(new Date(mail.date) ) ;
	            
	            // Calendar months are zero-based, hence the +1.
	            int month    = calendar.get( Calendar.MONTH) + 1;
	             
	            int day      = calendar.get( Calendar.DATE );
	            int day_h    = calendar.get( Calendar.HOUR_OF_DAY );
	            int day_m    = calendar.get( Calendar.MINUTE );
	            
	            String status = "";
	            if (mail.isNew() ) {
	            	status = " (" + GameText.text(725) + ")";
	    		}
	            
	            // Status values 2, 3 and 4 override the new-mail marker set just above.
	            if (mail.status == 2) {
	            	status = " (" + GameText.text(726) + ")";
	    		} else if (mail.status == 3) {
	    			status = " (" + GameText.text(728) + ")";
	    		} else if (mail.status == 4) {
	    			status = " (" + GameText.text(727) + ")";
	    		}
				labels[i][0] = month + GameText.text(661) + day + GameText.text(660) + " "
						+ day_h + ":" + day_m ;
				labels[i][1] = mail.subject + status;		
				 
			}			
			sk_array[i] = mail;
		}
		String title = (GameText.text(88));
		// Pages hold 10 mails: with cachedWidth 1 and 7 mails the title range is 11-17.
		title += " (" + (cachedWidth*10+1) + "-"
		+ (cachedWidth*10+i2) 
		+ GameText.text(729)
		+ ")";
		
		ListMenu sw = ListMenu.createSingle(title , labels);
		sw.data = sk_array;
		sw.kind = 110;
		sw.setNavigation((byte) 0, (byte) 1);
		sw.setListener(this);
		
		replaceLayer(sw);
		return;
	}

	/**
	 * Scans bag slots 20 to 49, skips cards flagged by isBitTwo, and adds the ammo count to the
	 * label when it is positive.
	 */
	private void showMailAttachments(byte mode) {
    	ItemBag bag = GameWorld.getMyBag();
		if (bag == null) {
			GameText.log("init mailAttach item, bag is null" );
			return;
		}
		Vector cardList = new Vector();
		Vector labelList = new Vector();
		for (int col = 20; col <= 49; col++) {
			Card card = bag.getItem((short)col);
			if (card == null    || card.isBitTwo()) continue;
			cardList.addElement(card);
			
			String label = card.label;
			if (card.ammo > 0) {
				label += " (" + GameText.text(573) + card.ammo + ")" + " ";
			}
			String amountStr = card.isSpecialCategory() ? " x " + card.rarity : "";
			labelList.addElement(label + amountStr);
		}
		int count = cardList.size();
		if (count == 0) {
			openPage(GameText.text(9), GameText.text(377), true);
			return;
		}
		
		String[] itemNames = new String[count+1];
		Card[] itemObjects = new Card[count+1];
		// Row 0 is a text entry paired with a null card, so card rows start at index 1.
		itemNames[0] = GameText.text(512);
		itemObjects[0] = null;
    	for (int i = 0; i < count; i++) {
    		itemNames[i+1] = (String)labelList.elementAt(i);
    		itemObjects[i+1] = (Card)cardList.elementAt(i);
    	}
		ListWindow list = new ListWindow(itemNames);
		list.kind = 115; 
		list.setObjects(itemObjects);
		list.setNavigation((byte) 0, (byte) 1);
		list.setListener(this);		
		pushLayer(list);
	    	
	}
	/**
	 * A header row is followed by six stat rows, each read from statValues[k] at the index held in
	 * statIndexes[k]; opr picks the row selected on open.
	 */
	private void showProfile(int opr ) {
		Vector items = new Vector();		
		items.addElement(GameText.text(61));
		String cardLabel = Format.format(GameText.statValues[0][GameText.statIndexes[0]] , 255);		
		items.addElement(GameText.text(182) +" " + cardLabel);
		cardLabel = Format.format(GameText.statValues[1][GameText.statIndexes[1]] , 255);	
		items.addElement(GameText.label(12) +" " + cardLabel);
		
		cardLabel = Format.format(GameText.statValues[2][GameText.statIndexes[2]] , 255);	
		items.addElement(GameText.label(10) +" " + cardLabel);

		cardLabel = Format.format(GameText.statValues[3][GameText.statIndexes[3]] , 255);	
		items.addElement(GameText.label(13) +" " + cardLabel);
		
		cardLabel = Format.format(GameText.statValues[4][GameText.statIndexes[4]] , 255);	
		items.addElement(GameText.text(643) +" " + cardLabel);
		
		cardLabel = Format.format(GameText.statValues[5][GameText.statIndexes[5]] , 255);	
		items.addElement(GameText.label(14) +" " + cardLabel);
		
		String[] itemNames = new String[items.size()];
    	items.copyInto(itemNames);
		ListWindow list = new ListWindow(itemNames); 					
		  	
		list.kind = 117;
		list.selectItem(opr);
		list.setNavigation((byte) 0, (byte) 1);
		list.setListener(this);
		replaceLayer(list);
	}
	/**
	 * The phase and char_id are attached as the list's objects so they travel with the
	 * three-option panel of kind 120.
	 */
	public final void showStatInfo(int phase, int char_id) {
		String infoMsg = GameText.text(701) +"," 
		+GameText.text(624)+":"+char_id;
		String[] notice_menu = new String[] { GameText.text(217),
				GameText.text(218),
				GameText.text(47)
				};
		int[] searchList = new int[]{phase, char_id};
		
		ListWindow panel = new ListWindow(-1,-1,-1,-1,notice_menu, null, -1,-1,-1,-1, new String[]{infoMsg}, null );
		panel.kind = 120;

		panel.setObjects(searchList);
		
		panel.selectItem(0);
		panel.setNavigation((byte) 0, (byte) 1);
		  
		panel.setListener(this);
		replaceLayer(panel);
	}
	
	private void showStatusFlags(int opr) {
    	int flags = GameWorld.player.flags;
    	
    	Vector items = new Vector();
		items.addElement(GameText.text(61));
		// one line per flag group: the first matching flag, or the group's default label
		for (int i=0; i< GameText.flagMasks.length; i++) {
			// Only the first matching mask in a group is shown. For example, with masks {1, 2} and
			// flags 2 the group shows label [1]; with no match it falls back to label [0].
			boolean binded = false;
			for (int ff = 0; ff < GameText.flagMasks[i].length; ff++) {
				if ((flags & GameText.flagMasks[i][ff]) != 0) {
					items.addElement(GameText.flagNames[i] + " " + GameText.flagLabels[i][ff]);
					binded = true;
					break;
				} 
			}
			if (!binded) {
				 items.addElement(GameText.flagNames[i]  + " " + GameText.flagLabels[i][0]);
			}
		}
		String[] itemNames = new String[items.size()];
    	items.copyInto(itemNames);
		ListWindow list = new ListWindow(itemNames); 					
		
		list.kind = 116;
		list.selectItem(opr);
		list.setNavigation((byte) 0, (byte) 1);
		list.setListener(this);
		replaceLayer(list);
	}
	/**
	 * Returns 0 when there is no response; otherwise the result of handleResponse2 on the raw
	 * bytes.
	 */
	private int loadSavedData() {
		byte[] raw;
		if ((raw = GameWorld.getResponseBytes()) == null) {
			return 0;
		}
		return handleResponse2(raw);
	}
	
	public static void releaseResources(){
		pendingItems = null;		
		// pendingItems is cleared first, so it is dropped even on the early return when no battle
		// exists.
		if (battleView == null && battle == null) return;
		battleView.releaseSprites();
		battleView = null;
		battle = null;
		System.gc();
	}
	
	/**
	 * Case 1 resets the battle state and shows this canvas, or only posts a message when the form
	 * is showing. Case 2 builds a battle and returns 22, or returns 10 when the map has no monster
	 * group. All other cases return -1.
	 */
	private int handleStartAction(int returnPoint) {
		switch (returnPoint) {
		case 1:
			releaseResources();
			currentCategory = 0;
			frameDelay = 10;
			startLoading(true);
			dialogReady = true;
			if(isFormShowing()) {
				showMessage(GameText.text(988)+ GameText.text(306));
				break;
			}
			setDisplay(this);
			break;
		case 2:
			// Fighters are stored by monsterKind in a 20-slot array; the player is forced into
			// slot 14 and each enemy goes into the slot of its own kind.
			MonsterModel[] chars = new MonsterModel[20];
			MonsterModel player = GameWorld.player;
			player.monsterKind = (byte)14;
			chars[player.monsterKind] = player;
			MonsterModel[] enemies = GameWorld.getMonsterGroup(GameWorld.currentMapIndex);
			if (enemies == null || enemies.length == 0) {
				GameText.log("Fail to createMonsterModel: battleGroup = "
						+ GameWorld.currentMapIndex);
				GameWorld.currentMapIndex = -1;
				return 10;
			} else {
				for (int i = 0; i < enemies.length; i++) {
					if(enemies[i] != null)
						chars[enemies[i].monsterKind] = enemies[i];
				}

				// clamp hp and mp to their current maximum
				short mhp = (short)player.getAttribute((byte) 2);
				// Clamps to the current maximum, for example hp 120 with a maximum of 100 becomes
				// 100.
				if(player.hp > mhp) {
					player.hp = mhp;
				}
				short mmp = (short)player.getAttribute((byte) 3); 
				if(player.mp > mmp) {
					player.mp = mmp;
				}
				long args = GameWorld.playerPoints;
				battle = new Battle( args, chars);

				// The battle's hitCount and missCount are seeded with the clamped hp and mp.
				battle.hitCount = player.hp;
				battle.missCount = player.mp;
				battleView = new BattleScene(chars, GameWorld.map);

				return 22;
			}
		case 3:
			resetState();
			break;
		default:
			break;
		}
		return -1;
	} 
	/**
	 * Price per unit depends on the phase: 66 uses 10, 67 uses 1000 and 68 uses 100, so phase 67
	 * with cachedCount 3 asks about 3000. Other phases get only the closing question.
	 */
	private void showBuyConfirm(byte phase) {
		String question = "";
		if (phase == 66) {
			question += GameText.text(641)+ cachedCount +GameText.text(514)
			+GameText.text(642)
			+ (cachedCount *10) + GameText.text(515)+ ","; 			
		} else if (phase == 67) {
			question += GameText.text(641)+ cachedCount +GameText.text(514)
			+GameText.text(642)
			+ (cachedCount *1000) + GameText.text(516)+ ",";
			
		} else if (phase == 68) {
			question += GameText.text(641)+ cachedCount +GameText.text(515)
			+GameText.text(642)
			+ (cachedCount *100) + GameText.text(516)+ ",";
		}  
		question += GameText.text(505) + "?";
		showOptionDialog(phase, question , GameText.optionLabels, true);
	}
	/**
	 * While frameDelay is positive, each call only counts it down, but the cursor and the range
	 * are still redrawn below. The first call after the delay builds the kind 55 menu and returns
	 * before the cursor is drawn.
	 */
	private int handleBattleKey(int keyCode) {
		if (battleView == null) return 0;
		if (frameDelay > 0) { 
			frameDelay--;
		} else {
			if(battleState == 0) {
				Image[] buttonIcons = new Image[0];
				int bWidth = 60;
				// Centres the 60-pixel-wide menu horizontally.
				int offsetX = (HudRenderer.screenWidth - bWidth) / 2;
				int bHeight = -1;
				Widget buttons = new ListWindow(offsetX, bHeight, bWidth, -1,
						GameText.battleMenuLabels,
						buttonIcons);
				buttons.setNavigation((byte) 0, (byte) -1);
				buttons.kind = (byte) 55;
				buttons.setListener(this);
				replaceLayer(buttons);
				battleState = 1;				
				return 0;
			}
			// the cursor index packs a 4x5 grid: two columns share each block of ten
			int category = currentCategory;
			int col = (category / 10 << 1) + (category & 1);
			int row = category % 10 / 2;
			// Key codes 50, 52, 54 and 56 are the digits 2, 4, 6 and 8. Each one moves a single
			// step up, left, right or down and wraps around the 4x5 grid.
			switch (keyCode) {
			case 50:
				if (--row < 0) {
					row = 4;
				}
				break;
			case 52:
				if (--col < 0) {
					col = 3;
				}
				break;
			case 54:
				col++;
				col %= 4;
				break;
			case 56:
				row++;
				row %= 5;
				break;
			default:
				break;
			}
			currentCategory = (row << 1) + col / 2 * 10 + (col & 1);
			
			switch (keyCode) {
			case 53: {
				int p = performMenuAction(actionLabel);
				// A non-zero result clears the commands and is passed up; zero keeps the battle
				// input loop going.
				if (p != 0) {
					clearCommands(true);
					return p;
				}
				break;
			}
			case 65537:
				// Resetting battleState makes the next call rebuild the command menu.
				battleState = 0;
				battleView.setInfoHidden(false);
				battleView.setCursorVisible(false);
				break;
			default:
				break;
			}
			
			if (keyCode == 35) {
				refreshScreen(false);
			}
			
		}
		battleView.setCursorIndex(currentCategory);
		battleView.setRangeCells((byte[]) null);
		battleView.setUseAltCursor(true);
		// Only for the action labelled by text 14: the range of the skill in targetSlot is
		// highlighted when it covers a living target, otherwise the alternate cursor is switched
		// off.
		if(actionLabel!=null&&actionLabel.equals(GameText.text(14))) {
			Skill attack = GameWorld.player.getSkill(targetSlot);
			byte side = GameWorld.player.monsterKind;
			if (attack != null) {
				byte range = Battle.getSkillRange(side, (byte)currentCategory, attack);
				byte[] rangeCells = (range < 0) ? null : Battle.getTargetPositions(range);
				if(Battle.hasAliveTarget(battle, rangeCells)){
					battleView.setRangeCells(rangeCells);
				}else {
					battleView.setUseAltCursor(false);
				}
			} else {
				battleView.setUseAltCursor(false);
			}
		}
		battleView.update();
		return 0;
	}
 
}
