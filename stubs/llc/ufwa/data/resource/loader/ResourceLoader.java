/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): loads the value for a key.
 */
package llc.ufwa.data.resource.loader;

import llc.ufwa.data.exception.ResourceException;

public interface ResourceLoader<K, V> {

    V get(K key) throws ResourceException;
}
