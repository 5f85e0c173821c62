/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): a keyed store.
 */
package llc.ufwa.data.resource.cache;

import llc.ufwa.data.exception.ResourceException;

public interface Cache<K, V> {

    V get(K key) throws ResourceException;

    void put(K key, V value) throws ResourceException;

    void remove(K key) throws ResourceException;

    void clear() throws ResourceException;
}
