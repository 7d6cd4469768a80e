/*
 * Plays sound resources through MIDP media players and lets one sound at a time be the current
 * one. Each instance loads its named resource into a realized, prefetched player. Play skips a new
 * sound while the current one is still started, and reloads the player before starting it. The
 * static enabled flag mutes all instances. Errors are swallowed, so a failed load leaves the
 * player null or unchanged.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

    private static boolean enabled = true;
    private Player player = null;
    /**
     * The last instance whose start succeeded; play checks it so a running sound is not cut off.
     */
    private static SoundPlayer current = null;
    public String resourceName;

    public static void setEnabled(boolean _enabled) {
        prepare();
        enabled = _enabled;
    }

    public SoundPlayer() {
    }

    private void load(String file) {
        InputStream resourceAsStream = this.getClass().getResourceAsStream(file);
        try {
            String type = "audio/midi";
            // Any name not ending in ".amr" is treated as MIDI, e.g. "hit.mid" and "hit.wav" both
            // get "audio/midi".
            if (file.endsWith(".amr")) {
                type = "audio/amr";
            }
            player = Manager.createPlayer(resourceAsStream, type);
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
        }
    }

    public SoundPlayer(String file) {
        resourceName = file;
        load(file);
    }

    public static final void prepare() {
    }

    public void stop() {
        if (player != null) {
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Exception ex) {
            }
        }
    }

    public final void play() {
        if (!enabled) {
            return;
        }
        if (player == null) {
            return;
        }
        // Do not interrupt a sound that is still playing
        if (current != null && current.player != null && current.player.getState() == Player.STARTED) {
            return;
        }
        if (current != null) {
            current.stop();
        }
        prepare();
        try {
            // The player is rebuilt from the resource on every play, so each call starts from the
            // beginning; the old one is closed first, so its resources are released.
            player.close();
            load(resourceName);
            player.start();
            // This is set only after start returns, so a failed start keeps the previous current
            // instance.
            current = this;
        } catch (Exception ex) {
        }
    }
}
