package coldfusion.filter;

/**
 * Debug output for a browser; this server writes none, so requests pass through.
 */
public class BrowserDebugFilter extends FusionFilter
{
    public BrowserDebugFilter(FusionFilter next)
    {
        // Inherits FusionFilter.invoke, which only calls next.
        super(next);
    }
}
