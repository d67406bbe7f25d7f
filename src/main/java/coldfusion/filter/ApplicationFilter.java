package coldfusion.filter;

/**
 * Runs the application's Application.cfm before the template.
 */
public class ApplicationFilter extends FusionFilter
{
    public ApplicationFilter(FusionFilter next)
    {
        super(next);
    }
}
