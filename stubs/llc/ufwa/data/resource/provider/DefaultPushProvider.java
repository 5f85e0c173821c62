/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): provides the last value pushed.
 */
package llc.ufwa.data.resource.provider;

public class DefaultPushProvider<T> {

    private volatile T value;

    public void push(final T value) {
        this.value = value;
    }

    public T provide() {
        return value;
    }
}
