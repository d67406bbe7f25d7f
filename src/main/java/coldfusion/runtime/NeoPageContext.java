/*
 * Adapts a FusionContext to the JSP PageContext API. Request, response, servlet and config all
 * come from that context, and the four attribute scopes map to a private page map, the request,
 * the HttpSession and the ServletContext. Lookups search page, request, session and application in
 * that order and stop at the first non-null value. Reading or removing session attributes never
 * creates a session, while setting one in SESSION_SCOPE does. The writer and the EL and expression
 * hooks return null, initialize does nothing, and release only empties the page map.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * The page context of a template request. Page attributes live in a map; the other attribute
 * scopes are the request's, its session's (only when one exists) and the servlet context's.
 */
public class NeoPageContext extends PageContext
{
    /**
     * Supplies the request, response, servlet and built-in scopes; set once and read on every
     * call.
     */
    private final FusionContext ctx;
    /**
     * PAGE_SCOPE attributes; they last as long as this object, until release clears them.
     */
    private final Map<String, Object> pageAttributes = new HashMap<String, Object>();

    public NeoPageContext(FusionContext ctx)
    {
        this.ctx = ctx;
    }

    /**
     * Does nothing, because everything comes from ctx; the arguments, needsSession and bufferSize
     * included, are ignored.
     */
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
    {
    }

    public void release()
    {
        pageAttributes.clear();
    }

    public HttpSession getSession()
    {
        // Passing false means asking never creates a session, so the result is null when the
        // request has none; the session-scope reads and removals below rely on this.
        return ctx.getRequest().getSession(false);
    }

    public Object getPage()
    {
        return ctx.getServlet();
    }

    public ServletRequest getRequest()
    {
        return ctx.getRequest();
    }

    public ServletResponse getResponse()
    {
        return ctx.getResponse();
    }

    public Exception getException()
    {
        return null;
    }

    public ServletConfig getServletConfig()
    {
        return ctx.getServlet().getServletConfig();
    }

    public ServletContext getServletContext()
    {
        return getServletConfig().getServletContext();
    }

    public void forward(String relativeUrlPath) throws ServletException, IOException
    {
        getRequest().getRequestDispatcher(relativeUrlPath).forward(getRequest(), getResponse());
    }

    public void include(String relativeUrlPath) throws ServletException, IOException
    {
        getRequest().getRequestDispatcher(relativeUrlPath).include(getRequest(), getResponse());
    }

    public void include(String relativeUrlPath, boolean flush) throws ServletException, IOException
    {
        // Flushing first sends what is already buffered in the response before the included output
        // is written.
        if (flush)
            getResponse().flushBuffer();
        include(relativeUrlPath);
    }

    public void handlePageException(Exception e) throws ServletException
    {
        // Nothing is handled here; any page exception goes back to the caller wrapped in a
        // ServletException.
        throw new ServletException(e);
    }

    public void handlePageException(Throwable t) throws ServletException
    {
        throw new ServletException(t);
    }

    /**
     * A cookie set under a name starting with COOKIE. is also added to the response.
     */
    public void setAttribute(String name, Object value)
    {
        // The cookie is added to the response at once, and the value is also kept as a page
        // attribute, so getAttribute still returns it. The prefix match is case-sensitive, so
        // cookie.x is not added.
        if (value instanceof Cookie && name.startsWith("COOKIE."))
            ((HttpServletResponse) getResponse()).addCookie((Cookie) value);
        pageAttributes.put(name, value);
    }

    public void setAttribute(String name, Object value, int scope)
    {
        // Any scope number other than the first three, APPLICATION_SCOPE or an invalid one, goes
        // to the ServletContext.
        switch (scope) {
        case PAGE_SCOPE:
            setAttribute(name, value);
            break;
        case REQUEST_SCOPE:
            getRequest().setAttribute(name, value);
            break;
        // Writing creates a session when the request has none, unlike the reads and removals.
        case SESSION_SCOPE:
            ((HttpServletRequest) getRequest()).getSession(true).setAttribute(name, value);
            break;
        default:
            getServletContext().setAttribute(name, value);
        }
    }

    public Object getAttribute(String name)
    {
        return pageAttributes.get(name);
    }

    public Object getAttribute(String name, int scope)
    {
        // As in setAttribute, any unlisted scope number reads from the ServletContext.
        switch (scope) {
        case PAGE_SCOPE:
            return getAttribute(name);
        case REQUEST_SCOPE:
            return getRequest().getAttribute(name);
        case SESSION_SCOPE:
            HttpSession session = getSession();
            return session == null ? null : session.getAttribute(name);
        default:
            return getServletContext().getAttribute(name);
        }
    }

    public Object findAttribute(String name)
    {
        int scope = getAttributesScope(name);
        // getAttributesScope gives 0 when no scope holds the name; that maps straight to null
        // instead of a second lookup, which with scope 0 would fall into the ServletContext
        // branch.
        return scope == 0 ? null : getAttribute(name, scope);
    }

    public void removeAttribute(String name)
    {
        // Walks PAGE_SCOPE up to APPLICATION_SCOPE (1 to 4 in the JSP API), so the name is removed
        // from every scope; a missing session is not created.
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++)
            removeAttribute(name, scope);
    }

    public void removeAttribute(String name, int scope)
    {
        switch (scope) {
        case PAGE_SCOPE:
            pageAttributes.remove(name);
            break;
        case REQUEST_SCOPE:
            getRequest().removeAttribute(name);
            break;
        case SESSION_SCOPE:
            HttpSession session = getSession();
            if (session != null)
                session.removeAttribute(name);
            break;
        default:
            getServletContext().removeAttribute(name);
        }
    }

    /**
     * The first scope, page to application, that holds the name; 0 when none does.
     */
    public int getAttributesScope(String name)
    {
        // A null value counts as absent, and a name held by both page and request scope reports
        // PAGE_SCOPE.
        for (int scope = PAGE_SCOPE; scope <= APPLICATION_SCOPE; scope++) {
            if (getAttribute(name, scope) != null)
                return scope;
        }
        return 0;
    }

    public Enumeration<String> getAttributeNamesInScope(int scope)
    {
        switch (scope) {
        case PAGE_SCOPE:
            // Enumerates the map's key set directly, without a copy.
            return Collections.enumeration(pageAttributes.keySet());
        case REQUEST_SCOPE:
            return getRequest().getAttributeNames();
        case SESSION_SCOPE:
            HttpSession session = getSession();
            // A request with no session gives an empty enumeration rather than null.
            return session == null ? Collections.<String>emptyEnumeration() : session.getAttributeNames();
        default:
            return getServletContext().getAttributeNames();
        }
    }

    public JspWriter getOut()
    {
        return null;
    }

    public ExpressionEvaluator getExpressionEvaluator()
    {
        return null;
    }

    public VariableResolver getVariableResolver()
    {
        return null;
    }

    public ELContext getELContext()
    {
        return null;
    }

    /**
     * The request's built-in scope of that name, null when the request has none; COOKIE gives null
     * and any other name is not a built-in scope.
     */
    public Scope SymTab_findBuiltinScope(String name)
    {
        // A String switch compares with equals, so names must already be upper case. FORM has its
        // own getter, the other listed names are read from ctx.hiddenScope and cast to Scope, and
        // an unlisted name throws instead of returning null.
        switch (name) {
        case "FORM":
            return ctx.getFormScope();
        case "URL":
        case "CGI":
        case "SESSION":
        case "APPLICATION":
        case "CLIENT":
            return (Scope) ctx.hiddenScope.get(name);
        case "COOKIE":
            return null;
        default:
            throw new UnsupportedOperationException(name);
        }
    }
}
