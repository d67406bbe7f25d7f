/*
 * Keeps integer counters by name; every update and read is synchronized on the service.
 */
package coldfusion.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Named counters of server events.
 */
public class MetricsService
{
    private final Map<String, Integer> metrics = new HashMap<String, Integer>();

    public synchronized void updateMetric(String name, int delta)
    {
        // An unseen name starts at delta; a known one adds to it, so 3 then -1 gives 2.
        metrics.merge(name, delta, Integer::sum);
    }

    public synchronized int getMetric(String name)
    {
        return metrics.getOrDefault(name, 0);
    }
}
