package coldfusion.filter;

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

    public static boolean isFilterEnabled()
    {
        return ServiceFactory.getRuntimeService().timeoutRequests();
    }
}
