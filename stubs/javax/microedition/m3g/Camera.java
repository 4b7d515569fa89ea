// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    public static final int GENERIC = 48;
    public static final int PARALLEL = 49;
    public static final int PERSPECTIVE = 50;

    private int type = GENERIC;
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;
    /**
     * This stub has no setGeneric, so a GENERIC camera always reports the identity matrix; the
     * real Camera lets setGeneric set that matrix.
     */
    private Transform generic = new Transform();

    public Camera() {
    }

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (fovy <= 0.0F || fovy >= 180.0F || aspectRatio <= 0.0F || near <= 0.0F || far <= 0.0F) {
            throw new IllegalArgumentException("bad perspective parameters");
        }
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    public void setParallel(float height, float aspectRatio, float near, float far) {
        if (height <= 0.0F || aspectRatio <= 0.0F) {
            throw new IllegalArgumentException("bad parallel parameters");
        }
        set(PARALLEL, height, aspectRatio, near, far);
    }

    private void set(int type, float fovy, float aspectRatio, float near, float far) {
        this.type = type;
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }

    /** Fills the projection matrix (the spec's formulas) and returns the projection type. */
    public int getProjection(Transform transform) {
        if (transform == null) {
            return type;
        }
        float d = far - near;
        if (type == PERSPECTIVE) {
            float h = (float) Math.tan(Math.toRadians(fovy) / 2.0);
            transform.set(new float[] {
                1.0F / (aspectRatio * h), 0, 0, 0,
                0, 1.0F / h, 0, 0,
                0, 0, -(near + far) / d, -2.0F * near * far / d,
                0, 0, -1, 0});
        } else if (type == PARALLEL) {
            transform.set(new float[] {
                2.0F / (aspectRatio * fovy), 0, 0, 0,
                0, 2.0F / fovy, 0, 0,
                0, 0, -2.0F / d, -(near + far) / d,
                0, 0, 0, 1});
        } else {
            transform.set(generic);
        }
        return type;
    }

    void duplicated() {
        super.duplicated();
        generic = new Transform(generic);
    }
}
