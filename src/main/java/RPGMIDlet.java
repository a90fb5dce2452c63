/*
 * MIDlet entry point that keeps itself and its Display in static fields and shows a new Game on
 * the first startApp; later resumes keep whatever screen is current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet {

    private static Display display;

    public static RPGMIDlet instance;

    public RPGMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
    }

    public void startApp() { 
        if(display.getCurrent()==null) {
            display.setCurrent(new Game());
        }
    }

    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
