package coldfusion.filter;

/**
 * Data source handling; this server has no data sources, so requests pass through.
 */
public class DatasourceFilter extends FusionFilter
{
    public DatasourceFilter(FusionFilter next)
    {
        super(next);
    }
}
