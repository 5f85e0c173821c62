/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): joins the items of a collection with a
 * separator ("1,2,3"; an empty collection gives "").
 */
package llc.ufwa.util;

import java.util.Collection;
import java.util.stream.Collectors;

public final class StringUtilities {

    private StringUtilities() {
    }

    public static String join(final Collection<?> items, final String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
