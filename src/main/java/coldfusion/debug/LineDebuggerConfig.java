package coldfusion.debug;

import javax.servlet.ServletContext;

/**
 * The line debugger's settings: the web application whose templates it debugs.
 */
public class LineDebuggerConfig
{
    /**
     * One shared instance. CFJVMDebugManager resolves breakpoint files that don't exist as given
     * through getCtxRoot, so setCtxRoot must run first.
     */
    private static final LineDebuggerConfig instance = new LineDebuggerConfig();
    private ServletContext ctxRoot;

    public static LineDebuggerConfig getInstance()
    {
        return instance;
    }

    public void setCtxRoot(ServletContext ctxRoot)
    {
        this.ctxRoot = ctxRoot;
    }

    public ServletContext getCtxRoot()
    {
        return ctxRoot;
    }
}
