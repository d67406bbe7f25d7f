package coldfusion.debugger.rds.handler;

import coldfusion.debugger.events.CFDebugEvent;

/**
 * Hands a debug session's pending events to the client.
 */
public class DebugEventsHandler
{
    public static Object wrapBasicEvent(CFDebugEvent event)
    {
        throw new UnsupportedOperationException();
    }
}
