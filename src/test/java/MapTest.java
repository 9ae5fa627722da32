import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MapTest {
    static GameScreen screen;

    @BeforeClass
    public static void stage() throws Exception {
        screen = Game.stage1();
        Game.calm();
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(screen, args);
    }

    static boolean walkable(int col, int row) throws Exception {
        return ((Boolean) call("isWalkable", new Class<?>[] {int.class}, Integer.valueOf(row * 30 + col))).booleanValue();
    }

    static boolean canStep(Sprite sprite) throws Exception {
        return ((Boolean) call("tryMove", new Class<?>[] {Sprite.class}, sprite)).booleanValue();
    }

    @Test
    public void groundAndPavingAreWalkableWallsAndWaterAreNot() throws Exception {
        assertTrue(walkable(1, 1));
        assertTrue(walkable(27, 12));
        assertFalse(walkable(0, 5));
        assertFalse(walkable(14, 4));
        assertFalse(walkable(18, 16));
    }

    @Test
    public void aStepIsRefusedIntoAWallOffTheTopOrIntoAnotherSprite() throws Exception {
        Sprite probe = new Sprite(1, 100, false, 0);
        probe.setDirection(4);
        probe.posX = 14 * 16 - 20;
        probe.posY = 4 * 16 - 24;
        assertFalse(canStep(probe));
        assertTrue(screen.aggressive);
        probe.setDirection(2);
        assertTrue(canStep(probe));
        probe.setDirection(3);
        probe.posY = 25 - 24;
        assertFalse(canStep(probe));
        assertFalse(screen.aggressive);
        // the hero stands in the way
        probe.setDirection(4);
        probe.posX = GameScreen.player.posX - 17;
        probe.posY = GameScreen.player.posY;
        assertFalse(canStep(probe));
        assertFalse(screen.aggressive);
    }

    @Test
    public void theTriggerCellNamesItsScript() throws Exception {
        int index = ((Integer) call("findIndex", new Class<?>[] {int.class}, Integer.valueOf(12 * 30 + 28))).intValue();
        assertEquals("win1.s", screen.dialogTexts[index]);
        assertEquals(-1, ((Integer) call("findIndex", new Class<?>[] {int.class}, Integer.valueOf(12 * 30 + 27))).intValue());
    }
}
