package coldfusion.runtime;

/**
 * Hands out client ids.
 */
public class ClientIDHelper
{
    public int GetClientId()
    {
        throw new UnsupportedOperationException();
    }

    public void save()
    {
        throw new UnsupportedOperationException();
    }
}
