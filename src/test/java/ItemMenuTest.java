import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ItemMenuTest {

    static void choose(ListMenu menu, int row, int state) throws Exception {
        while (menu.getSelected() != row) {
            Emulator.press(Emulator.DOWN);
        }
        Game.press(Emulator.FIRE, state);
    }

    @Test
    public void taskWeaponsExtrasAndRefusedPurchases() throws Exception {
        GameScreen screen = Game.stage1();
        Sprite hero = GameScreen.player;
        Game.press(Emulator.SOFT_RIGHT, 32);
        choose(screen.helpMenu, 1, 14);
        // The task entry's second row must start with the stage's goal text.
        assertTrue(screen.currentMenu.items[1].startsWith("击退曹军"));
        Game.press(Emulator.SOFT_RIGHT, 32);

        // two weapons owned, as after stage 1
        GameScreen.bestRecords[3] = 2;
        choose(screen.helpMenu, 2, 35);
        assertEquals(4, screen.levelMenuBox.count);
        choose(screen.levelMenuBox, 2, 35);
        // After row 1 is picked, the hero takes weapon 1's layout and shares its frameSet with the
        // menu's heroAnim.
        choose(screen.levelMenuBox, 1, 32);
        assertEquals(1, screen.currentStage);
        // weapon 1's layout: its part is 16 wide (weapon 0's is 12)
        assertEquals(16, hero.partWidth[0]);
        assertEquals(screen.heroAnim.frameSet, hero.frameSet);

        choose(screen.helpMenu, 0, 37);
        choose(screen.buyMenu3, 0, 39);
        choose(screen.gameMenu, 2, 40);
        assertEquals(9, screen.confirmMenu2.count);
        Game.press(Emulator.SOFT_RIGHT, 39);
        Game.press(Emulator.SOFT_RIGHT, 37);
        // Known values set before the two refused buys; asked reaching 2 with both values
        // unchanged shows nothing was granted.
        hero.health = 100;
        hero.hitCount = 10;
        choose(screen.buyMenu3, 1, 37);
        choose(screen.buyMenu3, 2, 37);
        assertEquals(2, PurchaseHelper.asked);
        assertEquals(100, hero.health);
        assertEquals(10, hero.hitCount);
    }
}
