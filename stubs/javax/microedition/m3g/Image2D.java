// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

/** Format and size only: no pixels are kept. */
public class Image2D extends Object3D {

    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private int format;
    private int width;
    private int height;
    private boolean mutable;

    /** A mutable image. */
    public Image2D(int format, int width, int height) {
        this(format, width, height, true);
    }

    /** An immutable image the size of the given javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (!(image instanceof javax.microedition.lcdui.Image)) {
            throw new IllegalArgumentException("not an lcdui Image");
        }
        javax.microedition.lcdui.Image source = (javax.microedition.lcdui.Image) image;
        init(format, source.getWidth(), source.getHeight(), false);
    }

    Image2D(int format, int width, int height, boolean mutable) {
        init(format, width, height, mutable);
    }

    private void init(int format, int width, int height, boolean mutable) {
        if (format < ALPHA || format > RGBA || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("bad format or size");
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.mutable = mutable;
    }

    /** Bytes per pixel of a format. */
    static int bytesPerPixel(int format) {
        return format == RGBA ? 4 : format == RGB ? 3 : format == LUMINANCE_ALPHA ? 2 : 1;
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMutable() {
        return mutable;
    }

    /** Checks the arguments; the pixels are not kept. */
    public void set(int x, int y, int width, int height, byte[] image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (!mutable) {
            throw new IllegalStateException("immutable image");
        }
        if (x < 0 || y < 0 || width <= 0 || height <= 0 || x + width > this.width || y + height > this.height
                || image.length < width * height * bytesPerPixel(format)) {
            throw new IllegalArgumentException("bad region or image too short");
        }
    }
}
