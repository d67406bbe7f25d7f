package coldfusion.runtime;

/**
 * Told when a request ends.
 */
public class RequestLifecycleListener
{
    /**
     * Clears the ended request's state on this thread.
     */
    public static void onRequestEnd(int type, Object data)
    {
        RequestMonitor.endRequest();
    }
}
