package coldfusion.rds;

/**
 * An RDS command: its meta strings and the caller's credentials.
 */
public interface RdsRequest
{
    /**
     * The index counts meta strings only; the credentials are read separately.
     */
    String getMetaString(int index);

    String getUserName();

    String getPassword();
}
