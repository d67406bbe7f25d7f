package coldfusion.runtime;

import java.util.Enumeration;

import javax.el.ELContext;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

/**
 * The page context of a template request.
 */
public class NeoPageContext extends PageContext
{
    public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
    {
        throw new UnsupportedOperationException();
    }

    public void release()
    {
        throw new UnsupportedOperationException();
    }

    public HttpSession getSession()
    {
        throw new UnsupportedOperationException();
    }

    public Object getPage()
    {
        throw new UnsupportedOperationException();
    }

    public ServletRequest getRequest()
    {
        throw new UnsupportedOperationException();
    }

    public ServletResponse getResponse()
    {
        throw new UnsupportedOperationException();
    }

    public Exception getException()
    {
        throw new UnsupportedOperationException();
    }

    public ServletConfig getServletConfig()
    {
        throw new UnsupportedOperationException();
    }

    public ServletContext getServletContext()
    {
        throw new UnsupportedOperationException();
    }

    public void forward(String relativeUrlPath)
    {
        throw new UnsupportedOperationException();
    }

    public void include(String relativeUrlPath)
    {
        throw new UnsupportedOperationException();
    }

    public void include(String relativeUrlPath, boolean flush)
    {
        throw new UnsupportedOperationException();
    }

    public void handlePageException(Exception e)
    {
        throw new UnsupportedOperationException();
    }

    public void handlePageException(Throwable t)
    {
        throw new UnsupportedOperationException();
    }

    public void setAttribute(String name, Object value)
    {
        throw new UnsupportedOperationException();
    }

    public void setAttribute(String name, Object value, int scope)
    {
        throw new UnsupportedOperationException();
    }

    public Object getAttribute(String name)
    {
        throw new UnsupportedOperationException();
    }

    public Object getAttribute(String name, int scope)
    {
        throw new UnsupportedOperationException();
    }

    public Object findAttribute(String name)
    {
        throw new UnsupportedOperationException();
    }

    public void removeAttribute(String name)
    {
        throw new UnsupportedOperationException();
    }

    public void removeAttribute(String name, int scope)
    {
        throw new UnsupportedOperationException();
    }

    public int getAttributesScope(String name)
    {
        throw new UnsupportedOperationException();
    }

    public Enumeration<String> getAttributeNamesInScope(int scope)
    {
        throw new UnsupportedOperationException();
    }

    public JspWriter getOut()
    {
        throw new UnsupportedOperationException();
    }

    public ExpressionEvaluator getExpressionEvaluator()
    {
        throw new UnsupportedOperationException();
    }

    public VariableResolver getVariableResolver()
    {
        throw new UnsupportedOperationException();
    }

    public ELContext getELContext()
    {
        throw new UnsupportedOperationException();
    }

    public Scope SymTab_findBuiltinScope(String name)
    {
        throw new UnsupportedOperationException();
    }
}
