/*
 * Raw Hashtable that adds only a default and an initial-capacity constructor; all behaviour is
 * Hashtable's.
 */
package coldfusion.util;

import java.util.Hashtable;

public class FastHashtable extends Hashtable
{
    private static final long serialVersionUID = 1;

    public FastHashtable()
    {
        super();
    }

    public FastHashtable(int initialCapacity)
    {
        super(initialCapacity);
    }
}
