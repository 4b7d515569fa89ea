package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the frames of a SpriteDraw sprite, each shown for the sprite's frame time
 * (/animdata.bin): once (mode 0: it then stops, and the caller draws the last frame
 * itself if it wants it kept), or over and over (mode 4) until it is started again.
 */
public final class Emitter {

    /**
     * Only these two modes are accepted; start throws on any other value.
     */
    private static final int ONCE = 0;
    private static final int REPEAT = 4;

    private int sprite;
    private boolean repeat;
    private int frame;
    private int elapsed;
    private boolean active;

    /** Plays the sprite from its first frame; a negative sprite (no image) plays nothing. */
    public final void start(int sprite, int mode) {
        if (mode != ONCE && mode != REPEAT) {
            throw new IllegalArgumentException("mode " + mode);
        }
        this.sprite = sprite;
        this.repeat = mode == REPEAT;
        this.frame = 0;
        this.elapsed = 0;
        // A sprite with no frames never plays, so update never computes a remainder by a count of
        // zero.
        this.active = sprite >= 0 && SpriteDraw.getFrameCount(sprite) > 0;
    }

    /** True while the frames play: always after a start in mode 4, until the last frame ends in mode 0. */
    public final boolean isActive() {
        return this.active;
    }

    /** Moves the play on by ms milliseconds. */
    public final void update(int ms) {
        if (!this.active) {
            return;
        }
        int frameTime = SpriteDraw.getFrameTime(this.sprite);
        int count = SpriteDraw.getFrameCount(this.sprite);
        this.elapsed += ms;
        // Whole frame times passed move the frame on, and the rest carries over. Example: frame 2,
        // elapsed 30, ms 100, frame time 50 gives frame 4 with 30 left.
        int next = this.frame + this.elapsed / frameTime;
        this.elapsed %= frameTime;
        if (next >= count) {
            if (this.repeat) {
                next %= count;
            } else {
                // Mode 0 stops on the last frame but goes inactive, so paint draws nothing from
                // then on.
                next = count - 1;
                this.active = false;
            }
        }
        this.frame = next;
    }

    /** Draws the frame being shown with its anchor at (x, y); nothing once the play has ended. */
    public final void paint(Graphics g, int x, int y) {
        if (this.active) {
            SpriteDraw.draw(g, this.sprite, this.frame, x, y);
        }
    }
}
