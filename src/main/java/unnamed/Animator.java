package unnamed;

import javax.microedition.m3g.Node;

/**
 * Plays the 3D key-frame clips of /anim3d.bin and /keyframes.bin (read by NodeFactory) for one
 * M3G node. A clip is a run of keys; each key holds a world time of the node's M3G animation and
 * the event flags that hold from that key to the next (4: the camera rail moves at a fixed
 * speed, 8: the camera rail decelerates). Playing a clip runs the world time from its first key
 * to its last, at speed / 128 of real time; a looping clip then starts again from its first key,
 * any other clip stops on its last. A new Animator holds clip 0, stopped at its first key.
 */
public final class Animator {

    /** The node posed at the clip's world time on every advance while playing; none when null. */
    public Node node;
    /** Playback rate: 128 plays the clip in real time (77 at 0.6 of it). */
    public int speed = 128;
    /** The clip playing, or the last one played. */
    public int animationId;
    /** Passes the clip has completed since it was started: each wrap of a loop, or its end. */
    public int counter;

    // the clip table: per clip its first key and key count; per key its world time and flags
    private final int[] clipKeys;
    private final int[] clipKeyCounts;
    private final int[] keyTimes;
    private final byte[] keyFlags;

    // the current clip: its keys, its world time at the first key, and its length in ms
    private int firstKey;
    private int keyCount;
    private int startTime;
    private int length;
    // time into the clip, in 1/128 ms
    private int elapsed;
    private boolean looping;
    private boolean running;

    Animator(int[] clipKeys, int[] clipKeyCounts, int[] keyTimes, byte[] keyFlags) {
        this.clipKeys = clipKeys;
        this.clipKeyCounts = clipKeyCounts;
        this.keyTimes = keyTimes;
        this.keyFlags = keyFlags;
        this.select(0);
    }

    /**
     * Plays the clip: from its first key when restart is set or the clip is another one, otherwise
     * on from where it stands. A clip with no keys (or an id the table lacks) does not play.
     */
    public final void play(int clip, boolean restart, boolean loop) {
        // A call for the same clip without restart keeps elapsed and counter, so a looping clip
        // carries on from where it stands instead of jumping back.
        if (restart || clip != this.animationId) {
            this.elapsed = 0;
            this.counter = 0;
        }
        this.select(clip);
        this.looping = loop;
        this.play();
    }

    /** Plays the current clip on from where it stands; from its first key once it has ended. */
    public final void play() {
        if (this.keyCount == 0) {
            this.running = false;
            return;
        }
        // elapsed counts 1/128 ms, so the clip's end is length << 7. A one-shot clip parked on its
        // last key starts over from its first.
        if (this.elapsed >= this.length << 7) {
            this.elapsed = 0;
        }
        this.running = true;
    }

    /** Stops and goes back to the clip's first key; no pass completed. */
    public final void reset() {
        this.running = false;
        this.elapsed = 0;
        this.counter = 0;
    }

    /** Stops where the clip stands. */
    public final void stop() {
        this.running = false;
    }

    /**
     * Runs the clip on by ms of real time (scaled by speed) and poses the node at the new world
     * time. A looping clip wraps to its first key; any other clip stops on its last key.
     */
    public final void advance(int ms) {
        if (!this.running) {
            return;
        }
        if (ms > 0) {
            // At speed 128, a 40 ms frame adds 5120, which is 40 ms of world time after the >> 7
            // in getFrame. At speed 77 it adds 3080, about 24 ms.
            this.elapsed += ms * this.speed;
        }
        int end = this.length << 7;
        if (this.elapsed >= end) {
            // A clip of a single key has length 0. The end > 0 test sends it to the stop branch,
            // which avoids a division by zero in the wrap below.
            if (this.looping && end > 0) {
                // One long frame can pass the end several times, and each pass counts. With end
                // 12800 (100 ms) and elapsed 30000, counter grows by 2 and elapsed becomes 4400.
                this.counter += this.elapsed / end;
                this.elapsed %= end;
            } else {
                this.counter++;
                this.elapsed = end;
                this.running = false;
            }
        }
        if (this.node != null) {
            this.node.animate(this.getFrame());
        }
    }

    /** Whether a clip is playing (a one-shot clip stops on its last key). */
    public final boolean isRunning() {
        return this.running;
    }

    /** The world time the clip stands at: the time to pass to Object3D.animate(int). */
    public final int getFrame() {
        return this.startTime + (this.elapsed >> 7);
    }

    /** The event flags of the clip's current key: the last key whose world time has come. */
    public final int getFrameFlags() {
        int frame = this.getFrame();
        int flags = 0;
        int last = this.firstKey + this.keyCount;
        // Keys are assumed to be in time order. The loop stops at the first key not yet reached,
        // so the result comes from the latest key reached. It is 0 before the first key or for a
        // clip with no keys.
        for (int key = this.firstKey; key < last && this.keyTimes[key] <= frame; key++) {
            flags = this.keyFlags[key] & 0xFF;
        }
        return flags;
    }

    private void select(int clip) {
        this.animationId = clip;
        // An id outside the table selects no keys, and play() then leaves the animator stopped.
        if (clip >= 0 && clip < this.clipKeys.length) {
            this.firstKey = this.clipKeys[clip];
            this.keyCount = this.clipKeyCounts[clip];
        } else {
            this.firstKey = 0;
            this.keyCount = 0;
        }
        if (this.keyCount == 0) {
            this.startTime = 0;
            this.length = 0;
        } else {
            this.startTime = this.keyTimes[this.firstKey];
            // The length is measured from the first key to the last. Keys at world times 200 and
            // 700 give startTime 200 and length 500 ms.
            this.length = this.keyTimes[this.firstKey + this.keyCount - 1] - this.startTime;
        }
    }
}
