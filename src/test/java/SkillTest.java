/*
 * Casts skills with the number keys, 49 and 51 being the MIDP codes for 1 and 3, and changes
 * phaseVariant with the star key, code 42. The hero starts stage 1 with 100 in hitCount, and the
 * first skill takes 25 of it, leaving 75. Two star presses set phaseVariant to 3, and one more
 * press gives 1. With 10 left, the first skill is refused at state 14 and hitCount stays 10.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class SkillTest {

    @Test
    public void castWithRageSwitchWithStarAndRefuseWithoutRage() throws Exception {
        GameScreen screen = Game.stage1();
        final Sprite hero = GameScreen.player;
        assertEquals(100, hero.hitCount);
        Emulator.press(49);
        Game.waitState(51, 1000);
        assertEquals(75, hero.hitCount);
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == 11 && hero.state == 13;
            }
        }));
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                return hero.state == 1;
            }
        }));
        Emulator.press(42);
        Emulator.press(42);
        assertEquals(3, hero.phaseVariant);
        // the third skill costs 100 and ends in its finisher
        hero.hitCount = 100;
        Emulator.press(51);
        Game.waitState(51, 1000);
        Game.waitState(52, 10000);
        Game.waitState(11, 10000);
        Emulator.press(42);
        assertEquals(1, hero.phaseVariant);
        hero.hitCount = 10;
        Game.press(49, 14);
        assertEquals(10, hero.hitCount);
        assertTrue(screen.currentMenu.items[0].startsWith("怒气不足"));
    }
}
