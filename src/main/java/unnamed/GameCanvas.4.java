package unnamed;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import mi.MainMidlet;

/**
 * Selection screen driven through runAction: action 1 builds it, 2 handles input, 3 tears it down
 * and 4 paints it. Rows, option lists and the chosen indices live in static fields shared by these
 * steps.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener, Listener {
    private static Command cmdLeft = null;
    private static Command cmdOk;
    private static Command cmdMenu;
    private static Command cmdCancel2;
    private static Command cmdDelete;

    public static int selectedIndex = 0;
    public static int pageIndex = 0;

    private static String inputPrefix = "";
    private Form form = null;

    public static long lastTick = 0;
    private static boolean busy = false;

    private static boolean busy2 = false;
    public static long startTime;
    private Unit2 activeTab;
    private Unit2 cursor;
    private Screen activeWidget;

    private int[] menuRows = { 0, 0, 0, 5 };
    private Unit2 cursorSprite = null;
    public static String statusText2 = "";
    public static int[] buffer;
    private static String[] labelsA;
    private static String[][] detailTable;

    private int listOffset;
    private int cursorRow;
    private int mapWidth;
    private int bottomOffset;
    private int counterC;
    private int previewY;
    private static int cellSize = 40;
    private static int cellLimit = 80;
    private int listOffset2;

    private Form detailForm;
    private boolean canRefresh = true;

    public static String pendingText = null;
    private static boolean closing = false;
    public static final String[] spriteNamesA = { "npc_9013.spr", "npc_9015.spr", "npc_9017.spr", "npc_9019.spr" };
    public static final String[] spriteNamesB = { "npc_9014.spr", "npc_9016.spr", "npc_9018.spr", "npc_9020.spr" };
    private static Graphics screenGraphics;
    public static int pageIndex2 = 0;
    public static int cursorY = 0;
    public static int cameraY = 0;
    private static int touchX = -1;
    private static int touchY = -1;
    public static boolean touchActive = false;
    private static int focusIndex2 = -1;

    public static HitArea bgImage = null;
    public static String statusText = "";
    private static String[] menuLabels;
    public static Vector pendingItems;
    private static Hashtable imageCache;

    private int runAction(int action, int code) {
        switch (action) {

            case 1: {
                String[] lines = StringTables.readStringArray("/t1");
                // 第0项留空，与从1开始的选项序号对应
                menuLabels = new String[5];
                menuLabels[0] = "";
                menuLabels[1] = lines[0];
                menuLabels[2] = lines[1];
                menuLabels[3] = lines[2];
                menuLabels[4] = lines[3];
                GameCanvas self = this;
                initRowValues();
                // buffer is created only once, so choices made on an earlier visit are kept when
                // the screen is opened again.
                if (buffer == null) {
                    buffer = initSelection();
                }

                self.cursorSprite = new Unit2();
                self.cursorSprite.sizeCode = (byte) buffer[0];
                self.cursorSprite.marker = (byte) buffer[1];
                self.cursorSprite.setLayer((byte) buffer[2]);
                self.cursorSprite.depth = (byte) buffer[3];
                System.gc();
                self.cursorSprite.frame = self.cursorSprite.buildFrameAt(self.cursorSprite.marker, self.cursorSprite.sizeCode,
                        self.cursorSprite.getLayer(), false);
                // This reads cellSize and cellLimit before they are recomputed below. The new
                // widths reach listOffset2 only on the next entry into action 1.
                self.listOffset2 = GameRenderer.screenWidth - cellSize - cellLimit - self.menuRows[3];
                self.mapWidth = GameUtils.lineHeight;
                // Division binds tighter than the shift, so this is (screenHeight / 7) * 2. For
                // example, 320 gives 45 * 2 = 90.
                self.bottomOffset = GameRenderer.screenHeight / 7 << 1;
                self.counterC = GameRenderer.cmdPanelHeight;
                // Worked example: height 320, lineHeight 20, six rows, bottomOffset 90 and
                // softKeyHeight 20 give 320 - 232 = 88. That makes menuRows[2] = 88 / 6 - 1 = 13,
                // and menuRows[0] is also 13.
                int freeSpace = GameRenderer.screenHeight - (2 + self.mapWidth * self.listOffset + self.bottomOffset + self.counterC);
                if (freeSpace <= 0) {
                    self.menuRows[2] = 0;
                } else {
                    self.menuRows[2] = freeSpace / self.listOffset - 1;
                    self.menuRows[0] = self.menuRows[2];
                }

                // With the example above: 320 - (2 + 13 + 6 * 33 + 20) = 87. Since 90 >= 87,
                // bottomOffset shrinks to 87 so the message box never overlaps the rows.
                freeSpace = GameRenderer.screenHeight
                        - (2 + self.menuRows[0] + self.listOffset * (self.mapWidth + self.menuRows[2]) + self.counterC);
                if (self.bottomOffset >= freeSpace) {
                    self.bottomOffset = freeSpace;
                }

                self.previewY = GameRenderer.screenHeight - 2 - self.bottomOffset - self.counterC - GameUtils.lineHeight;
                String description = menuLabels[buffer[0]];
                self.activeWidget = new MessageBox(3, 0);
                ((MessageBox) self.activeWidget).configure(null, description, 0, GameRenderer.screenHeight - self.bottomOffset - self.counterC, GameRenderer.screenWidth,
                        self.bottomOffset, -1);
                ((MessageBox) self.activeWidget).setColors(-1, -1, 6310728, 16709814);
                Command okCommand = cmdOk;
                Command cancelCommand = cmdCancel2;
                self.setCommands(okCommand, cancelCommand, true);
                // Applied to painting in action 4 from now on.
                cellSize = GameUtils.smallFont.stringWidth(GameUtils.text(14)) + 10;
                cellLimit = cellSize << 1;
                break;
            }
            case 2:
                // While the name form is shown, input goes only to that form. Canvas touch and
                // keys are not processed.
                if (MainMidlet.display.getCurrent() == form) {
                    if (code == 65536) {
                        String name = getFirstFieldText();
                        // The leading-character check runs first. On either failure the name is
                        // not stored and the canvas comes back with a message.
                        if (!GameUtils.hasValidStart(name)) {
                            setDisplay(this);
                            showMessage((String) null, "名字不能以空格或/开头", true);
                            return 0;
                        }
                        if (!GameUtils.isValidName(name)) {
                            setDisplay(this);
                            showMessage(null, GameUtils.text(1079), true);
                            return 0;
                        }
                        statusText2 = name;
                        // Row 4 always holds exactly one entry, the current name. buffer[4]
                        // therefore stays at 0.
                        detailTable[4] = new String[] { statusText2 };
                        setDisplay(this);
                    }
                    if (code == 65540) {
                        setDisplay(this);
                    }
                    return 0;
                }
                if (activeWidget != null) {
                    activeWidget.onTick();
                }

                // A pending tap replaces the key code for this frame. It is cleared afterwards, so
                // each tap is handled once.
                if (touchX >= 0 && touchY >= 0 && touchActive) {
                    int tapX = touchX;
                    int tapY = touchY;
                    GameCanvas canvas = this;
                    Object hit;
                    if ((hit = findArea(tapX, tapY)) != null) {
                        int result;
                        int idx = ((Integer) hit).intValue();
                        if (idx >= 0) {
                            if (idx == canvas.cursorRow) {
                                // 再次点击已选中的行：前四行切换选项，其余行确认
                                if (idx < 4) {
                                    code = 54;
                                } else {
                                    code = 53;
                                }

                                result = handleKey(code);
                            } else {
                                // A tap on another row only moves the cursor. No option changes.
                                canvas.cursorRow = idx;
                                result = 0;
                            }
                            code = result;
                        } else {
                            code = 0;
                        }
                    } else {
                        code = 0;
                    }

                    int touchResult = code;
                    resetTouch();
                    return touchResult;
                } else {
                    return handleKey(code);
                }
            case 3:
                imageCache.clear();
                menuLabels = null;
                cursorSprite = null;
                // Requires action 1 to have run first, because activeWidget is non-null only after
                // it.
                activeWidget = null;
                clearScreens();
                clearCommands(true);
                break;
            case 4:
                GameRenderer.clearScreenWithColor(screenGraphics, 6310728);

                for (int row = 0; row < listOffset; ++row) {
                    boolean selected = false;
                    boolean hasChoices = true;
                    boolean showArrows = true;
                    if (cursorRow == row) {
                        selected = true;
                    }

                    // Rows with a single entry (4 and 5) are drawn without choice arrows.
                    if (detailTable[row].length == 1) {
                        hasChoices = false;
                    }

                    if (row == 5) {
                        showArrows = false;
                    }

                    // Row top offset. With the example above, row 2 sits at 2 + 13 + 2 * 33 = 81.
                    int x = 2 + menuRows[0] + row * (mapWidth + menuRows[2]);

                    // buffer[row] must be a valid index into detailTable[row]. For rows 4 and 5
                    // that means 0.
                    GameRenderer.drawDualLabel(screenGraphics, labelsA[row], detailTable[row][buffer[row]], 0, x,
                            cellSize, cellLimit + (row == 4 ? 20 : 0), menuRows[3], selected, hasChoices, showArrows);
                    int y2 = cellSize + cellLimit + (row == 4 ? 20 : 0) + menuRows[3];
                    if (row == 5) {
                        y2 = GameRenderer.screenWidth;
                    }
                    // Hit areas are re-registered on every paint, keyed by row index. Action 2
                    // looks them up through findArea, and action 3 clears them.
                    putArea(new Integer(row), 0, x, y2, GameUtils.lineHeight);
                }

                int y3 = cellSize + cellLimit + menuRows[3];
                GameRenderer.drawEntityPreview(screenGraphics, y3, 2, listOffset2, previewY, cursorSprite);
                if (activeWidget != null) {
                    activeWidget.paint(screenGraphics, -1, -1);
                }

                GameRenderer.drawPanelFrame(screenGraphics, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight - bottomOffset - counterC, 3);
                GameRenderer.drawPanelCorners(screenGraphics, 0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight, -1);

                break;
            default:
                break;
        }

        return 0;
    }

    private final void initRowValues() {
        labelsA = new String[] {
                GameUtils.text(14),
                GameUtils.text(12),
                GameUtils.text(541), GameUtils.text(13),
                GameUtils.text(538),
                GameUtils.text(542)
        };
        // listOffset is the row count, six here. Both the key wrap-around and the layout use it.
        listOffset = labelsA.length;
        detailTable = new String[listOffset][];
        detailTable[0] = GameUtils.raceNames;
        detailTable[1] = GameUtils.lookNames;
        detailTable[2] = new String[] { "01", "02", "03", "04" };
        detailTable[3] = GameUtils.classNames;
        detailTable[4] = new String[] { statusText2 };
        detailTable[5] = new String[] { GameUtils.text(543) };
    }

    /**
     * Must run after initRowValues, since it reads detailTable[2]. It returns one index per row,
     * in the same order as detailTable.
     */
    private static int[] initSelection() {
        int styleCount = detailTable[2].length;
        int[] selection = new int[] {
                1, 0, 0, 1, 0, 0
        };
        // The +1 keeps the kind off index 0. Rows 0 and 3 never select index 0.
        selection[0] = GameUtils.randomBelow(GameUtils.raceNames.length - 1) + 1;
        selection[1] = GameUtils.randomBelow(GameUtils.lookNames.length);
        selection[2] = GameUtils.randomBelow(styleCount);
        // Falls back to kind 1 when no variant list exists for the drawn kind. The lookup below
        // would otherwise go out of bounds.
        if (selection[0] - 1 >= Unit2.groupTable.length) {
            selection[0] = 1;
        }

        // The variant is taken from the kind's own list, so the starting pair passes
        // isValidVariant.
        int pick = GameUtils.randomBelow(Unit2.groupTable[selection[0] - 1].length);
        selection[3] = Unit2.groupTable[selection[0] - 1][pick];
        return selection;
    }

    /**
     * Key codes are the numeric keypad codes: 50/56 move between rows, 52/54 step the current
     * row's option, and 53 confirms. The returned non-zero codes are passed to the caller.
     */
    private int handleKey(int key) {
        int rowCount = listOffset;
        int optionCount = detailTable[cursorRow].length;
        switch (key) {
            case 50:
                --cursorRow;
                if (cursorRow < 0) {
                    cursorRow = rowCount - 1;
                }
                break;
            case 52: {
                prevOption(cursorRow, optionCount);
                // Changing the kind can make the current variant invalid, so row 3 is stepped
                // until the pair is valid again. Each reachable kind needs at least one valid
                // nonzero variant, or the loop never ends.
                int kind = buffer[0];
                int variant = buffer[3];
                int variantCount = detailTable[3].length;
                // 跳过与当前类型不匹配的第4行选项
                while (!Unit2.inGroup((byte) kind, (byte) variant)) {
                    prevOption(3, variantCount);
                    kind = buffer[0];
                    variant = buffer[3];
                }

                if (cursorRow == 0) {
                    ((MessageBox) activeWidget).setText(menuLabels[buffer[cursorRow]]);
                }

                // The variant is not an argument to createSprite, so changing row 3 leaves the
                // sprite as it is.
                if (cursorRow != 3) {
                    System.gc();
                    cursorSprite.frame = cursorSprite.buildFrameAt(buffer[1], buffer[0], buffer[2], false);
                }
                break;
            }
            case 53:
            case 65536:
                // Row 4 opens the name form. Row 5 finishes with code 17, but only once a
                // non-empty name is set.
                if (cursorRow == 4) {
                    showTextForm(GameUtils.text(539), GameUtils.text(538), statusText2, 8, 0);
                    setDisplay((Displayable) form);
                } else if (cursorRow == 5) {
                    if (statusText2 != null && !"".equals(statusText2)) {
                        return 17;
                    }

                    showMessage(GameUtils.text(327), GameUtils.text(540), false);
                }
                break;
            case 54: {
                nextOption(cursorRow, optionCount);
                int kind = buffer[0];
                int variant = buffer[3];
                int variantCount = detailTable[3].length;

                // Same repair as for key 52, stepping forward instead.
                while (!Unit2.inGroup((byte) kind, (byte) variant)) {
                    nextOption(3, variantCount);
                    kind = buffer[0];
                    variant = buffer[3];
                }

                if (cursorRow == 0) {
                    ((MessageBox) activeWidget).setText(menuLabels[buffer[cursorRow]]);
                }

                if (cursorRow != 3) {
                    System.gc();
                    cursorSprite.frame = cursorSprite.buildFrameAt(buffer[1], buffer[0], buffer[2], false);
                }
                break;
            }
            case 56:
                ++cursorRow;
                if (cursorRow >= rowCount) {
                    cursorRow = 0;
                }
                break;
            case 65537:
                return 15;
            default:
                break;
        }

        return 0;
    }

    /**
     * Steps one option back with wrap-around. Example with count 4: 1 becomes 0, then 3 on rows 0
     * and 3, since index 0 is skipped there.
     */
    private static void prevOption(int row, int count) {
        --buffer[row];
        if (buffer[row] < 0) {
            buffer[row] = count - 1;
        }

        // 第0行和第3行不允许选中序号0
        if (row == 0 || row == 3) {
            if (buffer[row] == 0) {
                buffer[row] = count - 1;
            }
        }

    }

    /**
     * Steps one option forward with wrap-around. Example with count 4: 3 wraps to 0, which becomes
     * 1 on rows 0 and 3.
     */
    private static void nextOption(int row, int count) {
        ++buffer[row];
        if (buffer[row] >= count) {
            buffer[row] = 0;
        }

        if (row == 0 || row == 3) {
            if (buffer[row] == 0) {
                buffer[row] = 1;
            }
        }

    }

    /**
     * Returns null without a form. Otherwise items 1 to 3 must be TextFields, or the casts throw.
     */
    private int[] readFormValues(int maxValue) {
        if (form == null) {
            return null;
        } else {
            int[] values = new int[4];
            values[0] = 1;
            // If item 0 is not a TextField, values[0] stays 1.
            if (form.get(0) instanceof TextField) {
                TextField firstField = (TextField) form.get(0);
                int amount;
                // A negative amount, or one above maxValue, is replaced by maxValue.
                if ((amount = GameUtils.parseIntOr(firstField.getString().trim(), 1)) < 0 || amount > maxValue) {
                    amount = maxValue;
                }

                values[0] = amount;
            }

            TextField secondField = (TextField) form.get(1);
            values[1] = GameUtils.parseIntOr(secondField.getString().trim(), 0);
            TextField thirdField = (TextField) form.get(2);
            values[2] = GameUtils.parseIntOr(thirdField.getString().trim(), 0);
            TextField fourthField = (TextField) form.get(3);
            values[3] = GameUtils.parseIntOr(fourthField.getString().trim(), 0);
            return values;
        }
    }

    /**
     * Replaces form. Action 2 recognises this form by comparing it with the current displayable.
     */
    private void showTextForm(String title, String label, String value, int maxLength, int constraints) {
        form = new Form(title);
        TextField field = new TextField(label, value, maxLength, constraints);
        form.append(field);
        ((Displayable) form).addCommand(cmdOk);
        ((Displayable) form).addCommand(cmdMenu);
        ((Displayable) form).setCommandListener(this);
    }

    /**
     * Returns "" when no form exists yet.
     */
    private String getFirstFieldText() {
        if (form == null) {
            return "";
        } else {
            TextField field = (TextField) form.get(0);
            return field.getString().trim();
        }
    }

    private String getFieldText(int index) {
        if (form == null) {
            return "";
        } else {
            TextField field = (TextField) form.get(index);
            return field.getString().trim();
        }
    }

    /**
     * Replaces form with a two-field numeric form. Any earlier form content is dropped.
     */
    private void showRegisterForm() {
        Form newForm = new Form(GameUtils.text(1179));

        String uidText = GameUtils.text(1180) + "：" + GameState.firstValue + "(" + GameUtils.text(1182) + GameState.firstLimit
                + ")";
        newForm.append(new TextField(uidText, "", 20, TextField.NUMERIC));

        String pwdText = GameUtils.text(1181) + "：" + GameState.secondValue + "(" + GameUtils.text(1182) + GameState.secondLimit
                + ")";
        newForm.append(new TextField(pwdText, "", 20, TextField.NUMERIC));

        ((Displayable) newForm).addCommand(cmdOk);
        ((Displayable) newForm).addCommand(cmdMenu);
        ((Displayable) newForm).setCommandListener(this);
        form = newForm;
        setDisplay((Displayable) newForm);
    }

    /**
     * At step 1 an account id is created and loading starts without showing a form. Other steps
     * show their form.
     */
    private void onRegisterClick() {
        if (DataLoader.language == 1) {
            String uid = GameState.createAccountId();
            GameState.useAccountId(uid);
            int requestCode = 69;
            startWaiting(false);
        } else {
            byte step = DataLoader.language;
            GameCanvas canvas = this;
            canvas.showRegisterStepWithImage(step, null);
        }
    }

    private void showRegisterStep(byte step) {
        showRegisterStepWithImage(step, null);
    }

    /**
     * Records the step in GameState before building the form. A step other than 1, 2 or 4 shows a
     * form with only the commands.
     */
    private void showRegisterStepWithImage(byte step, byte[] imageData) {
        String label = "";
        DataLoader.language = step;
        Form registerForm = new Form("注册帐号");
        switch (step) {
            case 1: // 填写用户名
                label = "请输入云游ID（4~20位字母或数字）。该云游ID可用于登录yunyou.example帝国官网。";
                TextField idField = new TextField(label, DataLoader.channel + "", 20, TextField.ANY);
                registerForm.append(idField);
                // With image data, item 1 is an extra text field and item 2 an ImageItem. Reading
                // index 2 as text therefore yields "".
                if (imageData != null && imageData.length > 0) {
                    registerForm.append(new TextField(GameUtils.text(1001), "", 20, TextField.ANY));
                    Image image = GameRenderer.createImageFromBytes(imageData);
                    label = "";
                    ImageItem imageItem = new ImageItem(label, image, 0, GameUtils.text(405));
                    registerForm.append(imageItem);
                }
                break;
            case 2:
                TextField nicknameField = new TextField(GameUtils.text(1156), DataLoader.label2, 8, TextField.ANY);
                registerForm.append(nicknameField);
                break;
            case 4: // 填写密码
                TextField passwordField = new TextField("请输入云游ID的密码:", DataLoader.hintText, 20, TextField.ANY);
                registerForm.append(passwordField);
                break;
            default:
                break;
        }

        ((Displayable) registerForm).addCommand(cmdOk);
        ((Displayable) registerForm).addCommand(cmdCancel2);
        ((Displayable) registerForm).setCommandListener(this);
        // Kept so getRegisterFieldText reads from this form, not from form.
        detailForm = registerForm;
        setDisplay((Displayable) registerForm);
    }

    /**
     * Any failure, such as an index out of range or an item that is not a TextField, gives "".
     */
    private String getRegisterFieldText(int itemIndex) {
        try {
            if (detailForm == null) {
                return "";
            } else {
                Item item;
                if ((item = detailForm.get(itemIndex)) == null) {
                    return "";
                } else {
                    TextField field = (TextField) item;
                    return field.getString().trim();
                }
            }
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Action 1 sends the role request, and action 2 polls until runStep stops returning 199.
     */
    private final int onMenuAction(int code) {
        switch (code) {
            case 1:
                clearCommands(true);
                startWaiting(true);
                busy2 = true;
                createRandomAvatar();
                Unit2 myMonster = this.activeTab;
                // Without an active tab no request is built, and 1 is returned at once.
                if (myMonster == null) {
                    return 1;
                }

                DataLoader.currentUrl = DataLoader.buildVerifyUrl(
                        myMonster.sizeCode, myMonster.marker, myMonster.getLayer(), myMonster.level);
                break;

            case 2:
                int val;
                // 199 表示仍在等待结果
                if ((val = pollData(true)) != 199) {
                    // Negative results are reported as 1. Other finished results are passed on
                    // unchanged.
                    if (val < 0) {
                        return 1;
                    }

                    return val;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Action 1 sends the login request, action 2 polls for the result and action 3 resets the
     * dialog state.
     */
    private int onDialogAction(int code, int type) {
        switch (code) {
            case 1:
                String prop = ListView.getSelectionText(true);
                int recipeId = GameState.getLoginId();
                // The alternate id is used for one request only; the flag is cleared here.
                if (GameState.useAlternateId) {
                    GameState.useAlternateId = false;
                    recipeId = GameState.getAlternateLoginId();
                }

                DataLoader.currentUrl = GameState.createLoginRequest(recipeId, prop, (type & 4) != 0);
                ListView.reset();
                showSkillMenu();
                startWaiting(true);
                busy2 = true;
                createRandomAvatar();
                // Makes the next action 2 poll with runStep(false) while online, before falling
                // back to the default path.
                canRefresh = false;
                clearCommands(true);
                break;
            case 2:
                if (!this.canRefresh && GameState.isOnline()) {
                    int stepResult;
                    if ((stepResult = pollData(false)) != 199 && stepResult != 10 && stepResult != 0) {
                        stopWaiting();
                        return stepResult;
                    }
                    break;
                }

                this.canRefresh = true;
                if (!busy) {
                    this.startWaiting(false);
                    busy2 = true;
                }

                int result;
                if ((result = pollData(true)) != 199) {
                    if (result < 0) {
                        return 0;
                    }

                    // Results 0 and 10 keep the dialog. Any other finished result resets it and is
                    // returned.
                    if (result != 10 && result != 0) {
                        stopWaiting();
                        return result;
                    }

                    // Result 10 is reported to the caller as 37.
                    if (result == 10) {
                        return 37;
                    }
                }
                break;
            case 3:
                this.canRefresh = true;
                MessageOverlay.clear();
                break;
            default:
                break;
        }

        return 0;
    }

}
