/*
 * Goes through the system menu that soft left opens on the map. The first row resumes play, and
 * the second saves three records with 0 in record 1's first byte. The third switches music off and
 * stores that, and UP then FIRE returns to the title.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SystemMenuTest extends GameHarness {

    @Test
    public void resumeSaveMusicAndBackToTitle() throws Exception {
        newGame();
        press(SOFT_LEFT);
        assertEquals(1, num("menuState"));
        press(FIRE);
        assertEquals("resume", 0, num("menuState"));

        walk(SOFT_LEFT, DOWN, FIRE);
        assertEquals(0, num("menuState"));
        RecordStore save = RecordStore.openRecordStore("YangJianRMS", false);
        assertEquals("state, quest text and maps", 3, save.getNumRecords());
        assertEquals("the chapter's slot", 0, save.getRecord(1)[0]);
        save.closeRecordStore();

        walk(SOFT_LEFT, DOWN, DOWN, FIRE);
        assertEquals(0, num("musicOn"));
        RecordStore sound = RecordStore.openRecordStore("sound", false);
        assertEquals(0, sound.getRecord(1)[0]);
        sound.closeRecordStore();
        press(SOFT_RIGHT);
        assertEquals(0, num("menuState"));

        walk(SOFT_LEFT, UP, FIRE);
        waitState(11);
    }
}
