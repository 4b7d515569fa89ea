package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FixedMathTest {

    /**
     * 16.16 fixed point: 65536 is 1.0.
     */
    private static final int ONE = 65536;
    /**
     * π/2 × 65536 = 1.5708 × 65536 ≈ 102944.
     */
    private static final int HALF_PI = 102944;

    private static void assertNear(int expected, int actual) {
        // A tolerance of 64/65536, about 0.001 rad.
        assertTrue(Math.abs(expected - actual) < 64, "expected " + expected + " but was " + actual);
    }

    @Test
    void headingsWrapAndTurnTheShortWay() {
        // -270° and 450° both wrap to +90°.
        assertNear(HALF_PI, FixedMath.wrapAngle(-3 * HALF_PI));
        assertNear(HALF_PI, FixedMath.wrapAngle(5 * HALF_PI));
        // From just left of the seam to just right of it is a small positive turn
        assertNear(2 * 6554, FixedMath.angleDiff(2 * HALF_PI - 6554, -2 * HALF_PI + 6554));
        // angleDiff(a, b) is the turn from a to b, so a quarter turn back to 0 is negative.
        assertEquals(-1, FixedMath.sign(FixedMath.angleDiff(HALF_PI, 0)));
        // A heading along +x is a quarter turn, 90 degrees about the vertical axis
        assertNear(HALF_PI, FixedMath.atan2(ONE, 0));
        assertNear(90 * ONE, FixedMath.toDegrees(HALF_PI));
        assertNear(HALF_PI, FixedMath.toAngle(90 * ONE));
        int[] out = new int[2];
        // Turning (0, 1) by a quarter turn gives (1, 0).
        FixedMath.rotate(0, ONE, out, HALF_PI);
        assertNear(ONE, out[0]);
        assertNear(0, out[1]);
    }
}
