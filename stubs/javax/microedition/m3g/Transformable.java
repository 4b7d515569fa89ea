// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

/** Translation T, orientation R (a unit quaternion), scale S and generic matrix M; composite = T R S M. */
public abstract class Transformable extends Object3D {

    private float[] translation = new float[3];
    private float[] rotation = {0.0F, 0.0F, 0.0F, 1.0F};
    private float[] scale = {1.0F, 1.0F, 1.0F};
    private Transform matrix = new Transform();

    Transformable() {
    }

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    public void getTranslation(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException("xyz.length < 3");
        }
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0.0F) {
            rotation[0] = rotation[1] = rotation[2] = 0.0F;
            rotation[3] = 1.0F;
            return;
        }
        if (len == 0.0F) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double half = Math.toRadians(angle) / 2.0;
        float s = (float) Math.sin(half) / len;
        rotation[0] = ax * s;
        rotation[1] = ay * s;
        rotation[2] = az * s;
        rotation[3] = (float) Math.cos(half);
    }

    /** Fills {angle in degrees, unit axis x, y, z}; the axis is (0, 0, 1) when the angle is 0. */
    public void getOrientation(float[] angleAxis) {
        if (angleAxis.length < 4) {
            throw new IllegalArgumentException("angleAxis.length < 4");
        }
        float w = Math.max(-1.0F, Math.min(1.0F, rotation[3]));
        float s = (float) Math.sqrt(rotation[0] * rotation[0] + rotation[1] * rotation[1] + rotation[2] * rotation[2]);
        if (s < 1e-7F) {
            angleAxis[0] = 0.0F;
            angleAxis[1] = 0.0F;
            angleAxis[2] = 0.0F;
            angleAxis[3] = 1.0F;
            return;
        }
        angleAxis[0] = (float) Math.toDegrees(2.0 * Math.acos(w));
        angleAxis[1] = rotation[0] / s;
        angleAxis[2] = rotation[1] / s;
        angleAxis[3] = rotation[2] / s;
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void getScale(float[] xyz) {
        if (xyz.length < 3) {
            throw new IllegalArgumentException("xyz.length < 3");
        }
        System.arraycopy(scale, 0, xyz, 0, 3);
    }

    /** Sets the generic matrix M; null sets it to identity. */
    public void setTransform(Transform transform) {
        // Any matrix is accepted here. M3G throws IllegalArgumentException when this object is a
        // Node and the matrix's bottom row is not (0, 0, 0, 1), but this stub runs no such check.
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    public void getTransform(Transform transform) {
        transform.set(matrix);
    }

    public void getCompositeTransform(Transform transform) {
        float[] angleAxis = new float[4];
        getOrientation(angleAxis);
        transform.setIdentity();
        transform.postTranslate(translation[0], translation[1], translation[2]);
        transform.postRotate(angleAxis[0], angleAxis[1], angleAxis[2], angleAxis[3]);
        transform.postScale(scale[0], scale[1], scale[2]);
        transform.postMultiply(matrix);
    }

    void duplicated() {
        super.duplicated();
        translation = translation.clone();
        rotation = rotation.clone();
        scale = scale.clone();
        matrix = new Transform(matrix);
    }
}
