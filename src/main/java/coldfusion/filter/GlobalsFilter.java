/*
 * Prepares the context before the rest of the chain runs. It creates a new page context, a URL
 * scope parsed from the query string, and a CGI scope of request facts and headers. When enabled,
 * it also builds a form scope parsed from a form POST's body, then passes control on. Both parsed
 * scopes go through addParameters.
 */
package coldfusion.filter;

import coldfusion.runtime.AbstractScope;
import coldfusion.runtime.CgiScope;
import coldfusion.runtime.NeoPageContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Sets up the page context and the request's built-in scopes: URL (the query string's
 * parameters), CGI and, when readForm is on, FORM (the parameters of a form POST's body).
 */
public class GlobalsFilter extends FusionFilter
{
    /**
     * When false, the body is never read and the context's form scope stays unset.
     */
    private final boolean readForm;

    public GlobalsFilter(FusionFilter next, boolean readForm)
    {
        super(next);
        this.readForm = readForm;
    }

    public void invoke(FusionContext ctx) throws Throwable
    {
        HttpServletRequest request = ctx.getRequest();
        ctx.pageContext = new NeoPageContext(ctx);

        UrlScope url = new UrlScope();
        addParameters(url, request.getQueryString());
        ctx.hiddenScope.put("URL", url);

        CgiScope cgi = new CgiScope();
        cgi.put("REMOTE_ADDR", request.getRemoteAddr());
        cgi.put("SERVER_NAME", request.getServerName());
        cgi.put("SERVER_PORT", String.valueOf(request.getServerPort()));
        cgi.put("REQUEST_METHOD", request.getMethod());
        cgi.put("SCRIPT_NAME", request.getServletPath());
        cgi.put("QUERY_STRING", request.getQueryString() == null ? "" : request.getQueryString());
        for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            // Header names become keys by upper-casing and turning dashes into underscores, so
            // User-Agent is stored as HTTP_USER_AGENT.
            cgi.put("HTTP_" + name.toUpperCase().replace('-', '_'), request.getHeader(name));
        }
        ctx.hiddenScope.put("CGI", cgi);

        // startsWith lets a content type with a parameter, such as
        // application/x-www-form-urlencoded;charset=UTF-8, still match.
        if (readForm && "POST".equalsIgnoreCase(request.getMethod()) && request.getContentType() != null
                && request.getContentType().startsWith("application/x-www-form-urlencoded")) {
            FormScope form = new FormScope();
            try (BufferedReader body = request.getReader()) {
                // Body lines are rejoined with '&', so a line break in the body acts as a pair
                // separator.
                addParameters(form, body.lines().collect(Collectors.joining("&")));
            }
            ctx.setFormScope(form);
        }
        next.invoke(ctx);
    }

    /**
     * Puts the name=value pairs of a URL-encoded list into the scope; a repeated name gets its
     * values joined by commas.
     */
    private static void addParameters(AbstractScope scope, String encoded) throws IOException
    {
        if (encoded == null)
            return;
        for (String pair : encoded.split("&")) {
            // Empty pairs from doubled or trailing '&' are skipped; a pair without '=' gets an
            // empty string as its value.
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String name = decode(eq == -1 ? pair : pair.substring(0, eq));
            String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
            Object old = scope.get(name);
            // The existing value is read before the put, so a=1&a=2 stores a as "1,2".
            scope.put(name, old == null ? value : old + "," + value);
        }
    }

    private static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
