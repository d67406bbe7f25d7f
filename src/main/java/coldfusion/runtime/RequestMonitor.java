package coldfusion.runtime;

/**
 * The time limit of the request on the current thread, in seconds.
 */
public class RequestMonitor
{
    private static final ThreadLocal<Long> requestTimeout = new ThreadLocal<Long>();

    /**
     * Replaces the current request's time limit.
     */
    public static void overrideRequestTimeout(long seconds)
    {
        requestTimeout.set(seconds);
    }
}
