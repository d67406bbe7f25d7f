package coldfusion.tagext.lang;

/**
 * Stand-in for the report engine, which is not part of this server: no report is ever run, so
 * reportCalled stays false and there is nothing to shut down.
 */
public class ReportTag
{
    public static boolean reportCalled = false;

    public void shutdown()
    {
    }
}
