package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.events.CFDebugEvent;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.WddxUtils;

import java.util.HashMap;
import java.util.Vector;

/**
 * Hands a debug session's pending events to the client.
 */
public class DebugEventsHandler
{
    /**
     * Answers one WDDX array of the pending events of the session named by meta string 1, and
     * removes them.
     */
    public static void handleRequest(RdsRequest req, RdsResponse resp, CFJVMDebugManager dbgMgr)
    {
        // Taking empties the queue, so these events are not sent again. An unknown session gives
        // an empty array.
        Vector events = new Vector();
        for (CFDebugEvent event : dbgMgr.takeEvents(req.getMetaString(1)))
            events.add(wrapBasicEvent(event));
        resp.addMetaData(WddxUtils.writeObject(events));
    }

    /**
     * The event as a struct of TYPE, THREAD, FILE and Y (the line).
     */
    public static HashMap wrapBasicEvent(CFDebugEvent event)
    {
        HashMap struct = new HashMap();
        struct.put("TYPE", event.getType());
        struct.put("THREAD", event.getThreadName());
        struct.put("FILE", event.getFile());
        // Y holds the line number, as an Integer.
        struct.put("Y", event.getLine());
        return struct;
    }
}
