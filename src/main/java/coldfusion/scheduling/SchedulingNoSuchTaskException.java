/*
 * The error raised when no scheduled task has the given name; the message names it.
 */
package coldfusion.scheduling;

import coldfusion.runtime.ApplicationException;

public class SchedulingNoSuchTaskException extends ApplicationException
{
    private static final long serialVersionUID = 1;

    public SchedulingNoSuchTaskException(String task)
    {
        super("There is no scheduled task named " + task + ".");
    }
}
