package coldfusion.runtime;

import coldfusion.util.URLDecoder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.Cookie;

/**
 * The client variable storage. Client variables are kept in a cookie, CFCLIENT_ and the
 * application name in upper case, of name=value pairs (each part URL-encoded) joined by &amp;.
 * While requests use a client scope it is cached, so they share it.
 */
public class ClientScopeService extends ClientScopeServiceBase
{
    /**
     * Keys of client scopes whose storage is to be removed.
     */
    public static final List<ClientScopeKeyWrapper> removableClientScopeKeys = new LinkedList<ClientScopeKeyWrapper>();

    private final SecureRandom random = new SecureRandom();
    private final String defaultDSN;
    private final List<ClientScope> inUse = new ArrayList<ClientScope>();

    public ClientScopeService(String defaultDSN)
    {
        this.defaultDSN = defaultDSN;
    }

    public String GetDefaultDSN()
    {
        return defaultDSN;
    }

    /**
     * Cookie storage is the one client storage this server has.
     */
    public boolean IsValidDSN(String name)
    {
        // Any other name, a database name included, is not valid storage.
        return "cookie".equalsIgnoreCase(name);
    }

    /**
     * A new random token of eight decimal digits.
     */
    public String GetCFTOKEN()
    {
        // The bound gives 0 to 99999999, and padding keeps eight digits, e.g. 42 as "00000042".
        return String.format("%08d", random.nextInt(100000000));
    }

    public static String getCookieName(String appName)
    {
        // Upper case gives the same cookie name whatever the case of the application name.
        return "CFCLIENT_" + appName.toUpperCase();
    }

    /**
     * The client scope of the key: one in use is found by its key's current ids and application
     * name (ignoring case); otherwise it is read from the request's cookie, or started anew when
     * the client has none. Each call references the scope; ReleaseClientScope ends that.
     */
    public synchronized ClientScope GetClientScope(NeoPageContext pageContext, ClientScopeKey key, Properties settings)
    {
        // A cached scope is matched before the cookie is read, so concurrent requests of one
        // client share its variables.
        for (ClientScope scope : inUse) {
            ClientScopeKey k = scope.getKey();
            if (k.mCFID.equalsIgnoreCase(key.mCFID) && k.mCFToken.equalsIgnoreCase(key.mCFToken)
                    && k.mApplicationName.equalsIgnoreCase(key.mApplicationName)) {
                scope.referenced();
                return scope;
            }
        }
        Hashtable vars = null;
        Cookie[] cookies = ((javax.servlet.http.HttpServletRequest) pageContext.getRequest()).getCookies();
        for (int i = 0; cookies != null && i < cookies.length; i++) {
            if (cookies[i].getName().equals(getCookieName(key.mApplicationName))) {
                vars = new Hashtable();
                for (String pair : cookies[i].getValue().split("&")) {
                    int eq = pair.indexOf('=');
                    // Pairs with no "=" or with an empty name are skipped. With two matching
                    // cookies, the last one wins.
                    if (eq > 0)
                        vars.put(URLDecoder.decode(pair.substring(0, eq)), URLDecoder.decode(pair.substring(eq + 1)));
                }
            }
        }
        // Only a missing cookie makes a new client; an empty cookie gives an empty, existing
        // scope.
        boolean isNew = vars == null;
        if (isNew) {
            vars = new Hashtable();
            vars.put("cfid", key.mCFID);
            vars.put("cftoken", key.mCFToken);
            vars.put("hitcount", 0);
            vars.put("timecreated", new OleDateTime(new Date()));
            vars.put("lastvisit", new OleDateTime(new Date()));
        }
        ClientScope scope = new ClientScope(pageContext, key, vars, settings);
        scope.setIsNew(isNew);
        inUse.add(scope);
        // Each return path references the scope once, matching one ReleaseClientScope.
        scope.referenced();
        return scope;
    }

    /**
     * Ends one request's use of the scope; a scope no request uses is dropped from the cache.
     */
    public synchronized void ReleaseClientScope(ClientScope scope)
    {
        scope.dereferenced();
        // A scope is dropped from the cache once its count reaches zero.
        if (scope.getRefCount() <= 0)
            inUse.remove(scope);
    }
}
