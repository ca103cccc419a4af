package tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The 844-byte save record kept in the record store from one run of the MIDlet to the next. */
public class ProgressTest {

    @Test
    public void recordWrittenByOneRunIsReadByTheNext() throws Exception {
        MenusTest.freshInstall();
        final Emulator first = Emulator.startToMenu();
        try {
            Thread.sleep(300);
            // a fresh install creates the record: no game saved yet
            assertEquals(844, ((byte[]) first.get("GameController", "saveBuffer")).length);
            assertEquals(-1, MenusTest.saveByte(first, 7));
            // unlock every level, pick the third (level 9) at the second difficulty and play it
            MenusTest.openPlayMenu(first);
            MenusTest.typeUnlockCode(first);
            MenusTest.openDifficulty(first);
            first.press(Emulator.DOWN);
            first.press(Emulator.FIRE);
            first.enter(7, 5000);
            first.press(Emulator.DOWN);
            first.press(Emulator.DOWN);
            first.press(Emulator.FIRE);
            MenusTest.loadAndPlay(first);
            assertEquals(9, first.intField("GameController", "currentLevel"));
        } finally {
            first.destroy();
        }
        assertTrue(first.ended());

        // the second run reads the record at startup: continue is offered and loads level 9
        final Emulator second = Emulator.startToMenu();
        try {
            Thread.sleep(300);
            assertTrue(second.midlet != first.midlet);
            assertEquals(9, MenusTest.saveByte(second, 7));
            assertEquals(1, second.intField("GameController", "difficulty"));
            assertEquals(6, second.intField("GameController", "lastUnlockedSlot"));
            assertEquals(3, MenusTest.item(second, 0));

            // level select lists all seven levels again without the key sequence
            MenusTest.openPlayMenu(second);
            assertTrue(!MenusTest.hidden(second, 1));
            MenusTest.openDifficulty(second);
            second.press(Emulator.FIRE);
            second.enter(7, 5000);
            int shown = 0;
            for (int i = 0; i < 7; i++) {
                if (!MenusTest.hidden(second, i)) {
                    shown++;
                }
            }
            assertEquals(7, shown);

            // back to the main menu and continue
            second.press(Emulator.SOFT_RIGHT);
            second.enter(24, 5000);
            second.press(Emulator.SOFT_RIGHT);
            second.enter(22, 5000);
            second.press(Emulator.SOFT_RIGHT);
            second.enter(6, 5000);
            while (second.intField("GameController", "cursor") != 0) {
                second.press(Emulator.UP);
            }
            second.press(Emulator.FIRE);
            MenusTest.loadAndPlay(second);
            assertEquals(9, second.intField("GameController", "currentLevel"));
            assertEquals(Boolean.FALSE, second.get("GameController", "keepLevelState"));
        } finally {
            second.destroy();
        }
    }
}
