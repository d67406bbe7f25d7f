package coldfusion.runtime;

/**
 * The client scope of an application without client management.
 */
public class NoOperClientScope extends NoOperScope
{
    public NoOperClientScope(String name)
    {
        // Reads give null and writes are dropped, as in any NoOperScope.
        super(name);
    }
}
