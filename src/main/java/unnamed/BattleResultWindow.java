package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The report of a home battle (reply 105, result 3). show(outcome, verdict) takes the outcome and
 * the verdict GameCanvas worked out for the local player (1 and 2 won, 3 and 4 lost: 1 as the
 * owner, 2 as a visitor or on a draw); the two sides' names and the report text are drawn, the
 * title line green for a win and red for a loss. Any key closes it through the type-15 handler.
 */
public final class BattleResultWindow extends Screen {
    private BattleResult outcome;
    private byte verdict;

    public BattleResultWindow() {
        super((short) 15);
    }

    public final void show(BattleResult outcome, byte verdict) {
        this.outcome = outcome;
        this.verdict = verdict;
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
        if (outcome == null) {
            return;
        }
        g.setFont(GameUtils.smallFont);
        g.setColor(verdict <= 2 ? 65280 : 16711680);
        g.drawString(new StringBuffer().append(outcome.ownerName).append(" - ").append(outcome.visitorName).toString(),
                GameRenderer.screenWidth >> 1, 4, Graphics.TOP | Graphics.HCENTER);
        g.setColor(6310728);
        ColoredText[] lines = ColoredText.splitWrapped(outcome.report, GameRenderer.screenWidth - 12);
        int y = 6 + GameUtils.lineHeight;
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i] != null && lines[i].text != null) {
                g.drawString(lines[i].text, 6, y, Graphics.TOP | Graphics.LEFT);
            }
            y += GameUtils.lineHeight;
        }
    }

    public final void onShow() {
    }

    public final String getSelection() {
        return null;
    }
}
