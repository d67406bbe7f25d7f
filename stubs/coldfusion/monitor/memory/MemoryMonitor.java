package coldfusion.monitor.memory;

/**
 * Stand-in for the server monitor's memory monitor; memory tracking is off in this server.
 */
public class MemoryMonitor
{
    private final SessionMemoryMonitor sessionMemoryMonitor = new SessionMemoryMonitor();

    public SessionMemoryMonitor getSessionMemoryMonitor()
    {
        return sessionMemoryMonitor;
    }
}
