package unnamed;

/**
 * 16.16 fixed-point maths. Angles are radians in 16.16 (0x10000 = 1 rad),
 * except where a method says degrees; vectors are [x, y, z] int triplets.
 */
public final class FixedMath {

    /**
     * These are pi and 2pi in 16.16. Example: 3.14159 * 65536 is about 205887.
     */
    private static final int PI = 205887;
    private static final int TWO_PI = 411775;

    private FixedMath() {
    }

    public static int mul(int a, int b) {
        // The product is taken as a long so it does not overflow. The shift rounds down. Example:
        // mul(0x20000, 0x18000) = 0x30000, that is 2 * 1.5 = 3.
        return (int) (((long) a * b) >> 16);
    }

    public static int div(int a, int b) {
        // If b is 0 this throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static float toFloat(int value) {
        return value / 65536.0f;
    }

    public static int toFixed(float value) {
        return (int) (value * 65536.0f);
    }

    // Radians to degrees, both 16.16
    public static int toDegrees(int angle) {
        // Long maths keeps angle * 180 * 65536 from overflowing. Example: toDegrees(PI) = 180 <<
        // 16.
        return (int) ((long) angle * 180 * 65536 / PI);
    }

    // Degrees to radians, both 16.16
    public static int toAngle(int degrees) {
        // 180 degrees in 16.16 times PI would overflow an int, so the maths is done as a long.
        return (int) ((long) degrees * PI / (180 * 65536));
    }

    public static int sin(int angle) {
        // Goes through double; the result is truncated toward zero.
        return (int) (Math.sin(angle / 65536.0) * 65536.0);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle / 65536.0) * 65536.0);
    }

    // Heading of the direction (x, z): 0 along +z, PI/2 along +x
    public static int atan2(int x, int z) {
        return (int) (Math.atan2(x, z) * 65536.0);
    }

    // Square root of a 16.16 value
    public static int sqrt(int value) {
        if (value <= 0) {
            return 0;
        }
        // The root of value << 16 is the root of value, still in 16.16. Example: 0x40000 (4.0)
        // gives 0x20000 (2.0).
        long n = (long) value << 16;
        long root = (long) Math.sqrt((double) n);
        // These two loops correct the double's rounding so that root is the exact floor.
        while (root * root > n) {
            root--;
        }
        while ((root + 1) * (root + 1) <= n) {
            root++;
        }
        return (int) root;
    }

    public static int lengthSquared(int[] v) {
        return mul(v[0], v[0]) + mul(v[1], v[1]) + mul(v[2], v[2]);
    }

    // Squared length of the planar vector (a, b)
    public static int cross(int a, int b) {
        // Despite its name, this returns a * a + b * b, with long maths so it does not overflow.
        return (int) (((long) a * a + (long) b * b) >> 16);
    }

    // Scales [x, y, z] to unit length; a zero vector stays zero
    public static void normalize(int[] v) {
        int length = sqrt(lengthSquared(v));
        if (length == 0) {
            return;
        }
        v[0] = div(v[0], length);
        v[1] = div(v[1], length);
        v[2] = div(v[2], length);
    }

    // Angle wrapped into [0, 2PI)
    public static int normalize(int angle) {
        angle %= TWO_PI;
        // Java's % keeps the dividend's sign, so a negative remainder is moved up by TWO_PI.
        return angle < 0 ? angle + TWO_PI : angle;
    }

    // Angle wrapped into [-PI, PI)
    public static int wrapAngle(int angle) {
        // Example: 3PI/2 becomes normalize(5PI/2) - PI = -PI/2.
        return normalize(angle + PI) - PI;
    }

    // Signed shortest turn from one angle to another
    public static int angleDiff(int from, int to) {
        return wrapAngle(to - from);
    }

    // Rotates (x, z) about the vertical axis by angle into out[0], out[1]
    public static void rotate(int x, int z, int[] out, int angle) {
        int s = sin(angle);
        int c = cos(angle);
        out[0] = mul(x, c) + mul(z, s);
        out[1] = mul(z, c) - mul(x, s);
    }

    public static int sign(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    public static int clamp(int min, int max, int value) {
        return Math.max(min, Math.min(max, value));
    }

    // Where value lies between a and b, 0 to 0x10000
    public static int inverseLerp(int a, int b, int value) {
        // If a equals b, div throws ArithmeticException.
        return clamp(0, 65536, div(value - a, b - a));
    }

    // The normal (-y, x) of a planar vector
    public static void perp(int[] v, int[] out) {
        out[0] = -v[1];
        out[1] = v[0];
    }

    // 1 when every corner lies in front of the line through point with the given
    // normal, -1 when every corner lies behind it, 0 when they straddle it
    public static int sideOf(int[][] corners, int[] normal, int[] point) {
        int front = 0;
        int back = 0;
        for (int i = 0; i < corners.length; i++) {
            // A corner is [x, y, z]; its x and z are tested against point[0] and point[1]. A
            // corner on the line counts as neither side, so the result is 0. With no corners the
            // result is 1.
            long d = (long) (corners[i][0] - point[0]) * normal[0] + (long) (corners[i][2] - point[1]) * normal[1];
            if (d > 0) {
                front++;
            } else if (d < 0) {
                back++;
            }
        }
        if (front == corners.length) {
            return 1;
        }
        return back == corners.length ? -1 : 0;
    }
}
