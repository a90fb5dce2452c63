/*
 * With payCount at 7, chapter 0's end goes straight to chapter 1 and autosaves, and continue
 * resumes there. Each next chapter up to 6 starts on map 0 at (1, 1), and the one after 6 leads
 * back to the title.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PaidChapterTest extends GameHarness {

    /**
     * Waits until the chapter has loaded and its map is running.
     */
    static void assertChapterStart(int chapter) {
        waitUntil("chapter " + chapter, () -> num("chapter") == chapter && num("runtimeState") == 1);
        assertEquals(0, num("currentMap"));
        assertEquals(1, num("playerX"));
        assertEquals(1, num("playerY"));
    }

    @Test
    public void paidChaptersFollowEachOtherUpToTheTitle() throws Exception {
        toTitle();
        set("payCount", (byte) 7);
        newGame();
        walk(RIGHT, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, UP, RIGHT, RIGHT, RIGHT, RIGHT);
        assertChapterStart(1);
        RecordStore save = RecordStore.openRecordStore("YangJianRMS", false);
        // Record 1's first byte is 101 for the autosave; a save made from the system menu writes
        // the chapter there instead.
        assertEquals("the autosave's slot", 101, save.getRecord(1)[0]);
        assertEquals("no map record at a chapter's end", 2, save.getNumRecords());
        save.closeRecordStore();

        walk(SOFT_LEFT, UP, FIRE);
        waitState(11);
        walk(RIGHT, FIRE);
        assertChapterStart(1);

        // In these chapters a single RIGHT reaches the chapter's end.
        for (int chapter = 2; chapter <= 6; chapter++) {
            press(RIGHT);
            assertChapterStart(chapter);
        }
        press(RIGHT);
        waitState(11);
    }
}
