/*
 * Static drawing helpers for a MIDP game screen. They load the shared UI images once, then paint
 * the map scene, actor sprites with their labels, and HUD pieces such as soft keys, tiled frames,
 * stat bars, bitmap numbers, money fields and loading screens. drawObjects runs once per frame: it
 * clears the screen, sorts the visible actors from GameWorld into per-row Vectors in cellLists,
 * and then has the map draw itself, followed by the minimap and status panel. Most methods read
 * shared static state: the images filled in by loadResources, the size and center fields kept in
 * step by setScreenSize, and the tracked player. Anchor and transform arguments are the lcdui
 * Graphics anchor bits and Sprite transform codes, and mapDirection turns this code's own
 * direction numbers into those transform codes.
 */
package game;

import java.util.Enumeration;
import java.util.Vector;

import app.ui.Widget;
import game.map.GameMap;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {
    public static Image background = null;
    /**
     * Frame pieces, each drawn as a 16x16 region: drawFrame uses 0 for corners, 1 for top and
     * bottom edges and 2 for side edges, and drawFrameCorners uses 3; the right, bottom and
     * opposite corners come from mirrored copies rather than separate images.
     */
    private static Image[] wallTiles = null;
    private static Image arrowLeftRight = null;
    public static Image arrowUpDown = null;
    private static Image marker = null;
    public static Image[] statIcons;
    public static Image plusIcon = null;
    public static Image minusIcon = null;
    public static Image scrollIcon = null;
    public static Image[] moneyIcons = null;
    public static Image[] classIcons = null;
    private static Image infoIcon = null;
    private static Image[] markerIcons = null;
    private static Image[] effectIcons = null;
    public static Image[] itemIcons = null;
    public static Image actionIcon = null;
    public static Image[] buttonIcons;
    public static Image alphaIcon;
    public static Image okIcon;
    public static Image selectIcon;
    public static Image boxIcon;
    /**
     * Viewpoint actor: drawObjects passes it to the map viewport, measures culling distances from
     * it and leaves it out of the row buckets, and drawActor measures name-label distance from it;
     * it is a separate field from GameWorld.player.
     */
    public static PlayerInfo player = null;
    /**
     * One Vector of actors per visible map row, indexed by tileY minus the viewport's minimum tile
     * row; created on the first drawObjects call and only emptied, never resized, afterwards.
     */
    public static Vector[] cellLists = null;
    /**
     * Vertical strip of 18x8 soft-key labels; drawSoftKey shows one row of it through a clip.
     */
    private static Image commandIcons = null;
    private static Image commandPanel = null;
    public static int commandPanelHeight;
    private static Image[] numberFonts = null;
    /**
     * Cell width in pixels of each bitmap number font, indexed by font number; drawNumber advances
     * by this per glyph and getNumberWidth multiplies it by the string length.
     */
    private static byte[] charWidths = new byte[]{5, 11, 11};
    /**
     * Cell height of each number font, used for vertical anchoring and for the per-glyph clip in
     * drawNumber.
     */
    private static byte[] charHeights = new byte[]{7, 14, 14};
    /**
     * Per-font lookup indexed by character code minus 42, covering '*' through ':' (17 entries); a
     * value is the glyph's cell position in that font's strip, and -1 means the character is drawn
     * with the system font instead.
     */
    private static final byte[][] glyphIndex = new byte[][]{{-1, 11, -1, 12, 13, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1}, {-1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1}, {-1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1}};
    /**
     * Animation phase of the indeterminate loading bar; it advances by 2 per drawLoadingBar call
     * and wraps at 110, so it stays within byte range.
     */
    private static byte scrollOffset;
    public static Image nameBanner = null;
    /**
     * Defaults to 240x320 until setScreenSize is called; most helpers clear or reset the clip to
     * this full-screen rectangle.
     */
    public static short screenWidth = 240;
    public static short screenHeight = 320;
    private static short viewWidth = 240;
    private static short viewHeight = 320;
    /**
     * Computed once at class initialisation from the default size (120, 160); setScreenSize
     * recomputes both centers.
     */
    public static short centerX = (short)(HudRenderer.screenWidth >> 1);
    public static short centerY = (short)(HudRenderer.screenHeight >> 1);
    /**
     * With the 240x320 defaults these start at 240/24+1 = 11 columns and 320/24+1 = 14 rows, the
     * same values setScreenSize(240, 320) produces.
     */
    private static byte viewCols = (byte)(viewWidth / 24 + 1);
    private static byte viewRows = (byte)(viewHeight / 24 + 1);
    /**
     * Vertical camera shift: drawActor lifts NPC class icons by it, and drawStatusPanel shows the
     * first two effect icons only while it is zero.
     */
    public static int cameraOffsetY = 0;
    public static byte mode;

    /**
     * Loads every shared UI image; loadImage turns a missing resource into null, so most draw
     * helpers check for null before drawing. commandPanel is used at once for its height, so that
     * resource must load.
     */
    public static void loadResources() {
        commandIcons = loadImage("/common/cmd.png");
        commandPanel = loadImage("/common/cmdPanel.png");
        commandPanelHeight = commandPanel.getHeight();
        wallTiles = new Image[4];
        for (int i = 0; i < 4; ++i) {
            wallTiles[i] = loadImage(new StringBuffer().append("/common/w").append(i).append(".png").toString());
        }
        arrowLeftRight = loadImage("/common/aLR.png");
        arrowUpDown = loadImage("/common/aUD.png");
        marker = loadImage("/common/p.png");
        numberFonts = new Image[3];
        for (int i = 0; i < numberFonts.length; ++i) {
            numberFonts[i] = loadImage(new StringBuffer().append("/common/num").append(i).append(".png").toString());
        }
        statIcons = new Image[3];
        HudRenderer.statIcons[0] = loadImage("/common/hp.png");
        HudRenderer.statIcons[1] = loadImage("/common/mp.png");
        HudRenderer.statIcons[2] = loadImage("/common/exp.png");
        plusIcon = loadImage("/common/+.png");
        minusIcon = loadImage("/common/-.png");
        scrollIcon = loadImage("/common/scroll.png");
        moneyIcons = new Image[3];
        for (int i = 0; i < moneyIcons.length; ++i) {
            moneyIcons[i] = loadImage(new StringBuffer().append("/common/money").append(i).append(".png").toString());
        }
        classIcons = new Image[3];
        // Only slots 0 and 1 are loaded, so classIcons[2] stays null, and drawActor skips a null
        // icon.
        for (int i = 0; i < 2; ++i) {
            HudRenderer.classIcons[i] = loadImage(new StringBuffer().append("/common/s").append(i).append(".png").toString());
        }
        markerIcons = new Image[4];
        for (int i = 0; i < 4; ++i) {
            HudRenderer.markerIcons[i] = loadImage(new StringBuffer().append("/common/m").append(i).append(".png").toString());
        }
        infoIcon = loadImage("/common/info.png");
        actionIcon = loadImage("/common/a1.png");
        buttonIcons = new Image[6];
        for (int i = 0; i < 6; ++i) {
            // Slot 2 of buttonIcons is never loaded and stays null.
            if (i != 2) {
                HudRenderer.buttonIcons[i] = loadImage(new StringBuffer().append("/common/bt").append(i).append(".png").toString());
            }
        }
        okIcon = loadImage("/common/ok.png");
        selectIcon = loadImage("/common/s.png");
        boxIcon = loadImage("/common/bo.png");
        alphaIcon = loadImage("/common/aphla.png");
        effectIcons = new Image[4];
        for (int i = 0; i < 4; ++i) {
            HudRenderer.effectIcons[i] = loadImage(new StringBuffer().append("/common/e").append(i).append(".png").toString());
        }
    }

    /**
     * Empties each row bucket without dropping the Vectors, so they are reused from frame to
     * frame; it does nothing before the buckets exist.
     */
    public static void clearCellLists() {
        if (HudRenderer.cellLists == null) {
            return;
        }
        int i = HudRenderer.cellLists.length;
        for (int j = 0; j < i; ++j) {
            HudRenderer.cellLists[j].removeAllElements();
        }
    }

    /**
     * Per-frame scene pass: clear, move the viewport to the tracked player, bucket the actors that
     * may be drawn by map row, then draw the map, the minimap unless flag 16 is set, and the
     * status panel when flag 1 is set. Nothing but the black clear happens while GameWorld.map is
     * null.
     */
    public static void drawObjects(final Graphics g) {
        int objectsDrawn = 0;
        clearToBlack(g);
        final GameMap map = GameWorld.map;
        if (map == null) {
            return;
        }
        map.updateViewport(HudRenderer.player);
        final int minTileX = map.getMinTileX();
        final int maxTileX = map.getMaxTileX();
        final int minTileY = map.getMinTileY();
        final int maxTileY = map.getMaxTileY();
        // Buckets are sized once from the first map seen: the larger of its tile-row span and
        // screenHeight/24, plus 4. For example, rows 5..20 on a 320-pixel screen give max(15, 13)
        // + 4 = 19 Vectors.
        if (HudRenderer.cellLists == null) {
            int rowCount = HudRenderer.screenHeight / 24;
            int mapRowSpan;
            if ((mapRowSpan = maxTileY - minTileY) < rowCount) {
                mapRowSpan = rowCount;
            }
            HudRenderer.cellLists = new Vector[mapRowSpan + 4];
            for (int j = 0; j < HudRenderer.cellLists.length; ++j) {
                HudRenderer.cellLists[j] = new Vector();
            }
        }
        clearCellLists();
        final Enumeration models = GameWorld.getAllModels();
        while (models.hasMoreElements()) {
            PlayerInfo other;
            // kind works as a short countdown: 1 becomes 2 on this pass, and on the next pass 2
            // resets the appearance to action 0 (for stances 0 to 3 with an appearance) and
            // becomes 0. A stance outside 0 to 3 skips the reset, but kind still drops to 0.
            if ((other = (PlayerInfo)models.nextElement()).kind != 0) {
                if (other.kind == 1) {
                    other.kind = 2;
                }
                else if (other.kind == 2) {
                    switch (other.stance) {
                        case 0:
                        case 1:
                        case 2: {
                            if (other.appearance == null) {
                                break;
                            }
                            other.appearance.setAction(0);
                            break;
                        }
                        case 3: {
                            if (other.appearance == null) {
                                break;
                            }
                            other.appearance.setAction(0);
                            break;
                        }
                    }
                    other.kind = 0;
                }
            }
            // The row test allows one row past maxTileY, so the bucket index runs from 0 to the
            // span plus 1, inside the 4 spare buckets; the tracked player is never bucketed here.
            if (other.tileX >= minTileX && other.tileX <= maxTileX && other.tileY >= minTileY && other.tileY <= maxTileY + 1 && other != HudRenderer.player) {
                // Only mode-2 actors outside the player's group are limited: at most 20 per frame,
                // none at all under flag 1024, and unless flag 128 is set, none farther than 3
                // tiles (6 under flag 256) on either axis. For example, with the player at
                // (10,10), an actor at (14,12) has dx 4 > 3 and is skipped unless flag 256 is set.
                if (other.mode == 2 && !PlayerInfo.sameGroup(HudRenderer.player, other)) {
                    if (objectsDrawn >= 20 || GameWorld.hasPlayerFlag(1024)) {
                        continue;
                    }
                    if (!GameWorld.hasPlayerFlag(128)) {
                        int maxDistance = 3;
                        if (GameWorld.hasPlayerFlag(256)) {
                            maxDistance = 6;
                        }
                        if (Math.abs(HudRenderer.player.tileX - other.tileX) > maxDistance || Math.abs(HudRenderer.player.tileY - other.tileY) > maxDistance) {
                            continue;
                        }
                    }
                    ++objectsDrawn;
                }
                // A skipped actor never reaches this line because of the continue statements, and
                // actors of any other mode or group are bucketed without a count limit.
                HudRenderer.cellLists[other.tileY - minTileY].addElement(other);
            }
        }
        map.draw(g);
        if (!GameWorld.hasPlayerFlag(16)) {
            map.drawMinimap(g);
        }
        if (GameWorld.hasPlayerFlag(1)) {
            drawStatusPanel(g, GameWorld.player, false);
        }
    }

    /**
     * Draws each non-null string of line1 top-left aligned, starting at y 0 and moving down 15
     * pixels per drawn line; null entries take no space.
     */
    public static void drawTextLines(final Graphics g, final int color, final String[] line1, final String[] line2, final String[] line3, final String[] line4) {
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        g.setColor(color);
        int y = 0;
        if (line1 != null) {
            for (int i = 0; i < line1.length; ++i) {
                if (line1[i] != null) {
                    g.drawString(line1[i], 0, y, 20);
                    y += 15;
                }
            }
        }
    }

    /**
     * The sprite anchor is 12 pixels right of and 24 pixels below the actor's world position,
     * shifted by the map scroll, and images are anchored bottom-centre (33) at that point. Variant
     * 2 shows only the marker image, an appearance that is not ready draws nothing, and an actor
     * with no appearance is drawn only when it is GameWorld.player.
     */
    public static void drawActor(final Graphics g, final PlayerInfo model) {
        final int mapScrollX = GameMap.getScrollX();
        final int mapScrollY = GameMap.getScrollY();
        final int x = model.worldX + 12 + mapScrollX;
        final int y = model.worldY + 24 + mapScrollY;
        if (model.variant == 2) {
            if (HudRenderer.marker != null) {
                g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                g.drawImage(HudRenderer.marker, x, y, 33);
            }
            return;
        }
        if (model.appearance != null) {
            if (!model.appearance.isReady()) {
                return;
            }
            g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
            // update runs before draw, so each visible actor's animation advances once per call to
            // this method.
            model.appearance.update();
            model.appearance.draw(g, x, y);
            drawActorLabel(g, x, y, model);
            if (model instanceof Npc) {
                final int labelY = 0;
                final Npc npcInfo = (Npc)model;
                final int iconFrame;
                final Image icon;
                // getIconIndex selects the class icon directly; when it is null the icon is
                // skipped, but the label logic below still runs.
                if ((icon = HudRenderer.classIcons[iconFrame = npcInfo.getIconIndex()]) != null) {
                    final int drawImageX = x;
                    // The icon sits 40 pixels above the anchor point, lifted by cameraOffsetY and
                    // by another 8 pixels unless flag 64 is set. For example, with y = 200 and
                    // offset 0 it lands at 152, or at 160 under flag 64.
                    final int drawImageY = y + (labelY - HudRenderer.cameraOffsetY - (GameWorld.hasPlayerFlag(64) ? 0 : 8)) - 40;
                    g.drawImage(icon, drawImageX, drawImageY, 33);
                }
            }
            // A missing name is replaced in the actor itself, so later frames and other readers
            // see "--".
            if (model.name == null) {
                model.name = "--";
            }
            // Actors that are not mode 2 show their name only within 2 tiles of the tracked player
            // on both axes: mode 0 gets outlined text and any other mode gets plain text in a
            // single colour. Either way the method returns here.
            if (model.mode != 2) {
                if (Math.abs(HudRenderer.player.tileX - model.tileX) <= 2 && Math.abs(HudRenderer.player.tileY - model.tileY) <= 2) {
                    if (model.mode == 0) {
                        drawOutlinedText(g, 1061214, 1293182, model.name, x, model.worldY - 10 + mapScrollY, 33);
                    }
                    else {
                        g.setColor(16711680);
                        g.drawString(model.name, x, model.worldY - 10 + mapScrollY, 33);
                    }
                }
                return;
            }
            // Mode-2 names are hidden under flag 64 and for the local player; otherwise flag
            // 8388608 chooses plain text over the outlined text.
            if (!GameWorld.hasPlayerFlag(64) && model != GameWorld.player) {
                if (GameWorld.hasPlayerFlag(8388608)) {
                    g.setColor(4921903);
                    g.drawString(model.name, x, model.worldY - 10 + mapScrollY, 33);
                    return;
                }
                drawOutlinedText(g, 4921903, 14661055, model.name, x, model.worldY - 10 + mapScrollY, 33);
                return;
            }
        }
        else if (model == GameWorld.player) {
            if (HudRenderer.marker != null) {
                g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
                final int direction;
                // With no appearance the local player is shown as the marker, mirrored by
                // mapDirection(1) (Sprite transform 2) when stance is 0 and drawn untransformed
                // (mapDirection(0) = 0) for any other stance.
                final byte flag = (byte)((model.stance == 0) ? 1 : 0);
                final int drawX = x;
                final int drawY = y;
                direction = mapDirection(flag);
                final Graphics targetGraphics = g;
                final Image sourceImage = HudRenderer.marker;
                final int sourceWidth = sourceImage.getWidth();
                final int sourceHeight = sourceImage.getHeight();
                drawX(targetGraphics, sourceImage, 0, 0, sourceWidth, sourceHeight, direction, drawX, drawY, 33);
            }
            drawActorLabel(g, x, y, model);
        }
    }

    /**
     * Draws at most one rank icon 40 pixels above the sprite anchor. Rank 0 gets icon 2 when
     * accountId is positive and equals the low 24 bits of the current map id, or else icon 0 if it
     * is the local player. Ranks 1 and 2 share icon 1, rank 3 draws icon 3 top-centred just above
     * the anchor, and any other rank draws nothing.
     */
    private static void drawActorLabel(final Graphics g, int x, int y, final PlayerInfo model) {
        if (model == null) {
            return;
        }
        if (HudRenderer.markerIcons == null) {
            return;
        }
        switch (model.rank) {
            case 0: {
                if (model.accountId > 0) {
                    final int mapKey = GameWorld.map.mapId & 16777215;
                    if (model.accountId == mapKey) {
                        g.drawImage(HudRenderer.markerIcons[2], x, y - 40, 33);
                        break;
                    }
                }
                if (model == GameWorld.player) {
                    g.drawImage(HudRenderer.markerIcons[0], x, y - 40, 33);
                    break;
                }
                break;
            }
            case 1:
            case 2: {
                g.drawImage(HudRenderer.markerIcons[1], x, y - 40, 33);
                break;
            }
            case 3: {
                g.drawImage(HudRenderer.markerIcons[3], x - 2, y - 13, 17);
                break;
            }
        }
    }

    /**
     * Any failure, such as a missing resource or undecodable data, is reported as null rather than
     * thrown.
     */
    public static Image loadImage(final String resourcePath) {
        try {
            return Image.createImage(resourcePath);
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static void clearToBlack(final Graphics g) {
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }

    public static void clearToColor(final Graphics g, final int color) {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }

    /**
     * This replaces the clip rather than intersecting it, which undoes any narrower clip left by
     * an earlier helper.
     */
    private static void resetClip(Graphics g) {
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }

    /**
     * Resolves the anchor by hand and then draws top-left. The RIGHT bit (8) wins over HCENTER
     * (1), and BOTTOM (32) wins over VCENTER (2). For example, a 40x20 image at (0, 320) with
     * anchor 36 (BOTTOM|LEFT) is drawn with its top-left corner at (0, 300).
     */
    public static void drawAligned(final Graphics g, final Image image, final int x, final int y, final int anchor) {
        int drawX = x;
        int drawY = y;
        if (image == null) {
            return;
        }
        if ((anchor & 0x8) != 0x0) {
            drawX -= image.getWidth();
        }
        else if ((anchor & 0x1) != 0x0) {
            drawX -= image.getWidth() >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            drawY -= image.getHeight();
        }
        else if ((anchor & 0x2) != 0x0) {
            drawY -= image.getHeight() >> 1;
        }
        g.drawImage(image, drawX, drawY, 20);
    }

    /**
     * Maps this code's direction numbers to lcdui Sprite transform codes for drawRegion: 1 gives a
     * horizontal mirror (2), 2 a vertical flip (1), 4 a 180-degree rotation (3), and 3, 5, 6 and 7
     * the rotated or mirrored variants 5, 6, 4 and 7. Any other value gives no transform (0).
     */
    public static int mapDirection(final byte direction) {
        switch (direction) {
            case 1: {
                return 2;
            }
            case 2: {
                return 1;
            }
            case 3: {
                return 5;
            }
            case 4: {
                return 3;
            }
            case 5: {
                return 6;
            }
            case 6: {
                return 4;
            }
            case 7: {
                return 7;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * Draws the whole image with transform mapDirection(v) at (x, y) using anchor u. The locals
     * are shuffled (y2 holds x and x2 holds y), but they are passed to drawX in x, y order, so the
     * image lands at the given point.
     */
    public static void drawImageDirected(final Graphics g, final Image image, final int x, final int y, final int u, final int v) {
        final int direction;
        final Graphics targetGraphics = g;
        final Image sourceImage = image;
        final int n = 0;
        final int n2 = 0;
        final int sourceWidth = image.getWidth();
        final int sourceHeight = image.getHeight();
        direction = mapDirection((byte)v);
        final int n3 = x;
        final int n4 = y;
        final int n5 = u;
        final int anchor = n5;
        final int x2 = n4;
        final int y2 = n3;
        final int n6 = direction;
        final int n7 = sourceHeight;
        final int n8 = sourceWidth;
        drawX(targetGraphics, sourceImage, n2, n, n8, n7, n6, y2, x2, anchor);
    }

    /**
     * The only place drawRegion is called directly; a null image is ignored so callers can pass
     * images that failed to load.
     */
    public static void drawX(final Graphics g, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        if (image == null) {
            return;
        }
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    /**
     * A negative option hides that side. The left panel is drawn bottom-left as loaded, and the
     * right one is the same panel mirrored by transform 1 (mapDirection gives 2) and anchored
     * bottom-right (40), so one image serves both corners. Icons sit 8 pixels in from the edge and
     * 10 pixels above the bottom, the right one at screenWidth minus its 18-pixel width minus 8.
     */
    public static void drawSoftKeys(final Graphics g, final int leftOption, final int rightOption) {
        final int left = leftOption;
        final int right = rightOption;
        if (left >= 0) {
            drawAligned(g, commandPanel, 0, HudRenderer.screenHeight, 36);
            drawSoftKey(g, left, 8, HudRenderer.screenHeight - 8 - 2);
        }
        if (right >= 0) {
            drawImageDirected(g, commandPanel, HudRenderer.screenWidth, HudRenderer.screenHeight, 40, 1);
            drawSoftKey(g, right, HudRenderer.screenWidth - 18 - 8, HudRenderer.screenHeight - 8 - 2);
        }
    }

    private static void drawSoftKey(final Graphics g, final int index, final int x, final int y) {
        if (index < 0) {
            return;
        }
        final Image image = HudRenderer.commandIcons;
        if (HudRenderer.commandIcons == null) {
            GameText.log("Draw Soft Key, img is null");
            return;
        }
        g.setClip(x, y, 18, 8);
        // Shifts the strip up by index*8 so that only the wanted row shows through the 18x8 clip.
        // For example, index 3 puts the strip top at y-24, exposing strip rows 24 to 31.
        g.drawImage(image, x, y - (index << 3), 20);
        // The clip goes back to the full screen, not to whatever the caller had set.
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
    }

    /**
     * The four copies offset by one pixel left, right, down and up form the outline, and the fill
     * colour is drawn last so it stays on top.
     */
    public static void drawOutlinedText(final Graphics g, final int outlineColor, final int fillColor, final String text, final int anchorX, final int anchorY, final int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, anchorX - 1, anchorY, anchor);
        g.drawString(text, anchorX + 1, anchorY, anchor);
        g.drawString(text, anchorX, anchorY + 1, anchor);
        g.drawString(text, anchorX, anchorY - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, anchorX, anchorY, anchor);
    }

    /**
     * Draws a 5-pixel rounded track and a 1-pixel thumb, and only when height is at least 5. Thumb
     * position and length scale by total, which must be non-zero. For example, height 52 gives
     * trackHeight 50 and 48 usable pixels; with total 20, visible 5 and offset 10 the thumb starts
     * 24 pixels down and is 12 long, but never shorter than 1.
     */
    public static void drawScrollBar(final Graphics g, final int x, final int y, final int width, final int height, final int visible, final int total, final int offset) {
        final int trackHeight = height - 2;
        final int trackX = x;
        if (trackHeight > 2) {
            g.setColor(4522808);
            fillRoundRect(g, trackX, y, 5, trackHeight + 2);
            g.setColor(9649714);
            fillRoundRect(g, trackX + 1, y + 1, 3, trackHeight);
            final int thumbY = (trackHeight - 2) * offset / total;
            int thumbHeight;
            if ((thumbHeight = (trackHeight - 2) * visible / total) < 1) {
                thumbHeight = 1;
            }
            g.setColor(16177525);
            g.fillRect(trackX + 2, y + 2 + thumbY, 1, thumbHeight);
        }
    }

    /**
     * Draws nothing when image is null or the whole list fits. Otherwise a 10-pixel-wide track
     * gets the image centred on it at the proportional position of first+count, clamped to the
     * track bottom. For example, height 100, first 4, count 3 and total 20 put the marker 35
     * pixels down, and first+count == total puts it at the bottom.
     */
    public static void drawScrollIndicator(final Graphics g, final int x, final int y, final int width, final int height, final int first, final int count, final int visibleCount, final int total, final Image image, final int borderColor, final int reserved) {
        if (image == null) {
            return;
        }
        if (visibleCount >= total) {
            return;
        }
        g.setColor(19539);
        g.fillRect(x, y, 10, height);
        g.setColor(borderColor);
        g.drawRect(x, y, 10, height);
        final int trackHeight = height;
        int markerY = y + trackHeight * (first + count) / total;
        if (first + count == total) {
            markerY = y + trackHeight;
        }
        if (markerY > y + trackHeight) {
            markerY = y + trackHeight;
        }
        g.drawImage(image, x + 5, markerY, 17);
    }

    public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h, final int fillColor) {
        if (HudRenderer.wallTiles == null) {
            return;
        }
        // Only positive colours fill, so black (0) can never be used as a background fill; the
        // fill reaches one pixel beyond the frame on each side.
        if (fillColor > 0) {
            g.setColor(fillColor);
            g.fillRect(x - 1, y - 1, w + 3, h + 3);
        }
        // Edges are built from whole 16-pixel tiles: w/16 tiles across the top and flipped copies
        // along the bottom, h/16 down the left and mirrored copies down the right. For example, w
        // = 100 gives 6 tiles covering 96 pixels.
        final int columns = w / 16;
        final int rows = h / 16;
        for (int i = 0; i < columns; ++i) {
            g.drawImage(HudRenderer.wallTiles[1], x + i * 16, y, 20);
            drawX(g, HudRenderer.wallTiles[1], 0, 0, 16, 16, mapDirection((byte)2), x + i * 16, y + h, 36);
        }
        for (int i = 0; i < rows; ++i) {
            g.drawImage(HudRenderer.wallTiles[2], x, y + i * 16, 20);
            drawX(g, HudRenderer.wallTiles[2], 0, 0, 16, 16, mapDirection((byte)1), x + w, y + i * 16, 24);
        }
        // The corners are drawn last so they cover the edge tiles where they meet, each being the
        // same tile mirrored, flipped or rotated 180 degrees into place.
        g.drawImage(HudRenderer.wallTiles[0], x, y, 20);
        drawX(g, HudRenderer.wallTiles[0], 0, 0, 16, 16, mapDirection((byte)1), x + w, y, 24);
        drawX(g, HudRenderer.wallTiles[0], 0, 0, 16, 16, mapDirection((byte)2), x, y + h, 36);
        drawX(g, HudRenderer.wallTiles[0], 0, 0, 16, 16, mapDirection((byte)4), x + w, y + h, 40);
    }

    /**
     * Draws a frame, a panel inset 5 pixels and a lighter rectangle inset 2 more, then corner
     * pieces chosen by the bits of anchor, which is passed on as the corner mask. The title is
     * centred horizontally, and its baseline anchor at mid-height plus half the font height
     * centres it vertically.
     */
    public static void drawPanel(final Graphics g, final String title, final int x, final int y, final int width, final int height, final int anchor) {
        final int fillColor = 8875091;
        final int borderColor = 16177525;
        final int panelColor = 13215078;
        final int titleTextColor = 16709814;
        final int titleFillColor = 8875091;
        final int shadowOffset = 2;
        drawFrame(g, x, y, width, height, fillColor);
        final int borderX = x + 5;
        final int borderY = y + 5;
        final int panelWidth = width - 10;
        final int panelHeight = height - 10;
        g.setColor(panelColor);
        g.fillRect(borderX, borderY, panelWidth, panelHeight);
        g.setColor(borderColor);
        g.fillRect(borderX + shadowOffset, borderY + shadowOffset, panelWidth - 2 * shadowOffset, panelHeight - 2 * shadowOffset);
        drawFrameCorners(g, x, y, width, height, anchor);
        if (title != null) {
            final int textX = x + (width >> 1);
            final int textY = y + height / 2 + GameText.fontHeight / 2;
            drawOutlinedText(g, titleFillColor, titleTextColor, title, textX, textY, 33);
        }
    }

    /**
     * Bit 1 adds the top-left and mirrored top-right corner pieces, and bit 2 adds the flipped
     * bottom-left and rotated bottom-right ones; both bits can be set together.
     */
    public static void drawFrameCorners(final Graphics g, final int x, final int y, final int w, final int h, final int corners) {
        if ((corners & 0x1) != 0x0) {
            g.drawImage(HudRenderer.wallTiles[3], x, y, 20);
            drawX(g, HudRenderer.wallTiles[3], 0, 0, 16, 16, mapDirection((byte)1), x + w, y, 24);
        }
        if ((corners & 0x2) != 0x0) {
            drawX(g, HudRenderer.wallTiles[3], 0, 0, 16, 16, mapDirection((byte)2), x, y + h, 36);
            drawX(g, HudRenderer.wallTiles[3], 0, 0, 16, 16, mapDirection((byte)4), x + w, y + h, 40);
        }
    }

    /**
     * Three overlapping rectangles step in one pixel per row at the top and bottom, rounding the
     * corners by two pixels. Heights of 3 or less are drawn as a plain rectangle.
     */
    public static void fillRoundRect(final Graphics g, final int x, final int y, final int w, final int h) {
        if (h <= 3) {
            g.fillRect(x, y, w, h);
            return;
        }
        g.fillRect(x + 2, y, w - 4, h);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.fillRect(x, y + 2, w, h - 4);
    }

    public static void drawArrow(final Graphics g, int x, int y, final int anchor, final int type) {
        Image image = null;
        int direction = 0;
        // The missing breaks are what make the pairs work: type 1 sets the mirror direction and
        // then falls into case 0 for the left/right image, and type 3 sets the vertical flip and
        // falls into case 2 for the up/down image. Unknown types leave the image null and draw
        // nothing.
        switch (type) {
            case 1:
                direction = 1;
            case 0:
                image = HudRenderer.arrowLeftRight;
                break;
            case 3:
                direction = 2;
            case 2:
                image = HudRenderer.arrowUpDown;
                break;
            default:
                break;
        }
        if (image == null) {
            return;
        }
        // The anchor is resolved here against the untransformed image size and then passed on as
        // top-left (20), the same way drawAligned does it.
        if ((anchor & 0x8) != 0x0) {
            x -= image.getWidth();
        }
        else if ((anchor & 0x1) != 0x0) {
            x -= image.getWidth() >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            y -= image.getHeight();
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= image.getHeight() >> 1;
        }
        drawImageDirected(g, image, x, y, 20, direction);
    }

    /**
     * Assumes a fixed width for every character, including the ones drawNumber renders with the
     * system font or skips. For example, font 1 with "120" gives 11*3 = 33. A null text or an
     * unknown font gives 0.
     */
    public static int getNumberWidth(final int font, final String text) {
        if (text == null) {
            return 0;
        }
        final int length = text.length();
        if (font >= 0 && font < HudRenderer.charWidths.length) {
            return HudRenderer.charWidths[font] * length;
        }
        return 0;
    }

    public static int getNumberHeight(final int font) {
        if (font >= 0 && font < HudRenderer.charHeights.length) {
            return HudRenderer.charHeights[font];
        }
        return 0;
    }

    /**
     * Anchors with getNumberWidth and getNumberHeight, then draws each character from '*' to ':'
     * either as a strip glyph or with the system font. Characters outside that range are skipped
     * without advancing x. font must index numberFonts (0 to 2), since that array is read without
     * a range check.
     */
    public static void drawNumber(final Graphics g, final String text, int x, int y, final int font, final int anchor) {
        if ((anchor & 0x8) != 0x0) {
            x -= getNumberWidth(font, text);
        }
        else if ((anchor & 0x1) != 0x0) {
            x -= getNumberWidth(font, text) / 2;
        }
        if ((anchor & 0x20) != 0x0) {
            y -= getNumberHeight(font);
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= getNumberHeight(font) / 2;
        }
        if (text != null && HudRenderer.numberFonts[font] != null) {
            final int length = text.length();
            for (int i = 0; i < length; ++i) {
                final char c = text.charAt(i);
                if (c >= '*' && c <= ':') {
                    // The strip is drawn shifted left by glyph times the cell width, so only that
                    // cell shows through the clip. For example, glyph 3 in font 0 is drawn at x-15
                    // and shows strip pixels 15 to 19.
                    final byte glyph = HudRenderer.glyphIndex[font][c - 42];
                    if (glyph != -1) {
                        // cut the glyph out of the horizontal number strip
                        final int clipX = g.getClipX();
                        final int clipY = g.getClipY();
                        final int clipWidth = g.getClipWidth();
                        final int clipHeight = g.getClipHeight();
                        // clipRect intersects with the caller's clip, so glyphs never spill
                        // outside it, and the saved clip is restored after each glyph.
                        g.clipRect(x, y, HudRenderer.charWidths[font], HudRenderer.charHeights[font]);
                        g.drawImage(HudRenderer.numberFonts[font], x - glyph * HudRenderer.charWidths[font], y, 0);
                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                        x += HudRenderer.charWidths[font];
                    }
                    else {
                        // A single byte is enough to rebuild the character because every code
                        // reaching this point is between 42 and 58.
                        final byte[] bytes = {(byte)c};
                        final String single = new String(bytes);
                        g.drawString(single, x, y, 20);
                        x += g.getFont().stringWidth(single);
                    }
                }
            }
        }
    }

    /**
     * Draws a label cell from x 0 and, if hasValue, a value cell gap pixels to its right; without
     * a value the label stretches across the whole screen and nothing else is drawn. Text is
     * centred horizontally with its bottom anchor at y + (rowHeight + fontHeight)/2, and since
     * rowHeight equals the font height that is the row's bottom edge.
     */
    public static void drawOptionRow(final Graphics g, final String label, final String value, final int x, final int y, int labelWidth, final int valueWidth, final int gap, final boolean selected, final boolean showArrows, final boolean hasValue) {
        final int borderColor = 6310728;
        final int labelFill = 15593891;
        final int labelText = 6310728;
        final int labelFillSelected = 16764491;
        final int labelTextSelected = 6310728;
        final int valueFill = 8875091;
        final int valueText = 16177525;
        final int valueFillSelected = 11375212;
        final int valueTextSelected = 16764491;
        final int rowHeight = GameText.fontHeight;
        if (!hasValue) {
            labelWidth = HudRenderer.screenWidth;
        }
        g.setColor(!selected ? labelFill : labelFillSelected);
        g.fillRect(0, y, labelWidth, rowHeight);
        g.setColor(!selected ? labelText : labelTextSelected);
        g.drawString(label, 0 + (labelWidth >> 1), y + (rowHeight + GameText.fontHeight >> 1), 33);
        g.setColor(borderColor);
        g.drawRect(0, y, labelWidth, rowHeight);
        if (!hasValue) {
            return;
        }
        final int valueX = labelWidth + 0 + gap;
        g.setColor(!selected ? valueFill : valueFillSelected);
        g.fillRect(valueX, y, valueWidth, rowHeight);
        g.setColor(!selected ? valueText : valueTextSelected);
        g.drawString(value, valueX + (valueWidth >> 1), y + (rowHeight + GameText.fontHeight >> 1), 33);
        g.setColor(borderColor);
        g.drawRect(valueX, y, valueWidth, rowHeight);
        // The left arrow is anchored VCENTER|LEFT (6) just inside the value cell, and the right
        // one uses type 1, the mirrored image, anchored VCENTER|RIGHT (10).
        if (showArrows) {
            drawArrow(g, valueX + 1, y + (rowHeight >> 1), 6, 0);
            drawArrow(g, valueX + valueWidth - 1, y + (rowHeight >> 1), 10, 1);
        }
    }

    /**
     * Centres a backdrop box, 70x40 when space allows and otherwise 4 pixels smaller than the
     * area, with a 10-pixel band along its bottom. For example, w = 60 and h = 50 give a 56x40
     * box. A null model gets a "--" placeholder, and a model without an appearance leaves the box
     * empty.
     */
    public static void drawPortrait(final Graphics g, final int x, final int y, final int w, final int h, final PlayerInfo model) {
        final int backColor = 16709814;
        final int footColor = 12225449;
        final int boxWidth = w >= 70 ? 70 : w - 4;
        final int boxHeight = h >= 44 ? 40 : h - 4;
        final int halfWidth = boxWidth >> 1;
        final int halfHeight = boxHeight >> 1;
        final int midX = x + (w >> 1);
        final int midY = y + (h >> 1);
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        g.setColor(backColor);
        g.fillRect(midX - halfWidth, midY - halfHeight, boxWidth, boxHeight);
        g.setColor(footColor);
        g.fillRect(midX - halfWidth, midY + halfHeight - 10, boxWidth, 10);
        if (model == null) {
            g.setColor(4522808);
            g.drawString("--", midX, y + (h + GameText.fontHeight) / 2, 33);
            return;
        }
        if (model.appearance == null) {
            return;
        }
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        model.appearance.update();
        model.appearance.draw(g, midX, midY);
    }

    /**
     * A selectable cell: a null model shows text string 522 centred, and otherwise the model's
     * appearance is advanced one frame and drawn at the cell centre, 18 pixels lower.
     */
    public static void drawActorSlot(final Graphics g, final PlayerInfo model, final int x, final int y, final int w, final int h, final boolean selected) {
        final int fillColor = 11375212;
        final int borderColor = 8875091;
        final int fillSelected = 16709814;
        final int borderSelected = 16764491;
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        g.setColor(!selected ? fillColor : fillSelected);
        g.fillRect(x, y, w, h);
        g.setColor(!selected ? borderColor : borderSelected);
        g.drawRect(x, y, w, h);
        if (model == null) {
            g.setColor(4522808);
            g.drawString(GameText.getString(522), x + w / 2, y + (h + GameText.fontHeight) / 2, 33);
            return;
        }
        if (model.appearance == null) {
            return;
        }
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        model.appearance.update();
        model.appearance.draw(g, x + w / 2, y + h / 2 + 18);
    }

    /**
     * The icon is required, and without it nothing is drawn. value is clamped to max, a max of 0
     * fills the whole bar, and any positive value shows at least one pixel. For example, width 35,
     * value 3 and max 200 give 35*3/200 = 0, raised to 1. The bar is always 5 pixels tall whatever
     * height is passed, and starts 17 pixels right of x when fixedIconWidth is set or 2 pixels
     * past the icon otherwise.
     */
    public static void drawBar(final Graphics g, final int x, final int y, final int width, final int height, final Image icon, final int frameColor, final int fillColor, final int emptyColor, int value, final int max, final boolean showText, final boolean fixedIconWidth) {
        if (icon == null) {
            GameText.log("draw bar, img is null");
            return;
        }
        if (value > max) {
            value = max;
        }
        int barX;
        if (fixedIconWidth) {
            barX = x + 12 + 5;
        }
        else {
            barX = x + icon.getWidth() + 2;
        }
        final int textX = barX + width + 5;
        g.drawImage(icon, x, y, 20);
        final int barHeight = 5;
        g.setColor(frameColor);
        g.fillRect(barX - 1, y, width + 2, barHeight);
        int filled;
        if (max == 0) {
            filled = width;
        }
        else {
            filled = width * value / max;
        }
        if (filled <= 0 && value > 0) {
            filled = 1;
        }
        final int remaining = width - filled;
        g.setColor(fillColor);
        g.fillRect(barX, y + 1, filled, barHeight - 2);
        g.setColor(emptyColor);
        g.fillRect(barX + filled, y + 1, remaining, barHeight - 2);
        if (!showText) {
            return;
        }
        // The "value/max" text uses number font 0 and starts 5 pixels past the bar's right end.
        drawNumber(g, new StringBuffer().append(value).append("/").append(max).toString(), textX, y, 0, 20);
    }

    /**
     * Six lines fan out from (x, y) to the points x-3 through x+2 on the row 5 pixels above,
     * filling a small triangle whose tip is at (x, y).
     */
    public static void drawPointer(final Graphics g, final int color, final int x, final int y, final int width, final int height) {
        final int left = x - 3;
        final int top = y - 5;
        g.setColor(color);
        for (int i = 0; i < 6; ++i) {
            g.drawLine(x, y, i + left, top);
        }
    }

    /**
     * Same as the full form with highlight -1, which outlines no field.
     */
    public static void drawMoneyBar(final Graphics g, final int backColor, final int x, final int y, final int w, final int h, final int rightValue, final int middleValue, final int leftValue) {
        drawMoneyBar(g, backColor, x, y, w, h, rightValue, middleValue, leftValue, -1);
    }

    /**
     * Splits w into three sections, each with an icon and a dark field, holding leftValue,
     * middleValue and rightValue in that order; highlight 1 to 3 outlines the matching field. A
     * field fits fieldWidth/5 digits of font 0, and longer numbers lose their last three digits,
     * replaced by ".". For example, w = 150 gives sections of 48, fields of 36 and 7 digits, so
     * 12345678 is shown as "12345.". Only three digits are ever dropped.
     */
    public static void drawMoneyBar(final Graphics g, final int backColor, final int x, final int y, final int w, final int h, final int rightValue, final int middleValue, final int leftValue, final int highlight) {
        g.setColor(backColor);
        g.fillRect(x, y, w, h);
        final int sectionWidth = w / 3 - 2;
        final int fieldWidth = sectionWidth - 10 - 2;
        final int maxDigits = fieldWidth / HudRenderer.charWidths[0];
        if (HudRenderer.moneyIcons == null) {
            return;
        }
        g.drawImage(HudRenderer.moneyIcons[1], x + 2, y + (h >> 1), 6);
        g.setColor(6310728);
        g.fillRect(x + 2 + 10, y + 3, fieldWidth, h - 6);
        if (highlight == 1) {
            g.setColor(15813120);
            g.drawRect(x + 2 + 10, y + 3, fieldWidth, h - 6);
        }
        String leftText;
        if ((leftText = new StringBuffer().append("").append(leftValue).toString()).length() > maxDigits) {
            leftText = new StringBuffer().append(leftText.substring(0, leftText.length() - 3)).append(".").toString();
        }
        drawNumber(g, leftText, x + 2 + 10 + (fieldWidth >> 1), y + (h >> 1), 0, 3);
        // Each later section starts sectionWidth further right plus 2 pixels, which is why the
        // field x offsets go 2, 4 and 6 before the 10-pixel icon gap.
        g.drawImage(HudRenderer.moneyIcons[0], x + 2 + sectionWidth, y + (h >> 1), 6);
        g.setColor(6310728);
        g.fillRect(x + 4 + sectionWidth + 10, y + 3, fieldWidth, h - 6);
        if (highlight == 2) {
            g.setColor(15813120);
            g.drawRect(x + 4 + sectionWidth + 10, y + 3, fieldWidth, h - 6);
        }
        String middleText;
        if ((middleText = new StringBuffer().append("").append(middleValue).toString()).length() > maxDigits) {
            middleText = new StringBuffer().append(middleText.substring(0, middleText.length() - 3)).append(".").toString();
        }
        drawNumber(g, middleText, x + 4 + sectionWidth + 10 + (fieldWidth >> 1), y + (h >> 1), 0, 3);
        g.drawImage(HudRenderer.moneyIcons[2], x + 2 + (sectionWidth << 1), y + (h >> 1), 6);
        g.setColor(6310728);
        g.fillRect(x + 6 + (sectionWidth << 1) + 10, y + 3, fieldWidth, h - 6);
        if (highlight == 3) {
            g.setColor(15813120);
            g.drawRect(x + 6 + (sectionWidth << 1) + 10, y + 3, fieldWidth, h - 6);
        }
        String rightText;
        if ((rightText = new StringBuffer().append("").append(rightValue).toString()).length() > maxDigits) {
            rightText = new StringBuffer().append(rightText.substring(0, rightText.length() - 3)).append(".").toString();
        }
        drawNumber(g, rightText, x + 6 + (sectionWidth << 1) + 10 + (fieldWidth >> 1), y + (h >> 1), 0, 3);
    }

    /**
     * Two outer-colour outlines, at the rectangle and 2 pixels outside it, surround an
     * inner-colour outline 1 pixel outside.
     */
    public static void drawDoubleRect(final Graphics g, final int x, final int y, final int w, final int h, final int outerColor, final int innerColor) {
        g.setColor(outerColor);
        g.drawRect(x, y, w, h);
        g.drawRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(innerColor);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
    }

    /**
     * Tiles the image row by row from (x, y) under a clip set to the region, so partial tiles at
     * the right and bottom are cut off. The loop draws until a row starts past y+h, and the
     * caller's clip is restored afterwards.
     */
    public static void fillTiled(final Graphics g, final int x, final int y, final int w, final int h, final Image image) {
        if (image == null) {
            return;
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        g.setClip(x, y, w, h);
        final int width = image.getWidth();
        final int height = image.getHeight();
        int tileX = x;
        int tileY = y;
        while (tileY <= h + y) {
            g.drawImage(image, tileX, tileY, 0);
            if ((tileX += width) >= w + x) {
                tileX = x;
                tileY += height;
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds four variants of the same item sheet: 0 with its own palette and 1 to 3 with the PLTE
     * chunk replaced from the .pl resources. The array is only returned, not stored; drawItemIcon
     * reads itemIcons, so it draws nothing until that field is set. The plain variant goes through
     * createImage, whose decode errors are not caught here.
     */
    public static Image[] loadItemIcons() {
        if (HudRenderer.itemIcons != null) {
            return HudRenderer.itemIcons;
        }
        final byte[] data = GameText.readResource("/common/i.png");
        final byte[] palette1 = GameText.readResource("/common/i_1.pl");
        final byte[] palette2 = GameText.readResource("/common/i_2.pl");
        final byte[] palette3 = GameText.readResource("/common/i_3.pl");
        final Image[] images = new Image[4];
        images[0] = createImage(data);
        images[1] = loadColorImage(data, palette1);
        images[2] = loadColorImage(data, palette2);
        images[3] = loadColorImage(data, palette3);
        return images;
    }

    private static void drawLoadingBar(final Graphics g, final int y) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        // The phase is advanced before drawing, so each call moves the blocks 2 pixels and they
        // wrap back to the start after 55 calls.
        if ((HudRenderer.scrollOffset += 2) >= 110) {
            HudRenderer.scrollOffset = 0;
        }
        final int barX = HudRenderer.screenWidth - 110 >> 1;
        g.setColor(16777215);
        g.fillRect(barX, y, 110, 8);
        g.setColor(19539);
        g.fillRect(barX + 1, y + 1, 108, 6);
        g.setColor(16763726);
        // The blocks are clipped to the 106-pixel interior; they start there at the current phase
        // and run out of the clip at the right edge. For example, at phase 104 only the first
        // block shows, cut at its 2nd pixel.
        g.setClip(barX + 2, clipY, 106, clipHeight);
        int blockX = barX + 2 + HudRenderer.scrollOffset;
        for (int i = 0; i < 3; ++i) {
            g.fillRect(blockX, y + 2, 5, 4);
            blockX += 6;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * When fullScreen is false, only the animated bar is drawn at mid-screen, without clearing.
     * Otherwise the screen is filled, the backdrop widget drawn, and either a determinate bar
     * (percent capped at 100, scaled to 106 pixels, so 50 gives 53) or the animated bar is placed
     * above the bottom text line, with the message 13 pixels below the bar's top.
     */
    public static void drawLoadingScreen(final Graphics g, int percent, final Widget backdrop, final String message, final boolean showPercent, final boolean fullScreen) {
        g.setClip(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        final int barX = (HudRenderer.screenWidth - 110) / 2;
        int barY = HudRenderer.screenHeight - GameText.fontHeight - 8 - 10;
        if (!fullScreen) {
            drawLoadingBar(g, HudRenderer.centerY - 4);
            return;
        }
        g.setColor(6310728);
        g.fillRect(0, 0, HudRenderer.screenWidth, HudRenderer.screenHeight);
        if (backdrop != null) {
            backdrop.draw(g, 0, 0);
        }
        if (showPercent) {
            g.setColor(16777215);
            g.fillRect(barX, barY, 110, 8);
            g.setColor(19539);
            g.fillRect(barX + 1, barY + 1, 108, 6);
            if (percent >= 100) {
                percent = 100;
            }
            final int filled = percent * 106 / 100;
            g.setColor(16763726);
            g.fillRect(barX + 2, barY + 2, filled, 4);
        }
        else {
            drawLoadingBar(g, barY);
        }
        barY += 13;
        drawOutlinedText(g, 4522808, 16776437, message, HudRenderer.centerX, barY, 17);
    }

    /**
     * Works on a copy of the bytes, so several variants can be made from one source array, as
     * loadItemIcons does. With usePalette 0 the bytes are decoded unchanged. Any exception,
     * including a decode failure, returns null.
     */
    public static Image loadColorImage(byte[] data, final byte[] palette, final String name, final int usePalette) {
        if (data == null) {
            return null;
        }
        try {
            if (usePalette != 0) {
                final byte[] copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, data.length);
                data = copy;
                // The scan skips the 8-byte PNG signature; each chunk is a 4-byte length, a 4-byte
                // type, its data and a 4-byte CRC, hence the step of length + 12. The type bytes
                // compared are the ASCII codes of "PLTE".
                final int end = copy.length - 8;
                int offset = 8;
                int paletteOffset;
                // walk the PNG chunks until the PLTE chunk is found
                while (true) {
                    if (offset >= end) {
                        paletteOffset = -1;
                        break;
                    }
                    final int chunkLength = GameText.readInt(copy, offset);
                    if (copy[offset + 4] == 80 && copy[offset + 5] == 76 && copy[offset + 6] == 84 && copy[offset + 7] == 69) {
                        paletteOffset = offset;
                        break;
                    }
                    offset += 12;
                    offset += chunkLength;
                }
                // Without a PLTE chunk the failure is only logged, and the image is still built
                // from the unmodified copy.
                if (paletteOffset < 0) {
                    GameText.log(new StringBuffer().append("loadColorImage() first palette BUG, imgName = ").append(name).toString());
                }
                else {
                    applyPalette(data, palette, paletteOffset);
                }
            }
            return createImage(data);
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Always uses the palette path, with an empty name for the log message.
     */
    public static Image loadColorImage(final byte[] data, final byte[] palette) {
        return loadColorImage(data, palette, "", 1);
    }

    /**
     * Unlike loadColorImage, this does not catch decode errors, so Image.createImage exceptions
     * reach the caller.
     */
    private static Image createImage(final byte[] data) {
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Overwrites the chunk in place, starting after its length and type fields. The palette bytes
     * must therefore supply the replacement data followed by a CRC. A longer palette has its extra
     * bytes ignored, and a shorter one is copied whole with a logged error. The chunk's length
     * field is not changed.
     */
    private static final void applyPalette(final byte[] data, final byte[] palette, final int chunkOffset) {
        if (palette == null) {
            return;
        }
        try {
            final int start = chunkOffset + 8;
            // chunk data plus its CRC
            int length;
            if ((length = GameText.readInt(data, chunkOffset) + 4) > palette.length) {
                GameText.log(new StringBuffer().append("applyPalette() Error: pl out of size!! length = ").append(length).toString());
                length = palette.length;
            }
            for (int i = 0; i < length; ++i) {
                data[start + i] = palette[i];
            }
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * grade chooses the palette variant, and index chooses a 12x12 cell on a sheet 10 cells wide.
     * For example, index 23 reads from (36, 24). The clip is left set to the icon cell afterwards.
     */
    public static void drawItemIcon(final Graphics g, final int index, final int grade, final int x, final int y) {
        if (HudRenderer.itemIcons == null) {
            GameText.log("drawItemIcon, imgItem is null");
            return;
        }
        if (grade >= 0 && grade < HudRenderer.itemIcons.length) {
            final Image image;
            if ((image = HudRenderer.itemIcons[grade]) == null) {
                GameText.log("drawItemIcon, img is null ");
                return;
            }
            final int srcX = 12 * (index % 10);
            final int srcY = 12 * (index / 10);
            g.setClip(x, y, 12, 12);
            g.drawImage(image, x - srcX, y - srcY, 20);
            return;
        }
        GameText.log(new StringBuffer().append("drawItemIcon, grade out of size! grade = ").append(grade).toString());
    }

    /**
     * A matched result shows the prefix plus string 307. Otherwise result 4 shows string 308 alone
     * and anything else shows the prefix plus string 309; because the match is tested first,
     * result 4 is only special when it differs from expected.
     */
    public static void drawResultBanner(final Graphics g, final byte result, final byte expected) {
        final boolean matched = result == expected;
        final String prefix = GameText.getString(306);
        String text;
        if (matched) {
            text = new StringBuffer().append(prefix).append(GameText.getString(307)).toString();
        }
        else if (result == 4) {
            text = GameText.getString(308);
        }
        else {
            text = new StringBuffer().append(prefix).append(GameText.getString(309)).toString();
        }
        // The banner is centred on centerY: an outer band fontHeight+6 tall, an inner band inset 3
        // pixels, and 4-pixel stripes one pixel above and below the outer band.
        final int top = HudRenderer.centerY - GameText.fontHeight / 2 - 3;
        g.setColor(matched ? 16763215 : 2533293);
        g.fillRect(0, top, HudRenderer.screenWidth, GameText.fontHeight + 6);
        g.setColor(matched ? 16774332 : 11067576);
        g.fillRect(0, top + 3, HudRenderer.screenWidth, GameText.fontHeight);
        drawOutlinedText(g, matched ? 14876729 : 3231101, 16776676, text, HudRenderer.centerX, top + 3, 17);
        g.setColor(matched ? 16750117 : 1536904);
        g.fillRect(0, top - 5, HudRenderer.screenWidth, 4);
        g.fillRect(0, top + GameText.fontHeight + 6 + 1, HudRenderer.screenWidth, 4);
    }

    /**
     * The normal layout sits 31 pixels above the bottom, starting 40 pixels left of centre;
     * compact moves it to the top-left and stops after the HP and MP bars. The bars start 10
     * pixels short of the info icon's right edge.
     */
    public static void drawStatusPanel(final Graphics g, final LocalPlayer info, final boolean compact) {
        if (info == null) {
            return;
        }
        int x = HudRenderer.centerX - 40;
        int y = HudRenderer.screenHeight - 31;
        if (compact) {
            x = 0;
            y = 0;
        }
        final int top = y;
        if (HudRenderer.infoIcon != null) {
            g.drawImage(HudRenderer.infoIcon, x, y, 0);
            int bannerY = y + 7;
            int bannerX = x + 3;
            // Portrait type 0 moves the name banner 2 pixels up and 1 pixel left; the banner is
            // drawn mirrored (transform 2).
            if (info.portraitType == 0) {
                bannerY = y + 5;
                bannerX = x + 2;
            }
            if (HudRenderer.nameBanner != null) {
                drawImageDirected(g, HudRenderer.nameBanner, bannerX, bannerY, 20, 1);
            }
            x += HudRenderer.infoIcon.getWidth() - 10;
            HudRenderer.infoIcon.getHeight();
        }
        if (!compact) {
            // The level and name are centred as one string: both start at centerX + 3 minus half
            // their combined width. For example, widths 24 and 40 give a start at centerX - 29,
            // and the name starts at centerX - 5.
            final String levelText = new StringBuffer().append("Lv").append(info.level).append(" ").toString();
            final String name = info.name;
            final int levelWidth = GameText.font.stringWidth(levelText);
            final int totalWidth = levelWidth + GameText.font.stringWidth(name);
            drawOutlinedText(g, 1048575, 0, levelText, HudRenderer.centerX + 3 - (totalWidth >> 1), top + 6, 36);
            drawOutlinedText(g, 4987443, 16594483, name, HudRenderer.centerX + 3 - (totalWidth >> 1) + levelWidth, top + 6, 36);
        }
        int hp;
        // Compact reads the hp field directly, while the full panel reads stat 0; both are drawn
        // against stat 2 as the maximum.
        if (compact) {
            hp = info.hp;
        }
        else {
            hp = info.getStat((byte)0);
        }
        int barY = top + 6;
        drawBar(g, x, barY, 35, 5, HudRenderer.statIcons[0], 4522808, 16759552, 10826303, hp, info.getStat((byte)2), false, false);
        barY += 7;
        drawBar(g, x, barY, 34, 5, HudRenderer.statIcons[1], 4522808, 1488895, 4672758, info.getStat((byte)1), info.getStat((byte)3), false, false);
        if (compact) {
            return;
        }
        barY += 7;
        drawBar(g, x, barY, 32, 5, HudRenderer.statIcons[2], 4522808, 16775632, 418922, info.getStat((byte)11), info.getStat((byte)80), false, false);
        // The effect icons form a 2x2 grid and depend on GameWorld.player, not on the info
        // argument; the top two also need cameraOffsetY to be 0.
        final LocalPlayer self = GameWorld.player;
        if (HudRenderer.effectIcons != null && self != null && self.statusData != null) {
            if (GameWorld.statusActive && HudRenderer.cameraOffsetY == 0) {
                g.drawImage(HudRenderer.effectIcons[0], x + 48, top + 5, 20);
            }
            if ((GameWorld.stateFlags & 2) != 0 && HudRenderer.cameraOffsetY == 0) {
                g.drawImage(HudRenderer.effectIcons[1], x + 60, top + 5, 20);
            }
            if (self.hasStatusEffect()) {
                g.drawImage(HudRenderer.effectIcons[2], x + 48, top + 15, 20);
            }
            if (self.mainItemId == 81 || self.subItemId == 81) {
                g.drawImage(HudRenderer.effectIcons[3], x + 60, top + 15, 20);
            }
        }
    }

    /**
     * Updates the screen size and centres, caps the view at 240x320 and derives the tile counts at
     * 24 pixels per tile. The increment tests the column count itself, so any count from 1 to 23
     * gains one. For example, 176x208 gives 176/24 = 7, raised to 8, and 208/24 = 8, raised to 9.
     */
    public static final void setScreenSize(final int width, final int height) {
        HudRenderer.screenWidth = (short)width;
        HudRenderer.screenHeight = (short)height;
        HudRenderer.centerX = (short)(HudRenderer.screenWidth >> 1);
        HudRenderer.centerY = (short)(HudRenderer.screenHeight >> 1);
        HudRenderer.viewWidth = (240 < HudRenderer.screenWidth) ? (short)240 : HudRenderer.screenWidth;
        HudRenderer.viewHeight = (320 < HudRenderer.screenHeight) ? (short)320 : HudRenderer.screenHeight;
        HudRenderer.viewCols = (byte)(HudRenderer.viewWidth / 24);
        if (HudRenderer.viewCols % 24 != 0) {
            ++HudRenderer.viewCols;
        }
        HudRenderer.viewRows = (byte)(HudRenderer.viewHeight / 24);
        if (HudRenderer.viewRows % 24 != 0) {
            ++HudRenderer.viewRows;
        }
    }
}
