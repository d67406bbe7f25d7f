package coldfusion.runtime;

import coldfusion.eventgateway.EventContext;
import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.lang.ApplicationTag;
import coldfusion.tagext.lang.InvalidClientStorageException;
import coldfusion.tagext.net.CookieTag;
import coldfusion.util.IPAddressUtils;
import coldfusion.util.URLDecoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

public class AppHelper {

    /**
     * The runtime service.
     */
    private static RuntimeService runtime = ServiceFactory.getRuntimeService();

    /**
     * The name used to obtain the clients session token from the COOKIE scope.
     */
    public static final String CFTOKEN = "CFTOKEN";

    /**
     * The name used to obtain the clients session ID from the COOKIE scope.
     */
    public static final String CFID = "CFID";

    private static ClientScopeService service = ServiceFactory.getClientScopeService();
    private static NoOperScope NoOperAppScope = new NoOperScope("application");
    private static NoOperScope NoOperSessionScope = new NoOperScope("session");
    private static NoOperScope NoOperClientScope = new NoOperClientScope("client");

    /**
     * A mapping of application settings fetched from the "Application" tag.
     */
    private Map m_Settings;

    /**
     * The "CFID" of the current client.
     */
    private String m_cfid;

    /**
     * The "CFTOKEN" of the current client.
     */
    private String m_cftoken;

    /**
     * The old "CFID" of the currently running client. This holds a value if
     * the passed "CFID" did not belong to an existing session.
     */
    private String old_cfid;

    /**
     * The old "CFTOKEN" of the currently running client. This holds a
     * value if the passed "CFTOKEN" did not belong to an existing session.
     */
    private String old_cftoken;

    /**
     * If true, then the clients id (either session or client scope) was passed
     * in the HTTP request data, as opposed to being gernated for the client by
     * ColdFusion. If the id was passed in a cookie, then this does not get set.
     * If the client has an existing client id and it isn't stored
     * in the cookie data, then it must be passed to ColdFusion via the URL.
     * IN this case, the id must be propogated to the next page, as there will
     * be no cookie data.
     */
    private boolean m_IsClientIdFromUrl = false;

    /**
     * If true, then the clients id (either session or client scope) was passed
     * in a form post.
     */
    private boolean m_IsClientIdFromForm = false;

    /**
     * A reference to the page context that is currently being used by the current
     * page. This is stored here so that it doesn't have to be passed around
     * between the helper methods.
     */
    private PageContext m_PageContext;

    /******************************************************************************
     * Members specific to application scope:
     *****************************************************************************/
    /**
     * Specifies the maximum amount of time that variables in an
     * applications's application scope will last. This can also be interpreted
     * as the maximum amount of time in between application requests before
     * the variable go out of scope even though it wasn't explicitely
     * deleted.
     */
    private int m_ApplicationTimeOut;

    /**
     * If true, then application timeout was explicitly set in the tag.
     */
    private boolean m_ApplicationTimeOutSet;

    /**
     * This is the name of the application currently in use. This is set using the
     * "Application" tag.
     */
    private String m_ApplicationName;

    /******************************************************************************
     * Members specific to client scope:
     *****************************************************************************/

    /**
     * Helps the developer enable/disable client variables.
     * <p/>
     * If = YES the client variables are active.
     * If = NO the client variables are inactive (default)
     */
    private boolean m_ClientManagement;

    /**
     * State here the name of the datasource that the client information will be
     * stored in.
     */
    private String m_ClientStorage;

    /**
     * Controls the use of client cookies.
     * <p/>
     * The unique client ID (CFID) and client token (CFTOKEN), which
     * identify a client and serve as references to client variables, are stored
     * in cookies on the client machine. CF_SETCLIENTCOOKIES enables or disables
     * the cookies.
     *
     * <p/>
     * If = YES the CFID and CFTOKEN cookies are automatically set
     * on the client machine upon client login (default).
     * Otherwise, the cookies are not set automatically.
     */
    private boolean m_SetClientCookies;

    /******************************************************************************
     * Members specific to session scope:
     *****************************************************************************/
    /**
     * Helps the developer enable/disable session variables.
     * <p/>
     * If = YES the session variables
     * are active.
     * If = NO the session variables are inactive (default).
     */
    private boolean m_SessionManagement;

    /**
     * Specifies the maximum amount of time that variables in an
     * applications's session scope will last. This can also be interpreted
     * as the maximum amount of time in between session requests before
     * the variable go out of scope even though it wasn't explicitely
     * deleted.
     */
    private int m_SessionTimeout;

    /**
     * If true, then session timeout was explicitly set in the tag.
     */
    private boolean m_SessionTimeoutSet;

    /**
     * This flag controls wheter or not the cookies are created such that they
     * are domain specific, an therefore shareable in a server cluster.
     */
    private boolean m_SetDomainCookies;

    /**
     * This setting is used by onLogin to determine where credentials should be
     * stored for application authentication
     */
    private String m_LoginStorage;

    /**
     * A list that indicates which scopes should be filtered for cross site scripterrors.
     */
    private List m_ScriptProtect;


    /**
     * The returned handle to the session scope
     */
    private SessionScope m_SessionScope = null;

    /**
     * The returned handle to the application scope
     */
    private ApplicationScope m_ApplicationScope = null;

    /**
     * The returned handle to the client scope
     */
    private ClientScope m_ClientScope = null;

    private String m_Jsessionid;

    /**
     * The returned secure json setting 
     */
    private boolean m_isSecureJSON;
    
    /**
     * The prefix of the secure JSON feature
     */
    private String  m_secureJSONPrefix;
    
    /**
     * The returned server side form validation setting 
     */
    private boolean m_serverSideFormValidation;   
    
    private FusionContext fContext = null;

    /**
     * The Application tag controls how session, application, and client variables are stored on the server.
     * It also controls default application and client variable settings
     */

    public static final String APP_NAME_NAME = "name";
    public static final String APP_TIMEOUT_NAME = "applicationtimeout";
    public static final String SESSION_MGMT_NAME = "sessionmanagement";
    public static final String SESSION_TIMEOUT_NAME = "sessiontimeout";
    public static final String DOMAIN_COOKIES_NAME = "setdomaincookies";
    public static final String CLIENT_MGMT_NAME = "clientmanagement";
    public static final String CLIENT_STORAGE_NAME = "clientstorage";
    public static final String CLIENT_COOKIES_NAME = "setclientcookies";
    public static final String LOGIN_STORAGE_NAME = "loginstorage";
    public static final String SCRIPT_PROTECT_NAME = "scriptprotect";
    public static final String SECURE_JSON_NAME = "securejson";
    public static final String SECURE_JSON_PREFIX_NAME = "securejsonprefix";
    
    public static final boolean DefaultSessionMgmt = false;
    public static final boolean DefaultDomainCookies = false;
    public static final boolean DefaultClientMgmt = false;
    public static final boolean DefaultClientCookies = true;
    public static final String DefaultLoginStorage = "cookie";

    private static final String SESSIONFIXATION = "coldfusion.session.protectfixation";

    private static final String ALLOWAPPDATAINSERVCONTEXT = "coldfusion.allowappdatainservletcontext";

    public static boolean protectSessionFixation = true;

    public static boolean allowAppDataInServContext = false;

    static {
        String protectSession = System.getProperty(SESSIONFIXATION);
        if (protectSession != null && protectSession.length() > 0) {
            protectSessionFixation = Boolean.parseBoolean(protectSession);
        }

        String allowAppScope = System.getProperty(ALLOWAPPDATAINSERVCONTEXT);
        if (allowAppScope != null && allowAppScope.length() > 0) {
            allowAppDataInServContext = Boolean.parseBoolean(allowAppScope);
        }
    }

    public AppHelper(PageContext pageContext, Map settings, FusionContext fContext) {
        m_PageContext = pageContext;
        m_Settings = settings;
        this.fContext = fContext;
        setApplicationDefaults();
    }

    /**
     * A valid CFID must be non-empty and contain only digit characters. A valid
     * CFTOKEN must be non-empty and contain only "-" or Java identifier
     * characters. Note: isJavaIdentifierPart is used for effeciency reasons,
     * thus the token can actually contain '$' or other valid Java id characters.
     *
     * @param CFID CFID to be checked
     * @param CFTOKEN CFTOKEN to be checked
     * @return returns TRUE, iff the CFID and CFTOKEN are valid
     */
    private boolean validateIDs(String CFID, String CFTOKEN) {

        // Empty ids fail at once; no storage lookup is made. A null id would throw here, so
        // callers check both for null before calling.
        if ((CFID.length() == 0) || (CFTOKEN.length() == 0)) {
            return false;
        } else {
            char c;
            int i;

            /* check the CFID */
            for (i = 0; i < CFID.length(); i++) {
                c = CFID.charAt(i);
                if (!Character.isDigit(c)) {
                    return false;
                }
            }
            /* check the token */
            for (i = 0; i < CFTOKEN.length(); i++) {
                c = CFTOKEN.charAt(i);

                // '-' needs its own test because isJavaIdentifierPart rejects it. Letters, digits,
                // '_' and '$' pass.
                if ((c != '-') &&
                        !Character.isJavaIdentifierPart(c)) {
                    return false;
                }
            }
            return true;
        }
    }

    /***********************************************************************************
     * Determine the domain of the requesting machine.
     * @return A string containing the domain name of the machine. If the server name
     *         is an IP then no domain name is returncd and null is returned.
     **********************************************************************************/
    private String getDomain() {
        String serverName =
                m_PageContext.getRequest().getServerName();
        // A cookie domain cannot be derived from a literal IP, so none is returned.
        if (IPAddressUtils.validateIPAdress(serverName)) {
            return null;
        }
        int startPos = serverName.indexOf('.');
        int lastPos = serverName.lastIndexOf('.');
        String domainname = null;
        /* If there is a '.' in the server name then */
        if (startPos != -1) {
            if ((startPos != lastPos) && (lastPos != (serverName.length() - 1))) {
                domainname = serverName.substring(startPos, serverName.length());
            }
        }
        return domainname;
    }

    /**
     * Retrieves the client id from the form, URL or cookie data, or generates
     * a new one. This method sets the class variables cfid and token.
     */
    private void getClientIDs() {
        //get the cookie & url objects from the page context
        FormScope fs = fContext.getFormScope();
        HttpServletRequest request = (HttpServletRequest) m_PageContext.getRequest();
        // The URL scope comes from the hidden scope table, so it may be null. The URL lookup below
        // is then skipped.
        UrlScope us = (UrlScope)fContext.hiddenScope.get("URL");
        if (fs != null) {
            m_cfid = (String) fs.get("CFID");
            m_cftoken = (String) fs.get("CFTOKEN");
            // Ignore case lookups are expensive, so try simple gets first
            if (m_cfid == null || m_cftoken == null) {
                m_cfid = (String) fs.get("cfid");
                m_cftoken = (String) fs.get("cftoken");
            }
        }

        // Check if the client id was from the form data.
        m_IsClientIdFromForm = (m_cfid != null) && (m_cftoken != null);

        // Try to get CFID & CFTOKEN from url if not available in form
        if (m_cfid == null && m_cftoken == null && us != null) {
            // Try to get CFID and CFTOKEN from URL scope
            m_cfid = (String) us.get("CFID");
            m_cftoken = (String) us.get("CFTOKEN");

            // Ignore case lookups are expensive, so try simple gets first
            if (m_cfid == null || m_cftoken == null) {
                m_cfid = (String) us.get("cfid");
                m_cftoken = (String) us.get("cftoken");
            }

            // check if the cfid and cftoken belong to an existing session
            if (!protectSessionFixation) {
                checkIfOldSessionExists();
            }
        }

        // Check if the client id was from the URL data.
        m_IsClientIdFromUrl = (m_cfid != null) && (m_cftoken != null);

        /* Try to get the cfid and cftoken from cookies if not available in URL.
           but before that validate that cookie values are not same as url or Form values */
        Object oCfid = m_PageContext.findAttribute("COOKIE.CFID");
        Object oCftoken = m_PageContext.findAttribute("COOKIE.CFTOKEN");
        // Cookies are used only when the URL gave no usable pair. The cookie pair replaces any
        // partial form or URL value.
        if (m_IsClientIdFromUrl == false) {
            if (oCfid != null && oCftoken != null) {
                m_cfid = oCfid.toString();
                m_cftoken = oCftoken.toString();
            }

            // If PageContext doesn't have cookie scope then parse the cookies from 
            // HttpServletRequest object 
            if (m_cfid == null || m_cftoken == null) {
                Cookie[] cookies = request.getCookies();
                if (cookies != null) {
                    for (int i = 0; i < cookies.length; i++) {
                        if (cookies[i].getName().equalsIgnoreCase("CFID")) {
                            // Raw cookie values are still URL-encoded, unlike those from the
                            // COOKIE scope.
                            m_cfid = URLDecoder.decode(cookies[i].getValue());
                        }
                        if (cookies[i].getName().equalsIgnoreCase("CFTOKEN")) {
                            m_cftoken = URLDecoder.decode(cookies[i].getValue());
                        }
                    }
                }
            }

        } else {
            // If the URL ids equal the cookie ids, the client already holds the cookie. The flag
            // is then cleared so the ids are not carried in later URLs.
            if (m_cfid != null && m_cfid.equals(oCfid)) {
                if (m_cftoken != null && m_cftoken.equals(oCftoken)) {
                    m_IsClientIdFromUrl = false;
                }
            }
        }

        //checks for older session
        if (protectSessionFixation) {
            checkIfSessionExists();
        }

        // Trim the ID's before validating or using them.
        if (m_cfid != null) {
            // Trimming comes before validation; otherwise stray whitespace would fail the digit
            // and token checks.
            m_cfid = m_cfid.trim();
        }
        if (m_cftoken != null) {
            m_cftoken = m_cftoken.trim();
        }

        /* Validate the ID's. Note: we must validate the ID's before they
           are used. */
        if (m_cfid != null && m_cftoken != null && !validateIDs(m_cfid, m_cftoken)) {
            m_cfid = null;
            m_cftoken = null;
        }

        /* If the client does not have a cfid or token set or if they are
          invalid, then get the next available id and token and, if client
          cookies are enabled, send them back to the browser. */
        if ((m_cfid == null) || (m_cftoken == null)) {
            int clientid = service.GetClientId((NeoPageContext) m_PageContext);
            m_cfid = Integer.toString(clientid);
            m_cftoken = service.GetCFTOKEN();

            //reset the cookies
            if (m_SetClientCookies) {
                String path = request.getContextPath();
                // Cookie path is the context path with a trailing slash. The root context ""
                // becomes "/".
                if (path.equals(""))
                    path = path + "/";
                else if (path.endsWith("/") == false)
                    path = path + "/";

                Cookie cfidCookie = new Cookie(CFID, m_cfid);
                cfidCookie.setMaxAge(CookieTag.Max_Cookie_Age);
                cfidCookie.setPath(path);
                Cookie cftokenCookie = new Cookie(CFTOKEN, m_cftoken);
                cftokenCookie.setMaxAge(CookieTag.Max_Cookie_Age);
                cftokenCookie.setPath(path);
                String domain = getDomain();
                // The domain is set only when domain cookies are enabled and the host is a dotted
                // name, not an IP.
                if (this.m_SetDomainCookies && domain != null) {
                    cftokenCookie.setDomain(domain);
                    cfidCookie.setDomain(domain);
                }

                // Cookies are stored as page attributes, not added to the response here.
                m_PageContext.setAttribute("COOKIE.CFID", cfidCookie);
                m_PageContext.setAttribute("COOKIE.CFTOKEN", cftokenCookie);
            }
        }

    }

    /** 
     * Checks whether session exists based on cfid and cftoken
     */
    private void checkIfOldSessionExists() {

        // check if the cfid and cftoken is from an old application
        if (m_cfid != null && m_cftoken != null && m_SessionManagement && !runtime.useJ2eeSession()) {
            // An unknown session moves the ids into old_* and clears them. A new pair is then
            // issued.
            if (SessionTracker.getSession(m_ApplicationName, m_cfid, m_cftoken) == null) {
                old_cfid = m_cfid;
                old_cftoken = m_cftoken;
                // so it is a new session
                m_cfid = null;
                m_cftoken = null;
            }
        }
    }

    /**
     * Checks whether session exists in application hash based on cfid and cftoken
     */
    private void checkIfSessionExists() {
        if (m_cfid != null && m_cftoken != null && m_SessionManagement && !runtime.useJ2eeSession()) {

            boolean tokensInvalid = true;
            // Form ids are accepted if they name a session in this application. Any other source
            // needs sessionExists, which is not tied to the application name.
            if (m_IsClientIdFromForm && SessionTracker.getSession(m_ApplicationName, m_cfid, m_cftoken) != null) {

                tokensInvalid = false;
            }

            if (SessionTracker.sessionExists(m_cfid, m_cftoken)) {
                tokensInvalid = false;
            }

            // this is a potential session fixation scenario, since
            // the passed tokens do not belong to any existing session
            if (tokensInvalid) {
                old_cfid = m_cfid;
                old_cftoken = m_cftoken;
                m_cfid = null;
                m_cftoken = null;
            }
        }
    }

    /**
     * Use the application config structure to store server level application settings
     */
    public Scope connectApplication(ServletContext context) {

        // All tag restrict support should apply to the application, event if disabled
        fContext.setApplicationName(m_ApplicationName);

        //Check if Application scope is enabled
        if (!runtime.isApplicationEnabled()) {
            FusionContext.SymTab_setApplicationScope(NoOperAppScope);
            return NoOperAppScope;
        }

        //check if an application with the same name exists
        m_ApplicationScope = ApplicationScopeTracker.getApplicationScope(m_ApplicationName);

        //if not, create a new one
        if (m_ApplicationScope == null) {
            // Double-checked creation. The second lookup inside the lock stops two concurrent
            // first requests from each creating the application.
            synchronized (ApplicationScopeTracker.class) {
                //check again
                m_ApplicationScope = ApplicationScopeTracker.getApplicationScope(m_ApplicationName);

                //if still doesn't exist, create a new application
                if (m_ApplicationScope == null) {
                    m_ApplicationScope = ApplicationScopeTracker.createApplication(m_ApplicationName, context);
                }
            }
        } else // set into servlet context
        {
            // Only for an existing scope whose name is not yet in the servlet context. This
            // happens when the name is empty, or when the coldfusion.allowappdatainservletcontext
            // property allows it.
            if
             (context.getAttribute(m_ApplicationName) == null && ((m_ApplicationName != null && m_ApplicationName.length() == 0) || (allowAppDataInServContext))) {
                context.setAttribute(m_ApplicationName, m_ApplicationScope.getAttributeMap());
            }
        }
        FusionContext.SymTab_setApplicationScope(m_ApplicationScope);
        return m_ApplicationScope;
    }

    /**
     * This is responsible to apply updated settings to the application scope.
     * 
     * @param scope The application scope
     */
    public void applyAppSettings(ApplicationScope scope) {
        //validate the login storage setting
        if (!m_LoginStorage.equalsIgnoreCase("session") &&
            !m_LoginStorage.equalsIgnoreCase("cookie")) {
            throw new ApplicationTag.InvalidLoginStorage(m_LoginStorage);
        }
        // "session" login storage needs session management. Otherwise it throws and the settings
        // are not applied.
        if (!m_SessionManagement && m_LoginStorage.equalsIgnoreCase("session")) {
            throw new ApplicationTag.SessionNotEnabled();
        } else {
            scope.setApplicationSettings(m_Settings);
            if (m_Settings.get("timeout") != null)
                RequestMonitor.overrideRequestTimeout(Cast._long(m_Settings.get("timeout")));

            Object appCustomTagPaths = m_Settings.get("customtagpaths");
            // Custom tag paths are applied only when given as a string; other types are ignored.
            if (appCustomTagPaths != null && appCustomTagPaths instanceof String) {
                scope.setApplicationCustomTagPaths((String) appCustomTagPaths);
            }
        }

        //now set the timeout in the application scope
        scope.setLastAccess();

        //cap the application timeout at the configured maximum
        if (m_ApplicationTimeOutSet) {
            // An explicit timeout is capped at the server maximum. Without one, the server default
            // is used.
            if (m_ApplicationTimeOut > runtime.getApplicationMaxTimeout())
                scope.SetMaxInactiveInterval(runtime.getApplicationMaxTimeout());
            else
                scope.SetMaxInactiveInterval(m_ApplicationTimeOut);
        }
        else {
            scope.SetMaxInactiveInterval(runtime.getApplicationTimeout());
        }

        scope.setStoreloginCredentialInSession(m_LoginStorage.equalsIgnoreCase("session"));
    }

    /**
     * applies the client scope settings
     */
    private void applyClientSettings() {
        if (m_ClientManagement) {

            // With no storage named, the server default DSN is used. When none is configured at
            // all, InvalidClientSettings is thrown.
            if (m_ClientStorage == null)
                m_ClientStorage = service.GetDefaultDSN();
            //make sure that client storage type is valid
            if (m_ClientStorage == null) {
                throw new InvalidClientSettings();
            }
            if (m_ClientStorage.length() == 0)
                throw new ClientStorageException();

            // Cookie storage keeps client data in cookies, so it fails when client cookies are
            // disabled.
            if (m_ClientStorage.equalsIgnoreCase("cookie")) {
                if (!m_SetClientCookies) {
                    throw new InvalidClientSettings();
                }
            }
        }
    }

    /** Applies the session scope settings */
    private void applySessionSettings() {
        //make sure that session management is enabled in the
        //admin console if it is desired by the user
        if (m_SessionManagement && !runtime.isSessionEnabled()) {
            throw new ApplicationTag.SessionScopeDisabledException();
        }
    }

    /**
     * Loads the relvent default/configured application settings into their
     * respective member fields.
     */
    private void setApplicationDefaults() {

        //Application Settings
        Object obj;

        //application timeout
        obj = m_Settings.get(APP_TIMEOUT_NAME);
        m_ApplicationTimeOut =
                (obj == null) ? getDefaultApplicationTimeout()
                : Cast._int(obj);
        // "Set" means present in the settings map, even when the value equals the default. Only
        // explicit timeouts are capped and can be 0.
        m_ApplicationTimeOutSet = (obj != null);

        //application name
        obj = m_Settings.get(APP_NAME_NAME);
        // No name becomes "", not null. The servlet-context branch in connectApplication depends
        // on this.
        m_ApplicationName = Cast._String(obj == null ? "" : obj);

        //session management
        obj = m_Settings.get(SESSION_MGMT_NAME);
        m_SessionManagement =
                (obj == null) ? DefaultSessionMgmt : Cast._boolean(obj);

        //session timeout
        obj = m_Settings.get(SESSION_TIMEOUT_NAME);
        m_SessionTimeout =
                (obj == null) ? getDefaultSessionTimeout()
                : Cast._int(obj);
        m_SessionTimeoutSet = (obj != null);

        //set domain cookies
        obj = m_Settings.get(DOMAIN_COOKIES_NAME);
        m_SetDomainCookies =
                (obj == null) ? DefaultDomainCookies : Cast._boolean(obj);

        //Client Settings

        //client management
        obj = m_Settings.get(CLIENT_MGMT_NAME);
        m_ClientManagement =
                (obj == null) ? DefaultClientMgmt : Cast._boolean(obj);

        //client storage
        obj = m_Settings.get(CLIENT_STORAGE_NAME);
        m_ClientStorage =
                (obj == null) ? getDefaultClientStorage()
                : Cast._String(obj);

        //set client cookies
        obj = m_Settings.get(CLIENT_COOKIES_NAME);
        m_SetClientCookies =
                (obj == null) ? DefaultClientCookies : Cast._boolean(obj);

        //Login Storage
        obj = m_Settings.get(LOGIN_STORAGE_NAME);
        m_LoginStorage = (obj == null) ? DefaultLoginStorage : Cast._String(obj);

        //scriptprotect
        obj = m_Settings.get(SCRIPT_PROTECT_NAME);
        // No scriptprotect setting leaves m_ScriptProtect null and leaves the fusion context's
        // list untouched.
        if (obj != null) {
            setupScriptProtect(obj);
        }
        
        //SecureJSON
        obj = m_Settings.get(SECURE_JSON_NAME);
        // A value that cannot be cast is reported as InvalidSecureJSONSetting, naming the raw
        // value.
        try {
            m_isSecureJSON = (obj == null) ? fContext.isSecureJSON() : Cast._boolean(obj);
        } catch(Exception ex) {
            throw new InvalidSecureJSONSetting(obj);
        }
        // Always written back, so an absent setting resets the context to its own current value.
        fContext.setSecureJSON(m_isSecureJSON);

        //serverSideFormValidation
        obj = m_Settings.get("serverSideFormValidation");
        try {
            m_serverSideFormValidation = (obj == null) ? fContext.isServerSideFormValidation() : Cast._boolean(obj);
        } catch(Exception ex) {
            throw new InvalidServerSideFormValidationSetting(obj);
        }
        fContext.setServerSideFormValidation(m_serverSideFormValidation);
        
        //SecureJSONPrefix
        obj = m_Settings.get(SECURE_JSON_PREFIX_NAME);
        m_secureJSONPrefix = (obj == null) ? fContext.getSecureJSONPrefix() : Cast._String(obj);
        fContext.setSecureJSONPrefix(m_secureJSONPrefix);
    }

    static String getDefaultClientStorage() {
        return service.GetDefaultDSN();
    }

    static int getDefaultApplicationTimeout() {
        return (int) runtime.getApplicationTimeout();
    }

    static int getDefaultSessionTimeout() {
        return (int) runtime.getSessionTimeout();
    }

    private void setupScriptProtect(Object obj) {
        // if the ap setting is a string, then we can get an easy answer...
        if (obj instanceof String) {
            String s = (String) obj;
            if (s.equalsIgnoreCase("all")) {
                //optimization for all setting
                m_ScriptProtect = new ArrayList(4);
                m_ScriptProtect.add("FORM");
                m_ScriptProtect.add("URL");
                m_ScriptProtect.add("COOKIE");
                m_ScriptProtect.add("CGI");
            } else if (s.equalsIgnoreCase("none")) {
                m_ScriptProtect = Collections.EMPTY_LIST;
            } else {
                // Any other string is taken as a comma list of scope names. Invalid names are
                // reported later, in protectScopes.
                m_ScriptProtect = ListFunc.getList(s, ",");
            }
        }
        // Set the resulting list into the fusion context so it can be used elsewhere
        fContext.setScriptProtect(m_ScriptProtect);
    }

    static String getScriptProtectList() {
        return ServiceFactory.getRuntimeService().getScriptProtect();
    }

    public static final class ScriptProtectReplaceException extends ExpressionException {
        public String scope;

        public ScriptProtectReplaceException(final String scope) {
            this.scope = scope;
        }
    }


    public Scope setupClientScope() {

        Scope scope = NoOperClientScope;
        EventContext ectxt = fContext.getEventContext();
        // Event gateway requests use the originator as CFID and the gateway type and id as
        // CFTOKEN. The HTTP ids are not used.
        if (ectxt != null) {
            m_cfid = ectxt.originatorID;
            m_cftoken = ectxt.gwType + '_' + ectxt.gwID;
        }
        if (m_ClientManagement) {
            if (m_ClientStorage != null) {
                if (!service.IsValidDSN(m_ClientStorage)) {
                    throw new InvalidClientStorageException(m_ClientStorage);
                }
            }
            Properties persistSettings = new Properties();
            {
                if (m_ClientStorage != null) {
                    persistSettings.setProperty("clientstorage", m_ClientStorage);
                }
            }
            // At this point, if old_cfid is not null, the passed tokens did not belong to an existing session.
            // We do not have to validate the new tokens, since ColdFusion created the tokens
            // if the client did not.
            // We must find the existing scope (named by old tokens) and we must re-bind it to the new tokens,
            // so as to enforce protection from Session Fixation.
            // The original fixation entry is also queued for removal at this point.

            if (ectxt == null && old_cfid != null && old_cftoken != null) {
                updateClientStore(persistSettings);
            }
            else {
                m_ClientScope = service.GetClientScope((NeoPageContext) m_PageContext,
                    new ClientScopeKey(m_cfid, m_ApplicationName, m_cftoken),
                    persistSettings);
            }
            // Runs on both paths, so m_ClientScope is always set by here.
            m_ClientScope.setIsClientIdFromUrl(m_IsClientIdFromUrl);
            if (this.m_SetDomainCookies) {
                m_ClientScope.setUseDomainCookies(getDomain());
            }
            FusionContext.SymTab_setClientScope(m_ClientScope);
            scope = m_ClientScope;
        }
        else {
            FusionContext.SymTab_setClientScope(NoOperClientScope);
        }
        return scope;
    }

    private void updateClientStore(Properties persistSettings) {
        // Loads the scope under the old key, then edits that same key object to the new ids. The
        // cached scope is then found under the new ids.
        m_ClientScope = service.GetClientScope((NeoPageContext) m_PageContext,
            new ClientScopeKey(old_cfid, m_ApplicationName, old_cftoken), persistSettings);
        // Prepare a new ClientScopeKey with the new tokens
        ClientScopeKey csKey = m_ClientScope.getKey();
        csKey.mCFID = m_cfid;
        csKey.mCFToken = m_cftoken;
        // Re-bind variables cftoken and cfid in cache. 
        m_ClientScope.bind("cfid", m_cfid);
        m_ClientScope.bind("cftoken", m_cftoken);
        // Re-compute the urltoken for this scope from new CFID and CFTOKEN
        computeURLToken();
        // Now mark this scope for flushing to the client storage 
        m_ClientScope.markDirty();
        // Lastly, invalidate the prior/old scope, by marking it for removal.
        queueCSKeyForRemoval();
        // Cleared so a second call does not migrate again.
        old_cfid = null;
        old_cftoken = null;
    }

    /**
     * Queues the key of the old client scope for removal, or refreshes its
     * time to live if it is already queued.
     */
    private void queueCSKeyForRemoval() {
        try {
            boolean oldMatchFound = false;
            // The shared removal list is searched under its lock. A matching old key only has its
            // time to live refreshed, so it is not queued twice.
            synchronized (ClientScopeService.removableClientScopeKeys) {
                ListIterator<ClientScopeKeyWrapper> listIterator = ClientScopeService.removableClientScopeKeys.listIterator();
                while (listIterator.hasNext()) {
                    ClientScopeKeyWrapper removableCSKey = listIterator.next();
                    ClientScopeKey csk = removableCSKey.getClientScopeKey();
                    if (csk.mCFID.equalsIgnoreCase(old_cfid) &&
                            csk.mCFToken.equalsIgnoreCase(old_cftoken) &&
                            csk.mApplicationName.equalsIgnoreCase(m_ApplicationName) &&
                            removableCSKey.getClientStorage().equalsIgnoreCase(m_ClientStorage)) {
                        oldMatchFound = true;
                        removableCSKey.updateTimeToLive();
                        break;
                    }
                }
            }
            // This add happens outside the lock that guarded the search.
            if (!oldMatchFound) {
                // let's create one
                ClientScopeService.removableClientScopeKeys.add(new ClientScopeKeyWrapper(new ClientScopeKey(old_cfid,
                    m_ApplicationName,
                    old_cftoken),
                    m_ClientStorage));
            }
        }
        catch (Exception e) {
            ClientScopeService.removableClientScopeKeys.add(new ClientScopeKeyWrapper(new ClientScopeKey(old_cfid,
                m_ApplicationName,
                old_cftoken),
                m_ClientStorage));
        }
    }
    private void setupClassicSessionScope() {
        //user has requested that we remove the
        //session tied to this cfid and cftoken
        if (m_SessionTimeoutSet && m_SessionTimeout == 0) {
            SessionTracker.cleanUp(m_ApplicationName, m_cfid, m_cftoken);
            return;
        }
        //check if this application has a session object
        m_SessionScope =
                SessionTracker.getSession(m_ApplicationName,
                    m_cfid,
                    m_cftoken);

        //if session scope doesn't exist, create it and populate items in it
        if (m_SessionScope == null) {
            //create the session
            m_SessionScope =
                    SessionTracker.createSession(m_ApplicationName,
                        m_cfid,
                        m_cftoken);

            m_SessionScope.setClientIp(m_PageContext.getRequest().getRemoteAddr());

            // Only new sessions get the default timeout here. An explicit timeout is applied below
            // on every request.
            if (!m_SessionTimeoutSet) {
                m_SessionScope.SetMaxInactiveInterval(runtime.getSessionTimeout());
            }
            //add cfid and cftoken in case user needs to
            //use it later
            m_SessionScope.put("cfid", m_cfid);
            m_SessionScope.put("cftoken", m_cftoken);
            // Example: application "shop", cfid 100 and token "ab-1" give "SHOP_100_ab-1".
            m_SessionScope.put("sessionid", m_ApplicationName.toUpperCase() + '_' + m_cfid + '_' + m_cftoken);

        }

        //now set the timeout in the session scope
        if (m_SessionTimeoutSet) {
            if (m_SessionTimeout > runtime.getSessionMaxTimeout())
                m_SessionScope.SetMaxInactiveInterval(runtime.getSessionMaxTimeout());

            else
                m_SessionScope.SetMaxInactiveInterval(m_SessionTimeout);
        }
        m_SessionScope.setLastAccess();
        m_SessionScope.setIsIdFromURL(m_IsClientIdFromUrl);
    }
    private void setupJ2eeSessionScope() {
        HttpServletRequest request = (HttpServletRequest) m_PageContext.getRequest();
        // true creates the servlet session when none exists. The null branch covers containers
        // that still return none.
        HttpSession session = request.getSession(true);

        if (session == null) {
            this.setupClassicSessionScope();
            return;
        }
        //user has requested that we remove the
        //session tied to this http session
        if (m_SessionTimeoutSet && m_SessionTimeout == 0) {
            SessionTracker.cleanUp(session, m_ApplicationName);
            return;
        }
        //check if this application has a session object
        m_SessionScope = SessionTracker.getSession(session, m_ApplicationName);

        //if session scope doesn't exist, create it
        if (m_SessionScope == null) {
            m_SessionScope = SessionTracker.createSession(session,
                                                          m_ApplicationName);
            m_SessionScope.setClientIp(request.getRemoteAddr());
        }
        else if (m_SessionScope instanceof J2eeSessionScope) {
            ((J2eeSessionScope) m_SessionScope).setHttpServletSession(session);
        }
        else if (m_SessionScope instanceof NoNameJ2eeSessionScope) {
            ((NoNameJ2eeSessionScope) m_SessionScope).setHttpServletSession(session);
        }
        //now set the timeout in the session scope
        if (m_SessionTimeoutSet) {
            if (m_SessionTimeout > runtime.getSessionMaxTimeout())
                m_SessionScope.SetMaxInactiveInterval(runtime.getSessionMaxTimeout());
            else
                m_SessionScope.SetMaxInactiveInterval(m_SessionTimeout);
        }
        else {
            m_SessionScope.SetMaxInactiveInterval(runtime.getSessionTimeout());
        }
        // With J2EE sessions the sessionid is the container id. That id also goes into urltoken as
        // jsessionid.
        m_SessionScope.put("sessionid", session.getId());
        m_Jsessionid = session.getId();
        m_SessionScope.setLastAccess();
        m_SessionScope.setIsIdFromURL(request.isRequestedSessionIdFromURL());
    }

    private Scope setupEventSessionScope(EventContext eventContext) {
        String eventSessionid = eventContext.sessionId;

        // Without session management or a session id, this returns m_SessionScope, which may be
        // null rather than the no-op scope.
        if (m_SessionManagement && eventSessionid != null) {

            //user has requested that we remove the
            //session tied to this sessionid
            if (m_SessionTimeoutSet && m_SessionTimeout == 0) {
                SessionTracker.cleanUp(m_ApplicationName, eventSessionid);
                // Nothing to do here, so return the not-active session scope
                return NoOperSessionScope;
            }
            //check if this application has a session object
            m_SessionScope = SessionTracker.getSession(m_ApplicationName,
                                                       eventSessionid);

            //if session scope doesn't exist, create it and populate items in it
            if (m_SessionScope == null) {
                m_SessionScope =
                        SessionTracker.createSession(m_ApplicationName, eventSessionid);

                //now set the timeout in the session scope
                if (m_SessionTimeoutSet) {
                    if (m_SessionTimeout > runtime.getSessionMaxTimeout())
                        m_SessionScope.SetMaxInactiveInterval(runtime.getSessionMaxTimeout());
                    else
                        m_SessionScope.SetMaxInactiveInterval(m_SessionTimeout);
                }
                else {
                    m_SessionScope.SetMaxInactiveInterval(runtime.getSessionTimeout());
                }
                // Example: application "shop", session "abc" gives "SHOP_abc".
                m_SessionScope.put("sessionid", m_ApplicationName.toUpperCase() + '_' + eventSessionid);
            }
            m_SessionScope.setLastAccess();
            m_SessionScope.setIsIdFromURL(m_IsClientIdFromUrl);
            FusionContext.SymTab_setSessionScope(m_SessionScope);
        }
        return m_SessionScope;
    }

    /** Creates, affects the creation, or destroys a session scope */
    public Scope setupSessionScope() {

        Scope scope = NoOperSessionScope;
        EventContext ectxt = fContext.getEventContext();
        if (ectxt != null) {
            scope = setupEventSessionScope(ectxt);
        } else if (m_SessionManagement) {
            if (runtime.useJ2eeSession()) {
                this.setupJ2eeSessionScope();
            } else {
                this.setupClassicSessionScope();
            }
            FusionContext.SymTab_setSessionScope(m_SessionScope);
            scope = m_SessionScope;
        } else {
            FusionContext.SymTab_setSessionScope(NoOperSessionScope);
        }
        return scope;
    }

    public final void computeURLToken() {
        // Example: CFID=100&CFTOKEN=ab-1&jsessionid=xyz. Either part is dropped when absent, and
        // the result may be "".
        if (m_ClientManagement || m_SessionManagement) {
            StringBuffer urltokenbuf = new StringBuffer();
            boolean cfid_cftoken_present = false;
            if (m_cfid != null && m_cftoken != null) {
                cfid_cftoken_present = true;
                urltokenbuf.append(CFID);
                urltokenbuf.append('=');
                urltokenbuf.append(m_cfid);
                urltokenbuf.append('&');
                urltokenbuf.append(CFTOKEN);
                urltokenbuf.append('=');
                urltokenbuf.append(m_cftoken);
            }
            if (m_Jsessionid != null) {
                if (cfid_cftoken_present) {
                    urltokenbuf.append('&');
                }
                urltokenbuf.append("jsessionid=");
                urltokenbuf.append(m_Jsessionid);
            }
            String urlToken = urltokenbuf.toString();
            if (m_SessionScope != null) {
                m_SessionScope.put("urltoken", urlToken);
            }
            if (m_ClientScope != null) {
                m_ClientScope.put("urltoken", urlToken);
            }
        }
    }

    public void ValidateClientAndSession() {
        if (m_ApplicationScope != null) {
            // a zero timeout removes the application variables
            if (m_ApplicationScope.getMaxInactiveInterval() == 0) {
                ApplicationScopeTracker.cleanUp(m_ApplicationScope);
            }
        }

        // Settings are validated before ids are resolved, so invalid setups throw before any
        // cookie is issued.
        applyClientSettings();
        applySessionSettings();

        // ignore the session scope in case of Event context
        if (m_SessionManagement || m_ClientManagement) {
            // Event requests take ids from the event context in setupClientScope, so HTTP ids are
            // not read.
            if(fContext.getEventContext() == null) {
                this.getClientIDs();
            }
        }
    }

    //These are the exceptions that may be thrown by this class.
    public static final class InvalidClientSettings extends ExpressionException {}
    
    public static final class InvalidSecureJSONSetting extends ExpressionException {
        public Object secureJSONSetting;
        
        public InvalidSecureJSONSetting(Object secureJSONSetting) {
            this.secureJSONSetting = secureJSONSetting;
        }
    }
    
    public static final class InvalidServerSideFormValidationSetting extends ExpressionException {
        public Object serverSideFormValidation;
        
        public InvalidServerSideFormValidationSetting(Object serverSideFormValidation) {
            this.serverSideFormValidation = serverSideFormValidation;
        }
    }

    /**
     * Retrieves the string value of an application setting
     * @param propertyName Name of the property
     * @return string value of an application setting or null if no setting is found
     */
    public static Object getApplicationSetting(String propertyName) {
        Map appSettings = (Map) getApplicationSetting();
         if (appSettings != null) {
             // Cast to String, so a non-string setting throws ClassCastException.
             return (String) appSettings.get(propertyName);
        }
        return null;
    }

    /**
     * Retrieves an application setting which is handled through Application tag
     * @return an appliction setting or null if no setting is found
     */
    public static Object getApplicationSetting() {
        FusionContext context = FusionContext.getCurrent();
        if (context == null) {
            return null;
        }

        String appName = context.getApplicationName();
        if (appName != null) {
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
            if (appScope != null) {
                return appScope.getApplicationSettings();
            }
        }
        return null;
    }

    /**
     * Does special processing on symtab variables that may have been passed into
     * pages from some other cross-site context.
     */
    public static void protectScopes(FusionContext context) {
        List scriptProtectList = context.getScriptProtect();

        if (scriptProtectList != null) {
            for (int i = 0; i < scriptProtectList.size(); i++) {
                try {
                    Scope scope = context.pageContext.SymTab_findBuiltinScope(((String) scriptProtectList.get(i)).toUpperCase());
                    if (scope != null) {
                        // Do not crossSiteProtect CGI scope vars
                        if (scope instanceof CgiScope) {
                            continue;
                        }
                        Set keySet = scope.keySet();
                        Iterator keys = keySet.iterator();
                        while (keys.hasNext()) {
                            Object key = keys.next();
                            Object value = scope.get(key);
                            if (value instanceof String) {
                                String origValue = (String) value;
                                value = ServiceFactory.getSecurityService().crossSiteProtectString(origValue);
                                // Only values that change are written back, so unchanged strings
                                // avoid a put.
                                if (!origValue.equals(value)) {
                                    scope.put(key, value.toString());
                                }
                            }
                        }
                    }
                } catch (java.lang.UnsupportedOperationException ex) {
                    // User specified a bogus scope in script protection list,
                    // there's a problem with user admin settings.
                    throw new ScriptProtectReplaceException(scriptProtectList.get(i).toString());
                }
            }
        }
    }
}
