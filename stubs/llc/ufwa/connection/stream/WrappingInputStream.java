/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): an input stream that reads from and closes
 * the stream it wraps; the project subclasses it to do more on close.
 */
package llc.ufwa.connection.stream;

import java.io.FilterInputStream;
import java.io.InputStream;

public class WrappingInputStream extends FilterInputStream {

    public WrappingInputStream(final InputStream wrapped) {
        super(wrapped);
    }
}
