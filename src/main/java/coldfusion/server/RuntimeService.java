/*
 * Reads typed runtime settings from a Properties object on every call, with nothing cached. Flags
 * are parsed by Boolean.parseBoolean and numbers by Long.parseLong after trimming, while getErrors
 * gathers the runtime.errors.* keys into a new map each time.
 */
package coldfusion.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The runtime settings (keys runtime.*); times are in seconds.
 */
public class RuntimeService
{
    private static final String ERRORS = "runtime.errors.";
    /**
     * Shared, not copied, so changes made to this Properties object later show up in the next
     * call.
     */
    private final Properties settings;

    RuntimeService(Properties settings)
    {
        this.settings = settings;
    }

    private boolean flag(String key)
    {
        // Missing, or anything but "true" in any case, gives false, so an unset flag is off.
        return Boolean.parseBoolean(settings.getProperty(key));
    }

    private long number(String key)
    {
        // A missing key yields a null property and so a NullPointerException; " 30 " parses as 30
        // after trimming.
        return Long.parseLong(settings.getProperty(key).trim());
    }

    public int getQueueLimit(String type)
    {
        // The stored long is cast to int, keeping only its low 32 bits.
        return (int) number("runtime.queueLimit." + type);
    }

    public boolean timeoutRequests()
    {
        return flag("runtime.timeoutRequests");
    }

    public long getRequestTimeout()
    {
        return number("runtime.requestTimeout");
    }

    public long getQueueTimeout()
    {
        return number("runtime.queueTimeout");
    }

    /**
     * The error templates by error name (the part of the key after runtime.errors.); unset ones are
     * left out.
     */
    public Map getErrors()
    {
        Map errors = new HashMap();
        // stringPropertyNames also covers the defaults of the Properties; for example,
        // runtime.errors.missing=/e.cfm becomes the entry missing to /e.cfm.
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key);
            // An empty value leaves that error out, so setting a key to empty turns the error
            // template off.
            if (key.startsWith(ERRORS) && value.length() > 0)
                errors.put(key.substring(ERRORS.length()), value);
        }
        return errors;
    }

    public boolean isTrustedCache()
    {
        return flag("runtime.trustedCache");
    }

    public boolean isSessionEnabled()
    {
        return flag("runtime.sessionEnabled");
    }

    public boolean isApplicationEnabled()
    {
        return flag("runtime.applicationEnabled");
    }

    public long getSessionTimeout()
    {
        return number("runtime.sessionTimeout");
    }

    public long getSessionMaxTimeout()
    {
        return number("runtime.sessionMaxTimeout");
    }

    public long getApplicationTimeout()
    {
        return number("runtime.applicationTimeout");
    }

    public long getApplicationMaxTimeout()
    {
        return number("runtime.applicationMaxTimeout");
    }

    public boolean useJ2eeSession()
    {
        return flag("runtime.j2eeSession");
    }

    public String getScriptProtect()
    {
        // Returned exactly as stored, or null when unset.
        return settings.getProperty("runtime.scriptProtect");
    }
}
