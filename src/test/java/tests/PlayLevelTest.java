package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * A level (state 15) from the main menu: the speech bubble, walking right through the coins and
 * the bonus, the patrolling enemy that strikes the player and falls to the player's blows, and
 * the HUD's figures (LevelGen's level: coins at x 180, bonus at 330, enemy id 12 at 460).
 */
public class PlayLevelTest {

    private Emulator game;

    // What Unit.findEntity(id, false) returns, read without Method.invoke: past its inflation
    // threshold the JDK defines an accessor class that the MIDlet class loader cannot load.
    private Object unit(int id) throws Exception {
        return ((Hashtable<?, ?>) game.get("GameController", "cache")).get(Integer.valueOf(id));
    }

    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Integer) f.get(o)).intValue();
    }

    private int stat(String className, String name) throws Exception {
        return ((Integer) game.get(className, name)).intValue();
    }

    @Test
    public void walksPicksUpCoinsAndFightsTheEnemy() throws Exception {
        game = Emulator.startToMenu();
        try {
            // play sub-menu, new game (over a game saved by an earlier run: yes), the level
            OptionsTest.playNewGame(game);

            // the level opens with a speech bubble; fire closes it and the camera track plays
            game.waitForBubble();
            game.press(Emulator.FIRE);
            Thread.sleep(3000);
            Object player = game.get("Unit", "player2");
            assertEquals(60, field(player, "tileX"));

            // walking right draws in the five coins and picks up the bonus
            game.hold(Emulator.RIGHT, 5000);
            assertTrue("player walked: " + field(player, "tileX"), field(player, "tileX") > 350);
            assertEquals(288, field(player, "tileY"));
            assertEquals(5, stat("Unit", "coins"));
            assertEquals(5, stat("Unit", "coinCounter"));
            assertEquals(1, stat("Unit", "bonusCount"));
            assertEquals(3, stat("Unit", "lifeCount"));

            // the enemy patrols between x 400 and 520
            Object enemy = unit(12);
            assertNotNull(enemy);
            int x0 = field(enemy, "tileX");
            Thread.sleep(1500);
            assertTrue("enemy moved from " + x0, field(enemy, "tileX") != x0);

            // up to it, fire until it has been hit; its strikes take the player's power
            game.hold(Emulator.RIGHT, 1200);
            int power = stat("Unit", "power");
            for (int i = 0; i < 12 && unit(12) != null && field(enemy, "health") == 30; i++) {
                game.press(Emulator.FIRE);
            }
            assertTrue("enemy hit", unit(12) == null || field(enemy, "health") < 30);
            game.waitFor("the enemy to fall", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Boolean.valueOf(unit(12) == null);
                }
            }, 5000);
            Thread.sleep(300);

            // the HUD redraws the figures it shows: lives, coins toward a life, power
            assertEquals(3, stat("GameController", "shownLives"));
            assertEquals(5, stat("GameController", "shownCoins"));
            assertEquals(stat("Unit", "power"), stat("GameController", "shownPower"));
            assertTrue("power " + power, stat("Unit", "power") <= power);
            assertEquals(15, game.state());
        } finally {
            game.destroy();
        }
    }
}
