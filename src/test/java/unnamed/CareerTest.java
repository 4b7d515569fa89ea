package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A new career: its introduction, the map, the first region's car, and onto its race. */
class CareerTest {

    @Test
    void aNewCareerGoesFromTheMapToTheFirstRegionsRace() throws Exception {
        Device.startGame();
        Device.toTheMainMenu();
        Device.press(Device.FIRE);
        Device.waitFor(16);
        Device.press(Device.FIRE);
        // the introduction's script shows its message until it is confirmed
        for (long end = System.currentTimeMillis() + 60000; Device.node() != 25; ) {
            assertTrue(System.currentTimeMillis() < end, "the map comes after the introduction");
            Device.press(Device.FIRE);
        }
        assertEquals(0, Device.canvas.getEventIndex(), "the map starts at the first region");
        Device.waitFor(25);
        Device.press(Device.FIRE);
        Device.waitFor(22);
        Device.press(Device.FIRE);
        Device.waitFor(28);
        assertTrue(Device.canvas.getScreen() instanceof LevelScene);
        assertTrue(Device.canvas.isCareerMode());
        assertEquals(0, LevelScene.mode, "the first region's race is a race");
        Device.canvas.shutdown();
    }
}
