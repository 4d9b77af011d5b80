/*
 * Keeps values that Android takes within a range, such as a player's volume.
 */
package unnamed;

/** Numeric helpers. */
public final class MathHelper {

    private MathHelper() {
    }

    /** The volume held within 0..1, the range MediaPlayer.setVolume takes. */
    public static float clampVolume(float volume) {
        return Math.max(0f, Math.min(1f, volume));
    }
}
