package coldfusion.rds;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the answer to an RDS command to an HTTP response.
 */
public class RdsResponseImpl implements RdsResponse
{
    public void init(HttpServletResponse response)
    {
        throw new UnsupportedOperationException();
    }

    public void finish()
    {
        throw new UnsupportedOperationException();
    }

    public void reset()
    {
        throw new UnsupportedOperationException();
    }

    public void addMetaData(String data)
    {
        throw new UnsupportedOperationException();
    }

    public void setError(int code, String message, Throwable cause)
    {
        throw new UnsupportedOperationException();
    }

    public void setError(Throwable cause)
    {
        throw new UnsupportedOperationException();
    }
}
