/*
 * Shows GameState.mailList as a titled two-column list and layers modal widgets over it: an action
 * menu (ListWidget type 0), a MessageBox popup and a confirmation ListWidget (type 1). Keys go to
 * the dialog first, then the popup, then the list. Touches go to the popup, then the dialog, then
 * the list. paint draws list, popup and dialog in that order. Option 897 leads from the menu to a
 * popup, then to a confirmation, and fires action 18 when text 54 is chosen. The selected MailInfo
 * comes from the list's items array, which lines up with the rows by index.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 菜单屏幕
 * <p>
 * 双列表显示邮件列表，选中后弹出操作选项菜单。
 * 可查看选中项详情，或弹出提示框与确认对话框。
 * 使用MessageBox弹出和ListWidget弹出子菜单进行交互。
 */
public final class MenuScreen extends Screen {
  /** 信息弹出框（显示邮件信息或提示） */
  private MessageBox popup;
  /** 列表视图 */
  private ListView     list;
  /** 弹出对话框（操作选择菜单或确认对话框） */
  private ListWidget   dialog;

  /**
   * 构造方法
   * <p>
   * 根据GameState.mailList构建双列表邮件列表视图，
   * id等于GameState.selectedMailId的项以红色显示，其余显示普通颜色。
   */
  public MenuScreen() {
    super((short)127);
    // Without mail data no list is built; paint, keys and touches then skip it because list stays
    // null.
    if (GameState.mailList == null) return;

    String title = GameUtils.text(892);
    String[] headerStrs = { GameUtils.text(893), GameUtils.text(894) };

    int count = GameState.mailList.size();
    // Rows are sized from the two headers; a null entry in mailList leaves that row's strings
    // null.
    String[][] rowData = new String[count][headerStrs.length];

    for (int i = 0; i < count; i++) {
      MailInfo m = (MailInfo) GameState.mailList.elementAt(i);
      if (m != null) {
        // The mail whose id equals GameState.selectedMailId is shown in red in both columns.
        if (m.id == GameState.selectedMailId) {
          rowData[i][0] = ColoredText.wrapColor(m.sender, 0xFF0000);
          rowData[i][1] =
            ColoredText.wrapColor((m.title + GameUtils.text(895)), 0xFF0000);
        }
        else {
          rowData[i][0] = m.sender;
          rowData[i][1] = m.title + GameUtils.text(895);
        }
      }
    }

    // items copies mailList in the same order as rowData, so list.getSelectedItem() returns the
    // MailInfo for the highlighted row. The array also keeps the entries after onShow clears
    // mailList.
    MailInfo[] items = new MailInfo[count];
    GameState.mailList.copyInto(items);
    this.list = ListView.createTitled(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, title, headerStrs, rowData);
    // With owner set, tapping the selected row sends key 53 to this screen, which opens the action
    // menu.
    this.list.owner = this;
    this.list.items = items;
  }

  /**
   * 清除GameState.mailList和selectedMailId缓存数据。
   */
  public final void onShow() {
    GameState.mailList = null;
    GameState.selectedMailId = -1;
  }

  /**
   * 绘制
   * <p>
   * 依次绘制列表、弹出框和dialog。
   *
   * @param g    Graphics上下文
   * @param width  父容器宽度
   * @param height 父容器高度
   */
  public final void paint(Graphics g, int width, int height) {
    if (this.list != null) this.list.paint(g, width, height);
    if (this.popup != null) this.popup.paint(g, width, height);
    if (this.dialog != null) this.dialog.paint(g);
  }

  /**
   * 获取子菜单项选择
   *
   * @return 子菜单选中项文本
   */
  public final String getSelection() {
    if (this.dialog != null) return this.dialog.getSelection();
    return null;
  }

  /**
   * 键盘事件处理
   * <p>
   * 处理多Dialog层级的按键事件：
   * <ul>
   *   <li>关闭操作：关闭下级对话框</li>
   *   <li>选项896：弹出MessageBox显示选中邮件详情</li>
   *   <li>选项897：根据标志弹出不同提示框，确认后弹出确认对话框</li>
   *   <li>其他按键转发给当前对话框</li>
   * </ul>
   *
   * @param keyCode 按键码
   * @param vk      虚拟键码
   */
  public final void onKey(int keyCode, int vk) {
    // The close key drops the current dialog. Confirm reads the dialog's highlighted text and
    // matches it against the text ids below.
    if (this.dialog != null) {
      String sel;
      if (keyCode == 65537) {
        this.dialog = null;
        return;
      }
      if (keyCode == 65536 || keyCode == 53) {
        if ((sel = this.dialog.getSelection()) == null) return;
        // Texts 43 and 55 only close the dialog.
        if (GameUtils.text(43).equals(sel) || GameUtils.text(55).equals(sel)) {
          this.dialog = null;
        }
        else {
          // In the confirmation dialog, text 54 fires action 18; any choice closes the dialog.
          if (this.dialog.type == 1) {
            if (GameUtils.text(54).equals(sel)) fireAction(18);
            this.dialog = null;
            return;
          }
          if (GameUtils.text(896).equals(sel)) {
            MailInfo m = getSelectedItem();
            if (m == null) return;
            String content = "";
            if (m != null) {
              StringBuffer sb = new StringBuffer();
              sb.append(GameUtils.text(905)).append(": ").append(ColoredText.wrapColor(m.sender, 255)).append("\n");
              sb.append(GameUtils.text(906)).append(": ").append(ColoredText.wrapColor(m.receiver, 255)).append("\n");
              sb.append(GameUtils.text(907)).append(": ").append(ColoredText.wrapColor(m.extra, 255)).append("\n");
              sb.append(GameUtils.text(908)).append(": ").append(ColoredText.wrapColor(m.status + "-" + m.kind + (GameUtils.text(242)), 9328283)).append("\n");
              sb.append(GameUtils.text(909)).append(": ").append("\n").append(ColoredText.wrapColor(m.describeTimeLeft(false), 16711680)).append("\n");
              sb.append(GameUtils.text(910)).append(": ").append(ColoredText.wrapColor(m.content, 40764)).append("\n");
              sb.append(GameUtils.text(911)).append(": ").append(ColoredText.wrapColor(m.attachmentType + "/" + m.attachmentCount, 40764)).append("\n");
              content = sb.toString();
            }
            // The details popup is type 3, which a later confirm simply closes without asking for
            // confirmation.
            this.popup = new MessageBox(2);
            this.popup.type = 3;
            this.popup.setColors(-1, -1, 4865844, 16710070);
            this.popup.configure(sel, content, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, -1);
            this.dialog = null;
            return;
          }
          else if (GameUtils.text(897).equals(sel)) {
            String msg;
            int wording;
            // Without the profile's mail flag, the popup shows text 1275 as type 3, which leads
            // nowhere further. With the flag, text 1276 is filled by StringTables.replaceEach with
            // the coloured title, sender, time left and title, and shown as type 2, whose confirm
            // opens the confirmation dialog.
            if (!GameState.profile.hasFlag(GameState.profile.mailFlag)) {
              msg = GameUtils.text(1275);
              wording = 3;
            }
            else {
              MailInfo m = getSelectedItem();
              if (m == null) return;
              wording = 2;
              msg = StringTables.replaceEach(GameUtils.text(1276), new String[] {
                  ColoredText.wrapColor(m.title, 11406920), ColoredText.wrapColor(m.sender, 255),
                  ColoredText.wrapColor(m.describeTimeLeft(false), 16711680), ColoredText.wrapColor(m.title, 11406920) });
            }
            this.popup = new MessageBox(2);
            this.popup.type = (short)wording;
            this.popup.setColors(-1, -1, 4865844, 16710070);
            this.popup.configure(sel, msg, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, -1);
          }
          // Any option not handled above, including 897, fires action 0 and closes the menu.
          fireAction(0);
          this.dialog = null;
        }
      }
      else {
        this.dialog.onKey(keyCode, vk);
      }
    }
    else if (this.popup != null) {
      if (keyCode == 65537) {
        this.popup = null;
        return;
      }
      if (keyCode == 65536 || keyCode == 53) {
        // A type 3 popup just closes. Any other type is replaced by the confirmation dialog for
        // the selected mail.
        if (this.popup.type == 3) {
          this.popup = null;
          return;
        }
        this.popup = null;

        // The prompt area is 100 px tall and starts 75 px above centre; the dialog list starts 5
        // px below it and fills to the screen bottom. Example: centerY 160 gives promptY 85 and y
        // 190.
        int promptY = GameRenderer.centerY - 75;
        int y = promptY + 100 + 5;
        int dialogHeight = GameRenderer.screenHeight - y;

        String prompt = GameUtils.text(389) + GameUtils.text(897) + "(" + getSelectedItem().title + ")" + "?";

        this.dialog = new ListWidget(-1, y, -1, dialogHeight, GameUtils.pairLabelsC, null, -1, promptY, -1, 100, new String[] { prompt }, null);
        this.dialog.setParentWidget(this);
        this.dialog.type = (short)1;
        this.dialog.applyAltColors();
      }
      else {
        this.popup.onKey(keyCode, vk);
      }
    }
    else {
      // The list sees every key first, so arrow keys move the selection before confirm or cancel
      // is handled here.
      if (this.list != null) this.list.onKey(keyCode, vk);

      switch (keyCode) {
        case 65537: case 65540:
          fireAction(1);
          return;

        case 53: case 65536:
          // The menu opens only when a MailInfo is selected; its entries are texts 43, 896, 897
          // and 898.
          MailInfo m = getSelectedItem();
          if (m != null) {
            Vector items = new Vector();
            items.addElement(GameUtils.text(43));
            items.addElement(GameUtils.text(896));
            items.addElement(GameUtils.text(897));
            items.addElement(GameUtils.text(898));

            String[] itemArray = new String[items.size()];
            items.copyInto(itemArray);
            this.dialog = new ListWidget(itemArray);
            this.dialog.setParentWidget(this);
            this.dialog.type = (short)0;
            this.dialog.applyAltColors();
          }
          return;
      }
      return;
    }
  }

  /**
   * 触摸事件处理
   * <p>
   * 优先分发到popup、dialog或list的onTouch。
   *
   * @param x 触摸X坐标
   * @param y 触摸Y坐标
   * @param eventType 触摸事件类型
   */
  public final void onTouch(int x, int y, byte eventType) {
    if (eventType == 0) return;
    if (x < 0 || y < 0) return;

    // Only the topmost visible layer receives the touch; the layers below get nothing.
    if (this.popup != null) {
      this.popup.onTouch(x, y, eventType);
    }
    else if (this.dialog != null) {
      this.dialog.onTouch(x, y, eventType);
    }
    else if (this.list != null) {
      this.list.onTouch(x, y, eventType);
    }
  }

  /**
   * 定时回调
   * <p>
   * 将定时更新转发给popup。
   */
  public final void onTick() {
    if (this.popup != null) this.popup.onTick();
  }

  /**
   * 获取当前选中项
   *
   * @return 选中的MailInfo对象，无项返回null
   */
  public final MailInfo getSelectedItem() {
    if (this.list == null) return null;
    Object item = this.list.getSelectedItem();
    if (item == null) return null;
    // Anything in items that is not a MailInfo is treated as no selection.
    if (!(item instanceof MailInfo)) return null;
    return (MailInfo)item;
  }
}
