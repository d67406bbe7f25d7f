package coldfusion.filter;

/**
 * Reports the request to the server monitor, which is not part of this server; requests pass through.
 */
public class MonitoringFilter extends FusionFilter
{
    /**
     * The request type is not kept, and nothing here reports it.
     */
    public MonitoringFilter(FusionFilter next, String requestType)
    {
        super(next);
    }
}
