package coldfusion.rds;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads an RDS command from an HTTP request.
 */
public class RdsRequestImpl implements RdsRequest
{
    public void init(HttpServletRequest request)
    {
        throw new UnsupportedOperationException();
    }

    public void reset()
    {
        throw new UnsupportedOperationException();
    }

    public String getMetaString(int index)
    {
        throw new UnsupportedOperationException();
    }

    public String getUserName()
    {
        throw new UnsupportedOperationException();
    }

    public String getPassword()
    {
        throw new UnsupportedOperationException();
    }
}
