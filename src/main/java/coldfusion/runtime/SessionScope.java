/*
 * Holds one user's session variables for an application in a transient table and stamps the access
 * time on each bind, unbind and resolve, so that expired() can compare idle time with a limit kept
 * in milliseconds but set and read in seconds. Custom writeObject and readObject stream the table
 * as a count followed by key/value pairs, and a value that cannot be written or read becomes a
 * SerializationProblem holding a message. readObject also rebuilds the lock. CSRF tokens are kept
 * in a lazily created map keyed by application name plus an optional form key. Subclasses supply
 * the session id, the cleanup and the J2EE flag.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackableRoot;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.security.SecurityUtils;
import coldfusion.util.FastHashtable;
import coldfusion.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class SessionScope extends AbstractScope implements LockableScope, Serializable, MemoryTrackableRoot, TimedScope {

    private static final long serialVersionUID = 1L;
    /**
     * Epoch milliseconds of the last touch, refreshed by bind, unbind, resolve and setLastAccess;
     * expired() and getTimeSinceLastAccess() measure idle time from it.
     */
    protected long mLastAccess;
    /**
     * Transient because writeObject streams the entries by hand, and readObject builds a new table
     * from them.
     */
    protected transient FastHashtable mTable;
    protected String mAppName;
    private boolean mIsNew = false;
    private boolean mIsIdFromUrl = false;
    /**
     * Stored in milliseconds, with a default of 1800000; the public getter and setter work in
     * seconds.
     */
    private long mMaxInactiveInterval;
    private long mStartTime = 0;
    /**
     * Java deserialization does not run this initializer, so readObject has to create a fresh lock
     * or the field would be null.
     */
    private transient RWLock sessionLock = new RWLock();

    private String clientIp;
    /**
     * Not transient, so defaultWriteObject writes the tokens along with the other fields.
     */
    private Map<String, String> csrfTokens;

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public RWLock getLock() {
        return sessionLock;
    }

    SessionScope() {
        mLastAccess = System.currentTimeMillis();
        mStartTime = mLastAccess;
        mTable = new FastHashtable();
        mMaxInactiveInterval = 1800000; // 30 minutes
        setScopeType(6);
    }
    SessionScope(String appName) {
        this();
        mAppName = appName;
    }

    public MemoryTracker getMemoryTracker() {
        MemoryTracker mt = null;
        MemoryTrackerProxy mtp = getMemoryTrackerProxy();
        if (mtp != null) {
            mt = mtp.getBuiltInMemoryTracker();
        }
        return mt;
    }

    public String getAppName() {
        return mAppName;
    }

    /**
     * The trackerSessionId is required to uniquely identify a session object
     * for tracking in memory tracker
     */
    private String trackerSessionId;
    public String getTrackerSessionId(){
        return trackerSessionId;
    }

    public void setTrackerSessionId(String id){
        trackerSessionId = id;
    }

    public abstract String getSessionId();

    protected void bind(String name, Object value) {
        mLastAccess = System.currentTimeMillis();
        mTable.put(name, value);
    }
    
    protected void unbind(String name) {
        mLastAccess = System.currentTimeMillis();
        mTable.remove(name);
    }

    protected Object resolve(String name) {
        mLastAccess = System.currentTimeMillis();
        return mTable.get(name);
    }
    
    /**
     * Reads without updating mLastAccess, so looking at a value does not extend the session's
     * life.
     */
    public Object getValueWIthoutChange(String name) {
         return mTable.get(name);
    }
    
    public Iterator getNames() {
        return mTable.keySet().iterator();
    }
    
    /**
     * The comparison is strict: with the default interval, an idle time of 1800000 ms is not
     * expired but 1800001 ms is.
     */
    public boolean expired() {
        if ((System.currentTimeMillis() - mLastAccess) > mMaxInactiveInterval)
            return true;
        else
            return false;
    }

    public long getElapsedTime() {
        return (System.currentTimeMillis() - mStartTime);
    }

    public long getTimeSinceLastAccess() {
        return (System.currentTimeMillis() - mLastAccess);
    }

    public long getMaxInactiveInterval() {
        // Integer division truncates, for example 1800000 ms becomes 1800 seconds and 1999 ms
        // becomes 1.
        return mMaxInactiveInterval/1000;
    }
    
    public void SetMaxInactiveInterval(long max) {
        // Converts seconds to milliseconds, for example 600 becomes 600000.
        mMaxInactiveInterval = max*1000;
    }
    
    public abstract void CleanUp();

    /**
     * Called when the session is explicitly invalidated.
     */
    public void cleanUpInvalidate() {
        CleanUp();
    }

    /**
     * Returns the struct copy produced by cloneAsStruct rather than another SessionScope.
     */
    public Object clone() throws CloneNotSupportedException {
        return this.cloneAsStruct();
    }

    public boolean isNew() {
        return mIsNew;
    }
    
    public void setIsNew(boolean status) {
        mIsNew = status;
    }
    
    public boolean isIdFromURL() {
         return mIsIdFromUrl;
    }
    
    public void setIsIdFromURL(boolean status) {
         mIsIdFromUrl = status;
    }

    public void setLastAccess(){
        mLastAccess = System.currentTimeMillis();
    }

    public abstract boolean IsJ2eeSession();

    /**
     * Reads back in the same order writeObject writes: the default fields, then an Integer count,
     * then that many name/value pairs.
     */
    private void readObject(java.io.ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        int n = (Integer) in.readObject();
        mTable = new FastHashtable(n*2);
        for(int i = 0; i < n; i++) {
            Object name = in.readObject();
            Object value = null;
            try {
                value = in.readObject();
            }
            catch(Exception e) {
                // A value that fails to read is stored as a placeholder under its name, and the
                // loop goes on with the next pair.
                value = new SerializationProblem(
                        RB.getString(SessionScope.class,"SessionScope.SerializationError",e.toString()));
            }
            mTable.put(name, value);
        }

        // Make new Lock.
        sessionLock = new RWLock();
    }

    static class SerializationProblem implements Serializable {
        private static final long serialVersionUID = 1L;

        private String mesg;
        SerializationProblem(String msg) {
            this.mesg = msg;
        }

        public String toString() {
            return mesg;
        }
    }

    private void writeObject(java.io.ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The count is boxed as an Integer because readObject reads it back with readObject and
        // casts it.
        out.writeObject(new Integer(mTable.size()));
        Enumeration keysEnum = mTable.keys();
        while(keysEnum.hasMoreElements()) {
            Object key = keysEnum.nextElement();
            out.writeObject(key);
            Object value = mTable.get(key);

            // A value that does not implement Serializable is replaced by a placeholder message,
            // so the key still appears after reading.
            if(value instanceof Serializable) {
                try {
                    // A trial write first, so a value that fails part way leaves nothing in out.
                    new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(value);
                    out.writeObject(value);
                }
                catch(Exception e) {
                    out.writeObject(new SerializationProblem(
                            RB.getString(SessionScope.class,"SessionScope.SerializationError",e.toString())));
                }
            }
            else {
                out.writeObject(new SerializationProblem(
                        RB.getString(SessionScope.class,"SessionScope.NotSerializable")));
            }
        }
    }

    public long getCreatedTime() {
        return mStartTime;
    }

    /* This method generates and stores CSRF token for a session.
     * It creates a separate sub-key for the csrfTokens map in application
     * and session scopes.
     * If a token already exists for the required sub-key
     * and "randomize" is not set, the token is returned.
     * Otherwise, a new token is generated, stored and returned.
     */

    public String generateCSRFToken(String key, boolean randomize) {
        // Created on first use; verifyCSRFToken returns false while the map is still null.
        if (null == csrfTokens) {
            csrfTokens = new HashMap<String, String>();
        }

        // get the form specific token key
        String mapKey = getMapKey(key);
        String token = csrfTokens.get(mapKey);

        // An existing token is reused unless randomize is set; a new one is the MD5.stringify form
        // of fresh random bytes.
        if (randomize || null == token) {
            byte[] tokenBytes = SecurityUtils.generateRandom();
            token = MD5.stringify(tokenBytes);
        }

        csrfTokens.put(mapKey, token);

        return token;
    }

    public boolean verifyCSRFToken(String token, String key) {
        boolean tokenMatches = false;

        if (null != csrfTokens) {
            String storedToken = csrfTokens.get(getMapKey(key));
            // A null token, or no stored token for this key, always fails the check.
            if (null != token && null != storedToken && token.equals(storedToken)) {
                tokenMatches = true;
            }
        }

        return tokenMatches;
    }

    /**
     * For example, app "shop" with key "login" gives "shop_login", app "shop" with an empty key
     * gives "shop", and no app name with key "x" gives "__x".
     */
    private String getMapKey(String key) {
        String mapKey;

        if (null != mAppName && mAppName.length() > 0)
            mapKey = mAppName;
        else
            mapKey = "_";

        if (null != key && key.length() > 0) {
            mapKey = mapKey.concat("_").concat(key);
        }
        return mapKey;
    }

    protected void clearCSRFMap() {
        if( null != csrfTokens)
            csrfTokens.clear();

        // Nulling the map lets the next generateCSRFToken create a fresh one.
        csrfTokens = null;
    }
}
