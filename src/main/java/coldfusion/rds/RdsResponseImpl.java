package coldfusion.rds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the answer to an RDS command, once, as text/plain UTF-8: "M:" and then each meta data item
 * as length + ":" + text; with an error, the negative error code in place of M, then the message
 * as one item, then the meta data items.
 */
public class RdsResponseImpl implements RdsResponse
{
    private HttpServletResponse response;
    private List<String> metaData = new ArrayList<String>();
    private Integer errorCode;
    private String errorMessage;
    private boolean finished;

    public void init(HttpServletResponse response)
    {
        this.response = response;
    }

    public void addMetaData(String data)
    {
        metaData.add(data);
    }

    /**
     * The message must not be null, because toString writes its length.
     */
    public void setError(int code, String message, Throwable cause)
    {
        errorCode = code;
        errorMessage = message;
    }

    public void setError(Throwable cause)
    {
        // A null message falls back to the class name, since toString needs a message length.
        setError(-1, cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage(), cause);
    }

    public void finish() throws IOException
    {
        // A second call writes nothing.
        if (finished)
            return;
        finished = true;
        response.setContentType("text/plain;charset=UTF-8");
        response.getWriter().write(toString());
    }

    public void reset()
    {
        metaData = new ArrayList<String>();
        errorCode = null;
        errorMessage = null;
    }

    public String toString()
    {
        // Example: items "ab" and "c" give "M:2:ab1:c"; code 5 with message "bad" and no items
        // gives "-5:3:bad".
        StringBuilder sb = new StringBuilder(errorCode == null ? "M" : String.valueOf(-Math.abs(errorCode))).append(':');
        if (errorCode != null)
            sb.append(errorMessage.length()).append(':').append(errorMessage);
        for (String item : metaData)
            sb.append(item.length()).append(':').append(item);
        return sb.toString();
    }
}
