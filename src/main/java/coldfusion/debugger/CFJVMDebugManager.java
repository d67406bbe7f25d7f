package coldfusion.debugger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The line debugger over the templates the server runs.
 */
public class CFJVMDebugManager
{
    public void setScopeFilter(String sessionId, String scopeNames)
    {
        throw new UnsupportedOperationException();
    }

    public void setBreakPoint(String sessionId, String file, int line)
    {
        throw new UnsupportedOperationException();
    }

    public void removeBreakpoint(String sessionId, String file, int line)
    {
        throw new UnsupportedOperationException();
    }

    public void removeallBreakpoints(String sessionId)
    {
        throw new UnsupportedOperationException();
    }

    public void step(String threadName, String sessionId, int depth)
    {
        throw new UnsupportedOperationException();
    }

    public ArrayList step(String threadName, String sessionId, int depth, boolean wait, long timeout)
    {
        throw new UnsupportedOperationException();
    }

    public void resumeExecution(String sessionId, String threadName)
    {
        throw new UnsupportedOperationException();
    }

    public void setCFVariableValue(String sessionId, String threadName, String varName, String value)
    {
        throw new UnsupportedOperationException();
    }

    public HashMap getCFVariables(String sessionId, String threadName)
    {
        throw new UnsupportedOperationException();
    }

    public HashMap getSingleCFVariable(String sessionId, String threadName, String varName)
    {
        throw new UnsupportedOperationException();
    }

    public void setWatchVariables(String sessionId, String[] watchVars)
    {
        throw new UnsupportedOperationException();
    }

    public String getCFOutput(String sessionId, String threadName, boolean bodyOnly)
    {
        throw new UnsupportedOperationException();
    }

    public void setBreakOnException(String sessionId, boolean doBreak)
    {
        throw new UnsupportedOperationException();
    }

    public void setBreakOnException(boolean doBreak)
    {
        throw new UnsupportedOperationException();
    }
}
