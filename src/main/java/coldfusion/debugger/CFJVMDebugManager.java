package coldfusion.debugger;

import coldfusion.debug.LineDebuggerConfig;
import coldfusion.debugger.events.CFDebugEvent;
import coldfusion.debugger.events.CFStepEvent;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.TemplateRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The line debugger over the templates TemplateRunner runs. A debug session, named by the IDE's
 * session id, holds breakpoints, watch variables, a scope filter and a break-on-exception flag. A
 * request thread that reaches a breakpoint, a failing line while breaking on exceptions, or the
 * end of a step stops there, and an event is queued for the session; it stays stopped until the
 * IDE continues or steps it.
 */
public class CFJVMDebugManager
{
    private static final CFJVMDebugManager instance = new CFJVMDebugManager();

    /**
     * Created the first time any method names a session id, and never removed.
     */
    private static class Session
    {
        final Set<String> breakpoints = new HashSet<String>();
        String[] watch = new String[0];
        String scopeFilter = "";
        boolean breakOnException;
        final List<CFDebugEvent> events = new ArrayList<CFDebugEvent>();
    }

    /**
     * A thread parked in stopHere. ctx, file and line let the IDE read and assign variables at
     * that line; resumed releases it.
     */
    private static class Stop
    {
        FusionContext ctx;
        File file;
        String path;
        int line;
        boolean resumed;
    }

    /**
     * A pending step. depth is 1 into, 2 over, 3 out. file is the canonical path where it began.
     * events is non-null only for a waiting step call, which gets the STEP event itself instead of
     * the session's queue; done wakes that caller.
     */
    private static class Step
    {
        String sessionId;
        int depth;
        String file;
        ArrayList events;
        boolean done;
    }

    /**
     * Every map and flag is guarded by this object's monitor; each public method is synchronized.
     * stopped and steps are keyed by thread name.
     */
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final Map<String, Stop> stopped = new HashMap<String, Stop>();
    private final Map<String, Step> steps = new HashMap<String, Step>();
    /**
     * Global flag, checked alongside each session's own flag.
     */
    private boolean breakOnException;

    public static CFJVMDebugManager getInstance()
    {
        return instance;
    }

    private Session session(String sessionId)
    {
        // Any id, even an unknown one, creates a session, and from then on beforeLine checks every
        // line.
        return sessions.computeIfAbsent(sessionId, id -> new Session());
    }

    /**
     * A FILE that is not an existing file is taken relative to the web root.
     */
    private static String canonical(String file) throws IOException
    {
        File f = new File(file);
        // Example: "/index.cfm" that is not a file here becomes the web root's index.cfm. Paths
        // must be canonical to match the keys built in beforeLine.
        if (!f.isFile())
            f = new File(LineDebuggerConfig.getInstance().getCtxRoot().getRealPath("/"), file);
        return f.getCanonicalPath();
    }

    private Stop stopped(String threadName)
    {
        Stop stop = stopped.get(threadName);
        if (stop == null)
            throw new ApplicationException("The thread " + threadName + " is not stopped in the debugger.");
        return stop;
    }

    /**
     * Called by the runtime before each line: stops the thread at a breakpoint or at the end of its
     * step.
     */
    public synchronized void beforeLine(FusionContext ctx, File template, int line) throws Exception
    {
        // Without sessions no line can stop, so the lookups below are skipped.
        if (sessions.isEmpty())
            return;
        String thread = Thread.currentThread().getName();
        String file = template.getCanonicalPath();
        Step step = steps.get(thread);
        // Into stops at the next line; over only back in the starting template; out only in
        // another one. Example: stepping over an include of b.cfm from a.cfm runs through b.cfm
        // and stops at the next a.cfm line.
        if (step != null && (step.depth == 1 || (step.depth == 2 && step.file.equals(file))
                || (step.depth == 3 && !step.file.equals(file)))) {
            // Removed before stopping, so lines after the thread resumes don't match this step
            // again.
            steps.remove(thread);
            CFDebugEvent event = new CFStepEvent(thread, file, line);
            if (step.events != null) {
                step.events.add(event);
                step.done = true;
            } else {
                session(step.sessionId).events.add(event);
            }
            stopHere(ctx, template, file, line);
            return;
        }
        // Only the first session in map order holding the breakpoint gets the event.
        for (Session s : sessions.values()) {
            // Same "canonical path:line" key that setBreakPoint stores.
            if (s.breakpoints.contains(file + ":" + line)) {
                s.events.add(new CFDebugEvent("BREAKPOINT", thread, file, line));
                stopHere(ctx, template, file, line);
                return;
            }
        }
    }

    /**
     * Called by the runtime when a line throws: stops the thread there when a session, or the
     * global flag, breaks on exceptions.
     */
    public synchronized void onException(FusionContext ctx, File template, int line, Throwable t) throws Exception
    {
        boolean stop = false;
        String file = template.getCanonicalPath();
        // Each breaking session gets its own EXCEPTION event, but the thread stops only once.
        for (Session s : sessions.values()) {
            if (breakOnException || s.breakOnException) {
                s.events.add(new CFDebugEvent("EXCEPTION", Thread.currentThread().getName(), file, line));
                stop = true;
            }
        }
        if (stop)
            stopHere(ctx, template, file, line);
    }

    /**
     * Called when the current thread's request ends: a step still waiting for its stop ends empty.
     */
    public synchronized void requestEnded()
    {
        // Wakes a waiting step call whose request finished before any line matched; its event list
        // stays empty.
        Step step = steps.remove(Thread.currentThread().getName());
        if (step != null) {
            step.done = true;
            notifyAll();
        }
    }

    /**
     * Blocks the request thread; wait releases the monitor so the IDE's calls can run meanwhile.
     * notifyAll wakes a step call waiting for this stop.
     */
    private void stopHere(FusionContext ctx, File template, String path, int line) throws InterruptedException
    {
        Stop stop = new Stop();
        stop.ctx = ctx;
        stop.file = template;
        stop.path = path;
        stop.line = line;
        String thread = Thread.currentThread().getName();
        stopped.put(thread, stop);
        notifyAll();
        try {
            while (!stop.resumed)
                wait();
        } finally {
            // Removed even when the wait is interrupted; the InterruptedException goes back to the
            // runtime.
            stopped.remove(thread);
        }
    }

    public synchronized List<CFDebugEvent> takeEvents(String sessionId)
    {
        // Copied then cleared, so each event is handed out once.
        List<CFDebugEvent> events = new ArrayList<CFDebugEvent>(session(sessionId).events);
        session(sessionId).events.clear();
        return events;
    }

    public synchronized void setScopeFilter(String sessionId, String scopeNames)
    {
        // Null becomes empty, which allows every scope.
        session(sessionId).scopeFilter = scopeNames == null ? "" : scopeNames;
    }

    public synchronized void setBreakPoint(String sessionId, String file, int line) throws IOException
    {
        // canonical can throw IOException, and resolves against the web root when the file doesn't
        // exist as given.
        session(sessionId).breakpoints.add(canonical(file) + ":" + line);
    }

    public synchronized void removeBreakpoint(String sessionId, String file, int line) throws IOException
    {
        session(sessionId).breakpoints.remove(canonical(file) + ":" + line);
    }

    public synchronized void removeallBreakpoints(String sessionId)
    {
        session(sessionId).breakpoints.clear();
    }

    /**
     * Resumes the stopped thread until the next line run (depth 1, into), the next line in the same
     * template (2, over) or the next line in another template (3, out).
     */
    public synchronized void step(String threadName, String sessionId, int depth)
    {
        // The STEP event goes to the session's queue.
        startStep(threadName, sessionId, depth);
    }

    /**
     * Throws when the thread is not stopped; replaces any step already pending for it.
     */
    private Step startStep(String threadName, String sessionId, int depth)
    {
        Stop stop = stopped(threadName);
        Step step = new Step();
        step.sessionId = sessionId;
        step.depth = depth;
        step.file = stop.path;
        steps.put(threadName, step);
        stop.resumed = true;
        notifyAll();
        return step;
    }

    /**
     * Steps and returns the step's events once the thread stops again, or none when its request
     * ends first (or timeout milliseconds pass, when positive).
     */
    public synchronized ArrayList step(String threadName, String sessionId, int depth, boolean wait, long timeout)
            throws InterruptedException
    {
        Step step = startStep(threadName, sessionId, depth);
        // Set before wait releases the monitor, so the resumed thread always finds it.
        step.events = new ArrayList();
        // A timeout of 0 or less waits until done. Math.max(1, ...) keeps wait from getting 0,
        // which would mean wait forever.
        long until = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        while (wait && !step.done && System.currentTimeMillis() < until)
            wait(timeout > 0 ? Math.max(1, until - System.currentTimeMillis()) : 0);
        // Empty after a timeout or an ended request. With wait false this returns at once, and the
        // list may be filled later.
        return step.events;
    }

    public synchronized void resumeExecution(String sessionId, String threadName)
    {
        // Resumes with no step, so the thread stops again only at a breakpoint or exception.
        stopped(threadName).resumed = true;
        notifyAll();
    }

    public synchronized void setCFVariableValue(String sessionId, String threadName, String varName, String value)
    {
        Stop stop = stopped(threadName);
        // The assignment runs in the stopped request's context at its line.
        TemplateRunner.assign(stop.ctx, stop.file, stop.line, varName, value);
    }

    /**
     * Each scope the session's filter allows (all when it is empty) as a struct of its variables'
     * values, and WATCH with the watch variables' values.
     */
    public synchronized HashMap getCFVariables(String sessionId, String threadName)
    {
        Stop stop = stopped(threadName);
        Session s = session(sessionId);
        HashMap result = new HashMap();
        // Scopes in TemplateRunner.SCOPES order; a scope builtinScope gives null for is left out.
        for (String name : TemplateRunner.SCOPES) {
            if (!allowed(s.scopeFilter, name))
                continue;
            Map scope = TemplateRunner.builtinScope(stop.ctx, name);
            if (scope != null) {
                HashMap vars = new HashMap();
                for (Iterator i = scope.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    // Values flattened with String.valueOf, so nested values appear as their
                    // toString.
                    vars.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
                result.put(name, vars);
            }
        }
        HashMap watch = new HashMap();
        // A watch expression that fails shows its message as the value; repeated names collapse
        // into one entry.
        for (String var : s.watch)
            watch.putAll(getSingleCFVariable(sessionId, threadName, var));
        result.put("WATCH", watch);
        return result;
    }

    /**
     * Whether a scope filter (a comma list of scope names; empty allows all) allows the scope.
     */
    private static boolean allowed(String filter, String scope)
    {
        // Example: " url , Form" allows URL and FORM, ignoring case; a blank filter allows all.
        if (filter.trim().length() == 0)
            return true;
        for (String name : filter.split(",")) {
            if (name.trim().equalsIgnoreCase(scope))
                return true;
        }
        return false;
    }

    public synchronized HashMap getSingleCFVariable(String sessionId, String threadName, String varName)
    {
        Stop stop = stopped(threadName);
        HashMap result = new HashMap();
        Object value;
        try {
            value = String.valueOf(TemplateRunner.evaluate(stop.ctx, stop.file, stop.line, varName));
        } catch (ApplicationException e) {
            value = e.getMessage();
        }
        result.put(varName, value);
        return result;
    }

    public synchronized void setWatchVariables(String sessionId, String[] watchVars)
    {
        session(sessionId).watch = watchVars;
    }

    /**
     * The page output so far; with bodyOnly, only the part inside the page's body element when it
     * has one.
     */
    public synchronized String getCFOutput(String sessionId, String threadName, boolean bodyOnly)
    {
        String out = stopped(threadName).ctx.getOutput().toString();
        // Example: "<html><BODY x>hi</body>" gives "hi" with bodyOnly; without a closing tag the
        // output runs to its end.
        int body = out.toLowerCase().indexOf("<body");
        if (bodyOnly && body != -1) {
            int start = out.indexOf('>', body) + 1;
            int end = out.toLowerCase().indexOf("</body>", start);
            out = out.substring(start, end == -1 ? out.length() : end);
        }
        return out;
    }

    public synchronized void setBreakOnException(String sessionId, boolean doBreak)
    {
        session(sessionId).breakOnException = doBreak;
    }

    public synchronized void setBreakOnException(boolean doBreak)
    {
        breakOnException = doBreak;
    }
}
