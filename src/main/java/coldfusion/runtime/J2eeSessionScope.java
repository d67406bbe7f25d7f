/*
 * Keeps a named application's session variables in this scope and stores a stub that points back
 * to it as an attribute of the container's HttpSession, under the application name. The
 * constructor builds the stub before calling setHttpServletSession, because that call writes the
 * stub into the session.
 */
package coldfusion.runtime;

import javax.servlet.http.HttpSession;

/**
 * A named application's session held by the servlet container's session.
 */
public class J2eeSessionScope extends SessionScope
{
    private static final long serialVersionUID = 1L;
    private transient HttpSession httpSession;
    private J2eeSessionScopeStub stub;

    public J2eeSessionScope(HttpSession session, String appName)
    {
        super(appName);
        stub = new J2eeSessionScopeStub(this);
        setHttpServletSession(session);
    }

    public void setJ2eeSessionScopeStub(J2eeSessionScopeStub stub)
    {
        this.stub = stub;
    }

    /**
     * Keeps this scope's stub in the given session.
     */
    public void setHttpServletSession(HttpSession session)
    {
        httpSession = session;
        session.setAttribute(mAppName, stub);
    }

    public String getSessionId()
    {
        return httpSession.getId();
    }

    public boolean IsJ2eeSession()
    {
        return true;
    }

    public void CleanUp()
    {
        clearCSRFMap();
        // An already invalidated session throws IllegalStateException here; it is ignored so
        // cleanup still completes.
        try {
            httpSession.removeAttribute(mAppName);
        } catch (IllegalStateException alreadyInvalidated) {
        }
    }
}
