package coldfusion.filter;

import coldfusion.runtime.RequestMonitor;
import coldfusion.server.ServiceFactory;

/**
 * Starts the request's clock for the request timeout.
 */
public class RequestMonitorFilter extends FusionFilter
{
    public RequestMonitorFilter(FusionFilter next)
    {
        super(next);
    }

    public void invoke(FusionContext ctx) throws Throwable
    {
        // The timeout is read per request, so a changed setting applies to the next one.
        RequestMonitor.startRequest(ServiceFactory.getRuntimeService().getRequestTimeout());
        next.invoke(ctx);
    }

    /**
     * Reads the timeoutRequests setting on each call.
     */
    public static boolean isFilterEnabled()
    {
        return ServiceFactory.getRuntimeService().timeoutRequests();
    }
}
