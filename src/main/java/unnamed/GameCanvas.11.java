package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    public static int selectedItemIdx = 0;
    public static int selectedShopIdx = 0;
    private Form form = null;
    private static long lastFetchTime = 0L;
    private static Graphics graphics;
    private static int selectedIndex = 0;
    public static int itemPage = 0;
    public static int inventoryPage = 0;
    public static int statusPage = 0;
    public static BattleState catalog;
    public static short playerLevel;

    private void useItem(Item2 item, boolean deselect) {
        if(item != null) {
            // Items that need a target keep the current selection, because they go on to a text
            // form instead of being used at once.
            if(deselect && !item.needsTarget()) {
                this.resetSelection();
            }

            // Breaking out of this block lets the level check end the use without running any of
            // the steps after it.
            label181: {
                if(item.id == 47100) {
                    this.showFilteredItems(item, (byte)3);
                    this.showMessage(null, GameUtils.text(1363), true);
                } else {
                    if(!item.isUsable()) {
                        this.showMessage(GameUtils.text(327), GameUtils.text(319), true);
                    } else {
                        StringBuffer reason = new StringBuffer();
                        if(!item.meetsRequirements(DataLoader.localPlayer, reason)) {
                            this.showMessage(GameUtils.text(327), reason.toString(), true);
                        } else {
                            // The level gate applies only when the two skill ids match; the
                            // message is text 564, then the required level, then text 1141.
                            if(GameUtils.isRankCode((int)item.slotKind, (int)item.slotKind2)) {
                                Inventory inventory = DataLoader.getItemTable();
                                if(inventory.weight < item.slotValue2) {
                                    this.showMessage(GameUtils.text(327), (new StringBuffer()).append(GameUtils.text(564)).append(item.slotValue2).append(GameUtils.text(1141)).toString(), true);
                                    break label181;
                                }
                            }

                            // Item 46580 bypasses every prompt and payment check and submits
                            // selection 0 straight away.
                            if(item.id == 46580) {
                                this.resetSelection();
                                submitSelection(0, (byte)0);
                            } else {
                                String prompt;
                                int inputMode;
                                if(item.needsTarget()) {
                                    prompt = GameUtils.text(512);
                                    inputMode = 8;
                                    if(item.id == 46575) {
                                        prompt = (new StringBuffer()).append(prompt).append(GameUtils.text(808)).append(GameUtils.text(259)).toString();
                                        inputMode = 15;
                                    }

                                    this.showTextForm(item.displayName, prompt, "", inputMode, 0);
                                    this.setDisplay(this.form);
                                } else {
                                    boolean needsPayment;
                                    // Payment is required for items 46576 and 46577, and for any
                                    // item whose first or second skill id is 103, 104 or 109.
                                    if(item.id != 46576 && item.id != 46577) {
                                        if(item.slotKind == 103) {
                                            needsPayment = true;
                                        } else if(item.slotKind2 == 103) {
                                            needsPayment = true;
                                        } else if(item.slotKind == 104) {
                                            needsPayment = true;
                                        } else if(item.slotKind2 == 104) {
                                            needsPayment = true;
                                        } else if(item.slotKind == 109) {
                                            needsPayment = true;
                                        } else if(item.slotKind2 == 109) {
                                            needsPayment = true;
                                        } else {
                                            needsPayment = false;
                                        }
                                    } else {
                                        needsPayment = true;
                                    }

                                    if(needsPayment && !DataLoader.localPlayer.hasTwin()) {
                                        this.showMessage(GameUtils.text(327), GameUtils.text(1227), true);
                                    } else {
                                        // Item 46576 refreshes all state before its description is
                                        // built and the action is queued.
                                        if(item.id == 46576) {
                                            GameState.refreshAll();
                                        }

                                        String description;
                                        // An empty description means no message is shown further
                                        // down; the item is still queued and used.
                                        if(item.slotKind >= 85 && item.slotKind <= 90) {
                                            description = "";
                                        } else if(item.slotKind == 100) {
                                            description = "";
                                        } else if(item.id == 46576 || item.id == 46577 || item.id == 46570 || item.id == 46579) {
                                            description = "";
                                        } else {
                                            StringBuffer buffer = new StringBuffer();
                                            String effect;
                                            String firstEffect;
                                            if(item.slotKind == 97) {
                                                effect = Ability.formatEffect(item.slotKind2, item.slotValue2);
                                                buffer.append(effect);
                                                // 지속 시간 줄을 붙인 뒤 버퍼 전체를 다시 덧붙임
                                                StringBuilder durationLine = new StringBuilder();
                                                // The duration is passed to the formatter in
                                                // minutes, so a first skill level of 2 gives 120.
                                                StringBuffer withDuration = buffer.append(durationLine.append(GameUtils.text(469)).append(": ").append(GameUtils.formatDuration(item.slotValue * 60)).toString());
                                                buffer.append((new StringBuilder()).append("\n").append(withDuration).toString());
                                            }

                                            if(item.slotKind > 0) {
                                                firstEffect = Ability.formatEffect(item.slotKind, item.slotValue);
                                                if(firstEffect.length() != 0) {
                                                    buffer.append(firstEffect);
                                                    buffer.append("\n");
                                                }
                                            }

                                            if(item.slotKind2 > 0) {
                                                effect = Ability.formatEffect(item.slotKind2, item.slotValue2);
                                                if(effect.length() != 0) {
                                                    buffer.append(effect);
                                                    buffer.append("\n");
                                                }
                                            }

                                            // If no skill produced any text, a generic line is
                                            // shown instead of an empty message.
                                            if(buffer.length() == 0) {
                                                buffer.append(GameUtils.text(321));
                                            }

                                            description = buffer.toString();
                                        }

                                        // Items whose first skill is 109 or 111 are queued without
                                        // showing their description.
                                        if(description.length() > 0 && item.slotKind != 109 && item.slotKind != 111) {
                                            this.showMessage(GameUtils.text(327), description, true);
                                        }

                                        // The target id is narrowed to a byte, so only its low 8
                                        // bits are queued; for example, 200 becomes -56.
                                        Command2.queue.addElement(Command2.newTradeOp((byte)5, (byte)0, (byte)item.tier, DataLoader.localPlayer.id, item.id));
                                        // This writes flag 4 on every use: it is set only for
                                        // skill 83 and cleared for any other item.
                                        DataLoader.sendUpdateSimple(item.slotKind == 83, (byte)4);
                                        if(item.slotKind == 83) {
                                            this.resetSelection();
                                        }

                                        startWaiting(false);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private void onItemSelected(ListWidget list, int command) {
        // Only command 0 acts, and only when the row's data is an item. Deselect is passed as
        // true.
        if(command == 0) {
            Object data = list.getUserData();
            if(data != null && data instanceof Item2) {
                this.useItem((Item2)data, true);
            }
        }
    }

    private void showItemList() {
        Inventory inventory = DataLoader.getItemTable();
        if(inventory != null) {
            Vector labels = new Vector();
            Vector items = new Vector();
            // Only slots 20 through 49 inclusive are scanned, 30 in all. After the loop, slot is
            // reused to hold the number of usable items found.
            short slot = 20;

            while(true) {
                if(slot > 49) {
                    slot = (short)items.size();
                    break;
                }
                Item2 item = inventory.getItem(slot);
                if(item != null && item.isUsable()) {
                    StringBuffer label = new StringBuffer();
                    label.append(item.displayName).append(" x ").append(item.count);
                    // Labels and items are added together so that the same index in each list
                    // refers to the same item.
                    labels.addElement(label.toString());
                    items.addElement(item);
                }
                ++slot;
            }

            // When no usable item exists, a message is shown instead of an empty list.
            if(slot == 0) {
                this.showMessage(GameUtils.text(7), GameUtils.text(567), false);
            } else {
                String[] labelArray = new String[slot];
                labels.copyInto(labelArray);
                Item2[] itemArray = new Item2[slot];
                items.copyInto(itemArray);
                ListWidget list = new ListWidget(labelArray);
                list.type = 71;
                list.applyAltColors();
                list.setItemData(itemArray);
                list.setOffset((byte)0, (byte)1);
                list.setListener(this);
                this.pushScreen(list);
            }
        }
    }

    /** Ends the item choice: the item list and the menus under it close. */
    private void resetSelection() {
        clearScreens();
    }

    private static void showAlert(String text, Displayable next) {
        Alert alert = new Alert("", text, null, AlertType.INFO);
        // A timeout of -2 is Alert.FOREVER, so the alert stays until it is dismissed and the
        // display then moves to next.
        alert.setTimeout(-2);
        MainMidlet.display.setCurrent(alert, next);
    }

    public final Screen showMessage(String title, String text, boolean visible) {
        return this.createMessage(title, text, visible, false);
    }

    /**
     * Null or empty text shows nothing and returns null, as does a blocked dialog state, so
     * callers must allow a null result.
     */
    private Screen createMessage(String title, String text, boolean visible, boolean typed) {
        if(text != null && !"".equals(text)) {
            if(isChatVisible()) {
                return null;
            }
            Screen message;
            if(typed) {
                message = MessageBox.createWithType(2, title, text);
            } else {
                message = MessageBox.createDialog(title, text, false);
            }
            message.setVisible(visible);
            message.type = 15;
            ((MessageBox)message).showHint = true;
            message.setListener(this);
            message.setOffset((byte)0, (byte)1);
            this.pushScreen(message);
            return message;
        }
        return null;
    }

    /**
     * Unlike a message, a prompt is pushed hidden, and its byte type is widened to the screen's
     * short type.
     */
    private Screen showPrompt(byte type, String title, String text, boolean typed) {
        MessageBox prompt;
        if(typed) {
            prompt = MessageBox.createWithType(2, title, text);
        } else {
            prompt = MessageBox.createDialog(title, text, false);
        }

        prompt.setLayout(1);
        prompt.mode = 0;
        prompt.setVisible(false);
        prompt.type = (short)type;
        prompt.setListener(this);
        prompt.setOffset((byte)0, (byte)1);
        this.pushScreen(prompt);
        return prompt;
    }

    /**
     * Mode 1 shows the slot summary and mode 2 lists the tasks. Any other mode does nothing.
     */
    private void showTeamMenu(byte mode, SlotStatus status, Vector tasks) {
        if(mode == 1) {
            status.buildSummary();
            Screen summary = SlotMenu.createSourced(GameUtils.text(931), status);
            summary.setOffset((byte)0, (byte)1);
            summary.setListener(this);
            this.pushScreen(summary);
        } else if(mode == 2) {
            if(tasks != null && tasks.size() > 0) {
                SlotMenu slotMenu = SlotMenu.createSlotPage();
                // The task vector is stored in the shared static field before the slots are
                // started, and it stays there after this call.
                SlotMenu.entries = tasks;

                for(int i = 0; i < tasks.size(); ++i) {
                    TaskInfo task = (TaskInfo)tasks.elementAt(i);
                    if(task != null) {
                        int[] values = task.toArray();
                        // The loop index and the first two values are narrowed to bytes, so they
                        // wrap past 127.
                        SlotMenu.startSlot((byte)i, (byte)values[1], (byte)values[2], values[3]);
                    }
                }

                slotMenu.refresh();
                slotMenu.setOffset((byte)-1, (byte)1);
                slotMenu.setListener(this);
                this.pushScreen(slotMenu);
            } else {
                this.showMessage(GameUtils.text(7), GameUtils.text(1322), false);
            }
        }

    }

    private void showDetail(byte mode, UnitInfo monster) {
        if(mode == 1) {
            String className = "--";
            // A name index outside the names table shows "--" instead of throwing.
            if(monster.category >= 0 && monster.category < GameUtils.classNames.length) {
                className = GameUtils.classNames[monster.category];
            }

            int index = 0;
            // The array size must equal the number of assignments below: ten fixed fields, two
            // prefixed status lines, five text fields, nine stats and the notes make exactly 27.
            String[] labels = new String[27];
            GameUtils.text(381);
            String title = (new StringBuffer()).append(ColoredText.wrapColor(className, 65535)).append("  ").append(monster.name).append(" (").append(monster.unitId).append(")").toString();
            labels[index++] = monster.description;
            labels[index++] = (new StringBuffer()).append("").append(monster.level).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.rankB).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.weightValue).toString();
            labels[index++] = ColoredText.wrapColor(GameUtils.text(124), 255);
            labels[index++] = monster.getFormattedA();
            labels[index++] = monster.getFormattedB();
            labels[index++] = "--";
            labels[index++] = "--";
            labels[index++] = "--";
            // A bonus overwrites the three "--" placeholders at positions 7, 8 and 9, which are
            // the last three written just above.
            if(monster.hasBonus()) {
                labels[index - 3] = ColoredText.wrapColor(monster.subtitle, 16711680);
                labels[index - 2] = monster.describeBonus();
                labels[index - 1] = ColoredText.wrapColor(monster.tooltip, 16711680);
            }

            String prefix = ColoredText.wrapColor((new StringBuffer()).append("(").append(GameUtils.text(125)).append(")").toString(), 16711680);
            labels[index++] = (new StringBuffer()).append(prefix).append(monster.health).append("%").toString();
            labels[index++] = (new StringBuffer()).append(prefix).append(monster.describeStatus(false, false)).toString();
            labels[index++] = monster.extraA;
            labels[index++] = monster.extraB;
            labels[index++] = monster.extraC;
            labels[index++] = monster.extraD;
            labels[index++] = monster.extraE;
            labels[index++] = (new StringBuffer()).append("").append(monster.hitBonus).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.attack).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.defense).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.dodgeBonus).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.critBonus).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.guardBonus).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.speedBonus).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.spiritBonus).toString();
            labels[index++] = (new StringBuffer()).append("").append(monster.luckBonus).toString();
            labels[index++] = monster.note;
            Screen detail = SlotMenu.createWithLabels(labels, title, monster);
            detail.setOffset((byte)0, (byte)1);
            detail.setListener(this);
            this.pushScreen(detail);
        } else if(mode == 2) {
            SlotMenu sourceMenu = SlotMenu.createDefault();
            int count = monster.shapePoints.size();

            int[] source;
            for(int i = 0; i < count; ++i) {
                source = (int[])monster.shapePoints.elementAt(i);
                // Each source must hold at least four ints; the first three are narrowed to bytes.
                SlotMenu.startSlot((byte)source[0], (byte)source[1], (byte)source[2], source[3]);
            }

            SlotMenu.entries = monster.shapeParts;
            sourceMenu.refresh();
            sourceMenu.setOffset((byte)2, (byte)1);
            sourceMenu.setListener(this);
            this.pushScreen(sourceMenu);
        } else if(mode == 3) {
            // Mode 3 copies the status onto the monster bound to the open slot menu and reruns the
            // learn command. It returns silently when no menu or monster is bound.
            if(SlotMenu.instance == null) {
                return;
            }

            UnitInfo shown;
            if((shown = SlotMenu.instance.listener2) == null) {
                return;
            }

            shown.status = monster.status;
            this.handleLearnCommand(this.peekScreen(), 0);
        }

    }

    private void showOptionList(Vector mails) {
        // An empty list shows a message instead of an empty table.
        if(mails.size() == 0) {
            String title = GameUtils.text(327);
            String text = (new StringBuffer()).append(GameUtils.text(546)).append(GameUtils.text(900)).toString();
            this.showMessage(title, text, false);
        } else {
            int size = mails.size();
            String listTitle = GameUtils.text(900);
            String[] headers = new String[]{GameUtils.text(893), GameUtils.text(776), GameUtils.text(775)};
            String[][] rows = new String[size][headers.length];

            MailInfo mail;
            for(int i = 0; i < size; ++i) {
                mail = (MailInfo)mails.elementAt(i);
                if(mail != null) {
                    rows[i][0] = mail.sender;
                    String[] row;
                    if(DataLoader.localPlayer.id == mail.days) {
                        rows[i][1] = ColoredText.wrapColor(mail.content, 255);
                    } else {
                        rows[i][1] = mail.content;
                    }

                    rows[i][1] = mail.content;
                    if(mail.minutesLeft == mail.days) {
                        row = rows[i];
                        row[1] = (new StringBuffer()).append(row[1]).append(ColoredText.wrapColor((new StringBuffer()).append("(").append(GameUtils.text(271)).append(")").toString(), 16711680)).toString();
                    }

                    if(DataLoader.localPlayer.id == mail.hoursLeft) {
                        rows[i][2] = ColoredText.wrapColor(mail.receiver, 255);
                    } else {
                        rows[i][2] = mail.receiver;
                    }

                    String mark;
                    // Only one mark is added to the third column: the match mark first, then the
                    // flag-based mark for flagged values of 1 or other values.
                    if(mail.minutesLeft == mail.hoursLeft) {
                        row = rows[i];
                        mark = ColoredText.wrapColor((new StringBuffer()).append("(").append(GameUtils.text(271)).append(")").toString(), 16711680);
                        row[2] = (new StringBuffer()).append(row[2]).append(mark).toString();
                    } else if(mail.flagged == 1) {
                        row = rows[i];
                        mark = ColoredText.wrapColor((new StringBuffer()).append("(").append(GameUtils.text(407)).append(GameUtils.text(87)).append(")").toString(), 16711680);
                        row[2] = (new StringBuffer()).append(row[2]).append(mark).toString();
                    } else {
                        row = rows[i];
                        mark = ColoredText.wrapColor((new StringBuffer()).append("(").append(GameUtils.text(408)).append(GameUtils.text(87)).append(")").toString(), 16711680);
                        row[2] = (new StringBuffer()).append(row[2]).append(mark).toString();
                    }
                }
            }

            MailInfo[] mailArray = new MailInfo[size];
            mails.copyInto(mailArray);
            // The table fills the whole screen, and its rows stay in step with the mail array by
            // index.
            ListView listView = ListView.createTitled(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, listTitle, headers, rows);
            listView.setCompact(true);
            listView.items = mailArray;
            listView.type = 132;
            listView.setOffset((byte)0, (byte)1);
            listView.setListener(this);
            this.pushScreen(listView);
        }
    }

    private void showRequest(Purchase request) {
        if(request == null) {
            return;
        }
        if(!GameState.isValid(request.id)) {
            return;
        }
        if(request == null) {
            return;
        }

        // The request shows nothing unless its id is valid and both options and tags are non-empty
        // and the same length.
        if(request.options != null && request.options.length > 0) {
            if(request.tags != null && request.tags.length > 0) {
                if(request.options.length != request.tags.length) {
                    return;
                }

                int count;
                // Entry 0 is text 961 with value -1, and entry i maps to tag and option i-1, so 2
                // options give 3 entries.
                String[] choices = new String[count = request.options.length + 1];
                Integer[] values = new Integer[count];
                choices[0] = GameUtils.text(961);
                values[0] = new Integer(-1);

                for(int i = 1; i < count; ++i) {
                    choices[i] = request.tags[i - 1];
                    values[i] = new Integer(request.options[i - 1]);
                }

                ListWidget list = createDialog((short)164, new String[]{request.imageUrl}, choices, false, request, true);
                list.applyAltColors();
                list.setItemData(values);
            }
        }
    }
}
