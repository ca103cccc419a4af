package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * A level's scripts and the inputs around them (state 15): the speech bubble and the camera track
 * of block 0, a cinematic level played, skipped and ended, the boss arena, the diagonal actions and
 * the pause. LevelGen's levels: coins at x 180, enemy id 12 at 460, checkpoint at 600; the boss
 * entry adds boss id 20 at 900 in arena id 21 (x 780 to 1062), and its exit ends the level once
 * the boss is gone.
 */
public class PlayScriptsTest {

    private Emulator game;

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
    }

    private int stat(String className, String name) throws Exception {
        return ((Integer) game.get(className, name)).intValue();
    }

    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Integer) f.get(o)).intValue();
    }

    private int player(String name) throws Exception {
        return field(game.get("Unit", "player2"), name);
    }

    /** The live unit with this id (what Unit.findEntity(id, false) returns). */
    private Object unit(int id) throws Exception {
        return ((Hashtable<?, ?>) game.get("GameController", "cache")).get(Integer.valueOf(id));
    }

    /** Run state of block 0: -1 not started, 0 and up the frame it plays, -2 finished. */
    private int block0() throws Exception {
        return Array.getInt(game.get("GameController", "blockStates"), 0);
    }

    /**
     * Releases fire on "new game" and, as soon as the loading screen comes up, sets the level
     * the loader reads (the code's own progression never enters a cinematic level). Returns false
     * when no load started (the overwrite question opened instead).
     */
    private boolean startLevel(int level) throws Exception {
        display().keyPressed(Emulator.FIRE);
        Thread.sleep(150);
        display().keyReleased(Emulator.FIRE);
        long end = System.currentTimeMillis() + 2000;
        while (game.state() != 4) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(1);
        }
        Field f = game.midlet.getClass().getClassLoader().loadClass("GameController")
                .getDeclaredField("currentLevel");
        f.setAccessible(true);
        f.setInt(null, level);
        return true;
    }

    /** From the main menu: play sub-menu, new game, the given level. */
    private void newGame(int level) throws Exception {
        MenusTest.openPlayMenu(game);
        if (!startLevel(level)) {
            game.waitForDialog(63, 2000);
            game.press(Emulator.UP);
            assertTrue("level load", startLevel(level));
        }
        game.waitForState(4, 5000);
        game.enterLevel();
    }

    @Test
    public void cinematicLevelPlaysIsSkippedAndEnds() throws Exception {
        game = Emulator.startToMenu();
        try {
            // level 3, a cinematic level, loads the boss entry it shares with playable levels
            newGame(3);
            assertEquals(3, stat("GameController", "currentLevel"));
            assertNotNull(((Hashtable<?, ?>) game.get("GameController", "entityDefMap")).get(Integer.valueOf(20)));

            // its block opens with the bubble behind the letterbox; the right soft key closes the
            // bubble and skips the rest of the block
            game.waitForBubble();
            assertEquals(36, stat("GameController", "letterboxHeight"));
            game.press(Emulator.SOFT_RIGHT);
            game.waitFor("the block to be skipped", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.valueOf(block0() == -2);
                }
            }, 2000);
            Thread.sleep(200);
            assertEquals(0, stat("GameController", "bubblePhase"));
            assertEquals(0, stat("GameController", "letterboxHeight"));

            // the level goes on: the enemy falls, the checkpoint passes, the arena holds the view
            game.hold(Emulator.RIGHT, 6000);
            for (int i = 0; i < 12 && unit(12) != null; i++) {
                game.press(Emulator.FIRE);
            }
            game.hold(Emulator.RIGHT, 5000);
            assertTrue("in the arena: " + player("tileX"), player("tileX") > 780);
            assertTrue("view held: " + stat("Unit", "cameraX"), stat("Unit", "cameraX") >= 780 - 18
                    && stat("Unit", "cameraX") <= 1062 - 240);
            assertNotNull(unit(20));
            assertNotNull(unit(21));
            // nothing sets the boss bar's figures
            assertFalse(((Boolean) game.get("Unit", "bossActive")).booleanValue());

            // once the boss falls the exit ends the level; a cinematic level skips the results
            // and goes on to the next level (4 jumps to 9)
            for (int i = 0; i < 40 && game.state() == 15; i++) {
                display().keyPressed(Emulator.RIGHT);
                Thread.sleep(120);
                display().keyReleased(Emulator.RIGHT);
                Thread.sleep(50);
                game.press(Emulator.FIRE);
            }
            game.waitForState(4, 3000);
            assertEquals(9, stat("GameController", "currentLevel"));
            assertEquals(15, stat("GameController", "nextScreen"));
        } finally {
            end();
        }
    }

    @Test
    public void bubbleDiagonalsAndPause() throws Exception {
        game = Emulator.startToMenu();
        try {
            OptionsTest.playNewGame(game);

            // holding fire closes the bubble; the camera track then plays out by itself
            game.waitForBubble();
            game.hold(Emulator.FIRE, 100);
            assertEquals(0, stat("GameController", "bubblePhase"));
            assertTrue("track playing", block0() >= 0);
            assertEquals(36, stat("GameController", "letterboxHeight"));
            game.waitFor("the track to end", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.valueOf(block0() == -2);
                }
            }, 4000);
            Thread.sleep(300);
            assertEquals(0, stat("GameController", "letterboxHeight"));

            // 3 jumps up and right, 1 up and left; 9 crouches facing right, 7 facing left
            int x = player("tileX");
            jump('3');
            assertTrue("jumped right from " + x + ": " + player("tileX"), player("tileX") > x + 30);
            assertEquals(0, player("unitFlags") & 1);
            x = player("tileX");
            jump('1');
            assertTrue("jumped left from " + x + ": " + player("tileX"), player("tileX") < x - 30);
            assertEquals(1, player("unitFlags") & 1);
            crouch(new int[] {'9'});
            assertEquals(0, player("unitFlags") & 1);
            crouch(new int[] {'7'});
            assertEquals(1, player("unitFlags") & 1);
            // two directions in the same frame: right and down crouch facing right
            crouch(new int[] {Emulator.RIGHT, Emulator.DOWN});
            assertEquals(0, player("unitFlags") & 1);

            // the left soft key pauses (state 12): the world stands still; the right soft key
            // resumes play where it was
            game.press(Emulator.SOFT_LEFT);
            game.waitForState(12, 2000);
            x = player("tileX");
            game.hold(Emulator.RIGHT, 500);
            assertEquals(x, player("tileX"));
            game.press(Emulator.SOFT_RIGHT);
            game.waitForState(15, 3000);
            assertEquals(x, player("tileX"));
            game.hold(Emulator.RIGHT, 800);
            assertTrue("walks again", player("tileX") > x + 20);
        } finally {
            end();
        }
    }

    /**
     * Ends the MIDlet and waits for its loop to finish and notify the emulator, so that the
     * teardown does not overlap the next test's start.
     */
    private void end() throws Exception {
        game.destroy();
        long end = System.currentTimeMillis() + 5000;
        while (game.get("GameController", "keyStates") != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(1000);
    }

    /** Presses a key and checks the hero is airborne (state group 131072) before it lands. */
    private void jump(int key) throws Exception {
        display().keyPressed(key);
        game.waitFor("a jump on " + (char) key, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(player("stateFlags") == 131072);
            }
        }, 1000);
        Thread.sleep(100);
        display().keyReleased(key);
        game.waitFor("the landing", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(player("stateFlags") == 65536 && player("state") == 0);
            }
        }, 2000);
    }

    /** Holds the keys together and checks the hero crouches (state 24), then lets go. */
    private void crouch(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
        }
        game.waitFor("a crouch", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(player("state") == 24);
            }
        }, 1000);
        for (int i = 0; i < keys.length; i++) {
            display().keyReleased(keys[i]);
        }
        game.waitFor("standing", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(player("state") == 0);
            }
        }, 2000);
    }
}
