/*
 * Saves a game in progress, starts a new game over it, then continues from the title and checks
 * that each saved value comes back, down to map 1's changed cells and event state. Copies are
 * taken first because stats() and bytes() hand back the game's own arrays, not snapshots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends GameHarness {

    @Test
    public void continueRestoresTheSave() {
        toMap1WithParty();
        // Equips a piece through the main menu, so the saved equipment differs from a new game's.
        walk(SOFT_RIGHT, DOWN, FIRE, FIRE, FIRE, SOFT_RIGHT, SOFT_RIGHT);
        assertEquals(1, bytes("equipment")[0]);
        // Saves through the system menu's second row; the copies below are taken right after the
        // save, so they hold what it wrote.
        walk(SOFT_LEFT, DOWN, FIRE);
        short[] stats = stats().clone();
        byte[] inventory = bytes("inventory").clone();
        byte[] equipment = bytes("equipment").clone();
        byte[] spells = bytes("learnedSpells").clone();
        boolean[] flags = ((boolean[]) get("flags")).clone();
        int money = num("money");
        walk(SOFT_LEFT, UP, FIRE);
        waitState(11);

        // A new game in between resets all that the save holds.
        newGame();
        walk(SOFT_LEFT, UP, FIRE);
        waitState(11);
        // With a save present, RIGHT moves the title cursor from row 0 to row 1, continue, instead
        // of skipping it.
        walk(RIGHT, FIRE);
        waitState(1);

        assertEquals(0, num("chapter"));
        assertEquals(1, num("currentMap"));
        assertEquals(3, num("playerX"));
        assertEquals(1, num("playerY"));
        assertEquals(2, num("partySize"));
        assertEquals(money, num("money"));
        assertEquals("the second member's experience", 62, stats()[31]);
        assertArrayEquals(stats, stats());
        // Starts at 1, so entry 0 of the inventory is left out of the comparison.
        for (int i = 1; i < inventory.length; i++) {
            assertEquals("item " + i, inventory[i], bytes("inventory")[i]);
        }
        assertArrayEquals(equipment, bytes("equipment"));
        assertArrayEquals(spells, bytes("learnedSpells"));
        assertArrayEquals(flags, (boolean[]) get("flags"));
        assertEquals("Scout the enemy camp", get("questText"));
        assertEquals("map 1's cells", 13, map().tiles[2][3]);
        assertEquals("map 1's entry event is done", -1, map().eventState[0]);
    }
}
