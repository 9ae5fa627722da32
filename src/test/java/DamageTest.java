/*
 * Tests damage, rage and healing rules directly on stage 1's GameScreen. Outcomes are pinned by
 * replacing GameCanvas.random with a fixed roll. The @After step puts back the Random saved at
 * class load, so a forced roll never reaches the next test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class DamageTest {
    static GameScreen screen;
    /**
     * Captured when the class loads, before any test swaps the dice.
     */
    static final Random RANDOM = GameCanvas.random;

    @BeforeClass
    public static void stage() throws Exception {
        screen = Game.stage1();
        Game.calm();
    }

    @After
    public void restore() {
        GameCanvas.random = RANDOM;
    }

    /** Every roll of the game's dice comes out as roll. */
    static void rolls(final int roll) {
        GameCanvas.random = new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    static Sprite soldier() {
        // A fresh type-1 sprite starts at 60 health, as the frozen test shows by expecting 60
        // after a blow it ignores, so one 10-point hit leaves 50.
        return new Sprite(1, 100, false, 0);
    }

    @Test
    public void aHitHurtsAndMayStagger() {
        // A roll of 99 leaves the target in state 8 and a roll of 0 gives state 9, so the stagger
        // comes only on a low roll; hitCount grows by the damage dealt.
        rolls(99);
        Sprite target = soldier();
        screen.damageUnit(target, 10, 0);
        assertEquals(50, target.health);
        assertEquals(8, target.state);
        assertEquals(10, target.hitCount);
        rolls(0);
        screen.damageUnit(target, 10, 0);
        assertEquals(9, target.state);
    }

    @Test
    public void stackedDamageKnocksDownUnlessResisted() {
        rolls(50);
        Sprite target = soldier();
        // A hitCount of 55 plus 10 more knocks the target down (state 10) and turns it to the
        // player's facing. The same roll leaves the resistant one at state 8.
        target.hitCount = 55;
        screen.damageUnit(target, 10, 0);
        assertEquals(10, target.state);
        assertEquals(GameScreen.player.facing, target.facing);
        Sprite stout = soldier();
        stout.hitCount = 55;
        stout.knockdownResistance = 50;
        screen.damageUnit(stout, 10, 0);
        assertEquals(8, stout.state);
    }

    @Test
    public void aKillDropsHealthToZeroAndRemembersTheKillersAction() {
        Sprite target = soldier();
        screen.damageUnit(target, 100, 0);
        assertEquals(0, target.health);
        assertEquals(12, target.state);
        // The killing blow stores the player's current state in lastStateCode.
        assertEquals(GameScreen.player.state, target.lastStateCode);
    }

    @Test
    public void aSoldierFrozenByLightningTakesNoMoreDamage() {
        Sprite target = soldier();
        // State 9 with attackType 3 is the lightning freeze; health stays 60.
        target.trySetState((byte) 9);
        target.attackType = 3;
        screen.damageUnit(target, 10, 0);
        assertEquals(60, target.health);
    }

    @Test
    public void theHeroIsHurtOnlyInHurtableStatesKeepsFiveHealthInTheTutorialAndGainsRage() throws Exception {
        Sprite hero = GameScreen.player;
        rolls(99);
        hero.health = 100;
        hero.hitCount = 0;
        screen.applyDamageToPlayer(10, null);
        assertEquals(90, hero.health);
        assertEquals(10, hero.hitCount);
        hero.endCurrentAction();
        // In state 13 the hero cannot be hurt, so health stays at 90.
        hero.trySetState((byte) 13);
        screen.applyDamageToPlayer(10, null);
        assertEquals(90, hero.health);
        hero.endCurrentAction();
        // With checkFlag set, as in the tutorial, a 500-point blow leaves 5 health and the state
        // never becomes 18, the state DeathTest waits for when the hero falls.
        screen.checkFlag = true;
        screen.applyDamageToPlayer(500, null);
        screen.checkFlag = false;
        assertEquals(5, hero.health);
        assertTrue(GameScreen.state != 18);
    }

    @Test
    public void rageAndHealthAreCapped() throws Exception {
        Sprite hero = GameScreen.player;
        // addMana is private and static, so it is reached by reflection and invoked on null.
        Method addMana = GameScreen.class.getDeclaredMethod("addMana", int.class);
        addMana.setAccessible(true);
        // hitCount doubles as rage here: 90 + 50 must stop at maxRage, just as healing 50 from 10
        // below max stops at maxHealth.
        hero.hitCount = 90;
        addMana.invoke(null, Integer.valueOf(50));
        assertEquals(hero.maxRage, hero.hitCount);
        hero.health = hero.maxHealth - 10;
        GameScreen.healPlayer(50);
        assertEquals(hero.maxHealth, hero.health);
        assertTrue(hero.showDamage);
    }
}
