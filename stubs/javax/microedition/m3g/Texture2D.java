// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

import java.util.ArrayList;

public class Texture2D extends Transformable {

    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_ADD = 224;
    public static final int FUNC_BLEND = 225;
    public static final int FUNC_DECAL = 226;
    public static final int FUNC_MODULATE = 227;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;
    public static final int WRAP_REPEAT = 241;

    private Image2D image;
    private int blending = FUNC_MODULATE;

    public Texture2D(Image2D image) {
        setImage(image);
    }

    /** The image's width and height must be powers of two. */
    public void setImage(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        // Only the power-of-two rule is checked here, with no upper bound. M3G also throws
        // IllegalArgumentException when the width or height exceeds the implementation's maximum
        // texture dimension, and this stub never does.
        if (Integer.bitCount(image.getWidth()) != 1 || Integer.bitCount(image.getHeight()) != 1) {
            throw new IllegalArgumentException("image size is not a power of two");
        }
        this.image = image;
    }

    public void setBlending(int func) {
        if (func < FUNC_ADD || func > FUNC_REPLACE) {
            throw new IllegalArgumentException("bad texture function " + func);
        }
        blending = func;
    }

    void addReferences(ArrayList<Object3D> refs) {
        refs.add(image);
    }
}
