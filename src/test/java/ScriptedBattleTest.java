/*
 * With rolls fixed at 13, plays chapter 1's scripted fight against enemy 2. The hero attacks, the
 * second member heals the hero, and the enemy fells the second member. The hero then wins with
 * experience, a level, a spell, gold and a drop, and the event scripts continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptedBattleTest extends GameHarness {

    @Test
    public void scriptedBattleToVictory() {
        toTitle();
        fixRandom(13);
        toChapter1();
        walk(DOWN, DOWN, FIRE);
        waitState(2);
        assertEquals(2, num("enemyId"));
        short[] stats = stats();
        byte[] inventory = bytes("inventory");

        press(FIRE);
        waitTurn(1);
        assertTrue("the hero's attack hit", stats[22] < stats[21]);

        // The second member heals the hero through the target choice.
        stats[2] = 20;
        // The healer's life drops to 1 so the enemy's next hit fells it.
        stats[12] = 1;
        walk(LEFT, FIRE, FIRE);
        assertEquals("choosing a target", 3, num("battlePhase"));
        press(FIRE);
        waitTurn(2);
        // The heal adds a fifth of the hero's maximum life: with stats[1] at 60, that is 20 + 12 =
        // 32.
        assertEquals(20 + stats[1] / 5, stats[2]);
        assertEquals(stats[13] - 5, stats[14]);

        // The enemy's attack hits the second member, who falls.
        waitTurn(0);
        assertEquals("the hero is not hit", 20 + stats[1] / 5, stats[2]);
        assertEquals(0, stats[12]);
        assertEquals(1, num("partySize"));

        // Experience set to 20, so the 5 from this win reaches 25 and triggers the level-up
        // checked below.
        stats[30] = 20;
        int money = num("money");
        press(FIRE);
        waitUntil("the result screen", () -> num("battlePhase") == 4);
        assertEquals("victory", 0, num("battleResult"));
        assertEquals(25, stats[30]);
        assertEquals("level up", 2, stats[0]);
        assertEquals("the spell of level 2", 1, bytes("learnedSpells")[1]);
        assertEquals(money + 3, num("money"));
        assertEquals("the drop", 1, inventory[24]);
        assertEquals("experience, level up, gold, drop", 4, num("resultCount"));

        press(FIRE);
        waitState(1);
        assertEquals("the fallen member comes back", 2, num("partySize"));
        assertEquals(1, stats[12]);
        assertEquals("the script goes on with its dialog", 1, eventRunning());
        finishScript();
        press(FIRE);
        assertEquals("the event for beating enemy 2", 2, eventRunning());
        finishScript();
        assertEquals(1, inventory[21]);
    }
}
