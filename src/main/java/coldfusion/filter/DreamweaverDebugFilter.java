package coldfusion.filter;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * Debug output for a Dreamweaver client; this server writes none, so requests pass through.
 */
public class DreamweaverDebugFilter extends FusionFilter
{
    public DreamweaverDebugFilter(FusionFilter next)
    {
        // Inherits FusionFilter.invoke, which only calls next.
        super(next);
    }

    public static boolean isDreamweaver(ServletRequest request)
    {
        // The cast means only HTTP requests can be passed. "Dreamweaver" must appear in User-Agent
        // with exactly that case.
        String agent = ((HttpServletRequest) request).getHeader("User-Agent");
        return agent != null && agent.contains("Dreamweaver");
    }
}
