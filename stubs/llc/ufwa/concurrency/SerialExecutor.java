/*
 * Stand-in for the outside library llc.ufwa (not served by any registry): runs tasks one at a time, in order, on the
 * wrapped executor.
 */
package llc.ufwa.concurrency;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private Runnable active;

    public SerialExecutor(final Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    next();
                }
            }
        });
        if (active == null) {
            next();
        }
    }

    private synchronized void next() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
