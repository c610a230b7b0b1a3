/*
 * Renders a scrolling, selectable table of ColoredText cells with an optional title bar, header
 * and scroll bar, and turns keys and touches into selection changes. The constructor converts the
 * string data into per-row ColoredText arrays and works out row height, column width and how many
 * rows fit. paint then draws the window of rows starting at topIndex and records touch regions
 * (row indices, 1001, 10001, 1002) that onTouch looks up. selectedIndex and topIndex are shared by
 * the key, touch and paint code, and onTouch's scroll-bar math uses listTop and scrollBarHeight,
 * which only paint sets. Long cells on the selected row scroll sideways through per-column
 * counters that paint advances.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 列表视图组件
 * <p>
 * 多行文本列表显示，支持表头、多列布局、滚动条和交互选择。
 * <ul>
 *   <li>支持多列数据显示（表头 + 多行数据）</li>
 *   <li>支持文本长于列宽时的水平滚动</li>
 *   <li>支持单列标题模式</li>
 *   <li>支持触屏点击选中、拖拽滚动</li>
 *   <li>支持列对齐配置（左/右）</li>
 *   <li>支持隔行变色</li>
 * </ul>
 */
public final class ListView extends Screen {
  /** 附加数据项数组 */
  public Object[]       items;

  /**
   * Colour set before drawing the title, the single-column header and the text of every cell,
   * including truncated text.
   */
  private int           textColor = 6310728;
  /** 隔行背景色（偶数行） */
  private int           evenRowColor = 14409379;
  /** 隔行背景色（奇数行） */
  private int           oddRowColor = 16709814;
  /** 选中行背景色 */
  private int           selectedRowColor = 16764491;
  /** 表头背景色 */
  private int           headerColor = 10669412;
  /** 表头分割线颜色 */
  private int           headerLineColor = 6919462;
  /** 表头文字颜色 */
  private int           columnTextColor = 6400;

  /** 行高（每行像素高度） */
  private int           rowHeight;
  /** 文字在行内的垂直偏移（居中用） */
  private int           textOffsetY;
  /** 列表区域起始Y坐标（在paint中设置） */
  private int           listTop;
  /** 滚动条区域高度（在paint中设置） */
  private int           scrollBarHeight;
  /** 表头文本集合 */
  private Vector        headers;
  /** 数据行集合（每行是一个ColoredText数组） */
  private Vector        rows;
  /** 标题文本 */
  private String        title;

  /** 每列的文本对齐方式 */
  private int[]         columnAlignments;

  /** 列总数 */
  private int           columnCount;
  /** 行总数 */
  private int           rowCount;
  /** 当前选中行索引 */
  int                   selectedIndex;
  /** 可见行数 */
  private int           visibleRowCount;
  /** 顶部可见行索引（滚动偏移） */
  private int           topIndex;
  /** 每列像素宽度 */
  private int           columnWidth;
  /** 是否需要滚动条 */
  private boolean       scrollable;
  /** 为true时所有列的超长文本都按滚动/截断方式绘制 */
  private boolean       noTruncate;
  /** 所有者Screen，用于回调 */
  Screen                owner;

  /** 触屏拖拽起始偏移 */
  private int           dragStartOffset;
  /** 触屏拖拽起始Y坐标 */
  private int           dragStartY = -1;
  /** 是否在拖拽滚动条 */
  private boolean       dragging;
  /** 是否在拖拽列表 */
  private boolean       dragRows;
  /** 拖拽过程中是否移动过 */
  private boolean       dragMoved;

  /** 每列水平滚动偏移（像素，用于长文本滚动动画） */
  private int[]         scrollOffsets;
  /** 每列水平滚动帧计数器（用于滚动动画计时） */
  private int[]         scrollFrames;

  /**
   * 私有构造方法，请使用工厂方法创建
   *
   * @param posX    左上角X
   * @param posY    左上角Y
   * @param width   宽度
   * @param height  高度
   * @param title   标题
   * @param headers 表头文字数组
   * @param rows    行数据（二维数组 [row][col]）
   */
  private ListView(int posX, int posY, int width, int height, String title, String[] headers, String[][] rows) {
    super((short)16);
    // Row height is 1.5 line heights and text is centred inside it: with a 16 px line, rowHeight
    // is 24 and textOffsetY is (24-16)/2 = 4.
    this.rowHeight = GameUtils.lineHeight;
    this.rowHeight += GameUtils.lineHeight / 2;
    this.textOffsetY = (this.rowHeight - GameUtils.lineHeight) / 2;
    // The frame's width and height are stored in padding and counter; paint and the scroll-bar
    // math read them back as the panel size.
    this.posX = posX;
    this.posY = posY;
    this.padding = width;
    this.counter = height;
    this.headers = new Vector();
    this.rows = new Vector();
    this.title = title;

    int hdrCount;
    if (headers != null) {
      for (int i = 0; i < headers.length; i++) {
        this.headers.addElement(ColoredText.of(headers[i]));
      }
      hdrCount = headers.length;
      this.columnCount = hdrCount;
    }

    // When data rows exist, the width of the first row sets the column count, whatever the header
    // count.
    if (rows != null && rows.length > 0) {
      // The column count is taken from the first data row, when there is one, and overrides the
      // header count.
      this.columnCount = rows[0].length;
      this.rowCount = rows.length;
    }

    // Every column starts left-aligned (4, Graphics.LEFT). With three or more columns the last one
    // is right-aligned (8, Graphics.RIGHT), so a 3-column table gets {4, 4, 8}.
    this.columnAlignments = new int[this.columnCount];
    for (int i = 0; i < this.columnCount; i++) this.columnAlignments[i] = 4;
    if (this.columnCount >= 3) this.columnAlignments[this.columnCount - 1] = 8;

    // One scroll offset and one frame counter per column drive the horizontal marquee of long text
    // on the selected row.
    this.scrollOffsets = new int[this.columnCount];
    this.scrollFrames = new int[this.columnCount];

    // Cells are read using the first row's width, so every data row needs at least columnCount
    // entries. Each row of strings becomes a ColoredText[] stored in rows.
    for (int i = 0; i < this.rowCount; i++) {
      ColoredText[] row = new ColoredText[this.columnCount];
      for (int j = 0; j < this.columnCount; j++) {
        row[j] = ColoredText.of(rows[i][j]);
      }
      this.rows.addElement(row);
    }

    // Rows get the height left after 6 px of frame and one panelHeight each for the header and the
    // title. Example: height 200, panelHeight 20, both present, rowHeight 24 gives
    // (200-6-20-20)/24 = 6 visible rows.
    int available = height - 6;
    if (headers != null) available -= SlotMenu.panelHeight;
    if (title != null) available -= SlotMenu.panelHeight;

    this.visibleRowCount = available / this.rowHeight;
    // If fewer rows exist than fit, the window shrinks to the data. If more exist, the scroll bar
    // is turned on, which also narrows the columns below.
    if (this.visibleRowCount > this.rowCount) {
      this.visibleRowCount = this.rowCount;
    }
    else if (this.visibleRowCount < this.rowCount) {
      this.scrollable = true;
    }

    // Columns share the width minus 8 px of frame and, when scrolling, minus the scroll-bar width.
    // Example: width 240, panelPadding 10 and 3 columns gives (240-8-10)/3 = 74 px each. With zero
    // columns, columnWidth stays 0.
    int usableWidth = width - 8;
    if (this.scrollable) usableWidth -= GameRenderer.panelPadding;
    if (this.columnCount != 0) this.columnWidth = usableWidth / this.columnCount;
  }

  /**
   * 创建表格视图（带表头）
   *
   * @param x       左上角X
   * @param y       左上角Y
   * @param width   宽度
   * @param height  高度
   * @param headers 表头文字数组
   * @param rows    行数据
   * @return ListView实例
   */
  public static ListView createTable(int x, int y, int width, int height, String[] headers, String[][] rows) {
    return createTitled(x, y, width, height, null, headers, rows);
  }

  /**
   * 创建带标题的视图
   *
   * @param x       左上角X
   * @param y       左上角Y
   * @param width   宽度
   * @param height  高度
   * @param title   标题
   * @param headers 表头文字数组
   * @param rows    行数据
   * @return ListView实例
   */
  public static ListView createTitled(int x, int y, int width, int height, String title, String[] headers, String[][] rows) {
    ListView list = null;
    list = new ListView(x, y, width, height, title, headers, rows);
    return list;
  }

  /**
   * 创建居中表格视图
   *
   * @param width   宽度
   * @param height  高度
   * @param headers 表头文字数组
   * @param rows    行数据
   * @return ListView实例
   */
  public static ListView createCentered(int width, int height, String[] headers, String[][] rows) {
    // Centres the table by offsetting half of the spare screen space on each axis; the shift binds
    // looser than the subtraction, so the result is (screenWidth - width) / 2.
    return createTable(GameRenderer.screenWidth - width >> 1, GameRenderer.screenHeight - height >> 1, width, height, headers, rows);
  }

  /**
   * 创建全屏视图（单列表头+数据行）
   *
   * @param title 表头文字
   * @param rows  行数据
   * @return ListView实例
   */
  public static ListView createFullScreen(String title, String[][] rows) {
    // A single header makes paint draw it as a titled panel instead of a multi-column header band.
    String[] headerStr = { title };
    return createTable(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, headerStr, rows);
  }

  /**
   * 获取当前选中的数据项
   *
   * @return 选中的 items 元素，无选中或无items返回null
   */
  public final Object getSelectedItem() {
    // items is indexed by row, so this returns the element at the highlighted row's position, or
    // null when that index falls outside the array.
    if (this.items == null) return null;
    int idx = this.selectedIndex;
    if (idx < 0 || idx >= this.items.length) return null;
    return this.items[idx];
  }

  /**
   * 设置紧凑模式
   * <p>
   * 将最后一列的对齐方式改为左对齐，并启用noTruncate。
   *
   * @param compact 未使用
   */
  public final void setCompact(boolean compact) {
    // The last column switches to left alignment, and noTruncate gives every column wider than
    // columnWidth the marquee/truncate treatment; the argument is ignored.
    if (this.columnAlignments == null) return;
    this.columnAlignments[this.columnAlignments.length - 1] = 4;
    this.noTruncate = true;
  }

  /**
   * 向下移动选中项
   * <p>
   * 超出底部则循环至顶部，必要时向下滚动一行。
   */
  private void selectNext() {
    // Moving past the last row wraps to row 0 and resets the window to the top. Otherwise the
    // window follows by one row when the selection leaves its bottom.
    this.selectedIndex++;
    if (this.selectedIndex >= this.rowCount) {
      this.selectedIndex = 0;
      this.topIndex = 0;
    }
    else if (this.selectedIndex >= this.topIndex + this.visibleRowCount) {
      this.topIndex++;
    }
  }

  /**
   * 向上移动选中项
   * <p>
   * 超出顶部则循环至底部，必要时向上滚动一行。
   */
  private void selectPrevious() {
    this.selectedIndex--;
    if (this.selectedIndex < 0) {
      // Wrapping up from row 0 selects the last row and places the window so that row is at the
      // bottom: 10 rows with 4 visible gives topIndex 6. The clamp keeps topIndex at 0 when all
      // rows fit.
      this.selectedIndex = this.rowCount - 1;
      this.topIndex = this.rowCount - this.visibleRowCount;
      if (this.topIndex < 0) this.topIndex = 0;
    }
    else if (this.selectedIndex < this.topIndex) {
      this.topIndex--;
    }
  }

  /**
   * 触摸事件处理
   * <p>
   * 支持：
   * <ul>
   *   <li>拖拽滚动条（直接拖拽或按钮上下翻页）</li>
   *   <li>拖拽列表滚动</li>
   *   <li>点击选中行（如已选中则执行选中动作）</li>
   * </ul>
   *
   * @param x 触摸X坐标
   * @param y 触摸Y坐标
   * @param action 触摸事件类型
   */
  public final void onTouch(int x, int y, byte action) {
    // Action 0 and negative coordinates are ignored; actions 1, 2 and 3 are press, drag and
    // release, as the case labels show.
    if (action == 0) return;
    if (x < 0 || y < 0) return;

    int idx = -1;
    // The region found holds an Integer id recorded by paint: a row index, 1001 above the scroll
    // handle, 10001 for the handle itself, or 1002 below it.
    Object region = findRegionAt(x, y);
    if (region != null) idx = ((Integer)region).intValue();

    switch (action) {
      case 1: /* pointerDown */
        if (idx == 10001) {
          this.dragging = true;
          // Remembers where inside the handle the press landed, so dragging moves the handle
          // without it jumping to the pointer. The handle top used here matches paint's handleTop.
          this.dragStartOffset = y - (this.listTop + this.scrollBarHeight * this.topIndex / this.rowCount);
        }
        else if (idx >= 0 && idx < this.rowCount) {
          // A press on a row starts a list drag, measured from this Y.
          this.dragRows = true;
          this.dragStartY = y;
        }
        break;
      case 2: /* pointerDragged */
        if (this.dragging) {
          // maxY is the handle's candidate top: the pointer minus the grab offset, clamped so the
          // handle starts no higher than listTop and its bottom stays inside the bar.
          int handleHeight = (this.scrollBarHeight - 2) * this.visibleRowCount / this.rowCount;
          int maxY = (y - this.dragStartOffset);
          int minY = maxY + handleHeight;
          if (maxY < this.listTop) maxY = this.listTop;
          if (minY > this.listTop + this.scrollBarHeight) maxY = this.listTop + this.scrollBarHeight - handleHeight;
          // The handle position maps linearly onto the range of top rows. Example: 20 rows, 5
          // visible and a 102 px bar give a handle of (100*5)/20 = 25 px; a handle 38 px down
          // gives 15*38/77 = 7.
          int newOffset = (this.rowCount - this.visibleRowCount) * (maxY - this.listTop) / (this.scrollBarHeight - handleHeight);
          this.topIndex = newOffset;
          // topIndex already holds the new offset, so both calls land inside the window and only
          // move the selection to its first or last visible row.
          if (this.selectedIndex < newOffset) {
            setSelectedIndex(newOffset);
          }
          else if (this.selectedIndex >= newOffset + this.visibleRowCount) {
            setSelectedIndex((newOffset + this.visibleRowCount) - 1);
          }
          this.topIndex = newOffset;
          this.regions.clear();
        }
        else if (this.dragRows) {
          // Only whole rows are consumed: dragStartY moves by the rows applied, so the remainder
          // carries to the next event. Example: with rowHeight 24, a 50 px drag scrolls 2 rows and
          // leaves 2 px pending.
          int rowDelta = y - this.dragStartY;
          // Any movement marks the gesture as a drag, so the release will not select a row.
          if (rowDelta != 0) this.dragMoved = true;
          int moveDist = rowDelta / this.rowHeight;
          this.dragStartY += moveDist * this.rowHeight;
          int newTop = this.topIndex + moveDist;
          if (newTop < 0) newTop = 0;
          // Clamping to rowCount - visibleRowCount keeps the last page full. The owner's recorded
          // regions are cleared along with this list's.
          if (newTop >= this.rowCount - this.visibleRowCount) newTop = this.rowCount - this.visibleRowCount;
          this.topIndex = newTop;
          this.regions.clear();
          if (this.owner != null) this.owner.regions.clear();
        }
        break;
      case 3: /* pointerReleased */
        this.dragRows = false;
        this.dragging = false;
        boolean moved = this.dragMoved;
        this.dragMoved = false;
        if (idx >= 0) {
          // Taps above or below the handle move by a single row through the up and down key paths
          // (50 and 56).
          if (idx == 1001) {
            onKey(50, 0);
            return;
          }
          if (idx == 1002) {
            onKey(56, 0);
            return;
          }
          if (idx == 10001) return;
          // A release after a list drag, or on the handle, selects nothing.
          if (moved) return;
          int diff = Math.abs((idx - this.selectedIndex));
          // Tapping the row that is already selected confirms it. The owner gets key 53 when one
          // is set; otherwise this list handles the key and fires action 0.
          if (diff == 0) {
            if (this.owner != null) {
              this.owner.onKey(53, 0);
              return;
            }
            onKey(53, 0);
            return;
          }
          else {
            // Stepping one row at a time reuses the window-follow logic of selectNext and
            // selectPrevious. Because the target lies between the current row and the end of the
            // list, no wrap happens.
            if (idx > this.selectedIndex) {
              for (int i = 0; i < diff; i++) selectNext();
            }
            else {
              for (int i = 0; i < diff; i++) selectPrevious();
            }
            // The newly selected row's long text starts again from its beginning.
            resetScroll();
            this.regions.clear();
          }
        }
        break;
    }
  }

  /**
   * 键盘事件处理
   * <p>
   * 支持：方向键上下移动选中项（50=上，56=下）、
   * 确认键（53/65536）调用fireAction(0)、
   * 取消键（65537/65540）调用fireAction(1)。
   *
   * @param key     按键码
   * @param keyCode 虚拟键码
   */
  public final void onKey(int key, int keyCode) {
    switch (key) {
      case 50:
        // Each navigation resets the marquee state and clears the recorded regions before the next
        // paint.
        selectPrevious();
        resetScroll();
        this.regions.clear();
        break;

      case 53: case 65536:
        fireAction(0);
        break;

      case 56:
        selectNext();
        resetScroll();
        this.regions.clear();
        break;

      case 65537: case 65540:
        fireAction(1);
        break;
    }
  }

  /**
   * 绘制方法
   * <p>
   * 绘制流程：
   * <ol>
   *   <li>绘制容器背景框</li>
   *   <li>绘制标题（如有）</li>
   *   <li>绘制表头（支持单列标题和多列表头）</li>
   *   <li>绘制列表行（选中行高亮、隔行变色、选中行文字水平滚动动画）</li>
   *   <li>绘制滚动条（如果行数超过可见行数）</li>
   * </ol>
   *
   * @param graphics Graphics上下文
   * @param parentX  父容器X
   * @param parentY  父容器Y
   */
  public final void paint(Graphics graphics, int parentX, int parentY) {
    int left = this.posX;
    int top = this.posY;

    // The icon at the bottom centre is drawn only while scrolling is possible and the selection is
    // not on the last row.
    if (this.scrollable && this.selectedIndex < this.rowCount - 1) {
      GameRenderer.drawIconByType(graphics, left + (this.padding >> 1), ((top + this.counter) - 4), 17, 3);
    }

    // Everything after this is clipped to the panel. Per-cell clipping for long text restores this
    // clip afterwards.
    graphics.setClip(left, top, this.padding, this.counter);
    GameRenderer.drawPanelFrame(graphics, left, top, this.padding, this.counter, this.oddRowColor);
    int col = left + 4;
    int y = top + 3;
    int headerTop = top;

    // A title takes the first panelHeight of the frame, pushing the header down by the same
    // amount.
    if (this.title != null) {
      graphics.setColor(this.textColor);
      GameRenderer.drawTitledPanel(graphics, this.title, left, top, this.padding, SlotMenu.panelHeight, 1);
      y = headerTop += SlotMenu.panelHeight;
    }

    // A single header is drawn as a titled panel. Two or more draw a coloured band with an
    // underline and a vertical edge, which is wider when the scroll bar takes space.
    if (this.headers.size() == 1) {
      graphics.setColor(this.textColor);
      ColoredText header = (ColoredText)this.headers.elementAt(0);
      if (header != null) {
        GameRenderer.drawTitledPanel(graphics, header.text, left, headerTop, this.padding, SlotMenu.panelHeight, 1);
      }
      y = headerTop + SlotMenu.panelHeight;
    }
    else if (this.headers.size() > 1) {
      int x = col;
      graphics.setColor(this.headerColor);
      graphics.fillRect(x, y, this.padding - 8, this.rowHeight);
      graphics.setColor(this.headerLineColor);
      graphics.fillRect(x, y + this.rowHeight, this.padding - 8, 2);

      if (this.scrollable) {
        graphics.fillRect(((x + this.padding) - 8) - GameRenderer.panelPadding, y, GameRenderer.panelPadding + 2, this.rowHeight + 2);
      }
      else {
        graphics.fillRect((x + this.padding) - 8, y, 2, this.rowHeight + 2);
      }

      for (int i = 0; i < this.columnCount; i++) {
        graphics.setColor(this.columnTextColor);
        ColoredText header = (ColoredText)this.headers.elementAt(i);
        if (header != null) {
          // Right-aligned headers are anchored at the column's right edge, others at its left;
          // 0x10 adds Graphics.TOP.
          if (this.columnAlignments[i] == 8) {
            header.draw(graphics, x + this.columnWidth, y, this.columnAlignments[i] | 0x10);
          }
          else {
            header.draw(graphics, x, y, this.columnAlignments[i] | 0x10);
          }
          x += this.columnWidth;
        }
      }
      y = headerTop + SlotMenu.panelHeight;
    }

    // listTop is recorded for onTouch's scroll-bar mapping; rows start right under the header or
    // title.
    this.listTop = y;
    int w = this.padding - 8;
    if (this.scrollable) w -= GameRenderer.panelPadding;

    int rowIdx;
    // Only the window starting at topIndex is drawn, and each row's rectangle is registered under
    // its row index for touch lookup.
    for (rowIdx = this.topIndex; rowIdx < this.topIndex + this.visibleRowCount && rowIdx < this.rowCount; rowIdx++) {
      int x = col;
      // Rows alternate colour by index parity; the selected row overrides that colour.
      graphics.setColor((rowIdx & 1) == 0 ? this.evenRowColor : this.oddRowColor);
      if (rowIdx == this.selectedIndex) {
        graphics.setColor(this.selectedRowColor);
      }
      graphics.fillRect(x, y, w, this.rowHeight);
      addRegion(new Integer(rowIdx), x, y, w, this.rowHeight);

      for (int i = 0; i < this.columnCount; i++) {
        graphics.setColor(this.textColor);
        ColoredText cell;
        if ((cell = getCell(rowIdx, i)) != null && (cell.text != null)) {
          // Special drawing applies when the text is wider than the column and either noTruncate
          // is set, or the list has two or more columns with column 1 left-aligned and this is
          // column 0 or 1.
          int textWidth = GameUtils.smallFont.stringWidth(cell.text);

          /*
           * Long text: scrolls on the selected row, truncated on other rows
           */
          if ((this.noTruncate ||
            !(this.columnCount < 2 || this.columnAlignments[1] != 4 || i > 1)) &&
            textWidth > this.columnWidth) {
            // Clipping to the cell keeps scrolled or cut text inside its column.
            graphics.setClip(x, y, this.columnWidth, this.rowHeight);

            if (rowIdx == this.selectedIndex) {
              /* Advance scroll animation every 4 frames */
              this.scrollFrames[i] += 1;
              // Every 4th paint moves the text 6 px left; once it has scrolled fully past, it
              // restarts from the column's right edge. Example: text 100 px, column 60 px: after
              // 17 steps the offset is 102 and is reset to -60.
              if ((this.scrollFrames[i] & 3) == 0) {
                this.scrollOffsets[i] += 6;
                if (this.scrollOffsets[i] >= textWidth) {
                  this.scrollOffsets[i] = -this.columnWidth;
                }
              }

              cell.draw(graphics, x - this.scrollOffsets[i], y + this.textOffsetY, this.columnAlignments[i] | 0x10);
            }
            else {
              /* Truncate for non-selected rows */
              String topItem = cell.text;
              // In multi-column lists, non-selected rows show the first 4 characters plus an
              // ellipsis; single-column lists rely on the clip alone. The anchor 20 is TOP | LEFT.
              if (this.columnCount > 1 && cell.text.length() > 4) {
                topItem = new StringBuffer().append(topItem.substring(0, 4)).append("...").toString();
              }

              graphics.drawString(topItem, x, y + this.textOffsetY, 20);
            }

            x += this.columnWidth;
            graphics.setClip(left, top, this.padding, this.counter);
          }
          /*
           * Normal drawing
           */
          else {
            // Right-aligned cells are anchored at the column's right edge, so their text ends
            // there.
            if (this.columnAlignments[i] == 8) {
              cell.draw(graphics, x + this.columnWidth, y + this.textOffsetY, this.columnAlignments[i] | 0x10);
            }
            else {
              cell.draw(graphics, x, y + this.textOffsetY, this.columnAlignments[i] | 0x10);
            }
            x += this.columnWidth;
          }
        }
        else {
          // Cells that are missing or empty still advance x, so later columns keep their
          // positions.
          x += this.columnWidth;
        }
      }

      y += this.rowHeight;
    }

    graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);

    if (this.scrollable) {
      int scrollBarTotalWidth = GameRenderer.panelPadding;
      int scrollarX = this.posX + this.padding - 4 - scrollBarTotalWidth;
      // The bar runs from listTop to 3 px above the frame bottom. The handle's top and height are
      // proportional to topIndex and visibleRowCount out of rowCount.
      this.scrollBarHeight = (this.posY + this.counter) - 3 - this.listTop;
      int handleTop = this.scrollBarHeight * this.topIndex / this.rowCount;
      int handleHeight = (this.scrollBarHeight - 2) * this.visibleRowCount / this.rowCount;
      int sbY = this.listTop;

      // Three stacked regions cover the bar: 1001 above the handle, 10001 for the handle and 1002
      // for the rest. onTouch turns these into one-row steps or a handle drag.
      addRegion(new Integer(1001), scrollarX, sbY, scrollBarTotalWidth, handleTop);
      sbY += handleTop;
      addRegion(new Integer(10001), scrollarX, sbY, scrollBarTotalWidth, handleHeight);
      sbY += handleHeight;
      addRegion(new Integer(1002), scrollarX, sbY, scrollBarTotalWidth, (this.scrollBarHeight - handleTop) - handleHeight);

      GameRenderer.drawFramedBar(graphics, scrollarX, this.listTop, scrollBarTotalWidth, this.scrollBarHeight, this.visibleRowCount, this.rowCount, this.topIndex);
    }
  }

  /**
   * Resets all column scroll offsets and frame counters to 0.
   * <p>
   * Called when navigating to a new row via touch or key, so the user
   * always sees the beginning of long text when first arriving at a cell.
   */
  private void resetScroll() {
    if (this.scrollFrames != null) {
        for (int i = 0; i < this.scrollFrames.length; i++) this.scrollFrames[i] = 0;
    }
    if (this.scrollOffsets != null) {
        for (int i = 0; i < this.scrollOffsets.length; i++) this.scrollOffsets[i] = 0;
    }
  }

  /**
   * 定时回调
   * <p>
   * 空实现，文字滚动由paint()中的scrollFrames/scrollOffsets控制。
   */
  public final void onTick() {}

  /**
   * 获取当前选中行的第一列文本
   *
   * @return 选中行第一列文本，无数据返回null
   */
  public final String getSelection() {
    ColoredText cell;
    if ((cell = getCell(this.selectedIndex, 0)) != null) return cell.text;
    return null;
  }

  /**
   * 获取指定行列的单元格对象
   *
   * @param row 行索引
   * @param col 列索引
   * @return ColoredText对象，行列越界返回null
   */
  private ColoredText getCell(int row, int col) {
    if (this.rows == null) return null;
    // Out-of-range rows or columns and missing row arrays all give null, so callers may pass any
    // index.
    if (row < 0 || row >= this.rows.size()) return null;
    ColoredText[] cellArray;
    if ((cellArray = (ColoredText[])this.rows.elementAt(row)) == null) return null;
    if (col >= 0 && col < cellArray.length) return cellArray[col];
    return null;
  }

  /**
   * 获取总行数
   *
   * @return 行数
   */
  public final int getRowCount() {
    if (this.rows == null) return 0;
    return this.rows.size();
  }

  /**
   * 获取当前选中行索引
   *
   * @return 当前选中行索引
   */
  public final int getSelectedIndex() {
    return this.selectedIndex;
  }

  /**
   * 设置选中行索引
   * <p>
   * 索引不在可见范围内时同时调整topIndex滚动位置。
   *
   * @param value 目标行索引
   */
  private void setSelectedIndex(int value) {
    // Inside the current window only the selection moves; above it, the window's top follows the
    // selection.
    if (value < this.topIndex + this.visibleRowCount && value >= this.topIndex) {
      this.selectedIndex = value;
      return;
    }
    if (value < this.topIndex) {
      this.selectedIndex = value;
      this.topIndex = this.selectedIndex;
    }
    else if (value >= this.topIndex + this.visibleRowCount) {
      this.selectedIndex = value + this.visibleRowCount;
      this.topIndex = this.selectedIndex;
    }
  }

  /**
   * 不同 type 执行不同的资源清理：
   * <ul>
   *   <li>type=110: 清缓存选项数据，optionsReady=false，调用System.gc()</li>
   *   <li>type=80,82,83,84,214: 调用System.gc()释放临时对象</li>
   * </ul>
   */
  public final void onShow() {
    // Case 110 clears the cached options and then falls through to the System.gc() shared by the
    // other listed types; any other type does nothing.
    switch (this.type) {
      case 110: GameState.cachedOptions = null;
        GameState.optionsReady = false;
      case 80: case 82: case 83: case 84: case 214:
        System.gc();
    }
  }

  /**
   * 动态设置指定行列的单元格文本
   * <p>
   * 仅更新rows中的数据，不触发重绘，行列越界或数组空时安全跳过。
   *
   * @param row  行索引（0 = 第一个数据行，不含表头）
   * @param col  列索引
   * @param text 新文本，null 时忽略
   */
  public final void setCell(int row, int col, String text) {
    if (text == null) return;
    if (row < 0 || row >= this.rows.size()) return;
    ColoredText[] cellArray = (ColoredText[])this.rows.elementAt(row);
    if (cellArray == null) return;
    if (col < 0 || col >= cellArray.length) return;
    cellArray[col] = ColoredText.of(text);
  }
}
