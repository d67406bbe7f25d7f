package coldfusion.runtime;

/**
 * Stand-in for the component runtime that calls an application's event handlers.
 */
public class AppEventInvoker
{
    public void setmAppName(String appName)
    {
        throw new UnsupportedOperationException();
    }

    public void onSessionEnd(Object[] args)
    {
        throw new UnsupportedOperationException();
    }

    public void onError(Object[] args)
    {
        throw new UnsupportedOperationException();
    }
}
