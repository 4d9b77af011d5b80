/*
 * Builds the fixed lists that the app keeps, such as its WhatsApp packages and the chat URIs.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Read-only lists from arrays. */
public final class ListHelper {

    private ListHelper() {
    }

    /** A read-only list of the items in the given order; later changes to the array don't show. */
    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        return Collections.unmodifiableList(Arrays.asList(items.clone()));
    }
}
