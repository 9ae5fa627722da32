import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

/** Test helpers that read the running program's GameScreen. */
final class Game {
    private Game() {
    }

    static Emulator.Condition state(final int state) {
        return new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.state == state;
            }
        };
    }

    static void waitState(int state, long ms) throws Exception {
        assertTrue("state " + state + ", not " + GameScreen.state, Emulator.waitFor(state(state), ms));
    }

    static void waitState(int state) throws Exception {
        waitState(state, 3000);
    }

    /** Waits for the main menu after the logo, splash and curtain, its cursor on the first row. */
    static GameScreen mainMenu() throws Exception {
        waitState(103, 20000);
        while (AppHost.canvas.gameMenuList.getSelected() != 0) {
            Emulator.press(Emulator.UP);
        }
        return AppHost.canvas;
    }

    /** Presses a key and waits for the state it leads to. */
    static void press(int key, int state) throws Exception {
        Emulator.press(key);
        waitState(state);
    }

    /** Pages through a portrait dialog to its end. */
    static void readDialog() throws Exception {
        for (int i = 0; i < 10 && GameScreen.state == 12; i++) {
            Emulator.press(Emulator.FIRE);
        }
    }

    /** From the main menu into the tutorial, past its first dialog. */
    static GameScreen tutorial() throws Exception {
        GameScreen screen = mainMenu();
        press(Emulator.FIRE, 105);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        waitState(12, 10000);
        readDialog();
        waitState(11);
        return screen;
    }

    /** From the main menu into stage 1, past its dialog, message box and camera move. */
    static GameScreen stage1() throws Exception {
        GameScreen screen = mainMenu();
        press(Emulator.FIRE, 105);
        press(Emulator.FIRE, 106);
        Emulator.press(Emulator.FIRE);
        waitState(12, 10000);
        readDialog();
        waitState(14);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.mode == 5 && GameScreen.state == 11;
            }
        }, 10000));
        return screen;
    }

    /** The states a stage passed through while it loaded. */
    static final Set<Integer> seen = new HashSet<Integer>();

    /** Buys stage n (2 to 4) with a paid answer from the tests' billing stand-in, then plays it. */
    static GameScreen boughtStage(int n) throws Exception {
        GameScreen screen = mainMenu();
        press(Emulator.FIRE, 105);
        press(Emulator.FIRE, 106);
        for (int i = 1; i < n; i++) {
            Emulator.press(Emulator.DOWN);
        }
        press(Emulator.FIRE, 110);
        PurchaseHelper.paid = true;
        press(Emulator.FIRE, 106);
        PurchaseHelper.paid = false;
        Emulator.press(Emulator.FIRE);
        seen.clear();
        long end = System.currentTimeMillis() + 15000;
        while (GameScreen.state != 12 && System.currentTimeMillis() < end) {
            seen.add(Integer.valueOf(GameScreen.state));
            Thread.sleep(5);
        }
        readDialog();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.mode == 5 && GameScreen.state == 11;
            }
        }, 10000));
        return screen;
    }

    /** A script variable's value. */
    static int variable(String name) throws Exception {
        Method value = GameScreen.class.getDeclaredMethod("valueOfVariable", String.class);
        value.setAccessible(true);
        return ((Integer) value.invoke(null, name)).intValue();
    }

    /** Stops every enemy's blows (their attack chance becomes 0); a test then asks for the ones it needs. */
    static void calm() {
        for (int i = 1; i < GameScreen.sprites.length; i++) {
            if (GameScreen.sprites[i] != null) {
                GameScreen.sprites[i].attackChance = 0;
            }
        }
    }

    /** The first live sprite of that type, not one already falling dead (state 12). */
    static Sprite find(int type) {
        for (int i = 1; i < GameScreen.sprites.length; i++) {
            Sprite s = GameScreen.sprites[i];
            if (s != null && s.type == type && s.state != 12) {
                return s;
            }
        }
        return null;
    }

    /** Moves the hero to a map position and the view with it, as placing the hero does. */
    static void teleport(int x, int y) {
        Sprite hero = GameScreen.player;
        GameScreen screen = AppHost.canvas;
        GameScreen.scrollX = Math.min(0, Math.max(GameCanvas.screenWidth - screen.mapCols * 16, 120 - x));
        GameScreen.scrollY = Math.min(0, Math.max(GameCanvas.panelHeight - screen.mapRows * 16, 144 - y));
        hero.posX = x;
        hero.posY = y;
        hero.accumX = x + GameScreen.scrollX;
        hero.accumY = y + GameScreen.scrollY;
        screen.fullRedraw = true;
    }

    /** Puts every soldier 200 px across from the hero, inside stage 1's 480 px wide map, so none stands in the way of its next steps. */
    static void moveSoldiersAway() {
        Sprite hero = GameScreen.player;
        for (int i = 1; i < GameScreen.sprites.length; i++) {
            if (GameScreen.sprites[i] != null && GameScreen.sprites[i].type == 1) {
                GameScreen.sprites[i].posX = hero.posX < 240 ? hero.posX + 200 : hero.posX - 200;
            }
        }
    }

    /** Walks the hero into stage 1's trigger cell at (28, 12), holding Right until the end script starts. */
    static void leaveStage1() throws Exception {
        teleport(26 * 16, 12 * 16 - 24);
        moveSoldiersAway();
        Emulator.down(Emulator.RIGHT);
        waitState(14, 3000);
        Emulator.up(Emulator.RIGHT);
    }

    /** Strikes the target from 20 px to its left, facing right, until it is gone (at most 30 blows). */
    static void strike(Sprite target) throws Exception {
        GameScreen.player.setDirection(4);
        for (int i = 0; i < 30 && GameScreen.sprites[target.slot] == target; i++) {
            teleport(target.posX - 20, target.posY);
            Emulator.press(Emulator.FIRE);
        }
    }

    /** Puts a sprite dx pixels right of the hero, on the same line. */
    static Sprite beside(Sprite sprite, int dx) {
        sprite.posX = GameScreen.player.posX + dx;
        sprite.posY = GameScreen.player.posY;
        return sprite;
    }

    static boolean until(Emulator.Condition condition) throws Exception {
        return Emulator.waitFor(condition, 5000);
    }

    /** Writes an archive in the .pak layout beside the test classes, where the MIDlet loader finds it. */
    static void writePak(String name, String[] names, byte[][] entries) throws Exception {
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            int size = entries[i].length;
            index.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
            index.write(names[i].substring(1).getBytes("UTF-8"));
            index.write(13);
            data.write(entries[i]);
        }
        int total = 12 + index.size() + data.size();
        int[] header = {total, index.size(), names.length};
        File file = new File(new File(Emulator.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < 3; i++) {
            out.write(new byte[] {(byte) (header[i] >> 24), (byte) (header[i] >> 16), (byte) (header[i] >> 8), (byte) header[i]});
        }
        index.writeTo(out);
        data.writeTo(out);
        out.close();
    }

}
