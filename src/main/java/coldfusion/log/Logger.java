package coldfusion.log;

import java.util.logging.Level;

/**
 * A named log on java.util.logging. Each call takes a message or a Throwable.
 */
public class Logger
{
    private final java.util.logging.Logger log;

    public Logger(String name)
    {
        log = java.util.logging.Logger.getLogger(name);
    }

    /**
     * FINE, which java.util.logging's default configuration does not print.
     */
    public void debug(Object o)
    {
        write(Level.FINE, o);
    }

    public void info(Object o)
    {
        write(Level.INFO, o);
    }

    public void warn(Object o)
    {
        write(Level.WARNING, o);
    }

    public void error(Object o)
    {
        write(Level.SEVERE, o);
    }

    private void write(Level level, Object o)
    {
        // A Throwable is logged with its stack trace; a null message becomes "null".
        if (o instanceof Throwable)
            log.log(level, String.valueOf(((Throwable) o).getMessage()), (Throwable) o);
        else
            log.log(level, String.valueOf(o));
    }
}
