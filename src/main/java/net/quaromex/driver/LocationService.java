/*
 * Runs as a foreground location service: onStartCommand checks the token and endpoint extras,
 * posts the tracking notification, and on the first valid start registers for GPS and network
 * updates on the main looper and posts the timeout task. Every fix passes through
 * onLocationChanged, including a recent last-known fix replayed at start. That method drops a
 * worse non-GPS fix that follows a GPS one, throttles the rest, and queues a BackgroundTask on a
 * single-thread executor. All instance fields are touched on the main thread, and only the static
 * isTracking flag is read from elsewhere. onDestroy clears the flag, the handler callbacks, the
 * listener and the executor.
 */
package net.quaromex.driver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BackgroundTask;
import unnamed.ChannelApi;
import unnamed.EqualityHelper;
import unnamed.ForegroundHelper;
import unnamed.HandlerTask;
import unnamed.NotificationBuilder;

/** Foreground service that listens for location fixes and hands throttled ones,
 * together with the token and endpoint it was started with, to a background task. */
public final class LocationService extends Service implements LocationListener {
    /**
     * Set on every valid start command; onLocationChanged hands both to each send it queues, so a
     * later start only affects later sends.
     */
    public String token, endpoint;
    /**
     * Guards listener registration, so repeated start commands refresh the extras and notification
     * without registering twice or posting the timeout again.
     */
    public boolean listening;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so queued sends run one at a time in the order fixes were accepted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Most recent accepted fix, used only to compare the next fix's provider, time and accuracy.
     */
    public Location lastLocation;
    /**
     * Device time of the last queued send; it starts at 0, so the first accepted fix always passes
     * the time check once token and endpoint are set.
     */
    public long lastUpdateTime;
    /**
     * Position of the last queued send; while it is null, the distance check treats any fix as far
     * enough.
     */
    public Location lastSentLocation;
    /**
     * Reset to 0 on every valid start command.
     */
    public int attempts = 0;

    /** Whether location tracking is active. */
    public static volatile boolean isTracking = false;

    private static final long GLOBAL_TIMEOUT_MS = 20_000L;

    // Throttling thresholds.
    private static final long TIME_INTERVAL_MS = 15_000L;
    /**
     * Distance moved from the last sent position before the shorter interval applies.
     */
    private static final float DISTANCE_INTERVAL_METERS = 40f;
    /**
     * Minimum gap between sends even when the distance threshold is met.
     */
    private static final long FORCE_INTERVAL_MS = 6_000L;
    /**
     * A last-known fix older than this is not replayed at start.
     */
    private static final long STALE_MS = 2 * 60_000L;

    /** Posted once tracking starts, {@link #GLOBAL_TIMEOUT_MS} later. */
    public final HandlerTask timeout = new HandlerTask(HandlerTask.TIMEOUT, this);

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        final String t = intent != null ? intent.getStringExtra("token") : null;
        final String e = intent != null ? intent.getStringExtra("endpoint") : null;
        // A missing or empty token or endpoint stops the service, and START_NOT_STICKY keeps the
        // system from restarting it.
        if (t == null || t.isEmpty() || e == null || e.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        token = t;
        endpoint = e;
        attempts = 0;

        // An empty title or text, as MainActivity sends when the caller gave none, falls back to
        // the built-in defaults.
        String title = intent.getStringExtra("title");
        if (title == null || title.isEmpty()) {
            title = "تشارك موقعك مع الزبون";
        }
        String text = intent.getStringExtra("text");
        if (text == null || text.isEmpty()) {
            text = "يتوقف وحده عند تسليم الطلب.";
        }

        // The ongoing tracking notification.
        int fgsType = 0;
        // Below Q the type stays 0 and the untyped startForeground path below is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fgsType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when absent, so settings the user changed on it are kept
            // across starts.
            if (manager.getNotificationChannel("tracking") == null) {
                ChannelApi.prepare();
                final NotificationChannel ch = new NotificationChannel("tracking", "مشاركة الموقع", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("يظهر ما دام الزبون يرى موقعك.");
                ch.setShowBadge(false);
                manager.createNotificationChannel(ch);
            }
        }
        // Tapping the notification reopens MainActivity; SINGLE_TOP delivers to an instance
        // already on top through onNewIntent instead of creating another.
        final Intent launchIntent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent content = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationBuilder builder = new NotificationBuilder(this, "tracking");
        builder.notification.icon = R.drawable.ic_stat_driver;
        builder.color = 0xFF005D66;
        builder.contentTitle = NotificationBuilder.toContentText(title);
        builder.contentText = NotificationBuilder.toContentText(text);
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true);
        builder.category = Notification.CATEGORY_NAVIGATION;
        builder.foregroundServiceBehavior = Notification.FOREGROUND_SERVICE_IMMEDIATE;
        builder.contentIntent = content;
        final Notification notification = builder.build();

        // Picks the start call by API level: 34 and later, then 29 to 33, then the untyped call
        // for older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundHelper.startForegroundApi34(this, notification, fgsType);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundHelper.startForegroundApi29(this, notification, fgsType);
        } else {
            startForeground(ForegroundHelper.NOTIFICATION_ID, notification);
        }

        if (!listening) {
            listening = true;
            isTracking = true;
            final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
            // GPS is registered first, then network; both can be active at once, which is why
            // onLocationChanged filters mixed providers.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    // A provider the device lacks throws IllegalArgumentException and is skipped.
                    if (lm.isProviderEnabled(provider)) {
                        // Updates arrive at most about every 5 s or 10 m per provider and are
                        // delivered on the main looper, the same thread as this method.
                        lm.requestLocationUpdates(provider, 5000, 10f, this, Looper.getMainLooper());
                        final Location last = lm.getLastKnownLocation(provider);
                        // A last-known fix under two minutes old is fed in at once so a position
                        // can go out before the first fresh update; one taken 90 s ago passes, one
                        // 3 min old does not.
                        if (last != null && (System.currentTimeMillis() - last.getTime()) < STALE_MS) {
                            onLocationChanged(last);
                        }
                    }
                } catch (SecurityException se) {
                    // Without location permission the service stops and no further provider is
                    // tried.
                    stopSelf();
                    break;
                } catch (IllegalArgumentException ignored) {
                }
            }
            // Removed again in onDestroy together with all other handler callbacks.
            handler.postDelayed(timeout, GLOBAL_TIMEOUT_MS);
        }
        // If the process is killed, the system restarts the service with the last intent, so the
        // token and endpoint come back.
        return START_REDELIVER_INTENT;
    }

    @Override public void onLocationChanged(Location location) {
        // Example: a GPS fix with 5 m accuracy, then a network fix 10 s later with 30 m accuracy:
        // every condition fails and the fix is dropped without touching lastLocation. The same
        // network fix 30 s or more later, or with 5 m accuracy or better, is accepted.
        final Location last = lastLocation;
        // Skip a less accurate non-GPS fix that arrives shortly after a GPS fix.
        if (last == null || EqualityHelper.areEqual(location.getProvider(), LocationManager.GPS_PROVIDER) || !EqualityHelper.areEqual(last.getProvider(), LocationManager.GPS_PROVIDER) || location.getTime() - last.getTime() >= 30_000L || !(location.getAccuracy() > last.getAccuracy())) {
            lastLocation = location;
        } else {
            return;
        }

        final long nowDeviceTime = System.currentTimeMillis();
        // Measured from the device clock at the last send, not from the fix's own timestamp.
        final long timeDiff = nowDeviceTime - lastUpdateTime;
        final float distanceDiff = lastSentLocation != null ? lastSentLocation.distanceTo(location) : Float.MAX_VALUE;

        // Example: 8 s after the last send and 50 m away, a send goes out (8 000 ≥ 6 000 and 50 ≥
        // 40); 8 s and 30 m waits; after 15 s or more it sends whatever the distance.
        final boolean shouldSend = timeDiff >= TIME_INTERVAL_MS
                || (distanceDiff >= DISTANCE_INTERVAL_METERS && timeDiff >= FORCE_INTERVAL_MS);

        if (shouldSend) {
            // Send time and position are recorded only when a task is actually queued, so a
            // skipped send does not reset the throttle.
            if (token != null && endpoint != null) {
                lastUpdateTime = System.currentTimeMillis();
                lastSentLocation = location;
                executor.execute(new BackgroundTask(this, token, location, endpoint, 4));
            }
        }
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override public void onProviderEnabled(String provider) {
    }

    @Override public void onProviderDisabled(String provider) {
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onDestroy() {
        isTracking = false;
        // Removing every callback also cancels the pending timeout task.
        handler.removeCallbacksAndMessages(null);
        try {
            // Failures while removing the listener are swallowed so the executor still shuts down.
            ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        } catch (Exception ignored) {
        }
        // shutdown lets already queued sends finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }
}
