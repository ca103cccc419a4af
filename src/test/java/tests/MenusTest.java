package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** New game, continue and level select from the main menu (states 6, 22, 24, 7, 4, 15). */
public class MenusTest {

    /** Deletes the record stores under the tests' user.home, so the game starts as a fresh install. */
    static void freshInstall() {
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            if (suites[i].getName().startsWith("suite-")) {
                File[] files = suites[i].listFiles();
                for (int j = 0; files != null && j < files.length; j++) {
                    files[j].delete();
                }
                suites[i].delete();
            }
        }
    }

    static int item(Emulator game, int index) throws Exception {
        return ((int[]) game.get("GameController", "menuItems"))[index] & 0xfffffff;
    }

    /** True when the menu entry carries the hidden flag (bit 31). */
    static boolean hidden(Emulator game, int index) throws Exception {
        return ((int[]) game.get("GameController", "menuItems"))[index] < 0;
    }

    static int saveByte(Emulator game, int offset) throws Exception {
        return ((byte[]) game.get("GameController", "saveBuffer"))[offset];
    }


    /** Waits out the loading screen and presses fire to play. */
    static void loadAndPlay(Emulator game) throws Exception {
        game.enterLevel();
        Thread.sleep(500);
    }

    /** Pause menu, main menu item (fourth), yes to dialog 64: back to the main menu. */
    static void quitToMenu(Emulator game) throws Exception {
        game.press(Emulator.SOFT_LEFT);
        game.enter(12, 5000);
        for (int i = 0; i < 3; i++) {
            game.press(Emulator.DOWN);
        }
        assertEquals(0, item(game, game.intField("GameController", "cursor")));
        game.press(Emulator.FIRE);
        game.waitForDialog(64, 5000);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.waitForState(6, 15000);
        Thread.sleep(500);
    }

    /** In the play sub-menu: keys 1 0 1 3 1 1 9 7 3 * show message 87, closed with the left soft key. */
    static void typeUnlockCode(final Emulator game) throws Exception {
        int[] keys = {'1', '0', '1', '3', '1', '1', '9', '7', '3', '*'};
        for (int i = 0; i < keys.length; i++) {
            game.press(keys[i]);
        }
        game.waitFor("message 87", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Boolean.valueOf(((Boolean) game.get("GameController", "dialogShown")).booleanValue()
                        && ((Boolean) game.get("GameController", "cheatsUnlocked")).booleanValue());
            }
        }, 5000);
        game.press(Emulator.SOFT_LEFT);
        game.waitForNoDialog(5000);
    }

    /** Play sub-menu, second item (level select): the difficulty menu (24). */
    static void openDifficulty(Emulator game) throws Exception {
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.enter(24, 5000);
    }

    /** Main menu, second item (107): the play sub-menu. */
    static void openPlayMenu(Emulator game) throws Exception {
        while (game.intField("GameController", "cursor") != 1) {
            game.press(Emulator.DOWN);
        }
        assertEquals(107, item(game, 1));
        game.press(Emulator.FIRE);
        game.enter(22, 5000);
    }

    @Test
    public void newGameFromPlayMenuThenOverwriteIt() throws Exception {
        freshInstall();
        final Emulator game = Emulator.startToMenu();
        try {
            Thread.sleep(300);
            // no saved game: the first item is the plain new game, level select is hidden
            assertEquals(-1, saveByte(game, 7));
            openPlayMenu(game);
            assertEquals(1, item(game, 0));
            assertTrue(hidden(game, 1));
            game.press(Emulator.FIRE);
            // the loading screen's first frame picks the tip
            game.enter(4, 5000);
            int tip = game.intField("GameController", "combo");
            assertTrue("tip " + tip, tip == 90 || tip == 92 || tip == 94 || tip == 96);
            loadAndPlay(game);
            assertEquals(1, game.intField("GameController", "currentLevel"));
            assertEquals(3, game.intField("Unit", "lifeCount"));
            // the new game is saved on entry, with its checkpoint
            assertEquals(1, saveByte(game, 7));
            assertEquals(1, saveByte(game, 27));

            // with a saved game, new game asks first (dialog 63); yes starts level 1 afresh
            quitToMenu(game);
            openPlayMenu(game);
            assertEquals(4, item(game, 1));
            assertTrue(!hidden(game, 1));
            game.press(Emulator.FIRE);
            game.waitForDialog(63, 5000);
            game.press(Emulator.UP);
            game.press(Emulator.FIRE);
            loadAndPlay(game);
            assertEquals(1, game.intField("GameController", "currentLevel"));
            assertEquals(3, game.intField("Unit", "lifeCount"));
        } finally {
            game.destroy();
        }
    }

    @Test
    public void continueLoadsTheSavedLevel() throws Exception {
        freshInstall();
        final Emulator game = Emulator.startToMenu();
        try {
            Thread.sleep(300);
            // main-menu item 2: a new game at level 1
            assertEquals(2, item(game, 0));
            game.press(Emulator.FIRE);
            loadAndPlay(game);
            quitToMenu(game);

            // save byte 7 holds level 1 now: the first item is continue (3)
            while (game.intField("GameController", "cursor") != 0) {
                game.press(Emulator.UP);
            }
            assertEquals(3, item(game, 0));
            assertEquals(1, saveByte(game, 7));
            game.press(Emulator.FIRE);
            game.waitForState(4, 5000);
            assertEquals(Boolean.TRUE, game.get("GameController", "keepLevelState"));
            loadAndPlay(game);
            assertEquals(1, game.intField("GameController", "currentLevel"));
            // the checkpoint restore (save bytes 9-843) ran to its end, which clears keepLevelState
            assertEquals(Boolean.FALSE, game.get("GameController", "keepLevelState"));
        } finally {
            game.destroy();
        }
    }

    @Test
    public void cheatKeysOpenLevelSelectThenALevelLoadsByName() throws Exception {
        freshInstall();
        final Emulator game = Emulator.startToMenu();
        try {
            Thread.sleep(300);
            openPlayMenu(game);
            assertTrue(hidden(game, 1));
            // keys 1 0 1 3 1 1 9 7 3 * : message 87, every level unlocked, level select shown
            typeUnlockCode(game);
            assertEquals(6, game.intField("GameController", "lastUnlockedSlot"));
            assertEquals(4, item(game, 1));
            assertTrue(!hidden(game, 1));

            // level select: difficulty first, then the level list
            openDifficulty(game);
            game.press(Emulator.DOWN);
            game.press(Emulator.FIRE);
            game.enter(7, 5000);
            assertEquals(1, game.intField("GameController", "difficulty"));
            assertEquals(7, game.intField("GameController", "itemCount"));
            // the right soft key goes back to the difficulty menu
            game.press(Emulator.SOFT_RIGHT);
            game.enter(24, 5000);
            game.press(Emulator.FIRE);
            game.enter(7, 5000);
            game.press(Emulator.DOWN);
            game.press(Emulator.DOWN);
            game.press(Emulator.FIRE);
            loadAndPlay(game);
            // the third entry is level 9; the pick is saved on leaving the loading screen
            assertEquals(9, game.intField("GameController", "currentLevel"));
            assertEquals(9, saveByte(game, 7));
            assertEquals(6, saveByte(game, 41));
        } finally {
            game.destroy();
        }
    }
}
