// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

import java.util.ArrayList;

public class World extends Group {

    Camera activeCamera;
    Background background;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    void addReferences(ArrayList<Object3D> refs) {
        super.addReferences(refs);
        refs.add(activeCamera);
        refs.add(background);
    }
}
