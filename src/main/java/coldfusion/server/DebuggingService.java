/*
 * Holds whether debugging is on, fixed when the service is built.
 */
package coldfusion.server;

public class DebuggingService
{
    private final boolean enabled;

    DebuggingService(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
