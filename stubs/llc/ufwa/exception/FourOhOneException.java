/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): an HTTP 401 answer.
 */
package llc.ufwa.exception;

public class FourOhOneException extends Exception {

    public FourOhOneException(final String message) {
        super(message);
    }
}
