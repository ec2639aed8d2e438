/**
 * Background music. The game ships no music files, so there is nothing to play: the calls only
 * keep track of whether music is meant to be on.
 */
public final class PlayMusic {
    /**
     * Whether music is meant to be on; no sound is made.
     */
    private static boolean playing;

    private PlayMusic() {
    }

    /** Starts (or restarts) the background music. */
    public static void playSound() {
        playing = true;
    }

    public static void stopSound() {
        playing = false;
    }
}
