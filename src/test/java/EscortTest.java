/*
 * Plays stage 2's escort rules in sequence. The escort walks back toward the hero. An enemy that
 * touches her may strike her. Breaking two gates counts on the script variable "door". The stage
 * ends by recording weapon 3 in bestRecords[3].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class EscortTest {

    @Test
    public void theEscortFollowsAndIsHurtTheGatesCountAndTheStageEnds() throws Exception {
        final GameScreen screen = Game.boughtStage(2);
        Game.calm();
        final Sprite hero = GameScreen.player;
        final Sprite escort = GameScreen.sprites[screen.escortId];
        assertEquals(2, escort.kind);
        assertEquals(11, screen.dragDir);
        // the escort follows the hero
        escort.posX = hero.posX + 6 * 16;
        escort.posY = hero.posY;
        final int far = escort.posX;
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                return escort.posX < far - 16;
            }
        }));
        // an enemy that touches her may strike her
        Sprite soldier = Game.find(1);
        soldier.posX = escort.posX + 16;
        soldier.posY = escort.posY;
        // Game.calm set every attackChance to 0, so only this soldier, with chance and cooldown at
        // 100, can strike her; afterwards he is calmed and her health refilled so the gate steps
        // do not depend on her.
        soldier.attackChance = 100;
        soldier.cooldown = 100;
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return escort.health < escort.maxHealth;
            }
        }, 10000));
        soldier.attackChance = 0;
        escort.health = escort.maxHealth;

        // breaking the two gates counts them on the door counter and ends the stage with weapon 3
        for (int gate = 1; gate <= 2; gate++) {
            Game.strike(Game.find(10));
            if (gate == 1) {
                assertTrue(Game.until(new Emulator.Condition() {
                    public boolean holds() throws Exception {
                        return Game.variable("door") == 1;
                    }
                }));
            }
        }
        Game.waitState(14, 5000);
        Game.waitState(101, 10000);
        assertEquals(3, GameScreen.bestRecords[3]);
    }
}
