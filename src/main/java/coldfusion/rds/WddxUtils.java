package coldfusion.rds;

/**
 * Reads and writes WDDX packets.
 */
public class WddxUtils
{
    public static Object readObject(String packet)
    {
        throw new UnsupportedOperationException();
    }

    public static String writeObject(Object o)
    {
        throw new UnsupportedOperationException();
    }
}
