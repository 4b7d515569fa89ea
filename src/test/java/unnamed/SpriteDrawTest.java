/*
 * Checks SpriteDraw's frame tables against the loaded sheets by drawing into Recorder, which
 * counts drawRegion calls, keeps the last source region and target point, and fails the test if a
 * region leaves its image. Each test first runs load(), which sets up Device and loads the images
 * and the palette from ModelSource. The first test covers sizes, drawing only while a sheet is
 * loaded, skipped bad frames and one palette colour. The second follows an Emitter's frame clock
 * in its one-shot and repeating modes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class SpriteDrawTest {

    // The sprite sheets of GameCanvas.imageGroups
    private static final int[] SHEETS = {41, 48, 49, 50, 95, 96};

    /** Keeps the last region drawn and the colour set, and checks each region lies inside its image. */
    private static final class Recorder extends Graphics {
        int drawn;
        /**
         * Holds the last region as srcX, srcY, width, height, x, y; the tests read slots 0 to 5
         * from it.
         */
        int[] region;
        int color = -1;

        public void drawRegion(Image src, int srcX, int srcY, int width, int height, int transform,
                int x, int y, int anchor) {
            assertTrue(srcX >= 0 && srcY >= 0 && width > 0 && height > 0
                    && srcX + width <= src.getWidth() && srcY + height <= src.getHeight());
            this.drawn++;
            this.region = new int[] {srcX, srcY, width, height, x, y};
        }

        public void setColor(int rgb) {
            this.color = rgb;
        }
    }

    private static ModelSource load() throws Exception {
        Device.setUp();
        ModelSource loader = new ModelSource();
        SpriteDraw.loadImages(loader);
        SpriteDraw.loadPalette(loader);
        return loader;
    }

    @Test
    void framesMeasureAndDrawFromTheirSheetOnceItIsLoaded() throws Exception {
        ModelSource loader = load();
        Recorder g = new Recorder();
        // Sheet 95, which holds sprite 26, is freed so that the first draw finds it unloaded.
        SpriteDraw.freeImage(95);
        assertEquals(7, SpriteDraw.getFrameCount(26));
        int width = SpriteDraw.getWidth(26, 3);
        int height = SpriteDraw.getHeight(26, 3);
        assertTrue(width > 0 && height > 0);
        SpriteDraw.draw(g, 26, 3, 100, 80);
        // Sizes came from the tables while the sheet was out, but drawing needs the image: nothing
        // is drawn and nothing throws.
        assertEquals(0, g.drawn);
        assertTrue(SpriteDraw.loadImage(loader, 95));
        SpriteDraw.draw(g, 26, 3, 100, 80);
        assertEquals(1, g.drawn);
        // stage icons are centred on the point: GameScene's touch test takes the box round it
        assertEquals(width, g.region[2]);
        assertEquals(height, g.region[3]);
        // For example, a 20 by 16 frame at (100, 80) is placed from (90, 72).
        assertEquals(100 - width / 2, g.region[4]);
        assertEquals(80 - height / 2, g.region[5]);
        SpriteDraw.draw(g, 48, -1, 0, 0);
        SpriteDraw.draw(g, 26, 7, 0, 0);
        // A negative frame and frame 7, one past sprite 26's last frame, are both skipped.
        assertEquals(1, g.drawn);
        SpriteDraw.freeImage(95);
        SpriteDraw.draw(g, 26, 3, 100, 80);
        assertEquals(1, g.drawn);

        for (int k = 0; k < SHEETS.length; k++) {
            assertTrue(SpriteDraw.loadImage(loader, SHEETS[k]));
        }
        // With all six sheets loaded, every frame of sprites 0 to 100 must draw once at its
        // measured size.
        for (int sprite = 0; sprite <= 100; sprite++) {
            for (int frame = 0; frame < SpriteDraw.getFrameCount(sprite); frame++) {
                int before = g.drawn;
                SpriteDraw.draw(g, sprite, frame, 0, 0);
                assertEquals(before + 1, g.drawn);
                assertEquals(SpriteDraw.getWidth(sprite, frame), g.region[2]);
                assertEquals(SpriteDraw.getHeight(sprite, frame), g.region[3]);
            }
        }
        SpriteDraw.setColor(g, 57);
        assertEquals(0x000000, g.color);
    }

    @Test
    void anEmitterPlaysOnceInMode0AndRepeatsInMode4() throws Exception {
        ModelSource loader = load();
        assertTrue(SpriteDraw.loadImage(loader, 95));
        Recorder g = new Recorder();
        Emitter emitter = new Emitter();
        assertFalse(emitter.isActive());

        int time = SpriteDraw.getFrameTime(14);
        int count = SpriteDraw.getFrameCount(14);
        emitter.start(14, 0);
        assertTrue(emitter.isActive());
        // With frame time t and c frames, t*c - 1 leaves the one-shot run on its last frame; one
        // more tick ends it.
        emitter.update(time * count - 1);
        assertTrue(emitter.isActive());
        emitter.paint(g, 10, 10);
        int[] last = g.region;
        SpriteDraw.draw(g, 14, count - 1, 10, 10);
        assertEquals(2, g.drawn);
        assertEquals(last[0], g.region[0]);
        assertEquals(last[1], g.region[1]);
        emitter.update(1);
        assertFalse(emitter.isActive());
        emitter.paint(g, 10, 10);
        assertEquals(2, g.drawn);

        time = SpriteDraw.getFrameTime(67);
        count = SpriteDraw.getFrameCount(67);
        emitter.start(67, 4);
        // count*5 + 1 frame times is five full loops and one frame, so the repeating emitter still
        // runs and shows frame 1.
        for (int k = 0; k < count * 5 + 1; k++) {
            emitter.update(time);
        }
        assertTrue(emitter.isActive());
        emitter.paint(g, 0, 0);
        int[] painted = g.region;
        SpriteDraw.draw(g, 67, 1, 0, 0);
        assertEquals(painted[0], g.region[0]);
        assertEquals(painted[1], g.region[1]);

        emitter.start(-1, 0);
        assertFalse(emitter.isActive());
    }
}
