package coldfusion.runtime;

/**
 * A client variable was given a value that cannot be stored as a string.
 */
public class ClientScopeInvalidDataTypeException extends ApplicationException
{
    private static final long serialVersionUID = 1;
    /**
     * The variable's name, also part of the message, for callers that need it alone.
     */
    public String name;

    public ClientScopeInvalidDataTypeException(String name, Exception cause)
    {
        super("The value of the client variable " + name + " is not a simple value.", cause);
        this.name = name;
    }
}
