// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

import java.util.ArrayList;

public class Group extends Node {

    private ArrayList<Node> children = new ArrayList<Node>();

    public Group() {
    }

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child instanceof World || child.parent != null) {
            throw new IllegalArgumentException("child is a World or already has a parent");
        }
        for (Node node = this; node != null; node = node.parent) {
            if (node == child) {
                throw new IllegalArgumentException("child is this Group or its ancestor");
            }
        }
        children.add(child);
        child.parent = this;
    }

    /** Unlinks the child; null or a node that is not a child is ignored. */
    public void removeChild(Node child) {
        if (child != null && children.remove(child)) {
            child.parent = null;
        }
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    void addReferences(ArrayList<Object3D> refs) {
        refs.addAll(children);
    }

    void duplicated() {
        super.duplicated();
        ArrayList<Node> source = children;
        children = new ArrayList<Node>();
        for (int i = 0; i < source.size(); i++) {
            addChild((Node) source.get(i).duplicate());
        }
    }
}
