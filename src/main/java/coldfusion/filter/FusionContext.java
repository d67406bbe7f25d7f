/*
 * Holds one request's servlet objects, built-in scopes, page settings and buffered page output.
 * The thread-local lets static code, such as the SymTab_set methods, reach the context of the
 * thread that runs the request. A caller installs a context with setCurrent and can restore the
 * returned previous one afterwards. The static scope setters go through getCurrent, so they need a
 * current context on that thread.
 */
package coldfusion.filter;

import coldfusion.eventgateway.EventContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state of one template request, reachable from its thread through getCurrent().
 */
public class FusionContext
{
    /**
     * Each thread sees only its own value, which stays null until setCurrent is called on that
     * thread.
     */
    private static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    /** The request's built-in scopes by upper-case name (SESSION, APPLICATION, CLIENT, URL, CGI). */
    public Map hiddenScope = new HashMap();
    /**
     * Stays null until something assigns it, as GlobalsFilter does for each request.
     */
    public NeoPageContext pageContext;

    private Servlet servlet;
    private ServletRequest request;
    private ServletResponse response;
    /**
     * Stays null unless set; GlobalsFilter sets it only for a URL-encoded form POST when reading
     * forms.
     */
    private FormScope formScope;
    private String applicationName;
    private List scriptProtect;
    private boolean secureJSON = false;
    private boolean serverSideFormValidation = true;
    private String secureJSONPrefix = "//";
    /**
     * Handed out by reference, so callers append to or truncate this same builder, as
     * ExceptionFilter does with setLength(0).
     */
    private final StringBuilder output = new StringBuilder();

    public static FusionContext getCurrent()
    {
        return current.get();
    }

    /**
     * Makes ctx the current thread's context and returns the one it replaces.
     */
    public static FusionContext setCurrent(FusionContext ctx)
    {
        // Returning the replaced context lets nested work restore it: old = setCurrent(inner), run
        // the inner work, then setCurrent(old).
        FusionContext old = current.get();
        current.set(ctx);
        return old;
    }

    public void setServletObjects(Servlet servlet, ServletRequest request, ServletResponse response)
    {
        this.servlet = servlet;
        this.request = request;
        this.response = response;
    }

    public Servlet getServlet()
    {
        return servlet;
    }

    public HttpServletRequest getRequest()
    {
        // The cast assumes an HTTP request; any other ServletRequest makes this throw
        // ClassCastException.
        return (HttpServletRequest) request;
    }

    public HttpServletResponse getResponse()
    {
        return (HttpServletResponse) response;
    }

    public FormScope getFormScope()
    {
        return formScope;
    }

    public void setFormScope(FormScope formScope)
    {
        this.formScope = formScope;
    }

    /**
     * The page output written so far.
     */
    public StringBuilder getOutput()
    {
        return output;
    }

    /**
     * No event gateway delivers requests to this server, so there is never an event context.
     */
    public EventContext getEventContext()
    {
        return null;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }

    public List getScriptProtect()
    {
        return scriptProtect;
    }

    public void setScriptProtect(List scriptProtect)
    {
        this.scriptProtect = scriptProtect;
    }

    public boolean isSecureJSON()
    {
        return secureJSON;
    }

    public void setSecureJSON(boolean secureJSON)
    {
        this.secureJSON = secureJSON;
    }

    public boolean isServerSideFormValidation()
    {
        return serverSideFormValidation;
    }

    public void setServerSideFormValidation(boolean serverSideFormValidation)
    {
        this.serverSideFormValidation = serverSideFormValidation;
    }

    public String getSecureJSONPrefix()
    {
        return secureJSONPrefix;
    }

    public void setSecureJSONPrefix(String secureJSONPrefix)
    {
        this.secureJSONPrefix = secureJSONPrefix;
    }

    public static void SymTab_setSessionScope(Scope scope)
    {
        // Throws NullPointerException when the thread has no current context; a second call
        // replaces the earlier SESSION entry.
        getCurrent().hiddenScope.put("SESSION", scope);
    }

    public static void SymTab_setApplicationScope(Scope scope)
    {
        getCurrent().hiddenScope.put("APPLICATION", scope);
    }

    public static void SymTab_setClientScope(Scope scope)
    {
        getCurrent().hiddenScope.put("CLIENT", scope);
    }
}
