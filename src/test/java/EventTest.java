/*
 * Plays chapter 0 by hand to check event scripts: map 0's entry event, a person whose script opens
 * a shop and goes on after it, an area event that changes maps, a chest that pays once and sets
 * flag 10, and map 1's entry event, which waits for that flag before granting its rewards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EventTest extends GameHarness {

    @Test
    public void eventsRunTheirScripts() {
        toTitle();
        press(FIRE);
        waitUntil("map 0's entry event", () -> num("runtimeState") == 1 && eventRunning() == 0);
        press(FIRE);
        assertEquals(1, num("dialogPage"));
        press(SOFT_LEFT);
        // Confirms the remaining pages until dialogPage drops back to 0, which happens when the
        // dialog closes.
        while (num("dialogPage") > 0) {
            press(FIRE);
        }
        assertEquals("the caption box follows the dialog", 1, Game.scriptStep);
        press(FIRE);
        assertEquals(-1, eventRunning());

        // The person: a dialog, the shop, and after leaving it the script goes on.
        walk(RIGHT, RIGHT, RIGHT, FIRE);
        assertEquals(1, eventRunning());
        // eventCommands[1][scriptStep] gives the index of the running command; that index picks
        // its argument from commandArg1 and its kind from commandType.
        assertEquals(2, map().commandArg1[map().eventCommands[1][Game.scriptStep]]);
        finishScript();
        assertEquals(9, num("menuState"));
        press(SOFT_RIGHT);
        assertEquals(0, num("menuState"));
        assertEquals("the dialog after the shop", 6, map().commandType[map().eventCommands[1][Game.scriptStep]]);
        finishScript();
        press(SOFT_RIGHT);
        assertEquals(-1, eventRunning());

        // The area event leads to map 1, whose entry event waits for the chest's flag.
        walk(DOWN, DOWN, DOWN, DOWN, RIGHT);
        assertEquals(1, num("currentMap"));
        assertEquals(1, num("partySize"));
        // Map 1's entry event is still pending here because the chest's flag is not yet set.
        assertEquals(0, map().eventState[0]);
        walk(LEFT, DOWN, DOWN, DOWN, DOWN);
        assertEquals(0, num("currentMap"));
        assertEquals(3, num("playerX"));
        assertEquals(3, num("playerY"));

        // The chest gives its goods once, hides itself and sets the flag.
        walk(LEFT, LEFT, DOWN);
        press(FIRE);
        assertEquals(250, num("money"));
        assertEquals(1, bytes("inventory")[20]);
        assertEquals(1, bytes("inventory")[1]);
        assertEquals(0, map().objActive[1]);
        assertTrue(((boolean[]) get("flags"))[10]);
        // A second FIRE at the chest must leave the money at 250, which shows that its goods come
        // only once.
        press(FIRE);
        assertEquals(250, num("money"));

        // Kept so that the entry event's +5 to this stat can be checked at the end.
        short defense = stats()[6];
        walk(RIGHT, DOWN, DOWN, RIGHT, RIGHT);
        assertEquals(1, num("currentMap"));
        assertEquals("the full-screen caption", 8, map().commandType[map().eventCommands[0][Game.scriptStep]]);
        press(FIRE);
        assertEquals(-1, eventRunning());
        assertEquals(2, num("partySize"));
        assertEquals(1, bytes("learnedSpells")[10]);
        assertEquals("Scout the enemy camp", get("questText"));
        assertEquals(3, num("playerX"));
        assertEquals(1, num("playerY"));
        assertEquals("the view pans back to the player", 3, map().originX);
        assertEquals(1, map().originY);
        assertEquals(13, map().tiles[2][3]);
        assertEquals(7, map().objSprite[0]);
        assertEquals(6, num("playerDirection"));
        assertEquals(defense + 5, stats()[6]);
    }
}
