package coldfusion.filter;

/**
 * Turns an error of the filters inside it into an error page.
 */
public class ExceptionFilter extends FusionFilter
{
    public ExceptionFilter(FusionFilter next)
    {
        super(next);
    }
}
