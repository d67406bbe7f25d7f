package coldfusion.runtime;

/**
 * The clock and time limit of the request on the current thread. A request that has run for its
 * limit or longer ends with a RequestTimedOutException at its next check.
 */
public class RequestMonitor
{
    /**
     * Per thread: [0] is the start in milliseconds, [1] the limit in seconds.
     */
    private static final ThreadLocal<long[]> clock = new ThreadLocal<long[]>();

    /**
     * Starts the current request's clock with a limit in seconds.
     */
    public static void startRequest(long seconds)
    {
        // Starting again replaces any earlier clock, start included.
        clock.set(new long[] {System.currentTimeMillis(), seconds});
    }

    /**
     * Replaces the current request's time limit; a request whose clock was not started starts it
     * now.
     */
    public static void overrideRequestTimeout(long seconds)
    {
        long[] state = clock.get();
        if (state == null)
            startRequest(seconds);
        else
            state[1] = seconds;
    }

    /**
     * Throws once the current request has run for its limit or longer.
     */
    public static void check()
    {
        long[] state = clock.get();
        // A limit of 0 fails the first check; no clock never fails. With 60 seconds, 59999 ms
        // still pass.
        if (state != null && System.currentTimeMillis() - state[0] >= state[1] * 1000)
            throw new RequestTimedOutException(state[1]);
    }

    /**
     * Forgets the current request's clock.
     */
    public static void endRequest()
    {
        // remove, not set(null), so the thread's map drops the entry.
        clock.remove();
    }
}
