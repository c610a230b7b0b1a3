package anim;

import game.GameText;
import game.GameWorld;
import game.HudRenderer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Fragment is one image part of a Sprite together with its source regions.
 */
public final class Fragment {
    /**
     * The arrays below run in parallel, one entry per region, all with the length of the read
     * count.
     */
    public  short[] frameIds = null;
    public Image            image = null;

    /** Source position of each region in the image */
    private short[] srcX, srcY;

    /** Size of each region, clipped to the image. */
    public short[] srcWidth, srcHeight;

    /** Part name, used to match parts between frames */
    public String kind = "";

    /** Name of the image currently used; searched by Sprite.findPartByName. */
    public String key = "";

    /**
     * Initializing method
     */
    private Fragment(String rootName) {
        kind = rootName;
        key = rootName;
    }

    /**
     * Loading the Fragment's image. If the key has an entry in the state table,
     * the image is created with the matching palette table, so the sprite's path
     * must be passed into the method !
     */
    private static Image loadImage(String key, byte[] data, String path) {
        // Given bytes win; otherwise a key found in GameWorld.stateTable loads a ".pl" based name
        // with a palette from GameWorld.pendingTable, and any other key loads "path + key + .png".
        try {
            Image img = null;

            if (data != null && data.length > 0) {
                img = Image.createImage(data, 0, data.length);
            } else {
                 String imgName = key + ".pl";

                String stateId = null;
                if ((stateId = (String)GameWorld.stateTable.get(key)) == null) {
                    img = Image.createImage(path + key + ".png");
                }
                else {
                    String imgPath = path;
                    String hairName = imgName;

                    boolean needFillZeroHairName = false;
                    if (hairName != null) {
                        // For head and body keys, the character after the first underscore becomes
                        // "0", so variants share one base image. Example: "head_3_1.pl" gives
                        // "head_0_1.png".
                        if ((hairName.startsWith("head")) || (hairName.startsWith("body"))) {
                            needFillZeroHairName = true;
                        }
                    }

                    if (needFillZeroHairName == true) {
                        // replace the character after the first "_" with "0" and the ".pl" extension with ".png"
                        int pos = hairName.indexOf("_");
                        if (pos >= 0) {
                            String pre = hairName.substring(0, pos+1);
                            String post = hairName.substring(pos+2, hairName.length()-3);

                            hairName = pre + "0" + post;

                            hairName = hairName + ".png";
                        }
                    } else {
                        // drop the extension and the two characters before it, then add ".png"
                        int extPos = hairName.indexOf(".");
                        if (extPos >= 0) {
                            hairName = hairName.substring(0, extPos-2);

                            hairName += ".png";
                        }
                    }

                    // get the full-path image name
                    imgPath += hairName;

                    byte[] tableBuffer = null;

                    // Find color table //
                    tableBuffer = (byte[])GameWorld.pendingTable.get(key);
                    img = HudRenderer.createPalettedImage(GameText.readResource(imgPath), tableBuffer);

                }
            }// end else img

            // Yields after each image decode so other threads can run during long loads.
            Thread.yield();
            return img;

        } catch (Exception exc) {
            GameText.log("load fragment error:" + path+key + ".png");
            return null;
        }
    }

    /**
     * Copy a Fragment according to the specified object
     * @param fragment the Fragment to copy
     * @return a new Fragment object
     */
    public final static Fragment copyFragment(Fragment fragment) {
        if (fragment == null) {
            return null;
        }

        Fragment theFragment = new Fragment(fragment.kind);
        theFragment.image = fragment.image;

        theFragment.srcX = fragment.srcX;
        theFragment.srcY = fragment.srcY;
        theFragment.srcWidth = fragment.srcWidth;
        theFragment.srcHeight = fragment.srcHeight;
        theFragment.frameIds = fragment.frameIds;
        theFragment.key = fragment.key;

        return theFragment;
    }

    /**
     * Works on a copy and leaves the given fragment unchanged. The data parameter is ignored and
     * the image is looked up or loaded by key.
     */
    public final static Fragment resolveImage(Fragment fragment, String newKey, byte[] data, String newPath) {
        fragment = copyFragment(fragment);

        String path = newPath;

        byte[] imgBuf = null;

        Fragment cached = null;
        String key = newKey;

        // An already loaded image with this key is reused, which saves reading and decoding it
        // again.
        if ((cached=Sprite.findFragment(key, path)) != null) {
            fragment.image = cached.image;
        } else {
            fragment.image = null;
            fragment.image = loadImage(key, imgBuf, path);
        }

        // If the image loading fails, clear the key
        if (fragment.image != null) {
            fragment.key = newKey;
        } else {
            fragment.key = "";
        }

        return fragment;
    }

    public final static Fragment withoutImage(Fragment template) {
        Fragment fragment = copyFragment(template);

        fragment.image = null;
        fragment.key = "";

        return fragment;
    }

    /**
     * Read the data from the serialized stream to the fragment object.
     * Since the image may be loaded with a palette, path is the sprite's path
     * instead of the fragment's.
     * @param input Input Stream
     * @param key Fragment name used to load the image
     */
    private final void readFromStream(DataInputStream input, String key, String path, byte[] data) {
        try {

            // Read the number of regions
            short count = GameText.toUnsigned(input.readByte());

            // With no regions no image is loaded and the arrays stay null.
            if (count <= 0) {
                return;
            }

            this.image = loadImage(key, data, path);

    // Without an image, regions are clipped to 24 by 24.
    short w = 24;
    short h = 24;

    if (this.image != null) {
        w = (short)this.image.getWidth();
        h = (short)this.image.getHeight();
    }
            frameIds = new short[count];

            srcX = new short[count];
            srcY = new short[count];
            srcWidth = new short[count];
            srcHeight = new short[count];

            // 5 bytes per region
            for( int i = 0; i < count; ++ i) {

                // Each value is an unsigned byte, so coordinates and sizes run 0..255 before
                // clipping.
                frameIds[i] = GameText.toUnsigned(input.readByte());

                srcX[i] = GameText.toUnsigned(input.readByte());
                srcY[i] = GameText.toUnsigned(input.readByte());
                srcWidth[i] = GameText.toUnsigned(input.readByte());
                srcHeight[i] = GameText.toUnsigned(input.readByte());

                if (srcX[i] < 0) {
                    srcX[i] = 0;
                }
                if (srcX[i] > w) {
                    srcX[i] = w;
                }
                if (srcY[i] < 0) {
                    srcY[i] = 0;
                }
                if (srcY[i] > h) {
                    srcY[i] = h;
                }

                // Sizes are clipped so the region stays inside the image. Example: with w 24, x 20
                // and width 10, the width becomes 4.
                if (srcX[i] + srcWidth[i] > w) {
                    srcWidth[i] = (short)(w - srcX[i]);
                }

                if (srcY[i] + srcHeight[i] > h) {
                    srcHeight[i] = (short)(h - srcY[i]);
                }
            }// for. p
        } catch( Exception exc ) {
            GameText.log( "Fragment.fromByte() error: " + exc );
        }
    }

    /**
     * Initialization method
     *
     * @param imgKey    - Name of the fragment and of its ".fr" file
     * @param key       - Name used to load the image
     * @param path - path
     * @param data      - image bytes, may be null
     * @param imgData   - fragment bytes, read from the ".fr" file if empty
     */
    private static Fragment createFragment(String imgKey, String key, String path, byte[] data, byte[] imgData, boolean keepLoaded ) {

        try {
            DataInputStream input = null;

            if( imgData != null && imgData.length > 0) {
                ByteArrayInputStream bis = new ByteArrayInputStream( imgData );
                input = new DataInputStream( bis );
            } else {
                String frName = imgKey + ".fr";
                
                String stateId = null;
                // A ".fr" name found in stateTable is read from pendingTable instead of from
                // resources.
                if ((stateId = (String)GameWorld.stateTable.get(frName)) == null) {

                    String frPath = path + frName;

                    InputStream dataStream = "".getClass().getResourceAsStream( frPath );

            if( dataStream == null ) {
                    GameText.log( "createFragment  file not found: " + frPath );
                return null;
            }

                    input = new DataInputStream( dataStream );

                }else {
                byte[] buffer = null;

                    if ((buffer = (byte[])GameWorld.pendingTable.get(frName)) != null)    {
                    ByteArrayInputStream bis = new ByteArrayInputStream( buffer );
                    input = new DataInputStream( bis );
            }
        } // else
            }

            // kind and key both start as the fragment name; readFromStream loads the image under
            // the key.
            Fragment fragment = new Fragment(imgKey);
            fragment.readFromStream( input, key, path, data );

            // If the ".fr" name is in stateTable but pendingTable has no buffer, input stays null.
            // readFromStream then logs the failure and this line throws, so the method returns
            // null.
            input.close();

            return fragment;
        } catch (Exception exc) {
            GameText.log( "Fragment() error: " + exc );
        }

        return null;
    }


    /**
     * Loading all attributes of a Fragment.
     * @param key: The matching name of the Fragment
     * @param path: The image path
     * @param data: The image data
     * @param imgData: The fragment data
     * @param keepLoaded: retention tag
     */
    public static Fragment loadFragment(String key, String path, byte[] data, byte[] imgData, boolean keepLoaded) {

        return createFragment(key, key, path, data, imgData, keepLoaded);

    }

    /**
     * Draw a region with the specified parameter
     * @param g graphics
     * @param index - the region to draw.
     * @param x, y -- draw to which point
     */
    public final void draw(Graphics g, int index, int x, int y, int flag) {

        // Read once into a local so a concurrent change to image cannot make it null between the
        // check and the draw.
        final Image img = image;
        if( img == null ) {
            return;
        }

        // The index is not checked; it must be below the region count read from the stream.
        HudRenderer.drawImageRegion(g, img, srcX[index], srcY[index], srcWidth[index], srcHeight[index], flag, x, y, Graphics.LEFT | Graphics.TOP);

    }

}
