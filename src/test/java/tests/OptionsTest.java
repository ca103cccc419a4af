package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options (9), help (21) and about (16) from the main menu. */
public class OptionsTest {

    /** Moves the menu cursor down (up once the end is reached) to the item with this id and selects it. */
    static void select(Emulator game, int id) throws Exception {
        int key = Emulator.DOWN;
        // a menu just entered sets its items up on its first frames
        Thread.sleep(300);
        for (int i = 0; i < 16; i++) {
            int[] items = (int[]) game.get("GameController", "menuItems");
            int cursor = game.intField("GameController", "cursor");
            if ((items[cursor] & 0xfffffff) == id) {
                game.press(Emulator.FIRE);
                return;
            }
            game.press(key);
            if (game.intField("GameController", "cursor") == cursor) {
                key = Emulator.UP;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    static byte saved(Emulator game, int offset) throws Exception {
        return ((byte[]) game.get("GameController", "saveBuffer"))[offset];
    }

    /** From the main menu, starts a new game and waits for play. */
    static void playNewGame(Emulator game) throws Exception {
        select(game, 107);
        game.enter(22, 5000);
        select(game, 1);
        Thread.sleep(300);
        if (((Boolean) game.get("GameController", "dialogShown")).booleanValue()) {
            // dialog 63: the saved game is overwritten
            game.press(Emulator.UP);
            game.press(Emulator.FIRE);
        }
        game.enterLevel();
    }

    @Test
    public void optionsSwitchAndEraseProgress() throws Exception {
        final Emulator game = Emulator.startToMenu();
        try {
            // a game played once is saved, so Continue and erase progress are offered
            playNewGame(game);
            Thread.sleep(1000);
            assertTrue(saved(game, 7) != -1);
            game.press(Emulator.SOFT_LEFT);
            game.enter(12, 5000);
            select(game, 0);
            game.waitForDialog(64, 5000);
            game.press(Emulator.UP);
            game.press(Emulator.FIRE);
            game.enter(6, 15000);
            assertEquals(3, ((int[]) game.get("GameController", "menuItems"))[0]);

            select(game, 5);
            game.enter(9, 5000);
            // music off, then effects off and on again
            select(game, 31);
            assertFalse(((Boolean) game.get("GameController", "soundEnabled")).booleanValue());
            select(game, 30);
            assertFalse(((Boolean) game.get("GameController", "vibrationEnabled")).booleanValue());
            game.press(Emulator.FIRE);
            assertTrue(((Boolean) game.get("GameController", "vibrationEnabled")).booleanValue());

            select(game, 74);
            game.waitForDialog(77, 5000);
            game.press(Emulator.UP);
            game.press(Emulator.FIRE);
            // the message (text 78) is a dialog with no question id
            game.waitForDialog(-1, 5000);
            assertEquals("PROGRESS ERASED", game.get("GameController", "dialogText"));
            assertEquals(-1, saved(game, 7));
            assertEquals(-1, saved(game, 27));
            // a message closes with the left soft key
            game.press(Emulator.SOFT_LEFT);
            game.waitForNoDialog(5000);
            game.press(Emulator.SOFT_RIGHT);
            game.enter(6, 5000);
            // Continue has gone: the first item is Start again
            assertEquals(2, ((int[]) game.get("GameController", "menuItems"))[0]);
        } finally {
            game.destroy();
        }
    }

    @Test
    public void helpPagesWrapAndBack() throws Exception {
        final Emulator game = Emulator.startToMenu();
        try {
            select(game, 5);
            game.enter(9, 5000);
            select(game, 7);
            game.enter(21, 5000);
            assertEquals(0, game.intField("GameController", "combo"));
            game.press(Emulator.LEFT);
            assertEquals(6, game.intField("GameController", "combo"));
            game.press(Emulator.RIGHT);
            game.press(Emulator.RIGHT);
            assertEquals(1, game.intField("GameController", "combo"));
            game.press(Emulator.SOFT_RIGHT);
            game.enter(9, 5000);
        } finally {
            game.destroy();
        }
    }

    @Test
    public void aboutShowsVersionInPages() throws Exception {
        final Emulator game = Emulator.startToMenu();
        try {
            select(game, 5);
            game.enter(9, 5000);
            select(game, 8);
            game.enter(16, 5000);
            String text = (String) game.get("GameController", "screenText");
            assertTrue(text, text.indexOf("1.0.0") >= 0);
            assertTrue(text, text.indexOf('*') < 0);
            // ten lines, eight a page: two pages, paged both ways with wrap-around
            assertEquals(2, game.intField("GameController", "pageCount"));
            assertEquals(0, game.intField("GameController", "pageIndex"));
            game.press(Emulator.RIGHT);
            assertEquals(1, game.intField("GameController", "pageIndex"));
            game.press(Emulator.RIGHT);
            assertEquals(0, game.intField("GameController", "pageIndex"));
            game.press(Emulator.LEFT);
            assertEquals(1, game.intField("GameController", "pageIndex"));
            game.press(Emulator.SOFT_RIGHT);
            game.enter(9, 5000);
        } finally {
            game.destroy();
        }
    }
}
