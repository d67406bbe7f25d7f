package coldfusion.runtime;

public class ExpressionException extends ApplicationException
{
    private static final long serialVersionUID = 1;

    /**
     * Creates the exception with no message of its own.
     */
    public ExpressionException()
    {
    }

    public ExpressionException(String message)
    {
        super(message);
    }
}
