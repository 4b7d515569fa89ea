package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

/**
 * Opens the game's resources by id: the index of their path in ResourceIndex.resourcePaths.
 * Loaded .m3g files are kept in groups, each holding at most its limit of files, and at least the
 * newest (-1: no limit; the oldest file goes first). A model id below 256 is a resource; above, it is
 * (part << 8) | userID: the object with that user ID in the file PartTables.partOwners[part],
 * kept in group part (parts from 5 up share group 5).
 */
public final class ModelSource implements ResourceIndex, PartTables {

    private static final int GROUPS = 6;

    /**
     * The limits start at 0, so a group with no setLimit keeps only its newest file.
     */
    private final int[] limits = new int[GROUPS];
    // per group, the resource ids of its files, oldest first, and their root objects
    private final int[][] files = new int[GROUPS][0];
    private final Object3D[][][] roots = new Object3D[GROUPS][0][];

    public final InputStream open(int id) {
        // getResourceAsStream returns null when the path is not found.
        return ModelSource.class.getResourceAsStream(resourcePaths[id]);
    }

    // The whole of a stream, which it closes
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        // The loop stops when read returns -1 at the end of the stream.
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public final void setLimit(int group, int count) {
        this.limits[group] = count;
    }

    private Object3D[] cached(int resource) {
        for (int g = 0; g < GROUPS; g++) {
            for (int k = 0; k < this.files[g].length; k++) {
                if (this.files[g][k] == resource) {
                    return this.roots[g][k];
                }
            }
        }
        return null;
    }

    // Loads the .m3g file into the group, unless it is loaded already
    public final void load(int resource, int group) {
        // A file already loaded in any group is neither reloaded nor moved to this group.
        if (this.cached(resource) != null) {
            return;
        }
        Object3D[] objects;
        try {
            objects = Loader.load(resourcePaths[resource]);
        } catch (Exception e) {
            // A failed load is kept as an empty array, so it is not retried; lookups in it then
            // find nothing.
            objects = new Object3D[0];
        }
        int n = this.files[group].length;
        // This is how many of the oldest files to drop so the new one fits. Example: limit 2 with
        // 3 files drops 2 and keeps 1 plus the new one. Limit 0 drops all, keeping only the new
        // one.
        int drop = this.limits[group] >= 0 && n >= this.limits[group] ? Math.min(n, n - this.limits[group] + 1) : 0;
        int[] ids = new int[n - drop + 1];
        Object3D[][] kept = new Object3D[n - drop + 1][];
        System.arraycopy(this.files[group], drop, ids, 0, n - drop);
        System.arraycopy(this.roots[group], drop, kept, 0, n - drop);
        ids[n - drop] = resource;
        kept[n - drop] = objects;
        this.files[group] = ids;
        this.roots[group] = kept;
    }

    // Loads the file of a model part into the part's group
    public final void loadModel(int part) {
        // Parts from 5 up all share group 5.
        this.load(partOwners[part], Math.min(part, GROUPS - 1));
    }

    public final void release(int group) {
        this.files[group] = new int[0];
        this.roots[group] = new Object3D[0][];
    }

    // A copy of the model: a resource's first root node, or a part's object by user ID
    public final Node loadNode(int id) {
        Object3D[] objects;
        Object3D found = null;
        if (id < 256) {
            this.load(id, GROUPS - 1);
            objects = this.cached(id);
            for (int k = 0; found == null && k < objects.length; k++) {
                if (objects[k] instanceof Node) {
                    found = objects[k];
                }
            }
        } else {
            this.loadModel(id >> 8);
            objects = this.cached(partOwners[id >> 8]);
            for (int k = 0; found == null && k < objects.length; k++) {
                // The user ID is the low byte. Example: id 0x305 is part 3, user ID 5.
                found = objects[k].find(id & 0xff);
            }
        }
        // The duplicate lets callers change the node without touching the kept objects.
        return found == null ? null : (Node) found.duplicate();
    }

    // The image of a texture file
    public final Image2D loadImage(int resource) {
        this.load(resource, GROUPS - 1);
        Object3D[] objects = this.cached(resource);
        for (int k = 0; k < objects.length; k++) {
            if (objects[k] instanceof Image2D) {
                // The kept image itself is returned, not a copy, so every caller shares it.
                return (Image2D) objects[k];
            }
        }
        return null;
    }

    // Gives each mesh of a model its own appearances, without textures, so that texturing
    // this copy leaves the others as they are
    public static void prepare(Node node) {
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            for (int k = 0; k < mesh.getSubmeshCount(); k++) {
                Appearance appearance = mesh.getAppearance(k);
                if (appearance != null) {
                    appearance = (Appearance) appearance.duplicate();
                    // Only texture unit 0 is cleared; any other units keep their textures.
                    appearance.setTexture(0, null);
                    mesh.setAppearance(k, appearance);
                }
            }
        } else if (node instanceof Group) {
            Group group = (Group) node;
            for (int k = 0; k < group.getChildCount(); k++) {
                prepare(group.getChild(k));
            }
        }
    }
}
