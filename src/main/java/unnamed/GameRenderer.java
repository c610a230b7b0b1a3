/*
 * Draws the game's screens onto a MIDP Graphics. loadImages fills the static image fields from a
 * chunked pack (read by readResourceChunks) and from loose PNGs, and the drawing methods read
 * those fields and skip what is still null. drawGameScreen and drawWorld centre the current map on
 * focusActor, empty entityBuckets and refill it row by row with on-screen entities, call
 * map.paint, and then add HUD overlays. Most helpers narrow the clip and then reset it to
 * screenWidth x screenHeight, so setScreenSize must run first. Animation state (blinkPhase,
 * frameCounter, popupTimer, scrollOffset, progressAnim) moves forward as a side effect of the draw
 * calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏渲染器
 *
 * 负责地图/实体渲染、屏幕适配、UI 组件绘制
 * 直接操作 Graphics 输出
 */
public final class GameRenderer
{
    // ========== 图片资源 ==========
    public static Image logoImage = null;

    /**
     * Filled from four consecutive pack chunks. drawPanelFrame and drawPanelCorners draw 16x16
     * regions of these, mirrored through mapDirection for the right and bottom sides.
     */
    private static Image[] panelCorners = null; // 面板边框 [角, 横边, 竖边, 装饰角]
    public static Image iconLeft = null;
    public static Image iconRight = null;
    /**
     * Sheet of 12x12 cells, four per row, read by drawSmallIcon.
     */
    private static Image frameSheet = null;
    /**
     * drawEntity draws this at an entity's foot in place of its sprite for level-2 entities, and
     * for the local player when it has no frame.
     */
    private static Image markerImage = null;
    public static Image[] statIcons;
    /**
     * Horizontal strip of 19x21 cells. drawEntity selects cell colorIndex-1 for distant coloured
     * Heroes.
     */
    private static Image counterImage = null;
    public static Image extraImageA, extraImageB, extraImageC;
    /**
     * Three icons for drawStatTriple. Index 1 is drawn beside the first box, 0 beside the second
     * and 2 beside the third.
     */
    public static Image[] barIcons = null;
    /**
     * Indexed by Hero.getReadiness() in drawEntity. The loader fills only indices 0 and 1, and
     * drawEntity skips a null badge.
     */
    public static Image[] monsterIcons = null;
    /**
     * Loaded from /common/n0.png and /common/n1.png, matching the two filled monsterIcons entries.
     */
    private static Image[] monsterLabels = null;
    public static Image[] charIcons = null;
    private static Image playerFrame = null;
    private static Image levelBadge = null;
    /**
     * Four markers that drawTargetMarker selects by the entity's tier.
     */
    private static Image[] targetMarkers = null;
    /**
     * Five icons that drawGameScreen stacks 11 pixels apart down the right edge of the screen.
     */
    private static Image[] statusIcons = null;
    public static Image[] indicatorIcons = null;
    public static Image slotImage = null;
    /**
     * Default of 20, replaced by the width of /common/a1.png when that file loads.
     */
    public static int slotWidth = 20;
    public static Image[] buttonIcons;
    public static Image skillIconD, skillIconB, skillIconC, skillIconA;

    // ========== 地图渲染 ==========
    public static Unit2 focusActor = null; // 地图镜头锁定角色
    /**
     * The bucket index is gridY - viewMinRow. drawGameScreen allocates the array once, and
     * drawWorld expects it to exist already.
     */
    public static Vector[] entityBuckets = null; // 按地图行分桶，用于绘制排序

    // ========== 命中特效 ==========
    private static Image hitEffect = null; // 命中特效图（两帧横排）

    /**
     * Size of one frame of hitEffect. loadImages sets the width to half the image width, because
     * the sheet holds two frames side by side.
     */
    private static int effectWidth = 32;
    private static int effectHeight = 17;
    /**
     * Countdown of frame-1 draws left for a type 1 effect; -1 means no countdown is running.
     */
    private static int hitFlashFrames = -1;
    /**
     * Map-relative target and the camera position when the effect started, so that drawHitEffect
     * can move the effect with later camera scrolls.
     */
    private static int targetX = -1;
    private static int targetY = -1;
    private static int cameraOriginX = -1;
    private static int cameraOriginY = -1;


    /**
     * -1 means no effect; drawHitEffect sets it back to -1 when the countdown runs out.
     */
    public static int effectType = -1;

    // ========== 按钮 ==========
    public static Image buttonImage = null;
    /**
     * Stays 16 until buttonImage loads. drawPlayerPanel raises the panel by this much when
     * hasButtonRow is set.
     */
    public static int buttonHeight = 16;

    // ========== 指令叠加面板 ==========
    public static Image iconSheet = null;
    /**
     * Steps of the popup left: startPopup sets 12, drawPopupCircle counts it down, and 0 means
     * idle.
     */
    private static int popupTimer = 0;

    public static Image cmdSheet = null;
    public static Image cmdPanel = null;
    /** Set by the world view while the player's figure reaches into the top bar area. */
    public static boolean overlapsTopBar = false;
    /**
     * Height of the top command bar image; HUD elements in drawGameScreen and drawPlayerPanel are
     * pushed down by it.
     */
    public static int cmdPanelHeight;

    // ========== 地图指令 ==========
    public static int cmdWidth = 18;
    public static int cmdFrameHeight = 8;
    private static int cmdFrameCount = 7;
    /**
     * Y of the command icons in drawTopBars; loadImages raises it to 4 on medium and tall screens.
     */
    private static byte topBarOffset = 2;
    /**
     * Horizontal inset of the command icons from each screen edge: 10 by default, 15 on medium
     * screens, 33 on tall ones.
     */
    private static byte cmdMarginX = 10;
    /**
     * loadImages adds 5 and, on tall screens, 5 more, so after the first load this is 10 or 15.
     */
    public static byte panelPadding = 5;

    // ========== 数字字符 ==========
    private static Image[] digitSheets = null;
    /**
     * Width of every glyph in each of the three digit sheets; all glyphs in a set share one width,
     * which measureDigits relies on.
     */
    private static byte[] digitWidths = { 11, 11, 11 };
    public static final byte[] digitHeights = { 13, 14, 14 };
    /**
     * One row per digit set, indexed by character code minus 42, so it covers the 17 characters
     * from '*' to ':'. Each entry is the glyph's column in the sheet, or -1 to draw that character
     * with the current font.
     */
    private static final byte[][] digitGlyphMap = {
        {-1, 11, -1, 12, 13, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1},
        {-1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1},
        {-1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1}
    };

    // ========== 通用 UI ==========
    private static byte progressAnim;
    /**
     * drawDialog advances this and draws it just above the load bar when it is set.
     */
    public static Sprite2 overlayPanel = null;
    /**
     * When true, drawPlayerPanel lifts the full-layout panel by buttonHeight.
     */
    public static boolean hasButtonRow = false;
    /**
     * drawPlayerPanel draws this inside playerFrame, mirrored horizontally.
     */
    public static Image portrait = null;

    // ========== 屏幕尺寸 ==========
    /** 屏幕宽度 */
    public static short screenWidth = (short) 240, screenHeight = (short) 320;
    /**
     * The screen size capped at 240x320 by setScreenSize; tileCols and tileRows are derived from
     * it.
     */
    private static short designWidth = 240, designHeight = 320;
    public static short centerX = (short) (screenWidth >> 1), centerY = (short) (screenHeight >> 1);

    // ========== 地图瓦片参数 ==========
    private static byte tileCols = (byte) (designWidth / 24 + 1), tileRows = (byte) (designHeight / 24 + 1);

    // ========== 动画相位 ==========
    public static int blinkPhase = 0;
    /**
     * Counts 1 to 5 and then resets to 0 in advanceBlink; drawPopupCircle uses its parity to slow
     * the popup.
     */
    private static byte frameCounter;

    // ========== 屏幕状态 ==========
    public static boolean pauseFlag = false;
    /**
     * Shared by drawTextFitAligned and drawLabelFit, so two scrolling lines drawn in one frame
     * each move it forward.
     */
    public static short scrollOffset = 0;

    // ========================================================================
    // 屏幕效果
    // ========================================================================

    /**
     * 显示命中特效
     */
    public static void showHitEffect(int type, int x, int y)
    {
        // Records the effect. Only type 1 also starts the three-step countdown that later clears
        // effectType.
        effectType = type;

        if (type == 1)
        {
            hitFlashFrames = 3;
        }

        targetX = x;
        targetY = y;
        // Saves the camera now, so that the effect keeps its map position while the camera moves.
        cameraOriginX = TileMap.cameraX;
        cameraOriginY = TileMap.cameraY;
    }

    /**
     * 绘制命中特效
     */
    public static void drawHitEffect(Graphics g, int frame)
    {
        // The countdown advances only on calls with frame 1, so a type 1 effect ends after three
        // frame-1 draws, whatever the number of frame-0 draws.
        if (frame == 1 && hitFlashFrames > 0)
        {
            hitFlashFrames--;

            if (hitFlashFrames <= 0)
            {
                effectType = -1;
            }
        }

        if (hitEffect == null)
        {
            return;
        }

        // Moves the target by how far the camera has shifted since showHitEffect. Example: target
        // 100, origin camera -50 and camera now -60 give cx = 100 + 50 - 60 = 90.
        int cx = targetX - cameraOriginX + TileMap.cameraX;
        int cy = targetY - cameraOriginY + TileMap.cameraY;

        // Clips to one frame centred on the target. The sheet is shifted left by
        // frame*effectWidth, so frame 1 shows the right half.
        g.setClip(cx - (effectWidth >> 1), cy - (effectHeight >> 1), effectWidth, effectHeight);
        g.drawImage(hitEffect, cx - (effectWidth >> 1) - frame * effectWidth, cy - (effectHeight >> 1), Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // ========================================================================
    // 屏幕尺寸检测
    // ========================================================================

    private static boolean isMediumScreen()
    {
        // Both screen sides must be at least 320. A tall screen (at least 320x460) is always
        // medium as well.
        return screenWidth >= 320 && screenHeight >= 320;
    }

    public static boolean isLargeScreen()
    {
        return screenWidth >= 320 && screenHeight >= 320;
    }

    public static boolean isTallScreen()
    {
        return screenWidth >= 320 && screenHeight >= 460;
    }

    // ========================================================================
    // 图标绘制
    // ========================================================================

    /**
     * 从 9x9 图标条中绘制一个图标
     */
    public static void drawIconFrame(Graphics g, int state, int index, int x, int y)
    {
        if (iconSheet == null)
        {
            return;
        }

        // The 9x9 cells sit in one row, two per state, and cell state*2+index is chosen. Example:
        // state 1, index 1 gives cell 3, source x 27, drawn bottom-centred at (x, y).
        drawImageRegion(g, iconSheet, 0 + ((state << 1) + index) * 9, 0, 9, 9, 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // ========================================================================
    // 资源加载
    // ========================================================================

    /**
     * 加载游戏所有图片资源
     */
    public static void loadImages()
    {
        String baseName = "/common/p4";
        byte[][] data;
        int index;

        // If the pack cannot be read, the method returns with every image null, and each draw
        // method checks for null before drawing.
        if ((data = readResourceChunks(baseName)) == null)
        {
            return;
        }

        // Chunks are used in a fixed order, and index counts them, so every read below must keep
        // the pack's order; skipping one shifts all later images.
        index = 0;
        cmdSheet = createImageFromBytes(data[index++]);
        cmdWidth = cmdSheet.getWidth();
        cmdFrameHeight = cmdSheet.getHeight() / cmdFrameCount;

        cmdPanel = createImageFromBytes(data[index++]);
        cmdPanelHeight = cmdPanel.getHeight();

        // Applied on every call, so a second call adds the padding again.
        panelPadding += 5;
        if (isTallScreen())
        {
            panelPadding += 5;
        }

        if (isLargeScreen())
        {
            buttonImage = loadImage("/common/button_big.png");
        }
        else
        {
            buttonImage = loadImage("/common/button.png");
        }

        // On medium screens the pack's command sheet and panel are replaced by larger PNGs and
        // their sizes are recomputed. The pack chunks were still used, so the index stays aligned.
        if (isMediumScreen())
        {
            if (isTallScreen())
            {
                cmdSheet = loadImage("/common/cmd_5800.png");
                cmdPanel = loadImage("/common/cmdPanel_5800.png");

                cmdWidth = cmdSheet.getWidth();
                cmdFrameHeight = cmdSheet.getHeight() / cmdFrameCount;

                cmdPanelHeight = cmdPanel.getHeight();

                // Tall screens get a wider inset and icons set lower, matching the larger hit
                // areas that drawTopBars creates for them.
                cmdMarginX = 33;
                topBarOffset = 4;
            }
            else
            {
                cmdSheet = loadImage("/common/cmd_big.png");
                cmdPanel = loadImage("/common/cmdPanel_big.png");

                cmdWidth = cmdSheet.getWidth();
                cmdFrameHeight = cmdSheet.getHeight() / cmdFrameCount;

                cmdPanelHeight = cmdPanel.getHeight();

                cmdMarginX = 15;
                topBarOffset = 4;
            }
        }

        if (buttonImage != null)
        {
            buttonHeight = buttonImage.getHeight();
        }

        panelCorners = new Image[4];

        int cornerIndex = 0;
        while (cornerIndex < 4)
        {
            panelCorners[cornerIndex++] = createImageFromBytes(data[index++]);
        }

        iconLeft = createImageFromBytes(data[index++]);
        iconRight = createImageFromBytes(data[index++]);
        frameSheet = createImageFromBytes(data[index++]);
        markerImage = createImageFromBytes(data[index++]);

        // pEff.png holds two effect frames side by side. If it is missing, drawHitEffect draws
        // nothing.
        hitEffect = loadImage("/common/pEff.png");
        if (hitEffect != null)
        {
            effectWidth = hitEffect.getWidth() / 2;
            effectHeight = hitEffect.getHeight();
        }

        // All three digit sets come from the pack first, so three chunks are used even when
        // bNum.png then replaces set 0.
        digitSheets = new Image[3];
        for (int i = 0; i < digitSheets.length; i++)
        {
            digitSheets[i] = createImageFromBytes(data[index++]);
        }

        Image bnum = loadImage("/common/bNum.png");
        if (bnum != null)
        {
            digitSheets[0] = bnum;
        }

        statIcons = new Image[3];
        statIcons[0] = createImageFromBytes(data[index++]);
        statIcons[1] = createImageFromBytes(data[index++]);
        statIcons[2] = createImageFromBytes(data[index++]);

        extraImageA = createImageFromBytes(data[index++]);
        extraImageB = createImageFromBytes(data[index++]);
        extraImageC = createImageFromBytes(data[index++]);

        barIcons = new Image[3];
        for (int i = 0; i < barIcons.length; i++)
        {
            barIcons[i] = createImageFromBytes(data[index++]);
        }

        // Both arrays have three slots but only two are filled, so index 2 stays null.
        monsterIcons = new Image[3];
        monsterLabels = new Image[3];
        for (int i = 0; i < 2; i++)
        {
            monsterIcons[i] = createImageFromBytes(data[index++]);
            monsterLabels[i] = loadImage("/common/n" + i + ".png");
        }

        charIcons = new Image[3];

        for (int i = 0; i < 2; i++)
        {
            charIcons[i] = createImageFromBytes(data[index++]);
        }

        targetMarkers = new Image[4];
        for (int i = 0; i < 4; i++)
        {
            targetMarkers[i] = createImageFromBytes(data[index++]);
        }

        playerFrame = createImageFromBytes(data[index++]);

        // The chunk is read to keep the index aligned, then a1.png replaces it. If a1.png is
        // missing, slotImage ends null and slotWidth keeps its default.
        slotImage = createImageFromBytes(data[index++]);
        slotImage = loadImage("/common/a1.png");

        if (slotImage != null)
        {
            slotWidth = slotImage.getWidth();
        }

        levelBadge = createImageFromBytes(data[index++]);

        // 第 2 项在资源包中不存在
        buttonIcons = new Image[6];
        // The index does not move for slot 2, so buttonIcons[2] stays null and later chunks stay
        // in step.
        for (int iconIndex = 0; iconIndex < 6; iconIndex++)
        {
            if (iconIndex != 2)
            {
                buttonIcons[iconIndex] = createImageFromBytes(data[index++]);
            }
        }

        // The pack order is A, B, C, D, which differs from the order of the field declarations.
        skillIconA = createImageFromBytes(data[index++]);
        skillIconB = createImageFromBytes(data[index++]);
        skillIconC = createImageFromBytes(data[index++]);
        skillIconD = createImageFromBytes(data[index++]);

        statusIcons = new Image[5];
        for (int iconIndex = 0; iconIndex < 5; iconIndex++)
        {
            statusIcons[iconIndex] = createImageFromBytes(data[index++]);
        }

        // Loaded after the pack, so the pack chunk count does not affect it.
        counterImage = loadImage("/common/ns.png");
    }

    /**
     * 读取资源包：1 字节块数，每块 2 字节长度 + 数据
     */
    private static byte[][] readResourceChunks(String path)
    {
        byte[][] chunks;
        int count;

        try
        {
            Class clazz = GameRenderer.class;
            // getResourceAsStream returns null for a missing path, and the first read then throws
            // into the catch below.
            DataInputStream in = new DataInputStream(clazz.getResourceAsStream(path));

            // readByte is signed, so a count byte above 127 gives a negative size, which throws
            // and makes the method return null.
            chunks = new byte[count = in.readByte()][];

            for (int i = 0; i < count; i++)
            {
                int length;

                // readShort is signed, so a chunk can be at most 32767 bytes. A zero or negative
                // length leaves that entry null, and createImageFromBytes turns it into a null
                // image.
                if ((length = in.readShort()) > 0)
                {
                    chunks[i] = new byte[length];

                    in.readFully(chunks[i]);
                }
            }

            in.close();
        }
        catch (Exception ex)
        {
            return null;
        }

        return chunks;
    }

    // ========================================================================
    // 地图渲染
    // ========================================================================

    /**
     * 清空实体渲染桶
     */
    public static void clearBuckets()
    {
        // Before drawGameScreen first allocates the buckets there is nothing to clear. After that
        // the Vectors are reused and only emptied.
        if (entityBuckets == null)
        {
            return;
        }

        int length = entityBuckets.length;
        for (int i = 0; i < length; i++)
        {
            entityBuckets[i].removeAllElements();
        }
    }

    /**
     * Battle-scene version of drawGameScreen: it buckets BattleScene2's units, may shake the
     * camera, and calls map.paint with true. entityBuckets must already exist, which
     * drawGameScreen ensures; the focus actor is never bucketed here.
     */
    public static void drawWorld(Graphics g)
    {
        TileMap map;
        int mapX0, mapX1;
        int mapY0, mapY1;
        Unit2 actor;
        int shakeX;
        int shakeY;

        clearScreen(g);

        if ((map = DataLoader.currentMap) == null)
        {
            return;
        }

        // centerOn updates the map's viewMin/Max column and row fields, which the culling below
        // reads.
        map.centerOn(focusActor);

        mapX0 = map.viewMinCol;
        mapX1 = map.viewMaxCol;
        mapY0 = map.viewMinRow;
        mapY1 = map.viewMaxRow;

        // 填充实体渲染桶
        clearBuckets();
        Enumeration enumeration = BattleScene2.instance.units.elements();
        while (enumeration.hasMoreElements())
        {
            if ((actor = (Unit)enumeration.nextElement()) != null)
            {
                actor.updateFrames();

                // One row past viewMaxRow is accepted. Example: rows 5 to 18 are visible and gridY
                // 19 goes to bucket 14, which the +4 spare buckets cover.
                if (actor.gridX >= mapX0 && actor.gridX <= mapX1 && actor.gridY >= mapY0 && actor.gridY <= mapY1 + 1 && actor != focusActor)
                {
                    entityBuckets[actor.gridY - mapY0].addElement(actor);
                }
            }
        }

        // 震屏
        if (BattleScene2.instance.shaking)
        {
            // Java's % keeps the sign of nextInt(), so the jolt is -6..6 horizontally and -3..3
            // vertically.
            shakeX = GameUtils.random.nextInt() % 7;
            shakeY = GameUtils.random.nextInt() % 4;

            TileMap.cameraX += shakeX;
            TileMap.cameraY += shakeY;

            // The view bounds are recomputed after the jolt so that paint uses the shaken window;
            // the buckets were filled with the unshaken bounds.
            map.updateViewBounds(TileMap.cameraX, TileMap.cameraY);
        }

        map.paint(g, true);
    }

    /**
     * 绘制主游戏画面（地图与实体）
     *
     * @param g 图形上下文
     */
    public static void drawGameScreen(Graphics g)
    {
        TileMap map;
        int mapX0, mapX1;
        int mapY0, mapY1;
        int monsterCount = 0;

        clearScreen(g);

        if ((map = DataLoader.currentMap) == null)
        {
            return;
        }

        map.centerOn(focusActor);
        mapX0 = map.viewMinCol;
        mapX1 = map.viewMaxCol;
        mapY0 = map.viewMinRow;
        mapY1 = map.viewMaxRow;

        // Allocated once: rows = max(viewMaxRow - viewMinRow, screenHeight/24) + 4. Example: a
        // 320-pixel screen gives 13, and a view spanning 14 rows gives 18 buckets. A later change
        // of screen size does not resize the array.
        if (entityBuckets == null)
        {
            int visible;

            if ((visible = mapY1 - mapY0) < screenHeight / 24)
            {
                visible = screenHeight / 24;
            }

            entityBuckets = new Vector[visible + 4];

            for (int i = 0; i < entityBuckets.length; i++)
            {
                entityBuckets[i] = new Vector();
            }
        }
        // map.paint draws the buckets through HudRenderer, the twin renderer that TileMap is
        // written against, so both hold the same buckets.
        HudRenderer.entityBuckets = entityBuckets;

        clearBuckets();
        // In the special state the minimap is drawn with busy set and the score HUD appears. cull
        // additionally makes GameState.updateTarget run for every entity, even those off screen.
        boolean busy = GameState.isSpecialState();
        boolean cull = DataLoader.blocked || busy;

        Enumeration enumeration = DataLoader.getObjects();
        while (enumeration.hasMoreElements())
        {
            Unit2 entity;
            Unit2 linked;

            entity = (Unit2)enumeration.nextElement();

            if (cull)
            {
                GameState.updateTarget(entity);
            }
            entity.updateFrames();

            // The same visible-window test as in drawWorld, including one extra row below the
            // view.
            if (entity.gridX < mapX0 || entity.gridX > mapX1 || entity.gridY < mapY0 || entity.gridY > mapY1 + 1)
            {
                continue;
            }

            // The focus actor itself is never put in a bucket, but its twin is when team mode is
            // off and the twin is in view.
            if (entity == focusActor)
            {
                if (entity.hasTwin() && !GameState.isTeamMode())
                {
                    linked = entity.twin;
                    if (linked.gridX >= mapX0 && linked.gridX <= mapX1 && linked.gridY >= mapY0 && linked.gridY <= mapY1 + 1)
                    {
                        entityBuckets[linked.gridY - mapY0].addElement(linked);
                    }
                }
                continue;
            }

            // 限制可见的其他玩家数量与距离
            if (entity.kind == 2 && !Unit2.sameGroup(focusActor, entity))
            {
                if (monsterCount >= 20)
                {
                    continue;
                }

                if (GameState.hasFlag(1024) || GameState.mode == 3)
                {
                    continue;
                }

                if (!GameState.hasFlag(128) && GameState.mode != 3)
                {
                    int visible = 3;

                    if (GameState.hasFlag(256) || GameState.mode == 1)
                    {
                        visible = 6;
                    }

                    if (Math.abs(focusActor.gridX - entity.gridX) > visible || Math.abs(focusActor.gridY - entity.gridY) > visible)
                    {
                        continue;
                    }
                }

                // Only entities that pass every filter are counted, so the 21st qualifying one is
                // dropped.
                monsterCount++;
            }

            entityBuckets[entity.gridY - mapY0].addElement(entity);

            // A twin goes into its own row's bucket after its owner, so within a row the owner is
            // drawn before its twin.
            if (entity.hasTwin() && (!GameState.isTeamMode()))
            {
                linked = entity.twin;
                if (linked.gridX >= mapX0 && linked.gridX <= mapX1 && linked.gridY >= mapY0 && linked.gridY <= mapY1 + 1)
                {
                    entityBuckets[linked.gridY - mapY0].addElement(linked);
                }
            }
        }

        map.paint(g, false);

        Actor.render(g);

        // The minimap is drawn unless flag 16 is set; the score HUD below also reclaims the
        // minimap's 94 pixels in that case.
        if (!GameState.hasFlag(16))
        {
            map.drawMiniMap(g, busy);
        }
        if (busy)
        {
            // Layout example for a 240-wide screen with the minimap: totalWidth 144, turnSpace
            // 11*2+2 = 24, barWidth 60, midX 73, lineY 2+7 = 9, and lineY2 is 9 plus the command
            // bar height.
            int digitH = digitHeight(1);
            int totalWidth = screenWidth - 2;

            if (!GameState.hasFlag(16))
            {
                totalWidth -= 94;
            }

            int turnSpace = measureDigits(1, 2) + 2;
            int barWidth = (totalWidth - turnSpace) >> 1;
            int midX = (totalWidth >> 1) + 1;
            int lineY = 2 + (digitH >> 1);
            int lineY2 = lineY + cmdPanelHeight;

            drawDigitString(g, "" + DataLoader.getMinutesLeft(), midX, lineY2, 1, Graphics.VCENTER | Graphics.HCENTER);

            // The left bar fills by 1000 - health and the right bar by mana, both out of 1000,
            // each bar inset to barWidth-2. Example: health 250 and width 58 give 58*750/1000 = 43
            // pixels.
            drawBarFill(g, midX - (turnSpace >> 1) - barWidth + 1, lineY2 - 5, barWidth - 2, 10, 16777215, 13959425, 16768079, 1000 - DataLoader.health, 1000);
            String leftLabel = GameUtils.text(776);
            // Text 777 is added to the left label when the local player's refValue equals counter,
            // and to the right label when it equals dataSize.
            if (DataLoader.localPlayer.refValue == DataLoader.counter)
            {
                leftLabel += GameUtils.text(777);
            }
            // Each label is drawn once a pixel lower in a dark colour and then in place, which
            // gives a drop shadow.
            g.setColor(7211829);
            g.drawString(leftLabel, midX - (turnSpace >> 1) - barWidth, lineY2 + 1 + 5, 0);
            g.setColor(16776542);
            g.drawString(leftLabel, midX - (turnSpace >> 1) - barWidth, lineY2 + 5, 0);

            drawBarFill(g, midX + (turnSpace >> 1) + 1, lineY2 - 5, barWidth - 2, 10, 16777215, 16768079, 13959425, DataLoader.mana, 1000);
            String rightLabel = GameUtils.text(775);
            if (DataLoader.localPlayer.refValue == DataLoader.dataSize)
            {
                rightLabel += GameUtils.text(777);
            }
            g.setColor(7211829);
            g.drawString(rightLabel, midX + (turnSpace >> 1) + barWidth, lineY2 + 1 + 5, Graphics.TOP | Graphics.RIGHT);
            g.setColor(9632255);
            g.drawString(rightLabel, midX + (turnSpace >> 1) + barWidth, lineY2 + 5, Graphics.TOP | Graphics.RIGHT);
        }

        if (GameState.hasFlag(1))
        {
            drawPlayerPanel(g, DataLoader.localPlayer, false, false);
        }

        Unit player = DataLoader.localPlayer;
        // The status column needs the loaded icons and a local player with info; otherwise drawing
        // stops after the optional panel.
        if (statusIcons == null || player == null || player.info == null)
        {
            return;
        }

        {
            int x2 = screenWidth;
            // The column starts lineHeight + 90 pixels below the command bar and uses fixed
            // 11-pixel slots, in icon order 4, 1, 0, 2, 3. The first three blink with blinkPhase
            // and the last two do not, and an absent status leaves its slot empty.
            int y2 = 88 + GameUtils.lineHeight + 2;
            y2 += cmdPanelHeight;

            if (GameUtils.isOperational() && blinkPhase == 0)
            {
                g.drawImage(statusIcons[4], x2, y2, Graphics.TOP | Graphics.RIGHT);
            }
            if ((DataLoader.difficulty & 2) != 0 && blinkPhase == 0)
            {
                g.drawImage(statusIcons[1], x2, y2 + 11, Graphics.TOP | Graphics.RIGHT);
            }
            if (DataLoader.paused && blinkPhase == 0)
            {
                g.drawImage(statusIcons[0], x2, y2 + 11 * 2, Graphics.TOP | Graphics.RIGHT);
            }
            if (player.hasSpecialBuff())
            {
                g.drawImage(statusIcons[2], x2, y2 + 11 * 3, Graphics.TOP | Graphics.RIGHT);
            }
            if (player.buffTypeA == 81 || player.buffTypeB == 81)
            {
                g.drawImage(statusIcons[3], x2, y2 + 11 * 4, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    public static void drawEntity(Graphics g, Unit2 entity)
    {
        int mapX = TileMap.cameraX;
        int mapY = TileMap.cameraY;
        // Offsets of 12 and 24 put the anchor at the bottom-centre of the entity's 24-pixel cell,
        // in screen space. Example: pixelX 48 and cameraX -30 give px 30.
        int px = entity.pixelX + 12 + mapX;
        int py = entity.pixelY + 24 + mapY;

        // Level-2 entities are shown only as markerImage, with no sprite, labels or markers.
        if (entity.getLevel() == 2)
        {
            if (markerImage != null)
            {
                g.drawImage(markerImage, px, py, Graphics.BOTTOM | Graphics.HCENTER);
            }
            return;
        }

        // 计算怪物与镜头角色的距离状态
        boolean isAdjacent = false;
        boolean hasState = false;
        boolean isNearTarget = false;
        boolean hasRoll = false;

        // Distances are measured from focusActor, which must be set. Adjacent means within 1 tile
        // on both axes (the name sprite shows); near means within 2 tiles, or 1 for coloured
        // Heroes (the label shows). Example: dx 2, dy 0 with colorIndex 3 is not near, so hasRoll
        // shows the counter cell.
        if (entity instanceof Hero)
        {
            int diffTileX = Math.abs(focusActor.gridX - entity.gridX);
            int diffTileY = Math.abs(focusActor.gridY - entity.gridY);

            isAdjacent = diffTileX <= 1 && diffTileY <= 1;
            hasState = !isAdjacent;
            int awareness = 2;

            if (((Hero)entity).colorIndex > 0)
            {
                awareness = 1;
            }

            isNearTarget = diffTileX <= awareness && diffTileY <= awareness;
            hasRoll = !isNearTarget;
        }

        // ===== 渲染 =====
        if (entity.frame != null)
        {
            // While the frame is not ready nothing is drawn for this entity, not even its markers
            // or name.
            if (!entity.frame.isReady())
            {
                return;
            }

            entity.frame.advance();

            // For the local player the popup circle goes under the sprite and the popup text above
            // it, so drawPopupCircle, which steps popupTimer, runs before drawPopupText in the
            // same frame.
            if (entity.id == DataLoader.localPlayer.id)
            {
                drawPopupCircle(g, px, py);
            }

            entity.frame.paint(g, px, py);

            if (entity instanceof Unit)
            {
                Unit player = (Unit)entity;

                // A 26x4 backing strip with a 24-pixel-wide fill of hp*24/maxHp, at least 1 pixel.
                // Example: hp 30 of 120 gives 6 pixels.
                if (entity.kind == 1 && player.getStat((byte)2) > 0 && player.hp > 0)
                {
                    g.setColor(4063534);
                    g.fillRect(px - 12 - 1, py - 2 - 1, 26, 4);
                    g.setColor(16765737);
                    int fill = player.hp * 24 / player.getStat((byte)2);
                    g.fillRect(px - 12, py - 2, ((fill > 0) ? fill : 1), 2);
                }
            }

            drawTargetMarker(g, px, py, entity);

            if (entity.id == DataLoader.localPlayer.id)
            {
                drawPopupText(GameUtils.text(559), g, px, py);
            }

            if (entity instanceof Hero)
            {
                Hero monster = (Hero)entity;

                // Badge y bobs by blinkPhase and sits 8 pixels higher unless flag 64 is set. When
                // a label is drawn, it is centred on px and the badge is moved left by half their
                // combined width. Example: label 20 and badge 12 put the badge centre 16 pixels
                // left.
                if (hasState)
                {
                    int level = monster.getReadiness();
                    Image badge = monsterIcons[level];

                    if (badge != null)
                    {
                        int offY = 0 - blinkPhase - (GameState.hasFlag(64) ? 0 : 8);
                        int bx = px;
                        int by = py + offY - 40;

                        if (DataLoader.currentMap != null && monsterLabels != null && GameState.isOwnedByLocal())
                        {
                            g.drawImage(monsterLabels[level], bx, by, Graphics.BOTTOM | Graphics.HCENTER);
                            bx -= (monsterLabels[level].getWidth() + badge.getWidth()) / 2;
                        }

                        g.drawImage(badge, bx, by, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }

                if (isAdjacent && monster.nameSprite != null)
                {
                    // The sprite is centred on px, with padding used as its span and counter as
                    // its height, and placed 52 pixels plus that height above the foot.
                    int lw = monster.nameSprite.padding;
                    int lh = monster.nameSprite.counter;

                    monster.nameSprite.posX = px - (lw >> 1);
                    monster.nameSprite.posY = py - lh - 40 - 12;
                    monster.nameSprite.selectionY = monster.nameSprite.posX + lw / 2;
                    monster.nameSprite.anchorY = monster.nameSprite.posY + lh + 4;

                    monster.nameSprite.paint(g, 0, 0);
                }
            }
            // A null label is replaced on the entity itself, so later frames keep "--".
            if (entity.label == null)
            {
                entity.label = "--";
            }

            // 其他玩家：名字、目标名、副标题
            if (entity.kind == 2)
            {
                // The name is drawn only within 3 tiles of the focus actor. It is lifted 22 pixels
                // when the frame has an overlay and 10 otherwise, and flag 8388608 switches from
                // outlined to plain text.
                if (!GameState.hasFlag(64) && entity != DataLoader.localPlayer)
                {
                    int ly = entity.pixelY + mapY;

                    if (entity.frame.hasOverlay())
                    {
                        ly -= 22;
                    }
                    else
                    {
                        ly -= 10;
                    }

                    if (Math.abs(focusActor.gridX - entity.gridX) <= 3 && Math.abs(focusActor.gridY - entity.gridY) <= 3)
                    {
                        if (GameState.hasFlag(8388608))
                        {
                            g.setColor(4921903);
                            g.drawString(entity.label, px, ly, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        else
                        {
                            drawOutlinedText(g, 4921903, 14661055, entity.label, px, ly, Graphics.BOTTOM | Graphics.HCENTER);
                        }

                        // refText is drawn one line higher, in one colour when it matches the
                        // local player's refValue; otherwise the colour depends on whether the
                        // special state or DataLoader.blocked is active. subLabel goes a further
                        // line up from wherever ly ended.
                        if (entity.refValue > 0)
                        {
                            if (entity.refValue == DataLoader.localPlayer.refValue)
                            {
                                g.setColor(16777215);
                            }
                            else if (!GameState.isSpecialState() && !DataLoader.blocked)
                            {
                                g.setColor(65535);
                            }
                            else
                            {
                                g.setColor(16711680);
                            }

                            ly -= GameUtils.lineHeight - 6;
                            g.drawString(entity.refText, px, ly, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (entity.subLabel != null && !"".equals(entity.subLabel))
                        {
                            int subY = ly - (GameUtils.lineHeight - 6);
                            drawOutlinedText(g, 16737038, 16777215, entity.subLabel, px, subY, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
            }
            else if (entity.kind == 4)
            {
                if (!GameState.hasFlag(64))
                {
                    // Kind-4 labels show within 2 tiles, 20 pixels above pixelY, or at pixelY
                    // itself when getPackedLow() is 8.
                    int ly = entity.pixelY - 20 + mapY;

                    if (entity.getPackedLow() == 8)
                    {
                        ly = entity.pixelY + mapY;
                    }

                    if (Math.abs(focusActor.gridX - entity.gridX) <= 2 && Math.abs(focusActor.gridY - entity.gridY) <= 2)
                    {
                        if (GameState.hasFlag(8388608))
                        {
                            g.setColor(4921903);
                            g.drawString(entity.label, px, ly, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        else
                        {
                            drawOutlinedText(g, 4921903, 14661055, entity.label, px, ly, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                    }
                }
            }
            else if (isNearTarget)
            {
                // isNearTarget is set only for Heroes, so only Heroes within their awareness
                // radius reach this branch; kind 0 gets outlined text and other kinds plain text.
                int ly = entity.pixelY - 10 + mapY;

                if (entity.kind == 0)
                {
                    drawOutlinedText(g, 1061214, 1293182, entity.label, px, ly, Graphics.BOTTOM | Graphics.HCENTER);
                }
                else
                {
                    g.setColor(16711680);
                    g.drawString(entity.label, px, ly, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }
        }
        else if (entity == DataLoader.localPlayer)
        {
            if (markerImage != null)
            {
                // The clip is reset because earlier draws may have narrowed it. Mode 0 gives
                // direction 1, which mapDirection turns into a horizontal mirror.
                g.setClip(0, 0, screenWidth, screenHeight);

                int direction = mapDirection((entity.mode == 0) ? (byte)1 : (byte)0);

                drawImageRegion(g, markerImage, 0, 0, markerImage.getWidth(), markerImage.getHeight(), direction, px, py, Graphics.BOTTOM | Graphics.HCENTER);
            }
            drawTargetMarker(g, px, py, entity);
        }

        // 远处的带色怪物：绘制计数图标
        Hero marked;
        // hasRoll is true only for Heroes beyond their awareness radius. colorIndex picks the cell
        // at (colorIndex-1)*19, so index 3 shows the third 19x21 cell. The previous clip is saved
        // and restored around the draw.
        if (hasRoll && entity instanceof Hero && (marked = (Hero)entity).colorIndex > 0)
        {
            int offY = 0 - blinkPhase - (GameState.hasFlag(64) ? 0 : 8);
            int cx = px - 24;
            int cy = py + offY - 40 - 10;
            byte colorLevel = marked.colorIndex;

            if (counterImage != null && (colorLevel > 0 || colorLevel <= 4))
            {
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipW = g.getClipWidth();
                int oldClipH = g.getClipHeight();
                int offX = (colorLevel - 1) * 19;
                g.setClip(cx, cy, 19, 21);
                g.drawImage(counterImage, cx - offX, cy, Graphics.TOP | Graphics.LEFT);
                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
            }
        }
    }

    public static void startPopup()
    {
        // Starts the 12-step sequence. Only drawPopupCircle counts it down, so the text stays
        // frozen unless the circle is drawn too.
        popupTimer = 12;
    }

    public static void drawPopupText(String text, Graphics g, int x, int y)
    {
        if (popupTimer == 0)
        {
            return;
        }

        // step runs from 0 to 11 and selects the outline and fill colours. The text starts 40
        // pixels above the foot and rises 2 pixels per step, so step 5 draws it at y - 50.
        int step = 12 - popupTimer;
        int color0 = 16777215;
        int color1 = 0;

        if (step == 1 || step == 3 || step == 5 || step == 7)
        {
            color1 = 16757760;
        }
        else if (step == 2 || step == 4 || step == 6)
        {
            color1 = 16739328;
        }
        else if (step == 8)
        {
            color1 = 13343485;
        }
        else if (step == 9)
        {
            color0 = 9108479;
            color1 = 6654463;
        }
        else if (step == 10)
        {
            color0 = 6999807;
            color1 = 6395903;
        }
        else if (step == 11)
        {
            color1 = 13408767;
        }

        drawOutlinedText(g, color0, color1, text, x, y - 40 - (step << 1), Graphics.TOP | Graphics.HCENTER);
    }

    public static void drawPopupCircle(Graphics g, int px, int py)
    {
        if (popupTimer == 0)
        {
            return;
        }

        // The timer drops only on even frameCounter values, which are 2, 4 and 0 in each six-call
        // cycle of advanceBlink. Drawn once per cycle step, the 12 steps therefore last about 24
        // calls.
        if (frameCounter % 2 == 0)
        {
            popupTimer--;
        }
        int state = 12 - popupTimer;
        int width = 0;
        int height = 0;

        // States with no case here keep width 0, so nothing is filled. States 10 and 11 have
        // height 0, so only the vertical column shows.
        if (state == 4 || state == 6)
        {
            g.setColor(12779007);
            width = 40;
            height = 24;
        }
        if (state == 5 || state == 7)
        {
            g.setColor(16777215);
            width = 40;
            height = 24;
        }
        if (state == 8)
        {
            g.setColor(6737151);
            width = 32;
            height = 16;
        }
        if (state == 9)
        {
            g.setColor(6737151);
            width = 16;
            height = 8;
        }
        if (state == 10)
        {
            g.setColor(6724095);
            width = 10;
        }
        if (state == 11)
        {
            g.setColor(6697983);
            width = 2;
        }

        // An ellipse centred on the foot plus a column of the same width from the top of the
        // screen down to the foot.
        g.fillArc(px - (width >> 1), py - (height >> 1), width, height, 0, 360);
        g.fillRect(px - (width >> 1), 0, width, py);

        // State 2 adds a 40x36 ellipse centred 36 pixels above the foot, drawn after the
        // zero-width shapes.
        if (state == 2)
        {
            g.setColor(16777215);
            g.fillArc(px - 20, py - 36 - 18, 40, 36, 0, 360);
        }
    }

    /**
     * 绘制实体头顶标记
     *
     * @param g Graphics 对象
     * @param tx 屏幕 X 坐标
     * @param ty 屏幕 Y 坐标
     * @param entity 标记的实体（可为 null）
     */
    private static void drawTargetMarker(Graphics g, int tx, int ty, Unit2 entity)
    {
        if (entity == null)
        {
            return;
        }

        if (targetMarkers == null)
        {
            return;
        }

        // Tier 0 shows marker 2 for an entity whose refValue matches the low 24 bits of the
        // current map's kind and whose refKind is 4; otherwise only the local player gets marker
        // 0. Tiers 1, 2 and 5 get marker 1, tier 3 gets marker 3 near the foot, and other tiers
        // get nothing.
        switch (entity.tier)
        {
        case 0:
            if (entity.refValue > 0)
            {
                // Example: a map kind of 0x05000123 gives ownerId 0x123. DataLoader.currentMap
                // must be set whenever a tier-0 entity has a positive refValue.
                int ownerId = DataLoader.currentMap.kind & 0xffffff;

                if (entity.refValue == ownerId && entity.refKind == 4)
                {
                    if (entity.frame != null && entity.frame.hasOverlay())
                    {
                        ty -= 9;
                    }

                    g.drawImage(targetMarkers[2], tx, ty - 40 - 4, Graphics.BOTTOM | Graphics.HCENTER);
                    return;
                }
            }

            if (entity == DataLoader.localPlayer)
            {
                // An overlay raises the marker by 9 pixels, and 5 more for a frame that is not
                // compact.
                if (entity.frame != null && entity.frame.hasOverlay())
                {
                    ty -= 9;
                    if (!entity.frame.isCompact())
                    {
                        ty -= 5;
                    }
                }

                g.drawImage(targetMarkers[0], tx, ty - 40 - 4, Graphics.BOTTOM | Graphics.HCENTER);
                return;
            }
            break;
        case 1:
        case 2:
        case 5:
            if (entity.frame != null && entity.frame.hasOverlay())
            {
                ty -= 9;
            }

            g.drawImage(targetMarkers[1], tx, ty - 40 - 4, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        case 3:
            g.drawImage(targetMarkers[3], tx - 2, ty - 13, Graphics.TOP | Graphics.HCENTER);
            break;
        default:
            break;
        }
    }

    // ========================================================================
    // 通用绘制
    // ========================================================================

    /**
     * 加载图片资源（捕获异常）
     *
     * @param name 资源路径（含扩展名）
     * @return 加载的图片，失败返回 null
     */
    public static Image loadImage(String name)
    {
        try
        {
            // Image.createImage throws IOException for a missing resource; every failure is turned
            // into null, which callers test for.
            return Image.createImage(name);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 在裁剪区域内用指定颜色填充矩形
     *
     * @param g Graphics 对象
     * @param color 填充颜色
     * @param x 矩形 X
     * @param y 矩形 Y
     * @param width 矩形宽度
     * @param height 矩形高度
     */
    public static void fillRectColor(Graphics g, int color, int x, int y, int width, int height)
    {
        // The clip afterwards is always the full screen, not the caller's previous clip.
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * 用黑色清空整个屏幕
     *
     * @param g Graphics 对象
     */
    public static void clearScreen(Graphics g)
    {
        // The clip is reset first so the fill covers the whole screen whatever the last drawing
        // left.
        resetClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * 用指定颜色清空屏幕
     *
     * @param g Graphics 对象
     * @param color 背景颜色
     */
    public static void clearScreenWithColor(Graphics g, int color)
    {
        resetClip(g);
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void resetClip(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * drawImageAligned - 根据对齐方式绘制图片
     *
     * @param g Graphics 对象
     * @param img 图片
     * @param x X 坐标
     * @param y Y 坐标
     * @param anchor 对齐锚点
     */
    public static void drawImageAligned(Graphics g, Image img, int x, int y, int anchor)
    {
        if (img == null)
        {
            return;
        }

        // Computes the top-left corner itself and then draws with LEFT|TOP. RIGHT beats HCENTER
        // and BOTTOM beats VCENTER. Example: width 30, HCENTER, x 100 gives 85.
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= img.getWidth();
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= (img.getWidth() >> 1);
        }

        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= img.getHeight();
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= (img.getHeight() >> 1);
        }

        g.drawImage(img, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * 将方向编号转换为 drawRegion 的变换值
     */
    public static int mapDirection(byte direction)
    {
        // Returns MIDP Sprite transform constants for drawRegion: 1 gives TRANS_MIRROR (horizontal
        // flip), 2 gives TRANS_MIRROR_ROT180 (vertical flip), 4 gives TRANS_ROT180, and unknown
        // codes give TRANS_NONE.
        switch (direction)
        {
        case 1:
            return 2;
        case 2:
            return 1;
        case 3:
            return 5;
        case 4:
            return 3;
        case 5:
            return 6;
        case 6:
            return 4;
        case 7:
            return 7;
        default:
            return 0;
        }
    }

    /**
     * drawImageDirected - 按方向变换绘制整张图片
     *
     * @param g Graphics 对象
     * @param img 图片
     * @param x X 坐标
     * @param y Y 坐标
     * @param anchor 对齐锚点
     * @param direction 方向编号（见 mapDirection）
     */
    public static void drawImageDirected(Graphics g, Image img, int x, int y, int anchor, int direction)
    {
        if (img == null)
        {
            return;
        }

        // The region is the whole image, so only the transform and anchor differ from a plain
        // drawImage.
        drawImageRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), mapDirection((byte)direction), x, y, anchor);
    }

    // ========================================================================
    // 图片区域绘制
    // ========================================================================

    /**
     * 绘制图片区域（带变换）
     *
     * @param g Graphics 对象
     * @param img 图集
     * @param sx 源 X
     * @param sy 源 Y
     * @param width 宽度
     * @param height 高度
     * @param direction 变换值
     * @param x 目标 X
     * @param y 目标 Y
     * @param anchor 锚点
     */
    public static void drawImageRegion(Graphics g, Image img, int sx, int sy, int width, int height, int direction, int x, int y, int anchor)
    {
        if (img == null)
        {
            return;
        }

        // MIDP drawRegion throws IllegalArgumentException when the source rectangle does not fit
        // inside the image.
        g.drawRegion(img, sx, sy, width, height, direction, x, y, anchor);
    }

    /**
     * 绘制顶部左右指令栏，并初始化软键点击区域
     */
    public static void drawTopBars(Graphics g, int left, int right)
    {
        int leftIcon = left;
        int rightIcon = right;
        int y = 0 + topBarOffset;

        // Soft-key hit areas are created once, sized by screen class (36x16, 54x24 on medium,
        // 108x32 on tall) and flush with each top corner. A later change of screen size keeps the
        // first sizes.
        if (GameCanvas.leftKeyArea == null)
        {
            int keyHeight = 16;
            int keyWidth = 36;

            if (isMediumScreen())
            {
                if (isTallScreen())
                {
                    keyHeight = 32;
                    keyWidth = 108;
                }
                else
                {
                    keyHeight = 24;
                    keyWidth = 54;
                }
            }
            GameCanvas.leftKeyArea = new HitArea(0, 0, keyWidth, keyHeight);
            GameCanvas.rightKeyArea = new HitArea(screenWidth - keyWidth, 0, keyWidth, keyHeight);
        }

        // A negative icon index hides that side entirely. The right panel is the left one mirrored
        // and anchored to the right edge.
        if (leftIcon >= 0)
        {
            drawImageAligned(g, cmdPanel, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawCmdIcon(g, leftIcon, 0 + cmdMarginX, y);
        }
        if (rightIcon >= 0)
        {
            drawImageDirected(g, cmdPanel, screenWidth, 0, Graphics.TOP | Graphics.RIGHT, 1);
            drawCmdIcon(g, rightIcon, screenWidth - cmdWidth - cmdMarginX, y);
        }
    }

    public static void drawCmdIcon(Graphics g, int level, int x, int y)
    {
        if (level < 0) return;
        if (cmdSheet == null) return;

        // 设置裁剪
        g.setClip(x, y, cmdWidth, cmdFrameHeight);

        // 绘制图标（竖排合并图）
        g.drawImage(cmdSheet, x, y - level * cmdFrameHeight, Graphics.LEFT | Graphics.TOP);

        // 恢复裁剪
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // ========================================================================
    // 通用渲染
    // ========================================================================

    /**
     * 绘制带轮廓文本
     *
     * @param g Graphics 对象
     * @param outerColor 外圈颜色（轮廓）
     * @param innerColor 内圈颜色（文字）
     * @param text 文本内容
     * @param x X 坐标
     * @param y Y 坐标
     * @param anchor 对齐锚点
     */
    public static void drawOutlinedText(Graphics g, int outerColor, int innerColor, String text, int x, int y, int anchor)
    {
        // Four copies offset by 1 pixel in each direction make the outline, and the centred copy
        // is drawn last on top.
        g.setColor(outerColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(innerColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * 绘制竖直滚动条
     *
     * @param g Graphics 对象
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 宽度
     * @param height 高度
     * @param visible 可见项数
     * @param total 总项数
     * @param offset 首个可见项
     */
    public static void drawFramedBar(Graphics g, int x, int y, int width, int height, int visible, int total, int offset)
    {
        int availableHeight = height - 2;
        int cursor = x;

        // Heights of 4 or less draw nothing. total must be positive, because it divides the thumb
        // position and size.
        if (availableHeight <= 2)
        {
            return;
        }

        g.setColor(4522808);
        fillRoundRect(g, cursor, y, width, availableHeight + 2);

        g.setColor(9649714);
        fillRoundRect(g, cursor + 1, y + 1, width - 2, availableHeight);

        // The track is availableHeight - 2 pixels. Example: height 52 gives a 48-pixel track;
        // total 20, visible 5 and offset 10 give thumbY 24 and thumbH 12.
        int thumbY = (availableHeight - 2) * offset / total;

        int thumbH = (availableHeight - 2) * visible / total;
        if (thumbH < 1)
        {
            thumbH = 1;
        }

        g.setColor(16177525);
        g.fillRect(cursor + 2, y + 2 + thumbY, width - 4, thumbH);
    }

    /**
     * 绘制带滑块的滚动条，返回滑块相对顶部的偏移
     *
     * @param top 首个可见项
     * @param cursor 光标在可见区内的偏移
     * @param visible 可见项数
     * @param total 总项数
     * @param thumb 滑块图片
     * @param borderColor 边框颜色
     * @param flags 未使用
     */
    public static int drawSliderValue(Graphics g, int x, int y, int w, int h, int top, int cursor, int visible, int total, Image thumb, int borderColor, int flags)
    {
        // -1 tells the caller that no slider was drawn: there is no thumb image, or every item
        // fits.
        if (thumb == null)
        {
            return -1;
        }

        if (visible >= total)
        {
            return -1;
        }

        g.setColor(19539);
        g.fillRect(x, y, w, h);

        g.setColor(borderColor);
        g.drawRect(x, y, w, h);

        int range = h - thumb.getHeight();
        // Example: h 100 and a 10-pixel thumb give range 90; total 11 with top+cursor 5 gives
        // 90*5/10 = 45. Positions past the end are pinned to the bottom.
        int thumbY = y + range * (top + cursor) / (total - 1);

        if (top + cursor >= total)
        {
            thumbY = y + range;
        }
        if (thumbY > y + range)
        {
            thumbY = y + range;
        }

        // 有箭头图时，滑块范围去掉上下箭头
        if (iconRight != null && w >= iconRight.getWidth())
        {
            int innerRange = range - (iconRight.getHeight() << 1);
            thumbY = y + innerRange * (top + cursor) / (total - 1) + iconRight.getHeight();
            int bottomLimit = y + innerRange + iconRight.getHeight();

            if (top + cursor >= total)
            {
                thumbY = bottomLimit;
            }

            if (thumbY > bottomLimit)
            {
                thumbY = bottomLimit;
            }

            drawIconByType(g, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER, 2);
            drawIconByType(g, x + (w >> 1), y + h - iconRight.getHeight(), Graphics.TOP | Graphics.HCENTER, 3);
        }

        g.drawImage(thumb, x + (w >> 1), thumbY, Graphics.TOP | Graphics.HCENTER);

        // The thumb offset is returned relative to y, so the caller can test touches against it.
        return thumbY - y;
    }

    /**
     * 绘制面板框（四角 + 边）
     *
     * @param g Graphics 对象
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 宽度
     * @param height 高度
     * @param color0 底色（大于 0 时填充）
     */
    public static void drawPanelFrame(Graphics g, int x, int y, int width, int height, int color0)
    {
        int cols, rows, i;

        if (panelCorners == null)
        {
            return;
        }

        // The fill reaches 1 pixel outside the top-left and 2 past the bottom-right, so it sits
        // under the edge images.
        if (color0 > 0)
        {
            g.setColor(color0);
            g.fillRect(x - 1, y - 1, width + 3, height + 3);
        }

        // Edges are tiled in whole 16-pixel steps. Example: width 100 gives 6 tiles covering 96
        // pixels. The bottom edge is flipped vertically and the right edge horizontally.
        cols = width / 16;
        rows = height / 16;

        i = 0;
        while (i < cols)
        {
            g.drawImage(panelCorners[1], x + (i * 16), y, Graphics.LEFT | Graphics.TOP);
            drawImageRegion(g, panelCorners[1], 0, 0, 16, 16, mapDirection((byte)2), x + (i * 16), y + height, Graphics.BOTTOM | Graphics.LEFT);
            i++;
        }

        i = 0;
        while (i < rows)
        {
            g.drawImage(panelCorners[2], x, y + (i * 16), Graphics.LEFT | Graphics.TOP);
            drawImageRegion(g, panelCorners[2], 0, 0, 16, 16, mapDirection((byte)1), x + width, y + (i * 16), Graphics.TOP | Graphics.RIGHT);
            i++;
        }
        // 四角
        g.drawImage(panelCorners[0], x, y, Graphics.LEFT | Graphics.TOP);
        drawImageRegion(g, panelCorners[0], 0, 0, 16, 16, mapDirection((byte)1), x + width, y, Graphics.TOP | Graphics.RIGHT);
        drawImageRegion(g, panelCorners[0], 0, 0, 16, 16, mapDirection((byte)2), x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        drawImageRegion(g, panelCorners[0], 0, 0, 16, 16, mapDirection((byte)4), x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * 绘制矩形框（外层 + 内缩 2 像素的内层）
     *
     * @param g Graphics 对象
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 宽度
     * @param height 高度
     * @param outerColor 外层颜色
     * @param innerColor 内层颜色
     * @param borderWidth 未使用，边框固定为 2
     */
    public static void drawRectFrame(Graphics g, int x, int y, int width, int height, int outerColor, int innerColor, int borderWidth)
    {
        g.setColor(outerColor);
        g.fillRect(x, y, width, height);
        g.setColor(innerColor);
        // The border is always 2 pixels whatever borderWidth is.
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * 绘制带标题的面板
     *
     * @param g Graphics 对象
     * @param text 标题（可为 null）
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 宽度
     * @param height 高度
     * @param cornerFlags 装饰角掩码（见 drawPanelCorners）
     */
    public static void drawTitledPanel(Graphics g, String text, int x, int y, int width, int height, int cornerFlags)
    {
        int color0 = 16177525;
        int color1 = 13215078;
        int color2 = 8875091;
        int w = width;

        int h = height;

        // Layering: framed background, inner two-colour box inset 5 pixels, optional decorative
        // corners, then the title centred vertically on its baseline.
        drawPanelFrame(g, x, y, w, h, color2);

        drawRectFrame(g, x + 5, y + 5, w - 10, h - 10, color1, color0, 2);

        drawPanelCorners(g, x, y, w, h, cornerFlags);

        if (text != null)
        {
            drawOutlinedText(g, 8875091, 16709814, text, x + (w >> 1), y + h / 2 + GameUtils.lineHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * 绘制面板四角装饰
     *
     * @param g Graphics 对象
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 宽度
     * @param height 高度
     * @param flags 角位掩码（0x01=上方两角 0x02=下方两角）
     */
    public static void drawPanelCorners(Graphics g, int x, int y, int width, int height, int flags)
    {
        if (panelCorners == null)
        {
            return;
        }

        // Uses the decoration image at index 3, mirrored for the right side and flipped vertically
        // for the bottom pair.
        if ((flags & 0x01) != 0)
        {
            g.drawImage(panelCorners[3], x, y, Graphics.LEFT | Graphics.TOP);
            drawImageRegion(g, panelCorners[3], 0, 0, 16, 16, mapDirection((byte)1), x + width, y, Graphics.RIGHT | Graphics.TOP);
        }
        if ((flags & 0x02) != 0)
        {
            drawImageRegion(g, panelCorners[3], 0, 0, 16, 16, mapDirection((byte)2), x, y + height, Graphics.BOTTOM | Graphics.LEFT);
            drawImageRegion(g, panelCorners[3], 0, 0, 16, 16, mapDirection((byte)4), x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * 填充圆角矩形（用三个矩形拼出切角）
     *
     * @param g Graphics 对象
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 宽度
     * @param height 高度
     */
    public static void fillRoundRect(Graphics g, int x, int y, int width, int height)
    {
        if (height <= 3)
        {
            g.fillRect(x, y, width, height);
            return;
        }
        // Three overlapping rectangles leave the corner pixels empty. Example: for 10x10, the top
        // and bottom rows span only x+2 to x+7.
        g.fillRect(x + 2, y, width - 4, height);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.fillRect(x, y + 2, width, height - 4);
    }

    /**
     * 按类型绘制箭头图标
     *
     * @param g Graphics 对象
     * @param x X 坐标
     * @param y Y 坐标
     * @param anchor 对齐锚点
     * @param type 类型（0/1=左右箭头图，2/3=上下箭头图；1、3 为变换后的方向）
     */
    public static void drawIconByType(Graphics g, int x, int y, int anchor, int type)
    {
        Image img = null;
        int direction = 0;

        // Case 1 falls through to case 0 and case 3 to case 2, so types 1 and 3 reuse the same
        // images with a horizontal or vertical flip.
        switch (type)
        {
        case 1:
            direction = 1;
        case 0:
            img = iconLeft;
            break;
        case 3:
            direction = 2;
        case 2:
            img = iconRight;
            break;
        default:
            break;
        }

        if (img != null)
        {
            // Alignment is applied here because drawImageDirected is called with LEFT|TOP.
            if ((anchor & Graphics.RIGHT) != 0)
            {
                x -= img.getWidth();
            }
            else if ((anchor & Graphics.HCENTER) != 0)
            {
                x -= img.getWidth() >> 1;
            }

            if ((anchor & Graphics.BOTTOM) != 0)
            {
                y -= img.getHeight();
            }
            else if ((anchor & Graphics.VCENTER) != 0)
            {
                y -= img.getHeight() >> 1;
            }

            drawImageDirected(g, img, x, y, Graphics.LEFT | Graphics.TOP, direction);
        }
    }

    /**
     * 绘制加粗线段
     *
     * @param g Graphics 对象
     * @param x1 起点 X
     * @param y1 起点 Y
     * @param x2 终点 X
     * @param y2 终点 Y
     */
    public static void drawCross(Graphics g, int x1, int y1, int x2, int y2)
    {
        // Five copies, offset by 1 pixel, give a line about 3 pixels thick.
        g.drawLine(x1, y1 - 1, x2, y2 - 1);
        g.drawLine(x1 - 1, y1, x2 - 1, y2);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
        g.drawLine(x1 + 1, y1, x2 + 1, y2);
    }

    /**
     * 按字符计算数字文本宽度
     *
     * @param type 数字字符集（0-2）
     * @param text 文本
     * @return 文本总宽度
     */
    public static int measureText(int type, String text)
    {
        if (text == null)
        {
            return 0;
        }
        // Every character counts at the set's glyph width, including characters drawDigitString
        // later draws with the font or skips.
        return measureDigits(type, text.length());
    }

    private static int measureDigits(int type, int count)
    {
        // A set number out of range measures as 0 instead of throwing.
        if (type < 0 || type >= digitWidths.length)
        {
            return 0;
        }
        return digitWidths[type] * count;
    }

    public static int digitHeight(int type)
    {
        if (type < 0 || type >= digitHeights.length)
        {
            return 0;
        }
        return digitHeights[type];
    }

    public static void drawDigitString(Graphics g, String text, int x, int y, int type, int anchor)
    {
        // Alignment uses measureText before the null check, so a null text simply draws nothing.
        // digitSheets must have been allocated by loadImages.
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= measureText(type, text);
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= measureText(type, text) / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= digitHeight(type);
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= digitHeight(type) / 2;
        }

        int drawX = x;
        int drawY = y;

        if (text == null || digitSheets[type] == null)
        {
            return;
        }

        int len = text.length();
        for (int i = 0; i < len; i++)
        {
            char c = text.charAt(i);

            // 只处理 '*' 到 ':' 之间的字符
            if (c < 42 || c > 58)
            {
                continue;
            }

            byte glyphIndex = digitGlyphMap[type][c - 42];
            if (glyphIndex != -1)
            {
                int oldClipX = g.getClipX();
                int oldClipY = g.getClipY();
                int oldClipW = g.getClipWidth();
                int oldClipH = g.getClipHeight();
                // clipRect intersects with the caller's clip, and the saved clip is restored after
                // each glyph; the sheet is shifted left by glyph column times width.
                g.clipRect(drawX, drawY, digitWidths[type], digitHeights[type]);
                g.drawImage(digitSheets[type], drawX - (glyphIndex * digitWidths[type]), drawY, 0);
                g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                drawX += digitWidths[type];
            }
            else
            {
                // A character whose table entry is -1 is drawn as a one-byte string in the current
                // font, and drawX advances by that string's width.
                byte[] temp = new byte[1];
                temp[0] = (byte)c;
                String s = new String(temp);
                g.drawString(s, drawX, drawY, Graphics.LEFT | Graphics.TOP);
                drawX += g.getFont().stringWidth(s);
            }
        }
    }

    // ========================================================================
    // 标签绘制
    // ========================================================================

    /**
     * 绘制左右两栏标签
     *
     * @param g Graphics 对象
     * @param text 左栏文本
     * @param rightText 右栏文本
     * @param x 未使用，左栏从 0 开始
     * @param y Y 坐标
     * @param leftWidth 左栏宽度
     * @param rightWidth 右栏宽度
     * @param gap 两栏间距
     * @param selected 是否选中
     * @param showArrows 右栏是否显示左右箭头
     * @param hasRight 是否有右栏（否则左栏占满屏宽）
     */
    public static void drawDualLabel(Graphics g, String text, String rightText, int x, int y, int leftWidth, int rightWidth, int gap, boolean selected, boolean showArrows, boolean hasRight)
    {
        int colorA = 6310728;
        int colorB = 15593891;
        int colorC = 6310728;
        int colorD = 16764491;
        int colorE = 6310728;
        int colorF = 8875091;
        int colorG = 16177525;
        int colorH = 11375212;
        int colorI = 16764491;
        int h = GameUtils.lineHeight;

        if (!hasRight)
        {
            // Without a right column the left one spans the whole screen. Columns always start at
            // x 0, not at the x argument.
            leftWidth = screenWidth;
        }

        g.setColor(!selected ? colorB : colorD);
        g.fillRect(0, y, leftWidth, h);
        g.setColor(!selected ? colorC : colorE);
        // h equals lineHeight, so this places the text's bottom at y + lineHeight.
        g.drawString(text, 0 + (leftWidth >> 1), y + (h + GameUtils.lineHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(colorA);
        g.drawRect(0, y, leftWidth, h);

        if (!hasRight)
        {
            return;
        }

        int rightX = leftWidth + 0 + gap;
        g.setColor(!selected ? colorF : colorH);
        g.fillRect(rightX, y, rightWidth, h);
        g.setColor(!selected ? colorG : colorI);
        g.drawString(rightText, rightX + (rightWidth >> 1), y + (h + GameUtils.lineHeight >> 1), Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(colorA);
        g.drawRect(rightX, y, rightWidth, h);

        if (showArrows)
        {
            // Arrow types 0 and 1, the left arrow and its mirror, sit just inside the right
            // column's edges.
            drawIconByType(g, rightX + 1, y + (h >> 1), Graphics.VCENTER | Graphics.LEFT, 0);
            drawIconByType(g, rightX + rightWidth - 1, y + (h >> 1), Graphics.VCENTER | Graphics.RIGHT, 1);
        }
    }

    /**
     * 绘制实体预览框
     *
     * @param g Graphics 对象
     * @param x 区域 X
     * @param y 区域 Y
     * @param width 区域宽度
     * @param height 区域高度
     * @param entity 实体（null 时显示 "--"）
     */
    public static void drawEntityPreview(Graphics g, int x, int y, int width, int height, Unit2 entity)
    {
        int color0 = 16709814;
        int color1 = 12225449;
        // The box is at most 70 wide. It is 40 tall when the area is at least 44, otherwise 4 less
        // than the area, with a 10-pixel strip along its bottom.
        int w = width >= 70 ? 70 : width - 4;
        int h = height >= 44 ? 40 : height - 4;
        int halfW = w >> 1;
        int halfH = h >> 1;
        int cx = x + (width >> 1);
        int cy = y + (height >> 1);

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(color0);
        g.fillRect(cx - halfW, cy - halfH, w, h);
        g.setColor(color1);
        g.fillRect(cx - halfW, cy + halfH - 10, w, 10);
        if (entity == null)
        {
            g.setColor(4522808);
            g.drawString("--", cx, y + (height + GameUtils.lineHeight) / 2, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        if (entity.frame == null)
        {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        entity.frame.advance();
        // The frame is advanced on every preview draw, so drawing it twice in one frame animates
        // it twice as fast.
        entity.frame.paint(g, cx, cy);
    }

    // ========================================================================
    // 实体卡片绘制
    // ========================================================================

    /**
     * 绘制实体卡片（背景 + 边框 + 形象）
     *
     * @param g Graphics 对象
     * @param entity 实体
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 宽度
     * @param height 高度
     * @param isSelected 是否选中
     */
    public static void drawEntityCard(Graphics g, Unit2 entity, int x, int y, int width, int height, boolean isSelected)
    {
        int colorA = 11375212;
        int colorB = 8875091;
        int colorC = 16709814;
        int colorD = 16764491;

        g.setClip(0, 0, screenWidth, screenHeight);

        // 填充背景
        g.setColor(isSelected ? colorC : colorA);
        g.fillRect(x, y, width, height);

        // 边框
        g.setColor(isSelected ? colorD : colorB);
        g.drawRect(x, y, width, height);

        if (entity == null)
        {
            g.setColor(4522808);
            // A null entity shows text 405 centred in the card instead of a sprite.
            g.drawString(GameUtils.text(405), x + width / 2, y + (height + GameUtils.lineHeight) / 2, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }

        if (entity.frame == null)
        {
            return;
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        entity.frame.advance();
        // The sprite's anchor sits 18 pixels below the card's centre.
        entity.frame.paint(g, x + width / 2, y + height / 2 + 24 / 2 + 6);
    }

    /**
     * 绘制带图标的数值条
     *
     * @param g Graphics 对象
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 条宽度
     * @param height 条高度
     * @param icon 左侧图标（可为 null）
     * @param barBg 背景色
     * @param fillColor 填充色
     * @param emptyColor 空余色
     * @param current 当前值
     * @param max 最大值
     * @param showText 是否显示 "当前/最大" 数字
     * @param fixedIcon 是否按固定图标宽度排版
     */
    public static void drawProgressItem(Graphics g, int x, int y, int width, int height, Image icon, int barBg, int fillColor, int emptyColor, int current, int max, boolean showText, boolean fixedIcon)
    {
        int iconWidth = 0;
        if (icon != null)
        {
            iconWidth = icon.getWidth();
        }
        // current is clamped to max first, so both the bar and the "current/max" text stop at max.
        if (current > max)
        {
            current = max;
        }

        int barX;
        if (fixedIcon)
        {
            // fixedIcon keeps bars aligned across rows at x+17 whatever the icon's width;
            // otherwise the bar starts 2 pixels after the icon.
            barX = x + 12 + 5;
        }
        else
        {
            barX = x + iconWidth + 2;
        }
        int textX = barX + width + 5;

        if (icon != null)
        {
            g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
        }

        drawBarFill(g, barX, y, width, height, barBg, fillColor, emptyColor, current, max);

        if (!showText)
        {
            return;
        }

        drawDigitString(g, current + "/" + max, textX, y, 0, Graphics.TOP | Graphics.LEFT);
    }

    // ========================================================================
    private static void drawBarFill(Graphics g, int x, int y, int width, int height, int barBg, int fillColor, int emptyColor, int current, int max)
    {
        g.setColor(barBg);
        // The background strip extends 1 pixel past each end, and the fill and empty parts sit 1
        // pixel inside it vertically.
        g.fillRect(x - 1, y, width + 2, height);

        int filledPart = 0;
        // A max of 0 draws the bar as full, and any positive current shows at least 1 pixel.
        // Example: width 35, current 10, max 400 rounds to 0 and is raised to 1.
        if (max == 0)
        {
            filledPart = width;
        }
        else
        {
            filledPart = width * current / max;
        }

        if (filledPart <= 0 && current > 0)
        {
            filledPart = 1;
        }

        int emptyPart = width - filledPart;

        g.setColor(fillColor);
        g.fillRect(x, y + 1, filledPart, height - 2);

        g.setColor(emptyColor);
        g.fillRect(x + filledPart, y + 1, emptyPart, height - 2);
    }

    /**
     * 绘制扇形线束（固定 6 条，向上长度 5）
     *
     * @param g Graphics 对象
     * @param x 颜色
     * @param y 起点 X 与中心 X
     * @param w 起点 Y
     * @param h 未使用
     * @param color 未使用
     */
    public static void drawBarSegment(Graphics g, int x, int y, int w, int h, int color)
    {
        // Six lines fan from (y, w) to a row 5 pixels above, with endpoints centred on y: y-3 to
        // y+2. The x argument is used as the colour.
        drawFanLines(g, x, y, w, -5, 6, y);
    }

    /**
     * 从一点向下方一排点画线
     */
    public static void drawFanLines(Graphics g, int color, int x, int y, int length, int count, int targetX)
    {
        // Endpoints run from targetX - count/2 to targetX - count/2 + count - 1 on the row y +
        // length.
        int leftExtend = targetX - (count >> 1);
        int bottomY = y + length;

        g.setColor(color);

        for (int i = 0; i < count; i++)
        {
            g.drawLine(x, y, i + leftExtend, bottomY);
        }
    }

    /**
     * 绘制三项数值栏（无选中项、无点击区域）
     */
    public static void drawGaugeBar(Graphics g, int color, int x, int y, int width, int height, int third, int second, int first, boolean showZero)
    {
        // Highlight -1 matches none of the three boxes, and null hit areas collect nothing.
        drawStatTriple(g, color, x, y, width, height, third, second, first, -1, showZero, null);
    }

    // ========================================================================
    // 面板绘制
    // ========================================================================

    /**
     * 绘制带文字标签的单值栏
     */
    public static void drawLabeledStat(Graphics g, int color, int x, int y, int width, int height, int value, Vector hitAreas, boolean showZero)
    {
        g.setColor(color);
        // The background starts at x 2, whatever x is.
        g.fillRect(2, y, width, height);

        int cellW = width / 2 - 2;
        int boxW = cellW - 10 - 2;
        // Example: width 100 gives cellW 48, boxW 36 and room for 3 glyphs of 11 pixels.
        int maxNums = boxW / digitWidths[0];

        if (barIcons == null)
        {
            return;
        }

        g.setColor(16777215);
        String statLabel = GameUtils.text(929);
        g.drawString(statLabel, 4, y, Graphics.TOP | Graphics.LEFT);

        int labelWidth = GameUtils.smallFont.stringWidth(statLabel);

        g.setColor(6310728);
        g.fillRect(labelWidth + 2 + 10, y + 3, boxW, height - 6);

        String sCur = "" + value;

        // Too many digits keeps all but the last three and appends ".". Example: 12345 with room
        // for 3 becomes "12.".
        if (sCur.length() > maxNums)
        {
            sCur = sCur.substring(0, sCur.length() - 3) + ".";
        }
        if (value == 0 && !showZero)
        {
            sCur = "";
        }

        drawDigitString(g, sCur, labelWidth + 2 + 10 + (boxW >> 1), y + (height >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * 绘制三项数值栏，每项为图标 + 数字框
     *
     * @param selected 高亮的项（1-3，其他值不高亮）
     * @param hitAreas 收集各数字框点击区域（可为 null）
     */
    public static void drawStatTriple(Graphics g, int color, int x, int y, int width, int height, int third, int second, int first, int selected, boolean showZero, Vector hitAreas)
    {
        g.setColor(color);
        g.fillRect(x, y, width, height);

        // Example: width 150 gives cellW 48, boxW 36 and maxNums 3. The boxes start at x+12,
        // x+14+cellW and x+16+2*cellW.
        int cellW = width / 3 - 2;
        int boxW = cellW - 10 - 2;
        int maxNums = boxW / digitWidths[0];

        if (barIcons == null)
        {
            return;
        }

        // 第一项
        g.drawImage(barIcons[1], x + 2, y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
        g.setColor(6310728);
        g.fillRect(x + 2 + 10, y + 3, boxW, height - 6);

        // Hit areas are added in draw order (first, second, third), so the caller's Vector indices
        // 0 to 2 follow that order even though the parameters come third, second, first.
        if (hitAreas != null)
        {
            hitAreas.addElement(new HitArea(x + 2 + 10, y + 3, boxW, height - 6));
        }

        if (selected == 1)
        {
            g.setColor(15813120);
            g.drawRect(x + 2 + 10, y + 3, boxW, height - 6);
        }

        String label = "" + first;

        // The same truncation as drawLabeledStat: drop the last three digits and add ".", and a
        // zero value stays blank unless showZero is set.
        if (label.length() > maxNums)
        {
            label = label.substring(0, label.length() - 3) + ".";
        }
        if (first == 0 && !showZero)
        {
            label = "";
        }
        drawDigitString(g, label, x + 2 + 10 + (boxW >> 1), y + (height >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);

        // 第二项
        g.drawImage(barIcons[0], x + 2 + cellW, y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
        g.setColor(6310728);
        g.fillRect(x + 4 + cellW + 10, y + 3, boxW, height - 6);

        if (hitAreas != null)
        {
            hitAreas.addElement(new HitArea(x + 4 + cellW + 10, y + 3, boxW, height - 6));
        }

        if (selected == 2)
        {
            g.setColor(15813120);
            g.drawRect(x + 4 + cellW + 10, y + 3, boxW, height - 6);
        }

        label = "" + second;

        if (label.length() > maxNums)
        {
            label = label.substring(0, label.length() - 3) + ".";
        }
        if (second == 0 && !showZero)
        {
            label = "";
        }
        drawDigitString(g, label, x + 4 + cellW + 10 + (boxW >> 1), y + (height >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);

        // 第三项
        g.drawImage(barIcons[2], x + 2 + (cellW << 1), y + (height >> 1), Graphics.VCENTER | Graphics.LEFT);
        g.setColor(6310728);
        g.fillRect(x + 6 + (cellW << 1) + 10, y + 3, boxW, height - 6);

        if (hitAreas != null)
        {
            hitAreas.addElement(new HitArea(x + 6 + (cellW << 1) + 10, y + 3, boxW, height - 6));
        }

        if (selected == 3)
        {
            g.setColor(15813120);
            g.drawRect(x + 6 + (cellW << 1) + 10, y + 3, boxW, height - 6);
        }

        label = "" + third;

        if (label.length() > maxNums)
        {
            label = label.substring(0, label.length() - 3) + ".";
        }
        if (third == 0 && !showZero)
        {
            label = "";
        }
        drawDigitString(g, label, x + 6 + (cellW << 1) + 10 + (boxW >> 1), y + (height >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * 绘制矩形边框（三层：外两层 + 内层）
     *
     * @param g Graphics 对象
     * @param x X 坐标
     * @param y Y 坐标
     * @param width 宽度
     * @param height 高度
     * @param color0 外两层颜色
     * @param color1 中间层颜色
     */
    public static void drawRectOutline(Graphics g, int x, int y, int width, int height, int color0, int color1)
    {
        // color0 is drawn at the given rectangle and 2 pixels outside it, and color1 fills the
        // 1-pixel ring between them.
        g.setColor(color0);
        g.drawRect(x, y, width, height);
        g.drawRect(x - 2, y - 2, width + 4, height + 4);
        g.setColor(color1);
        g.drawRect(x - 1, y - 1, width + 2, height + 2);
    }

    /**
     * 在区域内平铺图片
     *
     * @param g Graphics 对象
     * @param left 左边界 X
     * @param top 上边界 Y
     * @param width 区域宽度
     * @param height 区域高度
     * @param img 图片对象
     */
    public static void tileImage(Graphics g, int left, int top, int width, int height, Image img)
    {
        if (img == null)
        {
            return;
        }

        if (g == null)
        {
            return;
        }

        // 保存当前裁剪区域
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        // Drawing is clipped to the area, so the tiles in the last column and row are cut at its
        // edge.
        g.setClip(left, top, width, height);

        int offsetX = img.getWidth();
        int offsetY = img.getHeight();

        int x, y;

        x = left;
        y = top;

        // Tiles fill row by row, wrapping x at the right edge. The loop runs while y is at most
        // top+height, so a final row can start exactly on the bottom edge and be fully clipped.
        while (y <= height + top)
        {
            g.drawImage(img, x, y, 0);

            x += offsetX;

            if (x >= width + left)
            {
                x = left;
                y += offsetY;
            }
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    public static Image[] loadIndicatorIcons()
    {
        // Returns the cached array when one is set. A freshly loaded array is not stored here, so
        // the caller must assign indicatorIcons.
        if (indicatorIcons != null)
        {
            return indicatorIcons;
        }

        Image[] images = new Image[8];

        int i = 0;
        while (i < images.length)
        {
            images[i] = loadImage("/common/i_" + i + ".png");
            i++;
        }

        return images;
    }

    // ========================================================================
    // 进度条
    // ========================================================================

    /**
     * 画一个循环滚动的等待进度条
     *
     * @param g Graphics 对象
     * @param y Y 坐标
     */
    public static final void drawAnimatedBar(Graphics g, int y)
    {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        int x, width;

        progressAnim += 2;
        if (progressAnim >= 110)
        {
            progressAnim = 0;
        }
        // A 110x8 frame centred horizontally. Three 5x4 dots, 6 pixels apart, start progressAnim
        // pixels in.
        x = (screenWidth - 110) >> 1;
        width = 110;
        g.setColor(16777215);
        g.fillRect(x, y, width, 8);

        g.setColor(19539);
        g.fillRect(x + 1, y + 1, width - 2, 8 - 2);

        g.setColor(16763726);

        // Only the horizontal clip narrows, to the frame's inside; the vertical clip stays the
        // caller's, and the saved clip is restored afterwards.
        g.setClip(x + 2, oldClipY, width - 4, oldClipH);
        int px = x + 2 + progressAnim;
        for (int i = 0; i < 3; i++)
        {
            g.fillRect(px, y + 2, 5, 4);
            px += 6;
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }

    /**
     * 绘制加载画面
     *
     * @param val 进度百分比
     * @param previous 背景画面（可为 null）
     * @param label 提示文本
     * @param paint 是否显示百分比进度（否则显示滚动进度条）
     * @param repaint 是否绘制完整画面（否则只画居中的滚动进度条）
     */
    public static void drawDialog(Graphics g, int val, Screen previous, String label, boolean paint, boolean repaint)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        int bx = (screenWidth - 110) / 2;
        int by = screenHeight - GameUtils.lineHeight - 18;
        int innerW;
        // Without repaint only the moving bar is drawn, at the vertical centre, over whatever is
        // already on screen.
        if (!repaint)
        {
            drawAnimatedBar(g, centerY - 4);
            return;
        }

        g.setColor(6310728);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if (previous != null)
        {
            previous.paint(g, 0, 0);
        }

        if (paint)
        {
            g.setColor(16777215);
            g.fillRect(bx, by, 110, 8);

            g.setColor(19539);
            g.fillRect(bx + 1, by + 1, 110 - 2, 8 - 2);

            // The percentage is capped at 100. Example: val 50 fills 106*50/100 = 53 pixels.
            if (val >= 100)
            {
                val = 100;
            }
            innerW = val * (110 - 4) / 100;

            g.setColor(16763726);
            g.fillRect(bx + 2, by + 2, innerW, 8 - 4);
        }
        else
        {
            drawAnimatedBar(g, by);
        }

        if (overlayPanel != null)
        {
            overlayPanel.advance();
            overlayPanel.paint(g, centerX, by - 1);
        }

        by += 13;
        // The label starts 13 pixels below the top of the bar.
        drawOutlinedText(g, 4522808, 16776437, label, centerX, by,
                         Graphics.TOP | Graphics.HCENTER);
    }

    // ========================================================================
    // 调色板替换
    // ========================================================================

    /**
     * 用新的调色板数据替换 PNG 中 PLTE 块后创建图片
     *
     * @param imgData PNG 图片原数据
     * @param colorMapData 替换用的调色板数据（可为 null）
     * @param colorSlot 为 0 时不替换
     */
    public static Image createPatchedImage(byte[] imgData, byte[] colorMapData, int colorSlot)
    {
        if (imgData == null)
        {
            return null;
        }

        try
        {
            byte[] data = imgData;
            byte[] patchData = colorMapData;

            // The bytes are copied before patching, so the caller's array is never changed;
            // colorSlot 0 decodes the original bytes as they are.
            if (colorSlot != 0)
            {
                byte[] tmpData = new byte[data.length];

                System.arraycopy(data, 0, tmpData, 0, data.length);
                data = tmpData;

                int chunkLength = 0;
                int patchLength = 0;
                int pos = 8;
                int paletteOffset = -1;

                // 跳过 PNG 签名，逐块查找 PLTE
                while (pos < tmpData.length - 8)
                {
                    chunkLength = GameUtils.readInt32(tmpData, pos);

                    if (tmpData[pos + 4] == 'P' && tmpData[pos + 5] == 'L' && tmpData[pos + 6] == 'T' && tmpData[pos + 7] == 'E')
                    {
                        paletteOffset = pos;
                        break;
                    }

                    pos += 12;
                    pos += chunkLength;
                }

                if (paletteOffset >= 0 && patchData != null)
                {
                    try
                    {
                        pos = paletteOffset + 8;
                        // length + 4 bytes are written from the start of PLTE's data, covering the
                        // palette and its CRC, so patchData must carry a CRC that matches the new
                        // palette. Example: 16 colours give length 48 and 52 bytes written.
                        patchLength = GameUtils.readInt32(tmpData, paletteOffset) + 4;
                        if (patchLength > patchData.length)
                        {
                            patchLength = patchData.length;
                        }

                        for (int i = 0; i < patchLength; i++)
                        {
                            tmpData[pos + i] = patchData[i];
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }

            return createImageFromBytes(data);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * 替换调色板后创建图片
     */
    public static Image createPatchedImageDefault(byte[] imgData, byte[] colorMapData)
    {
        // Always passes a nonzero slot, so the palette is patched whenever a PLTE chunk and patch
        // data exist.
        return createPatchedImage(imgData, colorMapData, 1);
    }

    /**
     * 由 PNG 原数据创建图片
     *
     * @param data PNG 图片原数据
     * @return Image 对象（data 为 null 时返回 null）
     */
    public static Image createImageFromBytes(byte[] data)
    {
        if (data == null)
        {
            return null;
        }
        // Image.createImage throws IllegalArgumentException for bytes it cannot decode, and that
        // exception is not caught here.
        return Image.createImage(data, 0, data.length);
    }

    /**
     * 从指示图集中绘制一个 40x40 的格子
     *
     * @param index 格子序号
     * @param group 图集组
     */
    public static void drawIndicatorTile(Graphics g, int index, int group, int x, int y)
    {
        if (indicatorIcons == null)
        {
            return;
        }

        // Each group owns two sheets: the first holds index%10 values 0 to 4 and the second values
        // 5 to 9. The column is index%5 and the row is index/10. Example: index 27, group 1 gives
        // sheet 3, offsets 80 and 80.
        int sheet = group << 1;
        if (index % 10 >= 5)
        {
            sheet++;
        }

        if (sheet >= 0 && sheet < indicatorIcons.length)
        {
            Image image;
            if ((image = indicatorIcons[sheet]) == null)
            {
                return;
            }

            int offX = 40 * (index % 5);
            int offY = 40 * (index / 10);
            // The clip stays set to the tile afterwards; the caller must reset it before drawing
            // elsewhere.
            g.setClip(x, y, 40, 40);
            g.drawImage(image, x - offX, y - offY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * 绘制一个 12x12 小图标（图集每行 4 个）
     *
     * @param g Graphics 对象
     * @param frame 图标序号
     * @param x X 坐标
     * @param y Y 坐标
     */
    public static void drawSmallIcon(Graphics g, int frame, int x, int y)
    {
        if (frameSheet == null)
        {
            return;
        }

        // Example: frame 6 is column 2, row 1, so the sheet is shifted by 24 and 12. The clip is
        // left on the icon.
        int offX = 12 * (frame & 3);
        int offY = 12 * (frame >> 2);

        g.setClip(x, y, 12, 12);
        g.drawImage(frameSheet, x - offX, y - offY, Graphics.LEFT | Graphics.TOP);
    }

    // ========================================================================
    // 横幅
    // ========================================================================

    /**
     * 绘制屏幕中央的横幅提示
     *
     * @param g Graphics 对象
     * @param side 当前一方
     * @param playerSide 玩家所在一方
     * @param fixedRight 为 true 时以"右方"（side == 2）作判断
     */
    public static void drawModeBanner(Graphics g, byte side, byte playerSide, boolean fixedRight)
    {
        // With fixedRight the check is side == 2 instead of the player's side. Side 4 gets its own
        // message only when it is not the player's side.
        boolean inColor = side == playerSide;
        String name = GameUtils.text(270);
        if (fixedRight)
        {
            inColor = side == 2;
            name = "右方";
        }

        String tip;
        if (inColor)
        {
            tip = name + GameUtils.text(271);
        }
        else if (side == 4)
        {
            tip = GameUtils.text(272);
        }
        else
        {
            tip = name + GameUtils.text(273);
        }

        // A band lineHeight + 6 tall centred on the screen, with a lighter inner band, and 4-pixel
        // stripes 1 pixel above and below it.
        int bannerY = centerY - GameUtils.lineHeight / 2 - 3;
        g.setColor(inColor ? 16763215 : 2533293);
        g.fillRect(0, bannerY, screenWidth, GameUtils.lineHeight + 6);
        g.setColor(inColor ? 16774332 : 11067576);
        g.fillRect(0, bannerY + 3, screenWidth, GameUtils.lineHeight);
        drawOutlinedText(g, inColor ? 14876729 : 3231101, 16776676, tip, centerX,
                         bannerY + 3, Graphics.TOP | Graphics.HCENTER);
        // 上下色条
        g.setColor(inColor ? 16750117 : 1536904);
        g.fillRect(0, bannerY - 5, screenWidth, 4);
        g.fillRect(0, bannerY + GameUtils.lineHeight + 6 + 1, screenWidth, 4);
    }

    // ========================================================================
    // 玩家状态面板
    // ========================================================================

    /**
     * 绘制玩家状态面板（头像、名字、属性条及同伴信息）
     *
     * @param g Graphics 对象
     * @param player 玩家（为 null 则不显示）
     * @param paintFace 是否以左上角紧凑布局绘制
     * @param paintSlot 紧凑布局下同伴是否可用
     */
    public static void drawPlayerPanel(Graphics g, Unit player, boolean paintFace, boolean paintSlot)
    {
        if (player == null)
        {
            return;
        }

        int midX = centerX;
        // The full layout sits at the bottom, shifted left of centre by 58 with a twin or 40
        // without. The compact layout (paintFace) moves to the top-left corner below the command
        // bar.
        if (player.hasTwin())
        {
            midX -= 58;
        }
        else
        {
            midX -= 40;
        }

        int y = screenHeight - 31;
        if (hasButtonRow)
        {
            y -= buttonHeight;
        }
        if (paintFace)
        {
            midX = 0;
            y = cmdPanelHeight;
        }

        int baseY = y;
        if (playerFrame != null)
        {
            g.drawImage(playerFrame, midX, y, 0);
            int faceY = y + 7;
            int faceX = midX + 3;
            // A marker of 0 moves the portrait to a 2,5 offset instead of 3,7 inside the frame.
            if (player.marker == 0)
            {
                faceY = y + 5;
                faceX = midX + 2;
            }

            if (portrait != null)
            {
                drawImageDirected(g, portrait, faceX, faceY, Graphics.TOP | Graphics.LEFT, 1);
            }

            midX += playerFrame.getWidth() - 10;
            playerFrame.getHeight();
        }
        else
        {
            midX += 12;
        }

        if (!paintFace)
        {
            String name1 = "Lv" + player.aux + " ";
            String name2 = player.label;

            boolean hasSub = player.subLabel != null && !("".equals(player.subLabel));

            int w1 = GameUtils.smallFont.stringWidth(name1);
            int w2 = GameUtils.smallFont.stringWidth(name2);
            int w3 = 0;
            if (hasSub)
            {
                w3 = GameUtils.smallFont.stringWidth(player.subLabel);
            }

            // The level, name and optional subtitle are centred as one line on the screen's
            // centre, not on the panel's x.
            int textX = centerX + 3 - (w1 + w2 + w3 >> 1);

            drawOutlinedText(g, 1048575, 0, name1, textX, baseY + 6, Graphics.BOTTOM | Graphics.LEFT);
            drawOutlinedText(g, 4987443, 16594483, name2, textX + w1, baseY + 6, Graphics.BOTTOM | Graphics.LEFT);

            if (hasSub)
            {
                drawOutlinedText(g, 16737038, 16777215, player.subLabel, textX + w1 + w2, baseY + 6, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        int currHp;
        if (paintFace)
        {
            // The compact layout takes health from strengthPoints and skips the third bar. Both
            // layouts measure health against stat 2, and the second bar shows stat 1 against stat
            // 3.
            currHp = player.strengthPoints;
        }
        else
        {
            currHp = player.getStat((byte)0);
        }

        int currKey = baseY + 6;
        drawProgressItem(g, midX, currKey, 35, 5, statIcons[0], 4522808, 16759552, 10826303, currHp, player.getStat((byte)2), false, false);
        currKey += 7;

        drawProgressItem(g, midX, currKey, 34, 5, statIcons[1], 4522808, 1488895, 4672758, player.getStat((byte)1), player.getStat((byte)3), false, false);

        if (!paintFace)
        {
            currKey += 7;
            drawProgressItem(g, midX, currKey, 32, 5, statIcons[2], 4522808, 16775632, 418922, player.getStat((byte)11), player.getStat((byte)80), false, false);
        }
        else
        {
            currKey += 6;
        }

        // 同伴信息
        Unit me = (Unit)player.twin;
        if (me == null)
        {
            return;
        }

        // In the compact layout, availability comes from paintSlot; in the full layout it comes
        // from the twin's canAttack().
        boolean hasExtra = paintSlot;
        int currHp1;

        if (paintFace)
        {
            currHp1 = me.strengthPoints;
            midX += 12;
        }
        else
        {
            hasExtra = me.canAttack();
            currHp1 = me.getStat((byte)0);
            currKey = baseY + 6;
            midX += 48;
        }

        if (levelBadge != null)
        {
            g.drawImage(levelBadge, midX, currKey, 0);

            // The red cross blinks in the full layout but stays steady in the compact one. The
            // compact layout then stops before the level text and bars when the twin is
            // unavailable.
            if (!hasExtra && (paintFace || blinkPhase == 0))
            {
                // 不可用时画红色叉
                int drawX = midX + 2;
                int drawY = currKey + 1;
                g.setColor(16711680);
                g.drawLine(drawX, drawY, drawX + 10, drawY + 10);
                g.drawLine(drawX, drawY + 1, drawX + 10, drawY + 10 + 1);
                g.drawLine(drawX, drawY + 10, drawX + 10, drawY);
                g.drawLine(drawX, drawY + 10 + 1, drawX + 10, drawY + 1);
            }

            String levelText = "" + me.level;
            midX += 14;
            if (paintFace)
            {
                if (!hasExtra)
                {
                    return;
                }
            }
            else
            {
                // The level is right-aligned 14 pixels past the badge's left edge, 12 pixels below
                // its top.
                drawDigitString(g, levelText, midX, currKey + 12, 0, Graphics.TOP | Graphics.RIGHT);
            }
            midX++;
        }

        currKey++;
        // The twin's bars are 20x4 and 6 pixels apart, using the same stat pairs as the player's
        // bars.
        drawBarFill(g, midX, currKey, 20, 4, 4522808, 16759552, 10826303, currHp1, me.getStat((byte)2));

        currKey += 6;
        drawBarFill(g, midX, currKey, 20, 4, 4522808, 1488895, 4672758, me.getStat((byte)1), me.getStat((byte)3));

        if (!paintFace)
        {
            currKey += 6;
            drawBarFill(g, midX, currKey, 20, 4, 4522808, 16775632, 418922, me.getStat((byte)11), me.getStat((byte)80));
        }
    }

    // ========================================================================
    // 画面大小处理
    // ========================================================================

    public static final void setScreenSize(int width, int height)
    {
        screenWidth = (short)width;
        screenHeight = (short)height;
        centerX = (short)(screenWidth >> 1);
        centerY = (short)(screenHeight >> 1);
        // The design area is the screen capped at 240x320. Example: 240x320 gives 10 and 13 cells,
        // each raised by one to 11 and 14.
        designWidth = 240 < screenWidth ? (short)240 : screenWidth;
        designHeight = 320 < screenHeight ? (short)320 : screenHeight;
        tileCols = (byte)(designWidth / 24);
        if (tileCols % 24 != 0) tileCols++;
        tileRows = (byte)(designHeight / 24);
        if (tileRows % 24 != 0) tileRows++;
        // TileMap sizes and centres the map view by HudRenderer's screen size.
        HudRenderer.setScreenSize(width, height);
    }

    // ========================================================================
    // 闪烁处理
    // ========================================================================

    public static void advanceBlink()
    {
        // frameCounter reaches 6, resets to 0, and the phase flips, so each phase lasts six calls.
        if (++frameCounter == 6)
        {
            blinkPhase = 1 - blinkPhase;
            frameCounter = 0;
        }
    }

    // ========================================================================
    // 单行文本：过长时滚动或截断
    // ========================================================================

    public static void drawTextFit(Graphics g, String text, int x, int y, int maxWidth, boolean screenFit)
    {
        drawTextFitAligned(g, text, x, y, maxWidth, screenFit, Graphics.HCENTER);
    }

    public static void drawTextFitAligned(Graphics g, String text, int x, int y, int maxWidth, boolean screenFit, int align)
    {
        if (text == null)
        {
            return;
        }

        int strWidth = GameUtils.smallFont.stringWidth(text);

        // A text narrower than maxWidth is drawn whole; with HCENTER it is centred in the box,
        // otherwise it is anchored at x.
        if (strWidth < maxWidth)
        {
            int drawX = x;
            if (align == Graphics.HCENTER)
            {
                drawX = x + (maxWidth >> 1);
            }
            g.drawString(text, drawX, y, Graphics.BOTTOM | align);
            return;
        }

        int clipTop = y - GameUtils.lineHeight;

        if (screenFit)
        {
            // 滚动效果
            int step;
            // The offset moves in 5-pixel steps, one step every five calls, starting from the
            // box's centre, and restarts once it reaches the text's width. Example: a 120-pixel
            // text scrolls through 24 steps.
            if ((step = ++scrollOffset / 5 * 5) >= strWidth)
            {
                scrollOffset = 0;
            }
            g.setClip(x, clipTop, maxWidth, GameUtils.lineHeight);
            g.drawString(text, x + (maxWidth >> 1) - step, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            // 截断显示
            int dotsWidth = GameUtils.smallFont.stringWidth("...");
            // The text is clipped to leave room for "...", which is then drawn flush with the
            // right edge of the box.
            g.setClip(x, clipTop, maxWidth - dotsWidth, GameUtils.lineHeight);
            g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(x, clipTop, maxWidth, GameUtils.lineHeight);
            g.drawString("...", x + maxWidth - dotsWidth, y, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawLabelFit(Graphics g, ColoredText label, int x, int y, int maxWidth, boolean screenFit, int align)
    {
        if (label == null) return;

        // Fit, scrolling and truncation work as in drawTextFitAligned but use label.draw; only
        // label.text is measured, and "..." is drawn in whatever colour was set last.
        int strWidth = GameUtils.smallFont.stringWidth(label.text);

        if (strWidth < maxWidth)
        {
            int drawX = x;
            if (align == Graphics.HCENTER)
            {
                drawX = x + (maxWidth >> 1);
            }
            label.draw(g, drawX, y, Graphics.BOTTOM | align);
            return;
        }

        int clipTop = y - GameUtils.lineHeight;

        if (screenFit)
        {
            int step;
            if ((step = ++scrollOffset / 5 * 5) >= strWidth)
            {
                scrollOffset = 0;
            }
            g.setClip(x, clipTop, maxWidth, GameUtils.lineHeight);
            label.draw(g, x + (maxWidth >> 1) - step, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        else
        {
            int dotsWidth = GameUtils.smallFont.stringWidth("...");
            g.setClip(x, clipTop, maxWidth - dotsWidth, GameUtils.lineHeight);
            label.draw(g, x, y, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(x, clipTop, maxWidth, GameUtils.lineHeight);
            g.drawString("...", x + maxWidth - dotsWidth, y, Graphics.BOTTOM | Graphics.LEFT);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
