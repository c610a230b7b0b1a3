/*
 * Loads, reshapes and draws animated sprites built from image parts. Each part has an image and a
 * list of 5-byte source boxes, each frame is a list of 5-byte draw entries that point into those
 * boxes, and each script is a list of frame and delay pairs. The loaders first try to copy a
 * sprite with the same id that is already held by the current map or the unit cache, and only
 * otherwise read the binary data through readBody. The factory methods then swap single parts'
 * images, working out new image ids from the range that tierOf gives each part. After that,
 * advance() steps the current script once per tick, and paint() draws the current frame, an
 * optional overlay sprite and sparkles, with all on/off state packed into one flags byte.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite2 {
    /**
     * Scripts. Byte 0 of each is the key that selectByKey matches, byte 1 is a second header byte,
     * and from byte 2 on come pairs of frame index and delay in ticks.
     */
    private byte[][] idEntries;
    /**
     * One array per frame, made of 5-byte entries: the part index, the byte offset of the box
     * inside that part's tileData row, the x offset, the y offset and the draw mode.
     */
    public byte[][] frameData;
    /**
     * One box list per part, made of 5-byte records: a selector byte followed by x, y, width and
     * height, each read as an unsigned byte. A row may be the same array as a row in another
     * sprite it was shared from or copied from.
     */
    public byte[][] tileData;
    /**
     * The logical id of each part as read from the file. readScript matches a frame entry's id
     * against these ids to find the part index.
     */
    private short[] tileIds;
    /**
     * One pair per part. Index 0 is the id the part was loaded with, which tierOf classifies.
     * Index 1 is the image id shown now, or -1 when the slot is cleared or its load failed.
     */
    private short[][] tileRefs;
    private Image[] images;
    /**
     * Sparkle positions and counters exist for the boxes of one part only. Each sparkState row
     * ends with the part index and then the effect flag, and the bytes before those are one
     * counter per spark.
     */
    private short[][] sparkX;
    private short[][] sparkY;
    private byte[][] sparkState;
    /**
     * Frame shown now, taken from the script. paint draws nothing when it falls outside frameData.
     */
    private short frameIndex;
    private short frameDelay;
    /**
     * Byte offset in the script of the current pair. It starts at 2, which is past the two header
     * bytes, and steps by 2.
     */
    public short frameCursor;
    private short tickCounter;
    /**
     * -1 loops forever, because advance only counts down values above zero. 0 stops advance from
     * stepping, and a positive value counts the remaining passes through the script.
     */
    public byte loopCount;
    public byte[] script;
    public int spriteId;
    /**
     * Compared by reference (==) with the literals "/ani/" and "/building/", so only those same
     * string constants select the special branches.
     */
    private String basePath;
    /**
     * Handed to loadPart as its cache argument. When false, readFrameImage reads the boxes but
     * loads no image, and the caller is expected to fill the images in with loadSlot.
     */
    private boolean useCache;
    public Sprite2 overlay;
    /**
     * Bits: 0x1 overlay behind, 0x2 deactivate when a counted loop ends, 0x4 active, 0x8 visible,
     * 0x10 flipped, 0x20 flag20, 0x40 mirrored, 0x80 raised.
     */
    private byte flags;
    public short drawOffsetX;
    public short drawOffsetY;
    // Held by a battle effect (attract, equip flash) until the effect lets it go.
    private boolean held;

    /**
     * Returns the lower bound of the id range an image id falls in. Most ranges are 1000 wide, but
     * 3000–4999 gives 3000, 11000–12999 gives 11000, 13000–22999 gives 13000, and anything from
     * 23000 up gives 28000. Negative ids give 0. For example, 7002 gives 7000 and 25000 gives
     * 28000.
     */
    private static short tierOf(final short c) {
        if (c < 1000) {
            return 0;
        }
        if (c < 2000) {
            return 1000;
        }
        if (c < 3000) {
            return 2000;
        }
        if (c < 5000) {
            return 3000;
        }
        if (c < 6000) {
            return 5000;
        }
        if (c < 7000) {
            return 6000;
        }
        if (c < 8000) {
            return 7000;
        }
        if (c < 9000) {
            return 8000;
        }
        if (c < 10000) {
            return 9000;
        }
        if (c < 11000) {
            return 10000;
        }
        if (c < 13000) {
            return 11000;
        }
        if (c < 23000) {
            return 13000;
        }
        return 28000;
    }

    /**
     * A script shorter than 4 bytes has no first pair, so the previous frameIndex and frameDelay
     * stay as they were.
     */
    private void resetScript() {
        this.frameCursor = 2;
        this.tickCounter = 0;
        if (this.script == null) {
            return;
        }
        if (this.script.length >= 4) {
            // The frame index is read unsigned, so it ranges over 0–255. The delay byte stays
            // signed.
            this.frameIndex = GameUtils.unsignedByte(this.script[2]);
            this.frameDelay = this.script[3];
        }
    }

    public final void setLoop(final int loops) {
        // Values are cast to byte. Passing -1 restores endless looping, and 0 freezes the sprite
        // on the first frame.
        this.loopCount = (byte) loops;
        this.resetScript();
    }

    public final boolean setScript(final byte[] script) {
        if (script == null) {
            return false;
        }
        // Passing the array that is already playing returns without rewinding it, so selecting a
        // running script again does not restart it.
        if (this.script == script) {
            return true;
        }
        this.script = script;
        // A newly set script loops forever until setLoop is called.
        this.loopCount = -1;
        this.resetScript();
        return true;
    }

    /**
     * Takes the first script whose byte 0 equals the key. Because a byte is compared with an int,
     * keys outside -128..127 never match. With no match, setScript gets null and returns false,
     * and the current script keeps playing.
     */
    public final boolean selectByKey(final int key) {
        byte[] entry = null;
        if (this.idEntries != null) {
            for (int i = 0; i < this.idEntries.length; ++i) {
                if (this.idEntries[i] != null) {
                    if (this.idEntries[i][0] == key) {
                        entry = this.idEntries[i];
                        break;
                    }
                }
            }
        }
        return this.setScript(entry);
    }

    public final void selectAndApply(final int key, final int loops) {
        // When the key is not found the old script stays, and setLoop below then rewinds that old
        // script with the new loop count.
        this.selectByKey(key);
        if (this.script != null) {
            this.setLoop(loops);
        }
    }

    private Sprite2(final int id, final String path) {
        this.spriteId = -1;
        this.basePath = "";
        this.useCache = true;
        this.loopCount = -1;
        this.spriteId = id;
        this.basePath = path;
        // A new sprite starts visible and active with every other flag clear.
        this.setVisible(true);
        this.setActive(true);
    }

    /**
     * Builds a body sprite without images, then loads each part's image. Parts in the 7000 range
     * are swapped to their loaded id plus the variant, and every other part keeps the image id the
     * file gave it.
     */
    public static Sprite2 createActor(byte type, int variant, final boolean bRed) {
        // Out-of-range type and variant values fall back to 1 and 0, so the base id always lies in
        // 401–410 or 701–710.
        if (type <= 0 || type > 10) {
            type = 1;
        }
        if (variant < 0 || variant > 3) {
            variant = 0;
        }
        // For example, type 3 gives sprite 703 when bRed is set and 403 when it is not.
        final int baseId = bRed ? (700 + type) : (400 + type);
        // Loads with cache false so that readFrameImage loads no images, which leaves the loop
        // below to load each part once with its final id.
        final Sprite2 sprite = loadSprite(baseId, "/ani/", null, null, null, false, true, bRed);
        if (sprite == null) {
            return sprite;
        }
        if (sprite.tileRefs != null) {
            for (int i = 0; i < sprite.tileRefs.length; ++i) {
                final short c = sprite.tileRefs[i][0];
                short defImg = sprite.tileRefs[i][1];
                final short tier = tierOf(c);
                if (tier == 7000) {
                    // For example, a part loaded as 7000 with variant 2 shows image 7002.
                    defImg = (short) (c + variant);
                }
                // Unchanged id: the slot is kept when it already has an image, or when the id is
                // -1, and otherwise it falls through to a load. Changed id: -1 clears the slot,
                // and any other id loads that image.
                if (defImg == sprite.tileRefs[i][1]) {
                    if (sprite.images[i] != null) {
                        continue;
                    }
                    if (defImg == -1) {
                        continue;
                    }
                } else if (defImg == -1) {
                    sprite.clearSlot(i);
                    continue;
                }
                sprite.loadSlot(i, defImg, null, sprite.basePath, bRed);
            }
        }
        // flag20 is only set for bRed sprites, where types 4 and 5 turn it off and all other types
        // turn it on. Other sprites keep the value they were loaded or copied with.
        if (bRed) {
            if (type == 5 || type == 4) {
                sprite.setFlag20(false);
            }
            else {
                sprite.setFlag20(true);
            }
        }
        return sprite;
    }

    /**
     * Maps an animation code to a frame group. 0 and below, and 72, give group 0. Any other code
     * gives 12 plus (code - 73) shifted right by 4, so 73–88 give 12, 89–104 give 13 and 105 gives
     * 14.
     */
    public static int frameGroupOf(final int maskCode) {
        if (maskCode <= 0) {
            return 0;
        }
        if (maskCode == 72) {
            return 0;
        }
        return 12 + (maskCode - 73 >> 4);
    }

    /**
     * A pose frame of 32 counts as having no pose. The sprite builders then replace it with a pose
     * chosen from the weapon id.
     */
    private static boolean notSpace(final int poseFrame) {
        return poseFrame != 32;
    }

    public final boolean hasOverlay() {
        return this.overlay != null;
    }

    /**
     * Loads monster sprite 800 + kind without images, then loads each part. Parts whose loaded id
     * is 23000 or more (tierOf gives 28000) switch to their id plus hVar.
     */
    public static Sprite2 createMonster(final int kind, int hVar) {
        final int baseId = 800 + kind;
        final Sprite2 sprite = loadSprite(baseId, "/ani/", null, null, null, false, false, false);
        if (sprite == null) {
            return sprite;
        }
        // In DataLoader mode 1 the variant is forced to 0, so every such part shows its base
        // image.
        if (DataLoader.mode == 1) {
            hVar = 0;
        }
        if (sprite.tileRefs != null) {
            for (int i = 0; i < sprite.tileRefs.length; ++i) {
                final short c = sprite.tileRefs[i][0];
                short defImg = sprite.tileRefs[i][1];
                final short tier = tierOf(c);
                if (tier == 28000) {
                    defImg = (short) (c + hVar);
                }
                if (defImg == sprite.tileRefs[i][1]) {
                    if (sprite.images[i] != null) {
                        continue;
                    }
                    if (defImg == -1) {
                        continue;
                    }
                } else if (defImg == -1) {
                    sprite.clearSlot(i);
                    continue;
                }
                sprite.loadSlot(i, defImg, null, sprite.basePath, false);
            }
        }
        return sprite;
    }

    /**
     * Builds an item sprite whose parts are picked from armor, weapon, pose and animation values.
     * It then adds sparkles and puts a monster sprite in the overlay. The result is null only when
     * the base sprite fails to load. The overlay itself may be null.
     */
    public static Sprite2 createItemSprite(final int armorLevel, final int weaponId, final int wVar, final int mode, int poseFrame, int animCode, final int aVar, final int bVar, final int cVar, final int monsterKind, final int monsterLvl, final int bossVar) {
        // A pose of 32 is replaced by a weapon-based pose: 34, 54 or 38 for weapons 2, 3 and 4,
        // and 33 for any other weapon.
        if (!notSpace(poseFrame)) {
            switch (weaponId) {
                case 2: {
                    poseFrame = 34;
                    break;
                }
                case 3: {
                    poseFrame = 54;
                    break;
                }
                case 4: {
                    poseFrame = 38;
                    break;
                }
                default: {
                    poseFrame = 33;
                    break;
                }
            }
        }
        // Weapon ids from 1 up map to a zero-based sequence. 0 and negative ids pass through
        // unchanged.
        final int sprSeq = (weaponId > 0) ? (weaponId - 1) : weaponId;
        int mgID = frameGroupOf(animCode);
        // For groups 13, 16 and 19 the code is lowered by 16 before it builds the tier-3000 image
        // id. The group number used for the base id is unchanged.
        if (mgID == 13 || mgID == 16 || mgID == 19) {
            animCode -= 16;
        }
        final int animSeq = mgID;
        int category = 0;
        if (armorLevel == 0) {
            category = 1000;
        }
        else {
            category = 2000;
        }
        // For example, armorLevel 1, monsterLvl 7 and animCode 89 give group 13 and base id 2000 +
        // 100 + 13 = 2113, and animCode becomes 73.
        final int baseId = category + sizeCategory(monsterLvl) * 100 + animSeq;
        final Sprite2 sprite = loadAnimQuiet(baseId, false);
        if (sprite == null) {
            return sprite;
        }
        if (sprite.tileRefs != null) {
            for (int ti = 0; ti < sprite.tileRefs.length; ++ti) {
                final short c = sprite.tileRefs[ti][0];
                short defImg = sprite.tileRefs[ti][1];
                final short tier = tierOf(c);
                if (tier == 0) {
                    // Tier-0 parts are hidden when mode is 0. Otherwise the part shows image
                    // mode*4 + aVar, so mode 2 with aVar 1 gives 9.
                    if (mode == 0) {
                        defImg = -1;
                    }
                    else {
                        defImg = (short) (0 + (mode << 2) + aVar);
                    }
                }
                else if (tier == 1000) {
                    // 1000 + (armorLevel + (poseFrame - 32)*2)*4 + bVar. For example, armor 1,
                    // pose 33 and bVar 0 give 1000 + 3*4 = 1012.
                    defImg = (short) (1000 + ((armorLevel + ((poseFrame - 32 << 1))
                            << 2)) + bVar);
                }
                else if (tier == 5000) {
                    // 5000 + armorLevel*4 + weapon sequence. For example, armor 1 with weapon 3
                    // (sequence 2) gives 5006.
                    defImg = (short) (5000 + (armorLevel << 2) + sprSeq);
                }
                else if (tier == 6000) {
                    // 6000 + (armorLevel + wVar*2)*4 + weapon sequence. For example, armor 1, wVar
                    // 1 and sequence 0 give 6012.
                    defImg = (short) (6000 + ((armorLevel + (wVar << 1))
                            << 2) + sprSeq);
                }
                else if (tier == 3000) {
                    // Uses the possibly lowered animation code. For example, code 73 with cVar 0
                    // gives 3004.
                    defImg = (short) (3000 + (animCode - 72 << 2) + cVar);
                }
                // Same keep, clear or load rule as in createActor.
                if (defImg == sprite.tileRefs[ti][1]) {
                    if (sprite.images[ti] != null) {
                        continue;
                    }
                    if (defImg == -1) {
                        continue;
                    }
                } else if (defImg == -1) {
                    sprite.clearSlot(ti);
                    continue;
                }
                sprite.loadSlot(ti, defImg, null, sprite.basePath, false);
            }
        }
        // Sparkles are only added when monsterKind is above zero. See addSparkles.
        sprite.addSparkles(animSeq, monsterKind);
        // The overlay is drawn in paint with this sprite's frame index and flip, so its own script
        // does not drive it.
        sprite.overlay = createMonster(monsterLvl, bossVar);
        // Level 11 and up draws the overlay behind the body. Levels 6–10 raise the body 4 pixels
        // above an overlay drawn after it. Lower levels set neither flag.
        if (monsterLvl >= 11) {
            sprite.setOverlayBehind(true);
        }
        else if (monsterLvl >= 6) {
            sprite.setRaised(true);
        }
        return sprite;
    }

    /**
     * Builds a character sprite much like createItemSprite, but it also has a head part, picks the
     * base id from the bRed and armor categories, adds no overlay, and uses monsterLvl as the
     * tier-3000 variant.
     */
    public static Sprite2 createCharSprite(final int armorLevel, final int weaponId, final int wVar, final int mode, int poseFrame, final int headVar, int animCode, final int aVar, final int bVar, final int cVar, final int monsterLvl, final int monsterNum, final boolean bRed) {
        if (!notSpace(poseFrame)) {
            switch (weaponId) {
                case 2: {
                    poseFrame = 34;
                    break;
                }
                case 3: {
                    poseFrame = 54;
                    break;
                }
                case 4: {
                    poseFrame = 38;
                    break;
                }
                default: {
                    poseFrame = 33;
                    break;
                }
            }
        }
        // A head value of 64 maps to 0, which hides the head part below.
        int hSeq = (headVar == 64) ? 0 : headVar;
        final int sprSeq = (weaponId > 0) ? (weaponId - 1) : weaponId;
        int mgID = frameGroupOf(animCode);
        if (mgID == 13 || mgID == 16 || mgID == 19) {
            animCode -= 16;
        }
        final int animSeq = mgID;
        int category = 0;
        // Picks the category: 500 or 600 for bRed, and 200 or 300 otherwise, with the lower value
        // used when armorLevel is 0. For example, a bRed sprite with armor 2 and group 13 loads
        // 613.
        Label_0148: {
            if (bRed) {
                if (armorLevel == 0) {
                    category = 500;
                    break Label_0148;
                }
                category = 600;
            }
            else {
                if (armorLevel == 0) {
                    category = 200;
                    break Label_0148;
                }
                category = 300;
            }
        }
        final int baseId = category + animSeq;
        // loadAnimQuiet loads no images, so every part image comes from the loop below.
        final Sprite2 sprite = loadAnimQuiet(baseId, bRed);
        if (sprite == null) {
            return sprite;
        }
        if (sprite.tileRefs != null) {
            for (int ti = 0; ti < sprite.tileRefs.length; ++ti) {
                final short c = sprite.tileRefs[ti][0];
                short defImg = sprite.tileRefs[ti][1];
                final short tier = tierOf(c);
                if (tier == 0) {
                    if (mode == 0) {
                        defImg = -1;
                    }
                    else {
                        defImg = (short) (0 + (mode << 2) + aVar);
                    }
                }
                else if (tier == 1000) {
                    defImg = (short) (1000 + ((armorLevel + ((poseFrame - 32 << 1))
                            << 2)) + bVar);
                }
                else if (tier == 2000) {
                    // 2000 + (head - 64)*4 + cVar. For example, head 65 with cVar 1 gives 2005.
                    if (hSeq == 0) {
                        defImg = -1;
                    }
                    else {
                        defImg = (short) (2000 + (hSeq - 64 << 2) + cVar);
                    }
                }
                else if (tier == 5000) {
                    defImg = (short) (5000 + (armorLevel << 2) + sprSeq);
                }
                else if (tier == 6000) {
                    defImg = (short) (6000 + ((armorLevel + (wVar << 1))
                            << 2) + sprSeq);
                }
                else if (tier == 3000) {
                    // Here monsterLvl, not cVar, picks among the four images of an animation code.
                    defImg = (short) (3000 + (animCode - 72 << 2) + monsterLvl);
                }
                if (defImg == sprite.tileRefs[ti][1]) {
                    if (sprite.images[ti] != null) {
                        continue;
                    }
                    if (defImg == -1) {
                        continue;
                    }
                } else if (defImg == -1) {
                    sprite.clearSlot(ti);
                    continue;
                }
                sprite.loadSlot(ti, defImg, null, sprite.basePath, bRed);
            }
        }
        if (bRed) {
            // For bRed sprites, groups 22, 23 and 25 turn flag20 off and all other groups turn it
            // on.
            if (animSeq == 22 || animSeq == 23 || animSeq == 25) {
                sprite.setFlag20(false);
            }
            else {
                sprite.setFlag20(true);
            }
        }
        sprite.addSparkles(animSeq, monsterNum);
        return sprite;
    }

    /**
     * Sets up sparkles for the first tier-3000 part that has both an image and at least one box,
     * with one row per box of that part. Once sparkState exists, later parts and later calls leave
     * it as it is. clearSlot drops it again.
     */
    public final void addSparkles(final int animSeq, final int monsterNum) {
        if (this.tileRefs == null) {
            return;
        }
        if (monsterNum <= 0) {
            return;
        }
        for (int i = 0; i < this.tileRefs.length; ++i) {
            if (this.tileRefs[i] == null) {
                continue;
            }
            if (0 >= this.tileRefs[i].length) {
                continue;
            }
            final int c = this.tileRefs[i][0];
            if (tierOf((short) c) != 3000) {
                continue;
            }
            boolean bEffect = false;
            // In groups 13, 16, 19 and 21 the sprite uses 3 sparks with positions relative to the
            // drawn box. Other groups use 5 sparks with absolute screen positions.
            if (animSeq == 13 || animSeq == 16 || animSeq == 21 || animSeq == 19) {
                bEffect = true;
            }
            if (this.sparkState == null && this.images != null && this.tileData != null && i >= 0 && i < this.images.length && i < this.tileData.length && this.images[i] != null && this.tileData[i] != null && this.tileData[i].length / 5 > 0) {
                int maxPixels = 0;
                if (bEffect) {
                    maxPixels = 3;
                }
                else {
                    maxPixels = 5;
                }
                this.sparkX = new short[this.tileData[i].length / 5][maxPixels];
                this.sparkY = new short[this.tileData[i].length / 5][maxPixels];
                // Each row holds one counter per spark plus two trailing bytes: the part index,
                // then the effect flag. paintSparkles reads both.
                this.sparkState = new byte[this.tileData[i].length / 5][maxPixels + 2];
                for (int j = 0; j < this.tileData[i].length / 5; ++j) {
                    this.sparkState[j][this.sparkState[j].length - 1] = (byte) (bEffect ? 1 : 0);
                    this.sparkState[j][this.sparkState[j].length - 2] = (byte) i;
                    for (int k = 0; k < maxPixels; ++k) {
                        // Counters start at 0, -2, -4 and so on, so each spark reaches its first
                        // drawn state two ticks after the one before it.
                        this.sparkState[j][k] = (byte) (k * -2);
                    }
                }
            }
        }
    }

    /**
     * Returns the image of the first part whose loaded id, not its current one, lies in the 6000
     * range. The result is null when there is no such part, or when the sprite, its parts or its
     * images are null.
     */
    public static Image firstImageOf(final Sprite2 sprite) {
        if (sprite == null) {
            return null;
        }
        if (sprite.tileRefs != null && sprite.images != null) {
            for (int i = 0; i < sprite.tileRefs.length; ++i) {
                if (sprite.tileRefs[i] != null) {
                    if (sprite.tileRefs[i].length > 0) {
                        if (i < sprite.images.length) {
                            if (tierOf(sprite.tileRefs[i][0]) == 6000) {
                                return sprite.images[i];
                            }
                        }
                    }
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Level 0 and below gives 0, levels 1–10 give 1, and 11 and up give 2. This number is the
     * hundreds digit that createItemSprite adds to the base id.
     */
    public static final int sizeCategory(final int monsterLvl) {
        if (monsterLvl <= 0) {
            return 0;
        }
        if (monsterLvl >= 11) {
            return 2;
        }
        return 1;
    }

    /**
     * Builds an image in this order: from the given PNG bytes, from a recoloured base image, from
     * a PNG resource, or from animation data. Any exception returns null.
     */
    private static Image loadImage(final short defId, final byte[] data1, final String path) {
        try {
            Image img = null;
            if (data1 != null && data1.length > 0) {
                img = Image.createImage(data1, 0, data1.length);
            }
            else {
                final int lowBits = defId & 0x3;
                byte[] redirect = null;
                boolean bNeedRedirect = true;
                // Ids from 8000 to 27999 are always built directly. Outside that range, ids whose
                // low two bits are not zero may have a palette table.
                if (defId >= 8000 && defId < 28000) {
                    bNeedRedirect = false;
                }
                if (bNeedRedirect && lowBits > 0) {
                    // wallTiles is searched with a binary search, so it has to be sorted. The
                    // index found selects the matching byteTables entry.
                    final int idx = GameUtils.binarySearch(DataLoader.wallTiles, defId);
                    if (idx >= 0) {
                        redirect = DataLoader.byteTables[idx];
                    }
                }
                if (redirect != null) {
                    // The base image is the id with its low two bits cleared, so 1013 uses 1012
                    // drawn with 1013's table.
                    final byte[] base = DataLoader.loadAnimationData(defId - lowBits, true);
                    img = HudRenderer.buildImageWithPalette(base, redirect);
                }
                else if (path != "/ani/") {
                    img = Image.createImage(path + defId + ".png");
                }
                else {
                    final byte[] data2 = DataLoader.loadAnimationData(defId, true);
                    img = HudRenderer.createImageFrom(data2);
                }
            }
            // Yields to other threads after each image load.
            Thread.yield();
            return img;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads one part's box list: a count byte, then 5 bytes per box. The image is loaded only when
     * cache is set. A count of 0 leaves the part with no boxes and no image. Errors are swallowed,
     * which leaves whatever was already assigned.
     */
    private final void readFrameImage(final DataInputStream din, final int idx, final short defId, final String path, final byte[] data1, final boolean cache) {
        try {
            final short numBox = GameUtils.unsignedByte(din.readByte());
            if (numBox <= 0) {
                return;
            }
            Image img = null;
            if (cache) {
                img = loadImage(defId, data1, path);
            }
            short wImg = 0;
            short hImg = 0;
            if (img != null) {
                wImg = (short) img.getWidth();
                hImg = (short) img.getHeight();
            }
            final byte[] boxes = new byte[numBox * 5];
            din.readFully(boxes);
            this.tileData[idx] = boxes;
            this.images[idx] = img;
            for (int bi = 0; bi < numBox; ++bi) {
                // With no image, the width and height are 0, and clampBounds leaves the boxes as
                // they are.
                this.clampBounds(idx, wImg, hImg, bi);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Keeps box bi of a part inside an image of the given size. x and y are capped at the image
     * size, and the width and height are cut so the box ends at the image edge. For example, an
     * image 32 wide with x 20 and w 20 gives w 12. A zero-sized image leaves the box as it is.
     */
    private final void clampBounds(final int idx, final short wImg, final short hImg, final int bi) {
        if (wImg <= 0 || hImg <= 0) {
            return;
        }
        // Offset 0 of each record is the selector byte, so the coordinates start at offset 1.
        final int base = bi * 5;
        final int xIdx = base + 1;
        final int yIdx = base + 2;
        final int wIdx = base + 3;
        final int hIdx = base + 4;
        final short x = GameUtils.unsignedByte(this.tileData[idx][xIdx]);
        final short y = GameUtils.unsignedByte(this.tileData[idx][yIdx]);
        final short w = GameUtils.unsignedByte(this.tileData[idx][wIdx]);
        final short h = GameUtils.unsignedByte(this.tileData[idx][hIdx]);
        if (x < 0) {
            this.tileData[idx][xIdx] = 0;
        }
        if (x > wImg) {
            this.tileData[idx][xIdx] = (byte) wImg;
        }
        if (y < 0) {
            this.tileData[idx][yIdx] = 0;
        }
        if (y > hImg) {
            this.tileData[idx][yIdx] = (byte) hImg;
        }
        if (x + w > wImg) {
            this.tileData[idx][wIdx] = (byte) (wImg - x);
        }
        if (y + h > hImg) {
            this.tileData[idx][hIdx] = (byte) (hImg - y);
        }
    }

    /**
     * Loads part idx from the first source that exists: the given frame bytes, then for "/ani/"
     * the spriteData table found through floorTiles, and finally the resource path + id + ".fr". A
     * missing resource leaves the slot as it was.
     */
    private void loadPart(final int idx, final short defId, final String path, final byte[] data1, final byte[] data2, final boolean cache) {
        try {
            DataInputStream din = null;
            if (data2 != null && data2.length > 0) {
                final ByteArrayInputStream bis = new ByteArrayInputStream(data2);
                din = new DataInputStream(bis);
            }
            else {
                byte[] bData = null;
                if (path == "/ani/") {
                    // floorTiles is searched with a binary search, so it has to be sorted, and its
                    // index lines up with spriteData.
                    final int idx2 = GameUtils.binarySearch(DataLoader.floorTiles, defId);
                    if (idx2 >= 0) {
                        bData = DataLoader.spriteData[idx2];
                    }
                }
                if (bData != null) {
                    final ByteArrayInputStream bis = new ByteArrayInputStream(bData);
                    din = new DataInputStream(bis);
                }
                else {
                    final String filename = path + defId + ".fr";
                    final Class cDumb = Sprite2.class;
                    final InputStream is = cDumb.getResourceAsStream(filename);
                    if (is == null) {
                        return;
                    }
                    din = new DataInputStream(is);
                }
            }
            // Both ids are recorded before the read. If reading then fails, the slot still names
            // this image id, and a later keep, clear or load pass in the builders sees a null
            // image and loads it.
            this.tileRefs[idx][0] = defId;
            this.tileRefs[idx][1] = defId;
            this.readFrameImage(din, idx, defId, path, data1, cache);
            din.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Builds frame idx as 5-byte entries. Each entry in the stream is made of the part's logical
     * id, a box selector, x and y. The mode byte is left 0 here, and only the edits at the end of
     * readBody set it.
     */
    private void readScript(final DataInputStream din, final int idx) {
        try {
            final short len = GameUtils.unsignedByte(din.readByte());
            final byte[] handle = new byte[len * 5];
            int off = 0;
            for (int i = 0; i < len; ++i) {
                // The stream gives the logical id, which is turned into a part index through
                // tileIds. An id that is not found stores -1.
                final short defId = GameUtils.unsignedByte(din.readByte());
                byte imgIdx = -1;
                if (this.tileIds != null) {
                    for (int k = 0; k < this.tileIds.length; ++k) {
                        if (this.tileIds[k] == defId) {
                            imgIdx = (byte) k;
                            break;
                        }
                    }
                }
                handle[off++] = imgIdx;
                // The selector byte is always read, even for an unknown part, so that the stream
                // stays aligned with the next entry.
                final byte boxSel = din.readByte();
                // the box slot is only stored for a known image
                if (imgIdx >= 0) {
                    byte bboxIdx = -1;
                    int seekByte = -2;
                    // The stored box offset is -2 when there are no box lists, -3 when the part
                    // has no boxes, and -1 when no box has this selector. A part with exactly one
                    // box uses offset 0 without comparing selectors.
                    if (this.tileData == null) {
                        seekByte = -2;
                    }
                    else {
                        final byte[] bb = this.tileData[imgIdx];
                        if (bb == null) {
                            seekByte = -3;
                        }
                        else {
                            seekByte = -1;
                            final int nBytes = bb.length;
                            if (nBytes != 5) {
                                // Box records are 5 bytes long, so m steps through the selector
                                // bytes. A match stores the record's byte offset, for example 10
                                // for the third box.
                                for (int m = 0; m < nBytes; m += 5) {
                                    if (bb[m] == boxSel) {
                                        seekByte = m;
                                        break;
                                    }
                                }
                            }
                            else {
                                seekByte = 0;
                            }
                        }
                    }
                    bboxIdx = (byte) seekByte;
                    handle[off++] = bboxIdx;
                } else {
                    // An unknown part leaves the box byte at 0.
                    ++off;
                }
                handle[off++] = din.readByte();
                handle[off++] = din.readByte();
                // Skips the mode byte, which stays 0 unless an edit below changes it.
                ++off;
            }
            this.frameData[idx] = handle;
        }
        catch (Exception ex) {}
    }

    /**
     * Reads a script: a count n, two header bytes, then n pairs of frame and delay. For example, n
     * = 3 gives an 8-byte array.
     */
    private void readEntry(final DataInputStream din, final int idx) {
        try {
            final short nScripts = GameUtils.unsignedByte(din.readByte());
            final byte[] handle = new byte[2 + (nScripts << 1)];
            handle[0] = din.readByte();
            handle[1] = din.readByte();
            for (int i = 2; i < handle.length; ++i) {
                handle[i] = din.readByte();
            }
            this.idEntries[idx] = handle;
        }
        catch (Exception ex) {}
    }

    /**
     * Reads the layout: a part count, then each part's logical id byte and image id short, then
     * frames, then scripts, then mode edits. Parts are shared from already loaded sprites where
     * possible. The cache argument is only passed to findShared as its player-search switch. An
     * exception stops reading and keeps whatever was filled in so far.
     */
    private final void readBody(final DataInputStream din, byte[][] bData1, byte[][] bData2, final boolean cache) {
        try {
            final short nImgs = GameUtils.unsignedByte(din.readByte());
            // Missing byte arrays become arrays of nulls, so loadPart falls back to its table or
            // resource sources.
            if (bData1 == null) {
                bData1 = new byte[nImgs][];
            }
            if (bData2 == null) {
                bData2 = new byte[nImgs][];
            }
            this.tileData = new byte[nImgs][];
            this.images = new Image[nImgs];
            this.tileIds = new short[nImgs];
            this.tileRefs = new short[nImgs][2];
            for (int i = 0; i < nImgs; ++i) {
                final short logIdx = GameUtils.unsignedByte(din.readByte());
                final short defId = din.readShort();
                this.tileIds[i] = logIdx;
                // Sharing reuses the other sprite's image and box list arrays, and does not copy
                // them.
                Sprite2 shared = findShared(defId, this.basePath, cache);
                if (shared != null) {
                    final int sharedIdx = shared.indexOfTile(defId);
                    if (sharedIdx < 0) {
                        shared = null;
                    }
                    else {
                        this.images[i] = shared.images[sharedIdx];
                        this.tileRefs[i][1] = shared.tileRefs[sharedIdx][1];
                        this.tileData[i] = shared.tileData[sharedIdx];
                        this.tileRefs[i][0] = shared.tileRefs[sharedIdx][0];
                    }
                }
                if (shared == null) {
                    // Building parts take their image and frame bytes from the TileMap caches,
                    // which are keyed by a Short of the image id.
                    if (this.basePath == "/building/") {
                        final Short key = new Short(defId);
                        final byte[] imageBytes = (byte[]) TileMap.tileCache.get(key);
                        final byte[] frameBytes = (byte[]) TileMap.keyIndex.get(key);
                        this.loadPart(i, defId, this.basePath, imageBytes, frameBytes, this.useCache);
                    }
                    else {
                        this.loadPart(i, defId, this.basePath, bData1[i], bData2[i], this.useCache);
                    }
                }
            }
            final short nChunks = GameUtils.unsignedByte(din.readByte());
            this.frameData = new byte[nChunks][];
            for (int j = 0; j < nChunks; ++j) {
                this.readScript(din, j);
            }
            final short nScripts = GameUtils.unsignedByte(din.readByte());
            this.idEntries = new byte[nScripts][];
            for (int k = 0; k < nScripts; ++k) {
                this.readEntry(din, k);
            }
            // The first script starts playing right away, looping forever.
            if (this.idEntries.length > 0) {
                this.setScript(this.idEntries[0]);
            }
            // Each edit is a frame index, an entry counted from the end of that frame, and a new
            // mode byte.
            final short nEdits = GameUtils.unsignedByte(din.readByte());
            for (int l = 0; l < nEdits; ++l) {
                final int frameIdx = din.readByte() & 0xFF;
                final byte chunkIdx = din.readByte();
                final byte val = din.readByte();
                if (this.frameData != null) {
                    if (frameIdx >= 0) {
                        if (frameIdx < this.frameData.length) {
                            final int entryCount = this.frameData[frameIdx].length / 5;
                            // For example, a frame with 3 entries and chunkIdx 0 gives writeOff 10
                            // and finalOff 14, which is the mode byte of the last entry. Offsets
                            // outside the frame are ignored.
                            final int writeOff = (entryCount - 1 - chunkIdx) * 5;
                            final int finalOff = writeOff + 4;
                            if (finalOff >= 0) {
                                if (finalOff < this.frameData[frameIdx].length) {
                                    this.frameData[frameIdx][finalOff] = val;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Matches the shown image id, index 1, and not the loaded id. It returns the first matching
     * part, or -1 when there is none.
     */
    private int indexOfTile(final short defId) {
        if (this.tileRefs == null) {
            return -1;
        }
        for (int i = 0; i < this.tileRefs.length; ++i) {
            if (this.tileRefs[i][1] == defId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts image defId into the slot, reusing another loaded sprite's Image when one holds that id
     * and loading it otherwise. On success the slot's boxes are clamped to the new image size. On
     * failure the slot is marked -1.
     */
    private void loadSlot(final int slot, final short defId, final byte[] data1, final String path, final boolean cache) {
        Sprite2 shared = findShared(defId, path, cache);
        if (shared != null) {
            final int sharedIdx = shared.indexOfTile(defId);
            if (sharedIdx < 0) {
                shared = null;
            }
            else {
                this.images[slot] = shared.images[sharedIdx];
            }
        }
        if (shared == null) {
            this.images[slot] = null;
            this.images[slot] = loadImage(defId, null, path);
        }
        if (this.images[slot] != null) {
            this.tileRefs[slot][1] = defId;
            // The box list may be the same array as in the sprite it was shared from, so clamping
            // here also changes that sprite's boxes.
            final byte[] boxes = this.tileData[slot];
            if (boxes != null) {
                final int entryCount = boxes.length / 5;
                final short wImg = (short) this.images[slot].getWidth();
                final short hImg = (short) this.images[slot].getHeight();
                for (int i = 0; i < entryCount; ++i) {
                    this.clampBounds(slot, wImg, hImg, i);
                }
            }
        }
        else {
            this.tileRefs[slot][1] = -1;
        }
    }

    /**
     * Empties a slot and marks it -1. Sparkle data is dropped only when the first sparkle row
     * found belongs to this part. A row for another part returns at once and keeps the sparkles.
     */
    private void clearSlot(final int idx) {
        this.images[idx] = null;
        if (this.sparkState != null) {
            for (int i = 0; i < this.sparkState.length; ++i) {
                if (this.sparkState[i] != null) {
                    if (this.sparkState[i].length > 2) {
                        if (this.sparkState[i][this.sparkState[i].length - 2] != idx) {
                            this.tileRefs[idx][1] = -1;
                            return;
                        }
                    }
                }
            }
        }
        this.sparkX = null;
        this.sparkY = null;
        this.sparkState = null;
        this.tileRefs[idx][1] = -1;
    }

    /**
     * Makes a sprite that plays the same data as src. The tileRefs and images arrays are new, so
     * swapping a slot does not reach src. The box lists, ids, frames and scripts are the same
     * arrays. Playback restarts on the first script, and of the flags only flag20 is copied beyond
     * the constructor defaults. The overlay and draw offsets are not carried over.
     */
    public static Sprite2 copyOf(final Sprite2 src, final String newPath) {
        if (src == null) {
            return null;
        }
        final Sprite2 dst = new Sprite2(src.spriteId, newPath);
        if (src.tileRefs != null) {
            dst.tileRefs = new short[src.tileRefs.length][2];
            for (int i = 0; i < dst.tileRefs.length; ++i) {
                dst.tileRefs[i][0] = src.tileRefs[i][0];
                dst.tileRefs[i][1] = src.tileRefs[i][1];
            }
        }
        if (src.images != null) {
            dst.images = new Image[src.images.length];
            for (int i = 0; i < dst.images.length; ++i) {
                dst.images[i] = src.images[i];
            }
        }
        dst.tileData = src.tileData;
        dst.tileIds = src.tileIds;
        dst.setFlag20(src.isFlag20());
        dst.idEntries = src.idEntries;
        dst.frameData = src.frameData;
        if (dst.idEntries != null && dst.idEntries.length > 0) {
            dst.setScript(dst.idEntries[0]);
        }
        return dst;
    }

    /**
     * A copy whose path is the "/ani/" constant.
     */
    public static Sprite2 copyWithPath(final Sprite2 src) {
        if (src == null) {
            return null;
        }
        return copyOf(src, "/ani/");
    }

    /**
     * Finds a loaded sprite that already holds the image id. Building paths search the current
     * map's cells. Other paths search cached units and their twins, then active players' battle sprites
     * when isPlayer is set.
     */
    private static Sprite2 findShared(final short defId, final String path, final boolean isPlayer) {
        if (path == null) {
            return null;
        }
        if (path == "/building/") {
            final TileMap map = DataLoader.currentMap;
            if (map == null) {
                return null;
            }
            if (map.cells == null) {
                return null;
            }
            for (int ay = map.cells.length, ax = 0; ax < ay; ++ax) {
                for (int az = map.cells[ax].length, i = 0; i < az; ++i) {
                    final Sprite spr = map.cells[ax][i];
                    if (spr != null) {
                        final Tile anim = spr.sprite;
                        if (anim != null) {
                            final Sprite2 spr2 = anim.listener;
                            if (spr2 != null) {
                                final int idx = spr2.indexOfTile(defId);
                                if (idx >= 0) {
                                    return spr2;
                                }
                            }
                        }
                    }
                }
            }
        }
        else {
            final Hashtable ht = DataLoader.cacheTable;
            if (ht == null) {
                return null;
            }
            // Hashtable enumeration order is not fixed, so when several cached units hold the id,
            // any one of them may be returned.
            for (final Enumeration e = ht.elements(); e.hasMoreElements();) {
                final Unit2 ch = (Unit2)e.nextElement();
                if (ch != null) {
                    Sprite2 spr3 = ch.frame;
                    if (spr3 != null) {
                        final int idx2 = spr3.indexOfTile(defId);
                        if (idx2 >= 0) {
                            return spr3;
                        }
                    }
                    if (ch.twin != null) {
                        spr3 = ch.twin.frame;
                        if (spr3 != null) {
                            final int idx3 = spr3.indexOfTile(defId);
                            if (idx3 >= 0) {
                                return spr3;
                            }
                        }
                    }
                }
            }
            if (isPlayer) {
                final Unit[] prts = DataLoader.players;
                if (prts == null) {
                    return null;
                }
                for (int i2 = 0; i2 < prts.length; ++i2) {
                    final Unit part = prts[i2];
                    if (part != null) {
                        if (!part.isDead()) {
                            if (part.battleSprite != null) {
                                final int idx4 = part.battleSprite.indexOfTile(defId);
                                if (idx4 >= 0) {
                                    return part.battleSprite;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns a copy of an already loaded sprite with the same id when one is found, or else reads
     * a new one. cache becomes useCache, isPlayer picks which cached frame is searched, and group
     * goes to readBody as its player-search switch. Any exception returns null.
     */
    private static final Sprite2 loadSprite(final int id, final String path, final byte[] data, final byte[][] bData1, final byte[][] bData2, final boolean cache, final boolean isPlayer, final boolean group) {
        try {
            Sprite2 src = null;
            if (id != -1 && path != null) {
                if (path == "/building/") {
                    final TileMap map = DataLoader.currentMap;
                    if (map != null && map.cells != null) {
                        for (int ay = map.cells.length, ax = 0; ax < ay; ++ax) {
                            for (int az = map.cells[ax].length, i = 0; i < az; ++i) {
                                final Sprite spr = map.cells[ax][i];
                                if (spr != null) {
                                    final Tile anim = spr.sprite;
                                    if (anim != null) {
                                        final Sprite2 spr2 = anim.listener;
                                        // Building sprites are matched by spriteId among the
                                        // current map's cells. The first match ends both loops.
                                        if (spr2 != null && spr2.spriteId == id) {
                                            src = spr2;
                                            src = copyOf(src, path);
                                            break;
                                        }
                                    }
                                }
                            }
                            if (src != null) {
                                break;
                            }
                        }
                    }
                }
                else {
                    final Hashtable ht = DataLoader.cacheTable;
                    if (ht != null) {
                        for (final Enumeration e = ht.elements(); e.hasMoreElements();) {
                            final Unit2 ch = (Unit2)e.nextElement();
                            if (ch != null) {
                                Sprite2 spr3 = null;
                                // With isPlayer set, only each unit's twin frame is searched, and
                                // otherwise only its own frame. In both cases that frame's overlay
                                // is searched as well.
                                if (isPlayer) {
                                    if (ch.twin != null) {
                                        spr3 = ch.twin.frame;
                                    }
                                }
                                else {
                                    spr3 = ch.frame;
                                }
                                if (spr3 != null) {
                                    if (spr3.spriteId == id) {
                                        src = spr3;
                                        src = copyOf(src, path);
                                        break;
                                    }
                                    final Sprite2 ovl = spr3.overlay;
                                    if (ovl != null && ovl.spriteId == id) {
                                        src = ovl;
                                        src = copyOf(src, path);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A hit skips reading completely. The copy shares the source's data and only takes
                // on the new useCache value.
                if (src != null) {
                    src.useCache = cache;
                    return src;
                }
            }
            InputStream is = null;
            if (data != null && data.length > 0) {
                final ByteArrayInputStream bis = new ByteArrayInputStream(data);
                is = new DataInputStream(bis);
            }
            else if (path == "/ani/") {
                // For "/ani/", a missing animation entry leaves the stream null, which returns
                // null below.
                final byte[] bData3 = DataLoader.loadAnimationData(id, false);
                if (bData3 != null) {
                    final ByteArrayInputStream bis = new ByteArrayInputStream(bData3);
                    is = new DataInputStream(bis);
                }
            }
            else {
                // Other paths read the resource path + id + ".spr".
                final String filename = path + id + ".spr";
                final Class cDumb = Sprite2.class;
                is = cDumb.getResourceAsStream(filename);
                if (is == null) {
                    return null;
                }
            }
            if (is == null) {
                return null;
            }
            final DataInputStream din = new DataInputStream(is);
            final Sprite2 sprite = new Sprite2(id, path);
            sprite.useCache = cache;
            sprite.readBody(din, bData1, bData2, group);
            din.close();
            return sprite;
        }
        catch (Exception ex) {
            return null;
        }
    }

    public static Sprite2 loadAnim(final int animId, final boolean isPlayer) {
        // Loads with images, and without the player search, from the "/ani/" data.
        return loadSprite(animId, "/ani/", null, null, null, true, false, isPlayer);
    }

    public static Sprite2 loadTitle(final int id) {
        // Loads the title sprite 99 from "/title/" with images.
        return loadSprite(99, "/title/", null, null, null, true, false, false);
    }

    public static Sprite2 loadFromBytes(final int id, final byte[] data, final byte[][] bData1, final byte[][] bData2, final boolean isPlayer) {
        // Reads from the given bytes. bData1 and bData2 may give per-part image and frame bytes
        // indexed by part.
        return loadSprite(id, "/ani/", data, bData1, bData2, true, false, isPlayer);
    }

    /**
     * Reads a sprite from the resource dir + file, for example "/ani/spr/" and "npc_9013.spr" (the
     * transform sprites). Its parts come from the "/ani/" data like loadAnim's. Null when the
     * resource is missing or unreadable.
     */
    public static Sprite2 loadFile(final String dir, final String file) {
        try {
            final InputStream is = Sprite2.class.getResourceAsStream(dir + file);
            if (is == null) {
                return null;
            }
            final DataInputStream din = new DataInputStream(is);
            final Sprite2 sprite = new Sprite2(-1, "/ani/");
            // useCache keeps its constructor value true, so part images are loaded. The false
            // argument only turns off the player search in findShared.
            sprite.readBody(din, null, null, false);
            din.close();
            return sprite;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static Sprite2 loadAnimQuiet(final int animId, final boolean isPlayer) {
        // Loads without images, so the caller fills the slots through loadSlot.
        return loadSprite(animId, "/ani/", null, null, null, false, false, isPlayer);
    }

    public static Sprite2 loadBuilding(final int id, final int seq, final byte[] data) {
        // Packs seq into the upper 16 bits, so id 5 with seq 2 gives 5 + 2*65536 = 131077.
        final int uid = id | seq << 16;
        return loadSprite(uid, "/building/", data, null, null, true, false, false);
    }

    public final void setRaised(final boolean on) {
        // Clears and sets bit 0x80, which is the byte value -128. paint lifts the body 4 pixels
        // when this bit is set and an overlay is drawn after the body.
        this.flags &= -129;
        this.flags |= -128;
    }

    public final void setOverlayBehind(final boolean on) {
        // Sets bit 0x1, which makes paint draw the overlay first and the body fully on top of it.
        this.flags &= -2;
        this.flags |= 0x1;
    }

    private boolean isOverlayBehind() {
        return (this.flags & 0x1) != 0x0;
    }

    /**
     * Bit 0x2 makes advance deactivate the sprite when a counted loop runs out.
     */
    public final void setFlag2(final boolean on) {
        this.flags &= -3;
        if (on) {
            this.flags |= 0x2;
        }
    }

    /**
     * An inactive sprite is neither advanced nor painted.
     */
    public final void setActive(final boolean bVal) {
        this.flags &= -5;
        if (bVal) {
            this.flags |= 0x4;
        }
    }

    public final boolean isActive() {
        return (this.flags & 0x4) != 0x0;
    }

    /**
     * Only paint checks this bit. advance keeps running while the sprite is hidden.
     */
    public final void setVisible(final boolean on) {
        this.flags &= -9;
        if (on) {
            this.flags |= 0x8;
        }
    }

    public final boolean isVisible() {
        return (this.flags & 0x8) != 0x0;
    }

    /**
     * paint and getBounds mirror the frame horizontally around the origin while this bit is set.
     */
    public final void setFlipped(final boolean on) {
        this.flags &= -17;
        if (on) {
            this.flags |= 0x10;
        }
    }

    public final boolean isFlipped() {
        return (this.flags & 0x10) != 0x0;
    }

    public final void setFlagMirror(final boolean on) {
        this.flags &= -65;
        if (on) {
            this.flags |= 0x40;
        }
    }

    public final boolean isMirrored() {
        return (this.flags & 0x40) != 0x0;
    }

    /**
     * Bit 0x20, which the builders set from the animation group and copyOf carries over.
     */
    public final void setFlag20(final boolean bVal) {
        this.flags &= -33;
        if (bVal) {
            this.flags |= 0x20;
        }
    }

    public final boolean isFlag20() {
        return (this.flags & 0x20) != 0x0;
    }

    /**
     * Added to the draw position in paint and truncated to short. The overlay is drawn at the base
     * position and does not get this offset.
     */
    public final void setDrawOffset(final int x, final int y) {
        this.drawOffsetX = (short) x;
        this.drawOffsetY = (short) y;
    }

    /**
     * Call once per tick. Once the tick count reaches the current delay, the cursor moves to the
     * next pair and wraps to the first pair after the last one. Delays of 0 or below move on every
     * tick.
     */
    public final void advance() {
        if (!this.isActive()) {
            return;
        }
        if (this.script == null) {
            return;
        }
        if (this.frameData.length <= 0) {
            return;
        }
        ++this.tickCounter;
        if (this.loopCount != 0) {
            if (this.tickCounter >= this.frameDelay) {
                this.tickCounter = 0;
                this.frameCursor += 2;
                // For example, a 6-byte script shows the pairs at 2 and 4 and then wraps back to
                // 2.
                if (this.frameCursor >= this.script.length) {
                    this.frameCursor = 2;
                }
                if (this.frameCursor + 1 < this.script.length) {
                    this.frameIndex = GameUtils.unsignedByte(this.script[this.frameCursor]);
                    this.frameDelay = this.script[this.frameCursor + 1];
                }
                // Each wrap uses up one pass. When the count reaches 0 the cursor parks on the
                // last pair, and since loopCount is then 0, stepping stops there. A 6-byte script
                // with one loop ends up showing the frame at byte 4.
                if (this.frameCursor == 2 && this.loopCount > 0) {
                    --this.loopCount;
                    if (this.loopCount <= 0) {
                        if (this.script.length >= 4) {
                            this.frameCursor = (short) (this.script.length - 2);
                            this.frameIndex = GameUtils.unsignedByte(this.script[this.frameCursor]);
                            this.frameDelay = this.script[this.frameCursor + 1];
                        }
                        if ((this.flags & 0x2) != 0x0) {
                            this.setActive(false);
                        }
                    }
                }
                // Repeats the earlier reset, so the tick count is 0 whichever path ran.
                this.tickCounter = 0;
            }
        }
    }

    /**
     * Draws the current frame's entries at (px, py) plus the draw offset. An overlay flagged
     * behind is drawn first. An overlay drawn after the body is painted between the frame's
     * earlier entries and its last two, so those two end up on top of it.
     */
    public final void paint(final Graphics g, final int px, final int py) {
        if (!this.isVisible()) {
            return;
        }
        if (!this.isActive()) {
            return;
        }
        if (this.frameData == null) {
            return;
        }
        if (this.frameIndex < 0) {
            return;
        }
        if (this.frameIndex >= this.frameData.length) {
            return;
        }
        if (this.tileData == null) {
            return;
        }
        if (this.images == null) {
            return;
        }
        final byte[] fd = this.frameData[this.frameIndex];
        if (fd == null) {
            return;
        }
        final int drawX = px + this.drawOffsetX;
        int drawY = py + this.drawOffsetY;
        final boolean flip = this.isFlipped();
        if (this.overlay != null) {
            if (this.isOverlayBehind()) {
                // The overlay takes this sprite's frame index and flip, so its own script does not
                // choose what it shows.
                this.overlay.frameIndex = this.frameIndex;
                this.overlay.setFlipped(flip);
                this.overlay.paint(g, px, py);
            }
            else if ((this.flags & 0x80) != 0x0) {
                // Raises only the body. The overlay is still drawn at py.
                drawY -= 4;
            }
        }
        int offset = 0;
        while (offset < fd.length) {
            final byte contact = fd[offset++];
            // The box offset is read unsigned, so the -1 sentinel from readScript reads as 255.
            final int li = fd[offset++] & 0xFF;
            final byte ox = fd[offset++];
            final byte oy = fd[offset++];
            byte mode = fd[offset++];
            int fx = drawX + ox;
            final int fy = drawY + oy;
            if (contact >= 0) {
                if (contact < this.tileData.length) {
                    final byte[] bboxList = this.tileData[contact];
                    if (bboxList == null) {
                        continue;
                    }
                    // with an overlay drawn afterwards, the last two entries wait until after it
                    if (this.overlay != null && !this.isOverlayBehind()) {
                        // For example, in a 4-entry frame (20 bytes) the third and fourth entries
                        // end past byte 10 and are skipped here.
                        if (offset > fd.length - 10) {
                            continue;
                        }
                    }
                    final short bx = GameUtils.unsignedByte(bboxList[li + 1]);
                    final short by = GameUtils.unsignedByte(bboxList[li + 2]);
                    final short bw = GameUtils.unsignedByte(bboxList[li + 3]);
                    final short bh = GameUtils.unsignedByte(bboxList[li + 4]);
                    // Mirroring places the region to the left of the origin, at the origin minus
                    // the offset minus the drawn width. Modes 3 and 5 are rotated, so their drawn
                    // width is the box height. The modes swap as 0↔1, 2↔4, 3→6 and 5→7.
                    if (flip) {
                        switch (mode) {
                            case 0: {
                                mode = 1;
                                fx = drawX - ox - bw;
                                break;
                            }
                            case 1: {
                                mode = 0;
                                fx = drawX - ox - bw;
                                break;
                            }
                            case 2: {
                                mode = 4;
                                fx = drawX - ox - bw;
                                break;
                            }
                            case 3: {
                                mode = 6;
                                fx = drawX - ox - bh;
                                break;
                            }
                            case 4: {
                                mode = 2;
                                fx = drawX - ox - bw;
                                break;
                            }
                            case 5: {
                                mode = 7;
                                fx = drawX - ox - bh;
                                break;
                            }
                        }
                    }
                    if (contact >= 0) {
                        if (contact >= this.images.length) {
                            continue;
                        }
                        final Image img = this.images[contact];
                        if (img == null) {
                            continue;
                        }
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        HudRenderer.drawImageRegion(g, img, bx, by, bw, bh, HudRenderer.toFrameIndex(mode), fx, fy, 20);
                        if (this.sparkState != null) {
                            // li is a byte offset, so li / 5 is the box number that picks the
                            // sparkle row.
                            this.paintSparkles(g, contact, li / 5, fx, fy, bw, bh);
                        }
                    }
                }
            }
        }
        if (this.overlay == null) {
            return;
        }
        if (this.isOverlayBehind()) {
            return;
        }
        this.overlay.frameIndex = this.frameIndex;
        this.overlay.setFlipped(flip);
        this.overlay.paint(g, px, py);
        // Second pass over the same frame that draws only the last two entries, which the first
        // pass skipped, on top of the overlay.
        int offset2 = 0;
        while (offset2 < fd.length) {
            final byte contact = fd[offset2++];
            final int boxSlot = fd[offset2++] & 0xFF;
            final byte ox2 = fd[offset2++];
            final byte oy2 = fd[offset2++];
            byte mode2 = fd[offset2++];
            int fx2 = drawX + ox2;
            final int fy2 = drawY + oy2;
            if (contact < 0) {
                continue;
            }
            if (contact >= this.tileData.length) {
                continue;
            }
            final byte[] bboxList2 = this.tileData[contact];
            if (bboxList2 == null) {
                continue;
            }
            if (offset2 <= fd.length - 10) {
                continue;
            }
            final short bx2 = GameUtils.unsignedByte(bboxList2[boxSlot + 1]);
            final short by2 = GameUtils.unsignedByte(bboxList2[boxSlot + 2]);
            final short bw2 = GameUtils.unsignedByte(bboxList2[boxSlot + 3]);
            final short bh2 = GameUtils.unsignedByte(bboxList2[boxSlot + 4]);
            if (flip) {
                switch (mode2) {
                    case 0: {
                        mode2 = 1;
                        fx2 = drawX - ox2 - bw2;
                        break;
                    }
                    case 1: {
                        mode2 = 0;
                        fx2 = drawX - ox2 - bw2;
                        break;
                    }
                    case 2: {
                        mode2 = 4;
                        fx2 = drawX - ox2 - bw2;
                        break;
                    }
                    case 3: {
                        mode2 = 6;
                        fx2 = drawX - ox2 - bh2;
                        break;
                    }
                    case 4: {
                        mode2 = 2;
                        fx2 = drawX - ox2 - bw2;
                        break;
                    }
                    case 5: {
                        mode2 = 7;
                        fx2 = drawX - ox2 - bh2;
                        break;
                    }
                }
            }
            if (contact >= 0) {
                if (contact >= this.images.length) {
                    continue;
                }
                final Image img = this.images[contact];
                if (img == null) {
                    continue;
                }
                HudRenderer.drawImageRegion(g, img, bx2, by2, bw2, bh2, HudRenderer.toFrameIndex(mode2), fx2, fy2, 20);
                if (this.sparkState == null) {
                    continue;
                }
                this.paintSparkles(g, contact, boxSlot / 5, fx2, fy2, bw2, bh2);
            }
        }
    }

    /**
     * Advances and draws the sparks of one box. Only the row whose stored part index equals
     * contact is used. Each call moves every counter up by one through the cycle 0–13, so sparkle
     * speed follows paint calls rather than advance.
     */
    private void paintSparkles(final Graphics g, final int contact, final int idx, final int bx, final int by, final int bw, final int bh) {
        if (idx < 0) {
            return;
        }
        if (idx >= this.sparkState.length) {
            return;
        }
        if (contact != this.sparkState[idx][this.sparkState[idx].length - 2]) {
            return;
        }
        boolean bEffect = false;
        if (this.sparkState[idx][this.sparkState[idx].length - 1] == 1) {
            bEffect = true;
        }
        int n = 0;
        if (bEffect) {
            n = 3;
        }
        else {
            n = 5;
        }
        for (int i = 0; i < n; ++i) {
            ++this.sparkState[idx][i];
            if (this.sparkState[idx][i] >= 14) {
                this.sparkState[idx][i] = 0;
            }
            // The position is read before state 2 picks a new one, so a freshly picked spot is
            // first drawn on the next call.
            int cx = this.sparkX[idx][i];
            int cy = this.sparkY[idx][i];
            // Effect positions are stored relative to the box and are moved here. Other positions
            // were picked in screen coordinates.
            if (bEffect) {
                cx += bx;
                cy += by;
            }
            // State 2 picks a new random spot inside the box. States 3–10 draw shapes that get
            // larger in pairs of two ticks, and states 11–13 and 0–1 draw nothing.
            switch (this.sparkState[idx][i]) {
                case 2: {
                    if (bEffect) {
                        this.sparkX[idx][i] = (short)GameUtils.randomInRange(0, bw);
                        this.sparkY[idx][i] = (short)GameUtils.randomInRange(0, bh);
                        break;
                    }
                    this.sparkX[idx][i] = (short)GameUtils.randomInRange(bx, bx + bw);
                    this.sparkY[idx][i] = (short)GameUtils.randomInRange(by, by + bh);
                    break;
                }
                case 3:
                case 4: {
                    g.setColor(16776940);
                    g.fillRect(cx, cy, 2, 2);
                    break;
                }
                case 5:
                case 6: {
                    g.setColor(16776515);
                    g.fillRect(cx, cy - 2, 1, 5);
                    g.fillRect(cx - 2, cy, 5, 1);
                    break;
                }
                case 7:
                case 8: {
                    g.setColor(16760603);
                    g.fillRect(cx - 3, cy, 2, 1);
                    g.fillRect(cx + 2, cy, 2, 1);
                    g.fillRect(cx, cy - 3, 1, 2);
                    g.fillRect(cx, cy + 2, 1, 2);
                    break;
                }
                case 9:
                case 10: {
                    g.setColor(15637515);
                    g.fillRect(cx - 4, cy, 1, 1);
                    g.fillRect(cx + 3, cy, 1, 1);
                    g.fillRect(cx, cy - 4, 1, 1);
                    g.fillRect(cx, cy + 3, 1, 1);
                    break;
                }
            }
        }
    }

    public final void setHeld(final boolean on) {
        this.held = on;
    }

    public final boolean isHeld() {
        return this.held;
    }

    /**
     * True when the body is not raised for a mount (flag 0x80 clear), so a marker above it needs
     * no extra lift.
     */
    public final boolean isCompact() {
        return (this.flags & 0x80) == 0x0;
    }

    /**
     * True when there is something to paint: frames, boxes and images are all present. paint()
     * checks the same before it draws.
     */
    public final boolean isReady() {
        return this.frameData != null && this.tileData != null && this.images != null;
    }

    /**
     * The box {x, y, width, height} that the current frame covers around the origin, mirrored like
     * paint() when flag 0x10 is set. The origin is always inside it, so a part at (5, 5) sized 10
     * by 10 gives {0, 0, 15, 15}. Returns null when there is no current frame.
     */
    public final short[] getBounds() {
        if (this.frameData == null || this.tileData == null || this.frameIndex < 0 || this.frameIndex >= this.frameData.length) {
            return null;
        }
        final byte[] fd = this.frameData[this.frameIndex];
        if (fd == null) {
            return null;
        }
        final boolean flip = this.isFlipped();
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        int offset = 0;
        // Only complete 5-byte entries are read, so a trailing partial entry is ignored.
        while (offset + 4 < fd.length) {
            final byte contact = fd[offset++];
            final int li = fd[offset++] & 0xFF;
            final byte ox = fd[offset++];
            final byte oy = fd[offset++];
            final byte mode = fd[offset++];
            if (contact < 0 || contact >= this.tileData.length || this.tileData[contact] == null) {
                continue;
            }
            final byte[] bboxList = this.tileData[contact];
            int w = GameUtils.unsignedByte(bboxList[li + 3]);
            int h = GameUtils.unsignedByte(bboxList[li + 4]);
            // Modes 3 and 5 draw the region rotated, so width and height swap.
            if (mode == 3 || mode == 5) {
                final int t = w;
                w = h;
                h = t;
            }
            // Mirrored like paint: with flip set, a part at x 5 that is 10 wide covers -15 to -5.
            // The bounds then run from -15 and are 15 wide.
            final int dx = flip ? -ox - w : ox;
            x0 = Math.min(x0, dx);
            y0 = Math.min(y0, oy);
            x1 = Math.max(x1, dx + w);
            y1 = Math.max(y1, oy + h);
        }
        // Returns the left edge, the top edge, the width and the height, each cast to short.
        return new short[]{(short) x0, (short) y0, (short) (x1 - x0), (short) (y1 - y0)};
    }
}
