package coldfusion.rds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads an RDS command from an HTTP request. The body (UTF-8) is "N:" followed by N items, each
 * "STR:" + length + ":" + text: the command's meta strings, then the user name and the password.
 */
public class RdsRequestImpl implements RdsRequest
{
    private List<String> items = new ArrayList<String>();

    public void init(HttpServletRequest request) throws IOException
    {
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int colon = body.indexOf(':');
        // A body with no colon reads as zero items, so every getter returns null.
        int count = colon < 0 ? 0 : Integer.parseInt(body.substring(0, colon).trim());
        int pos = colon + 1;
        for (int i = 0; i < count; i++) {
            if (!body.startsWith("STR:", pos))
                throw new IOException("Malformed RDS request at item " + i);
            int lengthEnd = body.indexOf(':', pos + 4);
            // Lengths count characters of the decoded text, not bytes: "STR:3:abc" is the item
            // "abc".
            int length = Integer.parseInt(body.substring(pos + 4, lengthEnd));
            items.add(body.substring(lengthEnd + 1, lengthEnd + 1 + length));
            pos = lengthEnd + 1 + length;
        }
    }

    public void reset()
    {
        items = new ArrayList<String>();
    }

    private String item(int index)
    {
        // An index out of range gives null instead of throwing.
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    public String getMetaString(int index)
    {
        // The last two items are the credentials, so they are never returned as meta strings.
        return index < items.size() - 2 ? item(index) : null;
    }

    public String getUserName()
    {
        return item(items.size() - 2);
    }

    public String getPassword()
    {
        return item(items.size() - 1);
    }
}
