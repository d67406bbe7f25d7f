package coldfusion.server;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks once at a given time on a pool of daemon threads. A task is known by its identity,
 * so cancel takes the same object that was scheduled.
 */
public class SchedulerService
{
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = new Thread(r, "scheduler");
        t.setDaemon(true);
        return t;
    });
    private final Map<Runnable, ScheduledFuture<?>> pending = new IdentityHashMap<Runnable, ScheduledFuture<?>>();

    public synchronized void schedule(Runnable task, long atMillis)
    {
        long delay = Math.max(0, atMillis - System.currentTimeMillis());
        pending.put(task, executor.schedule(task, delay, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancel(Runnable task)
    {
        ScheduledFuture<?> run = pending.remove(task);
        if (run != null)
            run.cancel(false);
    }
}
