import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet entry point
 *
 */
public class Midlet extends MIDlet {

    /**
     * Flag indicating if the MIDlet has been paused or not
     */
    public static boolean paused = false;
    /**
     * Singleton instance
     */
    private static Midlet instance = null;

    /**
     * Default constructor (creates the singleton instance)
     */
    public Midlet() {
        instance = this;
    }

    /**
     * See MIDlet
     *
     * @throws MIDletStateChangeException
     */
    public void startApp() throws MIDletStateChangeException {
        // Startup and every resume after a pause pass through here, so the flag is cleared only
        // once the game canvas is shown again.
        Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
        if (paused) {
            // pauseApp ended the game loop: once it has left run(), start it again.
            GameCanvas canvas = (GameCanvas) GameCanvas.getInstance();
            try {
                canvas.thread.join();
            } catch (InterruptedException e) {
            }
            paused = false;
            canvas.startThread();
        }
        paused = false;
    }

    /**
     * See MIDlet
     */
    public void pauseApp() {
        // Set before notifyPaused so game code polling this flag stops work before the MIDlet
        // enters the paused state.
        paused = true;
        notifyPaused();
    }

    /**
     * See MIDlet
     *
     * @param unconditional
     * @throws MIDletStateChangeException
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Marks the game as stopped so code still reading the flag halts before the MIDlet is
        // destroyed.
        paused = true;
        notifyDestroyed();
    }

    /**
     * Gets the singleton instance of the MIDlet
     *
     * @return the MIDlet singleton instance
     */
    public static Midlet getInstance() {
        // Returns null until the platform has constructed the MIDlet.
        return instance;
    }
}
