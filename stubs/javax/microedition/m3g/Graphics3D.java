// Stands in for the phone's JSR-184 (M3G) implementation: state only; it draws nothing but the background's clear colour.
package javax.microedition.m3g;

/** Keeps the bound target, viewport and camera; renders nothing, clears the viewport with a Background. */
public class Graphics3D {

    public static final int ANTIALIAS = 2;
    public static final int DITHER = 4;
    public static final int TRUE_COLOR = 8;
    public static final int OVERWRITE = 16;

    private static Graphics3D instance;

    private Object target;
    private int viewportX;
    private int viewportY;
    private int viewportWidth;
    private int viewportHeight;
    private Camera camera;
    private Transform cameraTransform = new Transform();

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** Takes a javax.microedition.lcdui.Graphics or a mutable Image2D. */
    public synchronized void bindTarget(Object target) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (!(target instanceof javax.microedition.lcdui.Graphics)
                && !(target instanceof Image2D && ((Image2D) target).isMutable())) {
            throw new IllegalArgumentException("not a Graphics or a mutable Image2D");
        }
        this.target = target;
    }

    /** Forgets the target; does nothing when none is bound. */
    public synchronized void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("viewport width or height <= 0");
        }
        viewportX = x;
        viewportY = y;
        viewportWidth = width;
        viewportHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        if (transform == null) {
            cameraTransform.setIdentity();
        } else {
            cameraTransform.set(transform);
        }
    }

    /** Fills the viewport with the background's colour, if its colour clear is on. */
    public void clear(Background background) {
        checkTarget();
        clearColor(background);
    }

    /** Clears the viewport with the world's background (see clear); draws nothing else. */
    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        checkTarget();
        if (world.activeCamera == null) {
            throw new IllegalStateException("the world has no active camera");
        }
        clearColor(world.background);
    }

    private void clearColor(Background background) {
        // A null background clears nothing here, and depth clear is ignored; M3G clears a null
        // background's viewport to transparent black.
        if (background != null && background.colorClear && target instanceof javax.microedition.lcdui.Graphics) {
            javax.microedition.lcdui.Graphics g = (javax.microedition.lcdui.Graphics) target;
            g.setColor(background.color & 0xffffff);
            g.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
        }
    }

    private void checkTarget() {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
    }
}
