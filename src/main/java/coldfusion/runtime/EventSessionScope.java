package coldfusion.runtime;

/**
 * A session of an event gateway request, named by the event's session id.
 */
public class EventSessionScope extends MemorySessionScope
{
    private static final long serialVersionUID = 1L;
    private String sessionId;

    public EventSessionScope(String appName)
    {
        super(appName);
    }

    /**
     * The event's session id; getSessionId returns null until this is called.
     */
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    public String getSessionId()
    {
        return sessionId;
    }
}
