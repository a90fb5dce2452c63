/*
 * Checks the title's last two rows. From row 0, LEFT wraps to the web row, whose URL the host
 * shows through MicroEmulator's message listener. One more LEFT reaches the exit row, which ends
 * the MIDlet.
 */
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class ExitTest extends GameHarness {

    @Test
    public void webRowHandsItsUrlToTheHostAndExitEndsTheMidlet() {
        Vector<String> messages = new Vector<>();
        Message.addListener((level, title, text, error) -> messages.add(text));
        toTitle();
        press(LEFT);
        press(FIRE);
        waitUntil("the host to show the URL", () -> messages.toString().contains("http://games.example/forward.jsp"));

        press(LEFT);
        assertTrue(MIDletBridge.getCurrentMIDlet() == RPGMIDlet.instance);
        press(FIRE);
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != RPGMIDlet.instance);
    }
}
