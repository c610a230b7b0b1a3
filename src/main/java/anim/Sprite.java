/*
 * Loads animated sprites and lets them be driven and drawn. Each sprite holds a table of image
 * parts keyed by a Short id, plus the frames and animations read from a ".spr" stream.
 * loadSpriteData first looks for an already loaded sprite with the same name, among map objects
 * for "/building/" and among player models otherwise. If it finds one it clones it; if not it
 * parses the stream, which fills parts, then frames, then animations, then per-frame flags, in
 * that order. createAvatar loads a base body sprite and swaps its parts by kind to match
 * appearance ids, and replacePart pushes each swap into every animation frame. After loading,
 * update advances the current animation and draw paints its current frame at the position plus the
 * offset.
 */
package anim;

import game.GameText;
import game.GameWorld;
import game.PlayerInfo;
import game.map.ActorView;
import game.map.GameMap;
import game.map.SpriteData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public  String    name  = "";
    private String    path  = "";

    private Frame[] frames;
    private Animation[] animations;

    /**
     * Only handed to Fragment.loadFragment. A cached clone returned by loadSpriteData gets the
     * caller's value instead of the template's.
     */
    private boolean keepLoaded = true; // Passed on to the fragments loaded for this Sprite

    /**
     * Keys are the part ids read as unsigned bytes in readFromStream, so 0..255. Values may be
     * shared with other sprites through cloning and findFragment copies.
     */
    private Hashtable parts = null;    // <Short, Fragment>
    private Animation animation;        // Current animation

    private boolean dirty;        // This Sprite is dirty
    private boolean running;    // Is this Sprite running
    private boolean visible;    // Is this Sprite visible
    private boolean mirrored;        // Is this Sprite needs to be mirrored
    /**
     * Added to the draw position in draw. setOffset truncates both values to short.
     */
    public  short offsetX, offsetY;
    private boolean locked;


    /**
     * Set by createAvatar only when its stateId argument is true. Otherwise it is copied from the
     * template by cloneWithPath, or left at false.
     */
    public  boolean flippable;

    /**
     * Get the Frame reference pointed to by the specified index
     */
    final public Frame getFrame(int index) {
        // Returns null both when no frames are held and when the index is outside 0..length-1, so
        // callers need only one null check.
        if (frames == null) {
            return null;
        } else {
            if (index>=0 && index<frames.length) {
                return frames[index];
            }
        }
        return null;
    }

    final public Animation getAnimation() {
        return animation;
    }

    /**
     * Set an animation as the current animation
     *
     * @return if successful
     */
    final public boolean setAnimation(Animation ani) {
        if (ani == null) {
            return false;
        }
        
        // Selecting the animation that is already current returns true without reset, so it keeps
        // playing from its current frame instead of restarting.
        if (animation == ani) {
            return true;
        }

        animation = ani;
        // Rewinds the newly chosen animation so it starts from its beginning.
        animation.reset();

        return true;
    }

    /**
     * Select the animation with the given id (to be played)
     *
     * @return if successful
     */
    final public boolean selectAnimation(int aniIndex) {
        if (animations != null) {
            for (int i = 0; i < animations.length; i++) {
                // Matches on the animation's own id, not its array position. The first match wins
                // if two animations share an id.
                if (animations[i] != null && animations[i].getId() == aniIndex) {
                    return setAnimation(animations[i]);
                }
            }
        }
        // When no id matches, this returns false and leaves the current animation unchanged.
        return setAnimation(null);
    }

    /**
     * Select the specified animation and set it to the specified play times
     *
     * @param times number of repeats passed to the animation
     */
    final public void playAnimation(int aniId, int times) {
        // The repeat count is applied to whichever animation is current afterwards, which is the
        // previous one if the id was not found.
        selectAnimation(aniId);

        if (animation != null) {
            animation.setRepeats(times);
        }
    }

    /**
     * Constructed by file path
     * @param rootPath path of the folder
     */
    private Sprite(String rootName, String rootPath) {
        path = rootPath;
        this.name = rootName;

        parts = new Hashtable();    // Initialize the Data
        // dirty, mirrored and locked keep their default false.
        running = visible = true;
    }

    /*
     * Create avatar Sprite
     */
    public final static Sprite createAvatar(int playerId, int headId, int hat1, int hat33, int hat65, int hat, int bodyId, int c1, int c33, int c65, int c, int selfId, boolean stateId) {

        int hatId;

        // hatId is chosen from the original headId, before the decrement below. For example, hat65
        // 32 with headId 2 gives 34, and any other headId gives 33.
        if( hat65 == 32 ) {
            switch( headId ) {
                case 2:
                    hatId =  34;
                    break;

                default:
                    hatId =  33;
                    break;
            }
        } else {
            hatId = hat65;
        }

        if( hat == 64) {
        	hat = 0;
        }
            
        if (headId > 0) {
            // A head id of 3 becomes 2. Zero stays zero.
            headId --;
        }

        // Each block of 16 body ids maps to one body type. For example, bodyId 89 gives 12 + (16
        // >> 4) = 13, and bodyId 73 gives 12. For bodyId 72 the shift of -1 gives 11, which the
        // next check overrides with 0.
        int bodyType =  12 + ((bodyId - 73) >> 4);

        if (bodyId == 72) {
            bodyType = 0;// default
        }

        if( bodyType == 13 || bodyType == 16 || bodyType == 19 ) {
            // For types 13, 16 and 19 the id drops by one block. For example, 89 becomes 73, and
            // that value is later used as the image key for numeric parts.
            bodyId -= 16;
        }

        String filePath = null;
        String fileName;

        if( playerId == 0 ){
            fileName = "man";
        } else {
            fileName = "woman";
        }

        // For example, playerId 0, bodyType 13 and stateId true give "man_13_f".
        filePath = fileName + "_" + bodyType;

        if (stateId != false) {
            filePath += "_f";
        }
        
        Sprite theSprite;
        // The uncached variant still clones a loaded sprite with the same name if one exists; it
        // only passes keepLoaded false to the fragments.
        theSprite = loadSpriteUncached(filePath);

        if (theSprite == null) {
            return theSprite;
        }

        // Enumerate all the part keys
        Enumeration enumAss = theSprite.parts.keys();

        Fragment part = null;
        Short hPart = null;
        String newKey;
        String oldKey;

        while(enumAss.hasMoreElements()) {
            hPart = (Short)enumAss.nextElement();
            part  = (Fragment)theSprite.parts.get(hPart);

            // By default, the item does not change
            newKey = oldKey = part.key;

            // Depending on the kind of the part, select the corresponding parameters
            if( part.kind.equals("1") ){
                // A zero hat33 strips the image from kind "1" parts. Otherwise the key is the id,
                // with "_" and c1 appended when c1 is nonzero, for example "5_2".
                if(hat33 == 0) {
                    newKey = ""; // key empty name
                } else {
                    newKey = "" + hat33;

                    if(c1 != 0) {
                        newKey += "_" + c1;
                    }
                }
            } else if( part.kind.equals("33_" + playerId ) ){
                // For example, hatId 33, playerId 1 and c33 4 give "33_1_4".
                newKey = hatId + "_" + playerId;

                if(c33 != 0) {
                    newKey += "_" + c33;
                }
            } else if( part.kind.equals("65") ){
                if(hat == 0) {
                    newKey = ""; // key empty name
                } else {
                    newKey = "" + hat;

                    if(c65 != 0) {
                        newKey += "_" + c65;
                    }
                }
            } else if ( part.kind.startsWith("body") ) {
                // For example, headId 2 after the decrement and playerId 0 give "body_2_0".
                newKey = "body_" + headId + "_" + playerId;
            } else if ( part.kind.startsWith("head") )  {
                // For example, headId 2, playerId 0 and hat1 5 give "head_2_0_5".
                newKey = "head_" + headId + "_" + playerId + "_" + hat1;

            } else {// numeric kinds: every 16th value from 73 up to 328
                int wear = GameText.toInt( part.kind ) ;

                // The mask test keeps kinds that are 73 plus a multiple of 16. For example, 89
                // gives 16 & 15 = 0 and passes, while 72 gives -1 & 15 = 15 and fails despite the
                // range bound.
                if( wear >= 72 && wear <= 328 && ((wear - 73) & 0x0F) == 0 ) {
                    newKey = "" + bodyId;

                    if (c != 0) {
                        newKey += "_" + c;
                    }
                }
            }

            // Only changed keys trigger work. An empty key yields an image-less copy; any other
            // key is resolved from a loaded sprite's part or from the image files under this
            // sprite's path.
            if( ! newKey.equals( oldKey ) ) {
                if(newKey.equals("")) {
                    part = Fragment.withoutImage(part); // .key=""
                }
                else    {
                    part = Fragment.resolveImage(part, newKey, null, theSprite.path );
                }

                // Replace part for part
                theSprite.replacePart( hPart, part );
            }
        }// end while

        // When stateId is false, flippable keeps the value the loaded sprite already had.
        if( stateId )
        {
            if( bodyType == 22 || bodyType == 23 || bodyType == 25 )
                theSprite.flippable = false;
            else
                theSprite.flippable = true;

        }

        return theSprite;
    }
        
        public final static Image getHeadImage(Sprite theSprite) {
            
            if (theSprite == null)
                return null;
            
		// Returns the image of the first part whose kind starts with "head" in hashtable order. If
		// several qualify, which one wins is not fixed, and the image may be null after a failed
		// load.
		Enumeration enumAss = theSprite.parts.keys();

        // Find the part whose kind starts with "head"
        Fragment part = null;
        Short hPart = null;
        String p;

        while(enumAss.hasMoreElements()) {
            hPart = (Short)enumAss.nextElement();
            part  = (Fragment)theSprite.parts.get(hPart);
            p  = part.kind;
            if ( p.startsWith("head") ) {
                return part.image;
            }
        }
        return null;
    }

    final private void replacePart(Short hPart, Fragment part) {
        // The table entry is replaced first, so getPart sees the new part even when no animations
        // exist.
        parts.put( hPart, part );

        if(animations == null )
            return;

        Animation anim;
        for( int a =0,la = animations.length; a < la ;++a)   {
            anim = animations[a];

            if(part == null || anim.frames == null)
                continue;

            // Frames and parts
            int frameCount = anim.frames.length;
            Fragment[] frameParts = null;

            for( int f =0; f < frameCount ;++f) {
                if( anim.frames[f] != null && (frameParts = anim.frames[f].parts) != null ) {
                    for( int p = 0,lp = frameParts.length; p < lp ; ++ p) {
                        if(frameParts[p] != null) {
                            // Kinds are compared by reference. A part built by copyFragment,
                            // resolveImage or withoutImage carries the very String kind of the
                            // fragment it was copied from, so it replaces frame parts that hold
                            // that same object.
                            if(frameParts[p].kind == part.kind) {
                                frameParts[p] = part;
                            }
                        }
                    } // end for.p
                }
            } // end for.f

        }// end for.a
    }

    /**
     * Read a Sprite from the serialization stream
     */
    private final void readFromStream(DataInputStream input, byte[][] imgBuf, byte[][] dataBuf) {
        try {
            Fragment fragment = null;
            String key = null;
            // Read Fragment
            Short fragKey;
            int aid = 0;
            byte[] readImg = null;
            // Stream layout: a part count, then per part a byte id and a UTF image name. Frame and
            // animation blocks follow, and last come the flag entries.
            int count = (int)GameText.toUnsigned( input.readByte() );
            
            // Without caller buffers every slot is null, so each fragment is read from its ".fr"
            // resource and its own image. Caller buffers shorter than count throw, and the catch
            // below ends the read.
            if (imgBuf == null)
                imgBuf = new byte[count][];
            if (dataBuf == null)
                dataBuf = new byte[count][];
            
            for(int i=0;i<count;i++) {
                fragKey = new Short((short)GameText.toUnsigned( input.readByte() ));
                key = input.readUTF();
                // A part already loaded in another sprite is reused as a copy sharing its image
                // and region arrays, which avoids decoding the image again.
                fragment = findFragment( key, path);

                if( fragment == null ) {
                    // A reference comparison, true when path is the same "/building/" literal
                    // object, as loadBuildingNpcSprite passes. Those parts take their bytes from
                    // the map's name and tile caches.
                    if (path == "/building/") {
                        readImg = (byte[]) GameMap.loadedNames.get(key);
                        
                        byte[] data = (byte[]) GameMap.tileMapCache.get(key);
                        fragment = Fragment.loadFragment(key, path, readImg, data, keepLoaded);
                    }
                    else {
                        fragment = Fragment.loadFragment( key, path, imgBuf[i], dataBuf[i], keepLoaded );
                    }
                }

                // A fragment that failed to load is left out, so getPart returns null for its id.
                if(fragment!= null) {
                    parts.put( fragKey, fragment );
                }
            }
            // First-level node: Frame
            short FrameLength = GameText.toUnsigned( input.readByte() );
            frames = new Frame[FrameLength];
            
            for(int i=0; i<FrameLength; i++) {
                frames[i] = new Frame();
                // Frames read their data right after the part table, since they are given this
                // sprite, whose parts are already filled.
                frames[i].load(input, this);
            }
            
            //Read animation
            FrameLength = GameText.toUnsigned( input.readByte() );
            animations = new Animation[FrameLength];
            
            for(int i=0; i<FrameLength; i++) {
                animations[i] = new Animation();
                animations[i].load(input, this);
            }
            // Default animation
            if (animations.length>0) {
                // The first animation read becomes current, so a freshly loaded sprite can be
                // updated and drawn without selecting one.
                setAnimation(animations[0]);
            }
            
            //Read frame setup data: frame index and two flags per entry
            count = (int)GameText.toUnsigned(input.readByte());
            for(int i=0; i<count; i++) {
                // The frame index is read as an unsigned byte, so indexes 0..255 are accepted.
                aid = GameText.toUnsigned(input.readByte());
                byte flag1 = input.readByte();
                byte flag2 = input.readByte();
                // An index outside the frames array throws, and the catch ends reading with the
                // log below.
                frames[aid].setFlag(flag1, flag2);
            }
            
            frames = null;
        } catch( Exception exc ) {
            // Errors are only logged. loadSpriteData still returns the sprite with whatever was
            // read before the failure.
            GameText.log( "GameSprites.fromByte() error: " + exc );
        }
    }

    /**
     * Query the part according to the specified key
     *
     * @param key
     * @return
     */
    private Fragment findPartByName(String key) {
        if (key == null || parts == null) {
            return null;
        }

        Fragment frag = null;

        Enumeration enumer = parts.elements();

        while (enumer.hasMoreElements()) { // find in parts table~~
            frag = (Fragment)enumer.nextElement();
            // Matches the image name currently in use, not the part kind. A part whose image
            // failed to load has key "" and matches only an empty search.
            if (frag.key.equals(key)) {
                return frag;
            }
        }// end while

        return null;
    }

    /**
     * 拷贝一个精灵
     *
     * @param template 要拷贝的精灵
     * @param rootPath sprite 路径
     * @return 复制出来的精灵
     */
    public final static Sprite cloneWithPath(Sprite template, String rootPath, boolean fake) {
        if (template == null) {
            return null;
        }

        Sprite clone = new Sprite(template.name, rootPath);
        clone.parts = new Hashtable();

        Short fdx;
        Fragment fragment;
        Enumeration enumHash;

        // Clone fragment
        enumHash = template.parts.keys();

        while (enumHash.hasMoreElements()) {
            fdx = (Short)enumHash.nextElement();
            fragment = (Fragment)template.parts.get(fdx);

            // Only the table is new. The Fragment objects themselves are shared with the template.
            clone.parts.put(fdx, fragment);
        }

        clone.flippable = template.flippable;
        // Frames are shared by reference, while animations are copied below so each clone keeps
        // its own playback state.
        clone.frames    = template.frames;// sharing

        // clone animation
        if (template.animations != null) {
            int aniCount = template.animations.length;

            clone.animations = new Animation[aniCount];
            for(int i=0; i<aniCount; i++) {
                // Each copy is bound to the clone, and the fake flag is passed through unchanged.
                clone.animations[i] = Animation.copy(template.animations[i], clone, fake);
            }// end for
            
            if (aniCount>0) {
                clone.setAnimation(clone.animations[0]);
            }
        }

        return clone;
    }

    /**
     * 根据给定的Sprite模板，拷贝出一个Sprite精灵。复制出来的Sprite会共享模板的Fragment数据，但是会有自己的动画
     *
     * @param template 要拷贝的Sprite模板s
     * @return 复制出来的精灵
     */
    public final static Sprite cloneSprite(Sprite template) {
        if (template == null) {
            return null;
        }

        Sprite clone = cloneWithPath(template, "/ani/", false);

        return clone;
    }

    /**
     * Look up a Fragment with the given key among the sprites already loaded
     * (map objects for the building path, players otherwise) and return a copy of it
     * @param fragName: The key of the Fragment
     */
    public static Fragment findFragment(String fragName, String path) {
        if (fragName == null || path == null) {
            return null;
        }
        
        Fragment frag = null;
        Sprite coSpt;

        // For "/building/", the search scans the map's object grid row by row. For any other path
        // it scans the player models, so a fragment is only found in a sprite that is currently in
        // the world.
        if (path.equals("/building/")) {
            GameMap map;
            ActorView[][] actors;
            ActorView actor;
            SpriteData data;

            if ((map=GameWorld.map) == null)  {
                return null;
            }

            if ((actors = map.objects) == null) {
                return null; 
            }

            int c = actors.length, r;
            // found in map!
            loop:
            {
                for(int i=0; i<c; i++) {
                    r = actors[i].length;

                    for(int j=0; j<r; j++) {
                        actor = actors[i][j];

                        if (actor!=null && (data = actor.sprite) != null && (coSpt = data.view) != null)  {
                            frag = coSpt.findPartByName(fragName);
                            if (frag != null) {
                                // The labelled break leaves both loops at the first sprite whose
                                // part key matches.
                                break loop; // get it!
                            }// end search
                        }
                        // end if
                    }// end for.r
                }// end for.c
            }// end block

            // cloning~!
            if (frag != null) {
                // The copy shares the image and region arrays, so callers can change its image and
                // key without touching the found part.
                frag = Fragment.copyFragment(frag);
            } else {
                return null;
            }
        } else {
            Hashtable playerTable = null;

            if (((playerTable=GameWorld.models)==null)) {
                return null;
            }

            Enumeration e = playerTable.elements();

            while( e.hasMoreElements() ) {
                PlayerInfo player;
                if( (player = (PlayerInfo)e.nextElement()) != null && (coSpt = player.appearance) != null ) {
                    if ((frag = coSpt.findPartByName(fragName)) != null) {
                        frag = Fragment.copyFragment(frag);
                        break;
                    } // end got
                }
            } // end enum

        }

        return frag;
    }

    /**
     * Load Sprite, cloning an already loaded one with the same name if possible
     *
     * @param name    - name of the sprite
     * @param spritePath - sprite path
     * @param data    - sprite data, read from the resource file if empty
     * @param keepLoaded - passed on to the loaded fragments
     */
    private final static Sprite loadSpriteData(String name, String spritePath, byte[] data, byte[][] imgBuf, byte[][] dataBuf, boolean keepLoaded) {
        try {
            DataInputStream stream;
            Sprite sprite = null;

            // search in cache
            if (name == null || spritePath == null) {
                // Without a name or path the cache search is skipped and loading falls through to
                // the stream.
                sprite = null;
            } else if (spritePath.equals("/building/")) {
                Sprite coSpt;
                GameMap map;
                ActorView actor;
                SpriteData sdata;

                if ((map=GameWorld.map) != null && map.objects != null) {
                    int count = map.objects.length, c;

                loop:
                    {
                        for(int i=0; i<count; i++) {
                            c = map.objects[i].length;

                            for(int j=0; j<c; j++) {
                                actor = map.objects[i][j];

                                if (actor!=null && (sdata = actor.sprite) != null && (coSpt = sdata.view) != null){
                                    if (coSpt.name.equals(name)) {
                                        // Clones from cached sprites pass fake as true, while
                                        // cloneSprite passes false.
                                        sprite = cloneWithPath(coSpt, spritePath, true);
                                        break loop;// cloned ok
                                    } // end if
                                }
                            } // end for.c

                        } // end for.count
                    }// end block
                } // end if. map
                // --------------- end of search
            }
            else {
                Hashtable sorter = GameWorld.models;
                if (sorter == null) {
                    sprite = null;
                }
                else {
                    Enumeration en = sorter.elements();
                    loop:
                    {
                        Sprite coSpt;
                        PlayerInfo player;

                        while (en.hasMoreElements()) {
                            if( (player = (PlayerInfo)en.nextElement()) == null ) {
                                continue;
                            }

                            if((coSpt = player.appearance) == null ) {
                                continue;
                            }

                            if (coSpt.name.equals(name)) {
                                sprite = cloneWithPath(coSpt, spritePath, true);
                                break loop;// cloned ok
                            }
                        }// end while: contact
                    }// end block contact
                } // end if: sorter
                }

                if (sprite != null) {
                    // The clone gets the caller's retention flag instead of the template's.
                    sprite.keepLoaded = keepLoaded;
                    return sprite;
                }


                if (data != null && data.length > 0) {
                    ByteArrayInputStream bis = new ByteArrayInputStream(data);
                    stream = new DataInputStream(bis);
                } else {
                    // For example, loadNpcSprite(5, ...) with no data reads "/ani/npc_5.spr", and
                    // loadBuildingNpcSprite(5, 2, null) reads "/building/npc_5_2.spr".
                    String path = spritePath + name + ".spr";
                    InputStream dataStream = "".getClass().getResourceAsStream(path);
                    if (dataStream == null) {
                        GameText.log("createSprite file not found: " + path);
                        return null;
                    }

                    stream = new DataInputStream(dataStream);
                }

                if( stream == null ) {
                    return null;
                }

                sprite = new Sprite(name, spritePath);
                sprite.keepLoaded = keepLoaded;
                // The sprite's name and path must be set before reading, because the fragment
                // lookup and loading in readFromStream depend on the path.
                sprite.readFromStream(stream, imgBuf, dataBuf);

                stream.close();

            return sprite;

        }
        catch (Exception exc) {
            GameText.log("createSprite()    name=" + ((name == null) ? "[null]" : name) + "，spritePath=" + spritePath + "  ex:" + exc);
            return null;
        }
    }

    public final static Sprite loadSprite(String name) {
        return loadSpriteData(name, "/ani/", null, null, null, true);
    }

    /**
     * Load NPC sprite "npc_" + templateId
     *
     * @param templateId - NPC template id
     * @param data      - sprite data
     * @param imgBuf
     * @param dataBuf
     */
    public final static Sprite loadNpcSprite(int templateId, byte[] data, byte[][] imgBuf, byte[][] dataBuf) {
        String baseName = "npc";
        String npcName =  baseName + "_" + templateId ;
        return loadSpriteData(npcName, "/ani/", data, imgBuf, dataBuf, true);
    }

    /**
     * Load Sprite
     *
     * @param name    - name of the sprite
     */
    public final static Sprite loadSpriteUncached(String name) {
        return loadSpriteData(name, "/ani/", null, null, null, false);
    }

    /**
     * Load NPC animation from the building path
     *
     * @param templateId
     * @param action
     * @param buffer
     * @return
     */
    public final static Sprite loadBuildingNpcSprite(int templateId, int action, byte[] buffer) {
        String baseName = "npc";
        String npcName =  baseName + "_" + templateId + "_" +action;

        return loadSpriteData(npcName, "/building/", buffer, null,null, true);
    }

    public final Fragment getPart(int index) {
        Object obj;
        // The index is cast to short, so only values that fit a short can match a key read from
        // the stream.
        if ((obj = parts.get(new Short((short)index))) == null) {
            return null;
        }
        return (Fragment)obj;
    }

    /**
     * dirty, like locked, is only stored and returned here; nothing in this class acts on it.
     */
    public final void setDirty(boolean isDirty) {
        // Sets the flag to the given value.
        dirty = isDirty;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setRunning(boolean isRunning) {
        running = isRunning;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setMirrored(boolean isMirror) {
        mirrored = isMirror;
    }

    public final boolean isMirrored() {
        return mirrored;
    }

    public final void setOffset(int x, int y) {
        offsetX = (short) x;
        offsetY = (short) y;
    }

    final public void update() {
        // A stopped sprite keeps its current frame, because the animation is neither advanced nor
        // reset.
        if (!running || animation==null) return;
        
        animation.update();
    }

    /**
     * Draw the Sprite to the graphics in the specified position
     */
    final public void draw(Graphics g, int x, int y) {
        // Both flags must be true to draw. A hidden but running sprite can still be advanced by
        // update.
        if (!visible || !running) {
            return;
        }
        Animation ani;
        if ((ani = animation) == null) {
            return;
        }
        x += offsetX;
        y += offsetY;
        int tmp = mirrored ? 1 : 0;
        // Guards an empty frame list and a null slot at the animation's current index. The
        // mirrored flag is passed to the frame as a boolean.
        if (ani.frames != null && ani.frames.length>0 && ani.frames[ani.currentFrame]!=null) ani.frames[ani.currentFrame].paint(g, x, y, tmp != 0);
    }

    final public void setLocked(boolean locked) {
        this.locked = locked;
    }

    final public boolean isLocked() {
        return locked;
    }
}
