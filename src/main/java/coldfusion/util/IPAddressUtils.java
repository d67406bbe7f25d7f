package coldfusion.util;

import java.util.regex.Pattern;

/**
 * Recognises IP address literals without any name lookup.
 */
public class IPAddressUtils
{
    private static final Pattern IPV4 =
            Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern HEX_GROUP = Pattern.compile("[0-9a-fA-F]{1,4}");

    /**
     * True for an IPv4 or IPv6 literal (an IPv6 one may be in brackets and may end in IPv4 form).
     */
    public static boolean validateIPAdress(String address)
    {
        if (address == null)
            return false;
        if (IPV4.matcher(address).matches())
            return true;
        if (address.startsWith("[") && address.endsWith("]"))
            address = address.substring(1, address.length() - 1);
        if (address.indexOf(':') == -1)
            return false;
        int compressed = address.indexOf("::");
        // The search starts one past the first "::", so ":::" counts as two.
        if (compressed != -1 && address.indexOf("::", compressed + 1) != -1)
            return false;
        int groups = 0;
        // The -1 limit keeps trailing empty parts: "1::" splits into "1", "", "".
        String[] parts = address.split(":", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 0) {
                // only the empty parts made by "::" are allowed
                if (compressed == -1)
                    return false;
                continue;
            }
            if (i == parts.length - 1 && IPV4.matcher(part).matches())
                groups += 2;
            else if (HEX_GROUP.matcher(part).matches())
                groups++;
            else
                return false;
        }
        // "::" stands for at least one zero group, so fewer than 8 are needed with it and exactly
        // 8 without.
        return compressed == -1 ? groups == 8 : groups < 8;
    }
}
