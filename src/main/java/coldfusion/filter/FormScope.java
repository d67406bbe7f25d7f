package coldfusion.filter;

import coldfusion.runtime.AbstractScope;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * The form fields of a request; the URL and CGI scopes keep their variables the same way.
 */
public class FormScope extends AbstractScope
{
    /**
     * Hashtable refuses null names and values, so binding either throws NullPointerException.
     */
    private final Hashtable table = new Hashtable();

    protected void bind(String name, Object value)
    {
        table.put(name, value);
    }

    protected void unbind(String name)
    {
        table.remove(name);
    }

    protected Object resolve(String name)
    {
        return table.get(name);
    }

    public Iterator getNames()
    {
        return table.keySet().iterator();
    }
}
