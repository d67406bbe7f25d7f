package coldfusion.license;

/**
 * No licence key exists in this server, so it always runs as the single-IP edition.
 */
public class LicenseManager
{
    /**
     * Always true; no setting or key changes the answer.
     */
    public static boolean isSingleIP()
    {
        return true;
    }
}
