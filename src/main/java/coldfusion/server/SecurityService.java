package coldfusion.server;

import coldfusion.security.AuthorizedUser;

import java.util.Properties;
import java.util.regex.Pattern;

/**
 * The security settings (keys security.*): RDS access, its passwords and its users.
 */
public class SecurityService
{
    /**
     * Whitespace after "<" and any letter case still match; only "<" and the name are replaced, so
     * "< Script src=x>" becomes "<InvalidTag src=x>".
     */
    private static final Pattern UNSAFE_TAG =
            Pattern.compile("<\\s*(object|embed|script|applet|meta|iframe)", Pattern.CASE_INSENSITIVE);
    private final Properties settings;

    SecurityService(Properties settings)
    {
        this.settings = settings;
    }

    /**
     * A missing key reads as "", so each flag below is then false and each password check fails.
     */
    private String value(String key)
    {
        String v = settings.getProperty(key);
        return v == null ? "" : v;
    }

    /** An empty setting matches no password. */
    private boolean matches(String key, String password)
    {
        String expected = value(key);
        // A null password fails too, as String.equals(null) is false.
        return expected.length() > 0 && expected.equals(password);
    }

    public boolean isRdsEnabled()
    {
        return Boolean.parseBoolean(value("security.rdsEnabled"));
    }

    public boolean isRdsSecurityEnabled()
    {
        return Boolean.parseBoolean(value("security.rdsSecurityEnabled"));
    }

    public boolean getUseSingleRdsPassword()
    {
        return Boolean.parseBoolean(value("security.useSingleRdsPassword"));
    }

    public boolean checkRdsPassword(String password)
    {
        return matches("security.rdsPassword", password);
    }

    public boolean checkAdminPassword(String password)
    {
        return matches("security.adminPassword", password);
    }

    public String getRootAdminUserId()
    {
        return value("security.rootAdminUserId");
    }

    public boolean checkRDSUserIdPassword(String userName, String password)
    {
        // Without the null check the key would read "security.user.null.password".
        return userName != null && matches("security.user." + userName + ".password", password);
    }

    public boolean canAccessRDS(String userName)
    {
        return Boolean.parseBoolean(value("security.user." + userName + ".rds"));
    }

    /**
     * The key an RDS client obfuscates its password with; empty when none is set.
     */
    public String getRdsKey()
    {
        return value("security.rdsKey");
    }

    public AuthorizedUser getAuthorizedUser(String userName)
    {
        return new AuthorizedUser(userName);
    }

    /**
     * Replaces each opening tag of object, embed, script, applet, meta or iframe with &lt;InvalidTag.
     */
    public String crossSiteProtectString(String s)
    {
        return UNSAFE_TAG.matcher(s).replaceAll("<InvalidTag");
    }
}
