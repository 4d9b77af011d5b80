/*
 * STAND-IN for the Flutter host's method channel, which can't be had here. Calls from the Dart
 * side (call) go to the handler set with setMethodCallHandler; invokeMethod hands a call to the
 * Dart side's listener when one is set, and drops it otherwise. Replies are not sent back to Dart.
 */
package unnamed;

import java.util.Map;
import java.util.function.BiConsumer;

/** Stand-in channel between the Dart side and the activity. */
public final class ChannelSender {

    /** Answers the Dart side's calls. */
    public interface MethodCallHandler {
        void onMethodCall(ChannelCall call, ChannelResult result);
    }

    private MethodCallHandler handler;
    private BiConsumer<String, Object> dartListener;

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** The Dart side's end: what it is given by invokeMethod. */
    public void setDartListener(BiConsumer<String, Object> listener) {
        this.dartListener = listener;
    }

    /** A call from the Dart side, handed to the handler. */
    public void call(String method, Map<String, Object> arguments, ChannelResult result) {
        handler.onMethodCall(new ChannelCall(method, arguments), result);
    }

    /** Sends a call to the Dart side. */
    public void invokeMethod(String method, Object arguments, ChannelResult result) {
        if (dartListener != null) {
            dartListener.accept(method, arguments);
        }
    }
}
