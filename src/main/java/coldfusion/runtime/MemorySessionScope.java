package coldfusion.runtime;

/**
 * A session kept in server memory, named by CFID and CFTOKEN.
 */
public class MemorySessionScope extends SessionScope
{
    private static final long serialVersionUID = 1L;

    public MemorySessionScope(String appName)
    {
        super(appName);
    }

    public String getSessionId()
    {
        // Read from the scope's own sessionid variable; null when it is absent.
        return (String) getValueWIthoutChange("sessionid");
    }

    public boolean IsJ2eeSession()
    {
        return false;
    }

    /**
     * Drops the CSRF tokens; the variables stay until SessionTracker clears them.
     */
    public void CleanUp()
    {
        clearCSRFMap();
    }
}
