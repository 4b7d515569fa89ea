package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void theGameStartsAtTheLanguageMenuAndGoesOnToTheMainMenu() throws Exception {
        Device.startGame();

        // A first start knows no language: the language menu, then the sound prompt
        Device.waitFor(0);
        // DOWN then FIRE picks the second language, index 1, whose string 0 is checked below.
        Device.press(Device.DOWN);
        Device.press(Device.FIRE);
        Device.waitFor(1);
        assertEquals(1, Device.canvas.getLanguage());
        assertEquals("Français", Renderer.getString(0, null).toString());
        Device.press(Device.DOWN);
        Device.press(Device.FIRE);
        // The logos and the loading screen take no keys and move on by themselves
        Device.waitFor(7);
        // The menu is checked by counting pure white pixels; the alpha byte is masked off.
        Image screen = Device.screen;
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        int lit = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == 0xffffff) {
                lit++;
            }
        }
        assertTrue(lit > 50, "the main menu shows its options");
        Device.canvas.shutdown();
    }
}
