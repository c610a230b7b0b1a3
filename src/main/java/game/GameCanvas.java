/*
 * Drives the game's full-screen canvas through a chain of state handlers: splash logos, resource
 * loading, fetching the server directory, the title menu, character choice, server choice and
 * account registration. Each handler takes a phase number and returns 0 or a state number. Phase 1
 * sets up, phase 2 reacts to a key or polls work, phase 3 releases resources, and phase 4 paints
 * through the shared graphics field. Static fields hold the busy-dialog flags, soft-key commands,
 * menu cursor and the nextState target that one handler sets before another returns it. A busy
 * dialog is started by startLoading and ended by resetState or clearDialogMode.
 */
package game;

import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import anim.Sprite;
import app.ui.ListWindow;
import app.ui.MenuPanel;
import app.ui.Widget;
import app.ui.WidgetListener;
import battle.BattleScene;
import game.map.GameMap;
import mi.MainMidlet;

public final class GameCanvas extends Canvas implements WidgetListener, Runnable, CommandListener
{
  /** 业务服务器地址 */
  public static String       serverUrl          = "http://203.0.113.10:9090/m/h?";
  private static Command     leftCommand        = null;
  private static Command     menuCommand        = null;
  private static byte        leftCmdType        = -1;
  private static byte        rightCmdType       = -1;
  private static Command     okCommand;
  private static Command     yesCommand;
  private static Command     noCommand;
  private static Command     backCommand;
  private static Command     closeCommand;
  private static Command     sendCommand;
  private static Command     nextCommand;
  private static Command     prevCommand;
  private static int         frameCount         = 0;
  private static int         pressedKey         = 0;
  private static int         heldKey            = 0;
  private static long        lastPaintTime      = 0L;
  private static int         currentState       = 0;
  /**
   * State to continue to after an intermediate step: the title menu sets it before returning 4,
   * updateConnect and updateLogin return it on success, and updateServerList returns 35 instead of
   * 33 when it holds 34.
   */
  private static int         nextState          = 0;
  public static int          keyStates          = 0;
  /**
   * Number of the logo file being shown; updateSplash moves it from 0 up to at most 6.
   */
  private static int         logoIndex          = 0;
  private static int         loadingStep        = 0;
  private static String      statusText         = "";
  private Form               mainForm           = null;
  public static long         lastKeyTime        = 0L;
  private static long        idleSince;
  /**
   * Set by startLoading and cleared by resetState.
   */
  private static boolean     busy;
  /**
   * Alert built only by startLoading(true) when none exists yet; resetState drops it so the next
   * call builds a new one with a fresh tip.
   */
  private static Widget      dialog;
  private static boolean     dialogReady        = false;
  private static String      busyText           = "";
  /**
   * -1 while nothing has been decided; updateLogin sets it to 1 once the registration page is
   * open, and paintDialog treats any value of 0 or more as a result being present.
   */
  private static int         dialogResult       = -1;
  /**
   * Tag of whoever started the busy state, so clearDialogMode only ends a busy state it owns.
   */
  private static int         dialogMode         = 0;
  /**
   * Time in milliseconds until which the current splash logo stays up, set to 2 seconds after each
   * successful load.
   */
  private static long        lastFrameTime;
  private Image              splashImage        = null;
  /**
   * Title menu state: [0] is the cursor row, [2] the number of labels and [4] the widest label
   * width plus 20 pixels.
   */
  private static int[]       menuState;
  /**
   * Title row last confirmed; when the menu is entered again it becomes the starting cursor if it
   * is still inside the label count.
   */
  private static byte        lastChoice;
  private static String[]    menuLabels         = null;
  private MenuItem           currentItem;
  /**
   * The two character candidates, built once in updateCharSelect and kept while the canvas lives.
   */
  private MenuItem[]         items;
  private Sprite             cursorSprite;
  /**
   * Cursor shared by the character screen and the server list; each resets it to 0 in phase 1.
   */
  private int                selectedIndex;
  private int                viewX;
  private int                viewY;
  private int                viewWidth;
  private int                viewHeight;
  private int                scrollOffset;
  private MenuItem           selectedItem;
  private Widget             activeWidget;
  private ListWindow         currentDialog      = null;
  private ListWindow         secondaryDialog    = null;
  private int[]              columnSizes        =
                                                {
                                                    0, 0, 0, 5
                                                };
  private MenuItem           focusItem          = null;
  static String              consoleDialog      = "";
  static int[]               imgids;
  private static String[]    labels;
  private static String[][]  itemTable;
  private int                menuCount;
  private int                menuCursor;
  private int                columnCount;
  private int                panelHeight;
  private int                lineHeight;
  private int                infoY;
  private int                infoWidth;
  private Form               infoForm;
  private MenuPanel          menuPanel          = null;
  public static String       pendingUrl         = null;
  private Graphics           graphics;
  private static int         cachedWidth        = 0;
  private static int         cachedHeight       = 0;
  private static boolean     firstRun           = true;
  /**
   * Set to 1 or 2 by the title menu just before it returns 99.
   */
  private static byte        endState           = (byte) 0;
  private static Form        chatForm           = null;
  private static Form        searchForm         = null;
  private static StringItem  infoItem           = null;
  private static Vector      chatLines          = new Vector();
  private static TextField   inputField         = null;
  private static String[]    cachedNames        = null;
  private static int[]       cachedIds          = null;
  private static int         cachedCount;
  public static Vector       pendingItems;
  private int                currentCategory    = 0;
  public static BattleBase   battle             = null;
  private static BattleScene battleView         = null;
  private int                animFrames         = -1;
  private static byte        battleState;
  private static String      actionLabel;
  private int                frameDelay         = 0;
  private Form               editForm;
  private static TextField   searchField        = null;
  private byte               currentFormType;
  private static boolean     waitingReply       = false;
  private byte               targetSlot         = 0;
  private byte               gemSlot            = 0;
  private static byte        pendingSubState;
  private Stack              commandStack       = new Stack();
  private int                nextScreen         = 0;
  private static byte        phase              = (byte) 0;
  private static String      pendingText        = null;
  public static byte         chatChannel        = (byte) 0;
  private static String[]    pageItems          = null;
  private static Vector      historyList;
  private static String      lastMessage;
  private static short       menuType           = 116;
  public static Vector       cachedList         = null;
  private static int         cursorOffset       = 0;
  private static int         cartCount          = 0;

  /**
   * Puts the canvas into the busy state. With speaker true and no dialog yet, it builds an alert
   * whose body is a tip from /common/t1 at an index from GameText.randomInt(5, 42). It always
   * resets the result to -1 and sets the busy text. dialogReady is left false, so a caller that
   * needs it true sets it afterwards, as updateLogin does.
   */
  private static void startLoading(boolean speaker)
  {
    if (speaker && dialog == null)
    {
      String tip = TextResources.readStringAt("/common/t1", GameText.randomInt(5, 42));
      dialog = MenuPanel.createAlert(GameText.getText(603), tip);
    }
    dialogResult = -1;
    busy = true;
    busyText = GameText.getText(663);
    dialogReady = false;
  }

  /**
   * Undoes everything startLoading set and also forgets the dialog widget and its mode tag.
   */
  private static void resetState()
  {
    dialogResult = -1;
    busy = false;
    dialogReady = false;
    dialog = null;
    dialogMode = 0;
  }

  /**
   * The fifth argument tells the renderer whether a result has been set, that is whether
   * dialogResult is 0 or more.
   */
  private static void paintDialog(Graphics graphics)
  {
    String text = busyText;
    Graphics canvasGraphics = graphics;
    AnimRenderer.drawBusyDialog(graphics, dialogResult, dialog, text, dialogResult >= 0, dialogReady);
  }

  /**
   * Tags the busy state with mode and starts it without a tip dialog.
   */
  private static void setDialogMode(int mode)
  {
    dialogMode = mode;
    startLoading(false);
  }

  /**
   * Ends the busy state only for the matching tag: after setDialogMode(3), clearDialogMode(2)
   * leaves it running while clearDialogMode(3) calls resetState.
   */
  public static void clearDialogMode(int mode)
  {
    if (dialogMode == mode)
    {
      resetState();
    }
  }


  /**
   * Full-screen mode is set before the size is read, so the width and height handed to
   * AnimRenderer and ListWindow cover the whole display; the canvas then starts in state 2.
   */
  public GameCanvas(int mode)
  {
    ((Canvas) this).setFullScreenMode(true);
    int unusedA = 0;
    int unusedB = 0;
    int width = ((Displayable) this).getWidth();
    int height = ((Displayable) this).getHeight();
    AnimRenderer.initScreen(width, height);
    ListWindow.setScreenSize(width, height);
    currentState = 2;
  }

  /**
   * 启动画面状态机器，依次显示各张logo
   */
  private int updateSplash(int state, int key)
  {
    // Phase 1 loads logo 0 and gives it 2 seconds. Phase 2 moves to the next logo once that time
    // is past, passing over numbers whose image does not load, and returns 3 on any key or after
    // logo 5. Phase 3 frees the image and phase 4 centers it on white.
    switch (state)
    {
      case 1:
        this.splashImage = AnimRenderer.loadImage("/logo/0.png");
        if (this.splashImage != null)
        {
          // The deadline is only set when logo 0 loaded; otherwise lastFrameTime keeps its
          // previous value (0 on the first run), so the first phase-2 check advances at once.
          lastFrameTime = System.currentTimeMillis() + 2000L;
        }
        logoIndex = 0;
        break;
      case 2:
        // Any key press skips the remaining logos; logoIndex above 5 means every number up to 6
        // has been tried.
        if ((key > 0) || (logoIndex > 5))
        {
          return 3;
        }
        else if (System.currentTimeMillis() > lastFrameTime)
        {
          // Tries following numbers until one loads: if 2.png is missing after 1 was shown, the
          // loop goes on to 3 and shows it for 2 seconds. The logoIndex check stops at 6 and may
          // leave splashImage null; phase 4 then draws nothing, and the next phase-2 call returns
          // 3.
          do
          {
            if (logoIndex > 5)
            {
              break;
            }
            logoIndex++;
            this.splashImage = null;
            this.splashImage = AnimRenderer.loadImage(new StringBuffer().append("/logo/").append(logoIndex).append(".png").toString());
            lastFrameTime = System.currentTimeMillis() + 2000L;
          }
          while (this.splashImage == null);
        }
        break;
      case 3:
        this.splashImage = null;
        logoIndex = 0;
        // Asks for a collection right after the logo reference is dropped, so its memory can be
        // reclaimed before the game resources load.
        System.gc();
        break;
      case 4:
        if (this.splashImage != null)
        {
          graphics.setColor(0xFFFFFF);
          graphics.fillRect(0, 0, AnimRenderer.screenWidth, AnimRenderer.screenHeight);
          // Anchor 3 is HCENTER | VCENTER, so the logo's center sits on the screen's center point.
          graphics.drawImage(this.splashImage, AnimRenderer.centerX, AnimRenderer.centerY, 3);
        }
        break;
      default:
        break;
    }
    return 0;
  }

  /**
   * 初始化游戏资源
   */
  private static int initGame(int state)
  {
    // Phase 1 does all loading in one call: renderer, context, saved settings and the two name
    // pairs. The CP and MIDlet-Version application properties then replace the stored values,
    // trimmed, but only when present and non-empty. Phase 2 simply returns 1.
    switch (state)
    {
      case 1:
        {
          AnimRenderer.init();
          GameContext.initialize();
          GameText.loadSettings();
          GameText.setGameNames(new String[]
          {
              "Examplesoft", "Examplesoft"
          }, new String[]
          {
              "轩辕剑-天之痕", "轩辕剑-天之痕-二章"
          });
          String appProperty;
          if ((appProperty = ((MIDlet) MainMidlet.instance).getAppProperty("CP")) != null && !appProperty.equals(""))
          {
            GameContext.cpId = appProperty.trim();
          }
          String appProperty1;
          if ((appProperty1 = ((MIDlet) MainMidlet.instance).getAppProperty("MIDlet-Version")) != null && !appProperty1.equals(""))
          {
            GameContext.version = appProperty1.trim();
          }
          // Each name under /ani/ is put into aniNames mapped to itself, and the same list then
          // drives loading of the animation resources.
          String[] names = GameContext.listResources("/ani/");
          for (int i = 0; i < names.length; i++)
          {
            GameContext.aniNames.put(names[i], names[i]);
          }
          GameContext.aniResources = GameContext.loadResources("/ani/", names);
          // Map names under /m/ are entered into tileDataByName the same way, each mapped to
          // itself.
          GameMap.mapNames = GameContext.listResources("/m/");
          for (int i = 0; i < GameMap.mapNames.length; i++)
          {
            GameMap.tileDataByName.put(GameMap.mapNames[i], GameMap.mapNames[i]);
          }
          break;
        }
      case 2:
        return 1;
      default:
        break;
    }
    return 0;
  }

  /**
   * 连接服务器状态机器
   * 
   * @param state 状态
   * @return int
   */
  private int updateConnect(int state)
  {
    // Phase 1 clears the server list and reloads settings. Phase 2 returns nextState at once when
    // a list is already there; otherwise it downloads one from the directory URLs. Phase 4 paints
    // a message centered on black.
    switch (state)
    {
      case 1:
        {
          GameText.serverHosts = null;
          GameText.serverNames = null;
          GameText.loadSettings();
          break;
        }
      case 2:
        {
          if (GameText.serverHosts != null && GameText.serverHosts.length > 0)
          {
            return nextState;
          }
          GameContext.requestSuffix();
          Object selected = null;
          Object connectError = null;
          // 先从最后一条可用连接记录读起
          int length = GameText.directoryUrls.length;
          byte index;
          // A stored index out of range falls back to 0, and last is the entry just before the
          // start, wrapping to the final one, so the scan walks the directory in circular order.
          // With 3 URLs and index 2 the order is 2, 0, 1 and last is 1.
          if ((index = GameText.directoryIndex) < 0 || index >= length)
          {
            index = 0;
          }
          int last;
          if ((last = index - 1) < 0)
          {
            last = length - 1;
          }
          int pos = index;
          int attempts = 0;
          // The loop is capped at 100 rounds, and each URL is fetched with the request suffix
          // appended. A positive parse result stores pos as the new starting index and saves it.
          // Result -11 flips altRoute and tries again; pos only advances once attempts reaches 2,
          // and attempts keeps counting, so the first URL gets two tries and each later one gets
          // one.
          for (int i = 0; i < 100; i++)
          {
            // Brings pos back to 0 after pos++ passes the end of the array.
            pos %= length;
            String name = GameText.directoryUrls[pos];
            String path;
            byte[] data;
            int result;
            if ((result = GameContext.parseServerList(data =
                DownloadQueue.fetch((path = (new StringBuffer()).append(name).append(GameContext.requestSuffix()).toString()), false))) > 0)
            {
              GameText.directoryIndex = (byte) pos;
              GameText.saveSettings();
              return nextState;
            }
            else
            {
              // Any failure other than -11 ends the scan at once: -45 opens an option dialog with
              // code 107, and any other code opens a page with the mapped error text. Both return
              // state 1.
              if (result != -11)
              {
                String msg = GameText.errorMessage((int) (byte) result);
                if (result == -45)
                {
                  showOptionDialog((byte) 107, msg, GameText.optionLabels, true);
                }
                else
                {
                  openPage(GameText.getText(387), msg, true);
                }
                return 1;
              }
              else
              {
                GameText.altRoute = !GameText.altRoute;
                if (++attempts >= 2)
                {
                  if (pos == last)
                  {
                    break;
                  }
                  pos++;
                }
              }
            }
          }
          // Reached when the scan passes the last entry after -11 failures, or when the round cap
          // runs out; it shows a general failure page and returns 1.
          openPage(GameText.getText(387), GameText.getText(667), true);
          return 1;
        }

      case 4:
        {
          graphics.setColor(0x000000);
          graphics.fillRect(0, 0, AnimRenderer.screenWidth, AnimRenderer.screenHeight);
          graphics.setColor(0xFFFFFF);
          // Anchor 17 is HCENTER | TOP, so the text hangs down from the screen's center point.
          graphics.drawString(GameText.getText(666), AnimRenderer.centerX,
              AnimRenderer.centerY, 17);
          break;
        }
      default:
        break;
    }
    return 0;
  }

  /**
   * 
   * 游戏主菜单状态机器
   * 
   * @param state
   * @param key
   * @return
   */
  private int updateTitle(int state, int key)
  {
    // Phase 1 builds the menu state and loads the title image, and shows any pending notice. Phase
    // 2 moves the cursor or acts on the chosen label. Phase 3 frees everything, and phase 4 draws
    // the image, a scrolling label column and the version line.
    switch (state)
    {
      case 1:
        {
          menuLabels = GameText.titleMenu;
          (menuState = new int[5])[2] = menuLabels.length;
          if (lastChoice >= 0 && lastChoice < menuState[2])
          {
            menuState[0] = lastChoice;
          }
          int labelWidth = GameText.maxWidth(menuLabels);
          // The widest label plus 20 pixels becomes the distance between the two arrows drawn
          // around the selected row.
          menuState[4] = labelWidth + 20;
          AnimRenderer.titleImage = AnimRenderer.loadImage("/title/title.png");
          if (GameContext.pendingNotice != null)
          {
            openPage(null, GameContext.pendingNotice, true);
            // Cleared after opening, so a notice is shown on only one entry.
            GameContext.pendingNotice = null;
          }
          Command ok = okCommand;
          Command command = null;
          Command command1 = ok;
          GameCanvas canvas = this;
          setCommands(command1, command, true);
          break;
        }

      case 2:
        {
          switch (key)
          {
            // Key 50 moves the cursor up and stops at row 0; key 56 moves it down and stops at the
            // last row, with no wrap-around.
            case 50:
              menuState[0]--;
              if (menuState[0] < 0)
              {
                menuState[0] = 0;
              }
              break;
            case 53:
            case 65536:
              // Keys 53 and 65536 confirm. The choice is found by comparing the label text with
              // GameText entries, so only the help entry relies on position: it reads
              // menuLabels[3] as its title.
              lastChoice = (byte) menuState[0];
              if (menuLabels == null || lastChoice < 0 || lastChoice >= menuLabels.length)
              {
                break;
              }
              String choice;
              if ((choice = menuLabels[lastChoice]).equals(GameText.getText(127)))
              {
                nextState = 6;
                return 4;
              }
              else if (choice.equals(GameText.getText(17)))
              {
                // Each action that leaves sets nextState and returns 4; a stored non-empty account
                // picks 6, and a missing or empty one picks 31.
                if (GameContext.account != null && !GameContext.account.equals(""))
                {
                  nextState = 6;
                  return 4;
                }
                nextState = 31;
                return 4;
              }
              else if (choice.equals(GameText.getText(997)))
              {
                nextState = 34;
                return 4;
              }
              else if (choice.equals(GameText.getText(129)))
              {
                // This choice, the next one and the last one all set endState and return 99: 2
                // here, 1 for the other two.
                endState = 2;
                return 99;
              }
              else if (choice.equals(GameText.getText(130)))
              {
                endState = 1;
                return 99;
              }
              else if (choice.equals(GameText.getText(131)))
              {
                // Pushes a hidden full-screen page of kind 15, with this canvas as listener and
                // its text from /common/t1 entry 4; the state does not change.
                String title = TextResources.readStringAt("/common/t1", 4);
                Widget layer;
                (layer = MenuPanel.createFullScreen(menuLabels[3], title)).setVisible(false);
                layer.kind = 15;
                layer.setListener(this);
                layer.setNavigation((byte) 0, (byte) 1);
                pushLayer(layer);
              }
              else if (choice.equals(GameText.getText(133)))
              {
                // Shows a message in place of the top layer before leaving with endState 1.
                replaceLayer(MenuPanel.createMessage(null, GameText.getText(669), -1));
                endState = 1;
                return 99;
              }
              break;
            case 56:
              menuState[0]++;
              if (menuState[0] >= menuState[2])
              {
                menuState[0] = menuState[2] - 1;
              }
              break;
            default:
              break;
          }
          break;
        }

      case 3:
        {
          menuLabels = null;
          menuState = null;
          AnimRenderer.titleImage = null;
          System.gc();
          GameCanvas canvas = this;
          clearCommands(true);
          break;
        }

      case 4:
        {
          graphics.setColor(0x0F1F29);
          graphics.fillRect(0, 0, AnimRenderer.screenWidth, AnimRenderer.screenHeight);
          // The label column starts at y 72 with center x 58. A title image taller than 230 moves
          // these to 90 and 82, one wider than 300 centers the column, and a narrower image adds
          // half the spare width: a 240-wide image on a 320-wide screen moves x from 58 to 98.
          int top = 72;
          int labelX = 58;
          if (AnimRenderer.titleImage != null)
          {
            if (AnimRenderer.titleImage.getHeight() > 230)
            {
              top = 90;
              labelX = 82;
            }
            if (AnimRenderer.titleImage.getWidth() > 300)
            {
              labelX = AnimRenderer.centerX;
            }
            int shift;
            if ((shift = AnimRenderer.screenWidth - AnimRenderer.titleImage.getWidth()) > 0)
            {
              labelX += shift >> 1;
            }
            AnimRenderer.drawImage(graphics, AnimRenderer.titleImage, AnimRenderer.centerX, AnimRenderer.centerY, 3);
          }
          if (menuState != null)
          {
            int selected = menuState[0];
            int labelSpan = menuState[4];
            int availH;
            int visible;
            // Rows that fit below top, leaving one line free, limited to the label count but
            // raised to 6 when there are more than 6 labels. Screen height 320, lineHeight 20 and
            // top 72 give availH 228 and 11 rows; with 5 labels it drops to 5.
            if ((visible = (availH = AnimRenderer.screenHeight - GameText.lineHeight - top) / GameText.lineHeight) > menuLabels.length)
            {
              visible = menuLabels.length;
            }
            if (menuLabels.length > 6 && visible < 6)
            {
              visible = 6;
            }
            int listH = GameText.lineHeight * visible;
            int boxX = labelX - (labelSpan >> 1);
            // The list box is centered vertically within availH below top.
            int boxY = ((availH - listH) >> 1) + top;
            int selFg = 0xFF6000;
            int selBg = 0xFFFAC4;
            int normFg = 0x5F144A;
            int normBg = 0xAF98BD;
            int textX = boxX + (labelSpan >> 1);
            int rowY = boxY;
            int first = 0;
            // Scrolls so the selection stays on the last visible line: with 6 visible rows and
            // selection 8, rows 3 to 8 are drawn.
            if (selected >= visible - 1)
            {
              first = selected - (visible - 1);
            }
            for (int row = first; row < visible + first; row++)
            {
              int fg = normFg;
              int bg = normBg;
              int idx = row;
              if (row == selected)
              {
                // The selected row gets arrows at both ends of labelSpan and switches to the
                // highlight colors.
                AnimRenderer.drawFrame(graphics, AnimRenderer.arrowImage, boxX, rowY + GameText.lineHeight / 2 - 1, 6, 3);
                AnimRenderer.drawFrame(graphics, AnimRenderer.arrowImage, boxX + labelSpan - 1, rowY + GameText.lineHeight / 2 - 1, 10, 5);
                fg = selFg;
                bg = selBg;
              }
              AnimRenderer.drawOutlinedText(graphics, fg, bg, menuLabels[idx], textX, rowY, 17);
              rowY += GameText.lineHeight;
            }
            graphics.setColor(0xFFFFFF);
            String version = new StringBuffer().append("v").append(GameContext.version).toString();
            // The version goes top-right (RIGHT | TOP), or top-left when the title image is wider
            // than 300, where the column is centered.
            int align = 8;
            short versionX = AnimRenderer.screenWidth;
            if (AnimRenderer.titleImage != null && AnimRenderer.titleImage.getWidth() > 300)
            {
              align = 4;
              versionX = 0;
            }
            AnimRenderer.drawOutlinedText(graphics, 0, 0xFFFFFF, version, versionX, 0, align | 0x10);
            // Anchor 33 is HCENTER | BOTTOM, so this line sits on the bottom edge.
            AnimRenderer.drawOutlinedText(graphics, 0, 0xFFFFFF, GameText.getText(668), AnimRenderer.centerX, AnimRenderer.screenHeight, 33);
          }
          break;
        }
      default:
        break;
    }
    return 0;
  }

  /**
   * 刷新选中项
   */
  private final void refreshSelection()
  {
    // Clears state flag 1 on every item, then sets it only on items[selectedIndex], so at most one
    // item is marked; selectedIndex must be inside items.
    if (items == null)
    {
      return;
    }
    for (int i = 0; i < items.length; i++)
    {
      if (items[i] != null)
      {
        items[i].clearState((byte) 1);
      }
    }
    currentItem = items[selectedIndex];
    if (currentItem != null)
    {
      currentItem.setState((byte) 1);
    }
  }

  /**
   * 角色选择状态机器
   */
  private final int updateCharSelect(int state, int key)
  {
    // Phase 1 sets the OK and back commands, resets the cursor and loads the cursor sprite once.
    // Phase 2 moves the cursor with wrap-around, confirms with nextState 31 and result 32, or
    // returns 1 on key 65537. Phase 4 draws the candidates side by side.
    switch (state)
    {
      case 1:
        {
          Command ok = okCommand;
          Command back = backCommand;
          Command command = ok;
          GameCanvas canvas = this;
          setCommands(command, back, true);
          selectedIndex = 0;
          prepareSelection();
          if (cursorSprite == null)
          {
            cursorSprite = Sprite.loadSprite("cur");
            cursorSprite.selectAnimation(0);
          }
          // Candidates are built only when items is null, so they survive leaving and re-entering.
          // Each takes face, body and color from randomizeSelection indexes 0, 2 and 3, and the
          // second gets roleType 1.
          if (items == null)
          {
            items = new MenuItem[2];
            // 初始化项
            for (int i = 0; i < items.length; i++)
            {
              int[] is = randomizeSelection();
              MenuItem item;
              (item = new MenuItem()).faceId = (byte) is[0];
              item.roleType = 0;
              if (i == 1)
              {
                item.roleType = 1;
              }
              item.bodyId = (byte) is[2];
              item.colorId = (byte) is[3];
              item.avatar = item.buildAvatar(item.roleType, item.faceId, item.bodyId, false);
              items[i] = item;
            }
          }
          refreshSelection();
          break;
        }

      case 2:
        {
          switch (key)
          {
            // Key 52 moves left and key 54 right, both wrapping: left from 0 goes to the last
            // item.
            case 52:
              selectedIndex--;
              if (selectedIndex < 0)
              {
                selectedIndex = items.length - 1;
              }
              refreshSelection();
              return 0;
            case 53:
            case 65536:
              nextState = 31;
              return 32;
            case 54:
              selectedIndex++;
              if (selectedIndex >= items.length)
              {
                selectedIndex = 0;
              }
              refreshSelection();
              return 0;
            case 65537:
              return 1;
            default:
              return 0;
          }
        }

      case 4:
        {
          graphics.setClip(0, 0, AnimRenderer.screenWidth, AnimRenderer.screenHeight);
          AnimRenderer.fillBackground(graphics, 0x604B48);
          graphics.setColor(0xFEF8B6);
          graphics.drawString(GameText.getText(994), 0, 0, 0);
          // Each cell is half of centerX wide and centerY tall, the first inset by half a cell,
          // the next centerX further right. With centerX 120, cells are 60 wide and start at x 30
          // and 150.
          int cellW = AnimRenderer.centerX / 2;
          short cellH = AnimRenderer.centerY;
          int cellX = cellW / 2;
          int cellY = cellH / 2;
          for (int i = 0; i < items.length; i++)
          {
            if (items[i] == null)
            {
              continue;
            }
            AnimRenderer.drawCharacter(graphics, cellX, cellY, cellW, cellH, items[i]);
            if (i == selectedIndex && cursorSprite != null)
            {
              // The cursor sprite only advances its animation while it is drawn over the selected
              // candidate.
              cursorSprite.update();
              cursorSprite.draw(graphics, cellX + cellW / 2, cellY + cellH / 2 - 40);
            }
            graphics.setColor(0xFEF8B6);
            if (i == 0)
            {
              graphics.drawString(GameText.getText(998), cellX + cellW / 2, cellY
                  + cellH / 2 + 20, 17);
            }
            else
            {
              graphics.drawString(GameText.getText(999), cellX + cellW / 2, cellY
                  + cellH / 2 + 20, 17);
            }
            cellX += AnimRenderer.centerX;
          }
          break;
        }
      default:
        break;
    }
    return 0;
  }

  /**
   * 服务器列表状态机器
   */
  private final int updateServerList(int state, int key)
  {
    // Phase 2 moves the cursor with wrap-around over serverNames. Confirming stores the index and
    // builds serverUrl from serverHosts at the same index, then returns 35 when nextState is 34
    // and 33 otherwise; key 65537 returns nextState. Each name needs a matching host entry.
    switch (state)
    {
      case 1:
        {
          selectedIndex = 0;
          Command ok = okCommand;
          Command back = backCommand;
          Command command = ok;
          GameCanvas canvas = this;
          setCommands(command, back, true);
          break;
        }

      case 2:
        switch (key)
        {
          case 50:
            selectedIndex--;
            if (selectedIndex < 0)
            {
              selectedIndex = GameText.serverNames.length - 1;
            }
            return 0;
          case 53:
          case 65536:
            {
              int index;
              GameText.selectedServer = (byte) (index = selectedIndex);
              serverUrl = (new StringBuffer()).append("http://").append(GameText.serverHosts[index]).toString();
              if (nextState == 34)
              {
                return 35;
              }
              return 33;
            }
          case 56:
            selectedIndex++;
            if (selectedIndex >= GameText.serverNames.length)
            {
              selectedIndex = 0;
            }
            return 0;
          case 65537:
            return nextState;
          default:
            return 0;
        }
      case 4:
      {
        graphics.setClip(0, 0, AnimRenderer.screenWidth, AnimRenderer.screenHeight);
        AnimRenderer.fillBackground(graphics, 0x604B48);
        graphics.setColor(0xFEF8B6);
        graphics.drawString(GameText.getText(995), 0, 0, 0);
        graphics.setColor(0xFFCE4B);
        graphics.setColor(0x876C53);
        // List width is the widest name, at least 70, plus 20, capped at the screen width; names
        // 50 and 90 wide give 110.
        int listW = 70;
        for (int i = 0; i < GameText.serverNames.length; i++)
        {
          int stringWidth;
          if ((stringWidth = GameText.font.stringWidth(GameText.serverNames[i])) > listW)
          {
            listW = stringWidth;
          }
        }
        listW += 20;
        if (listW > AnimRenderer.screenWidth)
        {
          listW = AnimRenderer.screenWidth;
        }
        // Rows start below the heading line and step by lineHeight plus 4 pixels.
        int rowY = GameText.lineHeight + 1;
        for (int i = 0; i < GameText.serverNames.length; i++)
        {
          int bg = 0x876C53;
          int fg = 0xF6D975;
          if (i == selectedIndex)
          {
            bg = 0xFFCE4B;
            fg = 0x604B48;
          }
          graphics.setColor(bg);
          graphics.fillRect(0, rowY, listW, GameText.lineHeight);
          graphics.setColor(fg);
          graphics.drawString(GameText.serverNames[i], listW / 2, rowY, 17);
          if (i == selectedIndex)
          {
            AnimRenderer.drawArrow(graphics, 0, rowY + GameText.lineHeight / 2 - 1, 6, 0);
            AnimRenderer.drawArrow(graphics, listW + 0, rowY + GameText.lineHeight / 2 - 1, 10, 1);
          }
          rowY += GameText.lineHeight + 4;
        }
        break;
      }
      default:
        break;
    }
    return 0;
  }

  /**
   * 注册新账号状态机器，密码为随机的6位数字
   */
  private final int updateLogin(int state)
  {
    // Phase 1 clears the commands, starts the busy dialog with a tip and makes the password. Phase
    // 2 sends the register request once, polls for the reply and, on success, saves and shows the
    // credentials. Phase 3 ends the busy state.
    switch (state)
    {
      case 1:
        {
          GameCanvas canvas = this;
          clearCommands(true);
          GameContext.registerSent = false;
          startLoading(true);
          dialogReady = true;
          dialogMode = 0;
          StringBuffer buffer = new StringBuffer();
          // Each digit is drawn with randomInt(0, 9) and appended as text, so leading zeros stay
          // in the password.
          for (int i = 0; i < 6; i++)
          {
            buffer.append(GameText.randomInt(0, 9));
          }
          GameContext.newPassword = buffer.toString();
          break;
        }

      case 2:
        // Once the result page is up (dialogResult 1), the state waits until no layer is left,
        // then moves on to nextState.
        if (dialogResult > 0)
        {
          if (peekLayer() == null)
          {
            return nextState;
          }
          break;
        }
        // registerSent keeps later phase-2 calls from sending the request again while the reply is
        // pending.
        if (!GameContext.registerSent)
        {
          String url;
          GameContext.sendRequest(url =
              GameContext.buildRegisterUrl(GameContext.newAccount, GameContext.newPassword, GameContext.clientInfo));
          GameContext.registerSent = true;
        }
        byte[] response;
        if ((response = GameContext.pollResponse()) != null)
        {
          int result;
          // A negative result returns state 1 and a result of 1 is returned unchanged; any other
          // value is treated as success.
          if ((result = handleResponse(response)) < 0)
          {
            return 1;
          }
          else if (result == 1)
          {
            return result;
          }
          // The new credentials become the active account only after the server accepted them, and
          // are then saved with the settings.
          GameContext.account = GameContext.newAccount;
          GameContext.password = GameContext.newPassword;
          GameText.saveSettings();
          String template = GameText.getText(996);
          // Body: a red heading line, then the template with account and password filled in
          // yellow, and then a closing line.
          String body =
              (new StringBuffer()).append(StyledText.colored(GameText.getText(1005), 0xFF0000))
                  .append("\n").append(TextResources.fillPlaceholders(template,
                      new String[]
                      {
                          StyledText.colored(GameContext.account, 0xFFDE26), StyledText.colored(GameContext.password, 0xFFDE26)
                      })).toString();
          String full = (new StringBuffer()).append(body).append("\n").append(GameText.getText(1006)).toString();
          Widget layer;
          (layer = openPage(GameText.getText(997), full, false)).setNavigation((byte) -1, (byte) -1);
          // The success result is kept as the state to enter once the page is closed.
          nextState = result;
          dialogResult = 1;
        }
        break;
      case 3:
        resetState();
        break;
      case 4:
        // While the credentials page is open, the screen behind it is cleared to a solid color.
        if (dialogResult > 0)
        {
          graphics.setColor(0x604B48);
          graphics.fillRect(0, 0, AnimRenderer.screenWidth, AnimRenderer.screenHeight);
        }
        break;
      default:
        break;
    }
    return 0;
  }
}
