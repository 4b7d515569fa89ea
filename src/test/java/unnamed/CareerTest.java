package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A new career: its introduction, the map, the first region's car, onto its race and round it; the
 * stars it won on the map, and the results' line on the region it opened.
 */
class CareerTest {

    // from the start through a new career's introduction onto its map
    static void toTheMapOfANewCareer() throws Exception {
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
    }

    @Test
    void aNewCareerGoesFromTheMapToTheFirstRegionsRaceAndOn() throws Exception {
        toTheMapOfANewCareer();
        assertEquals(0, Device.canvas.getEventIndex(), "the map starts at the first region");
        Device.waitFor(25);
        Device.press(Device.FIRE);
        Device.waitFor(22);
        Device.press(Device.FIRE);
        Device.waitFor(28);
        assertTrue(Device.canvas.getScreen() instanceof LevelScene);
        assertTrue(Device.canvas.isCareerMode());
        assertEquals(0, LevelScene.mode, "the first region's race is a race");
        RaceTest.pastTheLoadingScreen();
        // after the region's intro the race starts on the grid
        Device.waitFor(32);
        LevelScene race = (LevelScene) Device.canvas.getScreen();
        Car player = race.getCurrentActor();
        // Track positions are 16.16, so 6 << 16 (393216) is six track units.
        assertTrue(player.getTrackPosition() < 6 << 16, "the player starts on the grid");
        assertTrue(RaceTest.driveToTheEnd(player), "the player crosses the line first");
        Device.waitFor(40);
        int stars = race.getOutcome();
        assertEquals(3, stars, "a won race gives three stars");
        // the win opens the next region: the results name the first region not won
        assertEquals(stars, GameCanvas.getResult(0));
        assertTrue(Device.canvas.isAvailable(1), "the win opens the second region");
        assertEquals("Region open:", race.createEntity(56).toString());
        assertEquals("Death Valley", race.createEntity(54).toString());
        // back on the map (past the new region's notice), the first region shows the stars won
        for (long end = System.currentTimeMillis() + 120000; Device.node() != 25; ) {
            assertTrue(System.currentTimeMillis() < end, "back on the map");
            Device.press(Device.FIRE);
        }
        Device.waitFor(15);
        Device.press(Device.FIRE);
        Device.waitFor(25);
        // Pressing left at the first region keeps it selected.
        Device.press(Device.LEFT);
        assertEquals(0, Device.canvas.getEventIndex());
        assertEquals(" : " + stars + "/9", Device.canvas.getScreen().createEntity(46).toString());
        // and the career's rank: 100 less the stars won
        assertEquals(" :" + (100 - stars), Device.canvas.getScreen().createEntity(57).toString());
        Device.canvas.shutdown();
    }
}
