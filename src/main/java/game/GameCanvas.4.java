/*
 * Runs the game on a MIDP canvas. A background thread loads text and soft-key commands, then
 * drives a state machine at about 20 frames a second through handleStageEvent, which receives
 * enter (1), update (2), exit (3) and paint (4) events. Key presses, pointer taps and soft-key
 * commands all become one integer code in shared static fields, which the loop reads and clears
 * once per frame. A stack of widget layers is painted over the stage, with a modal dialog, message
 * banner and soft-key labels on top. Helpers build the login and server forms, list windows for
 * pending requests and inventory items, and send server requests.
 */
package game;

import app.ui.ListWindow;
import app.ui.MenuPanel;
import app.ui.MessageBanner;
import app.ui.Widget;
import app.ui.WidgetListener;
import battle.BattleScene;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import mi.MainMidlet;

/**
 * Main game canvas: rendering, input, soft-key commands, menus and the main loop.
 */
public final class GameCanvas extends Canvas implements WidgetListener, Runnable, CommandListener {

    // =========================================================================
    //  Static Fields -- Global Config & Resources
    // =========================================================================
    /** Server URL prefix */
    public static String serverUrl = "http://203.0.113.1:9090/m/h?";
    /** Left soft key command reference */
    private static Command leftCommand = null;
    /** Right (menu) soft key command reference */
    private static Command menuCommand = null;
    /** Left soft key display type */
    private static byte leftCmdType = -1;
    /** Right soft key display type */
    private static byte battleMode = -1;

    private static Command okCommand;

    private static Command cancelCommand;

    private static Command cancelCommand2;

    private static Command backCommand;

    private static Command nextCommand;

    private static Command prevCommand;

    private static Command exitCommand;

    private static Command helpCommand;

    /**
     * The input code waiting for the next frame. run() reads it and resets it to 0 once per frame,
     * so a second press within the same frame overwrites the first. Soft commands store 65536 plus
     * their command code here.
     */
    private static int keyRepeatCount = 0;

    /**
     * The code of the key or pointer cell currently held down. Releasing the key or pointer clears
     * it to 0, and a completed chord also clears it.
     */
    private static int frameCount = 0;

    /**
     * Set when star (42) or 1 (49) is pressed with no chord pending: it holds that key code
     * shifted left by 8 bits, to be ORed into the next key code.
     */
    private static int chordPrefix = 0;

    /**
     * The time the chord prefix was armed. The following key joins the chord only if it arrives
     * within 3000 ms of this time.
     */
    private static long lastTime = 0L;

    /**
     * The current stage of the state machine. The low byte of a stage handler's return value
     * selects it, and the value 99 ends the main loop.
     */
    private static int screenState = 0;

    public static int focusIndex = 0;

    /**
     * Keeps the form most recently built by createServerForm.
     */
    private Form form = null;

    public static long lastActionTime = 0L;

    /**
     * While true, paint draws the modal dialog and returns early, so the banner and soft-key
     * labels are not drawn.
     */
    private static boolean busy;

    private static boolean dialogReady = false;

    private static int dialogResult = -1;

    private Image backgroundImage = null;

    private int lineHeight;

    /**
     * The Graphics object passed to the current paint call. Other drawing code can use it through
     * this field.
     */
    private Graphics graphics;

    private static int cachedHeight = 0;
    /** First-run flag (true = initial load) */
    private static boolean firstRun = true;
    /** Exit action code (1, 2 and 3 open a page before the MIDlet is destroyed) */
    private static byte endState = 0;

    public static Battle battle = null;

    /**
     * When this is non-null, the message banner is drawn with its dark theme.
     */
    private static BattleScene battleView = null;

    /**
     * The layer stack of widgets. Index 0 is painted first and the top element receives the
     * soft-key labels.
     */
    private Stack commandStack = new Stack();

    private Form createServerForm() {
        // Builds the server-choice form. With no server list it shows a plain message. Otherwise
        // it shows a single-choice list whose labels carry a tag by server level: below 30 uses
        // text 1018, below 100 uses text 1019, and anything higher uses text 1020. For example,
        // level 45 gets the text 1019 tag.
        this.form = new Form(GameText.getText(687));
        if (GameText.serverList == null || GameText.serverList.length < 1) {
            this.form.append(new StringBuffer().append(GameText.getText(689)).append(GameText.getText(688)).toString());
        } else {
            ChoiceGroup cg = new ChoiceGroup(new StringBuffer().append(GameText.getText(688)).append(":").toString(), 1);
            for (int i = 0; i < GameText.serverList.length; ++i) {
                String serverLabel = GameText.serverList[i][0];
                String statusTag;
                if (GameText.serverLevels[i] < 30) {
                    statusTag = new StringBuffer().append(serverLabel).append("[").append(GameText.getText(1018)).append("]").toString();
                } else if (GameText.serverLevels[i] < 100) {
                    statusTag = new StringBuffer().append(serverLabel).append("[").append(GameText.getText(1019)).append("]").toString();
                } else {
                    statusTag = new StringBuffer().append(serverLabel).append("[").append(GameText.getText(1020)).append("]").toString();
                }
                cg.append(statusTag, null);
            }
            // An out-of-range saved index is reset to 0 before selection, because setSelectedIndex
            // would fail on an index the group does not contain.
            if (GameText.serverIndex < 0 || GameText.serverIndex >= GameText.serverList.length) {
                GameText.serverIndex = 0;
            }
            if (GameText.serverIndex >= cg.size()) {
                GameText.serverIndex = 0;
            }
            cg.setSelectedIndex(GameText.serverIndex, true);
            this.form.append(cg);
        }
        return this.form;
    }

    private static Form createLoginForm(Form parent) {
        // Builds the login form: name and password fields (at most 20 characters, no input
        // constraint), an exclusive region choice, and two single-entry checkbox groups that
        // reflect flagA and flagB.
        Form form = new Form(GameText.getText(681));
        form.append(new TextField(new StringBuffer().append(GameText.getText(682)).append("\uff1a").toString(), GameContext.loginName, 20, 0));
        form.append(new TextField(new StringBuffer().append(GameText.getText(683)).append("\uff1a").toString(), GameContext.loginPassword, 20, 0));
        ChoiceGroup cg = new ChoiceGroup(new StringBuffer().append(GameText.getText(684)).append(":").toString(), 1);
        for (int i = 0; i < GameText.regionNames.length; ++i) {
            cg.append(GameText.regionNames[i], null);
        }
        // The saved region index is clamped to 0 when it lies outside the region list, so the
        // selection call gets a valid entry.
        if (GameText.regionIndex < 0 || GameText.regionIndex >= GameText.regionNames.length) {
            GameText.regionIndex = 0;
        }
        cg.setSelectedIndex(GameText.regionIndex, true);
        form.append(cg);
        // ChoiceGroup for flag A checkbox
        ChoiceGroup cgFlagA = new ChoiceGroup(new StringBuffer().append(GameText.getText(685)).append("\uff1a").toString(), 2);
        cgFlagA.append(" ", null);
        cgFlagA.setSelectedIndex(0, GameText.flagA);
        form.append(cgFlagA);
        // ChoiceGroup for flag B checkbox
        ChoiceGroup cgFlagB = new ChoiceGroup(GameText.getText(686), 2);
        cgFlagB.append(" ", null);
        cgFlagB.setSelectedIndex(0, GameText.flagB);
        form.append(cgFlagB);
        return form;
    }

    private static void processRequest(Action action) {
        if (action == null) {
            GameText.log("acceptReqControl, c is null");
            return;
        }
        // Type 37 becomes a join operation and type 38 a move operation. Each is queued for
        // sending, clears lastActionTime, and leaves reqList. Other types stay in the list
        // untouched.
        switch (action.type) {
            case 37: {
                Action newAction = Action.newJoinOp(action.targetID, action.modelID);
                Action.queue.addElement(newAction);
                GameCanvas.lastActionTime = 0L;
                Action.reqList.removeElement(action);
                break;
            }
            case 38: {
                Action newAction2 = Action.newMoveOp(action.targetID, action.modelID);
                Action.queue.addElement(newAction2);
                GameCanvas.lastActionTime = 0L;
                Action.reqList.removeElement(action);
                break;
            }
        }
    }

    private void processPendingRequests() {
        // Runs only once per raised requestPending flag, and clears the flag before doing any
        // work.
        if (!GameContext.requestPending) {
            return;
        }
        GameContext.requestPending = false;
        boolean sessionActive = Session.current != null;
        
        if (Action.reqList.size() == 0) {
            return;
        }
        
        // Auto-accept or notify for each pending request, newest first
        for (int i = Action.reqList.size() - 1; i >= 0; --i) {
            Action reqAction = (Action)Action.reqList.elementAt(i);
            if (reqAction == null) continue;
            MenuItem member3 = GameContext.getModel(reqAction.modelID);
            if (member3 == null) continue;
            switch (reqAction.type) {
                case 37: {
                    // Type 37 with flag 16384 is accepted automatically and the method returns at
                    // once, which leaves older requests for a later pass. Type 38 with flag 2048
                    // instead continues the loop.
                    if (GameContext.hasPlayerFlag(16384)) {
                        processRequest(reqAction);
                        MessageBanner.postInfo(new StringBuffer().append(GameText.getText(706)).append(member3.name).append(GameText.getText(707)).toString());
                        return;
                    }
                    if (GameContext.hasPlayerFlag(32768)) {
                        this.showMailAttachments(member3.name, GameText.getText(705));
                        break;
                    }
                    if (sessionActive) {
                        this.showMailAttachments(member3.name, GameText.getText(710));
                        break;
                    }
                    break;
                }
                case 38: {
                    if (GameContext.hasPlayerFlag(2048)) {
                        processRequest(reqAction);
                        MessageBanner.postInfo(new StringBuffer().append(GameText.getText(708)).append(member3.name).append(GameText.getText(709)).toString());
                        break;
                    }
                    if (GameContext.hasPlayerFlag(4096)) {
                        this.showMailAttachments(member3.name, GameText.getText(705));
                        break;
                    }
                    if (sessionActive) {
                        this.showMailAttachments(member3.name, GameText.getText(710));
                        break;
                    }
                    break;
                }
            }
        }
        // For requests still waiting: nothing happens if the request dialog (kind 70) is already
        // on top. An open request list (kind 69) is rebuilt. Any other top layer gets a banner
        // notice, and an empty stack gets the kind 70 option dialog.
        if (Action.reqList.size() == 0) {
            return;
        }
        Widget topPanel = peekLayer();
        if (topPanel != null) {
            if (topPanel.kind == 70) {
                return;
            }
            if (topPanel.kind == 69) {
                removeLayer(topPanel);
                this.showControlList();
            } else {
                MessageBanner.postInfo(GameText.getText(711));
            }
        } else {
            ListWindow dialog = this.showOptionDialog((byte)70, GameText.getText(716), GameText.options, false);
            dialog.setLightTheme();
            dialog.overlay = false;
        }
    }

    private void showControlList() {
        // Builds two parallel lists. Entry 0 is a header with a null action, so a chosen index
        // maps directly into actionObjs. Requests with no action or no known model are left out.
        // Types other than 37 and 38 get an empty label but are still listed.
        Vector labelsVec = new Vector();
        Vector actionsVec = new Vector();
        labelsVec.addElement(GameText.getText(203));
        actionsVec.addElement(null);
        for (int i = 0; i < Action.reqList.size(); ++i) {
            Action action = (Action)Action.reqList.elementAt(i);
            String label = null;
            if (action == null) {
                GameText.log("getReqControlStr, c is null");
                label = null;
            } else {
                MenuItem member = GameContext.getModel(action.modelID);
                if (member == null) {
                    label = null;
                } else {
                    String styledName = Format.colorText(member.name, 16711680);
                    label = "";
                    switch (action.type) {
                        case 37: {
                            label = new StringBuffer().append(styledName).append(GameText.getText(713)).toString();
                            break;
                        }
                        case 38: {
                            label = new StringBuffer().append(styledName).append(GameText.getText(714)).toString();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            if (label != null) {
                labelsVec.addElement(label);
                actionsVec.addElement(action);
            }
        }
        // Only the header is left, so an information page is shown in place of an empty list.
        if (labelsVec.size() == 1) {
            this.openPage(GameText.getText(386), GameText.getText(715), true);
            return;
        }
        String[] items = new String[labelsVec.size()];
        labelsVec.copyInto(items);
        Action[] actionObjs = new Action[labelsVec.size()];
        actionsVec.copyInto(actionObjs);
        ListWindow listWindow = new ListWindow(items);
        listWindow.kind = 69;
        listWindow.setLightTheme();
        listWindow.overlay = false;
        listWindow.setObjects(actionObjs);
        listWindow.setNavigation((byte)0, (byte)1);
        listWindow.setListener(this);
        pushLayer(listWindow);
    }

    public static void submitValues(int[] values) {
        // Encodes the values as an item request, sends it, and switches the dialog mode to 81.
        String formData = GameContext.buildItemRequest(values);
        GameContext.sendRequest(formData);
        setDialogMode(81);
    }

    public final void chooseServer(short serverIndex) {
        // Resets state and records the chosen index before the request is built and sent. It then
        // switches the dialog mode to 80.
        resetState();
        GameContext.lastPlayerIndex = serverIndex;
        String serverData = GameContext.buildServerRequest(serverIndex);
        GameContext.sendRequest(serverData);
        setDialogMode(80);
    }

    public final void paint(Graphics g) {
        // Skip rendering during first-run loading
        if (GameCanvas.firstRun) {
            return;
        }
        graphics = g;
        if (this.graphics.getFont() != GameText.font) {
            this.graphics.setFont(GameText.font);
        }
        // Dispatch paint event (state 4) to current stage handler
        this.handleStageEvent(GameCanvas.screenState, 4, 0);

        // Paint current widget or layer stack
        Widget topPanel = peekLayer();
        // A visible top layer causes every layer in the stack to be painted, from bottom to top. A
        // hidden top layer is painted alone.
        if (topPanel != null) {
            if (topPanel.isVisible()) {
                Graphics g1 = this.graphics;
                Stack stack = this.commandStack;
                int size = this.commandStack.size();
                for (int i = 0; i < size; ++i) {
                    Widget widget = (Widget)stack.elementAt(i);
                    if (widget != null) {
                        widget.paint(g1, 0, 0);
                    }
                }
            } else {
                topPanel.paint(this.graphics, 0, 0);
            }
        }

        // Paint modal dialog overlay on top
        if (GameCanvas.busy) {
            paintDialog(this.graphics);
            // A positive dialog result yields the thread after drawing, so that other threads can
            // run.
            if (GameCanvas.dialogResult > 0) {
                Thread.yield();
            }
            return;
        }

        // Paint message banner
        boolean isBlackTheme = GameCanvas.battleView != null;
        MessageBanner.drawMessages(this.graphics, isBlackTheme);

        // Draw soft key labels
        this.graphics.setClip(0, 0, AnimRenderer.screenWidth, AnimRenderer.screenHeight);
        // The top layer's own soft keys take priority. Without a layer, the canvas-level key types
        // are drawn, except in stage 1.
        if (topPanel != null) {
            AnimRenderer.drawSoftKeys(this.graphics, topPanel.upKey, topPanel.downKey);
        } else if (GameCanvas.screenState != 1) {
            AnimRenderer.drawSoftKeys(this.graphics, GameCanvas.leftCmdType, GameCanvas.battleMode);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Codes -6 and -7 run the left or right soft command at once. The command's code is then
        // copied into frameCount as the held key.
        if (keyCode == -6) {
            if (leftCommand != null) {
                this.commandAction(leftCommand, this);
                GameCanvas.frameCount = GameCanvas.keyRepeatCount;
            }
            return;
        }
        if (keyCode == -7) {
            if (menuCommand != null) {
                this.commandAction(menuCommand, this);
                GameCanvas.frameCount = GameCanvas.keyRepeatCount;
            }
            return;
        }
        // The game action is taken before the raw code is remapped. Some raw codes are translated
        // to keypad digit, star or pound codes. The game actions UP, RIGHT, FIRE, LEFT and DOWN
        // then override the result with keypad 2, 6, 5, 4 and 8.
        int keyCode2 = this.getGameAction(keyCode);
        switch (keyCode) {
            case 116: {
                keyCode = 50;
                break;
            }
            case 121: {
                keyCode = 51;
                break;
            }
            case 102: {
                keyCode = 52;
                break;
            }
            case 103: {
                keyCode = 53;
                break;
            }
            case 104: {
                keyCode = 54;
                break;
            }
            case 98: {
                keyCode = 56;
                break;
            }
            case 118: {
                keyCode = 55;
                break;
            }
            case 106: {
                keyCode = 35;
                break;
            }
            case 117: {
                keyCode = 42;
                break;
            }
            case 110: {
                keyCode = 57;
                break;
            }
            case 109: {
                keyCode = 48;
                break;
            }
            case 114: {
                keyCode = 49;
                break;
            }
        }
        switch (keyCode2) {
            case 1: {
                keyCode = 50;
                break;
            }
            case 5: {
                keyCode = 54;
                break;
            }
            case 8: {
                keyCode = 53;
                break;
            }
            case 2: {
                keyCode = 52;
                break;
            }
            case 6: {
                keyCode = 56;
                break;
            }
        }
        GameCanvas.keyRepeatCount = keyCode;
        GameCanvas.frameCount = keyCode;
        // Chord handling. Pressing star arms a prefix of 42 shifted left by 8, which is 10752.
        // Pressing 2 (50) within 3 s then delivers 10752 OR 50, which is 10802. A later key always
        // disarms the prefix, even when it arrives too late to join the chord.
        if (GameCanvas.chordPrefix == 0) {
            if (GameCanvas.keyRepeatCount == 42 || GameCanvas.keyRepeatCount == 49) {
                GameCanvas.chordPrefix = GameCanvas.keyRepeatCount << 8;
                GameCanvas.lastTime = System.currentTimeMillis();
            }
        } else {
            if (System.currentTimeMillis() - GameCanvas.lastTime < 3000L) {
                GameCanvas.keyRepeatCount |= GameCanvas.chordPrefix;
                GameCanvas.lastTime = 0L;
                GameCanvas.frameCount = 0;
            }
            GameCanvas.chordPrefix = 0;
        }
    }

    protected final void keyReleased(int n) {
        GameCanvas.frameCount = 0;
    }

    /**
     * Map pointer coordinates to a logical key code.
     * Soft key bar reserves bottom 15px for command keys.
     * The screen is divided into a 3x3 grid mapping to keypad codes.
     * @param n2 pointer x coordinate
     * @param n3 pointer y coordinate
     * @return logical key code, or 0 if no mapping
     */
    private static int keyAt(int n2, int n3) {
        // Check if pointer is in soft key command bar (bottom 15px)
        if (n3 >= AnimRenderer.screenHeight - 15) {
            // The bottom 15 pixels act as the soft-key bar: the left half through centerX gives -6
            // and the right half gives -7. This check comes before the grid, so it takes over part
            // of the bottom grid row.
            if (n2 >= 0 && n2 <= AnimRenderer.centerX) {
                // Left command key
                return -6;
            }
            // Right command key (menu)
            return -7;
        }
        // Divide screen into 3x3 grid
        int n4 = AnimRenderer.screenWidth / 3;
        int n5 = AnimRenderer.screenHeight / 3;
        int n6 = n2 / n4;
        int n7 = n3 / n5;
        // Map grid position to keypad code
        int n8 = n6 + n7 * 3;
        switch (n8) {
            case 0: {
                return 49;
            }
            case 1: {
                return 50;
            }
            case 2: {
                return 51;
            }
            case 3: {
                return 52;
            }
            case 4: {
                return 53;
            }
            case 5: {
                return 54;
            }
            case 6: {
                return 42;
            }
            case 7: {
                return 56;
            }
            case 8: {
                return 35;
            }
        }
        return 0;
    }

    protected final void pointerPressed(int n2, int n3) {
        int n4;
        // A tap is treated exactly like a key press of its mapped code. Taps that map to 0 are
        // ignored.
        if ((n4 = GameCanvas.keyAt(n2, n3)) != 0) {
            this.keyPressed(n4);
        }
    }

    protected final void pointerReleased(int n, int n2) {
        GameCanvas.frameCount = 0;
    }

    protected final void pointerDragged(int n, int n2) {
        int n3;
        // Dragging only updates the held-key code. It creates no new press.
        GameCanvas.frameCount = ((n3 = GameCanvas.keyAt(n, n2)));
    }

    /**
     * Set left/right soft key commands on this canvas.
     * @param leftCmd left command
     * @param rightCmd right command
     * @param updateType true to update soft key type codes
     */
    private void setCommands(Command leftCmd, Command rightCmd, boolean updateType) {
        // Clears the previous commands first. When updateType is true, it stores each command's
        // code for drawSoftKeys, with -1 standing for no command.
        clearCommands(updateType);
        leftCommand = leftCmd;
        menuCommand = rightCmd;
        if (updateType) {
            leftCmdType = commandCode(leftCommand);
            battleMode = commandCode(menuCommand);
        }
    }

    /** Command code to Command object mapping. */
    private static Command getCommand(byte cmdCode) {
        // The inverse of commandCode: codes 0 to 6 map to the same commands that commandCode maps
        // back to those codes. Any other code gives null.
        switch (cmdCode) {
            case 0: {
                return okCommand;
            }
            case 1: {
                return backCommand;
            }
            case 2: {
                return nextCommand;
            }
            case 3: {
                return cancelCommand;
            }
            case 4: {
                return cancelCommand2;
            }
            case 5: {
                return prevCommand;
            }
            case 6: {
                return helpCommand;
            }
        }
        return null;
    }

    /** Command object to command code mapping. */
    private static byte commandCode(Command cmd) {
        if (cmd == null) {
            return -1;
        }
        if (cmd == okCommand) {
            return 0;
        }
        if (cmd == cancelCommand) {
            return 3;
        }
        if (cmd == cancelCommand2) {
            return 4;
        }
        if (cmd == backCommand) {
            return 1;
        }
        if (cmd == nextCommand) {
            return 2;
        }
        if (cmd == prevCommand) {
            return 5;
        }
        if (cmd == helpCommand) {
            return 6;
        }
        return -1;
    }

    /**
     * Remove all soft key commands from the display.
     * @param clearTypes true to also reset soft key type codes
     */
    private void clearCommands(boolean clearTypes) {
        this.removeCommand(okCommand);
        this.removeCommand(cancelCommand2);
        this.removeCommand(cancelCommand);
        this.removeCommand(backCommand);
        this.removeCommand(nextCommand);
        this.removeCommand(prevCommand);
        GameCanvas.leftCommand = null;
        GameCanvas.menuCommand = null;
        if (clearTypes) {
            GameCanvas.leftCmdType = -1;
            GameCanvas.battleMode = -1;
        }
    }

    public final void commandAction(Command soft, Displayable displayable) {
        // Each soft command posts 65536 plus its commandCode, for example 65537 for back. The main
        // loop can therefore tell soft commands from keypad codes. Exit posts 65546.
        if (soft == okCommand) {
            GameCanvas.keyRepeatCount = 65536;
            return;
        }
        if (soft == cancelCommand2) {
            GameCanvas.keyRepeatCount = 65540;
            return;
        }
        if (soft == cancelCommand) {
            GameCanvas.keyRepeatCount = 65539;
            return;
        }
        if (soft == helpCommand) {
            GameCanvas.keyRepeatCount = 65542;
            return;
        }
        if (soft == backCommand) {
            GameCanvas.keyRepeatCount = 65537;
            return;
        }
        if (soft == nextCommand) {
            GameCanvas.keyRepeatCount = 65538;
            return;
        }
        if (soft == prevCommand) {
            GameCanvas.keyRepeatCount = 65541;
            return;
        }
        if (soft == exitCommand) {
            GameCanvas.keyRepeatCount = 65546;
            return;
        }
        GameText.log(new StringBuffer().append("commandAction: UNKNOWN:").append(soft.getLabel()).toString());
    }

    public final void run() {
        this.repaint();
        this.serviceRepaints();
        // Loads the string table and texts, and creates every soft command, before the first stage
        // is entered. firstRun is cleared only after this, so paint does not draw with missing
        // texts.
        TextResources.cachedStrings = TextResources.loadStringTable("/common/t3");
        GameText.loadAll();
        GameCanvas.okCommand = new Command(GameText.getText(884), 4, 1);
        GameCanvas.cancelCommand = new Command(GameText.getText(885), 4, 1);
        GameCanvas.cancelCommand2 = new Command(GameText.getText(886), 3, 1);
        GameCanvas.backCommand = new Command(GameText.getText(887), 2, 1);
        GameCanvas.nextCommand = new Command(GameText.getText(888), 4, 1);
        GameCanvas.prevCommand = new Command(GameText.getText(889), 4, 1);
        GameCanvas.exitCommand = new Command(GameText.getText(890), 2, 2);
        GameCanvas.helpCommand = new Command(GameText.getText(891), 2, 2);
        this.handleStageEvent(GameCanvas.screenState, 1, 0);
        GameCanvas.firstRun = false;
        try {
            while (GameCanvas.screenState != 99) {
                long frameStart = System.currentTimeMillis();
                int keyInput = GameCanvas.keyRepeatCount;
                GameCanvas.keyRepeatCount = 0;
                // The update handler's result encodes the next stage in its low byte and an entry
                // argument in bits 8 to 15. For example, 0x0305 exits the current stage, enters
                // stage 5, and passes 3 to its enter handler. A result of 0 or the same stage
                // keeps the current one.
                int nextState = this.handleStageEvent(GameCanvas.screenState, 2, keyInput);
                if (nextState != 0 && nextState != GameCanvas.screenState) {
                    this.handleStageEvent(GameCanvas.screenState, 3, 0);
                    GameCanvas.screenState = (nextState & 255);
                    this.handleStageEvent(GameCanvas.screenState, 1, nextState >> 8 & 255);
                }
                this.repaint();
                this.serviceRepaints();
                long frameTime = System.currentTimeMillis() - frameStart;
                // Sleeps for whatever remains of a 50 ms frame.
                GameCanvas.pause(50L - frameTime);
            }
        } catch (Exception e) {
            GameText.log(new StringBuffer().append("Exception at ").append(GameCanvas.screenState).append(" e=").append(e).toString());
            e.printStackTrace();
        }
        // After the loop ends, the network and background-loader threads are stopped. A short wait
        // follows before an optional platform request chosen by endState, and then the MIDlet is
        // destroyed.
        if (GameContext.httpConn != null) {
            GameContext.httpConn.running = false;
            GameContext.httpConn.stop();
        }
        if (BackgroundLoader.instance != null) {
            BackgroundLoader.instance.running = false;
            BackgroundLoader.instance.stop();
        }
        GameCanvas.pause(1000L);
        try {
            switch (GameCanvas.endState) {
                case 1:
                case 2: {
                    ((MIDlet)MainMidlet.instance).platformRequest("http://portal.example/g/1008604");
                    break;
                }
                case 3: {
                    ((MIDlet)MainMidlet.instance).platformRequest("http://wap.partner.example/?p=ref001");
                    break;
                }
            }
        } catch (Exception ex) {}
        ((MIDlet)MainMidlet.instance).notifyDestroyed();
    }

    private static final void pause(long n) {
        // The sleep has a minimum of 10 ms, so an overrun frame still yields. A 35 ms frame sleeps
        // 15 ms, and a 70 ms frame sleeps 10 ms. Interruptions are ignored.
        if (n < 10L) {
            n = 10L;
        }
        try {
            Thread.sleep(n);
        } catch (Exception ex) {}
    }

    private void showInventory() {
        BagManager myBag;
        if ((myBag = GameContext.getMyBag()) == null) {
            return;
        }
        Vector labelsVec2 = new Vector();
        Vector itemsVec = new Vector();
        // Scans bag slots 20 to 49 inclusive, which is 30 slots. Only usable items are listed,
        // labelled with their name and count. The labels and items are kept in parallel so the
        // picker index selects the matching Item2.
        for (short slotIndex = 20; slotIndex <= 49; ++slotIndex) {
            Item2 invItem;
            if ((invItem = myBag.getItem(slotIndex)) != null && invItem.canUse()) {
                labelsVec2.addElement(new StringBuffer().append(invItem.label).append(" x ").append(invItem.rarity).toString());
                itemsVec.addElement(invItem);
            }
        }
        int count;
        // With no usable items, an information page is shown instead of an empty list.
        if ((count = itemsVec.size()) == 0) {
            this.openPage(GameText.getText(9), GameText.getText(721), false);
            return;
        }
        String[] items = new String[count];
        labelsVec2.copyInto(items);
        Item2[] itemObjs = new Item2[count];
        itemsVec.copyInto(itemObjs);
        ListWindow listWindow = new ListWindow(items);
        listWindow.kind = 71;
        listWindow.setLightTheme();
        listWindow.setObjects(itemObjs);
        listWindow.setNavigation((byte)0, (byte)1);
        listWindow.setListener(this);
        this.showItemPicker(listWindow);
    }

    /**
     * Show an info alert that stays until dismissed, then return to the given screen.
     * @param message alert text
     * @param returnScreen Displayable to show after the alert is dismissed
     */
    private static void showAlert(String message, Displayable returnScreen) {
        Alert alert = new Alert("", message, null, AlertType.INFO);
        // A timeout of -2 is Alert.FOREVER: the alert stays until the user dismisses it, and then
        // returnScreen is shown.
        alert.setTimeout(-2);
        MainMidlet.display.setCurrent(alert, returnScreen);
    }

    public final Widget openPage(String title, String xmlStr, boolean isMainPanel) {
        // An empty or null body pushes no layer and returns null, so callers must handle a missing
        // panel.
        if (xmlStr == null || "".equals(xmlStr)) {
            return null;
        }
        Widget panel = MenuPanel.createAlert(title, xmlStr);
        // The visibility flag decides how paint treats this layer. When it is visible, the layers
        // beneath it are painted too. When it is hidden, only this panel is painted.
        panel.setVisible(isMainPanel);
        panel.kind = 15;
        panel.setListener(this);
        panel.setNavigation((byte) 0, (byte) 1);
        this.pushLayer(panel);
        return panel;
    }
}
