package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SnsCanvas extends Canvas implements Runnable, CommandListener
{
	private static String serverUrl = "http://203.0.113.10:8081/";
	private String portalPath = "portal/sns";
	public static SnsCanvas instance = null;
	private MIDlet midlet;
	private int softKeyLeft;
	private int softKeyRight; // 软键
	private int width;
	private int height; // 屏幕宽与高
	private static boolean keepLogin = false;
	private String gameCode, gameName, rop = "10";
	private static boolean running = false; // 是否线程在运行
	private static Display display; // 屏幕显示接口
	private static Displayable returnScreen; // 返回时所显示的页面
	private Vector items = new Vector(); // 项目列表
	private int selection = -1;
	private int[] colors; // 颜色设置
	private Image logoImage = null, progressImage = null;
	private int rowHeight = 0, contentHeight = 0, paintOffset = 0, barHeight = 0;
	private String name_un = "", name_pass = "", key = "", userid; // 用户名和密码
	private static String old_pass = "******"; // 密码显示
	private Hashtable actionItem = null; // 选中项目
	private Vector visibleItems; // 屏幕可显示项目们
	private Vector hitRects; // 可点击区域们
	private String mouseFlag = "n"; // 鼠标动作标识
	private int actionRow = -1; // 选中项ID
	private byte display_Flag = 0; // 显示标识
	private long key_time = 0; // 按键时间
	private int yScroll = 0; // 滚屏偏移
	private static Hashtable cache = null;
	private byte action = 0; // 发送标识
	private Hashtable userField = null, passwordField = null, showHintItem = null, showPasswordToggle = null,
			passwordLabel = null, scoreButton1 = null, scoreButton2 = null, scoreButton3 = null,
			scoreButton4 = null, scoreButton5 = null, nextPageButton = null, prevPageButton = null,
			firstPageButton = null, lastPageButton = null, postButton = null, phone = null, sms = null;
	String message = null; // 显示用户信息
	private static Hashtable popup = null; // 弹出项目
	private String fullscreen = null; // 全屏设置
	private int vWidth = 0, vHeight = 0; // 弹出框的宽与高
	private boolean flag = false; // 输入框等待标识
	private Form form;
	private Command okCommand, backCommand, replyCommand;
	private Command pressedCommand; // 最后按下的命令
	private String cpid = "0", ua = "";
	private int nameWidth = 0;
	private String loadurl = "";
	private static String tip = "y"; // 提示
	private int pressY; // 触屏按下的纵坐标
	private int dragDelta; // 拖动距离
	public static byte showHintFlag = 0; // 显示用户信息
	public static boolean flag2 = false;
	private static boolean repaintEnabled = true;
	private static boolean fullScreen = true; // 全屏
	private static Hashtable cpInfo = null; // 底栏右侧信息
	private Hashtable settings = null;
	public Hashtable resources = new Hashtable(); // 本地资源（"file://..."），例如 CameraForm 拍的照片
	private Vector labels = null, vcolumn = null; // 栏目
	private String[] texts = null;
	private TextField textField = null;
	private static boolean[] SAFE_PARS;
	private static String encoding;
	private String phones = ""; // 手机号码展示部分
	private RecordStore rs = null; // 记录存储
	private byte[] upload = null; // request 随请求上传的正文（CameraForm 的照片）

	private static final String RECORD_STORENAME = "wappay_gil_api"; // 标识
	private static final String VENDOR_NAME = "lakoo"; // 供应商
	private static final String RECORD_DESCRIPTION = "拉阔通"; // 套件名

	static
	{
		encoding = ""; // 初始化编码
		SAFE_PARS = new boolean[256]; // 初始数组
		// 不需编码的字符
		for (int i = 'a'; i <= 'z'; i++)
		{
			SAFE_PARS[i] = true;
		}
		for (int i = 'A'; i <= 'Z'; i++)
		{
			SAFE_PARS[i] = true;
		}
		for (int i = '0'; i <= '9'; i++)
		{
			SAFE_PARS[i] = true;
		}
		SAFE_PARS[' '] = true;
		SAFE_PARS['-'] = true;
		SAFE_PARS['_'] = true;
		SAFE_PARS['.'] = true;
		SAFE_PARS['*'] = true;

		if ((encoding = System.getProperty("microedition.encoding")) == null || encoding.trim().length() == 0)
		{
			encoding = "UTF-8"; // 默认编码
		}
	}

	// 构造函数
	private SnsCanvas(MIDlet mlet, String gameCode, String gameName, String rop, int w, int h, int leftKey,
			int rightKey)
	{
		super();
		setFullScreenMode(fullScreen);
		this.midlet = mlet;
		this.gameCode = gameCode;
		this.gameName = gameName;
		this.rop = rop;
		this.width = w; // 宽度
		this.height = h; // 高
		if (width == 0)
		{
			width = getWidth();
		}
		if (height == 0)
		{
			height = getHeight();
		}
		softKeyLeft = leftKey;
		softKeyRight = rightKey;

		String[] saved = Auth.loadCredentials();
		name_un = saved[0];
		name_pass = saved[1];
		if (saved[4] != null && saved[4].toLowerCase().equals("true"))
			keepLogin = true;
		// 初始化
		Auth.init(midlet);
		this.ua = Auth.userAgent;
		this.cpid = Auth.cpId;
		// 应用属性 Portal 把门户指向另一台服务器（同游戏的 Gateway 属性）；没有时保留代码自己的地址
		String portal = midlet.getAppProperty("Portal");
		if (portal != null && !portal.equals(""))
			serverUrl = portal.trim();
		this.loadConfig();
		logoImage = loadImage("/sns_logo.png");
		progressImage = loadImage("/sns_pb.png");
		if (rowHeight < UiDrawUtil.fontBold.getHeight())
		{
			rowHeight = UiDrawUtil.fontBold.getHeight();
		}
		if (rowHeight < UiDrawUtil.fontUnderline.getHeight())
		{
			rowHeight = UiDrawUtil.fontUnderline.getHeight();
		}
		if (rowHeight < UiDrawUtil.fontPlain.getHeight())
		{
			rowHeight = UiDrawUtil.fontPlain.getHeight();
		}
		rowHeight += 2;
		barHeight = rowHeight + 2;
		UiDrawUtil.newTextItem("y", labels.elementAt(28).toString(), UiDrawUtil.fontPlain.getHeight() / 2, "x",
				"", UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0);
		showHintItem = UiDrawUtil.newTextItem("y", "[" + labels.elementAt(0) + "]", 0, "q", "plog",
				UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0);
		showPasswordToggle = UiDrawUtil.newTextItem("y", "（" + labels.elementAt(1) + "）", 0, "o", "n",
				UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0);
		// 评分按钮
		scoreButton5 = UiDrawUtil.newTextItem("y", "5" + labels.elementAt(4), 5, "p", "5", UiDrawUtil.typeText,
				"", UiDrawUtil.fontUnderline, colors[6], selection, selection, UiDrawUtil.typeSpacer, 0);
		scoreButton4 = UiDrawUtil.newTextItem("y", "4" + labels.elementAt(4),
				5 + (UiDrawUtil.fontUnderline.stringWidth("5" + labels.elementAt(4)) + 5), "p", "4",
				UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0);
		scoreButton3 = UiDrawUtil.newTextItem("y", "3" + labels.elementAt(4),
				5 + (UiDrawUtil.fontUnderline.stringWidth("5" + labels.elementAt(4)) + 5) * 2, "p", "3",
				UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0);
		scoreButton2 = UiDrawUtil.newTextItem("y", "2" + labels.elementAt(4),
				5 + (UiDrawUtil.fontUnderline.stringWidth("5" + labels.elementAt(4)) + 5) * 3, "p", "2",
				UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0);
		scoreButton1 = UiDrawUtil.newTextItem("y", "1" + labels.elementAt(4),
				5 + (UiDrawUtil.fontUnderline.stringWidth("5" + labels.elementAt(4)) + 5) * 4, "p", "1",
				UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0);

		postButton = UiDrawUtil.newTextItem("y", "[" + labels.elementAt(3) + "]",
				UiDrawUtil.fontPlain.getHeight() / 2, "n", "", UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline,
				colors[6], selection, selection, UiDrawUtil.typeSpacer, 0);
		// 翻页按钮
		firstPageButton = UiDrawUtil.newTextItem("y", "[" + labels.elementAt(5) + "]", 0, "s", "0",
				UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0);
		lastPageButton = UiDrawUtil.newTextItem("y", "[" + labels.elementAt(6) + "]",
				width - 3 - UiDrawUtil.fontUnderline.stringWidth("[" + labels.elementAt(5) + "]"), "s", "0",
				UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0);
		nextPageButton = UiDrawUtil.newTextItem("y", "[>]",
				Integer.parseInt(lastPageButton.get("d").toString()) - UiDrawUtil.fontUnderline.stringWidth("[>]")
						- 2, "s", "5", UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection,
				selection, UiDrawUtil.typeSpacer, 0);
		prevPageButton = UiDrawUtil.newTextItem("y", "[<]", 0, "s", "0", UiDrawUtil.typeText, "",
				UiDrawUtil.fontUnderline, colors[6], selection, selection, UiDrawUtil.typeSpacer, 0);
		nameWidth = UiDrawUtil.fontPlain.stringWidth(getSetting("idName") + ":");
		if (UiDrawUtil.fontPlain.stringWidth(getSetting("idName") + ":") < UiDrawUtil.fontPlain
				.stringWidth(labels.elementAt(9).toString() + ":"))
		{
			nameWidth = UiDrawUtil.fontPlain.stringWidth(labels.elementAt(9).toString() + ":");
		}
		nameWidth += 5;
		// 命令设置
		okCommand = new Command(labels.elementAt(7).toString(), Command.OK, 0);
		replyCommand = new Command(labels.elementAt(7).toString(), Command.OK, 0);
		backCommand = new Command(labels.elementAt(8).toString(), Command.BACK, 1);
		fullscreen = "n";
		this.updateLayout(); // 更新
		this.buildPage(); // 页面构造
		if (cpInfo == null)
		{
			String cpName = this.getSetting("cpname");
			String cpUrl = this.getSetting("cpurl");
			String exitAction = "&";
			cpInfo = new Hashtable();
			cpInfo.put("e", cpName);
			cpInfo.put("f", exitAction);
			cpInfo.put("p", cpUrl);
		}
	}

	// 读取配置文件
	private void loadConfig()
	{
		this.settings = new Hashtable();
		labels = new Vector();
		vcolumn = new Vector();
		try
		{
			String text = Auth.readResourceText("/snsInfo.ini");
			String name = null, value = null, s = null;
			int half = -1, i = 0, state = 0;
			String[] source = Auth.split(text, "\r\n");
			loop: for (i = 0; i < source.length; i++)
			{
				s = source[i];
				if (s == null || s.equals(""))
					continue;
				if (s.indexOf("[Settings]") >= 0)
				{
					state = 1;
					continue;
				}
				if (s.indexOf("[Language]") >= 0)
				{
					state = 2;
					continue;
				}
				switch (state)
				{
				case 1:
					half = s.indexOf("=");
					if (half < 0)
						continue loop;
					name = s.substring(0, half);
					value = s.substring(half + 1, s.length());
					if (name.equals("column"))
					{
						vcolumn.addElement(value);
						continue;
					}
					settings.put(name, value);
					break;
				case 2:
					labels.addElement(s);
					break;
				}
			}

			String extra = null;
			if ((extra = UiDrawUtil.getStringValue("c_ext", settings).toString()) != null && extra.length() > 0)
			{
				String[] extras = Auth.split(extra, "|");
				for (i = 0; i < extras.length; i++)
				{
					int part = Integer.parseInt(Auth.split(extras[i], ",")[7]);
					if (part >= vcolumn.size() - 1)
						part = vcolumn.size() - 1;
					vcolumn.insertElementAt(extras[i], part);
				}
			}
		}
		catch (Exception e)
		{
		}
		if (getSetting("showMsg").equals("n"))
		{
			tip = "n";
		}
		colors = new int[10];
		String parts[];
		if (!getSetting("colors").equals("") && (parts = Auth.split(getSetting("colors"), ",")).length == 10)
		{
			for (int i = 0; i < parts.length; i++)
				colors[i] = (Integer.parseInt(parts[i]));
		}
	}

	// 布局更新
	private void updateLayout()
	{
		mouseFlag = "y"; // 标识
		// 全屏
		if (fullscreen == "y")
		{
			vWidth = width - 4;
			vHeight = height - 4;
			return;
		}
		vWidth = width / 4 * 3;
		vHeight = height / 4 * 3; // 弹出框宽高
	}

	// 创建弹出框
	private static Hashtable createPopup(String type, String title, String leftText, String leftCommand,
			String rightText, String rightCommand, Vector content, Image image, int flag, String url)
	{
		Hashtable item = new Hashtable();
		item.put("a", type);
		item.put("s", title);
		item.put("e", rightText);
		item.put("f", rightCommand);
		item.put("g", leftText);
		item.put("h", leftCommand);
		item.put("c", content);
		if (image != null)
		{
			item.put("o", image);
		}
		item.put("q", new Integer(0));
		item.put("m", new Integer(0));
		item.put("p", url);
		return item;
	}

	// 创建栏目
	private static Hashtable createSection(String header, String action, String loaded, String expanded,
			String fixed, String needLogin, String inKeyText, String url)
	{
		Hashtable item = new Hashtable();
		item.put("F", header);
		item.put("G", action);
		item.put("A", loaded);
		item.put("B", expanded);
		item.put("C", fixed);
		item.put("D", needLogin);
		item.put("E", inKeyText);
		item.put("p", url);
		return item;
	}

	// 拉阔通栏目
	private void loadLktSection(Hashtable item2)
	{
		try
		{
			Vector column = (Vector) item2.get("c");
			String[] lktMsgs = Auth.split(getSetting("lkt_msg"), "|");
			try
			{
				rs = RecordStore.openRecordStore(RECORD_STORENAME, VENDOR_NAME, RECORD_DESCRIPTION);
				String sendMsg = Auth.replace(lktMsgs[0], "${G}", gameName);
				String[] lines = wrapText(sendMsg, UiDrawUtil.fontPlain, width - 8);
				for (int i = 0; i < lines.length; i++)
				{
					// 多行文字的处理
					Vector vitem = new Vector();
					vitem.addElement(UiDrawUtil.newTextItem("n", lines[i], 5, "", "", UiDrawUtil.typeText, "",
							UiDrawUtil.fontPlain, colors[1], selection, selection, UiDrawUtil.typeSpacer, 0));
					column.addElement(UiDrawUtil.newContainerItem(vitem, width, rowHeight, colors[3], selection, "n", "",
							""));
				}
				Vector vtext = new Vector();
				vtext.addElement(UiDrawUtil.newTextItem("y", "[" + lktMsgs[2] + "]", 5, "&", lktMsgs[4],
						UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
						UiDrawUtil.typeSpacer, 0));
				column.addElement(UiDrawUtil.newContainerItem(vtext, width, rowHeight, colors[3], selection, "n", "", ""));
			}
			catch (Exception ex1)
			{
				String showMsg = lktMsgs[1];
				String[] lines = wrapText(showMsg, UiDrawUtil.fontPlain, width - 8);
				for (int i = 0; i < lines.length; i++)
				{
					Vector vitem = new Vector();
					vitem.addElement(UiDrawUtil.newTextItem("n", lines[i], 5, "", "", UiDrawUtil.typeText, "",
							UiDrawUtil.fontPlain, colors[1], selection, selection, UiDrawUtil.typeSpacer, 0));
					column.addElement(UiDrawUtil.newContainerItem(vitem, width, rowHeight, colors[3], selection, "n", "",
							""));
				}
				Vector vtext = new Vector();
				vtext.addElement(UiDrawUtil.newTextItem("y", "[" + lktMsgs[3] + "]", 5, "&", lktMsgs[4],
						UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
						UiDrawUtil.typeSpacer, 0));
				column.addElement(UiDrawUtil.newContainerItem(vtext, width, rowHeight, colors[3], selection, "n", "", ""));
			}
			closeStore(rs);
			item2.put("c", column);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private static void closeStore(RecordStore rstore)
	{
		if (rstore == null)
		{
			return;
		}
		try
		{
			rstore.closeRecordStore();
		}
		catch (RecordStoreNotOpenException e)
		{
			e.printStackTrace();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}

	// 构建登陆项
	private void buildLoginSection(Hashtable item)
	{
		Vector c = new Vector();
		if (key != null && !key.equals("") || flag2 && name_un != null && !name_un.equals(""))
		{
			Vector cv2 = new Vector();
			cv2.addElement(UiDrawUtil.newTextItem("n", getSetting("idName") + "：" + name_un,
					nameWidth - UiDrawUtil.fontPlain.stringWidth(getSetting("idName") + ":"), "", "",
					UiDrawUtil.typeText, "", UiDrawUtil.fontPlain, colors[1], selection, selection,
					UiDrawUtil.typeSpacer, 0));
			c.addElement(UiDrawUtil.newContainerItem(cv2, width, rowHeight + 3, colors[2], selection, "n", "", ""));
			Vector row2 = new Vector();
			passwordLabel = UiDrawUtil.newTextItem("n", labels.elementAt(9).toString() + "：" + old_pass,
					nameWidth - UiDrawUtil.fontPlain.stringWidth(labels.elementAt(9).toString() + ":"), "", "",
					UiDrawUtil.typeText, "", UiDrawUtil.fontPlain, colors[1], selection, selection,
					UiDrawUtil.typeSpacer, 0);
			row2.addElement(passwordLabel);
			showPasswordToggle.put("d", new Integer(nameWidth + UiDrawUtil.fontPlain.stringWidth(name_pass) + 12));
			row2.addElement(showPasswordToggle);
			c.addElement(UiDrawUtil.newContainerItem(row2, width, rowHeight + 3, colors[2], selection, "n", "", ""));
		}
		else
		{
			Vector row = new Vector();
			int rowWidth = UiDrawUtil.fontPlain.stringWidth("ABCDEABCDEAB");
			if (rowWidth + nameWidth > width)
			{
				rowWidth = width - nameWidth - 3; // 宽度
			}
			userField = UiDrawUtil.newEditableItem("y", name_un, nameWidth + 6, "n", "", UiDrawUtil.typeText,
					"userName", UiDrawUtil.fontPlain, colors[1], colors[0], colors[1], rowWidth, rowHeight, 60, "y");
			// 用户名项
			row.addElement(UiDrawUtil.newTextItem("n", getSetting("idName") + "：",
					nameWidth - UiDrawUtil.fontPlain.stringWidth(getSetting("idName") + ":"), "", "",
					UiDrawUtil.typeText, "", UiDrawUtil.fontPlain, colors[1], selection, selection,
					UiDrawUtil.typeSpacer, 0));
			row.addElement(userField);
			c.addElement(UiDrawUtil.newContainerItem(row, width, rowHeight + 3, colors[2], selection, "n", "", ""));
			Vector cv2;
			cv2 = new Vector(); // 密码项
			cv2.addElement(UiDrawUtil.newTextItem("n", labels.elementAt(9).toString() + "：",
					nameWidth - UiDrawUtil.fontPlain.stringWidth(labels.elementAt(9).toString() + ":"), "", "",
					UiDrawUtil.typeText, "", UiDrawUtil.fontPlain, colors[1], selection, selection,
					UiDrawUtil.typeSpacer, 0));
			passwordField = UiDrawUtil.newEditableItem("y", name_pass, nameWidth + 6, "n", "", "h", "password",
					UiDrawUtil.fontPlain, colors[1], colors[0], colors[1], rowWidth, rowHeight, 60, "n");
			cv2.addElement(passwordField);
			c.addElement(UiDrawUtil.newContainerItem(cv2, width, rowHeight + 3, colors[2], selection, "n", "", ""));
			if (!UiDrawUtil.getStringValue("doReg", settings).equals("n") && (name_un == null || name_un.equals(""))
					&& Auth.accountState == 0)
			{
				// 注册链接
				Vector cv = new Vector();
				cv.addElement(UiDrawUtil.newTextItem("y", labels.elementAt(10).toString() + getSetting("idName"),
						5, "w", "", UiDrawUtil.typeText, "", UiDrawUtil.fontPlain, colors[6], selection,
						selection, UiDrawUtil.typeSpacer, 0));
				c.addElement(UiDrawUtil.newContainerItem(cv, width, rowHeight, colors[2], selection, "n", "", ""));
			}
		}
		UiDrawUtil.addContainer(c, 1, colors[2], width);

		item.put("c", c);
	}

	// 设置行的背景色与首项的文字颜色
	private static void setItemColors(Hashtable row, int background, int textColor)
	{
		row.put("k", new Integer(background));
		Hashtable first = (Hashtable) ((Vector) row.get("c")).elementAt(0);
		first.put("j", new Integer(textColor));
	}

	private void showCreative(Hashtable item, String title, String textx, String url, Image image)
	{
		Vector columns = (Vector) item.get("c");
		setItemColors((Hashtable) columns.elementAt(1), colors[6], colors[0]);

		while (columns.size() > 3)
		{
			columns.removeElementAt(3);
		}
		Vector column = new Vector();
		if (image != null)
		{
			column.addElement(UiDrawUtil.newImageItem("n", image, 5, "", "", UiDrawUtil.typeText, "",
					selection));
			columns.addElement(UiDrawUtil.newContainerItem(column, width, image.getHeight(), colors[3], selection, "n", "",
					""));
		}
		else
		{
			column.addElement(UiDrawUtil.newTextItem("y", labels.elementAt(12).toString(), 5, "q", "cre",
					UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
					UiDrawUtil.typeSpacer, 0));
			columns.addElement(UiDrawUtil.newContainerItem(column, width, rowHeight, colors[3], selection, "n", "", ""));
		}
		Hashtable titleItem = UiDrawUtil.newTextItem("y", title, 5, "&", url, UiDrawUtil.typeText, "",
				UiDrawUtil.fontUnderline, colors[6], selection, selection, UiDrawUtil.typeSpacer, 0);

		if (actionRow == findItemIndex("cre"))
		{
			actionItem = titleItem;
			if (image != null)
			{
				yScroll -= ((image.getHeight() / rowHeight) * rowHeight);
			}
			yScroll -= rowHeight;
		}
		Vector column2 = new Vector();
		column2.addElement(titleItem);
		columns.addElement(UiDrawUtil.newContainerItem(column2, width, rowHeight, colors[3], selection, "n", "", ""));
		String[] array = wrapText(textx, UiDrawUtil.fontPlain, width - 8);
		for (int i = 0; i < array.length; i++)
		{
			Vector column3 = new Vector();
			column3.addElement(UiDrawUtil.newTextItem("n", array[i], 5, "", "", UiDrawUtil.typeText, "",
					UiDrawUtil.fontPlain, colors[1], selection, selection, UiDrawUtil.typeSpacer, 0));
			columns.addElement(UiDrawUtil.newContainerItem(column3, width, rowHeight, colors[3], selection, "n", "", ""));
		}
		Vector vcl = new Vector();
		vcl.addElement(UiDrawUtil.newTextItem("y", labels.elementAt(13).toString(), 5, "&", url,
				UiDrawUtil.typeText, "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
				UiDrawUtil.typeSpacer, 0));
		columns.addElement(UiDrawUtil.newContainerItem(vcl, width, rowHeight, colors[3], selection, "n", "", ""));

		item.put("c", columns);
	}

	// 构建页面
	private void buildPage()
	{
		Hashtable top = createSection("", "top", "y", "y", "y", "n", "n", "");
		items.addElement(top);

		for (int i = 0; i < vcolumn.size(); i++)
		{
			String[] array2 = Auth.split(vcolumn.elementAt(i).toString(), ",");
			String header = Auth.replace(array2[0], "${G}", gameName);
			String action = "";
			String loaded = "n";
			String expanded = "n";
			String fixed = "n";
			String needLogin = "n";
			String inKeyText = "n";
			String url = "";
			if (array2[2].equals("y"))
			{
				loaded = "y";
			}
			if (array2[3].equals("y"))
			{
				expanded = "y";
			}
			if (array2[4].equals("y"))
			{
				fixed = "y";
			}
			if (array2[5].equals("y"))
			{
				needLogin = "y";
			}
			if (array2[6].equals("y"))
			{
				inKeyText = "y";
			}
			if (array2[1].equals("login"))
			{
				action = "login";
			}
			else if (array2[1].equals("loadscore"))
			{
				action = "loadscore";
			}
			else if (array2[1].equals("gc"))
			{
				action = "gc";
			}
			else if (array2[1].equals("pg"))
			{
				action = "pg";
			}
			else if (array2[1].equals("willplay"))
			{
				action = "willplay";
			}
			else if (array2[1].equals("playedgame"))
			{
				action = "playedgame";
			}
			else if (array2[1].equals("hotgame"))
			{
				action = "hotgame";
			}
			else if (array2[1].equals("plog"))
			{
				action = "plog";
			}
			else if (array2[1].equals("cre"))
			{
				action = "cre";
			}
			else if (array2[1].equals("login"))
			{
				action = "login";
			}
			else if (array2[1].equals("dnew"))
			{
				action = "dnew";
			}
			else if (array2[1].equals("lkt"))
			{
				action = "lkt";
			}
			if (!action.equals(""))
			{
				Hashtable item = createSection(header, action, loaded, expanded, needLogin.equals("") ? fixed : fixed,
						needLogin, inKeyText, url);
				items.addElement(item);
			}
		}
		for (int i = 0; i < items.size(); i++)
		{
			Hashtable item = (Hashtable) items.elementAt(i);
			if (!item.get("F").equals(""))
			{
				Vector columns = new Vector();
				UiDrawUtil.addContainer(columns, 1, colors[2], width);
				Vector detail = new Vector();
				detail.addElement(UiDrawUtil.newTextItem("n", item.get("F").toString(), 5, "", "",
						UiDrawUtil.typeText, "", UiDrawUtil.fontBold, colors[1], selection, selection,
						UiDrawUtil.typeSpacer, 0));
				columns.addElement(UiDrawUtil.newContainerItem(detail, width, rowHeight + 4, colors[4], selection,
						((Hashtable) items.elementAt(i)).get("C") == "y" ? "n" : "y", "m", ""));
				UiDrawUtil.addContainer(columns, 1, colors[2], width);
				item.put("c", columns);
			}
		}

		if (findItemIndex("login") != -1)
		{
			buildLoginSection((Hashtable) items.elementAt(findItemIndex("login")));
		}
		Hashtable topItem = (Hashtable) items.elementAt(findItemIndex("top"));
		// 顶部标志
		Vector rows = new Vector();
		Vector col2 = new Vector();
		col2.addElement(UiDrawUtil.newSpacerItem(UiDrawUtil.typeText, 0, width, 1, selection, selection));
		rows.addElement(UiDrawUtil.newContainerItem(col2, width, 1, selection, selection, "n", "", ""));

		Vector column2 = new Vector();
		column2.addElement(UiDrawUtil.newImageItem("n", logoImage, 15, "", "", UiDrawUtil.typeText, "",
				selection));
		column2.addElement(UiDrawUtil.newImageItem("n", progressImage, width - 5 - progressImage.getWidth(), "",
				"", UiDrawUtil.typeText, "", selection));
		rows.addElement(UiDrawUtil.newContainerItem(column2, width,
				(logoImage.getHeight() > progressImage.getHeight()) ? logoImage.getHeight()
						: progressImage.getHeight(), selection, selection, "n", "", ""));
		topItem.put("c", rows);

		// 底部版本
		Hashtable item = createSection("", "b", "y", "y", "y", "n", "n", "");
		Vector rows2 = new Vector();
		UiDrawUtil.addContainer(rows2, 1, colors[2], width);
		Vector column3 = new Vector();
		column3.addElement(UiDrawUtil.newTextItem("n", "v1.4.2", 5, "", "", UiDrawUtil.typeText, "",
				UiDrawUtil.fontPlain, colors[1], selection, selection, UiDrawUtil.typeSpacer, 0));
		rows2.addElement(UiDrawUtil.newContainerItem(column3, width, rowHeight, colors[2], selection, "n", "", ""));
		item.put("c", rows2);
		items.addElement(item);
		if (findItemIndex("cre") != -1)
		{
			showCreative((Hashtable) items.elementAt(findItemIndex("cre")), getSetting("creName"),
					getSetting("creBody"), getSetting("creUrl"), null);
		}
		if (findItemIndex("lkt") != -1)
		{
			loadLktSection((Hashtable) items.elementAt(findItemIndex("lkt")));
		}
		vcolumn = null;
	}

	// 处理请求并刷新显示
	public final void run()
	{
		while (running)
		{
			try
			{
				switch (action)
				{
				case 1:
				{
					display_Flag = -1; // 显示初始
					if (actionRow < 0)
					{
						sleep(33);
						break;
					}
					Hashtable item = (Hashtable) items.elementAt(actionRow);
					String loaded = item.get("A").toString();
					item.get("D").toString();
					item.get("E").toString();
					int len = 0;
					if (loaded == "n")
					{
						if (item.get("D") == "y" && needsLogin())
						{
							break;
						}
						StringBuffer buff = appendParams(new StringBuffer(), item.get("G").toString(), gameCode);
						len = fetchResponse(getItemUrl(actionRow), buff.toString());
					}
					if (loaded != "y" && len < 0)
					{
						break;
					}
					// 收起其它栏目
					for (int i = 0; i < items.size(); i++)
					{
						Hashtable next = (Hashtable) items.elementAt(i);
						if (next.get("B") == "y" && next.get("C") == "n")
						{
							next.put("B", "n");
							setItemColors((Hashtable) ((Vector) next.get("c")).elementAt(1), colors[4], colors[1]);
						}
					}
					item.put("B", "y"); // 展开
					setItemColors((Hashtable) ((Vector) item.get("c")).elementAt(1), colors[6], colors[0]);
					display_Flag = 4; // 绘制
					break;
				}
				case 2:
				case 8:
				{ // 输入框
					if (form != null)
					{
						showAndWait(form);
					}
					String text = textField.getString();
					// 只有“确定”改写文字项（短信内容）；发帖与回复的表单用 replyCommand，往下发送
					if (actionItem.get("a") == "1" && pressedCommand == okCommand)
					{
						actionItem.put("c", text);
						display_Flag = 4;
						break;
					}
					String body = urlEncode(text, "UTF-8");
					form = null;
					if (pressedCommand != backCommand)
					{
						if (pressedCommand == okCommand)
						{
							if (actionItem.get("a") == "3")
							{
								actionItem.put("c", body);
							}
							if (userField != null)
							{
								name_un = userField.get("c").toString();
							}
							if (passwordField != null)
							{
								name_pass = passwordField.get("c").toString();
							}
						}
						else if (pressedCommand == replyCommand)
						{
							if (action == 8)
							{
								StringBuffer buff = appendParams(new StringBuffer(), "gc", gameCode);
								buff.append("&cnt=" + body);
								buff.append("&t=r");
								buff.append("&oid=" + actionItem.get("f"));
								fetchResponse(getItemUrl(actionRow), buff.toString());
								actionItem = postButton;
							}
							else if (actionItem == postButton)
							{
								StringBuffer buff = appendParams(new StringBuffer(), "gc", gameCode);
								buff.append("&cnt=" + body);
								buff.append("&t=s");
								fetchResponse(getItemUrl(actionRow), buff.toString());
							}
						}
						display_Flag = 4;
					}
					break;
				}
				case 3:
				{ // 评分
					if (!needsLogin())
					{
						StringBuffer buff = appendParams(new StringBuffer(), "doscore", gameCode);
						buff.append("&score=" + actionItem.get("f").toString());
						fetchResponse(getItemUrl(actionRow), buff.toString());
						display_Flag = 4; // 绘制
					}
					break;
				}
				case 4:
				{
					StringBuffer buff = appendParams(new StringBuffer(), actionItem.get("f").toString(), gameCode);
					fetchResponse(getItemUrl(actionRow), buff.toString());
					display_Flag = 4; // 绘制
					break;
				}
				case 5:
				{ // 翻页
					StringBuffer buff = appendParams(new StringBuffer(),
							((Hashtable) items.elementAt(actionRow)).get("G").toString(), gameCode);
					buff.append("&t=v");
					buff.append("&pn=" + actionItem.get("f").toString());
					fetchResponse(getItemUrl(actionRow), buff.toString());
					display_Flag = 4; // 绘制
					break;
				}
				case 6:
					openUrl(midlet, loadurl);
					break;
				case 7:
				{ // 加载详情
					String section = ((Hashtable) items.elementAt(actionRow)).get("G").toString();
					StringBuffer buff = new StringBuffer();
					if (section == "gc")
					{
						buff = appendParams(buff, ((Hashtable) items.elementAt(actionRow)).get("G").toString(),
								gameCode);
						buff.append("&t=d");
						buff.append("&oid=" + actionItem.get("f"));
					}
					else if (section == "willplay" || section == "playedgame" || section == "hotgame")
					{
						buff = appendParams(new StringBuffer(), "qgi", actionItem.get("f").toString());
						buff.append("&uid=" + userid);
					}
					fetchResponse(getItemUrl(actionRow), buff.toString());
					break;
				}
				case 12:
				{ // 逐个发送短信
					String temp = actionItem.get("f").toString();
					String[] numbers = Auth.split(temp, ",");
					int n = 0;
					for (int i = 0; i < numbers.length; i++)
					{
						message = Auth.replace(texts[1], "${t}", String.valueOf(i + 1));
						UiDrawUtil.sleep(300L);
						if (Auth.sendSms(numbers[i], sms.get("c").toString() + texts[0]))
						{
							n++;
							syncRecord("msisdn", numbers[i], false);
							temp = Auth.replace(Auth.replace(temp, numbers[i] + ",", ""), numbers[i], "");
							phone.put("c", temp);
						}
					}
					message = Auth.replace(texts[2], "${t}", String.valueOf(n));
					display_Flag = 4;
					break;
				}
				default:
					break;
				}
				action = 0;
				repaint();
				serviceRepaints();
				sleep(33);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		display.setCurrent(returnScreen);
	}

	// 尝试打开
	private static void openUrl(MIDlet midlet, String url)
	{
		try
		{
			if (midlet.platformRequest(url))
			{
				midlet.notifyDestroyed();
				running = false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 获得地址
	private String getItemUrl(int n)
	{
		Hashtable item = (Hashtable) items.elementAt(n);
		String url2 = null;
		url2 = item.get("p").toString();
		if (url2 == null || url2.equals(""))
		{
			url2 = serverUrl + portalPath;
		}
		return url2;
	}

	// 登陆
	private boolean needsLogin()
	{
		boolean result = false;
		if ("".equals(name_un) || "".equals(name_pass))
		{
			if (findItemIndex("login") == -1)
			{
				message = labels.elementAt(27).toString();
			}
			else
			{
				actionItem = userField;
				display_Flag = 4; // 绘制
				yScroll = 0; // 滚屏第一行

				message = labels.elementAt(14).toString();
			}
			result = true;
		}
		return result;
	}

	// 附加请求参数
	private StringBuffer appendParams(StringBuffer buff, String keytext, String gameCode)
	{
		String keys = "";
		String idType = getSetting("idType");
		if (idType == null || idType.equals("") || idType.equals("noid"))
			idType = "lakoo";
		String[] locales = Auth.split(getSetting("locale"), ",");
		buff.append("locale=" + locales[0]);
		buff.append("&gameCode=" + gameCode);
		buff.append("&cp=" + cpid);
		buff.append("&ua=" + ua);
		buff.append("&rop=" + rop);
		buff.append("&idType=" + idType);
		if (!"".equals(name_un) && !"".equals(name_pass))
		{
			if (key != null && !key.equals(""))
			{
				buff.append("&key=" + key);
			}
			else
			{
				buff.append("&u=" + name_un);
				buff.append("&p=" + name_pass);
				keys = "userinfo";
			}
		}
		if (keytext != null && !"".equals(keytext))
		{
			String a = keytext;
			if ("".equals(keys))
			{
				keys = a;
			}
			else
			{
				keys = keys + ":" + a;
			}
		}
		// 一并请求未加载的栏目
		for (int i = 0; i < items.size(); i++)
		{
			if (((Hashtable) items.elementAt(i)).get("A") == "n"
					&& keytext != ((Hashtable) items.elementAt(i)).get("G")
					&& ((Hashtable) items.elementAt(i)).get("E") == "y")
			{
				if (("".equals(name_un) || "".equals(name_pass))
						&& ((Hashtable) items.elementAt(i)).get("D") == "y")
				{
					continue;
				}
				String chtml = ((Hashtable) items.elementAt(i)).get("G").toString();
				if ("".equals(keys))
				{
					keys = keys + chtml;
				}
				else
				{
					keys = keys + ":" + chtml;
				}
			}
		}
		buff.append("&keytext=" + keys);
		String temp;
		if ((phones == null || phones.equals("")) && (temp = syncRecord("msisdn", "", true)).length() > 0)
		{
			String[] numbers = Auth.split(temp, ",");
			for (int i = 0; i < numbers.length; i++)
			{
				if (i < 5)
				{
					phones += numbers[i] + ",";
				}
				else
				{
					syncRecord("msisdn", numbers[i], false);
				}
			}
		}
		buff.append("&tel=" + phones);

		return buff;
	}

	// 窗口
	public final void commandAction(Command command, Displayable displayable)
	{
		if (displayable != this.form)
		{
			return;
		}
		if (form == null)
		{
			return;
		}
		if (command != backCommand && command != okCommand && command != replyCommand)
		{
			return;
		}
		this.pressedCommand = command; // 命令
		this.flag = false;
	}

	// 点击
	protected final void pointerPressed(int x, int y)
	{
		pressY = y;
		dragDelta = 0;
		if (this.action != 0)
		{
			return;
		}
		mouseFlag = "n"; // 操作标识

		if (message != null)
		{
			message = null;
			pressY = -1;
			mouseFlag = "y"; // 操作标识
			return;
		}
		if (popup != null && popup.get("a").toString() == "3"
				&& x >= (width - vWidth) / 2 && x <= width - (width - vWidth) / 2
				&& y >= (height - vHeight) / 2 && y <= height - (height - vHeight) / 2)
		{
			if (y >= height - (height - vHeight) / 2 - barHeight && x <= width / 2)
			{
				runAction(popup.get("h").toString());
			}
			else if (y >= height - (height - vHeight) / 2 - barHeight && x > width / 2)
			{
				runAction(popup.get("f").toString());
			}
			if (y <= (height - vHeight) / 2 + barHeight)
			{
				fullscreen = (fullscreen == "y" ? "n" : "y"); // 全屏设置
				updateLayout(); // 更新
			}
		}

		if (mouseFlag == "y")
		{
			return;
		}
		if (y >= height - barHeight && x <= width / 3)
		{
			runAction("!");
			return;
		}
		if (y >= height - barHeight && x >= width - width / 3)
		{
			runAction((String) cpInfo.get("f"));
		}
	}

	// 释放
	protected final void pointerReleased(int x, int y)
	{
		if (mouseFlag == "n" && popup == null)
		{
			int itemIndex = -1;
			if (hitRects != null)
			{
				for (int i = 0; i < hitRects.size(); i++)
				{
					Hashtable item = (Hashtable) hitRects.elementAt(i);
					int itemX = Integer.parseInt(item.get("d").toString());
					int itemY = Integer.parseInt(item.get("m").toString());
					int itemWidth = Integer.parseInt(item.get("r").toString());
					int itemHeight = Integer.parseInt(item.get("q").toString());

					if (x >= itemX && x <= itemX + itemWidth && y >= itemY && y <= itemY + itemHeight)
					{
						itemIndex = i; // 索引
						break;
					}
				}
			}
			if (itemIndex >= 0)
			{
				actionItem = (Hashtable) visibleItems.elementAt(itemIndex);
				mouseFlag = "y";
				display_Flag = 3;
			}
		}
	}

	// 拖拽
	public final void pointerDragged(int x, int y)
	{
		if (this.action != 0)
		{
			return;
		}
		dragDelta = pressY - y;

		if (popup != null && popup.get("a") != null)
		{
			if (dragDelta < -2 || dragDelta > 2)
			{
				mouseFlag = "y";
				int contentSize = Integer.parseInt(popup.get("q").toString());
				int scroll = Integer.parseInt(popup.get("m").toString());

				if (dragDelta <= 0 || scroll + contentSize > vHeight - barHeight * 3)
				{
					scroll -= dragDelta;
				}
				if (scroll > 0)
				{
					scroll = 0;
				}
				popup.put("m", new Integer(scroll));
			}
			return;
		}
		if (dragDelta < -2 || dragDelta > 2)
		{
			mouseFlag = "y"; // 标识
			yScroll -= dragDelta << 1;
			pressY = x;
			pressY = y;

			if (yScroll > 0)
			{
				yScroll = 0;
			}
			if (contentHeight + yScroll < height - barHeight)
			{
				yScroll = height - barHeight - contentHeight;
			}
			display_Flag = 4; // 绘制
		}
	}

	// 按键
	protected final void keyPressed(int keyCode)
	{
		int gameAction = 0;
		try
		{
			gameAction = getGameAction(keyCode);
		}
		catch (Exception e)
		{
		}
		if (keyCode == softKeyLeft)
		{
			gameAction = 9; // 左软键
		}
		else if (keyCode == softKeyRight)
		{
			gameAction = 10; // 右软键
		}
		else if (keyCode == '#')
		{
			gameAction = 35;
		}
		else if (keyCode == '0')
		{
			gameAction = 48;
		}
		if (this.action != 0)
		{
			return;
		}
		if (message != null)
		{
			message = null;
			return;
		}
		if (popup != null)
		{
			if (popup.get("a").toString() == "3")
			{
				int contentSize = Integer.parseInt(popup.get("q").toString());
				int scroll = Integer.parseInt(popup.get("m").toString());
				String rightCommand = popup.get("f").toString();
				String leftCommand = popup.get("h").toString();
				switch (gameAction)
				{
				case Canvas.UP:
					if (scroll < 0)
					{
						scroll += rowHeight;
					}
					if (scroll > 0)
					{
						scroll = 0;
					}
					break;
				case Canvas.DOWN:
					if (scroll + contentSize > vHeight - barHeight * 3)
					{
						scroll -= rowHeight;
					}
					break;
				case Canvas.FIRE:
				case 9:
					runAction(leftCommand);
					break;
				case 10:
					runAction(rightCommand);
					break;
				case 35:
					fullscreen = (fullscreen == "y" ? "n" : "y");
					updateLayout();
					break;
				default:
					break;
				}
				if (popup != null)
				{
					popup.put("m", new Integer(scroll));
				}
				return;
			}
		}
		actionRow = -1; // 选中项ID

		switch (gameAction)
		{
		case Canvas.UP:
			display_Flag = 2;
			break;
		case Canvas.LEFT:
			display_Flag = 7;
			break;
		case Canvas.RIGHT:
			display_Flag = 6;
			break;
		case Canvas.DOWN:
			display_Flag = 1;
			break;
		case Canvas.FIRE:
			display_Flag = 3;
			break;
		case 9:
			runAction("!");
			break;
		case 10:
			runAction((String) cpInfo.get("f"));
			break;
		default:
			break;
		}
		key_time = System.currentTimeMillis(); // 当前时间
	}

	// 处理命令
	private void runAction(String command)
	{
		pressY = -1;
		mouseFlag = "y";
		if (command == "u")
		{
			this.form = createInputForm("", labels.elementAt(20).toString() + labels.elementAt(15).toString(), 100,
					replyCommand, backCommand, 0);
			action = 8;
			popup = null;
			return;
		}
		if (command == "&")
		{
			if (popup != null)
			{
				loadurl = popup.get("p").toString();
			}
			else
			{
				loadurl = cpInfo.get("p").toString();
			}
			action = 6;
			popup = null;
			return;
		}
		if (command == "v")
		{
			display_Flag = 3; // 操作标识
			popup = null;
			return;
		}
		if (command == "^")
		{
			popup = null; // 关闭弹出窗口
			return;
		}
		if (command == "!")
		{
			popup = null;
			running = false; // 关闭
			return;
		}
		if (command == "@")
		{
			popup = null; // 关闭弹出窗口
		}
	}

	private int indexOfSelected()
	{
		if (visibleItems == null || visibleItems.size() == 0)
		{
			return -1;
		}
		for (int i = 0; i < visibleItems.size(); i++)
		{
			if (visibleItems.elementAt(i) == actionItem)
			{
				return i;
			}
		}
		return -1;
	}

	private int findItemIndex(String g)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (((Hashtable) items.elementAt(i)).get("G").equals(g))
			{
				return i;
			}
		}
		return -1;
	}

	// 显示选中项的提示
	private void applyHint()
	{
		if (actionItem == null || actionItem.get("s") == null || actionItem.get("s").toString().length() <= 0)
		{
			return;
		}
		if (message == null || message.equals(""))
		{
			String text = actionItem.get("s").toString();
			if (text.startsWith("SHOW0:"))
			{
				message = text.substring(6, text.length());
				return;
			}
			else if (text.startsWith("SHOW1:"))
			{
				message = text.substring(6, text.length());
				actionItem.put("s", "");
			}
		}
	}

	// 记录可点击项并处理选择移动
	private void processHit(Hashtable item, int n, int itemY, int itemHeight, int itemX, int itemWidth)
	{
		if (visibleItems == null)
		{
			return; // 如果为空则返回
		}
		if (display_Flag == 5 && item != null)
		{
			visibleItems.addElement(item); // 添加
			hitRects.addElement(UiDrawUtil.newBoxItem(itemX, itemY, itemWidth, itemHeight)); // 点击区域
			return;
		}
		if (visibleItems.size() == 0)
		{ // 当为零时
			if (item == null)
			{
				if (display_Flag == 1)
				{
					if (contentHeight + yScroll > height - barHeight)
					{
						yScroll -= rowHeight;
					}
					display_Flag = 4; // 显示标识
				}
				if (display_Flag == 2)
				{
					if (yScroll < 0)
					{
						yScroll += rowHeight;
					}
					display_Flag = 4; // 显示标识
				}
			}
			return;
		}
		if (actionItem == null && visibleItems != null && visibleItems.size() > 0)
		{
			actionItem = (Hashtable) visibleItems.elementAt(0);
			applyHint();
		}
		if (actionItem == item)
		{ // 选中
			actionRow = n; // 设置选中
		}
		if (System.currentTimeMillis() - key_time < 50)
		{
			return; // 按键时间小于50
		}
		if (display_Flag == 1)
		{
			int i = indexOfSelected();
			if (i < visibleItems.size() - 1)
			{
				actionItem = (Hashtable) visibleItems.elementAt(i + 1);
				display_Flag = 4;
				applyHint();
			}
			if (i == visibleItems.size() - 1)
			{
				if (contentHeight + yScroll > height - barHeight)
				{
					yScroll -= rowHeight;
				}
				display_Flag = 4; // 显示更新
			}
			return;
		}
		if (display_Flag == 2)
		{
			int i = indexOfSelected();

			if (i == 0)
			{
				if (yScroll < 0)
				{
					yScroll += rowHeight;
				}
				display_Flag = 4; // 绘制
			}
			if (i > 0)
			{
				actionItem = (Hashtable) visibleItems.elementAt(i - 1);
				display_Flag = 4;
				applyHint();
			}
			return;
		}
		if (actionItem != item)
		{
			return;
		}
		if (display_Flag == 3 || display_Flag == 6 || display_Flag == 7)
		{
			String until = actionItem.get("e").toString();
			if (until != "m")
			{
				if (display_Flag == 6)
				{
					display_Flag = 1;
					return;
				}
				if (display_Flag == 7)
				{
					display_Flag = 2;
					return;
				}
			}
			if (until == "m")
			{
				// 栏目标题：展开或收起
				Hashtable item2 = (Hashtable) items.elementAt(n);
				if (item2.get("B") == "y" && (display_Flag == 3 || display_Flag == 7))
				{
					item2.put("B", "n");
					setItemColors((Hashtable) ((Vector) item2.get("c")).elementAt(1), colors[4], colors[1]);
					display_Flag = 4; // 绘制
					return;
				}
				if (item2.get("B") == "n" && (display_Flag == 3 || display_Flag == 6))
				{
					action = 1;
					display_Flag = -1; // 返回初始
				}
				return;
			}
			if (until == "n")
			{
				if (actionItem.get("a") == "3")
				{
					if (actionItem == phone)
					{
						this.form = createInputForm(actionItem.get("c").toString(), actionItem.get("s").toString(),
								Integer.parseInt(actionItem.get("n").toString()), okCommand, backCommand, 3);
					}
					else
					{
						this.form = createInputForm(actionItem.get("c").toString(), actionItem.get("s").toString(),
								Integer.parseInt(actionItem.get("n").toString()), okCommand, backCommand, 0);
					}
				}
				else if (actionItem == postButton)
				{
					this.form = createInputForm("", actionItem.get("s").toString(), 100, replyCommand, backCommand,
							0);
				}
				else if (actionItem.get("a") == "1")
				{
					this.form = createInputForm(actionItem.get("c").toString(), "msg",
							Integer.parseInt(actionItem.get("f").toString()), okCommand, backCommand, 0);
				}
				display_Flag = -1;
				action = 2; // 输入标识
				return;
			}
			if (until == "o")
			{ // 切换密码显示
				if (actionItem.get("f") == "n")
				{
					passwordLabel.put("c", labels.elementAt(9).toString() + "：" + name_pass);
					showPasswordToggle.put("c", "（" + labels.elementAt(2) + "）");
					showPasswordToggle.put("f", "y");
				}
				else
				{
					passwordLabel.put("c", labels.elementAt(9).toString() + "：" + old_pass);
					showPasswordToggle.put("c", "（" + labels.elementAt(1) + "）");
					showPasswordToggle.put("f", "n");
				}
				display_Flag = -1;
				return;
			}
			if (until == "p")
			{
				action = 3; // 操作标识
				display_Flag = -1; // 初始显示
				return;
			}
			if (until == "q")
			{
				action = 4; // 动作标识
				display_Flag = -1; // 初始显示
				return;
			}
			if (until == "r")
			{
				message = actionItem.get("s").toString();
				display_Flag = -1; // 初始
				return;
			}
			if (until == "s")
			{
				action = 5; // 处理
				display_Flag = -1; // 重设
				return;
			}
			if (until == "&")
			{
				loadurl = actionItem.get("f").toString(); // 写入
				action = 6; // 标注
				display_Flag = -1; // 初始显示
				return;
			}
			if (until == "t")
			{
				action = 7;
				display_Flag = -1; // 初始化
				return;
			}
			if (until == "w")
			{
				action = 9;
				display_Flag = -1;
				return;
			}
			if (until == "z" && phone.get("c").toString().length() > 0)
			{
				String atxt = phone.get("c").toString().trim();
				actionItem.put("f", atxt);
				phone.put("c", atxt);
				action = 12;
				display_Flag = -1;
			}
		}
	}

	// 绘制
	protected final void paint(Graphics graWord)
	{
		try
		{
			paintOffset = 0;
			if (popup == null || fullscreen == "n")
			{
				graWord.setClip(0, 0, width, height);
				graWord.setColor(colors[0]);
				graWord.fillRect(0, 0, width, height);

				if (visibleItems == null || display_Flag == 4)
				{
					visibleItems = new Vector();
					hitRects = new Vector();
					display_Flag = 5;
				}
				if (items != null)
				{
					for (int i = 0; i < items.size(); i++)
					{
						drawRow(graWord, (Hashtable) items.elementAt(i), i);
					}
				}
				if (display_Flag == 5)
				{
					display_Flag = -1; // 初始化显示标识
				}
				contentHeight = paintOffset;
				if (action != 0)
				{
					String hint = "/";
					if (System.currentTimeMillis() % 300 > 150)
					{
						hint = "\\";
					}
					drawMessage(graWord, labels.elementAt(16).toString() + " " + hint);
				}
			}
			if (popup != null && popup.get("a") == "3")
			{
				drawPopup(graWord);
			}

			if (message != null && !message.equals(""))
			{
				drawMessage(graWord, message);
			}
			// 底栏
			graWord.setColor(colors[7]);
			graWord.fillRect(0, height - barHeight, width, barHeight);

			graWord.setFont(UiDrawUtil.fontBold);
			graWord.setColor(colors[0]);
			String text = labels.elementAt(8).toString();
			switch (showHintFlag)
			{
			case 1:
				text = labels.elementAt(17).toString();
				break;
			case 2:
				text = labels.elementAt(18).toString();
				break;
			default:
				break;
			}

			graWord.drawString(text, 5, height - barHeight + (barHeight - UiDrawUtil.fontPlain.getHeight()) / 2, 0);
			graWord.drawString(cpInfo.get("e").toString(),
					width - 5 - UiDrawUtil.fontBold.stringWidth(cpInfo.get("e").toString()),
					height - barHeight + (barHeight - UiDrawUtil.fontPlain.getHeight()) / 2, 0);
			// 滚动箭头
			int scroll = 0;
			int yContent = 0;
			int yOFF = 0;
			int yTop = 0;
			int yMax = 0;
			if (popup == null)
			{
				scroll = yScroll;
				yContent = contentHeight;
				yOFF = height - rowHeight;
				yTop = 0;
				yMax = height - rowHeight - 7;
			}
			else if (popup.get("a") != "1")
			{
				scroll = Integer.parseInt(popup.get("m").toString());
				yContent = Integer.parseInt(popup.get("q").toString());
				yOFF = vHeight - (barHeight << 1);
				yTop = (height - vHeight) / 2 + barHeight;
				yMax = (height - vHeight) / 2 + vHeight - barHeight - 7;
			}
			if (System.currentTimeMillis() % 400 > 200)
			{
				yTop += 6;
				yMax -= 6;
			}
			if (scroll < 0)
			{
				graWord.setColor(colors[8]);
				graWord.fillTriangle(width / 2, yTop, width / 2 - 7, yTop + 7, width / 2 + 7, yTop + 7);
				graWord.setColor(colors[6]);
				graWord.drawLine(width / 2, yTop, width / 2 - 7, yTop + 7);
				graWord.drawLine(width / 2, yTop, width / 2 + 7, yTop + 7);
				graWord.drawLine(width / 2 + 7, yTop + 7, width / 2 - 7, yTop + 7);
			}
			if (scroll + yContent > yOFF)
			{
				graWord.setColor(colors[8]);
				graWord.fillTriangle(width / 2 - 7, yMax, width / 2 + 7, yMax, width / 2, yMax + 7);
				graWord.setColor(colors[6]);
				graWord.drawLine(width / 2 - 7, yMax, width / 2 + 7, yMax);
				graWord.drawLine(width / 2 + 7, yMax, width / 2, yMax + 7);
				graWord.drawLine(width / 2 - 7, yMax, width / 2, yMax + 7);
			}
		}
		catch (Exception e)
		{
		}
	}

	private void drawPopup(Graphics g)
	{
		g.setClip((width - vWidth) / 2 - 2, (height - vHeight) / 2 - 2, vWidth + 4, vHeight + 4);
		g.setColor(colors[7]);
		g.fillRect((width - vWidth) / 2 - 2, (height - vHeight) / 2 - 2, vWidth + 4, vHeight + 4);

		g.setColor(colors[0]);
		g.drawRect((width - vWidth) / 2, (height - vHeight) / 2, vWidth - 1, barHeight);
		g.drawRect((width - vWidth) / 2, (height - vHeight) / 2 + vHeight - barHeight - 1, vWidth - 1, barHeight);
		g.drawRect((width - vWidth) / 2, (height - vHeight) / 2 + vHeight - barHeight - 1, vWidth / 2, barHeight);

		g.setColor(colors[2]);
		g.fillRect((width - vWidth) / 2, (height - vHeight) / 2 + barHeight + 2, vWidth,
				vHeight - (barHeight << 1) - 4);
		g.setFont(UiDrawUtil.fontBold);
		g.drawString(popup.get("g").toString(),
				(width - vWidth) / 2 + (vWidth / 2 - UiDrawUtil.fontBold.stringWidth(popup.get("g").toString())) / 2,
				(height - vHeight) / 2 + vHeight - barHeight - 1 + (barHeight - UiDrawUtil.fontBold.getHeight()) / 2,
				0);
		g.drawString(popup.get("e").toString(),
				(width - vWidth) / 2 + (vWidth / 2 - UiDrawUtil.fontBold.stringWidth(popup.get("e").toString())) / 2
						+ vWidth / 2,
				(height - vHeight) / 2 + vHeight - barHeight - 1 + (barHeight - UiDrawUtil.fontBold.getHeight()) / 2,
				0);

		int xPaint = 0, yPaint = 0;

		if (UiDrawUtil.fontBold.stringWidth(popup.get("s").toString()) < vWidth - 4)
		{
			xPaint = (width - vWidth) / 2 + (vWidth - UiDrawUtil.fontBold.stringWidth(popup.get("s").toString())) / 2;
		}
		else
		{
			xPaint = (width - vWidth) / 2 + 3;
		}
		g.setClip((width - vWidth) / 2 + 2, (height - vHeight) / 2, vWidth - 4, barHeight);

		g.drawString(popup.get("s").toString(), xPaint,
				(height - vHeight) / 2 + (barHeight - UiDrawUtil.fontBold.getHeight()) / 2, 0);

		g.setClip((width - vWidth) / 2, (height - vHeight) / 2 + barHeight + 2, vWidth,
				vHeight - (barHeight << 1) - 4);
		int scroll = Integer.parseInt(popup.get("m").toString());
		g.setFont(UiDrawUtil.fontPlain);
		yPaint = 0;
		if (popup.get("o") != null)
		{
			g.drawImage((Image) popup.get("o"), 2 + (width - vWidth) / 2,
					scroll + (height - vHeight) / 2 + barHeight + 2, 0);

			yPaint = ((Image) popup.get("o")).getHeight() + 2;
		}

		Vector content2 = (Vector) popup.get("c");
		for (int i = 0; i < content2.size(); i++)
		{
			String[] lines = wrapText(content2.elementAt(i).toString(), UiDrawUtil.fontPlain, vWidth - 5);
			g.setColor(colors[1]);
			for (int j = 0; j < lines.length; j++)
			{
				if (scroll + (height - vHeight) / 2 + barHeight + 2 + yPaint > (height - vHeight) / 2
						&& scroll + (height - vHeight) / 2 + barHeight + 2 + yPaint < (height - vHeight) / 2 + vHeight)
				{
					g.drawString(lines[j], 2 + (width - vWidth) / 2, scroll + (height - vHeight) / 2 + barHeight + 2
							+ (rowHeight - UiDrawUtil.fontPlain.getHeight()) / 2 + yPaint, 0);
				}
				yPaint = yPaint + rowHeight;
			}
			if (scroll + (height - vHeight) / 2 + barHeight + 2 + yPaint > (height - vHeight) / 2
					&& scroll + (height - vHeight) / 2 + barHeight + 2 + yPaint < (height - vHeight) / 2 + vHeight)
			{
				g.setColor(colors[4]);
				g.fillRect(2 + (width - vWidth) / 2, scroll + (height - vHeight) / 2 + barHeight + 2 + yPaint,
						vWidth - 1, 1);
			}
			yPaint = yPaint + 3;
		}
		popup.put("q", new Integer(yPaint));
	}

	private void drawMessage(Graphics g, String s)
	{
		String[] lines = wrapText(s, UiDrawUtil.fontPlain, width / 4 * 3);
		int w = 0, h = lines.length * rowHeight + 4;
		for (int i = 0; i < lines.length; i++)
		{
			if (w < UiDrawUtil.fontPlain.stringWidth(lines[i]))
			{
				w = UiDrawUtil.fontPlain.stringWidth(lines[i]);
			}
		}
		w = w + 12;
		UiDrawUtil.fillBox(g, colors[1], (width - w) / 2, (height - h - barHeight) / 2, w, h);

		g.setColor(colors[0]);
		g.setFont(UiDrawUtil.fontPlain);

		for (int i = 0; i < lines.length; i++)
		{
			g.drawString(lines[i], 3 + (width - w) / 2, 2 + (height - h - barHeight) / 2
					+ (rowHeight - UiDrawUtil.fontPlain.getHeight()) / 2 + rowHeight * i, 0);
		}
	}

	private void drawRow(Graphics g, Hashtable item, int n)
	{
		Vector columns;
		if (item == null || (columns = (Vector) item.get("c")) == null)
		{
			return;
		}
		int max = 2;
		if (item.get("B") == "y")
		{
			max = columns.size();
		}
		for (int i = 0; i < max; i++)
		{
			Hashtable column = (Hashtable) columns.elementAt(i);

			int itemHeight = Integer.parseInt(column.get("q").toString());

			// 只绘制屏幕内的行
			if (paintOffset + yScroll < height && paintOffset + yScroll + itemHeight > 0)
			{
				int w = Integer.parseInt(column.get("r").toString());
				int k = Integer.parseInt(column.get("k").toString());
				int l = Integer.parseInt(column.get("l").toString());
				int h = Integer.parseInt(column.get("q").toString());
				if (actionItem == column)
				{
					k = colors[5];
					if (((Hashtable) items.elementAt(n)).get("B") == "y")
					{
						k = colors[7];
					}
				}
				UiDrawUtil.fillBox(g, k, 0, yScroll + paintOffset, w, h);
				UiDrawUtil.drawBox(g, l, 0, yScroll + paintOffset, w, h); // 绘制盒子
				processHit(column.get("b") == "y" ? column : null, n, yScroll + paintOffset, h, 0, width);
				Vector columns3;
				if ((columns3 = (Vector) column.get("c")) != null)
				{
					for (int s1 = 0; s1 < columns3.size(); s1++)
					{
						Hashtable c = (Hashtable) columns3.elementAt(s1);
						String type = c.get("a").toString();

						if (type == "2")
						{
							UiDrawUtil.drawImageItem(g, c, itemHeight, paintOffset, yScroll);
						}
						if (type == "5")
						{
							UiDrawUtil.drawFilledBox(g, c, itemHeight, paintOffset, yScroll);
						}
						if (type == "1")
						{
							Object[] r1 = UiDrawUtil.drawTextItem(g, c, itemHeight, actionItem, paintOffset, yScroll,
									colors);
							processHit((Hashtable) r1[0], n, Integer.parseInt(r1[1].toString()),
									Integer.parseInt(r1[2].toString()), Integer.parseInt(r1[3].toString()),
									Integer.parseInt(r1[4].toString()));
						}
						if (type == "3")
						{
							Object[] r1 = UiDrawUtil.drawEditItem(g, c, itemHeight, rowHeight, actionItem,
									paintOffset, yScroll, width, height, colors);
							processHit((Hashtable) r1[0], n, Integer.parseInt(r1[1].toString()),
									Integer.parseInt(r1[2].toString()), Integer.parseInt(r1[3].toString()),
									Integer.parseInt(r1[4].toString()));
						}
					}
				}
			}
			paintOffset = paintOffset + itemHeight;
		}
	}

	private static Image loadImage(String name)
	{
		Image img = null;
		try
		{
			img = Image.createImage(name);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return img;
	}

	public static void launch(MIDlet mlet, Displayable screen, String gameCode, String gameName, String rop, int w,
			int h, int leftKey, int rightKey)
	{
		display = Display.getDisplay(mlet);
		returnScreen = screen;
		if (instance == null)
		{
			instance = new SnsCanvas(mlet, gameCode, gameName, rop, w, h, -6, -7);
		}
		if (instance.getSetting("isjumpcp").toLowerCase().equals("y"))
		{
			openUrl(mlet, instance.getSetting("cpurl"));
			return;
		}
		running = true;
		new Thread(instance).start();
		display.setCurrent(instance);
		while (running && repaintEnabled)
		{
			try
			{
				instance.repaint();
				instance.serviceRepaints();
			}
			catch (Exception exe)
			{
			}
			sleep(33);
		}
	}

	private static void sleep(long t)
	{
		try
		{
			Thread.sleep(t);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 按宽度折行
	private static String[] wrapText(String s, Font f, int wCam)
	{
		if (s == null || f == null)
		{
			return new String[] { "BUG split: " + s };
		}
		StringBuffer stringBuffer = new StringBuffer(s);
		char[] cArray = s.toCharArray();
		int lineNum = 0;
		int len = cArray.length;
		int curW = 0;
		int offset = 0;
		for (int i = 0; i < len; i++)
		{
			if (cArray[i] == '\n')
			{
				lineNum++;
				curW = 0;
				continue;
			}
			curW = curW + f.charWidth(cArray[i]);
			if (curW > wCam)
			{
				stringBuffer.insert(i + offset, '\n');
				lineNum++;
				offset++;
				curW = f.charWidth(cArray[i]);
			}
		}
		lineNum++;
		stringBuffer.append('\n');
		s = stringBuffer.toString();
		return splitLines(s, '\n', lineNum);
	}

	private static String[] splitLines(String s, char split, int totalLine)
	{
		int num = totalLine;
		if (totalLine <= 0)
		{
			num = 1;
			int idx = -1;
			while ((idx = s.indexOf('\n', idx + 1)) >= 0)
			{
				num++;
			}
			if (num < 0)
			{
				return new String[] { s };
			}
		}
		String[] result = new String[num];
		for (int i = 0; i < num; i++)
		{
			int idx = s.indexOf('\n');
			if (idx == -1)
			{
				result[i] = s;
			}
			else
			{
				result[i] = s.substring(0, idx);
				s = s.substring(idx + 1);
			}
		}
		return result;
	}

	// 向 SNS 服务器发送一个请求：path 接在 serverUrl 后面，params 接在通常的参数后面；
	// key 是请求的动作（可为 null），flag 是之后显示的状态。CameraForm 用它上传照片：
	// resources 里的照片字节（file://sns_shot.data）作为正文随请求发出。
	public final int request(String path, String params, String key, int flag)
	{
		StringBuffer buff = appendParams(new StringBuffer(), key, gameCode);
		buff.append("&" + params);
		upload = (byte[]) resources.get("file://sns_shot.data");
		int ret = fetchResponse(serverUrl + (path.startsWith("/") ? path.substring(1) : path), buff.toString());
		upload = null;
		display_Flag = (byte) flag;
		return ret;
	}

	// 发送请求，首次先显示提示
	private int fetchResponse(String url, String exdat)
	{
		int c;
		if (tip == "y")
		{
			tip = "n";
			Vector content = new Vector();
			String[] lines = Auth.split(labels.elementAt(25).toString(), "\\");
			for (int i = 0; i < lines.length; i++)
			{
				content.addElement(lines[i]);
			}
			popup = createPopup("3", labels.elementAt(24).toString(), labels.elementAt(23).toString(), "v",
					labels.elementAt(8).toString(), "^", content, null, 0, "");
			c = 1;
		}
		else
		{
			c = 0;
		}
		if (c != 0)
		{
			return -1;
		}
		int retCode = submitRequest(url, exdat);
		if (retCode == -902)
		{
			retCode = submitRequest(url, exdat); // 重试
		}
		if (retCode == -106)
		{
			keepLogin = !keepLogin;
			retCode = submitRequest(url, exdat); // 重新请求
		}
		// 失败时把号码写回存储
		String[] numbers;
		if (retCode < 0 && !phones.equals("") && (numbers = Auth.split(phones, ",")) != null && numbers.length > 0)
		{
			for (int mm = 0; mm < numbers.length; mm++)
			{
				syncRecord("msisdn", numbers[mm], false);
			}
		}
		return retCode;
	}

	private int submitRequest(String url, String exdat)
	{
		byte[] result = Auth.httpGet(url + "?" + exdat, upload);

		if (result.length < 4)
		{
			return -5;
		}

		return parseResponse(result);
	}

	private int parseResponse(byte[] data)
	{
		int errCode = 0;
		if (data == null)
		{
			return -1;
		}
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			String text = dis.readUTF();
			JsonArray resArray = new JsonArray(text);
			for (int i = 0; i < resArray.length(); i++)
			{
				JsonObject resNode = (JsonObject) resArray.get(i);
				String action1 = resNode.getString("q");
				String msg1 = resNode.getString("d");
				int index = findItemIndex(action1);
				int state = Integer.parseInt(resNode.getString("r"));
				String block = dis.readUTF();
				if (state < 0)
				{
					if (index == -1)
					{
						if (action1.equals("doscore"))
						{
							message = msg1;
						}
					}
					else if (index == actionRow)
					{
						message = msg1;
						errCode = -1;
					}
				}
				else if (block != null && !block.equals("null"))
				{
					errCode = applyResponseBlock(block, errCode, index, action1, dis);
				}
				else if (index == actionRow)
				{
					message = labels.elementAt(19).toString();
					errCode = -1;
				}
			}
			return errCode;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	private int applyResponseBlock(String rev, int errcode, int cmdindex, String action, DataInputStream is)
	{
		try
		{
			JsonArray jsonRslt = new JsonArray(rev);
			if (action.equals("userinfo"))
			{
				JsonObject jsonNode = (JsonObject) jsonRslt.get(0);
				key = jsonNode.getString("key");
				userid = jsonNode.getString("uid");
				Auth.saveCredentials(name_un, name_pass, keepLogin);
				if (findItemIndex("login") >= 0)
				{
					buildLoginSection((Hashtable) items.elementAt(findItemIndex("login")));
				}
			}
			if (action.equals("loadscore") || action.equals("doscore"))
			{
				JsonObject jsonNode = (JsonObject) jsonRslt.get(0);
				Hashtable item = (Hashtable) items.elementAt(findItemIndex("loadscore"));
				String scoreStr = jsonNode.getString("score");
				String submitedCount = jsonNode.getString("count");
				int stars = 0, decial = 0;
				if (scoreStr.indexOf(".") > 0)
				{
					stars = Integer.parseInt(scoreStr.substring(0, scoreStr.indexOf(".")));
					String decimals = scoreStr.substring(scoreStr.indexOf(".") + 1, scoreStr.length()) + "0";
					if (decimals.length() > 2)
						decimals = decimals.substring(0, 2);
					decial = Integer.parseInt(decimals) * 15 / 100;
				}
				else
				{
					stars = Integer.parseInt(scoreStr);
				}
				// 绘制星级图片
				// 0 分时宽为 0，而 createImage 不接受宽 0，所以至少取 1
				Image img = Image.createImage(Math.max(1, stars * 13 + decial + (stars << 1)), 14);
				Graphics g = img.getGraphics();
				g.setColor(colors[3]);
				g.fillRect(0, 0, img.getWidth(), img.getHeight());
				for (int i = 0; i < stars + 1; i++)
				{
					g.setColor(0xFFFF66);
					g.fillTriangle(7 + i * 13 + (i << 1), 0, 0 + i * 13 + (i << 1), 13, 13 + i * 13 + (i << 1), 13);
					g.setColor(0x999900);
					g.drawLine(7 + i * 13 + (i << 1), 0, 0 + i * 13 + (i << 1), 13);
					g.drawLine(7 + i * 13 + (i << 1), 0, 13 + i * 13 + (i << 1), 13);
					g.drawLine(0 + i * 13 + (i << 1), 13, 13 + i * 13 + (i << 1), 13);
				}
				Vector rows2 = (Vector) item.get("c");
				while (rows2.size() > 3)
				{
					rows2.removeElementAt(3);
				}
				Vector col2 = new Vector();
				col2.addElement(UiDrawUtil.newTextItem("n", labels.elementAt(11).toString() + "：", 5, "", "",
						UiDrawUtil.typeText, "", UiDrawUtil.fontPlain, colors[1], selection, selection,
						UiDrawUtil.typeSpacer, 0));
				col2.addElement(UiDrawUtil.newImageItem("n", img,
						5 + UiDrawUtil.fontPlain.stringWidth(labels.elementAt(11).toString() + "："), "", "",
						UiDrawUtil.typeText, "", selection));

				String showTxt = "（" + submitedCount + labels.elementAt(34) + labels.elementAt(11).toString() + "）";
				// 放不下时换行
				if (5 + UiDrawUtil.fontPlain.stringWidth(labels.elementAt(11).toString() + "：") + img.getWidth()
						+ UiDrawUtil.fontPlain.stringWidth(showTxt) > width)
				{
					rows2.addElement(UiDrawUtil.newContainerItem(col2, width, rowHeight, colors[3], selection, "n", "", ""));
					UiDrawUtil.addContainer(rows2, 1, colors[2], width);
					col2 = new Vector();
					col2.addElement(UiDrawUtil.newTextItem("n", showTxt, 5, "", "", UiDrawUtil.typeText, "",
							UiDrawUtil.fontPlain, colors[1], selection, selection, UiDrawUtil.typeSpacer, 0));
				}
				else
				{
					col2.addElement(UiDrawUtil.newTextItem("n", showTxt,
							8 + UiDrawUtil.fontPlain.stringWidth(labels.elementAt(11).toString() + "：")
									+ img.getWidth(), "", "", UiDrawUtil.typeText, "", UiDrawUtil.fontPlain,
							colors[1], selection, selection, UiDrawUtil.typeSpacer, 0));
				}
				rows2.addElement(UiDrawUtil.newContainerItem(col2, width, rowHeight, colors[3], selection, "n", "", ""));
				UiDrawUtil.addContainer(rows2, 1, colors[2], width);
				Vector rows = new Vector();
				rows.addElement(scoreButton5);
				rows.addElement(scoreButton4);
				rows.addElement(scoreButton3);
				rows.addElement(scoreButton2);
				rows.addElement(scoreButton1);
				rows2.addElement(UiDrawUtil.newContainerItem(rows, width, rowHeight, colors[3], selection, "n", "", ""));

				item.put("c", rows2);
				if (action.equals("doscore"))
				{
					message = labels.elementAt(26).toString();
				}
				((Hashtable) items.elementAt(findItemIndex("loadscore"))).put("A", "y");
			}
			if (action.equals("pg"))
			{
				JsonObject jsonNode = (JsonObject) jsonRslt.get(0);
				texts = new String[] { jsonNode.getString("link"), jsonNode.getString("sending"),
						jsonNode.getString("over") };

				Vector rows2 = (Vector) ((Hashtable) items.elementAt(cmdindex)).get("c");
				while (rows2.size() > 3)
				{
					rows2.removeElementAt(3);
				}
				String[] lines = wrapText(jsonNode.getString("showMsg"), UiDrawUtil.fontPlain, width - 8);
				for (int i = 0; i < lines.length; i++)
				{
					Vector row2 = new Vector();
					row2.addElement(UiDrawUtil.newTextItem("n", lines[i], 5, "", "", UiDrawUtil.typeText, "",
							UiDrawUtil.fontPlain, colors[1], selection, selection, UiDrawUtil.typeSpacer, 0));
					rows2.addElement(UiDrawUtil.newContainerItem(row2, width, rowHeight, colors[3], selection, "n", "", ""));
				}
				Vector row2 = new Vector();
				row2.addElement(UiDrawUtil.newTextItem("n", jsonNode.getString("msg2"), 5, "", "",
						UiDrawUtil.typeText, "", UiDrawUtil.fontPlain, colors[1], selection, selection,
						UiDrawUtil.typeSpacer, 0));
				rows2.addElement(UiDrawUtil.newContainerItem(row2, width, rowHeight, colors[3], selection, "n", "", ""));
				// 号码输入
				row2 = new Vector();
				phone = UiDrawUtil.newEditableItem("y", "", 5, "n", "", UiDrawUtil.typeText, "phone",
						UiDrawUtil.fontPlain, colors[1], colors[0], colors[1], width - 10, rowHeight, 130, "y");
				row2.addElement(phone);
				rows2.addElement(UiDrawUtil.newContainerItem(row2, width, rowHeight + 3, colors[3], selection, "n", "", ""));
				UiDrawUtil.addContainer(rows2, 1, colors[2], width);
				row2 = new Vector();
				row2.addElement(UiDrawUtil.newTextItem("n", jsonNode.getString("msg1"), 5, "", "",
						UiDrawUtil.typeText, "", UiDrawUtil.fontPlain, colors[1], selection, selection,
						UiDrawUtil.typeSpacer, 0));
				rows2.addElement(UiDrawUtil.newContainerItem(row2, width, rowHeight, colors[3], selection, "n", "", ""));
				row2 = new Vector();
				sms = UiDrawUtil.newTextItem("y", jsonNode.getString("smsMsg"), 5, "n", "60",
						UiDrawUtil.typeText, jsonNode.getString("msg3"), UiDrawUtil.fontUnderline, colors[6],
						selection, selection, UiDrawUtil.typeSpacer, 0);
				row2.addElement(sms);
				rows2.addElement(UiDrawUtil.newContainerItem(row2, width, rowHeight, colors[3], selection, "n", "", ""));
				UiDrawUtil.addContainer(rows2, 1, colors[2], width);
				row2 = new Vector();
				row2.addElement(UiDrawUtil.newTextItem("y", "[" + labels.elementAt(7).toString() + "]",
						(width - UiDrawUtil.fontUnderline.stringWidth("[" + labels.elementAt(7).toString() + "]")) / 2,
						"z", "", "h", "", UiDrawUtil.fontUnderline, colors[6], selection, selection,
						UiDrawUtil.typeBox, 0));
				rows2.addElement(UiDrawUtil.newContainerItem(row2, width, rowHeight + 3, colors[3], selection, "n", "", ""));
				UiDrawUtil.addContainer(rows2, 1, colors[2], width);
				((Hashtable) items.elementAt(cmdindex)).put("A", "y");
			}
			if (action.equals("willplay") || action.equals("playedgame") || action.equals("hotgame"))
			{
				Vector rows2 = (Vector) ((Hashtable) items.elementAt(cmdindex)).get("c");
				while (rows2.size() > 3)
				{
					rows2.removeElementAt(3);
				}

				for (int i = 0; i < jsonRslt.length(); i++)
				{
					JsonObject resNode = (JsonObject) jsonRslt.get(i);
					Vector rows = new Vector();
					rows.addElement(UiDrawUtil.newTextItem("y", resNode.getString("title"),
							UiDrawUtil.fontPlain.getHeight() / 2, "t", resNode.getString("code"), "h", "",
							UiDrawUtil.fontUnderline, colors[6], selection, selection, UiDrawUtil.typeSpacer, 0));
					rows2.addElement(UiDrawUtil.newContainerItem(rows, width, rowHeight, colors[3], selection, "n", "", ""));
					UiDrawUtil.addContainer(rows2, 1, colors[2], width);
				}
				((Hashtable) items.elementAt(cmdindex)).put("A", "y");
			}
			if (action.equals("plog"))
			{
				Vector rows2 = (Vector) ((Hashtable) items.elementAt(cmdindex)).get("c");
				while (rows2.size() > 3)
				{
					rows2.removeElementAt(3);
				}
				for (int i = 0; i < jsonRslt.length(); i++)
				{
					JsonObject resNode = (JsonObject) jsonRslt.get(i);
					Vector rows = new Vector();
					if (resNode.getObject("desc") != null && !resNode.getObject("desc").equals(""))
					{
						rows.addElement(UiDrawUtil.newTextItem("y", resNode.getObject("title").toString(),
								UiDrawUtil.fontPlain.getHeight() / 2, "r", "", UiDrawUtil.typeText,
								resNode.getObject("desc").toString(), UiDrawUtil.fontUnderline, colors[6], selection,
								selection, UiDrawUtil.typeSpacer, 0));
					}
					else
					{
						rows.addElement(UiDrawUtil.newTextItem("n", resNode.getObject("title").toString(),
								UiDrawUtil.fontPlain.getHeight() / 2, "", "", UiDrawUtil.typeText, "",
								UiDrawUtil.fontPlain, colors[1], selection, selection, UiDrawUtil.typeSpacer, 0));
						if (i == 0)
						{
							showHintItem.put("d", new Integer(UiDrawUtil.fontPlain.stringWidth(resNode.getObject("title")
									.toString()) + UiDrawUtil.fontPlain.getHeight() / 2 + 3));
							rows.addElement(showHintItem);
						}
					}
					rows2.addElement(UiDrawUtil.newContainerItem(rows, width, rowHeight, colors[3], selection, "n", "", ""));
					UiDrawUtil.addContainer(rows2, 1, colors[2], width);
				}
				((Hashtable) items.elementAt(cmdindex)).put("A", "y");
			}

			// gc的处理
			if (action.equals("gc"))
			{
				if (this.action == 7)
				{
					// 显示回复详情
					Vector content = new Vector();
					for (int i = 0; i < jsonRslt.length(); i++)
					{
						JsonObject resNode = (JsonObject) jsonRslt.get(i);
						String name = "";
						String uname = labels.elementAt(35).toString();
						if (resNode.getString("uname") != null && !resNode.getString("uname").equals(""))
						{
							uname = resNode.getString("uname");
						}
						if (i != 0)
						{
							name = "[#" + resNode.getString("floorNum") + "]";
						}
						content.addElement(name + uname + "：" + resNode.getString("content"));
					}
					popup = createPopup("3", labels.elementAt(21).toString() + labels.elementAt(15).toString(),
							labels.elementAt(20).toString(), "u", labels.elementAt(8).toString(), "^", content, null,
							0, "");
				}
				else
				{
					Vector rows2 = (Vector) ((Hashtable) items.elementAt(cmdindex)).get("c");
					while (rows2.size() > 3)
					{
						rows2.removeElementAt(3);
					}
					int total = 0;
					for (int i = 0; i < jsonRslt.length(); i++)
					{
						JsonObject resNode = (JsonObject) jsonRslt.get(i);
						if (i == 0)
						{
							total = Integer.parseInt(resNode.getObject("total").toString());
						}
						Vector rows = new Vector();
						rows.addElement(UiDrawUtil.newTextItem("y", resNode.getString("content"),
								UiDrawUtil.fontPlain.getHeight() / 2, "t", resNode.getString("id"), "h", "",
								UiDrawUtil.fontUnderline, colors[6], selection, selection, UiDrawUtil.typeSpacer, 0));
						rows2.addElement(UiDrawUtil.newContainerItem(rows, width, rowHeight, colors[3], selection, "n", "",
								""));
						UiDrawUtil.addContainer(rows2, 1, colors[2], width);
					}
					Vector rows = new Vector();
					rows.addElement(postButton);
					int pageCount = total / 5;
					if (total % 5 > 0)
					{
						pageCount++;
					}
					lastPageButton.put("f", new Integer((pageCount - 1) * 5));
					// 翻页偏移
					int n = Integer.parseInt(prevPageButton.get("f").toString());
					int m = Integer.parseInt(nextPageButton.get("f").toString());
					if (actionItem != firstPageButton)
					{
						if (actionItem == lastPageButton)
						{
							m = (pageCount - 1) * 5;
							n = m - 5;
						}
						else if (actionItem == nextPageButton)
						{
							n = n + 5;
							m = m + 5;
						}
						else if (actionItem == prevPageButton)
						{
							n = n - 5;
							m = m - 5;
						}
						else
						{
							n = 0;
							m = 5;
						}
					}
					else
					{
						n = 0;
						m = 5;
					}
					if (m > (pageCount - 1) * 5)
					{
						m = (pageCount - 1) * 5;
						n = m - 5;
					}
					if (n < 0)
					{
						n = 0;
						m = 5;
					}
					String pageValue = n / 5 + 1 + "";

					int xpost = Integer.parseInt(nextPageButton.get("d").toString());

					lastPageButton.put("f", new Integer((pageCount - 1) * 5));
					nextPageButton.put("f", new Integer(m));
					prevPageButton.put("d", new Integer(xpost - 6 - UiDrawUtil.fontPlain.stringWidth(pageValue)
							- UiDrawUtil.fontUnderline.stringWidth(prevPageButton.get("c").toString())));
					prevPageButton.put("f", new Integer(n));
					firstPageButton.put("d", new Integer(Integer.parseInt(prevPageButton.get("d").toString()) - 3
							- UiDrawUtil.fontUnderline.stringWidth(firstPageButton.get("c").toString())));
					rows.addElement(firstPageButton);
					rows.addElement(prevPageButton);
					rows.addElement(UiDrawUtil.newTextItem("n", pageValue,
							xpost - 3 - UiDrawUtil.fontPlain.stringWidth(pageValue), "", "", UiDrawUtil.typeText,
							"", UiDrawUtil.fontPlain, colors[1], selection, selection, UiDrawUtil.typeSpacer, 0));
					rows.addElement(nextPageButton);
					rows.addElement(lastPageButton);
					rows2.addElement(UiDrawUtil.newContainerItem(rows, width, rowHeight, colors[2], selection, "n", "", ""));
					UiDrawUtil.addContainer(rows2, 1, colors[2], width);
					((Hashtable) items.elementAt(cmdindex)).put("A", "y");
				}
			}
			if (action.equals("cre"))
			{
				JsonObject resNode = (JsonObject) jsonRslt.get(0);
				Image creImg = readImage(is, Integer.parseInt(resNode.getObject("size").toString()));
				showCreative((Hashtable) items.elementAt(cmdindex), resNode.getObject("title").toString(),
						resNode.getObject("context").toString(), resNode.getObject("url").toString(), creImg);
				((Hashtable) items.elementAt(cmdindex)).put("A", "y");
			}
			if (action.equals("qgi"))
			{
				JsonObject resNode = (JsonObject) jsonRslt.get(0);
				Vector ads = new Vector();
				ads.addElement(resNode.getString("context"));
				Image imgAds = readImage(is, Integer.parseInt(resNode.getObject("size").toString()));
				popup = createPopup("3", resNode.getString("title"), labels.elementAt(22).toString(), "&",
						labels.elementAt(8).toString(), "^", ads, imgAds, 0, resNode.getString("url"));
			}
			return errcode;
		}
		catch (Exception e)
		{
			if (cmdindex == actionRow)
			{
				errcode = -1;
			}
			e.printStackTrace();
			return errcode;
		}
	}

	// 读取流中剩余的图片数据
	private static Image readImage(DataInputStream dis, int imageLength)
	{
		Image img = null;
		if (imageLength <= 0)
		{
			return null;
		}
		try
		{
			int partsize = 256, length = 0;
			int writeIndex = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[partsize];
			while ((length = dis.read(buf, writeIndex, partsize - writeIndex)) >= 0)
			{
				baos.write(buf, writeIndex, length);
				if ((writeIndex = writeIndex + length) >= partsize)
				{
					writeIndex = 0;
				}
			}
			buf = baos.toByteArray();
			if (buf.length != imageLength)
			{
				return null;
			}
			img = Image.createImage(buf, 0, buf.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return img;
	}

	private Form createInputForm(String text, String label, int charSize, Command okCommand, Command command,
			int constraints)
	{
		Form form = new Form(label);
		textField = new TextField(label, text, charSize, constraints);
		form.append(textField);
		form.addCommand(okCommand);
		form.addCommand(command);
		form.setCommandListener(this);
		return form;
	}

	// 显示并等待命令
	private void showAndWait(Displayable form_display)
	{
		Display display = Display.getDisplay(midlet);
		Displayable firstDisplay = display.getCurrent();
		flag = true;
		display.setCurrent(form_display);
		while (flag)
		{
			sleep(60);
		}
		display.setCurrent(firstDisplay);
	}

	private String getSetting(String name)
	{
		Object st = settings.get(name);
		if (st == null)
		{
			return "";
		}
		else
		{
			return st.toString();
		}
	}

	private static String urlEncode(String s, String enc)
	{
		boolean needToChange = false;
		boolean wroteSafe = false; // 上一个字符未经编码
		StringBuffer out = new StringBuffer(s.length());
		ByteArrayOutputStream buf = new ByteArrayOutputStream(10);
		OutputStreamWriter writer = null;
		try
		{
			writer = new OutputStreamWriter(buf, enc);
		}
		catch (UnsupportedEncodingException ex)
		{
			try
			{
				writer = new OutputStreamWriter(buf, encoding);
			}
			catch (UnsupportedEncodingException ex1)
			{
			}
		}
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < 256 && SAFE_PARS[c])
			{
				if (c == ' ')
				{
					c = '+';
					needToChange = true;
				}
				out.append(c);
				wroteSafe = true;
			}
			else
			{
				try
				{
					if (wroteSafe)
					{
						writer = new OutputStreamWriter(buf, enc);
						wroteSafe = false;
					}
					if (writer != null)
						writer.write(c);
					char d;
					if (c >= 0xD800 && c <= 0xDBFF && i + 1 < s.length() && (d = s.charAt(i + 1)) >= 0xDC00
							&& d <= 0xDFFF)
					{
						writer.write(d);
						i++;
					}
					writer.flush();
				}
				catch (IOException e)
				{
					buf.reset();
					continue;
				}
				byte[] ba = buf.toByteArray();
				for (int j = 0; j < ba.length; j++)
				{
					out.append('%');
					char ch = hexDigit((ba[j] >> 4) & 0xF);
					if (isAsciiLetter(ch))
					{
						ch -= 32;
					}
					out.append(ch);
					ch = hexDigit(ba[j] & 0xF);
					if (isAsciiLetter(ch))
					{
						ch -= 32;
					}
					out.append(ch);
				}
				buf.reset();
				needToChange = true;
			}
		}
		return needToChange ? out.toString() : s;
	}

	private static boolean isAsciiLetter(char c)
	{
		if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
		{
			return true;
		}
		return false;
	}

	private static char hexDigit(int i)
	{
		if (i < 16 && i >= 0)
		{
			if (i < 10)
			{
				return (char) (i + 48);
			}
			return (char) (i + 87);
		}
		return '\0';
	}

	// 读写号码记录
	private String syncRecord(String storeName, String value, boolean isDeleted)
	{
		String values = "";
		try
		{
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() > 0)
			{
				byte[] data = rs.getRecord(1);
				values = new String(data, "UTF-8");
			}
		}
		catch (Exception ex)
		{
		}
		if (value != null && !value.equals(""))
		{
			if (values.equals(""))
			{
				values = value;
			}
			else
			{
				values += "," + value;
			}
		}
		if (!values.equals(""))
		{
			try
			{
				byte[] data = values.getBytes("UTF-8");
				if (rs.getNumRecords() > 0)
				{
					rs.setRecord(1, data, 0, data.length);
				}
				else
				{
					rs.addRecord(data, 0, data.length);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		closeStore(rs);
		if (isDeleted && rs != null)
		{
			try
			{
				RecordStore.deleteRecordStore(storeName);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return values;
	}
}
