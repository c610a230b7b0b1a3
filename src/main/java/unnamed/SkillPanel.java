/*
 * Shows a hero's abilities as a scrolling list in three category sections, each introduced by a
 * non-selectable header row, and turns key presses and touches into row selection, scrolling and
 * popup menus. initLists builds the parallel labels, levels and skillIndexes arrays from skills.
 * paint and drawList render those arrays and record touch regions. onKey and onTouch move the
 * selected row and open skillPopup, and from it confirmPopup; while either popup exists it
 * receives all input and is drawn over the list, confirmPopup first. drawList sets visibleCount
 * and itemHeight, so touch scrolling relies on a paint having happened.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SkillPanel extends Screen {

    /**
     * Height of the title strip under topOffset; the list area starts right below it.
     */
    private static final int HEADER_HEIGHT = GameUtils.lineHeight + 4;

    /* 面板顶部偏移 */
    private final int topOffset = GameRenderer.cmdPanelHeight;

    /**
     * Minimum height of one list row, one and a half text lines; with a 16-pixel line this is 24.
     */
    private final static int ROW_HEIGHT = GameUtils.lineHeight + (GameUtils.lineHeight >> 1);

    public Unit hero;
    private String description;
    private int width;
    private int height;
    /**
     * Source abilities; skillIndexes maps each list row back to a position in this array.
     */
    public Ability[] skills;

    /**
     * Row text indexed by list row, including the three header rows; built by initLists.
     */
    private String[] labels;
    /**
     * Per-row level shown at the right: the ability's level, or -1 when the ability is maxed.
     */
    private int[] levels;

    /**
     * For each skill row, the index into skills of the ability it shows; header rows keep the
     * default 0.
     */
    private int[] skillIndexes;

    //上下移动的时候如果选择到分类标签时，自动跳转
    public int selected = 1;

    /**
     * Index of the first row drawn; moveUp and moveDown keep selected between it and scrollOffset
     * + visibleCount - 1.
     */
    private int scrollOffset;

    /**
     * Total row count including headers, equal to labels.length.
     */
    private int itemCount;
    /**
     * visibleCount and itemHeight are recomputed by drawList on every paint and read by the key
     * and touch handlers.
     */
    private int visibleCount;
    private int itemHeight;

    /**
     * Row indexes of the three category headers; all zero until initLists runs, so row 0 counts as
     * a header from the start and selected begins at 1.
     */
    private int[] reservedIndexes = new int[3];

    /**
     * While non-null, this menu for the selected skill takes all input and is painted over the
     * list.
     */
    public ListWidget skillPopup;
    /**
     * Yes/no popup opened from skillPopup; paint, onKey and onTouch check it before skillPopup.
     */
    public ListWidget confirmPopup;

    /**
     * Touch state: pressing the slider thumb sets scrollDragging, pressing a row sets pendingDrag
     * and dragStartY, and moved marks a drag that scrolled so its release is not taken as a tap.
     */
    private boolean scrollDragging = false;
    private boolean pendingDrag = false;
    private boolean moved = false;
    private int dragStartY = -1;

    /**
     * The row arrays are built at once through initLists; w and h are the sizes paint uses for
     * layout, not the arguments paint receives.
     */
    public SkillPanel(byte type, Unit hero, Ability[] skills, int w, int h) {
        super((short) type);
        this.hero = hero;
        this.skills = skills;
        this.width = w;
        this.height = h;
        initLists();
    }

    /**
     * Clears the shared DataLoader item list, as the back key does in onKey.
     */
    public final void onShow() {
        DataLoader.itemList = null;
    }

    /**
     * Draws the background, a title strip with the hero's stat 78, the list below it, then at most
     * one popup on top; layout uses the width and height fields.
     */
    public final void paint(Graphics g, int w, int h) {
        GameRenderer.clearScreenWithColor(g, 0x604B48);

        // Without a hero only a centered placeholder is drawn and the list is skipped.
        if (hero == null) {
            g.setColor(0xFFFFFF);
            g.drawString("--", width >> 1, height >> 1, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }

        int by = topOffset;
        int headerH = HEADER_HEIGHT;

        // 标题面板
        GameRenderer.drawTitledPanel(g, null, 0, by, width, headerH, 1);

        StringBuffer spBuf = new StringBuffer();
        // On panels 200 pixels wide or less only the label and value are shown, without the hero's
        // name.
        if (width > 200) {
            spBuf.append(hero.name).append(" ");
        }
        spBuf.append(ColoredText.wrapColor(GameUtils.text(239), 0x0000FF))
              .append(ColoredText.wrapColor(new StringBuffer().append("").append(hero.getStat((byte) 78)).toString(), 0xFF0000));
        ColoredText skillRefreshTitle = ColoredText.of(spBuf.toString());
        g.setColor(0x876C53);
        // Shift binds looser than +, so the baseline is by + (headerH + lineHeight) / 2 + 2; with
        // headerH 20 and lineHeight 16 that is by + 20.
        skillRefreshTitle.draw(g, width >> 1, by + (headerH + GameUtils.lineHeight >> 1) + 2, Graphics.HCENTER | Graphics.BOTTOM);

        // The list fills everything from below the header down to the panel height.
        int areaY = by + headerH;
        int areaH = height - areaY;
        int area5 = 0;
        drawList(g, area5, areaY, width, areaH, selected, scrollOffset);

        if (confirmPopup != null) {
            confirmPopup.paint(g);
        } else if (skillPopup != null) {
            skillPopup.paint(g);
        }
    }

    /**
     * Paints rows from firstVisibleIndex onward plus the slider, registering one touch region per
     * row keyed by its row index, and regions 1001, 1002 and 10001 for the track above the thumb,
     * below it and the thumb itself; onTouch reads these keys back.
     */
    private void drawList(Graphics g, int ox, int oy, int w, int h, int selected, int firstVisibleIndex) {
        final int font_left = Graphics.LEFT | Graphics.TOP;
        final int font_right = Graphics.RIGHT | Graphics.TOP;

        if (labels == null || levels == null) return;
        int vh = h;
        int y = oy;

        int len = labels.length;

        // Rows that fit at the minimum ROW_HEIGHT; the spare height is then shared by stretching
        // each row. Example: h 200 and ROW_HEIGHT 24 give 8 rows of 25 pixels.
        int nCount = (vh - 2) / ROW_HEIGHT;
        visibleCount = nCount;


        int nPerRowHeight = h / nCount;
        this.itemHeight = nPerRowHeight;
        // Pixels left over from the integer division are split above and below so the rows sit
        // vertically centered.
        y += (vh - nCount * nPerRowHeight) >> 1;

        // Parsed as (rowHeight - lineHeight) >> 1, the top padding that centers text in a row; 25
        // and 16 give 4.
        int deltaY = nPerRowHeight - GameUtils.lineHeight >> 1;

        for (int i = 0; i < nCount; i++) {
            int itemIndex = firstVisibleIndex + i;

            boolean selIten = (selected == itemIndex);
            // Colour priority is alternating stripes, then the selection colour, then the header
            // colour, so a header row never shows as selected.
            g.setColor((i & 1) == 0 ? 0xFEF8B6 : 0xDBDEA3);

            // item selection highlight + category label colors
            if (selIten) {
                g.setColor(0xFFCE4B); //选中色
            }

            if (itemIndex == reservedIndexes[0] || itemIndex == reservedIndexes[1] || itemIndex == reservedIndexes[2]) {
                g.setColor(0x949762); //分类标签色
            }

            g.fillRect(1, y + nPerRowHeight * i + 1, w - 2, nPerRowHeight);
            // The region ends 16 pixels short of the row's right edge, leaving the slider strip to
            // the slider regions.
            addRegion(new Integer(itemIndex), 1, y + nPerRowHeight * i + 1, w - 16, nPerRowHeight);

            // draw item text
            int flags = font_left;

            // Rows past the end still get a background and a region but no text; press and tap
            // handling ignore indexes at or past itemCount.
            if (firstVisibleIndex + i < labels.length) {
                if (itemIndex == reservedIndexes[0] || itemIndex == reservedIndexes[1] || itemIndex == reservedIndexes[2]) {
                    g.setColor(0xFFEDAE);
                    g.drawString(labels[firstVisibleIndex + i], 0 + 10, y + nPerRowHeight * i + deltaY, flags);
                } else if (itemIndex >= 0 && itemIndex < labels.length && labels[itemIndex] != null) {
                    g.setColor(0x604B48);

                    int drawY = 0;
                    int drawX = 0;
                    int drawW = w;
                    drawY = y + nPerRowHeight * i;

                    String str = labels[itemIndex];
                    int skillIndex = skillIndexes[itemIndex];

                    // Prefix markers: in type 39 the ability at skills[0] is tagged with text 891,
                    // in type 6 the abilities at skills 23 to 27 with text 887.
                    if (type == 39 && skillIndex == 0) {
                        str = new StringBuffer().append("(").append(GameUtils.text(891)).append(")").append(str).toString();
                    } else if (type == 6 && (skillIndex >= 23 && skillIndex < 28)) {
                        str = new StringBuffer().append("(").append(GameUtils.text(887)).append(")").append(str).toString();
                    }

                    int strLen = GameUtils.smallFont.stringWidth(str);
                    // Width left for the name after reserving room for the bracketed text 241 tag;
                    // names that would come within 30 pixels of it go to drawTextFit instead of
                    // being drawn plain.
                    int paneW = this.width - GameUtils.smallFont.stringWidth(new StringBuffer().append("(").append(GameUtils.text(241)).append(")").toString());
                    if (strLen < (paneW - 30)) {
                        g.drawString(str, drawX + 10, drawY + deltaY, font_left);
                    } else {
                        GameRenderer.drawTextFit(g, str, drawX + 10, drawY + nPerRowHeight - deltaY, paneW - 30, selIten);
                    }


                    int dx = drawX + 0;
                    dx += drawW - 15;

                    // Level 0 or less, including -1 for maxed abilities, shows bracketed text 240
                    // in blue instead of a level.
                    if (levels[itemIndex] <= 0) {
                        g.setColor(0xFF);
                        g.drawString(new StringBuffer().append("(").append(GameUtils.text(240)).append(")").toString(), dx, drawY + deltaY, font_right);
                    } else if (type == 7 || type == 40) {
                        if (levels[itemIndex] == 1) {
                            g.drawString(new StringBuffer().append("(").append(GameUtils.text(241)).append(")").toString(), dx, drawY + deltaY, font_right);
                        } else {
                            drawY += deltaY;
                            String pText;
                            ColoredText skillPopupBuilder = ColoredText.of(pText = new StringBuffer().append("(").append(levels[itemIndex] - 1).append("->").append(ColoredText.wrapColor(new StringBuffer().append("").append(levels[itemIndex]).toString(), 0xF520)).append(GameUtils.text(242)).append(")").toString());
                            skillPopupBuilder.draw(g, dx, drawY, font_right);
                        }
                    } else {
                        g.drawString(new StringBuffer().append("(").append(levels[itemIndex]).append(GameUtils.text(242)).append(")").toString(), dx, drawY + deltaY, font_right);
                    }
                }
            }
        }

        int scTemp = 0 + w;
        // The slider gets the first visible row, the selected row's position on screen, and the
        // visible and total row counts; only a non-negative return, used as the thumb's offset
        // from the track top, adds slider regions.
        int dev = GameRenderer.drawSliderValue(g, scTemp - 12, y, 10, nCount * nPerRowHeight, firstVisibleIndex, (selected - firstVisibleIndex), visibleCount, len, GameRenderer.extraImageC, 0xFFF29B, 0x4C53);
        if (dev >= 0) {
            int sw = GameRenderer.extraImageC.getHeight();
            addRegion(new Integer(1001), scTemp - 14, y, 14, dev);
            addRegion(new Integer(1002), scTemp - 14, y + dev + sw, 14, nCount * nPerRowHeight - dev - sw);
            addRegion(new Integer(10001), scTemp - 14, y + dev, 14, sw);
        }

        // An arrow is drawn under the list while rows remain below the last visible one.
        if (firstVisibleIndex + nCount < len) {
            GameRenderer.drawIconByType(g, ox + (w >> 1), y + h, Graphics.HCENTER | Graphics.TOP, 3);
        }
    }

    /**
     * Returns the label last confirmed in skillPopup, stored in onKey just before fireAction(0).
     */
    public final String getSelection() {
        return description;
    }

    /**
     * Maps the selected row through skillIndexes to an ability; returns null for out-of-range rows
     * or before initLists has built the arrays.
     */
    public final Ability getSelectedSkill() {
        if (skills == null || skillIndexes == null || reservedIndexes == null) return null;
        if (selected < 0 || selected >= skillIndexes.length) return null;
        int idx = skillIndexes[selected];
        if (idx < 0 || idx >= skills.length) return null;
        return skills[idx];
    }

    /**
     * Handles press (1), move (2) and release (3); action 0 and negative coordinates are ignored,
     * and popups take touches before the list.
     */
    public final void onTouch(int x, int y, byte action) {
        if (action == 0 || x < 0 || y < 0) return;

        if (confirmPopup != null) {
            confirmPopup.onTouch(x, y, action);
            return;
        }
        if (skillPopup != null) {
            skillPopup.onTouch(x, y, action);
            return;
        }

        int lastPressedIndex = -1;
        // Looks up the regions recorded by the last paint; -1 means the touch hit none.
        Object selRegObj = findRegionAt(x, y);
        if (selRegObj != null) {
            lastPressedIndex = ((Integer) selRegObj).intValue();
        }

        switch (action) {
            case 1: { 
                // スライダーのつまみをプレス
                if (lastPressedIndex == 10001) {
                    scrollDragging = true;
                } else if (lastPressedIndex >= 0 && lastPressedIndex < itemCount) {
                    // 行の押下のみ記録（タップ開始とみなす）。
                    // 有効なアイテム位置のみ
                    dragStartY = y;
                    pendingDrag = true;
                }
                // Regions are cleared after a press and registered again by the next paint.
                regions.clear();

                break;
            }
            case 2: { 
				// While the thumb is held, moving over the track above or below it steps the
				// selection one row, which the next paint shows as a moved thumb.
				if (scrollDragging){
					if (lastPressedIndex == 1001) {
						moveUp(false, false);
		                regions.clear();
					}
	                if (lastPressedIndex == 1002) {
						moveDown(false, false);
		                regions.clear();
					}
					
					break;
				}
				
                // ドラッグ開始からの移動量を行数に換算
                if (!pendingDrag) break;

                int dy = y - dragStartY;

                // Movement becomes whole rows, truncated toward zero, and the used pixels are
                // added to dragStartY so the remainder carries over. Example: itemHeight 25 and dy
                // 60 give 2 rows, and dragStartY moves 50 pixels, keeping 10.
                int dLines = dy / itemHeight;

                if (dLines != 0) {
                    moved = true;
                    scrollOffset += dLines;
                    dragStartY += dLines * itemHeight;

                    // The row under the finger becomes the selection target, except at the ends:
                    // the top clamp targets row 0 and the bottom clamp itemCount, and moveUp or
                    // moveDown then settle the selection on a real row.
                    int sel = lastPressedIndex;
                    // clamp
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                        sel = 0;
                    }
                    // maxScroll is 0 when all rows fit, so the offset cannot go negative there.
                    int maxScroll = itemCount - visibleCount;
                    if (visibleCount >= itemCount) maxScroll = 0;
                    if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                        sel = itemCount;
                    }

                    // scrollTo steps through moveUp or moveDown, which may move scrollOffset again
                    // to keep the selection visible.
                    scrollTo(sel);

                    regions.clear();
                }
                break;
            }
            case 3: { 

                // 保留中の状態をリセット
                dragStartY = -1;
                pendingDrag = false;
                scrollDragging = false;

                // moved is read and cleared here so the next press starts fresh, and a release
                // after a drag does not confirm a row.
                boolean wasDragging = moved;
                moved = false;

                if (lastPressedIndex >= 0) {
                    if (lastPressedIndex == 1001) {
                        moveUp(false, false);
                        regions.clear();
                        break;
                    }
                    if (lastPressedIndex == 1002) {
                        moveDown(false, false);
                        regions.clear();
                        break;
                    }
                    // Tapping the already selected row acts like the confirm key 53; tapping
                    // another skill row only moves the selection there.
                    if (lastPressedIndex == selected) {
                        // already on this item — click = confirm
                        // skip if a drag just ended (not a real tap)
                        if (!wasDragging) onKey(53, 0);
                    } else if (lastPressedIndex >= 0 && lastPressedIndex < itemCount && !isReserved(lastPressedIndex)) {
                        // reserved indices: non-selectable category headers
                        scrollTo(lastPressedIndex);
                    }
                }
                break;
            }
        }
    }

    /**
     * Popups are handled first. Otherwise keys 50 and 56 move up and down with wrap-around, 53
     * opens the menu for the selected skill, and 65537 calls fireUpdate. Inside a popup, 65537
     * closes it and 65536 or 53 confirms.
     */
    public final void onKey(int key_num, int game_key) {
        if (confirmPopup != null) {
            if (key_num == 65537) {
                confirmPopup = null;
            } else if (key_num == 65536 || key_num == 53) {
                // 1=いいえ
                if (confirmPopup.getSelectedIndex() == 1) { // no
                    confirmPopup = null;
                } else { // yes
                    fireAction(0);
                }
            } else {
                confirmPopup.onKey(key_num, game_key);
            }
            return;
        }
        if (skillPopup != null) {
            if (key_num == 65537) {
                skillPopup = null;
            } else if (key_num == 65536 || key_num == 53) {
                // The chosen label is stored for getSelection and compared with the localized
                // texts: 43 closes the menu, 57 first asks for confirmation, and anything else
                // fires at once.
                description = skillPopup.getSelection();
                if (GameUtils.text(43).equals(description)) {
                    skillPopup = null;
                } else if (GameUtils.text(57).equals(description)) {
                    Ability slillItem = getSelectedSkill();
                    if (slillItem == null) return;
                    // The price in the confirm message is computed from the selected ability for
                    // the hero; no confirmation opens when nothing is selected.
                    int price = slillItem.computeYield(hero);
                    String message = new StringBuffer()
                            .append(GameUtils.text(1167))
                            .append(price)
                            .append(StringTables.replacePlaceholder(GameUtils.text(1168), GameUtils.text(398)))
                            .toString();
                    // The message box, 100 pixels high, starts 75 pixels above screen center, with
                    // the yes/no options 5 pixels below it.
                    int messageY = GameRenderer.centerY - 75;
                    int optionsY = messageY + 100 + 5;
                    confirmPopup = new ListWidget(-1, optionsY, -1, -1, GameUtils.pairLabelsC, null, -1, messageY, -1, 100, new String[]{message}, null);
                    confirmPopup.setParentWidget(this);
                } else {
                    fireAction(0);
                }
            } else {
                skillPopup.onKey(key_num, game_key);
            }
            return;
        }
        switch (key_num) {
            case 50:

                moveUp(true, false);
                regions.clear();
                break;
            case 53:
                Ability skill;
                if ((skill = getSelectedSkill()) != null) {
                    // Types 6 and 39 get a compact action menu; types 7 and 40 get a learning
                    // popup whose second text area shows a description chosen per option.
                    if (type == 6 || type == 39) { // 技能使用界面
                        String[] choices = buildSkillMenuChoices(skill);
                        skillPopup = new ListWidget(-1, -1, 100, -1, choices);
                        skillPopup.setParentWidget(this);
                    } else if (type == 7 || type == 40) {
                        {
                            String desc = buildSkillInfo(skill);
                            String[] options = buildLearnedSkillOptions(skill);
                            String[] subDesc = new String[options.length];
                            for (int i = 0; i < subDesc.length; i++) {
                                // These literals must match the ones added in
                                // buildLearnedSkillOptions: the max-level option describes the
                                // ability DataLoader finds by baseId, the effect option shows
                                // describe(), and the others show the current skill info.
                                if (options[i].equals("学习到最高级")) {
                                    subDesc[i] = buildSkillInfo(DataLoader.findItemById(skill.baseId));
                                } else if (options[i].equals("技能作用说明")) {
                                    subDesc[i] = skill.describe();
                                } else {
                                    subDesc[i] = desc;
                                }
                            }

                            int marginTB = GameRenderer.cmdPanelHeight + 2;
                            // The popup is 3 pixels of padding top and bottom plus one line per
                            // option, anchored cmdPanelHeight + 2 above the screen bottom; the
                            // description area runs from that margin down to 3 pixels above the
                            // options.
                            int popupH = 3 * 2 + GameUtils.lineHeight * options.length;
                            int popupY = GameRenderer.screenHeight - popupH - marginTB;
                            int popupX = marginTB;
                            skillPopup = new ListWidget(10, popupY, GameRenderer.screenWidth - 20, popupH, options, null, 10, popupX, GameRenderer.screenWidth - 20, popupY - popupX - 3, subDesc, null);
                            skillPopup.setParentWidget(this);
                            if (skillPopup != null) {
                                skillPopup.applyAltColors();
                                // hide scrollbar
                                skillPopup.needsScroll = false;
                            }
                        }
                    }
                }
                break;
            case 56:

                moveDown(true, false);
                regions.clear();

                break;
            case 65537:

                // Clears the shared item list before fireUpdate, as onShow does.
                DataLoader.itemList = null;
                fireUpdate();

                break;
        }
    }

    /**
     * Builds the multi-line info text: the title, then either text 1169 for an ability at level 0
     * or below, or its level tag, description, current level, required character level and costs.
     */
    private final String buildSkillInfo(Ability s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        sb.append(s.title);
        if (s.level <= 0) {
            sb.append("\n");
            sb.append(GameUtils.text(1169));
        } else {
            sb.append(" ");
            sb.append(levelText(s));

            sb.append("\n");

            sb.append(s.describe());

            // The current level is one below the row's level, so row level 3 shows 2; a maxed row
            // (-1) shows the ability's own level instead. This reads the selected row even when s
            // is the max-level ability from DataLoader.
            int level = (levels[selected] - 1);
            if (levels[selected] == -1) level = s.level;
            sb.append("当前技能等级:" + level);
            sb.append("\n");

            sb.append(requiredLevelText(s));

            sb.append(requirementsText(s, hero));
            sb.append("\n");
        }
        return sb.toString();
    }

    /** 等级与分类，如 "(3级 xx)" */
    private String levelText(Ability s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        sb.append(new StringBuffer().append("").append(s.level).append(GameUtils.text(242)).append("").toString());
        // Rank name and text 12 are appended only for a positive rank; type 40 puts text 782
        // before them.
        if (s.rank > 0) {
            sb.append(" ");
            if (type == 40) {
                sb.append(GameUtils.text(782));
            }
            sb.append(GameUtils.typeName(s.rank));
            sb.append(GameUtils.text(12));
        }
        sb.append(")");
        return sb.toString();
    }

    /** 需要的人物等级 */
    private String requiredLevelText(Ability s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        // Empty when tier is 0 or less; otherwise the line ends with a newline so the cost lines
        // start on their own line.
        if (s.tier > 0) {
            sb.append("需要人物等级:");
            sb.append(s.tier);
        }
        if (sb.length() > 0) {
            sb.append("\n");
        }
        return sb.toString();
    }

    /** 学习所需消耗及当前拥有数量 */
    private String requirementsText(Ability s, Unit player) {
        if (s == null) return "";
        boolean learnable = s.isApplicable(player);
        int[] req;
        // Needs at least four cost entries from getStatsFor; with fewer, or null, no cost text is
        // shown at all, not even the not-learnable warning.
        if ((req = s.getStatsFor((Unit2) player)) == null || req.length < 4) return "";

        StringBuffer sb = new StringBuffer();
        if (!learnable) {
            sb.append(ColoredText.wrapColor(GameUtils.text(243), 0xFF0000));
            sb.append("\n");
        }
        // Each cost over 0 becomes one line: its label, the amount in green when covered or red
        // when not, then the current amount. Entry 0 is compared with player.rankPoints; entries 1
        // to 3 with stats 15, 16 and 17 of GameState.localPlayer, not player.
        if (req[0] > 0) {
            sb.append(GameUtils.text(244));
            sb.append(ColoredText.wrapColor(new StringBuffer().append("").append(req[0]).toString(),
                    player.rankPoints >= req[0] ? 0x00FF00 : 0xFF0000));
            sb.append(new StringBuffer().append(" 现拥有(")
                    .append(ColoredText.wrapColor(new StringBuffer().append("").append(player.getStat((byte) 78)).toString(),
                    0xFF66FF)).append(")").toString());
            sb.append("\n");
        }
        if (req[1] > 0) {
            sb.append(GameUtils.text(245));
            sb.append(ColoredText.wrapColor(new StringBuffer().append("").append(req[1]).toString(),
                    GameState.localPlayer.getStat((byte) 15) >= req[1] ? 0x00FF00 : 0xFF0000));
            sb.append(new StringBuffer().append(" 现拥有(")
                    .append(ColoredText.wrapColor(new StringBuffer().append("").append(GameState.localPlayer.getStat((byte) 15)).toString(),
                    0xFFFF00)).append(")").toString());
            sb.append("\n");
        }
        if (req[2] > 0) {
            sb.append(GameUtils.text(246));
            sb.append(ColoredText.wrapColor(new StringBuffer().append("").append(req[2]).toString(),
                    GameState.localPlayer.getStat((byte) 16) >= req[2] ? 0x00FF00 : 0xFF0000));
            sb.append(new StringBuffer().append(" 现拥有(")
                    .append(ColoredText.wrapColor(new StringBuffer().append("").append(GameState.localPlayer.getStat((byte) 16)).toString(),
                    0x99CCCC)).append(")").toString());
            sb.append("\n");
        }
        if (req[3] > 0) {
            sb.append(GameUtils.text(247));
            sb.append(ColoredText.wrapColor(new StringBuffer().append("").append(req[3]).toString(),
                    GameState.localPlayer.getStat((byte) 17) >= req[3] ? 0x00FF00 : 0xFF0000));
            sb.append(new StringBuffer().append(" 现拥有(")
                    .append(ColoredText.wrapColor(new StringBuffer().append("").append(GameState.localPlayer.getStat((byte) 17)).toString(),
                    0xFF9933)).append(")").toString());
            sb.append("\n");
        }
        // trim drops the newline that ends the last line.
        return sb.toString().trim();
    }

    /** スキル用メインメニュー */
    private String[] buildSkillMenuChoices(Ability skill) {
        if (skill == null) return null;

        // Every menu starts with text 43, which onKey treats as close, and the effect description;
        // the action options follow.
        Vector vecChoice = new Vector();
        vecChoice.addElement(GameUtils.text(43));
        vecChoice.addElement("技能作用说明");

        // For category 2 the options depend on whether the hero already holds baseId: not held
        // adds texts 95 and 57, held adds 96. In type 39, action options appear only while
        // hero.canAct().
        if (skill.category == 2) {
            if (hero == null) return null;
            if (hero.indexOfItem(skill.baseId) < 0) {
                if (type != 39 || hero.canAct()) {
                    vecChoice.addElement(GameUtils.text(95));
                    vecChoice.addElement(GameUtils.text(57));
                }
            } else if (type != 39 || hero.canAct()) {

                vecChoice.addElement(GameUtils.text(96));
            }
        } else if (type != 39 || hero.canAct()) {
            vecChoice.addElement(GameUtils.text(57));
        }

        String[] choices;
        choices = new String[vecChoice.size()];
        vecChoice.copyInto(choices);
        return choices;
    }

    /** Learned skill menu options */
    private String[] buildLearnedSkillOptions(Ability skill) {
        if (skill == null) return null;

        Vector vecChoice = new Vector();
        vecChoice.addElement(GameUtils.text(43));

        // Learning options appear only for abilities not yet maxed, and in type 40 only while the
        // local player can act; otherwise only the effect description is offered.
        if (!skill.maxed && (type != 40 || GameState.localPlayer.canAct())) {
            vecChoice.addElement(GameUtils.text(47));
            vecChoice.addElement("技能作用说明");

            Ability maxSkill = DataLoader.findItemById(skill.baseId);
            if (maxSkill != null) {
                vecChoice.addElement("学习到最高级");
            }
        } else {
            vecChoice.addElement("技能作用说明");
        }

        String[] choices = new String[vecChoice.size()];
        vecChoice.copyInto(choices);
        return choices;
    }

    /** 是否为分类标签行 */
    private boolean isReserved(int lastPressedIndex) {
        if (lastPressedIndex == reservedIndexes[0]) return true;
        if (lastPressedIndex == reservedIndexes[1]) return true;
        if (lastPressedIndex == reservedIndexes[2]) return true;

        return false;
    }

    /**
     * Moves the selection one row up, skipping header rows. With next it wraps from the top to the
     * last skill row and scrolls to the end; without it, it stops at the first skill row.
     * skipIfChildren, used by scrollTo, stops on a header instead of skipping it, so each call
     * moves exactly one row.
     */
    private final void moveUp(boolean next, boolean skipIfChildren) {
        // Three header rows plus one skill leave no other row to move to.
        if (itemCount == 4) return;// スキルが1件のみ

        selected--;

        boolean titleSkill = isReserved(selected);
        if (titleSkill) {
            if (skipIfChildren) return;
            while (isReserved(selected)) selected--;
        }

        // Example: from row 1 the step lands on header 0, the loop leaves -1, and the wrap or
        // clamp below applies.
        if (selected < 0) {
            if (next) {
                selected = itemCount - 1;

                // Up to two trailing headers are stepped over, for empty last sections.
                if (isReserved(selected)) {
                    selected--;
                }
                if (isReserved(selected)) {
                    selected--;
                }

                scrollOffset = itemCount - visibleCount >= 0 ? (itemCount - visibleCount) : 0;
            } else {
                // Without wrapping, the selection clamps to the first row after the leading
                // headers.
                selected = 1;
                while (isReserved(selected)) selected++;
            }
        }

        // スクロール
        if (selected < scrollOffset) {
            // Scrolls up just enough to show the selection as the top visible row.
            scrollOffset = selected;
        }

        // Resets the renderer's shared scroll offset on every upward step.
        GameRenderer.scrollOffset = 0;
    }

    /**
     * Mirrors moveUp: with next it wraps to the first skill row and scrolls to the top; without
     * it, it clamps to the last row.
     */
    private final void moveDown(boolean next, boolean skipIfChildren) {
        if (itemCount == 4) return;// スキルが1件のみ

        selected++;

        boolean reserved = isReserved(selected);

        // With skipIfChildren the selection stays on the header and the method returns before
        // adjusting the scroll.
        if (reserved && skipIfChildren) return;

        while (isReserved(selected)) {
            selected++;
        }

        if (selected >= itemCount) {
            if (next) {
                selected = 1;

                if (isReserved(selected)) {
                    selected++;
                }
                if (isReserved(selected)) {
                    selected++;
                }

                scrollOffset = 0;
            } else {
                selected = itemCount - 1;
            }
        }

        // スクロール
        if (selected >= scrollOffset + visibleCount) {
            // Keeps the selection as the bottom visible row; 8 visible rows and selection 9 give
            // scrollOffset 2.
            scrollOffset = selected - visibleCount + 1;
        }
    }

    public final void onTick() {
    }

    /**
     * Writes the skills of one category into the rows after the header at index and returns the
     * row after the last one written, which initLists passes on as the next header. In types 6 and
     * 39 a held ability gets text 899 and its position in the hero's items plus one; type 40
     * prefixes the rank name.
     */
    private int fillSkillLabels(int index, byte skillType) {
        if (hero == null) return -1;

        index++;

        for (byte i = 0; i < skills.length; i++) {
            Ability skill;
            if ((skill = skills[i]) == null || skill.category != skillType) continue;
            {
                labels[index] = skill.title;

                if (type == 40) labels[index] = new StringBuffer().append("(").append(GameUtils.typeName(skill.rank)).append(")").append(labels[index]).toString();

                if (type == 6 || type == 39) {
                    int lvl;
                    if ((lvl = hero.indexOfItem(skill.baseId)) >= 0) {
                        labels[index] = new StringBuffer().append("(").append(GameUtils.text(899)).append(lvl + 1).append(")").append(labels[index]).toString();
                    }
                }

                // Maxed abilities store -1, which drawList shows as text 240 and buildSkillInfo
                // replaces with the ability's level.
                levels[index] = skill.maxed ? -1 : skill.level;
                skillIndexes[index] = i;
                System.out.println("i===" + i + "  skill.id" + skill.baseId);
                index++;
            }
        }

        return index;
    }

    public final void setSkills(Ability[] skills) {
        this.skills = skills;
        initLists();
    }

    /**
     * Rebuilds all row arrays from skills. Header positions must match what fillSkillLabels
     * returns: sections are filled in category order 1, 3, 2, each starting one row after its
     * header. Example: two category-1 skills and one category-3 skill give headers at 0, 3 and 5.
     */
    public final void initLists() {
        if (skills == null) return;

        byte skillCount = Unit2.countInPool(skills, (byte) -1);
        byte c1Count = Unit2.countInPool(skills, (byte) 1);
        byte c2Count = Unit2.countInPool(skills, (byte) 3);

        // skillCount sets the number of skill rows; each array gets three extra rows for the
        // headers.
        labels = new String[skillCount + 3];
        levels = new int[skillCount + 3];
        skillIndexes = new int[skillCount + 3];
        itemCount = labels.length;

        // 分类标签索引
        reservedIndexes = new int[]{0, 1 + c1Count, 2 + c1Count + c2Count};
        labels[reservedIndexes[0]] = Ability.LEVEL_NAMES[1];
        labels[reservedIndexes[1]] = Ability.LEVEL_NAMES[3];
        labels[reservedIndexes[2]] = Ability.LEVEL_NAMES[2];

        // 技能名列表
        int offset = 0;

        offset = fillSkillLabels(offset, (byte) 1);
        offset = fillSkillLabels(offset, (byte) 3);
        offset = fillSkillLabels(offset, (byte) 2);

        // selected is kept across rebuilds; if it now falls on a header it moves down past up to
        // two headers.
        if (isReserved(selected)) {
            selected++;
        }

        if (isReserved(selected)) {
            selected++;
        }
    }

    /**
     * 目標の位置まで一行ずつ移動する
     */
    private void scrollTo(int targetLoc) {
        // Each moveUp or moveDown call with skipIfChildren moves one row, headers included, so
        // stepping the distance ends on targetLoc unless an end clamps first.
        int len = Math.abs(targetLoc - selected);
        boolean upDirection = ((targetLoc - selected) < 0); // target above selected → move up (like UP key)
        while (len-- > 0) {
            if (upDirection) {
                moveUp(false, true);
            } else {
                moveDown(false, true);
            }
        }
    }

}
