/*
 * Checks that random encounters start only in chapters whose maps list them. With every roll
 * fixed, chapter 0 stays on the map, while chapter 1 opens a battle against enemy 1 from which the
 * party then flees.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncounterTest extends GameHarness {

    @Test
    public void encountersOnlyWhereTheMapListsThemAndFlight() {
        toTitle();
        // From here every randomInt(i) gives 13 % i.
        fixRandom(13);
        newGame();
        walk(DOWN, UP, DOWN);
        assertTrue("the roll came up", num("stepCount") < 0);
        assertEquals("chapter 0 has no encounters", 1, num("runtimeState"));
        walk(SOFT_LEFT, UP, FIRE);
        waitState(11);

        toChapter1();
        walk(DOWN, UP, DOWN);
        waitState(2);
        assertEquals(1, num("enemyId"));
        assertEquals("the second entry of the list", 2, num("enemyImage"));
        assertEquals(stats()[21], stats()[22]);

        stats()[12] = 0;
        walk(RIGHT, FIRE);
        waitState(1);
        assertEquals("fled", 2, num("battleResult"));
        assertEquals(1, stats()[12]);
        assertTrue(stats()[2] >= 1);
    }
}
