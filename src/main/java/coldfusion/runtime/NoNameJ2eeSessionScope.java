/*
 * Stores the unnamed application's session variables directly as HttpSession attributes: bind,
 * unbind and resolve pass through to the session, each after calling setLastAccess, while getNames
 * lists the attribute names without touching the access time. The session field is transient, so
 * after deserialization setHttpServletSession must supply it before any other call.
 */
package coldfusion.runtime;

import java.util.Collections;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * The session of the unnamed application: its variables are the HttpSession's own attributes.
 */
public class NoNameJ2eeSessionScope extends SessionScope
{
    private static final long serialVersionUID = 1L;
    private transient HttpSession httpSession;

    public NoNameJ2eeSessionScope(HttpSession session)
    {
        super("");
        httpSession = session;
    }

    public void setHttpServletSession(HttpSession session)
    {
        httpSession = session;
    }

    protected void bind(String name, Object value)
    {
        setLastAccess();
        httpSession.setAttribute(name, value);
    }

    protected void unbind(String name)
    {
        setLastAccess();
        httpSession.removeAttribute(name);
    }

    protected Object resolve(String name)
    {
        setLastAccess();
        return httpSession.getAttribute(name);
    }

    public Iterator getNames()
    {
        // The names are copied into a list first, so later changes to the session do not show in
        // this iterator.
        return Collections.list(httpSession.getAttributeNames()).iterator();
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
    }
}
