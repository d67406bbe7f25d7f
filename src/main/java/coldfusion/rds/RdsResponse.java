package coldfusion.rds;

/**
 * The answer to an RDS command: meta data items or an error.
 */
public interface RdsResponse
{
    void addMetaData(String data);

    /**
     * RdsResponseImpl writes the code as its negative absolute value, e.g. 5 as -5.
     */
    void setError(int code, String message, Throwable cause);

    void setError(Throwable cause);
}
