package coldfusion.filter;

/**
 * Throttling of POST requests; this server throttles none, so requests pass through.
 */
public class RequestThrottleFilter extends FusionFilter
{
    /**
     * Only links the next filter; this class checks no request size or count.
     */
    public RequestThrottleFilter(FusionFilter next)
    {
        super(next);
    }
}
