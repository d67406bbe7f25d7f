package coldfusion.filter;

/**
 * Page caching; this server caches no pages, so requests pass through.
 */
public class CachingFilter extends FusionFilter
{
    public CachingFilter(FusionFilter next)
    {
        // Inherits FusionFilter.invoke, which only calls next.
        super(next);
    }
}
