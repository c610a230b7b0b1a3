/*
 * Handles the results of popup menus and builds the input forms for a canvas-based game screen.
 * Each on... handler receives a popup and an action code. It acts on action 0 as a chosen entry,
 * and several handlers treat action 1 as dismissal. A handler reads the chosen text or the data
 * attached to the popup, closes the popup, and then sends a request through Protocol or opens a
 * further popup, form or message. Static fields carry state between calls: the list page number,
 * the request mode, the exit mode and the pending action. openForm fills dialogForm, dialogField
 * and dialogType, and the createMenu family sizes a ListPopup to the Layout bounds before
 * registering it.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * This instance is the CommandListener of every form openForm builds and the listener of every
 * popup createMenu and onShopMenu build, so their commands and selections come back here.
 */
public final class Config extends Canvas implements Runnable, CommandListener, ScreenListener {
    private static Command cmdLeft = null;
    private static Command cmdRight = null;
    private static byte prevScreenState = -1;
    private static byte screenState = -1;
    private static Command cmdOk;
    private static Command cmdCancel;
    public static int selectedIndex = 0;
    public static int scrollIndex = 0;
    /**
     * Read by onActionConfirm to pick which command text to send once the player confirms.
     */
    private static String pendingAction = "";
    private Form inputForm = null;
    public static long lastTick = 0L;
    private static Graphics screenGraphics;
    private static int paintCounter = 0;
    /**
     * Zero-based page used by onCategoryPage. It goes up and down with next/previous, is reset to
     * 0 when a category is picked by number, and is narrowed to a byte when sent.
     */
    public static int pageIndex = 0;
    /**
     * Set by onExitConfirm: 2 when popup 165 is confirmed (which also clears the session), 3 for
     * any other popup.
     */
    private static byte exitMode = 0;
    public static String bannerText = "";
    public static Vector messages = new Vector<>();
    public static Vector messageList = new Vector<>();
    public static Vector cachedRecords;
    public static DataStore dataStore;
    /**
     * dialogForm and dialogType are replaced together on each openForm call. dialogField holds the
     * single text field of the form types that have one.
     */
    private Form dialogForm;
    private static TextField dialogField;
    private byte dialogType;
    public static short playerLevel;
    /**
     * Set to 99 by onExitConfirm after either kind of exit is confirmed.
     */
    private int nextState = 0;
    public static byte defaultCategory;
    public static String lastCategory;
    public static Vector logLines;
    /**
     * Set to 1 by onShopMenu just before it sends a shop request for types 1, 3 or 4.
     */
    private static int requestMode;

    // Next/previous page or a category chosen from the list: request that page
    private void onCategoryPage(ListPopup popup, int action) {
        // Only action 0, a confirmed choice, is handled; any other action returns at once and
        // leaves the popup open.
        if (action != 0) {
            return;
        }
        CategoryInfo info;
        // If no CategoryInfo is attached to the popup, it is closed and nothing is sent.
        if ((info = (CategoryInfo) popup.getData()) == null) {
            closePopup(popup);
            return;
        }
        closePopup(popup);
        String selected;
        // A null or empty selection returns here without sending a request.
        if ((selected = popup.getSelectedText()) != null && !"".equals(selected)) {
            // Starts from defaultCategory, so the next and previous entries page through that
            // category.
            byte category = defaultCategory;
            if (selected.equals(GameData.text(97))) {
                closePopup(popup);
                pageIndex++;
            } else if (selected.equals(GameData.text(98))) {
                closePopup(popup);
                // Stepping back from page 0 sends nothing, and pageIndex stays at 0.
                if (pageIndex <= 0) {
                    return;
                }
                pageIndex--;
            } else {
                // Any other entry is parsed as a category number by Protocol.toInt. For example,
                // the text "7" gives category 7 and resets the page to 0, while a value that is 0
                // or less after the byte cast sends nothing.
                if ((category = (byte) Protocol.toInt(selected)) <= 0) {
                    return;
                }
                pageIndex = 0;
            }
            // The category and the current page are both narrowed to bytes here. For example,
            // pageIndex 2 asks for the third page.
            String request = Protocol.buildListRequest(category, (byte) 0, (byte) pageIndex, (byte) 20, 0);
            setBusy(false);
            Protocol.send(request);
            return;
        }
    }

    /**
     * Row i of the popup picks categories[i] from the int array attached as data and always asks
     * for page 0. Unlike onCategoryPage, it neither touches pageIndex nor closes the popup.
     */
    private static void onCategorySelect(ListPopup popup, int action) {
        int index = popup.getSelectedIndex();
        if (action == 0) {
            int[] categories = (int[]) popup.getData();
            byte category = (byte) categories[index];
            Protocol.send(Protocol.buildListRequest(category, (byte) 0, (byte) 0, (byte) 20, 0));
            setBusy(false);
            return;
        }
    }

    private void onShopMenu(Popup source, int action) {
        ListPopup popup = (ListPopup) source;
        if (action == 0) {
            int index;
            // GameData.shopTypes maps each row to a shop type, and the index is checked against
            // its length before it is read.
            if ((index = popup.getSelectedIndex()) < 0 || index >= GameData.shopTypes.length) {
                return;
            }
            int type;
            // Types 1, 3 and 4 go to the server, type 2 opens a local sub-menu with id 28, type 5
            // asks for text input, and any other type does nothing.
            switch (type = GameData.shopTypes[index]) {
                case 1:
                case 3:
                case 4:
                    {
                        closePopup(source);
                        requestMode = 1;
                        Protocol.send(Protocol.buildRequest(1, type, 0, null));
                        setBusy(false);
                        return;
                    }
                case 2:
                    {
                        closePopup(source);
                        Popup menu = new ListPopup(GameData.shopEntries);
                        menu.id = (short) 28;
                        menu.setStyle((byte) 0, (byte) 1);
                        menu.setListener(this);
                        pushPopup(menu);
                        return;
                    }
                // Unlike the other cases, type 5 does not close the shop popup, so it stays
                // beneath the input form.
                case 5:
                    buildInputForm(GameData.text(512),
                            new StringBuffer().append(GameData.text(5)).append(GameData.text(538)).toString(), "", 20, 0);
                    show((Displayable) inputForm);
                    break;
                default:
                    break;
            }
        }
    }

    private void onNameEntered(Popup source, int action) {
        if (action == 0) {
            String text;
            // A null selection leaves the popup open; otherwise GameState.parseId turns the text
            // into the id sent with request 0.
            if ((text = source.getSelectedText()) == null) {
                return;
            }
            closePopup(source);
            Protocol.send(Protocol.buildRequest(0, 2, GameState.parseId(text), null));
            setBusy(false);
        }
    }

    private void onPlaceConfirm(ListPopup popup, int action) {
        if (action == 1) {
            closePopup(popup);
            return;
        }
        if (action == 0) {
            String selected = popup.getSelectedText();
            closePopup(popup);
            // Only a chosen row equal to text 694 goes on; any other row just closes the popup.
            if (GameData.text(694).equals(selected)) {
                int[] args;
                // The data must carry a slot and a kind; if it is missing or short, error -3 is
                // shown instead.
                if ((args = (int[]) popup.getData()) == null || args.length < 2) {
                    showMessage(GameData.text(328), GameData.errorText(-3), true);
                    return;
                }
                // Stops here when the required items are missing, since isMissingItems has already
                // shown its own prompt.
                if (isMissingItems(GameData.placeRequirement)) {
                    return;
                }
                int slot = args[0];
                byte kind = (byte) args[1];
                GameState state;
                // The local state changes first and then the command is sent. For example, slot 4
                // and kind 2 append "4 2 true" to text 371. With no current GameState, neither
                // step happens.
                if ((state = GameState.current) != null) {
                    state.place(slot, kind);
                    sendText(new StringBuffer().append(GameData.text(371)).append(slot).append(" ").append(kind)
                            .append(" true").toString());
                }
            }
        }
    }

    private void onRemoveConfirm(ListPopup popup, int action) {
        if (action == 1) {
            closePopup(popup);
            return;
        }
        if (action == 0) {
            String selected = popup.getSelectedText();
            closePopup(popup);
            if (GameData.text(694).equals(selected)) {
                int[] args;
                // Only the slot is needed here, so one element is enough.
                if ((args = (int[]) popup.getData()) == null || args.length < 1) {
                    showMessage(GameData.text(328), GameData.errorText(-3), true);
                    return;
                }
                if (isMissingItems(GameData.placeRequirement)) {
                    return;
                }
                int slot = args[0];
                GameState state;
                // The command is sent before the local removal, the reverse of the order in
                // onPlaceConfirm.
                if ((state = GameState.current) != null) {
                    sendText(new StringBuffer().append(GameData.text(372)).append(slot).append(" true").toString());
                    state.remove(slot);
                }
            }
        }
    }

    private void onAccountMenu(ListPopup popup, int action) {
        if (action == 0) {
            String selected = popup.getSelectedText();
            if (GameData.text(759).equals(selected)) {
                closePopup(popup);
                String[] args;
                // The data holds a target and a value, and ",userId" is appended to the value. For
                // example, value "abc" with user 42 sends "abc,42".
                if ((args = (String[]) popup.getData()) != null && args.length >= 2) {
                    // If sendCommand reports false, message 1161 is shown.
                    if (!sendCommand(args[0],
                            new StringBuffer().append(args[1]).append(",").append(GameData.userId).toString())) {
                        showMessage(GameData.text(328), GameData.text(1161), true);
                        return;
                    }
                    return;
                }
                showMessage(GameData.text(328), GameData.errorText(-3), true);
                return;
            }
            // This entry does not close the popup, so it stays beneath the input form.
            if (GameData.text(760).equals(selected)) {
                buildInputForm(GameData.text(760), GameData.text(1160), "", 30, 1);
                show((Displayable) inputForm);
                return;
            }
            if (GameData.text(696).equals(selected)) {
                closePopup(popup);
                return;
            }
            // Unlike entry 696, which closes only this popup, entry 1003 closes every popup.
            if (GameData.text(1003).equals(selected)) {
                closeAll();
            }
        }
    }

    // Returns true and asks the player when the required items are missing
    private boolean isMissingItems(int[] required) {
        if (!Protocol.hasItems(required)) {
            // The result is read as a pair: the text at missing[1] plus text 756 forms the prompt,
            // and missing[0] becomes the first of the two ints passed to confirm popup 102.
            int[] missing = GameData.findMissing(required);
            showConfirm((short) 102, new StringBuffer().append(GameData.text(missing[1])).append(GameData.text(756)).toString(),
                    GameData.confirmTitle, false, new int[]{missing[0], 0});
            return true;
        }
        return false;
    }

    private void onPageSelect(ListPopup popup, int action) {
        if (action == 0) {
            String selected = popup.getSelectedText();
            closePopup(popup);
            if (GameData.text(0).equals(selected)) {
                int[] args;
                // Missing or short data falls back to {-1, 0}, so openPage still runs.
                if ((args = (int[]) popup.getData()) == null || args.length < 2) {
                    args = new int[]{-1, 0};
                }
                openPage(args[0], args[1]);
            }
        }
    }

    private void onSimpleConfirm(ListPopup popup, int action) {
        if (action == 0) {
            String selected = popup.getSelectedText();
            closePopup(popup);
            if (GameData.text(694).equals(selected)) {
                // The popup is already closed by the time confirmSelection runs.
                confirmSelection();
            }
        }
    }

    private void onExitConfirm(ListPopup popup, int action) {
        if (action == 0) {
            String selected = popup.getSelectedText();
            closePopup(popup);
            if (GameData.text(54).equals(selected)) {
                // Popup 165 also clears the Protocol session and chooses mode 2; any other popup
                // id chooses mode 3.
                if (popup.id == 165) {
                    Protocol.clearSession();
                    exitMode = 2;
                } else {
                    exitMode = 3;
                }
                // nextState becomes 99 for both exit modes, and only after the chosen text matches
                // text 54.
                nextState = 99;
            }
        }
    }

    private void onActionConfirm(ListPopup popup, int action) {
        // Action 1 closes every popup, not just this one.
        if (action == 1) {
            closeAll();
            return;
        }
        if (action == 0) {
            String selected = popup.getSelectedText();
            closePopup(popup);
            if (GameData.text(54).equals(selected)) {
                // pendingAction decides which command is sent. A value matching none of the three
                // texts sends nothing but still closes all popups.
                if (GameData.text(79).equals(pendingAction)) {
                    sendText(GameData.text(368));
                } else if (GameData.text(80).equals(pendingAction)) {
                    sendText(GameData.text(369));
                } else if (GameData.text(935).equals(pendingAction)) {
                    sendText("xfarmdelete");
                }
                closeAll();
            }
        }
    }

    private void onPurchaseConfirm(ListPopup popup, int action) {
        if (action == 1) {
            closePopup(popup);
            return;
        }
        if (action == 0) {
            String selected = popup.getSelectedText();
            // Text 696 cancels, and text 694 buys after the item check. Any other row leaves the
            // popup open and sends nothing.
            if (GameData.text(696).equals(selected)) {
                closePopup(popup);
                return;
            }
            if (GameData.text(694).equals(selected)) {
                closePopup(popup);
                if (isMissingItems(GameData.purchaseRequirement)) {
                    return;
                }
                sendText(GameData.text(750));
            }
            return;
        }
    }

    private void onEntryMenu(ListPopup popup, int action) {
        if (action == 0) {
            int[] args;
            // The data is read as {entryId, ownerId}; if it is missing or short, the popup is just
            // closed.
            if ((args = (int[]) popup.getData()) != null && args.length >= 2) {
                int entryId = args[0];
                int ownerId = args[1];
                String selected = popup.getSelectedText();
                if (GameData.text(43).equals(selected)) {
                    closePopup(popup);
                    return;
                }
                if (GameData.text(186).equals(selected)) {
                    // The notice is comma-separated. For example, owner 7 and entry 3 give text
                    // 548, then text 498 with ":7", then text 550 with ":3". The popup stays open
                    // behind it.
                    String details = new StringBuffer().append(GameData.text(548)).append(",").append(GameData.text(498))
                            .append(":").append(ownerId).append(",").append(GameData.text(550)).append(":")
                            .append(entryId).toString();
                    showNotice(GameData.text(549), details);
                    return;
                }
                if (GameData.text(187).equals(selected)) {
                    closePopup(popup);
                    // The popup closes before removeEntry runs.
                    removeEntry(entryId);
                }
                return;
            }
            closePopup(popup);
            return;
        }
    }

    private void openCodeForm() {
        // Passes false for closeFirst, so existing popups stay open, unlike the three-argument
        // openForm.
        openForm((byte) 52, GameData.text(960), "", null, null, false);
    }

    private void openForm(byte type, String title, String value) {
        // Passes true for closeFirst, so every popup closes before the form is shown.
        openForm(type, title, value, null, null, true);
    }

    private void openForm(byte type, String title, String value, String value2, String value3, boolean closeFirst) {
        if (closeFirst) {
            closeAll();
        }
        // A fresh Form replaces the previous one on every call, and dialogType records which
        // layout was built.
        dialogForm = new Form("");
        dialogType = type;
        // Field limits differ by type. Type 1 allows 8 characters with constraint 0
        // (TextField.ANY), while types 5 to 8 use constraint 2 (TextField.NUMERIC) with 40 or 10
        // characters.
        switch (type) {
            case 1:
                {
                    dialogForm.setTitle(title);
                    dialogField = new TextField(GameData.text(387), value, 8, 0);
                    dialogForm.append(dialogField);
                    dialogForm.append(GameData.text(1164));
                    break;
                }
            case 5:
                {
                    dialogForm.setTitle(title);
                    String label = new StringBuffer().append(Protocol.namePrefix()).append(GameData.text(1086)).toString();
                    dialogField = new TextField(label, value, 40, 2);
                    dialogForm.append(dialogField);
                    break;
                }
            case 6:
                {
                    dialogForm.setTitle(title);
                    String label = new StringBuffer().append(Protocol.namePrefix()).append(GameData.text(1087)).toString();
                    dialogField = new TextField(label, value, 40, 2);
                    dialogForm.append(dialogField);
                    break;
                }
            case 7:
                {
                    dialogForm.setTitle(title);
                    String label = new StringBuffer().append(Protocol.namePrefix()).append(GameData.text(1088)).toString();
                    dialogField = new TextField(label, value, 40, 2);
                    dialogForm.append(dialogField);
                    break;
                }
            case 8:
                {
                    dialogForm.setTitle(title);
                    // The label here is built from the title itself rather than from
                    // Protocol.namePrefix.
                    String label = new StringBuffer().append(title).append(GameData.text(388)).toString();
                    dialogField = new TextField(label, value, 10, 2);
                    dialogForm.append(dialogField);
                    dialogForm.append(GameData.text(1265));
                    break;
                }
            case 9:
                {
                    dialogForm.setTitle(title);
                    dialogField = new TextField(GameData.text(958), "", 20, 0);
                    dialogForm.append(dialogField);
                    break;
                }
            case 51:
                {
                    dialogForm.setTitle(title);
                    // Both fields of type 51 are local variables, so dialogField keeps whatever it
                    // held before.
                    TextField field = new TextField(GameData.text(1323), "", 10, 0);
                    dialogForm.append(field);
                    TextField field1 = new TextField(GameData.text(1324), "", 10, 0);
                    dialogForm.append(field1);
                    dialogForm.append(GameData.text(1325));
                    break;
                }
            case 52:
                {
                    dialogForm.setTitle(title);
                    dialogField = new TextField(GameData.text(1326), "", 10, 0);
                    dialogForm.append(dialogField);
                    dialogForm.append(GameData.text(1335));
                    break;
                }
            case 53:
                {
                    dialogForm.setTitle(title);
                    // The labels show ranges such as "(0-10)". The fields themselves only limit
                    // input to 10 numeric characters.
                    TextField field = new TextField(new StringBuffer().append(GameData.text(397)).append("(").append(0)
                            .append("-").append(10).append(")").toString(), value, 10, 2);
                    dialogForm.append(field);
                    TextField field1 = new TextField(new StringBuffer().append(GameData.text(398)).append("(").append(0)
                            .append("-").append(100).append(")").toString(), value2, 10, 2);
                    dialogForm.append(field1);
                    TextField field2 = new TextField(new StringBuffer().append(GameData.text(399)).append("(").append(0)
                            .append("-").append(100000).append(")").toString(), value3, 10, 2);
                    dialogForm.append(field2);
                    break;
                }
            case 54:
                {
                    dialogForm.setTitle(title);
                    // Type 54 takes free text up to 40 characters, and type 55 takes up to 3
                    // digits, both without labels.
                    dialogField = new TextField("", value, 40, 0);
                    dialogForm.append(dialogField);
                    break;
                }
            case 55:
                {
                    dialogForm.setTitle(title);
                    dialogField = new TextField("", value, 3, 2);
                    dialogForm.append(dialogField);
                    break;
                }
            // An unknown type still gets an empty form with its title left blank and the two
            // commands.
            default:
                break;
        }
        // Every dialog form shares the same static Ok and Cancel commands, whose results return to
        // this object.
        dialogForm.addCommand(cmdOk);
        dialogForm.addCommand(cmdCancel);
        dialogForm.setCommandListener(this);
        show((Displayable) dialogForm);
    }

    // Fits the menu on screen; an auto height (-1) runs to the bottom edge
    private ListPopup createMenu(byte menuId, int x, int y, int width, int height, String[] items) {
        // y is given relative to Layout.top.
        int top = y + Layout.top;
        // 12 px are added to the requested width, and the result is capped at the screen width.
        // For example, width 100 on a 120 px screen becomes 112; at x 10 the right edge of 122
        // passes 116, so x moves to 4.
        width += 12;
        if (width > Layout.width) {
            width = Layout.width;
        }
        if (x + width > Layout.width - 4) {
            x = Layout.width - width - 4;
        }
        if (height == -1) {
            height = Layout.height - top - 5;
        }
        // The minimum height is three lines plus 10. When the height is raised to it, the menu is
        // moved up so it ends 5 px above the bottom, e.g. lineHeight 14 gives 52.
        int minHeight = GameData.lineHeight * 3 + 10;
        if (height < minHeight) {
            height = minHeight;
            top = Layout.height - 5 - height;
        }
        ListPopup menu = new ListPopup(x, top, width, height, items, new Image[0]);
        menu.id = (short) menuId;
        menu.setStyle((byte) 0, (byte) 1);
        menu.setListener(this);
        // Menu 59 replaces the main popup, while other ids are pushed on the popup stack.
        if (menuId == 59) {
            setMainPopup((Popup) menu);
        } else {
            pushPopup(menu);
        }
        return menu;
    }

    private ListPopup createMainMenu(int x, int y, int width, int height, String[] items) {
        // x, y and height are ignored: the main menu is always placed at (5, 5) and runs to the
        // bottom edge.
        return createMenu((byte) 59, 5, 5, width, -1, items);
    }

    private ListPopup createListMenu(int x, int y, int width, int height, String[] items) {
        // x and y pass through, but the height is always automatic.
        return createMenu((byte) 60, x, y, width, -1, items);
    }

    private ListPopup createOptionMenu(int x, int y, int width, int height, String[] items) {
        // Same as createListMenu, except that the menu gets id 61.
        return createMenu((byte) 61, x, y, width, -1, items);
    }
}
