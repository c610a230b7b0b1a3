package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A page of named values that reply 44 fills while it is on top (GameCanvas.handleMessage: the
 * int array of the reply goes to setStats, value i beside label i). Any key closes it through
 * the type-15 handler (5 / left soft key = action 0, right soft key = action 1).
 */
public final class StatsWindow extends Screen {
    private String title;
    private String[] labels;
    private int[] values;

    public StatsWindow(String title, String[] labels) {
        super((short) 15);
        this.title = title;
        this.labels = labels == null ? new String[0] : labels;
    }

    /** Values of reply 44, in label order; missing values show as "--". */
    public final void setStats(int[] values) {
        this.values = values;
    }

    public final void onTick() {
    }

    public final void onKey(int keyCode, int state) {
        if (keyCode == 53 || keyCode == 65536) {
            fireAction(0);
        } else if (keyCode == 65537) {
            fireAction(1);
        }
    }

    public final void paint(Graphics g, int w, int h) {
        GameRenderer.drawPanelFrame(g, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, 16708034);
        g.setFont(GameUtils.smallFont);
        g.setColor(5253155);
        int y = 4;
        if (title != null) {
            g.drawString(title, GameRenderer.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += GameUtils.lineHeight + 2;
        }
        g.setColor(6310728);
        for (int i = 0; i < labels.length; i++) {
            String value = values != null && i < values.length ? String.valueOf(values[i]) : "--";
            g.drawString(new StringBuffer().append(labels[i]).append(": ").append(value).toString(), 6, y, Graphics.TOP | Graphics.LEFT);
            y += GameUtils.lineHeight;
        }
    }

    public final void onShow() {
    }

    public final String getSelection() {
        return null;
    }
}
