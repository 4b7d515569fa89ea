package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's 2D sprites: frames cut out of the PNG sprite sheets, and the palette.
 *
 * /image.bin (51), big-endian: short spriteCount, then for each sprite id in turn
 * short sheet (the resource id of its PNG), short frameCount, and for each frame six
 * shorts x, y, width, height (its rectangle in the sheet), anchorX, anchorY (the point
 * of the frame that is placed at the drawing position).
 * /animdata.bin (1): short spriteCount, then for each sprite id the time each of its
 * frames is shown, in ms (at least 1); Emitter plays the frames at that pace.
 * /color.bin (40): short colourCount, then each colour as an int 0xRRGGBB.
 *
 * The sheets are loaded and freed by resource id as screens change. Drawing a sprite
 * whose sheet is not loaded draws nothing; its frame sizes are known all the same.
 */
public final class SpriteDraw {

    /**
     * Resource ids, turned into paths through ResourceIndex.resourcePaths and opened through the
     * ModelSource.
     */
    private static final int IMAGE_DATA = 51;
    private static final int FRAME_TIMES = 1;
    private static final int PALETTE = 40;

    // x, y, width, height, anchorX, anchorY
    private static final int FRAME_FIELDS = 6;

    private static short[] sheets;
    private static short[][] frames;
    private static short[] frameTimes;
    private static int[] colors;
    /**
     * One slot per resource id, so any sheet id read from /image.bin indexes it directly. A null
     * slot means that sheet is not loaded.
     */
    private static Image[] images = new Image[ResourceIndex.resourcePaths.length];

    private SpriteDraw() {
    }

    /**
     * A missing data file cannot be worked round, so it stops the game here instead of handing
     * back a null stream.
     */
    private static DataInputStream openData(ModelSource loader, int resourceId) {
        InputStream in = loader.open(resourceId);
        if (in == null) {
            throw new IllegalStateException("missing resource " + ResourceIndex.resourcePaths[resourceId]);
        }
        return new DataInputStream(in);
    }

    private static IllegalStateException badData(int resourceId, IOException e) {
        return new IllegalStateException("cannot read " + ResourceIndex.resourcePaths[resourceId] + ": " + e);
    }

    /** Reads the sprites' frames (/image.bin) and their frame times (/animdata.bin). */
    public static void loadImages(ModelSource loader) {
        DataInputStream data = openData(loader, IMAGE_DATA);
        try {
            // Counts are signed big-endian shorts, so at most 32767 sprites.
            int count = data.readShort();
            short[] spriteSheets = new short[count];
            short[][] spriteFrames = new short[count][];
            for (int sprite = 0; sprite < count; sprite++) {
                spriteSheets[sprite] = data.readShort();
                // Six shorts per frame: a sprite with 3 frames reads 18 shorts.
                short[] rects = new short[data.readShort() * FRAME_FIELDS];
                for (int k = 0; k < rects.length; k++) {
                    rects[k] = data.readShort();
                }
                spriteFrames[sprite] = rects;
            }
            data.close();
            // The tables are replaced only after the whole file has been read, so a read error
            // leaves the earlier tables as they were.
            sheets = spriteSheets;
            frames = spriteFrames;
        } catch (IOException e) {
            throw badData(IMAGE_DATA, e);
        }
        data = openData(loader, FRAME_TIMES);
        try {
            short[] times = new short[data.readShort()];
            for (int sprite = 0; sprite < times.length; sprite++) {
                times[sprite] = data.readShort();
                // A time of 0 or less is refused here, so every time Emitter is given is at least
                // 1 ms.
                if (times[sprite] < 1) {
                    throw new IOException("sprite " + sprite + ": frame time " + times[sprite]);
                }
            }
            data.close();
            frameTimes = times;
        } catch (IOException e) {
            throw badData(FRAME_TIMES, e);
        }
    }

    /** Reads the palette (/color.bin). */
    public static void loadPalette(ModelSource loader) {
        DataInputStream data = openData(loader, PALETTE);
        try {
            // One int per colour, 0xRRGGBB.
            int[] palette = new int[data.readShort()];
            for (int k = 0; k < palette.length; k++) {
                palette[k] = data.readInt();
            }
            data.close();
            colors = palette;
        } catch (IOException e) {
            throw badData(PALETTE, e);
        }
    }

    /**
     * Loads the PNG sprite sheet with this resource id, if it is not in yet. Returns true
     * once it is in; false when memory ran out, so the caller frees memory and tries again.
     */
    public static boolean loadImage(ModelSource loader, int imageResourceId) {
        // A sheet that is already in is not decoded a second time.
        if (images[imageResourceId] != null) {
            return true;
        }
        InputStream in = loader.open(imageResourceId);
        if (in == null) {
            throw new IllegalStateException("missing image " + ResourceIndex.resourcePaths[imageResourceId]);
        }
        try {
            // On OutOfMemoryError the slot stays null, so a later call tries the decode again.
            images[imageResourceId] = Image.createImage(in);
        } catch (OutOfMemoryError e) {
            return false;
        } catch (IOException e) {
            throw badData(imageResourceId, e);
        } finally {
            // An error on close is ignored; the image, if it was made, is kept.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        return true;
    }

    /** Lets go of the sprite sheet with this resource id; its sprites draw nothing until it is loaded again. */
    public static void freeImage(int imageResourceId) {
        images[imageResourceId] = null;
    }

    /**
     * Draws a frame of a sprite with the frame's anchor at (x, y). Nothing is drawn when the
     * sprite's sheet is not loaded, or for a negative sprite or a frame the sprite does not
     * have: the callers pass -1 for "no icon" (GameCanvas.typeImage, getEventCategory).
     */
    public static void draw(Graphics g, int sprite, int frame, int x, int y) {
        // loadImages must have run before this. The frame count comes from the tables, so this
        // check holds whether or not the sheet is loaded.
        if (sprite < 0 || frame < 0 || frame >= getFrameCount(sprite)) {
            return;
        }
        // sheets holds the resource id of the sprite's PNG, which is also its index into images.
        Image image = images[sheets[sprite]];
        if (image == null) {
            return;
        }
        short[] f = frames[sprite];
        // The frame's six fields start at frame * 6: frame 2 starts at 12.
        int k = frame * FRAME_FIELDS;
        // The anchor is subtracted: a frame anchored at (8, 16) and drawn at (100, 50) has its
        // top-left corner at (92, 34).
        g.drawRegion(image, f[k], f[k + 1], f[k + 2], f[k + 3], Sprite.TRANS_NONE,
                x - f[k + 4], y - f[k + 5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sizes come from /image.bin, so they are known while the sheet is not loaded.
     */
    public static int getWidth(int sprite, int frame) {
        return frames[sprite][frame * FRAME_FIELDS + 2];
    }

    public static int getHeight(int sprite, int frame) {
        return frames[sprite][frame * FRAME_FIELDS + 3];
    }

    public static int getFrameCount(int sprite) {
        return frames[sprite].length / FRAME_FIELDS;
    }

    /** How long each frame of the sprite is shown when it is played, in ms. */
    public static int getFrameTime(int sprite) {
        return frameTimes[sprite];
    }

    /** Sets the drawing colour to a palette colour. */
    public static void setColor(Graphics g, int colorIndex) {
        // colorIndex must be below the palette's colour count.
        g.setColor(colors[colorIndex]);
    }
}
