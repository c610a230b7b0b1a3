/*
 * Paints three 100-pixel square groups side by side with small joining bars between them, inside a
 * scrollable, clipped view. The constructor sizes the view from the screen width and the given
 * height, and centres the 310 by 100 content in it. Digit keys 2, 4, 6 and 8 move the view in
 * 10-pixel steps, clamped to the content edges. In each group drawCells places five numbered cells
 * on a 3x3 grid by looking up the positions in the layouts table row picked by layoutIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 格子布局显示组件
 *
 * <p>功能： 1.显示3组3x3格子 2.支持数字键2/4/6/8进行滚动
 */
public final class TileBoard extends Screen { // 视图属性

   /**
    * Drawn as a title bar only when a title was given; it also lowers the view height.
    */
   private StyledText caption;

   // 颜色常量

   private int borderColor = 0x604B48;

   // 滚动相关
   private int scrollX;

   /**
    * Scroll offsets are subtracted from the group origins in paint, so a larger value moves the
    * content left or up.
    */
   private int scrollY;

   // 内容尺寸

   private int contentWidth;

   /**
    * Matches paint: groups at x 0, 105 and 210, each 100 wide, end at 310, and one group is 100
    * high.
    */
   private int contentHeight;

   // 可视区域尺寸

   private int viewWidth;

   /**
    * Clip-area size less the content margins, used only for scroll limits.
    */
   private int viewHeight;

   // 砖块布局编号

   private int layoutIndex;

   // 3x3 格子布局方案，值表示格子编号

   private byte[][] layouts = {new byte[0], {4, 1, 3, 5, 6, 0, 1, 2, 3, 4, 1, 2, 6, 7, 8}, {1, 0, 3, 5, 6, 1, 2, 4, 5, 7, 1, 4, 5, 7, 8}, {6, 8, 3, 0, 2, 0, 3, 2, 5, 7, 0, 2, 4, 6, 8}, {2, 4, 6, 7, 8, 1, 2, 3, 7, 8, 0, 4, 6, 7, 8}};

   /**
    * 构造函数
    *
    * <p>宽度取屏幕宽度
    *
    * @param layoutIndex 砖块布局编号
    * @param title 标题，可为null
    * @param height 组件高度
    */
   public TileBoard(int layoutIndex, String title, int height) { // 调用BaseComponent构造函数
      // Type 17 is passed to the base screen.
      super((short) 17);
      // 保存外部传入的layoutIndex参数
      this.layoutIndex = layoutIndex;
      // 设置视图尺寸
      this.padding = HudRenderer.screenWidth; // 显示宽度
      // padding serves as the board width and counter as its height throughout this class.
      this.counter = height; // 显示高度
      // 创建标题
      if (title != null) {
         caption = StyledText.create(title);
      }
      // 计算可视区域尺寸
      this.viewHeight = height - 6 - 4; // 减去上下边距
      // The title bar takes LevelMenu.itemHeight from the view height.
      if (title != null) {
         this.viewHeight -= LevelMenu.itemHeight; // 减去标题高度
      }
      this.viewWidth = padding - 8 - 4; // 减去左右边距
      // 计算内容总尺寸（3组砖块）
      this.contentWidth = 310; // 3组宽度+间距
      // e.g. on a 240-wide screen viewWidth is 228, so scrollX starts at (310 - 228) / 2 = 41.
      this.contentHeight = 100; // 单组高度
      // 初始滚动位置
      if (contentWidth > viewWidth) {
         scrollX = (contentWidth - viewWidth) / 2;
      }
      // Unlike scrollX this is set even when the view is taller than the content; the negative
      // offset then moves the group down and centres it.
      scrollY = (contentHeight - viewHeight) / 2;
   }

   /**
    * 处理键盘输入
    *
    * <p>数字键：滚动视图
    *
    * @param keyCode 按键码
    * @param keyState 按键状态，非0时代替按键码
    */
   public final void onKey(int keyCode, int keyState) {

      // A nonzero keyState takes the place of keyCode, so either value can carry the digit.
      if (keyState != 0) {

         keyCode = keyState;
      }
      switch (keyCode) {

         // 键盘2 - 滚动 Y- (向上)

         case 50:
            // Scrolling on an axis happens only when the content is larger than the view there, so
            // each clamp keeps the offset within 0 to content minus view.
            if (viewHeight < contentHeight) {

               scrollY -= 10;
               if (scrollY <= 0) {

                  scrollY = 0;

                  return;
               }
            }
            break;

         // 键盘8 - 滚动 Y+ (向下)

         case 56:

            if (viewHeight < contentHeight) {

               scrollY += 10;
               // e.g. contentHeight 100 and viewHeight 80 stop scrollY at 20.
               if (scrollY + viewHeight >= contentHeight) {

                  scrollY = contentHeight - viewHeight;
               }
            }
            break;

         // 键盘6 - 滚动 X+ (向右)

         case 54:
            if (viewWidth < contentWidth) {

               scrollX += 10;

               if (scrollX + viewWidth >= contentWidth) {

                  scrollX = contentWidth - viewWidth;

                  return;
               }
            }
            break;

         // 键盘4 - 滚动 X- (向左)

         case 52:
            if (viewWidth < contentWidth) {

               scrollX -= 10;

               if (scrollX <= 0) {

                  scrollX = 0;

                  return;
               }
            }
            break;
      }
   }

   /**
    * 绘制可带边框的填充框
    *
    * @param g Graphics对象
    * @param x 左上角X
    * @param y 左上角Y
    * @param width 宽度
    * @param height 高度
    * @param showOuter 是否绘制外边框
    */
   private static void drawFrame(
      Graphics g,
      int x,
      int y,
      int width,
      int height,
      boolean showOuter) { // 绘制外边框(黑色矩形)
      // The outline covers width + 1 by height + 1 pixels, so the fill is moved in by one pixel to
      // stay inside it.
      if (showOuter) {
         g.setColor(0x000000);
         g.drawRect(x, y, width, height);
         x++;
         y++;
      }
      // 绘制内填充(浅色)
      g.setColor(0xFFF9B7);
      // The fill starts one pixel in and is two pixels smaller, leaving a gap around it.
      g.fillRect(x + 1, y + 1, width - 2, height - 2);
   }

   /**
    * 绘制一组格子
    *
    * @param g Graphics对象
    * @param startX 组起始X坐标
    * @param startY 组起始Y坐标
    * @param layoutIndex 组编号
    */
   private final void drawCells(Graphics g, int startX, int startY, int layoutIndex) { // 绘制组框
      // Every group gets its frame even when no cells are drawn.
      drawFrame(g, startX, startY, 100, 100, true);
      // 内边距
      startX++;
      startY++;
      // 组编号大于2时只绘制组框
      if (layoutIndex > 2) {
         // Only groups 0, 1 and 2 have cells; paint draws no other group.
         return;
      }
      startX++;
      // 每组绘制5个格子
      for (byte colorId = 0; colorId < 5; colorId++) { // 计算布局方案中的位置
         // Each layouts row holds 15 entries, five for each of the three groups.
         byte combinedIndex = TileMap.mixBytes((byte) layoutIndex, colorId);
         // 根据布局索引查找布局方案
         int effectiveLayout = (this.layoutIndex < this.layouts.length) ? this.layoutIndex : this.layouts.length - 1;
         // layoutIndex above the last row uses the last row.
         byte cellIndex = this.layouts[effectiveLayout][combinedIndex];
         // 计算格子位置
         int col = cellIndex % 3;
         int row = cellIndex / 3;
         int cellX = startX + col * 32; // 格子左上角
         int cellY = startY + row * 32;
         // 第0组的首个格子高亮
         if (layoutIndex == 0 && combinedIndex == 0) { // 绘制背景
            g.setColor(0xD50101);
            g.fillRect(cellX + 2, cellY + 2, 32 - 4, 32 - 4);
            g.setColor(0xFFC000);
            g.fillRect(cellX + 3, cellY + 3, 32 - 6, 32 - 6);
         } else { // 绘制背景
            g.setColor(0xCBBF85);
            g.fillRect(cellX + 2, cellY + 2, 32 - 4, 32 - 4);
         }
         // 绘制格子编号文字
         String cellNumber = String.valueOf(combinedIndex + 1);
         // 文字位于格子中心
         int textX = cellX + 16;
         int textY = cellY + 16;
         // The number shown is the entry's position in the lookup plus one, so each group shows 1
         // to 5.
         HudRenderer.drawGlyphText(g, cellNumber, textX, textY, 1, 3);
      }
   }

   /**
    * 绘制主逻辑
    *
    * <p>1.绘制背景和标题 2.设置裁剪区域和偏移量 3.依次绘制组2、组0、组1及其间的连接块
    */
   public final void paint(Graphics g, int offsetX, int offsetY) {
      // 组件位置
      int drawX = this.posX;
      // The board is drawn at its own position; the offsets passed to paint are not used.
      int drawY = this.posY;
      // 绘制边框背景
      HudRenderer.drawTiledFrame(
         g, drawX, drawY, padding, counter, 0x604B48);
      // 内容区域起始坐标
      int contentX = drawX + 4;
      // Without a title, content begins 3 pixels below the top edge and 4 in from the left.
      int contentY = drawY + 3;
      // 绘制标题
      if (caption != null) { // 标题颜色
         g.setColor(borderColor);
         HudRenderer.drawLabelBox(
            g,
            caption.text,
            drawX,
            drawY,
            padding,
            LevelMenu.itemHeight,
            1);
         // The title bar replaces the top margin as the content start.
         contentY = drawY + LevelMenu.itemHeight;
      }
      // 设置裁剪区域
      g.setClip(
         contentX,
         contentY,
         padding - 8,
         drawY + counter - contentY - 3);

      // 组2
      int effectiveOffsetX = contentX + 1 - scrollX;
      // Adding 1 and 2 here insets the first group inside the clip before scroll is applied.
      int effectiveOffsetY = contentY + 2 - scrollY;
      // Group 2 is drawn at the left, so the visual order is 2, 0, 1.
      drawCells(g, effectiveOffsetX, effectiveOffsetY, 2);

      // 组0 - 左侧绘制连接块
      int firstGroupOffsetX = effectiveOffsetX + 100 + 5;
      // Groups are 100 wide with a 5-pixel gap, so this one starts at 105.
      drawCells(g, firstGroupOffsetX, effectiveOffsetY, 0);
      // The clip limits the bar to an 8 by 10 strip across the gap at mid height, so it joins the
      // two frames without covering them.
      g.setClip(firstGroupOffsetX - 5 - 1, effectiveOffsetY + 50 - 5, 8, 10);
      // Without the outline the bar is only the light fill, matching the group interiors.
      drawFrame(g, firstGroupOffsetX - 5 - 3, effectiveOffsetY + 50 - 5, 11, 10, false);

      // 恢复剪切区域 // 组1
      g.setClip(contentX, contentY, padding - 8, drawY + counter - contentY - 3);
      // The full content clip must be set again here, since the bar left a small clip that would
      // hide this group.
      int thirdGroupOffsetX = effectiveOffsetX + 210;
      // 210 is two group widths plus two 5-pixel gaps.
      drawCells(g, thirdGroupOffsetX, effectiveOffsetY, 1);
      g.setClip(thirdGroupOffsetX - 5 - 1, effectiveOffsetY + 50 - 5, 8, 10);
      drawFrame(g, thirdGroupOffsetX - 5 - 3, effectiveOffsetY + 50 - 5, 11, 10, false);
   }

   /**
    * @return null
    */
   public final String getSelection() {

      // The board has no selection to report.
      return null;
   }

   /**
    * The board has no timed behaviour.
    */
   public final void onTick() {

   }

   /**
    * Nothing is set up on show; all state comes from the constructor.
    */
   public final void onShow() {

   }
}
