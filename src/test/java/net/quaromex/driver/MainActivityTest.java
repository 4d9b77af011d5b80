/*
 * One test for each kind of call that MainActivity answers, through the channel that HostActivity
 * opens, then the rules those calls rest on.
 */
package net.quaromex.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives MainActivity through its channel with Reply, as the Dart side would, and checks the
 * answers and what Robolectric records of started services and activities.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, set before each test; its shadow records started services and
     * activities.
     */
    private Application app;
    /**
     * Services built by startRequestedService, destroyed after each test or midway by a test that
     * calls tearDown.
     */
    private final List<ServiceController<LocationService>> services = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void tearDown() {
        for (ServiceController<LocationService> service : services) {
            service.destroy();
        }
        services.clear();
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        // setup() takes the activity through create, start and resume before the test calls it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Creates the service that the last call started and gives it its start command, as Android does. */
    private LocationService startRequestedService() {
        // getNextStartedService takes the intent off the queue of recorded starts, so each call
        // answers one earlier start.
        final ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        services.add(service);
        return service.get();
    }

    @Test
    public void startTrackingSharesFixesWithTheServer() throws Exception {
        try (PositionServer server = new PositionServer(204)) {
            final MainActivity activity = launch(null).get();
            // startTracking answers true and only requests the service; Robolectric does not
            // create it, so startRequestedService does.
            assertEquals(true, Reply.call(activity, "startTracking", "token", "t1", "endpoint", server.endpoint()).value);
            final LocationService service = startRequestedService();
            // The service has gone to the foreground with its notification on the channel whose id
            // is tracking.
            final Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals("تشارك موقعك مع الزبون", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("tracking", notification.getChannelId());

            final Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(25.25);
            fix.setLongitude(55.5);
            fix.setAccuracy(5f);
            fix.setTime(System.currentTimeMillis());
            // The fix goes to the registered location listeners; idling the main looper runs what
            // that delivery posted before the executor is drained.
            shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            service.executor.shutdown();
            assertTrue(service.executor.awaitTermination(10, TimeUnit.SECONDS));
            assertEquals(1, server.requests.size());
            // The server keeps Authorization|body, so this matches the bearer token and the JSON
            // body; accuracy 5f is expected as 5 and time as any run of digits.
            assertTrue(server.requests.get(0), server.requests.get(0).matches("Bearer t1\\|\\{\"lat\":25.25,\"lng\":55.5,\"accuracy\":5,\"time\":\\d+}"));
        }
    }

    @Test
    public void stopTrackingEndsTheServiceAndTrackingRunningTellsIt() {
        final MainActivity activity = launch(null).get();
        Reply.call(activity, "startTracking", "token", "t1", "endpoint", "http://127.0.0.1:9/");
        startRequestedService();
        // trackingRunning answers true once the service has been created and started.
        assertEquals(true, Reply.call(activity, "trackingRunning").value);
        Reply.call(activity, "stopTracking");
        // stopTracking asks Android to stop LocationService; Robolectric only records that, so
        // tearDown destroys the service before trackingRunning is asked again.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        tearDown();
        assertEquals(false, Reply.call(activity, "trackingRunning").value);
    }

    @Test
    public void deviceStateIsReported() {
        final MainActivity activity = launch(null).get();
        // Location is on by default under Robolectric, and the answer follows the LocationManager
        // shadow.
        assertEquals(true, Reply.call(activity, "locationEnabled").value);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertEquals(false, Reply.call(activity, "locationEnabled").value);

        // batteryUnrestricted is false until the shadow marks the package as ignoring battery
        // optimisations.
        assertEquals(false, Reply.call(activity, "batteryUnrestricted").value);
        shadowOf((PowerManager) app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertEquals(true, Reply.call(activity, "batteryUnrestricted").value);

        // From API 34 NotificationManager decides, and it denies here.
        assertEquals(false, Reply.call(activity, "fullScreenAllowed").value);
    }

    @Test
    public void settingsCallsOpenTheSystemScreens() {
        final MainActivity activity = launch(null).get();
        final String[][] screens = {
                {"openLocationSettings", Settings.ACTION_LOCATION_SOURCE_SETTINGS},
                {"requestBatteryUnrestricted", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS},
                {"openChannelSettings", Settings.ACTION_APP_NOTIFICATION_SETTINGS},
                {"openAppSettings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS}};
        for (String[] screen : screens) {
            // getNextStartedActivity takes the oldest recorded start, so each turn checks only the
            // screen its own call opened.
            Reply.call(activity, screen[0]);
            assertEquals(screen[1], shadowOf(app).getNextStartedActivity().getAction());
        }
        // With a channel argument the notification settings intent also names that channel.
        Reply.call(activity, "openChannelSettings", "channel", "tracking");
        assertEquals("tracking", shadowOf(app).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    @Test
    public void modelIsCutTo80Characters() {
        ShadowBuild.setManufacturer("Maker");
        // Maker, a space and 100 Ms make 106 characters; the answer keeps the first 80, that is
        // Maker, the space and 74 Ms.
        ShadowBuild.setModel("M".repeat(100));
        final String model = (String) Reply.call(launch(null).get(), "model").value;
        assertEquals(80, model.length());
        assertTrue(model.startsWith("Maker MMM"));
    }

    @Test
    public void alertPlaysOneSoundUntilStopped() {
        // Each test clip lasts 600 ms and prepares with no delay, so players can start and end
        // under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        final MainActivity activity = launch(null).get();
        // A volume of 2.0 comes out as 1 on the player, and loop makes it loop.
        Reply.call(activity, "playAlert", "loop", true, "volume", 2.0);
        final android.media.MediaPlayer first = activity.player;
        assertTrue(first.isPlaying());
        assertTrue(first.isLooping());
        assertEquals(1f, shadowOf(first).getLeftVolume(), 0f);
        // A second playAlert releases the first player (state END) and plays a new one, even with
        // the tone name unknown.
        Reply.call(activity, "playAlert", "tone", "unknown");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(activity.player.isPlaying());
        // stopAlert leaves no player behind.
        Reply.call(activity, "stopAlert");
        assertNull(activity.player);
    }

    @Test
    public void alertThatDoesNotLoopIsReleasedWhenItEnds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        final MainActivity activity = launch(null).get();
        Reply.call(activity, "playAlert");
        // A clip that does not loop ends within the 1 s idled, and AlertCompletionListener's
        // release sets player back to null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(activity.player);
    }

    @Test
    public void whatsappAppsListsInstalledOnesAndOpenWhatsAppOpensTheChat() {
        final PackageInfo business = new PackageInfo();
        business.packageName = "com.whatsapp.w4b";
        // Only the business package is installed, so it is the only one whatsappApps lists.
        shadowOf(app.getPackageManager()).installPackage(business);
        final MainActivity activity = launch(null).get();
        assertEquals(Arrays.asList("com.whatsapp.w4b"), Reply.call(activity, "whatsappApps").value);

        assertEquals(true, Reply.call(activity, "openWhatsApp", "package", "com.whatsapp.w4b", "phone", "971500", "text", "on my way").value);
        final Intent chat = shadowOf(app).getNextStartedActivity();
        // The chat link carries phone and text as query parameters, the space in text encoded as
        // %20, and the intent is bound to the chosen package.
        assertEquals(Uri.parse("whatsapp://send?phone=971500&text=on%20my%20way"), chat.getData());
        assertEquals("com.whatsapp.w4b", chat.getPackage());
    }

    @Test
    public void openWhatsAppAnswersFalseWhenNeitherLinkOpens() {
        final MainActivity activity = launch(null).get();
        // With checkActivities on, starting an intent that no installed activity takes fails; with
        // no WhatsApp installed openWhatsApp answers false instead of throwing.
        shadowOf(app).checkActivities(true);
        assertEquals(false, Reply.call(activity, "openWhatsApp", "package", "com.whatsapp", "phone", "971500").value);
    }

    @Test
    public void linkAtLaunchWaitsForTakeLinkAndLaterOnesArePushed() {
        final ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://quaromex.net/o/1")));
        final MainActivity activity = controller.get();
        // The launch link is kept until takeLink asks for it, and handed out only once.
        assertEquals("https://quaromex.net/o/1", Reply.call(activity, "takeLink").value);
        assertNull(Reply.call(activity, "takeLink").value);

        final List<String> pushed = new ArrayList<>();
        // Links that arrive while the activity runs are pushed to the Dart side as method link
        // with the URL as argument.
        activity.channel.setDartListener((method, arguments) -> pushed.add(method + " " + arguments));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://quaromex.net/o/2")));
        assertEquals(Arrays.asList("link https://quaromex.net/o/2"), pushed);
    }

    @Test
    public void notificationTapShowsOverTheLockScreenUntilStopped() {
        // A launch with action SELECT_NOTIFICATION shows the activity over the lock screen and
        // turns the screen on.
        final ActivityController<MainActivity> controller = launch(new Intent("SELECT_NOTIFICATION"));
        assertTrue(shadowOf(controller.get()).getShowWhenLocked());
        assertTrue(shadowOf(controller.get()).getTurnScreenOn());
        controller.pause().stop();
        // Stopping the activity clears showWhenLocked again.
        assertFalse(shadowOf(controller.get()).getShowWhenLocked());
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // A method the activity does not know answers notImplemented, not an error.
        assertEquals("notImplemented", Reply.call(launch(null).get(), "fly").kind);
    }

    @Test
    public void missingArgumentsAnswerArgsErrorAndStartNothing() {
        final MainActivity activity = launch(null).get();
        final Reply noToken = Reply.call(activity, "startTracking", "endpoint", "http://127.0.0.1:9/");
        // A missing argument answers error code args with the missing key as message, checked here
        // for token and endpoint each.
        assertEquals("args token", noToken.code + " " + noToken.message);
        final Reply noEndpoint = Reply.call(activity, "startTracking", "token", "t1");
        assertEquals("args endpoint", noEndpoint.code + " " + noEndpoint.message);
        // Neither failed startTracking requested the service.
        assertNull(shadowOf(app).getNextStartedService());
        final Reply noPackage = Reply.call(activity, "openWhatsApp", "phone", "971500");
        assertEquals("args package", noPackage.code + " " + noPackage.message);
        final Reply noPhone = Reply.call(activity, "openWhatsApp", "package", "com.whatsapp");
        assertEquals("args phone", noPhone.code + " " + noPhone.message);
        // Nor did either failed openWhatsApp start any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
