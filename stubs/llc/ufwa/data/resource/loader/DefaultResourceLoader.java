/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): the base class of a resource loader; a
 * subclass gives get.
 */
package llc.ufwa.data.resource.loader;

public abstract class DefaultResourceLoader<K, V> implements ResourceLoader<K, V> {
}
