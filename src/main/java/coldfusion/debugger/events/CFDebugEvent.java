package coldfusion.debugger.events;

/**
 * Something the line debugger reports to a debug session: a thread stopped at a line of a
 * template, of a type such as BREAKPOINT or EXCEPTION.
 */
public class CFDebugEvent
{
    private final String type;
    private final String threadName;
    private final String file;
    private final int line;

    /**
     * Type is free text; this package uses BREAKPOINT, EXCEPTION and STEP. file is a canonical
     * path.
     */
    public CFDebugEvent(String type, String threadName, String file, int line)
    {
        this.type = type;
        this.threadName = threadName;
        this.file = file;
        this.line = line;
    }

    public String getType()
    {
        return type;
    }

    public String getThreadName()
    {
        return threadName;
    }

    public String getFile()
    {
        return file;
    }

    public int getLine()
    {
        return line;
    }
}
