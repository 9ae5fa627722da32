/*
 * Checks the stage-1 map through GameScreen's private methods, run by reflection: which cells can
 * be walked on, why tryMove refuses a step, how findIndex maps a trigger cell to its script, and
 * that a scrolled view draws the same pixels as a full redraw. The stage is loaded once, and all
 * tests share the static screen. Cells are numbered row * 30 + col.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    /**
     * Finds the method by its exact parameter types and invokes it on the shared screen; an
     * exception thrown inside it arrives wrapped in InvocationTargetException.
     */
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
        // At (204, 40), which is tile (14, 4) times 16 less 20 and 24, a step in direction 4 is
        // refused by the wall at that tile.
        probe.posX = 14 * 16 - 20;
        probe.posY = 4 * 16 - 24;
        assertFalse(canStep(probe));
        // A wall refusal sets aggressive, while the top-edge and sprite refusals below leave it
        // false, so the asserts can tell the three checks apart.
        assertTrue(screen.aggressive);
        probe.setDirection(2);
        assertTrue(canStep(probe));
        probe.setDirection(3);
        // posY 1 puts the probe at the top edge, where a step in direction 3 is refused.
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
        // Cell 12 * 30 + 28 = 388 is the trigger cell; cell 387 beside it has none, so findIndex
        // gives -1.
        int index = ((Integer) call("findIndex", new Class<?>[] {int.class}, Integer.valueOf(12 * 30 + 28))).intValue();
        assertEquals("win1.s", screen.dialogTexts[index]);
        assertEquals(-1, ((Integer) call("findIndex", new Class<?>[] {int.class}, Integer.valueOf(12 * 30 + 27))).intValue());
    }

    /** The map as drawMap puts it on the screen. */
    static int[] shownMap() throws Exception {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.panelHeight);
        call("drawMap", new Class<?>[] {Graphics.class}, image.getGraphics());
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Moves the view, redrawn whole or scrolled, and waits until the screen's buffer has caught up. */
    static void view(final int x, final int y, boolean redraw) throws Exception {
        // -x >> 4 negates before it shifts, so x = -32 expects an origin of 2; the wait ends once
        // the game has drawn this view and cleared fullRedraw.
        GameScreen.scrollX = x;
        GameScreen.scrollY = y;
        screen.fullRedraw = redraw;
        assertTrue(Game.until(new Emulator.Condition() {
            public boolean holds() {
                return !screen.fullRedraw && screen.lastOriginX == -x >> 4 && screen.lastOriginY == -y >> 4;
            }
        }));
    }

    @Test
    public void aViewThatJumpsTwoTilesShowsTheSameMapAsARedraw() throws Exception {
        Game.press(Emulator.SOFT_LEFT, 31);
        int x = GameScreen.scrollX, y = GameScreen.scrollY;
        // two tiles right, down, left and up, each from a fresh buffer
        int[][] views = {{-32, -16}, {-64, -16}, {-64, -48}, {-32, -48}, {-32, -16}};
        // Each step moves 32 pixels, which is two tiles. The first view is drawn whole so that the
        // scrolls start from a known buffer.
        view(views[0][0], views[0][1], true);
        for (int i = 1; i < views.length; i++) {
            view(views[i][0], views[i][1], false);
            int[] scrolled = shownMap();
            view(views[i][0], views[i][1], true);
            assertArrayEquals("view " + i, shownMap(), scrolled);
        }
        // The starting view is put back for the other tests, and SOFT_RIGHT resumes play at state
        // 11.
        view(x, y, true);
        Game.press(Emulator.SOFT_RIGHT, 11);
    }
}
