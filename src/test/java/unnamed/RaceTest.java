package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * Quick races through the MIDlet: from the main menu onto the track, round its lap with the
 * steering keys, to the finish and the results (or, if a crash wrecks the car, the retry prompt).
 */
class RaceTest {

    // from the start to the first frame of the race (node 32): keys pick the quick race's event; an
    // event record (not -1) stands for the menu's first event (the menu never offers a rampage)
    private static Car startQuickRace(int event, int... keys) throws Exception {
        Device.startGame();
        Device.toTheMainMenu();
        Device.press(Device.DOWN);
        Device.press(Device.FIRE);
        Device.waitFor(11);
        for (int key : keys) {
            Device.press(key);
        }
        // The quick race menu's first offered event is swapped for the one asked for, and put back
        // once the track is loading.
        byte[] offered = ((byte[][]) field(GameCanvas.class, "tierTypes").get(Device.canvas))[0];
        byte first = offered[0];
        offered[0] = event == -1 ? first : (byte) event;
        Device.press(Device.FIRE);
        Device.waitFor(28);
        offered[0] = first;
        pastTheLoadingScreen();
        Device.waitFor(32);
        // The player's car.
        return ((LevelScene) Device.canvas.getScreen()).getCurrentActor();
    }

    // the loading screen takes its key once the track is loaded
    static void pastTheLoadingScreen() throws Exception {
        // Each FIRE press plays frames too, so the load moves on between tries.
        for (long end = System.currentTimeMillis() + 60000; Device.node() == 28; ) {
            assertTrue(System.currentTimeMillis() < end, "the track loads within a minute");
            Device.press(Device.FIRE);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // steers back to the middle of the road (in a rampage, into the nearest police car ahead), ahead
    // of where the car is heading, until the race ends; tells whether the player crossed the line
    // before every rival
    static boolean driveToTheEnd(Car player) throws Exception {
        // The key held down, 0 for none.
        int held = 0;
        boolean first = false;
        Field rivals = field(LevelScene.class, "finishOrder");
        Field actors = field(LevelScene.class, "actors");
        for (long end = System.currentTimeMillis() + 120000; Device.node() == 32; ) {
            assertTrue(System.currentTimeMillis() < end, "the race ends within two minutes");
            LevelScene scene = (LevelScene) Device.canvas.getScreen();
            // Worked out only until the player finishes, so it keeps the standings from the last
            // frame before the player's finish.
            if (!player.hasFinished() && rivals.get(scene) != null) {
                first = true;
                for (Car rival : (Car[]) rivals.get(scene)) {
                    // The player is in finishOrder as well and is skipped.
                    first &= rival == player || !rival.hasFinished();
                }
            }
            // A long, so steerTarget × 52428 cannot overflow; 52428 is 0.8 in 16.16, and the max
            // keeps a zero range from dividing by zero.
            long heading = player.getLateralPosition() + (long) scene.steerTarget * 52428 / Math.max(1, scene.steerRange);
            int aim = 0;
            // Police count only up to 25 units ahead and no more than one unit behind.
            int nearest = 25 << 16;
            for (Car police : (Car[]) actors.get(scene)) {
                if (LevelScene.mode == 7 && police.isActive() && police.type == 4 && !police.isWrecked()
                        && police.getRelativeDistance() > -65536 && police.getRelativeDistance() < nearest) {
                    nearest = police.getRelativeDistance();
                    // The aim is clamped to ±90000, about ±1.37 units off the middle.
                    aim = Math.max(-90000, Math.min(90000, police.getLateralPosition()));
                }
            }
            // A dead band of 13107 (0.2 units) each side of the aim, so small drift holds no key.
            int key = heading > aim + 13107 ? Device.LEFT : heading < aim - 13107 ? Device.RIGHT : 0;
            if (key != held) {
                // The old key is released, with a frame to see it, before the new one goes down.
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
        // True only if the player finished and no rival was ahead at the line.
        return first && player.hasFinished();
    }

    // the results show the outcome (3 the gold, 0 none), then lead to the menu (11) or the retry prompt (47)
    private static void resultsThen(int outcome, int next) throws Exception {
        Device.waitFor(38);
        assertEquals(outcome, ((LevelScene) Device.canvas.getScreen()).getOutcome());
        Device.press(Device.FIRE);
        // 11 is the menu, 47 the retry prompt.
        assertEquals(next, Device.waitFor(11, 47));
        Device.canvas.shutdown();
    }

    @Test
    void aQuickRaceIsDrivenRoundItsLapToTheResults() throws Exception {
        Car player = startQuickRace(-1);
        assertEquals(0, LevelScene.mode);
        int start = player.getTrackPosition();
        boolean first = driveToTheEnd(player);
        // unless a crash on the way wrecked the car (the event failed), it finished its lap
        if (!player.isWrecked()) {
            assertEquals(1, player.lapsCompleted(), "the race ends at the line after its lap");
            assertTrue(player.hasFinished());
            assertTrue(player.totalTime() > 5000, "a lap of the track takes its time");
            // 40 << 16 is 40 units of track.
            assertTrue(player.getTrackPosition() < start + (40 << 16), "back round at the start");
        }
        // the results, then on to the menu with a medal, else to the retry prompt
        Device.waitFor(38);
        int outcome = ((LevelScene) Device.canvas.getScreen()).getOutcome();
        if (first) {
            assertEquals(0, player.getRank(), "the player who crossed the line first leads the ranking");
            assertEquals(3, outcome, "and wins the gold");
        }
        // Any outcome above 0 is a medal.
        boolean medal = outcome > 0;
        Device.press(Device.FIRE);
        assertEquals(medal ? 11 : 47, Device.waitFor(11, 47));
        Device.canvas.shutdown();
    }

    // picks an option of the menu on screen by its index, then waits for the node it leads to
    private static void choose(int option, int node) throws Exception {
        ActionTree tree = Device.canvas.getScreen().tree;
        // One row at a time towards the option, up or down.
        while (tree.getIndex(tree.currentOptionGroup()) != option) {
            Device.press(tree.getIndex(tree.currentOptionGroup()) < option ? Device.DOWN : Device.UP);
        }
        Device.press(Device.FIRE);
        Device.waitFor(node);
    }

    @Test
    void theRightSoftKeyPausesTheRaceAndThePauseMenuDoesWhatItSays() throws Exception {
        startQuickRace(-1);
        // 50 frames, so the race is under way before it is paused.
        for (int frame = 0; frame < 50; frame++) {
            Device.frame();
        }
        Device.press(Device.RIGHT_SOFT_KEY);
        assertEquals(43, Device.waitFor(43), "the key under \"Pause\" opens the pause menu");
        choose(0, 32);
        // options and help open from the pause menu, and go back to it
        Device.press(Device.RIGHT_SOFT_KEY);
        Device.waitFor(43);
        choose(2, 44);
        Device.press(Device.RIGHT_SOFT_KEY);
        Device.waitFor(43);
        choose(3, 45);
        Device.press(Device.RIGHT_SOFT_KEY);
        Device.waitFor(43);
        // restart asks, then the race starts again from the grid
        Car player = ((LevelScene) Device.canvas.getScreen()).getCurrentActor();
        int raced = player.getScore();
        choose(1, 46);
        Device.press(Device.FIRE);
        Device.waitFor(32);
        player = ((LevelScene) Device.canvas.getScreen()).getCurrentActor();
        // Restarted from the grid, the player's score is back below the one before the restart.
        assertTrue(player.getScore() < raced, "the race time starts again");
        // quit asks, then goes back to the quick race's menu
        Device.press(Device.RIGHT_SOFT_KEY);
        Device.waitFor(43);
        choose(4, 48);
        Device.press(Device.FIRE);
        Device.waitFor(11);
        Device.canvas.shutdown();
    }

    @Test
    void theSpeedTrapsOfASpeedTrapEventCountThePlayersSpeed() throws Exception {
        // Two rows down and one to the right pick the quick race's second event type.
        Car player = startQuickRace(-1, Device.DOWN, Device.DOWN, Device.RIGHT);
        assertEquals(1, LevelScene.mode, "the quick race's second event type");
        driveToTheEnd(player);
        if (!player.isWrecked()) {
            assertEquals(1, player.lapsCompleted());
            // each trap passed adds the speed it was passed at, in km/h
            assertTrue(LevelScene.racerScores[0] > 2 * 100, "two traps at more than 100 km/h");
        }
        Device.canvas.shutdown();
    }

    @Test
    void aRampageEndsOnItsResultsOnceItsTakedownsAreMade() throws Exception {
        Car player = startQuickRace(25);
        assertEquals(7, LevelScene.mode, "event record 25 is a rampage");
        LevelScene scene = (LevelScene) Device.canvas.getScreen();
        int goal = Device.canvas.currentGoalLimit();
        // all takedowns but the last are taken as made, and the police give in at the first knock
        Field counter = field(LevelScene.class, "counter");
        // One takedown short of the goal.
        counter.setInt(scene, goal - 1);
        for (int frame = 0; frame < 20; frame++) {
            Device.frame();
        }
        for (Car police : (Car[]) field(LevelScene.class, "actors").get(scene)) {
            if (police.isActive() && police.type == 4) {
                // One knock is enough to take down each active police car.
                police.setHitPoints(1);
            }
        }
        // the last takedown: the police leave the road, and once one is out of range the race is over
        driveToTheEnd(player);
        assertTrue(counter.getInt(scene) >= goal, "the takedowns were made");
        assertTrue(!player.isWrecked());
        resultsThen(3, 11);
    }

    @Test
    void aRampageMissedEndsOnTheRetryPrompt() throws Exception {
        Car player = startQuickRace(25);
        // the first knock wrecks the player's car
        player.setHitPoints(1);
        driveToTheEnd(player);
        assertTrue(player.isWrecked());
        assertTrue(field(LevelScene.class, "counter").getInt(Device.canvas.getScreen()) < Device.canvas.currentGoalLimit());
        resultsThen(0, 47);
    }

    @Test
    void aCareerChaseStartsAfterItsIntroAndIsWonByGettingAwayFromThePolice() throws Exception {
        CareerTest.toTheMapOfANewCareer();
        // a career with the five regions before Chicago won, each of their races with its gold
        for (int event = 0; event < 22; event++) {
            // Events 0 to 21 get outcome 3, except 5 and 6, which get 0.
            Device.canvas.recordResult(event, (byte) (event == 5 || event == 6 ? 0 : 3));
        }
        for (int region = 0; region < 5; region++) {
            Device.canvas.unlock(region);
        }
        for (int region = 0; region < 5; region++) {
            // Five steps right move the map's cursor to index 5, past the five unlocked regions.
            Device.press(Device.RIGHT);
        }
        assertEquals(5, Device.canvas.getEventIndex(), "Chicago is open on the map");
        Device.press(Device.FIRE);
        Device.waitFor(22);
        Device.press(Device.FIRE);
        Device.waitFor(28);
        assertEquals(6, LevelScene.mode, "Chicago's race is a chase");
        pastTheLoadingScreen();
        // the region's intro plays to its end, then the chase starts with the police on its road
        Device.waitFor(33);
        Device.waitFor(32);
        LevelScene scene = (LevelScene) Device.canvas.getScreen();
        Car player = scene.getCurrentActor();
        assertEquals(0, field(LevelScene.class, "elapsed").getInt(scene), "the police give chase");
        // the race view marks the nearest police car ahead
        Field ahead = field(LevelScene.class, "nearestAhead");
        // Up to 100 frames for a police car to be marked.
        for (int frame = 0; frame < 100 && ahead.get(scene) == null; frame++) {
            Device.frame();
        }
        assertEquals(4, ((Car) ahead.get(scene)).type, "the nearest police car ahead is marked");
        // flat out, the police fall behind and the pursuit meter empties
        driveToTheEnd(player);
        Device.waitFor(40);
        int outcome = scene.getOutcome();
        // The results screen's headline text, read into a 64-character buffer.
        String headline = Device.canvas.menuValue(33, new TextBuffer(64)).toString();
        // unless a crash wrecked the car on the way (the chase is lost)
        assertEquals(player.isWrecked() ? 0 : 3, outcome);
        assertEquals(player.isWrecked() ? "The chase is over!" : "You made it!", headline);
        Device.canvas.shutdown();
    }
}
