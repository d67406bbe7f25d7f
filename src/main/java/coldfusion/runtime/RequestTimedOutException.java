/*
 * The error for a request that has run past its limit; the message gives that limit in seconds.
 */
package coldfusion.runtime;

public class RequestTimedOutException extends ApplicationException
{
    private static final long serialVersionUID = 1;

    public RequestTimedOutException(long seconds)
    {
        super("The request has exceeded its time limit of " + seconds + " seconds.");
    }
}
