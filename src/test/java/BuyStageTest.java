/*
 * Buys stage 2 with a paid answer, then expects one billing request, the unlock recorded in
 * bestTimes[1] only, script "/2.s" running and an escort of type 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class BuyStageTest {

    @Test
    public void aPaidPurchaseOpensSavesAndLoadsTheStage() throws Exception {
        GameScreen screen = Game.boughtStage(2);
        assertEquals(1, PurchaseHelper.asked);
        assertEquals(1, GameScreen.bestTimes[1]);
        assertEquals(0, GameScreen.bestTimes[2]);
        assertEquals("/2.s", screen.currentScriptName);
        assertEquals(9, GameScreen.sprites[screen.escortId].type);
    }
}
