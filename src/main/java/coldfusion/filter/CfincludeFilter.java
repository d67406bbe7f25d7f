package coldfusion.filter;

/**
 * The innermost filter: runs the requested template.
 */
public class CfincludeFilter extends FusionFilter
{
    public void invoke(FusionContext ctx) throws Throwable
    {
        throw new UnsupportedOperationException();
    }
}
