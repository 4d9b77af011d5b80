/*
 * Hosts the app's screen and answers method calls in onMethodCall, where each case replies once
 * through the ChannelResult and any unknown name ends in notImplemented. Tracking calls start or
 * stop LocationService and read its static isTracking flag, while other calls report or open
 * system settings for location, battery, notifications and the app. Alerts play one raw sound at a
 * time through the player field, which releasePlayer empties before a new tone, on stopAlert and
 * on destroy. Incoming VIEW links are pushed through channel when it is set, otherwise kept in
 * pendingLink until takeLink reads and clears them.
 */
package net.quaromex.driver;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.AlertCompletionListener;
import unnamed.ChannelCall;
import unnamed.ChannelResult;
import unnamed.ChannelSender;
import unnamed.EqualityHelper;
import unnamed.HostActivity;
import unnamed.ListHelper;
import unnamed.MathHelper;
import unnamed.ServiceStarter;
import unnamed.StringHelper;

/** Activity that answers the app's method calls for tracking, alerts, links and settings. */
public final class MainActivity extends HostActivity {

    /** WhatsApp packages checked for installation. */
    public static final List<String> WHATSAPP_PACKAGES = ListHelper.listOf("com.whatsapp", "com.whatsapp.w4b");

    /**
     * Holds at most one link; a newer VIEW intent that arrives while channel is null overwrites
     * it.
     */
    public String pendingLink;
    /**
     * The alert that is playing or finished but not yet released; it is null after releasePlayer.
     */
    public MediaPlayer player;
    /**
     * When non-null, new links go to it straight away instead of into pendingLink.
     */
    public ChannelSender channel;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Show over the lock screen when opened from a notification.
        final Intent intent = getIntent();
        final String action = intent != null ? intent.getAction() : null;
        // Only the SELECT_NOTIFICATION action turns on lock-screen display; onStop turns it off
        // again.
        if (EqualityHelper.areEqual(action, "SELECT_NOTIFICATION")) {
            setShowOverLockScreen(true);
        }
        // A launch by a VIEW intent keeps its data string until takeLink asks for it; any other
        // launch sets the field to null.
        pendingLink = EqualityHelper.areEqual(action, "android.intent.action.VIEW") ? intent.getDataString() : null;
    }

    /** Keeps the channel that the host opens and answers its calls in onMethodCall. */
    @Override
    public void configureChannel(ChannelSender channel) {
        this.channel = channel;
        channel.setMethodCallHandler(this::onMethodCall);
    }

    @Override
    public void onDestroy() {
        // Releasing here stops a looping alert that would otherwise keep playing after the
        // activity is gone.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A notification tap shows the app over the lock screen.
        if (EqualityHelper.areEqual(intent.getAction(), "SELECT_NOTIFICATION")) {
            setShowOverLockScreen(true);
        }
        // Intents without the VIEW action or without data give null and leave pendingLink
        // unchanged.
        final String link = EqualityHelper.areEqual(intent.getAction(), "android.intent.action.VIEW") ? intent.getDataString() : null;
        if (link != null) {
            if (channel != null) {
                channel.invokeMethod("link", link, null);
            } else {
                pendingLink = link;
            }
        }
    }

    /** Stop showing over the lock screen once the activity is hidden. */
    @Override
    public void onStop() {
        super.onStop();
        setShowOverLockScreen(false);
    }

    /**
     * From API 27 the activity-level calls are used, and older releases set or clear the matching
     * window flags; both cover showing when locked and turning the screen on.
     */
    public final void setShowOverLockScreen(boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(show);
            setTurnScreenOn(show);
        } else {
            Window w = getWindow();
            if (show) w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            else w.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    public final void releasePlayer() {
        if (player != null) {
            try {
                // isPlaying can throw IllegalStateException when the player is in an error state,
                // and catching it lets release still run.
                if (player.isPlaying()) {
                    player.stop();
                }
            } catch (IllegalStateException ignored) {
            }
            player.release();
        }
        // Cleared even when the player was already null, so the field never points at a released
        // player.
        player = null;
    }

    /**
     * Each case replies exactly once and returns; a method name with no case falls through to
     * notImplemented.
     */
    public final void onMethodCall(ChannelCall call, ChannelResult result) {
        switch (call.method) {
            case "startTracking": {
                final String token = (String) call.argument("token");
                // A missing token or endpoint fails with code args and the argument name as the
                // message, and nothing is started.
                if (token == null) {
                    result.error("args", "token", null);
                    return;
                }
                final String endpoint = (String) call.argument("endpoint");
                if (endpoint == null) {
                    result.error("args", "endpoint", null);
                    return;
                }
                final String title = (String) call.argument("title");
                final String text = (String) call.argument("text");
                // An absent title or text is sent as an empty string, which LocationService treats
                // as missing and replaces with its defaults.
                final Intent intent = new Intent(this, LocationService.class)
                        .putExtra("token", token)
                        .putExtra("endpoint", endpoint)
                        .putExtra("title", title != null ? title : "")
                        .putExtra("text", text != null ? text : "");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceStarter.startForegroundService(this, intent);
                } else {
                    startService(intent);
                }
                // Replies true as soon as the start is requested; if the service later stops
                // itself over bad extras or missing permission, that is not reported here.
                result.success(true);
                return;
            }
            case "stopTracking": {
                // Stopping leads to LocationService.onDestroy, which clears isTracking.
                stopService(new Intent(this, LocationService.class));
                result.success(null);
                return;
            }
            case "trackingRunning": {
                // Reads the static flag that the service sets when it begins listening and clears
                // in onDestroy.
                result.success(LocationService.isTracking);
                return;
            }
            case "locationEnabled": {
                final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
                boolean enabled;
                // From API 28 the system location switch decides; on earlier releases, either GPS
                // or network being enabled counts as on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) enabled = lm.isLocationEnabled();
                else enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                result.success(enabled);
                return;
            }
            case "openLocationSettings": {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                result.success(null);
                return;
            }
            case "batteryUnrestricted": {
                final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                // True when this package is exempt from battery optimisation.
                final boolean ignoring = pm.isIgnoringBatteryOptimizations(getPackageName());
                result.success(ignoring);
                return;
            }
            case "requestBatteryUnrestricted": {
                // Opens the system prompt to exempt this package; the reply comes before the user
                // answers, so the state has to be read again through batteryUnrestricted.
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + getPackageName())));
                result.success(null);
                return;
            }
            case "fullScreenAllowed": {
                final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                boolean allowed;
                // Only API 34 and later can deny full-screen intents, so older releases always
                // report true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) allowed = nm.canUseFullScreenIntent();
                else allowed = true;
                result.success(allowed);
                return;
            }
            case "openChannelSettings": {
                final String channelId = (String) call.argument("channel");
                // With a channel id, that channel's settings page opens; without one, the app's
                // general notification settings open.
                final Intent intent = channelId != null
                        ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
                        : new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
                result.success(null);
                return;
            }
            case "openAppSettings": {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                result.success(null);
                return;
            }
            case "model": {
                // Manufacturer and model joined by a space, then passed through StringHelper.take
                // with 80 before the reply.
                final String model = Build.MANUFACTURER + " " + Build.MODEL;
                result.success(StringHelper.take(model, 80));
                return;
            }
            case "playAlert": {
                final String tone = (String) call.argument("tone");
                // Defaults are tone ring, volume 1.0 and no looping.
                final String toneName = tone != null ? tone : "ring";
                final Double volume = (Double) call.argument("volume");
                final float vol = (float) (volume != null ? volume : 1.0);
                final Boolean loop = (Boolean) call.argument("loop");
                final boolean looping = loop != null ? loop : false;
                // Any earlier alert is stopped and released first, so at most one plays.
                releasePlayer();
                // Unknown tone falls back to the default ring.
                int id = getResources().getIdentifier("order_" + toneName, "raw", getPackageName());
                if (id == 0) {
                    id = getResources().getIdentifier("order_ring", "raw", getPackageName());
                }
                // Alarm usage plays the sound on the alarm stream rather than the media stream.
                final MediaPlayer mp = MediaPlayer.create(this, id,
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
                // create returns null when the player cannot be prepared; the call still succeeds,
                // but nothing plays and player stays null.
                if (mp != null) {
                    mp.setLooping(looping);
                    // The same clamped value is used for the left and right channels.
                    mp.setVolume(MathHelper.clampVolume(vol), MathHelper.clampVolume(vol));
                    mp.setOnCompletionListener(new AlertCompletionListener(looping, this));
                    mp.start();
                    // Track the live player so stopAlert can silence a looping one.
                    player = mp;
                }
                // Replies as soon as playback starts, not when the sound ends.
                result.success(null);
                return;
            }
            case "stopAlert": {
                releasePlayer();
                result.success(null);
                return;
            }
            case "openWhatsApp": {
                final String pkg = (String) call.argument("package");
                // A missing package or phone fails with code args naming the argument.
                if (pkg == null) {
                    result.error("args", "package", null);
                    return;
                }
                final String phone = (String) call.argument("phone");
                if (phone == null) {
                    result.error("args", "phone", null);
                    return;
                }
                final String text = (String) call.argument("text");
                final String body = text != null ? text : "";
                final String encodedBody = body.length() != 0 ? Uri.encode(body) : "";
                final boolean empty = encodedBody.length() == 0;
                // An empty message leaves out the text parameter from both URIs.
                final List<String> uris = empty ? ListHelper.listOf("whatsapp://send?phone=" + phone, "https://wa.me/" + phone)
                        : ListHelper.listOf("whatsapp://send?phone=" + phone + "&text=" + encodedBody, "https://wa.me/" + phone + "?text=" + encodedBody);
                boolean opened = false;
                // Try the whatsapp:// scheme first, then the wa.me link.
                for (String uri : uris) {
                    try {
                        // setPackage limits the intent to the chosen WhatsApp app; when that app
                        // cannot handle the URI, startActivity throws and the next URI is tried.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                                .setPackage(pkg)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        opened = true;
                        break;
                    } catch (Exception ignored) {
                    }
                }
                // False only when both URIs failed.
                result.success(opened);
                return;
            }
            case "whatsappApps": {
                final List<String> installed = new ArrayList<>();
                for (String p : WHATSAPP_PACKAGES) {
                    try {
                        // getPackageInfo throws for a package that is not installed, which leaves
                        // it out; the reply keeps the order of WHATSAPP_PACKAGES.
                        getPackageManager().getPackageInfo(p, 0);
                        installed.add(p);
                    } catch (Exception ignored) {
                    }
                }
                result.success(installed);
                return;
            }
            case "takeLink": {
                final String link = pendingLink;
                // Cleared on read so each link is handed over once; a second call returns null.
                pendingLink = null;
                result.success(link);
                return;
            }
        }
        result.notImplemented();
    }
}
