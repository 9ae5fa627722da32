/*
 * A first pauseApp during play brings state 53; a second pause and a Fire press leave it there,
 * and only the right soft key resumes play in state 11.
 */
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class InterruptTest {

    @Test
    public void pauseAppPausesAndTheRightSoftKeyResumes() throws Exception {
        Game.stage1();
        Emulator.pauseApp();
        Game.waitState(53);
        Emulator.pauseApp();
        Game.press(Emulator.FIRE, 53);
        Game.press(Emulator.SOFT_RIGHT, 11);
    }
}
