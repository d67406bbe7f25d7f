package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.memory.SessionMemoryMonitor;
import coldfusion.security.SecurityUtils;
import coldfusion.server.SchedulerService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.RB;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpSession;

/**
 * This class maintains track of all SessionScope objects active in
 * Application.
 */
public class SessionTracker {
    private static final String CFTOKEN = "cftoken";
    private static final String CFID = "cfid";
    private static final String SESSIONID = "sessionid";
    private static final String URLTOKEN = "urltoken";
    private static final String EQUAL = "=";
    private static final String AMP = "&";
    private static final char UNDERSCORE = '_';
    private static SessionCleanUpAgent mSessionCleanUpAgent;
    private static SchedulerService mScheduler;
    /**
     * Delay in milliseconds between cleanup sweeps. Each sweep schedules the next one.
     */
    public static int mSweepInterval = 10000; // 10 seconds

    // session key (cfid_cftoken or session id) vs (application name vs SessionScope)
    private static Hashtable<String, Hashtable<String, Object>> mSessionPool;
    //The new holder for old-style session's so they can be tracked aside from cftoken/cfid
    private static Hashtable<String, Object> oldStyleSessionPool;
    static {
        mSessionPool = new Hashtable();
        oldStyleSessionPool = new Hashtable();
    }

    private static SessionMemoryMonitor mSessionMemoryMonitor; 

    // Static Initilizer
    static {
        mSessionCleanUpAgent = new SessionCleanUpAgent();
        mScheduler = ServiceFactory.getSchedulerService();
        mScheduler.schedule(mSessionCleanUpAgent,
                (System.currentTimeMillis() + mSweepInterval));  //kick off every 10 seconds

        mSessionMemoryMonitor =
            ServiceFactory.getMonitoringService().getMemoryMonitor().getSessionMemoryMonitor();
    }

    /**
     * Makes a key from cftoken and cfid.
     */
    private static final String getSessionKey(String cfid, String cftoken) {
        // For example, cfid 100 and cftoken 42 give "100_42".
        StringBuffer buffer = new StringBuffer();
        buffer.append(cfid);
        buffer.append(UNDERSCORE);
        buffer.append(cftoken);
        return buffer.toString();
    }

    /**
     * Makes key for session from application name cftoken and cfid.
     * It is same as shown in session memory monitor
     */
    protected static final String getSessionTrackerId(String appName, String cfid, String cftoken) {
        // For example, app "shop", cfid 100 and cftoken 42 give "shop_100_42".
        // getKeyPartFromTracker reverses this by stripping "shop_".
        StringBuffer buffer = new StringBuffer();
        buffer.append(appName);
        buffer.append(UNDERSCORE);
        buffer.append(cfid);
        buffer.append(UNDERSCORE);
        buffer.append(cftoken);

        return buffer.toString();
    }

    /**
      * Makes key for session from application name session id.
      * It is same as shown in session memory monitor
      */
    protected static final String getSessionTrackerId(String appName, String sessionid) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(appName);
        buffer.append(UNDERSCORE);
        buffer.append(sessionid);

        return buffer.toString();
    }

    /**
     * return a Session scope object for a given cftoken and cfid.
     */
    public static SessionScope getSession(String appName, String cfid, String cftoken) {
        String key      = getSessionKey(cfid, cftoken);
        SessionScope retval = getSessionScope(appName, key);
        if (retval != null) {
            retval.setIsNew(false);
        }
        return retval;
    }

    /**
     * Create new session attached with a given applicationName
     */
    public static SessionScope createSession(String appName, String cfid, String cftoken) {
        String trackerId = getSessionTrackerId(appName, cfid, cftoken);
        String key = getSessionKey(cfid, cftoken);
        SessionScope s = new MemorySessionScope(appName);
        s.setTrackerSessionId(trackerId);
        s.setIsNew(true);

        setSessionScope(appName, key, s);

        return s;
    }

    /**
     * return a SessionScope given HttpSession Object
     */
    public static SessionScope getSession(HttpSession session, String appName) {
        String key          = session.getId();
        String trackerId    = getSessionTrackerId(appName, key);
        // This pool lookup is kept only for an application name with no stub in the HTTP session.
        // Otherwise it is replaced below.
        SessionScope sScope = getSessionScope(appName, key);

        //Only check if it is a named j2ee session then do the following
        //j2ee session required stub
        if (appName.length() != 0) {
            J2eeSessionScopeStub scopeStub = (J2eeSessionScopeStub) session.getAttribute(appName);
            if (scopeStub != null) {
                sScope = scopeStub.getJ2eeSessionScope();
                ((J2eeSessionScope)sScope).setJ2eeSessionScopeStub(scopeStub);
                sScope.setTrackerSessionId(trackerId);
                ((J2eeSessionScope)sScope).setHttpServletSession(session); //this will init the session object
                setSessionScope(appName, key, sScope);
            }
        } else {
            // An unnamed application always gets a fresh scope wrapping the HttpSession, replacing
            // any pooled one.
            sScope = new NoNameJ2eeSessionScope(session);
            sScope.setTrackerSessionId(trackerId);
            setSessionScope(appName, key, sScope);
        }

        if (sScope != null) {
            sScope.setIsNew(false);
        }
        return sScope;
    }

    /**
     * Create SessionScope for a given HttpSession.
     */
    public static SessionScope createSession(HttpSession session, String appName) {
        SessionScope s = null;
        if (appName.length() != 0) {
            s = new J2eeSessionScope(session, appName);
        }
        else {
            s = new NoNameJ2eeSessionScope(session);
        }
        s.setIsNew(true);
        String key          = session.getId();
        String trackerId    = getSessionTrackerId(appName, session.getId());
        s.setTrackerSessionId(trackerId);
        setSessionScope(appName, key, s);
        return s;
    }

    /**
     * return a Session scope object for a given sessionid.
     */
    public static SessionScope getSession(String appName, String sessionid) {
        SessionScope retval = getSessionScope(appName, sessionid);
        if (retval != null) {
            retval.setIsNew(false);
        }
        return retval;
    }

    /**
     * Create new session attached with a given applicationName
     */
    public static SessionScope createSession(String appName, String sessionid) {
        String trackerId    = getSessionTrackerId(appName, sessionid);
        SessionScope s      = new EventSessionScope(appName);
        s.setIsNew(true);
        ((EventSessionScope) s).setSessionId(sessionid); //required because sessionid is the key in EventSessionScope

        s.setTrackerSessionId(trackerId);
        setSessionScope(appName, sessionid, s);

        return s;
    }

    /**
     * @param appName
     * @return Set of sessions of a particular app
     */
    public static AppSessionCollection getSessionCollection(String appName) {
        return new AppSessionCollection(appName, getMSessionPool());
    }


    /*
     * Remove old and expired session from mSessionPool
     * RE-schedule itself again
     */
    private static void cleanUp() {
        // End events are collected here and fired only after the sweep and rescheduling, so
        // handlers run outside the pool lock.
        ArrayList endEvents = new ArrayList(); //list of invokers ,session nd scope objects for all expired events only
        try {
            // The keys are snapshotted so that concurrent changes to the pool do not disturb
            // iteration.
            Object[] sessionKeys = mSessionPool.keySet().toArray();   //for instance cftoken
            for (int i=0;i<sessionKeys.length;i++) {
                String sessionKey = (String) sessionKeys[i];
                // Null if another thread removed the key after the snapshot; the sweep goes on
                // with the next key.
                Hashtable<String, Object> appSessions = mSessionPool.get(sessionKey);
                if (appSessions == null)
                    continue;
                //If have no sessions for this key, then it should be removed
                synchronized(mSessionPool){
                    if(appSessions.isEmpty()){
                        mSessionPool.remove(sessionKey);
                        continue;
                    }
                }
                Object[] keys = appSessions.keySet().toArray(); //for an instance applicationName
                for (int j=0;j<keys.length;j++) {
                    String key = (String) keys[j];
                    try {
                        SessionScope s = (SessionScope) appSessions.get(key);
                        if ((s != null) && s.expired()) {
                            // An unnamed J2EE session belongs to the application registered under
                            // the empty name.
                            String appName = s instanceof NoNameJ2eeSessionScope ? "" : s.getAppName();
                            String trackerId = s.getTrackerSessionId();
                            Scope scope = ApplicationScopeTracker.getApplicationScope(appName);
                            AppEventInvoker invoker = null;
                            if (scope != null && scope instanceof ApplicationScope) {
                                invoker = ((ApplicationScope)scope).getEventInvoker();
                            }
                            //The session may be touched meanwhile, so check again under the lock
                            synchronized(mSessionPool){
                                if(s.expired()){ //double-checked synch
                                    try {
                                        s.CleanUp();    
                                    }    finally {
                                            s = (SessionScope) appSessions.remove(key);
                                            oldStyleSessionPool.remove(trackerId); //the new holder cleanup too
                                    }
                                    if(s!= null && invoker != null)
                                        endEvents.add(new EndEventArgs(s,invoker, scope));
                                }
                                else{
                                    s = null;
                                }

                            }
                            // Every session removed here is reported, even one touched since.
                            if (s!= null) {
                                mSessionMemoryMonitor.onSessionExpired(trackerId);
                            }
                        }
                    }
                    catch (Exception ex) {

                    }
                }
            }
        }
        finally {
            mScheduler.schedule(mSessionCleanUpAgent,
                    (System.currentTimeMillis() + mSweepInterval));
        }
        Iterator i = endEvents.iterator();
        while(i.hasNext()){
            EndEventArgs eArgs = (EndEventArgs)i.next();
            invokeOnSessionEnd( eArgs);
        }
    }


    private static void invokeOnSessionEnd(EndEventArgs eArgs){
        try{
            // If onSessionEnd fails, onError is tried. The outer catch swallows even a failing
            // onError, so one handler cannot stop the others.
            try{
                eArgs.invoker.onSessionEnd((new Object[] {eArgs.sessionScope, eArgs.appScope}));
            }
            catch (EventHandlerException ex) {   //last resort try call onError of invoker
                eArgs.invoker.onError((new Object[] {ex, ex.name}));
            }
            catch(Throwable te){
                eArgs.invoker.onError(new Object[] {te});
            }
        }catch(Throwable tex){
        }
    }


    /*
     * Invalidates the session of the current request and fires its end event.
     */
    public static void sessionInvalidate() {
        // No session, or a non-session scope, is logged and rejected with
        // SessionManipulationException.
        Scope s = (Scope)FusionContext.getCurrent().hiddenScope.get("SESSION");
        if ((s == null) || ((s != null) && !(s instanceof SessionScope))) {
            CFLogs.APPLICATION_LOG.warn(
                    RB.getString(SessionTracker.class,"NoSession"));
            throw new SecurityUtils.SessionManipulationException();
        }
        SessionScope session = (SessionScope)s;
        if (session != null) {
            String appName = session.getAppName();
            String trackerIdKey = session.getTrackerSessionId(); //full format
            // The tracker id is appName_key. Stripping the prefix recovers the pool key.
            String key = getKeyPartFromTracker(appName, trackerIdKey);
            cleanUpInvalidate(appName, key, session);

            //fire end event, exception might come if the handler is absent, must not break invalidation
            Scope appScope = ApplicationScopeTracker.getApplicationScope(appName);
            AppEventInvoker invoker = null;
            if (appScope != null && appScope instanceof ApplicationScope) {
                invoker = ((ApplicationScope)appScope).getEventInvoker();
            }
            if(session!= null && invoker != null)
                invokeOnSessionEnd(new EndEventArgs(session,invoker, appScope));

            // The variables are cleared only after the end handler has run, so the handler still
            // sees them.
            session.mTable.clear();
        }
    }


    protected static void cleanUp(String appName, String cfid, String cftoken) {
        cleanUpInternal(appName, getSessionKey(cfid, cftoken));
    }

    protected static void cleanUp(HttpSession httpSession, String appName) {
        cleanUpInternal(appName, httpSession.getId());
    }

    protected static void cleanUp(String appName, String sessionId) {
        cleanUpInternal(appName, sessionId);
    }

    /*
     * way to remove expired session taking into account application specific
     * (which is included in the key here)
     */
    private static void cleanUpInvalidate(String appName, String key, SessionScope session) {
        String trackerId = session.getTrackerSessionId();
        session.cleanUpInvalidate();
        Hashtable<String, Object> sessions = mSessionPool.get(key);
        if (sessions != null) {
            synchronized(sessions){
                sessions.remove(appName);
                oldStyleSessionPool.remove(trackerId); //cleanup the pair,the oldStyleSessionPool holder too
            }
            if(sessions.isEmpty()){
                synchronized(mSessionPool){
                    mSessionPool.remove(key);
                }
            }
        }
        mSessionMemoryMonitor.onSessionExpired(trackerId);
    }

    /*
     * way to remove expired session taking into account application specific
     * (which is included in the key here)
     */
    private static void cleanUpInternal(String appName, String key) {
        SessionScope session;
        Hashtable<String, Object> keySessions = mSessionPool.get(key);
        if (keySessions != null) {
            session = (SessionScope) keySessions.get(appName);
            if (session != null) {
                String trackerId = session.getTrackerSessionId();
                session.CleanUp();
                mSessionMemoryMonitor.onSessionExpired(trackerId);
            }

            // The map is locked so that the remove from both pools happens as one step with
            // respect to other users of this map.
            synchronized (keySessions) {
                //handle the old style session removal in the holder
                keySessions.remove(appName);
                oldStyleSessionPool.remove(getSessionTrackerId(appName, key));
            }
            // An empty key map is dropped so the sweep does not have to visit it.
            if (keySessions.isEmpty()) {
                synchronized (mSessionPool) {
                   mSessionPool.remove(key);
                }
            }
        }
    }

    /**
     * return a Enumeration of all active session keys.
     */
    public static Enumeration getSessionKeys() {
        // These are tracker ids (appName_key), not raw cfid/cftoken keys.
        return getMSessionPool().keys();
    }

    /**
     * return the active session object for a given tracker key
     */
    public static SessionScope getSession(String sKey) {
        return (SessionScope) getMSessionPool().get(sKey);
    }

    /**
     * return the number of active session objects
     */
    public static int getSessionCount() {
        return getMSessionPool().size();
    }

    /**
     * This class is called every 10 seconds and it calls cleanup method.
     */
    static final class SessionCleanUpAgent implements Runnable {
        public SessionCleanUpAgent() {
        }

        public void run() {
            cleanUp();
        }
    }

    // Holds what is needed to fire the end event of a removed session
    static class EndEventArgs{
        SessionScope sessionScope;
        AppEventInvoker invoker;
        Scope appScope;

        EndEventArgs(SessionScope s, AppEventInvoker i, Scope p){
            sessionScope = s;
            invoker = i;
            appScope = p;
        }
    }

    /**
     * @return the sessions keyed by tracker id
     */
    public static Hashtable<String, Object> getMSessionPool() {
        return oldStyleSessionPool;
    }

    /**
     * Stores the session under its key and application name, locking mSessionPool
     * @param appName
     * @param key
     * @param s
     */
    private static void setSessionScope(String appName, String key, SessionScope s) {
        // Under the lock, two threads creating the first session for one key share one map.
        synchronized (mSessionPool) {
            Hashtable<String, Object> keySessions = mSessionPool.get(key);
            if (keySessions == null) {
                keySessions = new Hashtable<String, Object>();
            }
            keySessions.put(appName, s);
            mSessionPool.put(key, keySessions);
        }
        oldStyleSessionPool.put(getSessionTrackerId(appName, key), s);  //additional entry keyed by tracker id
    }

    private static SessionScope getSessionScope(String appName, String key) {
        Hashtable<String, Object> keySessions = mSessionPool.get(key);
        if (keySessions != null) {
            return (SessionScope) keySessions.get(appName);
        }

        return null;
    }

    private static String getKeyPartFromTracker(String appName, String trackerId){
        // Assumes the tracker id begins with appName followed by "_". Otherwise substring returns
        // the wrong part or throws.
        String prefix   = appName + UNDERSCORE;
        return trackerId.substring(prefix.length());
    }

    protected static final boolean sessionExists(String cfid, String cftoken) {
        boolean sessionExists   = false;
        String sessionKey       = getSessionKey(cfid, cftoken);

        // True if any application has a session for this cfid/cftoken, not only the current one.
        if (mSessionPool.containsKey(sessionKey))
            sessionExists = true;

        return sessionExists;
    }
}
