/*
 * Starts a stage from the main menu through states 105 and 106, then checks that it loads with its
 * map and soldiers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StageLoadTest {

    @Test
    public void anOpenStageLoadsWithItsBarAndPlays() throws Exception {
        GameScreen screen = Game.mainMenu();
        Game.press(Emulator.FIRE, 105);
        Game.press(Emulator.FIRE, 106);
        Emulator.down(Emulator.FIRE);
        Emulator.up(Emulator.FIRE);
        boolean bar = false;
        long end = System.currentTimeMillis() + 10000;
        // Polls every 2 ms for up to 10 seconds until state 12, noting whether state 13 was seen
        // with animFrame above 0, which is the loading bar moving.
        while (GameScreen.state != 12 && System.currentTimeMillis() < end) {
            bar |= GameScreen.state == 13 && screen.animFrame > 0;
            Thread.sleep(2);
        }
        assertTrue("the loading bar showed", bar);
        Game.readDialog();
        assertEquals(30, screen.mapCols);
        assertTrue(Game.find(1) != null);
    }
}
