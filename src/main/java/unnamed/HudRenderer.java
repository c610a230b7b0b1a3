/*
 * Draws the game screen and HUD on a MIDP Graphics context: it loads the HUD artwork from a packed
 * resource bundle into static image slots, paints the map view with its entities, and supplies
 * widgets (tiled frames, split bars, sliders, bitmap-font digits, banners, progress dialogs) for
 * other screens to call. All state is static and shared: screen size and centre come from
 * setScreenSize, image slots are filled in a fixed order by loadImages, per-row entity buckets are
 * refilled each frame, and small counters drive blinking, the flash effect and scrolling text.
 * drawScene allocates and fills the buckets before the current TileMap paints, and drawEntity
 * draws one entity with its labels, health bar and icons relative to the camera. toggleBlink and
 * startFlash advance the timers that the draw methods read.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {

    public static Image tileImage=null;
    private static Image[] frameImages=null;
    private static Image defaultIcon=null;
    public static Image fallbackImage=null;
    private static Image gridImage=null;
    private static Image markerImage=null;
    private static Image[] fontImages=null;
    public static Image[] statIcons=null;
    public static Image dialogImage=null;
    public static Image cursorImage=null;
    public static Image frameImage=null;
    public static Image[] sliderImages=null;
    public static Image[] mountIcons=null;
    public static Image[] panelImages=null;
    private static Image portraitFrame=null;
    private static Image bonusIcon=null;
    private static Image[] actionIcons=null;
    public static Image[] statusIcons=null;
    public static Image[] iconSetCache=null;
    public static Image smallIcon=null;
    /**
     * Width of one inventory slot in pixels; 20 until loadImages replaces it with the width of the
     * small icon, when that entry decodes.
     */
    public static int slotSize=20;
    public static Image[] iconSet;
    public static Image arrowImage;
    public static Image scrollImage;
    public static Image scrollBarImage;
    public static Image pointerImage;
    /**
     * Unit the view is centred on; drawWorld and drawScene call centerOn with it, and distance
     * checks for labels and hiding are measured from its grid cell.
     */
    public static Unit2 player=null;
    /**
     * One Vector per visible map row, indexed by gridY minus the view's first row; allocated once
     * by the first drawScene call and cleared and refilled on every frame.
     */
    public static Vector[] entityBuckets=null;
    /**
     * Countdown for the flash effect: startFlash sets it to 12 and drawFlashPulse lowers it on
     * even frameCounter values until it reaches 0, which switches the effect off.
     */
    private static int flashTimer=0;
    private static Image scrollTile=null;
    public static Image edgeImage=null;
    public static int edgeHeight;
    /**
     * Width and height of one cell of the scroll-indicator strip; loadImages sets the height to
     * the strip height divided by cellRows, so the strip must hold cellRows cells stacked
     * vertically.
     */
    private static int cellWidth=18;
    private static int cellHeight=8;
    private static int cellRows=7;
    private static byte margin=2;
    private static byte padding=8;
    public static byte shapeKind=5;
    /**
     * Fixed glyph cell width per bitmap font row (rows 0 to 2); text width is this times the
     * character count.
     */
    private static byte[] charWidths={5, 11, 11};
    /**
     * Glyph cell height per bitmap font row, matching charWidths index by index.
     */
    public final static byte[] charHeights={7, 14, 14};

    // glyph column per character from '*' to ':', -1 falls back to the system font
    private static final byte[][] glyphIndex={{-1, 11, -1, 12, 13, 10, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1}, {-1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1}, {-1, -1, -1, -1, -1, -1, 9, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1}};
    /**
     * Horizontal offset of the moving blocks in drawProgressPulse, advanced by 2 per call and
     * wrapped back to 0 at 110.
     */
    private static byte scrollOffset;
    public static Sprite2 overlay=null;
    public static Image badge=null;
    public static short screenWidth=240;
    public static short screenHeight=320;
    /**
     * Screen size clamped to at most 240x320 by setScreenSize, used only to derive tileCols and
     * tileRows.
     */
    private static short visibleWidth=240;
    private static short visibleHeight=320;
    public static short centerX=(short)(screenWidth>>1);
    public static short centerY=(short)(screenHeight>>1);
    private static byte tileCols=(byte)(visibleWidth/24+1);
    private static byte tileRows=(byte)(visibleHeight/24+1);
    /**
     * Alternates between 0 and 1 every sixth toggleBlink call; many icons and markers are drawn
     * only while it is 0, which makes them blink.
     */
    public static int blinkPhase=0;
    /**
     * Counts toggleBlink calls from 0 to 5; its parity also paces the flash countdown.
     */
    private static byte frameCounter;
    public static boolean isDirty=false;
    /**
     * Shared pixel offset for text scrolled by drawClippedText; every scrolling string advances
     * the same counter.
     */
    public static short textScroll=0;

    /**
     * Entries are consumed strictly in sequence, so the bundle order must match the order of
     * assignments here: 47 entries in all, and an index past the end throws out of this method. A
     * null bundle leaves every slot unchanged. The first two entries must decode, since their
     * sizes are read at once.
     */
    public static void loadImages(){
        int order=0;
        byte[][] dataArray=readBundle("/common/p3");
        if(dataArray==null)
        return;
        // The scroll strip is read first because cellWidth and cellHeight come from its size; with
        // 7 rows, a strip 56 pixels high gives cells 8 pixels high.
        scrollTile=createImageFrom(dataArray[order++]);
        cellWidth=scrollTile.getWidth();
        cellHeight=(scrollTile.getHeight())/cellRows;
        edgeImage=createImageFrom(dataArray[order++]);
        edgeHeight=edgeImage.getHeight();
        frameImages=new Image[4];
        for(byte i=0;i<4;i++)
        frameImages[i]=createImageFrom(dataArray[order++]);
        defaultIcon=createImageFrom(dataArray[order++]);
        fallbackImage=createImageFrom(dataArray[order++]);
        gridImage=createImageFrom(dataArray[order++]);
        markerImage=createImageFrom(dataArray[order++]);

        fontImages=new Image[3];
        for(byte i=0;i<fontImages.length;i++)
        fontImages[i]=createImageFrom(dataArray[order++]);
        statIcons=new Image[3];
        statIcons[0]=createImageFrom(dataArray[order++]);
        statIcons[1]=createImageFrom(dataArray[order++]);
        statIcons[2]=createImageFrom(dataArray[order++]);
        dialogImage=createImageFrom(dataArray[order++]);
        cursorImage=createImageFrom(dataArray[order++]);
        frameImage=createImageFrom(dataArray[order++]);
        sliderImages=new Image[3];
        for(byte i=0;i<sliderImages.length;i++)
        sliderImages[i]=createImageFrom(dataArray[order++]);
        mountIcons=new Image[3];
        // Only the first two of the three mount slots are filled; slot 2 stays null, which
        // drawEntity checks before drawing.
        for(byte i=0;i<2;i++)
        mountIcons[i]=createImageFrom(dataArray[order++]);
        panelImages=new Image[3];
        // As with mountIcons, index 2 of panelImages is left null.
        for(byte i=0;i<2;i++)
        panelImages[i]=createImageFrom(dataArray[order++]);
        actionIcons=new Image[4];
        for(byte i=0;i<4;i++)
        actionIcons[i]=createImageFrom(dataArray[order++]);
        portraitFrame=createImageFrom(dataArray[order++]);
        // slotSize keeps its previous value when this entry is empty or absent.
        if((smallIcon=createImageFrom(dataArray[order++]))!=null)
        slotSize=smallIcon.getWidth();
        bonusIcon=createImageFrom(dataArray[order++]);
        iconSet=new Image[6];
        // Slot 2 is skipped, so five entries fill indices 0, 1, 3, 4 and 5 and iconSet[2] stays
        // null.
        for(byte i=0;i<6;i++)
        if(i!=2)
        iconSet[i]=createImageFrom(dataArray[order++]);
        pointerImage=createImageFrom(dataArray[order++]);
        scrollImage=createImageFrom(dataArray[order++]);
        scrollBarImage=createImageFrom(dataArray[order++]);
        arrowImage=createImageFrom(dataArray[order++]);
        statusIcons=new Image[5];
        for(byte i=0;i<5;i++)
        statusIcons[i]=createImageFrom(dataArray[order++]);
    }

    /**
     * Reads a bundle laid out as one signed count byte followed by, for each entry, a signed
     * 16-bit length and that many bytes. Entries with length 0 or less stay null in the result, so
     * callers must cope with null slots. Any failure (missing resource, truncated data, a count
     * above 127 read as negative) is caught and yields null rather than a partial array.
     */
    private static byte[][] readBundle(String filename){
        try{
            DataInputStream in=new DataInputStream(HudRenderer.class.getResourceAsStream(filename));
            byte[][] bundle=new byte[in.readByte()][]; //count
            for(byte i=0;i<bundle.length;i++){
                short size;
                if((size=in.readShort())>0){
                    bundle[i]=new byte[size];
                    // readFully keeps reading until the whole entry has been filled.
                    in.readFully(bundle[i]);
                }
            }
            in.close();
            return bundle;
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * Empties every bucket but keeps the Vectors themselves, so the arrays are reused across
     * frames; does nothing before drawScene has allocated them.
     */
    public static void clearEntityRows(){
        if(entityBuckets==null)
        return;
        int i=entityBuckets.length;
        while(i-- >0)
        entityBuckets[i].removeAllElements();
    }

    /**
     * Paints the map for the battle scene: clears the screen, centres the map on the player,
     * refreshes every battle unit's animation, and buckets units inside the view (including one
     * row below it) by row, leaving the player out. entityBuckets must already exist, since this
     * method adds to it without allocating it.
     */
    public static void drawWorld(Graphics g){
        clearScreen(g);
        TileMap map=DataLoader.currentMap;
        if(map==null)
        return;
        map.centerOn(player);
        int minGridX=map.viewMinCol;
        int maxGridX=map.viewMaxCol;
        int minGridY=map.viewMinRow;
        int maxGridY=map.viewMaxRow;
        clearEntityRows();
        for(Enumeration e=BattleScene2.instance.units.elements();e.hasMoreElements();){
            Unit2 unit;
            if((unit=(Unit)e.nextElement())==null)
            continue;
            unit.updateFrames();
            // The lower bound is maxGridY+1 so that a unit standing just below the view, whose
            // sprite reaches up into it, is still bucketed; the bucket index gridY-minGridY then
            // runs from 0 to the row span plus one.
            if(unit.gridX>=minGridX&&unit.gridX<=maxGridX&&unit.gridY>=minGridY&&unit.gridY<=maxGridY+1&&unit!=player)
            entityBuckets[unit.gridY-minGridY].addElement(unit);
        }
        // The shake offset is applied after bucketing, so rows are chosen from the unshaken view
        // while only the camera moves. Java's remainder keeps the sign of the dividend, so dx is
        // in -6..6 and dy in -3..3, and the offsets add up over successive shaking frames.
        if(BattleScene2.instance.shaking){
            int dx=GameUtils.random.nextInt()%7;
            int dy=GameUtils.random.nextInt()%4;
            TileMap.cameraX+=dx;
            TileMap.cameraY+=dy;
            map.updateViewBounds(TileMap.cameraX,TileMap.cameraY);
        }
        map.paint(g,true);
    }
    
    /**
     * Paints the normal world view: allocates the row buckets on first use, refreshes every
     * object's animation, buckets those in view (with limits on other players), asks the map to
     * paint, then draws the minimap, the team counters in special state, the player panel and a
     * column of status icons at the right edge.
     */
    public static void drawScene(Graphics g){
        int objCount=0;
        clearScreen(g);
        TileMap map;
        if((map=DataLoader.currentMap)==null)
        return;
        map.centerOn(player);
        int minCol=map.viewMinCol;
        int maxCol=map.viewMaxCol;
        int minRow=map.viewMinRow;
        int maxRow=map.viewMaxRow;
        // Bucket count is the larger of the view's row span and screenHeight/24, plus 4; with a
        // 320-pixel screen and a 14-row span that is 18 Vectors, enough for the maxRow+1 row. The
        // array is sized only once, on the first call.
        if(entityBuckets==null){
            int rows=screenHeight/24;
            if((rows=maxRow-minRow)<(screenHeight/24))
            rows=screenHeight/24;
            rows+=4;
            entityBuckets=new Vector[rows];
            for(int i=0;i<rows;i++)
            entityBuckets[i]=new Vector();
        }
        clearEntityRows();
        boolean special=GameState.isSpecialState();
        // Equivalent to blocked || special: targets are refreshed only while one of the two holds.
        boolean updateTargets=!DataLoader.blocked&&!special?false:true;
        
        for(Enumeration e1=DataLoader.getObjects();e1.hasMoreElements();){
            Unit2 entity=(Unit2)e1.nextElement();
            if(updateTargets)
            GameState.updateTarget(entity);
            entity.updateFrames();
            if(entity.gridX>=minCol&&entity.gridX<=maxCol&&entity.gridY>=minRow&&entity.gridY<=maxRow+1){
                // The player itself is never bucketed here; only its twin is, when the twin is
                // also inside the view.
                if(entity==player){
                    Unit2 twin;
                    if(entity.hasTwin()&&(twin=entity.twin).gridX>=minCol&&twin.gridX<=maxCol&&twin.gridY>=minRow&&twin.gridY<=maxRow+1)
                    entityBuckets[twin.gridY-minRow].addElement(twin);
                    continue;
                }
                // at most 20 other kind 2 units are drawn
                if(entity.kind==2&&!Unit2.sameGroup(player, entity))
                if(objCount<20&&!DataLoader.hasFlag(1024)){
                    if(!DataLoader.hasFlag(128)){ //hide distant objects
                        int n=3;
                        if(DataLoader.hasFlag(256))
                        n=6;
                        if(Math.abs(player.gridX-entity.gridX)>n||Math.abs(player.gridY-entity.gridY)>n)
                        continue;
                    }
                    objCount++;
                }else
                continue;
                entityBuckets[entity.gridY-minRow].addElement(entity);                
                Unit2 twin;
                if(entity.hasTwin()&&((twin=entity.twin).gridX>=minCol&&twin.gridX<=maxCol&&twin.gridY>=minRow&&twin.gridY<=maxRow+1))
                entityBuckets[twin.gridY-minRow].addElement(twin);
            }
        }
        map.paint(g,false);
        if(!DataLoader.hasFlag(16))
        map.drawMiniMap(g,special);
        // Layout of the counters: x1 is the right edge, pulled 50 pixels left when the minimap is
        // shown; w is two glyphs of font row 1 plus 2. With a 240-wide screen and minimap, x1=188,
        // w=24, half-width font=82, centre x2=95 and y=9, so the timer is centred at 95 and each
        // bar is 80 pixels wide on either side.
        if(special){ // team counters at the top of the screen
            Graphics g2=g;
            int h=charHeight(1);
            int x1=screenWidth-2;
            if(!DataLoader.hasFlag(16))
            x1-=50;
            int w=charsWidth(1, 2)+2;
            int font=(x1-w)>>1;
            int x2=(x1>>1)+1;
            int y=2+(h>>1);
            drawGlyphText(g2, ""+DataLoader.getMinutesLeft(), x2, y, 1, 3);
            // The left bar fills in proportion to 1000 minus health out of 1000, with its two fill
            // colours swapped relative to the right bar.
            drawSplitBar(g2, x2-(w>>1)-font+1, y-5, font-2, 10, 0xffffff, 0xd50101, 0xffdc4f, 1000-DataLoader.health, 1000);
            String s=GameUtils.text(776);
            if(DataLoader.localPlayer.refValue==DataLoader.counter)
            s=s+GameUtils.text(777);
            // Each label is drawn twice, first one pixel lower in a dark colour as a shadow, then
            // in its own colour; anchor 0 places the left label by its top-left corner and 24
            // places the right label by its top-right corner.
            g2.setColor(0x6e0b35);
            g2.drawString(s, x2-(w>>1)-font, y+1+5, 0);
            g2.setColor(0xfffd5e);
            g2.drawString(s, x2-(w>>1)-font, y+5, 0);
            drawSplitBar(g2, x2+(w>>1)+1, y-5, font-2, 10, 0xffffff, 0xffdc4f, 0xd50101, DataLoader.mana, 1000);
            String s1=GameUtils.text(775);
            if(DataLoader.localPlayer.refValue==DataLoader.dataSize)
            s1=s1+GameUtils.text(777);
            g2.setColor(0x6e0b35);
            g2.drawString(s1, x2+(w>>1)+font, y+1+5, 24);
            g2.setColor(0x92f9ff);
            g2.drawString(s1, x2+(w>>1)+font, y+5, 24);
        }
        if(DataLoader.hasFlag(1))
        drawPlayerPanel(g, DataLoader.localPlayer, false, false);
        Graphics g3=g;
        Unit l=DataLoader.localPlayer;
        // Icons stack 11 pixels apart down the right edge, right-aligned by anchor 24; the first
        // three are drawn only when blinkPhase is 0 so they blink, while the last two stay steady.
        if (statusIcons!=null && l!=null && l.info!=null) {
            int y=44+GameUtils.lineHeight+2;
            if (GameUtils.isOperational() && blinkPhase == 0)
            g3.drawImage(statusIcons[4], screenWidth, y, 24);
            if((DataLoader.difficulty&2)!=0&&blinkPhase==0){
                g3.drawImage(statusIcons[1], screenWidth, y+11, 24);
            }
            if (DataLoader.paused&&blinkPhase==0) 
            g3.drawImage(statusIcons[0], screenWidth, y+22, 24);
            if (l.hasSpecialBuff()) 
            g3.drawImage(statusIcons[2], screenWidth, y+33, 24);
            if (l.buffTypeA==81||l.buffTypeB==81)
            g3.drawImage(statusIcons[3], screenWidth, y+44, 24);
        }
    }

    /**
     * Draws one entity at its pixel position plus the camera offset; adding 12 and 24 moves the
     * anchor to the horizontal middle and bottom of a 24-pixel cell, matching the BOTTOM|HCENTER
     * anchor 33 used for the sprite, marker and labels. Level 2 entities get only the marker.
     * Entities without a frame draw nothing unless they are the local player, who gets a marker
     * and icon.
     */
    public static void drawEntity(Graphics g, Unit2 entity) {
        int offsetX=TileMap.cameraX;
        int offsetY=TileMap.cameraY;
        int drawX=entity.pixelX+12+offsetX;
        int drawY=entity.pixelY+24+offsetY;
        if (entity.getLevel()==2) {
            if (markerImage!=null)
            g.drawImage(markerImage, drawX, drawY, 33);
            return;
        } else if(entity.frame!=null){
            // An entity whose frame is not ready is skipped entirely, including its labels.
            if(!entity.frame.isReady())
            return;
            entity.frame.advance();
            // The flash pulse is drawn before the sprite, so the sprite paints over it.
            if(entity.id==DataLoader.localPlayer.id)
            drawFlashPulse(g, drawX, drawY);
            entity.frame.paint(g, drawX, drawY);
            if(entity instanceof Unit){
                Unit unit=(Unit)entity;
                // Health bar for kind 1 Units with a positive attackValue and hp: a 26x4 dark
                // backing and a fill of hp*24/attackValue pixels, at least 1. For hp 30 and
                // attackValue 120 the fill is 6 pixels.
                if(entity.kind==1&&unit.attackValue>0&&unit.hp>0){
                    int wd=24;
                    g.setColor(0x3e012e);
                    g.fillRect((drawX-(12))-1, (drawY-2)-1, wd+2, 4);
                    g.setColor(0xffd329);
                    if((wd=unit.hp*wd/unit.attackValue)<=0)
                    wd=1;
                    g.fillRect(drawX-(12), drawY-2, wd, 2);
                }
            }
            drawEntityIcon(g, drawX, drawY, entity);
        } else{
            if(entity==DataLoader.localPlayer){
                if (markerImage!=null) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    // Mode 0 maps to orientation 1, which toFrameIndex turns into a horizontal
                    // mirror; other modes draw the marker unflipped.
                    int frameIndex=toFrameIndex((byte) (entity.mode==0?1:0));
                    drawImageRegion(g, markerImage, 0, 0, markerImage.getWidth(), markerImage.getHeight(), frameIndex, drawX, drawY, 33);
                }
                drawEntityIcon(g,drawX, drawY, entity);
            }
            return;
        }
        if(entity.id==DataLoader.localPlayer.id)
        drawFlashText(GameUtils.text(559), g, drawX, drawY);
        if(entity instanceof Hero){
            Hero hero=(Hero)entity;
            // The readiness value indexes mountIcons directly; the icon floats 40 pixels above the
            // feet, raised 8 more unless flag 64 is set, and bobs by one pixel with blinkPhase.
            int index=hero.getReadiness();
            Image img=mountIcons[index];
            if(img!=null)
            g.drawImage(img,drawX, drawY+(0-blinkPhase-(DataLoader.hasFlag(64)?0:8))-40, 33);
        }
        // A missing label is replaced on the entity itself, so "--" persists for later frames.
        if(entity.label==null)
        entity.label="--";
        // Label placement by kind: kind 2 labels sit 10 pixels above the sprite top (22 when the
        // frame has an overlay) and show within 3 cells of the player; other kinds except 4 show
        // within 2 cells; kind 4 uses its own offsets. Flag 64 hides kind 2 and kind 4 labels, and
        // flag 8388608 switches from outlined to plain text.
        if(entity.kind==2){
            if(!DataLoader.hasFlag(64)&&entity!=DataLoader.localPlayer){
                int tierOffset=entity.pixelY+offsetY;
                if(entity.frame.hasOverlay())
                tierOffset-=22;
                else
                tierOffset-=10;
                if(Math.abs(player.gridX-entity.gridX)<=3&&Math.abs(player.gridY-entity.gridY)<=3){
                    if(DataLoader.hasFlag(8388608)){
                        g.setColor(0x4b1a2f);
                        g.drawString(entity.label, drawX, tierOffset, 33);
                    }else{
                        drawOutlinedText(g, 0x4b1a2f, 0xdfb5bf, entity.label, drawX, tierOffset, 33);
                    }
                    // A positive refValue adds a second line above the name: white when it equals
                    // the local player's refValue, red in special state or while blocked, cyan
                    // otherwise.
                    if(entity.refValue>0){
                        if(entity.refValue==DataLoader.localPlayer.refValue){
                            g.setColor(0xffffff);
                        }else if(GameState.isSpecialState()||DataLoader.blocked){
                            g.setColor(0xff0000);
                        }else{
                            g.setColor(0x00ffff);
                        }
                        g.drawString(entity.refText, drawX, tierOffset-GameUtils.lineHeight+6, 33);
                    }
                }
            }
        }else if(entity.kind!=4){
            int labelOffsetY=entity.pixelY-10+offsetY;
            if(Math.abs(player.gridX-entity.gridX)<=2&&Math.abs(player.gridY-entity.gridY)<=2){
                if(entity.kind==0){
                    drawOutlinedText(g, 0x10315e, 0x13bb7e, entity.label, drawX, labelOffsetY, 33);
                }else{
                    g.setColor(0xff0000);
                    g.drawString(entity.label, drawX, labelOffsetY, 33);
                }    
            }
        }else{
            if(!DataLoader.hasFlag(64)){
                int labelOffsetY=entity.pixelY-20+offsetY;
                // When getPackedLow() returns 8 the label sits at the sprite's top edge instead of
                // 20 pixels higher.
                if(entity.getPackedLow()==8)
                labelOffsetY=entity.pixelY+offsetY;
                if(Math.abs(player.gridX-entity.gridX)<=2&&Math.abs(player.gridY-entity.gridY)<=2){
                    if(DataLoader.hasFlag(8388608)){
                        g.setColor(0x4b1a2f);
                        g.drawString(entity.label, drawX, labelOffsetY, 33);
                    }else{
                        drawOutlinedText(g, 0x4b1a2f, 0xdfb5bf, entity.label, drawX, labelOffsetY, 33);
                    }
                }    
            }
        }
    }

    /**
     * Draws floating text during the flash: the step t = 12 - flashTimer picks the two colours and
     * lifts the text 2 pixels per step, so at t=9 it sits 58 pixels above y. It never changes
     * flashTimer; drawFlashPulse does the counting.
     */
    public static void drawFlashText(String string, Graphics g, int x, int y) {
    if(flashTimer==0)
    return;
    int timeration=12-flashTimer;
    int colour=0xffffff, outlineColour=0;
    // Odd steps 1 to 7 and even steps 2 to 6 alternate two colours, giving a flicker; at t=0 the
    // defaults of white with black apply.
    if ((timeration==1)||(timeration==3)||(timeration==5)||(timeration==7)) outlineColour=0xffb400;
    else
    if ((timeration==2)||(timeration==4)||(timeration==6)) outlineColour=0xff6c00;
    else
    if(timeration==8) outlineColour=0xcb9afd;
    else
    if(timeration==9){ 
        colour=0x8afbff;
        outlineColour=0x6589ff;
    }else
    if(timeration==10){ 
        colour=0x6aceff;
        outlineColour=0x6197ff;
    }else
    if(timeration==11) 
        outlineColour=0xcc99ff;
    drawOutlinedText(g, colour, outlineColour, string, x, y-40-(timeration<<1), 17);
    }
    
    /**
     * Draws the flash shape at the entity's feet: an oval of size w by h plus a column w pixels
     * wide from the top of the screen down to y. The timer is lowered before t is derived, so the
     * first drawn step is t=1; steps 0 to 3 have zero size and draw no oval or column, and only
     * t=2 adds a white 40x36 oval above the feet.
     */
    public static void drawFlashPulse(Graphics g, int x, int y){
        if(flashTimer==0)
        return;
        if(frameCounter%2==0)
        flashTimer--;
        int w=0,h=0;
        int t=12-flashTimer;
        if((t==4)||(t==6)){
            g.setColor(0xc2fdff);
            w=40;h=24;
        }
        if((t==5)||(t==7)){
            g.setColor(0xffffff);
            w=40;h=24;
        }
        if(t==8){
            g.setColor(0x66ccff);
            w=32;h=16;
        }
        if(t==9){
            g.setColor(0x66ccff);
            w=16;h=8;
        }
        // From step 10 the height stays 0, so only the vertical column remains, 10 and then 2
        // pixels wide.
        if(t==10){
            g.setColor(0x6699ff);
            w=10;
        }
        if(t==11){
            g.setColor(0x6633ff);
            w=2;
        }
        g.fillArc(x-(w>>1), y-(h>>1), w, h, 0, 360);
        g.fillRect(x-(w>>1), 0, w, y);
        if(t==2){
            g.setColor(0xffffff);
            g.fillArc(x-20, y-36-18, 40, 36, 0, 360);
        }
    }
    
    /**
     * Picks an icon by the entity's tier and draws it 40 pixels above the feet (12 more when the
     * frame has an overlay); tier 3 draws a different icon just above the feet. Tiers outside 0 to
     * 3 draw nothing.
     */
    private static void drawEntityIcon(Graphics g, int x, int y, Unit2 e){
        if(e==null)
        return;
        if(actionIcons==null)
        return;
        switch(e.tier){
            case 0:
                if(e.refValue>0){
                    // Only the low 24 bits of the map's kind are compared, and the icon needs
                    // refKind 4 as well; when this match fails the local-player check below still
                    // runs.
                    int factionColour=DataLoader.currentMap.kind&0xFFFFFF;
                    if(e.refValue==factionColour&&e.refKind==4){
                        if(e.frame!=null&&e.frame.hasOverlay())
                        y-=12;
                        g.drawImage(actionIcons[2], x, y-40, 33);
                        break;
                    }
                }
                if(e==DataLoader.localPlayer){
                    if(e.frame!=null&&e.frame.hasOverlay())
                    y-=12;
                    g.drawImage(actionIcons[0], x, y-40, 33);
                    break;
                }
                break;
            case 1:
            case 2:
            if(e.frame!=null&&e.frame.hasOverlay())
            y-=12;
            g.drawImage(actionIcons[1], x, y-40, 33);
            break;
            case 3:
            g.drawImage(actionIcons[3],x-2,y-13,17);
            break;
        }
    }
    
    public static void startFlash() {
        flashTimer=12;
    }

    /**
     * Any failure while loading, such as a missing resource, yields null rather than an exception.
     */
    public static Image loadImage(String filename) {
        try{
            return Image.createImage(filename);
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * The clip is reset to the full screen first so the fill covers everything whatever clip an
     * earlier draw left behind.
     */
    public static void clearScreen(Graphics g){
        setClipScreen(g);
        g.setColor(0);
        g.fillRect(0, 0,screenWidth, screenHeight);
    }
    
    public static void fillScreen(Graphics g,int colour){
        setClipScreen(g);
        g.setColor(colour);
        g.fillRect(0,0,screenWidth, screenHeight);
    }

    private static void setClipScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Resolves the anchor by hand from the Graphics bits (8 right, 1 horizontal centre, 32 bottom,
     * 2 vertical centre) and then draws with TOP|LEFT (20). Right wins over centre and bottom over
     * vertical centre when both are set.
     */
    public static void drawImageAt(Graphics g,Image src,int x, int y, int anchor){
        if(src==null)
        return;
        if((anchor&8)!=0) //right
        x-=src.getWidth();
        else
        if((anchor&1)!=0) //hcenter
        x-=src.getWidth()>>1;
        if((anchor&32)!=0) //bottom
        y-=src.getHeight();
        else
        if((anchor&2)!=0) //vcenter
        y-=src.getHeight()>>1;
        g.drawImage(src,x,y,20);
    }
    
    /**
     * Maps an orientation code to a MIDP Sprite transform for drawRegion: 1 mirrors horizontally,
     * 2 flips vertically, 4 rotates 180 degrees, 3 and 5 rotate 90 and 270 degrees, 6 and 7 are
     * the mirrored rotations, and any other code draws untransformed.
     */
    public static int toFrameIndex(byte orientation) {
        switch(orientation) {
            case 1 : return 2;
            case 2 : return 1;
            case 3 : return 5;
            case 4 : return 3;
            case 5 : return 6;
            case 6 : return 4;
            case 7 :
                return 7;
        }
        return 0;
    }

    public static void drawImageWithCode(Graphics g,Image src,int x, int y,int anchor, int orientation){
        if(src==null)
        return;
        drawImageRegion(g,src,0,0,src.getWidth(),src.getHeight(),toFrameIndex((byte) orientation),x,y,anchor);
    }
        
    /**
     * The transform value is passed straight to drawRegion, so it must be a Sprite transform
     * constant such as one returned by toFrameIndex.
     */
    public static void drawImageRegion(Graphics g,Image src,int regionX,int regionY,int w,int h,int i20,int x,int y,int anchor){
        if(src==null)
        return;
        g.drawRegion(src,regionX,regionY,w,h,i20,x,y,anchor);
    }

    /**
     * Draws an edge image and scroll cell in the bottom-left corner when prevSize is 0 or more and
     * a mirrored copy in the bottom-right corner when nextSize is 0 or more; the size picks which
     * cell of the strip is shown, 8 pixels in from the side and margin pixels above the bottom.
     */
    public static void drawScrollBars(Graphics g, int prevSize,int nextSize) {
    int h=screenHeight-(cellHeight+margin);
    if(prevSize>=0){
        drawImageAt(g, edgeImage,0,screenHeight,Graphics.BOTTOM|Graphics.LEFT);
        drawScrollColumn(g, prevSize,0+(padding),h);
    }
    if(nextSize>=0){  
        drawImageWithCode(g, edgeImage, screenWidth, screenHeight,Graphics.BOTTOM|Graphics.RIGHT, 1);
        drawScrollColumn(g, nextSize, screenWidth-cellWidth-padding, h);
    }
    }
    
    /**
     * The first argument is the cell index and the next two are the screen x and y of the cell.
     * Clipping to one cell and shifting the strip up by index*cellHeight exposes that cell: with
     * 8-pixel cells, index 3 draws the strip 24 pixels higher. The clip is then reset to the full
     * screen.
     */
    private static void drawScrollColumn(Graphics g,int x,int y1,int y2) {
        if(x<0)
        return;
        if(scrollTile==null)
        return;
        g.setClip(y1, y2, cellWidth, cellHeight);
        g.drawImage(scrollTile, y1, y2-(x*cellHeight),20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Four copies offset by one pixel in each direction form the outline, and the fill colour is
     * drawn last on top; the first colour argument is the outline.
     */
    public static void drawOutlinedText(Graphics g, int outlineColour, int fillColour, String text, int x, int y, int anchor){ 
        g.setColor(outlineColour);
        g.drawString(text, x-1, y, anchor);
        g.drawString(text, x+1, y, anchor);
        g.drawString(text, x, y+1, anchor);
        g.drawString(text, x, y-1, anchor);
        g.setColor(fillColour);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a scroll track with a thumb when h is above 4: an outer rounded rectangle, an inner
     * one inset by 1, and a thumb placed proportionally. With h=52 the track is 48 pixels;
     * horz=10, verti=5 and perim=2 put the thumb 24 pixels down and 9 pixels tall (at least 1).
     * horz must not be 0.
     */
    public static void drawBeveledBox(Graphics g, int x, int y, int w, int h, int perim, int horz, int verti){
        int h1=h-2; int drawX=x;
        if(h1>2){
            g.setColor(0x450338);
            drawRoundedRect(g, drawX, y, w, h1+2);
            g.setColor(0x933e32);
            drawRoundedRect(g, drawX+1, y+1, w-2, h1);
            int y2=(verti*(h1-2))/horz; int ht=(perim*(h1-2))/horz;
            if(ht<1)
            ht=1;
            g.setColor(0xf6d975);
            g.fillRect(drawX+2, y2+(y+2), w-4, ht);
        }
    }

    /**
     * Draws a 10-pixel track and places the theme image along it by position utility+h1 out of
     * menuSize. With h=100, a 20-pixel thumb, menuSize 5 and position 2, the free travel is 80 and
     * the thumb sits 40 pixels down. Returns that offset, or -1 when there is no theme or id is
     * not below menuSize.
     */
    public static int drawVerticalSlider(Graphics g, int x1, int y1,int w, int h, int utility, int h1, int id, int menuSize, Image theme, int colour, int inactive) {
        if(theme==null)
        return-1;
        if(id>=menuSize)
        return-1;
        int width_region=10;
        g.setColor(0x4c53);
        g.fillRect(x1, y1, width_region, h);
        g.setColor(colour);
        g.drawRect(x1, y1, width_region, h);
        int ht=h-theme.getHeight();
        // A menuSize of 1 keeps the thumb at the top; the thumb position is clamped to the track.
        int y2=menuSize>1?(ht*(utility+h1))/(menuSize-1):0;
        if(utility+h1>=menuSize)
        y2=ht;
        if(y2>ht)
        y2=ht;
        g.drawImage(theme, x1+5, (y1+y2), 17);
        return (y1+y2)-y1;
    }

    /**
     * Builds a frame from 16-pixel tiles: frameImages[1] along top and bottom, frameImages[2] down
     * both sides, frameImages[0] in the corners, using mirrored and flipped copies on the right
     * and bottom so one image serves both sides. The tile counts are rounded down (w=100 gives 6
     * top tiles), and the corners are drawn last over the edges.
     */
    public static void drawTiledFrame(Graphics g,int x1, int y1,int w,int h,int colourborder){
        if(frameImages==null)
        return;
        // Only positive colours draw the backing, so 0 means no backing; the fill extends one
        // pixel outside and two past the frame size.
        if(colourborder>0){
            g.setColor(colourborder);
            g.fillRect(x1-1, y1-1, w+3, h+3);
        }
        int width_region=16;
        int c1=w/width_region; //tiles on top and bottom
        int r1=h/width_region; //tiles per side
        for (int a1=0;a1<c1;a1++){
            g.drawImage(frameImages[1], x1+a1*width_region, y1, 20); //top
            drawImageRegion(g, frameImages[1],0,0,width_region,width_region, toFrameIndex((byte) 2),x1+a1*width_region, y1+h, 36); //bottom
        }
        for (int a2=0; a2<r1;a2++){
            g.drawImage(frameImages[2], x1, y1+a2*width_region, 20);
            drawImageRegion(g, frameImages[2],0,0,width_region,width_region, toFrameIndex((byte) 1), x1+w, y1+a2*width_region, 24);
        }
        g.drawImage(frameImages[0],x1,y1, 20); //top left
        drawImageRegion(g, frameImages[0],0,0,width_region,width_region, toFrameIndex((byte) 1), x1+w, y1, 24); //top right
        drawImageRegion(g, frameImages[0],0,0,width_region,width_region, toFrameIndex((byte) 2), x1, y1+h, 36); //bottom left
        drawImageRegion(g, frameImages[0],0,0,width_region,width_region, toFrameIndex((byte) 4), x1+w, y1+h, 40); //bottom right
    }
    
    /**
     * Nested outlines at offsets 0 and 2 in the outer colour with the inner colour between them,
     * giving a three-pixel border around the given rectangle.
     */
    public static void drawRectFrame(Graphics g,int _x,int _y,int width,int height,int outer,int inner){
        g.setColor(outer);
        g.drawRect(_x,_y,width,height);
        g.drawRect(_x-2,_y-2,width+4,height+4);
        g.setColor(inner);
        g.drawRect(_x-1,_y-1,width+2,height+2);
    }

    public static void drawInsetBox(Graphics g,int _x,int _y,int width,int height,int outer,int inner,int thickness){
        g.setColor(outer);
        g.fillRect(_x,_y,width,height);
        g.setColor(inner);
        g.fillRect(_x+2,_y+2,width-4,height-4);
    }

    /**
     * Composes a framed label box: the tiled frame, a box inset 5 pixels with a 2-pixel rim,
     * corner decorations selected by the fill bits, and the label centred with its bottom at the
     * middle plus half a line height so it looks vertically centred.
     */
    public static void drawLabelBox(Graphics g, String label, int x, int y, int width, int height, int fill){
        int rectx=x;int recty=y;
        drawTiledFrame(g, rectx, recty, width, height, 0x876c53);
        int boxx=5;int boxy=5;
        drawInsetBox(g,rectx+boxx,recty+boxy,width-(boxx+boxx),height-(boxy+boxy),0xc9a566,0xf6d975,2);
        drawCornerFlags(g,rectx,recty,width,height,fill);
        if(label!=null)
        drawOutlinedText(g, 0x876c53, 0xfef8b6, label, rectx+(width>>1),recty+height/2+GameUtils.lineHeight/2,33);
    }
    
    /**
     * Three overlapping fills leave a two-step cut at each corner; boxes 3 pixels high or less are
     * drawn as plain rectangles.
     */
    public static void drawRoundedRect(Graphics g,int _x,int _y,int width,int height){
        if(height<=3){
            g.fillRect(_x,_y,width,height);
            return;
        }
        g.fillRect(_x+2,_y,width-4,height);
        g.fillRect(_x+1,_y+1,width-2,height-2);
        g.fillRect(_x,_y+2,width,height-4);
    }

    /**
     * The width and height arguments reach drawLabelIcon as its anchor and its shading type, and
     * no image is given, so a default icon is drawn.
     */
    public static void drawBox(Graphics g,int _x,int _y,int width,int height){
        drawLabelIcon(g,_x,_y,width,height,(Image)null);
    }
    
    /**
     * Thickens one segment by drawing it five times: once in place and once shifted one pixel up,
     * down, left and right.
     */
    public static void drawThickCross(Graphics g,int x1,int y1,int x2,int y2){
        g.drawLine(x1,y1-1,x2,y2-1);
        g.drawLine(x1-1,y1,x2-1,y2);
        g.drawLine(x1,y1,x2,y2);
        g.drawLine(x1, y1+1, x2, y2+1);
        g.drawLine(x1+1, y1, x2+1, y2);
    }

    /**
     * The third argument is a Graphics anchor and the fourth a shading type. Types 0 and 1 use
     * defaultIcon when no image is given (1 mirrored), while a given image is drawn with transform
     * code 3 or 5; types 2 and 3 use fallbackImage (3 flipped vertically). Any other type draws
     * the given image unchanged, or nothing when it is null. The anchor is resolved as in
     * drawImageAt.
     */
    public static void drawLabelIcon(Graphics g, int drawX, int startY, int height, int shadingType, Image image){
        Image background=image;
        int type=0;
        switch(shadingType){
            case 1:
                // Case 1 sets its type and falls through into case 0 so both share the
                // default-icon lookup; case 3 does the same with case 2.
                type=1;
            case 0:
                if(background==null)
                background=defaultIcon;
                else
                type=shadingType==1?3:5;
                break;
            case 3:
                type=2;
            case 2:
                if(background==null)
                background=fallbackImage;
                break;
        }
        if(background==null)
        return;
        if((height&8)!=0)
        drawX-=background.getWidth();
        else
        if((height&1)!=0)
        drawX-=background.getWidth()>>1;
        if((height&32)!=0)
        startY-=background.getHeight();
        else
        if((height&2)!=0)
        startY-=background.getHeight()>>1;
        drawImageWithCode(g, background, drawX, startY, 20, type);
    }
    
    /**
     * Width is the fixed glyph width times the string length, e.g. 2 characters in row 1 give 22;
     * an unknown row or a null string gives 0.
     */
    public static int textWidth(int index,String text){
      if(text==null)
      return 0;
      return charsWidth(index,text.length());
    }
    
    private static int charsWidth(int index,int len){
        if(index>=0&&index<charWidths.length)
        return charWidths[index]*len;
        else
        return 0;
    }
    
    public static int charHeight(int n){
        if(n>=0&&n<charHeights.length)
        return charHeights[n];
        else
        return 0;
    }

    /**
     * Draws digits and a few symbols from a bitmap font strip. Alignment uses the fixed glyph
     * widths before the null check, so a null string only skips drawing. Characters from 42 to 58
     * are looked up at position t-42 in the row's glyphIndex table; others are skipped without
     * moving x.
     */
    public static void drawGlyphText(Graphics g,String str,int x,int y,int fontRow, int anchor){
        if((anchor&8)!=0)
        x-=textWidth(fontRow, str);
        else
        if((anchor&1)!=0)
        x-=textWidth(fontRow, str)/2;
        if((anchor&32)!=0)
        y-=charHeight(fontRow);
        else
        if((anchor&2)!=0)
        y-=charHeight(fontRow)/2;
        if(str==null||fontImages[fontRow]==null){
            return;
        }
        int len=str.length();
        for(int i=0;i<len;i++){
            char t;
            if((t=str.charAt(i))<42
            ||t>58)
            continue;
            byte index;
            // A -1 entry draws that character with the current system font and advances by its
            // real width, so mixed strings can be wider than textWidth predicts.
            if((index=glyphIndex[fontRow][t-42])==-1){
                byte buf[]={(byte)t};
                String s=new String(buf);
                g.drawString(s, x, y, 20);
                x+=g.getFont().stringWidth(s);
                continue;
            }
            // clipRect intersects the current clip with one glyph cell, and the strip is shifted
            // left by column times the glyph width (column 4 of row 0 shifts 20 pixels); the saved
            // clip is restored afterwards so each glyph starts from the caller's clip.
            int clipx=g.getClipX();
            int clipy=g.getClipY();
            int clipw=g.getClipWidth();
            int cliph=g.getClipHeight();
            g.clipRect(x,y,charWidths[fontRow],charHeights[fontRow]);
            g.drawImage(fontImages[fontRow],x-index*charWidths[fontRow],y,0);
            g.setClip(clipx, clipy, clipw, cliph);
            x+=charWidths[fontRow];
        }
        
    }
    
    // the row always starts at the left screen edge, x is not used
    public static void drawLabelledRow(Graphics g, String label, String info, int x, int y, int width, int infoWidth, int divx, boolean highlight, boolean bars, boolean bar){
        // Without the info bar the label row spans the full screen width and nothing more is
        // drawn. Text is placed at y + (rowHeight + lineHeight)/2 with a bottom anchor, since +
        // binds tighter than >>, which centres one line of text in the row.
        int w=width;
        int borderColour=0x604b48;
        int fillColour=0xedf1a3;
        int labelColour=0x604b48;
        int selectedFillColour=0xffce4b;
        int selectedLabelColour=0x604b48;
        int infoFillColour=0x876c53;
        int infoColour=0xf6d975;
        int selectedInfoFillColour=0xad926c;
        int selectedInfoColour=0xffce4b;
        int rowHeight=GameUtils.lineHeight;
        if(!bar)
        w=screenWidth;
        g.setColor(highlight?selectedFillColour:fillColour);
        g.fillRect(0, y, w, rowHeight);
        g.setColor(highlight?selectedLabelColour:labelColour);
        g.drawString(label, 0+(w>>1), y+(rowHeight+GameUtils.lineHeight>>1), 33);
        g.setColor(borderColour);
        g.drawRect(0, y, w, rowHeight);
        if(!bar)
        return;
        g.setColor(highlight?selectedInfoFillColour:infoFillColour);
        // The info cell starts divx pixels right of the label row and is infoWidth wide, with its
        // text centred the same way.
        g.fillRect(w+0+divx, y, infoWidth, rowHeight);
        g.setColor(highlight?selectedInfoColour:infoColour);
        g.drawString(info, w+0+divx+(infoWidth>>1), y+(rowHeight+GameUtils.lineHeight>>1), 33);
        g.setColor(borderColour);
        g.drawRect(w+0+divx, y, infoWidth, rowHeight);
        // The two boxes sit at the left and right edges of the info cell, vertically centred:
        // anchor 6 is VCENTER|LEFT with the plain default icon, anchor 10 is VCENTER|RIGHT with
        // shading type 1, which mirrors it.
        if(bars){
            drawBox(g, w+0+divx+1, y+(rowHeight>>1), 6, 0);
            drawBox(g, w+0+divx+infoWidth-1, y+(rowHeight>>1), 10, 1);
        }
    }
    
    /**
     * Centres a box of at most 70x40 (4 pixels smaller than the panel when it is narrower or
     * shorter) with a 10-pixel band along its bottom, then either writes "--" for a null unit or
     * advances and paints the unit's animation at the centre.
     */
    public static void drawPreviewPanel(Graphics g, int x, int y, int width, int h, Unit2 info){
        int labelColour=0xfef8b6;
        int boxColour=0xba8ba9;
        int boxWidth=width>=70?70:width-4;
        int boxHeight=h>=44?40:h-4;
        int boxHalfWidth=boxWidth>>1, boxHalfHeight=boxHeight>>1;
        int cellx=x+(width>>1), celly=y+(h>>1);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(labelColour);
        g.fillRect(cellx-boxHalfWidth, celly-boxHalfHeight, boxWidth, boxHeight);
        g.setColor(boxColour);
        g.fillRect(cellx-boxHalfWidth, celly+boxHalfHeight-10, boxWidth, 10);
        if(info==null){
            g.setColor(0x450338);
            g.drawString("--", cellx, y+(h+GameUtils.lineHeight)/2, 33);
            return;
        }
        if(info.frame==null)
        return;
        g.setClip(0, 0, screenWidth, screenHeight);
        info.frame.advance();
        info.frame.paint(g, cellx, celly);
    }

    /**
     * Fills and outlines the cell in selected or unselected colours, then shows either the text
     * entry 405 for a null unit or the unit's animation, painted 18 pixels below the centre so it
     * stands near the lower half.
     */
    public static void drawPreviewBox(Graphics g, Unit2 stats, int x, int y, int width, int height, boolean selected){
        int unselectedOuterFill=0xad926c;
        int unselectedBorderfill=0x876c53;
        int selectedOuterFill=0xfef8b6;
        int selectedBorderFill=0xffce4b;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(selected?selectedOuterFill:unselectedOuterFill);
        g.fillRect(x, y, width, height);
        g.setColor(selected?selectedBorderFill:unselectedBorderfill);
        g.drawRect(x, y, width, height);
        if(stats==null){
            g.setColor(0x450338);
            g.drawString(GameUtils.text(405), x+width/2, y+(height+GameUtils.lineHeight)/2, 33);
            return;
        }
        if(stats.frame==null)
        return;
        g.setClip(0, 0, screenWidth, screenHeight);
        stats.frame.advance();
        stats.frame.paint(g, x+width/2, y+height/2+18);
    }
    
    
    /**
     * The value is clamped to levelExp before drawing, so the optional text never shows more than
     * the maximum. The bar starts 2 pixels after the icon, or at a fixed x+17 when h1 is set, and
     * the "value/max" text follows 5 pixels after the bar in glyph font row 0.
     */
    public static void drawExpBar(Graphics g, int x, int y, int barW, int barH, Image icon, int outerColour, int fill, int h, int ml, int levelExp, boolean drawString, boolean h1){
        int iconw=0;
        if(icon!=null)
        iconw=icon.getWidth();
        if(ml>levelExp)
        ml=levelExp;
        int rectx=x+iconw+2;
        if(h1)
        rectx=x+12+5;
        if(icon!=null){
            g.drawImage(icon, x, y, 20);
        }
        drawSplitBar(g, rectx, y, barW, barH, outerColour, fill, h, ml, levelExp);
        if(!drawString)
        return;
        rectx=rectx+barW+5;
        drawGlyphText(g, ml+"/"+levelExp,rectx,y,0,20);
    }
    
    /**
     * Draws a backing one pixel wider on each side, then a fill of barW*ml/levelExp pixels and the
     * remainder in the second colour. A maximum of 0 fills the whole bar, and any positive value
     * shows at least 1 pixel: barW 35 with 50 of 400 gives 4 filled and 31 remaining.
     */
    private static void drawSplitBar(Graphics g, int x, int y, int barW, int barH, int outerColour, int fill, int h, int ml, int levelExp){
        g.setColor(outerColour);
        g.fillRect(x-1, y, barW+2, barH);
        int rectprogw=0;
        if(levelExp==0)
            rectprogw=barW;
        else
            rectprogw=barW*ml/levelExp;
        if(rectprogw<=0&&ml>0)
        rectprogw=1;
        int wdth=barW-rectprogw;
        g.setColor(fill);
        g.fillRect(x, (y+1), rectprogw, barH-2);
        g.setColor(h);
        g.fillRect((x+rectprogw), (y+1), wdth, barH-2);
    }
    
    /**
     * Draws the stat panel near the bottom centre, shifted further left when the unit has a twin,
     * or at the top-left corner when ex is set. The portrait frame comes first, then up to three
     * bars, then a smaller block for the twin. In the non-ex layout h is overwritten by the twin's
     * canAttack result.
     */
    public static void drawPlayerPanel(Graphics g,Unit stats, boolean ex, boolean h){
        if(stats==null)
        return;
        int x=centerX,y=screenHeight-31;
        if(stats.hasTwin())
        x-=58;
        else
        x-=40;
        if(ex){
            x=y=0;
        }
        int yend=y;
        if(portraitFrame!=null){
            g.drawImage(portraitFrame, x, yend, 0);
            int drawy=yend+7, drawx=x+3;
            if(stats.marker==0){
                drawy=yend+5;
                drawx=x+2;
            }
            // The badge is drawn mirrored (orientation 1) inside the portrait, nudged up and left
            // by one pixel when marker is 0.
            if(badge!=null)
            drawImageWithCode(g, badge, drawx, drawy, 20, 1);
            x+=portraitFrame.getWidth()-10;
            portraitFrame.getHeight();
        }else{
            x+=12;
        }

        if(!ex){
            // Level and name are measured with smallFont and centred together around centerX+3,
            // with their bottoms 6 pixels below the panel top.
            String text1="Lv"+stats.aux+" ", label=stats.label;
            int labelHtml=GameUtils.smallFont.stringWidth(text1)+GameUtils.smallFont.stringWidth(label);
            drawOutlinedText(g, 0x0fffff, 0, text1, centerX+3-(labelHtml>>1), yend+6, 36);
            drawOutlinedText(g, 0x4c1a33, 0xfd3633, label, centerX+3-(labelHtml>>1)+GameUtils.smallFont.stringWidth(text1), yend+6, 36);
        }
        int ml;
        if(ex){
            ml=stats.strengthPoints;
        }else{
            ml=stats.getStat((byte)0);
        }
        int barHeight=5;
        int recty=yend+6;
        // Bars stack 7 pixels apart: stat 0 out of stat 2 (or strengthPoints in ex mode), stat 1
        // out of stat 3, and in the normal layout stat 11 out of stat 80.
        drawExpBar(g, x, recty, 35, barHeight, statIcons[0], 0x450338, 0xffbb00, 0xa5323f, ml, stats.getStat((byte)2), false, false);
        recty+=barHeight+2;
        drawExpBar(g, x, recty, 34, barHeight, statIcons[1], 0x450338, 0x16b7ff, 0x474cf6, stats.getStat((byte)1), stats.getStat((byte)3), false, false);
        if(!ex){
            recty+=barHeight+2;
            drawExpBar(g, x, recty, 32, barHeight, statIcons[2], 0x450338, 0xfff9d0, 0x06646a, stats.getStat((byte)11), stats.getStat((byte)80), false, false);
        }else{
            recty+=barHeight+1;
        }
        // From here stats refers to the twin; without a twin the panel ends after the main bars.
        if((stats=(Unit)stats.twin)==null)
        return;
        if(ex){
            ml=stats.strengthPoints;
            x+=12;
        }else{
            h=stats.canAttack();
            ml=stats.getStat((byte)0);
            recty=yend+6;
            x+=48;
        }
        if(bonusIcon!=null){
            g.drawImage(bonusIcon, x, recty, 0);
            // The red cross marks a twin that cannot act; in the normal layout it blinks with
            // blinkPhase, in ex mode it is always shown.
            if((!h)&&(ex||blinkPhase==0)){ // red cross over the twin icon
                int fillx=x, filly=recty, fillc=0xff0000;
                fillx+=2;
                filly+=1;
                g.setColor(fillc);
                int w=10;
                g.drawLine(fillx, filly, fillx+w, filly+w);
                g.drawLine(fillx, filly+1, fillx+w, filly+w+1);
                g.drawLine(fillx, filly+w, fillx+w, filly);
                g.drawLine(fillx, filly+w+1, fillx+w, filly+1);
            }
            String partner=(""+stats.aux);
            x+=14;
            if(!ex){
                drawGlyphText(g, partner, x, recty+12, 0, 24);
            }else if(!h){
                return;
            }
            x+=1;
        }
        recty+=1;
        // The twin's bars are 20 pixels wide and 4 high, 6 pixels apart, with the third bar only
        // in the normal layout.
        drawSplitBar(g, x, recty, 20, 4, 0x450338, 0xffbb00, 0xa5323f, ml,stats.getStat((byte)2));
        recty+=6;
        drawSplitBar(g, x, recty, 20, 4, 0x450338, 0x16b7ff, 0x474cf6, stats.getStat((byte)1), stats.getStat((byte)3));
        if(ex)
        return;
        recty+=6;
        drawSplitBar(g, x, recty, 20, 4, 0x450338, 0xfff9d0, 0x06646a, stats.getStat((byte)11), stats.getStat((byte)80));
        
    }

    /**
     * Bit 1 of fl draws both top corners and bit 2 both bottom corners from frameImages[3],
     * flipped or rotated to match each corner as in drawTiledFrame.
     */
    public static void drawCornerFlags(Graphics g,int x,int y,int w,int hg,int fl){
        if(frameImages==null)
        return;
        int regionSize=16;
        if((fl&1)!=0){ //top corners
            g.drawImage(frameImages[3], x, y, 20);
            drawImageRegion(g, frameImages[3], 0, 0, regionSize, regionSize, toFrameIndex((byte) 1), x+w, y, 24);
        }
        if((fl&2)!=0){ //bottom corners
            drawImageRegion(g, frameImages[3], 0, 0, regionSize, regionSize, toFrameIndex((byte) 2), x, y+hg, 36);
            drawImageRegion(g, frameImages[3], 0, 0, regionSize, regionSize, toFrameIndex((byte) 4), x+w, y+hg, 40);
        }
    }

    /**
     * Draws six lines from (x, y) to consecutive points along a row 5 pixels above and starting 3
     * pixels left, forming a narrow fan.
     */
    public static void drawSlashes(Graphics g,int colour,int x,int y,int degrees,int width){
        int slashx=x-3,slashy=y-5;
        g.setColor(colour);
        for(byte i=0;i<6;i++)
        g.drawLine(x, y, slashx+i, slashy);
    }

    /**
     * Same strip with no cell outlined, since -1 matches none of the selection numbers.
     */
    public static void drawValueStrip(Graphics g, int colour, int x, int y, int width, int height, int thirdValue, int secondValue, int firstValue, boolean showZero){
        drawValueStrip(g, colour, x, y, width, height, thirdValue, secondValue, firstValue, -1, showZero);
    }

    // three icon/value cells side by side, the selected cell (1-3) gets an outline
    public static void drawValueStrip(Graphics g, int colour, int x, int y, int width, int height, int thirdValue, int secondValue, int firstValue, int selected, boolean showZero){
        // The background is filled before the sliderImages check, so it still appears when those
        // images are missing. Each cell is width/3-2 wide with a value box 12 pixels narrower:
        // width 150 gives cells of 48, boxes of 36 and room for 7 glyphs.
        g.setColor(colour);
        g.fillRect(x, y, width, height);
        int cellW=width/3-2;
        int boxW=cellW-10-2;
        int maxChars=boxW/charWidths[0];
        if(sliderImages==null)
        return;
        g.drawImage(sliderImages[1], x+2, y+(height>>1), 6);
        g.setColor(0x604b48);
        g.fillRect(x+2+10, y+3, boxW, height-6);
        if(selected==1){
            g.setColor(0xf14a00);
            g.drawRect(x+2+10, y+3, boxW, height-6);
        }
        // A value longer than the box allows loses its last three characters and gains a dot, so
        // 12345678 with room for 7 becomes 12345.; a zero is shown as empty unless showZero is
        // set.
        String s=""+firstValue;
        if(s.length()>maxChars)
        s=s.substring(0, s.length()-3)+".";
        if(firstValue==0&&!showZero)
        s="";
        drawGlyphText(g, s, x+2+10+(boxW>>1), y+(height>>1), 0, 3);
        g.drawImage(sliderImages[0], x+2+cellW, y+(height>>1), 6);
        g.setColor(0x604b48);
        g.fillRect(x+4+cellW+10, y+3, boxW, height-6);
        if(selected==2){
            g.setColor(0xf14a00);
            g.drawRect(x+4+cellW+10, y+3, boxW, height-6);
        }
        String s1=""+secondValue;
        if(s1.length()>maxChars)
        s1=s1.substring(0, s1.length()-3)+".";
        if(secondValue==0&&!showZero)
        s1="";
        drawGlyphText(g, s1, x+4+cellW+10+(boxW>>1), y+(height>>1), 0, 3);
        g.drawImage(sliderImages[2], x+2+(cellW<<1), y+(height>>1), 6);
        g.setColor(0x604b48);
        g.fillRect(x+6+(cellW<<1)+10, y+3, boxW, height-6);
        if(selected==3){
            g.setColor(0xf14a00);
            g.drawRect(x+6+(cellW<<1)+10, y+3, boxW, height-6);
        }
        String s2=""+thirdValue;
        if(s2.length()>maxChars)
        s2=s2.substring(0, s2.length()-3)+".";
        if(thirdValue==0&&!showZero)
        s2="";
        drawGlyphText(g, s2, x+6+(cellW<<1)+10+(boxW>>1), y+(height>>1), 0, 3);
    }

    /**
     * Fills the rectangle with copies of the image row by row, replacing the clip with the
     * rectangle so edge tiles are cut off, then restores the caller's clip. Rows continue while
     * their top is at or above the bottom edge.
     */
    public static void drawTiledImage(Graphics g, int x, int y, int width, int height, Image image){
        if(image==null)
        return;
        if(g==null)
        return;
        int clipx=g.getClipX();
        int clipy=g.getClipY();
        int clipw=g.getClipWidth();
        int cliph=g.getClipHeight();
        g.setClip(x, y, width, height);
        int tileW=image.getWidth();
        int tileH=image.getHeight();
        int tx=x;
        int ty=y;
        while(ty<=height+y){
            g.drawImage(image, tx, ty, 0);
            if((tx+=tileW)>=width+x){
                tx=x;
                ty+=tileH;
            }
        }
        g.setClip(clipx, clipy, clipw, cliph);
    }

    /**
     * Also recomputes the centre, the clamped visible size and the tile counts. For a 240-pixel
     * width, 240/24 is 10, and since 10%24 is not 0 the column count becomes 11.
     */
    public static final void setScreenSize(int width, int height){
        screenWidth=(short)width;
        screenHeight=(short)height;
        centerX=(short)(screenWidth>>1);
        centerY=(short)(screenHeight>>1);
        visibleWidth=240<screenWidth?(short)240:screenWidth;
        visibleHeight=320<screenHeight?(short)320:screenHeight;
        if((tileCols=(byte)(visibleWidth/24))%24!=0)
        tileCols++;
        if((tileRows=(byte)(visibleHeight/24))%24!=0)
        tileRows++;
    }
              
    /**
     * Call once per frame: blinkPhase flips every sixth call, and frameCounter runs 1 to 5 before
     * wrapping to 0.
     */
    public static void toggleBlink(){
        frameCounter++;
        if(frameCounter==6){
            blinkPhase=1-blinkPhase;
            frameCounter=0;
        }
    }
    
    public static void drawText(Graphics g, String text, int x, int y, int width, boolean cycleText){
    drawClippedText(g, text, x, y, width, cycleText, 1);
    }
    /**
     * Text that fits is drawn once, bottom-aligned, at startX or at the middle of the width for
     * HCENTER. Wider text either scrolls or is cut off with an ellipsis; both paths reset the clip
     * to the full screen afterwards.
     */
    public static void drawClippedText(Graphics g, String text, int startX, int y, int width, boolean cycleText, int align){
    if(text==null)
        return;
    int textWidth=GameUtils.smallFont.stringWidth(text);
    if(textWidth<width){
        int marginX=startX;
        if(align==Graphics.HCENTER)
        marginX=startX+(width>>1);
        g.drawString(text, marginX, y, Graphics.BOTTOM|align);
        return;
    }
    if(cycleText){ // scroll text that is too wide
        // The offset grows by one per call but is rounded down to a multiple of 5, so the text
        // moves in 5-pixel steps and restarts once the offset reaches the text width. It starts
        // from the middle of the box and moves left.
        int textand=++textScroll/5*5;
        if(textand>=textWidth)
        textScroll=0;
        g.setClip(startX, y-GameUtils.lineHeight, width, GameUtils.lineHeight);
        g.drawString(text, startX+(width>>1)-textand, y, Graphics.BOTTOM|Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);

    }else{
        String s="...";
        int ellipsisWidth=GameUtils.smallFont.stringWidth(s);
        // The text is clipped short of the ellipsis width so it does not run under the "...",
        // which is then drawn at the right end of the full width.
        g.setClip(startX, y-GameUtils.lineHeight, width-ellipsisWidth, GameUtils.lineHeight);
        g.drawString(text, startX, y, Graphics.BOTTOM|Graphics.LEFT);
        g.setClip(startX, y-GameUtils.lineHeight, width, GameUtils.lineHeight);
        g.drawString(s, startX+width-ellipsisWidth, y, Graphics.BOTTOM|Graphics.LEFT);
            
        g.setClip(0, 0, screenWidth, screenHeight);
    }
    }

    /**
     * A state equal to the allegiance counts as won and appends entry 271 to entry 270; state 4
     * otherwise shows entry 272 alone, and any other loss appends 273. The band is centred
     * vertically with a 4-pixel stripe above and below, in one palette for a win and another
     * otherwise.
     */
    public static void drawResultBanner(Graphics g, byte state, byte objAllegiance){
    boolean won=state==objAllegiance;
    String message=GameUtils.text(270); 
    if(won)
        message=message+GameUtils.text(271);
    else
        if(state==4){
            message=(GameUtils.text(272));
        }else
        message=message+GameUtils.text(273);
        
    int y=centerY-GameUtils.lineHeight/2-3;
    g.setColor(won?0xffc94f:0x26a7ad);
    g.fillRect(0, y,screenWidth,GameUtils.lineHeight+6);
    g.setColor(won?0xfff4bc:0xa8e0b8);
    g.fillRect(0, y+3,screenWidth,GameUtils.lineHeight);
    drawOutlinedText(g, won?0xe30039:0x314d7d, 0xfffde4, message, centerX, y+3, Graphics.TOP|Graphics.HCENTER);        
    g.setColor(won?0xff9625:0x177388);
    g.fillRect(0,y-5,screenWidth,4);
    g.fillRect(0,y+GameUtils.lineHeight+6+1,screenWidth,4);

    }
    
    /**
     * Without a background only the moving progress pulse is drawn, 4 pixels above the screen
     * centre. With one, the screen is filled, the component painted, then a 110x8 bar (filled to
     * dialogStatus percent, capped at 100) or the pulse, the overlay sprite just above that bar,
     * and the outlined text 13 pixels below its top.
     */
    public static void drawDialog(Graphics g,int dialogStatus, Screen dialogComp, String text, boolean showProgress, boolean bg){
    int w;
    g.setClip(0, 0, screenWidth, screenHeight);
    int progressW=110;
    int x=(screenWidth-progressW)/2;
    int y=screenHeight-GameUtils.lineHeight-6-2-10;
                if(!bg){
                    drawProgressPulse(g,centerY-4);
                    return;
                }
                g.setColor(0x604b48);
                g.fillRect(0,0, screenWidth, screenHeight);
                if(dialogComp!=null)
                dialogComp.paint(g, 0, 0);
                if(showProgress){
                    g.setColor(0xffffff);
                    g.fillRect(x,y,110,8);
                    g.setColor(0x4c53);
                    g.fillRect(x+1,y+1,110-2,8-2);
                    if(dialogStatus>=100) //max is 100
                    dialogStatus=100;
                    
                    // The fill is 106 pixels wide at 100 percent, inside the 2-pixel rim; 50
                    // percent gives 53.
                    w=(110-4)*dialogStatus/100;
                    g.setColor(0xffcb4e);
                    g.fillRect(x+2,y+2,w,8-4);
                }else{
                    drawProgressPulse(g,y);
                }
                if(overlay!=null){
                    overlay.advance();
                    overlay.paint(g,centerX,(y)-1);
                }
                y+=13;
                drawOutlinedText(g, 0x450338, 0xfffcf5, text, centerX, y, 17);  
    }
    
    /**
     * Draws the 110x8 bar and three 5-pixel blocks 6 pixels apart, starting at scrollOffset from
     * the inner left edge. The clip is narrowed horizontally to the 106-pixel interior so blocks
     * sliding past the right end are cut off, and the caller's clip is restored at the end.
     */
    private final static void drawProgressPulse(Graphics g, int y) {
    int clipx=g.getClipX(),clipy=g.getClipY(),clipw=g.getClipWidth(),cliph=g.getClipHeight();
            if((scrollOffset+=2)>=(110))
                scrollOffset=0;
            int x=(screenWidth-110)>>1;
            g.setColor(0xffffff);
            g.fillRect(x, y, 110, 8);
            g.setColor(0x4c53);
            g.fillRect(x+1, y+1, 110-2, 8-2);
            g.setColor((0xffcb4e));
            g.setClip(x+2, clipy, 106, cliph);
            x=x+2+scrollOffset;
            final int rectwidth=5,rectpadding=6;
            for(int num=0;num<3;num++){
                g.fillRect(x, y+1+1, rectwidth, 8-2-2);
                x+=(rectpadding);
            }
            g.setClip(clipx, clipy, clipw, cliph);
    }

    /**
     * Returns iconSetCache when it is set. Otherwise it decodes the base image plus three copies
     * with palettes swapped from separate resources, into slots 0 to 3; the array built here is
     * not stored in iconSetCache, so each call without a cache rereads the four resources.
     */
    public static Image[] readData() {
        if (iconSetCache!=null) {
            return iconSetCache;
        }
        byte data[] = GameUtils.readResource("/common/i.png");
        byte palette1[] = GameUtils.readResource("/common/i_"+1+".pl");
        byte palette2[] = GameUtils.readResource("/common/i_"+2+".pl");
        byte palette3[] = GameUtils.readResource("/common/i_"+3+".pl");
        Image h=null;
        Image h2[]= new Image[4];
        h2[0]=createImageFrom(data);
        h=buildImageWithPalette(data,palette1,1);
        h2[1]=h;
        h=buildImageWithPalette(data,palette2,1);
        h2[2]=h;
        h=buildImageWithPalette(data,palette3,1);
        h2[3]=h;
        return h2;
    }
    
    // copies the png and replaces the body of its PLTE chunk with the given palette
    public static Image buildImageWithPalette(byte[] gotFile, byte[] byteDataFile,int colourPlte){
        // Works on a copy so the caller's bytes stay unchanged. The PNG chunk walk starts after
        // the 8-byte signature; each chunk is a 4-byte length, a 4-byte type, the data and a
        // 4-byte CRC, so after reading the length and moving to the type, skipping 8+len lands on
        // the next chunk. st ends up at the PLTE chunk's length field.
        if(gotFile==null)
        return null;
        Image image=null;
        try{
            if(colourPlte!=0){
                byte[] d2=new byte[gotFile.length];
                System.arraycopy(gotFile, 0, d2, 0, gotFile.length);
                gotFile=d2;

                int st=-1;
                for(int i=8, l=gotFile.length-8;i<l;){
                    int len=GameUtils.readInt32(gotFile,i);
                    i+=4;
                    if((gotFile[i]==80)&&(gotFile[i+1]==76)&&(gotFile[i+2]==84)&&(gotFile[i+3]==69)){
                        st=i-4;
                        break;
                    }
                    i+=8+len;
                }
                if((st>=0)&&(byteDataFile!=null)){
                    try{
                        // Writes from the start of the chunk data for the data length plus 4
                        // bytes, which covers the CRC field too, so the palette resource is
                        // expected to carry its colours followed by a matching CRC. A 48-byte
                        // palette chunk accepts up to 52 bytes, and a shorter palette file
                        // overwrites only its own length.
                        int start=st+8;
                        int ln=GameUtils.readInt32(gotFile,st)+4;
                        if(ln>byteDataFile.length)
                        ln=byteDataFile.length;
                        for(int j=0;j<ln;j++){
                            gotFile[start+j]=byteDataFile[j];
                        }
                    }catch(Exception e){
                    }
                }
            }
            // Decoding happens even when no PLTE chunk or palette was found, giving the unmodified
            // image; a decode failure returns null.
            image=createImageFrom(gotFile);
        }catch(Exception e){
            return null;
        }
        return image;
    }

    public static Image buildImageWithPalette(byte[] gotFile, byte[] byteDataFile){
        return buildImageWithPalette(gotFile, byteDataFile, 1);
    }
    
    /**
     * Null input gives null; bytes that do not decode make Image.createImage throw.
     */
    public static Image createImageFrom(byte[] imageCreationByteData) {
        return imageCreationByteData==null?null:Image.createImage(imageCreationByteData, 0, imageCreationByteData.length);
    }
    
    /**
     * The sheet holds 12-pixel cells in rows of ten, so value%10 picks the column and value/10 the
     * row: 37 shifts the sheet 84 pixels left and 36 up. The clip is left set to that one cell
     * when this returns.
     */
    public static void drawDigit(Graphics g,int value, int d, int x, int y){
        if(iconSetCache==null)
        return;
        if(d<0||d>=iconSetCache.length)
        return;
        Image i;
        if((i=iconSetCache[d])==null)
        return;
        final int FONT_HEIGHT=12;
        int dx=FONT_HEIGHT*(value%10);
        int dy=FONT_HEIGHT*(value/10);
        g.setClip(x, y, FONT_HEIGHT, FONT_HEIGHT);
        g.drawImage(i, x-dx, y-dy, 20);
    }
    /**
     * index&3 picks the column and index>>2 the row, so index 6 shows the cell at column 2, row 1;
     * as with drawDigit, the clip stays on that cell afterwards.
     */
    public static void drawIconFrame(Graphics g,int index, int x, int y){
        if(gridImage==null)
        return;
        int nc=4; // icons per row, 12x12 each
        int dx=12*(index&(nc-1));
        int dy=12*(index>>2);
        g.setClip(x, y, 12, 12);
        g.drawImage(gridImage, x-dx, y-dy,20);
    }
    
}
