package coldfusion.filter;

import coldfusion.log.CFLogs;
import coldfusion.security.ESAPIUtils;

import javax.servlet.http.HttpServletResponse;

/**
 * Turns an error of the filters inside it into an error page: the error is logged, the page
 * output so far is dropped and the answer is 500 with the error's message.
 */
public class ExceptionFilter extends FusionFilter
{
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
            ctx.getOutput().setLength(0);
            String message = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
            HttpServletResponse response = ctx.getResponse();
            response.resetBuffer();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write((String) ESAPIUtils.encodeForHTML(message));
        }
    }
}
