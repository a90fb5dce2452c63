/*
 * Walks map 0 with digit keys and arrows, checking that the view's origin follows each step. The
 * map's edge and a blocked cell must each stop a step, and a blocked step must still turn the
 * player.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WalkTest extends GameHarness {

    static void assertAt(int x, int y) {
        assertEquals(x, num("playerX"));
        assertEquals(y, num("playerY"));
        assertEquals("the view follows", x, map().originX);
        assertEquals("the view follows", y, map().originY);
    }

    @Test
    public void arrowsAndDigitsStepUntilBlocked() {
        newGame();
        pressCode('7');
        assertAt(1, 2);
        pressCode('3');
        assertAt(1, 1);
        pressCode('1');
        assertAt(0, 1);
        pressCode('9');
        assertAt(1, 1);
        press(UP);
        assertAt(1, 0);
        press(UP);
        assertEquals("the map's edge stops the step", 0, num("playerY"));
        press(RIGHT);
        assertEquals("a blocked cell stops the step", 1, num("playerX"));
        assertEquals("the player turns all the same", 4, num("playerDirection"));
        press(LEFT);
        press(DOWN);
        assertAt(0, 1);
    }
}
