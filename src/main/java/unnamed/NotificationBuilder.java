/*
 * Collects the fields of a notification the way LocationService sets them, then builds the
 * android.app.Notification on the given channel. The caller sets the icon and flags straight on
 * notification; build copies the icon and keeps those flags.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** Builds a notification from fields that the caller sets one by one. */
public final class NotificationBuilder {

    /** Longest title or text kept; longer ones are cut. */
    private static final int MAX_TEXT_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;

    /** Holds the small icon and the flags until build. */
    public final Notification notification = new Notification();
    public int color;
    public CharSequence contentTitle, contentText;
    public String category;
    public int foregroundServiceBehavior;
    public PendingIntent contentIntent;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** Sets or clears mask in notification.flags. */
    public void setFlag(int mask, boolean on) {
        if (on) {
            notification.flags |= mask;
        } else {
            notification.flags &= ~mask;
        }
    }

    /** The text cut to MAX_TEXT_LENGTH characters; null stays null. */
    public static CharSequence toContentText(CharSequence text) {
        if (text != null && text.length() > MAX_TEXT_LENGTH) {
            return text.subSequence(0, MAX_TEXT_LENGTH);
        }
        return text;
    }

    public Notification build() {
        final Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(notification.icon)
                .setColor(color)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setCategory(category)
                .setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(foregroundServiceBehavior);
        }
        final Notification built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}
