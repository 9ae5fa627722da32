/*
 * Runs small scripts through GameScreen's private parseScript and checks the variables they leave
 * behind. Each script starts with a byte-order mark and ends every line with CRLF. While a script
 * runs, run points GameScreen.archive at the test pak so that a jump to another script loads from
 * it, then waits for mode 5 and restores the old archive.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class ScriptTest {
    static PakArchive scripts;

    static byte[] script(String... lines) throws Exception {
        StringBuilder text = new StringBuilder("\ufeff");
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]).append("\r\n");
        }
        return text.toString().getBytes("UTF-8");
    }

    @BeforeClass
    public static void stage() throws Exception {
        // Traced: a = 5, b = 8, c = 16, d = 11, e = 16 / 3 = 5, f = 16 % 5 = 1, g = 5. Since a < 3
        // is false, g = 100 is skipped; a = 5 gives g = 6; a != 5 is false; a > 4 gives g = 7. The
        // goto skips g = 999, and h = 1 is set before the stop.
        Game.writePak("/scripts.pak", new String[] {"/calc.s", "/jump.s", "/next.s", "/weapons.s"}, new byte[][] {
            script("7a,5", "7b,0", "8b=a+3", "7c,0", "8c=b*2", "7d,0", "8d=c-a", "7e,0", "8e=c/3", "7f,0", "8f=c%5",
                    "7g,0", "8g=a", "9a<3", "8g=100", "a", "9a=5", "8g=g+1", "a", "9a!5", "8g=200", "a", "9a>4", "8g=g+1",
                    "a", ":end", "8g=999", "end:", "7h,1", ";", "8h=2"),
            script("7y,1", "6/next.s", "8y=2"),
            script("7z,42"),
            script("^1")});
        // stage1 runs first so that AppHost.canvas, the GameScreen that parseScript is invoked on,
        // exists.
        Game.stage1();
        scripts = new PakArchive("/scripts.pak", true);
    }

    static int run(String name) throws Exception {
        Method parse = GameScreen.class.getDeclaredMethod("parseScript", PakArchive.class, String.class);
        parse.setAccessible(true);
        PakArchive archive = GameScreen.archive;
        GameScreen.archive = scripts;
        parse.invoke(AppHost.canvas, scripts, name);
        Game.until(new Emulator.Condition() {
            public boolean holds() {
                return GameScreen.mode == 5;
            }
        });
        GameScreen.archive = archive;
        // The result of until is not checked here, so a mode other than 5 shows up in the first
        // test's assert.
        return GameScreen.mode;
    }

    @Test
    public void declareAssignBranchGotoAndStop() throws Exception {
        assertEquals(5, run("/calc.s"));
        assertEquals(8, Game.variable("b"));
        assertEquals(16, Game.variable("c"));
        assertEquals(11, Game.variable("d"));
        assertEquals(5, Game.variable("e"));
        assertEquals(1, Game.variable("f"));
        // a false condition skips to its "a"; goto jumps over 999; ';' stops before h=2
        assertEquals(7, Game.variable("g"));
        assertEquals(1, Game.variable("h"));
    }

    @Test
    public void weaponsOwnedNeverFall() throws Exception {
        GameScreen.bestRecords[3] = 3;
        run("/weapons.s");
        assertEquals(3, GameScreen.bestRecords[3]);
    }

    @Test
    public void jumpReplacesTheQueueWithAnotherScript() throws Exception {
        run("/jump.s");
        assertEquals(42, Game.variable("z"));
        assertEquals(1, Game.variable("y"));
    }
}
