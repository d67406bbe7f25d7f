package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A scope seen as a Map over bind, unbind, resolve and getNames. keySet and entrySet are copies,
 * so a caller may change the scope while it walks them.
 */
public abstract class AbstractScope extends AbstractMap implements Scope
{
    private int scopeType;

    protected abstract void bind(String name, Object value);

    protected abstract void unbind(String name);

    protected abstract Object resolve(String name);

    public abstract Iterator getNames();

    public void setScopeType(int type)
    {
        scopeType = type;
    }

    public int getScopeType()
    {
        return scopeType;
    }

    public Object put(Object key, Object value)
    {
        String name = String.valueOf(key);
        // The old value is read before bind, so the value returned is the one replaced.
        Object old = resolve(name);
        bind(name, value);
        return old;
    }

    public Object get(Object key)
    {
        // A null key gives null here, while put and remove turn a null key into the name "null".
        return key == null ? null : resolve(key.toString());
    }

    public boolean containsKey(Object key)
    {
        // A variable holding null counts as absent.
        return get(key) != null;
    }

    public Object remove(Object key)
    {
        String name = String.valueOf(key);
        Object old = resolve(name);
        unbind(name);
        return old;
    }

    public Set keySet()
    {
        // The copy keeps getNames order, and changes to the scope during a walk do not reach the
        // set.
        Set names = new LinkedHashSet();
        for (Iterator i = getNames(); i.hasNext();)
            names.add(i.next());
        return names;
    }

    public Set entrySet()
    {
        // Each name is resolved once; setValue on an entry changes only the copy.
        Map entries = new LinkedHashMap();
        for (Iterator i = getNames(); i.hasNext();) {
            Object name = i.next();
            entries.put(name, resolve(name.toString()));
        }
        return entries.entrySet();
    }

    /**
     * A plain copy of the variables.
     */
    public Map cloneAsStruct()
    {
        // Built through entrySet, so every variable is resolved once.
        return new HashMap(this);
    }

    /**
     * Memory tracking is off in this server.
     */
    public MemoryTrackerProxy getMemoryTrackerProxy()
    {
        // Always null; callers must allow for having no tracker.
        return null;
    }
}
