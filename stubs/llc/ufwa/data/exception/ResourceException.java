/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): the checked exception its resource
 * loaders, providers and converters throw.
 */
package llc.ufwa.data.exception;

public class ResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceException(final String message) {
        super(message);
    }

    public ResourceException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
