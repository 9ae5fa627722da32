/*
 * Plays the bought stage 3 from its start. The cut-scene wait (state 16) runs, and the messenger
 * sprite at autoIndex (type 20) walks until bossPhase reaches 3. Then, with weapon record 3 set,
 * the weapon is switched through the help menu, the sealed jar (type 37) is struck into type 38,
 * and two strikes on type 7 boxes count up the script variable box and end the stage, raising the
 * weapon record to 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class RouteTest {

    @Test
    public void theMessengerWalksItsRouteTheJarOpensToWeaponTwoAndTheBoxesCount() throws Exception {
        final GameScreen screen = Game.boughtStage(3);
        assertTrue("the cut-scene wait ran", Game.seen.contains(Integer.valueOf(16)));
        Game.calm();
        assertEquals(32, screen.dragDir);
        final Sprite messenger = GameScreen.sprites[screen.autoIndex];
        assertEquals(20, messenger.type);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return screen.bossPhase == 3;
            }
        }, 20000));
        // posX >> 4 is the messenger's tile column; a column past mapCols means it has walked off
        // the right edge.
        assertTrue(messenger.posX >> 4 > screen.mapCols);

        // weapon 2 (owned after stage 2) opens the sealed jar
        GameScreen.bestRecords[3] = 3;
        Game.press(Emulator.SOFT_RIGHT, 32);
        while (screen.helpMenu.getSelected() != 2) {
            Emulator.press(Emulator.DOWN);
        }
        Game.press(Emulator.FIRE, 35);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Game.press(Emulator.FIRE, 32);
        Game.press(Emulator.SOFT_RIGHT, 11);
        assertEquals(2, screen.currentStage);
        Game.strike(Game.find(37));
        assertTrue(Game.find(37) == null);
        assertTrue(Game.find(38) != null);

        Game.strike(Game.find(7));
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Game.variable("box") == 1;
            }
        }));
        Game.strike(Game.find(7));
        Game.waitState(14, 5000);
        Game.waitState(101, 10000);
        assertEquals(4, GameScreen.bestRecords[3]);
    }
}
