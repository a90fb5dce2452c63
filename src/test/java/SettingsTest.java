/*
 * On state 16, FIRE switches music off and soft left switches it on again. Each change is written
 * at once to the single record of the "sound" store, whose first byte follows musicOn.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends GameHarness {

    /**
     * Opens the store without creating it, so a store that was never written fails the test.
     */
    static int storedSound() throws Exception {
        RecordStore store = RecordStore.openRecordStore("sound", false);
        try {
            assertEquals(1, store.getNumRecords());
            return store.getRecord(1)[0];
        } finally {
            store.closeRecordStore();
        }
    }

    @Test
    public void fireSwitchesMusicAndStoresIt() throws Exception {
        toTitle();
        press(RIGHT);
        press(FIRE);
        waitState(16);
        assertEquals(1, num("musicOn"));
        press(FIRE);
        assertEquals(0, num("musicOn"));
        assertEquals(0, storedSound());
        press(SOFT_LEFT);
        assertEquals(1, num("musicOn"));
        assertEquals(1, storedSound());
        press(SOFT_RIGHT);
        waitState(11);
    }
}
