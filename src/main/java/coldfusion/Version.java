package coldfusion;

/**
 * The version of this server; it must stay the same as the version in pom.xml.
 */
public class Version
{
    private static final String VERSION = "1.0.0";

    /**
     * Always this literal; nothing at run time reads the build file.
     */
    public static String getVersionString()
    {
        return VERSION;
    }
}
