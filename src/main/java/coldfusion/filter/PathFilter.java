package coldfusion.filter;

import javax.servlet.Servlet;

/**
 * Finds the requested template under the web root.
 */
public class PathFilter extends FusionFilter
{
    private final Servlet servlet;

    public PathFilter(FusionFilter next, Servlet servlet)
    {
        super(next);
        this.servlet = servlet;
    }
}
