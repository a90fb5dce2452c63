/*
 * Buys, browses and sells in chapter 0's shops. The weapon shop charges 35, caps a stack at 99 and
 * refuses an item dearer than the gold. After the script's dialog, a selling shop pays half the
 * price.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends GameHarness {

    @Test
    public void buySellInfoAndLeave() {
        newGame();
        walk(RIGHT, RIGHT, RIGHT, FIRE);
        finishScript();
        assertEquals(9, num("menuState"));
        assertEquals("a weapon shop", 0, num("menuCursor"));
        byte[] inventory = bytes("inventory");

        press(FIRE);
        assertEquals(165, num("money"));
        assertEquals(1, inventory[1]);
        inventory[1] = 99;
        press(FIRE);
        assertEquals("no more than 99 pieces", 165, num("money"));
        assertEquals(99, inventory[1]);
        inventory[1] = 1;

        // Six DOWN presses reach item 7's row.
        walk(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        press(FIRE);
        assertEquals("item 7 costs more than the gold", 165, num("money"));
        assertEquals(0, inventory[7]);

        press(RIGHT);
        assertEquals(10, num("menuState"));
        assertEquals(7, num("detailItem"));
        press(SOFT_RIGHT);
        assertEquals(9, num("menuState"));

        press(SOFT_RIGHT);
        assertEquals("the script goes on after the shop", 0, num("menuState"));
        assertEquals(1, eventRunning());
        finishScript();
        assertEquals("the selling shop", 4, num("menuCursor"));
        press(FIRE);
        // Integer halving: 165 + 35 / 2 = 165 + 17 = 182.
        assertEquals("sold for half of 35", 182, num("money"));
        assertEquals(0, inventory[1]);
        press(SOFT_RIGHT);
        assertEquals(-1, eventRunning());
    }
}
