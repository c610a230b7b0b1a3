/*
 * Keeps one lazily created instance that holds a queue of posted list items, each with the time it
 * was enqueued, and paints them each frame as a stack of wrapped rows that grows upward and
 * expires by age. post and postText feed that queue. drawNotices is the per-frame entry point: it
 * prunes and draws the stack, then drives two marquees whose texts come from the public static
 * scrollQueue and fadeQueue. Each marquee is a two-state machine: idle takes the head of its queue
 * and computes an end offset, and active draws at screenWidth minus a growing offset until that
 * offset reaches the end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shows timed notice entries stacked above the bottom of the screen,
 * plus two scrolling marquee lines fed from scrollQueue and fadeQueue.
 */
public final class BannerQueue extends Screen {

    /**
     * Items in posting order, kept index-aligned with timestamps; index 0 is drawn lowest,
     * directly above baseY, and newer entries stack above it.
     */
    private Vector messages = new Vector();
    /**
     * Long posting times in milliseconds, one per entry in messages, so every add or remove must
     * touch both vectors at the same index.
     */
    private Vector timestamps = new Vector();
    /**
     * Bottom edge of the stack in pixels; ensureInstance sets it to screenHeight minus 10.
     */
    private int baseY;
    /**
     * Height of one wrapped line, copied once when the instance is built.
     */
    private int rowHeight = GameUtils.lineHeight;
    private static BannerQueue instance = null;

    // Frame counter; the marquee advances on every other pair of frames
    private static int blinkTick = 0;

    // Marquee state for scrollQueue
    private static int scrollX = 0, scrollEnd = 0;
    /**
     * Text currently in the marquee; it is null while the state is SM_IDLE.
     */
    private static String currentText = null;
    private static final byte SM_IDLE = 0;
    private static final byte SM_SCROLL = 1;
    private static byte state = SM_IDLE;

    // Texts waiting for the marquee
    public static Vector scrollQueue = new Vector();

    // Banner state for fadeQueue
    private static int fadeX = 0, fadeEnd = 0;
    /**
     * Width of fadeLabel, cached so the text is drawn right after the label.
     */
    private static int fadeLabelWidth = 0;
    private static String fadeText = null;
    private static String fadeLabel = null;
    private static final byte FADE_IDLE = 0;
    private static final byte FADE_ACTIVE = 1;
    private static byte fadeState = FADE_IDLE;

    // Texts waiting for the top banner
    public static Vector fadeQueue = new Vector();

    /**
     * Every static entry point calls this before touching instance, so the single instance exists
     * from the first post or draw onward.
     */
    private static void ensureInstance() {
        if (instance == null) {
            instance = new BannerQueue(HudRenderer.screenHeight - 10);
        }
    }

    private BannerQueue(int baseY) {
        super((short) 98);
        this.baseY = baseY;
    }

    /** Adds an entry together with the time it was posted. */
    private final void enqueue(ListItem item) {
        // Null items are dropped before either vector grows, which keeps the two vectors the same
        // length.
        if (item == null) return;
        messages.addElement(item);
        timestamps.addElement(new Long(System.currentTimeMillis()));
    }

    /**
     * Replaces both vectors, so all pending notices are discarded; reset2 relies on this.
     */
    public final void onShow() {
        messages = new Vector();
        timestamps = new Vector();
    }

    /**
     * Drawing goes through the static drawNotices, so paint and the other hooks do nothing.
     */
    public final void paint(Graphics g, int tx, int ty) {}
    public final void onKey(int keyCode, int repeatCount) {}
    public final String getSelection() { return null; }
    public final void onTick() {}

    /** Draws one entry above the already drawn ones and returns its height. */
    private final int drawEntry(Graphics g, int idx, int stackY, boolean noBg) {
        // Wrapped lines are cached in item.segments and reused on later frames; the expiry code
        // clears the cache when the entry leaves the queue.
        ListItem item = (ListItem) messages.elementAt(idx);
        if (item == null) return 0;
        StyledText[] lines;
        if (item.segments != null) {
            lines = item.segments;
        } else {
            item.segments = StyledText.wrap(item.format(), HudRenderer.screenWidth - 2);
            lines = item.segments;
        }
        if (lines == null) return 0;
        int numLines = lines.length;
        int entryHeight = numLines * rowHeight;
        // stackY is the height already taken by entries drawn below, e.g. baseY 310, stackY 25 and
        // two 12-pixel rows give startY 310 - 25 - 24 = 261.
        int startY = baseY - stackY - entryHeight;
        // The clip is reset to the full screen in both branches before text is drawn.
        if (noBg) {
            g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
            g.setColor(5129056);
            g.fillRect(0, startY, HudRenderer.screenWidth, entryHeight);
        } else {
            HudRenderer.drawTiledImage(g, 0, startY, HudRenderer.screenWidth, entryHeight, HudRenderer.arrowImage);
            g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        }
        for (int r = 0; r < numLines; r++) {
            g.setColor(16709814);
            lines[r].draw(g, 0, startY, 0);
            // Icon after the text of the last line
            if (r == numLines - 1 && item.colorCode >= 0 && lines[r].text != null) {
                // The icon goes just past the text, capped so that w + 12 never exceeds the screen
                // width, e.g. width 176 and text width 170 put it at 164.
                int w = GameUtils.smallFont.stringWidth(lines[r].text);
                if (w + 12 > HudRenderer.screenWidth) w = HudRenderer.screenWidth - 12;
                int sx = w;
                // Offsets the icon by half of lineHeight minus 12, e.g. a line height of 16 gives
                // 2.
                int sy = startY + ((GameUtils.lineHeight - 12) >> 1);
                HudRenderer.drawIconFrame(g, item.colorCode, sx, sy);
                g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
            }
            startY += rowHeight;
        }
        return entryHeight;
    }

    /**
     * Draws the notice entries and the marquees. With noBg only one entry is shown,
     * drawn on a plain fill, and the top banner is skipped.
     */
    public static void drawNotices(Graphics g, boolean noBg) {
        ensureInstance();
        BannerQueue banner = instance;
        int maxLines;
        long maxMs;

        int n = banner.messages.size();
        // The checks run in order, so noBg takes priority over both flags. With maxLines 0 the
        // first surviving entry is still drawn, because the break test runs only after an entry
        // has been drawn.
        if (noBg) {
            maxLines = 1;
            maxMs = 1500L;
        } else if (GameState.hasFlag(4194304)) {
            maxLines = 1;
            maxMs = 2000L;
        } else if (GameState.hasFlag(2097152)) {
            maxLines = 0;
            maxMs = 5000L;
        } else {
            maxLines = 3;
            maxMs = 5000L;
        }
        int totalH = 0;

        // Expired entries are only removed from the head of the queue
        boolean checkExpiry = true;
        // n shrinks as head entries expire. i is not advanced after a removal because the next
        // entry slides into slot i.
        for (int i = 0; i < n; ) {
            if (checkExpiry) {
                long age = System.currentTimeMillis() - ((Long) banner.timestamps.elementAt(i)).longValue();
                if (age >= maxMs) {
                    ListItem item = (ListItem) banner.messages.elementAt(i);
                    if (item != null) item.segments = null;
                    banner.messages.removeElementAt(i);
                    banner.timestamps.removeElementAt(i);
                    // With a single row, the next entry's display time starts now
                    if (maxLines == 1 && banner.timestamps.size() > 0) {
                        // Long is immutable, so the head timestamp is replaced instead of edited;
                        // in single-row modes each queued entry therefore gets a full maxMs on
                        // screen after the one before it leaves.
                        banner.timestamps.removeElementAt(0);
                        banner.timestamps.insertElementAt(new Long(System.currentTimeMillis()), 0);
                    }
                    n--;
                    continue;
                }
                // After the first entry that is young enough, later entries are drawn without an
                // age check this frame.
                checkExpiry = false;
            }
            // Each entry is followed by a 1-pixel gap, and totalH becomes the stack offset for the
            // next entry.
            totalH += banner.drawEntry(g, i, totalH, noBg) + 1;
            i++;
            if (i >= maxLines) break;
        }

        if (!noBg) drawFadeBanner(g);

        // A text is taken only on a frame spent in SM_IDLE, and that frame draws nothing, so
        // drawing starts on the next call.
        switch (state) {
            case SM_IDLE: {
                int qs = scrollQueue.size();
                if (qs > 0) {
                    currentText = (String) scrollQueue.elementAt(0);
                    // The text has fully left the left edge when scrollX reaches scrollEnd, e.g.
                    // width 176 and text width 100 give 276, and centerX 88 starts scrollX at 44,
                    // drawing at x 132.
                    scrollEnd = HudRenderer.screenWidth + GameUtils.smallFont.stringWidth(currentText);
                    scrollQueue.removeElementAt(0);
                    scrollX = HudRenderer.centerX >> 1;
                    state = SM_SCROLL;
                }
                break;
            }
            case SM_SCROLL: {
                if (currentText == null) {
                    state = SM_IDLE;
                    break;
                }
                g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                int drawX = HudRenderer.screenWidth - scrollX;
                HudRenderer.drawOutlinedText(g, 6957385, 16645971,
                    currentText, drawX, HudRenderer.centerY - 10, Graphics.TOP | Graphics.LEFT);
                blinkTick++;
                // The test holds on two frames of every four (ticks 4 and 5, then 8 and 9), so the
                // text moves 20 pixels per four frames.
                if ((blinkTick & 0x02) == 0) {
                    scrollX += 10;
                    if (scrollX >= scrollEnd) {
                        // Resetting blinkTick makes the next text start in the same movement
                        // phase.
                        blinkTick = 0;
                        scrollX = 0;
                        currentText = null;
                        scrollEnd = 0;
                        state = SM_IDLE;
                    }
                }
                break;
            }
        }
    }

    /** Scrolls the next fadeQueue text, prefixed with a label, along the top row. */
    public static void drawFadeBanner(Graphics g) {
        // Unlike the marquee, this banner moves 3 pixels on every call and is drawn only when
        // drawNotices runs without noBg.
        switch (fadeState) {
            case FADE_IDLE: {
                int qs = fadeQueue.size();
                if (qs > 0) {
                    fadeText = (String) fadeQueue.elementAt(0);
                    fadeLabel = GameUtils.text(492) + "：";
                    // fadeEnd counts the label and the text width, so the banner ends once
                    // the text has passed.
                    fadeEnd = HudRenderer.screenWidth + GameUtils.smallFont.stringWidth(fadeLabel)
                        + GameUtils.smallFont.stringWidth(fadeText);
                    fadeLabelWidth = GameUtils.smallFont.stringWidth(fadeLabel);
                    fadeQueue.removeElementAt(0);
                    // Starts like the marquee, e.g. centerX 88 gives fadeX 44, so the label first
                    // appears at screenWidth minus 44.
                    fadeX = HudRenderer.centerX >> 1;
                    fadeState = FADE_ACTIVE;
                }
                break;
            }
            case FADE_ACTIVE: {
                if (fadeText == null) {
                    fadeState = FADE_IDLE;
                    break;
                }
                g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                g.setColor(0x46302C);
                // Fills a band one line tall across the top so the moving text is drawn over a
                // solid strip.
                g.fillRect(0, 0, HudRenderer.screenWidth, GameUtils.lineHeight);
                int startX = HudRenderer.screenWidth - fadeX;
                if (fadeLabel != null) {
                    g.setColor(0xFF5A00);
                    g.drawString(fadeLabel, startX, 0, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0xFFAE00);
                g.drawString(fadeText, startX + fadeLabelWidth, 0, Graphics.TOP | Graphics.LEFT);
                fadeX += 3;
                // e.g. width 176 with label and text widths 30 and 120 ends after (326 - 44) / 3,
                // about 94 calls.
                if (fadeX >= fadeEnd) {
                    fadeX = 0;
                    fadeText = null;
                    fadeLabel = null;
                    fadeEnd = 0;
                    fadeState = FADE_IDLE;
                }
                break;
            }
        }
    }

    // While flag 2097152 is set, only items of kind 120 are accepted
    public static void post(ListItem item) {
        if (item == null) return;
        int kind;
        // The kind code is read before the flag test because only kind 120 passes while that flag
        // is set.
        kind = item.getCode();

        if (GameState.hasFlag(2097152)
            && kind != 120) return;

        ensureInstance();
        if (instance != null) {
            instance.enqueue(item);
        }
    }

    /**
     * Builds a ListItem whose text is the character x followed by text; the other constructor
     * arguments are fixed.
     */
    public static void postText(String text) {
        ListItem item = new ListItem(null, 10, 'x' + text, (byte) 0);
        // Unlike post, this skips the flag filter.
        ensureInstance();
        instance.enqueue(item);
    }

    /**
     * Clears the TabBar cache and, only if the instance exists, drops queued notices; the marquee
     * queues and their states are left as they are.
     */
    public static void reset2() {
        TabBar.clearCache();
        if (instance != null) instance.onShow();
    }

}
