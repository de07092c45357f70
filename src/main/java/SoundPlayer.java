/*
 * Keeps one realized WAV Player per sound id, filled by load, and at most one of them is current
 * at a time. start first stops whatever is current, then plays the chosen Player and records its
 * id in playing, which is -1 while nothing plays. release stops the current sound and closes and
 * clears every loaded Player.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the /sound chunks (WAV) through the phone's media players, one sound at a time.
public final class SoundPlayer {
    /**
     * Sound ids index this array directly, so only ids 0 to 7 can be loaded and played.
     */
    private final Player[] players = new Player[8];
    private Player current;
    int playing = -1;

    void load(int id, byte[] data) {
        try {
            players[id] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            players[id].realize();
        } catch (Exception e) {
            // A sound that cannot be created or realized leaves an empty slot, and start then
            // returns without playing anything.
            players[id] = null;
        }
    }

    void play(int id) {
        start(id, 1);
    }

    // loops -1 repeats until stopped
    void start(int id, int loops) {
        // Stopping comes before the id check, so start with an unknown or empty id still silences
        // the current sound.
        stop();
        if (id < 0 || id >= players.length || players[id] == null) {
            return;
        }
        try {
            current = players[id];
            current.setLoopCount(loops);
            current.start();
            playing = id;
        } catch (Exception e) {
            current = null;
        }
    }

    void stop() {
        if (current != null) {
            try {
                current.stop();
                // Rewinds the stopped Player so its next start plays from the beginning.
                current.setMediaTime(0);
            } catch (Exception e) {
            }
            current = null;
            playing = -1;
        }
    }

    void release() {
        stop();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
