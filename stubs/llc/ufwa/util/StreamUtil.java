/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): copies one stream into another.
 */
package llc.ufwa.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    public static void copyTo(final InputStream in, final OutputStream out) throws IOException {
        in.transferTo(out);
    }
}
