/*
 * The stage list shows four stages. Asking for locked stage 2 sends one refused billing request
 * and leaves bestTimes[1] at 0. Asking again from the next row in state 110 makes no further
 * request.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class LevelSelectTest {

    @Test
    public void fourStagesAndALockedOneStaysLockedWhenThePurchaseIsRefused() throws Exception {
        GameScreen screen = Game.mainMenu();
        Game.press(Emulator.FIRE, 105);
        Game.press(Emulator.FIRE, 106);
        assertEquals(4, screen.buyMenu2.count);
        Emulator.press(Emulator.DOWN);
        Game.press(Emulator.FIRE, 110);
        Game.press(Emulator.FIRE, 106);
        assertEquals(1, PurchaseHelper.asked);
        assertEquals(0, GameScreen.bestTimes[1]);
        Game.press(Emulator.FIRE, 110);
        Emulator.press(Emulator.DOWN);
        Game.press(Emulator.FIRE, 106);
        assertEquals(1, PurchaseHelper.asked);
        Game.press(Emulator.SOFT_RIGHT, 105);
    }
}
