/*
 * The rules that sharing the position rests on: the fix filter, the throttle, the replay of the
 * last-known fix, the tracking timeout, and BackgroundTask's tries and its stop on a 4xx answer.
 */
package net.quaromex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.BackgroundTask;

/**
 * Runs under Robolectric; each test reads LocationService's package-visible state (lastLocation,
 * lastSentLocation, lastUpdateTime, executor, timeout) straight from the instance.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * Every controller made by start, kept so tearDown can destroy it; a test may call tearDown
     * itself to end a service midway.
     */
    private final List<ServiceController<LocationService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        // Both location permissions are granted before each test, ahead of any service the test
        // builds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void tearDown() {
        for (ServiceController<LocationService> service : services) {
            // Destroying runs onDestroy, which clears LocationService.isTracking, the flag
            // BackgroundTask reads before each retry.
            service.destroy();
        }
        // Clearing lets a test call tearDown midway and again at the end without destroying a
        // controller twice.
        services.clear();
    }

    private LocationService start(String endpoint) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationService.class)
                .putExtra("token", "t1").putExtra("endpoint", endpoint);
        // create then startCommand, the order Android uses, hands the service token t1 and the
        // given endpoint.
        final ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
        services.add(service);
        return service.get();
    }

    /** A fix taken ageMs ago, metresNorth north of a fixed point. */
    private static Location fix(String provider, long ageMs, double metresNorth, float accuracy) {
        final Location location = new Location(provider);
        // One degree of latitude is about 111,195 m, so metresNorth / 111_195.0 is that distance
        // in degrees; 50 m gives about 0.00045°.
        location.setLatitude(25.2 + metresNorth / 111_195.0);
        location.setLongitude(55.3);
        location.setAccuracy(accuracy);
        // The fix's time lies ageMs behind the wall clock, so the service sees it as that old.
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    @Test
    public void worseNetworkFixSoonAfterGpsIsDroppedAndKeptThirtySecondsLater() {
        // Created without a start command; only the fix filter and lastLocation are checked here.
        final LocationService service = Robolectric.buildService(LocationService.class).create().get();
        final Location gps = fix(LocationManager.GPS_PROVIDER, 40_000, 0, 5f);
        service.onLocationChanged(gps);
        // A network fix six times less accurate and only 10 s newer than the GPS fix (30 s against
        // 40 s old) is dropped.
        service.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 30_000, 0, 30f));
        assertSame(gps, service.lastLocation);
        final Location later = fix(LocationManager.NETWORK_PROVIDER, 0, 0, 30f);
        // The same network accuracy arriving 40 s after the GPS fix replaces it.
        service.onLocationChanged(later);
        assertSame(later, service.lastLocation);
    }

    @Test
    public void sendsAreThrottledByTimeAndDistance() throws Exception {
        // A 204 answer ends each send on its first try, so the request count equals the number of
        // sends.
        try (PositionServer server = new PositionServer(204)) {
            final LocationService service = start(server.endpoint());
            final Location first = fix(LocationManager.GPS_PROVIDER, 0, 0, 5f);
            service.onLocationChanged(first);
            assertSame(first, service.lastSentLocation);

            // 8 s since the last send: a fix 30 m away is held back, one 50 m away is sent.
            service.lastUpdateTime = System.currentTimeMillis() - 8_000;
            service.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 0, 30, 5f));
            assertSame(first, service.lastSentLocation);
            final Location far = fix(LocationManager.GPS_PROVIDER, 0, 50, 5f);
            service.onLocationChanged(far);
            assertSame(far, service.lastSentLocation);

            // Only 5 s since the last send: a fix 100 m from far (150 against 50) is still held
            // back despite the distance.
            service.lastUpdateTime = System.currentTimeMillis() - 5_000;
            service.onLocationChanged(fix(LocationManager.GPS_PROVIDER, 0, 150, 5f));
            assertSame(far, service.lastSentLocation);
            // After 15 s a fix on the very spot of far, 0 m away, is sent, so enough time passes a
            // fix with no movement.
            service.lastUpdateTime = System.currentTimeMillis() - 15_000;
            final Location still = fix(LocationManager.GPS_PROVIDER, 0, 50, 5f);
            service.onLocationChanged(still);
            assertSame(still, service.lastSentLocation);

            // Shutting the executor and waiting for it lets every queued BackgroundTask post
            // before the count is read: first, far and still, three in all.
            service.executor.shutdown();
            assertTrue(service.executor.awaitTermination(10, TimeUnit.SECONDS));
            assertEquals(3, server.requests.size());
        }
    }

    @Test
    public void lastKnownFixIsReplayedOnlyWhenUnderTwoMinutesOld() {
        final LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        final Location recent = fix(LocationManager.GPS_PROVIDER, 90_000, 0, 5f);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, recent);
        // A last-known fix 90 s old is taken as lastLocation at start; tearDown then ends that
        // service so the second start is fresh.
        assertSame(recent, start("http://127.0.0.1:9/").lastLocation);
        tearDown();
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 180_000, 0, 5f));
        // At 180 s old the last-known fix is ignored and lastLocation stays null.
        assertNull(start("http://127.0.0.1:9/").lastLocation);
    }

    @Test
    public void trackingStopsItselfWhenNoFixComesInTime() {
        final LocationService silent = start("http://127.0.0.1:9/");
        // The timeout has not fired after 19 s of main-looper time but has after 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(shadowOf(silent).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(silent).isStoppedBySelf());

        final LocationService located = Robolectric.buildService(LocationService.class).create().get();
        located.lastLocation = fix(LocationManager.GPS_PROVIDER, 0, 0, 5f);
        // The timeout task run with a fix already in lastLocation leaves the service going.
        located.timeout.run();
        assertFalse(shadowOf(located).isStoppedBySelf());
    }

    @Test
    public void failedSendsAreTriedAgainWhileTracking() throws Exception {
        final LocationService service = start("http://127.0.0.1:9/");
        final Location location = fix(LocationManager.GPS_PROVIDER, 0, 0, 5f);
        try (PositionServer server = new PositionServer(503, 204)) {
            // Run on the test thread: a 503 then a 204 takes two requests of the four tries
            // allowed, with a 1 s pause between them.
            new BackgroundTask(service, "t1", location, server.endpoint(), 4).run();
            assertEquals(2, server.requests.size());
        }
        try (PositionServer server = new PositionServer(503)) {
            // A server that always answers 503 gets exactly tries requests, here 2.
            new BackgroundTask(service, "t1", location, server.endpoint(), 2).run();
            assertEquals(2, server.requests.size());
            tearDown();
            // With the service destroyed isTracking is false, yet the first attempt is still made,
            // since the flag is read only before a retry: one request more, 3 in all.
            new BackgroundTask(service, "t1", location, server.endpoint(), 2).run();
            assertEquals(3, server.requests.size());
        }
    }

    @Test
    public void refusedSendStopsTheService() throws Exception {
        final LocationService service = start("http://127.0.0.1:9/");
        try (PositionServer server = new PositionServer(410)) {
            // A 410 ends the task at once with no retry, and the service stops itself.
            new BackgroundTask(service, "t1", fix(LocationManager.GPS_PROVIDER, 0, 0, 5f), server.endpoint(), 4).run();
            assertEquals(1, server.requests.size());
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }
}
