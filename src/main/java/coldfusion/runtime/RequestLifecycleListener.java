package coldfusion.runtime;

import coldfusion.debugger.CFJVMDebugManager;

/**
 * Told when a request ends.
 */
public class RequestLifecycleListener
{
    /**
     * Clears the ended request's state on this thread: its clock and any debugger step.
     */
    public static void onRequestEnd(int type, Object data)
    {
        // RequestMonitor's clock is per thread, so this must run on the request's own thread.
        RequestMonitor.endRequest();
        CFJVMDebugManager.getInstance().requestEnded();
    }
}
