package coldfusion.runtime;

import java.util.Collections;
import java.util.Iterator;

/**
 * An inactive scope: binds are ignored, reads give null, and it holds no names.
 */
public class NoOperScope extends AbstractScope
{
    public NoOperScope(String name)
    {
    }

    /**
     * Values are dropped, so a later read of the same name still gives null.
     */
    protected void bind(String name, Object value)
    {
    }

    protected void unbind(String name)
    {
    }

    protected Object resolve(String name)
    {
        return null;
    }

    public Iterator getNames()
    {
        return Collections.emptyIterator();
    }
}
