package coldfusion.filter;

import java.io.File;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers 404 when the requested template does not exist under the web root.
 */
public class PathFilter extends FusionFilter
{
    private final Servlet servlet;

    public PathFilter(FusionFilter next, Servlet servlet)
    {
        super(next);
        this.servlet = servlet;
    }

    public void invoke(FusionContext ctx) throws Throwable
    {
        // The servlet path alone, without path info, names the template.
        File template = getTemplate(servlet, ctx.getRequest().getServletPath());
        // getRealPath gives null when the path cannot map to a file. A folder also answers 404.
        if (template == null || !template.isFile()) {
            ctx.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        next.invoke(ctx);
    }

    /**
     * The file of a path under the web root, or null when it has none.
     */
    static File getTemplate(Servlet servlet, String path)
    {
        String realPath = servlet.getServletConfig().getServletContext().getRealPath(path);
        return realPath == null ? null : new File(realPath);
    }
}
