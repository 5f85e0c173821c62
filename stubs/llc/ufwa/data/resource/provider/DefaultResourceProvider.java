/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): the base class of a provider that always
 * has a value; a subclass gives provide.
 */
package llc.ufwa.data.resource.provider;

public abstract class DefaultResourceProvider<T> implements ResourceProvider<T> {

    @Override
    public boolean exists() {
        return true;
    }
}
