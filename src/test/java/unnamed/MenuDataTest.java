/*
 * Checks the menu flow and layout data read from resources 46 and 53, and the popup built from
 * /moregames. The first test builds a Spawn from resource 53 and an ActionTree over resource 46
 * and that spawn, without any device. It walks every node the code jumps to and checks its layout,
 * option group and the animation lengths the code relies on. The second test needs the emulated
 * device for images and fonts and drives a 176 by 208 PopupMenu with keys and a pointer.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** /flow.bin, /layouts2.bin and /moregames as tools/resources.py writes them. */
class MenuDataTest {

    // the nodes the code jumps to: 0-48, and 49 (the language list reached from the options)
    private static final int NODES = 50;

    /**
     * Each call opens a fresh stream, so the layout count can be read from the start of resource
     * 53 even though Spawn has consumed its own copy.
     */
    private static DataInputStream open(int resource) {
        return new DataInputStream(new ModelSource().open(resource));
    }

    @Test
    void everyNodeHasALayoutAndItsOptionGroup() throws Exception {
        Spawn spawn = new Spawn(open(53), new TextRenderer());
        ActionTree tree = new ActionTree(open(46), spawn);
        int layouts = open(53).readShort();
        for (int node = 0; node < NODES; node++) {
            // Every node below NODES must map to a layout below the count stored in the first
            // short of resource 53, and node NODES must map to -1.
            int layout = tree.getTarget(node);
            assertTrue(layout >= 0 && layout < layouts, "layout of node " + node);
            int group = tree.getOptionGroup(node);
            // -1 means the node has no option group; a used group's first entry must be positive.
            assertTrue(group >= -1 && group < tree.optionGroups.length, "option group of node " + node);
            if (group >= 0) {
                assertTrue(tree.optionGroups[group][0] > 0, "options of node " + node);
            }
        }
        assertEquals(-1, tree.getTarget(NODES));
        // the logos and the career's first node move on when their enter animation ends
        for (int node : new int[] {2, 3, 4, 21}) {
            assertTrue(spawn.getDuration(tree.getTarget(node), 0) > 0, "animation of node " + node);
        }
        // the car screens animate a change of car both ways; 22 and 23 share that layout
        assertEquals(tree.getTarget(22), tree.getTarget(23));
        for (int node : new int[] {11, 22}) {
            // Measuring the layout's duration from the start taken from option 10 must give a
            // larger value, so the animation runs on past that start.
            int start = spawn.getOptionDuration(tree.getTarget(node), 10);
            assertTrue(start > 0 && spawn.getDuration(tree.getTarget(node), start) > start);
            assertTrue(spawn.getOptionDuration(tree.getTarget(node), 8) > 0);
        }
        // the code draws these layouts itself
        for (int layout : new int[] {11, 19, 21, 22, 33, 49, 52, 53}) {
            // This only confirms that each of these ids is below the layout count.
            assertTrue(layout < layouts);
        }
        // An index equal to the count is past the last layout and yields -1.
        assertEquals(-1, spawn.getDuration(layouts, 0));
    }

    /**
     * A missing resource gives a null stream, which fails here with a NullPointerException.
     */
    private static byte[] moregames() throws Exception {
        InputStream in = MenuDataTest.class.getResourceAsStream("/moregames");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    void theMoreGamesPopupOpensMovesAndCloses() throws Exception {
        // Only the device is needed here; no game is started.
        Device.setUp();
        PopupMenu popup = new PopupMenu(176, 208);
        assertFalse(popup.isReady());
        // The popup is not ready until data is set; all five font slots hold the same renderer.
        Object font = Renderer.create(null, null);
        popup.setFonts(new Object[] {font, font, font, font, font});
        popup.setData(moregames());
        assertTrue(popup.isReady());
        popup.open("none");
        assertFalse(popup.isVisible());
        popup.open("mnu");
        assertTrue(popup.isVisible());
        Image screen = Image.createImage(176, 208);
        popup.paint(screen.getGraphics());
        // -2 and -5 are Device.DOWN and Device.FIRE; each key takes effect only on the following
        // update, and the popup is still open after them.
        popup.keyPressed(-2);
        popup.update();
        popup.keyPressed(-5);
        popup.update();
        popup.paint(screen.getGraphics());
        assertTrue(popup.isVisible());
        // the back soft key's corner closes it
        popup.pointerPressed(170, 205);
        popup.update();
        assertFalse(popup.isVisible());
        popup.open("mnu");
        // -7 is Device.RIGHT_SOFT_KEY, which closes the popup as well.
        popup.keyPressed(-7);
        popup.update();
        assertFalse(popup.isVisible());
        assertNotEquals(0, moregames().length);
    }
}
