package coldfusion.eventgateway;

/**
 * The origin of a request that an event gateway delivers.
 */
public class EventContext
{
    /**
     * Never filled in here, since FusionContext.getEventContext always returns null.
     */
    public String sessionId;
    public String originatorID;
    public String gwType;
    public String gwID;
}
