package coldfusion.server;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks once at a given time on a pool of daemon threads. A task is known by its identity,
 * so cancel takes the same object that was scheduled. A task cancelled while it runs cannot
 * schedule itself again from that run.
 */
public class SchedulerService
{
    /**
     * Daemon threads, so pending tasks do not keep the JVM alive.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, r -> {
        Thread t = new Thread(r, "scheduler");
        t.setDaemon(true);
        return t;
    });
    /**
     * Identity maps: tasks that are equal as maps, such as two CronTabEntry objects with the same
     * attributes, stay apart.
     */
    private final Map<Runnable, ScheduledFuture<?>> pending = new IdentityHashMap<Runnable, ScheduledFuture<?>>();
    // the tasks under way, each with whether it was cancelled during its run
    private final Map<Runnable, Boolean> running = new IdentityHashMap<Runnable, Boolean>();

    public synchronized void schedule(Runnable task, long atMillis)
    {
        // A task cancelled during its own run cannot reschedule itself from that run.
        if (Boolean.TRUE.equals(running.get(task)))
            return;
        // A time already past runs at once.
        long delay = Math.max(0, atMillis - System.currentTimeMillis());
        pending.put(task, executor.schedule(() -> run(task), delay, TimeUnit.MILLISECONDS));
    }

    public synchronized void cancel(Runnable task)
    {
        ScheduledFuture<?> run = pending.remove(task);
        if (run != null)
            run.cancel(false);
        // replace only touches a task under way, marking it so that run cannot reschedule.
        running.replace(task, Boolean.TRUE);
    }

    private void run(Runnable task)
    {
        synchronized (this) {
            // A task cancelled after its timer fired but before this check does not run.
            if (pending.remove(task) == null)
                return;
            running.put(task, Boolean.FALSE);
        }
        try {
            task.run();
        } finally {
            synchronized (this) {
                // Removed in finally, so a task that threw can be scheduled again.
                running.remove(task);
            }
        }
    }
}
