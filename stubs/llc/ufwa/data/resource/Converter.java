/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): a two-way conversion, convert from A to B
 * and restore from B back to A.
 */
package llc.ufwa.data.resource;

import llc.ufwa.data.exception.ResourceException;

public interface Converter<A, B> {

    B convert(A old) throws ResourceException;

    A restore(B newVal) throws ResourceException;
}
