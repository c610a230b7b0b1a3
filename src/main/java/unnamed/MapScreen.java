/*
 * Shows a scrollable map image with a marker for each entry of the shared Level.registry, lets the
 * player move a selection between them with direction keys or taps, and opens a ListWidget menu
 * for the selected entry. The constructor sizes the panel to fit both the screen and the map and
 * picks the starting entry. selectNode scrolls the map so that entry is in view. paint redraws the
 * markers and re-registers their tap regions each frame, and onTouch looks those regions up. While
 * menu is non-null, onKey and onTouch send input to the menu and side panel instead of the map,
 * and menu choices become fireAction codes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen extends Screen {

    private String title = "";
    /**
     * Map scroll offsets from GameUtils.clampScroll, added to the inner panel origin in paint so
     * the map image and all markers move together.
     */
    private int offsetX4, offsetY4;
    /**
     * Map size in pixels; stays 240 by 320 when the map image could not be built from its bytes.
     */
    private int mapWidth, mapHeight;
    /**
     * Visible map area: the panel width, and the panel height less the title strip, set once in
     * the constructor.
     */
    private int viewWidth, viewHeight;
    private Image mapImage = null;
    private Image frameImage = null;
    private Image nodeImage = null;
    private Image targetImage = null;
    private Image selectionImage = null;
    private Image alertImage = null;
    /**
     * While non-null the screen is modal: key and touch input go to this list instead of moving
     * the selection, and paint draws it last, above everything.
     */
    private ListWidget menu = null;
    private MessageBox sidePanel;
    /**
     * Index into Level.registry; getCurrentNode returns null when it is out of range.
     */
    private int selectedIndex;
    /**
     * Twice the renderer's blink phase, used to bob the alert and selection images.
     */
    private int pulseOffset = 0;
    /**
     * Shift that centres the panel on screen; paint translates by it and onTouch subtracts it, so
     * tap coordinates match the marker regions.
     */
    private int centerOffsetX, centerOffsetY;

    public MapScreen(int level, byte[] mapData, byte[] frameData) {
        super((short) 41);

        this.mapWidth = 240;
        this.mapHeight = 320;

        this.nodeImage = GameRenderer.loadImage("/common/wp.png");
        this.targetImage = GameRenderer.loadImage("/common/wp2.png");
        this.selectionImage = GameRenderer.loadImage("/common/boat.png");
        this.alertImage = GameRenderer.loadImage("/common/wp3.png");

        this.mapImage = GameRenderer.createImageFromBytes(mapData);
        this.frameImage = GameRenderer.createImageFromBytes(frameData);

        if (this.mapImage != null) {
            this.mapWidth = this.mapImage.getWidth();
            this.mapHeight = this.mapImage.getHeight();
        }

        // padding and counter hold the panel width and height; each starts at the screen size and
        // shrinks to the map size (plus the title strip for height), so a 200-pixel-wide map on a
        // 240 screen gives width 200 and centerOffsetX 20.
        this.padding = GameRenderer.screenWidth;
        this.counter = GameRenderer.screenHeight;

        if (this.padding > this.mapWidth) {
            this.padding = this.mapWidth;
        }

        if (this.counter - SlotMenu.panelHeight > this.mapHeight) {
            this.counter = this.mapHeight + SlotMenu.panelHeight;
        }

        this.centerOffsetX = GameRenderer.screenWidth - this.padding >> 1;
        this.centerOffsetY = GameRenderer.screenHeight - this.counter >> 1;

        this.viewWidth = this.padding;
        this.viewHeight = this.counter - SlotMenu.panelHeight;

        // Starts on the entry whose code equals DataLoader.mapId, falling back to index 0 when
        // none matches or the registry is absent.
        int startIndex = -1;
        if (Level.registry != null) {
            for (int i = 0; i < Level.registry.size(); i++) {
                Level node = (Level) Level.registry.elementAt(i);
                if (node != null && DataLoader.mapId == node.code) {
                    startIndex = i;
                    break;
                }
            }
        }

        if (startIndex >= 0) {
            this.selectNode(startIndex);
        } else {
            this.selectNode(0);
        }
    }

    /**
     * Besides recording the index, re-centres the scroll on the entry's level and score
     * coordinates and clears the tap regions, which paint rebuilds on the next frame at the new
     * offsets.
     */
    private final void selectNode(int index) {
        this.selectedIndex = index;
        Level node = getCurrentNode();
        if (node == null) {
            return;
        }

        this.title = node.text;
        this.offsetX4 = GameUtils.clampScroll(node.level, this.mapWidth, this.viewWidth, this.viewWidth >> 1);
        this.offsetY4 = GameUtils.clampScroll(node.score, this.mapHeight, this.viewHeight, this.viewHeight >> 1);

        this.regions.clear();
    }

    public final Level getCurrentNode() {
        if (this.selectedIndex >= 0 && this.selectedIndex < Level.registry.size()) {
            return (Level) Level.registry.elementAt(this.selectedIndex);
        }
        return null;
    }

    public final void onTick() {
        GameRenderer.advanceBlink();
        this.pulseOffset = GameRenderer.blinkPhase << 1;
        if(sidePanel != null) sidePanel.onTick();

    }

    public final String getSelection() {
        return null;
    }

    /**
     * Drops the shared static registry and connection table held by Level.
     */
    public final void onShow() {
        Level.registry = null;
        Level.table = null;
    }

    // Keys 50/52/54/56 pick the nearest node up/left/right/down of the current one.
    private final void selectNeighbor(int key) {
        Level currentNode = getCurrentNode();
        if (currentNode == null) {
            return;
        }

        int curX = currentNode.level;
        int curY = currentNode.score;
        // A candidate is kept only if it lies within a cone in the pressed direction; among those,
        // the smallest squared distance wins. Example: from (100,100), a node at (80,60) has dx 20
        // and dy 40; for key 50 it matches since 40*3/2 = 60 >= 20, for key 52 it fails since 40 >
        // 30, and its distance is 2000.
        int bestDistance = 9999999;
        int bestIndex = -1;

        for (int i = 0; i < Level.registry.size(); i++) {
            Level otherNode = (Level) Level.registry.elementAt(i);
            if (otherNode == null) {
                continue;
            }

            int otherX = otherNode.level;
            int otherY = otherNode.score;
            int dx = Math.abs(curX - otherX);
            int dy = Math.abs(curY - otherY);
            int distance = dx * dx + dy * dy;
            // The current entry never matches, because every test needs a strict coordinate
            // difference. Near-diagonal nodes, such as dx = dy, pass both an up/down and a
            // left/right test. Other keys leave match false.
            boolean match = false;
            
            switch (key) {
                case 50:
                    match = otherY < curY && dy * 3 / 2 >= dx;
                    break;
                case 56:
                    match = curY < otherY && dy * 3 / 2 >= dx;
                    break;

                case 52:
                    match = otherX < curX && dy <= dx * 3 / 2;
                    break;

                case 54:
                    match = otherX > curX && dy <= dx * 3 / 2;
                    break;
            }
            if( match && distance < bestDistance ) {
                bestDistance = distance;
                bestIndex = i;
            }
        }

        // With no match the selection stays unchanged.
        if (bestIndex != -1) {
            this.selectedIndex = bestIndex;
            this.selectNode(this.selectedIndex);
        }
    }

    public final void openMenu() {
        String[] items = { GameUtils.text(43), GameUtils.text(845) + getCurrentNode().text };
        // Width is the text width plus 4, raised to at least 100, then capped at screen width
        // minus 20; the cap wins on narrow screens, so a 100-pixel screen gives 80.
        int menuWidth = GameUtils.maxTextWidth(items) + 4;
        if (menuWidth < 100) {
            menuWidth = 100;
        }
        if (menuWidth >= GameRenderer.screenWidth - 20) {
            menuWidth = GameRenderer.screenWidth - 20;
        }
        
        this.menu = new ListWidget(-1, GameRenderer.centerY + 5, menuWidth, GameRenderer.centerY - 10, items);
        this.menu.setParentWidget(this);
        this.menu.applyAltColors();
        
        String description = "";
        Level level = this.getCurrentNode();
        if( level != null) {
            description = level.label;
        }
        
        // The side panel shows the entry's label and receives left and right keys while the menu
        // is open.
        this.sidePanel = MessageBox.createCentered(null, description);
    }

    public final void onKey(int key, int repeat) {
        // A non-zero repeat code replaces key, so held keys act like fresh presses.
        if (repeat != 0) {
            key = repeat;
        }

        if (this.menu != null) {
            // 65537 closes the menu and side panel without acting.
            if (key == 65537) {
                this.menu = null;
                this.sidePanel = null;
                return;
            }
            
            if (key == 65536 || key == 53) {
                 String selection = this.menu.getSelection();
                 // A null selection leaves the menu open. Otherwise both are closed before
                 // dispatch, so each branch below returns to the map view unless it builds a new
                 // list.
                 if( selection != null ) {
                    this.menu = null;
                    this.sidePanel = null;
                    
                    if (GameUtils.text(54).equals(selection)) {
                        this.fireAction(14);
                        return;
                    }
                    
                    if (GameUtils.text(43).equals(selection) || GameUtils.text(55).equals(selection)) {
                        return;
                    }
                    
                    if (GameUtils.text(844).equals(selection)) {
                        this.fireAction(13);
                        return;
                    }
                    
                    Level currentNode = this.getCurrentNode();
                    if (currentNode == null) {
                        return;
                    }
                    
                    // Entries with code 1 through 10 fire action 15 instead of showing the info
                    // list.
                    if (currentNode.code > 0 && currentNode.code <= 10) {
                        this.fireAction(15);
                        return;
                    }
                    
                    String infoText;
                    infoText = GameUtils.text(845) + currentNode.text;
                    infoText = infoText + "\n" + GameUtils.text(860) + ": " + GameUtils.text(1267) + DataLoader.localPlayer.info.sumCount(46578);
                    // Info layout: a 110-pixel preview area starting 80 pixels above centre, with
                    // the list placed 5 pixels below it; the new list becomes menu, so the screen
                    // stays modal.
                    int prevHeight = 110;
                    
                    int topY = GameRenderer.centerY - 80;
                    int infoPanelY = topY + prevHeight + 5;
                    this.menu = new ListWidget(-1, infoPanelY, -1, -1, GameUtils.pairLabelsC, null, -1, topY, -1, prevHeight, new String[]{infoText}, null);
                    this.menu.setParentWidget(this);
                    this.menu.needsScroll = false;
                    this.menu.applyAltColors();
                    return;
                 }
                 return;
            }
                
            // Left and right keys go to the side panel when there is one; all other keys go to the
            // menu.
            if( this.sidePanel != null && ( key == 52 || key == 54 )) {
                this.sidePanel.onKey(key, repeat);
            } else {
                this.menu.onKey(key, repeat);
            }
            
            return;
        }

        // Map view: 65537 or 65540 fire action 1, confirm opens a menu whose items depend on
        // isValid, and direction keys move the selection.
        switch (key) {
            case 65537:
            case 65540:
                this.fireAction(1);
                break;
            case 65536:
            case 53:
                Level currentNode = this.getCurrentNode();
                if (currentNode == null) {
                    return;
                }

                if (currentNode.isValid()) {
                    String[] items = { GameUtils.text(43), GameUtils.text(845) + currentNode.text };
                    this.menu = new ListWidget(items);
                    this.menu.setParentWidget(this);
                    this.menu.applyAltColors();
                } else {
                    String[] collectOptions = { GameUtils.text(43), GameUtils.text(844), GameUtils.text(846) };
                    this.menu = new ListWidget(collectOptions);
                    this.menu.setParentWidget(this);
                    this.menu.applyAltColors();
                }
                break;
            case 50:
            case 52:
            case 54:
            case 56:
                this.selectNeighbor(key);
        }
    }

    public final void onTouch(int x, int y, byte action) {
        // Action 0 and negative coordinates are ignored. Touches reach the side panel before the
        // menu when both exist.
        if (action == 0 || x < 0 || y < 0) {
            return;
        }

        if (this.menu != null) {
            
            if( this.sidePanel != null) {
                this.sidePanel.onTouch(x, y, action);
            }
            this.menu.onTouch(x, y, action);
            
        } else {
            // On the map only action 3 selects: a tap on an unselected marker selects it, and a
            // tap on the selected one acts as key 53 and opens its menu.
            if (action != 3) {
                return;
            }

            Object touchedIndex = this.findRegionAt(x - this.centerOffsetX, y - this.centerOffsetY);
            if (touchedIndex != null) {
                int index = ((Integer) touchedIndex).intValue();
                if (index != this.selectedIndex) {
                    this.selectNode(index);
                    return;
                }
                this.onKey(53, 0);
            }
        }
    }

    public final void paint(Graphics graphics, int clipX, int clipY) {
        // Centre the panel; the guard against negative offsets keeps it inside the screen.
        graphics.translate(this.centerOffsetX > 0 ? this.centerOffsetX : 0, this.centerOffsetY > 0 ? this.centerOffsetY : 0);
        int x = this.posX;
        int y = this.posY;

        GameRenderer.drawPanelFrame(graphics, x, y, this.padding, this.counter, 6310728);
        graphics.setColor(4228198);
        graphics.fillRect(x, y, this.padding, this.counter);

        x += 4;
        y += 3;

        if (this.title != null) {
            // The title strip takes panelHeight rows; y moves below it so the clip and the map
            // start under the title.
            GameRenderer.drawTitledPanel(graphics, this.title, x - 4, y - 3, this.padding, SlotMenu.panelHeight, 1);
            y += SlotMenu.panelHeight - 3;
        }

        // Clip to the inner area so the scrolled map and markers cannot draw over the frame.
        graphics.setClip(x, y, this.padding - 8, this.counter - y - 3);

        int drawX = x + this.offsetX4;
        int drawY = y + this.offsetY4;
        
        if (this.mapImage != null) {
            graphics.drawImage(this.mapImage, drawX, drawY, 0);
        }

        // Each table row gives four values, passed to drawCross as two map points shifted by the
        // scroll.
        if (Level.table != null) {
            graphics.setColor(15302450);
            for (int i = 0; i < Level.table.length; i++) {
                GameRenderer.drawCross(graphics, Level.table[i][0] + drawX, Level.table[i][1] + drawY, Level.table[i][2] + drawX, Level.table[i][3] + drawY);
            }
        }

        for (int i = 0; i < Level.registry.size(); i++) {
            Level node = (Level) Level.registry.elementAt(i);
            int nodeX = drawX + node.level;
            int nodeY = drawY + node.score;
            
            // Valid entries get the alert image pushed outward by pulseOffset toward the nearest
            // map edge. With mapWidth 240, level <= 60 pulses left and level >= 180 pulses right;
            // otherwise score in the top quarter pulses up and the rest pulse down.
            if (node.isValid() && this.alertImage != null) {
                if (node.level <= this.mapWidth / 4) {
                    GameRenderer.drawImageDirected(graphics, this.alertImage, nodeX - this.pulseOffset, nodeY, 3, 7);
                } else if (node.level >= this.mapWidth / 2 + this.mapWidth / 4) {
                    GameRenderer.drawImageDirected(graphics, this.alertImage, nodeX + this.pulseOffset, nodeY, 3, 6);
                } else if (node.score <= this.mapHeight / 4) {
                    GameRenderer.drawImageDirected(graphics, this.alertImage, nodeX, nodeY - this.pulseOffset, 3, 2);
                } else {
                    GameRenderer.drawImageDirected(graphics, this.alertImage, nodeX, nodeY + this.pulseOffset, 3, 0);
                }
                
                // Each drawn marker registers a 24-by-24 region centred on it, keyed by its
                // registry index, for onTouch.
                this.addRegion(new Integer(i), nodeX - 12, nodeY - 12, 24, 24);
                
            } else if (node.code == DataLoader.mapId) {
                // The entry for the current mapId uses the target image.
                if (this.targetImage != null) {
                    graphics.drawImage(this.targetImage, nodeX, nodeY, 3);
                    this.addRegion(new Integer(i), nodeX - 12, nodeY - 12, 24, 24);
                }
            } else if (this.nodeImage != null) {
                // Anchor 3 (HCENTER|VCENTER) centres each marker on its point.
                graphics.drawImage(this.nodeImage, nodeX, nodeY, 3);
                this.addRegion(new Integer(i), nodeX - 12, nodeY - 12, 24, 24);
            }
            
            if (i == this.selectedIndex && this.selectionImage != null) {
                // Anchor 33 (HCENTER|BOTTOM) stands the selection image on top of the marker,
                // bobbing upward with the pulse.
                graphics.drawImage(this.selectionImage, nodeX, nodeY - pulseOffset, 33);
            }
        }

        if (this.frameImage != null) {
            // Drawn with anchor 24 (TOP|RIGHT) against the panel's right inset, below the title,
            // in translated but unscrolled coordinates.
            graphics.drawImage(this.frameImage, this.padding - 4, 3 + SlotMenu.panelHeight, 24);
        }

        // Undo all translation and restore a full-screen clip so the side panel and menu paint in
        // screen coordinates on top of the map.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight);
        if (this.sidePanel != null) {
            this.sidePanel.paint(graphics, -1, -1);
        }
        if (this.menu != null) {
            this.menu.paint(graphics);
        }
    }
}
