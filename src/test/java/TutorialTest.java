/*
 * Plays through the tutorial's goals, each of which ends in the success box at state 14; its first
 * item must match the expected text, and it is closed with the right soft key. The goals are
 * walking right, walking left, a chop, a stab made by firing while dashing, a sweep from a run of
 * fire taps, and a skill on key 49, after which the end menu shows at state 36. From the main
 * menu, shown through the private showMainMenu, one DOWN and FIRE start the stage whose script is
 * /1.s.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class TutorialTest {

    /** The goal's success box, closed with the right soft key. */
    static void success(int next) throws Exception {
        Game.waitState(14, 5000);
        assertEquals("操作成功！", AppHost.canvas.currentMenu.items[0]);
        Game.press(Emulator.SOFT_RIGHT, next);
    }

    @Test
    public void eachGoalShowsItsBoxThenTheEndMenuLeadsToStageOne() throws Exception {
        GameScreen screen = Game.tutorial();
        Emulator.hold(Emulator.RIGHT, 300);
        success(11);
        Emulator.press(Emulator.LEFT);
        Emulator.hold(Emulator.LEFT, 300);
        success(11);
        Emulator.press(Emulator.FIRE);
        success(11);
        // a stab: fire while dashing
        Emulator.press(Emulator.RIGHT);
        Emulator.down(Emulator.RIGHT);
        Thread.sleep(200);
        Emulator.press(Emulator.FIRE);
        Emulator.up(Emulator.RIGHT);
        success(11);
        // a sweep: chop, then fire twice quickly twice over
        Emulator.taps(Emulator.FIRE, 5, 20);
        success(11);
        Emulator.press(49);
        success(36);
        Game.press(Emulator.FIRE, 11);
        Method menu = GameScreen.class.getDeclaredMethod("showMainMenu");
        menu.setAccessible(true);
        menu.invoke(screen);
        Game.waitState(36);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Game.waitState(12, 10000);
        assertEquals("/1.s", screen.currentScriptName);
    }
}
