/*
 * Checks through isPlaying that the SoundManager singleton, fed by ModelSource, starts nothing
 * while sound is disabled and starts track 9 once it is enabled. It also checks that the priority
 * set before effect 1 decides whether the track keeps playing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SoundManagerTest {

    private static final int MUSIC = 9;
    private static final int CONFIRM = 1;

    @Test
    void soundsPlayFromTheirResourcesOnlyWhileSoundIsOn() throws Exception {
        Device.setUp();
        SoundManager audio = SoundManager.getInstance();
        audio.setLoader(new ModelSource());
        audio.setEnabled(false);
        audio.play(MUSIC);
        assertFalse(audio.isPlaying());

        audio.setEnabled(true);
        audio.setLoops(-1);
        audio.setPriority(0);
        audio.play(MUSIC);
        assertTrue(audio.isPlaying());
        // An effect that may not interrupt leaves the music on; one that may, cuts it
        audio.setPriority(1);
        audio.play(CONFIRM);
        assertTrue(audio.isPlaying());
        audio.setPriority(0);
        audio.play(CONFIRM);
        assertFalse(audio.isPlaying());

        audio.play(MUSIC);
        // Disabling sound while the track plays must stop it at once, not only block later play
        // calls.
        audio.setEnabled(false);
        assertFalse(audio.isPlaying());
    }
}
