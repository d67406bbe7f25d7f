package coldfusion.runtime;

import java.io.Serializable;

/**
 * What a named J2EE session scope keeps in its HttpSession, under the application's name.
 */
public class J2eeSessionScopeStub implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Written out along with the stub when the session is serialized.
     */
    private final J2eeSessionScope scope;

    J2eeSessionScopeStub(J2eeSessionScope scope)
    {
        this.scope = scope;
    }

    public J2eeSessionScope getJ2eeSessionScope()
    {
        return scope;
    }
}
