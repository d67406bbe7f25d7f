/*
 * Writes the debugger's RDS traffic to the coldfusion.debugger logger: a request as its meta
 * strings separated by spaces, a response in its string form.
 */
package coldfusion.debugger;

import coldfusion.log.Logger;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

/**
 * Logs the debugger's RDS requests and responses at debug level.
 */
public class CFDebuggerLogger
{
    private static final Logger log = new Logger("coldfusion.debugger");

    public static void log(RdsRequest request)
    {
        StringBuilder sb = new StringBuilder("RDS request:");
        // Reads meta strings from index 0 up to the first null one, so a request whose first meta
        // string is null logs only the prefix.
        for (int i = 0; request.getMetaString(i) != null; i++)
            sb.append(' ').append(request.getMetaString(i));
        log.debug(sb);
    }

    public static void log(RdsResponse response)
    {
        log.debug("RDS response: " + response);
    }
}
