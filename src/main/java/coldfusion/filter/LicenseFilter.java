package coldfusion.filter;

/**
 * Lets only the addresses the licence allows reach the server.
 */
public class LicenseFilter extends FusionFilter
{
    public LicenseFilter(FusionFilter next)
    {
        super(next);
    }
}
