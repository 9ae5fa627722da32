/*
 * Plays stage 1 in one pass on a shared stage, with each part staged by Game helpers that find
 * sprites by type and place them beside the hero. The parts are: walking, a double-tap dash,
 * chopping a soldier (type 1) until it leaves its slot in GameScreen.sprites, taking blows, eating
 * a bun (type 11), breaking a crate (type 8), bursting a tree (type 5), and leaving by the trigger
 * cell. Most parts wait for hero state 1 before they start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class PlayTest {

    @Test
    public void walkDashFightPickUpBurstAndLeaveByTheTriggerCell() throws Exception {
        Game.stage1();
        Game.calm();
        final Sprite hero = GameScreen.player;
        Game.moveSoldiersAway();
        int x = hero.posX;
        Emulator.hold(Emulator.RIGHT, 400);
        assertTrue(hero.posX > x);
        // dash: a double tap runs leftward
        Game.moveSoldiersAway();
        Emulator.press(Emulator.LEFT);
        // A tap on LEFT and a second press that is held make the double tap; hero state 2 marks
        // the dash.
        Emulator.down(Emulator.LEFT);
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                return hero.state == 2;
            }
        }));
        Emulator.up(Emulator.LEFT);
        Thread.sleep(300);

        // chop a soldier until it falls
        hero.setDirection(4);
        final Sprite soldier = Game.beside(Game.find(1), 20);
        soldier.attackChance = 0;
        Emulator.press(Emulator.FIRE);
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                return soldier.health < soldier.maxHealth;
            }
        }));
        // Allows at most 30 more blows and puts the soldier back beside the hero before each one;
        // the loop ends once the soldier's slot holds another sprite or none.
        for (int i = 0; i < 30 && GameScreen.sprites[soldier.slot] == soldier; i++) {
            Game.beside(soldier, 20);
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(GameScreen.sprites[soldier.slot] != soldier);

        // an enemy's blows take health and give rage
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                return hero.state == 1;
            }
        }));
        // hitCount starts at 0, so the check after the blows shows rage gained.
        hero.hitCount = 0;
        final Sprite other = Game.beside(Game.find(1), 16);
        // With attackChance 100, cooldown 100 and direction 2, the enemy is set to strike the
        // hero, and the wait allows 10 seconds for it.
        other.attackChance = 100;
        other.cooldown = 100;
        other.setDirection(2);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return hero.health < hero.maxHealth;
            }
        }, 10000));
        assertTrue(hero.hitCount > 0);
        // The enemy is moved to x = 0 with no attack chance, keeping it out of the later parts.
        other.posX = 0;
        other.attackChance = 0;

        // walking into a bun heals
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                return hero.state == 1;
            }
        }));
        int health = hero.health;
        Sprite bun = Game.beside(Game.find(11), 18);
        Emulator.hold(Emulator.RIGHT, 300);
        assertTrue(hero.health > health);
        assertTrue(GameScreen.sprites[bun.slot] != bun);

        // a crate breaks into a pickup
        hero.setDirection(4);
        final Sprite crate = Game.beside(Game.find(8), 20);
        // Strikes at most 20 times while no pickup (type 12) exists or a crate is still there.
        for (int i = 0; i < 20 && Game.find(12) == null || Game.find(8) != null && i < 20; i++) {
            Game.beside(crate, 20);
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(Game.find(8) == null);

        // a tree bursts into leaves
        hero.setDirection(4);
        Game.beside(Game.find(5), 20);
        Emulator.press(Emulator.FIRE);
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                for (int i = 0; i < GameScreen.effects.length; i++) {
                    // Waits for an effect tied to the tree sprite.
                    if (GameScreen.effects[i] != null && GameScreen.effects[i].world == Game.find(5)) {
                        return true;
                    }
                }
                return false;
            }
        }));

        // the trigger cell at (28, 12) runs the stage's end: weapon 2 is owned and the title returns
        Game.leaveStage1();
        Game.waitState(101, 10000);
        // bestRecords[3] holds the weapon record, which is 2 after this stage.
        assertEquals(2, GameScreen.bestRecords[3]);
    }
}
