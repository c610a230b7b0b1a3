package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import mi.MainMidlet;

/**
 * Game canvas that keeps a stack of overlay screens in chatLines, sends each screen's menu result
 * to a handler method here, and sets the soft-key commands from the top of that stack.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener
{

    private static Command cmdLeft = null;
    private static byte pendingKey = -1;
    private static byte actionState = -1;
    private static Command cmdMenu;
    private static Command cmdCancel2;
    public static int selectedIndex = 0;
    public static int pageIndex = 0;
    private Form form = null;
    public static long lastTick = 0L;
    private static long lastFetchTime = 0L;
    public static long startTime;
    private static boolean connecting = false;
    private static boolean paused = false;
    public static String statusText2 = "";
    public static int[] buffer;
    private int listOffset;
    private Form detailForm;
    public static String pendingText = null;
    public static final String spriteNamesB[] = {
        "npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"
    };
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;
    public static int pageIndex2 = 0;
    public static int pendingCount = 0;
    private static short lastKey = -1;
    public static int itemPage = 0;
    public static int retries = 0;
    private static boolean canMove = true;
    public static boolean touchActive = false;
    public static boolean renderEnabled = true;
    public static HitArea bgImage = null;
    private static int canvasHeight;
    private static Form channelForm = null;
    private static Form activeForm = null;
    private static StringItem infoItem = null;
    private static TextField inputField = null;
    public static String bannerText = "";
    private static int bonusBase;
    public static Vector cachedRecords;
    public static BattleState catalog;
    private Form dialogForm;
    private static TextField dialogField;
    private byte category;
    private static boolean busy4;
    public static short playerLevel;
    private static int playerGold;
    // Stack of open screens; the top one receives input and supplies the soft keys
    private Vector chatLines = new Vector();
    private static byte actionType;
    public static byte currentTab;
    public static String lastMessage;
    public static Vector messageQueue;

    /**
     * Result of a SlotMenu. Action 0 acts on the selection and action 1 closes the menu. Type 1
     * handles group entries, while types 0 and 2 open slot menus for the row selected in the
     * target ListView.
     */
    private void handleSlotMenu(Screen screen, int action)
    {
        SlotMenu slotMenu = (SlotMenu)screen;
        if(action == 0)
        {
            int sel = slotMenu.getSelected();
            byte type = slotMenu.getMode();
            if(type == 1)
            {
                UnitInfo group = slotMenu.listener2;
                // Set even when group is null. clearScreens sets it back to null.
                GameState.currentGuild = group;
                int groupId = -1;
                int firstSetting = 0;
                int secondSetting = 0;
                int thirdSetting = 0;
                byte singleSetting = 0;
                String groupName = null;
                // The defaults stay in place when group is null. A groupId of -1 makes cases 10
                // and 11 show the not-a-member message instead of a form.
                if(group != null)
                {
                    groupId = group.unitId;
                    firstSetting = group.firstSetting;
                    secondSetting = group.secondSetting;
                    thirdSetting = group.thirdSetting;
                    singleSetting = group.singleSetting;
                    groupName = group.name;
                }
                switch(sel)
                {
                case 0:
                    ListView target = (ListView)slotMenu.getCurrent();
                    if(target == null)
                    {
                        return;
                    }
                    int entry = target.getSelectedIndex();
                    String title = target.getSelection();
                    switch(entry)
                    {
                    case 4: // '\004'
                        ListWidget groupMenu = new ListWidget((short)118, GameUtils.noticeLabels);
                        groupMenu.setOffset((byte)0, (byte)1);
                        groupMenu.setListener(this);
                        pushScreen(groupMenu);
                        return;

                    case 5: // '\005'
                        // Case 5 reads group fields directly, so it needs a non-null group that
                        // passes isValid.
                        if(group == null || !group.isValid())
                        {
                            return;
                        }
                        String label = GameUtils.text(5) + group.name;
                        // When the player already belongs to this group, the plain label replaces
                        // the prefixed group name.
                        if(DataLoader.localPlayer.hitBonus == group.unitId)
                        {
                            label = GameUtils.text(1192);
                        }
                        String prefix = "";
                        String resources = GameUtils.text(1179) + ":" + "\n" + GameUtils.buildCountText(group.requiredFirst, group.requiredSecond, 0, ":", "\n", false);
                        String text;
                        if(group.isInitiator())
                        {
                            text = prefix + label + StringTables.replacePlaceholder(GameUtils.text(1193), ColoredText.wrapColor(group.targetName, 0xff0000)) + "\n";
                            text += resources;
                            if(group.isResolved())
                            {
                                text += ColoredText.wrapColor(GameUtils.text(5) + group.targetName + GameUtils.text(1194), 255);
                            } else
                            {
                                text += ColoredText.wrapColor(GameUtils.text(5) + group.targetName + GameUtils.text(1195), 0xffff00);
                            }
                        } else
                        {
                            text = prefix + ColoredText.wrapColor(group.targetName, 0xff0000) + StringTables.replacePlaceholder(GameUtils.text(1193), label);
                            text += resources;
                            if(group.isResolved())
                            {
                                text += ColoredText.wrapColor(label + GameUtils.text(1196) + GameUtils.text(1194), 255);
                            } else
                            if(DataLoader.localPlayer.isAllied(group.unitId))
                            {
                                // Each requirement starts red (0xff0000) and turns green (65280,
                                // 0x00ff00) once the current amount reaches it. For example,
                                // requiredFirst 10 with currentFirst 12 shows the first amount in
                                // green.
                                int firstColor = 16711680;
                                int secondColor = 16711680;
                                if(group.currentFirst >= group.requiredFirst)
                                {
                                    firstColor = 65280;
                                }
                                if(group.currentSecond >= group.requiredSecond)
                                {
                                    secondColor = 65280;
                                }
                                String details = GameUtils.text(764) + ":" + ColoredText.wrapColor(group.targetName, 0xff0000) + "\n" + GameUtils.text(1198) + "\n" + GameUtils.text(397) + ":" + group.requiredFirst + "\n" + GameUtils.text(398) + ":" + group.requiredSecond + "\n" + GameUtils.text(1199) + ":" + "\n" + GameUtils.text(397) + ":" + ColoredText.wrapColor("" + group.currentFirst, firstColor) + "\n" + GameUtils.text(398) + ":" + ColoredText.wrapColor("" + group.currentSecond, secondColor) + "\n" + GameUtils.text(1200);
                                // An allied, unresolved group gets a prompt and returns here, so
                                // the message built above is never shown.
                                showPrompt((byte)126, title, details, true);
                                return;
                            } else
                            {
                                text += ColoredText.wrapColor(label + GameUtils.text(1195), 0xffff00);
                                if(group.pendingCount > 0)
                                {
                                    text += GameUtils.text(1197);
                                }
                            }
                        }
                        showMessage(title, text, true);
                        return;

                    case 10: // '\n'
                        // Editing is allowed only for a positive group id that equals the player's
                        // own group.
                        if(groupId <= 0 || groupId != DataLoader.localPlayer.hitBonus)
                        {
                            showMessage(GameUtils.text(328), GameUtils.text(1028), true);
                            return;
                        }
                        if(GameUtils.isOperational())
                        {
                            showHelp();
                            return;
                        } else
                        {
                            // The setting is passed to the form as text, so a stored 0 appears as
                            // "0".
                            showForm((byte)55, groupName + "-" + GameUtils.text(507), "" + singleSetting, null, null, false);
                            return;
                        }

                    case 11: // '\013'
                        if(groupId <= 0 || groupId != DataLoader.localPlayer.hitBonus)
                        {
                            showMessage(GameUtils.text(328), GameUtils.text(1028), true);
                            return;
                        }
                        if(GameUtils.isOperational())
                        {
                            showHelp();
                            return;
                        } else
                        {
                            showForm((byte)53, groupName + "-" + GameUtils.text(508), firstSetting + "", secondSetting + "", thirdSetting + "", false);
                            return;
                        }
                    }
                    return;
                }
                return;
            } else
            if(type == 0)
            {
                switch(sel)
                {
                case 0: // '\0'
                    ListView target = (ListView)slotMenu.getCurrent();
                    if(target != null)
                    {
                        String items[] = null;
                        // Special slots get a different option list from normal ones.
                        if(SlotMenu.isOccupied(target.getSelectedIndex()))
                        {
                            items = GameUtils.attackLabels;
                        } else
                        {
                            items = GameUtils.defendLabels;
                        }
                        ListWidget slotOptions = new ListWidget((short)52, items);
                        slotOptions.setOffset((byte)-1, (byte)1);
                        slotOptions.setListener(this);
                        pushScreen(slotOptions);
                        return;
                    }
                    return;
                }
                return;
            }
            if(type == 2)
            {
                ListView target = (ListView)slotMenu.getCurrent();
                if(target != null)
                {
                    int slot = target.getSelectedIndex();
                    // Type 2 opens a menu only for special slots. The slot index is boxed as an
                    // Integer so it can ride along as user data.
                    if(SlotMenu.isOccupied(slot))
                    {
                        ListWidget slotActions = new ListWidget((short)152, GameUtils.slotActionLabels);
                        slotActions.setUserData(new Integer(slot));
                        slotActions.setOffset((byte)-1, (byte)1);
                        slotActions.setListener(this);
                        pushScreen(slotActions);
                    }
                }
                return;
            }
        } else
        if(action == 1)
        {
            // popScreen(false) does not close the screen, so it is closed here first.
            slotMenu.onShow();
            popScreen(false);
        }
    }

    /**
     * Builds the context menu for the selected line of the recent list. Which entries appear
     * depends on whether the list has entries, whether a name is selected, what the line links to,
     * and the list mode.
     */
    private void handleRecentMenu(RecentListScreen recent, int action)
    {
        if(recent == null)
        {
            return;
        }
        if(action == 0)
        {
            boolean hasEntries = recent.getItemCount() > 0;
            String name = recent.getSelectedName();
            boolean hasName = false;
            if(name != null && !name.equals(""))
            {
                hasName = true;
            }
            // The mode is a character code. Only 't', 'g', 'd', 'a', 'm' and 'q' add entries
            // below.
            char mode = RecentListScreen.getCurrentTab();
            Vector vector = new Vector();
            if(hasEntries)
            {
                vector.addElement(GameUtils.text(124));
            }
            ColoredLine line = recent.getSelectedItem();
            if(line != null)
            {
                // The sender is focused even when no menu ends up being shown.
                DataLoader.selectedId = line.level;
                Vector links = line.getLinesLeft();
                Vector extraLinks = line.getLinesRight();
                int countryId = line.getHeight();
                if(links.size() > 0)
                {
                    vector.addElement(GameUtils.text(35));
                }
                if(extraLinks.size() > 0)
                {
                    vector.addElement(GameUtils.text(30));
                }
                if(countryId > -1)
                {
                    vector.addElement("\u52A0\u5165\u56FD\u5BB6");
                }
            }
            // handleListMenu dispatches on the label text, not the index, so the order here only
            // affects display. Any label added here must also be matched there.
            switch(mode)
            {
            case 116: // 't'
            case 103: // 'g'
            case 100: // 'd'
            case 97: // 'a'
                if(hasEntries && hasName)
                {
                    vector.addElement(GameUtils.text(64));
                }
                // Mode 'a' leaves out the GameUtils.text(135) entry and uses the literal label in
                // place of GameUtils.text(100). handleListMenu treats both the same way.
                if(mode != 97)
                {
                    vector.addElement(GameUtils.text(135));
                }
                if(hasEntries && hasName)
                {
                    vector.addElement(GameUtils.text(99));
                    if(mode == 97)
                    {
                        vector.addElement("\u4E3E\u62A5\u5C4F\u853D");
                    } else
                    {
                        vector.addElement(GameUtils.text(100));
                    }
                    vector.addElement(GameUtils.text(146));
                    vector.addElement(GameUtils.text(147));
                    vector.addElement("\u53D1\u9001\u90AE\u4EF6");
                    vector.addElement(GameUtils.text(982));
                    vector.addElement(GameUtils.text(933));
                }
                break;

            case 109: // 'm'
                if(hasEntries && hasName)
                {
                    vector.addElement(GameUtils.text(101));
                    vector.addElement(GameUtils.text(99));
                    vector.addElement(GameUtils.text(100));
                    vector.addElement(GameUtils.text(146));
                    vector.addElement(GameUtils.text(147));
                    vector.addElement("\u53D1\u9001\u90AE\u4EF6");
                    vector.addElement(GameUtils.text(982));
                    vector.addElement(GameUtils.text(933));
                }
                break;

            case 113: // 'q'
                if(hasEntries && hasName)
                {
                    vector.addElement(GameUtils.text(64));
                }
                vector.addElement(GameUtils.text(135));
                if(hasEntries && hasName)
                {
                    vector.addElement(GameUtils.text(99));
                    vector.addElement("\u4E3E\u62A5\u5C4F\u853D");
                    vector.addElement(GameUtils.text(146));
                    vector.addElement(GameUtils.text(147));
                    vector.addElement("\u53D1\u9001\u90AE\u4EF6");
                    vector.addElement(GameUtils.text(982));
                    vector.addElement(GameUtils.text(933));
                }
                break;
            }
            // If nothing qualified, no menu is pushed and the selection does nothing.
            if(vector.size() > 0)
            {
                String items[] = new String[vector.size()];
                vector.copyInto(items);
                ListWidget menu = new ListWidget((short)64, items);
                menu.setOffset((byte)0, (byte)1);
                menu.setListener(this);
                pushScreen(menu);
            }
            return;
        }
        if(action == 1)
        {
            // Closing the recent list allows movement again.
            canMove = true;
            recent.onShow();
            popScreen(false);
        }
    }

    /**
     * Handles the context menu built in handleRecentMenu. It works on RecentListScreen.instance and
     * its selected line, not on the menu's own data.
     */
    private void handleListMenu(ListWidget menu, int action)
    {
        if(action == 0)
        {
            String choice = menu.getSelection();
            if(choice == null)
            {
                return;
            }
            RecentListScreen recent = RecentListScreen.instance;
            if(recent == null)
            {
                return;
            }
            Unit2 player = DataLoader.localPlayer;
            if(player == null)
            {
                return;
            }
            String targetName = recent.getSelectedName();
            boolean isSelf = false;
            // If the selected name is null, this is false and isSelf stays false.
            if(player.name.equals(targetName))
            {
                isSelf = true;
            }
            // The menu is popped before acting, so screens pushed below end up above the recent
            // list. replaceScreen and clearScreens remove the recent list as well.
            popScreen(false);
            // This entry is handled before the line check because it does not need a selected
            // line.
            if(choice.equals(GameUtils.text(135)))
            {
                int mode = RecentListScreen.getCurrentTab();
                buildForm((short)mode, false, null);
                return;
            }
            ColoredLine line = recent.getSelectedItem();
            if(line == null)
            {
                return;
            }
            // GameUtils.text(101) and GameUtils.text(64) both fall to the else branch. It either refuses
            // the player's own name or opens screen 109 for the target.
            if(!choice.equals(GameUtils.text(101)) && !choice.equals(GameUtils.text(64)))
            {
                if(choice.equals(GameUtils.text(124)))
                {
                    String title = choice;
                    String text = "";
                    if(line.label != null && !"".equals(line.label))
                    {
                        title = line.label;
                    }
                    // The first character of the text is dropped. Text of length 0 or 1 shows as
                    // empty.
                    if(line.suffix != null && line.suffix.length() > 1)
                    {
                        text = line.suffix.substring(1);
                    }
                    if(line.getFirstChar() == 108)
                    {
                        String typeName = ColoredLine.symbolFor(108);
                        text = ColoredText.wrapColor(typeName, 0xffff00) + text;
                    }
                    showMessage(title, text, true);
                } else
                if(choice.equals(GameUtils.text(99)))
                {
                    handleChatInput(targetName);
                } else
                if(choice.equals(GameUtils.text(100)) || choice.equals("\u4E3E\u62A5\u5C4F\u853D"))
                {
                    handleWhisperInput(targetName);
                } else
                if(choice.equals(GameUtils.text(146)))
                {
                    openItemAction(line.level, (byte)0);
                } else
                if(choice.equals(GameUtils.text(147)))
                {
                    openItemAction(line.level, (byte)1);
                } else
                if("\u53D1\u9001\u90AE\u4EF6".equals(choice))
                {
                    MailComposePanel mailPanel = new MailComposePanel(DataLoader.localPlayer.id, DataLoader.localPlayer.name, GameRenderer.screenWidth, GameRenderer.screenHeight);
                    mailPanel.setOffset((byte)5, (byte)1);
                    mailPanel.setListener(this);
                    // replaceScreen clears the whole stack, including the recent list, before the
                    // mail panel opens. The recipient is filled in afterwards.
                    replaceScreen(mailPanel);
                    PetStats mail = mailPanel.getMail();
                    if(mail == null)
                    {
                        return;
                    }
                    mail.label = targetName;
                } else
                if(choice.equals(GameUtils.text(35)))
                {
                    showLinkList(line.getLinesLeft());
                } else
                if(choice.equals(GameUtils.text(30)))
                {
                    showLinkList(line.getLinesRight());
                } else
                if(choice.equals("\u52A0\u5165\u56FD\u5BB6"))
                {
                    appendLogLine(GameUtils.text(370) + line.getHeight());
                    removeItem(menu);
                } else
                if(GameUtils.text(982).equals(choice))
                {
                    openPetScreen(line.level, 0);
                } else
                if(choice.equals(GameUtils.text(933)))
                {
                    // The stack is cleared before the buy action starts.
                    clearScreens();
                    addBuyActionChecked(line.level);
                }
            } else
            if(isSelf)
            {
                showMessage(GameUtils.text(327), GameUtils.text(1027), true);
            } else
            {
                // Screen 109 reads the target name from lastMessage.
                lastMessage = targetName;
                buildForm((short)109, false, null);
            }
        } else
        if(action == 1)
        {
            popScreen(false);
        }
    }

    /**
     * Each element is a String[] holding an id at 0 and a name at 1. ids follows the positions in
     * vector, while names skips null pairs, so a null pair leaves 0 at its position in ids.
     */
    private void showLinkList(Vector vector)
    {
        if(vector == null)
        {
            return;
        }
        Vector names = new Vector();
        int ids[] = new int[vector.size()];
        for(int i1 = 0; i1 < vector.size(); i1++)
        {
            String pair[] = (String[])vector.elementAt(i1);
            if(pair == null)
            {
                continue;
            }
            names.addElement(pair[1]);
            ids[i1] = GameUtils.parseIntOr(pair[0], 0);
        }
        // A single name acts at once instead of showing a list. Ids up to 4000 go through the
        // debug-log command, and larger ids open character info with the whole ids array.
        if(names.size() == 1)
        {
            if(ids.length < 1)
            {
                return;
            }
            int id = ids[0];
            if(id <= 4000)
            {
                String command = "xinfo m " + id;
                DataLoader.sendCommand(command);
                startWaiting(false);
            } else
            {
                showStatusMessage(ids);
            }
        } else
        {
            String items[] = new String[names.size()];
            names.copyInto(items);
            ListWidget menu = new ListWidget((short)177, items);
            menu.setUserData(ids);
            menu.setOffset((byte)0, (byte)1);
            menu.setListener(this);
            pushScreen(menu);
        }
    }

    /**
     * Shows slots (roleType 0) or info (roleType 1) for a player. If that player is not the one
     * currently viewed, the role type is kept in actionType and a request is logged in its place.
     */
    private void openItemAction(int playerId, byte roleType)
    {
        if(DataLoader.leader == null || DataLoader.leader.id != playerId)
        {
            actionType = roleType;
            String request = DataLoader.buildTeamUrl(playerId);
            DataLoader.sendRequest(request);
            startWaiting(false);
        } else
        if(roleType == 0)
        {
            showRoleSlots(DataLoader.leader);
        } else
        if(roleType == 1)
        {
            showCharacterInfo(DataLoader.leader);
        }
    }

    /**
     * Entry 982 of a player (the recent list; GC.25 after a combined slot is cleared): the slot
     * list of that player (roleType 0 of openItemAction, list 173), with row index selected
     * when the list opens at once.
     */
    private void openPetScreen(int playerId, int index)
    {
        openItemAction(playerId, (byte)0);
        Screen top = peekScreen();
        if(top != null && top.type == 173)
        {
            ((ListView)top).selectedIndex = index;
        }
    }

    /**
     * Confirmation menu for a bonus. The menu is always popped. Cancel and the GameUtils.text(55)
     * entry change nothing.
     */
    private void handlePerkResult(ListWidget menu, int action)
    {
        popScreen(false);
        if(action == 1)
        {
            return;
        }
        String choice = menu.getSelection();
        if(GameUtils.text(55).equals(choice))
        {
            return;
        }
        if(GameUtils.text(54).equals(choice))
        {
            // menuId 66, 67 or 68 picks the log text. Any confirm resets bonusBase to 0, even for
            // other ids.
            if(menu.type == 66)
            {
                appendLogLine(GameUtils.text(360) + " " + bonusBase);
            } else
            if(menu.type == 67)
            {
                appendLogLine(GameUtils.text(361) + " " + bonusBase);
            } else
            if(menu.type == 68)
            {
                appendLogLine(GameUtils.text(362) + " " + bonusBase);
            }
            bonusBase = 0;
        }
    }

    /**
     * Returns false without showing a menu unless the monster sits in a cell of a type-2 map and
     * the player is not busy.
     */
    private boolean showMonsterMenu(Hero monster)
    {
        if(monster == null)
        {
            return false;
        }
        if(DataLoader.localPlayer.isChild())
        {
            return false;
        }
        TileMap map = DataLoader.currentMap;
        if(map == null)
        {
            return false;
        }
        if(TileMap.typeOf(map.kind) != 2)
        {
            return false;
        }
        Tile cell = map.findCell(monster.id);
        if(cell == null)
        {
            return false;
        }
        // playerGold holds a cell index here, and handleEntryMenu reads it back. Example:
        // blockIndex 3 gives toIndex(83, slotCount). The sum is cast to byte, so a blockIndex
        // above 47 wraps to a negative value.
        playerGold = Tile.toIndex((byte)(cell.type + 80), cell.level);
        Vector vector = new Vector();
        vector.addElement(new StringBuffer().append(GameUtils.text(930)).append(GameUtils.text(29)).toString());
        if(GameState.isSelfView())
        {
            vector.addElement(GameUtils.text(957));
        } else
        {
            vector.addElement(GameUtils.text(949));
        }
        vector.addElement(GameUtils.text(43));
        String items[] = new String[vector.size()];
        vector.copyInto(items);
        ListWidget menu = new ListWidget((short)156, items);
        menu.applyAltColors();
        // handleEntryMenu reads this cell back as the menu's user data.
        menu.setUserData(cell);
        menu.setOffset((byte)0, (byte)-1);
        menu.setListener(this);
        replaceScreen(menu);
        return true;
    }

    /**
     * Lists the occupants of the cell at x, y. Here playerGold holds the raw block index, and
     * handleCellAction combines it with the chosen slot.
     */
    private boolean showMapCellMenu(int x, int y)
    {
        if(DataLoader.localPlayer.isChild())
        {
            return false;
        }
        TileMap map = DataLoader.currentMap;
        if(map == null)
        {
            return false;
        }
        Tile cell = map.findNearbyTile(x, y);
        if(cell == null)
        {
            return false;
        }
        playerGold = cell.type;
        // One entry per slot in the cell, plus a closing entry at the end
        String items[] = new String[cell.level + 1];
        for(int slot = 0; slot < items.length; slot++)
        {
            if(slot == items.length - 1)
            {
                items[slot] = GameUtils.text(43);
                continue;
            }
            // Slots are 1-based in toIndex. Example: slotCount 3 gives 4 items, where slots 1 to 3
            // fill indices 0 to 2 and index 3 is the closing entry.
            Unit2 occupant = map.findObjectById(Tile.toIndex((byte)playerGold, (byte)(slot + 1)), false);
            if(occupant == null)
            {
                items[slot] = "--";
            } else
            {
                items[slot] = occupant.name;
            }
        }
        ListWidget menu = new ListWidget((short)58, items);
        menu.applyAltColors();
        menu.setOffset((byte)0, (byte)-1);
        menu.setListener(this);
        replaceScreen(menu);
        return true;
    }

    private void handleCellAction(Screen screen, int action)
    {
        ListWidget menu = (ListWidget)screen;
        if(action == 0)
        {
            byte slot;
            // The selection plus one equals itemCount only for the last entry, which just closes
            // the menu.
            if((slot = (byte)(menu.getSelectedIndex() + 1)) == menu.itemCount)
            {
                popScreen(false);
                return;
            }
            int cellIndex = Tile.toIndex((byte)playerGold, slot);
            // The menu is popped before loading, so a missing occupant leaves no menu open.
            popScreen(false);
            Hero monster;
            if((monster = DataLoader.currentMap.findObjectById(cellIndex, false)) == null)
            {
                return;
            }
            // When the data is not loaded yet, a request is logged and no battle starts. The
            // player has to choose again after the data arrives.
            if(monster.isPartial())
            {
                String request = DataLoader.buildNpcUrl(new short[]{
                    (short)cellIndex
                }, 16384);
                DataLoader.sendRequest(request);
                startWaiting(false);
                return;
            }
            Step.instance = Step.buildTree(monster);
        }
    }

    /**
     * Handles the menu from showMonsterMenu. Both gender-specific entry labels log the same path
     * request. Index 0 starts a battle with the occupant at the cell index that showMonsterMenu
     * stored in playerGold. showMapCellMenu overwrites that value.
     */
    private void handleEntryMenu(ListWidget menu, int action)
    {
        if(action == 0)
        {
            popScreen(false);
            Tile cell = (Tile)menu.getUserData();
            if(cell == null)
            {
                return;
            }
            String choice;
            if((choice = menu.getSelection()).equals(GameUtils.text(957)) || choice.equals(GameUtils.text(949)))
            {
                String request = GameState.buildHomeUrl((byte)3, DataLoader.mapId, cell.code);
                DataLoader.sendRequest(request);
                int requestCode = 105;
                startWaiting(false);
                return;
            }
            if(menu.getSelectedIndex() == 0)
            {
                TileMap map = DataLoader.currentMap;
                Hero monster;
                if((monster = map.findObjectById(playerGold, false)) == null)
                {
                    return;
                }
                if(monster.isPartial())
                {
                    String request = DataLoader.buildNpcUrl(new short[]{
                        (short)playerGold
                    }, 16384);
                    DataLoader.sendRequest(request);
                    int requestCode = 129;
                    startWaiting(false);
                    return;
                }
                Step.instance = Step.buildTree(monster);
            }
        }
    }

    private boolean isNotCurrent()
    {
        if(MainMidlet.display.getCurrent() != this)
        {
            return true;
        }
        return false;
    }

    /**
     * Only a return to this canvas drops the form and field references and resets effectType and
     * category. Switching to another displayable keeps them.
     */
    private void setDisplay(Displayable displayable)
    {
        MainMidlet.display.setCurrent(displayable);
        if(displayable == this)
        {
            GameRenderer.effectType = -1;
            dialogForm = null;
            dialogField = null;
            category = 0;
            activeForm = null;
            infoItem = null;
            channelForm = null;
            inputField = null;
            form = null;
            detailForm = null;
        }
    }

    /**
     * Row i of data becomes the cell at indexOf(base, i). Rows that are null, shorter than 2, or
     * start with 0 are skipped, and later rows keep their own positions. For example, if row 2 is
     * skipped, row 3 still maps to index 3.
     */
    public static void addCells(TileMap mapData, byte state, byte data[][])
    {
        if(mapData == null)
        {
            return;
        }
        if(data == null)
        {
            return;
        }
        byte base = TileMap.flagsOf(mapData.kind);
        for(int i1 = 0; i1 < data.length; i1++)
        {
            // data[i1][0] is the value passed first to Tile, and data[i1][1] is the third
            // argument.
            if(data[i1] == null || data[i1].length < 2 || data[i1][0] == 0)
            {
                continue;
            }
            byte index = TileMap.mixBytes(base, (byte)i1);
            Tile cell = new Tile(data[i1][0], state, data[i1][1], index);
            mapData.addTile(cell);
        }

    }

    /**
     * A null screen is ignored. The soft keys are refreshed after every push so they follow the
     * new top screen.
     */
    private void pushScreen(Screen screen)
    {
        if(screen == null)
        {
            return;
        } else
        {
            chatLines.addElement(screen);
            refreshCommands();
            return;
        }
    }

    /**
     * Every open screen is closed before the new one is pushed.
     */
    public final void replaceScreen(Screen screen)
    {
        clearScreens();
        pushScreen(screen);
    }

    private Screen peekScreen()
    {
        if(chatLines.isEmpty())
        {
            return null;
        } else
        {
            return (Screen)chatLines.lastElement();
        }
    }

    /**
     * Only clearScreens passes true. Other callers that need close call it themselves before
     * popping. removeElement drops the first matching entry, so a screen pushed twice is removed
     * from its lower position first.
     */
    private void popScreen(boolean close)
    {
        if(chatLines.isEmpty())
        {
            return;
        }
        Screen top;
        if((top = (Screen)chatLines.lastElement()) == null)
        {
            return;
        }
        if(close)
        {
            top.onShow();
        }
        chatLines.removeElement(top);
        refreshCommands();
    }

    private void popCurrentScreen()
    {
        popScreen(false);
    }

    public final void clearScreens()
    {
        // Pops and closes until the stack is empty, then clears the current monster and allows
        // movement again.
        for(; !chatLines.isEmpty(); popScreen(true)) { }
        GameState.currentGuild = null;
        canMove = true;
    }

    // Soft keys come from the top screen, or from the canvas defaults when no screen is open
    private void refreshCommands()
    {
        Screen top;
        if((top = peekScreen()) != null)
        {
            byte commandId = top.offsetX;
            Command menuleft = getCommand(commandId);
            commandId = top.offsetY;
            Command menuright = getCommand(commandId);
            setCommands(menuleft, menuright, false);
        } else
        {
            // With no screen open, pendingKey and actionState supply the command ids, and the
            // third argument marks the canvas defaults.
            Command menuleft = getCommand(pendingKey);
            Command menuright = getCommand(actionState);
            setCommands(menuleft, menuright, true);
        }
    }

    /**
     * Input form of the given type (Config.openForm): the OK command runs the checks of that type
     * in commandAction (category holds the type), the cancel command closes it. The three-argument
     * form closes the open screens first.
     */
    private void showForm(byte type, String title, String value)
    {
        showForm(type, title, value, null, null, true);
    }

    private void showForm(byte type, String title, String value, String value2, String value3, boolean closeFirst)
    {
        if(closeFirst)
        {
            clearScreens();
        }
        dialogForm = new Form("");
        category = type;
        switch(type)
        {
        case 1:
            dialogForm.setTitle(title);
            // MIDP constraint 0 is ANY and 2 is NUMERIC; the third argument is the maximum length.
            dialogField = new TextField(GameUtils.text(387), value, 8, 0);
            dialogForm.append(dialogField);
            dialogForm.append(GameUtils.text(1164));
            break;

        case 5:
        case 6:
        case 7:
            dialogForm.setTitle(title);
            // Forms 5, 6 and 7 differ only in the label text: 1086, 1087 and 1088.
            dialogField = new TextField(GameUtils.text(1086 + (type - 5)), value, 40, 2);
            dialogForm.append(dialogField);
            break;

        case 8:
            dialogForm.setTitle(title);
            dialogField = new TextField(title + GameUtils.text(388), value, 10, 2);
            dialogForm.append(dialogField);
            dialogForm.append(GameUtils.text(1265));
            break;

        case 9:
            dialogForm.setTitle(title);
            dialogField = new TextField(GameUtils.text(958), "", 20, 0);
            dialogForm.append(dialogField);
            break;

        case 51:
            dialogForm.setTitle(title);
            // The two fields are not kept in dialogField; commandAction reads them with
            // readFormValues.
            dialogForm.append(new TextField(GameUtils.text(1323), "", 10, 0));
            dialogForm.append(new TextField(GameUtils.text(1324), "", 10, 0));
            dialogForm.append(GameUtils.text(1325));
            break;

        case 52:
            dialogForm.setTitle(title);
            dialogField = new TextField(GameUtils.text(1326), "", 10, 0);
            dialogForm.append(dialogField);
            dialogForm.append(GameUtils.text(1335));
            break;

        case 53:
            dialogForm.setTitle(title);
            // The ranges appear only in the labels; the fields are just numeric, at most 10 characters.
            dialogForm.append(new TextField(GameUtils.text(397) + "(0-10)", value, 10, 2));
            dialogForm.append(new TextField(GameUtils.text(398) + "(0-100)", value2, 10, 2));
            dialogForm.append(new TextField(GameUtils.text(399) + "(0-100000)", value3, 10, 2));
            break;

        case 54:
            dialogForm.setTitle(title);
            dialogField = new TextField("", value, 40, 0);
            dialogForm.append(dialogField);
            break;

        case 55:
            dialogForm.setTitle(title);
            dialogField = new TextField("", value, 3, 2);
            dialogForm.append(dialogField);
            break;
        }
        // commandAction gets 65536 for OK and 65537 for cancel while this form is shown.
        dialogForm.addCommand(cmdOk);
        dialogForm.addCommand(cmdCancel2);
        dialogForm.setCommandListener(this);
        setDisplay(dialogForm);
    }

    /**
     * Pop-up menu fitted on screen (Config.createMenu); an auto height (-1) runs to the bottom
     * edge. Menu 59 replaces all open screens, every other menu is pushed on top of them.
     */
    private ListWidget createMenu(byte menuId, int x, int y, int width, int height, String items[])
    {
        int top = y;
        width += 12;
        if(width > GameRenderer.screenWidth)
        {
            width = GameRenderer.screenWidth;
        }
        if(x + width > GameRenderer.screenWidth - 4)
        {
            x = GameRenderer.screenWidth - width - 4;
        }
        if(height == -1)
        {
            height = GameRenderer.screenHeight - top - 5;
        }
        int minHeight = GameUtils.lineHeight * 3 + 10;
        // Only when the minimum applies is top recomputed.
        if(height < minHeight)
        {
            height = minHeight;
            top = GameRenderer.screenHeight - 5 - height;
        }
        ListWidget menu = new ListWidget(x, top, width, height, items, new Image[0]);
        menu.type = (short)menuId;
        menu.setOffset((byte)0, (byte)1);
        menu.setListener(this);
        if(menuId == 59)
        {
            replaceScreen(menu);
        } else
        {
            pushScreen(menu);
        }
        return menu;
    }

    // The main menu always sits at 5,5 and runs to the bottom of the screen.
    private ListWidget createMainMenu(int x, int y, int width, int height, String items[])
    {
        return createMenu((byte)59, 5, 5, width, -1, items);
    }

    private ListWidget createListMenu(int x, int y, int width, int height, String items[])
    {
        return createMenu((byte)60, x, y, width, -1, items);
    }

    private ListWidget createOptionMenu(int x, int y, int width, int height, String items[])
    {
        return createMenu((byte)61, x, y, width, -1, items);
    }
}
