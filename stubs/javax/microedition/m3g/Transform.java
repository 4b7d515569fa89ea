// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

/** A 4x4 float matrix, row-major in get/set(float[]); every post* call does M = M * X. */
public class Transform {

    private final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform transform) {
        set(transform);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException("matrix.length < 16");
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void invert() {
        // Gauss-Jordan elimination with partial pivoting, in double precision
        double[] a = new double[16];
        double[] r = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = m[i];
            r[i] = i % 5 == 0 ? 1.0 : 0.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int row = col + 1; row < 4; row++) {
                if (Math.abs(a[row * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = row;
                }
            }
            if (Math.abs(a[pivot * 4 + col]) < 1e-12) {
                throw new ArithmeticException("singular matrix");
            }
            for (int k = 0; k < 4; k++) {
                double t = a[col * 4 + k];
                a[col * 4 + k] = a[pivot * 4 + k];
                a[pivot * 4 + k] = t;
                t = r[col * 4 + k];
                r[col * 4 + k] = r[pivot * 4 + k];
                r[pivot * 4 + k] = t;
            }
            double p = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= p;
                r[col * 4 + k] /= p;
            }
            for (int row = 0; row < 4; row++) {
                double f = a[row * 4 + col];
                if (row != col && f != 0.0) {
                    for (int k = 0; k < 4; k++) {
                        a[row * 4 + k] -= f * a[col * 4 + k];
                        r[row * 4 + k] -= f * r[col * 4 + k];
                    }
                }
            }
        }
        for (int i = 0; i < 16; i++) {
            m[i] = (float) r[i];
        }
    }

    public void transpose() {
        for (int row = 0; row < 4; row++) {
            for (int col = row + 1; col < 4; col++) {
                float t = m[row * 4 + col];
                m[row * 4 + col] = m[col * 4 + row];
                m[col * 4 + row] = t;
            }
        }
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    public void postScale(float sx, float sy, float sz) {
        multiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    /** Right-handed rotation of angle degrees about the (normalised) axis. */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0F) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0F) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        float x = ax / len;
        float y = ay / len;
        float z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0F - c;
        multiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
            0, 0, 0, 1});
    }

    /** v = M * v for each 4-vector (x, y, z, w) in the array. */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException("length is not a multiple of 4");
        }
        for (int i = 0; i < vectors.length; i += 4) {
            float x = vectors[i];
            float y = vectors[i + 1];
            float z = vectors[i + 2];
            float w = vectors[i + 3];
            for (int row = 0; row < 4; row++) {
                vectors[i + row] = m[row * 4] * x + m[row * 4 + 1] * y + m[row * 4 + 2] * z + m[row * 4 + 3] * w;
            }
        }
    }

    private void multiply(float[] b) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0.0F;
                for (int k = 0; k < 4; k++) {
                    sum += m[row * 4 + k] * b[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}
