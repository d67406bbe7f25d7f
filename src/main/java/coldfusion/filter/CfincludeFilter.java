package coldfusion.filter;

import coldfusion.runtime.TemplateRunner;

import javax.servlet.http.HttpServletResponse;

/**
 * The innermost filter: runs the requested template and writes its page output.
 */
public class CfincludeFilter extends FusionFilter
{
    /**
     * Never calls next, so it must be the last filter.
     */
    public void invoke(FusionContext ctx) throws Throwable
    {
        TemplateRunner.run(ctx, PathFilter.getTemplate(ctx.getServlet(), ctx.getRequest().getServletPath()));
        HttpServletResponse response = ctx.getResponse();
        // Set after the template ran, so it overrides a type the template set.
        response.setContentType("text/html;charset=UTF-8");
        // Reached only on success; after an error, ExceptionFilter drops the output.
        response.getWriter().write(ctx.getOutput().toString());
    }
}
