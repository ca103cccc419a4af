package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Level end (state 20) and the next level; a life lost, game over (dialog 80) and retry; the
 * checkpoint (kind 44) stored in the save record and restored when the level restarts.
 */
public class LevelEndTest {

    /** Main menu -> play sub-menu -> new game -> loading -> level 1 in play, bubble closed. */
    private static Emulator startLevel() throws Exception {
        Emulator game = Emulator.startToMenu();
        OptionsTest.playNewGame(game);
        closeBubble(game);
        return game;
    }

    /** The level's start bubble is shown, then closed. */
    private static void closeBubble(Emulator game) throws Exception {
        game.waitForBubble();
        game.press(Emulator.SOFT_RIGHT);
        Thread.sleep(500);
        game.press(Emulator.SOFT_RIGHT);
        Thread.sleep(500);
        assertEquals(0, game.intField("GameController", "bubblePhase"));
    }

    /** Holds RIGHT, striking now and then at the enemy in the way, until the condition holds. */
    private static void walkRightUntil(Emulator game, String what, Callable<Boolean> condition)
            throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game.midlet).getDisplayAccess();
        long end = System.currentTimeMillis() + 40000;
        while (!condition.call().booleanValue()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            display.keyPressed(Emulator.RIGHT);
            Thread.sleep(600);
            display.keyReleased(Emulator.RIGHT);
            if (!condition.call().booleanValue()) {
                game.press(Emulator.FIRE);
            }
        }
    }


    private static void setInt(Emulator game, String className, String field, int value)
            throws Exception {
        Field f = game.midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    /** The player's x in whole pixels. */
    private static int playerX(Emulator game) throws Exception {
        Object player = game.get("Unit", "player2");
        Field f = player.getClass().getDeclaredField("tileX");
        f.setAccessible(true);
        return f.getInt(player);
    }

    private static byte[] save(Emulator game) throws Exception {
        return (byte[]) game.get("GameController", "saveBuffer");
    }

    private static int saveShort(Emulator game, int offset) throws Exception {
        byte[] b = save(game);
        return (short) ((b[offset] & 0xFF) | (b[offset + 1] << 8));
    }

    private static int saveInt(Emulator game, int offset) throws Exception {
        byte[] b = save(game);
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16
                | b[offset + 3] << 24;
    }

    private static Callable<Boolean> inState(final Emulator game, final int state) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(game.state() == state);
            }
        };
    }

    @Test
    public void exitEndsTheLevelAndTheChainGoesOn() throws Exception {
        final Emulator game = startLevel();
        try {
            assertEquals(1, game.intField("GameController", "currentLevel"));
            // level 1 has no results: the end screen moves on by itself to level 2, saved
            walkRightUntil(game, "the level end", inState(game, 20));
            game.waitForState(4, 8000);
            assertEquals(2, game.intField("GameController", "currentLevel"));
            assertEquals(2, save(game)[7]);
            game.enterLevel();
            closeBubble(game);
            assertEquals(2, game.intField("GameController", "currentLevel"));

            // level 2 shows the results; the left soft key goes on: 3 is a cinematic level
            // (skipped), 4 jumps to 9
            walkRightUntil(game, "the level end", inState(game, 20));
            Thread.sleep(1500);
            assertEquals(20, game.state());
            assertEquals(9, game.intField("GameController", "currentLevel"));
            assertEquals(9, save(game)[7]);
            game.press(Emulator.SOFT_LEFT);
            game.waitForState(4, 5000);
            game.enterLevel();
            closeBubble(game);
            assertEquals(9, game.intField("GameController", "currentLevel"));
            assertEquals(60, playerX(game));
        } finally {
            game.destroy();
        }
    }

    @Test
    public void lastLifeLostAsksToRetry() throws Exception {
        final Emulator game = startLevel();
        try {
            // shortens the path: one life left, and the energy enemies' hits would take away
            setInt(game, "Unit", "lifeCount", 1);
            setInt(game, "Unit", "power", 0);
            // energy gone: after 3 s the life is lost; at 0 lives 2 s of black, then dialog 80
            game.waitForDialog(80, 12000);
            assertEquals(15, game.state());
            assertEquals(0, game.intField("Unit", "lifeCount"));
            // yes (the default) retries the level with 3 lives
            game.press(Emulator.FIRE);
            game.waitForNoDialog(5000);
            game.waitFor("the level to restart", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.valueOf(game.intField("Unit", "lifeCount") == 3);
                }
            }, 5000);
            Thread.sleep(500);
            assertEquals(15, game.state());
            assertEquals(1, game.intField("GameController", "currentLevel"));
            assertEquals(3, saveShort(game, 19));
            assertEquals(60, playerX(game));

            // the level starts over with its opening bubble
            game.press(Emulator.SOFT_RIGHT);
            Thread.sleep(500);
            game.press(Emulator.SOFT_RIGHT);
            Thread.sleep(500);
            assertEquals(0, game.intField("GameController", "bubblePhase"));

            // losing every life again; no goes to the main menu
            setInt(game, "Unit", "lifeCount", 1);
            setInt(game, "Unit", "power", 0);
            game.waitForDialog(80, 12000);
            game.press(Emulator.DOWN);
            game.press(Emulator.FIRE);
            game.waitForState(6, 15000);
            assertEquals(3, game.intField("Unit", "lifeCount"));
        } finally {
            game.destroy();
        }
    }

    @Test
    public void checkpointIsRestoredWhenALifeIsLost() throws Exception {
        final Emulator game = startLevel();
        try {
            // the coins (id 10) and the bonus (id 11) are picked up on the way; the checkpoint
            // at x 600 stores the player's state and their ids
            walkRightUntil(game, "the player past the checkpoint", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.valueOf(playerX(game) > 630);
                }
            });
            assertEquals(1, save(game)[27]);
            assertEquals(600 << 8, saveInt(game, 32));
            // the coins and the bonus, and the enemy when it fell on the way
            int saved = saveShort(game, 42);
            assertTrue(saved == 2 || saved == 3);
            assertEquals(10, saveShort(game, 44));
            assertEquals(11, saveShort(game, 46));
            int coins = game.intField("Unit", "coins");
            assertTrue(coins > 0);

            // shortens the path: the energy enemies' hits would take away
            setInt(game, "Unit", "power", 0);
            game.waitFor("a life lost", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.valueOf(game.intField("Unit", "lifeCount") == 2);
                }
            }, 8000);
            Thread.sleep(500);
            assertEquals(15, game.state());
            assertEquals(2, saveShort(game, 19));
            // the level restarted at the checkpoint, with its coins and without the units
            // already dealt with
            assertEquals(600, playerX(game));
            assertEquals(coins, game.intField("Unit", "coins"));
            assertEquals(5, game.intField("Unit", "power"));
            Hashtable live = (Hashtable) game.get("GameController", "cache");
            assertFalse(live.containsKey(Integer.valueOf(10)));
            assertFalse(live.containsKey(Integer.valueOf(11)));
            assertEquals(saved == 2, live.containsKey(Integer.valueOf(12)));
        } finally {
            game.destroy();
        }
    }
}
