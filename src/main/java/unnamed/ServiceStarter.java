/*
 * Starts services on the API 26 path, where a service that shares the position must be started
 * as a foreground service.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

/** Starts services for callers that have checked the API level. */
public final class ServiceStarter {

    private ServiceStarter() {
    }

    /** Starts the service as a foreground service; it must call startForeground soon after. */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
