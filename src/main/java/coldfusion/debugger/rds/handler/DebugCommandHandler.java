/*
 * Handles debugger RDS requests: handleRequest decodes the session id and a WDDX-encoded list of
 * command structs, then runs each command in order through executeCommand. Each command handler
 * removes its arguments from the struct by key and forwards them to the CFJVMDebugManager.
 * Handlers that return data add WDDX-encoded Vectors to the response metadata. The first failure
 * stops the remaining commands and becomes the response error.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.debugger.events.CFDebugEvent;
import coldfusion.debugger.events.CFStepEvent;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.WddxUtils;
import coldfusion.security.ESAPIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class DebugCommandHandler
{
  /**
   * These are passed as the depth argument to CFJVMDebugManager.step; the commands STEP_IN and
   * SYNC_STEP_IN map to STEP_INTO.
   */
  public static final int STEP_INTO = 1;
  public static final int STEP_OVER = 2;
  public static final int STEP_OUT = 3;

  /**
   * Metadata slot 1 holds the session id and slot 2 the WDDX text of a Vector of Maps. Any
   * Throwable, such as a ClassCastException from a malformed payload, ends the loop, so earlier
   * commands stay applied and later ones are skipped. The method returns 1 in every case, and
   * errors reach the client only through the response.
   */
  public static int handleRequest(RdsRequest req, RdsResponse resp, CFJVMDebugManager dbgMgr)
  {
    CFDebuggerLogger.log(req);

    String sessionId = req.getMetaString(1);
    String wddxString = req.getMetaString(2);
    try {
      Vector objs = (Vector)WddxUtils.readObject(wddxString);
      Iterator it=objs.iterator();
      while(it.hasNext()){
    	  Map commandStruct=(Map)it.next();
    	  executeCommand(sessionId, commandStruct, resp, dbgMgr);
      }
    }
    catch(Throwable e)
    {
      resp.setError(e);
    }
    CFDebuggerLogger.log(resp);
    return 1;
  }

  /**
   * Dispatches on COMMAND, and a missing COMMAND throws NullPointerException. The SYNC_ steps pass
   * STEP_INTO, STEP_OVER or STEP_OUT as the depth. Unknown commands are HTML-encoded into the
   * NoSuchMethodException message.
   */
  public static void executeCommand(String sessionId, Map commandStruct, RdsResponse resp, CFJVMDebugManager dbgMgr) throws Throwable
  {
    // Command names match exactly and case-sensitively.
    String commandType = (String)commandStruct.get("COMMAND");
    if (commandType.equals("SET_BREAKPOINT")){
    	setBreakPoint(sessionId, commandStruct, dbgMgr);
    }
    else if (commandType.equals("UNSET_BREAKPOINT"))
    {
      unsetBreakPoint(sessionId, commandStruct, dbgMgr);
    }
    else if (commandType.equals("STEP_OVER"))
    {
      stepOver(sessionId, commandStruct, dbgMgr);
    }
    else if (commandType.equals("STEP_IN"))
    {
      stepInto(sessionId, commandStruct, dbgMgr);
    }
    else if (commandType.equals("STEP_OUT"))
    {
      stepOut(sessionId, commandStruct, dbgMgr);
    }
    else if (commandType.equals("CONTINUE"))
    {
      continueExecution(sessionId, commandStruct, dbgMgr);
    }
    else if (commandType.equals("SET_SCOPE_FILTER"))
    {
      setScopeFilter(sessionId, commandStruct, dbgMgr);
    }
    else if (commandType.equals("SET_VARIABLE_VALUE"))
    {
      setCFVariableValue(sessionId, commandStruct, dbgMgr);
    }
    else if (commandType.equals("GET_CF_VARIABLES"))
    {
      getCFVariables(sessionId, commandStruct, dbgMgr, resp);
    }
    else if (commandType.equals("GET_SINGLE_CF_VARIABLE"))
    {
      getSingleCFVariable(sessionId, commandStruct, dbgMgr, resp);
    }
    else if (commandType.equals("SET_WATCH_VARIABLES"))
    {
      setWatchVariableNames(sessionId, commandStruct, dbgMgr);
    }
    else if (commandType.equals("UNSET_ALL_BREAKPOINTS"))
    {
      unsetAllBreakpoints(sessionId, dbgMgr);
    }
    else if (commandType.equals("GET_OUTPUT"))
    {
      getCFOutput(sessionId, commandStruct, dbgMgr, resp);
    }
    else if (commandType.equals("SYNC_STEP_OVER"))
    {
      syncStep(sessionId, commandStruct, dbgMgr, STEP_OVER, resp);
    }
    else if (commandType.equals("SYNC_STEP_IN"))
    {
      syncStep(sessionId, commandStruct, dbgMgr, STEP_INTO, resp);
    }
    else if (commandType.equals("SYNC_STEP_OUT"))
    {
      syncStep(sessionId, commandStruct, dbgMgr, STEP_OUT, resp);
    }
    else if (commandType.equals("GLOBAL_BREAK_ON_EXCEPTION"))
    {
      setGlobalBreakOnException(commandStruct, dbgMgr, resp);
    }
    else if (commandType.equals("SESSION_BREAK_ON_EXCEPTION"))
    {
      setSessionBreakOnException(sessionId, commandStruct, dbgMgr, resp);
    }
    else
    {
      throw new NoSuchMethodException((String)ESAPIUtils.encodeForHTML(commandType));
    }
  }

  private static void setScopeFilter(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
  {
    // FILTER is passed on as one string, or as null when the key is absent.
    String scopeNames = (String)commandStruct.remove("FILTER");
    dbgMgr.setScopeFilter(sessionId, scopeNames);
  }

  public static void setBreakPoint(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
    throws Throwable
  {
    String rdsFilePath = (String)commandStruct.remove("FILE");
    Double lineNum = (Double)commandStruct.remove("Y");

    dbgMgr.setBreakPoint(sessionId, rdsFilePath, lineNum.intValue());
  }

  /**
   * THREAD names the thread to step; stepInto and stepOut differ only in the step kind they pass.
   */
  public static void stepOver(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
    throws Throwable
  {
    String threadName = (String)commandStruct.remove("THREAD");
    dbgMgr.step(threadName, sessionId, STEP_OVER);
  }

  public static void stepInto(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
    throws Throwable
  {
    String threadName = (String)commandStruct.remove("THREAD");
    dbgMgr.step(threadName, sessionId, STEP_INTO);
  }

  public static void stepOut(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
    throws Throwable
  {
    String threadName = (String)commandStruct.remove("THREAD");
    dbgMgr.step(threadName, sessionId, STEP_OUT);
  }

  /**
   * Uses the five-argument step overload, which returns the debug events it produced. Only
   * CFStepEvent instances are wrapped and sent. If the list is null or holds no step events, no
   * metadata is added.
   */
  public static void syncStep(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr, int depth, RdsResponse resp)
    throws Throwable
  {
    String threadName = (String)commandStruct.remove("THREAD");
    ArrayList stepEvents = dbgMgr.step(threadName, sessionId, depth, true, 0L);

    if (stepEvents == null) {
      return;
    }

    Vector vec = new Vector();
    for (Iterator it = stepEvents.iterator(); it.hasNext(); ) {
      CFDebugEvent evt = (CFDebugEvent)it.next();
      if ((evt instanceof CFStepEvent)) {
        vec.add(DebugEventsHandler.wrapBasicEvent(evt));
      }
    }

    if (vec.size() == 0) {
      return;
    }

    String wddxString = WddxUtils.writeObject(vec);
    resp.addMetaData(wddxString);
  }

  private static void continueExecution(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
    throws Throwable
  {
    String threadName = (String)commandStruct.remove("THREAD");
    // resumeExecution takes the session id before the thread name, the reverse of step's order.
    dbgMgr.resumeExecution(sessionId, threadName);
  }

  private static void setCFVariableValue(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
    throws Throwable
  {
    String threadName = (String)commandStruct.remove("THREAD");
    String varName = (String)commandStruct.remove("VARIABLE_NAME");
    String value = (String)commandStruct.remove("VARIABLE_VALUE");
    // The new value is passed on as the raw string from the command.
    dbgMgr.setCFVariableValue(sessionId, threadName, varName, value);
  }

  private static void getCFVariables(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr, RdsResponse resp)
    throws Throwable
  {
    String threadName = (String)commandStruct.remove("THREAD");
    // The map is sent as a one-element Vector, the same reply shape used by GET_SINGLE_CF_VARIABLE
    // and GET_OUTPUT.
    HashMap cfVars = dbgMgr.getCFVariables(sessionId, threadName);

    Vector vec = new Vector();
    vec.add(cfVars);
    String wddxString = WddxUtils.writeObject(vec);
    resp.addMetaData(wddxString);
  }

  private static void getSingleCFVariable(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr, RdsResponse resp)
    throws Throwable
  {
    String threadName = (String)commandStruct.remove("THREAD");
    String varName = (String)commandStruct.remove("VARIABLE_NAME");
    HashMap cfVars = dbgMgr.getSingleCFVariable(sessionId, threadName, varName);

    Vector vec = new Vector();
    vec.add(cfVars);
    String wddxString = WddxUtils.writeObject(vec);
    resp.addMetaData(wddxString);
  }

  private static void setWatchVariableNames(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
    throws Throwable
  {
    // WATCH must decode to a Vector; a missing key throws NullPointerException at size.
    Vector watchVarsObj = (Vector)commandStruct.remove("WATCH");
    String[] watchVars = new String[watchVarsObj.size()];
    for (int i = 0; i < watchVarsObj.size(); i++) {
      // toString turns non-string entries into text, so a decoded number 3 arrives as Double and
      // becomes "3.0".
      watchVars[i] = watchVarsObj.get(i).toString();
    }
    // Clears every remaining key, not only WATCH.
    commandStruct.clear();
    dbgMgr.setWatchVariables(sessionId, watchVars);
  }

  private static void unsetBreakPoint(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr)
    throws Throwable
  {
    String rdsFilePath = (String)commandStruct.remove("FILE");
    Double lineNum = (Double)commandStruct.remove("Y");
    dbgMgr.removeBreakpoint(sessionId, rdsFilePath, lineNum.intValue());
  }

  private static void unsetAllBreakpoints(String sessionId, CFJVMDebugManager dbgMgr) throws Throwable
  {
    dbgMgr.removeallBreakpoints(sessionId);
  }

  private static void getCFOutput(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr, RdsResponse resp)
    throws Throwable
  {
    String threadName = (String)commandStruct.remove("THREAD");
    // BODY_ONLY is optional and defaults to false; a value that is present must be a Boolean, or
    // the cast throws.
    Object obj = commandStruct.remove("BODY_ONLY");
    boolean bodyOnly = false;
    if ((obj != null) && (((Boolean)obj).booleanValue())) {
      bodyOnly = true;
    }
    String cfOutput = dbgMgr.getCFOutput(sessionId, threadName, bodyOnly);

    Vector vec = new Vector();
    HashMap outputMap = new HashMap();
    // The output goes under the CF_OUTPUT key of the single map in the reply.
    outputMap.put("CF_OUTPUT", cfOutput);
    vec.add(outputMap);
    String wddxString = WddxUtils.writeObject(vec);
    resp.addMetaData(wddxString);
  }

  private static void setSessionBreakOnException(String sessionId, Map commandStruct, CFJVMDebugManager dbgMgr, RdsResponse resp)
    throws Throwable
  {
    // Parses the flag the same way as BODY_ONLY, but applies it to this session only; the global
    // variant below calls the overload without a session id.
    Object obj = commandStruct.remove("BREAK_ON_EXCEPTION");
    boolean doBreak = false;
    if ((obj != null) && (((Boolean)obj).booleanValue())) {
      doBreak = true;
    }
    dbgMgr.setBreakOnException(sessionId, doBreak);
  }

  private static void setGlobalBreakOnException(Map commandStruct, CFJVMDebugManager dbgMgr, RdsResponse resp)
    throws Throwable
  {
    Object obj = commandStruct.remove("BREAK_ON_EXCEPTION");
    boolean doBreak = false;
    if ((obj != null) && (((Boolean)obj).booleanValue())) {
      doBreak = true;
    }
    dbgMgr.setBreakOnException(doBreak);
  }
}
