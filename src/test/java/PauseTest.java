/*
 * Drives stage 1's pause menu, which the left soft key opens at state 31. Row 0 resumes play at
 * state 11 and row 1 leads to state 104. Row 2 opens the settings at state 34, where LEFT and
 * RIGHT set bestRecords[0] to 0 and 1. Row 3 leads to state 101 and then to the main menu at 103.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class PauseTest {

    static void choose(int row, int state) throws Exception {
        // Presses DOWN until the wanted row is selected, from whichever row the menu opened on,
        // then presses FIRE and waits for the given state.
        while (AppHost.canvas.mainMenu.getSelected() != row) {
            Emulator.press(Emulator.DOWN);
        }
        Game.press(Emulator.FIRE, state);
    }

    @Test
    public void backControlsSettingsAndQuitToTheTitle() throws Exception {
        Game.stage1();
        Game.press(Emulator.SOFT_LEFT, 31);
        choose(0, 11);
        Game.press(Emulator.SOFT_LEFT, 31);
        choose(1, 104);
        Game.press(Emulator.SOFT_RIGHT, 31);
        choose(2, 34);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, GameScreen.bestRecords[0]);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, GameScreen.bestRecords[0]);
        Game.press(Emulator.SOFT_RIGHT, 31);
        choose(3, 101);
        Game.waitState(103, 20000);
    }
}
