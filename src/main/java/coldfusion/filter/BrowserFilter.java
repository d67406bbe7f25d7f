package coldfusion.filter;

/**
 * Browser-specific handling; this server has none, so requests pass through.
 */
public class BrowserFilter extends FusionFilter
{
    public BrowserFilter(FusionFilter next)
    {
        // Inherits FusionFilter.invoke, which only calls next.
        super(next);
    }
}
