package coldfusion.util;

import java.nio.charset.StandardCharsets;

public class URLDecoder
{
    /**
     * UTF-8 URL decoding; a value that is not validly encoded is returned unchanged.
     */
    public static String decode(String s)
    {
        try {
            // "+" decodes to a space, e.g. "a+b%21" gives "a b!"; a bad "%" sequence throws and is
            // caught below.
            return java.net.URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
