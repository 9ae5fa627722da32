/*
 * Walks the help section from the main menu's second row, in state 33. Text pages 0, 2 and 3 open
 * in state 107, and only page 2 shows a dialog. The controls page, in state 104, has the hero act
 * out the chosen entry. Row 4 sends a link to the platform, which Emulator's context records in
 * lastUrl.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class HelpTest {

    /**
     * There is no limit on presses, so row must exist in aboutMenu or the loop never ends.
     */
    static void choose(int row, int state) throws Exception {
        GameScreen screen = AppHost.canvas;
        while (screen.aboutMenu.getSelected() != row) {
            Emulator.press(Emulator.DOWN);
        }
        Game.press(Emulator.FIRE, state);
    }

    @Test
    public void textPagesControlsPageAndCommunityLink() throws Exception {
        GameScreen screen = Game.mainMenu();
        Emulator.press(Emulator.DOWN);
        Game.press(Emulator.FIRE, 33);
        int[] pages = {0, 2, 3};
        for (int i = 0; i < pages.length; i++) {
            choose(pages[i], 107);
            assertTrue(screen.dialogMenu.count > 3);
            assertEquals(pages[i] == 2, screen.dialogShown);
            Game.press(Emulator.SOFT_RIGHT, 33);
            // Leaving a text page with the right soft key must clear dialogMenu.
            assertNull(screen.dialogMenu);
        }
        choose(1, 104);
        // The hero acts out the selected control: the first entry walks and runs, the second chops.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return AppHost.canvas.dialogMenu2.frame > 6;
            }
        }, 2000);
        assertTrue(screen.heroAnim.state == 0 || screen.heroAnim.state == 2);
        Emulator.press(Emulator.DOWN);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return AppHost.canvas.heroAnim.state == 3;
            }
        }, 2000));
        Game.press(Emulator.SOFT_RIGHT, 33);
        choose(4, 33);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Emulator.lastUrl != null;
            }
        }, 2000));
        // The emulator's platformRequest only records the url and returns false.
        assertTrue(Emulator.lastUrl.startsWith("http://"));
    }
}
