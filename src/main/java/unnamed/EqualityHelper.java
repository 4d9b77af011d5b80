/*
 * Null-safe equality for the intent actions and location providers that the app compares.
 */
package unnamed;

/** Compares two values, either of which may be null. */
public final class EqualityHelper {

    private EqualityHelper() {
    }

    /** True when both are null, or when a equals b. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
