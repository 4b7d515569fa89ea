// Stands in for the phone's JSR-184 (M3G) implementation: state only, drawing does nothing.
package javax.microedition.m3g;

import java.util.ArrayList;

public class Appearance extends Object3D {

    /** Texture units this stand-in offers. */
    static final int TEXTURE_UNITS = 2;

    private int layer;
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    /**
     * Two units are fixed here; the real implementation reports its count as numTextureUnits in
     * Graphics3D.getProperties.
     */
    private Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

    public Appearance() {
    }

    public void setLayer(int layer) {
        if (layer < -63 || layer > 63) {
            throw new IllegalArgumentException("layer outside [-63, 63]");
        }
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    void addReferences(ArrayList<Object3D> refs) {
        refs.add(compositingMode);
        refs.add(polygonMode);
        for (int i = 0; i < textures.length; i++) {
            refs.add(textures[i]);
        }
    }

    void duplicated() {
        super.duplicated();
        textures = textures.clone();
    }
}
