package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

import com.ea.nfs10.MonkeyApp;

class StartTest {

    private static final int FIRE = -5;
    private static final int DOWN = -2;

    private static GameCanvas canvas;
    private static Image screen;

    // Paints frames (the game loop waits for each paint) until the flow reaches the node
    private static void waitFor(int node) throws InterruptedException {
        Graphics g = screen.getGraphics();
        for (int frame = 0; frame < 3000 && (canvas.getScreen() == null || canvas.getScreen().tree.cursor != node); frame++) {
            canvas.paint(g);
            Thread.sleep(5);
        }
        assertEquals(node, canvas.getScreen().tree.cursor);
        for (int frame = 0; frame < 200 && canvas.getScreen().tree.isBusy(); frame++) {
            canvas.paint(g);
            Thread.sleep(5);
        }
    }

    private static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.paint(screen.getGraphics());
        Thread.sleep(50);
        canvas.keyReleased(key);
    }

    @Test
    void theGameStartsAtTheLanguageMenuAndGoesOnToTheMainMenu() throws Exception {
        Device.setUp();
        MonkeyApp app = new MonkeyApp();
        Method startApp = MonkeyApp.class.getDeclaredMethod("startApp");
        startApp.setAccessible(true);
        startApp.invoke(app);
        canvas = GameCanvas.getInstance();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());

        // A first start knows no language: the language menu, then the sound prompt
        waitFor(0);
        press(DOWN);
        press(FIRE);
        waitFor(1);
        assertEquals(1, canvas.getLanguage());
        assertEquals("Français", Renderer.getString(0, null).toString());
        press(DOWN);
        press(FIRE);
        // The logos and the loading screen take no keys and move on by themselves
        waitFor(7);
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int lit = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 0xffffff) {
                lit++;
            }
        }
        assertTrue(lit > 50, "the main menu shows its options");
        canvas.shutdown();
    }
}
