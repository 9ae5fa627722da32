/*
 * Gives the hero 1 health beside a soldier set to attack, then checks state 18 with a frame delay
 * of 240, one refused billing request in state 38, and Down then Fire leading to state 101.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class DeathTest {

    @Test
    public void slowFallThenReviveIsRefusedAndQuitGoesToTheTitle() throws Exception {
        GameScreen screen = Game.stage1();
        Sprite hero = GameScreen.player;
        hero.health = 1;
        Sprite soldier = Game.beside(Game.find(1), 16);
        soldier.attackChance = 100;
        soldier.cooldown = 100;
        soldier.setDirection(2);
        Game.waitState(18, 10000);
        assertEquals(240, GameScreen.frameDelay);
        assertEquals(12, hero.state);
        Game.waitState(38, 5000);
        Game.press(Emulator.FIRE, 38);
        // The tests' PurchaseHelper answers unpaid because paid is left false, so the revive is
        // refused and the hero stays in state 12.
        assertEquals(1, PurchaseHelper.asked);
        assertEquals(12, hero.state);
        Emulator.press(Emulator.DOWN);
        Game.press(Emulator.FIRE, 101);
    }
}
