package coldfusion.filter;

/**
 * Cache headers of the answer; this server sets none, so requests pass through.
 */
public class NoCacheFilter extends FusionFilter
{
    /**
     * Only links the next filter; this class adds no headers.
     */
    public NoCacheFilter(FusionFilter next)
    {
        super(next);
    }
}
