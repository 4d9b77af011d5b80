/*
 * Listens for the end of an alert that MainActivity plays. A looping alert never ends by itself;
 * one that doesn't loop releases the player when it ends, so MainActivity.player is null again.
 */
package unnamed;

import android.media.MediaPlayer;

import net.quaromex.driver.MainActivity;

/** Releases the activity's player once an alert that does not loop has played. */
public final class AlertCompletionListener implements MediaPlayer.OnCompletionListener {

    private final boolean looping;
    private final MainActivity activity;

    public AlertCompletionListener(boolean looping, MainActivity activity) {
        this.looping = looping;
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!looping) {
            activity.releasePlayer();
        }
    }
}
