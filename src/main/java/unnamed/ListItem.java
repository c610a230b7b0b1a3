/*
 * Holds one chat line: a sender, a body whose first character is a type code, a flag byte and a
 * colour. toText renders it as plain text, while format adds colour marks through
 * StyledText.makeColored. The constructor strips the first valid "/" control pair from the body
 * and stores its value in colorCode. prefixFor turns a type code into a short dotted tag used by
 * both methods, except that both use a fixed tag for code 'm'.
 */
package unnamed;

/**
 * 列表项数据模型
 * 表示聊天记录中的一条消息
 */
public final class ListItem {
    /** 颜色常量 */
    private static final int RED = 16711680;
    /** 颜色常量 */
    private static final int GREEN = 65280;
    /** 颜色常量 */
    private static final int YELLOW = 16768550;
    /** 颜色常量 */
    private static final int MAGENTA = 16751103;
    /** 颜色常量 */
    private static final int CYAN = 65535;
    /** 颜色常量 */
    private static final int ORANGE = 16750848;

    /** 标记类型：密语 */
    private static final int TAG_MI = 23494;
    /** 发送者名称 */
    public String sender;
    /** 消息内容（首字符为标记类型） */
    public String body;
    /** 状态标志位（bit 1 决定名称颜色） */
    private byte flags;
    /** 颜色索引 */
    public int color;
    /** 控制码颜色（从消息中的 / 字符后提取，-1 表示无） */
    public byte colorCode = -1;
    /** 名称富文本样式（用于渲染） */
    public StyledText nameStyle = null;
    /** 消息内容富文本片段（用于渲染） */
    public StyledText[] segments = null;

    /**
     * 构造函数
     * @param sender 发送者名称
     * @param color 颜色索引
     * @param s 消息内容（首字符为类型代码）
     * @param b 状态标志
     */
    public ListItem(final String sender, final int color, String s, final byte b) {
        if (s != null) {
            // Finds the first '/' followed by 'j' to 'y' (offset 0 to 15), stores the offset and
            // removes the pair. The text on either side is joined with one space, e.g. "tab/lcd"
            // gives colorCode 2 and "tab cd", and a pair at the very end just truncates, as "hi/k"
            // becomes "hi". Other '/' characters stay in place.
            for (int i = 0; i < s.length(); ++i) {
                final char char1;
                if ((char1 = s.charAt(i)) == '/' && i + 1 < s.length()) {
                    int n = s.charAt(i + 1);
                    n -= 106; // 相对 'j' 的偏移
                    if (n >= 0 && n < 16) {
                        colorCode = (byte) n;
                        String s2 = s.substring(0, i);
                        if (i + 2 < s.length()) {
                            final StringBuffer sbuf = new StringBuffer();
                            sbuf.append(s2);
                            sbuf.append(" ");
                            sbuf.append(s.substring(i + 2, s.length()));
                            s2 = sbuf.toString();
                        }
                        s = s2;
                        break;
                    }
                }
            }
        }
        this.sender = sender;
        this.body = s;
        this.flags = b;
        this.color = color;
    }

    /**
     * 获取消息类型代码
     * @return 类型代码字符
     */
    public final int getCode() {
        // A null or empty body is treated as type 't'.
        if (body == null || body.length() < 1) {
            return 't';
        }
        return body.charAt(0);
    }

    /**
     * 转换为纯文本格式（用于复制）
     * @return 格式化后的文本
     */
    public final String toText() {
        try {
            String sender2 = "";
            if (sender != null) {
                sender2 = sender;
            }
            String substring = "";
            // The text after the type character; a one-character body gives empty text.
            if (body != null && body.length() > 1) {
                substring = body.substring(1);
            }
            final StringBuffer sbuf = new StringBuffer();
            String prefixFor;
            // Code 109 ('m') gets a fixed tag instead of prefixFor's, which would append
            // GameCanvas.lastMessage.
            if (this.getCode() == 109) {
                prefixFor = ".\u5bc6.";
            } else {
                prefixFor = prefixFor(this.getCode());
            }
            String s = prefixFor;
            if (prefixFor == null) {
                s = "";
            }
            sbuf.append(s);
            sbuf.append(sender2);
            sbuf.append(": ");
            sbuf.append(substring);
            sbuf.append("\n");
            return sbuf.toString();
        }
        catch (Exception ex) {
            // Any exception while building the text yields an empty string.
            return "";
        }
    }

    /**
     * 格式化为带颜色标记的文本
     * @return 格式化后的文本
     */
    public final String format() {
        String sname = "";
        // Bit 1 of flags selects the alternate sender colour.
        final int n = this.flags >> 1 & 0x1;
        if (this.sender != null && !this.sender.equals("")) {
            int color = 7529724; // 0x72E4FC

            if (n == 1) {
                color = 16751513; // 0xFF9B99
            }
            sname = StyledText.makeColored(this.sender + ": ", color);
        }
        String s;
        if (this.getCode() == 109) {
            s = ".\u5bc6.";
        } else {
            s = prefixFor(this.getCode());
        }
        int color2 = 0;
        // Colour of the type tag per code; unlisted codes keep 0.
        switch (this.getCode()) {
            case 't':
                color2 = ORANGE;
                break;
            case 'q':
                color2 = 16185078;
                break;
            case 'x':
                color2 = RED;
                break;
            case 'd':
                color2 = GREEN;
                break;
            case 'g':
                color2 = YELLOW;
                break;
            case 'm':
                color2 = MAGENTA;
                break;
            case 'k':
                color2 = CYAN;
                break;
        }
        s = StyledText.makeColored(s, color2);
        String str = "";
        if (this.body != null && this.body.length() >= 1) {
            str = this.body.substring(1);
        }
        final StringBuffer sbuf = new StringBuffer();
        sbuf.append(s);
        sbuf.append(sname);
        sbuf.append(str);
        return sbuf.toString();
    }

    /**
     * 根据类型代码获取前缀文字
     * @param n 类型代码
     * @return 格式化的前缀
     */
    public static final String prefixFor(final int n) {
        // Codes not listed fall back to the same character as 't'.
        int n2 = 21306;
        switch (n) {
            case 'g':
                n2 = 22269;
                break;
            case 'k':
                n2 = 23458;
                break;
            case 'm':
                n2 = TAG_MI;
                break;
            case 'd':
                n2 = 38431;
                break;
            case 't':
                n2 = 21306;
                break;
            case 'q':
                n2 = 19990;
                break;
            case 'x':
                n2 = 31995;
                break;
        }
        char c = (char)n2;
        // For 'm' the tag is the dot, the tag character and GameCanvas.lastMessage followed by a
        // space, instead of a closing dot.
        if (n == 109) {
            final StringBuffer sbuf = new StringBuffer();
            sbuf.append(".");
            sbuf.append(c);
            sbuf.append(GameCanvas.lastMessage);
            sbuf.append(" ");
            return sbuf.toString();
        }
        final StringBuffer sbuf2 = new StringBuffer();
        sbuf2.append(".");
        sbuf2.append(c);
        sbuf2.append(".");
        return sbuf2.toString();
    }
}
