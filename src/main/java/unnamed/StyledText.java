/*
 * Turns inline color markup "/c<hex>/i<text>/c" into plain text plus a list of {start, end, color}
 * character ranges. It wraps that text into lines, with the ranges moved onto each line. Each line
 * is drawn first in the current color, then once more per range under a narrowed clip in that
 * range's color. makeColored produces the markup that parseMarkup reads back. A styled object is
 * built either by parsing markup through create, or directly from an already plain line and its
 * local ranges through wrap.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class StyledText {

    // Each element is an int[] {start, end, color} over the plain text.
    private Vector colorRanges;
    private static int markerLength = "/z".length();
    public String text;

    public static StyledText[] wrap(java.lang.String string, int width) {
        java.lang.String[] lines;
        Vector[] lineRanges;
        int lineStart;
        int lineIndex;
        int lineEnd;
        if (string == null) {
            return null;
        }
        final StyledText styled = create(string);
        final String text = styled.text;
        final Vector colorRanges = styled.colorRanges;
        lineRanges = new Vector[(lines = GameUtils.wrapText(text, GameUtils.smallFont, width)).length];
        if (colorRanges != null) {
            // lineStart is the running character offset where the current wrapped line begins in
            // the plain text.
            for (lineIndex = (lineStart = 0); lineIndex < lines.length; lineIndex++) {
                lineEnd = lineStart + lines[lineIndex].length();
                for (int i = 0; i < colorRanges.size(); i++) {
                    final int[] range;
                    int rangeEnd;
                    final int rangeStart = (range = (int[])colorRanges.elementAt(i))[0];
                    rangeEnd = range[1];
                    final int rangeColor = range[2];
                    if (overlaps(rangeStart, rangeEnd, lineStart, lineEnd)) {
                        int clippedStart;
                        if (rangeStart < lineStart) {
                            clippedStart = lineStart;
                        } else {
                            clippedStart = rangeStart;
                        }
                        if (rangeEnd > lineEnd) {
                            rangeEnd = lineEnd;
                        }
                        final int localStart = clippedStart - lineStart;
                        final int localEnd = rangeEnd - lineStart;
                        // A line with no overlapping range keeps a null vector, so its StyledText
                        // draws with a single anchored drawString.
                        if (lineRanges[lineIndex] == null) {
                            lineRanges[lineIndex] = new Vector();
                        }
                        lineRanges[lineIndex].addElement(new int[] { localStart, localEnd, rangeColor });
                    }
                }
                lineStart += lines[lineIndex].length();
            }
        }
        final StyledText[] result = new StyledText[lines.length];
        for (int j = 0; j < lines.length; j++) {
            result[j] = new StyledText(lines[j], lineRanges[j]);
        }
        return result;
    }

    /**
     * The color is written as unpadded hex, so 0xFF0000 with "hi" gives "/cff0000/ihi/c".
     * parseMarkup reads it back in base 16.
     */
    public static java.lang.String makeColored(final java.lang.String content, int color) {
        java.lang.String hexString = "";
        try {
            hexString = Integer.toHexString(color);
        }
        catch (Exception ex) {}
        return new StringBuffer().append("/c").append(hexString).append("/i").append(content).append("/c").toString();
    }

    private StyledText(final String text, final Vector colorRanges) {
        this.text = text;
        this.colorRanges = colorRanges;
    }

    /**
     * colorRanges stays null unless some segment carries a color, which sends draw down the
     * single-drawString path.
     */
    private StyledText(final String text) {
        this.text = this.parseMarkup(text);
    }

    public static StyledText create(final String s) {
        return new StyledText(s);
    }

    /**
     * With ranges, the anchor bits are applied by hand: 1 (HCENTER) shifts left by half the text
     * width, 8 (RIGHT) by the full width, and 32 (BOTTOM) shifts up by one line height. Drawing
     * then uses 20 (TOP|LEFT). The caller's color is restored before returning.
     */
    public final void draw(final Graphics graphics, int x, int y, final int anchor) {
        final int color = graphics.getColor();
        if (this.text == null) {
            return;
        }
        if (this.colorRanges != null) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            if ((anchor & 0x1) != 0x0) {
                x -= GameUtils.smallFont.stringWidth(this.text) >> 1;
            }
            if ((anchor & 0x8) != 0x0) {
                x -= GameUtils.smallFont.stringWidth(this.text);
            }
            if ((anchor & 0x20) != 0x0) {
                y -= GameUtils.lineHeight;
            }
            // Base pass in the current color. Each range below overdraws its own span.
            graphics.drawString(this.text, x, y, 20);
            final int textEnd = 0 + this.text.length();
            for (int i = 0; i < this.colorRanges.size(); ++i) {
                final int[] range = (int[])this.colorRanges.elementAt(i);
                final int rangeStart = range[0];
                final int rangeEnd = range[1];
                if (overlaps(rangeStart, rangeEnd, 0, textEnd)) {
                    int clippedStart;
                    if ((clippedStart = rangeStart) < 0) {
                        clippedStart = 0;
                    }
                    int clippedEnd;
                    if ((clippedEnd = rangeEnd) > textEnd) {
                        clippedEnd = textEnd;
                    }
                    // The clip starts at the pixel width of the text before the range and is as
                    // wide as the range's substring. clipRect intersects with the existing clip,
                    // so it never widens it.
                    final int startIndex = clippedStart;
                    // Redraw the text clipped to the colored range.
                    graphics.clipRect(x + GameUtils.smallFont.stringWidth(this.text.substring(0, startIndex)), clipY, GameUtils.smallFont.stringWidth(this.text.substring(startIndex, clippedEnd)), clipHeight);
                    graphics.setColor(range[2]);
                    graphics.drawString(this.text, x, y, 20);
                    // Restoring the saved clip stops the next range from being intersected with
                    // this one.
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
        else {
            graphics.drawString(this.text, x, y, anchor);
        }
        graphics.setColor(color);
    }

    // Markup: "/c<hex color>/i<text>/c"; returns the plain text and fills colorRanges.
    private String parseMarkup(String markup) {
        final StringBuffer buffer = new StringBuffer();
        String rest = markup;
        int position;
        if (markup != null && !rest.equals("")) {
            this.colorRanges = null;
            final Vector<java.lang.String> vector = new Vector<java.lang.String>();
            final String colorMarker = "/c";
            final int colorMarkerLength = colorMarker.length();
            java.lang.String segment;
            // Each pass cuts up to two "/c" markers and keeps the non-empty pieces between them.
            // For "ab/cff/ixy/ccd" this gives "ab" and "ff/ixy", and the leftover "cd" is added
            // after the loop.
            do {
                int index;
                if ((index = rest.indexOf(colorMarker)) != -1) {
                    if ((segment = rest.substring(0, index)).length() > 0) {
                        vector.addElement(segment);
                    }
                    rest = rest.substring(index + colorMarkerLength);
                }
                if ((index = rest.indexOf(colorMarker)) != -1) {
                    if ((segment = rest.substring(0, index)).length() > 0) {
                        vector.addElement(segment);
                    }
                    rest = rest.substring(index + colorMarkerLength);
                }
            } while (rest.indexOf(colorMarker) != -1);
            if (rest.length() > 0) {
                vector.addElement(rest);
            }
            // position counts visible characters, leaving out newlines. For the example above it
            // is 2 when "ff/ixy" is reached, giving the range {2, 4, 255}.
            position = 0;
            for (int i = 0; i < vector.size(); i++) {
                segment = vector.elementAt(i);
                final int separatorIndex;
                // A piece without "/i" is plain text and adds no range.
                if ((separatorIndex = segment.indexOf("/i")) == -1) {
                    buffer.append(segment);
                    position += segment.length() - countOccurrences(segment, "\n");
                }
                else {
                    if (this.colorRanges == null) {
                        this.colorRanges = new Vector();
                    }
                    // colorMarkerLength (2) is used here as the length of "/i". The two markers
                    // have the same length.
                    final String coloredText = segment.substring(separatorIndex + colorMarkerLength);
                    final int visibleLength = coloredText.length() - countOccurrences(coloredText, "\n");
                    // Colored text that is empty, or holds only newlines, adds neither a range nor
                    // text.
                    if (visibleLength > 0) {
                        int[] range;
                        (range = new int[3])[0] = position;
                        range[1] = position + visibleLength;
                        try {
                            range[2] = Integer.parseInt(segment.substring(0, separatorIndex), 16);
                        }
                        catch (Exception ex) {
                            // Hex that cannot be parsed falls back to a fixed default color.
                            range[2] = 16768550;
                        }
                        this.colorRanges.addElement(range);
                        buffer.append(coloredText);
                        position += visibleLength;
                    }
                }
            }
            return buffer.toString();
        }
        // Null or empty input is returned as it is, and colorRanges is left untouched.
        return rest;
    }

    /**
     * Counts non-overlapping matches, since the search resumes after each match, so "aaaa" holds
     * "aa" twice.
     */
    private static int countOccurrences(final String s, final String s2) {
        int count = 0;
        int from = 0;
        final int length = s2.length();
        int index;
        while ((index = s.indexOf(s2, from)) != -1) {
            from = index + length;
            ++count;
        }
        return count;
    }

    /**
     * Intervals are half-open, so touching ranges such as 0..5 and 5..8 do not overlap.
     */
    private static boolean overlaps(final int start, final int end, final int rangeStart, final int rangeEnd) {
        return end > rangeStart && start < rangeEnd;
    }

}
