package coldfusion.runtime;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * A read-only view of the sessions in a pool that belong to one application.
 */
public class AppSessionCollection extends AbstractCollection
{
    private final String appName;
    private final Hashtable pool;

    public AppSessionCollection(String appName, Hashtable pool)
    {
        this.appName = appName;
        this.pool = pool;
    }

    private List sessions()
    {
        List sessions = new ArrayList();
        // Copying the values first lets the pool change while sessions are filtered. Every value
        // must be a SessionScope.
        for (Object o : new ArrayList(pool.values())) {
            SessionScope s = (SessionScope) o;
            if (appName.equals(s.getAppName()))
                sessions.add(s);
        }
        return sessions;
    }

    public Iterator iterator()
    {
        // Each call builds a new list, so size and a later iterator may disagree.
        return Collections.unmodifiableList(sessions()).iterator();
    }

    public int size()
    {
        return sessions().size();
    }
}
