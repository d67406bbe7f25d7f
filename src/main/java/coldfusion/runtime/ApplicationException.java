package coldfusion.runtime;

/**
 * An error that a template request can end with.
 */
public class ApplicationException extends RuntimeException
{
    /**
     * A fixed value keeps serialized instances readable when the class changes.
     */
    private static final long serialVersionUID = 1;

    public ApplicationException()
    {
    }

    public ApplicationException(String message)
    {
        super(message);
    }

    public ApplicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
