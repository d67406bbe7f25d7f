package coldfusion.server;

/**
 * No licence key exists in this server, so it never runs as the standard edition.
 */
public class LicenseService
{
    public boolean isStandard()
    {
        // Always false, so callers asking isStandard take the other path.
        return false;
    }
}
