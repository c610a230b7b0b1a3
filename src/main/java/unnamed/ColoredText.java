/*
 * Parses inline style markup into plain text plus lists of styled ranges, wraps that text into
 * lines, and draws each line with colored and underlined ranges. The private constructor parses in
 * two passes. The "/c" pass, with "/i" between value and text, fills colorSpans. The "/a" pass,
 * with "/b" as separator, fills lineSpans. Each span is an int[3] of {start, end, value} over the
 * final plain text. splitWrapped wraps that text through GameUtils, cuts both span lists into
 * line-relative pieces with mapSpans, and builds one ColoredText per line; draw then repaints each
 * span's range in its own color inside a narrowed clip.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ColoredText {
    private static int tagLength;
    // public:
    public String text;

    /**
     * Each element is an int[3] {start, end (exclusive), value}; the vector stays null until
     * parseSpans records a span, and every reader checks for null.
     */
    private Vector colorSpans = null;
    private Vector lineSpans = null;


    // 返回最后一个大于1000000的标记值（减去1000000），没有则为-1
    public static int getSpecialValue(ColoredText text) {
        if (text == null || text.lineSpans == null
                || text.text == null) {
            return -1;
        }
        // Spans are scanned in order and each match overwrites the result, so line values 1000005
        // then 1000002 give 2; colorSpans are not consulted.
        int max = -1;
        for (int i = 0; i < text.lineSpans.size(); i++) {
            int[] span;
            if ((span = (int[]) text.lineSpans.elementAt(i)) == null) {
                continue;
            }
            if (span[2] > 1000000) {
                max = span[2] - 1000000;
            }
        }
        return max;
    }


    // 列出标记区段的值与文本
    public static Vector listSpans(ColoredText text, boolean openStyle) {
        Vector vec = new Vector();
        if (text == null || text.lineSpans == null
                || text.text == null) {
            return vec;
        }
        for (int i = 0; i < text.lineSpans.size(); i++) {
            int[] span;
            if ((span = (int[]) text.lineSpans.elementAt(i)) == null)
                continue;
            int start = span[0];
            int end = span[1];
            int value = span[2];
            // openStyle keeps values 4001 to 1000000, otherwise only values up to 4000 are kept,
            // so values above 1000000 are never listed; span {2,5,4001} over "abcdef" yields
            // {"4001","cde"}.
            if (openStyle) {
                if (value <= 4000 || value > 1000000) {
                    continue;
                }
            } else if (value > 4000) {
                continue;
            }
            vec.addElement(new String[]{value + "", text.text.substring(start, end)});
        }
        return vec;
    }


    private ColoredText(String rawText,
                        String colorTagStr, String lineTagStr) {
        // 先解析颜色标记，再解析下划线标记
        rawText = parseSpans(rawText, colorTagStr, lineTagStr);
        // The second pass runs on text already free of color markup, and the color pass measured
        // its offsets with line markup stripped (see visibleLength), so both span lists index the
        // same final string.
        text = parseSpans(rawText, "/a", "/b");
    }


    /**
     * Builds one wrapped line whose spans are already line-relative; splitWrapped assigns
     * lineSpans right after.
     */
    private ColoredText(String text, Vector colorSpans) {
        this.text = text;
        this.colorSpans = colorSpans;
    }


    public static ColoredText of(String rawText) {
        return new ColoredText(rawText, "/c", "/i");
    }


    // 将样式区段映射到各行
    private static final Vector[] mapSpans(String[] tokens, Vector spans) {
        int streamLength = 0, spanStartL = 0, spanEnd = 0, value = 0,
                spanStartIOS = 0, spanEndIOS = 0;
        // Lines with no overlapping span keep a null entry, and a null span list leaves every
        // entry null.
        Vector[] vec = new Vector[tokens.length];
        if (spans == null)
            return vec;

        for (int i = 0; i < tokens.length; i++) {
            int end = streamLength + tokens[i].length();
            for (int j = 0; j < spans.size(); j++) {
                int[] span;
                spanStartL = (span = (int[]) spans.elementAt(j))[0];
                spanEnd = span[1];
                value = span[2];
                if (overlaps(spanStartL, spanEnd, streamLength, end)) {
                    spanStartIOS = spanStartL >= streamLength ? spanStartL : streamLength;
                    spanEndIOS = spanEnd <= end ? spanEnd : end;
                    int[] span2 = {spanStartIOS - streamLength,
                            spanEndIOS - streamLength, value};
                    if (vec[i] == null)
                        vec[i] = new Vector();
                    vec[i].addElement(span2);
                }
            }
            streamLength += tokens[i].length();
        }
        return vec;
    }


    // 按宽度分行
    public static ColoredText[] splitWrapped(String rawText, int textFitWidth) {
        if (rawText == null)
            return null;
        // Wrapping uses the already parsed text, so markup never affects where lines break.
        ColoredText text = ColoredText.of(rawText);
        String lines[] = GameUtils.wrapText(
                text.text, GameUtils.smallFont, textFitWidth);
        Vector[] l1 = mapSpans(lines, text.colorSpans);
        Vector[] l2 = mapSpans(lines, text.lineSpans);
        ColoredText[] ctArray = new ColoredText[lines.length];
        for (int i = 0; i < lines.length; i++) {
            ctArray[i] = new ColoredText(lines[i], l1[i]);
            ctArray[i].lineSpans = l2[i];
        }
        return ctArray;
    }


    // 绘制带样式的文本
    public final void draw(Graphics g, int originX, int originY, int align) {
        int indexClips[] = new int[4];
        int prevColor = g.getColor();
        if (text == null)
            return;
        // Without color spans the text is drawn once with the caller's anchor, and line spans are
        // not painted.
        if (colorSpans != null) {
            indexClips[0] = g.getClipX();
            indexClips[1] = g.getClipY();
            indexClips[2] = g.getClipWidth();
            indexClips[3] = g.getClipHeight();

            // The bits are the MIDP Graphics anchors HCENTER, RIGHT and BOTTOM; they are applied
            // by hand because the styled redraws below need a fixed TOP|LEFT origin to line up.
            if ((align & 0x1) != 0) {
                originX -= (GameUtils.smallFont.stringWidth(text) >> 1);
            }
            if ((align & 0x8) != 0) {
                originX -= GameUtils.smallFont.stringWidth(text);
            }
            if ((align & 0x20) != 0) {
                originY -= GameUtils.lineHeight;
            }

            g.drawString(text, originX, originY,
                    Graphics.TOP | Graphics.LEFT);
            int streamLength = 0 + text.length();
            drawSpans(g, indexClips[0], indexClips[1],
                    indexClips[2], indexClips[3], originX, originY,
                    colorSpans, 0, streamLength, false);
            drawSpans(g, indexClips[0], indexClips[1],
                    indexClips[2], indexClips[3], originX, originY,
                    lineSpans, 0, streamLength, true);
        } else {
            g.drawString(text, originX, originY, align);
        }
        // The caller's color is restored since drawSpans leaves the last span color set.
        g.setColor(prevColor);
    }


    // 绘制样式划线
    private final void drawSpans(Graphics g,
                                 int clipX, int clipY, int clipWidth, int clipHeight,
                                 int originX, int originY,
                                 Vector spans, int start, int end,
                                 boolean lineMode) {
        if (spans == null)
            return;
        // 样式绘制
        int spanLoc = 0, spanEnd = 0, value = 0, spanStartIOS = 0, spanEndIOS = 0, x = 0, width = 0;
        for (int i = 0; i < spans.size(); i++) {
            int[] span;
            value = (span = (int[]) spans.elementAt(i))[2];
            spanLoc = span[0];
            spanEnd = span[1];

            // Each range is painted by narrowing the clip to the span's width and redrawing the
            // whole string in the new color, so only that slice changes; x comes from the pixel
            // width of the text before the span.
            if (overlaps(spanLoc, spanEnd, start, end)) {
                spanStartIOS = spanLoc >= start ? spanLoc : start;
                spanEndIOS = spanEnd <= end ? spanEnd : end;
                x = originX + GameUtils.smallFont.stringWidth(
                        text.substring(start, spanStartIOS));
                width = GameUtils.smallFont.stringWidth(
                        text.substring(spanStartIOS, spanEndIOS));
                // clipRect intersects with the saved clip, which is restored after each span so
                // the next span starts from the full area.
                g.clipRect(x, clipY, width, clipHeight);
                // Line spans are colored by value band: up to 4000, below 1000000, and from
                // 1000000 up.
                if (lineMode) {
                    if (value <= 4000) {
                        g.setColor(0xffff00);
                    } else if (value < 1000000) {
                        g.setColor(0x99ff00);
                    } else {
                        g.setColor(0x33ccff);
                    }
                } else {
                    g.setColor(span[2]);
                }
                g.drawString(text, originX, originY,
                        Graphics.TOP | Graphics.LEFT);
                if (lineMode) {
                    int lineY = originY + GameUtils.smallFont.getHeight() - 2;
                    // The underline is inset one pixel at each end and sits two pixels above the
                    // font's bottom.
                    g.drawLine(x + 1, lineY, x + width - 2, lineY);
                }
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }


    // 解析样式标记
    private String parseSpans(String rawText, String colorTagStr,
                              String lineTagStr) {
        int streamLength = 0;
        StringBuffer sb = new StringBuffer();
        // Null or empty input and a null tag return the input unchanged and record no spans.
        if (colorTagStr == null || rawText == null || rawText.equals("")) {
            return (rawText);
        } else {
            // 按标记切分
            Vector bulkTokens = new Vector();
            int idx = -1, pos = -1;
            int tagLoc = colorTagStr.length();// 2
            // Each pass takes up to two tag-delimited pieces and loops while a tag remains; input
            // with no tag becomes one token. Slashes directly before a tag are trimmed, so "ab//c"
            // with tag "/c" yields the token "ab".
            do {
                if ((pos = rawText.indexOf(colorTagStr)) != -1) {
                    String md = rawText.substring(0, pos);
                    int slashpos = pos;
                    for (; md.endsWith("/"); slashpos--) {
                        md = rawText.substring(0, slashpos - 1);
                    }
                    if (md.length() > 0)
                        bulkTokens.addElement(md);
                    rawText = rawText.substring(pos + tagLoc);
                }
                if ((pos = rawText.indexOf(colorTagStr)) != -1) {
                    String md = rawText.substring(0, pos);
                    int slashpos = pos;
                    for (; md.endsWith("/"); slashpos--) {
                        md = rawText.substring(0, slashpos - 1);
                    }
                    if (md.length() > 0)
                        bulkTokens.addElement(md);
                    rawText = rawText.substring(pos + tagLoc);
                }
            }
            while (rawText.indexOf(colorTagStr) != -1);

            if (rawText.length() > 0)
                bulkTokens.addElement(rawText);

            // 记录样式区段
            for (int i = 0; i < bulkTokens.size(); i++) {
                String sp;
                idx = (sp = (String) bulkTokens.elementAt(i)).indexOf(lineTagStr);
                if (idx == -1) {
                    sb.append(sp);
                    streamLength += visibleLength(sp, colorTagStr);
                    continue;
                }
                Vector spans = null;
                // of() passes the "/c" literal, which selects colorSpans; the "/a" pass goes to
                // lineSpans.
                if (colorTagStr == "/c") {
                    if (colorSpans == null) {
                        colorSpans = new Vector();
                    }
                    spans = colorSpans;
                } else {
                    if (lineSpans == null) {
                        lineSpans = new Vector();
                    }
                    spans = lineSpans;
                }
                // The value separator is skipped by the length of colorTagStr, which matches
                // because every tag used here is two characters.
                String body = sp.substring(idx + tagLoc);
                int spLength = body.length(),
                        realSlen = spLength - countOccurrences(body, "\n");
                // A body made only of newlines records no span and appends no text.
                if (realSlen <= 0)
                    continue;
                int span[] = new int[3];
                // 起始位置
                span[0] = streamLength;
                // 结束位置
                span[1] = streamLength + visibleLength(body, colorTagStr);

                try {
                    // 标记前的十六进制样式值
                    span[2] = Integer.parseInt(sp.substring(0, idx), 16);
                } catch (Exception ignored) {
                    span[2] = 16768550;
                }

                if (spans != null)
                    spans.addElement(span);
                sb.append(body);
                // Offsets count characters other than "\n", both for plain tokens and for styled
                // bodies.
                streamLength = span[1];
            }
            return sb.toString();
        }
    }


    // Length without newlines; in the color pass, line tags are stripped as the later pass will.
    private int visibleLength(String s, String colorTagStr) {
        if (colorTagStr == "/c") {
            // Saving and restoring lineSpans keeps this measuring parse from recording line spans,
            // which the later real "/a" pass records instead.
            Vector saved = lineSpans;
            s = parseSpans(s, "/a", "/b");
            lineSpans = saved;
        }
        return s.length() - countOccurrences(s, "\n");
    }


    // 制造自动标记
    public static String makeTag(int textColor) {
        // For example, 4001 gives "[afa1]".
        String lineTagStr = "[a" + toHex(textColor) + "]";
        return lineTagStr;
    }


    // 任务名标记：聊天输入里插入的任务名（GameCanvas 的任务选单 176），用方括号括起
    public static String toItemTag(String name) {
        return "[" + name + "]";
    }

    // 填充标记方法
    public static String wrapColor(String frame, int fontSize) {
        // The int becomes the span value in hex: wrapColor("ab", 255) gives "/cff/iab/c", which
        // parses to text "ab" with color span {0,2,255}.
        return ("/c" + toHex(fontSize) + "/i"
                + frame + "/c");
    }


    private static final String toHex(int textColor) {
        String hexColor = "";
        try {
            // Negative values come out in two's-complement form, e.g. -1 as "ffffffff".
            hexColor = Integer.toHexString(textColor);
        } catch (Exception ignored) {
        }
        return hexColor;
    }


    private static final int countOccurrences(String newlineStr,
                                              String mac) {
        int startPos = 0, pos = 0, tagLen = mac.length();
        int occurrenceCount = 0;
        // Matches are counted without overlap, because the search resumes after the whole match.
        while ((pos = newlineStr.indexOf(mac, startPos)) != -1) { // 统计出现次数
            startPos = pos + tagLen;
            occurrenceCount++;
        }
        return occurrenceCount;
    }


    private static final boolean overlaps(int spanStart, int spanEnd,
                                          int start, int end) {
        // Ranges are half-open, so ranges that only touch, such as [0,5) and [5,8), do not
        // overlap.
        if (spanEnd <= start || spanStart >= end) {
            return false;
        }
        return true;
    }


    // "/z".length() = 2
    static {
        ColoredText.tagLength = "/z".length();
    }
}
