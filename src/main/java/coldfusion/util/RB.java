package coldfusion.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Resource bundle access: every message of the server comes from the one bundle
 * coldfusion/util/RB.properties.
 */
public class RB
{
    private static final ResourceBundle bundle = ResourceBundle.getBundle("coldfusion.util.RB");

    /**
     * Returns the message for key, formatted with args; a missing key returns the key itself.
     * The caller (an object or a class) is kept for the callers' sake; all keys share one bundle.
     */
    public static String getString(Object caller, String key, Object... args)
    {
        String pattern;
        try {
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        // MessageFormat treats a single quote as an escape, so patterns need '' for an apostrophe;
        // with no args the pattern is still formatted.
        return MessageFormat.format(pattern, args);
    }
}
