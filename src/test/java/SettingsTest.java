/*
 * Opens the settings from the main menu's third row (state 34) and checks that bestRecords[0], the
 * music setting, moves with the state of SoundPlayer's player. It is 1 with STARTED, 0 with
 * REALIZED after LEFT, and 1 with STARTED after RIGHT. Leaving with the right soft key returns to
 * the main menu at 103 with buyMenu null.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SettingsTest {

    @Test
    public void musicOffAndOnFromTheMainMenu() throws Exception {
        GameScreen screen = Game.mainMenu();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Game.press(Emulator.FIRE, 34);
        assertEquals(1, GameScreen.bestRecords[0]);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        Emulator.press(Emulator.LEFT);
        assertEquals(0, GameScreen.bestRecords[0]);
        assertEquals(Player.REALIZED, SoundPlayer.player.getState());
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, GameScreen.bestRecords[0]);
        assertEquals(Player.STARTED, SoundPlayer.player.getState());
        Game.press(Emulator.SOFT_RIGHT, 103);
        assertEquals(null, screen.buyMenu);
    }
}
