/*
 * Without payment, chapter 0's end opens state 102, whose first line is the fourth story text,
 * trimmed. FIRE there leaves payCount at 0 because the host refuses the message, and soft right
 * returns to the title.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaymentTest extends GameHarness {

    @Test
    public void unpaidEndOfChapterShowsThePrompt() {
        newGame();
        walk(RIGHT, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT);
        assertEquals(1, num("currentMap"));
        walk(UP, RIGHT, RIGHT, RIGHT, RIGHT);
        waitState(102);
        assertEquals("the prompt opens with the payment text",
                ((String[]) get("storyTexts"))[3].trim(), ((String[]) get("pageLines"))[0]);

        press(FIRE);
        assertEquals("the host refuses the message", 0, num("payCount"));
        assertEquals(102, num("runtimeState"));
        press(SOFT_RIGHT);
        waitState(11);
    }
}
