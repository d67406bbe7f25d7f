package coldfusion.log;

/**
 * The server's standard logs.
 */
public class CFLogs
{
    /**
     * These are java.util.logging logger names; set levels and handlers under them.
     */
    public static final Logger SERVER_LOG = new Logger("coldfusion.server");
    public static final Logger APPLICATION_LOG = new Logger("coldfusion.application");
    public static final Logger ESAPI_LOG = new Logger("coldfusion.esapi");
}
