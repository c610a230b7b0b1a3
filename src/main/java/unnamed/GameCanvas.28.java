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
            int sel = slotMenu.getSelectedIndex();
            byte type = slotMenu.getType();
            if(type == 1)
            {
                MonsterGroup group = slotMenu.group;
                // Set even when group is null. clearScreens sets it back to null.
                GameState.currentMonster = group;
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
                    groupId = group.id;
                    firstSetting = group.firstSetting;
                    secondSetting = group.secondSetting;
                    thirdSetting = group.thirdSetting;
                    singleSetting = group.singleSetting;
                    groupName = group.name;
                }
                switch(sel)
                {
                case 0:
                    ListView target = (ListView)slotMenu.getTarget();
                    if(target == null)
                    {
                        return;
                    }
                    int entry = target.getSelectedIndex();
                    String title = target.getSelection();
                    switch(entry)
                    {
                    case 4: // '\004'
                        ListWidget groupMenu = new ListWidget((short)118, Strings.groupMenu);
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
                        String label = Strings.get(5) + group.name;
                        // When the player already belongs to this group, the plain label replaces
                        // the prefixed group name.
                        if(GameState.player.groupId == group.id)
                        {
                            label = Strings.get(1192);
                        }
                        String prefix = "";
                        String resources = Strings.get(1179) + ":" + "\n" + Strings.formatResources(group.requiredFirst, group.requiredSecond, 0, ":", "\n", false);
                        String text;
                        if(group.isInitiator())
                        {
                            text = prefix + label + Format.fill(Strings.get(1193), ColoredText.wrap(group.targetName, 0xff0000)) + "\n";
                            text += resources;
                            if(group.isResolved())
                            {
                                text += ColoredText.wrap(Strings.get(5) + group.targetName + Strings.get(1194), 255);
                            } else
                            {
                                text += ColoredText.wrap(Strings.get(5) + group.targetName + Strings.get(1195), 0xffff00);
                            }
                        } else
                        {
                            text = prefix + ColoredText.wrap(group.targetName, 0xff0000) + Format.fill(Strings.get(1193), label);
                            text += resources;
                            if(group.isResolved())
                            {
                                text += ColoredText.wrap(label + Strings.get(1196) + Strings.get(1194), 255);
                            } else
                            if(GameState.player.isAllied(group.id))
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
                                String details = Strings.get(764) + ":" + ColoredText.wrap(group.targetName, 0xff0000) + "\n" + Strings.get(1198) + "\n" + Strings.get(397) + ":" + group.requiredFirst + "\n" + Strings.get(398) + ":" + group.requiredSecond + "\n" + Strings.get(1199) + ":" + "\n" + Strings.get(397) + ":" + ColoredText.wrap("" + group.currentFirst, firstColor) + "\n" + Strings.get(398) + ":" + ColoredText.wrap("" + group.currentSecond, secondColor) + "\n" + Strings.get(1200);
                                // An allied, unresolved group gets a prompt and returns here, so
                                // the message built above is never shown.
                                showPrompt((byte)126, title, details, true);
                                return;
                            } else
                            {
                                text += ColoredText.wrap(label + Strings.get(1195), 0xffff00);
                                if(group.pendingCount > 0)
                                {
                                    text += Strings.get(1197);
                                }
                            }
                        }
                        showMessage(title, text, true);
                        return;

                    case 10: // '\n'
                        // Editing is allowed only for a positive group id that equals the player's
                        // own group.
                        if(groupId <= 0 || groupId != GameState.player.groupId)
                        {
                            showMessage(Strings.get(328), Strings.get(1028), true);
                            return;
                        }
                        if(Strings.isRestricted())
                        {
                            showHelp();
                            return;
                        } else
                        {
                            // The setting is passed to the form as text, so a stored 0 appears as
                            // "0".
                            showForm((byte)55, groupName + "-" + Strings.get(507), "" + singleSetting, null, null, false);
                            return;
                        }

                    case 11: // '\013'
                        if(groupId <= 0 || groupId != GameState.player.groupId)
                        {
                            showMessage(Strings.get(328), Strings.get(1028), true);
                            return;
                        }
                        if(Strings.isRestricted())
                        {
                            showHelp();
                            return;
                        } else
                        {
                            showForm((byte)53, groupName + "-" + Strings.get(508), firstSetting + "", secondSetting + "", thirdSetting + "", false);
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
                    ListView target = (ListView)slotMenu.getTarget();
                    if(target != null)
                    {
                        String items[] = null;
                        // Special slots get a different option list from normal ones.
                        if(SlotMenu.isSpecial(target.getSelectedIndex()))
                        {
                            items = Strings.slotMenuSpecial;
                        } else
                        {
                            items = Strings.slotMenuNormal;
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
                ListView target = (ListView)slotMenu.getTarget();
                if(target != null)
                {
                    int slot = target.getSelectedIndex();
                    // Type 2 opens a menu only for special slots. The slot index is boxed as an
                    // Integer so it can ride along as user data.
                    if(SlotMenu.isSpecial(slot))
                    {
                        ListWidget slotActions = new ListWidget((short)152, Strings.slotActionMenu);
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
            slotMenu.close();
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
            boolean hasEntries = recent.getCount() > 0;
            String name = recent.getSelectedName();
            boolean hasName = false;
            if(name != null && !name.equals(""))
            {
                hasName = true;
            }
            // The mode is a character code. Only 't', 'g', 'd', 'a', 'm' and 'q' add entries
            // below.
            char mode = RecentListScreen.getMode();
            Vector vector = new Vector();
            if(hasEntries)
            {
                vector.addElement(Strings.get(124));
            }
            ColoredLine line = recent.getSelectedLine();
            if(line != null)
            {
                // The sender is focused even when no menu ends up being shown.
                GameState.focusPlayer(line.senderId);
                Vector links = line.getLinks();
                Vector extraLinks = line.getExtraLinks();
                int countryId = line.getCountryId();
                if(links.size() > 0)
                {
                    vector.addElement(Strings.get(35));
                }
                if(extraLinks.size() > 0)
                {
                    vector.addElement(Strings.get(30));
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
                    vector.addElement(Strings.get(64));
                }
                // Mode 'a' leaves out the Strings.get(135) entry and uses the literal label in
                // place of Strings.get(100). handleListMenu treats both the same way.
                if(mode != 97)
                {
                    vector.addElement(Strings.get(135));
                }
                if(hasEntries && hasName)
                {
                    vector.addElement(Strings.get(99));
                    if(mode == 97)
                    {
                        vector.addElement("\u4E3E\u62A5\u5C4F\u853D");
                    } else
                    {
                        vector.addElement(Strings.get(100));
                    }
                    vector.addElement(Strings.get(146));
                    vector.addElement(Strings.get(147));
                    vector.addElement("\u53D1\u9001\u90AE\u4EF6");
                    vector.addElement(Strings.get(982));
                    vector.addElement(Strings.get(933));
                }
                break;

            case 109: // 'm'
                if(hasEntries && hasName)
                {
                    vector.addElement(Strings.get(101));
                    vector.addElement(Strings.get(99));
                    vector.addElement(Strings.get(100));
                    vector.addElement(Strings.get(146));
                    vector.addElement(Strings.get(147));
                    vector.addElement("\u53D1\u9001\u90AE\u4EF6");
                    vector.addElement(Strings.get(982));
                    vector.addElement(Strings.get(933));
                }
                break;

            case 113: // 'q'
                if(hasEntries && hasName)
                {
                    vector.addElement(Strings.get(64));
                }
                vector.addElement(Strings.get(135));
                if(hasEntries && hasName)
                {
                    vector.addElement(Strings.get(99));
                    vector.addElement("\u4E3E\u62A5\u5C4F\u853D");
                    vector.addElement(Strings.get(146));
                    vector.addElement(Strings.get(147));
                    vector.addElement("\u53D1\u9001\u90AE\u4EF6");
                    vector.addElement(Strings.get(982));
                    vector.addElement(Strings.get(933));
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
            recent.close();
            popScreen(false);
        }
    }

    /**
     * Handles the context menu built in handleRecentMenu. It works on RecentListScreen.current and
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
            RecentListScreen recent = RecentListScreen.current;
            if(recent == null)
            {
                return;
            }
            Player3 player = GameState.player;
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
            if(choice.equals(Strings.get(135)))
            {
                int mode = RecentListScreen.getMode();
                showScreen((short)mode, false, null);
                return;
            }
            ColoredLine line = recent.getSelectedLine();
            if(line == null)
            {
                return;
            }
            // Strings.get(101) and Strings.get(64) both fall to the else branch. It either refuses
            // the player's own name or opens screen 109 for the target.
            if(!choice.equals(Strings.get(101)) && !choice.equals(Strings.get(64)))
            {
                if(choice.equals(Strings.get(124)))
                {
                    String title = choice;
                    String text = "";
                    if(line.title != null && !"".equals(line.title))
                    {
                        title = line.title;
                    }
                    // The first character of the text is dropped. Text of length 0 or 1 shows as
                    // empty.
                    if(line.text != null && line.text.length() > 1)
                    {
                        text = line.text.substring(1);
                    }
                    if(line.getType() == 108)
                    {
                        String typeName = ColoredLine.typeName(108);
                        text = ColoredText.wrap(typeName, 0xffff00) + text;
                    }
                    showMessage(title, text, true);
                } else
                if(choice.equals(Strings.get(99)))
                {
                    handleChatInput(targetName);
                } else
                if(choice.equals(Strings.get(100)) || choice.equals("\u4E3E\u62A5\u5C4F\u853D"))
                {
                    handleWhisperInput(targetName);
                } else
                if(choice.equals(Strings.get(146)))
                {
                    openItemAction(line.senderId, (byte)0);
                } else
                if(choice.equals(Strings.get(147)))
                {
                    openItemAction(line.senderId, (byte)1);
                } else
                if("\u53D1\u9001\u90AE\u4EF6".equals(choice))
                {
                    MailComposePanel mailPanel = new MailComposePanel(GameState.player.id, GameState.player.name, GameRenderer.viewWidth, GameRenderer.viewHeight);
                    mailPanel.setOffset((byte)5, (byte)1);
                    mailPanel.setListener(this);
                    // replaceScreen clears the whole stack, including the recent list, before the
                    // mail panel opens. The recipient is filled in afterwards.
                    replaceScreen(mailPanel);
                    MailData mail = mailPanel.getMail();
                    if(mail == null)
                    {
                        return;
                    }
                    mail.recipient = targetName;
                } else
                if(choice.equals(Strings.get(35)))
                {
                    showLinkList(line.getLinks());
                } else
                if(choice.equals(Strings.get(30)))
                {
                    showLinkList(line.getExtraLinks());
                } else
                if(choice.equals("\u52A0\u5165\u56FD\u5BB6"))
                {
                    appendLogLine(Strings.get(370) + line.getCountryId());
                    dismissMenu(menu);
                } else
                if(Strings.get(982).equals(choice))
                {
                    openPetScreen(line.senderId, 0);
                } else
                if(choice.equals(Strings.get(933)))
                {
                    // The stack is cleared before the buy action starts.
                    clearScreens();
                    addBuyActionChecked(line.senderId);
                }
            } else
            if(isSelf)
            {
                showMessage(Strings.get(327), Strings.get(1027), true);
            } else
            {
                // Screen 109 reads the target name from lastMessage.
                lastMessage = targetName;
                showScreen((short)109, false, null);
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
            ids[i1] = Strings.parseInt(pair[0], 0);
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
                GameState.debugLog(command);
                showStatusMessage(false);
            } else
            {
                showCharacterInfo(ids);
            }
        } else
        {
            String items[] = new String[names.size()];
            names.copyInto(items);
            ListWidget menu = new ListWidget((short)177, items);
            menu.setItemData(ids);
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
        if(GameState.viewedPlayer == null || GameState.viewedPlayer.id != playerId)
        {
            actionType = roleType;
            String request = GameState.nameOf(playerId);
            GameState.addLog(request);
            showStatusMessage(false);
        } else
        if(roleType == 0)
        {
            showRoleSlots(GameState.viewedPlayer);
        } else
        if(roleType == 1)
        {
            showPlayerInfo(GameState.viewedPlayer);
        }
    }

    /**
     * Confirmation menu for a bonus. The menu is always popped. Cancel and the Strings.get(55)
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
        if(Strings.get(55).equals(choice))
        {
            return;
        }
        if(Strings.get(54).equals(choice))
        {
            // menuId 66, 67 or 68 picks the log text. Any confirm resets bonusBase to 0, even for
            // other ids.
            if(menu.menuId == 66)
            {
                appendLogLine(Strings.get(360) + " " + bonusBase);
            } else
            if(menu.menuId == 67)
            {
                appendLogLine(Strings.get(361) + " " + bonusBase);
            } else
            if(menu.menuId == 68)
            {
                appendLogLine(Strings.get(362) + " " + bonusBase);
            }
            bonusBase = 0;
        }
    }

    /**
     * Returns false without showing a menu unless the monster sits in a cell of a type-2 map and
     * the player is not busy.
     */
    private boolean showMonsterMenu(Monster monster)
    {
        if(monster == null)
        {
            return false;
        }
        if(GameState.player.isBusy())
        {
            return false;
        }
        MapData map = GameState.mapData;
        if(map == null)
        {
            return false;
        }
        if(MapData.typeOf(map.mapCode) != 2)
        {
            return false;
        }
        MapCell cell = map.findCell(monster.id);
        if(cell == null)
        {
            return false;
        }
        // playerGold holds a cell index here, and handleEntryMenu reads it back. Example:
        // blockIndex 3 gives toIndex(83, slotCount). The sum is cast to byte, so a blockIndex
        // above 47 wraps to a negative value.
        playerGold = MapCell.toIndex((byte)(cell.blockIndex + 80), cell.slotCount);
        Vector vector = new Vector();
        vector.addElement(new StringBuffer().append(Strings.get(930)).append(Strings.get(29)).toString());
        if(GameState.isFemale())
        {
            vector.addElement(Strings.get(957));
        } else
        {
            vector.addElement(Strings.get(949));
        }
        vector.addElement(Strings.get(43));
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
        if(GameState.player.isBusy())
        {
            return false;
        }
        MapData map = GameState.mapData;
        if(map == null)
        {
            return false;
        }
        MapCell cell = map.findCellAt(x, y);
        if(cell == null)
        {
            return false;
        }
        playerGold = cell.blockIndex;
        // One entry per slot in the cell, plus a closing entry at the end
        String items[] = new String[cell.slotCount + 1];
        for(int slot = 0; slot < items.length; slot++)
        {
            if(slot == items.length - 1)
            {
                items[slot] = Strings.get(43);
                continue;
            }
            // Slots are 1-based in toIndex. Example: slotCount 3 gives 4 items, where slots 1 to 3
            // fill indices 0 to 2 and index 3 is the closing entry.
            Player3 occupant = map.loadCell(MapCell.toIndex((byte)playerGold, (byte)(slot + 1)), false);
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
            int cellIndex = MapCell.toIndex((byte)playerGold, slot);
            // The menu is popped before loading, so a missing occupant leaves no menu open.
            popScreen(false);
            Monster monster;
            if((monster = GameState.mapData.loadCell(cellIndex, false)) == null)
            {
                return;
            }
            // When the data is not loaded yet, a request is logged and no battle starts. The
            // player has to choose again after the data arrives.
            if(monster.needsLoad())
            {
                String request = GameState.formatIds(new short[]{
                    (short)cellIndex
                }, 16384);
                GameState.addLog(request);
                showStatusMessage(false);
                return;
            }
            BattleHolder.current = BattleHolder.create(monster);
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
            MapCell cell = (MapCell)menu.getUserData();
            if(cell == null)
            {
                return;
            }
            String choice;
            if((choice = menu.getSelection()).equals(Strings.get(957)) || choice.equals(Strings.get(949)))
            {
                String request = GameState.buildPath((byte)3, GameState.currentArea, cell.entryId);
                GameState.addLog(request);
                int requestCode = 105;
                showStatusMessage(false);
                return;
            }
            if(menu.getSelectedIndex() == 0)
            {
                MapData map = GameState.mapData;
                Monster monster;
                if((monster = map.loadCell(playerGold, false)) == null)
                {
                    return;
                }
                if(monster.needsLoad())
                {
                    String request = GameState.formatIds(new short[]{
                        (short)playerGold
                    }, 16384);
                    GameState.addLog(request);
                    int requestCode = 129;
                    showStatusMessage(false);
                    return;
                }
                BattleHolder.current = BattleHolder.create(monster);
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
    public static void addCells(MapData mapData, byte state, byte data[][])
    {
        if(mapData == null)
        {
            return;
        }
        if(data == null)
        {
            return;
        }
        byte base = MapData.baseOf(mapData.mapCode);
        for(int i1 = 0; i1 < data.length; i1++)
        {
            // data[i1][0] is the value passed first to MapCell, and data[i1][1] is the third
            // argument.
            if(data[i1] == null || data[i1].length < 2 || data[i1][0] == 0)
            {
                continue;
            }
            byte index = MapData.indexOf(base, (byte)i1);
            MapCell cell = new MapCell(data[i1][0], state, data[i1][1], index);
            mapData.addCell(cell);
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
            top.close();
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
        GameState.currentMonster = null;
        canMove = true;
    }

    // Soft keys come from the top screen, or from the canvas defaults when no screen is open
    private void refreshCommands()
    {
        Screen top;
        if((top = peekScreen()) != null)
        {
            byte commandId = top.leftCommand;
            Command menuleft = getCommand(commandId);
            commandId = top.rightCommand;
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
}
