package coldfusion.filter;

/**
 * Keeps the request's client variables after the page has run.
 */
public class ClientScopePersistenceFilter extends FusionFilter
{
    public ClientScopePersistenceFilter(FusionFilter next)
    {
        super(next);
    }
}
