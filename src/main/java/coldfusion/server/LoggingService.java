/*
 * Hands out a new Logger with the given name on every call.
 */
package coldfusion.server;

import coldfusion.log.Logger;

public class LoggingService
{
    public Logger getLogger(String name)
    {
        return new Logger(name);
    }
}
