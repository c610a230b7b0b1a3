/*
 * Shows the skills of a MonsterModel as a scrollable list split under three category headers, and
 * runs the menu, detail box and confirmation popup that open from the selected skill. init
 * flattens the skill array into three parallel row arrays, with the header positions kept in
 * fixedRows. paint draws those rows, and handleKey moves a cursor over them while stepping past
 * headers. Keys go first to an open popup, then to an open menu, and only then to list navigation.
 * visibleRows is set while painting, so scrolling needs at least one paint before navigation keys
 * arrive.
 */
package app.ui;

import game.GameWorld;
import game.HudRenderer;
import game.Log;
import game.MonsterModel;
import game.PlayerInfo;
import game.Skill;
import game.StyledText;
import javax.microedition.lcdui.Graphics;

/**
 * Expects kind 6 or 7. Kind 6 opens a command menu on a skill, and kind 7 opens a detail box
 * listing level, requirements and player attributes.
 */
public final class SkillLayer extends ProgressTracker {
    
    /**
     * Height kept free at the bottom of the layer for the command panel; the list ends above it.
     */
    private static final int HEADER_HEIGHT = HudRenderer.commandPanelHeight;
    /**
     * Smallest row pitch, the font height minus 2; drawSkillList fits as many rows of this height
     * as it can, then stretches them evenly.
     */
    private static final int ROW_HEIGHT = Log.fontHeight + 2 - 4;
    
    private MonsterModel model;
    private String message;
    
    /**
     * Layer size from the constructor; all layout in paint is relative to these two values.
     */
    private int width4;
    private int height3;
    public Skill[] skills;
    /**
     * Parallel per-row arrays of length count+3. labels holds header or skill titles, costs holds
     * -1 for an enabled skill or else its level, and skillIndices maps a row back to its position
     * in skills.
     */
    private String[] labels;
    private int[] costs;
    
    private int[] skillIndices;
    /**
     * Selected row; it starts at 1, just below the first header, and the key and init logic keep
     * it off header rows.
     */
    private int cursor = 1;
    private int scrollTop;
    
    private int rowCount;
    /**
     * Number of rows that fit on screen, written by drawSkillList on each paint and read by the
     * scroll logic in handleKey.
     */
    private int visibleRows;
    // rows holding the category headers
    private int[] fixedRows = new int[3];
    
    /**
     * Setting either window to null closes it; popup is the confirmation shown over menu.
     */
    public ListWindow menu;
    public ListWindow popup;
    
    /** Creates a new instance of SkillLayer */
    public SkillLayer(byte type, MonsterModel monster, Skill[] skillList, int width, int height) {
        super(type);
        // An unexpected type is only logged, and construction goes on.
        if (type != 6 && type != 7) {
            Log.d("SkillLayer, layer type is wrong, type=:" + type);
        }
        this.model = monster;
        if (skillList == null) {
            skills = PlayerInfo.globalSlots;
        } else {
            this.skills = skillList;
        }
        
        this.width4 = width;
        this.height3 = height;
        
        // Builds the row arrays at once so the first paint has labels to draw.
        init();
    }
    
    public final void reset() {
        GameWorld.shopSkillList = null;
    }
    
    public final void paint(Graphics g, int frames, int ticks) {
        // With no model, only a centred placeholder is drawn; anchor 33 is HCENTER|BOTTOM.
        HudRenderer.clearToColor(g, 0x604B48);
        if (model == null) {
            g.setColor(0xFFFFFF);
            g.drawString("--", width4>>1, height3>>1, 33);
            return;
        }
        // Title strip 25 pixels high holding the model name, text 271 in blue, and attribute 78 in
        // red.
        int skillNameHeight = 25;
        HudRenderer.drawPanel(g, null, 0, 0, width4, skillNameHeight, 1);
        StyledText skillName = StyledText.parse(new StringBuffer()
                .append(model.name).append(" ")
                .append(StyledText.colorTag(Log.text(271), 0xff))
                .append(StyledText.colorTag(model.getAttribute((byte) 78)+"", 0xFF0000))
                .toString());
        
        g.setColor(0x876C53);
        skillName.draw(g, width4>>1, ((skillNameHeight+Log.fontHeight)>>1) + 2, 33);
        
        // The list fills the space between the title strip and the bottom panel, so its top works
        // out to skillNameHeight. For example, height 320 and a panel of 40 give viewHeight 255
        // starting at y 25.
        int viewHeight = height3 - skillNameHeight - HEADER_HEIGHT;
        drawSkillList(g, 0, height3-viewHeight-HEADER_HEIGHT, width4, viewHeight, cursor, scrollTop);
        
        // Only one overlay is drawn, and the popup wins over the menu.
        if (popup != null) {
            popup.paint(g);
        } else if (menu != null) {
            menu.paint(g);
        }
    }
    
    private void drawSkillList(Graphics g, int x, int y, int w, int h,
            int cursor, int scrollX) {
        // Nothing is drawn until init has built the row arrays.
        if (labels == null) {
            return;
        }
        if (costs == null) {
            return;
        }

        int count = labels.length;
        
        // Example: h 255 with ROW_HEIGHT 14 gives (253)/14 = 18 rows, and rowHeight is 255/18 =
        // 14. The 3 spare pixels put the first row 1 pixel lower through block_y.
        int maxCount = (h - 2)/ROW_HEIGHT;
        visibleRows = maxCount;
        int rowHeight = h/maxCount;
        
        int block_y = y + ((h-rowHeight*maxCount)>>1);
        for (int blockIndex = 0; blockIndex < maxCount; ++blockIndex) {
            int row = scrollX + blockIndex;
            // Colour precedence is header over cursor over the alternating stripe.
            g.setColor((blockIndex&1)==0 ? 0xFEF8B6 : 0xDBDEA3);
            
            if (cursor==row) {
                g.setColor(0xFFCE4B);
            }

            if (row==fixedRows[0] || row==fixedRows[1] || row==fixedRows[2]) {
                g.setColor(0x949762);
            }
            
            g.fillRect(x+1, block_y + rowHeight*blockIndex+1, w-2, rowHeight);
            // Window slots past the last row are filled but left without text.
            if (scrollX + blockIndex < labels.length) {
                if (row==fixedRows[0] || row==fixedRows[1] || row==fixedRows[2]) {
                    g.setColor(0xFFEDAE);
                    g.drawString(labels[scrollX + blockIndex], x + 10, block_y + rowHeight*blockIndex, 20);
                } else if (labels[row] != null) {
                    g.setColor(0x604B48);
                    int actionPointX = 0;
                    int actionPointY = block_y + rowHeight*blockIndex;
                    // Anchor 20 is TOP|LEFT; the cost text uses 24, TOP|RIGHT, so it ends 15
                    // pixels before the right edge.
                    int labelAnchor = 20;
                    g.drawString(labels[row], actionPointX + 10, actionPointY, labelAnchor);
                    StringBuffer descBuilder = new StringBuffer();
                    // Enabled skills carry cost -1, so they show text 272, as does level 0. In
                    // kind 7, level 1 shows text 273, and any other level shows the number
                    // followed by text 274.
                    if (costs[row] <= 0) {
                        descBuilder.append("(").append(Log.text(272)).append(")");
                        g.drawString(descBuilder.toString(), actionPointX+w-15, actionPointY, 24);
                    } else if (kind == 7 && costs[row] == 1) {
                        descBuilder.append("(").append(Log.text(273)).append(")");
                        g.drawString(descBuilder.toString(), actionPointX+w-15, actionPointY, 24);
                    } else {
                        descBuilder.append("(").append(costs[row])
                                .append(Log.text(274)).append(")");
                        g.drawString(descBuilder.toString(), actionPointX+w-15, actionPointY, 24);
                    }
                }
            }
        }

        int rightMargin = 12;
        // The gauge gets the scroll offset, the cursor's position within the window, the window
        // size and the total row count.
        HudRenderer.drawVerticalGauge(g, x + w - rightMargin, block_y, 10,
                rowHeight*maxCount,
                scrollX, cursor - scrollX,
                visibleRows, count,
                HudRenderer.scrollIcon, 0xFFF29B, 0x004C53);
        
        // A down arrow appears only while rows remain below the window.
        if (scrollX + maxCount < count) {
            HudRenderer.drawArrowButton(g, x + (w>>1), block_y+h, 17, 3);
        }
    }
    
    public final String getTitle() {
        // Holds the menu entry last confirmed in handleKey, which is stored before notifyAction
        // fires.
        return message;
    }
    
    public final Skill getSelectedSkill() {
        // Maps the cursor row through skillIndices to the skills array; any row outside the arrays
        // yields null.
        if (skills == null || skillIndices == null) {
            return null;
        }
        if (fixedRows == null) {
            return null;
        }
        if (cursor >= 0 && cursor < this.skillIndices.length) {
            int index = skillIndices[cursor];
            if (index >= 0 && index < skills.length) {
                return skills[index];
            } else {
                Log.d("SkillLayer getSelectSkill, index out of bound:" + index);
                return null;
            }
        } else {
            return null;
        }
    }
    
    public final void handleKey(int key, int rowId) {
        // While a popup is open it takes every key. Entry 1 or the close key dismisses it, and any
        // other confirmed entry raises action 0.
        if (popup != null) {
            if (key==65537) {
                popup = null;
            } else if (key == 65536
                    || key==53) {
                if (popup.getSelectedIndex() == 1) {
                    popup = null;
                } else {
                    notifyAction(0);
                }
            } else {
                popup.handleKey(key, rowId);
            }
            return;
        } else if (menu != null) {
            if (key == 65537) {
                menu = null;
                return;
            } else if (key == 65536 || key==53) {
                // The chosen text is compared against known entries: text 47 just closes the menu,
                // text 64 asks for confirmation, and anything else is passed on through
                // notifyAction.
                message = menu.getTitle();
                if (Log.text(47).equals(message)) {
                    menu = null;
                } else if (Log.text(64).equals(message)) {
                    Skill skill = this.getSelectedSkill();
                    if (skill == null) {
                        return;
                    }
                    // The confirmation shows the cost that skill.costFor reports for the current
                    // player.
                    int cost = skill.costFor(GameWorld.player);
                    String description = new StringBuffer().append(Log.text(280))
                            .append(cost).append(Log.text(281)).toString();
                    // A 60-pixel text box at centerY-55, with the confirm commands placed 5 pixels
                    // below it.
                    int top = HudRenderer.centerY - 55;
                    popup = new ListWindow(-1, top + 60 + 5, -1, -1,
                            Log.confirmCommands, null,
                            -1, top, -1, 60,
                            new String[] { description },
                            null);
                } else {
                    notifyAction(0);
                }
                return;
            } else {
                menu.handleKey(key, rowId);
                return;
            }
        }
        // 53, 50 and 56 are the MIDP key codes for keypad 5, 2 and 8.
        switch (key) {
            case 53:
                Skill skill = getSelectedSkill();
                if (skill == null) {
                    break;
                }

                if (this.kind == 6) {
                    this.menu = new ListWindow(-1,  -1, 100, -1, this.getPlayerSkillMenu(skill));
                } else if (this.kind == 7) {
                    String description = "";
                    int level = skill.level;
                    description = description + skill.title;
                    // A skill at level 0 or below shows only its title and text 282.
                    if (level <= 0) {
                        description = description + "\n" + Log.text(282);
                    } else {
                        description = description + " "
                                + "(" + toLevelStat(skill) + ")" + "\n";
                        description = description + toOwnerTypeStat(skill);
                        // Requirement lines are trimmed so the block ends without a stray blank
                        // line before the newline added here.
                        description = description + statsDescription(skill).trim() + "\n";
                        if (GameWorld.player != null) {
                            // Appends player attributes 78, 15, 16 and 17, each under its own
                            // label.
                            description = description + Log.text(283) + GameWorld.player.getAttribute((byte) 78) + "\n";
                            description = description + Log.text(284) + GameWorld.player.getAttribute((byte) 15) + "\n";
                            description = description + Log.text(285) + GameWorld.player.getAttribute((byte) 16) + "\n";
                            description = description + Log.text(286) + GameWorld.player.getAttribute((byte) 17) + "\n";
                        } else {
                            description = description + "...";
                        }
                    }
                    
                    // Detail box 130 pixels high at centerY-90, with the shop commands 5 pixels
                    // below it.
                    int top = HudRenderer.centerY - 90;
                    this.menu = new ListWindow(-1, top + 130 + 5, -1, -1,
                            getSkillShopMenu(skill),
                            null,
                            -1, top, -1, 130,
                            new String[] { description },
                            null);
                    if (menu != null) {
                        // The detail text is shown as one fixed block with scrolling turned off.
                        this.menu.scrolling = false;
                    }
                }
                break;
            case 50:
            // rowCount 4 means three headers and one skill, so there is nowhere else for the
            // cursor to go.
            if (rowCount == 4) {
                break;
            }
                do {
                    // move up, skipping header rows and wrapping to the bottom
                    --this.cursor;
                    // Header rows are stepped over, including a second adjacent header from an
                    // empty category.
                    while (isFixedRow(this.cursor)) {
                        --this.cursor;
                    }
                    // Example: with 9 rows, headers at 0, 3 and 5, and 5 visible rows, moving up
                    // from row 1 passes header 0 to -1. It wraps to row 8, and scrollTop becomes
                    // 4.
                    if (this.cursor < 0) {
                        this.cursor = this.rowCount - 1;
                        // Checked twice because one or two trailing categories may be empty, which
                        // leaves headers in the last rows.
                        if (isFixedRow(this.cursor)) {
                            --this.cursor;
                        }
                        if (isFixedRow(this.cursor)) {
                            --this.cursor;
                        }
                        // Shows the final page when wrapping to the bottom, clamped at 0 when all
                        // rows fit.
                        this.scrollTop = (this.rowCount - this.visibleRows < 0 ? 0 : this.rowCount - this.visibleRows );
                    }
                    if (this.cursor < this.scrollTop) {
                        this.scrollTop = this.cursor;
                    }
                } while (false);
                break;
            case 56:
                if (rowCount == 4) {
                    break;
                }
                do {
                    // move down, skipping header rows and wrapping to the top
                    ++this.cursor;
                    while (isFixedRow(this.cursor)) {
                        ++this.cursor;
                    }
                    if (this.cursor >= this.rowCount) {
                        // Wrapping to the top starts at row 1; up to two more headers from empty
                        // leading categories are skipped.
                        this.cursor = 1;
                        if (isFixedRow(this.cursor)) {
                            ++this.cursor;
                        }
                        if (isFixedRow(this.cursor)) {
                            ++this.cursor;
                        }
                        this.scrollTop = 0;
                    }
                    // Scrolling moves just far enough to make the cursor row the last visible row.
                    if (this.cursor >= this.scrollTop + this.visibleRows) {
                        // Example: with 5 visible rows and scrollTop 0, moving to row 6 sets
                        // scrollTop to 2.
                        this.scrollTop = this.cursor - this.visibleRows + 1;
                    }
                    break;
                } while (false);
                break;
            case 65537:
                // Outside any overlay, the close key clears the shared shop list and reports the
                // change.
                GameWorld.shopSkillList = null;
                notifyChanged();
                break;
            default:
                break;
        } // switch
    }
    
    /**
     * Header rows are the three stored positions; indices outside the list never match them.
     */
    private boolean isFixedRow(int row) {
        if (row == fixedRows[0]) {
            return true;
        } else if (row == fixedRows[1]) {
            return true;
        } else if (row == fixedRows[2]) {
            return true;
        }
        return false;
    }
    
    public final void refresh() {
        
    }

    /**
     * rowid enters as the category's header row and leaves as the row after its last skill, which
     * is the next header's position. Skills keep their array order, and null entries are skipped.
     */
    private int addSkills(int rowid, byte category) {
        rowid++;
        for (byte index = 0; index < skills.length; ++index) {
            Skill skill = skills[index];
            if (skill == null) {
                continue;
            }
            if (skill.category != category) {
                continue;
            }
            labels[rowid] = skill.title;
            if (kind == 6) {
                // In kind 6, the skill whose serial equals the model's chatLevel gets text 288
                // appended to its label.
                if (model != null && model.chatLevel == skill.serial) {
                    labels[rowid] = labels[rowid] +
                            "("+Log.text(288)+")";
                }
            }
            costs[rowid] = (skill.enabled ? -1 : skill.level);
            skillIndices[rowid] = index;
            ++rowid;
        }
        return rowid;
    }
    
    public final void setSkills(Skill[] skillList) {
        this.skills = skillList;
        init();
    }
    
    public final void init() {
        if (this.skills == null) {
            Log.d("init skill layer, skillList is null");
            return;
        }
        // The header positions are computed from these counts, so the layout relies on
        // countSlotsOfType agreeing with skill.category for types 1 and 3.
        byte count = PlayerInfo.countSlots(this.skills);
        byte localCount = PlayerInfo.countSlotsOfType(this.skills, (byte)1);
        byte passiveCount = PlayerInfo.countSlotsOfType(this.skills, (byte)3);
        
        this.labels = new String[count+3];
        this.costs = new int[count+3];
        
        this.skillIndices = new int[count+3];
        
        this.rowCount = labels.length;
        // Example: 2 skills of type 1, 1 of type 3 and 3 of type 2 give 9 rows, with headers at 0,
        // 3 and 5 and skills at 1-2, 4 and 6-8.
        this.fixedRows = new int[] { 0, localCount + 1, localCount + passiveCount + 2 };
        
        this.labels[fixedRows[0]] = Skill.LABELS[1];
        this.labels[fixedRows[1]] = Skill.LABELS[3];
        this.labels[fixedRows[2]] = Skill.LABELS[2];
        
        // Each call continues from the row where the previous category ended, in the order 1, 3, 2
        // to match the header labels.
        addSkills(addSkills(addSkills(0, (byte) 1), (byte) 3), (byte) 2);
        // Moves the cursor past up to two headers in case it landed on one after a rebuild.
        if (isFixedRow(this.cursor)) {
            ++cursor;
        }
        if (isFixedRow(this.cursor)) {
            ++cursor;
        }
    }
    
    private String toLevelStat(Skill skill) {
        // Level followed by text 274, plus the owner-type name and text 14 when ownerType is
        // positive.
        String stat = "" + skill.level + Log.text(274) + "";
        if (skill.ownerType > 0) {
            stat = stat + " " + Log.text(Log.ownerTypeTextIds[skill.ownerType]) + Log.text(14);
        }
        return stat;
    }
    
    private String toOwnerTypeStat(Skill skill) {
        StringBuffer stat = new StringBuffer();
        // Produces one line with text 287 and the owner level, or an empty string when the level
        // is not positive.
        if (skill.ownerLevel > 0) {
            stat.append(Log.text(287));
            stat.append(skill.ownerLevel);
        }
        if (stat.length() > 0) {
            stat.append("\n");
        }
        return stat.toString();
    }
    
    private String statsDescription(Skill skill) {
        if (skill == null) {
            return "";
        }
        boolean meets = skill.meetsRequirements(GameWorld.player);
        int[] stats = skill.getRequirements((PlayerInfo) GameWorld.player);
        // Requirements need at least four entries; otherwise nothing is listed.
        if (stats == null || stats.length < 4) {
            return "";
        }
        StringBuffer text = new StringBuffer();
        // Unmet requirements are flagged first with text 275, then each positive requirement is
        // listed under labels 276 to 279.
        if (!meets) {
            text.append(Log.text(275));
            text.append("\n");
        }
        if (stats[0] > 0) {
            text.append(Log.text(276));
            text.append(stats[0]);
            text.append("\n");
        }
        if (stats[1] > 0) {
            text.append(Log.text(277));
            text.append(stats[1]);
            text.append("\n");
        }
        if (stats[2] > 0) {
            text.append(Log.text(278));
            text.append(stats[2]);
            text.append("\n");
        }
        if (stats[3] > 0) {
            text.append(Log.text(279));
            text.append(stats[3]);
            text.append("\n");
        }
        return text.toString();
    }
    
    private String[] getSkillShopMenu(Skill skill) {
        if (skill == null) {
            Log.d("getSkillShopMenu, null skill");
            return null;
        }
        String[] menu = null;
        // A skill that is not enabled gets the extra entry text 52 between the close and back
        // entries.
        if (skill.enabled) {
            menu = new String[] {
                Log.text(47),
                Log.text(46),
            };
        } else {
            menu = new String[] {
                Log.text(47),
                Log.text(52),
                Log.text(46),
            };
        }
        return menu;
    }
    
    private String[] getPlayerSkillMenu(Skill skill) {
        if (skill == null) {
            Log.d("getPlayerSkillMenu(), skill is null");
            return null;
        }
        // Skills outside category 2 share the fixed basic menu, and only category 2 depends on the
        // model.
        if (skill.category != 2) {
            return Log.basicSkillMenu;
        }
        if (this.model == null) {
            Log.d("getPlayerSkillMenu(), model is null");
            return null;
        }
        
        String[] menu = null;
        // The skill matching chatLevel offers text 115. Any other skill offers text 114 and text
        // 64, and handleKey turns text 64 into a confirmation popup.
        if (model.chatLevel == skill.serial) {
            menu = new String[] {
                Log.text(47),
                Log.text(46),
                Log.text(115),
            };
        } else {
            menu = new String[] {
                Log.text(47),
                Log.text(46),
                Log.text(114),
                Log.text(64),
            };
        }
        return menu;
    }
}
