/*
 * Test helper: calls MainActivity through the channel that its host opened, as the Dart side
 * does, and keeps what it answered.
 */
package net.quaromex.driver;

import java.util.HashMap;
import java.util.Map;

import unnamed.ChannelResult;

/** What one call answered: "success" with value, "error" with code and message, or "notImplemented". */
final class Reply implements ChannelResult {

    String kind;
    Object value;
    String code, message;

    /** Calls method with the arguments given as key, value, key, value... */
    static Reply call(MainActivity activity, String method, Object... keysAndValues) {
        final Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        final Reply reply = new Reply();
        activity.channel.call(method, arguments, reply);
        return reply;
    }

    @Override
    public void success(Object result) {
        kind = "success";
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        kind = "error";
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        kind = "notImplemented";
    }
}
