package coldfusion.debugger;

import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

/**
 * Logs the debugger's RDS requests and responses.
 */
public class CFDebuggerLogger
{
    public static void log(RdsRequest request)
    {
        throw new UnsupportedOperationException();
    }

    public static void log(RdsResponse response)
    {
        throw new UnsupportedOperationException();
    }
}
