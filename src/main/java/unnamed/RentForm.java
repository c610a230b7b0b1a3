/*
 * Shows a screen where the player picks one of their roles to rent out, chooses its active and
 * automatic skills, edits the introduction and the rent, and confirms. rebuildMenu lays out nine
 * fixed menu rows from the current fields. Confirming a row in onKey either opens a popup list
 * from buildChoiceList or raises an action code through fireAction for outside handling. Picking a
 * role raises action 28. applyRentalData writes into the selected role and supplies skill
 * candidates, price limits, tax, duration and ad cost, so a role must be chosen first. While a
 * popup is open it takes every key and touch.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

public final class RentForm extends Screen {
    private Unit selectedRole;
    /**
     * Skill options set only by applyRentalData; buildChoiceList and onKey index into this array,
     * so the skill lists need that data loaded.
     */
    private Ability[] candidates;
    private Vector roles;  // 可出租的角色
    public Ability skillActive = null;
    public Ability skillPassive = null;
    public String detailTitle = "";
    public String detailText = "";
    private String roleName = "--";
    private String activeSkillName = "--";
    private String passiveSkillName = "--";
    /**
     * Filled by applyRentalData from the prices array: index 3 is taxPercent, 4 is rentMinutes and
     * 5 is adCost.
     */
    private int taxPercent = 0;
    /**
     * Selects which of the three price currencies applies (0..2); minPrices, rentPrices,
     * priceUnits and priceUnitNames are all indexed by it.
     */
    public int priceTier = 0;
    /**
     * Red-colored currency labels for the menu rows; priceUnitNames holds the same texts uncolored
     * for the detail titles.
     */
    private String[] priceUnits = {
            ColoredText.wrapColor(new StringBuffer().append(GameUtils.text(397)).append("  ").toString(), 16711680),
            ColoredText.wrapColor(new StringBuffer().append(GameUtils.text(398)).append("  ").toString(), 16711680),
            ColoredText.wrapColor(new StringBuffer().append(GameUtils.text(399)).append("  ").toString(), 16711680)};
    private String[] priceUnitNames = {GameUtils.text(397), GameUtils.text(398), GameUtils.text(399)};
    public int[] minPrices = {0, 0, 0};
    public String introduction = "没提供自我介绍";
    public int[] rentPrices = {0, 0, 0};
    private int rentMinutes = 180;
    private int adCost = 62000;
    public ListView menu;
    private ListWidget popup = null;

    /**
     * With no roles it shows a message and returns before building the menu, leaving menu null, so
     * paint and onKey skip drawing and handling the menu.
     */
    public RentForm(Vector vector) {
        super((short) 192);
        this.roles = vector;
        if (this.roles == null || this.roles.size() <= 0) {
            MainMidlet.gameCanvas.showMessage(GameUtils.text(327), "您没有可以出租的角色", true);
            return;
        }
        // padding and counter are the frame width and height that paint passes to drawPanelFrame;
        // here they are set to the full screen.
        super.padding = GameRenderer.screenWidth;
        super.counter = GameRenderer.screenHeight;
        this.rebuildMenu();
    }

    /*
    加载出租数据 candidates
     */
    public final void applyRentalData(Vector data) {
        // Expected layout: element 0 an Ability array, element 1 an int array of at least six
        // values (three minimum prices, tax percent, minutes, ad cost), elements 2 and 3 the
        // role's skill level and skill state as Integers. A short vector changes nothing; a short
        // price array leaves only candidates replaced.
        if (data.size() < 4) return;
        this.candidates = (Ability[]) data.elementAt(0);
        int[] prices = (int[]) data.elementAt(1);
        if (prices.length < 6) return;
        this.minPrices[0] = prices[0];
        this.minPrices[1] = prices[1];
        this.minPrices[2] = prices[2];
        this.taxPercent = prices[3];
        this.rentMinutes = prices[4];
        this.adCost = prices[5];

        // 设置默认价格类型
        if (this.minPrices[0] > 0) {
            this.priceTier = 0;
        } else if (this.minPrices[1] > 0) {
            this.priceTier = 1;
        } else {
            this.priceTier = 2;
        }

        // selectedRole must already be set; that happens when a role is picked in onKey.
        this.selectedRole.skillLevel = ((Integer) data.elementAt(2)).intValue();
        this.selectedRole.skillState = (byte) ((Integer) data.elementAt(3)).intValue();
        // The rent for the chosen tier starts at its minimum.
        this.rentPrices[this.priceTier] = this.minPrices[this.priceTier];
        this.rebuildMenu();
    }

    /**
     * Builds a new ListView on every call from the current names and prices. onKey relies on the
     * row order: 0 role, 1 active skill, 2 automatic skill, 3 introduction, 5 rent, 8 confirm;
     * rows 4, 6 and 7 only show information.
     */
    public final void rebuildMenu() {
        String[] options = new String[9];
        options[0] = new StringBuffer().append("选择角色：").append(this.roleName).append("  ")
                .append(ColoredText.wrapColor("（更改）", 16711680)).toString();
        options[1] = new StringBuffer().append("主动技能：").append(this.activeSkillName).append("      ")
                .append(ColoredText.wrapColor("（更改）", 16711680)).toString();
        options[2] = new StringBuffer().append("自动技能：").append(this.passiveSkillName).append("      ")
                .append(ColoredText.wrapColor("（更改）", 16711680)).toString();
        options[3] = new StringBuffer().append("自我介绍：").append(this.introduction).append("  ")
                .append(ColoredText.wrapColor(" （更改）", 16711680)).toString();
        String priceText = this.priceUnits[this.priceTier];
        int minPrice = this.minPrices[this.priceTier];
        options[4] = new StringBuffer().append("最低租金：").append(minPrice).append("  ")
                .append(priceText).append(" 交易税收 ").append(this.taxPercent).append("%").toString();
        options[5] = new StringBuffer().append("租金：").append(this.rentPrices[this.priceTier]).append("  ")
                .append(this.priceUnits[this.priceTier]).append(ColoredText.wrapColor("  （更改）", 16711680)).toString();
        options[6] = new StringBuffer().append("出租时长：").append(this.rentMinutes).append("  ")
                .append(ColoredText.wrapColor("分钟  ", 16711680)).toString();
        // The ad cost row also shows DataLoader.localPlayer.earthAffinity as the amount the player
        // currently holds.
        options[7] = new StringBuffer().append("交易所广告费用：").append(this.adCost).append("  ")
                .append(ColoredText.wrapColor("铜币  ", 16711680)).append("    ").append("现拥有")
                .append(DataLoader.localPlayer.earthAffinity).append(ColoredText.wrapColor("铜币  ", 16711680)).toString();
        options[8] = ColoredText.wrapColor(new StringBuffer().append(GameUtils.text(694)).append("出租").toString(), 16711680);
        String[][] menuItems = new String[9][1];
        for (int i = 0; i < 9; i++) {
            menuItems[i][0] = options[i];
        }
        this.menu = ListView.createTitled(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight - GameRenderer.cmdPanelHeight,
                new StringBuffer().append("出租").append(GameUtils.text(913)).toString(), null, menuItems);
        this.menu.setCompact(true);
        this.menu.owner = this;
    }

    public final void onShow() {
    }

    public final void paint(Graphics graphics, int clipX, int clipY) {
        // The popup is drawn after the menu so it sits on top.
        GameRenderer.drawPanelFrame(graphics, super.posX, super.posY, super.padding, super.counter, 16709814);
        if (this.menu != null) {
            this.menu.paint(graphics, clipX, clipY);
        }
        if (this.popup != null) {
            this.popup.paint(graphics, clipX, clipY);
        }
        if (GameRenderer.blinkPhase == 1) {
            String hint = "按确定出租该角色";
            graphics.setColor(16711680);
            // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, which centers the blinking hint on
            // the bottom screen edge; onTick advances the blink phase.
            graphics.drawString(hint, GameRenderer.centerX, GameRenderer.screenHeight, 33);
        }
    }

    public final String getSelection() {
        return null;
    }

    public final void onTouch(int x, int y, byte action) {
        // Action 0 and negative coordinates are ignored; an open popup takes the touch instead of
        // the menu.
        if (action == 0 || x < 0 || y < 0) return;
        if (this.popup != null) {
            this.popup.onTouch(x, y, action);
        } else if (this.menu != null) {
            this.menu.onTouch(x, y, action);
        }
    }

    /**
     * Category 0 lists roles, 1 lists skills of category 3 and 2 lists skills of category 2. When
     * nothing can be listed it shows a message and returns null, leaving popup unchanged.
     */
    private ListWidget buildChoiceList(int category) {
        Vector labels = new Vector();
        Vector indices = new Vector();
        // The first entry is text 43 with index -1; onKey closes the popup when that text is
        // chosen.
        labels.addElement(GameUtils.text(43));
        indices.addElement(new Integer(-1));
        if (category == 0) {
            if (this.roles == null || this.roles.size() <= 0) {
                MainMidlet.gameCanvas.showMessage(GameUtils.text(327), "您没有可以出租的角色", true);
                return null;
            }
            for (int i = 0; i < this.roles.size(); i++) {
                Unit p = (Unit) this.roles.elementAt(i);
                // Null roles are skipped, but the others keep their vector position as their
                // index, so onKey can look them up in roles.
                if (p != null) {
                    String entry = new StringBuffer().append(p.name).append("  ").append(GameUtils.text(GameUtils.jobNameIds[p.job]))
                            .append("  ").append(p.level).append(GameUtils.text(242)).toString();
                    labels.addElement(entry);
                    indices.addElement(new Integer(i));
                }
            }
        } else {
            if (this.selectedRole == null) {
                MainMidlet.gameCanvas.showMessage(GameUtils.text(327), "请先选择要出租的角色", true);
                return null;
            }
            for (int i = 0; i < this.candidates.length; i++) {
                Ability s = this.candidates[i];
                if (s != null &&
                        (category == 1 ? s.category == 3 : category != 2 || s.category == 2) && s != null) {
                    String entry = new StringBuffer().append(s.title).append(" ").append(s.level)
                            .append(GameUtils.text(242)).toString();
                    // Skills that fail checkLevel stay listed but greyed. With a skill state of 0
                    // or below the check uses level 0. If the role's skillLevel would pass, the
                    // note is texts 222 and 447; otherwise it is text 332. onKey rejects such
                    // picks.
                    int level = this.selectedRole.skillState > 0 ? this.selectedRole.skillLevel : 0;
                    if (!s.checkLevel(level)) {
                        if (this.selectedRole.skillState <= 0 && s.checkLevel(this.selectedRole.skillLevel)) {
                            entry = new StringBuffer().append(entry).append("(").append(GameUtils.text(222))
                                    .append(GameUtils.text(447)).append(")").toString();
                        } else {
                            entry = new StringBuffer().append(entry).append("(").append(GameUtils.text(332)).append(")").toString();
                        }
                        entry = ColoredText.wrapColor(entry, 10066329);
                    }
                    labels.addElement(entry);
                    indices.addElement(new Integer(i));
                }
            }
        }
        // Labels and indices were added in pairs, so the list's item data lines up with its rows.
        String[] labelArr = new String[labels.size()];
        Integer[] indexArr = new Integer[indices.size()];
        indices.copyInto(indexArr);
        labels.copyInto(labelArr);
        this.popup = new ListWidget(labelArr);
        this.popup.applyAltColors();
        this.popup.setItemData(indexArr);
        this.popup.setParentWidget(this);
        return this.popup;
    }

    public final Unit getSelectedRole() {
        return this.selectedRole;
    }

    public final void onKey(int keyCode, int repeatCount) {
        if (this.popup != null) {
            // 65537 closes the popup without choosing; 65536 or keypad 5 (53) confirms the
            // highlighted entry.
            if (keyCode == 65537) {
                this.popup = null;
                return;
            }
            if (keyCode == 65536 || keyCode == 53) {
                String selection = this.popup.getSelection();
                if (selection == null) return;
                // Texts 43 and 55 close the popup instead of counting as a choice.
                if (GameUtils.text(43).equals(selection) || GameUtils.text(55).equals(selection)) {
                    this.popup = null;
                    return;
                }
                Integer index = (Integer) this.popup.getSelectedData();
                if (index == null) return;
                int idx = index.intValue();
                // menu.selectedIndex tells which row opened the popup.
                if (this.menu.selectedIndex == 0) {
                    this.selectedRole = (Unit) this.roles.elementAt(idx);
                    if (this.selectedRole == null) return;
                    this.roleName = new StringBuffer().append(this.selectedRole.name).append("  ")
                            .append(GameUtils.text(GameUtils.jobNameIds[this.selectedRole.job])).append("  ")
                            .append(this.selectedRole.level).append(GameUtils.text(242)).toString();
                    // A new role clears both skill choices and the current tier's rent, then
                    // raises action 28.
                    this.activeSkillName = "--";
                    this.passiveSkillName = "--";
                    this.skillActive = null;
                    this.skillPassive = null;
                    this.rentPrices[this.priceTier] = 0;
                    super.fireAction(28);
                } else {
                    Ability skill = this.candidates[idx];
                    if (skill == null) return;
                    int level = this.selectedRole.skillState > 0 ? this.selectedRole.skillLevel : 0;
                    // Greyed skills fail the same level check that greyed them, so the popup stays
                    // open and nothing changes.
                    if (!skill.checkLevel(level)) return;
                    if (this.menu.selectedIndex == 1) {
                        this.activeSkillName = new StringBuffer().append(skill.title).append(" ")
                                .append(skill.level).append(GameUtils.text(242)).toString();
                        this.skillActive = skill;
                    } else if (this.menu.selectedIndex == 2) {
                        this.passiveSkillName = new StringBuffer().append(skill.title).append(" ")
                                .append(skill.level).append(GameUtils.text(242)).toString();
                        this.skillPassive = skill;
                    }
                }
                // The rows are rebuilt so the new choice shows, then the popup closes.
                this.rebuildMenu();
                this.popup = null;
                return;
            }
            this.popup.onKey(keyCode, repeatCount);
            return;
        }
        if (this.menu != null) {
            switch (keyCode) {
                // 53 on rows 0 to 2 opens a popup. Rows 3 and 5 fill detailTitle and detailText
                // and raise 3 or 5. Row 8 raises 8 once a role is chosen. The key still reaches
                // menu.onKey afterwards.
                case 53:
                    int sel = this.menu.selectedIndex;
                    if (sel == 0 || sel == 1 || sel == 2) {
                        this.buildChoiceList(sel);
                    } else if (sel == 3) {
                        this.detailTitle = "自我介绍：";
                        this.detailText = new StringBuffer().append(this.introduction).append("").toString();
                        super.fireAction(3);
                    } else if (sel == 5) {
                        this.detailTitle = new StringBuffer().append("租金(最低租金").append(this.minPrices[this.priceTier])
                                .append(this.priceUnitNames[this.priceTier]).append(")").toString();
                        this.detailText = new StringBuffer().append(this.rentPrices[this.priceTier]).append("").toString();
                        super.fireAction(5);
                    } else if (sel == 8) {
                        if (this.selectedRole == null) {
                            MainMidlet.gameCanvas.showMessage(GameUtils.text(327), "请先选择要出租的角色", true);
                            return;
                        }
                        super.fireAction(8);
                    }
                    break;
                case 65536:
                    // 65536 raises action 0 only when a role is chosen; without one the message
                    // shows and the return also skips menu.onKey.
                    if (this.selectedRole == null) {
                        MainMidlet.gameCanvas.showMessage(GameUtils.text(327), "请先选择要出租的角色", true);
                        return;
                    }
                    super.fireAction(0);
                    break;
            }
            this.menu.onKey(keyCode, repeatCount);
        }
        // 65537 and 65540 raise action 1 here only when no popup is open, because every path of
        // the popup branch returns earlier.
        switch (keyCode) {
            case 65537:
            case 65540:
                super.fireAction(1);
                break;
        }
    }

    /**
     * Dereferences selectedRole, so it needs a chosen role; the ad duration line shows rentMinutes
     * again.
     */
    public final String getInfoText() {
        StringBuffer sb = new StringBuffer();
        sb.append("出租信息");
        sb.append("\n");
        sb.append(new StringBuffer().append("出租佣兵：").append(this.selectedRole.name).toString());
        sb.append("\n");
        sb.append(new StringBuffer().append("租金：").append(this.rentPrices[this.priceTier])
                .append("  ").append(this.priceUnits[this.priceTier]).toString());
        sb.append("\n");
        sb.append(new StringBuffer().append("出租时长：").append(this.rentMinutes).append(" 分钟").toString());
        sb.append("\n");
        sb.append(new StringBuffer().append("广告时长：").append(this.rentMinutes).append("分钟").toString());
        sb.append("\n");
        sb.append(new StringBuffer().append("成功交易后，系统将扣除 ")
                .append(this.taxPercent).append("%作为税收。").toString());
        sb.append("\n");
        sb.append("若该佣兵未被租用，你可以随时取消出租，但不返还广告费用；");
        sb.append("\n");
        sb.append("若已被租用，则在出租时间内无法使用该角色。");
        sb.append(new StringBuffer().append(GameUtils.text(389)).append("出租").append("?").toString());
        return sb.toString();
    }

    /**
     * Advances the shared blink phase that paint checks before drawing the hint.
     */
    public final void onTick() {
        GameRenderer.advanceBlink();
    }
}
