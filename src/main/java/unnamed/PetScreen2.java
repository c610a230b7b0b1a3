/*
 * Builds a four-tab pet detail screen, with a header card showing the avatar and three bars above
 * one scrolling list per tab: point allocation, attributes, info, and actions. Every per-tab array
 * is indexed by the active tab from the segment bar. The constructor loads a string table, builds
 * the tab bar, saves the avatar state and calls initScreen, which fills labels, values and the
 * attribute snapshot. paint draws the active tab, records each list's visible row count and row
 * height, and registers touch regions by id; onTouch turns those regions back into onKey calls.
 * Unconfirmed allocation lives in allocated and in currentFeeds against savedFeeds until a confirm
 * dialog commits it or revertPending undoes it. Much of the behaviour branches on the screen type
 * 2, 38 or 191.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 宠物详情界面，包含四个Tab页面。
 */
public final class PetScreen2 extends Screen {

  /** Tab数量，构造时设为4 */
  private int sectionCount = 3;

  // ---- 各Tab列表状态 ----
  private int selectedIndex[];        // 各Tab焦点索引
  private int itemCounts[];           // 各Tab列表项总数
  private int scrollOffsets[];        // 各Tab滚动偏移（最顶部可见项索引）
  private int visibleCounts[];        // 各Tab可见项数
  private int rowHeights[];           // 各Tab行高
  private int sectionTops[];          // 各Tab列表的Y坐标
  private int sectionHeights[];       // 各Tab列表的高度

  // ---- 加点状态 ----
  /** 本次加点是否可退 */
  private boolean freshSession = true;
  /**
   * Set to true by any list draw that finds a draggable thumb, and not reset anywhere here. Once
   * true, every row region is 10 px narrower so taps on the slider column do not hit a row.
   */
  private boolean scrollable = false;
  /**
   * Points still free to spend, loaded from stat 79 in initScreen. The plus key lowers it by one
   * and the minus key raises it by one, always together with stat 79 on the pet.
   */
  public int currentFeeds = 0;
  /**
   * Point count at the last confirmation; currentFeeds - savedFeeds is the unconfirmed change that
   * the footer shows and that revertPending undoes.
   */
  public int savedFeeds = 0;
  /**
   * Set by input handlers; the next paint clears all touch regions first, so regions from the
   * previous tab or scroll position are dropped before the draw calls register new ones.
   */
  private boolean needsRedraw = false;

  // ---- 宠物数据 ----
  private String statLabels[] = null;   // 属性名数组
  private int statValues[] = null;      // 属性值数组（含附加）
  /**
   * Per-stat signed change made in this session, in indexToAttrCode order: positive entries are
   * points added for free, negative entries are points removed by paying items.
   */
  public int allocated[] = null;        // 已分配加点数
  /**
   * Part of each stat that the paid minus key may not remove; initScreen computes it as the stat
   * minus its paired base stat.
   */
  private int bonuses[] = null;         // 附加属性加点数
  public int percents[] = null;         // 各属性百分比（仅类型38使用）
  public String statusText = "";        // 状态文本（仅类型38使用）

  private String attributeLabels[] = null;        // 属性名数组
  private String attributeValues[] = null;          // 属性值数组（含附加属性）

  private String infoLabels[] = null;         // 信息项文字
  private String infoValues[] = null;        // 信息项值

  /**
   * For type 38 this holds three rows per slot plus a final count row; for type 2 it holds one row
   * per stage plus a closing row.
   */
  private String actionLabels[] = null;        // 操作名数组
  private String actionValues[] = null;          // 操作值数组

  // ---- 布局常量 ----
  /** 字体高度 */
  private static int lineHeight = GameUtils.lineHeight;
  /**
   * Card height; its 39 matches the offset of the first progress bar, which drawPetCard places at
   * y + h - 39.
   */
  private int sectionHeight = GameUtils.lineHeight + 39 + 3;
  /**
   * Height of the type 2 element block on tab 2, which is split into three equal rows of
   * tallSectionHeight / 3.
   */
  private static int tallSectionHeight = (GameUtils.lineHeight) * 3 + 3;
  /**
   * One text line for the strip under the card on tab 0 that shows points or the type 38 column
   * headers.
   */
  private static int footerHeight = GameUtils.lineHeight;

  /** 每行高度 = 字体高度 + 半行间距 */
  private static int rowUnit = GameUtils.lineHeight + (GameUtils.lineHeight >> 1);

  /** 面板宽度（像素） */
  private int panelWidth;
  /** 面板高度（像素） */
  private int panelHeight;

  /** 当前宠物数据引用 */
  public Unit pet;

  /** 进入面板时形象的原始开关状态 */
  private boolean savedVisible;

  /** 是否按住了滚动块 */
  private boolean thumbGrabbed = false;
  /**
   * True while a press that started on a list row is scrolling the list; it is only set when the
   * list holds more items than fit.
   */
  private boolean dragging = false;
  /**
   * Set once a drag has actually scrolled at least one row; on release it stops the lift from
   * counting as a tap-to-confirm.
   */
  private boolean dragMoved = false;
  /**
   * Y anchor of the drag; it moves in whole-row steps so leftover pixels carry over, and it is -1
   * when no drag is active.
   */
  private int dragStartY = -1;

  /**
   * String table "/t2": entries 0 to 2 name the tabs, and later entries supply footer and dialog
   * text for allocation.
   */
  public String[] texts = null;
  /**
   * Last category 3 ability found by buildSkillRows; secondaryBuff holds the last category 2 one.
   */
  public Ability primaryBuff = null;
  public Ability secondaryBuff = null;

  /**
   * Attribute values parsed when initScreen takes its snapshot; currentValues holds the latest
   * parse, and buildChangeSummary compares the two.
   */
  private int[] baseValues;
  private int[] currentValues;
  /**
   * Stats 2 and 3 at snapshot time, shown as two extra rows of the change summary.
   */
  private int snapshotA;
  private int snapshotB;
  /**
   * Avatar script captured before the card changes it; onShow puts it back.
   */
  private byte[] savedBytes;

  private SegmentBar tabs;
  /**
   * While non-null it receives all key and touch input. Its type holds the action code that
   * openDialog was given: 1 confirm allocation, 2 reset, 3 notice, 4 missing items, 5 slot
   * release.
   */
  private ListWidget popup;
  /**
   * Number of timed buff rows (0 to 2, type 2 only) listed before the stats on tab 0; a stat's
   * index is its row index minus this count.
   */
  public int effectCount = 0;
  /**
   * Two slots, matching the two buff sources that initScreen checks.
   */
  private String effectLabels[] = {"",""};

  // ============ 生命周期 ============

  /**
   * 构造宠物属性面板。
   *
   * @param petType 面板类型
   * @param pet 宠物数据引用
   * @param screenWidth 面板宽度（像素）
   * @param screenHeight 面板高度（像素）
   */
  public PetScreen2(short petType, Unit pet, int screenWidth, int screenHeight) {
    // The type passed here drives every per-type branch through the inherited type field.
    super(petType);
    this.pet = pet;
    this.panelWidth = screenWidth;
    this.panelHeight = screenHeight;
    // Must be set before the arrays below are sized, because every per-tab array is allocated with
    // this length.
    this.sectionCount = 4;

    // 初始化数组
    selectedIndex = new int[sectionCount];
    itemCounts = new int[sectionCount];
    scrollOffsets = new int[sectionCount];
    visibleCounts = new int[sectionCount];
    rowHeights = new int[sectionCount];
    sectionTops = new int[sectionCount];
    sectionHeights = new int[sectionCount];

    // When the table cannot be read the constructor stops here with tabs still null, so
    // getActiveTab returns -3 and, with allocated null, onShow does nothing.
    texts = StringTables.readStringArray("/t2");
    if (texts == null) return;

    String prefix[] = new String[sectionCount];
    prefix[0] = texts[0];
    prefix[1] = texts[1];
    // Type 38 takes the labels of tabs 2 and 3 from the general text store instead of the table.
    if(petType == 38) {
      prefix[2] = GameUtils.text(802);
      prefix[3] = GameUtils.text(981);
    } else {
      prefix[2] = texts[2];
      prefix[3] = GameUtils.text(151);
    }

    // 构建Tab选项
    GameUtils.smallFont.stringWidth(texts[16]);
    // Each cell is the widest label plus 5 px on either side, placed at y 30 just under the 30 px
    // title bar.
    tabs = new SegmentBar(prefix, 2, 30,GameUtils.maxTextWidth(prefix) + 2*5, lineHeight);

    // Without a pet or an avatar frame initScreen is skipped, so the list arrays stay null and
    // each draw method returns at its null check.
    if(pet == null)
      return;
    if(pet.frame == null)
      return;
    this.savedVisible = pet.frame.isActive(); // 保存原始状态，离开面板时恢复
    // The script and the visible flag are the only avatar state saved; onShow restores both.
    savedBytes = pet.frame.script;
    // Picks entry 0 and activates the avatar so it is shown in the card, whatever its state was
    // outside this screen.
    pet.frame.selectByKey(0);
    pet.frame.setActive(true);

    // Runs only after the frame check because it reads many pet stats and fills every list.
    initScreen();

    // Type 191 opens on the attribute tab, and both the tab keys and the tab taps are ignored for
    // it, so it stays there.
    if(petType == 191 && tabs != null)
      tabs.setSelected(1);
  }

  /**
   * 撤销未确认的加点，并恢复形象的原始状态。
   */
  public final void onShow() {
    // If the constructor did not reach initScreen, the avatar was never changed, so there is
    // nothing to restore.
    if (allocated == null) return;
    // Undoes stat changes and refunds items first, while the pet still reflects this session's
    // changes, then puts the avatar back.
    revertPending();
    pet.frame.setScript(savedBytes);
    pet.frame.setActive(savedVisible);
  }

  /**
   * 绘制宠物属性面板。
   *
   * @param g 图形上下文
   * @param viewWidth 视口宽度
   * @param viewHeight 视口高度
   */
  public final void paint(Graphics g, int viewWidth, int viewHeight) {
    // Draw calls below register touch regions on every paint; the old ones are cleared only after
    // an input has marked the screen dirty.
    if(needsRedraw) {
      regions.clear();
      needsRedraw = false;
    }
    GameRenderer.clearScreenWithColor(g, 0x604B48);
    // Without a pet only a placeholder is drawn and no region is registered, so touches find
    // nothing.
    if(pet == null) {
      g.setColor(0xFFFFFF);
      g.drawString("--", (panelWidth >> 1), (panelWidth >> 1), Graphics.BOTTOM | Graphics.HCENTER);
      return;
    }

    // The title bar is 30 px high; every section below starts at 30 + lineHeight, under the title
    // and the tab row.
    GameRenderer.drawTitledPanel(g, pet.name + " ( ID : "+pet.id + ")", 0, 0, panelWidth, 30, 1);

    if(tabs != null)
      tabs.paint(g);

    // With no tab bar this gives -3, which falls to default and draws only the frame and popup.
    switch(getActiveTab()) {
      case 0: {
        // 加点面板
        drawPetCard(g, pet, 2, 30 + lineHeight, panelWidth, sectionHeight);

        // Footer strip drawn between the card and the list.
        g.setColor(0xD3C99E);
        g.fillRect(0, 30 + lineHeight + sectionHeight, panelWidth, footerHeight);
        // Type 2 shows the saved point count and the signed change; with savedFeeds 5 and
        // currentFeeds 3 it draws "5" and "-2", and a positive change gets an explicit "+".
        if(type == 2) {
          String name = texts[17];
          g.setColor(0x604B48);
          g.drawString(name, 4, 30 + lineHeight + sectionHeight, Graphics.LEFT | Graphics.TOP);

          // Both numbers are placed relative to the label width, 40 and 80 px past it, and centred
          // vertically in the strip.
          int foodStart = GameUtils.smallFont.stringWidth(name);
          GameRenderer.drawDigitString(g, "" + savedFeeds, foodStart + 20 * 2, 30 + lineHeight + sectionHeight + (footerHeight >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
          int changeValue = currentFeeds - savedFeeds;
          String changeStr = changeValue > 0 ? ("+" + changeValue) : ("" + changeValue);
          GameRenderer.drawDigitString(g, changeStr, foodStart + 20 * 4, 30 + lineHeight + sectionHeight + (footerHeight >> 1), 0, Graphics.HCENTER | Graphics.VCENTER);
        } else if(type == 38) {
          g.setColor(0x604B48);
          g.drawString(GameUtils.text(783), posX + (panelWidth >> 1), 30 + lineHeight + sectionHeight, Graphics.HCENTER | Graphics.TOP);
          g.drawString(GameUtils.text(784), posX + panelWidth - 5, 30 + lineHeight + sectionHeight, Graphics.RIGHT | Graphics.TOP);
        }

        // The list takes what is left of the panel height, and its top is chosen so it ends at the
        // panel bottom; with panelHeight 320 and lineHeight 16 the card is 58, so the height is
        // 320-30-16-58-16 = 200 and the top is 120.
        int _h = panelHeight - 30 - lineHeight - sectionHeight - footerHeight;
        int _t = panelHeight - _h;
        // 加点滚动列表
        sectionHeights[0] = _h;
        sectionTops[0] = _t;
        drawStatList(g, 0, _t, panelWidth, _h,
            selectedIndex[0], scrollOffsets[0],
            0x604B48, 0xFEF8B6, 0xDBDEA3, 0xFFCE4B);
        break;
      }

      // Same layout as tab 0 but with no footer, so the list gets the strip's height as well.
      case 1: {
        drawPetCard(g, pet, 2, 30 + lineHeight, panelWidth, sectionHeight);
        // 属性滚动列表
        int _h = panelHeight - 30 - lineHeight - sectionHeight;
        int _t = panelHeight - _h;
        sectionHeights[1] = _h;
        sectionTops[1] = _t;
        drawSkillList(g, 0, _t, panelWidth, _h,
            selectedIndex[1], scrollOffsets[1],
            0x604B48, 0xFEF8B6, 0xDBDEA3, 0xFFCE4B);
        break;
      }

      // The block above the list defaults to the element block height; type 38 uses the card
      // instead and shrinks the block to the card height.
      case 2: {
        int _h = tallSectionHeight;
        // Type 2 shows three element affinities in place of the card, each row an icon at x 7, a
        // label at x 27 and a number at x 82.
        if(type == 2) {
          Unit g_ = pet;
          int y = 30 + lineHeight;
          int w = panelWidth;
          Graphics g2 = g;
          g.setColor(0xFEF1C2);
          g2.fillRect(2, y, w, tallSectionHeight);

          if (g_ != null) {
            int _y = y + GameUtils.lineHeight;
            g2.setColor(0x604B48);
            int rowH = tallSectionHeight / 3;
            g2.drawImage(GameRenderer.barIcons[1], 7, _y - 5, Graphics.LEFT | Graphics.BOTTOM);
            g2.drawString(GameUtils.text(399), 27, _y, Graphics.LEFT | Graphics.BOTTOM);
            GameRenderer.drawDigitString(g2, "" + g_.earthAffinity, 20 * 4 + 2, _y - 5, 0, Graphics.LEFT | Graphics.BOTTOM);

            g2.drawImage(GameRenderer.barIcons[0], 7, _y + rowH - 5, Graphics.LEFT | Graphics.BOTTOM);
            g2.drawString(GameUtils.text(398), 27, _y + rowH, Graphics.LEFT | Graphics.BOTTOM);
            GameRenderer.drawDigitString(g2, "" + g_.waterAffinity, 20 * 4 + 2, _y + rowH - 5, 0, Graphics.LEFT | Graphics.BOTTOM);

            g2.drawImage(GameRenderer.barIcons[2], 7, _y + 2 * rowH - 5, Graphics.LEFT | Graphics.BOTTOM);
            g2.drawString(GameUtils.text(397), 27, _y + 2 * rowH, Graphics.LEFT | Graphics.BOTTOM);
            GameRenderer.drawDigitString(g2, "" + g_.fireAffinity, 20 * 4 + 2, _y + 2 * rowH - 5, 0, Graphics.LEFT | Graphics.BOTTOM);
          }
        } else if(type == 38) {
          drawPetCard(g, pet, 2, 30 + lineHeight, panelWidth, sectionHeight);
          _h = sectionHeight;
        }
        // Here _t is the list height and _t2 its top; for type 2 with lineHeight 16 the block is
        // 51, so the height is 320-30-16-51 = 223 and the top is 97.
        int _t = panelHeight - 30 - lineHeight - _h;
        int _t2 = panelHeight - _t;
        // 信息滚动列表
        sectionHeights[2] = _t;
        sectionTops[2] = _t2;
        drawInfoList(g, 0, _t2, panelWidth, _t,
            selectedIndex[2], scrollOffsets[2],
            0x604B48, 0xFEF8B6, 0xDBDEA3, 0xFFCE4B, type, pet.hasRangedBonus());
        break;
      }

      case 3: {
        // Type 38 draws the card with the slot list below it; type 2 gives the whole area under
        // the tabs to the stage list; other types draw nothing on this tab.
        if(type == 38) {
          int _h = tallSectionHeight;
          if(type == 38) {
            drawPetCard(g, pet, 2, 30 + lineHeight, panelWidth, sectionHeight);
            _h = sectionHeight;
          }
          int _t = panelHeight - 30 - lineHeight - _h;
          int _t2 = panelHeight - _t;

          // 操作滚动列表
          sectionHeights[3] = _t;
          sectionTops[3] = _t2;
          drawActionList(g, 0, _t2, panelWidth, _t,
              selectedIndex[3], scrollOffsets[3],
              0x604B48, 0xFEF8B6, 0xDBDEA3, 0xFFCE4B, pet.hasRangedBonus());
        }

        if(type == 2) {
          int _h = panelHeight - 30 - lineHeight;
          int _t = panelHeight - _h;
          sectionHeights[3] = _h;
          sectionTops[3] = _t;
          drawLockedActionList(g, 0, _t, panelWidth, _h,
              selectedIndex[3], scrollOffsets[3],
              0x604B48, 0xFEF8B6, 0xDBDEA3, 0xFFCE4B);
        }
        break;
      }

      default:
        break;
    }

    // The frame is drawn over the content and the popup is drawn last, so it sits above
    // everything.
    GameRenderer.drawPanelFrame(g, 0, 0, panelWidth, panelHeight, -1);
    // 弹窗渲染
    if(popup != null)
      popup.paint(g);
  }

  /**
   * 生成限时增益效果的说明文字（效果描述、剩余分钟数及覆盖规则）。
   */
  public final String getBuffTip() {
    // With one effect, whichever buff slot is active is described regardless of selection; with
    // two, tab 0's selected row 0 or 1 picks slot A or B; any other count returns an empty string.
    StringBuffer buffer = new StringBuffer();
    long minutes = 0L;
    String desc = "";
    if(effectCount == 1) {
      if(pet.buffTypeA > 0) {
        desc = Ability.formatEffect((byte) pet.buffTypeA, pet.buffValueA);
        // Minutes are the expiry time minus the current time in milliseconds, divided by 60000 and
        // truncated; 150000 ms left gives 2.
        minutes = (pet.extraBits - System.currentTimeMillis()) / 60000L;
      } else if(pet.buffTypeB > 0) {
        desc = Ability.formatEffect((byte) pet.buffTypeB, pet.buffValueB);
        minutes = (pet.extraBits2 - System.currentTimeMillis()) / 60000L;
      }
    } else {
      if(effectCount != 2) {
        return "";
      }
      // With two effects and a stat row selected, neither branch matches, so the tip shows an
      // empty description and 0 minutes.
      if(getSelectedStat() == 0) {
        desc = Ability.formatEffect((byte) pet.buffTypeA, pet.buffValueA);
        minutes = (pet.extraBits - System.currentTimeMillis()) / 60000L;
      } else if(getSelectedStat() == 1) {
        desc = Ability.formatEffect((byte) pet.buffTypeB, pet.buffValueB);
        minutes = (pet.extraBits2 - System.currentTimeMillis()) / 60000L;
      }
    }
    buffer.append(desc);
    buffer.append("\n");
    buffer.append("剩余时间：" + minutes + " 分钟");
    buffer.append("\n");
    buffer.append(ColoredText.wrapColor("同类型增益效果只保留最新一个，且温泉祝福，喜糖祝福，经验卷轴等效果会互相覆盖。", 0xFF6600));
    return buffer.toString();
  }

  /**
   * 渲染宠物卡片（头部区域：形象、名称信息、三条进度条）。
   *
   * @param g 图形上下文
   * @param y 卡片起始Y坐标
   * @param h 卡片高度
   */
  private void drawPetCard(Graphics g, Unit pet, int x, int y, int w, int h) {
    // Draws nothing without a pet; the x parameter is not used, and the fill starts at x 2.
    if(pet == null) return;

    g.setColor(0xFEF1C2);
    g.fillRect(2, y, w, h);
    int drawIdx = 0;
    // The top text line depends on context: type 38 shows stat 10 and the status text, tab 1 shows
    // labels 93 and 94, and every other case shows stat 10 with resource and id names.
    if(type == 38) {
      String name1 = new StringBuffer().append(GameUtils.localizedAt(10)).append(pet.getStat((byte) 10))
          .append("  ").append(GameUtils.text(793)).append(":").append(statusText).toString();
      g.setColor(0xA5323F);
      g.drawString(name1, 39, y + GameUtils.lineHeight, Graphics.LEFT | Graphics.BOTTOM);
    } else if(getActiveTab() == 1) {
      String name1 = new StringBuffer().append(GameUtils.text(5)).append(" ").append(pet.labelFor((byte)93)).toString();
      g.setColor(0xA5323F);
      g.drawString(name1, 39, y + GameUtils.lineHeight, Graphics.LEFT | Graphics.BOTTOM);
      // The second text starts 10 px past the first, but no further left than 17 px right of the
      // panel middle; with panelWidth 240 and a first text 60 px wide, 107 is raised to 137.
      int idx2 = 37 + GameUtils.smallFont.stringWidth(name1) + 10;
      if(idx2 < 2 + (panelWidth >> 1) + 15)
         idx2 = 2 + (panelWidth >> 1) + 15;
      g.setColor(0xE96300);
      pet.labelFor((byte)94);
      g.drawString(pet.labelFor((byte)94), idx2, y + GameUtils.lineHeight, Graphics.LEFT | Graphics.BOTTOM);
    }
    else {
      String name1 = new StringBuffer().append(GameUtils.localizedAt(10)).append(pet.getStat((byte) 10)).toString();
      g.setColor(0xA5323F);
      g.drawString(name1, 39, y + GameUtils.lineHeight, Graphics.LEFT | Graphics.BOTTOM);

      int idx2 = 37 + GameUtils.smallFont.stringWidth(name1) + 10;
      String name2 = new StringBuffer().append(GameUtils.resourceNames[pet.typeIndex]).append("  ").
          append(GameUtils.text(GameUtils.resourceIds[pet.idIndex])).toString();
      g.drawString(name2, idx2 + 2, y + GameUtils.lineHeight, Graphics.LEFT | Graphics.BOTTOM);
    }

    if(pet.frame != null) {
      // The clip is reset to the whole panel before the avatar is painted, so a clip left from
      // earlier drawing does not cut it.
      g.setClip(0,0,panelWidth,panelHeight);
      // The avatar steps its animation only for type 191, or for type 38 when the pet is not the
      // local player's twin; otherwise it is painted on its current frame.
      if((type == 38 && pet != DataLoader.localPlayer.twin) || type == 191) {
        pet.frame.advance();
      }
      pet.frame.paint(g, 22, y + h -4);
    }

    // Three bars 13 px apart, ending near the card bottom, each pairing a current stat with its
    // maximum: 0 with 2, 1 with 3, and 11 with 80.
    GameRenderer.drawProgressItem(g, 37, y + h - 39, 50, 5, GameRenderer.statIcons[0], 0x450338, 0xFFBB00, 0xA5323F, pet.getStat((byte) 0), pet.getStat((byte) 2), true, true);
    GameRenderer.drawProgressItem(g, 37, y + h - 26, 50, 5, GameRenderer.statIcons[1], 0x450338, 0x16B7FF, 0x474CF6, pet.getStat((byte) 1), pet.getStat((byte) 3), true, true);
    GameRenderer.drawProgressItem(g, 37, y + h - 13, 50, 5, GameRenderer.statIcons[2], 0x450338, 0xFFF9D0, 0x06646A, pet.getStat((byte) 11), pet.getStat((byte) 80), true, true);
  }

  /**
   * 渲染加点滚动列表：限时增益效果行在前，其后为各可加点属性（减号/加号按钮、当前值）。
   *
   * @param g 图形上下文
   * @param y 列表起始Y坐标
   * @param h 可用高度
   */
  private void drawStatList(Graphics g, int x, int y, int w, int h,
                            int selIdx, int scrollOffset,
                            int normalColor, int highlightBg, int altColor1, int altColor2) {
    // Before initScreen has run both arrays are null and nothing is drawn.
    if(statLabels == null || statValues == null) return;
    int totalItems = itemCounts[0];
    // The number of rows is how many rowUnit steps fit in the height, and the row height is then
    // stretched to fill it; with h 200 and lineHeight 16, rowUnit is 24, giving 8 rows of 25 px.
    int numVisible = (h - 2) / rowUnit;
    visibleCounts[0] = numVisible;
    int rowHeight = h / numVisible;
    rowHeights[0] = rowHeight;
    // Half the width of a sample value sets how far the minus and plus icons sit from the column
    // centre.
    int iconW = GameUtils.smallFont.stringWidth("999(+999)") >> 1;
    // Vertical padding that centres one text line in a row whose height is larger than the line.
    int voff = (rowHeight - GameUtils.lineHeight) >> 1;

    // 可见项
    for (int i = 0; i < numVisible; i++) {
      // Rows past the last item are still drawn as empty stripes and still register row regions.
      int idx = scrollOffset + i;
      int rowY = y + i * rowHeight;

      // 选中行高亮
      g.setColor((i & 1) == 0 ? altColor1 : altColor2);
      if (selIdx == idx) {
        g.setColor(highlightBg);
      }
      g.fillRect(1, rowY + 1, w - 2, rowHeight);
      // The region id is the absolute list index, which is what onTouch compares with the
      // selection and item count.
      this.addRegion(new Integer(idx), 1, rowY + 1, w - 2 - (scrollable ? 10 : 0), rowHeight);

      // The first effectCount rows are buff rows, and the stat rows follow them.
      if(idx < effectCount) {
        g.setColor(normalColor);
        ColoredText color = ColoredText.of(this.effectLabels[idx]);
        color.draw(g, 10, rowY + rowHeight - voff, Graphics.LEFT | Graphics.BOTTOM);
      } else if(idx < statLabels.length + effectCount) {
        // 属性名称
        g.setColor(normalColor);
        int statIdx = idx - effectCount;
        g.drawString(statLabels[statIdx], 10, rowY + rowHeight - voff, Graphics.LEFT | Graphics.BOTTOM);

        // 原始值（附加值）
        int originStat = statValues[statIdx] - allocated[statIdx];
        // The middle column shows the value before this session's changes without the bonus, then
        // the bonus; with a stat of 25, 3 points added and a bonus of 4, it reads "18(+4)".
        int nowStat = originStat - bonuses[statIdx];
        String valueText = new StringBuffer().append(nowStat).append(bonuses[statIdx] > 0 ? ("(+" + bonuses[statIdx] + ")") : "").toString();
        g.drawString(valueText, (w >> 1), rowY + rowHeight - voff, Graphics.HCENTER | Graphics.BOTTOM);

        // Only type 2 gets buttons, and they are registered 8 px wider on each side than the icon
        // to make them easier to hit.
        if(type == 2) {
          // 减号/加号按钮及其点击区域
          int imgW = GameRenderer.extraImageB.getWidth();
          GameRenderer.extraImageB.getHeight();

          g.drawImage(GameRenderer.extraImageB, (w >> 1) - iconW, rowY + (rowHeight >> 1), Graphics.RIGHT | Graphics.VCENTER);
          g.drawImage(GameRenderer.extraImageA, (w >> 1) + iconW, rowY + (rowHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
          // The minus id is the row index + 100 and the plus id is the row index + 106; onTouch
          // takes away 100 and effectCount, so with one buff row, stat row 3 gives 103, meaning
          // minus for stat 2, and 109, meaning plus for stat 2.
          this.addRegion(new Integer(idx + 100), (w >> 1) - iconW - imgW - 8, rowY, imgW + 16, rowHeight);
          this.addRegion(new Integer(idx + 6 + 100), (w >> 1) + iconW - 8, rowY, imgW + 16, rowHeight);

          // 当前值（已加点或已减点时变色）
          if (allocated[statIdx] < 0) {
            g.setColor(0xF00000);  // 红色：已减点
          } else if (allocated[statIdx] > 0) {
            g.setColor(0xC200);  // 绿色：已加点
          }
          g.drawString("" + (statValues[statIdx] - bonuses[statIdx]), w - 20, rowY + rowHeight - voff, Graphics.RIGHT | Graphics.BOTTOM);
        } else if(type == 38) {
          // 显示百分比
          g.drawString((percents[idx]) + "%", w - 20, rowY + rowHeight - voff, Graphics.RIGHT | Graphics.BOTTOM);
        }
      }
    }

    // 滚动条
    int sliderX = w - 12;
    // A non-negative result is the thumb's offset from the list top; it splits the slider into an
    // area above (id 1001), an area below (1002) and the thumb itself (10001).
    int dragThumbY = GameRenderer.drawSliderValue(g,
        sliderX,
        y, 10, numVisible * rowHeight,
        scrollOffset, selIdx - scrollOffset, visibleCounts[0], totalItems,
        GameRenderer.extraImageC, 0xFFF29B, 0x4C53);
    if(dragThumbY >= 0) {
      scrollable = true;
      int thumbHeight = GameRenderer.extraImageC.getHeight();
      // 滚动块上方区域
      this.addRegion(new Integer(1001), sliderX, y, 10, dragThumbY);
      // 滚动块下方区域
      this.addRegion(new Integer(1002), sliderX, y + dragThumbY + thumbHeight, 10, numVisible * rowHeight - dragThumbY - thumbHeight);
      // 滚动块
      this.addRegion(new Integer(10001), sliderX, y + dragThumbY, 10, thumbHeight);
    }
    // 底部箭头
    if (scrollOffset + numVisible < totalItems) {
      GameRenderer.drawIconByType(g, (w >> 1), y + h, 17, 3);
    }
  }

  /**
   * 渲染属性滚动列表（名称 + 数值，数值过长时缩放显示）。
   *
   * @param g 图形上下文
   * @param y 列表起始Y坐标
   * @param h 可用高度
   */
  private void drawSkillList(Graphics g, int x, int y, int w, int h,
                             int selIdx, int scrollOffset,
                             int normalColor, int highlightBg, int altColor1, int altColor2) {
    // The item count is taken from the labels, which for type 191 include the two skill rows.
    if (attributeLabels == null || attributeValues == null) return;
    int totalItems = attributeLabels.length;
    int numVisible = (h - 2) / rowUnit;
    visibleCounts[1] = numVisible;
    int rowHeight = h / numVisible;
    rowHeights[1] = rowHeight;
    int voff = (rowHeight - GameUtils.lineHeight) >> 1;

    // 可见项
    for (int i = 0; i < numVisible; i++) {
      int idx = scrollOffset + i;
      int rowY = y + i * rowHeight;

      // 选中行高亮
      g.setColor((i & 1) == 0 ? altColor1 : altColor2);
      boolean highlighted = false;
      if (selIdx == idx) {
        g.setColor(highlightBg);
        highlighted = true;
      }
      g.fillRect(1, rowY + 1, w - 2, rowHeight);
      this.addRegion(new Integer(idx), 1, rowY + 1, w - 2 - (scrollable ? 10 : 0), rowHeight);

      if(idx < attributeLabels.length) {
        g.setColor(normalColor);
        // 属性名称（固定起点）
        ColoredText text = ColoredText.of(attributeLabels[idx]);
        text.draw(g, 10, rowY + rowHeight - voff, Graphics.LEFT | Graphics.BOTTOM);

        // 数值（右对齐）
        int dw = GameUtils.smallFont.stringWidth(attributeValues[idx]);
        ColoredText valueText = ColoredText.of(attributeValues[idx]);
        if(dw >= (GameRenderer.screenWidth / 2)) {
          GameRenderer.drawLabelFit(g, valueText, w - 20, rowY + rowHeight - voff, GameRenderer.screenWidth / 2, highlighted, 8);
        } else {
          valueText.draw(g, w - 20, rowY + rowHeight - voff, Graphics.RIGHT | Graphics.BOTTOM);
        }
      }
    }

    // 滚动条
    int sliderX = w - 12;
    int dragThumbY = GameRenderer.drawSliderValue(g,
        sliderX, y, 10, numVisible * rowHeight,
        scrollOffset, selIdx - scrollOffset, visibleCounts[1], totalItems,
        GameRenderer.extraImageC, 0xFFF29B, 0x4C53);
    if(dragThumbY >= 0) {
      scrollable = true;
      int thumbHeight = GameRenderer.extraImageC.getHeight();
      // 滚动块上方区域
      this.addRegion(new Integer(1001), sliderX, y, 10, dragThumbY);
      // 滚动块下方区域
      this.addRegion(new Integer(1002), sliderX, y + dragThumbY + thumbHeight, 10, numVisible * rowHeight - dragThumbY - thumbHeight);
      // 滚动块
      this.addRegion(new Integer(10001), sliderX, y + dragThumbY, 10, thumbHeight);
    }
    // 底部箭头
    if (scrollOffset + numVisible < totalItems) {
      GameRenderer.drawIconByType(g, (w >> 1), y + h, 17, 3);
    }
  }

  /**
   * 渲染信息滚动列表。
   *
   * @param g 图形上下文
   * @param y 列表起始Y坐标
   * @param h 可用高度
   */
  private void drawInfoList(Graphics g, int x, int y, int w, int h,
                            int selIdx, int scrollOffset,
                            int normalColor, int highlightBg, int altColor1, int altColor2, short type, boolean isTimeLimit) {
    // Lays out rows like the other lists; only row 0 has a special form.
    if (infoLabels == null || infoValues == null) return;
    int totalItems = infoLabels.length;
    int numVisible = (h - 2) / rowUnit;
    visibleCounts[2] = numVisible;
    int rowHeight = h / numVisible;
    rowHeights[2] = rowHeight;
    int voff = (rowHeight - GameUtils.lineHeight) >> 1;

    // 可见项
    for (int i = 0; i < numVisible; i++) {
      int idx = scrollOffset + i;
      int rowY = y + i * rowHeight;

      // 选中行高亮
      g.setColor((i & 1) == 0 ? altColor1 : altColor2);
      if (selIdx == idx) {
        g.setColor(highlightBg);
      }
      g.fillRect(1, rowY + 1, w - 2, rowHeight);
      this.addRegion(new Integer(idx), 1, rowY + 1, w - 2 - (scrollable ? 10 : 0), rowHeight);

      if(idx < infoLabels.length) {
        g.setColor(normalColor);
        // 名称（固定起点）
        g.drawString(infoLabels[idx], 10, rowY + rowHeight - voff, Graphics.LEFT | Graphics.BOTTOM);

        // For type 38 with the ranged bonus, row 0 draws a red tag flush right and right-aligns
        // the value just left of it.
        if(idx == 0 && type == 38 && isTimeLimit) {
          int dw = w - 20;
          // 红色标记（右对齐），值紧贴其左侧
          g.setColor(0xFF0000);
          String tag = "(" + GameUtils.text(125) + ")" ;
          g.drawString(tag, dw , rowY + rowHeight - voff, Graphics.BOTTOM | Graphics.RIGHT);
          g.setColor(normalColor);
          g.drawString(infoValues[idx], dw - GameUtils.smallFont.stringWidth(tag), rowY + rowHeight - voff, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
          // 值（右对齐）
          g.drawString(infoValues[idx], w - 20, rowY + rowHeight - voff, Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
    }

    // 滚动条
    int sliderX = w - 12;
    int dragThumbY = GameRenderer.drawSliderValue(g,
        sliderX, y, 10, numVisible * rowHeight,
        scrollOffset, selIdx - scrollOffset, visibleCounts[2], totalItems,
        GameRenderer.extraImageC, 0xFFF29B, 0x4C53);
    if(dragThumbY >= 0) {
      scrollable = true;
      int thumbHeight = GameRenderer.extraImageC.getHeight();
      // 滚动块上方区域
      this.addRegion(new Integer(1001), sliderX, y, 10, dragThumbY);
      // 滚动块下方区域
      this.addRegion(new Integer(1002), sliderX, y + dragThumbY + thumbHeight, 10, numVisible * rowHeight - dragThumbY - thumbHeight);
      // 滚动块
      this.addRegion(new Integer(10001), sliderX, y + dragThumbY, 10, thumbHeight);
    }
    // 底部箭头
    if (scrollOffset + numVisible < totalItems) {
      GameRenderer.drawIconByType(g, (w >> 1), y + h, 17, 3);
    }
  }

  /**
   * 渲染操作滚动列表；第0、3、6项的值仅在 hasSummary 时以红色显示。
   *
   * @param g 图形上下文
   * @param y 列表起始Y坐标
   * @param h 可用高度
   */
  private void drawActionList(Graphics g, int x, int y, int w, int h,
                              int selIdx, int scrollOffset,
                              int normalColor, int highlightBg, int altColor1, int altColor2, boolean hasSummary) {
    // Unlike drawLockedActionList, this returns at once when there are no labels.
    if (actionLabels == null) return;

    int totalItems = actionLabels.length;
    int numVisible = (h - 2) / rowUnit;
    visibleCounts[3] = numVisible;
    int rowHeight = h / numVisible;
    rowHeights[3] = rowHeight;
    int voff = (rowHeight - GameUtils.lineHeight) >> 1;

    // 可见项
    for (int i = 0; i < numVisible; i++) {
      int idx = scrollOffset + i;
      int rowY = y + i * rowHeight;

      // 选中行高亮
      g.setColor((i & 1) == 0 ? altColor1 : altColor2);
      if (selIdx == idx) {
        g.setColor(highlightBg);
      }
      g.fillRect(1, rowY + 1, w - 2, rowHeight);
      this.addRegion(new Integer(idx), 1, rowY + 1, w - 2 - (scrollable ? 10 : 0), rowHeight);

      if(idx < actionLabels.length) {
        g.setColor(normalColor);
        // 名称（固定起点）
        g.drawString(actionLabels[idx], 10, rowY + rowHeight - voff, Graphics.LEFT | Graphics.BOTTOM);

        // 值（右对齐）
        if(idx == 0 || idx == 3 || idx == 6) {
          if(!hasSummary)
            continue;
          g.setColor(0xFF0000);
        }
        g.drawString(actionValues[idx], w - 20, rowY + rowHeight - voff, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }

    // 滚动条
    int sliderX = w - 12;
    int dragThumbY = GameRenderer.drawSliderValue(g,
        sliderX, y, 10, numVisible * rowHeight,
        scrollOffset, selIdx - scrollOffset, visibleCounts[3], totalItems,
        GameRenderer.extraImageC, 0xFFF29B, 0x4C53);
    if(dragThumbY >= 0) {
      scrollable = true;
      int thumbHeight = GameRenderer.extraImageC.getHeight();
      // 滚动块上方区域
      this.addRegion(new Integer(1001), sliderX, y, 10, dragThumbY);
      // 滚动块下方区域
      this.addRegion(new Integer(1002), sliderX, y + dragThumbY + thumbHeight, 10, numVisible * rowHeight - dragThumbY - thumbHeight);
      // 滚动块
      this.addRegion(new Integer(10001), sliderX, y + dragThumbY, 10, thumbHeight);
    }
    // 底部箭头
    if (scrollOffset + numVisible < totalItems) {
      GameRenderer.drawIconByType(g, (w >> 1), y + h, 17, 3);
    }
  }

  /**
   * 渲染操作滚动列表（值一律红色显示）。
   *
   * @param g 图形上下文
   * @param y 列表起始Y坐标
   * @param h 可用高度
   */
  private void drawLockedActionList(Graphics g, int x, int y, int w, int h,
                                    int selIdx, int scrollOffset,
                                    int normalColor, int highlightBg, int altColor1, int altColor2) {
    int numVisible = (h - 2) / rowUnit;
    visibleCounts[3] = numVisible;
    int rowHeight = h / numVisible;
    rowHeights[3] = rowHeight;
    int voff = (rowHeight - GameUtils.lineHeight) >> 1;

    // The clip is reset to the full screen before the rows are drawn.
    g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
    // 可见项
    for (int i = 0; i < numVisible; i++) {
      int idx = scrollOffset + i;
      int rowY = y + i * rowHeight;

      // 选中行高亮
      g.setColor((i & 1) == 0 ? altColor1 : altColor2);
      if (selIdx == idx) {
        g.setColor(highlightBg);
      }
      g.fillRect(1, rowY + 1, w - 2, rowHeight);
      this.addRegion(new Integer(idx), 1, rowY + 1, w - 2 - (scrollable ? 10 : 0), rowHeight);

      // Tolerates null labels: striped rows and regions are still drawn, and the item count for
      // the slider becomes 0.
      if(actionLabels != null && idx < actionLabels.length) {
        g.setColor(normalColor);
        // 名称（固定起点）
        g.drawString(actionLabels[idx], 10, rowY + rowHeight - voff, Graphics.LEFT | Graphics.BOTTOM);

        // 值（右对齐）
        g.setColor(0xFF0000);
        g.drawString(actionValues[idx], w - 20, rowY + rowHeight - voff, Graphics.BOTTOM | Graphics.RIGHT);
      }
    }

    int totalItems = 0;
    if(actionLabels != null)
      totalItems = actionLabels.length;

    // 滚动条
    int sliderX = w - 12;
    int dragThumbY = GameRenderer.drawSliderValue(g,
        sliderX, y, 10, numVisible * rowHeight,
        scrollOffset, selIdx - scrollOffset, visibleCounts[3], totalItems,
        GameRenderer.extraImageC, 0xFFF29B, 0x4C53);
    if(dragThumbY >= 0) {
      scrollable = true;
      int thumbHeight = GameRenderer.extraImageC.getHeight();
      // 滚动块上方区域
      this.addRegion(new Integer(1001), sliderX, y, 10, dragThumbY);
      // 滚动块下方区域
      this.addRegion(new Integer(1002), sliderX, y + dragThumbY + thumbHeight, 10, numVisible * rowHeight - dragThumbY - thumbHeight);
      // 滚动块
      this.addRegion(new Integer(10001), sliderX, y + dragThumbY, 10, thumbHeight);
    }
    // 底部箭头
    if (scrollOffset + numVisible < totalItems) {
      GameRenderer.drawIconByType(g, (w >> 1), y + h, 17, 3);
    }
  }

// ============ 交互逻辑 ============
  /**
   * @return 始终为null
   */
  public final String getSelection() {
    return null;
  }

  /**
   * 按键处理；有弹窗时优先交给弹窗。
   *
   * @param key 键值
   * @param police 附加参数（转交弹窗）
   */
  public final void onKey(int key, int police) {
    // An open popup takes every key: the back code closes it, the two confirm codes resolve the
    // selected option below, and any other key is passed to the popup.
    if(popup != null) {
      if(key == 65537) {
        popup = null;
        return;
      }
      if(key != 0x10000 && key != 53) {
        popup.onKey(key, police);
      } else {
        // Choosing text 55: types 2 and 5 just close, type 1 closes and discards the pending
        // allocation, and any other type reverts and leaves the screen through fireUpdate.
        if(GameUtils.text(55).equals(popup.getSelection())) {
          if(popup.type == 2) {
            this.popup = null;
            return;
          }
          if(popup.type == 5) {
            this.popup = null;
            return;
          }
          if(popup.type == 1) {
            this.popup = null;
            this.revertPending();
            this.refreshValues();
            return;
          }
          this.onShow();
          this.fireUpdate();
          return;
        }
        if(GameUtils.text(43).equals(popup.getSelection())) {
          this.popup = null;
          return;
        }
        // Text 0 is the second option of the missing-items dialogs; it closes the dialog and fires
        // action 8.
        if(GameUtils.text(0).equals(popup.getSelection())) {
          this.popup = null;
          this.fireAction(8);
          return;
        }
        // Any other option on the confirm-allocation dialog commits: in operational state action
        // 19 fires and the popup stays open; otherwise action 7 fires, the allocation is zeroed,
        // the point baseline moves to the current count, and initScreen rebuilds everything with a
        // fresh snapshot.
        if(popup.type == 1) {
          if(GameUtils.isOperational()) {
            this.fireAction(19);
            return;
          }
          this.fireAction(7);
          for(int i = 0; i < allocated.length; i++) {
            allocated[i] = 0;
          }
          savedFeeds = currentFeeds;
          this.popup = null;
          this.initScreen();
        } else if(popup.type == 2) {
          this.fireAction(10);
          this.popup = null;
        } else if(popup.type == 5) {
          this.fireAction(22);
          this.popup = null;
        }
      }
      return;
    }
    // Keys 49 and 51 switch tabs, 50 and 56 move the selection, 52 and 54 are minus and plus, 53
    // and 0x10000 confirm, and 65537 goes back; 65538 also switches to the next tab.
    switch(key) {
      case 49:
        // Type 191 ignores tab keys, which stops it from leaving the tab that the constructor
        // chose.
        if(type != 191) {
          if(tabs != null)
            tabs.previous();
          needsRedraw = true;
          return;
        }
        break;
      case 50:
        moveUp(true);
        needsRedraw = true;
        return;
      case 51:
      case 65538:
        if(type != 191) {
          if(tabs != null)
            tabs.next();
          needsRedraw = true;
          return;
        }
        break;

      case 52:
        // 减点
        if(type == 2 && selectedIndex[0] - effectCount >= 0 && getActiveTab() == 0) {
          // With nothing pending, the first minus either fires action 19 in operational state or
          // opens a notice showing the per-point cost and switches to paid mode; the method then
          // continues, so one paid reduction can apply in the same key press.
          if(hasNoChanges()) {
            if(GameUtils.isOperational()) {
              this.fireAction(19);
              return;
            }
            String nameNext = GameUtils.costText(GameUtils.feeCost);
            openDialog((byte) 3, StringTables.replacePlaceholder(texts[13], nameNext) + texts[14],
                new String[]{GameUtils.text(43)}, 110);
            freshSession = false;
          }
          byte attrCode = indexToAttrCode(selectedIndex[0] - effectCount);
          // Free mode can only take back points added in this session; each undo returns one point
          // to stat 79 and to currentFeeds.
          if(freshSession) {
            // 只能退回本次已加的点
            if(allocated[selectedIndex[0] - effectCount] > 0) {
              pet.setField(attrCode, -1);
              pet.setField((byte) 79, 1);
              currentFeeds++;
              allocated[selectedIndex[0] - effectCount]--;
              this.refreshValues();
              return;
            }
            break;
          }

          // 消耗道具降低属性，附加部分不可降低
          if(pet.getStat(attrCode) - bonuses[selectedIndex[0] - effectCount] > 0) {
            int[] lvup = GameUtils.feeCost;
            // Without the items, a two-option dialog offers option text 0, which fires action 8
            // from the popup handler.
            if(!GameState.hasItems(lvup)) {
              String nameNext = GameUtils.costText(lvup);
              openDialog((byte) 4,
                  StringTables.replacePlaceholder(texts[13] + texts[15], nameNext),
                  new String[]{GameUtils.text(43), GameUtils.text(0)}, 110);
              return;
            }
            pet.setField(attrCode, -1);
            pet.setField((byte) 79, 1);
            pet.applyCost(lvup, true);
            currentFeeds++;
            allocated[selectedIndex[0] - effectCount]--;
            this.refreshValues();
            return;
          }
        }
        break;

      case 53:
      case 0x10000: {
        // On tabs 0 and 1 confirm just fires action 0; tabs 2 and 3 are handled per type below,
        // and a case that matches nothing ends at the break.
        if (getActiveTab() != 0 && getActiveTab() != 1) {
          // 洗点
          if(type == 38 && getActiveTab() == 2 && pet.hasRangedBonus()) {
            if(selectedIndex != null && selectedIndex[2] == 0) {
              if(GameUtils.isOperational()) {
                this.fireAction(19);
                return;
              }
              String resous = GameUtils.text(1222);
              String eras = GameUtils.costText(GameUtils.resetCost);
              resous = StringTables.replacePlaceholder(resous, ColoredText.wrapColor("" + eras, 0xFF0000));
              if(!GameState.hasItems(GameUtils.resetCost)) {
                openDialog((byte) 4,
                    resous + texts[15],
                    new String[]{GameUtils.text(43), GameUtils.text(0)},
                    110);
                return;
              }
              openDialog((byte) 2, resous, GameUtils.pairLabelsC, 100);
              return;
            }
            break;
          }

          if(this.type == 38 && getActiveTab() == 3 && pet.hasRangedBonus()) {
            if (selectedIndex == null) {
              break;
            }
            // Slot header rows 0, 3 and 6 open a type 5 dialog; a filled slot lists the attribute
            // and skill it would lose, and its accept option fires action 22, while an empty slot
            // gets a one-button notice.
            int selectedIdx = getSectionSelection(3);
            // 0，3，6：各栏位的标题行
            if (selectedIdx == 0 || selectedIdx == 3 || selectedIdx == 6) {
              boolean sigDataValid = false;
              String sigText = null;
              String sigMaterial = null;

              if (selectedIdx == 0 && (pet.slot1Attr != 0 || pet.slot1Skill != 0)) {
                sigDataValid = true;
                sigText = formatValueWithBonus(pet.slot1Attr, false);
                sigMaterial = formatSourceName(pet.slot1Skill, null);
              } else if (selectedIdx == 3 && (pet.slot2Attr != 0 || pet.slot2Skill != 0)) {
                sigDataValid = true;
                sigText = formatValueWithBonus(pet.slot2Attr, false);
                sigMaterial = formatSourceName(pet.slot2Skill, null);
              } else if (selectedIdx == 6 && (pet.slot3Attr != 0 || pet.slot3Skill != 0)) {
                sigDataValid = true;
                sigText = formatValueWithBonus(pet.slot3Attr, false);
                sigMaterial = formatSourceName(pet.slot3Skill, null);
              }

              if (sigDataValid) {
                StringBuffer sb = new StringBuffer();
                sb.append(GameUtils.text(1365) + "将会使你的宠物失去");

                sb.append("\n");
                sb.append(ColoredText.wrapColor(GameUtils.text(279) + ":" + sigText, 0xFF0000));

                sb.append("\n");
                sb.append(ColoredText.wrapColor(GameUtils.text(12) + ":" + sigMaterial, 0xFF0000));

                sb.append("\n");
                sb.append("你的宠物将会恢复一次融合次数,");
                sb.append(new StringBuffer().append(GameUtils.text(389)).append("放弃").append("?").toString());

                this.openDialog((byte) 5, sb.toString(), GameUtils.pairLabelsC, GameRenderer.centerY);
                if(popup != null)
                  popup.applyAltColors();
              } else {
                this.openDialog((byte) 5,
                        GameUtils.text(546) + GameUtils.text(981),
                        new String[]{GameUtils.text(43)}, GameRenderer.centerY);
              }
            }

            // The last row of each slot, 2, 5 or 8, fires action 26 directly.
            if (selectedIdx == 2 || selectedIdx == 5 || selectedIdx == 8) {
              this.fireAction(26);
            }
          }

          // For type 2 the final closing row fires action 25 and each stage row fires action 23.
          if(type == 2 && getActiveTab() == 3) {
            if(selectedIndex[3] == itemCounts[3] - 1) {
              this.fireAction(25);
              return;
            }
            this.fireAction(23);
            return;
          }
          break;
        }
        this.fireAction(0);
        return;
      }

      case 54:
        // 加点
        if(type == 2 && selectedIndex[0] - effectCount >= 0 && getActiveTab() == 0) {
          // With nothing pending, plus returns to free mode, so a plus pressed after a confirmed
          // paid session spends free points again.
          if(hasNoChanges()) {
            freshSession = true;
          }
          byte attrCode = indexToAttrCode(selectedIndex[0] - effectCount);
          if(freshSession) {
            // 还有剩余加点数
            if(currentFeeds > 0) {
              currentFeeds--;
              allocated[selectedIndex[0] - effectCount]++;
              pet.setField(attrCode, 1);
              pet.setField((byte) 79, -1);
              this.refreshValues();
              return;
            }
            break;
          }

          // 撤回付费降低的点，并返还道具
          if(allocated[selectedIndex[0] - effectCount] < 0) {
            currentFeeds--;
            allocated[selectedIndex[0] - effectCount]++;
            pet.setField(attrCode, 1);
            pet.setField((byte) 79, -1);
            pet.applyCost(GameUtils.feeCost, false);
            this.refreshValues();
            return;
          }
        }
        break;

      case 56:
        moveDown(true);
        needsRedraw = true;
        return;

      // Back with pending changes opens the type 1 confirm dialog with the change summary, at a
      // height equal to centerY; needsScroll is set after openDialog because openDialog clears it.
      case 65537:
        if(allocated != null && !hasNoChanges()) {
          String message = buildChangeSummary();
          openDialog((byte)1, message, GameUtils.pairLabelsC, (GameRenderer.centerY + GameRenderer.centerY) >> 1);
          this.popup.needsScroll = true;
          return;
        }
        // With no pending change, back restores the avatar and leaves through fireUpdate.
        this.onShow();
        this.fireUpdate();
        break;

      default:
        break;
    }
  }

  /**
   * 按Tab获取选中索引。
   *
   * @param tab Tab索引
   * @return 选中项索引，无效时为-1
   */
  public final int getSectionSelection(int tab) {
    // Returns -1 before the arrays exist or for a tab outside 0 to 3.
    if (selectedIndex == null) return -1;
    if (tab >= 0 && tab < selectedIndex.length) return selectedIndex[tab];
    return -1;
  }

  /**
   * Returns -3 when the table load failed and no tab bar exists.
   */
  public final int getActiveTab() {
    if(tabs == null)
      return -3;
    return tabs.getSelected();
  }

  /**
   * Returns tab 0's raw row, which counts the buff rows; getBuffTip relies on that.
   */
  public final int getSelectedStat() {
    if(selectedIndex == null) return -1;
    return selectedIndex[0];
  }

  /**
   * 向上移动选中。
   *
   * @param wrap 是否循环，true时到顶跳到末项；false时停在顶部
   */
  private final void moveUp(boolean wrap) {
    // Acts on the active tab and needs the tab bar, since the tab index addresses every per-tab
    // array.
    int secIdx = getActiveTab();
    selectedIndex[secIdx]--;
    if (selectedIndex[secIdx] < 0) {
      if (wrap) {
        // Wrapping selects the last item and scrolls so the last page fills the view; with 8 items
        // and 5 visible rows the offset becomes 3, and shorter lists stay at 0.
        selectedIndex[secIdx] = itemCounts[secIdx] - 1;
        scrollOffsets[secIdx] = (itemCounts[secIdx] - visibleCounts[secIdx]) >= 0
            ? (itemCounts[secIdx] - visibleCounts[secIdx]) : 0;
      } else {
        selectedIndex[secIdx] = 0;
      }
    }
    // Scrolls up just far enough that the selection becomes the top visible row.
    if (selectedIndex[secIdx] < scrollOffsets[secIdx]) {
      scrollOffsets[secIdx] = selectedIndex[secIdx];
    }
  }

  /**
   * 向下移动选中。
   *
   * @param wrap 是否循环，true时到底跳回首项；false时停在底部
   */
  private final void moveDown(boolean wrap) {
    // Acts on the active tab, like moveUp.
    int secIdx = getActiveTab();
    selectedIndex[secIdx]++;
    if (selectedIndex[secIdx] >= itemCounts[secIdx]) {
      if (wrap) {
        selectedIndex[secIdx] = 0;
        scrollOffsets[secIdx] = 0;
      } else {
        selectedIndex[secIdx] = itemCounts[secIdx] - 1;
      }
    }
    // Moving past the bottom visible row scrolls by exactly one, which is enough because the
    // selection moves one step at a time.
    if (selectedIndex[secIdx] >= scrollOffsets[secIdx] + visibleCounts[secIdx]) {
      scrollOffsets[secIdx]++;
    }
  }

  // ============ 帧更新 ============

  public final void onTick() {
  }

  /** 加点列表索引 → 属性代码 */
  private static byte indexToAttrCode(int i) {
    // Maps tab 0 stat indices 0 to 5 to stat codes in the same order as readStatValues, statLabels
    // and bonuses; index 2 gives code 9.
    byte[] codes = new byte[]{4, 5, 9, 8, 7, 6};
    return codes[i];
  }

  /**
   * 重新生成操作值。
   */
  public final void refreshActionValues() {
    // Rebuilds the slot rows from the pet's current slot fields; the labels are not changed.
    this.actionValues = this.buildSummaryRows();
  }

  // ======== 属性读取 =========
  private void refreshValues() {
    // Called after each point change; buildSkillRows(false) also refreshes currentValues, which
    // buildChangeSummary reads, so it must run before the summary is built.
    statValues = readStatValues();
    attributeValues = buildSkillRows(false);// 属性值（含变化量）
    infoValues = buildInfoValues();  // 信息项值
  }

  /** 读取可加点属性的当前值，顺序与 indexToAttrCode 一致 */
  private int[] readStatValues() {
      // Each value includes the bonus; the order must match indexToAttrCode for allocated and
      // bonuses to line up.
      return new int[]{
        pet.getStat((byte) 4),
        pet.getStat((byte) 5),
        pet.getStat((byte) 9),
        pet.getStat((byte) 8),
        pet.getStat((byte) 7),
        pet.getStat((byte) 6),
    };
  }

  /**
   * 构建属性值数组。
   * takeSnapshot 为 true 时记录基准值；否则与基准比较，在数值后附加变化量。
   */
  private String[] buildSkillRows(boolean takeSnapshot) {
    // Scans the owned abilities, so when several share a category the last one found supplies the
    // text.
    String primarySkillText = "无技能";
    String secondarySkillText = "无技能";
    if(pet.ownedIds != null) {
      for(int i = 0; i < pet.ownedIds.length; i++) {
        Ability skill = pet.getItemAt((byte) i);
        if(skill != null) {
          if(skill.category == 2) {
            this.secondaryBuff = skill;
            secondarySkillText = skill.title + " " + skill.level + GameUtils.text(242);
          } else if(skill.category == 3) {
            this.primaryBuff = skill;
            primarySkillText = skill.title + " " + skill.level + GameUtils.text(242);
          }
        }
      }
    }

    // Twenty-one values in the order of attributeLabels; two show fixed maxima, 700 and 500.
    String skillValues[] =  new String[]{
        "" + pet.getStat((byte) 10),
        "" + pet.getStat((byte) 78),
        "" + pet.getStat((byte) 48),
        "" + pet.getStat((byte) 75),
        "" + pet.getStat((byte) 76),
        "" + pet.getStat((byte) 41),
        "" + pet.getStat((byte) 49),
        "" + pet.getStat((byte) 50),
        "" + pet.getStat((byte) 51),
        "" + pet.getStat((byte) 52),
        "" + pet.getStat((byte) 53),
        "" + pet.getStat((byte) 58),
        "" + pet.getStat((byte) 59),
        "" + pet.getStat((byte) 56),
        "" + pet.getStat((byte) 72),
        "" + pet.getStat((byte) 73),
        "" + pet.getStat((byte) 55),
        "" + pet.getStat((byte) 57),
        pet.getStat((byte) 61) + "/" + 700,
        "" + pet.getStat((byte) 62),
        pet.getStat((byte) 74) + "/" + 500,
    };
    // Type 191 appends the two skill texts, matching the two labels that initScreen appends for
    // that type.
    if(type == 191) {
      String[] baseRows = skillValues;
      skillValues = new String[baseRows.length + 2];
      for(int i = 0; i < baseRows.length; i++) {
        skillValues[i] = baseRows[i];
      }

      skillValues[baseRows.length] = primarySkillText;
      skillValues[baseRows.length + 1] = secondarySkillText;
    }
    // The snapshot parses every row with a fallback of 0, and also captures stats 2 and 3 for the
    // summary's two extra rows.
    if(takeSnapshot) {
      // 保存属性快照
      this.baseValues = new int[skillValues.length];
      this.currentValues = new int[skillValues.length];
      for(int i = 0; i < skillValues.length; i++) {
        baseValues[i] = GameUtils.parseIntOr(skillValues[i], 0);
        currentValues[i] = baseValues[i];
      }
      this.snapshotA = pet.getStat((byte) 2);
      this.snapshotB = pet.getStat((byte) 3);
      return skillValues;
    }
    // Without a snapshot there is nothing to compare against, so null is returned.
    if(baseValues == null) return null;
    for(int i = 0; i < skillValues.length; i++) {
      int baseVal = baseValues[i];
      int currentVal = GameUtils.parseIntOr(skillValues[i], 0);
      currentValues[i] = currentVal;
      int diff = currentVal - baseVal;
      // Changed rows get a coloured difference: with a base of 120, a current value of 125 shows
      // "125(+5)" in green and 118 shows "118(-2)" in red; unchanged rows keep their text, such as
      // "x/700".
      if(diff > 0) {
        skillValues[i] = currentVal + ColoredText.wrapColor("(+" + diff + ")", 0xC200);
      } else if(diff < 0) {
        skillValues[i] = currentVal + ColoredText.wrapColor("(" + diff + ")", 0xFF0000);
      }
    }
    return skillValues;
  }

  /**
   * 构建信息项值数组。
   */
  private String[] buildInfoValues() {
    // Types 2 and 191 share one set of twelve values, type 38 has its own twelve, and every other
    // type gets null.
    if(type != 2 && type != 191) {
      if(type == 38) {
        return new String[]{
          pet.name,
          Item2.periodLabel(pet.level),
          "" + pet.hidden,
          "" + pet.rankLimit + "/" + Unit.scaleByLevel(pet.level),
          pet.ammo + "/" + pet.maxAmmo,
          Ability.formatCategory(pet.weaponType),
          "" + pet.doubleStrikeBonus,
          "" + pet.pierceBonus,
          "" + pet.ambushBonus,
          "" + pet.resistBonus,
          "" + pet.magicBonus,
          "" + pet.blockBonus,
        };
      }
      return null;
    }
    // Uses 0 when the pet has no info record.
    int groupId = 0;
    if(pet.info != null) {
      groupId = pet.info.selected;
    }
    return new String[]{
      pet.roleName,
      pet.getStat((byte) 96) + "",
      pet.labelFor((byte) 93),
      pet.countryId + "", // 所属国家ID
      pet.labelFor((byte) 94),
      pet.getStat((byte) 95) + "",
      pet.labelFor((byte) 97),
      pet.getStat((byte) 98) + "",
      pet.getStat((byte) 99) + "",
      "" + pet.yield, // VIP等级
      groupId + "",
      (pet.hasMoveFlag(2) ? GameUtils.text(407) : GameUtils.text(408)) + GameUtils.text(409),
    };
  }

  /**
   * 初始化各Tab的标签与数值。
   *
   * @return 始终为0
   */
  private int initScreen() {
    // The labels follow indexToAttrCode order, so row i of tab 0 always names the stat that the
    // plus and minus keys change.
    this.statLabels = new String[] {
        GameUtils.localizedAt(4),
        GameUtils.localizedAt(5),
        GameUtils.localizedAt(9),
        GameUtils.localizedAt(8),
        GameUtils.localizedAt(7),
        GameUtils.localizedAt(6),
    };
    statValues = readStatValues();
    // Starts with no pending allocation.
    this.allocated = new int[6];
    // Each bonus is a stat minus its paired base stat (4 with 34, 5 with 35, 9 with 37, 8 with 36,
    // 7 with 39, 6 with 38); a stat of 30 over a base of 26 gives a bonus of 4.
    this.bonuses = new int[] {
        pet.getStat((byte)4) - pet.getStat((byte)34),
        pet.getStat((byte)5) - pet.getStat((byte)35),
        pet.getStat((byte)9) - pet.getStat((byte)37),
        pet.getStat((byte)8) - pet.getStat((byte)36),
        pet.getStat((byte)7) - pet.getStat((byte)39),
        pet.getStat((byte)6) - pet.getStat((byte)38),
    };

    if(type == 38) {
      this.percents = new int[] {
        pet.attrA, pet.attrB,
        pet.attrC, pet.attrD,
        pet.attrE, pet.attrF};
    }

    // Only type 2 lists buffs, one row for each slot whose buff type is above 0, so there are at
    // most two rows, which matches effectLabels.
    effectCount = 0;
    if(type == 2) {
      if(pet.buffTypeA > 0) {
        effectLabels[effectCount] = "限时增益效果1" + ColoredText.wrapColor("(" + GameUtils.text(42) + ")", 0xFF0000);
        effectCount++;
      }
      if(pet.buffTypeB > 0) {
        effectLabels[effectCount] = "限时增益效果2" + ColoredText.wrapColor("(" + GameUtils.text(42) + ")", 0xFF0000);
        effectCount++;
      }
    }

    this.itemCounts[0] = this.statLabels.length + effectCount;

    // Both counts start from stat 79, so right after init hasNoChanges holds.
    this.currentFeeds = this.pet.getStat((byte) 79);
    this.savedFeeds = this.pet.getStat((byte) 79);

    // Twenty-one labels, one per value that buildSkillRows produces; the last four carry the red
    // timed tag.
    this.attributeLabels = new String[] {
        GameUtils.localizedAt(10),
        GameUtils.localizedAt(78),
        GameUtils.localizedAt(48),
        GameUtils.localizedAt(75),
        GameUtils.localizedAt(76),
        GameUtils.localizedAt(41),
        GameUtils.localizedAt(49),
        GameUtils.localizedAt(50),
        GameUtils.localizedAt(51),
        GameUtils.localizedAt(52),
        GameUtils.localizedAt(53),
        GameUtils.localizedAt(58),
        GameUtils.localizedAt(59),
        GameUtils.localizedAt(56),
        GameUtils.localizedAt(72),
        GameUtils.localizedAt(73),
        GameUtils.localizedAt(55),
        GameUtils.localizedAt(57) + ColoredText.wrapColor("(" + GameUtils.text(42) + ")", 0xFF0000),
        GameUtils.text(988) + ColoredText.wrapColor("(" + GameUtils.text(42) + ")", 0xFF0000),
        GameUtils.text(989) + ColoredText.wrapColor("(" + GameUtils.text(42) + ")", 0xFF0000),
        GameUtils.text(990) + ColoredText.wrapColor("(" + GameUtils.text(42) + ")", 0xFF0000),
    };
    if(type == 191) {
      String[] baseLabels = this.attributeLabels;
      this.attributeLabels = new String[baseLabels.length + 2];
      for (int i=0; i < baseLabels.length; i++) {
        this.attributeLabels[i] = baseLabels[i];
      }

      this.attributeLabels[baseLabels.length] = "主动技能";
      this.attributeLabels[baseLabels.length + 1] = "自动技能";
    }

    // 属性值（同时保存快照）
    attributeValues = buildSkillRows(true);
    // Set after the type 191 extension so the count includes the skill rows.
    this.itemCounts[1] = this.attributeLabels.length;

    // Info labels exist for types 2, 191 and 38, each with twelve rows that match buildInfoValues.
    if(this.type != 2 && this.type != 191) {
      if(this.type == 38) {
        this.infoLabels = new String[] {
          "", GameUtils.text(785),
          GameUtils.text(786) + GameUtils.localizedAt(10),
          GameUtils.text(787) + "/" + GameUtils.text(788),
          GameUtils.text(789),
          GameUtils.text(790),
          GameUtils.text(786) + GameUtils.localizedAt(4),
          GameUtils.text(786) + GameUtils.localizedAt(5),
          GameUtils.text(786) + GameUtils.localizedAt(9),
          GameUtils.text(786) + GameUtils.localizedAt(8),
          GameUtils.text(786) + GameUtils.localizedAt(7),
          GameUtils.text(786) + GameUtils.localizedAt(6),
        };
      }
    } else {
      this.infoLabels = new String[] {
        GameUtils.text(952), GameUtils.text(410), GameUtils.text(411),
        "所属国家ID",
        GameUtils.text(386), GameUtils.text(412), GameUtils.text(413),
        GameUtils.text(414), GameUtils.text(415),
        "VIP等级",
        GameUtils.text(417), GameUtils.text(418),
      };
    }
    // 信息项值
    infoValues = buildInfoValues();
    this.itemCounts[2] = this.infoLabels.length;

    // Type 38 has three slots of three rows each plus a final empty-slot count, ten rows in all,
    // which matches the ten values of buildSummaryRows and places the headers at 0, 3 and 6.
    if(type == 38) {
      this.actionLabels = new String[] {
          StringTables.replacePlaceholder(GameUtils.text(1366),"1"),
          GameUtils.text(1367)+1,
          GameUtils.text(1368)+1,
          StringTables.replacePlaceholder(GameUtils.text(1366),"2"),
          GameUtils.text(1367)+2,
          GameUtils.text(1368)+2,
          StringTables.replacePlaceholder(GameUtils.text(1366),"3"),
          GameUtils.text(1367)+3,
          GameUtils.text(1368)+3,
          GameUtils.text(1369),
      };

      this.actionValues = buildSummaryRows();
      this.itemCounts[3] = this.actionLabels.length;
    }

    // Type 2 gets one row per stage plus a closing row, which the confirm key tells apart as the
    // last index.
    if(this.type == 2) {
      this.actionLabels = new String[this.pet.stageCount + 1];
      this.actionValues = new String[this.actionLabels.length];
      for (int a = 0; a < this.actionValues.length; a++) {
        if (a == this.actionValues.length - 1) {
          this.actionLabels[a] = GameUtils.text(985);
          this.actionValues[a] = GameUtils.text(845);
        } else {
          this.actionLabels[a] = GameUtils.text(151) + (a + 1);
          this.actionValues[a] = GameUtils.text(42);
        }
      }
      this.itemCounts[3] = this.actionValues.length;
    }

    return 0;
  }

  /**
   * 格式化“属性名+加成”，val 的低两位为属性代码，其余为加成值。
   */
  public static String formatValueWithBonus(int val, boolean prefixMode) {
    // The low two decimal digits give the stat code and the rest gives the bonus; 1205 gives stat
    // 5 with "+12", while a code of 0 or below gives "--" in prefix mode or text 546 otherwise.
    int id = val % 100;
    int bonus = val / 100;
    if(id <= 0) {
      return prefixMode ? "--" : GameUtils.text(546);
    }
    String name = GameUtils.localizedAt(id);
    String bonusStr = "+" + bonus;
    if(prefixMode) {
      bonusStr = ColoredText.wrapColor(bonusStr, 0xFF0000);
    }
    return (name + bonusStr);
  }

  /**
   * 格式化“技能名+等级”，val / 100 为技能ID，val % 100 为等级。
   */
  private String formatSourceName(int val, String defaultName) {
    // The reverse split of formatValueWithBonus: 30704 gives ability id 307 at level 4, followed
    // by text 242.
    int bonus = val % 100;
    int id = val / 100;
    if(id <= 0) return GameUtils.text(546);
    String name;
    // Without the ranged bonus the given default name is used; with it, the pet's ability title is
    // used, or "BUG_" plus the id when the pet does not have that ability.
    if(!pet.hasRangedBonus()) {
      name = defaultName;
    } else {
      Ability e = pet.findItemById(id);
      if(e == null) {
        name = "BUG_" + id;
      } else {
        name = e.title;
      }
    }
    return (name + bonus) + GameUtils.text(242);
  }

  /**
   * Each slot adds exactly three rows, either "--" three times or a tag, an attribute and a skill,
   * which keeps the slot headers at rows 0, 3 and 6.
   */
  private void addSourceRows(Vector sp, int val, int sig, String defaultName) {
    if(val == 0 && sig == 0) {
      sp.addElement("--");
      sp.addElement("--");
      sp.addElement("--");
      return;
    }
    sp.addElement("(" + GameUtils.text(1365) + ")");
    sp.addElement(formatValueWithBonus(val, false));
    sp.addElement(formatSourceName(sig, defaultName));
  }

  /**
   * Only type 38 has slot rows; the tenth row counts the empty slots, so two filled slots give
   * "1".
   */
  private String[] buildSummaryRows() {
    if(type == 38) {
      Vector sp = new Vector();
      addSourceRows(sp, pet.slot1Attr, pet.slot1Skill, GameState.defaultSlotName1);
      addSourceRows(sp, pet.slot2Attr, pet.slot2Skill, GameState.defaultSlotName2);
      addSourceRows(sp, pet.slot3Attr, pet.slot3Skill, GameState.defaultSlotName3);

      // 剩余空栏位数
      int count = 3;
      StringBuffer sb = new StringBuffer("");
      if(pet.slot1Attr != 0 || pet.slot1Skill != 0) count--;
      if(pet.slot2Attr != 0 || pet.slot2Skill != 0) count--;
      if(pet.slot3Attr != 0 || pet.slot3Skill != 0) count--;
      sp.addElement(sb.append(count).toString());

      String[] actionArr = new String[sp.size()];
      sp.copyInto(actionArr);
      return actionArr;
    }
    return null;
  }

  // ============ 加点逻辑 ============

  /**
   * 撤销未确认的加点，恢复加点数；非可退模式下返还已消耗的道具。
   */
  private void revertPending() {
    // Applying minus each allocation reverses both free additions and paid reductions on the pet.
    for(int i = 0; i < allocated.length; i++) {
      pet.setField(indexToAttrCode(i),-allocated[i]);
      allocated[i] = 0;
    }
    // The delta must be read before currentFeeds is reset; after 3 free points it is -3, so stat
    // 79 gets +3 back.
    int delta = currentFeeds - savedFeeds;
    pet.setField((byte) 79, -delta);
    // In paid mode a positive delta means points bought by paid reductions, so the items are
    // refunded as feeCost[1] times delta of item feeCost[0].
    if(!freshSession && delta > 0) {
      int[] totalFeedCost = new int[] {GameUtils.feeCost[0], GameUtils.feeCost[1] * delta};
      pet.applyCost(totalFeedCost, false);
    }
    currentFeeds = savedFeeds;
  }

  // ============ 工具方法 ============

  /** 是否没有未确认的加点 */
  private boolean hasNoChanges() {
    // Returns false when there is no allocation array, so the minus key and the back key treat an
    // uninitialised screen differently.
    if (allocated == null) return false;
    for (int i = 0; i < allocated.length; i++) {
      if (allocated[i] != 0) return false;
    }
    if (currentFeeds != savedFeeds) return false;
    return true;
  }

  /**
   * 生成确认加点弹窗的文字（消耗说明及各属性变化）。
   */
  private final String buildChangeSummary() {
    // Free mode states the points left; paid mode states the per-point cost and then the total
    // cost for the whole delta.
    StringBuffer sb = new StringBuffer();

    if(freshSession) {
      sb.append(texts[9]);
      sb.append("\n");
      sb.append(texts[11] + currentFeeds);
    } else {
      sb.append(StringTables.replacePlaceholder(texts[12], GameUtils.costText(GameUtils.feeCost)));
      int feedDelta = currentFeeds - savedFeeds;
      sb.append(GameUtils.costText(new int[]{GameUtils.feeCost[0], GameUtils.feeCost[1] * feedDelta}));
      sb.append(texts[10]);
    }

    sb.append("\n");

    // 属性变化
    for(int i = 0; i < attributeValues.length + 2; i++) {
      // Covers every attribute row and then two extra rows for stats 2 and 3 against the snapshot;
      // unchanged rows are skipped, increases are blue and decreases red.
      String label;
      int baseVal;
      int currentVal;
      if(i == attributeValues.length) {
        label = GameUtils.text(578);
        baseVal = snapshotA;
        currentVal = pet.getStat((byte)2);
      } else if(i == attributeValues.length + 1) {
        label = GameUtils.text(579);
        baseVal = snapshotB;
        currentVal = pet.getStat((byte)3);
      } else {
        label = attributeLabels[i];
        baseVal = baseValues[i];
        currentVal = currentValues[i];
      }
      int delta = currentVal - baseVal;
      if(delta == 0) continue;
      sb.append(label).append(":").append(baseVal).append("->")
          .append(ColoredText.wrapColor("" + currentVal, delta > 0 ? 0x3366FF : 0xFF0000)).append("\n");
    }

    return sb.toString();
  }

  /**
   * 打开弹窗。
   *
   * @param action 弹窗类型
   * @param message 弹窗文字内容
   * @param options 选项文字数组
   * @param height 弹窗高度（像素）
   */
  private void openDialog(byte action, String message, String[] options, int height) {
    // The dialog plus a 50 px margin is centred on centerY; with centerY 160 and a height of 110,
    // the top is 80 and the second constructor argument is 195.
    int dlgY = GameRenderer.centerY - (height + 50) / 2;
    int dlgX = dlgY + height + 5;
    popup = new ListWidget(-1, dlgX, -1, -1, options, null, -1, dlgY, -1, height, new String[]{message}, null);
    popup.setParentWidget(this);
    popup.needsScroll = false;
    // The action code is stored on the popup, and onKey reads it when an option is confirmed.
    popup.type = action;
  }

  // ============ 触控处理 ============

  public final String getPetName() {
    if(pet == null) { return ""; }
    return pet.name;
  }

  public final void onTouch(int p_x, int p_y, byte touchType) {
    // Touches of type 0 and touches at negative coordinates are ignored.
    if(touchType == 0 || p_x < 0 || p_y < 0) {
      return;
    }

    if(popup != null) {
      popup.onTouch(p_x, p_y, touchType);
      return;
    }

    // 点击Tab标签
    if(tabs != null) {
      // A release on a tab cell switches tabs and marks the screen dirty; type 191 ignores it, and
      // any tab hit ends handling.
      int cellIndex = tabs.cellAt(p_x, p_y);
      if (cellIndex >= 0 && touchType == 3) {
        if(type == 191)
          return;
        if(cellIndex >= 0 && cellIndex < tabs.getCount()) {
          tabs.setSelected(cellIndex);
          needsRedraw = true;
        }
        return;
      }
    }

    int regionId = -1;
    // Regions carry Integer ids, either row indices or the button and slider codes registered
    // during paint.
    Object r = this.findRegionAt(p_x, p_y);
    if(r != null) {
      regionId = ((Integer)r).intValue();
    }
    switch(touchType) {
      case 1: // PointerPressed
      {
        // A press on the thumb grabs it; a press on a row starts a drag only when the list has
        // more items than visible rows.
        if(regionId == 10001) {
          thumbGrabbed = true;
        } else if (regionId >= 0 && regionId < itemCounts[tabs.getSelected()]
          && visibleCounts[this.getActiveTab()] < itemCounts[this.getActiveTab()] ) {
          this.dragStartY = p_y;
          dragging = true;
        }
        this.needsRedraw = true;
        return;
      }

      case 2: // PointerDragged
      {
        // While the thumb is held, dragging over the area above or below it steps the selection
        // one row through the arrow keys.
        if (thumbGrabbed) {
          // 滚动块上方
          if(regionId == 1001) {
            this.onKey(50, 0);
            this.needsRedraw = true;
          }
          // 滚动块下方
          if(regionId == 1002) {
            this.onKey(56, 0);
            this.needsRedraw = true;
            return;
          }
          break;
        }

        if (dragging) {
          // The drag scrolls in whole rows: with a row height of 25, a 60 px drag scrolls 2 rows,
          // moves the anchor 50 px, and keeps 10 px for the next move.
          int deltaY = p_y - dragStartY;
          int scrollDelta = deltaY / rowHeights[this.getActiveTab()];
          if(scrollDelta == 0) {
            break;
          }
          dragStartY += scrollDelta * rowHeights[this.getActiveTab()];

          // 标记：拖动过程中有滚动
          dragMoved = true;
          scrollOffsets[this.getActiveTab()] += scrollDelta;
          // 边界限制
          if (scrollOffsets[this.getActiveTab()] < 0) {
            scrollOffsets[this.getActiveTab()] = 0;
            regionId = 0;
          }

          int maxScroll = itemCounts[this.getActiveTab()] - visibleCounts[this.getActiveTab()];
          if (scrollOffsets[this.getActiveTab()] > maxScroll) {
            scrollOffsets[this.getActiveTab()] = maxScroll;
            regionId = itemCounts[this.getActiveTab()];
          }
          this.moveSelectionTo(tabs.getSelected(), regionId);
          this.needsRedraw = true;
          return;
        }
        break;
      }

      case 3: // PointerReleased
      {
        // Release ends every drag state, but keeps whether a scroll happened so a drag is not read
        // as a tap.
        dragStartY = -1;
        dragging = false;
        thumbGrabbed = false;
        boolean wasDragged = dragMoved;
        dragMoved = false;
        if (regionId < 0) break;

        // Tab 0 减号/加号按钮
        if (tabs.getSelected() == 0 && regionId >= 100 && regionId < 1001) {
          if (this.getActiveTab() == 0 && regionId >= 100) {
            int numIdx = regionId - effectCount - 100; // 0~5 减号，6~11 加号
            int digIdx = numIdx % 6;        // 属性索引 0~5

            this.moveSelectionTo(0, digIdx + effectCount);

            if(numIdx >= 0 && numIdx <= 5) {
              this.onKey(52, 0);
              return;
            }
            if(numIdx >= 6 && numIdx <= 11) {
              this.onKey(54, 0);
            }
          }
          return;
        }

        // 滚动块上方
        if (regionId == 1001) {
          this.onKey(50, 0);
          this.needsRedraw = true;
          return;
        }
        // 滚动块下方
        if (regionId == 1002) {
          this.onKey(56, 0);
          this.needsRedraw = true;
          return;
        }
        // 点击已选中项视为确认，拖动后松开不算
        if (regionId == selectedIndex[this.getActiveTab()]) {
          if(!wasDragged) {
            this.onKey(53, 0);
            return;
          }
          break;
        }
        // A tap on another real row moves the selection there; a tap on an empty row past the end
        // does nothing.
        if (regionId >= 0 && regionId < itemCounts[this.getActiveTab()]) {
          this.moveSelectionTo(tabs.getSelected(), regionId);
        }
        break;
      }

      default:
        break;
    }
  }

  private void moveSelectionTo(int sec, int step) {
    // Steps one row at a time with wrapping off so the scroll offset follows each step; the
    // current row is read from sec, but each step acts on the active tab, so callers pass the
    // active tab or 0 while on tab 0.
    if (sec < 0 || sec >= selectedIndex.length) return;
    int current = selectedIndex[sec];
    int diff = Math.abs(step - current);
    boolean up = (step - current) < 0;
    for(int i = 0; i < diff; i++) {
      if(up) {
        moveUp(false);
      } else {
        moveDown(false);
      }
    }
  }
}
