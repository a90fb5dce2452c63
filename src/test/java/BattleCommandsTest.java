import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleCommandsTest extends GameHarness {

    @Test
    public void spellsItemsInfoAndDefeat() {
        toTitle();
        fixRandom(0);
        toChapter1();
        walk(DOWN, DOWN, FIRE);
        waitState(2);
        short[] stats = stats();
        byte[] inventory = bytes("inventory");

        // The hero's spell: too little mana shows the box and spends nothing.
        stats[4] = 0;
        walk(LEFT, FIRE, FIRE);
        assertEquals(1, num("lowMana"));
        press(FIRE);
        assertEquals(0, num("lowMana"));
        assertEquals(0, stats[4]);
        stats[4] = 20;
        press(FIRE);
        waitTurn(1);
        assertEquals(15, stats[4]);
        assertTrue("the spell hit", stats[22] < stats[21]);

        // The second member uses medicine on itself, after a look at the item's info.
        walk(DOWN, FIRE, RIGHT);
        assertEquals(10, num("menuState"));
        assertEquals(20, num("detailItem"));
        press(FIRE);
        waitState(2);
        stats[12] = 30;
        walk(FIRE, UP, FIRE);
        waitTurn(2);
        assertEquals(40, stats[12]);
        assertEquals(0, inventory[20]);

        // Enemy 10 casts its spell at the hero, whose life drops by its damage once.
        set("enemyId", (byte) 10);
        waitUntil("the enemy's spell", () -> num("lastAction") == 16);
        waitTurn(0);
        assertEquals(stats[1] - num("damage"), stats[2]);

        // Next time the hero falls.
        stats[2] = 1;
        press(FIRE);
        waitTurn(1);
        press(FIRE);
        waitUntil("the defeat box", () -> num("battleDefeated") == 1);
        assertEquals(0, stats[2]);
        press(FIRE);
        waitState(11);
    }
}
