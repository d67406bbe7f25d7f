/*
 * Tells whether os.name starts with Windows; an unset property reads as empty, giving false.
 */
package coldfusion.server;

public class SystemInfo
{
    public static boolean isWindows()
    {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
