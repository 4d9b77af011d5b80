/*
 * Puts a service in the foreground with a typed notification, on the paths that LocationService
 * picks by API level. Both use the id of the untyped call, 4711, so a later start replaces the
 * same notification.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;

/** Typed startForeground calls for API 29 and later. */
public final class ForegroundHelper {

    /** The tracking notification's id. */
    public static final int NOTIFICATION_ID = 4711;

    private ForegroundHelper() {
    }

    /** From API 34, where the type must be one that the manifest declares for the service. */
    public static void startForegroundApi34(Service service, Notification notification, int type) {
        service.startForeground(NOTIFICATION_ID, notification, type);
    }

    /** API 29 to 33, where the type first exists. */
    public static void startForegroundApi29(Service service, Notification notification, int type) {
        service.startForeground(NOTIFICATION_ID, notification, type);
    }
}
