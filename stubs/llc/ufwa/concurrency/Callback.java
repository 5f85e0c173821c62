/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): a callback that takes one value and answers
 * another. Only what the project calls.
 */
package llc.ufwa.concurrency;

public interface Callback<R, V> {

    R call(V value);
}
