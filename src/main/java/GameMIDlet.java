import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it shows a GameCanvas and runs its loop on a thread of its own.
 * GameCanvas reaches it through the statics to quit, open a link and charge a purchase.
 */
public class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    /** The screen a purchase prompt returns to. */
    public static Displayable menu;

    protected void startApp() {
        // startApp runs again after a pause; this guard keeps it from building a second canvas and
        // loop thread.
        if (instance == null) {
            instance = this;
            GameCanvas canvas = new GameCanvas();
            menu = canvas;
            Display.getDisplay(this).setCurrent(canvas);
            // The canvas runs as a Runnable on this thread, not on the thread that called
            // startApp.
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }
}
