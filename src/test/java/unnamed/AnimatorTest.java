/*
 * Tests Animator as NodeFactory builds it with a ModelSource loader, playing clips by id and
 * advancing them by elapsed milliseconds. PosedNode records the world time it was last animated
 * to, which shows that the animator drives its node to its current frame. The expected numbers are
 * the clips' data: clip 18 ends 2500 ms after its first key, clip 4 wraps every 1000 ms, and their
 * keys carry the flags checked.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.m3g.Group;

import org.junit.jupiter.api.Test;

/** The clips of /anim3d.bin and /keyframes.bin as tools/resources.py writes them. */
class AnimatorTest {

    /** A node that keeps the last world time it was animated to. */
    private static final class PosedNode extends Group {
        /**
         * -1 means the node was never animated.
         */
        int time = -1;

        public int animate(int worldTime) {
            this.time = worldTime;
            return 0;
        }
    }

    private static Animator animator() {
        NodeFactory factory = new NodeFactory();
        factory.setLoader(new ModelSource());
        return factory.createAnimator();
    }

    @Test
    void aCutsceneClipPlaysThroughItsKeysAndStopsOnTheLast() {
        Animator animator = animator();
        PosedNode node = new PosedNode();
        // node.time now shows the world time the animator passes to its node.
        animator.node = node;
        animator.play(18, true, false);
        int start = animator.getFrame();
        assertTrue(animator.isRunning());
        animator.advance(1000);
        assertEquals(start + 1000, animator.getFrame());
        assertEquals(start + 1000, node.time);
        animator.advance(5000);
        assertFalse(animator.isRunning());
        // Advancing 6000 ms in all stops at the last key, start + 2500, not past it.
        assertEquals(start + 2500, animator.getFrame());
        assertEquals(start + 2500, node.time);
        assertEquals(18, animator.animationId);
        assertEquals(1, animator.counter);
        // at half speed the same clip takes twice as long
        animator.speed = 64;
        animator.play(18, true, false);
        // At speed 64 the clip ends after 5000 ms, twice its 2500: still running at 4900, stopped
        // after 100 more.
        animator.advance(4900);
        assertTrue(animator.isRunning());
        animator.advance(100);
        assertFalse(animator.isRunning());
    }

    @Test
    void aLoopingClipWrapsToItsFirstKey() {
        Animator animator = animator();
        animator.play(4, true, true);
        int start = animator.getFrame();
        // 1100 ms into a clip that wraps at 1000 lands 100 ms past its first key, and counter
        // reads 2.
        animator.advance(1100);
        assertTrue(animator.isRunning());
        assertEquals(start + 100, animator.getFrame());
        assertEquals(2, animator.counter);
        animator.stop();
        // Once stopped, advancing leaves the frame where it is.
        animator.advance(100);
        assertEquals(start + 100, animator.getFrame());
        animator.reset();
        assertEquals(start, animator.getFrame());
        assertEquals(0, animator.counter);
    }

    @Test
    void frameFlagsComeFromTheCurrentKey() {
        Animator animator = animator();
        animator.play(18, true, false);
        // Until 1200 ms the first key's flags, 0, apply; at 1200 the next key's flags, 8, take
        // over.
        animator.advance(1199);
        assertEquals(0, animator.getFrameFlags());
        animator.advance(1);
        assertEquals(8, animator.getFrameFlags());
        animator.play(27, true, false);
        // Clip 27's first key carries flags 4, which apply as soon as it plays.
        assertEquals(4, animator.getFrameFlags());
    }
}
