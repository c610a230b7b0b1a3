/*
 * Shows short-lived text messages stacked upward from near the bottom of the screen, plus a
 * one-line ticker across the top, all through static entry points on one lazily created instance.
 * postMessage and postText append a line and its arrival time to two parallel vectors. paintAll,
 * called once per frame, drops the oldest entries once their timeout passes, paints up to a few of
 * the rest through paintMessage, and then advances the ticker through paintScroll. The ticker is a
 * separate two-state machine kept in static fields; it takes one string at a time from
 * scrollQueue. The instance's own Screen callbacks for painting, keys and ticks do nothing, and
 * onShow only empties the message lists.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessageOverlay extends Screen {

    // ============================================================
    // 消息及其加入时间
    // ============================================================
    private Vector messages = new Vector();
    /**
     * Holds the arrival time in milliseconds of the message at the same index in messages; both
     * vectors are appended and removed together, so their indexes stay aligned.
     */
    private Vector timestamps = new Vector();

    /**
     * Frame counter for the blinking color of messages that start with 'l'; it starts at -1 as a
     * byte and only its bit 1 is read, so wrap-around does not change the two-paint blink cadence.
     */
    private byte scrollState = (byte) 0xFF;

    /**
     * Bottom edge from which messages stack upward; it is set to ten pixels above the screen
     * bottom at creation and again by resetLayout.
     */
    private int panelY;

    private static int lineHeight = GameUtils.lineHeight;

    /**
     * Single shared overlay, created on first use by ensureInstance; the message methods all work
     * through it.
     */
    private static MessageOverlay instance = null;

    private static int scrollX = 0; // 当前水平位置
    private static int scrollWidth = 0; // 文本总宽度
    private static int labelWidth = 0; // 标签宽度

    // ============================================================
    // 跑马灯
    // ============================================================
    private static String scrollText = null;
    private static String scrollLabel = null;

    private static byte scrollState2 = 0; // 0=等待, 1=滚动

    /**
     * Strings waiting for the ticker; paintScroll removes the head when it starts showing it, so
     * each entry is shown once, in queue order.
     */
    public static Vector scrollQueue = new Vector();

    private MessageOverlay(int yPos) {
        super((short) 98);
        this.panelY = yPos;
    }

    /**
     * 懒初始化:确保 instance 已创建
     */
    private static void ensureInstance() {
        if (instance == null) {
            instance = new MessageOverlay(
                    GameRenderer.screenHeight - 10);
        }
    }

    /**
     * 重置布局(屏幕尺寸变化后调用)
     */
    public static void resetLayout() {
        // ensureInstance already builds the panel at this position, so the assignment below
        // matters only when the instance existed before the screen size changed.
        ensureInstance();
        if (instance != null) {
            instance.panelY = GameRenderer.screenHeight - 10;
        }
    }

    private final void addMessage(ColoredLine line) {
        if (line == null)
            return;

        messages.addElement(line);
        // Messages are appended in time order, so the oldest sit at the front, which the expiry
        // check in paintAll relies on.
        timestamps.addElement(new Long(System.currentTimeMillis()));

    }

    public final void onShow() {
        // Replacing both vectors together keeps their indexes aligned.
        messages = new Vector();
        timestamps = new Vector();

    }

    public final void paint(Graphics g, int camX, int camY) {
    }

    private final int paintMessage(Graphics g, int i, int yOffset, boolean isSmall) {
        ColoredLine msg = (ColoredLine) messages.elementAt(i);
        if (msg == null)
            return 0;

        // Wrapped lines are cached on the message itself at screen width minus 2, so wrapping runs
        // once per message; paintAll clears this cache when the message expires.
        ColoredText[] lines = msg.texts != null ? msg.texts
                : (msg.texts = ColoredText.splitWrapped(
                        msg.toStyledText(), GameRenderer.screenWidth - 2));
        if (lines == null)
            return 0;

        int msgHeight = lines.length * lineHeight;
        // Messages stack upward: with a lineHeight of 16 and a panelY of 310, a two-line message
        // at offset 0 spans 278 to 309, and the next one, at offset 33, ends at 277, one pixel
        // above it.
        int lineY = panelY - yOffset - msgHeight;

        // Small mode fills a plain rectangle, while the other mode tiles an image across the
        // strip; both leave the clip at the full screen before the text is drawn.
        if (isSmall) {
            g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            g.setColor(0x4E4360);
            g.fillRect(0, lineY, GameRenderer.screenWidth, msgHeight);
        } else {
            GameRenderer.tileImage(g, 0, lineY,
                    GameRenderer.screenWidth, msgHeight,
                    GameRenderer.skillIconD);
            g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        }

        g.setColor(0xFEF8B6);
        // Messages whose first character is 'l' blink: scrollState rises by one per painted
        // message and bit 1 picks the color, so the color switches every two paints.
        if (msg.getFirstChar() == 'l') {
            // 闪烁颜色
            scrollState++;
            g.setColor((scrollState & 0x02) > 1 ? 0xFFFBD7 : 0xFFE557);
        }

        for (int j = 0; j < lines.length; j++) {
            lines[j].draw(g, 0, lineY, 0);

            int iconSize = 0;
            // Only the last wrapped line gets the small icon, and only when the message color is
            // non-negative. The icon sits right after the text and is centered vertically in the
            // line; its x is clamped so a 12-pixel icon stays on screen, e.g. text 235 wide on a
            // 240 screen puts it at 228.
            if (j == lines.length - 1 && msg.color >= 0 && lines[j].text != null) {
                int textW = GameUtils.smallFont.stringWidth(lines[j].text);
                if (textW + 12 > GameRenderer.screenWidth)
                    textW = GameRenderer.screenWidth - 12;
                GameRenderer.drawSmallIcon(g, msg.color, textW,
                        lineY + (GameUtils.lineHeight - 12 >> 1));
                g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
            }

            lineY += lineHeight;
        }

        // The returned height lets paintAll place the next message above this one; 0 means nothing
        // was drawn.
        return msgHeight;
    }

    public final String getSelection() {
        return null;
    }

    public final void onKey(int keyCode, int gameAction) {
    }

    public final void onTick() {
    }

    // ============================================================
    // 外部公共方法
    // ============================================================

    /**
     * 绘制所有消息到 Graphics
     */
    public static void paintAll(Graphics g, boolean iconMode) {
        ensureInstance();
        MessageOverlay inst = instance;

        // At most three messages show normally; icon mode or flag 0x400000 narrows this to one
        // with shorter timeouts. Flag 0x200000 sets the limit to 0, but the loop below still
        // paints the first message, because the limit is checked only after a paint.
        int maxLines = 3;
        boolean isSmall = iconMode;

        boolean singleMode = isSmall;
        if (!isSmall) {
            if (GameState.hasFlag(0x400000)) {
                singleMode = true;
            } else if (GameState.hasFlag(0x200000)) {
                maxLines = 0;
            }
        }

        if (singleMode) {
            maxLines = 1;
        }

        // Single mode gives each message 1.5 s in icon mode and 2 s otherwise; the default is 5 s.
        long timeout = 5000L;
        if (singleMode) {
            timeout = isSmall ? 1500L : 2000L;
        }

        int msgCount = inst.messages.size();
        int totalYOffset = 0;
        // Only the leading run of messages is checked for expiry: once one message is young
        // enough, every later one is younger too, since it was appended later.
        boolean checkExpired = true;

        int i = 0;
        while (i < msgCount) {
            if (checkExpired) {
                long age = System.currentTimeMillis()
                        - ((Long) inst.timestamps.elementAt(i)).longValue();
                if (age >= timeout) {
                    ColoredLine msg = (ColoredLine) inst.messages.elementAt(i);
                    if (msg != null)
                        msg.texts = null;
                    inst.messages.removeElementAt(i);
                    inst.timestamps.removeElementAt(i);
                    // In single mode only the front message is visible, so when it expires the
                    // next one's clock restarts now; e.g. two messages posted together each show
                    // for 2 s, instead of the second vanishing with the first.
                    if (singleMode && inst.timestamps.size() > 0) {
                        inst.timestamps.removeElementAt(0);
                        inst.timestamps.insertElementAt(
                                new Long(System.currentTimeMillis()), 0);
                    }
                    msgCount--;
                    // Without incrementing i, the loop re-examines the message that shifted into
                    // this index.
                    continue;
                }
                checkExpired = false;
            }

            int h = inst.paintMessage(g, i, totalYOffset, isSmall);
            // Leaves a one-pixel gap between stacked messages.
            totalYOffset += h + 1;
            if (++i >= maxLines)
                break;
        }

        // The ticker is skipped in icon mode.
        if (!iconMode) {
            paintScroll(g);
        }
    }

    /**
     * 绘制水平跑马灯
     */
    public static void paintScroll(Graphics g) {
        // State 0 takes the next queued string and sets up its run without drawing in that call;
        // state 1 draws the band and moves it 3 pixels per call until the text has crossed the
        // screen.
        switch (MessageOverlay.scrollState2) {
            case 0: {
                int count = MessageOverlay.scrollQueue.size();
                if (count > 0) {
                    MessageOverlay.scrollText = (String) MessageOverlay.scrollQueue
                            .elementAt(0);
                    String info = GameUtils.text(492) + "：";
                    MessageOverlay.scrollLabel = info;
                    // The run ends once the text has fully crossed the screen. With a 240-pixel
                    // screen, a 300-pixel label and text together and centerX 120, it starts at 60
                    // and ends at 540 after 160 frames of 3 pixels.
                    MessageOverlay.scrollWidth = GameRenderer.screenWidth
                            + GameUtils.smallFont.stringWidth(info)
                            + GameUtils.smallFont.stringWidth(MessageOverlay.scrollText);
                    MessageOverlay.labelWidth = GameUtils.smallFont.stringWidth(info);
                    MessageOverlay.scrollQueue.removeElementAt(0);
                    MessageOverlay.scrollX = GameRenderer.centerX >> 1;
                    MessageOverlay.scrollState2 = 1;
                    return;
                }
                break;
            }

            case 1: {
                if (MessageOverlay.scrollText == null) {
                    MessageOverlay.scrollState2 = 0;
                    return;
                }

                int scrollBgH = GameUtils.lineHeight;
                g.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
                g.setColor(0x46302C);
                g.fillRect(0, 0, GameRenderer.screenWidth, scrollBgH);

                // baseX shrinks as scrollX grows, so the label and text move leftward, with the
                // text following the label at labelWidth.
                int baseX = GameRenderer.screenWidth - MessageOverlay.scrollX;
                if (MessageOverlay.scrollLabel != null) {
                    g.setColor(0xFF5A00);
                    g.drawString(MessageOverlay.scrollLabel, baseX, 0,
                            Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0xFFAE00);
                g.drawString(MessageOverlay.scrollText,
                        baseX + MessageOverlay.labelWidth, 0,
                        Graphics.TOP | Graphics.LEFT);

                MessageOverlay.scrollX += 3;
                // Going back to state 0 lets the next queued string start on a later call.
                if (MessageOverlay.scrollX >= MessageOverlay.scrollWidth) {
                    MessageOverlay.scrollX = 0;
                    MessageOverlay.scrollText = null;
                    MessageOverlay.scrollLabel = null;
                    MessageOverlay.scrollWidth = 0;
                    MessageOverlay.scrollState2 = 0;
                }
                break;
            }
        }
    }

    /**
     * 添加彩色消息
     */
    public static void postMessage(ColoredLine line) {
        if (line == null)
            return;

        int typeCode = line.getFirstChar();

        // While flag 0x200000 is set, only lines whose first character is 'x' are accepted;
        // postText always adds that prefix, so plain text still gets through.
        if (GameState.hasFlag(0x200000)) {
            if (typeCode != 'x')
                return;
        }

        ensureInstance();
        if (instance != null) {
            instance.addMessage(line);
        }
    }

    /**
     * 添加文本消息
     */
    public static void postText(String text) {
        // Plain text is wrapped in a ColoredLine with an 'x' prefix and posted without the flag
        // check that postMessage performs.
        ColoredLine line = new ColoredLine(null, 10,
                "x" + text, (byte) 0);

        // Like postMessage, this creates instance if it does not exist yet.
        ensureInstance();
        instance.addMessage(line);
    }

    /**
     * 清除所有消息
     */
    public static void clear() {
        // Clears the item caches of RecentListScreen even when no overlay exists yet; the message
        // lists are emptied only if the instance was already created.
        RecentListScreen.clearItemCaches();
        if (instance != null) {
            instance.onShow();
        }
    }
}
