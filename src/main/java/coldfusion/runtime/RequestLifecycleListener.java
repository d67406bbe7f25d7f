package coldfusion.runtime;

/**
 * Told when a request ends.
 */
public class RequestLifecycleListener
{
    public static void onRequestEnd(int type, Object data)
    {
    }
}
