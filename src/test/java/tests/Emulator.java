package tests;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the README does (MicroEmulator, here headless, with its MIDlet class
 * loader and the JAD's properties), presses keys through the emulator's display and reads the
 * game's static state through the MIDlet's own class loader.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts GloftMOUN with records kept in files under the user.home the build sets. */
    static Emulator start() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes",
                "--resizableDevice", "240", "320", "GloftMOUN", "--propertiesjad", "GloftMOUN.jad"});
        long end = System.currentTimeMillis() + 60000;
        MIDlet m;
        while ((m = MIDletBridge.getCurrentMIDlet()) == before || m == null
                || !m.getClass().getName().equals("GloftMOUN")) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
        return new Emulator(m);
    }

    /** Starts the game, answers the sound prompt with yes and waits for the main menu. */
    static Emulator startToMenu() throws Exception {
        Emulator game = start();
        game.waitForDialog(72, 60000);
        game.press(FIRE);
        game.waitForNoDialog(5000);
        Thread.sleep(1500);
        game.press(FIRE);
        game.waitForState(6, 5000);
        return game;
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases one key, leaving the game a few frames to see each. */
    void press(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(150);
        display().keyReleased(key);
        Thread.sleep(150);
    }

    /** Holds a key down for the given time. */
    void hold(int key, long millis) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(millis);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    /** A static field of one of the game's classes, as the running game sees it. */
    Object get(String className, String field) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int intField(String className, String field) throws Exception {
        return ((Integer) get(className, field)).intValue();
    }

    int state() throws Exception {
        return intField("GameController", "gameState");
    }

    /** True once the MIDlet has been destroyed and the emulator has gone back to its launcher. */
    boolean ended() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    void waitForState(final int state, long millis) throws Exception {
        waitFor("state " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(state() == state);
            }
        }, millis);
    }

    private boolean flag(String field) throws Exception {
        return ((Boolean) get("GameController", field)).booleanValue();
    }

    /**
     * Waits for the loading screen (state 4) to finish its load, then presses fire once: the
     * level (state 15) starts, and no later press reaches its opening bubble.
     */
    void enterLevel() throws Exception {
        waitFor("the loaded level", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(state() == 4 && !flag("initialized") && flag("loaded") && flag("loadStepsDone"));
            }
        }, 25000);
        press(FIRE);
        waitForState(15, 10000);
    }

    /** Waits for the state and for its first frames, which set its menu up. */
    void enter(int state, long millis) throws Exception {
        waitForState(state, millis);
        Thread.sleep(300);
    }

    /** Waits until a level's speech bubble is open, and for a frame to draw it. */
    void waitForBubble() throws Exception {
        waitFor("the bubble", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(intField("GameController", "bubblePhase") != 0);
            }
        }, 5000);
        Thread.sleep(200);
    }

    /** Waits until the yes/no or message dialog with this text id is open. */
    void waitForDialog(final int id, long millis) throws Exception {
        waitFor("dialog " + id, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(((Integer) get("GameController", "dialogTextId")).intValue() == id
                        && ((Boolean) get("GameController", "dialogShown")).booleanValue());
            }
        }, millis);
    }

    /** Waits until no dialog is open. */
    void waitForNoDialog(long millis) throws Exception {
        waitFor("the dialog to close", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(!((Boolean) get("GameController", "dialogShown")).booleanValue());
            }
        }, millis);
    }

    /** Ends the MIDlet as the emulator does when its window closes. */
    void destroy() throws Exception {
        if (!ended()) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (IndexOutOfBoundsException raced) {
                // the emulator walks its media player list while the ending run loop closes the
                // game's players; the wait below still checks that the game ended
            }
        }
        // the run loop drops its key buffers as it ends, just before notifyDestroyed
        waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(ended() && get("GameController", "keyStates") == null);
            }
        }, 10000);
        Thread.sleep(500);
    }
}
