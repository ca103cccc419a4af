package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Start, splash, sound prompt, main menu and exit (states 1, 2, 3, 6). */
public class StartTest {

    @Test
    public void startsThroughSplashAndPromptToMenuAndExits() throws Exception {
        final Emulator game = Emulator.start();
        try {
            game.waitForState(3, 20000);
            game.waitForDialog(72, 5000);
            // fire answers the prompt with its default, yes: music and effects on
            game.press(Emulator.FIRE);
            game.waitForNoDialog(5000);
            assertEquals(Boolean.TRUE, game.get("GameController", "soundEnabled"));
            assertEquals(Boolean.TRUE, game.get("GameController", "vibrationEnabled"));
            Thread.sleep(1500);
            game.press(Emulator.FIRE);
            game.waitForState(6, 5000);
            // the menu's opening transition grows to its 300 ms cap and holds there
            Thread.sleep(600);
            assertEquals(Long.valueOf(300), game.get("GameController", "transitionTime"));

            // the right soft key asks to quit; no is the default, up moves to yes
            game.press(Emulator.SOFT_RIGHT);
            game.waitForDialog(66, 5000);
            game.press(Emulator.UP);
            game.press(Emulator.FIRE);
            game.waitFor("the MIDlet to end", new Callable<Boolean>() {
                public Boolean call() {
                    return Boolean.valueOf(game.ended());
                }
            }, 5000);
            assertTrue(game.ended());
        } finally {
            game.destroy();
        }
    }
}
