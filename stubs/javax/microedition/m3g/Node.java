// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    public static final int NONE = 144;
    public static final int ORIGIN = 145;
    public static final int X_AXIS = 146;
    public static final int Y_AXIS = 147;
    public static final int Z_AXIS = 148;

    Node parent;
    private boolean renderingEnabled = true;
    private float alphaFactor = 1.0F;

    Node() {
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    public void setAlphaFactor(float alphaFactor) {
        if (alphaFactor < 0.0F || alphaFactor > 1.0F) {
            throw new IllegalArgumentException("alphaFactor outside [0, 1]");
        }
        this.alphaFactor = alphaFactor;
    }

    public float getAlphaFactor() {
        return alphaFactor;
    }

    /**
     * Sets transform to the matrix taking this node's coordinates to the target's:
     * inverse(world(target)) * world(this). False when the two have no common root.
     */
    public boolean getTransformTo(Node target, Transform transform) {
        if (target == null || transform == null) {
            throw new NullPointerException();
        }
        if (root() != target.root()) {
            return false;
        }
        Transform toTarget = target.toRoot();
        toTarget.invert();
        toTarget.postMultiply(toRoot());
        transform.set(toTarget);
        return true;
    }

    private Node root() {
        Node node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    private Transform toRoot() {
        Transform result = new Transform();
        Transform local = new Transform();
        for (Node node = this; node != null; node = node.parent) {
            node.getCompositeTransform(local);
            local.postMultiply(result);
            result.set(local);
        }
        return result;
    }

    void duplicated() {
        super.duplicated();
        parent = null;
    }
}
