package coldfusion.debugger.events;

/**
 * A thread stopped after a step.
 */
public class CFStepEvent extends CFDebugEvent
{
    public CFStepEvent(String threadName, String file, int line)
    {
        // Queued for the session, or handed straight to a waiting step call.
        super("STEP", threadName, file, line);
    }
}
