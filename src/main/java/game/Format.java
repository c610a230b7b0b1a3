/*
 * Turns color markup into plain text plus a list of colored spans, and can split that result into
 * wrapped lines and draw it. parse runs parseMarkup, which strips the marks and records each span
 * as character offsets and a color. wrap then cuts every span at the boundaries of the wrapped
 * lines and rebases it to start at each line. draw paints a line once in the current color, then
 * repaints it in each span's color, clipped to that span's horizontal extent.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Format {
    /**
     * Color given to a span whose prefix before "/i" does not parse as a base-16 integer.
     */
    private static final int DEFAULT_COLOR = 16768550;
    private static final String COLOR_MARK = "/c";
    private static final String TEXT_MARK = "/i";
    private static final String NEWLINE = "\n";
    public String text;
    /**
     * Each element is an int[3] of start offset, exclusive end offset and color; the Vector stays
     * null when the markup is null or empty, or has no part containing "/i".
     */
    private Vector spans;

    private Format(String markup) {
        this.text = parseMarkup(markup);
    }

    private Format(String text, Vector spans) {
        this.text = text;
        this.spans = spans;
    }

    public static Format parse(String markup) {
        return new Format(markup);
    }

    /**
     * Returns null for null markup. For example, a span [3,9) over wrapped lines of lengths 5 and
     * 6 becomes local [3,5) on the first line and [0,4) on the second.
     */
    public static Format[] wrap(String markup, int width) {
        if (markup == null) {
            return null;
        }
        Format parsed = parse(markup);
        String plain = parsed.text;
        Vector allSpans = parsed.spans;
        // Log.wrapText and Log.font are passed the plain text and the width as given.
        String[] lines = Log.wrapText(plain, Log.font, width);
        Vector[] lineSpans = new Vector[lines.length];
        if (allSpans != null) {
            int lineStart = 0;
            for (int line = 0; line < lines.length; line++) {
                int lineEnd = lineStart + lines[line].length();
                for (int n = 0; n < allSpans.size(); n++) {
                    int[] span = (int[]) allSpans.elementAt(n);
                    int start = span[0];
                    int end = span[1];
                    int color = span[2];
                    if (overlaps(start, end, lineStart, lineEnd)) {
                        int from = start >= lineStart ? start : lineStart;
                        int to = end <= lineEnd ? end : lineEnd;
                        int localFrom = from - lineStart;
                        int localTo = to - lineStart;
                        if (lineSpans[line] == null) {
                            lineSpans[line] = new Vector();
                        }
                        lineSpans[line].addElement(new int[]{localFrom, localTo, color});
                    }
                }
                // A line's start is the sum of the lengths of the lines before it, so spans only
                // land on the right characters if these sums match the newline-free offsets that
                // parseMarkup stores.
                lineStart += lines[line].length();
            }
        }
        Format[] result = new Format[lines.length];
        for (int line = 0; line < lines.length; line++) {
            result[line] = new Format(lines[line], lineSpans[line]);
        }
        return result;
    }

    public final void draw(Graphics graphics, int x, int y, int anchor) {
        if (this.text == null) {
            return;
        }
        if (this.spans != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            // The anchor is resolved by hand because each span's clip needs the text's left edge;
            // the 20 below is Graphics.TOP|LEFT.
            if ((anchor & Graphics.HCENTER) != 0) {
                x -= Log.font.stringWidth(this.text) >> 1;
            }
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= Log.font.stringWidth(this.text);
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= Log.ascent;
            }
            graphics.drawString(this.text, x, y, 20);
            int length = 0 + this.text.length();
            for (int n = 0; n < this.spans.size(); n++) {
                int[] span = (int[]) this.spans.elementAt(n);
                int start = span[0];
                int end = span[1];
                if (overlaps(start, end, 0, length)) {
                    int from = start >= 0 ? start : 0;
                    int to = end <= length ? end : length;
                    // redraw the text clipped to the span, in the span's color
                    graphics.clipRect(x + Log.font.stringWidth(this.text.substring(0, from)), clipY, Log.font.stringWidth(this.text.substring(from, to)), clipHeight);
                    graphics.setColor(span[2]);
                    graphics.drawString(this.text, x, y, 20);
                    // The saved clip must be restored because clipRect only narrows the clip;
                    // without this, each later span would be intersected with the previous one.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
            return;
        }
        // Without spans, the text is drawn in one color and the anchor goes straight to
        // drawString.
        graphics.drawString(this.text, x, y, anchor);
    }

    // Parts are separated by "/c"; a part of the form <hex color>/i<text> becomes a colored span.
    // Span offsets do not count line breaks.
    private final String parseMarkup(String markup) {
        StringBuffer buffer = new StringBuffer();
        if (markup == null || markup.equals("")) {
            return markup;
        }
        this.spans = null;
        Vector parts = new Vector();
        int markLength = COLOR_MARK.length();
        // Each pass cuts off up to two marks. For example, "ab/cff0000/ired/c!" yields the parts
        // "ab" and "ff0000/ired", and the remaining "!" is added after the loop; empty pieces
        // between adjacent marks are skipped.
        while (true) {
            int first = markup.indexOf(COLOR_MARK);
            if (first != -1) {
                String part = markup.substring(0, first);
                if (part.length() > 0) {
                    parts.addElement(part);
                }
                markup = markup.substring(first + markLength);
            }
            int second = markup.indexOf(COLOR_MARK);
            if (second != -1) {
                String part = markup.substring(0, second);
                if (part.length() > 0) {
                    parts.addElement(part);
                }
                markup = markup.substring(second + markLength);
            }
            if (markup.indexOf(COLOR_MARK) == -1) {
                break;
            }
        }
        if (markup.length() > 0) {
            parts.addElement(markup);
        }
        int offset = 0;
        for (int n = 0; n < parts.size(); n++) {
            String part = (String) parts.elementAt(n);
            int textMark = part.indexOf(TEXT_MARK);
            if (textMark == -1) {
                buffer.append(part);
                // Offsets skip newline characters, so a part "a\nb" moves the offset by 2, not 3.
                offset += part.length() - countOccurrences(part, NEWLINE);
            } else {
                if (this.spans == null) {
                    this.spans = new Vector();
                }
                // "/i" has the same length as "/c", so markLength also skips the text mark. For
                // "ff0000/ired" at offset 2, this gives the span [2,5) in color 0xff0000.
                String spanText = part.substring(textMark + markLength);
                int spanLength = spanText.length() - countOccurrences(spanText, NEWLINE);
                // A span that is empty once newlines are removed is dropped, together with its
                // text.
                if (spanLength > 0) {
                    int[] span = new int[3];
                    span[0] = offset;
                    span[1] = offset + spanLength;
                    try {
                        span[2] = Integer.parseInt(part.substring(0, textMark), 16);
                    } catch (Exception e) {
                        span[2] = DEFAULT_COLOR;
                    }
                    this.spans.addElement(span);
                    buffer.append(spanText);
                    offset += spanLength;
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Builds markup that parseMarkup reads back as a single span; for example, ("Hi", 0xff) gives
     * "/cff/iHi/c".
     */
    public static String colorTag(String text, int color) {
        String hex = "";
        try {
            hex = Integer.toHexString(color);
        } catch (Exception e) {
        }
        return new StringBuffer().append(COLOR_MARK).append(hex).append(TEXT_MARK).append(text).append(COLOR_MARK).toString();
    }

    /**
     * Counts non-overlapping matches by resuming the search just past each hit; for example, "\n"
     * occurs twice in "a\n\n".
     */
    private static final int countOccurrences(String text, String token) {
        int length = token.length();
        int count = 0;
        int from = 0;
        while (true) {
            int indexOf = text.indexOf(token, from);
            from = indexOf;
            if (indexOf == -1) {
                return count;
            }
            count++;
            from = from + length;
        }
    }

    /**
     * Ranges are half-open, so ranges that only touch do not overlap: [3,5) against [5,8) gives 5
     * > 5, which is false.
     */
    private static final boolean overlaps(int start, int end, int rangeStart, int rangeEnd) {
        return end > rangeStart && start < rangeEnd;
    }
}
