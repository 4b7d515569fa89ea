/*
 * Plays the game through Device from a fresh start, reaching a main-menu row by pressing DOWN and
 * FIRE and waiting for its node. Each test then checks the canvas's static state or the node the
 * flow lands on, and shuts the canvas down at the end.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** The main menu's options screen and help pages, with the keys. */
class MenusTest {

    /**
     * The same code as Device.RIGHT_SOFT_KEY.
     */
    private static final int BACK = -7;

    // a start, then the main menu's row
    private static void openFromTheMainMenu(int row, int node) throws Exception {
        // A new MonkeyApp is started for each test, but the in-memory record stores come from
        // Device's single setUp, so settings saved by one test are seen by the next.
        Device.startGame();
        Device.toTheMainMenu();
        for (int i = 0; i < row; i++) {
            Device.press(Device.DOWN);
        }
        Device.press(Device.FIRE);
        Device.waitFor(node);
    }

    @Test
    void optionsSwitchTheVibrationAndGoBackToTheMainMenu() throws Exception {
        // Row 2 leads to node 10, the options screen; row 3 leads to 13 and row 0 to 16.
        openFromTheMainMenu(2, 10);
        boolean vibration = GameCanvas.isVibrationOn();
        Device.press(Device.DOWN);
        Device.press(Device.FIRE);
        assertNotEquals(vibration, GameCanvas.isVibrationOn());
        Device.press(BACK);
        assertEquals(7, Device.waitFor(7));
        Device.canvas.shutdown();
    }

    @Test
    void helpTurnsItsPagesRoundBothWays() throws Exception {
        openFromTheMainMenu(3, 13);
        // helpPage is static on GameCanvas: RIGHT goes from 0 to 1, one LEFT returns to 0, and the
        // next LEFT wraps to the last page.
        assertEquals(0, GameCanvas.helpPage);
        Device.press(Device.RIGHT);
        assertEquals(1, GameCanvas.helpPage);
        Device.press(Device.LEFT);
        Device.press(Device.LEFT);
        assertEquals(Device.canvas.helpPageCount() - 1, GameCanvas.helpPage, "from the first page back to the last");
        Device.press(BACK);
        assertEquals(7, Device.waitFor(7));
        Device.canvas.shutdown();
    }

    @Test
    void resetAfterADeclinedNewCareerGoesBackToTheMainMenu() throws Exception {
        openFromTheMainMenu(0, 16);
        Device.press(BACK);
        Device.waitFor(7);
        Device.press(Device.FIRE);
        Device.waitFor(8);
        Device.press(Device.DOWN);
        Device.press(Device.FIRE);
        Device.waitFor(18);
        Device.press(Device.DOWN);
        Device.press(Device.FIRE);
        Device.waitFor(8);
        Device.press(BACK);
        Device.waitFor(7);
        Device.press(Device.DOWN);
        Device.press(Device.DOWN);
        Device.press(Device.FIRE);
        Device.waitFor(10);
        for (int i = 0; i < 3; i++) {
            Device.press(Device.DOWN);
        }
        Device.press(Device.FIRE);
        Device.waitFor(17);
        Device.press(Device.FIRE);
        // Waiting for 7 or 16 returns whichever is reached, so a jump to the career's node 16
        // fails the assertion at once instead of running into the timeout.
        assertEquals(7, Device.waitFor(7, 16), "the reset goes back to the main menu, not to the career's introduction");
        Device.canvas.shutdown();
    }
}
