/*
 * Loads a sound from the audio archive, which is opened on first use, into one static Player that
 * the static play and close act on, so each new SoundPlayer replaces it. The sound is set to loop
 * forever or to play once.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    public SoundPlayer(String fileName, String type, boolean repeat) {
        try {
            // The archive is opened once and kept in GameScreen for later sounds.
            if(GameScreen.audioPak == null) {
                GameScreen.audioPak = new PakArchive("/au.pak", true);
            }
            InputStream inputStream = GameScreen.audioPak.openStream(fileName);
            player = Manager.createPlayer(inputStream, type);
            player.realize();
            player.prefetch();
            if(repeat) {
                player.setLoopCount(-1);
            } else {
                player.setLoopCount(1);
            }
        } catch(Exception ex) {
            GameScreen.logException(ex);
        }
    }

    public static void play() {
        // Nothing plays while GameScreen.bestRecords[0] is zero.
        if(player == null || GameScreen.bestRecords[0] == 0) {
            return;
        }
        try {
            player.start();
        } catch(Exception e) {
        }
    }

    public final void stop() {
        if(player == null) {
            return;
        }
        try {
            player.stop();
            player.deallocate();
        } catch(Exception e) {
        }
        // Rewinding after deallocate makes the next start play from the beginning.
        setPosition(0L);
    }

    public static void close() {
        if(player == null) {
            return;
        }
        try {
            if(player.getState() == Player.STARTED) {
                player.stop();
            }
            player.deallocate();
            player.close();
        } catch(Exception e) {
        }
    }

    private static void setPosition(long position) {
        try {
            // setMediaTime is called only in states where the Player accepts it.
            if(player.getState() != Player.UNREALIZED && player.getState() != Player.CLOSED) {
                player.setMediaTime(position);
            }
        } catch(Exception e) {
        }
    }

    public static Player player;
}
