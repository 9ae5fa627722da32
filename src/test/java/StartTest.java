/*
 * Follows start-up from the logo to the main menu by polling the state every 5 ms for up to 20
 * seconds and recording each change once. The run must pass through 100, 101, 102 and 103 in that
 * order with no other state between them. The title music's player and audioManager must both
 * exist while state 101 shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class StartTest {

    @Test
    public void logoSplashWithTitleMusicCurtainThenMainMenu() throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        long end = System.currentTimeMillis() + 20000;
        boolean music = false;
        while (GameScreen.state != 103 && System.currentTimeMillis() < end) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != GameScreen.state) {
                seen.add(Integer.valueOf(GameScreen.state));
            }
            music |= GameScreen.state == 101 && SoundPlayer.player != null && GameScreen.audioManager != null;
            Thread.sleep(5);
        }
        seen.add(Integer.valueOf(GameScreen.state));
        assertEquals("[100, 101, 102, 103]", seen.toString());
        assertTrue("title music loaded while the splash shows", music);
        assertNotNull(GameScreen.backgroundImage);
    }
}
