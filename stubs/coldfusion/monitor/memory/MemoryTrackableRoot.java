package coldfusion.monitor.memory;

/**
 * Stand-in for the server monitor's view of a scope whose memory can be tracked.
 */
public interface MemoryTrackableRoot
{
    MemoryTracker getMemoryTracker();
}
