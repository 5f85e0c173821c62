/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): provides one value on request.
 */
package llc.ufwa.data.resource.provider;

import llc.ufwa.data.exception.ResourceException;

public interface ResourceProvider<T> {

    boolean exists() throws ResourceException;

    T provide() throws ResourceException;
}
