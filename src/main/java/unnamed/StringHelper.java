/*
 * Cuts strings that the app hands to the Dart side to a fixed length.
 */
package unnamed;

/** String helpers. */
public final class StringHelper {

    private StringHelper() {
    }

    /** The first n characters of s, or the whole of s when it is not longer than n. */
    public static String take(String s, int n) {
        return s.length() <= n ? s : s.substring(0, n);
    }
}
