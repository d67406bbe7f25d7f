package coldfusion.filter;

import coldfusion.runtime.TemplateRunner;

import java.io.File;

/**
 * Runs the nearest Application.cfm (in the template's folder or the closest parent up to the web
 * root) before the template.
 */
public class ApplicationFilter extends FusionFilter
{
    public ApplicationFilter(FusionFilter next)
    {
        super(next);
    }

    public void invoke(FusionContext ctx) throws Throwable
    {
        // Both canonical, so the containment check below compares resolved paths.
        File root = PathFilter.getTemplate(ctx.getServlet(), "/").getCanonicalFile();
        File dir = PathFilter.getTemplate(ctx.getServlet(), ctx.getRequest().getServletPath())
                .getCanonicalFile().getParentFile();
        // Path.startsWith compares whole name elements, so /webroot2 is not taken as inside
        // /webroot. Only the nearest Application.cfm runs.
        while (dir != null && dir.toPath().startsWith(root.toPath())) {
            File app = new File(dir, "Application.cfm");
            if (app.isFile()) {
                TemplateRunner.run(ctx, app);
                break;
            }
            dir = dir.getParentFile();
        }
        // Runs whether or not an Application.cfm was found.
        next.invoke(ctx);
    }
}
