package coldfusion.monitor.memory;

/**
 * Stand-in for the server monitor's link from a scope to its memory tracker; memory tracking is
 * off, so no scope has one.
 */
public class MemoryTrackerProxy
{
    public MemoryTracker getBuiltInMemoryTracker()
    {
        return null;
    }
}
