/*
 * Checked error of the service layer, wrapping a cause or carrying a plain message.
 */
package coldfusion.server;

public class ServiceException extends Exception
{
    private static final long serialVersionUID = 1;

    public ServiceException(Throwable cause)
    {
        super(cause);
    }

    public ServiceException(String message)
    {
        super(message);
    }
}
