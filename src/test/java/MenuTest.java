/*
 * Walks the main menu with both members: status, items with their tabs, using medicine and
 * equipping, the equipment screen, a heal cast by the second member, and the quest text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends GameHarness {

    @Test
    public void mainMenuScreens() {
        toMap1WithParty();
        assertEquals(2, num("partySize"));
        byte[] inventory = bytes("inventory");
        byte[] equipment = bytes("equipment");
        short[] stats = stats();

        // Soft right on the map opens the main menu, menuState 2.
        press(SOFT_RIGHT);
        assertEquals(2, num("menuState"));
        press(FIRE);
        assertEquals("status", 3, num("menuState"));
        press(DOWN);
        assertEquals("the second member's status", 1, num("menuCursor"));
        press(SOFT_RIGHT);

        walk(DOWN, FIRE);
        assertEquals("items", 4, num("menuState"));
        assertArrayEquals(new byte[] { 1, 2 }, bytes("shopListItems"));
        // After DOWN, three RIGHT presses step through the item tabs to the one that lists only
        // item 20.
        walk(DOWN, RIGHT, RIGHT, RIGHT);
        assertArrayEquals("the medicine tab", new byte[] { 20 }, bytes("shopListItems"));
        assertEquals("a new tab starts on its first row", 0, num("listCursor"));
        // Life is set to 40 so the medicine's gain runs past stats[1] and the cap shows.
        stats[2] = 40;
        walk(FIRE, FIRE);
        assertEquals("life is capped at its maximum", stats[1], stats[2]);
        assertEquals(0, inventory[20]);
        assertEquals(0, bytes("shopListItems").length);

        // Back on the first tab, FIRE twice equips item 1; FIRE twice more then swaps in item 2.
        walk(LEFT, LEFT, LEFT, FIRE, FIRE);
        assertEquals(1, equipment[0]);
        assertEquals(0, inventory[1]);
        walk(FIRE, FIRE);
        assertEquals(2, equipment[0]);
        assertEquals("the old piece goes back to the bag", 1, inventory[1]);
        assertEquals(0, inventory[2]);
        press(SOFT_RIGHT);
        assertEquals(1, num("menuCursor"));

        walk(DOWN, FIRE);
        assertEquals("equipment", 11, num("menuState"));
        press(DOWN);
        assertEquals(1, num("menuCursor"));
        press(SOFT_RIGHT);

        walk(DOWN, FIRE);
        assertEquals("spells", 6, num("menuState"));
        assertArrayEquals(new byte[] { 4 }, bytes("spellList"));
        press(RIGHT);
        assertArrayEquals(new byte[] { 10 }, bytes("spellList"));
        stats[12] = 20;
        press(FIRE);
        assertEquals("the heal target", 7, num("menuState"));
        walk(DOWN, FIRE);
        // The heal adds four times the target's maximum life over 20, using integer division: with
        // stats[11] at 50, that is 20 + 200 / 20 = 30.
        assertEquals(20 + stats[11] * 4 / 20, stats[12]);
        assertEquals("paid from the second member's mana", stats[13] - 5, stats[14]);
        assertEquals(6, num("menuState"));
        press(SOFT_RIGHT);

        walk(DOWN, FIRE);
        assertEquals("the quest text", 8, num("menuState"));
        press(FIRE);
        assertEquals(2, num("menuState"));
        // Closing the quest text leaves the main menu's cursor on the quest row, index 4.
        assertEquals(4, num("menuCursor"));
        press(SOFT_RIGHT);
        assertEquals(0, num("menuState"));
    }
}
