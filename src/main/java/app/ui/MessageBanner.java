/*
 * Queues chat messages, each wrapped into styled lines and shown in the sender's colour, and draws
 * up to three of them stacked upward from near the bottom of the screen, dropping each once its
 * display time runs out. Broadcast texts in pending scroll from right to left across the top line.
 * postMessage lazily creates one shared instance and appends to messages and timestamps together,
 * so the same index in each refers to the same message. drawMessages is called once per frame: it
 * expires old entries at the front, draws the rest through drawMessageGroup, and moves the
 * broadcast two pixels.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameWorld;
import game.HudRenderer;
import game.Log;
import game.StyledText;

/**
 * 信息横幅：在屏幕底部显示游戏内消息，消息到时自动过期。
 *
 * 内部维护一个消息队列（messages + timestamps），同时最多显示3条消息，
 * 显示时长根据状态不同而变化。
 * pending 中的广播消息在屏幕顶部从右向左滚动。
 *
 * 提供静态方法 postMessage(type, sender, text) 供游戏各处调用。
 */
public final class MessageBanner extends Widget {

    /**
     * Each element is a StyledText[] holding one wrapped message; timestamps holds its post time
     * as a Long at the same index, and every add or remove changes both.
     */
    private Vector  messages;
    private Vector timestamps;
    private int bottomY;

    private int lineHeight;

    private static MessageBanner instance = null;

    /** 滚动偏移（广播消息条） */
    private static int scrollOffset = 0;

    /** 待显示的广播消息（从右向左滚动） */
    public static Vector pending = new Vector();

    private MessageBanner(int bottomY)
    {
        super((byte) 98);

        messages = new Vector();
        timestamps = new Vector();

        lineHeight = Log.lineHeight;

        this.bottomY = bottomY;
    }
    private static void create() {
        if (instance == null) {
            // The stack of messages grows upward from a bottom edge 10 pixels above the screen
            // bottom.
            int bannerY = HudRenderer.screenHeight - 10;
            instance = new MessageBanner(bannerY);
        }
    }

    public final void reset() {
        messages = new Vector();
        timestamps = new Vector();
    }

    public final void paint(Graphics g, int screenW, int screenH)
    {
    }

    /**
     * Draws message idx with its bottom edge offset pixels above bottomY and returns its height.
     * For example, 2 lines with lineHeight 12, offset 0 and bottomY 310 start at y 286 and return
     * 24.
     */
    private final int drawMessageGroup(Graphics g, int idx, int offset, boolean moveLevel) {
        int rtnY = 0;

        StyledText[] lines = (StyledText[]) messages.elementAt(idx);
        if (lines == null) {
            return rtnY;
        }

        int dy = lines.length * lineHeight;

        int ty = bottomY - offset - dy;
        // In wipe mode a flat fill replaces the tiled frame behind the text.
        if (moveLevel) {
            g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
            g.setColor(0x4E4360);
            g.fillRect(0, ty, HudRenderer.screenWidth, dy);
        } else {
            HudRenderer.drawTiledFrame(g, 0, ty, HudRenderer.screenWidth, dy, HudRenderer.alphaIcon);
            g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        }

        int numLines = lines.length;
        for (int i = 0; i < numLines; i++) {
            g.setColor(0xFEF8B6);
            lines[i].draw(g, 0, ty, 0);
            ty += lineHeight;
        }

        return dy;
    }

    public final String getTitle() {
        return null;
    }

    public final void handleKey(int keyCode, int theAction)
    {
    }

    public final void refresh() {
    }

    public static final int getMessageColor(int msgType) {
        int color;
        if (msgType == 1) {
            color = 0xFF9B99;
        } else {
            color = 0x72E4FC;
        }
        return color;
    }

    public static void drawMessages(Graphics g, boolean wipe) {
        boolean removeOld = true;
        create();
        MessageBanner msgBanner = instance;

        int maxMessages = 3;
        int size = msgBanner.messages.size();

        long limitTime = 5000L;
        if (wipe) {
            maxMessages = 1;
        } else if (GameWorld.hasPlayerFlag(4194304)) {
            maxMessages = 1;
        } else if (GameWorld.hasPlayerFlag(2097152)) {
            maxMessages = 0;
        }

        // The default lifetime is 5000 ms; showing a single message cuts it to 600 ms when wiping
        // and to 2000 ms otherwise.
        if (maxMessages == 1) {
            if (wipe) {
                limitTime = 600L;
            } else {
                limitTime = 2000L;
            }
        }

        int i = 0;
        int y = 0;
        while (i < size) {
            // Only entries at the front are checked for expiry. Once one is still young, removeOld
            // stays false, so the newer entries behind it are kept. After a removal i is not
            // advanced, because the next entry has shifted into index i.
            if (removeOld) {
                if (System.currentTimeMillis() - ((Long) msgBanner.timestamps.elementAt(i)).longValue() >= limitTime) {
                    // 过期消息移除；单条显示时，下一条从现在开始计时
                    msgBanner.messages.removeElementAt(i);
                    msgBanner.timestamps.removeElementAt(i);
                    // When one message is shown at a time, the new front message has its timestamp
                    // reset to now, so it gets a full display period after the previous one
                    // leaves.
                    if (maxMessages == 1 && msgBanner.timestamps.size() > 0) {
                        msgBanner.timestamps.removeElementAt(0);
                        msgBanner.timestamps.insertElementAt(new Long(System.currentTimeMillis()), 0);
                    }
                    size--;
                    continue;
                }
                removeOld = false;
            }

            // Draw the message
            int h = msgBanner.drawMessageGroup(g, i, y, wipe);
            // Each group sits above the last one, with a 1-pixel gap.
            y += h + 1;

            i++;
            if (i >= maxMessages) {
                break;
            }
        }

        // 广播移动条
        int sz = pending.size();
        if (sz > 0) {
            // 绘制背景
            g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
            g.setColor(0x46302C);
            g.fillRect(0, 0, HudRenderer.screenWidth, Log.lineHeight);

            // 提取第一条消息
            StyledText msg = (StyledText) pending.elementAt(0);
            // The text starts at the right edge and moves left as the static scrollOffset grows.
            int xt = HudRenderer.screenWidth - scrollOffset;
            g.setColor(0xFFAE00);
            msg.draw(g, xt, 0, 0x14);

            scrollOffset += 2;

            // 消息飞过。
            if (scrollOffset >= HudRenderer.screenWidth + Log.font.stringWidth(msg.text)) {
                // 移除消息
                pending.removeElementAt(0);
                scrollOffset = 0;
            }

        }
    }

    /**
     * Posts a message to the message banner.
     *
     * @param msgType  the message type character
     * @param from     the sender name
     * @param msg      the message text
     */
    public static void postMessage(char msgType, String from, String msg)
    {
        // While this player flag is set, only type 'x' messages are accepted, which is the type
        // postInfo uses.
        if (GameWorld.hasPlayerFlag(2097152) &&
        		msgType!='x' )
        	return;
        create();
        if (instance != null) {
            int msgColor = Log.getColorCode(msgType);
            String str2 = StyledText.colorTag(from, msgColor) + msg;
            if (str2 == null || str2.trim().equals("")) {
                return;
            }
            // One wrapped group, 2 pixels narrower than the screen, becomes one queue entry.
            StyledText[] lines = StyledText.wrapLines(str2, HudRenderer.screenWidth - 2);
            instance.messages.addElement(lines);
            instance.timestamps.addElement(new Long(System.currentTimeMillis()));
        }
    }

    /**
     * Posts an informational message.
     */
    public static void postInfo(String msg) {
        postMessage('x', Log.getText(611), msg);
    }

    /**
     * Resets the message banner data.
     */
    public static void reset2() {
        // Clears the queues only if an instance already exists; it never creates one.
        if (instance != null) {
            instance.reset();
        }
    }
    

}
