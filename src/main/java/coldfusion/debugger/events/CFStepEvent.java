package coldfusion.debugger.events;

/**
 * A thread stopped after a step.
 */
public class CFStepEvent extends CFDebugEvent
{
}
