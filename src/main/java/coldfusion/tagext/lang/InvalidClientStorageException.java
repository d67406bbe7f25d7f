/*
 * Error for a client storage name that is not valid, with the rejected name kept in storage and in
 * the message.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;

public class InvalidClientStorageException extends ApplicationException
{
    private static final long serialVersionUID = 1;
    public String storage;

    public InvalidClientStorageException(String storage)
    {
        super("The client storage " + storage + " is not valid.");
        this.storage = storage;
    }
}
