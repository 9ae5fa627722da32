/*
 * Calls the private damageEscort by reflection with a soldier as the attacker. A 30-point blow
 * leaves 70 health and state 8. A further 100 fells her (state 12). The stage then ends through
 * state 14, clearing escortId to -1, and reaches state 101.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class EscortDeathTest {

    @Test
    public void aLethalBlowFellsTheEscortAndHerLossEndsTheStage() throws Exception {
        GameScreen screen = Game.boughtStage(2);
        Game.calm();
        Sprite escort = GameScreen.sprites[screen.escortId];
        Method hit = GameScreen.class.getDeclaredMethod("damageEscort", int.class, Sprite.class);
        hit.setAccessible(true);
        hit.invoke(screen, Integer.valueOf(30), Game.find(1));
        assertEquals(70, escort.health);
        assertEquals(8, escort.state);
        hit.invoke(screen, Integer.valueOf(100), Game.find(1));
        assertEquals(12, escort.state);
        Game.waitState(14, 5000);
        assertEquals(-1, screen.escortId);
        Game.waitState(101, 10000);
    }
}
