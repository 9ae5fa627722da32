import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MainMenuTest {

    @Test
    public void cursorMovesAndQuitEndsTheMidlet() throws Exception {
        GameScreen screen = Game.mainMenu();
        Emulator.press(Emulator.DOWN);
        assertEquals(1, screen.cursorRow);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(3, screen.cursorRow);
        // Only pressed: the MIDlet may end before the key would come up.
        Emulator.down(Emulator.FIRE);
        // State -1 ends the game thread through AppHost.exit; the emulator then hides the canvas.
        Field field = GameScreen.class.getDeclaredField("gameThread");
        field.setAccessible(true);
        final Thread thread = (Thread) field.get(screen);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return !thread.isAlive();
            }
        }, 3000));
        assertNull(AppHost.instance);
    }
}
