/*
 * Runs an item bag screen: a centred panel of at most 200×240 with a tab row, an item grid, a
 * scrolling name strip, a description box, a money bar and at most one modal ListWindow. paint
 * works out the selected bag index from the tab and grid selection on each frame and reads that
 * card from the model's bag. handleKey gives keys to the open dialog first, and otherwise to the
 * grid; it then opens an action list, a confirmation or a tab list, each marked by its kind.
 * Choices reach the owner through notifyAction(0), with the chosen option text kept in title.
 */
package app.ui;

import java.util.Vector;

import game.Card;
import game.GameText;
import game.GameWorld;
import game.HudRenderer;
import game.ItemBag;
import game.MonsterModel;

import javax.microedition.lcdui.Graphics;

public final class ItemBagLayer extends Widget {
    private ItemGridPanel itemPanel;
    private MenuPanel actionBar;
    private TabBar tabPanel;
    /**
     * Number of tabs, used by selectTab as the upper bound for a tab index.
     */
    private static byte tabCount = (byte) GameText.bagTabs.length;
    /**
     * These sizes are static, so every instance shares them and each constructor overwrites them.
     * paint and the drawing helpers read whatever the last constructor set.
     */
    private static int panelWidth;
    private static int panelHeight;
    public boolean[] flags;
    private ListWindow dialog;
    private String title;
    private static final int footerHeight = GameText.fontHeight;
    /**
     * Last text handed to actionBar. It is null until the first paint, which is how
     * updatePageDescription detects its first call.
     */
    private String cachedText = null;
    private static final int lineHeight = GameText.fontHeight;
    private static final int headerHeight = HudRenderer.commandPanelHeight;
    private static int itemPanelHeight;
    private static final int textHeight = GameText.fontHeight;
    private static int descHeight;
    /**
     * Name last drawn in the strip. When the name changes, scrollTick restarts.
     */
    private String cachedTitle = null;
    private int scrollTick = 0;
    private MonsterModel model;

    public ItemBagLayer(MonsterModel model, int width, int height) {
        super((byte) 4);
        this.flags = new boolean[]{false, false, false};
        this.model = model;
        ItemBagLayer.panelWidth = width > 200 ? 200 : width;
        ItemBagLayer.panelHeight = height > 240 ? 240 : height;
        ItemBagLayer.itemPanelHeight = 70;
        // The description box gets whatever height is left after the margins, tab row, footer,
        // header, grid and name strip. For example, with panelHeight 240, font height 16 and
        // command panel height 20, that is 240 - 5 - 16 - 16 - 20 - 5 - 70 - 16 = 92.
        ItemBagLayer.descHeight = ItemBagLayer.panelHeight - 5 - ItemBagLayer.lineHeight - footerHeight - headerHeight - 5 - ItemBagLayer.itemPanelHeight - textHeight;
        this.tabPanel = new TabBar(GameText.bagTabs, 4, 5, 4 + GameText.maxWidth(GameText.bagTabs), ItemBagLayer.lineHeight);
        this.itemPanel = new ItemGridPanel(0, 5 + ItemBagLayer.lineHeight, ItemBagLayer.panelWidth, ItemBagLayer.itemPanelHeight, (byte) 1, model.bag, null);
        this.actionBar = new MenuPanel(3);
        this.actionBar.setColors(-1, -1, 6310728, 16708034);
        // Icons are loaded here and dropped again in reset, so each construction pairs with one
        // reset.
        HudRenderer.itemIcons = HudRenderer.loadItemIcons();
        // With the marker at -1, GetList builds the full action list rather than the single-option
        // one.
        ItemBag.unusedMarker = -1;
    }

    /**
     * Called by handleKey on key 65537 just before notifyChanged. After it runs, paint skips the
     * tab and item panels, and getSelectedIndex returns -1.
     */
    public final void reset() {
        HudRenderer.itemIcons = null;
        if (this.model.bag != null) {
            this.model.bag.clearAllStores();
        }
        this.cachedText = null;
        this.tabPanel = null;
        this.itemPanel = null;
        this.actionBar = null;
    }

    public final void paint(Graphics g, int sx, int sy) {
        short index;
        Card card;
        String desc;
        // Centres the panel. The translation is clamped at 0, so a panel wider than the screen
        // starts at the left edge instead of being shifted off it.
        int x = HudRenderer.screenWidth - panelWidth >> 1;
        int y = HudRenderer.screenHeight - panelHeight >> 1;
        g.translate(x > 0 ? x : 0, y > 0 ? y : 0);
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        g.setColor(6310728);
        g.fillRect(0, 0, panelWidth, panelHeight);
        HudRenderer.drawTiledFrame(g, 0, 0, panelWidth, panelHeight, 6310728);
        if (this.tabPanel != null) {
            this.tabPanel.paint(g);
        }
        HudRenderer.drawFrameCorners(g, 0, 0, panelWidth, panelHeight, 1);
        if (this.itemPanel != null) {
            this.itemPanel.paint(g, true, false);
        }
        index = (short) this.getSelectedIndex();
        if (this.model == null) {
            GameText.debug("ItemBagLayer , model is null");
            card = null;
        } else if (this.model.bag == null) {
            GameText.debug("ItemBagLayer , player bag is null");
            card = null;
        } else {
            card = this.model.bag.getItem(index);
        }
        // Without a card, shows text 377. A card in the special category shows a separator
        // character and its rarity after its label.
        if (card == null) {
            desc = GameText.get(377);
        } else {
            desc = card.label;
            if (card.isSpecialCategory()) {
                desc = desc + "\uff58" + card.rarity;
            }
        }
        // The strip sits right under the tab row, which starts at y 5, and the 70-pixel item grid.
        this.drawScrollingTitle(g, desc, 5 + lineHeight + itemPanelHeight);
        this.updatePageDescription(g, card == null ? "" : card.describe(), panelHeight - descHeight - headerHeight - footerHeight);
        HudRenderer.drawStatBar(g, 15578967, 4, panelHeight - footerHeight - headerHeight + 2, panelWidth - 8, footerHeight - 4, this.model.money1, this.model.money2, this.model.money3);
        // Subtracts the current translation to return to the screen origin, so the dialog is drawn
        // relative to the screen and not the panel.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (this.dialog != null) {
            this.dialog.paint(g);
        }
    }

    /**
     * Negative results are sentinels: -1 for no item panel, -2 for no tab panel and -3 for a tab
     * outside 0–3. For example, tab 2 with grid selection 4 gives 20 + 60 + 4 = 84.
     */
    public final int getSelectedIndex() {
        if (this.itemPanel == null) {
            GameText.debug("ItemBag UI get pos, itemPanel is null");
            return -1;
        }
        if (this.tabPanel == null) {
            GameText.debug("ItemBag UI get pos, tabPanel is null");
            return -2;
        }
        // the first tab starts at slot 20, each further tab 30 slots later
        int tab = this.tabPanel.getSelected();
        if (tab == 0) {
            return 20 + this.itemPanel.selection;
        }
        if (tab >= 1 && tab <= 3) {
            return 20 + tab * 30 + this.itemPanel.selection;
        }
        return -3;
    }

    public final Card getSelectedItem() {
        // Reads the bag from GameWorld.getMyBag, whereas paint reads model.bag. Both use the same
        // index.
        ItemBag bag = GameWorld.getMyBag();
        if (bag == null) {
            GameText.debug("Equip item, bag is null");
            return null;
        }
        return bag.getItem((short) this.getSelectedIndex());
    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * actionBar.show is called only when the text changes, so the box is not laid out again on
     * every frame. The first call always shows an empty text and only fills the cache; the real
     * text appears on the next frame unless it is empty. A null text shows "--" without touching
     * the cache.
     */
    private void updatePageDescription(Graphics g, String newText, int yPos) {
        if (this.cachedText == null) {
            this.cachedText = "";
            this.actionBar.show(this.cachedText, 4, yPos, panelWidth - 8, descHeight);
        } else if (newText == null) {
            this.actionBar.show("--", 4, yPos, panelWidth - 8, descHeight);
        } else if (!this.cachedText.equals(newText)) {
            this.cachedText = newText;
            this.actionBar.show(this.cachedText, 4, yPos, panelWidth - 8, descHeight);
        }
        this.actionBar.paint(g, false);
    }

    /**
     * Draws the name centred when it fits. Otherwise it draws the name left-anchored at the strip
     * centre and moves it left as scrollTick grows, starting over once it has moved its full
     * width. Anchors 33 and 36 are MIDP HCENTER|BOTTOM and LEFT|BOTTOM, and h is the bottom of the
     * strip.
     */
    private void drawScrollingTitle(Graphics g, String name, int y) {
        int w = 6 + (panelWidth - 12 >> 1);
        int h = y + textHeight;
        int cw = panelWidth - 12;
        if (!name.equals(this.cachedTitle)) {
            this.scrollTick = 0;
        }
        this.cachedTitle = name;
        int tw = GameText.font.stringWidth(name);
        g.setColor(10669212);
        HudRenderer.fillRoundRect(g, 6, y, panelWidth - 12, textHeight);
        g.setColor(1179678);
        if (tw < cw) {
            g.drawString(name, w, h, 33);
        } else {
            ++this.scrollTick;
            // Rounds the tick down to a multiple of 5, so the text jumps 5 pixels every 5 paints.
            // For example, tick 13 gives stride 10.
            int stride = this.scrollTick / 5 * 5;
            if (stride >= tw) {
                this.scrollTick = 0;
            }
            // Clips to the strip so the sliding text does not spill over the panel, then restores
            // the full screen.
            g.setClip(6, h - textHeight, cw, GameText.fontHeight);
            g.drawString(name, w - stride, h, 36);
            g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        }
    }

    /**
     * While a dialog is open it takes every key. Key 53 (keypad 5) and 65536 confirm, and 65537
     * closes the dialog without any action. Otherwise the grid moves first, then 53 opens the
     * action list, 65537 closes the screen and 65539 opens the tab list.
     */
    public final void handleKey(int keyCode, int repeatCount) {
        if (this.dialog != null) {
            if (keyCode == 65537) {
                this.dialog = null;
                return;
            }
            switch (this.dialog.kind) {
                case 0:
                    if (keyCode == 65536 || keyCode == 53) {
                        // Kind 0 is the confirmation. When its getTitle equals text 62, the dialog
                        // only closes. Any other choice closes it and reports action 0, with title
                        // still holding the option chosen in the earlier action list.
                        if (GameText.get(62).equals(this.dialog.getTitle())) {
                            this.dialog = null;
                        } else {
                            this.dialog = null;
                            this.notifyAction(0);
                        }
                    } else {
                        this.dialog.handleKey(keyCode, repeatCount);
                    }
                    break;
                case 1:
                    if (keyCode == 65536 || keyCode == 53) {
                        // title is stored before the dialog is replaced, so the confirmation can
                        // report it later. Options 58, 59, 183 and 184 ask for confirmation first;
                        // every other option is reported at once.
                        this.title = this.dialog.getTitle();
                        if (!GameText.get(58).equals(this.title) && !GameText.get(59).equals(this.title) && !GameText.get(183).equals(this.title) && !GameText.get(184).equals(this.title)) {
                            this.dialog = null;
                            this.notifyAction(0);
                        } else {
                            // The question box is 50 high and ends at the screen centre. The
                            // option list starts 5 pixels below it.
                            int yPos = HudRenderer.centerY - 50;
                            int listY = yPos + 50 + 5;
                            String text = GameText.get(505) + this.title + "?";
                            this.dialog = new ListWindow(-1, listY, -1, -1, GameText.confirmOptions, null, -1, yPos, -1, 50, new String[]{text}, null);
                            this.dialog.kind = 0;
                            this.dialog.scrolling = false;
                            this.dialog.setLightTheme();
                        }
                    } else {
                        this.dialog.handleKey(keyCode, repeatCount);
                    }
                    break;
                case 2:
                    if (keyCode == 65536 || keyCode == 53) {
                        this.title = this.dialog.getTitle();
                        this.dialog = null;
                        this.notifyAction(0);
                    } else {
                        this.dialog.handleKey(keyCode, repeatCount);
                    }
            }
            return;
        }
        // The grid sees each key before the switch below, so 53 reaches the grid as well as
        // opening the action list.
        if (this.itemPanel != null) {
            this.itemPanel.handleKey(keyCode);
        }
        switch (keyCode) {
            case 53:
                Card card = this.getSelectedItem();
                if (card != null) {
                    String[] list = GetList(card);
                    this.dialog = new ListWindow(-1, -1, 100, -1, list);
                    this.dialog.kind = 1;
                    this.dialog.setLightTheme();
                }
                break;
            case 65537:
                this.reset();
                this.notifyChanged();
                break;
            case 65539:
                // Lists tabs 209–212 minus the current one, so the list has three entries when the
                // current tab is 0–3. The chosen text comes back as title through a kind 2 dialog.
                int current = this.tabPanel.getSelected();
                Vector<String> svtemp = new Vector<>();
                if (current != 0) {
                    svtemp.addElement(GameText.get(209));
                }
                if (current != 1) {
                    svtemp.addElement(GameText.get(210));
                }
                if (current != 2) {
                    svtemp.addElement(GameText.get(211));
                }
                if (current != 3) {
                    svtemp.addElement(GameText.get(212));
                }
                String[] stemp = new String[svtemp.size()];
                svtemp.copyInto(stemp);
                ListWindow w = new ListWindow(-1, -1, 100, -1, stemp);
                w.kind = 2;
                this.dialog = w;
                this.dialog.setLightTheme();
        }
    }

    /**
     * Text 46 always comes first. A marker of 0–2 adds only text 208. Otherwise the list adds 58
     * for usable cards, then either 183 and 184 (special category above rarity 1) or 59, then
     * 205–207. A usable ordinary card gets six entries. A null card gives null.
     */
    private static String[] GetList(Card card) {
        String[] list = null;
        if (card != null) {
            boolean bo = ItemBag.unusedMarker >= 0 && ItemBag.unusedMarker < 3;
            Vector<String> svtemp = new Vector<>();
            svtemp.addElement(GameText.get(46));
            if (!bo) {
                if (card.canUse()) {
                    svtemp.addElement(GameText.get(58));
                }
                if (card.isSpecialCategory() && card.rarity > 1) {
                    svtemp.addElement(GameText.get(183));
                    svtemp.addElement(GameText.get(184));
                } else {
                    svtemp.addElement(GameText.get(59));
                }
                svtemp.addElement(GameText.get(205));
                svtemp.addElement(GameText.get(206));
                svtemp.addElement(GameText.get(207));
            } else {
                svtemp.addElement(GameText.get(208));
            }
            list = new String[svtemp.size()];
            svtemp.copyInto(list);
        }
        return list;
    }

    public final void refresh() {
        if (this.actionBar != null) {
            this.actionBar.refresh();
        }
    }

    public final void selectTab(int index) {
        // Shifts the caller's index by one, so selectTab(2) picks tab 3 and sets bagOffset 90, and
        // any negative index picks tab 0. The grid is reset before its offset changes.
        int id = index >= 0 ? index + 1 : 0;
        if (id >= 0 && id < tabCount) {
            this.tabPanel.setSelected(id);
            this.itemPanel.reset();
            this.itemPanel.bagOffset = id * 30;
        } else {
            GameText.debug(new StringBuffer().append("tabIndex out of bound:").append(id).toString());
        }
    }


}
