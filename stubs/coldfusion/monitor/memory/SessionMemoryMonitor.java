package coldfusion.monitor.memory;

/**
 * Stand-in for the server monitor's session memory monitor; memory tracking is off, so an
 * expired session leaves nothing to forget.
 */
public class SessionMemoryMonitor
{
    public void onSessionExpired(String trackerId)
    {
    }
}
