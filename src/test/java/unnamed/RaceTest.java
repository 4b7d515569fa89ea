package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * A quick race through the MIDlet: from the main menu onto the track, round its lap with the
 * steering keys, to the finish and the results (or, if a crash wrecks the car, the retry prompt).
 */
class RaceTest {

    // from the start to the first frame of the race (node 32), the quick race's first event
    private static Car startQuickRace() throws Exception {
        Device.startGame();
        Device.waitFor(0);
        Device.press(Device.FIRE);
        Device.waitFor(1);
        Device.press(Device.DOWN);
        Device.press(Device.FIRE);
        Device.waitFor(7);
        Device.press(Device.DOWN);
        Device.press(Device.FIRE);
        Device.waitFor(11);
        Device.press(Device.FIRE);
        Device.waitFor(28);
        // the loading screen takes its key once the track is loaded
        for (long end = System.currentTimeMillis() + 60000; Device.node() == 28; ) {
            assertTrue(System.currentTimeMillis() < end, "the track loads within a minute");
            Device.press(Device.FIRE);
        }
        Device.waitFor(32);
        return ((LevelScene) Device.canvas.getScreen()).getCurrentActor();
    }

    @Test
    void aQuickRaceIsDrivenRoundItsLapToTheResults() throws Exception {
        Car player = startQuickRace();
        int start = player.getTrackPosition();
        int held = 0;
        for (long end = System.currentTimeMillis() + 120000; Device.node() == 32; ) {
            assertTrue(System.currentTimeMillis() < end, "the race ends within two minutes");
            // steer back to the middle of the road, ahead of where the car is heading
            LevelScene scene = (LevelScene) Device.canvas.getScreen();
            long heading = player.getLateralPosition() + (long) scene.anchorY * 52428 / Math.max(1, scene.anchorZ);
            int key = heading > 13107 ? Device.LEFT : heading < -13107 ? Device.RIGHT : 0;
            if (key != held) {
                if (held != 0) {
                    Device.canvas.keyReleased(held);
                    Device.frame();
                }
                if (key != 0) {
                    Device.canvas.keyPressed(key);
                }
                held = key;
            }
            Device.frame();
        }
        // unless a crash on the way wrecked the car (the event failed), it finished its lap
        if (!player.isWrecked()) {
            assertEquals(1, player.lapsCompleted(), "the race ends at the line after its lap");
            assertTrue(player.hasFinished());
            assertTrue(player.totalTime() > 5000, "a lap of the track takes its time");
            assertTrue(player.getTrackPosition() < start + (40 << 16), "back round at the start");
        }
        // the results, then on to the menu with a medal, else to the retry prompt
        Device.waitFor(38);
        boolean medal = ((LevelScene) Device.canvas.getScreen()).getOutcome() > 0;
        Device.press(Device.FIRE);
        assertEquals(medal ? 11 : 47, Device.waitFor(11, 47));
        Device.canvas.shutdown();
    }
}
