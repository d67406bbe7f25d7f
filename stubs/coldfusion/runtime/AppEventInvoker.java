package coldfusion.runtime;

import coldfusion.log.CFLogs;

/**
 * Stand-in for the component runtime that would call an Application.cfc's event handlers, which
 * is not rebuilt: it only writes to the application log which event fired, for which application
 * and for which session or error.
 */
public class AppEventInvoker
{
    private String appName;

    public void setmAppName(String appName)
    {
        this.appName = appName;
    }

    /**
     * args: the session scope that ended and its application scope.
     */
    public void onSessionEnd(Object[] args)
    {
        CFLogs.APPLICATION_LOG.info("onSessionEnd: application " + appName + ", session "
                + ((SessionScope) args[0]).getSessionId());
    }

    /**
     * args: the error, and the name of the event whose handler failed when there is one.
     */
    public void onError(Object[] args)
    {
        CFLogs.APPLICATION_LOG.info("onError: application " + appName + ", error " + args[0]);
    }
}
