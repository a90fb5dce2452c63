/*
 * Checks that the game starts in state 12 with a splash image, and that pressing FIRE opens the
 * title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void splashShowsAndAKeyOpensTheTitle() {
        assertEquals(12, num("runtimeState"));
        assertNotNull(get("splashImage"));
        Game.instance.keyPressed(Game.instance.getKeyCode(FIRE));
        waitState(11);
        assertNotNull(get("titleMenu"));
    }
}
