/*
 * STAND-IN for the Flutter host's method call, which can't be had here: a method name and its
 * arguments map as the Dart side sent them.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

/** Stand-in call from the Dart side. */
public final class ChannelCall {

    public final String method;
    public final Map<String, Object> arguments;

    public ChannelCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments != null ? arguments : Collections.emptyMap();
    }

    /** The argument under key, or null when it was not sent. */
    public Object argument(String key) {
        return arguments.get(key);
    }
}
