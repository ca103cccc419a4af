/*
 * Runs the game as a MIDlet. The first startApp builds one GameController and starts its thread,
 * and every startApp then resumes it. pauseApp passes the pause on, and destroyApp sets the shared
 * run state to -1.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMOUN
        extends MIDlet {

    public static GloftMOUN instance;
    private static GameController controller;

    public GloftMOUN() {
        instance = this;
    }

    @Override
    public final void startApp() {
        // The controller is null only before the first start, so a later start reuses it.
        if (controller == null) {
            controller = new GameController(this, Display.getDisplay(this));
            controller.startThread();
        }
        controller.resume();
    }

    @Override
    public final void pauseApp() {
        controller.pause();
    }

    @Override
    public final void destroyApp(boolean unconditional) {
        if (controller != null) {
            GameController.runState = -1;
        }     
    }
}
