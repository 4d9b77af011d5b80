/*
 * STAND-IN for the Flutter host's reply to a method call, which can't be had here: exactly one of
 * its methods is called for each call.
 */
package unnamed;

/** Stand-in reply to the Dart side. */
public interface ChannelResult {

    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
