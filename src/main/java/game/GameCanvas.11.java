/*
 * Runs the in-game user interface on a Canvas: a stack of Widget layers holds the open menus and
 * dialogs, and the top layer supplies the softkey commands through refreshCommands. Widget results
 * are turned into work for the server. Either Control operations are added to Control.alertList
 * and then flushed with GameWorld.sendControlUpdate, or request strings are built by GameWorld and
 * passed to sendRequest, usually followed by setDialogMode to show a waiting state. Static helpers
 * apply chat alter commands to GameWorld.player, place received building data on a map, read the
 * values of an LCDUI Form and send an SMS text.
 */
package game;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import app.ui.ItemBagLayer;
import app.ui.ItemEquipLayer;
import app.ui.ListMenu;
import app.ui.ListWindow;
import app.ui.StatsScreen;
import app.ui.Widget;
import app.ui.WidgetListener;
import game.map.GameMap;
import game.map.SpriteData;
import mi.MainMidlet;

public final class GameCanvas extends Canvas implements WidgetListener, Runnable, CommandListener
{
	public static String serverUrl = "http://203.0.113.10:9090/m/h?";

	private static Command menuCommand = null;
	/**
	 * Softkey types used by refreshCommands only when the layer stack is empty; -1 until assigned.
	 */
	private static byte leftCmdType = -1;
	private static byte battleMode = -1;
	private static Command prevCommand, exitCommand, helpCommand;	

	private static long lastTime = 0;

	public static int focusIndex = 0;

	private Form form = null;
	private Form infoForm;
	private static Form inputForm = null;
	private static Form promptForm = null;
	private static StringItem promptItem = null;
	private static TextField inputField = null;
	
	public static Battle battle = null;
	private Form errorForm;
	private static TextField inputField2 = null;
	/**
	 * Set by showMapCellMenu and reused there to build the entity index for each slot in the
	 * building's menu.
	 */
	private static byte pendingSubState; // type of the building cell whose menu is open

	/**
	 * Holds Widget layers; the element on top is the visible layer and decides which softkey
	 * commands are shown.
	 */
	private Stack commandStack = new Stack();
	private int nextScreen = 0;

	private static String pendingChatTarget; // name shown for whisper messages

	public static Vector messageList = null;
		
	private static int cartCount = 0;	
	
	/**
	 * Builds one label and value per line, each label followed by the same separator character,
	 * with no newline after the last line. The values come from the model's attributes and labels
	 * by byte id and from the Util name tables indexed by class, hair style and colour, so those
	 * model values must be valid indexes. A null model is logged and nothing is shown.
	 */
	private void showOtherPlayerInfo(MonsterModel model)
	{
		if ( model == null ) {
			Util.logMessage("initOtherPlayerInfoLayer, null model");
			return;
		}

		String name = model.name;
		String info = Util.getLabel(12) + "\uff1a";
		info += Util.classNames[model.getAttribute((byte)12)] + "\n";
		info += Util.getLabel(10) + "\uff1a";
		info += model.getAttribute((byte)10) + "\n";
		info += Util.getLabel(14) + "\uff1a";
		info += Util.hairNames[model.hairStyle] + "\n";
		info += Util.getLabel(13) + "\uff1a";
		info += Util.getText(Util.colourTextIds[model.colour]) + "\n";
		info += Util.getText(528) + "\uff1a";
		info += model.getAttribute((byte)96) + "\n";
		info += Util.getText(529) + "\uff1a";
		info += model.getLabel((byte)93) + "\n";
		info += Util.getText(487) + "\uff1a";
		info += model.getLabel((byte)94) + "\n";
		info += Util.getText(530) + "\uff1a";
		info += model.getAttribute((byte)95) + "\n";
		info += Util.getText(531) + "\uff1a";
		info += model.getLabel((byte)97) + "\n";
		info += Util.getText(532) + "\uff1a";
		info += model.getAttribute((byte)98) + "\n";
		info += Util.getText(533) + "\uff1a";
		info += model.getAttribute((byte)99);

		openPage(name, info, true);
	}

	private void showOtherEquipLayer(MonsterModel otherPlayer)
	{
		if ( otherPlayer == null ) {
			Util.logMessage("initOtherEquipLayer, null model");
			return;
		}

		// Full-screen layer sized from HudRenderer; the listener is the shared
		// MainMidlet.gameCanvas instance rather than this.
		Widget otherEquipLayer = new ItemEquipLayer((byte)20, otherPlayer, HudRenderer.screenWidth, HudRenderer.screenHeight);
		otherEquipLayer.setNavigation( (byte)-1, (byte)1);
		otherEquipLayer.setListener(MainMidlet.gameCanvas);
		pushLayer(otherEquipLayer);
	}

	private void processPlayerInfoCommand(StatsScreen itemEntered, int result)
	{
		// Result 0 shows help for the selected row, result 8 opens the recharge panel, and result
		// 7 sends the point changes; any other result does nothing.
		if ( result == 0 ) {
			// The six help texts are texts[3] to texts[8], one for each attribute row, so the
			// selected row must be in 0..5.
			String[] detailsHelp = new String[6];
			for ( int i = 0; i < detailsHelp.length; ++i )
				detailsHelp[i] = itemEntered.texts[3 + i];
			
			int idx = StatsScreen.getSelectedRow();
			if ( idx < 0 || idx >= detailsHelp.length ) {
				Util.logMessage("processPlayerInfoLayer, baseIndex out of bound");
				return;
			}
			
			openPage(null, detailsHelp[idx], true);
		} else if ( result == 8 ) {
			openPanel(-1, 0);
		} else if ( result == 7 ) {
			MonsterModel myPlayer;
			if ( (myPlayer=GameWorld.player) == null ) {
				Util.logMessage("Player Info layer, change player point, myPlayer is null");
				return;
			}

			
			int[] plusPts = itemEntered.rowDeltas;
			if ( plusPts == null ) {
				Util.logMessage("Player Info layer, change player point, plus points is null");
				return;
			}

			if ( plusPts.length != 6 ) {
				Util.logMessage("Player Info layer, change player point, plus points is not = 6");
				return;
			}
			
			int strengthChanged = plusPts[0];
			int staminaChanged = plusPts[1];
			int intelChanged = plusPts[2];
			int agilityChanged = plusPts[3];
			int luckChanged = plusPts[4];
			int faithChanged = plusPts[5];
			// Unspent points now minus the count when the screen opened; for example 5 now against
			// 8 at the start gives -3.
			int pointsChanged = myPlayer.getAttribute((byte)79) - itemEntered.originalUnits;

			// Starts a fresh list so that only this screen's changes are sent; each nonzero delta
			// adds one operation, and a zero delta adds none.
			Control.alertList = new Vector();
			// one alter operation per changed attribute
			Control calData;
			if(strengthChanged!=0)
			{
			   calData=Control.newSkillAlterOp( (byte)4, (short)0, myPlayer.playerId, strengthChanged );
			   Control.alertList.addElement(calData);
			}
			if(staminaChanged!=0)
			{
				calData=Control.newSkillAlterOp( (byte)5, (short)0, myPlayer.playerId, staminaChanged );
			    Control.alertList.addElement(calData);
			}
			if(intelChanged!=0)
			{
				calData=Control.newSkillAlterOp( (byte)9, (short)0, myPlayer.playerId, intelChanged );
			    Control.alertList.addElement(calData);
			}
			if(agilityChanged!=0)
			{
				calData=Control.newSkillAlterOp( (byte)8, (short)0, myPlayer.playerId, agilityChanged );
			    Control.alertList.addElement(calData);
			}
			if(luckChanged!=0)
			{
				calData=Control.newSkillAlterOp( (byte)7, (short)0, myPlayer.playerId, luckChanged );
			    Control.alertList.addElement(calData);
			}
			if(faithChanged!=0)
			{
				calData=Control.newSkillAlterOp( (byte)6, (short)0, myPlayer.playerId, faithChanged );
			    Control.alertList.addElement(calData);
			}
			if(pointsChanged!=0)
			{				
				calData=Control.newSkillAlterOp( (byte)79, (short)0, myPlayer.playerId, pointsChanged );
			    Control.alertList.addElement(calData);
			}
			// When the point total grew, attribute 15 is changed as well. Unary minus binds before
			// the shift, so pointsChanged 3 gives (-3)<<1 = -6.
			if(pointsChanged>0)
			{				
				calData=Control.newSkillAlterOp( (byte)15, (short)0, myPlayer.playerId, -pointsChanged<<1 );
			    Control.alertList.addElement(calData);
			}
			
			// Sends everything collected in Control.alertList above in one update.
			GameWorld.sendControlUpdate(true, (byte)2);
		}
	}

	private void showDialog(byte dialogType, String content)
	{
		// Uses Util.noOptions and keeps the current layers, so the dialog is stacked on top of
		// whatever is open.
		ListWindow dialog = showOptionDialog(dialogType, content, Util.noOptions, false);
		dialog.setLightTheme();
	}

	private void showStoreLocked(int buttonIndex, int storeStatus)
	{	
		int price = 0;
		byte newDialog = 0;
		// Only tiers 1 and 2 have a price and dialog. For example a request for store index 2
		// while the tier is 1 shows price 350 with dialog 121; tier 0 or any other value is only
		// logged.
		switch (storeStatus) {
		case 1:
			price = 350;
			newDialog = 121;
			break;
		case 2:
			price = 280;
			newDialog = 122;
			break;
		default:
			Util.logMessage("open store, wrong storeID"+buttonIndex);
			return;
		}
		StringBuffer content = new StringBuffer();

		// The shown store number is one-based, so store index 0 is displayed as 1.
		content.append(Util.getText(80) + (buttonIndex + 1) + "\u672a\u5f00\u901a" + " \n").append(Util.getText(396)+price);
		showDialog(newDialog, content.toString());
	}
	
	private void showRequirementPrompt()
	{		
		String content = Util.getText(394);
		showDialog((byte)123, content + Util.getText(395) + 500);
	}
	
	private void depositToStore(ItemBagLayer layer, ItemBag bagModel, int storeIdx)
	{
		if(layer==null||bagModel==null)
		{
			Util.logMessage("toStore, null bag or null layer");
			return;
		}
		if(storeIdx<0||storeIdx>=3)
		{
			Util.logMessage("toStore, storeID out of bound:"+storeIdx);
			return;
		}
		int storeStatus=bagModel.storeTier;
		// Store index i needs a tier of at least i+1: tier 2 opens indexes 0 and 1, but not index
		// 2.
		if(storeStatus<storeIdx+1)
		{
			showStoreLocked(storeIdx, storeStatus);
			return;
		}	
		ItemBag.unusedMarker = (byte)storeIdx;		
		// When the tab's flag is already set it is only selected; otherwise the store contents are
		// requested from the server and the waiting dialog 42 is shown.
		if(layer.flags[ItemBag.unusedMarker])
		{
			layer.selectTab(ItemBag.unusedMarker);
		}
		else
		{
			String action=GameWorld.buildStoreRequest(ItemBag.unusedMarker);
			GameWorld.sendRequest(action);	
			setDialogMode(42);	
		}
	}
	private void putInStore(Card selItem, ItemBag bagModel, int storeIdx)
	{
		if(bagModel==null||selItem==null)
		{
			Util.logMessage("putInStore, null bag or null item");
			return;
		}
		if(storeIdx<0||storeIdx>=3)
		{
			Util.logMessage("putInStore, storeID out of bound:"+storeIdx);
			return;
		}
		int storeStatus=bagModel.storeTier;
		if(storeStatus<storeIdx+1)
		{
			showStoreLocked(storeIdx, storeStatus);
			return;
		}	
		if( selItem == null ) return;
		MonsterModel tmpPlayer=GameWorld.player;
        boolean bought = tmpPlayer.isFlagSet(2);
        // Without the player's flag 2, and while GameWorld.needLoad is false, the requirement
        // prompt is shown instead of storing the item.
        if ( !GameWorld.needLoad && !bought ) {
        	showRequirementPrompt();
        } else {
        	short quality=selItem.rarity;
        	// Adds to Control.alertList without clearing it first, so any operations already
        	// queued there are sent in the same update.
        	Control op = Control.newStoreOp((byte)1, (byte)storeIdx, selItem.tier, quality, GameWorld.player.playerId);
    		Control.alertList.addElement(op);            
        	GameWorld.sendControlUpdate(false, (byte)5);
        	
        	setDialogMode(15);
        }		
	}
	
	private void showItemMenu(Widget handler, int option)
	{
		ListMenu menu = (ListMenu)handler;
		// Option 0 opens a follow-up option list; option 1 closes the top layer.
		if (option == 0)
		{
			Vector optionList = new Vector();
			// Each option is added only when its condition holds: more than one cart entry, a
			// handler of kind 97 (which adds every tip text), or a menu with at least 20 rows.
			if (cartCount > 1)
				optionList.addElement(Util.getText(117));
			byte bagIdx=handler.kind;
			if(bagIdx==97)
			{
				for ( int s = 0, len = Util.tipTexts.length; s < len; s++ )
					optionList.addElement(Util.tipTexts[s]);
			}
			
			if (menu.getRowCount() >= 20)
				optionList.addElement(Util.getText(116));
				
			// With no applicable option no dialog is pushed and the menu stays as it is.
			if (optionList.size() == 0) // Abort
				return;

			String[] options = new String[optionList.size()];
			optionList.copyInto(options);
			ListWindow dialog = new ListWindow((byte)101, options);
			dialog.setNavigation((byte)0, (byte)1);
			dialog.setListener(this);
			pushLayer(dialog);
		}
		else if (option == 1)
		{
			popLayer();
		}
	}

	

	/**
	 * Returns false, without changing any layer, when there is no player, the player is a
	 * follower, there is no map or no building near (x, y). Otherwise the menu replaces every open
	 * layer and true is returned.
	 */
	private boolean showMapCellMenu(int x, int y)
	{
		PlayerInfo myPlayer = GameWorld.player;
		if ( myPlayer == null )
			return false;
		
		if ( myPlayer.isFollower() )
			return false;
		
		GameMap map = GameWorld.map;
		if ( map == null )
			return false;
		
		SpriteData bData = map.findBuildingNear(x, y);
		if ( bData == null )
			return false;
		
		pendingSubState = bData.type;
		
		// One entry per slot plus a final entry. For example a building with kind 2 gives three
		// entries: the names found for slots 1 and 2 (or "--"), then text 47.
		String[] buildingNames = new String[bData.kind + 1];
		for (int i = 0; i < buildingNames.length; ++i) {
			if ( i == buildingNames.length - 1 ) 
				buildingNames[i] = Util.getText(47);
			else {
				PlayerInfo mmInfo = map.findEntityById(SpriteData.toIndex(pendingSubState, (byte)(i + 1) ), false);
				if ( mmInfo == null )
					buildingNames[i] = "--"; // No building on this cell
				else
					buildingNames[i] = mmInfo.name;
			}
		}
		
		Widget menu = new ListWindow((byte)58, buildingNames);
		((ListWindow)menu).setLightTheme();
		
		menu.setNavigation((byte)0, (byte)-1);
		menu.setListener(this);
		replaceLayer(menu);
		
		return true;
	}

	
	
	private void setDisplay(Displayable nextScreen)
	{
		MainMidlet.display.setCurrent(nextScreen);

		// Once the canvas is shown again the form fields are dropped so that the next use of a
		// form builds a new one.
		if (nextScreen == this)
		{
			errorForm = null;
			inputField2 = null;
			promptForm = null;
			inputForm = null;
			promptItem = null;
			inputField = null;
			
			form = null;
			infoForm = null;
		}
	}


	public static void addBuildings(GameMap pendingMap, byte type, byte[][] posData)
	{
		if ( pendingMap == null ) {
			Util.logMessage("addBuilding: mapData == null");
			return;
		}

		if ( posData == null )
			return;

		// The cell id is made from the map's zone and the row index, so row i of posData always
		// maps to the same cell in that zone.
		byte areaID = GameMap.zoneIdFromMapId(pendingMap.mapId);
		for ( int i = 0; i < posData.length; ++i ) {
			// Rows shorter than two bytes are skipped, and so are rows whose first byte is 0; only
			// the other rows become buildings.
			if ( posData[i] == null || posData[i].length < 2 ) {
				continue;
			}
			if ( posData[i][0] != 0 ) {
				byte cellID = GameMap.buildCellId(areaID, (byte)i);
				SpriteData bData = new SpriteData(posData[i][0], type, posData[i][1], cellID);
				pendingMap.addBuilding(bData);
			}
		}
	}

	/**
	 * A null layer is ignored, so the stack never holds null.
	 */
	public final void pushLayer(Widget newLayer)
	{
		if ( newLayer == null )
			return;

		commandStack.push(newLayer);
		refreshCommands();
	}

	/**
	 * Each layer that is cleared is reset before the new layer is pushed.
	 */
	public final void replaceLayer(Widget newLayer)
	{
		clearLayers();
		pushLayer(newLayer);
	}

	private Widget peekLayer()
	{
		if(commandStack.isEmpty())
		{
			return null;	
		}
		return (Widget)commandStack.peek();
	}

	/**
	 * Unlike clearLayers, the removed layer is not reset.
	 */
	public final void popLayer()
	{
		if(commandStack.isEmpty())		
			return;		
		
		Widget old = (Widget)commandStack.pop();
		if(old==null)
			return;
			
		refreshCommands();
	}

	/**
	 * Pops and resets every layer, refreshing the softkeys after each pop, so the default commands
	 * are shown when the loop ends.
	 */
	public final void clearLayers()
	{
		while ( !commandStack.isEmpty() ) {			
			if(commandStack.isEmpty())		
				return;		
			
			Widget old = (Widget)commandStack.pop();
			if (old != null )
			{
				old.reset();
				refreshCommands();
			}	
		}
	}
	
	/**
	 * Sets the softkey commands from the top layer, or the default commands when no layer is open.
	 */
	private void refreshCommands()
	{
		Widget curLayer = peekLayer();
		// When layers are open, the top layer's up and down keys choose the commands and the flag
		// is false; with none open the defaults are used and the flag is true.
		if (  curLayer != null )
			setCommands( getCommand(curLayer.upKey), getCommand(curLayer.downKey), false );
		else
			setCommands(getCommand(leftCmdType), getCommand(battleMode), true);
	}

	/**
	 * Removes the given layer from anywhere in the stack and refreshes the softkeys.
	 */
	private void removeLayer(Widget newLayer)
	{
		
		// Removes the widget even when it is not on top; refreshCommands then picks up whichever
		// layer is on top.
		if ( newLayer != null ) {
			commandStack.removeElement(newLayer);
			refreshCommands();
		}
	}

	/**
	 * Queues an operation for the given map and sets the pending screen state.
	 */
	private void queueAction(int newMapType)
	{
		int playerIdx = GameWorld.player.playerId;
		// Queues a jump to the map built from newMapType with sub id 0; nextScreen 11 records
		// which screen is still pending.
		Control op = Control.newJumpOp((byte)10, (byte)10,
				playerIdx, GameMap.buildMapId(newMapType, (byte)0));
		Control.queue.addElement(op);
	    nextScreen = 11;
	}

	// Builds the chat prefix shown for a channel
	private static String channelPrefix(int channel)
	{
		// Channels not listed keep the default prefix character.
		int prefixChar = 21306;
		switch (channel)
		{
			case 100: prefixChar = 38431; break;
			case 103: prefixChar = 22269; break;
			case 107: prefixChar = 23458; break;
			case 109: prefixChar = 23494; break;
			case 113: prefixChar = 19990; break;
			case 116: prefixChar = 21306; break;
			case 120: prefixChar = 31995; break;
		}

		// Channel 109 adds pendingChatTarget followed by a space; a null target is only logged and
		// is still appended. Every other channel ends with a dot.
		if ( channel == 109 ) {
			if ( pendingChatTarget == null )
				Util.logMessage("getChatDisplayByChannel() Error: userName is null!!");
			return "." + (char)prefixChar + pendingChatTarget + " ";
		} else
			return "." + (char)prefixChar + "." ;
	}

	public static boolean isAlterCommand(String text)
	{
		// Matches either the fixed "xalter" prefix or the localized text 976, so both spellings
		// are treated as alter commands.
		if(text.startsWith("xalter"))
		{
			return true;
		}
		else if(text.startsWith(Util.getText(976)))
		{
			return true;
		}
		return false;
	}

	public static void processCommand(String sender)
	{
		String[] args = Util.splitCommand(sender);
		if ( args == null ) {
			Util.logMessage("processCommand:cmd is null");
			return;
		}

		// Every command needs a keyword plus at least one value; the keyword is compared with
		// localized texts and the first match returns.
		if ( args.length < 2 ) {
			Util.logMessage("processCommand:cmd.length = 0");
			return;
		}

		if ( Util.getText(450).equals(args[0]) ) {
			// Util.parseInt results below 0 are refused, so a value that does not parse cannot
			// replace the account id.
			int par1 = Util.parseInt(args[1]);
			if ( par1 < 0 ) {
				Util.logMessage("Fail case: New countryID: " + GameWorld.player.accountId + " value=" + par1);
				return;
			}
			GameWorld.player.accountId = par1;
			return;
		}
		
		if ( Util.getText(451).equals(args[0]) ) {
			int par1 = Util.parseInt(args[1]);
			if ( par1 < 0 ) return;
			GameWorld.player.state = (byte)par1;
			return;
		}
		if ( Util.getText(452).equals(args[0]) ) {
			if ( "".equals(args[1]) ) return;
			GameWorld.player.tag = args[1];			
			return;
		}
		
		if ( Util.getText(453).equals(args[0]) ) {

			// Unparsable values become 0, so the attribute gets an increase of 0.
			int par1 = Util.parseIntOrDefault(args[1], 0);
			GameWorld.player.addValue((byte)15, par1);
			return;
		}
		
		if ( Util.getText(454).equals(args[0]) ) {

			int par1 = Util.parseIntOrDefault(args[1], 0);
			GameWorld.player.addValue((byte)16, par1);
			return;
		}
		
		if ( Util.getText(455).equals(args[0]) ) {

			int par1 = Util.parseIntOrDefault(args[1], 0);
			GameWorld.player.addValue((byte)17, par1);
			return;
		}
		
		if ( Util.getText(456).equals(args[0]) ) {
			// Needs a third argument that is used as the short id of the model alter operation;
			// the operation is applied locally with execBag rather than queued.
			if ( args.length < 3 ) return;
			int par1 = Util.parseIntOrDefault(args[1], 0);
			Control op = Control.newModelAlterOp((byte)1, (short)Util.parseIntOrDefault(args[2], 0), GameWorld.player.playerId, par1);
			op.execBag();
			return;
		}
		
		if ( Util.getText(976).equals(args[0]) ) {
			int par1 = Util.parseIntOrDefault(args[1], 0);
			
			// Pauses the world and announces the value in chat as a message of type 0.
			GameWorld.isPaused = true;
			String broadCastString="x"+Util.getText(974)+par1+Util.getText(975);
			String broadCastRichText="";	
			addChatMessageWithType("", broadCastString, (byte)0 );
			return;
		}
		
		if ( Util.getText(54).equals(args[0]) ) {
			int par1 = Util.parseInt(args[1]);
			if ( par1 < 0 ) return;

			// Only the value 0 clears name3; any other non-negative value leaves it unchanged.
			if ( par1 == 0 ) GameWorld.player.name3 = "";
			return;
		}
		if ( Util.getText(55).equals(args[0]) ) {
			if ( "".equals(args[1]) ) return;
			GameWorld.player.name3 = args[1];
			return;
		}
		// Unmatched keywords are only logged.
		Util.logMessage("unkown chat alter: " + args[0]);
	}

	private static String[] readFormValues(Form form)
	{
		// The first pass counts input items so that the array length matches exactly. For example
		// a form with a StringItem, a TextField and a one-entry ChoiceGroup gives two values, in
		// form order.
		int n = 0;
		int size = form.size();
		for (int i = 0; i < size; i++)
		{
			if (form.get(i) instanceof ChoiceGroup || form.get(i) instanceof TextField)
			{
				n++;
			}
		}

		String[] values = new String[n];

		int j = 0;
		for (int i = 0; i < size; i++)
		{
			Item item = form.get(i);

			if (item instanceof ChoiceGroup)
			{
				ChoiceGroup cg = (ChoiceGroup)item;
				// A single-entry group is read as "true" or "false"; larger groups give the
				// selected index as text.
				if (cg.size() == 1) // Toggle type
					values[j] = "" + cg.isSelected(0);
				else
					values[j] = "" + cg.getSelectedIndex();
				j++;
			}
			else if (item instanceof TextField)
			{
				values[j] = ((TextField)item).getString();
				j++;
			}
		}

		return values;
	}

	private void openPanel( int min, int max )
	{
		clearLayers();
		
		String str;
		// Players whose name starts with text 1001 get a two-option dialog instead of a request
		// for the recharge list.
		if ( GameWorld.player != null && GameWorld.player.name.startsWith(Util.getText(1001)) ) {
			String[] items = new String[2];
			items[0] = Util.getText(884);
			items[1] = Util.getText(886);
			showOptionDialog((byte)106, Util.getText(1017), items, true, null);
			return;
		} else {

	        // Otherwise the range is sent to the server and waiting dialog 87 is shown.
	        str = GameWorld.buildRechargeRequest( min, max );
			GameWorld.sendRequest(str);
			setDialogMode(87);
		}
	}
	
	private ListWindow showOptionDialog(byte dialogType, String caption, String[] options, boolean replacePage, Object itemHint)
	{
        // The caption area, 100 pixels high, starts 75 pixels above centre, and the list starts 5
        // pixels below the caption. With centerY 160 this gives a caption at 85, a list top of 190
        // and a list height of screenHeight - 190.
        int cmdOffset=HudRenderer.centerY - 75;
        int listTop = cmdOffset + 100 + 5;
		ListWindow dialog = new ListWindow(
				-1, listTop, -1, HudRenderer.screenHeight - listTop,
				options, null, -1, cmdOffset, -1, 100, new String[]{caption}, null);// Yes/No
		dialog.kind=dialogType;
		if(itemHint!=null)
		dialog.setSelectObject(itemHint);
		dialog.setSelectedIndex(0);
		dialog.setNavigation((byte)0, (byte)1);
		dialog.setListener(this);
		// With replacePage the dialog becomes the only layer; otherwise it is stacked on top.
		if (replacePage)
			clearLayers();
		pushLayer( dialog );
		return dialog;
	}
	
	private ListWindow showOptionDialog(byte dialogType, String caption, String[] options, boolean replacePage )
	{
		return showOptionDialog( dialogType,caption,options, replacePage,null);
	}

	private static void sendGmMessage(String title, String text)
	{			
		
		// Sends a mail tagged "GM" from the current player; dialog mode 21 is set before the
		// request goes out.
		Mail gmMsg = new Mail();
		 gmMsg.senderTag = "GM";
		 gmMsg.senderId = GameWorld.player.playerId;
		 gmMsg.senderName = GameWorld.player.name;
		gmMsg.title = title;
		gmMsg.body = text;
		String broadCastString = GameWorld.buildMailRequest(gmMsg);
		setDialogMode(21);
		GameWorld.sendRequest(broadCastString);
	}

	private static boolean sendSms(String to, String content)
	{
		// A missing or blank recipient or text returns false without opening a connection.
		if ( to == null || "".equals(to.trim()) )
			return false;

		if ( content == null || "".equals(content.trim()) )
			return false;

		if ( !to.startsWith("sms://") )
			to = "sms://" + to;

		boolean onReceived = false;
		MessageConnection ms = null;
		try {
			ms = (MessageConnection)Connector.open(to);
			TextMessage message = (TextMessage)ms.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setAddress(to);
			message.setPayloadText(content);
			ms.send(message);
			// the result reports whether a follow-up send with no message fails
			try {
				ms.send(null);
			} catch (Exception e) {
				onReceived = true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (ms != null) {
				try {
					ms.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return onReceived;
	}
}
