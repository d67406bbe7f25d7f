package coldfusion.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ListFunc
{
    /**
     * The non-empty elements of a list whose elements are separated by any of the delimiters.
     */
    public static List getList(String list, String delimiters)
    {
        List result = new ArrayList();
        // Runs of delimiters count as one, so empty elements drop out: "a,,b" with "," gives [a,
        // b].
        StringTokenizer st = new StringTokenizer(list, delimiters);
        while (st.hasMoreTokens())
            result.add(st.nextToken());
        return result;
    }
}
