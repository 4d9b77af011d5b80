/*
 * Hook that LocationService calls just before it creates the tracking notification channel.
 */
package unnamed;

/** Notification channel setup. */
public final class ChannelApi {

    private ChannelApi() {
    }

    /**
     * Called right before the tracking channel is created; the caller has already checked the API
     * level and that the channel is absent, so nothing else is needed here.
     */
    public static void prepare() {
    }
}
