/*
 * Tasks that LocationService posts on its main-looper handler, told apart by what. What 10 is the
 * tracking timeout, posted once tracking starts: when no fix has been accepted by then, the
 * service stops itself, and its onDestroy clears isTracking.
 */
package unnamed;

import net.quaromex.driver.LocationService;

/** A task of LocationService's handler, run on the main thread. */
public final class HandlerTask implements Runnable {

    /** The tracking timeout. */
    public static final int TIMEOUT = 10;

    private final int what;
    private final LocationService service;

    public HandlerTask(int what, LocationService service) {
        this.what = what;
        this.service = service;
    }

    @Override
    public void run() {
        if (what == TIMEOUT && service.lastLocation == null) {
            service.stopSelf();
        }
    }
}
