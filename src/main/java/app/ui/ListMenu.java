/*
 * Draws a scrollable table of StyledText cells with an optional title band or column-header row,
 * and tracks one selected row. The constructor parses the strings and fixes the column count,
 * alignments, column width and how many rows fit; the static factories only choose position and
 * size. handleKey moves the selection with wrap-around and shifts topRow so the selection stays
 * among the visibleRows that paint draws. paint also advances a marquee for an overlong first cell
 * in the selected row. Callers can attach parallel ids, values or data arrays and read the entry
 * at the selected row.
 */
package app.ui;

import java.util.Vector;

import game.GameText;
import game.GameWorld;
import game.HudRenderer;
import game.StyledText;

import javax.microedition.lcdui.Graphics;

public final class ListMenu extends Widget {
    private int textColor = 6310728;
    private int rowColorA = 14409379;
    private int rowColorB = 16709814;
    private int selectedColor = 16764491;
    private int headerColor = 10669412;
    private int borderColor = 6919462;
    /**
     * Despite its name, paint uses this only as the colour of header text.
     */
    private int scrollDelay = 6400;
    private boolean hasScrollbar = false;
    private Vector headers = new Vector();
    private Vector rows = new Vector();
    private int selectedRow;
    private int rowCount;
    private int topRow;
    private int visibleRows;
    private int columnCount;
    private int columnWidth;
    private int rowHeight = GameText.fontHeight;
    /**
     * Holds MIDP anchor values per column: 4 is LEFT and 8 is RIGHT. paint ORs in 0x10 (TOP).
     */
    private int[] columnAlign;
    private int[] ids;
    private int[] values;
    public Object[] data;
    public Object selection = null;
    /**
     * Marquee position in pixels and the paint counter that paces it. Both are reset whenever the
     * selection moves.
     */
    private int marqueeOffset = 0;
    private int marqueeTick = 0;

    public final void setIds(int[] ids) {
        this.ids = ids;
    }

    /**
     * Returns the id at the selected row, or -1 when no ids are set or the array is shorter than
     * the selection. getValue and getData follow the same rule.
     */
    public final int getId() {
        if (this.ids == null) {
            return -1;
        }
        if (this.selectedRow >= 0 && this.selectedRow < this.ids.length) {
            return this.ids[this.selectedRow];
        }
        return -1;
    }

    public final void setValues(int[] values) {
        this.values = values;
    }

    public final int getValue() {
        if (this.values == null) {
            return -1;
        }
        if (this.selectedRow >= 0 && this.selectedRow < this.values.length) {
            return this.values[this.selectedRow];
        }
        return -1;
    }

    public final Object getData() {
        if (this.data == null) {
            return null;
        }
        if (this.selectedRow >= 0 && this.selectedRow < this.data.length) {
            return this.data[this.selectedRow];
        }
        return null;
    }

    private ListMenu(int x, int y, int width, int height, String[] header, String[][] body) {
        super((byte) 16);
        this.setX(x);
        this.setY(y);
        this.width = width;
        this.height = height;
        if (header != null) {
            for (int i = 0; i < header.length; ++i) {
                this.headers.addElement(StyledText.parse(header[i]));
            }
            this.columnCount = header.length;
        }
        if (body != null && body.length > 0) {
            // Column count comes from the first body row, when there is one, so every row must be
            // at least that wide.
            this.columnCount = body[0].length;
            this.rowCount = body.length;
        }
        // Every column starts left-aligned. With three or more columns the last one is
        // right-aligned and drawn against its column's right edge.
        this.columnAlign = new int[this.columnCount];
        for (int i = 0; i < this.columnCount; ++i) {
            this.columnAlign[i] = 4;
        }
        if (this.columnCount >= 3) {
            this.columnAlign[this.columnCount - 1] = 8;
        }
        // Uses rowCount, which stays 0 when body is null or empty, so header-only tables build no
        // rows.
        int i = 0;
        while (i < this.rowCount) {
            StyledText[] row = new StyledText[this.columnCount];
            for (int j = 0; j < this.columnCount; ++j) {
                row[j] = StyledText.parse(body[i][j]);
            }
            this.rows.addElement(row);
            ++i;
        }
        height -= 6;
        if (header != null) {
            height -= 25;
        }
        // Frame margins take 6 pixels and a header takes 25. For example, height 200 with a header
        // and rowHeight 16 fits 169 / 16 = 10 rows, and 15 rows would then need the scrollbar.
        this.visibleRows = height / this.rowHeight;
        if (this.visibleRows > this.rowCount) {
            this.visibleRows = this.rowCount;
        } else if (this.visibleRows < this.rowCount) {
            this.hasScrollbar = true;
        }
        width -= 8;
        if (this.hasScrollbar) {
            width -= 5;
        }
        if (this.columnCount != 0) {
            // The scrollbar takes 5 pixels from the width. For example, width 176 with a scrollbar
            // and 3 columns gives (176 - 8 - 5) / 3 = 54. With no columns, columnWidth stays 0.
            this.columnWidth = width / this.columnCount;
        }
    }

    public static ListMenu createList(int x, int y, int width, int height, String[] header, String[][] body) {
        String title = null;
        ListMenu menu = new ListMenu(x, y, width, height, header, body);
        return menu;
    }

    /**
     * Centres the table by halving the spare screen space on each axis.
     */
    public static ListMenu createCentered(int width, int height, String[] header, String[][] body) {
        return ListMenu.createList(HudRenderer.screenWidth - width >> 1, HudRenderer.screenHeight - height >> 1, width, height, header, body);
    }

    /**
     * A single header makes paint draw a 25-pixel title band instead of a header row.
     */
    public static ListMenu createSingle(String flag, String[][] body) {
        String[] headers = new String[]{flag};
        return ListMenu.createList(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight, headers, body);
    }

    /**
     * Puts each value in its own one-column row. Returns null when values is null.
     */
    public static ListMenu createFromColumn(int width, int height, String[] headers, String[] values) {
        if (values == null) {
            return null;
        }
        String[][] rows = new String[values.length][];
        for (int i = 0; i < values.length; ++i) {
            rows[i] = new String[]{values[i]};
        }
        return ListMenu.createCentered(width, height, headers, rows);
    }

    /**
     * Key 50 moves up and 56 moves down, wrapping at both ends. Keys 53 and 65536 report action 0,
     * and 65537 and 65540 report action 1. altCode is ignored.
     */
    public final void handleKey(int code, int altCode) {
        switch (code) {
            case 50: {
                --this.selectedRow;
                if (this.selectedRow < 0) {
                    this.selectedRow = this.rowCount - 1;
                    // Wrapping to the last row scrolls to the last full page. For example, 15 rows
                    // with 10 visible gives topRow 5.
                    this.topRow = this.rowCount - this.visibleRows;
                    if (this.topRow < 0) {
                        this.topRow = 0;
                    }
                } else if (this.selectedRow < this.topRow) {
                    --this.topRow;
                }
                this.marqueeOffset = 0;
                this.marqueeTick = 0;
                break;
            }
            case 53: 
            case 65536: {
                this.notifyAction(0);
                break;
            }
            case 65537: 
            case 65540: {
                this.notifyAction(1);
                break;
            }
            case 56: {
                ++this.selectedRow;
                if (this.selectedRow >= this.rowCount) {
                    this.selectedRow = 0;
                    this.topRow = 0;
                } else if (this.selectedRow >= this.topRow + this.visibleRows) {
                    ++this.topRow;
                }
                this.marqueeOffset = 0;
                this.marqueeTick = 0;
            }
        }
    }

    public final void paint(Graphics g, int sx, int sy) {
        int x = this.getX();
        int y = this.getY();
        // The down-arrow hint is drawn before the clip and only while rows remain below the
        // selection.
        if (this.hasScrollbar && this.selectedRow < this.rowCount - 1) {
            HudRenderer.drawArrowButton(g, x + (this.width >> 1), y + this.height - 4, 17, 3);
        }
        g.setClip(x, y, this.width, this.height);
        HudRenderer.drawTiledFrame(g, x, y, this.width, this.height, this.rowColorB);
        int left = x + 4;
        int top = y + 3;
        if (this.headers.size() == 1) {
            g.setColor(this.textColor);
            StyledText label = (StyledText)this.headers.elementAt(0);
            if (label != null) {
                HudRenderer.drawPanel(g, label.text, x, y, this.width, 25, 1);
            }
            top = y + 25;
        } else if (this.headers.size() > 1) {
            StyledText string;
            int dx = left;
            g.setColor(this.headerColor);
            g.fillRect(dx, top, this.width - 8, this.rowHeight);
            g.setColor(this.borderColor);
            g.fillRect(dx, top + this.rowHeight, this.width - 8, 2);
            if (this.hasScrollbar) {
                g.fillRect(dx + this.width - 8 - 5, top, 7, this.rowHeight + 2);
            } else {
                g.fillRect(dx + this.width - 8, top, 2, this.rowHeight + 2);
            }
            for (int i = 0; i < this.columnCount; ++i) {
                g.setColor(this.scrollDelay);
                if ((string = (StyledText)this.headers.elementAt(i)) == null) continue;
                if (this.columnAlign[i] == 8) {
                    string.draw(g, dx + this.columnWidth, top, this.columnAlign[i] | 0x10);
                } else {
                    string.draw(g, dx, top, this.columnAlign[i] | 0x10);
                }
                dx += this.columnWidth;
            }
            // Body rows start 25 pixels below the top in both header cases.
            top = y + 25;
        }
        int yy = top;
        int w = this.width - 8;
        if (this.hasScrollbar) {
            w -= 5;
        }
        int row = this.topRow;
        while (row < this.topRow + this.visibleRows && row < this.rowCount) {
            StyledText cell;
            int dx = left;
            // Row colours alternate by row parity, and the selected row overrides them.
            g.setColor((row & 1) == 0 ? this.rowColorA : this.rowColorB);
            if (row == this.selectedRow) {
                g.setColor(this.selectedColor);
            }
            g.fillRect(dx, top, w, this.rowHeight);
            for (int i = 0; i < this.columnCount; ++i) {
                int sw;
                g.setColor(this.textColor);
                if ((cell = this.getCell(row, i)) == null) continue;
                // The marquee applies only to the first cell, only when column 1 is left-aligned
                // and only when that cell's text is wider than the column.
                if (this.columnCount >= 2 && this.columnAlign[1] == 4 && i == 0 && (sw = GameText.font.stringWidth(cell.text)) > this.columnWidth) {
                    g.setClip(dx, top, this.columnWidth, this.rowHeight);
                    if (row == this.selectedRow) {
                        ++this.marqueeTick;
                        // The offset advances 6 pixels every fourth paint. Once it passes the text
                        // width it restarts at minus the column width, so the text enters again
                        // from the right. For example, with width 54 and text 90, the offset goes
                        // 0, 6, …, 90, then -54.
                        if ((this.marqueeTick & 3) == 0) {
                            this.marqueeOffset += 6;
                            if (this.marqueeOffset >= sw) {
                                this.marqueeOffset = -this.columnWidth;
                            }
                        }
                        cell.draw(g, dx - this.marqueeOffset, top, this.columnAlign[i] | 0x10);
                    } else {
                        // Unselected rows cut the text to four characters plus "...". The cut
                        // counts characters, not pixels.
                        String tmp = cell.text;
                        if (cell.text.length() > 4) {
                            tmp = tmp.substring(0, 4) + "...";
                        }
                        g.drawString(tmp, dx, top, 20);
                    }
                    dx += this.columnWidth;
                    // Restores the widget clip that the per-cell clip replaced.
                    g.setClip(x, y, this.width, this.height);
                    continue;
                }
                if (this.columnAlign[i] == 8) {
                    cell.draw(g, dx + this.columnWidth, top, this.columnAlign[i] | 0x10);
                } else {
                    cell.draw(g, dx, top, this.columnAlign[i] | 0x10);
                }
                dx += this.columnWidth;
            }
            top += this.rowHeight;
            ++row;
        }
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        if (this.hasScrollbar) {
            // The bar fills the height from the first body row down to 3 pixels above the bottom,
            // sized by visibleRows out of rowCount at topRow.
            HudRenderer.drawVerticalBar(g, this.getX() + this.width - 4 - 5, yy, 5, this.getY() + this.height - 3 - yy, this.visibleRows, this.rowCount, this.topRow);
        }
    }

    public final void refresh() {
    }

    public final String getTitle() {
        // Returns the first-column text of the selected row, or null when there is no such cell.
        StyledText first = this.getCell(this.selectedRow, 0);
        if (first != null) {
            return first.text;
        }
        return null;
    }

    /**
     * Any row or column outside the stored rows gives null instead of an exception, so callers can
     * pass a selection from an empty table.
     */
    private StyledText getCell(int row, int col) {
        StyledText[] curRow;
        if (this.rows == null) {
            return null;
        }
        if (row < 0 || row >= this.rows.size()) {
            return null;
        }
        if ((curRow = (StyledText[])this.rows.elementAt(row)) == null) {
            return null;
        }
        if (col < 0 || col >= curRow.length) {
            return null;
        }
        return curRow[col];
    }

    public final int getRowCount() {
        if (this.rows == null) {
            return 0;
        }
        return this.rows.size();
    }

    public final int getSelectedRow() {
        return this.selectedRow;
    }

    public final void reset() {
        // Kind 110 clears the mailbox, unpauses and then falls through to System.gc(). Kinds 80
        // and 82–84 only request garbage collection.
        switch (this.kind) {
            case 110: {
                GameWorld.mailbox = null;
                GameWorld.isPaused = false;
            }
            case 80: 
            case 82: 
            case 83: 
            case 84: {
                System.gc();
            }
        }
    }
}
