/*
 * Changes what the game saves, then restarts the emulator and reads the values back. Music is
 * turned off in the settings (state 34), stage 1 is won for weapon 2, and stage 3 is bought.
 * Emulator.start gives a fresh class loader, so the GameScreen it loads has its own static fields,
 * and the values read from them cannot be the old ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ProgressTest {

    @Test
    public void musicWeaponsAndOpenedStagesAreReadBackAfterARestart() throws Exception {
        GameScreen screen = Game.mainMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Game.press(Emulator.FIRE, 34);
        Emulator.press(Emulator.LEFT);
        Game.press(Emulator.SOFT_RIGHT, 103);
        // stage 1 won: weapon 2 owned, saved with the music setting
        Game.stage1();
        Game.calm();
        Game.leaveStage1();
        Game.waitState(103, 30000);
        // stage 3 bought
        Game.boughtStage(3);
        Game.press(Emulator.SOFT_LEFT, 31);
        while (screen.mainMenu.getSelected() != 3) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Game.mainMenu();
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Game.waitState(53);

        ClassLoader again = Emulator.start();
        Class<?> restarted = again.loadClass("GameScreen");
        assertTrue(restarted != GameScreen.class);
        byte[] records = (byte[]) restarted.getField("bestRecords").get(null);
        byte[] stages = (byte[]) restarted.getField("bestTimes").get(null);
        // Expects music off, weapon 2, and stages 1 and 3 open, with stage 2 still closed.
        assertEquals(0, records[0]);
        assertEquals(2, records[3]);
        assertEquals(1, stages[0]);
        assertEquals(0, stages[1]);
        assertEquals(1, stages[2]);
    }
}
