/*
 * Checks PathSpline on a square loop of side 10 and on an open three-point line. The tests cover
 * arc length, passing through the nodes, direction, wrapping offsets across the seam, offset slots
 * that carry a section tag and a position, and reversal. squareLoop adds the corners in order,
 * tags them 0 to 3, and calls computeTangents before anything is measured.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PathSplineTest {

    private static final int ONE = 65536;
    /**
     * 10 units, 655360 raw.
     */
    private static final int SIDE = 10 * ONE;

    // A square loop of side 10, its corners tagged as sections 0 to 3
    private static PathSpline squareLoop(boolean reversed) {
        PathSpline path = new PathSpline();
        path.addPoint(0, 0, 0, 0, 0, 0);
        path.addPoint(SIDE, 0, 0, 0, 0, 1);
        path.addPoint(SIDE, 0, SIDE, 0, 0, 2);
        path.addPoint(0, 0, SIDE, 0, 0, 3);
        path.computeTangents(true, reversed);
        return path;
    }

    private static void assertNear(int expected, int actual) {
        // Tolerance of ONE / 64, which is 1024 raw or 1/64 of a unit.
        assertTrue(Math.abs(expected - actual) < ONE / 64, "expected " + expected + " but was " + actual);
    }

    @Test
    void theTrackPathPassesThroughItsPointsAndCloses() {
        PathSpline path = squareLoop(false);
        // Four sides of 10 give 40 units, so the spline's sides come out close to straight.
        assertNear(4 * SIDE, path.getTotalLength());
        int[] pos = new int[3];
        for (int i = 0; i < 4; i++) {
            // getDistance(i) is node i's distance along the path, and evaluating at it must land
            // on that corner.
            path.evaluate(path.getDistance(i), pos, null, null);
            int[] corner = new int[3];
            path.getPoint(i, corner);
            assertNear(corner[0], pos[0]);
            assertNear(corner[2], pos[2]);
        }
        // Halfway along the first side the path heads along +x
        int[] vel = new int[3];
        path.evaluate(SIDE / 2, pos, vel, null);
        assertNear(SIDE / 2, pos[0]);
        assertTrue(vel[0] > 0 && Math.abs(vel[2]) < vel[0]);
        // One unit before the end lies on the closing side from corner 3 back to corner 0, which
        // is segment 3.
        assertEquals(3, path.findSegment(path.getTotalLength() - ONE));
    }

    @Test
    void positionsWrapAroundTheLoop() {
        PathSpline path = squareLoop(false);
        int total = path.getTotalLength();
        // For example, total + ONE wraps to ONE and -ONE wraps to total - ONE, and the forward
        // step from total - ONE to ONE across the seam is 2 ONE.
        assertEquals(ONE, path.wrapOffset(total + ONE));
        assertEquals(total - ONE, path.wrapOffset(-ONE));
        assertEquals(2 * ONE, path.wrappedDelta(total - ONE, ONE));
        // Slots hold offsets on the path: offsetDelta wraps like wrappedDelta, and getValue gives
        // the tag of the section the offset lies in, 0 at ONE and 1 after moving to SIDE + ONE.
        int a = path.allocSlot();
        int b = path.allocSlot();
        path.setOffset(a, total - ONE);
        path.setOffset(b, ONE);
        assertEquals(2 * ONE, path.offsetDelta(a, b));
        assertEquals(0, path.getValue(b));
        path.shiftOffset(b, SIDE);
        assertEquals(1, path.getValue(b));
        int[] pos = new int[3];
        path.evaluate(SIDE + ONE, pos, null, null);
        // The slot's vector equals the position evaluate gives at the same offset.
        assertArrayEquals(pos, path.getVectorA(b));
    }

    @Test
    void aReversedPathRunsTheOtherWay() {
        // Reversed, the nodes run 3, 2, 1, 0, so node 0 is (0, 0, SIDE), the first side still
        // heads along +x, and node 2 is (SIDE, 0, 0).
        PathSpline path = squareLoop(true);
        int[] first = new int[3];
        path.getPoint(0, first);
        assertArrayEquals(new int[] {0, 0, SIDE}, first);
        int[] pos = new int[3];
        int[] vel = new int[3];
        path.evaluate(SIDE / 2, pos, vel, null);
        assertNear(SIDE / 2, pos[0]);
        assertTrue(vel[0] > 0);
        path.evaluate(path.getDistance(2), pos, null, null);
        assertNear(SIDE, pos[0]);
        assertNear(0, pos[2]);
        // an odd number of nodes: the middle one's distance is mirrored too
        PathSpline odd = new PathSpline();
        odd.addPoint(0, 0, 0, 0, 0, 0);
        odd.addPoint(SIDE, 0, 0, 0, 0, 1);
        odd.addPoint(3 * SIDE, 0, 0, 0, 0, 2);
        odd.computeTangents(false, true);
        assertNear(2 * SIDE, odd.getDistance(1));
        odd.evaluate(odd.getDistance(1), pos, null, null);
        assertNear(SIDE, pos[0]);
    }
}
