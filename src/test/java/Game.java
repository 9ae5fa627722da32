import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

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

    /** Waits for the main menu after the logo, splash and curtain. */
    static GameScreen mainMenu() throws Exception {
        waitState(103, 20000);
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

    /** The first live sprite of that type. */
    static Sprite find(int type) {
        for (int i = 1; i < GameScreen.sprites2.length; i++) {
            Sprite s = GameScreen.sprites2[i];
            if (s != null && s.type == type) {
                return s;
            }
        }
        return null;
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
