package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class GameCanvas extends Canvas
        implements Runnable, CommandListener, Listener {
    public static int pageIndex;
    public static int pageIndex2;
    public static int cursorY;
    public static Vector messages = new Vector();

    /* fields */
    public static String serverUrl = "http://203.0.113.60:9090/m/h?";
    private static Command cmdOk;
    private static Command cmdMenu;
    private static int screenState = 0;
    public static int selectedIndex = 0;
    private Form form = null;
    public static long lastTickTime = 0L;
    public static long startTime;
    private static int menuNext = 0;
    public static int[] values;

    public static String statusText2 = "";
    private int chatIndex = 0;

    private boolean autoConnect = true;
    private static boolean serverSwitch = false;
    private static boolean paused2 = false;
    public static int pendingCount = 0;

    public static String pendingText = null;
    private static Graphics screenGraphics;
    private static int frameCounter2 = 0;

    /* ---- Notice display ---- */
    private void showNotice(int i) {
        // Only notice kinds 0 and 1 are handled.
        if (i != 0 && i != 1)
            return;
        pushScreen(MessageBox.createSimple(null, GameUtils.text(535), -1));
        // repaint plus serviceRepaints paints the message box before GameState.reset runs.
        repaint();
        serviceRepaints();

        GameState.reconnect();
        chatIndex = 1;
    }

    /* ---- Screen result handler ---- */
    private void onScreenResult(Screen dlg) {
        if (dlg == null)
            return;
        GameCanvas me = this;
        // The waiting state is cleared for every non-null result, including types other than 75
        // and 76.
        startWaiting(false);

        if (dlg.type == 75) {
            String selected = dlg.getSelection();
            // The choice is recognised by comparing its text with string 54, so the item label and
            // that string must stay identical.
            if (GameUtils.text(54).equals(selected))
                chatIndex = 35;
            else
                chatIndex = 34;
            return;
        }

        if (dlg.type == 76) {
            chatIndex = menuNext;
        }
    }

    private static int cellSize = 10 * 4;

    public final void showTipDialog() {
        if (GameUtils.tipsDisabled)
            return;

        // Bit 0 of promptFlags suppresses the tip, as does promptDisabled.
        if ((GameUtils.serviceFlags & 1) > 0)
            return;

        String items[] = new String[] {
                GameUtils.text(114),
                GameUtils.text(1217),
                GameUtils.text(1218)
        };

        // Two of the three item names are repeated in the label, highlighted in colour 0xffde26.
        String label = StringTables.replaceEach(GameUtils.text(1209), new String[] {
                ColoredText.wrapColor(GameUtils.text(114), 0xffde26),
                ColoredText.wrapColor(GameUtils.text(1217), 0xffde26)
        });

        ListWidget dlg = createDialog((short) 37, label, items, false);
        dlg.setOffset((byte) 0, (byte) -1);
    }

    private void showLoginForm(short type) {
        Object loginTitle = null;
        Object loginServer = null;
        String[] items = GameUtils.serverNames;
        String[] hints = GameUtils.accounts;

        Screen dlg = new ExpandableMenu(0, 0, GameRenderer.screenWidth,
                GameRenderer.screenHeight, items, hints, null);
        dlg.type = (short) 23;
        dlg.setListener(this);
        ((ExpandableMenu) dlg).setOffset((byte) 0, (byte) 1);
        pushScreen(dlg);
    }

    /* ---- RegisterForm action handler ---- */
    private void handleLoginForm(RegisterForm form, int action) {
        // Action 1 cancels back to state 1. Any action other than 0 or 1 is ignored.
        if (action == 1) {
            popCurrentScreen();
            chatIndex = 1;
            return;
        }

        if (action != 0)
            return;
        switch (form.selected) {
            case 0:
                this.form = new Form(GameUtils.text(512));

                TextField tfName = new TextField(
                        "\u8bf7\u8f93\u5165\u60a8\u7684\u4e91\u6e38ID:",
                        form.accountName, 20, TextField.ANY);
                this.form.append(tfName);

                TextField tfPwd = new TextField(
                        "\u8bf7\u8f93\u5165\u4e91\u6e38ID\u7684\u5bc6\u7801:",
                        form.password, 20, TextField.ANY);
                this.form.append(tfPwd);

                this.form.addCommand(cmdOk);
                this.form.addCommand(cmdMenu);
                this.form.setCommandListener(this);
                setDisplay(this.form);
                return;
            case 1:
                this.form = new Form(GameUtils.text(512));

                TextField tf2 = new TextField(
                        "\u8bf7\u8f93\u5165\u60a8\u7684\u4e91\u6e38ID:",
                        form.accountName, 20, TextField.ANY);
                this.form.append(tf2);

                TextField tfPwd2 = new TextField(
                        "\u8bf7\u8f93\u5165\u4e91\u6e38ID\u7684\u5bc6\u7801:",
                        form.password, 20, TextField.ANY);
                this.form.append(tfPwd2);

                this.form.addCommand(cmdOk);
                this.form.addCommand(cmdMenu);
                this.form.setCommandListener(this);
                setDisplay(this.form);
                return;
            case 2: // toggle checkbox
                form.agreed = !form.agreed;
                return;
            case 3:
                DataLoader.userName = form.accountName;
                DataLoader.hintText = form.password;
                GameUtils.rememberMe = form.agreed;
                // An unlocked form falls back to the server list. Only a locked form connects
                // directly to the saved server name.
                if (!form.locked) {
                    showLoginForm((short) 23);
                    return;
                }
                serverSwitch = true;
                byte selIdx = GameUtils.indexOf2(GameUtils.serverNames, GameUtils.currentServer);
                // The name index is also checked against serverHosts, because serverNames may hold
                // more entries than serverHosts. Anything outside that range shows an error
                // instead of building a URL.
                if (selIdx >= 0 && selIdx < GameUtils.serverUrls.length) {
                    GameUtils.connectMode = 2;
                    GameUtils.saveSettings();
                    GameUtils.loadSettings();
                    // The URL is built from the host only, with no path or query. The settings are
                    // saved before it replaces serverUrl.
                    serverUrl = new StringBuffer()
                            .append(GameUtils.serverUrls[selIdx]).toString();
                    popCurrentScreen();
                    chatIndex = 7;
                } else {
                    showMessage(GameUtils.text(328),
                            GameUtils.text(1076), true);
                }
                return;
            case 4: // start login
                DataLoader.userName = form.accountName;
                DataLoader.hintText = form.password;
                GameUtils.rememberMe = form.agreed;
                // paused2 makes the connection attempt happen only once. Later presses go straight
                // to the server list.
                if (!paused2) {
                    // The pause flag is painted (repaint plus serviceRepaints) before tryConnect
                    // blocks, so the screen shows the waiting state during the call.
                    GameRenderer.pauseFlag = true;
                    repaint();
                    serviceRepaints();
                    boolean okConn = connect(false);
                    GameRenderer.pauseFlag = false;
                    // On failure paused2 stays false, so the next press tries to connect again.
                    if (!okConn) {
                        chatIndex = 1;
                        return;
                    }
                    paused2 = true;
                }
                // after connection, show server select
                showLoginForm((short) 23);
                return;
            case 5:
                showNotice(0);
                return;
            case 6:
                GameCanvas me = this;
                me.form = new Form(GameUtils.text(512));
                String[] items2 = new String[] {
                        GameUtils.text(1210),
                        GameUtils.text(1211)
                };
                ChoiceGroup g = new ChoiceGroup("", Choice.EXCLUSIVE, items2, null);
                // The first option is preselected, so the EXCLUSIVE group always has a selection
                // when OK is pressed.
                g.setSelectedIndex(0, true);
                me.form.append(g);

                TextField tf3 = new TextField("\u4e91\u6e38ID",
                        DataLoader.userName, 20, TextField.ANY);
                me.form.append(tf3);

                me.form.addCommand(cmdOk);
                me.form.addCommand(cmdMenu);
                me.form.setCommandListener(me);
                setDisplay(me.form);
                return;
            default:
                return;

        }
    }

    private boolean tryServers() {
        int len = GameUtils.serverAddresses.length;
        int lastIdx = len - 1;
        int curIdx = 0;
        int switchCount = 0;
        // Each gateway URL gets the current query appended and is encoded before sending. A result
        // of -11 flips useAltGateway and retries. Any other negative result shows
        // Strings.errorText and stops. Because switchCount is never reset, the first gateway is
        // tried twice (once per flag state) and each later one once. With 3 gateways that makes 4
        // attempts: 0, 0, 1, 2. The 100 cap only bounds the loop. gatewayUrls must not be empty,
        // or the modulo throws ArithmeticException.
        for (int retry = 0; retry < 100; retry++) {
            curIdx = curIdx % len;
            String addr = GameUtils.serverAddresses[curIdx];
            addr = new StringBuffer().append(addr).append(DataLoader.buildStatusUrl())
                    .toString();
            byte[] encoded = Crypto.download(addr, false);
            int res = DataLoader.countZones(encoded);
            if (res >= 0)
                return true;
            else if (res != -11) {
                showMessage(GameUtils.text(328),
                        GameUtils.statusText, true);
                return false;
            }

            GameUtils.remembered = !GameUtils.remembered;

            // Advancing stops at the last gateway rather than wrapping, so the loop ends with the
            // "no server" message instead of cycling.
            if (++switchCount >= 2) {
                if (curIdx == lastIdx) {
                    break;
                }
                curIdx++;
            }
        }
        showMessage(GameUtils.text(328),
                GameUtils.text(533), true);
        return false;
    }

    private void handleInputAction(ExpandableMenu dlg, int action) {
        if (action == 1) {
            // back
            removeItem(dlg);
            return;
        }
        if (action == 9) {
            // confirm server selection
            String sel = dlg.getSelectedName();
            GameUtils.currentServer = sel;
            byte idx = GameUtils.indexOf2(GameUtils.serverNames, GameUtils.currentServer);
            if (idx >= 0 && idx < GameUtils.serverUrls.length) {
                GameUtils.connectMode = 2;
                GameUtils.saveSettings();
                GameUtils.loadSettings();
                serverUrl = new StringBuffer()
                        .append(GameUtils.serverUrls[idx]).toString();
                chatIndex = 7;
            } else {
                showMessage(GameUtils.text(328),
                        GameUtils.text(1076), true);
            }
            return;
        }
    }

    /* ---- ExpandableMenu action handler ---- */
    private void handleServerAction(ExpandableMenu dlg, int action) {
        if (action == 1) {
            // back
            popCurrentScreen();
            chatIndex = 1;
            return;
        }
        if (action == 0) {
            // server selected
            byte idx = (byte) dlg.getSelectedValue();
            GameUtils.currentLine = idx;
            Grade info = GameUtils.findLine(GameUtils.currentLine);
            // An unknown server id shows an error that includes the id. The dialog stays open so
            // another entry can be picked.
            if (info == null) {
                showMessage(GameUtils.text(328),
                        new StringBuffer().append(GameUtils.text(328)).append(
                                ":").append(
                                GameUtils.currentLine).toString(), true);
                return;
            }
            // In connect mode 1 the existing serverUrl is kept, and the selected server's URL is
            // ignored.
            if (GameUtils.connectMode != 1)
                serverUrl = GameUtils.getServer(GameUtils.indexOf2(GameUtils.serverNames, GameUtils.currentServer));
            GameUtils.saveSettings();
            GameUtils.loadSettings();
            popCurrentScreen();
            chatIndex = 15;
            return;
        }
        if (action == 9) {
            String sel = dlg.getSelectedName();
            // A null selection is ignored, so the menu stays open.
            if (sel == null)
                return;
            GameUtils.currentServer = sel;
            byte idx = GameUtils.indexOf2(GameUtils.serverNames, GameUtils.currentServer);
            if (idx >= 0 && idx < GameUtils.serverUrls.length) {
                GameUtils.connectMode = 2;
                GameUtils.saveSettings();
                GameUtils.loadSettings();
                serverUrl = new StringBuffer()
                        .append(GameUtils.serverUrls[idx]).toString();
                chatIndex = 7;
            } else {
                showMessage(GameUtils.text(328),
                        GameUtils.text(1076), true);
            }
        }
    }
}
