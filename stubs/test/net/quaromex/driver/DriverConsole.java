/*
 * STAND-IN for the Dart side and the phone, which can't be had here: run under Robolectric by
 * `mvn -q test -Dtest=DriverConsole -Dcalls=FILE`, it launches MainActivity as Android would and
 * plays the script FILE a line at a time (README.md gives the lines), printing what each line
 * gives back and what it made Android do. Its name keeps it out of the plain test run.
 */
package net.quaromex.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.ChannelResult;

/**
 * Plays a script of Dart calls and phone events against MainActivity under Robolectric and prints
 * what each gives back. A line starting with "!" goes to phone, any other to call, with its JSON
 * tail as the arguments; then the main looper is idled and android() carries out what the line
 * started. The service field keeps the one LocationService it builds across lines until the
 * service is stopped.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverConsole {

    private Application app;
    private ActivityController<MainActivity> activity;
    /** The running LocationService, created when a call starts it; null once it is destroyed. */
    private ServiceController<LocationService> service;
    private int startId;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The driver has granted location, and the phone can play the order sounds.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));

        final List<String> lines = Files.readAllLines(Paths.get(System.getProperty("calls")));
        lines.removeIf(line -> line.isBlank() || line.trim().startsWith("#"));
        Intent launch = null;
        if (!lines.isEmpty() && lines.get(0).startsWith("!launch ")) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(lines.remove(0).substring(8).trim()));
            System.out.println("launched by " + launch.getDataString());
        }
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity.get().channel.setDartListener((method, arguments) -> System.out.println("  dart <- " + method + " " + arguments));
        for (String line : lines) {
            System.out.println(line);
            final String[] words = line.trim().split("\\s+");
            if (line.startsWith("!")) {
                phone(words);
            } else {
                final int brace = line.indexOf('{');
                call(words[0], brace >= 0 ? new JSONObject(line.substring(brace)) : new JSONObject());
            }
            shadowOf(Looper.getMainLooper()).idle();
            android();
        }
        if (service != null) {
            service.destroy();
            service.get().executor.awaitTermination(30, TimeUnit.SECONDS);
        }
    }

    private void call(String method, JSONObject json) throws Exception {
        final Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            arguments.put(key, json.isNull(key) ? null : json.get(key));
        }
        // Unlike the Flutter channel, which sends replies back to Dart, this one only prints them,
        // so nothing reaches the Dart side.
        activity.get().channel.call(method, arguments, new ChannelResult() {
            @Override public void success(Object result) {
                System.out.println("  " + method + " -> " + result);
            }

            @Override public void error(String code, String message, Object details) {
                System.out.println("  " + method + " -> error " + code + " " + message);
            }

            @Override public void notImplemented() {
                System.out.println("  " + method + " -> notImplemented");
            }
        });
        if (method.equals("playAlert")) {
            final MediaPlayer player = activity.get().player;
            System.out.println(player == null ? "  player: none" : "  player: " + (player.isPlaying() ? "playing" : "silent")
                    + (player.isLooping() ? ", looping" : ", once") + ", volume " + shadowOf(player).getLeftVolume());
        }
    }

    private void phone(String[] words) throws Exception {
        switch (words[0]) {
            case "!fix": {
                final Location fix = new Location(words[1]);
                fix.setLatitude(Double.parseDouble(words[2]));
                fix.setLongitude(Double.parseDouble(words[3]));
                fix.setAccuracy(Float.parseFloat(words[4]));
                fix.setTime(System.currentTimeMillis());
                // Android drops a fix sooner than the listener's interval by this clock.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
                break;
            }
            case "!wait": {
                // The service reads the wall clock and its timeout runs on the main looper, so both move.
                final long ms = (long) (Double.parseDouble(words[1]) * 1000);
                Thread.sleep(ms);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
                if (service != null && !service.get().executor.isShutdown()) {
                    service.get().executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
                }
                break;
            }
            case "!link":
                activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(words[1])));
                break;
            case "!tap":
                activity.newIntent(new Intent("SELECT_NOTIFICATION"));
                System.out.println("  over the lock screen: " + shadowOf(activity.get()).getShowWhenLocked());
                break;
            case "!stop":
                activity.pause().stop();
                System.out.println("  over the lock screen: " + shadowOf(activity.get()).getShowWhenLocked());
                break;
            case "!install": {
                final PackageInfo info = new PackageInfo();
                info.packageName = words[1];
                shadowOf(app.getPackageManager()).installPackage(info);
                break;
            }
            default:
                System.out.println("  unknown phone line");
        }
    }

    /** Prints and carries out what the last line asked of Android. */
    private void android() {
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  android: activity " + started.getAction()
                    + (started.getData() != null ? " " + started.getDataString() : "")
                    + (started.getPackage() != null ? " package " + started.getPackage() : ""));
        }
        // Android creates a started service only once and delivers later starts to that same
        // instance. Here that is done by hand: the controller is built on the first intent, and
        // each later intent goes to startCommand with a rising start id.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service = service == null ? Robolectric.buildService(LocationService.class, started).create()
                    : service.withIntent(started);
            service.startCommand(0, ++startId);
            final Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            System.out.println("  android: LocationService started"
                    + (shown != null ? ", notification \"" + shown.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" / \"" + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"" : ""));
        }
        final boolean stopped = shadowOf(app).getNextStoppedService() != null;
        if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
            System.out.println("  android: LocationService " + (stopped ? "stopped" : "stopped itself"));
            service.destroy();
            service = null;
        }
    }
}
