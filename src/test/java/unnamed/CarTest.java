package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules the race rests on: a car pulls through its gears to its top speed and brakes to a
 * stop; a rival drives round the track's path in its lane; laps come round; damage wrecks a car.
 * The track is the circuit of tools/resources.py's level files: four straights and four bends
 * built as LevelScene's loader builds it from GameCanvas.zoneEdges.
 */
class CarTest {

    private static final int TILE = 40 << 16;
    private static final int RADIUS = 20 << 16;
    private static final int KMH = 4096;

    // the path of the square circuit: straight, bend, straight, bend, ...
    private static LevelScene circuit() {
        LevelScene scene = new LevelScene();
        PathSpline path = scene.terrain;
        double x = 0;
        double z = 0;
        double heading = 0;
        int zone = 0;
        int[][][] edges = {
            {{0, 0}, {0, TILE >> 1}},
            {{0, 0}, {175603, 655360}, {655360, 1135122}}
        };
        for (int side = 0; side < 4; side++) {
            for (int type = 0; type < 2; type++) {
                double a = Math.toRadians(heading);
                for (int[] e : edges[type]) {
                    double wx = x + e[0] * Math.cos(a) - e[1] * Math.sin(a);
                    double wz = z + e[0] * Math.sin(a) + e[1] * Math.cos(a);
                    path.addPoint((int) wx, 0, (int) wz, 14, 0, zone);
                }
                double ex = type == 0 ? 0 : RADIUS;
                double ez = type == 0 ? TILE : RADIUS;
                x += ex * Math.cos(a) - ez * Math.sin(a);
                z += ex * Math.sin(a) + ez * Math.cos(a);
                heading -= type == 0 ? 0 : 90;
                zone++;
            }
        }
        path.computeTangents(true, false);
        return scene;
    }

    private static Car spawn(LevelScene scene, int type, int position, int lateral) {
        Car car = new Car(scene);
        assertTrue(car.canAccept(type));
        car.setPosition(position, lateral);
        return car;
    }

    @Test
    void pullsThroughTheGearsToTopSpeedAndBrakesToAStop() {
        LevelScene scene = circuit();
        Car player = spawn(scene, 0, 0, 19661);
        scene.player = player;
        int top = player.getTopSpeed();
        assertEquals(220 * KMH, top);
        int shifts = 0;
        int revs = 0;
        int last = 0;
        for (int t = 0; t < 40000; t += 40) {
            player.update(40);
            assertTrue(player.getSpeed() >= last, "never slower at full throttle");
            last = player.getSpeed();
            if (revs > 52428 && player.getSpeedScale() < 39321) {
                shifts++;
            }
            revs = player.getSpeedScale();
        }
        assertEquals(4, shifts, "five gears: four changes up");
        assertTrue(player.getSpeed() > top - 2 * KMH && player.getSpeed() <= top, "at top speed");
        player.setBoosting(true);
        for (int t = 0; t < 5000; t += 40) {
            player.update(40);
        }
        assertTrue(player.getSpeed() > top + 10 * KMH, "nitro lifts the top speed");
        player.setBoosting(false);
        player.setMoving(true);
        int ms = 0;
        while (player.getSpeed() > 0 && ms < 10000) {
            player.update(40);
            ms += 40;
        }
        assertEquals(0, player.getSpeed());
        assertTrue(ms < 6000, "brakes to a stop within six seconds");
        assertFalse(player.isBraking(), "no braking once stopped");
    }

    @Test
    void aRivalDrivesRoundThePathInItsLane() {
        LevelScene scene = circuit();
        Car player = spawn(scene, 0, 0, 19661);
        scene.player = player;
        Car rival = spawn(scene, 3, 2621440, -19660);
        rival.setSlotIndex(0);
        rival.setSkill(80);
        int length = scene.terrain.getTotalLength();
        int driven = 0;
        int[] point = new int[3];
        for (int t = 0; t < 60000; t += 40) {
            int before = rival.getTrackPosition();
            rival.update(40);
            driven += scene.terrain.wrappedDelta(before, rival.getTrackPosition());
            assertTrue(Math.abs(rival.getLateralPosition() + 19660) < 13107, "keeps to its lane");
            // its world point lies across the path from the path point at its track position
            scene.terrain.evaluate(rival.getTrackPosition(), point, null, null);
            int dx = rival.getX() - point[0];
            int dz = rival.getZ() - point[2];
            int off = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz));
            assertTrue(Math.abs(off - Math.abs(rival.getLateralPosition())) < 3276, "on the path");
        }
        assertTrue(driven > 2 * length, "more than two laps in a minute");
        assertTrue(rival.getSpeed() > 100 * KMH);
        assertTrue(rival.getSpeed() <= rival.getTopSpeed());
    }

    @Test
    void lapsComeRoundAtTheLine() {
        LevelScene scene = circuit();
        Car player = spawn(scene, 0, 78643, 19661);
        scene.player = player;
        int laps = 0;
        int maxSegment = 0;
        for (int t = 0; t < 90000; t += 40) {
            int previous = player.previousPosition();
            player.update(40);
            maxSegment = Math.max(maxSegment, player.getSegment());
            if (!player.isLapArmed() && player.getSegment() > 2) {
                player.setLapArmed(true);
            }
            // LevelScene's test: the position wrapped past the line
            if (player.isLapArmed() && previous > player.getTrackPosition() + 1310720) {
                player.countLap();
                player.setLapArmed(false);
                player.setTotalTime(player.totalTime() + player.lapTime());
                player.resetLapTime();
                laps++;
            }
        }
        assertEquals(7, maxSegment, "eight zones");
        assertEquals(laps, player.lapsCompleted());
        assertTrue(laps >= 3, "a lap of 286 units at 220 km/h takes about 23 s");
        assertEquals(90000, player.totalTime() + player.lapTime());
        assertEquals(90000, player.getRespawnMs());
    }

    @Test
    void damageWrecksACarAndPoliceCountAsTakedowns() {
        LevelScene scene = circuit();
        Car player = spawn(scene, 0, 0, 0);
        scene.player = player;
        Car cop = spawn(scene, 4, 655360, 0);
        assertEquals(1, scene.racers, "the player counts as a racer, police do not");
        assertTrue(cop.forwardGap(player) < 0 && player.forwardGap(cop) == 655360);
        assertEquals(0, player.lateralOffsetTo(cop));
        while (!cop.isWrecked()) {
            cop.applyDamage(4, true);
        }
        assertEquals(1, scene.takedowns);
        player.onCollision(cop);
        assertEquals(100, player.getScore(), "a takedown");
        player.react(16, 1);
        assertTrue(player.isWrecked() && player.crashed && player.isEliminated());
        assertEquals(1, scene.wrecks);
        Car traffic = spawn(scene, 7, 1310720, 39321);
        assertEquals(1, scene.traffic);
        traffic.deactivate();
        assertEquals(0, scene.traffic);
        assertFalse(traffic.isActive());
        assertFalse(new Car(scene).canAccept(17), "a checkpoint is a marker, never an object");
    }
}
