/*
 * Pauses and resumes the MIDlet through MicroEmulator's MIDletAccess while state 16 is shown. The
 * same Game canvas must stay current and keep that state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest extends GameHarness {

    @Test
    public void resumingKeepsTheCurrentScreen() throws Exception {
        toTitle();
        press(RIGHT);
        press(FIRE);
        waitState(16);
        Game game = Game.instance;
        MIDletAccess access = MIDletBridge.getMIDletAccess(RPGMIDlet.instance);
        access.pauseApp();
        access.startApp();
        assertSame(game, Game.instance);
        assertSame(game, Display.getDisplay(RPGMIDlet.instance).getCurrent());
        assertEquals(16, num("runtimeState"));
    }
}
