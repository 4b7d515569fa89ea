package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;

/**
 * Draws a scaled M3G Sprite3D showing a one-pixel image, i.e. a solid colour
 * fill, through a parallel camera. Depth test and depth write are off and the
 * background clears neither colour nor depth.
 */
public final class BackgroundView {

    private World world;
    private Image2D image;
    private CompositingMode compositing;
    private int viewOffsetX, viewOffsetY;
    /**
     * Starts at 1x1 so that paint works before setSize is called, since Graphics3D.setViewport
     * rejects a width or height below 1.
     */
    private int viewWidth = 1, viewHeight = 1;
    /**
     * Reused buffer in R, G, B, A order, which is the byte layout of an Image2D.RGBA pixel.
     */
    private final byte[] colorBytes = new byte[4];

    /** Default constructor: creates a 1x1 RGBA image. */
    public BackgroundView() {
        this(new Image2D(Image2D.RGBA, 1, 1));
    }

    /** Simplified constructor with scale = 1. */
    private BackgroundView(Image2D image) {
        this(image, 1.0F);
    }

    /**
     * Full constructor: builds a world holding a parallel camera and a sprite
     * that shows the given image.
     */
    private BackgroundView(Image2D image, float scale) {
        // Compositing mode: no depth test/write
        Appearance appearance = new Appearance();
        this.compositing = new CompositingMode();
        this.compositing.setDepthTestEnable(false);
        this.compositing.setDepthWriteEnable(false);
        appearance.setCompositingMode(this.compositing);

        this.image = image;
        Sprite3D sprite = new Sprite3D(true, this.image, appearance);
        // A parallel camera with fovy 90 and aspect 1 sees a 90x90 unit area, so a 100x100 sprite
        // covers the whole viewport.
        sprite.setScale(100.0F, 100.0F, 1.0F);
        sprite.setAlphaFactor(1.0F);

        this.world = new World();

        // Parallel-projection camera
        Camera camera = new Camera();
        this.world.addChild(camera);
        this.world.setActiveCamera(camera);

        Background background = new Background();
        // Nothing is cleared, so whatever is already in the Graphics stays and the sprite is
        // composited over it using the mode set by setBlend.
        background.setColorClearEnable(false);
        background.setDepthClearEnable(false);
        this.world.setBackground(background);

        this.world.addChild(sprite);
        // The sprite lies at z = 0, inside the near -1 to far 1 range.
        camera.setParallel(90.0F, 1.0F, -1.0F, 1.0F);
    }

    /** Sets the sprite's pixel to the given ARGB color. */
    public final void setColor(int argb) {
        // The cast keeps the low 8 bits of each shift, so 0x80FF0000 becomes R=0xFF, G=0, B=0,
        // A=0x80.
        this.colorBytes[0] = (byte) (argb >> 16); // R
        this.colorBytes[1] = (byte) (argb >> 8);  // G
        this.colorBytes[2] = (byte) argb;          // B
        this.colorBytes[3] = (byte) (argb >> 24);  // A
        this.image.set(0, 0, 1, 1, this.colorBytes);
    }

    /** Sets the compositing blend mode (CompositingMode.ALPHA, REPLACE, etc.) */
    public final void setBlend(int mode) {
        this.compositing.setBlending(mode);
    }

    /** Sets the viewport dimensions used during render. */
    public final void setSize(int width, int height) {
        this.viewOffsetX = 0;
        this.viewOffsetY = 0;
        this.viewWidth   = width;
        this.viewHeight  = height;
    }

    /** Renders the background into the given LCDUI Graphics context. */
    public final void paint(Graphics g) {
        Graphics3D renderTarget = Graphics3D.getInstance();
        // Each bindTarget must be matched by releaseTarget before g is drawn on again or bound
        // once more.
        renderTarget.bindTarget(g);
        renderTarget.setViewport(viewOffsetX, viewOffsetY, viewWidth, viewHeight);
        renderTarget.render(this.world);
        renderTarget.releaseTarget();
    }
}
