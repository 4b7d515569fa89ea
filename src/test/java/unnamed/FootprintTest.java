/*
 * Checks Footprint.intersects on four-corner shapes lying flat in the x-z plane. Overlapping boxes
 * must collide in both argument orders and separated ones must not, and a turned diamond whose
 * bounding box touches a square's corner stays apart because of its slanted edge.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FootprintTest {

    /**
     * One unit in the fixed-point coordinates.
     */
    private static final int ONE = 65536;

    // Corners in the order the race's hitbox gives them: (minX,maxZ), (maxX,maxZ), (maxX,minZ), (minX,minZ)
    private static Footprint box(int cx, int cz, int half) {
        return polygon(new int[][] {{cx - half, cz + half}, {cx + half, cz + half}, {cx + half, cz - half}, {cx - half, cz - half}});
    }

    /**
     * Only the first four rows are read, and each vertex gets y = 0.
     */
    private static Footprint polygon(int[][] xz) {
        Footprint footprint = new Footprint();
        for (int i = 0; i < 4; i++) {
            footprint.setVertex(i, new int[] {xz[i][0], 0, xz[i][1]});
        }
        return footprint;
    }

    @Test
    void carsCollideOnlyWhenTheirFootprintsOverlap() {
        // The car spans -1..1 in x and z; the box at (1, 0.5) spans 0..2 and -0.5..1.5, so they
        // overlap; the box at x = 3 starts at 2 and the one at z = -3 ends at -2, leaving gaps.
        Footprint car = box(0, 0, ONE);
        assertTrue(Footprint.intersects(car, box(ONE, ONE / 2, ONE)));
        assertTrue(Footprint.intersects(box(ONE, ONE / 2, ONE), car));
        assertFalse(Footprint.intersects(car, box(3 * ONE, 0, ONE)));
        assertFalse(Footprint.intersects(car, box(0, -3 * ONE, ONE)));
    }

    @Test
    void aTurnedCarBesideACornerDoesNotCollide() {
        // A diamond whose bounding box overlaps the square's corner, but whose slanted edge separates them
        int c = 2 * ONE + 3 * ONE / 4;
        // With c = 2.75, the diamond's lower-left edge lies on x + z = 4.5 while the square's
        // corner (2, 2) has x + z = 4; the nearer diamond's edge lies on x + z = 3, inside the
        // square.
        Footprint diamond = polygon(new int[][] {{c - ONE, c}, {c, c + ONE}, {c + ONE, c}, {c, c - ONE}});
        Footprint square = box(0, 0, 2 * ONE);
        assertFalse(Footprint.intersects(square, diamond));
        assertFalse(Footprint.intersects(diamond, square));
        Footprint nearer = polygon(new int[][] {{ONE, 2 * ONE}, {2 * ONE, 3 * ONE}, {3 * ONE, 2 * ONE}, {2 * ONE, ONE}});
        assertTrue(Footprint.intersects(square, nearer));
    }
}
