/*
 * Plays one music track at a time: load closes any earlier player, then creates and prefetches one
 * for the track's WAV resource, and play sets looping and volume and starts it. Any failure leaves
 * player null, so later calls do nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music tracks played through MMAPI (/m<track>.wav); silent where the device plays none.
 */
public final class Sound {
    private static Player player;

    public static void load(int track) {
        stop();
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/m" + track + ".wav"), "audio/x-wav");
            player.prefetch();
        } catch (Throwable t) {
            player = null;
        }
    }

    // volume is in hundredths of a percent (10000 = full); forever loops until stop().
    public static void play(int loopCount, int volume, boolean forever) {
        if (player == null) {
            return;
        }
        try {
            player.setLoopCount(forever ? -1 : loopCount);
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // VolumeControl takes 0 to 100, so 10000 becomes 100 and 5000 becomes 50.
                control.setLevel(volume / 100);
            }
            player.start();
        } catch (Throwable t) {
        }
    }

    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Throwable t) {
        }
        // Cleared even when close throws, so a closed player is never reused.
        player = null;
    }
}
