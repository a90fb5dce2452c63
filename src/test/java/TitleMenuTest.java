/*
 * Checks that the title cursor wraps between rows 0 and 6 and skips row 1, continue, until the
 * save store exists. Even an empty store makes RIGHT stop on that row.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TitleMenuTest extends GameHarness {

    @Test
    public void rowsWrapAndContinueNeedsASave() throws Exception {
        toTitle();
        press(RIGHT);
        assertEquals("continue is skipped without a save", 2, num("titleCursor"));
        press(LEFT);
        assertEquals(0, num("titleCursor"));
        press(LEFT);
        assertEquals(6, num("titleCursor"));
        press(RIGHT);
        assertEquals(0, num("titleCursor"));

        RecordStore.openRecordStore("YangJianRMS", true).closeRecordStore();
        press(RIGHT);
        assertEquals("continue is offered once a save exists", 1, num("titleCursor"));
    }
}
