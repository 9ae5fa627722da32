/*
 * Drives stage 4's boss fight end to end against the live GameScreen statics: health bar, taunt
 * and summons, a flag drop, then the ending. The steps must run in this order. Game.calm first
 * stops every enemy's blows. The forced dice roll must be in place before the soldier falls. Only
 * the boss's death starts the ending states.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class BossTest {

    /**
     * Counts sprites of one type, starting at slot 1 as Game.find does and skipping empty slots;
     * gives 0 when none match.
     */
    static int count(int type) {
        int n = 0;
        for (int i = 1; i < GameScreen.sprites.length; i++) {
            if (GameScreen.sprites[i] != null && GameScreen.sprites[i].type == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theBarFallsTheBossTauntsAndSummonsFlagsCountAndTheEndingPlays() throws Exception {
        GameScreen screen = Game.boughtStage(4);
        Game.calm();
        Sprite hero = GameScreen.player;
        final Sprite boss = Game.find(23);
        assertTrue(screen.hasHead);
        // The boss found by type must be the very sprite the head bar reads through headIndex.
        assertEquals(boss, GameScreen.sprites[screen.headIndex]);
        assertTrue(GameScreen.alertBg != null);

        // the bar falls with each blow; at two thirds the boss holds on, below it he taunts and summons
        hero.setDirection(4);
        // Facing right (direction 4) and standing 20 px to the boss's left puts him in reach of a
        // single fire press, the same spacing Game.strike uses.
        Game.teleport(boss.posX - 20, boss.posY);
        Emulator.press(Emulator.FIRE);
        assertTrue(boss.health < boss.maxHealth);
        // Health is set 5 above two thirds of max, so the 5-point hit lands exactly on the
        // threshold: with a max of 300, 205 falls to 200 = 300*2/3 and no taunt shows yet; the
        // next 1-point hit goes below it.
        boss.health = boss.maxHealth * 2 / 3 + 5;
        screen.damageUnit(boss, 5, 0);
        assertFalse(screen.bossTauntShown);
        screen.damageUnit(boss, 1, 0);
        // Crossing below two thirds must lead to the dialog state, with exactly two type-41
        // sprites summoned by then.
        Game.waitState(12);
        assertEquals(2, count(41));
        Game.readDialog();
        Game.waitState(11);

        // with s at 42 a fallen soldier may leave a flag; picking it up counts it
        assertEquals(42, screen.dragDir);
        // Keeps the game's Random so it can be put back once the flag appears; until then every
        // nextInt returns 30, which makes the drop roll come out the same on every run.
        Random random = GameCanvas.random;
        GameCanvas.random = new Random() {
            public int nextInt() {
                return 30;
            }
        };
        Sprite soldier = Game.find(1);
        // 999 damage fells the soldier at once; the flag is the type-17 sprite, awaited for up to
        // 5 s.
        screen.damageUnit(soldier, 999, 0);
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                return Game.find(17) != null;
            }
        }));
        GameCanvas.random = random;
        Sprite flag = Game.find(17);
        hero.setDirection(4);
        // The hero stands 18 px left of the flag and holds Right for 300 ms to walk onto it; the
        // script variable "flag" reaching 1 shows the pickup counted.
        Game.teleport(flag.posX - 18, flag.posY);
        Emulator.hold(Emulator.RIGHT, 300);
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Game.variable("flag") == 1;
            }
        }));

        // the boss's fall brings the ending, and fire returns to the title
        screen.damageUnit(boss, 999, 0);
        Game.waitState(14, 5000);
        // The ending runs through states 14 and 17, each with a long timeout since the script and
        // the fall take time.
        Game.waitState(17, 10000);
        assertTrue(GameScreen.victoryImage != null);
        assertTrue(screen.dialogMenu.count > 3);
        Thread.sleep(2000);
        // After 2 s with no key pressed, topIndex above 0 shows the ending text scrolled by
        // itself.
        assertTrue(screen.dialogMenu.topIndex > 0);
        Game.press(Emulator.FIRE, 101);
    }
}
