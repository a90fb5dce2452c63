/*
 * Checks that FIRE on the title's first row loads chapter 0 fully, with loadProgress at 360. The
 * game must then start map 0 at (1, 1) with one member and 200 gold, and run the entry event
 * without a key press.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameHarness {

    @Test
    public void newGameLoadsChapterZeroAndRunsItsEntryEvent() {
        toTitle();
        press(FIRE);
        waitUntil("the entry event to run without a key", () -> num("runtimeState") == 1 && eventRunning() == 0);
        assertEquals(360, num("loadProgress"));
        assertEquals(0, num("chapter"));
        assertEquals(0, num("currentMap"));
        assertEquals(1, num("playerX"));
        assertEquals(1, num("playerY"));
        assertEquals(1, num("partySize"));
        assertEquals(200, num("money"));
    }
}
