package coldfusion.filter;

/**
 * Sets up the page context and the request's built-in scopes.
 */
public class GlobalsFilter extends FusionFilter
{
    private final boolean readForm;

    public GlobalsFilter(FusionFilter next, boolean readForm)
    {
        super(next);
        this.readForm = readForm;
    }
}
