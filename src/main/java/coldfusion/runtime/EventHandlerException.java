package coldfusion.runtime;

/**
 * An application event handler failed; name is the handler's name.
 */
public class EventHandlerException extends ApplicationException
{
    private static final long serialVersionUID = 1;
    /**
     * The failing handler's name, the same string passed to the superclass.
     */
    public String name;

    public EventHandlerException(String name, Throwable cause)
    {
        super(name, cause);
        this.name = name;
    }
}
