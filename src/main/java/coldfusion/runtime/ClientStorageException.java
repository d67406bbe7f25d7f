package coldfusion.runtime;

/**
 * An ApplicationException whose message always reports empty client storage.
 */
public class ClientStorageException extends ApplicationException
{
    private static final long serialVersionUID = 1;

    public ClientStorageException()
    {
        super("The client storage is empty.");
    }
}
