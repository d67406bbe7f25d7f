package coldfusion.monitor;

import coldfusion.monitor.memory.MemoryMonitor;

/**
 * Stand-in for the server monitor, which is not part of this server. It only answers the two
 * monitoring settings (monitoring.enabled, monitoring.rejectNewRequests) and hands out a memory
 * monitor that tracks nothing.
 */
public class MonitoringService
{
    private final boolean enabled;
    private final boolean rejectNewRequests;
    private final MemoryMonitor memoryMonitor = new MemoryMonitor();

    public MonitoringService(boolean enabled, boolean rejectNewRequests)
    {
        this.enabled = enabled;
        this.rejectNewRequests = rejectNewRequests;
    }

    public boolean isMonitoringEnabled()
    {
        return enabled;
    }

    public boolean isRejectNewRequestsEnabled()
    {
        return rejectNewRequests;
    }

    public MemoryMonitor getMemoryMonitor()
    {
        return memoryMonitor;
    }
}
