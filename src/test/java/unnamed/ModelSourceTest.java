/*
 * Checks ModelSource's loading and per-group caching. loader sets the limits of groups 1 to 5
 * before any load. loadNode must give a separate node tree on every call, while loadImage returns
 * the cached image until the file's group pushes it out or release is called.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;

import org.junit.jupiter.api.Test;

class ModelSourceTest {

    private static ModelSource loader() {
        ModelSource loader = new ModelSource();
        // Groups 1 and 2 keep up to 99 files and groups 3 and 4 keep one; group 5 gets -1.
        loader.setLimit(2, 99);
        loader.setLimit(1, 99);
        loader.setLimit(3, 1);
        loader.setLimit(4, 1);
        loader.setLimit(5, -1);
        return loader;
    }

    @Test
    void everyCarGetsItsOwnCopyOfTheRigAndModels() {
        ModelSource loader = loader();
        Node rig = loader.loadNode(3);
        // The loaded rig must contain Groups with user IDs 12 and 13.
        assertTrue(rig.find(12) instanceof Group && rig.find(13) instanceof Group);
        Node other = loader.loadNode(3);
        assertNotSame(rig, other);
        Group car = new Group();
        // In M3G a node can have only one parent, so adding each copy to its own Group fails if
        // the two calls return the same object.
        car.addChild(rig);
        new Group().addChild(other);
        Node chopper = loader.loadNode(773);
        assertEquals(5, chopper.getUserID());
        assertEquals(20, loader.loadNode(1044).getUserID());
        Image2D texture = loader.loadImage(77);
        assertNotNull(texture);
        assertEquals(texture, loader.loadImage(77));
    }

    @Test
    void aGroupKeepsOnlyItsLimitOfFilesAndReleasesThem() {
        ModelSource loader = loader();
        // Loading 85 again into group 3 keeps the cached image, and loading 86 into the same
        // group, whose limit is 1, pushes 85 out.
        loader.load(85, 3);
        Image2D first = loader.loadImage(85);
        loader.load(85, 3);
        assertEquals(first, loader.loadImage(85));
        // Group 3 holds one file: the next one pushes the first out, and it is read again
        loader.load(86, 3);
        Image2D again = loader.loadImage(85);
        assertNotSame(first, again);
        assertEquals(again, loader.loadImage(85));
        Image2D texture = again;
        // After release(5), image 85 is read again as a new object.
        loader.release(5);
        assertNotSame(texture, loader.loadImage(85));
        // a group whose limit was never set keeps the newest file
        ModelSource unset = new ModelSource();
        unset.load(85, 0);
        Image2D kept = unset.loadImage(85);
        unset.load(86, 0);
        assertNotSame(kept, unset.loadImage(85));
    }
}
