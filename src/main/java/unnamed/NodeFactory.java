package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the 3D Animators of the race, each bound to the clip table read by setLoader.
 *
 * /keyframes.bin (resource 52), big-endian: u16 key count, then per key s32 world time (ms of
 * the node's M3G animation) and u8 event flags. /anim3d.bin (resource 0): u8 clip count, then per
 * clip id u16 first key and u16 key count (0: no clip). A clip's keys run in keyframes.bin order,
 * their world times never decreasing. Without the files, or with a table that breaks these
 * rules, there are no clips and every Animator stays still.
 */
public final class NodeFactory {

    /**
     * The tables start empty, so an Animator made before setLoader, or after a failed first one,
     * gets no clips.
     */
    private int[] clipKeys = new int[0];
    private int[] clipKeyCounts = new int[0];
    private int[] keyTimes = new int[0];
    private byte[] keyFlags = new byte[0];

    /** Reads the clip table through the loader. */
    public final void setLoader(ModelSource loader) {
        DataInputStream in = null;
        try {
            in = open(loader, 52);
            // The count is unsigned, so the key table holds 0 to 65535 keys.
            int keys = in.readUnsignedShort();
            int[] times = new int[keys];
            byte[] flags = new byte[keys];
            for (int key = 0; key < keys; key++) {
                times[key] = in.readInt();
                flags[key] = in.readByte();
            }
            in.close();
            in = open(loader, 0);
            int clips = in.readUnsignedByte();
            int[] firsts = new int[clips];
            int[] counts = new int[clips];
            for (int clip = 0; clip < clips; clip++) {
                int first = in.readUnsignedShort();
                int count = in.readUnsignedShort();
                // Both values are at most 65535, so the sum cannot overflow an int. A clip with
                // count 0 always passes.
                if (first + count > keys) {
                    throw new IOException("clip " + clip + " runs past the key table");
                }
                // The check starts at the clip's second key, so a clip of 0 or 1 keys has nothing
                // to compare.
                for (int key = first + 1; key < first + count; key++) {
                    if (times[key] < times[key - 1]) {
                        throw new IOException("clip " + clip + " goes back in time");
                    }
                }
                firsts[clip] = first;
                counts[clip] = count;
            }
            // The fields change only after both files are read and checked. Any IOException leaves
            // the tables as they were.
            this.clipKeys = firsts;
            this.clipKeyCounts = counts;
            this.keyTimes = times;
            this.keyFlags = flags;
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** A new Animator holding clip 0, stopped, with no node. */
    public final Animator createAnimator() {
        return new Animator(this.clipKeys, this.clipKeyCounts, this.keyTimes, this.keyFlags);
    }

    private static DataInputStream open(ModelSource loader, int id) throws IOException {
        InputStream stream = loader.open(id);
        // A missing resource is turned into an IOException, so it takes the same path as a broken
        // file.
        if (stream == null) {
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(stream);
    }
}
