/*
 * Builds a three-column table of cards from DataLoader.cards and shows it between a title bar and
 * a footer, then layers a kind-0 detail page or a kind-1 full-screen popup over it. The
 * constructor fills parallel row and Card arrays, so a table selection maps to a Card. Keys move
 * through up to three layers: an open detail or popup first, then an open option menu, then the
 * list. Menu choices reach the owner through fireAction(0) or fireAction(1) while the menu still
 * holds the chosen text.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lists one page of ten entries or every entry of DataLoader.cards, and switches between the
 * list, a kind-0 detail page and a kind-1 full-screen text popup.
 */
public final class ItemScreen extends Screen {
   // 视图组件
   private ListView itemList;
   /**
    * Holds the kind-0 description panel or the kind-1 popup built by showItem; it is null while
    * the list is in view and is dropped when either overlay is left.
    */
   private TextPopup detailPanel;
   // 数据字段
   private Card selectedItem;
   /**
    * Total pages; the footer shows it and it limits the next-page option to pages before the last.
    */
   private int pageCount;
   /**
    * Percentage shown in red in the footer.
    */
   private int progress;
   private String title = "";
   /**
    * showItem sets at most one of these two flags per card; key 65537 clears both together.
    */
   private boolean showingDetail = false;
   private boolean showingInfo = false;
   // 输入菜单
   private ItemMenu menu;
   // 布局常量
   private static final int headerHeight = GameUtils.lineHeight + 4;
   private static final int margin = GameUtils.lineHeight;
   private static final int footerHeight = GameUtils.lineHeight + 2;
   /**
    * Height of the band under the header that holds the icon and the two value lines, set by
    * showItem before any detail paint.
    */
   private int detailHeight;

   /**
    * 构造物品展示界面 queryType 查询类型 pageCount 总页数 unlockRate 进度百分比 startId
    * 起始物品ID showAll 是否显示全部
    */
   public ItemScreen(byte queryType, int pageCount, int unlockRate, int startId, boolean showAll) {
      // The query type becomes the screen's type, which onKey reads later to choose the 868 option
      // and its submenu.
      super((short) queryType);
      // 无数据时直接返回
      if (DataLoader.cards == null) {
         // itemList stays null here, so paint, onKey and getSelectedItem each test it before use.
         return;
      }
      progress = unlockRate;
      this.pageCount = pageCount;
      // 根据查询类型设置标题和列头
      String[] headers;
      // Type 25 uses text 586 as the third column header and every other type uses text 867; the
      // first two columns are the same.
      if (queryType == 25) {
         title = GameUtils.text(866);
         headers = new String[] {GameUtils.text(864) + "ID", GameUtils.text(538), GameUtils.text(586)};
      } else {
         title = GameUtils.text(865);
         headers = new String[] {GameUtils.text(864) + "ID", GameUtils.text(538), GameUtils.text(867)};
      }
      Card[] items;
      String[][] rows;
      // Page mode always builds ten rows for ids startId to startId+9, e.g. startId 21 gives ids
      // 21 to 30, whether or not each entry exists.
      if (!showAll) {
         // 显示指定页的10个物品
         items = new Card[10];
         rows = new String[10][3];
         for (int i = 0; i < 10; i++) {
            int itemId = startId + i;
            // 查找对应的Card数据
            Card comp = DataLoader.findEntry(itemId);
            if (comp != null && comp instanceof Card) {
               Card card = comp;
               rows[i][0] = "" + (startId + i);
               rows[i][1] = StyledText.makeColored(card.name, 0x4B18);
               // kind=1时显示名称表中的名称
               if (card.kind == 1) {
                  String currencyName = "?";
                  if (card.rarity >= 0 && card.rarity < GameUtils.resourceNames.length) {
                     currencyName = GameUtils.resourceNames[card.rarity];
                  }
                  rows[i][2] = StyledText.makeColored(currencyName, 0x4B18);
               } else {
                  rows[i][2] = "" + card.rarity;
               }
               items[i] = card;
            } else {
               // 物品不存在,显示?
               items[i] = null;
               // A missing id still gets a row, but its null Card makes getSelectedItem return
               // null, so the detail option is not offered for it.
               rows[i][0] = "" + (startId + i);
               rows[i][1] = StyledText.makeColored("???", 0x62CE84);
               rows[i][2] = StyledText.makeColored("?", 0x62CE84);
            }
         }
      } else {
         // 显示全部物品
         items = new Card[DataLoader.cards.size()];
         rows = new String[DataLoader.cards.size()][3];
         Enumeration e = DataLoader.cards.elements();
         int idx = 0;
         while (idx < DataLoader.cards.size()) {
            Object obj = e.nextElement();
            if (obj != null && obj instanceof Card) {
               Card card = (Card) obj;
               rows[idx][0] = "" + card.id;
               rows[idx][1] = StyledText.makeColored(card.name, 0x4B18);
               // kind=1时显示名称表中的名称
               if (card.kind == 1) {
                  String currencyName = "?";
                  if (card.rarity >= 0 && card.rarity < GameUtils.resourceNames.length) {
                     currencyName = GameUtils.resourceNames[card.rarity];
                  }
                  rows[idx][2] = StyledText.makeColored(currencyName, 0x4B18);
               } else {
                  rows[idx][2] = StyledText.makeColored("" + card.rarity, 0x4B18);
               }
               items[idx] = card;
            }
            idx++;
         }
      }
      // The table fills the space between the header and the footer.
      itemList = ListView.createTable(
         0,
         headerHeight,
         HudRenderer.screenWidth,
         HudRenderer.screenHeight - headerHeight - footerHeight,
         headers,
         rows);
      // items is indexed like rows, so the selected row index yields its Card.
      itemList.items = items;
   }

   /** 释放数据表 */
   public final void onShow() {
      // Clears the shared table. After this no new ItemScreen can build a list until cards is
      // loaded again.
      DataLoader.cards = null;
   }

   /** 绘制物品展示界面:显示详情/列表/菜单 */
   public final void paint(Graphics g, int unusedX, int unusedY) {
      // 显示详情面板时
      if (showingDetail && selectedItem != null) {
         // The detail page and popup replace the whole screen, so the list, footer and menu are
         // not painted under them.
         this.paintItemDetail(g);
         return;
      }
      // 显示信息面板时
      if (showingInfo && selectedItem != null && detailPanel != null) {
         detailPanel.paint(g, unusedX, unusedY);
         return;
      }
      // 绘制标题
      HudRenderer.drawLabelBox(g, title, 0, 0, HudRenderer.screenWidth, headerHeight, 1);
      // 绘制物品列表
      if (itemList != null) {
         itemList.paint(g, unusedX, unusedY);
      }
      // 绘制底部进度信息
      g.setColor(0xA6CB64); // 底部背景色
      // The page counter shows GameCanvas.retries + 1 as the current page, e.g. retries 0 with
      // pageCount 5 gives "1/5".
      g.fillRect(0, HudRenderer.screenHeight - footerHeight, HudRenderer.screenWidth, footerHeight);
      // 构建带颜色的进度文本
      StyledText coloredText = StyledText.create(
         GameUtils.text(864)
            + GameUtils.text(869)
            + ":"
            + StyledText.makeColored(progress + "%", 0xFF0000) // 红色百分比
            + "  "
            + GameUtils.text(870)
            + ":"
            + (GameCanvas.retries + 1)
            + "/"
            + pageCount);
      g.setColor(0x4A3F34); // 文本颜色
      coloredText.draw(g, HudRenderer.centerX, HudRenderer.screenHeight - 2, 33); // 底部+水平居中
      // 绘制边框
      HudRenderer.drawTiledFrame(g, 0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight, -1);
      // 绘制菜单
      if (menu != null) {
         // The menu is painted last so it lies over the list and frame.
         menu.paint(g);
      }
   }

   /** 绘制kind=0物品详情:背景+图标+标题+数值+描述面板 */
   private void paintItemDetail(Graphics g) {
      Card card = selectedItem;
      // Only kind-0 cards have this layout; showItem sends kind 1 to the popup path instead.
      if (card == null || card.kind != 0) {
         return;
      }
      // 绘制浅黄背景
      g.setColor(0xFFF3C2); // 背景色
      g.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
      // 顶部标题:id + 名称
      HudRenderer.drawLabelBox(
         g,
         card.id + " " + card.name, // 标题文本
         0,
         0,
         HudRenderer.screenWidth,
         headerHeight,
         1);
      // 下部背景
      g.setColor(0xD2C99E); // 下部背景色
      // Everything under the detail band gets the darker fill; the description panel is painted
      // over it.
      g.fillRect(0, headerHeight + detailHeight, HudRenderer.screenWidth, HudRenderer.screenHeight);
      // 绘制图标
      int titleX = 30;
      if (card.icon != null) {
         g.drawImage(card.icon, 10, headerHeight + 10, 20);
         // The icon sits at x 10, so the text starts 20 pixels past its right edge; with no icon
         // it starts at x 30.
         titleX = 30 + card.icon.getWidth();
      }
      String rarityText = GameUtils.text(586)
         + ": "
         + card.rarity
         + "  "
         + ((card.cost >= 0 && card.cost < GameUtils.resourceIds.length)
            ? GameUtils.text(GameUtils.cornerIds[card.cost])
            : "");
      g.setColor(0xA5323F); // 数值文本颜色
      // With detailHeight 32 and lineHeight 16, this top-anchored line starts at headerHeight + 0
      // and the next bottom-anchored line ends at headerHeight + 32, so the two lines span the
      // band.
      g.drawString(rarityText, titleX, headerHeight + (detailHeight >> 1) - (detailHeight >> 2) - (GameUtils.lineHeight >> 1), 20);
      g.drawString(
         GameUtils.text(875) +
            ": " + Card.kindName(card.level),
         titleX,
         headerHeight + (detailHeight >> 1) + (detailHeight >> 2) + (GameUtils.lineHeight >> 1),
         36);
      // 绘制描述区域
      if (detailPanel != null) {
         // The panel's position and size were set in showItem, so the offsets passed here are 0.
         detailPanel.paint(g, 0, 0);
      }
      // 绘制边框
      HudRenderer.drawTiledFrame(g, 0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight, -1);
   }

   /** 获取菜单当前选项文本 */
   public final String getSelection() {
      if (menu != null) {
         return menu.getSelection();
      }
      return null;
   }

   /** 按键事件处理:菜单/列表/详情三层 */
   public final void onKey(int keyCode, int action) {
      // 详情面板或信息面板模式
      if (showingDetail || showingInfo) {
         if (keyCode == 65537) {
            showingDetail = false;
            showingInfo = false;
            detailPanel = null;
            return;
         }
         if (detailPanel != null) {
            detailPanel.onKey(keyCode, action);
         }
         return;
      }
      // 菜单模式
      if (menu != null) {
         // 右键关闭菜单
         if (keyCode == 65537) {
            menu = null;
            return;
         }
         // 确认键处理菜单选项
         if (keyCode == 65536 || keyCode == 53) {
            String title = menu.getSelection();
            if (title != null) {
               // 第一项直接关闭菜单
               if (GameUtils.text(43).equals(title)) {
                  menu = null;
               } else {
                  // 类型不为25时打开名称表子菜单
                  if (GameUtils.text(868).equals(title)) {
                     // On other types, option 868 swaps in a submenu of resource names marked type
                     // 1 and returns without firing; on type 25 it falls through to fireAction(0).
                     if (type != 25) {
                        menu = new ItemMenu(GameUtils.resourceNames);
                        menu.type = 1;
                        menu.applyTheme();
                        return;
                     }
                  }
                  // 子菜单选择
                  else if (menu.type == 1) {
                     // The submenu's chosen index is stored in GameUtils.scrollIndex ahead of
                     // fireAction(0).
                     GameUtils.scrollIndex = (byte) menu.getSelected();
                  }
                  fireAction(0);
               }
               menu = null;
               return;
            }
            return;
         }
         // 其他按键传给菜单导航
         menu.onKey(keyCode, action);
         return;
      }
      // 列表模式:先传列表导航
      if (itemList != null) {
         // The list handles each key first, so navigation still works when the same key also opens
         // the menu or fires action 1.
         itemList.onKey(keyCode, action);
      }
      switch (keyCode) {
         case 53: // 键盘5
         case 65536:
            { // 中键:打开选项菜单
               // Options depend on state; e.g. with an item selected, retries 0, pageCount 3 and
               // type 26 the menu holds texts 43, 124, 97 and 868.
               Vector options = new Vector();
               options.addElement(GameUtils.text(43));
               // 有选中物品时
               if (getSelectedItem() != null) {
                  options.addElement(GameUtils.text(124));
               }
               // 非首页时
               if (GameCanvas.retries > 0) {
                  options.addElement(GameUtils.text(98));
               }
               // 非末页时
               if (GameCanvas.retries < pageCount - 1) {
                  options.addElement(GameUtils.text(97));
               }
               // 类型25且pageIndex不为1时
               if (type == 25 && GameUtils.pageIndex != 1) {
                  options.addElement(GameUtils.text(868));
               }
               // 类型26时
               if (type == 26) {
                  options.addElement(GameUtils.text(868));
               }
               String[] optionArray = new String[options.size()];
               options.copyInto(optionArray);
               menu = new ItemMenu(optionArray);
               menu.type = 0;
               menu.applyTheme();
               return;
            }
         case 65537:
         case 65540:
            fireAction(1);
            return;
      }
   }

   /** 重置详情面板 */
   public final void onTick() {
      // Ticks go only to an open panel; the list and menu get none.
      if (detailPanel != null) {
         detailPanel.onTick();
      }
   }

   /** 获取选中的Card对象,未选中或非Card时返回null */
   public final Card getSelectedItem() {
      // Returns null for an empty screen, no selection, or a placeholder row from a missing id.
      if (itemList == null) {
         return null;
      }
      Object obj = itemList.getSelectedItem();
      if (obj == null) {
         return null;
      }
      if (!(obj instanceof Card)) {
         return null;
      }
      return (Card) obj;
   }

   /** 显示物品详情 kind=0:绘制详情页 kind=1:全屏文本弹窗 */
   public final void showItem(Card card) {
      if (card == null) {
         return;
      }
      // Cards of any kind but 0 and 1 change nothing.
      if (card.kind == 0) {
         // kind=0:由paintItemDetail绘制
         selectedItem = card;
         showingDetail = true;
         int iconHeight = 0;
         Image icon = card.icon;
         if (icon != null) {
            iconHeight = icon.getHeight();
         }
         // The band is the icon height plus 12, but at least two lines, e.g. a 20-pixel icon gives
         // 32 and no icon gives 12, raised to lineHeight * 2.
         detailHeight = iconHeight + 12;
         if (detailHeight < GameUtils.lineHeight << 1) {
            detailHeight = GameUtils.lineHeight << 1;
         }
         // 构建描述文本
         StringBuffer sb = new StringBuffer();
         sb.append(GameUtils.text(7) + ":");
         if (card.description != null) {
            sb.append(card.description);
         }
         sb.append("\n\n");
         sb.append(GameUtils.text(12) + ":");
         if (card.titleA != null) {
            sb.append(card.titleA);
         }
         sb.append("\n\n");
         sb.append(GameUtils.text(871)
            + GameUtils.text(607)
            + ":");
         if (card.titleB != null) {
            sb.append(card.titleB);
         }
         // 创建详情文本弹窗
         detailPanel = new TextPopup(1);
         detailPanel.setColors(-1, -1, 0x4A3F34, 0xFEF9B6);
         detailPanel.showMessage(
            sb.toString(),
            0,
            headerHeight + detailHeight + margin,
            HudRenderer.screenWidth,
            HudRenderer.screenHeight - headerHeight - detailHeight - margin);
      } else if (card.kind == 1) {
         // kind=1:使用TextPopup全屏显示
         selectedItem = card;
         showingInfo = true;
         StringBuffer descBuf = new StringBuffer();
         descBuf.append(GameUtils.text(875));
         descBuf.append(": ");
         descBuf.append(StyledText.makeColored(Card.levelName(card.level), 0xAE0E48));
         descBuf.append("\n");
         descBuf.append(GameUtils.text(598));
         descBuf.append(": ");
         descBuf.append(StyledText.makeColored(card.titleC, 0x8E569B));
         descBuf.append("\n");
         descBuf.append(GameUtils.text(7));
         descBuf.append(": ");
         descBuf.append(card.description);
         descBuf.append("\n");
         descBuf.append("\n");
         descBuf.append(GameUtils.text(876));
         descBuf.append(": ");
         // An empty or null extra field shows text 396 in its place.
         if (card.extraA != null && !"".equals(card.extraA)) {
            descBuf.append("\n");
            descBuf.append(StyledText.makeColored(card.extraA, 0x1E42E5));
            descBuf.append("\n");
         } else {
            descBuf.append(GameUtils.text(396));
            descBuf.append("\n");
         }
         descBuf.append(GameUtils.text(877));
         descBuf.append(": ");
         if (card.extraB != null && !"".equals(card.extraB)) {
            descBuf.append("\n");
            descBuf.append(StyledText.makeColored(card.extraB, 0x9F3C));
            descBuf.append("\n");
         } else {
            descBuf.append(GameUtils.text(396));
         }
         detailPanel = TextPopup.createFullscreen(card.name, descBuf.toString());
         detailPanel.setColors(0x1900, 0xA2CD64, 0x4A3F34, 0xFEF8B6);
         // The popup shows up to 15 lines.
         detailPanel.maxLines = 15;
      }
   }

   /** 关闭当前菜单 */
   public final void closeMenu() {
      // Clears the menu without firing any action.
      menu = null;
   }
}
