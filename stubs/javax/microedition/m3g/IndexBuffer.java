// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

/** Holds no indices: the game only passes index buffers from Mesh to Mesh. */
public abstract class IndexBuffer extends Object3D {

    IndexBuffer() {
    }
}
