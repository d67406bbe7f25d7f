package coldfusion.filter;

import coldfusion.log.CFLogs;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.ServiceFactory;

import javax.servlet.http.HttpServletResponse;

/**
 * Turns an error of the filters inside it into an error page: the error is logged and the page
 * output so far is dropped. When runtime.errors.site_wide names a template, the request is marked
 * with the error and forwarded to it (once: an error of the marked request is not forwarded
 * again); otherwise the answer is 500 with the error's message.
 */
public class ExceptionFilter extends FusionFilter
{
    /**
     * Request attribute holding the Throwable for the error page; once set, a later error is not
     * forwarded again.
     */
    static final String BISCUIT = "coldfusion.ExceptionFilter.biscuit";

    public ExceptionFilter(FusionFilter next)
    {
        super(next);
    }

    public void invoke(FusionContext ctx) throws Throwable
    {
        try {
            next.invoke(ctx);
        } catch (Throwable t) {
            CFLogs.APPLICATION_LOG.error(t);
            // Partial output is dropped so the error page or message isn't mixed with it.
            ctx.getOutput().setLength(0);
            String siteWide = (String) ServiceFactory.getRuntimeService().getErrors().get("site_wide");
            if (siteWide != null && ctx.getRequest().getAttribute(BISCUIT) == null) {
                ctx.getRequest().setAttribute(BISCUIT, t);
                // After forwarding, the error is handled and not rethrown.
                ctx.pageContext.forward(siteWide);
                return;
            }
            // A null message falls back to the exception's class name.
            String message = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
            HttpServletResponse response = ctx.getResponse();
            // Clears whatever the response already buffered before the 500 answer.
            response.resetBuffer();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/html;charset=UTF-8");
            // The message is HTML-encoded before it is written.
            response.getWriter().write((String) ESAPIUtils.encodeForHTML(message));
        }
    }
}
