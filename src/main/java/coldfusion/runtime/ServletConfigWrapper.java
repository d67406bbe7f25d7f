/*
 * Wraps a ServletConfig and passes each of its four calls straight through, returning the wrapped
 * config's results unchanged. Because neither the class nor its methods are final, a subclass can
 * override one call while the rest still reach config.
 */
package coldfusion.runtime;

import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * A ServletConfig that hands every call to the one it wraps.
 */
public class ServletConfigWrapper implements ServletConfig
{
    private final ServletConfig config;

    public ServletConfigWrapper(ServletConfig config)
    {
        this.config = config;
    }

    public String getServletName()
    {
        return config.getServletName();
    }

    public ServletContext getServletContext()
    {
        return config.getServletContext();
    }

    public String getInitParameter(String name)
    {
        return config.getInitParameter(name);
    }

    public Enumeration<String> getInitParameterNames()
    {
        return config.getInitParameterNames();
    }
}
