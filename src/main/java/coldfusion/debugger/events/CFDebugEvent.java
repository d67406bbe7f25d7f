package coldfusion.debugger.events;

/**
 * Something the line debugger reports to a debug session.
 */
public class CFDebugEvent
{
}
