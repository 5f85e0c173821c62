/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): milliseconds since start.
 */
package llc.ufwa.util;

public class StopWatch {

    private long started;

    public void start() {
        started = System.currentTimeMillis();
    }

    public long getTime() {
        return System.currentTimeMillis() - started;
    }
}
