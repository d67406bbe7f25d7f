package coldfusion.debugger.rds;

import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.rds.handler.DebugCommandHandler;
import coldfusion.debugger.rds.handler.DebugEventsHandler;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.RdsServlet;
import coldfusion.security.AuthorizedUser;

/**
 * The line debugger's RDS servlet: meta string 0 names the command, DBG_REQUEST (a WDDX array of
 * debugger commands) or DBG_EVENTS (the session's pending events).
 */
public class DebuggerServlet extends RdsServlet
{
    private static final long serialVersionUID = 1;

    /**
     * Meta string 0 picks the handler; anything else answers error -1 naming the command.
     */
    protected void processCmd(RdsRequest req, RdsResponse resp, AuthorizedUser user)
    {
        String command = req.getMetaString(0);
        // Exact, case-sensitive match; a missing meta string 0 falls to the error branch.
        if ("DBG_REQUEST".equals(command))
            DebugCommandHandler.handleRequest(req, resp, CFJVMDebugManager.getInstance());
        else if ("DBG_EVENTS".equals(command))
            DebugEventsHandler.handleRequest(req, resp, CFJVMDebugManager.getInstance());
        else
            resp.setError(-1, "Unknown debugger command " + command, null);
    }
}
