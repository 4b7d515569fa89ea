package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

/**
 * The settings and the career's progress go to the record stores and come back at the next start;
 * a save the game cannot read is replaced by a fresh one.
 */
class SaveTest {

    @Test
    void theLanguageAndTheProgressAreThereAgainAtTheNextStart() throws Exception {
        Device.startGame();
        Device.toTheMainMenu();
        GameCanvas first = Device.canvas;
        // Stage 3 gets result 2, which must read back after the restart; stage 4 is left untouched
        // as the control.
        first.recordResult(3, (byte) 2);
        first.unlock(3);
        // the game saves as it shuts down; then the progress is forgotten in memory, so that only
        // the record stores can bring it back
        first.shutdown();
        first.resetProgress();

        Device.startGame();
        assertEquals(1, Device.waitFor(0, 1), "the language was saved: the sound prompt comes first");
        Device.toTheMainMenu();
        assertEquals(2, GameCanvas.getResult(3));
        assertTrue(Device.canvas.isUnlocked(3));
        assertEquals(0, GameCanvas.getResult(4));
        Device.canvas.shutdown();
    }

    @Test
    void aSaveOfAnotherVersionGivesAFreshCareer() throws Exception {
        Device.setUp();
        RecordStore store = RecordStore.openRecordStore("nfs12dat_3D", true);
        byte[] old = {0, 0, 0, 99, 1, 2, 3};
        // Record IDs start at 1: an empty store gets the record added, and otherwise record 1 is
        // overwritten.
        if (store.getNumRecords() == 0) {
            store.addRecord(old, 0, old.length);
        } else {
            store.setRecord(1, old, 0, old.length);
        }
        // The store is closed before the game starts, so the game finds the unreadable record in
        // place.
        store.closeRecordStore();
        Device.startGame();
        Device.toTheMainMenu();
        assertEquals(0, GameCanvas.getResult(3), "nothing won yet");
        assertTrue(!Device.canvas.isUnlocked(3));
        Device.canvas.shutdown();
    }
}
