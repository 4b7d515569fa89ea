// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

/** Holds no vertex arrays: the game only passes vertex buffers from Mesh to Mesh. */
public class VertexBuffer extends Object3D {

    public VertexBuffer() {
    }
}
