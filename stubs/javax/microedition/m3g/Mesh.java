// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

import java.util.ArrayList;

public class Mesh extends Node {

    private VertexBuffer vertices;
    private IndexBuffer[] submeshes;
    private Appearance[] appearances;

    /** Keeps the vertex buffer, and copies of the two arrays (their elements are shared). */
    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        if (vertices == null || submeshes == null) {
            throw new NullPointerException();
        }
        if (submeshes.length == 0 || (appearances != null && appearances.length < submeshes.length)) {
            throw new IllegalArgumentException("no submeshes, or too few appearances");
        }
        for (int i = 0; i < submeshes.length; i++) {
            if (submeshes[i] == null) {
                throw new NullPointerException("submesh " + i);
            }
        }
        this.vertices = vertices;
        this.submeshes = submeshes.clone();
        this.appearances = new Appearance[submeshes.length];
        if (appearances != null) {
            System.arraycopy(appearances, 0, this.appearances, 0, submeshes.length);
        }
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public int getSubmeshCount() {
        return submeshes.length;
    }

    public IndexBuffer getIndexBuffer(int index) {
        return submeshes[index];
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    void addReferences(ArrayList<Object3D> refs) {
        refs.add(vertices);
        for (int i = 0; i < submeshes.length; i++) {
            refs.add(submeshes[i]);
            refs.add(appearances[i]);
        }
    }

    void duplicated() {
        super.duplicated();
        submeshes = submeshes.clone();
        appearances = appearances.clone();
    }
}
