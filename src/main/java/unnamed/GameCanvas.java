package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

// 游戏主画布
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    public static String serverUrl = "http://203.0.113.1:9090/m/h?";//地址
    private static Command mMenuCmdTemp = null;
    private static Command mBackCmdTemp = null;
    private static byte spriteSheet = -1;
    private static byte A_type = -1;
    private static Command cmdOk;
    private static Command cmdCancel;
    private static Command cmdMenu;
    private static Command cmdCancel2;
    private static Command cmdDelete;
    private static Command cmdExtra;
    private static Command cmdAction;
    private static Command cmdExit;
    private static Command cmdBack2;
    private static Command cmdConfirm;
    private static Command cmdCancel3;
    private static Command cmdBack;
    private static int pressCount = 0;
    private static int loadingFlag2 = 0;
    private static int lastScreenState = 0;
    private static long lastTickTime = 0L;
    private static int screenState = 0;
    private static boolean busyFlag = false;
    public static int notifyCount = 0;
    public static int pageIndex = 0;
    public static int viewMode = 0;
    private static String inputPrefix = "";
    private Form mMainForm = null;
    public static long startTime = 0L;
    private static long touchTimer = 0L;
    private static long waitDeadline = 0L;
    private static boolean busy;
    private static Screen activeDialog;
    private static boolean busy2 = false;
    private static String waitMessage = "";
    private static int progress = -1;
    public static long logoDeadline;
    private Image backImage = null;
    private static int[] excepCodes;
    private static byte menuState3;
    private static String[] menuItems = null;
    private static int menuNext = 0;
    private int menuScrollTop = 0;
    private static boolean showTouchHelp = true;
    private Unit2 activeTab;
    private Unit2[] buttons;
    private Sprite2 board;
    private static byte sortOrder = 0;
    private static boolean isVertical = false;
    private static boolean dragFlag = false;
    private static int areaWidth;
    private int listX;
    private int listY;
    private int listWidth;
    private int listHeight;
    private int listFocus;
    private Unit2 cursor;
    private Screen currentScreen;
    private Layer listView = null;
    private Layer listViewAlt = null;
    private String talkStr = null;
    private int[] scrollInfo = {0, 0, 0, 5};
    private Unit2 cursorSprite = null;
    public static String noticeText = "";
    public static int[] buffer;
    private static String[] errorTexts;
    private static String[][] errorTable;
    private int rectX;
    private int rectY;
    private int rectWidth;
    private int rectHeight;
    private int offsetX;
    private int offsetY;
    private static int itemHeight = 40;
    private static int itemWidth = 80;
    private int scrollOffset;
    private Form inputForm;
    private boolean firstPaint = true;
    private boolean needRepaint = true;
    private MessageBox apiMessageBox = null;
    private static boolean keyHint = false;
    private static boolean chating = false;
    public static String showCallBack = null;
    private static String talkText = null;
    private static byte autoState = 0;
    private static boolean gcPending = false;
    public static final String[] CA_img = {"npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr"};
    public static final String[] CA_img2 = {"npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr"};
    private static Graphics screenGraphics;
    private static int overCount = 0;
    private static byte pageSize = 4;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewLayer = 0;
    private static short m_stringNo = -1;
    public static int dragX = 0;
    public static int dragY = 0;
    public static int dragTime = 0;
    private static boolean statusOk = true;
    private static byte menuColumns = 3;
    private boolean drawPage3Over = false;
    public static long rePaintTime = 0L;
    public static long lastKeyTime = 0L;
    private static int keyCount = 0;
    private static int fireCount = 0;
    private static long cmdDelay = 0L;
    private static int touchX = -1;
    private static int touchY = -1;
    public static boolean touchActive = false;
    private static boolean touchMoved = false;
    private static int touchIndex = -1;
    private static int touchYCount = 0;
    private byte touchPhase = 0;
    public static boolean soundOn = true;
    public static Effect mainEffect = null;
    public static Effect subEffect = null;
    private static int listCellHeight;
    private static int listCellWidth;
    private static int listRows = 5;
    private static int listCols = 3;
    private static boolean MA_draw = false;
    private static int scrollY;
    private static int scrollMax;
    private static int scrollStep;
    private static int barY;
    private static int barHeight;
    private static boolean scrollFlag = true;
    public static String statusText3 = "";
    private static byte autoBattleState = 0;
    public static int usersNum = 0;
    private static Form mForm = null;
    private static Form chatForm = null;
    private static StringItem mStringItem = null;
    private static TextField mInputField = null;
    public static String playerName = "";
    public static Vector chatMessages = new Vector();
    public static Vector chatHistory = new Vector();
    private static int lineHeight = 40;
    private static int[] keyTimer = null;
    private static int timerIndex;
    private static int talkStrNo = 0;
    private boolean find;
    public static Vector messages;
    private int m_status = 0;
    public static ChatChannel catalog;
    private static Item2 itemList;
    private int selectedItem = -1;
    private static byte notifyType;
    private static String title;
    private int chooseIndex = 0;
    private Form battleForm;
    private static TextField battleCommandField;
    private byte CA_dir;
    private int listOffsetX = 0;
    private int listOffsetY = 0;
    private boolean showBattlePop = false;
    private static boolean busyConfig;
    private byte keyNum = 0;
    private byte drawCount = 0;
    private Alert mAlert;
    private static Tooltip battleState;
    public static short playerLevel;
    private static int soc;
    private Vector m_chatlist = new Vector();
    private int chatScroll = 0;
    private static byte playAnime;
    private static String CA_filterStr;
    public static byte dividingLine;
    private static String[] contentTypes;
    private static Vector pageList;
    public static String attackName;
    private static short screenMode;
    public static Vector datas;
    private static int mBtnCount;
    private static int selectIndex;
    private boolean resetAreas = false;
    private static Hashtable imageCache;

    static {
        byte[] iconIds = {13, 17, 11, 19};
        catalog = null;
        itemList = null;
        battleCommandField = null;
        busyConfig = false;
        battleState = null;
        playerLevel = -1;
        playAnime = 0;
        CA_filterStr = null;
        dividingLine = 0;
        contentTypes = null;
        pageList = new Vector();
        screenMode = 116;
        datas = null;
        mBtnCount = 0;
        selectIndex = 0;
        imageCache = new Hashtable();
    }

    /** 开始等待主机回应 */
    private static void startWaiting(boolean createDialog) {
        // The dialog is created only on request and only when none exists, so repeated calls reuse
        // the one on screen.
        if (createDialog && activeDialog == null) {
            String tip = StringTables.readStringAt("/t1", GameUtils.randomInRange(5, 53));
            activeDialog = MessageBox.createDialog(GameUtils.text(482), tip, true);
        }
        progress = -1;
        busy = true;
        waitMessage = GameUtils.text(529);
        busy2 = false;
        // A wait expires 60 seconds after it starts.
        waitDeadline = System.currentTimeMillis() + 60000L;
    }

    /** 结束等待 */
    private static void stopWaiting() {
        busy = false;
        busy2 = false;
        int state;
        // In screen states 19, 11, 35 and 37 the dialog outlives the wait; every other state drops
        // it.
        if ((state = screenState) != 19 && state != 11 && state != 35 && state != 37) {
            activeDialog = null;
        }
        waitDeadline = 0L;
    }

    /** 随机生成一个角色形象 */
    private static void createRandomAvatar() {
        // Only one avatar is generated; later calls keep the existing one.
        if (GameRenderer.overlayPanel != null) {
            return;
        }
        int base;
        // A draw of 24 becomes 23, so 24 never appears and 23 is twice as likely as any other
        // base.
        if ((base = GameUtils.randomInRange(12, 25)) == 24) {
            base = 23;
        }
        int gender = GameUtils.randomInRange(0, 1);
        int race = GameUtils.randomInRange(1, 4);
        int skin = GameUtils.randomInRange(0, 3);
        int face = GameUtils.randomInRange(0, 25);
        // A draw below 10 forces face 0 whatever face was drawn above.
        if (GameUtils.randomInRange(0, 99) < 10) {
            face = 0;
        }
        int faceColor = GameUtils.randomInRange(0, 3);
        int hair = GameUtils.randomInRange(258, 274);
        int hairColor = GameUtils.randomInRange(0, 3);
        int clothes = GameUtils.randomInRange(500, 507);
        int clothesColor = GameUtils.randomInRange(0, 3);
        int shoesColor = GameUtils.randomInRange(0, 3);
        // Each base owns a block of 16 ids starting at 751, and only the first ten are drawn from:
        // base 13 with a draw of 5 gives 751 + 16 + 5 = 772.
        if ((GameRenderer.overlayPanel = Sprite2.createCharSprite(gender, race, skin, face, hair, clothes,
                751 + ((base - 12 << 4) + GameUtils.randomInRange(0, 9)), 0, 0, faceColor, hairColor, clothesColor,
                false)) != null) {
            GameRenderer.overlayPanel.selectAndApply(2, -1);
            GameRenderer.overlayPanel.setFlag8(true);
            // Keeps the dialog above the avatar. With a 320 px screen and a 16 px font the dialog
            // bottom may not pass 320 - 16 - 18 - 45 = 241.
            int limit = GameRenderer.screenHeight - GameUtils.lineHeight - 18 - 45;
            if (activeDialog != null && activeDialog.posY + activeDialog.counter > limit) {
                activeDialog.posY = limit - activeDialog.counter;
            }
        }
    }

    private static void drawWaiting(Graphics g) {
        GameRenderer.drawDialog(g, progress, activeDialog, waitMessage, progress >= 0, busy2);
    }

    private static void restartWaiting(int code) {
        // The code is not used, and no dialog is created; any existing one is kept.
        startWaiting(false);
    }

    public GameCanvas(int mode) {
        // Full-screen mode must be set before reading the size, since getWidth and getHeight
        // report the larger area only after it.
        setFullScreenMode(true);
        int width = getWidth();
        int height = getHeight();
        GameRenderer.setScreenSize(width, height);
        ListWidget.setScreenSize(width, height);
        screenState = 2;
    }

    /** 开机logo */
    private int logoState(int phase, int key) {
        switch (phase) {
            case 1:
                backImage = GameRenderer.loadImage("/logo/0.png");
                if (backImage != null) {
                    // Without the first image no new deadline is set, so an earlier deadline still
                    // applies.
                    logoDeadline = System.currentTimeMillis() + 2000L;
                }
                pageIndex = 0;
                break;
            case 2:
                // A key press, or running past index 5, ends the logo sequence by returning 3.
                if (key <= 0 && pageIndex <= 5) {
                    if (System.currentTimeMillis() > logoDeadline) {
                        // Missing images are skipped at once, so absent files take no display
                        // time; the loop stops after trying index 6.
                        do {
                            if (pageIndex > 5) {
                                break;
                            }
                            pageIndex++;
                            backImage = null;
                            backImage = GameRenderer.loadImage("/logo/" + pageIndex + ".png");
                            logoDeadline = System.currentTimeMillis() + 2000L;
                        } while (backImage == null);
                    }
                    break;
                }
                return 3;
            case 3:
                backImage = null;
                pageIndex = 0;
                // Frees the logo image before the next state loads its own.
                System.gc();
                break;
            case 4:
                // Nothing is drawn while no image is loaded.
                if (backImage != null) {
                    screenGraphics.setColor(16777215);
                    screenGraphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                    screenGraphics.drawImage(backImage, GameRenderer.centerX, GameRenderer.centerY,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /** 连网 */
    public final boolean connect(boolean runScript) {
        // Called once before the loop; its return value is not used here.
        DataLoader.buildStatusUrl();
        int urlCount;
        int lastIndex = (urlCount = GameUtils.serverAddresses.length) - 1;	//最后的备用url
        int index = 0;
        int attempts = 0;
        // Each pass sends one request. A positive result means connected. Only error -11 leads to
        // a retry; any other result shows an error and returns false at once.
        for (int i = 0; i < 100; i++) {
            // index never passes lastIndex because the loop breaks first, so the modulo keeps it
            // in range without wrapping.
            index %= urlCount;
            String url = GameUtils.serverAddresses[index];
            String req = url + DataLoader.buildStatusUrl();
            byte[] data = Crypto.download(req, false);
            int errorCode;
            if ((errorCode = DataLoader.countZones(data)) > 0) {
                // Success marks the URL state and saves it right away.
                GameUtils.urlState = 1;
                GameUtils.saveSettings();
                return true;
            }
            if (errorCode != -11) {
                String exceptionMsg = GameUtils.errorText((byte) errorCode);
                // -45 uses the dedicated error dialog with the title and info taken from the
                // response; every other code uses the generic message.
                if (errorCode == -45) {
                    createDialog((short) 107, DataLoader.footerText, GameUtils.pairLabelsC, true);
                } else {
                    showMessage(GameUtils.text(328), exceptionMsg, true);
                }
                return false;
            }
            //换一种连接方式再试
            GameUtils.remembered = !GameUtils.remembered;
            // attempts is never reset, so the first URL gets two tries, once per proxy setting,
            // and each later URL gets only one. With three URLs that is url0, url0, url1, url2:
            // four requests before giving up.
            if (++attempts >= 2) {
                if (index == lastIndex) {
                    break;
                }
                index++;
            }
        }
        // Reached when the last URL also answers -11, or after 100 passes.
        showMessage(GameUtils.text(328), GameUtils.text(533), true);
        return false;
    }

    /** 需要登录时显示等待画面 */
    private static int checkLogin(int curIndex) {
        int nextIndex = curIndex;
        // Players with an existing role go to state 6 instead of the requested one.
        if (DataLoader.userName != null && !DataLoader.userName.equals("")) {
            nextIndex = 6;
        }
        // Login is skipped only when it is not required and at least one account is stored.
        if (Prefetcher.ready && GameUtils.accounts != null && GameUtils.accounts.length > 0) {
            return nextIndex;
        }
        progress = 0;
        GameRenderer.pauseFlag = true;
        // The target state is parked in pendingState; returning 0 keeps the current state while
        // the login runs.
        menuNext = nextIndex;
        Prefetcher.request(128, null);
        return 0;
    }

    /** 标题菜单 */
    private int titleMenuState(int phase, int key) {
        switch (phase) {
            case 1:
                {
                    MenuCanvas.shown = false;
                    MenuCanvas.reset();
                    menuItems = GameUtils.guestMenuItems;
                    String defaultTitle;
                    if (DataLoader.userName != null && !DataLoader.userName.equals("")) {
                        menuItems = GameUtils.roleMenuItems;
                        defaultTitle = GameUtils.text(1201);
                    } else {
                        defaultTitle = GameUtils.text(511);
                    }
                    // If the default title is not in the list, menuState keeps its earlier value,
                    // which the range check below then filters.
                    for (int i = 0; i < menuItems.length; i++) {
                        if (defaultTitle.equals(menuItems[i])) {
                            menuState3 = (byte) i;
                        }
                    }
                    menuNext = 0;
                    (excepCodes = new int[5])[2] = menuItems.length;
                    if (menuState3 >= 0 && menuState3 < excepCodes[2]) {
                        excepCodes[0] = menuState3;
                    }
                    int totalWidth = GameUtils.maxTextWidth(menuItems);
                    excepCodes[4] = totalWidth + 20;
                    //初始化登录标题图
                    if (GameRenderer.logoImage == null) {
                        // Screens up to 360 px high get the smaller title images, and among those,
                        // screens 480 px or wider get the wide variant.
                        if (GameRenderer.screenHeight <= 360) {
                            if (GameRenderer.screenWidth >= 480) {
                                GameRenderer.logoImage = GameRenderer.loadImage("/title/title3.png");
                            } else {
                                GameRenderer.logoImage = GameRenderer.loadImage("/title/title2.png");
                            }
                        } else {
                            GameRenderer.logoImage = GameRenderer.loadImage("/title/title.png");
                        }
                    }
                    // The broadcast is shown once and then cleared.
                    if (GameState.broadcast != null) {
                        showMessage(null, GameState.broadcast, true); //显示广播信息
                        GameState.broadcast = null;
                    }
                    setCommands(cmdOk, null, true);
                    //首次运行操作说明对话框
                    if (showTouchHelp && GameUtils.helpCount > 0) {
                        showTouchHelp = false;
                        GameUtils.helpCount--;
                        GameUtils.saveSettings();
                        createMessage(GameUtils.text(1208),
                                "\u89e6\u6478\u5c4f\u64cd\u4f5c\u8bf4\u660e\uff1a\n\u6e38\u620f\u91c7\u7528\u5168\u89e6\u6478\u65b9\u5f0f,\u89e6\u6478\u5c4f\u5e55\u76f8\u5e94\u4f4d\u7f6e\u64cd\u4f5c\n1\u3001[\u5e38\u89c4]\u70b9\u51fb\u83dc\u5355\u9879\uff0c\u5149\u6807\u79fb\u52a8\u5230\u76ee\u6807\u4f4d\u7f6e\uff0c\u518d\u70b9\u51fb\u8be5\u83dc\u5355\u9879\u8fdb\u5165\u64cd\u4f5c\u3002\n2\u3001[\u5e38\u89c4]\u6709\u6ed1\u6761\u680f\u76ee\u7684\u65f6\u5019\uff0c\u6309\u4f4f\u5c4f\u5e55\u4e0a\u4e0b\u79fb\u52a8\u5219\u6ed1\u6761\u968f\u4e4b\u79fb\u52a8\u3002\n3\u3001[\u6e38\u620f\u4e2d]\u8f7b\u70b9\u5730\u56fe\u4e0a\u4efb\u610f\u4f4d\u7f6e\uff0c\u89d2\u8272\u5c06\u4f1a\u81ea\u52a8\u5bfb\u8def\u5230\u8be5\u4f4d\u7f6e\u3002\n4\u3001[\u6e38\u620f\u4e2d]\u957f\u6309\u5730\u56fe\u4e0a\u4efb\u610f\u4f4d\u7f6e\uff0c\u5c06\u4f1a\u5f39\u51fa\u76ee\u6807\u70b9\u5468\u56f4\u7684\u73a9\u5bb6\u540d\u5b57\u3002\n(\u60a8\u4e5f\u53ef\u4ee5\u5728\u6807\u9898\u753b\u9762\u9009\u62e9/cff00/i'\u89e6\u6478\u8bbe\u5b9a'/c\u5207\u6362\u5176\u5b83\u89e6\u6478\u65b9\u5f0f)\n",
                                false, true);
                    }
                    break;
                }
            case 2:
                GameRenderer.advanceBlink();
                if (GameRenderer.pauseFlag) {
                    // cursorFrame cycles 0..11 while waiting; the paint phase turns it into 0 to 3
                    // dots.
                    if (++progress >= 12) {
                        progress = 0;
                    }
                    // Stays paused until the callback is done; no key or touch is processed
                    // meanwhile.
                    if (Prefetcher.requested) {
                        return 0;
                    }
                    GameRenderer.pauseFlag = false;
                    if (!Prefetcher.ready) {
                        String connectText;
                        if (GameUtils.remembered) {
                            connectText = ColoredText.wrapColor(GameUtils.text(857), 65535);
                        } else {
                            connectText = ColoredText.wrapColor(GameUtils.text(858), 65535);
                        }
                        Screen s;
                        if ((s = showMessage(GameUtils.text(7), StringTables.replacePlaceholder(GameUtils.text(1000), connectText), false)) != null) {
                            ((MessageBox) s).showHint = true;
                            s.setOffset((byte) -1, (byte) -1);
                            s.type = 76;
                        }
                    }
                    return 0;
                }
                if (touchX >= 0 && touchY >= 0 && touchActive) {
                    Object obj;
                    int index;
                    int ret;
                    // Touch is acted on only when dirtyFlag is 3, but it is consumed either way.
                    if (touchPhase == 3 && (obj = findArea(touchX, touchY)) != null
                            && (index = ((Integer) obj).intValue()) >= 0) {
                        // Scroll arrows and taps on the focused item map to the key codes for 2, 8
                        // and 5 so they share the key handling.
                        if (index == 1001) {	//向上翻页
                            ret = handleKeyEvent(50);
                        } else if (index == 1002) {	//向下翻页
                            ret = handleKeyEvent(56);
                        } else if (index == excepCodes[0]) {	//点击当前项:确认
                            ret = handleKeyEvent(53);
                        } else {
                            // A tap on another item only moves the focus, clamped to 0..count-1; a
                            // second tap on it confirms.
                            excepCodes[0] = index;	//焦点转移
                            if (excepCodes[0] < 0) {
                                excepCodes[0] = 0;
                            }
                            if (excepCodes[0] >= excepCodes[2]) {
                                excepCodes[0] = excepCodes[2] - 1;
                            }
                            ret = 0;
                        }
                    } else {
                        ret = 0;
                    }
                    // Clears the touch so the same tap is not handled again on the next tick.
                    resetTouch();
                    return ret;
                }
                return handleKeyEvent(key);
            case 3:
                {
                    menuScrollTop = 0;
                    // Drops all title resources so they can be collected before the next state.
                    imageCache.clear();
                    menuItems = null;
                    excepCodes = null;
                    GameRenderer.logoImage = null;
                    Actor.state = 0;
                    Actor.reset();
                    System.gc();
                    clearCommands(true);
                    break;
                }
            case 4:
                {
                    // resetAreas forces the hit areas to be rebuilt on the next paint.
                    if (resetAreas) {
                        resetAreas = false;
                        imageCache.clear();
                    }
                    screenGraphics.setColor(15661820);
                    screenGraphics.fillRect(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                    // Top of the menu below the logo, chosen by logo width; any width not listed
                    // keeps 78.
                    int top = 78;  //默认logo高
                    if (GameRenderer.logoImage != null) {
                        int iwidth = GameRenderer.logoImage.getWidth();
                        if (iwidth < 100) {
                            top = 45;
                        } else if (iwidth < 210) {
                            top = 100;
                        } else if (iwidth == 240) {
                            top = 135;
                        } else if (iwidth == 320) {
                            top = 121;
                        } else if (iwidth == 360) {
                            top = 258;
                            if (GameRenderer.screenHeight == 360) {
                                top = 164;
                            }
                        } else if (iwidth == 640) {
                            top = 190;
                        }
                        GameRenderer.drawImageAligned(screenGraphics, GameRenderer.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    if (excepCodes != null) {
                        int selectItem = excepCodes[0];//选中项
                        int MENU_ITEM_HEIGHT = GameUtils.lineHeight + GameUtils.lineHeight / 2;
                        // One row height plus 5 px is kept free below the list.
                        int listSpace = GameRenderer.screenHeight - MENU_ITEM_HEIGHT - top;
                        listSpace -= 5;
                        int viewItemCount;
                        if ((viewItemCount = listSpace / MENU_ITEM_HEIGHT) > menuItems.length) {
                            viewItemCount = menuItems.length;
                        }
                        //居中处理
                        int startY = (listSpace - MENU_ITEM_HEIGHT * viewItemCount >> 1) + top;
                        int focusColor = 15283968;
                        int focusTextColor = 16777215;
                        if (GameRenderer.blinkPhase == 1) {
                            focusColor = 11010082;//闪动
                        }
                        int normalBgColor = 593994;
                        int normalTextColor = 16777215;
                        int index = startY;
                        short startX = GameRenderer.centerX; //居中
                        // The window moves by one row per paint, so it follows the focus only when
                        // the focus moves one row at a time.
                        if (selectItem >= viewItemCount + menuScrollTop) {
                            menuScrollTop++;
                        } else if (selectItem < menuScrollTop) {
                            menuScrollTop--;
                        }
                        //绘制菜单
                        for (int i = menuScrollTop; i < viewItemCount + menuScrollTop; i++) {
                            int inColor = normalBgColor;
                            int fontColor = normalTextColor;
                            int borderColor = 10053120;
                            int fillColor = 6697779;
                            if (i == selectItem) {
                                inColor = focusColor;
                                fontColor = focusTextColor;
                                fillColor = 13395507;
                            }
                            screenGraphics.setColor(borderColor);
                            screenGraphics.fillRect(startX - GameUtils.smallFont.stringWidth(menuItems[i] + "  ") / 2 - 2,
                                    index + (MENU_ITEM_HEIGHT - GameUtils.lineHeight) / 2 - 2,
                                    GameUtils.smallFont.stringWidth(menuItems[i] + "  ") + 4,
                                    GameUtils.lineHeight + 4);
                            screenGraphics.setColor(fillColor);
                            screenGraphics.fillRect(startX - GameUtils.smallFont.stringWidth(menuItems[i] + "  ") / 2,
                                    index + (MENU_ITEM_HEIGHT - GameUtils.lineHeight) / 2,
                                    GameUtils.smallFont.stringWidth(menuItems[i] + "  "),
                                    GameUtils.lineHeight);
                            if (startX == GameRenderer.centerX) {
                                GameRenderer.drawOutlinedText(screenGraphics, inColor, fontColor, menuItems[i], startX,
                                        index + (MENU_ITEM_HEIGHT - GameUtils.lineHeight) / 2, Graphics.HCENTER | Graphics.TOP);
                            }
                            int mwidth = GameUtils.smallFont.stringWidth(menuItems[i]);
                            // Hit areas are keyed by item index, so each paint replaces the
                            // rectangle for the same item.
                            putArea(new Integer(i), startX - GameUtils.smallFont.stringWidth(menuItems[i] + "  ") / 2,
                                    index, mwidth, MENU_ITEM_HEIGHT);
                            index += MENU_ITEM_HEIGHT;
                        }
                        screenGraphics.setColor(16777215);
                        GameRenderer.drawOutlinedText(screenGraphics, 0, 16777215, "v" + GameState.version,
                                GameRenderer.screenWidth, 0, Graphics.RIGHT | Graphics.TOP);
                        GameRenderer.drawOutlinedText(screenGraphics, 0, 16777215, "\u00a92011 Example Studio",
                                GameRenderer.centerX, GameRenderer.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
                        // Arrows appear only when some items are off screen. Their areas use keys
                        // 1001 and 1002, which stay distinct from item indices only while the menu
                        // has fewer than 1001 items.
                        if (viewItemCount < menuItems.length) {
                            short arrowX = GameRenderer.centerX;
                            //绘制上下滚动箭头
                            GameRenderer.drawIconByType(screenGraphics, GameRenderer.centerX,
                                    index - viewItemCount * MENU_ITEM_HEIGHT, Graphics.HCENTER | Graphics.BOTTOM, 2);
                            GameRenderer.drawIconByType(screenGraphics, GameRenderer.centerX, index,
                                    Graphics.HCENTER | Graphics.TOP, 3);
                            int iconSize = GameUtils.lineHeight;
                            //用于滚动触屏点击判断
                            putArea(new Integer(1001), arrowX - (iconSize >> 1),
                                    index - viewItemCount * MENU_ITEM_HEIGHT - iconSize, iconSize, iconSize);
                            putArea(new Integer(1002), arrowX - (iconSize >> 1), index, iconSize, iconSize);
                        }
                        Actor.render(screenGraphics);
                        //等待提示
                        if (GameRenderer.pauseFlag) {
                            // The three status rows start one and a half font heights above the
                            // centre.
                            int startY2 = GameRenderer.centerY - (GameUtils.lineHeight >> 1) - 2 - GameUtils.lineHeight;
                            String str2 = null;
                            for (int i = 0; i < 3; i++) {
                                switch (i) {
                                    case 0:
                                        {
                                            str2 = GameUtils.text(1158);
                                            int dots = progress / 3;
                                            for (int j = 0; j < dots; j++) {
                                                str2 = str2 + ".";
                                            }
                                            break;
                                        }
                                    case 1:
                                        str2 = GameUtils.text(118);
                                        break;
                                    case 2:
                                        str2 = GameUtils.text(119);
                                        break;
                                    default:
                                        break;
                                }
                                screenGraphics.setColor(6310728);
                                screenGraphics.fillRect(0, startY2, GameRenderer.screenWidth, GameUtils.lineHeight);
                                GameRenderer.drawOutlinedText(screenGraphics, 4522808, 16776437, str2,
                                        GameRenderer.centerX, startY2, Graphics.HCENTER | Graphics.TOP);
                                startY2 += GameUtils.lineHeight;
                            }
                        }
                    }
                    break;
                }
            default:
                break;
        }
        return 0;
    }
}
