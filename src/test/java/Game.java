import static org.junit.Assert.assertTrue;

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
}
