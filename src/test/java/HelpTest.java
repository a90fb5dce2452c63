/*
 * Without a save, two RIGHT presses reach row 3, help. Help's two pages flip with soft left, and
 * soft right leaves. The next row, about, must show a first line different from help's first page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class HelpTest extends GameHarness {

    @Test
    public void helpFlipsItsTwoPagesAndAboutGoesBack() {
        toTitle();
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        waitState(13);
        assertEquals(0, num("helpPage"));
        String[] firstPage = (String[]) get("pageLines");
        press(SOFT_LEFT);
        assertEquals(1, num("helpPage"));
        assertNotEquals(firstPage[0], ((String[]) get("pageLines"))[0]);
        press(SOFT_LEFT);
        assertEquals(0, num("helpPage"));
        press(SOFT_RIGHT);
        waitState(11);

        press(RIGHT);
        press(FIRE);
        waitState(17);
        assertNotEquals(firstPage[0], ((String[]) get("pageLines"))[0]);
        press(SOFT_RIGHT);
        waitState(11);
    }
}
