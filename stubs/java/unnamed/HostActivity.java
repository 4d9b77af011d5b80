/*
 * STAND-IN for the Flutter host's activity, which can't be had here: a plain android.app.Activity
 * that opens the method channel to the Dart side in onCreate and hands it to configureChannel.
 * It runs no Dart code and shows no screen.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;

/** Stand-in host activity: opens the channel and hands it to the subclass. */
public class HostActivity extends Activity {

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        configureChannel(new ChannelSender());
    }

    /** Hook for the subclass to keep the channel and register its handler; empty here. */
    public void configureChannel(ChannelSender channel) {
    }
}
