/*
 * Keeps a 3x3 row-major matrix of 16.16 fixed-point values, where 65536 is 1.0, and changes it in
 * place. translate, scale, rotate and multiply each post-multiply the current matrix, so the step
 * given last is the first one applied to a point. Every product is formed in long and shifted
 * right by 16, which keeps results in the same fixed-point scale. transform then applies the top
 * two rows to whole-pixel short coordinates.
 */
package unnamed;

public final class AffineMatrix
{
    private static final int[] IDENTITY_VALUES = {65536, 0, 0, 0, 65536, 0, 0, 0, 65536};
    /**
     * Always nine entries; nothing else holds a reference to this array.
     */
    private int[] values;

    public AffineMatrix()
    {
        this.values = new int[9];

        reset();
    }

    public final void reset()
    {
        System.arraycopy(IDENTITY_VALUES, 0, this.values, 0, 9);
    }

    public final void copyFrom(AffineMatrix other)
    {
        System.arraycopy(other.values, 0, this.values, 0, 9);
    }

    public final void translate(int tx, int ty)
    {
        // Adds the first two columns weighted by the offset; with identity and tx = 5<<16 this
        // adds 327680 to values[2], a five-unit shift.
        values[2] += (int)(((long)values[0] * tx + (long)values[1] * ty) >> 16);
        values[5] += (int)(((long)values[3] * tx + (long)values[4] * ty) >> 16);
        values[8] += (int)(((long)values[6] * tx + (long)values[7] * ty) >> 16);
    }

    public final void scale(int sx, int sy)
    {
        // Column 0 scales by sx and column 1 by sy, so sx = 2<<16 turns 65536 into 131072.
        values[0] = (int)(((long)values[0] * sx) >> 16);
        values[1] = (int)(((long)values[1] * sy) >> 16);
        values[3] = (int)(((long)values[3] * sx) >> 16);
        values[4] = (int)(((long)values[4] * sy) >> 16);
        values[6] = (int)(((long)values[6] * sx) >> 16);
        values[7] = (int)(((long)values[7] * sy) >> 16);
    }

    public final void rotate(int angle)
    {
        // A zero angle leaves the matrix unchanged without calling FixedMath.
        if (angle == 0)
            return;
        int sin, cos;
        sin = FixedMath.sin(angle);
        cos = FixedMath.cos(angle);
        long a = values[0], b = values[1];
        // Each row (a, b) becomes (a*cos + b*sin, -a*sin + b*cos), using the two column values
        // saved before either is overwritten.
        values[0] = (int)((a * cos + b * sin) >> 16);
        values[1] = (int)((a * -sin + b * cos) >> 16);
        a = values[3];
        b = values[4];
        values[3] = (int)((a * cos + b * sin) >> 16);
        values[4] = (int)((a * -sin + b * cos) >> 16);
        a = values[6];
        b = values[7];
        values[6] = (int)((a * cos + b * sin) >> 16);
        values[7] = (int)((a * -sin + b * cos) >> 16);
    }

    public final void multiply(AffineMatrix other)
    {
        int[] a = this.values;
        int[] b = other.values;
        // All operands are copied first because a is this matrix's own array and gets overwritten
        // entry by entry.
        long a0 = a[0], a1 = a[1], a2 = a[2];
        long a3 = a[3], a4 = a[4], a5 = a[5];
        long a6 = a[6], a7 = a[7], a8 = a[8];
        int b0 = b[0], b1 = b[1], b2 = b[2];
        int b3 = b[3], b4 = b[4], b5 = b[5];
        int b6 = b[6], b7 = b[7], b8 = b[8];
        a[0] = (int)((a0 * b0 + a1 * b3 + a2 * b6) >> 16);
        a[1] = (int)((a0 * b1 + a1 * b4 + a2 * b7) >> 16);
        a[2] = (int)((a0 * b2 + a1 * b5 + a2 * b8) >> 16);
        a[3] = (int)((a3 * b0 + a4 * b3 + a5 * b6) >> 16);
        a[4] = (int)((a3 * b1 + a4 * b4 + a5 * b7) >> 16);
        a[5] = (int)((a3 * b2 + a4 * b5 + a5 * b8) >> 16);
        a[6] = (int)((a6 * b0 + a7 * b3 + a8 * b6) >> 16);
        a[7] = (int)((a6 * b1 + a7 * b4 + a8 * b7) >> 16);
        a[8] = (int)((a6 * b2 + a7 * b5 + a8 * b8) >> 16);
    }

    /**
     * points holds count interleaved x,y pairs and is overwritten in place; the bottom row is not
     * used.
     */
    public final void transform(short[] points, int count)
    {
        long m0 = this.values[0], m1 = this.values[1];
        int m2 = this.values[2];
        long m3 = this.values[3], m4 = this.values[4];
        int m5 = this.values[5];
        int idx = 0;
        for (int i = 0; i < count; i++)
        {
            // Whole units become 16.16; with values[2] = 10<<16 and identity otherwise, the point
            // (3, 4) comes out as (13, 4).
            int fx = points[idx] << 16;
            int fy = points[idx + 1] << 16;
            points[idx] = (short)(((int)((m0 * fx + m1 * fy) >> 16) + m2) >> 16);
            points[idx + 1] = (short)(((int)((m3 * fx + m4 * fy) >> 16) + m5) >> 16);
            idx += 2;
        }
    }
}
