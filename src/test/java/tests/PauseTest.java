/*
 * Drives the game's pause menu (state 12) in the emulator, reusing OptionsTest's menu helpers.
 * pauseNewGame starts a new game and pauses it, and both tests begin there. One test covers the
 * in-game options, resuming, and a platform pause and restart of the MIDlet. The other records the
 * emulator's log to show that the support link is requested as the MIDlet ends.
 */
package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** The pause menu (12), an interruption of a level and the support link. */
public class PauseTest {

    /** From the main menu: a new game's level, paused with the left soft key. */
    private static void pauseNewGame(Emulator game) throws Exception {
        OptionsTest.playNewGame(game);
        Thread.sleep(500);
        game.press(Emulator.SOFT_LEFT);
        game.enter(12, 5000);
    }

    @Test
    public void pauseResumeAndInterruption() throws Exception {
        final Emulator game = Emulator.startToMenu();
        try {
            pauseNewGame(game);
            // in-game options and back
            OptionsTest.select(game, 109);
            game.enter(23, 5000);
            // Item 31 turns the sound off, as it does in the main options menu.
            OptionsTest.select(game, 31);
            assertEquals(Boolean.FALSE, game.get("GameController", "soundEnabled"));
            game.press(Emulator.SOFT_RIGHT);
            game.enter(12, 5000);
            // the right soft key resumes
            game.press(Emulator.SOFT_RIGHT);
            game.enter(15, 5000);

            // the MIDlet is paused: no more frames are painted
            MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
            Thread.sleep(300);
            assertEquals(Boolean.TRUE, game.get("GameController", "paused"));
            int frames = game.intField("GameController", "frameCount");
            Thread.sleep(500);
            assertEquals(frames, game.intField("GameController", "frameCount"));
            // started again, the level comes back in the pause menu
            MIDletBridge.getMIDletAccess(game.midlet).startApp();
            game.enter(12, 5000);
            assertEquals(Boolean.FALSE, game.get("GameController", "paused"));
            game.press(Emulator.SOFT_RIGHT);
            game.enter(15, 5000);
        } finally {
            game.destroy();
        }
    }

    @Test
    public void supportLinkRequestsTheUrlAndEnds() throws Exception {
        // A synchronized Vector, because the appender may be called from the emulator's threads
        // while this test reads it.
        final Vector<String> log = new Vector<String>();
        LoggerAppender appender = new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.addElement(event.getMessage() + " " + event.getFormatedData());
            }
        };
        // Added before start so messages from the whole run are caught, and removed in finally so
        // later tests stop collecting.
        Logger.addAppender(appender);
        final Emulator game = Emulator.startToMenu();
        try {
            pauseNewGame(game);
            // Item 108 opens dialog 67; UP then FIRE answers yes, as with the other questions.
            OptionsTest.select(game, 108);
            game.waitForDialog(67, 5000);
            game.press(Emulator.UP);
            game.press(Emulator.FIRE);
            game.waitFor("the MIDlet to end", new Callable<Boolean>() {
                public Boolean call() {
                    return Boolean.valueOf(game.ended());
                }
            }, 10000);
            // Any logged message that contains the support URL counts as the request, and the
            // whole log becomes the failure message.
            boolean requested = false;
            for (int i = 0; i < log.size(); i++) {
                requested |= log.elementAt(i).indexOf("http://localhost/support") >= 0;
            }
            assertTrue(log.toString(), requested);
        } finally {
            Logger.removeAppender(appender);
            game.destroy();
        }
    }
}
